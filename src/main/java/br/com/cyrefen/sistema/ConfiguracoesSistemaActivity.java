/*
 * A settings screen that picks one of two layouts by checking whether the logged-in user code,
 * held in a JVM system property, is "0". It wires every row and switch to the single onClick
 * handler. Each click opens another activity (usually finishing this one first), shows a dialog,
 * or writes a setting straight away. The product-mix and catalog-name switches are stored as
 * "1"/"0" strings in a PersistMap built on the shared DataBaseManager, while the flex-base flag is
 * read from and written to the TTEMPRESA table. The remove-all-data path runs confirmation, then a
 * pending-order check, then deletion of photos and tables. User interactions restart the TimeOut
 * singleton, which also runs the update and downgrade checks.
 */
package br.com.cyrefen.sistema;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.bean.Agenda;
import br.com.cyrefen.bean.AliqAnexo;
import br.com.cyrefen.bean.AnexoSimples;
import br.com.cyrefen.bean.Cidade;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.CondicaoPgto;
import br.com.cyrefen.bean.ContasReceber;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.Estado;
import br.com.cyrefen.bean.Fabricante;
import br.com.cyrefen.bean.FechaVenda;
import br.com.cyrefen.bean.HisCliente;
import br.com.cyrefen.bean.HisClienteMotivo;
import br.com.cyrefen.bean.MargemCliente;
import br.com.cyrefen.bean.NFePedido;
import br.com.cyrefen.bean.NFeProduto;
import br.com.cyrefen.bean.NatOpcSt;
import br.com.cyrefen.bean.NaturezaOp;
import br.com.cyrefen.bean.Ncm;
import br.com.cyrefen.bean.NcmCfg;
import br.com.cyrefen.bean.Ncmaliq;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoLog;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.PedidoSequencia;
import br.com.cyrefen.bean.ProdCustoDesp;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.ProdutoClasse;
import br.com.cyrefen.bean.Roteiro;
import br.com.cyrefen.bean.RoteiroCliente;
import br.com.cyrefen.bean.TabPreco;
import br.com.cyrefen.bean.TabPrecoProd;
import br.com.cyrefen.bean.TabPrecoSub;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.TribIcms;
import br.com.cyrefen.bean.Unidade;
import br.com.cyrefen.bean.Veiculo;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.operacional.PalavrasChave2Dialog;
import br.com.cyrefen.printer.ImpressorasConfiguradasActivity;
import br.com.cyrefen.utils.ConfirmDialog;
import br.com.cyrefen.utils.PopupInputText;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.SystemContext;
import br.com.zenvatec.androidtools.dialogs.FileChooseDialog;
import br.com.zenvatec.androidtools.utils.PersistMap;

import java.io.File;

/**
 * Classe responvel por mostrar as configurações do sistema para o usuário.
 * 
 ***/
public class ConfiguracoesSistemaActivity extends Activity implements View.OnClickListener{

	// LinearLayout das configurações.
	private LinearLayout linearLayoutConfigExpPedidos, 
			layoutAlterarSenha, linearLayoutEnviarPedExportados, layoutUsuarios,
			layoutRemoverDados, layoutImpressoras, layoutDesatualizarSistema, 
			layoutAtualizarSistema, layoutDesatualizarSistemaAdmin, layoutRemoverLayoutPedidoAdmin, 
			layoutRemoverPedidos, 
			layoutRemoverFotosProdutos, layoutConfigFTP, layoutGerarBoleto, layoutPalavrasChave,
			layoutOutrasConfigs, layoutGerarNFe;

	/**
	 * The flex-base switch is looked up only in the admin layout, so in the other layout it stays
	 * null; the code that reads it runs only when master is true.
	 */
	private Switch checkboxFgBaseFlex, checkBoxExibirMixDeProduto , checkboxMostrarNomeCatalogo;
	/**
	 * TimeOut singleton taken in onCreate; onUserInteraction restarts it, and the update and
	 * downgrade rows call its check methods.
	 */
	private TimeOut timeout;
		
	/** Tag para debugs. */
	public static final String TAG = "ConfigSisActivity";

	/** Fragmento clicado. */
	private int fragmento = 0;

	/**
	 * Same object as this, kept so the anonymous dialog classes can reach the activity through
	 * ConfiguracoesSistemaActivity.this.context.
	 */
	private Context context;
	private DataBaseManager db;

