/*
 * Checks the data viewer. A seller sees 17 tables in the list and master sees 18, and each entry
 * opens a detail screen whose table rows are counted. The search popup filters those rows.
 * procurar taps search, types into the popup, confirms and idles the main looper; abrir clicks a
 * list item and returns the screen it opens.
 */
package br.com.cyrefen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import br.com.cyrefen.Avisos;
import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Outros > Visualizar dados: the list of tables and the read-only table/record screen. */
@RunWith(RobolectricTestRunner.class)
public class VisualizarDadosActivityTest {

    private Activity menu;

    @Before
    public void abrirMenu() throws Exception {
        Dados.carregar("basico.sql");
        Dados.carregar("clientes.sql");
        Dados.entrar(Dados.LOGIN, Dados.SENHA).findViewById(R.id.btn_visu_dados).performClick();
        menu = Tela.abrirProxima();
    }

    @After
    public void fechar() {
        Dados.fechar();
    }

    private Activity abrir(int posicao) {
        ListView lista = ((MenuVisualDados) menu).getListView();
        // performItemClick needs a row view, so one is built from the adapter, and the position
        // doubles as the item id.
        lista.performItemClick(lista.getAdapter().getView(posicao, null, lista), posicao, posicao);
        return Tela.abrirProxima();
    }

    private static int linhas(Activity dados) {
        // The first child is not counted, so the result is the number of record rows; the test
        // opens row 1 as the first record.
        return ((TableLayout) dados.findViewById(R.id.tabelaDetalhes)).getChildCount() - 1;
    }

    private static void procurar(Activity dados, String texto) {
        dados.findViewById(R.id.imageButtonProcurar).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.editTextInput)).setText(texto);
        popup.findViewById(R.id.buttonLocalizarClienteOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void produtosListadosProcuradosEAbertosNoDetalhe() {
        assertEquals(17, ((MenuVisualDados) menu).getListView().getAdapter().getCount());
        Activity dados = abrir(7);
        assertEquals(4, linhas(dados));

        // A plain word finds nothing while a trailing % finds one product, so the input is
        // expected to be matched as a pattern.
        procurar(dados, "cafe");
        assertEquals("Nenhum registro foi encontrado.", Avisos.ultimoAlerta());
        procurar(dados, "cafe%");
        assertEquals(1, linhas(dados));

        ((TableLayout) dados.findViewById(R.id.tabelaDetalhes)).getChildAt(1).performClick();
        assertTrue(Tela.textos(dados).contains("CAFE TORRADO 500G"));
    }

    @Test
    public void cadaTabelaDaListaAbreEProcura() {
        for (int i = 0; i < 17; i++) {
            // Clears recorded alerts so that one left from an earlier table cannot pass this
            // table's check.
            ShadowAlertDialog.reset();
            Activity dados = abrir(i);
            if (linhas(dados) == 0) {
                assertEquals("tabela " + i, "Nenhum registro foi encontrado.", Avisos.ultimoAlerta());
            } else {
                int todas = linhas(dados);
                // % should match every row, so the count must stay the same.
                procurar(dados, "%");
                assertEquals("tabela " + i, todas, linhas(dados));
            }
            // Going back returns to the menu, which is fetched again for the next pass.
            dados.onBackPressed();
            menu = Tela.abrirProxima();
        }
    }

    @Test
    public void masterVeTambemOsVendedores() throws Exception {
        Dados.entrar("master", "master").findViewById(R.id.btn_visu_dados).performClick();
        menu = Tela.abrirProxima();
        assertEquals(18, ((MenuVisualDados) menu).getListView().getAdapter().getCount());
        // Position 17 exists only for master and is expected to hold two rows.
        assertEquals(2, linhas(abrir(17)));
    }
}
