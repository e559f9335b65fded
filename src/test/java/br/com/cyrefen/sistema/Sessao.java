package br.com.cyrefen.sistema;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;

import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper for the system screens: the shared data with this area's add-on (sistema.sql), the
 * settings menu, and the alerts shown.
 */
final class Sessao {

    private Sessao() {
    }

    /** basico.sql and sistema.sql. */
    static void carregar() throws Exception {
        Dados.carregar("basico.sql");
        Dados.carregar("sistema.sql");
    }

    /** From the main screen: Outros, Configurações. */
    static Activity abrirConfiguracoes(Activity principal) {
        principal.findViewById(R.id.btn_config).performClick();
        return Tela.abrirProxima();
    }

    /** From the main screen: Outros, Configurações, then the given item of the settings menu. */
    static Activity abrirConfiguracao(Activity principal, int item) {
        abrirConfiguracoes(principal).findViewById(item).performClick();
        return Tela.abrirProxima();
    }

    /** Whether an alert with a message starting so was shown. */
    static boolean mostrou(String inicio) {
        for (Dialog dialogo : ShadowDialog.getShownDialogs()) {
            if (dialogo instanceof AlertDialog
                    && String.valueOf(shadowOf((AlertDialog) dialogo).getMessage()).startsWith(inicio)) {
                return true;
            }
        }
        return false;
    }
}
