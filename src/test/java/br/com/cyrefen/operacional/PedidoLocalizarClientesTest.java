/*
 * Covers the client search dialog opened from a new order's editor. Each search filters the client
 * spinner, a search with no result leaves the spinner as it was, and the filter values come back
 * filled the next time the dialog opens. Because that filter outlives the dialog, cleanFiltro runs
 * both before and after each test so one test's UF, city or street does not reach another.
 */
package br.com.cyrefen.operacional;

import static br.com.cyrefen.operacional.TelaPedido.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The client search dialog of the order editor (Identificação > lupa). */
@RunWith(RobolectricTestRunner.class)
public class PedidoLocalizarClientesTest {

    private Activity editor;

    @Before
    public void abrirPedidoNovo() throws Exception {
        PedidoLocalizarClientes.cleanFiltro();
        abrirLista("clientes.sql").findViewById(R.id.imageButtonNovo).performClick();
        editor = Tela.abrirProxima();
    }

    @After
    public void fechar() {
        PedidoLocalizarClientes.cleanFiltro();
        Dados.fechar();
    }

    /**
     * Opens the search dialog and returns it as the latest dialog shown.
     */
    private Dialog localizar() {
        editor.findViewById(R.id.imageButtonProcurarCliente).performClick();
        esperar(0);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Lists the spinner's clients from position 1 on, skipping the entry at position 0.
     */
    private List<String> clientes() {
        Spinner s = (Spinner) editor.findViewById(R.id.spinnerCliente);
        List<String> itens = new ArrayList<String>();
        for (int i = 1; i < s.getCount(); i++) {
            itens.add(s.getItemAtPosition(i).toString());
        }
        return itens;
    }

    @Test
    public void localizaPeloNomeDepoisDeUmaBuscaSemResultado() {
        Dialog d = localizar();
        ((EditText) d.findViewById(R.id.editTextLocalizarClienteRazaoSocialFantasia)).setText("xyz");
        d.findViewById(R.id.buttonLocalizarClienteOK).performClick();
        // No match shows the warning and leaves the three clients in the spinner.
        assertEquals("Atenção: Nenhum registro foi encontrado.", alerta());
        assertEquals(3, clientes().size());

        d = localizar();
        ((EditText) d.findViewById(R.id.editTextLocalizarClienteRazaoSocialFantasia)).setText("trigo");
        // Lowercase "trigo" still finds Padaria Trigo Bom.
        d.findViewById(R.id.buttonLocalizarClienteOK).performClick();
        esperar(0);
        assertEquals("[102 - Padaria Trigo Bom]", clientes().toString());
    }

    @Test
    public void ufECidadeFiltramEVoltamPreenchidasNaProximaBusca() {
        Dialog d = localizar();
        // UF SC, city Blumenau and street "bahia" together narrow the spinner to Joao da Silva.
        // The city is chosen after the UF.
        escolher((Spinner) d.findViewById(R.id.spinnerLocalizarClienteUf), "SC");
        escolher((Spinner) d.findViewById(R.id.spinnerLocalizarClienteCidade), "Blumenau");
        ((EditText) d.findViewById(R.id.editTextLocalizarClienteRua)).setText("bahia");
        d.findViewById(R.id.buttonLocalizarClienteOK).performClick();
        esperar(0);
        assertEquals("[103 - Joao da Silva]", clientes().toString());

        d = localizar();
        // Reopening the dialog shows SC, Blumenau and "bahia" again.
        assertEquals("SC", ((Spinner) d.findViewById(R.id.spinnerLocalizarClienteUf)).getSelectedItem().toString());
        assertEquals("Blumenau", ((Spinner) d.findViewById(R.id.spinnerLocalizarClienteCidade)).getSelectedItem().toString());
        assertEquals("bahia", ((EditText) d.findViewById(R.id.editTextLocalizarClienteRua)).getText().toString());
    }
}
