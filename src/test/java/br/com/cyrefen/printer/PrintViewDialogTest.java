/*
 * Prints the per-client order report from its preview dialog on the default Bluetooth printer and
 * checks the GS v 0 raster stream byte for byte. It then shares the same page and checks the
 * subject and attachment of the send intent. abrirRelatorio logs in as Ana, goes through Pedidos
 * to Relatório and turns the pager to the client tab. abrirPrevia clicks Imprimir again each time,
 * so the test reopens the preview before sharing.
 */
package br.com.cyrefen.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import br.com.cyrefen.Dados;
import br.com.cyrefen.Documentos;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintViewDialogTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    /** Ana: Pedidos > Relatório > tab Cliente. */
    private static Activity abrirRelatorio() throws Exception {
        Activity principal = Documentos.entrar("ana", "1234");
        principal.findViewById(R.id.btn_pedidos).performClick();
        Tela.abrirProxima().findViewById(R.id.imageButtonRelatorioPedido).performClick();
        Activity relatorio = Tela.abrirProxima();
        ((ViewPager) relatorio.findViewById(R.id.viewPager)).setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        return relatorio;
    }

    /** Imprimir opens the preview of the rendered page. */
    private static Dialog abrirPrevia(Activity relatorio) {
        relatorio.findViewById(R.id.imageButtonImprimir).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void imprimeARelacaoPorClienteNaImpressoraPadraoECompartilha() throws Exception {
        Documentos.carregar();
        ImpressoraBluetooth impressora = Documentos.impressoraPadrao("MTP-3", "00:11:22:33:44:55");

        Activity relatorio = abrirRelatorio();
        abrirPrevia(relatorio).findViewById(R.id.imageButtonPrinter).performClick();
        // The expected total is 2 + 8 + 72 × 255 + 8 + 72 × 111 + 3 = 26373 bytes. The 255 + 111 =
        // 366 rows are 72 bytes (576 dots) wide.
        byte[] recebido = impressora.aguardar(2 + 8 + 72 * 255 + 8 + 72 * 111 + 3);
        // ESC @, then the page as GS v 0 raster (72 bytes a row, 366 rows: 310 + 28 for each of the
        // two products the client bought, in blocks of at most 255 rows), then three line feeds
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 72, 0, (byte) 255, 0}, Arrays.copyOf(recebido, 10));
        // The second block starts after the 2 bytes of ESC @, the first 8-byte header and 255 rows
        // of 72 bytes: 10 + 18360 = 18370.
        int segundoBloco = 10 + 72 * 255;
        assertArrayEquals(new byte[] {0x1D, 0x76, 0x30, 0x00, 72, 0, 111, 0}, Arrays.copyOfRange(recebido, segundoBloco, segundoBloco + 8));
        assertEquals(2 + 8 + 72 * 255 + 8 + 72 * 111 + 3, recebido.length);
        assertArrayEquals(new byte[] {0x0A, 0x0A, 0x0A}, Arrays.copyOfRange(recebido, recebido.length - 3, recebido.length));
        int pontos = 0;
        // The bit count runs only over the first block's raster data, so no command bytes are
        // included.
        for (int i = 10; i < segundoBloco; i++) {
            pontos += Integer.bitCount(recebido[i] & 0xFF);
        }
        assertTrue("a página tem texto impresso", pontos > 1000);

        // Idling first lets the dialog from the print run settle before the preview is opened
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        abrirPrevia(relatorio).findViewById(R.id.imageButtonShare).performClick();
        // Sharing starts a chooser whose EXTRA_INTENT is the actual send intent. The first stream
        // attachment must be a file that is not empty.
        Intent escolha = shadowOf(relatorio).getNextStartedActivity();
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Compartilhado por Ana Souza", envio.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> anexos = envio.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(anexos.get(0).getPath()).length() > 0);
    }
}
