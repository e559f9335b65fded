/*
 * Lets the user export the app's database file to a path on external storage, or upload it to a
 * server over FTP or HTTP, optionally zipped first. onCreate loads the system properties, builds a
 * default destination path in the text field and wires the radio group, checkbox and buttons. Save
 * shows a spinner dialog and starts an ExportDataBase thread, which reads the field and the radio
 * state and does the copy, zip or upload. Results reach the user through alert, which posts
 * dialogs to the main thread. The thread and the showingDialog flag are static, so a recreated or
 * resumed activity can build a new dialog, hand it to the running thread and show it again.
 */
package br.com.cyrefen.sistema;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.activity.ImportaDadosTabActivity;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.importexportdados.FTPData;
import br.com.cyrefen.importexportdados.FTPDataConnection;
import br.com.cyrefen.importexportdados.HTTPFiles;
import br.com.zenvatec.androidtools.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ExportaBancoDeDados  extends Activity {
	public static String TAG = "ExportaBancoDeDados";

	/**
	 * Utilizada para guardar o estado caso mude a tela(vertical ou horizontal)
	 */
	private int fragmento = 0;
	
	private DataBaseManager db;
	private AdmData adm;
	/**
	 * File name shown in the destination path only; the file actually read is always
	 * DataBaseManager.DATABASE_NAME. When the FTP login is not blank, onCreate replaces it, e.g.
	 * login "loja1" gives "loja1.db".
	 */
	private String database = "datacompany.db"; 
	private RadioGroup radioGroupLocalExporta;
	private EditText editTextLocalBase;
	private CheckBox checkBoxCompactar;
	private Button buttonSalvar;
	private Button buttonCancelar;
	private Context context;
	/**
	 * Set in onDestroy and checked inside the posted runnables, so no dialog is shown for a
	 * finished activity.
	 */
	private boolean destruida = false;
	
	private Handler handler;
	private TimeOut timeout;
	private DCProgressDialog progressDialog = null;
	/**
	 * Static so that a new instance of the activity, after rotation or resume, can find the thread
	 * still running and attach its new progress dialog to it.
	 */
	private static ExportDataBase exd;
	/**
	 * Set by showDialog and cleared by the worker's finally block and by killDialog; onResume and
	 * onRestoreInstanceState re-show the spinner only while it is true.
	 */
	private static boolean showingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Cria o Layout.
		setContentView(R.layout.export_database);

		db = DataBaseManager.getDb();
		adm = new AdmData();
		timeout = TimeOut.getInstancia(this);
		// The properties must be loaded before the FTP login, address and directory getters below
		// are read.
		adm.loadPropertiesSystem(db);
		handler = new Handler(); 
		
		// Define o nome do arquivo do banco a partir do login FTP
		if((adm.getFtpLogin() != null) && (!adm.getFtpLogin().trim().isEmpty()))
			database= adm.getFtpLogin() + ".db";
		
		
		editTextLocalBase = (EditText)findViewById(R.id.editTextLocalBase);
		radioGroupLocalExporta = (RadioGroup)findViewById(R.id.radioGroupLocalExporta);
		String ftpEndereco = adm.getFtpEndereco(); 
		RadioButton rb = (RadioButton)radioGroupLocalExporta.findViewById(R.id.radioButtonArmInterno);
		// The internal (remote) option can only be chosen when an FTP address is configured;
		// otherwise it is disabled and unchecked.
		if((ftpEndereco != null) && (!ftpEndereco.isEmpty())){
			rb.setEnabled(true);
			rb.setChecked(true);
		}
		else{
			rb.setEnabled(false);
			rb.setChecked(false);
		}
		
		checkBoxCompactar = (CheckBox)findViewById(R.id.checkBoxCompactar);
		checkBoxCompactar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	// Toggling compression rebuilds the default path so that the ".zip" suffix is
	        	// added or removed.
	        	int id = radioGroupLocalExporta.getCheckedRadioButtonId();
	        	checkLocalSalvarDataBase(id);
	        }
	    });
		
		// Fills the field once for the initial selection, since the group listener below is
		// attached only afterwards.
		checkLocalSalvarDataBase(radioGroupLocalExporta.getCheckedRadioButtonId());
		
		// Trata onClick do radio group
		radioGroupLocalExporta.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int checkedId) {
		    	checkLocalSalvarDataBase(checkedId);
		    }
		});
		
		buttonSalvar = (Button)findViewById(R.id.buttonSalvar);
		buttonSalvar.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Log.v(TAG, "Clicou no botão salvar.");
		        // Cleared so setUpDialog builds a fresh dialog for this export, and the dialog is
		        // handed to the thread before start so the thread can update its message.
		        progressDialog = null;
		        setUpDialog();
		        showDialog();

		        exd = new ExportDataBase();
		        exd.setProgressDialog(progressDialog);
				exd.start();
		    }
		});
		
		buttonCancelar = (Button)findViewById(R.id.buttonAgendaCancelar);
		buttonCancelar.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Log.v(TAG, "Clicou no botão cancelar.");
		        voltar();
		    }
		});

		//Recupera o estado do fragmento.
		Bundle bundle = getIntent().getExtras();
		// A saved state takes precedence over the launching intent's extras.
		if(savedInstanceState != null){
			if(savedInstanceState.containsKey("OutrosFragment.fragmento"))
				this.fragmento = savedInstanceState.getInt("OutrosFragment.fragmento");
		}else if(bundle != null) {
			if(bundle.containsKey("OutrosFragment.fragmento"))
				this.fragmento = getIntent().getExtras().getInt("OutrosFragment.fragmento");
		}
		
		// Used by the worker thread to build the overwrite prompt.
		context = this;
	}
	
	protected void onDestroy() {
		super.onDestroy();
		destruida = true;
	}

	/**
	 * Overwrites whatever the user typed. External: storage root + "/Download/" + name, e.g. root
	 * "/sdcard" and a checked box give "/sdcard/Download/loja1.db.zip". Otherwise it uses the FTP
	 * directory plus the name.
	 */
	private void checkLocalSalvarDataBase(int id) {
		String dir;
		if(id == R.id.radioButtonArmExterno){
			dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download" + File.separator + database + (checkBoxCompactar.isChecked() ? ".zip" : "");
			
			editTextLocalBase.setText(dir);
		}
		else{
			dir = adm.getFtpDiretorio();
			// Ensures exactly one separator: "/dados" becomes "/dados/", "/dados/" stays as is.
			dir += dir.endsWith("/") ? "" : "/";
			
			dir += "" + database + (checkBoxCompactar.isChecked() ? ".zip" : "");
			editTextLocalBase.setText(dir);
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		
		// User interagiu de novo, reinicia timeout.
		timeout.reiniciar(this);
	}
	
	/**
	 * evento de voltar a tela anterior.
	 */
	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		// Voltar.
		voltar();
	}
	
	
	/**
	 * Callable from any thread: the Thread object is only used as a Runnable run by the handler on
	 * the main thread, never started. The OK button only closes the dialog.
	 */
	private void alert(final String title, final String msg){
    			handler.post(new Thread(){
					public void run(){						
						if (destruida) return;
						AlertDialog.Builder alert = new AlertDialog.Builder(ExportaBancoDeDados.this);
						alert.setTitle(title);
						alert.setMessage(msg);					
						alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						});		
						alert.show();
					}
				});
    };
	
	/**
	 * Returns to CommerceMobileActivity with the fragmento value so it reopens the same fragment.
	 */
	private void voltar(){
		//Inicia a tela.
		Intent intent = new Intent(this, CommerceMobileActivity.class);
		//Passa a variavel com s valores para a sua proxima Activity
		intent.putExtra("OutrosFragment.fragmento", this.fragmento);
		//Destroi esta Activity.
		finish();
		//Lança a proxima Activity.
		startActivity(intent);
	}
	 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Only dismissManually closes it; onPause, onSaveInstanceState and the worker's finally block
	 * call that.
	 */
	public class DCProgressDialog extends ProgressDialog{

		public DCProgressDialog(Context context){
			super(context);
		}

		// Ignora o dismiss automatico; use dismissManually.
		public void dismiss(){

		}

		public void dismissManually(){
			super.dismiss();
		}

	}
	
	/**
	 * Runs on a worker thread. Compression follows the checkbox state at run time, not the suffix
	 * in the path.
	 */
	private void exportDatabaseLocal(File origem, File destino){
		try{
			if(!checkBoxCompactar.isChecked()){
				Utils.copy(origem, destino, true);
			}
			else{
				// Drops the last four characters of the destination name to get the name zipped
				// inside, e.g. "loja1.db.zip" gives "loja1.db". This relies on the name ending in
				// a four-character suffix as checkLocalSalvarDataBase builds it.
				String nomeArquivoCompactado = destino.getName().substring(0, destino.getName().length() - 4);;
				// Copia o arquivo para o diretorio temporario do sistema.
				File systemDir = br.com.cyrefen.utils.Utils.getSystemDir();
				File tempDir = new File(systemDir, "temp");
				File arquivoTemp = new File(tempDir, nomeArquivoCompactado);
				Utils.copy(origem, arquivoTemp, true);

				// gravando o arquivo compactado
				Utils.zipFile(arquivoTemp, destino);
				// removendo os arquivos temporarios
				arquivoTemp.deleteOnExit();						
			}
			
			alert("Alerta:", "Arquivo exportado com sucesso!");
		}
		catch(IOException ex){
			Log.e(TAG, ex.getMessage(), ex);
			alert("Erro:", "Não foi possível subscrever o arquivo " + destino.getName() + ".");
		}
	}
	
	/**
	 * Does the whole export off the main thread; its own dialog reference is replaced through
	 * setProgressDialog when the activity is recreated.
	 */
	public class ExportDataBase extends Thread{
		private DCProgressDialog progressDialog = null;

		/**
		 * Returns silently when the source is missing. The output stream truncates an existing
		 * destination, and both channels are closed in finally even if the transfer throws.
		 */
		public void copyFile(File sourceFile, File destFile) throws IOException {
			if(!sourceFile.exists()) {
				return;
			}

			if(!destFile.exists()) {
				destFile.createNewFile();
			}

			FileChannel source = null;
			FileChannel destination = null;

			try {
				source = new FileInputStream(sourceFile).getChannel();
				destination = new FileOutputStream(destFile).getChannel();
				source.transferTo(0, source.size(), destination);
			}
			finally {
				if(source != null) {
					source.close();
				}
				if(destination != null) {
					destination.close();
				}
			}
		}

		public void run(){
			FTPData ftp = null;
			HTTPFiles httpFile = null;
			boolean http = false;

			// The app's own database file: the parent of the system dir, then "databases", then
			// DATABASE_NAME, regardless of the name shown in the field.
			String caminhoBancoMaquina = br.com.cyrefen.utils.Utils.getSystemDir().getParent() + File.separator + "databases" + File.separator + DataBaseManager.DATABASE_NAME;

			try{
				File origem = new File(caminhoBancoMaquina);
				// Read when the thread runs, so a path the user edited by hand is honoured.
				String arquivoExport = editTextLocalBase.getText().toString();

				if((arquivoExport == null) || (arquivoExport.isEmpty()))
				{
					alert("Alerta:", "Você deve digitar um local para o arquivo.");
					return;
				}

				File destino = new File(arquivoExport);
				// When the external file already exists, the prompt is posted and this thread goes
				// straight on to its finally block. The spinner therefore closes while the prompt
				// waits, and a "Sim" answer deletes the file and exports on another thread,
				// keeping the copy off the main thread where onClick runs.
				if(radioGroupLocalExporta.getCheckedRadioButtonId() == R.id.radioButtonArmExterno)
				{
					if(!destino.exists())
						exportDatabaseLocal(origem, destino);
					else
					{
				    	Log.i(TAG, "O arquivo de destino já existe, deseja subscrevê-lo?");
						final AlertDialog.Builder addDialog = new AlertDialog.Builder(context);
						addDialog.setMessage("O arquivo de destino já existe, deseja subscrevê-lo?")
						         .setCancelable(false)
						         .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
						             public void onClick(DialogInterface dialog, int id) {
						            	 Log.v(TAG, "Clicou no botão sim.");
						     			 // removendo o arquivo de destino
						     			 destino.delete();
						     			 
						     			new Thread() {
						     				public void run(){
						     					exportDatabaseLocal(origem, destino);
						     				}
						     			}.start();
						             }
						         })
						         .setNegativeButton("Não", new DialogInterface.OnClickListener() {
						             public void onClick(DialogInterface dialog, int id) {
						            	 Log.v(TAG, "Clicou no botão não.");
						                  dialog.cancel();
						             }
						         });

				        handler.post(new Thread() {
				        	public void run(){
				        		if (destruida) return;
				        		AlertDialog alert = addDialog.create();
				        		alert.show();
				        	}
				        });
					}

				}
				else
				{
					// Fresh properties, so the HTTP/FTP choice and credentials are those stored at
					// export time.
					AdmData adm = new AdmData();

					adm.loadPropertiesSystem(db);

					// A flag value of 1 selects HTTP; any other value selects FTP.
					http = adm.getFgUtilizaHttp() == 1;

					if(http)
					{
						String diretorio = adm.getHttpDir();
						String userid = adm.getHttpUid();
						String url = adm.getHttpUrl();

						httpFile = new HTTPFiles(diretorio, userid, url);
					}
					else
					{
						// Forwards connection status messages to the spinner on the main thread
						// and reports messages passed to aoFinalizarConn as error alerts. When
						// connectLogin yields null, neither upload branch below runs.
						final FTPDataConnection ftpdc = new FTPDataConnection(adm){
							@Override
							public void setMenssagemStatusConn(final String msg){
					    		if (ExportDataBase.this.progressDialog != null & ExportDataBase.this.progressDialog.isShowing())
					    		{
					    			ExportaBancoDeDados.this.handler.post(new Thread(){
					    				public void run(){
					    					ExportDataBase.this.progressDialog.setMessage(msg);
					    				}
					    			});
					    		}
							}

							@Override
							public void aoFinalizarConn(String msg){
								ExportaBancoDeDados.this.alert("Erro:", msg);
							}
						};

						ftp = ftpdc.connectLogin();
					}
					
					// O caminho mostrado já começa pela pasta do FTP, que o envio acrescenta de novo.
					String arquivoRemoto = arquivoExport;
					// Example: FTP directory "/dados/" and field "/dados/loja1.db" give the remote
					// name "loja1.db". HTTP, or a path with another prefix, is sent unchanged.
					if (!http && adm.getFtpDiretorio() != null && arquivoExport.startsWith(adm.getFtpDiretorio()))
						arquivoRemoto = arquivoExport.substring(adm.getFtpDiretorio().length());

					if (http || ftp != null)
					{
						if (progressDialog != null & progressDialog.isShowing())
						{
							handler.post(new Thread(){
								public void run(){
									progressDialog.setMessage("Enviando o arquivo...");
								}
							});
						}

						// Uncompressed: HTTP uploads a copy made in the temp dir, while FTP sends
						// the database file itself under the remote name.
						if(!checkBoxCompactar.isChecked())
							if(http)
							{
								File tempDir = br.com.cyrefen.utils.Utils.getTempDir();
								String nomeArquivoTemp = origem.getName();
								File arquivoTemp = new File(tempDir, nomeArquivoTemp);

								copyFile(origem, arquivoTemp);
								if (httpFile.put("", arquivoTemp))
									alert("Alerta:", "Arquivo enviado com sucesso!");
								else
									alert("Erro:", "Erro ao tentar enviar o arquivo.");
							}
							else
								if(!ftp.enviarArquivo(null, arquivoRemoto, origem))
									alert("Erro:", "Erro ao tentar enviar o arquivo.");
								else
									alert("Alerta:", "Arquivo enviado com sucesso!");
						else
						{
							// Compressed: the zip goes to the temp dir under the destination name,
							// e.g. "loja1.db.zip", and the unzipped copy goes to systemDir/temp
							// under the shortened name. Any stale zip is deleted first, so the
							// existence and size check reflects only this run.
							File tempDir = br.com.cyrefen.utils.Utils.getTempDir();
							String nomeArquivoTemp = destino.getName();
							File arquivoTemp = new File(tempDir, nomeArquivoTemp);
							try{
								// ziparquivo
								if(arquivoTemp.exists())
									arquivoTemp.delete();

								String nomeArquivoCompactado = destino.getName().substring(0, destino.getName().length() - 4);;
								
								File systemDir = br.com.cyrefen.utils.Utils.getSystemDir();
								File tempSystem = new File(systemDir, "temp");
								File arquivoTempCompactado = new File(tempSystem, nomeArquivoCompactado);
								
								Utils.copy(origem, arquivoTempCompactado, true);
								
								// gravando o arquivo compactado
								Utils.zipFile(arquivoTempCompactado, arquivoTemp);
								// removendo os arquivos temporarios
								arquivoTempCompactado.deleteOnExit();
							} 
							catch (IOException ex){
								// The partial zip is removed, so the size check below reports the failure.
								arquivoTemp.delete();
								Log.e(TAG, ex.getMessage(), ex);						
							}				
		
							// se o arquivo existe
							if (arquivoTemp.exists() && (arquivoTemp.length() > 0))
							{
								if(http)
								{
									if (httpFile.put("", arquivoTemp))
										alert("Alerta:", "Arquivo enviado com sucesso!");
									else
										alert("Erro:", "Erro ao tentar enviar o arquivo.");
								}
								else
									if(!ftp.enviarArquivo(null, arquivoRemoto, arquivoTemp))
										alert("Erro:", "Erro ao tentar enviar o arquivo.");				
									else
										alert("Alerta:", "Arquivo enviado com sucesso!");
								
								// The uploaded zip is removed whatever the upload result.
								arquivoTemp.delete();
							}
							else
								alert("Erro:", "Não foi possível enviar o arquivo " + destino.getName() + ".");
						}

					}
				}
			}
			catch(Exception ex){
				// Any failure not handled above, including copyFile errors on the HTTP path, ends
				// here with one generic alert.
				Log.e(TAG, ex.getMessage(), ex);
				alert("Erro:", "Erro ao copiar o banco de dados.");
			}
			finally
			{
				// Logout and disconnect run only when a connection was obtained; their errors are
				// only logged.
				if (ftp != null)
				{
					try {
						ftp.logout();
						ftp.desconectar();
					}
					catch(Exception ex){
						Log.e(TAG, ex.getMessage(), ex);
					}
				}
				// Closes the spinner and clears the flag, so a later resume or restore does not
				// show it again.
				if(showingDialog) {
					if (progressDialog != null & progressDialog.isShowing())
						progressDialog.dismissManually();
				}
				showingDialog = false;
			}
		}

		public DCProgressDialog getProgressDialog()
		{
			return progressDialog;
		}

		public void setProgressDialog(DCProgressDialog progressDialog)
		{
			this.progressDialog = progressDialog;
		}
	}

	/**
	 * Utilizada para guardar o estado caso mude a tela(vertical ou horizontal)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);

		// dismiss is a no-op on this dialog, so it is closed explicitly before the window goes
		// away; the export thread keeps running.
		if (progressDialog != null)
			progressDialog.dismissManually();

		savedInstanceState.putInt("OutrosFragment.fragmento", this.fragmento);
	}

	/**
	 * Utilizada para pegar o estado caso mude a tela(vertical ou horizontal)
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		// Builds a new dialog for this instance and, while an export is still flagged as running,
		// reattaches it to the static thread and shows it.
		setUpDialog();
		if ((exd != null) & (showingDialog))
		{
			if (progressDialog != null) exd.setProgressDialog(progressDialog);
			Log.d(ImportaDadosTabActivity.TAG, "show ProgressDialog onRestoreInstanceState");
			showDialog();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Dropped on pause so onResume builds a new dialog for the current window.
		if (progressDialog != null) progressDialog.dismissManually();
		progressDialog = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Only an activity that has started an export rebuilds the dialog; it is shown again only
		// while showingDialog is still true.
		if (exd != null)
		{
			setUpDialog();
			if (showingDialog)
			{
				if (progressDialog != null) exd.setProgressDialog(progressDialog);
				Log.d(ImportaDadosTabActivity.TAG, "show ProgressDialog onRestoreInstanceState");
				showDialog();
			}
		}
	}
	
	/**
	 * Builds a dialog only when none exists, so repeated calls reuse the same non-cancelable
	 * spinner.
	 */
	public void setUpDialog()
	{
		if (this.progressDialog == null)
		{
			this.progressDialog = new DCProgressDialog(this);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setMessage("Processando...");
			this.progressDialog.setIndeterminate(true);
		}
	}

	/**
	 * Marks the export as showing in both branches, even when the dialog is already visible.
	 */
	public void showDialog()
	{
		//Dispara 1 Barra de progresso (Progress Dialog)
		if(!this.progressDialog.isShowing() & this.progressDialog != null)
		{
			showingDialog = true;
			this.progressDialog.show();
		}
		else showingDialog = true;
	}
	
	/**
	 * Closes the dialog only while an export is flagged as running; the flag itself is left
	 * unchanged.
	 */
	public void dismissDialog()
	{
		if (showingDialog)
		{
			if(this.progressDialog.isShowing() & this.progressDialog != null)
				this.progressDialog.dismissManually();
		}
	}
	
	/**
	 * Clears only the flag, so a later resume or restore does not re-show the spinner; a visible
	 * dialog stays open.
	 */
	public void killDialog()
	{
		showingDialog = false;
	}
}
