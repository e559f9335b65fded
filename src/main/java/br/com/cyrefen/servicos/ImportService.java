/*
 * Runs a background import loop that, while a network is up and either the hour is between 7 and
 * 18 or the user asked for an import, fetches .DCT SQL script files and product JPEG images over
 * HTTP, an HTTP-based FTP client, or a direct FTP session. It executes each script line by line
 * into SQLite and registers images in the ProdutoBlob table. Afterwards it relinks addresses to
 * local client codes and recalculates product prices. Commands arrive as ACTION_IMP_IN broadcasts
 * that set volatile flags read by the worker thread, and every status change goes back to the
 * screen as an ACTION_IMP_OUT broadcast. Between passes, sleep() waits in one-second steps that a
 * start command can cut short.
 */
package br.com.cyrefen.servicos;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.ProdutoBlob;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.importexportdados.FTPData;
import br.com.cyrefen.importexportdados.FTPDataConnection;
import br.com.cyrefen.importexportdados.HTTPFTPData;
import br.com.cyrefen.importexportdados.HTTPFiles;
import br.com.cyrefen.operacional.Calculo;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.SystemContext;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.utils.PersistMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.net.ftp.FTPFile;
import org.json.JSONArray;

/**
 * onHandleIntent has no statement that leaves its outer loop, so the single worker thread of this
 * IntentService stays inside one call for as long as no exception escapes it.
 */
