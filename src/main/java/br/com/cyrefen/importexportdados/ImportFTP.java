/*
 * Runs as a background thread that fetches a fixed list of forty export files over FTP or HTTP
 * into a temporary folder, along with the product images named in EXIMGPRODUTO.DCT, and then
 * replays each line of each file as a SQL statement on the local SQLite database. The choice
 * between FTP and HTTP comes from AdmData. run handles the connection, the downloads and the
 * cleanup, then passes the downloaded File array, indexed like the name list, to importaArquivos,
 * which walks it in the same order. One boolean flag per group of files, set through the setters
 * before start(), decides which files are downloaded and imported. The volatile cancelar flag, set
 * by cancelar() from another thread, is polled between files, between listed images and before
 * each SQL line; the paths that see it delete the downloaded data files and call aoFinalizar.
 * Subclasses get progress through setMenssagemStatus and the outcome through aoFinalizar, and an
 * optional TimeOut is paused while the work runs.
 */
package br.com.cyrefen.importexportdados;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.CondicaoPgto;
import br.com.cyrefen.bean.ContasReceber;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.MargemCliente;
import br.com.cyrefen.bean.NatOpcSt;
import br.com.cyrefen.bean.Ncmaliq;
import br.com.cyrefen.bean.PedidoSequencia;
import br.com.cyrefen.bean.ProdCustoDesp;
import br.com.cyrefen.bean.ProdPalavraChave;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.ProdutoBlob;
import br.com.cyrefen.bean.ProdutoClasse;
import br.com.cyrefen.bean.Roteiro;
import br.com.cyrefen.bean.RoteiroCliente;
import br.com.cyrefen.bean.TabPrecoProd;
import br.com.cyrefen.bean.TabPrecoSub;
import br.com.cyrefen.bean.Unidade;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.servicos.ImportService;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Esta classe contem os métodos para importação de dados <br>
 * através de arquivos baixados de um servidor FTP ou HTTP.
 */

@Deprecated
public abstract class ImportFTP extends Thread {

	/**
	 * Tag for every Log call in this class; it is public and non-final, so other code can read or
	 * reassign it.
	 */
	public static String TAG = "ImportFTP";

	/**
	 * Indica para a classe que é para importar Estados.
	 */
	private boolean importeEstados = true;

	/**
	 * Indica para a classe que é para importar Cidades.
	 */
	private boolean importeCidades = true;

	/**
	 * Indica para a classe que é para importar Unidades.
	 */
	private boolean importeUnidades = true;

	/**
	 * Indica para a classe que é para importar Fabricas.
	 */
	private boolean importeFabrica = true;

	/**
	 * Indica para a classe que é para importar Veiculos.
	 */
	private boolean importeVeiculo = true;

	/**
	 * Indica para a classe que é para importar condições de pagamento.
	 */
	private boolean importeCondicoesPgto = true;

	/**
	 * Indica para a classe que é para importar produtos.
	 */
	private boolean importeProtudos = true;

	/**
	 * Indica para a classe que é para importar clientes.
	 */
	private boolean importeCliente = true;

	/**
	 * Indica para a classe que é para importar vendedor.
	 */
	private boolean importeVendedor = true;

	/**
	 * Indica para a classe que é para importar tipo de pedidos.
	 */
	private boolean importeTpPedido = true;

	/**
	 * Indica para a classe que é para importar os usuarios.
	 */
	private boolean importeUsuarios = true;

	/**
	 * Indica para a classe que é para importar a margem de preço do cliente.
	 */
	private boolean importeMargemPrecoCliente = true;

	/**
	 * Indica para a classe que é para importar imagens dos produtos.
	 */
	private boolean importeImagensProd = true;

	/**
	 * Indica para a classe que é para importar a tabela de preço.
	 */
	private boolean importeTabPreco = true;

	/**
	 * Indica para a classe que é para importar o motivo do historico do cliente.
	 */
	private boolean importeHisClienteMotivo = true;

	/**
	 * Indica para a classe que é para importar as tributações e impostos.
	 */
	private boolean importeTributacoesImpostos = true;

	/**
	 * Written by cancelar() on the caller's thread and read on this thread, so it is volatile to
	 * make the write visible. It is read after each data file is downloaded, before each listed
	 * image, before each SQL line, between imported files and after the FTP disconnect.
	 */
	private volatile boolean cancelar = false;

	private boolean importeCredFlex = true;

	/**
	 * This flag and the ones below have no initializer, so they start false: EXEMPRESA.DCT,
	 * EXPRODCUSTODESP.DCT, EXCTRECATR.DCT, EXPEDIDOVEND.DCT, the keyword files, the route files
	 * and the two history files are neither downloaded nor imported unless the matching setter is
	 * called with true.
	 */
	private boolean importeEmpresa;

	private boolean importeProdCustoDesp;

	private boolean importeContasReceber;

	private boolean importePedidoSequencia;

	/**
	 * importePalavrasChave gates only EXPALAVRACHVPRD.DCT, which clears ProdPalavraChave first;
	 * importPalavrasChave2 gates both EXPALAVRACHAVE2.DCT and EXPRODPALAVRACHAVE2.DCT, which are
	 * applied with no prior delete.
	 */
	private boolean importePalavrasChave, importPalavrasChave2;

	private boolean importeRoteiros;

	private boolean importHistoricoProdutoCliente;

	private boolean importHistContCli;

	/**
	 * Supplies the AdmData properties at the start of run and the writable SQLiteDatabase used for
	 * the import, and receives the closing endTransaction(sqlw) call afterwards.
	 */
	private DataBaseManager db = null;

	/**
	 * When false, timeout stays null; every use of timeout in run is guarded by this flag, so that
	 * null is never dereferenced.
	 */
	private boolean useTimeout = true;

	private Context context;
	/**
	 * Fetched once in the constructor; run pauses it before any network work and resumes it in the
	 * finally block or on the no-connection path.
	 */
	private TimeOut timeout;

	/**
	 * Only stores its arguments and fetches the TimeOut instance when useTimeout is true; nothing
	 * runs until the caller calls start(), and the flags should be set before that call.
	 */
	public ImportFTP(Context context, DataBaseManager db, boolean useTimeout) {
		this.useTimeout = useTimeout;

		this.context = context;
		if (useTimeout) {
			timeout = TimeOut.getInstancia(context);
		}
		this.db = db;
	}

