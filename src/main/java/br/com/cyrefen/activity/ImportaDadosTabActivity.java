/*
 * Screen where the user ticks which data sets to import and launches an ImportFTP-based job, then
 * follows its progress in a spinner dialog. The Importar button copies each checkbox into a new
 * Importa, attaches a DCProgressDialog and calls start. The job's status and final callbacks post
 * back through the handler to update or close that dialog and show a result alert. The running job
 * and the dialog-visible flag are static fields, so a recreated instance of this screen can
 * reattach a fresh dialog in onResume or onRestoreInstanceState. The Voltar button and the back
 * key both return to CommerceMobileActivity, passing back the fragmento index.
 */
package br.com.cyrefen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.importexportdados.ImportFTP;
import br.com.cyrefen.sistema.TimeOut;

public class ImportaDadosTabActivity extends Activity {
	public static String TAG = "ImportaDadosTabActivity";

	private DataBaseManager db;
	private TimeOut timeout;

	// Importação de arquivos
	private Button importa, cancelar;
	/**
	 * One checkbox per importable data set; each is read once into the matching Importa setter
	 * when Importar is pressed, and every one except checkBoxImportUsuarios is also driven by
	 * checkBoxSelecionarTodos through checkItens.
	 */
	private CheckBox checkBoxSelecionarTodos, checkUnidade, checkBoxTabPreco,checkVeiculo, checkFabricante, checkProdutos, checkClientes, checkCondPgto, checkVendedores,
			checkTpPedido, checkBoxImportEmpresas, checkBoxImportUsuarios,checkEstado, checkCidade, checkBoxImportPrecoProd,	checkBoxContasReceber, checkboxHistContCli,
	checkImagensProd, checkBoxMargemClientePreco, checkBoxHisCliMotivo,checkBoxRoteiroVisitas, checkBoxTributacoesImpostos, checkBoxPalavrasChave, checkboxPalavrasChave2, checkboxHistoricoProdutoCliente;
	/**
	 * Stays true only when the system property codUsuarioLogado equals "0"; otherwise onCreate
	 * hides the users checkbox and the import is forced to skip users.
	 */
	private boolean userMaster = true;
	/**
	 * Static so it outlives an activity instance: true from showDialog until killDialog, and tells
	 * a recreated screen whether to show the progress dialog again.
	 */
	private static boolean showingDialog;

	/**
	 * Static reference to the running import, shared across activity instances; aoFinalizar clears
	 * it only if it still points to the finishing job.
	 */
	private static Importa importaArquiv;
	/**
	 * Recreated on demand by setUpDialog; onPause sets it to null so the next resume builds a
	 * dialog tied to the current window.
	 */
	private DCProgressDialog progressDialog = null;

	/**
	 * Created in onCreate, so Runnables posted to it from Importa run on the thread that created
	 * the activity.
	 */
	private Handler handler = null;

	/**
	 * Index that travels in and out under the key OutrosFragment.fragmento; it is handed back to
	 * CommerceMobileActivity by voltar.
	 */
	private int fragmento = 0;

