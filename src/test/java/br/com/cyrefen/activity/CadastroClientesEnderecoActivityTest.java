/*
 * Robolectric tests of the client address screen, opened from the client register through its
 * enderecocliente menu item, on the same data and login as CadastroClientesActivityTest, whose
 * escolher and idle it reuses. Each test moves the register to one client, opens its addresses,
 * then inserts, edits or deletes and checks the alert or toast and the list text. The last two
 * tests go back from the addresses and check that the register started then shows the same client,
 * whether it was reached by paging or by a search.
 */
package br.com.cyrefen.activity;

import static br.com.cyrefen.activity.CadastroClientesActivityTest.escolher;
import static br.com.cyrefen.activity.CadastroClientesActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.cyrefen.Avisos;
import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CadastroClientesEnderecoActivityTest {

    private CadastroClientesActivity cad;
    /**
     * Null until abrirEnderecos runs; digitar and lista read from it.
     */
    private Activity end;

    @Before
    public void abrirClientes() throws Exception {
        Dados.carregar("basico.sql");
        Dados.carregar("clientes.sql");
        Dados.entrar(Dados.LOGIN, Dados.SENHA).findViewById(R.id.btn_clientes).performClick();
        cad = (CadastroClientesActivity) Tela.abrirProxima();
    }

    @After
    public void fechar() {
        Dados.fechar();
    }

    /** Addresses of the client that many rows after the first of the list (0 Joao, 1 Mercado, 2 Padaria). */
    private void abrirEnderecos(int linha) {
        for (int i = 0; i < linha; i++) {
            cad.findViewById(R.id.imageButtonProximo).performClick();
            idle();
        }
        // The menu item asks for the address activity; abrirProxima builds it.
        shadowOf(cad).clickMenuItem(R.id.enderecocliente);
        end = Tela.abrirProxima();
    }

    private void digitar(int id, String texto) {
        ((EditText) end.findViewById(id)).setText(texto);
    }

    private List<String> lista() {
        ListView lista = (ListView) end.findViewById(R.id.listViewEnderecoCliente);
        List<String> linhas = new ArrayList<String>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            Object item = lista.getAdapter().getItem(i);
            // Real addresses are Maps, shown as title plus dados; when there are none the list
            // holds one plain item whose toString is the "Nenhum endereço adicional cadastrado"
            // text.
            linhas.add(item instanceof Map ? ((Map<?, ?>) item).get("title") + " / " + ((Map<?, ?>) item).get("dados") : item.toString());
        }
        return linhas;
    }

    @Test
    public void vendedoraVeOsEnderecosEIncluiUmNovoDepoisDeEscolherACidade() {
        abrirEnderecos(1);
        // Mercado starts with one address whose CEP is shown unmasked; after this screen saves an
        // address the list shows its CEP masked.
        assertEquals("[Itoupava, Blumenau - SC / Rua Sao Paulo, 250, 89015000]", lista().toString());

        end.findViewById(R.id.imageButtonNovo).performClick();
        idle();
        digitar(R.id.editTextCep, "89030000");
        digitar(R.id.editTextEndereco, "Rua Bahia");
        digitar(R.id.editTextNumero, "7");
        digitar(R.id.editTextBairro, "Salto");
        escolher((Spinner) end.findViewById(R.id.spinnerUF), "SC");
        end.findViewById(R.id.imageButtonSalvar).performClick();
        // Picking the UF leaves the city unselected, so this save stops at the alert and inserts
        // nothing.
        assertEquals("Selecione a Cidade.", Avisos.ultimoAlerta());

        // The city is chosen after the UF, as in the first attempt.
        escolher((Spinner) end.findViewById(R.id.spinnerCidade), "Blumenau");
        end.findViewById(R.id.imageButtonSalvar).performClick();

        assertEquals("Registro inserido com sucesso!", Avisos.ultimoToast());
        // The list now holds the loaded address and the new one.
        assertEquals(2, lista().size());
        assertTrue(lista().contains("Salto, Blumenau - SC / Rua Bahia, 7, 89.030-000"));
    }

    @Test
    public void editarMostraACidadeGravadaEExcluirTiraOEndereco() {
        abrirEnderecos(1);
        ((ListView) end.findViewById(R.id.listViewEnderecoCliente)).performItemClick(null, 0, 0);
        idle();
        assertEquals("Blumenau", ((Spinner) end.findViewById(R.id.spinnerCidade)).getSelectedItem().toString());

        digitar(R.id.editTextNumero, "260");
        end.findViewById(R.id.imageButtonSalvar).performClick();
        assertEquals("Registro atualizado com sucesso!", Avisos.ultimoToast());
        assertEquals("[Itoupava, Blumenau - SC / Rua Sao Paulo, 260, 89.015-000]", lista().toString());

        end.findViewById(R.id.imageButtonExcluir).performClick();
        // The delete here shows no confirmation: the toast follows the click at once.
        assertEquals("Dados excluído com sucesso!", Avisos.ultimoToast());
        // With no address left, the list falls back to its placeholder item.
        assertEquals("[Nenhum endereço adicional cadastrado]", lista().toString());
    }

    @Test
    public void voltarDosEnderecosReabreOMesmoCliente() {
        abrirEnderecos(2);
        // Padaria, two rows down, has no address.
        assertEquals("[Nenhum endereço adicional cadastrado]", lista().toString());

        // Going back starts a register activity, so abrirProxima builds it and the test checks
        // which client it shows.
        end.onBackPressed();
        cad = (CadastroClientesActivity) Tela.abrirProxima();

        assertEquals("Padaria Trigo Bom", ((TextView) cad.findViewById(R.id.editTextNomeFantasia)).getText().toString());
    }

    @Test
    public void voltarDosEnderecosDeUmClienteProcuradoReabreOClienteProcurado() {
        cad.findViewById(R.id.imageButtonProcurar).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextInput)).setText("trigo");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonLocalizarClienteOK).performClick();
        ((ListView) cad.findViewById(R.id.listViewClientes)).performItemClick(null, 0, 0);
        // No Proximo clicks: the register stays on the searched client, which must also be the one
        // shown after going back.
        abrirEnderecos(0);

        end.onBackPressed();
        cad = (CadastroClientesActivity) Tela.abrirProxima();

        assertEquals("Padaria Trigo Bom", ((TextView) cad.findViewById(R.id.editTextNomeFantasia)).getText().toString());
    }
}
