/*
 * Shows a dialog that lists the printers stored in the local database and prints the chosen order
 * as an order receipt or as an electronic invoice, using a background task. The constructor stores
 * the order code and calls init, which inflates the layout, wires the buttons and fills the table
 * through populateTable. Depending on ignorarConfig, it either shows the dialog so the user can
 * pick a printer, or starts printing at once with printer code 0, which stands for the default
 * printer. A button click reads the checked row's id as the printer code and starts an Imprimir
 * task with the matching print type. Subclasses supply alertMenssage, onStartPrint and
 * onFinishPrint, which the task calls around each print attempt.
 */
package br.com.cyrefen.printer;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.operacional.DCException;
import br.com.cyrefen.printer.driver.LeopardoA7;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.utils.BitmapManager;

/**
 * Diálogo para escolher a impressora e imprimir um pedido ou uma
 * nota fiscal.
 */
public abstract  class ImprimirVisualizar extends Dialog  implements View.OnClickListener  {
	
	/**
	 * Força a impressão do pedido
	 */
	public final static int IMPRIMIR_PEDIDO = 1;
	
	/**
	 * Força a impressão da Nota Fiscal Eletrônica.
	 */
	public final static int IMPRIMIR_NFE = 2;
	
	/**
	 * Força a impressão do Boleto
	 */
	public final static int IMPRIMIR_BOLETO = 3;
	
	/**
	 * Tag para ser apresentado nas mensagens do LogCat.
	 */
	public static final String TAG = "ImprimirVisualizar";
	
	/**
	 * Holds one TableRow per configured printer, and each row's view id is that printer's code.
	 */
	private TableLayout table;
	
	private Context context;
	
	/**
	 * Representa o código do pedido em questão.
	 */
	private int cdpedido = 0;
	
	/**
	 * Objeto manipular do banco de dados. 
	 */
	private DataBaseManager db;
	
	/**
	 * Objeto que representa o botão de imprimir.
	 */
	private Button buttonImprimir;
	
	/**
	 * Objeto que representa o botão imporir boleto.
	 */
	private Button buttonImprimirBoleto;
	
	/**
	 * Objeto que representa o botão imprimir DANFE.
	 */
	private Button buttonImprimirNFe;

	/**
	 * Objeto que representa o botao de cancelar.
	 */
	private Button buttonCancelar;
	
	/**
	 * Objeto Handler para ser executado na thread principal.
	 */
	private Handler handler;
	
	/**
	 * Construtor que recebe o contexto e o código do pedido a ser impresso.
	 * 
	 * @param context
	 * Representa o contexto.
	 * @param cdpedido
	 * Representa o código do pedido a ser impresso.
	 * @param ignorarConfig
	 * Se igual a ImpressorasBean.FGPADRAO_SIM, imprime direto na impressora padrão.
	 * @param tipoImprimir
	 * Informa o que será impresso.
	 */
	public ImprimirVisualizar(Context context, int cdpedido, int ignorarConfig, int tipoImprimir) {
		super(context);
		
		// Set before init because init may start an Imprimir task right away, and that task loads
		// the order by this code.
		this.cdpedido = cdpedido;
		
		init(context, ignorarConfig, tipoImprimir);
	}
	
	/**
	 * Método para inicializar as configurações.
	 * 
	 * @param context
	 * Representa o contexto.
	 * @param ignorarConfig
	 * Se igual a ImpressorasBean.FGPADRAO_SIM, imprime direto na impressora padrão.
	 * @param tipoImprimir
	 * Informa o que será impresso.
	 */
	private void init(Context context, int ignorarConfig, int tipoImprimir) {
		
		setContentView(R.layout.impressoras_escolher);
		
		setTitle("Selecione uma impressora:");
		
		db = DataBaseManager.getDb();
		
		table = (TableLayout) findViewById(R.id.tabelaDetalhes);
		
		// Created here, so it is bound to the thread that builds the dialog; showDialogT posts
		// show() through it when the task completes.
		handler = new Handler();
		
		// Must be assigned before populateTable runs below, which uses it to read colors and
		// inflate rows.
		this.context = context;
		
		buttonImprimir = (Button) findViewById(R.id.buttonImprimir); 
		buttonImprimir.setOnClickListener(this);
		
		buttonImprimirNFe = (Button) findViewById(R.id.buttonImprimirNFe);
		buttonImprimirNFe.setOnClickListener(this);
		
		buttonImprimirBoleto = (Button) findViewById(R.id.buttonImprimirBoleto);
		buttonImprimirBoleto.setOnClickListener(this);
		
		buttonCancelar = (Button) findViewById(R.id.buttonAgendaCancelar);
		buttonCancelar.setOnClickListener(this);
		
		// Outside direct-print mode, the dialog is shown only when at least one printer row was
		// loaded; when there are none, populateTable has already raised an alert.
		if(ignorarConfig != ImpressorasBean.FGPADRAO_SIM) {
			
			if(populateTable())
					show();
			
		} else {
			
			if(populateTable()) {
				// Printer code 0 makes Imprimir look up the default printer; in this branch the
				// dialog appears only if that lookup fails.
				new Imprimir().execute(0, tipoImprimir);
			}
		
		}
	}
	
