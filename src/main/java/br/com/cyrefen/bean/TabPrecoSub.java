/*
 * Represents a row of TTTABPRECOSUB, which points to a TabPreco row through CDTABELA, held in a
 * ContentValues map. Setters fill the map for writes, and findById replaces it with a row read
 * through Utils.findEntity. The static strings give the column names, the CREATE TABLE statement
 * and a BEFORE INSERT trigger that aborts inserts whose CDTABELA has no parent row. The nested
 * TabPrecoItem is an immutable record of code, id, index and percentage that does not touch the
 * map.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.Date;

public class TabPrecoSub {

    public static String CODIGO = "CDTABELASUB";
    public static String CDTABELA = "CDTABELA";
    public static String IDTABELA = "IDTABELA";
    public static String ATIVO = "FGATIVO";
    public static String DATA_INSERCAO = "DTINSERT";
    public static String NOME_USER_INSERT = "NMUSERINSERT";
    public static String DATA_ATUALIZACAO = "DTUPDATE";
    public static String TABELA = "TTTABPRECOSUB";
    public static String VLPERCENTUAL = "VLPERCENTUAL";
    public static String VLMINVOL = "VLMINVOL";
    public static String FGRESTRITO = "FGRESTRITO";

    /**
     * When an insert omits FGRESTRITO, SQLite fills in 2. The NUMERIC(18,8) precision is not
     * enforced. DATE columns get NUMERIC affinity, so the millisecond stamps from getUserInsert
     * are stored as integers.
     */
    public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " ("
            + CODIGO + " INTEGER PRIMARY KEY NOT NULL," +
            CDTABELA + " INTEGER," +
            IDTABELA + " TEXT," +
            ATIVO + " INTEGER," +
            VLPERCENTUAL + " NUMERIC," +
            DATA_INSERCAO + " DATE," +
            VLMINVOL + " NUMERIC(18,8), " +
            FGRESTRITO + " INTEGER DEFAULT 2," +
            NOME_USER_INSERT + " TEXT," +
            DATA_ATUALIZACAO + " DATE," +
            "FOREIGN KEY(" + CDTABELA + ") REFERENCES " + TabPreco.TABELA + "(" + TabPreco.CODIGO + ")" +
            ");";

    /**
     * Aborts an insert when CDTABELA is NULL or names no TTTABPRECO row; the error message quotes
     * the parent key column name. The trigger does not fire on updates.
     */
    public static final String TRIGGER_CDTABELA_FK =
            "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDCLASSE_FK" +
                    " BEFORE INSERT ON " + TABELA +
                    " BEGIN" +
                    " SELECT CASE WHEN ((SELECT " + TabPreco.TABELA + "." + TabPreco.CODIGO +
                    " FROM " + TabPreco.TABELA +
                    " WHERE " + TabPreco.TABELA + "." + TabPreco.CODIGO +
                    " = NEW." + CDTABELA + ") IS NULL)" +
                    " THEN RAISE(ABORT, 'Chave estrangeira " + TabPreco.CODIGO + " foi violada')" +
                    " END;" +
                    " END;";

    private ContentValues values = null;

    public TabPrecoSub() {
        values = new ContentValues();
    }

    /**
     * Stamps DTINSERT with epoch milliseconds from the device clock and NMUSERINSERT with the
     * mnVendedorLogado system property, which is null if that property is unset.
     */
    public void getUserInsert() {
        values.put(DATA_INSERCAO, new Date().getTime());
        values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }

    public void getUserUpdate() {
        values.put(DATA_ATUALIZACAO, new Date().getTime());
        values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }

    public ContentValues getAsContentValues() {
        return values;
    }

    /**
     * Throws NullPointerException when the key is absent, since the null from getAsInteger is
     * unboxed to int; getCdtabela, getAtivo and the double getters behave alike.
     */
    public int getCodigo() {
        return values.getAsInteger(CODIGO);
    }

    public void setCodigo(int codigo) {
        this.values.put(CODIGO, codigo);
    }

    public int getCdtabela() {
        return values.getAsInteger(CDTABELA);
    }

    public void setCdtabela(int cdtabela) {
        this.values.put(CDTABELA, cdtabela);
    }

    public String getIdtabela() {
        return values.getAsString(IDTABELA);
    }

    public void setIdtabela(String idtabela) {
        this.values.put(IDTABELA, idtabela);
    }

    public int getAtivo() {
        return values.getAsInteger(ATIVO);
    }

    public void setAtivo(int ativo) {
        this.values.put(ATIVO, ativo);
    }

    public double getVlpercentual() {
        return values.getAsDouble(VLPERCENTUAL);
    }

    public void setVlpercentual(double vlpercentual) {
        this.values.put(VLPERCENTUAL, vlpercentual);
    }

    public double getVlminvol() {
        return values.getAsDouble(VLMINVOL);
    }

    /**
     * Returns Integer rather than int, so an absent flag comes back as null instead of failing on
     * unboxing.
     */
    public Integer getFgRestrito() { return values.getAsInteger(FGRESTRITO); }

    /**
     * Writes VLMINVOL, the same column that getVlminvol reads.
     */
    public void setVminvol(double vlminvol) {
        this.values.put(VLMINVOL, vlminvol);
    }

    /**
     * Immutable value holder built from data already read; it has no link to any TabPrecoSub map.
     */
    public static class TabPrecoItem {

        public final Integer cd;
        public final String id;
        public final double percentual;
        public final Integer index;

        /**
         * The arguments come in the order cd, id, index, percentual, which differs from the field
         * order. For example, new TabPrecoItem(3, "A", 0, 5.0) sets index to 0 and percentual to
         * 5.0.
         */
        public TabPrecoItem(Integer cd, String id, Integer index, double percentual) {
            this.cd = cd;
            this.id = id;
            this.percentual = percentual;
            this.index = index;
        }
    }

    /**
     * Replaces the whole map with the result of Utils.findEntity for this key, discarding any
     * values set before. Success is reported by whether that result has at least one entry.
     */
    public boolean findById(int cdtabelasub) {
        values = Utils.findEntity(TabPrecoSub.TABELA, TabPrecoSub.CODIGO, cdtabelasub);
        return values.size() > 0;
    }
}
