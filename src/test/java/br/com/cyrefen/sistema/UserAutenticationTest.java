package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.database.DataBaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserAutenticationTest {

    @After
    public void fechar() {
        TimeOut.getInstancia(null).parar();
        DataBaseManager.getDb().close();
    }

    private static Activity abrirLogin() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(UserAutentication.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(UserAutentication.class, launcher).setup().get();
    }

    private static void entrar(Activity login, String usuario, String senha) {
        ((EditText) login.findViewById(R.id.editTextUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.editTextSenha)).setText(senha);
        login.findViewById(R.id.buttonEntrar).performClick();
    }

    @Test
    public void masterEntraNaInstalacaoNovaEChegaAsAbasVendasEOutros() throws Exception {
        Activity login = abrirLogin();
        entrar(login, "master", "master");
        Activity principal = Tela.abrirProxima();
        assertTrue(principal instanceof CommerceMobileActivity);
        assertTrue(login.isFinishing());
        assertEquals("0", System.getProperty("codUsuarioLogado"));
        ViewPager pager = (ViewPager) principal.findViewById(R.id.viewPagerPrincipal);
        assertEquals("Vendas", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Outros", pager.getAdapter().getPageTitle(1).toString());
        assertTrue(Tela.textos(principal).contains("Executor SQL"));
    }

    @Test
    public void senhaErradaFicaNoLoginComAMensagem() throws Exception {
        Activity login = abrirLogin();
        entrar(login, "master", "errada");
        assertNull(Tela.abrirProxima());
        assertEquals("Usuário ou senha incorretos.",
                ((TextView) login.findViewById(R.id.textViewMensagem)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.editTextSenha)).getText().toString());
    }
}