	/**
	 * Closes the progress dialog before state is saved, using dismissManually because the
	 * overridden dismiss does nothing, and stores fragmento for onCreate to read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (progressDialog != null) {
			progressDialog.dismissManually();
		}
		savedInstanceState.putInt("OutrosFragment.fragmento", fragmento);
	}

	/**
	 * When an import is still running after recreation, builds a new dialog, points the job at it
	 * and restores the last status text from getMsg before showing it again.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (null != importaArquiv) {
			setUpDialog();
			if (showingDialog) {

				if (progressDialog != null) {
					importaArquiv.setProgressDialog(progressDialog);
					progressDialog.setMessage(importaArquiv.getMsg());
				}
				Log.d(TAG, "show ProgressDialog onRestoreInstanceState");
				showDialog();
			}
		}

	}

	/**
	 * Closes and drops the dialog but leaves showingDialog as it was, so onResume knows to rebuild
	 * and show it.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (null != progressDialog)
			progressDialog.dismissManually();
		progressDialog = null;

	}

	/**
	 * Same reattach sequence as onRestoreInstanceState; setUpDialog only builds a dialog if the
	 * field is null, so running both on one resume does not create two dialogs.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (null != importaArquiv) {
			setUpDialog();
			if (showingDialog) {
				if (progressDialog != null) {
					importaArquiv.setProgressDialog(progressDialog);
					progressDialog.setMessage(importaArquiv.getMsg());
				}
				Log.d(TAG, "show ProgressDialog onRestoreInstanceState");
				showDialog();
			}
		}
	}

	/**
	 * Roda ao iniciar a tela
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.importa_exporta_dados_tab_importa);
		// Shared inactivity timer; onUserInteraction restarts it on every touch or key.
		timeout = TimeOut.getInstancia(this);

		//Inicializa o handler
		handler = new Handler();

		// Database handle passed to each Importa through the ImportFTP constructor.
		db = DataBaseManager.getDb();

		// Ticking or clearing this box pushes the same state to every item box through checkItens.
		checkBoxSelecionarTodos = (CheckBox) findViewById(R.id.checkBoxSelecionarTodos);
		checkBoxSelecionarTodos.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox todos.");
				} else {
					Log.v(TAG, "Desmarcou checkbox todos.");
				}

				//Marca ou não os demais checks
				checkItens(isChecked);
			}
		});
		checkBoxImportUsuarios = (CheckBox) findViewById(R.id.checkBoxImportUsuarios);
		checkVendedores = (CheckBox) findViewById(R.id.checkBoxImportVendedores);
		checkBoxPalavrasChave = (CheckBox) findViewById(R.id.checkBoxPalavrasChave);
		checkboxPalavrasChave2 = (CheckBox) findViewById(R.id.checkBoxPalavrasChave2);

		checkboxHistoricoProdutoCliente = (CheckBox) findViewById(R.id.checkboxHistoricoProdutoCliente);
		// verifica se é o master
		if (!"0".equals(System.getProperty("codUsuarioLogado")))
		{
			// Any logged user code other than "0" counts as non-master: the users box is removed
			// from the layout and userMaster becomes false.
			checkBoxImportUsuarios.setVisibility(View.GONE);
			userMaster=false;
		}

		//Estado
		checkEstado = (CheckBox) findViewById(R.id.checkBoxImportEstados);
		// The per-item listeners only log; since they never change other boxes, checkItens can set
		// them all without calling back into the select-all box.
		checkEstado.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox estado.");
				} else {
					Log.v(TAG, "Desmarcou checkbox estado.");
				}
			}
		});

		// Cidade
		checkCidade = (CheckBox) findViewById(R.id.checkBoxImportCidades);
		checkCidade.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox cidade.");
				} else {
					Log.v(TAG, "Desmarcou checkbox cidade.");
				}
			}
		});

		// Unidade de Medida
		checkUnidade = (CheckBox) findViewById(R.id.checkBoxImportUniddeDeMedida);
		checkUnidade.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox unidade.");
				} else {
					Log.v(TAG, "Desmarcou checkbox unidade.");
				}
			}

		});

		// Veículo
		checkVeiculo = (CheckBox) findViewById(R.id.checkBoxImportVeiculos);
		checkVeiculo.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox veículo.");
				} else {
					Log.v(TAG, "Desmarcou checkbox veículo.");
				}
			}
		});

		// Fabricante
		checkFabricante = (CheckBox) findViewById(R.id.checkBoxImportFabricantes);
		checkFabricante.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox fabricante.");
				} else {
					Log.v(TAG, "Desmarcou checkbox fabricante.");
				}
			}
		});

		// Produtos
		checkProdutos = (CheckBox) findViewById(R.id.checkBoxImportProdutos);
		checkProdutos.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox produtos.");
				} else {
					Log.v(TAG, "Desmarcou checkbox produtos.");
				}
			}
		});

		//Fotos do produto
		checkImagensProd = (CheckBox) findViewById(R.id.checkBoxImagensProd);
		checkImagensProd.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox fotos dos produtos.");
				} else {
					Log.v(TAG, "Desmarcou checkbox fotos dos produtos.");
				}
			}
		});


		// Clientes
		checkClientes = (CheckBox) findViewById(R.id.checkBoxImportClientes);
		checkClientes.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox clientes.");
				} else {
					Log.v(TAG, "Desmarcou checkbox clientes.");
				}
			}
		});

		// Condição de pagamento
		checkCondPgto = (CheckBox) findViewById(R.id.checkBoxImportCondicoesPgto);
		checkCondPgto.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox condição de pagamento.");
				} else {
					Log.v(TAG, "Desmarcou checkbox condição de pagamento.");
				}
			}
		});

		// Tipo de pedido
		checkTpPedido = (CheckBox) findViewById(R.id.checkBoxImportTpPedido);
		checkTpPedido.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox tipo de pedido.");
				} else {
					Log.v(TAG, "Desmarcou checkbox tipo de pedido.");
				}
			}
		});
		// Empresa
		checkBoxImportEmpresas = (CheckBox) findViewById(R.id.checkBoxImportEmpresas);
		checkBoxImportEmpresas.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox empresa.");
				} else {
					Log.v(TAG, "Desmarcou checkbox empresa.");
				}
			}
		});
		// Preço do produto
		checkBoxImportPrecoProd = (CheckBox) findViewById(R.id.checkBoxImportPrecoProd);
		checkBoxImportPrecoProd.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox preço do produto.");
				} else {
					Log.v(TAG, "Desmarcou checkbox preço do produto.");
				}
			}
		});
		// Contas a receber
		checkBoxContasReceber = (CheckBox) findViewById(R.id.checkBoxContasReceber);
		checkBoxContasReceber.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox contas receber.");
				} else {
					Log.v(TAG, "Desmarcou checkbox contas receber.");
				}
			}
		});
		// Margem de preço do cliente
		checkBoxMargemClientePreco = (CheckBox) findViewById(R.id.checkBoxMargemCliente);
		checkBoxMargemClientePreco.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox margem de preço do cliente.");
				} else {
					Log.v(TAG, "Desmarcou checkbox margem de preço do cliente.");
				}
			}
		});

		// Tabela de Preço
		checkBoxTabPreco = (CheckBox) findViewById(R.id.checkBoxTabPreco);
		checkBoxTabPreco.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox tabela de preço.");
				} else {
					Log.v(TAG, "Desmarcou checkbox tabela de preço.");
				}
			}
		});


		// Histórico Cliente Motivo
		checkBoxHisCliMotivo = (CheckBox) findViewById(R.id.checkBoxHisCliMotivo);
		checkBoxHisCliMotivo.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox motivo do his. do cliente.");
				} else {
					Log.v(TAG, "Desmarcou checkbox motivo do his. do cliente.");
				}
			}
		});

		// Roteiro visitas
		checkBoxRoteiroVisitas = (CheckBox) findViewById(R.id.checkBoxRoteiroVisitas);
		checkBoxRoteiroVisitas.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox roteiro de visitas.");
				} else {
					Log.v(TAG, "Desmarcou checkbox roteiro de visitas.");
				}
			}
		});

		// Tributações e Impostos
		checkBoxTributacoesImpostos = (CheckBox) findViewById(R.id.checkBoxTributacoesImpostos);
		checkBoxTributacoesImpostos.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Clicou no checkbox substituição tributária.");
				} else {
					Log.v(TAG, "Clicou no checkbox substituição tributária.");
				}
			}
		});


		// Palavras-chave
		checkBoxPalavrasChave = (CheckBox) findViewById(R.id.checkBoxPalavrasChave);
		// Looks the view up again, as already done above, then adds its logging listener.
		checkBoxPalavrasChave.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Clicou no checkbox palavras chave.");
				} else {
					Log.v(TAG, "Clicou no checkbox palavras chave.");
				}
			}
		});
		// Importar
		importa = (Button) findViewById(R.id.buttonImportImporta);
		// Each press builds a new Importa and replaces the static importaArquiv, copies every
		// checkbox into it, and only starts it if at least one item is ticked.
		importa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão importar.");

				//Antes de realizar o download dos arquivos cria uma nova instância da classe Importa
				importaArquiv = new Importa(ImportaDadosTabActivity.this);

				// Define os itens a serem importados
				importaArquiv.setImporteEstados(checkEstado.isChecked());
				importaArquiv.setImporteCidades(checkCidade.isChecked());
				importaArquiv.setImporteUnidades(checkUnidade.isChecked());
				importaArquiv.setImporteVeiculo(checkVeiculo.isChecked());
				importaArquiv.setImporteFabrica(checkFabricante.isChecked());
				importaArquiv.setImporteProtudos(checkProdutos.isChecked());
				importaArquiv.setImporteImagensProd(checkImagensProd.isChecked());
				importaArquiv.setImporteCliente(checkClientes.isChecked());
				importaArquiv.setImporteCondicoesPgto(checkCondPgto.isChecked());
				importaArquiv.setImporteTpPedido(checkTpPedido.isChecked());
				importaArquiv.setImporteMargemPrecoCliente(checkBoxMargemClientePreco.isChecked());
				importaArquiv.setImporteTabPreco(checkBoxTabPreco.isChecked());
				importaArquiv.setImporteRoteiros(checkBoxRoteiroVisitas.isChecked());
				importaArquiv.setImporteTributacoesImpostos(checkBoxTributacoesImpostos.isChecked());
				importaArquiv.setImporteEmpresa(checkBoxImportEmpresas.isChecked());
				importaArquiv.setImporteProdCustoDesp(checkBoxImportPrecoProd.isChecked());
				importaArquiv.setImporteContasReceber(checkBoxContasReceber.isChecked());
				importaArquiv.setImporteHisClienteMotivo(checkBoxHisCliMotivo.isChecked());
				importaArquiv.setImporteVendedor(checkVendedores.isChecked());
				importaArquiv.setImportePalavrasChave(checkBoxPalavrasChave.isChecked());
				importaArquiv.setImportPalavrasChave2(checkboxPalavrasChave2.isChecked());
				importaArquiv.setImportHistoricoProdutoCliente(checkboxHistoricoProdutoCliente.isChecked());
				importaArquiv.setImportHistContCli(checkboxHistContCli.isChecked());

				// True when any box except users is ticked; the users box is added separately
				// below because it only counts for the master user.
				boolean itemSelecionado = false;
				if (checkEstado.isChecked() || checkCidade.isChecked() || checkUnidade.isChecked() || checkVeiculo.isChecked() || checkFabricante.isChecked()
						|| checkProdutos.isChecked() || checkClientes.isChecked() || checkCondPgto.isChecked() || checkTpPedido.isChecked() || checkBoxImportEmpresas.isChecked()
						|| checkBoxImportPrecoProd.isChecked() || checkBoxContasReceber.isChecked() || checkImagensProd.isChecked() || checkBoxMargemClientePreco.isChecked()
						|| checkBoxTabPreco.isChecked()	|| checkBoxHisCliMotivo.isChecked() || checkBoxRoteiroVisitas.isChecked() || checkBoxTributacoesImpostos.isChecked()
						|| checkVendedores.isChecked() || checkBoxPalavrasChave.isChecked() || checkboxPalavrasChave2.isChecked()
						|| checkboxHistoricoProdutoCliente.isChecked() || checkboxHistContCli.isChecked()
					) {
					itemSelecionado = true;
				}
				// For a non-master the users flag is forced to false and never sets
				// itemSelecionado, so a hidden users box alone leads to the warning alert instead
				// of an import.
				importaArquiv.setImporteUsuarios(checkBoxImportUsuarios.isChecked());
				if (userMaster) {
					if (checkBoxImportUsuarios.isChecked())
						itemSelecionado = true;
				}
				else
				{
					importaArquiv.setImporteUsuarios(false);
				}
				// Order sequence import is requested on every run, whatever boxes are ticked.
				importaArquiv.setImportePedidoSequencia(true);

				if (itemSelecionado) {
					// Clearing the field makes setUpDialog build a new dialog with its Cancelar
					// handler for this run.
					progressDialog = null;
					setUpDialog();
					showDialog();
					// The dialog is handed to the job before start, so status updates posted by
					// the job already have a dialog to write into.
					importaArquiv.setProgressDialog(progressDialog);
					importaArquiv.start();
				} else {
					alert("Atenção:", "Selecione um item para ser importado.");
				}
			}

		});
		// Assigned after the Importar listener is registered; the listener reads it only when
		// clicked, after onCreate has finished.
		checkboxHistContCli = (CheckBox) findViewById(R.id.checkBoxHistContCli);

		// Cancelar
		cancelar = (Button) findViewById(R.id.buttonImportCancelar);
		cancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão voltar.");
				voltar();
			}
		});
		// A saved instance state takes priority; the launching Intent's extras are only read on a
		// fresh start.
		Bundle extras = getIntent().getExtras();
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("OutrosFragment.fragmento"))
				fragmento = savedInstanceState.getInt("OutrosFragment.fragmento");
		} else if (extras != null) {
			if (extras.containsKey("OutrosFragment.fragmento"))
				fragmento = getIntent().getExtras().getInt("OutrosFragment.fragmento");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sets every item box to the given state; the users box is touched only for the master, so a
	 * non-master's hidden box stays unchecked.
	 */
	protected void checkItens(boolean marca) {

		checkEstado.setChecked(marca);
		checkCidade.setChecked(marca);
		checkUnidade.setChecked(marca);
		checkVeiculo.setChecked(marca);
		checkFabricante.setChecked(marca);
		checkProdutos.setChecked(marca);
		checkImagensProd.setChecked(marca);
		checkClientes.setChecked(marca);
		checkCondPgto.setChecked(marca);
		checkTpPedido.setChecked(marca);
		checkBoxImportEmpresas.setChecked(marca);
		checkBoxImportPrecoProd.setChecked(marca);
		checkBoxContasReceber.setChecked(marca);
		checkBoxMargemClientePreco.setChecked(marca);
		checkBoxTabPreco.setChecked(marca);
		checkBoxHisCliMotivo.setChecked(marca);
		checkBoxRoteiroVisitas.setChecked(marca);
		checkBoxTributacoesImpostos.setChecked(marca);
		checkVendedores.setChecked(marca);
		checkBoxPalavrasChave.setChecked(marca);
		checkboxPalavrasChave2.setChecked(marca);
		checkboxHistoricoProdutoCliente.setChecked(marca);
		checkboxHistContCli.setChecked(marca);
		if (userMaster)
			checkBoxImportUsuarios.setChecked(marca);
	}

