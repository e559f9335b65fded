/*
 * Activity for creating, editing, browsing and deleting user records, shown as three pager tabs: a
 * search list, a user form and a permissions form. It owns one Cursor over the user table, whose
 * current row is the record on screen, and one Bundle holding the company and vendor spinner
 * lists, their code maps and the current mode (1 insert, 2 update). The tab fragments hand their
 * widgets back through the three nested Event interfaces. Buttons and menu items move the cursor
 * or change the mode, then visualizarRegistroTab1/Tab3 copy the row into the widgets.
 * salvarRegistro writes the form to SQLite and then requeries vendors and users to refresh the
 * screen.
 */
package br.com.cyrefen.sistema;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Usuario;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.ConfirmDialog;
import br.com.cyrefen.utils.PopupInputText;
import br.com.cyrefen.utils.SlidingTabLayout;
import br.com.cyrefen.utils.Utils;
import br.com.cyrefen.utils.ViewPagerAdapter;
import br.com.cyrefen.utils.ViewPagerExtra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab state and widgets are shared through fields, so the methods below depend on the mode stored
 * in bundleValores and on where the cursor field currently points.
 */
public class CadastroUsuarios extends FragmentActivity {

	private ViewPagerExtra pager;
	private ViewPagerAdapter adapter;
	private SlidingTabLayout tabs;
	private DataBaseManager db;
	/**
	 * Cursor over the user table; obterRegistro closes and replaces it, and its current row is the
	 * record the form tabs show and that update or delete act on.
	 */
	private Cursor cursor;
	/**
	 * Created in onCreate; holds the spinner lists and maps under the static keys below, plus the
	 * insertUpdateDelete mode.
	 */
	private Bundle bundleValores =null;
	public static String TAG = "CadastroUsuarios";
	/**
	 * Tab titles, in the same order as the fragment class names added in onCreate; numTabs must
	 * match this count.
	 */
	private CharSequence[] titulos = { "Procurar","Cadastro","Permissões"};
	private int numTabs = 3;
	private ImageButton imageButtonNovo,imageButtonSalvar,imageButtonExcluir,imageButtonAnterior,imageButtonProximo,imageButtonProcurar,imageButtonHome;
	private TimeOut timeout;
	private Context context;
	private List<String> fragmentos;
	/**
	 * Starting tab; onCreate only moves the pager when this is not 0.
	 */
	private int fragmentoTab=0;
	/**
	 * Updated by the page listener on each tab change.
	 */
	private int tabAtual = 0;
	private CadastroUsuariosProcurarFragmentEvent cadastroUsuariosProcurarFragmentEvent;
	private CadastroUsuariosCadastroFragmentEvent cadastroUsuariosCadastroFragmentEvent;
	private CadastroUsuariosPermissoesFragmentEvent cadastroUsuariosPermissoesFragmentEvent;
	/**
	 * Bundle key for the vendor map from position-plus-name to vendor code, built in
	 * populateSpinnerVendedores.
	 */
	public static String cdvendedores = "cdvendedores";
	public static String cdempresapadrao = "cdempresapadrao";
	public static String vendedores = "vendedores";
	public static String empresapadrao = "empresapadrao";
	/**
	 * Bundle key for the mode: 1 means the form is for a new record and 2 means it edits the
	 * cursor's current row. salvarRegistro also accepts 3 for delete, but that value is never
	 * stored here.
	 */
	public static String insertUpdateDelete = "insertUpdateDelete";


	/**
	 * Returns the live Bundle itself, so callers see later changes to the spinner lists and the
	 * mode.
	 */
	public Bundle getBundleValores() {
		return bundleValores;
	}

	/**
	 * Returns the current user cursor; obterRegistro closes it and swaps in a new one on each
	 * refresh, so a held reference can go stale.
	 */
	public Cursor getCursor() {
		return cursor;
	}

	public CadastroUsuariosProcurarFragmentEvent getCadastroUsuariosProcurarFragmentEvent() {
		return cadastroUsuariosProcurarFragmentEvent;
	}

	/**
	 * Until this is set, popularLista still queries but fills no list.
	 */
	public void setCadastroUsuariosProcurarFragmentEvent(
			CadastroUsuariosProcurarFragmentEvent cadastroUsuariosProcurarFragmentEvent) {
		this.cadastroUsuariosProcurarFragmentEvent = cadastroUsuariosProcurarFragmentEvent;
	}

	public CadastroUsuariosCadastroFragmentEvent getCadastroUsuariosCadastroFragmentEvent() {
		return cadastroUsuariosCadastroFragmentEvent;
	}

	/**
	 * Several methods use this provider without a null check, so it has to be set before they run.
	 */
	public void setCadastroUsuariosCadastroFragmentEvent(
			CadastroUsuariosCadastroFragmentEvent cadastroUsuariosCadastroFragmentEvent) {
		this.cadastroUsuariosCadastroFragmentEvent = cadastroUsuariosCadastroFragmentEvent;
	}

	public CadastroUsuariosPermissoesFragmentEvent getCadastroUsuariosPermissoesFragmentEvent() {
		return cadastroUsuariosPermissoesFragmentEvent;
	}

