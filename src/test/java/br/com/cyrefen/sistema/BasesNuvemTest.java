/*
 * Checks that a database chosen from FTP on the login screen becomes the one login uses. The test
 * builds that database from basico.sql plus the FTP settings and zips a copy into the server's
 * root. It then empties TTUSUARIO locally, so the first login fails. Picking the listed base
 * downloads it, and the second login succeeds with DATABASE_NAME switched. fechar stops the
 * server, closes the data and restores the static DATABASE_NAME so later tests open the usual
 * file.
 */
package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Troca;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.stubs.ServidorFtp;
import br.com.zenvatec.androidtools.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BasesNuvemTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private ServidorFtp ftp;

    @After
    public void fechar() {
        Troca.parar(ftp);
        Dados.fechar();
        DataBaseManager.DATABASE_NAME = "datacompany.db";
    }

    @Test
    public void baseEscolhidaNaNuvemValeParaOLogin() throws Exception {
        // Port 0 is passed; the started server is handed to Troca for its settings.
        ftp = ServidorFtp.iniciar(pasta.newFolder("escritorio"), 0);
        final Activity login = Dados.abrirLogin();
        // the office's base for the seller: the data set with the FTP settings, zipped on the server
        Dados.carregar("basico.sql");
        Troca.configurarFtp(ftp);
        // The database is closed before its file is copied, so the copy has all the data just
        // loaded.
        DataBaseManager.getDb().close();
        File preparada = new File(pasta.getRoot(), "vale_ana.db");
        Files.copy(RuntimeEnvironment.getApplication().getDatabasePath("datacompany.db").toPath(), preparada.toPath());
        Utils.zipFile(preparada, new File(ftp.getRaiz(), "vale_ana.db.zip"));
        // Deleting the users after the copy leaves them only in the zipped base.
        Troca.sql("DELETE FROM TTUSUARIO");

        Dados.entrar(login, Dados.LOGIN, Dados.SENHA);
        // The local base now has no users, so the login is rejected.
        assertEquals("Usuário ou senha incorretos.", ((TextView) login.findViewById(R.id.textViewMensagem)).getText().toString());

        login.findViewById(R.id.buttonBasesNuvem).performClick();
        final ListView lista = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view_bases_ftp);
        // The list loads in the background; Troca.esperar polls until it holds exactly one base.
        Troca.esperar("a lista de bases", new Callable<Boolean>() {
            public Boolean call() {
                return lista.getAdapter() != null && lista.getAdapter().getCount() == 1;
            }
        });
        TextView base = (TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.base_text_view);
        // The row for the file vale_ana.db shows the text "vale".
        assertEquals("vale", base.getText().toString());
        base.performClick();
        Troca.esperar("a base baixada", new Callable<Boolean>() {
            public Boolean call() {
                // Selecting the base downloads it in the background; the wait ends once the login
                // message starts with "Base ".
                return ((TextView) login.findViewById(R.id.textViewMensagem)).getText().toString().startsWith("Base ");
            }
        });
        assertEquals("Base vale_ana.db selecionada.", ((TextView) login.findViewById(R.id.textViewMensagem)).getText().toString());

        assertTrue(Dados.entrar(login, Dados.LOGIN, Dados.SENHA) instanceof CommerceMobileActivity);
        // DATABASE_NAME now names the downloaded file, and the users it carries let the login
        // succeed.
        assertEquals("vale_ana.db", DataBaseManager.DATABASE_NAME);
    }
}
