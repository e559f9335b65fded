package br.com.cyrefen;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher, as a person does, on Robolectric (README: "Start"):
 * prints the login screen's texts and saves target/telas/login.png; given -Dlogin and -Dsenha,
 * logs in and does the same for the main screen (target/telas/principal.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("sem launcher no manifest", launcher);
        Class<? extends Activity> inicial = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity login = Robolectric.buildActivity(inicial, launcher).setup().get();
        mostrar(login, "login");

        String usuario = System.getProperty("login", "");
        if (usuario.isEmpty()) {
            return;
        }
        ((EditText) login.findViewById(R.id.editTextUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.editTextSenha)).setText(System.getProperty("senha", ""));
        login.findViewById(R.id.buttonEntrar).performClick();
        Activity principal = Tela.abrirProxima();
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