	/**
	 * Every use of this provider in this class is null-checked, so the permissions tab can be
	 * absent and saving still works.
	 */
	public void setCadastroUsuariosPermissoesFragmentEvent(
			CadastroUsuariosPermissoesFragmentEvent cadastroUsuariosPermissoesFragmentEvent) {
		this.cadastroUsuariosPermissoesFragmentEvent = cadastroUsuariosPermissoesFragmentEvent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cadastro_clientes);
		// The timeout instance is restarted in onUserInteraction on each user touch.
		timeout = TimeOut.getInstancia(this);
		context = this;

		bundleValores = new Bundle();
		db = DataBaseManager.getDb();
		Cursor cursorEmpresas = null;
		SQLiteDatabase banco = null;
		try {
			List<String> empresas = new ArrayList<String>();
			Map<String, Integer> cdEmpresas = new HashMap<String, Integer>();
			// The company list is read once here; it feeds the permissions tab's default-company
			// spinner through the Bundle.
			banco = db.getReadableDatabase();
			banco.beginTransaction();
			cursorEmpresas = banco.query(
					"TTEMPRESA", 
					new String[]{"CDEMPRESA","IDFANTASIA"}, 
					null, null, null, null, 
					"IDFANTASIA");
			// With no company rows the user is told and sent back through alertSair, and the empty
			// list and map are still stored below.
			if(cursorEmpresas.getCount()!=0){
				cursorEmpresas.moveToFirst();
				int cdItem=1;
				// Position 0 is a blank placeholder, so the real companies start at position 1 and
				// line up with cdItem.
				empresas.add("  ");
				do {
					String nmEmpresa = cursorEmpresas.getString(cursorEmpresas.getColumnIndex("IDFANTASIA"));
					if(nmEmpresa!=null){
						empresas.add(nmEmpresa);
						int cdEmpresa = cursorEmpresas.getInt(cursorEmpresas.getColumnIndex("CDEMPRESA"));
						// The key combines the spinner position with the name so that equal names
						// stay distinct, e.g. companies "Alfa"(12) and "Beta"(4) give the list ["
						// ","Alfa","Beta"] and the map {"1Alfa":12, "2Beta":4}. Rows with a null
						// name are skipped and do not advance cdItem.
						cdEmpresas.put(String.valueOf(cdItem)+nmEmpresa, cdEmpresa);
						cdItem++;
					}
				} while (cursorEmpresas.moveToNext());
			}else
				alertSair("Alerta:", "Nenhuma empresa importada.");
			bundleValores.putSerializable(empresapadrao, (Serializable) empresas);
			bundleValores.putSerializable(cdempresapadrao, (Serializable) cdEmpresas);
			banco.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
			alert("Aviso:", "Você deverá importar as empresas.");
			voltar();
		}finally{
			// Ends the transaction on success and failure alike; setTransactionSuccessful is only
			// reached when no exception was thrown.
			db.endTransaction(banco);
		}

		// Fecha o cursor
		db.closeCursor(cursorEmpresas);

		// Lista dos fragmentos
		fragmentos = new ArrayList<String>();

		fragmentos.add(CadastroUsuariosProcurarFragment.class.getName());
		fragmentos.add(CadastroUsuariosCadastroFragment.class.getName());
		fragmentos.add(CadastroUsuariosPermissoesFragment.class.getName());

		// The pager builds its fragments from the class names in the list, in the same order as
		// titulos.
		adapter =  new ViewPagerAdapter(context,getSupportFragmentManager(),titulos,numTabs,fragmentos,null);
		pager = (ViewPagerExtra)findViewById(R.id.viewPager);
		pager.setAdapter(adapter);

		if(fragmentoTab != 0)
			pager.setCurrentItem(fragmentoTab,false);

		tabs = (SlidingTabLayout) findViewById(R.id.tabs);

