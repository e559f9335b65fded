/*
 * Robolectric tests of the order-item screen for the sugar, found by searching "acu" on a new
 * order's item screen. They choose a price sub-table, enter and change the quantity, and apply a
 * percentage discount typed with a comma. The on-screen fields and the saved TTPEDIDOPROD row are
 * checked. Dados.fechar runs after each test.
 */
package br.com.cyrefen.operacional;

import static br.com.cyrefen.operacional.TelaPedido.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TableLayout;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PedidoProdutoNovoEditarActivityTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    /** A new order on sub-table 2, and its item screen with the product found by "acu". */
    private static Activity acucar() throws Exception {
        novoPedido(abrirLista(), 2).findViewById(R.id.imageButtonProdutoNovo).performClick();
        Activity item = Tela.abrirProxima();
        digitar(item, R.id.editTextLocalizarProduto, "acu");
        item.findViewById(R.id.buttonLocalizarProduto).performClick();
        esperar(0);
        return item;
    }

    @Test
    public void incluiOItemPelaSubTabelaEDepoisAlteraAQuantidade() throws Exception {
        Activity item = acucar();
        // Choosing the PRAZO sub-table sets the unit price to 5.78.
        escolher((Spinner) item.findViewById(R.id.spinnerSubTabelaPreco), "2 - PRAZO");
        assertEquals("5.78", texto(item, R.id.editTextVlUnitarioVenda));
        // A quantity of 0 is refused with an alert and the screen stays open, so quantity 3 can be
        // typed next.
        digitar(item, R.id.editTextQt, "0");
        item.findViewById(R.id.buttonSalvar).performClick();
        esperar(0);
        assertEquals("Alerta: Informe uma quantidade de produtos.", alerta());
        digitar(item, R.id.editTextQt, "3");
        // 3 × 5.78 = 17.34.
        assertEquals("17.34", texto(item, R.id.textViewVlTotal));
        item.findViewById(R.id.buttonSalvar).performClick();
        PedidoNovoEditarActivity editor = (PedidoNovoEditarActivity) Tela.abrirProxima();
        esperar(2000);
        // The row keeps the chosen sub-table 2 along with quantity 3, price 5.78 and total 17.34.
        assertEquals("2 3 5.78 17.34 2", consultar("SELECT CDPRODUTO, QTVENDA, MNUNITVENDA, MNTOTALPROD, CDTABELASUB FROM TTPEDIDOPROD"));

        ((TableLayout) editor.findViewById(R.id.tabelaDetalhes)).getChildAt(1).performClick();
        item = Tela.abrirProxima();
        assertEquals("3.0", texto(item, R.id.editTextQt));
        assertEquals("5.78", texto(item, R.id.editTextVlUnitarioVenda));
        digitar(item, R.id.editTextQt, "4");
        item.findViewById(R.id.buttonSalvar).performClick();
        Tela.abrirProxima();
        // The same single row is updated: 4 × 5.78 = 23.12, still on sub-table 2.
        assertEquals("2 4 5.78 23.12 2", consultar("SELECT CDPRODUTO, QTVENDA, MNUNITVENDA, MNTOTALPROD, CDTABELASUB FROM TTPEDIDOPROD"));
    }

    @Test
    public void descontoPercentualComVirgulaAplicaNoPrecoUnitario() throws Exception {
        Activity item = acucar();
        item.findViewById(R.id.buttonDescontoPercentual).performClick();
        esperar(0);
        android.app.Dialog dialogo = ShadowDialog.getLatestDialog();
        // The percentage is typed with a decimal comma ("12,5"), and the lower unit price after
        // applying it shows the value was accepted.
        digitar(dialogo, R.id.editTextPercentual, "12,5");
        dialogo.findViewById(R.id.buttonAplicar).performClick();
        esperar(0);
        assertEquals("4.82", texto(item, R.id.editTextVlUnitarioVenda));
    }
}
