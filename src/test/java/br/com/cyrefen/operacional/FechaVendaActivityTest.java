/*
 * Robolectric tests of sales closings, run as supervisor bruno. abrirFechamento1 loads
 * fechamento_1.sql, opens the closings list and opens its first closing. abaProdutos switches the
 * pager to the products page and idles so the table is filled. The tests cover creating a closing
 * by marking orders, product balances and the orders behind one product, and e-mailing the closing
 * report. They also cover removing orders until the closing is deleted, generating a carga order
 * from the balances, and refusing a closing with no orders.
 */
package br.com.cyrefen.operacional;

import static br.com.cyrefen.operacional.TelaVendas.consulta;
import static br.com.cyrefen.operacional.TelaVendas.linhas;
import static br.com.cyrefen.operacional.TelaVendas.marcar;
import static br.com.cyrefen.operacional.TelaVendas.mensagem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.Troca;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Closings of sales, run by the supervisor bruno (fechamento_agenda.sql): carga order 101 (10 café,
 * 5 açúcar) and the sales orders 102 (7 café) and 103 (2 açúcar), all sent to the office.
 */
@RunWith(RobolectricTestRunner.class)
public class FechaVendaActivityTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    /**
     * Row 0 of the list is not an entry; clicking row 1 opens the closing.
     */
    private static FechaVendaActivity abrirFechamento1() throws Exception {
        Activity lista = TelaVendas.abrir("bruno", R.id.btn_fechamento, "fechamento_1.sql");
        ((TableLayout) lista.findViewById(R.id.tabelaDetalhes)).getChildAt(1).performClick();
        return (FechaVendaActivity) Tela.abrirProxima();
    }

    /**
     * ViewPager pages start at 0, so page 2 is the third one, the products.
     */
    private static TableLayout abaProdutos(FechaVendaActivity tela) {
        ((ViewPager) tela.findViewById(R.id.viewPager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        return tela.getFechaVendaPedidoProdutosFragmentEvent().getTableProdutos();
    }

    @Test
    public void novoFechamentoComOsPedidosDoDiaApareceNaLista() throws Exception {
        // Without fechamento_1.sql the list starts empty.
        Activity lista = TelaVendas.abrir("bruno", R.id.btn_fechamento);
        assertEquals(Arrays.asList("Nenhum fechamento realizado."), linhas((TableLayout) lista.findViewById(R.id.tabelaDetalhes)));
        lista.findViewById(R.id.imageButtonIncluir).performClick();
        FechaVendaActivity tela = (FechaVendaActivity) Tela.abrirProxima();
        TableLayout carga = tela.getFechaVendaPedidoCargaFragmentEvent().getTableCarga();
        TableLayout pedidos = tela.getFechaVendaPedidoPedidosFragmentEvent().getTableDemaisPedidos();
        assertEquals("[ ] | 101 | C | Mercado Bom Preco | 14/11/23 | 127.50", linhas(carga).get(1));
        // Three rows: a header plus orders 102 and 103.
        assertEquals(3, linhas(pedidos).size());

        // Marking the carga order without choosing a vehicle is refused.
        marcar(carga, "101");
        tela.findViewById(R.id.imageButtonIncluir).performClick();
        assertEquals("Selecione o veículo", mensagem());

        ((Spinner) tela.findViewById(R.id.spinnerVeiculo)).setSelection(1);
        // With a vehicle and order 102 also marked, both 101 and 102 join closing 1. Each leaves
        // its table, and 103 stays outside with CDFECHAVENDA null. The closing stores bruno as
        // seller 2 and vehicle 1.
        marcar(pedidos, "102");
        tela.findViewById(R.id.imageButtonIncluir).performClick();
        assertEquals("Pedido(s) adicionado(s) com sucesso.", mensagem());
        assertEquals(Arrays.asList("Nenhum item encontrado."), linhas(carga));
        assertEquals("[ ] | 103 | V | Mercado Bom Preco | 14/11/23 | 11.00", linhas(pedidos).get(1));
        assertEquals(2, linhas(pedidos).size());
        assertEquals(Arrays.asList("1,2,1"), consulta("SELECT CDFECHAVENDA, CDVENDEDOR, CDVEICULO FROM TTFECHAVENDA"));
        assertEquals(Arrays.asList("101,1", "102,1", "103,null"), consulta("SELECT CDPEDIDO, CDFECHAVENDA FROM TTPEDIDO ORDER BY 1"));

        // Back returns to the list, which now shows closing 1 with today's date and the vehicle as
        // plate - name.
        tela.onBackPressed();
        Activity listaDepois = Tela.abrirProxima();
        assertEquals("[ ] | 1 | " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " | ABC1D23 - Caminhao Bau",
                linhas((TableLayout) listaDepois.findViewById(R.id.tabelaDetalhes)).get(1));
    }

    @Test
    public void fechamentoAbertoMostraOsProdutosEOsPedidosDeUmProduto() throws Exception {
        FechaVendaActivity tela = abrirFechamento1();
        assertEquals("ABC1D23 - Caminhao Bau", ((Spinner) tela.findViewById(R.id.spinnerVeiculo)).getSelectedItem());
        // Saldo is Carga minus Pedido: café 10 − 7 = 3 and açúcar 5 − 0 = 5, with açúcar listed
        // first.
        TableLayout produtos = abaProdutos(tela);
        assertEquals(Arrays.asList("Cód. | Produto | Carga | Pedido | Saldo",
                "1002 | ACUCAR CRISTAL 1KG | 5 | 0 | 5",
                "1001 | CAFE TORRADO 500G | 10 | 7 | 3"), linhas(produtos));

        ((ViewGroup) produtos.getChildAt(2)).getChildAt(3).performClick();
        // The clicked cell is column 3, Pedido, of the café row, and its dialog lists order 102
        // with 7 units.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog pedidosDoProduto = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("ID | Cliente | Emissão | Qt.", "102 | Padaria Trigo Bom | 14/11/23 | 7"),
                linhas((TableLayout) pedidosDoProduto.findViewById(R.id.tabelaDetalhes)));
        pedidosDoProduto.findViewById(R.id.buttonFechar).performClick();
        assertFalse(pedidosDoProduto.isShowing());
    }

    @Test
    public void relatorioDoFechamentoVaiAoAppDeEmailComoAnexo() throws Exception {
        FechaVendaActivity tela = abrirFechamento1();
        // The app starts a chooser wrapping an ACTION_SEND_MULTIPLE e-mail, and its first
        // attachment is a file URI whose path is read directly.
        tela.findViewById(R.id.imageButtonEnviaPorEmail).performClick();

        Intent escolha = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent email = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertEquals("Fechamento de Venda: Bruno Lima", email.getStringExtra(Intent.EXTRA_SUBJECT));
        List<Uri> anexos = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File anexo = new File(anexos.get(0).getPath());
        assertEquals("fechamento_de_carga.html", anexo.getName());
        // Line breaks are removed before matching. The report prints the vehicle as name - plate,
        // the reverse of the spinner, and the amount as 127,50 where the table shows 127.50.
        String html = new String(Files.readAllBytes(anexo.toPath()), StandardCharsets.UTF_8).replace("\n", "");
        assertTrue(html, html.contains("<b>Veículo/Placa: </b>Caminhao Bau - ABC1D23<b><br>Vendedor: </b>Bruno Lima"));
        assertTrue(html, html.contains("<td>101</td><td>C</td><td>Mercado Bom Preco</td><td>14/11/23</td><td align=right>127,50</td>"));
        assertTrue(html, html.contains("<td>CAFE TORRADO 500G</td>"));
    }

    @Test
    public void retirarOUltimoPedidoApagaOFechamentoEVoltaALista() throws Exception {
        FechaVendaActivity tela = abrirFechamento1();
        TableLayout carga = tela.getFechaVendaPedidoCargaFragmentEvent().getTableCarga();
        TableLayout pedidos = tela.getFechaVendaPedidoPedidosFragmentEvent().getTableDemaisPedidos();
        marcar(pedidos, "102");
        // Removing order 102 empties the orders table, but the carga order still keeps the closing
        // and its screen open.
        tela.findViewById(R.id.imageButtonExcluir).performClick();
        assertEquals(Arrays.asList("Nenhum item encontrado."), linhas(pedidos));
        assertFalse(tela.isFinishing());

        marcar(carga, "101");
        tela.findViewById(R.id.imageButtonExcluir).performClick();
        // Removing the last order deletes the closing and finishes the screen. Orders 101 and 102
        // get CDFECHAVENDA 0, not null, and 103 is left as it was.
        assertTrue(tela.isFinishing());
        assertEquals(Arrays.asList(), consulta("SELECT * FROM TTFECHAVENDA"));
        assertEquals(Arrays.asList("101,0", "102,0", "103,null"), consulta("SELECT CDPEDIDO, CDFECHAVENDA FROM TTPEDIDO ORDER BY 1"));
        Activity lista = Tela.abrirProxima();
        assertEquals(Arrays.asList("Nenhum fechamento realizado."), linhas((TableLayout) lista.findViewById(R.id.tabelaDetalhes)));
        // The list is started once only; a second start would still be queued here.
        assertNull("a lista abre uma vez só", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void pedidoDeCargaGeradoComOSaldoDoFechamento() throws Exception {
        // Order 100 sits below 103, so the CDPEDIDO > 103 filters below pick only the generated
        // order.
        Activity lista = TelaVendas.abrir("bruno", R.id.btn_fechamento, "fechamento_1.sql");
        // Uma carga anterior, fora do fechamento, de outro cliente e condição, também levou café.
        Troca.sql("INSERT INTO TTPEDIDO (CDPEDIDO, IDPEDIDO, CDTIPOPEDIDO, FGVENDA, FGPROCERP, DTPEDIDO, CDCONDPGTO, CDVENDEDOR, CDEMPRESA, "
                + "CDENDERECO, CDCLIENTE, FGEXCLUIDO) VALUES (100, '100', 3, 1, 1, 1699963200000, 2, 1, 1, 4, 3, 2)");
        Troca.sql("INSERT INTO TTPEDIDOPROD (CDPEDIDOPROD, CDPEDIDO, NRITEM, CDPRODUTO, CDTABELASUB, CDUNIDADE, QTVENDA, MNUNITVENDA, "
                + "MNTOTALPROD, CDEMPRESA) VALUES (1000, 100, 1, 1, 1, 1, 4, 10, 40, 1)");
        // Marks closing 1 in the list before asking for the new order.
        marcar((TableLayout) lista.findViewById(R.id.tabelaDetalhes), "1");
        lista.findViewById(R.id.imageButtonNovoPedido).performClick();

        // The expected quantity of 3 cafés means order 100's 4 units are not subtracted, and the
        // generated order keeps client 1 and condition 1 rather than order 100's 3 and 2. Totals
        // are quantity × price: 3 × 10 = 30 and 5 × 5.5 = 27.5.
        assertTrue(Tela.abrirProxima() instanceof PedidoListActivity);
        // 10 cafés carregados menos 7 vendidos e os 5 açúcares, a preço de tabela, em um pedido de carga aberto.
        assertEquals(Arrays.asList("3,1,1,0,1,1,2"),
                consulta("SELECT CDTIPOPEDIDO, FGVENDA, CDCLIENTE, FGPROCERP, CDEMPRESA, CDCONDPGTO, CDVENDEDOR FROM TTPEDIDO WHERE CDPEDIDO > 103"));
        assertEquals(Arrays.asList("1,1,3,10,30", "2,2,5,5.5,27.5"),
                consulta("SELECT NRITEM, CDPRODUTO, QTVENDA, MNUNITVENDA, MNTOTALPROD FROM TTPEDIDOPROD WHERE CDPEDIDO > 103 ORDER BY 1"));
        // Os itens guardam o custo do produto (6 e 3.30), não o preço de venda.
        assertEquals(Arrays.asList("1,6", "2,3.3"),
                consulta("SELECT CDPRODUTO, MNCUSTO FROM TTPEDIDOPROD WHERE CDPEDIDO > 103 ORDER BY 1"));
    }

    @Test
    public void semPedidoMarcadoNaoFicaFechamentoVazioESemFechamentoNaoHaCargaAGerar() throws Exception {
        // With no closing, the new-order button starts disabled.
        Activity lista = TelaVendas.abrir("bruno", R.id.btn_fechamento);
        assertFalse(lista.findViewById(R.id.imageButtonNovoPedido).isEnabled());
        lista.findViewById(R.id.imageButtonIncluir).performClick();
        FechaVendaActivity tela = (FechaVendaActivity) Tela.abrirProxima();
        ((Spinner) tela.findViewById(R.id.spinnerVeiculo)).setSelection(1);
        // Confirming with a vehicle but no marked order is refused, and no empty closing row is
        // written.
        tela.findViewById(R.id.imageButtonIncluir).performClick();

        assertEquals("Selecione um do(s) pedido(s) para fechamento de venda.", mensagem());
        assertEquals(Arrays.asList(), consulta("SELECT * FROM TTFECHAVENDA"));
    }
}
