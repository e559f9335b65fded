/*
 * Robolectric tests of the client register screen, run as Dados.LOGIN on the basico.sql and
 * clientes.sql data. Each test starts from the client list opened through the main screen's
 * Clientes button, then fills fields, clicks toolbar buttons and checks the alert or toast text
 * through Avisos and the rows left in TTCLIENTE and TTENDERECO. The static helpers idle, escolher
 * and textos are shared with CadastroClientesEnderecoActivityTest. consulta flattens a whole query
 * result into one string, so a single assertEquals checks every row and column.
 */
package br.com.cyrefen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cyrefen.Avisos;
import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.Validar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CadastroClientesActivityTest {

    /**
     * Opened in abrirClientes; preferenciaPelaRazaoSocialNaoGravaARazaoComoFantasia replaces it
     * with a second instance after changing the user.
     */
    private CadastroClientesActivity cad;

    @Before
    public void abrirClientes() throws Exception {
        Dados.carregar("basico.sql");
        Dados.carregar("clientes.sql");
        // The Clientes button only asks for the activity; Tela.abrirProxima builds it, and it is
        // cast because the tests call its own getPager.
        Dados.entrar(Dados.LOGIN, Dados.SENHA).findViewById(R.id.btn_clientes).performClick();
        cad = (CadastroClientesActivity) Tela.abrirProxima();
    }

    @After
    public void fechar() {
        // JUnit runs this after every test, a failing one included.
        Dados.fechar();
    }

    /**
     * Package-private and static so the address tests reuse it; drains the main looper so work the
     * app posted to the main thread runs before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void digitar(int id, String texto) {
        ((EditText) cad.findViewById(id)).setText(texto);
    }

    private Spinner spinner(int id) {
        return (Spinner) cad.findViewById(id);
    }

    /**
     * Matches on each item's toString, the text the spinner shows, and selects the first match;
     * fails the test instead of leaving the selection unchanged when no item matches.
     */
    static void escolher(Spinner s, String item) {
        for (int i = 0; i < s.getCount(); i++) {
            if (item.equals(s.getItemAtPosition(i).toString())) {
                s.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(item + " não está na lista");
    }

    /**
     * Each row becomes its columns joined by "|" and ended by ";", so rows (1,'a') and (2,'b')
     * give "1|a;2|b;" and an empty result gives "". A SQL NULL appears as the text null, since
     * append gets a null String.
     */
    private static String consulta(String sql) {
        Cursor c = DataBaseManager.getDb().getReadableDatabase().rawQuery(sql, null);
        try {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                sb.append(";");
            }
            return sb.toString();
        } finally {
            c.close();
        }
    }

    /**
     * Reads the adapter, not the row views, taking each item's "title" entry, so rows not yet laid
     * out on screen still count.
     */
    private List<String> lista() {
        ListView lista = (ListView) cad.findViewById(R.id.listViewClientes);
        List<String> linhas = new ArrayList<String>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            linhas.add(String.valueOf(((java.util.Map<?, ?>) lista.getAdapter().getItem(i)).get("title")));
        }
        return linhas;
    }

    @Test
    public void vendedoraCadastraClienteNovoDepoisDeCorrigirOCnpj() {
        // The starting list, before any change, pins the order and the "code - name (situation)"
        // form the rows are built in.
        assertEquals("[103 - Joao da Silva (Ativo), 101 - Mercado Bom Preco (Ativo), 102 - Padaria Trigo Bom (Ativo)]", lista().toString());
        cad.findViewById(R.id.imageButtonNovo).performClick();
        idle();
        digitar(R.id.editTextCnpj, "11222333000180");
        digitar(R.id.editTextNomeFantasia, "Mercearia Sol");
        digitar(R.id.editTextRazaoSocial, "Mercearia Sol Ltda");
        escolher(spinner(R.id.spinnerUFMask), "SC");
        digitar(R.id.editTextIE, "ISENTO");
        escolher(spinner(R.id.spinnerTpTributacao), "Isento");
        digitar(R.id.editTextTelefone, "4733334444");
        escolher(spinner(R.id.spinnerCondicaoPgto), "30 DIAS");
        digitar(R.id.editTextCep, "89010100");
        digitar(R.id.editTextEndereco, "Rua XV");
        digitar(R.id.editTextNumero, "300");
        escolher(spinner(R.id.spinnerCidade), "Blumenau");

        cad.findViewById(R.id.imageButtonSalvar).performClick();
        // The first save stops at validation: only the CNPJ's last digit differs from the one that
        // passes below.
        assertEquals("CNPJ inválido!", Avisos.ultimoAlerta());

        digitar(R.id.editTextCnpj, "11222333000181");
        cad.findViewById(R.id.imageButtonSalvar).performClick();
        // The success toast appears only after the posted work runs.
        idle();

        assertEquals("Registro inserido com sucesso!", Avisos.ultimoToast());
        // The new client is the only row above CDCLIENTE 4; the CNPJ is stored with its mask, and
        // the code columns must match what the screen writes for this user and these spinner
        // picks.
        assertEquals("11.222.333/0001-81|Mercearia Sol|4|5|1|2|3|1;",
                consulta("SELECT IDCPFCNPJ, IDFANTASIA, FGSITUACAO, FGIMPORT, CDVENDEDOR, CDCONDPGTO, FGTRIBUTACAO, CDESTADO"
                        + " FROM TTCLIENTE WHERE CDCLIENTE > 4"));
        // The address entered on the client form is saved as its main one (FGPRINCIPAL 1), with
        // the CEP stored masked.
        assertEquals("89.010-100|Rua XV|300|1|1;", consulta("SELECT E.IDCEP, E.NMENDERECO, E.NRNUMERO, E.CDCIDADE, E.FGPRINCIPAL"
                + " FROM TTENDERECO E WHERE E.CDCLIENTE > 3"));
        // The list row starts with the stored IDCLIENTE, so the expected text is read back from
        // the table with consulta's trailing ";" removed; a new client shows as Em Analise, not
        // Ativo.
        assertTrue(lista().contains(consulta("SELECT IDCLIENTE FROM TTCLIENTE WHERE CDCLIENTE > 4").replace(";", "")
                + " - Mercearia Sol (Em Analise)"));
    }

    @Test
    public void editarMostraEGravaACondicaoEATributacaoDoCliente() {
        // The "ultimo" menu item opens the last client in the screen's order, Padaria Trigo Bom as
        // the next assertion shows.
        shadowOf(cad).clickMenuItem(R.id.ultimo);
        // idleFor also advances the looper's clock by a second, so delayed posts run too, which
        // idle alone would not run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Padaria Trigo Bom", ((TextView) cad.findViewById(R.id.editTextNomeFantasia)).getText().toString());
        assertEquals("30 DIAS", spinner(R.id.spinnerCondicaoPgto).getSelectedItem().toString());
        assertEquals("Contribuinte do ICMS", spinner(R.id.spinnerTpTributacao).getSelectedItem().toString());

        digitar(R.id.editTextTelefone, "4733330099");
        cad.findViewById(R.id.imageButtonSalvar).performClick();
        idle();

        assertEquals("Registro atualizado com sucesso!", Avisos.ultimoToast());
        // Only the phone changed, so the stored condition and taxation codes must come through the
        // save unchanged.
        assertEquals("2|1;", consulta("SELECT CDCONDPGTO, FGTRIBUTACAO FROM TTCLIENTE WHERE CDCLIENTE = 2"));
    }

    @Test
    public void novoPedidoDoClienteAbreOPedidoComOCliente() {
        cad.findViewById(R.id.btn_pedidos).performClick();
        android.app.Activity pedido = Tela.abrirProxima();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The order screen opens with the client the register was showing, the first of the list.
        assertEquals("103 - Joao da Silva", ((Spinner) pedido.findViewById(R.id.spinnerCliente)).getSelectedItem().toString());
    }

    @Test
    public void cpfDeClienteDeOutroVendedorEInscricaoFaltandoNaoGravam() {
        cad.findViewById(R.id.imageButtonNovo).performClick();
        idle();
        ((android.widget.RadioGroup) cad.findViewById(R.id.radioGroupTipoPessoa)).check(R.id.radioFisica);
        digitar(R.id.editTextCnpj, "11144477735");
        digitar(R.id.editTextNomeFantasia, "Carla");
        cad.findViewById(R.id.imageButtonSalvar).performClick();
        // A CPF already registered for another seller's client blocks the save, and the alert
        // names that client and seller.
        assertEquals("Existe um cliente (104Carla Dias) cadastrado para o vendedor Bruno Lima.", Avisos.ultimoAlerta());

        ((android.widget.RadioGroup) cad.findViewById(R.id.radioGroupTipoPessoa)).check(R.id.radioJuridica);
        digitar(R.id.editTextCnpj, "11222333000181");
        cad.findViewById(R.id.imageButtonSalvar).performClick();
        // Switched to a company with a valid CNPJ, the same form now fails on the empty state
        // registration; the count of 4 shows neither attempt inserted a row.
        assertEquals("A inscrição estadual é obrigatória.", Avisos.ultimoAlerta());
        assertEquals("4;", consulta("SELECT COUNT(*) FROM TTCLIENTE"));
    }

    @Test
    public void procurarAbreOClienteEAAbaProdutosMostraPrecoEDesconto() {
        cad.findViewById(R.id.imageButtonProcurar).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextInput)).setText("xyz");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonLocalizarClienteOK).performClick();
        // A search with no match shows this alert.
        assertEquals("Nenhum registro foi localizado.", Avisos.ultimoAlerta());

        cad.findViewById(R.id.imageButtonProcurar).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextInput)).setText("palmeiras");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonLocalizarClienteOK).performClick();
        assertEquals("[101 - Mercado Bom Preco (Ativo)]", lista().toString());
        ListView lista = (ListView) cad.findViewById(R.id.listViewClientes);
        // A null view with position 0 and id 0 fires the list's item listener as a tap on the
        // first row would.
        lista.performItemClick(null, 0, 0);
        // Page 3 of the pager is the products tab whose table is checked below.
        cad.getPager().setCurrentItem(3);
        idle();

        assertEquals("Mercado Bom Preco", ((TextView) cad.findViewById(R.id.editTextNomeFantasia)).getText().toString());
        TableLayout tabela = (TableLayout) cad.findViewById(R.id.tabelaDetalhes);
        assertEquals("[ID, Produto, Preço, Vl. Desc.]", textos((ViewGroup) tabela.findViewById(R.id.linhaCabecalho)));
        // Child 0 of the table is the header row, so the first product is child 1.
        assertEquals("[1001, CAFE TORRADO 500G, 9.50, 5.00]", textos((TableRow) tabela.getChildAt(1)));
    }

    /** Inscrições estaduais válidas de PE, BA e TO (antiga) passam; uma de SP com dígito a mais não. */
    @Test
    public void inscricaoEstadualConfereOTamanhoEOsDigitosDeCadaEstado() {
        // Each state has its own length and digit rule; the second SP case adds one digit to the
        // valid twelve above it, and must fail.
        assertTrue(Validar.isValidIE("12345679-7", "PE"));
        assertTrue(Validar.isValidIE("1000002-98", "BA"));
        assertTrue(Validar.isValidIE("12031234568", "TO"));
        assertTrue(Validar.isValidIE("110.042.490.114", "SP"));
        assertFalse(Validar.isValidIE("1100424901149", "SP"));
    }

    /** Com a preferência pela razão social, salvar o cliente aberto mantém o nome fantasia gravado. */
    @Test
    public void preferenciaPelaRazaoSocialNaoGravaARazaoComoFantasia() throws Exception {
        // The preference is changed in the user row before logging in again, so the new screen
        // reads it.
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE TTUSUARIO SET FGPREFNMCLIENTE = 2");
        // A second login and register replace the ones from abrirClientes, which opened before the
        // preference existed.
        Dados.entrar(Dados.LOGIN, Dados.SENHA).findViewById(R.id.btn_clientes).performClick();
        cad = (CadastroClientesActivity) Tela.abrirProxima();
        shadowOf(cad).clickMenuItem(R.id.ultimo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        cad.findViewById(R.id.imageButtonSalvar).performClick();
        idle();

        assertEquals("Registro atualizado com sucesso!", Avisos.ultimoToast());
        // Both columns must keep their loaded values: the razão social is not written over the
        // nome fantasia.
        assertEquals("Padaria Trigo Bom|Padaria Trigo Bom Ltda;", consulta("SELECT IDFANTASIA, NMRAZAO FROM TTCLIENTE WHERE CDCLIENTE = 2"));
    }

    /** Um cliente sem nenhum endereço é excluído. */
    @Test
    public void excluirClienteSemEndereco() {
        // Client 3 loses its addresses before the screen opens, so the delete below runs on a
        // client with none.
        DataBaseManager.getDb().getWritableDatabase().execSQL("DELETE FROM TTENDERECO WHERE CDCLIENTE = 3");
        cad.findViewById(R.id.imageButtonProcurar).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextInput)).setText("Joao");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonLocalizarClienteOK).performClick();
        assertEquals("[103 - Joao da Silva (Ativo)]", lista().toString());
        ((ListView) cad.findViewById(R.id.listViewClientes)).performItemClick(null, 0, 0);

        cad.findViewById(R.id.imageButtonExcluir).performClick();
        // Delete asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("0;", consulta("SELECT COUNT(*) FROM TTCLIENTE WHERE CDCLIENTE = 3"));
        assertEquals("Registro excluido com sucesso!", Avisos.ultimoToast());
    }

    /**
     * Casts every child to TextView, so a row holding any other view type throws
     * ClassCastException; returns the texts in List.toString form, e.g. "[ID, Produto]".
     */
    static String textos(ViewGroup linha) {
        List<String> t = new ArrayList<String>();
        for (int i = 0; i < linha.getChildCount(); i++) {
            View v = linha.getChildAt(i);
            t.add(((TextView) v).getText().toString());
        }
        return t.toString();
    }
}
