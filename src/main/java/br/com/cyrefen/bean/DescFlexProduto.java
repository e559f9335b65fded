/*
 * Describes TTDESCFLEX, which records the flex amount used per seller, order and product, along
 * with a trigger that keeps it in step with order items. Instances wrap a ContentValues map that
 * is filled through setters and handed out by getAsContentValues.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

public class DescFlexProduto {

	public static String TABELA = "TTDESCFLEX";

	public static String CDVENDEDOR = "CDVENDEDOR";
	public static String CDPEDIDO = "CDPEDIDO";
	public static String CDPRODUTO = "CDPRODUTO";
	public static String MNFLEXUSADO = "MNFLEXUSADO";

	/**
	 * The trigger name is kept apart from its DDL and is used as the identifier in
	 * CRIAR_TRIGGER_REAJUSTA_FLEX.
	 */
	public static final String TRIGGER_REAJUSTA_FLEX = "REAJUSTA_FLEX";

	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " ("
			+ CDVENDEDOR	+ " INTEGER, "
			+ CDPEDIDO		+ " INTEGER, "
			+ CDPRODUTO 	+ " INTEGER, "
			+ MNFLEXUSADO	+ " NUMERIC(18,8), "
			+"FOREIGN KEY("+ CDVENDEDOR +") REFERENCES "+ Vendedor.TABELA+"("+ Vendedor.CODIGO+"),"
			+"FOREIGN KEY("+ CDPEDIDO +") REFERENCES "+ Pedido.TABELA+"("+ Pedido.CDPEDIDO+"),"
			+"FOREIGN KEY("+ CDPRODUTO +") REFERENCES "+ Produto.TABELA+"("+ Produto.CODIGO+")"
			+ ");";

	/**
	 * After a row is deleted from the order-item table, removes the flex rows with the same order
	 * and product codes, so deleting an item also drops its used flex. Rows are matched on order
	 * and product only, whatever the seller.
	 */
	public static final String CRIAR_TRIGGER_REAJUSTA_FLEX = 
			"create trigger IF NOT EXISTS "+TRIGGER_REAJUSTA_FLEX+" after DELETE on "+ PedidoProd.TABELA+" BEGIN"+
			" DELETE FROM "+ DescFlexProduto.TABELA + 
			" WHERE "+ DescFlexProduto.CDPEDIDO + " = old."+PedidoProd.CDPEDIDO+
			" AND "+ DescFlexProduto.CDPRODUTO + " = old."+ PedidoProd.CDPRODUTO+";" +  
			" END;";
			
	private ContentValues values = null;
	public DescFlexProduto(){
		values = new ContentValues();
	}

	public ContentValues getAsContentValues() {
		return values;
	}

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

	public int getCdproduto() {
		return values.getAsInteger(CDPRODUTO);		
	}

	public void setCdproduto(int cdproduto) {
		values.put(CDPRODUTO, cdproduto);
	}

	public double getMnflexusado() {
		return values.getAsDouble(MNFLEXUSADO);		
	}

	public void setMnflexusado(double mnflexusado) {
		values.put(MNFLEXUSADO, mnflexusado);
	}	

}