	/**
	 * Posts show() through the handler; only the run method of the passed object is invoked.
	 */
	private void showDialogT() {
		handler.post(new Thread() {
			@Override
			public void run() {
				show();
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		
		// Returns -1 when no row is checked; the cancel button bypasses this check, so it can
		// always close the dialog.
		int cdimpressora = getImpressoraSelecionada();
		
		if(cdimpressora == -1 && view.getId() != R.id.buttonAgendaCancelar) {
			alertMenssage("Alerta:", "Selecione uma impressora.");
			return;
		}
		
		switch (view.getId()) {
		
		case R.id.buttonImprimir:
			Log.v(TAG, "Clicou no botão imprimir.");
			new Imprimir().execute(cdimpressora, IMPRIMIR_PEDIDO);
			break;
			
		case R.id.buttonImprimirNFe:
			Log.v(TAG, "Clicou no botão imprimir NF-e.");
			new Imprimir().execute(cdimpressora, IMPRIMIR_NFE);
			break;
			
		case R.id.buttonImprimirBoleto:
			Log.v(TAG, "Clicou no botão imprimir Boleto.");
			new Imprimir().execute(cdimpressora, IMPRIMIR_BOLETO);
			break;
			
		case R.id.buttonAgendaCancelar:
			Log.v(TAG, "Clicou no botão cancelar.");
			dismiss();
			break;
		}
		
	}
	
	/**
	 * Para imprimir o pedido ou nota fiscal.
	 */
	private class Imprimir extends AsyncTask<Object, Void, Void>{
		
		/**
		 * Set only when the default-printer lookup fails, then read by onPostExecute to reopen the
		 * dialog so the user can pick a printer manually.
		 */
		private boolean showDialog = false;
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(showDialog)
				showDialogT();
		}
		
		@Override
		protected Void doInBackground(Object... params) {
			
			showDialog = false;
			
			// The params are (printer code, print type) in the order passed to execute, both boxed
			// as Integer.
			final int cdImpressora = (Integer) params[0];
			int tipoImpressao = (Integer) params[1];
			
			ImpressorasBean impressorasBean = new ImpressorasBean();
			
			// Only init's direct-print path passes 0; for example, execute(0, IMPRIMIR_PEDIDO)
			// with no printer flagged as default dismisses the dialog and shows it again
			// afterwards.
			if(cdImpressora == 0) {
				if (!impressorasBean.findImpressoraDefault()) {
					showDialog = true;
					ImprimirVisualizar.this.onFinishPrint();
					ImprimirVisualizar.this.dismiss();
					return null;
				}
			} else {
				if (!impressorasBean.findImpressoraByCdimpressora(cdImpressora)) {
					ImprimirVisualizar.this.alertMenssage("Alerta:", "Impressora não foi localizada ou não esta marcada como padrão.");
					ImprimirVisualizar.this.onFinishPrint();
					ImprimirVisualizar.this.dismiss();
					return null;
				}
			}
			
			
			Pedido pedido = new Pedido();
			pedido.findById(ImprimirVisualizar.this.cdpedido);
			
			// Reached only once a printer and the order were loaded; every exit below calls
			// onFinishPrint after this onStartPrint.
			ImprimirVisualizar.this.onStartPrint();
			ImprimirVisualizar.this.dismiss();

			if(tipoImpressao == IMPRIMIR_PEDIDO) {
				
				LeopardoA7 printer = new LeopardoA7();
				
				try {
					
					Bitmap logoImage = printer.createPedido(impressorasBean.getNmarqlogo(), pedido);
					boolean impresso = printer.print(impressorasBean, logoImage);
					// The bitmap is recycled right after sending, before the result is checked, so
					// it is released on success and on failure alike.
					BitmapManager.getInstance().recycleBitmap(logoImage);
					// Sem conexão com a impressora o pedido não é marcado como impresso.
					if(!impresso)
						throw new DCException("Desculpe, não foi possível imprimir. Verifique se esta realmente pareado e conectado com a impressora de destino");
					
					TipoPedido tipoPedido = new TipoPedido();
					
					// The order type decides the printed flag; if the type is not found, nothing
					// is written back.
					if(tipoPedido.findById(pedido.getCdTipoPedido())) {
						
						try {
							
							// Orders of type "OC" never get the printed flag, but the update below
							// still runs for them.
							if(!tipoPedido.getIdtipo().equals("OC"))
								pedido.setFgPedImpresso(1);
							
							EntityManager em = new EntityManager(db);
							
							// Rewrites the whole order row, matched by its code, from the entity's
							// content values.
							em.update(Pedido.TABELA, pedido.getAsContentValues(), Pedido.CDPEDIDO + "=" + pedido.getCdPedido());

						} catch (Throwable e) {
							
							// Reported separately from printer errors, because this failure
							// happens after the paper was already printed.
							ImprimirVisualizar.this.alertMenssage("Alerta", "Uma falha ocorreu na finalização da impressão");
							ImprimirVisualizar.this.onFinishPrint();
							ImprimirVisualizar.this.dismiss();
							
							return null;
						}
					}

				} catch (DCException e) {
					
					// Shows the exception text, for example the not-paired message thrown above.
					ImprimirVisualizar.this.alertMenssage("Alerta", e.getMessage());
					ImprimirVisualizar.this.onFinishPrint();
					ImprimirVisualizar.this.dismiss();
					
					return null;
				}
				
			} else if(tipoImpressao == IMPRIMIR_NFE) {
				
				// Same build, send and recycle steps as the order branch but with the invoice
				// layout; the order's printed flag is left untouched.
				LeopardoA7 printer = new LeopardoA7();
				
				try {
					
					Bitmap logoImage = printer.createNFe(impressorasBean.getNmarqlogo(), pedido);
					boolean impresso = printer.print(impressorasBean, logoImage);
					BitmapManager.getInstance().recycleBitmap(logoImage);
					if(!impresso)
						throw new DCException("Desculpe, não foi possível imprimir. Verifique se esta realmente pareado e conectado com a impressora de destino");
					
				} catch (DCException e) {
					
					ImprimirVisualizar.this.alertMenssage("Alerta", e.getMessage());
					ImprimirVisualizar.this.onFinishPrint();
					ImprimirVisualizar.this.dismiss();
					
					return null;
				}
				
			} else if(tipoImpressao == IMPRIMIR_BOLETO) {
				
				// A boleto is never printed from this dialog; the task only tells the user where
				// to print it.
				ImprimirVisualizar.this.alertMenssage("Alerta", "Para imprimir boleto utilize o menu do fechamento");
				ImprimirVisualizar.this.onFinishPrint();
				ImprimirVisualizar.this.dismiss();
				
				return null;
				
			}
			
			// Reached after a successful order or invoice print, or when the print type matches
			// none of the constants.
			ImprimirVisualizar.this.onFinishPrint();
			ImprimirVisualizar.this.dismiss();
			
			return null;
		}
	}
	
	/**
	 * Método para obter o cdimpressora da linha selecionada.
	 * 
	 * @return
	 * retorna o cdimpressora da linha selecionada.
	 */
	private int getImpressoraSelecionada() {
		
		TableRow row = null;
		RadioButton radiobutton = null;
		// Scans rows from last to first and returns the id of the first checked row; normally only
		// one row is checked, because each radio listener unchecks the others.
		for(int i = table.getChildCount()-1; i > -1; i--) {
			try {
				row = (TableRow) table.getChildAt(i);
				radiobutton = (RadioButton) row.findViewById(R.id.radioButtonImpressora);
				if(radiobutton.isChecked())
					return row.getId();
			} catch(Exception e) {
				Log.e("ImpConfigActivity", e.getMessage(), e);
				break;
			}
		}
		return -1;
	}
	
	/**
	 * Método para popular a tabela com as impressoras configuradas.
	 * 
	 * @return
	 * retorna se a tabela teve as linhas preenchidas.
	 */
	private boolean populateTable() {
		
		SQLiteDatabase sqliteDatabase = null;
		
		Cursor cursor = null;
		try {
			
			// In SQLite an integer in ORDER BY refers to a result column, so this sorts by the
			// first selected column, the printer code, in descending order.
			final String MARCAR_IMPRESSORA_PADRAO_COMO_DEFAULT = "1 DESC";
			
			sqliteDatabase = db.getReadableDatabase();
			sqliteDatabase.beginTransaction();
			
			cursor = sqliteDatabase.query(ImpressorasBean.TABELA, new String[]{ImpressorasBean.CODIGO, 
						ImpressorasBean.FGPADRAO, ImpressorasBean.NMDISPOSITIVO, ImpressorasBean.IDMACADDRESS}, 
						null, null, null, null, MARCAR_IMPRESSORA_PADRAO_COMO_DEFAULT);
			
			// An empty printer table alerts and returns false, which keeps init from showing the
			// dialog or printing.
			if(cursor.getCount() != 0) {
				
				cursor.moveToFirst();
				
				Resources resources = context.getResources();
				
				int trueFalse = 0;

				// Row backgrounds alternate by counter parity: rows 0, 2 and 4 get colorLinha1,
				// rows 1 and 3 get colorLinha2.
				int colorLinha1 = resources.getColor(R.color.cor_fundo_lin_tabela1);							
				int colorLinha2 = resources.getColor(R.color.cor_fundo_lin_tabela2);
				
				while(true){
					
					// Alterna a cor de fundo das linhas.
					int color = (trueFalse%2 == 0) ? colorLinha1 : colorLinha2;
					
					trueFalse++;
					
					final TableRow linhaContent = (TableRow) View.inflate(context, 
							R.layout.impressoras_configuradas_linha, null);
					
					linhaContent.setBackgroundColor(color);
					// The row id is the printer code that getImpressoraSelecionada returns and
					// Imprimir looks up.
					linhaContent.setId(cursor.getInt(0));
					final String nomeDispositivo = cursor.getString(2);
					final String macaddress = cursor.getString(3);
					
					RadioButton radioButton = (RadioButton) linhaContent.findViewById(R.id.radioButtonImpressora);
					
					String nomePadrao = "";
					// The default printer is pre-checked and labeled, so pressing print without
					// choosing uses it.
					if(cursor.getInt(1) == ImpressorasBean.FGPADRAO_SIM) {
						nomePadrao = " (Padrão)";
						radioButton.setChecked(true);
					}
					
					// The radio buttons sit in separate rows and are not grouped, so checking one
					// unchecks every other row here; the resulting unchecked callbacks carry false
					// and do nothing.
					radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton button,	boolean ischecked) {
							
							Log.v(TAG, "Marcou checkbox da impressora " + nomeDispositivo + " com MACADDRESS " + macaddress +".");
							
							if(ischecked) {
								TableRow row = null;
								RadioButton radiobutton = null;
								for(int i = table.getChildCount()-1; i > -1; i--) {
									row = (TableRow) table.getChildAt(i);
									if(row.getId() != linhaContent.getId()) {
										radiobutton = (RadioButton) row.findViewById(R.id.radioButtonImpressora);
										radiobutton.setChecked(false);
									}
								}
							}
						}
					});
					
					TextView txtNome = (TextView) linhaContent.findViewById(R.id.textViewImpressoraNome);
					txtNome.setText(cursor.getString(2) + nomePadrao);
					
					TextView txtAddress = (TextView) linhaContent.findViewById(R.id.textViewImpressoraMacAdress);
					txtAddress.setText(macaddress);
					
					table.addView(linhaContent);
					
					// moveToNext returns false after the last row, which ends the loop.
					if(!cursor.moveToNext())
						break;
				}
			}
			else {
				alertMenssage("Alerta:", "Nenhuma impressora esta configurada.");
				// Marked successful on this path too, before returning, so finally ends the
				// transaction normally.
				sqliteDatabase.setTransactionSuccessful();
				return false;
			}
			
			sqliteDatabase.setTransactionSuccessful();
			
		} catch (Exception e) {
			Log.e("ImpConfigActivity", e.getMessage(), e);
			return false;
		} finally {
			// Runs on every path, including both false returns, releasing the cursor and ending
			// the transaction begun above.
			db.closeCursor(cursor);
			db.endTransaction(sqliteDatabase);
		}
		
		return true;
	}
	
	/**
	 * Called from onClick and populateTable, and also from inside Imprimir.doInBackground.
	 */
	public abstract void alertMenssage(String title, String message);
	
	/**
	 * Called once per print attempt, right before the chosen layout is built and sent.
	 */
	public abstract void onStartPrint();
	
	/**
	 * Called on every exit of the print task, including when no printer was found.
	 */
	public abstract void onFinishPrint();
}
