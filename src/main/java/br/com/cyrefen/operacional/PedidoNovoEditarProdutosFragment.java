/*
 * Shows the order's product table and its toolbar inside the host order edit activity, which does
 * all the actual work. onAttach keeps the activity, and onCreate registers a callback through
 * which the activity reads the table and most buttons. onCreateView inflates the layout once,
 * finds each button and routes its clicks to activity methods. The table is filled and the order's
 * closed state checked two seconds after the view is first built.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;

public class PedidoNovoEditarProdutosFragment extends Fragment {

    /**
     * Log tag of 23 characters, within the length Android accepts for log tags.
     */
    public static final String TAG = "PedNovoEditProdFragment";

    private PedidoNovoEditarActivity pedidoNovoEditarActivity;
    private View view;
    private Context context;
    private TableLayout tableProdutoList;
    private ImageButton imageButtonProdutoNovo;
    private ImageButton imageButtonProdutoExcluir;
    private ImageButton imageButtonDuplicarProdutosUtilmoPedido;
    private ImageButton imageButtonCatalogo;
    private ImageButton imageButtonQt;
    private ImageButton imageButtonReporCarga;
    private ImageButton imageButtonHistoricoCliente;
    private DataBaseManager db;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each getter returns its field at call time, so it yields null until onCreateView has
        // assigned it; the client history button is not exposed through this callback.
        pedidoNovoEditarActivity.setOnPedidoNovoEditarProdutosFragmentEvent(new PedidoNovoEditarActivity.PedidoNovoEditarProdutosFragmentEvent() {
            @Override
            public TableLayout getTableProdutoList() {
                return tableProdutoList;
            }
            @Override
            public ImageButton getImageButtonProdutoNovo() {
                return imageButtonProdutoNovo;
            }
            @Override
            public ImageButton getImageButtonProdutoExcluir() {
                return imageButtonProdutoExcluir;
            }
            @Override
            public ImageButton getImageButtonDuplicarProdutosUtilmoPedido() {
                return imageButtonDuplicarProdutosUtilmoPedido;
            }
            @Override
            public ImageButton getImageButtonCatalogo() {
                return imageButtonCatalogo;
            }
            @Override
            public ImageButton getImageButtonReporCarga() {
                return imageButtonReporCarga;
            }
            @Override
            public ImageButton getImageButtonQt() {
                return imageButtonQt;
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Returning the cached view means buttons are wired and the delayed fill is scheduled only
        // on the first call.
        if(view != null) {
            return view;
        }

        if (db == null) {
            db = DataBaseManager.getDb();
        }

        if (handler == null) {
            handler = new Handler();
        }

        if (context == null) {
            // The container's context is cached along with the view and reused for later
            // inflation.
            context = ((ViewGroup) container).getContext();
        }

        view = View.inflate(context, R.layout.visualizar_dados_tabela_pedido_produto, null);

        tableProdutoList = (TableLayout) view.findViewById(R.id.tabelaDetalhes);

        // Botão novo
        imageButtonProdutoNovo = (ImageButton) view.findViewById(R.id.imageButtonProdutoNovo);
        imageButtonProdutoNovo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão novo.");
                // Passes null instead of a product, so the activity gets no existing item to edit.
                pedidoNovoEditarActivity.abrirInclusaoEdicaoProdutos(null);
            }
        });

        // Botão excluir
        imageButtonProdutoExcluir = (ImageButton) view.findViewById(R.id.imageButtonProdutoExcluir);
        imageButtonProdutoExcluir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão excluir.");
                // Totals are recalculated right after removal so the order values match the
                // remaining items.
                pedidoNovoEditarActivity.exluirProduto();
                pedidoNovoEditarActivity.calcularValoresPedido();
            }
        });

        // Botão adicionar/duplicar produtos do último pedido
        imageButtonDuplicarProdutosUtilmoPedido = (ImageButton) view.findViewById(R.id.imageButtonDuplicarProdutosUtilmoPedido);
        imageButtonDuplicarProdutosUtilmoPedido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão adicionar produtos do último pedido.");
                pedidoNovoEditarActivity.obterProdutosUltimoPedido();
            }
        });

        // Botão catálogo de produtos
        imageButtonCatalogo = (ImageButton) view.findViewById(R.id.imageButtonCatalogo);
        imageButtonCatalogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão catálogo de produtos.");
                pedidoNovoEditarActivity.abrirInclusaoEdicaoProdutosNoCatalogo();
            }
        });

        // alterar quantidade de produto
        imageButtonQt = (ImageButton) view.findViewById(R.id.imageButtonQt);
        imageButtonQt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão selecionar quantidade de itens de produtos.");
                // A short click passes false and a long click passes true. Both listeners end up
                // on the same button because both lookups use R.id.imageButtonQt.
                pedidoNovoEditarActivity.openEditQtProdutos(false);
            }
        });

        // alterar quantidade de produto (clique longo)
        imageButtonQt = (ImageButton) view.findViewById(R.id.imageButtonQt);
        imageButtonQt.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Log.v(TAG, "Segurou click no botão selecionar quantidade de itens de produtos.");
                pedidoNovoEditarActivity.openEditQtProdutos(true);
                // Returning true consumes the long press, so the short-click listener does not
                // also fire for it.
                return true;
            }
        });

        // repor carga
        imageButtonReporCarga = (ImageButton) view.findViewById(R.id.imageButtonReporCarga);
        imageButtonReporCarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão repor carga.");
                pedidoNovoEditarActivity.reporCarga();
            }
        });

        // botao de historico do cliente
        imageButtonHistoricoCliente = (ImageButton) view.findViewById(R.id.imageButtonHistoricoCliente);
        imageButtonHistoricoCliente.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                pedidoNovoEditarActivity.abrirHistoricoCliente();
            }
        });

        // The catalog button is enabled only on API 11 (Honeycomb) and later, and stays disabled
        // on older devices.
        imageButtonCatalogo.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);

        // popula a tabela de produtos após 2 segundos
        handler.postDelayed(new Thread(){
            @Override
            public void run() {
                pedidoNovoEditarActivity.popularTabelaProduto();
                pedidoNovoEditarActivity.checkPedidoFoiFechado();
            }
        }, 2000);

        return view;
    }

    /**
     * Android calls this before onCreate, so pedidoNovoEditarActivity is set when the callback is
     * registered and before any click handler can fire.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        pedidoNovoEditarActivity = (PedidoNovoEditarActivity) activity;
    }
}
