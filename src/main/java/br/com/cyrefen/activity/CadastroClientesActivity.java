/*
 * Runs the client registration screen as a four-tab pager (Procurar, Cliente, Endereço, Produtos)
 * over one SQLite cursor that holds the filtered clients joined to their main address. onCreate
 * loads the lookup lists (states, payment conditions, activity branches) into the shared Bundle
 * bundleValores, builds the pager and opens the cursor through obterRegistro. Navigation moves the
 * cursor and calls visualizarRegistroTab1/Tab2 and populateTableLayout, which copy the current row
 * into widgets that the tab fragments expose through the nested interfaces. salvarRegistro
 * validates those widgets, then inserts, updates or deletes according to the mode kept under
 * insertUpdateDelete (1, 2, 3). A retained WebRequestFragment runs a CNPJ lookup, and
 * onPostExecute writes its JSON reply into the forms.
 */
package br.com.cyrefen.activity;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Cidade;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.CondicaoPgto;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.Estado;
import br.com.cyrefen.bean.MargemCliente;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.RamoAtividade;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.operacional.PedidoNovoEditarActivity;
import br.com.cyrefen.operacional.WebRequestFragment;
import br.com.cyrefen.operacional.WebRequestFragment.TaskCallbacks;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.SlidingTabLayout;
import br.com.cyrefen.utils.SlidingTabLayout.TabColorizer;
import br.com.cyrefen.utils.Validar;
import br.com.cyrefen.utils.ViewPagerAdapter;
import br.com.cyrefen.utils.ViewPagerExtra;
import br.com.zenvatec.androidtools.SystemContext;
import br.com.zenvatec.androidtools.dialogs.ConfirmationDialog;
import br.com.zenvatec.androidtools.dialogs.ConfirmationDialog.OnClickNoOption;
import br.com.zenvatec.androidtools.dialogs.ConfirmationDialog.OnClickYesOption;
import br.com.zenvatec.androidtools.dialogs.InputTextDialog;
import br.com.zenvatec.androidtools.dialogs.InputTextDialog.OnDismiss;
import br.com.zenvatec.androidtools.utils.ListAdapterValues;
import br.com.zenvatec.androidtools.utils.Utils;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TaskCallbacks so the retained WebRequestFragment reports back through onPreExecute
 * and onPostExecute. Delayed work is posted on handler, which is created on the main thread, so
 * every Runnable below runs there too.
 */
public class CadastroClientesActivity extends FragmentActivity implements TaskCallbacks {
	/**
	 * Also the prefix of intent extras and saved-state keys, e.g. TAG+"."+posCursor for the cursor
	 * position.
	 */
	public static String TAG = "CadClientesActivity";
	
	/**
	 * The constants below are keys into bundleValores; posCursor, fragmento and Cliente.CODIGO are
	 * also used, prefixed with TAG or VendasFragment.TAG and a dot, as intent or saved-state keys.
	 */
	public static final String selecionando = "selecionando";
	public static final String filtroClientePorVendedor = "filtroClientePorVendedor";
	public static final String naoAtualizarInscricaoAoAbrirTela = "naoAtualizarInscricaoAoAbrirTela";
	public static final String userMaster = "userMaster";
	public static final String codNovoCliente = "codNovoCliente";
	public static final String posCursor = "posCursor";
	/**
	 * Key of the save mode passed to salvarRegistro: 1 inserts, 2 updates the row under the
	 * cursor, 3 deletes it. obterRegistro sets it to 1 for an empty result and to 2 otherwise.
	 */
	public static final String insertUpdateDelete = "insertUpdateDelete";
	/**
	 * nmCondPgto holds the payment-condition names in spinner order and cdCondPgto maps
	 * position-prefixed names to their codes; onCreate builds both.
	 */
	public static final String cdCondPgto = "cdCondPgto";
	public static final String nmCondPgto = "nmCondPgto";
	public static final String nmRamoAtividade = "nmRamoAtividade";
	public static final String fragmento = "fragmento";
	public static final String cdvendedor = "cdvendedor";
	public static final String fgvendedorfuncao = "fgvendedorfuncao";
	public static final String cdRamoAtividade = "cdRamoAtividade";

	/**
	 * Tag under which the WebRequestFragment is added, so onCreate finds an instance kept across
	 * recreation instead of adding a second one.
	 */
	private static final String TAG_TASK_FRAGMENT = "task_fragment_bug_report";
	private AdmData admData;
	
	// Referency to tasks
	private WebRequestFragment mTaskFragment;
	
	// Session parameters
	private Bundle bundleValores = null;

	/**
	 * Shared manager from DataBaseManager.getDb(); each query here opens a transaction on it and
	 * closes cursors and ends transactions through its helpers.
	 */
	private DataBaseManager db = null;

	/**
	 * Tab titles in pager order, matching fragmentos index by index; code below picks tabs by
	 * these indexes (0 Procurar, 1 Cliente, 2 Endereço). numTabs must equal the title count.
	 */
	private CharSequence[] titulos = {"Procurar", "Cliente", "Endereço", "Produtos"};
	private int numTabs =  4;
	private int fragmentoTab = 0;

	/**
	 * Last selected pager page, updated by the page listener set in onCreate.
	 */
	private int tabAtual = 0;
	
	private Context context;
	private SlidingTabLayout tabs;
	private ViewPagerExtra pager;
	private ViewPagerAdapter adapter;
	/**
	 * Current result set from obterRegistro. Its position is the record shown in the tabs, and
	 * every column is read by index (see the projection in obterRegistro).
	 */
	private Cursor cursor;
	
	private List<String> fragmentos;

	/**
	 * Widget accessors for each tab, registered through the setters below. They stay null until
	 * set, and most methods skip a tab whose accessor is null.
	 */
	private CadastroClientesPrincipalFragmentEvent cadastroClientesPrincipalFragmentEvent;
	private CadastroClientesEnderecoFragmentEvent cadastroClientesEnderecoFragmentEvent;
	private CadastroClientesProcurarFragmentEvent cadastroClientesProcurarFragmentEvent;
	private CadastroClientesProdutosFragmentEvent cadastroClientesProdutosFragmentEvent;
	
	private ImageButton imageButtonAnterior;
	private ImageButton imageButtonNovo;
	private ImageButton imageButtonSalvar;
	private ImageButton imageButtonExcluir;
	private ImageButton imageButtonProximo;
	private ImageButton imageButtonProcurar;
	private ImageButton imageButtonHome;
	/**
	 * ufAdapter lists states with a blank key -1 at position 0. cidadesAdapter lists the cities of
	 * one state, is rebuilt by popularSpinnerCidade, and is null when that state has no cities.
	 */
	private ListAdapterValues ufAdapter = null;
	private ListAdapterValues cidadesAdapter = null;

	/**
	 * Search dialog opened by menuLocalizarAction; mostrarOcultarTeclado reads its input field.
	 */
	private InputTextDialog itensLo = null;
	private Handler handler;
	/**
	 * Session timeout, restarted by onUserInteraction on each touch or key.
	 */
	private TimeOut timeout;

	public Bundle getBundleValores() {
		return bundleValores;
	}

	public void setBundleValores(Bundle bundleValores) {
		this.bundleValores = bundleValores;
	}

	/**
	 * Returns the state list whose keys salvarRegistro reads back by spinner position.
	 */
	public ListAdapterValues getListAdapterValuesUF() {
		return ufAdapter;
	}
	
	public ListAdapterValues getListAdapterValuesCidades() {
		return cidadesAdapter;
	}
	
	/**
	 * Starts the CNPJ lookup by swapping the query button for the progress bar. For pessoa física
	 * it restores both and stops; an invalid CNPJ alerts and restores both. Otherwise it sends the
	 * cleaned value to the web service, and the reply arrives in onPostExecute, which restores the
	 * button.
	 */
	public void consultarCPFCNPJ(String cpfcnpj) {
		cadastroClientesPrincipalFragmentEvent.getImageButtonConsultarCnpjCpf().setVisibility(View.INVISIBLE);
		cadastroClientesPrincipalFragmentEvent.getProgressBar().setVisibility(View.VISIBLE);
		
		// The person type comes from the Jurídica button's checked state, not from the group's
		// checked id.
		RadioButton radioButtonJuridica = (RadioButton)cadastroClientesPrincipalFragmentEvent.getRadioTipoPessoa().findViewById(R.id.radioJuridica);
		boolean juridica = radioButtonJuridica.isChecked();		

		if (!juridica) {
			cadastroClientesPrincipalFragmentEvent.getImageButtonConsultarCnpjCpf().setVisibility(View.VISIBLE);
			cadastroClientesPrincipalFragmentEvent.getProgressBar().setVisibility(View.INVISIBLE);
			return;
		}
		if (juridica) {
			if (!Validar.isValidCNPJ(cpfcnpj)) {
				Utils.alert(this, "Erro", "CNPJ inválido!", null);
				cadastroClientesPrincipalFragmentEvent.getImageButtonConsultarCnpjCpf().setVisibility(View.VISIBLE);
				cadastroClientesPrincipalFragmentEvent.getProgressBar().setVisibility(View.INVISIBLE);
				return;
			}
			
			String CNPJ = br.com.cyrefen.utils.Utils.removerCaracterEspecial(cpfcnpj);
			
			CNPJ = CNPJ.replace(Pattern.quote("-"), "").replace(Pattern.quote("."), "");
			// Endereço do serviço de consulta: configurável por consultaCnpj.url (padrão, o serviço da web).
			String urlConsulta = System.getProperty("consultaCnpj.url", "https://ws.hubdodesenvolvedor.com.br/v2/cnpj/");
			// Runs on the retained fragment; the CNPJ and token go as query parameters and the
			// result comes back through onPostExecute.
			mTaskFragment.execute(urlConsulta+"?cnpj="+CNPJ+"&token=YOUR_API_TOKEN");			
		}

	}

