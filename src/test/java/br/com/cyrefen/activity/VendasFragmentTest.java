/*
 * Checks the sales panel on the main screen after login, over seed data from three SQL scripts. It
 * covers weekly and monthly order counts and totals, the best-selling product with its photo or a
 * camera placeholder, flex credit balances and their detail dialog, and how an import-status
 * broadcast updates the panel. Tests that change the database do so before Dados.entrar, then read
 * the panel fields through texto once the main activity is open. Teardown closes the database.
 */
package br.com.cyrefen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.cyrefen.Avisos;
import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VendasFragmentTest {

    @Before
    public void dados() throws Exception {
        Dados.carregar("basico.sql");
        Dados.carregar("clientes.sql");
        Dados.carregar("painel.sql");
    }

    @After
    public void fechar() throws Exception {
        Dados.fechar();
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    @Test
    public void painelMostraPedidosDaSemanaProdutoMaisVendidoComFotoEFlex() throws Exception {
        File foto = File.createTempFile("acucar", ".png");
        FileOutputStream out = new FileOutputStream(foto);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The UPDATE has no WHERE, so every product blob row points at the 40x40 PNG just written.
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE TTPRODUTOBLOB SET MNCAMINHO = ?", new Object[] {foto.getPath()});

        Activity principal = Dados.entrar(Dados.LOGIN, Dados.SENHA);

        assertEquals("2", texto(principal, R.id.textVendasSemanaAtual));
        assertEquals("R$ 150.50", texto(principal, R.id.textTotalVendasSemanaAtual));
        assertEquals("2", texto(principal, R.id.textVendasMesAtual));
        assertEquals("0", texto(principal, R.id.textVendasUltimaSemana));
        assertEquals("ACUCAR CRISTAL 1KG", texto(principal, R.id.textDescProduto));
        // -1 means the drawable was not made from a resource, so the photo came from the file
        // rather than from the placeholder.
        assertEquals(-1, criadoDoRecurso(principal));
        assertEquals("R$ 87.50", texto(principal, R.id.textViewCredFlex));
        // The balance from unprocessed orders may be negative; the minus sign is shown after the
        // currency sign.
        assertEquals("R$ -12.50", texto(principal, R.id.textViewCredFlexPedidoNaoProcess));

        principal.findViewById(R.id.linearLayoutFlex).performClick();
        // The dialog's list id comes from the androidtools library's R, not from the app's.
        ListView lista = (ListView) ShadowDialog.getLatestDialog().findViewById(br.com.zenvatec.androidtools.R.id.listViewDialog);
        assertEquals(1, lista.getAdapter().getCount());
        // Only the start of the item text is fixed, so the rest is not checked.
        assertTrue(lista.getAdapter().getItem(0).toString().startsWith("1-0002 - Padaria Trigo Bom - R$-12.50 - "));
    }

    /**
     * Robolectric's drawable shadow reports the resource id the drawable was loaded from, or -1
     * when it came from elsewhere.
     */
    private static int criadoDoRecurso(Activity principal) {
        return shadowOf(((ImageView) principal.findViewById(R.id.imageViewProduto)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void semArquivoDaFotoMostraACamera() throws Exception {
        Activity principal = Dados.entrar(Dados.LOGIN, Dados.SENHA);
        // Without the PNG that the first test writes, the product image is expected to fall back
        // to the camera drawable.
        assertEquals(R.drawable.ic_image_photo_camera_big, criadoDoRecurso(principal));
    }

    @Test
    public void pedidosNoUltimoDiaDaSemanaEDoMesContam() throws Exception {
        Calendar c = Calendar.getInstance();
        // Moves to the first day of the current week, which depends on the locale. With Sunday as
        // the first day, a Wednesday goes back to Sunday, then six days on to Saturday at noon;
        // seven days back from there gives the previous Saturday.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        c.add(Calendar.DAY_OF_YEAR, 6);
        c.set(Calendar.HOUR_OF_DAY, 12);
        long fimDaSemana = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_YEAR, -7);
        long fimDaSemanaPassada = c.getTimeInMillis();
        c = Calendar.getInstance();
        // getActualMaximum gives this month's day count (28 to 31), so this is the month's last
        // day at noon.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, 12);
        long fimDoMes = c.getTimeInMillis();
        long[] datas = {fimDaSemana, fimDaSemanaPassada, fimDoMes};
        int noMes = 0;
        SQLiteDatabase db = DataBaseManager.getDb().getWritableDatabase();
        // Clears the seed orders so that only the three dated ones count.
        db.execSQL("DELETE FROM TTPEDIDO");
        for (int i = 0; i < datas.length; i++) {
            db.execSQL("INSERT INTO TTPEDIDO (CDPEDIDO, CDTIPOPEDIDO, FGPROCERP, IDPEDIDO, DTPEDIDO, MNTOTALPEDIDO, CDVENDEDOR, CDEMPRESA,"
                    + " CDCLIENTE, FGEXCLUIDO) VALUES (?, 1, 2, ?, ?, 10, 1, 1, 1, 2)", new Object[] {10 + i, "1-001" + i, datas[i]});
            c.setTimeInMillis(datas[i]);
            // Counts how many dates fall in the current month, since last week's end may fall in
            // the previous month and this week's end in the next.
            noMes += c.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH) ? 1 : 0;
        }

        Activity principal = Dados.entrar(Dados.LOGIN, Dados.SENHA);

        assertEquals(fimDoMes == fimDaSemana ? "2" : "1", texto(principal, R.id.textVendasSemanaAtual));
        // Only the previous week's last day lies in the last week.
        assertEquals("1", texto(principal, R.id.textVendasUltimaSemana));
        assertEquals(String.valueOf(noMes), texto(principal, R.id.textVendasMesAtual));
    }

    @Test
    public void statusDaImportacaoRecebidoAtualizaAsDatasEMostraOErro() throws Exception {
        Activity principal = Dados.entrar(Dados.LOGIN, Dados.SENHA);
        assertEquals("Ainda desconhecido", texto(principal, R.id.textViewImportacaoRapida));

        // A status broadcast with the action and the DEFAULT category. Idling the main looper
        // after sending it delivers it to the panel's receiver.
        Intent status = new Intent("br.com.cyrefen.actionImportOut");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("importacaoEmProgresso", true);
        status.putExtra("dataTimeLastFastImport", "17/12/2026 10:00");
        status.putExtra("error", "Servidor FTP indisponível.");
        principal.sendBroadcast(status);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("17/12/2026 10:00", texto(principal, R.id.textViewImportacaoRapida));
        // Only the quick-import date comes in the extras, so the full-import date stays unknown.
        assertEquals("Ainda desconhecido", texto(principal, R.id.textViewImportacaoCompleta));
        // With importacaoEmProgresso set to true, the progress bar is expected to show.
        assertEquals(android.view.View.VISIBLE, principal.findViewById(R.id.progressBar).getVisibility());
        // The error extra is expected to surface as a toast.
        assertEquals("Servidor FTP indisponível.", Avisos.ultimoToast());
    }
}
