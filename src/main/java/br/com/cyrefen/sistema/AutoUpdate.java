/*
 * Checks an update server for a newer build of the app, downloads the chosen APK and hands it to
 * the system installer, while subclasses supply the progress bar and alerts through four abstract
 * hooks. hasUpdateSystemCheckAuto starts a background check that calls hasUpdate first for the
 * company folder and then for the salesperson folder; update then downloads the version name that
 * check stored in newVersion. The public downgrade lists the versions in the salesperson's
 * info.txt in a selection dialog and downloads the picked one. The flags inExecution and
 * downloading are shared by this object and its tasks, and a JVM system property spaces out
 * automatic checks.
 */
package br.com.cyrefen.sistema;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.SelecionaItemComboboxDialog;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.SystemContext;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.utils.PersistMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public abstract class AutoUpdate {

	public static final String TAG = "AutoUpdate";

	/**
	 * System property key holding the earliest epoch-millisecond time for the next automatic
	 * check; being a System property, it lasts only as long as the process.
	 */
	private static final String timeNextCheck = "AUTOUPDATELASTTIMECHECK";

	public static final String URL_ATUALIZACAO_PADRAO = "http://www.update-server.example/commercemobile/update/";

	/**
	 * Version name from the last info.txt that hasUpdate parsed, and null after the master refusal
	 * or a failed read; AutoUpdateExecute uses null versus non-null to choose between the error
	 * message and "latest version", and update downloads this name.
	 */
	private String newVersion = null;
	private int newVersionCode = 0;
	private boolean downloading = false;
	private boolean inExecution = false;

	private String nmempresa = "default";
	private String nmvendedor = "master";
	/**
	 * Shown when a manual check ends without an update; hasUpdate swaps it for the master message
	 * and back.
	 */
	private String msgErrorDefault = "Não foi possível atualizar o sistema. Verifique suas configurações de acesso a internet.";


	/**
	 * Supplies the current Context through getAtualContext for the tasks and the selection dialog.
	 */
	private TimeOut timeout = null;
	
	public AutoUpdate(TimeOut timeout) {
		this.timeout = timeout;
	}

	/**
	 * Endereço do servidor de atualizações, terminado em "/": a chave
	 * PersistMapConstant.URL_ATUALIZACAO da ATPERSISTMAP ou, sem ela, o do fabricante.
	 */
	private String getUrlAtualizacao() {
		return new PersistMap(DataBaseManager.getDb()).getValue(PersistMapConstant.URL_ATUALIZACAO, URL_ATUALIZACAO_PADRAO);
	}
	
	/**
	 * Turns the first company's IDFANTASIA (ordered by CDEMPRESA, limit "1") and the logged user
	 * name into server folder names by removing special characters, replacing spaces with "_" and
	 * lower-casing, so "Loja Centro" becomes "loja_centro". Errors are logged and swallowed,
	 * leaving the previous company name in place.
	 */
	private void obterEmpresaVendedor(){
			EntityManager em;
			Cursor c = null;
			try{
				em = new EntityManager(DataBaseManager.getDb());
				c = em.getCursor("TTEMPRESA", new String[]{"IDFANTASIA"}, null, null, null, "CDEMPRESA", "1");
				if(c.getCount() != 0){
					c.moveToFirst();
					nmempresa = c.getString(0);
					nmempresa = Utils.removerCaracterEspecial(nmempresa);
					nmempresa = nmempresa.replace(" ", "_");
					nmempresa = nmempresa.toLowerCase();
				}
			}catch (Throwable e) {
				Log.e(TAG, e.getMessage(), e);
			}finally{
				if(c != null)
					c.close();
			}
			// The current field value is the fallback, so a missing property keeps the previous
			// result; usuarioLogado is consulted only while the name is still "master".
			nmvendedor = System.getProperty("mnVendedorLogado", nmvendedor);
			if("master".equals(nmvendedor))
				nmvendedor = System.getProperty("usuarioLogado", nmvendedor);
			nmvendedor = Utils.removerCaracterEspecial(nmvendedor);
			nmvendedor = nmvendedor.replace(" ", "_");
			nmvendedor = nmvendedor.toLowerCase();
	}
	
	/**
	 * An unset or blank property counts as 0, so the first automatic check of a process always
	 * runs.
	 */
	private long getLastTimeCheckUpdate(){
		String lastTime = System.getProperty(timeNextCheck);
		if(lastTime == null || lastTime.trim().isEmpty())
			lastTime = "0";
		return Long.parseLong(lastTime);
	}

	private void setLastTimeCheckUpdate(long time){
		System.setProperty(timeNextCheck, String.valueOf(time));
	}
	
	/**
	 * A manual check (checkAuto false) always runs; an automatic one runs only once the stored
	 * time has passed. Either way nothing starts while inExecution is set; the flag is cleared by
	 * the check task, by a finished download or by markCancel.
	 */
	public void hasUpdateSystemCheckAuto(boolean checkAuto) {
		if(inExecution)
			return;
		
		inExecution = true;
		if(getLastTimeCheckUpdate() < System.currentTimeMillis() || !checkAuto){
			// Pushes the next automatic check one minute (60 * 1000 = 60000 ms) ahead before the
			// task starts, so calls in that minute are skipped even if the check fails.
			setLastTimeCheckUpdate(System.currentTimeMillis() + (60 * 1000));
			// THREAD_POOL_EXECUTOR runs the check in parallel with other AsyncTasks instead of
			// waiting in the default serial queue.
			new AutoUpdateExecute().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.timeout.getAtualContext(), checkAuto);
		} else {
			inExecution = false;
		}
	}

	/**
	 * Returns true only when info.txt's first version code is greater than the installed one.
	 * Along the way it resolves the folder names, refuses the master user, reports the device to
	 * update.php and requires the reply "ok", then reads info.txt from the company folder
	 * (porEmpresa) or the company/salesperson folder. It sets newVersion, newVersionCode,
	 * msgErrorDefault and the next-check time as side effects.
	 */
	public boolean hasUpdate(boolean porEmpresa) {
		try {
			
			obterEmpresaVendedor();
			if("master".equals(nmvendedor)){
				// Sem a versão de uma verificação anterior (outro usuário), o master vê esta mensagem.
				newVersion = null;
				msgErrorDefault = "Não é possivel atualizar usando o usuário master.";
				return false;
			}
			msgErrorDefault = "Não foi possível atualizar o sistema. Verifique suas configurações de acesso a internet.";
			
			
			String urlResourcePHPLog = getUrlAtualizacao()+"update.php?empresa="+nmempresa+"&nmvendedor="+nmvendedor+"&versaoCod="+SystemContext.getVersionCode()+"&versaoStr="+SystemContext.getVersionName();
			
			// Any "BETA" in the built URL, company or version included, skips the update.php
			// report and goes straight to info.txt.
			if(!urlResourcePHPLog.contains("BETA")){
				HttpURLConnection urlConnectionInfo;
				InputStream inputStream;
				StringBuilder fileText;
				
				urlConnectionInfo = (HttpURLConnection) new URL(urlResourcePHPLog).openConnection();
				urlConnectionInfo.setConnectTimeout(5000);
				
				inputStream = urlConnectionInfo.getInputStream();
				fileText = new StringBuilder("");
				// Each byte becomes one char, and the reply must be exactly "ok"; "ok\n" or
				// anything else returns false with newVersion unchanged.
				for(int character = inputStream.read(); character != -1; character = inputStream.read())
					fileText.append((char)character);
				
				inputStream.close();
				
				if(!fileText.toString().equals("ok")){
					return false;
				}
			}
			
			// 60 * 1000 * 60 * 4 = 14,400,000 ms, four hours; it is set once the server has
			// answered "ok", so a later info.txt failure still delays the next automatic check.
			setLastTimeCheckUpdate(System.currentTimeMillis() + (60 * 1000 * 60 * 4));
			
			String urlResourceVendedor = getUrlAtualizacao()+nmempresa+"/"+nmvendedor+"/info.txt";
			String urlResourceEmpresa = getUrlAtualizacao()+nmempresa+"/info.txt";

			HttpURLConnection urlConnectionInfo;
			InputStream inputStream;
			StringBuilder fileText;
			
			urlConnectionInfo = (HttpURLConnection) (porEmpresa ? new URL(urlResourceEmpresa) : new URL(urlResourceVendedor)).openConnection();
			urlConnectionInfo.setConnectTimeout(5000);
			
			inputStream = urlConnectionInfo.getInputStream();
			fileText = new StringBuilder();
			for(int character = inputStream.read(); character != -1; character = inputStream.read())
				fileText.append((char)character);
			
			inputStream.close();
			
			// info.txt: "versaoCod|versaoStr", com outras versoes separadas por '?'
			String[] infos;
			if(fileText.toString().contains("?")){
				// Only the first '?' segment counts: "105|2.5.1?104|2.5.0" gives infos ["105",
				// "2.5.1"], so newVersion "2.5.1" and code 105. A segment without '|' fails on
				// infos[1] and lands in the ArrayIndexOutOfBoundsException handler.
				infos = fileText.toString().trim().split(Pattern.quote("?"))[0].toString().trim().split(Pattern.quote("|"));
			} else {
				infos = fileText.toString().trim().split(Pattern.quote("|"));
			}

			newVersion = infos[1];
			
			newVersionCode = Integer.parseInt(infos[0]);
			
			// Strictly greater, so an equal code returns false while newVersion stays set, which
			// the caller reports as "latest version".
			return newVersionCode > SystemContext.getVersionCode();

		} catch (IOException e) {
			// Clearing newVersion makes the check task show msgErrorDefault instead of "latest
			// version".
			newVersion = null;
			Log.e(TAG, e.getMessage(), e);
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			newVersion = null;
			Log.e(TAG, e.getMessage(), e);
			return false;
		} catch (ArrayIndexOutOfBoundsException e) {
			newVersion = null;
			Log.e(TAG, e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Reads the logged salesperson's info.txt and returns its '?'-separated entries, each
	 * "code|name". A file without '?' (a single entry) or a failed read returns null, which
	 * Downgrade reports as no other version found.
	 */
	private String[] hasDowngrade(Context context) {
		try {
			// A lista é a do vendedor logado, mesmo sem uma verificação de atualização antes.
			obterEmpresaVendedor();
			
			HttpURLConnection urlConnectionInfo;
			InputStream inputStream;
			StringBuilder fileText;
			
			urlConnectionInfo = (HttpURLConnection) (new URL(getUrlAtualizacao()+nmempresa+"/"+nmvendedor+"/info.txt")).openConnection();
			urlConnectionInfo.setConnectTimeout(5000);
			
			inputStream = urlConnectionInfo.getInputStream();
			fileText = new StringBuilder();
			for(int character = inputStream.read(); character != -1; character = inputStream.read())
				fileText.append((char)character);
			
			inputStream.close();
			
			if(fileText.toString().contains("?")){
				return fileText.toString().trim().split(Pattern.quote("?"));
			}
						
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
		return null;
	}
	
	/**
	 * Downloads the name left in newVersion, so a check that set it must come first; the
	 * downloading flag makes repeat calls return until the download task ends.
	 */
	public void update(Context context){
		if(downloading)
			return;
		downloading = true;
		openProcessBar("Baixando atualizações...");
		new AutoUpdateDownload().execute(this.timeout.getAtualContext(), newVersion);
	}
	
	/**
	 * Same as update but with a version picked from the downgrade list.
	 */
	private void downgrade(Context context, String nmnewVersion){
		if(downloading)
			return;
		downloading = true;
		openProcessBar("Baixando versão selecionada...");
		new AutoUpdateDownload().execute(this.timeout.getAtualContext(), nmnewVersion);
	}
	
	/**
	 * Starts the task that fetches the version list and, on the UI thread, opens the selection
	 * dialog.
	 */
	public void downgrade() {
		new Downgrade().execute();
	}

	/**
	 * The hooks are called from different threads: alertAutoUpdate from the check and list tasks'
	 * worker threads, dimissProcessBar from the download worker thread, publishProgressUpdate from
	 * onProgressUpdate on the UI thread, and openProcessBar from whoever calls update or
	 * downgrade.
	 */
	public abstract void openProcessBar(String textoLoading);
	public abstract void dimissProcessBar();
	public abstract void publishProgressUpdate(int percentual);
	public abstract void alertAutoUpdate(String msg);
	
	public boolean isDownloading() {
		return downloading;
	}
	
	/**
	 * Only clears the flag so a new check may start; a running task keeps going.
	 */
	public void markCancel() {
		inExecution = false;
	}
	
	/**
	 * Accepts the APK only if the archive parses with signatures, has the installed app's package
	 * name, and its set of signatures equals the installed one's, order ignored; any missing data
	 * or lookup failure yields false.
	 */
	private boolean assinaturaConfere(Context context, String caminhoApk) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo novo = pm.getPackageArchiveInfo(caminhoApk, PackageManager.GET_SIGNATURES);
			if(novo == null || novo.signatures == null || novo.signatures.length == 0)
				return false;
			if(!context.getPackageName().equals(novo.packageName))
				return false;
			PackageInfo atual = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if(atual.signatures == null || atual.signatures.length == 0)
				return false;
			return new HashSet<Signature>(Arrays.asList(atual.signatures)).equals(new HashSet<Signature>(Arrays.asList(novo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		}
	}
	
	
	/**
	 * Params are [Context, Boolean checkAuto]. The salesperson folder is checked only when the
	 * company folder reports no update, because || stops at the first true.
	 */
	private class AutoUpdateExecute extends AsyncTask<Object, Void, AutoUpdate> {
		@Override
		protected AutoUpdate doInBackground(Object... params) {
			Context context = (Context) params[0];
			Boolean checkAuto = (Boolean) params[1];

			NetworkInfo network = SystemContext.getNetworkInfo();
			if(network != null && network.isConnectedOrConnecting()){

				if(hasUpdate(true) || hasUpdate(false)){
					// A null message signals that an update is available; inExecution stays set
					// until the download task clears it.
					alertAutoUpdate(null);
				} else {
					inExecution = false;
					if(!checkAuto){
						if(newVersion != null){
							alertAutoUpdate("Você possui a versão mais recente do sistema.");
						} else {
							alertAutoUpdate(msgErrorDefault);
						}
					}
				}
			} else {
				// Without a connection only a manual check tells the user; an automatic one ends
				// silently.
				inExecution = false;
				if(!checkAuto)
					alertAutoUpdate(msgErrorDefault);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(AutoUpdate result) {
		}
	}
	
	/**
	 * Params are [Context, version name]. Downloads CommerceMobile_v<name>.apk into the external
	 * temp directory, reports progress, checks the signature and opens the installer; the outer
	 * finally clears both flags and dismisses the bar on every outcome.
	 */
	private class AutoUpdateDownload extends AsyncTask<Object, Integer, AutoUpdate> {
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			publishProgressUpdate(values[0]);
		}
		@Override
		protected AutoUpdate doInBackground(Object... params) {
			Context context = (Context) params[0];
			String nmNewVersion = (String) params[1];
			String fileName = "CommerceMobile_v"+nmNewVersion+".apk";
			String fullName = Utils.createExternalTempDirFiles().getPath() + File.separator + fileName;
			File filePhpCleanDirsDown = new File(fullName);
			filePhpCleanDirsDown.deleteOnExit();
			try {

				URLConnection conexao = new URL(getUrlAtualizacao()+fileName).openConnection();
				
				InputStream entrada = conexao.getInputStream();
				FileOutputStream filePhpCleanDirsWriter = null;
				try {
					filePhpCleanDirsWriter = new FileOutputStream(fullName);
					BufferedOutputStream bufferedPhpCleanDirsWriter = new BufferedOutputStream(filePhpCleanDirsWriter);
					
					// The percentage uses long arithmetic so total_count * 100 cannot overflow int
					// past about 21 MB: 1,024,000 of 2,048,000 bytes gives 50.
					int total = conexao.getContentLength();
					byte[] buffer = new byte[1024];
					int readed = 0;
					int total_count = 0;
					
					while((readed = entrada.read(buffer)) > 0){
						bufferedPhpCleanDirsWriter.write(buffer, 0, readed);
						total_count += readed;
						publishProgress((int) (total_count * 100L / total));
					}
					
					bufferedPhpCleanDirsWriter.flush();
					bufferedPhpCleanDirsWriter.close();
				} finally {
					// The nested finally closes the input stream even if closing the file stream
					// throws.
					try {
						if(filePhpCleanDirsWriter != null)
							filePhpCleanDirsWriter.close();
					} finally {
						entrada.close();
					}
				}
				// On a mismatch the file is deleted and null returned; the finally still resets
				// the flags and the bar.
				if(!assinaturaConfere(context, fullName)){
					Log.e(TAG, "Assinatura do arquivo baixado nao corresponde a do aplicativo instalado.");
					filePhpCleanDirsDown.delete();
					return null;
				}
				try {
					// Sets the file's permissions to 777 with a shell command; a failure is only
					// logged and installation is still attempted.
					String cmd = "chmod 777 " + fullName;
					Runtime.getRuntime().exec(cmd);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(filePhpCleanDirsDown), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
				context.startActivity(intent);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				filePhpCleanDirsDown.deleteOnExit();
			} finally {
				inExecution = false;
				downloading = false;
				dimissProcessBar();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(AutoUpdate result) {
		}
	}
	
	/**
	 * doInBackground fetches the entries and builds a label-to-code map, kept in file order by
	 * LinkedHashMap; onPostExecute, on the UI thread, shows the picker. A duplicate label keeps
	 * the later code.
	 */
	private class Downgrade extends AsyncTask<Object, Integer, AutoUpdate> {
		private String[] result = null;
		private int total = 0;
		private LinkedHashMap<String, Integer> versaoStrVersaoCod = null;
		
		@Override
		protected void onPostExecute(AutoUpdate auto) {
			// total stays 0 when no list came back; the user was already alerted from
			// doInBackground.
			if(total != 0) {
				SelecionaItemComboboxDialog selectComboboxDialog = new SelecionaItemComboboxDialog(timeout.getAtualContext(), "Selecione uma versão para instalar ou reinstalar."){
					@Override
					public boolean onClickItem(int cditem, int pos,	String options) {
						// The first entry whose code equals the picked item wins; the dialog's
						// options text is used as the version name when non-null, otherwise the
						// entry's name.
						for (int i = 0; i < Downgrade.this.total; i++) {
							String[] infos = Downgrade.this.result[i].split(Pattern.quote("|"));
							if(Integer.parseInt(infos[0]) == cditem){
								options = options == null ? infos[1] : options;
								downgrade(timeout.getAtualContext(), options);
								return true;
							}
						}
						return false;
					}
				};
				selectComboboxDialog.setListItens(versaoStrVersaoCod);
				selectComboboxDialog.show();
			}
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected AutoUpdate doInBackground(Object... params) {
			
			result = hasDowngrade(timeout.getAtualContext());

			if(result != null){
				versaoStrVersaoCod =  new LinkedHashMap<String, Integer>();
				total = result.length;
				String infos[];
				String versaoAtual = null;
				try {
					// If the name lookup fails, versaoAtual stays null and no entry is marked as
					// installed.
					versaoAtual = SystemContext.getVersionName();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				for (int i = 0; i < total; i++) {
					infos = result[i].split(Pattern.quote("|"));
					// With "2.5.0" installed, entry "104|2.5.0" is listed as "2.5.0 (Versão
					// instalada.)" mapped to 104.
					if(versaoAtual != null && versaoAtual.equals(infos[1]))
						versaoStrVersaoCod.put(versaoAtual + " (Versão instalada.)", Integer.parseInt(infos[0]));
					else
						versaoStrVersaoCod.put(infos[1], Integer.parseInt(infos[0]));
				}
			} else {
				alertAutoUpdate("Não foi encontrada nenhuma outra versão disponível.");
			}
			
			return null;
		}
	}
}
