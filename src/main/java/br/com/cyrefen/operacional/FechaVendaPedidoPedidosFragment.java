/*
 * Shows a tab whose table is filled by FechaVendaActivity.populateTablePedido with false as the
 * flag, and exposes that table to the activity through a callback registered in onCreate. The host
 * activity is captured in onAttach, which the framework runs before onCreate. The inflated view is
 * cached, so the table is built once and the same view is returned on later calls.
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

public class FechaVendaPedidoPedidosFragment extends Fragment {
    private FechaVendaActivity fechaVendaActivity;
    private Context context;
    private TableLayout tableDemaisPedidos;
    private View viewTab;
    private Handler handler;
    private DataBaseManager db;

    public FechaVendaPedidoPedidosFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity gets the table through this getter, which returns null until onCreateView
        // has assigned it.
        fechaVendaActivity.setFechaVendaPedidoPedidosFragmentEvent(new FechaVendaActivity.FechaVendaPedidoPedidosFragmentEvent() {
            @Override
            public TableLayout getTableDemaisPedidos() {
                return tableDemaisPedidos;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view is returned as is, so populateTablePedido runs only on the first creation.
        if (viewTab != null) {
            return viewTab;
        }

        if (db == null) {
            db = DataBaseManager.getDb();
        }

        if (handler == null) {
            handler = new Handler();
        }

        // The context comes from the container on first use, so the container must be non-null at
        // that point.
        if (context == null) {
            context = container.getContext();
        }

        viewTab = View.inflate(context, R.layout.fecha_pedido_pedidos, null);
        tableDemaisPedidos = (TableLayout) viewTab.findViewById(R.id.tabelaDetalhes);
        fechaVendaActivity.populateTablePedido(tableDemaisPedidos, false);

        return viewTab;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Casting here makes any host other than FechaVendaActivity fail with a
        // ClassCastException.
        fechaVendaActivity = (FechaVendaActivity) activity;
    }
}
