/*
 * Drives the FTP and HTTP settings screen end to end against local stub servers, under
 * Robolectric. Each test logs in as master, walks to the settings screen, fills one tab's fields
 * and presses that tab's test button. It then checks the alert text and, for the passing cases,
 * saves and reads the stored settings back through AdmData. A new FTP stub is started on its own
 * temporary folder before every test and handed to Troca.confiar. It is stopped after the test,
 * together with Dados.fechar, so no test sees another's server or database.
 */
package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.Troca;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.stubs.ServidorArquivosHttp;
import br.com.cyrefen.stubs.ServidorFtp;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracoesDoFTPTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private ServidorFtp ftp;

    @Before
    public void iniciar() throws Exception {
        // Port 0 is passed, so the port is not fixed here; the tests read the real one back with
        // getPorta when they fill the form and when they check the saved value.
        ftp = ServidorFtp.iniciar(pasta.newFolder("escritorio"), 0);
        Troca.confiar(ftp);
    }

    @After
    public void fechar() {
        // JUnit runs this after every test, failed ones included, so a stub left running or an
        // open database never carries over to the next test.
        Troca.parar(ftp);
        Dados.fechar();
    }

    /**
     * The clicks must happen in this order: each Tela.abrirProxima result is used as the activity
     * opened by the click just before it, and the last one is cast to the FTP settings screen.
     */
    private static ConfiguracoesDoFTP abrirConfiguracoes() throws Exception {
        Troca.entrar("master", "master").findViewById(R.id.btn_config).performClick();
        Tela.abrirProxima().findViewById(R.id.layoutConfigFTP).performClick();
        return (ConfiguracoesDoFTP) Tela.abrirProxima();
    }

    /**
     * Matches fragments by runtime type among those attached to the activity's support fragment
     * manager. If the tab is not attached, the test fails with the fragment's simple name instead
     * of getting back a null view.
     */
    private static View aba(ConfiguracoesDoFTP tela, Class<?> fragmento) {
        for (Fragment f : tela.getSupportFragmentManager().getFragments()) {
            if (fragmento.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("sem a aba " + fragmento.getSimpleName());
    }

    /**
     * The password is the only value that changes between callers, so the passing and the
     * wrong-login tests differ in that one field.
     */
    private void preencherFtp1(View aba, String senha) {
        ((EditText) aba.findViewById(R.id.editTextFtpEndereco)).setText("127.0.0.1");
        ((EditText) aba.findViewById(R.id.editTextFtpPorta)).setText(String.valueOf(ftp.getPorta()));
        ((EditText) aba.findViewById(R.id.editTextFtpLogin)).setText(ServidorFtp.USUARIO);
        ((EditText) aba.findViewById(R.id.editTextFtpSenha)).setText(senha);
        ((EditText) aba.findViewById(R.id.editTextFtpDiretorio)).setText("");
        ((RadioGroup) aba.findViewById(R.id.radioGroupModoTransferencia)).check(R.id.radioButtonFTPLocalPassivo);
    }

    @Test
    public void testeDoFtp1ConectaPorTlsECriaAsPastasDoEscritorio() throws Exception {
        ConfiguracoesDoFTP tela = abrirConfiguracoes();
        View aba = aba(tela, ConfiguracoesDoFTP1Fragment.class);
        preencherFtp1(aba, ServidorFtp.SENHA);

        aba.findViewById(R.id.buttonTestarConexao).performClick();

        // A passing test also leaves the seven office folders in the stub's root, including the
        // nested export/Carregados, and each is checked by path.
        assertEquals("Conexão efetuada com sucesso!", Troca.esperarAlerta());
        File raiz = ftp.getRaiz();
        for (String p : new String[]{"import", "export", "export/Carregados", "script", "nfe", "logs", "exhispedpro"}) {
            assertTrue(p, new File(raiz, p).isDirectory());
        }

        tela.findViewById(R.id.imageButtonSalvar).performClick();
        AdmData adm = new AdmData();
        adm.loadPropertiesSystem(DataBaseManager.getDb());
        assertEquals("127.0.0.1", adm.getFtpEndereco());
        assertEquals(ftp.getPorta(), adm.getFtpPort());
        // The passive-mode radio button checked in preencherFtp1 is stored as transfer mode 2.
        assertEquals(2, adm.getFtpModTrans());
        // Saving closes this screen and leads to the system settings activity.
        assertTrue(Tela.abrirProxima() instanceof ConfiguracoesSistemaActivity);
    }

    @Test
    public void senhaErradaDoFtpEAvisada() throws Exception {
        ConfiguracoesDoFTP tela = abrirConfiguracoes();
        View aba = aba(tela, ConfiguracoesDoFTP1Fragment.class);
        preencherFtp1(aba, "errada");

        aba.findViewById(R.id.buttonTestarConexao).performClick();

        // Only the password differs from the passing test, so this message comes from the login
        // being refused.
        assertEquals("Login ou senha inválido.", Troca.esperarAlerta());
    }

    @Test
    public void testeDoHttpMostraOErroDoServidorEDepoisConecta() throws Exception {
        // This HTTP stub has its own temporary folder and is stopped in the finally block, because
        // the @After method only stops the FTP stub.
        ServidorArquivosHttp http = ServidorArquivosHttp.iniciar(pasta.newFolder("http"), 0);
        try {
            // Only the loja1 client folder exists. The first attempt with loja9 must therefore
            // show the server's error text, and the retry on the same tab after changing the
            // folder must pass.
            http.pastaDoCliente("loja1").mkdirs();
            ConfiguracoesDoFTP tela = abrirConfiguracoes();
            View aba = aba(tela, ConfiguracoesHttpFragment.class);
            ((CheckBox) aba.findViewById(R.id.checkBoxUtilizaHttp)).setChecked(true);
            ((EditText) aba.findViewById(R.id.editTextHttpUrl)).setText(http.getUrl());
            ((EditText) aba.findViewById(R.id.editTextHttpDir)).setText("loja9");
            ((EditText) aba.findViewById(R.id.editTextUid)).setText("123e4567-e89b-12d3-a456-426614174000");

            aba.findViewById(R.id.buttonTestarConexao).performClick();
            assertEquals("Erro: Cliente loja9 não encontrado", Troca.esperarAlerta());

            ((EditText) aba.findViewById(R.id.editTextHttpDir)).setText("loja1");
            aba.findViewById(R.id.buttonTestarConexao).performClick();
            assertEquals("Conexão bem-sucedida.", Troca.esperarAlerta());

            tela.findViewById(R.id.imageButtonSalvar).performClick();
            AdmData adm = new AdmData();
            adm.loadPropertiesSystem(DataBaseManager.getDb());
            // getFgUtilizaHttp returns a boxed number, so it is unboxed with intValue before being
            // compared with 1.
            assertEquals(1, adm.getFgUtilizaHttp().intValue());
            assertEquals(http.getUrl(), adm.getHttpUrl());
            assertEquals("loja1", adm.getHttpDir());
        } finally {
            http.parar();
        }
    }
}
