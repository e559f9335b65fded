/*
 * Builds a label/value list for one record of the hosting VisualizarDadosActivity's cursor, driven
 * by two parallel bundle arrays: "layoutTextDados" gives the labels and "colunasGetData" the
 * cursor column names. The host must be stored by onAttach before onCreate registers a callback
 * that returns this fragment's value TextViews and tableCarga. onCreateView fills the views only
 * once and caches the root, and the host can later rewrite the values through the returned array.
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
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;

public class VisualizarDadosFragment extends Fragment {

    /**
     * Set in onAttach; onCreate dereferences it, which works because Android calls onAttach before
     * onCreate.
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
    private TextView dadoText[];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callbacks return the fields as they are when called, so getDadoText yields null
        // until onCreateView has run.
        visualizarDadosActivity.setVisualizarDadosFragmentEvent(new VisualizarDadosActivity.VisualizarDadosFragmentEvent() {

            @Override
            public TableLayout getTableCarga() {
                return tableCarga;
            }

            @Override
            public TextView[] getDadoText() {
                return dadoText;
            }

        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returning the cached root means the rows are built only once per fragment instance.
        if (this.viewTab != null)
            return this.viewTab;

        if (this.db == null)
            this.db = DataBaseManager.getDb();

        if (this.handler == null)
            this.handler = new Handler();

        // The context comes from the container, so a null container would throw here on first
        // creation.
        if (this.context == null)
            this.context = container.getContext();

        String colunasGetData[] = visualizarDadosActivity.getBundleValores().getStringArray("colunasGetData");
        String layoutTextDados[] = visualizarDadosActivity.getBundleValores().getStringArray("layoutTextDados");

        // The array is sized by colunasGetData but the loop runs over layoutTextDados, so both
        // arrays must have the same length; for example, 3 labels with 2 columns would throw
        // ArrayIndexOutOfBoundsException at i = 2.
        dadoText = new TextView[colunasGetData.length];

        int len = layoutTextDados.length;

        this.viewTab = View.inflate(this.context, R.layout.visualizar_dados,
                null);

        LinearLayout content = (LinearLayout) this.viewTab
                .findViewById(R.id.linearlayoutcontent);

        for (int i = 0; i < len; i++) {
            View detailsLayout = View.inflate(this.context,
                    R.layout.visualizar_dados_detalhes, null);

            TextView textCodigo = (TextView) detailsLayout
                    .findViewById(R.id.textViewCodigo);
            textCodigo.setText(layoutTextDados[i]);

            TextView textDados = (TextView) detailsLayout
                    .findViewById(R.id.textViewConteudo);
            textDados.setText("");

            // Reads whatever row the cursor is currently on without moving it, so the host must
            // position the cursor first; when the cursor has zero rows every value stays empty.
            if (this.visualizarDadosActivity.getCursor().getCount() != 0) {
                String textConteudo = this.visualizarDadosActivity.getCursor().getString(this.visualizarDadosActivity.getCursor().getColumnIndex(colunasGetData[i]));
                // A null column value keeps the empty text set just above.
                if (textConteudo != null) {
                    textDados.setText(textConteudo);
                }
            }

            // Index i ties label layoutTextDados[i], column colunasGetData[i] and this TextView
            // together, so the host can update a given column by its index.
            dadoText[i] = textDados;

            content.addView(detailsLayout);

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
