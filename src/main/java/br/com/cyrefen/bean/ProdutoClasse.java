/*
 * Defines the product class table and a bean holding one class row in a ContentValues map. The
 * accessors and the insert and update stamps follow the product bean's pattern.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import java.util.Date;

public class ProdutoClasse {
	
	public static String TABELA = "TTPRODUTOCLASS";
	public static String CODIGO = "CDCLASSE";
	public static String ATIVO = "FGATIVO";
	public static String CDCLASSOWNER = "CDCLASSOWNER";
	public static String NOME = "NMCLASSE";
	public static String CDEMPRESA = "CDEMPRESA";
	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";
	
	private ContentValues values = null;
	
	/**
	 * CDCLASSE is the primary key that the product table's class trigger looks up.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA +" ("
											   + CODIGO + " INTEGER PRIMARY KEY NOT NULL,"
											   + ATIVO + " INTEGER,"
											   + CDCLASSOWNER + " TEXT,"
											   + NOME + " TEXT,"
											   + CDEMPRESA + " INTEGER,"
											   + DATA_INSERCAO + " DATE,"
											   + NOME_USER_INSERT + " TEXT,"
											   + DATA_ATUALIZACAO + " DATE"
											   + ");";
															   
	public ProdutoClasse(){
		values = new ContentValues();
	}
	
	public void getUserInsert(){
		values.put(DATA_INSERCAO, new Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}
	
	public void getUserUpdate(){
		values.put(DATA_ATUALIZACAO, new Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}
	
	public ContentValues getAsContentValues() {
		return values;
	}

	public int getCodigo(){
		return values.getAsInteger(CODIGO);
	}

	public void setCodigo(int codigo) {
		values.put(CODIGO, codigo);
	}
	
	/**
	 * Uses Produto.ATIVO, whose value is the same string as ATIVO here, so this reads and writes
	 * the FGATIVO key. Touching it initializes the Produto class.
	 */
	public int getAtivo(){
		return values.getAsInteger(Produto.ATIVO);
	}

	public void setAtivo(int ativo) {
		values.put(Produto.ATIVO, ativo);		
	}

	/**
	 * CDCLASSOWNER is declared TEXT, but the setter stores an Integer. SQLite's text affinity
	 * stores such a value as text, and getAsInteger converts it when reading.
	 */
	public int getCdclassowner() {
		return values.getAsInteger(CDCLASSOWNER);
	}

	public void setCdclassowner(int cdclassowner) {
		values.put(CDCLASSOWNER, cdclassowner);
	}

	public String getNome(){
		return values.getAsString(NOME);
	}

	public void setNome(String nome) {
		values.put(NOME, nome);
	}
}