	/**
	 * Fills the client tab and, if registered, the address tab from the lookup reply. Nothing is
	 * filled unless "return" is "OK" and "status" is "true". A missing key throws JSONException,
	 * which is logged and stops the remaining fills, while finally still restores the button and
	 * progress bar.
	 */
	@Override
	public void onPostExecute(String json) {
		if (json != null) {
			try {
				JSONObject jObject = new JSONObject(json);
				String dados = jObject.getString("return");
				String status = jObject.getString("status");
				if ("OK".equals(dados) && "true".equals(status)) {				
					JSONObject jResult = jObject.getJSONObject("result");
					String situacao = jResult.getString("situacao");							
					// ATIVA selects spinner position 3 and anything else position 1; under the
					// code - 1 mapping of visualizarRegistroTab1 these positions are codes 4 and
					// 2.
					if ("ATIVA".equals(situacao)) {
						cadastroClientesPrincipalFragmentEvent.getSpinnerTpSituacao().setSelection(3);
					} else {
						cadastroClientesPrincipalFragmentEvent.getSpinnerTpSituacao().setSelection(1);
					}
					
					String uf = jResult.getString("uf");
					// The UF is matched by its text, e.g. "SP", against the state list.
					cadastroClientesPrincipalFragmentEvent.getUfMask().setSelection(ufAdapter.findPositionByItem(uf));
											
					String fantasia = jResult.getString("fantasia");
					cadastroClientesPrincipalFragmentEvent.getTextNomeFantasia().setText(fantasia);

					String nome = jResult.getString("nome");
					cadastroClientesPrincipalFragmentEvent.getTextRazaoSocial().setText(nome);
					
					// Desativa a máscara para que o telefone retornado seja mantido
					// tal e qual esta sendo colocado abaixo
					SystemContext.putValor("mascarar", false);
					String telefone = jResult.getString("telefone");
					
					// Adds a 0 after each opening parenthesis, e.g. "(11) 3333-4444" becomes
					// "(011) 3333-4444".
					telefone = telefone.replace("(", "(0");
					String[] telRetornado = null;
					// Two numbers arrive as "A / B": the first goes to Fone and the second to Fax.
					// A single number goes only to Fone and is not cut.
					if (telefone.contains("/")) {
						telRetornado = telefone.split("/");
					}
					
					if (telRetornado !=null && telRetornado.length > 1) {
						// One space is trimmed on each side of the slash and each part is cut to
						// 16 characters, e.g. "(011) 3333-4444 / (011) 5555-6666" gives "(011)
						// 3333-4444" and "(011) 5555-6666", 15 characters each.
						if (telRetornado[0].endsWith(" ")) {
							telRetornado[0] = telRetornado[0].substring(0, telRetornado[0].length()-1);
						}
						if (telRetornado[1].startsWith(" ")) {
							telRetornado[1] = telRetornado[1].substring(1, telRetornado[1].length());
						}
						if (telRetornado[0].length()>16) {
							cadastroClientesPrincipalFragmentEvent.getTextFone().setText(telRetornado[0].substring(0, 16));
						} else {
							cadastroClientesPrincipalFragmentEvent.getTextFone().setText(telRetornado[0]);
						}
						if (telRetornado[1].length()>16) {
							cadastroClientesPrincipalFragmentEvent.getTextFax().setText(telRetornado[1].substring(0, 16));
						} else {
							cadastroClientesPrincipalFragmentEvent.getTextFax().setText(telRetornado[1]);
						}
					} else {
						cadastroClientesPrincipalFragmentEvent.getTextFone().setText(telefone);
					}
					
					// The Thread is used only as a Runnable: run() executes on the main thread one
					// second later and turns masking back on after the texts above are in place.
					handler.postDelayed(new Thread() {
						@Override
						public void run() {
							SystemContext.putValor("mascarar", true);						
						}
					}, 1000);
					
					// Address fields are filled only when the address tab has registered its
					// accessor; otherwise they are skipped.
					if (cadastroClientesEnderecoFragmentEvent != null) {
						
						String cep = jResult.getString("cep");
						cadastroClientesEnderecoFragmentEvent.getEditTextCep().setText(cep);
						
						String endereco = jResult.getString("logradouro");
						cadastroClientesEnderecoFragmentEvent.getEditTextEndereco().setText(endereco);
						
						String numeroEnd = jResult.getString("numero");
						cadastroClientesEnderecoFragmentEvent.getEditTextNumero().setText(numeroEnd);
										
						String complemento = jResult.getString("complemento");
						cadastroClientesEnderecoFragmentEvent.getEditTextComplemento().setText(complemento);
						
						String bairro = jResult.getString("bairro");
						cadastroClientesEnderecoFragmentEvent.getEditTextBairro().setText(bairro);
						
						uf = jResult.getString("uf");
						cadastroClientesEnderecoFragmentEvent.getSpinnerUF().setSelection(ufAdapter.findPositionByItem(uf));
												
						String email = jResult.getString("email");
						cadastroClientesEnderecoFragmentEvent.getTextEmailDoContato().setText(email);
						
						final String municipio = jResult.getString("municipio");					
						
						// The city is selected one second later and the lookup reads
						// cidadesAdapter as it stands then, so the list rebuilt for the new UF is
						// the one searched; with no list the city stays unselected.
						handler.postDelayed(new Thread() {
							@Override
							public void run() {
								if (cidadesAdapter != null) {
									cadastroClientesEnderecoFragmentEvent.getSpinnerCidade().setSelection(cidadesAdapter.findPositionByItem(municipio));
								}
							}
						}, 1000);
					}
				}									
			} catch (JSONException ex) {
				Log.e(TAG, ex.getMessage(), ex);				
			} finally {
				cadastroClientesPrincipalFragmentEvent.getImageButtonConsultarCnpjCpf().setVisibility(View.VISIBLE);
				cadastroClientesPrincipalFragmentEvent.getProgressBar().setVisibility(View.INVISIBLE);
			}
		} else {
			// Sem resposta do serviço: o botão volta para uma nova consulta.
			cadastroClientesPrincipalFragmentEvent.getImageButtonConsultarCnpjCpf().setVisibility(View.VISIBLE);
			cadastroClientesPrincipalFragmentEvent.getProgressBar().setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Sets selecionando back to true; posted on the Handler 1.5 s after it is set to false, so the
	 * Bundle is written only on the main thread.
	 */
	public class NaoCarregarListaTemp extends Thread {
		@Override
		public void run() {
			bundleValores.putBoolean(selecionando, true);
		}
	}
	
	public CadastroClientesPrincipalFragmentEvent getCadastroClientesPrincipalFragmentEvent() {
		return cadastroClientesPrincipalFragmentEvent;
	}

	/**
	 * Tab fragments register their widget accessors through these setters; until then the matching
	 * field is null.
	 */
	public void setCadastroClientesPrincipalFragmentEvent(
			CadastroClientesPrincipalFragmentEvent cadastroClientesPrincipalFragmentEvent) {
		this.cadastroClientesPrincipalFragmentEvent = cadastroClientesPrincipalFragmentEvent;
	}

	public CadastroClientesEnderecoFragmentEvent getCadastroClientesEnderecoFragmentEvent() {
		return cadastroClientesEnderecoFragmentEvent;
	}

	public void setCadastroClientesEnderecoFragmentEvent(
			CadastroClientesEnderecoFragmentEvent cadastroClientesEnderecoFragmentEvent) {
		this.cadastroClientesEnderecoFragmentEvent = cadastroClientesEnderecoFragmentEvent;
	}

	public CadastroClientesProcurarFragmentEvent getCadastroClientesProcurarFragmentEvent() {
		return cadastroClientesProcurarFragmentEvent;
	}

	public void setCadastroClientesProcurarFragmentEvent(
			CadastroClientesProcurarFragmentEvent cadastroClientesProcurarFragmentEvent) {
		this.cadastroClientesProcurarFragmentEvent = cadastroClientesProcurarFragmentEvent;
	}

	public CadastroClientesProdutosFragmentEvent getCadastroClientesProdutosFragmentEvent() {
		return cadastroClientesProdutosFragmentEvent;
	}

	public void setCadastroClientesProdutosFragmentEvent(
			CadastroClientesProdutosFragmentEvent cadastroClientesProdutosFragmentEvent) {
		this.cadastroClientesProdutosFragmentEvent = cadastroClientesProdutosFragmentEvent;
	}

	/**
	 * obterRegistro closes the cursor held here before replacing it, so a reference taken before a
	 * search or save points to a closed cursor.
	 */
	public Cursor getCursor() {
		return cursor;
	}

	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	public ViewPagerExtra getPager() {
		return pager;
	}

	/**
	 * Builds the session values, lookup lists, pager, cursor and buttons in that order;
	 * ativaDesativaBotoes needs both the cursor and every button assigned first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cadastro_clientes);
		
		timeout = TimeOut.getInstancia(this);
		
		context = this;		
		
		bundleValores = new Bundle();
		
		// selecionando starts true; visualizarRegistroTab2 sets it to false for 1.5 s while it
		// reloads the city spinner.
		bundleValores.putBoolean(selecionando, true);
		
		handler = new Handler();
		
		// A logged user code of "0" takes the else branch: no vendor filter, vendor role and
		// userMaster true. That disables Novo, and once clients exist checarSePodeAlterar also
		// turns off Salvar and Excluir.
		if(!"0".equals(System.getProperty("codUsuarioLogado"))){
			String codVendedor = System.getProperty("codVendedorLogado");
			String usuarioVendPraTodosClientes = System.getProperty("usuarioVendPraTodosClientes");
	 		
	 		// With a vendor code, its role is stored. Clients are limited to that vendor only when
	 		// the role is FGFUNCAO_VENDEDOR and usuarioVendPraTodosClientes is not "1". The code
	 		// is also kept under cdvendedor for salvarRegistro and the duplicate check.
	 		if(codVendedor != null && !codVendedor.trim().isEmpty()){
	 
	 			int fgVendedorFuncao = Integer.parseInt(System.getProperty("fgVendedorFuncao"));
				bundleValores.putInt(fgvendedorfuncao, fgVendedorFuncao);											
								
	 			if(!"1".equals(usuarioVendPraTodosClientes) && fgVendedorFuncao == Vendedor.FGFUNCAO_VENDEDOR){
	 				// E.g. vendor 7 gives "CLI." plus the CDVENDEDOR column and "=7", which
	 				// obterRegistro ANDs into every query.
	 				String filtroVendedor = "CLI."+Cliente.CDVENDEDOR+"="+codVendedor;
	 				
	 				bundleValores.putString(filtroClientePorVendedor, filtroVendedor);	 	
	 			}else{
	 				bundleValores.putString(filtroClientePorVendedor, null);	 				
	 			}
	 			int cdVendedor = Integer.parseInt(codVendedor);
	 			bundleValores.putInt(cdvendedor, cdVendedor);				
	 		} else {
	 			bundleValores.putString(filtroClientePorVendedor, null);	
	 		}
		} else {
			int fgVendedorFuncao = Vendedor.FGFUNCAO_VENDEDOR;
			bundleValores.putString(filtroClientePorVendedor, null);	
			bundleValores.putInt(fgvendedorfuncao, fgVendedorFuncao);
			bundleValores.putBoolean(userMaster, true);
		}
		
		db = DataBaseManager.getDb();
		
		admData = new AdmData();
		// Loads the system flags, among them the CNPJ-required flag that salvarRegistro reads
		// through getFgCnpjObrigatorio.
		admData.loadPropertiesSystem(db);
		
		ufAdapter = new ListAdapterValues(this);
		SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();		

		// Each lookup runs in its own transaction on the readable database, and the cursor is
		// closed before the transaction ends.
		sqLiteDatabase.beginTransaction();
		Cursor c = sqLiteDatabase.query(Estado.TABELA, new String[]{Estado.CODIGO, Estado.ID}, null, null, null,null, Estado.ID);		

		// The blank -1 entry is added only when states exist, so an empty table leaves ufAdapter
		// empty and ativaDesativaBotoes disables Novo, Salvar and Procurar.
		if (c.getCount() != 0) {
			c.moveToFirst();
			ufAdapter.add(-1, "");
			do {
				// Rows with a null ID are skipped; column 0 is the key and column 1 is the shown
				// text.
				String nome = c.getString(1);
				
				if (nome!=null)
					ufAdapter.add(c.getInt(0), c.getString(1));
			} while(c.moveToNext());
		}
		
		db.closeCursor(c);		
		sqLiteDatabase.setTransactionSuccessful();
		db.endTransaction(sqLiteDatabase);
		
		List<String> listaNmCondPgto = new ArrayList<String>();
		Map<String, Integer> mapCdCondPgto =  new HashMap<String, Integer>();
		sqLiteDatabase.beginTransaction();
		
		// Ordered by NRORDEMAPRESENTA, so list positions follow the display order.
		c = sqLiteDatabase.query(CondicaoPgto.TABELA,
				new String[]{CondicaoPgto.CODIGO, CondicaoPgto.NOME},
				null, null, null, null, CondicaoPgto.NRORDEMAPRESENTA);
		
		if (c.getCount() != 0) {
			c.moveToFirst();
			// The list has no blank entry, so keys start at position 0 (spinner position + name).
			int ordena = 0;
			do {
				String nome = c.getString(1);
								
				if (nome!=null) {
					listaNmCondPgto.add(nome);
					// Keys prefix the spinner position to the name, e.g. the third condition "30
					// dias" is stored as "230 dias". Repeated names therefore do not collide.
					mapCdCondPgto.put(String.valueOf(ordena)+nome, c.getInt(0));
					ordena ++;
				}
			} while(c.moveToNext());
		}
		// Both are stored even when empty; an empty name list makes ativaDesativaBotoes disable
		// Novo, Salvar and Procurar.
		bundleValores.putSerializable(nmCondPgto, (Serializable) listaNmCondPgto);
		bundleValores.putSerializable(cdCondPgto, (Serializable) mapCdCondPgto);
		
		db.closeCursor(c);
		sqLiteDatabase.setTransactionSuccessful();
		db.endTransaction(sqLiteDatabase);
		
		// Ramo de atividade
		List<String> listaNmRamoAtividade = new ArrayList<String>();
		Map<String, Integer> mapCdRamoAtividade = new HashMap<String, Integer>();
		Integer cdRamo;
		sqLiteDatabase.beginTransaction();
		
		c = sqLiteDatabase.query(RamoAtividade.TABELA, 
				new String[]{RamoAtividade.CD, RamoAtividade.NMRAMO}, 
				null, null, null, null, RamoAtividade.CD);
		
		// Position 0 is a blank entry mapped to -1 under the key " ". Real branches start at
		// position 1 and use the position+name key, e.g. the first one named "Varejo" gets the key
		// "1Varejo".
		listaNmRamoAtividade.add(" ");
		mapCdRamoAtividade.put(" ", -1);
		
		if (c.getCount() != 0) {
			c.moveToFirst();
			int ordena = 1;
			do {
				cdRamo = c.getInt(0);
				
				String nome = c.getString(1);
				
				if (nome!=null) {
					listaNmRamoAtividade.add(nome);
					mapCdRamoAtividade.put(String.valueOf(ordena)+nome, cdRamo);
					ordena++;
				}					
			} while(c.moveToNext());
		}
		
		bundleValores.putSerializable(nmRamoAtividade, (Serializable) listaNmRamoAtividade);
		bundleValores.putSerializable(cdRamoAtividade, (Serializable) mapCdRamoAtividade);
		
		db.closeCursor(c);
		sqLiteDatabase.setTransactionSuccessful();
		db.endTransaction(sqLiteDatabase);

		// Fragment class names in tab order; ViewPagerAdapter receives them together with the
		// titles.
		fragmentos = new ArrayList<String>();
		fragmentos.add(CadastroClientesProcurarFragment.class.getName());
		fragmentos.add(CadastroClientesPrincipalFragment.class.getName());
		fragmentos.add(CadastroClientesEnderecoFragment.class.getName());
		fragmentos.add(CadastroClientesProdutosFragment.class.getName());

		adapter =  new ViewPagerAdapter(context, getSupportFragmentManager(),titulos, numTabs, fragmentos, null);

		pager = (ViewPagerExtra) findViewById(R.id.viewPager);

		pager.setAdapter(adapter);

		if(fragmentoTab != 0)
			pager.setCurrentItem(fragmentoTab, false);	

		tabs = (SlidingTabLayout) findViewById(R.id.tabs);

		tabs.setDistributeEvenly(true);

		// Every tab gets the same indicator color, and the divider color is 0.
		tabs.setCustomTabColorizer(new TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {				
				return getResources().getColor(R.color.tabsScrollColor);
			}

			public int getDividerColor(int position) {
				return 0;
			}
		});

		tabs.setViewPager(pager);
		
		// Only logs the change and records the selected page in tabAtual.
		SimpleOnPageChangeListener simpleOnPageChangeListener= new SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				Log.v(TAG, "Foi para tab "+position+".");
				if (position != tabAtual)
					tabAtual = position;				
			}
		};
		
		tabs.setOnPageChangeListener(simpleOnPageChangeListener);
		int posCursorValor;
		
		// After recreation the cursor position comes from saved state, otherwise from the intent;
		// -1 means none was given.
		if(savedInstanceState != null && savedInstanceState.containsKey(TAG+"."+posCursor))
			posCursorValor = savedInstanceState.getInt(TAG+"."+posCursor);
		else
			posCursorValor = getIntent().getIntExtra(TAG+"."+posCursor, -1);			
		
		bundleValores.putInt(posCursor, posCursorValor);
		
		// Loads every client this user may see and moves to the first row; a position of -1 keeps
		// that first row.
		cursor = obterRegistro(null);		
		if (posCursorValor != -1) {
			cursor.moveToPosition(posCursorValor);
		} else if (getIntent().hasExtra(TAG+"."+Cliente.CODIGO)) {
			// Back from the addresses: the client's row by its code, kept for the Procurar tab.
			while (cursor.getInt(2) != getIntent().getIntExtra(TAG+"."+Cliente.CODIGO, 0) && cursor.moveToNext());
			// If no row's column 2 (client code) matches, the loop ends when moveToNext fails and
			// the stored position is one past the last row.
			bundleValores.putInt(posCursor, cursor.getPosition());
		}
		
		int insertUpdateDeleteValor;
			
		// Update mode when there are rows to show, insert mode for an empty list.
		if (cursor.getCount() != 0)
			insertUpdateDeleteValor = 2;			
		else
			insertUpdateDeleteValor = 1;
		
		bundleValores.putInt(insertUpdateDelete, insertUpdateDeleteValor);
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutImageButton);	

		imageButtonNovo = (ImageButton)findViewById(R.id.imageButtonNovo);
		imageButtonNovo.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão novo.");
				// Novo switches to insert mode and the Cliente tab and clears both forms. Passing
				// false shows only the "Sem registro" header in the products table. Salvar is then
				// enabled.
				bundleValores.putInt(insertUpdateDelete, 1);
				pager.setCurrentItem(1);
				novoRegistroTab1();
				novoRegistroTab2();
				populateTableLayout(false);
				imageButtonSalvar.setEnabled(true);
			}
		});
		
		if (bundleValores.getBoolean(userMaster, false)) {
			imageButtonNovo.setEnabled(false);
		}		


		imageButtonSalvar = (ImageButton)findViewById(R.id.imageButtonSalvar);
		imageButtonSalvar.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão salvar.");
				// After a successful save the screen stays in update mode, also after an insert or
				// delete; salvarRegistro has already reloaded the list by then.
				if (salvarRegistro(bundleValores.getInt(insertUpdateDelete), true)){
					bundleValores.putInt(insertUpdateDelete, 2);
								
				}
			}
		});

		imageButtonExcluir = (ImageButton)findViewById(R.id.imageButtonExcluir);
		imageButtonExcluir.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão excluir.");
				excluirDadosConfirmDialog();
			}
		});

		imageButtonAnterior = (ImageButton)findViewById(R.id.imageButtonAnterior);
		imageButtonAnterior.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão registro anterior.");
				anterior();
			}
		});

		imageButtonProximo = (ImageButton)findViewById(R.id.imageButtonProximo);
		imageButtonProximo.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão próximo registro.");
				proximo();
			}
		});	

		imageButtonProcurar = (ImageButton)findViewById(R.id.imageButtonProcurar);
		imageButtonProcurar.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão procurar.");
				menuLocalizarAction();			
			}
		});

		imageButtonHome = (ImageButton)findViewById(R.id.imageButtonHome);
		imageButtonHome.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão home.");
				telaInicial();
			}
		});
		
		// Home is taken out of the button bar; the start screen is reached through onBackPressed.
		linearLayout.removeView(imageButtonHome);
										
		
		ativaDesativaBotoes();
		Bundle bundle = getIntent().getExtras();
		// fragmento is the start-screen tab to return to. After recreation it comes from saved
		// state, otherwise from the intent, and telaInicial sends it back.
		if(savedInstanceState != null){
			if(savedInstanceState.containsKey(VendasFragment.TAG+"."+fragmento)){
				int fragmentoSalvo = savedInstanceState.getInt(VendasFragment.TAG+"."+fragmento);
				bundleValores.putInt(fragmento, fragmentoSalvo);
			}
		}else{
			if(bundle != null && bundle.containsKey(VendasFragment.TAG+"."+fragmento)){ // O bundle pode ter o fragmento tbm a ser aberto
				int fragmentoVindoPelaIntent = getIntent().getExtras().getInt(VendasFragment.TAG+"."+fragmento);
				bundleValores.putInt(fragmento, fragmentoVindoPelaIntent);
			}
		}		
		
		// Fragment that queries the CNPJ information
		FragmentManager fm = getFragmentManager();
        mTaskFragment = (WebRequestFragment) fm.findFragmentByTag(TAG_TASK_FRAGMENT);

        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (mTaskFragment == null) {
        	mTaskFragment = new WebRequestFragment();
            fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
        }
	}

	/**
	 * True while the retained fragment's request is running.
	 */
	public boolean isConsultaCNPJProcessando() {
		return mTaskFragment.isRunning();
	}
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Each touch or key restarts the session timeout.
		timeout.reiniciar(this);
	}
	
	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		// Back never leaves directly: Sim goes to the start screen through telaInicial, and Não
		// keeps the screen open.
		ConfirmationDialog confirmationDialog = new ConfirmationDialog(
				this, "Deseja sair do cadastro de clientes?", "Sim", "Não");
		confirmationDialog.setOnClickYesOption(new OnClickYesOption() {						
			@Override
			public void yesOption() {
				Log.v(TAG, "Clicou no botão sim.");
				telaInicial();
			}
		});
		confirmationDialog.setOnClickNoOption(new OnClickNoOption() {			
			@Override
			public void noOption() {
				Log.v(TAG, "Clicou no botão não.");				
			}
		});

		confirmationDialog.show();
	}	

