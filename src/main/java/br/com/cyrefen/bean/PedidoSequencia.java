/*
 * Holds the SQL and ContentValues-backed accessors for TTPEDIDOSEQUENCIA, a table linking a seller
 * code to an order code and a text order id. Each accessor reads or writes one key of the single
 * map that getAsContentValues returns.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

public class PedidoSequencia {
  public static String TABELA = "TTPEDIDOSEQUENCIA";
  public static String CDVENDEDOR = "CDVENDEDOR";
  public static String CDPEDIDO = "CDPEDIDO";
  public static String IDPEDIDO = "IDPEDIDO";
  public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " (" + CDVENDEDOR + " INTEGER, " + CDPEDIDO + " INTEGER, " + IDPEDIDO + " TEXT, " + "FOREIGN KEY(" + CDVENDEDOR + ") REFERENCES " + Vendedor.TABELA + "(" + Vendedor.CODIGO + ")" + ");";
  /**
   * Unique index on the column that Vendedor.CODIGO names, so inserting a second row with the same
   * value there fails.
   */
  public static final String INDEX_UNIQUE = "CREATE UNIQUE INDEX IF NOT EXISTS "+TABELA+"_INDEX_UNIQUE ON " + TABELA + "("+Vendedor.CODIGO+");";
  /**
   * Before each insert, aborts unless NEW.CDVENDEDOR matches a seller row; a NULL value also
   * aborts.
   */
  public static final String TRIGGER_CDVENDEDOR_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDVENDEDOR_FK BEFORE INSERT ON " + TABELA + " BEGIN SELECT CASE WHEN ((SELECT " + Vendedor.TABELA + ".CDVENDEDOR FROM " + Vendedor.TABELA + " WHERE " + Vendedor.TABELA + ".CDVENDEDOR = NEW.CDVENDEDOR) IS NULL) THEN RAISE(ABORT, 'Chave estrangeira CDVENDEDOR foi violada') END; END;";
  
  private ContentValues values = null;
  
  public PedidoSequencia() {
	values = new ContentValues();
	
  }
  
  public ContentValues getAsContentValues() {
	return values;
  }
  
  /**
   * Unboxes getAsInteger, so an unset key throws NullPointerException.
   */
  public int getCdvendedor() {
	return values.getAsInteger(CDVENDEDOR);
  }
  public void setCdvendedor(int cdvendedor) {
	values.put(CDVENDEDOR, cdvendedor);
  }

  public int getCdpedido() {
	return values.getAsInteger(CDPEDIDO);
  }
  public void setCdpedido(int cdpedido) {
	values.put(CDPEDIDO, cdpedido);
  }

  public String getIdpedido() {
	return values.getAsString(IDPEDIDO);
  }
  public void setIdpedido(String idpedido) {
	values.put(IDPEDIDO, idpedido);
  }
}
