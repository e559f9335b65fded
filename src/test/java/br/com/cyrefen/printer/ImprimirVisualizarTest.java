/*
 * Closes an order through "Fechar e imprimir" and checks the exact ESC/P byte stream the default
 * Bluetooth printer receives, plus the order's flags afterwards. A second test turns the printer
 * off first and checks the warning shown and the flag value stored instead. prepararPedidoAberto
 * seeds the data, reopens every order and sets up the default printer. fecharEImprimir clicks
 * through the closing dialogs, and aguardarFimDaImpressao waits for the print dialog to go away,
 * then reloads order 1.
 */
package br.com.cyrefen.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import br.com.cyrefen.Dados;
import br.com.cyrefen.Documentos;
import br.com.cyrefen.R;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.database.DataBaseManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImprimirVisualizarTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    /** The order open again (FGPROCERP 0) and the counter printer as the default one. */
    private static ImpressoraBluetooth prepararPedidoAberto() throws Exception {
        Documentos.carregar();
        // Every order gets FGPROCERP 0 so it can be closed again; the first test then expects 1.
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE TTPEDIDO SET FGPROCERP = 0");
        return Documentos.impressoraPadrao("Impressora Balcao", "00:11:22:33:44:66");
    }

    /** Fechar pedido > "Fechar e imprimir" > Imprimir (the default printer comes checked). */
    private static void fecharEImprimir(Activity editor) {
        editor.findViewById(R.id.imageButtonFecharConfirma).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling the main looper lets the print dialog appear before the test looks up its
        // Imprimir button.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonImprimir).performClick();
    }

    /**
     * The loop idles the main looper every 50 ms so posted callbacks can run and close the dialog,
     * for up to 20 s. The final sleep and idle let the last callbacks finish before order 1 is
     * read again.
     */
    private static Pedido aguardarFimDaImpressao(Activity editor) throws Exception {
        long limite = System.currentTimeMillis() + 20000;
        Dialog escolha = ShadowDialog.getLatestDialog();
        while (escolha.isShowing() && System.currentTimeMillis() < limite) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        Pedido pedido = new Pedido();
        pedido.findById(1);
        return pedido;
    }

    @Test
    public void fecharEImprimirMandaOPedidoEmImagemESCPEMarcaImpresso() throws Exception {
        ImpressoraBluetooth impressora = prepararPedidoAberto();
        Activity editor = Documentos.abrirPedido("ana", "1234");
        fecharEImprimir(editor);

        // a model other than the three Leopardo/MTP ones gets ESC/P bit images: ESC 3 8, then
        // bands of 8 dots (ESC * 1, 576 columns, LF) for the 790 rows of an order of 2 items
        // (670 + 60 each), then ESC 2
        int faixa = 5 + 576 + 1;
        byte[] recebido = impressora.aguardar(3 + 99 * faixa + 2);
        assertEquals(3 + 99 * faixa + 2, recebido.length);
        // The width is sent low byte first: 0x40 + 0x02 × 256 = 576.
        assertArrayEquals(new byte[] {0x1B, 0x33, 8, 0x1B, 0x2A, 1, 0x40, 0x02}, Arrays.copyOf(recebido, 8));
        // Index 3 + 582 − 1 = 584 is the last byte of the first band, which must be its LF.
        assertEquals(0x0A, recebido[3 + faixa - 1]);
        assertArrayEquals(new byte[] {0x1B, 0x32}, Arrays.copyOfRange(recebido, recebido.length - 2, recebido.length));
        // Counting the set bits over the whole stream gives a floor that proves the image carries
        // ink. The few command bytes add too little to reach 5000 on their own.
        int pontos = 0;
        for (byte b : recebido) {
            pontos += Integer.bitCount(b & 0xFF);
        }
        assertTrue(pontos > 5000);

        Pedido pedido = aguardarFimDaImpressao(editor);
        assertEquals(Integer.valueOf(1), pedido.getFgPedImpresso());
        assertEquals(1, pedido.getFgProcErp());
    }

    @Test
    public void impressoraDesligadaAvisaENaoMarcaOPedidoComoImpresso() throws Exception {
        ImpressoraBluetooth impressora = prepararPedidoAberto();
        // Closing the socket and setting a connect exception makes each connection attempt fail,
        // so nothing reaches the stream.
        impressora.desligar();
        Activity editor = Documentos.abrirPedido("ana", "1234");
        fecharEImprimir(editor);

        Pedido pedido = aguardarFimDaImpressao(editor);
        // A failed print stores 2 in FgPedImpresso, unlike the 1 stored after a successful one.
        assertEquals(Integer.valueOf(2), pedido.getFgPedImpresso());
        assertEquals(0, impressora.bytes().length);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Desculpe, não foi possível imprimir."));
    }
}
