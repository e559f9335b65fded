/*
 * Drives the help menu that opens from the main screen's action_help item. The first test checks
 * its three entries, then opens each one by list position: 2 shows the about dialog, 1 the release
 * notes and 0 online help. After each, it backs out, and finally it returns to the main activity.
 * The second test removes the active network and expects a message instead of a new screen.
 * abrirAjuda always enters as master, and clicar clicks a row of the menu's list through the
 * Robolectric shadow.
 */
package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.activity.CommerceMobileActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Help menu: online help, release notes, about. */
@RunWith(RobolectricTestRunner.class)
public class AjudaTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    private static Activity abrirAjuda() throws Exception {
        Activity principal = Dados.entrar("master", "master");
        // The help entry is clicked on the options menu through the shadow, and the screen it
        // starts is returned as the menu.
        shadowOf(principal).clickMenuItem(R.id.action_help);
        return Tela.abrirProxima();
    }

    private static void clicar(Activity menu, int posicao) {
        // The cast holds only if the menu screen is a MenuAjudaActivity; any other activity throws
        // ClassCastException here.
        ListView lista = ((MenuAjudaActivity) menu).getListView();
        shadowOf(lista).performItemClick(posicao);
    }

    @Test
    public void ajudaMostraSobreReleaseEAjudaOnline() throws Exception {
        Activity menu = abrirAjuda();
        assertTrue(Tela.textos(menu).containsAll(java.util.Arrays.asList("Ajuda Online", "Release do Sistema", "Sobre o Sistema")));

        clicar(menu, 2);
        Dialog sobre = ShadowDialog.getLatestDialog();
        // The about dialog's date must equal the commerce_date string resource, so changing that
        // resource alone keeps this passing.
        assertEquals(menu.getString(R.string.commerce_date),
                ((TextView) sobre.findViewById(R.id.textViewData)).getText().toString());
        sobre.dismiss();

        clicar(menu, 1);
        Activity release = Tela.abrirProxima();
        assertTrue(Tela.textos(release).contains("Versão 1.10.15.76"));
        release.onBackPressed();
        // Back from the release screen restarts the menu, so the variable is reassigned; clicar
        // needs the live menu activity.
        menu = Tela.abrirProxima();

        clicar(menu, 0);
        Activity online = Tela.abrirProxima();
        assertEquals("http://www.vendor.example/commercemobile/ajuda/sumario.htm",
                shadowOf((WebView) online.findViewById(R.id.webViewRelease)).getLastLoadedUrl());
        online.onBackPressed();
        menu = Tela.abrirProxima();
        menu.onBackPressed();
        // Backing out of the menu must land on the main CommerceMobileActivity.
        assertTrue(Tela.abrirProxima() instanceof CommerceMobileActivity);
    }

    @Test
    public void semInternetAAjudaOnlineAvisa() throws Exception {
        Activity menu = abrirAjuda();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connection check report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        clicar(menu, 0);
        assertTrue(Sessao.mostrou("Ajuda online não está disponível no momento"));
        // When offline, no activity may start, so the next started activity must be null.
        assertEquals(null, Tela.abrirProxima());
    }
}