	/**
	 * Asks before deleting; Sim runs salvarRegistro in delete mode 3, which also reloads the list.
	 */
	private void excluirDadosConfirmDialog() {				
		ConfirmationDialog confirmationDialog = new ConfirmationDialog(
				this, "Deseja realmente excluir este registro?", "Sim", "Não");

		confirmationDialog.setOnClickYesOption(new OnClickYesOption() {						
			@Override
			public void yesOption() {
				Log.v(TAG, "Clicou no botão sim.");
				salvarRegistro(3, true);
			}
		});
		
		confirmationDialog.setOnClickNoOption(new OnClickNoOption() {			
			@Override
			public void noOption() {
				Log.v(TAG, "Clicou no botão não.");				
			}
		});

		confirmationDialog.show();
	}
	
	/**
	 * Sets the button states. With no rows, Excluir and both arrows are off. With rows, Excluir
	 * follows checarSePodeAlterar and each arrow is on unless the cursor is at that end, e.g. 3
	 * rows at position 0 enable only Próximo. Salvar follows checarSePodeAlterar. Missing states
	 * or payment conditions disable Novo, Salvar and Procurar in every case.
	 */
	private void ativaDesativaBotoes() {
		boolean podeAlterar = checarSePodeAlterar();
		if (imageButtonExcluir != null && imageButtonAnterior != null && imageButtonProximo != null) {

			if (cursor == null || cursor.getCount() == 0) {
				imageButtonExcluir.setEnabled(false);

				imageButtonAnterior.setEnabled(false);
				imageButtonProximo.setEnabled(false);
			} else {
				imageButtonExcluir.setEnabled(podeAlterar);				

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
			}			
		} 
		
		imageButtonSalvar.setEnabled(podeAlterar);

		List<String> listaPgtos = (ArrayList<String>) bundleValores.getSerializable(nmCondPgto);
		
		if (ufAdapter.isEmpty() || listaPgtos.size() == 0){
			imageButtonNovo.setEnabled(false);
			imageButtonSalvar.setEnabled(false);
			imageButtonProcurar.setEnabled(false);
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_salvar_cancelar_voltar, menu);
		return true;
	}	
	
	/**
	 * Only three items are handled here; the return value always comes from the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		int itemId = item.getItemId();

		switch (itemId) {

		case R.id.enderecocliente:
			Log.v(TAG, "Clicou no menu outros endereços.");
			abrirOutrosEnderecosPergunta();
			break;
		case R.id.primeiro:
			Log.v(TAG, "Clicou no menu primeiro registro.");
			primeiro();
			break;
		case R.id.ultimo:
			Log.v(TAG, "Clicou no menu último registro.");			
			ultimo();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Closes the cursor, then finishes and opens the start screen with the remembered fragmento
	 * tab.
	 */
	private void telaInicial() {
		closeALL();
		Intent intent = new Intent(this, CommerceMobileActivity.class);
		intent.putExtra(VendasFragment.TAG+"."+CadastroClientesActivity.fragmento, bundleValores.getInt(CadastroClientesActivity.fragmento));
		finish();
		startActivity(intent);
	}
		
	/**
	 * Closes the shared cursor; a failure is logged and swallowed so that leaving the screen
	 * continues.
	 */
	private void closeALL() {
		try {
			db.closeCursor(cursor);
		} catch (Exception ex) {
			Log.e(CadastroClientesActivity.TAG, ex.getMessage(), ex);
		}
	}	

