package br.com.cyrefen.operacional;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.database.DataBaseManager;

import java.time.Duration;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper for the order screens: the steps a seller takes, as the screens start each other.
 */
final class TelaPedido {

    private TelaPedido() {
    }

    /** Loads basico.sql (plus the given files), logs in as the seller and opens Vendas > Pedidos. */
    static Activity abrirLista(String... arquivos) throws Exception {
        // Background tasks (stock of the item screen) run at once, so a test sees their result.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
        Dados.carregar("basico.sql");
        for (String arquivo : arquivos) {
            Dados.carregar(arquivo);
        }
        Activity principal = Dados.entrar(Dados.LOGIN, Dados.SENHA);
        principal.findViewById(R.id.btn_pedidos).performClick();
        return Tela.abrirProxima();
    }

    /** Novo in the order list, then the client at that position of the client spinner. */
    static PedidoNovoEditarActivity novoPedido(Activity lista, int posicaoCliente) {
        lista.findViewById(R.id.imageButtonNovo).performClick();
        PedidoNovoEditarActivity editor = (PedidoNovoEditarActivity) Tela.abrirProxima();
        ((Spinner) editor.findViewById(R.id.spinnerCliente)).setSelection(posicaoCliente);
        esperar(1500);
        return editor;
    }

    /** Novo on the Produtos tab, the product by its name, the quantity, Salvar; returns the editor. */
    static PedidoNovoEditarActivity incluirItem(Activity editor, String produto, String qt) {
        editor.findViewById(R.id.imageButtonProdutoNovo).performClick();
        Activity item = Tela.abrirProxima();
        escolher((Spinner) item.findViewById(R.id.spinnerProduto), produto);
        ((EditText) item.findViewById(R.id.editTextQt)).setText(qt);
        esperar(1500);
        item.findViewById(R.id.buttonSalvar).performClick();
        return (PedidoNovoEditarActivity) Tela.abrirProxima();
    }

    static void escolher(Spinner spinner, String texto) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).contains(texto)) {
                spinner.setSelection(i);
                esperar(0);
                return;
            }
        }
        throw new AssertionError(texto + " não está na lista");
    }

    static void aba(Activity editor, int aba) {
        ((ViewPager) editor.findViewById(R.id.viewPager)).setCurrentItem(aba, false);
        esperar(0);
    }

    static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    static void digitar(Activity tela, int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
        esperar(0);
    }

    static void digitar(android.app.Dialog dialogo, int id, String texto) {
        ((EditText) dialogo.findViewById(id)).setText(texto);
        esperar(0);
    }

    static void esperar(long ms) {
        if (ms > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Title and message of the alert on screen ("" when none), and closes it. */
    static String alerta() {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        if (dialogo == null || !dialogo.isShowing()) {
            return "";
        }
        String texto = shadowOf(dialogo).getTitle() + " " + shadowOf(dialogo).getMessage();
        dialogo.dismiss();
        return texto;
    }

    /** Text of the last toast (the app's toasts are a TextView). */
    static String aviso() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        return toast == null ? "" : ((TextView) toast.getView()).getText().toString();
    }

    /** Clicks the positive button of the alert on screen (Sim, Fechar...). */
    static void confirmar() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(0);
    }

    /** The rows of a table under the header, each as its visible texts joined by " | ". */
    static java.util.List<String> linhas(android.widget.TableLayout tabela) {
        java.util.List<String> linhas = new java.util.ArrayList<String>();
        for (int i = 1; i < tabela.getChildCount(); i++) {
            android.view.ViewGroup linha = (android.view.ViewGroup) tabela.getChildAt(i);
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < linha.getChildCount(); j++) {
                if (linha.getChildAt(j) instanceof TextView && !(linha.getChildAt(j) instanceof android.widget.CheckBox)) {
                    sb.append(sb.length() == 0 ? "" : " | ").append(((TextView) linha.getChildAt(j)).getText());
                }
            }
            linhas.add(sb.toString());
        }
        return linhas;
    }

    static String consultar(String sql, String... args) {
        Cursor c = DataBaseManager.getDb().getReadableDatabase().rawQuery(sql, args);
        try {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(i == 0 ? (sb.length() == 0 ? "" : "; ") : " ").append(c.getString(i));
                }
            }
            return sb.toString();
        } finally {
            c.close();
        }
    }
}
