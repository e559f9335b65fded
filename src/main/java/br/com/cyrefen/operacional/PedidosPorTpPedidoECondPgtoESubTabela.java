/*
 * Shows sales reports in six swipeable tabs (order type, payment terms, price table, products
 * sold, payment method, customer). Each tab is a fragment created by class name. onCreate builds
 * ultimoSelection, an SQL condition on orders aliased P, from an extra sent by the order list or
 * from the logged-in seller, and it always excludes deleted orders. Fragments register
 * MenuActionListeners; the print button calls share on each of them with the current tab, and is
 * enabled only on the last three tabs. Any user interaction restarts the session timeout. Back
 * returns to the order list, and home goes to the main screen.
 */
package br.com.cyrefen.operacional;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.SlidingTabLayout;
import br.com.cyrefen.utils.ViewPagerAdapter;
import br.com.cyrefen.utils.ViewPagerExtra;

import java.util.ArrayList;

public class PedidosPorTpPedidoECondPgtoESubTabela  extends FragmentActivity {

	private ViewPagerExtra pager;
    private ViewPagerAdapter adapter;
    
    /**
     * Fragment class names, in the same order as titulos and the MenuActionListener tab constants.
     */
    private java.util.List<String> fragmentos;
    /**
     * Stays null until the first addMenuActionListener call.
     */
    private java.util.ArrayList<MenuActionListener> menuActionListenerList;
	
    private ImageButton imageButtonHome;
    private ImageButton imageButtonImprimir;
    
	/**
	 * SQL condition over the order table aliased P, exposed to other code through the getter and
	 * setter.
	 */
	private String ultimoSelection = null;

	private TimeOut timeout;
	/**
	 * Tab titles; their order must match fragmentos and the tab constants.
	 */
	private CharSequence titulos[] = {"Tipo Pedido", "Cond. Pgto.", "Tab. Preço", "Prod. Vend.", "Form. Pgto.", "Cliente"};
    private int numTabs = 6;
    private SlidingTabLayout tabs;
    
    public String getUltimoSelection() {
		return ultimoSelection;
	}

	public void setUltimoSelection(String ultimoSelection) {
		this.ultimoSelection = ultimoSelection;
	}

	public static String TAG = "PedidosPorTpPedidoECondPgto";
    
    /**
     * Tab to open first. At 0 the pager stays on its first tab.
     */
    private int fragmentoTab = 0;
    
	private DataBaseManager db;
	
	/**
	 * Updated by the page listener and passed to each listener's share call.
	 */
	private int tabAtual = 0;
	


	/**
	 * The constants are tab positions, matching the order in which the fragments are added.
	 */
	public interface MenuActionListener {
		int TIPO_DE_PEDIDO = 0;
		int COND_PGTO = 1;
		int TAB_PRECO = 2;
		int PRODUTO_VEND = 3;
		int FORMA_PGTO = 4;
		int CLIENTE = 5;
		
		void share(int tab);
		
		void print(int tab);
	}
	
