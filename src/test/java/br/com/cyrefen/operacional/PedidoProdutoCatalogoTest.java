package br.com.cyrefen.operacional;

import static br.com.cyrefen.operacional.TelaPedido.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.TimeOut;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PedidoProdutoCatalogoTest {

    @After
    public void fechar() {
        TimeOut.getInstancia(null).parar();
        DataBaseManager.getDb().close();
    }

    /** Name, price and quantity of each product the catalogue lists. */
    static List<String> produtos(Activity catalogo) {
        ListView lista = (ListView) catalogo.findViewById(R.id.listViewProdutosCatalogo);
        List<String> produtos = new ArrayList<String>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            android.view.View linha = lista.getAdapter().getView(i, null, lista);
            produtos.add(((TextView) linha.findViewById(R.id.textViewNmProdutoCatalogo)).getText() + " | "
                    + ((TextView) linha.findViewById(R.id.textViewPrecoCatalogo)).getText());
        }
        return produtos;
    }

    /** Long touch on the product (buy dialog), the quantity and Comprar (or Comprar c/ tipo and the type). */
    static void comprar(Activity catalogo, int posicao, String qt, String tipo) {
        ListView lista = (ListView) catalogo.findViewById(R.id.listViewProdutosCatalogo);
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, posicao, posicao);
        esperar(0);
        Dialog compra = ShadowDialog.getLatestDialog();
        digitar(compra, R.id.editTextQt, qt);
        if (tipo == null) {
            compra.findViewById(R.id.buttonComprar).performClick();
        } else {
            compra.findViewById(R.id.buttonComprarSelecionarTpPedido).performClick();
            esperar(0);
            ListView tipos = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.spinnerDialog);
            for (int i = 0; i < tipos.getAdapter().getCount(); i++) {
                if (String.valueOf(tipos.getAdapter().getItem(i)).contains(tipo)) {
                    tipos.performItemClick(null, i, i);
                }
            }
        }
        esperar(0);
    }

    @Test
    public void comprasNoCatalogoComTipoDePedidoVoltamAoPedidoEFragmentamPorTipo() throws Exception {
        PedidoNovoEditarActivity editor = novoPedido(abrirLista(), 2);
        editor.findViewById(R.id.imageButtonCatalogo).performClick();
        Activity catalogo = Tela.abrirProxima();
        assertEquals("Todos (4 produtos)", texto(catalogo, R.id.textViewFiltroCatalogo));
        assertEquals("1001 - CAFE TORRADO 500G | R$ 10.00", produtos(catalogo).get(1));
        comprar(catalogo, 1, "2", "BONIFICACAO");
        assertEquals("1001 - CAFE TORRADO 500G | R$ 10.00  (no pedido: 2)", produtos(catalogo).get(1));
        catalogo.findViewById(R.id.buttonPedidoCatalogo).performClick();
        editor = (PedidoNovoEditarActivity) Tela.abrirProxima();

        editor.findViewById(R.id.imageButtonCatalogo).performClick();
        catalogo = Tela.abrirProxima();
        comprar(catalogo, 0, "2", null);
        catalogo.findViewById(R.id.buttonPedidoCatalogo).performClick();
        editor = (PedidoNovoEditarActivity) Tela.abrirProxima();
        esperar(2000);
        aba(editor, 2);
        assertEquals("31.00", texto(editor, R.id.editTextPedidoTotal));

        editor.findViewById(R.id.imageButtonFecharConfirmaFragmentar).performClick();
        esperar(0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewDialog)).performItemClick(null, 1, 1);
        esperar(0);
        confirmar();
        assertEquals("Atenção: Pedido fechado e separado em 2 pedidos.", alerta());
        assertEquals("1 11; 2 20", consultar("SELECT P.CDTIPOPEDIDO, P.MNTOTALPEDIDO FROM TTPEDIDO P ORDER BY P.CDTIPOPEDIDO"));
    }
}
