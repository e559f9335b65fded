/*
 * Writes audit rows for order item changes into a log table on the device database. Callers either
 * pass order items directly or use the delete helpers, which first read the matching items from
 * the PedidoProd table through getPedidoProdList. Each item is flattened to column values and
 * handed to the private logPedido, which stamps the current time and inserts one row. The
 * instance's single ContentValues is shared by that insert path and by the getters and setters, so
 * after a log call the getters report the last row written. Database errors are written to the
 * Android log, not thrown.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import br.com.cyrefen.database.DataBaseManager;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;

import java.util.ArrayList;

public class PedidoLog {

	private static final String TAG = "PedidoLog";
	/**
	 * Each private logPedido call overwrites every column here before inserting, so nothing from
	 * an earlier row leaks into the next one.
	 */
	private ContentValues values = null;

	/**
	 * These strings serve both as column names in CRIAR_TABELA and as ContentValues keys for the
	 * insert.
	 */
	public static String TABELA = "TTPEDIDOLOG", CDEMPRESA = "CDEMPRESA", CDPEDIDO = "CDPEDIDO", CDPEDIDOPROD = "CDPEDIDOPROD", CDPRODUTO = "CDPRODUTO",
			CDTABELASUB = "CDTABELASUB", CDUNIDADE = "CDUNIDATE", MNCUSTO = "MNCUSTO", MNUNITVENDAORIG = "MNUNITVENDAORIG", QTVENDA = "QTVENDA", MNUNITVENDA = "MNUNITVENDA",
			FGOPERACAO = "FGOPERACAO", DTHORA = "DTHORA";

	/**
	 * Stored in FGOPERACAO; the three delete helpers always pass FGOPERACAO_EXCLUSAO.
	 */
	public static final int FGOPERACAO_INSERCAO = 1, FGOPERACAO_ALTERACAO = 2, FGOPERACAO_EXCLUSAO = 3;

	/**
	 * IF NOT EXISTS lets this run on every start without failing. DTHORA receives
	 * System.currentTimeMillis(), so each row holds epoch milliseconds.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " (" + DTHORA + " DATE," + CDEMPRESA + " INTEGER," + FGOPERACAO + " INTEGER," + CDPEDIDO
			+ " INTEGER," + CDPEDIDOPROD + " INTEGER," + CDPRODUTO + " INTEGER," + CDTABELASUB + " INTEGER," + CDUNIDADE + " INTEGER," + MNCUSTO + " NUMERIC(12,4)," + MNUNITVENDAORIG
			+ " NUMERIC(12,4)," + QTVENDA + " NUMERIC(18,8)," + MNUNITVENDA + " NUMERIC(12,4));";

	public PedidoLog() {
		values = new ContentValues();
	}

	/**
	 * Returns an object with only the codigo set when no row matches or the query throws. The
	 * remaining fields keep the defaults of PedidoProd.
	 */
	public PedidoProd getPedidoProdById(int cdpedidoprod) {

		PedidoProd obj = new PedidoProd();
		obj.setCodigo(cdpedidoprod);
		Cursor cursor = null;

		try {

			// The id is an int concatenated into the WHERE clause, so no quoting is involved.
			// Cursor indexes 0 to 8 below follow the order of this column array.
			cursor = new EntityManager(DataBaseManager.getDb()).getCursor(
					PedidoProd.TABELA,
					new String[] { PedidoProd.CDEMPRESA, PedidoProd.CDPEDIDO, PedidoProd.CDPRODUTO, PedidoProd.CDTABELASUB, PedidoProd.CDUNIDADE, PedidoProd.MNCUSTO,
							PedidoProd.MNUNITVENDAORIG, PedidoProd.QTVENDA, PedidoProd.MNUNITVENDA }, PedidoProd.CODIGO + "=" + cdpedidoprod);

			// Only the first matching row is read.
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();

				obj.setCdEmpresa(cursor.getInt(0));
				obj.setCdpedido(cursor.getInt(1));
				obj.setCdproduto(cursor.getInt(2));
				obj.setCdtabelasub(cursor.getInt(3));
				obj.setCdunidade(cursor.getInt(4));
				obj.setMncusto(cursor.getDouble(5));
				obj.setMnunitvendaorig(cursor.getDouble(6));
				obj.setQtvenda(cursor.getDouble(7));
				obj.setMnunitvenda(cursor.getDouble(8));
			}

		} catch (Throwable th) {
			Log.e(TAG, th.getMessage(), th);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return obj;
	}

	/**
	 * A zero argument means that filter is skipped. For example, (10, 0, 0, 2) builds "1 AND
	 * CDPEDIDO=10 AND NRITEM=2", and all zeros builds "1", which matches every row.
	 */
	public ArrayList<PedidoProd> getPedidoProdList(int cdpedido, int cdproduto, int cdempresa, int nritem) {

		ArrayList<PedidoProd> list = new ArrayList<PedidoProd>();
		Cursor cursor = null;
		try {

			StringBuilder where = new StringBuilder();
			where.append("1");
			if (cdpedido != 0)
				where.append(" AND " + PedidoProd.CDPEDIDO + "=" + cdpedido);
			if (cdproduto != 0)
				where.append(" AND " + PedidoProd.CDPRODUTO + "=" + cdproduto);
			if (cdempresa != 0)
				where.append(" AND " + PedidoProd.CDEMPRESA + "=" + cdempresa);
			if (nritem != 0)
				where.append(" AND " + PedidoProd.NRITEM + "=" + nritem);

			// This column order differs from getPedidoProdById, and the getInt and getDouble
			// indexes below follow this array. NRITEM is filtered on but not read back.
			cursor = new EntityManager(DataBaseManager.getDb()).getCursor(PedidoProd.TABELA, new String[] { PedidoProd.CDEMPRESA, PedidoProd.CDTABELASUB, PedidoProd.CDUNIDADE,
					PedidoProd.MNCUSTO, PedidoProd.MNUNITVENDAORIG, PedidoProd.QTVENDA, PedidoProd.MNUNITVENDA, PedidoProd.CODIGO, PedidoProd.CDPRODUTO, PedidoProd.CDPEDIDO },
					where.toString());

			if (cursor.getCount() != 0) {
				cursor.moveToFirst();

				// A do-while is used because moveToFirst has already placed the cursor on a row,
				// which the nonzero count guarantees.
				do {

					PedidoProd pedido = new PedidoProd();

					pedido.setCdEmpresa(cursor.getInt(0));
					pedido.setCdtabelasub(cursor.getInt(1));
					pedido.setCdunidade(cursor.getInt(2));
					pedido.setMncusto(cursor.getDouble(3));
					pedido.setMnunitvendaorig(cursor.getDouble(4));
					pedido.setQtvenda(cursor.getDouble(5));
					pedido.setMnunitvenda(cursor.getDouble(6));
					pedido.setCodigo(cursor.getInt(7));
					pedido.setCdproduto(cursor.getInt(8));
					pedido.setCdpedido(cursor.getInt(9));

					list.add(pedido);

				} while (cursor.moveToNext());
			}

		} catch (Throwable th) {
			// On failure the list holds whatever rows were read before the exception, possibly
			// none.
			Log.e(TAG, th.getMessage(), th);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return list;
	}

	/**
	 * The delete helpers query the current rows, so they must run before those rows are deleted,
	 * or nothing is logged.
	 */
	public void logPedidoDeleteByCdpedidoAndCdproduto(int cdpedido, int cdproduto) {
		logPedido(getPedidoProdList(cdpedido, cdproduto, 0, 0), FGOPERACAO_EXCLUSAO);
	}

	public void logPedidoDeleteByCdpedidoAndNritem(int cdpedido, int nritem) {
		logPedido(getPedidoProdList(cdpedido, 0, 0, nritem), FGOPERACAO_EXCLUSAO);
	}

	public void logPedidoDeleteByCdpedido(int cdpedido) {
		logPedido(getPedidoProdList(cdpedido, 0, 0, 0), FGOPERACAO_EXCLUSAO);
	}

	/**
	 * Wraps one item in a list so both public paths share the same per-item loop.
	 */
	public void logPedido(PedidoProd pedidoProd, int fgoperacao) {
		ArrayList<PedidoProd> pedidoProdList = new ArrayList<PedidoProd>();
		pedidoProdList.add(pedidoProd);
		logPedido(pedidoProdList, fgoperacao);
	}

	/**
	 * An empty list inserts nothing. Any key absent from an item's ContentValues is logged as 0.
	 */
	public void logPedido(ArrayList<PedidoProd> pedidoProdList, int fgoperacao) {

		for (PedidoProd obj : pedidoProdList) {

			ContentValues values = obj.getAsContentValues();
			logPedido(values.containsKey(PedidoProd.CDEMPRESA) ? values.getAsInteger(PedidoProd.CDEMPRESA) : 0, fgoperacao,
					values.containsKey(PedidoProd.CDPEDIDO) ? values.getAsInteger(PedidoProd.CDPEDIDO) : 0, values.containsKey(PedidoProd.CODIGO) ? values
							.getAsInteger(PedidoProd.CODIGO) : 0, values.containsKey(PedidoProd.CDPRODUTO) ? values.getAsInteger(PedidoProd.CDPRODUTO) : 0,
					values.containsKey(PedidoProd.CDTABELASUB) ? values.getAsInteger(PedidoProd.CDTABELASUB) : 0, values.containsKey(PedidoProd.CDUNIDADE) ? values
							.getAsInteger(PedidoProd.CDUNIDADE) : 0, values.containsKey(PedidoProd.MNCUSTO) ? values.getAsDouble(PedidoProd.MNCUSTO) : 0,
					values.containsKey(PedidoProd.MNUNITVENDAORIG) ? values.getAsDouble(PedidoProd.MNUNITVENDAORIG) : 0,
					values.containsKey(PedidoProd.QTVENDA) ? values.getAsDouble(PedidoProd.QTVENDA) : 0,
					values.containsKey(PedidoProd.MNUNITVENDA) ? values.getAsDouble(PedidoProd.MNUNITVENDA) : 0);
		}
	}

	/**
	 * Builds the full row in the shared values field and then inserts it with the current
	 * timestamp in DTHORA.
	 */
	private void logPedido(int cdempresa, int fgoperacao, int cdpedido, int cdpedidoprod, int cdproduto, int cdtabelasub, int cdunidade, double mncusto, double mnunitvendaorig,
			double qtvenda, double mnunitvenda) {

		values.put(DTHORA, System.currentTimeMillis());
		values.put(CDEMPRESA, cdempresa);
		values.put(FGOPERACAO, fgoperacao);
		values.put(CDPEDIDO, cdpedido);
		values.put(CDPEDIDOPROD, cdpedidoprod);
		values.put(CDPRODUTO, cdproduto);
		values.put(CDTABELASUB, cdtabelasub);
		values.put(CDUNIDADE, cdunidade);
		values.put(MNCUSTO, mncusto);
		values.put(MNUNITVENDAORIG, mnunitvendaorig);
		values.put(QTVENDA, qtvenda);
		values.put(MNUNITVENDA, mnunitvenda);

		// A failed insert is only logged, and values still holds the attempted row.
		try {
			new EntityManager(DataBaseManager.getDb()).insert(TABELA, values);
		} catch (Throwable th) {
			Log.e(TAG, th.getMessage(), th);
		}

	}

	/**
	 * The getters unbox the values from getAsInteger and getAsDouble, so reading a column that no
	 * setter or log call has filled yet throws NullPointerException.
	 */
	public int getCdempresa() {
		return values.getAsInteger(CDEMPRESA);
	}

	/**
	 * The setters only change the in-memory values and write nothing to the database. The next log
	 * call overwrites whatever they set.
	 */
	public void setCdempresa(int cdempresa) {
		this.values.put(CDEMPRESA, cdempresa);
	}

	public int getFgoperacao() {
		return values.getAsInteger(FGOPERACAO);
	}

	public void setFgopercacao(int fgopercacao) {
		this.values.put(FGOPERACAO, fgopercacao);
	}

	public int getCdpedido() {
		return values.getAsInteger(CDPEDIDO);
	}

	public void setCdpedido(int cdpedido) {
		this.values.put(CDPEDIDO, cdpedido);
	}

	public int getCdpedidoprod() {
		return values.getAsInteger(CDPEDIDOPROD);
	}

	public void setCdpedidoprod(int cdpedidoprod) {
		this.values.put(CDPEDIDOPROD, cdpedidoprod);
	}

	public int getCdproduto() {
		return values.getAsInteger(CDPRODUTO);
	}

	public void setCdproduto(int cdproduto) {
		this.values.put(CDPRODUTO, cdproduto);
	}

	public int getCdtabelasub() {
		return values.getAsInteger(CDTABELASUB);
	}

	public void setCdtabelasub(int cdtabelasub) {
		this.values.put(CDTABELASUB, cdtabelasub);
	}

	public int getCdunidade() {
		return values.getAsInteger(CDUNIDADE);
	}

	public void setCdunidade(int cdunidade) {
		this.values.put(CDUNIDADE, cdunidade);
	}

	public double getMncusto() {
		return values.getAsDouble(MNCUSTO);
	}

	public void setMncusto(double mncusto) {
		this.values.put(MNCUSTO, mncusto);
	}

	public double getMnunitvendaorig() {
		return values.getAsDouble(MNUNITVENDAORIG);
	}

	public void setMnunitvendaorig(double mnunitvendaorig) {
		this.values.put(MNUNITVENDAORIG, mnunitvendaorig);
	}

	public double getQtvenda() {
		return values.getAsDouble(QTVENDA);
	}

	public void setQtvenda(double qtvenda) {
		this.values.put(QTVENDA, qtvenda);
	}

	public double getMnunitvenda() {
		return values.getAsDouble(MNUNITVENDA);
	}

	public void setMnunitvenda(double mnunitvenda) {
		this.values.put(MNUNITVENDA, mnunitvenda);
	}

}
