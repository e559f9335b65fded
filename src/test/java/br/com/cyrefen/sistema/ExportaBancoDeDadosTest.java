/*
 * Tests the database export screen under Robolectric, once against an FTP stub and once against
 * the device's external Download folder. Before each test a new stub starts on a temporary folder;
 * after it, the stub is stopped and Dados.fechar runs. The FTP case checks the contents of the
 * uploaded zip. The device case checks that a second export asks before overwriting.
 */
package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.Troca;
import br.com.cyrefen.stubs.ServidorFtp;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportaBancoDeDadosTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private ServidorFtp ftp;

    @Before
    public void iniciar() throws Exception {
        ftp = ServidorFtp.iniciar(pasta.newFolder("escritorio"), 0);
    }

    @After
    public void fechar() {
        Troca.parar(ftp);
        Dados.fechar();
    }

    @Test
    public void exportaOBancoCompactadoParaAPastaDoFtp() throws Exception {
        // The remote folder is created in the stub's root beforehand, and FTPDIRETORIO is set to
        // /loja, so the proposed destination lands in it.
        new File(ftp.getRaiz(), "loja").mkdirs();
        Activity principal = Troca.entrar("master", "master");
        Troca.configurarFtp(ftp);
        Troca.sql("UPDATE ADMDATA SET FTPDIRETORIO=?", "/loja");
        principal.findViewById(R.id.btn_exportar).performClick();
        Activity tela = Tela.abrirProxima();
        // With FTP configured, the internal-storage option is the one checked when the screen
        // opens.
        assertTrue(((RadioButton) tela.findViewById(R.id.radioButtonArmInterno)).isChecked());

        ((CheckBox) tela.findViewById(R.id.checkBoxCompactar)).setChecked(true);
        // Once compression is checked, the proposed path ends in .zip.
        assertEquals("/loja/vale_ana.db.zip", ((EditText) tela.findViewById(R.id.editTextLocalBase)).getText().toString());
        tela.findViewById(R.id.buttonSalvar).performClick();

        assertEquals("Arquivo enviado com sucesso!", Troca.esperarAlerta());
        File enviado = new File(ftp.getRaiz(), "loja/vale_ana.db.zip");
        ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(enviado));
        try {
            ZipEntry entrada = zip.getNextEntry();
            assertEquals("vale_ana.db", entrada.getName());
            // Every SQLite database file begins with the text "SQLite format 3", so its first 15
            // bytes show that the zipped entry is a real database.
            byte[] cabecalho = new byte[15];
            zip.read(cabecalho);
            assertEquals("SQLite format 3", new String(cabecalho, "US-ASCII"));
            // The zip must hold exactly this one entry.
            assertFalse(zip.getNextEntry() != null);
        } finally {
            zip.close();
        }
    }

    @Test
    public void noAparelhoPerguntaAntesDeSobrescrever() throws Exception {
        // the device's Download folder, as a phone has it
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        Activity principal = Troca.entrar("master", "master");
        principal.findViewById(R.id.btn_exportar).performClick();
        Activity tela = Tela.abrirProxima();
        // FTP is not configured in this test, and the internal-storage option is disabled.
        assertFalse(tela.findViewById(R.id.radioButtonArmInterno).isEnabled());
        ((RadioButton) tela.findViewById(R.id.radioButtonArmExterno)).setChecked(true);
        assertEquals(new File(download, "datacompany.db").getAbsolutePath(),
                ((EditText) tela.findViewById(R.id.editTextLocalBase)).getText().toString());

        tela.findViewById(R.id.buttonSalvar).performClick();
        assertEquals("Arquivo exportado com sucesso!", Troca.esperarAlerta());
        File copia = new File(download, "datacompany.db");
        // The modification time is set to 0, so a later nonzero time proves the second export
        // rewrote the file.
        copia.setLastModified(0);

        tela.findViewById(R.id.buttonSalvar).performClick();
        // The second save finds the file already there and asks first; the export only runs again
        // once the question is answered through Troca.confirmar.
        assertEquals("O arquivo de destino já existe, deseja subscrevê-lo?", Troca.confirmar());
        assertEquals("Arquivo exportado com sucesso!", Troca.esperarAlerta());
        assertTrue(copia.lastModified() > 0);
    }
}
