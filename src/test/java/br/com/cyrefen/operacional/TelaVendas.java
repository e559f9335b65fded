package br.com.cyrefen.operacional;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TextView;

import br.com.cyrefen.Dados;
import br.com.cyrefen.Tela;
import br.com.cyrefen.database.DataBaseManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper for the screens of the Vendas tab that work on tables: closings, visits, agenda.
 */
final class TelaVendas {

    private TelaVendas() {
    }

    /** Loads basico.sql, fechamento_agenda.sql and the given files, logs in and presses a Vendas button. */
    static Activity abrir(String login, int botao, String... arquivos) throws Exception {
        carregar(arquivos);
        return entrar(login, botao);
    }

    static void carregar(String... arquivos) throws Exception {
        Dados.carregar("basico.sql");
        Dados.carregar("fechamento_agenda.sql");
        for (String arquivo : arquivos) {
            Dados.carregar(arquivo);
        }
    }

    /** Logs in (master / master, or a user with password 1234) and presses a button of the Vendas tab. */
    static Activity entrar(String login, int botao) throws Exception {
        Activity principal = Dados.entrar(login, "master".equals(login) ? "master" : Dados.SENHA);
        principal.findViewById(botao).performClick();
        return Tela.abrirProxima();
    }

    /** The rows of a table as a person reads them: visible cells joined by " | ", check boxes as [ ] or [x]. */
    static List<String> linhas(TableLayout tabela) {
        List<String> linhas = new ArrayList<String>();
        for (int i = 0; i < tabela.getChildCount(); i++) {
            ViewGroup linha = (ViewGroup) tabela.getChildAt(i);
            StringBuilder texto = new StringBuilder();
            for (int j = 0; j < linha.getChildCount(); j++) {
                View celula = linha.getChildAt(j);
                if (celula.getVisibility() != View.VISIBLE) {
                    continue;
                }
                texto.append(texto.length() == 0 ? "" : " | ");
                if (celula instanceof CheckBox) {
                    texto.append(((CheckBox) celula).isChecked() ? "[x]" : "[ ]");
                } else if (celula instanceof TextView) {
                    texto.append(((TextView) celula).getText().toString().trim());
                }
            }
            linhas.add(texto.toString());
        }
        return linhas;
    }

    /** Ticks the check box of the row that shows this text in one of its cells. */
    static void marcar(TableLayout tabela, String texto) {
        for (int i = 1; i < tabela.getChildCount(); i++) {
            ViewGroup linha = (ViewGroup) tabela.getChildAt(i);
            for (int j = 0; j < linha.getChildCount(); j++) {
                View celula = linha.getChildAt(j);
                if (!(celula instanceof CheckBox) && celula instanceof TextView
                        && texto.equals(((TextView) celula).getText().toString())) {
                    ((CheckBox) linha.findViewById(br.com.cyrefen.R.id.checkBoxItem)).setChecked(true);
                    return;
                }
            }
        }
        throw new AssertionError("sem a linha " + texto + ": " + linhas(tabela));
    }

    /** The messages of the alerts shown so far, oldest first. */
    static List<String> mensagens() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> mensagens = new ArrayList<String>();
        for (Dialog dialogo : ShadowDialog.getShownDialogs()) {
            if (dialogo instanceof AlertDialog && shadowOf((AlertDialog) dialogo).getMessage() != null) {
                mensagens.add(shadowOf((AlertDialog) dialogo).getMessage().toString());
            }
        }
        return mensagens;
    }

    /** The message of the last alert shown. */
    static String mensagem() {
        List<String> mensagens = mensagens();
        return mensagens.isEmpty() ? null : mensagens.get(mensagens.size() - 1);
    }

    /** Presses a button of the last dialog shown (AlertDialog.BUTTON_POSITIVE, ...). */
    static void responder(int botao) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of a query, each as its columns joined by ",". */
    static List<String> consulta(String sql) {
        List<String> linhas = new ArrayList<String>();
        Cursor c = DataBaseManager.getDb().getReadableDatabase().rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
                StringBuilder linha = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    linha.append(i == 0 ? "" : ",").append(c.getString(i));
                }
                linhas.add(linha.toString());
            }
        } finally {
            c.close();
        }
        return linhas;
    }
}
