/*
 * Tests the error reports the app mails: one the user types from the settings menu, one saved by a
 * crash and sent at the next login, and the warning shown when no mail server answers. Before each
 * test, a GreenMail SMTP server with a single user starts on a free port of 127.0.0.1. apontarSmtp
 * then writes that host, port, user and password into the app's PersistMap settings. esperar
 * blocks for the mail and then gives the main looper time to show the result. After each test the
 * server stops and Dados.fechar runs.
 */
package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;
import br.com.zenvatec.androidtools.utils.PersistMap;
import br.com.zenvatec.androidtools.utils.PersistMapProperties;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** "Reportar um erro" and the crash report, mailed to a GreenMail server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ReportarErroTest {

    private GreenMail smtp;

    @Before
    public void iniciarSmtp() {
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.setUser("log@loja.test", "log@loja.test", "segredo");
        smtp.start();
        apontarSmtp(smtp.getSmtp().getPort());
    }

    /**
     * Writes the four SMTP_ERRO keys through a PersistMap on DataBaseManager.getDb() and saves
     * them. The settings then point at whatever port is passed, even a closed one, as the last
     * test relies on.
     */
    static void apontarSmtp(int porta) {
        PersistMap map = new PersistMap(DataBaseManager.getDb());
        map.put(PersistMapConstant.SMTP_ERRO_SERVIDOR, "127.0.0.1");
        map.put(PersistMapConstant.SMTP_ERRO_PORTA, String.valueOf(porta));
        map.put(PersistMapConstant.SMTP_ERRO_USUARIO, "log@loja.test");
        map.put(PersistMapConstant.SMTP_ERRO_SENHA, "segredo");
        map.save();
    }

    @After
    public void fechar() {
        smtp.stop();
        Dados.fechar();
    }

    /** Waits for the background send and the screen's answer. */
    static void esperar(GreenMail smtp, int mensagens) throws Exception {
        // Waits up to 5000 ms for the given number of messages; the boolean result is ignored, so
        // a missing mail shows up in the caller's own assertions instead.
        smtp.waitForIncomingEmail(5000, mensagens);
        // 20 rounds of 50 ms sleep plus a main-looper idle, about one second, let the background
        // send post its outcome to the screen.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void usuarioReportaUmErroEORelatorioChegaComOBancoCompactado() throws Exception {
        Activity principal = Dados.entrar("master", "master");
        // In this flow the settings menu item shows an input dialog; the typed text goes into
        // editTextInput and buttonLocalizarClienteOK sends it.
        shadowOf(principal).clickMenuItem(R.id.actionBarConfiguracoes);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.editTextInput)).setText("Abri pedidos\nfechou");
        dialogo.findViewById(R.id.buttonLocalizarClienteOK).performClick();
        esperar(smtp, 1);

        MimeMessage[] recebidas = smtp.getReceivedMessages();
        assertEquals(1, recebidas.length);
        // Subject layout as asserted: version, user shown twice, then the reason in brackets; the
        // user report uses "[Reportado pelo usuário]".
        assertEquals("1.10.15.76 master - master [Reportado pelo usuário]", recebidas[0].getSubject());
        MimeMultipart partes = (MimeMultipart) recebidas[0].getContent();
        // The newline typed at 169 must come out as "<br />" in the first body part; the second
        // part must be the attachment datacompany.zip.
        assertTrue(GreenMailUtil.getBody(partes.getBodyPart(0)).contains("Abri pedidos<br />fechou"));
        assertEquals("datacompany.zip", partes.getBodyPart(1).getFileName());
        // mostrou scans every dialog shown, so this proves the failure alert never appeared during
        // the send.
        assertFalse(Sessao.mostrou("Não foi possível reportar o erro"));
    }

    @Test
    public void relatorioDoUltimoFechamentoEEnviadoNoProximoLoginUmaVezSo() throws Exception {
        Dados.entrar("master", "master").finish();
        // Calling the default handler directly acts as a crash without ending the test thread; the
        // report it keeps is expected to go out at the next login.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("falhou ao somar"));

        Activity principal = Dados.entrar("master", "master");
        assertTrue(Sessao.mostrou("Um erro fez com que o aplicativo fosse fechado."));
        esperar(smtp, 1);

        MimeMessage[] recebidas = smtp.getReceivedMessages();
        assertEquals(1, recebidas.length);
        assertEquals("1.10.15.76 master - master [java.lang.IllegalStateException: falhou ao somar]", recebidas[0].getSubject());
        assertTrue(GreenMailUtil.getBody(recebidas[0]).contains("falhou ao somar"));
        // After the send, the errorMsgToDeveloper key must be gone from the "erros" properties.
        assertFalse(new PersistMapProperties("erros").containsKey("errorMsgToDeveloper"));

        principal.finish();
        Dados.entrar("master", "master");
        // A third login waits one second for a second message and must see none, so the crash
        // report goes out only once.
        assertFalse(smtp.waitForIncomingEmail(1000, 2));
    }

    @Test
    public void semServidorDeEmailAvisaQueNaoFoiPossivelReportar() throws Exception {
        // Stopping the server before login leaves the settings pointing at a closed port, so the
        // send must fail.
        smtp.stop();
        Activity principal = Dados.entrar("master", "master");
        shadowOf(principal).clickMenuItem(R.id.actionBarConfiguracoes);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.editTextInput)).setText("x");
        dialogo.findViewById(R.id.buttonLocalizarClienteOK).performClick();
        // Polls at most 100 × 50 ms, about five seconds, idling the main looper each time, and
        // stops as soon as the alert is found.
        for (int i = 0; i < 100 && !Sessao.mostrou("Não foi possível reportar o erro"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Sessao.mostrou("Não foi possível reportar o erro"));
    }
}
