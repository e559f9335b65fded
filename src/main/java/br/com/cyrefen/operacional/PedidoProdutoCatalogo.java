/*
 * Shows a product catalog as a list filtered by class tab, keyword, search text, price range,
 * "new" and "promotion" tabs or the client's own items, and lets the user buy from it. onCreate
 * reads the shared state from the saved bundle or the intent, fills defaults from the database,
 * builds the tabs and then loads the items. Each filter change goes through carregarItens or
 * atualizarLista, and the adapter reads the current filter fields on every draw. The first
 * purchase creates the order lazily. Leaving for the gallery or the order screen finishes this
 * activity and passes the state along as extras.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.activity.VendasFragment;
import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Empresa;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.ProdPalavraChave;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.ProdutoBlob;
import br.com.cyrefen.bean.ProdutoClasse;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.utils.PersistMap;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Catálogo de produtos: lista (foto, nome, preço) por classe/palavra-chave, pesquisa e faixa de
 * preço. Toque abre a galeria (PedidoProdutoCatalogoGallery) no produto; toque longo abre a compra
 * (PedidoProdutoCatalagoDialog). Recebe de volta da galeria o mesmo estado que envia a ela.
 */
public class PedidoProdutoCatalogo extends Activity {

	public static final String TAG = "PedProdCatalogo";

	/**
	 * Restarted on every user interaction through onUserInteraction.
	 */
	private TimeOut timeout;
	private DataBaseManager db;
	private Calculo calc;
	/**
	 * Holds the loaded product lists and the selected products. It is replaced on every full
	 * reload, carrying the selection over, so never keep a reference to an old instance.
	 */
	private PedidoProdutoCatalogoItens pedidoProdutoCatalogoItens;

	// Estado trocado com a galeria (mesmas chaves).
	private Object cdclasse = Integer.valueOf(0);
	private int cdempresa = 0;
	private int cdestado = 0;
	private int cdtabelasubSelecionado = 0;
	private int fgprontaentrega = Pedido.FGVENDA_ENTREGA_FUTURA;
	private int fgprocerp = 0;
	private int cdpedido = 0;
	private int cdcliente = 0;
	private int cdcondicaopgto = 0;
	private int fgpedimpresso = 2;
	private int fgaltpedimp = 2;
	private int cdagenda = 0;
	private Bundle cdprodutocdtipopedido;
	private int cdvendaprovdesc = 0;
	/**
	 * -1 means the default order type has not been looked up yet; onCreate resolves it.
	 */
	private int pedidoPadraoCod = -1;
	private String stringLocalizarProduto = null;
	private int nrordemapresenta = 0;
	/**
	 * A price filter is active when either bound is above zero; both at zero means no price
	 * filter.
	 */
	private double mnmax = 0;
	private double mnmin = 0;
	/**
	 * Nonzero only on the "client's last items" tab, where it holds the client code.
	 */
	private int cdclienteClasseVirtual = 0;
	private int fragmento = 0;

	// Calculados aqui (a galeria não os devolve).
	private boolean utilizaTabPreco = false;
	private boolean controlaEstoque = false;
	private int velocidadeSlide = 3;
	private boolean bloquearProdutoSemEstoque = true;
	/**
	 * True when no user code is logged in or the logged code is "0"; such a user skips several
	 * order checks.
	 */
	private boolean userMaster = false;
	private int cdvendedor = 0;
	private int fgvendedorfuncao = 0;

	/**
	 * Starts with 0 for "all" so it stays index-aligned with the class names built alongside it.
	 */
	private ArrayList<Integer> cdclasses = new ArrayList<Integer>();
	private ArrayList<String> palavraschaves = new ArrayList<String>();
	/**
	 * Abas: { nome, cdclasse (Integer | String | String[]), nrordemapresenta, cdclienteClasseVirtual }.
	 */
	private ArrayList<Object[]> abas = new ArrayList<Object[]>();
	/**
	 * Parallel to abas: button i belongs to tab i, which atualizarLista relies on to disable the
	 * current tab.
	 */
	private ArrayList<Button> botoesAbas = new ArrayList<Button>();
	/**
	 * Photo cache per product code. A null value is stored too, so a product without a usable file
	 * is not checked again.
	 */
	private Map<Integer, Bitmap> fotos = new HashMap<Integer, Bitmap>();

	private EditText editTextLocalizar;
	private TextView textViewFiltro;
	private ProdutosAdapter produtosAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timeout = TimeOut.getInstancia(this);

		setContentView(R.layout.pedido_produto_catalogo);

		db = DataBaseManager.getDb();

