/*
 * Tests the SQL executor by writing a script to a temporary file and storing that path under the
 * PersistMap key "script". The script is then run from the master main screen. Each test reads
 * TTESTADO back as a comma-joined list of code=name pairs and checks which message the executor
 * showed.
 */
package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;
import br.com.zenvatec.androidtools.utils.PersistMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SQL executor (master): runs the remembered script file and reports. */
@RunWith(RobolectricTestRunner.class)
public class ExecutarSQLTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    /** Runs the script file remembered by the executor, from the main screen. */
    static void executar(Activity principal, String script) throws Exception {
        // deleteOnExit removes the file only when the JVM ends, so each call leaves a new file
        // until then.
        File arquivo = File.createTempFile("script", ".sql");
        arquivo.deleteOnExit();
        // The script is written as ISO-8859-1; the first test expects its accented name to come
        // back unchanged after the executor reads the file.
        Files.write(arquivo.toPath(), script.getBytes(StandardCharsets.ISO_8859_1));
        PersistMap map = new PersistMap(DataBaseManager.getDb());
        map.put("script", arquivo.getPath());
        // The key is saved before the executor screen opens, so the screen finds the path when it
        // starts.
        map.save();
        principal.findViewById(R.id.btn_executor).performClick();
        Activity executor = br.com.cyrefen.Tela.abrirProxima();
        ((Spinner) executor.findViewById(R.id.spinnerTextArquivo)).setSelection(1);
        executor.findViewById(R.id.buttonExecutar).performClick();
        // Waits at most 100 rounds of 50 ms (about 5 s), idling the main looper in each round, and
        // stops as soon as either the success or the error message has been shown. On timeout it
        // just returns, and the caller's assertions then fail.
        for (int i = 0; i < 100 && !Sessao.mostrou("SQL executado") && !Sessao.mostrou("Erro na linha"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String executar(String script) throws Exception {
        executar(Dados.entrar("master", "master"), script);
        // GROUP_CONCAT returns null when the table has no rows, and the error test relies on that.
        return Dados.valor("SELECT GROUP_CONCAT(IDESTADO||'='||NMESTADO) FROM TTESTADO");
    }

    @Test
    public void scriptDeVariasLinhasExecutaEAvisa() throws Exception {
        String estados = executar("INSERT INTO TTESTADO (CDESTADO,IDESTADO,NMESTADO) VALUES (35,'SP','Sao Paulo');\n"
                + "INSERT INTO TTESTADO (CDESTADO,IDESTADO,NMESTADO)\n"
                + "VALUES (41,'PR','Parana');\n"
                + "UPDATE TTESTADO\n"
                + "SET NMESTADO='São Paulo'\n"
                + "WHERE CDESTADO=35;\n");
        assertTrue(Sessao.mostrou("SQL executado com sucesso!"));
        // Statements spread over several lines run as one, and the UPDATE sees the rows inserted
        // by the earlier lines.
        assertEquals("SP=São Paulo,PR=Parana", estados);
    }

    @Test
    public void comandoErradoAvisaALinhaENadaFica() throws Exception {
        String estados = executar("INSERT INTO TTESTADO (CDESTADO,IDESTADO,NMESTADO) VALUES (35,'SP','Sao Paulo');\n"
                + "UPDATE TTESTADOS SET NMESTADO='X';\n");
        assertTrue(Sessao.mostrou("Erro na linha 2: no such table: TTESTADOS"));
        assertEquals(null, estados);
    }

    /** The last command of a script, without a closing semicolon, is executed too. */
    @Test
    public void ultimoComandoSemPontoEVirgulaTambemExecuta() throws Exception {
        String estados = executar("INSERT INTO TTESTADO (CDESTADO,IDESTADO,NMESTADO) VALUES (35,'SP','Sao Paulo');\n"
                + "INSERT INTO TTESTADO (CDESTADO,IDESTADO,NMESTADO)\n"
                + "VALUES (41,'PR','Parana')\n");
        assertTrue(Sessao.mostrou("SQL executado com sucesso!"));
        assertEquals("SP=Sao Paulo,PR=Parana", estados);
    }
}