public class ImportService extends IntentService {
	public static final String TAG = "ImportService";
	/**
	 * The receiver listens for ACTION_IMP_IN; every broadcast this service sends uses
	 * ACTION_IMP_OUT with the default category.
	 */
	public static final String ACTION_IMP_IN = "br.com.cyrefen.actionImportIn";
	public static final String ACTION_IMP_OUT = "br.com.cyrefen.actionImportOut";
	/**
	 * In incoming intents, the presence of this key gates the update of all four command flags; in
	 * outgoing intents it tells the screen whether an import is running.
	 */
	public static final String START_IMPORT = "importacaoEmProgresso";
	public static final String GET_LOG = "logProgress";
	public static final String progressIndeterminate = "progressIndeterminate";
	public static final String CALCULANDO_PRECOS = "calculandoPrecos";
	/**
	 * Percent from 0 to 100; sent as an int extra.
	 */
	public static final String progress = "progress";
	public static final String error = "error";
	public static final String IMPORT_TYPE_FULL = "fullImportManual";
	public static final String IMPORT_TYPE_QUICKLY = "quicklyImportManual";
	/**
	 * Keys stored in PersistMap; the Long variant holds the epoch millis of the last applied stock
	 * file and is compared against the server timestamp.
	 */
	public static final String _dataAtualizacaoIntegradorArquivoEstoque = "dataAtualizacaoIntegradorArquivoEstoque";
	public static final String _dataAtualizacaoIntegradorArquivoEstoqueLong = "dataAtualizacaoIntegradorArquivoEstoqueLong";
	public static final String _importImageInWifiOnly = "importImageInWifiOnly";
	public static final String _importDataInWifiOnly = "importDataInWifiOnly";
	public static final String _dataTimeLastAllImport = "dataTimeLastAllImport";
	public static final String _dataTimeLastFastImport = "dataTimeLastFastImport";
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
	 * service instance.
	 */
	private ImportIn importIn = null;
	public static final String STOP_IMPORT = "stopImport";
	/**
	 * Epoch millis of the last full import in this process; 0 means none yet, which makes the
	 * first connected pass a full import.
	 */
	private long dataTimeLastAllImport = 0;
	private long dataTimeLastFastImport = 0;
	private boolean importDataInWifiOnly = true;
	private boolean importImageInWifiOnly = true;
	/**
	 * Written by the receiver on the main thread and read by the worker, hence volatile; sleep()
	 * clears it and treats a broadcast that sets it true as a signal to stop waiting.
	 */
	private volatile boolean importacaoEmProgresso = false;
	/**
	 * Manual requests; each is cleared by the worker as soon as the pass that consumes it picks a
	 * file list.
	 */
	private volatile boolean importacaoCompletaManual = false;
	private volatile boolean importacaoRapidaManual = false;
	/**
	 * Checked between files, between script lines and between images; also cleared at the top of
	 * each pass.
	 */
	private volatile boolean stopImport = false;
	/**
	 * Set only when a manual request is consumed, so failures are reported to the screen only for
	 * imports the user asked for, and only once per request.
	 */
	private boolean showError = false;
	private Calculo cal = null;
	/**
	 * Snapshot of the database name; trocouDB reports a switch while this differs from
	 * DataBaseManager.DATABASE_NAME, and it is refreshed only when prices are recalculated or a
	 * pass starts.
	 */
	private String dbname = DataBaseManager.DATABASE_NAME;
	public class ImportIn extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_IMP_IN)) {
				Bundle extras = intent.getExtras();
				// Absent flags default to false, so each command carrying START_IMPORT overwrites
				// all three: a start intent without STOP_IMPORT clears a pending stop, and a stop
				// intent clears pending manual requests.
				if (extras.containsKey(START_IMPORT)) {
					// Setting this true wakes a running sleep() early.
					importacaoEmProgresso = extras.getBoolean(START_IMPORT);
					importacaoCompletaManual = extras.getBoolean(
							IMPORT_TYPE_FULL, false);
					importacaoRapidaManual = extras.getBoolean(
							IMPORT_TYPE_QUICKLY, false);
					stopImport = extras.getBoolean(STOP_IMPORT, false);
				}
			}
		}

	}

	public ImportService() {
		super("ImportService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The default category must match the one senders add, or the filter rejects the intent.
		IntentFilter filter = new IntentFilter(ACTION_IMP_IN);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		importIn = new ImportIn();
		registerReceiver(importIn, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(importIn);
	}

	/**
	 * Exact, case-sensitive match against the chosen list, so a listed name like "exproduto.dct"
	 * does not match "EXPRODUTO.DCT".
	 */
	private boolean contem(String[] arquivosAtuais, String nomeArquivo) {
		for (String f : arquivosAtuais)
			if (nomeArquivo.equals(f))
				return true;
		return false;
	}

	/**
	 * Both paths are canonicalized so "..", "." and symbolic links are resolved before comparing;
	 * the trailing separator means a sibling such as "img/base2/x.jpg" is not inside "img/base",
	 * and "../x.jpg" resolves outside and returns false.
	 */
	private boolean dentroDoDiretorio(String diretorio, String nomeArquivo)
			throws IOException {
		String base = new File(diretorio).getCanonicalPath();
		String destino = new File(diretorio + File.separator + nomeArquivo)
				.getCanonicalPath();
		return destino.startsWith(base + File.separator);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		FTPData fdata = null;
		// Resets the snapshot so trocouDB starts out false for this call.
		dbname = DataBaseManager.DATABASE_NAME;
		cal = Calculo.getInstance(DataBaseManager.getDb(), 0, 0, 0);
		// The quick list holds four scripts. The all list is used for a manual quick request. The
		// Wi-Fi list adds EXESTADO, EXCIDADE, EXIMGPRODUTO and EXHISTCONTCLI and is used when a
		// full import is due and the data network rule allows it. Scripts run in array order, not
		// server order, so dependent tables must stay listed after the tables they reference.
		String[] arquivosImportarRapida = { "EXPEDIDOVEND.DCT",
				"EXFLEXVDDR.DCT", "EXSTATUSPV.DCT", "EXESTOQUEEXP.DCT" };// importacao
																			// rapida
		String[] arquivosImportarTodas = { "EXEMPRESA.DCT", "EXUNIDADE.DCT",
				"EXCONDPGTO.DCT", "EXVENDEDOR.DCT", "EXUSUARIO.DCT",
				"EXVEICULO.DCT", "EXFABRICA.DCT", "EXNCM.DCT",
				"EXNCMALIQ.DCT", "EXTRIBICMS.DCT", "EXNCMCFG.DCT",
				"EXNATUREZAOP.DCT", "EXNATOPCST.DCT", "EXANEXOSIMPLES.DCT",
				"EXALIQANEXO.DCT", "EXCLASSPROD.DCT", "EXPRODUTO.DCT",
				"EXPRODCUSTODESP.DCT", "EXCLIENTE.DCT", "EXENDCLI.DCT",
				"EXTIPOORC.DCT", "EXMARGEMCLI.DCT", "EXCTRECATR.DCT",
				"EXPEDIDOVEND.DCT", "EXTABPRECO.DCT", "EXSUBTABPRECO.DCT",
				"EXPRODTABPRECO.DCT", "EXMOTCONT.DCT", "EXROTEIRO.DCT",
				"EXSEQROTEIRO.DCT", "EXPALAVRACHVPRD.DCT", "EXPALAVRACHAVE2.DCT",
				"EXPRODPALAVRACHAVE2.DCT", "EXFLEXVDDR.DCT", "EXSTATUSPV.DCT",
				"EXESTOQUEEXP.DCT", "EXHISTORICOPRODUTOCLIENTE.DCT" };// importacao
																		// de
																		// todas
		String[] arquivosImportarTodasWifi = { "EXESTADO.DCT", "EXCIDADE.DCT",
				"EXEMPRESA.DCT", "EXUNIDADE.DCT", "EXCONDPGTO.DCT",
				"EXVENDEDOR.DCT", "EXUSUARIO.DCT", "EXVEICULO.DCT",
				"EXFABRICA.DCT", "EXNCM.DCT", "EXNCMALIQ.DCT",
				"EXTRIBICMS.DCT", "EXNCMCFG.DCT", "EXNATUREZAOP.DCT",
				"EXNATOPCST.DCT", "EXANEXOSIMPLES.DCT", "EXALIQANEXO.DCT",
				"EXCLASSPROD.DCT", "EXPRODUTO.DCT", "EXPRODCUSTODESP.DCT",
				"EXCLIENTE.DCT", "EXENDCLI.DCT", "EXTIPOORC.DCT",
				"EXMARGEMCLI.DCT", "EXCTRECATR.DCT", "EXPEDIDOVEND.DCT",
				"EXIMGPRODUTO.DCT", "EXTABPRECO.DCT", "EXSUBTABPRECO.DCT",
				"EXPRODTABPRECO.DCT", "EXMOTCONT.DCT", "EXROTEIRO.DCT",
				"EXSEQROTEIRO.DCT", "EXPALAVRACHVPRD.DCT",
				"EXPALAVRACHAVE2.DCT", "EXPRODPALAVRACHAVE2.DCT",
				"EXFLEXVDDR.DCT", "EXSTATUSPV.DCT", "EXESTOQUEEXP.DCT",
				"EXHISTORICOPRODUTOCLIENTE.DCT", "EXHISTCONTCLI.DCT" };// importacao
																		// completa
		String[] arquivosAtuais = null;
		while (true) {
			// Captured before the pass; when true, prices are recalculated at the end even if
			// nothing was imported.
			boolean dbAtual = trocouDB();
			String diretorioImagens = null;
			GregorianCalendar gCal = new GregorianCalendar();
			int hora = gCal.get(Calendar.HOUR_OF_DAY);
			// A stop request only ends the current wait; after at most 5 seconds the loop tries
			// again with the flag cleared.
			if (stopImport) {
				stopImport = false;
				Log.d(TAG, "Sinconização parada!");
				sleep(5L);
			}
			NetworkInfo ni = SystemContext.getNetworkInfo();
			// HOUR_OF_DAY must be 7 through 18 inclusive; at 19:30 the hour is 19, so only a
			// manual request lets a pass run.
			if (ni != null && ni.isConnectedOrConnecting()
					&& (hora > 6 && hora < 19 || importacaoRapidaManual || importacaoCompletaManual)) {
				DataBaseManager db = DataBaseManager.getDb();
				AdmData admin = new AdmData();
				admin.loadPropertiesSystem(db);
				PersistMap pmap = new PersistMap(db);
				String stringConexao = null;
				boolean http = false;
				boolean ftp = false;
				HTTPFiles hfiles = null;
				HTTPFTPData fhdata = new HTTPFTPData();
				// A null result selects the HTTP-FTP client (ftp=true); a non-null result is
				// logged and falls back to a direct FTP login, which needs at least one configured
				// address.
				stringConexao = fhdata.loadConfig(pmap);
				// HTTP, when enabled in the system properties, takes precedence over both FTP
				// modes.
				http = admin.getFgUtilizaHttp().intValue() == 1;
				if (http)
					hfiles = new HTTPFiles(admin.getHttpDir(),
							admin.getHttpUid(), admin.getHttpUrl());
				else {
					if (stringConexao != null) {
						Log.w(TAG, stringConexao);
						// With no FTP address this pass is abandoned without any broadcast and
						// retried after a 5-second wait.
						if (admin.getFtpEndereco() == null
								&& admin.getFtpEndereco2() == null) {
							sleep(5L);
							continue;
						}
					} else
						ftp = true;
				}
				DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				// A manual quick request imports the broader all list and enables error reporting;
				// otherwise the four quick files are used.
				if (importacaoRapidaManual) {
					arquivosAtuais = arquivosImportarTodas;// importa todas em
															// vez da rapida
															// manualmente
					showError = true;
					importacaoRapidaManual = false;
				} else
					arquivosAtuais = arquivosImportarRapida;// importa rapida
				// A full import is due when none has run in this process, when more than
				// 43,200,000 ms (12 hours) have passed, or on manual request; a full import at
				// 08:00 is due again at any pass after 20:00.
				if (this.dataTimeLastAllImport == 0
						|| System.currentTimeMillis()
								- this.dataTimeLastAllImport > 12 * 60 * 60 * 1000
						|| importacaoCompletaManual) {
					if (importacaoCompletaManual) {
						showError = true;
						importacaoCompletaManual = false;
					}
					Intent it = new Intent();
					it.setAction(ACTION_IMP_OUT);
					it.addCategory(Intent.CATEGORY_DEFAULT);
					it.putExtra(START_IMPORT, true);
					it.putExtra(progressIndeterminate, true);
					it.putExtra(CALCULANDO_PRECOS, false);
					it.putExtra(progress, 0);
					sendBroadcast(it);
					// Only the stored value "1" enables Wi-Fi-only; a missing or other value
					// allows any connection.
					importDataInWifiOnly = "1".equals(pmap
							.getValue(_importDataInWifiOnly));
					importImageInWifiOnly = "1".equals(pmap
							.getValue(_importImageInWifiOnly));
					// If data is blocked by the Wi-Fi rule, the timestamp is not updated, so the
					// full import stays due on the next pass while this pass keeps the list chosen
					// above.
					if ((importDataInWifiOnly
							&& ni.getType() == ConnectivityManager.TYPE_WIFI && ni
								.isConnected()) || !importDataInWifiOnly) {
						arquivosAtuais = arquivosImportarTodasWifi;
						this.dataTimeLastAllImport = System.currentTimeMillis();// importa
																				// todos
																				// os
																				// dados

					}
					// Images are handled only when diretorioImagens is set here; the folder name
					// drops the last three characters of the database name, e.g. "vendas.db"
					// becomes "vendas".
					if ((importImageInWifiOnly
							&& ni.getType() == ConnectivityManager.TYPE_WIFI && ni
								.isConnected()) || !importImageInWifiOnly) {
						diretorioImagens = Utils.getSystemDir()
								.getAbsolutePath()
								+ File.separator
								+ "eximgproduto"
								+ File.separator
								+ DataBaseManager.DATABASE_NAME
								.substring(
										0,
										DataBaseManager.DATABASE_NAME.length() - 3);
						Log.i(TAG, "Local das imagens: " + diretorioImagens);
						File dirImg = new File(diretorioImagens);
						if (!dirImg.exists())
							dirImg.mkdirs();
					}
				} else {
					// Only a pass that skipped the full-import branch stamps the fast import time.
					this.dataTimeLastFastImport = new Date().getTime();
				}
				// Formatted timestamps are queued in PersistMap; they are written by pmap.save()
				// in the finally block.
				if(dataTimeLastAllImport!=0)
					pmap.put(_dataTimeLastAllImport,df.format(dataTimeLastAllImport));
				if(dataTimeLastFastImport!=0)
					pmap.put(_dataTimeLastFastImport,df.format(dataTimeLastFastImport));
				try {
					fdata = null;
					// The stock file EXESTOQUEEXP.DCT is applied only when the system controls
					// stock.
					boolean atualizarEstoque = admin.getFgControlaEstq() == 1;
					if (!http && !ftp) {
						// Direct FTP session with no-op status callbacks; fdata stays null if
						// login fails, and the pass then skips all downloads.
						FTPDataConnection ftpc = new FTPDataConnection(admin) {
							@Override
							public void setMenssagemStatusConn(String str) {
							}

							@Override
							public void aoFinalizarConn(String error) {

							}
						};
						fdata = ftpc.connectLogin();
					}
					// && binds tighter than ||, so this reads as a connected FTP session, or
					// either HTTP-based mode.
					if (fdata != null && fdata.isConectado() || http || ftp) {
						List<String> arquivos = new ArrayList<String>();
						Map<String, FTPFile> filesMap = null;
						// The listing folder is "import" for HTTP, "Import" for the HTTP-FTP
						// client and "import/" for direct FTP; only direct FTP keeps FTPFile
						// entries, which later supply timestamps and sizes.
						if (http) {
							JSONArray files = hfiles.ls("import", true);
							for (int i = 0; i < files.length(); i++)
								arquivos.add(files.getString(i));
						} else if (ftp) {
							JSONArray files = fhdata.ls("Import");
							for (int i = 0, l = files.length(); i < l; i++)
								arquivos.add(files.getString(i));

						} else {
							filesMap = fdata.listarArquivos("import/");
							Set<String> s = filesMap.keySet();
							arquivos = new ArrayList<String>(s);
						}
						File systemTempDir = SystemContext.getSystemTempDir();
						// arquivosBaixados holds scripts queued for execution by name; files holds
						// images to register; bytes is the progress denominator, summing script
						// file sizes and image name lengths to match what processedBytes adds
						// later.
						Map<String, File> arquivosBaixados = new HashMap<String, File>();
						List<File> files = new ArrayList<File>();
						int totalArquivos = arquivos.size();
						long bytes = 0;
						for (int i = 0; i < totalArquivos; i++) {
							// After a database switch, every remaining entry is skipped without
							// downloading.
							if (trocouDB()) {
								Log.d(TAG, "Trocou de database.");
								continue;
							}
							String nomeArquivo = arquivos.get(i);
							if (contem(arquivosAtuais, nomeArquivo)) {
								// Scripts are downloaded into the system temp folder under their
								// own names, overwriting any leftover copy.
								File destino = new File(systemTempDir
										.getAbsolutePath()
										+ File.separator
										+ nomeArquivo);
								boolean baixou;
								if(http)
									baixou = hfiles.get(nomeArquivo, destino);
								else if (ftp) {
									baixou = fhdata.get(destino,"Import", nomeArquivo);
								} else
									baixou = fdata.obterArquivo(destino,
											"import/" + nomeArquivo);
								if (baixou) {
									// On stop the screen is set idle and the listing loop ends;
									// the stopImport check after the FTP logout then restarts the
									// outer loop.
									if (stopImport) {
										Intent it = new Intent();
										it.setAction(ACTION_IMP_OUT);
										it.addCategory(Intent.CATEGORY_DEFAULT);
										it.putExtra(START_IMPORT, false);
										it.putExtra(CALCULANDO_PRECOS, false);
										it.putExtra(progressIndeterminate,
												true);
										sendBroadcast(it);
										break;
									}

									// EXIMGPRODUTO.DCT is downloaded but never queued, so it is
									// not executed.
									if (nomeArquivo.endsWith("DCT")
											&& !"EXIMGPRODUTO.DCT"
													.equals(nomeArquivo)) {
										// Server modification time in epoch millis, taken from
										// whichever transport listed the file.
										long mt = 0;
										if(http)
											mt = hfiles.mtTimeCache(nomeArquivo);
										else if (ftp)
											mt = fhdata.fileTime("Import", nomeArquivo);
										else
											mt = filesMap.get(nomeArquivo)
												.getTimestamp().getTime()
												.getTime();
										// Every script except the stock file is queued on each
										// pass in which it is listed, and its server time is
										// stored in PersistMap under its own file name.
										if (!"EXESTOQUEEXP.DCT"
												.equals(nomeArquivo)) {
											if (pmap.containsKey(nomeArquivo)) {
												arquivosBaixados.put(
														nomeArquivo, destino);
												bytes += destino.length();
												pmap.put(nomeArquivo,
														String.valueOf(mt));
											} else {
												arquivosBaixados.put(
														nomeArquivo, destino);
												bytes += destino.length();
												pmap.put(nomeArquivo,
														String.valueOf(mt));
											}
										} else if (atualizarEstoque) {
											// The stock file's server time comes from the same
											// source as mt above, as a Date.
											Date date;
											if (http)
												date = new Date(hfiles
														.mtTimeCache(nomeArquivo));
											else if (ftp)
												date = new Date(fhdata.fileTime("Import",nomeArquivo));
											else
												date = filesMap
													.get(nomeArquivo)
													.getTimestamp().getTime();
											long dataAtualizacaoEstoque = Long
													.parseLong(pmap.getValue(
															_dataAtualizacaoIntegradorArquivoEstoqueLong,
															"0"));
											// The stock file is applied only when the server copy
											// is newer than the stored one or a manual flag is set
											// at this moment; with stored 1000 and server 2000 it
											// is queued and 2000 is stored, while with both 2000
											// it is skipped.
											if (dataAtualizacaoEstoque < date
													.getTime()
													|| importacaoRapidaManual
													|| importacaoCompletaManual) {
												String strDate = df
														.format(date);
												pmap.put(
														_dataAtualizacaoIntegradorArquivoEstoque,
														strDate);
												pmap.put(
														_dataAtualizacaoIntegradorArquivoEstoqueLong,
														String.valueOf(date
																.getTime()));
												arquivosBaixados.put(
														nomeArquivo, destino);
												bytes += destino.length();
											}
										}
									}

								}
							} else if (diretorioImagens != null
									&& (nomeArquivo.toUpperCase()
											.endsWith("JPG") || nomeArquivo
											.toUpperCase().endsWith(
													"JPEG"))
									&& dentroDoDiretorio(diretorioImagens,
											nomeArquivo)) {

								// Reached only for JPG or JPEG names (any case) that resolve
								// inside the image folder while images are enabled for this pass;
								// the image keeps its server name inside that folder.
								File imgDest = new File(
										diretorioImagens + File.separator
												+ nomeArquivo);
								boolean needDown = false;
								// HTTP downloads unless the server size is known and non-zero and
								// equals the existing local file; a server size of 0 always means
								// no download.
								if (http) {
									Long len = hfiles.sizeCache(nomeArquivo);
									needDown = !(len.longValue() != 0 && imgDest.exists() && len.longValue() == imgDest.length());
									// sem tamanho conhecido no servidor nao baixa
									if (hfiles.sizeCache(nomeArquivo) == 0)
										needDown = false;
								} else if (ftp) {
									// The FTP modes download when the size differs from the local
									// length or the local file is missing.
									needDown = (fhdata.fileSize("Import", nomeArquivo) != imgDest.length() || !imgDest
											.exists());
								} else
									needDown = (filesMap.get(
										nomeArquivo).getSize() != imgDest
										.length() || !imgDest
										.exists());
								// Stays true when no download is needed, so an image already
								// present is still registered below.
								boolean ok = true;
								if (needDown) {
									imgDest.deleteOnExit();
									if (http)
										ok = hfiles.get(nomeArquivo,
												imgDest);
									else if (ftp)
										ok = fhdata.get(imgDest, "Import", nomeArquivo);
									else
										ok = fdata.obterArquivo(
											imgDest, "import/"
													+ nomeArquivo);
								}
								if (ok) {
									if (stopImport) {
										Intent it = new Intent();
										it.setAction(ACTION_IMP_OUT);
										it.addCategory(Intent.CATEGORY_DEFAULT);
										it.putExtra(START_IMPORT,
												false);
										it.putExtra(CALCULANDO_PRECOS,
												false);
										it.putExtra(
												progressIndeterminate,
												true);
										sendBroadcast(it);
										break;
									}
									// Empty or missing images are not registered; the name length
									// added to bytes matches the amount processedBytes gains per
									// image.
									if (imgDest.exists()) {
										if (imgDest.length() != 0){
											files.add(imgDest);
											bytes += imgDest.getName().length();
										}
									}
								}
							}
							// Heartbeat after each listed entry; progress stays 0 until scripts
							// start executing.
							Intent it = new Intent();
							it.setAction(ACTION_IMP_OUT);
							it.addCategory(Intent.CATEGORY_DEFAULT);
							it.putExtra(START_IMPORT, true);
							it.putExtra(CALCULANDO_PRECOS, false);
							it.putExtra(progress, 0);
							sendBroadcast(it);
						}
						// The direct FTP session is closed before the database work; nulling fdata
						// keeps the finally block from logging out twice.
						if (!ftp && !http) {
							fdata.logout();
							fdata.desconectar();
							fdata = null;
						}
						// importacao interrompida: o finally encerra a conexao e avisa a tela
						if (stopImport) {
							continue;
						}
						// Opened here once and reopened inside the line loop if something closed
						// it.
						SQLiteDatabase sqldb = db.getWritableDatabase();

						long processedBytes = 0;
						if (!arquivosBaixados.isEmpty()) {
							// executa os arquivos baixados na ordem da lista atual
							for (int i = 0; i < arquivosAtuais.length; i++) {
								// A database switch skips the remaining scripts, though each
								// skipped temp file is left in place.
								if (trocouDB()) {
									Log.d(TAG, "Trocou de database.");
									continue;
								}
								String nomeArquivo = arquivosAtuais[i];
								if (!arquivosBaixados.containsKey(nomeArquivo))
									continue;
								File f = arquivosBaixados.get(nomeArquivo);
								// Files with a start marker but no end marker are rejected as
								// incomplete.
								if (checkFile(f)) {
									// Scripts are decoded as ISO-8859-1.
									BufferedReader br = new BufferedReader(
											new InputStreamReader(
													new FileInputStream(f),
													"iso-8859-1"));
									String linha;
									int numLinha = 0;
									while ((linha = br.readLine()) != null) {
										if (!sqldb.isOpen())
											sqldb = db.getWritableDatabase();
										if (stopImport) {
											Intent it = new Intent();
											it.setAction(ACTION_IMP_OUT);
											it.addCategory(Intent.CATEGORY_DEFAULT);
											it.putExtra(START_IMPORT, false);
											it.putExtra(CALCULANDO_PRECOS, false);
											it.putExtra(progressIndeterminate, true);
											sendBroadcast(it);
											break;
										}
										try {
											// Each line runs in its own transaction; only a
											// successful execSQL reaches setTransactionSuccessful,
											// so a failing statement is rolled back and reported
											// while the rest of the file continues; empty lines
											// open and end a transaction without marking it
											// successful.
											sqldb.beginTransaction();
											if (!linha.isEmpty()) {
												// Marker lines and lines starting with "--" are
												// skipped but still count as success.
												if (!"{{inicio}}".equals(linha)
														&& !"{{fim}}".equals(linha)
														&& !linha.startsWith("--"))
													sqldb.execSQL(linha);
												sqldb.setTransactionSuccessful();
											}
										} catch (Exception e) {
											String msg = "Erro no arquivo "
													+ f.getName() + " linha "
													+ numLinha
													+ ": Não foi possível executar a query: "
													+ linha;
											Log.e(TAG, msg);
											Log.e(TAG, e.getMessage(), e);
											// Constraint and "Chave estrangeira" failures are only
											// logged; any other message is sent to the screen as
											// HTML in GET_LOG.
											if (e.getMessage() != null
													&& !e.getMessage().contains("constraint failed")
													&& !e.getMessage().contains("constraint failed")
													&& !e.getMessage().contains("constraint failed")
													&& !e.getMessage().contains("Chave estrangeira")) {
												Intent it = new Intent();
												it.setAction(ACTION_IMP_OUT);
												it.addCategory(Intent.CATEGORY_DEFAULT);
												it.putExtra(START_IMPORT, true);
												it.putExtra(CALCULANDO_PRECOS, false);
												it.putExtra(progressIndeterminate, false);
												it.putExtra(GET_LOG,
														"<p style='color:#ff8000'>" + msg
																+ "</p><p style='color:red'>"
																+ e.getMessage() + "</p>");
												sendBroadcast(it);
											}
										} finally {
											// Runs whether or not the statement failed, closing
											// the transaction opened for this line.
											db.endTransaction(sqldb);
										}
										// Line length excludes line breaks; with 500 characters
										// processed out of 2000 bytes the percent is 100*500/2000
										// = 25.
										processedBytes += linha.length();
										if (bytes != 0) {
											long progressPercent = 100l
													* processedBytes / bytes;
											Intent it = new Intent();
											it.setAction(ACTION_IMP_OUT);
											it.addCategory(Intent.CATEGORY_DEFAULT);
											it.putExtra(START_IMPORT, true);
											it.putExtra(CALCULANDO_PRECOS, false);
											it.putExtra(progressIndeterminate,
													false);
											it.putExtra(
													progress,
													Integer.parseInt(String
															.valueOf(progressPercent)));
											sendBroadcast(it);
										}
										// Zero-based, so the first line of a file is reported as
										// "linha 0".
										numLinha++;
									}
									br.close();
									// A stop leaves the script loop before the delete below, so
									// the current temp file remains.
									if (stopImport)
										break;
								} else {
									// A rejected file is not executed, the screen gets a warning,
									// and the file is still deleted below.
									Intent it = new Intent();
									it.setAction(ACTION_IMP_OUT);
									it.addCategory(Intent.CATEGORY_DEFAULT);
									it.putExtra(START_IMPORT, true);
									it.putExtra(CALCULANDO_PRECOS, false);
									it.putExtra(progressIndeterminate, false);
									it.putExtra(GET_LOG,
											"<p style='color:#ff8000'>Arquivo "
													+ f.getName()
													+ " corrompido. Tente exportar pelo integrador e importar novamente cetificando de que a internet de ambas aplicações esteja estável pelo menos durante a exportação/importação.<br />");
									sendBroadcast(it);
								}
								// The temp copy is removed after execution or rejection; the next
								// pass downloads it again.
								f.delete();
							}
						}
						if (stopImport) {
							continue;
						}
						if (!files.isEmpty()) {
							totalArquivos = files.size();
							for (int i = 0; i < totalArquivos; i++) {
								File f = files.get(i);
								String nome = f.getName();
								if (stopImport) {
									Intent it = new Intent();
									it.setAction(ACTION_IMP_OUT);
									it.addCategory(Intent.CATEGORY_DEFAULT);
									it.putExtra(START_IMPORT, false);
									it.putExtra(CALCULANDO_PRECOS, false);
									it.putExtra(progressIndeterminate, true);
									sendBroadcast(it);
									break;
								}
								try {
									sqldb.beginTransaction();
									if (f.exists()) {
										ProdutoBlob pblob = BeanFactory
												.createProdutoBlob();
										// The product code is characters 4 to 8 of the name with
										// spaces removed; "IMG_00123.jpg" gives "00123", i.e. 123.
										// A shorter or non-numeric name throws and is handled by
										// the catch below, and a blank slice leaves cdprod at 0.
										String prod = nome.substring(4, 9)
												.replaceAll(" ", "");
										int cdprod = 0;
										if (!prod.isEmpty()) {
											cdprod = Integer.parseInt(prod);
											pblob.setCdproduto(cdprod);
										}
										pblob.setMnarquivo(nome);
										pblob.setMncaminho(f
												.getAbsolutePath());
										if (f.exists()){
											pblob.getUserUpdate();
											// Update by product code first; if no row changed,
											// insert; if the insert returns -1, the image file is
											// deleted.
											if (sqldb
													.update(ProdutoBlob.TABELA,
															pblob.getAsContentValues(),
															ProdutoBlob.CDPRODUTO
																	+ " = "
																	+ String.valueOf(cdprod),
															null) == 0) {
												pblob.getUserInsert();
												if (sqldb
														.insert(ProdutoBlob.TABELA,
																ProdutoBlob.CDPRODUTO,
																pblob.getAsContentValues()) == -1)
													f.delete();
											}
										}else
											f.deleteOnExit();
										processedBytes += nome.length();
										if (bytes != 0) {
											long progressPercent = 100l
													* processedBytes / bytes;
											Intent it = new Intent();
											it.setAction(ACTION_IMP_OUT);
											it.addCategory(Intent.CATEGORY_DEFAULT);
											it.putExtra(START_IMPORT, true);
											it.putExtra(CALCULANDO_PRECOS, false);
											it.putExtra(progressIndeterminate,
													false);
											it.putExtra(
													progress,
													Integer.parseInt(String
															.valueOf(progressPercent)));
											sendBroadcast(it);
										}
									}
									// Marked successful even when the file vanished, so that case
									// commits an empty transaction.
									sqldb.setTransactionSuccessful();
								} catch (Exception e) {
									Log.e(TAG, e.getMessage(), e);
									f.deleteOnExit();
								} finally {
									db.endTransaction(sqldb);
								}
							}
							if (stopImport) {
								continue;
							}
						}
						// Reference comparison: any list other than the quick list triggers the
						// relinking of addresses to local client codes.
						if (arquivosAtuais != arquivosImportarRapida)
							verificarCdclientesEmCdenderecos(db);

					}

				} catch (Throwable e) {
					// Any failure ends the pass; the screen is told only when this pass came from
					// a manual request, and then only once.
					Log.e(TAG, e.getMessage(), e);
					if (showError) {
						showError = false;
						Intent it = new Intent();
						it.setAction(ACTION_IMP_OUT);
						it.addCategory(Intent.CATEGORY_DEFAULT);
						it.putExtra(error, "Não foi possível concluir a importação.");
						sendBroadcast(it);
					}
				} finally {
					// Closes a direct FTP session left open by an exception before the logout
					// above.
					if (!ftp && !http) {
						if (fdata != null)
							try {
								fdata.logout();
								fdata.desconectar();
							} catch (Exception e) {
								Log.e(TAG, e.getMessage(), e);
							}
					}
					// Always shows 100%, then after one second sends the idle state with the last
					// import times and the stock file date.
					Intent it = new Intent();
					it.setAction(ACTION_IMP_OUT);
					it.addCategory(Intent.CATEGORY_DEFAULT);
					it.putExtra(START_IMPORT, true);
					it.putExtra(CALCULANDO_PRECOS, false);
					it.putExtra(progressIndeterminate, false);
					it.putExtra(progress, 100);
					sendBroadcast(it);
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					it = new Intent();
					it.setAction(ACTION_IMP_OUT);
					it.addCategory(Intent.CATEGORY_DEFAULT);
					it.putExtra(START_IMPORT, false);
					it.putExtra(CALCULANDO_PRECOS, false);
					it.putExtra(progressIndeterminate, true);
					it.putExtra(progress, 100);
					if (dataTimeLastAllImport != 0) {
						it.putExtra(_dataTimeLastAllImport,
								df.format(dataTimeLastAllImport));
					}
					if (dataTimeLastFastImport != 0) {
						it.putExtra(_dataTimeLastFastImport,
								df.format(dataTimeLastFastImport));
					}
					String data = pmap.getValue(_dataAtualizacaoIntegradorArquivoEstoque);
					if (!"".equals(data.trim()))
						it.putExtra(_dataAtualizacaoIntegradorArquivoEstoque,
								data);
					// Writes every value put into PersistMap during this pass, including per-file
					// server times.
					pmap.save();

					sendBroadcast(it);
				}
				// arquivosAtuais is assigned on every pass that reaches this point, so this
				// condition holds and prices are recalculated after each connected pass.
				if (cal.totalProdutosCalculado() <= 0 || arquivosAtuais != null || dbAtual) {
					// rotina de calculo de precos
					calcularPrecoProdutos(db);
				}
				// Waits up to 300 seconds; a START_IMPORT=true command ends the wait early.
				sleep(5 * 60l);
			} else {
				// Offline or outside hours, manual requests are consumed and error reporting is
				// armed.
				if (importacaoRapidaManual || importacaoCompletaManual) {
					showError = true;
					importacaoRapidaManual = false;
					importacaoCompletaManual = false;
				}
				// The no-connection message goes out only when there is no network info at all;
				// when connected but outside hours, showError stays armed for a later pass.
				if(ni==null && showError){
					showError = false;
					Intent it = new Intent();
					it.setAction(ACTION_IMP_OUT);
					it.addCategory(Intent.CATEGORY_DEFAULT);
					it.putExtra(error, "Sem conexão com a internet.");
					sendBroadcast(it);
					// rotina de calculo de precos
					if (cal.totalProdutosCalculado() <= 0 || dbAtual)
						calcularPrecoProdutos(DataBaseManager.getDb());
				}
				sleep(5L);
			}
		}
	}

	/**
	 * True once the active database name differs from the snapshot taken at the start of the call
	 * or at the last price calculation.
	 */
	private boolean trocouDB() {
		return !DataBaseManager.DATABASE_NAME.equals(dbname);
	}

	/**
	 * Builds a map from ERP client code to local CODIGO for clients with an ERP code above 0, then
	 * sets cdcliente on every address whose CDCLIENTEERP matches; if two clients share an ERP
	 * code, the row read last wins, and no clients means no updates.
	 */
	private void verificarCdclientesEmCdenderecos(DataBaseManager db)
			throws Throwable {
		Map<Integer, Integer> idsClientes = new HashMap<Integer, Integer>();
		EntityManager em = new EntityManager(db);
		Cursor c = em.getCursor(Cliente.TABELA, new String[] {
				Cliente.CDCLIENTEERP, Cliente.CODIGO }, Cliente.CDCLIENTEERP
				+ " > 0");
		// The count check keeps moveToFirst and the do-while from reading a row of an empty
		// cursor.
		if (c.getCount() != 0) {
			c.moveToFirst();
			do {
				idsClientes.put(c.getInt(0), c.getInt(1));
			} while (c.moveToNext());
		}
		c.close();
		for (Integer cdClienteErp : idsClientes.keySet()) {
			Endereco end = new Endereco();
			end.setCdcliente(idsClientes.get(cdClienteErp));
			em.update(Endereco.TABELA, end.getAsContentValues(),
					Endereco.CDCLIENTEERP + "=" + cdClienteErp);
		}
	}

	/**
	 * Announces a price calculation, reports each progress step from Calculo as a broadcast, and
	 * ends in the idle state even when the calculation throws; the snapshot is refreshed before
	 * calculating so a switch during the run is noticed afterwards.
	 */
	private void calcularPrecoProdutos(DataBaseManager db) {
		Intent it = new Intent();
		it.setAction(ACTION_IMP_OUT);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra(START_IMPORT, false);
		it.putExtra(CALCULANDO_PRECOS, true);
		it.putExtra(progressIndeterminate, true);
		sendBroadcast(it);
		try {
			cal.setProgressoCalculo(new Calculo.ProgressoCalculo() {
				@Override
				public void setProgresso(int progress) {
					Intent it = new Intent();
					it.setAction(ACTION_IMP_OUT);
					it.addCategory(Intent.CATEGORY_DEFAULT);
					it.putExtra(START_IMPORT, false);
					it.putExtra(CALCULANDO_PRECOS, true);
					it.putExtra(progressIndeterminate, false);
					it.putExtra(ImportService.progress, progress);
					sendBroadcast(it);
				}
			});
			// Marks the current database as handled, so trocouDB stays false until the next
			// switch.
			dbname = DataBaseManager.DATABASE_NAME;
			cal.getProdutoValuesALL(db);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		it = new Intent();
		it.setAction(ACTION_IMP_OUT);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra(START_IMPORT, false);
		it.putExtra(CALCULANDO_PRECOS, false);
		it.putExtra(progressIndeterminate, true);
		sendBroadcast(it);
	}

	/**
	 * Waits up to time seconds in one-second steps; e.g. sleep(5) returns after about 5 seconds
	 * unless a start command sets importacaoEmProgresso true first, and a START_IMPORT=false
	 * command does not wake it.
	 */
	private void sleep(long time) {
		try {
			// tempo em segundos
			importacaoEmProgresso = false;
			long i = 0;
			while (!importacaoEmProgresso) {
				if (i >= time) {
					importacaoEmProgresso = true;
					break;
				} else
					Thread.sleep(1 * 1000l);
				i++;
				// Checked after each second; on a switch, prices are recalculated for the new
				// database right away and the snapshot is refreshed so this runs once per switch.
				if (trocouDB()) {
					Intent it = new Intent();
					it.setAction(ACTION_IMP_OUT);
					it.addCategory(Intent.CATEGORY_DEFAULT);
					it.putExtra(START_IMPORT, false);
					it.putExtra(CALCULANDO_PRECOS, true);
					it.putExtra(progressIndeterminate, true);
					sendBroadcast(it);
					// rotina de calculo de precos
					DataBaseManager db = DataBaseManager.getDb();
					try {
						cal.setProgressoCalculo(new Calculo.ProgressoCalculo() {
							@Override
							public void setProgresso(int progress) {
								Intent it = new Intent();
								it.setAction(ACTION_IMP_OUT);
								it.addCategory(Intent.CATEGORY_DEFAULT);
								it.putExtra(START_IMPORT, false);
								it.putExtra(CALCULANDO_PRECOS, true);
								it.putExtra(progressIndeterminate, false);
								it.putExtra(ImportService.progress, progress);
								sendBroadcast(it);
							}
						});
						dbname = DataBaseManager.DATABASE_NAME;
						cal.getProdutoValuesALL(db);
						it = new Intent();
						it.setAction(ACTION_IMP_OUT);
						it.addCategory(Intent.CATEGORY_DEFAULT);
						it.putExtra(START_IMPORT, false);
						it.putExtra(CALCULANDO_PRECOS, true);
						it.putExtra(progressIndeterminate, false);
						it.putExtra(ImportService.progress, 100);
						sendBroadcast(it);
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
					it = new Intent();
					it.setAction(ACTION_IMP_OUT);
					it.addCategory(Intent.CATEGORY_DEFAULT);
					it.putExtra(START_IMPORT, false);
					it.putExtra(CALCULANDO_PRECOS, false);
					it.putExtra(progressIndeterminate, true);
					sendBroadcast(it);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Also reached after an interrupt, so the flag is always true on return.
		importacaoEmProgresso = true;
	}

	/**
	 * Scans the whole file: a file with no {{inicio}} line passes as untagged, and a file with
	 * {{inicio}} passes only if a later line is {{fim}}; a {{fim}} with no start marker counts as
	 * untagged, and an empty file passes. Opening errors are thrown to the caller.
	 */
	@SuppressWarnings("resource")
	public static boolean checkFile(File destino) throws Exception{
    	FileInputStream fis = new FileInputStream(destino);
    	InputStreamReader reader = new InputStreamReader(fis, "iso-8859-1");
    	BufferedReader br = new BufferedReader(reader);
    	String inicio = null;
    	String fim = null;
    	String str;
    	while((str = br.readLine()) != null){
    		if(inicio == null && fim == null){
    			if("{{inicio}}".equals(str))
    				inicio = str;
    		}
			if(str != null && inicio != null){
				if("{{fim}}".equals(str))
		    		fim = str;
    		}
    	}
    	br.close();
    	if(inicio == null && fim == null) {
    		Log.d(TAG, ">>> Arquivo "+destino.getName()+" sem TAGs de verificação <<<");
    		return true;
    	}
    	else if("{{inicio}}".equals(inicio) && "{{fim}}".equals(fim))
    		return true;
    	else
    		Log.d(TAG, ">>> Arquivo "+destino.getName()+" NÃO passou na verificação de conteúdo! <<<");
		return false;
    }
}
