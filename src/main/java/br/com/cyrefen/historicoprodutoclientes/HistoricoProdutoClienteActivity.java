/*
 * Shows one customer's sales history as a list that can be grouped either by order or by product,
 * and the options menu switches between the two. onCreate reads the order code, customer code and
 * ERP customer code from the launching intent. It then fills the RecyclerView from getListByOrder
 * or getListByProduct, depending on organizeByOrder. Both loaders run the same join of the history
 * table with the product and price sub-table tables, filtered by the ERP customer code, and fold
 * the flat rows into parent items that each hold a list of child rows. When the query returns no
 * rows, or back is pressed, the activity finishes and starts PedidoNovoEditarActivity with the
 * order and customer codes.
 */
package br.com.cyrefen.historicoprodutoclientes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CadastroClientesActivity;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.TabPrecoSub;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.operacional.PedidoNovoEditarActivity;
import br.com.cyrefen.operacional.PedidoProdutoNovoEditarActivity;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoricoProdutoClienteActivity extends Activity {

    public static String TAG = "HistoricoClienteActivity";

    /**
     * Kept as a field so onOptionsItemSelected can replace its adapter after onCreate has run.
     */
    RecyclerView recyclerView;

    /**
     * Read from the intent only so it can be handed back to the order screen in onBackPressed.
     */
    private int codpedido;

    /**
     * Like codpedido, this is only passed back on return, under two different extra keys.
     */
    private int cdcliente;

    /**
     * The ERP customer code that filters both history queries; if the extra is missing,
     * Bundle.getInt gives 0.
     */
    private int cdclienteerp;

    /**
     * Starts true, so the first list shown is grouped by order; each tap on the organize menu item
     * inverts it.
     */
    private boolean organizeByOrder = true;

    /**
     * Menu title shown while the list is grouped by product, offering the switch back to grouping
     * by order.
     */
    private String ORGANIZE_BY_ORDER = "Organizar por pedido";

    /**
     * Menu title shown while the list is grouped by order, offering the switch to grouping by
     * product.
     */
    private String ORGANIZE_BY_PRODUCT = "Organizar por produto";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_historico_cliente);

        Intent intent = getIntent();

        // Every extra key is built from PedidoNovoEditarActivity.TAG, and getExtras() must be
        // non-null here.
        codpedido = intent.getExtras().getInt(PedidoNovoEditarActivity.TAG + ".codpedido");

        cdclienteerp = intent.getExtras().getInt(PedidoNovoEditarActivity.TAG + ".cdclienteerp");

        cdcliente = intent.getExtras().getInt(PedidoNovoEditarActivity.TAG + ".cdcliente");

        // A missing client name is formatted by String.format as the text "null".
        setTitle(String.format("Histórico - %s", intent.getExtras().getString(PedidoNovoEditarActivity.TAG + ".clientenome")));

        recyclerView = findViewById(R.id.rv_historico_cliente);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Same branch as in onOptionsItemSelected; each mode needs its own adapter type because
        // the two loaders return different parent models.
        if (organizeByOrder) {

            recyclerView.setAdapter(new AdapterRecyclerViewOrder(this, getListByOrder()));

        } else {

            recyclerView.setAdapter(new AdapterRecyclerView(this, getListByProduct()));

        }
    }

    @Override
    public void onBackPressed() {

        // Back does not simply pop this screen. finish() removes it and a new
        // PedidoNovoEditarActivity is started, carrying the order code keyed with
        // PedidoProdutoNovoEditarActivity.TAG and the customer code under two keys.
        Intent intent = new Intent(this, PedidoNovoEditarActivity.class);

        intent.putExtra(PedidoProdutoNovoEditarActivity.TAG + ".codpedido", codpedido);

        intent.putExtra(PedidoNovoEditarActivity.TAG + ".cdcliente", cdcliente);

        intent.putExtra(CadastroClientesActivity.TAG + ".cdcliente", cdcliente);

        this.finish();

        startActivity(intent);
    }

    /**
     * Groups the customer's history by product: one ModelRecyclerViewByProduct per product code,
     * each holding one ModelListViewByProduct per history row. Rows are sorted by product name
     * ascending, then sale date descending, so products appear alphabetically with each product's
     * sales newest first. An empty result shows a toast and calls onBackPressed, but the method
     * still returns the empty list. Any Throwable shows an error dialog and returns a new empty
     * list.
     */
    private List<ModelRecyclerViewByProduct> getListByProduct() {
        try {

            EntityManager entityManager = new EntityManager(DataBaseManager.getDb());

            // Both joins are inner, so a history row whose product or price sub-table code has no
            // match is dropped. The loop below reads columns by index, so reordering this
            // projection means updating every cursor.getX index to match.
            Cursor cursor = entityManager.getCursor(

                    String.format(

                            "%s HIS INNER JOIN %s P on HIS.%s = P.%s INNER JOIN %s TAB on HIS.%s = TAB.%s",

                            "TTHISTORICOPRODUTOCLIENTE",

                            Produto.TABELA,

                            "CDPRODUTO",

                            Produto.CODIGO,

                            TabPrecoSub.TABELA,

                            "CDTABELASUB",

                            TabPrecoSub.CODIGO
                    ),

                    new String[]{

                            // Histórico de Vendas
                            "HIS.IDUNIDADE",                                        // 0
                            "HIS.CDPEDIDOERP",                                      // 1
                            "HIS.CDPRODUTO",                                        // 2
                            "HIS.CDEMPRESA",                                        // 3
                            "HIS.CDVENDEDOR",                                       // 4
                            "HIS.CDCLIENTEERP",                                     // 5
                            "HIS.IDPEDIDO",                                         // 6
                            "HIS.DTVENDA",                                          // 7
                            "HIS.QTPRODUTO",                                        // 8
                            "HIS.VLUNITARIO",                                       // 9
                            "HIS.VLTOTAL",                                          // 10

                            // Produto
                            "P." + Produto.ID,                                      // 11
                            "P." + Produto.NOME,                                    // 12

                            // Tabela de Preço
                            "TAB." + TabPrecoSub.IDTABELA                           // 13
                            },

                    String.format("HIS.%s = %d", "CDCLIENTEERP", cdclienteerp),

                    String.format("P.%s ASC, HIS.%s DESC", Produto.NOME, "DTVENDA")

            );

            // The inner finally closes the cursor on every path, including an exception during row
            // reads, before the outer catch shows the dialog.
            try {

            List<ModelRecyclerViewByProduct> list = new ArrayList<>();

            if(cursor.getCount() > 0) {

                // Needed because the do-while reads the current row before its first moveToNext.
                cursor.moveToFirst();

                // Maps each product code to its parent's index in list, so a row for an
                // already-seen product is appended wherever it appears. For example, rows with
                // codes 5, 5, 7 give pivot {5→0, 7→1}: list[0] gets two orders and list[1] gets
                // one.
                Map<Integer, Integer> pivot = new HashMap<>();

                do {

                    // Histórico de Vendas
                    String    idUnidade         = cursor.getString(0); // 0
                    Integer   pedidoErpCodigo   = cursor.getInt(1); // 1
                    Integer   produtoCodigo     = cursor.getInt(2); // 2
                    Integer   empresaCodigo     = cursor.getInt(3); // 3
                    Integer   vendedorCodigo    = cursor.getInt(4); // 4
                    Integer   clienteErpCodigo  = cursor.getInt(5); // 5
                    String    pedidoID          = cursor.getString(6); // 6
                    // DTVENDA is read as a long and handed to Date, which treats it as
                    // milliseconds since the epoch.
                    Date      dataVenda         = new Date(cursor.getLong(7)); // 7
                    // Quantity is stored as the text of a double, so a stored 2 becomes "2.0".
                    String    quantidade        = String.valueOf(cursor.getDouble(8)); // 8
                    Double    valorUnitario     = cursor.getDouble(9); // 9
                    Double    valorTotal        = cursor.getDouble(10); // 10

                    // Produto
                    String    produtoID         = cursor.getString(11); // 11
                    String    produtoNome       = cursor.getString(12); // 12

                    // Tabela de Preço
                    String   tabelaPrecoNome    = cursor.getString(13); // 13

                    //-----------------------------------------------------//

                    ModelListViewByProduct children = new ModelListViewByProduct(

                            // Histórico de Vendas
                            pedidoErpCodigo,
                            empresaCodigo,
                            vendedorCodigo,
                            clienteErpCodigo,
                            pedidoID,
                            dataVenda,
                            idUnidade,
                            quantidade,
                            valorUnitario,
                            valorTotal,

                            // Tabela de Preço
                            tabelaPrecoNome
                    );

                    // Grouping goes by product code, not name, so two products that share a name
                    // stay in separate parents.
                    if(pivot.containsKey(produtoCodigo)) {

                        list.get(pivot.get(produtoCodigo)).orders.add(children);

                    } else {

                        // The parent takes id and name from the first row seen for this code; its
                        // orders list starts empty here and is filled by this and later rows.
                        ModelRecyclerViewByProduct parent = new ModelRecyclerViewByProduct(

                                produtoID,
                                produtoNome,
                                new ArrayList<ModelListViewByProduct>()

                        );

                        parent.orders.add(children);

                        // list.size() taken before add is exactly the index the new parent will
                        // occupy.
                        pivot.put(produtoCodigo, list.size());

                        list.add(parent);

                    }

                } while(cursor.moveToNext());

            } else {

                // The toast plus onBackPressed leaves the screen, yet the empty list is still
                // returned and the caller still sets an adapter on it.
                Utils.toastDC(this, "Cliente sem histórico de vendas", Toast.LENGTH_LONG).show();

                onBackPressed();

            }

            return list;

            } finally {

                cursor.close();

            }

        } catch(Throwable th) {

            // The dialog's OK button has no listener, so dismissing it leaves the user on this
            // screen with an empty list.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Erro");

            builder.setMessage("Não foi possível listar o histórico de vendas do cliente");

            builder.setNeutralButton("OK", null);

            builder.show();

            return new ArrayList<>();

        }
    }

    /**
     * Groups the same joined rows by ERP order code instead. Each ModelRecyclerViewByOrder holds
     * one ModelListViewByOrder per product line. Rows are sorted by sale date descending, then
     * product name, so the newest orders come first and lines within an order are alphabetical.
     * Empty and failure handling match getListByProduct.
     */
    private List<ModelRecyclerViewByOrder> getListByOrder() {
        try {

            EntityManager entityManager = new EntityManager(DataBaseManager.getDb());

            Cursor cursor = entityManager.getCursor(

                    String.format(

                            "%s HIS INNER JOIN %s P on HIS.%s = P.%s INNER JOIN %s TAB on HIS.%s = TAB.%s",

                            "TTHISTORICOPRODUTOCLIENTE",

                            Produto.TABELA,

                            "CDPRODUTO",

                            Produto.CODIGO,

                            TabPrecoSub.TABELA,

                            "CDTABELASUB",

                            TabPrecoSub.CODIGO
                    ),

                    new String[]{

                            // Histórico de Vendas
                            "HIS.IDUNIDADE",                                        // 0
                            "HIS.CDPEDIDOERP",                                      // 1
                            "HIS.CDPRODUTO",                                        // 2
                            "HIS.CDEMPRESA",                                        // 3
                            "HIS.CDVENDEDOR",                                       // 4
                            "HIS.CDCLIENTEERP",                                     // 5
                            "HIS.IDPEDIDO",                                         // 6
                            "HIS.DTVENDA",                                          // 7
                            "HIS.QTPRODUTO",                                        // 8
                            "HIS.VLUNITARIO",                                       // 9
                            "HIS.VLTOTAL",                                          // 10

                            // Produto
                            "P." + Produto.ID,                                      // 11
                            "P." + Produto.NOME,                                    // 12

                            // Tabela de Preço
                            "TAB." + TabPrecoSub.IDTABELA                           // 13
                    },

                    String.format("HIS.%s = %d", "CDCLIENTEERP", cdclienteerp),

                    String.format("HIS.%s DESC, P.%s ASC", "DTVENDA", Produto.NOME)

            );

            try {

            List<ModelRecyclerViewByOrder> list = new ArrayList<>();

            if(cursor.getCount() > 0) {

                cursor.moveToFirst();

                Map<Integer, Integer> pivot = new HashMap<>();

                do {

                    // Histórico de Vendas
                    String    idUnidade         = cursor.getString(0); // 0
                    Integer   pedidoErpCodigo   = cursor.getInt(1); // 1
                    Integer   produtoCodigo     = cursor.getInt(2); // 2
                    Integer   empresaCodigo     = cursor.getInt(3); // 3
                    Integer   vendedorCodigo    = cursor.getInt(4); // 4
                    Integer   clienteErpCodigo  = cursor.getInt(5); // 5
                    String    pedidoID          = cursor.getString(6); // 6
                    Date      dataVenda         = new Date(cursor.getLong(7)); // 7
                    String    quantidade        = String.valueOf(cursor.getDouble(8)); // 8
                    Double    valorUnitario     = cursor.getDouble(9); // 9
                    Double    valorTotal        = cursor.getDouble(10); // 10

                    // Produto
                    String    produtoID         = cursor.getString(11); // 11
                    String    produtoNome       = cursor.getString(12); // 12

                    // Tabela de Preço
                    String   tabelaPrecoNome    = cursor.getString(13); // 13

                    //-----------------------------------------------------//

                    ModelListViewByOrder children = new ModelListViewByOrder(

                            // Produto
                            produtoID,
                            produtoNome,

                            // Histórico de Vendas
                            idUnidade,
                            quantidade,
                            valorUnitario,
                            valorTotal,

                            // Tabela de Preço
                            tabelaPrecoNome
                    );

                    // The key is the ERP order code. If rows of one order carry different dates,
                    // they all still land under the parent built from the first, newest row.
                    if(pivot.containsKey(pedidoErpCodigo)) {

                        list.get(pivot.get(pedidoErpCodigo)).products.add(children);

                    } else {

                        // Order id, codes and sale date come from the first row seen for this ERP
                        // order code; later rows contribute only their product lines.
                        ModelRecyclerViewByOrder parent = new ModelRecyclerViewByOrder(

                                pedidoID,
                                pedidoErpCodigo,
                                empresaCodigo,
                                clienteErpCodigo,
                                vendedorCodigo,
                                dataVenda

                        );

                        parent.products.add(children);

                        // As in the product grouping, the size before add is the new parent's
                        // index.
                        pivot.put(pedidoErpCodigo, list.size());

                        list.add(parent);

                    }

                } while(cursor.moveToNext());

            } else {

                Utils.toastDC(this, "Cliente sem histórico de vendas", Toast.LENGTH_LONG).show();

                onBackPressed();

            }

            return list;

            } finally {

                cursor.close();

            }

        } catch(Throwable th) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Erro");

            builder.setMessage("Não foi possível listar o histórico de vendas do cliente");

            builder.setNeutralButton("OK", null);

            builder.show();

            return new ArrayList<>();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The organize item's initial title comes from this menu resource; the two title strings
        // above are used only after the first toggle.
        getMenuInflater().inflate(R.menu.historico_venda_produto, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {

            case R.id.action_bar_organize:

                // The assignment inverts organizeByOrder before the ternary tests it, so the title
                // always names the other grouping. For example, from by-order a tap sets it to
                // false, loads the product view and shows "Organizar por pedido".
                item.setTitle((organizeByOrder = !organizeByOrder) ? ORGANIZE_BY_PRODUCT : ORGANIZE_BY_ORDER);

                if (organizeByOrder) {

                    // Every toggle runs the database query again instead of reusing the previous
                    // list.
                    recyclerView.setAdapter(new AdapterRecyclerViewOrder(this, getListByOrder()));

                } else {

                    recyclerView.setAdapter(new AdapterRecyclerView(this, getListByProduct()));

                }

                return true;

            // Any other item is left to the framework's default handling.
            default: return super.onOptionsItemSelected(item);

        }
    }

}
