/*
 * Defines the column names and the CREATE TABLE statement for a table of per-client product sales
 * history, with no instance state. The table's key combines CDORCPRODERP with CDPEDIDOERP. Foreign
 * keys point at the product, company, seller, client and price-subtable tables, whose names are
 * read from those classes when this class is initialized.
 */
package br.com.cyrefen.bean;

public class HistoricoProdutoCliente {
    public static final String TABELA = "TTHISTORICOPRODUTOCLIENTE";
    public static final String CDORCPROD = "CDORCPRODERP";
    public static final String CDTABELASUB = "CDTABELASUB"; //FK Table Price
    public static final String IDUNIDADE = "IDUNIDADE";
    public static final String CDPEDIDOERP = "CDPEDIDOERP";
    public static final String CDPRODUTO = "CDPRODUTO"; //FK
    public static final String CDEMPRESA = "CDEMPRESA"; //FK
    public static final String CDVENDEDOR = "CDVENDEDOR"; //FK
    public static final String CDCLIENTEERP = "CDCLIENTEERP"; //FK
    public static final String IDPEDIDO = "IDPEDIDO";
    public static final String DTVENDA = "DTVENDA";
    public static final String QTPRODUTO = "QTPRODUTO";
    public static final String VLUNITARIO = "VLUNITARIO";
    public static final String VLTOTAL = "VLTOTAL";

    /**
     * Built once by concatenation when the class loads, so each column fragment must end with a
     * comma to lead into the constraint list. The PRIMARY KEY fragment ends with ", " and only the
     * last foreign key has no trailing comma before ")". Quantity keeps 8 decimals and the money
     * columns keep 4. The company reference names TTEMPRESA literally, not through a constant.
     */
    public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA
        + " (" + CDORCPROD + " INTEGER,"
        + CDTABELASUB + " INTEGER," //FK
        + IDUNIDADE + " TEXT,"
        + CDPEDIDOERP + " INTEGER,"
        + CDPRODUTO + " INTEGER," //FK
        + CDEMPRESA + " INTEGER," //FK
        + CDVENDEDOR + " INTEGER," //FK
        + CDCLIENTEERP + " INTEGER," //FK
        + IDPEDIDO + " TEXT,"
        + DTVENDA + " DATE,"
        + QTPRODUTO + " NUMERIC(18,8),"
        + VLUNITARIO + " NUMERIC(12,4),"
        + VLTOTAL + " NUMERIC(12,4),"
        + String.format("PRIMARY KEY (%s, %s), ", CDORCPROD, CDPEDIDOERP)
        + String.format("FOREIGN KEY (%s) REFERENCES %s (%s),", CDPRODUTO, Produto.TABELA, Produto.CODIGO)
        + String.format("FOREIGN KEY (%s) REFERENCES %s (%s),", CDEMPRESA, "TTEMPRESA", "CDEMPRESA")
        + String.format("FOREIGN KEY (%s) REFERENCES %s (%s),", CDVENDEDOR, Vendedor.TABELA, Vendedor.CODIGO)
        + String.format("FOREIGN KEY (%s) REFERENCES %s (%s),", CDCLIENTEERP, Cliente.TABELA, Cliente.CODIGO)
        + String.format("FOREIGN KEY (%s) REFERENCES %s (%s)", CDTABELASUB, TabPrecoSub.TABELA, TabPrecoSub.CODIGO)
        + ");";
}
