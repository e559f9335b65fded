/*
 * Exercises the save rules of the item screen for order 10. Each test calls preparar with SQL that
 * bends one rule, opens the item screen through an intent, fills it with salvar and reads the
 * alert it leaves. It then checks what was written to TTPEDIDOPROD or TTDESCFLEX through
 * consultar. An empty string from salvar means no alert was showing after Salvar. The tests rely
 * on the helpers of TelaPedido for spinners, text entry, looper draining and queries.
 */
package br.com.cyrefen.operacional;

import static br.com.cyrefen.operacional.TelaPedido.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Price, discount, stock, sub-table and flex rules of the item (UtilsCalculo.checkDescontos), on the
 * item screen opened as the order editor opens it, for an open order of the Mercado.
 */
@RunWith(RobolectricTestRunner.class)
public class RegrasDoItemTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    /**
     * Runs one raw statement on the writable database with no bound arguments; execSQL throws on a
     * failing statement, so a bad command fails the test.
     */
    private static void sql(String sql) {
        DataBaseManager.getDb().getWritableDatabase().execSQL(sql);
    }

    /** Logs in, runs the given SQL and writes an open order (10) of the Mercado. */
    private static void preparar(int fgvenda, String... comandos) throws Exception {
        // With no extra files only basico.sql is loaded; abrirLista also makes background tasks
        // run inline, so stock checks finish before salvar reads the alert.
        abrirLista();
        for (String comando : comandos) {
            sql(comando);
        }
        // Called after the given commands, so whatever it reads from the product tables already
        // sees their changes.
        Calculo.getInstance(DataBaseManager.getDb(), 0, 0, 0).getProdutoValuesALL(DataBaseManager.getDb());
        // DTPEDIDO is SQLite's current Unix time in seconds times 1000, that is milliseconds;
        // fgvenda is spliced into the text and takes 1 or 2 in these tests.
        sql("INSERT INTO TTPEDIDO (CDPEDIDO, CDTIPOPEDIDO, FGVENDA, FGPROCERP, IDPEDIDO, DTPEDIDO, CDCONDPGTO, CDVENDEDOR, CDEMPRESA, "
                + "CDENDERECO, CDCLIENTE, FGPEDIMPRESSO, FGEXCLUIDO) VALUES (10, 1, " + fgvenda + ", 0, '00001-00010', "
                + "strftime('%s','now') * 1000, 1, 1, 1, 1, 1, 2, 2)");
    }

    /** The item screen of order 10, as the order editor opens it for a new item. */
    private static Activity item() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PedidoProdutoNovoEditarActivity.class);
        // Code 0 for cdpedidoprod is what marks the screen as adding a new item to order 10.
        intent.putExtra(PedidoNovoEditarActivity.TAG + ".codpedido", 10);
        intent.putExtra(PedidoNovoEditarActivity.TAG + ".cdpedidoprod", 0);
        // setup() takes the activity through create, start and resume, and esperar then runs
        // whatever those steps posted.
        Activity item = Robolectric.buildActivity(PedidoProdutoNovoEditarActivity.class, intent).setup().get();
        esperar(0);
        return item;
    }

    /** Picks the product, sub-table (null = none), quantity and price, clicks Salvar; the alert or "". */
    private static String salvar(Activity item, String produto, String subTabela, String qt, String preco) {
        // escolher takes the first spinner entry whose text contains the name and throws if none
        // does.
        escolher((Spinner) item.findViewById(R.id.spinnerProduto), produto);
        // With null the sub-table spinner keeps whatever the screen selected on its own.
        if (subTabela != null) {
            escolher((Spinner) item.findViewById(R.id.spinnerSubTabelaPreco), subTabela);
        }
        digitar(item, R.id.editTextQt, qt);
        // With null the price the screen filled in is kept.
        if (preco != null) {
            digitar(item, R.id.editTextVlUnitarioVenda, preco);
        }
        item.findViewById(R.id.buttonSalvar).performClick();
        esperar(0);
        // The alert comes back as "title message" and is dismissed, so the next call on the same
        // screen starts with no dialog showing.
        return alerta();
    }

    private static String itens() {
        // Columns are joined with spaces and rows with "; ", in item order; a NULL column reads
        // "null".
        return consultar("SELECT CDPRODUTO, QTVENDA, MNUNITVENDA, MNDESCONTO, MNTOTALPROD FROM TTPEDIDOPROD ORDER BY NRITEM");
    }

    @Test
    public void descontoSemTabelaSoAteOMaximoDoProduto() throws Exception {
        preparar(1, "UPDATE TTPRECOPRODUTO SET VLMAXDESCONTO = 0 WHERE CDPRODUTO = 2");
        Activity item = item();
        assertEquals("Alerta: Valor de desconto não permitido.", salvar(item, "CAFE", null, "3", "8.99"));
        assertEquals("", salvar(item, "CAFE", null, "3", "9.50"));
        // 3 × 9.50 = 28.5, and the discount 1.5 matches 3 × (10 − 9.50) against the 10 list price
        // seen in the last tests.
        assertEquals("1 3 9.5 1.5 28.5", itens());

        // A fresh item screen, so the second save starts from empty fields.
        item = item();
        // Only the start of the message is compared; the rest of it is not checked.
        assertTrue(salvar(item, "ACUCAR", null, "1", "5.00").startsWith("Alerta: Este item não pode conter descontos."));
    }

    @Test
    public void prontaEntregaVendeSoOQueHaNaCarga() throws Exception {
        // Builds stock to sell from: a CARGA order type (3) and order 9 of that type carrying 5
        // units of product 1 at 10.
        preparar(2,
                "INSERT INTO TTTIPOPEDIDO (CDTIPOPEDIDO, NMPEDIDO, FGMOVESTOQUE, FGCONTAREC, FGPADRAO, FGHABILITADO, IDTIPO) VALUES (3, 'CARGA', 2, 2, 2, 1, 'C')",
                "INSERT INTO TTPEDIDO (CDPEDIDO, CDTIPOPEDIDO, FGVENDA, FGPROCERP, CDFECHAVENDA, DTPEDIDO, CDVENDEDOR, CDEMPRESA, CDCLIENTE, FGEXCLUIDO) "
                        + "VALUES (9, 3, 1, 1, 0, strftime('%s','now') * 1000, 1, 1, 1, 2)",
                "INSERT INTO TTPEDIDOPROD (CDPEDIDOPROD, CDPEDIDO, NRITEM, CDPRODUTO, CDUNIDADE, QTVENDA, MNUNITVENDA, MNTOTALPROD) VALUES (9, 9, 1, 1, 1, 5, 10, 50)");
        Activity item = item();
        // Asking for 6 against the 5 loaded is refused, and 5 is then accepted.
        assertEquals("Alerta: Não ha quantidade de produtos suficiente em estoque.", salvar(item, "CAFE", null, "6", null));
        assertEquals("", salvar(item, "CAFE", null, "5", null));
        // Filtered on order 10 because order 9's item sits in the same table.
        assertEquals("1 5 10 0 50", consultar("SELECT CDPRODUTO, QTVENDA, MNUNITVENDA, MNDESCONTO, MNTOTALPROD FROM TTPEDIDOPROD WHERE CDPEDIDO = 10"));
    }

    @Test
    public void subTabelaExigeOVolumeMinimo() throws Exception {
        preparar(1, "UPDATE TTTABPRECOSUB SET VLMINVOL = 50 WHERE CDTABELASUB = 2");
        Activity item = item();
        // VLMINVOL 50 on sub-table 2 shows up as a minimum of 6 units of this product; 5 is
        // refused and 6 accepted.
        assertEquals("Alerta: Esta Tabela de Preço requer um minimo de 6 itens  para o produto LEITE INTEGRAL 1L CX 12.",
                salvar(item, "LEITE", "2 - PRAZO", "5", null));
        assertEquals("", salvar(item, "LEITE", "2 - PRAZO", "6", null));
        // 6 × 50.4 = 302.4 with no discount.
        assertEquals("3 6 50.4 0 302.4", itens());
    }

    @Test
    public void flexLancaODescontoEOAcrescimoDoVendedor() throws Exception {
        // Turns flex on for the company and gives the seller MNFLEX 5 and VLDESCMAXFLEX 10.
        preparar(1, "UPDATE TTEMPRESA SET FGUSAFLEX = 1", "UPDATE TTVENDEDOR SET MNFLEX = 5, VLDESCMAXFLEX = 10");
        Activity item = item();
        assertEquals("Alerta: Valor de desconto não permitido.", salvar(item, "CAFE", "1 - A VISTA", "2", "8.99"));
        assertEquals("", salvar(item, "CAFE", "1 - A VISTA", "2", "9.50"));
        item = item();
        assertEquals("", salvar(item, "ACUCAR", "1 - A VISTA", "1", "6.00"));
        // Product 1 used −1 = 2 × (9.50 − 10), a discount; product 2's positive 0.5 is the
        // surcharge of selling it at 6.00.
        assertEquals("1 -1; 2 0.5", consultar("SELECT CDPRODUTO, MNFLEXUSADO FROM TTDESCFLEX ORDER BY CDPRODUTO"));
        // The surcharge is not stored as a discount: product 2 is 1 × 6 = 6 with MNDESCONTO 0,
        // while product 1 is 2 × 9.5 = 19 with 1 off.
        assertEquals("1 2 9.5 1 19; 2 1 6 0 6", itens());
    }

    @Test
    public void comTabelaDePrecoObrigatoriaOItemPrecisaDaSubTabela() throws Exception {
        preparar(1, "UPDATE ADMDATA SET FGUTILIZARTABPRECO = 1");
        Activity item = item();
        // With no sub-table picked, the lookup runs with code -1 and the save fails with this
        // message.
        assertEquals("Alerta: Erro de verificação da compra do produto:\nSub Tabela de preço de código \"-1\" não encontrada",
                salvar(item, "CAFE", null, "1", null));
        assertEquals("", salvar(item, "CAFE", "1 - A VISTA", "1", null));
        assertEquals("1 1 10 0 10", itens());
    }

    @Test
    public void impostosDoItemPeloNcmDoProdutoNoEstadoDoCliente() throws Exception {
        // Gives product 1 an NCM with a 10% IPI rate for company 1 and rates for state 1, which
        // the test's name ties to the client's state.
        preparar(1, "INSERT INTO TTNCM (CDNCM, IDNCM, NMNCM) VALUES (1, '09012100', 'Cafe torrado')",
                "UPDATE TTPRODUTO SET CDNCM = 1 WHERE CDPRODUTO = 1",
                "INSERT INTO TTNCMCFG (CDNCM, CDEMPRESA, VLALIQIPI) VALUES (1, 1, 10)",
                "INSERT INTO TTNCMALIQ (CDNCMALIQ, CDNCM, CDEMPRESA, CDESTADO, VLALIQREDICMS, VLSUBTRIBMVA, VLALIQREDBSICMSST, VLALIQREDICMSST, "
                        + "FGREGRAREDMVACLISN) VALUES (1, 1, 1, 1, 12, 40, 0, 18, 2)");
        Activity item = item();
        escolher((Spinner) item.findViewById(R.id.spinnerProduto), "CAFE");
        digitar(item, R.id.editTextQt, "2");
        assertEquals("10.00", texto(item, R.id.textViewPercIpi));
        // Two units at 10 make 20, and 10% of 20 is 2.00.
        assertEquals("2.00", texto(item, R.id.textViewVlIpiTotal));
        assertEquals("3.15", texto(item, R.id.textViewVlIcmsstTotal));
        // 20 + 2.00 IPI + 3.15 ICMS ST = 25.15.
        assertEquals("25.15", texto(item, R.id.textViewMnTotalImpostos));
        item.findViewById(R.id.buttonSalvar).performClick();
        esperar(0);
        // The stored product total stays 20, with the taxes in their own columns.
        assertEquals("1 2 20 3.15 2", consultar("SELECT CDPRODUTO, QTVENDA, MNTOTALPROD, MNICMSST, MNIPITOTAL FROM TTPEDIDOPROD"));
    }
}
