/*
 * Browses the rows of one local SQLite data set, chosen from numbered views 0 to 17 by the integer
 * extra "janela.dados", in two pager tabs: a table listing (tab 0) and a single-record detail (tab
 * 1). configurarParaJanela writes the query parts, labels and titles for the chosen view into
 * bundleValores. obterTodosDados and popupLocalizar build the shared cursor from those keys, so
 * the configuration must be written before any query runs. The previous/next buttons, the menu,
 * row clicks and searches all move or replace that one cursor. After each move,
 * mostrarDadosSemAbrirAba or popularTabelaLayout redraws the views and ativaDesativaBotoes updates
 * which buttons are enabled. The fragments' views are reached only through two callback interfaces
 * set by public setters, and leaving the screen closes the cursor through db.closeCursor.
 */
package br.com.cyrefen.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.Cidade;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.CondicaoPgto;
import br.com.cyrefen.bean.ContasReceber;
import br.com.cyrefen.bean.Estado;
import br.com.cyrefen.bean.Fabricante;
import br.com.cyrefen.bean.MargemCliente;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.ProdCustoDesp;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.ProdutoClasse;
import br.com.cyrefen.bean.Roteiro;
import br.com.cyrefen.bean.RoteiroCliente;
import br.com.cyrefen.bean.TabPreco;
import br.com.cyrefen.bean.TabPrecoProd;
import br.com.cyrefen.bean.TabPrecoSub;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.Unidade;
import br.com.cyrefen.bean.Veiculo;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.PopupInputText;
import br.com.cyrefen.utils.SlidingTabLayout;
import br.com.cyrefen.utils.Utils;
import br.com.cyrefen.utils.ViewPagerAdapter;
import br.com.cyrefen.utils.ViewPagerExtra;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Read-only browser activity: the new, save and delete buttons are removed from the layout in
 * onCreate, so only navigation, search and home remain.
 */
public class VisualizarDadosActivity extends FragmentActivity {

    /**
     * Tag used by every Log call in this class; its text is not the class name, so search logs for
     * this string.
     */
    public static String TAG = "DadosEstadoTabActivity";
    /**
     * Keys of bundleValores. Each constant's value is its own name, and any code reading the
     * Bundle returned by getBundleValores must use these same keys.
     */
    public static final String janela = "janela";
    public static final String tabela = "tabela";
    public static final String colunas = "colunas";
    /**
     * Key for the result-column names used with getColumnIndex. It is kept apart from colunas,
     * whose entries may be whole SQL expressions such as CASE ... AS X.
     */
    public static final String colunasGetData = "colunasGetData";
    /**
     * Key for the columns joined with OR ... LIKE ? when the user searches.
     */
    public static final String campoFiltro = "campoFiltro";
    public static final String nomeAba1 = "nomeAba1";
    /**
     * Key for the detail labels, one per entry of colunasGetData and in the same order.
     */
    public static final String layoutTextDados = "layoutTextDados";
    public static final String layoutTextDadosCabecalhoTabela = "layoutTextDadosCabecalhoTabela";
    /**
     * Key for the column names shown in the table tab, parallel to the header labels under
     * layoutTextDadosCabecalhoTabela.
     */
    public static final String layoutTextDadosDetalhesTabela = "layoutTextDadosDetalhesTabela";
    /**
     * Key for the text passed as ORDER BY. Some views put a limit inside it as well: case 1 stores
     * "3, 2 limit 300", so the city list is capped at 300 rows even after a search.
     */
    public static final String orderBy = "orderBy";
    /**
     * Key for text appended after the order in obterTodosDados. It is "" after configuration and
     * after a blank search.
     */
    public static final String limit = "limit";
    public static final String popupLocalizar = "popupLocalizar";
    /**
     * Key for a fixed WHERE clause. It is null unless case 10 or 11 restricts rows to the
     * logged-in seller, and a search ANDs its LIKE filter onto it.
     */
    public static final String filtroFixo = "filtroFixo";

    /**
     * Shared timeout object, obtained in onCreate and restarted on every user interaction.
     */
    private TimeOut timeout;
    /**
     * Configuration of the current view, created fresh in onCreate and filled by
     * configurarParaJanela; every query and redraw reads from it.
     */
    private Bundle bundleValores = null;
    private DataBaseManager db = null;
    /**
     * The single navigation state of the screen. It is replaced by each search and released
     * through db.closeCursor before leaving.
     */
    private Cursor cursor;
    private ProgressDialog barraDeProgresso = null;

    /**
     * Returns the live Bundle itself, so changes made by a caller are seen by later queries here.
     * It is null before onCreate runs.
     */
    public Bundle getBundleValores() {
        return bundleValores;
    }

    /**
     * Returns the current cursor. A search closes it and assigns a new one, so callers should
     * fetch it again rather than keep a reference.
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Tab titles. Index 1 is overwritten in onCreate with the view-specific name from nomeAba1, so
     * only "Procurar" stays fixed.
     */
    private CharSequence titulos[] = {"Procurar", "Item"};
    /**
     * Must equal the size of fragmentos and of titulos, both two here.
     */
    private int numTabs = 2;
    private ViewPagerAdapter adapter;
    /**
     * Fragment class names in tab order: index 0 is the table fragment and index 1 the detail
     * fragment; the code uses pager index 1 to mean the detail tab.
     */
    private List<String> fragmentos;

    private ViewPagerExtra pager;
    private SlidingTabLayout tabs;

    /**
     * Stays 0 in this class, so the pager opens on the table tab.
     */
    private int fragmentoTab = 0;

    /**
     * Callback of the detail fragment. mostrarDadosSemAbrirAba dereferences it without a null
     * check, so the setter must have been called before any record is shown.
     */
    public VisualizarDadosFragmentEvent visualizarDadosFragmentEvent;
    /**
     * Callback of the table fragment. popularTabelaLayout adds and removes rows through it, so it
     * must be set before a table is built.
     */
    private VisualizarDadosTabelaFragmentEvent visualizarDadosTabelaFragmentEvent;

    private ImageButton imageButtonAnterior;
    private ImageButton imageButtonProximo;
    private ImageButton imageButtonNovo;
    private ImageButton imageButtonSalvar;
    private ImageButton imageButtonExcluir;
    private ImageButton imageButtonProcurar;
    private ImageButton imageButtonHome;

    /**
     * Stores the detail fragment's callback, giving this activity access to the detail TextViews
     * it fills.
     */
    public void setVisualizarDadosFragmentEvent(VisualizarDadosFragmentEvent visualizarDadosFragmentEvent){
        this.visualizarDadosFragmentEvent = visualizarDadosFragmentEvent;
    }

    /**
     * Stores the table fragment's callback, giving this activity access to the TableLayout whose
     * rows popularTabelaLayout rebuilds.
     */
    public void setVisualizarDadosTabelaFragmentEvent(VisualizarDadosTabelaFragmentEvent visualizarDadosTabelaFragmentEvent){
        this.visualizarDadosTabelaFragmentEvent = visualizarDadosTabelaFragmentEvent;
    }

    /**
     * Index of the selected tab, kept current by the page-change listener in onCreate.
     */
    private int tabAtual = 0;
    /**
     * Number of rows in the table layout, counting the header row, and also the label of the next
     * data row. After three records are drawn it is 4, and removeViews(1, 3) clears them again.
     */
    private int numLinhas = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps that follow depend on their order: layout before findViewById, db before
        // configurarParaJanela, configuration before the first query, and the buttons assigned
        // before ativaDesativaBotoes.
        super.onCreate(savedInstanceState);

        // Cria o bundle que guarda a configuração da janela
        bundleValores = new Bundle();

        // Instancia aclasse estatica de timeout.
        timeout = TimeOut.getInstancia(this);

        // Must come before any findViewById, or the pager, tabs and buttons would be null.
        setContentView(R.layout.visualizar_dados_activity);

        // Assigned before configurarParaJanela because case 16 passes db to
        // Utils.sincronizaQtdPendente, and obterTodosDados needs it right after.
        db = DataBaseManager.getDb();