	/**
	 * run goes through connect, download with an inline image fetch, disconnect, import, delete
	 * and report, and checks for cancellation between these steps. Every outcome except a failed
	 * connection ends with a message through aoFinalizar, sent either here or inside
	 * importaArquivos.
	 */
	@Override
	public void run() {
		setMenssagemStatus("Iniciando o processo...");

		// Pauses only when not already paused, so a TimeOut someone else paused is not paused
		// twice; the finally block and the no-connection branch resume it only if it is still
		// paused.
		if (useTimeout) {
			if (!timeout.isPausado()) {
				timeout.pausar();
			}
		}

		// Clears any earlier request so that a cancel() from a previous run does not stop this
		// one; a cancel() issued before start() is also erased here.
		cancelar = false;

		// Properties are read from the same database the import writes to; they hold the HTTP/FTP
		// switch and the HTTP settings, and the object is also handed to FTPDataConnection for the
		// FTP login.
		AdmData admData = new AdmData();
		admData.loadPropertiesSystem(db);

		// The anonymous subclass forwards the connection's own status and finish messages to this
		// thread's abstract callbacks, so the subclass of ImportFTP sees a single stream of
		// messages whether they come from the connection or from the import.
		final FTPDataConnection ftpDataCon = new FTPDataConnection(admData) {

			@Override
			public void setMenssagemStatusConn(String menssagem) {
				ImportFTP.this.setMenssagemStatus(menssagem);
			}

			@Override
			public void aoFinalizarConn(String menssagem) {
				ImportFTP.this.aoFinalizar(menssagem);
			}
		};

		// Only the value 1 selects HTTP; 0 or any other value falls through to FTP.
		boolean useHttp = (admData.getFgUtilizaHttp() == 1);
		FTPData ftpData = null;
		HTTPFiles httpFile = null;

		boolean isConnect = false;

		if (useHttp) {
			// HTTP is marked connected without a network call here; the first request is the ls
			// call inside the try, so an HTTP failure surfaces as an exception there and goes to
			// the catch block, not to the no-connection branch.
			isConnect = true;
			String httpDir = admData.getHttpDir();
			String httpUid = admData.getHttpUid();
			String httpUrl = admData.getHttpUrl();

			httpFile = new HTTPFiles(httpDir, httpUid, httpUrl);
		} else {
			// connectLogin returns null when it cannot log in, which makes isConnect false and
			// skips the whole download and import, leaving only the timeout resume at the end.
			ftpData = ftpDataCon.connectLogin();
			isConnect = (ftpData != null);
		}

		// Stays 0 unless a user other than "0" is logged in, the seller code is non-blank and
		// usuarioVendPraTodosClientes is not "1". Example: codUsuarioLogado "7", codVendedorLogado
		// "12", flag "0" gives 12; the same values with flag "1" give 0. The value is passed on to
		// importaArquivos.
		int filtroCliPorVendedor = 0;
		if (!"0".equals(System.getProperty("codUsuarioLogado"))) {
			String codVendedor = System.getProperty("codVendedorLogado");
			String filtrarVendPraTodosClientes = System.getProperty("usuarioVendPraTodosClientes");
			if (codVendedor != null && !codVendedor.trim().isEmpty() && !"1".equals(filtrarVendPraTodosClientes)) {
				filtroCliPorVendedor = Integer.parseInt(codVendedor);
			}
		}

		// Parallel to sqls: arquivos[i] holds the local copy of sqls[i] and stays null when the
		// file is not selected or its download fails. deletarArquivos and importaArquivos both
		// skip null entries, so a missing file is dropped silently.
		File[] arquivos = null;
		ArrayList<File> arquivosImgs;

		if (isConnect) {
			// The order of this list is also the import order, because importaArquivos walks the
			// array by index. For example, EXCLIENTE.DCT (index 20) comes before EXENDCLI.DCT
			// (21), and EXIMGPRODUTO.DCT (26) triggers the image downloads before the later files
			// are fetched.
			String[] sqls = new String[] { "EXESTADO.DCT", "EXCIDADE.DCT", "EXEMPRESA.DCT", "EXUNIDADE.DCT", "EXCONDPGTO.DCT", "EXVENDEDOR.DCT", "EXUSUARIO.DCT", "EXVEICULO.DCT", "EXFABRICA.DCT", "EXNCM.DCT", "EXNCMALIQ.DCT", "EXTRIBICMS.DCT", "EXNCMCFG.DCT", "EXNATUREZAOP.DCT", "EXNATOPCST.DCT", "EXANEXOSIMPLES.DCT", "EXALIQANEXO.DCT", "EXCLASSPROD.DCT", "EXPRODUTO.DCT", "EXPRODCUSTODESP.DCT", "EXCLIENTE.DCT", "EXENDCLI.DCT", "EXTIPOORC.DCT", "EXMARGEMCLI.DCT", "EXCTRECATR.DCT", "EXPEDIDOVEND.DCT", "EXIMGPRODUTO.DCT", "EXTABPRECO.DCT", "EXSUBTABPRECO.DCT", "EXPRODTABPRECO.DCT", "EXMOTCONT.DCT", "EXROTEIRO.DCT", "EXSEQROTEIRO.DCT", "EXESTOQUEEXP.DCT", "EXPALAVRACHVPRD.DCT", "EXFLEXVDDR.DCT", "EXPALAVRACHAVE2.DCT", "EXPRODPALAVRACHAVE2.DCT", "EXHISTORICOPRODUTOCLIENTE.DCT", "EXHISTCONTCLI.DCT" };

			// Sized to the name list (40 slots), so index i of both arrays always refers to the
			// same file.
			arquivos = new File[sqls.length];

			try {
				// Data files go to importDir/<name>; images go to a separate folder under the
				// system directory, and deletarArquivos never removes that folder.
				File importDir = Utils.getTempDir();
				arquivosImgs = new ArrayList<File>();

				// Called once, before any download and only for HTTP; the image loop later gets
				// server sizes from httpFile.sizeCache instead of asking the server for each file.
				if (useHttp) {
					httpFile.ls("import", true);
				}
				for (int i = 0; i < sqls.length; i++) {
					// The message is sent for every name in the list, including names that end up
					// not selected.
					setMenssagemStatus("Baixando o arquivo " + sqls[i] + "...");
					// Set by a chain of independent tests; each of the forty names appears in
					// exactly one test, so the flag for its group alone decides whether it is
					// fetched.
					boolean baixarArquivo = false;
					if ("EXESTADO.DCT".equals(sqls[i]) && importeEstados) {
						baixarArquivo = true;
					}
					if ("EXCIDADE.DCT".equals(sqls[i]) && importeCidades) {
						baixarArquivo = true;
					}
					if ("EXUNIDADE.DCT".equals(sqls[i]) && importeUnidades) {
						baixarArquivo = true;
					}
					if ("EXFABRICA.DCT".equals(sqls[i]) && importeFabrica) {
						baixarArquivo = true;
					}
					if ("EXVEICULO.DCT".equals(sqls[i]) && importeVeiculo) {
						baixarArquivo = true;
					}
					if ("EXCONDPGTO.DCT".equals(sqls[i]) && importeCondicoesPgto) {
						baixarArquivo = true;
					}
					// One flag controls three files, so product classes, products and
					// EXESTOQUEEXP.DCT are always fetched together or not at all.
					if ("EXPRODUTO.DCT".equals(sqls[i]) || "EXCLASSPROD.DCT".equals(sqls[i]) || "EXESTOQUEEXP.DCT".equals(sqls[i])) {
						if (importeProtudos) {
							baixarArquivo = true;
						}
					}
					if ("EXCLIENTE.DCT".equals(sqls[i]) || "EXENDCLI.DCT".equals(sqls[i])) {
						if (importeCliente) {
							baixarArquivo = true;
						}
					}
					if ("EXVENDEDOR.DCT".equals(sqls[i]) && importeVendedor) {
						baixarArquivo = true;
					}
					if ("EXTIPOORC.DCT".equals(sqls[i]) && importeTpPedido) {
						baixarArquivo = true;
					}
					if ("EXUSUARIO.DCT".equals(sqls[i]) && importeUsuarios) {
						baixarArquivo = true;
					}
					if ("EXMARGEMCLI.DCT".equals(sqls[i]) && importeMargemPrecoCliente) {
						baixarArquivo = true;
					}
					if ("EXIMGPRODUTO.DCT".equals(sqls[i]) && importeImagensProd) {
						baixarArquivo = true;
					}
					if ("EXTABPRECO.DCT".equals(sqls[i]) || "EXSUBTABPRECO.DCT".equals(sqls[i]) || "EXPRODTABPRECO.DCT".equals(sqls[i])) {
						if (importeTabPreco) {
							baixarArquivo = true;
						}
					}
					if ("EXMOTCONT.DCT".equals(sqls[i]) && importeHisClienteMotivo) {
						baixarArquivo = true;
					}
					if ("EXEMPRESA.DCT".equals(sqls[i]) && importeEmpresa) {
						baixarArquivo = true;
					}
					if ("EXPRODCUSTODESP.DCT".equals(sqls[i]) && importeProdCustoDesp) {
						baixarArquivo = true;
					}
					if ("EXCTRECATR.DCT".equals(sqls[i]) && importeContasReceber) {
						baixarArquivo = true;
					}
					if ("EXPEDIDOVEND.DCT".equals(sqls[i]) && importePedidoSequencia) {
						baixarArquivo = true;
					}
					if ("EXPALAVRACHVPRD.DCT".equals(sqls[i]) && importePalavrasChave) {
						baixarArquivo = true;
					}
					if ("EXFLEXVDDR.DCT".equals(sqls[i]) && importeCredFlex) {
						baixarArquivo = true;
					}
					if ("EXSEQROTEIRO.DCT".equals(sqls[i]) || "EXROTEIRO.DCT".equals(sqls[i])) {
						if (importeRoteiros) {
							baixarArquivo = true;
						}
					}
					// The eight tax files share importeTributacoesImpostos, so they are fetched
					// and imported as a group.
					if ("EXNCM.DCT".equals(sqls[i]) || "EXNATUREZAOP.DCT".equals(sqls[i]) || "EXNCMALIQ.DCT".equals(sqls[i]) || "EXTRIBICMS.DCT".equals(sqls[i]) || "EXNATOPCST.DCT".equals(sqls[i]) || "EXALIQANEXO.DCT".equals(sqls[i]) || "EXNCMCFG.DCT".equals(sqls[i]) || "EXANEXOSIMPLES.DCT".equals(sqls[i])) {
						if (importeTributacoesImpostos) {
							baixarArquivo = true;
						}
					}
					if ("EXPRODPALAVRACHAVE2.DCT".equals(sqls[i]) || "EXPALAVRACHAVE2.DCT".equals(sqls[i])) {
						if (importPalavrasChave2) {
							baixarArquivo = true;
						}
					}
					if ("EXHISTORICOPRODUTOCLIENTE.DCT".equals(sqls[i])) {
						if (importHistoricoProdutoCliente) {
							baixarArquivo = true;
						}
					}
					if ("EXHISTCONTCLI.DCT".equals(sqls[i])) {
						if (importHistContCli) {
							baixarArquivo = true;
						}
					}

					if (baixarArquivo) {
						// Both objects point to the same path: the download writes through fileFTP
						// and the array records fileData, so importaArquivos reads the bytes just
						// written.
						File fileFTP = new File(importDir.getAbsolutePath() + File.separator + sqls[i]);
						File fileData = new File(importDir.getAbsolutePath() + File.separator + sqls[i]);

						if (useHttp) {
							// get returns true on success, and only then is the slot filled; on
							// false the slot stays null and the file is skipped at import without
							// an error message.
							if (httpFile.get("import", sqls[i], fileFTP)) {
								arquivos[i] = fileData;
							}
						} else if (ftpData.obterArquivo(fileFTP, "import/" + sqls[i])) {
							arquivos[i] = fileData;
						}

						// The image pass runs here, in the middle of the download loop, only when
						// EXIMGPRODUTO.DCT itself was downloaded; the files collected in
						// arquivosImgs are imported later by importaArquivos.
						if ("EXIMGPRODUTO.DCT".equals(sqls[i]) && importeImagensProd && arquivos[i] != null) {
							Log.i(TAG, "Baixando as imagens dos produtos...");
							FileInputStream fis = new FileInputStream(fileData);
							// The listing is read as ISO-8859-1, one image file name per line,
							// with the same blank and marker lines as the SQL files.
							InputStreamReader in = new InputStreamReader(fis, "iso-8859-1");
							BufferedReader br = new BufferedReader(in);
							String linha;
							File fileImg;
							File dir = Utils.getSystemDir();
							// Images are kept in a persistent folder, eximgproduto/<database name
							// without its last three characters>. For a hypothetical DATABASE_NAME
							// of "dados.db" this is eximgproduto/dados. Because the folder
							// persists between runs, unchanged images can be detected and skipped
							// below.
							File fileUrlImgs = new File(dir.getAbsolutePath() + File.separator + "eximgproduto"
									+ File.separator + DataBaseManager.DATABASE_NAME.substring(0, DataBaseManager.DATABASE_NAME.length() - 3));
							String nameFile;
							String servFile;
							String urlFileImg;
							long sizeServerImg;
							boolean baixouImg;

							Log.i(TAG, "Local das imagens: " + fileUrlImgs.getAbsolutePath());

							// mkdirs also creates any missing parent folders; its result is not
							// checked, so a folder that cannot be created shows up later as failed
							// image downloads.
							if (!fileUrlImgs.exists()) {
								fileUrlImgs.mkdirs();
							}

							// The finally block closes the listing streams on every exit,
							// including the return taken on cancellation.
							try {
							while ((linha = br.readLine()) != null) {
								// verifica se a operação foi cancelada para
								// apagar os dados da atualização.
								if (cancelar) {
									setMenssagemStatus("Removendo arquivos baixados...");
									deletarArquivos(arquivos);
									aoFinalizar("Operação cancelada pelo usuário!");
									return;
								}

								// Blank lines and the "{{inicio}}" and "{{fim}}" marker lines are
								// skipped before any name handling.
								if (linha.isEmpty() || "{{inicio}}".equals(linha) || "{{fim}}".equals(linha)) {
									continue;
								}

								// Leading and trailing whitespace is trimmed, so " a.jpg " and
								// "a.jpg" name the same local file.
								nameFile = linha.trim();
								urlFileImg = fileUrlImgs.getAbsolutePath() + File.separator + nameFile;
								fileImg = new File(urlFileImg);
								// Names whose canonical path falls outside the image folder, such
								// as "../x.jpg", are logged and skipped. An IOException raised by
								// the check itself propagates to the outer catch and aborts the
								// whole run.
								if (!estaDentroDoDiretorio(fileUrlImgs, fileImg)) {
									Log.w(TAG, "Nome de arquivo de imagem inválido: " + nameFile);
									continue;
								}
								setMenssagemStatus("Verificando o arquivo " + nameFile + "...");

								// HTTP reads the size from the cache filled by the earlier ls
								// call; FTP asks the server for the size of import/<name>.
								if (useHttp) {
									sizeServerImg = httpFile.sizeCache(nameFile);
								} else {
									servFile = "import/";
									sizeServerImg = ftpData.tamanhoArquivo(servFile, nameFile);
								}

								// caso o tamanho do arquivo no servidor for
								// igual ao arquivo no dispositivo, então adiciona o arquivo ao vetor.
								if (sizeServerImg == fileImg.length() && fileImg.exists()) {
									// A local copy is reused when it exists and its length equals
									// the server size. The exists() test matters because
									// File.length() returns 0 for a missing file: a server size of
									// 0 with no local file must not count as a match.
									arquivosImgs.add(fileImg);
									continue;
								}

								// A file that exists but has a different size is deleted first, so
								// the download writes a fresh copy.
								if (!fileImg.exists()) {
									setMenssagemStatus("Baixando o arquivo " + nameFile + "...");
								} else {
									setMenssagemStatus("Atualizando o arquivo " + nameFile + "...");
									// apaga o arquivo antigo para substituir pelo novo arquivo.
									fileImg.delete();
								}

								// até 5 tentativas de download da imagem.
								baixouImg = false;
								// The loop stops at the first success or after five tries. If
								// tries one and two fail and try three succeeds, tentativa ends at
								// 3; five failures leave baixouImg false and tentativa at 5.
								int tentativa = 0;
								while (!baixouImg && tentativa < 5) {
									if (useHttp) {
										// The two-argument get takes only the image name, unlike
										// the listing download, which passes the "import" folder.
										baixouImg = httpFile.get(nameFile, fileImg);
									} else {
										servFile = "import/";
										baixouImg = ftpData.obterArquivo(fileImg, servFile + nameFile);
									}

									tentativa++;
								}

								// Only images that downloaded and exist on disk are added to
								// arquivosImgs for the database step. A failure is logged and the
								// file is marked with deleteOnExit, which removes it only when the
								// virtual machine exits.
								if (baixouImg && fileImg.exists()) {
									arquivosImgs.add(fileImg);
								} else {
									Log.w(TAG, "Não foi possivel fazer o download da imagem: " + nameFile);
									fileImg.deleteOnExit();
								}
							}// obter imagem.
							} finally {
								// Closes the listing's three streams whether the loop ended
								// normally, by cancellation or by an exception.
								closeFile(fis, in, br);
							}
						}
					}

					// verifica se a operação foi cancelada para apagar os dados
					// da atualização.
					if (cancelar) {
						// Checked after each name in the list, whether or not it was downloaded.
						// Only the data files collected so far are deleted; images already saved
						// in the persistent folder are kept.
						setMenssagemStatus("Removendo arquivos baixados...");
						deletarArquivos(arquivos);
						aoFinalizar("Operação cancelada pelo usuário!");

						return;
					}// Fim if da cancelar
				}// for baixar arquivos do servidor

				setMenssagemStatus("Desconectando do Servidor...");
				// FTP is closed before the import starts, so no connection is held during the long
				// database phase. The finally block calls desconectar again and only logs any
				// exception from that call.
				if (!useHttp) {
					ftpData.desconectar();
				}

				// verifica se a operação foi cancelada para apagar os dados da
				// atualização.
				if (cancelar) {
					setMenssagemStatus("Removendo arquivos baixados...");
					deletarArquivos(arquivos);
					aoFinalizar("Operação cancelada pelo usuário!");
					return;
				}

				// Each SQL line is committed in its own transaction inside importaArquivos, so
				// lines applied before a later failure or cancellation stay in the database.
				SQLiteDatabase sqlw = db.getWritableDatabase();
				importaArquivos(sqlw, arquivos, filtroCliPorVendedor, arquivosImgs);
				db.endTransaction(sqlw);
				// A cancellation inside importaArquivos has already deleted the files and called
				// aoFinalizar, so run returns here without sending a second finish message.
				if (cancelar) {
					return;
				}

				setMenssagemStatus("Removendo arquivos baixados...");
				deletarArquivos(arquivos);

				if (!useHttp) {
					ftpData.desconectar();
				}

				// Reached only when the import finished without cancellation or exception; the
				// data files are already deleted and the images remain.
				aoFinalizar("Importação finalizada!");
			} catch (Exception e) {
				// Any exception from the download loop, the image pass or the import ends here.
				// The data files are deleted, but SQL lines already committed are not rolled back.
				Log.e(TAG, e.getMessage(), e);
				setMenssagemStatus("Removendo arquivos baixados...");
				deletarArquivos(arquivos);

				Log.e(TAG, "Erro ao importar dados do servidor. Não foi possivel concluir a operação.");
				aoFinalizar("Não foi possível concluir a operação.");
			} finally {
				// Runs on every exit from the try, including the cancellation returns, so the FTP
				// connection is closed and the timeout resumed even then.
				if (!useHttp) {
					try {
						ftpData.desconectar();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
				if (useTimeout) {
					if (timeout.isPausado()) {
						timeout.continuar();
					}
				}
			}
		} else if (useTimeout && timeout.isPausado()) {
			timeout.continuar();
		}

	}

	/**
	 * Walks the File array in list order and runs a block for each file that passes
	 * ImportService.checkFile and whose flag is on. Most blocks first disable or delete the
	 * existing rows in one short transaction, then run each line of the file as SQL in its own
	 * transaction. A failing line is logged and rolled back, and the rest of the file continues.
	 * The stream fields are shared by all blocks, and the outer finally closes whichever were
	 * opened last.
	 */
	private void importaArquivos(SQLiteDatabase sqlw, File[] filesData, int filtroClientePorVendedor, ArrayList<File> filesDataImagens) throws Exception {
		InputStreamReader in = null;
		BufferedReader br = null;
		FileInputStream fis = null;
		String linha;
		String msgErro;

		try {
		// t holds the array length (40 when called from run); null slots are skipped right below.
		for (int i = 0, t = filesData.length; i < t; i++) {
			if (filesData[i] == null) {
				continue;
			}

			String nameFile = filesData[i].getName();
			Log.d(TAG, "Verificando o arquivo: " + nameFile);
			// Files rejected by checkFile are skipped entirely, with no status message and no
			// pre-step.
			if (ImportService.checkFile(filesData[i])) {
				// Names are compared ignoring case here, while the download step matched them
				// exactly; the file names come from the same list, so both match the same entries.
				if ("EXESTADO.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeEstados) {
						setMenssagemStatus("Importando os Estados...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							// One transaction per line: setTransactionSuccessful runs only after
							// execSQL returns, and the finally endTransaction commits or rolls
							// back. If a file has three statements and the second fails, the first
							// and third stay applied. Blank and marker lines open and close an
							// empty transaction.
							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXESTADO.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						// Closes this file's streams before the next block reassigns the shared
						// fields.
						closeFile(fis, in, br);
					}
				}

				if ("EXCIDADE.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeCidades) {
						setMenssagemStatus("Importando as Cidades...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXCIDADE.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXUNIDADE.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeUnidades) {
						setMenssagemStatus("Importando as Unidades...");

						// Before the reload, every Unidade row is set to ativo 2 (the update has
						// no where clause, so it matches all rows) and committed on its own. Rows
						// that no statement in the file touches keep that value; if the update
						// fails, the error is logged and the file is still imported.
						sqlw.beginTransaction();
						try {
							Unidade objUnidade = BeanFactory.createUnidade();
							objUnidade.setAtivo(2);
							objUnidade.getUserUpdate();
							int update = sqlw.update(Unidade.TABELA, objUnidade.getAsContentValues(), null, null);
							sqlw.setTransactionSuccessful();
							Log.i(TAG, "Total de unidades desabilitados para atualizar: " + String.valueOf(update));
						} catch (Exception e) {
							Log.e(TAG, "Erro ao desabilitar as unidades");
							Log.e(TAG, e.getMessage(), e);
						} finally {
							sqlw.endTransaction();
						}

						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXUNIDADE.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXFABRICA.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeFabrica) {
						setMenssagemStatus("Importando os Fabricantes...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXFABRICA.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXVEICULO.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeVeiculo) {
						setMenssagemStatus("Importando os Veículos...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXVEICULO.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXCONDPGTO.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeCondicoesPgto) {
						setMenssagemStatus("Importando as Condições de Pagamento...");

						// Same disable-then-reload step for payment conditions: all rows set to
						// ativo 2 and committed before the file's lines run.
						sqlw.beginTransaction();
						try {
							CondicaoPgto objCondPgto = BeanFactory.createCondicaoPgto();
							objCondPgto.setAtivo(2);
							objCondPgto.getUserUpdate();
							int update = sqlw.update(CondicaoPgto.TABELA, objCondPgto.getAsContentValues(), null, null);
							sqlw.setTransactionSuccessful();
							Log.i(TAG, "Total de condições de pagamento desabilitados para atualizar: " + String.valueOf(update));
						} catch (Exception e) {
							Log.e(TAG, "Erro ao desabilitar condições de pagamento");
							Log.e(TAG, e.getMessage(), e);
						} finally {
							sqlw.endTransaction();
						}

						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXCONDPGTO.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXCLASSPROD.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeProtudos) {
						setMenssagemStatus("Importando as Classes de Produtos...");

						// Product classes are disabled and reloaded before products, because
						// EXCLASSPROD.DCT comes earlier in the list than EXPRODUTO.DCT.
						sqlw.beginTransaction();
						try {
							ProdutoClasse objProdClasse = BeanFactory.createProdutoClasse();
							objProdClasse.setAtivo(2);
							objProdClasse.getUserUpdate();
							int update = sqlw.update(ProdutoClasse.TABELA, objProdClasse.getAsContentValues(), null, null);
							sqlw.setTransactionSuccessful();
							Log.i(TAG, "Total de classes de produtos desabilitados para atualizar: " + String.valueOf(update));
						} catch (Exception e) {
							Log.e(TAG, "Erro ao desabilitar classes de produtos");
							Log.e(TAG, e.getMessage(), e);
						} finally {
							sqlw.endTransaction();
						}

						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXCLASSPROD.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXPRODUTO.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeProtudos) {
						setMenssagemStatus("Importando os Produtos...");

						// All Produto rows are set to ativo 2 in one committed update; products
						// missing from the file keep that value after the import.
						sqlw.beginTransaction();
						try {
							Produto objProduto = BeanFactory.createProduto();
							objProduto.setAtivo(2);
							objProduto.getUserUpdate();
							int update = sqlw.update(Produto.TABELA, objProduto.getAsContentValues(), null, null);
							sqlw.setTransactionSuccessful();
							Log.i(TAG, "Total de produtos desabilitados para atualizar: " + String.valueOf(update));
						} catch (Exception e) {
							Log.e(TAG, "Erro ao desabilitar produtos");
							Log.e(TAG, e.getMessage(), e);
						} finally {
							sqlw.endTransaction();
						}

						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXPRODUTO.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
					// ## fim Produto
				}

				// Writes one ProdutoBlob row per image collected by run, using the file name and
				// absolute path; the image bytes stay on disk. This block reads no file of its own
				// beyond what run already collected.
				if ("EXIMGPRODUTO.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeImagensProd) {
						setMenssagemStatus("Importando as imagens dos produtos...");
						Log.i(TAG, "Importando as imagens dos produtos...");
						ProdutoBlob objProdBlob;
						File fileData;
						String nameFileImg;
						String cod;
						int codProduto;
						// i2 is incremented on every path, including both continue branches;
						// without those increments the loop would never end.
						int total = filesDataImagens.size();
						int i2 = 0;
						while (i2 < total) {
							if (cancelar) {
								// This cancel path deletes the data files inline instead of
								// calling deletarArquivos; the effect is the same, and the images
								// in the persistent folder are kept.
								setMenssagemStatus("Removendo arquivos baixados...");
								for (File f : filesData) {
									if (f != null) {
										f.delete();
									}
								}// Fim for

								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}// fim if cancelar

							// Uses the File objects from run, which point into the persistent
							// image folder, not the temporary folder.
							fileData = filesDataImagens.get(i2);
							nameFileImg = fileData.getName();

							sqlw.beginTransaction();
							try {
								// A missing file is skipped; the finally block still ends the
								// transaction, which never had its success mark set.
								if (!fileData.exists()) {
									i2++;
									continue;
								}

								objProdBlob = BeanFactory.createProdutoBlob();
								// o código do produto está nas posições 4 a 8 do nome do arquivo.
								cod = nameFileImg.substring(4, 9).replaceAll(" ", "");

								// The code is characters 4 to 8 of the name with spaces removed.
								// Example: "IMG_00123.jpg" gives "00123", which is 123. If those
								// five characters are all spaces, cod is empty, codProduto stays 0
								// and setCdproduto is not called. A name shorter than nine
								// characters or a non-digit code throws, and the catch below
								// handles it.
								codProduto = 0;
								if (!cod.isEmpty()) {
									codProduto = Integer.parseInt(cod);
									objProdBlob.setCdproduto(codProduto);
								}

								// The row stores both the bare file name and its absolute path on
								// this device.
								objProdBlob.setMnarquivo(nameFileImg);
								objProdBlob.setMncaminho(fileData.getAbsolutePath());

								// Second existence check, made after the object is built; a
								// missing file here is marked with deleteOnExit and skipped.
								if (!fileData.exists()) {
									fileData.deleteOnExit();
									i2++;
									continue;
								}

								objProdBlob.getUserUpdate();
								// Upsert keyed on CDPRODUTO: the update is tried first, using the
								// parsed code, so a code of 0 updates rows whose product code is
								// 0.
								int updateProdBlob = sqlw.update(ProdutoBlob.TABELA, objProdBlob.getAsContentValues(), ProdutoBlob.CDPRODUTO + " = " + String.valueOf(codProduto), null);
								// Zero rows updated means no row exists yet for this product, so
								// one is inserted; insert returns -1 on failure, and the local
								// image is then deleted.
								if (updateProdBlob == 0) {
									objProdBlob.getUserInsert();
									long insertProdBlob = sqlw.insert(ProdutoBlob.TABELA, ProdutoBlob.CDPRODUTO, objProdBlob.getAsContentValues());
									if (insertProdBlob == -1) {
										fileData.delete();
									}
								}
								// The transaction is marked successful even when the insert
								// returned -1; in that case only the image file was removed.
								sqlw.setTransactionSuccessful();
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXIMGPRODUTO.DCT: Não foi possivel importa a imagem: " + nameFileImg;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
								// A parse or database error leaves the transaction unmarked, so it
								// rolls back, and the image is marked for deletion when the
								// virtual machine exits.
								fileData.deleteOnExit();
							} finally {
								sqlw.endTransaction();
							}

							i2++;
						}// fim importar imagens do produto.
					}
				}

				// verifica se a operação foi cancelada para apagar os dados da
				// atualização.
				if (cancelar) {
					setMenssagemStatus("Removendo arquivos baixados...");
					deletarArquivos(filesData);
					aoFinalizar("Operação cancelada pelo usuário!");
					return;
				}

				if ("EXCLIENTE.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeCliente) {
						setMenssagemStatus("Importando os Clientes...");

						// Only customers whose FGIMPORT is below 3 get fgsituacao 2; rows with
						// FGIMPORT 3 or higher keep their current state during the reload.
						String where = Cliente.FGIMPORT + " < 3";

						sqlw.beginTransaction();
						try {
							Cliente objCli = BeanFactory.createCliente();
							objCli.setFgsituacao(2);
							objCli.getUserUpdate();
							int update = sqlw.update(Cliente.TABELA, objCli.getAsContentValues(), where, null);
							sqlw.setTransactionSuccessful();
							Log.i(TAG, "Total de clientes desabilitados para atualizar: " + String.valueOf(update));
						} catch (Exception e) {
							Log.e(TAG, "Erro ao desabilitar clientes");
							Log.e(TAG, e.getMessage(), e);
						} finally {
							sqlw.endTransaction();
						}

						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								// The continue runs inside the try, so the finally block still
								// ends the transaction before the next line is read.
								if (linha.isEmpty()) {
									continue;
								}

								if (!"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXCLIENTE.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				// ## EXENDCLI
				if ("EXENDCLI.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeCliente) {
						setMenssagemStatus("Importando os Endereços...");

						// Builds "<CDCLIENTE> NOT IN (SELECT <CODIGO> FROM <Cliente table> WHERE
						// <FGIMPORT> > 2)". Addresses of customers with FGIMPORT 3 or higher keep
						// their flags, matching the customer block above, which leaves those same
						// customers untouched.
						String where = Endereco.CDCLIENTE;
						where += " NOT IN (";
						where += "SELECT " + Cliente.CODIGO + " FROM " + Cliente.TABELA;
						where += " WHERE " + Cliente.FGIMPORT + " > 2";
						where += ")";

						sqlw.beginTransaction();
						try {
							Endereco endereco = BeanFactory.createEndereco();
							// Each affected address gets both fgativo and fgprincipal set to 2
							// before the file's statements run.
							endereco.setFgativo(2);
							endereco.setFgprincipal(2);
							endereco.getUserUpdate();
							int update = sqlw.update(Endereco.TABELA, endereco.getAsContentValues(), where, null);
							sqlw.setTransactionSuccessful();
							Log.i(TAG, "Total de endereços de clientes desabilitados para atualizar: " + String.valueOf(update));
						} catch (Exception e) {
							Log.e(TAG, "Erro ao desabilitar os endereços");
							Log.e(TAG, e.getMessage(), e);
						} finally {
							sqlw.endTransaction();
						}

						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXENDCLI.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}// fim ##

				if ("EXVENDEDOR.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeVendedor) {
						setMenssagemStatus("Importando os vendedores...");

						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXVENDEDOR.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXTIPOORC.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeTpPedido) {
						setMenssagemStatus("Importando os Tipo de Pedidos...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXTIPOORC.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXEMPRESA.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeEmpresa) {
						setMenssagemStatus("Importando as Empresas...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXEMPRESA.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}

						closeFile(fis, in, br);
					}
				}

				if ("EXUSUARIO.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeUsuarios) {
						setMenssagemStatus("Importando o usuário do vendedor...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXUSUARIO.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXMARGEMCLI.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeMargemPrecoCliente) {
						setMenssagemStatus("Importando as Margens de Preço do Cliente...");

						sqlw.beginTransaction();
						try {
							// Full replace: all MargemCliente rows are deleted and committed
							// before any line runs, so a failed line or a cancel during the load
							// leaves the table missing those rows.
							int delete = sqlw.delete(MargemCliente.TABELA, null, null);
							sqlw.setTransactionSuccessful();
							Log.i(TAG, "Total de margens de preço eliminadas: " + String.valueOf(delete));
						} catch (Exception e) {
							Log.e(TAG, "Erro ao deletar as margens de preço.");
							Log.e(TAG, e.getMessage(), e);
						} finally {
							sqlw.endTransaction();
						}

						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {

							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuãrio!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXMARGEMCLI.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXPRODCUSTODESP.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeProdCustoDesp) {
						setMenssagemStatus("Importando o Custo dos Produtos...");

						sqlw.beginTransaction();
						try {
							// Same full replace for ProdCustoDesp: the committed delete leaves the
							// table empty until the file's lines refill it.
							int delete = sqlw.delete(ProdCustoDesp.TABELA, null, null);
							sqlw.setTransactionSuccessful();
							Log.i(TAG, "Total de preço de produtos eliminado: " + String.valueOf(delete));
						} catch (Exception e) {
							Log.e(TAG, "Erro ao deletar os preços dos produtos.");
							Log.e(TAG, e.getMessage(), e);
						} finally {
							sqlw.endTransaction();
						}

						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {

							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXPRODCUSTODESP.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				// Contas a receber
				if ("EXCTRECATR.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeContasReceber) {
						setMenssagemStatus("Importando as Faturas em Atraso...");

						sqlw.beginTransaction();
						try {
							// ContasReceber is emptied and committed first, so after this block
							// the table holds only what the file inserted.
							int delete = sqlw.delete(ContasReceber.TABELA, null, null);
							sqlw.setTransactionSuccessful();
							Log.i(TAG, "Total de faturas em atraso excluidas: " + String.valueOf(delete));
						} catch (Exception e) {
							Log.e(TAG, "Erro ao excluir faturas");
							Log.e(TAG, e.getMessage(), e);
						} finally {
							sqlw.endTransaction();
						}

						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {

							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXCTRECATR.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXPEDIDOVEND.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importePedidoSequencia) {
						setMenssagemStatus("Importando último código vendedor...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);

						// The reader is opened before the delete; the order makes no difference
						// because the file is not read until the loop below.
						sqlw.beginTransaction();
						try {
							sqlw.delete(PedidoSequencia.TABELA, null, null);
							sqlw.setTransactionSuccessful();
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						} finally {
							sqlw.endTransaction();
						}

						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXPEDIDOVEND.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXTABPRECO.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeTabPreco) {
						// No pre-step here: the statements run over the existing price-table rows,
						// unlike the subtable and product-price files that follow.
						setMenssagemStatus("Importando a tabela de preço...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuãrio!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXTABPRECO.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXSUBTABPRECO.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeTabPreco) {
						setMenssagemStatus("Importando a subtabela de preço...");

						// Every TabPrecoSub row is set to ativo 2 before the reload; subtables
						// absent from the file keep that value.
						sqlw.beginTransaction();
						try {
							TabPrecoSub tabpreco = BeanFactory.createTabPrecoSub();
							tabpreco.setAtivo(2);
							tabpreco.getUserUpdate();
							int update = sqlw.update(TabPrecoSub.TABELA, tabpreco.getAsContentValues(), null, null);
							sqlw.setTransactionSuccessful();
							Log.i(TAG, "Total de subtabelas de preco desabilitadas para atualizar: " + String.valueOf(update));
						} catch (Exception e) {
							Log.e(TAG, "Erro ao desabilitar subtabelas de preco");
							Log.e(TAG, e.getMessage(), e);
						} finally {
							sqlw.endTransaction();
						}

						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {

							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXSUBTABPRECO.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXPRODTABPRECO.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeTabPreco) {
						setMenssagemStatus("Importando a tabela de preço dos produtos...");

						sqlw.beginTransaction();
						try {
							// Every TabPrecoProd link is deleted and committed, then rebuilt only
							// from this file's lines.
							int delete = sqlw.delete(TabPrecoProd.TABELA, null, null);
							sqlw.setTransactionSuccessful();
							Log.i(TAG, "Total de vinculos de produtos a subtabela de preço excluídos: " + String.valueOf(delete));
						} catch (Exception e) {
							Log.e(TAG, "Erro ao deletar vinculos de subtabela ao produto.");
							Log.e(TAG, e.getMessage(), e);
						} finally {
							sqlw.endTransaction();
						}

						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXPRODTABPRECO.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXMOTCONT.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeHisClienteMotivo) {
						setMenssagemStatus("Importando o(s) motivo(s) do histórico do cliente...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXMOTCONT.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXROTEIRO.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeRoteiros) {
						setMenssagemStatus("Importando o(s) roteiro(s)...");

						// Roteiro is emptied and committed before its lines run; EXSEQROTEIRO.DCT,
						// which comes next in the list, empties RoteiroCliente the same way.
						sqlw.beginTransaction();
						try {
							int delete = sqlw.delete(Roteiro.TABELA, null, null);
							sqlw.setTransactionSuccessful();
							Log.i(TAG, "Total de roteiro eliminado: " + String.valueOf(delete));
						} catch (Exception e) {
							Log.e(TAG, "Erro ao deletar os roteiros.");
							Log.e(TAG, e.getMessage(), e);
						} finally {
							sqlw.endTransaction();
						}

						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXROTEIRO.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXSEQROTEIRO.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeRoteiros) {
						setMenssagemStatus("Importando o(s) roteiro(s) do vendedor...");

						sqlw.beginTransaction();
						try {
							// Deletes every RoteiroCliente row; the log text is the same as in the
							// Roteiro block, so the two are told apart only by the order of the
							// messages.
							int delete = sqlw.delete(RoteiroCliente.TABELA, null, null);
							sqlw.setTransactionSuccessful();
							Log.i(TAG, "Total de roteiro eliminado: " + String.valueOf(delete));
						} catch (Exception e) {
							Log.e(TAG, "Erro ao deletar os roteiros.");
							Log.e(TAG, e.getMessage(), e);
						} finally {
							sqlw.endTransaction();
						}

						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXSEQROTEIRO.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXANEXOSIMPLES.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeTributacoesImpostos) {
						setMenssagemStatus("Importando Anexo Simples...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXANEXOSIMPLES.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXNCM.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeTributacoesImpostos) {
						setMenssagemStatus("Importando NCM...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXNCM.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXNATUREZAOP.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeTributacoesImpostos) {
						setMenssagemStatus("Importando natureza de operação...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXNATUREZAOP.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXNCMALIQ.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeTributacoesImpostos) {
						setMenssagemStatus("Importando NCM aliquota...");

						sqlw.beginTransaction();
						try {
							// Ncmaliq is emptied and committed first; the other tax files except
							// EXNATOPCST.DCT run their statements without any prior delete.
							int delete = sqlw.delete(Ncmaliq.TABELA, null, null);
							sqlw.setTransactionSuccessful();

							Log.i(TAG, "Total de NCM eliminado: " + String.valueOf(delete));
						} catch (Exception e) {
							Log.e(TAG, "Erro ao deletar as NCM's.");
							Log.e(TAG, e.getMessage(), e);
						} finally {
							sqlw.endTransaction();
						}

						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);

						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXNCMALIQ.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXTRIBICMS.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeTributacoesImpostos) {
						setMenssagemStatus("Importando tributação ICMS...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXTRIBICMS.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXNATOPCST.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeTributacoesImpostos) {
						setMenssagemStatus("Importando natureza de operação ST...");

						sqlw.beginTransaction();
						try {
							// NatOpcSt is fully replaced: a committed delete of all rows, then the
							// file's lines.
							int delete = sqlw.delete(NatOpcSt.TABELA, null, null);
							sqlw.setTransactionSuccessful();
							Log.i(TAG, "Total de NatOpcSt eliminado: " + String.valueOf(delete));
						} catch (Exception e) {
							Log.e(TAG, "Erro ao deletar as NatOpcSt.");
							Log.e(TAG, e.getMessage(), e);
						} finally {
							sqlw.endTransaction();
						}

						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);

						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXNATOPCST.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXALIQANEXO.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeTributacoesImpostos) {
						setMenssagemStatus("Importando Alíquota Anexo...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operaação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXALIQANEXO.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXNCMCFG.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeTributacoesImpostos) {
						setMenssagemStatus("Importando NCMCFG...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXNCMCFG.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXESTOQUEEXP.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeProtudos) {
						setMenssagemStatus("Importando EXESTOQUEEXP...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXESTOQUEEXP.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXHISTORICOPRODUTOCLIENTE.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importHistoricoProdutoCliente) {
						setMenssagemStatus("Importando EXHISTORICOPRODUTOCLIENTE...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									// The line runs through rawQuery instead of execSQL. On
									// Android a query cursor does not step the statement until it
									// is read, so moveToFirst is what makes the statement run, and
									// close releases the cursor before the transaction is marked.
									Cursor c = sqlw.rawQuery(linha, new String[] {});
									c.moveToFirst();
									c.close();
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXHISTORICOPRODUTOCLIENTE.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXPALAVRACHVPRD.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importePalavrasChave) {
						setMenssagemStatus("Importando palavras chave...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);

						sqlw.beginTransaction();
						try {
							// ProdPalavraChave is emptied and committed before the file's lines
							// run; the keyword2 files below have no such step.
							sqlw.delete(ProdPalavraChave.TABELA, null, null);
							sqlw.setTransactionSuccessful();
						} catch (Exception ex) {
							Log.e(TAG, ex.getMessage(), ex);
						} finally {
							sqlw.endTransaction();
						}

						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception ex) {
								msgErro = "Erro no arquivo EXPALAVRACHVPRD.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, ex.getMessage(), ex);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				// One block serves two files that are processed at different indices (36 and 37),
				// so its error message uses nameFile to name whichever of the two failed.
				if ("EXPALAVRACHAVE2.DCT".equalsIgnoreCase(filesData[i].getName()) || "EXPRODPALAVRACHAVE2.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importPalavrasChave2) {
						setMenssagemStatus("Importando palavras chave...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);

						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception ex) {
								msgErro = "Erro no arquivo " + nameFile + ": Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, ex.getMessage(), ex);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXHISTCONTCLI.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importHistContCli) {
						setMenssagemStatus("Atualizando histórico contatatos cliente...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);
						Cursor cursor;

						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									// Same cursor technique as the product history block, with
									// null selection arguments: moveToFirst makes the statement
									// run, and close frees the cursor.
									cursor = sqlw.rawQuery(linha, null);
									cursor.moveToFirst();
									cursor.close();
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo HISTCONTCLI.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

				if ("EXFLEXVDDR.DCT".equalsIgnoreCase(filesData[i].getName())) {
					if (importeCredFlex) {
						// EXFLEXVDDR.DCT lines run directly with no prior disable or delete, so
						// existing rows are changed only by what the statements do.
						setMenssagemStatus("Atualizando crédito flex...");
						fis = new FileInputStream(filesData[i]);
						in = new InputStreamReader(fis, "iso-8859-1");
						br = new BufferedReader(in);

						while ((linha = br.readLine()) != null) {
							// verifica se a operação foi cancelada para apagar
							// os dados da atualização.
							if (cancelar) {
								setMenssagemStatus("Removendo arquivos baixados...");
								deletarArquivos(filesData);
								aoFinalizar("Operação cancelada pelo usuário!");
								return;
							}

							sqlw.beginTransaction();
							try {
								if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)) {
									sqlw.execSQL(linha);
									sqlw.setTransactionSuccessful();
								}
							} catch (Exception e) {
								msgErro = "Erro no arquivo EXFLEXVDDR.DCT: Não foi possível executar a query: " + linha;
								Log.e(TAG, msgErro);
								Log.e(TAG, e.getMessage(), e);
							} finally {
								sqlw.endTransaction();
							}
						}
						closeFile(fis, in, br);
					}
				}

			}
		}
		} finally {
			// Closes the streams from the last file opened, which covers an exception thrown
			// mid-file; on the normal path they are already closed, and closing these java.io
			// streams a second time has no effect.
			closeFile(fis, in, br);
		}
	}// fim do método importaArquivos

	/**
	 * Fecha os arquivos utilizados no momento da atualização.
	 *
	 * @param fis     Arquivo a ser importado
	 * @param in      Leitor do arquivo.
	 * @param br      Buffer do arquivo.
	 */
	private void closeFile(FileInputStream fis, InputStreamReader in, BufferedReader br) {
		// Closes in the order fis, in, br inside one try, so an exception on one close skips the
		// rest; the exception is only logged and nothing is rethrown.
		try {
			if (fis != null) {
				fis.close();
			}

			if (in != null) {
				in.close();
			}

			if (br != null) {
				br.close();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
	 * separator keeps sibling folders from matching: with dir /a/img, the file /a/img2/x does not
	 * start with "/a/img/" and returns false. Throws IOException when a canonical path cannot be
	 * resolved.
	 */
	private boolean estaDentroDoDiretorio(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Skips null slots and ignores each delete result; it receives only data files, never the
	 * image list.
	 */
	private void deletarArquivos(File[] arquivos) {
		for (File file : arquivos) {
			if (file != null) {
				file.delete();
			}
		}
	}

	public boolean isImporteEstados() {
		return importeEstados;
	}

	/**
	 * These flags are plain fields read on the import thread; setting them before start() makes
	 * the values visible there, because Thread.start orders earlier writes before the new thread
	 * runs.
	 */
	public void setImporteEstados(boolean importeEstados) {
		this.importeEstados = importeEstados;
	}

	public boolean isImporteCidades() {
		return importeCidades;
	}

	public void setImporteCidades(boolean importeCidades) {
		this.importeCidades = importeCidades;
	}

	public boolean isImporteUnidades() {
		return importeUnidades;
	}

	public void setImporteUnidades(boolean importeUnidades) {
		this.importeUnidades = importeUnidades;
	}

	public boolean isImporteFabrica() {
		return importeFabrica;
	}

	public void setImporteFabrica(boolean importeFabrica) {
		this.importeFabrica = importeFabrica;
	}

	public boolean isImporteVeiculo() {
		return importeVeiculo;
	}

	public void setImporteVeiculo(boolean importeVeiculo) {
		this.importeVeiculo = importeVeiculo;
	}

	public boolean isImporteCondicoesPgto() {
		return importeCondicoesPgto;
	}

	public void setImporteCondicoesPgto(boolean importeCondicoesPgto) {
		this.importeCondicoesPgto = importeCondicoesPgto;
	}

	public boolean isImporteProtudos() {
		return importeProtudos;
	}

	/**
	 * Turns the group of classes, products and EXESTOQUEEXP.DCT on or off together, for both
	 * download and import.
	 */
	public void setImporteProtudos(boolean importeProtudos) {
		this.importeProtudos = importeProtudos;
	}

	public boolean isImporteCliente() {
		return importeCliente;
	}

	/**
	 * Controls both customers and their addresses, so the two files are always imported as a pair.
	 */
	public void setImporteCliente(boolean importeCliente) {
		this.importeCliente = importeCliente;
	}

	public boolean isImporteTpPedido() {
		return importeTpPedido;
	}

	public void setImporteTpPedido(boolean importeTpPedido) {
		this.importeTpPedido = importeTpPedido;
	}

	public boolean isImporteUsuarios() {
		return importeUsuarios;
	}

	public void setImporteUsuarios(boolean importeUsuarios) {
		this.importeUsuarios = importeUsuarios;
	}

	public boolean isImporteVendedor() {
		return importeVendedor;
	}

	public void setImporteVendedor(boolean importeVendedor) {
		this.importeVendedor = importeVendedor;
	}

	public boolean isImporteEmpresa() {
		return importeEmpresa;
	}

	public void setImporteEmpresa(boolean importeEmpresa) {
		this.importeEmpresa = importeEmpresa;
	}

	public boolean isImporteProdCustoDesp() {
		return importeProdCustoDesp;
	}

	public void setImporteProdCustoDesp(boolean importeProdCustoDesp) {
		this.importeProdCustoDesp = importeProdCustoDesp;
	}

	public boolean isImporteContasReceber() {
		return importeContasReceber;
	}

	public void setImporteContasReceber(boolean importeContasReceber) {
		this.importeContasReceber = importeContasReceber;
	}

	public boolean isImportePedidoSequencia() {
		return importePedidoSequencia;
	}

	public void setImportePedidoSequencia(boolean importePedidoSequencia) {
		this.importePedidoSequencia = importePedidoSequencia;
	}

	public boolean isImportePalavrasChave() {
		return importePalavrasChave;
	}

	public void setImportePalavrasChave(boolean importePalavrasChave) {
		this.importePalavrasChave = importePalavrasChave;
	}

	/**
	 * Only setters exist for this flag and the two below; the value is read only inside run and
	 * importaArquivos.
	 */
	public void setImportPalavrasChave2(boolean importPalavrasChave2) {
		this.importPalavrasChave2 = importPalavrasChave2;
	}

	public void setImportHistoricoProdutoCliente(boolean importHistoricoProdutoCliente) {
		this.importHistoricoProdutoCliente = importHistoricoProdutoCliente;
	}

	public void setImportHistContCli(boolean importHistContCli) {
		this.importHistContCli = importHistContCli;
	}

	public boolean isImporteImagensProd() {
		return importeImagensProd;
	}

	/**
	 * When false, EXIMGPRODUTO.DCT is neither downloaded nor imported, and no image is fetched or
	 * checked.
	 */
	public void setImporteImagensProd(boolean importeImagensProd) {
		this.importeImagensProd = importeImagensProd;
	}

	public boolean isImporteMargemPrecoCliente() {
		return importeMargemPrecoCliente;
	}

	public void setImporteMargemPrecoCliente(boolean importeMargemPrecoCliente) {
		this.importeMargemPrecoCliente = importeMargemPrecoCliente;
	}

	public boolean isImporteTabPreco() {
		return importeTabPreco;
	}

	/**
	 * Gates all three price files: EXTABPRECO.DCT, EXSUBTABPRECO.DCT and EXPRODTABPRECO.DCT.
	 */
	public void setImporteTabPreco(boolean importeTabPreco) {
		this.importeTabPreco = importeTabPreco;
	}

	public boolean isImporteHisClienteMotivo() {
		return importeHisClienteMotivo;
	}

	public void setImporteHisClienteMotivo(boolean importeHisClienteMotivo) {
		this.importeHisClienteMotivo = importeHisClienteMotivo;
	}

	public boolean isImporteRoteiros() {
		return importeRoteiros;
	}

	public void setImporteRoteiros(boolean importeRoteiros) {
		this.importeRoteiros = importeRoteiros;
	}

	public boolean isImporteTributacoesImpostos() {
		return importeTributacoesImpostos;
	}

	/**
	 * Gates the eight tax files as a group, for both download and import.
	 */
	public void setImporteTributacoesImpostos(boolean importeTributacoesImpostos) {
		this.importeTributacoesImpostos = importeTributacoesImpostos;
	}

	/**
	 * Cancela o processo de importação de dados.
	 */
	public void cancelar() {
		// Only sets the flag; run and importaArquivos notice it at their next check, so a download
		// or SQL statement already running is allowed to finish first.
		this.cancelar = true;
	}

	/**
	 * Verifica se a operação deve ser cancelada.
	 *
	 * @return <b>true</b> Caso a operação deva ser <b>cancelada</b>. <br>
	 * <b>false</b> Caso a operação <b>não</b> deva ser cancelada.
	 */
	public boolean isCancelar() {
		// Reads the same volatile flag, so a thread other than the import thread sees the latest
		// cancel() call.
		return cancelar;
	}

	/**
	 * Executa ações ao finalizar o processo.
	 *
	 * @param menssagem Menssagem a ser exibida.
	 */
	public abstract void aoFinalizar(String menssagem);

	/**
	 * Define o status da operação
	 *
	 * @param menssagem Menssagem de status da operação.
	 */
	public abstract void setMenssagemStatus(String menssagem);
}
