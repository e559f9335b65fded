package br.com.cyrefen;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.UserAutentication;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: loads a data file of SQL lines (as the office's .DCT files) and logs in through the
 * login screen.
 */
public final class Entrada {

    private Entrada() {
    }

    /** Runs each line of src/test/resources/dados/&lt;nome&gt; (blank lines and "--" comments skipped). */
    public static void carregar(String nome) throws Exception {
        SQLiteDatabase db = DataBaseManager.getDb().getWritableDatabase();
        BufferedReader in = new BufferedReader(new InputStreamReader(
                Entrada.class.getResourceAsStream("/dados/" + nome), "UTF-8"));
        try {
            for (String linha; (linha = in.readLine()) != null; ) {
                linha = linha.trim();
                if (!linha.isEmpty() && !linha.startsWith("--") && !linha.startsWith("{{")) {
                    db.execSQL(linha);
                }
            }
        } finally {
            in.close();
        }
    }

    /** Logs in from the launcher screen and returns the main screen. */
    public static Activity entrar(String login, String senha) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity tela = Robolectric.buildActivity(UserAutentication.class, launcher).setup().get();
        ((EditText) tela.findViewById(R.id.editTextUsuario)).setText(login);
        ((EditText) tela.findViewById(R.id.editTextSenha)).setText(senha);
        tela.findViewById(R.id.buttonEntrar).performClick();
        return Tela.abrirProxima();
    }

    /** Text of the last toast (the app's toasts carry their text in a TextView). */
    public static String ultimoToast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** Message of the last alert shown. */
    public static String ultimoAlerta() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
