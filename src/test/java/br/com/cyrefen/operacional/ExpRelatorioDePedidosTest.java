/*
 * Robolectric test of exporting the order report for a date period to an FTP server started in a
 * JUnit temporary folder. exportar types the period in the device's date format, clicks export and
 * waits for the toast whose text it returns. The test then reads the report file from the server's
 * folder and checks it against the orders in the loaded data. After each test the FTP server is
 * stopped and Dados.fechar runs.
 */
package br.com.cyrefen.operacional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import br.com.cyrefen.Avisos;
import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.Troca;
import br.com.cyrefen.stubs.ServidorFtp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExpRelatorioDePedidosTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private ServidorFtp ftp;

    @After
    public void fechar() {
        Troca.parar(ftp);
        Dados.fechar();
    }

    /**
     * GregorianCalendar months start at 0, so mes 0 is January and 1 is February; each period runs
     * from day 1 to day 28. ShadowToast.reset clears Robolectric's recorded toasts before the
     * click.
     */
    private static String exportar(Activity tela, DateFormat formato, int mes) throws Exception {
        ((EditText) tela.findViewById(R.id.editTextEmissaoInicial)).setText(formato.format(new GregorianCalendar(2024, mes, 1).getTime()));
        ((EditText) tela.findViewById(R.id.editTextDataEmissaoFinal)).setText(formato.format(new GregorianCalendar(2024, mes, 28).getTime()));
        ShadowToast.reset();
        tela.findViewById(R.id.buttonExportar).performClick();
        Troca.esperar("o aviso do fim", new Callable<Boolean>() {
            public Boolean call() {
                return Avisos.ultimoToast() != null;
            }
        });
        return Avisos.ultimoToast();
    }

    @Test
    public void relatorioDoPeriodoVaiParaOFtpComOsPedidosEItens() throws Exception {
        ftp = ServidorFtp.iniciar(pasta.newFolder("escritorio"), 0);
        Dados.carregar("basico.sql");
        Dados.carregar("troca.sql");
        Activity principal = Troca.entrar(Dados.LOGIN, Dados.SENHA);
        Troca.configurarFtp(ftp);
        principal.findViewById(R.id.btn_exportar_relatorio_de_pedidos).performClick();
        Activity tela = Tela.abrirProxima();
        // Uses the activity's own date format, so the typed dates match the format the screen
        // reads.
        DateFormat formato = android.text.format.DateFormat.getDateFormat(tela);

        // February: no orders in the period
        assertEquals("Não tem nada para exportar.", exportar(tela, formato, 1));

        assertEquals("Relatório exportado com sucesso.", exportar(tela, formato, 0));
        // The report goes to the server's exhispedpro folder.
        File relatorio = new File(ftp.getRaiz(), "exhispedpro/00001-EXHISPEDPRO.DCT");
        // Decoded as ISO-8859-1 and split on CRLF, the file has 4 lines: each order's PED line is
        // followed directly by its PRO line, which is what each contains check requires. Totals
        // follow the items, e.g. 2 × 10.0 = 20.0 for product 1 and 1 × 5.5 = 5.5 for product 2.
        String texto = new String(Files.readAllBytes(relatorio.toPath()), StandardCharsets.ISO_8859_1);
        String[] linhas = texto.split("\r\n");
        assertEquals(4, linhas.length);
        assertTrue(texto, texto.contains("PED||0||||1||0.0||0.0||0.0||0.0||0.0||0.0||0.0||20.0||20.0||0.0||0.0||1\r\n"
                + "PRO||1||1||1||1||1||6.0||2.0||0.0||10.0\r\n"));
        assertTrue(texto, texto.contains("PED||0||||1||0.0||0.0||0.0||0.0||0.0||0.0||0.0||5.5||5.5||0.0||0.0||2\r\n"
                + "PRO||2||2||1||2||1||3.3||1.0||0.0||5.5\r\n"));
    }
}
