/*
 * Hosts a three-tab settings screen (HTTP, FTP 1, FTP 2) that edits the connection properties held
 * in an AdmData loaded from the database. The tab pages are reached only through the three event
 * interfaces, and checkConfig reads their widgets, validates them and copies the values into data;
 * salvar then writes data back in one transaction. A flag in bundleValores, set by the text and
 * radio listeners, decides whether leaving asks to save. FTP tests run on a TesteConexaoExecute
 * thread, with progress shown in a DCProgressDialog that is rebuilt across pause and resume. The
 * HTTP test runs as an AsyncTask.
 */
package br.com.cyrefen.sistema;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.activity.ImportaDadosTabActivity;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.importexportdados.FTPData;
import br.com.cyrefen.importexportdados.HTTPFiles;
import br.com.cyrefen.utils.SlidingTabLayout;
import br.com.cyrefen.utils.Utils;
import br.com.cyrefen.utils.ViewPagerAdapter;
import br.com.cyrefen.utils.ViewPagerExtra;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Response;

import org.json.JSONObject;

public class ConfiguracoesDoFTP extends FragmentActivity {
	
	private static String TAG = ConfiguracoesDoFTP.class.getSimpleName();

	/**
	 * Static so that a running test outlives activity recreation; onResume and
	 * onRestoreInstanceState use it to reattach a new progress dialog. It stays non-null after the
	 * test ends.
	 */
	public static TesteConexaoExecute test;
	private DCProgressDialog progressDialog = null;
	private Handler handler = null;
	/**
	 * Static companion of test: it is true from showDialog until aoFinalizar calls killDialog. It
	 * tells a recreated activity whether the progress dialog must be shown again.
	 */
	private static boolean showingDialog = false;

	private Context context;
	private SlidingTabLayout tabs;
	private ViewPagerAdapter adapter;
	private ViewPagerExtra pager;
	private List<String> fragmentos;
	
	private ImageButton imageButtonHome;
	private ImageButton imageButtonSalvar;
	private AdmData data = null;
	private TimeOut timeout;

	private DataBaseManager db;
	/**
	 * Used only to hold the alterouDados flag; true means some field changed since the screen
	 * opened or was last saved.
	 */
	private Bundle bundleValores = null;
	
	/**
	 * Tab titles in pager order, matching the fragment class list built in onCreate; numTabs
	 * follows the array length.
	 */
	private CharSequence titulos[] = {"HTTP", "FTP 1", "FTP 2"};
	private int numTabs = titulos.length;
	private int fragmentoTab = 0;

	private ConfiguracoesDoFTP1FragmentEvent configuracoesDoFTP1FragmentEvent;
	private ConfiguracoesDoFTP2FragmentEvent configuracoesDoFTP2FragmentEvent;
	private ConfiguracoesHttpFragmentEvent configuracoesHttpFragmentEvent;

	/**
	 * Key of the changed-data flag in bundleValores.
	 */
	public static final String alterouDados = "alterouDados";
	/**
	 * Index of the visible tab, updated by the page listener set in onCreate.
	 */
	private int tabAtual = 0;
	
	private DialogInterface.OnClickListener sairListener;

	public AdmData getData() {
		return data;
	}
	
	public Bundle getBundleValores() {
		return bundleValores;
	}

	/**
	 * Handed out so that edit fields can mark the screen as changed through this watcher.
	 */
	public TextWatcher getTextWatcher() {
		return textWatcher;
	}

	public RadioGroup.OnCheckedChangeListener getCheckedListener() {
		return checkedListener;
	}

	/**
	 * checkConfig and the test methods reach the tab widgets only through these references, so
	 * each stays null until its setter is called.
	 */
	public void setConfiguracoesDoFTP1FragmentEvent(
			ConfiguracoesDoFTP1FragmentEvent configuracoesDoFTP1FragmentEvent) {
		this.configuracoesDoFTP1FragmentEvent = configuracoesDoFTP1FragmentEvent;
	}
	public void setConfiguracoesDoFTP2FragmentEvent(
			ConfiguracoesDoFTP2FragmentEvent configuracoesDoFTP2FragmentEvent) {
		this.configuracoesDoFTP2FragmentEvent = configuracoesDoFTP2FragmentEvent;
	}
	public void setConfiguracoesHttpFragmentEvent(
			ConfiguracoesHttpFragmentEvent configuracoesHttpFragmentEvent) {
		this.configuracoesHttpFragmentEvent = configuracoesHttpFragmentEvent;
	}
	
