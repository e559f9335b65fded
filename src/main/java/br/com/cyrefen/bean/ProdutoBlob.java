/*
 * Links a product code to a file name and a path in the TTPRODUTOBLOB table. It uses the same
 * ContentValues-backed bean pattern as the product class, with insert and update stamps.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import java.util.Date;

public class ProdutoBlob {

	public static String TABELA = "TTPRODUTOBLOB";  
	public static String CDPRODUTO = "CDPRODUTO";
	public static String MNARQUIVO = "MNARQUIVO";
	public static String MNCAMINHO = "MNCAMINHO";
	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";	
	
	/**
	 * There is no primary key or unique constraint, so several rows may share one CDPRODUTO.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA +" ("
											   + CDPRODUTO + " INTEGER,"
											   + MNARQUIVO + " TEXT,"
											   + MNCAMINHO + " TEXT,"
											   + DATA_INSERCAO + " DATE,"
											   + NOME_USER_INSERT + " TEXT,"
											   + DATA_ATUALIZACAO + " DATE,"
											   + "FOREIGN KEY(" + CDPRODUTO + ") REFERENCES " +  Produto.TABELA + "(" + Produto.CODIGO + ")"
											   + ");";

	
	/**
	 * Aborts an insert whose CDPRODUTO has no matching product row. For example, CDPRODUTO 42 with
	 * no product 42 raises ABORT. A NULL code also aborts.
	 */
	public static final String TRIGGER_CDPRODUTO_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDPRODUTO_FK " + "BEFORE INSERT " + "ON " + TABELA + " "
														+ "BEGIN " + "SELECT CASE WHEN ((SELECT " + Produto.TABELA
														+ "." + Produto.CODIGO + " FROM " + Produto.TABELA + " "
														+ "WHERE " + Produto.TABELA + "." + Produto.CODIGO + " = " + "NEW." + CDPRODUTO + ") IS NULL) "
														+ "THEN RAISE(ABORT, 'Chave estrangeira " + Produto.CODIGO + " foi violada') END; " + "END;";
	
	private ContentValues values = null;
	
	
	public ProdutoBlob(){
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
	
	/**
	 * Returns the same map the setters fill, ready to pass as insert or update values.
	 */
	public ContentValues getAsContentValues() {
		return values;
	}	
	
	/**
	 * Unboxing throws NullPointerException if CDPRODUTO was never set.
	 */
	public int getCdproduto() {
		return values.getAsInteger(CDPRODUTO);
	}
	
	public void setCdproduto(int cdproduto) {
		values.put(CDPRODUTO, cdproduto);
	}	
	
	public String getMnarquivo(){
		return values.getAsString(MNARQUIVO);
	}
	
	public void setMncaminho(String mncaminho) {
		values.put(MNCAMINHO, mncaminho);
	}	
	
	public String getMncaminho(){
		return values.getAsString(MNCAMINHO);
	}
	
	public void setMnarquivo(String mnarquivo) {
		values.put(MNARQUIVO, mnarquivo);
	}
	
}