	/**
	 * Every user touch or key restarts the inactivity timer held by TimeOut.
	 */
	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		timeout.reiniciar(this);
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		voltar();
	}

	/**
	 * Clears showingDialog so a later instance will not reshow the dialog, then finishes this
	 * screen and opens CommerceMobileActivity with fragmento. The import object itself is not
	 * stopped here.
	 */
	private void voltar() {
		killDialog();
		Intent commerce = new Intent(this, br.com.cyrefen.activity.CommerceMobileActivity.class);
		commerce.putExtra("OutrosFragment.fragmento", fragmento);
		finish();
		startActivity(commerce);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Inner ImportFTP subclass that reports status and the final message back to this screen. It
	 * keeps its own dialog reference, which the activity swaps through setProgressDialog after
	 * recreation, and the last status text in msg.
	 */
	public class Importa extends ImportFTP {

		private DCProgressDialog progressDialog = null;
		private String msg = "Processando...";
		private AlertDialog.Builder alert = null;

		/**
		 * Uses the activity's db and true for the ImportFTP constructor; the default alert builder
		 * is bound to the activity that created this job.
		 */
		public Importa(Context context) {
			super(context, db, true);
			alert = new AlertDialog.Builder(ImportaDadosTabActivity.this);
		}

		public ProgressDialog getProgressDialog() {
			return progressDialog;
		}

		public void setProgressDialog(DCProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}

		/**
		 * Runs the end-of-import steps on the handler thread: close the dialog, rebuild the alert
		 * on that dialog's context so it appears in the window currently showing it, clear
		 * showingDialog, release the static job if no newer one replaced it, and show the message.
		 */
		@Override
		public void aoFinalizar(final String mensagem) {
			//Utiliza um handler para exibir o alerta na thread principal
			handler.post(new Thread() {
				@Override
				public void run() {
					if (null != progressDialog) {
						progressDialog.dismissManually();
						alert = new AlertDialog.Builder(progressDialog.getContext());
					}
					killDialog();
					// A newer Importa may already be stored if the user launched another import;
					// only the finishing instance clears the field.
					if (importaArquiv == Importa.this)
						importaArquiv = null;
					alert.setTitle("Atenção:");
					alert.setMessage(mensagem);
					alert.setNeutralButton("OK", null);
					alert.show();
				}
			});
		}

		/**
		 * The text is saved in msg before updating the dialog, so a dialog created later can be
		 * restored to the latest status through getMsg.
		 */
		@Override
		public void setMenssagemStatus(final String mensagem) {

			//Utiliza um handler para atualizar a mensagem na thread principal
			handler.post(new Thread() {
				@Override
				public void run() {

					msg = mensagem;
					if (null != progressDialog)
						progressDialog.setMessage(mensagem);
				}
			});
		}

		public String getMsg() {
			return msg;
		}
	}

	/**
	 * Simple modal alert with one OK button that only closes it.
	 */
	private void alert(String titulo, String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(titulo);
		alert.setMessage(msg);
		alert.setNeutralButton("OK", null);
		alert.show();
	}

	/**
	 * Progress dialog whose dismiss is a no-op, so the framework's automatic dismiss calls (after
	 * a button click, for example) leave it on screen; only dismissManually closes it.
	 */
	public class DCProgressDialog extends ProgressDialog {

		public DCProgressDialog(Context context) {
			super(context);
		}

		/**
		 * Empty on purpose: pressing Cancelar keeps the dialog open with the button disabled until
		 * the job reports completion.
		 */
		@Override
		public void dismiss() {
		}

		/**
		 * The single path that really closes the dialog, used by onPause, onSaveInstanceState,
		 * dismissDialog and aoFinalizar.
		 */
		public void dismissManually() {
			super.dismiss();
		}
	}

	/**
	 * Builds the spinner dialog only when the field is null; repeated calls keep the existing
	 * dialog.
	 */
	public void setUpDialog() {
		if (progressDialog == null) {
			progressDialog = new DCProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle("Importação");
			progressDialog.setCancelable(true);
			progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancelar", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Asks the running job to stop and greys out the button; the dialog stays up
					// because dismiss is overridden.
					importaArquiv.cancelar();
					progressDialog.getButton(which).setEnabled(false);
				}
			});
		}
	}

	/**
	 * Marks the dialog as wanted and shows it if hidden; the Cancelar button is re-enabled only
	 * while the job has not been cancelled, so a recreated dialog keeps a prior cancel visible.
	 */
	public void showDialog() {
		showingDialog = true;
		boolean notNullProgressDialog = progressDialog != null;
		if (!progressDialog.isShowing() & notNullProgressDialog) {
			progressDialog.show();
			if (importaArquiv != null) {
				// isCancelar reflects an earlier Cancelar press, e.g. true after a cancel and
				// rotation, leaving the new button disabled.
				progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(!importaArquiv.isCancelar());
			}
		}
	}

	/**
	 * Closes the dialog only while showingDialog is true, leaving the flag set so a later resume
	 * can show it again.
	 */
	public void dismissDialog() {
		boolean notNullProgressDialog = true;
		if (showingDialog) {
			notNullProgressDialog = progressDialog == null ? false : true;
			if (progressDialog.isShowing() & notNullProgressDialog)
				progressDialog.dismissManually();
		}

	}

	/**
	 * Only clears the flag; the dialog itself is closed elsewhere through dismissManually.
	 */
	public void killDialog() {
		showingDialog = false;
	}
}
