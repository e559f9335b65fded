/*
 * Computes sale prices, discount allowances, taxes and seller flex credit for order items, using
 * an SQLite database reached through DataBaseManager. A single shared instance from getInstance is
 * set up by init for one client, company, payment condition and client state. init loads the
 * client's state, table and simples flag, the company and seller flex settings, the
 * payment-condition discount and interest, the active price sub-tables and the client margin rows
 * into fields and maps. getProdutoValuesALL fills a per-company product cache from the
 * product/cost join, and getProdutoValues reads that cache or queries a single product. The
 * pricing, tax and apportionment methods all build on getProdutoValues. Flex usage is stored per
 * seller, order and product in the DescFlexProduto table and summed to give balances.
 */
package br.com.cyrefen.operacional;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.CondicaoPgto;
import br.com.cyrefen.bean.DescFlexProduto;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.Estado;
import br.com.cyrefen.bean.MargemCliente;
import br.com.cyrefen.bean.NcmCfg;
import br.com.cyrefen.bean.Ncmaliq;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.ProdCustoDesp;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.TabPreco;
import br.com.cyrefen.bean.TabPrecoProd;
import br.com.cyrefen.bean.TabPrecoSub;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds the context set by init together with the caches it builds, so every calculation method
 * depends on init having run for the current client and company.
 */
public class Calculo {
	public static String TAG = "Calculo";

	/**
	 * Shared instance returned by getInstance; salvarPrecosCalculados writes this object and
	 * carregarPrecosCalculados replaces it with the one read from file.
	 */
	private static Calculo calc;

	/**
	 * Client, company and payment condition codes are overwritten by every init call, so later
	 * calculations always refer to the most recent getInstance or recalcular arguments.
	 */
	private int cdcliente;
	private int cdempresa;
	private int cdcondicaopgto;
	private int cdestadoCliente;
	private int cdestadoEmpresa;
	/**
	 * Client price table read in init from the Cliente row; while it stays 0, every init repeats
	 * the client lookup.
	 */
	private int cdtabelaCliente = 0;
	/**
	 * Company flag read from TTEMPRESA; the value 1, together with a nonzero seller, switches
	 * ratearDescontoNosProdutos to flex rules and makes it write flex rows.
	 */
	private int fgusaflex = 2;
	/**
	 * Company tax regime flag from TTEMPRESA; 2 and 3 pick the PIS and COFINS rates, and any other
	 * value gives a zero rate.
	 */
	private int empresaFgsimples = 1;
	/**
	 * Maximum flex discount percentage, first taken from the company and then replaced by the
	 * seller's value when that value is positive.
	 */
	private double vldescmaxflex = 0;
	/**
	 * Once set to a nonzero value, the seller code is kept across init calls because the system
	 * property is only read while it is 0.
	 */
	private int cdvendedor = 0;
	/**
	 * Seller flex credit; getFlexSaldo adds the summed usage to it, and negative usage lowers the
	 * balance.
	 */
	private double mncredflex = 0;
	private double vlSaldoFlexMin = 0;
	private int cdtabelaVendedor = 0;
	/**
	 * Client simples nacional flag; the value 1, combined with rule flag 1 on the tax row, cuts
	 * the MVA to 30% in calculaICMSST. It is set to 2 when the client has no main address.
	 */
	private int fgsimplesnacional = 2;
	/**
	 * Optional callback that getProdutoValuesALL reports progress to; when it is null, no progress
	 * is reported.
	 */
	private ProgressoCalculo progressoCalculo;

	/**
	 * Set to zero at the start of each init and then replaced by the payment-condition values when
	 * that condition exists.
	 */
	private BigDecimal vldescontoCondPgto = null;
	private BigDecimal vljurosCondPgto = null;

	private HashMap<Integer, HashMap<Integer, HashMap<String, BigDecimal>>> cdempresa_produtos = null;
	/**
	 * Client margin values per company and product, rebuilt on each init for the current company
	 * and client only.
	 */
	private HashMap<Integer, HashMap<Integer, HashMap<String, BigDecimal>>> cdempresa_produtosMargemCliente = null;
	/**
	 * Sub-table code to percentage; prices are multiplied by it and divided by 100, so 100 leaves
	 * a price unchanged and 90 takes 10% off.
	 */
	private HashMap<Integer, BigDecimal> codTabPrecoVlPercentual = null;
	/**
	 * Sub-table code to minimum volume, read by getVolMinVendaTabPrecoProd.
	 */
	private HashMap<Integer, BigDecimal> codTabPrecoSubVLMINVOL = null;
	/**
	 * Sub-table code to the code of its parent price table, filled from the same rows as the
	 * percentage map.
	 */
	private HashMap<Integer, Integer> codSubTabPrecoCdTabela = null;
	/**
	 * TabPrecoProd row code to { product code as Integer, table code as Integer, product price as
	 * Double }, loaded in init only when at least one active sub-table exists.
	 */
	private HashMap<Integer, Object[]> cdTabPrecoProdcdprodutoCdtabpreco = null;

	/**
	 * Database name recorded when getProdutoValuesALL last completed; getProdutoValues bypasses
	 * the cache while the current database name differs from it.
	 */
	private String dbname = DataBaseManager.DATABASE_NAME;

	/**
	 * Origin codes returned by getOrigemPrecoProd, telling whether a product's price comes from
	 * the client margin or from the product cost row.
	 */
	public static int PRECO_PRODUTO = 2;
	public static int MARGEM_CLIENTE = 1;
	/**
	 * Keys of the per-product value maps built by calcularProdutos and extended by
	 * aplicaTributacoes and ratearDescontoNosProdutos; the MNVENDA key's text is "MNVENDALIQ".
	 */
	public static String MNCUSTO = "MNCUSTO";
	public static String MNVENDA = "MNVENDALIQ";
	public static String MNDESCONTO = "MNDESCONTO";
	public static String MNVENDATOTALPROD = "MNVENDATOTALPROD";
	public static String MNDESCONTOTOTALPROD = "MNDESCONTOTOTALPROD";
	public static String MNICMS = "MNICMS";
	public static String MNICMSST = "MNICMSST";
	public static String MNVENDATRIBUTADO = "MNVENDATRIBUTADO";
	public static String FGREGRAREDMVACLISN = "FGREGRAREDMVACLISN";
	public static String VLSUBTRIBMVA = "VLSUBTRIBMVA";
	public static String MVA = "MVA";
	public static String VLALIQREDBSICMSST = "VLALIQREDBSICMSST";
	public static String VLALIQREDICMSST = "VLALIQREDICMSST";
	public static String VLALIQREDICMS = "VLALIQREDICMS";
	public static String VLALIQIPI = "VLALIQIPI";
	public static String MNALIQIPI = "MNALIQIPI";
	public static String QTE = "QTE";
	public static String VLDESCONTO = "VLDESCONTO";
	public static String MNVENDAUNIT = "MNVENDAUNIT";
	public static String MNVENDACOMAUT = "MNVENDACOMAUT";
	public static String MNVENDASEMAUT = "MNVENDASEMAUT";

