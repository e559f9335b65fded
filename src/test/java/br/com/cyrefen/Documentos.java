package br.com.cyrefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TableLayout;

import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.printer.ImpressoraBluetooth;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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

    /** Logs in, opens Pedidos and the order's row: the order editor on its Fechamento tab. */
    public static Activity abrirPedido(String login, String senha) throws Exception {
        Activity principal = entrar(login, senha);
        principal.findViewById(R.id.btn_pedidos).performClick();
        Activity lista = Tela.abrirProxima();
        ((TableLayout) lista.findViewById(R.id.tabelaDetalhes)).getChildAt(1).performClick();
        Activity editor = Tela.abrirProxima();
        ((ViewPager) editor.findViewById(R.id.viewPager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** A configured default printer (ADIMPRESSORA) that is paired and on. */
    public static ImpressoraBluetooth impressoraPadrao(String nome, String mac) throws Exception {
        DataBaseManager.getDb().getWritableDatabase().execSQL("INSERT INTO ADIMPRESSORA (CDIMPRESSORA, FGPADRAO, IDMACADDRESS, NMDISPOSITIVO) VALUES (1, 1, ?, ?)",
                new Object[] {mac, nome});
        return new ImpressoraBluetooth(nome, mac);
    }

    /** Waits (the app works in the background) for an alert whose text starts so. */
    public static AlertDialog aguardarAlerta(String inicio) throws InterruptedException {
        long limite = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
            if (alerta != null && alerta.isShowing() && shadowOf(alerta).getMessage().toString().startsWith(inicio)) {
                return alerta;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("sem o alerta \"" + inicio + "\": " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    public static int contar(String sql) {
        Cursor c = DataBaseManager.getDb().getReadableDatabase().rawQuery(sql, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }
}
