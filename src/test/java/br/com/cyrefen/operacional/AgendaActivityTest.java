/*
 * Robolectric tests of the seller agenda screen. They cover generating visits from routes, opening
 * a visit history or a new order from an agenda entry, regenerating without duplicates, refusing
 * an inverted period, and transferring a visit. abrirAgenda loads the TelaVendas data, sets every
 * route to today's weekday and can insert today's visits, then logs in as ana and opens the
 * agenda. gerar and transferir click through their date dialogs, and gerar idles the main looper
 * so dialogs and results appear before the asserts read them.
 */
package br.com.cyrefen.operacional;

import static br.com.cyrefen.operacional.TelaVendas.consulta;
import static br.com.cyrefen.operacional.TelaVendas.linhas;
import static br.com.cyrefen.operacional.TelaVendas.marcar;
import static br.com.cyrefen.operacional.TelaVendas.mensagem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.database.DataBaseManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Agenda of the seller ana, whose route (fechamento_agenda.sql) visits clients 1 and 2 on the weekday of the test. */
@RunWith(RobolectricTestRunner.class)
public class AgendaActivityTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    /**
     * With comVisitasHoje, inserts one agenda row per TTROTEIROCLI row, reusing the client code as
     * CDAGENDA. Each row gets FGSITAGENDA 1 and the current time in milliseconds, from strftime
     * seconds × 1000.
     */
    private static Activity abrirAgenda(boolean comVisitasHoje) throws Exception {
        TelaVendas.carregar();
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so every route falls on
        // whatever day the test runs.
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE TTROTEIRO SET FGDIASEMANA = ?",
                new Object[] {Calendar.getInstance().get(Calendar.DAY_OF_WEEK)});
        if (comVisitasHoje) {
            DataBaseManager.getDb().getWritableDatabase().execSQL("INSERT INTO TTAGENDA (CDAGENDA, CDCLIENTE, DTHRAGENDA, FGSITAGENDA) "
                    + "SELECT CDCLIENTE, CDCLIENTE, strftime('%s', 'now') * 1000, 1 FROM TTROTEIROCLI");
        }
        return TelaVendas.entrar("ana", R.id.btn_agenda);
    }

    private static TableLayout tabela(Activity agenda) {
        return (TableLayout) agenda.findViewById(R.id.tableLayoutAgenda);
    }

    /** Gerar agenda, the period fields set to these dates (null keeps the preset day), OK. */
    private static void gerar(Activity agenda, String de, String ate) {
        // The click opens the period dialog; idling first makes sure the dialog exists before
        // getLatestDialog reads it.
        agenda.findViewById(R.id.buttonGerarAgendamento).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog periodo = ShadowDialog.getLatestDialog();
        // ate is set only together with de, so passing null for de leaves both preset fields
        // untouched.
        if (de != null) {
            ((EditText) periodo.findViewById(R.id.editTextPeriodoDe)).setText(de);
            ((EditText) periodo.findViewById(R.id.editTextPeriodoAte)).setText(ate);
        }
        periodo.findViewById(R.id.buttonDataOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike gerar, there is no idle after OK; the callers read the table and database right after
     * the click.
     */
    private static void transferir(Activity agenda, String dia) {
        agenda.findViewById(R.id.buttonTransferir).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog data = ShadowDialog.getLatestDialog();
        ((EditText) data.findViewById(R.id.editTextData)).setText(dia);
        data.findViewById(R.id.buttonDataOk).performClick();
    }

    /**
     * Returns today moved by the given number of days as dd/MM/yyyy; Calendar.add rolls over
     * months, so adding 6 to 28/01 gives 03/02.
     */
    private static String dia(int dias) {
        Calendar dia = Calendar.getInstance();
        dia.add(Calendar.DAY_OF_MONTH, dias);
        return new SimpleDateFormat("dd/MM/yyyy").format(dia.getTime());
    }

    @Test
    public void agendaGeradaDosRoteirosMostraAsVisitasDoDia() throws Exception {
        // Without visits the table holds only the placeholder row and the new-order button is
        // disabled.
        Activity agenda = abrirAgenda(false);
        assertEquals(Arrays.asList("Sem agendamentos."), linhas(tabela(agenda)));
        assertFalse(agenda.findViewById(R.id.buttonNovoPedido).isEnabled());

        // One agenda row per route client: the table shows client IDs 101 and 102 under a header
        // row, while TTAGENDA stores CDCLIENTE 1 and 2, both with FGSITAGENDA 1.
        gerar(agenda, null, null);
        assertEquals(Arrays.asList("[ ] | ID | Cliente | Endereço | Bairro | Telefone | Localidade",
                "[ ] | 101 | Mercado Bom Preco | Rua das Palmeiras, 10 | Velha | 4733330001 | Blumenau/SC",
                "[ ] | 102 | Padaria Trigo Bom | Rua Amazonas, 45 | Garcia | 4733330002 | Blumenau/SC"), linhas(tabela(agenda)));
        assertEquals(Arrays.asList("1,1", "2,1"), consulta("SELECT CDCLIENTE, FGSITAGENDA FROM TTAGENDA ORDER BY 1"));

        // Cancel with no row marked is refused with a message.
        agenda.findViewById(R.id.buttonCancelarAgendamento).performClick();
        assertEquals("Selecione um item.", mensagem());
    }

    @Test
    public void visitaFeitaPeloHistoricoEPedidoAbertoPelaAgenda() throws Exception {
        Activity agenda = abrirAgenda(true);
        marcar(tabela(agenda), "102");
        agenda.findViewById(R.id.buttonNovoHistorico).performClick();
        Activity visita = Tela.abrirProxima();
        assertEquals("102 - Padaria Trigo Bom", ((Spinner) visita.findViewById(R.id.spinnerCliente)).getSelectedItem());
        ((Spinner) visita.findViewById(R.id.spinnerMotivo)).setSelection(2);
        // Spinner position 2 is stored as motive 1. Saving the visit moves agenda 2 to FGSITAGENDA
        // 5 and leaves agenda 1 at 1.
        visita.findViewById(R.id.imageButtonSalvar).performClick();
        assertEquals(Arrays.asList("1,1", "2,5"), consulta("SELECT CDAGENDA, FGSITAGENDA FROM TTAGENDA ORDER BY 1"));
        assertEquals(Arrays.asList("2,1"), consulta("SELECT CDCLIENTE, CDHISMOTIVO FROM TTHISCLIENTE"));

        // Saving opens a new screen, and its agenda button opens a fresh agenda, so the table has
        // to be read again from the new activity.
        Tela.abrirProxima().findViewById(R.id.imageButtonAgenda).performClick();
        agenda = Tela.abrirProxima();
        marcar(tabela(agenda), "101");
        // A new order from the agenda opens with the marked client and that client's address
        // already selected.
        agenda.findViewById(R.id.buttonNovoPedido).performClick();
        Activity pedido = Tela.abrirProxima();
        assertTrue(pedido instanceof PedidoNovoEditarActivity);
        assertEquals("101 - Mercado Bom Preco", ((Spinner) pedido.findViewById(R.id.spinnerCliente)).getSelectedItem().toString());
        assertEquals("Rua das Palmeiras, 10 - Velha", ((Spinner) pedido.findViewById(R.id.spinnerEnderecoEntrega)).getSelectedItem().toString());
    }

    @Test
    public void gerarDeNovoNaoRepeteClienteEPeriodoInvertidoERecusado() throws Exception {
        Activity agenda = abrirAgenda(false);
        gerar(agenda, dia(0), dia(6));
        // Generating the same week twice still leaves one row per client.
        gerar(agenda, dia(0), dia(6));
        assertEquals(Arrays.asList("1", "2"), consulta("SELECT CDCLIENTE FROM TTAGENDA ORDER BY 1"));

        // A period whose start is after its end is refused, and the two existing rows stay.
        gerar(agenda, dia(1), dia(0));
        assertEquals("Data final deve ser maior que a inicial.", mensagem());
        assertEquals(2, consulta("SELECT * FROM TTAGENDA").size());
    }

    @Test
    public void visitaTransferidaSoParaDiasSeguintes() throws Exception {
        Activity agenda = abrirAgenda(true);
        marcar(tabela(agenda), "101");
        // Today is refused as a target; the table keeps its header and two rows.
        transferir(agenda, dia(0));
        assertEquals("O item só pode ser transferido para dias seguintes.", mensagem());
        assertEquals(3, linhas(tabela(agenda)).size());

        // Tomorrow is accepted and the visit leaves today's list. Agenda 1 is now dated after now
        // with FGSITAGENDA 4.
        transferir(agenda, dia(1));
        assertEquals(2, linhas(tabela(agenda)).size());
        assertEquals(Arrays.asList("1,4"), consulta("SELECT CDAGENDA, FGSITAGENDA FROM TTAGENDA WHERE DTHRAGENDA > strftime('%s', 'now') * 1000"));
    }
}
