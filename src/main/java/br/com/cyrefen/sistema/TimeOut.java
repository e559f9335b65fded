package br.com.cyrefen.sistema;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.ConfirmDialog;
import br.com.zenvatec.androidtools.SessionManager;

/**
 * Logoff automático por inatividade, um só para o aplicativo. Cada tela chama getInstancia(this)
 * ao abrir e reiniciar(this) a cada interação do usuário. Passados ADMDATA.TIMEOUTLOGOFF minutos
 * sem interação (0 = nunca), o SessionManager abre a tela de login (UserAutentication) com o
 * extra EXIT, e o login fecha as outras telas.
 *
 * O tempo é lido da ADMDATA no primeiro reiniciar de cada sessão (o do login), por isso uma
 * alteração em ConfigExtraNovo vale a partir do próximo login.
 */
public class TimeOut {

	public static final String TAG = "TimeOut";

	private static TimeOut instancia;

	private final SessionManager sessao;
	private final Handler handler;

	private volatile Context atualContext;
	/** O tempo da ADMDATA já foi lido para a sessão atual. */
	private boolean iniciado = false;
	/** A contagem está rodando no SessionManager (tempo maior que zero). */
	private volatile boolean ativo = false;
	private volatile boolean pausado = false;

	private AutoUpdate autoUpdate;
	private ProgressDialog progressDialog;

	private TimeOut() {
		sessao = SessionManager.getInstance();
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Uma Activity passada aqui passa a ser a tela atual. Outros contextos (de tarefas em segundo
	 * plano) só são guardados enquanto não há tela atual.
	 */
	public static synchronized TimeOut getInstancia(Context context) {
		if (instancia == null) {
			instancia = new TimeOut();
		}
		instancia.setAtualContext(context);
		return instancia;
	}

	private void setAtualContext(Context context) {
		if (context instanceof Activity) {
			atualContext = context;
			// O SessionManager abre o login a partir da tela monitorada.
			if (ativo) {
				sessao.setActivityMonitor(context);
			}
		} else if (atualContext == null) {
			atualContext = context;
		}
	}

	/**
	 * Usuário interagiu: reinicia a contagem e guarda a tela atual. Na primeira chamada da sessão
	 * lê o tempo de logoff da ADMDATA e inicia a contagem.
	 */
	public synchronized void reiniciar(Context context) {
		setAtualContext(context);

		if (!iniciado) {
			iniciado = true;
			int minutos = lerTempoLogoff();
			Log.i(TAG, "Tempo para logoff automático: " + minutos + " minuto(s).");
			if (minutos > 0) {
				sessao.startSession(minutos * 60, UserAutentication.class);
				ativo = true;
				if (atualContext instanceof Activity) {
					sessao.setActivityMonitor(atualContext);
				}
			}
		}

		if (ativo) {
			sessao.registerTouchEvent();
		}

		// Verificação automática de atualizações; o AutoUpdate limita a frequência (1 minuto, ou
		// 4 horas após uma verificação feita).
		if (!pausado && atualContext instanceof Activity) {
			getAutoUpdate().hasUpdateSystemCheckAuto(true);
		}
	}

	private int lerTempoLogoff() {
		AdmData admData = new AdmData();
		if (admData.loadPropertiesSystem(DataBaseManager.getDb())) {
			return admData.getTimeOutLogoff();
		}
		return 0;
	}

	/**
	 * Suspende a contagem durante um processo longo. Pode ser chamado de qualquer thread.
	 */
	public synchronized void pausar() {
		if (pausado) {
			return;
		}
		pausado = true;
		Log.v(TAG, "Logoff automático pausado.");

		if (ativo) {
			// Mantém a sessão viva zerando a contagem a cada segundo enquanto estiver pausado.
			new Thread(TAG + "-pausa") {
				@Override
				public void run() {
					while (pausado) {
						sessao.registerTouchEvent();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Retoma a contagem, a partir do zero.
	 */
	public synchronized void continuar() {
		pausado = false;
		Log.v(TAG, "Logoff automático retomado.");

		if (ativo) {
			sessao.registerTouchEvent();
		}
	}

	public boolean isPausado() {
		return pausado;
	}

	/**
	 * Encerra a contagem (saída e logoff). A próxima sessão começa no próximo reiniciar.
	 */
	public synchronized void parar() {
		sessao.finishSession();
		ativo = false;
		iniciado = false;
		pausado = false;
	}

	public Context getAtualContext() {
		return atualContext;
	}

	/**
	 * Título da tela atual.
	 */
	public void setTitleActivity(String titulo) {
		if (atualContext instanceof Activity) {
			((Activity) atualContext).setTitle(titulo);
		}
	}

	/**
	 * Procura uma versão mais nova do sistema e avisa o resultado.
	 */
	public void checkUpdates() {
		getAutoUpdate().hasUpdateSystemCheckAuto(false);
	}

	/**
	 * Lista as versões disponíveis para instalar outra.
	 */
	public void checkDwongrades() {
		getAutoUpdate().downgrade();
	}

	private boolean telaDisponivel(Context context) {
		return context instanceof Activity && !((Activity) context).isFinishing();
	}

	/**
	 * O AutoUpdate chama os métodos abaixo também das suas threads de segundo plano, por isso
	 * todos passam para a thread principal.
	 */
	private synchronized AutoUpdate getAutoUpdate() {
		if (autoUpdate == null) {
			autoUpdate = new AutoUpdate(this) {

				@Override
				public void openProcessBar(final String textoLoading) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Context context = getAtualContext();
							if (!telaDisponivel(context)) {
								return;
							}
							// O download não é interação do usuário; não deve causar logoff.
							pausar();
							progressDialog = new ProgressDialog(context);
							progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							progressDialog.setMessage(textoLoading);
							progressDialog.setMax(100);
							progressDialog.setCancelable(false);
							progressDialog.show();
						}
					});
				}

				@Override
				public void dimissProcessBar() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (progressDialog != null) {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								progressDialog = null;
								continuar();
							}
						}
					});
				}

				@Override
				public void publishProgressUpdate(final int percentual) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (progressDialog != null) {
								progressDialog.setProgress(percentual);
							}
						}
					});
				}

				/**
				 * null: há uma versão nova; pergunta se atualiza. Outro valor: mensagem ao usuário.
				 */
				@Override
				public void alertAutoUpdate(final String msg) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							final Context context = getAtualContext();
							if (!telaDisponivel(context)) {
								Log.w(TAG, "Sem tela para mostrar: " + msg);
								if (msg == null) {
									markCancel();
								}
								return;
							}
							if (msg == null) {
								new ConfirmDialog(context, "Existe uma nova versão do sistema. Deseja atualizar agora?", "Sim", "Não") {
									@Override
									public void yesOption() {
										Log.v(TAG, "Clicou no botão sim.");
										update(context);
									}

									@Override
									public void noOption() {
										Log.v(TAG, "Clicou no botão não.");
										markCancel();
									}
								}.show();
							} else {
								br.com.zenvatec.androidtools.utils.Utils.alert(context, msg);
							}
						}
					});
				}
			};
		}
		return autoUpdate;
	}
}
