/*
 * Builds a table screen for the hosting VisualizarDadosActivity: a header row taken from the
 * bundle array "layoutTextDadosCabecalhoTabela", led by a blank cell, above a body table that the
 * host fills through popularTabelaLayout. onAttach stores the host, onCreate registers a callback
 * that returns linhaConteudo and tableCarga, and onCreateView builds the view once and caches it.
 * If popularTabelaLayout returns false, the host's alertSair is called with a no-records message;
 * otherwise the body is made clickable and the cursor is moved back to its first row.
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
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;

public class VisualizarDadosTabelaFragment extends Fragment {

    /**
     * Assigned in onAttach, which Android runs before onCreate uses it to register the callback.
     */
    private VisualizarDadosActivity visualizarDadosActivity;

    private View viewTab;

	/*	Aqui passamos todas as atribuições possíveis na tela para serem usadas futuramente
        Ficará Simples para nossa leitura :D
	*/

    private Context context;
    private DataBaseManager db;
    private Handler handler;

    private TableLayout tableCarga;
    /**
     * Body table. It is assigned before popularTabelaLayout is called, so the callback already
     * returns it while the host is filling the table.
     */
    private TableLayout linhaConteudo;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.visualizarDadosActivity.setVisualizarDadosTabelaFragmentEvent(new VisualizarDadosActivity.VisualizarDadosTabelaFragmentEvent() {
            @Override
            public TableLayout getTableCarga() {
                return tableCarga;
            }

            @Override
            public TableLayout getLinhaConteudo() {
                return linhaConteudo;
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cached root is returned so the header and body are built only once per fragment
        // instance.
        if (this.viewTab != null)
            return this.viewTab;

        if (this.db == null)
            this.db = DataBaseManager.getDb();

        if (this.handler == null)
            this.handler = new Handler();

        if (this.context == null)
            this.context = container.getContext();

        this.viewTab = View.inflate(this.context, R.layout.visualizar_dados_tabela, null);
        this.linhaConteudo = (TableLayout) this.viewTab.findViewById(R.id.tabelaDetalhes);

        TableRow row = (TableRow) this.viewTab.findViewById(R.id.linhaCabecalho);

        String tabelaCabecalho[] = this.visualizarDadosActivity.getBundleValores().getStringArray("layoutTextDadosCabecalhoTabela");

        int len = tabelaCabecalho.length;

        // The first header cell is blank; for example, headers {"Código","Nome"} produce three
        // cells: " ", "Código", "Nome".
        TextView textoCabecalho = (TextView) View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
        textoCabecalho.setText(" ");
        row.addView(textoCabecalho);

        for(int i = 0; i < len; i++){
            // A fresh TextView is inflated for each header, because a view can be added to only
            // one parent.
            textoCabecalho = (TextView) View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
            textoCabecalho.setText(tabelaCabecalho[i]);
            row.addView(textoCabecalho);
        }

        // When it returns false, the alert is raised but the built view is still returned.
        if(!this.visualizarDadosActivity.popularTabelaLayout()){
            this.visualizarDadosActivity.alertSair("Alerta:", "Nenhum registro foi encontrado.");
        }else{
            linhaConteudo.setClickable(true);
            // Moves the cursor back to its first row after the host has read through it while
            // filling the table.
            this.visualizarDadosActivity.getCursor().moveToFirst();
        }

        return this.viewTab;

    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        // Throws ClassCastException if the hosting activity is not a VisualizarDadosActivity.
        this.visualizarDadosActivity = ((VisualizarDadosActivity) context);

    }

}