		// The logged user, seller and role come from JVM system properties set elsewhere in the
		// app.
		String idUsuario = System.getProperty("codUsuarioLogado");
		if (idUsuario != null && !"0".equals(idUsuario)) {
			cdvendedor = UtilsValues.getIntegerValue(System.getProperty("codVendedorLogado"), 0);
			fgvendedorfuncao = UtilsValues.getIntegerValue(System.getProperty("fgVendedorFuncao"), Vendedor.FGFUNCAO_VENDEDOR);
		} else {
			userMaster = true;
		}

		// A saved instance takes priority over the intent extras, so a recreated activity keeps
		// its own filters.
		lerEstado(savedInstanceState != null ? savedInstanceState : getIntent().getExtras());

		if (cdempresa == 0) {
			cdempresa = obterEmpresaPadrao();
		}
		// Resolved after lerEstado so that a value already sent by the gallery or saved earlier is
		// not looked up again.
		if (pedidoPadraoCod == -1) {
			pedidoPadraoCod = obterTipoPedidoPadrao();
		}

		AdmData admData = new AdmData();
		admData.loadPropertiesSystem(db);
		// A null admin flag counts as off, because only an exact Integer 1 enables it.
		utilizaTabPreco = Integer.valueOf(1).equals(admData.getFgutilizartabpreco());
		controlaEstoque = Integer.valueOf(1).equals(admData.getFgControlaEstq());
		if (admData.getNrsegundosslides() != null && admData.getNrsegundosslides() > 0) {
			velocidadeSlide = admData.getNrsegundosslides();
		}

		PersistMap persist = new PersistMap(db);
		bloquearProdutoSemEstoque = "1".equals(persist.getValue(AdmData.FGBLOQUEARPRODUTOSEMESTOQUE, "1"));

		// Must run before montarAbas, which turns the abas list it fills into buttons.
		carregarClassesEPalavras();

		editTextLocalizar = (EditText) findViewById(R.id.editTextLocalizarCatalogo);
		if (stringLocalizarProduto != null) {
			editTextLocalizar.setText(stringLocalizarProduto);
		}
		textViewFiltro = (TextView) findViewById(R.id.textViewFiltroCatalogo);

