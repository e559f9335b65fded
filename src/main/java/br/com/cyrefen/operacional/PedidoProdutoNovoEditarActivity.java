/*
 * Lets the user add one product line to a saved order or edit an existing one, with pricing,
 * taxes, stock and the sub price table worked out by Calculo and UtilsCalculo. onCreate reads the
 * intent extras, system flags and order header, and builds one Calculo for the order's client,
 * company and payment condition. It then registers the listeners and fills the product spinner.
 * Each product selection builds a new UtilsCalculo that drives the sub table spinner and writes
 * prices, taxes, unit and stock back through the two listener objects. The text watchers and
 * spinner listeners re-run its total calculation, using guard flags so that values set from code
 * do not loop. Saving validates through UtilsCalculo, writes TTPEDIDOPROD in a transaction, logs
 * it, and then either moves to the next mix product or returns to the order screen.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.Empresa;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoLog;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.ProdCustoDesp;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.TabPrecoSub;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.sistema.DescontoPercentualDialog;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.utils.PersistMap;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Map;

/**
 * Inclusão ou edição de um item (TTPEDIDOPROD) do pedido. As regras de preço, desconto, estoque,
 * sub tabela de preço e flex são as de UtilsCalculo/Calculo, usadas como em
 * PedidoProdutoCatalagoDialog.
 *
 * Entrada: PedidoNovoEditarActivity.TAG+".codpedido" (int), PedidoNovoEditarActivity.TAG+".cdpedidoprod"
 * (int, 0 = novo item) e PedidoNovoEditarActivity.TAG+".mixcdprodutos" (int[], opcional, produtos
 * sugeridos pelo mix). Volta para PedidoNovoEditarActivity com TAG+".codpedido" e, quando tratou um mix,
 * PedidoNovoEditarActivity.TAG+".mixcdprodutos".
 */
public class PedidoProdutoNovoEditarActivity extends Activity {

	/**
	 * Serves as the log tag and as the prefix of the codpedido extra that voltar sends back.
	 */
	public static final String TAG = "PedProdNovoEditar";

	/**
	 * Restarted on every user interaction through onUserInteraction.
	 */
	private TimeOut timeout;
	private DataBaseManager db;
	private Handler handler;
	/**
	 * Built once in onCreate from the order header, so carregarPedido must run first.
	 */
	private Calculo calc;
	/**
	 * Replaced on each product selection and null until the first one; every handler that
	 * calculates checks it first.
	 */
	private UtilsCalculo utilscalc;

	/**
	 * 0 means no saved order: carregarPedido returns false and buscarItem never returns a row.
	 */
	private int codpedido;
	/**
	 * Non-zero puts the screen in edit mode: the product is fixed and buscarItem looks the row up
	 * by this code.
	 */
	private int cdpedidoprod;
	/**
	 * Kept unchanged so voltar can hand the full suggested list back to the order screen.
	 */
	private int[] mixcdprodutos;
	/**
	 * Mutable copy of the mix codes; salvar removes each product once it is saved, and the screen
	 * returns when the list is empty.
	 */
	private ArrayList<Integer> mixPendentes;

	/**
	 * -1 means no product is selected, and the watchers, listeners and salvar then do nothing or
	 * alert.
	 */
	private int cdproduto = -1;
	private int cdcliente;
	private int cdempresa;
	private int cdcondpgto;
	/**
	 * These defaults stay in place when the order columns are null or 0.
	 */
	private int fgprontaentrega = Pedido.FGVENDA_ENTREGA_FUTURA;
	private int fgprocerp;
	private int fgpedimpresso = Pedido.FGPEDIMPRESSO_NAO;
	private int fgaltpedimp = Empresa.FGALTPEDIMP_NAO;
	private boolean pedidoEncontrado = false;
	private boolean utilizaTabPreco = false;
	private boolean controlaEstoque = false;
	private boolean bloquearProdutoSemEstoque = true;
	private boolean fgVincularTabPrecoQuantidade = false;

	/**
	 * Linha de TTPEDIDOPROD do produto escolhido (null = item novo).
	 */
	private ContentValues itemAtual;

	/**
	 * Estoque calculado do produto (null enquanto não calculado: o bloqueio por estoque é ignorado).
	 */
	private BigDecimal qtestoque;

	/**
	 * Códigos dos produtos do spinner (posição 0 do spinner = nenhum).
	 */
	private ArrayList<Integer> cdprodutosSpinner = new ArrayList<Integer>();

	/**
	 * Quantidade mínima e FGRESTRITO de cada sub tabela de preço do produto (mesma ordem do spinner).
	 */
	private ArrayList<Double> tabPrecoSubVlMinVol = new ArrayList<Double>();
	/**
	 * Parallel to tabPrecoSubVlMinVol: index i belongs to sub table spinner position i + 1.
	 */
	private ArrayList<Integer> tabPrecoSubRestrito = new ArrayList<Integer>();
	/**
	 * When the selected sub table is restricted, typing a quantity no longer switches the sub
	 * table.
	 */
	private boolean tabFgRestrito = false;
	/**
	 * Holds "", "editTextQt" or "spinnerSubTabelaPreco" to mark which widget was last set from
	 * code. The other listener then skips its reaction once and clears the mark, which stops
	 * quantity and sub table from resetting each other.
	 */
	private String forceSetValue = "";
	/**
	 * True while an existing item is loaded. It stops the first sub table event from replacing the
	 * stored quantity with the sub table's minimum.
	 */
	private boolean quantidadeJaCadastrada = false;
	/**
	 * Passed to obterValorUnitProd when sub table position 0 is chosen; it stays false for the
	 * first 1.5 s after a product is chosen.
	 */
	private boolean atualizarConteudo = false;
	/**
	 * The latest timer; older timers still running compare themselves with this field and do
	 * nothing.
	 */
	private NaoAtualizarContentTemp naoAtualizarContentTemp;
	/**
	 * True while selecionarProduto fills the fields, so the three text watchers ignore those
	 * programmatic changes.
	 */
	private boolean carregandoProduto = false;
	/**
	 * Última posição tratada do spinner de sub tabelas: um evento repetido da mesma posição não
	 * recalcula (usaria de novo o valor da sub tabela no lugar do valor gravado do item).
	 */
	private int posicaoSubTabela = -1;

