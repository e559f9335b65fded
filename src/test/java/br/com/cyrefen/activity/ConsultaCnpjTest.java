/*
 * Checks that the CNPJ lookup on a new client form fills the client and address fields from a stub
 * lookup server. It also checks that an unknown CNPJ, or a stopped server, leaves the form blank
 * with the lookup button shown again. Setup registers one semicolon-separated record in the stub,
 * points the consultaCnpj.url system property at it, loads seed data, logs in and taps New on the
 * client screen. Teardown clears the property, stops the stub and closes the database. Every
 * lookup goes through consultar, which waits for the progress bar to hide before the test reads
 * the screen.
 */
package br.com.cyrefen.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.stubs.ConsultaCnpjServidor;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsultaCnpjTest {

    private ConsultaCnpjServidor servico;
    private CadastroClientesActivity cad;

    @Before
    public void abrirClienteNovo() throws Exception {
        servico = ConsultaCnpjServidor.iniciar(0);
        servico.cadastrar("11.222.333/0001-81;ATIVA;SC;Mercearia Sol;Mercearia Sol Ltda;(47) 3333-4444 / (47) 3333-5555;"
                + "89010100;Rua XV de Novembro;300;Sala 2;Centro;contato@sol.example;Blumenau");
        // A system property is process-wide, so it is set before the activity opens and cleared
        // again in teardown.
        System.setProperty("consultaCnpj.url", servico.getUrl());
        Dados.carregar("basico.sql");
        Dados.carregar("clientes.sql");
        Dados.entrar(Dados.LOGIN, Dados.SENHA).findViewById(R.id.btn_clientes).performClick();
        cad = (CadastroClientesActivity) Tela.abrirProxima();
        cad.findViewById(R.id.imageButtonNovo).performClick();
        // Runs the tasks the New tap posted to the main looper, so the blank form is in place
        // before a test types into it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void fechar() {
        System.clearProperty("consultaCnpj.url");
        servico.parar();
        Dados.fechar();
    }

    private void consultar(String cnpj) throws Exception {
        ((EditText) cad.findViewById(R.id.editTextCnpj)).setText(cnpj);
        cad.findViewById(R.id.imageButtonConsultarCnpjCpf).performClick();
        // Polls at most 200 times, 25 ms apart (about 5 seconds), while the progress bar shows.
        // Each pass idles the main looper so that results posted by the lookup get applied. If the
        // bar never shows, the loop ends at once.
        for (int i = 0; i < 200 && cad.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Advances the looper clock by one second to run any delayed tasks left after the bar
        // hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String texto(int id) {
        return ((TextView) cad.findViewById(id)).getText().toString();
    }

    private String item(int id) {
        return ((Spinner) cad.findViewById(id)).getSelectedItem().toString();
    }

    @Test
    public void consultaPreencheClienteEEnderecoPeloCnpj() throws Exception {
        consultar("11222333000181");

        assertEquals("Mercearia Sol", texto(R.id.editTextNomeFantasia));
        assertEquals("Mercearia Sol Ltda", texto(R.id.editTextRazaoSocial));
        // The record's phone field holds two numbers split by a slash. The first is expected in
        // Telefone and the second in Fax, each with a three-digit area code.
        assertEquals("(047) 3333-4444", texto(R.id.editTextTelefone));
        assertEquals("(047) 3333-5555", texto(R.id.editTextFax));
        assertEquals("SC", item(R.id.spinnerUFMask));
        // The record says ATIVA, yet the situation spinner is expected to read Em análise.
        assertEquals("Em análise", item(R.id.spinnerTpSituacao));
        // The eight CEP digits are expected back masked, with a dot after the second digit and a
        // dash before the last three.
        assertEquals("89.010-100", texto(R.id.editTextCep));
        assertEquals("Rua XV de Novembro", texto(R.id.editTextEndereco));
        assertEquals("contato@sol.example", texto(R.id.editTextEmailDoContato));
        assertEquals("Blumenau", item(R.id.spinnerCidade));
        assertEquals(View.VISIBLE, cad.findViewById(R.id.imageButtonConsultarCnpjCpf).getVisibility());
    }

    @Test
    public void cnpjDesconhecidoOuServicoForaDoArDevolvemOBotao() throws Exception {
        consultar("44555666000181");
        assertEquals("", texto(R.id.editTextNomeFantasia));
        assertEquals(View.VISIBLE, cad.findViewById(R.id.imageButtonConsultarCnpjCpf).getVisibility());

        // Stops the stub mid-test so the second lookup, of the registered CNPJ, cannot connect.
        // Teardown stops it again, so a second stop must not throw.
        servico.parar();
        consultar("11222333000181");
        assertEquals("", texto(R.id.editTextNomeFantasia));
        assertEquals(View.VISIBLE, cad.findViewById(R.id.imageButtonConsultarCnpjCpf).getVisibility());
        assertEquals(View.INVISIBLE, cad.findViewById(R.id.progressBar).getVisibility());
    }
}
