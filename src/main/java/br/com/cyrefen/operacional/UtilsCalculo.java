/*
 * Prices, taxes and validates one order item against a local SQLite database, reading product,
 * price-table, stock, order and seller rows and pushing formatted text to the screen through the
 * CalculaItensDoPedidoListener and CalculaImpostosListener callbacks. Construction fills the
 * sub-table spinner (when one is given) and loads the active sellers' function codes.
 * obterValorUnitProd stores per-product unit and packaging values on the instance that
 * getVlvolvendaItemDaEmbalagem, limiteMinVendaDaSubTabelaPrecoAtingido and checkDescontos later
 * read, so it must run for a product before them. calcularValorTotal recomputes total and taxes,
 * while checkDescontos and verificaCompraProduto decide whether the item may be saved. The
 * desmarcaSpinnerSubTabela flag briefly blocks reloads after the unit price field is written.
 */
package br.com.cyrefen.operacional;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.cyrefen.bean.ContasReceber;
import br.com.cyrefen.bean.Empresa;
import br.com.cyrefen.bean.MargemCliente;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.ProdCustoDesp;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.TabPreco;
import br.com.cyrefen.bean.TabPrecoProd;
import br.com.cyrefen.bean.TabPrecoSub;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.Unidade;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds state for one product at a time between calls. Several methods skip screen updates when
 * calculaItensDoPedidoListener is null, but checkDescontos and verificaCompraProduto call it
 * without a check, so it must be set before those run.
 */
public class UtilsCalculo implements Serializable {
    public static final String TAG = "UtilsCalculo";
    private static final long serialVersionUID = -4201319904474366924L;

    /**
     * Order code used by calcularValorTabPreco; it reads the saved unit price only when this is
     * above 0, so the default 0 means a new order.
     */
    private Integer cdPedido = 0;
    /**
     * Unit sale price last loaded by obterValorUnitProd at full precision;
     * getVlvolvendaItemDaEmbalagem divides it by qtvolvenda.
     */
    private double valorUnitVenda;
    private CalculaImpostosListener atualizarTributos;
    private CalculaItensDoPedidoListener calculaItensDoPedidoListener;
    private Spinner spinnerSubTabelaPreco;
    /**
     * qtvolume, qtembalagem and qtvolvenda stay null until obterValorUnitProd finds the product,
     * and are then forced to 1 when the database holds 0.
     */
    private BigDecimal qtvolume;
    private BigDecimal qtembalagem;
    private Context context;
    private int cdunidade;
    private int cdembalagem;
    private int fgfracionada;
    private int nrordemapresenta;
    private BigDecimal qtvolvenda;
    /**
     * Maps a spinner label prefixed by its running position to the sub-table code, as built in
     * getALLSubTabPreco; null when the instance has no spinner.
     */
    private HashMap<String, Integer> tabprecoCod;
    private int fgprontaentrega;
    private Calculo calc;
    private AlertNotify alertNotify;
    /**
     * One-shot flag: only the first calcularValorTabPreco call for a saved order replaces the
     * table price with the unit price stored on the order item.
     */
    private Boolean mnUnitVendaDoBD = true;
    private BigDecimal qtestoqueProntaEntrega;
    /**
     * Active seller code to function code, filled once at construction by getFgfuncaoVendedor;
     * stays null when no active seller exists or the query fails.
     */
    private HashMap<Integer, Integer> cdvendedorAprovouFgfuncao = null;

    /**
     * Sub-table code used by getCdtabelasub and setCdtabelasub when there is no spinner or no
     * label map.
     */
    private int cdtabelasub = 0;

    /**
     * While true, obterValorUnitProd returns at once and calcularValorTotal will not reset the
     * spinner; set by desmarcaSpinnerSubTabelaSleep and cleared about one second later.
     */
    private boolean desmarcaSpinnerSubTabela = false;
    private ArrayList<CharSequence> tabprecoList;
    /**
     * Shared by every instance: when cdCondicaoPgtoSelecionado is non-null, getALLSubTabPreco
     * keeps only the spinner entry whose code equals this value.
     */
    public static Integer cdTabPrecoSub;

    public static Integer cdCondicaoPgtoSelecionado;

    /**
     * Without a spinner, no label map is built and sub-table codes come from the cdtabelasub
     * field.
     */
    public UtilsCalculo(Context context, DataBaseManager db, int cdproduto, Calculo calc) {
        init(context, db, null, cdproduto, calc);
    }

    public UtilsCalculo(Context context, DataBaseManager db, Spinner spinnerSubTabelaPreco, int cdproduto, Calculo calc) {
        init(context, db, spinnerSubTabelaPreco, cdproduto, calc);
    }

    public void setCalculaImpostosListener(CalculaImpostosListener calculaImpostosListener) {
        this.atualizarTributos = calculaImpostosListener;
    }

    /**
     * A null argument keeps the previous order code.
     */
    public void setCdPedido(Integer cdPedido) {
        if (cdPedido != null) {
            this.cdPedido = cdPedido;
        }
    }

    public void setCalculaItensDoPedidoListener(CalculaItensDoPedidoListener calculaItensDoPedidoListener) {
        this.calculaItensDoPedidoListener = calculaItensDoPedidoListener;
    }

    public CalculaItensDoPedidoListener getCalculaItensDoPedidoListener() {
        return calculaItensDoPedidoListener;
    }

    public void setAlertNotify(AlertNotify alertNotify) {
        this.alertNotify = alertNotify;
    }

    /**
     * Messages are dropped when no AlertNotify has been set.
     */
    public void alertMenssage(String titulo, String mensagem) {
        if (alertNotify != null) {
            this.alertNotify.alert(titulo, mensagem);
        }
    }

