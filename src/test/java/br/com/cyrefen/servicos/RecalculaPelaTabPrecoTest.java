/*
 * Loads the base and order data sets and sets the FGFIXARTABELAVENDA flag in ATPERSISTMAP. It then
 * logs in, opens a row of the order list in the editor and changes the payment condition from "A
 * VISTA" to the third entry. The test checks TTPEDIDOPROD for order 1 directly: every item must be
 * repriced on sub-table 2, including a half-unit quantity, and the editor's product total must
 * show the new sum.
 */
package br.com.cyrefen.servicos;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.database.DataBaseManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RecalculaPelaTabPrecoTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    @Test
    public void trocarACondicaoRefazOsPrecosPelaSubTabelaComQuantidadeFracionada() throws Exception {
        Dados.carregar("basico.sql");
        Dados.carregar("pedidos.sql");
        // The flag is written after the data sets load and before any screen opens, so the whole
        // flow runs with it set.
        DataBaseManager.getDb().getWritableDatabase().execSQL(
                "INSERT INTO ATPERSISTMAP (IDKEY, NMVALUE) VALUES ('FGFIXARTABELAVENDA', '1')");
        Activity principal = Dados.entrar(Dados.LOGIN, Dados.SENHA);
        principal.findViewById(R.id.btn_pedidos).performClick();
        Activity lista = Tela.abrirProxima();
        ((TableLayout) lista.findViewById(R.id.tabelaDetalhes)).getChildAt(2).performClick();
        Activity editor = Tela.abrirProxima();
        // Running two seconds of main-looper time lets the editor's delayed work finish before the
        // pager is moved.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((ViewPager) editor.findViewById(R.id.viewPager)).setCurrentItem(2, false);

        Spinner condicao = (Spinner) editor.findViewById(R.id.spinnerCondPgto);
        assertEquals("A VISTA", condicao.getSelectedItem());
        // Index 2 picks the third payment condition; the assert above shows the order starts on "A
        // VISTA".
        condicao.setSelection(2);
        // Idling runs the work the selection posts on the main looper; without it the query below
        // could read the old prices.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Cursor c = DataBaseManager.getDb().getReadableDatabase().rawQuery(
                "SELECT CDPRODUTO, QTVENDA, MNUNITVENDA, MNTOTALPROD, CDTABELASUB FROM TTPEDIDOPROD WHERE CDPEDIDO = 1 ORDER BY NRITEM", null);
        StringBuilder itens = new StringBuilder();
        while (c.moveToNext()) {
            // Each row becomes "product quantity unit total subtable;", so one string compares
            // every item in NRITEM order.
            itens.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append(' ')
                    .append(c.getString(3)).append(' ').append(c.getString(4)).append(';');
        }
        c.close();
        // Worked: 0.5 × 41.9 = 20.95 and 1 × 5.78 = 5.78, both now on sub-table 2.
        assertEquals("4 0.5 41.9 20.95 2;2 1 5.78 5.78 2;", itens.toString());
        // The on-screen product total is the sum of the two item totals, 20.95 + 5.78 = 26.73.
        assertEquals("26.73", ((TextView) editor.findViewById(R.id.editTextPedidoProdutos)).getText().toString());
    }
}