	private EditText editTextLocalizarProduto;
	private Button buttonLocalizarProduto;
	private Spinner spinnerProduto;
	private TextView textViewEstoque;
	private TextView textViewVlFracao;
	private TextView textViewMnFlexSaldo;
	private TextView textViewUnidade;
	private EditText editTextQt;
	private TextView textViewEmbalagem;
	private EditText editTextQtCaixa;
	private TextView textViewQtVendaPorEmbalagem;
	private TextView textViewVlVendaPorEmbalagem;
	private Spinner spinnerSubTabelaPreco;
	private EditText editTextVlUnitarioVenda;
	private TextView textViewVlTotal;
	private TextView textViewPercIpi;
	private TextView textViewVlIpi;
	private TextView textViewVlIpiTotal;
	private TextView textViewPercIcmsst;
	private TextView textViewVlIcmsst;
	private TextView textViewVlIcmsstTotal;
	private TextView textViewVlSubTribMVA;
	private TextView textViewMnTotalImpostos;
	private EditText editTextObs;
	private Button buttonSalvar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Session timeout shared through getInstancia; onUserInteraction restarts it.
		timeout = TimeOut.getInstancia(this);

		setContentView(R.layout.pedido_produto_novo_editar);

		db = DataBaseManager.getDb();
		handler = new Handler();

		Intent intent = getIntent();
		// Missing extras become 0, which means no order and a new item.
		codpedido = intent.getIntExtra(PedidoNovoEditarActivity.TAG + ".codpedido", 0);
		cdpedidoprod = intent.getIntExtra(PedidoNovoEditarActivity.TAG + ".cdpedidoprod", 0);
		// Null when no mix was sent.
		mixcdprodutos = intent.getIntArrayExtra(PedidoNovoEditarActivity.TAG + ".mixcdprodutos");

		editTextLocalizarProduto = (EditText) findViewById(R.id.editTextLocalizarProduto);
		buttonLocalizarProduto = (Button) findViewById(R.id.buttonLocalizarProduto);
		spinnerProduto = (Spinner) findViewById(R.id.spinnerProduto);
		textViewEstoque = (TextView) findViewById(R.id.textViewEstoque);
		textViewVlFracao = (TextView) findViewById(R.id.textViewVlFracao);
		textViewMnFlexSaldo = (TextView) findViewById(R.id.textViewMnFlexSaldo);
		textViewUnidade = (TextView) findViewById(R.id.textViewUnidade);
		editTextQt = (EditText) findViewById(R.id.editTextQt);
		textViewEmbalagem = (TextView) findViewById(R.id.textViewEmbalagem);
		editTextQtCaixa = (EditText) findViewById(R.id.editTextQtCaixa);
		textViewQtVendaPorEmbalagem = (TextView) findViewById(R.id.textViewQtVendaPorEmbalagem);
		textViewVlVendaPorEmbalagem = (TextView) findViewById(R.id.textViewVlVendaPorEmbalagem);
		spinnerSubTabelaPreco = (Spinner) findViewById(R.id.spinnerSubTabelaPreco);
		editTextVlUnitarioVenda = (EditText) findViewById(R.id.editTextVlUnitarioVenda);
		textViewVlTotal = (TextView) findViewById(R.id.textViewVlTotal);
		textViewPercIpi = (TextView) findViewById(R.id.textViewPercIpi);
		textViewVlIpi = (TextView) findViewById(R.id.textViewVlIpi);
		textViewVlIpiTotal = (TextView) findViewById(R.id.textViewVlIpiTotal);
		textViewPercIcmsst = (TextView) findViewById(R.id.textViewPercIcmsst);
		textViewVlIcmsst = (TextView) findViewById(R.id.textViewVlIcmsst);
		textViewVlIcmsstTotal = (TextView) findViewById(R.id.textViewVlIcmsstTotal);
		textViewVlSubTribMVA = (TextView) findViewById(R.id.textViewVlSubTribMVA);
		textViewMnTotalImpostos = (TextView) findViewById(R.id.textViewMnTotalImpostos);
		editTextObs = (EditText) findViewById(R.id.editTextObs);
		buttonSalvar = (Button) findViewById(R.id.buttonSalvar);

		// Configurações do sistema.
		AdmData admData = new AdmData();
		// Integer.valueOf(1).equals yields false for a null setting as well as for any value other
		// than 1.
		admData.loadPropertiesSystem(db);
		utilizaTabPreco = Integer.valueOf(1).equals(admData.getFgutilizartabpreco());
		controlaEstoque = Integer.valueOf(1).equals(admData.getFgControlaEstq());

		PersistMap sistemap = new PersistMap(db);
		// Read from the persisted key/value table rather than from AdmData.
		bloquearProdutoSemEstoque = "1".equals(sistemap.getValue(AdmData.FGBLOQUEARPRODUTOSEMESTOQUE, "1"));
		// With no default, an absent key leaves the link between sub tables and quantity off.
		fgVincularTabPrecoQuantidade = "1".equals(sistemap.getValue(AdmData.FGVINCULARTABPRECOQUANTIDADE));
		// Com a tabela de venda fixa o valor unitário não é digitado (muda pelo desconto e pelos cálculos).
		if ("1".equals(sistemap.getValue(AdmData.FGFIXARTABELAVENDA))) {
			// Only the price field is disabled; the discount button can still write into it from
			// code.
			editTextVlUnitarioVenda.setEnabled(false);
		}

		// Must run before Calculo.getInstance, because it fills cdcliente, cdempresa and
		// cdcondpgto. If it fails, those stay 0 and saving is disabled.
		pedidoEncontrado = carregarPedido();

		calc = Calculo.getInstance(db, cdcliente, cdempresa, cdcondpgto);

		// The flex balance is shown only when Calculo reports flex in use.
		if (calc.getFgusaflex() == 1) {
			textViewMnFlexSaldo.setText("Flex saldo: " + calc.getFlexSaldo(db).toString());
		} else {
			textViewMnFlexSaldo.setVisibility(View.GONE);
		}

		// Listeners are attached before the product spinner is filled, so the automatic selection
		// made in popularSpinnerProduto reaches them.
		configurarEventos();

		// Pedido fechado/enviado ou impresso (sem permissão de alteração) não pode ter itens alterados.
		buttonSalvar.setEnabled(pedidoEncontrado && fgprocerp < 2 && (fgpedimpresso != Pedido.FGPEDIMPRESSO_SIM || fgaltpedimp == Empresa.FGALTPEDIMP_SIM));

		// Loading still continues, so the user can browse products even though salvar stays
		// disabled.
		if (!pedidoEncontrado) {
			alert("Alerta:", "Pedido não encontrado. Salve o pedido antes de incluir produtos.");
		}