        // Configurar a aplicação para uma janela.
        configurarParaJanela();

        // Obter o cursor que será usado
        cursor = obterTodosDados();

        // Configurar o cursor para iniciar no registro 1 (sem numração)
        if (cursor != null) {
            // Places the cursor on record 1 for the detail tab. On an empty result moveToFirst
            // returns false and the cursor stays before the first row.
            cursor.moveToFirst();
        }

        // Atualiza nomes das abas
        titulos[1] = bundleValores.getString(nomeAba1);

        // The order added here fixes the tab indexes, which must match titulos: table first,
        // detail second.
        fragmentos = new ArrayList<String>();
        fragmentos.add(VisualizarDadosTabelaFragment.class.getName());
        fragmentos.add(VisualizarDadosFragment.class.getName());

        // Passando o titulo, num. de abas e outros parâmetros para a minha classe que faz o apager.
        adapter = new ViewPagerAdapter(this, getSupportFragmentManager(), titulos, numTabs,
                fragmentos, null);

        // Atribuindo os valores nas variavels do pager
        pager = (ViewPagerExtra) findViewById(R.id.viewPager);
        // The adapter is attached before setCurrentItem and before tabs.setViewPager, both of
        // which need a pager with pages.
        pager.setAdapter(adapter);

        // Se a abas que eu quero iniciar for diferente da primeira então vai para ela.
        if (fragmentoTab != 0)
            pager.setCurrentItem(fragmentoTab, false);

