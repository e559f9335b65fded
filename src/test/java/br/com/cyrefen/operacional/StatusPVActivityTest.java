/*
 * Checks the office's order status screen against the rows of fechamento_agenda.sql. A seller sees
 * only their own order and can open its detail and come back; master sees the orders of both
 * sellers.
 */
package br.com.cyrefen.operacional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Order status from the office (TTSTATUSPV, fechamento_agenda.sql): 5001 of ana, 5002 of another seller. */
@RunWith(RobolectricTestRunner.class)
public class StatusPVActivityTest {

    @After
    public void fechar() {
        Dados.fechar();
    }

    private static ListView lista(Activity tela) {
        ListView lista = (ListView) tela.findViewById(R.id.listViewStatusPv);
        // Makes the ListView build its child views, so getChildAt returns rows.
        shadowOf(lista).populateItems();
        return lista;
    }

    private static String texto(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void statusDoPedidoDoVendedorComONumeroManualEODetalhe() throws Exception {
        ListView lista = lista(TelaVendas.abrir("ana", R.id.btn_statuspv));
        // Only order 5001 belongs to ana, so one row.
        assertEquals(1, lista.getCount());
        View linha = lista.getChildAt(0);
        assertEquals("Mercado Bom Preco", texto(linha, R.id.textViewIdcompanhiaIdfantasiaOUNmrazao));
        assertEquals("Distribuidora Vale", texto(linha, R.id.textViewCdempresa));
        assertEquals("M-77", texto(linha, R.id.textViewIdpedman));
        // The total uses a comma as the decimal separator, unlike the report's dots.
        assertEquals("150,50", texto(linha, R.id.textViewVltotal));

        linha.performClick();
        Activity detalhe = Tela.abrirProxima();
        assertEquals("M-77", texto(detalhe.getWindow().getDecorView(), R.id.textViewIdpedmanual));
        assertEquals("PV-9", texto(detalhe.getWindow().getDecorView(), R.id.textViewIdpedvdpref));
        assertEquals("VENDA", texto(detalhe.getWindow().getDecorView(), R.id.textViewNmtipoorc));
        // Back from the detail returns to the status list.
        detalhe.onBackPressed();
        assertTrue(Tela.abrirProxima() instanceof StatusPVActivity);
    }

    @Test
    public void masterAcompanhaOsPedidosDeTodosOsVendedores() throws Exception {
        ListView lista = lista(TelaVendas.abrir("master", R.id.btn_statuspv));
        assertEquals(2, lista.getCount());
        // The second row is the other seller's order.
        assertEquals("M-78", texto(lista.getChildAt(1), R.id.textViewIdpedman));
    }
}