	/**
	 * Qualquer alteração nos campos da tela irá alterar o conteúdo deste
	 * objeto, para ver se alguma coisa foi modificada.
	 */
	private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any radio change, including the transfer mode, marks the screen as having unsaved
			// changes.
			bundleValores.putBoolean(alterouDados, true);
		}
	};
	/**
	 * Qualquer alteração nos campos da tela irá alterar o conteúdo deste
	 * objeto, para ver se alguma coisa foi modificada.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only afterTextChanged sets the flag; the other two callbacks are left empty.
			bundleValores.putBoolean(alterouDados, true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_config_ftp);
		
		handler = new Handler();
		
		context = this;
		
		db = DataBaseManager.getDb();

		bundleValores = new Bundle();
		 
		// This single AdmData is the copy that is edited and saved; checkConfig overwrites its
		// fields from the screen before each save or FTP test.
		data = new AdmData();
		data.loadPropertiesSystem(db);
		
		timeout = TimeOut.getInstancia(this);

		// Fragment class names in the same order as titulos, so tab 0 is HTTP, 1 is FTP 1 and 2 is
		// FTP 2.
		fragmentos = new ArrayList<String>();
		fragmentos.add(ConfiguracoesHttpFragment.class.getName());
		fragmentos.add(ConfiguracoesDoFTP1Fragment.class.getName());
		fragmentos.add(ConfiguracoesDoFTP2Fragment.class.getName());
		
		// Cria o adaptar para a tab
		adapter = new ViewPagerAdapter(this, getSupportFragmentManager(), titulos, numTabs, fragmentos, null);

		// Atribui o adapter para o pager
		pager = (ViewPagerExtra) findViewById(R.id.viewPager);
		pager.setAdapter(adapter);

		if (this.fragmentoTab != 0) {
			pager.setCurrentItem(this.fragmentoTab, false);
		}

		// Atribui as tabs a SlidingTabLayout que é nossa classe que extende a um componente do android, (é como um pager de imagens)
		tabs = (SlidingTabLayout) findViewById(R.id.tabs);
		tabs.setDistributeEvenly(true); // Para a TAB se distribuir imparcialmente

		// Atribui a cor as tabs ativas, no método abaixo basta definir a cor no arquivo colors.xml
		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				// Every tab uses the same indicator colour. getDividerColor returns 0, which as an
				// ARGB int is fully transparent.
				return getResources().getColor(R.color.tabsScrollColor);
			}

			public int getDividerColor(int position) {
				return 0;
			}
		});

		// Atribui o this.pager ao this.tabs
		tabs.setViewPager(pager);

		ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Log.v(TAG, "Foi para tab " + position + ".");
				super.onPageSelected(position);
				tabAtual = position;
			}
		};
		
		// Coloca o this.setOnPageChangeListener por cima do o this.tabs, pode ser feito antes do pager ou após o mesmo.
		tabs.setOnPageChangeListener(pageListener);
		
		imageButtonSalvar = (ImageButton) findViewById(R.id.imageButtonSalvar);
		imageButtonSalvar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão salvar.");
				// Validation runs first, so a failing field shows its alert and nothing is
				// written. Only a successful save clears the flag before closing, so voltar(false)
				// does not save a second time.
				if (checkConfig()) {
					if (salvar()) {
						bundleValores.putBoolean(alterouDados, false);
						voltar(false);
					}
				}
			}
		});
		
		// Only the save and home buttons are used here, so the new, previous, next, search and
		// delete buttons of the shared layout are hidden.
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LayoutImageButtonNovo);
		linearLayout.setVisibility(View.GONE);

		linearLayout = (LinearLayout) findViewById(R.id.LayoutImageButtonAnterior);
		linearLayout.setVisibility(View.GONE);
		
		linearLayout = (LinearLayout) findViewById(R.id.LayoutImageButtonProximo);
		linearLayout.setVisibility(View.GONE);
		
		linearLayout = (LinearLayout) findViewById(R.id.LayoutImageButtonProcurar);
		linearLayout.setVisibility(View.GONE);
		
		linearLayout = (LinearLayout) findViewById(R.id.LayoutImageButtonExcluir);
		linearLayout.setVisibility(View.GONE);
		
		imageButtonHome = (ImageButton) findViewById(R.id.imageButtonHome);
		imageButtonHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão home.");
				telaInicial();
			}
		});
		
		// Cleared last so that the screen starts as unchanged, and leaving without edits goes
		// straight back.
		bundleValores.putBoolean(alterouDados, false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Each touch or key event is reported to the shared TimeOut through reiniciar.
		timeout.reiniciar(this);
	}
	
	private void telaInicial() {
		// Goes to CommerceMobileActivity without asking about unsaved changes, unlike
		// onBackPressed.
		Intent intent = new Intent(this, CommerceMobileActivity.class);
		finish();
		startActivity(intent);
	}

	public void setAlterouDados() {
		this.bundleValores.putBoolean(alterouDados, true);
	}
	
	public void testarConexao(boolean ftp1) {
		// checkConfig must pass first because the test thread reads connection values from data,
		// not from the widgets; ftp1 false makes it use the FTP 2 values. The dialog is set to
		// null so that setUpDialog builds a fresh one for this test.
		if (checkConfig()) {
			test = new TesteConexaoExecute(ftp1);
			this.progressDialog = null;
			setUpDialog();
			showDialog();
			test.setProgressDialog(this.progressDialog);
			test.start();
		}
	}

	public void testarConexaoHttp(String endereco, String clientUID, String chaveHttp) {
		
		// The button stays disabled while the request runs and is enabled again either here on an
		// empty field or in onPostExecute, which blocks overlapping tests.
		configuracoesHttpFragmentEvent.getButtonTestarConexao().setEnabled(false);
		
		// The values come from the caller, not from data, so the HTTP test needs neither
		// checkConfig nor a save.
		if (endereco.isEmpty() || clientUID.isEmpty() || chaveHttp.isEmpty()) {
			configuracoesHttpFragmentEvent.getButtonTestarConexao().setEnabled(true);
			alert("Alerta", "Preencha todos os campos");
		} else {
			new AsyncTaskTestarConexaoHttp().execute(endereco, clientUID, chaveHttp);
		}
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		// alerta de confirmacao, que pergunta se deseja salvar os valores alterados
		sairListener = new DialogInterface.OnClickListener() {
			// The negative button closes without saving. The positive button goes through
			// voltar(true), which validates and saves, and stays on the screen if either step
			// fails.
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// CLicou em NÃO, apenas fecha a tela
				case DialogInterface.BUTTON_NEGATIVE:
					voltar(false);
					break;
				// CLicou em SIM, salva todos os valores modificados e fecha a tela
				case DialogInterface.BUTTON_POSITIVE:
					voltar(true);
					break;
				}
			}
		};
		// Verifica se alguma coisa foi alterada na tela, se sim
		// mostra o alerta sairListener
		if (bundleValores.getBoolean(ConfiguracoesDoFTP.alterouDados)) {
			new AlertDialog.Builder(context).setMessage("Dados foram alterados, deseja salvar?")
					.setPositiveButton("Sim", sairListener).setNegativeButton("Não", sairListener).show();
		}
		// Se não foi modificado nada não mostra o alerta sairListener
		else {
			voltar(false);
		}
	}

	/**
	 * Fecha a tela, salvando antes os dados se alterouDados for true.
	 */
	protected void voltar(boolean alterouDados) {
		// With true, the screen closes only when checkConfig and salvar both succeed; a failing
		// step leaves the user here with its alert.
		if (alterouDados) {
			if (checkConfig()) {
				if (salvar()) {
					voltar();
				}
			}
		} else {
			voltar();
		}
	}

	/**
	 * Volta para a tela de configurações do sistema e fecha esta tela.
	 */
	protected void voltar() {
		// Starts the system settings screen before finishing this one.
		Intent intent = new Intent(this, ConfiguracoesSistemaActivity.class);
		startActivity(intent);
		finish();
	}

	public void setUpDialog() {
		// Builds the dialog only when none exists, so repeated calls reuse it. onPause sets it to
		// null, so the next resume gets a dialog bound to the current activity.
		if (this.progressDialog == null) {
			this.progressDialog = new DCProgressDialog(this);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setTitle("Testando conexão");
			this.progressDialog.setCancelable(true);
		}
	}

	public void showDialog() {
		showingDialog = true;
		boolean ok = this.progressDialog != null;
		if (!this.progressDialog.isShowing() & ok) {
			this.progressDialog.show();
		}
	}

	public void dismissDialog() {
		// Acts only while showingDialog is set. It uses dismissManually because the plain dismiss
		// of DCProgressDialog does nothing.
		if (showingDialog) {
			boolean ok = this.progressDialog != null;
			if (this.progressDialog.isShowing() & ok) {
				this.progressDialog.dismissManually();
			}
		}
	}

	public void killDialog() {
		// Clearing the flag stops onResume and onRestoreInstanceState from showing the dialog
		// again.
		showingDialog = false;
	}

	/**
	 * This activity may be garbage collected, so it's important to dismiss
	 * progressdialog. It will be restored onResume
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.progressDialog != null) {
			this.progressDialog.dismissManually();
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reattaches a running test to a dialog of this instance and restores the test's last
		// status text, so progress stays visible after recreation.
		if (test != null) {
			setUpDialog();
			if (showingDialog) {
				if (this.progressDialog != null) {
					test.setProgressDialog(this.progressDialog);
					this.progressDialog.setMessage(test.getMsg());
				}
				Log.d(ImportaDadosTabActivity.TAG, "show ProgressDialog onRestoreInstanceState");
				showDialog();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes and drops the dialog so that it is not tied to a paused window. The test keeps
		// its old reference until onResume hands it a new one.
		if (this.progressDialog != null) {
			this.progressDialog.dismissManually();
		}
		this.progressDialog = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Same steps as onRestoreInstanceState. If both run, the second call to setUpDialog reuses
		// the dialog and showDialog skips one that is already showing.
		if (test != null) {
			setUpDialog();
			if (showingDialog) {
				if (this.progressDialog != null) {
					test.setProgressDialog(this.progressDialog);
					this.progressDialog.setMessage(test.getMsg());
				}
				Log.d(ImportaDadosTabActivity.TAG, "show ProgressDialog onRestoreInstanceState");
				showDialog();
			}
		}
	}

	/**
	 * Valida os campos da tela e copia os valores para os dados.
	 * 
	 * @return true se os campos são válidos
	 */
	private boolean checkConfig() {
		
		// Read first because it decides which blocks below run: 1 validates HTTP and skips every
		// FTP check, while 0 requires FTP 1.
		Integer fgUtilizaHttp = configuracoesHttpFragmentEvent.getCheckBoxUtilizaHttp().isChecked() ? 1 : 0;
		String http = null;
		String dir = null;
		String uid = null;
		
		if (configuracoesHttpFragmentEvent != null) {
			http = configuracoesHttpFragmentEvent.getEditTextHttpUrl().getText().toString().trim();
			dir = configuracoesHttpFragmentEvent.getEditTextHttpDir().getText().toString().trim();
			uid = configuracoesHttpFragmentEvent.getEditTextHttpUid().getText().toString().trim();

			if (fgUtilizaHttp == 1) {
				// matches() needs the whole trimmed text to fit Patterns.WEB_URL, not just part of
				// it.
				if (http == null || http.isEmpty() || !Patterns.WEB_URL.matcher(http).matches()) {
					alert("Alerta:", "Preencha uma URL válida");
					return false;
				}
				if (dir == null || dir.isEmpty()) {
					alert("Alerta:", "Preencha diretório válido");
					return false;
				}
	
				try {
					// UUID.fromString throws on text that is not in UUID form, including empty or
					// null text, and the catch turns every such failure into one alert.
					UUID.fromString(uid);
					if (uid == null || uid.isEmpty()) {
						throw new Exception();
					}
				} catch (Exception e) {
					alert("Alerta:", "Preencha um UID válido");
					return false;
				}
				// HTTP fields reach data only when HTTP is enabled; otherwise the loaded values
				// stay as they were, but the flag is still stored.
				data.setHttpUrl(http);
				data.setHttpDir(dir);
				data.setHttpUid(uid);
			}
			data.setFgUtilizaHttp(fgUtilizaHttp);
		}
		
		// With HTTP on, the FTP tabs are neither validated nor copied.
		if (fgUtilizaHttp == 1) return true;
		
		// define endereco do FTP
		String ftpEndereco = this.configuracoesDoFTP1FragmentEvent.getEditTextFtpEndereco().getText().toString();

		// se endereco
		if (ftpEndereco != null && !ftpEndereco.trim().isEmpty()) {

			// define porta ftp
			String ftpPortTemp = this.configuracoesDoFTP1FragmentEvent.getEditTextFtpPorta().getText().toString();
			// An empty port falls back to 21. For example, " 2121 " trims to 2121, while "21a"
			// fails parseInt and stops with an alert.
			if (ftpPortTemp == null || ftpPortTemp.trim().isEmpty()) {
				ftpPortTemp = "21";
			}
			int ftpPort;
			try {
				ftpPort = Integer.parseInt(ftpPortTemp.trim());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				alert("Alerta:", "Preencha somente número na porta");
				return false;
			}

			// define login ftp
			String ftpLogin = this.configuracoesDoFTP1FragmentEvent.getEditTextFtpLogin().getText().toString();
			if (ftpLogin == null || ftpLogin.trim().isEmpty()) {
				alert("Alerta:", "Preencha o login FTP");
				return false;
			}

			// define senha ftp
			String ftpSenha = this.configuracoesDoFTP1FragmentEvent.getEditTextFtpSenha().getText().toString();
			if (ftpSenha == null || ftpSenha.trim().isEmpty()) {
				alert("Alerta:", "Preencha uma senha FTP");
				return false;
			}

			// define o modo de transferencia
			int fMode = this.configuracoesDoFTP1FragmentEvent.getRadioGroupModoTransferencia().getCheckedRadioButtonId();
			// Maps the checked radio to a stored code: local active 1, local passive 2, remote
			// active 3, remote passive 4, PASV 5. No selection (-1) or any other id gives 6.
			switch (fMode) {
			case R.id.radioButtonFTPLocalAtivo:
				this.data.setFtpModTrans(1);
				break;
			case R.id.radioButtonFTPLocalPassivo:
				this.data.setFtpModTrans(2);
				break;
			case R.id.radioButtonFTPPASV:
				this.data.setFtpModTrans(5);
				break;
			case R.id.radioButtonFTPRemotoAtivo:
				this.data.setFtpModTrans(3);
				break;
			case R.id.radioButtonFTPRemotoPassivo:
				this.data.setFtpModTrans(4);
				break;
			default:
				this.data.setFtpModTrans(6);
				break;
			}

			// define diretorio ftp
			String ftpDiretorio = this.configuracoesDoFTP1FragmentEvent.getEditTextFtpDiretorio().getText().toString();

			// Only the address is stored trimmed; login, password and directory are stored as
			// typed.
			this.data.setFtpEndereco(ftpEndereco.trim());
			this.data.setFtpPort(ftpPort);
			this.data.setFtpLogin(ftpLogin);
			this.data.setFtpSenha(ftpSenha);
			this.data.setFtpDiretorio(ftpDiretorio);
			
			// partes do FTP 2
			if (this.configuracoesDoFTP2FragmentEvent != null && this.configuracoesDoFTP2FragmentEvent.getEditTextFtpEndereco2() != null) {

				// define endereco do FTP 2
				String ftp2Endereco = this.configuracoesDoFTP2FragmentEvent.getEditTextFtpEndereco2().getText().toString();
				// FTP 2 is optional: its values are copied without required-field checks, and only
				// a non-numeric port stops the save.
				this.data.setFtpEndereco2(ftp2Endereco.trim());

				// definir porta do FTP 2
				String ftp2PortTemp = this.configuracoesDoFTP2FragmentEvent.getEditTextFtpPorta2().getText().toString();
				if (ftp2PortTemp == null || ftp2PortTemp.trim().isEmpty()) {
					ftp2PortTemp = "21";
				}
				int ftp2Port;
				try {
					ftp2Port = Integer.parseInt(ftp2PortTemp.trim());
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					alert("Alerta:", "Preencha uma porta válida.");
					return false;
				}
				this.data.setFtpPort2(ftp2Port);

				// define login do FTP 2
				String ftp2Login = this.configuracoesDoFTP2FragmentEvent.getEditTextFtpLogin2().getText().toString();
				this.data.setFtpLogin2(ftp2Login);

				// define a senha ftp 2
				String ftp2Senha = this.configuracoesDoFTP2FragmentEvent.getEditTextFtpSenha2().getText().toString();
				this.data.setFtpSenha2(ftp2Senha);

				// define diretorio ftp 2
				String ftp2Diretorio = this.configuracoesDoFTP2FragmentEvent.getEditTextFtpDiretorio2().getText().toString();
				this.data.setFtpDiretorio2(ftp2Diretorio);

				// define o modo de transferencia do FTP 2
				int fMode2 = this.configuracoesDoFTP2FragmentEvent.getRadioGroupModoTransferencia2().getCheckedRadioButtonId();
				// Same id-to-code mapping as FTP 1, using the same radio ids.
				switch (fMode2) {
				case R.id.radioButtonFTPLocalAtivo:
					this.data.setFtpModTrans2(1);
					break;
				case R.id.radioButtonFTPLocalPassivo:
					this.data.setFtpModTrans2(2);
					break;
				case R.id.radioButtonFTPPASV:
					this.data.setFtpModTrans2(5);
					break;
				case R.id.radioButtonFTPRemotoAtivo:
					this.data.setFtpModTrans2(3);
					break;
				case R.id.radioButtonFTPRemotoPassivo:
					this.data.setFtpModTrans2(4);
					break;
				default:
					this.data.setFtpModTrans2(6);
					break;
				}
			}
		} else {
			// Whenever HTTP is off, an empty FTP 1 address fails validation.
			alert("Alerta:", "Preencha o endereço FTP");
			return false;
		}
		return true;
	}

	/**
	 * Método utilizado para salvar os dados
	 * 
	 * @return true se salvo com sucesso
	 */
	private boolean salvar() {
		// Wraps a single update with no WHERE clause in a transaction, so every row of
		// AdmData.TABELA receives data's values.
		SQLiteDatabase ctx = null;
		boolean ok = true;
		try {
			// faz a conexão com o banco de dados e inicia uma transacao
			ctx = db.getWritableDatabase();
			ctx.beginTransaction();

			// grava as configurações no banco de dados
			ctx.update(AdmData.TABELA, this.data.getAsContentValues(), null, null);

			// define a transacao como executada com sucesso
			ctx.setTransactionSuccessful();
		} catch (Exception e) {
			// Any failure shows an alert and returns false, so callers keep the screen open. The
			// finally block ends the transaction either way, and under Android's rules only a
			// transaction marked successful is kept.
			Log.e(TAG, e.getMessage(), e);
			alert("Erro:", "Não foi possível salvar estas informações");
			ok = false;
		} finally {
			// finaliza a transacao
			db.endTransaction(ctx);
		}
		return ok;
	}

	private void alert(final String title, final String msg) {
		// Shows a simple message box whose OK button only closes it; background work reaches it
		// only through onPostExecute.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Runs the full FTP check on its own thread: connect, log in, build a local test file, upload
	 * it, delete it remotely, check the directory structure, log out, then disconnect. Subclasses
	 * report progress through setMenssagemStatus and each outcome through aoFinalizar.
	 */
	public abstract class TesteConexao extends Thread {

		private boolean ftp1 = true;
		
		public TesteConexao(boolean ftp1) {
			this.ftp1 = ftp1;
		}

		@Override
		public void run() {
			FTPData ftp = null;
			FileWriter fw = null;
			// a mensagem de sucesso só é mostrada depois de desconectar
			boolean sucesso = false;
			try {
				setMenssagemStatus("Conectando ao servidor...");
				// Reads from data, which the caller filled through checkConfig. FTP 1 values are
				// taken first and replaced when ftp1 is false.
				String endereco = data.getFtpEndereco();
				String usuario = data.getFtpLogin();
				String senha = data.getFtpSenha();
				String diretorio = data.getFtpDiretorio();
				int mod = data.getFtpModTrans();
				int porta = data.getFtpPort();

				if (ftp1 == false) {
					endereco = data.getFtpEndereco2();
					porta = data.getFtpPort2();
					usuario = data.getFtpLogin2();
					senha = data.getFtpSenha2();
					diretorio = data.getFtpDiretorio2();
					mod = data.getFtpModTrans2();
				}

				try {
					ftp = new FTPData(endereco, porta, usuario, senha, diretorio, mod);
					ftp.conectar();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					// Each failing step reports its own message and returns. The finally block
					// below still disconnects, and because sucesso is still false no success
					// message follows.
					aoFinalizar("Não foi possivel conectar ao host.");
					return;
				}

				setMenssagemStatus("Efetuando o login...");
				try {
					// efetuando o login
					boolean logou = ftp.logar();
					if (!logou) {
						aoFinalizar("Login ou senha inválido.");
						return;
					}
				} catch (Exception e) {
					aoFinalizar("Não foi possível logar no sevidor.");
					return;
				}

				// gerando o arquivo
				setMenssagemStatus("Gerando arquivo para teste...");
				File arquivo = null;
				try {
					// The file is recreated on each run in the temp directory, and an old copy is
					// deleted first.
					File diretorioTemporario = Utils.getTempDir();

					// caminho do arquivo
					String caminhoArquivo = diretorioTemporario.getAbsolutePath() + File.separator + "Teste_Conexao.txt";

					// excluindo o arquivo caso o mesmo exista
					arquivo = new File(caminhoArquivo);
					if (arquivo.exists()) {
						arquivo.delete();
					}

					arquivo.createNewFile();

					fw = new FileWriter(arquivo);
					fw.write(">>> Commerce Mobile " + ConfiguracoesSistemaActivity.getSystemVersion(context) + " <<<");
					fw.write("Teste de conexao do FTP.");
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					aoFinalizar("Erro ao gera arquivo para teste.");
					return;
				} finally {
					// Flush and close run before the exists check and the upload, so the whole
					// text is on disk when it is sent.
					if (fw != null) {
						try {
							fw.flush();
							fw.close();
						} catch (IOException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}

				if (!arquivo.exists()) {
					aoFinalizar("Arquivo de teste não gerado.");
					return;
				}

				// enviando o arquivo gerado para o servidor
				setMenssagemStatus("Enviando arquivo...");
				boolean enviou;
				try {
					enviou = ftp.enviarArquivo(null, arquivo);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					aoFinalizar("Erro ao enviar o arquivo.");
					return;
				}
				if (!enviou) {
					aoFinalizar("Falha ao envia o arquivo.");
					return;
				}

				// excluindo o arquivo gerado no servidor
				boolean excluiu;
				try {
					// Passes only the file name to deletarArquivo; a false result counts as a
					// failure.
					excluiu = ftp.deletarArquivo(arquivo.getName());
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					aoFinalizar("Erro ao deleta o arquivo.");
					return;
				}
				if (!excluiu) {
					aoFinalizar("Falha ao deleta o arquivo.");
					return;
				}

				// Verificando se a estrutura de diretórios existe
				setMenssagemStatus("Verificando a estrutura de arquivos...");
				try {
					ftp.checarDiretorios();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					aoFinalizar("Erro ao verifica a estrutura de arquivos.");
					return;
				}

				// desconectando...
				setMenssagemStatus("Efetuando o logout...");
				try {
					if (ftp.isConectado()) {
						ftp.logout();
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					aoFinalizar("Erro ao fazer logoff.");
					return;
				}

				// Set only after every step has passed; the success message waits until the
				// finally block has disconnected.
				sucesso = true;

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				aoFinalizar("Falha no teste.");
			} finally {

				// Runs on every path once an FTPData exists, including the early returns. If
				// disconnecting throws, that error is reported, so after an earlier failure the
				// user gets two alerts.
				if (ftp != null) {
					// fim... desconectar
					setMenssagemStatus("Desconectando...");
					try {
						ftp.desconectar();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						aoFinalizar("Erro ao desconectar.");
						return;
					}
				}

				if (sucesso) {
					aoFinalizar("Conexão efetuada com sucesso!");
				}
			}
		}
		
		public abstract void aoFinalizar(String msg);

		public abstract void setMenssagemStatus(String msg);
	}

	public class TesteConexaoExecute extends TesteConexao {

		/**
		 * Replaced through setProgressDialog whenever the activity rebuilds its dialog, so updates
		 * go to the current one.
		 */
		private DCProgressDialog progressDialog = null;
		/**
		 * Last status text, kept so that a rebuilt dialog can show it again. It holds a
		 * placeholder until the first posted setMenssagemStatus runs.
		 */
		private String msg = "Processando...";
		private AlertDialog.Builder alert = null;

		public TesteConexaoExecute(boolean ftp1) {
			super(ftp1);
			// The builder is made when the test is created on the main thread and is made again
			// from the current dialog's context before it is shown through the handler.
			alert = new AlertDialog.Builder(ConfiguracoesDoFTP.this);
		}

		public ProgressDialog getProgressDialog() {
			return progressDialog;
		}

		public void setProgressDialog(DCProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}

		@Override
		public void aoFinalizar(final String msg) {
			// Called on the worker thread. It closes the dialog and clears showingDialog at once,
			// then posts the result alert to the main thread through the handler.
			if(this.progressDialog != null){
				this.progressDialog.dismissManually();
			}
			killDialog();
			handler.post(new Thread() {
				@Override
				public void run() {
					if (progressDialog != null) {
						alert = new AlertDialog.Builder(progressDialog.getContext());
					}
					alert.setTitle("Atenção:");
					alert.setMessage(msg);
					alert.setNeutralButton("OK", null);
					alert.show();
				}
			});
		}

		@Override
		public void setMenssagemStatus(final String msg) {
			// run() calls this from the worker thread, so the text and the dialog update are
			// posted to the main thread, where they run in call order.
			handler.post(new Thread() {
				@Override
				public void run() {
					TesteConexaoExecute.this.msg = msg;
					if (progressDialog != null) {
						progressDialog.setMessage(msg);
					}
				}
			});
		}

		public String getMsg() {
			return msg;
		}

	}
	
	/**
	 * dismiss() is overridden to do nothing, so the dialog closes only through dismissManually;
	 * any other call to dismiss leaves it open.
	 */
	public class DCProgressDialog extends ProgressDialog{

		public DCProgressDialog(Context context) {
			super(context);
		}
		
		public void dismissManually(){
			super.dismiss();
		}

		@Override
		public void dismiss() {
			
		}
		
		
	}
	/**
	 * Runs the HTTP ping off the main thread. The params are address, client UID and key in that
	 * order, as passed by testarConexaoHttp.
	 */
	class AsyncTaskTestarConexaoHttp extends AsyncTask<String, Void, Response> {

		@Override
		protected Response doInBackground(String... params) {
			
			new AdmData().loadPropertiesSystem(db);
			
			String endereco = params[0];
			String clientUID = params[1];
			String chaveHttp = params[2];
			HTTPFiles httpFiles = new HTTPFiles(chaveHttp, clientUID, endereco);
			Response response = httpFiles.ping();
			// A successful response body is closed here because only its status is used. An error
			// body stays open so that onPostExecute can read its message.
			if (response != null && response.isSuccessful() && response.body() != null) {
				response.body().close();
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response response) {
			configuracoesHttpFragmentEvent.getButtonTestarConexao().setEnabled(true);
			// A null response is reported as a connection problem. An error response is read as
			// JSON with a "message" field, so {"message":"x"} shows "Erro: x", and anything that
			// cannot be parsed gets a generic alert.
			if (response == null) {
				alert("Alerta", "Erro ao se conectar com o servidor, verifique se preencheu corretamento o campo URL e sua conexão com a internet");
			} else {
				if (response.isSuccessful()) {
					alert("Alerta", "Conexão bem-sucedida.");
				} else {
					try {
						String jsonString = response.body().string();
						JSONObject jsonObject = new JSONObject(jsonString);
						String message = jsonObject.getString("message");
						alert("Alerta", "Erro: " + message);
					} catch (Exception e) {
						alert("Alerta", "Erro ao processar mensagem do servidor.");
					}
				}
			}
		}
	}

	/**
	 * Widgets of the FTP 1 tab, read by checkConfig.
	 */
	public interface ConfiguracoesDoFTP1FragmentEvent {
		EditText getEditTextFtpEndereco();
		EditText getEditTextFtpPorta();
		EditText getEditTextFtpLogin();
		EditText getEditTextFtpSenha();
		EditText getEditTextFtpDiretorio();
		RadioGroup getRadioGroupModoTransferencia();
		Button getButtonTestarConexao();
	}
	
	/**
	 * FTP 2 counterpart; checkConfig reads it only when it is set and its address field is
	 * non-null.
	 */
	public interface ConfiguracoesDoFTP2FragmentEvent {
		EditText getEditTextFtpEndereco2();
		EditText getEditTextFtpPorta2();
		EditText getEditTextFtpLogin2();
		EditText getEditTextFtpSenha2();
		EditText getEditTextFtpDiretorio2();
		RadioGroup getRadioGroupModoTransferencia2();
		Button getButtonTestarConexao2();
	}
	
	/**
	 * HTTP tab widgets: the checkbox decides whether FTP validation runs, and the test button is
	 * disabled while each HTTP test runs.
	 */
	public interface ConfiguracoesHttpFragmentEvent {
		EditText getEditTextHttpUrl();
		EditText getEditTextHttpDir();
		EditText getEditTextHttpUid();
		Button getButtonTestarConexao();
		CheckBox getCheckBoxUtilizaHttp();
	}

}
