package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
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
import br.com.cyrefen.database.DataBaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserAutenticationTest {

    @After
    public void fechar() {
        TimeOut.getInstancia(null).parar();
        DataBaseManager.getDb().close();
    }

    @Test
    public void masterEntraNaInstalacaoNovaEChegaAsAbasVendasEOutros() throws Exception {
        Activity login = Dados.abrirLogin();
        assertTrue(login instanceof UserAutentication);
        Activity principal = Dados.entrar(login, "master", "master");
        assertTrue(principal instanceof CommerceMobileActivity);
        assertTrue(login.isFinishing());
        assertEquals("0", System.getProperty("codUsuarioLogado"));
        ViewPager pager = (ViewPager) principal.findViewById(R.id.viewPagerPrincipal);
        assertEquals("Vendas", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Outros", pager.getAdapter().getPageTitle(1).toString());
        assertTrue(Tela.textos(principal).contains("Executor SQL"));
    }

    @Test
    public void vendedorDosDadosBasicosEntraComOCodigoDoVendedor() throws Exception {
        Dados.carregar("basico.sql");
        Activity principal = Dados.entrar(Dados.LOGIN, Dados.SENHA);
        assertTrue(principal instanceof CommerceMobileActivity);
        assertEquals("1", System.getProperty("codUsuarioLogado"));
        assertEquals("1", System.getProperty("codVendedorLogado"));
    }

    @Test
    public void senhaErradaFicaNoLoginComAMensagem() throws Exception {
        Activity login = Dados.abrirLogin();
        assertNull(Dados.entrar(login, "master", "errada"));
        assertEquals("Usuário ou senha incorretos.",
                ((TextView) login.findViewById(R.id.textViewMensagem)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.editTextSenha)).getText().toString());
    }
}