	/**
	 * Looks up a promotional table (FGTIPO 2) that is active now and has a row for the product,
	 * joined to its sub-table, and uses only the first row. It returns { sub-table code, price }.
	 * A positive fixed product price wins, rounded up to 2 decimals; otherwise the price is
	 * mnvenda times the sub-table percentage divided by 100, for example 50 at 90% gives 45.00. It
	 * returns null when there is no row or when an error was logged.
	 */
	public Object[] findMnvendaBySubTabPromocional(DataBaseManager dbm, BigDecimal mnvenda, int cdproduto) {
		Cursor c = null;
		try {
			EntityManager itemEntity = new EntityManager(dbm);
			// The table dates are compared with the current epoch milliseconds, so the rows only
			// match when DTINICIO and DTFINAL are stored in that unit.
			String agora = String.valueOf(System.currentTimeMillis());
			c = itemEntity.getCursor(TabPrecoProd.TABELA + " PP INNER JOIN " + TabPreco.TABELA + " P ON PP."
					+ TabPrecoProd.CDTABELA + "=P." + TabPreco.CODIGO + " INNER JOIN " + TabPrecoSub.TABELA
					+ " PS ON PS." + TabPrecoSub.CDTABELA + "=PP." + TabPrecoProd.CDTABELA,
					new String[] { "PS." + TabPrecoSub.CODIGO, "PS." + TabPrecoSub.VLPERCENTUAL,
							"PP." + TabPrecoProd.MNPRODUTO },
					"(P." + TabPreco.DTINICIO + " <= " + agora + " AND P." + TabPreco.DTFINAL + " >= " + agora
							+ ") AND PP." + TabPrecoProd.CDPRODUTO + "=" + cdproduto + " AND P."
							+ TabPreco.FGTIPO + "=" + 2);
			if (c.getCount() != 0) {
				c.moveToFirst();
				int cdsubtabela = c.getInt(0);
				BigDecimal mnproduto = BigDecimal.valueOf(c.getDouble(2));
				// preco fixo do produto na tabela promocional tem prioridade sobre o percentual
				if (BigDecimal.ZERO.compareTo(mnproduto) < 0) {
					return new Object[] { cdsubtabela, mnproduto.setScale(2, BigDecimal.ROUND_UP) };
				}
				// Dividing by 100 always gives a terminating decimal, so the unscaled divide
				// cannot throw; for example 49.99 × 85 / 100 = 42.4915, which rounds up to 42.50.
				BigDecimal mnvendaAjustado = mnvenda.multiply(BigDecimal.valueOf(c.getDouble(1)))
						.divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_UP);
				return new Object[] { cdsubtabela, mnvendaAjustado };
			}
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			// Runs on the early returns as well, so the cursor is closed on every path.
			dbm.closeCursor(c);
		}
		return null;
	}

	public int getCdtabelaCliente() {
		return cdtabelaCliente;
	}

	/**
	 * Takes the base price from getMnVendaProduto, which is the cached or queried MNVENDA at 4
	 * decimals, and delegates to the full overload.
	 */
	public BigDecimal aplicarAjusteDaSubTabelaDePreco(DataBaseManager dbm, int cdsubtabela, int cdproduto,
			boolean contarCondPgto) {
		return aplicarAjusteDaSubTabelaDePreco(dbm, cdsubtabela, cdproduto, contarCondPgto, getMnVendaProduto(dbm, cdproduto));
	}

	/**
	 * Returns mnvenda unchanged when the product is priced by client margin, when no sub-table was
	 * loaded, or when cdsubtabela is 0. Otherwise a positive fixed price on a TabPrecoProd row for
	 * this product and the sub-table's parent table replaces the price, and then the sub-table
	 * percentage is applied at 2 decimals with HALF_EVEN. For example, mnvenda 100, a fixed price
	 * of 80 and 95% give 76.00.
	 */
	public BigDecimal aplicarAjusteDaSubTabelaDePreco(DataBaseManager dbm, int cdsubtabela, int cdproduto,
			boolean contarCondPgto, BigDecimal mnvenda) {
		// cada item de cdTabPrecoProdcdprodutoCdtabpreco: { cdproduto, cdtabela, mnproduto }
		if (getOrigemPrecoProd(cdproduto) == MARGEM_CLIENTE || codTabPrecoVlPercentual.size() == 0 || cdsubtabela == 0) {
			return mnvenda;
		}

		BigDecimal mnProduto = mnvenda;
		boolean condicaopgtopromo = false;
		// Both sub-table maps are filled from the same rows in init, so a sub-table code missing
		// here is also missing from the percentage map, and the price comes back unchanged.
		if (codSubTabPrecoCdTabela.containsKey(cdsubtabela)) {
			// The first entry in HashMap iteration order that matches both product and table
			// decides the result; the order between several matching rows is unspecified.
			Iterator<Integer> it = cdTabPrecoProdcdprodutoCdtabpreco.keySet().iterator();

			int cdtabela = codSubTabPrecoCdTabela.get(cdsubtabela);
			boolean achouNaCdTabela = false;
			boolean achouNoProduto = false;

			while (it.hasNext()) {

				Integer cdtabpreco = it.next();
				Object[] values = cdTabPrecoProdcdprodutoCdtabpreco.get(cdtabpreco);

				int cdprodObj = (Integer) values[0];
				int cdtabelaObj = (Integer) values[1];

				// The first flag can only be set on an entry that also sets the second, so the
				// loop stops at the first entry matching both product and table.
				if (cdtabelaObj == cdtabela && cdprodObj == cdproduto) {
					achouNaCdTabela = true;
				}
				if (cdprodObj == cdproduto) {
					achouNoProduto = true;
				}

				if (achouNaCdTabela && achouNoProduto) {
					// The stored value is the Double read with getDouble; zero or a negative value
					// means the row has no fixed price and the input price is kept.
					if (values[2] != null) {
						double mnprodObj = (Double) values[2];
						if (mnprodObj > 0) {
							mnProduto = BigDecimal.valueOf(mnprodObj);
							condicaopgtopromo = true;
						}
					}
					break;
				}
			}
		}

		if (codTabPrecoVlPercentual.containsKey(cdsubtabela)) {
			if (contarCondPgto && !condicaopgtopromo) {
				mnProduto = mnvenda;
			}

			mnProduto = mnProduto.multiply(codTabPrecoVlPercentual.get(cdsubtabela)).divide(new BigDecimal(100))
					.setScale(2, BigDecimal.ROUND_HALF_EVEN);
		}

		return mnProduto;

	}

	/**
	 * Returns MARGEM_CLIENTE only when init loaded a margin row for this product under the current
	 * company and client; init must already have run, because the map starts out null.
	 */
	public int getOrigemPrecoProd(int cdproduto) {
		if (cdempresa_produtosMargemCliente.containsKey(cdempresa)) {
			if (cdempresa_produtosMargemCliente.get(cdempresa).containsKey(cdproduto)) {
				return MARGEM_CLIENTE;
			}
		}
		return PRECO_PRODUTO;
	}

	/**
	 * The map is keyed by sub-table code, so the argument is matched against sub-table codes; an
	 * unknown code gives zero.
	 */
	public BigDecimal getVolMinVendaTabPrecoProd(int cdtabela) {
		if (codTabPrecoSubVLMINVOL.containsKey(cdtabela)) {
			return codTabPrecoSubVLMINVOL.get(cdtabela);
		} else {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Passes state 0, which makes init look the client's state up again from the main address.
	 */
	public void recalcular(DataBaseManager dbm, int cdcliente, int cdempresa, int cdcondicaopgto) {
		init(dbm, cdcliente, cdempresa, cdcondicaopgto, 0);
	}

	/**
	 * A nonzero state still leads to the client lookup when the remembered table is 0 or the
	 * client changed, and that lookup can replace the given state.
	 */
	public void recalcular(DataBaseManager dbm, int cdcliente, int cdempresa, int cdestado, int cdcondicaopgto) {
		init(dbm, cdcliente, cdempresa, cdcondicaopgto, cdestado);
	}

	/**
	 * Zero when the payment condition has no row; it is null only before the first init.
	 */
	public BigDecimal getVldescontoCondPgto() {
		return vldescontoCondPgto;
	}

	public BigDecimal getVljurosCondPgto() {
		return vljurosCondPgto;
	}

	/**
	 * Returns the given percentage of nmvalor, rounded up to 2 decimals; for example 3% of 199.90
	 * is 5.997, which becomes 6.00.
	 */
	public BigDecimal obterMnDescontoCondPgto(BigDecimal vldescontoCondPgto, BigDecimal nmvalor) {
		BigDecimal mnDesconto;
		BigDecimal btldps = new BigDecimal(100);
		mnDesconto = nmvalor.multiply(vldescontoCondPgto).divide(btldps).setScale(2, BigDecimal.ROUND_UP);
		return mnDesconto;
	}

	/**
	 * Returns the sale price minus the full cached maximum discount, but only when that maximum is
	 * at least mnDesconto; otherwise, or when the product is not cached for the current company,
	 * it returns null. For example, price 100, cached MNDESCONTO 10 and a request of 5 give 90.00.
	 * With contarCondPgto the price comes from getMnVendaProduto, which applies the client margin;
	 * without it, the raw cached price is used.
	 */
	public BigDecimal getAplicarDescontoProduto(DataBaseManager dbm, int cdpedido, int cdproduto, int cdncm,
			BigDecimal mnDesconto, boolean contarCondPgto) {
		BigDecimal mnVendaPedido = null;
		if (cdempresa_produtos.containsKey(cdempresa)) {
			HashMap<Integer, HashMap<String, BigDecimal>> hash = cdempresa_produtos.get(cdempresa);
			if (hash.containsKey(cdproduto)) {
				Map<String, BigDecimal> produto = hash.get(cdproduto);
				BigDecimal mnVendaProduto = produto.get(MNVENDA);
				BigDecimal mnDescontoAplicado = produto.get(MNDESCONTO);
				if (mnDescontoAplicado.compareTo(mnDesconto) >= 0) {
					if (contarCondPgto) {
						mnVendaPedido = getMnVendaProduto(dbm, cdproduto).subtract(mnDescontoAplicado);
					} else {
						mnVendaPedido = mnVendaProduto.subtract(mnDescontoAplicado);
					}
				}
			}
		}

		if (mnVendaPedido == null) {
			return null;
		}
		return mnVendaPedido.setScale(2, BigDecimal.ROUND_HALF_EVEN);
	}

	/**
	 * Inside one transaction it removes this seller's rows for orders absent from TTPEDIDO
	 * (keeping the current order), removes any earlier row for the same order and product, and
	 * inserts the new amount. This keeps one row per seller, order and product. Negative amounts
	 * count as debits and positive amounts as credits in getFlexDebCredSaldoDoPedido.
	 */
	public void addDescontoOuCreditoFlex(DataBaseManager dbm, int cdpedido, int cdproduto, double desc_credflexproduto) {
		DescFlexProduto dfp = BeanFactory.createDescFlexProduto();
		dfp.setCdvendedor(cdvendedor);
		dfp.setCdpedido(cdpedido);
		dfp.setCdproduto(cdproduto);
		dfp.setMnflexusado(desc_credflexproduto);

		SQLiteDatabase sqlw = null;
		try {
			sqlw = dbm.getWritableDatabase();

			sqlw.beginTransaction();
			// The current order is excluded from this purge so its rows survive while it is not
			// yet saved in TTPEDIDO.
			sqlw.delete(DescFlexProduto.TABELA, DescFlexProduto.CDVENDEDOR + "=" + cdvendedor + " AND "
					+ DescFlexProduto.CDPEDIDO + " not in (SELECT CDPEDIDO FROM TTPEDIDO) AND CDPEDIDO != "+cdpedido, null);
			sqlw.delete(DescFlexProduto.TABELA, DescFlexProduto.CDVENDEDOR + "=" + cdvendedor + " AND "
					+ DescFlexProduto.CDPEDIDO + "=" + cdpedido + " AND " + DescFlexProduto.CDPRODUTO + "=" + cdproduto,null);
			sqlw.insert(DescFlexProduto.TABELA, null, dfp.getAsContentValues());
			// The transaction is marked successful only after all three statements have run; an
			// exception skips this step before the transaction is ended.
			sqlw.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);

		} finally {
			dbm.endTransaction(sqlw);
		}
	}

	public int getFgusaflex() {
		return fgusaflex;
	}

	public int getCdvendedor() {
		return cdvendedor;
	}

	public int getCdtabelaVendedor() {
		return cdtabelaVendedor;
	}

	public double getMncredflex() {
		return mncredflex;
	}

	public double getVldescmaxflex() {
		return vldescmaxflex;
	}

	public double getVlSaldoFlexMin() {
		return vlSaldoFlexMin;

	}

	/**
	 * Sums MNFLEXUSADO over all of this seller's rows, skipping orders flagged FGEXCLUIDO = 1.
	 * Grouping by seller yields at most one row, and when there are no rows or an error is logged
	 * the result is 0.
	 */
	public double getCredFlexUsado(DataBaseManager dbm) {
		double mnflexusado = new Double(0);
		Cursor c = null;
		SQLiteDatabase sqlr = null;

		try {
			sqlr = dbm.getReadableDatabase();
			sqlr.beginTransaction();
			c = sqlr.query(DescFlexProduto.TABELA, new String[] { "sum(" + DescFlexProduto.MNFLEXUSADO + ")" },
					DescFlexProduto.CDVENDEDOR + "=" + cdvendedor + " AND " + DescFlexProduto.CDPEDIDO
							+ " NOT IN (SELECT " + Pedido.CDPEDIDO + " FROM " + Pedido.TABELA
							+ " WHERE " + Pedido.FGEXCLUIDO + " = 1)", null, DescFlexProduto.CDVENDEDOR, null,
					null);
			sqlr.setTransactionSuccessful();
			if (c.getCount() != 0) {
				c.moveToFirst();
				mnflexusado = c.getDouble(0);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			dbm.closeCursor(c);
			dbm.endTransaction(sqlr);
		}

		return mnflexusado;
	}

	/**
	 * Balance is the credit plus the summed usage; for example, credit 500 with rows of -120 and
	 * +20 gives 400.00. The double sum is converted exactly to a BigDecimal and then rounded
	 * HALF_EVEN to 2 decimals.
	 */
	public BigDecimal getFlexSaldo(DataBaseManager dbm) {
		double mnflexusado = getCredFlexUsado(dbm);
		return new BigDecimal(mncredflex + mnflexusado).setScale(2,  BigDecimal.ROUND_HALF_EVEN);
	}

	/**
	 * Fills cdvendedor from the order only while it is 0, and leaves it at 0 when the order is not
	 * found; exceptions are rethrown so the caller's handler logs them.
	 */
	private void getCdvendedorFromPedido(DataBaseManager dbm, SQLiteDatabase sqlr, int cdpedido) throws Exception {
		Cursor c = null;
		try {
			if (cdvendedor == 0) {
				c = sqlr.query(Pedido.TABELA, new String[] { Pedido.CDVENDEDOR }, Pedido.CDPEDIDO + "=" + cdpedido,
						null, null, null, null);
				if (c.getCount() != 0) {
					c.moveToFirst();
					cdvendedor = c.getInt(0);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			dbm.closeCursor(c);
		}
	}

	/**
	 * Returns { debits, credits, balance } for one order and the current seller. Negative rows add
	 * to debits, positive rows add to credits, and every row adds to the balance. For example,
	 * -30, -10 and +5 give { -40, 5, -35 }. No rows or a logged error give three zeros.
	 */
	public double[] getFlexDebCredSaldoDoPedido(DataBaseManager dbm, int cdpedido) {
		double deb = 0;
		double cred = 0;
		double saldo = 0;

		Cursor c = null;
		SQLiteDatabase sqlr = null;

		try {
			sqlr = dbm.getReadableDatabase();
			sqlr.beginTransaction();

			// When init never set a seller, the order's own seller is used and stored in the field
			// for later calls.
			if (cdvendedor == 0) {
				getCdvendedorFromPedido(dbm, sqlr, cdpedido);
			}

			c = sqlr.query(DescFlexProduto.TABELA, new String[] { DescFlexProduto.MNFLEXUSADO },
					DescFlexProduto.CDVENDEDOR + "=" + cdvendedor + " AND " + DescFlexProduto.CDPEDIDO + "="+ cdpedido, null, null, null, null);

			sqlr.setTransactionSuccessful();
			if (c.getCount() != 0) {
				c.moveToFirst();
				double mnflexusado;
				do {
					mnflexusado = c.getDouble(0);
					if (mnflexusado < 0) {
						deb += mnflexusado;
					} else if (mnflexusado > 0) {
						cred += mnflexusado;
					}
					saldo += mnflexusado;
				} while (c.moveToNext());
			} else {
				return new double[] { 0, 0, 0 };
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return new double[] { 0, 0, 0 };
		} finally {
			dbm.closeCursor(c);
			dbm.endTransaction(sqlr);
		}

		return new double[] { deb, cred, saldo };
	}

	/**
	 * Spreads mnDesconto over the products in cdproduto_qtprodutos in proportion to each product's
	 * total. It returns product code → { MNVENDAUNIT, MNVENDATOTALPROD, MNDESCONTOTOTALPROD }. It
	 * returns null when the discount is not positive or exceeds the allowed total, and a zero
	 * grand total or zero quantity makes the divide throw ArithmeticException to the caller. Under
	 * flex rules it also writes a negative flex row per product through addDescontoOuCreditoFlex.
	 */
	public Map<Integer, Map<String, BigDecimal>> ratearDescontoNosProdutos(DataBaseManager dbm, int cdpedido,
			BigDecimal mnDesconto, Map<Integer, BigDecimal> cdproduto_qtprodutos ,boolean calcCondPgto) throws Exception{
		
		Map<Integer, Map<String, BigDecimal>> result = new HashMap<Integer, Map<String,BigDecimal>>();
		// compareTo returning less than 1 covers both zero and negative discounts.
		if(mnDesconto.compareTo(BigDecimal.ZERO) < 1){
			return null;
		}
		
		BigDecimal mnvendaSemDescontos = BigDecimal.ZERO;
		BigDecimal mnDescontoTotalPermitido = BigDecimal.ZERO;
		
		Map<Integer , BigDecimal> cdproduto_unitvendasemdesconto = new HashMap<Integer, BigDecimal>(); 
		Map<Integer , BigDecimal> cdproduto_unitdescnmaximo = new HashMap<Integer, BigDecimal>();
		
		for(Integer cdproduto:cdproduto_qtprodutos.keySet()){
			Map<String , BigDecimal> calculoProduto = getProdutoValues(dbm, cdproduto);
			BigDecimal qte = cdproduto_qtprodutos.get(cdproduto);
			
			BigDecimal mnVendaProdutoUnit = calculoProduto.get(Calculo.MNVENDA);
			BigDecimal mnDescontoUnit = calculoProduto.get(Calculo.MNDESCONTO);
			
			// Under flex rules the allowance per product is vldescmaxflex percent of one unit's
			// price, not multiplied by quantity; otherwise it is the cached MNDESCONTO times the
			// quantity.
			if(fgusaflex == 1 && cdvendedor != 0){
				double valorDescontoFlexUsado = (vldescmaxflex * mnVendaProdutoUnit.doubleValue())/100;
				mnDescontoTotalPermitido  = mnDescontoTotalPermitido.add(new BigDecimal(valorDescontoFlexUsado).setScale(2, BigDecimal.ROUND_HALF_EVEN));
			}else{
				mnDescontoTotalPermitido  = mnDescontoTotalPermitido.add(mnDescontoUnit.multiply(qte).setScale(2, BigDecimal.ROUND_HALF_EVEN));
			}

			BigDecimal mnVendaSemDescontoTotal = mnVendaProdutoUnit.multiply(qte).setScale(2, BigDecimal.ROUND_HALF_EVEN);
			mnvendaSemDescontos = mnvendaSemDescontos.add(mnVendaSemDescontoTotal);
			// Despite its name this map holds unit price × quantity at 2 decimals, while the next
			// map holds the unit price.
			cdproduto_unitvendasemdesconto.put(cdproduto, mnVendaSemDescontoTotal);
			cdproduto_unitdescnmaximo.put(cdproduto, mnVendaProdutoUnit.setScale(2, BigDecimal.ROUND_HALF_EVEN));
			
		}
		
		if (mnDesconto.compareTo(mnDescontoTotalPermitido) == 1){
			return null;
		}

		BigDecimal saldoDesconto   = BigDecimal.ZERO;
		BigDecimal menorDescontoLocalizado = BigDecimal.ZERO;
		BigDecimal menorProdutVendaLiq  =  BigDecimal.ZERO;
		BigDecimal menorProdutUniVenda  =  BigDecimal.ZERO;
		BigDecimal menorCdproduto    = BigDecimal.ZERO;
		int		cdprodutoMenor = 0;
		for(Integer cdproduto : cdproduto_unitvendasemdesconto.keySet()){
			Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
			BigDecimal mnvendaProduto = cdproduto_unitvendasemdesconto.get(cdproduto);//jah vem total x qt
			// The ratio is rounded to 2 decimals before it is multiplied by the product total, so
			// the shares can miss the requested amount. For example, 10 over a total of 300 gives
			// a ratio of 0.03, so products of 100 and 200 take 3.00 and 6.00, which leaves 1.00
			// for the correction after the loop.
			BigDecimal proporcao  = mnDesconto.divide(mnvendaSemDescontos,2 , BigDecimal.ROUND_HALF_EVEN).multiply(mnvendaProduto).setScale(2, BigDecimal.ROUND_HALF_EVEN);
			BigDecimal mnvendatotalprodliq = mnvendaProduto.subtract(proporcao).setScale(2, BigDecimal.ROUND_HALF_EVEN);
			
			BigDecimal qtprodutounit = cdproduto_qtprodutos.get(cdproduto);
			
			if(fgusaflex == 1 && cdvendedor != 0){
				// The flex row records this product's share as a debit; the remainder correction
				// after the loop does not rewrite these rows.
				addDescontoOuCreditoFlex(dbm, cdpedido, cdproduto, proporcao.negate().doubleValue());
			}
			
			BigDecimal descontoUnitario = proporcao.divide(qtprodutounit, 2 , BigDecimal.ROUND_HALF_EVEN);
			BigDecimal mnvendaatualproduto = cdproduto_unitdescnmaximo.get(cdproduto);
			BigDecimal mnvendaUnitariaLiq = mnvendaatualproduto.subtract(descontoUnitario).setScale(2, BigDecimal.ROUND_HALF_EVEN);
			
			// While the tracked net total is zero (on the first product, for example) the current
			// product is taken as the one that will absorb the remainder.
			if(menorDescontoLocalizado.compareTo(BigDecimal.ZERO) == 0 ){
				menorDescontoLocalizado = mnvendatotalprodliq;
				menorProdutVendaLiq = mnvendaUnitariaLiq;
				menorProdutUniVenda = qtprodutounit;
				menorCdproduto = proporcao;
				cdprodutoMenor = cdproduto;
			}
			
			// Keeps the product with the largest net total, which is the one that later absorbs
			// the rounding difference.
			if(mnvendatotalprodliq .compareTo(menorDescontoLocalizado) == 1){
				menorDescontoLocalizado = mnvendatotalprodliq;
				menorProdutVendaLiq = mnvendaUnitariaLiq;
				menorProdutUniVenda = qtprodutounit;
				menorCdproduto = proporcao;
				cdprodutoMenor = cdproduto;
			}
			

			map.put(MNVENDAUNIT, mnvendaUnitariaLiq);
			map.put(MNVENDATOTALPROD, mnvendatotalprodliq);
			map.put(MNDESCONTOTOTALPROD,proporcao);
			
			result.put(cdproduto, map);
			saldoDesconto = saldoDesconto.add(proporcao);
			
			// Under flex rules distribution stops once the accumulated discount reaches the
			// seller's credit, and any products not yet visited are left out of the result.
			if(fgusaflex == 1 && cdvendedor != 0){
				if(mncredflex <= saldoDesconto.doubleValue()){
					break;
				}
			}
			
		}
		
		// A negative difference means too little discount was assigned and a positive one means
		// too much; in both cases only the tracked product's entry is rewritten.
		BigDecimal mnDescontoSaldo = saldoDesconto.subtract(mnDesconto);
		if(mnDescontoSaldo.compareTo(BigDecimal.ZERO)==0){
			return result;
		}
		
		Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
		if(mnDescontoSaldo.compareTo(BigDecimal.ZERO)==-1){

			// The missing amount is added to the tracked product's discount and taken off its
			// totals. In the 300 example, the 200 product's discount goes from 6.00 to 7.00 and
			// its net total from 194.00 to 193.00.
			BigDecimal calc = mnDescontoSaldo.negate();
			
			BigDecimal mnvendalocalizado 		= menorCdproduto.add(calc).setScale(2, BigDecimal.ROUND_HALF_EVEN);
			BigDecimal mnVendaLocalzadoUnit 	= menorProdutVendaLiq;
			BigDecimal mnvendatotalprodliqnovo 	= menorDescontoLocalizado.subtract(calc).setScale(2, BigDecimal.ROUND_HALF_EVEN);
			
			mnVendaLocalzadoUnit = mnVendaLocalzadoUnit.subtract(calc.divide(menorProdutUniVenda,2,BigDecimal.ROUND_HALF_EVEN));
			
			map.put(MNVENDAUNIT, mnVendaLocalzadoUnit);
			map.put(MNVENDATOTALPROD, mnvendatotalprodliqnovo);
			map.put(MNDESCONTOTOTALPROD,mnvendalocalizado);
			
			result.put(cdprodutoMenor, map);
			
		}else{
			// Caps the excess at the tracked product's own discount, because the subtraction
			// leaves exactly that discount; this keeps its new discount from going below zero.
			if(menorCdproduto.compareTo(mnDescontoSaldo) == -1){
				mnDescontoSaldo = mnDescontoSaldo.subtract(mnDescontoSaldo.subtract(menorCdproduto)); 
			}
			
			BigDecimal descontoLocalizadoNovo = menorCdproduto.subtract(mnDescontoSaldo).setScale(2, BigDecimal.ROUND_HALF_EVEN);
			BigDecimal mnvendatotalprodliqnovo = menorDescontoLocalizado.add(mnDescontoSaldo).setScale(2, BigDecimal.ROUND_HALF_EVEN);
			BigDecimal unitariolocalizadoNovo = menorProdutVendaLiq.add(mnDescontoSaldo.divide(menorProdutUniVenda, 2,BigDecimal.ROUND_HALF_EVEN));
			
			map.put(MNVENDAUNIT, unitariolocalizadoNovo);
			map.put(MNVENDATOTALPROD, mnvendatotalprodliqnovo);
			map.put(MNDESCONTOTOTALPROD, descontoLocalizadoNovo);
			result.put(cdprodutoMenor, map);
			
		}
		
		return result;
	}

	
	/**
	 * MNVENDA from getProdutoValues, rounded up to 4 decimals, or zero when no map or value is
	 * available; the value includes any client margin recalculation.
	 */
	public BigDecimal getMnVendaProduto(DataBaseManager dbm, int cdproduto) {
		BigDecimal mnvenda = null;
		Map<String, BigDecimal> calculoProduto = getProdutoValues(dbm, cdproduto);
		
		if(calculoProduto != null){
			mnvenda = calculoProduto.get(Calculo.MNVENDA);
		}
		
		if (mnvenda != null) {
			return mnvenda.setScale(4, BigDecimal.ROUND_UP);
		} else {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Returns the first positive price found in this order: the client margin price (only when a
	 * client is set), the product price on the sub-table's parent table, the company cost row's
	 * sale price, and finally the computed MNVENDA. No sub-table adjustment is applied here. An
	 * error is logged and then falls through to the computed value.
	 */
	public Double getMnunitvendaorigXML(DataBaseManager dbm, int cdproduto, int cdsubtabela) {
		EntityManager itemEntity = new EntityManager(dbm);
		Cursor c = null;
		Cursor cc = null;
		Cursor ccc = null;

		try {
			// A return inside the try still runs the finally block, so all three cursors get
			// closed.
			if (cdcliente != 0) {
				c = itemEntity.getCursor(MargemCliente.TABELA, new String[] { MargemCliente.MNPRODUTO },
						MargemCliente.CDCLIENTE + "=" + cdcliente + " AND " + MargemCliente.CDPRODUTO + "=" + cdproduto
								+ " AND " + MargemCliente.CDEMPRESA + "=" + cdempresa);

				if (c.getCount() != 0) {
					c.moveToFirst();
					double mn = c.getDouble(0);
					if (mn > 0) {
						return mn;
					}
				}
			}

			if (cdsubtabela != 0) {
				cc = itemEntity.getCursor(TabPrecoProd.TABELA,
						new String[] { TabPrecoProd.MNPRODUTO },
						TabPrecoProd.CDTABELA + "= (" + "SELECT ST." + TabPrecoSub.CDTABELA + " FROM "
								+ TabPrecoSub.TABELA + " ST " + "WHERE ST." + TabPrecoSub.CODIGO + "="
								+ cdsubtabela + ")" + " AND " + TabPrecoProd.CDPRODUTO + "=" + cdproduto);

				if (cc.getCount() != 0) {
					cc.moveToFirst();
					double mn = cc.getDouble(0);
					if (mn > 0) {
						return mn;
					}
				}
			}

			ccc = itemEntity.getCursor(ProdCustoDesp.TABELA, new String[] { ProdCustoDesp.MNVENDA },
					ProdCustoDesp.CDPRODUTO + "=" + cdproduto + " AND " + ProdCustoDesp.CDEMPRESA + "=" + cdempresa);
			if (ccc.getCount() != 0) {
				ccc.moveToFirst();
				double mn = ccc.getDouble(0);
				if (mn > 0) {
					return mn;
				}
			}

		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			dbm.closeCursor(c);
			dbm.closeCursor(cc);
			dbm.closeCursor(ccc);
		}

		Map<String, BigDecimal> calculoProduto = getProdutoValues(dbm, cdproduto);
		if (calculoProduto != null) {
			// When the zero-filled default map from getProdutoValues is returned, this gives 0.0.
			return calculoProduto.get(Calculo.MNVENDA).doubleValue();
		}
		return 0.0;
	}

	/**
	 * Uses the same source order as getMnunitvendaorigXML but returns BigDecimal values. The
	 * margin price is returned as is, while the table price and the cost-row price go through
	 * aplicarAjusteDaSubTabelaDePreco. When no source is positive, the fallback is
	 * getMnVendaProduto.
	 */
	public BigDecimal getMnunitvendaorig(DataBaseManager dbm, int cdproduto, int cdsubtabela) {
		EntityManager itemEntity = new EntityManager(dbm);
		Cursor c = null;
		Cursor cc = null;
		Cursor ccc = null;
		try {
			if (cdcliente != 0) {
				c = itemEntity.getCursor(MargemCliente.TABELA, new String[] { MargemCliente.MNPRODUTO },
						MargemCliente.CDCLIENTE + "=" + cdcliente + " AND " + MargemCliente.CDPRODUTO + "=" + cdproduto
								+ " AND " + MargemCliente.CDEMPRESA + "=" + cdempresa);

				if (c.getCount() != 0) {
					c.moveToFirst();
					double mn = c.getDouble(0);
					if (mn > 0) {
						// Building the value from the double's string keeps its short decimal
						// form, such as 12.3, instead of its exact binary expansion.
						return new BigDecimal(String.valueOf(mn));
					}
				}
			}

			if (cdsubtabela != 0) {
				cc = itemEntity.getCursor(TabPrecoProd.TABELA,
						new String[] { TabPrecoProd.MNPRODUTO },
						TabPrecoProd.CDTABELA + "= (" + "SELECT ST." + TabPrecoSub.CDTABELA + " FROM "
								+ TabPrecoSub.TABELA + " ST " + "WHERE ST." + TabPrecoSub.CODIGO + "="
								+ cdsubtabela + ")" + " AND " + TabPrecoProd.CDPRODUTO + "=" + cdproduto);

				if (cc.getCount() != 0) {
					cc.moveToFirst();
					double mn = cc.getDouble(0);
					if (mn > 0) {
						BigDecimal preco = new BigDecimal(String.valueOf(mn));

						TabPrecoSub tabPrecoSub = new TabPrecoSub();
						TabPreco tabPreco;
						// When either bean lookup fails, the table price is returned without the
						// sub-table adjustment.
						if (tabPrecoSub.findById(cdsubtabela)) {
							tabPreco = new TabPreco();
							if (tabPreco.findById(tabPrecoSub.getCdtabela())) {
								// tabela promocional (fgtipo 2) nao recebe o ajuste da subtabela
								if (tabPreco.getFgtipo() != 2) {
									preco = aplicarAjusteDaSubTabelaDePreco(dbm, cdsubtabela, cdproduto, true, preco);
								}
							}
						}

						return preco;
					}
				}
			}

			ccc = itemEntity.getCursor(ProdCustoDesp.TABELA, new String[] { ProdCustoDesp.MNVENDA },
					ProdCustoDesp.CDPRODUTO + "=" + cdproduto + " AND " + ProdCustoDesp.CDEMPRESA + "=" + cdempresa);
			if (ccc.getCount() != 0) {
				ccc.moveToFirst();
				double mn = ccc.getDouble(0);
				if (mn > 0) {
					// With cdsubtabela 0, or when the product is margin-priced, the adjustment
					// returns the cost-row price unchanged.
					BigDecimal preco = aplicarAjusteDaSubTabelaDePreco(dbm, cdsubtabela, cdproduto, true, new BigDecimal(String.valueOf(mn)));
					return preco;
				}
			}

		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			dbm.closeCursor(c);
			dbm.closeCursor(cc);
			dbm.closeCursor(ccc);
		}
		return getMnVendaProduto(dbm, cdproduto);
	}

	/**
	 * Without a computed price this only writes tax values into produtoValues and returns null.
	 */
	public BigDecimal[] aplicaTributacoes(DataBaseManager dbm, int cdproduto, Map<String, BigDecimal> produtoValues) {
		return aplicaTributacoes(dbm, cdproduto, produtoValues, null);
	}

	/**
	 * Needs a nonzero client state. It reads the product NCM and the state's internal ICMS rate,
	 * adds IPI from the company NCM configuration, and adds MVA and ICMS values from Ncmaliq via
	 * calculaICMSST. produtoValues is modified in place, so a map that came straight from the
	 * cache keeps the added keys. The return value is non-null only when mnvendaCalculado is given
	 * and an Ncmaliq row exists, and it holds the same five values computed for that price.
	 */
	public BigDecimal[] aplicaTributacoes(DataBaseManager dbm, int cdproduto, Map<String, BigDecimal> produtoValues,
			BigDecimal mnvendaCalculado) {

		int cdcondicaoncm = 0;
		BigDecimal vlicmsint = BigDecimal.ZERO;
		BigDecimal vlaliqredbsicmsst = BigDecimal.ZERO;
		BigDecimal vlaliqredicmsst = BigDecimal.ZERO;
		BigDecimal vlaliqredicms = BigDecimal.ZERO;
		int fgregraredmvaclisn = 0;
		BigDecimal vlsubtribmva = BigDecimal.ZERO;
		BigDecimal mnvenda = produtoValues.get(MNVENDA);
		BigDecimal mnvendaAux = mnvendaCalculado;
		BigDecimal vlaliqipi = BigDecimal.ZERO;
		BigDecimal mnipi = BigDecimal.ZERO;
		BigDecimal mnipiAux = BigDecimal.ZERO;
		Cursor cProd = null;
		Cursor cEst = null;
		Cursor cIPI = null;
		Cursor cMVA = null;

		SQLiteDatabase sqlr = dbm.getReadableDatabase();
		try {
			sqlr.beginTransaction();

			if (cdestadoCliente != 0) {
				cProd = sqlr.query(Produto.TABELA, new String[] { Produto.CDNCM }, Produto.CODIGO + "=" + cdproduto,
						null, null, null, null);
				if (cProd.getCount() != 0) {
					cProd.moveToFirst();
					cdcondicaoncm = cProd.getInt(0);
				}

				cEst = sqlr.query(Estado.TABELA, new String[] { Estado.VLICMSINT },
						Estado.CODIGO + "=" + cdestadoCliente, null, null, null, null);
				if (cEst.getCount() != 0) {
					cEst.moveToFirst();
					vlicmsint = BigDecimal.valueOf(cEst.getDouble(0));
				}

				// aplicação do ipi
				if (cdcondicaoncm != 0 && cdempresa != 0) {
					cIPI = sqlr.query(NcmCfg.TABELA, new String[] { NcmCfg.VLALIQIPI },
							NcmCfg.CDEMPRESA + "=" + cdempresa + " AND " + NcmCfg.CDNCM + "=" + cdcondicaoncm, null,
							null, null, null);
					if (cIPI.getCount() != 0) {
						cIPI.moveToFirst();
						vlaliqipi = new BigDecimal(cIPI.getDouble(0));
						mnipi = mnvenda.multiply(vlaliqipi).divide(new BigDecimal(100));
						if (mnvendaCalculado != null) {
							mnipiAux = mnvendaCalculado.multiply(vlaliqipi).divide(new BigDecimal(100));
						}
						produtoValues.put(VLALIQIPI, vlaliqipi.setScale(4, BigDecimal.ROUND_UP));
						produtoValues.put(MNALIQIPI, mnipi.setScale(4, BigDecimal.ROUND_UP));
					}
				}

				// aplicação do mva e outros
				if (cdcondicaoncm != 0 && vlicmsint.compareTo(BigDecimal.ZERO) != 0) {
					cMVA = sqlr.query(Ncmaliq.TABELA,
							new String[] { Ncmaliq.VLSUBTRIBMVA, Ncmaliq.VLALIQREDBSICMSST, Ncmaliq.VLALIQREDICMSST,
									Ncmaliq.VLALIQREDICMS, Ncmaliq.FGREGRAREDMVACLISN },
							Ncmaliq.CDEMPRESA + "=" + cdempresa + " AND " + Ncmaliq.CDESTADO + "=" + cdestadoCliente
									+ " AND " + Ncmaliq.CDNCM + "=" + cdcondicaoncm,
							null, null, null, null);

					// When there is no row for the client's state, the first row for the company
					// and NCM in any state is used instead.
					if (cMVA.getCount() == 0) {
						dbm.closeCursor(cMVA);

						cMVA = sqlr.query(Ncmaliq.TABELA,
								new String[] { Ncmaliq.VLSUBTRIBMVA, Ncmaliq.VLALIQREDBSICMSST, Ncmaliq.VLALIQREDICMSST,
										Ncmaliq.VLALIQREDICMS, Ncmaliq.FGREGRAREDMVACLISN },
								Ncmaliq.CDEMPRESA + "=" + cdempresa + " AND " + Ncmaliq.CDNCM + "=" + cdcondicaoncm,
								null, null, null, null);

					}

					if (cMVA.getCount() != 0) {
						cMVA.moveToFirst();
						vlsubtribmva = BigDecimal.valueOf(cMVA.getDouble(0));
						vlaliqredbsicmsst = BigDecimal.valueOf(cMVA.getDouble(1));
						vlaliqredicmsst = BigDecimal.valueOf(cMVA.getDouble(2));
						vlaliqredicms = BigDecimal.valueOf(cMVA.getDouble(3));
						fgregraredmvaclisn = cMVA.getInt(4);

						produtoValues.put(VLSUBTRIBMVA, vlsubtribmva.setScale(4, BigDecimal.ROUND_UP));
						produtoValues.put(VLALIQREDBSICMSST, vlaliqredbsicmsst.setScale(4, BigDecimal.ROUND_UP));
						produtoValues.put(VLALIQREDICMSST, vlaliqredicmsst.setScale(4, BigDecimal.ROUND_UP));
						produtoValues.put(VLALIQREDICMS, vlaliqredicms.setScale(4, BigDecimal.ROUND_UP));

						BigDecimal[] mns = calculaICMSST(produtoValues.get(MNVENDA), vlaliqredicms, vlsubtribmva, mnipi,
								fgregraredmvaclisn, vlaliqredicmsst);

						if (mns != null) {
							produtoValues.put(MNVENDATRIBUTADO, mns[0]);
							produtoValues.put(MVA, mns[1]);
							produtoValues.put(MNICMS, mns[2]);
							produtoValues.put(MNICMSST, mns[3]);
							produtoValues.put(MNALIQIPI, mns[4]);
						}

						if (mnvendaCalculado != null) {
							BigDecimal[] mns2 = calculaICMSST(mnvendaAux, vlaliqredicms, vlsubtribmva, mnipiAux,
									fgregraredmvaclisn, vlaliqredicmsst);
							// Marked successful before the early return because the finally block
							// still ends the transaction.
							sqlr.setTransactionSuccessful();
							return mns2;
						}
					}
				}
			}
			sqlr.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			dbm.closeCursor(cProd);
			dbm.closeCursor(cIPI);
			dbm.closeCursor(cEst);
			dbm.closeCursor(cMVA);
			dbm.endTransaction(sqlr);

		}
		return null;
	}

	/**
	 * Applies a fixed 12% to the unit price plus freight, at 2 decimals; for example, 100 with 5
	 * of freight gives 12.60.
	 */
	public BigDecimal getICMS(DataBaseManager dbm, PedidoProd pedidoProd, BigDecimal mnfrete) {
		BigDecimal valorVenda = new BigDecimal(pedidoProd.getMnunitvenda()).add(mnfrete);

		BigDecimal taxa = new BigDecimal(12);
		return valorVenda.multiply(taxa).divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
	}

	/**
	 * Rate 0.65% when empresaFgsimples is 2 and 1.65% when it is 3, on the unit price plus
	 * freight; for example, a base of 200 at 1.65% gives 3.30. The double literal gives the rate's
	 * exact binary value, and the 2-decimal rounding absorbs the difference.
	 */
	public BigDecimal getPIS(DataBaseManager dbm, PedidoProd pedidoProd, BigDecimal mnfrete) {
		BigDecimal valorVenda = new BigDecimal(pedidoProd.getMnunitvenda()).add(mnfrete);

		BigDecimal taxa = BigDecimal.ZERO;
		if (empresaFgsimples == 2) {
			taxa = new BigDecimal(0.65);
		} else if (empresaFgsimples == 3) {
			taxa = new BigDecimal(1.65);
		}
		return valorVenda.multiply(taxa).divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
	}

	/**
	 * Rate 3% when empresaFgsimples is 2 and 7.6% when it is 3; for example, a base of 200 at 7.6%
	 * gives 15.20.
	 */
	public BigDecimal getCOFINS(DataBaseManager dbm, PedidoProd pedidoProd, BigDecimal mnfrete) {
		BigDecimal valorVenda = new BigDecimal(pedidoProd.getMnunitvenda()).add(mnfrete);

		BigDecimal taxa = BigDecimal.ZERO;
		if (empresaFgsimples == 2) {
			taxa = new BigDecimal(3);
		} else if (empresaFgsimples == 3) {
			taxa = new BigDecimal(7.6);

		}
		return valorVenda.multiply(taxa).divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
	}

	/**
	 * Returns { price with ST and IPI, MVA factor, ICMS, ICMS-ST, IPI }. With a nonzero MVA, the
	 * factor is 1 + MVA/100, the ST base is (price + IPI) × factor, and ICMS-ST is base × ST
	 * rate/100 minus price × ICMS rate/100. For example, price 100, IPI 10, MVA 40, ICMS 12% and
	 * ST 18% give a base of 154, ST of 27.72 − 12 = 15.72 and a price of 125.72. With a zero MVA,
	 * the factor and ICMS-ST are zero and the price is returned without IPI.
	 */
	private BigDecimal[] calculaICMSST(BigDecimal mnvenda, BigDecimal vlaliqredicms, BigDecimal vlsubtribmva,
			BigDecimal mnipi, int fgregraredmvaclisn, BigDecimal vlaliqredicmsst) {
		BigDecimal mvaCalc;
		BigDecimal mnicms;
		BigDecimal mnicmsst;

		mnicms = mnvenda.multiply(vlaliqredicms).divide(new BigDecimal(100)).setScale(4, BigDecimal.ROUND_UP);
		mnicmsst = BigDecimal.ZERO;

		//caso fgregra seja 1 e o cliente seja simples nacional entao vlsubtribmva = ( vlsubtribmva * 0,3 )
		if( fgregraredmvaclisn == 1 && fgsimplesnacional == 1 ){
			// The 30% cut depends on the client flag loaded by init as well as the row's rule
			// flag; for example, an MVA of 40 becomes 12.
			vlsubtribmva = vlsubtribmva.multiply(new BigDecimal(0.3));
		}
		
		if (BigDecimal.ZERO.compareTo(vlsubtribmva) != 0) {
			mvaCalc = vlsubtribmva.divide(new BigDecimal(100)).add(BigDecimal.ONE);
			BigDecimal stremplusmva = mnvenda.add(mnipi);
			BigDecimal stcalculada = stremplusmva.multiply(mvaCalc);
			BigDecimal stcalculadamaissubtrib = stcalculada.multiply(vlaliqredicmsst).divide(new BigDecimal(100));
			mnicmsst = stcalculadamaissubtrib.subtract(mnvenda.multiply(vlaliqredicms).divide(new BigDecimal(100)));
			mnvenda = mnvenda.add(mnicmsst);
			mnvenda = mnvenda.add(mnipi);
		} else {
			mvaCalc = BigDecimal.ZERO;
		}

		return new BigDecimal[] { mnvenda, mvaCalc.setScale(4, BigDecimal.ROUND_UP),
				mnicms.setScale(4, BigDecimal.ROUND_UP), mnicmsst.setScale(4, BigDecimal.ROUND_UP),
				mnipi.setScale(4, BigDecimal.ROUND_UP) };
	}

	/**
	 * The price from getMnVendaProduto minus the cached MNDESCONTO, applied only when the product
	 * is cached for the current company, rounded up to 4 decimals.
	 */
	public BigDecimal getMnVendaTodosDescontos(DataBaseManager dbm, int cdproduto) {

		BigDecimal mnVendaProduto = getMnVendaProduto(dbm, cdproduto);

		if (cdempresa_produtos.containsKey(cdempresa)) {
			HashMap<Integer, HashMap<String, BigDecimal>> produtosEmpresaHash = cdempresa_produtos.get(cdempresa);
			if (produtosEmpresaHash.containsKey(cdproduto)) {
				BigDecimal mnDesconto = produtosEmpresaHash.get(cdproduto).get(MNDESCONTO);
				mnVendaProduto = mnVendaProduto.subtract(mnDesconto);
			}
		}

		return mnVendaProduto.setScale(4, BigDecimal.ROUND_UP);
	}

	/**
	 * Bypasses the cache while the current database name differs from the one recorded by the last
	 * completed getProdutoValuesALL.
	 */
	public Map<String, BigDecimal> getProdutoValues(DataBaseManager dbm, int cdproduto) {
		return getProdutoValues(dbm, cdproduto, (!DataBaseManager.DATABASE_NAME.equals(dbname)));
	}

	/**
	 * When the cache is used and it holds both a client margin entry and a product entry, the
	 * values are recomputed from the margin's cost and price plus the cached authorised prices. A
	 * product entry alone is returned as the cache's own map object. Otherwise the product and
	 * cost join is queried for the current company. A found row is cached, a missing row yields
	 * zeros that are not cached, and company 0 yields a zero-filled map. Any margin entry is then
	 * applied on top.
	 */
	public Map<String, BigDecimal> getProdutoValues(DataBaseManager dbm, int cdproduto, boolean ignorarCache) {

		Map<String, BigDecimal> calculoMargemCliente = null;
		int origemProduto = MARGEM_CLIENTE;
		if (!ignorarCache) {

			if (cdempresa_produtosMargemCliente.containsKey(cdempresa)) {
				HashMap<Integer, HashMap<String, BigDecimal>> produtosEmpresaHash = cdempresa_produtosMargemCliente.get(cdempresa);
				if (produtosEmpresaHash.containsKey(cdproduto)) {
					calculoMargemCliente = produtosEmpresaHash.get(cdproduto);
				}
			}

			if (cdempresa_produtos.containsKey(cdempresa)) {
				HashMap<Integer, HashMap<String, BigDecimal>> produtosEmpresaHash = cdempresa_produtos.get(cdempresa);
				Map<String, BigDecimal> calculo = null;
				if (produtosEmpresaHash.containsKey(cdproduto)) {
					calculo = produtosEmpresaHash.get(cdproduto);
				}

				if (calculoMargemCliente != null && calculo != null) {
					BigDecimal custo = calculoMargemCliente.get(MNCUSTO);
					BigDecimal mnvendaMargem = calculoMargemCliente.get(MNVENDA);
					BigDecimal vlDescontoMax = calculoMargemCliente.get(VLDESCONTO);
					BigDecimal qte = calculo.get(QTE);

					BigDecimal mnVendaAut = calculo.get(MNVENDACOMAUT);
					BigDecimal mnVendaSemAut = calculo.get(MNVENDASEMAUT);
					// The margin map's VLDESCONTO is always zero (see init), so the discount
					// becomes the margin price minus the cached MNVENDACOMAUT when that value is
					// nonzero, and zero otherwise.
					return calcularProdutos(custo, mnvendaMargem, mnVendaAut, vlDescontoMax, qte, mnVendaSemAut);

				} else {
					if (calculo != null) {
						return calculo;
					}
				}
			}
		}

		SQLiteDatabase sqlr = dbm.getReadableDatabase();
		Cursor cProd = null;
		Cursor cProdMargemCliente = null;

		// bigdecimal normais
		BigDecimal mncusto = null;
		BigDecimal mnvenda = null;
		BigDecimal vlmaximodesconto = null;
		BigDecimal qtprodutos = null;
		BigDecimal mnVendaAutorizadoDiretor = null;
		BigDecimal mnVendaAutorizadoGerente = null;

		// bigdecimal da margem do cliente
		BigDecimal custoflex = null;
		BigDecimal vlmaximodescontoflex = null;
		BigDecimal mnvendaflex = null;
		BigDecimal qteflex = null;

		HashMap<String, BigDecimal> retorno = null;
		try {

			if (!sqlr.isOpen() || sqlr == null) {
				return null;
			}

			sqlr.beginTransaction();

			if (cdempresa != 0) {
				cProd = sqlr.query(ProdCustoDesp.TABELA+" PCD "+"INNER JOIN "+Produto.TABELA+" P ON PCD."+ProdCustoDesp.CDPRODUTO+"=P."+Produto.CODIGO,
						new String[] { "PCD."+ProdCustoDesp.MNCUSTO, "PCD."+ProdCustoDesp.VLMAXDESCONTO, "PCD."+ProdCustoDesp.MNVENDA, "P."+Produto.QTESTOQUE ,"PCD."+ProdCustoDesp.MNVENDASEMAUT,
								"PCD."+ProdCustoDesp.MNVENDACOMAUT },
								"PCD."+ProdCustoDesp.CDEMPRESA + "=" + cdempresa + " AND PCD."+ProdCustoDesp.CDPRODUTO + "=" + cdproduto , null, null, null, null);

				if (cProd.getCount() != 0) {
					// Only a found row marks the result as a product price, and only a product
					// price is stored in the cache below.
					origemProduto = PRECO_PRODUTO;
					cProd.moveToFirst();
					mncusto = BigDecimal.valueOf(cProd.getDouble(0));
					vlmaximodesconto = BigDecimal.valueOf(cProd.getDouble(1));
					mnvenda = BigDecimal.valueOf(cProd.getDouble(2));
					qtprodutos = BigDecimal.valueOf(cProd.getDouble(3));
					mnVendaAutorizadoGerente = BigDecimal.valueOf(cProd.getDouble(4));
					mnVendaAutorizadoDiretor = BigDecimal.valueOf(cProd.getDouble(5));

				}
			}

			// These values stay null only when no row was found or the company is 0, and they are
			// replaced by zero so calcularProdutos gets no nulls.
			if(mncusto == null){
				mncusto = BigDecimal.ZERO;
			}

			if(mnvenda == null){
				mnvenda = BigDecimal.ZERO;
			}

			if(vlmaximodesconto == null){
				vlmaximodesconto = BigDecimal.ZERO;
			}

			if(qtprodutos == null){
				qtprodutos = BigDecimal.ZERO;
			}

			if(mnVendaAutorizadoDiretor == null){
				mnVendaAutorizadoDiretor = BigDecimal.ZERO;
			}

			if(mnVendaAutorizadoGerente == null){
				mnVendaAutorizadoGerente = BigDecimal.ZERO;
			}


			if(cdempresa != 0){
				// Arguments are passed by position: the value read from MNVENDACOMAUT goes third,
				// the VLMAXDESCONTO percentage fourth and MNVENDASEMAUT sixth, and
				// calcularProdutos stores them under the keys that match these columns.
				retorno = calcularProdutos(mncusto, mnvenda, mnVendaAutorizadoDiretor, vlmaximodesconto, qtprodutos, mnVendaAutorizadoGerente);
			}

			sqlr.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			dbm.closeCursor(cProd);
			dbm.closeCursor(cProdMargemCliente);
			dbm.endTransaction(sqlr);
		}

		if (retorno != null && cdempresa != 0) {
			if (origemProduto == PRECO_PRODUTO) {
				if (!cdempresa_produtos.containsKey(cdempresa)) {
					cdempresa_produtos.put(cdempresa, new HashMap<Integer, HashMap<String, BigDecimal>>());
				}
				HashMap<Integer, HashMap<String, BigDecimal>> produtosEmpresaHash = cdempresa_produtos.get(cdempresa);
				produtosEmpresaHash.put(cdproduto, retorno);
				cdempresa_produtos.put(cdempresa, produtosEmpresaHash);
			}

		} else {
			// The default map carries every key the other methods read, so callers see zeros
			// instead of missing keys.
			retorno = new HashMap<String, BigDecimal>();
			retorno.put(MNCUSTO, BigDecimal.ZERO);
			retorno.put(MNVENDA, BigDecimal.ZERO);
			retorno.put(MNDESCONTO, BigDecimal.ZERO);
			retorno.put(VLDESCONTO, BigDecimal.ZERO);
			retorno.put(QTE, BigDecimal.ZERO);
			retorno.put(MNVENDACOMAUT, BigDecimal.ZERO);
			retorno.put(MNVENDASEMAUT, BigDecimal.ZERO);
		}

		/**
		 * aplica a margem do cliente se existir
		 */
		if (calculoMargemCliente != null) {
			custoflex = calculoMargemCliente.get(MNCUSTO);
			vlmaximodescontoflex = calculoMargemCliente.get(VLDESCONTO);
			mnvendaflex = calculoMargemCliente.get(MNVENDA);
			qteflex = retorno.get(QTE);

			// Keeps the stock quantity and authorised prices from the product result and replaces
			// cost, price and discount with the margin values.
			retorno = calcularProdutos(custoflex, mnvendaflex, retorno.get(MNVENDACOMAUT), vlmaximodescontoflex, qteflex, retorno.get(MNVENDASEMAUT));
		}

		return retorno;
	}

	/**
	 * Logs one map entry: a missing key is logged as 0 and a null value as "nulo".
	 */
	private void debugValorMap(Map<String, BigDecimal> retorno, String key) {
		BigDecimal v = null;
		if (retorno.containsKey(key)) {
			v = retorno.get(key);
			if (v != null) {
				Log.d(TAG, key + ": " + v.toString());
			} else {
				Log.d(TAG, key + ": nulo");
			}
		} else {
			Log.d(TAG, key + ": 0");
		}
	}

	/**
	 * Stores the inputs at 4 decimals under MNCUSTO, MNVENDA, VLDESCONTO (fourth argument), QTE,
	 * MNVENDACOMAUT (third) and MNVENDASEMAUT (sixth). MNDESCONTO is mnvenda × fourth/100 when the
	 * third argument is zero, and mnvenda − third otherwise. For example, price 100 with a third
	 * of 0 and a fourth of 10 gives 10.0000, and with a third of 85 it gives 15.0000.
	 */
	private HashMap<String, BigDecimal> calcularProdutos(BigDecimal mncusto, BigDecimal mnvenda, BigDecimal vlmaximodesconto, BigDecimal vlmaximodescontoflex, BigDecimal qtprodutos, BigDecimal flexSaldo) {
		HashMap<String, BigDecimal> retorno = new HashMap<String, BigDecimal>();
		BigDecimal divisor = new BigDecimal(100);
		retorno.put(MNCUSTO, mncusto.setScale(4, BigDecimal.ROUND_UP));
		retorno.put(MNVENDA, mnvenda.setScale(4, BigDecimal.ROUND_UP));
		BigDecimal mndesconto = BigDecimal.ZERO;//aux de desconto valor

		if(vlmaximodesconto.compareTo(BigDecimal.ZERO)==0){
			mndesconto = mnvenda.multiply(vlmaximodescontoflex).divide(divisor);
		}else{
			mndesconto = mnvenda.subtract(vlmaximodesconto.setScale(4, BigDecimal.ROUND_UP));
		}
		retorno.put(MNDESCONTO,mndesconto.setScale(4, BigDecimal.ROUND_UP));
		retorno.put(VLDESCONTO , vlmaximodescontoflex.setScale(4, BigDecimal.ROUND_UP));
		qtprodutos = qtprodutos == null ? BigDecimal.ZERO : qtprodutos;
		retorno.put(QTE, qtprodutos.setScale(4, BigDecimal.ROUND_UP));
		retorno.put(MNVENDACOMAUT, vlmaximodesconto.setScale(4, BigDecimal.ROUND_UP));
		retorno.put(MNVENDASEMAUT, flexSaldo.setScale(4, BigDecimal.ROUND_UP));
		return retorno;
	}

	/**
	 * Reads FGPERMITEUSOFLEX from the parent table of the sub-table; when the sub-table is not
	 * found or an error is logged, it returns 1.
	 */
	public int getTabelaFgpermiteUsoFlexFindBySubTabela(DataBaseManager dbm, int cdsubtabela) {
		EntityManager itemEntity = new EntityManager(dbm);
		Cursor c = null;
		try {
			c = itemEntity.getCursor(true,
					TabPreco.TABELA + " T " + "INNER JOIN " + TabPrecoSub.TABELA + " ST ON ST."
							+ TabPrecoSub.CDTABELA + " = T." + TabPreco.CODIGO,
					new String[] { "T." + TabPreco.FGPERMITEUSOFLEX },
					"ST." + TabPrecoSub.CODIGO + "=" + cdsubtabela);
			if (c.getCount() != 0) {
				c.moveToFirst();
				return c.getInt(0);
			}
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			dbm.closeCursor(c);
		}
		return 1;
	}
	

	/**
	 * Counts cached company/product pairs, so a product cached under two companies counts twice,
	 * unlike totalDeProdutosNoBanco, which counts active products once.
	 */
	public int totalProdutosCalculado() {
		int totalProdutos = 0;
		Iterator<Integer> iterator = cdempresa_produtos.keySet().iterator();
		while (iterator.hasNext()) {
			int cdempresa = iterator.next();

			HashMap<Integer, HashMap<String, BigDecimal>> hprodutos = cdempresa_produtos.get(cdempresa);
			totalProdutos += hprodutos.size();
		}
		return totalProdutos;
	}

	/**
	 * Counts products with ATIVO = 1, and returns 0 on an error.
	 */
	public int totalDeProdutosNoBanco(DataBaseManager dbm) {
		EntityManager itemEntity = new EntityManager(dbm);
		Cursor c = null;
		try {
			c = itemEntity.getCursor(Produto.TABELA,new String[] {"count(*)"}, Produto.ATIVO +" = 1");
			if (c.getCount() != 0) {
				c.moveToFirst();
				return c.getInt(0);
			}
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		}finally {
			dbm.closeCursor(c);
		}
		return 0;
	}

	/**
	 * Instances are created here through getInstance; later getInstance calls re-run init on the
	 * same object.
	 */
	private Calculo(DataBaseManager dbm, int cdcliente, int cdempresa, int cdcondicaopgto) {
		init(dbm, cdcliente, cdempresa, cdcondicaopgto, 0);
	}

	private Calculo(DataBaseManager dbm, int cdcliente, int cdempresa, int cdcondicaopgto, int cdestadoCliente) {
		init(dbm, cdcliente, cdempresa, cdcondicaopgto, cdestadoCliente);
	}

	/**
	 * Receives integer progress from 0 to 100 while getProdutoValuesALL walks its query.
	 */
	public interface ProgressoCalculo {
		public void setProgresso(int progresso);
	}

	public void setProgressoCalculo(ProgressoCalculo progressoCalculo) {
		this.progressoCalculo = progressoCalculo;
	}

	/**
	 * Rebuilds the product cache from every product and cost row, ordered by NRORDEMAPRESENTA.
	 * Rows with ATIVO 1 are computed and cached, other rows are removed from the cache, and at the
	 * end products that did not come back for a company seen in the query are dropped. If the
	 * database name changes or the database closes during the loop, it returns without recording
	 * dbname, so getProdutoValues keeps bypassing the cache. It is synchronized so that two
	 * rebuilds cannot run at the same time on the shared instance.
	 */
	public synchronized void getProdutoValuesALL(DataBaseManager dbm) {
		String dbaux = DataBaseManager.DATABASE_NAME;
		Cursor c = null;
		SQLiteDatabase sqlr = null;
		// a transacao so fica aberta enquanto a consulta e lida
		boolean encerrarTransacao = true;

		try {
			sqlr = dbm.getReadableDatabase();
			if (!sqlr.isOpen() || sqlr == null) {
				return;
			}
			sqlr.beginTransaction();
			c = sqlr.query(true, Produto.TABELA+" P "+"INNER JOIN "+ProdCustoDesp.TABELA+" PCD ON P."+Produto.CODIGO+"=PCD."+ProdCustoDesp.CDPRODUTO,
					new String[] { "PCD."+ProdCustoDesp.MNCUSTO, "PCD."+ProdCustoDesp.VLMAXDESCONTO, "PCD."+ProdCustoDesp.MNVENDA,
							"P."+Produto.QTESTOQUE, "PCD."+ProdCustoDesp.MNVENDASEMAUT, "PCD."+ProdCustoDesp.MNVENDACOMAUT, "P."+Produto.CODIGO,
							"P."+Produto.ATIVO, "PCD."+ProdCustoDesp.CDEMPRESA },
					null, null, null, null, "P."+Produto.NRORDEMAPRESENTA, null);

			int total = c.getCount();
			sqlr.setTransactionSuccessful();
			// The transaction is ended as soon as the count is known, so the long loop reads the
			// cursor outside it; clearing the flag stops the finally block from ending it a second
			// time.
			dbm.endTransaction(sqlr);
			encerrarTransacao = false;

			if (total != 0) {
				c.moveToFirst();
				if(progressoCalculo != null){
					progressoCalculo.setProgresso(0);
				}
				int i = 0;
				int contador = 0;

				Map<Integer , ArrayList<Integer>> empresa_cdprodutos = new HashMap<Integer, ArrayList<Integer>>();
				HashMap<Integer, HashMap<String, BigDecimal>> map = null;

				HashMap<String, BigDecimal> produtos = null;
				int cdempresa = 0;
				int cdproduto = 0;

				BigDecimal mncusto;
				BigDecimal vlmaximodesconto;
				BigDecimal mnvendaliq;
				BigDecimal qtprodutosb;
				BigDecimal mnVendaAutorizadoDiretor;
				BigDecimal mnVendaAutorizadoGerente;


				atualizaCalculo: while (true) {
					// banco trocado ou fechado: interrompe sem marcar o calculo como atualizado
					if (!DataBaseManager.DATABASE_NAME.equals(dbaux) || !sqlr.isOpen()) {
						if(progressoCalculo != null){
							progressoCalculo.setProgresso(0);
						}
						return;
					}
					cdempresa = c.getInt(8);
					cdproduto = c.getInt(6);
					// Column 7 is ATIVO, so this holds the active flag and not a counter.
					contador = c.getInt(7);

					if (!cdempresa_produtos.containsKey(cdempresa)) {
						cdempresa_produtos.put(cdempresa, new HashMap<Integer, HashMap<String, BigDecimal>>());
					}

					if (!empresa_cdprodutos.containsKey(cdempresa)){
						empresa_cdprodutos.put(cdempresa, new ArrayList<Integer>());
					}

					ArrayList<Integer> listaProdutos = empresa_cdprodutos.get(cdempresa);
					map = cdempresa_produtos.get(cdempresa);

					// Only active rows are computed and listed for the company; an inactive row
					// removes any earlier cache entry for that product.
					if (contador == 1) {

						mncusto = BigDecimal.valueOf(c.getDouble(0));
						vlmaximodesconto = BigDecimal.valueOf(c.getDouble(1));
						mnvendaliq = BigDecimal.valueOf(c.getDouble(2));
						qtprodutosb = BigDecimal.valueOf(c.getDouble(3));
						mnVendaAutorizadoGerente = BigDecimal.valueOf(c.getDouble(4));
						mnVendaAutorizadoDiretor = BigDecimal.valueOf(c.getDouble(5));

						if(mncusto == null) { mncusto = BigDecimal.ZERO; }
						if(vlmaximodesconto == null) { vlmaximodesconto = BigDecimal.ZERO; }
						if(mnvendaliq == null) { mnvendaliq = BigDecimal.ZERO; }
						if(qtprodutosb == null) { qtprodutosb = BigDecimal.ZERO; }
						if(mnVendaAutorizadoGerente == null) { mnVendaAutorizadoGerente = BigDecimal.ZERO; }
						if(mnVendaAutorizadoDiretor == null) { mnVendaAutorizadoDiretor = BigDecimal.ZERO; }

						produtos = calcularProdutos(mncusto, mnvendaliq, mnVendaAutorizadoDiretor, vlmaximodesconto, qtprodutosb, mnVendaAutorizadoGerente);

						if (produtos != null) {
							map.put(cdproduto, produtos);
							cdempresa_produtos.put(cdempresa, map);
							listaProdutos.add(cdproduto);
							empresa_cdprodutos.put(cdempresa, listaProdutos);
						}

					} else {
						if(map.containsKey(cdproduto)){
							map.remove(cdproduto);
						}
					}

					i++;
					if(progressoCalculo != null){
						// Integer division truncates; with 3 rows the steps are 33, 66 and 100.
						int progresso = (100 * i) / total;
						progressoCalculo.setProgresso(progresso);
					}

					if (!c.moveToNext()) {
						// remove do cache os produtos que nao vieram na consulta
						Set<Integer> cds = cdempresa_produtos.keySet();
						for(int cdemp: cds){
							// Companies that had no row in this query are skipped, so their cached
							// products are left in place.
							if(empresa_cdprodutos.containsKey(cdemp)){
								ArrayList<Integer> cdps = empresa_cdprodutos.get(cdemp);
								HashMap<Integer, HashMap<String, BigDecimal>> mcd = cdempresa_produtos.get(cdemp);
								Iterator<Integer> iterator = mcd.keySet().iterator();
								while(iterator.hasNext()){
									int idprod = iterator.next();
									if(!cdps.contains(idprod)){
										iterator.remove();
									}
								}
								cdempresa_produtos.put(cdemp, mcd);
							}
						}
						break atualizaCalculo;
					}
				}
			}
			// Also recorded when the query returned no rows, and from then on getProdutoValues
			// uses the cache.
			dbname = DataBaseManager.DATABASE_NAME;

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			dbm.closeCursor(c);
			if(encerrarTransacao){
				dbm.endTransaction(sqlr);
			}
		}
	}

	/**
	 * metodos para salvar/carregar os dados
	 */
	public static boolean temPrecosEmCache() {
		// True when the cache file named after the current database exists and is not empty.
		File file = new File(Utils.getSystemDir().getAbsolutePath() + File.separator + "calculo-"+ DataBaseManager.DATABASE_NAME + ".sk");
		return file.exists() && file.length() != 0;
	}

	/**
	 * Replaces the shared instance with the object read from the current database's file; company
	 * 0 skips the read, and on an error the old instance is kept and the error logged.
	 */
	private static void carregarPrecosCalculados(int cdempresa) {
		try {
			if (cdempresa != 0) {
				File file = new File(Utils.getSystemDir().getAbsolutePath() + File.separator + "calculo-"+ DataBaseManager.DATABASE_NAME + ".sk");
				if (file.exists() && file.length()>0) {
					FileInputStream fis = new FileInputStream(file);
					ObjectInputStream oin = null;
					try {
						oin = new ObjectInputStream(fis);
						calc = (Calculo) oin.readObject();
					} finally {
						if (oin != null) {
							oin.close();
						}
						fis.close();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Writes the shared instance (not necessarily this object) to the current database's cache
	 * file, skipping company 0; an empty file is then deleted so that temPrecosEmCache reports no
	 * cache.
	 */
	public void salvarPrecosCalculados() {
		try {
			if (cdempresa != 0) {
				File file = new File(Utils.getSystemDir().getAbsolutePath() + File.separator + "calculo-"+ DataBaseManager.DATABASE_NAME + ".sk");
				FileOutputStream fis = new FileOutputStream(file);
				ObjectOutputStream oin = null;
				try {
					oin = new ObjectOutputStream(fis);
					if(file.exists()){
						file.delete();
					}
					file.createNewFile();
					oin.writeObject(calc);
					oin.flush();
				} finally {
					if (oin != null) {
						oin.close();
					}
					fis.close();
				}
				if(file.length()==0){
					file.delete();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Uses client state 0, which makes init take the state from the client's main address.
	 */
	public static Calculo getInstance(DataBaseManager dbm, int cdcliente, int cdempresa, int cdcondicaopgto) {
		return getInstance(dbm, cdcliente, cdempresa, cdcondicaopgto, 0);
	}

	/**
	 * The first call creates the instance, and every later call re-runs init on the same object,
	 * so all callers share its fields and caches.
	 */
	public static Calculo getInstance(DataBaseManager dbm, int cdcliente, int cdempresa, int cdcondicaopgto,
			int cdestadoCliente) {
		if (calc == null) {
			calc = new Calculo(dbm, cdcliente, cdempresa, cdcondicaopgto, cdestadoCliente);
		} else {
			calc.init(dbm, cdcliente, cdempresa, cdcondicaopgto, cdestadoCliente);
		}
		return calc;
	}

	/**
	 * The steps run in this order: client state, table and simples flag, then company flex and tax
	 * flags, then the seller's flex values, the payment condition, the active sub-tables and
	 * product table prices, and finally the client margin rows. Every query is wrapped in its own
	 * transaction and logs its errors without stopping the remaining steps.
	 */
	private void init(DataBaseManager dbm, int cdcliente, int cdempresa, int cdcondicaopgto, int cdestadoCliente) {
		// Computed before the field is overwritten so the client lookup below can tell that the
		// client changed.
		boolean clienteTrocado = this.cdcliente != cdcliente;
		this.cdcliente = cdcliente;
		this.cdempresa = cdempresa;
		this.cdcondicaopgto = cdcondicaopgto;
		this.cdestadoCliente = cdestadoCliente;

		// pegar estado, tabela e se é simples nacional
		SQLiteDatabase sqlr = dbm.getReadableDatabase();

		// The client lookup runs only when the state or the remembered table is 0, or the client
		// changed. When no main address is found, the client is treated as not simples nacional
		// with no table.
		if (this.cdestadoCliente == 0 || cdtabelaCliente == 0 || clienteTrocado) {
			Cursor c = null;
			try {
				sqlr.beginTransaction();

				// Joins only the client's main address (FGPRINCIPAL = 1) and uses the first row.
				c = sqlr.query(Cliente.TABELA + " C " + "INNER JOIN " + Endereco.TABELA + " E ON C."
						+ Cliente.CODIGO + "=E." + Endereco.CDCLIENTE + " AND E." + Endereco.FGPRINCIPAL + "=1",
						new String[] { "E." + Endereco.CDESTADO, Cliente.FGSIMPLESNACIONAL,
								Cliente.CDTABELA },
						"E." + Endereco.CDCLIENTE + "=" + String.valueOf(this.cdcliente), null, null, null, null);
				if (c.getCount() != 0) {
					c.moveToFirst();
					this.cdestadoCliente = c.getInt(0);
					fgsimplesnacional = c.getInt(1);
					cdtabelaCliente = c.getInt(2);
				} else {
					fgsimplesnacional = 2;
					cdtabelaCliente = 0;
				}
				sqlr.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				dbm.closeCursor(c);
				dbm.endTransaction(sqlr);
			}
		}

		// pegar empresa e se usa flex
		if (this.cdempresa != 0) {
			Cursor c = null;
			try {
				sqlr.beginTransaction();

				c = sqlr.query("TTEMPRESA", new String[] { "CDESTADO", "FGUSAFLEX", "VLDESCMAXFLEX",
						"FGSIMPLES" }, "CDEMPRESA=" + String.valueOf(this.cdempresa), null, null, null,
						null);
				// When the company has no row, its state, flex flag, maximum discount and tax flag
				// keep the values from the previous init.
				if (c.getCount() != 0) {
					c.moveToFirst();
					cdestadoEmpresa = c.getInt(0);
					fgusaflex = c.getInt(1);
					vldescmaxflex = c.getDouble(2);
					empresaFgsimples = c.getInt(3);
				}
				sqlr.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				dbm.closeCursor(c);
				if (sqlr != null) {
					sqlr.endTransaction();
				}
			}
		}

		// informações flex
		if (cdvendedor == 0) {
			// The property is read only while no seller is set; a value that is not an integer
			// makes parseInt throw NumberFormatException out of init, because this line is outside
			// any try.
			int mcdvendedor = Integer.parseInt(System.getProperty("codVendedorLogado", "0"));
			cdvendedor = mcdvendedor;
		}

		if (cdvendedor != 0) {
			Cursor c = null;
			try {
				sqlr.beginTransaction();

				c = sqlr.query(Vendedor.TABELA,
						new String[] { Vendedor.MNCREDFLEX, Vendedor.VLDESCMAXFLEX, Vendedor.CDTABELA,
								Vendedor.VLSALDOFLEXMIN },
						Vendedor.CODIGO + "=" + String.valueOf(cdvendedor), null, null, null, null);

				if (c.getCount() != 0) {
					c.moveToFirst();
					mncredflex = c.getDouble(0);
					double vldescmax = c.getDouble(1);
					cdtabelaVendedor = c.getInt(2);
					vlSaldoFlexMin = c.getDouble(3);
					// The seller's maximum flex discount replaces the company's only when it is
					// positive.
					if (vldescmax > 0) {
						vldescmaxflex = vldescmax;
					}
				}

				sqlr.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				dbm.closeCursor(c);
				if (sqlr != null) {
					sqlr.endTransaction();
				}
			}

		}
		// The maps are created only once, so the product cache and the sub-table maps survive
		// re-initialisation for other clients. The sub-table maps only ever receive puts, so
		// sub-tables loaded by earlier calls stay in them.
		if (cdempresa_produtos == null) {
			cdempresa_produtos = new HashMap<Integer, HashMap<Integer, HashMap<String, BigDecimal>>>();
		}

		if (codTabPrecoVlPercentual == null) {
			codTabPrecoVlPercentual = new HashMap<Integer, BigDecimal>();
		}

		if (codTabPrecoSubVLMINVOL == null) {
			codTabPrecoSubVLMINVOL = new HashMap<Integer, BigDecimal>();
		}

		if (codSubTabPrecoCdTabela == null) {
			codSubTabPrecoCdTabela = new HashMap<Integer, Integer>();
		}

		if (cdTabPrecoProdcdprodutoCdtabpreco == null) {
			cdTabPrecoProdcdprodutoCdtabpreco = new HashMap<Integer, Object[]>();
		}

		// desconto e juros da condição de pagamento
		vldescontoCondPgto = BigDecimal.ZERO;
		vljurosCondPgto = BigDecimal.ZERO;
		Cursor c = null;
		try {
			sqlr.beginTransaction();

			c = sqlr.query(CondicaoPgto.TABELA, new String[] { CondicaoPgto.VLDESCONTO, CondicaoPgto.VLJUROS },
					CondicaoPgto.CODIGO + "=" + String.valueOf(cdcondicaopgto), null, null, null, null);

			if (c.getCount() != 0) {
				c.moveToFirst();
				vldescontoCondPgto = BigDecimal.valueOf(c.getDouble(0));
				vljurosCondPgto = BigDecimal.valueOf(c.getDouble(1));
			}
			sqlr.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			dbm.closeCursor(c);
			dbm.endTransaction(sqlr);
		}

		sqlr = dbm.getReadableDatabase();
		Cursor cc = null;
		Cursor ccc = null;
		try {
			sqlr.beginTransaction();

			// A sub-table counts as active when now lies between its table's dates (as epoch
			// milliseconds) or when both dates are null.
			String agora = String.valueOf(System.currentTimeMillis());
			cc = sqlr.query(
					TabPrecoSub.TABELA + " PS " + "INNER JOIN " + TabPreco.TABELA + " P ON PS."
							+ TabPrecoSub.CDTABELA + "=P." + TabPreco.CODIGO,
					new String[] { "PS." + TabPrecoSub.CODIGO, "PS." + TabPrecoSub.VLPERCENTUAL,
							"P." + TabPreco.CODIGO, "PS." + TabPrecoSub.VLMINVOL },
					"(P." + TabPreco.DTINICIO + " <= " + agora + " AND P." + TabPreco.DTFINAL + " >= " + agora
							+ ") OR (P." + TabPreco.DTINICIO + " IS NULL AND P." + TabPreco.DTFINAL + " IS NULL)",
					null, null, null, null);

			if (cc.getCount() != 0) {
				cc.moveToFirst();
				do {
					codTabPrecoVlPercentual.put(cc.getInt(0), BigDecimal.valueOf(cc.getDouble(1)));
					codSubTabPrecoCdTabela.put(cc.getInt(0), cc.getInt(2));
					codTabPrecoSubVLMINVOL.put(cc.getInt(0), BigDecimal.valueOf(cc.getDouble(3)));
				} while (cc.moveToNext());

				// Loads every TabPrecoProd row without a filter, keyed by row code, which is what
				// aplicarAjusteDaSubTabelaDePreco scans.
				ccc = sqlr.query(TabPrecoProd.TABELA,
						new String[] { TabPrecoProd.CODIGO, TabPrecoProd.CDPRODUTO, TabPrecoProd.CDTABELA,
								TabPrecoProd.MNPRODUTO },
						null, null, null, null, null);

				if (ccc.getCount() != 0) {
					ccc.moveToFirst();
					do {
						cdTabPrecoProdcdprodutoCdtabpreco.put(ccc.getInt(0),
								new Object[] { ccc.getInt(1), ccc.getInt(2), ccc.getDouble(3) });
					} while (ccc.moveToNext());
				}

			}
			sqlr.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			dbm.closeCursor(cc);
			dbm.closeCursor(ccc);
			dbm.endTransaction(sqlr);
		}


		// Rebuilt on every init, so the margin entries always belong to the current company and
		// client.
		cdempresa_produtosMargemCliente = new HashMap<Integer, HashMap<Integer, HashMap<String, BigDecimal>>>();
		// para saber o custo e o preço calculado para o cliente
		if (cdempresa != 0 || cdcliente != 0) {
			EntityManager itemEntity = new EntityManager(dbm);
			Cursor cjta = null;
			try {

				cjta = itemEntity.getCursor(MargemCliente.TABELA,
						new String[] { MargemCliente.MNPRODUTO, MargemCliente.VLMARGEMMIN,
								MargemCliente.MNCALCULADO, MargemCliente.CDPRODUTO },
						MargemCliente.CDEMPRESA + "=" + String.valueOf(cdempresa) + " AND " + MargemCliente.CDCLIENTE + "="
								+ String.valueOf(cdcliente), null, null, null, null);

				if (cjta.getCount() != 0) {
					cjta.moveToFirst();
					int cdprodutoClienteAtual;
					BigDecimal mncustoClienteAtual;
					BigDecimal vldesconto;
					BigDecimal mnvendaclienteAtual;
					HashMap<String, BigDecimal> mpvalores;
					HashMap<Integer, HashMap<String, BigDecimal>> mpProdutoCliente = new HashMap<Integer, HashMap<String, BigDecimal>>();

					do {
						cdprodutoClienteAtual = cjta.getInt(3);
						mncustoClienteAtual = BigDecimal.valueOf(cjta.getDouble(0));
						// Margin entries take their cost from MNPRODUTO and their price from
						// MNCALCULADO, with VLDESCONTO always zero, which getProdutoValues relies
						// on when it recomputes.
						vldesconto = BigDecimal.ZERO;
						mnvendaclienteAtual = BigDecimal.valueOf(cjta.getDouble(2));

						mpvalores = new HashMap<String, BigDecimal>();
						mpvalores.put(MNCUSTO, mncustoClienteAtual.setScale(4, BigDecimal.ROUND_UP));
						mpvalores.put(MNVENDA, mnvendaclienteAtual.setScale(4, BigDecimal.ROUND_UP));
						mpvalores.put(VLDESCONTO, vldesconto.setScale(4, BigDecimal.ROUND_UP));

						mpProdutoCliente.put(cdprodutoClienteAtual, mpvalores);
					} while (cjta.moveToNext());
					cdempresa_produtosMargemCliente.put(cdempresa, mpProdutoCliente);
				}
			} catch (Throwable t) {
				Log.e(TAG, t.getMessage(), t);
			} finally {
				dbm.closeCursor(cjta);
			}
		}

	}

	public int getCdestado() {
		return cdestadoCliente;
	}

	public int getCdcliente() {
		return cdcliente;
	}

	public int getCdempresa() {
		return cdempresa;
	}

	public int getCdcondicaopgto() {
		return cdcondicaopgto;
	}

	/**
	 * Returns the client's unit price for the product in the given order, counting only orders
	 * with FGPROCERP > 1 that are not excluded. It uses the first row, rounded up to 2 decimals,
	 * and returns zero when there is none. It reads through DataBaseManager.getDb() instead of a
	 * passed manager.
	 */
	public BigDecimal getLastMnunivendaFrom(int cdcliente, int cdpedido, int cdproduto) {
		EntityManager itemEntity = new EntityManager(DataBaseManager.getDb());
		Cursor c = null;

		try {
			c = itemEntity.getCursor(Pedido.TABELA + " P INNER JOIN " + PedidoProd.TABELA + " PP ON P."
					+ Pedido.CDPEDIDO + "=PP."+PedidoProd.CDPEDIDO,
					new String[] { "PP."+PedidoProd.MNUNITVENDA }, "P." + Pedido.CDCLIENTE + " = "
							+ cdcliente +" AND P."+Pedido.FGPROCERP+" > 1 AND PP."+PedidoProd.CDPRODUTO + " = " +cdproduto+" AND P."+Pedido.FGEXCLUIDO
							+" != 1 AND PP."+PedidoProd.CDPEDIDO+"="+cdpedido);
			if (c.getCount() != 0) {
				c.moveToFirst();
				return BigDecimal.valueOf(c.getDouble(0)).setScale(2, BigDecimal.ROUND_UP);
			}
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			DataBaseManager.getDb().closeCursor(c);
		}
		return BigDecimal.ZERO;
	}
}
