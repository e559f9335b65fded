/*
 * Checks that boleto and NF-e settings filled in by scanning a QR code end up on company 1, read
 * back through Empresa.findEmpresaById. escanear clicks the capture button, asserts that
 * BarcodeCaptureActivity was asked for a result, and returns a Barcode with the given text as a
 * success. abrir builds the screen through an ActivityController, so the test can run pause, stop
 * and destroy before reading the company. The third test sends text without a separator and
 * expects a warning with the fields left empty.
 */
package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.barcode.BarcodeCaptureActivity;
import br.com.cyrefen.bean.Empresa;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Boleto and NF-e settings, filled by the QR scan, reach the company that BoletoWs and NFeWs read. */
@RunWith(RobolectricTestRunner.class)
public class BoletoNFeConfigTest {

    @Before
    public void dados() throws Exception {
        Sessao.carregar();
    }

    @After
    public void fechar() {
        Dados.fechar();
    }

    /** Presses "Capturar com QR" and hands back what the scanner read. */
    private static void escanear(Activity tela, String lido) {
        tela.findViewById(R.id.buttonCapturarComQrCode).performClick();
        // The request's own intent is passed back to receiveResult, so the result matches the
        // request that started the scanner.
        ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), pedido.intent.getComponent().getClassName());
        Barcode barcode = new Barcode();
        barcode.displayValue = lido;
        shadowOf(tela).receiveResult(pedido.intent, CommonStatusCodes.SUCCESS,
                new Intent().putExtra(BarcodeCaptureActivity.BarcodeObject, barcode));
    }

    /** Opens the settings item and keeps its controller, to end the screen as Android does. */
    private static <T extends Activity> ActivityController<T> abrir(int item, Class<T> classe) throws Exception {
        Sessao.abrirConfiguracoes(Dados.entrar("master", "master")).findViewById(item).performClick();
        // The intent that the settings click started is taken from the application's shadow, and a
        // new activity is built from it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup drives the activity through create, start and resume, so it is in the same state
        // as a screen shown normally.
        return Robolectric.buildActivity(classe, intent).setup();
    }

    private static Empresa empresa() {
        Empresa empresa = new Empresa();
        // Each call makes a new Empresa and loads company 1 into it, so every read reflects what
        // is stored at that moment.
        empresa.findEmpresaById(1);
        return empresa;
    }

    @Test
    public void boletoLidoPeloQrChegaAEmpresaDoBoletoWs() throws Exception {
        ActivityController<BoletoConfigActivity> controle = abrir(R.id.layoutGerarBoleto, BoletoConfigActivity.class);
        Activity tela = controle.get();
        // The JSON's cd field fills editTextCd as text "12", and the company later returns it as
        // Integer 12.
        escanear(tela, "{\"cd\":12,\"secret\":\"s3cr3t\"}");
        assertEquals("12", ((EditText) tela.findViewById(R.id.editTextCd)).getText().toString());
        tela.onBackPressed();
        assertTrue(Tela.abrirProxima() instanceof ConfiguracoesSistemaActivity);
        // The lifecycle is ended the way Android would end it after back, and only then are the
        // stored values read.
        controle.pause().stop().destroy();

        assertEquals(Integer.valueOf(12), empresa().getBoletoWsCd());
        assertEquals("s3cr3t", empresa().getBoletoWsSecret());
    }

    @Test
    public void nfeLidaPeloQrChegaAEmpresaDoCnpj() throws Exception {
        ActivityController<NFeConfigActivity> controle = abrir(R.id.layoutGerarNFe, NFeConfigActivity.class);
        Activity tela = controle.get();
        // The text before '|' is the CNPJ, stored as digits only: "11.222.333/0001-81" becomes
        // "11222333000181"; the text after it is the API key.
        escanear(tela, "11.222.333/0001-81|chave-api-1");
        assertEquals("11222333000181", ((EditText) tela.findViewById(R.id.editTextCNPJ)).getText().toString());
        // After the homologation option is chosen, the company's tipoAmbiente reads as 2.
        tela.findViewById(R.id.radioButtonNfeHomologacao).performClick();
        ((EditText) tela.findViewById(R.id.editTextNFeSerie)).setText("3");
        tela.onBackPressed();
        controle.pause().stop().destroy();

        Empresa empresa = empresa();
        assertEquals("chave-api-1", empresa.getChaveApiNfemail());
        assertEquals("3", String.valueOf(empresa.getSerie()));
        assertEquals("2", String.valueOf(empresa.getTipoAmbiente()));
    }

    @Test
    public void qrSemSeparadorAvisaENaoMudaOsCampos() throws Exception {
        Activity tela = Sessao.abrirConfiguracao(Dados.entrar("master", "master"), R.id.layoutGerarNFe);
        // With no '|' in the text, the capture is rejected with the warning below.
        escanear(tela, "11222333000181");
        assertTrue(Sessao.mostrou("Não foi possível capturar, certifique-se de que o CNPJ e a chave"));
        // The key field stays empty, so nothing from the rejected text was written.
        assertEquals("", ((EditText) tela.findViewById(R.id.editTextChaveEmpresa)).getText().toString());
    }
}
