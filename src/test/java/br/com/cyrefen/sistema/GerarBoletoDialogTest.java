/*
 * Tests boleto generation from the order editor against a local BoletoServidor stub, with
 * Robolectric's native graphics so drawing produces real pixels. Before each test, the stub is
 * given one bank account and started, and its URL is stored under boletows.url. Each test opens
 * the editor, waits for the boleto dialog, clicks the single installment's generate button and
 * waits for the success alert. Results are then compared with what the stub recorded and with what
 * was saved in the database.
 */
package br.com.cyrefen.sistema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import br.com.cyrefen.Dados;
import br.com.cyrefen.Documentos;
import br.com.cyrefen.R;
import br.com.cyrefen.Troca;
import br.com.cyrefen.bean.Boleto;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.printer.ImpressoraBluetooth;
import br.com.cyrefen.stubs.BoletoServidor;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GerarBoletoDialogTest {

    private BoletoServidor servico;

    @Before
    public void iniciar() throws Exception {
        servico = new BoletoServidor(10, "segredo-10");
        servico.adicionarConta(new BoletoServidor.Conta(1, 10, "001", "Banco do Brasil", "1234", "5", "99999", "0", 41));
        servico.iniciar(0);
        // INSERT OR REPLACE overwrites any URL already stored, so the app calls this test's stub
        // on its current port.
        Troca.sql("INSERT OR REPLACE INTO ATPERSISTMAP (IDKEY, NMVALUE) VALUES ('boletows.url', ?)", servico.url());
    }

    @After
    public void fechar() {
        servico.parar();
        Dados.fechar();
    }

    /** Waits for the boleto dialog the editor opens once the bank accounts arrive. */
    private static Dialog aguardarDialogoDeBoletos() throws InterruptedException {
        // Uses a 20-second wall-clock deadline. Each round idles the main looper, so that
        // callbacks posted from background work can open the dialog, then sleeps 100 ms.
        long limite = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof GerarBoletoDialog) {
                return ShadowDialog.getLatestDialog();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("sem o diálogo de boletos");
    }

    @Test
    public void geraOBoletoDaParcelaEImprime() throws Exception {
        Documentos.carregar();
        ImpressoraBluetooth impressora = Documentos.impressoraPadrao("Impressora Balcao", "00:11:22:33:44:66");

        Activity editor = Documentos.abrirPedido("ana", "1234");
        editor.findViewById(R.id.imageButtonGerarBoleto).performClick();
        Dialog boletos = aguardarDialogoDeBoletos();
        ListView parcelas = (ListView) boletos.findViewById(R.id.list_view_boleto);
        // The order has exactly one installment.
        assertEquals(1, parcelas.getAdapter().getCount());
        // The row is built straight from the adapter and its button clicked, without relying on
        // the ListView having laid out any children.
        parcelas.getAdapter().getView(0, null, parcelas).findViewById(R.id.gerar_boleto_button).performClick();

        AlertDialog gerado = Documentos.aguardarAlerta("Boleto gerado com sucesso!");
        JSONObject registrado = servico.boletos().get(0);
        assertEquals("00001-7", registrado.getString("idPedido"));
        // The amount must match exactly, because the delta is 0.
        assertEquals(25.5, registrado.getDouble("mnValor"), 0);
        Boleto boleto = new Boleto();
        // The boleto saved for order 1 must carry the same 44-character barcode that the stub
        // registered.
        assertTrue(boleto.findLastBoletoByCdpedido(1, 0));
        assertEquals(registrado.getString("nmBarCode"), boleto.getNmbarcode());
        assertEquals(44, boleto.getNmbarcode().length());
        assertTrue(shadowOf(gerado).getMessage().toString().contains(registrado.getString("nmLinhaDigitavel")));

        // In this alert, the negative button starts printing; the looper is idled so the print job
        // begins.
        gerado.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the boleto page (576 x 1300) as ESC/P bands of 8 dots: 163 bands of 582 bytes
        byte[] recebido = impressora.aguardar(3 + 163 * 582 + 2);
        // The printer must receive exactly the expected number of bytes, no more.
        assertEquals(3 + 163 * 582 + 2, recebido.length);
        // Only the leading eight bytes are compared one by one; the rest of the stream is checked
        // by its length alone.
        assertArrayEquals(new byte[] {0x1B, 0x33, 8, 0x1B, 0x2A, 1, 0x40, 0x02}, Arrays.copyOf(recebido, 8));
    }

    @Test
    public void tokenVencidoFazNovoLoginEOBoletoEhGerado() throws Exception {
        Documentos.carregar();
        // A stored token is set to 'vencido' before the order is opened.
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE TTEMPRESA SET NMBOLETOWSACCESSTOKEN = 'vencido' WHERE CDEMPRESA = 1");

        Activity editor = Documentos.abrirPedido("ana", "1234");
        editor.findViewById(R.id.imageButtonGerarBoleto).performClick();
        ListView parcelas = (ListView) aguardarDialogoDeBoletos().findViewById(R.id.list_view_boleto);
        parcelas.getAdapter().getView(0, null, parcelas).findViewById(R.id.gerar_boleto_button).performClick();

        Documentos.aguardarAlerta("Boleto gerado com sucesso!");
        // Exactly one boleto reaches the stub, so renewing the token does not register a second
        // one.
        assertEquals(1, servico.boletos().size());
        // No company row keeps the old token after generation.
        assertEquals(0, Documentos.contar("SELECT COUNT(*) FROM TTEMPRESA WHERE NMBOLETOWSACCESSTOKEN = 'vencido'"));
        // The stub's account with CDERP 10 ends up stored as active.
        assertEquals(1, Documentos.contar("SELECT COUNT(*) FROM TTCONTASBANCARIAS WHERE CDERP = 10 AND FGATIVO = 1"));
    }
}
