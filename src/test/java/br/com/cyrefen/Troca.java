package br.com.cyrefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.stubs.ServidorArquivosHttp;
import br.com.cyrefen.stubs.ServidorFtp;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test helper for the data exchange with the office: points the app at the servers started on
 * 127.0.0.1 and waits for the app's worker threads.
 */
public final class Troca {

    private Troca() {
    }

    /** Logs in through the login screen (Dados.entrar) and returns the main screen. */
    public static Activity entrar(String login, String senha) throws Exception {
        if (Boolean.getBoolean("troca.log")) {
            ShadowLog.stream = System.out;
        }
        return Dados.entrar(login, senha);
    }

    /** Waits for the question on screen, presses its positive button and returns its text. */
    public static String confirmar() throws Exception {
        AlertDialog pergunta = alertaNaTela();
        String texto = String.valueOf(shadowOf(pergunta).getMessage());
        pergunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return texto;
    }

    /** Runs SQL lines (parameters allowed) on the app's database, as test data. */
    public static void sql(String comando, Object... valores) {
        DataBaseManager.getDb().getWritableDatabase().execSQL(comando, valores);
    }

    /** The JVM (the app's platform trust store here) trusts the FTP server's certificate. */
    public static void confiar(ServidorFtp ftp) {
        System.setProperty("javax.net.ssl.trustStore", ftp.getCertificado().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", ServidorFtp.SENHA_CERTIFICADO);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Stops the server and forgets its certificate, so later tests see the JVM's own trust store. */
    public static void parar(ServidorFtp ftp) {
        ftp.parar();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    /** FTP 1 settings as the settings screen saves them, mode 2 (Local Passivo). */
    public static void configurarFtp(ServidorFtp ftp) {
        confiar(ftp);
        sql("UPDATE ADMDATA SET FTPENDERECO=?, FTPPORT=?, FTPLOGIN=?, FTPSENHA=?, FTPDIRETORIO=?, FTPMODTRANS=2, FGUTILIZAHTTP=0",
                "127.0.0.1", ftp.getPorta(), ServidorFtp.USUARIO, ServidorFtp.SENHA, "");
    }

    /** HTTP settings as the settings screen saves them, with "Utilizar HTTP" ticked. */
    public static void configurarHttp(ServidorArquivosHttp http, String cliente) {
        sql("UPDATE ADMDATA SET FGUTILIZAHTTP=1, HTTPURL=?, HTTPDIR=?, HTTPUID=?",
                http.getUrl(), cliente, "123e4567-e89b-12d3-a456-426614174000");
    }

    /**
     * Creates the service that the intent names, as the app started it, and returns its worker
     * thread, not yet started: it runs onHandleIntent as Android runs an IntentService.
     */
    @SuppressWarnings("unchecked")
    public static Thread servico(final Intent intent) throws Exception {
        final IntentService servico = Robolectric.buildIntentService(
                (Class<IntentService>) Class.forName(intent.getComponent().getClassName()), intent).create().get();
        Thread trabalho = new Thread("IntentService[" + intent.getComponent().getShortClassName() + "]") {
            @Override
            public void run() {
                ReflectionHelpers.callInstanceMethod(servico, "onHandleIntent", ClassParameter.from(Intent.class, intent));
            }
        };
        trabalho.setDaemon(true);
        trabalho.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                // stopped in parar(Thread)
            }
        });
        return trabalho;
    }

    /** Stops a service's worker, whose loop never returns (on Android it ends with the process), and the programs it runs. */
    @SuppressWarnings("removal")
    public static void parar(Thread servico) throws Exception {
        while (servico != null && servico.isAlive()) {
            servico.stop();
            ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
            servico.join(200);
        }
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    public static void esperar(String oQue, Callable<Boolean> condicao) throws Exception {
        long limite = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.call()) {
                return;
            }
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("esperou sem " + oQue);
            }
            Thread.sleep(50);
        }
    }

    private static AlertDialog alertaNaTela() throws Exception {
        esperar("um alerta", new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
                return a != null && a.isShowing() && !(a instanceof ProgressDialog);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for an alert, closes it and returns its message. */
    public static String esperarAlerta() throws Exception {
        AlertDialog alerta = alertaNaTela();
        alerta.dismiss();
        return String.valueOf(shadowOf(alerta).getMessage());
    }
}
