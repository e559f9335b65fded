/*
 * Holds one TTNATOPCST row in a ContentValues keyed by the column constants. The row links a
 * TTEMPRESA company and a NaturezaOp entry to five codes that reference TribIcms. The static
 * strings create the table, a composite index and two before-insert triggers that check the
 * company and natureza references. The class offers only accessors and audit stamps, and
 * getAsContentValues returns the live map for persisting.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import java.util.Date;

public class NatOpcSt {

    public static String TABELA = "TTNATOPCST";

    public static String NOME_USER_INSERT = "NMUSERINSERT";

    public static String DATA_INSERCAO = "DTINSERT";

    public static String DATA_ATUALIZACAO = "DTUPDATE";

    public static String CDEMPRESA = "CDEMPRESA";

    public static String CDNATOPER = "CDNATOPER";

    public static String CDTRIBICMS = "CDTRIBICMS";

    public static String CDTRIBIPI = "CDTRIBIPI";

    public static String CDTRIBPIS = "CDTRIBPIS";

    public static String CDTRIBCOFINS = "CDTRIBCOFINS";

    public static String FGSOMAIPIBSICMS = "FGSOMAIPIBSICMS";

    public static String CDTRIBSIMPLES = "CDTRIBSIMPLES";

    /**
     * There is no primary key, so the same CDEMPRESA and CDNATOPER pair may be stored more than
     * once. CDTRIBICMS, CDTRIBIPI, CDTRIBPIS, CDTRIBCOFINS and CDTRIBSIMPLES all declare their
     * reference against TribIcms.CDTRIBICMS. Only CDEMPRESA and CDNATOPER are checked by triggers,
     * so the tax-code references depend on SQLite foreign-key enforcement being enabled.
     */
    public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + NatOpcSt.TABELA + " ("
            + NatOpcSt.CDEMPRESA         + " INTEGER NOT NULL,"
            + NatOpcSt.CDNATOPER         + " INTEGER NOT NULL,"
            + NatOpcSt.CDTRIBICMS        + " INTEGER,"
            + NatOpcSt.CDTRIBIPI         + " INTEGER,"
            + NatOpcSt.CDTRIBPIS         + " INTEGER,"
            + NatOpcSt.CDTRIBCOFINS      + " INTEGER,"
            + NatOpcSt.FGSOMAIPIBSICMS   + " INTEGER,"
            + NatOpcSt.CDTRIBSIMPLES     + " INTEGER,"
            + NatOpcSt.DATA_INSERCAO     + " DATE,"
            + NatOpcSt.NOME_USER_INSERT  + " TEXT,"
            + NatOpcSt.DATA_ATUALIZACAO  + " DATE,"
            + "FOREIGN KEY("  + NatOpcSt.CDEMPRESA     + ") REFERENCES TTEMPRESA(CDEMPRESA),"
            + "FOREIGN KEY("  + NatOpcSt.CDNATOPER     + ") REFERENCES " + NaturezaOp.TABELA +  "(" + NaturezaOp.CDNATUREZA      + "),"
            + "FOREIGN KEY("  + NatOpcSt.CDTRIBICMS    + ") REFERENCES " + TribIcms.TABELA + "(" + TribIcms.CDTRIBICMS    + "),"
            + "FOREIGN KEY("  + NatOpcSt.CDTRIBIPI     + ") REFERENCES " + TribIcms.TABELA + "(" + TribIcms.CDTRIBICMS    + "),"
            + "FOREIGN KEY("  + NatOpcSt.CDTRIBPIS     + ") REFERENCES " + TribIcms.TABELA + "(" + TribIcms.CDTRIBICMS    + "),"
            + "FOREIGN KEY("  + NatOpcSt.CDTRIBCOFINS  + ") REFERENCES " + TribIcms.TABELA + "(" + TribIcms.CDTRIBICMS    + "),"
            + "FOREIGN KEY("  + NatOpcSt.CDTRIBSIMPLES + ") REFERENCES " + TribIcms.TABELA + "(" + TribIcms.CDTRIBICMS    + ")"
            + ");";

    /**
     * Non-unique index ordered company first. It serves lookups by CDEMPRESA alone or by CDEMPRESA
     * with CDNATOPER, but not by CDNATOPER alone.
     */
    public static final String INDEX_COMPOSITE =
            "CREATE INDEX IF NOT EXISTS " + NatOpcSt.TABELA + "_INDEX_COMPOSITE ON " + NatOpcSt.TABELA + "("
                    + NatOpcSt.CDEMPRESA + ", "
                    + NatOpcSt.CDNATOPER
                    + ");";

    /**
     * Aborts an insert whose CDEMPRESA has no TTEMPRESA row. For example, CDEMPRESA 3 with no
     * company 3 raises the quoted message. The parent table and column are written literally
     * instead of through constants.
     */
    public static final String TRIGGER_CDEMPRESA_FK =
            "CREATE TRIGGER IF NOT EXISTS " + NatOpcSt.TABELA + "_" + NatOpcSt.CDEMPRESA + "_FK BEFORE INSERT ON " + NatOpcSt.TABELA + " "
                    + "BEGIN "
                    + "SELECT CASE WHEN ((SELECT TTEMPRESA.CDEMPRESA FROM TTEMPRESA WHERE TTEMPRESA.CDEMPRESA = NEW." + NatOpcSt.CDEMPRESA + ") IS NULL) "
                    + "THEN RAISE(ABORT, 'Chave estrangeira " + NatOpcSt.CDEMPRESA + " foi violada') "
                    + "END; "
                    + "END;";

    /**
     * Same check of CDNATOPER against NaturezaOp.CDNATUREZA, so the natureza must be inserted
     * first. Neither trigger runs on update.
     */
    public static final String TRIGGER_CDNATOPER_FK =
            "CREATE TRIGGER IF NOT EXISTS " + NatOpcSt.TABELA + "_"  + NatOpcSt.CDNATOPER + "_FK BEFORE INSERT ON " + NatOpcSt.TABELA + " "
                    + "BEGIN "
                    + "SELECT CASE WHEN ((SELECT " + NaturezaOp.TABELA +  "." + NaturezaOp.CDNATUREZA +  " FROM " + NaturezaOp.TABELA + " WHERE " + NaturezaOp.TABELA + "." + NaturezaOp.CDNATUREZA + " = NEW." + NatOpcSt.CDNATOPER + ") IS NULL) "
                    + "THEN RAISE(ABORT, 'Chave estrangeira " + NatOpcSt.CDNATOPER + " foi violada') "
                    + "END; "
                    + "END;";

    /**
     * Live map behind every accessor; getAsContentValues returns it without copying.
     */
    private ContentValues values = null;

    public NatOpcSt() {

        super();
        this.values = new ContentValues();
    }

    /**
     * Records the creation time as epoch milliseconds and the mnVendedorLogado system property,
     * null if unset, in NMUSERINSERT.
     */
    public void getUserInsert() {
        this.values.put(NatOpcSt.DATA_INSERCAO, 		 new Date().getTime());
        this.values.put(NatOpcSt.NOME_USER_INSERT, 	 System.getProperty("mnVendedorLogado"));
    }

    /**
     * Sets DTUPDATE and rewrites NMUSERINSERT with the current property value.
     */
    public void getUserUpdate() {
        this.values.put(NatOpcSt.DATA_ATUALIZACAO,  	 new Date().getTime());
        this.values.put(NatOpcSt.NOME_USER_INSERT,	 System.getProperty("mnVendedorLogado"));
    }

    public ContentValues getAsContentValues() {
        return this.values;
    }

    /**
     * Throws NullPointerException when CDEMPRESA was never put, because getAsInteger gives null
     * and the return type is int. Every other getter here behaves the same for its own column.
     */
    public int getCdempresa() {
        return this.values.getAsInteger(NatOpcSt.CDEMPRESA);
    }

    public void setCdempresa(int cdempresa) {
        this.values.put(NatOpcSt.CDEMPRESA, cdempresa);
    }

    public int getCdnatoper() {
        return this.values.getAsInteger(NatOpcSt.CDNATOPER);
    }

    public void setCdnatoper(int cdnatoper) {
        this.values.put(NatOpcSt.CDNATOPER, cdnatoper);
    }

    public int getCdtribicms() {
        return this.values.getAsInteger(NatOpcSt.CDTRIBICMS);
    }

    public void setCdtribicms(int cdtribicms) {
        this.values.put(NatOpcSt.CDTRIBICMS, cdtribicms);
    }

    public int getCdtribipi() {
        return this.values.getAsInteger(NatOpcSt.CDTRIBIPI);
    }

    public void setCdtribipi(int cdtribipi) {
        this.values.put(NatOpcSt.CDTRIBIPI, cdtribipi);
    }

    public int getCdtribpis() {
        return this.values.getAsInteger(NatOpcSt.CDTRIBPIS);
    }

    public void setCdtribpis(int cdtribpis) {
        this.values.put(NatOpcSt.CDTRIBPIS, cdtribpis);
    }

    public int getCdtribcofins() {
        return this.values.getAsInteger(NatOpcSt.CDTRIBCOFINS);
    }

    public void setCdtribcofins(int cdtribcofins) {
        this.values.put(NatOpcSt.CDTRIBCOFINS, cdtribcofins);
    }

    /**
     * The flag is stored as an INTEGER column through a plain int, and any value is accepted.
     */
    public int getFgsomaipibsicms() {
        return this.values.getAsInteger(NatOpcSt.FGSOMAIPIBSICMS);
    }

    public void setFgsomaipibsicms(int fgsomaipibsicms) {
        this.values.put(NatOpcSt.FGSOMAIPIBSICMS, fgsomaipibsicms);
    }

    public int getCdtribsimples() {
        return this.values.getAsInteger(NatOpcSt.CDTRIBSIMPLES);
    }

    public void setCdtribsimples(int cdtribsimples) {
        this.values.put(NatOpcSt.CDTRIBSIMPLES, cdtribsimples);
    }
}