        // Tabs share the width equally and take their indicator color from the colorizer below.
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);

        // Setting Custom Color for the Scroll bar indicator of the Tab View
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // Same indicator color for every tab position.
                return getResources().getColor(R.color.tabsScrollColor);
            }

            public int getDividerColor(int position) {
                // Zero is a fully transparent ARGB color, so no divider is drawn between tabs.
                return 0;
            }
        });

        // Setting the ViewPager For the SlidingTabsLayout
        tabs.setViewPager(pager);


        // Records the selected tab index and logs the change; it does not redraw anything.
        ViewPager.SimpleOnPageChangeListener listenerPagina = new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // determinar o aba atual
                super.onPageSelected(position);

                tabAtual = position;

                // Log de UI
                Log.v(TAG, "Foi para tab " + position + ".");
            }
        };
        // The listener is handed to the tab strip, which is already bound to the pager above.
        tabs.setOnPageChangeListener(listenerPagina);

        // Remove botões que não devem aparecer
        LinearLayout layLimpar = (LinearLayout) findViewById(R.id.linearLayoutImageButton);
        // The layout's new, save and delete buttons are detached from their container, so they do
        // not appear on this read-only screen.
        imageButtonNovo = (ImageButton) findViewById(R.id.imageButtonNovo);
        layLimpar.removeView(imageButtonNovo);
        imageButtonSalvar = (ImageButton) findViewById(R.id.imageButtonSalvar);
        layLimpar.removeView(imageButtonSalvar);
        imageButtonExcluir = (ImageButton) findViewById(R.id.imageButtonExcluir);
        layLimpar.removeView(imageButtonExcluir);

        // Cria o botão anterior
        imageButtonAnterior = (ImageButton) findViewById(R.id.imageButtonAnterior);
        // Adicioanr o a ação do botão:
        // Este evento irá se chamado sempre que executar o “click” no botão.
        imageButtonAnterior.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Verificar se o botão não é o primeiro.

                Log.v(TAG, "Clicou no botão registro anterior.");

                // On the first record no move happens, and the click only redraws the same record.
                if (!cursor.isFirst())
                    cursor.moveToPrevious();

                // Redraws the detail tab for the new position and refreshes the button states.
                mostrarDadosSemAbrirAba();
            }
        });

        imageButtonProximo = (ImageButton) findViewById(R.id.imageButtonProximo);

        imageButtonProximo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Verificar se o registro não é o último.

                Log.v(TAG, "Clicou no botão próximo registro.");

                // Mirrors the previous button: on the last record no move happens, so the position
                // never runs past the end.
                if (!cursor.isLast())
                    cursor.moveToNext();

                mostrarDadosSemAbrirAba();
            }
        });

        // Opens the search popup. A search replaces the cursor and rebuilds the table tab.
        imageButtonProcurar = (ImageButton) findViewById(R.id.imageButtonProcurar);
        imageButtonProcurar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.v(TAG, "Clicou no botão procurar.");

                // Chama o popup de localização.
                popupLocalizar();

            }
        });

        // Leaves for the application's start screen, closing the cursor first.
        imageButtonHome = (ImageButton) findViewById(R.id.imageButtonHome);
        imageButtonHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão home.");
                telaInicial();
            }
        });

        // Sets the initial enabled state. It runs only after both navigation buttons are assigned,
        // since the method returns early while either is null.
        ativaDesativaBotoes();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

    }

    /**
     * Back does not simply pop this screen; it closes the cursor, finishes this activity and
     * starts MenuVisualDados.
     */
    @Override
    public void onBackPressed() {
        Log.v(TAG, "Clicou em voltar.");
        // do something on back.
        menuPrincipalVisualizarDados();
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor whether the activity was finished by navigation or by the system.
        closeALL();
        super.onDestroy();
    }

    /**
     * Fills bundleValores for the view number found in the launching intent. Each case sets the
     * FROM text (which may contain joins), the select expressions, the result names, the search
     * columns, the labels, the header and detail columns, the window title, the tab name, the
     * search popup title and the sort. All of it is written to the Bundle at the end.
     */
    public void configurarParaJanela() {

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // getInt returns 0 when the key is absent, which selects the states view.
        int tipoDadosTela = bundle.getInt("janela.dados");
        // The fixed filter and the limit are reset before the switch, so only cases 10 and 11 can
        // add a fixed filter.
        String valorFiltraFixo = null;
        String limiteRegistrosQuery = "";

        bundleValores.putInt(janela, tipoDadosTela);
        bundleValores.putString(filtroFixo, valorFiltraFixo);
        bundleValores.putString(limit, limiteRegistrosQuery);

        // Read from JVM system properties set elsewhere in the process. The seller filter in cases
        // 10 and 11 applies only when the user code is not "0" and the all-clients flag is not
        // "1".
        String codUsuarioLogado = System.getProperty("codUsuarioLogado");
        String usuarioVendPraTodosClientes = System.getProperty("usuarioVendPraTodosClientes");

        String[] value = null;
        // On the first call from onCreate none of these keys is in the Bundle yet, so these locals
        // start null and the chosen case supplies the values.
        String table = bundleValores.getString(tabela);
        String[] columns = bundleValores.getStringArray(colunas);
        String[] columnsGetData = bundleValores.getStringArray(colunasGetData);
        String[] filterField = bundleValores.getStringArray(campoFiltro);
        String nomeTelaAba = bundleValores.getString(nomeAba1);
        String[] layoutTextDados = bundleValores.getStringArray(VisualizarDadosActivity.layoutTextDados);
        String[] layoutTextDadosCabecalhoTabela = bundleValores.getStringArray(VisualizarDadosActivity.layoutTextDadosCabecalhoTabela);
        String[] layoutTextDadosDetalhesTabela = bundleValores.getStringArray(VisualizarDadosActivity.layoutTextDadosDetalhesTabela);
        String order = bundleValores.getString(orderBy);
        String peplocalizarTitle = bundleValores.getString(popupLocalizar);


        // In every case, colunasGetData must list names as they appear in the cursor, and the
        // detail labels must follow the same order. Header labels and detail columns are two more
        // parallel arrays. Example for case 0: the label "Sigla:" at index 1 pairs with
        // columns[1], and the search runs over the sigla and the name.
        switch (tipoDadosTela) {

            // CARREGAR ESTADOS;
            case 0:
                // States: the plain table, sorted by its second selected column.
                table = Estado.TABELA;
                value = new String[]{Estado.ID_IBGE, Estado.ID, Estado.NOME};
                columns = value;
                columnsGetData = value;
                filterField = new String[]{columns[1], columns[2]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"IBGE:", "Sigla:", "Nome:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0],
                        layoutTextDados[1], layoutTextDados[2]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columns[0], columns[1], columns[2]};

                timeout.setTitleActivity("Estados");

                nomeTelaAba = "Estado";
                peplocalizarTitle = "Localizar Estados";
                order = "2";

                break;

            case 1:
                // Cities joined to their state by code. The LEFT JOIN keeps cities with no
                // matching state, whose UF comes back null. "3, 2 limit 300" sorts by UF and then
                // name and caps the list at 300 rows.
                table = Cidade.TABELA + " CID"
                        + " LEFT JOIN " + Estado.TABELA + " EST"
                        + " ON CID." + Cidade.CODIGO_ESTADO + " = EST." + Estado.CODIGO;
                value = new String[]{"CID." + Cidade.ID_IBGE, "CID." + Cidade.NOME, "EST." + Estado.ID};
                columns = value;
                columnsGetData = value;
                filterField = new String[]{columns[2], columns[1]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"IBGE:", "Nome:", "UF:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0],
                        layoutTextDados[1], layoutTextDados[2]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columns[0], columns[1], columns[2]};
                timeout.setTitleActivity("Cidades");
                nomeTelaAba = "Cidade";
                order = "3, 2 limit 300";
                peplocalizarTitle = "Localizar Cidades";
                break;

            // CARREGAR UNIDADES
            case 2:
                table = Unidade.TABELA;
                // The ATIVO flag is shown as text: 1 becomes 'Sim', 2 becomes 'Não', and any other
                // value yields NULL, which the detail tab shows as blank. Aliasing the CASE back
                // to the column's own name lets colunasGetData use the plain name.
                columns = new String[]{Unidade.NOME, Unidade.ID, 
                    "CASE "+Unidade.ATIVO+" WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS "+Unidade.ATIVO};
                columnsGetData = new String[]{Unidade.NOME, Unidade.ID, Unidade.ATIVO};
                filterField = new String[]{columnsGetData[0], columnsGetData[1]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"Nome:", "ID:", "Ativo:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0],
                        layoutTextDados[1], layoutTextDados[2]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columnsGetData[0], columnsGetData[1], columnsGetData[2]};
                timeout.setTitleActivity("Unidades Cadastradas");
                nomeTelaAba = "Unidade";
                peplocalizarTitle = "Localizar Unidades";
                order = "2";
                break;

            case 3:
                // Payment terms. A name in colunasGetData that starts with "MN" is shown with two
                // decimals in the table tab, while the detail tab shows getString's text
                // unchanged.
                table = CondicaoPgto.TABELA;
                columns = new String[]{CondicaoPgto.CODIGO, CondicaoPgto.NOME ,                 
                    "CASE "+CondicaoPgto.ATIVO+" WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS "+CondicaoPgto.ATIVO,
                    CondicaoPgto.VLDESCONTO, CondicaoPgto.VLJUROS, CondicaoPgto.NRPRAZOMEDIO, CondicaoPgto.MNVALORMIN};
                columnsGetData = new String[]{CondicaoPgto.CODIGO, CondicaoPgto.NOME, CondicaoPgto.ATIVO, CondicaoPgto.VLDESCONTO, CondicaoPgto.VLJUROS,
                    CondicaoPgto.NRPRAZOMEDIO, CondicaoPgto.MNVALORMIN};
                filterField = new String[]{columnsGetData[0], columnsGetData[1]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"Código:", "Nome:", "Ativo:", "% Desc.:", "% Juros:", "Prazo Médio:", "Valor Mínimo:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0],
                        layoutTextDados[1], layoutTextDados[2], layoutTextDados[3], layoutTextDados[4],
                        layoutTextDados[5], layoutTextDados[6]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columnsGetData[0], columnsGetData[1], columnsGetData[2],
                        columnsGetData[3], columnsGetData[4], columnsGetData[5], columnsGetData[6]};
                timeout.setTitleActivity("Condições de Pagamento");
                nomeTelaAba = "Condicão Pagamento";
                peplocalizarTitle = "Localizar Cond. de Pgto.";
                order = "2";
                break;

            case 4:
                // Vehicles. The select order differs from the label order, which is harmless
                // because values are looked up by name, not by position.
                table = Veiculo.TABELA;
                columns = new String[]{Veiculo.NOME, 
                    "CASE "+Veiculo.ATIVO+" WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS "+Veiculo.ATIVO,
                    Veiculo.IDPLACA};
                columnsGetData = new String[]{Veiculo.NOME, Veiculo.ATIVO, Veiculo.IDPLACA};
                filterField = new String[]{columnsGetData[0], columnsGetData[2]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"Nome:","Ativo:", "Placa:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0], layoutTextDados[1], layoutTextDados[2]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columnsGetData[0], columnsGetData[1], columnsGetData[2]};
                timeout.setTitleActivity("Veículos");
                nomeTelaAba = "Veículo";
                peplocalizarTitle = "Localizar Veículos";
                order = "2";
                break;

            case 5:
                // Manufacturers: only two columns, and the search runs on the name alone.
                table = Fabricante.TABELA;
                columns = new String[]{Fabricante.NOME, 
                    "CASE "+Fabricante.ATIVO+" WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS "+Fabricante.ATIVO};
                columnsGetData = new String[]{Fabricante.NOME, Fabricante.ATIVO};
                filterField = new String[]{columnsGetData[0]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"Nome:", "Ativo:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0], layoutTextDados[1]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columnsGetData[0], columnsGetData[1]};
                timeout.setTitleActivity("Fabricantes");
                nomeTelaAba = "Fabricantes";
                peplocalizarTitle = "Localizar Fabricantes";
                order = "2";
                break;

            case 6:
                // Product classes, sorted by the first column, the code, and searched by name
                // only.
                table = ProdutoClasse.TABELA;
                columns = new String[]{ProdutoClasse.CODIGO, ProdutoClasse.NOME, 
                    "CASE "+ProdutoClasse.ATIVO+" WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS "+ProdutoClasse.ATIVO};
                columnsGetData = new String[]{ProdutoClasse.CODIGO, ProdutoClasse.NOME, ProdutoClasse.ATIVO};
                filterField = new String[]{columnsGetData[1]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"Código:", "Nome:", "Ativo:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0],
                        layoutTextDados[1], layoutTextDados[2]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columnsGetData[0], columnsGetData[1], columnsGetData[2]};
                timeout.setTitleActivity("Classe de Produtos");
                nomeTelaAba = ("Classe");
                peplocalizarTitle = "Localizar Classe";
                order = "1";
                break;

            case 7:
                // Products, with cost data pulled through correlated scalar subqueries. COALESCE
                // turns a missing company into '-' and missing prices and margins into 0. A unit
                // code of 0 shows '-' instead of a lookup. The two unit lookups get distinct
                // aliases (ID and ID+"V") so both can be read by name.
                table = Produto.TABELA + " PRO ";
                columns = new String[]{"COALESCE((SELECT EMP.IDFANTASIA"+
                    " FROM "+ProdCustoDesp.TABELA+" PCT"+
                    " INNER JOIN TTEMPRESA EMP"+
                    " ON PCT."+ProdCustoDesp.CDEMPRESA+"=EMP.CDEMPRESA"+
                    " WHERE PCT."+ProdCustoDesp.CDPRODUTO+"=PRO."+Produto.CODIGO+
                    "),'-') AS IDFANTASIA",
                    "PRO." + Produto.NOME,
                    "COALESCE((SELECT PCT."+ProdCustoDesp.MNVENDA+" FROM "+ProdCustoDesp.TABELA+" PCT WHERE PCT."+ProdCustoDesp.CDPRODUTO+"=PRO."+Produto.CODIGO+"), 0) AS "+ProdCustoDesp.MNVENDA,
                    "COALESCE((SELECT PCT."+ProdCustoDesp.MNCUSTO+" FROM "+ProdCustoDesp.TABELA+" PCT WHERE PCT."+ProdCustoDesp.CDPRODUTO+"=PRO."+Produto.CODIGO+"), 0) AS "+ProdCustoDesp.MNCUSTO,
                    "COALESCE((SELECT PCT."+ProdCustoDesp.VLMARGEM+" FROM "+ProdCustoDesp.TABELA+" PCT WHERE PCT."+ProdCustoDesp.CDPRODUTO+"=PRO."+Produto.CODIGO+"), 0) AS "+ProdCustoDesp.VLMARGEM,
                    "COALESCE((SELECT PCT."+ProdCustoDesp.VLMAXDESCONTO+" FROM "+ProdCustoDesp.TABELA+" PCT WHERE PCT."+ProdCustoDesp.CDPRODUTO+"=PRO."+Produto.CODIGO+"), 0) AS "+ProdCustoDesp.VLMAXDESCONTO,
                    "PRO." + Produto.ID,
                    "CASE WHEN PRO."+Produto.CDUNIDADE+"!=0 THEN (SELECT UN."+Unidade.ID+" FROM "+Unidade.TABELA+" UN WHERE UN."+Unidade.CODIGO+"=PRO."+Produto.CDUNIDADE+") ELSE '-' END AS "+Unidade.ID,
                    "CASE WHEN PRO."+Produto.CDEMBALAGEM+"!=0 THEN (SELECT UNV."+Unidade.ID+" FROM "+Unidade.TABELA+" UNV WHERE UNV."+Unidade.CODIGO+"=PRO."+Produto.CDEMBALAGEM+") ELSE '-' END AS "+Unidade.ID+"V",
                    "PRO."+Produto.QTVOLUME,
                    "CASE PRO."+Produto.FGFRACIONADA+" WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS "+Produto.FGFRACIONADA,
                    "CASE PRO."+Produto.ATIVO+" WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS "+Produto.ATIVO

                };
                // The table tab shows indexes 0, 6, 1, 2 and 11 (company, ID, product, sale price,
                // active). The header labels use the same index list, so the two arrays stay
                // aligned.
                columnsGetData = new String[]{"IDFANTASIA", Produto.NOME, ProdCustoDesp.MNVENDA,
                    ProdCustoDesp.MNCUSTO, ProdCustoDesp.VLMARGEM, ProdCustoDesp.VLMAXDESCONTO, Produto.ID, 
                    Unidade.ID, Unidade.ID+"V", Produto.QTVOLUME, Produto.FGFRACIONADA, Produto.ATIVO};
                filterField = new String[]{columnsGetData[1], columnsGetData[0], columnsGetData[6]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"Empresa:", "Produto:", "Venda:", "Custo:", "Valor Margem:", "Valor Max. Desconto:", "ID:", "Un.:", "Un. Vl.:", "Qt. Vl.:", "Per. Fracionada:", "Ativo:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0],
                        layoutTextDados[6], layoutTextDados[1], layoutTextDados[2], layoutTextDados[11]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columnsGetData[0], columnsGetData[6],
                        columnsGetData[1], columnsGetData[2], columnsGetData[11]};
                timeout.setTitleActivity("Produto");
                nomeTelaAba = ("Produto");
                peplocalizarTitle = "Localizar Produto";
                order = "2";
                break;

            case 8:
                // Order types. colunasGetData moves IDTIPO to second place, so the labels
                // ("Nome:", "ID:", then the flags) follow that order rather than the select order.
                // Each flag is turned into 'Sim'/'Não' by CASE.
                table = TipoPedido.TABELA;
                columns = new String[]{TipoPedido.NOME, 
                    "CASE "+TipoPedido.FGHABILITADO+" WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS "+TipoPedido.FGHABILITADO,
                    "CASE "+TipoPedido.FGCONTAREC+" WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS "+TipoPedido.FGCONTAREC,
                    "CASE "+TipoPedido.FGGERAFATURAMENTO+" WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS "+TipoPedido.FGGERAFATURAMENTO,
                    "CASE "+TipoPedido.FGMOVESTOQUE+" WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS "+TipoPedido.FGMOVESTOQUE,
                    "CASE "+TipoPedido.FGPADRAO+" WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS "+TipoPedido.FGPADRAO,
                    "CASE "+TipoPedido.FGTIPOVENDA+" WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS "+TipoPedido.FGTIPOVENDA,
                    "CASE "+TipoPedido.FGUSARATEIO+" WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS "+TipoPedido.FGUSARATEIO,
                    TipoPedido.IDTIPO};
                columnsGetData = new String[]{TipoPedido.NOME, TipoPedido.IDTIPO,
                    TipoPedido.FGHABILITADO,
                    TipoPedido.FGCONTAREC,
                    TipoPedido.FGGERAFATURAMENTO,
                    TipoPedido.FGMOVESTOQUE,
                    TipoPedido.FGPADRAO,
                    TipoPedido.FGTIPOVENDA,
                    TipoPedido.FGUSARATEIO
                };
                filterField = new String[]{columnsGetData[0], columnsGetData[1]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"Nome:", "ID:", "Ativo:", "Gera Contas a Receber:", "Gera Faturamento:", "Gera Movimento de Estoque:", "Padrão:", "Tipo de Venda:", "Usa Rateio:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0],
                        layoutTextDados[1], layoutTextDados[2]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columnsGetData[0], columnsGetData[1], columnsGetData[2]};
                timeout.setTitleActivity("Tipo de Pedido");
                nomeTelaAba = ("Tipo Pedido");
                peplocalizarTitle = "Localizar Tipo de Pedido";
                order = "2";
                break;

            case 9:
                // Companies, read from TTEMPRESA by its literal name. FGFRETEPADRAO is shown as
                // 'CIF' for 1 and 'FOB' for 2; FGATIVIDADE is shown raw.
                table = "TTEMPRESA";
                columns = new String[]{"IDEMPRESA", "IDFANTASIA", "NMRAZAO",
                    "CASE FGUSAFLEX WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS FGUSAFLEX",
                    "CASE FGALTPEDIMP WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS FGALTPEDIMP",
                    "CASE FGFRETEPADRAO WHEN 1 THEN 'CIF' WHEN 2 THEN 'FOB' END AS FGFRETEPADRAO",
                    "CASE FGSIMPLES WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS FGSIMPLES",
                    "FGATIVIDADE"
                };
                columnsGetData = new String[]{"IDEMPRESA", "IDFANTASIA", "NMRAZAO",
                    "FGUSAFLEX", "FGALTPEDIMP", "FGFRETEPADRAO", "FGSIMPLES", "FGATIVIDADE"
                };

                filterField = new String[]{columnsGetData[0], columnsGetData[1], columnsGetData[2]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"ID:", "Nome Fantasia:", "Razão Social:",
                    "Usa Flex:", "Alt. Ped. Imp.:", "Frete Padrão:", "Simples:", "Atividade:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0], layoutTextDados[1],
                        layoutTextDados[2], layoutTextDados[6]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columnsGetData[0], columnsGetData[1], columnsGetData[2], columnsGetData[6]};
                timeout.setTitleActivity("Empresas");
                nomeTelaAba = ("Empresas");
                peplocalizarTitle = "Localizar Empresas";
                order = "2";
                break;

            case 10:
                // Tabela de Margem Mínima Cliente Específico
            	if(!"0".equals(codUsuarioLogado) && !"1".equals(usuarioVendPraTodosClientes)){
            		String codVendedor = System.getProperty("codVendedorLogado");
            		// The seller code is placed directly into the clause, which refers to the CLI
            		// alias defined in the join below; that alias must stay in step with this
            		// text.
            		bundleValores.putString(filtroFixo, "CLI."+Cliente.CDVENDEDOR+"="+codVendedor);              	
            	}
            	
                // Inner joins to company, client and product keep only margin rows that match all
                // three.
                table = MargemCliente.TABELA +" MAR INNER JOIN TTEMPRESA EMP" +
                        " ON MAR."+MargemCliente.CDEMPRESA+" = EMP.CDEMPRESA"+
                        " INNER JOIN "+Cliente.TABELA+ " CLI" +
                        " ON MAR." + MargemCliente.CDCLIENTE
                        + " = CLI." + Cliente.CODIGO + " INNER JOIN "+ Produto.TABELA+ " PRO" +
                        " ON MAR."+MargemCliente.CDPRODUTO+" = PRO."+Produto.CODIGO;
                // Every output gets a distinct alias (for example the client's IDFANTASIA plus
                // "CLI") so same-named columns from joined tables do not collide in the cursor and
                // getColumnIndex finds the right one.
                value = new String[]{"EMP.IDFANTASIA as IDFANTASIAEMP",
                        "CLI." + Cliente.IDFANTASIA + " as " + Cliente.IDFANTASIA + "CLI",
                        "PRO." + Produto.NOME + " as " + Produto.NOME + "PRO",
                        "MAR." + MargemCliente.MNPRODUTO + " as " + MargemCliente.MNPRODUTO + "MAR",             		
                        "MAR." + MargemCliente.MNCALCULADO + " as " + MargemCliente.MNCALCULADO + "MAR",
                        "MAR." + MargemCliente.VLMARGEMMIN + " as " + MargemCliente.VLMARGEMMIN + "MAR"
                };
                columns = value;
                columnsGetData = new String[]{"IDFANTASIAEMP",
                        Cliente.IDFANTASIA + "CLI", Produto.NOME + "PRO", MargemCliente.MNPRODUTO + "MAR",
                        MargemCliente.MNCALCULADO + "MAR", MargemCliente.VLMARGEMMIN + "MAR"};
                filterField = new String[]{columnsGetData[0], columnsGetData[1]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"Empresa:", "Cliente:", "Produto:", "Margem:", "Calculado:", "Margem Min.:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0],
                        layoutTextDados[1], layoutTextDados[2], layoutTextDados[4]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columnsGetData[0], columnsGetData[1], columnsGetData[2], columnsGetData[4]};
                timeout.setTitleActivity("Preco Cliente Específico");
                peplocalizarTitle = ("Localizar Margem Cliente");
                order = "2";
                nomeTelaAba = ("Margem Cliente");
                break;


            case 11:
                // Títulos em aberto (contas a receber)
            	if(!"0".equals(codUsuarioLogado) && !"1".equals(usuarioVendPraTodosClientes)){
            		String codVendedor = System.getProperty("codVendedorLogado");
            		// For restricted sellers the fixed filter also keeps only titles whose due
            		// date is before today. The stored value is divided by 1000 to turn
            		// milliseconds into the seconds that 'unixepoch' expects. Unrestricted users
            		// get no fixed filter at all, so they see every title.
            		bundleValores.putString(filtroFixo, "CLI."+Cliente.CDVENDEDOR+"="+codVendedor+
            				" AND DATE(CR."+ContasReceber.DTVENCIMENTO+"/1000, 'unixepoch') < DATE('now')");             	
            	}
            	
                // Receivables joined to company and client. The two fantasy names are aliased
                // EMPFAN and CLIFAN because both tables have a column named IDFANTASIA.
                table = ContasReceber.TABELA +" CR INNER JOIN TTEMPRESA EMP" +
                        " ON CR."+ContasReceber.CDEMPRESA+" = EMP.CDEMPRESA"+
                        " INNER JOIN "+Cliente.TABELA+ " CLI" +
                        " ON CR." + ContasReceber.CDCLIENTE
                        + " = CLI." + Cliente.CODIGO;
                value = new String[]{"EMP.IDFANTASIA as EMPFAN",
                        "CLI." + Cliente.IDFANTASIA + " as CLIFAN",
                        "CR." + ContasReceber.IDCONTA, "CR." + ContasReceber.MNPAGAR,
                        "CR." + ContasReceber.DTEMISSAO, "CR." + ContasReceber.DTVENCIMENTO
                };
                columns = value;
                // The search covers all six columns. Names with the "DT" prefix are formatted as
                // dates in both tabs, and names with the "MN" prefix get two decimals in the
                // table.
                columnsGetData = new String[]{"EMPFAN",
                        "CLIFAN", ContasReceber.IDCONTA, ContasReceber.MNPAGAR,
                        ContasReceber.DTEMISSAO, ContasReceber.DTVENCIMENTO};
                filterField = new String[]{columnsGetData[0], columnsGetData[1], columnsGetData[2],
                        columnsGetData[3], columnsGetData[4], columnsGetData[5]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"Empresa:", "Cliente:", "Conta:", "Valor a Pagar:", "Dt. Emissão:", "Dt. Vencimento:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0], layoutTextDados[1],
                        layoutTextDados[2], layoutTextDados[3], layoutTextDados[4], layoutTextDados[5]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columnsGetData[0], columnsGetData[1], columnsGetData[2], columnsGetData[3], columnsGetData[4], columnsGetData[5]};
                timeout.setTitleActivity("Títulos em Aberto");
                peplocalizarTitle = ("Localizar Vendedor");
                order = "2";
                nomeTelaAba = ("Título");
                break;


            case 12:
                // Tabela de Preco
                table = TabPreco.TABELA + " T";
                // Price tables: name, start date and end date, sorted by name.
                value = new String[]{"T." + TabPreco.NOME, "T." + TabPreco.DTINICIO,
                        "T." + TabPreco.DTFINAL
                };
                columns = value;
                columnsGetData = new String[]{TabPreco.NOME, TabPreco.DTINICIO, TabPreco.DTFINAL};
                filterField = new String[]{columnsGetData[0], columnsGetData[1], columnsGetData[2]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"Nome Tabela:", "Dt. Início:", "Dt. Fim:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0], layoutTextDados[1],
                        layoutTextDados[2]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columnsGetData[0], columnsGetData[1], columnsGetData[2]};
                timeout.setTitleActivity("Tabela de Preço");
                peplocalizarTitle = ("Localizar Tabela de preço");
                order = "1";
                nomeTelaAba = ("Título");
                break;


            case 13:
                // Sub Tabela de Preco
                table = TabPrecoSub.TABELA + " ST INNER JOIN " + TabPreco.TABELA + " T"
                        + " ON ST." + TabPrecoSub.CDTABELA + " = T." + TabPreco.CODIGO;
                value = new String[]{"T." + TabPreco.NOME, "ST." + TabPrecoSub.IDTABELA ,
                        "ST." + TabPrecoSub.VLPERCENTUAL, "T." + TabPreco.DTINICIO,
                        "T." + TabPreco.DTFINAL, "CASE ST."+TabPrecoSub.ATIVO+" WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS "+TabPrecoSub.ATIVO
                };
                columns = value;
                columnsGetData = new String[]{TabPreco.NOME, TabPrecoSub.IDTABELA,
                        TabPrecoSub.VLPERCENTUAL, TabPreco.DTINICIO, TabPreco.DTFINAL, TabPrecoSub.ATIVO};
                filterField = new String[]{columnsGetData[0], columnsGetData[1], columnsGetData[2],
                        columnsGetData[3], columnsGetData[4], columnsGetData[5]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"Nome Tabela:", "ID Sub Tabela:", "Vl. Perc.:", "Dt. Início:",
                        "Dt. Fim:", "Ativo:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0], layoutTextDados[1],
                        layoutTextDados[2], layoutTextDados[3], layoutTextDados[4], layoutTextDados[5]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columnsGetData[0], columnsGetData[1],
                        columnsGetData[2], columnsGetData[3], columnsGetData[4], columnsGetData[5]};
                timeout.setTitleActivity("Títulos em Aberto");
                peplocalizarTitle = ("Localizar Vendedor");
                order = "2";
                nomeTelaAba = ("Título");

                break;


            case 14:
                // Produtos vinculados a tabelas de preço
                table = TabPrecoProd.TABELA + " ST INNER JOIN " + TabPreco.TABELA + " T"
                        + " ON ST." + TabPrecoProd.CDTABELA + " = T." + TabPreco.CODIGO+
                        " INNER JOIN "+Produto.TABELA+" P"+
                        " ON ST."+TabPrecoProd.CDPRODUTO+" = P."+Produto.CODIGO;
                value = new String[]{"T." + TabPreco.NOME, "P." + Produto.ID, 
                    "P." + Produto.NOME
                };
                columns = value;
                columnsGetData = new String[]{TabPreco.NOME, Produto.ID ,
                    Produto.NOME};
                filterField = new String[]{columnsGetData[0], columnsGetData[1], columnsGetData[2]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"Nome Tabela:", "Produto:", "Nome Produto:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0], layoutTextDados[1], layoutTextDados[2]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columnsGetData[0], columnsGetData[1], columnsGetData[2]};
                timeout.setTitleActivity("Produtos Vinculados a Tabelas de Preço");
                peplocalizarTitle = ("Localizar Vínculo");
                order = "2";
                nomeTelaAba = ("Título");

                break;


            case 15:
                // Tabela de Roteiro
                table = Roteiro.TABELA+ " R INNER JOIN "+RoteiroCliente.TABELA+" RC "+
                        "ON R."+Roteiro.CODIGO+"=RC."+RoteiroCliente.CDROTEIRO+" "+
                        "INNER JOIN "+Cliente.TABELA+" C "+
                        "ON RC."+RoteiroCliente.CDCLIENTE+"=C."+Cliente.CODIGO;
                value = new String[]{
                        "R."+Roteiro.ID, "R." + Roteiro.NOME, 
                    	"CASE R."+Roteiro.FGDIASEMANA+" WHEN 1 THEN 'Dom' "+
                    	"WHEN 2 THEN 'Seg' WHEN 3 THEN 'Ter' WHEN 4 THEN 'Qua' "+
                    	"WHEN 5 THEN 'Qui' WHEN 6 THEN 'Sex' WHEN 7 THEN 'Sab'"+
                    	" END AS "+Roteiro.FGDIASEMANA, "RC."+RoteiroCliente.NRSEQ, "C."+Cliente.IDFANTASIA
                };
                columns = value;
                // These names keep their "R.", "RC." and "C." prefixes. Android's SQLite cursor
                // drops everything up to the last dot in getColumnIndex, so they still resolve to
                // the plain result columns.
                columnsGetData = new String[]{
                        "R."+Roteiro.ID, "R." + Roteiro.NOME, Roteiro.FGDIASEMANA, 
                        "RC."+RoteiroCliente.NRSEQ, "C."+Cliente.IDFANTASIA};
                filterField = new String[]{columnsGetData[0], columnsGetData[1], 
                	columnsGetData[2], columnsGetData[3]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"ID:", "Nome:", "Dia:", "Seq.:", "Cliente:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0], layoutTextDados[1], 
                		layoutTextDados[2], layoutTextDados[3],layoutTextDados[4]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columnsGetData[0], columnsGetData[1], 
                	columnsGetData[2], columnsGetData[3], columnsGetData[4]};
                timeout.setTitleActivity("Roteiros");
                peplocalizarTitle = ("Localizar Roteiro");
                order = "2, 3, 4";
                nomeTelaAba = ("Roteiros");

                break;


            case 16:
                // Tabela de Estoque/Pendente

                Utils.sincronizaQtdPendente(db);
                
                table = Produto.TABELA +" PR";

                // Stock view. Null stock and pending values become 0. "Em aberto" sums QTVENDA
                // over order items of this product whose order has FGPROCERP below 3 and
                // FGEXCLUIDO other than 1, or 0 when none match. For example, items of 2 and 5 on
                // two such orders give 7.
                value = new String[]{"PR." +Produto.ID, "PR." + Produto.NOME,
                		"coalesce(PR." + Produto.QTESTOQUE+",0) as "+Produto.QTESTOQUE, 
                		"coalesce(PR." + Produto.QTPENDENTE+",0) as "+Produto.QTPENDENTE,
                		"coalesce((select sum(PP."+PedidoProd.QTVENDA+") "+
	                			"from "+PedidoProd.TABELA+" PP " +
	                			"inner join "+Pedido.TABELA+" PE "+
	                			"on PP."+PedidoProd.CDPEDIDO+"=PE."+Pedido.CDPEDIDO+" "+
	                			"where " +
	                			"PP."+PedidoProd.CDPRODUTO+" = PR."+Produto.CODIGO+
	                			" and PE."+Pedido.FGPROCERP+" < "+String.valueOf(3)+
	                			" and PE."+Pedido.FGEXCLUIDO+" != 1),0) as "+PedidoProd.QTVENDA
                };
                columns = value;
                columnsGetData = new String[]{Produto.ID, Produto.NOME,
                    Produto.QTESTOQUE, Produto.QTPENDENTE, PedidoProd.QTVENDA};
                filterField = new String[]{columnsGetData[0], columnsGetData[1]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"ID:", "Nome:", "Estoque:", "Pendente:", "Em aberto:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0], layoutTextDados[1],
                        layoutTextDados[2], layoutTextDados[3], layoutTextDados[4]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columnsGetData[0], columnsGetData[1],
                        columnsGetData[2], columnsGetData[3], columnsGetData[4]};
                timeout.setTitleActivity("Estoque de Produtos");
                peplocalizarTitle = ("Localizar Produtos");
                order = "2";
                nomeTelaAba = ("Estoque");

                break;


            case 17:
                // Tabela de Vendedores Específico
                table = Vendedor.TABELA;
                // Sellers. A null or unmapped FGFUNCAO is shown as 'Vendedor' through COALESCE,
                // and a null IDFONE as an empty string. The search covers the name and the
                // commission value.
                columns = new String[]{
                    	Vendedor.NOME, 
                    	"CASE "+Vendedor.ATIVO+" WHEN 1 THEN 'Sim' WHEN 2 THEN 'Não' END AS "+Vendedor.ATIVO,
                    	Vendedor.VLCOMISSAO, Vendedor.VLMAXDESCITEM, Vendedor.VLMAXDESCPED,
                    	"coalesce(CASE "+Vendedor.FGFUNCAO+" WHEN 1 THEN 'Vendedor' "+
                    	"WHEN 2 THEN 'Gerente' WHEN 3 THEN 'Diretor' END,'Vendedor') AS "+Vendedor.FGFUNCAO, 
                        "coalesce("+Vendedor.IDFONE+",'') as "+ Vendedor.IDFONE, Vendedor.MNMINVD
                };
                columnsGetData = new String[]{Vendedor.NOME, Vendedor.ATIVO, 
                		Vendedor.VLCOMISSAO, Vendedor.VLMAXDESCITEM, Vendedor.VLMAXDESCPED,
                    	Vendedor.FGFUNCAO, Vendedor.IDFONE ,Vendedor.MNMINVD
                };
                filterField = new String[]{columnsGetData[0], columnsGetData[2]};
                // Cria um array chamado layoutTextDados para armazenar as strings dos layoutTextDados.
                layoutTextDados = new String[]{"Nome:", "Ativo:", "Comissão:", "Máx. Desconto Item:", 
                		"Máx. Desconto Pedido:", "Função:", "Telefone:", "Mínimo Venda:"};
                // Cria o array chamado layoutTextDadosCabecalhoTabela para arzenar as strings dos layoutTextDadosCabecalhoTabela da tabela.
                layoutTextDadosCabecalhoTabela = new String[]{layoutTextDados[0], 
                		layoutTextDados[1], layoutTextDados[2], layoutTextDados[5], layoutTextDados[6],
                		layoutTextDados[7]};
                // Cria o array chamado layoutTextDadosDetalhesTabela para arzenar as strings dos layoutTextDadosDetalhesTabela da tabela.
                layoutTextDadosDetalhesTabela = new String[]{columnsGetData[0], columnsGetData[1],
                        columnsGetData[2], columnsGetData[5], columnsGetData[6], columnsGetData[7]};
                timeout.setTitleActivity("Vendedores");
                peplocalizarTitle = ("Localizar Vendedor");
                order = "2";
                nomeTelaAba = ("Vendedor");

                break;
        }

        // Every value is written back under the same keys that obterTodosDados, popupLocalizar and
        // the redraw methods read.
        bundleValores.putString(tabela, table);
        bundleValores.putStringArray(colunas, columns);
        bundleValores.putStringArray(colunasGetData, columnsGetData);
        bundleValores.putStringArray(campoFiltro, filterField);
        bundleValores.putString(nomeAba1, nomeTelaAba);
        bundleValores.putStringArray(VisualizarDadosActivity.layoutTextDados, layoutTextDados);
        bundleValores.putStringArray(VisualizarDadosActivity.layoutTextDadosCabecalhoTabela, layoutTextDadosCabecalhoTabela);
        bundleValores.putStringArray(VisualizarDadosActivity.layoutTextDadosDetalhesTabela, layoutTextDadosDetalhesTabela);
        bundleValores.putString(orderBy, order);
        bundleValores.putString(popupLocalizar, peplocalizarTitle);
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key event restarts the shared timeout.
        super.onUserInteraction();

        //Atualiza o timeout.
        timeout.reiniciar(this);
    }

    /**
     * Runs the full query for the configured view and returns an open cursor, which the caller
     * must release with db.closeCursor. The FROM argument may carry join text, because query
     * places it after FROM as given.
     */
    private Cursor obterTodosDados() {
        SQLiteDatabase mydb = db.getReadableDatabase();

        mydb.beginTransaction();
        // Selection is the fixed filter (null means no WHERE). Order and limit are joined with a
        // space: "2" and "" give "2 ", and "3, 2 limit 300" keeps its own limit.
        Cursor mCursor = mydb.query(bundleValores.getString(tabela), bundleValores.getStringArray(colunas),
                bundleValores.getString(filtroFixo),
                null, null, null, bundleValores.getString(orderBy) + " " + bundleValores.getString(limit));
        // The query runs between beginTransaction and the database manager's endTransaction, and
        // is marked successful before the transaction is ended.
        mydb.setTransactionSuccessful();
        db.endTransaction(mydb);

        return mCursor;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_navegacao_dados, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any item, including ones other than first and last, redraws the detail tab. On an empty
        // cursor reading a row throws, and the catch shows an error dialog instead of crashing.
        try {

            switch (item.getItemId()) {
                case R.id.primeiro:
                    cursor.moveToFirst();
                    Log.v(TAG, "Clicou no menu primeiro registro.");
                    break;

                case R.id.ultimo:
                    cursor.moveToLast();
                    Log.v(TAG, "Clicou no menu último registro .");
                    break;
            }
            mostrarDadosSemAbrirAba();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            alert("Erro", "Houve um erro ao abrir o registro.");
        }
        // The superclass result is returned even for the two items handled here.
        return super.onOptionsItemSelected(item);
    }

    private void menuPrincipalVisualizarDados() {
        // The cursor is released before this activity finishes and the menu activity starts.
        db.closeCursor(cursor);

        Intent intent = new Intent(this, MenuVisualDados.class);

        closeALL();
        finish();
        startActivity(intent);

    }

    /**
     * Switches to the detail tab if needed, then fills each detail TextView from the current row.
     * The i-th view takes the name at index i of colunasGetData, so that array must be at least as
     * long as the view array. Names starting with "DT" are read as milliseconds and formatted as
     * dates (0 shows blank); all other columns are read with getString.
     */
    private void mostrarDadosSemAbrirAba() {

        // Voltar para aba de view.
        if (pager.getCurrentItem() != 1) {
            pager.setCurrentItem(1);
        }

        TextView[] dadosTxt = visualizarDadosFragmentEvent.getDadoText();

        // preencher dados
        String dado = "";

        int qtdItenDado = dadosTxt.length;

        String[] colunasData = bundleValores.getStringArray(colunasGetData);

        for (int i = 0; i < qtdItenDado; i++) {

            TextView textView = dadosTxt[i];

            // Obter os dados do bundle
            String coluna = colunasData[i];

            // Date columns are stored as epoch milliseconds. A value of 0, which is also what
            // getLong returns for NULL, is treated as no date.
            if(coluna.startsWith("DT")) {
                long dt = cursor.getLong(cursor.getColumnIndex(coluna));
                if (dt != 0) {
                    dado = Utils.dateToString(new Date(dt));
                }
                else{
                    dado = "";
                }
            }
            else {
                dado = cursor.getString(cursor.getColumnIndex(coluna));
            }

            // Colocar em valor para todos tipos TextView para limpar
            textView.setText("");
            if (dado != null)
                textView.setText(dado);
        }
        // The position may have changed, so the button states are refreshed here.
        ativaDesativaBotoes();
    }

    private void telaInicial() {

        // Opens CommerceMobileActivity after closing the cursor and finishing this screen.
        Intent intent = new Intent(this, CommerceMobileActivity.class);

        closeALL();
        finish();
        startActivity(intent);
    }


    /**
     * Release point shared by back, home, the exit dialog and onDestroy; it only closes the
     * cursor.
     */
    private void closeALL() {
        db.closeCursor(cursor);
    }

    /**
     * Informational dialog whose OK button just dismisses it.
     */
    private void alert(String titulo, String mensagem) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(titulo);
        alertDialog.setMessage(mensagem);
        alertDialog.setNeutralButton("OK", null);
        alertDialog.show();
    }

    /**
     * Dialog whose OK button leaves for the data menu, closing the cursor.
     */
    public void alertSair(String titulo, String mensagem) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(titulo);
        alertDialog.setMessage(mensagem);
        alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Fechar activity
                menuPrincipalVisualizarDados();
            }
        });
        alertDialog.show();
    }

    /**
     * Rebuilds the table tab from the whole cursor and returns true. It returns false, leaving the
     * existing rows in place, when the cursor is null or empty. When it returns true, the do/while
     * has moved the cursor past the last row, so callers must reposition it before reading a
     * record.
     */
    public boolean popularTabelaLayout() {

        if (cursor != null && cursor.getCount() != 0) {
            // Move o cursos para primeiro
            cursor.moveToFirst();

            // Row 0 of the table layout is the header, so data rows start at index 1.
            int qtdLinhasCabecalhoAtual = 1;

            if (numLinhas != qtdLinhasCabecalhoAtual) {
                // Removes the rows of the previous build. Example: numLinhas 4 means three old
                // rows, and removeViews(1, 3) deletes them.
                visualizarDadosTabelaFragmentEvent.getLinhaConteudo().removeViews(qtdLinhasCabecalhoAtual, numLinhas - qtdLinhasCabecalhoAtual);
            }
            numLinhas = qtdLinhasCabecalhoAtual;

            // Obter nome das colunas
            String[] colunas = bundleValores.getStringArray(layoutTextDadosDetalhesTabela);

            // Obter a quantidade de colunas.
            int qtdItenColuna = colunas.length;

            // Obter cores a serem usadas nas linhas.
            Resources resources = getResources();
            // Rows alternate between these two colors, starting with the first.
            int corLinha1 = resources.getColor(R.color.cor_fundo_lin_tabela1);
            int corLinha2 = resources.getColor(R.color.cor_fundo_lin_tabela2);

            // definir a cor da linha
            boolean corLinhaPar = true; // Alternar se é 1 ou 2.
            int corLinhaAtual;

            // Obter os dados do bundle
            String coluna;

            // preencher dados
            String dado;

            // The loop runs at least once because the cursor was just moved to a first row that
            // exists.
            do {

                // Atualizar a cor da linha
                corLinhaAtual = corLinhaPar ? corLinha1 : corLinha2;
                corLinhaPar = !corLinhaPar;

                // Definir layout inflate que é o locar que será inserido os itens
                TableRow layoutTableRowDados = (TableRow) View.inflate(this, R.layout.visualizar_dados_tabela_linha, null);

                // Atribuir a cor a linha atual
                layoutTableRowDados.setBackgroundColor(corLinhaAtual);

                /*Criar o view para numero de linha.*/
                TextView tvNumeroLinha = (TextView) View.inflate(this, R.layout.visualizar_dados_textfield_tabconteudo_numlinha, null);
                // Atribui o número
                tvNumeroLinha.setText(String.valueOf(numLinhas++));
                // Adiciona o número da linha
                layoutTableRowDados.addView(tvNumeroLinha);

                /* Criar os views para os campos.. */
                for (int i = 0; i < qtdItenColuna; i++) {

                    // Criar o view
                    TextView tvColuna = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);

                    // Obter os dados do bundle
                    coluna = colunas[i];

                    // Unlike the detail tab, which shows blank for 0, the table shows "-" whenever
                    // the stored milliseconds value is not positive.
                    if(coluna.startsWith("DT")) {
                        long timer = cursor.getLong(cursor.getColumnIndex(coluna));
                        if (timer > 0) {
                            tvColuna.setText(Utils.dateToString(new Date(timer)));
                        } else {
                            tvColuna.setText("-");
                        }
                    }
                    else if(coluna.startsWith("MN")) {
                        // Money columns are cut, not rounded, to two decimals and right-aligned.
                        // 12.349 shows as "12.34" and -1.239 as "-1.23", because ROUND_DOWN moves
                        // toward zero.
                        dado = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex(coluna)))
                                .setScale(2, BigDecimal.ROUND_DOWN).toString();
                        tvColuna.setText(dado);
                        tvColuna.setGravity(Gravity.RIGHT);
                    }
                    else {
                        dado = cursor.getString(cursor.getColumnIndex(coluna));
                        tvColuna.setText(dado);
                    }

                    // Adiciona a coluna ao layoutTableRowDados
                    layoutTableRowDados.addView(tvColuna);
                }

                /* Adiciona o click para o layoutTableRowDados do table row.
                * Ao pressionar o usuário será levado para a aba des dados
                * e terá acesso ao conteúdo de todas as colunas do registro
                * */
                layoutTableRowDados.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clicked row's visible number is the cursor position plus one, so row
                        // "5" moves to position 4. This holds only while the table was built from
                        // the current cursor, which every search ensures by rebuilding it.
                        TextView tvNumLinha = (TextView) v.findViewById(R.id.textViewNumLinha);

                        String numLinha = String.valueOf(tvNumLinha.getText());

                        Log.v(TAG, "Clicou na linha " + numLinha + " da tabela.");
                        Integer numLinhaId = Integer.parseInt(numLinha);

                        // Ir para o registro correspondente
                        cursor.moveToPosition(numLinhaId - 1);


                        // Voltar para aba de view.
                        pager.setCurrentItem(1);

                        mostrarDadosSemAbrirAba();
                    }
                });

                // Adiciona o layoutTableRowDados
                visualizarDadosTabelaFragmentEvent.getLinhaConteudo().addView(layoutTableRowDados);


            } while (cursor.moveToNext());

            return true;
        }

        return false;
    }

    public void popupLocalizar() {
        // Switches to the table tab first, so search results appear under the popup, then asks for
        // the search text using the view's popup title.
        pager.setCurrentItem(0);
        PopupInputText p = new PopupInputText(this, bundleValores.getString(popupLocalizar)) {
            @Override
            public void action(String s) {
                Log.v(TAG, "Clicou no botão ok.");
                Log.v(TAG, "Texto procurado: " + s);

                // Fechar o cursor atual
                db.closeCursor(cursor);

                String[] camposDeFiltro = bundleValores.getStringArray(campoFiltro);

                String filtro = "";

                // Blank or null input reloads the full, unfiltered list through obterTodosDados.
                if (s == null || s.isEmpty()) {
                    bundleValores.putString(limit, "");
                    // Obter todos os dados se não houver filtro
                    cursor = obterTodosDados();
                } else {

                    // Criar filtro

                    int qtdCampoDeFiltro = camposDeFiltro.length;

                    // Texto procurado passado como argumento da consulta
                    String[] argumentosFiltro = new String[qtdCampoDeFiltro];

                    // Builds "(A LIKE ? OR B LIKE ?)" with the same text bound once per column. No
                    // wildcards are added, so "ab" matches only values equal to "ab"
                    // (case-insensitively for ASCII), while "%ab%" matches values containing it.
                    for (int i = 0; i < qtdCampoDeFiltro; i++) {

                        filtro = (!filtro.isEmpty()) ? filtro + " OR " : "(";

                        filtro = filtro + camposDeFiltro[i] + " LIKE ?";
                        argumentosFiltro[i] = s;
                    }
                    filtro += ")";

                    bundleValores.putString(limit, "LIMIT 60");

                    // Obter banco para leitura
                    SQLiteDatabase mydb = db.getReadableDatabase();

                    // Preparar a consulta
                    mydb.beginTransaction();
                    // With a fixed filter the clauses are ANDed, e.g. "CLI.X=7 AND (A LIKE ? OR B
                    // LIKE ?)". The parentheses keep the ORs from escaping the seller restriction.
                    if (bundleValores.getString(filtroFixo) == null) {
                        cursor = mydb.query(bundleValores.getString(tabela), bundleValores.getStringArray(colunas), filtro,
                                argumentosFiltro, null, null, bundleValores.getString(orderBy));
                    } else {
                        cursor = mydb.query(bundleValores.getString(tabela), bundleValores.getStringArray(colunas),
                                bundleValores.getString(filtroFixo) + " AND " + filtro,
                                argumentosFiltro, null, null, bundleValores.getString(orderBy));
                    }
                    mydb.setTransactionSuccessful();
                    db.endTransaction(mydb);
                }

                // Verificar se a pesquisa não retornou em nada
                if (cursor.getCount() == 0) {

                    // With no results, popularTabelaLayout returns false, so the rows from the
                    // earlier result are removed here.
                    alert("Localizar Registro:", "Nenhum registro foi encontrado.");
                    popularTabelaLayout();
                    if (numLinhas != 1) {
                        visualizarDadosTabelaFragmentEvent.getLinhaConteudo().removeViews(1, numLinhas - 1);
                        numLinhas = 1;
                    }
                    // With zero rows, ativaDesativaBotoes disables both navigation buttons.
                    ativaDesativaBotoes();
                } else {
                    popularTabelaLayout();
                    // popularTabelaLayout leaves the cursor past the last row, so it is moved back
                    // to record 1 before the detail tab or the buttons read it.
                    cursor.moveToFirst();
                }
            }

            @Override
            public void dimiss() {
                // Cancel only logs; the current cursor and the table stay as they were.
                Log.v(TAG, "Clicou no botão cancelar.");
            }
        };

        // Mostrar popup
        p.show();
    }

    /**
     * Enables or disables previous and next from the cursor position. With zero or one record both
     * are off. Otherwise previous is off on the first record and next is off on the last, so a
     * position in the middle of three records enables both.
     */
    private void ativaDesativaBotoes() {
        // Both buttons may still be null if this runs before onCreate has assigned them, so it
        // returns without doing anything.
        if (imageButtonAnterior == null || imageButtonProximo == null) {
            return;
        }

        if (cursor != null && cursor.getCount() != 0) {

            if (cursor.getCount() > 1) {
                if (cursor.isFirst()) {
                    imageButtonAnterior.setEnabled(false);
                } else {
                    imageButtonAnterior.setEnabled(true);
                }

                if (cursor.isLast()) {
                    imageButtonProximo.setEnabled(false);
                } else {
                    imageButtonProximo.setEnabled(true);
                }
            } else {
                imageButtonAnterior.setEnabled(false);
                imageButtonProximo.setEnabled(false);
            }
        } else {
            imageButtonAnterior.setEnabled(false);
            imageButtonProximo.setEnabled(false);
        }
    }

    /**
     * Callback for the detail fragment. getDadoText must return its TextViews in the order of
     * colunasGetData, because mostrarDadosSemAbrirAba pairs them by index.
     */
    public interface VisualizarDadosFragmentEvent{
        public TableLayout getTableCarga();
        public TextView[] getDadoText();
    }

    /**
     * Callback for the table fragment. The layout returned by getLinhaConteudo must keep the
     * header at child 0, since data rows are added after it and removed from index 1.
     */
    public interface VisualizarDadosTabelaFragmentEvent{
        public TableLayout getTableCarga();
        public TableLayout getLinhaConteudo();
    }

}
