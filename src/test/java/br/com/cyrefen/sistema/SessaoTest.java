/*
 * Tests the three ways a session on the main screen ends, each after a master login through Dados.
 * A one-minute idle timeout, set in ADMDATA.TIMEOUTLOGOFF, must start the login with EXIT=true.
 * The Logoff menu item must finish the main screen and open the login. The Exit item must ask
 * first and then finish without opening anything. @After closes everything through Dados.fechar.
 */
package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.database.DataBaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Idle logoff (ADMDATA.TIMEOUTLOGOFF), and the Logoff and Exit items of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SessaoTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    @Test
    public void semInteracaoPorUmMinutoVoltaAoLogin() throws Exception {
        // The UPDATE runs after a first login screen is opened and finished and before the timed
        // login. The timeout of one minute is therefore in the table when the measured session
        // starts.
        Dados.abrirLogin().finish();
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE ADMDATA SET TIMEOUTLOGOFF=1");
        Activity principal = Dados.entrar("master", "master");
        // Clears the intents the login left, so the next intent found is the one the idle logoff
        // starts.
        shadowOf(principal).clearNextStartedActivities();

        Intent proxima = null;
        // Waits in real time: at most 70 rounds of a one-second sleep and a main-looper idle. That
        // allows about 10 s over the one-minute timeout, and the loop ends at the first started
        // activity.
        for (int i = 0; i < 70 && proxima == null; i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            proxima = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        }
        assertNotNull("sem logoff depois de 70 s", proxima);
        assertEquals(UserAutentication.class.getName(), proxima.getComponent().getClassName());
        // The logoff must send EXIT=true with the UserAutentication intent.
        assertTrue(proxima.getBooleanExtra("EXIT", false));
        // The first abrirProxima result is thrown away; the test expects the login screen only
        // from the second call.
        Tela.abrirProxima();
        Activity login = Tela.abrirProxima();
        assertTrue(login instanceof UserAutentication);
        assertNotNull(login.findViewById(R.id.buttonEntrar));
    }

    @Test
    public void logoffVoltaAoLogin() throws Exception {
        Activity principal = Dados.entrar("master", "master");
        shadowOf(principal).clickMenuItem(R.id.actionBarLogoff);
        assertTrue(principal.isFinishing());
        assertTrue(Tela.abrirProxima() instanceof UserAutentication);
    }

    @Test
    public void sairPerguntaEFechaOSistema() throws Exception {
        Activity principal = Dados.entrar("master", "master");
        shadowOf(principal).clickMenuItem(R.id.actionBarSair);
        AlertDialog pergunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja sair do sistema?", shadowOf(pergunta).getMessage().toString());
        // Confirming the question and then idling the main looper lets work the click left queued
        // run before the checks.
        pergunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(principal.isFinishing());
        // After exiting, no further activity may be started.
        assertEquals(null, Tela.abrirProxima());
    }
}
