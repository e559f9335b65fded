/*
 * Exports unsent customer history records from the local SQLite database as one XML file each,
 * uploads them by HTTP, by an HTTP-backed FTP configuration or by plain FTP, and marks the records
 * whose upload is confirmed. It then deletes server copies from a "Carregados" folder for records
 * whose flag is 2 and marks those as processed. Subclasses supply setMenssagemStatus for progress
 * text and aoFinalizar for the closing message, both called from the worker thread that
 * enviarHistoricosClientes starts. The shared TimeOut is paused while that thread runs and resumed
 * when it ends.
 */
package br.com.cyrefen.importexportdados;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.HisCliente;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.bean.xml.HisClienteXMLObject;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.utils.PersistMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract so that the caller decides how progress and final messages reach the user; everything
 * else runs inside enviarHistoricosClientes.
 */
public abstract class HisClienteSincronizarFTP {

	private Context context;
	public static String TAG = "HisClienteSincronizarFTP";

	private boolean exporteTppedido = true;
	private boolean exporteClientes = true;
	/**
	 * When true, the stage that generates, uploads and marks histories runs; the later stage that
	 * checks histories processed by the ERP runs either way.
	 */
	private boolean exportePedidoDeVenda = true;

	/**
	 * Singleton obtained from the context, paused during a run so the transfer is not cut short by
	 * it.
	 */
	private TimeOut timeout;

	private DataBaseManager db = null;

	/**
	 * Keeps db for every query and update made by the worker thread.
	 */
	public HisClienteSincronizarFTP(Context context, File rootDir,
			DataBaseManager db) {
		this.context = context;
		this.timeout = TimeOut.getInstancia(this.context);
		this.db = db;

	}

	/**
	 * Called repeatedly from the background thread, and also from the FTP connection through its
	 * forwarding callback, so implementations that touch Android views must move to the UI thread
	 * themselves.
	 */
	public abstract void setMenssagemStatus(String msg);

	/**
	 * Receives either the success text or the last warning message set during the run; the FTP
	 * connection can also call it through aoFinalizarConn.
	 */
	public abstract void aoFinalizar(final String msg);

	/***
	 * Este método envia o Historicos do Cliente dos Representantes através de
	 * uma Thread de forma assincrona.
	 * 
	 */