	// Constantes usadas pelo sistema.
	/**	Constante que guarda o código do usuário logado no sistema. */
	public static final String CDUSERLOGED = "codUsuarioLogado";
	/** Constante que guarda o nome do usuário logado no sistema. */
	public static final String USERLOGED = "usuarioLogado";
	/** Constante que guarda a data de login no sistema. */
	public static final String DATAUSERLOGED = "dataUsuarioLogou";
	/** Constante que guarda a hora de login no sistema. */
	public static final String HORAUSERLOGED = "horaUsuarioLogou";
	/** Constante com o codigo do vendedor logado. */
	public static final String CDVENDEDORLOGED = "codVendedorLogado";
	/** Constante com o codigo da empresa padrão do vendedor logado. */
	public static final String CDEMPRESAPADRAOVENDEDOR = "cdempresaPadraoVendedorLogado";
	/** Constante que guarda o banco de dados que o usuário está configurando. */	
	public static final String BANCO_DE_DADOS_SELECIONADO = "bancoDeDadosSelecionado";
	public static final String BANCO_DE_DADOS_SELECIONADO_NOME = "bancoDeDadosSelecionadoNome";
	/** Constante que guarda o banco de dados que o usuário está configurando. */	
	public static final String BANCO_DE_DADOS_SELECIONADO_POSICAO = "bancoDeDadosSelecionadoNomePosicaoGuarda";
	/** Constante que guarda o path do local de exportação dos pedidos. */	
	public static final String DSPATHEXPORTPED = "dsPathExportPed";
	public static final String FGVENDEDORFUNCAO = "fgVendedorFuncao";
	/** Tempo até ficar inativo. */
	public static final String TIMEOUT = "timeOut";
	/**fgPrefNomeCliente usuario*/
	public static final String FGPREFNMCLIENTE = "usuariofgPrefNmcliente";
	/**fgAlteraCondPgto usuario*/
	public static final String FGALTERACONDPGTO = "usuarioAlteraCondPgto";
	/**fgAlteraCondPgtoFat usuario*/
	public static final String FGALTERACONDPGTOFAT = "usuarioAlteraCondPgtoFat";
	/**fgVendPraTodosClientes  usuario*/
	public static final String FGVENDTODCLI = "usuarioVendPraTodosClientes";
	/** Constante com a string do menu vendedor selecionado para login. */	
	public static final String MNVENDEDOR = "mnVendedorLogado";
	
	/**
	 * Key-value store built on db in onCreate; values come back as strings, and each put or remove
	 * here is followed by save() so the change is written.
	 */
	private PersistMap map = null; 

	/**
	 * Set in onCreate when the logged user code is "0"; it selects the admin layout and enables
	 * the TTEMPRESA flex query.
	 */
	private boolean master = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The database manager must exist before the PersistMap, which is built on it on the next
		// line.
		db = DataBaseManager.getDb();
		map = new PersistMap(db);
		this.timeout = TimeOut.getInstancia(this);

		context = this;

