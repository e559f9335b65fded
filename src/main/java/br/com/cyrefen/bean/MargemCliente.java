/*
 * Wraps one row of the client/product/company minimum-margin table in a ContentValues map. Each
 * setter puts into that map and each getter reads from it. getAsContentValues returns the map for
 * the caller's insert or update. The audit stamps must be called before the map is handed over for
 * the date and user columns to be included. Static strings supply the table DDL, three insert
 * triggers that reject rows pointing at a missing client, product or company, and a lookup index.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

public class MargemCliente
{
    /**
     * Single map for every column of the row, keyed by the column-name constants below; it starts
     * empty, so a getter for a column never set finds no value.
     */
    private ContentValues values;

    /**
     * CRIAR_TABELA, the triggers and INDEX are concatenated from these strings at class
     * initialization, so reassigning them later does not change the statements already built.
     */
    public static String TABELA = "TTMARGEMCLI";
    public static String CDCLIENTE = "CDCLIENTE";
    public static String CDPRODUTO = "CDPRODUTO";
    public static String CDEMPRESA = "CDEMPRESA";
    public static String VLMARGEMMIN = "VLMARGEMMIN";
    public static String MNPRODUTO = "MNPRODUTO";
    public static String MNCALCULADO = "MNCALCULADO";
    public static String DATA_INSERCAO = "DTINSERT";
    public static String NOME_USER_INSERT = "NMUSERINSERT";
    public static String DATA_ATUALIZACAO = "DTUPDATE";
    public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " ("
            + CDCLIENTE + " INTEGER NOT NULL,"
            + CDPRODUTO + " INTEGER NOT NULL,"
            + CDEMPRESA + " INTEGER NOT NULL,"
            + VLMARGEMMIN + " NUMERIC,"
            + MNPRODUTO + " NUMERIC,"
            + MNCALCULADO + " NUMERIC,"
            + DATA_INSERCAO + " DATE,"
            + NOME_USER_INSERT + " TEXT,"
            + DATA_ATUALIZACAO + " DATE,"
            + "FOREIGN KEY(" + CDCLIENTE + ") REFERENCES " + Cliente.TABELA + "(" + Cliente.CODIGO + "),"
            + "FOREIGN KEY(" + CDPRODUTO + ") REFERENCES " + Produto.TABELA + "(" + Produto.CODIGO + "),"
            + "FOREIGN KEY(" + CDEMPRESA + ") REFERENCES TTEMPRESA(CDEMPRESA)"
        + ");";

    /**
     * Before each insert, the subquery looks for a client whose code equals NEW.CDCLIENTE. If none
     * exists, it yields NULL and RAISE(ABORT) cancels the insert with the message shown. A trigger
     * runs whether or not SQLite foreign-key enforcement is switched on.
     */
    public static final String TRIGGER_CDCLIENTE_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDCLIENTE_FK BEFORE INSERT ON " + TABELA + " "
            + "BEGIN " +
            "SELECT CASE WHEN ((SELECT " + Cliente.TABELA + "." + Cliente.CODIGO + " FROM " + Cliente.TABELA + " WHERE " + Cliente.TABELA + "." + Cliente.CODIGO + " = NEW." + CDCLIENTE + ") IS NULL) THEN " +
            "RAISE(ABORT, 'Chave estrangeira " + Cliente.CODIGO + " foi violada') " +
            "END; " +
            "END;";

    /**
     * Same check as the client trigger, applied to NEW.CDPRODUTO against the product table.
     */
    public static final String TRIGGER_CDPRODUTO_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDPRODUTO_FK BEFORE INSERT ON " + TABELA + " "
            + "BEGIN " +
            "SELECT CASE WHEN ((SELECT " + Produto.TABELA + "." + Produto.CODIGO + " FROM " + Produto.TABELA + " WHERE " + Produto.TABELA + "." + Produto.CODIGO + " = NEW." + CDPRODUTO + ") IS NULL) THEN " +
            "RAISE(ABORT, 'Chave estrangeira " + Produto.CODIGO + " foi violada') " +
            "END; " +
            "END;";

    /**
     * Same check for NEW.CDEMPRESA, with the company table and column written literally instead of
     * through constants.
     */
    public static final String TRIGGER_CDEMPRESA_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDEMPRESA_FK BEFORE INSERT ON " + TABELA + " "
            + "BEGIN " +
            "SELECT CASE WHEN ((SELECT TTEMPRESA.CDEMPRESA FROM TTEMPRESA WHERE TTEMPRESA.CDEMPRESA = NEW." + CDEMPRESA + ") IS NULL) THEN " +
            "RAISE(ABORT, 'Chave estrangeira CDEMPRESA foi violada') " +
            "END; " +
            "END;";

    /**
     * Column order is client, product, company, so lookups that filter on the client alone, or on
     * client and product, can also use this index.
     */
    public static final String INDEX =
            "CREATE INDEX IF NOT EXISTS " + TABELA + "_INDEX ON " + TABELA + "("
            + CDCLIENTE + ", " + CDPRODUTO + ", " + CDEMPRESA + ")"
            + ";";

    public MargemCliente()
    {
        this.values = new ContentValues();
    }

    /**
     * Writes the current time in milliseconds since the epoch into DTINSERT and the system
     * property mnVendedorLogado into NMUSERINSERT. System.getProperty returns null when that
     * property is unset, so the column is then put as null.
     */
    public void getUserInsert() {
        values.put (DATA_INSERCAO, System.currentTimeMillis ());
        values.put (NOME_USER_INSERT, System.getProperty ("mnVendedorLogado"));
    }

    /**
     * Stamps DTUPDATE and writes the current user into NMUSERINSERT, replacing whatever the insert
     * stamp put there.
     */
    public void getUserUpdate() {
        values.put (DATA_ATUALIZACAO, System.currentTimeMillis ());
        values.put (NOME_USER_INSERT, System.getProperty ("mnVendedorLogado"));
    }

    /**
     * Returns the live map, not a copy, so later setter calls are visible to whoever holds it.
     */
    public ContentValues getAsContentValues()
    {
        return values;
    }

    /**
     * getAsInteger returns an Integer that is null when the key is absent or not convertible;
     * unboxing it to int then throws NullPointerException. The same applies to every int and
     * double getter here.
     */
    public int getCdcliente() {
        return values.getAsInteger(CDCLIENTE);
    }

    public void setCdcliente(int cdcliente) {
        values.put (CDCLIENTE, cdcliente);
    }

    public int getCdproduto() {
        return values.getAsInteger(CDPRODUTO);
    }

    public void setCdproduto(int cdproduto) {
        values.put (CDPRODUTO, cdproduto);
    }

    public int getCdempresa() {
        return values.getAsInteger(CDEMPRESA);
    }

    public void setCdempresa(int cdempresa) {
        values.put (CDEMPRESA, cdempresa);
    }

    /**
     * Margin values are stored as double even though the columns are declared NUMERIC.
     */
    public double getVlmargemmin() {
        return values.getAsDouble(VLMARGEMMIN);
    }

    public void setVlmargemmin(double vlmargemmin) {
        values.put (VLMARGEMMIN, vlmargemmin);
    }

    public double getMnproduto() {
        return values.getAsDouble(MNPRODUTO);
    }

    public void setMnproduto(double mnproduto) {
        values.put (MNPRODUTO, mnproduto);
    }

    public double getMncalculado() {
        return values.getAsDouble(MNCALCULADO);
    }

    public void setMncalculado(double mncalculado) {
        values.put (MNCALCULADO, mncalculado);
    }
}
