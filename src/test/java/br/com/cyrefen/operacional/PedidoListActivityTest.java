/*
 * Drives the order list loaded from pedidos.sql under pt-BR resources. It covers the default
 * listing, search by period and sale type or by status, exclusion by a seller and then by master,
 * and how excluding an order affects a scheduled visit. Rows are read as " | "-joined texts
 * through linhas. Database effects are checked with consultar, which returns columns separated by
 * spaces and rows joined by "; ", or an empty string when nothing matches.
 */
package br.com.cyrefen.operacional;

import static br.com.cyrefen.operacional.TelaPedido.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.Utils;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class PedidoListActivityTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    /**
     * Today's date in the list's dd/MM/yy form, computed once when the class loads.
     */
    private static final String HOJE = Utils.dateToString(new java.util.Date(), "dd/MM/yy");

    @Test
    public void listaMostraOsPedidosDeHojeEOsNaoProcessadosComOTotal() throws Exception {
        Activity lista = abrirLista("pedidos.sql");
        TableLayout tabela = (TableLayout) lista.findViewById(R.id.tabelaDetalhes);
        // The default listing shows today's orders and the unprocessed ones; the total 45.45 is
        // 20.00 + 25.45.
        assertEquals(Arrays.asList(
                "1 | 00001-00002 | 1 | V | Padaria Trigo Bom | " + HOJE + " | 20.00 | 0.00",
                "2 | 00001-00001 | 1 | V | Mercado Bom Preco | " + HOJE + " | 25.45 | 0.00"), linhas(tabela));
        assertEquals("Valor total: 45.45", texto(lista, R.id.textViewTotal));

        // Child 0 of the table is not an order, and child 1 is the first listed order, Padaria
        // Trigo Bom; clicking it opens that order in the editor.
        tabela.getChildAt(1).performClick();
        Activity editor = Tela.abrirProxima();
        assertTrue(Tela.textos(editor).contains("<102 - Padaria Trigo Bom>"));
        assertEquals("20.00", texto(editor, R.id.editTextPedidoTotal));
    }

    @Test
    public void buscaPorPeriodoAteHojeETipoDeVenda() throws Exception {
        Activity lista = abrirLista("pedidos.sql");
        lista.findViewById(R.id.imageButtonProcurar).performClick();
        Dialog busca = ShadowDialog.getLatestDialog();
        // A free-text date is refused with an error alert.
        digitar(busca, R.id.editTextPeriodoDe, "ontem");
        busca.findViewById(R.id.buttonLocalizar).performClick();
        esperar(0);
        assertEquals("Erro: Data inválida", alerta());

        Calendar dezDiasAtras = Calendar.getInstance();
        dezDiasAtras.add(Calendar.DAY_OF_MONTH, -10);
        // Ten days back up to today, with Entrega Futura selected, finds 00001-00003 above
        // 00001-00002, although 00001-00003 was not in the default list. Of the 42.00 total, 20.00
        // belongs to 00001-00002, which leaves 22.00 for 00001-00003.
        digitar(busca, R.id.editTextPeriodoDe, Utils.dateToString(dezDiasAtras.getTime()));
        digitar(busca, R.id.editTextPeriodoAte, Utils.getDataHoje());
        ((RadioButton) busca.findViewById(R.id.radioEntregaFutura)).setChecked(true);
        busca.findViewById(R.id.buttonLocalizar).performClick();
        esperar(0);
        TableLayout tabela = (TableLayout) lista.findViewById(R.id.tabelaDetalhes);
        assertEquals(2, linhas(tabela).size());
        assertTrue(linhas(tabela).get(0).contains("00001-00003"));
        assertTrue(linhas(tabela).get(1).contains("00001-00002"));
        assertEquals("Valor total: 42.00", texto(lista, R.id.textViewTotal));
    }

    @Test
    public void buscaPorSituacao() throws Exception {
        Activity lista = abrirLista("pedidos.sql");
        lista.findViewById(R.id.imageButtonProcurar).performClick();
        Dialog busca = ShadowDialog.getLatestDialog();
        ((Spinner) busca.findViewById(R.id.spinnerStatusPedido)).setSelection(4);
        // Position 4 of the status spinner leaves only 00001-00003.
        busca.findViewById(R.id.buttonLocalizar).performClick();
        esperar(0);
        TableLayout tabela = (TableLayout) lista.findViewById(R.id.tabelaDetalhes);
        assertEquals(1, linhas(tabela).size());
        assertTrue(linhas(tabela).get(0).contains("00001-00003"));
    }

    @Test
    public void vendedorMarcaComoExcluidoEOMasterRestauraEApaga() throws Exception {
        Activity lista = abrirLista("pedidos.sql");
        TableLayout tabela = (TableLayout) lista.findViewById(R.id.tabelaDetalhes);
        ((CheckBox) ((TableRow) tabela.getChildAt(2)).getChildAt(0)).setChecked(true);
        // Child 2 is order 1. A seller's exclusion only marks it, setting FGEXCLUIDO 1 and
        // FGPROCERP 1, and drops it from the list.
        lista.findViewById(R.id.imageButtonExcluir).performClick();
        esperar(0);
        confirmar();
        assertEquals(1, linhas(tabela).size());
        assertEquals("1 1", consultar("SELECT FGEXCLUIDO, FGPROCERP FROM TTPEDIDO WHERE CDPEDIDO = 1"));

        // Master still sees both orders, including the marked one, and Restaurar sets its
        // FGEXCLUIDO to 2.
        lista = Dados.entrar("master", "master");
        lista.findViewById(R.id.btn_pedidos).performClick();
        lista = Tela.abrirProxima();
        tabela = (TableLayout) lista.findViewById(R.id.tabelaDetalhes);
        assertEquals(2, linhas(tabela).size());
        ((CheckBox) ((TableRow) tabela.getChildAt(2)).getChildAt(0)).setChecked(true);
        lista.findViewById(R.id.imageButtonRestaurar).performClick();
        esperar(0);
        assertEquals("2", consultar("SELECT FGEXCLUIDO FROM TTPEDIDO WHERE CDPEDIDO = 1"));

        ((CheckBox) ((TableRow) tabela.getChildAt(1)).getChildAt(0)).setChecked(true);
        // With the first row ticked as well, a long press on Excluir deletes orders 1 and 2
        // together with their items. The empty table shows a single message row, and the header
        // keeps a single cell.
        lista.findViewById(R.id.imageButtonExcluir).performLongClick();
        esperar(0);
        confirmar();
        assertEquals("", consultar("SELECT CDPEDIDO FROM TTPEDIDO WHERE CDPEDIDO IN (1, 2)"));
        assertEquals("", consultar("SELECT CDPEDIDOPROD FROM TTPEDIDOPROD WHERE CDPEDIDO IN (1, 2)"));
        assertEquals(Arrays.asList("Nada consta na lista."), linhas(tabela));
        assertEquals(1, ((TableRow) lista.findViewById(R.id.linhaCabecalho)).getChildCount());
    }

    @Test
    public void excluirOUnicoPedidoDoDiaReabreAVisitaDaAgenda() throws Exception {
        Activity lista = abrirLista("pedidos.sql");
        // Order 2 is moved to 15:00 today, and client 2 gets a visit at 09:00 the same day with
        // FGSITAGENDA 2.
        Calendar dia = Calendar.getInstance();
        dia.set(Calendar.HOUR_OF_DAY, 9);
        dia.set(Calendar.MINUTE, 0);
        String visita = String.valueOf(dia.getTimeInMillis());
        dia.set(Calendar.HOUR_OF_DAY, 15);
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE TTPEDIDO SET DTPEDIDO = ? WHERE CDPEDIDO = 2",
                new Object[] {dia.getTimeInMillis()});
        DataBaseManager.getDb().getWritableDatabase().execSQL(
                "INSERT INTO TTAGENDA (CDAGENDA, CDCLIENTE, DTHRAGENDA, FGSITAGENDA) VALUES (1, 2, ?, 2)", new Object[] {visita});
        TableLayout tabela = (TableLayout) lista.findViewById(R.id.tabelaDetalhes);
        ((CheckBox) ((TableRow) tabela.getChildAt(1)).getChildAt(0)).setChecked(true);
        lista.findViewById(R.id.imageButtonExcluir).performClick();
        esperar(0);
        confirmar();
        // Excluding that order, the client's only one of the day, sets the visit's FGSITAGENDA to
        // 1.
        assertEquals("1", consultar("SELECT FGSITAGENDA FROM TTAGENDA"));
    }
}
