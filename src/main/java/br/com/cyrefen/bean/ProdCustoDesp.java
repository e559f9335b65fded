/*
 * Holds the SQL and a ContentValues-backed bean for TTPRECOPRODUTO, one cost and price row per
 * product and company pair. Each accessor reads or writes one column key in the single map that
 * getAsContentValues returns, and getUserInsert or getUserUpdate stamp the audit columns first.
 * The insert triggers reject rows whose product or company code has no match in its parent table.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import java.util.Date;

public class ProdCustoDesp {
  public static String TABELA = "TTPRECOPRODUTO";
  public static String CDPRODUTO = "CDPRODUTO";
  public static String CDEMPRESA = "CDEMPRESA";
  public static String MNCUSTO = "MNCUSTO";
  public static String VLMARGEM = "VLMARGEM";
  public static String VLMAXDESCONTO = "VLMAXDESCONTO";
  public static String MNVENDA = "MNVENDA";
  public static String MNVENDASEMAUT = "MNVENDASEMAUT";
  public static String MNVENDACOMAUT = "MNVENDACOMAUT";
  public static String FGATUALIZOUPRECO = "FGATUALIZOUPRECO";
  public static String DATA_INSERCAO = "DTINSERT";
  public static String NOME_USER_INSERT = "NMUSERINSERT";
  public static String DATA_ATUALIZACAO = "DTUPDATE";
  private ContentValues values = null;
    
  /**
   * CDPRODUTO and CDEMPRESA are both NOT NULL and form the composite primary key, so a second row
   * for the same pair fails. FGATUALIZOUPRECO defaults to 0 and has no accessor here, so it keeps
   * that default unless a caller puts it into the map directly.
   */
  public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " (" + CDPRODUTO + " INTEGER NOT NULL," + CDEMPRESA + " INTEGER NOT NULL," + MNCUSTO + " NUMERIC(12,4)," + VLMARGEM + " NUMERIC(18,8)," + VLMAXDESCONTO + " NUMERIC(18,8)," + MNVENDA + " NUMERIC(12,4)," + MNVENDASEMAUT + " NUMERIC(12,4)," + MNVENDACOMAUT + " NUMERIC(12,4)," + FGATUALIZOUPRECO + " INTEGER DEFAULT 0," + DATA_INSERCAO + " DATE," + NOME_USER_INSERT + " TEXT," + DATA_ATUALIZACAO + " DATE, FOREIGN KEY(" + CDPRODUTO + ") REFERENCES " + Produto.TABELA + "(" + Produto.CODIGO + "),FOREIGN KEY(" + CDEMPRESA + ") REFERENCES TTEMPRESA(CDEMPRESA),PRIMARY KEY(" + CDPRODUTO + "," + CDEMPRESA + "));";
  public static final String TRIGGER_CDPRODUTO_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDPRODUTO_FK BEFORE INSERT ON " + TABELA + " BEGIN SELECT CASE WHEN ((SELECT " + Produto.TABELA + "." + Produto.CODIGO + " FROM " + Produto.TABELA + " WHERE " + Produto.TABELA + "." + Produto.CODIGO + " = NEW." + CDPRODUTO + ") IS NULL) THEN RAISE(ABORT, 'Chave estrangeira " + CDPRODUTO + " foi violada') END; END;";
  /**
   * Checks NEW.CDEMPRESA against TTEMPRESA before each insert and aborts when there is no match,
   * naming the column in the message. Updates are not checked.
   */
  public static final String TRIGGER_CDEMPRESA_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDEMPRESA_FK BEFORE INSERT ON " + TABELA + " BEGIN SELECT CASE WHEN ((SELECT TTEMPRESA.CDEMPRESA FROM TTEMPRESA WHERE TTEMPRESA.CDEMPRESA = NEW." + CDEMPRESA + ") IS NULL) THEN RAISE(ABORT, 'Chave estrangeira " + CDEMPRESA + " foi violada') END; END;";
  /**
   * Plain, non-unique index on the same pair as the primary key; uniqueness comes from the key,
   * not from this index.
   */
  public static final String INDEX_COMPOSITE = "CREATE INDEX IF NOT EXISTS "+TABELA+"_INDEX_UNIQUE_COMPOSITE ON " + TABELA + "("+CDPRODUTO+", "+CDEMPRESA+");";
  
  public ProdCustoDesp() {
	values = new ContentValues();
  }
  
  public void getUserInsert() {
	values.put(DATA_INSERCAO, new Date().getTime());
	values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
  }
  
  /**
   * Also rewrites NMUSERINSERT, so after an update it names the updating user. The user is the
   * system property mnVendedorLogado, which is null if unset.
   */
  public void getUserUpdate() {
	values.put(DATA_ATUALIZACAO, new Date().getTime());
	values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
  }
  
  public ContentValues getAsContentValues() {
	return values;
  }
  
  /**
   * Getters unbox the map's Integer or Double, so reading a column that was never set throws
   * NullPointerException.
   */
  public int getCdproduto() {
	return values.getAsInteger(CDPRODUTO);
  }
  public void setCdproduto(int cdproduto) {
	values.put(CDPRODUTO, cdproduto);
  }

  public int getCdempresa() {
	return values.getAsInteger(CDEMPRESA);
  }
  public void setCdempresa(int cdempresa) {
	values.put(CDEMPRESA, cdempresa);
  }

  public double getMncusto() {
	return values.getAsDouble(MNCUSTO);
  }
  public void setMncusto(double mncusto) {
	values.put(MNCUSTO, mncusto);
  }

  public double getVlmargem() {
	return values.getAsDouble(VLMARGEM);
  }
  public void setVlmargem(double vlmargem) {
	values.put(VLMARGEM, vlmargem);
  }

  public double getVlmaxdesconto() {
	return values.getAsDouble(VLMAXDESCONTO);
  }
  public void setVlmaxdesconto(double vlmaxdesconto) {
	values.put(VLMAXDESCONTO, vlmaxdesconto);
  }

  public double getMnvenda() {
	return values.getAsDouble(MNVENDA);
  }
  public void setMnvenda(double mnvenda) {
	values.put(MNVENDA, mnvenda);
  }
    
  public double getMnvendasemaut() {
	return values.getAsDouble(MNVENDASEMAUT);
  }
  public void setMnvendasemaut(double mnvendasemaut) {
	values.put(MNVENDASEMAUT, mnvendasemaut);
  }

  public double getMnvendacomaut() {
	return values.getAsDouble(MNVENDACOMAUT);
  }
  public void setMnvendacomaut(double mnvendacomaut) {
	values.put(MNVENDACOMAUT, mnvendacomaut);
  }

}
