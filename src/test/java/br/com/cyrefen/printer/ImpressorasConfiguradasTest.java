/*
 * Drives the printer configuration screen as the master user against a simulated paired Bluetooth
 * device. One test adds the paired printer, makes it the default and deletes it, checking both the
 * screen texts and ImpressorasBean. The other test gives the printer a logo picked through a fake
 * gallery content provider, then deletes the logo. abrirImpressoras walks the menus, adicionar
 * picks the first entry of the device dialog, and marcar selects a row's radio button. In both
 * tests the ImpressoraBluetooth is created before the screen opens.
 */
package br.com.cyrefen.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;

import br.com.cyrefen.Dados;
import br.com.cyrefen.Documentos;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImpressorasConfiguradasTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    /** Master: Outros > Configuração > Impressoras. */
    static Activity abrirImpressoras() throws Exception {
        // Tela.abrirProxima is called once after each click that leads to a new screen, so the
        // clicks and these calls must stay in step with the navigation.
        Activity principal = Documentos.entrar("master", "master");
        principal.findViewById(R.id.btn_config).performClick();
        Tela.abrirProxima().findViewById(R.id.layoutImpressoras).performClick();
        return Tela.abrirProxima();
    }

    static void adicionar(Activity tela) {
        tela.findViewById(R.id.buttonAdicionar).performClick();
        // The device list is in the dialog that Adicionar opened last. Clicking position 0 picks
        // its first entry, which is the only one when a single device is paired.
        ListView lista = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewDispositivos);
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
    }

    private static void marcar(Activity tela, int linha) {
        // The row index counts the children of tabelaDetalhes from 0, and the radio button is
        // looked up inside that row only.
        TableLayout tabela = (TableLayout) tela.findViewById(R.id.tabelaDetalhes);
        ((RadioButton) tabela.getChildAt(linha).findViewById(R.id.radioButtonImpressora)).setChecked(true);
    }

    @Test
    public void adicionaAPareadaDefinePadraoEExclui() throws Exception {
        // The instance is not kept because this test never reads printed bytes. Creating it is
        // enough to put the device on the adapter's bonded list.
        new ImpressoraBluetooth("MTP-3", "00:11:22:33:44:55");
        Activity tela = abrirImpressoras();
        // Excluir starts disabled while no printer is configured.
        assertFalse(tela.findViewById(R.id.buttonExcluir).isEnabled());

        adicionar(tela);
        assertTrue(Tela.textos(tela).contains("MTP-3"));
        assertTrue(Tela.textos(tela).contains("00:11:22:33:44:55"));

        // the one paired printer is already configured
        tela.findViewById(R.id.buttonAdicionar).performClick();
        // The only paired device was already added, so a second Adicionar finds nothing new and
        // shows this message instead of the list.
        assertEquals("Nenhum dispositivo novo pareado.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        marcar(tela, 0);
        tela.findViewById(R.id.buttonDefinirPadrao).performClick();
        assertTrue(Tela.textos(tela).contains("MTP-3 (Padrão)"));
        // Checking through the bean shows that the default flag reached the database, not only the
        // "(Padrão)" label on screen.
        assertTrue(new ImpressorasBean().findImpressoraDefault());

        marcar(tela, 0);
        tela.findViewById(R.id.buttonExcluir).performClick();
        assertFalse(Tela.textos(tela).contains("MTP-3 (Padrão)"));
        assertFalse(tela.findViewById(R.id.buttonDefinirPadrao).isEnabled());
        // After the last printer is deleted, the bean's list is empty and Definir padrão is
        // disabled again.
        assertTrue(new ImpressorasBean().list().isEmpty());
    }

    /** The gallery's side of the pick: the MediaStore row of one image file. */
    public static class Galeria extends ContentProvider {
        /**
         * The test sets this field before registering the provider. query dereferences it, so it
         * would throw a NullPointerException if the field were still null.
         */
        static File imagem;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns the same single row whatever the URI, projection or selection: a
            // DATA column holding the image file's absolute path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {imagem.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * The picker only queries the provider, so inserts, deletes and updates do nothing and
         * report null or 0.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void logoEscolhidaNaGaleriaFicaComAImpressoraEDepoisEhApagada() throws Exception {
        new ImpressoraBluetooth("MTP-3", "00:11:22:33:44:55");
        Activity impressoras = abrirImpressoras();
        adicionar(impressoras);
        marcar(impressoras, 0);
        impressoras.findViewById(R.id.buttonDefinirLogo).performClick();
        Activity logo = Tela.abrirProxima();

        // A 40×20 black image is saved as PNG in the logo screen's cache directory. Its width of
        // 40 is checked later on the bitmap the screen shows.
        Bitmap desenho = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        desenho.eraseColor(Color.BLACK);
        Galeria.imagem = new File(logo.getCacheDir(), "marca.png");
        FileOutputStream out = new FileOutputStream(Galeria.imagem);
        desenho.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Robolectric.setupContentProvider(Galeria.class, "media");

        logo.findViewById(R.id.buttonSearchImage).performClick();
        // Buscar imagem starts a chooser for a result, and the test answers it directly. The
        // trailing 7 in the URI is ignored by Galeria.query.
        Intent escolha = shadowOf(logo).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        shadowOf(logo).receiveResult(escolha, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        ImpressorasBean bean = new ImpressorasBean();
        // The test expects the printer it just added to have code 1.
        assertTrue(bean.findImpressoraByCdimpressora(1));
        assertEquals("marca.png", bean.getNmarqlogo());
        // The chosen image is copied into the printer configuration folder under its own file
        // name.
        assertTrue(new File(Utils.getLocalFileConfigPrinter(), "marca.png").exists());
        Bitmap mostrada = ((BitmapDrawable) ((ImageView) logo.findViewById(R.id.imageViewLogo)).getDrawable()).getBitmap();
        assertEquals(40, mostrada.getWidth());

        // Deleting removes both the copied file and the stored name. The bean is reloaded so that
        // the check reads the database again rather than the values cached earlier.
        logo.findViewById(R.id.buttonDeleteImage).performClick();
        assertFalse(new File(Utils.getLocalFileConfigPrinter(), "marca.png").exists());
        bean.findImpressoraByCdimpressora(1);
        assertEquals(null, bean.getNmarqlogo());
    }
}