		// If the item code is not found, obterCdprodutoDoItem returns -1, the IN (?) query matches
		// nothing and the spinner shows only the placeholder.
		if (cdpedidoprod != 0) {
			// Edição: o produto do item não muda.
			editTextLocalizarProduto.setEnabled(false);
			buttonLocalizarProduto.setEnabled(false);
			spinnerProduto.setEnabled(false);
			popularSpinnerProduto(null, new int[] { obterCdprodutoDoItem(cdpedidoprod) });
		} else if (mixcdprodutos != null && mixcdprodutos.length > 0) {
			// Mix de produtos: somente os produtos sugeridos, um de cada vez.
			mixPendentes = new ArrayList<Integer>();
			// Copied into a list because salvar removes codes by value as each mix product is
			// saved.
			for (int cd : mixcdprodutos) {
				mixPendentes.add(cd);
			}
			editTextLocalizarProduto.setEnabled(false);
			buttonLocalizarProduto.setEnabled(false);
			// Search is disabled so the spinner can only offer the remaining mix products.
			popularSpinnerProduto(null, toArray(mixPendentes));
		} else {
			// With no word and no codes, this lists every active product of the company; one is
			// chosen automatically only if exactly one is found.
			popularSpinnerProduto(null, null);
		}
	}

	@Override
	public void onUserInteraction() {
		// Any touch or key on this screen restarts the session timeout.
		super.onUserInteraction();
		timeout.reiniciar(this);
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		// Back behaves like Cancel: it always returns to the order screen with the order code.
		voltar();
	}

	/**
	 * Lê o cabeçalho do pedido: cliente, empresa, condição, tipo de venda, situação, impressão,
	 * movimentação de estoque do tipo de pedido e alteração de pedido impresso da empresa.
	 */
	private boolean carregarPedido() {
		// Skips the query for an unsaved order, so all header fields keep their defaults.
		if (codpedido == 0) {
			return false;
		}

		SQLiteDatabase dbr = null;
		Cursor c = null;
		try {
			// The read runs inside a transaction that the finally block ends, together with
			// closing the cursor.
			dbr = db.getReadableDatabase();
			dbr.beginTransaction();

			// Left joins keep the order row even when its order type or company row is missing;
			// those columns are then read only through the null or exact-value checks below.
			c = dbr.query(Pedido.TABELA + " P LEFT JOIN " + TipoPedido.TABELA + " TP ON TP." + TipoPedido.CODIGO + "=P." + Pedido.CDTIPOPEDIDO
					+ " LEFT JOIN " + Empresa.TABELA + " E ON E." + Empresa.CODIGO + "=P." + Pedido.CDEMPRESA,
					new String[] { "P." + Pedido.CDCLIENTE, "P." + Pedido.CDEMPRESA, "P." + Pedido.CDCONDPGTO, "P." + Pedido.FGVENDA,
							"P." + Pedido.FGPROCERP, "P." + Pedido.FGPEDIMPRESSO, "TP." + TipoPedido.FGMOVESTOQUE, "E." + Empresa.FGALTPEDIMP },
					"P." + Pedido.CDPEDIDO + "=?", new String[] { String.valueOf(codpedido) }, null, null, null);

			// Zero rows leaves every header field at its default and returns false.
			boolean encontrado = c.getCount() != 0;
			if (encontrado) {
				c.moveToFirst();
				cdcliente = c.getInt(0);
				cdempresa = c.getInt(1);
				cdcondpgto = c.getInt(2);
				// A null or 0 sale type keeps FGVENDA_ENTREGA_FUTURA, which is later passed to the
				// stock task and to checkDescontos.
				if (!c.isNull(3) && c.getInt(3) != 0) {
					fgprontaentrega = c.getInt(3);
				}
				// Save is enabled only while this value is below 2.
				fgprocerp = c.getInt(4);
				if (!c.isNull(5) && c.getInt(5) != 0) {
					fgpedimpresso = c.getInt(5);
				}
				// Tipo de pedido que não movimenta estoque: o estoque não é controlado.
				if (c.getInt(6) == 1) {
					controlaEstoque = false;
				}
				// A null or 0 company flag keeps FGALTPEDIMP_NAO, so a printed order cannot be
				// changed.
				if (!c.isNull(7) && c.getInt(7) != 0) {
					fgaltpedimp = c.getInt(7);
				}
			}
			dbr.setTransactionSuccessful();
			return encontrado;
		} catch (Exception erro) {
			Log.e(TAG, erro.getMessage(), erro);
			return false;
		} finally {
			db.closeCursor(c);
			db.endTransaction(dbr);
		}
	}

	/**
	 * Returns the product code of the TTPEDIDOPROD row with this CODIGO, or -1 when the row is
	 * missing or the query fails.
	 */
	private int obterCdprodutoDoItem(int codigo) {
		SQLiteDatabase dbr = null;
		Cursor c = null;
		try {
			dbr = db.getReadableDatabase();
			dbr.beginTransaction();
			c = dbr.query(PedidoProd.TABELA, new String[] { PedidoProd.CDPRODUTO }, PedidoProd.CODIGO + "=?", new String[] { String.valueOf(codigo) }, null, null, null);
			int cd = -1;
			if (c.getCount() != 0) {
				c.moveToFirst();
				cd = c.getInt(0);
			}
			dbr.setTransactionSuccessful();
			return cd;
		} catch (Exception erro) {
			Log.e(TAG, erro.getMessage(), erro);
			return -1;
		} finally {
			db.closeCursor(c);
			db.endTransaction(dbr);
		}
	}

	/**
	 * Linha de TTPEDIDOPROD do produto neste pedido (pelo código do item na edição), ou null.
	 */
	private ContentValues buscarItem(int cd) {
		// In edit mode, cd is ignored and the row is found by cdpedidoprod. Otherwise the row for
		// this order and product is used, so adding a product already in the order edits that row
		// instead of inserting a second one.
		SQLiteDatabase dbr = null;
		Cursor c = null;
		try {
			String where;
			String[] args;
			if (cdpedidoprod != 0) {
				where = PedidoProd.CODIGO + "=?";
				args = new String[] { String.valueOf(cdpedidoprod) };
			} else {
				where = PedidoProd.CDPEDIDO + "=? AND " + PedidoProd.CDPRODUTO + "=?";
				args = new String[] { String.valueOf(codpedido), String.valueOf(cd) };
			}

			dbr = db.getReadableDatabase();
			dbr.beginTransaction();
			// Ordered by NRITEM, so if the product appears more than once, the first item is
			// taken.
			c = dbr.query(PedidoProd.TABELA, new String[] { PedidoProd.CODIGO, PedidoProd.QTVENDA, PedidoProd.MNUNITVENDA, PedidoProd.CDTABELASUB, PedidoProd.DSOBSERVACAO },
					where, args, null, null, PedidoProd.NRITEM);

			ContentValues item = null;
			// An unsaved order never yields an item, even if rows match.
			if (codpedido != 0 && c.getCount() != 0) {
				c.moveToFirst();
				item = new ContentValues();
				item.put(PedidoProd.CODIGO, c.getInt(0));
				item.put(PedidoProd.QTVENDA, c.getDouble(1));
				item.put(PedidoProd.MNUNITVENDA, c.getDouble(2));
				item.put(PedidoProd.CDTABELASUB, c.getInt(3));
				item.put(PedidoProd.DSOBSERVACAO, c.getString(4));
			}
			dbr.setTransactionSuccessful();
			return item;
		} catch (Exception erro) {
			Log.e(TAG, erro.getMessage(), erro);
			return null;
		} finally {
			db.closeCursor(c);
			db.endTransaction(dbr);
		}
	}

	/**
	 * Preenche o spinner de produtos: os códigos informados, ou os produtos ativos (da empresa do
	 * pedido) cujo código ou nome contém a palavra.
	 */
	private void popularSpinnerProduto(String palavra, int[] codigos) {
		// Position 0 is the placeholder, so spinner position p maps to cdprodutosSpinner.get(p -
		// 1).
		ArrayList<String> nomes = new ArrayList<String>();
		// A new list replaces the old one, so a search never keeps codes from the previous one.
		cdprodutosSpinner = new ArrayList<Integer>();
		nomes.add("Selecione o produto...");

		StringBuilder where = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();
		if (codigos != null) {
			where.append("P.").append(Produto.CODIGO).append(" IN (");
			// Adds one placeholder per code; for example, {5, 9} gives "P.CODIGO IN (?,?)" with
			// arguments "5" and "9".
			for (int i = 0; i < codigos.length; i++) {
				where.append(i == 0 ? "?" : ",?");
				args.add(String.valueOf(codigos[i]));
			}
			where.append(")");
		} else {
			where.append("P.").append(Produto.ATIVO).append("=1");
			// The word is trimmed, upper-cased and wrapped in %; for example, " cafe " becomes
			// "%CAFE%" and is matched against the upper-cased ID and name.
			if (palavra != null && !palavra.trim().isEmpty()) {
				final String palavraLike = "%" + palavra.trim().toUpperCase() + "%";
				where.append(" AND (upper(P.").append(Produto.ID).append(") like ? OR upper(P.").append(Produto.NOME).append(") like ?)");
				args.add(palavraLike);
				args.add(palavraLike);
			}
			// Limits the list to products that have a ProdCustoDesp row for the order's company;
			// with company 0, the filter is skipped.
			if (cdempresa != 0) {
				where.append(" AND P.").append(Produto.CODIGO).append(" IN (SELECT PC.").append(ProdCustoDesp.CDPRODUTO).append(" FROM ")
						.append(ProdCustoDesp.TABELA).append(" PC WHERE PC.").append(ProdCustoDesp.CDEMPRESA).append("=?)");
				args.add(String.valueOf(cdempresa));
			}
		}

		SQLiteDatabase dbr = null;
		Cursor c = null;
		try {
			dbr = db.getReadableDatabase();
			dbr.beginTransaction();
			// Results are sorted by upper-cased name, so in a mix the first product offered is the
			// first by name, not the first sent.
			c = dbr.query(Produto.TABELA + " P", new String[] { "P." + Produto.CODIGO, "P." + Produto.ID, "P." + Produto.NOME },
					where.toString(), args.toArray(new String[args.size()]), null, null, "upper(P." + Produto.NOME + ")");
			if (c.getCount() != 0) {
				c.moveToFirst();
				do {
					cdprodutosSpinner.add(c.getInt(0));
					// The label shown is "ID - NOME", while the list keeps only the numeric code.
					nomes.add(c.getString(1) + " - " + c.getString(2));
				} while (c.moveToNext());
			}
			dbr.setTransactionSuccessful();
		} catch (Exception erro) {
			Log.e(TAG, erro.getMessage(), erro);
		} finally {
			db.closeCursor(c);
			db.endTransaction(dbr);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, nomes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerProduto.setAdapter(adapter);

		// Resetting to -1 makes the check below true, so the first entry is always loaded, even if
		// it is the same product as before.
		cdproduto = -1;
		// Explicit codes (edit or mix) or a single search result select the first entry
		// automatically. When the spinner's own selection event arrives, cdproduto already
		// matches, so the listener does not load it again.
		if (codigos != null || cdprodutosSpinner.size() == 1) {
			if (!cdprodutosSpinner.isEmpty()) {
				spinnerProduto.setSelection(1);
				if (cdproduto != cdprodutosSpinner.get(0)) {
					selecionarProduto(cdprodutosSpinner.get(0));
				}
			}
		} else if (cdprodutosSpinner.isEmpty() && palavra != null) {
			Utils.toastDC(this, "Nenhum produto encontrado.", Toast.LENGTH_SHORT).show();
		}
	}

	private void configurarEventos() {
		// The typed text is used as the search word; an empty box lists all active products of the
		// company.
		buttonLocalizarProduto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão localizar produto.");
				popularSpinnerProduto(editTextLocalizarProduto.getText().toString(), null);
			}
		});

		spinnerProduto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choosing the placeholder only clears cdproduto. The previous fields and
				// utilscalc stay, but the handlers stop acting on them.
				if (position == 0) {
					cdproduto = -1;
				} else if (cdprodutosSpinner.get(position - 1) != cdproduto) {
					selecionarProduto(cdprodutosSpinner.get(position - 1));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spinnerSubTabelaPreco.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Ignores events that come before a product is loaded, and repeated events for the
				// position already handled.
				if (utilscalc == null || cdproduto == -1 || position == posicaoSubTabela) {
					return;
				}
				posicaoSubTabela = position;
				Log.v(TAG, "Spinner sub tabela de preço na posição " + position + ".");
				// Position 0 means no sub table: the unit price comes from the product, and
				// atualizarConteudo tells obterValorUnitProd whether it may replace the value
				// shown.
				if (position == 0) {
					utilscalc.obterValorUnitProd(db, cdproduto, atualizarConteudo);
				} else if (fgVincularTabPrecoQuantidade && position - 1 < tabPrecoSubVlMinVol.size()) {
					// A sub tabela escolhida sugere sua quantidade mínima (exceto no item já cadastrado,
					// na primeira seleção).
					if (!forceSetValue.equals("spinnerSubTabelaPreco") && !quantidadeJaCadastrada) {
						final Double vlMinVol = tabPrecoSubVlMinVol.get(position - 1);
						// Marks the quantity as set from code, so the quantity watcher does not
						// pick a sub table from it. For example, a minimum of 6.0 writes "6.0",
						// while a minimum of 0 clears the field.
						forceSetValue = "editTextQt";
						editTextQtCaixa.setText("");
						editTextQt.setText(vlMinVol > 0 ? vlMinVol.toString() : "");
					}
					// When this event came from the quantity watcher, the mark is cleared and the
					// typed quantity is kept. Otherwise, the first real change clears
					// quantidadeJaCadastrada, so later sub table picks do suggest their minimum.
					if (forceSetValue.equals("spinnerSubTabelaPreco")) {
						forceSetValue = "";
					} else {
						quantidadeJaCadastrada = false;
					}
				}
				// The bounds check keeps a spinner position with no loaded data from counting as
				// restricted.
				tabFgRestrito = position != 0 && position - 1 < tabPrecoSubRestrito.size() && tabPrecoSubRestrito.get(position - 1) == 1;

				// Recalculates the total and taxes after each sub table change that is handled.
				utilscalc.calcularValorTotal(db, cdproduto, false, true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		editTextQt.addTextChangedListener(new TextWatcher() {
			// Re-entry guard, because the calculation below can write back into this field and
			// fire the watcher again.
			private boolean editando = false;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (editando || carregandoProduto || utilscalc == null || cdproduto == -1) {
					return;
				}
				editando = true;
				// A quantidade escolhe a sub tabela de maior mínimo atingido (quando vinculadas).
				if (fgVincularTabPrecoQuantidade && !tabFgRestrito) {
					// Skipped when the quantity was just written by the sub table listener;
					// otherwise the two would keep resetting each other.
					if (s.length() > 0 && !forceSetValue.equals("editTextQt")) {
						try {
							double qt = Double.parseDouble(s.toString());
							double vlMinTemp = -1;
							int numero = -1;
							// Picks the highest minimum not above the quantity. For example, with
							// minima [0, 6, 12] and quantity 8, index 1 is chosen, which is
							// spinner position 2; with equal minima, the first one wins because
							// the comparison is strict.
							for (int i = 0; i < tabPrecoSubVlMinVol.size(); i++) {
								double atual = tabPrecoSubVlMinVol.get(i);
								if (qt >= atual && atual > vlMinTemp) {
									numero = i;
									vlMinTemp = atual;
								}
							}
							// The +1 skips spinner position 0 (no sub table), and the bound guards
							// against a minima list longer than the spinner.
							if (numero != -1 && numero + 1 < spinnerSubTabelaPreco.getCount()) {
								// Tells the sub table listener that this selection came from the
								// quantity, so it does not overwrite it with its own minimum.
								forceSetValue = "spinnerSubTabelaPreco";
								spinnerSubTabelaPreco.setSelection(numero + 1);
							}
						} catch (NumberFormatException erro) {
							// "." ou "-" sozinhos não mudam a sub tabela.
						}
					}
					// Clears the mark left when the sub table listener wrote this quantity.
					if (forceSetValue.equals("editTextQt")) {
						forceSetValue = "";
					}
				}
				// Runs even when the sub table logic was skipped, so every quantity edit updates
				// the total.
				utilscalc.calcularValorTotal(db, cdproduto, false, true);
				editando = false;
			}
		});

		editTextQtCaixa.addTextChangedListener(new TextWatcher() {
			private boolean editando = false;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (editando || carregandoProduto || utilscalc == null || cdproduto == -1) {
					return;
				}
				editando = true;
				// Writing editTextQt fires the quantity watcher, which does the recalculation. A
				// partial entry such as "." throws and is only logged, and with no volume known
				// nothing is converted.
				try {
					if (s.length() != 0 && utilscalc.getQtvolume() != null) {
						// Caixas em unidades: 3 caixas x 12 = 36.
						editTextQt.setText(new BigDecimal(s.toString()).multiply(utilscalc.getQtvolume()).toString());
					}
				} catch (Exception erro) {
					Log.e(TAG, erro.getMessage(), erro);
				}
				editando = false;
			}
		});

		editTextVlUnitarioVenda.addTextChangedListener(new TextWatcher() {
			private boolean editando = false;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (editando || carregandoProduto || utilscalc == null || cdproduto == -1) {
					return;
				}
				editando = true;
				// A typed price uses different calculateValorTotal flags than the quantity and sub
				// table paths, and it also refreshes the fraction value.
				utilscalc.calcularValorTotal(db, cdproduto, true, false);
				calcularValorFracao();
				editando = false;
			}
		});

		findViewById(R.id.buttonDescontoPercentual).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão desconto percentual.");
				// The discount needs a loaded UtilsCalculo for the current sub table and product.
				if (utilscalc == null || cdproduto == -1) {
					alert("Alerta:", "Selecione um produto.");
					return;
				}
				new DescontoPercentualDialog(PedidoProdutoNovoEditarActivity.this, new DescontoPercentualDialog.DescontoPercentualCallback() {
					@Override
					public void execute(Double descontoPercentual) {
						// Desconto sobre o preço da sub tabela selecionada (sem sub tabela, o preço do produto).
						int cdSubTabelaPreco = utilscalc.getCdtabelasub();
						// The base price is the selected sub table's price, or the product's own
						// price when the code is 0 or negative, rounded up to cents; for example,
						// 10.005 becomes 10.01.
						BigDecimal preco = calc.aplicarAjusteDaSubTabelaDePreco(db, cdSubTabelaPreco > 0 ? cdSubTabelaPreco : 0, cdproduto, true).setScale(2, BigDecimal.ROUND_UP);
						// For example, 10.00 with a 15% discount gives 10.00 x 85 / 100 = 8.50.
						// Writing the field fires the price watcher, which recalculates the total.
						BigDecimal precoComDesconto = preco.multiply(BigDecimal.valueOf(100 - descontoPercentual)).divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_UP);
						editTextVlUnitarioVenda.setText(precoComDesconto.toString());
					}
				});
			}
		});

		buttonSalvar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão salvar.");
				// All validation and writing happen in salvar; this listener only logs the click.
				salvar();
			}
		});

		findViewById(R.id.buttonCancelar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão cancelar.");
				// Cancel discards unsaved edits and goes back to the order screen, exactly like
				// the back key.
				voltar();
			}
		});
	}

	/**
	 * Prepara a tela para o produto: UtilsCalculo (sub tabelas, unidade, preço, impostos), valores
	 * do item já existente no pedido e estoque.
	 */
	private void selecionarProduto(int cd) {
		// Keeps the three text watchers silent while the fields are filled below; it is cleared
		// once quantity, price and observation are in place.
		carregandoProduto = true;
		cdproduto = cd;
		// Looked up before the other flags are reset, because quantidadeJaCadastrada and the
		// branch below depend on it.
		itemAtual = buscarItem(cd);
		// Stock stays unknown until CalculaEstoque finishes for this product, so checkDescontos
		// may receive null.
		qtestoque = null;
		forceSetValue = "";
		tabFgRestrito = false;
		quantidadeJaCadastrada = itemAtual != null;

		// Clears the previous product's displays, so no stale tax or total is shown if a
		// calculation does not write them.
		textViewEstoque.setVisibility(View.INVISIBLE);
		textViewVlFracao.setVisibility(View.INVISIBLE);
		textViewVlTotal.setText("");
		textViewPercIpi.setText("");
		textViewVlIpi.setText("");
		textViewVlIpiTotal.setText("");
		textViewPercIcmsst.setText("");
		textViewVlIcmsst.setText("");
		textViewVlIcmsstTotal.setText("");
		textViewVlSubTribMVA.setText("");
		textViewMnTotalImpostos.setText("");
		editTextQtCaixa.setText("");

		// Reset so the first sub table event for this product is always handled.
		posicaoSubTabela = -1;
		// Sem sub tabelas o UtilsCalculo não troca o adapter: não fica a lista do produto anterior.
		spinnerSubTabelaPreco.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] { " " }));
		// Re-enabled here because UtilsCalculo may have disabled the spinner for the previous
		// product.
		spinnerSubTabelaPreco.setEnabled(true);
		// A new UtilsCalculo per product is bound to the sub table spinner and the shared calc.
		// Its listeners are set before any price call so the results reach the screen.
		utilscalc = new UtilsCalculo(this, db, spinnerSubTabelaPreco, cd, calc);
		utilscalc.setCdPedido(codpedido);
		utilscalc.setCalculaItensDoPedidoListener(calculaItensDoPedidoListener);
		utilscalc.setCalculaImpostosListener(calculaImpostosListener);
		utilscalc.setAlertNotify(new UtilsCalculo.AlertNotify() {
			@Override
			public void alert(String titulo, String message) {
				PedidoProdutoNovoEditarActivity.this.alert(titulo, message);
			}
		});

		// Loaded before the quantity is set, so the sub table listener finds this product's
		// minima.
		carregarVolumesSubTabelas(cd);

		if (itemAtual != null) {
			// Restores the stored quantity; the watchers are silenced, so this does not change the
			// sub table.
			editTextQt.setText(String.valueOf(itemAtual.getAsDouble(PedidoProd.QTVENDA)));
			String obs = itemAtual.getAsString(PedidoProd.DSOBSERVACAO);
			editTextObs.setText(obs != null ? obs : "");
			// O item já cadastrado mantém o seu valor unitário.
			editTextVlUnitarioVenda.setText(BigDecimal.valueOf(itemAtual.getAsDouble(PedidoProd.MNUNITVENDA)).setScale(2, BigDecimal.ROUND_UP).toString());
			utilscalc.obterValorUnitProd(db, cd, false);
			// The stored sub table is restored only when the price origin is not client margin.
			if (calc.getOrigemPrecoProd(cd) != Calculo.MARGEM_CLIENTE) {
				utilscalc.setCdtabelasub(itemAtual.getAsInteger(PedidoProd.CDTABELASUB));
			}
		} else {
			// A new item starts at quantity 1, with the product's price taken from
			// obterValorUnitProd.
			editTextQt.setText("1");
			editTextObs.setText("");
			utilscalc.obterValorUnitProd(db, cd, true);
		}

		// From here on, edits made by calculations or by the user fire the watchers again.
		carregandoProduto = false;

		// Restarting the timer gives the new product its own 1.5 s window during which position 0
		// does not replace the unit price.
		atualizarConteudo = false;
		naoAtualizarContentTemp = new NaoAtualizarContentTemp();
		naoAtualizarContentTemp.start();
		// Stock is read off the main thread for this product; the result is dropped if another
		// product is chosen first.
		new CalculaEstoque(utilscalc, cd).execute();

		// Com sub tabela selecionada o cálculo vem do evento do spinner (que usa, uma vez, o valor
		// gravado do item); sem ela, calcula aqui o total e os impostos.
		if (spinnerSubTabelaPreco.getSelectedItemPosition() <= 0) {
			utilscalc.calcularValorTotal(db, cd, false, true);
		}
		// Refreshes the fraction value from the unit price now shown.
		calcularValorFracao();

		editTextQt.requestFocus();
		// The select-all is posted so it runs after the focus change and the text set above.
		editTextQt.post(new Runnable() {
			@Override
			public void run() {
				editTextQt.selectAll();
			}
		});
	}

	/**
	 * Quantidade mínima (percentual do volume) e restrição de cada sub tabela do produto.
	 */
	private void carregarVolumesSubTabelas(int cd) {
		// New lists replace the previous product's minima and restrictions even if loading fails.
		tabPrecoSubVlMinVol = new ArrayList<Double>();
		tabPrecoSubRestrito = new ArrayList<Integer>();
		try {
			// If the product row is not found, the volume stays 0 and every minimum becomes 0.
			double qtvolume = 0;
			Produto produto = new Produto();
			if (produto.findById(cd)) {
				qtvolume = produto.getQtvolume();
			}

			Map<String, Integer> subTabelasPreco = UtilsCalculo.getSubTabelasPreco(db, cd, calc.getCdtabelaCliente(), calc.getCdtabelaVendedor());
			if (subTabelasPreco != null) {
				for (String key : subTabelasPreco.keySet()) {
					TabPrecoSub tabPrecoSub = new TabPrecoSub();
					if (tabPrecoSub.findById(subTabelasPreco.get(key))) {
						// The minimum is stored as a percentage of the volume; for example, 50% of
						// a 12-unit volume gives 6.0.
						tabPrecoSubVlMinVol.add(tabPrecoSub.getVlminvol() / 100 * qtvolume);
						// A null FGRESTRITO counts as 0, meaning not restricted.
						tabPrecoSubRestrito.add(tabPrecoSub.getFgRestrito() != null ? tabPrecoSub.getFgRestrito() : 0);
					}
				}
			}
		} catch (Throwable erro) {
			Log.e(TAG, erro.getMessage(), erro);
		}
	}

	private void calcularValorFracao() {
		if (utilscalc == null || cdproduto == -1) {
			return;
		}
		try {
			String vl = editTextVlUnitarioVenda.getText().toString();
			// A blank price counts as 0.0; non-numeric text throws and is only logged.
			utilscalc.calcularValorFracaoProduto(db, cdproduto, vl.trim().isEmpty() ? 0.0 : Double.parseDouble(vl), true);
		} catch (Exception erro) {
			Log.e(TAG, erro.getMessage(), erro);
		}
	}

	/**
	 * Valida o item com as regras de UtilsCalculo e grava TTPEDIDOPROD (+ TTPEDIDOLOG).
	 */
	private void salvar() {
		if (utilscalc == null || cdproduto == -1) {
			alert("Alerta:", "Selecione um produto.");
			return;
		}

		String qtStr = editTextQt.getText().toString();
		// A blank quantity becomes "0" and is then rejected by the check that follows.
		if ("".equals(qtStr.trim())) {
			qtStr = "0";
		}
		if (UtilsValues.getDoubleValue(qtStr) <= 0) {
			alert("Alerta:", "Informe uma quantidade de produtos.");
			return;
		}

		try {
			// Any exception from the purchase check stops the save and shows its message.
			utilscalc.verificaCompraProduto(db, cdproduto, codpedido, cdempresa);
		} catch (Exception erro) {
			Log.e(TAG, erro.getMessage(), erro);
			alert("Alerta:", "Erro de verificação da compra do produto:\n" + erro.getMessage());
			return;
		}

		// Only the order code is set here; checkDescontos fills the rest, using the stock value,
		// which is still null if the stock task has not finished.
		PedidoProd pedidoprod = new PedidoProd();
		pedidoprod.setCdpedido(codpedido);

		// Preenche quantidade, preços, custo, desconto, sub tabela e unidade (e lança o flex).
		if (!utilscalc.checkDescontos(db, pedidoprod, cdproduto, true, utilizaTabPreco, fgprontaentrega, qtestoque, controlaEstoque,
				bloquearProdutoSemEstoque, fgprocerp)) {
			return;
		}

		// A unit code of 0 means the product has no unit, and the insert would fail without one.
		if (pedidoprod.getCdunidade() == 0) {
			alert("Alerta:", "Este produto não possui uma unidade cadastrada.");
			return;
		}

		// The total that follows truncates rather than rounds: for example, 3.335 x 3 = 10.005 is
		// saved as 10.00.
		pedidoprod.setCdEmpresa(cdempresa);
		pedidoprod.setDsObservacao(editTextObs.getText().toString());
		// Total do item como no catálogo: unitário x quantidade, truncado em centavos.
		pedidoprod.setMntotalprod(BigDecimal.valueOf(pedidoprod.getMnunitvenda()).multiply(BigDecimal.valueOf(pedidoprod.getQtvenda()))
				.setScale(2, RoundingMode.DOWN).doubleValue());

		// Tax values are read back from the displayed text. Blank or non-numeric text gives null
		// and leaves that field unset on the row.
		Double valor = lerValor(textViewVlIcmsstTotal);
		if (valor != null) {
			pedidoprod.setMnicmsst(valor);
		}
		valor = lerValor(textViewVlIpiTotal);
		if (valor != null) {
			pedidoprod.setMnipitotal(valor);
		}
		valor = lerValor(textViewVlIpi);
		if (valor != null) {
			pedidoprod.setMnipi(valor);
		}
		valor = lerValor(textViewPercIpi);
		if (valor != null) {
			pedidoprod.setVlipi(valor);
		}
		valor = lerValor(textViewVlSubTribMVA);
		if (valor != null) {
			pedidoprod.setVlmva(valor);
		}

		// On failure, gravarItem has already shown the error, so the item stays on screen.
		if (!gravarItem(pedidoprod)) {
			return;
		}

		Utils.toastDC(this, "Produto salvo no pedido.", Toast.LENGTH_SHORT).show();

		// Mix: segue para o próximo produto sugerido.
		if (mixPendentes != null) {
			// Removes by value (Integer.valueOf), not by index, so the saved product leaves the
			// pending list wherever it sits.
			mixPendentes.remove(Integer.valueOf(cdproduto));
			if (!mixPendentes.isEmpty()) {
				// Reloads the spinner with the remaining codes, which automatically selects the
				// next one by name order.
				popularSpinnerProduto(null, toArray(mixPendentes));
				return;
			}
		}

		voltar();
	}

	/**
	 * Returns null for any text Double.parseDouble rejects, such as an empty string or a comma
	 * decimal.
	 */
	private Double lerValor(TextView textView) {
		try {
			return Double.parseDouble(textView.getText().toString());
		} catch (Exception erro) {
			return null;
		}
	}

	private boolean gravarItem(PedidoProd pedidoprod) {
		int fgoperacao;
		SQLiteDatabase dbw = null;
		try {
			dbw = db.getWritableDatabase();
			dbw.beginTransaction();

			// Called on both paths before writing; the insert path also calls getUserInsert.
			pedidoprod.getUserUpdate();

			// An existing row is updated by its CODIGO, and that code is copied into the object so
			// the log refers to the same row.
			if (itemAtual != null) {
				int codigo = itemAtual.getAsInteger(PedidoProd.CODIGO);
				pedidoprod.setCodigo(codigo);
				dbw.update(PedidoProd.TABELA, pedidoprod.getAsContentValues(), PedidoProd.CODIGO + "=?", new String[] { String.valueOf(codigo) });
				fgoperacao = PedidoLog.FGOPERACAO_ALTERACAO;
			} else {
				// The next item number is computed within this order only.
				pedidoprod.setNritem(Utils.getNextSequencia(db, PedidoProd.TABELA, PedidoProd.NRITEM, PedidoProd.CDPEDIDO + "=" + String.valueOf(codpedido)));
				pedidoprod.getUserInsert();
				long result = dbw.insert(PedidoProd.TABELA, null, pedidoprod.getAsContentValues());
				// Returns before setTransactionSuccessful, so the finally block ends the
				// transaction without marking it successful.
				if (result == -1) {
					alert("Erro:", String.format("Não foi possível inserir produto do pedido no banco de dados\nVerifique se o CDUNIDADE=%d é válido", pedidoprod.getCdunidade()));
					return false;
				}
				// The row id returned by insert becomes the item code used by the log.
				pedidoprod.setCodigo((int) result);
				fgoperacao = PedidoLog.FGOPERACAO_INSERCAO;
			}

			dbw.setTransactionSuccessful();
		} catch (Exception erro) {
			Log.e(TAG, erro.getMessage(), erro);
			alert("Erro:", "Erro ao salvar o produto do pedido.");
			return false;
		} finally {
			// Always ends the transaction, whether or not it was marked successful.
			db.endTransaction(dbw);
		}

		// The log is written after the transaction has ended, so a failed save never logs.
		new PedidoLog().logPedido(pedidoprod, fgoperacao);
		return true;
	}

	private void voltar() {
		// The order code goes under this class's TAG prefix, while the mix extra uses
		// PedidoNovoEditarActivity.TAG.
		Intent intent = new Intent(this, PedidoNovoEditarActivity.class);
		intent.putExtra(TAG + ".codpedido", codpedido);
		// Sends back the full original mix array, not the remaining codes.
		if (mixcdprodutos != null) {
			intent.putExtra(PedidoNovoEditarActivity.TAG + ".mixcdprodutos", mixcdprodutos);
		}
		// Finishes this screen before opening the order screen, so back from there does not return
		// here.
		finish();
		startActivity(intent);
	}

	/**
	 * Unboxes the list so the codes can be passed to popularSpinnerProduto.
	 */
	private int[] toArray(ArrayList<Integer> lista) {
		int[] array = new int[lista.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = lista.get(i);
		}
		return array;
	}

	private void alert(String title, String message) {
		br.com.zenvatec.androidtools.utils.Utils.alert(this, title, message);
	}

	/**
	 * UtilsCalculo reads the quantity and price fields, and writes unit, package, price and stock
	 * text, through this object.
	 */
	private final UtilsCalculo.CalculaItensDoPedidoListener calculaItensDoPedidoListener = new UtilsCalculo.CalculaItensDoPedidoListener() {
		@Override
		public void setTextViewUnidade(String text) {
			textViewUnidade.setText(text);
		}

		@Override
		public void setTextViewEmbalagem(String text) {
			textViewEmbalagem.setText(text);
		}

		@Override
		public void setTextViewQtVendaPorEmbalagem(String text) {
			textViewQtVendaPorEmbalagem.setText("Qt. venda por embalagem: " + text);
		}

		@Override
		public void setEditTextValorFracao(final String text) {
			// Posted through the handler created in onCreate, so a call from a background thread
			// still updates the view on the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					textViewVlFracao.setVisibility(View.VISIBLE);
					textViewVlFracao.setText(text);
				}
			});
		}

		@Override
		public EditText getEditTextQt() {
			// UtilsCalculo receives the field itself, so its writes fire the quantity watcher.
			return editTextQt;
		}

		@Override
		public EditText getEditTextQtCaixa() {
			return editTextQtCaixa;
		}

		@Override
		public String getEditTextVlUnitarioVenda() {
			return editTextVlUnitarioVenda.getText().toString();
		}

		@Override
		public void setEditTextVlUnitarioVenda(String text) {
			editTextVlUnitarioVenda.setText(text);
		}

		@Override
		public void setTextViewVlVendaPorEmbalagem(String text) {
			textViewVlVendaPorEmbalagem.setText("Valor por unidade da embalagem: " + text);
		}

		@Override
		public void setEditTextVlTotal(String text) {
			textViewVlTotal.setText(text);
		}

		@Override
		public void setEnableSpinnerSubTabelaPreco(boolean enable) {
			// O próprio UtilsCalculo habilita/desabilita o spinner de sub tabelas.
		}

		@Override
		public void setEstoqueProduto(final String text, final int visibility, BigDecimal qtestoqueProntaEntrega) {
			// Pode vir da tarefa de estoque: a tela é alterada na thread principal.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// O texto depois da primeira '/' (embalagens) fica em azul.
					int indexSeparaValorEstoque = text.indexOf('/');
					Spannable wordtoSpan = new SpannableString(text);
					// With no '/' the text is shown uncolored; for example, in "10 / 2 cx" only "
					// 2 cx" turns blue.
					if (indexSeparaValorEstoque != -1) {
						wordtoSpan.setSpan(new ForegroundColorSpan(Color.BLUE), indexSeparaValorEstoque + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					// The visibility is chosen by UtilsCalculo, since selecionarProduto hides this
					// view before each product loads.
					textViewEstoque.setVisibility(visibility);
					textViewEstoque.setText(wordtoSpan);
				}
			});
		}
	};

	/**
	 * Receives the tax values. salvar later parses the IPI, ICMS-ST total and MVA texts back into
	 * the row, so their format matters.
	 */
	private final UtilsCalculo.CalculaImpostosListener calculaImpostosListener = new UtilsCalculo.CalculaImpostosListener() {
		@Override
		public void setEditTextVlTotalComImpostos(String strVal) {
			textViewMnTotalImpostos.setText(strVal);
		}

		@Override
		public void setEditTextPercICMSST(String strVal) {
			textViewPercIcmsst.setText(strVal);
		}

		@Override
		public void setEditTextVlICMSSTUnit(String strVal) {
			textViewVlIcmsst.setText(strVal);
		}

		@Override
		public void setEditTextVlSubTribMVA(String strVal) {
			textViewVlSubTribMVA.setText(strVal);
		}

		@Override
		public void setEditTextVlICMSSTTotal(String strVal) {
			textViewVlIcmsstTotal.setText(strVal);
		}

		@Override
		public void setEditTextPercIPI(String strVal) {
			textViewPercIpi.setText(strVal);
		}

		@Override
		public void setEditTextVlIPI(String strVal) {
			textViewVlIpi.setText(strVal);
		}

		@Override
		public void setEditTextVlIPITotal(String strVal) {
			textViewVlIpiTotal.setText(strVal);
		}
	};

	/**
	 * Durante 1,5 s depois de escolher o produto, a posição 0 do spinner de sub tabelas não
	 * substitui o valor unitário (como em PedidoProdutoCatalagoDialog).
	 */
	private class NaoAtualizarContentTemp extends Thread {
		@Override
		public void run() {
			// Starts the window with position-0 price replacement off.
			atualizarConteudo = false;
			try {
				// An interruption is only logged; the timer then proceeds to enable updates.
				Thread.sleep(1500);
			} catch (InterruptedException erro) {
				Log.e(TAG, erro.getMessage(), erro);
			}
			// The flag is set on the main thread, where the spinner listener reads it.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Only the latest timer sets the flag, so choosing another product within 1.5
					// s keeps updates off until its own timer ends.
					if (naoAtualizarContentTemp == NaoAtualizarContentTemp.this) {
						atualizarConteudo = true;
					}
				}
			});
		}
	}

	private class CalculaEstoque extends AsyncTask<Void, Void, BigDecimal> {
		/**
		 * Captures the UtilsCalculo and code of the product current when the task starts, so a
		 * later selection does not change what is calculated.
		 */
		private final UtilsCalculo utilsCalculo;
		private final int cd;

		CalculaEstoque(UtilsCalculo utilsCalculo, int cd) {
			this.utilsCalculo = utilsCalculo;
			this.cd = cd;
		}

		@Override
		protected BigDecimal doInBackground(Void... params) {
			try {
				// Runs off the main thread, reading fgprontaentrega and controlaEstoque. Any error
				// gives null, which means stock is treated as unknown.
				return utilsCalculo.getEstoqueProduto(db, fgprontaentrega, cd, false, controlaEstoque);
			} catch (Exception erro) {
				Log.e(TAG, erro.getMessage(), erro);
				return null;
			}
		}

		@Override
		protected void onPostExecute(BigDecimal estoque) {
			// A result for a product that is no longer selected is discarded.
			if (cd == cdproduto) {
				qtestoque = estoque;
			}
		}
	}
}
