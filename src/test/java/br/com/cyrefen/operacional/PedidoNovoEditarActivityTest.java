package br.com.cyrefen.operacional;

import static br.com.cyrefen.operacional.TelaPedido.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.TimeOut;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PedidoNovoEditarActivityTest {

    @After
    public void fechar() {
        TimeOut.getInstancia(null).parar();
        DataBaseManager.getDb().close();
    }

    @Test
    public void novoPedidoComDoisItensTemOTotalEFicaGravado() throws Exception {
        Activity lista = abrirLista();
        PedidoNovoEditarActivity editor = novoPedido(lista, 2);
        editor = incluirItem(editor, "CAFE", "2");
        editor = incluirItem(editor, "ACUCAR", "1");
        esperar(1500);
        aba(editor, 2);
        assertEquals("25.50", texto(editor, R.id.editTextPedidoProdutos));
        assertEquals("25.50", texto(editor, R.id.editTextPedidoTotal));

        digitar(editor, R.id.editTextPercentualDesconto, "10");
        assertEquals("2.55", texto(editor, R.id.editTextPedidoDesconto));
        assertEquals("22.95", texto(editor, R.id.editTextPedidoTotal));
        assertEquals("22.95", texto(editor, R.id.editTextDinheiroValor));

        editor.findViewById(R.id.imageButtonFecharConfirma).performClick();
        esperar(0);
        AlertDialog confirma = ShadowAlertDialog.getLatestAlertDialog();
        confirma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(0);
        assertEquals("Atenção: Pedido fechado com sucesso.", alerta());
        assertEquals("1 25.5 2.55 22.95 1 1", consultar("SELECT FGPROCERP, MNPRODUTOS, MNDESCONTO, MNTOTALPEDIDO, CDCLIENTE, CDCONDPGTO FROM TTPEDIDO"));
        assertEquals("7 22.95", consultar("SELECT FGFORMAPAG, MNVALOR FROM TTPEDIDOFORMAPGTO"));
        assertEquals("1 2 20; 2 1 5.5", consultar("SELECT CDPRODUTO, QTVENDA, MNTOTALPROD FROM TTPEDIDOPROD ORDER BY NRITEM"));
    }
}
