/*
 * Lists sale closings (FechaVenda rows joined to their vehicle) in a checkable table, and from it
 * the user can open a closing, delete the checked ones, or build new "carga" orders from exactly
 * one checked closing. onCreate reads the logged-in user from system properties, which decides
 * whether the delete button, the new-order button and the check boxes are enabled, and then fills
 * the table through populateTablePedido. Order generation runs in two phases. gerarPedidoDeCarga
 * reads per-product balances into maps keyed by source order and product, and
 * salvarPedidoDeCargaEAbrir then writes them in one write transaction and opens the order list.
 * The fragmento value survives restarts and is handed back to the start screen on back.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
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
import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.FechaVenda;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoLog;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.Veiculo;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.Utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FechaVendaIncluirPedidoActivity extends Activity {
	public static String TAG = "FecVenIncluiPedActivity";
	/**
	 * Stays 0 when no user is logged in; otherwise it is stamped on every generated order and
	 * passed to Utils.nextId for its id.
	 */
	private int cdvendedor = 0;
	private DataBaseManager db;
	private TimeOut timeout;
	private ImageButton imageButtonIncluir;
	private ImageButton imageButtonExcluir;
	private ImageButton imageButtonNovoPedido;
	private TableLayout table;
	/**
	 * Compared against Vendedor.FGFUNCAO_VENDEDOR: with that value, check boxes are disabled and
	 * deleting or generating orders is blocked.
	 */
	private int fgvendedorfuncao;
	/**
	 * Read from saved state or intent extras and sent back to CommerceMobileActivity on back.
	 */
	private int fragmento = 0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fechar_pedido_incluir);
		db = DataBaseManager.getDb();
		
		imageButtonNovoPedido = (ImageButton) findViewById(R.id.imageButtonNovoPedido);
		imageButtonNovoPedido.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão novo pedido.");
				// Returns 0 both when no row is checked and when more than one is, so this one
				// alert covers both cases.
				int cdfechavenda = gerarPedidoApartirDoFechamentoSelecionado();

				if (cdfechavenda != 0) {
					gerarPedidoDeCarga(cdfechavenda);
				} else {
					alert("Alerta:", "Selecione um Fechamento de Carga para gerar o(s) pedido(s).");
					Log.w(TAG, "Selecione um Fechamento de Carga para gerar o(s) pedido(s).");
				}
			}
		});
		
		timeout = TimeOut.getInstancia(this);

		// A "0" user code means nobody is logged in. Otherwise both properties must hold integers,
		// or parseInt throws.
		if (!"0".equals(System.getProperty("codUsuarioLogado"))) {
			cdvendedor = Integer.parseInt(System.getProperty("codVendedorLogado"));
			fgvendedorfuncao = Integer.parseInt(System.getProperty("fgVendedorFuncao"));
		} else {
			fgvendedorfuncao = Vendedor.FGFUNCAO_VENDEDOR;
			imageButtonNovoPedido.setEnabled(false);
		}
		
		table = (TableLayout) findViewById(R.id.tabelaDetalhes);
		// A null filter loads every closing, and this call clears and rebuilds the header too.
		populateTablePedido(null);
		
		imageButtonIncluir = (ImageButton) findViewById(R.id.imageButtonIncluir);
		imageButtonIncluir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão incluir.");
				irParaFechaVenda(0);
			}
		});
		
		imageButtonExcluir = (ImageButton) findViewById(R.id.imageButtonExcluir);
		imageButtonExcluir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão excluir.");
				excluirPedidos(table);
				// Reloads so rows of closings just deleted disappear from the table.
				populateTablePedido(null);
			}
		});
		
		// Plain sellers cannot delete closings.
		imageButtonExcluir.setEnabled(fgvendedorfuncao != Vendedor.FGFUNCAO_VENDEDOR);
		// An empty list has already disabled it (there is no row to choose).
		imageButtonNovoPedido.setEnabled(imageButtonNovoPedido.isEnabled() && fgvendedorfuncao != Vendedor.FGFUNCAO_VENDEDOR);

		Bundle arguments = getIntent().getExtras();
		// Saved state wins over the intent extras, so a recreated screen keeps the value it had
		// rather than the one it was started with.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(VendasFragment.TAG+".fragmento")) {
				fragmento = savedInstanceState.getInt(VendasFragment.TAG+".fragmento");
			}
		} else if (arguments != null){
			if (arguments.containsKey(VendasFragment.TAG+".fragmento")) {
				fragmento = getIntent().getExtras().getInt(VendasFragment.TAG+".fragmento");
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key onCreate reads, so the value survives rotation or process
		// recreation.
		outState.putInt(VendasFragment.TAG+".fragmento", fragmento);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Child 0 of the table is the header row, so the loop starts at 1. Each checked row gets its
	 * own transaction: if one row fails, it is logged and the remaining rows are still processed.
	 */
	private void excluirPedidos(TableLayout table) {
		int total = table.getChildCount();

		for (int i = 1; i < total; i++) {
			View linhaContent = table.getChildAt(i);
			CheckBox ch = (CheckBox) linhaContent.findViewById(R.id.checkBoxItem);
			if (ch.isChecked()) {
				TextView textViewNumLinha = (TextView) linhaContent.findViewById(R.id.textViewNumLinha);
				SQLiteDatabase dbw = null;

				try {
					dbw = db.getWritableDatabase();
					dbw.beginTransaction();
					
					// Excluindo o fechamento de venda.
					dbw.delete(FechaVenda.TABELA, FechaVenda.CDFECHAVENDA + "=" + textViewNumLinha.getText().toString(), null);
					
					// Removendo o fechamento de venda no pedido.
					Pedido pedido = BeanFactory.createPedido();
					// Orders that point at the deleted closing and are not excluded get their
					// closing code reset to 0 in the same transaction, so the delete and the
					// unlink are committed together.
					pedido.setCdFechaVenda(0);
					dbw.update(Pedido.TABELA, pedido.getAsContentValues(), 
								Pedido.CDFECHAVENDA + "=" + textViewNumLinha.getText().toString() + 
								" AND " + Pedido.FGEXCLUIDO + "!=1"
								, null);
	
					dbw.setTransactionSuccessful();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					db.endTransaction(dbw);
				}
			}
		}
 	}

	/**
	 * The include button passes 0, and a row click passes the closing's code. This screen finishes
	 * before FechaVendaActivity starts.
	 */
	private void irParaFechaVenda(int cdfechavenda) {
		finish();
		Intent it = new Intent(this, FechaVendaActivity.class);
		it.putExtra(TAG+FechaVenda.CDFECHAVENDA, cdfechavenda);
		startActivity(it);
	}
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Every touch restarts the inactivity timer.
		timeout.reiniciar(this);
	}
	
	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		// Back always goes to the start screen, not to the previous activity, so fragmento can be
		// handed over.
		voltarTelaInicial();
	}

	private void voltarTelaInicial() {
		Intent it = new Intent(this, CommerceMobileActivity.class);
		it.putExtra(VendasFragment.TAG+".fragmento", fragmento);
		finish();
		startActivity(it);
	}

	/**
	 * Rows are removed from the last one down to index 1 so indexes stay valid while removing. The
	 * header row at index 0 is kept but emptied, because populateTablePedido adds its cells again
	 * on each load and would otherwise duplicate them.
	 */
	private void limparTabela(TableLayout table) {
		int rowsTable = table.getChildCount();
		for (int i = rowsTable - 1; i > 0; i--) {
			table.removeViewAt(i);
		}

		// Obtém a table linha e então limpo as views nela.
		TableRow linhaCabecalho = (TableRow) table.findViewById(R.id.linhaCabecalho);
		int rows = linhaCabecalho.getChildCount();
		for (int i = rows - 1; i > -1; i--) {
			linhaCabecalho.removeViewAt(i);
		}
	}
	
	/**
	 * filtro is a raw WHERE clause. Because of the inner join, a closing whose vehicle row is
	 * missing is not listed.
	 */
	private void populateTablePedido(String filtro) {
		limparTabela(table);

		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		try {

			dbr = db.getReadableDatabase();
			dbr.beginTransaction();
			String[] colunas = { 
					"FV." + FechaVenda.CDFECHAVENDA, 
					"FV." + FechaVenda.DTFECHAMENTO,
					"V." + Veiculo.IDPLACA + " || ' - ' || " + Veiculo.NOME + " AS VEICULO" };
			
			String tabelas = FechaVenda.TABELA + " FV"
					+ " INNER JOIN " + Veiculo.TABELA + " V ON FV." + FechaVenda.CDVEICULO + "=V." + Veiculo.CODIGO;

			// Sorts by the first selected column, CDFECHAVENDA, highest code first.
			String orderBy = "1 DESC";
			cursor = dbr.query(tabelas, colunas, filtro, null, null, null, orderBy);
			dbr.setTransactionSuccessful();
			
			TableRow linhaCabecalho = (TableRow) findViewById(R.id.linhaCabecalho);

			// Header cells are only built when there are rows. With no rows, the header shows just
			// a message.
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();

				CheckBox chbCabec = (CheckBox) View.inflate(this, R.layout.visualizar_dados_checkbox, null);
				// The header box checks or unchecks every enabled row at once.
				chbCabec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Check itens.
						checkItens(isChecked);
					}
				});
				chbCabec.setEnabled(fgvendedorfuncao != Vendedor.FGFUNCAO_VENDEDOR);

				TextView cebRow = (TextView) View.inflate(this, R.layout.visualizar_dados_textfield_tabconteudo_numlinha, null);
				cebRow.setText("N\u00fam.");
				cebRow.setTextColor(Color.BLACK);

				TextView cebData = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				cebData.setText("Data");

				TextView cebVeiculo = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				cebVeiculo.setText("Ve\u00EDculo");

				linhaCabecalho.addView(chbCabec);
				linhaCabecalho.addView(cebRow);
				linhaCabecalho.addView(cebData);
				linhaCabecalho.addView(cebVeiculo);
				
				Resources resources = getResources();
				int cor1 = resources.getColor(R.color.cor_fundo_lin_tabela1);
				int cor2 = resources.getColor(R.color.cor_fundo_lin_tabela2);
				
				// Rows alternate colours: first cor1, second cor2, third cor1, and so on.
				boolean fgAlternador = true;
				do {
					TableRow linhaContent = (TableRow) View.inflate(this, R.layout.visualizar_dados_tabela_linha, null);
					
					linhaContent.setBackgroundColor(fgAlternador ? cor1 : cor2);
					fgAlternador = !fgAlternador;
					
					//Checkbox
					CheckBox ch = (CheckBox) View.inflate(this, R.layout.visualizar_dados_checkbox, null);
					ch.setEnabled(fgvendedorfuncao != Vendedor.FGFUNCAO_VENDEDOR);

					TextView linha = (TextView) View.inflate(this,R.layout.visualizar_dados_textfield_tabconteudo_numlinha, null);
					linha.setText(String.valueOf(cursor.getInt(0))); // 0. FechaVenda.CDFECHAVENDA,
					
					TextView textViewData = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					// DTFECHAMENTO is read as epoch milliseconds.
					textViewData.setText(Utils.dateToString(new Date(cursor.getLong(1)))); // 1. FechaVenda.DTFECHAMENTO,

					TextView textViewVeiculo = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					textViewVeiculo.setText(cursor.getString(2)); // 2. Veiculo.IDPLACA + " || ' - ' || " + Veiculo.NOME + " AS VEICULO"

					// Construção da linha.
					linhaContent.addView(ch);
					linhaContent.addView(linha);
					linhaContent.addView(textViewData);
					linhaContent.addView(textViewVeiculo);

					// Clicking a row reads the code back from its number cell and opens that
					// closing.
					linhaContent.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TextView numLinha = (TextView) v.findViewById(R.id.textViewNumLinha);
							String sNumLinha = String.valueOf(numLinha.getText());
							Integer cdfechamento = Integer.parseInt(sNumLinha);
							Log.v(TAG, "Clicou no item da tabela linhaContent " + sNumLinha + ".");
							irParaFechaVenda(cdfechamento);
						}
					});

					table.addView(linhaContent);
				} while (cursor.moveToNext());
				
			} else {
				//Caso a consulta não retorne nenhum resultado.
				TextView mensagem = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
				mensagem.setTextColor(Color.WHITE);
				mensagem.setText("Nenhum fechamento realizado.");
				
				linhaCabecalho.addView(mensagem);
				// With nothing to choose, generating orders is disabled.
				imageButtonNovoPedido.setEnabled(false);
			}
			
		} catch (Exception e) {
			// Errors are only logged, so the table may stay partly filled.
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
			}
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(dbr);
		}
	}
	
	/**
	 * Index 0 is skipped because it is the header row. Disabled boxes (plain sellers) are left
	 * unchanged.
	 */
	private void checkItens(boolean check) {
		int total = table.getChildCount();
		for (int i = 0; i < total; i++) {
			View linhaContent = table.getChildAt(i);
			CheckBox ch = (CheckBox) linhaContent.findViewById(R.id.checkBoxItem);
			if (ch.isEnabled() && i != 0) {
				ch.setChecked(check);
			}
		}
	}
	
	/**
	 * Scans the rows and stops at the second checked row it meets. Example: rows 12 and 9 checked
	 * gives 0, and only row 12 checked gives 12.
	 */
	private int gerarPedidoApartirDoFechamentoSelecionado() {
		int total = table.getChildCount();
		int cdfechavendaSelecionado = 0;
		for (int i = 0; i < total; i++) {
			View linhaContent = table.getChildAt(i);
			CheckBox ch = (CheckBox) linhaContent.findViewById(R.id.checkBoxItem);
			if (ch.isChecked() && i != 0) {
				if (cdfechavendaSelecionado != 0) {
					//Verifica a seleção de mais de uma linha.
					return 0;
				}
				TextView textViewNumLinha = (TextView) linhaContent.findViewById(R.id.textViewNumLinha);
				cdfechavendaSelecionado = Integer.parseInt(String.valueOf(textViewNumLinha.getText()));
			}
		}
		return cdfechavendaSelecionado;
	}

	/**
	 * Matches the type name case-insensitively against CARGA. If several types match, the first
	 * row's code is used, and 0 means none. Exceptions reach the caller after the cursor and
	 * transaction are closed.
	 */
	private int getCdTipoPedidoCarga() throws Exception {
		Cursor cursor = null;
		SQLiteDatabase dbr = null;
		try {
			dbr = db.getReadableDatabase();
			dbr.beginTransaction();

			String where = "upper(" + TipoPedido.NOME + ") = 'CARGA'";
			
			String[] colunas = { TipoPedido.CODIGO };
			cursor = dbr.query(TipoPedido.TABELA, colunas, where, null, null, null, null);
			dbr.setTransactionSuccessful();

			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				return cursor.getInt(0);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(dbr);
		}
		return 0;
	}

	private void gerarPedidoDeCarga(int cdfechavenda) {
		Map<Integer, Pedido> cdpedidoPedido = new HashMap<Integer,Pedido>();
		Map<Integer, Map<Integer, PedidoProd>> cdpedidoProdutos = new HashMap<Integer, Map<Integer,PedidoProd>>();
		
		String sCdFechaVenda = String.valueOf(cdfechavenda);
		
		// Clauses for orders of this closing. The TipoCarga clause also keeps only FGPROCERP 1 to
		// 3 and orders that are either FGVENDA=2 or of the carga type.
		String filtroFechamento = " WHERE " + Pedido.CDFECHAVENDA + "=" + sCdFechaVenda;
		String filtroFechamentoSubquery = "AND P2." + Pedido.CDFECHAVENDA + "=" + sCdFechaVenda;
		String filtroTipoCarga = filtroFechamento + " AND " + Pedido.FGPROCERP + " IN(1,2,3) AND (" + Pedido.FGVENDA + "=2 OR upper(TP." + TipoPedido.NOME + ") = 'CARGA')";
		String filtroProcErpSubquery = filtroFechamentoSubquery + " AND P2." + Pedido.FGPROCERP + " IN(1,2,3)";
		// The source order of a product is one of this fechamento's "carga" orders, not excluded.
		String filtroCargaOrigem = " IN (SELECT P2." + Pedido.CDPEDIDO + " FROM " + Pedido.TABELA + " P2 INNER JOIN " + TipoPedido.TABELA + " TP2 ON P2." + Pedido.CDTIPOPEDIDO + "=TP2." + TipoPedido.CODIGO + " WHERE upper(TP2." + TipoPedido.NOME + ") = 'CARGA' " + filtroProcErpSubquery + " AND P2." + Pedido.FGEXCLUIDO + "!=1)";
		// Limits candidate products to those appearing in any order matched by filtroTipoCarga.
		String filtroProdutos = " PP." + PedidoProd.CDPRODUTO + " IN (SELECT DISTINCT PPS." + PedidoProd.CDPRODUTO + " FROM " + PedidoProd.TABELA + " PPS INNER JOIN " + Pedido.TABELA + " PS ON PPS." + PedidoProd.CDPEDIDO + "=PS." + Pedido.CDPEDIDO + " INNER JOIN " + TipoPedido.TABELA + " TP ON TP." + TipoPedido.CODIGO + "=PS." + Pedido.CDTIPOPEDIDO + filtroTipoCarga + ")";
		
		Cursor cursor = null;
		SQLiteDatabase dbw = null;
		// Indica se a transação já foi encerrada antes de percorrer o cursor.
		boolean transacaoFinalizada = false;
		try {
			// Without a carga type nothing is queried, and the alert below is shown.
			int cdtipoPedidoCarga = getCdTipoPedidoCarga();
			if (cdtipoPedidoCarga != 0) {
				dbw = db.getReadableDatabase();
				dbw.beginTransaction();
				
				String table = PedidoProd.TABELA + " PP";

				// SALDO is the product's quantity in this closing's carga orders minus its
				// quantity in non-carga orders with FGVENDA=2, both limited to FGPROCERP 1 to 3.
				// COALESCE turns a missing sum into 0. Example: 10 loaded and 7 sold gives 3; 10
				// and 10 gives 0, and the product is then skipped. DISTINCT collapses repeated
				// product lines into one row per product, unit and sub-table. The last four
				// columns come from the product's source carga order, and when several orders
				// match, SQLite's scalar subqueries use the first row found.
				String[] colunas = {
						"DISTINCT (COALESCE((SELECT SUM(PP2." + PedidoProd.QTVENDA + ") FROM " + PedidoProd.TABELA + " PP2 WHERE PP2." + PedidoProd.CDPEDIDO + " IN (SELECT P2." + Pedido.CDPEDIDO + " FROM " + Pedido.TABELA + " P2 INNER JOIN " + TipoPedido.TABELA + " TP2 ON P2." + Pedido.CDTIPOPEDIDO + "=TP2." + TipoPedido.CODIGO + " WHERE upper(TP2." + TipoPedido.NOME + ") = 'CARGA' " + filtroProcErpSubquery + ") AND PP2." + PedidoProd.CDPRODUTO + "=PP." + PedidoProd.CDPRODUTO + "),0) - "
								+ "(COALESCE((SELECT SUM(PP2." + PedidoProd.QTVENDA + ") FROM " + PedidoProd.TABELA + " PP2 WHERE PP2." + PedidoProd.CDPEDIDO + " IN (SELECT P2." + Pedido.CDPEDIDO + " FROM " + Pedido.TABELA + " P2 INNER JOIN " + TipoPedido.TABELA + " TP2 ON P2." + Pedido.CDTIPOPEDIDO + "=TP2." + TipoPedido.CODIGO + " WHERE upper(TP2." + TipoPedido.NOME + ") != 'CARGA' AND P2." + Pedido.FGVENDA + "=2 " + filtroProcErpSubquery + ") AND PP2." + PedidoProd.CDPRODUTO + "=PP." + PedidoProd.CDPRODUTO + "),0))) AS SALDO",
						"PP." + PedidoProd.CDPRODUTO, 
						"PP." + PedidoProd.CDUNIDADE, 
						"PP." + PedidoProd.CDTABELASUB,
						"(SELECT PP3." + PedidoProd.CDPEDIDO + " FROM " + PedidoProd.TABELA + " PP3 WHERE PP3." + PedidoProd.CDPRODUTO + "=PP." + PedidoProd.CDPRODUTO + " AND PP3." + PedidoProd.CDPEDIDO + filtroCargaOrigem + ") AS CDPEDIDO",
						"(SELECT P3." + Pedido.CDCLIENTE + " FROM " + Pedido.TABELA + " P3 WHERE P3." + PedidoProd.CDPEDIDO + "=(SELECT PP4." + PedidoProd.CDPEDIDO + " FROM " + PedidoProd.TABELA + " PP4 WHERE PP4." + PedidoProd.CDPRODUTO + "=PP." + PedidoProd.CDPRODUTO + " AND PP4." + PedidoProd.CDPEDIDO + filtroCargaOrigem + ")) AS CDCLIENTE",
						"(SELECT P4." + Pedido.CDEMPRESA + " FROM " + Pedido.TABELA + " P4 WHERE P4." + Pedido.CDPEDIDO + "=(SELECT PP5." + PedidoProd.CDPEDIDO + " FROM " + PedidoProd.TABELA + " PP5 WHERE PP5." + PedidoProd.CDPRODUTO + "=PP." + PedidoProd.CDPRODUTO + " AND PP5." + PedidoProd.CDPEDIDO + filtroCargaOrigem + ")) AS CDEMPRESA",
						"(SELECT P5." + Pedido.CDCONDPGTO + " FROM " + Pedido.TABELA + " P5 WHERE P5." + Pedido.CDPEDIDO + "=(SELECT PP6." + PedidoProd.CDPEDIDO + " FROM " + PedidoProd.TABELA + " PP6 WHERE PP6." + PedidoProd.CDPRODUTO + "=PP." + PedidoProd.CDPRODUTO + " AND PP6." + PedidoProd.CDPEDIDO + filtroCargaOrigem + ")) AS CDCONDPGTO" 
						};
				
				// Only lines whose order is not excluded are read.
				String where = filtroProdutos + " AND PP." + PedidoProd.CDPEDIDO + " IN (SELECT " + Pedido.CDPEDIDO + " FROM " + Pedido.TABELA + " WHERE " + Pedido.FGEXCLUIDO + "!=1)";
						
				cursor = dbw.query(table, colunas, where, null, null, null, null);
				
				dbw.setTransactionSuccessful();
				// The transaction is ended right after the query. The flag stops finally from
				// ending it a second time.
				db.endTransaction(dbw);
				transacaoFinalizada = true;
	
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					Calculo calculo = null;
					do {
						BigDecimal qtsaldocarga = BigDecimal.valueOf(cursor.getDouble(0));
						// Only positive balances become items. Zero or negative balances are
						// ignored.
						if (qtsaldocarga.compareTo(BigDecimal.ZERO) > 0) {
							// Column 4 is the source carga order. One new order is built per
							// source order, copying its client, company and payment condition.
							int cdpedido = cursor.getInt(4);
							
							Pedido pedido;
							if (!cdpedidoPedido.containsKey(cdpedido)) {
								pedido = BeanFactory.createPedido();
								
								pedido.setCdCliente(cursor.getInt(5));
								pedido.setCdEmpresa(cursor.getInt(6));
								pedido.setCdCondPgto(cursor.getInt(7));
								pedido.setFgVenda(1);
								pedido.setCdTipoPedido(cdtipoPedidoCarga);
								pedido.setDtPedido(Utils.getDataHojeAsLong());
								pedido.setDtPrevEntrega(Utils.somarDataHojeAsLong(1, true)); //Prazo padrão de 1 dia.
								pedido.setCdVendedor(cdvendedor);
								pedido.setFgProcErp(0);
								
								cdpedidoPedido.put(cdpedido, pedido);
							} else {
								pedido = cdpedidoPedido.get(cdpedido);
							}
							
							// The price calculator is built with the first order's data and then
							// recalculated for each row, so prices follow the order the item goes
							// into.
							if (calculo == null) {
								calculo = Calculo.getInstance(db, pedido.getCdCliente(), pedido.getCdEmpresa(), pedido.getCdCondPgto());
							} else {
								calculo.recalcular(db, pedido.getCdCliente(), pedido.getCdEmpresa(), pedido.getCdCondPgto());
							}

							Map<Integer, PedidoProd> produtos;
							if (cdpedidoProdutos.containsKey(cdpedido)) {
								produtos = cdpedidoProdutos.get(cdpedido);
							} else {
								produtos = new HashMap<Integer, PedidoProd>();
							}
							
							PedidoProd pedidoprod;
							
							double qtvendaAnterior = 0;
							int cdproduto = cursor.getInt(1);
							// The same product can appear again under one order with another unit
							// or sub-table. Quantities then add up (3 then 2 gives 5), and the
							// unit and sub-table of the later row win.
							if (produtos.containsKey(cdproduto)) {
								pedidoprod = produtos.get(cdproduto);
								qtvendaAnterior = pedidoprod.getQtvenda();
							} else {
								pedidoprod = BeanFactory.createPedidoProd();
							}
							
							pedidoprod.setCdproduto(cdproduto);
							pedidoprod.setCdunidade(cursor.getInt(2));
							pedidoprod.setCdtabelasub(cursor.getInt(3));
							pedidoprod.setQtvenda(qtvendaAnterior + qtsaldocarga.doubleValue());
							
							BigDecimal val = BigDecimal.ZERO;
							// Sub-table 0 uses the product's MNVENDA; otherwise the sub-table's
							// adjusted price is used.
							if (pedidoprod.getCdtabelasub() == 0) {
								Map<String, BigDecimal> valores = calculo.getProdutoValues(db, cdproduto);
								val = valores.get(Calculo.MNVENDA);
							} else {
								val = calculo.aplicarAjusteDaSubTabelaDePreco(db, pedidoprod.getCdtabelasub(), cdproduto, true);
							}
							// Truncated to 2 decimals toward zero, so 12.349 becomes 12.34.
							val = val.setScale(2, BigDecimal.ROUND_DOWN);
							
							Map<String, BigDecimal> valores = calculo.getProdutoValues(db, cdproduto);
							BigDecimal mncusto = valores.get(Calculo.MNCUSTO);
							// When cost is missing, zero or negative, the sale price is used as
							// cost.
							if (mncusto == null || mncusto.compareTo(BigDecimal.ZERO) <= 0) {
								mncusto = val;
							}
							
							pedidoprod.setMncusto(mncusto.doubleValue());
							pedidoprod.setMnunitvenda(val.doubleValue());
							// Total is unit price times the accumulated quantity, so 12.34 times 5
							// gives 61.70.
							pedidoprod.setMntotalprod(val.multiply(BigDecimal.valueOf(pedidoprod.getQtvenda())).doubleValue());
							pedidoprod.setMndesconto(0d);
							
							produtos.put(cdproduto, pedidoprod);
							// Needed because a newly created product map is only stored here.
							cdpedidoProdutos.put(cdpedido, produtos);
						}						
					} while (cursor.moveToNext());
				} else {
					alert("Alerta:", "Nenhum produto encontrado.");
					// Returning here still runs finally, which closes the cursor.
					return;
				}
			} else {
				alert("Alerta:", "Não existe nenhum Tipo de Pedido definido como \"carga\".");
				return;
			}

		} catch (Exception e) {
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage(), e);
			}
			alert("Erro:", "Não foi possível gerar o pedido de carga.");
			return;
		} finally {
			db.closeCursor(cursor);
			db.closeCursor(null);
			if (dbw != null && !transacaoFinalizada) {
				dbw.endTransaction();
			}
		}

		// Maps stay empty when every balance was zero or below.
		if (!cdpedidoProdutos.isEmpty()) {
			salvarPedidoDeCargaEAbrir(cdpedidoPedido, cdpedidoProdutos);
		} else {
			alert("Erro:", "Não existe nenhum produto disponível nesta carga.");
		}
	}

	/**
	 * Writes every order and its items in one write transaction. setTransactionSuccessful is
	 * reached only after all inserts, so a failure leaves the transaction unmarked.
	 */
	private void salvarPedidoDeCargaEAbrir(Map<Integer, Pedido> cdpedidoPedido, Map<Integer, Map<Integer, PedidoProd>> cdpedidoProdutos) {
		SQLiteDatabase dbw = null;
		try {
			dbw = db.getWritableDatabase();
			dbw.beginTransaction();
			
			for (Integer cd : cdpedidoPedido.keySet()) {
				Pedido pedido = cdpedidoPedido.get(cd);
				pedido.getUserInsert();
				pedido.setIdPedido(Utils.nextId(this, db, cdvendedor));
				
				// The returned row id becomes the CDPEDIDO of this order's items.
				int cdpedido = (int) dbw.insertOrThrow(Pedido.TABELA, null, pedido.getAsContentValues());
				if (cdpedido != 0) {
					Map<Integer, PedidoProd> produtos = cdpedidoProdutos.get(cd);
					
					// Item numbers start at the next sequence for the new order and go up by one
					// per product. If it returns 1, three products get 1, 2 and 3, in the map's
					// key order rather than the cursor's order.
					int cont = Utils.getNextSequencia(db, PedidoProd.TABELA, PedidoProd.NRITEM, PedidoProd.CDPEDIDO + "=" + String.valueOf(cdpedido));
					for (Integer cdprod : produtos.keySet()) {
						PedidoProd pedidoprod = produtos.get(cdprod);
						pedidoprod.setCdpedido(cdpedido);
						pedidoprod.setNritem(cont);
						
						pedidoprod.getUserInsert();
						
						dbw.insert(PedidoProd.TABELA, null, pedidoprod.getAsContentValues());
						
						PedidoLog pedidoLog = new PedidoLog();
						// One log entry per inserted item, with action 1.
						pedidoLog.logPedido(pedidoprod, 1);
						
						cont++;
					}
				}
			}
			
			dbw.setTransactionSuccessful();
			// Only reached when every insert succeeded.
			abrirListaPedidosVendas();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			alert("Erro:", "Não foi possível gerar o pedido de carga.");
		} finally {
			db.endTransaction(dbw);
		}
	}

	private void abrirListaPedidosVendas() {
		// This screen finishes and the order list opens in its place.
		final Intent it = new Intent(this, PedidoListActivity.class);
		finish();
		startActivity(it);
	}
	
	private void alert(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(message);
		// A null listener means OK only dismisses the dialog.
		builder.setNeutralButton("OK", null);
		builder.show();
	}
}
