/*
 * Wraps one TTTRIBICMS row in a ContentValues map keyed by the column constants. Setters fill the
 * map, and getAsContentValues hands it out for database writes. The table has no foreign keys or
 * triggers, and its key column is CDTRIBICMS rather than a CODIGO constant. getUserInsert and
 * getUserUpdate add audit stamps to the same map before it is written.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import java.util.Date;

public class TribIcms {

    public static String CDTRIBICMS = "CDTRIBICMS";
    public static String IDTRIBICMS = "IDTRIBICMS";
    public static String NMTRIBICMS = "NMTRIBICMS";
    public static String FGTIPO = "FGTIPO";
    public static String FGCALCULO = "FGCALCULO";
    public static String FGICMSST = "FGICMSST";
    public static String IDSUFIXO = "IDSUFIXO";
    public static String DATA_INSERCAO = "DTINSERT";
    public static String NOME_USER_INSERT = "NMUSERINSERT";
    public static String DATA_ATUALIZACAO = "DTUPDATE";
    public static String TABELA = "TTTRIBICMS";

    /**
     * CDTRIBICMS is declared INTEGER PRIMARY KEY, so in SQLite it aliases the rowid, and an insert
     * that omits it receives the next rowid. DATE columns take NUMERIC affinity.
     */
    public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " ("
            + CDTRIBICMS + " INTEGER PRIMARY KEY NOT NULL," +
            IDTRIBICMS + " TEXT," +
            NMTRIBICMS + " TEXT," +
            FGTIPO + " INTEGER," +
            FGCALCULO + " INTEGER," +
            FGICMSST + " INTEGER," +
            IDSUFIXO + " TEXT," +
            DATA_INSERCAO + " DATE," +
            NOME_USER_INSERT + " TEXT," +
            DATA_ATUALIZACAO + " DATE" +
            ");";

    private ContentValues values = null;

    public TribIcms() {
        values = new ContentValues();
    }

    /**
     * Uses literal keys whose text equals DATA_INSERCAO and NOME_USER_INSERT, so changing those
     * constants would not change what is written here.
     */
    public void getUserInsert() {
        values.put("DTINSERT", new Date().getTime());
        values.put("NMUSERINSERT", System.getProperty("mnVendedorLogado"));
    }

    /**
     * Writes DTUPDATE as epoch milliseconds and also overwrites NMUSERINSERT with the current
     * mnVendedorLogado system property, which is null if that property is unset.
     */
    public void getUserUpdate() {
        values.put("DTUPDATE", new Date().getTime());
        values.put("NMUSERINSERT", System.getProperty("mnVendedorLogado"));
    }

    public ContentValues getAsContentValues() {
        return values;
    }

    /**
     * Throws NullPointerException when CDTRIBICMS has not been set, because the null from
     * getAsInteger is unboxed to int. getFgtipo, getFgcalculo and getFgicmsst behave alike.
     */
    public int getCdtribicms() {
        return values.getAsInteger(CDTRIBICMS);
    }

    public void setCdtribicms(int cdtribicms) {
        this.values.put(CDTRIBICMS, cdtribicms);
    }

    public String getIdtribicms() {
        return values.getAsString(IDTRIBICMS);
    }

    public void setIdtribicms(String idtribicms) {
        this.values.put(IDTRIBICMS, idtribicms);
    }

    public String getNmtribicms() {
        return values.getAsString(NMTRIBICMS);
    }

    public void setNmtribicms(String nmtribicms) {
        this.values.put(NMTRIBICMS, nmtribicms);
    }

    public int getFgtipo() {
        return values.getAsInteger(FGTIPO);
    }

    public void setFgtipo(int fgtipo) {
        this.values.put(FGTIPO,fgtipo);
    }

    public int getFgcalculo() {
        return values.getAsInteger(FGCALCULO);
    }

    public void setFgcalculo(int fgcalculo) {
        this.values.put(FGCALCULO,fgcalculo);
    }

    public int getFgicmsst() {
        return values.getAsInteger(FGICMSST);
    }

    public void setFgicmsst(int fgicmsst) {
        this.values.put(FGICMSST, fgicmsst);
    }

    /**
     * Returns null, without throwing, when IDSUFIXO has not been set.
     */
    public String getIdsufixo() { return values.getAsString(IDSUFIXO); }

    public void setIdsufixo(String idsufixo) {
        this.values.put(IDSUFIXO,idsufixo);
    }

}
