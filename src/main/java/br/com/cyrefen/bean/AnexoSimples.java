/*
 * Defines the TTANEXOSIMPLES table, keyed by CDANEXO with a text IDANEXO, and wraps one row in a
 * ContentValues keyed by column names. AliqAnexo rows reference CDANEXO here, and their insert
 * trigger needs the matching row to exist first.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

public class AnexoSimples {
	
	public static String TABELA = "TTANEXOSIMPLES";	
	public static String CDANEXO = "CDANEXO";
	public static String IDANEXO = "IDANEXO";
	
	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";

	public final static String CRIAR_TABELA =  "CREATE TABLE IF NOT EXISTS "+ TABELA +" ("+
												CDANEXO + " INTEGER PRIMARY KEY NOT NULL,"+
												IDANEXO + " TEXT," +
												DATA_INSERCAO+" DATE," +
												NOME_USER_INSERT+" TEXT," +
												DATA_ATUALIZACAO+" DATE"+
												");";
	
	private ContentValues values;

	public AnexoSimples() {
		values = new ContentValues();
	}

	/**
	 * Both audit helpers read the system property mnVendedorLogado, so it must be set before they
	 * run, or NMUSERINSERT is stored as null.
	 */
	public void getUserInsert(){
		values.put(DATA_INSERCAO, new java.util.Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}

	public void getUserUpdate(){
		values.put(DATA_ATUALIZACAO, new java.util.Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}
	
	public ContentValues getAsContentValues() {
		return values;
	}

	public int getCdanexo() {
		return values.getAsInteger(CDANEXO);
	}

	public void setCdanexo(int cdanexo) {
		this.values.put(CDANEXO, cdanexo);
	}

	/**
	 * Unlike the numeric getters, an unset IDANEXO just returns null.
	 */
	public String getIdanexo() {
		return values.getAsString(IDANEXO);
	}

	public void setIdanexo(String idanexo) {
		this.values.put(IDANEXO, idanexo);
	}
	
	
}