		tabs.setDistributeEvenly(true);

		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			// Cor da aba
			@Override
			public int getIndicatorColor(int position) {
				return CadastroUsuarios.this.getResources().getColor(R.color.tabsScrollColor);
			}
			// Remove linha entre as abas
			public int getDividerColor(int position) {
				// Returning 0, a fully transparent color, hides the line between tabs.
				return 0;
			}

		});

		// Seta view pager para as abas
		tabs.setViewPager(pager);

		// Tracks the visible tab in tabAtual each time the page changes.
		ViewPager.SimpleOnPageChangeListener listenerPagina = new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				tabAtual = position;
				Log.v(TAG, "Foi para tab "+position+".");

			}};
			tabs.setOnPageChangeListener(listenerPagina);

			// Inicia botões
			
			// Botão NOVO
			imageButtonNovo = (ImageButton) findViewById(R.id.imageButtonNovo);
			imageButtonNovo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					Log.v(TAG, "Clicou no botão novo.");
					novoRegistro();
				}
			});

			// Botão SALVAR
			imageButtonSalvar = (ImageButton) findViewById(R.id.imageButtonSalvar);
			imageButtonSalvar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					Log.v(TAG, "Clicou no botão salvar.");
					// The mode in the Bundle chooses insert or update. On success the screen
					// returns to update mode and the search tab, whose list salvarRegistro has
					// already refreshed.
					if(salvarRegistro(bundleValores.getInt(insertUpdateDelete))){
						bundleValores.putInt(insertUpdateDelete, 2);
						pager.setCurrentItem(0);
					}
				}
			});

			// Botão EXCLUIR
			imageButtonExcluir = (ImageButton) findViewById(R.id.imageButtonExcluir);
			imageButtonExcluir.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.v(TAG, "Clicou no botão excluir.");
					excluirDadosConfirmDialog();
				}
			});

			// Botão ANTERIOR
			imageButtonAnterior = (ImageButton) findViewById(R.id.imageButtonAnterior);
			imageButtonAnterior.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.v(TAG, "Clicou no botão registro anterior.");
					anterior();
				}
			});

			// Botão PROXIMO
			imageButtonProximo = (ImageButton) findViewById(R.id.imageButtonProximo);
			imageButtonProximo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.v(TAG, "Clicou no botão próximo registro.");
					proximo();
				}
			});

			// Botão PROCURAR
			imageButtonProcurar = (ImageButton) findViewById(R.id.imageButtonProcurar);
			imageButtonProcurar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.v(TAG, "Clicou no botão procurar.");
					menuLocalizarAction();
					// The search popup only sets the list once the user confirms, so the buttons
					// are re-evaluated here and again inside popularLista.
					ativaDesativaBotoes();
				}
			});

			// Botão HOME
			imageButtonHome = (ImageButton) findViewById(R.id.imageButtonHome);
			imageButtonHome.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.v(TAG, "Clicou no botão home.");
					telaInicial();
				}
			});

			// Ativa desativa botões para não deixar o usuario avançar um registro que não existe
			ativaDesativaBotoes();

	}
	@Override
	protected void onDestroy() {
		// Closes the user cursor; the vendor and company cursors are closed where they are opened.
		closeALL();
		super.onDestroy();
	}

	/**
	 * Evento do botão novo o mesmo prepara a insersão de um novo registro
	 */
	private void novoRegistro(){
		// Shows the form tab first, then clears both form tabs.
		pager.setCurrentItem(1);
		novoRegistroTab1();
		novoRegistroTab3();
		// The spinner is reloaded with active vendors that have no user yet. Its finally block
		// calls popularLista, and obterRegistro there resets the mode to 2 whenever users exist,
		// so the mode must be set to 1 after this call.
		populateSpinnerVendedores(true,true);
		bundleValores.putInt(insertUpdateDelete, 1);
	}

	/**
	 * Popula Spinner de lista de vendedores
	 */
	@SuppressWarnings("unchecked")
	public void populateSpinnerVendedores(boolean vendedoresAtivos,boolean trazerVendedoresSemUsuario){
		Cursor cursor = null;
		SQLiteDatabase banco = null;
		// The filter is built from the two flags: active only adds V.ATIVO=1, and without-user
		// adds a NOT IN subquery over the user table. With both false the where stays null and
		// every vendor is listed.
		String where = null;
		if(vendedoresAtivos)
			where = "V."+Vendedor.ATIVO+"=1";
		if(trazerVendedoresSemUsuario){
			if(where!=null)
				where+=" AND ";
			else
				where = "";
			where += "V."+Vendedor.CODIGO+" NOT IN (SELECT U."+Usuario.CDVENDEDOR+" FROM "+Usuario.TABELA+" U)";
		}
		try {
			List<String> vendedores = new ArrayList<String>();
			Map<String, Integer> cdVendedores = new HashMap<String, Integer>();
			// Closes the activity's user cursor before querying; the finally block rebuilds it
			// through popularLista.
			db.closeCursor(this.cursor);
			banco = db.getReadableDatabase();
			banco.beginTransaction();
			// This local cursor shadows the field, so the vendor rows never replace the user
			// cursor.
			cursor = banco.query(
					Vendedor.TABELA+" V", 
					new String[]{Vendedor.CODIGO,Vendedor.NOME}, 
					where, null, null, null, 
					Vendedor.NOME);
			if(cursor.getCount()!=0){
				cursor.moveToFirst();
				int cdItem=1;
				// Same layout as the company spinner: a blank entry at position 0, and map keys
				// made of position plus name.
				vendedores.add("  ");
				do {
					String nmVendedor = cursor.getString(cursor.getColumnIndex(Vendedor.NOME));
					if(nmVendedor!=null){
						vendedores.add(nmVendedor);
						int cdVendedor = cursor.getInt(cursor.getColumnIndex(Vendedor.CODIGO));
						cdVendedores.put(String.valueOf(cdItem)+nmVendedor, cdVendedor);
						cdItem++;
					}
				} while (cursor.moveToNext());
			}else{
				// No vendors outside insert mode means users cannot be created, so the screen is
				// left. In insert mode the list and form are refreshed and only a notice is shown.
				if(bundleValores.getInt(insertUpdateDelete)!=1)
					alertSair("Alerta:", "Nenhum vendedor encontrado para criar usuários.");
				else{
					popularLista(null);
					visualizarRegistroTab1();
					visualizarRegistroTab3();
					alert("Aviso:", "Nenhum vendedor encontrado para criar usuários.");
				}
			}
			banco.setTransactionSuccessful();
			db.endTransaction(banco);
			// Stored after the transaction, so even an empty result replaces the previous vendor
			// list and map.
			bundleValores.putSerializable(CadastroUsuarios.vendedores, (Serializable) vendedores);
			bundleValores.putSerializable(CadastroUsuarios.cdvendedores, (Serializable) cdVendedores);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
			// Ends the transaction directly, because in this method db.endTransaction is only
			// called on the success path.
			if(banco!=null)
				banco.endTransaction();
			if(bundleValores.getInt(insertUpdateDelete)!=1){
				alert("Aviso:", "Você deverá primeiro importa os vendedores.");
				voltar();
			}else{
				popularLista(null);
				visualizarRegistroTab1();
				visualizarRegistroTab3();
			}
		}finally{
			// Runs on every path: the user list is requeried, and the spinner adapter is rebuilt
			// from the Bundle.
			db.closeCursor(cursor);
			popularLista(null);
			@SuppressWarnings("rawtypes")
			ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,(ArrayList<String>)bundleValores.getSerializable(vendedores));
			cadastroUsuariosCadastroFragmentEvent.getSpinnerVendedor().setAdapter(adapter);
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Each touch or key event restarts the inactivity timer.
		timeout.reiniciar(this);
	}
	
	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		// Back always leaves for the settings screen instead of the default back behaviour.
		voltar();
	}
	
	/**
	 * Confirmação para saida
	 */
	private void alertSair(String titulo,String mensagem){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titulo);
		builder.setMessage(mensagem);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog has only this button, so acknowledging it always leaves the screen.
				voltar();
			}
		});
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_navegacao_dados, menu);
		return true;
	}

	/**
	 * Implementa as opções do menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// primeiro
		if (id == R.id.primeiro){
			Log.v(TAG, "Clicou no menu primeiro registro.");
			// Both menu items fall through to the superclass afterwards.
			primeiro();
		}
		// ultimo
		else if(id == R.id.ultimo){
			Log.v(TAG, "Clicou no menu ultimo registro.");
			ultimo();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Volta para tela de configurações do sistema
	 */
	protected void voltar(){
		// The cursor is closed before the settings screen starts, and finish removes this activity
		// from the back stack.
		closeALL();
		Intent intent = new Intent(this, ConfiguracoesSistemaActivity.class);
		startActivity(intent);
		finish();
	}
	


	/**
	 * Prepara a view para a inserção de um novo registro
	 */
	protected void novoRegistroTab1(){
		// Selection 0 is the blank placeholder, which salvarRegistro rejects as no vendor chosen.
		cadastroUsuariosCadastroFragmentEvent.getSpinnerVendedor().setSelection(0);
		cadastroUsuariosCadastroFragmentEvent.getEditTextUserLogin().setText("");
		cadastroUsuariosCadastroFragmentEvent.getEditTextUserSenha().setText("");
		cadastroUsuariosCadastroFragmentEvent.getEditTextUserNome().setText("");
		// A new user defaults to the fantasia-name option, matching preference value 1 in
		// salvarRegistro.
		cadastroUsuariosCadastroFragmentEvent.getRadioGroupIdfantasiaNmRazao().check(R.id.radioIdfantasia);
	}
	
	/**
	 * Prepara a view para a inserção de um novo registro
	 */
	protected void novoRegistroTab3(){
		// The permissions tab may not exist yet; if it does not, its fields are simply left
		// untouched.
		if(cadastroUsuariosPermissoesFragmentEvent!=null){
			cadastroUsuariosPermissoesFragmentEvent.getCheckBoxAlteraCondPgtoComFatAtraso().setChecked(false);
			cadastroUsuariosPermissoesFragmentEvent.getCheckBoxAlteraCondPgto().setChecked(false);
			cadastroUsuariosPermissoesFragmentEvent.getCheckBoxVendTodosClientes().setChecked(false);
			// Position 0 is the blank company entry, so no default company is chosen.
			cadastroUsuariosPermissoesFragmentEvent.getSpinnerEmpresaPadrao().setSelection(0);
		}
	}	
	
	/**
	 * Leva para o primeiro registro encontrado
	 */
	private void primeiro(){
		// The four navigation methods share one pattern: move the cursor, redisplay both tabs,
		// switch to update mode, and leave the search tab for the form. A move that is already at
		// its limit does nothing.
		if(!cursor.isFirst()){
			cursor.moveToFirst();
			visualizarRegistroTab1();
			visualizarRegistroTab3();
			bundleValores.putInt(insertUpdateDelete, 2);
			// Stays on the current form tab if one is already visible.
			if(pager.getCurrentItem()==0)
				pager.setCurrentItem(1);
		}
	}
	/**
	 * Leva para o proximo registro encontrado
	 */
	private void proximo(){
		// Next stops at the last row, where ativaDesativaBotoes has also disabled the button.
		if(!cursor.isLast()){
			cursor.moveToNext();
			visualizarRegistroTab1();
			visualizarRegistroTab3();
			bundleValores.putInt(insertUpdateDelete, 2);
			if(pager.getCurrentItem()==0)
				pager.setCurrentItem(1);
		}
	}

	/**
	 * Leva para o registro anterior encontrado
	 */
	private void anterior(){
		// Previous stops at the first row.
		if(!cursor.isFirst()){
			cursor.moveToPrevious();
			visualizarRegistroTab1();
			visualizarRegistroTab3();
			bundleValores.putInt(insertUpdateDelete, 2);
			if(pager.getCurrentItem()==0)
				pager.setCurrentItem(1);
		}
	}
	/**
	 * Leva para o ultimo registro encontrado
	 */
	private void ultimo(){
		// Last is reached from the menu only.
		if(!cursor.isLast()){
			cursor.moveToLast();
			visualizarRegistroTab1();
			visualizarRegistroTab3();
			bundleValores.putInt(insertUpdateDelete, 2);
			if(pager.getCurrentItem()==0)
				pager.setCurrentItem(1);
		}
	}

	/**
	 * Fecha todos os recursos alocados para a classe
	 */
	private void closeALL() {
		try {
			// Errors while closing are logged and ignored so that leaving the screen continues.
			db.closeCursor(cursor);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
		}
	}

	/**
	 * Chama classe principal 
	 */
	private void telaInicial(){
		closeALL();
		Intent intent = new Intent(CadastroUsuarios.this,CommerceMobileActivity.class);
		// Finishing before starting the main activity leaves no copy of this screen behind it.
		finish();
		startActivity(intent);
	}
	
	/**
	 * Preenche view dos registros encontrados
	 */
	@SuppressWarnings("unchecked")
	public void visualizarRegistroTab1(){
		if(cadastroUsuariosCadastroFragmentEvent != null){
			// In insert mode or with no rows the form is left as it is, so a new entry being typed
			// is not overwritten.
			if(cursor.getCount()!=0 && bundleValores.getInt(CadastroUsuarios.insertUpdateDelete)!=1){
				int cdVendedor = cursor.getInt(
						cursor.getColumnIndex(Usuario.CDVENDEDOR));
				// Selects the vendor spinner entry whose mapped code equals this row's vendor
				// code.
				Utils.getSetSelectionSpinner(
						cadastroUsuariosCadastroFragmentEvent.getSpinnerVendedor(), 
						(Map<String, Integer>) bundleValores.getSerializable(CadastroUsuarios.cdvendedores), 
						cdVendedor);
				String login = cursor.getString(
						cursor.getColumnIndex(Usuario.LOGIN));
				cadastroUsuariosCadastroFragmentEvent.getEditTextUserLogin().setText(login);
				String senha = cursor.getString(
						cursor.getColumnIndex(Usuario.SENHA));
				// The stored password is passed through DCcriptografia.desCriptografar with 5
				// before it is shown; salvarRegistro applies criptografar with the same 5 when
				// saving.
				cadastroUsuariosCadastroFragmentEvent.getEditTextUserSenha().setText(DCcriptografia.desCriptografar(senha, 5));
				String nome = cursor.getString(
						cursor.getColumnIndex(Usuario.NMUSUARIO));
				cadastroUsuariosCadastroFragmentEvent.getEditTextUserNome().setText(nome);
				int fgPrefNmCliente = cursor.getInt(
						cursor.getColumnIndex(Usuario.FGPREFNMCLIENTE));
				// Checks the default first, so any value other than 2, including 0 or null, shows
				// the fantasia option.
				cadastroUsuariosCadastroFragmentEvent.getRadioGroupIdfantasiaNmRazao().check(R.id.radioIdfantasia);
				if(fgPrefNmCliente == 2)
					cadastroUsuariosCadastroFragmentEvent.getRadioGroupIdfantasiaNmRazao().check(R.id.radioNmrazao);	
			}
		}
		// Called outside the null check, so the buttons follow the cursor even when the form tab
		// does not exist.
		ativaDesativaBotoes();
	}

	/**
	 * Ativa ou desativa botões para nao deixar o usuario avançar um registro que não existe
	 */
	private void ativaDesativaBotoes() {
		// The buttons are null until onCreate assigns them, so earlier calls do nothing.
		if (imageButtonExcluir != null && imageButtonAnterior != null && imageButtonProximo != null){
			if (cursor != null && cursor.getCount() != 0) {
				imageButtonExcluir.setEnabled(true);
				// With one row both navigation buttons are off. With more, previous is off only on
				// the first row and next only on the last, e.g. with 3 rows at position 1 both are
				// enabled.
				if (cursor.getCount() > 1) {
					if (cursor.isFirst())
						imageButtonAnterior.setEnabled(false);
					else
						imageButtonAnterior.setEnabled(true);
					if (cursor.isLast())
						imageButtonProximo.setEnabled(false);
					else
						imageButtonProximo.setEnabled(true);
				} else {
					imageButtonAnterior.setEnabled(false);
					imageButtonProximo.setEnabled(false);
				}
			} else {
				// A null or empty cursor turns off delete as well, since there is no record to act
				// on.
				imageButtonExcluir.setEnabled(false);
				imageButtonAnterior.setEnabled(false);
				imageButtonProximo.setEnabled(false);
			}
		}
	}

	/**
	 * Alerta
	 */
	public void alert(String titulo,String mensagem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titulo);
		builder.setMessage(mensagem);
		// A null listener means OK only closes the dialog, unlike alertSair.
		builder.setNeutralButton("OK", null);
		builder.show();
	}
	/**
	 * Atualiza view da lista dos registros encontrados.
	 */
	public void popularLista(String intemConsult) {
		// Requeries first, so even without the search tab the cursor and mode are refreshed.
		cursor = obterRegistro(intemConsult);
		if(cadastroUsuariosProcurarFragmentEvent!=null){
			List<Map<String, String>> listUserData = new ArrayList<Map<String, String>>();
			try {
				if (cursor.getCount() != 0){
					// obterRegistro has already moved to the first row, so the do-while starts
					// with row 0 and walks every row.
					do{
						Map<String, String> mapValuesUser = new HashMap<String, String>(2);
						mapValuesUser.put("title",cursor.getString(cursor.getColumnIndex(Usuario.LOGIN)));
						mapValuesUser.put("dados",cursor.getString(cursor.getColumnIndex(Usuario.NMUSUARIO)));
						listUserData.add(mapValuesUser);
					}while(cursor.moveToNext());
					// List positions match cursor positions, since each row adds exactly one
					// entry.
					cadastroUsuariosProcurarFragmentEvent.getListUser().setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
							Log.v(TAG, "Clicou na lista de usuários na posição " + pos + ".");
							pager.setCurrentItem(1);
							// Coming from insert mode, the spinner is reloaded with all vendors so
							// the chosen user's vendor can be shown. That reload requeries the
							// cursor, so the position is applied afterwards.
							if(bundleValores.getInt(insertUpdateDelete)==1){
								populateSpinnerVendedores(false,false);
								bundleValores.putInt(insertUpdateDelete, 2);
							}
							// Moves the cursor to the clicked row so both tabs show that user.
							cursor.moveToPosition(pos);
							visualizarRegistroTab1();
							visualizarRegistroTab3();
						}
					});
					SimpleAdapter adapter = new SimpleAdapter(this, listUserData, R.layout.simple_list_item_custom_1,
							new String[] { "title", "dados" },
							new int[] { R.id.text1, R.id.text2 });
					cadastroUsuariosProcurarFragmentEvent.getListUser().setAdapter(adapter);
				}else{
					String[] clientes ={"Nenhum Usuário Cadastrado"} ;
					// A single placeholder row is shown and no click listener is set for it.
					cadastroUsuariosProcurarFragmentEvent.getListUser().setAdapter(new ArrayAdapter<String>(this,R.layout.menu_visualizar_dados_linha, clientes));
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(),e);
			} finally {
				// irá voltar para o primeiro registro encontrado 
				// após inserir valores dentro do listUserData
				cursor.moveToFirst();
				// Ativa ou desativa os botões de anterior e proximo
				ativaDesativaBotoes();
			}
		}
	}

	/**
	 * Procura no banco de dados os registros conforme a pesquisa passada
	 */
	public Cursor obterRegistro(String intemConsult) {
		// With a null term there is no filter and every user is returned, up to the limit below.
		String where = null;
		String[] args = null;
		if (intemConsult != null){
			where = Usuario.CODIGO 	
					+ " LIKE ? OR "
					+  Usuario.LOGIN
					+ " LIKE ? OR "
					+  Usuario.SENHA
					+ " LIKE ? OR "
					+  Usuario.NMUSUARIO
					+ " LIKE ?";
			// Wraps the term for a contains match, e.g. "ana" becomes "%ana%" and is tested
			// against code, login, password and name.
			String termo = "%" + intemConsult + "%";
			args = new String[]{termo, termo, termo, termo};
		}
		// Closes the previous user cursor, because the field is replaced here.
		db.closeCursor(cursor);
		SQLiteDatabase banco = db.getReadableDatabase();
		banco.beginTransaction();
		cursor = banco.query(
				Usuario.TABELA, 
				null, 
				where, args, null, null, "1 LIMIT 150");
		if (cursor.getCount() != 0){
			cursor.moveToFirst();
			// Rows mean the form edits the first one; no rows switches to insert mode.
			bundleValores.putInt(insertUpdateDelete, 2);
		}else
			bundleValores.putInt(insertUpdateDelete, 1);
		banco.setTransactionSuccessful();
		db.endTransaction(banco);
		return cursor;
	}
	
	/**
	 * Confirma antes de excluir o registro
	 */
	private void excluirDadosConfirmDialog(){
		new ConfirmDialog(this,"Deseja realmente excluir este registro?","Sim","Não"){
			@Override
			public void yesOption() {
				Log.v(TAG, "Clicou no botão sim.");
				// Delete goes through salvarRegistro with operation 3 and acts on the cursor's
				// current row.
				salvarRegistro(3);
			}
			@Override
			public void noOption() {
				Log.v(TAG, "Clicou no botão não.");
			}
		}.show();
	}

	/**
	 * Ação do botão procurar
	 */
	private void menuLocalizarAction(){
		// Leaves insert mode and shows the search tab before the search popup opens.
		bundleValores.putInt(insertUpdateDelete, 2);
		pager.setCurrentItem(0);
		new PopupInputText(this,"Localizar Usuários"){
			@Override
			public void action(String string) {
				Log.v(TAG, "Clicou no botão ok.");
				Log.v(TAG, "Digitou: " + string + ".");
				// The typed text becomes the LIKE filter; an empty string matches every row
				// through "%%".
				popularLista(string);
			}
			@Override
			public void dimiss() {
				Log.v(TAG, "Clicou no botão cancelar.");
			}
		}.show();
	}
	
	/**
	 * Popula o campo do nome do usuário automáticamente com o nome do vendedor 
	 */
	public void setUserOnVendedor(String nmvendedor){
		if(nmvendedor!=null){
			// The login is the first word of the vendor name in lower case, e.g. "FULANO DE TAL"
			// gives "fulano", and a one-word name is used whole, lower-cased.
			// Utils.removerCaracterEspecial is applied to it, while the name field gets the full
			// text.
			String temp[] = nmvendedor.split(" ");
			String username = null;
			if(temp.length>1)
				username = temp[0].toLowerCase();
			else
				username = nmvendedor.toLowerCase();
			if(username!=null)
				cadastroUsuariosCadastroFragmentEvent.getEditTextUserLogin().setText(Utils.removerCaracterEspecial(username));
			cadastroUsuariosCadastroFragmentEvent.getEditTextUserNome().setText(nmvendedor);
			// Focus moves to the password field, the one value not derived from the vendor.
			cadastroUsuariosCadastroFragmentEvent.getEditTextUserSenha().requestFocus();
		}
	}
	
	/**
	 * Salva no banco de dados o que foi preenchido pelo usuario.
	 */
	@SuppressWarnings("unchecked")
	private boolean salvarRegistro(int operacao) {
		Usuario usuario = BeanFactory.createUsuario();
		// Delete skips reading the form; the empty Usuario is only needed for the other two
		// operations.
		if(operacao!=3){
			int cdVendedor = 0;
			// Inserting needs the form tab. Without it the pager moves to tab 2, which creates
			// that tab's neighbours, and the save is refused.
			if(operacao == 1 && getCadastroUsuariosCadastroFragmentEvent()==null){
				pager.setCurrentItem(2);
				alert("Erro:", "O cadastro de usuário deve estar completo.");
				return false;
			}
			if(getCadastroUsuariosCadastroFragmentEvent()!=null){
				cdVendedor = Utils.getCodItemSpinnerSelected(
						getCadastroUsuariosCadastroFragmentEvent().getSpinnerVendedor(), 
						(Map<String, Integer>) bundleValores.getSerializable(CadastroUsuarios.cdvendedores));
				// -1 is taken as no vendor, e.g. the blank placeholder entry at position 0.
				if(cdVendedor == -1){
					alert("Erro:", "Selecione um vendedor.");
					return false;
				}
				String login = getCadastroUsuariosCadastroFragmentEvent().getEditTextUserLogin().getText().toString();
				String senha = getCadastroUsuariosCadastroFragmentEvent().getEditTextUserSenha().getText().toString();
				String nome = getCadastroUsuariosCadastroFragmentEvent().getEditTextUserNome().getText().toString();
				SQLiteDatabase banco = null;
				Cursor cursor = null;
				boolean loginValido = true;
				// Checks that the login is unique before writing. On update the current row's code
				// is excluded, so saving a user with its own login passes.
				if(operacao==1 || operacao==2){
					try {
						banco = db.getReadableDatabase();
						banco.beginTransaction();
						String where = Usuario.LOGIN+"=?";
						if(operacao==2)
							where += " AND "+Usuario.CODIGO+"<>"+String.valueOf(this.cursor.getInt(this.cursor.getColumnIndex(Usuario.CODIGO)));
						cursor = banco.query(Usuario.TABELA, 
								new String[]{Usuario.CODIGO},
								where, new String[]{login}, null, null, null);
						// A duplicate clears the login field and refocuses it, and the save stops.
						if(cursor.getCount()!=0){
							alert("Erro:", "Este login já existe.");
							getCadastroUsuariosCadastroFragmentEvent().getEditTextUserLogin().setText("");
							getCadastroUsuariosCadastroFragmentEvent().getEditTextUserLogin().requestFocus();
							loginValido = false;
						}
						banco.setTransactionSuccessful();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(),e);
						alert("Erro:", "Não foi possivel validar o login.");
						loginValido = false;
					}finally{
						db.closeCursor(cursor);
						db.endTransaction(banco);
					}
				}
				if(loginValido){
					// Value 1 is the fantasia-name preference and 2 the razao-name one, matching
					// how visualizarRegistroTab1 reads it back.
					int prefernciaNmCliente = 1;
					if(getCadastroUsuariosCadastroFragmentEvent().getRadioGroupIdfantasiaNmRazao().getCheckedRadioButtonId() == R.id.radioNmrazao)
						prefernciaNmCliente = 2;
					usuario.setCdvendedor(cdVendedor);
					usuario.setLogin(login);
					// The password is stored through DCcriptografia.criptografar with 5.
					usuario.setSenha(DCcriptografia.criptografar(senha, 5));
					usuario.setNmusuario(nome);
					usuario.setFgprefnmcliente(prefernciaNmCliente);
				}else
					return false;
			}
			if(getCadastroUsuariosPermissoesFragmentEvent()!=null){
				// Each checkbox is stored as 1 when checked and 2 when not.
				usuario.setFgalteracondpgto(
						getCadastroUsuariosPermissoesFragmentEvent().getCheckBoxAlteraCondPgto().isChecked()?1:2);
				usuario.setFgalteracondpgtofat(
						getCadastroUsuariosPermissoesFragmentEvent().getCheckBoxAlteraCondPgtoComFatAtraso().isChecked()?1:2);
				usuario.setFgvendtodcli(
						getCadastroUsuariosPermissoesFragmentEvent().getCheckBoxVendTodosClientes().isChecked()?1:2);
				int cdEmpresa = Utils.getCodItemSpinnerSelected(
						getCadastroUsuariosPermissoesFragmentEvent().getSpinnerEmpresaPadrao(), (Map<String, Integer>)bundleValores.getSerializable(CadastroUsuarios.cdempresapadrao));
				// With no company chosen the field is not set on the bean.
				if(cdEmpresa!=-1)
					usuario.setCdempresapadrao(cdEmpresa);
			}else if(operacao == 1){
				// A new user saved without the permissions tab still gets the flag stored as 2.
				usuario.setFgalteracondpgto(2);
			}
		}
		SQLiteDatabase banco = null;
		try {
			banco = db.getWritableDatabase();
			banco.beginTransaction();
			if(operacao == 1){
				// getUserInsert and getUserUpdate are called on the bean before getAsContentValues
				// builds the values that are written.
				usuario.getUserInsert();
				if(banco.insert(Usuario.TABELA, null,usuario.getAsContentValues())==-1){
					alert("Erro:", "Não foi possível salvar o registro.");
					banco.setTransactionSuccessful();
					return false;
				}else{
					Utils.toastDC(this, "Registro inserido com sucesso!", Toast.LENGTH_LONG).show();
				}

			}else if(operacao == 2){
				usuario.getUserUpdate();
				// Here cursor is the activity field, so the row updated is the one currently
				// shown.
				int idCliente = cursor.getInt(cursor.getColumnIndex(Usuario.CODIGO));
				if(banco.update(Usuario.TABELA,usuario.getAsContentValues(), Usuario.CODIGO+"="+String.valueOf(idCliente), null)==0){
					alert("Erro:", "Não foi possível atualizar o registro.");
					banco.setTransactionSuccessful();
					return false;
				}else{
					Utils.toastDC(this, "Registro atualizado com sucesso!", Toast.LENGTH_LONG).show();
				}
			}else if(operacao == 3){
				// Counted before deleting, so 1 means the table is now empty and the screen
				// switches to a blank new-record form.
				int qtReg = this.cursor.getCount();
				int idCliente = cursor.getInt(cursor.getColumnIndex(Usuario.CODIGO));
				if(banco.delete(Usuario.TABELA, Usuario.CODIGO+"="+String.valueOf(idCliente), null)==0){
					alert("Erro:", "Não foi possível remover o registro.");
					banco.setTransactionSuccessful();
					return false;
				}else{
					Utils.toastDC(this, "Registro removido com sucesso!", Toast.LENGTH_LONG).show();
					// Não deixa a lista ficar zerada (recomeça a lista nos campos)
					if(qtReg==1)
						novoRegistro();
				}
			}
			banco.setTransactionSuccessful();
		} catch (Exception e) {
			alert("Erro:", "Não foi possível salvar o registro.");
			Log.e(TAG, e.getMessage(),e);
			return false;
		}finally{
			db.endTransaction(banco);
		}
		// After any successful write the vendor spinner is reloaded with active vendors, the user
		// list is requeried and the form is redrawn from the first row.
		populateSpinnerVendedores(true,false);
		popularLista(null);
		visualizarRegistroTab1();
		visualizarRegistroTab3();
		return true;
	}
	
	/**
	 * Preenche view dos registros encontrados
	 */
	@SuppressWarnings("unchecked")
	public void visualizarRegistroTab3(){
		if(cadastroUsuariosPermissoesFragmentEvent != null){
			// As with the form tab, insert mode or an empty cursor leaves these widgets untouched.
			if(bundleValores.getInt(CadastroUsuarios.insertUpdateDelete)!=1
					&& cursor.getCount()!=0){
				int fgalteracondpgto = cursor.getInt(
						cursor.getColumnIndex(Usuario.FGALTERACONDPGTO));
				getCadastroUsuariosPermissoesFragmentEvent().getCheckBoxAlteraCondPgto().setChecked(fgalteracondpgto==1?true:false);
				int fgalteracondpgtofat = cursor.getInt(
						cursor.getColumnIndex(Usuario.FGALTERACONDPGTOFAT));
				getCadastroUsuariosPermissoesFragmentEvent().getCheckBoxAlteraCondPgtoComFatAtraso().setChecked(fgalteracondpgtofat==1?true:false);
				int fgvendtodcli = cursor.getInt(
						cursor.getColumnIndex(Usuario.FGVENDTODCLI));
				getCadastroUsuariosPermissoesFragmentEvent().getCheckBoxVendTodosClientes().setChecked(fgvendtodcli==1?true:false);
				int cdempresa = cursor.getInt(
						cursor.getColumnIndex(Usuario.CDEMPRESAPADRAO));
				// Company code 0 selects the blank entry; any other code is found through the
				// company map.
				if(cdempresa!=0)
					Utils.getSetSelectionSpinner(
						getCadastroUsuariosPermissoesFragmentEvent().getSpinnerEmpresaPadrao(), 
						(Map<String, Integer>) bundleValores.getSerializable(CadastroUsuarios.cdempresapadrao), 
						cdempresa);
				else
					getCadastroUsuariosPermissoesFragmentEvent().getSpinnerEmpresaPadrao().setSelection(0);
			}
		}
	}
	
	/**
	 * Widgets the permissions tab exposes to this activity; the tab registers it with
	 * setCadastroUsuariosPermissoesFragmentEvent.
	 */
	public interface CadastroUsuariosPermissoesFragmentEvent{
		public CheckBox getCheckBoxAlteraCondPgtoComFatAtraso();
		public CheckBox getCheckBoxAlteraCondPgto();
		public CheckBox getCheckBoxVendTodosClientes();
		public Spinner getSpinnerEmpresaPadrao();
	}
	/**
	 * Widgets the user form exposes; salvarRegistro reads them and the view methods fill them.
	 */
	public interface CadastroUsuariosCadastroFragmentEvent{
		public Spinner getSpinnerVendedor();
		public RadioGroup getRadioGroupIdfantasiaNmRazao();
		public EditText getEditTextUserLogin();
		public EditText getEditTextUserSenha();
		public EditText getEditTextUserNome();
	}
	
	/**
	 * Exposes the search tab's list, which popularLista fills and gives a click listener.
	 */
	public interface CadastroUsuariosProcurarFragmentEvent{
		public ListView getListUser();
	}
}
