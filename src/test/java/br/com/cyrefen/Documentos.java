package br.com.cyrefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TableLayout;

import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.printer.ImpressoraBluetooth;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Data and steps shared by the printing, NF-e, boleto and e-mail tests. dados/documentos.sql adds
 * to basico.sql: company 1's NF-e and boleto credentials, the NCM of products 1 and 2, the nature
 * of operation for clients in SC, and Ana's closed order 1 (IDPEDIDO 7: 2 x 10.00 + 1 x 5.50,
 * 30 DIAS).
 */
public final class Documentos {

    private Documentos() {
    }

    /** basico.sql and, over it, documentos.sql. */
    public static void carregar() throws Exception {
        Dados.carregar("basico.sql");
        Dados.carregar("documentos.sql");
    }

    public static Activity entrar(String login, String senha) throws Exception {
        return Dados.entrar(login, senha);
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
