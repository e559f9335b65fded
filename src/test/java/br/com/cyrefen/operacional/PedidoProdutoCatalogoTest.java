/*
 * Robolectric tests of the product catalogue in the order flow, reached from the order editor or
 * from the main screen's catalogue button. Each test opens the order list through the TelaPedido
 * helpers and may first change ADMDATA settings or insert rows through DataBaseManager. It then
 * drives the catalogue and its dialogs, always reading the newest dialog with
 * ShadowDialog.getLatestDialog after calling esperar. The checks cover the list rows, the filter
 * label, the editor fields and the rows saved in TTPEDIDO and TTPEDIDOPROD. Dados.fechar runs
 * after every test.
 */
package br.com.cyrefen.operacional;

import static br.com.cyrefen.operacional.TelaPedido.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.database.DataBaseManager;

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
        Dados.fechar();
    }

    /** Name, price and quantity of each product the catalogue lists. */
    static List<String> produtos(Activity catalogo) {
        // Builds one string per adapter position by asking the adapter for a new row view
        // (convertView null), so rows not laid out on screen are read too. Name and price text are
        // joined with " | ", e.g. "1001 - CAFE TORRADO 500G | R$ 10.00". The price text may also
        // carry "  (no pedido: n)" once the product is in the order.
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
        // Calls the long-click listener directly, with a null view and position and id both set to
        // posicao. It throws NullPointerException if the list has no long-click listener.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, posicao, posicao);
        esperar(0);
        // The buy dialog is the newest one, since the long touch has just opened it.
        Dialog compra = ShadowDialog.getLatestDialog();
        digitar(compra, R.id.editTextQt, qt);
        // With tipo null the plain Comprar button is used. Otherwise the type list is opened and
        // every entry whose text contains tipo is clicked, so a tipo that matches several entries
        // clicks each of them.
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
        // With no filter the label counts all four products.
        assertEquals("Todos (4 produtos)", texto(catalogo, R.id.textViewFiltroCatalogo));
        assertEquals("1001 - CAFE TORRADO 500G | R$ 10.00", produtos(catalogo).get(1));
        comprar(catalogo, 1, "2", "BONIFICACAO");
        // Buying 2 marks the coffee row with the quantity now in the order.
        assertEquals("1001 - CAFE TORRADO 500G | R$ 10.00  (no pedido: 2)", produtos(catalogo).get(1));
        catalogo.findViewById(R.id.buttonPedidoCatalogo).performClick();
        editor = (PedidoNovoEditarActivity) Tela.abrirProxima();

        editor.findViewById(R.id.imageButtonCatalogo).performClick();
        catalogo = Tela.abrirProxima();
        // The product at position 0 is bought with no order type, so the order holds items of two
        // types.
        comprar(catalogo, 0, "2", null);
        catalogo.findViewById(R.id.buttonPedidoCatalogo).performClick();
        editor = (PedidoNovoEditarActivity) Tela.abrirProxima();
        esperar(2000);
        aba(editor, 2);
        // 31.00 is both purchases together. The query below splits it into 20 (the coffee, 2 ×
        // 10.00) and 11 (the other item).
        assertEquals("31.00", texto(editor, R.id.editTextPedidoTotal));

        // Closing through the fragmenting button opens a list dialog, and entry 1 is picked.
        // Confirming then splits the order into one order per type, each with its own total.
        editor.findViewById(R.id.imageButtonFecharConfirmaFragmentar).performClick();
        esperar(0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewDialog)).performItemClick(null, 1, 1);
        esperar(0);
        confirmar();
        assertEquals("Atenção: Pedido fechado e separado em 2 pedidos.", alerta());
        assertEquals("1 11; 2 20", consultar("SELECT P.CDTIPOPEDIDO, P.MNTOTALPEDIDO FROM TTPEDIDO P ORDER BY P.CDTIPOPEDIDO"));
    }

    /** Name and quantity label of the product at that position of the catalogue. */
    private static String quantidade(Activity catalogo, int posicao) {
        // Works like produtos, but for one position, and reads the quantity and stock label
        // instead of the price.
        ListView lista = (ListView) catalogo.findViewById(R.id.listViewProdutosCatalogo);
        android.view.View linha = lista.getAdapter().getView(posicao, null, lista);
        return ((TextView) linha.findViewById(R.id.textViewNmProdutoCatalogo)).getText() + " | "
                + ((TextView) linha.findViewById(R.id.textViewQtdeCatalogo)).getText();
    }

    /** Com controle de estoque, o estoque fracionado do queijo (20.5) aparece com as decimais, na lista e na pesquisa. */
    @Test
    public void estoqueFracionadoApareceComAsDecimaisNaListaENaPesquisa() throws Exception {
        Activity lista = abrirLista();
        // Stock control is switched on before the catalogue opens, so the rows show the stock as
        // well.
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE ADMDATA SET FGCONTROLAESTQ = 1");
        novoPedido(lista, 2).findViewById(R.id.imageButtonCatalogo).performClick();
        Activity catalogo = Tela.abrirProxima();
        // The box quantity uses a decimal comma ("1,00"), while the fractional stock keeps its
        // point and decimals ("20.5").
        assertEquals("1004 - QUEIJO MUSSARELA KG | Qtde/Cx.: 1,00 Estq: 20.5", quantidade(catalogo, 3));

        digitar(catalogo, R.id.editTextLocalizarCatalogo, "QUEIJO");
        catalogo.findViewById(R.id.buttonLocalizarCatalogo).performClick();
        esperar(0);
        // The search narrows the list to the single cheese, which then sits at position 0.
        assertEquals("Pesquisa: QUEIJO (1 produtos)", texto(catalogo, R.id.textViewFiltroCatalogo));
        assertEquals("1004 - QUEIJO MUSSARELA KG | Qtde/Cx.: 1,00 Estq: 20.5", quantidade(catalogo, 0));
    }

    @Test
    public void catalogoDaTelaVendasCriaOPedidoPassaPelaGaleriaEConfirmaAsQuantidadesUm() throws Exception {
        abrirLista();
        // Opens the catalogue from the main screen, so no order exists yet when the product is
        // bought.
        Activity principal = Dados.entrar(Dados.LOGIN, Dados.SENHA);
        principal.findViewById(R.id.btn_catalogo).performClick();
        Activity catalogo = Tela.abrirProxima();
        comprar(catalogo, 1, "1", null);
        // Buying creates the order. The row reads type 1, FGVENDA 1 and CDVENDEDOR + 1 = 2, so the
        // seller code is 1.
        assertEquals("1 1 2", consultar("SELECT CDTIPOPEDIDO, FGVENDA, CDVENDEDOR + 1 FROM TTPEDIDO"));

        ((ListView) catalogo.findViewById(R.id.listViewProdutosCatalogo)).performItemClick(null, 1, 1);
        Activity galeria = Tela.abrirProxima();
        assertEquals("1001 - CAFE TORRADO 500G", Tela.textos(galeria).get(1));
        galeria.onBackPressed();
        catalogo = Tela.abrirProxima();
        // After coming back from the gallery, the coffee still shows the quantity bought before.
        assertEquals("1001 - CAFE TORRADO 500G | R$ 10.00  (no pedido: 1)", produtos(catalogo).get(1));

        // From this entry point the Pedido button asks for quantities in a dialog before the
        // editor opens.
        catalogo.findViewById(R.id.buttonPedidoCatalogo).performClick();
        esperar(0);
        Dialog quantidades = ShadowDialog.getLatestDialog();
        digitar(quantidades, R.id.editTextQt, "4");
        quantidades.findViewById(R.id.buttonOk).performClick();
        PedidoNovoEditarActivity editor = (PedidoNovoEditarActivity) Tela.abrirProxima();
        // The typed 4 replaces the 1 bought earlier: 4 × 10.00 = 40.
        assertEquals("1 4 40", consultar("SELECT CDPRODUTO, QTVENDA, MNTOTALPROD FROM TTPEDIDOPROD"));
        esperar(2000);
        aba(editor, 2);
        assertEquals("40.00", texto(editor, R.id.editTextPedidoProdutos));
    }

    @Test
    public void filtrosPorPalavraChaveEPorFaixaDePreco() throws Exception {
        abrirLista();
        // Turns on keyword selection. The third keyword is inserted with FGHABILITADO 2, and the
        // dialog is expected to list only the two with 1.
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE ADMDATA SET FGPALAVRASCHAVE = 1");
        DataBaseManager.getDb().getWritableDatabase().execSQL(
                "INSERT INTO TTPALAVRASCHAVE2 (CDPALAVRACHAVE, NMPALAVRACHAVE, FGHABILITADO, FGSELECIONADO) VALUES (1, 'CAFES', 1, 0), (2, 'DOCES', 1, 0), (3, 'VELHA', 2, 1)");
        DataBaseManager.getDb().getWritableDatabase().execSQL(
                "INSERT INTO TTPRODPALAVRACHAVE2 (CDPRODUTO, CDPALAVRACHAVE) VALUES (1, 1), (2, 2), (4, 3)");
        Activity principal = Dados.entrar(Dados.LOGIN, Dados.SENHA);
        principal.findViewById(R.id.btn_catalogo).performClick();
        esperar(0);
        Dialog palavras = ShadowDialog.getLatestDialog();
        ListView lista = (ListView) palavras.findViewById(R.id.selecionar_palavras_chave_2_listview);
        assertEquals(2, lista.getAdapter().getCount());
        // Confirming with nothing ticked shows a warning and no catalogue opens.
        palavras.findViewById(R.id.selecionar_palavras_chave_2_button).performClick();
        esperar(0);
        assertEquals("Selecione pelo menos uma Palavra-Chave", aviso());
        // Ticks the keyword at position 1. Only the sugar (product 2) is linked to it, so the
        // catalogue lists just that product.
        android.view.View linha = lista.getAdapter().getView(1, null, lista);
        ((android.widget.CheckBox) linha.findViewById(R.id.palavra_chave_2_row_checkbox)).setChecked(true);
        palavras.findViewById(R.id.selecionar_palavras_chave_2_button).performClick();
        Activity catalogo = Tela.abrirProxima();
        assertEquals(java.util.Arrays.asList("1002 - ACUCAR CRISTAL 1KG | R$ 5.50"), produtos(catalogo));

        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE ADMDATA SET FGPALAVRASCHAVE = 2");
        // A minimum above the maximum is refused with a warning. The same dialog then takes the
        // minimum 5, keeps 10 as the maximum and is confirmed again.
        Dialog faixa = filtrarPreco(catalogo, "20", "10");
        assertEquals("O valor minimo não pode ser maior que o valor máximo", aviso());
        digitar(faixa, R.id.editTextValorMin, "5");
        faixa.findViewById(R.id.buttonOkMinMax).performClick();
        esperar(0);
        assertEquals("Preço de R$ 5.00 a R$ 10.00 (2 produtos)", texto(catalogo, R.id.textViewFiltroCatalogo));
        // Products are listed cheapest first: 5.50, then 10.00.
        assertEquals(java.util.Arrays.asList("1002 - ACUCAR CRISTAL 1KG | R$ 5.50", "1001 - CAFE TORRADO 500G | R$ 10.00"), produtos(catalogo));
    }

    /** The catalogue's price filter, with the range typed and confirmed; returns its dialog. */
    private static Dialog filtrarPreco(Activity catalogo, String minimo, String maximo) throws Exception {
        // Returns the dialog so a caller can correct a refused range and confirm again.
        catalogo.findViewById(R.id.buttonPrecoCatalogo).performClick();
        esperar(0);
        Dialog faixa = ShadowDialog.getLatestDialog();
        digitar(faixa, R.id.editTextValorMin, minimo);
        digitar(faixa, R.id.editTextValorMax, maximo);
        faixa.findViewById(R.id.buttonOkMinMax).performClick();
        esperar(0);
        return faixa;
    }

    @Test
    public void faixaDePrecoListaCadaProdutoUmaVezComProdutosEmDuasClasses() throws Exception {
        Activity lista = abrirLista();
        // Adds class 2 and moves the coffee into it, so the products now sit in two classes. The
        // filter must still count and list each product once.
        DataBaseManager.getDb().getWritableDatabase().execSQL("INSERT INTO TTPRODUTOCLASS (CDCLASSE, FGATIVO, CDCLASSOWNER, NMCLASSE, CDEMPRESA) VALUES (2, 1, '', 'Cafes', 1)");
        DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE TTPRODUTO SET CDCLASSE = 2 WHERE CDPRODUTO = 1");
        novoPedido(lista, 3).findViewById(R.id.imageButtonCatalogo).performClick();
        Activity catalogo = Tela.abrirProxima();
        filtrarPreco(catalogo, "5", "10");
        assertEquals("Preço de R$ 5.00 a R$ 10.00 (2 produtos)", texto(catalogo, R.id.textViewFiltroCatalogo));
        assertEquals(java.util.Arrays.asList("1002 - ACUCAR CRISTAL 1KG | R$ 5.50", "1001 - CAFE TORRADO 500G | R$ 10.00"), produtos(catalogo));
    }

    @Test
    public void historicoEDetalhesDoProdutoNaCompra() throws Exception {
        Activity lista = abrirLista();
        // One history row for product 1: IDPEDIDO ERP-900, quantity 4, unit price 9.8 and total
        // 39.2.
        DataBaseManager.getDb().getWritableDatabase().execSQL("INSERT INTO TTHISTORICOPRODUTOCLIENTE (CDORCPRODERP, CDPEDIDOERP, CDPRODUTO, "
                + "CDEMPRESA, CDVENDEDOR, CDCLIENTEERP, IDPEDIDO, DTVENDA, QTPRODUTO, VLUNITARIO, VLTOTAL) VALUES "
                + "(1, 900, 1, 1, 1, 102, 'ERP-900', 1700000000000, 4, 9.8, 39.2)");
        PedidoNovoEditarActivity editor = novoPedido(lista, 3);
        editor.findViewById(R.id.imageButtonCatalogo).performClick();
        Activity catalogo = Tela.abrirProxima();
        ListView produtos = (ListView) catalogo.findViewById(R.id.listViewProdutosCatalogo);
        produtos.getOnItemLongClickListener().onItemLongClick(produtos, null, 1, 1);
        esperar(0);
        Dialog compra = ShadowDialog.getLatestDialog();

        compra.findViewById(R.id.imageButtonHistoricoProdutoCat).performClick();
        esperar(0);
        Dialog historico = ShadowDialog.getLatestDialog();
        android.widget.TableLayout tabela = (android.widget.TableLayout) historico.findViewById(R.id.tableLayoutHistorico);
        // Unit price and total are expected with two decimals, and the quantity as "4.0". The date
        // is expected through the same Utils.dateToString, so the test fixes no date format of its
        // own.
        assertEquals(java.util.Arrays.asList("ERP-900 | " + br.com.cyrefen.utils.Utils.dateToString(new java.util.Date(1700000000000L))
                + " | 9.80 | 4.0 | 39.20"), linhas(tabela));
        // The history is dismissed before the details button of the same buy dialog is used.
        historico.dismiss();

        compra.findViewById(R.id.imageButtonDetalhaProdutoCat).performClick();
        esperar(0);
        Dialog detalhes = ShadowDialog.getLatestDialog();
        assertEquals("1001", ((TextView) detalhes.findViewById(R.id.textViewIdProduto)).getText().toString());
        assertEquals("UN", ((TextView) detalhes.findViewById(R.id.textViewUnidadeMedida)).getText().toString());
        // The coffee's price is 10.00, and the discounted price expected below is 9.00.
        assertEquals("10.00", ((TextView) detalhes.findViewById(R.id.textViewPcValorDesconto)).getText().toString());
        assertEquals("100.00", ((TextView) detalhes.findViewById(R.id.textViewQtProduto)).getText().toString());
        assertEquals("10.00", ((TextView) detalhes.findViewById(R.id.textViewValorPrecoDeCusto)).getText().toString());
        assertEquals("9.00", ((TextView) detalhes.findViewById(R.id.textViewValorPrecoDesconto)).getText().toString());
    }
}
