/*
 * Exercises NF-e issuing against an NFeServidor stub started before every test; its URL is written
 * into ATPERSISTMAP under nfews.url so the app calls it. Tests confirm the editor's
 * close-and-issue prompt and then check both sides: the notes the stub recorded (status, xPed,
 * key, TXT lines, cancellation reason) and the local TTNFEMAIL, TTNFEPEDIDO and TTNFEPRODUTO rows.
 * The same flow also feeds printing the DANFE to a Bluetooth printer stub, resending after a
 * rejection, rereading an indented XML, cancelling the note by excluding the order, and uploading
 * the XML to an FTP stub during sync. After each test the stub is stopped and Dados.fechar runs.
 */
package br.com.cyrefen.operacional;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;

import br.com.cyrefen.Dados;
import br.com.cyrefen.Documentos;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.Troca;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.NFePedido;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.printer.ImpressoraBluetooth;
import br.com.cyrefen.stubs.NFeServidor;
import br.com.cyrefen.stubs.ServidorFtp;
import br.com.cyrefen.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NFeWsTest {

    /**
     * Holds the files a test creates, such as the indented XML and the FTP root. JUnit removes the
     * folder after each test.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private NFeServidor servico;

    @Before
    public void iniciar() throws Exception {
        // A fresh stub per test, so notas() only holds the notes of the running test.
        servico = new NFeServidor("11222333000181", "chave-nfe-1");
        servico.iniciar(0);
        // The URL is taken after iniciar, once the stub has its address. INSERT OR REPLACE
        // overwrites any nfews.url row already present.
        Troca.sql("INSERT OR REPLACE INTO ATPERSISTMAP (IDKEY, NMVALUE) VALUES ('nfews.url', ?)", servico.url());
    }

    @After
    public void fechar() {
        servico.parar();
        Dados.fechar();
    }

    @Test
    public void gNFeEmiteANotaDoPedidoFechadoEImprimeODanfe() throws Exception {
        Documentos.carregar();
        // Printer stub whose aguardarFim later returns the bytes the app sent to it.
        ImpressoraBluetooth impressora = Documentos.impressoraPadrao("Impressora Balcao", "00:11:22:33:44:66");

        Activity editor = Documentos.abrirPedido("ana", "1234");
        editor.findViewById(R.id.imageButtonGerarNFe).performClick();
        // Confirming the prompt closes the order and issues the note. The test then waits for the
        // success alert that offers printing.
        Documentos.aguardarAlerta("Deseja fechar o pedido e gerar/enviar uma Nota Fiscal?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog gerada = Documentos.aguardarAlerta("Nota Fiscal gerada com sucesso. Deseja imprimi-la?");

        // The stub's first note carries xPed 17, the same value TTNFEMAIL stores as IDXPED for
        // order 1 with FGCODPROCESSO 100.
        NFeServidor.Nota nota = servico.notas().get(0);
        assertEquals("17", nota.xPed);
        assertEquals(100, nota.status);
        assertEquals(1, Documentos.contar("SELECT COUNT(*) FROM TTNFEMAIL WHERE CDPEDIDO = 1 AND FGCODPROCESSO = 100 AND IDXPED = '17'"));
        NFePedido nfe = new NFePedido();
        assertTrue(nfe.findNFeByCdpedido(1));
        assertEquals(nota.chave, nfe.getIdinfnfe());
        // The receiver's CNPJ is stored as digits only, and two TTNFEPRODUTO rows are saved.
        assertEquals("44555666000181", nfe.getIddestcnpj());
        assertEquals(2, Documentos.contar("SELECT COUNT(*) FROM TTNFEPRODUTO"));

        gerada.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the print offer opens a dialog. Idling the main looper lets it appear before
        // its print button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonImprimirNFe).performClick();
        // the DANFE as ESC/P bit-image bands of 8 dots, 582 bytes each, between ESC 3 8 and ESC 2
        byte[] recebido = impressora.aguardarFim();
        assertArrayEquals(new byte[] {0x1B, 0x33, 8, 0x1B, 0x2A, 1, 0x40, 0x02}, Arrays.copyOf(recebido, 8));
        // Removing the 3-byte ESC 3 8 prefix and the 2-byte ESC 2 suffix leaves a whole number of
        // 582-byte bands; e.g. a 2915-byte stream holds 5 bands.
        assertEquals(0, (recebido.length - 5) % 582);
        assertArrayEquals(new byte[] {0x1B, 0x32}, Arrays.copyOfRange(recebido, recebido.length - 2, recebido.length));
    }

    /** G. NF-e on the order (already closed) and its confirmation; returns the alert with the outcome. */
    private static AlertDialog gerarNFe(Activity editor, String resultado) throws InterruptedException {
        // Clicks the editor's NF-e button, accepts the close-and-issue prompt and waits for the
        // alert whose message is resultado. Callers press that alert's buttons to move on.
        editor.findViewById(R.id.imageButtonGerarNFe).performClick();
        Documentos.aguardarAlerta("Deseja fechar o pedido e gerar/enviar uma Nota Fiscal?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return Documentos.aguardarAlerta(resultado);
    }

    @Test
    public void masterEmiteANotaDoPedidoDaAnaComOFreteRateadoEmCentavos() throws Exception {
        Documentos.carregar();
        // Freight of 10 on an order whose items are 20.00 and 5.50, so the freight has to be split
        // over both items.
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE TTPEDIDO SET MNFRETE = 10, MNTOTALPEDIDO = 35.5 WHERE CDPEDIDO = 1");
        gerarNFe(Documentos.abrirPedido("master", "master"), "Nota Fiscal gerada com sucesso.");

        // the note is looked up by the order's seller, not by who is logged in
        assertEquals(1, Documentos.contar("SELECT COUNT(*) FROM TTNFEMAIL WHERE IDXPED = '17' AND FGCODPROCESSO = 100"));
        // Item lines of the TXT start with "I|". Splitting with limit -1 keeps empty fields, so
        // index 16 stays the same column even when trailing fields are blank.
        String[] itens = servico.notas().get(0).txt.split("\n");
        StringBuilder fretes = new StringBuilder();
        for (String linha : itens) {
            if (linha.startsWith("I|")) {
                fretes.append(linha.split("\\|", -1)[16]).append(' ');
            }
        }
        // 10.00 over 20.00 and 5.50: 78.43 % and the rest
        assertEquals("7.84 2.16 ", fretes.toString());
    }

    @Test
    public void notaRejeitadaPeloCnpjDoClienteEhReenviadaDepoisDaCorrecao() throws Exception {
        Documentos.carregar();
        // A CNPJ the stub rejects, so the first attempt ends in a rejection alert, which is closed
        // with its neutral button.
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE TTCLIENTE SET IDCPFCNPJ = ? WHERE CDCLIENTE = 1", new Object[] {"44.555.666/0001-99"});
        Activity editor = Documentos.abrirPedido("ana", "1234");
        gerarNFe(editor, "Nota rejeitada. Motivo: Rejeição: CNPJ do destinatário inválido").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // Corrects the client's CNPJ and issues again from the same editor.
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE TTCLIENTE SET IDCPFCNPJ = ? WHERE CDCLIENTE = 1", new Object[] {"44.555.666/0001-81"});
        gerarNFe(editor, "Nota Fiscal gerada com sucesso.");
        // the rejected note was removed from the service and the number used again
        assertEquals(1, servico.notas().size());
        assertEquals(100, servico.notas().get(0).status);
        assertEquals(1, servico.notas().get(0).numero);
        // Only the corrected CNPJ, as digits, is stored for order 1.
        assertEquals(1, Documentos.contar("SELECT COUNT(*) FROM TTNFEPEDIDO WHERE CDPEDIDO = 1 AND IDDESTCNPJ = '44555666000181'"));
    }

    /** The authorised note's XML, indented with line breaks and tabs, is read with the same key and fields. */
    @Test
    public void xmlDaNotaIndentadoEhLidoComAChaveEOsCampos() throws Throwable {
        Documentos.carregar();
        gerarNFe(Documentos.abrirPedido("ana", "1234"), "Nota Fiscal gerada com sucesso.");
        // The authorised note's XML is left in the temp dir as 00001-7.xml.
        File baixado = new File(Utils.getTempDir(), "00001-7.xml");
        String xml = new String(Files.readAllBytes(baixado.toPath()), StandardCharsets.UTF_8);
        File indentado = pasta.newFile("00001-7.xml");
        // Adds indentation. A line break and tab go before each opening tag that follows another
        // tag, and a line break goes after a closing tag that is followed by another closing tag.
        // So <a><b>1</b></a> becomes <a>, newline, tab, <b>1</b>, newline, </a>.
        Files.write(indentado.toPath(), xml.replaceAll("><(?!/)", ">\n\t<").replaceAll("(</[^>]+>)(?=</)", "$1\n")
                .getBytes(StandardCharsets.UTF_8));

        // saveXml rereads the indented file for order 1. The asserts show the whitespace changes
        // none of the key, number, receiver, address or issuer.
        assertTrue(NFeWs.saveXml(indentado, 1));

        NFePedido nfe = new NFePedido();
        assertTrue(nfe.findNFeByCdpedido(1));
        assertEquals(servico.notas().get(0).chave, nfe.getIdinfnfe());
        assertEquals("1", nfe.getIdnnf());
        assertEquals("44555666000181", nfe.getIddestcnpj());
        assertEquals("Rua das Palmeiras", nfe.getNmdestxlgr());
        assertEquals(10, nfe.getNrdestnro());
        assertEquals("Distribuidora Vale Ltda", nfe.getNmemitxnome());
        assertEquals(2, Documentos.contar("SELECT COUNT(*) FROM TTNFEPRODUTO"));
    }

    /** Pedidos: ticks the order, Excluir, confirms and gives the reason the NF-e cancellation asks. */
    private static Activity excluirPedidoComMotivo(String motivo) throws Exception {
        // Logs in as ana, opens Pedidos and ticks the first order row, which is child 1 of the
        // table.
        Activity principal = Documentos.entrar("ana", "1234");
        principal.findViewById(R.id.btn_pedidos).performClick();
        Activity lista = Tela.abrirProxima();
        ((CheckBox) ((TableLayout) lista.findViewById(R.id.tabelaDetalhes)).getChildAt(1).findViewById(R.id.checkBoxItem)).setChecked(true);
        lista.findViewById(R.id.imageButtonExcluir).performClick();
        // After the exclusion is confirmed, the reason dialog only shows once the main looper
        // idles. Its OK button reuses the client-search OK id.
        Documentos.aguardarAlerta("Deseja realmente excluir o(s) pedido(s)").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog motivoDialog = ShadowDialog.getLatestDialog();
        ((EditText) motivoDialog.findViewById(R.id.editTextInput)).setText(motivo);
        motivoDialog.findViewById(R.id.buttonLocalizarClienteOK).performClick();
        return lista;
    }

    private static Pedido aguardarPedido(String sqlCondicao) throws InterruptedException {
        // Polls every 100 ms for up to 20 s, idling the main looper so work posted back to it
        // runs. On timeout it still returns the order, and the caller's asserts then report its
        // state.
        long limite = System.currentTimeMillis() + 20000;
        // sqlCondicao is appended to the WHERE clause as raw SQL, e.g. "FGEXCLUIDO = 1".
        while (Documentos.contar("SELECT COUNT(*) FROM TTPEDIDO WHERE CDPEDIDO = 1 AND " + sqlCondicao) == 0 && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Pedido pedido = new Pedido();
        pedido.findById(1);
        return pedido;
    }

    @Test
    public void excluirPedidoEnviadoCancelaANotaAutorizada() throws Exception {
        Documentos.carregar();
        gerarNFe(Documentos.abrirPedido("ana", "1234"), "Nota Fiscal gerada com sucesso.");
        // Both cancellation tests put order 1 in FGPROCERP 2 before excluding it.
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE TTPEDIDO SET FGPROCERP = 2 WHERE CDPEDIDO = 1");

        excluirPedidoComMotivo("cliente desistiu da compra");
        Pedido pedido = aguardarPedido("FGEXCLUIDO = 1");
        // The exclusion completes with FGEXCLUIDO 1. The stub's note moves from 100 to 101 with
        // the typed reason, and TTNFEMAIL has a row with code 101.
        assertEquals(1, pedido.getFgexcluido());
        assertEquals(101, servico.notas().get(0).status);
        assertEquals("cliente desistiu da compra", servico.notas().get(0).motivoCancelamento);
        assertEquals(1, Documentos.contar("SELECT COUNT(*) FROM TTNFEMAIL WHERE CDPEDIDO = 1 AND FGCODPROCESSO = 101"));
    }

    @Test
    public void cancelamentoRecusadoPeloServicoMantemOPedido() throws Exception {
        Documentos.carregar();
        // a note the service does not know (emitted elsewhere): it answers 404
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE TTPEDIDO SET FGPROCERP = 2 WHERE CDPEDIDO = 1");
        // Local rows describe an authorised note whose key the stub never issued.
        DataBaseManager.getDb().getWritableDatabase().execSQL("INSERT INTO TTNFEMAIL (CDPEDIDO, IDXPED, DSRESPONSE, FGCODPROCESSO) VALUES (1, '17', '1', 100)");
        DataBaseManager.getDb().getWritableDatabase().execSQL("INSERT INTO TTNFEPEDIDO (CDPEDIDO, IDINFNFE, IDNNF) VALUES (1, ?, '9')",
                new Object[] {"42251211222333000181550010000000091100000011"});

        excluirPedidoComMotivo("cliente desistiu da compra");
        // The service error is shown and the order ends with FGEXCLUIDO 2 rather than 1. TTNFEMAIL
        // keeps its code 100 row.
        Documentos.aguardarAlerta("O serviço reportou um erro que impede que esta NF-e seja cancelada.");
        Pedido pedido = aguardarPedido("FGEXCLUIDO = 2");
        assertEquals(2, pedido.getFgexcluido());
        assertEquals(1, Documentos.contar("SELECT COUNT(*) FROM TTNFEMAIL WHERE CDPEDIDO = 1 AND FGCODPROCESSO = 100"));
    }

    @Test
    public void sincronizarLevaAoEscritorioOXmlDaNotaAutorizada() throws Exception {
        // FTP stub rooted in a temp folder. The finally block stops it even when an assert fails.
        ServidorFtp ftp = ServidorFtp.iniciar(pasta.newFolder("escritorio"), 0);
        try {
            Documentos.carregar();
            Activity editor = Documentos.abrirPedido("ana", "1234");
            // The negative button declines the print offer. Right after issuing, the note's
            // FGXMLENVIADOERP is 2.
            gerarNFe(editor, "Nota Fiscal gerada com sucesso.").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(1, Documentos.contar("SELECT COUNT(*) FROM TTNFEMAIL WHERE FGXMLENVIADOERP = 2"));
            Troca.configurarFtp(ftp);

            editor.onBackPressed();
            Activity lista = Tela.abrirProxima();
            // Com um arquivo no lugar da pasta nfe/, o XML não sobe: a nota fica para a próxima vez.
            File bloqueio = new File(ftp.getRaiz(), "nfe");
            // A plain file named nfe in the FTP root takes the place of the folder the XML goes
            // to. Sync still reports success, but the flag stays at 2.
            assertTrue(bloqueio.createNewFile());
            lista.findViewById(R.id.imageButtonSincronizar).performClick();
            Troca.confirmar();
            assertEquals("Processo terminado com sucesso!", Troca.esperarAlerta());
            assertEquals(1, Documentos.contar("SELECT COUNT(*) FROM TTNFEMAIL WHERE FGXMLENVIADOERP = 2"));

            // Once the file is removed, the next sync uploads nfe/00001-7.xml, whose Id attribute
            // carries the stub's key, and sets the flag to 1.
            assertTrue(bloqueio.delete());
            lista.findViewById(R.id.imageButtonSincronizar).performClick();
            Troca.confirmar();
            assertEquals("Processo terminado com sucesso!", Troca.esperarAlerta());

            String xml = new String(Files.readAllBytes(new File(ftp.getRaiz(), "nfe/00001-7.xml").toPath()), StandardCharsets.UTF_8);
            assertTrue(xml.contains("Id=\"NFe" + servico.notas().get(0).chave + "\""));
            assertEquals(1, Documentos.contar("SELECT COUNT(*) FROM TTNFEMAIL WHERE FGXMLENVIADOERP = 1"));
        } finally {
            Troca.parar(ftp);
        }
    }
}