	public void addMenuActionListener(MenuActionListener menuActionListener){
		if(menuActionListenerList == null){
			menuActionListenerList = new ArrayList<PedidosPorTpPedidoECondPgtoESubTabela.MenuActionListener>();
		};
		
		menuActionListenerList.add(menuActionListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Criando administrador do time out
		timeout = TimeOut.getInstancia(PedidosPorTpPedidoECondPgtoESubTabela.this);	

		setContentView(R.layout.visualizar_dados_activity);
		db = DataBaseManager.getDb();
		
		Intent intent = getIntent();

		// Verificar se veio algum parametro da activity "PedidoListActivity"
		if(intent.getExtras().containsKey(PedidoListActivity.TAG+".ultimoSelection")){
			ultimoSelection = intent.getExtras().getString(PedidoListActivity.TAG+".ultimoSelection");
		} else if(!"0".equals(System.getProperty("codUsuarioLogado"))){
			ultimoSelection = "P." + Pedido.CDVENDEDOR + "=" + System.getProperty("codVendedorLogado");
		}
		// The deleted-flag condition is added in every case, so deleted orders never appear; a
		// blank filter becomes that condition alone.
		if(ultimoSelection != null && !"".equals(ultimoSelection.trim())){
			ultimoSelection += " AND P." + Pedido.FGEXCLUIDO + "!=1";
		} else {
			ultimoSelection = "P." + Pedido.FGEXCLUIDO + "!=1";
		}

		// Montando as fragmentos (telas)
		fragmentos = new ArrayList<String>();
		fragmentos.add( PedidosPorTpPedidoECondPgtoESubTabelaTipoPedidoFragment.class.getName() );
		fragmentos.add( PedidosPorTpPedidoECondPgtoESubTabelaCondPgtoFragment.class.getName() );
		fragmentos.add( PedidosPorTpPedidoECondPgtoESubTabelaTabelaDePrecoFragment.class.getName() );
		fragmentos.add( PedidosPorTpPedidoECondPgtoESubTabelaProdVendaFragment.class.getName() );
		fragmentos.add( PedidosPorTpPedidoECondPgtoESubTabelaFormPgtoFragment.class.getName() );
		fragmentos.add( PedidosPorTpPedidoECondPgtoESubTabelaClienteFragment.class.getName() );
		
		// Criando adaptador
        adapter = new ViewPagerAdapter(this, getSupportFragmentManager(), titulos, this.numTabs, fragmentos, null);

        // Obter o viewPager
        pager = (ViewPagerExtra) findViewById(R.id.viewPager);
        
        // Agregar o adaptador no viewPager
        pager.setAdapter(adapter);

        // Definir a tab atual (se necessario)
        if ( this.fragmentoTab != 0 ) {
        	pager.setCurrentItem(this.fragmentoTab,false);
        }
        
        // Configurar disposição dos tabs (definindo elas iguais)
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);

        // Definir a cor das abas
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            
        	@Override
            public int getIndicatorColor(int position) {
            	return getResources().getColor(R.color.tabsScrollColor);
            }

			// Returns 0, which is a fully transparent colour, so no dividers show.
			public int getDividerColor(int position) {
				return 0;
			}
        	
        });
        tabs.setViewPager(pager);
        ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener(){

        	@Override
        	public void onPageSelected(int position) {
        		super.onPageSelected(position);
        		
        		tabAtual = position;
        		Log.v(TAG, "Foi para tab " + position + ".");
        		// Printing is enabled only on the products-sold, payment-method and customer tabs.
        		switch (position) {
				case MenuActionListener.PRODUTO_VEND:
        		case MenuActionListener.FORMA_PGTO:
        		case MenuActionListener.CLIENTE:
        			imageButtonImprimir.setEnabled(true);
        			break;

        		default:
        			imageButtonImprimir.setEnabled(false);
        			break;
        		}
        		
        	}
        
        };
        
        tabs.setOnPageChangeListener(pageChangeListener);
        
		LinearLayout linearLayoutImageButton = (LinearLayout) findViewById(R.id.linearLayoutImageButton);

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LayoutImageButtonNovo);
		// These toolbar buttons of the shared layout are removed here, leaving only home and
		// print.
		linearLayoutImageButton.removeView(linearLayout);

		linearLayout = (LinearLayout) findViewById(R.id.LayoutImageButtonSalvar);
		linearLayoutImageButton.removeView(linearLayout);

		linearLayout = (LinearLayout) findViewById(R.id.LayoutImageButtonExcluir);
		linearLayoutImageButton.removeView(linearLayout);

		linearLayout = (LinearLayout) findViewById(R.id.LayoutImageButtonAnterior);
		linearLayoutImageButton.removeView(linearLayout);

		linearLayout = (LinearLayout) findViewById(R.id.LayoutImageButtonProximo);
		linearLayoutImageButton.removeView(linearLayout);

		linearLayout = (LinearLayout) findViewById(R.id.LayoutImageButtonProcurar);
		linearLayoutImageButton.removeView(linearLayout);
		
		imageButtonHome = (ImageButton) findViewById(R.id.imageButtonHome);
		imageButtonHome.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão home.");
				telaInicial();
			}
			
		});

		linearLayout = (LinearLayout) findViewById(R.id.LayoutImageButtonImprimir);
		linearLayout.setVisibility(View.VISIBLE);
		
		imageButtonImprimir = (ImageButton) findViewById(R.id.imageButtonImprimir);
		imageButtonImprimir.setVisibility(View.VISIBLE);
		imageButtonImprimir.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Calls share, not print, on every registered listener, passing the current tab.
				for (MenuActionListener menuActionListener : menuActionListenerList) {
					menuActionListener.share(tabAtual);
				}
			}
			
		});
		// Starts disabled because the first tab shown is the order-type tab; the page listener
		// enables it on later tabs.
		imageButtonImprimir.setEnabled(false);
		
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	@Override
    public void onUserInteraction() {
    	super.onUserInteraction();

    	// Reiniciar o processo de Tim Out (login automatico)
    	timeout.reiniciar(PedidosPorTpPedidoECondPgtoESubTabela.this);
    }
    
	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		voltarTelaInicial();
	}

	/**
	 * Finishes this activity and opens the order list instead of simply going back through the
	 * stack.
	 */
	private void voltarTelaInicial() {
		finish();
		startActivity(new Intent(this, PedidoListActivity.class));
	}
	
	/**
	 * Finishes this screen and opens the main activity.
	 */
	private void telaInicial() {
		Intent activityPrincipal = new Intent(this, CommerceMobileActivity.class);
		finish();
		startActivity(activityPrincipal);
	}
	
}
