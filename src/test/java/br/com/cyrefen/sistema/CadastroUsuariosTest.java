/*
 * Drives the user-registration screen, which master opens from settings before each test after
 * Sessao.carregar loads one user and two sellers. The tests cover four cases: creating a user tied
 * to a seller and logging in as that user; editing and deleting the listed user; refusing a login
 * another user already has, on insert and on edit; and not carrying one user's client-name
 * preference into the next new user. Stored results are read back from TTUSUARIO through
 * Dados.valor.
 */
package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import br.com.cyrefen.Avisos;
import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.database.DataBaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Users and permissions: new, edit, delete, search; the new user logs in. */
@RunWith(RobolectricTestRunner.class)
public class CadastroUsuariosTest {

    private Activity cadastro;

    @Before
    public void abrir() throws Exception {
        Sessao.carregar();
        cadastro = Sessao.abrirConfiguracao(Dados.entrar("master", "master"), R.id.layoutUsuarios);
    }

    @After
    public void fechar() {
        Dados.fechar();
    }

    /**
     * Switches pages without animation and idles, so the work the switch posts runs before the
     * page's fields are used.
     */
    private void irParaAba(int aba) {
        ((ViewPager) cadastro.findViewById(R.id.viewPager)).setCurrentItem(aba, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void masterCriaUsuarioParaOVendedorEEleEntra() throws Exception {
        cadastro.findViewById(R.id.imageButtonNovo).performClick();
        Spinner vendedores = (Spinner) cadastro.findViewById(R.id.spinnerVendedor);
        // The seller spinner has two entries; choosing index 1 fills the login and name from that
        // seller.
        assertEquals(2, vendedores.getCount());
        vendedores.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bruno", ((EditText) cadastro.findViewById(R.id.editTextUserLogin)).getText().toString());
        assertEquals("Bruno Lima", ((EditText) cadastro.findViewById(R.id.editTextUserNome)).getText().toString());
        ((EditText) cadastro.findViewById(R.id.editTextUserSenha)).setText("4321");
        // Page 2 holds the all-clients checkbox and the default-company spinner.
        irParaAba(2);
        ((CheckBox) cadastro.findViewById(R.id.checkBoxVendTodosClientes)).setChecked(true);
        ((Spinner) cadastro.findViewById(R.id.spinnerEmpresaPadrao)).setSelection(1);
        cadastro.findViewById(R.id.imageButtonSalvar).performClick();
        // Idling lets the save's posted work finish before the toast and the row are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Registro inserido com sucesso!", Avisos.ultimoToast());
        // The columns are joined with '|': seller 7, the stored password value, all-clients flag 1
        // and default company 1; the stored password text differs from the 4321 typed.
        assertEquals("7|,7.9|1|1", Dados.valor("SELECT CDVENDEDOR||'|'||IDSENHA||'|'||FGVENDTODCLI||'|'||CDEMPRESAPADRAO"
                + " FROM TTUSUARIO WHERE IDLOGIN='bruno'"));

        cadastro.findViewById(R.id.imageButtonHome).performClick();
        // The screen that Home starts is finished, so the login below opens a fresh session.
        Tela.abrirProxima().finish();
        assertTrue(Dados.entrar("bruno", "4321") instanceof CommerceMobileActivity);
        // The login publishes the user's seller and all-clients flag as system properties.
        assertEquals("7", System.getProperty("codVendedorLogado"));
        assertEquals("1", System.getProperty("usuarioVendPraTodosClientes"));
    }

    @Test
    public void procurarEditarEExcluir() throws Exception {
        ListView lista = (ListView) cadastro.findViewById(R.id.listViewUsuarios);
        // Row 0 is the single loaded user, and its stored password shows in the field as 1234.
        shadowOf(lista).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1234", ((EditText) cadastro.findViewById(R.id.editTextUserSenha)).getText().toString());
        ((EditText) cadastro.findViewById(R.id.editTextUserNome)).setText("Ana S.");
        cadastro.findViewById(R.id.imageButtonSalvar).performClick();
        assertEquals("Registro atualizado com sucesso!", Avisos.ultimoToast());
        assertEquals("Ana S.", Dados.valor("SELECT NMUSUARIO FROM TTUSUARIO WHERE CDUSUARIO=1"));

        cadastro.findViewById(R.id.imageButtonExcluir).performClick();
        // Deletion happens only after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Registro removido com sucesso!", Avisos.ultimoToast());
        // After deletion no users remain, since the data set has only one.
        assertEquals("0", Dados.valor("SELECT COUNT(*) FROM TTUSUARIO"));
    }

    @Test
    public void loginRepetidoNaoESalvo() throws Exception {
        cadastro.findViewById(R.id.imageButtonNovo).performClick();
        ((Spinner) cadastro.findViewById(R.id.spinnerVendedor)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) cadastro.findViewById(R.id.editTextUserLogin)).setText("ana");
        cadastro.findViewById(R.id.imageButtonSalvar).performClick();
        assertTrue(Sessao.mostrou("Este login já existe."));
        // The refused insert leaves the table with its single original row.
        assertEquals("1", Dados.valor("SELECT COUNT(*) FROM TTUSUARIO"));
    }

    /** Editar um usuário trocando o login pelo de outro usuário é recusado. */
    @Test
    public void loginDeOutroUsuarioNaoESalvoAoEditar() throws Exception {
        // A second user is inserted straight into the table; the screen's list is not reloaded, so
        // row 0 below is still user 1.
        DataBaseManager.getDb().getWritableDatabase().execSQL("INSERT INTO TTUSUARIO (CDUSUARIO, IDLOGIN, IDSENHA, NMUSUARIO, CDVENDEDOR)"
                + " VALUES (2, 'bruno', '/8-6', 'Bruno Lima', 7)");
        shadowOf((ListView) cadastro.findViewById(R.id.listViewUsuarios)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) cadastro.findViewById(R.id.editTextUserLogin)).setText("bruno");
        cadastro.findViewById(R.id.imageButtonSalvar).performClick();
        assertTrue(Sessao.mostrou("Este login já existe."));
        // The ordered subquery makes GROUP_CONCAT list both users by code, each still with its own
        // login.
        assertEquals("1 ana,2 bruno", Dados.valor("SELECT GROUP_CONCAT(CDUSUARIO||' '||IDLOGIN) FROM (SELECT * FROM TTUSUARIO ORDER BY CDUSUARIO)"));
    }

    @Test
    public void usuarioNovoNaoHerdaAPreferenciaDeNomeDoClienteDoAnterior() throws Exception {
        shadowOf((ListView) cadastro.findViewById(R.id.listViewUsuarios)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioGroup) cadastro.findViewById(R.id.radioGroupIdfantasiaNmRazao)).check(R.id.radioNmrazao);
        cadastro.findViewById(R.id.imageButtonSalvar).performClick();

        // A new user is started right after that edit, while the radio group still shows the
        // edited user's choice.
        cadastro.findViewById(R.id.imageButtonNovo).performClick();
        ((Spinner) cadastro.findViewById(R.id.spinnerVendedor)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) cadastro.findViewById(R.id.editTextUserSenha)).setText("4321");
        cadastro.findViewById(R.id.imageButtonSalvar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", Dados.valor("SELECT FGPREFNMCLIENTE FROM TTUSUARIO WHERE IDLOGIN='ana'"));
        // The new user gets 1, not the 2 left on screen from the previous user.
        assertEquals("1", Dados.valor("SELECT FGPREFNMCLIENTE FROM TTUSUARIO WHERE IDLOGIN='bruno'"));
    }
}
