/*
 * Maps one row of the TTTABPRECOPROD SQLite table onto an Android ContentValues map. The row links
 * a TabPreco row and a Produto row by key and carries a numeric value column. Callers fill the map
 * through the setters and pass it to the database via getAsContentValues. The static strings
 * supply the column names, the CREATE TABLE statement and two BEFORE INSERT triggers, which make
 * an insert abort unless both referenced rows already exist, so the parents must be stored first.
 * getUserInsert or getUserUpdate must run before the map is written for their audit stamps to be
 * saved.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import java.util.Date;

public class TabPrecoProd {

    public static String CODIGO = "CDTABPRECOPROD";
    public static String CDTABELA = "CDTABELA";
    public static String CDPRODUTO = "CDPRODUTO";
    public static String MNPRODUTO = "MNPRODUTO";
    public static String DATA_INSERCAO = "DTINSERT";
    public static String NOME_USER_INSERT = "NMUSERINSERT";
    public static String DATA_ATUALIZACAO = "DTUPDATE";
    public static String TABELA = "TTTABPRECOPROD";

    /**
     * SQLite ignores the (12,4) precision and gives MNPRODUTO NUMERIC affinity. The FOREIGN KEY
     * clauses are enforced only when foreign key support is switched on for the connection, while
     * the triggers below check the same links regardless of that setting.
     */
    public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " (" +
            CODIGO  + " INTEGER PRIMARY KEY NOT NULL," +
            CDTABELA + " INTEGER,"+
            CDPRODUTO  + " INTEGER," +
            MNPRODUTO  + " NUMERIC(12,4)," +
            DATA_INSERCAO  + " TEXT," +
            NOME_USER_INSERT  + " TEXT," +
            DATA_ATUALIZACAO  + " TEXT,"+
            "FOREIGN KEY("+CDTABELA+") REFERENCES "+ TabPreco.TABELA +"("+ TabPreco.CODIGO +")," +
            "FOREIGN KEY("+CDPRODUTO+") REFERENCES "+Produto.TABELA+"("+Produto.CODIGO+")" +
            ");";

    /**
     * The subquery yields NULL when no TTTABPRECO row has the new CDTABELA, and RAISE(ABORT) then
     * cancels the insert. A NULL CDTABELA also aborts, because = NULL matches no row. Updates are
     * not checked.
     */
    public static final String TRIGGER_CDTABELASUB_FK =
            "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDTABELASUB_FK" +
                    " BEFORE INSERT ON " + TABELA +
                    " BEGIN" +
                    " SELECT CASE WHEN ((SELECT " + TabPreco.TABELA+"."+TabPreco.CODIGO +
                    " FROM " + TabPreco.TABELA +
                    " WHERE " + TabPreco.TABELA+"."+ TabPreco.CODIGO +
                    " = NEW." + CDTABELA + ") IS NULL)" +
                    " THEN RAISE(ABORT, 'Chave estrangeira " + CDTABELA + " foi violada')" +
                    " END;" +
                    " END;";

    /**
     * Same check for CDPRODUTO against the Produto table; with both triggers in place, an insert
     * needs both parent rows present.
     */
    public static final String TRIGGER_CDPRODUTO_FK =
            "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDPRODUTO_FK" +
                    " BEFORE INSERT ON " + TABELA +
                    " BEGIN" +
                    " SELECT CASE WHEN ((SELECT " + Produto.TABELA+"."+Produto.CODIGO +
                    " FROM "+ Produto.TABELA +
                    " WHERE "+ Produto.TABELA+"."+Produto.CODIGO +
                    " = NEW." + CDPRODUTO + ") IS NULL)" +
                    " THEN RAISE(ABORT, 'Chave estrangeira " + CDPRODUTO + " foi violada')" +
                    " END;" +
                    " END;";
	
	/**
	 * Backing store for every getter and setter, keyed by the column constants so the map can go
	 * straight into an insert or update.
	 */
	private ContentValues values = null;
	
	public TabPrecoProd(){
		values = new ContentValues();
	}
	
	/**
	 * Stores the current time as epoch milliseconds, plus the mnVendedorLogado system property,
	 * which is null when that property was never set.
	 */
	public void getUserInsert() {
		values.put(DATA_INSERCAO, new Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}
	
	/**
	 * Writes DTUPDATE and also overwrites NMUSERINSERT with the current property value, so calling
	 * it after getUserInsert replaces the name stored there.
	 */
	public void getUserUpdate() {
		values.put(DATA_ATUALIZACAO, new Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}
	
	/**
	 * Returns the live map rather than a copy, so later setter calls change what the caller
	 * already holds.
	 */
	public ContentValues getAsContentValues(){
		return values;
	}
	
	/**
	 * getAsInteger returns null for a missing key, and unboxing that to int throws
	 * NullPointerException. The code must therefore be set first, and the other int and double
	 * getters have the same requirement.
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

	public int getCdproduto() {
		return values.getAsInteger(CDPRODUTO);
	}

	public void setCdproduto(int cdproduto) {
		this.values.put(CDPRODUTO, cdproduto);
	}

	public double getMnproduto() {
		return values.getAsDouble(MNPRODUTO);
	}

	public void setMnproduto(double mnproduto) {
		this.values.put(MNPRODUTO, mnproduto);
	}

}
