/*
 * Reprices every item of one order with the prices of a given sub-table and also offers small
 * static lookups around the order's payment condition. recalcula reads each item's code, product
 * and quantity, asks Calculo for the unit price under the sub-table, and rounds unit times
 * quantity to two decimals. It then writes the sub-table code, unit price and total back to the
 * item inside one transaction. The static methods read or set the order's payment condition, map a
 * payment condition to its sub-table code, and count the order's items, returning null or 0 when a
 * lookup fails.
 */
package br.com.cyrefen.servicos;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.cyrefen.bean.CondicaoPgto;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.operacional.Calculo;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Tratar produtos que esteja adicionados no pedido recalculando o preço de acordo com a tabela de preço.
 */
public class RecalculaPelaTabPreco {

    private Calculo calc;
    private Integer cdPedido;
    private Integer cdTabPrecoSub;

    /**
     * @param calc cálculo usado para obter o preço unitário
     * @param cdPedido atual
     */
    public RecalculaPelaTabPreco(Calculo calc, Integer cdPedido) {
        this.calc = calc;
        this.cdPedido = cdPedido;
    }

    /**
     * Executa o método para recalcular a tabela de preço
     * @param cdSubTabPreco código da subtabela de preço
     */
    public void recalcula(Integer cdSubTabPreco) {
        DataBaseManager db = DataBaseManager.getDb();
        SQLiteDatabase mDb = db.getReadableDatabase();
        EntityManager em = new EntityManager(db);
        // The US locale makes %f write a dot as the decimal separator, so 12.5 becomes "12.500000"
        // rather than "12,500000", which SQL would misread.
        Locale format = new Locale("en","US");
        Cursor cur = null;
        try {
            // One row per item of the current order.
            cur = em.getCursor(PedidoProd.TABELA, new String[]{PedidoProd.CODIGO, PedidoProd.CDPRODUTO, PedidoProd.QTVENDA}, String.format("%s = %d",PedidoProd.CDPEDIDO, cdPedido), null);
            if(cur.getCount() > 0) {
                // The transaction is begun only when the order has items.
                mDb.beginTransaction();
                cur.moveToFirst();
                do {
                    Integer CdPedidoProd = cur.getInt(0);
                    Integer cdProduto = cur.getInt(1);
                    BigDecimal qtProd = BigDecimal.valueOf(cur.getDouble(2));
                    // Unit price for this product after the sub-table adjustment made by Calculo.
                    BigDecimal vlUnit = calc.aplicarAjusteDaSubTabelaDePreco(db, cdSubTabPreco, cdProduto, false);
                    //Configurando o vlTotal
                    Double vlTotal = vlUnit.multiply(qtProd).setScale(2,BigDecimal.ROUND_HALF_EVEN).doubleValue();
                    // %f prints the BigDecimal unit price with six decimals, so it is stored
                    // rounded to six places, while the total already has two.
                    mDb.execSQL(String.format(format,"UPDATE %s SET %s = %d, %s = %f, %s = %f WHERE %s = %d",PedidoProd.TABELA,PedidoProd.CDTABELASUB, cdSubTabPreco, PedidoProd.MNUNITVENDA, vlUnit, PedidoProd.MNTOTALPROD, vlTotal, PedidoProd.CODIGO, CdPedidoProd));
                } while (cur.moveToNext());
                // Commit is marked only after every item has been updated.
                mDb.setTransactionSuccessful();
            }
        } catch (Throwable e) {
            // Errors are only logged, and the caller is not told the recalculation failed.
            Log.e("Recalcula",e.getMessage());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        db.endTransaction(mDb);

    }

    /**
     * Alterar a condição de pagamento no cabeçalho do pedido.
     */
    public static void setPedidoCondicaoPgto(Integer cdPedido, Integer cdCondPgto) {
        DataBaseManager db = DataBaseManager.getDb();
        SQLiteDatabase mDb = db.getReadableDatabase();

        try {
            // The number of changed rows is not checked, so an unknown order code fails silently.
            mDb.execSQL(String.format("UPDATE %s SET %s = %d WHERE %s = %d", Pedido.TABELA, Pedido.CDCONDPGTO, cdCondPgto, Pedido.CDPEDIDO, cdPedido));
        } finally {
            db.endTransaction(mDb);
        }
    }

    /**
     * Retorna a {@link Pedido#CDCONDPGTO} atual da condição de pagamento do cabeçalho pedido.
     */
    public static Integer getCondPgto(Integer cdPedido) {
        DataBaseManager db = DataBaseManager.getDb();
        EntityManager em = new EntityManager(db);

        Cursor cur = null;
        try {
            // Reads the payment condition from the first row for the order.
            cur = em.getCursor(Pedido.TABELA, new String[] {Pedido.CDCONDPGTO}, String.format("%s = %d", Pedido.CDPEDIDO, cdPedido));
            if(cur.getCount() > 0) {
                cur.moveToFirst();
                Integer cdCondPgto = cur.getInt(0);
                return cdCondPgto;
            }
        }catch (Throwable e) {
            // Any error yields null; the finally block still closes the cursor.
            return null;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return null;
    }

    /**
     * Retorna o parâmetro CondicaoPgto.CDTABPRECOSUB
     */
    public static Integer getTabPrecoSub(Integer cdCondpgto) {
        DataBaseManager db = DataBaseManager.getDb();
        EntityManager em = new EntityManager(db);

        //  Recuperar a subtabela de preço da condição de pagamento
        try {
            Cursor cur = em.getCursor(CondicaoPgto.TABELA, new String[] {CondicaoPgto.CDTABPRECOSUB}, String.format("%s = %d", CondicaoPgto.CODIGO, cdCondpgto));
            // An unknown payment condition code yields null, the same as an error.
            if(cur.getCount() > 0) {
                cur.moveToFirst();
                Integer cdTabPrecoSub = cur.getInt(0);
                cur.close();
                return cdTabPrecoSub;
            }
            cur.close();
        } catch (Throwable e) {
            return null;
        }

        return null;
    }

    public static Integer getTotalPedidoProd(Integer cdPedido) {
        DataBaseManager db = DataBaseManager.getDb();
        EntityManager em = new EntityManager(db);
        try {
            Cursor cur = em.getCursor(PedidoProd.TABELA, new String[] {PedidoProd.CODIGO}, String.format("%s = %d", PedidoProd.CDPEDIDO, cdPedido));
            // Number of item rows for the order; any error yields 0, the same as an order with no
            // items.
            Integer total = cur.getCount();
            cur.close();
            return total;
        }catch (Throwable e) {
            return 0;
        }
    }
}
