/*
 * Covers sending orders to the office and reading its answers, through an FTP stub, an HTTP file
 * API stub and an HTTP-FTP service stub. Each test gets a fresh temporary folder; the FTP server
 * serves one folder in it and an Escritorio stub works on the same root, processing uploaded files
 * and leaving answers. A sync is a click on the list's sync button, a confirmation and the wait
 * for the final alert. After the office has answered, the next sync moves order 1 from FGPROCERP 2
 * to 3 and fills its ERP codes. The last test covers retransmitting ticked orders, exporting them
 * to a folder and sending them by e-mail.
 */
package br.com.cyrefen.operacional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.Troca;
import br.com.cyrefen.stubs.Escritorio;
import br.com.cyrefen.stubs.ServidorArquivosHttp;
import br.com.cyrefen.stubs.ServidorFtp;
import br.com.cyrefen.stubs.ServidorHttpFtp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SincronizarPedidosTest {

    /**
     * JUnit creates a new folder before each test and deletes it afterwards, so files left by one
     * test never reach the next.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private ServidorFtp ftp;
    private Escritorio escritorio;

    @Before
    public void iniciar() throws Exception {
        ftp = ServidorFtp.iniciar(pasta.newFolder("escritorio"), 0);
        // The office reads the FTP root itself, so what the app uploads is exactly what
        // processarEnvios sees.
        escritorio = new Escritorio(ftp.getRaiz());
    }

    @After
    public void fechar() {
        // The FTP server is stopped before Dados.fechar.
        Troca.parar(ftp);
        Dados.fechar();
    }

    /** The seller's order list, with the orders of troca.sql and the FTP server configured. */
    private Activity abrirLista() throws Exception {
        Dados.carregar("basico.sql");
        Dados.carregar("troca.sql");
        Activity principal = Troca.entrar(Dados.LOGIN, Dados.SENHA);
        // Server settings are written after login and before the order list opens.
        Troca.configurarFtp(ftp);
        principal.findViewById(R.id.btn_pedidos).performClick();
        return Tela.abrirProxima();
    }

    private static String pedido(int cdpedido) {
        // Cursor.getString gives null for a NULL column and the builder appends it as "null",
        // hence results such as "2 null null".
        return TelaPedido.consultar("SELECT FGPROCERP, CDPEDIDOERP, IDPEDIDOERP FROM TTPEDIDO WHERE CDPEDIDO=?", String.valueOf(cdpedido));
    }

    private static String sincronizar(Activity lista) throws Exception {
        lista.findViewById(R.id.imageButtonSincronizar).performClick();
        Troca.confirmar();
        return Troca.esperarAlerta();
    }

    @Test
    public void pedidoFechadoVaiAoEscritorioEVoltaProcessado() throws Exception {
        Activity lista = abrirLista();

        assertEquals("Processo terminado com sucesso!", sincronizar(lista));
        // The first sync uploads order 1's XML under export/ and leaves it without ERP codes.
        assertTrue(new File(ftp.getRaiz(), "export/00001-00034.xml").length() > 0);
        assertEquals("2 null null", pedido(1));

        // Lists the files the office processed, here only order 1's.
        assertEquals(Arrays.asList("00001-00034.xml"), escritorio.processarEnvios());
        assertEquals("Processo terminado com sucesso!", sincronizar(lista));
        // The second sync reads the office's answer: status 3 and ERP codes 1001 and PV1001.
        assertEquals("3 1001 PV1001", pedido(1));
        assertFalse(new File(ftp.getRaiz(), "export/Carregados/00001-00034.xml").exists());
        // Order 2 reads "2 null null" after the same syncs.
        assertEquals("2 null null", pedido(2));
    }

    @Test
    public void pastaComBarraNoFimNaoTiraABarraDaPastaSeguinte() throws Exception {
        Activity lista = abrirLista();
        new File(ftp.getRaiz(), "oeste5").mkdir();
        new File(ftp.getRaiz(), "leste6").mkdir();
        // The trailing slash of "oeste5/" must not produce a doubled or wrong path; the file has
        // to land in oeste5/export/.
        Troca.sql("UPDATE ADMDATA SET FTPDIRETORIO=?", "oeste5/");
        assertEquals("Processo terminado com sucesso!", sincronizar(lista));
        assertTrue(new File(ftp.getRaiz(), "oeste5/export/00001-00034.xml").length() > 0);

        // Sets order 1 back to FGPROCERP 1 so the second sync has it to send again, now into
        // "leste6", written without a slash.
        Troca.sql("UPDATE TTPEDIDO SET FGPROCERP=1 WHERE CDPEDIDO=1");
        Troca.sql("UPDATE ADMDATA SET FTPDIRETORIO=?", "leste6");
        assertEquals("Processo terminado com sucesso!", sincronizar(lista));
        assertTrue(new File(ftp.getRaiz(), "leste6/export/00001-00034.xml").length() > 0);
    }

    @Test
    public void pelaApiHttpOPedidoVaiEOEscritorioConfirma() throws Exception {
        ServidorArquivosHttp http = ServidorArquivosHttp.iniciar(pasta.newFolder("http"), 0);
        try {
            // The HTTP stub keeps client "loja1"'s files in their own folder, and the office works
            // on that folder.
            Escritorio loja = new Escritorio(http.pastaDoCliente("loja1"));
            Activity lista = abrirLista();
            Troca.configurarHttp(http, "loja1");

            assertEquals("Processo terminado com sucesso!", sincronizar(lista));
            assertEquals(Arrays.asList("00001-00034.xml"), loja.processarEnvios());
            assertEquals("Processo terminado com sucesso!", sincronizar(lista));

            assertEquals("3 1001 PV1001", pedido(1));
            assertFalse(new File(loja.getPasta(), "export/Carregados/00001-00034.xml").exists());
        } finally {
            http.parar();
        }
    }

    @Test
    public void peloServicoHttpFtpOPedidoFicaEnviadoEOEscritorioConfirma() throws Exception {
        // The service serves the FTP root with token "tk-loja1", so the shared escritorio sees
        // what it receives.
        ServidorHttpFtp servico = ServidorHttpFtp.iniciar(ftp.getRaiz(), "tk-loja1", 0);
        try {
            Dados.carregar("basico.sql");
            Dados.carregar("troca.sql");
            Activity principal = Troca.entrar(Dados.LOGIN, Dados.SENHA);
            // The service link and its token are stored in ATPERSISTMAP instead of calling
            // configurarFtp.
            Troca.sql("INSERT INTO ATPERSISTMAP (IDKEY, NMVALUE) VALUES ('http_ftp_link_acesso', ?)", servico.getLink());
            Troca.sql("INSERT INTO ATPERSISTMAP (IDKEY, NMVALUE) VALUES ('http_ftp_token', 'tk-loja1')");
            principal.findViewById(R.id.btn_pedidos).performClick();
            Activity lista = Tela.abrirProxima();

            assertEquals("Processo terminado com sucesso!", sincronizar(lista));
            assertEquals("2 null null", pedido(1));
            assertEquals(Arrays.asList("00001-00034.xml"), escritorio.processarEnvios());
            assertEquals("Processo terminado com sucesso!", sincronizar(lista));

            assertEquals("3 1001 PV1001", pedido(1));
            assertFalse(new File(ftp.getRaiz(), "export/Carregados/00001-00034.xml").exists());
        } finally {
            servico.parar();
        }
    }

    /** Ticks the row of the order with that id in the list. */
    private static void marcar(Activity lista, String idPedido) {
        TableLayout tabela = (TableLayout) lista.findViewById(R.id.tabelaDetalhes);
        // Starts at 1 to skip the header row; the first row holding a non-CheckBox TextView equal
        // to the id gets its checkbox ticked.
        for (int i = 1; i < tabela.getChildCount(); i++) {
            ViewGroup linha = (ViewGroup) tabela.getChildAt(i);
            for (int j = 0; j < linha.getChildCount(); j++) {
                View v = linha.getChildAt(j);
                if (v instanceof TextView && !(v instanceof CheckBox) && idPedido.equals(((TextView) v).getText().toString())) {
                    ((CheckBox) linha.findViewById(R.id.checkBoxItem)).setChecked(true);
                    return;
                }
            }
        }
        // No row showed that id.
        throw new AssertionError("sem o pedido " + idPedido + " na lista");
    }

    @Test
    public void retransmiteOEnviadoExportaParaAPastaEEnviaPorEmail() throws Exception {
        File destino = pasta.newFolder("exportados");
        Activity lista = abrirLista();
        // Export writes into destino through the dsPathExportPed setting.
        Troca.sql("INSERT INTO ATPERSISTMAP (IDKEY, NMVALUE) VALUES ('dsPathExportPed', ?)", destino.getAbsolutePath());

        lista.findViewById(R.id.imageButtonRetransmitir).performClick();
        // With nothing ticked, the button only shows this alert.
        assertEquals("Selecione um item para retransmitir ou exportar.", Troca.esperarAlerta());

        marcar(lista, "35");
        lista.findViewById(R.id.imageButtonRetransmitir).performClick();
        assertEquals("Deseja retransmitir os pedidos selecionados?", Troca.confirmar());
        assertEquals("Processo terminado com sucesso!", Troca.esperarAlerta());
        // Only the ticked order 35 is sent again; order 34's file is not uploaded.
        assertTrue(new File(ftp.getRaiz(), "export/00001-00035.xml").length() > 0);
        assertFalse(new File(ftp.getRaiz(), "export/00001-00034.xml").exists());

        marcar(lista, "34");
        lista.findViewById(R.id.imageButtonExportar).performClick();
        assertEquals("Processo terminado com sucesso!", Troca.esperarAlerta());
        assertTrue(new File(destino, "00001-00034.xml").length() > 0);
        // After the export, order 1 still reads "2 null null".
        assertEquals("2 null null", pedido(1));

        marcar(lista, "34");
        lista.findViewById(R.id.imageButtonExportarEmail).performClick();
        Dialog pergunta = ShadowDialog.getLatestDialog();
        ((EditText) pergunta.findViewById(R.id.editTextInput)).setText("pedidos@vale.example");
        // The input dialog's OK button carries the id buttonLocalizarClienteOK.
        pergunta.findViewById(R.id.buttonLocalizarClienteOK).performClick();
        final Application app = RuntimeEnvironment.getApplication();
        // Polls until the app has started an activity; peekNextStartedActivity leaves it queued
        // for getNextStartedActivity below.
        Troca.esperar("o e-mail", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        // The started intent is a chooser; the send intent sits in its EXTRA_INTENT.
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("pedidos@vale.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> anexos = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Just one attachment, the XML of the order ticked for e-mail.
        assertEquals(1, anexos.size());
        assertTrue(new File(anexos.get(0).getPath()).getName().equals("00001-00034.xml"));
        assertTrue(new File(anexos.get(0).getPath()).length() > 0);
    }
}
