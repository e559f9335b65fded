package br.com.cyrefen;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher, as a person does, on Robolectric (README: "Start"):
 * prints the login screen's texts and saves target/telas/login.png; given -Dlogin and -Dsenha,
 * logs in and does the same for the main screen (target/telas/principal.png). -Ddados=basico.sql
 * first loads that data set of src/test/resources/dados/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        String dados = System.getProperty("dados", "");
        if (!dados.isEmpty()) {
            Dados.carregar(dados);
        }
        Activity login = Dados.abrirLogin();
        mostrar(login, "login");

        String usuario = System.getProperty("login", "");
        if (usuario.isEmpty()) {
            return;
        }
        Activity principal = Dados.entrar(login, usuario, System.getProperty("senha", ""));
        mostrar(principal == null ? login : principal, "principal");
    }

    private static void mostrar(Activity tela, String nome) throws Exception {
        System.out.println("=== " + tela.getClass().getSimpleName() + " ===");
        for (String texto : Tela.textos(tela)) {
            System.out.println("  " + texto);
        }
        System.out.println("  -> " + Tela.salvarPng(tela, nome).getPath());
    }
}
