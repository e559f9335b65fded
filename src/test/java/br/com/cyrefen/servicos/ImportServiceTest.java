/*
 * Runs the import service against a local FTP server and checks what lands in the database, the
 * log and the screens. Each test publishes .DCT SQL files, and sometimes a product photo, into the
 * server root through Escritorio. It then logs in as master, points the app at the server and
 * opens the import screen. The service the login started is created with iniciarServico before
 * importar, because importar starts the thread stored by that step. Troca.esperar polls a
 * condition until the run has finished. The @After stops the worker thread and then the server,
 * and then closes the data.
 */
package br.com.cyrefen.servicos;

import static br.com.cyrefen.Dados.valor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.Troca;
import br.com.cyrefen.importexportdados.ImportServiceConfigActivity;
import br.com.cyrefen.stubs.Escritorio;
import br.com.cyrefen.stubs.ServidorFtp;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportServiceTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private ServidorFtp ftp;
    private Escritorio escritorio;
    private Thread servico;

    @Before
    public void iniciar() throws Exception {
        ftp = ServidorFtp.iniciar(pasta.newFolder("escritorio"), 0);
        escritorio = new Escritorio(ftp.getRaiz());
    }

    @After
    public void fechar() throws Exception {
        // Teardown stops the worker first, then the server it reads from, and closes the database
        // last.
        Troca.parar(servico);
        Troca.parar(ftp);
        Dados.fechar();
    }

    /** Creates the service the login started; {@link #importar} starts its worker. */
    private void iniciarServico() throws Exception {
        // The intent the login started must target ImportService. Troca.servico turns it into a
        // Thread that is not started yet.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ImportService.class.getName(), intent.getComponent().getClassName());
        servico = Troca.servico(intent);
    }

    /**
     * Asks for the import, then starts the worker: between 7 and 18 h the service also imports by
     * itself, so its first pass is the one asked whatever the hour.
     */
    private void importar(Activity tela) {
        tela.findViewById(R.id.buttonFastImport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        servico.start();
    }

    @Test
    public void importacaoRapidaAplicaOsArquivosTrazAFotoEMostraAsDatas() throws Exception {
        escritorio.publicar("EXUNIDADE.DCT", "INSERT INTO TTUNIDADE (CDUNIDADE, FGATIVO, IDUNIDADE, NMUNIDADE) VALUES (1, 1, 'UN', 'Unidade');");
        escritorio.publicar("EXCLASSPROD.DCT", "INSERT INTO TTPRODUTOCLASS (CDCLASSE, FGATIVO, CDCLASSOWNER, NMCLASSE, CDEMPRESA) VALUES (1, 1, '', 'Mercearia', 1);");
        escritorio.publicar("EXPRODUTO.DCT",
                "-- produtos da empresa 1",
                "INSERT INTO TTPRODUTO (CDPRODUTO, FGATIVO, IDPRODUTO, NMPRODUTO, CDUNIDADE, CDCLASSE) VALUES (1, 1, '1001', 'CAFÉ TORRADO 500G', 1, 1);",
                "INSERT INTO TTPRODUTO (CDPRODUTO) VALUE (2);");
        // A four-byte photo is published as PROD00001.jpg and later compared byte for byte with
        // the downloaded file.
        byte[] foto = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        escritorio.publicar("PROD00001.jpg", foto);
        Activity principal = Troca.entrar("master", "master");
        Troca.configurarFtp(ftp);
        principal.findViewById(R.id.btn_importar_auto).performClick();
        final Activity tela = Tela.abrirProxima();
        assertTrue(tela instanceof ImportServiceConfigActivity);
        iniciarServico();
        ((CheckBox) tela.findViewById(R.id.checkBoxShowLog)).setChecked(true);
        importar(tela);

        // The run counts as finished only when all three hold together: the photo path is stored,
        // the stage reads "2/2" and the progress bar is hidden.
        Troca.esperar("a foto do produto 1 e o fim do cálculo", new Callable<Boolean>() {
            public Boolean call() {
                return valor("SELECT MNCAMINHO FROM TTPRODUTOBLOB WHERE CDPRODUTO=1") != null
                        && "Calculando produtos... 2/2".equals(((TextView) tela.findViewById(R.id.textViewEtapa)).getText().toString())
                        && tela.findViewById(R.id.linearLayoutProgressBar).getVisibility() != View.VISIBLE;
            }
        });
        assertEquals("CAFÉ TORRADO 500G", valor("SELECT NMPRODUTO FROM TTPRODUTO WHERE CDPRODUTO=1"));
        // MNCAMINHO holds the local path of the downloaded photo.
        File baixada = new File(valor("SELECT MNCAMINHO FROM TTPRODUTOBLOB WHERE CDPRODUTO=1"));
        assertArrayEquals(foto, Files.readAllBytes(baixada.toPath()));
        String log = ((TextView) tela.findViewById(R.id.textViewLogger)).getText().toString();
        assertTrue(log, log.contains("Erro no arquivo EXPRODUTO.DCT linha 3"));
        // The fast-import button must be enabled again once the run ends.
        assertTrue(tela.findViewById(R.id.buttonFastImport).isEnabled());

        // Back returns to the panel, whose completion field must read like 00/00/0000 00:00:00 in
        // shape.
        tela.onBackPressed();
        Activity painel = Tela.abrirProxima();
        String completa = ((TextView) painel.findViewById(R.id.textViewImportacaoCompleta)).getText().toString();
        assertTrue(completa, completa.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void dadosSoNoWifiLimitamOsArquivosEArquivoTruncadoNaoEAplicado() throws Exception {
        escritorio.publicar("EXESTADO.DCT", "INSERT INTO TTESTADO (CDESTADO, IDESTADO, NMESTADO) VALUES (1, 'SC', 'Santa Catarina');");
        escritorio.publicar("EXUNIDADE.DCT", "INSERT INTO TTUNIDADE (CDUNIDADE, FGATIVO, IDUNIDADE, NMUNIDADE) VALUES (1, 1, 'UN', 'Unidade');");
        // cut during the upload: {{fim}} never arrived
        escritorio.publicar("EXCONDPGTO.DCT", "{{inicio}}\r\nINSERT INTO TTCONDPGTO (CDCONDICAO, NMCONDICAO) VALUES (1, 'A VISTA');\r\n".getBytes("ISO-8859-1"));

        Activity principal = Troca.entrar("master", "master");
        Troca.configurarFtp(ftp);
        principal.findViewById(R.id.btn_importar_auto).performClick();
        Activity tela = Tela.abrirProxima();
        ((CheckBox) tela.findViewById(R.id.checkBoxData)).setChecked(true);
        tela.onBackPressed();
        Tela.abrirProxima().findViewById(R.id.btn_importar_auto).performClick();
        final Activity tela2 = Tela.abrirProxima();
        assertTrue(((CheckBox) tela2.findViewById(R.id.checkBoxData)).isChecked());
        iniciarServico();
        ((CheckBox) tela2.findViewById(R.id.checkBoxShowLog)).setChecked(true);
        importar(tela2);

        Troca.esperar("o fim da importação", new Callable<Boolean>() {
            public Boolean call() {
                return "Calculando produtos... 2/2".equals(((TextView) tela2.findViewById(R.id.textViewEtapa)).getText().toString())
                        && tela2.findViewById(R.id.linearLayoutProgressBar).getVisibility() != View.VISIBLE;
            }
        });
        // With the data-only option on, EXUNIDADE.DCT is applied but EXESTADO.DCT is not. The
        // truncated EXCONDPGTO.DCT leaves its table empty and is reported as corrupted.
        assertEquals("Unidade", valor("SELECT NMUNIDADE FROM TTUNIDADE WHERE CDUNIDADE=1"));
        assertEquals(null, valor("SELECT NMESTADO FROM TTESTADO"));
        assertEquals(null, valor("SELECT NMCONDICAO FROM TTCONDPGTO"));
        String log = ((TextView) tela2.findViewById(R.id.textViewLogger)).getText().toString();
        assertTrue(log, log.contains("Arquivo EXCONDPGTO.DCT corrompido"));
    }
}
