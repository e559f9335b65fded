/*
 * Checks the import screen, which downloads files published by an office server and applies the
 * SQL inside them for the groups the user ticks. Each test publishes files through Escritorio into
 * a stub server's folder under a JUnit temporary folder, then logs in as master and points the app
 * at that server. It then opens the import screen, ticks boxes, taps import and waits for the
 * closing alert before querying the database through valor. The cases cover skipped unticked
 * groups, a product absent from the file ending with FGATIVO 2, photo lists present or absent,
 * fallback to a secondary FTP server and the HTTP route. Teardown stops the FTP server and closes
 * the database.
 */
package br.com.cyrefen.activity;

import static br.com.cyrefen.Dados.valor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.Troca;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.stubs.Escritorio;
import br.com.cyrefen.stubs.ServidorArquivosHttp;
import br.com.cyrefen.stubs.ServidorFtp;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportaDadosTabActivityTest {

    /**
     * A fresh folder is made for each test and removed afterwards, so files published in one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private ServidorFtp ftp;
    private Escritorio escritorio;

    @Before
    public void iniciar() throws Exception {
        ftp = ServidorFtp.iniciar(pasta.newFolder("escritorio"), 0);
        // Built on the FTP root, so every file it publishes is what the stub server serves.
        escritorio = new Escritorio(ftp.getRaiz());
    }

    @After
    public void fechar() {
        Troca.parar(ftp);
        Dados.fechar();
    }

    /**
     * Logs in as master, points the app at the stub FTP server, taps import and returns the screen
     * that opens.
     */
    private Activity abrirImportacao() throws Exception {
        Activity principal = Troca.entrar("master", "master");
        Troca.configurarFtp(ftp);
        principal.findViewById(R.id.btn_importar).performClick();
        return Tela.abrirProxima();
    }

    /**
     * Only ticks boxes and never unticks them, so a second call adds to the earlier selection.
     */
    private static void marcar(Activity tela, int... ids) {
        for (int id : ids) {
            ((CheckBox) tela.findViewById(id)).setChecked(true);
        }
    }

    @Test
    public void importaOsGruposMarcadosComPalavrasChave2ECreditoFlex() throws Exception {
        escritorio.publicar("EXESTADO.DCT", "INSERT INTO TTESTADO (CDESTADO, IDESTADO, NMESTADO) VALUES (1, 'SC', 'Santa Catarina');");
        escritorio.publicar("EXVENDEDOR.DCT", "INSERT INTO TTVENDEDOR (CDVENDEDOR, FGATIVO, NMVENDEDOR, FGFUNCAO, MNFLEX) VALUES (1, 1, 'Ana Souza', 1, 0);");
        // Runs an UPDATE on the seller the previous file inserts. The expected 150.5 shows that
        // this file is applied after the sellers file; otherwise the insert would leave 0.
        escritorio.publicar("EXFLEXVDDR.DCT", "UPDATE TTVENDEDOR SET MNFLEX=150.5 WHERE CDVENDEDOR=1;");
        escritorio.publicar("EXPALAVRACHAVE2.DCT", "INSERT OR REPLACE INTO TTPALAVRASCHAVE2 (CDPALAVRACHAVE, NMPALAVRACHAVE, FGHABILITADO) VALUES (7, 'ORGÂNICO', 1);");
        escritorio.publicar("EXPRODPALAVRACHAVE2.DCT", "INSERT OR REPLACE INTO TTPRODPALAVRACHAVE2 (CDPRODUTO, CDPALAVRACHAVE) VALUES (1, 7);");
        // Cities are published, but their box stays unticked, so the city table is expected to
        // stay empty.
        escritorio.publicar("EXCIDADE.DCT", "INSERT INTO TTCIDADE (CDCIDADE, NMCIDADE, CDESTADO) VALUES (1, 'Blumenau', 1);");

        Activity tela = abrirImportacao();
        marcar(tela, R.id.checkBoxImportEstados, R.id.checkBoxImportVendedores, R.id.checkBoxPalavrasChave2);
        tela.findViewById(R.id.buttonImportImporta).performClick();

        assertEquals("Importação finalizada!", Troca.esperarAlerta());
        assertEquals("Santa Catarina", valor("SELECT NMESTADO FROM TTESTADO WHERE CDESTADO=1"));
        assertEquals(null, valor("SELECT NMCIDADE FROM TTCIDADE"));
        assertEquals("150.5", valor("SELECT MNFLEX FROM TTVENDEDOR WHERE CDVENDEDOR=1"));
        assertEquals("ORGÂNICO", valor("SELECT NMPALAVRACHAVE FROM TTPALAVRASCHAVE2 WHERE CDPALAVRACHAVE=7"));
        assertEquals("7", valor("SELECT CDPALAVRACHAVE FROM TTPRODPALAVRACHAVE2 WHERE CDPRODUTO=1"));
        // No transaction may be left open on the shared writable database once the import ends.
        assertFalse(DataBaseManager.getDb().getWritableDatabase().inTransaction());
        assertTrue(new File(ftp.getRaiz(), "import/EXESTADO.DCT").exists());
    }

    @Test
    public void produtosQueSairamFicamInativosEAsFotosDaListaChegam() throws Exception {
        escritorio.publicar("EXUNIDADE.DCT", "INSERT OR REPLACE INTO TTUNIDADE (CDUNIDADE, FGATIVO, IDUNIDADE, NMUNIDADE) VALUES (1, 1, 'UN', 'Unidade');");
        escritorio.publicar("EXCLASSPROD.DCT", "INSERT OR REPLACE INTO TTPRODUTOCLASS (CDCLASSE, FGATIVO, NMCLASSE, CDEMPRESA) VALUES (1, 1, 'Mercearia', 1);");
        escritorio.publicar("EXPRODUTO.DCT", "INSERT OR REPLACE INTO TTPRODUTO (CDPRODUTO, FGATIVO, IDPRODUTO, NMPRODUTO, CDUNIDADE, CDCLASSE) VALUES (1, 1, '1001', 'CAFE TORRADO 500G', 1, 1);");
        // The photo list has two entries: a file the office also publishes, and a relative path
        // that climbs two folders up.
        escritorio.publicar("EXIMGPRODUTO.DCT", "PROD00001.jpg", "../../fora.jpg");
        // Four bytes, later compared byte for byte with the downloaded file.
        byte[] foto = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        escritorio.publicar("PROD00001.jpg", foto);
        Activity tela = abrirImportacao();
        // Local rows are added after the screen opens. Product 2 is absent from the published file
        // and is expected to end with FGATIVO 2, while product 1 stays at 1.
        Troca.sql("INSERT INTO TTUNIDADE (CDUNIDADE, FGATIVO, IDUNIDADE) VALUES (1, 1, 'UN')");
        Troca.sql("INSERT INTO TTPRODUTOCLASS (CDCLASSE, FGATIVO, NMCLASSE) VALUES (1, 1, 'Mercearia')");
        Troca.sql("INSERT INTO TTPRODUTO (CDPRODUTO, FGATIVO, NMPRODUTO, CDUNIDADE, CDCLASSE) VALUES (2, 1, 'PRODUTO QUE SAIU', 1, 1)");

        // Nothing is ticked yet, so this tap only raises the selection alert.
        tela.findViewById(R.id.buttonImportImporta).performClick();
        assertEquals("Selecione um item para ser importado.", Troca.esperarAlerta());

        marcar(tela, R.id.checkBoxImportUniddeDeMedida, R.id.checkBoxImportProdutos, R.id.checkBoxImagensProd);
        tela.findViewById(R.id.buttonImportImporta).performClick();

        assertEquals("Importação finalizada!", Troca.esperarAlerta());
        assertEquals("1", valor("SELECT FGATIVO FROM TTPRODUTO WHERE CDPRODUTO=1"));
        assertEquals("2", valor("SELECT FGATIVO FROM TTPRODUTO WHERE CDPRODUTO=2"));
        // MNCAMINHO holds the local path where the photo was saved.
        File baixada = new File(valor("SELECT MNCAMINHO FROM TTPRODUTOBLOB WHERE CDPRODUTO=1"));
        assertEquals("PROD00001.jpg", baixada.getName());
        assertTrue(Arrays.equals(foto, Files.readAllBytes(baixada.toPath())));
        // Only one blob row exists, so the climbing entry adds nothing.
        assertEquals("1", valor("SELECT COUNT(*) FROM TTPRODUTOBLOB"));
        // Three getParentFile calls from the photo reach its folder's grandparent, which is where
        // ../../fora.jpg would land if joined to that folder. No file may appear there.
        assertFalse(new File(baixada.getParentFile().getParentFile().getParentFile(), "fora.jpg").exists());
    }

    /** Product photos ticked while the office publishes no photo list: the products are imported all the same. */
    @Test
    public void semAListaDeFotosNoServidorOsProdutosChegamMesmoAssim() throws Exception {
        escritorio.publicar("EXUNIDADE.DCT", "INSERT OR REPLACE INTO TTUNIDADE (CDUNIDADE, FGATIVO, IDUNIDADE, NMUNIDADE) VALUES (1, 1, 'UN', 'Unidade');");
        escritorio.publicar("EXCLASSPROD.DCT", "INSERT OR REPLACE INTO TTPRODUTOCLASS (CDCLASSE, FGATIVO, NMCLASSE, CDEMPRESA) VALUES (1, 1, 'Mercearia', 1);");
        escritorio.publicar("EXPRODUTO.DCT", "INSERT OR REPLACE INTO TTPRODUTO (CDPRODUTO, FGATIVO, IDPRODUTO, NMPRODUTO, CDUNIDADE, CDCLASSE) VALUES (1, 1, '1001', 'CAFE TORRADO 500G', 1, 1);");
        Activity tela = abrirImportacao();

        marcar(tela, R.id.checkBoxImportUniddeDeMedida, R.id.checkBoxImportProdutos, R.id.checkBoxImagensProd);
        tela.findViewById(R.id.buttonImportImporta).performClick();

        assertEquals("Importação finalizada!", Troca.esperarAlerta());
        assertEquals("CAFE TORRADO 500G", valor("SELECT NMPRODUTO FROM TTPRODUTO WHERE CDPRODUTO=1"));
        assertEquals("Unidade", valor("SELECT NMUNIDADE FROM TTUNIDADE WHERE CDUNIDADE=1"));
        // With no photo list published, no blob rows are written, yet the product and unit above
        // still arrive.
        assertEquals("0", valor("SELECT COUNT(*) FROM TTPRODUTOBLOB"));
    }

    @Test
    public void comOPrimarioForaDoArImportaPeloSecundarioSemAvisoDeErro() throws Exception {
        escritorio.publicar("EXESTADO.DCT", "INSERT INTO TTESTADO (CDESTADO, IDESTADO, NMESTADO) VALUES (1, 'SC', 'Santa Catarina');");
        // Binding port 0 lets the system pick a free port. Closing it at once leaves a port where,
        // most likely, nothing listens, so the primary FTP address refuses the connection.
        ServerSocket livre = new ServerSocket(0);
        int portaFechada = livre.getLocalPort();
        livre.close();
        Activity tela = abrirImportacao();
        // FTP 1 nobody answers; FTP 2 is the office's server
        Troca.sql("UPDATE ADMDATA SET FTPENDERECO2=FTPENDERECO, FTPPORT2=FTPPORT, FTPLOGIN2=FTPLOGIN, FTPSENHA2=FTPSENHA, FTPDIRETORIO2='', FTPMODTRANS2=2, FTPPORT=?", portaFechada);

        marcar(tela, R.id.checkBoxImportEstados);
        tela.findViewById(R.id.buttonImportImporta).performClick();

        // The only alert is the finished one, so falling back to FTP 2 raises no error message.
        assertEquals("Importação finalizada!", Troca.esperarAlerta());
        assertEquals("Santa Catarina", valor("SELECT NMESTADO FROM TTESTADO WHERE CDESTADO=1"));
    }

    @Test
    public void pelaApiHttpImportaOsArquivosDaPastaDoCliente() throws Exception {
        // A separate HTTP file server runs in its own temporary folder. The client name given to
        // pastaDoCliente matches the one later passed to configurarHttp, so the app reads the
        // folder the file was published to.
        ServidorArquivosHttp http = ServidorArquivosHttp.iniciar(pasta.newFolder("http"), 0);
        try {
            new Escritorio(http.pastaDoCliente("loja1")).publicar("EXESTADO.DCT",
                    "INSERT INTO TTESTADO (CDESTADO, IDESTADO, NMESTADO) VALUES (1, 'SC', 'Santa Catarina');");
            Activity principal = Troca.entrar("master", "master");
            Troca.configurarHttp(http, "loja1");
            principal.findViewById(R.id.btn_importar).performClick();
            Activity tela = Tela.abrirProxima();

            marcar(tela, R.id.checkBoxImportEstados);
            tela.findViewById(R.id.buttonImportImporta).performClick();

            assertEquals("Importação finalizada!", Troca.esperarAlerta());
            assertEquals("Santa Catarina", valor("SELECT NMESTADO FROM TTESTADO WHERE CDESTADO=1"));
        } finally {
            http.parar();
        }
    }
}