		// "0".equals(...) is false when the property is unset (null), so a missing login code
		// falls into the non-admin layout.
		if("0".equals(System.getProperty(CDUSERLOGED))){
			master = true;
			// Admin layout: its row ids mostly carry an Admin suffix, and onClick lists both ids
			// in the same case, so each action works from either layout.
			setContentView(R.layout.configuracoes_sistema_novo_admin);

			layoutImpressoras = (LinearLayout)findViewById(R.id.layoutImpressoras);
			layoutGerarBoleto = (LinearLayout)findViewById(R.id.layoutGerarBoleto);
			layoutGerarNFe = (LinearLayout)findViewById(R.id.layoutGerarNFe);

			layoutUsuarios = (LinearLayout)findViewById(R.id.layoutUsuarios);
			layoutAlterarSenha = (LinearLayout)findViewById(R.id.layoutAlterarSenhaAdmin);
			layoutRemoverPedidos = (LinearLayout)findViewById(R.id.layoutRemoverPedidosAdmin);
			layoutRemoverFotosProdutos = (LinearLayout)findViewById(R.id.layoutRemoverFotosProdutosAdmin);
			layoutConfigFTP = (LinearLayout)findViewById(R.id.layoutConfigFTP);
			layoutRemoverDados = (LinearLayout)findViewById(R.id.layoutRemoverDados);
			
			layoutOutrasConfigs = (LinearLayout)findViewById(R.id.layoutOutrasConfigs);
			layoutAtualizarSistema = (LinearLayout)findViewById(R.id.layoutAtualizarSistemaAdmin);
			linearLayoutConfigExpPedidos = (LinearLayout)findViewById(R.id.layoutConfigExpPedidosAdmin);
			linearLayoutEnviarPedExportados = (LinearLayout)findViewById(R.id.layoutEnviarPedExportadosAdmin);
			layoutRemoverLayoutPedidoAdmin = (LinearLayout)findViewById(R.id.layoutRemoverLayoutPedidoAdmin);
			layoutDesatualizarSistemaAdmin = (LinearLayout)findViewById(R.id.layoutDesatualizarSistemaAdmin);
			// Only the admin layout provides the flex-base switch; the flex query below depends on
			// this lookup.
			checkboxFgBaseFlex = (Switch)findViewById(R.id.checkBoxFgBaseFlex);
			checkBoxExibirMixDeProduto = (Switch) findViewById(R.id.checkBoxExibirMixDeProduto);

			layoutImpressoras.setOnClickListener(this);
			layoutGerarBoleto.setOnClickListener(this);
			layoutGerarNFe.setOnClickListener(this);
			
			layoutConfigFTP.setOnClickListener(this);
			layoutUsuarios.setOnClickListener(this);
			layoutAlterarSenha.setOnClickListener(this);
			layoutRemoverPedidos.setOnClickListener(this);
			layoutRemoverFotosProdutos.setOnClickListener(this);
			layoutRemoverDados.setOnClickListener(this);
			
			layoutOutrasConfigs.setOnClickListener(this);
			layoutAtualizarSistema.setOnClickListener(this);
			linearLayoutConfigExpPedidos.setOnClickListener(this);
			linearLayoutEnviarPedExportados.setOnClickListener(this);
			layoutRemoverLayoutPedidoAdmin.setOnClickListener(this);
			layoutDesatualizarSistemaAdmin.setOnClickListener(this);
			checkBoxExibirMixDeProduto.setOnClickListener(this);
			
			checkboxMostrarNomeCatalogo = (Switch)findViewById(R.id.checkBoxMostrarNomeCatalogo);
			checkboxMostrarNomeCatalogo.setOnClickListener(this);

			checkboxFgBaseFlex.setOnClickListener(this);
		}
		else{
			// Non-admin layout: no printers, users, FTP, boleto, NF-e, remove-all-data or flex
			// rows, but it is the only layout where the keywords row is wired.
			setContentView(R.layout.configuracoes_sistema_novo);

			/** Vendedor **/
			layoutAlterarSenha = (LinearLayout)findViewById(R.id.layoutAlterarSenha);
			layoutRemoverPedidos = (LinearLayout)findViewById(R.id.layoutRemoverPedidos);
			layoutRemoverFotosProdutos = (LinearLayout)findViewById(R.id.layoutRemoverFotosProdutos);
			layoutDesatualizarSistema = (LinearLayout)findViewById(R.id.layoutDesatualizarSistema);
			layoutAtualizarSistema = (LinearLayout)findViewById(R.id.layoutAtualizarSistema);
			linearLayoutConfigExpPedidos = (LinearLayout)findViewById(R.id.layoutConfigExpPedidos);
			linearLayoutEnviarPedExportados = (LinearLayout)findViewById(R.id.layoutEnviarPedExportados);
			// Found only here, so in admin mode this field remains null and its click case is
			// never reached.
			layoutPalavrasChave = (LinearLayout)findViewById(R.id.layoutPalavrasChave);
			checkBoxExibirMixDeProduto = (Switch) findViewById(R.id.checkBoxExibirMixDeProduto);
			checkboxMostrarNomeCatalogo = (Switch)findViewById(R.id.checkBoxMostrarNomeCatalogo);

			layoutAlterarSenha.setOnClickListener(this);
			layoutPalavrasChave.setOnClickListener(this);
			layoutRemoverPedidos.setOnClickListener(this);
			layoutRemoverFotosProdutos.setOnClickListener(this);
			layoutAtualizarSistema.setOnClickListener(this);
			linearLayoutConfigExpPedidos.setOnClickListener(this);
			linearLayoutEnviarPedExportados.setOnClickListener(this);
			layoutDesatualizarSistema.setOnClickListener(this);
			checkBoxExibirMixDeProduto.setOnClickListener(this);
			checkboxMostrarNomeCatalogo.setOnClickListener(this);

		}
		
