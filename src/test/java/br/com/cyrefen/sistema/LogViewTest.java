/*
 * Checks that login starts the log service and that its logcat output reaches both a broadcast and
 * the log viewer. The test logs in as master and drains the started-service queue to find the two
 * services. It runs the LogService intent on the thread from Troca.servico and listens for
 * LogService.ACTION_LOG_OUT. Then it makes the SQL executor log an error and waits until a
 * broadcast carries LINHA. Last, it opens the viewer, waits for the same line, and clears it; the
 * servico field lets the @After hand that thread to Troca.parar before Dados.fechar.
 */
package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.Troca;
import br.com.cyrefen.servicos.ImportService;
import br.com.cyrefen.servicos.LogService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login starts the log service, which reads the app's log through logcat; the viewer shows it. */
@RunWith(RobolectricTestRunner.class)
public class LogViewTest {

    /** A logged exception's stack trace names the app's package, so the service's filter lets it through. */
    private static final String LINHA = "at br.com.cyrefen.sistema.ExecutarSQL$ExportDataBase.run(ExecutarSQL.java";

    /**
     * Set only after the service-order check passes, so if an earlier assertion fails, fechar
     * passes null to Troca.parar.
     */
    private Thread servico;

    @After
    public void fechar() throws Exception {
        Troca.parar(servico);
        Dados.fechar();
    }

    @Test
    public void servicoLeOLogDoAppETelaMostraELimpa() throws Exception {
        Activity principal = Dados.entrar("master", "master");
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> servicos = new ArrayList<Intent>();
        // getNextStartedService removes one intent at a time and returns null once the queue is
        // empty, which ends the loop.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            servicos.add(i);
        }
        // Order matters: index 0 must be ImportService and index 1 LogService. A third started
        // service goes unchecked, and fewer than two make get(1) throw.
        assertEquals(Arrays.asList(ImportService.class.getName(), LogService.class.getName()),
                Arrays.asList(servicos.get(0).getComponent().getClassName(), servicos.get(1).getComponent().getClassName()));
        servico = Troca.servico(servicos.get(1));
        servico.start();
        final List<String> recebidas = new ArrayList<String>();
        IntentFilter filtro = new IntentFilter(LogService.ACTION_LOG_OUT);
        // A broadcast only matches if the filter holds every category the intent carries, so
        // intents sent with CATEGORY_DEFAULT need this line to be received.
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // String.valueOf stores a missing extra as "null" instead of a null element. The
                // check at 75 searches the joined toString of all extras, so LINHA may be in any
                // one of them.
                recebidas.add(String.valueOf(intent.getStringExtra(LogService.GETLOGS)));
            }
        }, filtro);

        // the app logs an error: a wrong command in the SQL executor
        ExecutarSQLTest.executar(principal, "UPDATE TTESTADOS SET NMESTADO='X';\n");
        Troca.esperar("a linha do erro lida pelo serviço", new Callable<Boolean>() {
            public Boolean call() {
                return recebidas.toString().contains(LINHA);
            }
        });

        principal.findViewById(R.id.btn_logview).performClick();
        final Activity tela = Tela.abrirProxima();
        final TextView log = (TextView) tela.findViewById(R.id.textViewLogger);
        Troca.esperar("o log na tela", new Callable<Boolean>() {
            public Boolean call() {
                return log.getText().toString().contains(LINHA);
            }
        });
        // Clearing is checked without waiting: the text must be empty at once and the size label
        // must read 0MB.
        tela.findViewById(R.id.buttonLimpar).performClick();
        assertEquals("", log.getText().toString());
        assertTrue(Tela.textos(tela).contains("Tamanho do log: 0MB"));
    }
}
