/*
 * Robolectric tests of the order list's export-by-email action, checked through what reaches the
 * e-mail app. Each test first loads data and logs in. It saves a photo file, registers it in
 * TTPRODUTOBLOB and writes layout_pedido.html into the config folder. It then checks orders in the
 * list, answers the address dialog and waits until an activity has been started. That activity's
 * EXTRA_INTENT holds the attachment URIs, and the zip attachments are read back through the app's
 * content resolver. The first test also opens files straight from the attachment provider, once
 * inside its folder and once outside it.
 */
package br.com.cyrefen.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;

import br.com.cyrefen.Dados;
import br.com.cyrefen.Documentos;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.Troca;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GerarEmailTest {

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    public void fechar() {
        Dados.fechar();
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, closes it and returns all bytes; if a read
     * throws, the stream is left open.
     */
    private static byte[] ler(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int lidos;
        // read returns -1 only at end of stream, and only the count actually read is copied,
        // because the last chunk is usually shorter than the buffer.
        while ((lidos = in.read(buffer)) != -1) {
            out.write(buffer, 0, lidos);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void pedidoPorEmailLevaOLayoutPreenchidoEAsFotosPeloProvedorDeAnexos() throws Exception {
        Documentos.carregar();
        Activity principal = Documentos.entrar("ana", "1234");
        Application app = RuntimeEnvironment.getApplication();
        File foto = new File(app.getFilesDir(), "cafe.jpg");
        // Writes four bytes as the product photo; the zip entry 1001.jpg is later checked for a
        // length of 4, so the whole file has to go into the zip.
        Utils.writeFile(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, foto.getPath());
        // The photo is registered for product 1 under the name cafe.jpg, but the zip stores it as
        // 1001.jpg, the product ID the layout prints.
        DataBaseManager.getDb().getWritableDatabase().execSQL("INSERT INTO TTPRODUTOBLOB (CDPRODUTO, MNARQUIVO, MNCAMINHO) VALUES (1, 'cafe.jpg', ?)",
                new Object[] {foto.getPath()});
        // discounts of 0.10 and 0.20, whose sum the database gives as 0.30000000000000004
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE TTPEDIDOPROD SET MNDESCONTO = CDPEDIDOPROD / 10.0");
        // the order e-mail layout the office hands out
        Utils.writeFile(("<html><body><h1>Pedido {pedcod/} - {clinmrazaosocial/}</h1><table>\n{produtos}\n"
                + "<tr><td>{prodid/}</td><td>{prodnome/}</td><td>{prodqtvenda/}</td><td>{prodmntotal/}</td></tr>\n{/produtos}\n"
                + "</table><p>Total: {somaprodmntotal/}</p><p>Desconto: {somaprodmndesconto/}</p></body></html>\n").getBytes("UTF-8"),
                new File(Utils.getConfigFilesDir(), "layout_pedido.html").getPath());

        principal.findViewById(R.id.btn_pedidos).performClick();
        Activity lista = Tela.abrirProxima();
        ((CheckBox) ((TableLayout) lista.findViewById(R.id.tabelaDetalhes)).getChildAt(1).findViewById(R.id.checkBoxItem)).setChecked(true);
        // The export button asks for the address in a dialog, which getLatestDialog then returns.
        lista.findViewById(R.id.imageButtonExportarEmail).performClick();
        Dialog endereco = ShadowDialog.getLatestDialog();
        // OK without the address closes the question and sends nothing; the second time, the address
        endereco.findViewById(R.id.buttonLocalizarClienteOK).performClick();
        // No started activity after the empty OK proves that nothing went to the e-mail app.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        // A second click opens a new dialog, so endereco has to be fetched again before typing
        // into it.
        lista.findViewById(R.id.imageButtonExportarEmail).performClick();
        endereco = ShadowDialog.getLatestDialog();
        ((EditText) endereco.findViewById(R.id.editTextInput)).setText("pedidos@vale.example");
        endereco.findViewById(R.id.buttonLocalizarClienteOK).performClick();

        // The started activity does not appear right after OK, so this polls for up to 20 seconds
        // in 100 ms steps, idling the main looper each time so posted work can run.
        long limite = System.currentTimeMillis() + 20000;
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // If the 20 seconds ran out, getNextStartedActivity returns null and this line throws. The
        // started intent is a wrapper that carries the e-mail intent in EXTRA_INTENT.
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> anexos = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The zip is the second of the two attachments. Its name carries 1, while the HTML inside
        // it carries 7, the number the layout prints for {pedcod/}.
        assertEquals(2, anexos.size());
        assertEquals("content://br.com.cyrefen.servicos.EmailFileProvider/pedido_1.zip", anexos.get(1).toString());

        // Maps each zip entry name to its content decoded as UTF-8.
        Map<String, String> zip = new HashMap<String, String>();
        ZipInputStream entradas = new ZipInputStream(app.getContentResolver().openInputStream(anexos.get(1)));
        for (ZipEntry entrada = entradas.getNextEntry(); entrada != null; entrada = entradas.getNextEntry()) {
            ByteArrayOutputStream conteudo = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int lidos;
            // On a ZipInputStream, read returns -1 at the end of the current entry, so this inner
            // loop copies exactly one entry per pass of the outer loop.
            while ((lidos = entradas.read(buffer)) != -1) {
                conteudo.write(buffer, 0, lidos);
            }
            zip.put(entrada.getName(), conteudo.toString("UTF-8"));
        }
        entradas.close();
        assertEquals(4, zip.get("1001.jpg").length());
        // The {produtos} block is repeated once per item, and the expected text keeps none of the
        // layout's line breaks. Totals use a decimal comma and two places: 20,00 + 5,50 gives
        // 25,50, and the discounts 0.10 + 0.20 show as 0,30.
        assertEquals("<html><body><h1>Pedido 7 - Mercado Bom Preco Ltda</h1><table>"
                + "<tr><td>1001</td><td>CAFE TORRADO 500G</td><td>2,00</td><td>20,00</td></tr>"
                + "<tr><td>1002</td><td>ACUCAR CRISTAL 1KG</td><td>1,00</td><td>5,50</td></tr>"
                + "</table><p>Total: 25,50</p><p>Desconto: 0,30</p></body></html>", zip.get("pedido_7.html"));

        // the provider serves only its temp folder
        assertTrue(ler(app.getContentResolver().openInputStream(Uri.parse("content://br.com.cyrefen.servicos.EmailFileProvider/pedido_7.html"))).length > 0);
        // Only FileNotFoundException counts as a refusal; opening the parent path succeeds into
        // fail, and any other exception also ends the test as failed.
        try {
            app.getContentResolver().openInputStream(Uri.parse("content://br.com.cyrefen.servicos.EmailFileProvider/.."));
            fail("fora da pasta de anexos");
        } catch (FileNotFoundException esperado) {
            // refused
        }
    }

    /**
     * With two orders checked, each order gets its own zip holding the HTML for that order.
     */
    @Test
    public void doisPedidosPorEmailLevamCadaUmOSeuZip() throws Exception {
        Dados.carregar("basico.sql");
        Dados.carregar("troca.sql");
        Activity principal = Dados.entrar(Dados.LOGIN, Dados.SENHA);
        final Application app = RuntimeEnvironment.getApplication();
        File foto = new File(app.getFilesDir(), "foto.jpg");
        Utils.writeFile(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, foto.getPath());
        // Products 1 and 2 share the same photo file.
        DataBaseManager.getDb().getWritableDatabase().execSQL("INSERT INTO TTPRODUTOBLOB (CDPRODUTO, MNARQUIVO, MNCAMINHO) VALUES (1, 'foto.jpg', ?), (2, 'foto.jpg', ?)",
                new Object[] {foto.getPath(), foto.getPath()});
        // A minimal layout: this test checks only the HTML entry names, not their content.
        Utils.writeFile("<h1>Pedido {pedcod/}</h1>\n{produtos}\n<p>{prodnome/}</p>\n{/produtos}\n".getBytes("UTF-8"),
                new File(Utils.getConfigFilesDir(), "layout_pedido.html").getPath());

        principal.findViewById(R.id.btn_pedidos).performClick();
        Activity lista = Tela.abrirProxima();
        // Row 0 of the table is not checked; rows 1 and 2 are the two orders.
        TableLayout tabela = (TableLayout) lista.findViewById(R.id.tabelaDetalhes);
        ((CheckBox) tabela.getChildAt(1).findViewById(R.id.checkBoxItem)).setChecked(true);
        ((CheckBox) tabela.getChildAt(2).findViewById(R.id.checkBoxItem)).setChecked(true);
        lista.findViewById(R.id.imageButtonExportarEmail).performClick();
        Dialog endereco = ShadowDialog.getLatestDialog();
        ((EditText) endereco.findViewById(R.id.editTextInput)).setText("pedidos@vale.example");
        endereco.findViewById(R.id.buttonLocalizarClienteOK).performClick();
        // The Callable is the condition handed to Troca.esperar, and it becomes true once any
        // activity has been started.
        Troca.esperar("o e-mail", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });

        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Map<String, String> zips = new HashMap<String, String>();
        // Only attachments ending in .zip are opened, and inside them only .html entries are kept,
        // keyed by the zip's name; a second HTML in the same zip would replace the first.
        for (Uri anexo : email.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            if (anexo.getLastPathSegment().endsWith(".zip")) {
                ZipInputStream entradas = new ZipInputStream(app.getContentResolver().openInputStream(anexo));
                for (ZipEntry entrada = entradas.getNextEntry(); entrada != null; entrada = entradas.getNextEntry()) {
                    if (entrada.getName().endsWith(".html")) {
                        zips.put(anexo.getLastPathSegment(), entrada.getName());
                    }
                }
                entradas.close();
            }
        }
        // Map equality also fails if a third zip turns up or if an HTML lands in the wrong zip:
        // zip 1 must hold order 34 and zip 2 order 35.
        Map<String, String> esperado = new HashMap<String, String>();
        esperado.put("pedido_1.zip", "pedido_34.html");
        esperado.put("pedido_2.zip", "pedido_35.html");
        assertEquals(esperado, zips);
    }
}
