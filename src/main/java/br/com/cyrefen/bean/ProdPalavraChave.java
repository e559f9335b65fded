/*
 * Defines TTPRODPALAVRACHAVE, which holds keyword text keyed by product code. Its bean's setters
 * and getters use one ContentValues map, which getAsContentValues hands out.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import java.util.Date;

public class ProdPalavraChave {
  public static String TABELA = "TTPRODPALAVRACHAVE";
  public static String CDPRODUTO = "CDPRODUTO";
  public static String NMPALAVRACHAVE = "NMPALAVRACHAVE";
  public static String DATA_INSERCAO = "DTINSERT";
  public static String NOME_USER_INSERT = "NMUSERINSERT";
  public static String DATA_ATUALIZACAO = "DTUPDATE";
    
  /**
   * CDPRODUTO is the INTEGER PRIMARY KEY, so each product has at most one keyword row. No foreign
   * key or trigger ties it to the product table.
   */
  public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " (" + CDPRODUTO + " INTEGER PRIMARY KEY NOT NULL," + NMPALAVRACHAVE + " TEXT," + DATA_INSERCAO + " DATE," + NOME_USER_INSERT + " TEXT," + DATA_ATUALIZACAO + " DATE" + ");";
  
  private ContentValues values = null;
  
  public ProdPalavraChave() {
	values = new ContentValues();
  }
  
  public void getUserInsert() {
	values.put(DATA_INSERCAO, new Date().getTime());
	values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
  }
  
  /**
   * Stamps DTUPDATE with epoch milliseconds and overwrites NMUSERINSERT with the mnVendedorLogado
   * system property.
   */
  public void getUserUpdate() {
	values.put(DATA_ATUALIZACAO, new Date().getTime());
	values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
  }
  
  public ContentValues getAsContentValues() {
	return values;
  }
    
  public void setCdproduto(int cdproduto) {
	values.put(CDPRODUTO, cdproduto);
  }
  /**
   * Unboxes getAsInteger, so an unset product code throws NullPointerException.
   */
  public int getCdproduto() {
	return values.getAsInteger(CDPRODUTO);
  }
  public void setNmpalavrachave(String nmpalavrachave) {
	values.put(NMPALAVRACHAVE, nmpalavrachave);
  }
  public String getNmpalavrachave() {
	return values.getAsString(NMPALAVRACHAVE);
  }
}
