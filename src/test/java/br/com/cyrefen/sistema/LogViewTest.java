package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.servicos.ImportService;
import br.com.cyrefen.servicos.LogService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login starts the log service; the viewer shows what the service sends. */
@RunWith(RobolectricTestRunner.class)
public class LogViewTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    @Test
    public void loginIniciaOServicoDeLogEATelaMostraAsLinhasDele() throws Exception {
        Activity principal = Dados.entrar("master", "master");
        Application app = RuntimeEnvironment.getApplication();
        List<String> servicos = new ArrayList<String>();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            servicos.add(i.getComponent().getClassName());
        }
        assertEquals(Arrays.asList(ImportService.class.getName(), LogService.class.getName()), servicos);

        shadowOf(app).clearBroadcastIntents();
        principal.findViewById(R.id.btn_logview).performClick();
        Activity tela = Tela.abrirProxima();
        assertEquals(LogService.ACTION_LOG_IN, shadowOf(app).getBroadcastIntents().get(0).getAction());

        Intent ultimas = new Intent(LogService.ACTION_LOG_OUT).addCategory(Intent.CATEGORY_DEFAULT);
        ultimas.putExtra(LogService.GETLASTLOGS, new ArrayList<String>(Arrays.asList("10:00: entrou\n", "10:01: abriu\n")));
        app.sendBroadcast(ultimas);
        Intent nova = new Intent(LogService.ACTION_LOG_OUT).addCategory(Intent.CATEGORY_DEFAULT);
        nova.putExtra(LogService.GETLOGS, "10:02: saiu\n");
        app.sendBroadcast(nova);
        shadowOf(Looper.getMainLooper()).idle();

        TextView log = (TextView) tela.findViewById(R.id.textViewLogger);
        assertEquals("10:00: entrou\n10:01: abriu\n10:02: saiu\n", log.getText().toString());
        tela.findViewById(R.id.buttonLimpar).performClick();
        assertEquals("", log.getText().toString());
        assertTrue(Tela.textos(tela).contains("Tamanho do log: 0MB"));
    }
}
