/*
 * Represents one TTNATUREZAOP row as a ContentValues keyed by the column constants. CRIAR_TABELA
 * defines CDNATUREZA as the integer primary key that NatOpcSt's trigger checks against. list and
 * findByIdnatureza read through Utils. list returns new wrapped instances, while findByIdnatureza
 * loads the match into the current instance.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NaturezaOp {

    public static String TABELA = "TTNATUREZAOP";

    public static String NOME_USER_INSERT = "NMUSERINSERT";

    public static String DATA_INSERCAO = "DTINSERT";

    public static String DATA_ATUALIZACAO = "DTUPDATE";

    public static String CDNATUREZA = "CDNATUREZA";

    public static String IDNATUREZA = "IDNATUREZA";

    public static String NMNATUREZA = "NMNATUREZA";

    public static String FGCALCGNRE = "FGCALCGNRE";	

    /**
     * FGCALCGNRE is an INTEGER column. The DATE columns hold the epoch-millisecond longs set by
     * getUserInsert and getUserUpdate.
     */
    public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + NaturezaOp.TABELA + " ("
            + NaturezaOp.CDNATUREZA 			+ " INTEGER PRIMARY KEY NOT NULL,"
            + NaturezaOp.IDNATUREZA  			+ " TEXT,"
            + NaturezaOp.NMNATUREZA				+ " TEXT,"
            + NaturezaOp.FGCALCGNRE             + " INTEGER,"
            + NaturezaOp.DATA_INSERCAO            + " DATE,"
            + NaturezaOp.NOME_USER_INSERT         + " TEXT,"
            + NaturezaOp.DATA_ATUALIZACAO         + " DATE"
            + ");";

    private ContentValues values = null;

    public NaturezaOp() {
        super();
        this.values = new ContentValues();
    }

    /**
     * Sets DTINSERT to the current epoch milliseconds and NMUSERINSERT to the mnVendedorLogado
     * property.
     */
    public void getUserInsert() {
        this.values.put(NaturezaOp.DATA_INSERCAO, 		 new Date().getTime());
        this.values.put(NaturezaOp.NOME_USER_INSERT, 	 System.getProperty("mnVendedorLogado"));
    }

    /**
     * Sets DTUPDATE and overwrites NMUSERINSERT.
     */
    public void getUserUpdate() {
        this.values.put(NaturezaOp.DATA_ATUALIZACAO,  	 new Date().getTime());
        this.values.put(NaturezaOp.NOME_USER_INSERT,	 System.getProperty("mnVendedorLogado"));
    }

    public ContentValues getAsContentValues() {
        return this.values;
    }

    public int getCdnatureza() {
        return this.values.getAsInteger(NaturezaOp.CDNATUREZA);
    }

    public void setCdnatureza(int cdnatureza) {
        this.values.put(NaturezaOp.CDNATUREZA, cdnatureza);
    }

    public String getIdnatureza() {
        return this.values.getAsString(NaturezaOp.IDNATUREZA);
    }

    public void setIdnatureza(String idnatureza) {
        this.values.put(NaturezaOp.IDNATUREZA, idnatureza);
    }

    public String getNmnatureza() {
        return this.values.getAsString(NaturezaOp.NMNATUREZA);
    }

    public void setNmnatureza(String nmnatureza) {
        this.values.put(NaturezaOp.NMNATUREZA, nmnatureza);
    }

    public int getFgcalcgnre() {
        return this.values.getAsInteger(NaturezaOp.FGCALCGNRE);
    }

    public void setFgcalcgnre(int fgcalcgnre) {
        this.values.put(NaturezaOp.FGCALCGNRE, fgcalcgnre);
    }
    /**
     * Keeps the given map by reference, without copying.
     */
    private void setContentValues(ContentValues values) {
        this.values = values;
    }

    /**
     * Leaves this instance untouched. Each map from Utils.list is wrapped in a new NaturezaOp in
     * returned order, and no rows gives an empty list.
     */
    public ArrayList<NaturezaOp> list() {
        List<ContentValues> list = Utils.list(
                NaturezaOp.TABELA
        );

        ArrayList<NaturezaOp> naturezaOps = new ArrayList<>();
        NaturezaOp naturezaOp;
        for (ContentValues cv : list) {
            naturezaOp = new NaturezaOp();
            naturezaOp.setContentValues(cv);
            naturezaOps.add(naturezaOp);
        }

        return naturezaOps;
    }

    /**
     * Replaces this instance's values with whatever the string lookup on IDNATUREZA returns,
     * discarding anything set before. It returns true when the result holds at least one column.
     * Getters still throw on columns the result lacks.
     */
    public boolean findByIdnatureza(String idnatureza) {
        this.values = Utils.findEntityByStr(
                NaturezaOp.TABELA,
                NaturezaOp.IDNATUREZA, idnatureza
        );

        return this.values.size() > 0;
    }
}
