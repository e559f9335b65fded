/*
 * Covers sending visit records (TTHISCLIENTE row 7) to the office over the FTP stub and the HTTP
 * API stub. Each test starts its own server on a temporary folder, logs in, opens the visit list
 * from the main screen and syncs. FGENVIADO reads 2 after the upload and 3 after a sync that
 * follows the office's processing.
 */
package br.com.cyrefen.operacional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.Troca;
import br.com.cyrefen.stubs.Escritorio;
import br.com.cyrefen.stubs.ServidorArquivosHttp;
import br.com.cyrefen.stubs.ServidorFtp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SincronizarVisitasTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @After
    public void fechar() {
        Dados.fechar();
    }

    /** Visits list of the seller, with the visit of troca.sql to send. */
    private static Activity abrirVisitas() throws Exception {
        // Returns the main screen after login; each test opens the visit list itself after
        // configuring its server.
        Dados.carregar("basico.sql");
        Dados.carregar("troca.sql");
        return Troca.entrar(Dados.LOGIN, Dados.SENHA);
    }

    private static String sincronizar(Activity lista) throws Exception {
        lista.findViewById(R.id.imageButtonSincronizar).performClick();
        Troca.confirmar();
        return Troca.esperarAlerta();
    }

    private static String enviado() {
        // Visit 7 is the one sent as h00001-00007.xml.
        return TelaPedido.consultar("SELECT FGENVIADO FROM TTHISCLIENTE WHERE CDHISCLIENTE=7");
    }

    @Test
    public void visitaVaiAoEscritorioEFicaProcessadaComOAviso() throws Exception {
        // The server is started inside the test and stopped in finally, so it stops even when an
        // assertion fails.
        ServidorFtp ftp = ServidorFtp.iniciar(pasta.newFolder("escritorio"), 0);
        try {
            Escritorio escritorio = new Escritorio(ftp.getRaiz());
            Activity principal = abrirVisitas();
            Troca.configurarFtp(ftp);
            principal.findViewById(R.id.btn_historico).performClick();
            Activity lista = Tela.abrirProxima();

            assertEquals("Processo terminado com sucesso!", sincronizar(lista));
            File enviada = new File(ftp.getRaiz(), "export/h00001-00007.xml");
            String xml = new String(Files.readAllBytes(enviada.toPath()), StandardCharsets.UTF_8);
            // Passing the XML as the message prints it when the check fails.
            assertTrue(xml, xml.contains("<cdcliente>101</cdcliente>") && xml.contains("Pediu o catálogo novo"));
            assertEquals("2", enviado());
            // the office has not answered yet: it stays sent
            assertEquals("Processo terminado com sucesso!", sincronizar(lista));
            assertEquals("2", enviado());

            // Only the visit's file was waiting for the office.
            assertEquals(Arrays.asList("h00001-00007.xml"), escritorio.processarEnvios());
            assertEquals("Processo terminado com sucesso!", sincronizar(lista));
            // 3 shows the office's answer was read back.
            assertEquals("3", enviado());
            assertFalse(new File(ftp.getRaiz(), "export/Carregados/h00001-00007.xml").exists());
        } finally {
            Troca.parar(ftp);
        }
    }

    @Test
    public void pelaApiHttpAVisitaTambemFicaProcessada() throws Exception {
        ServidorArquivosHttp http = ServidorArquivosHttp.iniciar(pasta.newFolder("http"), 0);
        try {
            Escritorio loja = new Escritorio(http.pastaDoCliente("loja1"));
            Activity principal = abrirVisitas();
            Troca.configurarHttp(http, "loja1");
            principal.findViewById(R.id.btn_historico).performClick();
            Activity lista = Tela.abrirProxima();

            assertEquals("Processo terminado com sucesso!", sincronizar(lista));
            assertEquals(Arrays.asList("h00001-00007.xml"), loja.processarEnvios());
            assertEquals("Processo terminado com sucesso!", sincronizar(lista));
            assertEquals("3", enviado());
            assertFalse(new File(loja.getPasta(), "export/Carregados/h00001-00007.xml").exists());
        } finally {
            http.parar();
        }
    }
}
