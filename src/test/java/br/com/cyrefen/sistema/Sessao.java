package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.database.DataBaseManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: loads SQL seed files (one statement per line, like the office's .DCT files) and
 * logs in through the login screen.
 */
final class Sessao {

    private Sessao() {
    }

    /** Runs each line of src/test/resources/dados/&lt;nome&gt; (blank and "--" lines skipped). */
    static void carregar(String nome) throws Exception {
        SQLiteDatabase sqdb = DataBaseManager.getDb().getWritableDatabase();
        BufferedReader in = new BufferedReader(new InputStreamReader(
                Sessao.class.getResourceAsStream("/dados/" + nome), "UTF-8"));
        try {
            for (String linha = in.readLine(); linha != null; linha = in.readLine()) {
                if (!linha.trim().isEmpty() && !linha.startsWith("--")) {
                    sqdb.execSQL(linha);
                }
            }
        } finally {
            in.close();
        }
    }

    /** The launcher screen, as Android starts it. */
    static Activity abrirLogin() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(UserAutentication.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(UserAutentication.class, launcher).setup().get();
    }

    static void digitar(Activity login, String usuario, String senha) {
        ((EditText) login.findViewById(R.id.editTextUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.editTextSenha)).setText(senha);
        login.findViewById(R.id.buttonEntrar).performClick();
    }

    /** From the main screen: Outros, Configurações, then the given item of the settings menu. */
    static Activity abrirConfiguracao(Activity principal, int item) {
        abrirConfiguracoes(principal).findViewById(item).performClick();
        return Tela.abrirProxima();
    }

    /** From the main screen: Outros, Configurações. */
    static Activity abrirConfiguracoes(Activity principal) {
        principal.findViewById(R.id.btn_config).performClick();
        return Tela.abrirProxima();
    }

    /** Text of the last toast (the app's toasts are a TextView, Utils.toastDC). */
    static String ultimoToast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        return toast == null ? null : ((android.widget.TextView) toast.getView()).getText().toString();
    }

    /** Logs in and returns the main screen. */
    static Activity entrar(String usuario, String senha) {
        digitar(abrirLogin(), usuario, senha);
        return Tela.abrirProxima();
    }
}
