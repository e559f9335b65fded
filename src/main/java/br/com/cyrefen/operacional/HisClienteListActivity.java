/*
 * Shows customer history records joined with customer names in a table, and lets the user open,
 * create, delete and upload them. onCreate wires the buttons, builds a seller filter from System
 * properties and loads today's rows through populateTable, which adds that filter to any condition
 * it gets. Each data row keeps the record code in a zero-width column, and both editing and
 * deletion read the code back from that view. Uploading runs through the inner Export class, which
 * reports progress and completion through the Handler created in sincronizar and then reloads the
 * table.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.activity.VendasFragment;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.HisCliente;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.importexportdados.HisClienteSincronizarFTP;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.ConfirmDialog;
import br.com.cyrefen.utils.PopupInputText;
import br.com.cyrefen.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class HisClienteListActivity extends Activity {
	private TableLayout table;
	private DataBaseManager db;
	private ImageButton imageButtonNovo;
	private ImageButton imageButtonExcluir;
	private ImageButton imageButtonProcurar;
	private ImageButton imageButtonSincronizar;
	private ImageButton imageButtonAgenda;
	public static String TAG =  "HisClienteListActivity";
	private TimeOut timeout;
	/**
	 * Condição SQL que filtra os históricos pelo vendedor logado.
	 */
	private String pedidoFiltroPorVendedor = "";
	/**
	 * Set to true once a search runs, so an empty result says nothing was found instead of saying
	 * that no histories exist.
	 */
	public boolean localizar = false;
	/**
	 * True when the logged user code is "0". That user cannot create histories but can select and
	 * delete rows with status 2 or 3.
	 */
	public boolean userMaster = false;
	/**
	 * Fragment index handed back to CommerceMobileActivity in voltar; it is restored from saved
	 * state first, then from the intent extras.
	 */
	private int fragmento = 0;
	private ProgressDialog progressDialog = null;
	/**
	 * Static gate for dismissDialog: showDialog sets it and killDialog clears it.
	 */
	private static boolean showingDialog = false;
	private static Export exportArquiv;
	/**
	 * While true, the export completion callback clears the table and reloads today's rows.
	 */
	private boolean repopularTable = true;
	/**
	 * Created in sincronizar on the calling thread; Export posts every UI update to it, so Export
	 * callbacks depend on sincronizar having run first.
	 */
	private Handler handler = null;
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visualizar_dados_tabela_hiscliente);	

		timeout = TimeOut.getInstancia(this);
		
		db = DataBaseManager.getDb();
		
		table = (TableLayout) findViewById(R.id.tabelaDetalhes);
		
		imageButtonNovo = (ImageButton)findViewById(R.id.imageButtonNovo);
		imageButtonNovo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão novo.");
				abrirNovoHistorico();
			}
		});
		
		imageButtonExcluir = (ImageButton)findViewById(R.id.imageButtonExcluir);
		imageButtonExcluir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão excluir.");
				excluirDadosConfirmDialog();
			}		
		});
		
		imageButtonProcurar = (ImageButton)findViewById(R.id.imageButtonProcurar);
		imageButtonProcurar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão procurar.");
				localizar();
			}		
		});
		
		imageButtonSincronizar = (ImageButton) findViewById(R.id.imageButtonSincronizar);
		imageButtonSincronizar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão sincronizar.");
				enviarHistoricos();
			}
		});
		
		imageButtonAgenda = (ImageButton) findViewById(R.id.imageButtonAgenda);
		imageButtonAgenda.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão agenda.");
				abrirAgenda();
			}
		});
		
		// A logged user code of "0" marks the master user: no seller filter and creation disabled.
		// For other users, only the seller function restricts rows to H.CDVENDEDOR equal to the
		// logged seller code. Integer.parseInt throws if fgVendedorFuncao is missing or not
		// numeric.
		if (!"0".equals(System.getProperty("codUsuarioLogado"))) {
			String fgVendedorFuncao = System.getProperty("fgVendedorFuncao");
			if (Integer.parseInt(fgVendedorFuncao) == Vendedor.FGFUNCAO_VENDEDOR) {
				pedidoFiltroPorVendedor = new StringBuilder().append("H.").append(Cliente.CDVENDEDOR)
						  .append("=").append(System.getProperty("codVendedorLogado")).toString();
			} else {
				pedidoFiltroPorVendedor = "";
			}
		} else {
			pedidoFiltroPorVendedor = "";
			imageButtonNovo.setEnabled(false);
			userMaster = true;
		}
		// The first load only shows histories whose timestamp is at or after the value from
		// Utils.getDataHojeAsLong; the seller filter is added inside populateTable.
		populateTable(new StringBuilder().
						append("H.").append(HisCliente.DTDATAHORA).append(">=").
						append(String.valueOf(Utils.getDataHojeAsLong())).toString());
		
		Bundle extras = this.getIntent().getExtras();
		// Saved state wins over the intent extras, so after recreation the index comes from
		// onSaveInstanceState and not from the launching intent.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(VendasFragment.TAG + ".fragmento")) {
				this.fragmento = savedInstanceState.
						getInt(VendasFragment.TAG + ".fragmento");
			}
		} else if (extras != null) {
			if (extras.containsKey(VendasFragment.TAG + ".fragmento")) {
				this.fragmento = getIntent().
						getExtras().getInt(VendasFragment.TAG + ".fragmento");
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(VendasFragment.TAG + ".fragmento", this.fragmento);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Finishes this screen before starting the next one so it is not kept on the back stack; every
	 * navigation here follows the same finish-then-start order.
	 */
	protected void abrirAgenda() {
		Intent itIncluirPedido = new Intent(this, AgendaActivity.class);
		this.finish();
		this.startActivity(itIncluirPedido);
	}
	
	protected void enviarHistoricos() {
		// Only the yes answer starts the upload; the no answer just logs.
		ConfirmDialog dialog = new ConfirmDialog(this, "Deseja enviar os históricos agora?", "Sim", "Não") {

			@Override
			public void yesOption() {
				Log.v(TAG, "Clicou no botão sim.");
				sincronizar(null);
			}

			@Override
			public void noOption() {
				Log.v(TAG, "Clicou no botão não.");
			}
		};
		dialog.show();
	}
	
	/**
	 * Instancia a janela de progresso.
	 */
	public void setUpDialog(){
        // Builds the dialog only when the field is null. sincronizar nulls it first, so each
        // upload gets a fresh spinner that cannot be cancelled.
        if(progressDialog == null){
        	progressDialog = new ProgressDialog(this);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressDialog.setTitle("Sincronizando");
        	progressDialog.setCancelable(false);
        	progressDialog.setIndeterminate(true);
        }
	}
	
	//Método para Popular o Loading 
	public void showDialog() { 
		// Marks the dialog as shown so that dismissDialog will act; setUpDialog must have run
		// before this.
		showingDialog = true;
		boolean isReadyToShow =  progressDialog != null; 
		if (!progressDialog.isShowing() & isReadyToShow)
			progressDialog.show();
    } 	
	public void dismissDialog() { 
		// Does nothing unless showDialog has run since the last killDialog.
		if(showingDialog) {
			boolean isReadyToShow =  progressDialog == null ? false : true;
			if (progressDialog.isShowing() & isReadyToShow) {
				progressDialog.dismiss();
			}
		}
	}
	
	public void killDialog() {
		showingDialog = false;
	}
	
	/**
	 * Order matters here: the Handler must exist before Export can post back, and the new dialog
	 * must be shown and handed to Export before enviarHistoricosClientes starts, because
	 * aoFinalizar dismisses that same dialog. The order-export flag is turned on and the customer
	 * flag off.
	 */
	protected void sincronizar(ArrayList<String> cdpedidos) {
		handler = new Handler();
		exportArquiv = new Export(this, this.getFilesDir(), db);
		exportArquiv.setExportePedidoDeVenda(true);
		exportArquiv.setExporteClientes(false);
		
		progressDialog = null;
		setUpDialog();
		showDialog();
		exportArquiv.setProgressDialog(progressDialog);
		exportArquiv.enviarHistoricosClientes();	
	}
	
	protected void localizar() {
		PopupInputText alert = new PopupInputText(this, "Localizar Historico") {

			@Override
			public void dimiss() {
				Log.v(TAG, "Clicou no botão cancelar.");
			}

			@Override
			public void action(String string) {
				Log.v(TAG, "Clicou no botão ok.");
				Log.v(TAG, "Texto digitado: " + string);
				// Setting localizar before the load makes an empty result show the not-found
				// message.
				localizar = true;
				limparTabela();
				// Escapa aspas simples do texto digitado antes de montar o filtro SQL.
				populateTable("C." + Cliente.IDFANTASIA + " like '%" + String.valueOf(string).replace("'", "''") + "%'");
			}
		};
		alert.show();
	}
	
	protected void abrirNovoHistorico() {
		Intent itIncluirPedido = new Intent(this, HisClienteActivity.class);
		// Sends code 0 under the same key that editarHistorico uses for an existing record's code.
		itIncluirPedido.putExtra(TAG + ".codhiscliente", 0);
		finish();
		startActivity(itIncluirPedido);
	}
	
	@Override
	public void onUserInteraction(){
		super.onUserInteraction();
		// Usuário interagiu, então reiniciar inatividade.
		timeout.reiniciar(this);
	}
	
	private void voltar() {
		killDialog();
		Intent intent = new Intent(this, CommerceMobileActivity.class);
		intent.putExtra(VendasFragment.TAG + ".fragmento", this.fragmento);
		this.finish();
		startActivity(intent);
	}
	
	private void editarHistorico(int cdhistorico) {
		Intent intent = new Intent(this, HisClienteActivity.class);
		intent.putExtra(TAG + ".codhiscliente", cdhistorico);
		this.finish();
		startActivity(intent);
	}
	
	private void limparTabela() {
		// Removes every row except index 0, which is the header, then empties the header's cells.
		// Without this, the next populateTable would append a second set of header views.
		for (int i = table.getChildCount() - 1; i > 0; i--) {
			table.removeViewAt(i);
		}
		TableRow rowTop = (TableRow) table.findViewById(R.id.linhaCabecalho);
		rowTop.removeAllViews();	
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		voltar();
		return;
	}
	
	/**
	 * Carrega os históricos de cliente.
	 */
	private void populateTable(String where) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		String[] SELECT = null;
		String[] FROM = null;
		String[] WHERE = null;
		String sql = null;
		
		// Delete starts disabled and is turned on only when a loaded row can be selected.
		imageButtonExcluir.setEnabled(false);
		// Builds the condition: when both are present the result is the given condition AND the
		// seller filter; with only the seller filter it is used alone; otherwise the given
		// condition is used as is, and null returns every joined row. For example, a date
		// condition plus seller 7 gives the date condition AND H.CDVENDEDOR=7.
		if (where != null && !pedidoFiltroPorVendedor.isEmpty()) {
			sql = new StringBuilder().append(where).append(" AND ").append(pedidoFiltroPorVendedor).toString();
		} else if (!pedidoFiltroPorVendedor.isEmpty()) {
			sql = pedidoFiltroPorVendedor;
		} else {
			sql = where;
		}
		table = (TableLayout) findViewById(R.id.tabelaDetalhes);
		
		try {
			db = this.db.getReadableDatabase();
			// The read runs inside a transaction that the finally block always ends through
			// DataBaseManager.endTransaction.
			db.beginTransaction();
			
			SELECT = new String[] {
					new StringBuilder().
					append("H.").append(HisCliente.CODIGO).toString()
					, new StringBuilder().
					append("C.").append(Cliente.IDFANTASIA).toString()
					, new StringBuilder().
					append("H.").append(HisCliente.DTDATAHORA).toString()
					, new StringBuilder().
					append("H.").append(HisCliente.FGENVIADO).toString()
			};

			FROM = new String[]{
					new StringBuilder().
					append(HisCliente.TABELA).
					append(" H INNER JOIN ").
					append(Cliente.TABELA).
					append(" C ON H.")
					.append(HisCliente.CDCLIENTE)
					.append("=C.")
					.append(Cliente.CODIGO).toString()

			};
			 
			 WHERE = null;
			 // The join expression is passed as the table, so the H and C aliases work in both the
			 // columns and the condition. "3 DESC" sorts by the third selected column, the history
			 // timestamp, newest first. Cursor indexes 0 to 3 below follow the SELECT order.
			 cursor = db.query(
						FROM[0],
						  SELECT,
						  sql,
						  WHERE,
						  null,
						  null,
			 			"3 DESC"); //ORDENAÇÃO DECRESCENTE PELA DATA DO HISTÓRICO
			db.setTransactionSuccessful();
					
			TableRow rowTop = (TableRow)findViewById(R.id.linhaCabecalho);	
			
			// The header gets exactly four cells, matching the four cells of each data row; exluir
			// relies on that count when it clears the header.
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				

				//Montando a Linha de cabeçalho(onde estão listados os campos que serão preenchidos nas linhas seguintes).
				final CheckBox checkBoxTodos = (CheckBox) View.inflate(this, R.layout.visualizar_dados_checkbox, null);
				checkBoxTodos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {						
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked){
							Log.v(TAG, "Marcou checkbox todos.");
						}else{
							Log.v(TAG, "Desmarcou checkbox todos.");
						}
						checkItens(isChecked);
					}
				});
				TextView textViewBranco = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewBranco.setWidth(0);
				textViewBranco.setText(" ");
				
				TextView textViewNumLinha = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewNumLinha.setText("Cliente");
				
				TextView textViewContent = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewContent.setText("Data");
												
				rowTop.addView(checkBoxTodos);
				rowTop.addView(textViewBranco);
				rowTop.addView(textViewNumLinha);
				rowTop.addView(textViewContent);
												
				//fim de monta a Linha de cabeçalho.
				
				Resources res = getResources();
				int corFundoLinha, linhaIndice = 0, indice = 1;

				//Populando a tabela com os históricos.
				do { 
					// Alternates backgrounds: the first row (indice 1) uses color 1, the second
					// uses color 2, and so on.
					linhaIndice = indice % 2;
					//Definindo a cor de fundo da linha.
					if (linhaIndice == 0) {
						corFundoLinha = res.getColor(R.color.cor_fundo_lin_tabela2);
					} else {
						corFundoLinha = res.getColor(R.color.cor_fundo_lin_tabela1);
					}		
					
					//colocando as info dentro da linha da tabela
					final TableRow rowContent = (TableRow) View.inflate(this, R.layout.visualizar_dados_tabela_linha, null);
					rowContent.setBackgroundColor(corFundoLinha);
					
					//Definindo a cor da fonte 
					int status = cursor.getInt(3);
					int cor;
					switch (status) {
					case 1:
						cor = res.getColor(R.color.cor_status1);
						break;

					case 2:
						cor = res.getColor(R.color.cor_status3);
						break;
						
					case 3:
						cor = res.getColor(R.color.cor_status4);
						break;
						
					default:
						cor = res.getColor(R.color.cor_status1);
						break;
					}
					
					CheckBox checkBoxRegistro = (CheckBox) View.inflate(this, R.layout.visualizar_dados_checkbox, null);
					// For non-master users, rows with status 2 or 3 get a disabled checkbox. Any
					// selectable row turns delete on; for the master user every row is selectable.
					if (status == 2 | status == 3) {
						if (userMaster) {
							//Exibir o botão para usuário master.
							if (!imageButtonExcluir.isEnabled()) {
								imageButtonExcluir.setEnabled(true);
							}
						} else {
							checkBoxRegistro.setEnabled(false);
						}
					} else {
						if (!imageButtonExcluir.isEnabled()) {
							imageButtonExcluir.setEnabled(true);
						}
					}
					

					//Coluna 1
					int codPedido;
					codPedido = cursor.getInt(0);
					TextView textViewNumLinhaContent = (TextView) View.inflate(this, R.layout.visualizar_dados_textfield_tabconteudo_numlinha, null);
					textViewNumLinhaContent.setTextColor(cor);
					textViewNumLinhaContent.setText(String.valueOf(codPedido));
					// The code sits in a zero-width column. Row clicks and deletion find it by the
					// textViewNumLinha id, so that view must hold only the numeric code.
					textViewNumLinhaContent.setWidth(0);
					
					//Coluna 2
					TextView textViewIdfantasia = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					textViewIdfantasia.setTextColor(cor);
					textViewIdfantasia.setText(cursor.getString(1) == null ? "" : cursor.getString(1));
					
					//Coluna 3
					TextView textViewDtDatahora = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					textViewDtDatahora.setTextColor(cor);
					long datapedido = 0;
					datapedido = cursor.getLong(2);
					String dtDatapedido = null;
					// A stored timestamp of 0 shows as blank instead of the epoch date.
					if (datapedido != 0) {
						dtDatapedido = Utils.dateToString(new Date(datapedido),
								"dd/MM/yy");
					}
					textViewDtDatahora.setText(dtDatapedido == null ? "" : dtDatapedido);
					
					
					//adicionado a linha para popular a tabela.
					rowContent.addView(checkBoxRegistro);
					rowContent.addView(textViewNumLinhaContent);
					rowContent.addView(textViewIdfantasia);
					rowContent.addView(textViewDtDatahora);
					
					rowContent.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reads the code back from the clicked row's view; text that is not a
							// number would make parseInt throw.
							TextView textViewNumLinha = (TextView) v.findViewById(R.id.textViewNumLinha);
							String cod = String.valueOf(textViewNumLinha.getText());
							Log.v(FechaVendaIncluirPedidoActivity.TAG, "Clicou no item da tabela linhaContent " + cod + ".");
							Integer codpedido = Integer.parseInt(cod);
							editarHistorico(codpedido);
						}
					});
					table.addView(rowContent);
					indice += 1;
				} while (cursor.moveToNext());
			} else {
				popularTabelaSemDados(rowTop);
			}
		} catch (Exception erro) {
			// Failures are only logged, so the table can be left partly filled.
			Log.e(TAG, erro.getMessage(), erro);
		} finally {
			this.db.closeCursor(cursor);
			this.db.endTransaction(db);
		}
			
	}

	/**
	 * Puts the message in the header row and adds one clickable row that opens a new history only
	 * when the new button is enabled, which means for non-master users. Delete is turned off
	 * because there is nothing to select.
	 */
	private void popularTabelaSemDados(TableRow rowTop) {
		//Se não retornar nada da banco adiciona uma celula com a mensagem de tabela vazia.
		TextView textView = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
		textView.setTextColor(Color.WHITE);
		textView.setText("Não existem históricos para visualização.");
		
		if (localizar)
			textView.setText("Nenhum histórico encontrado.");
		
		rowTop.addView(textView);
		
		textView = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
		
		TableRow rowContent = (TableRow) View.inflate(this, R.layout.visualizar_dados_tabela_linha, null);
		if (imageButtonNovo.isEnabled()) {
			textView.setText("Pressione aqui para incluir um novo histórico.");
			rowContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v(TAG, "Clicou no item da tabela vazia para abrir um novo histórico.");
					abrirNovoHistorico();
				}
			});
		} else {
			textView.setText("Nada consta na lista.");
		}
		
		rowContent.addView(textView);
		
		table.addView(rowContent);
		
		imageButtonExcluir.setEnabled(false);
	}
	
	/**
	 * Only enabled checkboxes change, so rows a non-master user cannot delete stay unchecked.
	 * Index 0 is looked up but never toggled.
	 */
	private void checkItens(boolean isCheck){
		int childCount = table.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childAt = table.getChildAt(i);
			CheckBox checkBox = (CheckBox) childAt.findViewById(R.id.checkBoxItem);
			if(checkBox.isEnabled()){
				if(i!=0){//pula a primeira linha que não contem informações de cursor.
					checkBox.setChecked(isCheck);
				}
			}
		}
	}

	private void excluirDadosConfirmDialog(){
		
		ConfirmDialog dialog = new ConfirmDialog(this, "Deseja realmente excluir os itens selecionado?", "Sim", "Não") {
			
			@Override
			public void yesOption() {
				Log.v(TAG, "Clicou no botão sim.");
				exluir();
			}
			
			@Override
			public void noOption() {
				Log.v(TAG, "Clicou no botão não.");
			}
		};
		dialog.show();
	}

	/**
	 * Excluir do banco o histórico com status editável.
	 */
	private void exluir() {
		SQLiteDatabase db = null;
		db = this.db.getWritableDatabase();
		// Walks from the last row down to 0, so removeViewAt(i) never shifts a row still to be
		// visited. The header at index 0 is excluded from both counts.
		int childCount = table.getChildCount() - 1;
		int contSelectedItem = 0, contItemHabilitados = 0;
		
		for (int i = childCount; i > -1; i--) {
			View childAt = table.getChildAt(i);
			CheckBox checkBox = (CheckBox) childAt.findViewById(R.id.checkBoxItem);
			if (checkBox.isEnabled()) {
				if(i != 0){
					contItemHabilitados++;
				}
			}
			if(checkBox.isChecked()){
				if(i!=0){//pula a primeira linha que não contem informações de cursor.
					contSelectedItem++;
					TextView numeroLinha =  (TextView) childAt.findViewById(R.id.textViewNumLinha);
					String codigo = String.valueOf(numeroLinha.getText());
					// Each selected row is deleted by its code text in its own transaction, so
					// earlier deletions stay committed if a later one fails.
					try {
						//excluir
						db.beginTransaction();
						db.delete(
									HisCliente.TABELA, 
									new StringBuilder().
									append(HisCliente.CODIGO).
									append("=").
									append(codigo).toString(),
									(String[])null);
						db.setTransactionSuccessful();
						table.removeViewAt(i);
						// Once only the header is left, its four cells (indexes 3 to 0) are
						// removed and the empty message is shown. The early return skips the count
						// alerts.
						if (table.getChildCount() == 1) {
							//tabela ficou vazia: exibe a mensagem de lista vazia e encerra.
							TableRow rowTop = (TableRow) findViewById(R.id.linhaCabecalho);
							for (int n = 3; n > -1; n--) {
								rowTop.removeViewAt(n);
							}
							popularTabelaSemDados(rowTop);
							return;
						}
					} catch (Exception erro) {
						Log.e(TAG, erro.getMessage(), erro);
						// A failed delete shows an alert and the loop goes on with the remaining
						// rows, so several failures give several alerts.
						this.alert("Erro:", "Não foi possível excluir os itens selecionado.");
					} finally {
						this.db.endTransaction(db);
					}
				}
			}
		}
		// After the loop: nothing selected while some rows were selectable asks the user to select
		// one; no selectable rows says there is nothing to delete; any deletion ends with no
		// message.
		if(contSelectedItem == 0 & contItemHabilitados != 0){
			alert("Atenção:", "Selecione um item para excluir");
		} else if(contSelectedItem == 0 & contItemHabilitados == 0){
			alert("Atenção:", "Não existe histórico para excluir");
		}
			
	}	
	
	private void alert(String titulo, String msg){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(titulo);
		alert.setMessage(msg);
		alert.setNeutralButton("OK", null);
		alert.show();
	}
	
	/**
	 * Exporta os históricos de cliente.
	 */
	public class Export extends HisClienteSincronizarFTP{

		private ProgressDialog progressDialog = null;
		private AlertDialog.Builder alert = null;
		private String msg = "Processando...";
	
		public Export(Context contexto,
				File caminhoDoBancoDados, 
				DataBaseManager database) {
			super(contexto, caminhoDoBancoDados, database);
			
			// Builds the alert against the outer activity, so the completion message appears on
			// this screen.
			alert = new AlertDialog.Builder(HisClienteListActivity.this);
		}
		
		public ProgressDialog getProgressDialog() {
			return progressDialog;
		}

		public void setProgressDialog(ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}

		@Override
		public void aoFinalizar(final String mensagem) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				killDialog();
				
				
				handler.post(new Thread(){
					@Override
					public void run(){
						alert.setTitle("Atenção:");
						alert.setMessage(mensagem);
						alert.setNeutralButton("OK", null);
						alert.show();
					
						if (repopularTable) {
							limparTabela();
							populateTable(new StringBuilder().
									append("H.").append(HisCliente.DTDATAHORA).append(">=").
									append(String.valueOf(Utils.getDataHojeAsLong())).toString());
						}
					}
				});
			
		}

		@Override
		public void setMenssagemStatus(final String mensagem) {
				handler.post(new Thread(){
					@Override
					public void run(){
						// msg changes only when the posted runnable runs, so getMsg can still
						// return the previous text right after this call.
						msg=mensagem;
						
						if (progressDialog != null) {
							progressDialog.setMessage(mensagem);
						}
					}
				});
		}
		
		public String getMsg() {
			return msg;
		}
		
	}
	
}
