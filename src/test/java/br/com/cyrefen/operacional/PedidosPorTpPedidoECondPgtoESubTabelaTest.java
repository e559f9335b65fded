/*
 * Checks the order report opened from the order list, using the orders of pedidos.sql. The private
 * aba helper moves the report's ViewPager to a tab, drains the main looper, finds that tab's
 * fragment by class-name suffix and returns its table rows followed by its total line. The first
 * test compares all six tabs, then prints from the product tab and follows the preview's share
 * button to a chooser. The second test adds one item straight to the database before opening the
 * report and checks the averaged unit price on the client tab.
 */
package br.com.cyrefen.operacional;

import static br.com.cyrefen.operacional.TelaPedido.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.Troca;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PedidosPorTpPedidoECondPgtoESubTabelaTest {

    /**
     * Runs after every test, including one that fails, so Dados.fechar is never skipped.
     */
    @After
    public void fechar() {
        Dados.fechar();
    }

    /** Rows and total line of the report tab (its fragment, by the class name's ending). */
    private static List<String> aba(Activity relatorio, int aba, String fragmento) {
        ((ViewPager) relatorio.findViewById(R.id.viewPager)).setCurrentItem(aba, false);
        // Draining the looper after the tab change lets the pager attach the selected fragment
        // before the fragment manager is searched.
        esperar(0);
        for (Fragment f : ((FragmentActivity) relatorio).getSupportFragmentManager().getFragments()) {
            // Matches on the simple-name ending, so "CondPgto" finds a class whose simple name
            // ends in "CondPgtoFragment"; the first match in the manager's list wins.
            if (f.getClass().getSimpleName().endsWith(fragmento + "Fragment")) {
                // linhas skips the header row and joins each row's visible TextViews, except
                // CheckBoxes, with " | ".
                List<String> linhas = linhas((TableLayout) f.getView().findViewById(R.id.tabelaDetalhes));
                // The total label is appended last, so every list compared below is the rows
                // followed by the total line.
                linhas.add(((TextView) f.getView().findViewById(R.id.textViewTotal)).getText().toString());
                return linhas;
            }
        }
        // No attached fragment matched the name; the message carries that name.
        throw new AssertionError(fragmento);
    }

    @Test
    public void relatorioDosPedidosDaListaPorTipoCondicaoTabelaProdutoFormaECliente() throws Exception {
        Activity lista = abrirLista("pedidos.sql");
        lista.findViewById(R.id.imageButtonRelatorioPedido).performClick();
        Activity relatorio = Tela.abrirProxima();
        // Two VENDA orders make up the whole 45.45.
        assertEquals(Arrays.asList("VENDA | 2 | 45.45", "Valor Total: 45.45"), aba(relatorio, 0, "TipoPedido"));
        assertEquals(Arrays.asList("30 DIAS | 1 | 20.00", "A VISTA | 1 | 25.45", "Valor Total: 45.45"), aba(relatorio, 1, "CondPgto"));
        // The two sub-table amounts, 25.45 + 20.00, give the 45.45 of the Total Geral line.
        assertEquals(Arrays.asList("A VISTA | 100.00 | 1 | 25.45", "PRAZO | 105.00 | 2 | 20.00", "Total Geral: 45.45"),
                aba(relatorio, 2, "TabelaDePreco"));
        // Printing is disabled while the price-table tab is shown.
        assertFalse(relatorio.findViewById(R.id.imageButtonImprimir).isEnabled());
        // Each row's total is quantity times unit price, for example 0.5 × 39.90 = 19.95; 20.00 +
        // 5.50 + 19.95 = 45.45.
        assertEquals(Arrays.asList("1001 | CAFE TORRADO 500G | 2.0 | 10.00 | 20.00", "1002 | ACUCAR CRISTAL 1KG | 1.0 | 5.50 | 5.50",
                "1004 | QUEIJO MUSSARELA KG | 0.5 | 39.90 | 19.95", "Valor Total: 45.45"), aba(relatorio, 3, "ProdVenda"));
        assertEquals(Arrays.asList("Dinheiro | 1 | 25.45", "Duplicata | 1 | 20.00", "Valor Total: 45.45"), aba(relatorio, 4, "FormPgto"));
        assertEquals(Arrays.asList("Mercado Bom Preco | 1002 | 1.0 | 5.50 | 5.50", "Mercado Bom Preco | 1004 | 0.5 | 39.90 | 19.95",
                "Padaria Trigo Bom | 1001 | 2.0 | 10.00 | 20.00", "Valor Total: 45.45"), aba(relatorio, 5, "Cliente"));

        // Returns to the product tab before printing, so the preview is built from that tab.
        aba(relatorio, 3, "ProdVenda");
        relatorio.findViewById(R.id.imageButtonImprimir).performClick();
        esperar(0);
        Dialog previa = ShadowDialog.getLatestDialog();
        // A drawable in the preview image shows the page was rendered.
        assertNotNull(((ImageView) previa.findViewById(R.id.imageViewPrintView)).getDrawable());
        previa.findViewById(R.id.imageButtonShare).performClick();
        // The share click starts a chooser, whose EXTRA_INTENT is the multi-file send checked
        // next.
        Intent escolha = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, envio.getAction());
        assertTrue(envio.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size() > 0);
    }

    @Test
    public void valorUnitarioPorClienteEhOMedioDosItensDoMesmoProduto() throws Exception {
        Activity lista = abrirLista("pedidos.sql");
        // Mais 1 café a 9.00 no pedido da Padaria, que já tem 2 a 10.00.
        Troca.sql("INSERT INTO TTPEDIDOPROD (CDPEDIDOPROD, CDPEDIDO, NRITEM, CDPRODUTO, CDTABELASUB, CDUNIDADE, QTVENDA, MNUNITVENDA, "
                + "MNTOTALPROD, CDEMPRESA) VALUES (5, 2, 2, 1, 2, 1, 1, 9.00, 9.00, 1)");
        lista.findViewById(R.id.imageButtonRelatorioPedido).performClick();
        // Index 2 is the Padaria row after the two Mercado rows; 3.0 = 2 + 1, 29.00 = 2 × 10.00 +
        // 9.00, and 29.00 / 3 = 9.666… shown as 9.67.
        assertEquals("Padaria Trigo Bom | 1001 | 3.0 | 9.67 | 29.00", aba(Tela.abrirProxima(), 5, "Cliente").get(2));
    }
}