    /**
     * Sets the guard flag and starts a background thread that clears it after about one second. A
     * call while the flag is already set does nothing, so repeated writes inside the window do not
     * extend it.
     */
    private void desmarcaSpinnerSubTabelaSleep() {
        if (!desmarcaSpinnerSubTabela) {
            desmarcaSpinnerSubTabela = true;

            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(1000);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    desmarcaSpinnerSubTabela = false;
                }
            }.start();
        }
    }

    /**
     * calc is stored before getALLSubTabPreco because that method asks calc for the client and
     * seller tables. Listeners are set only after the constructor, so the listener calls inside
     * getALLSubTabPreco are skipped during construction.
     */
    private void init(Context context, DataBaseManager db, Spinner spinnerSubTabelaPreco, int cdproduto, Calculo calc) {
        this.context = context;
        this.spinnerSubTabelaPreco = spinnerSubTabelaPreco;
        this.calc = calc;

        if (spinnerSubTabelaPreco != null) {
            getALLSubTabPreco(db, cdproduto);
        }

        getFgfuncaoVendedor(db);
    }

    public HashMap<String, Integer> getTabprecoCod() {
        return this.tabprecoCod;
    }

    public Calculo getCalc() {
        return calc;
    }

    /**
     * Busca os dados de unidade e embalagem do produto, atualiza os campos da tela e, se solicitado, o valor unitario de venda.
     */
    public void obterValorUnitProd(DataBaseManager db, int cdproduto, boolean setarVlUnitario) {
        // Returns without touching the screen when called within the second after
        // setEditTextVlUnitarioVendaP armed the guard.
        if (desmarcaSpinnerSubTabela) {
            return;
        }

        Cursor cursor = null;
        SQLiteDatabase dba = null;

        try {
            dba = db.getReadableDatabase();
            dba.beginTransaction();

            // The cursor reads below go by position, so this order matters: 0 unit code, 1
            // fraction flag, 2 units per package, 3 volume, 4 packaging code, 5 unit id, 6
            // packaging id, 7 sale volume, 8 display order.
            String[] columns = new String[]{
                    "P." + Produto.CDUNIDADE,
                    "P." + Produto.FGFRACIONADA,
                    "P." + Produto.QTUNIDEMB,
                    "P." + Produto.QTVOLUME,
                    "P." + Produto.CDEMBALAGEM,

                    "(SELECT UN." + Unidade.ID + " FROM " + Unidade.TABELA + " UN " +
                            "WHERE UN." + Unidade.CODIGO + "=P." + Produto.CDUNIDADE + ") " +
                            "AS " + Unidade.ID + "UN",

                    "(SELECT EM." + Unidade.ID + " FROM " + Unidade.TABELA + " EM " +
                            "WHERE EM." + Unidade.CODIGO + "=P." + Produto.CDEMBALAGEM + ") " +
                            "AS " + Unidade.ID + "EM",

                    "P." + Produto.QTVOLVENDA,
                    "P." + Produto.NRORDEMAPRESENTA
            };

            cursor = dba.query(Produto.TABELA + " P",
                    columns,
                    Produto.CODIGO + "=" + String.valueOf(cdproduto),
                    null, null, null, null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();

                cdunidade = cursor.getInt(0);
                cdembalagem = cursor.getInt(4);
                fgfracionada = cursor.getInt(1);
                qtembalagem = BigDecimal.valueOf(cursor.getDouble(2));
                qtvolume = BigDecimal.valueOf(cursor.getDouble(3));
                qtvolvenda = BigDecimal.valueOf(cursor.getDouble(7));

                nrordemapresenta = cursor.getInt(8);

                // A stored 0 becomes 1 so later products and quotients stay meaningful; for
                // example getVlvolvendaItemDaEmbalagem divides by qtvolvenda and would otherwise
                // return 0.
                if (BigDecimal.ZERO.compareTo(qtembalagem) == 0 || qtembalagem == null) {
                    qtembalagem = BigDecimal.ONE;
                }

                if (BigDecimal.ZERO.compareTo(qtvolume) == 0 || qtvolume == null) {
                    qtvolume = BigDecimal.ONE;
                }

                if (BigDecimal.ZERO.compareTo(qtvolvenda) == 0 || qtvolvenda == null) {
                    qtvolvenda = BigDecimal.ONE;
                }

                if (calculaItensDoPedidoListener != null) {
                    // The unit label falls back to "Qt. PCT" when the unit row has no id or an
                    // empty one.
                    String sigla = cursor.getString(5);
                    if (sigla != null && !sigla.trim().isEmpty()) {
                        calculaItensDoPedidoListener.setTextViewUnidade("Qt. " + sigla);
                    } else {
                        calculaItensDoPedidoListener.setTextViewUnidade("Qt. PCT");
                    }

                    String siglaEmbalagem = cursor.getString(6);
                    Produto produto = new Produto();
                    // The volume shown in the packaging label comes from the Produto entity
                    // lookup, not from the cursor value read above.
                    produto.findById(cdproduto);
                    Double qtVolume = produto.getQtvolume();
                    if (qtVolume == null) qtVolume = 0d;

                    String textoEmbalagem = "Qt. Cx.";
                    if (siglaEmbalagem != null && !siglaEmbalagem.trim().isEmpty()) {
                        textoEmbalagem = "Qt. " + siglaEmbalagem;
                    }

                    // Removes characters from the end of the Double text until the dot, then drops
                    // the dot, so only the integer part remains: 24.0 gives "24" and 2.5 gives
                    // "2", producing labels such as "Qt. CX (24)".
                    if (qtVolume > 0) {
                        String strVol = qtVolume.toString();

                        int x = strVol.length() - 1;
                        while (strVol.charAt(x) != '.') {
                            strVol = strVol.substring(0, strVol.length() - 1);
                            x--;
                        }

                        if (strVol.charAt(strVol.length() - 1) == '.') {
                            strVol = strVol.substring(0, strVol.length() - 1);
                        }

                        textoEmbalagem = String.format("%s (%s)", textoEmbalagem, strVol);
                    }

                    calculaItensDoPedidoListener.setTextViewEmbalagem(textoEmbalagem);
                    // ROUND_UNNECESSARY throws ArithmeticException when the sale volume has more
                    // than two decimals; the catch below then logs it and the price and
                    // per-package updates that follow are skipped.
                    calculaItensDoPedidoListener.setTextViewQtVendaPorEmbalagem(qtvolvenda.setScale(2, BigDecimal.ROUND_UNNECESSARY).toString());

                    EditText editTextQt = calculaItensDoPedidoListener.getEditTextQt();
                    EditText editTextQtCaixa = calculaItensDoPedidoListener.getEditTextQtCaixa();

                    // With fraction flag 2 the plain quantity field cannot take focus and the
                    // package field takes focus with signed whole numbers; any other value allows
                    // decimal input in the package field.
                    if (fgfracionada == 2) {
                        if (editTextQt != null) {
                            editTextQt.setFocusable(false);
                        }

                        if (editTextQtCaixa != null) {
                            editTextQtCaixa.requestFocus();
                            editTextQtCaixa.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        }

                    } else {
                        if (editTextQt != null) {
                            editTextQt.setFocusable(true);
                        }

                        if (editTextQtCaixa != null) {
                            editTextQtCaixa.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        }
                    }

                }

                // A price of zero leaves the field and valorUnitVenda untouched. The field shows
                // the price cut to two decimals (10.239 becomes "10.23") while valorUnitVenda
                // keeps every digit.
                if (setarVlUnitario) {
                    BigDecimal mnproduto = calc.getMnVendaProduto(db, cdproduto);
                    Log.d(TAG, "Valor do produto selecionado: " + mnproduto.toString());

                    if (mnproduto.compareTo(BigDecimal.ZERO) != 0) {
                        setEditTextVlUnitarioVendaP(mnproduto.setScale(2, BigDecimal.ROUND_DOWN).toString());
                        valorUnitVenda = Double.parseDouble(mnproduto.toString());
                    }
                }

                if (calculaItensDoPedidoListener != null) {
                    // Per-item value inside one package, computed from the price just loaded; see
                    // getVlvolvendaItemDaEmbalagem.
                    calculaItensDoPedidoListener.setTextViewVlVendaPorEmbalagem(
                            getVlvolvendaItemDaEmbalagem().toString()
                    );
                }

            } else {
                // When the product code matches no row, the price field is cleared if a price was
                // requested.
                if (setarVlUnitario) {
                    setEditTextVlUnitarioVendaP("");
                }
            }

            dba.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);

        } finally {
            db.closeCursor(cursor);
            db.endTransaction(dba);
        }

        // Runs after the finally block whether the query succeeded or failed, but not after the
        // early return at the top.
        selecionarSubTabelaDePreco();
    }

    /**
     * The adapter holds a blank entry first, so a count of 2 means exactly one sub-table; it is
     * selected automatically while nothing is chosen.
     */
    private void selecionarSubTabelaDePreco() {
        if (spinnerSubTabelaPreco != null)
            if (spinnerSubTabelaPreco.getSelectedItemPosition() == 0 && spinnerSubTabelaPreco.getAdapter().getCount() == 2) {
                spinnerSubTabelaPreco.setSelection(1);
            }
    }

    public BigDecimal getQtembalagem() {
        return qtembalagem;
    }

    public BigDecimal getQtvolume() {
        return qtvolume;
    }

    public BigDecimal getQtvolvenda() {
        return qtvolvenda;
    }

    /**
     * Returns the minimum quantity when qtproduto is below it, else null; null also when the
     * sub-table has no minimum percentage. Example: qtvolume 12 and percentage 50 give 600.00 /
     * 100 = 6, so a request of 4 returns 6. Needs obterValorUnitProd to have loaded qtvolume.
     */
    public BigDecimal limiteMinVendaDaSubTabelaPrecoAtingido(BigDecimal qtproduto, int cdtabela) {
        BigDecimal vlvolvenda = calc.getVolMinVendaTabPrecoProd(cdtabela);
        if (vlvolvenda.compareTo(BigDecimal.ZERO) == 0) return null;

        BigDecimal volmin = qtvolume.multiply(vlvolvenda).setScale(2).divide(new BigDecimal(100)).setScale(0, BigDecimal.ROUND_DOWN);

        // Se o volume minimo for maior do que a qtproduto, ele e retornado para alertar o usuario.
        if (volmin.compareTo(qtproduto) > 0) {
            return volmin;
        }

        return null;
    }

    /**
     * Example: unit price 25.00 and a sale volume of 12 give 2.0833, rounded up to 2.09.
     */
    public BigDecimal getVlvolvendaItemDaEmbalagem() {
        double vlvenda = qtvolvenda.doubleValue();
        return vlvenda != 0d ? BigDecimal.valueOf(valorUnitVenda / vlvenda).setScale(2, BigDecimal.ROUND_UP) : BigDecimal.ZERO;
    }

    public double getValorUnitVenda() {
        return valorUnitVenda;
    }

    /**
     * Arms the one-second guard before writing, so calls arriving in that window see it:
     * obterValorUnitProd returns early and calcularValorTotal does not reset the spinner.
     */
    private void setEditTextVlUnitarioVendaP(String valor) {
        desmarcaSpinnerSubTabelaSleep();

        if (calculaItensDoPedidoListener != null) {
            calculaItensDoPedidoListener.setEditTextVlUnitarioVenda(valor);
        }
    }

    /***
     * Calcula o total do item aplicando os impostos
     * @param db
     * @param cdproduto
     * @param quandoEscreverEditTextVlUnitarioVendaCommandFalse quando estiver verdadeiro e houver subtabela selecionada, desmarca a subtabela do spinner
     * @param aplicarAjusteDaSubTabelaDePreco quando estiver verdadeiro, recalcula o valor unitario pela subtabela selecionada
     */
    public void calcularValorTotal(DataBaseManager db, int cdproduto, boolean quandoEscreverEditTextVlUnitarioVendaCommandFalse, boolean aplicarAjusteDaSubTabelaDePreco) {
        // Same as the five-argument form without forcing a recalculation from the sub-table.
        calcularValorTotal(db, cdproduto, quandoEscreverEditTextVlUnitarioVendaCommandFalse, aplicarAjusteDaSubTabelaDePreco, false);
    }

    /***
     * Calcula o total do item aplicando os impostos
     * @param db
     * @param cdproduto
     * @param quandoEscreverEditTextVlUnitarioVendaCommandFalse quando estiver verdadeiro e houver subtabela selecionada, irá chamar {@link br.com.cyrefen.operacional.UtilsCalculo#desmarcaSpinnerSubTabelaSleep()}
     * @param aplicarAjusteDaSubTabelaDePreco quando estiver verdadeiro, recalcula o valor unitario pela subtabela selecionada
     * @param forceRecauculateTabPreco quando estiver verdadeiro, irá usar o metodo {@link br.com.cyrefen.operacional.Calculo#aplicarAjusteDaSubTabelaDePreco(br.com.cyrefen.database.DataBaseManager, int, int, boolean)}
     */
    public void calcularValorTotal(DataBaseManager db, int cdproduto, boolean quandoEscreverEditTextVlUnitarioVendaCommandFalse, boolean aplicarAjusteDaSubTabelaDePreco, boolean forceRecauculateTabPreco) {
        // Everything up to the sub-table step needs the item listener; without it only
        // calcularValorTabPreco can run.
        if (calculaItensDoPedidoListener != null) {
            String textUnitVenda = calculaItensDoPedidoListener.getEditTextVlUnitarioVenda();

            if (quandoEscreverEditTextVlUnitarioVendaCommandFalse) {
                // A price typed while a sub-table is selected clears the spinner back to its blank
                // entry, provided the guard is not active and the caller asked for sub-table
                // adjustment; the guard is armed first.
                if (spinnerSubTabelaPreco != null
                        && spinnerSubTabelaPreco.getSelectedItemPosition() != 0
                        && !desmarcaSpinnerSubTabela
                        && textUnitVenda != null
                        && !textUnitVenda.trim().isEmpty()
                        && aplicarAjusteDaSubTabelaDePreco) {
                    desmarcaSpinnerSubTabelaSleep();
                    spinnerSubTabelaPreco.setSelection(0);
                }
            }

            // The recomputed sub-table price is used only for the total below; it is not written
            // back to the price field here.
            if (textUnitVenda == null || forceRecauculateTabPreco) {
                BigDecimal preco = calc.aplicarAjusteDaSubTabelaDePreco(db, getCdtabelasub(), cdproduto, true);

                textUnitVenda = preco.setScale(2, BigDecimal.ROUND_UP).toString();
            }

            EditText editTextQt = calculaItensDoPedidoListener.getEditTextQt();
            String strQt = "";

            if (editTextQt != null) {
                strQt = editTextQt.getText().toString();
            }

            BigDecimal qt = BigDecimal.ZERO;
            BigDecimal total = BigDecimal.ZERO;
            BigDecimal unitverdaSemImposto = BigDecimal.ZERO;

            // Total is unit price times quantity rounded up: 3 × 10.333 = 30.999 gives 31.00. Text
            // that fails to parse clears the total and returns, skipping taxes and the sub-table
            // step.
            if (strQt != null && textUnitVenda != null && strQt.length() > 0 && textUnitVenda.length() > 0) {
                try {
                    qt = new BigDecimal(strQt);
                    unitverdaSemImposto = new BigDecimal(textUnitVenda);

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    calculaItensDoPedidoListener.setEditTextVlTotal("");
                    return;
                }

                total = unitverdaSemImposto.multiply(qt).setScale(2, BigDecimal.ROUND_UP);
                calculaItensDoPedidoListener.setEditTextVlTotal(total.toString());

            } else {
                calculaItensDoPedidoListener.setEditTextVlTotal("");
            }

            if (atualizarTributos != null) {
                // The three-argument aplicaTributacoes runs on dados and its return value is not
                // used; each rate is shown only if its key is in dados afterwards.
                Map<String, BigDecimal> dados = calc.getProdutoValues(db, cdproduto);

                calc.aplicaTributacoes(db, cdproduto, dados);

                if (dados.containsKey(Calculo.VLALIQIPI)) {
                    BigDecimal vlaliqipi = dados.get(Calculo.VLALIQIPI);
                    atualizarTributos.setEditTextPercIPI(vlaliqipi.setScale(2, BigDecimal.ROUND_UP).toString());
                }

                if (dados.containsKey(Calculo.MNALIQIPI)) {
                    BigDecimal mnaliqipi = dados.get(Calculo.MNALIQIPI);
                    atualizarTributos.setEditTextVlIPI(mnaliqipi.setScale(2, BigDecimal.ROUND_UP).toString());
                }

                if (dados.containsKey(Calculo.VLALIQREDICMSST)) {
                    BigDecimal vlaliqredicmsst = dados.get(Calculo.VLALIQREDICMSST);
                    atualizarTributos.setEditTextPercICMSST(vlaliqredicmsst.setScale(2, BigDecimal.ROUND_UP).toString());
                }

                if (dados.containsKey(Calculo.MNVENDATRIBUTADO)) {
                    BigDecimal mnvendatributado = dados.get(Calculo.MNVENDATRIBUTADO);
                    atualizarTributos.setEditTextVlTotalComImpostos(mnvendatributado.setScale(2, BigDecimal.ROUND_UP).toString());
                }

                if (dados.containsKey(Calculo.VLSUBTRIBMVA)) {
                    BigDecimal mnmva = dados.get(Calculo.VLSUBTRIBMVA);
                    atualizarTributos.setEditTextVlSubTribMVA(mnmva.setScale(2, BigDecimal.ROUND_UP).toString());
                }

                // Total-based figures need an IPI or ICMS-ST rate and a positive total; an empty
                // quantity leaves the total at zero and skips them. Indexes 0, 3 and 4 of the
                // returned array feed total with taxes, ICMS-ST total and IPI total.
                if (dados.containsKey(Calculo.VLALIQIPI) || dados.containsKey(Calculo.VLALIQREDICMSST)) {
                    if (total == null) {
                        total = unitverdaSemImposto;
                    }

                    if (total != null) {
                        total = total.compareTo(BigDecimal.ZERO) <= 0 ? null : total;

                        if (total != null) {
                            BigDecimal[] valores = calc.aplicaTributacoes(db, cdproduto, dados, total);

                            if (valores != null) {
                                atualizarTributos.setEditTextVlIPITotal(valores[4].setScale(2, BigDecimal.ROUND_UP).toString());
                                atualizarTributos.setEditTextVlICMSSTTotal(valores[3].setScale(2, BigDecimal.ROUND_UP).toString());
                                // This replaces the value with taxes written earlier from
                                // MNVENDATRIBUTADO.
                                atualizarTributos.setEditTextVlTotalComImpostos(valores[0].setScale(2, BigDecimal.ROUND_UP).toString());
                            }
                        }
                    }

                    // The unit ICMS-ST figure is computed separately from the unit price without
                    // tax, so it is shown even when the quantity is empty.
                    if (unitverdaSemImposto != null) {
                        if (unitverdaSemImposto.compareTo(BigDecimal.ZERO) > 0) {
                            BigDecimal[] valores = calc.aplicaTributacoes(db, cdproduto, dados, unitverdaSemImposto);

                            if (valores != null) {
                                atualizarTributos.setEditTextVlICMSSTUnit(valores[3].setScale(2, BigDecimal.ROUND_UP).toString());
                            }
                        }
                    }
                }
            }
        }

        // Product code -1 skips this step. It runs after the total was computed, so the total
        // above used the price text read at the start of the call.
        if (cdproduto != -1) {
            if (aplicarAjusteDaSubTabelaDePreco)
                calcularValorTabPreco(db, cdproduto);
        }

    }

    /**
     * Este metodo ira alterar o campo do valor da fracao, fornecendo o valor para cada UN de um produto
     *
     * @param db         Conexão com o banco.
     * @param cdProduto  Codigo do produto.
     * @param valorUnit  Valor do produto.
     * @param abreviacao Flag que indica se ira abreviar o texto.
     * @throws Exception Exceção em caso de falha na consulta ao banco.
     */
    public void calcularValorFracaoProduto(DataBaseManager db, int cdProduto, double valorUnit, boolean abreviacao) throws Exception {
        Cursor cursor = null;
        SQLiteDatabase dba = db.getReadableDatabase();

        try {
            dba.beginTransaction();

            if (cdProduto != -1) {
                String[] columns = new String[]{Produto.QTUNIDEMB};
                cursor = dba.query(Produto.TABELA,
                        columns,
                        Produto.CODIGO + "=" + cdProduto,
                        null, null, null, null);

                if (cursor.getCount() != 0) {
                    int qtunidemb;

                    cursor.moveToFirst();

                    qtunidemb = cursor.getInt(0);

                    String valorVendaTxt = String.format("%.3f", valorUnit / (qtunidemb == 0 ? 1 : qtunidemb));

                    if (calculaItensDoPedidoListener != null) {
                        if (abreviacao) {
                            calculaItensDoPedidoListener.setEditTextValorFracao("Vl Frac: " + valorVendaTxt);

                        } else {
                            calculaItensDoPedidoListener.setEditTextValorFracao("Valor Fração: " + valorVendaTxt);
                        }
                    }
                }
            }

            dba.setTransactionSuccessful();

        } catch (Exception e) {
            // Failures are rethrown after the finally block closes the cursor and ends the
            // transaction.
            throw e;

        } finally {
            db.closeCursor(cursor);
            db.endTransaction(dba);
        }
    }

    /**
     * Tries sources in order and returns the first non-empty result: sub-tables of tables that
     * list the product or have restriction flag 2, then the seller's table, then the client's
     * table, then every active sub-table. Only tables whose start and end bracket now, or are both
     * null or both 0, count. Keys read "code - id", values the code, ordered by id. Returns null
     * when nothing matches.
     */
    public static Map<String, Integer> getSubTabelasPreco(DataBaseManager db, int cdproduto, int cdtabelaCliente,
                                                          int cdTabelaVendedor) throws Exception {
        Map<String, Integer> map = null;

        SQLiteDatabase dba = db.getReadableDatabase();
        Cursor cursor = null;
        Cursor cursorQuandoTabelaDoVendedorEscupir0itensRetornaNaTabelaDoCliente = null;

        final String alias = "PS";
        final String aliasTabela = "P";

        try {
            dba.beginTransaction();

            // Current time in milliseconds, compared directly with DTINICIO and DTFINAL in the
            // SQL.
            String system = String.valueOf(System.currentTimeMillis());

            if (cdproduto != -1) {
                cursor = dba.query(TabPrecoSub.TABELA + " " + alias + " " +
                                "INNER JOIN " + TabPreco.TABELA + " " + aliasTabela + " " +
                                "on " + alias + "." + TabPrecoSub.CDTABELA + "=" + aliasTabela + "." + TabPreco.CODIGO
                        , new String[]{
                                alias + "." + TabPrecoSub.CODIGO,
                                alias + "." + TabPrecoSub.IDTABELA
                        },
                        "((" + aliasTabela + "." + TabPreco.DTINICIO + " <= " + system + " AND " +
                                aliasTabela + "." + TabPreco.DTFINAL + " >= " + system + ") " +
                                "OR (" + aliasTabela + "." + TabPreco.DTINICIO + " IS NULL AND " + aliasTabela + "." + TabPreco.DTFINAL + " IS NULL) " +
                                "OR (" + aliasTabela + "." + TabPreco.DTINICIO + " = 0 AND " + aliasTabela + "." + TabPreco.DTFINAL + " = 0)" +
                                ") AND " +
                                alias + "." + TabPrecoSub.ATIVO + "=1 AND " +
                                "((" + aliasTabela + "." + TabPreco.CODIGO + " IN " +
                                "(SELECT " + TabPrecoProd.CDTABELA + " FROM " + TabPrecoProd.TABELA + " WHERE " +
                                TabPrecoProd.CDPRODUTO + " = " + String.valueOf(cdproduto) + "))" +
                                " OR " + aliasTabela + "." + TabPreco.FGRESTRITOTABELA + "=2)",

                        null, null, null, "2");

                // The transaction is marked successful before returning; the finally block still
                // closes the cursor and ends it.
                if (cursor.getCount() != 0) {
                    map = new LinkedHashMap<String, Integer>();

                    cursor.moveToFirst();

                    do {
                        int cd = cursor.getInt(0);
                        String id = cursor.getString(1);

                        map.put(String.valueOf(cd) + " - " + id, cd);

                    } while (cursor.moveToNext());

                    dba.setTransactionSuccessful();
                    return map;
                }

                // The product query found nothing, so its cursor is closed and cleared before the
                // fallbacks run in the same transaction.
                db.closeCursor(cursor);
                cursor = null;
            }

            // -1 skips a source, and a null or empty result moves on to the next one.
            if (cdTabelaVendedor != -1) {
                Map<String, Integer> mapTabelaVendedor = getSubTabPrecoVendorOuCliente(dba, system, cdTabelaVendedor);

                if (mapTabelaVendedor != null) {
                    if (!mapTabelaVendedor.isEmpty()) {
                        return mapTabelaVendedor;
                    }
                }
            }

            if (cdtabelaCliente != -1) {
                Map<String, Integer> mapTabelaDoCliente = getSubTabPrecoVendorOuCliente(dba, system, cdtabelaCliente);

                if (mapTabelaDoCliente != null) {
                    if (!mapTabelaDoCliente.isEmpty()) {
                        return mapTabelaDoCliente;
                    }
                }


            }

            // Last fallback: every active sub-table of a current table, with no product, seller or
            // client filter.
            cursorQuandoTabelaDoVendedorEscupir0itensRetornaNaTabelaDoCliente = dba.query(TabPrecoSub.TABELA + " " + alias + " " +
                            "INNER JOIN " + TabPreco.TABELA + " " + aliasTabela + " " +
                            "on " + alias + "." + TabPrecoSub.CDTABELA + "=" + aliasTabela + "." + TabPreco.CODIGO
                    , new String[]{
                            alias + "." + TabPrecoSub.CODIGO,
                            alias + "." + TabPrecoSub.IDTABELA,
                            aliasTabela + "." + TabPreco.NOME
                    },
                    "((" + aliasTabela + "." + TabPreco.DTINICIO + " <= " + system + " AND " +
                            aliasTabela + "." + TabPreco.DTFINAL + " >= " + system + ") " +
                            "OR (" + aliasTabela + "." + TabPreco.DTINICIO + " IS NULL AND " + aliasTabela + "." + TabPreco.DTFINAL + " IS NULL) " +
                            "OR (" + aliasTabela + "." + TabPreco.DTINICIO + " = 0 AND " + aliasTabela + "." + TabPreco.DTFINAL + " = 0)" +
                            ") AND " +
                            alias + "." + TabPrecoSub.ATIVO + "=1",

                    null, null, null, "2");

            if (cursorQuandoTabelaDoVendedorEscupir0itensRetornaNaTabelaDoCliente.getCount() != 0) {
                map = new LinkedHashMap<String, Integer>();

                cursorQuandoTabelaDoVendedorEscupir0itensRetornaNaTabelaDoCliente.moveToFirst();

                do {
                    int cd = cursorQuandoTabelaDoVendedorEscupir0itensRetornaNaTabelaDoCliente.getInt(0);
                    String id = cursorQuandoTabelaDoVendedorEscupir0itensRetornaNaTabelaDoCliente.getString(1);
                    map.put(String.valueOf(cd) + " - " + id, cd);

                } while (cursorQuandoTabelaDoVendedorEscupir0itensRetornaNaTabelaDoCliente.moveToNext());
            }

            // map is still null here when even the last fallback returned no rows.
            dba.setTransactionSuccessful();

        } catch (Exception e) {
            throw e;

        } finally {
            db.closeCursor(cursor);
            db.closeCursor(cursorQuandoTabelaDoVendedorEscupir0itensRetornaNaTabelaDoCliente);
            db.endTransaction(dba);
        }

        return map;
    }

    /**
     * Runs inside the caller's transaction and marks it successful when rows are found. Returns
     * null when the table has no active current sub-table. The cursor is closed through the shared
     * DataBaseManager instance, not the caller's db.
     */
    private static Map<String, Integer> getSubTabPrecoVendorOuCliente(SQLiteDatabase dba, String system, int cdTabPrecoVendedor) {
        final String alias = "PS";
        final String aliasTabela = "P";

        Cursor cursor = null;
        Map<String, Integer> map = null;

        try {
            cursor = dba.query(TabPrecoSub.TABELA + " " + alias + " " +
                            "INNER JOIN " + TabPreco.TABELA + " " + aliasTabela + " " +
                            "on " + alias + "." + TabPrecoSub.CDTABELA + "=" + aliasTabela + "." + TabPreco.CODIGO
                    , new String[]{
                            alias + "." + TabPrecoSub.CODIGO,
                            alias + "." + TabPrecoSub.IDTABELA
                    },
                    "((" + aliasTabela + "." + TabPreco.DTINICIO + " <= " + system + " AND " +
                            aliasTabela + "." + TabPreco.DTFINAL + " >= " + system + ") " +
                            "OR (" + aliasTabela + "." + TabPreco.DTINICIO + " IS NULL AND " + aliasTabela + "." + TabPreco.DTFINAL + " IS NULL) " +
                            "OR (" + aliasTabela + "." + TabPreco.DTINICIO + " = 0 AND " + aliasTabela + "." + TabPreco.DTFINAL + " = 0)" +
                            ") AND " +
                            alias + "." + TabPrecoSub.ATIVO + "=1" +
                            " AND " +
                            aliasTabela + "." + TabPreco.CODIGO + " = " + String.valueOf(cdTabPrecoVendedor),
                    null, null, null, "2");

            if (cursor.getCount() != 0) {
                map = new LinkedHashMap<String, Integer>();

                cursor.moveToFirst();

                do {
                    int cd = cursor.getInt(0);
                    String id = String.valueOf(cd) + " - " + cursor.getString(1);

                    map.put(id, cd);

                } while (cursor.moveToNext());

                dba.setTransactionSuccessful();
                return map;
            }

        } catch (Exception e) {
            throw e;

        } finally {
            DataBaseManager.getDb().closeCursor(cursor);
        }

        return null;
    }

    /**
     * Position 0 of the list is a blank entry, so position 0 means no sub-table. Each kept entry
     * is stored under its running number plus label: the first "5 - A" is stored as "15 - A"
     * mapped to 5. A label already in the list gets its code prefixed again.
     */
    private void getALLSubTabPreco(DataBaseManager db, int cdproduto) {
        tabprecoList = new ArrayList<CharSequence>();
        tabprecoCod = new HashMap<String, Integer>();

        try {
            Map<String, Integer> map = getSubTabelasPreco(db, cdproduto, calc.getCdtabelaCliente(),
                    calc.getCdtabelaVendedor());

            if (map != null) {
                tabprecoList.add(" ");

                Set<String> key = map.keySet();
                Iterator<String> itKey = key.iterator();
                String keyText;
                String keyName;
                int codigo = 1;
                int cod;

                while (itKey.hasNext()) {
                    keyText = itKey.next();
                    cod = map.get(keyText);
                    keyName = keyText;
                    boolean add = true;

                    if (tabprecoList.contains(keyName)) {
                        keyName = String.valueOf(cod) + " - " + keyText;
                    }

                    // With a payment condition set, entries whose code differs from cdTabPrecoSub
                    // are dropped without advancing the counter.
                    if (cdCondicaoPgtoSelecionado != null) {
                        if (cdTabPrecoSub.intValue() != cod) {
                            add = false;
                        }
                    }

                    if (add) {
                        tabprecoList.add(keyName);
                        tabprecoCod.put(String.valueOf(codigo) + keyName, cod);
                        codigo++;
                    }
                }

                ArrayAdapter<CharSequence> myAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_dropdown_item, tabprecoList);
                spinnerSubTabelaPreco.setAdapter(myAdapter);
            } else {
                spinnerSubTabelaPreco.setEnabled(false);
                if (calculaItensDoPedidoListener != null) {

                    calculaItensDoPedidoListener.setEnableSpinnerSubTabelaPreco(false);
                }
            }

        } catch (Exception e) {
            // On failure the list gets its blank entry but no adapter is installed, the spinner is
            // disabled and an alert is shown.
            Log.e(TAG, e.getMessage(), e);

            tabprecoList.add(" ");

            spinnerSubTabelaPreco.setEnabled(false);

            if (calculaItensDoPedidoListener != null) {
                calculaItensDoPedidoListener.setEnableSpinnerSubTabelaPreco(false);
            }

            alertMenssage("Erro:", "Não foi possível obter os itens da subtabela de preço");
        }
    }

    /**
     * Returns normally when the sale may go on and throws an Exception carrying the user message
     * when it must not; milder cases show an alert and continue. It only acts when the system
     * setting fgutilizartabpreco is 1. Checks run in order: maximum quantity, seller, sub-table,
     * fixed client price, base price, flex mode, ideal sub-table, then role-based minimums.
     */
    public void verificaCompraProduto(DataBaseManager db, Integer cdproduto, Integer cdPedido, Integer cdempresa) throws Exception {
        AdmData admData = new AdmData();
        admData.loadPropertiesSystem(db);

        boolean confguracoes = admData.getFgutilizartabpreco() == 1;

        if (confguracoes == false) return;


        // Role code from the fgVendedorFuncao system property, defaulting to the seller role.
        int fg_funcao = UtilsValues.getIntegerValue(System.getProperty("fgVendedorFuncao"), Vendedor.FGFUNCAO_VENDEDOR);

        SQLiteDatabase dba = db.getReadableDatabase();

        // Empty price or quantity text makes Double.valueOf throw NumberFormatException, which
        // reaches the caller.
        Double vlPedidoPro = Double.valueOf(calculaItensDoPedidoListener.getEditTextVlUnitarioVenda());
        Double qtSolicitada = Double.valueOf(calculaItensDoPedidoListener.getEditTextQt().getText().toString());

        Map<String, BigDecimal> dados = calc.getProdutoValues(db, cdproduto);
        Double mnminimovendasemaut = dados.get(Calculo.MNVENDASEMAUT).doubleValue();
        Double mnminimovendacomaut = calc.getProdutoValues(db, cdproduto).get(Calculo.MNVENDACOMAUT).doubleValue();

        int qtMaxVendaProduto = 0;

        Produto prodAux = new Produto();
        boolean isProdAux = prodAux.findById(cdproduto);
        if (!isProdAux) {
            throw new Exception(String.format("Produto com código \"%d\" não encontrado", cdproduto));
        }

        qtMaxVendaProduto = prodAux.getQtMaxVenda();
        String nomeProdAux = prodAux.getNome();

        // A maximum of 0 means no limit; with a maximum of 10, asking for 12 throws.
        if (qtMaxVendaProduto != 0) {
            if (qtSolicitada > qtMaxVendaProduto) {
                throw new Exception(String.format("Quantidade máximo do produto '%s' por pedido é %d", nomeProdAux, qtMaxVendaProduto));
            }
        }

        Vendedor vendedor = new Vendedor();
        // The logged-in seller from the codVendedorLogado property wins; 0 falls back to the
        // seller held by calc.
        Integer cod_vendedor_logado = Integer.parseInt(System.getProperty("codVendedorLogado", "0"));
        Integer cod_vendedor = cod_vendedor_logado == 0 ? calc.getCdvendedor() : cod_vendedor_logado;
        boolean isVendedor = vendedor.findById(cod_vendedor);
        if (isVendedor == false) {
            throw new Exception("Vendedor não encontrado no banco de dados");
        }

        Double percMaxDesc = vendedor.getPercMaxDescItem();
        // Comes from the spinner when present, else from the cdtabelasub field; it must exist
        // because its parent table drives the base price.
        int cdsubtabela = getCdtabelasub();

        TabPrecoSub tbSub = new TabPrecoSub();
        if (!tbSub.findById(cdsubtabela)) {
            throw new Exception(String.format("Sub Tabela de preço de código \"%d\" não encontrada", cdsubtabela));
        }

        int cdtabelapreco = tbSub.getCdtabela();

        Integer cdClienteDoPedido = null;
        boolean pedidoComCliente = false;

        // Client and company are taken from the order only when it has a client; a company passed
        // in is kept.
        Pedido pedido = new Pedido();
        if (pedido.findById(cdPedido)) {
            if (Utils.checkContentValues(pedido.getAsContentValues(), Pedido.CDCLIENTE)) {
                pedidoComCliente = true;
                cdClienteDoPedido = pedido.getCdCliente();

                if (cdempresa == null) {
                    cdempresa = pedido.getCdEmpresa();
                }
            }
        }

        // A positive fixed client price ends the check here: a lower unit price throws unless the
        // user is a director, who only sees an alert; an equal or higher price returns with no
        // further checks. Example: fixed 15.00 and price 14.50 throw for a seller.
        if (pedidoComCliente) {
            dba.beginTransaction();

            Cursor c = dba.query(String.format("%s T", MargemCliente.TABELA),
                    new String[]{
                            String.format("T.%s", MargemCliente.MNCALCULADO)
                    },
                    String.format("T.%s = %d AND T.%s = %d AND T.%s = %d",
                            MargemCliente.CDCLIENTE,
                            cdClienteDoPedido,
                            MargemCliente.CDPRODUTO,
                            cdproduto,
                            MargemCliente.CDEMPRESA,
                            cdempresa),
                    null, null, null, null);

            dba.endTransaction();

            if (c.getCount() > 0) {
                c.moveToFirst();

                if (c.getDouble(0) > 0) {
                    Double mnMarg = c.getDouble(0);
                    String tableName = MargemCliente.TABELA;

                    String mensagemErro = String.format("Não é permitido alterar o valor unitário, produto com preço fixo no cliente R$%.2f", mnMarg);
                    String mensagemAlerta = String.format("Atenção, produto com preço fixo no cliente R$%.2f", mnMarg);

                    if (vlPedidoPro < mnMarg) {
                        if (fg_funcao != Vendedor.FGFUNCAO_DIRETOR) {
                            throw new Exception(mensagemErro);
                        }

                        br.com.zenvatec.androidtools.utils.Utils.alert(context, mensagemAlerta);
                        return;
                    }

                    // retorna, pois encontrou uma margem de cliente para este produto, e não deve continuar verificando os demais itens.
                    return;
                }
            }
        }

        // Base price comes from the parent table's product price; when missing or not positive,
        // the product cost record for the company is used; when both are missing the sale is
        // refused.
        dba.beginTransaction();
        Cursor cursor = dba.query(String.format("%s T", TabPrecoProd.TABELA),
                new String[]{
                        String.format("T.%s", TabPrecoProd.MNPRODUTO)
                },
                String.format("T.%s = %d AND T.%s = %d", TabPrecoProd.CDTABELA, cdtabelapreco, TabPrecoProd.CDPRODUTO, cdproduto),
                null, null, null, null);

        dba.endTransaction();

        Double vlBaseAjuste = null;
        String vlBaseOrigem = null;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (cursor.getDouble(0) > 0) {
                vlBaseOrigem = TabPrecoProd.TABELA;
                vlBaseAjuste = cursor.getDouble(0);
            }
        }

        if (vlBaseAjuste == null || vlBaseAjuste == 0) {
            dba.beginTransaction();
            cursor = dba.query(String.format("%s T", ProdCustoDesp.TABELA),
                    new String[]{
                            String.format("T.%s", ProdCustoDesp.MNVENDA)
                    },
                    String.format("T.%s = %d AND T.%s = %d", ProdCustoDesp.CDPRODUTO, cdproduto, ProdCustoDesp.CDEMPRESA, cdempresa),
                    null, null, null, null);

            dba.endTransaction();

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getDouble(0) > 0) {
                    vlBaseOrigem = ProdCustoDesp.TABELA;
                    vlBaseAjuste = cursor.getDouble(0);
                }
            }
        }

        if (vlBaseAjuste == null || vlBaseAjuste == 0) {
            throw new Exception("Não é possível efetuar a venda, produto sem valor unitário base cadastrado");
        }

        // In flex mode the check stops after confirming a base price exists.
        if (calc.getFgusaflex() == 1) {
            return;
        }

        List<TabPrecoSub.TabPrecoItem> listTabs = new ArrayList<TabPrecoSub.TabPrecoItem>();

        dba.beginTransaction();

        String system = String.valueOf(System.currentTimeMillis());

        final String alias = "PS";
        final String aliasTabela = "P";

        // Loads every active, current sub-table of the same parent table with its percentage, so
        // the best one for the typed price can be chosen.
        cursor = dba.query(TabPrecoSub.TABELA + " " + alias + " " +
                        "INNER JOIN " + TabPreco.TABELA + " " + aliasTabela + " " +
                        "on " + alias + "." + TabPrecoSub.CDTABELA + "=" + aliasTabela + "." + TabPreco.CODIGO
                , new String[]{
                        alias + "." + TabPrecoSub.CODIGO,
                        alias + "." + TabPrecoSub.IDTABELA,
                        String.format("%s.%s", alias, TabPrecoSub.VLPERCENTUAL),
                        String.format("%s.%s", alias, TabPrecoSub.CDTABELA)
                },
                "((" + aliasTabela + "." + TabPreco.DTINICIO + " <= " + system + " AND " +
                        aliasTabela + "." + TabPreco.DTFINAL + " >= " + system + ") " +
                        "OR (" + aliasTabela + "." + TabPreco.DTINICIO + " IS NULL AND " + aliasTabela + "." + TabPreco.DTFINAL + " IS NULL) " +
                        "OR (" + aliasTabela + "." + TabPreco.DTINICIO + " = 0 AND " + aliasTabela + "." + TabPreco.DTFINAL + " = 0)" +
                        ") AND " +
                        alias + "." + TabPrecoSub.ATIVO + "=1" +
                        " AND " +
                        String.format("%s.%s=%d", aliasTabela, TabPrecoSub.CDTABELA, cdtabelapreco),
                null, null, null, "2");

        dba.endTransaction();

        int size = cursor.getCount();

        TabPrecoSub.TabPrecoItem piLow = null;
        TabPrecoSub.TabPrecoItem tabPrecoItem = null;

        if (size != 0) {
            cursor.moveToFirst();

            do {
                int cd = cursor.getInt(0);
                String id = cursor.getString(1);
                Double vlVol = cursor.getDouble(2);

                Integer posicaoSpinner = null;
                int posicao = 0;

                try {
                    // Walks spinner labels until one starts with the code. Running past the last
                    // item, or a missing spinner, throws inside the try; posicaoSpinner stays null
                    // and the method throws.
                    while (!((String) spinnerSubTabelaPreco.getItemAtPosition(posicao)).startsWith(String.format("%d", cd))) {
                        posicao++;
                    }

                    posicaoSpinner = posicao;
                } catch (Exception e) {
                    // itens do spinner terminaram sem encontrar a tabela
                }

                if (posicaoSpinner == null) {
                    throw new Exception(String.format("Tabela de preço de código \"%d\" não encontrada no spinner", posicaoSpinner));
                }

                TabPrecoSub.TabPrecoItem novoItem = new TabPrecoSub.TabPrecoItem(cd, id, posicaoSpinner, vlVol);

                listTabs.add(novoItem);
            } while (cursor.moveToNext());

            db.closeCursor(cursor);
            cursor = null;

            // Highest percentage first, so the loop below picks the highest price tier the typed
            // price still reaches.
            Collections.sort(listTabs, new Comparator<TabPrecoSub.TabPrecoItem>() {
                @Override
                public int compare(TabPrecoSub.TabPrecoItem tabPrecoItem, TabPrecoSub.TabPrecoItem tabPrecoItem2) {
                    return (int) (tabPrecoItem2.percentual - tabPrecoItem.percentual);
                }
            });

            int pos = 0;

            // The first tier whose price base × percentage / 100 is at or below the typed price is
            // selected, with an alert when the spinner shows another one. Example: base 20.00 with
            // 100, 90 and 80 percent; a price of 18.50 fails 20.00 and picks 90 percent (18.00).
            for (; pos < listTabs.size(); pos++) {
                Double mnvendasemdescitem = listTabs.get(pos).percentual;

                Double vlvendasemdescitem = new BigDecimal(vlBaseAjuste)
                        .multiply(new BigDecimal(mnvendasemdescitem))
                        .divide(new BigDecimal(100))
                        .setScale(2, BigDecimal.ROUND_HALF_EVEN)
                        .doubleValue();

                if (vlPedidoPro >= vlvendasemdescitem) {
                    tabPrecoItem = listTabs.get(pos);

                    if (spinnerSubTabelaPreco.getSelectedItemPosition() != tabPrecoItem.index) {
                        br.com.zenvatec.androidtools.utils.Utils.alert(context, String.format("A tabela de preço ideal é: %s", tabPrecoItem.id));
                    }

                    setCdtabelasub(tabPrecoItem.cd);
                    break;
                }
            }

            // After sorting, the last item has the lowest percentage; it is selected when no tier
            // matched, leaving tabPrecoItem null.
            piLow = listTabs.get(listTabs.size() - 1);

            if (tabPrecoItem == null) {
                setCdtabelasub(piLow.cd);
            }
        }

        // Directors only get warnings: below the minimum without authorization when one exists,
        // otherwise below half the base. Example: base 20.00 and price 9.00 give 0.45, which
        // warns.
        if (fg_funcao == Vendedor.FGFUNCAO_DIRETOR) {
            if (mnminimovendasemaut != 0d) {
                if (vlPedidoPro < mnminimovendasemaut) {
                    br.com.zenvatec.androidtools.utils.Utils.alert(context, String.format("#1 Atenção, valor unitário R$%.2f é menor que valor mínimo de venda sem autorização R$%.2f", vlPedidoPro, mnminimovendasemaut));
                }

            } else {
                double percUnit = vlPedidoPro / vlBaseAjuste;

                if (percUnit < 0.5) {
                    br.com.zenvatec.androidtools.utils.Utils.alert(context, "#2 Atenção, valor unitário é menor que 50% do valor base de venda");
                }
            }

        } else if (fg_funcao == Vendedor.FGFUNCAO_GERENTE ||
                fg_funcao == Vendedor.FGFUNCAO_SUPERVISOR) {
            // Managers and supervisors use the minimum with authorization, else the one without,
            // else base × percMaxDesc / 100; a lower price throws. Example: base 20.00 and
            // percMaxDesc 90 give 18.00.
            Double mnvendaTabTruncado = null;

            if (mnminimovendacomaut != 0d) {
                mnvendaTabTruncado = mnminimovendacomaut;

            } else if (mnminimovendasemaut != 0d) {
                mnvendaTabTruncado = mnminimovendasemaut;

            } else {
                mnvendaTabTruncado = vlBaseAjuste * (percMaxDesc / 100);
            }

            if (mnvendaTabTruncado != 0d) {
                if (vlPedidoPro < mnvendaTabTruncado) {
                    throw new Exception(String.format("#3 Valor unitário R$%.2f é menor que valor mínimo de venda R$%.2f", vlPedidoPro, mnvendaTabTruncado));
                }

            } else {
                // With no minimum at all, only a warning is shown: below 85 percent of base for
                // supervisors, below 70 percent for managers.
                String mensagem;
                Double percentual;

                if (fg_funcao == Vendedor.FGFUNCAO_SUPERVISOR) {
                    percentual = 0.85;
                    mensagem = "#4 Atenção, valor unitário é menor que 85% do valor base de venda";

                } else {
                    percentual = 0.7;
                    mensagem = "#5 Atenção, valor unitário é menor que 70% do valor base de venda";

                }

                double percUnit = vlPedidoPro / vlBaseAjuste;
                if (percUnit < percentual) {
                    br.com.zenvatec.androidtools.utils.Utils.alert(context, mensagem);
                }
            }

        } else if (fg_funcao == Vendedor.FGFUNCAO_VENDEDOR) {
            // Sellers are blocked below the minimum without authorization when one exists;
            // otherwise a price under every tier is refused.
            if (mnminimovendasemaut != 0d) {
                if (vlPedidoPro < mnminimovendasemaut) {
                    throw new Exception(String.format("#6 Valor unitário R$%.2f é menor que valor mínimo de venda R$%.2f", vlPedidoPro, mnminimovendasemaut));
                }

            } else if (confguracoes) {
                // Without any current sub-table there is no minimum to show.
                if (tabPrecoItem == null && piLow == null) {
                    throw new Exception(String.format("#7 Valor de venda %.2f não autorizado de acordo com as tabelas de preço", vlPedidoPro));
                }
                // The message gives the lowest tier's price: base 20.00 at 80 percent shows 16.00.
                if (tabPrecoItem == null) {
                    throw new Exception(String.format("#7 Valor de venda %.2f não autorizado de acordo com as tabelas de preço\n" +
                                    "Valor mínimo para venda R$%.2f",
                            vlPedidoPro, (vlBaseAjuste * piLow.percentual / 100)));
                }

            } else {
                Double mnvendaTabTruncado = vlBaseAjuste * (percMaxDesc / 100);

                if (percMaxDesc == 0d) {
                    throw new Exception("#8 Não utiliza tabela de preço e alguns campos não foram cadastrados\n" +
                            "Valor de venda sem autorização não cadastrado\n" +
                            "Valor de máximo desconto item não cadastrado\n");
                }

                if (vlPedidoPro < mnvendaTabTruncado) {
                    throw new Exception(String.format("#9 Valor de venda R$%.2f é menor que valor mínimo de venda R$%.2f", vlPedidoPro, mnvendaTabTruncado));
                }
            }

        } else {
            // Any other role code is refused.
            throw new Exception(String.format("#10 Verificação de compra para usuário FGFUNCAO = %d não está implementada", fg_funcao));
        }
    }

    /**
     * Reads the code behind the spinner selection when both spinner and label map exist; otherwise
     * returns the stored field, 0 until set.
     */
    public int getCdtabelasub() {
        if (spinnerSubTabelaPreco != null && tabprecoCod != null) {
            return Utils.getCodItemSpinnerSelected(spinnerSubTabelaPreco, tabprecoCod);
        }

        return cdtabelasub;
    }

    /**
     * Moves the spinner to the entry with this code when both exist; otherwise only the field is
     * updated.
     */
    public void setCdtabelasub(int cdtabprecosub) {
        if (spinnerSubTabelaPreco != null && tabprecoCod != null) {
            Utils.getSetSelectionSpinner(spinnerSubTabelaPreco, tabprecoCod, cdtabprecosub);
        } else {
            cdtabelasub = cdtabprecosub;
        }
    }

    /**
     * Failures are logged and leave cdvendedorAprovouFgfuncao null.
     */
    private void getFgfuncaoVendedor(DataBaseManager db) {
        Cursor cursor = null;
        SQLiteDatabase dba = null;

        try {
            dba = db.getReadableDatabase();
            dba.beginTransaction();

            cursor = dba.query(Vendedor.TABELA,
                    new String[]{
                            Vendedor.CODIGO,
                            Vendedor.FGFUNCAO
                    },
                    Vendedor.ATIVO + "=1",
                    null, null, null, null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();

                cdvendedorAprovouFgfuncao = new HashMap<Integer, Integer>();

                do {
                    cdvendedorAprovouFgfuncao.put(cursor.getInt(0), cursor.getInt(1));

                } while (cursor.moveToNext());
            }

            dba.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);

        } finally {
            db.closeCursor(cursor);
            db.endTransaction(dba);
        }

    }

    /***
     * Valida quantidade, estoque, preço e descontos do item usando a subtabela selecionada no spinner.
     */
    public boolean checkDescontos(DataBaseManager db,
                                  PedidoProd pedido_produto,
                                  int cdproduto,
                                  boolean sistema_solicitar_desconto,
                                  boolean possui_tabela_preco,
                                  int fgprontaentrega,
                                  BigDecimal qtestoque,
                                  boolean controlaEstoque,
                                  boolean bloqueioVendaSemEstoque,
                                  int fgproceerp) {
        // Uses the code behind the current spinner selection, so this form needs both the spinner
        // and the label map built at construction.
        return checkDescontos(db,
                pedido_produto,
                cdproduto,
                sistema_solicitar_desconto,
                possui_tabela_preco,
                fgprontaentrega,
                qtestoque,
                Utils.getCodItemSpinnerSelected(spinnerSubTabelaPreco, tabprecoCod),
                controlaEstoque,
                bloqueioVendaSemEstoque,
                fgproceerp);
    }

    /***
     * Valida quantidade, estoque, preço e descontos do item e preenche o {@link PedidoProd}.
     */
    public boolean checkDescontos(DataBaseManager db,
                                  PedidoProd pedido_produto,
                                  int cdproduto,
                                  boolean sistema_solicitar_desconto,
                                  boolean possui_tabela_preco,
                                  int fgprontaentrega,
                                  BigDecimal qtestoque,
                                  int cdsubtab_precoproduto,
                                  boolean controlaEstoque,
                                  boolean bloqueioVendaSemEstoque,
                                  int fgproceerp) {

        // Returns false after showing an alert for any rejection, true after filling
        // pedido_produto with quantity, cost, original and final unit price, discount, sub-table,
        // flex base and unit. The flex branch can also book a debit or credit through calc before
        // returning.
        int funcao = UtilsValues.getIntegerValue(System.getProperty("fgVendedorFuncao"),
                Vendedor.FGFUNCAO_VENDEDOR);

        calculaItensDoPedidoListener.setEnableSpinnerSubTabelaPreco(true);

        if (spinnerSubTabelaPreco != null) {
            spinnerSubTabelaPreco.setEnabled(true);
        }

        pedido_produto.setCdproduto(cdproduto);

        EditText editTextQt = calculaItensDoPedidoListener.getEditTextQt();
        // Without a quantity field the text "0" is used, which is rejected as not positive. Valid
        // quantities keep four decimals cut down: 2.56789 becomes 2.5678.
        String strQt = editTextQt != null ? editTextQt.getText().toString() : "0";
        BigDecimal dqt = BigDecimal.ONE;

        try {
            dqt = new BigDecimal(strQt);

            if (BigDecimal.ZERO.compareTo(dqt) >= 0) {
                alertMenssage("Alerta:", "Informe uma quatidade maior para este item.");
                return false;
            }

            pedido_produto.setQtvenda(dqt.setScale(4, BigDecimal.ROUND_DOWN).doubleValue());

        } catch (Exception e) {
            alertMenssage("Erro:", "Quantidade inválida!");
            Log.w(TAG, "Quantidade inválida!");
            return false;
        }

        // Stock is checked only when blocking is on, for seller-level roles or fgproceerp up to 1,
        // with ready-delivery flag 0 or 2 and a known stock. Example: stock 3 and quantity 5
        // reject as insufficient; stock 0 rejects as no stock.
        if (bloqueioVendaSemEstoque && (funcao <= Vendedor.FGFUNCAO_VENDEDOR || fgproceerp <= 1)) {
            if (fgprontaentrega == 2 || fgprontaentrega == 0) {
                if (qtestoque != null) {
                    if (qtestoque.compareTo(dqt) < 0) {
                        if (qtestoque.compareTo(BigDecimal.ZERO) <= 0) {
                            alertMenssage("Alerta:", "Produto sem estoque.");
                        } else {
                            alertMenssage("Alerta:", "Não ha quantidade de produtos suficiente em estoque.");
                        }

                        return false;
                    }
                }
            }
        }

        String textUnitVenda = calculaItensDoPedidoListener.getEditTextVlUnitarioVenda();

        BigDecimal mnsaldopco = BigDecimal.ZERO;

        // Only empty text or a lone dot get this alert; other non-numeric text makes new
        // BigDecimal throw NumberFormatException to the caller.
        if (textUnitVenda == null || textUnitVenda.isEmpty() || ".".equals(textUnitVenda.trim())) {
            alertMenssage("Alerta:", "Informe um preço para este produto.");
            return false;
        }

        // Price is cut to two decimals (10.999 becomes 10.99); zero or negative is rejected.
        BigDecimal mnunit = new BigDecimal(textUnitVenda).setScale(2, BigDecimal.ROUND_DOWN);

        if ((BigDecimal.ZERO.compareTo(mnunit) != -1)) {
            alertMenssage("Alerta:", "Um preço deve ser informado para este produto.");
            return false;
        }

        // When the product has no cost, its sale value is stored as the cost.
        BigDecimal mncusto = calc.getProdutoValues(db, cdproduto).get(Calculo.MNCUSTO);
        if (mncusto.compareTo(BigDecimal.ZERO) == 0) {
            pedido_produto.setMncusto(calc.getProdutoValues(db, cdproduto).get(Calculo.MNVENDA).doubleValue());
        } else {
            pedido_produto.setMncusto(mncusto.doubleValue());
        }

        // Table rules are skipped for prices from a client margin and for higher roles with
        // fgproceerp above 1.
        if (calc.getOrigemPrecoProd(cdproduto) != Calculo.MARGEM_CLIENTE &&
                (funcao <= Vendedor.FGFUNCAO_VENDEDOR || fgproceerp <= 1)) {

            if (possui_tabela_preco && cdsubtab_precoproduto <= 0) {
                alertMenssage("Alerta:", "A Tabela de Preço é de uso obrigatório.");
                return false;
            }

            // TABELA DE PREÇO

            BigDecimal volMinVenda = limiteMinVendaDaSubTabelaPrecoAtingido(dqt, cdsubtab_precoproduto);

            // Example: a minimum of 6 gives the message with "6 itens" and the product name.
            if (volMinVenda != null) {
                alertMenssage("Alerta:", "Esta Tabela de Preço requer um minimo de "
                        + volMinVenda.toString() +
                        (volMinVenda.compareTo(BigDecimal.ONE) > 0 ? " itens " : " item ") +
                        " para o produto " + getProdutoNome(db, cdproduto) + ".");

                return false;
            }
        }

        BigDecimal mnvendaunitprodBx = calc.getMnunitvendaorig(db, cdproduto, cdsubtab_precoproduto);
        pedido_produto.setMnunitvendaorig(mnvendaunitprodBx.setScale(2, BigDecimal.ROUND_UP).doubleValue());

        // A promotional match only matters when the typed price is below the original and the
        // product's display order is 2; then any sub-table other than the promotional one (array
        // index 0) is rejected.
        Object[] descProdPromo = calc.findMnvendaBySubTabPromocional(db, mnunit, cdproduto);

        if (descProdPromo != null) {
            if (mnvendaunitprodBx.compareTo(mnunit) > 0) {
                if (nrordemapresenta == 2) {
                    if (cdsubtab_precoproduto != ((Integer) descProdPromo[0]).intValue()) {
                        alertMenssage("Alerta:", "Não é permitido descontos para produtos em promoção.");
                        return false;
                    }
                }
            }
        }

        // Sem Tabela de Preço.
        if (cdsubtab_precoproduto == -1) {
            if (mnvendaunitprodBx.compareTo(mnunit) > 0) {

                BigDecimal mnvendaminproduto = calc.getMnVendaTodosDescontos(db, cdproduto);
                Log.d(TAG, "mnvendaminproduto " + mnvendaminproduto.toString());

                if (funcao <= Vendedor.FGFUNCAO_VENDEDOR || fgproceerp <= 1) {
                    if (calc.getOrigemPrecoProd(cdproduto) == Calculo.MARGEM_CLIENTE) {
                        if (mnunit.compareTo(mnvendaminproduto) == -1 && funcao != Vendedor.FGFUNCAO_DIRETOR) {
                            alertMenssage("Alerta:", "Valor de desconto não permitido.");
                            return false;
                        }
                    }
                }

                if (mnunit.compareTo(calc.getMnVendaProduto(db, cdproduto)) == 1) {
                    pedido_produto.setMnunitvenda(mnunit.doubleValue());
                    pedido_produto.setMndesconto(0d);

                } else {

                    BigDecimal mndescmax = calc.getProdutoValues(db, cdproduto).get(Calculo.MNDESCONTO);

                    if (mndescmax.compareTo(BigDecimal.ZERO) == 0) {
                        alertMenssage("Alerta:", "Este item não pode conter descontos. Precisa dar desconto neste item? Verifique se o preço do produdo tem um percentual máximo de desconto permitido, em caso de 0, o desconto não é permitido. [TTPRECOPRODUTO.VLMAXDESCONTO]");
                        return false;

                    } else if ((mnunit.compareTo(mnvendaminproduto) == -1) && (funcao != Vendedor.FGFUNCAO_DIRETOR)) {
                        alertMenssage("Alerta:", "Valor de desconto não permitido.");
                        return false;
                    }

                    pedido_produto.setMnunitvenda(mnunit.doubleValue());
                    pedido_produto.setMndesconto(calc.getMnVendaProduto(db, cdproduto).
                            subtract(mnunit).
                            multiply(dqt).
                            setScale(2, BigDecimal.ROUND_DOWN).
                            doubleValue());
                }

            } else {
                pedido_produto.setMnunitvenda(mnunit.doubleValue());
                pedido_produto.setMndesconto(BigDecimal.ZERO.doubleValue());
            }

            pedido_produto.setCdtabelasub(0);

            // Com Tabela de Preço.
        } else {
            // Without a spinner, the code passed in must be one of the sub-tables
            // getSubTabelasPreco allows; a null result fails inside the try and shows the error
            // alert.
            if (spinnerSubTabelaPreco == null &&
                    possui_tabela_preco && // se retorno para true quer dizer que sistema utiliza tabelas de preço ou não
                    calc.getOrigemPrecoProd(cdproduto) != Calculo.MARGEM_CLIENTE) {
                try {
                    Map<String, Integer> map = getSubTabelasPreco(db, cdproduto, calc.getCdtabelaCliente(), calc.getCdtabelaVendedor());

                    if (!map.containsValue(cdsubtab_precoproduto)) {
                        alertMenssage("Alerta:", "Uma tabela de preço deve ser selecionado para todos os produtos.");
                        return false;
                    }

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    alertMenssage("Erro:", "Erro ao verificar tabela de preço do produto.");
                    return false;
                }
            }

            pedido_produto.setMnunitvenda(mnunit.doubleValue());
            pedido_produto.setMndesconto(BigDecimal.ZERO.doubleValue());
            pedido_produto.setCdtabelasub(cdsubtab_precoproduto);

            // The base price for the flex comparison below becomes the sub-table adjusted price.
            mnvendaunitprodBx = calc.aplicarAjusteDaSubTabelaDePreco(db, cdsubtab_precoproduto, cdproduto, false);
        }


        // Flex base stays 0 unless the seller and flex mode checks below pass.
        pedido_produto.setVlBaseFLex(0.0);

        // Flex needs a seller and flex mode; when the company's base flag is 1 the base is the
        // product sale price instead of the sub-table price.
        if (calc.getCdvendedor() != 0 && calc.getFgusaflex() == 1) {

            Integer cdEmp = calc.getCdempresa();
            Empresa empresa = new Empresa();
            empresa.findEmpresaById(cdEmp);

            if (Integer.valueOf(empresa.getFgBaseFlex()) == 1) {
                mnvendaunitprodBx = calc.getMnVendaProduto(db, pedido_produto.getCdproduto());
            }

            pedido_produto.setVlBaseFLex(mnvendaunitprodBx.setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue());

            if (mnunit.compareTo(mnvendaunitprodBx) != 0) {

                if (calc.getTabelaFgpermiteUsoFlexFindBySubTabela(db, cdsubtab_precoproduto) == 1) {

                    // Com desconto
                    if (mnunit.compareTo(mnvendaunitprodBx) < 0) {
                        // A discount needs a balance above the minimum and a price no lower than
                        // base − base × vldescmaxflex / 100. Example: base 20.00 and 10 percent
                        // allow 18.00; 18.50 × 4 gives 6.00, and a balance of 50 with minimum 10
                        // keeps 44, so −6.00 is booked and the method returns true.
                        double flexSaldo = calc.getFlexSaldo(db).doubleValue();
                        double vlSaldoMin = calc.getVlSaldoFlexMin();

                        if (flexSaldo > vlSaldoMin) {
                            double vlvendaunitevendedor = mnvendaunitprodBx.doubleValue();
                            double mnvendaminprod = vlvendaunitevendedor * calc.getVldescmaxflex() / 100;
                            double msdesconto = 0;

                            if ((mnunit.compareTo(new BigDecimal(vlvendaunitevendedor).subtract(new BigDecimal(mnvendaminprod)).setScale(2, BigDecimal.ROUND_HALF_EVEN)) >= 0)) {
                                pedido_produto.setMnunitvenda(mnunit.doubleValue());

                                mnvendaunitprodBx = mnvendaunitprodBx.subtract(mnunit);
                                msdesconto = mnvendaunitprodBx.multiply(dqt).setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();

                                if ((flexSaldo - msdesconto) >= vlSaldoMin) {
                                    pedido_produto.setMndesconto(msdesconto);

                                    Integer cdPedido;

                                    // An item not yet tied to an order books the movement under
                                    // the seller's next order code.
                                    if (pedido_produto.getAsContentValues().containsKey(Pedido.CDPEDIDO)) {
                                        cdPedido = pedido_produto.getCdpedido();
                                    } else {
                                        cdPedido = Utils.getNextCdPedido(db, calc.getCdvendedor());
                                    }

                                    calc.addDescontoOuCreditoFlex(db, cdPedido, cdproduto, msdesconto * -1);

                                    pedido_produto.setCdunidade(cdunidade);

                                    return true;

                                } else {
                                    alertMenssage("Alerta:", String.format("Não foi possível dar o desconto devido ao flex ter sido excedido (R$ %.2f)", vlSaldoMin));
                                }

                            } else {
                                alertMenssage("Alerta:", "Valor de desconto não permitido.");
                            }

                            return false;

                        } else {
                            alertMenssage("Alerta:", "Crédito flex insuficiente para aplicar o desconto.");
                            return false;
                        }

                        // Com acrescimo
                    } else {
                        // A surcharge credits (price − base) × quantity: 21.00 against 20.00 with
                        // 3 units credits 3.00.
                        mnsaldopco = mnunit.subtract(mnvendaunitprodBx).multiply(dqt)
                                .setScale(2, BigDecimal.ROUND_HALF_EVEN);

                        pedido_produto.setMnunitvenda(mnunit.doubleValue());
                        pedido_produto.setMndesconto(BigDecimal.ZERO.doubleValue());

                        // As on the discount path, an item not yet tied to an order books the
                        // credit under the seller's next order code.
                        calc.addDescontoOuCreditoFlex(db, pedido_produto.getAsContentValues().containsKey(Pedido.CDPEDIDO)
                                        ? pedido_produto.getCdpedido() : Utils.getNextCdPedido(db, calc.getCdvendedor()), cdproduto,
                                mnsaldopco.doubleValue());
                    }

                } else {
                    alertMenssage("Alerta:", "Esta tabela esta configurada para não permitir uso do FLEX.");
                    return false;
                }
            } else {
                // A price equal to the base moves no flex balance.
                pedido_produto.setMnunitvenda(mnunit.doubleValue());
                pedido_produto.setMndesconto(BigDecimal.ZERO.doubleValue());
                pedido_produto.setCdtabelasub(cdsubtab_precoproduto);
            }
        }

        pedido_produto.setCdunidade(cdunidade);

        return true;
    }

    /**
     * Returns an empty string when the product is missing or the query fails.
     */
    public String getProdutoNome(DataBaseManager db, int cdproduto) {
        EntityManager em = new EntityManager(db);
        String nome = "";

        try {
            Cursor cursor = em.getCursor(Produto.TABELA, new String[]{Produto.NOME}, Produto.CODIGO + "=" + String.valueOf(cdproduto));

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();

                nome = cursor.getString(0);
            }

        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);

        }

        return nome;
    }

    /**
     * With a spinner, the selected sub-table price goes to the field, rounded half-even; on the
     * first call for a saved order the stored item price replaces it. Without one, a stored code
     * above 0 is used and rounded up, so 10.125 shows 10.12 on the first path and 10.13 on the
     * second.
     */
    private void calcularValorTabPreco(DataBaseManager db, int cdproduto) {
        int cdsubtab = -1;

        BigDecimal vlvenda;

        if (tabprecoCod != null && spinnerSubTabelaPreco != null) {
            cdsubtab = Utils.getCodItemSpinnerSelected(spinnerSubTabelaPreco, tabprecoCod);

            if (cdproduto != -1 && cdsubtab != -1) {
                vlvenda = calc.aplicarAjusteDaSubTabelaDePreco(db, cdsubtab, cdproduto, true);

                // The flag is cleared before the query, so later calls use the table price even
                // when the order has no row for this product.
                if (cdPedido.intValue() > 0 && mnUnitVendaDoBD) {
                    mnUnitVendaDoBD = false;
                    SQLiteDatabase dba = db.getReadableDatabase();
                    dba.beginTransaction();

                    Cursor cursor = dba.query(String.format("%s T", PedidoProd.TABELA),
                            new String[]{
                                    String.format("T.%s", PedidoProd.MNUNITVENDA)
                            },
                            String.format("T.%s = %d AND T.%s = %d", PedidoProd.CDPEDIDO, cdPedido, PedidoProd.CDPRODUTO, cdproduto),
                            null, null, null, null);

                    dba.endTransaction();

                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        vlvenda = new BigDecimal(cursor.getDouble(0));
                    }

                    db.closeCursor(cursor);
                }

                setEditTextVlUnitarioVendaP(vlvenda.setScale(2, BigDecimal.ROUND_HALF_EVEN).toString());
            }

            // With a spinner this path ends here even when nothing is selected, so the field-based
            // branch below runs only without one.
            return;
        }

        cdsubtab = getCdtabelasub();
        if (cdproduto != -1 && cdsubtab > 0) {
            vlvenda = calc.aplicarAjusteDaSubTabelaDePreco(db, cdsubtab, cdproduto, true);
            setEditTextVlUnitarioVendaP(vlvenda.setScale(2, BigDecimal.ROUND_UP).toString());
        }
    }

    /**
     * With ready-delivery flag 2 the balance is quantities in open orders of type CARGA minus
     * quantities in open non-CARGA orders with FGVENDA 2, counting orders without a closing code,
     * FGPROCERP 1 to 3 and not excluded. Otherwise, when stock control is on, it is QTESTOQUE
     * minus QTPENDENTE. Returns 0 when neither applies or no row is found.
     */
    public BigDecimal getEstoqueProduto(DataBaseManager db, int fgprontaentrega, int cdproduto, boolean abreviacao, boolean controlaEstoque) throws Exception {
        this.fgprontaentrega = fgprontaentrega;

        qtestoqueProntaEntrega = BigDecimal.ZERO;

        if (this.fgprontaentrega == 2) {
            // filtros para buscar Estoque real
            String whereStringPedido = " WHERE (" +
                    Pedido.CDFECHAVENDA + " IS NULL" +
                    " OR " + Pedido.CDFECHAVENDA + "=0)";

            String whereStringPedidoDetalhe = "AND (" +
                    "P2." + Pedido.CDFECHAVENDA +
                    " IS NULL OR P2." + Pedido.CDFECHAVENDA +
                    "=0)";

            whereStringPedido += " AND " +
                    Pedido.FGPROCERP + " IN(1,2,3) AND " +
                    Pedido.FGEXCLUIDO + " != 1";

            whereStringPedidoDetalhe += " AND " +
                    "P2." + Pedido.FGPROCERP + " IN(1,2,3) AND " +
                    "P2." + Pedido.FGEXCLUIDO + " != 1";

            // Outer rows are limited to this product when it appears in a qualifying order; the
            // trailing LIMIT 1 in the selection yields one row. A product in no such order returns
            // no row, so stock stays 0 and the screen is not updated.
            String subQuery = "PP." + PedidoProd.CDPRODUTO + " IN (SELECT DISTINCT PPS." + PedidoProd.CDPRODUTO + " " +
                    "FROM " + PedidoProd.TABELA + " PPS " +


                    "LEFT JOIN " + Pedido.TABELA + " PS " +
                    "ON PPS." + PedidoProd.CDPEDIDO + "=PS." + Pedido.CDPEDIDO +

                    whereStringPedido + " AND " +
                    "PPS." + PedidoProd.CDPRODUTO + "=" + String.valueOf(cdproduto) + ")" +
                    " LIMIT 1";

            Cursor cursor = null;
            SQLiteDatabase dba = null;

            try {
                dba = db.getReadableDatabase();
                dba.beginTransaction();

                cursor = dba.query(PedidoProd.TABELA + " PP",
                        new String[]{
                                "(COALESCE((SELECT SUM(PP2." + PedidoProd.QTVENDA + ") FROM " + PedidoProd.TABELA + " PP2 " +
                                        "WHERE PP2." + PedidoProd.CDPEDIDO +
                                        " IN (SELECT P2." + Pedido.CDPEDIDO + " FROM " + Pedido.TABELA + " P2 " +
                                        "LEFT JOIN " + TipoPedido.TABELA + " TP2 " +
                                        "ON P2." + Pedido.CDTIPOPEDIDO + "=TP2." + TipoPedido.CODIGO + " " +
                                        "WHERE upper(TP2." + TipoPedido.NOME + ") = 'CARGA'" +
                                        " " + whereStringPedidoDetalhe + ")" +
                                        " AND " +
                                        "PP2." + PedidoProd.CDPRODUTO + "=PP." + PedidoProd.CDPRODUTO + "),0)" +

                                        " - " +

                                        "(COALESCE((SELECT SUM(PP2." + PedidoProd.QTVENDA + ") FROM " + PedidoProd.TABELA + " PP2 " +
                                        "WHERE PP2." + PedidoProd.CDPEDIDO + " IN " +
                                        "(SELECT P2." + Pedido.CDPEDIDO + " " +
                                        "FROM " + Pedido.TABELA + " P2 " +
                                        "LEFT JOIN " + TipoPedido.TABELA + " TP2 " +
                                        "ON P2." + Pedido.CDTIPOPEDIDO + "=TP2." + TipoPedido.CODIGO + " " +
                                        "WHERE upper(TP2." + TipoPedido.NOME + ") != 'CARGA' AND " +
                                        "P2." + Pedido.FGVENDA + "=2 " +
                                        whereStringPedidoDetalhe + ")" +
                                        " AND " +
                                        "PP2." + PedidoProd.CDPRODUTO + "=PP." + PedidoProd.CDPRODUTO + "),0))) AS SALDO"

                        },
                        subQuery,
                        null, null, null, null);

                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();

                    qtestoqueProntaEntrega = BigDecimal.valueOf(cursor.getDouble(0));

                    // The label shows the integer part only: 7.8 shows "Estoque: 7".
                    int qtestoqueInt = qtestoqueProntaEntrega.intValue();

                    if (calculaItensDoPedidoListener != null) {
                        if (abreviacao) {
                            calculaItensDoPedidoListener.setEstoqueProduto("Estq: " + qtestoqueInt, 0, qtestoqueProntaEntrega);
                        } else {
                            calculaItensDoPedidoListener.setEstoqueProduto("Estoque: " + qtestoqueInt, 0, qtestoqueProntaEntrega);
                        }
                    }
                }

                dba.setTransactionSuccessful();

            } catch (Exception e) {
                throw e;

            } finally {
                db.closeCursor(cursor);
                db.endTransaction(dba);
            }

        } else {
            if (controlaEstoque) {
                Cursor cursor = null;
                SQLiteDatabase dba = null;

                try {
                    dba = db.getReadableDatabase();
                    dba.beginTransaction();

                    cursor = dba.query(Produto.TABELA,
                            new String[]{
                                    Produto.QTESTOQUE,
                                    Produto.QTPENDENTE,
                                    Produto.QTVOLUME
                            },
                            Produto.CODIGO + "=" + String.valueOf(cdproduto),
                            null, null, null, null);

                    BigDecimal estoqueDisponivel = null;
                    int qtvolume = 1;

                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();

                        estoqueDisponivel = BigDecimal.valueOf(cursor.getDouble(0)).subtract(
                                BigDecimal.valueOf(cursor.getDouble(1)));
                        qtvolume = cursor.getInt(2);
                        if (qtvolume == 0) qtvolume = 1;

                        qtestoqueProntaEntrega = estoqueDisponivel;
                    }

                    if (calculaItensDoPedidoListener != null) {
                        if (estoqueDisponivel != null) {
                            BigDecimal fracao = estoqueDisponivel.subtract(estoqueDisponivel.setScale(0, RoundingMode.FLOOR)).movePointRight(estoqueDisponivel.scale());

                            String textoEstoque;

                            if (abreviacao) {
                                textoEstoque = "Estq";

                            } else {
                                textoEstoque = "Estoque";
                            }

                            // Stock divided by package volume at the stock's own scale: 25.0 with
                            // volume 12 gives 2.1, shown as "Estoque: 25/2.1"; with volume 1 both
                            // match and only "Estoque: 25" is shown.
                            BigDecimal qtdeDiv = estoqueDisponivel.divide(new BigDecimal(qtvolume), RoundingMode.HALF_UP);

                            if (estoqueDisponivel.stripTrailingZeros().scale() <= 0) {
                                estoqueDisponivel = estoqueDisponivel.setScale(0);
                            }

                            if (qtdeDiv.stripTrailingZeros().scale() <= 0) {
                                qtdeDiv = qtdeDiv.setScale(0);
                            }

                            String qtDivPacotes = qtdeDiv.compareTo(estoqueDisponivel) == 0 ? "" : String.format("/%s", qtdeDiv.toString());

                            String estoque = String.format("%s: %s%s", textoEstoque, estoqueDisponivel.toString(), qtDivPacotes);

                            calculaItensDoPedidoListener.setEstoqueProduto(estoque, 0, estoqueDisponivel);

                        } else {
                            // No product row hides the stock label.
                            calculaItensDoPedidoListener.setEstoqueProduto("", View.INVISIBLE, estoqueDisponivel);
                        }
                    }

                    dba.setTransactionSuccessful();

                } catch (Exception e) {
                    throw e;

                } finally {
                    db.closeCursor(cursor);
                    db.endTransaction(dba);
                }
            }
        }

        return qtestoqueProntaEntrega;
    }

    /**
     * Receivables for the client joined with the company trade name, ordered by issue date then
     * due date. Returns null if the query fails; the caller must close the cursor.
     */
    public static Cursor buscaTitulos(DataBaseManager db, int cdcliente) {
        EntityManager em = new EntityManager(db);
        Cursor cursor = null;

        try {
            cursor = em.getCursor(ContasReceber.TABELA + " CR " +
                            "INNER JOIN TTEMPRESA EMP " +
                            "ON CR." + ContasReceber.CDEMPRESA + " = EMP.CDEMPRESA",
                    new String[]{"CR." + ContasReceber.MNPAGAR,
                            "CR." + ContasReceber.DTVENCIMENTO,
                            "CR." + ContasReceber.DTEMISSAO,
                            "EMP.IDFANTASIA",
                    },
                    "CR." + ContasReceber.CDCLIENTE + "=" + String.valueOf(cdcliente), "3, 2");

        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);

        }

        return cursor;
    }

    /**
     * Receives two-decimal strings, rounded up, from calcularValorTotal.
     */
    public interface CalculaImpostosListener {
        void setEditTextVlTotalComImpostos(String strVal);

        void setEditTextPercICMSST(String strVal);

        void setEditTextVlICMSSTUnit(String strVal);

        void setEditTextVlSubTribMVA(String strVal);

        void setEditTextVlICMSSTTotal(String strVal);

        void setEditTextPercIPI(String strVal);

        void setEditTextVlIPI(String strVal);

        void setEditTextVlIPITotal(String strVal);
    }

    /**
     * Bridge to the item screen: getters supply the typed quantity and price, setters receive
     * derived text. setEstoqueProduto gets the label, a View visibility (0 shows it) and the stock
     * value.
     */
    public interface CalculaItensDoPedidoListener {
        void setTextViewUnidade(String text);

        void setTextViewEmbalagem(String text);

        void setTextViewQtVendaPorEmbalagem(String text);

        void setEditTextValorFracao(String text);

        EditText getEditTextQt();

        EditText getEditTextQtCaixa();

        String getEditTextVlUnitarioVenda();

        void setEditTextVlUnitarioVenda(String text);

        void setTextViewVlVendaPorEmbalagem(String text);

        void setEditTextVlTotal(String text);

        void setEnableSpinnerSubTabelaPreco(boolean enable);

        void setEstoqueProduto(String text, int visibility, BigDecimal qtestoqueProntaEntrega);
    }

    /**
     * Used by alertMenssage; verificaCompraProduto shows its warnings through a separate alert
     * utility instead.
     */
    public interface AlertNotify {
        void alert(String titulo, String message);
    }

}
