/*
 * Holds one TTNCM row in a ContentValues keyed by the column constants, with CDNCM as the integer
 * primary key. Setters and getters share that map, and getAsContentValues exposes it for
 * persisting. findById replaces the map with the row Utils finds for a given CDNCM.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.Date;

public class Ncm {

    public static String TABELA = "TTNCM";

    public static String NOME_USER_INSERT = "NMUSERINSERT";

    public static String DATA_INSERCAO = "DTINSERT";

    public static String DATA_ATUALIZACAO = "DTUPDATE";

    public static String CDNCM = "CDNCM";

    public static String IDNCM = "IDNCM";

    public static String NMNCM = "NMNCM";

    public static String IDDIGNCM = "IDDIGNCM";

    /**
     * IDNCM and IDDIGNCM are stored as TEXT, so leading zeros in these values survive.
     */
    public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + Ncm.TABELA + " ("
            + Ncm.CDNCM 			+ " INTEGER PRIMARY KEY NOT NULL,"
            + Ncm.IDNCM  			+ " TEXT,"
            + Ncm.NMNCM				+ " TEXT,"
            + Ncm.IDDIGNCM 		    + " TEXT,"
            + Ncm.DATA_INSERCAO     + " DATE,"
            + Ncm.NOME_USER_INSERT  + " TEXT,"
            + Ncm.DATA_ATUALIZACAO  + " DATE"
            + ");";

    private ContentValues values = null;

    public Ncm() {
        super();
        this.values = new ContentValues();
    }

    /**
     * Stamps DTINSERT with the current epoch milliseconds and NMUSERINSERT with the
     * mnVendedorLogado property.
     */
    public void getUserInsert() {
        this.values.put(Ncm.DATA_INSERCAO, 		 new Date().getTime());
        this.values.put(Ncm.NOME_USER_INSERT, 	 System.getProperty("mnVendedorLogado"));
    }

    /**
     * Stamps DTUPDATE and rewrites NMUSERINSERT.
     */
    public void getUserUpdate() {
        this.values.put(Ncm.DATA_ATUALIZACAO,  	 new Date().getTime());
        this.values.put(Ncm.NOME_USER_INSERT,	 System.getProperty("mnVendedorLogado"));
    }

    public ContentValues getAsContentValues() {
        return this.values;
    }

    /**
     * Unboxing throws NullPointerException when CDNCM is absent from the map.
     */
    public int getCdncm() {
        return this.values.getAsInteger(Ncm.CDNCM);
    }

    public void setCdncm(int cdnbm) {
        this.values.put(Ncm.CDNCM, cdnbm);
    }

    public String getIdncm() {
        return this.values.getAsString(Ncm.IDNCM);
    }

    public void setIdncm(String idncm) {
        this.values.put(Ncm.IDNCM, idncm);
    }

    public String getIddigncm() {
        return this.values.getAsString(Ncm.IDDIGNCM);
    }

    public void setIddigncm(String iddigncm) {
        this.values.put(Ncm.IDDIGNCM, iddigncm);
    }

    public String getNmncm() {
        return this.values.getAsString(Ncm.NMNCM);
    }

    public void setNmncm(String nmncm) {
        this.values.put(Ncm.NMNCM, nmncm);
    }

    /**
     * Overwrites the current values with the lookup result, so fields set earlier are lost. It
     * returns true only when that result has at least one column, for example after a lookup of
     * CDNCM 10 that finds a stored row.
     */
    public boolean findById(int cdncm) {
        this.values = Utils.findEntity(
                Ncm.TABELA,
                Ncm.CDNCM, cdncm
        );

        return this.values.size() > 0;
    }

}
