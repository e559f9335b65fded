/*
 * Maps one order item row of TTPEDIDOPROD to an Android ContentValues map, and holds the SQL that
 * creates its table, its insert-time reference triggers and its indexes. Each getter and setter
 * reads or writes one column key in the single backing map, which getAsContentValues hands out for
 * inserts and updates. getUserInsert or getUserUpdate stamp the audit columns before a write.
 * findAllByCdpedido turns the rows for one order into beans that wrap each row's map.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PedidoProd {
  /**
   * Column names are public non-final statics. The final SQL constants below concatenate them
   * once, at class initialization, so reassigning one later changes the accessors' keys but not
   * the DDL already built.
   */
  public static String TABELA = "TTPEDIDOPROD";
  public static String CODIGO = "CDPEDIDOPROD";
  public static String CDPEDIDO = "CDPEDIDO";
  public static String NRITEM = "NRITEM";
  public static String CDPRODUTO = "CDPRODUTO";
  public static String CDTABELASUB = "CDTABELASUB";
  public static String CDUNIDADE = "CDUNIDADE";
  public static String QTESTOQUE = "QTESTOQUE";
  public static String MNCUSTO = "MNCUSTO";
  public static String QTVENDA = "QTVENDA";
  public static String MNDESCONTO = "MNDESCONTO";
  public static String MNUNITVENDA = "MNUNITVENDA";
  /**
   * Backing row: it starts empty in the constructor, and setValues or setContentValues can replace
   * it wholesale.
   */
  private ContentValues values = null;
  public static String MNUNITVENDAORIG = "MNUNITVENDAORIG";
  public static String VLBASEFLEX = "VLBASEFLEX";
  public static String MNTOTALPROD = "MNTOTALPROD";
  public static String MNICMSST = "MNICMSST";
  public static String MNIPI = "MNIPI";
  public static String MNIPITOTAL = "MNIPITOTAL";
  public static String VLIPI = "VLIPI";
  public static String VLMVA = "VLMVA";
  public static String DSOBSERVACAO = "DSOBSERVACAO";
  public static String CDEMPRESA = "CDEMPRESA";
  public static String DATA_INSERCAO = "DTINSERT";
  public static String NOME_USER_INSERT = "NMUSERINSERT";
  public static String DATA_ATUALIZACAO = "DTUPDATE";
    
  public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " (" + CODIGO + " INTEGER PRIMARY KEY NOT NULL," + CDPEDIDO + " INTEGER," + NRITEM + " INTEGER," + CDPRODUTO + " INTEGER," + CDTABELASUB + " INTEGER," + CDUNIDADE + " INTEGER," + QTESTOQUE + " NUMERIC(18,8)," + MNCUSTO + " NUMERIC(12,4)," + QTVENDA + " NUMERIC(18,8)," + MNDESCONTO + " NUMERIC(12,4)," + MNUNITVENDA + " NUMERIC(12,4)," + MNUNITVENDAORIG + " NUMERIC(12,4)," + VLBASEFLEX + " NUMERIC(12,4) DEFAULT 0," + MNTOTALPROD + " NUMERIC(12,4)," + MNICMSST + " NUMERIC(12,4)," + MNIPI + " NUMERIC(12,4)," + MNIPITOTAL + " NUMERIC(12,4)," + VLIPI + " NUMERIC," + VLMVA + " NUMERIC," + DSOBSERVACAO + " TEXT," + CDEMPRESA + " INTEGER," + DATA_INSERCAO + " DATE," + NOME_USER_INSERT + " TEXT," + DATA_ATUALIZACAO + " DATE," + "FOREIGN KEY("+CDPEDIDO+") REFERENCES "+Pedido.TABELA+"("+Pedido.CDPEDIDO+")," + "FOREIGN KEY("+CDUNIDADE+") REFERENCES "+Unidade.TABELA+"("+Unidade.CODIGO+")," + "FOREIGN KEY("+CDPRODUTO+") REFERENCES "+Produto.TABELA+"("+Produto.CODIGO+")," + "FOREIGN KEY("+CDTABELASUB+") REFERENCES "+TabPrecoSub.TABELA+"("+TabPrecoSub.CODIGO+")" + ");";
  /**
   * Before each insert, looks up NEW.CDPEDIDO in the order table and aborts the statement when no
   * row matches. A NULL CDPEDIDO also aborts, because the subquery then finds nothing and yields
   * NULL. Updates are not checked.
   */
  public static final String TRIGGER_CDPEDIDO_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDPEDIDO_FK BEFORE INSERT ON " + TABELA + " BEGIN SELECT CASE WHEN ((SELECT " + Pedido.TABELA + ".CDPEDIDO FROM " + Pedido.TABELA + " WHERE " + Pedido.TABELA + ".CDPEDIDO = NEW.CDPEDIDO) IS NULL) THEN RAISE(ABORT, 'Chave estrangeira CDPEDIDO foi violada') END; END;";
  /**
   * Same pattern for the unit code here and the product code next; both run only on INSERT.
   */
  public static final String TRIGGER_CDUNIDADE_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDUNIDADE_FK BEFORE INSERT ON " + TABELA + " BEGIN SELECT CASE WHEN ((SELECT " + Unidade.TABELA + ".CDUNIDADE FROM " + Unidade.TABELA + " WHERE " + Unidade.TABELA + ".CDUNIDADE = NEW.CDUNIDADE) IS NULL) THEN RAISE(ABORT, 'Chave estrangeira CDUNIDADE foi violada') END; END;";
  public static final String TRIGGER_CDPRODUTO_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDPRODUTO_FK BEFORE INSERT ON " + TABELA + " BEGIN SELECT CASE WHEN ((SELECT " + Produto.TABELA + ".CDPRODUTO FROM " + Produto.TABELA + " WHERE " + Produto.TABELA + ".CDPRODUTO = NEW.CDPRODUTO) IS NULL) THEN RAISE(ABORT, 'Chave estrangeira CDPRODUTO foi violada') END; END;";    
  public static final String INDEX_UNIQUE = "CREATE UNIQUE INDEX IF NOT EXISTS "+TABELA+"_INDEX_UNIQUE ON " + TABELA + "("+CODIGO+");";
  /**
   * The leading column CDPEDIDO lets lookups that filter by order code, alone or together with
   * product and unit, use this index.
   */
  public static final String INDEX = "CREATE INDEX IF NOT EXISTS "+TABELA+"_INDEX ON " + TABELA + "("+CDPEDIDO+", "+CDPRODUTO+", "+CDUNIDADE+");";
  
  public PedidoProd() {
	values = new ContentValues();
  }
  
  /**
   * Stamps DTINSERT with the current epoch milliseconds and NMUSERINSERT with the JVM system
   * property mnVendedorLogado, which is null if unset. Call it before handing the map to an
   * insert.
   */
  public void getUserInsert() {
	values.put(DATA_INSERCAO, new Date().getTime());
	values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
  }
  
  /**
   * Stamps DTUPDATE the same way and also overwrites NMUSERINSERT, so after an update that column
   * holds the user of the latest change rather than of the insert.
   */
  public void getUserUpdate() {
	values.put(DATA_ATUALIZACAO, new Date().getTime());
	values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
  }
  
  /**
   * Returns the live backing map, so puts on the result change this bean too.
   */
  public ContentValues getAsContentValues() {
	return values;
  }
  
  public void setValues(ContentValues values) {
	this.values = values;
  }
    
  /**
   * Integer getters unbox ContentValues.getAsInteger, so reading a column that was never set, or
   * that holds null, throws NullPointerException. The same holds for the double getters below.
   */
  public int getCodigo() {
	return values.getAsInteger(CODIGO);
  }
  public void setCodigo(int codigo) {
	values.put(CODIGO, codigo);
  }

  public int getCdpedido() {
	return values.getAsInteger(CDPEDIDO);
  }
  public void setCdpedido(int cdpedido) {
	values.put(CDPEDIDO, cdpedido);
  }

  public int getNritem() {
	return values.getAsInteger(NRITEM);
  }
  public void setNritem(int nritem) {
	values.put(NRITEM, nritem);
  }

  public int getCdproduto() {
	return values.getAsInteger(CDPRODUTO);
  }
  public void setCdproduto(int cdproduto) {
	values.put(CDPRODUTO, cdproduto);
  }

  public int getCdtabelasub() {
	return values.getAsInteger(CDTABELASUB);
  }
  public void setCdtabelasub(int cdtabelasub) {
	values.put(CDTABELASUB, cdtabelasub);
  }

  public int getCdunidade() {
	return values.getAsInteger(CDUNIDADE);
  }
  public void setCdunidade(int cdunidade) {
	values.put(CDUNIDADE, cdunidade);
  }

  public double getQtestoque() {
	return values.getAsDouble(QTESTOQUE);
  }
  public void setQtestoque(double qtestoque) {
	values.put(QTESTOQUE, qtestoque);
  }
  
  public double getMncusto() {
	return values.getAsDouble(MNCUSTO);
  }
  public void setMncusto(double mncusto) {
	values.put(MNCUSTO, mncusto);
  }
  
  public double getQtvenda() {
	return values.getAsDouble(QTVENDA);
  }
  public void setQtvenda(double qtvenda) {
	values.put(QTVENDA, qtvenda);
  }

  public double getMndesconto() {
	return values.getAsDouble(MNDESCONTO);
  }
  public void setMndesconto(double mndesconto) {
	values.put(MNDESCONTO, mndesconto);
  }

  public double getMnunitvenda() {
	return values.getAsDouble(MNUNITVENDA);
  }
  public void setMnunitvenda(double mnunitvenda) {
	values.put(MNUNITVENDA, mnunitvenda);
  }
  public double getVlBaseFlex(){
	return values.getAsDouble(VLBASEFLEX);
  }
  public void setVlBaseFLex(double vlBaseFlex){
	  values.put(VLBASEFLEX, vlBaseFlex);
  }
  

  public double getMnunitvendaorig() {
	return values.getAsDouble(MNUNITVENDAORIG);
  }
  public void setMnunitvendaorig(double mnunitvendaorig) {
	values.put(MNUNITVENDAORIG, mnunitvendaorig);
  }
    
  public double getMntotalprod() {
	return values.getAsDouble(MNTOTALPROD);
  }
  public void setMntotalprod(double mntotalprod) {
	values.put(MNTOTALPROD, mntotalprod);
  }

  public double getMnicmsst() {
	return values.getAsDouble(MNICMSST);
  }
  public void setMnicmsst(double mnicmsst) {
	values.put(MNICMSST, mnicmsst);
  }

  public double getMnipi() {
	return values.getAsDouble(MNIPI);
  }
  public void setMnipi(double mnipi) {
	values.put(MNIPI, mnipi);
  }

  public double getMnipitotal() {
	return values.getAsDouble(MNIPITOTAL);
  }
  public void setMnipitotal(double mnipitotal) {
	values.put(MNIPITOTAL, mnipitotal);
  }

  public double getVlipi() {
	return values.getAsDouble(VLIPI);
  }
  public void setVlipi(double vlipi) {
	values.put(VLIPI, vlipi);
  }

  public double getVlmva() {
	return values.getAsDouble(VLMVA);
  }
  public void setVlmva(double vlmva) {
	values.put(VLMVA, vlmva);
  }

  public void setDsObservacao(String dsobservacao) {
	values.put(DSOBSERVACAO, dsobservacao);
  }
  public String getDsObservacao() {
	return values.getAsString(DSOBSERVACAO);
  }

  public int getCdEmpresa() {
	return values.getAsInteger(CDEMPRESA);
  }
  public void setCdEmpresa(int cdempresa) {
	values.put(CDEMPRESA, cdempresa);
  }
  
  private void setContentValues(ContentValues values) {
	this.values = values;
  }
  /**
   * Ignores this bean's own state. It passes the table, the CDPEDIDO column and the code to
   * Utils.findAllEntity, then wraps each returned map in a new PedidoProd, so the beans share
   * those maps. An empty result gives an empty list.
   */
  public ArrayList<PedidoProd> findAllByCdpedido(int cdpedido) {
  	List<ContentValues> list = Utils.findAllEntity(TABELA, CDPEDIDO, cdpedido);
  	ArrayList<PedidoProd> pedidoProdList = new ArrayList<PedidoProd>();
  	PedidoProd pedidoProd;
  	// The loop variable shadows the field. Each row's own map goes into a fresh bean, replacing
  	// the empty map its constructor made.
  	for (ContentValues values : list) {
  		pedidoProd = new PedidoProd();
  		pedidoProd.setContentValues(values);
  		pedidoProdList.add(pedidoProd);
  	}
  	return pedidoProdList;
  }
}
