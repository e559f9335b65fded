/*
 * Lists the data tables that can be viewed; choosing one opens VisualizarDadosActivity with the
 * item's position and closes this list. A final "Vendedores" entry appears only when the system
 * property codUsuarioLogado equals "0". The fragmento value received from the intent or saved
 * state is handed back to CommerceMobileActivity on back, so the main screen reopens on the same
 * tab. Each user interaction restarts the shared TimeOut.
 */
package br.com.cyrefen.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.sistema.TimeOut;

public class MenuVisualDados extends ListActivity {

    public static final String TAG = "MenuVisualDados";
    private String[] itens = null;
    private int fragmento = 0;
    private TimeOut timeout;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.timeout = TimeOut.getInstancia(this);

        // A missing property also takes this branch, because "0".equals(null) is false.
        if (!"0".equals(System.getProperty("codUsuarioLogado"))) {
            // The click position, not the title, is sent as janela.dados. Both arrays therefore
            // share indexes 0 to 16, and only the second adds index 17 for "Vendedores".
            itens = new String[] { "Estados", "Cidades", "Unidade de Medida",
                    "Condição de Pagamento", "Veículos", "Fabricantes",
                    "Classes de Produtos", "Produtos", "Tipo de Pedidos",
                    "Empresas", "Preço para Cliente Específico",
                    "Faturas em Atraso", "Tabela de preço",
                    "Sub Tabela de preço",
                    "Produtos Vinculados a Tabelas de Preço", "Roteiros",
                    "Estoque de produtos" };
        } else {
            itens = new String[] { "Estados", "Cidades", "Unidade de Medida",
                    "Condição de Pagamento", "Veículos", "Fabricantes",
                    "Classes de Produtos", "Produtos", "Tipo de Pedidos",
                    "Empresas", "Preço para Cliente Específico",
                    "Faturas em Atraso", "Tabela de preço",
                    "Sub Tabela de preço",
                    "Produtos Vinculados a Tabelas de Preço", "Roteiros",
                    "Estoque de produtos", "Vendedores" };
        }
        final ListView lv = getListView();
        lv.setAdapter(new DCArrayAdapter(this, itens));
        lv.setTextFilterEnabled(true);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                    final View view, final int position, final long id) {
                Log.v(TAG, "Clicou no item " + position + " da lista.");
                visualizarTabConsultarDados(position);
                // This list finishes after starting the table screen, so going back from that
                // screen does not land here.
                finish();
            }

        });

        Bundle extras = this.getIntent().getExtras();

        // Saved state takes precedence over the intent; if neither holds the key, fragmento stays
        // 0.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("OutrosFragment.fragmento")) {
                fragmento = savedInstanceState.getInt("OutrosFragment.fragmento");
            }
        } else if (extras != null
                && extras.containsKey("OutrosFragment.fragmento")) {
            fragmento = getIntent().getExtras().getInt("OutrosFragment.fragmento");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Always saved, even when it is 0, so a recreated list keeps the same tab to return to.
        savedInstanceState.putInt("OutrosFragment.fragmento", fragmento);
    }

	@Override
    public void onUserInteraction() {
		super.onUserInteraction();
		this.timeout.reiniciar(this);
	}

    public void visualizarTabConsultarDados(final int janela) {
        Intent intent = new Intent(this, VisualizarDadosActivity.class);
        intent.putExtra("janela.dados", janela);
        this.startActivity(intent);
    }

    /**
     * Starts a new main screen with "OutrosFragment.fragmento", which
     * CommerceMobileActivity.onCreate reads as the tab to open.
     */
    public void abrirMain() {
        Intent intent = new Intent(this, CommerceMobileActivity.class);
        intent.putExtra("OutrosFragment.fragmento", fragmento);
        finish();
        this.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "Clicou em voltar.");
        abrirMain();
    }

    public class DCArrayAdapter extends ArrayAdapter<String> {

        private final Context context;
        private final String[] values;

        /**
         * The array is kept so that getCount and getView read the same list that was passed to
         * super.
         */
        public DCArrayAdapter(final Context context, final String[] values) {
            super(context, R.layout.escolher_arquivo_list, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.length;
        }

        /**
         * Each call inflates a new row from menu_visualizar_dados_linha_icone instead of reusing
         * convertView, and only the title text is set.
         */
        @Override
        public View getView(final int position, final View convertView,
                            final ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(
                    R.layout.menu_visualizar_dados_linha_icone, parent, false);
            TextView tv = (TextView) rowView
                    .findViewById(R.id.textViewItenMenuVisualizarDados);
            tv.setText(values[position]);
            return rowView;
        }
    }

}
