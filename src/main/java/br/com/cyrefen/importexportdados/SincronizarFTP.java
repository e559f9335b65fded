/*
 * Exports sales orders from the local SQLite database as XML files, uploads them to a server and
 * then imports the processed files the server returns. enviarPedidos does all of this on a worker
 * thread and reports through the abstract setMenssagemStatus and aoFinalizar callbacks. In a
 * normal sync it picks one transport (HTTPFiles, HTTPFTPData or an FTP connection), writes one XML
 * per order, uploads and checks each file, sets the order flag FGPROCERP to 2 and downloads
 * returns that move orders to 3. It then uploads NF-e XML files and finishes with a flex-credit
 * cleanup. When an export directory or an email is given, the files are only written locally, and
 * emailC and filesToSendByEmail keep the results for isToSendByEmail and getFilesToSendByEmail to
 * read after the run.
 */
package br.com.cyrefen.importexportdados;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.NFeMail;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoFormaPgto;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.bean.xml.ReadWriteXMLObject;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.operacional.NFeWs;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.utils.PersistMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;
import org.json.JSONArray;

/** 
 * Classe responsavel pelo envio dos pedidos e pelo recebimento
 * dos pedidos processados pelo ERP
 **/
public abstract class SincronizarFTP {
	
	/**
	 * Log tag used for every message written by this class and its worker thread.
	 */
	public static String TAG = "SincronizarFTP";
	private boolean exporteTppedido=true;
	private boolean exporteClientes=true;
	/**
	 * When false, the worker thread skips building and sending order files. Return processing,
	 * NF-e upload and flex cleanup still run.
	 */
	private boolean exportePedidoDeVenda=true;
	
	/**
	 * Keeps the context only to get the shared TimeOut instance, and the database manager that
	 * every query of the sync thread goes through.
	 */
	public SincronizarFTP(final Context context, final File dir, final DataBaseManager db){
		super();
		this.context = context;
		this.timeout = TimeOut.getInstancia(this.context);
		this.db = db;
	}
	
	private DataBaseManager db = null;
	private Context context;
	private TimeOut timeout;
	/**
	 * Email passed to the latest enviarPedidos call. It is assigned before the worker thread
	 * starts, so getEmail sees it right away.
	 */
	private String emailC = null;
	/**
	 * Null until a run with an email finishes building files. It then holds every order file that
	 * was written without error.
	 */
	private ArrayList<File> filesToSendByEmail = null;
	
	/**
	 * True only after an email-mode run produced at least one file and an email was given.
	 */
	public boolean isToSendByEmail(){
		return (this.filesToSendByEmail != null) && 
			   (!this.filesToSendByEmail.isEmpty()) && (this.emailC != null);   
	}
	
	/**
	 * Copies each generated file into the external temp directory and returns file URIs for the
	 * copies. A file that fails to copy is logged and left out, so the list can be shorter than
	 * filesToSendByEmail. Returns null when no files exist or the temp directory is missing.
	 */
	public ArrayList<Uri> getFilesToSendByEmail(){
		File tempDir = Utils.createExternalTempDirFiles();
		if ((this.filesToSendByEmail != null) && (tempDir.exists())){
			File copy = null;
			ArrayList<Uri> localFiles = new ArrayList<Uri>();
			for (File fileCopy : this.filesToSendByEmail) {
				copy = new File(tempDir,fileCopy.getName());
				try{	
					br.com.zenvatec.androidtools.utils.Utils.copy(fileCopy,copy,true);
					// Builds the URI from the copy's path by putting the file scheme in front of
					// File.toString.
					localFiles.add(Uri.parse("file://"+copy));
				}catch(final Exception e){
					Log.e(TAG,e.getMessage(),e);
				}
			}
			return localFiles;
		}else{
			return null;
		}
	}
	
	public String getEmail(){
		return this.emailC;
	}
	
	/**
	 *Tratar as mensagens que serao exibidas com o status 
	 * da transferencia
	 * @param status
	 */
	public abstract void setMenssagemStatus(String status);
	/**
	 *Tratar o que sera feito ao finalizar a
	 *transferencia
	 *@param msg 	Mensagem final do processo. Quando os pedidos
	 *			sao enviados por email e informado null
	 */
	public abstract void aoFinalizar(String msg);
	