	/**
	 * Search mode counts as update mode when records exist. The keyboard is shown when the dialog
	 * appears and hidden when it is dismissed.
	 */
	private void menuLocalizarAction() {
		// Opens the Procurar tab before showing the dialog, so the filtered list is visible.
		bundleValores.putInt(insertUpdateDelete, cursor.getCount() != 0 ? 2 : 1);
		pager.setCurrentItem(0);		
		
		// OK filters the list through popularLista, which alerts and reloads every client when
		// nothing matches.
		itensLo = new InputTextDialog(this, "Localizar Clientes") {
			
			@Override
			public boolean action(String expressao) {
				Log.v(TAG, "Clicou em ok procurando cliente com a expressão: "+expressao);
				popularLista(expressao);
				return true;
			}
		};
		
		itensLo.setOnDismiss(new OnDismiss() {
			
			@Override
			public void dismiss() {
				mostrarOcultarTeclado(false);
			}
		});
		
		itensLo.setOnShowListener(new OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				mostrarOcultarTeclado(true);
			}
		});
		
		itensLo.show();
	}
	
	/**
	 * Reads itensLo, so it is called only from that dialog's show and dismiss listeners.
	 */
	private void mostrarOcultarTeclado(boolean mostrar) {
		br.com.cyrefen.utils.Utils.setTecladoVisivel(this, itensLo.findViewById(R.id.editTextInput), mostrar);
	}
	
	/**
	 * In insert mode the client is saved first so it has a code. The save skips the reload
	 * (false), which leaves the mode at 1 and codNovoCliente set for abrirOutrosEnderecos. In
	 * other modes the addresses open directly.
	 */
	private void abrirOutrosEnderecosPergunta() {
		int InsertUpdateDeleteAtual = bundleValores.getInt(insertUpdateDelete);
		if (InsertUpdateDeleteAtual == 1) {
			if (salvarRegistro(InsertUpdateDeleteAtual, false)){
				abrirOutrosEnderecos();
			}
		} else {
			abrirOutrosEnderecos();
		}
	}
	
	/**
	 * Takes the client code from cursor column 2, or in insert mode from codNovoCliente, where 0
	 * means nothing was saved. It then closes the cursor and finishes before opening the addresses
	 * screen, passing whether Salvar is enabled as the edit flag.
	 */
	private void abrirOutrosEnderecos() {
		int codCliente = 0;
		
		if (bundleValores.getInt(insertUpdateDelete) != 1) {
			codCliente = cursor.getInt(2);				
		} else {
			if (bundleValores.getInt(codNovoCliente) == 0) {
				Utils.alert(this, "Erro:", "Não é possível adicionar novos endereços.", null);
				return;			
			}
			codCliente = bundleValores.getInt(codNovoCliente);
		}		
		
		closeALL();
		finish();
		
		Intent intent = new Intent(this, CadastroClientesEnderecoActivity.class);
		// The same extra key that onCreate looks for to come back to this client.
		intent.putExtra(TAG+"."+Cliente.CODIGO, codCliente);
		intent.putExtra(TAG+".alteraoutrosenderecos", imageButtonSalvar.isEnabled());
		startActivity(intent);
	}	
	
	/**
	 * Always shows the Cliente tab; the forms are reloaded only when the cursor is not already on
	 * the first row.
	 */
	private void primeiro() {		
		pager.setCurrentItem(1);					
		if (!cursor.isFirst()) {
			cursor.moveToFirst();
			visualizarRegistroTab1();
			visualizarRegistroTab2();
			populateTableLayout();
			bundleValores.putInt(insertUpdateDelete, 2);
		}
	}
	
	/**
	 * Moves one row forward and reloads the three tabs; at the last row nothing happens, not even
	 * the tab change.
	 */
	private void proximo() {		
		if (!cursor.isLast()) {
			pager.setCurrentItem(1);
			cursor.moveToNext();
			visualizarRegistroTab1();
			visualizarRegistroTab2();
			populateTableLayout();
			bundleValores.putInt(insertUpdateDelete, 2);
			if (pager.getCurrentItem() == 0)
				pager.setCurrentItem(1);			
		}
	}
	
	/**
	 * Moves one row back; the Cliente tab opens only when the Procurar tab was on screen.
	 */
	private void anterior() {		
		if (!cursor.isFirst()) {
			cursor.moveToPrevious();
			visualizarRegistroTab1();
			visualizarRegistroTab2();
			populateTableLayout();
			bundleValores.putInt(insertUpdateDelete, 2);
			if (pager.getCurrentItem() == 0)
				pager.setCurrentItem(1);			
		}
	}
	
	/**
	 * Mirrors primeiro: shows the Cliente tab and reloads only when not already on the last row.
	 */
	private void ultimo() {
		pager.setCurrentItem(1);
		if (!cursor.isLast()) {
			cursor.moveToLast();
			visualizarRegistroTab1();
			visualizarRegistroTab2();
			populateTableLayout();
			bundleValores.putInt(insertUpdateDelete, 2);
		}
	}
	
	/**
	 * Editing is allowed when the list is empty or the user is not master, so a master user can
	 * change nothing once clients exist; getBoolean returns false when userMaster was never
	 * stored.
	 */
	private boolean checarSePodeAlterar() {
		if (cursor.getCount() == 0 || !bundleValores.getBoolean(CadastroClientesActivity.userMaster))			
			return true;				
		return false;
	}	
	
	private void limparTabela() {
		if (cadastroClientesProdutosFragmentEvent != null) {		
			int childCount = cadastroClientesProdutosFragmentEvent.getTableProduto().getChildCount();
			// Removes children from the end down to index 1 and keeps index 0, e.g. 4 children
			// lose indexes 3, 2 and 1; the header row found by id is then emptied rather than
			// removed.
			for (int i = childCount; --i > 0;) {
				cadastroClientesProdutosFragmentEvent.getTableProduto().removeViewAt(i);
			}

			TableRow head = (TableRow)cadastroClientesProdutosFragmentEvent.getTableProduto().findViewById(R.id.linhaCabecalho);
			head.removeAllViews();
		}
	}	
	
	public void populateTableLayout() {	
		populateTableLayout(true);
	}
	
	/**
	 * Rebuilds the products table for the cursor's client. It shows a four-column header and one
	 * row per MargemCliente product, a "no specific products" header when there are none, or "Sem
	 * registro" when the list is empty or abrirTabProduto is false.
	 */
	private void populateTableLayout(boolean abrirTabProduto) {	
		if (cadastroClientesProdutosFragmentEvent == null) {
			return;
		}
		
		limparTabela();
		
		TableRow head = (TableRow)cadastroClientesProdutosFragmentEvent.getTableProduto().findViewById(R.id.linhaCabecalho);

		if (cursor.getCount() != 0 && abrirTabProduto) {
			
			SQLiteDatabase db = null;
			Cursor c = null;
			try {

				db = this.db.getReadableDatabase();
				db.beginTransaction();

				// Joins the client's margins to the products to get ID, name, MNCALCULADO and
				// VLMARGEMMIN for the client code in cursor column 2.
				c = db.query(
						MargemCliente.TABELA+" MC INNER JOIN "+Produto.TABELA+" P " +
								"ON MC."+MargemCliente.CDPRODUTO+"=P."+Produto.CODIGO,
								new String[]{"P."+Produto.ID, "P."+Produto.NOME, "MC."+MargemCliente.MNCALCULADO, "MC."+MargemCliente.VLMARGEMMIN},
								MargemCliente.CDCLIENTE+"="+String.valueOf(cursor.getInt(2)), null, null, null, null);

				if (c.getCount() != 0) {
					c.moveToFirst();

					TextView textViewCabecalho = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
					textViewCabecalho.setText("ID");
					TextView textViewCabecalho2 = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
					textViewCabecalho2.setText("Produto");
					TextView textViewCabecalho3 = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
					textViewCabecalho3.setText("Preço");					
					TextView textViewCabecalho4 = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
					textViewCabecalho4.setText("Vl. Desc.");
					
					head.addView(textViewCabecalho);
					head.addView(textViewCabecalho2);
					head.addView(textViewCabecalho3);
					head.addView(textViewCabecalho4);

					Resources resources = getResources();
					
					int corFundoInpar = resources.getColor(R.color.cor_fundo_lin_tabela1);
					int corFundoPar = resources.getColor(R.color.cor_fundo_lin_tabela2);
					int cores = corFundoInpar;
					boolean impar = true;
					
					// Colors alternate starting with corFundoInpar: rows 1, 3 and 5 get it and
					// rows 2 and 4 get corFundoPar.
					do {
						if (impar)
							cores = corFundoInpar;
						else
							cores = corFundoPar;
						
						if (impar)
							impar = false;
						else
							impar = true;
						
						TableRow lin = (TableRow)View.inflate(this, R.layout.visualizar_dados_tabela_linha, null);
						lin.setBackgroundColor(cores);
											
						String id = c.getString(0);
						String produto = c.getString(1);
						BigDecimal preco = BigDecimal.valueOf(c.getDouble(2));		
						BigDecimal vlDesc = BigDecimal.valueOf(c.getDouble(3));
						
						TextView textViewCodItem = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
						textViewCodItem.setText(id);
						TextView textViewItem = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
						textViewItem.setText(produto);
						
						TextView textViewPreco = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
						textViewPreco.setGravity(Gravity.RIGHT);
						// Amounts are cut to two decimals, not rounded, e.g. 12.349 shows as
						// 12.34.
						textViewPreco.setText(preco.setScale(2, BigDecimal.ROUND_DOWN).toString());
						
						TextView textViewVlDesc = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
						textViewVlDesc.setGravity(Gravity.RIGHT);
						textViewVlDesc.setText(vlDesc.setScale(2, BigDecimal.ROUND_DOWN).toString());

						lin.addView(textViewCodItem);
						lin.addView(textViewItem);
						lin.addView(textViewPreco);
						lin.addView(textViewVlDesc);

						cadastroClientesProdutosFragmentEvent.getTableProduto().addView(lin);
					} while(c.moveToNext());

				} else {
					TextView textViewCabecalho = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
					textViewCabecalho.setText("Sem produtos específicos para este cliente");
					head.addView(textViewCabecalho);
				}

				// A failure is logged and the table keeps the rows added so far; finally always
				// closes the cursor and ends the transaction.
				db.setTransactionSuccessful();
			} catch(Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			} finally {
				this.db.closeCursor(c);
				this.db.endTransaction(db);
			}	

		} else {
			TextView textViewCabecalho = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
			textViewCabecalho.setText("Sem registro");
			head.addView(textViewCabecalho);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the cursor position and fragmento under the keys that onCreate reads back.
		outState.putInt(TAG+"."+posCursor, cursor.getPosition());
		outState.putInt(VendasFragment.TAG+"."+fragmento, bundleValores.getInt(fragmento));
	}

	/**
	 * Array adapter that shows each string in the menu_visualizar_dados_linha_icone row layout.
	 * The count is the array length, and each getView call inflates a new row.
	 */
	public class DCArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] valuesString;

		public DCArrayAdapter(Context context, String[] values) {
			super(context, R.layout.escolher_arquivo_list, values);
			this.context = context;
			this.valuesString = values;
		}

		@Override
		public int getCount() {
			return valuesString.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.menu_visualizar_dados_linha_icone, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.textViewItenMenuVisualizarDados);		

			textView.setText(valuesString[position]);

			return rowView;
		}
	}

	/**
	 * Replaces the cursor with a search for the text (null loads all) and builds one search-tab
	 * entry per row in cursor order, with a title and a detail line. When nothing matches, every
	 * client is loaded again and an alert is shown, and the list view keeps its previous adapter.
	 */
	public void popularLista(final String intemConsult) {
		cursor = obterRegistro(intemConsult);

		if (cursor.getCount() != 0) {

			List<Map<String, String>> data = new ArrayList<Map<String,String>>();
			Map<String,String> item = null;
			String cidade;
			String separador;

			try {
				do {

					cidade = "";
					separador = "";

					try {
						// Builds "city - UF" from columns 35 and 34, e.g. Campinas and SP give
						// "Campinas - SP"; a UF alone gives " - SP".
						String nomeCidade = cursor.getString(35);
						if (nomeCidade != null)
							cidade = nomeCidade;

						String uf = cursor.getString(34);
						if (uf != null) 
							cidade += " - " + uf;

						if (nomeCidade != null || uf != null) {
							separador = ", ";
						}
					} catch (Exception ex) {
						Log.w(CadastroClientesActivity.TAG, ex.getMessage(), ex);
					}

					// Codes 1, 3 and 4 have their own labels; any other value, 2 included, shows
					// as Inativo.
					Integer situacao = cursor.getInt(6);
					String situacaoStr = "";
					switch (situacao) {
					case 1:
						situacaoStr = " (Ativo)";
						break;
					case 3:
						situacaoStr = " (Bloqueado)";
						break;
					case 4:
						situacaoStr = " (Em Analise)";
						break;
					default:
						situacaoStr = " (Inativo)";
						break;
					} 

					item =  new HashMap<String, String>(2);
					// Column 10 holds the fantasia or the razão, according to the name preference
					// in obterRegistro, e.g. "00012 - Padaria Sol (Ativo)".
					item.put( "title", cursor.getString(8)+" - "+cursor.getString(10)+situacaoStr);

					// The detail line joins endereço (29), número (31) and column 26 with ", " and
					// ends with the city, e.g. "Rua A, 10, Centro, Campinas - SP".
					String dados = "";

					String endereco = cursor.getString(29);
					if (endereco != null && !endereco.isEmpty())
						dados += endereco;

					String numero = String.valueOf(cursor.getInt(31));
					if (numero != null && !numero.isEmpty()) {

						if (!dados.isEmpty())
							dados += ", ";

						dados += numero;
					}

					String contato = cursor.getString(26);
					if (contato != null && !contato.isEmpty()) {
						if (!dados.isEmpty())
							dados += ", ";

						dados += contato;
					}

					if (!dados.isEmpty() && !cidade.isEmpty()) {
						dados += separador;							
					}

					dados  += cidade;								

					item.put("dados", dados);

					data.add(item);

				} while(cursor.moveToNext());

			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				return;
			} finally {			
				// Rewinds the cursor so the first row is current again after the loop, also when
				// an entry failed.
				cursor.moveToFirst();
			}

			// Maps title and dados to the two text views of each list item.
			SimpleAdapter adapter = new  SimpleAdapter(context, data, R.layout.simple_list_item_custom_1, 
					new String[]{"title","dados"}, new int[] {R.id.text1,R.id.text2});
			cadastroClientesProcurarFragmentEvent.getList().setAdapter(adapter);

		} else {
			cursor = obterRegistro(null);
			Utils.alert(this, "Alerta", "Nenhum registro foi localizado.", null);
		}		
	}

	/**
	 * Rebuilds the city list for a UF with a blank -1 entry first. With no cities the list is
	 * cleared and the city spinner stays disabled.
	 */
	public void popularSpinnerCidade(int codEstado) {
		SQLiteDatabase sqLiteDatabase = null;
		Cursor c = null;

		try {
			sqLiteDatabase =  db.getReadableDatabase();
			sqLiteDatabase.beginTransaction();			

			// ORDER BY "2" sorts by the second selected column, the city name.
			c = sqLiteDatabase.query(Cidade.TABELA, new String[]{Cidade.CODIGO, Cidade.NOME}, 
					Cidade.CODIGO_ESTADO+"="+String.valueOf(codEstado), null, null, null, "2");

			if (c.getCount() != 0) {	
				c.moveToFirst();
				cidadesAdapter = new ListAdapterValues(this);
				cidadesAdapter.add(-1, "");

				do {			
					if (c.getString(1)!=null)	
						cidadesAdapter.add(c.getInt(0), c.getString(1));

				} while(c.moveToNext());
			}else{
				cidadesAdapter = null;
				cadastroClientesEnderecoFragmentEvent.getSpinnerCidade().setEnabled(false);
			}

			sqLiteDatabase.setTransactionSuccessful();

		} catch (Exception ex) {
			Log.e(CadastroClientesActivity.TAG, ex.getMessage(), ex);
		} finally {
			db.closeCursor(c);
			db.endTransaction(sqLiteDatabase);
		}

		// Binding happens after finally, so the spinner is updated on every path and is enabled
		// only when a city list exists.
		cadastroClientesEnderecoFragmentEvent.getSpinnerCidade().setAdapter(cidadesAdapter);	
		cadastroClientesEnderecoFragmentEvent.getSpinnerCidade().setEnabled(cidadesAdapter != null);
	}	
	
	/**
	 * Returns null when no other client has this CPF/CNPJ, otherwise the alert text.
	 * cdclienteUpdade excludes the client being edited (0 excludes nothing), and the inner join
	 * finds only clients whose vendor row exists. When the owner is the logged vendor the message
	 * is generic; otherwise it names the client and the vendor.
	 */
	public String verificarSeClienteExisteERetornaVendedor(String cpfcnpj, boolean juridica, int cdclienteUpdade) {
		SQLiteDatabase sqLiteDatabase = null;
		Cursor c = null;

		try {
			sqLiteDatabase =  db.getReadableDatabase();
			sqLiteDatabase.beginTransaction();

			String tabelas = 	Cliente.TABELA+" CLI INNER JOIN "+Vendedor.TABELA+" V " + 
													"ON CLI."+Cliente.CDVENDEDOR+"=V."+Vendedor.CODIGO;
				
			String[] colunas = {	"V."+Vendedor.CODIGO, 
										"V."+Vendedor.NOME, 
										"CLI."+Cliente.IDCLIENTE,
										"CLI."+Cliente.NMRAZAO};
			
			c = sqLiteDatabase.query(tabelas, 
					colunas, 
					"CLI."+Cliente.IDCPFCNPJ+" = ?" + (cdclienteUpdade != 0 ? " AND CLI."+Cliente.CODIGO+"!="+String.valueOf(cdclienteUpdade) : ""), 
					new String[]{cpfcnpj}, null, null, null);
			
			sqLiteDatabase.setTransactionSuccessful();
					
			if (c.getCount() == 0) {
				return null;
			} else {
				c.moveToFirst();
				String descErro = "Existe um cliente cadastrado com este CNPJ ou CPF.";
				if (c.getInt(0) != bundleValores.getInt(cdvendedor)) {
					String idCliente = c.getString(2);
					String razaoSocial = c.getString(3);
					String infoCliente = "(";
					if ((idCliente != null && !idCliente.trim().isEmpty())) {
						infoCliente = "("+idCliente;
					}
					if (razaoSocial != null && !razaoSocial.trim().isEmpty()) {
						infoCliente = infoCliente+razaoSocial;
					}
					// E.g. ID "123" and razão "ACME" give "Existe um cliente (123ACME) cadastrado
					// para o vendedor" plus the vendor name; with neither value the parentheses
					// are left out.
					descErro = "Existe um cliente "+(!"(".equals(infoCliente) ? infoCliente+")" : "")+" cadastrado para o vendedor "+c.getString(1)+".";					
				}
				
				return descErro;
			}
			
		} catch (Exception ex) {
			// An exception is logged and null is returned, so the save goes on as if no duplicate
			// existed.
			Log.e(CadastroClientesActivity.TAG, ex.getMessage(), ex);
		} finally {
			db.closeCursor(c);
			db.endTransaction(sqLiteDatabase);
		}
		
		return null;
	}
	
	/**
	 * Saves the forms in mode op (1 insert, 2 update, 3 delete). For 1 and 2 it validates the
	 * registered tabs and builds a Cliente and an Endereco; each failure alerts, may switch tab
	 * and focus the field, and returns false. It then writes to the database and shows a toast. If
	 * visualizarRegistros is set, it reloads the list, shows the first record and opens the
	 * Procurar tab.
	 */
	private boolean salvarRegistro(int op, boolean visualizarRegistros) {
		Cliente cliente = BeanFactory.createCliente();
		
		Endereco endereco = BeanFactory.createEndereco();

		int cdClienteCursor = 0;
		
		// Column 33 is the row's CDVENDEDOR.
		if (op == 2)
			cdClienteCursor = cursor.getInt(33);
		
		// The logged vendor becomes the client's vendor on insert, when the role is
		// FGFUNCAO_VENDEDOR, or when the row already belongs to that vendor; otherwise the bean's
		// vendor stays unset. Delete mode also passes through here.
		if (bundleValores.getInt(CadastroClientesActivity.cdvendedor) != 0 &&
				(bundleValores.getInt(CadastroClientesActivity.fgvendedorfuncao) == Vendedor.FGFUNCAO_VENDEDOR || op == 1 
					|| cdClienteCursor == bundleValores.getInt(CadastroClientesActivity.cdvendedor))) {
			cliente.setCdvendedor(bundleValores.getInt(CadastroClientesActivity.cdvendedor));
		}		
		
		if (op != 3) {
			if (cadastroClientesPrincipalFragmentEvent != null) {

				String cpfcnpj =  cadastroClientesPrincipalFragmentEvent.getTextCnpj().getText().toString();
				
				// Tipo de pessoa (física / Jurídica)
				int cdTipoPessoa = cadastroClientesPrincipalFragmentEvent.getRadioTipoPessoa().getCheckedRadioButtonId(); 
				// A checked id that matches neither button leaves tppessoa unset.
				if (R.id.radioJuridica == cdTipoPessoa) {
					cliente.setTppessoa(2);
				} else if (R.id.radioFisica == cdTipoPessoa) {
					cliente.setTppessoa(1);
				}	
				
				boolean juridica = R.id.radioJuridica == cdTipoPessoa;
				
				int cdClienteAtual = 0;
				if (op == 2)
					cdClienteAtual = cursor.getInt(2);	
				
				// A non-empty document is checked for duplicates first and for format second, so a
				// duplicate invalid CNPJ reports the duplicate.
				if (!cpfcnpj.trim().isEmpty()){
				
					String vendedor;
					
					vendedor = verificarSeClienteExisteERetornaVendedor(cpfcnpj, juridica, cdClienteAtual);
					if (vendedor != null) {
						Utils.alert(this, "Alerta:", vendedor, null);
						return false;
					}					
					
					if (juridica){
						// Validando o CNPJ									
						if (!Validar.isValidCNPJ(cpfcnpj)) {
							Utils.alert(this, "Erro:", "CNPJ inválido!", null);
							pager.setCurrentItem(1);
							cadastroClientesPrincipalFragmentEvent.getTextCnpj().requestFocus();
							return false;				
						}					
					} else {
						// Validando o CPF
						if (Validar.isValidCPF(cpfcnpj) == false) {
							Utils.alert(this, "Erro:", "CPF inválido!", null);
							pager.setCurrentItem(1);
							cadastroClientesPrincipalFragmentEvent.getTextCnpj().requestFocus();
							return false;				
						}					
					}
					
				} else {
					
					// An empty document is allowed unless the CNPJ-required flag is 1.
					if(admData.getFgCnpjObrigatorio() == 1){
						Utils.alert(this, "Alerta:","Insira CNPJ",null);
						return false;
					}
				}
				cliente.setIdcpfcnpj(cpfcnpj);
				
				// Situação
				// 1 - Ativo
				// 3 - Bloqueado
				// 4 - Em analise
				cliente.setFgsituacao(4);
				// The situation spinner is not read. Every save stores situation 4 as set above.
				// Tributação codes are 1-based: position 0 is code 1 (visualizarRegistroTab1 shows code - 1).
				cliente.setTptributacao(cadastroClientesPrincipalFragmentEvent.getTptributacao().getSelectedItemPosition()+1);
				
				// Estado do cliente/Empresa
				int cdEstadoEmpresa = (Integer) ufAdapter.getKey(cadastroClientesPrincipalFragmentEvent.getUfMask().getSelectedItemPosition());
				
				// The blank state (-1) leaves cdestado unset.
				if (cdEstadoEmpresa != -1)
					cliente.setCdestado(cdEstadoEmpresa);				

				// Inscrição Estadual/Rg
				String rgRn = cadastroClientesPrincipalFragmentEvent.getEditTextIE().getText().toString();

				// IE is required for pessoa jurídica (2). When given, it is checked against the
				// text of the client's UF spinner, e.g. "SP".
				if (rgRn.trim().isEmpty() && cliente.getTppessoa() == 2) {
					pager.setCurrentItem(1);
					cadastroClientesPrincipalFragmentEvent.getEditTextIE().requestFocus();
					Utils.alert(this, "Erro:", "A inscrição estadual é obrigatória.", null);
					return false;
				}

				if (rgRn.trim().length() != 0) {
					if (!Validar.isValidIE(rgRn, cadastroClientesPrincipalFragmentEvent.getUfMask().getSelectedItem().toString())) {
						Utils.alert(this, "Erro:", "Inscrição estadual incorreta!", null);
						pager.setCurrentItem(1);
						cadastroClientesPrincipalFragmentEvent.getEditTextIE().requestFocus();
						return false;
					}
				}

				cliente.setIdinscest(rgRn);		

				// Fantasia
				String fantasia = cadastroClientesPrincipalFragmentEvent.getTextNomeFantasia().getText().toString();
				String razaoSocial = cadastroClientesPrincipalFragmentEvent.getTextRazaoSocial().getText().toString();
				
				// An empty fantasia takes the razão social and writes it back to the field; if
				// both are empty the save stops.
				if (fantasia.trim().isEmpty()) {
					cadastroClientesPrincipalFragmentEvent.getTextNomeFantasia().setText(razaoSocial);
					fantasia = razaoSocial;
				}
				
				if (fantasia.trim().isEmpty()) {
					Utils.alert(this, "Erro:", "Nome fantasia é obrigatório.", null);
					pager.setCurrentItem(1);
					cadastroClientesPrincipalFragmentEvent.getTextNomeFantasia().requestFocus();
					return false;
				}
				
				// Up to 50 characters pass; 51 are rejected.
				if (fantasia.length() > 50) {
					Utils.alert(this, "Erro:", "O nome fantasia deve ter menos de 50 caracteres.", null);
					pager.setCurrentItem(1);
					cadastroClientesPrincipalFragmentEvent.getTextNomeFantasia().requestFocus();
					return false;
				}
				
				cliente.setIdfantasia(fantasia);	

				// Razão social
				cliente.setNmrazao(razaoSocial);				

				// Telefone
				String telefone = cadastroClientesPrincipalFragmentEvent.getTextFone().getText().toString();
				if (!telefone.trim().isEmpty()) {
					cliente.setIdfone(telefone);
				} else {
					Utils.alert(this, "Erro:", "Telefone é obrigatório!", null);
					pager.setCurrentItem(1);
					cadastroClientesPrincipalFragmentEvent.getTextFone().requestFocus();
					return false;
				}

				// Fax
				String fax = cadastroClientesPrincipalFragmentEvent.getTextFax().getText().toString();
				cliente.setIdfax(fax);	

				// Data do cadastro
				String dtCadastro = cadastroClientesPrincipalFragmentEvent.getTextDtCadastro().getText().toString();

				if (dtCadastro != null && !dtCadastro.trim().isEmpty()) {				
					try {
						// The date text is parsed to milliseconds; a parse failure clears the
						// field before focusing it.
						cliente.setDtcadastro(br.com.cyrefen.utils.Utils.stringToDate(dtCadastro).getTime());			
					} catch(Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
						Utils.alert(this, "Erro:", "Data de cadastro inválida!", null);
						pager.setCurrentItem(1);
						cadastroClientesPrincipalFragmentEvent.getTextDtCadastro().setText("");
						cadastroClientesPrincipalFragmentEvent.getTextDtCadastro().requestFocus();
						return false;
					}
				} else {
					Utils.alert(this, "Erro:", "Data de Cadastro é obrigatório!", null);
					pager.setCurrentItem(1);
					cadastroClientesPrincipalFragmentEvent.getTextDtCadastro().requestFocus();
					return false;
				}

				// Prazo médio
				String prazoMedio = cadastroClientesPrincipalFragmentEvent.getTextPrazoMedio().getText().toString();
				// An empty prazo médio saves 0; text that is not an integer stops the save.
				if (!prazoMedio.trim().isEmpty()) {
					try {
						cliente.setNrprazomedio(Integer.parseInt(prazoMedio));	
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
						Utils.alert(this, "Erro:", "Prazo médio incorreto.", null);
						pager.setCurrentItem(1);
						cadastroClientesPrincipalFragmentEvent.getTextPrazoMedio().requestFocus();
						return false;
					}
				} else {
					cliente.setNrprazomedio(0);
				}

				String vlDesconto = cadastroClientesPrincipalFragmentEvent.getTextVlDesconto().getText().toString();
				// An empty discount or bonus leaves the bean's value untouched; bad text stops the
				// save without switching tabs.
				if (!vlDesconto.trim().isEmpty()) {
					try {
						cliente.setPcdesconto(Double.parseDouble(vlDesconto));
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
						Utils.alert(this, "Erro:", "Percentual de desconto incorreto.", null);
						return false;
					}
				}

				String vlBonus = cadastroClientesPrincipalFragmentEvent.getTextVlBonus().getText().toString();
				if (!vlBonus.trim().isEmpty()) {
					try {
						cliente.setPcbonificacao(Double.parseDouble(vlBonus));
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
						Utils.alert(this, "Erro:", "Percentual de bônus incorreto.", null);
						return false;
					}
				}		 

				// Forma de pagamento codes are 1-based: position 0 saves 1.
				int notRepresentRules = cadastroClientesPrincipalFragmentEvent.getTextFormaPgto().getSelectedItemPosition()+1;			
				cliente.setTpformapag(notRepresentRules);
				
				// The helper resolves the selected position+name key in cdCondPgto; -1 falls back
				// to condition code 1.
				int cdConPgtoCliente = br.com.cyrefen.utils.Utils.getCodItemSpinnerSelected(cadastroClientesPrincipalFragmentEvent.getCondicaoPgto(), (Map<String, Integer>)(bundleValores.getSerializable(cdCondPgto)));		

				if(cdConPgtoCliente != -1){
					cliente.setCdcondpgto(cdConPgtoCliente);
				}else {
					cliente.setCdcondpgto(1);
				}
				
				int cdRamoAtividadeCliente = br.com.cyrefen.utils.Utils.getCodItemSpinnerSelected(cadastroClientesPrincipalFragmentEvent.getRamoAtividade(), 
						(Map<String, Integer>)bundleValores.getSerializable(cdRamoAtividade));
				
				// An unresolved branch (-1, the blank entry included) leaves it unset.
				if (cdRamoAtividadeCliente != -1) {
					cliente.setCdRamoAtividade(cdRamoAtividadeCliente); 
				}
				
			}

			// An insert needs the address tab registered; without it nothing is saved and the
			// Endereço tab opens.
			if (op == 1 && cadastroClientesEnderecoFragmentEvent == null) {
				Utils.alert(this, "Erro:", "O endereço principal dever ser preenchido.", null);
				pager.setCurrentItem(2);
				return false;			
			}
			
			// The address is always saved as active and main, which is the row obterRegistro
			// joins.
			if (cadastroClientesEnderecoFragmentEvent != null) {		
				endereco.setFgativo(1);
				endereco.setFgprincipal(1);
				
				String cep = cadastroClientesEnderecoFragmentEvent.getEditTextCep().getText().toString();
				endereco.setIdcep(cep);

				String logradouro = cadastroClientesEnderecoFragmentEvent.getEditTextEndereco().getText().toString();
				endereco.setNmendereco(logradouro);			

				String numeroLogra = cadastroClientesEnderecoFragmentEvent.getEditTextNumero().getText().toString();
				int numeroLograInt = 0;

				try {
					// An empty number saves 0; non-integer text stops the save.
					if (!numeroLogra.trim().isEmpty()) {
						numeroLograInt = Integer.parseInt(numeroLogra);
					}
				} catch(Exception ex) {
					Log.e(CadastroClientesEnderecoActivity.TAG, ex.getMessage(), ex);
					Utils.alert(this, "Erro:", "Insira apenas números inteiros no campo Número.", null);
					return false;
				}

				endereco.setNrnumero(numeroLograInt);

				String complemento = cadastroClientesEnderecoFragmentEvent.getEditTextComplemento().getText().toString();
				endereco.setNmcomplemento(complemento);

				String bairro = cadastroClientesEnderecoFragmentEvent.getEditTextBairro().getText().toString();
				endereco.setBairro(bairro);

				// UF (Estado)
				int cdEstado =  (Integer) ufAdapter.getKey(cadastroClientesEnderecoFragmentEvent.getSpinnerUF().getSelectedItemPosition());

				// UF is mandatory for the address, unlike the client's own UF.
				if (cdEstado != -1) {
					endereco.setCdestado(cdEstado);
				} else {					
					cadastroClientesEnderecoFragmentEvent.getSpinnerUF().requestFocus();
					pager.setCurrentItem(2);
					Utils.alert(this, "Erro:", "UF é obrigatório!", null);
					return false;				
				}

				// Cidade (Municipio)
				if (cidadesAdapter!=null &&!cidadesAdapter.isEmpty()) {
					// The city is checked only when the state has a city list; with none, the
					// address is saved without a city.
					int cdMunicipio =  (Integer) cidadesAdapter.getKey(cadastroClientesEnderecoFragmentEvent.getSpinnerCidade().getSelectedItemPosition());

					if (cdMunicipio != -1) {
						endereco.setCdcidade(cdMunicipio);
					} else {
						cadastroClientesEnderecoFragmentEvent.getSpinnerCidade().requestFocus();
						pager.setCurrentItem(2);
						Utils.alert(this, "Erro:", "Cidade é obrigatório!", null);
						return false;
					}
				}

				// Nome do contato
				String nomeContato = cadastroClientesEnderecoFragmentEvent.getTextNomeContato().getText().toString();
				endereco.setNmcontato(nomeContato);

				// Email do contato
				String emailContato = cadastroClientesEnderecoFragmentEvent.getTextEmailDoContato().getText().toString();
				endereco.setNmmail(emailContato);

				// Fone do contato
				String foneContato = cadastroClientesEnderecoFragmentEvent.getTextFoneDoContato().getText().toString();
				endereco.setIdfone(foneContato);

				// Fax do contato
				String faxContato = cadastroClientesEnderecoFragmentEvent.getTextFaxDoContato().getText().toString();
				endereco.setIdfax(faxContato);

				// Celular do contato
				String celContato = cadastroClientesEnderecoFragmentEvent.getTextCelDoContato().getText().toString();
				endereco.setIdcelular(celContato);		
			}
		}
		
		try {			
			SQLiteDatabase sqLiteDatabase =  db.getWritableDatabase();
			
			// Before the insert it reads the smallest CDCLIENTEERP; when that is above 0, the new
			// client gets ERP code 0.
			if (op == 1) {				
				SQLiteDatabase sqLiteDatabase2 = db.getReadableDatabase();
				sqLiteDatabase2.beginTransaction();
				Cursor cl = sqLiteDatabase2.query(Cliente.TABELA, new String[]{"min("+Cliente.CDCLIENTEERP+")"}, 					
						null, null, null, null, null);

				if (cl.getCount() != 0) {
					cl.moveToFirst();
					int min = cl.getInt(0);
					if (min > 0)
						cliente.setCdclienteerp(0);
				}
				
				db.closeCursor(cl);
				
				Cursor en = sqLiteDatabase2.query(Endereco.TABELA, new String[]{"min("+Endereco.CDCLIENTEERP+")"}, 					
						null, null, null, null, null);

				if (en.getCount() != 0) {
					en.moveToFirst();
					en.getInt(0);
				}	
				
				sqLiteDatabase2.setTransactionSuccessful();
				db.endTransaction(sqLiteDatabase2);
				
				db.closeCursor(en);				
				
				cliente.getUserInsert();
				endereco.getUserInsert();
				
				// A null next ID leaves idcliente unset.
				String nextId = br.com.cyrefen.utils.Utils.nextId(this, db, Cliente.TABELA, Cliente.IDCLIENTE);
				if (nextId != null)
					cliente.setIdcliente(nextId);
				
				// Inserted clients carry import flag 5.
				cliente.setFgimport(5);
				
				sqLiteDatabase.beginTransaction();
				long insertCliente = sqLiteDatabase.insert(Cliente.TABELA, null, cliente.getAsContentValues());
				sqLiteDatabase.setTransactionSuccessful();
				db.endTransaction(sqLiteDatabase);
								
				if (insertCliente != -1) {
					// The row id returned by insert becomes codNovoCliente and the address's
					// client code; a value past the int range throws and reaches the outer catch.
					int codNovoClienteInt = Integer.parseInt(String.valueOf(insertCliente));
					bundleValores.putInt(CadastroClientesActivity.codNovoCliente, codNovoClienteInt);
					endereco.setCdcliente(codNovoClienteInt);
					endereco.setFgativo(1);
					
					sqLiteDatabase.beginTransaction();
					long insertEndereco = sqLiteDatabase.insert(Endereco.TABELA, null, endereco.getAsContentValues());						
					sqLiteDatabase.setTransactionSuccessful();
					sqLiteDatabase.endTransaction();					
					
					// If only the address fails, the client row stays inserted and false is
					// returned.
					if (insertEndereco == -1) {
						Utils.alert(this, "Erro:", "Não foi possível salvar o endereço.", null);
						return false;
					}
					
				} else {
					Utils.alert(this, "Erro:", "Não foi possível salvar o registro.", null);
					return false;
				}
				
				br.com.cyrefen.utils.Utils.toastDC(this, "Registro inserido com sucesso!", 1).show();
			} else if (op == 2) {							
				// Column 32 is the current FGIMPORT: 1 saves as 3, 2 saves as 4, and other values
				// leave the bean's flag.
				int valorInsertUpdateDelete = cursor.getInt(32);
				cliente.getUserUpdate();
				endereco.getUserUpdate();
				
				if (cadastroClientesPrincipalFragmentEvent != null) {
					if (valorInsertUpdateDelete == 1 || valorInsertUpdateDelete == 2) {
						if (valorInsertUpdateDelete == 1) {
							cliente.setFgimport(3);
						} else if (valorInsertUpdateDelete == 2) {
							cliente.setFgimport(4);
						}
					}					
					
					// Updates by CODIGO from column 2; zero changed rows is reported as a failure.
					int cdClienteUpdate = cursor.getInt(2);
					sqLiteDatabase.beginTransaction();
					int updateCliente = sqLiteDatabase.update(Cliente.TABELA, cliente.getAsContentValues(), Cliente.CODIGO+"="+String.valueOf(cdClienteUpdate), null);
					sqLiteDatabase.setTransactionSuccessful();
					sqLiteDatabase.endTransaction();
					if (updateCliente == 0) {
						Utils.alert(this, "Erro:", "Não foi possível atualizar o registro.", null);
						return false;
					}					
				}
				
				if (cadastroClientesEnderecoFragmentEvent != null) {
					endereco.setFgativo(1);
					// Column 21 is the main address's CODIGO from the LEFT JOIN.
					int cdEnderecoUpdate = cursor.getInt(21);
					sqLiteDatabase.beginTransaction();
					int updateEndereco = sqLiteDatabase.update(Endereco.TABELA, endereco.getAsContentValues(), Endereco.CODIGO+"="+String.valueOf(cdEnderecoUpdate), null);
					sqLiteDatabase.setTransactionSuccessful();	
					sqLiteDatabase.endTransaction();
					
					if (updateEndereco == 0) {
						Utils.alert(this, "Erro:", "Não foi possível atualizar o registro.", null);
						return false;
					}
				}
				
				br.com.cyrefen.utils.Utils.toastDC(this, "Registro atualizado com sucesso!", 1).show();
			} else if(op == 3){
				// Deletes by the cursor's client code, addresses first and then the client, each
				// in its own transaction.
				int cdCliente = cursor.getInt(2);				
				sqLiteDatabase.beginTransaction();
				// Addresses are deleted before the client. A client without address rows is still
				// deleted.
				int deletarEndereco = sqLiteDatabase.delete(Endereco.TABELA, Endereco.CDCLIENTE+"="+String.valueOf(cdCliente), null);
				sqLiteDatabase.setTransactionSuccessful();
				sqLiteDatabase.endTransaction();

				if(deletarEndereco < 0){
					Utils.alert(this, "Erro:", "Não foi possível atualizar o registro.", null);
					return false;
				}
				sqLiteDatabase.beginTransaction();
				int deletarCliente = sqLiteDatabase.delete(Cliente.TABELA, Cliente.CODIGO+"="+String.valueOf(cdCliente), null);
				sqLiteDatabase.setTransactionSuccessful();
				sqLiteDatabase.endTransaction();
				
				// Zero deleted client rows counts as a failure even when addresses were removed.
				if(deletarCliente == 0){
					Utils.alert(this, "Erro:", "Não foi possível atualizar o registro.", null);
					return false;
				}
				br.com.cyrefen.utils.Utils.toastDC(this, "Registro excluido com sucesso!", 1).show();
			}
			
			// popularLista(null) reloads every client and rewinds to the first row, which both
			// tabs then show.
			if (visualizarRegistros) {
				popularLista(null);
				visualizarRegistroTab1();
				visualizarRegistroTab2();
				pager.setCurrentItem(0);
			}
			br.com.cyrefen.utils.Utils.setTecladoVisivel(this, pager, false);
			return true;
		} catch(Exception ex) {
			Utils.alert(this, "Erro:", "Não foi possível salvar o registro.", null);
			Log.e(CadastroClientesActivity.TAG, ex.getMessage(), ex);
		}
		return false;
	}
	
	/**
	 * Closes the current cursor and opens a new one with every client of situation 4 or lower,
	 * LEFT-joined to its main address so clients without one still appear with null address
	 * columns. Results are filtered by text and vendor and sorted by the chosen name column. It
	 * stores mode 1 for no rows, or mode 2 with the cursor on the first row, and returns the new
	 * cursor.
	 */
	public Cursor obterRegistro(String intemConsult) {
		if (cursor != null) {
			db.closeCursor(cursor);
		}
		
		String filtro = intemConsult;
		String[] argumentosFiltro = null;
		
		if (intemConsult != null) {						
			
			// With search text, every listed column is compared with LIKE; e.g. "sol" becomes
			// "%sol%" in all 19 placeholders. The last two terms refer to the UF and city aliases
			// of the projection.
			filtro = "(CLI."+Cliente.IDCLIENTE+" LIKE ? OR "+	
							"CLI."+Cliente.IDCPFCNPJ+" LIKE ? OR "+	
							"CLI."+Cliente.IDFANTASIA+" LIKE ? OR "+	
							"CLI."+Cliente.NMRAZAO+" LIKE ? OR "+	
							"CLI."+Cliente.IDFONE+" LIKE ? OR "+	
							"CLI."+Cliente.IDFAX+" LIKE ? OR "+	
							"CLI."+Cliente.DTCADASTRO+" LIKE ? OR "+								
							"END."+Endereco.IDCEP+" LIKE ? OR "+
							"END."+Endereco.NMENDERECO+" LIKE ? OR "+
							"END."+Endereco.NRNUMERO+" LIKE ? OR "+
							"END."+Endereco.NMCOMPLEMENTO+" LIKE ? OR "+
							"END."+Endereco.NMBAIRRO+" LIKE ? OR "+								
							"END."+Endereco.NMCONTATO+" LIKE ? OR "+
							"END."+Endereco.NMMAIL+" LIKE ? OR "+
							"END."+Endereco.IDFONE+" LIKE ? OR "+
							"END."+Endereco.IDFAX+" LIKE ? OR "+
							"END."+Endereco.IDCELULAR+" LIKE ? OR "+	
							
							Estado.ID+" LIKE ? OR "+
							Cidade.NOME+" LIKE ?)";				
			
			// Um argumento para cada condição LIKE do filtro
			argumentosFiltro = new String[19];
			Arrays.fill(argumentosFiltro, "%"+intemConsult+"%");
		}
		
		// The vendor filter from onCreate is ANDed after the search terms, or used alone.
		if (bundleValores.getString(CadastroClientesActivity.filtroClientePorVendedor) != null && 
				!bundleValores.getString(CadastroClientesActivity.filtroClientePorVendedor).trim().isEmpty()) {
			if (filtro != null)					
				filtro += " AND "+bundleValores.getString(CadastroClientesActivity.filtroClientePorVendedor);
			else
				filtro = bundleValores.getString(CadastroClientesActivity.filtroClientePorVendedor);
		}
			// This variable decides what column 10 holds (fantasia, or razão when
			// usuariofgPrefNmcliente is "2") and the order of the query below.
			String ordenacao = "CLI."+Cliente.IDFANTASIA;
		
		if ("2".equals(System.getProperty("usuariofgPrefNmcliente", "1"))) {
			ordenacao = "CLI."+Cliente.NMRAZAO;
		}

		
		
		try {
			SQLiteDatabase sqLiteDatabase =  db.getReadableDatabase();
			sqLiteDatabase.beginTransaction();
			
			// Column order in this projection is a contract: every cursor.getX(n) in this class
			// reads by index. 0 CDCONDPGTO, 1 CDESTADO, 2 CODIGO, 3 DTCADASTRO, 4 FGFORMAPAG, 5
			// FGPESSOA, 6 FGSITUACAO, 7 FGTRIBUTACAO, 8 IDCLIENTE, 9 IDCPFCNPJ, 10 ordenacao, 11
			// IDFAX, 12 IDFONE, 13 IDINSCEST, 14 NMRAZAO, 15 NRPRAZOMEDIO, 16 VLBONIFICACAO, 17
			// VLDESCONTO, 18-31 the main address columns in listed order, 32 FGIMPORT, 33
			// CDVENDEDOR, 34 UF, 35 city name, 36 DSOBSERVACAO, 37 CDRAMOATIVIDADE, 38 IDFANTASIA. Adding or
			// moving a column shifts every later index.
			cursor = sqLiteDatabase.query(
					Cliente.TABELA+" CLI LEFT JOIN "+Endereco.TABELA+" END " +
					"ON CLI."+Cliente.CODIGO+" = END."+Endereco.CDCLIENTE+" AND END."+Endereco.FGPRINCIPAL+" = 1", 
					new String[]{"CLI."+Cliente.CDCONDPGTO,
									"CLI."+Cliente.CDESTADO,	
									"CLI."+Cliente.CODIGO,
									"CLI."+Cliente.DTCADASTRO,
									"CLI."+Cliente.FGFORMAPAG,
									"CLI."+Cliente.FGPESSOA,
									"CLI."+Cliente.FGSITUACAO,
									"CLI."+Cliente.FGTRIBUTACAO,
									"CLI."+Cliente.IDCLIENTE,
									"CLI."+Cliente.IDCPFCNPJ,
									ordenacao,
									"CLI."+Cliente.IDFAX,
									"CLI."+Cliente.IDFONE,
									"CLI."+Cliente.IDINSCEST,
									"CLI."+Cliente.NMRAZAO,
									"CLI."+Cliente.NRPRAZOMEDIO,
									"CLI."+Cliente.VLBONIFICACAO,
									"CLI."+Cliente.VLDESCONTO,
									"END."+Endereco.ATIVO,
									"END."+Endereco.CDCIDADE,
									"END."+Endereco.CDESTADO,
									"END."+Endereco.CODIGO,
									"END."+Endereco.IDCELULAR,
									"END."+Endereco.IDCEP,
									"END."+Endereco.IDFAX,
									"END."+Endereco.IDFONE,
									"END."+Endereco.NMBAIRRO,
									"END."+Endereco.NMCOMPLEMENTO,
									"END."+Endereco.NMCONTATO,
									"END."+Endereco.NMENDERECO,
									"END."+Endereco.NMMAIL,
									"END."+Endereco.NRNUMERO,
									"CLI."+Cliente.FGIMPORT,
									"CLI."+Cliente.CDVENDEDOR,
									"(SELECT UF."+Estado.ID+" FROM "+Estado.TABELA+" UF WHERE UF."+Estado.CODIGO+"=CLI."+Cliente.CDESTADO+") as "+ Estado.ID,
									"(SELECT CI."+Cidade.NOME+" FROM "+Cidade.TABELA+" CI INNER JOIN "+Estado.TABELA+" UF2"+
									" ON CI."+Cidade.CODIGO_ESTADO+"=UF2."+Estado.CODIGO+" WHERE CI."+Cidade.CODIGO+"=END."+Endereco.CDCIDADE+") "+" as "+Cidade.NOME,
									"CLI."+Cliente.DSOBSERVACAO,
									"CLI."+Cliente.CDRAMOATIVIDADE,
									"CLI."+Cliente.IDFANTASIA},
							"CLI."+Cliente.FGSITUACAO+" <= 4"+(filtro != null ? " AND "+filtro : ""),
							argumentosFiltro, null, null, ordenacao);
			sqLiteDatabase.setTransactionSuccessful();
			sqLiteDatabase.endTransaction();
			
			// The mode follows the result: an empty result means insert.
			if (cursor.getCount() == 0)
				bundleValores.putInt(CadastroClientesActivity.insertUpdateDelete, 1);
			else {
				cursor.moveToFirst();
				bundleValores.putInt(CadastroClientesActivity.insertUpdateDelete, 2);
			}				

			
		} catch (Exception ex) {
			// On failure the error is logged and alerted, and the cursor field is returned as it
			// stands.
			Log.e(TAG, ex.getMessage(), ex);
			Utils.alert(this, "Falha ao consultar clientes");
		} 

		return cursor;	
	}	
	
	/**
	 * Copies the cursor's current row into the Cliente tab after clearing it with
	 * novoRegistroTab1, so null columns keep the cleared defaults. Spinner codes are stored
	 * 1-based and shown at code - 1, e.g. situação 4 at position 3. It ends by updating the
	 * buttons.
	 */
	public void visualizarRegistroTab1() {	
		novoRegistroTab1();
		
		if (cadastroClientesPrincipalFragmentEvent == null || cursor.getCount() == 0) {
			novoRegistroTab1();
			ativaDesativaBotoes();
			return;
		}

		// Tipo de pessoa
		int pessoaJuridica = cursor.getInt(5);
		if (pessoaJuridica == 2) {
			cadastroClientesPrincipalFragmentEvent.getRadioTipoPessoa().check(R.id.radioJuridica);
		} else if (pessoaJuridica == 1) {
			cadastroClientesPrincipalFragmentEvent.getRadioTipoPessoa().check(R.id.radioFisica);
		}		

		// CNPJ
		String cpfcnpj = cursor.getString(9);
		if (cpfcnpj != null)
			cadastroClientesPrincipalFragmentEvent.getTextCnpj().setText(cpfcnpj);

		// Situação
		int situacao = cursor.getInt(6);
		cadastroClientesPrincipalFragmentEvent.getSpinnerTpSituacao().setSelection(situacao - 1);	

		int tpTributacao = cursor.getInt(7);	
		cadastroClientesPrincipalFragmentEvent.getTptributacao().setSelection(tpTributacao -1);

		int cdEstado = cursor.getInt(1);
		cadastroClientesPrincipalFragmentEvent.getUfMask().setSelection(ufAdapter.findPositionByKey(cdEstado));
		
		cadastroClientesPrincipalFragmentEvent.pauseMask(500);

		// Inscrição estadual
		String ie = cursor.getString(13);
		if (ie != null)		
			cadastroClientesPrincipalFragmentEvent.getEditTextIE().setText(ie);
		
		// naoAtualizarInscricaoAoAbrirTela is false for 1.5 s after a record is shown. The Bundle
		// is not thread-safe, so it is written only on the main thread (Handler).
		bundleValores.putBoolean(naoAtualizarInscricaoAoAbrirTela, false);
		handler.postDelayed(new Thread() {
			@Override
			public void run() {				
				bundleValores.putBoolean(naoAtualizarInscricaoAoAbrirTela, true);
			}
		}, 1500);
		
		// Nome fantasia
		String nomeFantasia = cursor.getString(38);
		// Column 38 always holds the fantasia; column 10 may hold the razão (see obterRegistro).
		if (nomeFantasia != null)			
			cadastroClientesPrincipalFragmentEvent.getTextNomeFantasia().setText(nomeFantasia);

		// Razão social
		String razaoSocial = cursor.getString(14);
		if (razaoSocial != null)			
			cadastroClientesPrincipalFragmentEvent.getTextRazaoSocial().setText(razaoSocial);

		// Telefone
		String telefone = cursor.getString(12);
		if (telefone != null)			
			cadastroClientesPrincipalFragmentEvent.getTextFone().setText(telefone);

		// Fax
		String fax = cursor.getString(11);
		if (fax != null)			
			cadastroClientesPrincipalFragmentEvent.getTextFax().setText(fax);

		// Data do cadastro
		long dtCadastro = cursor.getLong(3);
		// A value of 0 keeps today's date from novoRegistroTab1.
		if (dtCadastro != 0)
			cadastroClientesPrincipalFragmentEvent.getTextDtCadastro().setText(br.com.cyrefen.utils.Utils.dateToString((new Date(dtCadastro))));

		// Prazo medio
		int prazoMedio = cursor.getInt(15);		
		cadastroClientesPrincipalFragmentEvent.getTextPrazoMedio().setText(String.valueOf(prazoMedio));

		// Desconto
		double vlDesconto = cursor.getDouble(17);
		cadastroClientesPrincipalFragmentEvent.getTextVlDesconto().setText(String.valueOf(vlDesconto));
		
		// Bônus
		double vlBonus = cursor.getDouble(16);
		cadastroClientesPrincipalFragmentEvent.getTextVlBonus().setText(String.valueOf(vlBonus));
		
		// Observação
		String observacoes = Utils.blankIfIsNull(cursor.getString(36)).replace("/|", "\n");
		// Stored observations use "/|" as a line break, e.g. "a/|b" shows on two lines.
		cadastroClientesPrincipalFragmentEvent.getTextObservacoes().setText(observacoes);
		
		// Forma de pgto
		int formaPgtoTabCliente = cursor.getInt(4);				
		cadastroClientesPrincipalFragmentEvent.getTextFormaPgto().setSelection(formaPgtoTabCliente - 1);
		
		// Condição de pgto
		int cdCondPgtoValor = cursor.getInt(0);
		
		// Selects the spinner position whose key maps to the stored condition code.
		br.com.cyrefen.utils.Utils.getSetSelectionSpinner(	cadastroClientesPrincipalFragmentEvent.getCondicaoPgto(), 
																		(Map<String, Integer>)bundleValores.getSerializable(cdCondPgto), 
																		cdCondPgtoValor);
		
		
		// A null branch leaves the blank position 0 set by the clear.
		if (!cursor.isNull(37)) {
			int cdRamoValor = cursor.getInt(37);
			
			br.com.cyrefen.utils.Utils.getSetSelectionSpinner(	cadastroClientesPrincipalFragmentEvent.getRamoAtividade(), 
																							(Map<String, Integer>)bundleValores.getSerializable(cdRamoAtividade), 
																							cdRamoValor);
		}
		
		// Enables the order button for this client code; abrirPedido ignores null or 0.
		cadastroClientesPrincipalFragmentEvent.getButtonPedido().setEnabled(true);
		
		cadastroClientesPrincipalFragmentEvent.setCdCliente(cursor.getInt(2));

		ativaDesativaBotoes();
	}

	/**
	 * Closes the cursor and finishes before starting the order screen for the client; null or 0
	 * does nothing.
	 */
	public void abrirPedido(Integer cdcliente) {
		if (cdcliente != null && cdcliente != 0) {
			Intent i = new Intent(this, PedidoNovoEditarActivity.class);			
			i.putExtra(TAG+".cdcliente", cdcliente);
			closeALL();
			finish();
			startActivity(i);
		}		
	}
	
	/**
	 * Resets the Cliente tab for a new record: pessoa jurídica, situation position 3, first
	 * position in the other spinners, today's date, empty texts, no client code and the order
	 * button off.
	 */
	private void novoRegistroTab1() {
		if (cadastroClientesPrincipalFragmentEvent != null) {			
			// Tipo de pessoa
			cadastroClientesPrincipalFragmentEvent.getRadioTipoPessoa().check(R.id.radioJuridica);

			// CNPJ
			cadastroClientesPrincipalFragmentEvent.getTextCnpj().setText("");

			// Situação
			cadastroClientesPrincipalFragmentEvent.getSpinnerTpSituacao().setSelection(4 - 1);	

			int tributacaoCliente = 0;	
			cadastroClientesPrincipalFragmentEvent.getTptributacao().setSelection(tributacaoCliente);

			int cdEstadoEmpresa = 0;								
			cadastroClientesPrincipalFragmentEvent.getUfMask().setSelection(cdEstadoEmpresa);

			// Inscrição estadual
			cadastroClientesPrincipalFragmentEvent.getEditTextIE().setText("");

			// Nome fantasia
			cadastroClientesPrincipalFragmentEvent.getTextNomeFantasia().setText("");

			// Razão social
			cadastroClientesPrincipalFragmentEvent.getTextRazaoSocial().setText("");

			// Telefone
			cadastroClientesPrincipalFragmentEvent.getTextFone().setText("");

			// Fax
			cadastroClientesPrincipalFragmentEvent.getTextFax().setText("");

			// Data do cadastro			
			cadastroClientesPrincipalFragmentEvent.getTextDtCadastro().setText(br.com.cyrefen.utils.Utils.getDataHoje());

			// Prazo medio			
			cadastroClientesPrincipalFragmentEvent.getTextPrazoMedio().setText("");

			// Desconto			
			cadastroClientesPrincipalFragmentEvent.getTextVlDesconto().setText("");
			
			// Observações
			cadastroClientesPrincipalFragmentEvent.getTextObservacoes().setText("");
			
			cadastroClientesPrincipalFragmentEvent.getButtonPedido().setEnabled(false);
			cadastroClientesPrincipalFragmentEvent.setCdCliente(null);
			
			// Bonificação			
			cadastroClientesPrincipalFragmentEvent.getTextVlBonus().setText("");
			
			// Forma de pgto
			cadastroClientesPrincipalFragmentEvent.getTextFormaPgto().setSelection(0);
			
			// Condição de pgto
			cadastroClientesPrincipalFragmentEvent.getCondicaoPgto().setSelection(0);
			
			cadastroClientesPrincipalFragmentEvent.getRamoAtividade().setSelection(0);
			
		}
	}	

	/**
	 * Clears the address tab and preselects the UF of the logged vendor's default company, looked
	 * up in TTEMPRESA; the city goes to position 0.
	 */
	private void novoRegistroTab2() {
		if (cadastroClientesEnderecoFragmentEvent != null) {
			// Cep
			cadastroClientesEnderecoFragmentEvent.getEditTextCep().setText("");
			
			// Endereço
			cadastroClientesEnderecoFragmentEvent.getEditTextEndereco().setText("");
		
			// Número
			cadastroClientesEnderecoFragmentEvent.getEditTextNumero().setText("");		
			
			// Complemento
			cadastroClientesEnderecoFragmentEvent.getEditTextComplemento().setText("");		
			
			// Bairro
			cadastroClientesEnderecoFragmentEvent.getEditTextBairro().setText("");
			
			// Nome do contato
			cadastroClientesEnderecoFragmentEvent.getTextNomeContato().setText("");
			
			// Email do contato
			cadastroClientesEnderecoFragmentEvent.getTextEmailDoContato().setText("");
			
			// Fone do contato
			cadastroClientesEnderecoFragmentEvent.getTextFoneDoContato().setText("");
			
			// Fax do contato
			cadastroClientesEnderecoFragmentEvent.getTextFaxDoContato().setText("");
			
			// Celular do contato
			cadastroClientesEnderecoFragmentEvent.getTextCelDoContato().setText("");
			
			// UF
			if (ufAdapter == null || ufAdapter.isEmpty()) {
				cadastroClientesEnderecoFragmentEvent.getSpinnerUF().setSelection(0);
			} else {
				// The company code property defaults to "0"; getIntColuna turns it into that
				// company's CDESTADO.
				int cdEstadoEmpresa = UtilsValues.getIntegerValue(System.getProperty("cdempresaPadraoVendedorLogado", "0"));
				cdEstadoEmpresa = br.com.cyrefen.utils.Utils.getIntColuna(db, cdEstadoEmpresa, "TTEMPRESA", "CDESTADO", "CDEMPRESA");
				cadastroClientesEnderecoFragmentEvent.getSpinnerUF().setSelection(ufAdapter.findPositionByKey(cdEstadoEmpresa));						
			}			
			
			// Cidade
			cadastroClientesEnderecoFragmentEvent.getSpinnerCidade().setSelection(0);
		}
	}	
	
	/**
	 * Copies the main-address columns of the current row into the address tab after clearing it,
	 * rebuilds the city list for the stored UF, and selects the stored city one second later.
	 */
	public void visualizarRegistroTab2() {	
		novoRegistroTab2();
		
		if (cadastroClientesEnderecoFragmentEvent == null || cursor.getCount() == 0) {			
			novoRegistroTab2();
			ativaDesativaBotoes();
			return;
		}

		// Cep
		String cep = cursor.getString(23);
		if (cep != null)			
			cadastroClientesEnderecoFragmentEvent.getEditTextCep().setText(cep);
		
		// Endereço
		String logradouro = cursor.getString(29);
		if (logradouro != null)
			cadastroClientesEnderecoFragmentEvent.getEditTextEndereco().setText(logradouro);
		
		// Número
		String numero = cursor.getString(31);
		if (numero != null)
			cadastroClientesEnderecoFragmentEvent.getEditTextNumero().setText(numero);		
		
		// Complemento
		String complemento = cursor.getString(27);
		if (complemento != null)
			cadastroClientesEnderecoFragmentEvent.getEditTextComplemento().setText(complemento);		
		
		// Bairro
		String bairro = cursor.getString(26);
		if (bairro != null)			
			cadastroClientesEnderecoFragmentEvent.getEditTextBairro().setText(bairro);
		
		// UF
		int cdUf = cursor.getInt(20);		
		cadastroClientesEnderecoFragmentEvent.getSpinnerUF().setSelection(ufAdapter.findPositionByKey(cdUf));
		
		if (cadastroClientesEnderecoFragmentEvent.getSpinnerUF().getSelectedItemPosition() == 0) { // Sem UF selecionada, bloqueia a cidade
			cadastroClientesEnderecoFragmentEvent.getSpinnerCidade().setEnabled(false);
		}
		
		// popularSpinnerCidade then sets the city spinner's enabled state from whether any cities
		// were found.
		popularSpinnerCidade(cdUf); // Método para popular a combo de cidade
		
		// Cidade
		final int cdcidade = cursor.getInt(19);
		
		// selecionando is false for 1.5 s, and the city selection posted below runs inside that
		// window, at 1 s.
		bundleValores.putBoolean(selecionando, false);
		handler.postDelayed(new NaoCarregarListaTemp(), 1500);
		
		handler.postDelayed(new Thread() {
			@Override
			public void run() {
				if (cidadesAdapter != null) {
					cadastroClientesEnderecoFragmentEvent.getSpinnerCidade().setSelection(cidadesAdapter.findPositionByKey(cdcidade));
				}
			}
		}, 1000);
				
		// Nome do contato
		String nomecontato = cursor.getString(28);
		if (nomecontato != null)			
			cadastroClientesEnderecoFragmentEvent.getTextNomeContato().setText(nomecontato);
		
		// Email do contato
		String mailContato = cursor.getString(30);
		if (mailContato != null)			
			cadastroClientesEnderecoFragmentEvent.getTextEmailDoContato().setText(mailContato);
		
		// Fone do contato
		String foneContato = cursor.getString(25);
		if (foneContato != null)			
			cadastroClientesEnderecoFragmentEvent.getTextFoneDoContato().setText(foneContato);
		
		// Fax do contato
		String faxContato = cursor.getString(24);
		if (faxContato != null)			
			cadastroClientesEnderecoFragmentEvent.getTextFaxDoContato().setText(faxContato);
		
		// Celular do contato
		String celContato = cursor.getString(22);
		if (celContato != null)			
			cadastroClientesEnderecoFragmentEvent.getTextCelDoContato().setText(celContato);

		ativaDesativaBotoes();
	}

	/**
	 * Widget accessors of the Cliente tab; setCdCliente and getButtonPedido back the order button.
	 */
	public interface CadastroClientesPrincipalFragmentEvent {
		RadioGroup getRadioTipoPessoa();
		EditText getTextCnpj();
		Spinner getSpinnerTpSituacao();
		ImageButton getImageButtonConsultarCnpjCpf();
		TextView getTextViewCnpjCpf();
		ProgressBar getProgressBar();		
		Spinner getTptributacao();
		Spinner getUfMask();
		EditText getEditTextIE();
		EditText getTextNomeFantasia();
		EditText getTextRazaoSocial();
		EditText getTextVlDesconto();
		EditText getTextFone();			
		EditText getTextFax();
		EditText getTextDtCadastro();
		EditText getTextPrazoMedio();
		EditText getTextVlBonus();
		EditText getTextObservacoes();
		Spinner getTextFormaPgto();
		Spinner getCondicaoPgto();
		Spinner getRamoAtividade();
		Button getButtonPedido();
		void pauseMask(long pause);
		void setCdCliente(Integer cdCliente);
	}

	/**
	 * Widget accessors of the Endereço tab, read by the save, the record view and the CNPJ lookup.
	 */
	public interface CadastroClientesEnderecoFragmentEvent {
		EditText getEditTextCep();
		EditText getEditTextEndereco();
		EditText getEditTextNumero();
		EditText getEditTextComplemento();
		EditText getEditTextBairro();
		Spinner getSpinnerUF();
		Spinner getSpinnerCidade();
		EditText getTextNomeContato();
		EditText getTextEmailDoContato();
		EditText getTextFoneDoContato();
		EditText getTextFaxDoContato();
		EditText getTextCelDoContato();
	}
	
	/**
	 * Gives the list that popularLista fills with search results.
	 */
	public interface CadastroClientesProcurarFragmentEvent {
		ListView getList();
	}
	
	/**
	 * Gives the table that populateTableLayout rebuilds.
	 */
	public interface CadastroClientesProdutosFragmentEvent {
		TableLayout getTableProduto();
	}

	/**
	 * Nothing is needed when the request starts, because consultarCPFCNPJ has already switched to
	 * the progress bar.
	 */
	@Override
	public void onPreExecute() {
		
	}
}
