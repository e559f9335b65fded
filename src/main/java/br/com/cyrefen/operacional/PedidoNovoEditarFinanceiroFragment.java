/*
 * Shows the order's financial table inside the host order edit activity, which fills it. onAttach
 * keeps the activity, and onCreate hands it a callback that returns the current table.
 * onCreateView then inflates the layout, stores the table, and asks the activity to populate it
 * through that callback.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.app.AlertDialog;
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

public class PedidoNovoEditarFinanceiroFragment extends Fragment {

    private PedidoNovoEditarActivity pedidoNovoEditarActivity;
    private View view;
    private Context context;
    private TableLayout tableFinanceiro;
    private DataBaseManager db;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback returns the field at call time, so it yields null until onCreateView has
        // run and the table afterwards.
        pedidoNovoEditarActivity.setOnPedidoNovoEditarFinanceiroFragmentEvent(new PedidoNovoEditarActivity.PedidoNovoEditarFinanceiroFragmentEvent() {
            @Override
            public TableLayout getTableFinanceiro() {
                return tableFinanceiro;
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A view already built is returned as is, so the table and its rows survive repeated view
        // requests.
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
            context = ((ViewGroup) container).getContext();
        }

        view = View.inflate(context, R.layout.visualizar_dados_tabela, null);

        tableFinanceiro = (TableLayout) view.findViewById(R.id.tabelaDetalhes);

        // Must run after tableFinanceiro is assigned, because the activity reads the table through
        // the callback and would otherwise get null.
        pedidoNovoEditarActivity.popularTabFinanceiro();

        return view;
    }

    private void alert(final String title, final String msg) {
        alert(context, title, msg);
    }
    /**
     * The Thread is never started: handler runs its run() as a Runnable on the thread that created
     * the handler in onCreateView, where the dialog is shown.
     */
    private void alert(final Context context, final String title, final String msg) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setNeutralButton("OK", null);
                builder.show();
            }
        };
        handler.post(thread);
    }


    /**
     * Android calls this before onCreate, so the activity is set when the callback is registered;
     * a host of any other type fails the cast.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        pedidoNovoEditarActivity = (PedidoNovoEditarActivity) activity;
    }}
