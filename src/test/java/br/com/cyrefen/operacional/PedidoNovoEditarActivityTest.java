/*
 * Drives the order editor end to end. It covers adding items, discounts typed as a percent or a
 * value, and spreading a discount over the items, with and without flex. It also covers the checks
 * that stop an order from closing, closing with a split by manufacturer, the client mix suggested
 * on close, and totals with freight, exchange, payment-condition and bonus discounts and taxes.
 * Screen values are read from the editor's fields, and what closing wrote is checked through
 * consultar against TTPEDIDO, TTPEDIDOPROD, TTPEDIDOFORMAPGTO and TTDESCFLEX. The local sql helper
 * changes seed data in the middle of a test, to switch a rule on or to clear a blocker.
 */
package br.com.cyrefen.operacional;

import static br.com.cyrefen.operacional.TelaPedido.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PedidoNovoEditarActivityTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    @Test
    public void novoPedidoComDoisItensTemOTotalEFicaGravado() throws Exception {
        Activity lista = abrirLista();
        PedidoNovoEditarActivity editor = novoPedido(lista, 2);
        // CAFE costs 10.00 and ACUCAR 5.50 per unit, as the saved item totals 20 and 5.5 show.
        editor = incluirItem(editor, "CAFE", "2");
        editor = incluirItem(editor, "ACUCAR", "1");
        esperar(1500);
        aba(editor, 2);
        // 2 × 10.00 + 1 × 5.50 = 25.50, for both products and total.
        assertEquals("25.50", texto(editor, R.id.editTextPedidoProdutos));
        assertEquals("25.50", texto(editor, R.id.editTextPedidoTotal));

        // 10 % of 25.50 is 2.55, which leaves 22.95; that amount also fills the cash payment
        // field.
        digitar(editor, R.id.editTextPercentualDesconto, "10");
        assertEquals("2.55", texto(editor, R.id.editTextPedidoDesconto));
        assertEquals("22.95", texto(editor, R.id.editTextPedidoTotal));
        assertEquals("22.95", texto(editor, R.id.editTextDinheiroValor));

        editor.findViewById(R.id.imageButtonFecharConfirma).performClick();
        esperar(0);
        AlertDialog confirma = ShadowAlertDialog.getLatestAlertDialog();
        confirma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(0);
        assertEquals("Atenção: Pedido fechado com sucesso.", alerta());
        // The closed order keeps the order-level discount: products 25.5, discount 2.55, total
        // 22.95, and one payment row of 22.95.
        assertEquals("1 25.5 2.55 22.95 1 1", consultar("SELECT FGPROCERP, MNPRODUTOS, MNDESCONTO, MNTOTALPEDIDO, CDCLIENTE, CDCONDPGTO FROM TTPEDIDO"));
        assertEquals("7 22.95", consultar("SELECT FGFORMAPAG, MNVALOR FROM TTPEDIDOFORMAPGTO"));
        assertEquals("1 2 20; 2 1 5.5", consultar("SELECT CDPRODUTO, QTVENDA, MNTOTALPROD FROM TTPEDIDOPROD ORDER BY NRITEM"));
    }

    private static void sql(String sql) {
        // Runs raw SQL on the writable database.
        DataBaseManager.getDb().getWritableDatabase().execSQL(sql);
    }

    /**
     * Presses close and returns the alert text, so a caller can step through each message that
     * blocks closing.
     */
    private static String fechar(Activity editor) {
        editor.findViewById(R.id.imageButtonFecharConfirma).performClick();
        esperar(0);
        return alerta();
    }

    @Test
    public void rateiaODescontoEntreOsItensDentroDoPermitido() throws Exception {
        PedidoNovoEditarActivity editor = novoPedido(abrirLista(), 2);
        editor = incluirItem(editor, "CAFE", "2");
        editor = incluirItem(editor, "ACUCAR", "1");
        aba(editor, 2);
        // 11 % is refused as more than the products allow, while 10 % is accepted.
        digitar(editor, R.id.editTextPercentualDesconto, "11");
        editor.findViewById(R.id.imageButtonRateaDesconto).performClick();
        esperar(0);
        assertEquals("Alerta: O desconto informado é maior que o desconto permitido para os produtos do pedido.", alerta());

        digitar(editor, R.id.editTextPercentualDesconto, "10");
        editor.findViewById(R.id.imageButtonRateaDesconto).performClick();
        esperar(0);
        // The 10 % moves into the items. CAFE goes from 10.00 to 9.00 per unit, 2.00 off, 18.00 in
        // all; ACUCAR goes from 5.50 to 4.95, 0.55 off. The order discount drops to 0.00 and
        // products become 22.95.
        assertEquals("1 9 2 18; 2 4.95 0.55 4.95",
                consultar("SELECT CDPRODUTO, MNUNITVENDA, MNDESCONTO, MNTOTALPROD FROM TTPEDIDOPROD ORDER BY NRITEM"));
        assertEquals("0.00", texto(editor, R.id.editTextPedidoDesconto));
        assertEquals("22.95", texto(editor, R.id.editTextPedidoProdutos));
        assertEquals("22.95", texto(editor, R.id.editTextPedidoTotal));
    }

    /** R$ 0.80 rateado com flex sobre 2 x 10.00 + 1 x 5.50: o café leva a sobra (total 24.70) e o flex lançado é consumo. */
    @Test
    public void rateioComFlexFechaOTotalNoCafeEConsomeOFlex() throws Exception {
        Activity lista = abrirLista();
        // Flex is switched on for the company, and the seller gets flex 5 with a maximum flex
        // discount of 10.
        sql("UPDATE TTEMPRESA SET FGUSAFLEX = 1");
        sql("UPDATE TTVENDEDOR SET MNFLEX = 5, VLDESCMAXFLEX = 10");
        PedidoNovoEditarActivity editor = novoPedido(lista, 2);
        editor.findViewById(R.id.imageButtonProdutoNovo).performClick();
        Activity item = br.com.cyrefen.Tela.abrirProxima();
        escolher((android.widget.Spinner) item.findViewById(R.id.spinnerProduto), "CAFE");
        escolher((android.widget.Spinner) item.findViewById(R.id.spinnerSubTabelaPreco), "1 - A VISTA");
        digitar(item, R.id.editTextQt, "2");
        // CAFE is entered at 9.50 on the A VISTA table. Saving returns to the editor, where ACUCAR
        // is then added.
        digitar(item, R.id.editTextVlUnitarioVenda, "9.50");
        item.findViewById(R.id.buttonSalvar).performClick();
        editor = incluirItem(br.com.cyrefen.Tela.abrirProxima(), "ACUCAR", "1");
        aba(editor, 2);
        digitar(editor, R.id.editTextPedidoDesconto, "0.80");
        // The value discount of 0.80 is spread once the confirmation is accepted.
        editor.findViewById(R.id.imageButtonRateaDesconto).performClick();
        esperar(0);
        confirmar();
        // 3 % de 20.00 e de 5.50 dá 0.60 + 0.16; os 0.04 que faltam vão ao café.
        assertEquals("1 9.68 0.64 19.36; 2 5.34 0.16 5.34",
                consultar("SELECT CDPRODUTO, MNUNITVENDA, MNDESCONTO, MNTOTALPROD FROM TTPEDIDOPROD ORDER BY NRITEM"));
        // 19.36 + 5.34 = 24.70. Both products get a TTDESCFLEX row whose MNFLEXUSADO is negative.
        assertEquals("24.70", texto(editor, R.id.editTextPedidoTotal));
        assertEquals("1 1; 2 1", consultar("SELECT CDPRODUTO, MNFLEXUSADO < 0 FROM TTDESCFLEX ORDER BY CDPRODUTO"));
    }

    @Test
    public void fecharParaNaFaturaEmAtrasoNoEstoqueNoCreditoENoMinimo() throws Exception {
        Activity lista = abrirLista("pedidos.sql");
        // Reopens order 2 and sets up several blockers: stock control with 1 unit of CAFE, the
        // overdue-invoice rule, a credit limit of 30 for client 2, and a minimum of 50 for
        // condition 2.
        sql("UPDATE TTPEDIDO SET FGPROCERP = 0 WHERE CDPEDIDO = 2");
        sql("UPDATE ADMDATA SET FGCONTROLAESTQ = 1");
        sql("UPDATE TTPRODUTO SET QTESTOQUE = 1 WHERE CDPRODUTO = 1");
        sql("UPDATE TTUSUARIO SET FGALTERACONDPGTOFAT = 2");
        sql("UPDATE TTCLIENTE SET MNLIMITETOTAL = 30 WHERE CDCLIENTE = 2");
        sql("UPDATE TTCONDPGTO SET MNVALORMIN = 50 WHERE CDCONDICAO = 2");
        // An open bill of 15 for client 2, issued 40 days ago and due 10 days ago.
        // strftime('%s','now') gives seconds, so a day is 86400, and the result is turned into
        // milliseconds.
        sql("INSERT INTO TTCONTARECEBER (CDCLIENTE, CDEMPRESA, IDCONTA, DTEMISSAO, DTVENCIMENTO, MNPAGAR) VALUES "
                + "(2, 1, '55-1', (strftime('%s','now') - 40 * 86400) * 1000, (strftime('%s','now') - 10 * 86400) * 1000, 15)");
        ((android.widget.TableLayout) lista.findViewById(R.id.tabelaDetalhes)).getChildAt(1).performClick();
        PedidoNovoEditarActivity editor = (PedidoNovoEditarActivity) br.com.cyrefen.Tela.abrirProxima();
        esperar(1500);

        aba(editor, 3);
        // The financial tab lists the one open bill and a total row of 15,00.
        java.util.List<String> titulos = linhas(editor.getOnPedidoNovoEditarFinanceiroFragmentEvent().getTableFinanceiro());
        assertEquals(2, titulos.size());
        assertTrue(titulos.get(0).startsWith("Distribuidora Vale | "));
        assertTrue(titulos.get(0).endsWith(" | 15,00"));
        assertEquals("Total |  |  | 15,00", titulos.get(1));

        aba(editor, 2);
        // The blockers appear one per close attempt, in this order: overdue invoice, stock,
        // credit, minimum value. Each sql call clears the current blocker so the next one shows.
        assertEquals("Cliente com fatura em atraso, selecione condição \"À Vista\"", fechar(editor).trim());
        sql("UPDATE TTUSUARIO SET FGALTERACONDPGTOFAT = 1");
        // The order asks for 2 CAFE, but stock holds 1.
        assertEquals("Alerta: Não há estoque suficiente para os produtos:\nCAFE TORRADO 500G (pedido: 2, estoque: 1)", fechar(editor));
        sql("UPDATE TTPRODUTO SET QTESTOQUE = 100 WHERE CDPRODUTO = 1");
        assertTrue(fechar(editor).startsWith("Alerta: O cliente não possui crédito disponível para este pedido."));
        sql("UPDATE TTCLIENTE SET MNLIMITETOTAL = 100 WHERE CDCLIENTE = 2");
        // The order's products come to 20.00, below the 50,00 minimum of 30 DIAS.
        assertEquals("Alerta: O valor mínimo do pedido para a condição de pagamento 30 DIAS é 50,00.", fechar(editor));
        sql("UPDATE TTCONDPGTO SET MNVALORMIN = 0");
        String ultimo = fechar(editor);
        // With every blocker cleared, closing asks for confirmation.
        assertTrue(ultimo, ultimo.startsWith("Fechar pedido: Deseja fechar o pedido?"));
    }

    @Test
    public void fecharEFragmentarPorFabricanteSeparaOsItensComOsValores() throws Exception {
        Activity lista = abrirLista();
        // ACUCAR moves to a second manufacturer, so the two items belong to different
        // manufacturers.
        sql("INSERT INTO TTFABRICANTE (CDFABRICANTE, FGATIVO, NMFABRICANTE) VALUES (2, 1, 'Doces Norte')");
        sql("UPDATE TTPRODUTO SET CDFABRICANTE = 2 WHERE CDPRODUTO = 2");
        PedidoNovoEditarActivity editor = novoPedido(lista, 2);
        editor = incluirItem(editor, "CAFE", "2");
        editor = incluirItem(editor, "ACUCAR", "1");
        aba(editor, 2);
        digitar(editor, R.id.editTextPercentualDesconto, "10");
        editor.findViewById(R.id.imageButtonFecharConfirmaFragmentar).performClick();
        esperar(0);
        android.widget.ListView opcoes = (android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listViewDialog);
        // Picks the first split option from the list dialog before confirming.
        opcoes.performItemClick(null, 0, 0);
        esperar(0);
        confirmar();
        assertEquals("Atenção: Pedido fechado e separado em 2 pedidos.", alerta());
        // Each resulting order carries its own 10 %: CAFE 20 less 2 is 18, and ACUCAR 5.5 less
        // 0.55 is 4.95. Each payment row equals its order's total.
        assertEquals("1 20 2 18 18; 1 5.5 0.55 4.95 4.95", consultar("SELECT P.FGPROCERP, P.MNPRODUTOS, P.MNDESCONTO, P.MNTOTALPEDIDO, F.MNVALOR "
                + "FROM TTPEDIDO P JOIN TTPEDIDOFORMAPGTO F ON F.CDPEDIDO = P.CDPEDIDO ORDER BY P.MNPRODUTOS DESC"));
        assertEquals("2", consultar("SELECT COUNT(DISTINCT CDPEDIDO) FROM TTPEDIDOPROD"));
    }

    @Test
    public void fecharSugereOMixDoClienteENaoSugereComAOpcaoDeNaoMostrar() throws Exception {
        Activity lista = abrirLista("pedidos.sql");
        PedidoNovoEditarActivity editor = novoPedido(lista, 2);
        editor = incluirItem(editor, "CAFE", "1");
        aba(editor, 2);
        // Closing an order that holds only CAFE first offers the client's mix, which lists only
        // ACUCAR CRISTAL 1KG.
        editor.findViewById(R.id.imageButtonFecharConfirma).performClick();
        esperar(0);
        android.app.Dialog mix = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        java.util.List<String> sugeridos = linhas((android.widget.TableLayout) mix.findViewById(R.id.tabelaDetalhes));
        assertEquals(1, sugeridos.size());
        assertTrue(sugeridos.get(0).startsWith("1002 | ACUCAR CRISTAL 1KG | "));
        // Sim opens the item screen with that product already chosen. After 2 units are saved,
        // closing goes straight to confirmation.
        mix.findViewById(R.id.buttonSim).performClick();
        Activity item = br.com.cyrefen.Tela.abrirProxima();
        assertEquals("1002 - ACUCAR CRISTAL 1KG", ((android.widget.Spinner) item.findViewById(R.id.spinnerProduto)).getSelectedItem());
        digitar(item, R.id.editTextQt, "2");
        item.findViewById(R.id.buttonSalvar).performClick();
        editor = (PedidoNovoEditarActivity) br.com.cyrefen.Tela.abrirProxima();
        esperar(2000);
        aba(editor, 2);
        assertTrue(fechar(editor).startsWith("Fechar pedido: Deseja fechar o pedido?"));

        // After "Não mostrar mix de produtos" is switched in settings and the user logs in again,
        // the same CAFE-only order skips the mix dialog.
        Activity principal = br.com.cyrefen.Dados.entrar(br.com.cyrefen.Dados.LOGIN, br.com.cyrefen.Dados.SENHA);
        principal.findViewById(R.id.btn_config).performClick();
        Activity configuracoes = br.com.cyrefen.Tela.abrirProxima();
        android.widget.Switch opcao = (android.widget.Switch) configuracoes.findViewById(R.id.checkBoxExibirMixDeProduto);
        assertEquals("Não mostrar mix de produtos", opcao.getText().toString());
        opcao.performClick();
        principal = br.com.cyrefen.Dados.entrar(br.com.cyrefen.Dados.LOGIN, br.com.cyrefen.Dados.SENHA);
        principal.findViewById(R.id.btn_pedidos).performClick();
        editor = novoPedido(br.com.cyrefen.Tela.abrirProxima(), 2);
        editor = incluirItem(editor, "CAFE", "1");
        aba(editor, 2);
        assertTrue(fechar(editor).startsWith("Fechar pedido: Deseja fechar o pedido?"));
    }

    @Test
    public void totalComFreteTrocaDescontoDaCondicaoBonificacaoDescontoEImpostos() throws Exception {
        Activity lista = abrirLista("pedidos.sql");
        sql("UPDATE TTPEDIDO SET FGPROCERP = 0 WHERE CDPEDIDO = 2");
        // Order 2 gets ICMS ST 3.15 and IPI 2 on an item, a 5 % discount on its condition and a 2
        // % bonus for its client.
        sql("UPDATE TTPEDIDOPROD SET MNICMSST = 3.15, MNIPITOTAL = 2 WHERE CDPEDIDOPROD = 3");
        sql("UPDATE TTCONDPGTO SET VLDESCONTO = 5 WHERE CDCONDICAO = 2");
        sql("UPDATE TTCLIENTE SET VLBONIFICACAO = 2 WHERE CDCLIENTE = 2");
        ((android.widget.TableLayout) lista.findViewById(R.id.tabelaDetalhes)).getChildAt(1).performClick();
        PedidoNovoEditarActivity editor = (PedidoNovoEditarActivity) br.com.cyrefen.Tela.abrirProxima();
        esperar(1500);
        aba(editor, 2);
        digitar(editor, R.id.editTextPedidoFrete, "5");
        digitar(editor, R.id.editTextPedidoDescontoTroca, "1");
        digitar(editor, R.id.editTextPedidoDesconto, "2");
        // Calcular derives the condition discount as 5 % of 20.00 = 1.00, the bonus as 2 % = 0.40,
        // and the discount of 2 as 10 % of 20.00. The total is 20 + 5 freight − 1 exchange − 1 −
        // 0.40 − 2 = 20.60. Adding IPI 2 and ST 3.15 gives 25.75 with taxes, and the duplicate
        // carries 20.60.
        editor.findViewById(R.id.imageButtonFecharCalcular).performClick();
        esperar(0);
        assertEquals("20.00", texto(editor, R.id.editTextPedidoProdutos));
        assertEquals("1.00", texto(editor, R.id.editTextDescCondPgto));
        assertEquals("0.40", texto(editor, R.id.editTextDescontoBonificacao));
        assertEquals("10.00", texto(editor, R.id.editTextPercentualDesconto));
        assertEquals("2.00", texto(editor, R.id.editTextMnIPI));
        assertEquals("3.15", texto(editor, R.id.editTextMnICMSST));
        assertEquals("20.60", texto(editor, R.id.editTextPedidoTotal));
        assertEquals("25.75", texto(editor, R.id.editTextMnTotalImpostos));
        assertEquals("20.60", texto(editor, R.id.editTextDuplicataValor));

        editor.findViewById(R.id.imageButtonFecharConfirma).performClick();
        esperar(0);
        confirmar();
        // Closing stores the same values, with MNTOTALPEDIDOTRI 25.75 and one payment row of 20.6.
        assertEquals("1 5 1 1 0.4 2 20.6 25.75 20.6", consultar("SELECT FGPROCERP, MNFRETE, MNDESCTROCA, MNDESCONDPGTO, MNBONIFICACAO, "
                + "MNDESCONTO, MNTOTALPEDIDO, MNTOTALPEDIDOTRI, MNTOTPEDENTR FROM TTPEDIDO WHERE CDPEDIDO = 2"));
        assertEquals("1 20.6", consultar("SELECT FGFORMAPAG, MNVALOR FROM TTPEDIDOFORMAPGTO WHERE CDPEDIDO = 2"));
    }
}
