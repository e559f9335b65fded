/*
 * Robolectric tests of seller ana's client visit history. They cover creating a visit with its
 * checks and a search that finds nothing, changing and deleting a visit, and which visits ana may
 * see and change. visita inserts fixture rows through the VISITA format, and asserts read the
 * table through TelaVendas.linhas and the database through consulta.
 */
package br.com.cyrefen.operacional;

import static br.com.cyrefen.operacional.TelaVendas.consulta;
import static br.com.cyrefen.operacional.TelaVendas.linhas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.database.DataBaseManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Client visit history of the seller ana (motives 1 "Visita de rotina" and 2 "Cobranca"). */
@RunWith(RobolectricTestRunner.class)
public class HisClienteActivityTest {

    /** A visit (code, seller, FGENVIADO) to client 2 now, motive Cobranca. */
    private static final String VISITA = "INSERT INTO TTHISCLIENTE (CDHISCLIENTE, CDHISMOTIVO, CDCLIENTE, CDEMPRESA, CDVENDEDOR, DTDATAHORA, FGENVIADO, DSOBSERVACAO) "
            + "VALUES (%d, 2, 2, 1, %d, strftime('%%s', 'now') * 1000, %d, 'Boleto vencido')";

    @After
    public void fechar() {
        Dados.fechar();
    }

    private static TableLayout tabela(Activity lista) {
        return (TableLayout) lista.findViewById(R.id.tabelaDetalhes);
    }

    @Test
    public void visitaNovaComMotivoApareceNaListaENaBusca() throws Exception {
        // The empty list shows two message rows.
        Activity lista = TelaVendas.abrir("ana", R.id.btn_historico);
        assertEquals(Arrays.asList("Não existem históricos para visualização.", "Pressione aqui para incluir um novo histórico."),
                linhas(tabela(lista)));
        lista.findViewById(R.id.imageButtonNovo).performClick();
        Activity visita = Tela.abrirProxima();
        // The company spinner comes preset.
        assertEquals("Distribuidora Vale", ((Spinner) visita.findViewById(R.id.spinnerEmpresa)).getSelectedItem());

        ((Spinner) visita.findViewById(R.id.spinnerCliente)).setSelection(3);
        // Saving with a client but no motive is refused.
        visita.findViewById(R.id.imageButtonSalvar).performClick();
        assertTrue(TelaVendas.mensagens().contains("Selecione um motivo."));

        ((Spinner) visita.findViewById(R.id.spinnerMotivo)).setSelection(2);
        ((EditText) visita.findViewById(R.id.editTextMotivo)).setText("Pediu catálogo novo");
        // The saved row holds motive 1 (spinner position 2), client 2 Padaria, company 1, seller 1
        // and FGENVIADO 1.
        visita.findViewById(R.id.imageButtonSalvar).performClick();
        Activity listaDepois = Tela.abrirProxima();
        // The list shows dates with a two-digit year.
        String hoje = new SimpleDateFormat("dd/MM/yy").format(new Date());
        assertEquals("[ ] | 1 | Padaria Trigo Bom | " + hoje, linhas(tabela(listaDepois)).get(1));
        assertEquals(Arrays.asList("1,2,1,1,1,Pediu catálogo novo"),
                consulta("SELECT CDHISMOTIVO, CDCLIENTE, CDEMPRESA, CDVENDEDOR, FGENVIADO, DSOBSERVACAO FROM TTHISCLIENTE"));

        // The only visit is for Padaria, so searching mercado finds nothing, and the message
        // replaces the list's first row.
        listaDepois.findViewById(R.id.imageButtonProcurar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog busca = ShadowDialog.getLatestDialog();
        ((EditText) busca.findViewById(R.id.editTextInput)).setText("mercado");
        busca.findViewById(R.id.buttonLocalizarClienteOK).performClick();
        assertEquals("Nenhum histórico encontrado.", linhas(tabela(listaDepois)).get(0));
    }

    /**
     * String.format fills code, seller and FGENVIADO in that order; the doubled %% in VISITA
     * becomes a single %, so strftime receives '%s'.
     */
    private static void visita(int codigo, int vendedor, int enviado) {
        DataBaseManager.getDb().getWritableDatabase().execSQL(String.format(VISITA, codigo, vendedor, enviado));
    }

    @Test
    public void visitaAlteradaEExcluida() throws Exception {
        TelaVendas.carregar();
        // Visit 1 belongs to seller 1, the same seller ana saves as, and has FGENVIADO 1, so it
        // can still be edited.
        visita(1, 1, 1);
        Activity lista = TelaVendas.entrar("ana", R.id.btn_historico);
        tabela(lista).getChildAt(1).performClick();
        Activity visita = Tela.abrirProxima();
        assertEquals("Cobranca", ((Spinner) visita.findViewById(R.id.spinnerMotivo)).getSelectedItem());
        assertEquals("102 - Padaria Trigo Bom", ((Spinner) visita.findViewById(R.id.spinnerCliente)).getSelectedItem());
        assertEquals("Boleto vencido", ((EditText) visita.findViewById(R.id.editTextMotivo)).getText().toString());

        ((Spinner) visita.findViewById(R.id.spinnerMotivo)).setSelection(2);
        // Changing the motive updates visit 1 in place: there is still one row, now with motive 1.
        visita.findViewById(R.id.imageButtonSalvar).performClick();
        assertEquals(Arrays.asList("1,1"), consulta("SELECT CDHISCLIENTE, CDHISMOTIVO FROM TTHISCLIENTE"));

        // Opens the visit again, deletes it and confirms with the positive button.
        tabela(Tela.abrirProxima()).getChildAt(1).performClick();
        Tela.abrirProxima().findViewById(R.id.imageButtonExcluir).performClick();
        TelaVendas.responder(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(), consulta("SELECT * FROM TTHISCLIENTE"));
        assertEquals("Não existem históricos para visualização.", linhas(tabela(Tela.abrirProxima())).get(0));
    }

    @Test
    public void vendedorSoVeAsSuasVisitasEAEnviadaNaoSeAltera() throws Exception {
        TelaVendas.carregar();
        // Visit 1 belongs to ana but has FGENVIADO 2, and visit 2 belongs to seller 2.
        visita(1, 1, 2);
        visita(2, 2, 1);
        Activity lista = TelaVendas.entrar("ana", R.id.btn_historico);
        // Two rows are the header and ana's single visit; seller 2's visit is not listed.
        assertEquals(2, linhas(tabela(lista)).size());

        tabela(lista).getChildAt(1).performClick();
        Activity visita = Tela.abrirProxima();
        // With FGENVIADO 2 both save and delete are disabled, while FGENVIADO 1 allowed editing in
        // the previous test.
        assertFalse(visita.findViewById(R.id.imageButtonSalvar).isEnabled());
        assertFalse(visita.findViewById(R.id.imageButtonExcluir).isEnabled());
    }
}