		((Button) findViewById(R.id.buttonLocalizarCatalogo)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão pesquisar.");
				pesquisar(editTextLocalizar.getText().toString().trim());
			}
		});

		((Button) findViewById(R.id.buttonPrecoCatalogo)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão faixa de preço.");
				new PedidoCatalogoProdutosLocalizarPorValorMinMaxDialog(PedidoProdutoCatalogo.this, mnmin, mnmax) {
					@Override
					public void localizar(double min, double max) {
						filtrarPorPreco(min, max);
					}
				}.show();
			}
		});

		Button buttonPedido = (Button) findViewById(R.id.buttonPedidoCatalogo);
		buttonPedido.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão pedido.");
				irParaTelaPedido();
			}
		});
		// Mesmas regras do botão pedido da galeria.
		if (fgvendedorfuncao <= Vendedor.FGFUNCAO_VENDEDOR) {
			if (cdpedido == 0 && userMaster) {
				buttonPedido.setEnabled(false);
			}
			if ((fgprocerp != 0 && fgprocerp != 1) || (fgpedimpresso == 1 && fgaltpedimp == 2 && !userMaster)) {
				buttonPedido.setEnabled(false);
			}
		}

		ListView listView = (ListView) findViewById(R.id.listViewProdutosCatalogo);
		listView.setEmptyView(findViewById(R.id.textViewVazioCatalogo));
		produtosAdapter = new ProdutosAdapter(this);
		listView.setAdapter(produtosAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.v(TAG, "Clicou no produto da posição " + position + ".");
				abrirGaleria(position);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Object[] objects = (Object[]) produtosAdapter.getItem(position);
				if (objects != null) {
					Log.v(TAG, "Clique longo no produto da posição " + position + ".");
					abrirCompra((Produto) objects[0]);
				}
				// Returning true consumes the long press, so the normal click that would open the
				// gallery does not also fire.
				return true;
			}
		});

		montarAbas();

		// Runs last because atualizarLista, reached through it, needs the adapter, the filter text
		// view and the tab buttons to exist already.
		carregarItens(savedInstanceState, getIntent());
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		timeout.reiniciar(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putAll(estado());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		// Com pedido já gerado volta para ele; sem pedido, para a tela principal (Vendas).
		if (cdpedido != 0) {
			editarPedido(cdpedido, fgprocerp);
		} else {
			Intent intent = new Intent(this, CommerceMobileActivity.class);
			intent.putExtra(VendasFragment.TAG + ".fragmento", fragmento);
			// finish() comes before startActivity so this screen is not left behind on the back
			// stack.
			finish();
			startActivity(intent);
		}
	}

	private void lerEstado(Bundle b) {
		if (b == null) {
			return;
		}
		fragmento = b.getInt(VendasFragment.TAG + ".fragmento", 0);
		Object classe = b.getSerializable("cdclasse");
		// Any other type, or a missing key, leaves cdclasse at its default Integer 0.
		if (classe instanceof Integer || classe instanceof String || classe instanceof String[]) {
			cdclasse = classe;
		}
		cdempresa = b.getInt("cdempresa", 0);
		cdestado = b.getInt("cdestado", 0);
		cdtabelasubSelecionado = b.getInt("cdtabelasubSelecionado", 0);
		// Sem pedido (Vendas) o pedido criado aqui é de entrega futura (FGVENDA=1).
		fgprontaentrega = b.getInt("fgprontaentrega", Pedido.FGVENDA_ENTREGA_FUTURA);
		fgprocerp = b.getInt("fgprocerp", 0);
		cdpedido = b.getInt("cdpedido", 0);
		cdcliente = b.getInt("cdcliente", 0);
		cdcondicaopgto = b.getInt("cdcondicaopgto", 0);
		fgpedimpresso = b.getInt("fgpedimpresso", 2);
		fgaltpedimp = b.getInt("fgaltpedimp", 2);
		cdagenda = b.getInt("AgendaActivity.cdagenda", 0);
		cdprodutocdtipopedido = b.getBundle("cdprodutocdtipopedido");
		cdvendaprovdesc = b.getInt(Pedido.CDVENDAPROVDESC, 0);
		// Defaults to -1 so onCreate knows it must look up the default order type.
		pedidoPadraoCod = b.getInt("pedidoPadraoCod", -1);
		stringLocalizarProduto = b.getString("stringLocalizarProduto");
		nrordemapresenta = b.getInt("nrordemapresenta", 0);
		mnmax = b.getDouble("mnmax", 0);
		mnmin = b.getDouble("mnmin", 0);
		cdclienteClasseVirtual = b.getInt("cdclienteClasseVirtual", 0);
	}

	/**
	 * Estado com as chaves que a galeria lê (e devolve).
	 */
	private Bundle estado() {
		Bundle b = new Bundle();
		if (pedidoProdutoCatalogoItens != null) {
			// Writes the item lists' own state into the same bundle before the catalog keys are
			// added.
			pedidoProdutoCatalogoItens.saveInstanceState(b);
		}
		b.putSerializable("cdclasse", (Serializable) cdclasse);
		b.putInt("cdempresa", cdempresa);
		b.putInt("cdestado", cdestado);
		b.putInt("cdtabelasubSelecionado", cdtabelasubSelecionado);
		b.putInt("fgprontaentrega", fgprontaentrega);
		b.putInt("fgprocerp", fgprocerp);
		b.putInt("cdpedido", cdpedido);
		b.putInt("cdcliente", cdcliente);
		b.putInt("cdcondicaopgto", cdcondicaopgto);
		b.putInt("fgpedimpresso", fgpedimpresso);
		b.putInt("fgaltpedimp", fgaltpedimp);
		// Optional values are written only when set, so lerEstado reads its defaults or null for
		// them.
		if (cdagenda != 0) {
			b.putInt("AgendaActivity.cdagenda", cdagenda);
		}
		if (cdprodutocdtipopedido != null) {
			b.putBundle("cdprodutocdtipopedido", cdprodutocdtipopedido);
		}
		b.putInt(Pedido.CDVENDAPROVDESC, cdvendaprovdesc);
		b.putInt("pedidoPadraoCod", pedidoPadraoCod);
		if (stringLocalizarProduto != null) {
			b.putString("stringLocalizarProduto", stringLocalizarProduto);
		}
		b.putInt("nrordemapresenta", nrordemapresenta);
		b.putDouble("mnmax", mnmax);
		b.putDouble("mnmin", mnmin);
		b.putInt("cdclienteClasseVirtual", cdclienteClasseVirtual);
		b.putInt(VendasFragment.TAG + ".fragmento", fragmento);
		return b;
	}

	/**
	 * Empresa padrão do vendedor logado; sem ela, a primeira empresa cadastrada.
	 */
	private int obterEmpresaPadrao() {
		// A nonzero company from the logged seller wins; otherwise the lowest company code is
		// used, or 0 with no companies.
		int cd = UtilsValues.getIntegerValue(System.getProperty("cdempresaPadraoVendedorLogado"), 0);
		if (cd != 0) {
			return cd;
		}

		return primeiroCodigo(Empresa.TABELA, Empresa.CODIGO, null, Empresa.CODIGO, 0);
	}

	/**
	 * Tipo de pedido padrão (FGPADRAO=1) para o pedido criado aqui; sem ele, o primeiro habilitado
	 * (-1 quando não há tipos).
	 */
	private int obterTipoPedidoPadrao() {
		// The CASE expression gives default types the sort key 0 and the others 1, then sorts by
		// code. For example, enabled types 1 and 3 with only 3 marked default return 3; with none
		// marked default they return 1.
		return primeiroCodigo(TipoPedido.TABELA, TipoPedido.CODIGO, TipoPedido.FGHABILITADO + "=1",
				"CASE WHEN " + TipoPedido.FGPADRAO + "=1 THEN 0 ELSE 1 END, " + TipoPedido.CODIGO, -1);
	}

	/**
	 * Coluna (inteira) da primeira linha da tabela na ordem dada, entre as da seleção; o padrão
	 * quando não há linhas.
	 */
	private int primeiroCodigo(String tabela, String coluna, String selecao, String ordem, int padrao) {
		int cd = padrao;
		SQLiteDatabase dbr = null;
		Cursor c = null;
		try {
			dbr = db.getReadableDatabase();
			dbr.beginTransaction();
			// The limit "1" makes the query return at most the first row in the given order.
			c = dbr.query(tabela, new String[] { coluna }, selecao, null, null, null, ordem, "1");
			if (c.getCount() != 0) {
				c.moveToFirst();
				cd = c.getInt(0);
			}
			dbr.setTransactionSuccessful();
		} catch (Exception e) {
			// Any database error is logged and the fallback value is returned.
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(c);
			db.endTransaction(dbr);
		}
		return cd;
	}

	/**
	 * Classes dos produtos ativos (0 = todos) e palavras-chave dos produtos.
	 */
	private void carregarClassesEPalavras() {
		ArrayList<String> nmclasses = new ArrayList<String>();
		cdclasses.add(0);
		nmclasses.add("Todos");

		SQLiteDatabase dbr = null;
		Cursor c = null;
		try {
			dbr = db.getReadableDatabase();
			dbr.beginTransaction();

			// A distinct query over active products with a nonzero class. The class name comes
			// from a subquery, and a missing name later becomes "Classe" followed by the code.
			c = dbr.query(true, Produto.TABELA + " P", new String[] { "P." + Produto.CDCLASSE,
					"(SELECT C." + ProdutoClasse.NOME + " FROM " + ProdutoClasse.TABELA + " C WHERE C." + ProdutoClasse.CODIGO + "=P." + Produto.CDCLASSE + " LIMIT 1) AS " + ProdutoClasse.NOME },
					"P." + Produto.ATIVO + "=1 AND P." + Produto.CDCLASSE + "<>0", null, null, null, "upper(" + ProdutoClasse.NOME + ")", null);
			if (c.getCount() != 0) {
				c.moveToFirst();
				do {
					cdclasses.add(c.getInt(0));
					nmclasses.add(c.getString(1) != null ? c.getString(1) : "Classe " + c.getInt(0));
				} while (c.moveToNext());
			}
			// Closed here because c is reassigned for the keyword query; the finally block closes
			// only the last cursor.
			db.closeCursor(c);

			c = dbr.query(true, ProdPalavraChave.TABELA, new String[] { ProdPalavraChave.NMPALAVRACHAVE },
					ProdPalavraChave.NMPALAVRACHAVE + " IS NOT NULL AND " + ProdPalavraChave.NMPALAVRACHAVE + "<>''", null, null, null,
					"upper(" + ProdPalavraChave.NMPALAVRACHAVE + ")", null);
			if (c.getCount() != 0) {
				c.moveToFirst();
				do {
					palavraschaves.add(c.getString(0));
				} while (c.moveToNext());
			}
			dbr.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(c);
			db.endTransaction(dbr);
		}

		// Tab order is fixed: all, then classes, then keywords, then Novos and Promoções, then the
		// client tab when there is one. abaAtual depends on this order, so it must stay aligned
		// with botoesAbas.
		for (int i = 0; i < cdclasses.size(); i++) {
			abas.add(new Object[] { nmclasses.get(i), cdclasses.get(i), 0, 0 });
		}
		for (String palavra : palavraschaves) {
			abas.add(new Object[] { palavra, palavra, 0, 0 });
		}
		// Novos and Promoções use a three-element String[] and the presentation orders 1 and 2.
		// This keeps them distinct from a text search, which uses a two-element array.
		abas.add(new Object[] { "Novos", new String[] { "", null, "1" }, 1, 0 });
		abas.add(new Object[] { "Promoções", new String[] { "", null, "2" }, 2, 0 });
		if (cdcliente != 0) {
			abas.add(new Object[] { "Últimos do cliente", Integer.valueOf(0), 0, cdcliente });
		}
	}

	private void montarAbas() {
		LinearLayout linearLayoutAbas = (LinearLayout) findViewById(R.id.linearLayoutAbasCatalogo);
		for (int i = 0; i < abas.size(); i++) {
			// Declared final so the click listener picks the tab object for its own button, not
			// the loop index.
			final Object[] aba = abas.get(i);
			Button button = new Button(this);
			button.setText((String) aba[0]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v(TAG, "Clicou na aba " + aba[0] + ".");
					selecionarAba(aba);
				}
			});
			linearLayoutAbas.addView(button);
			botoesAbas.add(button);
		}
	}

	/**
	 * Índice da aba do filtro atual, ou -1 (pesquisa ou faixa de preço).
	 */
	private int abaAtual() {
		// A search or a price range is not a tab, so no tab button is shown as selected.
		if (stringLocalizarProduto != null || mnmax > 0 || mnmin > 0) {
			return -1;
		}
		for (int i = 0; i < abas.size(); i++) {
			Object[] aba = abas.get(i);
			// String[] filters are compared element by element with Arrays.equals, which also
			// matches null elements. Integer and String filters use equals, so an Integer never
			// equals a String.
			boolean mesmaClasse = (aba[1] instanceof String[] && cdclasse instanceof String[]) ? Arrays.equals((String[]) aba[1], (String[]) cdclasse) : aba[1].equals(cdclasse);
			if (mesmaClasse && (Integer) aba[2] == nrordemapresenta && (Integer) aba[3] == cdclienteClasseVirtual) {
				return i;
			}
		}
		return -1;
	}

	private void selecionarAba(Object[] aba) {
		// Pesquisa, faixa de preço e itens do cliente precisam de nova carga das listas.
		boolean recarregar = stringLocalizarProduto != null || mnmax > 0 || mnmin > 0 || cdclienteClasseVirtual != (Integer) aba[3];
		cdclasse = aba[1];
		nrordemapresenta = (Integer) aba[2];
		cdclienteClasseVirtual = (Integer) aba[3];
		stringLocalizarProduto = null;
		mnmax = 0;
		mnmin = 0;
		editTextLocalizar.setText("");
		if (recarregar) {
			carregarItens(null, null);
		} else {
			// For a plain switch between tabs the current item object is kept and the list is only
			// redrawn.
			atualizarLista();
		}
	}

	private void pesquisar(String palavra) {
		if (palavra.isEmpty()) {
			selecionarAba(abas.get(0));
			return;
		}
		Utils.closeKeyboard(this);
		stringLocalizarProduto = palavra;
		// A two-element String[] carries the search text to the item loader and never equals a
		// tab's filter.
		cdclasse = new String[] { "", palavra };
		nrordemapresenta = 0;
		cdclienteClasseVirtual = 0;
		mnmax = 0;
		mnmin = 0;
		carregarItens(null, null);
	}

	private void filtrarPorPreco(double min, double max) {
		if (min <= 0 && max <= 0) {
			selecionarAba(abas.get(0));
			return;
		}
		if (max <= 0) {
			Utils.toastDC(this, "Informe o valor máximo.", Toast.LENGTH_SHORT).show();
			return;
		}
		mnmin = min;
		mnmax = max;
		stringLocalizarProduto = null;
		editTextLocalizar.setText("");
		nrordemapresenta = 0;
		cdclienteClasseVirtual = 0;
		// A class tab is kept under the price range, while keyword, search and Novos/Promoções
		// filters fall back to all classes.
		if (!(cdclasse instanceof Integer)) {
			cdclasse = Integer.valueOf(0);
		}
		carregarItens(null, null);
	}

	/**
	 * Cria as listas de produtos do filtro atual. Na primeira vez usa o estado salvo ou o que veio
	 * da galeria; depois recarrega do banco mantendo os produtos já selecionados.
	 */
	private void carregarItens(Bundle savedInstanceState, Intent intent) {
		// The selection is saved only when items were loaded before. A first load instead restores
		// from the saved instance or the intent.
		Bundle selecionados = null;
		if (pedidoProdutoCatalogoItens != null) {
			selecionados = new Bundle();
			pedidoProdutoCatalogoItens.saveInstanceState(selecionados);
			// The CDCLASSEPOSPROD entry is left out so the new instance does not restore it.
			selecionados.remove(PedidoProdutoCatalogoItens.CDCLASSEPOSPROD);
		}

		pedidoProdutoCatalogoItens = new PedidoProdutoCatalogoItens(db, cdclasses, palavraschaves, cdpedido, fgprontaentrega,
				utilizaTabPreco, controlaEstoque, cdcliente, cdempresa, cdcondicaopgto, cdtabelasubSelecionado) {
			@Override
			public void alertItens(String title, String msg) {
				PedidoProdutoCatalogo.this.alert(title, msg);
			}
		};
		// Informa os filtros (pesquisa, faixa de preço, cliente) usados pela carga.
		pedidoProdutoCatalogoItens.getCount(cdclasse, mnmax, mnmin, cdclienteClasseVirtual);

		if (selecionados != null) {
			pedidoProdutoCatalogoItens.restaureInstanceState(selecionados);
			// Both calls run only on reloads, after the selection has been put back into the new
			// instance.
			pedidoProdutoCatalogoItens.loadAllCdItensPosition();
		} else {
			// Reached only on the first call from onCreate, where the real saved bundle and intent
			// are passed. Later calls pass null, but by then selecionados is set.
			pedidoProdutoCatalogoItens.retaureState(savedInstanceState, intent);
			// Tipos de pedido dos itens comprados em idas anteriores ao catálogo (vindos do pedido).
			if (cdprodutocdtipopedido != null && pedidoProdutoCatalogoItens.getCdprodutoCdtipopedido() != null) {
				pedidoProdutoCatalogoItens.getCdprodutoCdtipopedido().putAll(cdprodutocdtipopedido);
			}
		}

		// A carga das listas reinicia o Calculo sem o estado do cliente.
		calc = Calculo.getInstance(db, cdcliente, cdempresa, cdcondicaopgto, cdestado);

		atualizarLista();
	}

	private void atualizarLista() {
		int aba = abaAtual();
		for (int i = 0; i < botoesAbas.size(); i++) {
			// Only the button of the current tab is disabled; with a search or price filter every
			// button stays enabled.
			botoesAbas.get(i).setEnabled(i != aba);
		}

		String filtro;
		if (stringLocalizarProduto != null) {
			filtro = "Pesquisa: " + stringLocalizarProduto;
		} else if (mnmax > 0 || mnmin > 0) {
			// Formatted with two decimals in the default locale, for example "Preço de R$ 0.00 a
			// R$ 50.00" when the locale uses a point.
			filtro = String.format("Preço de R$ %.2f a R$ %.2f", mnmin, mnmax);
		} else if (aba != -1) {
			filtro = (String) abas.get(aba)[0];
		} else {
			filtro = "";
		}
		// The count comes from the adapter, so it reflects the same filter the list shows, for
		// example "Promoções (12 produtos)".
		textViewFiltro.setText(filtro + " (" + produtosAdapter.getCount() + " produtos)");

		produtosAdapter.notifyDataSetChanged();
	}

	private void abrirGaleria(int posicao) {
		Intent intent = new Intent(this, PedidoProdutoCatalogoGallery.class);
		intent.putExtras(estado());
		intent.putExtra("utilizaTabPreco", utilizaTabPreco);
		intent.putExtra("controlaEstoque", controlaEstoque);
		intent.putExtra("velocidadeSlide", velocidadeSlide);
		// The gallery opens at the product in the same list position, and it receives the values
		// computed here because it does not send them back.
		intent.putExtra("pos", posicao);
		finish();
		startActivity(intent);
	}

	private void abrirCompra(Produto produto) {
		new PedidoProdutoCatalagoDialog(this, db, calc, produto, pedidoProdutoCatalogoItens, null, cdtabelasubSelecionado, utilizaTabPreco,
				controlaEstoque, bloquearProdutoSemEstoque, fgprontaentrega, userMaster, fgprocerp, fgpedimpresso, fgaltpedimp,
				fgvendedorfuncao, cdempresa) {

			@Override
			public void setCdtabelasubSelecionado(int cdtabelasubSelecionado) {
				PedidoProdutoCatalogo.this.cdtabelasubSelecionado = cdtabelasubSelecionado;
			}

			@Override
			public void alertMenssagePedidoProdutoCatalagoDialog(String title, String msg) {
				PedidoProdutoCatalogo.this.alert(title, msg);
			}

			@Override
			public int checkProdutoAntes() {
				// O pedido é criado na primeira compra.
				if (cdpedido == 0) {
					gerarPedido();
				}
				return cdpedido;
			}

			@Override
			public void checkProdutoDepois(boolean addProduto) {
				// Redraws the list so the row's price and "no pedido" quantity show the change.
				atualizarLista();
			}

			@Override
			public void setCdvendaprovdesc(int cdvendaprovdesc) {
				PedidoProdutoCatalogo.this.cdvendaprovdesc = cdvendaprovdesc;
				// With an existing order, gerarPedido only writes the discount approval into it.
				gerarPedido();
			}
		}.show();
	}

	/**
	 * Cria o pedido (TTPEDIDO) como a galeria, ou grava a aprovação de desconto no pedido existente.
	 */
	private void gerarPedido() {
		// When price tables are in use, nothing is saved until a sub-table is chosen.
		if (utilizaTabPreco && cdtabelasubSelecionado == 0) {
			alert("Alerta:", "Você deve selecionar uma tabela de preço.");
			return;
		}
		// Proceeds only for a master user, or when fgprocerp is neither 2 nor 3 and both
		// fgpedimpresso and fgaltpedimp are 2.
		if (!((fgprocerp != 2 && fgprocerp != 3 && fgpedimpresso == 2 && fgaltpedimp == 2) || userMaster)) {
			return;
		}

		SQLiteDatabase dbw = null;
		try {
			Pedido obj = BeanFactory.createPedido();
			if (cdvendaprovdesc > 0) {
				obj.setCdVendaProvDesc(cdvendaprovdesc);
			}

			if (cdpedido == 0) {
				obj.setCdPedido(Utils.getNextCdPedido(db, cdvendedor));
				obj.setCdEmpresa(cdempresa);
				obj.setFgVenda(Pedido.FGVENDA_ENTREGA_FUTURA);
				// A -1 left from the lookup, which means no order types exist, is saved as type 0.
				obj.setCdTipoPedido((pedidoPadraoCod == -1) ? 0 : pedidoPadraoCod);
				if (cdvendedor != 0) {
					obj.setCdVendedor(cdvendedor);
				}
				if (cdcliente != 0) {
					obj.setCdCliente(cdcliente);
				}
				obj.getUserInsert();
				obj.setIdPedido(Utils.nextId(this, db, cdvendedor));
			}

			dbw = db.getWritableDatabase();
			dbw.beginTransaction();
			if (cdpedido == 0) {
				// insert returns the new row id, which becomes cdpedido. On -1 cdpedido stays 0,
				// so the next purchase tries again.
				long result = dbw.insert(Pedido.TABELA, null, obj.getAsContentValues());
				if (result != -1) {
					cdpedido = (int) result;
				} else {
					alert("Erro:", "Erro ao salvar o pedido.");
				}
			} else if (cdvendaprovdesc > 0) {
				dbw.update(Pedido.TABELA, obj.getAsContentValues(), Pedido.CDPEDIDO + "=?", new String[] { String.valueOf(cdpedido) });
			}
			// Reached even after a failed insert, which was already reported by the alert above.
			dbw.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			alert("Erro:", "Erro ao salvar o pedido.");
		} finally {
			db.endTransaction(dbw);
		}
	}

	private void irParaTelaPedido() {
		// Itens com quantidade 1 têm a quantidade confirmada antes (como na galeria).
		if (!pedidoProdutoCatalogoItens.getProdutosComQuatidadeUm().isEmpty()) {
			new PedidoProdutoCatalogoSelecQtUm(this, db, calc, pedidoProdutoCatalogoItens, cdpedido, utilizaTabPreco, controlaEstoque,
					bloquearProdutoSemEstoque, fgprontaentrega, cdtabelasubSelecionado) {

				@Override
				public void editarPedidoPedidoProdutoCatalogoSelecQtUm(int codpedido, int fgstatus) {
					PedidoProdutoCatalogo.this.editarPedido(codpedido, fgstatus);
				}

				@Override
				public void alertPedidoProdutoCatalogoSelecQtUm(String title, String message) {
					PedidoProdutoCatalogo.this.alert(title, message);
				}
			}.show();
		} else {
			editarPedido(cdpedido, 0);
		}
	}

	/**
	 * Abre o pedido em PedidoNovoEditarActivity com os mesmos extras da galeria (editarPedido).
	 */
	private void editarPedido(int codpedido, int fgprocerpPedido) {
		// The processing flag is written to the order row unless this screen's own fgprocerp is 3.
		// A database error here is only logged, and the order screen still opens.
		if (this.fgprocerp != 3) {
			SQLiteDatabase dbw = null;
			try {
				dbw = db.getWritableDatabase();
				dbw.beginTransaction();
				Pedido pedido = BeanFactory.createPedido();
				pedido.setFgProcErp(fgprocerpPedido);
				dbw.update(Pedido.TABELA, pedido.getAsContentValues(), Pedido.CDPEDIDO + "=?", new String[] { String.valueOf(codpedido) });
				dbw.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				db.endTransaction(dbw);
			}
		}

		Intent intent = new Intent(this, PedidoNovoEditarActivity.class);
		intent.putExtra(PedidoProdutoNovoEditarActivity.TAG + ".codpedido", codpedido);
		if (cdestado != 0) {
			// The state goes into the static client filter of PedidoLocalizarClientes rather than
			// into the intent.
			PedidoLocalizarClientes.getFiltro().put(Endereco.CDESTADO, cdestado);
		}
		intent.putExtra(PedidoListActivity.TAG + ".fgprocerp", fgprocerpPedido);
		if (cdagenda != 0) {
			intent.putExtra("AgendaActivity.cdagenda", cdagenda);
		}
		Bundle cdprodutocdtppedido = pedidoProdutoCatalogoItens.getCdprodutoCdtipopedido();
		// Sent only when not empty, so the order screen gets the key only if some product has an
		// order type.
		if (cdprodutocdtppedido != null && !cdprodutocdtppedido.isEmpty()) {
			intent.putExtra(PedidoProdutoCatalogoItens.TAG + ".cdprodutocdtppedido", cdprodutocdtppedido);
		}
		finish();
		startActivity(intent);
	}

	private void alert(String title, String message) {
		br.com.zenvatec.androidtools.utils.Utils.alert(this, title, message);
	}

	/**
	 * Preço mostrado como na galeria: o do item no pedido, ou o da sub tabela selecionada, ou o do
	 * produto.
	 */
	private String obterPreco(int cdproduto) {
		if (pedidoProdutoCatalogoItens.produtoEstaSelecionado(cdproduto)) {
			Bundle pedidoProd = pedidoProdutoCatalogoItens.getPedidoProd(cdproduto);
			// The price from the order is rounded up to two places, and the quantity is printed
			// without trailing zeros. For example, 12.341 with 3.0 shows "R$ 12.35  (no pedido:
			// 3)".
			return "R$ " + BigDecimal.valueOf(pedidoProd.getDouble(PedidoProd.MNUNITVENDA)).setScale(2, RoundingMode.UP)
					+ "  (no pedido: " + BigDecimal.valueOf(pedidoProd.getDouble(PedidoProd.QTVENDA)).stripTrailingZeros().toPlainString() + ")";
		}
		BigDecimal vlrvenda;
		if (cdtabelasubSelecionado == 0) {
			// Without a sub-table the product's MNVENDA from Calculo is used; otherwise the
			// sub-table's adjustment gives the price.
			vlrvenda = calc.getProdutoValues(db, cdproduto).get(Calculo.MNVENDA);
		} else {
			vlrvenda = calc.aplicarAjusteDaSubTabelaDePreco(db, cdtabelasubSelecionado, cdproduto, false);
		}
		// A missing price shows as "R$ 0.00" instead of failing.
		if (vlrvenda == null) {
			vlrvenda = BigDecimal.ZERO;
		}
		return "R$ " + vlrvenda.setScale(2, RoundingMode.UP);
	}

	private class ProdutosAdapter extends BaseAdapter {
		private Context context;

		ProdutosAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Reports an empty list while the items are not yet created, before carregarItens
			// first runs.
			if (pedidoProdutoCatalogoItens == null) {
				return 0;
			}
			return pedidoProdutoCatalogoItens.getCount(cdclasse, mnmax, mnmin, cdclienteClasseVirtual);
		}

		@Override
		public Object getItem(int position) {
			// Reads the current filter fields on each call, so changing them and calling
			// notifyDataSetChanged is enough to refilter. It also passes 20 and the current calc.
			return pedidoProdutoCatalogoItens.getProduto(cdclasse, position, 20, stringLocalizarProduto, nrordemapresenta, mnmax, mnmin,
					cdclienteClasseVirtual, calc);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when there is one, so each field below must be set on every
			// path.
			View view = convertView != null ? convertView : View.inflate(context, R.layout.pedido_produto_catalogo_linha, null);

			ImageView imageViewFoto = (ImageView) view.findViewById(R.id.imageViewFotoCatalogo);
			TextView textViewNmProduto = (TextView) view.findViewById(R.id.textViewNmProdutoCatalogo);
			TextView textViewPreco = (TextView) view.findViewById(R.id.textViewPrecoCatalogo);
			TextView textViewQtde = (TextView) view.findViewById(R.id.textViewQtdeCatalogo);

			Object[] objects = (Object[]) getItem(position);
			// A position with no product shows a placeholder row instead of failing.
			if (objects == null) {
				textViewNmProduto.setText("Produto não encontrado.");
				textViewPreco.setText("");
				textViewQtde.setText("");
				imageViewFoto.setImageResource(R.drawable.ic_image_photo_camera);
				return view;
			}

			Produto produto = (Produto) objects[0];
			ProdutoBlob produtoBlob = (ProdutoBlob) objects[1];
			int cdproduto = produto.getCodigo();

			textViewNmProduto.setText(produto.getId() + " - " + produto.getNome());
			// A price or quantity error is only logged, so the row still shows the name and photo.
			try {
				textViewPreco.setText(obterPreco(cdproduto));
				textViewQtde.setText(pedidoProdutoCatalogoItens.getQuantidadePorUnidade(cdproduto));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

			if (!fotos.containsKey(cdproduto)) {
				Bitmap bitmap = null;
				String mncaminho = produtoBlob.getMncaminho();
				if (mncaminho != null && !mncaminho.trim().isEmpty() && new File(mncaminho).exists()) {
					try {
						// Decoded at 144x144 to keep the cached bitmaps small; a decoding error
						// leaves null cached for that product.
						bitmap = Utils.decodeBitmapFromFile(mncaminho, 144, 144);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
				fotos.put(cdproduto, bitmap);
			}
			Bitmap bitmap = fotos.get(cdproduto);
			if (bitmap != null) {
				imageViewFoto.setImageBitmap(bitmap);
			} else {
				imageViewFoto.setImageResource(R.drawable.ic_image_photo_camera);
			}
			return view;
		}
	}
}
