/*
 * Tests of copying items from the client's earlier order into a new one, and of the dialog that
 * changes item quantities, on data loaded from pedidos.sql. pedidoAnterior opens the
 * earlier-orders dialog and returns the first order's group view. adicionarTodos ticks that
 * order's all-items box, confirms and returns the alert. The tests then check the alert text, the
 * TTPEDIDOPROD rows and the order total.
 */
package br.com.cyrefen.operacional;

import static br.com.cyrefen.operacional.TelaPedido.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Troca;
import br.com.cyrefen.database.DataBaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PedidosAnterioresEQuantidadesTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    /** Opens the client's previous orders (the latest dialog) and returns the newest order's row. */
    private static android.view.View pedidoAnterior(PedidoNovoEditarActivity editor) {
        editor.findViewById(R.id.imageButtonDuplicarProdutosUtilmoPedido).performClick();
        esperar(0);
        ExpandableListView pedidos = (ExpandableListView) ShadowDialog.getLatestDialog().findViewById(R.id.expandableListView);
        // Builds the view of group 0 from the adapter. The first test expects this to be order
        // 00001-00003.
        return pedidos.getExpandableListAdapter().getGroupView(0, true, null, pedidos);
    }

    /** Ticks every item of that order, confirms and returns the alert. */
    private static String adicionarTodos(android.view.View pedido) {
        ((CheckBox) pedido.findViewById(R.id.checkBoxAll)).setChecked(true);
        // The newest dialog is still the earlier-orders dialog opened by pedidoAnterior.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        esperar(0);
        return alerta();
    }

    @Test
    public void produtosDoPedidoAnteriorEntramComOPrecoAtualEAQuantidadeMuda() throws Exception {
        Activity lista = abrirLista("pedidos.sql");
        PedidoNovoEditarActivity editor = novoPedido(lista, 2);
        android.view.View pedido = pedidoAnterior(editor);
        assertTrue(((android.widget.TextView) pedido.findViewById(R.id.textViewPedido)).getText().toString().startsWith("00001-00003 "));
        assertEquals("Atenção: 1 produto adicionado.", adicionarTodos(pedido));
        // The query is limited to the new order's code, because TTPEDIDOPROD also holds the items
        // loaded from pedidos.sql.
        int codpedido = editor.getBundleValores().getInt("codpedido");
        // The copied item comes in at price 5.5: 4 × 5.5 = 22.
        assertEquals("2 4 5.5 22", consultar("SELECT CDPRODUTO, QTVENDA, MNUNITVENDA, MNTOTALPROD FROM TTPEDIDOPROD WHERE CDPEDIDO = ?",
                String.valueOf(codpedido)));

        editor.findViewById(R.id.imageButtonQt).performClick();
        esperar(0);
        Dialog quantidades = ShadowDialog.getLatestDialog();
        ((EditText) quantidades.findViewById(R.id.editTextQt)).setText("6");
        quantidades.findViewById(R.id.buttonOk).performClick();
        esperar(0);
        // The new quantity recomputes the total: 6 × 5.5 = 33.
        assertEquals("2 6 5.5 33", consultar("SELECT CDPRODUTO, QTVENDA, MNUNITVENDA, MNTOTALPROD FROM TTPEDIDOPROD WHERE CDPEDIDO = ?",
                String.valueOf(codpedido)));
        aba(editor, 2);
        assertEquals("33.00", texto(editor, R.id.editTextPedidoTotal));
    }

    @Test
    public void comTabelaDePrecoOItemAnteriorEntraPelaTabelaDoVendedor() throws Exception {
        Activity lista = abrirLista("pedidos.sql");
        // A sub-tabela PRAZO (2) do item anterior é da tabela 2, a da vendedora (código 1); o açúcar
        // não está em tabela nenhuma.
        Troca.sql("UPDATE ADMDATA SET FGUTILIZARTABPRECO = 1");
        // Adds table 2, marks every table as restricted, moves sub-table 2 into table 2, removes
        // the sugar from the table products and gives the seller table 2. Even so, the copy is
        // still expected to add the item.
        Troca.sql("INSERT INTO TTTABPRECO (CDTABELA, NMTABELA, FGTABELA, FGTIPO, FGRESTRITOTABELA, FGPERMITEUSOFLEX) VALUES (2, 'ANA', 1, 1, 1, 1)");
        Troca.sql("UPDATE TTTABPRECO SET FGRESTRITOTABELA = 1");
        Troca.sql("UPDATE TTTABPRECOSUB SET CDTABELA = 2 WHERE CDTABELASUB = 2");
        Troca.sql("DELETE FROM TTTABPRECOPROD WHERE CDPRODUTO = 2");
        Troca.sql("UPDATE TTVENDEDOR SET CDTABELA = 2");
        PedidoNovoEditarActivity editor = novoPedido(lista, 2);
        assertEquals("Atenção: 1 produto adicionado.", adicionarTodos(pedidoAnterior(editor)));
    }

    @Test
    public void quantidadeNovaRecalculaODescontoDoItem() throws Exception {
        Activity lista = abrirLista("pedidos.sql");
        // Order 1 gets FGVENDA 1, and item 2 gets no sub-table, unit price 5, discount 0.5 and
        // total 5. The order is then opened from the list.
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE TTPEDIDO SET FGVENDA = 1 WHERE CDPEDIDO = 1");
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE TTPEDIDOPROD SET CDTABELASUB = 0, MNUNITVENDA = 5, MNDESCONTO = 0.5, "
                + "MNTOTALPROD = 5 WHERE CDPEDIDOPROD = 2");
        ((android.widget.TableLayout) lista.findViewById(R.id.tabelaDetalhes)).getChildAt(2).performClick();
        PedidoNovoEditarActivity editor = (PedidoNovoEditarActivity) br.com.cyrefen.Tela.abrirProxima();
        esperar(2000);
        editor.findViewById(R.id.imageButtonQt).performClick();
        esperar(0);
        Dialog quantidades = ShadowDialog.getLatestDialog();
        android.widget.TableLayout itens = (android.widget.TableLayout) quantidades.findViewById(R.id.tableLayoutItens);
        // Only rows whose product name starts with ACUCAR get the new quantity.
        for (int i = 0; i < itens.getChildCount(); i++) {
            android.view.View linha = itens.getChildAt(i);
            if (((android.widget.TextView) linha.findViewById(R.id.textViewNmProduto)).getText().toString().startsWith("ACUCAR")) {
                ((EditText) linha.findViewById(R.id.editTextQt)).setText("3");
            }
        }
        quantidades.findViewById(R.id.buttonOk).performClick();
        esperar(0);
        // An empty string means no alert was shown.
        assertEquals("", alerta());
        // Quantity 3 keeps the unit price at 5 and gives a total of 3 × 5 = 15. The discount is
        // recalculated from 0.5 to 1.5.
        assertEquals("3 5 1.5 15", consultar("SELECT QTVENDA, MNUNITVENDA, MNDESCONTO, MNTOTALPROD FROM TTPEDIDOPROD WHERE CDPEDIDOPROD = 2"));
    }
}