	/**
	 * Enviar apenas pedidos com flag de exportacao. O metodo ira verificar
	 *no banco de dados os pedidos que estao para ser exportados
	 *@param cdPedidos	Caso este campo seja <i>null</i> ele procurara
	 *					no banco de dados os pedidos. Lista de pedidos a serem
	 *					enviados
	 *@param localPedidosExporta	 	Opcional. Diretorio onde os arquivos
	 *		      			dos pedidos exportados serao gerados
	 *@param email   Opcional. Caso seja informado os arquivos dos pedidos
	 * 						ficam disponiveis para envio por email
	 **/
    public void enviarPedidos(final ArrayList<String> cdPedidos, final File localPedidosExporta, final String email) {

		// Saved on the caller's thread before the worker starts, so isToSendByEmail and getEmail
		// reflect this call.
		this.emailC = email;

		// All the work happens on this new thread. Both setMenssagemStatus and aoFinalizar are
		// therefore called from the worker thread, not from the caller's thread.
		Thread t = new Thread(){
			public void run(){
				setMenssagemStatus("Iniciando o processo...");
				
				// Pauses the shared TimeOut for the length of the sync. The outer finally resumes
				// it even when the run returns early or fails.
				if(!timeout.isPausado())
					timeout.pausar();
				
				try {
					HashMap<Integer, File> listaArquivosEnviar = new HashMap<Integer, File>();
					HashMap<Integer, String> listaIdPedidos = new HashMap<Integer, String>();
					// Both values come from JVM system properties. A missing fgVendedorFuncao
					// makes Integer.parseInt throw, which the outer catch reports as a generic
					// error.
					String codVendedorLogado = System.getProperty("codVendedorLogado");
					String codVendedorLogado2="";
					int fgVendedorFuncao = Integer.parseInt(System.getProperty("fgVendedorFuncao"));
					int fgVendedor=0;
					
					// Only a logged-in user whose role equals Vendedor.FGFUNCAO_VENDEDOR sets
					// fgVendedor to 1. The client, order and return queries are then restricted to
					// codVendedorLogado2, which is the trimmed code placed unquoted into the SQL.
					if ((codVendedorLogado!=null) && (!codVendedorLogado.trim().isEmpty()) && (fgVendedorFuncao==Vendedor.FGFUNCAO_VENDEDOR)){
			            codVendedorLogado = codVendedorLogado.trim(); 
			            codVendedorLogado2 = codVendedorLogado;
			            fgVendedor=1;
			        }
					
					// A blank or missing seller code becomes null before it is formatted with
					// fixString. The formatted value is used only as the prefix of the order file
					// names.
					if ((codVendedorLogado!=null) && (!codVendedorLogado.trim().isEmpty())){
						codVendedorLogado = codVendedorLogado.trim();
					}else{
						codVendedorLogado = null;
					}
					
					codVendedorLogado = Utils.fixString(codVendedorLogado, false, "0", 5);
					
					/* *******************
					 * Tentar realizar conexao inicial
					 * 
					 *********************/
					AdmData dadosUsuario = new AdmData();
					// Loads the stored connection settings (HTTP flag, HTTP folder, user and URL,
					// FTP addresses) that decide which transport is used.
					dadosUsuario.loadPropertiesSystem(db);
					// Adapter that forwards the FTP helper's status and final messages to this
					// class's own callbacks. A failed login can therefore end the process through
					// aoFinalizarConn.
					FTPDataConnection connection = new FTPDataConnection(dadosUsuario){
						@Override
						public void setMenssagemStatusConn(String msg) {
							SincronizarFTP.this.setMenssagemStatus(msg);
						}
						
						@Override
						public void aoFinalizarConn(String msg) {
							SincronizarFTP.this.aoFinalizar(msg);
						}
					};
					String msgErro = "Erro no processo";
					HTTPFTPData connHTTP = new HTTPFTPData();
					// When this flag is 1, the HTTPFiles transport wins over both HTTPFTPData and
					// FTP for every upload, listing, download and delete below.
					boolean fgUtilizaHttp = dadosUsuario.getFgUtilizaHttp().intValue() == 1;
					//Indica o envio pelo HTTPFTPData quando sua configuracao foi carregada
					boolean fgUtilizaHttpFtp = false;
					boolean prosseguir = true;
					FTPData conn = null;
					HTTPFiles httpFiles = null;
					
					// A transport is chosen only for a normal sync, with no export directory and
					// no email. The order is: HTTPFiles if fgUtilizaHttp; else FTP if HTTPFTPData
					// returned a config error; else HTTPFTPData. In export or email mode, conn and
					// httpFiles stay null, and every step that uses them checks the same
					// condition.
					if ((localPedidosExporta == null) && (email == null)){
						String erroConfig = connHTTP.loadConfig(new PersistMap(db));
						if (fgUtilizaHttp){
							httpFiles = new HTTPFiles(dadosUsuario.getHttpDir(),
									dadosUsuario.getHttpUid(), 
									dadosUsuario.getHttpUrl());
						}else if (erroConfig != null){
							//Sem configuracao do HTTPFTPData utiliza o FTP
							Log.w(TAG, erroConfig);
							if ((dadosUsuario.getFtpEndereco() == null) &&
									(dadosUsuario.getFtpEndereco2() == null)){
								aoFinalizar("Um acesso para envio dos pedidos deve ser configurado.");
								prosseguir = false;
							}
							// Opens the FTP session used by the upload, listing, download and
							// delete steps. A null result stops the run before any order is read.
							conn = connection.connectLogin();
							if (conn == null){
								prosseguir = false;
							}
						}else{
							fgUtilizaHttpFtp = true;
						}
					}
					
					// An early return still passes through the outer finally, which resumes the
					// TimeOut. In this case the class itself calls aoFinalizar only for the
					// missing-address case.
					if (!prosseguir)
						return;
					
					// Declared outside the try so the finally can close them whatever step failed.
					// cursorCliente and cursorEnd are reused across orders.
					Cursor c = null, cursorCliente = null, cursorEnd = null;
					// deuErro selects msgErro as the final message, while erroSincronizar, set by
					// an unexpected exception, takes precedence with a generic error.
					boolean deuErro = false, erroSincronizar = false;
					try{
						ReadWriteXMLObject readWriteXMLObject = new ReadWriteXMLObject();
						
						if (exportePedidoDeVenda){
							setMenssagemStatus("Verificando os pedidos...");
							
							//Nome fantasia dos clientes pelo codigo
							HashMap<Integer, String> mapIdFantasia = new HashMap<Integer, String>();
							SQLiteDatabase sdbc = null;
							Cursor cursorMap = null;
							try{
								// Loads the map from client code to fantasy name once per run, so
								// each XML can take the name without another query. If this fails,
								// the map stays empty and every XML gets a null fantasy name.
								sdbc = db.getReadableDatabase();
								sdbc.beginTransaction();
								
								// With fgVendedor 1, only clients of the logged seller are mapped.
								// Orders for other clients then get a null fantasy name.
								cursorMap = sdbc.query(Cliente.TABELA, 
										new String[]{Cliente.CODIGO,Cliente.IDFANTASIA}, 
										(fgVendedor==1) ? Cliente.CDVENDEDOR+"="+codVendedorLogado2 : null,
										null, null, null, null);
								if (cursorMap.getCount()!=0){
									cursorMap.moveToFirst();
									do{
										mapIdFantasia.put(cursorMap.getInt(0), cursorMap.getString(1));
									}while(cursorMap.moveToNext());
								}
								sdbc.setTransactionSuccessful();
							}catch(final Exception e){
								Log.e(TAG, e.getMessage(), e);
							}finally{
								db.closeCursor(cursorMap);
								db.endTransaction(sdbc);
							}
							
							// Extra WHERE suffix that limits the order queries to the logged
							// seller.
							String query = "";
							if (fgVendedor==1)
								query = " AND "+Pedido.CDVENDEDOR+"="+codVendedorLogado2;
							
							// There are two modes. With cdPedidos null, it picks every order with
							// FGPROCERP 1 that is not excluded. With an explicit list, it picks
							// those codes when FGPROCERP is 1 or 2, so already-sent orders can be
							// retransmitted. Both subselects return the ERP codes of the order's
							// client and address.
							SQLiteDatabase readableDatabase = db.getReadableDatabase();
							readableDatabase.beginTransaction();
							//Buscar os pedidos
							if (cdPedidos == null){
								c = readableDatabase.query(Pedido.TABELA+" P", new String[]{
										"(SELECT C."+Cliente.CDCLIENTEERP+" FROM "+Cliente.TABELA+" C WHERE C."+
										Cliente.CODIGO+"=P."+Pedido.CDCLIENTE+") as "+Cliente.CDCLIENTEERP,
										
										"(SELECT E."+Endereco.CDENDERECOERP+" FROM "+Endereco.TABELA+" E WHERE E."+
										Endereco.CODIGO+"=P."+Pedido.CDENDERECO+") as "+Endereco.CDENDERECOERP,
										"*"
											}, 
											Pedido.FGPROCERP+"=1 and "+ 
											Pedido.FGEXCLUIDO+"!=1"+query, null, null, null, null);
							}else{
								//Montar a consulta com os pedidos enviados
								int n = cdPedidos.size();
								// Builds the IN clause from the given codes. For example, [12, 15]
								// gives " CDPEDIDO IN (12,15) ", which is then appended after "
								// AND".
								String txt = " "+Pedido.CDPEDIDO+" IN (";
								for (int i = 0; i < n; i++) {
									txt += cdPedidos.get(i);
									if (i < n-1){
										txt += ",";
									}
								}
								txt += ") ";
								query +=" AND"+txt;
								c = readableDatabase.query(Pedido.TABELA+" P", new String[]{
										"(SELECT C."+Cliente.CDCLIENTEERP+" FROM "+Cliente.TABELA+" C WHERE C."+
										Cliente.CODIGO+"=P."+Pedido.CDCLIENTE+") as "+Cliente.CDCLIENTEERP,
										
										"(SELECT E."+Endereco.CDENDERECOERP+" FROM "+Endereco.TABELA+" E WHERE E."+
										Endereco.CODIGO+"=P."+Pedido.CDENDERECO+") as "+Endereco.CDENDERECOERP,
										"P.*"
											}, 
											Pedido.FGPROCERP+" in (1, 2)"+query, null, null, null, null);
							}
							
							readableDatabase.setTransactionSuccessful();
							db.endTransaction(readableDatabase);
							
							//Gerar os arquivos caso existam pedidos
							if (c.getCount()!=0){
								// Reached only when the query returned rows. With no rows, no file
								// is built and the later upload and status loops find nothing to
								// do.
								setMenssagemStatus("Gerando arquivo dos pedidos...");
								c.moveToFirst();
								Cursor cursorItens = null;
								// Each order is handled in its own try that catches Throwable. A
								// failing order is logged and skipped without a file entry, and
								// the next order is processed.
								do{
									try{
										Pedido pedido = BeanFactory.createPedido();
										int cdPedido = c.getInt(c.getColumnIndex(Pedido.CDPEDIDO));
										pedido.setCdPedido(cdPedido);
										pedido.setCdPedidoErp(c.getInt(c.getColumnIndex(Pedido.CDPEDIDOERP)));
										pedido.setCdTipoPedido(c.getInt(c.getColumnIndex(Pedido.CDTIPOPEDIDO)));
										pedido.setFgVenda(c.getInt(c.getColumnIndex(Pedido.FGVENDA)));
										// The bean carries FGPROCERP 2 before serialization, so
										// the written XML already shows the sent state.
										pedido.setFgProcErp(2);
										String idPedido = c.getString(c.getColumnIndex(Pedido.IDPEDIDO));
										pedido.setIdPedido(idPedido);
										pedido.setDtPedido(c.getLong(c.getColumnIndex(Pedido.DTPEDIDO)));
										pedido.setDtPrevEntrega(c.getLong(c.getColumnIndex(Pedido.DTPREVENTREGA)));
										pedido.setDtEntrega(c.getLong(c.getColumnIndex(Pedido.DTENTREGA)));
										pedido.setDsObservacao(c.getString(c.getColumnIndex(Pedido.DSOBSERVACAO)));
										
										int cdCliente = c.getInt(c.getColumnIndex(Pedido.CDCLIENTE));
										
										//No xml e utilizado o codigo do ERP do cliente, caso exista
										int cdClienteErp = c.getInt(c.getColumnIndex(Cliente.CDCLIENTEERP));
										// A missing or non-positive ERP client code falls back to
										// the local client code, so the XML always has some client
										// code. For example, ERP code 0 with local code 37 writes
										// 37.
										if (cdClienteErp <= 0){
											cdClienteErp = c.getInt(c.getColumnIndex(Pedido.CDCLIENTE));
										}
										
										pedido.setCdCliente(cdClienteErp);
										pedido.setCdVendedor(c.getInt(c.getColumnIndex(Pedido.CDVENDEDOR)));
										pedido.setCdCondPgto(c.getInt(c.getColumnIndex(Pedido.CDCONDPGTO)));
										pedido.setCdEmpresa(c.getInt(c.getColumnIndex(Pedido.CDEMPRESA)));
										//Caso exista o codigo do ERP do endereco deve ser utilizado ele
										int cdEndereco = c.getInt(c.getColumnIndex(Endereco.CDENDERECOERP));
										// Same fallback for the address: the ERP code is used when
										// positive, otherwise the local address code.
										if (cdEndereco <= 0){
											cdEndereco = c.getInt(c.getColumnIndex(Pedido.CDENDERECO));
										}
										
										pedido.setCdEndereco(cdEndereco);
										
										// The products amount written is MNPRODUTOS minus
										// MNDESCONTO. For example, 100.00 and 5.00 give 95.00. The
										// bean's own discount field instead receives
										// MNDESCONDPGTO.
										BigDecimal vlDescontoPedido = BigDecimal.valueOf(c.getDouble(c.getColumnIndex(Pedido.MNDESCONTO)));
										BigDecimal mndesconto = BigDecimal.valueOf(c.getDouble(c.getColumnIndex(Pedido.MNDESCONDPGTO)));
										
										pedido.setMnDesconto(mndesconto.doubleValue());
										pedido.setMnProdutos(BigDecimal.valueOf(c.getDouble(c.getColumnIndex(Pedido.MNPRODUTOS))).subtract(vlDescontoPedido).doubleValue());
										pedido.setVlDesconto(BigDecimal.valueOf(c.getDouble(c.getColumnIndex(Pedido.VLDESCONDPGTO))).doubleValue());
										pedido.setMnDescTroca(BigDecimal.valueOf(c.getDouble(c.getColumnIndex(Pedido.MNDESCTROCA))).doubleValue());
										pedido.setMnFrete(BigDecimal.valueOf(c.getDouble(c.getColumnIndex(Pedido.MNFRETE))).doubleValue());
										pedido.setMnTotalPedido(BigDecimal.valueOf(c.getDouble(c.getColumnIndex(Pedido.MNTOTALPEDIDO))).doubleValue());
										pedido.setMnTotPedEntr(BigDecimal.valueOf(c.getDouble(c.getColumnIndex(Pedido.MNTOTPEDENTR))).doubleValue());
										
										pedido.setMncredflex(BigDecimal.valueOf(c.getDouble(c.getColumnIndex(Pedido.MNCREDFLEX))).doubleValue());
										
										pedido.setMnComissao(BigDecimal.valueOf(c.getDouble(c.getColumnIndex(Pedido.MNCOMISSAO))).doubleValue());
										
										pedido.setCdVendaProvDesc(c.getInt(c.getColumnIndex(Pedido.CDVENDAPROVDESC)));
										
										pedido.setIdautocarddebt(c.getString(c.getColumnIndex(Pedido.IDAUTOCARDDEBT)));
										pedido.setIdautocardcred(c.getString(c.getColumnIndex(Pedido.IDAUTOCARDCRED)));
										ArrayList<PedidoFormaPgto> listaFormaPgtoPedido = new ArrayList<PedidoFormaPgto>();
										
										pedido.setFgTipoFrete(c.getInt(c.getColumnIndex(Pedido.FGTIPOFRETE)));
										
										long dataInsercao = c.getLong(c.getColumnIndex(Pedido.DATA_INSERCAO));
										// The insertion date is placed straight into the content
										// values, since no setter is used for it.
										pedido.getAsContentValues().put(Pedido.DATA_INSERCAO, dataInsercao);
										
										//Buscar as formas de pagamentos
										Cursor cfp = new EntityManager(db).getCursor(PedidoFormaPgto.TABELA,
												new String[]{PedidoFormaPgto.FGFORMAPAG, PedidoFormaPgto.MNVALOR},
												Pedido.CDPEDIDO+"="+cdPedido);
										// Copies only the payment type and amount of each payment
										// form of this order into the list written to the XML.
										if (cfp.getCount() != 0){
											cfp.moveToFirst();
											do{
												PedidoFormaPgto pedidoFormaPgto = new PedidoFormaPgto();
												pedidoFormaPgto.setCdpedido(cdPedido);
												pedidoFormaPgto.setFgformapag(cfp.getInt(0));
												pedidoFormaPgto.setMnvalor(cfp.getDouble(1));
												listaFormaPgtoPedido.add(pedidoFormaPgto);
											}while(cfp.moveToNext());
										}
										db.closeCursor(cfp);
										
										//Buscar os itens do Pedido
										ArrayList<PedidoProd> listaItens = new ArrayList<PedidoProd>();
										// Items are read ordered by NRITEM, so they appear in the
										// XML in item-number order.
										SQLiteDatabase dbItens = db.getReadableDatabase();
										dbItens.beginTransaction();
										cursorItens = dbItens.query(PedidoProd.TABELA, null, PedidoProd.CDPEDIDO+"="+String.valueOf(cdPedido), 
												null, null, null, PedidoProd.NRITEM);
										dbItens.setTransactionSuccessful();
										db.endTransaction(dbItens);
										
										// The items loop does not check the count. For an order
										// without items, the first column read fails, the
										// Throwable handler logs it and that order gets no file.
										cursorItens.moveToFirst();
										do{
											PedidoProd itemPedido = BeanFactory.createPedidoProd();
											
											itemPedido.setCodigo(cursorItens.getInt(cursorItens.getColumnIndex(PedidoProd.CODIGO)));
											itemPedido.setCdpedido(cursorItens.getInt(cursorItens.getColumnIndex(PedidoProd.CDPEDIDO)));
											itemPedido.setNritem(cursorItens.getInt(cursorItens.getColumnIndex(PedidoProd.NRITEM)));
											itemPedido.setCdproduto(cursorItens.getInt(cursorItens.getColumnIndex(PedidoProd.CDPRODUTO)));
											itemPedido.setCdtabelasub(cursorItens.getInt(cursorItens.getColumnIndex(PedidoProd.CDTABELASUB)));
											itemPedido.setCdunidade(cursorItens.getInt(cursorItens.getColumnIndex(PedidoProd.CDUNIDADE)));
											
											BigDecimal custo = BigDecimal.valueOf(cursorItens.getDouble(cursorItens.getColumnIndex(PedidoProd.MNCUSTO)));
											itemPedido.setMncusto(custo.doubleValue());
											
											BigDecimal qtVenda = BigDecimal.valueOf(cursorItens.getDouble(cursorItens.getColumnIndex(PedidoProd.QTVENDA)));
											itemPedido.setQtvenda(qtVenda.doubleValue());
											
											// The item discount is always written as 0, whatever
											// the stored value.
											itemPedido.setMndesconto(0);
											
											BigDecimal mnUnitario = BigDecimal.valueOf(cursorItens.getDouble(cursorItens.getColumnIndex(PedidoProd.MNUNITVENDA)));
											itemPedido.setMnunitvenda(mnUnitario.doubleValue());
											
											BigDecimal mnUnitarioOrig = BigDecimal.valueOf(cursorItens.getDouble(cursorItens.getColumnIndex(PedidoProd.MNUNITVENDAORIG)));
											itemPedido.setMnunitvendaorig(mnUnitarioOrig.doubleValue());
											
											BigDecimal vlBaseFlex = BigDecimal.valueOf(cursorItens.getDouble(cursorItens.getColumnIndex(PedidoProd.VLBASEFLEX)));
											itemPedido.setVlBaseFLex(vlBaseFlex.doubleValue());
											
											itemPedido.setDsObservacao(cursorItens.getString(cursorItens.getColumnIndex(PedidoProd.DSOBSERVACAO)));
											
											listaItens.add(itemPedido);
										}while (cursorItens.moveToNext());
										
										setMenssagemStatus("Verificando clientes nos pedidos...");
										// Closes the cursor left from the previous order before
										// the variable is reassigned.
										db.closeCursor(cursorCliente);
										SQLiteDatabase dbCliente = db.getReadableDatabase();
										dbCliente.beginTransaction();
										// The client lookup uses the local client code, not the
										// ERP code that was written into the order.
										cursorCliente = dbCliente.query(Cliente.TABELA, null, Cliente.CODIGO+"="+String.valueOf(cdCliente), null, null, null, null);
										dbCliente.setTransactionSuccessful();
										db.endTransaction(dbCliente);
										
										Cliente cliente;
										ArrayList<Endereco> listaEnderecos;
										// When the client row is missing, both cliente and
										// listaEnderecos stay null, and the XML is written without
										// client data.
										if (cursorCliente.getCount() != 0){
											//Caso exista cliente cadastrado com este cdcliente 
											setMenssagemStatus("Incluindo cliente no pedido...");
											cursorCliente.moveToFirst();
											cliente = BeanFactory.createCliente();
											
											cliente.setCodigo(cdCliente);
											cliente.setFgsituacao(cursorCliente.getInt(cursorCliente.getColumnIndex(Cliente.FGSITUACAO)));
											cliente.setCdclienteerp(cursorCliente.getInt(cursorCliente.getColumnIndex(Cliente.CDCLIENTEERP)));
											cliente.setCdRamoAtividade(cursorCliente.getInt(cursorCliente.getColumnIndex(Cliente.CDRAMOATIVIDADE)));
											cliente.setIdcliente(cursorCliente.getString(cursorCliente.getColumnIndex(Cliente.IDCLIENTE)));
											cliente.setTppessoa(cursorCliente.getInt(cursorCliente.getColumnIndex(Cliente.FGPESSOA)));
											cliente.setTptributacao(cursorCliente.getInt(cursorCliente.getColumnIndex(Cliente.FGTRIBUTACAO)));
											cliente.setFgimport(cursorCliente.getInt(cursorCliente.getColumnIndex(Cliente.FGIMPORT)));
											cliente.setIdcpfcnpj(cursorCliente.getString(cursorCliente.getColumnIndex(Cliente.IDCPFCNPJ)));
											cliente.setCdestado(cursorCliente.getInt(cursorCliente.getColumnIndex(Cliente.CDESTADO)));
											cliente.setCdvendedor(cursorCliente.getInt(cursorCliente.getColumnIndex(Cliente.CDVENDEDOR)));
											cliente.setIdinscest(cursorCliente.getString(cursorCliente.getColumnIndex(Cliente.IDINSCEST)));
											cliente.setIdfantasia(cursorCliente.getString(cursorCliente.getColumnIndex(Cliente.IDFANTASIA)));
											cliente.setNmrazao(cursorCliente.getString(cursorCliente.getColumnIndex(Cliente.NMRAZAO)));
											cliente.setIdfone(cursorCliente.getString(cursorCliente.getColumnIndex(Cliente.IDFONE)));
											cliente.setIdfax(cursorCliente.getString(cursorCliente.getColumnIndex(Cliente.IDFAX)));
											cliente.setDtcadastro(cursorCliente.getLong(cursorCliente.getColumnIndex(Cliente.DTCADASTRO)));
											cliente.setTpformapag(cursorCliente.getInt(cursorCliente.getColumnIndex(Cliente.FGFORMAPAG)));
											cliente.setNrprazomedio(cursorCliente.getInt(cursorCliente.getColumnIndex(Cliente.NRPRAZOMEDIO)));
											cliente.setPcdesconto(cursorCliente.getDouble(cursorCliente.getColumnIndex(Cliente.VLDESCONTO)));
											cliente.setPcbonificacao(cursorCliente.getDouble(cursorCliente.getColumnIndex(Cliente.VLBONIFICACAO)));
											//Enderecos do cliente
											setMenssagemStatus("Verificando endereços cadastrados...");
											// Same reuse as cursorCliente: the previous order's
											// address cursor is closed first.
											db.closeCursor(cursorEnd);
											SQLiteDatabase dbEndereco = db.getReadableDatabase();
											dbEndereco.beginTransaction();
											// Addresses are filtered by the order's local client
											// code and ordered by address code. No rows leave
											// listaEnderecos null.
											cursorEnd = dbEndereco.query(Endereco.TABELA, 
													null, 
													Cliente.CODIGO+"="+String.valueOf(cdCliente), 
													null, null, null, Endereco.CODIGO);
											dbEndereco.setTransactionSuccessful();
											db.endTransaction(dbEndereco);
											if (cursorEnd.getCount() != 0){
												cursorEnd.moveToFirst(); 
												listaEnderecos = new ArrayList<Endereco>();
												do{
													Endereco endereco = BeanFactory.createEndereco();
													
													endereco.setCdendereco(cursorEnd.getInt(cursorEnd.getColumnIndex(Endereco.CODIGO)));
													endereco.setCdenderecoerp(cursorEnd.getInt(cursorEnd.getColumnIndex(Endereco.CDENDERECOERP)));
													endereco.setFgativo(cursorEnd.getInt(cursorEnd.getColumnIndex(Endereco.ATIVO)));
													endereco.setIdcep(cursorEnd.getString(cursorEnd.getColumnIndex(Endereco.IDCEP)));
													endereco.setNmendereco(cursorEnd.getString(cursorEnd.getColumnIndex(Endereco.NMENDERECO)));
													endereco.setNrnumero(cursorEnd.getInt(cursorEnd.getColumnIndex(Endereco.NRNUMERO)));
													endereco.setNmcomplemento(cursorEnd.getString(cursorEnd.getColumnIndex(Endereco.NMCOMPLEMENTO)));
													endereco.setBairro(cursorEnd.getString(cursorEnd.getColumnIndex(Endereco.NMBAIRRO)));
													endereco.setCdestado(cursorEnd.getInt(cursorEnd.getColumnIndex(Endereco.CDESTADO)));
													endereco.setCdcidade(cursorEnd.getInt(cursorEnd.getColumnIndex(Endereco.CDCIDADE)));
													endereco.setFgprincipal(cursorEnd.getInt(cursorEnd.getColumnIndex(Endereco.FGPRINCIPAL)));
													endereco.setFgcobranca(cursorEnd.getInt(cursorEnd.getColumnIndex(Endereco.FGCOBRANCA)));
													endereco.setFgcorrespondencia(cursorEnd.getInt(cursorEnd.getColumnIndex(Endereco.FGCORRESPONDENCIA)));
													endereco.setFgentrega(cursorEnd.getInt(cursorEnd.getColumnIndex(Endereco.FGENTREGA)));
													endereco.setNmcontato(cursorEnd.getString(cursorEnd.getColumnIndex(Endereco.NMCONTATO)));
													endereco.setNmmail(cursorEnd.getString(cursorEnd.getColumnIndex(Endereco.NMMAIL)));
													endereco.setIdfone(cursorEnd.getString(cursorEnd.getColumnIndex(Endereco.IDFONE)));
													endereco.setIdfax(cursorEnd.getString(cursorEnd.getColumnIndex(Endereco.IDFAX)));
													endereco.setIdcelular(cursorEnd.getString(cursorEnd.getColumnIndex(Endereco.IDCELULAR)));
													endereco.setTpendereco(cursorEnd.getInt(cursorEnd.getColumnIndex(Endereco.FGENDERECO)));
													
													listaEnderecos.add(endereco);
												}while(cursorEnd.moveToNext());
											}else{
												listaEnderecos = null;
											}
										}else{
											cliente = null; listaEnderecos = null;
										}
										
										// The file name is the formatted seller code, a dash, the
										// formatted order id and ".xml". Two orders with the same
										// id for the same seller would overwrite each other's
										// file.
										File temp = Utils.getTempDir();
										String nmArquivo = codVendedorLogado+"-"+
												Utils.fixString(String.valueOf(idPedido), false, "0", 5)+".xml";
										File arquivo;
										// In export mode the directory is created when missing.
										// Otherwise files go to the app temp directory, where the
										// upload step deletes them after sending.
										if (localPedidosExporta != null){
											if (!localPedidosExporta.exists()){
												localPedidosExporta.mkdirs();
											}
											arquivo = new File(localPedidosExporta, nmArquivo);
										}else{
											arquivo = new File(temp, nmArquivo);
										}
										
										// The stream is opened before the order type lookup. It is
										// closed on both the success and the failure path of the
										// XML write.
										OutputStream is = new FileOutputStream(arquivo);
										
										//Tipo do pedido gravado no xml
										String txt = "2";
										// The type code written into the XML defaults to "2". It
										// becomes "5" for a type named Carga, and "6" for a type
										// named Devolução whose FGMOVESTOQUE is 1. Any other name,
										// a missing type or a failed lookup keeps "2". For
										// example, Devolução with flag 0 gives "2".
										SQLiteDatabase dbTipo = null;
										Cursor c2 = null;
										try{
											dbTipo = db.getReadableDatabase();
											dbTipo.beginTransaction();
											// The name comparison ignores case, so "carga" and
											// "CARGA" both give "5".
											c2 = dbTipo.query(TipoPedido.TABELA, new String[] { TipoPedido.NOME, TipoPedido.FGMOVESTOQUE },
													TipoPedido.CODIGO+"="+String.valueOf(pedido.getCdTipoPedido()), null, null, null, null);
											if(c2.getCount() != 0){
												c2.moveToNext();
												String nome = c2.getString(0);
												int fgMovimentaEstoque = c2.getInt(1);
												
												if("Carga".equalsIgnoreCase(nome))
													txt = "5";
												else if ("Devolução".equalsIgnoreCase(nome) && fgMovimentaEstoque == 1)
												{
													txt = "6";
												}
												else
													txt = "2";
											}
											else
											{
												txt = "2";
											}
											dbTipo.setTransactionSuccessful();
										}catch(final Exception e){
											Log.e(ReadWriteXMLObject.TAG, e.getMessage(), e);
										}finally{
											db.closeCursor(c2);
											db.endTransaction(dbTipo);
										}
										
										try{
											// The fantasy name comes from the map built at the
											// start. It is null when the client was not loaded,
											// for example because the client belongs to another
											// seller.
											String idFantasia = mapIdFantasia.containsKey(cdCliente)
													? mapIdFantasia.get(cdCliente) : null;
											readWriteXMLObject.writeNewXml(pedido, listaFormaPgtoPedido, listaItens, cliente, listaEnderecos, is, idFantasia, txt);
											// An order is registered for upload and status change
											// only after its XML was written without an exception.
											listaArquivosEnviar.put(cdPedido, arquivo);
											listaIdPedidos.put(cdPedido, pedido.getIdPedido());
											is.flush();
											is.close();
										}catch(final Exception e){
											// On a write failure, it sets the payment-condition
											// message and deuErro, closes the stream and rethrows.
											// The per-order handler then logs the error, and the
											// order keeps its current flag.
											msgErro = "Falha ao gerar o pedido. Verifique condição de pagamento";
											deuErro = true;
											is.close();
											throw e;
										}
									}catch(final Throwable e){
										// Logs and swallows any error of this order, so the loop
										// continues with the next row.
										Log.e(TAG, e.getMessage(), e);
									}finally{
										// The items cursor is closed once per order, whether the
										// order succeeded or not.
										db.closeCursor(cursorItens);
									}
								}while(c.moveToNext());
								
								// The status text reflects the mode: sending for a normal sync,
								// retransmitting for an explicit list without a directory,
								// exporting for an explicit list with a directory.
								if (cdPedidos == null)
									setMenssagemStatus("Enviando os pedidos...");
								else if (localPedidosExporta == null)
									setMenssagemStatus("Retransmitindo os pedidos...");
								else
									setMenssagemStatus("Exportando os pedidos...");
							}
							
							//Enviar os arquivos gerados
							ArrayList<Integer> listaNaoEnviados = new ArrayList<Integer>();
							// Uploads happen only in normal sync mode. The map is iterated in
							// HashMap order, not in query order.
							if ((localPedidosExporta == null) && (email == null)){
								for (Integer cdPedido : listaArquivosEnviar.keySet()) {
									File arquivo = listaArquivosEnviar.get(cdPedido);
									try{
										if (arquivo.exists()){
											long tamanho = 0;
											int tentativas = 3;
											// Each file gets up to 3 attempts and stops once the
											// remote size is non-zero. A failed upload uses up one
											// attempt. HTTPFiles counts a successful put as done
											// (size 1). The other transports check the remote
											// size, where 0 retries and -1 ends the attempts at
											// once.
											while ((tamanho == 0) && (tentativas > 0)){
												if (!listaIdPedidos.containsKey(cdPedido))
													setMenssagemStatus("Enviando o pedido");
												else
													setMenssagemStatus("Enviando o pedido "+listaIdPedidos.get(cdPedido)+"...");
												
												// The same transport precedence as during setup
												// decides which client uploads the file.
												boolean enviado;
												if (fgUtilizaHttp)
													enviado = httpFiles.put(arquivo);
												else if (fgUtilizaHttpFtp)
													enviado = connHTTP.put("Export", arquivo.getName(), arquivo);
												else
													enviado = conn.enviarArquivo("export/", arquivo);
												
												if (!enviado){
													listaNaoEnviados.add(cdPedido);
													msgErro = "Alguns pedidos não puderam ser enviados.";
													deuErro = true;
													tentativas--;
													continue;
												}
												
												// HTTPFiles has no size check here, so a successful
												// put alone ends the loop.
												if (fgUtilizaHttp){
													tamanho = 1;
													continue;
												}
												
												//Conferir o arquivo enviado
												if (fgUtilizaHttpFtp)
													tamanho = connHTTP.fileSize("Export", arquivo.getName());
												else
													tamanho = conn.tamanhoArquivo("export/", arquivo.getName());
												tentativas--;
												// A size of -1 means the check itself failed.
												// Attempts are set to 0 so the file is treated as
												// not sent.
												if (tamanho == -1){
													Log.e(TAG, "Erro ao verificar o tamanho do arquivo do pedido no ftp");
													tentativas = 0;
												}
											}
											
											// For the HTTPFTPData and FTP transports, a final size
											// of 0 or -1 marks the order as not sent. The possibly
											// partial remote file is then deleted.
											if ((!fgUtilizaHttp) && ((tamanho == 0) || (tamanho == -1))){
												listaNaoEnviados.add(cdPedido);
												if (fgUtilizaHttpFtp)
													connHTTP.delete("Export", arquivo.getName());
												else
													conn.deletarArquivo("export/"+arquivo.getName());
												msgErro = "Alguns pedidos não puderam ser enviados.";
												deuErro = true;
											}
											// The local file is deleted after every upload cycle,
											// sent or not. A retry rebuilds it on the next run.
											arquivo.delete();
										}
									}catch(final Exception e){
										Log.e(TAG, e.getMessage(), e);
										listaNaoEnviados.add(cdPedido);
										deuErro = true;
										msgErro = "Alguns pedidos não puderam ser enviados.";
										arquivo.delete();
									}
								}
								
								// Failed orders leave the map, so their FGPROCERP stays at 1 and
								// the next sync picks them up again.
								for (int i = 0; i < listaNaoEnviados.size(); i++) {
									listaArquivosEnviar.remove(listaNaoEnviados.get(i));
								}
							}
							
							// In email mode, nothing is uploaded or deleted. The written files
							// stay on disk and are exposed through filesToSendByEmail.
							if (email != null){
								filesToSendByEmail = new ArrayList<File>(listaArquivosEnviar.values());
							}
							
							//Alterar o status dos pedidos enviados
							for (Integer cdPedido : listaArquivosEnviar.keySet()) {
								SQLiteDatabase writableDatabase = null;
								try{
									writableDatabase = db.getWritableDatabase();
									writableDatabase.beginTransaction();
									
									Pedido pedido = BeanFactory.createPedido();
									// A fresh bean is used, so the update writes the content
									// values of a new Pedido with fgProcErp 2 rather than the
									// order read earlier.
									pedido.setFgProcErp(2);
									writableDatabase.update(Pedido.TABELA,
											pedido.getAsContentValues(),
											Pedido.CDPEDIDO + "="+cdPedido, null);
									
									writableDatabase.setTransactionSuccessful();
								}catch(final Exception e){
									Log.e(TAG, e.getMessage(), e);
								}finally{
									db.endTransaction(writableDatabase);
								}
							}
						}
						
						// Returns from the ERP are fetched only in a full normal sync: no explicit
						// list, no export directory and no email.
						if ((cdPedidos == null) && (localPedidosExporta == null) && (email == null)){
							setMenssagemStatus("Verificando pedidos processados pelo ERP...");
							ArrayList<File> arquivosRetorno = new ArrayList<File>();
							SQLiteDatabase readableDatabase = null;
							Cursor cursorRet = null;
							try{
								readableDatabase = db.getReadableDatabase();
								readableDatabase.beginTransaction();
								// The returns are searched for orders with FGPROCERP 2, limited to
								// the logged seller when fgVendedor is 1.
								String query = "";
								if (fgVendedor == 1){
									query = " AND "+Pedido.CDVENDEDOR+"="+codVendedorLogado2;
								}
								//Buscar os pedidos ja exportados
								cursorRet = readableDatabase.query(Pedido.TABELA, 
										new String[]{
												Pedido.CDVENDEDOR,
												Pedido.IDPEDIDO
										},
										Pedido.FGPROCERP+"=2"+query, null, null, null, null);
								// With no sent orders, nothing is listed or downloaded and
								// arquivosRetorno stays empty.
								if (cursorRet.getCount() != 0){
									cursorRet.moveToFirst();
									File temp = Utils.getTempDir();
									JSONArray listaArquivosHttp = null;
									Map<String, FTPFile> listaArquivosFtp = null;
									// The remote Carregados folder of the active transport is
									// listed once. Each order name is then checked against this
									// listing.
									if (fgUtilizaHttp)
										listaArquivosHttp = httpFiles.ls("export/Carregados");
									else if (!fgUtilizaHttpFtp)
										listaArquivosFtp = conn.listarArquivos("export/Carregados/");
									else
										listaArquivosHttp = connHTTP.ls("Carregados");
									
									do{
										// Column 0 is the seller code and column 1 the order id.
										// The expected return name is the formatted seller code, a
										// dash, the formatted order id and ".xml".
										String txtCdpedido = Utils.fixString(String.valueOf(cursorRet.getInt(0)), false, "0", 5);
										String idVendedor = cursorRet.getString(1);
										
										String nameRet = txtCdpedido+"-"+Utils.fixString(idVendedor, false, "0", 5)+".xml";
										File arquivoRet = new File(temp.getAbsoluteFile()+File.separator+nameRet);
										
										//Procura o arquivo no servidor
										boolean found = (listaArquivosFtp != null) && listaArquivosFtp.containsKey(nameRet);
										
										// A name missing from both listings only removes any old
										// local copy. Otherwise the file is downloaded through the
										// active transport.
										if((!found) && ((listaArquivosHttp==null) || (!connHTTP.lsConstainsFile(listaArquivosHttp, nameRet)))){
											if (arquivoRet.exists()) arquivoRet.delete();
										}else{
											boolean obtido;
											if (fgUtilizaHttp)
												obtido = httpFiles.get("export/Carregados", nameRet, arquivoRet);
											else if (fgUtilizaHttpFtp)
												obtido = connHTTP.get(arquivoRet, "Carregados/", nameRet);
											else
												obtido = conn.obterArquivo(arquivoRet, "export/Carregados/"+nameRet);
											
											// A file is kept for processing only when the download
											// reported success and the local file exists and is
											// non-empty. Empty files are deleted.
											if (obtido){
												if (arquivoRet.exists()){
													if (arquivoRet.length() > 0){
														arquivosRetorno.add(arquivoRet);
													}else{
														//Remover arquivo zerado
														arquivoRet.delete();
													}
												}
											}else if (arquivoRet.exists()){
												arquivoRet.delete();
											}
										}
									}while(cursorRet.moveToNext());
								}
								readableDatabase.setTransactionSuccessful();
							}catch(final Exception e){
								Log.e(TAG, e.getMessage(),e);
							}finally{
								db.closeCursor(cursorRet);
								db.endTransaction(readableDatabase);
							}
							
							//Atualizar os pedidos com os retornos do ERP
							for (File arquivoRet : arquivosRetorno) {
								// Each return file is applied in its own write transaction. Any
								// exception, including "Erro no xml", skips
								// setTransactionSuccessful and the remote delete, so the file is
								// still on the server for the next run.
								SQLiteDatabase writableDatabase = null;
								try{
									writableDatabase = db.getWritableDatabase();
									writableDatabase.beginTransaction();
									
									// The parsed result is a 2D array. Row 0 holds the order and
									// its items, and row 1 holds the client and its addresses.
									Object[][] pedidoXml = readWriteXMLObject.getPedidoXml(arquivoRet);
									Pedido pedido = (Pedido) pedidoXml[0][0];
									setMenssagemStatus("Analisando o pedido "+pedido.getIdPedido());
									Cliente cliente = (Cliente) pedidoXml[1][0];
									
									if (cliente != null){
										int fgImport = Utils.getIntColuna(db, cliente.getCdclienteerp(),
												Cliente.TABELA, Cliente.FGIMPORT, Cliente.CDCLIENTEERP);
										int cdClienteLocal = Utils.getIntColuna(db, cliente.getCdclienteerp(),
												Cliente.TABELA, Cliente.CODIGO, Cliente.CDCLIENTEERP);
										// Looks up the local fgImport and local code of the client
										// with this ERP code, and any order linked to that local
										// client. When fgImport is below 3 and no order was found
										// (0), the client and its addresses with that ERP code are
										// deleted before the update.
										int cdPedidoCliente = Utils.getIntColuna(db, cdClienteLocal,
												Pedido.TABELA, Pedido.CDPEDIDO, Pedido.CDCLIENTE);
										//Remove o cliente e seus enderecos pelo codigo do ERP quando nao ha pedido vinculado
										if ((fgImport < 3) && (cdPedidoCliente == 0)){
											writableDatabase.delete(Endereco.TABELA,
													Endereco.CDCLIENTEERP+"="+cliente.getCdclienteerp(), null);
											writableDatabase.delete(Cliente.TABELA,
													Cliente.CDCLIENTEERP+"="+cliente.getCdclienteerp(), null);
										}
										// If the client row with the XML's local code has fgImport
										// 5, the bean's fgImport becomes 2 before the client row
										// is updated by its code.
										if (Utils.getIntColuna(db, cliente.getCodigo(), Cliente.TABELA,
												Cliente.FGIMPORT, Cliente.CODIGO) == 5){
											cliente.setFgimport(2);
										}
										writableDatabase.update(Cliente.TABELA, cliente.getAsContentValues(),
												Cliente.CODIGO+"="+cliente.getCodigo(), null);
									}
									
									@SuppressWarnings("unchecked")
									ArrayList<Endereco> listaEnderecos = (ArrayList<Endereco>) pedidoXml[1][1];
									// Each returned address is stamped with the client's ERP code
									// and updated by its address code.
									if (listaEnderecos != null){
										for (int i = 0; i < listaEnderecos.size(); i++) {
											Endereco endereco = listaEnderecos.get(i);
											endereco.setCdclienteerp(cliente.getCdclienteerp());
											writableDatabase.update(Endereco.TABELA, endereco.getAsContentValues(),
													Endereco.CODIGO+"="+endereco.getCdendereco(), null);
										}
									}
									
									// The order is accepted only when the XML carries both the ERP
									// order code and the ERP order id. It is then set to FGPROCERP
									// 3, otherwise the whole file is rejected.
									if (pedido.getAsContentValues().containsKey(Pedido.CDPEDIDOERP)
											&& pedido.getAsContentValues().containsKey(Pedido.IDPEDIDOERP)){
										pedido.setFgProcErp(3);
										pedido.getUserUpdate();
										writableDatabase.update(Pedido.TABELA, pedido.getAsContentValues(),
												Pedido.CDPEDIDO+"="+String.valueOf(pedido.getCdPedido()), null);
									}else{
										throw new Exception("Erro no xml");
									}
									
									@SuppressWarnings("unchecked")
									ArrayList<PedidoProd> listaItens = (ArrayList<PedidoProd>) pedidoXml[0][1];
									for (int i = 0; i < listaItens.size(); i++) {
										PedidoProd itemPedido = listaItens.get(i);
										itemPedido.getUserUpdate();
										writableDatabase.update(PedidoProd.TABELA, itemPedido.getAsContentValues(),
												PedidoProd.CODIGO+"="+String.valueOf(itemPedido.getCodigo()), null);
									}
									
									// Items are updated by their codes after the order update, and
									// the transaction is marked successful only once all of these
									// writes are done.
									writableDatabase.setTransactionSuccessful();
									
									//Remover o arquivo de retorno do servidor
									String name = arquivoRet.getName();
									boolean naoRemovido = true;
									int tentativa = 0;
									// Removing the processed file from the server gets up to 5
									// attempts. Each failed attempt shows its attempt number.
									while (naoRemovido && (tentativa < 5)){
										boolean removido;
										if (fgUtilizaHttp)
											removido = httpFiles.rm("export/Carregados", name);
										else if (fgUtilizaHttpFtp)
											removido = connHTTP.delete("Carregados/", name);
										else
											removido = conn.deletarArquivo("export/Carregados/"+name);
										naoRemovido = !removido;
										tentativa++;
										if (naoRemovido){
											setMenssagemStatus("Tentando remover o arquivo "+name+"... Tentativa: "+String.valueOf(tentativa));
										}
									}
									
									// The local copy is deleted only when the remote delete
									// worked. Otherwise the run shows a message and pauses 3
									// seconds before moving to the next file.
									if (!naoRemovido){
										if (arquivoRet.exists())
											arquivoRet.delete();
									}else{
										Log.i(TAG, "Nao foi possível remover o arquivo "+name+" do ftp.");
										setMenssagemStatus("Não foi possível remover o arquivo "+name+" do FTP");
										Thread.sleep(3000L);
									}
								}catch(final Exception e){
									Log.e(TAG, "Falha ao processar o pedido "+arquivoRet.getName());
									Log.e(TAG, e.getMessage(), e);
								}finally{
									db.endTransaction(writableDatabase);
								}
							}
						}
						
						// NF-e XML upload runs in every normal sync, including retransmission of
						// an explicit list. Only the export and email modes skip it.
						if ((localPedidosExporta == null) && (email == null)){
							//Enviar os arquivos XML das NF-e para o servidor
							setMenssagemStatus("Verificando NF-e disponíveis...");
							EntityManager em = new EntityManager(db);
							Cursor cursorNfe = null;
							try{
								// Picks orders that are not excluded and have an NFeMail record
								// whose FGXMLENVIADOERP is 2.
								cursorNfe = em.getCursor(
										Pedido.TABELA + " P INNER JOIN " + NFeMail.TABELA + " NFE ON P."+ Pedido.CDPEDIDO+"=NFE."+NFeMail.CDPEDIDO,
										new String[]{
												"P."+Pedido.CDVENDEDOR,
												"P."+Pedido.IDPEDIDO,
												"P."+Pedido.CDPEDIDO,
												"P."+Pedido.CDEMPRESA
										},
										"P."+Pedido.FGEXCLUIDO+"!=1 AND NFE."+NFeMail.FGXMLENVIADOERP+"=2");
								
								if (cursorNfe.getCount() != 0){
									cursorNfe.moveToFirst();
									
									// One NFeWs is built from the company of the first row and
									// reused for every row of this run.
									NFeWs nFeWs = new NFeWs(cursorNfe.getInt(3));
									
									do {
										int cdVendedor = cursorNfe.getInt(0);
										String idPedido = cursorNfe.getString(1);
										int cdpedido = cursorNfe.getInt(2);
										// A null key skips the order without changing its record,
										// so it is tried again on the next run.
										String chave = nFeWs.getNFeChave(cdVendedor, idPedido);
										if (chave != null){
											NFeMail nFeMail = new NFeMail();
											// The XML is fetched only when an NFeMail record
											// exists for the order and its process code equals
											// 100.
											if (nFeMail.findByCdpedido(cdpedido) && (nFeMail.getFgcodprocesso() == 100)){
												String xmlOK = nFeWs.getNFeXML(chave);
												if (xmlOK != null){
													String txtCdvendedor = Utils.fixString(String.valueOf(cdVendedor), false, "0", 5);
													// The NF-e file is named after the formatted seller
													// code and the raw order id.
													File arquivoXML = new File(Utils.getTempDir(), txtCdvendedor + "-" + idPedido + ".xml");
													BufferedWriter writeXML = new BufferedWriter(new FileWriter(arquivoXML));
													try{
														writeXML.write(xmlOK);
													}finally{
														writeXML.close();
													}
													
													//Enviar o arquivo para o servidor
													boolean xmlEnviado;
													if (fgUtilizaHttp)
														xmlEnviado = httpFiles.put("nfe", arquivoXML);
													else if (fgUtilizaHttpFtp)
														xmlEnviado = connHTTP.put("nfe/", arquivoXML.getName(), arquivoXML);
													else
														xmlEnviado = conn.enviarArquivo("nfe/", arquivoXML);
													
													// Marking the record as sent (flag 1) depends on the
													// upload and on the result of NFeWs.saveXml; a failed
													// upload is tried again on the next run.
													if (NFeWs.saveXml(arquivoXML, cdpedido) && xmlEnviado){
														//Atualizar o registro
														nFeMail.setFgxmlenviadoerp(1);
														em.update(NFeMail.TABELA, nFeMail.getAsContentValues(), NFeMail.CDNFEMAIL+"="+nFeMail.getCdnfemail());
													}
												}
											}
										}
									}while (cursorNfe.moveToNext());
								}
							}catch(final Throwable e){
								Log.e(TAG, e.getMessage(), e);
							}finally{
								db.closeCursor(cursorNfe);
							}
						}
						
						// Flex cleanup runs in every mode once the earlier steps did not throw.
						setMenssagemStatus("Verificando créditos flex...");
						Utils.limparFlex(db);
					}catch(Exception e){
						Log.e(TAG, e.getMessage(), e);
						erroSincronizar = true;
					}finally{
						// Only an FTP session is closed. The HTTP transports have no session to
						// end here.
						if((conn != null) && (!fgUtilizaHttp)){
							try{
								setMenssagemStatus("Desconectando do Servidor...");
								conn.desconectar();
							}catch(final Exception e){
								Log.e(TAG, e.getMessage(), e);
							}
						}
						
						db.closeCursor(cursorCliente);
						db.closeCursor(cursorEnd);
						db.closeCursor(c);
						
						// In email mode, aoFinalizar always receives null. Otherwise an unexpected
						// exception wins over deuErro, and deuErro wins over the success message.
						if (email == null){
							if (erroSincronizar){
								aoFinalizar("Erro ao sincronizar dados.");
							}else if(deuErro){
								aoFinalizar(msgErro);
							}else{
								aoFinalizar("Processo terminado com sucesso!");
							}
						}else{
							aoFinalizar(null);
						}
					}
				}catch(Exception e){
					// Reached by errors outside the sync body, such as an unparsable
					// fgVendedorFuncao or a failing connection setup.
					Log.e(TAG, e.getMessage(), e);
					aoFinalizar("Ocorreu um erro durante o processo.");
				}finally{
					// Resumes the TimeOut paused at the start, on every exit path of the thread.
					if(timeout.isPausado())
						timeout.continuar();
				}
			}
		};
		
		// Returns at once; results arrive only through the callbacks and the email fields.
		t.start();		
	}
	
	/**
	 * Stores the flag passed in; the worker thread does not read it.
	 */
	public void setExporteClientes(boolean exporteClientes) {
		this.exporteClientes = exporteClientes;
	}
	
	/**
	 * The worker thread reads this flag when it reaches order generation, so set it before calling
	 * enviarPedidos.
	 */
	public void setExportePedidoDeVenda(boolean exportePedidoDeVenda) {
		this.exportePedidoDeVenda = exportePedidoDeVenda;
	}
}