		// Both layouts carry both switches. A stored "1" turns a switch on, while a missing key or
		// any other value leaves it off.
		String mostrarMixDeProduto = map.getValue("mostrarMixDeProdutos");
		checkBoxExibirMixDeProduto.setChecked("1".equals(mostrarMixDeProduto));
		
		String mostrarNomeCatalogo = map.getValue("mostrarNomeCatalogo");
		checkboxMostrarNomeCatalogo.setChecked("1".equals(mostrarNomeCatalogo));
		
		
		// Only admin mode reads the flag, because only the admin layout has the switch to show it.
		if(master){

			//Base flex
			SQLiteDatabase db = this.db.getReadableDatabase();
			Cursor data = null;
			try {
				db.beginTransaction();
				// Reads FGBASEFLEX from the first TTEMPRESA row. If the table is empty,
				// moveToFirst finds no row and getInt throws, so the catch shows the error toast
				// and the switch is not set.
				data = db.rawQuery(String.format("SELECT %s FROM %s","FGBASEFLEX", "TTEMPRESA"), new String[]{});
				data.moveToFirst();
				Integer retorno = data.getInt(0);

				// Only the value 1 turns the switch on; 0 or any other number leaves it untouched.
				if(retorno == 1){
					checkboxFgBaseFlex.setChecked(true);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Utils.toastDC(this.context, "Erro ao buscar configurações do flex no banco de dados", Toast.LENGTH_LONG).show();
			}finally{
				if(data != null){
					data.close();
				}
				// Ending the transaction in finally closes it on both paths; after an exception it
				// was never marked successful, and as it only read, nothing is lost.
				db.endTransaction();
			}
		}

		//Controle dos fragmentos
		Bundle extra = getIntent().getExtras();
		// Saved state takes precedence over the launching intent's extra; with neither key
		// present, fragmento keeps its default of 0.
		if (savedInstanceState != null) {
			if(savedInstanceState.containsKey("OutrosFragment.fragmento")){	
				fragmento = savedInstanceState.getInt("OutrosFragment.fragmento");
			}
		}  
		else
			if (extra != null) {
				if(extra.containsKey("OutrosFragment.fragmento"))
					fragmento = getIntent().getExtras().getInt("OutrosFragment.fragmento");
			}

	}
	
	
	@Override
	public void onClick(View v) {
		// The view id picks the action, and paired admin and non-admin ids share one case.
		switch(v.getId()){
		case R.id.checkBoxExibirMixDeProduto:
			Log.v(TAG, "Clicou na opção não mostrar mix de produtos.");
			String resultadoMixProduto = "0";
			// The Switch has already toggled by the time the click listener runs, so isChecked
			// gives the new state, stored as "1" or "0".
			if(((Switch) v).isChecked()){
				resultadoMixProduto = "1";
			}
			map.put("mostrarMixDeProdutos", resultadoMixProduto);
			map.save();
			break;
		case R.id.checkBoxFgBaseFlex:
			Log.v(TAG, "Clicou na opção alterar base flex");
			Integer checked = 0;
			if(((Switch)v).isChecked()){
				checked = 1;
			}
			SQLiteDatabase banco = db.getReadableDatabase();
			try {
				banco.beginTransaction();
				// The UPDATE is issued through rawQuery and runs when the cursor is first moved,
				// so moveToFirst is what applies it. With no WHERE clause, every TTEMPRESA row
				// gets the value; for example, switching on writes FGBASEFLEX = 1.
				Cursor cursor = banco.rawQuery(String.format("UPDATE %s SET %s = %d", "TTEMPRESA","FGBASEFLEX",checked), new String[]{});
				cursor.moveToFirst();
				cursor.close();
				banco.setTransactionSuccessful();
			} catch (Exception e) {
				Utils.toastDC(this.context, "Erro ao salvar configuração no banco de dados", Toast.LENGTH_LONG).show();
			}finally{
				banco.endTransaction();
			}
			break;
		case R.id.checkBoxMostrarNomeCatalogo:
			Log.v(TAG, "Clicou na opção mostrar nome no catálogo");
			String resultadoMostrar = "0";
			if(((Switch)v).isChecked()){
				resultadoMostrar = "1";
			}
			map.put("mostrarNomeCatalogo", resultadoMostrar);
			map.save();
			break;
		case R.id.layoutImpressoras:
			Log.v(TAG, "Clicou na opção impressoras.");
			Intent intentImpressora = new Intent(this, ImpressorasConfiguradasActivity.class);
			// Finishing before starting the next screen keeps this activity off the back stack;
			// the other navigation cases follow the same order.
			finish();
			startActivity(intentImpressora);
			break;
		case R.id.layoutAlterarSenhaAdmin:
		case R.id.layoutAlterarSenha:
			Log.v(TAG, "Clicou na opção alterar minha senha.");
			Intent intentAlterarSenha = new Intent(this, AlterarSenha.class);
			finish();
			startActivity(intentAlterarSenha);
			break;
		case R.id.layoutConfigExpPedidos:
		case R.id.layoutConfigExpPedidosAdmin:
			Log.v(TAG, "Clicou na opção pasta padrão.");
			configurarLocalPadraoExportarPedido();
			break;
		case R.id.layoutEnviarPedExportados:
		case R.id.layoutEnviarPedExportadosAdmin:
			Log.v(TAG, "Clicou na opção e-mail.");
			configurarEmailExportarPedido();
			break;
		case R.id.layoutRemoverLayoutPedidoAdmin:
			Log.v(TAG, "Clicou na opção remover layout do pedido por e-mail.");
			final Resources res = this.getResources();
			// On yes, layout_pedido.html is deleted from the config files directory, and the toast
			// appears only if the file existed; on no, only a log line is written.
			new ConfirmDialog(this, res.getString(R.string.enviarPedLayoutEmailRemover), res.getString(R.string.sim), res.getString(R.string.nao)) {
				@Override
				public void yesOption() {
					Log.v(TAG, "Clicou no botão sim.");
					File file = new File(Utils.getConfigFilesDir(), "layout_pedido.html");
					if(file.exists()){
						file.delete();
						Utils.toastDC(ConfiguracoesSistemaActivity.this.context, res.getString(R.string.enviarPedLayoutEmailRemovido), Toast.LENGTH_LONG).show();
					}
				}
				@Override
				public void noOption() {
					Log.v(TAG, "Clicou no botão não.");;
				}
			}.show();
			break;
		case R.id.layoutRemoverPedidos:
		case R.id.layoutRemoverPedidosAdmin:
			Log.v(TAG, "Clicou na opção remover pedidos antigos.");
			removerPedidosAntigos();
			break;
		case R.id.layoutRemoverFotosProdutos:
		case R.id.layoutRemoverFotosProdutosAdmin:
			Log.v(TAG, "Clicou na opção remover fotos dos produtos.");
			deletarFotosDialog();
			break;
		case R.id.layoutConfigFTP:
			Log.v(TAG, "Clicou na opção configurações do FTP.");
			Intent intentFTP = new Intent(this, ConfiguracoesDoFTP.class);
			finish();
			startActivity(intentFTP);
			break;
		case R.id.layoutRemoverDados:
			Log.v(TAG, "Clicou na opção remover todos os dados.");
			deletarDadosDialog();
			break;
		case R.id.layoutUsuarios:
			Log.v(TAG, "Clicou na opção usuários.");
			Intent intent = new Intent(this, CadastroUsuarios.class);
			finish();
			startActivity(intent);
			break;
		case R.id.layoutOutrasConfigs:
			Log.v(TAG, "Clicou na opção outras configurações.");
			Intent intentAdmin = new Intent(this, ConfigExtraNovo.class);
			// The next screen receives fragment index 1 under the same extra key that this
			// activity reads in onCreate.
			intentAdmin.putExtra("OutrosFragment.fragmento", 1);
			finish();
			startActivity(intentAdmin);
			break;
		case R.id.layoutAtualizarSistema:
		case R.id.layoutAtualizarSistemaAdmin:
			Log.v(TAG, "Clicou na opção atualizar o sistema.");
			Utils.toastDC(context, "Verificando atualizações...", Toast.LENGTH_LONG).show();;
			// The toast only announces the check; the lookup itself is done by TimeOut.
			timeout.checkUpdates();
			break;
		case R.id.layoutDesatualizarSistema:
		case R.id.layoutDesatualizarSistemaAdmin:
			Log.v(TAG, "Clicou na opção downgrade do sistema.");
			Utils.toastDC(context, "Verificando versões anteriores disponíveis...", Toast.LENGTH_LONG).show();;
			timeout.checkDwongrades();
			break;
		case R.id.layoutGerarBoleto:
			Log.v(TAG, "Configurar serviço para gerar boleto.");
			Intent intentBoleto = new Intent(this, BoletoConfigActivity.class);
			finish();
			startActivity(intentBoleto);
			break;

		case R.id.layoutGerarNFe:
			Log.v(TAG, "Configurar serviço para gerar NF-e.");
			Intent intentGerarNFe = new Intent(this, NFeConfigActivity.class);
			finish();
			startActivity(intentGerarNFe);
			break;
		

		case R.id.layoutPalavrasChave:
			// Properties are reloaded from the database on each click, so the keywords flag
			// reflects what is stored now; only the value 1 opens the dialog, and any other value
			// shows the not-enabled toast.
			AdmData admData = new AdmData();
			admData.loadPropertiesSystem(db);

			if(admData.getFgPalavrasChave() == 1){
				new PalavrasChave2Dialog(this);
			}
			else {
				Utils.toastDC(context, "Funcionalidade não habilitada", Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	/**
	 * Exibe um popup para configurar a pasta padrão.
	 ***/
	private void configurarLocalPadraoExportarPedido(){
		final Resources res = this.getResources();

		// The chooser opens at the stored export path, which may be null if none was set. Choosing
		// a folder stores its path under DSPATHEXPORTPED, saves, and toasts the path.
		FileChooseDialog fileChooseDialog = new FileChooseDialog(this, res.getString(R.string.exportarPedidosLocal), map.getValue(DSPATHEXPORTPED), true) {
			public void setPathFile(String pathFile) {
				Log.v(TAG, "Local para exporta os pedidos selecionado foi "+pathFile+".");
				ConfiguracoesSistemaActivity.this.map.put(DSPATHEXPORTPED, pathFile);
				ConfiguracoesSistemaActivity.this.map.save();
				Utils.toastDC(ConfiguracoesSistemaActivity.this.context, res.getString(R.string.localDefinidoExpPed)+" "+pathFile, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void cancel() {
				Log.v(TAG, "Clicou no botão cancelar.");
			}
		};
		// Com uma pasta já definida, cancelar oferece apagar a configuração
		if(map.getValue(DSPATHEXPORTPED) != null && !"".equals(map.getValue(DSPATHEXPORTPED).trim())){
			// Confirming removes DSPATHEXPORTPED and saves, so the next time the chooser opens
			// there is no stored folder; answering no keeps the stored path.
			fileChooseDialog.setOnClickListenerCancel(new FileChooseDialog.OnClickListenerCancel() {
				public void cancel() {
					Log.v(TAG, "Clicou no botão cancelar.");
					Log.i(TAG, res.getString(R.string.apagaPastaConfig));
					new ConfirmDialog(ConfiguracoesSistemaActivity.this.context, res.getString(R.string.apagaPastaConfig), res.getString(R.string.sim), res.getString(R.string.nao)) {
						@Override
						public void yesOption() {
							Log.v(TAG, "Clicou no botão sim.");
							ConfiguracoesSistemaActivity.this.map.remove(DSPATHEXPORTPED);
							ConfiguracoesSistemaActivity.this.map.save();
						}
						@Override
						public void noOption() {
							Log.v(TAG, "Clicou no botão não.");
						}
					}.show();
				}
			});
		}
		fileChooseDialog.setFolderIcon(R.drawable.ic_file_folder_open);
		fileChooseDialog.setFileIcon(R.drawable.ic_editor_insert_drive_file);
		fileChooseDialog.show();
	}
	
	/**
	 * Edits the e-mail stored under "idEmailExportPed", with the popup prefilled with the current
	 * value. Null or blank input (for example "   ") removes the key and shows a toast; any other
	 * text is stored as typed. The map is saved on both paths.
	 */
	private void configurarEmailExportarPedido() {
		final Resources res = this.getResources();
		String valor = map.getValue("idEmailExportPed");

		new PopupInputText(
				ConfiguracoesSistemaActivity.this,
				res.getString(R.string.enviarPedExportadosEmail), valor) {

			@Override
			public void dimiss() {
				Log.v(TAG, "Clicou no botão cancelar.");
			}

			@Override
			public void action(String t) {
				Log.v(TAG, "Clicou no botão ok.");
				Log.v(TAG, "Digitou o e-mail: " + t);
				if(t == null || "".equals(t.trim())){
					ConfiguracoesSistemaActivity.this.map.remove("idEmailExportPed");
					Utils.toastDC(ConfiguracoesSistemaActivity.this.context, res.getString(R.string.emailRemovido), Toast.LENGTH_SHORT).show();
				}
				else
					ConfiguracoesSistemaActivity.this.map.put("idEmailExportPed", t);
				// This save sits outside the if/else, so it runs after both the removal and the
				// put.
				ConfiguracoesSistemaActivity.this.map.save();				
			}
		}.show();	
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {		
		super.onSaveInstanceState(savedInstanceState);
		// Stored under the key that onCreate checks first, so a recreated activity keeps the same
		// fragment index.
		savedInstanceState.putInt("OutrosFragment.fragmento", fragmento);

	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Each touch or key event restarts the inactivity timer.
		timeout.reiniciar(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {

		Log.v(TAG, "Clicou em voltar.");
		// Back always leads to CommerceMobileActivity and hands back fragmento; for example, a
		// screen opened with extra 2 returns 2.
		Intent intent =  new Intent(this, CommerceMobileActivity.class);
		intent.putExtra("OutrosFragment.fragmento", fragmento);
		finish();
		startActivity(intent);

	}

	/**
	 * Abre a tela de remoção de pedidos antigos.
	 ***/
	private void removerPedidosAntigos(){	
		// Unlike the other navigations, this one does not finish the activity, so pressing back on
		// the next screen returns here.
		Intent intent = new Intent(this, ConfiguracoesSistemaRemoverPedidos.class);
		startActivity(intent);
	}

	
	/**
	 * A boolean returned by Utils.removerFotos selects the success or error alert.
	 */
	protected void deletarFotosDialog() {
		new ConfirmDialog(this, "Deseja excluir as fotos dos produtos?", "Sim", "Não") {
			@Override
			public void yesOption() {
				Log.v(TAG, "Clicou no botão sim.");
				if(Utils.removerFotos(ConfiguracoesSistemaActivity.this.context, ConfiguracoesSistemaActivity.this.db))
					ConfiguracoesSistemaActivity.this.alert("Alerta:", "Arquivos removidos com sucesso!");
				else
					ConfiguracoesSistemaActivity.this.alert("Erro:", "Erro ao remover as imagens.");
			}
			@Override
			public void noOption() {
				Log.v(TAG, "Clicou no botão não.");
			}
		}.show();
	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap. Sim continues to the pending-order
	 * check, and Não only cancels.
	 */
	protected void deletarDadosDialog() {
		String msg = "Deseja excluir os dados do sistema? Todos os registros serão excluidos, exceto vendedores e os usuários.";
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(msg).setCancelable(false)
		// define o botão SIM e sua função
		.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.v(TAG, "Clicou no botão sim.");
				checkPedidosPendentes();
			}
		})
		// define botão NÃO e sua função
		.setNegativeButton("Não", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.v(TAG, "Clicou no botão não.");
				dialog.cancel();
			}
		});
		AlertDialog alerta = alert.create();
		alerta.show();
	}

	/**
	 * Counts orders whose FGPROCERP is neither 2 nor 3 and that are not marked excluded. For
	 * example, a row with FGPROCERP 1 and FGEXCLUIDO 0 counts, while a row with FGPROCERP 2 does
	 * not. Under SQL comparison rules, rows with NULL in these columns never match. Any match asks
	 * a second question, and deletion waits for its Sim; no match sets chamarDelete.
	 */
	private void checkPedidosPendentes() {
		Cursor cursor = null;
		boolean chamarDelete = false;
		SQLiteDatabase database = null;
		try {
			database = db.getReadableDatabase();
			database.beginTransaction();
			cursor = database.query(Pedido.TABELA, new String[]
					{ Pedido.CDPEDIDO }, Pedido.FGPROCERP
					+ "!= 2 AND " + Pedido.FGPROCERP
					+ "!= 3 AND " + Pedido.FGEXCLUIDO
					+ "!=1", null, null, null, null);
			if (cursor.getCount() != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Existem pedidos não enviado. Deseja continuar?")
				.setCancelable(false)
				.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.v(TAG, "Clicou no botão sim.");
						deletarDados();
					}
				})
				.setNegativeButton("Não", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.v(TAG, "Clicou no botão não.");
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else 
				chamarDelete = true;
			// This is marked successful even when the dialog was shown, since the transaction only
			// read.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			alert("Erro:","Erro ao remover dados.");
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(database);
		}
		// Deletion runs only after finally has closed the cursor and the read transaction, so the
		// write transaction in deletarDados does not start inside it.
		if(chamarDelete) {
			deletarDados();
		}
	}

	private void deletarDados() {
		// Photos are removed first, outside the transaction, and the result is ignored, so they
		// stay deleted even if the table deletes below roll back.
		Utils.removerFotos(context, db);
		SQLiteDatabase database = null;
		try {
			database = db.getWritableDatabase();
			// All table deletes share one write transaction, so an exception in any of them skips
			// setTransactionSuccessful, and endTransaction then rolls back every delete.
			database.beginTransaction();

			// A null WHERE clause deletes every row. Users and sellers are not in this list, as
			// the confirmation message says.
			database.delete(Pedido.TABELA, null, null);
			database.delete(PedidoProd.TABELA, null, null);
			database.delete(PedidoSequencia.TABELA, null, null);
			database.delete(TipoPedido.TABELA, null, null);
			database.delete(TabPrecoProd.TABELA, null, null);
			database.delete(TabPrecoSub.TABELA, null, null);
			database.delete(TabPreco.TABELA, null, null);
			database.delete(ContasReceber.TABELA, null, null);
			database.delete(MargemCliente.TABELA, null, null);
			database.delete(Endereco.TABELA, null, null);
			database.delete(Cliente.TABELA, null, null);
			database.delete(ProdCustoDesp.TABELA, null, null);
			database.delete(Produto.TABELA, null, null);
			database.delete(ProdutoClasse.TABELA, null, null);
			database.delete(Unidade.TABELA, null, null);
			database.delete(Fabricante.TABELA, null, null);
			database.delete(CondicaoPgto.TABELA, null, null);
			database.delete(Cidade.TABELA, null, null);
			database.delete(Estado.TABELA, null, null);			
			database.delete(HisCliente.TABELA, null, null);
			database.delete(HisClienteMotivo.TABELA, null, null);
			database.delete(Veiculo.TABELA, null, null);
			// The table is named by its literal, and it is the same table the flex switch reads.
			// Once it is empty, reopening this screen in admin mode shows the flex error toast.
			database.delete("TTEMPRESA", null, null);
			database.delete(FechaVenda.TABELA, null, null);
			database.delete(Agenda.TABELA, null, null);
			database.delete(RoteiroCliente.TABELA, null, null);
			database.delete(Roteiro.TABELA, null, null);
			database.delete(AliqAnexo.TABELA, null, null);
			database.delete(AnexoSimples.TABELA, null, null);
			database.delete(NatOpcSt.TABELA, null, null);
			database.delete(NaturezaOp.TABELA, null, null);
			database.delete(Ncm.TABELA, null, null);
			database.delete(NcmCfg.TABELA, null, null);
			database.delete(Ncmaliq.TABELA, null, null);
			database.delete(TribIcms.TABELA, null, null);
			database.delete(NFePedido.TABELA, null, null);
			database.delete(NFeProduto.TABELA, null, null);
			database.delete(PedidoLog.TABELA, null, null);

			database.setTransactionSuccessful();

			// The success alert is built before endTransaction commits in finally.
			alert("Remover Dados:", "Dados removidos com sucesso!");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			alert("Erro:", "Erro ao remover dados.");
		} finally {
			db.endTransaction(database);
		}
	}

	/**
	 * Shows a titled message with one OK button whose listener does nothing; the standard
	 * AlertDialog button closes the dialog.
	 */
	private void alert(String title, String msg) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(title);
		alert.setMessage(msg);
		alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.show();
	}

	/**
	 * Pega o nome da versão do sistema de acordo com a versão do Commerce.
	 * @param context Contexto da activity.
	 * @return Nome da versão do sistema.
	 ***/
	public static final String getSystemVersion(Context context) {
		try {
			// Reads the version name through SystemContext; on NameNotFoundException it logs the
			// error and falls through to return an empty string.
			return SystemContext.getVersionName();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return "";
	}

	/**
	 * Pega a data de release que o aplicativo foi criado.
	 * @param context Contexto da activity.
	 * @return data de realease da aplicação.
	 ***/
	public static final String getSystemDate(Context context) {
		// The release date comes from the commerce_date string resource, not from package
		// metadata.
		return context.getResources().getString(R.string.commerce_date);
	}

}
