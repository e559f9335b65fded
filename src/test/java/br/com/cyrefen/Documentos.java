package br.com.cyrefen;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import br.com.cyrefen.database.DataBaseManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Data and login for the printing, NF-e, boleto and e-mail tests. dados/documentos.sql is written
 * like the office's .DCT files (one statement a line; empty, {{inicio}}, {{fim}} and "--" lines
 * skipped): company 1 with NF-e and boleto credentials, seller 1 (user ana / 1234), client 1 in
 * SC, products 1 and 2 with NCM, and the closed order 1 (IDPEDIDO 7: 2 x 10.00 + 1 x 5.50).
 */
public final class Documentos {

    private Documentos() {
    }

    public static void carregar(String arquivo) throws Exception {
        InputStream in = Documentos.class.getResourceAsStream("/dados/" + arquivo);
        SQLiteDatabase sqldb = DataBaseManager.getDb().getWritableDatabase();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "iso-8859-1"));
        try {
            String linha;
            while ((linha = br.readLine()) != null) {
                if (!linha.isEmpty() && !"{{inicio}}".equals(linha) && !"{{fim}}".equals(linha)
                        && !linha.startsWith("--")) {
                    sqldb.execSQL(linha);
                }
            }
        } finally {
            br.close();
        }
    }

    /** Opens the app from its launcher, logs in and returns the screen that follows. */
    public static Activity entrar(String login, String senha) throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> inicial = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity tela = Robolectric.buildActivity(inicial, launcher).setup().get();
        ((EditText) tela.findViewById(R.id.editTextUsuario)).setText(login);
        ((EditText) tela.findViewById(R.id.editTextSenha)).setText(senha);
        tela.findViewById(R.id.buttonEntrar).performClick();
        return Tela.abrirProxima();
    }
}
