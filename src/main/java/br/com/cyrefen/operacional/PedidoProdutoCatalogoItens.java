/*
 * Keeps, for one order, the product catalog a screen pages through and the set of products picked
 * for that order. loadAllCdItensPosition fills cdClassePosicaoCdproduto, a Bundle whose filter
 * keys (class, keyword, search word, presentation order, price range, a client's past items) each
 * map position strings "0", "1", ... to product codes, and, when an order code is set, reloads
 * that order's items into pedidoprodutos under "cdempresa|cdproduto". getCount and getProduto read
 * one of those lists from the same filter arguments, and getProduto loads product rows into a
 * cache that a background thread trims. addPedidoProd and removePedidoProd keep pedidoprodutos and
 * the PedidoProd table in step inside a transaction. The bundles can be saved to a Bundle or
 * Intent, and retaureState rebuilds them from the database when neither holds them; subclasses
 * supply alertItens to show messages.
 */
package br.com.cyrefen.operacional;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Ncm;
import br.com.cyrefen.bean.PalavrasChave2;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoLog;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.ProdCustoDesp;
import br.com.cyrefen.bean.ProdPalavraChave;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.ProdutoBlob;
import br.com.cyrefen.bean.ProdutoPalavraChave2;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.Unidade;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.servicos.PalavrasChaveService;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.SystemContext;
import br.com.zenvatec.androidtools.utils.PersistMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class PedidoProdutoCatalogoItens {

	public static final String TAG = "PedProdCatalogoItens";

	private static final String PEDIDOPROD = "PEDIDOPROD";
	/**
	 * Key prefixes inside cdClassePosicaoCdproduto: class and keyword lists are stored as prefix +
	 * "||" + value, for example "CDCLASSEPOSPROD||7" or "PALAVRASCHAVE||porca", and the
	 * presentation-order lists as NRORDEMAPRESENTA + "||1" and "||2".
	 */
	public static final String CDCLASSEPOSPROD = "CDCLASSEPOSPROD";
	public static final String PALAVRASCHAVE = "PALAVRASCHAVE";
	public static final String PALAVRAPESQUISAR = "PALAVRAPESQUISAR";
	public static final String NRORDEMAPRESENTA = "NRORDEMAPRESENTA";
	public static final String MNMAXMIN = "MNMAXMIN";
	public static final String CDCLIENTEULTIMOSITENSPEDIDOPORCLIENTE = "ULTIMOSITENSPEDIDOPORCLIENTE";
	private static final String QTPRODUTOS = "QTPRODUTOS";
	private static final String CDPRODUTOCDTPPEDIDO = "CDPRODUTOCDTPPEDIDO";

	private DataBaseManager db;
	private int cdpedido = 0;
	private int fgprontaentrega = 0;
	private int totalItens = 0;
	private int cdcliente = 0;
	private int cdempresa = 0;
	private int cdcondicaopgto = 0;
	private int cdtabpreco = 0;
	private int cdclienteClasseVirtual = 0;
	private boolean utilizaTabPreco = false;
	private boolean controlaEstoque = false;
	/**
	 * Selected order items: key "cdempresa|cdproduto", value a Bundle of PedidoProd column values
	 * as filled by addPedidoProd or loadAllCdItensPosition.
	 */
	private Bundle pedidoprodutos = null;
	/**
	 * Filter key to a Bundle of position string to product code; getCdproduto looks up
	 * getInt(String.valueOf(posicao)) in one of these lists, and a missing position yields 0.
	 */
	private Bundle cdClassePosicaoCdproduto = null;
	/**
	 * Maps a PedidoProd CODIGO, as a string, to the order type it was added with; only filled when
	 * addPedidoProd gets a nonzero cdtipopedido.
	 */
	private Bundle cdprodutoCdtipopedido = null;
	private String palavrapesquisar = null;
	private double mnmax = 0.00;
	private double mnmin = 0.00;
	/**
	 * Join that keeps only products linked to a keyword whose FGHABILITADO and FGSELECIONADO are
	 * both 1; loadAllCdItensPosition may narrow it to one keyword or drop it.
	 */
	private String palavrasChave2Join = String.format(" JOIN %s PR_CH ON PR_CH.%s = P.%s JOIN %s PA_CH on PA_CH.%s = PR_CH.%s and PA_CH.%s = 1 and PA_CH.%s = 1", ProdutoPalavraChave2.TABELA, ProdutoPalavraChave2.CDPRODUTO, Produto.CODIGO, PalavrasChave2.TABELA, PalavrasChave2.CDPALAVRACHAVE, ProdutoPalavraChave2.CDPALAVRACHAVE, PalavrasChave2.FGHABILITADO, PalavrasChave2.FGSELECIONADO);
	/**
	 * Product code to a display label such as "Qtde/Cx.: <volume> Estq: 7"; stays null until
	 * loadAllCdItensPosition runs or a saved state supplies it.
	 */
	private Bundle quantidadePorUnidade = null;
	/**
	 * Product codes in the order they entered cdprodutoProdutoCache, so the eviction thread can
	 * drop the oldest first; guarded by the cache's monitor.
	 */
	private ArrayList<String> posicaoCdprodutoCache = null;
	private Map<Integer, Object[]> cdprodutoProdutoCache = null;
	/**
	 * Set to true before an eviction thread starts and flipped back when it ends, so getProduto
	 * starts no new thread while it is true.
	 */
	private volatile boolean removendoItens = false;

	public PedidoProdutoCatalogoItens(DataBaseManager db, ArrayList<Integer> cdclasses, ArrayList<String> palavraschaves, int cdpedido, int fgprontaentrega,
			boolean utilizaTabPreco, boolean controlaEstoque, int cdcliente, int cdempresa, int cdcondicaopgto, int cdtabpreco) {
		this.db = db;
		this.cdpedido = cdpedido;
		this.fgprontaentrega = fgprontaentrega;
		this.utilizaTabPreco = utilizaTabPreco;
		this.controlaEstoque = controlaEstoque;
		this.cdcliente = cdcliente;
		this.cdempresa = cdempresa;
		this.cdcondicaopgto = cdcondicaopgto;
		this.cdtabpreco = cdtabpreco;
		this.pedidoprodutos = new Bundle();
		this.cdClassePosicaoCdproduto = new Bundle();
		// Bare key "0" with no prefix; in the per-key load it has no "||" part, so it takes the
		// keyword branch with no word filter.
		this.cdClassePosicaoCdproduto.putBundle(String.valueOf(0), new Bundle());
		this.cdprodutoCdtipopedido = new Bundle();

		// One empty list per class requested, so later loads can put into getBundle(key) and
		// getCount finds the key; a null list adds none.
		if (cdclasses != null) {
			for (Integer c : cdclasses) {
				this.cdClassePosicaoCdproduto.putBundle(CDCLASSEPOSPROD + "||" + String.valueOf(c), new Bundle());
			}
		}

		if (palavraschaves != null) {
			for (String p : palavraschaves) {
				this.cdClassePosicaoCdproduto.putBundle(PALAVRASCHAVE + "||" + p, new Bundle());
			}
		}

		// Fixed filter lists are registered up front because getCount returns 0 for any key not
		// present.
		this.cdClassePosicaoCdproduto.putBundle(PALAVRAPESQUISAR, new Bundle());
		this.cdClassePosicaoCdproduto.putBundle(NRORDEMAPRESENTA + "||1", new Bundle());
		this.cdClassePosicaoCdproduto.putBundle(NRORDEMAPRESENTA + "||2", new Bundle());
		this.cdClassePosicaoCdproduto.putBundle(MNMAXMIN, new Bundle());
		this.cdClassePosicaoCdproduto.putBundle(CDCLIENTEULTIMOSITENSPEDIDOPORCLIENTE, new Bundle());

		this.cdprodutoProdutoCache = new HashMap<Integer, Object[]>();
		this.posicaoCdprodutoCache = new ArrayList<String>();
	}

	/**
	 * Obtem o cdpedido que está sendo utilizado.
	 */
	public int getCdpedido() {
		return this.cdpedido;
	}

	/**
	 * Informa o cdpedido para ser utilizado.
	 */
	public int setCdpedido(int cdpedido) {
		// Returns the value it was given, not the previous one.
		this.cdpedido = cdpedido;
		return cdpedido;
	}

	/**
	 * Only the four bundles are saved; the product cache and the price, search and client filter
	 * fields are not, so a restored instance starts with them at their defaults.
	 */
	public void saveInstanceState(Bundle outState) {
		outState.putBundle(PEDIDOPROD, this.pedidoprodutos);
		outState.putBundle(CDCLASSEPOSPROD, this.cdClassePosicaoCdproduto);
		outState.putBundle(QTPRODUTOS, this.quantidadePorUnidade);
		outState.putBundle(CDPRODUTOCDTPPEDIDO, this.cdprodutoCdtipopedido);
	}

	/**
	 * Prefers a saved Bundle, then Intent extras, and rebuilds everything from the database only
	 * when neither carries the position lists.
	 */
	public void retaureState(Bundle outState, Intent in) {
		if (outState != null && (outState.containsKey(CDCLASSEPOSPROD) || outState.containsKey(PALAVRASCHAVE))) {
			this.restaureInstanceState(outState);
		} else if (in != null && (in.hasExtra(CDCLASSEPOSPROD) || in.hasExtra(PALAVRASCHAVE))) {
			this.restaureInstanceStateIntent(in);
		} else {
			this.loadAllCdItensPosition();
		}
	}

	public void restaureInstanceState(Bundle outState) {
		// Each field is replaced only when its key is present, so a partial state keeps the
		// constructor's empty bundles for the rest.
		if (outState.containsKey(PEDIDOPROD)) {
			this.pedidoprodutos = outState.getBundle(PEDIDOPROD);
		}

		if (outState.containsKey(CDCLASSEPOSPROD)) {
			this.cdClassePosicaoCdproduto = outState.getBundle(CDCLASSEPOSPROD);
		}

		if (outState.containsKey(QTPRODUTOS)) {
			this.quantidadePorUnidade = outState.getBundle(QTPRODUTOS);
		}

		if (outState.containsKey(CDPRODUTOCDTPPEDIDO)) {
			this.cdprodutoCdtipopedido = outState.getBundle(CDPRODUTOCDTPPEDIDO);
		}
	}

	public void saveInstanceStateIntent(Intent in) {
		in.putExtra(PEDIDOPROD, this.pedidoprodutos);
		in.putExtra(CDCLASSEPOSPROD, this.cdClassePosicaoCdproduto);
		in.putExtra(QTPRODUTOS, this.quantidadePorUnidade);
		in.putExtra(CDPRODUTOCDTPPEDIDO, this.cdprodutoCdtipopedido);
	}

	/**
	 * Same rules as restaureInstanceState, reading Intent extras instead of a Bundle.
	 */
	public void restaureInstanceStateIntent(Intent in) {
		if (in.hasExtra(PEDIDOPROD)) {
			this.pedidoprodutos = in.getBundleExtra(PEDIDOPROD);
		}

		if (in.hasExtra(CDCLASSEPOSPROD)) {
			this.cdClassePosicaoCdproduto = in.getBundleExtra(CDCLASSEPOSPROD);
		}

		if (in.hasExtra(QTPRODUTOS)) {
			this.quantidadePorUnidade = in.getBundleExtra(QTPRODUTOS);
		}

		if (in.hasExtra(CDPRODUTOCDTPPEDIDO)) {
			this.cdprodutoCdtipopedido = in.getBundleExtra(CDPRODUTOCDTPPEDIDO);
		}
	}

	/**
	 * Returns the live Bundle, so changes made by the caller affect this instance.
	 */
	public Bundle getCdprodutoCdtipopedido() {
		return this.cdprodutoCdtipopedido;
	}

	/**
	 * Also stores the price range and client into fields that loadAllCdItensPosition reads, so it
	 * is expected to run before a reload. The list is chosen by argument: a price bound above zero
	 * wins over the param type, a nonzero client with no range picks the client list, and both
	 * together give 0. Example: getCount(new String[]{"x", null, "1"}, 0, 0, 0) skips the search
	 * branch because index 1 is null and returns the size of "NRORDEMAPRESENTA||1".
	 */
	public int getCount(Object param, double maxParam, double minParam, int cdclienteultimositenspedidoporcliente) {
		this.mnmax = maxParam;
		this.mnmin = minParam;
		this.cdclienteClasseVirtual = cdclienteultimositenspedidoporcliente;

		if ((param instanceof Integer) && (maxParam <= 0.00) && (minParam <= 0.00) && (cdclienteClasseVirtual == 0)) {
			if (this.cdClassePosicaoCdproduto.containsKey(CDCLASSEPOSPROD + "||" + param)) {
				return this.cdClassePosicaoCdproduto.getBundle(CDCLASSEPOSPROD + "||" + param).size();
			}

			return 0;
		} else if ((param instanceof String) && (maxParam <= 0.00) && (minParam <= 0.00) && (cdclienteClasseVirtual == 0)) {
			if (this.cdClassePosicaoCdproduto.containsKey(PALAVRASCHAVE + "||" + param)) {
				return this.cdClassePosicaoCdproduto.getBundle(PALAVRASCHAVE + "||" + param).size();
			}

			return 0;
		} else if ((param instanceof String[]) && (maxParam <= 0.00) && (minParam <= 0.00) && (cdclienteClasseVirtual == 0)) {
			// Array form: index 1 holds a search word, index 2 a presentation order, and index 0 a
			// keyword when neither applies.
			final String[] paramArray = (String[]) param;

			if ((paramArray.length > 1) && (paramArray[1] != null)) {
				// Kept so the next loadAllCdItensPosition fills the search list from this word.
				this.palavrapesquisar = paramArray[1];

				if (this.cdClassePosicaoCdproduto.containsKey(PALAVRAPESQUISAR)) {
					return this.cdClassePosicaoCdproduto.getBundle(PALAVRAPESQUISAR).size();
				}

				return 0;
			} else if (paramArray.length > 2) {
				if (this.cdClassePosicaoCdproduto.containsKey(NRORDEMAPRESENTA + "||" + paramArray[2])) {
					return this.cdClassePosicaoCdproduto.getBundle(NRORDEMAPRESENTA + "||" + paramArray[2]).size();
				}

				return 0;
			} else if (this.cdClassePosicaoCdproduto.containsKey(PALAVRASCHAVE + "||" + paramArray[0])) {
				return this.cdClassePosicaoCdproduto.getBundle(PALAVRASCHAVE + "||" + paramArray[0]).size();
			}

			return 0;
		} else if (((maxParam > 0.00) || (minParam > 0.00)) && (cdclienteClasseVirtual == 0)) {
			if (this.cdClassePosicaoCdproduto.containsKey(MNMAXMIN)) {
				this.mnmax = maxParam;
				this.mnmin = minParam;
				return this.cdClassePosicaoCdproduto.getBundle(MNMAXMIN).size();
			}

			return 0;
		} else if ((maxParam <= 0.00) && (minParam <= 0.00) && (cdclienteClasseVirtual != 0)) {
			if (this.cdClassePosicaoCdproduto.containsKey(CDCLIENTEULTIMOSITENSPEDIDOPORCLIENTE)) {
				this.cdclienteClasseVirtual = cdclienteultimositenspedidoporcliente;
				return this.cdClassePosicaoCdproduto.getBundle(CDCLIENTEULTIMOSITENSPEDIDOPORCLIENTE).size();
			}

			return 0;
		}

		return 0;
	}

	public boolean addPedidoProd(int cdproduto, Bundle pedidoProdBundle, Calculo calc, int cdpedido) {
		// Adds the product without an order type, which takes the update-by-order-and-product path
		// when it is already selected.
		return this.addPedidoProd(cdproduto, pedidoProdBundle, calc, cdpedido, 0);
	}

	/**
	 * Returns false, after calling alertItens, when a price table is required but missing, the
	 * product has no unit, or the database write fails; only on true is pedidoProdBundle stored in
	 * pedidoprodutos. The bundle is also updated in place with the computed total and, on insert,
	 * NRITEM and CODIGO. With cdpedido 0 nothing is written to the database and the item is kept
	 * in memory only.
	 */
	public boolean addPedidoProd(int cdproduto, Bundle pedidoProdBundle, Calculo calc, int cdpedido, int cdtipopedido) {
		this.cdpedido = cdpedido;
		PedidoProd pedidoprod = this.toPedidoProd(pedidoProdBundle);
		pedidoprod.setCdEmpresa(this.cdempresa);

		ContentValues valuesPedidoProd = pedidoprod.getAsContentValues();
		// A bundle without QTVENDA is treated as a quantity of one and the bean is set to it.
		BigDecimal qtvenda = BigDecimal.ONE;

		if (valuesPedidoProd.containsKey(PedidoProd.QTVENDA)) {
			qtvenda = BigDecimal.valueOf(pedidoprod.getQtvenda());
		} else {
			pedidoprod.setQtvenda(qtvenda.doubleValue());
		}

		// Prices from the client margin origin need no price table, so the table check runs only
		// for other origins.
		if (calc.getOrigemPrecoProd(cdproduto) != Calculo.MARGEM_CLIENTE) {
			if (valuesPedidoProd.containsKey(PedidoProd.CDTABELASUB)) {
				int cdtabelasub = pedidoprod.getCdtabelasub();

				// A table code of zero or less counts as none chosen when the setting requires
				// one.
				if ((cdtabelasub <= 0) && this.utilizaTabPreco) {
					this.alertItens("Alerta:", "Selecione uma tabela de preço.");
					return false;
				}

				pedidoprod.setCdtabelasub(cdtabelasub);
			} else if (this.utilizaTabPreco) {
				this.alertItens("Alerta:", "Selecione uma tabela de preço.");
				return false;
			}
		}

		Double mncusto = ((BigDecimal) calc.getProdutoValues(this.db, pedidoprod.getCdproduto()).get(Calculo.MNCUSTO)).doubleValue();

		// A product with no cost in Calculo takes its unit sale price as cost.
		if (mncusto == 0.00) {
			pedidoprod.setMncusto(pedidoprod.getMnunitvenda());
		} else {
			pedidoprod.setMncusto(mncusto);
		}

		// Total is truncated, not rounded, to two decimals: unit 3.333 and quantity 3 give 9.999,
		// stored as 9.99.
		BigDecimal mntotalprod = BigDecimal.valueOf(pedidoprod.getMnunitvenda()).multiply(qtvenda).setScale(2, RoundingMode.DOWN);

		pedidoprod.setMntotalprod(mntotalprod.doubleValue());
		pedidoProdBundle.putDouble(PedidoProd.MNTOTALPROD, mntotalprod.doubleValue());

		// Checked after the total is written into the bundle, so a rejected item still carries
		// MNTOTALPROD, but nothing is saved or selected.
		if (pedidoprod.getCdunidade() == 0) {
			this.alertItens("Alerta:", "Este produto não possui uma unidade cadastrada.");
			return false;
		}

		if (cdpedido != 0) {
			SQLiteDatabase dbw = null;

			try {
				dbw = this.db.getWritableDatabase();
				dbw.beginTransaction();

				pedidoprod.setCdpedido(cdpedido);
				pedidoprod.getUserUpdate();
				pedidoprod.getUserInsert();

				long result = 0;
				final boolean produtoEstaSelecionado = this.produtoEstaSelecionado(cdproduto);

				// A product already under this.cdempresa in pedidoprodutos is updated; otherwise a
				// new row is inserted.
				if (produtoEstaSelecionado) {
					PedidoLog pedLogHelper = new PedidoLog();
					if (cdtipopedido != 0) {
						int codigo = 0;

						// The row code comes from the bean when it is neither 0 nor -1, else from
						// the bundle, with 0 when neither has one.
						if (pedidoprod.getAsContentValues().containsKey(PedidoProd.CODIGO)) {
							if ((pedidoprod.getCodigo() != -1) && (pedidoprod.getCodigo() != 0)) {
								codigo = pedidoprod.getCodigo();
							}
						}

						if ((codigo == 0) || (codigo == -1)) {
							codigo = pedidoProdBundle.getInt(PedidoProd.CODIGO, 0);
						}

						if ((codigo != -1) && (codigo != 0)) {
							this.cdprodutoCdtipopedido.putInt(String.valueOf(codigo), cdtipopedido);
						}

						// When no row has that code the update returns 0 and the item is inserted
						// as new, getting the next item number of the order.
						result = dbw.update(PedidoProd.TABELA, pedidoprod.getAsContentValues(), PedidoProd.CODIGO + "=" + String.valueOf(codigo), null);

						if (result == 0) {
							final int nritem = Utils.getNextSequencia(this.db, PedidoProd.TABELA, PedidoProd.NRITEM, PedidoProd.CDPEDIDO + "=" + String.valueOf(cdpedido));
							pedidoprod.setNritem(nritem);
							pedidoProdBundle.putInt(PedidoProd.NRITEM, nritem);

							result = dbw.insert(PedidoProd.TABELA, null, pedidoprod.getAsContentValues());
							// PedidoLog is given 1 after an insert and 2 after an update.
							pedLogHelper.logPedido(pedidoprod, 1);

							if ((result != -1) && (result != 0)) {
								// The insert's row id becomes the item code; a value beyond int
								// range makes parseInt throw, which the catch turns into an error
								// alert and false.
								final int newCodigo = Integer.parseInt(String.valueOf(result));
								pedidoProdBundle.putInt(PedidoProd.CODIGO, newCodigo);
								pedidoprod.setCodigo(newCodigo);

								this.cdprodutoCdtipopedido.putInt(String.valueOf(result), cdtipopedido);
							}
						} else {
							pedLogHelper.logPedido(pedidoprod, 2);
						}

					} else {
						int codigo = 0;

						if (pedidoprod.getAsContentValues().containsKey(PedidoProd.CODIGO)) {
							codigo = pedidoprod.getCodigo();

							if (codigo == 0) {
								pedidoprod.getAsContentValues().remove(PedidoProd.CODIGO);
							}
						}

						// Without a row code, the update matches every row of this product in this
						// order for the current company.
						if (codigo == 0) {
							result = dbw.update(PedidoProd.TABELA, pedidoprod.getAsContentValues(), PedidoProd.CDPEDIDO + "=" + String.valueOf(cdpedido) + " AND " + PedidoProd.CDPRODUTO + "="
									+ String.valueOf(cdproduto) + " AND " + PedidoProd.CDEMPRESA + "=" + String.valueOf(this.cdempresa), null);
						} else {
							result = dbw.update(PedidoProd.TABELA, pedidoprod.getAsContentValues(), PedidoProd.CODIGO + "=" + String.valueOf(codigo), null);
						}

						pedLogHelper.logPedido(pedidoprod, 2);
					}
				} else {
					// New rows take the next NRITEM from Utils.getNextSequencia over this order's
					// rows, and the number is copied back into the caller's bundle.
					final int nritem = Utils.getNextSequencia(this.db, PedidoProd.TABELA, PedidoProd.NRITEM, PedidoProd.CDPEDIDO + "=" + String.valueOf(cdpedido));
					pedidoprod.setNritem(nritem);
					pedidoProdBundle.putInt(PedidoProd.NRITEM, nritem);

					ContentValues cv = pedidoprod.getAsContentValues();
					result = dbw.insert(PedidoProd.TABELA, null, cv);

					// SQLiteDatabase.insert returns -1 on failure; returning here skips
					// setTransactionSuccessful, and the message points at the unit code.
					if (result == -1) {
						this.alertItens("Erro:", String.format("Não foi possível inserir produto do pedido no banco de dados\nVerifique se o CDUNIDADE=%d é válido", pedidoprod.getCdunidade()));
						return false;
					}

					// The row id is copied back as CODIGO only when an order type is given.
					if ((cdtipopedido != 0) && (result != -1)) {
						final int newCodigo = Integer.parseInt(String.valueOf(result));
						pedidoProdBundle.putInt(PedidoProd.CODIGO, newCodigo);
						pedidoprod.setCodigo(newCodigo);

						this.cdprodutoCdtipopedido.putInt(String.valueOf(result), cdtipopedido);
					}

				}
				dbw.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				this.alertItens("Erro:", "Erro ao selecionar o produto.");
				return false;
			} finally {
				this.db.endTransaction(dbw);
			}
		}

		// The key uses the Calculo's company, while produtoEstaSelecionado and getPedidoProd build
		// it from this.cdempresa, so both must match for the item to be found later.
		this.pedidoprodutos.putBundle(String.valueOf(calc.getCdempresa()) + "|" + String.valueOf(cdproduto), pedidoProdBundle);

		return true;
	}

	/**
	 * Does nothing unless the product is selected under this.cdempresa. It logs the delete,
	 * removes every row of the product in the order, then moves each later item up by one, so
	 * items 1, 2, 3 with 2 removed leave 1 and 2. On failure an alert is shown and the entry stays
	 * in pedidoprodutos.
	 */
	public void removePedidoProd(int cdproduto, int cdpedido) {
		String key = String.valueOf(cdproduto);
		String keyempresa = String.valueOf(this.cdempresa);
		String fullkey = keyempresa + "|" + key;

		if (this.pedidoprodutos.containsKey(fullkey)) {
			PedidoLog pedLogHelper = new PedidoLog();
			SQLiteDatabase dbw = null;

			try {
				pedLogHelper.logPedidoDeleteByCdpedidoAndCdproduto(cdpedido, cdproduto);

				dbw = this.db.getWritableDatabase();
				dbw.beginTransaction();

				dbw.delete(PedidoProd.TABELA, PedidoProd.CDPEDIDO + "=" + String.valueOf(cdpedido) + " AND " + PedidoProd.CDPRODUTO + "=" + String.valueOf(cdproduto), null);

				// An entry without NRITEM reads as 0, in which case every item with a positive
				// number is shifted down.
				final int nritemRemoved = this.pedidoprodutos.getBundle(keyempresa + "|" + key).getInt(PedidoProd.NRITEM);

				for (String k : this.pedidoprodutos.keySet()) {
					Bundle pedProdBundle = this.pedidoprodutos.getBundle(k);
					final int nritem = pedProdBundle.getInt(PedidoProd.NRITEM);

					if (nritemRemoved < nritem) {
						final int newNritem = nritem - 1;
						pedProdBundle.putInt(PedidoProd.NRITEM, newNritem);

						final PedidoProd pedProdRegraN = BeanFactory.createPedidoProd();
						pedProdRegraN.setNritem(newNritem);

						// Keys are "cdempresa|cdproduto", so chaves[1] is the product code used to
						// update that item's row.
						String[] chaves = k.split(Pattern.quote("|"));

						dbw.update(PedidoProd.TABELA, pedProdRegraN.getAsContentValues(), PedidoProd.CDPEDIDO + "=" + String.valueOf(cdpedido) + " AND " + PedidoProd.CDPRODUTO + "=" + chaves[1], null);

						this.pedidoprodutos.putBundle(k, pedProdBundle);
					}
				}

				this.pedidoprodutos.remove(keyempresa + "|" + key);
				dbw.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				this.alertItens("Erro:", "Erro ao desmarcar o produto.");
			} finally {
				this.db.endTransaction(dbw);
			}
		}
	}

	/**
	 * Returns null when the product is not selected under the current company.
	 */
	public Bundle getPedidoProd(int cdproduto) {
		final String key = String.valueOf(cdproduto);
		String keyempresa = String.valueOf(this.cdempresa);
		String fullkey = keyempresa + "|" + key;

		return this.pedidoprodutos.getBundle(fullkey);
	}

	public boolean produtoEstaSelecionado(int cdproduto) {
		final String key = String.valueOf(cdproduto);
		String keyempresa = String.valueOf(this.cdempresa);
		String fullkey = keyempresa + "|" + key;

		return this.pedidoprodutos.containsKey(fullkey);
	}

	/**
	 * Returns items whose QTVENDA is at most one, so 0.5 and 1 are included and 2 is not; an item
	 * without QTVENDA reads 0.0 and is included. The new Bundle holds the same inner bundles, not
	 * copies.
	 */
	public Bundle getProdutosComQuatidadeUm() {
		Bundle produtoselecionados = new Bundle();
		final Double um = new Double(1.00);

		for (String k : this.pedidoprodutos.keySet()) {
			Bundle ped = this.pedidoprodutos.getBundle(k);

			if (um >= ped.getDouble(PedidoProd.QTVENDA)) {
				produtoselecionados.putBundle(k, ped);
			}
		}

		return produtoselecionados;
	}

	public int totalDeProdutosSelecionadosParaCompra() {
		return this.pedidoprodutos.size();
	}

	/**
	 * Copies only the keys present in the bundle; every other bean field keeps what BeanFactory
	 * gave it.
	 */
	private PedidoProd toPedidoProd(Bundle bundle) {
		PedidoProd pedProd = BeanFactory.createPedidoProd();

		if (bundle.containsKey(PedidoProd.CODIGO)) {
			pedProd.setCodigo(bundle.getInt(PedidoProd.CODIGO));
		}

		if (bundle.containsKey(PedidoProd.CDPEDIDO)) {
			pedProd.setCdpedido(bundle.getInt(PedidoProd.CDPEDIDO));
		}

		if (bundle.containsKey(PedidoProd.NRITEM)) {
			pedProd.setNritem(bundle.getInt(PedidoProd.NRITEM));
		}

		if (bundle.containsKey(PedidoProd.CDPRODUTO)) {
			pedProd.setCdproduto(bundle.getInt(PedidoProd.CDPRODUTO));
		}

		if (bundle.containsKey(PedidoProd.CDUNIDADE)) {
			pedProd.setCdunidade(bundle.getInt(PedidoProd.CDUNIDADE));
		}

		if (bundle.containsKey(PedidoProd.QTESTOQUE)) {
			pedProd.setQtestoque(bundle.getDouble(PedidoProd.QTESTOQUE));
		}

		if (bundle.containsKey(PedidoProd.MNCUSTO)) {
			pedProd.setMncusto(bundle.getDouble(PedidoProd.MNCUSTO));
		}

		if (bundle.containsKey(PedidoProd.QTVENDA)) {
			pedProd.setQtvenda(bundle.getDouble(PedidoProd.QTVENDA));
		}

		if (bundle.containsKey(PedidoProd.MNDESCONTO)) {
			pedProd.setMndesconto(bundle.getDouble(PedidoProd.MNDESCONTO));
		}

		if (bundle.containsKey(PedidoProd.MNUNITVENDA)) {
			pedProd.setMnunitvenda(bundle.getDouble(PedidoProd.MNUNITVENDA));
		}

		if (bundle.containsKey(PedidoProd.MNTOTALPROD)) {
			pedProd.setMntotalprod(bundle.getDouble(PedidoProd.MNTOTALPROD));
		}

		if (bundle.containsKey(PedidoProd.CDTABELASUB)) {
			pedProd.setCdtabelasub(bundle.getInt(PedidoProd.CDTABELASUB));
		}

		if (bundle.containsKey(PedidoProd.MNICMSST)) {
			pedProd.setMnicmsst(bundle.getDouble(PedidoProd.MNICMSST));
		}

		if (bundle.containsKey(PedidoProd.MNIPI)) {
			pedProd.setMnipi(bundle.getDouble(PedidoProd.MNIPI));
		}

		if (bundle.containsKey(PedidoProd.MNIPITOTAL)) {
			pedProd.setMnipitotal(bundle.getDouble(PedidoProd.MNIPITOTAL));
		}

		if (bundle.containsKey(PedidoProd.VLIPI)) {
			pedProd.setVlipi(bundle.getDouble(PedidoProd.VLIPI));
		}

		if (bundle.containsKey(PedidoProd.VLMVA)) {
			pedProd.setVlmva(bundle.getDouble(PedidoProd.VLMVA));
		}

		if (bundle.containsKey(PedidoProd.MNUNITVENDAORIG)) {
			pedProd.setMnunitvendaorig(bundle.getDouble(PedidoProd.MNUNITVENDAORIG));
		}

		if (bundle.containsKey(PedidoProd.DSOBSERVACAO)) {
			pedProd.setDsObservacao(bundle.getString(PedidoProd.DSOBSERVACAO));
		}
		
		if (bundle.containsKey(PedidoProd.VLBASEFLEX)) {
			pedProd.setVlBaseFLex(bundle.getDouble(PedidoProd.VLBASEFLEX));
		}

		return pedProd;
	}

	/**
	 * Returns "" for a product without a label; quantidadePorUnidade must already be built or
	 * restored.
	 */
	public String getQuantidadePorUnidade(int cdproduto) {
		final String key = String.valueOf(cdproduto);

		if (this.quantidadePorUnidade.containsKey(key)) {
			return this.quantidadePorUnidade.getString(key);
		}

		return "";
	}

	/**
	 * Turns a position into a product code. The checks overlap and later matches overwrite earlier
	 * ones: class by Integer param, presentation order, keyword by String param, price range, then
	 * client. A search word returns at once. Example: param 5 with no other filter and posicao 3
	 * reads key "3" of "CDCLASSEPOSPROD||5"; a missing position gives 0.
	 */
	private int getCdproduto(Object param, String palavrapesquisarP, double mnmaxP, double mnminP, int posicao, int nrordemapresenta ,int cdclienteultimositenspedidoporcliente) {
		int cdproduto = 0;
		this.mnmax = mnmaxP;
		this.mnmin = mnminP;
		this.cdclienteClasseVirtual = cdclienteultimositenspedidoporcliente;

		if ((param instanceof Integer) && (nrordemapresenta != 1) && (nrordemapresenta != 2) && (cdclienteClasseVirtual == 0)) {
			cdproduto = this.cdClassePosicaoCdproduto.getBundle(CDCLASSEPOSPROD + "||" + param).getInt(String.valueOf(posicao));
		}

		if (palavrapesquisarP != null) {
			this.palavrapesquisar = palavrapesquisarP;
			return this.cdClassePosicaoCdproduto.getBundle(PALAVRAPESQUISAR).getInt(String.valueOf(posicao));
		} else if (((nrordemapresenta == 1) || (nrordemapresenta == 2)) && (cdclienteClasseVirtual == 0)) {
			cdproduto = this.cdClassePosicaoCdproduto.getBundle(NRORDEMAPRESENTA + "||" + String.valueOf(nrordemapresenta)).getInt(String.valueOf(posicao));
		}

		if (param instanceof String) {
			cdproduto = this.cdClassePosicaoCdproduto.getBundle(PALAVRASCHAVE + "||" + param).getInt(String.valueOf(posicao));
		}

		if ((this.mnmax > 0.00) || (this.mnmin > 0.00)) {
			this.mnmax = mnmaxP;
			this.mnmin = mnminP;
			cdproduto = this.cdClassePosicaoCdproduto.getBundle(MNMAXMIN).getInt(String.valueOf(posicao));
		}

		if (this.cdclienteClasseVirtual != 0) {
			this.cdclienteClasseVirtual = cdclienteultimositenspedidoporcliente;
			cdproduto = this.cdClassePosicaoCdproduto.getBundle(CDCLIENTEULTIMOSITENSPEDIDOPORCLIENTE).getInt(String.valueOf(posicao));
		}

		return cdproduto;
	}
	
	/**
	 * The cache is checked and filled under its own lock, but the database read runs outside it,
	 * so two callers may load the same product. A product that is not found is cached as null and
	 * read again next time.
	 */
	public Object[] getProduto(final Object param, final int posicao, final int totalItensMostrado, String palavrapesquisarP, int nrordemapresenta, double mnmax, double mnmin, int cdclienteultimositenspedidoporcliente, Calculo calc) {
		final int cdproduto = this.getCdproduto(param, palavrapesquisarP, mnmax, mnmin, posicao, nrordemapresenta, cdclienteultimositenspedidoporcliente);

		synchronized (this.cdprodutoProdutoCache) {
			if (this.cdprodutoProdutoCache.containsKey(cdproduto)) {
				Object[] produtoCached = this.cdprodutoProdutoCache.get(cdproduto);
				if (produtoCached != null) {
					return produtoCached;
				}
			}
		}

		Object[] produto = this.getProduto(cdproduto, calc);
		synchronized (this.cdprodutoProdutoCache) {
			this.cdprodutoProdutoCache.put(cdproduto, produto);
			this.posicaoCdprodutoCache.add(String.valueOf(cdproduto));
		}

		if (!this.removendoItens) {
			this.removendoItens = !this.removendoItens;

			// Remove os produtos mais antigos do cache quando passa de quatro vezes o total mostrado
			(new Thread() {

				public void run() {
					synchronized (cdprodutoProdutoCache) {
						while (!posicaoCdprodutoCache.isEmpty() && !cdprodutoProdutoCache.isEmpty()) {
							// With totalItensMostrado 10 the cache keeps 40 entries, removing from
							// the front of posicaoCdprodutoCache.
							if (cdprodutoProdutoCache.size() > (totalItensMostrado * 4)) {
								final String posicaoSpeed = posicaoCdprodutoCache.get(0);

								if ((posicaoSpeed != null) && !posicaoSpeed.trim().isEmpty()) {
									cdprodutoProdutoCache.remove(Integer.parseInt(posicaoSpeed));
									posicaoCdprodutoCache.remove(posicaoSpeed);
								}
							} else {
								break;
							}
						}
					}

					removendoItens = !removendoItens;
				}

			}).start();
		}

		return produto;
	}
	
	/**
	 * Returns one Object[] per row holding Produto, ProdutoBlob and Ncm in that order, or null
	 * when the database is closed, no row matches, or an exception is thrown. COALESCE turns a
	 * missing image path or NCM into "".
	 */
	private ArrayList<Object[]> getProduto(SQLiteDatabase dbr, int cdproduto, Calculo calc) {
		Cursor c = null;

		try {
			ArrayList<Object[]> array = new ArrayList<Object[]>();

			if (dbr.isOpen() && (dbr != null)) {

				UtilsCalculo utilsCalculo = new UtilsCalculo(SystemContext.currentContext(), this.db, 0, calc); 

				StringBuilder where = new StringBuilder();
				where.append("P.");
				where.append(Produto.CODIGO);
				where.append("=");
				where.append(String.valueOf(cdproduto));

				// The read transaction is begun so the finally block can end it through
				// DataBaseManager.
				dbr.beginTransaction();
				c = dbr.query(Produto.TABELA + " P", new String[] {
						"COALESCE((SELECT PB2." + ProdutoBlob.MNCAMINHO + " FROM " + ProdutoBlob.TABELA + " PB2 WHERE PB2." + ProdutoBlob.CDPRODUTO + "=" + "P." + Produto.CODIGO + "), '')" + " AS " + ProdutoBlob.MNCAMINHO, // 0
						"P." + Produto.ID, // 1
						"P." + Produto.NOME, // 2
						"P." + Produto.CDUNIDADE, // 3
						"P." + Produto.QTESTOQUE, // 4
						"P." + Produto.NMBARCODE, // 5
						"P." + Produto.NMBARCODE2, // 6
						"COALESCE((SELECT NCM." + Ncm.IDNCM + " FROM " + Ncm.TABELA + " NCM WHERE NCM." + Ncm.CDNCM + "=P." + Produto.CDNCM + "), '') AS " + Ncm.IDNCM, // 7
						"P." + Produto.NRORDEMAPRESENTA, // 8
						"COALESCE((SELECT NCM." + Ncm.IDDIGNCM + " FROM " + Ncm.TABELA + " NCM WHERE NCM." + Ncm.CDNCM + "=P." + Produto.CDNCM + "), '') AS " + Ncm.IDDIGNCM // 9
				}, where.toString(), null, null, null, "P." + Produto.NRORDEMAPRESENTA + ", upper(P." + Produto.NOME + ")");

				if (c.getCount() != 0) {
					c.moveToFirst();

					do {
						Object[] oProduto = new Object[3];

						Produto produto = BeanFactory.createProduto();
						produto.setCodigo(cdproduto);
						produto.setId(c.getString(1));
						produto.setNome(c.getString(2));
						produto.setCdunidade(c.getInt(3));

						try {
							// Stock comes from UtilsCalculo.getEstoqueProduto, not the QTESTOQUE
							// column; if that throws, the product keeps its default stock and is
							// still returned.
							produto.setQtEstoque(utilsCalculo.getEstoqueProduto(this.db, this.fgprontaentrega, produto.getCodigo(), false, this.controlaEstoque).doubleValue());
						} catch (Exception e) {
							Log.e(PedidoProdutoNovoEditarActivity.TAG, e.getMessage(), e);
						}

						produto.setNmbarcode(c.getString(5));
						produto.setNmbarcode2(c.getString(6));
						produto.setNrordemapresenta(c.getInt(8));

						ProdutoBlob pb = BeanFactory.createProdutoBlob();
						pb.setMncaminho(c.getString(0));

						Ncm ncm = BeanFactory.createNcm();
						ncm.setIdncm(c.getString(7));
						ncm.setIddigncm(c.getString(9));

						oProduto[0] = produto;
						oProduto[1] = pb;
						oProduto[2] = ncm;

						array.add(oProduto);
					} while (c.moveToNext());

					return array;
				}
				dbr.setTransactionSuccessful();
			} else {
				return null;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			this.db.endTransaction(dbr);
			this.db.closeCursor(c);
		}

		return null;
	}
	
	public Object[] getProduto(int cdproduto, Calculo calc) {
		SQLiteDatabase dbr = this.db.getReadableDatabase();
		ArrayList<Object[]> array = this.getProduto(dbr, cdproduto, calc);
		// Only the first row is used, since the query filters by a single product code.
		return (array == null) || array.isEmpty() ? null : array.get(0);
	}

	public void setCdempresa(int cdempresa) {
		// The company drives selection keys and the cost-table join in the next load.
		this.cdempresa = cdempresa;
	}
	
	/**
	 * Rebuilds the position lists and, with an order code set, the selected items. The search,
	 * price and client lists are emptied first because their contents depend on fields set by
	 * getCount and getCdproduto. With a search word a single query fills the class and search
	 * lists; otherwise one query runs per list key. Errors are logged only, leaving lists partly
	 * filled.
	 */
	public void loadAllCdItensPosition() {
		Calculo calculo = Calculo.getInstance(this.db, this.cdcliente, this.cdempresa, this.cdcondicaopgto);

		UtilsCalculo utilsCalculo = new UtilsCalculo(SystemContext.currentContext(), this.db, 0, calculo);
		
		BigDecimal mnvenda = BigDecimal.ZERO;

		this.cdClassePosicaoCdproduto.putBundle(PALAVRAPESQUISAR, new Bundle());
		this.cdClassePosicaoCdproduto.putBundle(MNMAXMIN, new Bundle());
		this.cdClassePosicaoCdproduto.putBundle(CDCLIENTEULTIMOSITENSPEDIDOPORCLIENTE, new Bundle());

		if (this.cdpedido != 0) {
			SQLiteDatabase dbr = null;
			Cursor c = null;

			try {
				dbr = this.db.getReadableDatabase();
				dbr.beginTransaction();

				// Order items are read with the nine listed columns only and keyed by each row's
				// own CDEMPRESA.
				c = dbr.query(PedidoProd.TABELA, new String[] { PedidoProd.CDPRODUTO, PedidoProd.CDTABELASUB, PedidoProd.CDUNIDADE, PedidoProd.MNDESCONTO, PedidoProd.MNUNITVENDA,
						PedidoProd.MNTOTALPROD, PedidoProd.MNCUSTO, PedidoProd.QTVENDA, PedidoProd.CDEMPRESA }, PedidoProd.CDPEDIDO + "=" + String.valueOf(this.cdpedido), null, null, null, null);

				if (c.getCount() != 0) {
					c.moveToFirst();

					do {
						Bundle pedidoprodbundle = new Bundle();

						int cdproduto = c.getInt(0);
						pedidoprodbundle.putInt(PedidoProd.CDPRODUTO, cdproduto);
						pedidoprodbundle.putInt(PedidoProd.CDTABELASUB, c.getInt(1));
						pedidoprodbundle.putInt(PedidoProd.CDUNIDADE, c.getInt(2));
						pedidoprodbundle.putDouble(PedidoProd.MNDESCONTO, c.getDouble(3));
						pedidoprodbundle.putDouble(PedidoProd.MNUNITVENDA, c.getDouble(4));
						pedidoprodbundle.putDouble(PedidoProd.MNTOTALPROD, c.getDouble(5));
						pedidoprodbundle.putDouble(PedidoProd.MNCUSTO, c.getDouble(6));
						pedidoprodbundle.putDouble(PedidoProd.QTVENDA, c.getDouble(7));

						int cdempresaProd = c.getInt(8);

						String keyempresa = String.valueOf(cdempresaProd);
						String key = String.valueOf(cdproduto);
						String fullkey = keyempresa + "|" + key;

						this.pedidoprodutos.putBundle(fullkey, pedidoprodbundle);
					} while (c.moveToNext());
				}
				dbr.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				this.db.closeCursor(c);
				this.db.endTransaction(dbr);
			}
		}
		this.quantidadePorUnidade = new Bundle();

		
		PersistMap persistMap = new PersistMap(this.db);
		// Only the stored value "1" hides products without stock; the default "2" shows them.
		final String filtrarProdutosSemEstoqueRaw = persistMap.getValue(AdmData.FGOCULTARPRODUTOSEMESTOQUE, "2");
		final boolean filtarProdutosSemEstoque = "1".equals(filtrarProdutosSemEstoqueRaw);
		String where;
		
		PalavrasChaveService palavrasChaveService = PalavrasChaveService.getInstance();

		String palavrasChave2Join = this.palavrasChave2Join;
		// When the keyword service points at one keyword, the join condition is narrowed to that
		// code.
		if (palavrasChaveService.getFilter().type == PalavrasChaveService.GetFilterReturn.Types.SPECIC_CODE) {
			final Integer palavraChaveCodigo = palavrasChaveService.getFilter().palavraChave2Codigo;
			palavrasChave2Join += String.format(" AND PA_CH.%s = %d ", PalavrasChave2.CDPALAVRACHAVE, palavraChaveCodigo);
		}

		AdmData admData = new AdmData();
		admData.loadPropertiesSystem(this.db);
		
		// With the keyword feature off, no keyword join is applied at all.
		if (admData.getFgPalavrasChave() != 1) {
			palavrasChave2Join = "";
		}

		if (this.palavrapesquisar != null) {
			// The search word is upper-cased and wrapped in wildcards, so "porca" matches any ID
			// or name containing "PORCA"; it is bound twice as arguments.
			final String palavraLike = "%" + this.palavrapesquisar.toUpperCase() + "%";
			where = " AND (upper(P." + Produto.ID + ") like ? OR upper(P." + Produto.NOME + ") like ?)";
			Map<Integer, Integer> cachePosicaoClasse = new HashMap<Integer, Integer>();

			SQLiteDatabase dbr = null;
			Cursor c = null;

			try {
				// For ready delivery mode 2, only products found in orders of a type named CARGA,
				// with CDFECHAVENDA null or 0 and FGPROCERP 1, 2 or 3, are listed.
				if (this.fgprontaentrega == 2) {
					where = where + " AND ";
					where = where + String.format("P.%s IN (SELECT PP2.%s FROM %s PP2 INNER JOIN %s P2 ON PP2.%s=P2.%s INNER JOIN %s TP2 ON P2.%s=TP2.%s WHERE (P2.%s IS NULL OR P2.%s=0) AND P2.%s IN(1,2,3) AND upper(TP2.%s) = 'CARGA')",
							Produto.CODIGO,
							PedidoProd.CDPRODUTO,
							PedidoProd.TABELA,
							Pedido.TABELA,
							PedidoProd.CDPEDIDO, Pedido.CDPEDIDO,
							TipoPedido.TABELA,
							Pedido.CDTIPOPEDIDO, TipoPedido.CODIGO,
							Pedido.CDFECHAVENDA,
							Pedido.CDFECHAVENDA,
							Pedido.FGPROCERP,
							TipoPedido.NOME);
				}

				dbr = this.db.getReadableDatabase();
				dbr.beginTransaction();

				c = dbr.query(true, String.format("%s P %s %s", Produto.TABELA, "", palavrasChave2Join), new String[] {
						String.format("P.%s", Produto.CODIGO),
						String.format("P.%s", Produto.QTVOLUME),
						String.format("P.%s", Produto.QTESTOQUE),
						String.format("(SELECT EM.%s FROM %s EM WHERE EM.%s=P.%s) AS %sEM", Unidade.ID, Unidade.TABELA, Unidade.CODIGO, Produto.CDEMBALAGEM, Unidade.ID),
						String.format("P.%s", Produto.QTPENDENTE),
						String.format("P.%s", Produto.NRORDEMAPRESENTA),
						String.format("P.%s", Produto.CDCLASSE),
				}, String.format("P.%s=1%s", Produto.ATIVO, where), new String[] { palavraLike, palavraLike }, null, null, String.format("P.%s, upper(P.%s)", Produto.NRORDEMAPRESENTA, Produto.NOME), null);

				// Counts rows before the stock filter, so it can exceed the positions stored.
				this.totalItens = c.getCount();

				if (this.totalItens != 0) {
					c.moveToFirst();

					int posicaoPalavras = 0;
					int posicaoMaxMin = 0;

					do {
						final int cdproduto = c.getInt(0);
						
						// Each class keeps its own running position; the class list under
						// keyClasse must exist from the constructor.
						final int cdclasse = c.getInt(6);
						final String keyClasse = String.format("%s||%d", CDCLASSEPOSPROD, cdclasse);
						int posicaoClasse = 0;

						if (cachePosicaoClasse.containsKey(cdclasse)) {
							posicaoClasse = cachePosicaoClasse.get(cdclasse);
						} else {
							cachePosicaoClasse.put(cdclasse, 0);
						}
						
						BigDecimal qtestoque = BigDecimal.valueOf(c.getDouble(2));
						final BigDecimal qtpendente = BigDecimal.valueOf(c.getDouble(4));
						// Available stock is stock minus pending quantity: 10 and 3 give 7.
						final BigDecimal qtestoqueF = qtestoque.subtract(qtpendente);

						// compareTo below 1 means zero or less; continue goes to moveToNext, so a
						// hidden product takes no position in any list.
						if (filtarProdutosSemEstoque && controlaEstoque && (this.fgprontaentrega != 2) && (qtestoqueF.compareTo(BigDecimal.ZERO) < 1)) {
							continue;
						}

						// CDCLASSEPOSPROD||#
						this.cdClassePosicaoCdproduto.getBundle(keyClasse).putInt(String.valueOf(posicaoClasse), cdproduto);
						cachePosicaoClasse.put(cdclasse, ++posicaoClasse);

						// PALAVRAPESQUISAR
						if (this.palavrapesquisar != null) {
							this.cdClassePosicaoCdproduto.getBundle(PALAVRAPESQUISAR).putInt(String.valueOf(posicaoPalavras), cdproduto);
							posicaoPalavras += 1;
						}

						// MNMAXMIN
						if ((this.mnmax > 0.00) || (this.mnmin > 0.00)) {
							// Both bounds are inclusive: with min 10 and max 50, a price of 49.90
							// is kept and 50.01 is not; with max 0 only prices of 0 or less could
							// pass.
							final double valorproduto = this.checkValorProduto(cdproduto).doubleValue();

							Bundle eproudutocadastrado = this.cdClassePosicaoCdproduto.getBundle(MNMAXMIN);

							if ((valorproduto <= this.mnmax) && (valorproduto >= this.mnmin)) {
								eproudutocadastrado.putInt(String.valueOf(posicaoMaxMin), cdproduto);
								posicaoMaxMin += 1;
							}
						}

						String qtestoquePedido = Utils.formatDecimal(BigDecimal.valueOf(c.getDouble(1)));
						String qtdestoqueSaida = "";

						if (controlaEstoque && (this.fgprontaentrega != 2)) {
							// The fractional part decides the format: 7.5 keeps " Estq: 7.5",
							// while 7.0 has fraction 0 and shows " Estq: 7".
							BigDecimal bd1 = qtestoqueF.subtract(qtestoqueF.setScale(0, RoundingMode.FLOOR));
							int valInt = bd1.movePointRight(qtestoqueF.scale()).intValue();

							if (valInt != 0) {
								qtdestoqueSaida = " Estq: " + qtestoqueF;
							} else {
								qtdestoqueSaida = " Estq: " + qtestoqueF.intValue();
							}
						}

						String emb = c.getString(3);

						// Products without a packaging unit are labelled with "Cx.".
						if ((emb == null) || emb.trim().isEmpty()) {
							emb = "Cx.";
						}

						// The label combines the product's volume quantity with the stock text,
						// for example "Qtde/Cx.: <volume> Estq: 7".
						this.quantidadePorUnidade.putString(String.valueOf(cdproduto), "Qtde/" + emb + ": " + qtestoquePedido + qtdestoqueSaida);
					} while (c.moveToNext());
				}
				dbr.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				this.db.closeCursor(c);
				this.db.endTransaction(dbr);
			}
		} else {

			for (String k : this.cdClassePosicaoCdproduto.keySet()) {
				Bundle b = this.cdClassePosicaoCdproduto.getBundle(k);

				SQLiteDatabase dbr = null;
				Cursor c = null;

				try {
					where = " ";
					String innerjoin = "";
					String[] whereArgs = null;

					if (this.palavrapesquisar != null) {
						final String palavraLike = "%" + this.palavrapesquisar.toUpperCase() + "%";
						where = " AND (upper(P." + Produto.ID + ") like ? OR upper(P." + Produto.NOME + ") like ?)";
						whereArgs = new String[] { palavraLike, palavraLike };
					} else {
						// Splits a key like "CDCLASSEPOSPROD||7" into the prefix and "7"; keys
						// without "||" give one part.
						String[] kSplit = k.split(Pattern.quote("||"));

						if (k.startsWith(CDCLASSEPOSPROD)) {
							int cdclasse = Integer.parseInt(kSplit[1]);

							// Class 0 adds no class condition, so its list covers every active
							// product that passes the other filters.
							if (cdclasse != 0) {
								where = " AND P." + Produto.CDCLASSE + "=" + String.valueOf(cdclasse);
							}
						} else if (k.startsWith(NRORDEMAPRESENTA)) {
							where = " AND P." + Produto.NRORDEMAPRESENTA + "=" + kSplit[1];
						} else if (k.startsWith(CDCLIENTEULTIMOSITENSPEDIDOPORCLIENTE)) {
							where = " AND P." + Produto.CODIGO + " in ";
							where += "(SELECT DISTINCT SPP." + PedidoProd.CDPRODUTO + " FROM  " + Pedido.TABELA + " SP LEFT JOIN " + PedidoProd.TABELA
									+ " SPP ON SP." + Pedido.CDPEDIDO + "=SPP." + PedidoProd.CDPEDIDO + " WHERE SP." + Pedido.CDCLIENTE + " = " + String.valueOf(this.cdclienteClasseVirtual)
									+ " AND SP." + Pedido.CDPEDIDO + " IN (SELECT SSP." + Pedido.CDPEDIDO + " FROM " + Pedido.TABELA + " SSP WHERE SSP." + Pedido.CDPEDIDO + " = SP." + Pedido.CDPEDIDO + " AND SSP." + Pedido.FGEXCLUIDO
									+ "!=1 ORDER BY SSP." + Pedido.DTPEDIDO + " DESC LIMIT 5))";
						} else {
							// Keyword lists join the product-keyword table and bind the word as an
							// argument; keys with a single part get only the join, without a word
							// condition.
							innerjoin = " inner join " + ProdPalavraChave.TABELA + " PPC ON P." + Produto.CODIGO + "=" + "PPC." + ProdPalavraChave.CDPRODUTO;

							int length = kSplit.length;

							if (length > 1) {
								where = " AND PPC." + ProdPalavraChave.NMPALAVRACHAVE + "= ?";
								whereArgs = new String[] { kSplit[1] };
							}
						}
					}

					// With a company set, only products with a cost row for that company are
					// listed.
					if (this.cdempresa != 0) {
						innerjoin += " inner join " + ProdCustoDesp.TABELA + " PC ON P." + ProdCustoDesp.CDPRODUTO + "=" + "PC." + ProdCustoDesp.CDPRODUTO;
						where += " AND PC." + ProdCustoDesp.CDEMPRESA + " = " + String.valueOf(this.cdempresa);
					}
					
					if (this.fgprontaentrega == 2) {
						where = where + " AND ";
						where = where + String.format("P.%s IN (SELECT PP2.%s FROM %s PP2 INNER JOIN %s P2 ON PP2.%s=P2.%s INNER JOIN %s TP2 ON P2.%s=TP2.%s WHERE (P2.%s IS NULL OR P2.%s=0) AND P2.%s IN(1,2,3) AND upper(TP2.%s) = 'CARGA')",
								Produto.CODIGO,
								PedidoProd.CDPRODUTO,
								PedidoProd.TABELA,
								Pedido.TABELA,
								PedidoProd.CDPEDIDO, Pedido.CDPEDIDO,
								TipoPedido.TABELA,
								Pedido.CDTIPOPEDIDO, TipoPedido.CODIGO,
								Pedido.CDFECHAVENDA,
								Pedido.CDFECHAVENDA,
								Pedido.FGPROCERP,
								TipoPedido.NOME);
					}

					dbr = this.db.getReadableDatabase();
					dbr.beginTransaction();
					c = dbr.query(true, Produto.TABELA + " P" + innerjoin + palavrasChave2Join, new String[] { "P." + Produto.CODIGO, "P." + Produto.QTVOLUME, "P." + Produto.QTESTOQUE,
							"(SELECT EM." + Unidade.ID + " FROM " + Unidade.TABELA + " EM WHERE EM." + Unidade.CODIGO + "=P." + Produto.CDEMBALAGEM + ") AS "
									+ Unidade.ID + "EM", "P." + Produto.QTPENDENTE, "P." + Produto.NRORDEMAPRESENTA }, "P." + Produto.ATIVO
							+ "=1" + where, whereArgs, null, null, "P." + Produto.NRORDEMAPRESENTA + ", upper(P." + Produto.NOME + ")", null);

					// Holds the row count of the last list queried, before the stock filter.
					this.totalItens = c.getCount();

					if (this.totalItens != 0) {
						c.moveToFirst();

						int posicao = 0;
						int posicaoPalavras = 0;
						int posicaoMaxMin = 0;

						do {
							int cdproduto = c.getInt(0);

							BigDecimal qtestoque = BigDecimal.valueOf(c.getDouble(2));
							final BigDecimal qtpendente = BigDecimal.valueOf(c.getDouble(4));
							final BigDecimal qtestoqueF = qtestoque.subtract(qtpendente);

							if (filtarProdutosSemEstoque && controlaEstoque && (this.fgprontaentrega != 2) && (qtestoqueF.compareTo(BigDecimal.ZERO) < 1)) {
								continue;
							}

							// Positions in this list advance only for products kept by the stock
							// filter.
							b.putInt(String.valueOf(posicao), cdproduto);

							// PALAVRAPESQUISAR
							if (this.palavrapesquisar != null) {
								this.cdClassePosicaoCdproduto.getBundle(PALAVRAPESQUISAR).putInt(String.valueOf(posicaoPalavras), cdproduto);
								posicaoPalavras += 1;
							}

							// MNMAXMIN, from the class 0 pass only: its list holds every product once
							if (k.equals(CDCLASSEPOSPROD + "||0") && ((this.mnmax > 0.00) || (this.mnmin > 0.00))) {
								final double valorproduto = this.checkValorProduto(cdproduto).doubleValue();
								Bundle eproudutocadastrado = this.cdClassePosicaoCdproduto.getBundle(MNMAXMIN);

								if ((valorproduto <= this.mnmax) && (valorproduto >= this.mnmin)) {
									eproudutocadastrado.putInt(String.valueOf(posicaoMaxMin), cdproduto);
									posicaoMaxMin += 1;
								}
							}

							// Same label building as the search-word branch, rewritten for each
							// list that contains the product.
							String qtestoquePedido = Utils.formatDecimal(BigDecimal.valueOf(c.getDouble(1)));
							String qtdestoqueSaida = "";

							if ((this.controlaEstoque) && (this.fgprontaentrega != 2)) {
								BigDecimal bd1 = qtestoqueF.subtract(qtestoqueF.setScale(0, RoundingMode.FLOOR));
								int valInt = bd1.movePointRight(qtestoqueF.scale()).intValue();

								if (valInt != 0) {
									qtdestoqueSaida = " Estq: " + qtestoqueF;
								} else {
									qtdestoqueSaida = " Estq: " + qtestoqueF.intValue();
								}
							}

							String emb = c.getString(3);

							if ((emb == null) || emb.trim().isEmpty()) {
								emb = "Cx.";
							}

							this.quantidadePorUnidade.putString(String.valueOf(cdproduto), "Qtde/" + emb + ": " + qtestoquePedido + qtdestoqueSaida);
							posicao += 1;
						} while (c.moveToNext());
					}
					dbr.setTransactionSuccessful();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					this.db.closeCursor(c);
					this.db.endTransaction(dbr);
				}
			}
		}
	}

	/**
	 * Price used by the range filter: for an unselected product, the sub-table adjustment on
	 * cdtabpreco, passing true when a payment condition is set; for a selected one, its stored
	 * unit price. Falls back to Calculo's MNVENDA, then zero; returns null only when
	 * Calculo.getInstance gives none.
	 */
	private BigDecimal checkValorProduto(int cdproduto) {
		BigDecimal value = null;
		Calculo calculo = Calculo.getInstance(this.db, this.cdcliente, this.cdempresa, this.cdcondicaopgto);

		if (calculo == null) {
			return null;
		}

		if (!this.produtoEstaSelecionado(cdproduto)) {
			value = calculo.aplicarAjusteDaSubTabelaDePreco(this.db, this.cdtabpreco, cdproduto, this.cdcondicaopgto != 0);
		} else {
			Bundle bundle = this.getPedidoProd(cdproduto);

			if ((bundle != null) && bundle.containsKey(PedidoProd.MNUNITVENDA)) {
				value = BigDecimal.valueOf(bundle.getDouble(PedidoProd.MNUNITVENDA));
			}
		}

		if (value == null) {
			value = (BigDecimal) calculo.getProdutoValues(this.db, cdproduto).get(Calculo.MNVENDA);
		}

		if (value == null) {
			value = BigDecimal.ZERO;
		}

		return value;
	}

	/**
	 * Called with a title and message whenever adding or removing an item fails or is rejected;
	 * the subclass decides how to show it.
	 */
	public abstract void alertItens(String title, String msg);

}
