/*
 * Inflates a table view once and hands its TableLayout to the hosting CadastroClientesActivity
 * through a callback, so the activity can fill the rows. Android calls onAttach before onCreate,
 * and onCreate depends on that order because it uses the activity reference that onAttach stores.
 * onCreateView caches the inflated view and returns it on later calls, so the activity is asked to
 * populate the table only on the first creation.
 */
package br.com.cyrefen.activity;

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

public class CadastroClientesProdutosFragment extends Fragment {

    private Context context;
    private CadastroClientesActivity cadastroClientesActivity;
    private TableLayout tableProduto;
    private View viewTab;
    private Handler handler;
    private DataBaseManager db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback returns whatever tableProduto holds when the activity asks, which is null
        // until onCreateView has run.
        this.cadastroClientesActivity
                .setCadastroClientesProdutosFragmentEvent(new CadastroClientesActivity.CadastroClientesProdutosFragmentEvent() {

                    @Override
                    public TableLayout getTableProduto() {
                        return tableProduto;
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // When the view is recreated, the cached view is returned as is, so populateTableLayout is
        // not called again.
        if (viewTab != null) {
            return viewTab;
        }

        if (db == null) {
            db = DataBaseManager.getDb();
        }

        if (handler == null) {
            handler = new Handler();
        }

        if (context == null) {
            context = container.getContext();
        }

        // Inflated with a null parent, so no layout parameters from the container are applied
        // here.
        viewTab = View.inflate(context, R.layout.visualizar_dados_tabela, null);
        tableProduto = (TableLayout) viewTab.findViewById(R.id.tabelaDetalhes);

        // tableProduto must be assigned first, because the activity reads it back through the
        // callback registered in onCreate.
        this.cadastroClientesActivity.populateTableLayout();

        return viewTab;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.cadastroClientesActivity = (CadastroClientesActivity) activity;
    }

}
