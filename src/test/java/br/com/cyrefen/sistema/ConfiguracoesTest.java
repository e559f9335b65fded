/*
 * Tests screens reached from the system settings and the dialogs they open, under Robolectric.
 * Sessao.carregar runs before each test and Dados.fechar after it. Dialogs are found through
 * Robolectric's latest-dialog shadows, and the main looper is drained after clicks so that posted
 * UI work finishes before anything is asserted. Results are checked by querying the tables
 * directly with Dados.valor, or by reading keys from PersistMap.
 */
package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import br.com.cyrefen.Avisos;
import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.Troca;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.stubs.Escritorio;
import br.com.cyrefen.stubs.ServidorFtp;
import br.com.zenvatec.androidtools.utils.PersistMap;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings menu, extra settings, remove old orders, restructure clients, discount dialog. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracoesTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @Before
    public void dados() throws Exception {
        // The order-removal tests depend on the state set up here, with orders 1 and 2 already
        // present; the test that adds order 3 expects exactly "1,2,3" afterwards.
        Sessao.carregar();
    }

    @After
    public void fechar() {
        Dados.fechar();
    }

    /**
     * Robolectric's paused main looper does not run queued tasks by itself. Dialog item clicks and
     * other posted UI work only take effect once it is idled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void outrasConfiguracoesGravamOTempoDeLogoffEOsIndicadores() throws Exception {
        Activity extras = Sessao.abrirConfiguracao(Dados.entrar("master", "master"), R.id.layoutOutrasConfigs);
        extras.findViewById(R.id.layoutLogoffUsuario).performClick();
        idle();
        AlertDialog logoff = ShadowAlertDialog.getLatestAlertDialog();
        // The label at position 4 is checked before the click at the same position, so a change in
        // the list's order fails here and not later in the database check.
        assertEquals("5 minutos", logoff.getListView().getAdapter().getItem(4));
        shadowOf(logoff).clickOnItem(4);
        idle();
        extras.findViewById(R.id.checkBoxControlaEstoque).performClick();
        extras.onBackPressed();
        assertTrue(Tela.abrirProxima() instanceof ConfiguracoesSistemaActivity);

        // Both columns are joined with '|' so one query checks both: the timeout is stored as 5
        // and the single click on the stock checkbox leaves its flag at 1.
        assertEquals("5|1", Dados.valor("SELECT TIMEOUTLOGOFF||'|'||FGCONTROLAESTQ FROM ADMDATA"));
        // Saving the extra settings leaves the master password stored in the form produced by
        // DCcriptografia.criptografar("master", 5).
        assertEquals(DCcriptografia.criptografar("master", 5), Dados.valor("SELECT SENHAMASTER FROM ADMDATA"));
    }

    @Test
    public void opcoesDoMenuDeConfiguracoesSaoGravadas() throws Exception {
        Activity configuracoes = Sessao.abrirConfiguracoes(Dados.entrar("master", "master"));
        configuracoes.findViewById(R.id.checkBoxExibirMixDeProduto).performClick();
        configuracoes.findViewById(R.id.checkBoxFgBaseFlex).performClick();
        // The two checkboxes are stored in different places: one under a PersistMap key, the other
        // in a TTEMPRESA column. Both are stored as "1" after a single click.
        assertEquals("1", new PersistMap(DataBaseManager.getDb()).getValue("mostrarMixDeProdutos"));
        assertEquals("1", Dados.valor("SELECT FGBASEFLEX FROM TTEMPRESA"));
    }

    @Test
    public void removerPedidosAntigosMantemOsDoUltimoAnoEGuardaOPeriodo() throws Exception {
        Activity configuracoes = Sessao.abrirConfiguracoes(Dados.entrar("ana", "1234"));
        configuracoes.findViewById(R.id.layoutRemoverPedidos).performClick();
        Activity remover = Tela.abrirProxima();
        // For the user ana, the remove-all button is present but invisible.
        assertEquals(android.view.View.INVISIBLE, remover.findViewById(R.id.imageButtonTodos).getVisibility());

        remover.findViewById(R.id.imageButton1ano).performClick();
        // The removal only runs after the positive button of the confirmation dialog is pressed;
        // the looper is then idled so the toast is shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Pedidos removidos", Avisos.ultimoToast());
        // Only order 2 remains after removing orders older than one year.
        assertEquals("2", Dados.valor("SELECT GROUP_CONCAT(CDPEDIDO) FROM TTPEDIDO"));

        remover.findViewById(R.id.linearLayout6meses).performClick();
        remover.onBackPressed();
        // Choosing six months and leaving the screen stores period code "3". Reopening the screen
        // must show the six-month radio button checked and not the "none" one, so the setting
        // survives a reopen.
        assertEquals("3", new PersistMap(DataBaseManager.getDb()).getValue(PersistMapConstant.REMOVER_PEDIDOS));
        configuracoes.findViewById(R.id.layoutRemoverPedidos).performClick();
        remover = Tela.abrirProxima();
        assertTrue(((RadioButton) remover.findViewById(R.id.radioButton6meses)).isChecked());
        assertTrue(!((RadioButton) remover.findViewById(R.id.radioButtonNenhum)).isChecked());
    }

    @Test
    public void periodoDeRemoverPedidosValeNoLoginMantendoOsNaoEnviados() throws Exception {
        // order 3: like the two-year-old order 1, but not yet sent
        Troca.sql("INSERT INTO TTPEDIDO (CDPEDIDO,IDPEDIDO,CDVENDEDOR,CDEMPRESA,CDTIPOPEDIDO,FGPROCERP,DTPEDIDO) "
                + "SELECT ?,?,CDVENDEDOR,CDEMPRESA,CDTIPOPEDIDO,?,DTPEDIDO FROM TTPEDIDO WHERE CDPEDIDO=1", 3, "3", Pedido.FGPROCERP_FECHADO_NAO_ENVIADO);
        // Choosing a period on its own deletes nothing; all three orders are still present after
        // leaving the screen.
        Activity remover = Sessao.abrirConfiguracao(Dados.entrar("ana", "1234"), R.id.layoutRemoverPedidos);
        remover.findViewById(R.id.linearLayout6meses).performClick();
        remover.onBackPressed();
        assertEquals("1,2,3", Dados.valor("SELECT GROUP_CONCAT(CDPEDIDO) FROM TTPEDIDO"));

        // The stored period is applied at the next login. Order 1 is deleted, but order 3 has the
        // same date and stays, because its FGPROCERP marks it as closed and not yet sent.
        Dados.entrar("ana", "1234");
        assertEquals("2,3", Dados.valor("SELECT GROUP_CONCAT(CDPEDIDO) FROM TTPEDIDO"));
    }

    @Test
    public void reestruturarReimportaOsClientesDoEscritorioEReligaOsPedidos() throws Exception {
        // The stub's root folder is where Escritorio publishes the files that the restructuring
        // imports; it is stopped in the finally block.
        ServidorFtp ftp = ServidorFtp.iniciar(pasta.newFolder("escritorio"), 0);
        try {
            // the office renumbered the clients: Mercado Bom Preco 1 -> 11, Padaria Trigo Bom 2 -> 12
            Escritorio escritorio = new Escritorio(ftp.getRaiz());
            escritorio.publicar("EXCLIENTE.DCT",
                    "INSERT INTO TTCLIENTE (CDCLIENTE, CDCLIENTEERP, FGSITUACAO, IDCLIENTE, IDFANTASIA, NMRAZAO, CDVENDEDOR) VALUES (11, 101, 1, '101', 'Mercado Bom Preco', 'Mercado Bom Preco Ltda', 1);",
                    "INSERT INTO TTCLIENTE (CDCLIENTE, CDCLIENTEERP, FGSITUACAO, IDCLIENTE, IDFANTASIA, NMRAZAO, CDVENDEDOR) VALUES (12, 102, 1, '102', 'Padaria Trigo Bom', 'Padaria Trigo Bom Ltda', 1);");
            // The published addresses 21 and 22 belong to the new clients 11 and 12, with ERP
            // codes 31 and 32.
            escritorio.publicar("EXENDCLI.DCT",
                    "INSERT INTO TTENDERECO (CDENDERECO, CDENDERECOERP, CDCLIENTEERP, FGATIVO, NMENDERECO, CDCLIENTE, FGPRINCIPAL) VALUES (21, 31, 101, 1, 'Rua das Palmeiras', 11, 1);",
                    "INSERT INTO TTENDERECO (CDENDERECO, CDENDERECOERP, CDCLIENTEERP, FGATIVO, NMENDERECO, CDCLIENTE, FGPRINCIPAL) VALUES (22, 32, 102, 1, 'Rua Amazonas', 12, 1);");
            Activity principal = Troca.entrar("master", "master");
            Troca.configurarFtp(ftp);
            // The orders are pointed at the old client codes: order 1 at client 2 (ERP 102) and
            // order 2 at client 1 (ERP 101). The assertions below then expect 102 to be relinked
            // to 12 with address 22/32, and 101 to 11 with 21/31.
            Troca.sql("UPDATE TTPEDIDO SET CDCLIENTE=2, CDCLIENTEERP=102, CDENDERECO=3, CDENDERECOERP=3 WHERE CDPEDIDO=1");
            Troca.sql("UPDATE TTPEDIDO SET CDCLIENTE=1, CDCLIENTEERP=101, CDENDERECO=1, CDENDERECOERP=1 WHERE CDPEDIDO=2");

            Dialog dialogo = reestruturar(principal);

            assertEquals("Reestruturação executada com sucesso", texto(dialogo, R.id.text_error));
            // A successful run ticks all six step checkboxes of the dialog.
            for (int passo : new int[]{R.id.step0, R.id.step1, R.id.step2, R.id.step3, R.id.step4, R.id.step5}) {
                assertTrue(((CheckBox) dialogo.findViewById(passo)).isChecked());
            }
            assertEquals("11,12", Dados.valor("SELECT GROUP_CONCAT(CDCLIENTE) FROM (SELECT CDCLIENTE FROM TTCLIENTE ORDER BY 1)"));
            assertEquals("12|102|22|32", Dados.valor("SELECT CDCLIENTE||'|'||CDCLIENTEERP||'|'||CDENDERECO||'|'||CDENDERECOERP FROM TTPEDIDO WHERE CDPEDIDO=1"));
            assertEquals("11|101|21|31", Dados.valor("SELECT CDCLIENTE||'|'||CDCLIENTEERP||'|'||CDENDERECO||'|'||CDENDERECOERP FROM TTPEDIDO WHERE CDPEDIDO=2"));
        } finally {
            Troca.parar(ftp);
        }
    }

    @Test
    public void reestruturarSemServidorParaNaImportacaoEAvisa() throws Exception {
        Dialog dialogo = reestruturar(Dados.entrar("master", "master"));
        // With no FTP address configured, step 2 is ticked and step 3 is not, so the run stops at
        // the import.
        assertEquals("Um endereco do servidor FTP deve ser configurado antes para importação.", texto(dialogo, R.id.text_error));
        assertTrue(((CheckBox) dialogo.findViewById(R.id.step2)).isChecked());
        assertTrue(!((CheckBox) dialogo.findViewById(R.id.step3)).isChecked());
    }

    /** Outros, Reestruturar clientes, Reestruturar; waits until the close button is back. */
    private static Dialog reestruturar(Activity principal) throws Exception {
        principal.findViewById(R.id.btn_reestruturar_clientes).performClick();
        // The latest dialog is the one opened by the click just before.
        final Dialog dialogo = ShadowDialog.getLatestDialog();
        dialogo.findViewById(R.id.btn_reestruturar).performClick();
        // The close button becoming enabled again is the only signal used to tell that the run has
        // ended; the dialog is final so the anonymous Callable can read it.
        Troca.esperar("o fim da reestruturação", new Callable<Boolean>() {
            public Boolean call() {
                return dialogo.findViewById(R.id.btn_fechar).isEnabled();
            }
        });
        return dialogo;
    }

    private static String texto(Dialog dialogo, int id) {
        return ((TextView) dialogo.findViewById(id)).getText().toString();
    }

    @Test
    public void descontoPercentualEntregaOValorDigitadoOuZero() throws Exception {
        Activity tela = Dados.entrar("master", "master");
        // A one-element array lets the anonymous callback hand the value back, because Java only
        // lets inner classes capture effectively final locals.
        final Double[] recebido = new Double[1];
        DescontoPercentualDialog.DescontoPercentualCallback callback = new DescontoPercentualDialog.DescontoPercentualCallback() {
            @Override
            public void execute(Double percentual) {
                recebido[0] = percentual;
            }
        };
        DescontoPercentualDialog dialogo = new DescontoPercentualDialog(tela, callback);
        ((EditText) dialogo.findViewById(R.id.editTextPercentual)).setText("12.5");
        dialogo.findViewById(R.id.buttonAplicar).performClick();
        assertEquals(Double.valueOf(12.5), recebido[0]);
        // Applying the discount also dismisses the dialog.
        assertTrue(!dialogo.isShowing());

        // A new dialog with nothing typed delivers 0.0 to the callback, not null.
        dialogo = new DescontoPercentualDialog(tela, callback);
        dialogo.findViewById(R.id.buttonAplicar).performClick();
        assertEquals(Double.valueOf(0.0), recebido[0]);
    }
}