	public void enviarHistoricosClientes() {

		(new Thread() {
			public void run() {
				setMenssagemStatus("Iniciando o processo...");
				String msg = "Erro no processo";
				Cursor cursorPedidosNaoEnviados = null;

				boolean houveAviso = false;
				boolean expt = true;

				// Pauses only if not already paused; the outer finally resumes it whenever it is
				// paused at exit, including after the early return.
				if (!timeout.isPausado())
					timeout.pausar();

				FTPDataConnection conn = null;
				FTPData ftp = null;
				HTTPFTPData httpFTP = null;
				boolean usaHTTP = false;
				boolean usaHttpFTP = false;
				HTTPFiles httpData = null;
				String codPessoaVend = "";
				int tipoPessoa = 1;
				try {
					String filtroFields = "";
					Map<Integer, File> mapPedidos = new HashMap<Integer, File>();
					int fgVendedor = Vendedor.FGFUNCAO_VENDEDOR;
					int filtraVendedor = 0;
					// A logged user code other than "0" enables the vendor filter only when
					// codVendedorLogado is non-blank and fgVendedorFuncao equals
					// FGFUNCAO_VENDEDOR; for example vendor "12" with the seller function adds
					// CDVENDEDOR=12 to the queries. A missing fgVendedorFuncao makes parseInt
					// throw, which reaches the outer catch.
					if (!"0".equals(System.getProperty("codUsuarioLogado"))) {
						codPessoaVend = System.getProperty("codVendedorLogado");
						tipoPessoa = Integer.parseInt(System
								.getProperty("fgVendedorFuncao"));
						filtraVendedor = (codPessoaVend != null
								&& !codPessoaVend.trim().isEmpty() && tipoPessoa == fgVendedor) ? 1
								: 0;
					} else {
						codPessoaVend = "";
						filtraVendedor = 0;
					}

					AdmData admData = new AdmData();
					admData.loadPropertiesSystem(db);
					PersistMap storage = new PersistMap(db);

					// Transport is chosen once: HTTP when fgUtilizaHttp is 1, otherwise an FTP
					// connection object is built and HTTPFTPData is tried first.
					usaHTTP = (admData.getFgUtilizaHttp() == 1);

					if (usaHTTP) {
						httpData = new HTTPFiles(admData.getHttpDir(),
								admData.getHttpUid(), admData.getHttpUrl());
					} else {
						// Anonymous subclass that forwards connection status and completion
						// messages to this object's callbacks.
						conn = new FTPDataConnection(admData) {

							@Override
							public void setMenssagemStatusConn(String msg) {
								HisClienteSincronizarFTP.this.setMenssagemStatus(msg);
							}

							@Override
							public void aoFinalizarConn(String msg) {
								HisClienteSincronizarFTP.this.aoFinalizar(msg);
							}

						};

						httpFTP = new HTTPFTPData();
						// A null result means the HTTP-backed configuration loaded and no FTP
						// login is made; a non-null message is logged and the code falls back to a
						// plain FTP login.
						String msgAux = httpFTP.loadConfig(storage);
						if (msgAux != null) {
							Log.w(SincronizarFTP.TAG, msgAux);
							if (admData.getFtpEndereco() == null
									&& admData.getFtpEndereco2() == null) {
								aoFinalizar("Um acesso para envio dos pedidos deve ser configurado.");
								expt = false;
							}

							ftp = conn.connectLogin();
							if (ftp == null)
								expt = false;

						} else {
							usaHttpFTP = true;
						}
					}

					// Returns before the inner try, so the inner finally with its aoFinalizar call
					// does not run; only the timeout is resumed.
					if (!expt)
						return;

					try {
						HisClienteXMLObject hisClienteXMLObject = new HisClienteXMLObject();

						if (exportePedidoDeVenda == true) {
							setMenssagemStatus("Verificando os históricos...");
							// Maps client code to its fantasy name for the XML; a client missing
							// here passes null as the name to writeNewXml.
							Map<Integer, String> mapNomeCliente = new HashMap<Integer, String>();
							SQLiteDatabase dbRead = null;
							Cursor cursorAux = null;
							try {

								dbRead = db.getReadableDatabase();
								// A failure here is only logged, leaving the name map partial, and
								// the export still continues.
								dbRead.beginTransaction();

								cursorAux = dbRead.query(Cliente.TABELA,
										new String[] { Cliente.CODIGO,
												Cliente.IDFANTASIA },
										(filtraVendedor != 0 ? Cliente.CDVENDEDOR
												+ "=" + codPessoaVend : null),
										null, null, null, null);
								if (cursorAux.getCount() != 0) {
									cursorAux.moveToFirst();
									do {
										mapNomeCliente.put(
												cursorAux.getInt(0),
												cursorAux.getString(1));
									} while (cursorAux.moveToNext());
								}
								dbRead.setTransactionSuccessful();
							} catch (Exception e) {
								Log.e(TAG, e.getMessage(), e);
							} finally {
								db.closeCursor(cursorAux);
								db.endTransaction(dbRead);
							}
							// Uses the HIS alias because the next query joins the history table
							// with the client table.
							filtroFields = (filtraVendedor != 0 ? " AND HIS."
									+ HisCliente.CDVENDEDOR + "="
									+ codPessoaVend : "");

							dbRead = db.getReadableDatabase();
							dbRead.beginTransaction();
							// The inner join supplies the ERP client code, so histories without a
							// matching client row are not exported.
							cursorPedidosNaoEnviados = dbRead.query(HisCliente.TABELA + " HIS"
									+ " JOIN " + Cliente.TABELA + " CLI"
									+ " ON " + "HIS." + HisCliente.CDCLIENTE
									+ " = " + "CLI." + Cliente.CODIGO,
									new String[] { "HIS." + HisCliente.CODIGO,
											"HIS." + HisCliente.CDCLIENTE,
											"HIS." + HisCliente.CDEMPRESA,
											"HIS." + HisCliente.CDHISMOTIVO,
											"HIS." + HisCliente.CDVENDEDOR,
											"HIS." + HisCliente.DTDATAHORA,
											"HIS." + HisCliente.DSOBSERVACAO,
											"CLI." + Cliente.CDCLIENTEERP },
									HisCliente.FGENVIADO
											+ "="
											+ String.valueOf(HisCliente.FGENVIADO_NAO_ENVIADO)
											+ filtroFields, null, null, null,
									null);

							// Verificando se existem históricos para serem
							// enviados.
							if (cursorPedidosNaoEnviados.getCount() != 0) {
								setMenssagemStatus("Gerando arquivo(s) do(s) Histórico(s)...");
								cursorPedidosNaoEnviados.moveToFirst();
								try {
									do {
										String nomeArq = null;
										File arqAux = null;
										HisCliente his;
										OutputStream out = null;
										try {
											his = BeanFactory.createHisCliente();
											his.setCodigo(cursorPedidosNaoEnviados.getInt(0));
											his.setCdcliente(cursorPedidosNaoEnviados.getInt(1));
											his.setCdempresa(cursorPedidosNaoEnviados.getInt(2));
											his.setCdhismotivo(cursorPedidosNaoEnviados.getInt(3));
											his.setCdvendedor(cursorPedidosNaoEnviados.getInt(4));
											his.setDtdatahora(cursorPedidosNaoEnviados.getLong(5));
											his.setDsobservacao(cursorPedidosNaoEnviados.getString(6));
											int cdClienteERP = cursorPedidosNaoEnviados.getInt(7);

											// Para cada histórico é gerado um
											// arquivo relacionado a ele.
											nomeArq = Utils.getTempDir()
													.getAbsolutePath()
													+ File.separator
													+ "h"
													+ Utils.fixString(
															String.valueOf(his
																	.getCdvendedor()),
															false, "0",
															5)
													+ "-"
													+ Utils.fixString(
															String.valueOf(his
																	.getCodigo()),
															false, "0",
															5) + ".xml";

											out = new FileOutputStream(
													arqAux = new File(
															nomeArq));
											hisClienteXMLObject
													.writeNewXml(
															cdClienteERP,
															his,
															mapNomeCliente.get(his
																	.getCdcliente()),
															out);
											// Registered before flush and close, so the catch
											// below deletes the file only when it had not been
											// registered yet.
											mapPedidos.put(his.getCodigo(),
													arqAux);
											out.flush();
											out.close();
										} catch (Exception e) {
											if (out != null) {
												try {
													out.close();
												} catch (Exception e2) {
													Log.e(TAG, e2.getMessage(), e2);
												}
											}
											if (arqAux != null && !mapPedidos.containsValue(arqAux))
												arqAux.delete();
											msg = "Falha ao gerar o arquivo.";
											houveAviso = true;
											// Rethrowing ends the loop at the first failing
											// record; files already written for earlier records
											// are still uploaded below.
											throw (e);
										}

									} while (cursorPedidosNaoEnviados.moveToNext() == true);
								} catch (Exception e) {
									Log.e(TAG, e.getMessage(), e);
								} finally {
									db.closeCursor(cursorPedidosNaoEnviados);
								}
								setMenssagemStatus("Enviando o(s) histórico(s)...");
							}

							// Ends the read transaction opened for the join; when the count was
							// zero the cursor stays open until the finally further down closes it.
							dbRead.setTransactionSuccessful();
							db.endTransaction(dbRead);

							ArrayList<Integer> listaRemover = new ArrayList<Integer>();
							if (usaHTTP == true)
								httpData.ls("export", true);

							for (int key : mapPedidos.keySet()) {
								File arq = mapPedidos.get(key);

								try {
									if (arq.exists()) {
										long tamanhoArquivo = 0;
										boolean status = false;
										// Up to three attempts per file. The loop ends on a
										// non-zero size, on -1, or when attempts run out; for
										// example a plain FTP upload that reports size 0 twice and
										// then 512 uses all three attempts and counts as sent.
										int tentativas = 3;
										do {
											setMenssagemStatus("Enviando o historico");
											// Tentando enviar o arquivo
											status = (usaHTTP == true ? httpData
													.put("export", arq)
													: ((usaHttpFTP == true && httpFTP != null) ? httpFTP
															.put("export/",
																	arq.getName(),
																	arq)
															: ftp.enviarArquivo(
																	"export/", arq)));

											// Pelo HTTP o envio com sucesso já
											// basta.
											if (usaHTTP == true && status == true) {
												// HTTP has no size check, so 100 is only a non-zero
												// marker that counts as success.
												tamanhoArquivo = 100;
												break;
											}

											// Verificando o tamanho do arquivo
											if (status == true) {
												tamanhoArquivo = (usaHTTP == true ? httpData
														.sizeCache(arq.getName())
														: ((usaHttpFTP == true && httpFTP != null) ? httpFTP
																.fileSize(
																		"export/",
																		arq.getName())
																: ftp.tamanhoArquivo(
																		"export/",
																		arq.getName())));
												tentativas--;
												if (tamanhoArquivo == -1) {
													Log.e(TAG,
															"Erro ao verificar o tamanho do arquivo do histórico no ftp");
													tentativas = 0;
												}
											} else {
												// Added once per failed attempt, so a key can appear
												// several times; removing it again from the map has
												// no effect.
												listaRemover.add(key);
												msg = "Alguns históricos não foram enviados.";
												houveAviso = true;
												tentativas--;
											}

										} while (!(tamanhoArquivo != 0
												|| tamanhoArquivo == -1 || tentativas <= 0));

										// Size 0 or -1 means the upload was not confirmed, so the
										// remote copy is removed and the record stays unsent for
										// the next run.
										if (tamanhoArquivo == 0
												|| tamanhoArquivo == -1) {

											listaRemover.add(key);

											// Apagar o arquivo enviado ao
											// servidor
											if (usaHTTP == true)
												httpData.rm("export", arq.getName());
											else if (usaHttpFTP == true
													&& httpFTP != null)
												httpFTP.delete("export/", arq.getName());
											else
												ftp.deletarArquivo("export/"
														+ arq.getName());

											msg = "Alguns históricos não puderam ser enviados.";
											houveAviso = true;
										}

										// The local temporary file is deleted whether or not the
										// upload succeeded.
										arq.delete();

									}
								} catch (Exception e) {
									Log.e(TAG, e.getMessage(), e);
									listaRemover.add(key);
									msg = "Alguns históricos não puderam ser enviados.";
									houveAviso = true;
									arq.delete();
								}
							}

							// Only keys left in mapPedidos are flagged as sent below.
							for (int key : listaRemover) {
								mapPedidos.remove(key);
							}

							SQLiteDatabase dbWrite = null;
							// One transaction per record, so a failed update affects only that
							// history.
							for (int key : mapPedidos.keySet()) {
								if (dbWrite == null)
									dbWrite = db.getWritableDatabase();
								try {
									dbWrite.beginTransaction();
									HisCliente his = BeanFactory.createHisCliente();
									his.setFgenviado(HisCliente.FGENVIADO_ENVIADO);

									dbWrite.update(HisCliente.TABELA,
											his.getAsContentValues(),
											HisCliente.CODIGO + "="
													+ String.valueOf(key), null);

									dbWrite.setTransactionSuccessful();
								} catch (Exception e) {
									Log.e(TAG, e.getMessage(), e);
								} finally {
									db.endTransaction(dbWrite);
								}
							}
						}

						setMenssagemStatus("Verificando históricos processados pelo ERP...");

						ArrayList<Integer> listaAtualizar = new ArrayList<Integer>();
						SQLiteDatabase dbRead = null;
						Cursor cursor = null;
						try {
							dbRead = db.getReadableDatabase();
							dbRead.beginTransaction();

							filtroFields = (filtraVendedor != 0 ? " AND "
									+ Pedido.CDVENDEDOR + "=" + codPessoaVend
									: "");
							cursor = dbRead
									.query(HisCliente.TABELA,
											new String[] {
													HisCliente.CDVENDEDOR,
													HisCliente.CODIGO },
											HisCliente.FGENVIADO + "=2"
													+ filtroFields, null, null,
											null, null);
							if (cursor.getCount() != 0) {
								cursor.moveToFirst();
								do {
									int cdvend = cursor.getInt(0);
									int cdhis = cursor.getInt(1);
									String nameArq = "h"
											+ Utils.fixString(
													String.valueOf(cdvend),
													false, "0", 5) + "-"
											+ Utils.fixString(
													String.valueOf(cdhis),
													false, "0", 5) + ".xml";
									// Each transport uses its own path for the Carregados folder.
									// A successful delete is taken as the ERP having loaded the
									// file, so only those records become processed.
									boolean del = usaHTTP ? httpData.rm("export/Carregados", nameArq)
											: (usaHttpFTP == true && httpFTP != null) ? httpFTP
											.delete("Carregados/", nameArq)
											: ftp.deletarArquivo("export/"
													+ "Carregados/" + nameArq);
									if (del)
										listaAtualizar.add(cdhis);
								} while (cursor.moveToNext() == true);
							}
							dbRead.setTransactionSuccessful();
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						} finally {
							db.closeCursor(cursor);
							db.endTransaction(dbRead);
						}

						setMenssagemStatus("Analizando os históricos...");

						SQLiteDatabase dbWrite = null;
						// Per-record transactions, as in the sent-flag loop above; a failure is
						// logged and the record is retried on a later run.
						for (int key : listaAtualizar) {

							if (dbWrite == null)
								dbWrite = db.getWritableDatabase();
							try {
								dbWrite.beginTransaction();
								HisCliente his = BeanFactory.createHisCliente();
								his.setFgenviado(HisCliente.FGENVIADO_PROCESSADO);
								dbWrite.update(HisCliente.TABELA,
										his.getAsContentValues(),
										HisCliente.CODIGO + "="
												+ String.valueOf(key), null);

								dbWrite.setTransactionSuccessful();
							} catch (Exception e) {
								Log.e(TAG, e.getMessage(), e);
							} finally {
								db.endTransaction(dbWrite);
							}
						}

					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						// Overrides any earlier warning, so the user sees only this message.
						msg = "Erro ao enviar os dados.";
						houveAviso = true;
					} finally {
						// Only a plain FTP session needs closing; the HTTP and HTTP-backed FTP
						// paths keep no connection here.
						if (ftp != null) {
							try {
								setMenssagemStatus("Desconectando do Servidor...");
								ftp.desconectar();
							} catch (Exception e) {
								Log.e(TAG, e.getMessage(), e);
							}
						}

						// Covers the paths where the history cursor was not closed above, such as
						// a zero count or an exception before the generation loop.
						db.closeCursor(cursorPedidosNaoEnviados);
						// msg holds whichever warning was set last, since each failure overwrites
						// it.
						if (houveAviso)
							aoFinalizar(msg);
						else
							aoFinalizar("Processo terminado com sucesso!");
					}

				} catch (Exception ex) {
					// Reached by failures before the export stage, such as a bad vendor property
					// or a configuration load error.
					Log.e(TAG, ex.getMessage(), ex);
					aoFinalizar("Ocorreu um erro durante o processo.");
				} finally {
					if (timeout.isPausado()) {
						timeout.continuar();
					}
				}

			}
		}).start();
	}

	public boolean isExporteTppedido() {
		return exporteTppedido;
	}

	public void setExporteTppedido(boolean exporteTppedido) {
		this.exporteTppedido = exporteTppedido;
	}

	public boolean isExporteClientes() {
		return exporteClientes;
	}

	public void setExporteClientes(boolean exporteClientes) {
		this.exporteClientes = exporteClientes;
	}

	/**
	 * Read by the worker thread when the export stage begins, so it must be set before
	 * enviarHistoricosClientes is called.
	 */
	public boolean isExportePedidoDeVenda() {
		return exportePedidoDeVenda;
	}

	public void setExportePedidoDeVenda(boolean exportePedidoDeVenda) {
		this.exportePedidoDeVenda = exportePedidoDeVenda;
	}

}
