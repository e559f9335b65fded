/*
 * Exercises the password-change screen for master, reached through layoutAlterarSenhaAdmin, and
 * for a regular user, reached through layoutAlterarSenha. alterar logs in, fills the old, new and
 * confirmation fields, presses OK and returns the screen. Each test then checks whether the screen
 * finished, which message it showed and which password a later login accepts. A null result from
 * Dados.entrar marks a rejected login.
 */
package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.activity.CommerceMobileActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Change password, for the master (ADMDATA) and for a user (TTUSUARIO). */
@RunWith(RobolectricTestRunner.class)
public class AlterarSenhaTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    private static Activity alterar(String login, String senha, String antiga, String nova, String confirma) throws Exception {
        // Only the exact login "master" uses the admin entry; every other login opens the user
        // entry.
        Activity tela = Sessao.abrirConfiguracao(Dados.entrar(login, senha),
                "master".equals(login) ? R.id.layoutAlterarSenhaAdmin : R.id.layoutAlterarSenha);
        ((EditText) tela.findViewById(R.id.editTextSenhaAntiga)).setText(antiga);
        ((EditText) tela.findViewById(R.id.editTextNovaSenha)).setText(nova);
        ((EditText) tela.findViewById(R.id.editTextConfirmaSenha)).setText(confirma);
        tela.findViewById(R.id.buttonOk).performClick();
        return tela;
    }

    @Test
    public void masterTrocaASenhaEEntraComANova() throws Exception {
        Activity tela = alterar("master", "master", "master", "s3gr3d0", "s3gr3d0");
        // A successful change finishes the screen, and the settings screen is what shows next.
        assertTrue(tela.isFinishing());
        assertTrue(Tela.abrirProxima() instanceof ConfiguracoesSistemaActivity);
        // The old master password no longer logs in, and the new one reaches the main screen.
        assertNull(Dados.entrar("master", "master"));
        assertTrue(Dados.entrar("master", "s3gr3d0") instanceof CommerceMobileActivity);
    }

    @Test
    public void usuarioTrocaASenhaEEntraComANova() throws Exception {
        // Sessao.carregar runs before the non-master login here; the master-only test does not
        // call it.
        Sessao.carregar();
        Activity tela = alterar("ana", "1234", "1234", "4444", "4444");
        assertTrue(tela.isFinishing());
        assertTrue(Dados.entrar("ana", "4444") instanceof CommerceMobileActivity);
    }

    @Test
    public void senhaAntigaErradaOuConfirmacaoDiferenteNaoTroca() throws Exception {
        Sessao.carregar();
        // Each failure has its own message: a wrong master old password, a wrong user old password
        // and a confirmation that differs from the new one.
        alterar("master", "master", "errada", "nova1", "nova1");
        assertTrue(Sessao.mostrou("Senha incorreta."));
        alterar("ana", "1234", "9999", "nova1", "nova1");
        assertTrue(Sessao.mostrou("Senha inválida."));
        Activity tela = alterar("ana", "1234", "1234", "nova1", "nova2");
        assertTrue(Sessao.mostrou("Sua senha nova está incorreta."));
        // On a mismatched confirmation, the new-password field is cleared.
        assertEquals("", ((EditText) tela.findViewById(R.id.editTextNovaSenha)).getText().toString());
        // The original password still logs in, so none of the three failed attempts changed it.
        assertTrue(Dados.entrar("ana", "1234") instanceof CommerceMobileActivity);
    }
}
