/*
 * Shows a tab whose table is filled by FechaVendaActivity.populateTablePedido with true as the
 * flag, and lets the activity fetch that table later through a registered callback. onAttach
 * stores the host, which must be a FechaVendaActivity. The framework calls onAttach before
 * onCreate, so onCreate can register the callback on it. The view is inflated and populated only
 * once, then reused.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;

public class FechaVendaPedidoCargaFragment extends Fragment {
    private FechaVendaActivity fechaVendaActivity;
    private Context context;
    private TableLayout tableCarga;
    private View viewTab;
    private Handler handler;
    private DataBaseManager db;

    public FechaVendaPedidoCargaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Until onCreateView has run, the registered getter returns null.
        fechaVendaActivity.setFechaVendaPedidoCargaFragmentEvent(new FechaVendaActivity.FechaVendaPedidoCargaFragmentEvent() {
            @Override
            public TableLayout getTableCarga() {
                return tableCarga;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view skips both the re-inflation and the repopulation of the table.
        if (viewTab != null) {
            return viewTab;
        }

        if (db == null) {
            db = DataBaseManager.getDb();
        }

        if (handler == null) {
            handler = new Handler();
        }

        // The container must be non-null the first time the view is created, because the context
        // is taken from it.
        if (context == null) {
            context = container.getContext();
        }

        viewTab = View.inflate(context, R.layout.fecha_pedido_carga, null);
        tableCarga = (TableLayout) viewTab.findViewById(R.id.tabelaDetalhes);
        fechaVendaActivity.populateTablePedido(tableCarga, true);

        return viewTab;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that is not a FechaVendaActivity throws a ClassCastException here.
        fechaVendaActivity = (FechaVendaActivity) activity;
    }
}
