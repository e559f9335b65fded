/*
 * Tests the login screen: master on a fresh install, a seller from basico.sql, and a wrong
 * password. A good login must give a CommerceMobileActivity and leave the logged-in user in system
 * properties. A failed login must give null and keep the login screen open. Dados.entrar is used
 * both with an open login activity and with only the credentials. Each test ends with
 * Dados.fechar.
 */
package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.activity.CommerceMobileActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserAutenticationTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    @Test
    public void masterEntraNaInstalacaoNovaEChegaAsAbasVendasEOutros() throws Exception {
        Activity login = Dados.abrirLogin();
        assertTrue(login instanceof UserAutentication);
        Activity principal = Dados.entrar(login, "master", "master");
        assertTrue(principal instanceof CommerceMobileActivity);
        // A successful login finishes the login activity, so the back button cannot return to it.
        assertTrue(login.isFinishing());
        // Master on an empty install is user 0 and seller 0, with fgVendedorFuncao "1".
        assertEquals("0", System.getProperty("codUsuarioLogado"));
        assertEquals("0", System.getProperty("codVendedorLogado"));
        assertEquals("1", System.getProperty("fgVendedorFuncao"));
        // Tab 0 must be titled Vendas and tab 1 Outros.
        ViewPager pager = (ViewPager) principal.findViewById(R.id.viewPagerPrincipal);
        assertEquals("Vendas", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Outros", pager.getAdapter().getPageTitle(1).toString());
        // Master sees the Executor SQL and Reestruturar clientes buttons; the seller test at 454
        // asserts the same texts are absent.
        assertTrue(Tela.textos(principal).contains("Executor SQL"));
        assertTrue(Tela.textos(principal).contains("Reestruturar clientes"));
    }

    @Test
    public void vendedorDosDadosBasicosEntraSemOsBotoesDoMaster() throws Exception {
        // basico.sql must be loaded before login, since Dados.LOGIN and Dados.SENHA belong to a
        // seller with code 1 in that data.
        Dados.carregar("basico.sql");
        Activity principal = Dados.entrar(Dados.LOGIN, Dados.SENHA);
        assertTrue(principal instanceof CommerceMobileActivity);
        List<String> textos = Tela.textos(principal);
        assertTrue(textos.contains("Configurações"));
        assertFalse(textos.contains("Executor SQL"));
        assertFalse(textos.contains("Reestruturar clientes"));
        assertEquals("1", System.getProperty("codUsuarioLogado"));
        assertEquals("1", System.getProperty("codVendedorLogado"));
        assertEquals("Ana Souza", System.getProperty("mnVendedorLogado"));
        assertEquals("1", System.getProperty("fgVendedorFuncao"));
    }

    @Test
    public void senhaErradaFicaNoLoginComAMensagem() throws Exception {
        Activity login = Dados.abrirLogin();
        // A wrong password makes entrar return null and stay on the same login activity.
        assertNull(Dados.entrar(login, "master", "errada"));
        assertEquals("Usuário ou senha incorretos.",
                ((TextView) login.findViewById(R.id.textViewMensagem)).getText().toString());
        // After a failure the password field is emptied, while the message field shows the error.
        assertEquals("", ((EditText) login.findViewById(R.id.editTextSenha)).getText().toString());
    }
}
