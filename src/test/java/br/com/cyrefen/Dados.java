package br.com.cyrefen;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.operacional.Calculo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test data and login. The files under src/test/resources/dados/ are written like the office's
 * .DCT import files (ISO-8859-1, one statement a line) and run line by line as ImportService runs
 * them: empty lines, {{inicio}}, {{fim}} and "--" lines are skipped; then, as the import does at its
 * end, the product prices are recalculated (Calculo keeps them in a process-wide cache).
 * basico.sql: company 1, seller 1 with user ana / 1234 (stored coded as "/8-6"), clients 1-3,
 * products 1-4 (10.00, 5.50, 48.00, 39.90), conditions 1 A VISTA / 2 30 DIAS, order type 1 VENDA (default).
 */
public final class Dados {

    public static final String LOGIN = "ana";
    public static final String SENHA = "1234";

    private Dados() {
    }

    public static void carregar(String arquivo) throws Exception {
        InputStream in = Dados.class.getResourceAsStream("/dados/" + arquivo);
        if (in == null) {
            throw new IllegalArgumentException("sem o arquivo dados/" + arquivo);
        }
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
        Calculo.getInstance(DataBaseManager.getDb(), 0, 0, 0).getProdutoValuesALL(DataBaseManager.getDb());
    }

    /** Opens the app from its launcher, logs in and returns the screen that follows (null if refused). */
    public static Activity entrar(String login, String senha) throws Exception {
        return entrar(abrirLogin(), login, senha);
    }

    /** The login screen, started from the launcher as Android starts it. */
    public static Activity abrirLogin() throws Exception {
        // The automatic update check (AutoUpdate, other host) runs at most once per interval kept
        // in this property: mark it as just done, so no test calls the update server.
        System.setProperty("AUTOUPDATELASTTIMECHECK", String.valueOf(Long.MAX_VALUE));
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> inicial = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(inicial, launcher).setup().get();
    }

    /** After each test: stops the idle logoff and closes the database, the app's two singletons. */
    public static void fechar() {
        TimeOut.getInstancia(null).parar();
        DataBaseManager.getDb().close();
    }

    public static Activity entrar(Activity telaLogin, String login, String senha) {
        ((EditText) telaLogin.findViewById(R.id.editTextUsuario)).setText(login);
        ((EditText) telaLogin.findViewById(R.id.editTextSenha)).setText(senha);
        telaLogin.findViewById(R.id.buttonEntrar).performClick();
        return Tela.abrirProxima();
    }

    /** The first column of the query's first row, or null without rows. */
    public static String valor(String sql) {
        Cursor c = DataBaseManager.getDb().getReadableDatabase().rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
