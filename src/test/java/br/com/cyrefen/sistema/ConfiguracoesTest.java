package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import br.com.cyrefen.Avisos;
import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.database.DataBaseManager;
import br.com.zenvatec.androidtools.utils.PersistMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings menu, extra settings, remove old orders, restructure clients, discount dialog. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracoesTest {

    @Before
    public void dados() throws Exception {
        Sessao.carregar();
    }

    @After
    public void fechar() {
        TimeOut.getInstancia(null).parar();
        DataBaseManager.getDb().close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String consultar(String sql) {
        Cursor c = DataBaseManager.getDb().getReadableDatabase().rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void outrasConfiguracoesGravamOTempoDeLogoffEOsIndicadores() throws Exception {
        Activity extras = Sessao.abrirConfiguracao(Dados.entrar("master", "master"), R.id.layoutOutrasConfigs);
        extras.findViewById(R.id.layoutLogoffUsuario).performClick();
        idle();
        AlertDialog logoff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("5 minutos", logoff.getListView().getAdapter().getItem(4));
        shadowOf(logoff).clickOnItem(4);
        idle();
        extras.findViewById(R.id.checkBoxControlaEstoque).performClick();
        extras.onBackPressed();
        assertTrue(Tela.abrirProxima() instanceof ConfiguracoesSistemaActivity);

        assertEquals("5|1", consultar("SELECT TIMEOUTLOGOFF||'|'||FGCONTROLAESTQ FROM ADMDATA"));
        assertEquals(DCcriptografia.criptografar("master", 5), consultar("SELECT SENHAMASTER FROM ADMDATA"));
    }

    @Test
    public void opcoesDoMenuDeConfiguracoesSaoGravadas() throws Exception {
        Activity configuracoes = Sessao.abrirConfiguracoes(Dados.entrar("master", "master"));
        configuracoes.findViewById(R.id.checkBoxExibirMixDeProduto).performClick();
        configuracoes.findViewById(R.id.checkBoxFgBaseFlex).performClick();
        assertEquals("1", new PersistMap(DataBaseManager.getDb()).getValue("mostrarMixDeProdutos"));
        assertEquals("1", consultar("SELECT FGBASEFLEX FROM TTEMPRESA"));
    }

    @Test
    public void removerPedidosAntigosMantemOsDoUltimoAnoEGuardaOPeriodo() throws Exception {
        Activity configuracoes = Sessao.abrirConfiguracoes(Dados.entrar("ana", "1234"));
        configuracoes.findViewById(R.id.layoutRemoverPedidos).performClick();
        Activity remover = Tela.abrirProxima();
        assertEquals(android.view.View.INVISIBLE, remover.findViewById(R.id.imageButtonTodos).getVisibility());

        remover.findViewById(R.id.imageButton1ano).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Pedidos removidos", Avisos.ultimoToast());
        assertEquals("2", consultar("SELECT GROUP_CONCAT(CDPEDIDO) FROM TTPEDIDO"));

        remover.findViewById(R.id.linearLayout6meses).performClick();
        remover.onBackPressed();
        assertEquals("3", new PersistMap(DataBaseManager.getDb()).getValue(PersistMapConstant.REMOVER_PEDIDOS));
        configuracoes.findViewById(R.id.layoutRemoverPedidos).performClick();
        remover = Tela.abrirProxima();
        assertTrue(((RadioButton) remover.findViewById(R.id.radioButton6meses)).isChecked());
        assertTrue(!((RadioButton) remover.findViewById(R.id.radioButtonNenhum)).isChecked());
    }

    @Test
    public void reestruturarSemServidorParaNaImportacaoEAvisa() throws Exception {
        Activity principal = Dados.entrar("master", "master");
        principal.findViewById(R.id.btn_reestruturar_clientes).performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        dialogo.findViewById(R.id.btn_reestruturar).performClick();
        TextView erro = (TextView) dialogo.findViewById(R.id.text_error);
        for (int i = 0; i < 200 && !dialogo.findViewById(R.id.btn_fechar).isEnabled(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(((android.widget.CheckBox) dialogo.findViewById(R.id.step2)).isChecked());
        assertTrue(!((android.widget.CheckBox) dialogo.findViewById(R.id.step3)).isChecked());
        assertTrue(erro.getText().toString(), erro.getText().length() > 0);
    }

    @Test
    public void descontoPercentualEntregaOValorDigitadoOuZero() throws Exception {
        Activity tela = Dados.entrar("master", "master");
        final Double[] recebido = new Double[1];
        DescontoPercentualDialog.DescontoPercentualCallback callback = new DescontoPercentualDialog.DescontoPercentualCallback() {
            @Override
            public void execute(Double percentual) {
                recebido[0] = percentual;
            }
        };
        DescontoPercentualDialog dialogo = new DescontoPercentualDialog(tela, callback);
        ((EditText) dialogo.findViewById(R.id.editTextPercentual)).setText("12.5");
        dialogo.findViewById(R.id.buttonAplicar).performClick();
        assertEquals(Double.valueOf(12.5), recebido[0]);
        assertTrue(!dialogo.isShowing());

        dialogo = new DescontoPercentualDialog(tela, callback);
        dialogo.findViewById(R.id.buttonAplicar).performClick();
        assertEquals(Double.valueOf(0.0), recebido[0]);
    }
}
