/*
 * Runs a SQL script file from device storage against the app's SQLite database inside one
 * transaction, and can first download .sql/.txt scripts over HTTP or FTP into external storage.
 * The chosen path sits in a spinner backed by ultimoScript, whose first entry is a blank
 * placeholder, and the last pick is stored in PersistMap under "script". Execution runs on an
 * ExportDataBase thread and downloads run on a BaixarScripts AsyncTask. Both post alerts and
 * dialog changes to the UI thread through handler. Static exd, scripts and showingDialog outlive a
 * recreated activity, so onRestoreInstanceState and onResume can show a new dialog for work still
 * running.
 */
package br.com.cyrefen.sistema;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.activity.ImportaDadosTabActivity;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.importexportdados.FTPData;
import br.com.cyrefen.importexportdados.FTPDataConnection;
import br.com.cyrefen.importexportdados.HTTPFiles;
import br.com.zenvatec.androidtools.dialogs.FileChooseDialog;
import br.com.zenvatec.androidtools.utils.PersistMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ExecutarSQL extends Activity{
	
	public static final String TAG = "ExecutarSQL";
	private Button buttonExecutar;
	private ImageButton buttonAbrir;
	private ImageButton buttonAbrirFtp;
	private Button buttonImportCancelar;
	private Spinner spinnerTextArquivo;
	private List<CharSequence> ultimoScript = null;
	private TimeOut timeout;
	private Handler handler;
	/**
	 * Static so a running execution thread stays reachable from a recreated activity; onResume and
	 * onRestoreInstanceState check it before showing a dialog.
	 */
	private static ExportDataBase exd;
	/**
	 * Set by showDialog and cleared by killDialog; worker finally blocks read it before closing
	 * the dialog, and restore/resume read it to decide whether to show a fresh one.
	 */
	private static boolean showingDialog;
	private Context contextC;
	/**Variavel que armazena o fragmento atual da tela <b>Principal</b>. */
	private int fragmento = 0;
	/**
	 * Wraps ultimoScript directly, so it must be notified after the list changes, as setPathFile
	 * does.
	 */
	ArrayAdapter<CharSequence> adapterTextArquivo = null;
	private DataBaseManager db = null;
	private PersistMap perMap = null;
	private DCProgressDialog progressDialog = null;
	private static BaixarScripts scripts;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sql_executor);
		db = DataBaseManager.getDb();
		handler = new Handler();
		contextC = this;
		timeout = TimeOut.getInstancia(this);
		
		spinnerTextArquivo = (Spinner) findViewById(R.id.spinnerTextArquivo);
		ultimoScript = new ArrayList<CharSequence>();
		// O primeiro elemento é sempre a string vazia.
		ultimoScript.add(" ");
		// If nothing is stored under "script", the spinner holds only the blank entry.
		perMap = new PersistMap(db);
		if (!perMap.getValue("script").equals(""))
			ultimoScript.add(perMap.getValue("script"));
		adapterTextArquivo = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, ultimoScript);
		spinnerTextArquivo.setAdapter(adapterTextArquivo);
		
		
		buttonExecutar = (Button) findViewById(R.id.buttonExecutar);
		buttonExecutar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v(TAG, "Clicou no botão executar.");
				// Clearing the field makes setUpDialog build a new dialog for this activity
				// instead of reusing an old one.
				progressDialog = null;
				setUpDialog();
				showDialog();
				exd = new ExportDataBase();
				exd.setProgressDialog(progressDialog);
				exd.start();
			}
		});
		
		buttonImportCancelar = (Button) findViewById(R.id.buttonImportCancelar);
		buttonImportCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão cancelar.");
				voltar();
			}
		});
		
		buttonAbrir = (ImageButton) findViewById(R.id.buttonAbrir);
		buttonAbrir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v(TAG, "Clicou no botão seleciona arquivo.");
				abrirDialogSelecionarArquivo(contextC, null);
			}
		});
		
		buttonAbrirFtp = (ImageButton) findViewById(R.id.buttonAbrirFtp);
		buttonAbrirFtp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v(TAG, "Clicou no botão selecionar arquivo do FTP.");
				abrirArquivoFtp();
			}
		});
		
		// Saved state takes priority over the intent extra; voltar later hands fragmento back to
		// CommerceMobileActivity.
		Bundle extra = ExecutarSQL.this.getIntent().getExtras();
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("OutrosFragment.fragmento"))
				fragmento = savedInstanceState.getInt("OutrosFragment.fragmento");
		} else if (extra != null && extra.containsKey("OutrosFragment.fragmento")) {
			fragmento = ExecutarSQL.this.getIntent().getExtras().getInt("OutrosFragment.fragmento");
		}

	}

	/**Método para baixar os scripts por FTP ou HTTP*/
	private void abrirArquivoFtp() {
		progressDialog = null;
		setUpDialog();
		showDialog();
		scripts = new BaixarScripts();
		// doInBackground reads these by position: index 0 is the context, index 1 the dialog.
		scripts.execute(ExecutarSQL.this, progressDialog);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	/** Chamado a toda interação com o usuário */
	public void onUserInteraction() {
		super.onUserInteraction();
		// Restarts the TimeOut on every touch or key event.
		timeout.reiniciar(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	};
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The dialog is closed before saving state; onRestoreInstanceState builds a new one.
		if (progressDialog != null)
			progressDialog.dismissManually();
		outState.putInt("OutrosFragment.fragmento", fragmento);
			
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A recreated activity starts with progressDialog null, so setUpDialog creates one, and it
		// is passed to each worker still referenced so their finally blocks close the new dialog.
		if (exd != null || scripts != null){
			setUpDialog();
			if (showingDialog) {
				if ((progressDialog != null) && (exd != null))
					exd.setProgressDialog(progressDialog);
				if ((progressDialog != null) && (scripts != null)) {
					scripts.setContext(this);
					scripts.setProgressDialog(progressDialog);
				}
				Log.d(ImportaDadosTabActivity.TAG, "show ProgressDialog onRestoreInstanceState");
				showDialog();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (progressDialog != null)
			progressDialog.dismissManually();
		// Dropping the reference lets onResume create a fresh dialog.
		progressDialog = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only the execution thread is checked here; a pending download is handled in
		// onRestoreInstanceState.
		if (exd != null) {
			setUpDialog();
			if (showingDialog)
				showDialog();
		}
	}
	
	public class ExportDataBase extends Thread{
		/**
		 * Replaced through setProgressDialog when the activity is recreated, and closed in the
		 * finally block of run.
		 */
		private DCProgressDialog progressDialog = null;
		public DCProgressDialog getProgressDialog() {
			return progressDialog;
		}
		public void setProgressDialog(DCProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}
		public void run(){
			String arquivo = spinnerTextArquivo.getSelectedItem().toString();
			int linha = 0;
			// The blank placeholder is a single space, so selecting it still passes the isEmpty
			// test.
			if (arquivo != null && !arquivo.isEmpty()) {
				FileInputStream stream = null;
				InputStreamReader reader = null;
				SQLiteDatabase ddb = null;
				BufferedReader buffer = null;
				try {
					stream = new FileInputStream(arquivo);
					// Script bytes are decoded as ISO-8859-1.
					reader = new InputStreamReader(stream, "iso-8859-1");
					buffer = new BufferedReader(reader);
					ddb = db.getReadableDatabase();
					ddb.beginTransaction();
					
					// Each outer pass builds one statement; the inner loop appends lines until a
					// line ends with ";". Example: "INSERT INTO t" then "VALUES (1);" runs "INSERT
					// INTO t\nVALUES (1);" once, with linha at 2. A ";" in the middle of a line,
					// or one followed by spaces, does not end the statement.
					while (true) {
						String sql = "";
						do {
							String ln = buffer.readLine();
							if (ln != null) {
								linha++;
								// Comandos de várias linhas: as linhas ficam separadas.
								sql += sql.isEmpty() ? ln : "\n" + ln;
								if (!sql.isEmpty() && sql.endsWith(";")) {
									Log.d(TAG, "Sql: "+ sql);
									ddb.execSQL(sql);
									break;
								}
							}
							else {
								// At end of file a leftover statement without a semicolon still
								// runs; the transaction is marked successful only here, and the
								// return still passes through finally.
								if (!sql.trim().isEmpty()) {
									Log.d(TAG, "Sql: "+ sql);
									ddb.execSQL(sql);
								}
								ddb.setTransactionSuccessful();
								alert("Aviso:", "SQL executado com sucesso!");
								return;
							}
						} while (true);
					} 
				} catch (FileNotFoundException e) {
					Log.e(TAG, e.getMessage(), e);
					alert("Alerta:", "Arquivo especificado não encontrado.");
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, e.getMessage(), e);
					alert("Alerta:", "Erro no arquivo.");
				}catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					alert("Alerta:", "Arquivo não encontrado ou erro na leitura.");
				} catch (SQLException e) {
					Log.e(TAG, e.getMessage(), e);
					alert("Alerta:", "Erro na linha " + String.valueOf(linha) + ": " + e.getMessage());
				}	finally {
					// Every error path skips setTransactionSuccessful, so the script's earlier
					// statements are not marked successful.
					db.endTransaction(ddb);
					try {
						if (stream != null) stream.close();
						if (reader != null) reader.close();
						if (buffer != null) buffer.close();
					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
					}
					// dismissManually is used because DCProgressDialog ignores plain dismiss.
					if (showingDialog && progressDialog != null) progressDialog.dismissManually();
					killDialog();
				}
			}
		}
	}
	public void setUpDialog() {
		// An existing dialog is reused; the dialog cannot be cancelled, so back cannot close it
		// mid-run.
		if (progressDialog == null) {
			progressDialog = new DCProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Executando scripts...");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
		}
	}

	/** Mostra o dialogo */
	public void showDialog() {
		// The flag is set before showing so a recreated activity knows to show the dialog again.
		showingDialog = true;
		boolean b = progressDialog != null;
		if (!progressDialog.isShowing() & b)
		progressDialog.show();
	}
	
	/** Fecha o dialogo se ele existir e estiver sendo exibido. */
	public void dismissDialog() {
		if (showingDialog) {
			boolean b = progressDialog == null? false: true;
			if (progressDialog.isShowing() & b)
				progressDialog.dismiss();
		}
	}
	
	/** Marca que o dialogo não está mais sendo exibido. */
	public void killDialog() {
		showingDialog = false;
	}
	
	/**
	 * A null path opens the chooser at its default location; only txt and sql files are offered. A
	 * pick replaces the list with the blank entry plus the new path, persists it, and selects
	 * index 1.
	 */
	private void abrirDialogSelecionarArquivo(Context context, String path) {
		FileChooseDialog seletorArquivos = new FileChooseDialog(
				context, "Selecione o script SQL:", path, new String[] {
					"txt", "sql" }) {
			@Override
			public void setPathFile(String pathFile) {
				Log.v(TAG, "Selecionou o arquivo " + pathFile + ".");
				if (pathFile != null) {
					ultimoScript.clear();
					ultimoScript.add(" ");
					ultimoScript.add(pathFile);
					perMap.put("script", pathFile);
					perMap.save();
					adapterTextArquivo.notifyDataSetChanged();
					spinnerTextArquivo.setSelection(1);
				}
			}
			@Override
			public void cancel() {
				Log.v(TAG, "Clicou no botão cancelar.");
			}
		};
		seletorArquivos.setFileIcon(R.drawable.ic_editor_insert_drive_file);
		seletorArquivos.setFolderIcon(R.drawable.ic_file_folder_open);
		seletorArquivos.show();
	}
	
	public class BaixarScripts extends AsyncTask<Object, Void, Void> {
		private Context context = null;
		private DCProgressDialog progressDialogBS = null;
		public BaixarScripts() {
			
		}
		public void setContext(Context context) {
			this.context = context;
		}
		public void setProgressDialog(DCProgressDialog progressDialog) {
			progressDialogBS = progressDialog;
		}
		@Override
		protected Void doInBackground(Object... params) {
			boolean isGet = false;
			// These parameters overwrite anything set earlier through setContext or
			// setProgressDialog.
			context = (Context) params[0];
			progressDialogBS = (DCProgressDialog) params[1];
			FTPData ftpData = null;
			try {
				AdmData admData = new AdmData();
				admData.loadPropertiesSystem(db);
				// A flag value of 1 selects HTTP; any other value selects FTP.
				boolean utilHT = admData.getFgUtilizaHttp() == 1;
				HTTPFiles httpFile = null;
				if (utilHT) {
					String passhtWord = admData.getHttpDir();
					String userhtWord = admData.getHttpUid();
					String host = admData.getHttpUrl();
					httpFile = new HTTPFiles(passhtWord, userhtWord, host);
				} else {
					ftpData = new FTPDataConnection(admData) {
						@Override
						public void setMenssagemStatusConn(final String msg) {
							// Status text goes to the activity's progressDialog field, posted to
							// the UI thread.
							if (progressDialog != null && progressDialog.isShowing())
							handler.post(new Thread(){
								@Override
								public void run() {
									progressDialog.setMessage(msg);
								}
							});
						}
						@Override
						public void aoFinalizarConn(String mensagem) {
							alert("Erro:", mensagem);
						}
					}.connectLogin();
				}
				// With HTTP off and no FTP connection object, the whole download block is skipped.
				if (ftpData != null || utilHT) {
					final ArrayList<String> arquivos = new ArrayList<String>();
					if (utilHT) {
						JSONArray data = httpFile.ls("script", true);
						for (int i = 0; i < data.length(); i++) {
							arquivos.add(data.getString(i));
						}
					} else {
						for (String name : ftpData.listarArquivos("script/").keySet())
							arquivos.add(name);
					}
					if (arquivos.isEmpty()) {
						alert("Alerta:", "Nenhum script disponível no momento.");
					} else {
						//Faz dowload dos arquivos
						for (String nome: arquivos) {
							// The suffix check has no dot, so any name ending in "sql" or "txt"
							// qualifies.
							if (nome.endsWith("sql") || nome.endsWith("txt")) {
								File pasta = Environment.getExternalStorageDirectory();
								File file = new File(pasta, nome);
								// Names whose canonical path leaves the external storage root,
								// such as "../x.sql", are skipped.
								if (!dentroDaPasta(pasta, file)) {
									Log.w(TAG, "Arquivo ignorado: " + nome);
									continue;
								}
								// isGet becomes true once at least one download reports success.
								if (utilHT ? httpFile.get("script", nome, file)
										: ftpData.obterArquivo(file, "script/" + nome))
									isGet = true;
							}
						}
					}
					if (!isGet)
						alert("Alerta:", "Nenhum script disponível no momento.");
					else {
						// The chooser opens on the UI thread at the external storage root, where
						// the files were saved.
						handler.post(new Thread() {
							@Override
							public void run() {
								abrirDialogSelecionarArquivo(context, Environment.getExternalStorageDirectory().getAbsolutePath());
							}
						});
					}
					// The FTP session is closed here on the normal path; the catch block closes it
					// after a failure.
					if (!utilHT) {
						ftpData.logout();
						ftpData.desconectar();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				alert("Erro:", "Não foi possível baixar os scripts.");
				if (ftpData != null) {
					try {
						ftpData.logout();
						ftpData.desconectar();
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
					}
				}
			} finally {
				// Posted to the UI thread and runs whether or not the download succeeded.
				handler.post(
					new Thread() {
						public void run() {
							if (showingDialog && progressDialogBS != null) {
								progressDialogBS.dismissManually();
							}
							killDialog();
						}
					}
				);
			}
			return null;
		}
	}
	
	/** Verifica se o arquivo fica dentro da pasta informada. */
	private static boolean dentroDaPasta(File pasta, File arquivo) throws IOException {
		// A trailing separator is appended so a sibling such as "/sdcard2/x.sql" does not match a
		// base of "/sdcard".
		String base = pasta.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return arquivo.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * dismiss is overridden empty so ordinary dismiss calls leave the dialog open; only
	 * dismissManually closes it.
	 */
	public class DCProgressDialog extends ProgressDialog{
		public DCProgressDialog(Context context) {
			super(context);
		}
		@Override
		public void dismiss() {
		}
		public void dismissManually() {
			super.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		this.voltar();
	}
	
	private void voltar() {
		// The current fragment index is passed back so the main screen reopens the same fragment.
		Intent intent = new Intent(this, CommerceMobileActivity.class);
		intent.putExtra("OutrosFragment.fragmento", fragmento);
		this.finish();
		this.startActivity(intent);
	}
	
	private void alert(final String title, final String msg) {
		// Callable from worker threads; the dialog is built and shown on the thread that owns
		// handler, using this activity instance.
		handler.post(
			new Thread() {
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(ExecutarSQL.this);
					alert.setTitle(title);
					alert.setMessage(msg);
					alert.setNeutralButton("OK", null);
					alert.show();
				}
			}
		);
	}

}
