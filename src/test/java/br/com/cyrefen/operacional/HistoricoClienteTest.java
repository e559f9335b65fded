/*
 * Drives the order editor into a client's history. Each test builds a new order for a spinner
 * position, switches to tab 1, presses the history button and picks item 0 (sales) or 1 (contacts)
 * from the list dialog that appears. It then inspects the activity that opened, through its
 * visible texts. Sales history is checked in its per-order layout and, after the organize menu
 * item, in its per-product layout. Leaving either screen must bring back the editor with the same
 * client still selected.
 */
package br.com.cyrefen.operacional;

import static br.com.cyrefen.operacional.TelaPedido.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;

import br.com.cyrefen.Dados;
import br.com.cyrefen.Avisos;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.crm.CRMActivity;
import br.com.cyrefen.historicoprodutoclientes.HistoricoProdutoClienteActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Client sales history and contact history (CRM), opened from the order editor's Histórico button.
 * Clients in the order's spinner: 1 Joao da Silva (a sale of 2.5 KG), 2 Mercado Bom Preco (with history), 3 Padaria.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoricoClienteTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    /** qual: 0 sales history, 1 contact history. */
    private static Activity abrirHistorico(int posicaoCliente, int qual) throws Exception {
        // Opening the clients.sql list and starting a new order selects the client at
        // posicaoCliente. The history button is only clicked after the switch to tab 1, where it
        // is looked up.
        PedidoNovoEditarActivity editor = novoPedido(abrirLista("clientes.sql"), posicaoCliente);
        aba(editor, 1);
        editor.findViewById(R.id.imageButtonHistoricoCliente).performClick();
        // The button raises a list dialog, and clicking item qual picks the history kind.
        // Tela.abrirProxima then returns the activity that choice started.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(qual);
        return Tela.abrirProxima();
    }

    private static String clienteDoPedido(Activity editor) {
        // Reads the selected client in the spinner's "code - name" form, e.g. "101 - Mercado Bom
        // Preco".
        return ((Spinner) editor.findViewById(R.id.spinnerCliente)).getSelectedItem().toString();
    }

    @Test
    public void historicoDeVendasPorPedidoEPorProdutoEVoltaAoPedido() throws Exception {
        Activity historico = abrirHistorico(2, 0);
        assertTrue(historico instanceof HistoricoProdutoClienteActivity);
        List<String> textos = Tela.textos(historico);
        assertEquals("[Histórico - Mercado Bom Preco]", textos.get(0));
        // Newest order first: 7002 of 01/03/24 heads the list, and 7001 of 01/02/24 only appears
        // after the R$ 10,00 text.
        assertEquals("7002 - 01/03/24 (x1)", textos.get(1));
        assertTrue(textos.indexOf("7001 - 01/02/24 (x2)") > textos.indexOf("R$ 10,00"));

        // The organize menu item regroups the history by product, so the texts are read again
        // after the switch.
        shadowOf(historico).clickMenuItem(R.id.action_bar_organize);
        esperar(0);
        textos = Tela.textos(historico);
        // For ACUCAR CRISTAL 1KG, the order row starts 9 texts after the product heading and spans
        // 8 values: 2.0 UN at R$ 5,78 gives R$ 11,56.
        int linha = textos.indexOf("1002 - ACUCAR CRISTAL 1KG") + 9;
        assertEquals("[7001, 5001, 01/02/24, 2.0, UN, R$ 5,78, R$ 11,56, PRAZO]", textos.subList(linha, linha + 8).toString());

        // Going back from the history returns to the order editor, which still holds the client
        // chosen at position 2.
        historico.onBackPressed();
        Activity editor = Tela.abrirProxima();
        assertTrue(editor instanceof PedidoNovoEditarActivity);
        assertEquals("101 - Mercado Bom Preco", clienteDoPedido(editor));
    }

    @Test
    public void historicoDeVendasMostraAQuantidadeFracionada() throws Exception {
        Activity historico = abrirHistorico(1, 0);
        List<String> textos = Tela.textos(historico);
        // The quantity keeps its fraction: 2.5 KG, not a rounded value.
        assertEquals("[Qtd.: , 2.5, KG]", textos.subList(6, 9).toString());

        shadowOf(historico).clickMenuItem(R.id.action_bar_organize);
        esperar(0);
        textos = Tela.textos(historico);
        // Per product, 2.5 KG at R$ 39,90 totals R$ 99,75.
        assertEquals("[7003, 5003, 01/03/24, 2.5, KG, R$ 39,90, R$ 99,75, A VISTA]", textos.subList(10, 18).toString());
    }

    @Test
    public void historicoDeContatosDoMaisAntigoAoMaisNovo() throws Exception {
        Activity crm = abrirHistorico(2, 1);
        assertTrue(crm instanceof CRMActivity);
        // Contacts run oldest first, each as a header with the date and two names followed by its
        // note. A note containing a line break stays a single text.
        assertEquals("[[Histórico - Mercado Bom Preco], 01/02/24 Marta/ana, Reclamou do prazo de entrega,"
                + " 01/03/24 Carlos/ana, Pediu catalogo novo\nRetornar em abril]", Tela.textos(crm).subList(0, 5).toString());
    }

    @Test
    public void clienteSemContatosVoltaAoPedidoComAviso() throws Exception {
        Activity crm = abrirHistorico(3, 1);
        // With no contacts, the CRM screen finishes at once and shows a toast. The editor
        // underneath still has Padaria Trigo Bom.
        assertTrue(crm.isFinishing());
        assertEquals("Cliente sem histórico de vendas", Avisos.ultimoToast());
        assertEquals("102 - Padaria Trigo Bom", clienteDoPedido(Tela.abrirProxima()));
    }
}
