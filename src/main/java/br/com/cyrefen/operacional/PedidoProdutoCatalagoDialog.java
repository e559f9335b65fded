package br.com.cyrefen.operacional;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.TabPrecoSub;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.sistema.DescontoPercentualDialog;
import br.com.cyrefen.utils.SelecionaItemComboboxDialog;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.utils.PersistMap;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract: a concrete subclass must implement checkProdutoAntes, checkProdutoDepois,
 * setCdtabelasubSelecionado, setCdvendaprovdesc and alertMenssagePedidoProdutoCatalagoDialog. The
 * dialog is its own click listener, so a single onClick handles buy, buy with order type, close,
 * previous and next, and tells them apart by view id.
 */
public abstract class PedidoProdutoCatalagoDialog extends Dialog implements View.OnClickListener
{
    /**
     * Log tag used by this dialog's own messages; many of the error logs below use
     * PedidoProdutoNovoEditarActivity.TAG instead.
     */
    public static final String TAG = "PedProdCatalagoDialog";

    /**
     * True while the selected sub table has FGRESTRITO equal to 1. The spinner listener sets it,
     * and while it is true, typing a quantity does not move the spinner to another sub table.
     */
    private boolean tabFgResrito = false;

    /**
     * Contexto.
     */
    private Context context;

    /**
     * Produto selecionado.
     */
    private Produto produto;

    /**
     * Bando de dados.
     */
    private DataBaseManager db;

    /**
     * Lista de produtos selecionados.
     */
    private PedidoProdutoCatalogoItens pedidoProdutoCatalogoItens;

    /**
     * TextView com o valor unitário do produto comprado.
     */
    private TextView textViewMnValor;

    /**
     * Código da sub tabela de preço selecionado.
     */
    private int cdtabelasubSelecionado;

    /**
     * Situação de impressão do pedido.
     */
    private int fgpedimpresso = 2;

    /**
     * Alterar pedidos depois de impresso.
     */
    private int fgaltpedimp = 2;

    /**
     * Indica utilização ou não da tabela de preço no pedido.
     */
    private boolean utilizaTabPreco = false;

    /**
     * Indica usuário principal ou não.
     */
    private boolean userMaster = false;

    /**
     * Indica controle ou não do estoque.
     */
    private boolean controlaEstoque = false;

    /**
     * Indica bloqueio ou não do produto sem estoque.
     */
    private boolean bloquearProdutoSemEstoque = true;

    /**
     * Indica produto pronta ou com encomenda.
     */
    private int fgprontaentrega;

    /**
     * Indica versão PROCESS ou ERP.
     */
    private int fgprocerp;

    /**
     * Botão comprar.
     */
    private ImageButton buttonComprar;

    /**
     * Botão para voltar à sub tabela de preço anterior.
     */
    private ImageButton buttonVoltar;

    /**
     * Botão para avançar à próxima sub tabela de preço.
     */
    private ImageButton buttonAvancar;

    /**
     * Botão selecionar o tipo de pedido para compra do produto.
     */
    private ImageButton buttonComprarSelecionarTpPedido;

    /**
     * Botão para o histórico de venda do produto.
     */
    private ImageButton imageButtonHistoricoProduto;

    /**
     * Botão para detalhas os produtos.
     */
    private ImageButton imageButtonDetalhaProduto;

    /**
     * Campo quantidade.
     */
    private EditText editTextQt;

    /**
     * Campo porcentagem ipi.
     */
    private EditText editTextPercIpi;

    /**
     * Campo valor total IPI.
     */
    private EditText editTextVlIpiTotal;

    /**
     * Campo valor do IPI unitário.
     */
    private EditText editTextVlIpi;

    /**
     * Campo porcentagem ICMS ST.
     */
    private EditText editTextPercIcmsst;

    /**
     * Campo valor ICMS ST unitário.
     */
    private EditText editTextVlIcmsst;

    /**
     * Texto com o valor total do item com impostos.
     */
    private EditText editTextVlTotalComImpostos;

    /**
     * Campo valor substituição tributária MVA.
     */
    private EditText editTextVlSubTribMVA;

    /**
     * Texto com o total do ICMS ST.
     */
    private EditText editTextVlIcmsstTotal;

    /**
     * Quantidade por volume.
     */
    private EditText editTextQtVendaPorEmbalagem;

    /**
     * Valor de venda por volume.
     */
    private EditText editTextVlVendaPorEmbalagem;

    /**
     * Observações para o pedido.
     */
    private EditText editTextObs;

    /**
     * Campo valor total.
     */
    private EditText editTextVlTotal;

    /**
     * Campo quantidade caixa.
     */
    private EditText editTextQtCaixa;

    /**
     * Texto do campo valor unitário de venda.
     */
    private TextView textViewVlUnitarioVenda;

    /**
     * Campo valor unitário de venda.
     */
    private EditText editTextVlUnitarioVenda;

    /**
     * Campo sub tabela de preço.
     */
    private Spinner spinnerSubTabelaPreco;

    /**
     * Unidade.
     */
    private TextView textViewUnidade;

    /**
     * Caixa.
     */
    private TextView textViewCaixa;

    /**
     * Bunlde de dados com informação sobre o pedido e seus itens (produtos.)
     */
    Bundle pedidoprod = null;

    /**
     * Objeto utiliário para os cálculos.
     */
    private UtilsCalculo utilscalc;

    /**
     * Quantidade em estoque do produto.
     */
    private BigDecimal qtestoque;

    /**
     * Quantidade em estoque do produto.
     */
    private double qtEstoqueProduto;

    /**
     * Handler.
     */
    private Handler handler;

    /**
     * Indica se o produto já esta com a quantidade cadastrada.
     */
    private boolean quantidadeJáCadastrada = false;

    /**
     * Força o preenchimento na caixa de quantidade baseado na carga do spinner da tabela de sub.
     */
    public String forceSetValue = "";

    /**
     * Atualizar o conteúdo.
     */
    private boolean atualizarConteudo = false;

    /**
     * Valor Unitário de Venda Base.
     */
    private Double vlUnitarioVendaBase;

    /**
     * TextView saldo do flex.
     */
    private TextView textViewMnFlexSaldo;

    /**
     * Código da empresa
     */
    private int cdEmpresa;


    /**
     * Cria a dialog de seleção do produto no catálogo.
     * @param context the context
     * @param db the db
     * @param calc the calc
     * @param produto the produto
     * @param pedidoProdutoCatalogoItens the pedido prod cat itens
     * @param textViewMnValor the text view mn valor
     * @param cdtabelasubSelecionado the cdtabelasub selecionado
     * @param utilizaTabPreco the utiliza tab preco
     * @param controlaEstoque the controla estoque
     * @param bloquearProdutoSemEstoque the bloquear produto sem estoque
     * @param fgprontaentrega the fgprontaentrega
     * @param userMaster the user master
     * @param fgprocerp the fgprocerp
     * @param fgpedimpresso the fgpedimpresso
     * @param fgaltpedimp the fgaltpedimp
     * @param fgvendedorfuncao the fgvendedorfuncao
     * @param cdEmpresa the cd empresa
     */
    @SuppressWarnings("deprecation")
    public PedidoProdutoCatalagoDialog(final Context context, final DataBaseManager db, final Calculo calc, final Produto produto, final PedidoProdutoCatalogoItens pedidoProdutoCatalogoItens, final TextView textViewMnValor, final int cdtabelasubSelecionado, final boolean utilizaTabPreco, final boolean controlaEstoque, final boolean bloquearProdutoSemEstoque, final int fgprontaentrega, final boolean userMaster, final int fgprocerp, final int fgpedimpresso, final int fgaltpedimp, int fgvendedorfuncao, int cdEmpresa)
    {
        // All setup happens in this constructor, and the order matters: the content view must be
        // set before any findViewById, and utilscalc must exist before the listeners that call it
        // fire or the initial price is loaded.
        super(context);
        this.cdEmpresa = cdEmpresa;

        this.context = context;
        this.produto = produto;
        this.db = db;
        this.pedidoProdutoCatalogoItens = pedidoProdutoCatalogoItens;
        this.textViewMnValor = textViewMnValor;
        this.cdtabelasubSelecionado = cdtabelasubSelecionado;
        this.utilizaTabPreco = utilizaTabPreco;
        this.fgprontaentrega = fgprontaentrega;
        this.userMaster = userMaster;
        this.controlaEstoque = controlaEstoque;
        this.bloquearProdutoSemEstoque = bloquearProdutoSemEstoque;
        this.fgprocerp = fgprocerp;
        this.fgpedimpresso = fgpedimpresso;
        this.fgaltpedimp = fgaltpedimp;

        // Android requires the no-title window feature to be requested before setContentView adds
        // content; moving this below that call would throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.pedido_catalogo_gallery_selc_prod);

        PersistMap sistemap = new PersistMap(db);
        // The quantity-to-sub-table link is enabled only when the stored value is exactly "1"; any
        // other value, including a missing one, disables it.
        Boolean fgVincularTabPrecoQuantidade = "1".equals(sistemap.getValue(AdmData.FGVINCULARTABPRECOQUANTIDADE));

        // A Handler created with no arguments binds to the looper of the thread running the
        // constructor, so the view updates posted in setEstoqueProduto and setEditTextValorFracao
        // run on that thread.
        handler = new Handler();

        // Estoque.
        TextView textViewEstoque = (TextView) findViewById(R.id.textViewEstoque);
        // The stock line stays invisible and empty until setEstoqueProduto supplies both its text
        // and its visibility.
        textViewEstoque.setVisibility(View.INVISIBLE);

        textViewEstoque.setText("");
        textViewEstoque.setTextSize(16);

        // Valor Fração.
        TextView textViewVlFracao = (TextView) findViewById(R.id.textViewVlFracao);
        // The fraction value stays hidden until the helper calls setEditTextValorFracao, which
        // makes it visible.
        textViewVlFracao.setVisibility(View.INVISIBLE);

        textViewVlFracao.setText("");
        textViewVlFracao.setTextSize(16);

        // Nome do produto...
        TextView textViewNmProduto = (TextView) findViewById(R.id.textViewNmProduto);
        // The header shows the product id and name separated by " - ".
        textViewNmProduto.setText(produto.getId() + " - " + produto.getNome());

        // Botão comprar na Dialog.
        buttonComprar = (ImageButton) findViewById(R.id.buttonComprar);
        // Buy, close, previous, next and buy-with-order-type all register this dialog as listener
        // and are dispatched in onClick.
        buttonComprar.setOnClickListener(this);

        // Botão fechar a Dialog.
        final ImageButton buttonFechar = (ImageButton) findViewById(R.id.buttonFechar);
        buttonFechar.setOnClickListener(this);

        // Botão para voltar para a sub tabela de preço anterior
        buttonVoltar = (ImageButton) findViewById(R.id.buttonVoltar);
        buttonVoltar.setOnClickListener(this);


        // Botão para avançar para a próxima sub tabela de preço
        buttonAvancar = (ImageButton) findViewById(R.id.buttonAvancar);
        buttonAvancar.setOnClickListener(this);

        buttonComprarSelecionarTpPedido = (ImageButton) findViewById(R.id.buttonComprarSelecionarTpPedido);
        buttonComprarSelecionarTpPedido.setOnClickListener(this);

        // Botão para visualizar historio de valores
        imageButtonHistoricoProduto = (ImageButton) findViewById(R.id.imageButtonHistoricoProdutoCat);

        imageButtonDetalhaProduto = (ImageButton) findViewById(R.id.imageButtonDetalhaProdutoCat);

        // Quantidade.
        editTextQt = (EditText) findViewById(R.id.editTextQt);

        // Porcentagem IPI
        editTextPercIpi = (EditText) findViewById(R.id.editTextPercIpi);

        // Valor total do IPI.
        editTextVlIpiTotal = (EditText) findViewById(R.id.editTextVlIpiTotal);

        // Valor unitário do IPI.
        editTextVlIpi = (EditText) findViewById(R.id.editTextVlIpi);

        // Porcentagem do ICMS ST
        editTextPercIcmsst = (EditText) findViewById(R.id.editTextPercIcmsst);

        // Valor unitário do ICMS ST
        editTextVlIcmsst = (EditText) findViewById(R.id.editTextVlIcmsst);

        // Total do Valor Total mais impostos.
        editTextVlTotalComImpostos = (EditText) findViewById(R.id.editTextMnTotalImpostos);

        // Substituição tributária.
        editTextVlSubTribMVA = (EditText) findViewById(R.id.editTextVlSubTribMVA);

        // ICMS ST Total.
        editTextVlIcmsstTotal = (EditText) findViewById(R.id.editTextVlIcmsstTotal);

        // Quantidade por volume.
        editTextQtVendaPorEmbalagem = (EditText) findViewById(R.id.editTextQtVendaPorEmbalagem);

        // Valor por volume.
        editTextVlVendaPorEmbalagem = (EditText) findViewById(R.id.editTextVlVendaPorEmbalagem);

        // Observação
        editTextObs = (EditText) findViewById(R.id.editTextObs);

        // Kept in a final local so the anonymous listeners below can capture the product code.
        final int cdProduto = produto.getCodigo();

        // When the product is already in the cart, pedidoprod takes its stored Bundle; otherwise
        // it stays null and the fields start empty.
        if (pedidoProdutoCatalogoItens.produtoEstaSelecionado(cdProduto))
        {
            pedidoprod = pedidoProdutoCatalogoItens.getPedidoProd(cdProduto);
        }

        if (pedidoprod != null)
        {
            // Restoring a stored quantity also sets quantidadeJáCadastrada, so the first sub table
            // selection keeps this quantity instead of overwriting it with the table minimum.
            if (pedidoprod.containsKey(PedidoProd.QTVENDA))
            {
                quantidadeJáCadastrada = true;
                editTextQt.setText(String.valueOf(pedidoprod.getDouble(PedidoProd.QTVENDA)));
            }
            else
            {
                // An item already in the cart but without a stored quantity starts at 1.
                editTextQt.setText("1");
            }

            if (pedidoprod.containsKey(PedidoProd.CDPRODUTO))
            {
                // The note is read from the PedidoProd table for this order and product through
                // getObservacao, not from the cart Bundle.
                editTextObs.setText(getObservacao(pedidoProdutoCatalogoItens.getCdpedido(), pedidoprod.getInt(PedidoProd.CDPRODUTO)));
            }
        }

        editTextVlTotal = (EditText) findViewById(R.id.editTextVlTotal);

        editTextQtCaixa = (EditText) findViewById(R.id.editTextQtCaixa);


        textViewVlUnitarioVenda = (TextView) findViewById(R.id.textViewVlUnitarioVenda);
        // Tapping the unit price label creates a percentage discount dialog. Its callback
        // recalculates the base price from the current sub table and writes the discounted price
        // into the unit price field, which in turn triggers that field's watcher.
        textViewVlUnitarioVenda.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Dialog
                DescontoPercentualDialog dialog = new DescontoPercentualDialog(context, new DescontoPercentualDialog.DescontoPercentualCallback()
                {
                    public void execute(Double descontoPercentual)
                    {
                        // Valor da tabela de preço...
                        BigDecimal totalBig = new BigDecimal(0);

                        // The sub table code comes from the spinner when the helper has a code map
                        // and the spinner exists. Otherwise it comes from the helper's stored
                        // code, which must be positive. If neither yields a code, the price stays
                        // 0 and the field receives 0.00.
                        if (utilscalc.getTabprecoCod() != null && spinnerSubTabelaPreco != null)
                        {
                            final int cdSubTabelaPreco = Utils.getCodItemSpinnerSelected(spinnerSubTabelaPreco, utilscalc.getTabprecoCod());

                            if (cdProduto != -1 && cdSubTabelaPreco != -1)
                            {
                                // The adjusted price is rounded up to cents. The discounted price
                                // is price × (100 − d) / 100, rounded up again: 50.00 with d = 10
                                // gives 45.00, and 19.99 with d = 15 gives 16.9915, which becomes
                                // 17.00.
                                totalBig = calc.aplicarAjusteDaSubTabelaDePreco(db, cdSubTabelaPreco, cdProduto, true).setScale(2, BigDecimal.ROUND_UP);
                            }
                        }
                        else
                        {
                            final int cdSubTabelaPreco = utilscalc.getCdtabelasub();

                            if (cdProduto != -1 && cdSubTabelaPreco > 0)
                            {
                                totalBig = calc.aplicarAjusteDaSubTabelaDePreco(db, cdSubTabelaPreco, cdProduto, true).setScale(2, BigDecimal.ROUND_UP);
                            }
                        }

                        // Total considerando o desconto...
                        BigDecimal totalComDesconto = totalBig.multiply(new BigDecimal((100 - descontoPercentual))).divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_UP);

                        // Setando o valor considerando o desconto
                        editTextVlUnitarioVenda.setText(totalComDesconto.toString());
                    }
                });
            }
        });


        // EditText valor unitário de venda.
        editTextVlUnitarioVenda = (EditText) findViewById(R.id.editTextVlUnitarioVenda);
        // With FGFIXARTABELAVENDA set to "1" the user cannot type a unit price. Code can still
        // change it through setText, for example from the helper's callbacks or the discount
        // callback.
        if ("1".equals(sistemap.getValue(AdmData.FGFIXARTABELAVENDA)))
        {
            editTextVlUnitarioVenda.setEnabled(false);
        }
        // Quantidade mínima e indicador de restrição (FGRESTRITO) de cada sub tabela de preço.
        final ArrayList<Double> tabPrecoSubVlMinVol = new ArrayList<Double>();
        // These two lists run in parallel, one entry per sub table found. Listeners read them at
        // spinner position minus one, because position 0 is handled separately as the no-sub-table
        // case.
        final ArrayList<Integer> tabPrecoSubRestrito = new ArrayList<Integer>();
        final int cdproduto = cdProduto;
        // If the product lookup fails, qtvolume stays 0, so every computed minimum quantity
        // becomes 0.
        double qtvolume = 0;
        try
        {
            Produto cadProduto = new Produto();
            cadProduto.findById(cdproduto);
            qtvolume = cadProduto.getQtvolume();

        }
        catch (Exception er)
        {
        }
        try
        {
            // The lists are filled in this map's key iteration order, and the listeners index them
            // by spinner position. That order and the spinner's item order must therefore agree.
            // Any exception leaves the lists as far as they got, possibly empty, which turns the
            // quantity link off.
            Map<String, Integer> subTabelasPreco = UtilsCalculo.getSubTabelasPreco(db, cdproduto, calc.getCdtabelaCliente(), calc.getCdtabelaVendedor());
            if (subTabelasPreco != null)
            {
                for (String key : subTabelasPreco.keySet())
                {
                    int cdSubTabela = subTabelasPreco.get(key);
                    TabPrecoSub tabPrecoSub = new TabPrecoSub();
                    if (tabPrecoSub.findById(cdSubTabela))
                    {
                        Double vlMinVolSub = tabPrecoSub.getVlminvol();
                        Integer fgRestrito = tabPrecoSub.getFgRestrito();
                        // vlminvol is treated as a percentage of the product's volume quantity:
                        // vlminvol 50 with qtvolume 12 stores a minimum of 6.0 units.
                        tabPrecoSubVlMinVol.add(vlMinVolSub / 100 * qtvolume);
                        tabPrecoSubRestrito.add(fgRestrito);
                    }
                }
            }
        }
        catch (Throwable erro)
        {

        }
        // When the quantity changes, this watcher picks the sub table with the largest minimum
        // that does not exceed the typed quantity. With minimums [6.0, 12.0, 24.0], typing 15
        // selects index 1 (spinner position 2), while typing 3 matches nothing and leaves the
        // spinner unchanged.
        editTextQt.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The watcher does nothing when the link setting is off or when the current sub
                // table is restricted.
                if(fgVincularTabPrecoQuantidade && !tabFgResrito)
                {
                    // The watcher skips text written by the spinner listener itself, which marks
                    // such writes with forceSetValue "editTextQt".
                    if (s.length() > 0 && !forceSetValue.equals("editTextQt"))
                    {
                        Double qt = 0.0;
                        try
                        {
                            qt = Double.parseDouble(s.toString());
                        }
                        catch (Exception e)
                        {
                            // Text that does not parse as a number, such as a lone ".", leaves the
                            // spinner where it is.
                            return;
                        }
                        Double vlMinTemp = -1.0;
                        Integer numero = -1;
                        for (int i = 0; i < tabPrecoSubVlMinVol.size(); i++)
                        {
                            Double atual = tabPrecoSubVlMinVol.get(i);
                            if (qt >= atual)
                            {
                                // The strict comparison means that when two sub tables have the
                                // same minimum, the first one in the list wins.
                                if (atual > vlMinTemp)
                                {
                                    numero = i;
                                    vlMinTemp = atual;
                                }
                            }
                        }
                        if (numero != -1)
                        {
                            // This marks the spinner change as coming from the quantity field, so
                            // onItemSelected does not write the table minimum back over the typed
                            // quantity.
                            forceSetValue = "spinnerSubTabelaPreco";
                            spinnerSubTabelaPreco.setSelection(numero + 1);
                        }
                    }
                    // The marker set by the spinner listener is cleared once its own setText has
                    // passed through this watcher.
                    if (forceSetValue.equals("editTextQt"))
                    {
                        forceSetValue = "";
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        // Spinner sub tabela de preço.
        spinnerSubTabelaPreco = (Spinner) findViewById(R.id.spinnerSubTabelaPreco);

        // Unidade
        textViewUnidade = (TextView) findViewById(R.id.textViewUnidade);
        // Shows the packaging name that the helper supplies through setTextViewEmbalagem.
        textViewCaixa = (TextView) findViewById(R.id.textViewEmbalagem);

        // Edit text caixa (quantidade).
        editTextQtCaixa.setOnTouchListener(new View.OnTouchListener()
        {
            // Returning false leaves the touch unconsumed, so the field keeps its normal focus and
            // editing behaviour.
            public boolean onTouch(View v, final MotionEvent motion)
            {
                return false;
            }
        });


        textViewMnFlexSaldo = (TextView) findViewById(R.id.textViewMnFlexSaldo);
        // The flex balance text is filled in, or the view hidden, near the end of the constructor
        // according to getFgusaflex.
        textViewMnFlexSaldo.setTextSize(16);

        // Dados do pedido.
        final Integer cdPedido = pedidoProdutoCatalogoItens.getCdpedido();


        // Utilitário
        utilscalc = new UtilsCalculo(context, db, spinnerSubTabelaPreco, produto.getCodigo(), calc);
        // The order code is handed to the helper before any of its calculations run.
        utilscalc.setCdPedido(cdPedido);
        // The helper pushes computed texts into the views through these callbacks and reads back
        // the current price, quantity and box quantity fields.
        utilscalc.setCalculaItensDoPedidoListener(new UtilsCalculo.CalculaItensDoPedidoListener()
        {
            public void setTextViewUnidade(String nmUnidade)
            {
                textViewUnidade.setText(nmUnidade);
            }

            public void setTextViewEmbalagem(String nmEmbalagem)
            {
                textViewCaixa.setText(nmEmbalagem);
            }

            public void setEditTextVlUnitarioVenda(String mnvenda)
            {
                editTextVlUnitarioVenda.setText(mnvenda);
            }

            public void setEditTextVlTotal(String mntotal)
            {
                editTextVlTotal.setText(mntotal);
            }

            public void setTextViewQtVendaPorEmbalagem(String qtvolvenda)
            {
                editTextQtVendaPorEmbalagem.setText(qtvolvenda);
            }

            public void setTextViewVlVendaPorEmbalagem(String vlvolvenda)
            {
                editTextVlVendaPorEmbalagem.setText(vlvolvenda);
            }

            public String getEditTextVlUnitarioVenda()
            {
                return editTextVlUnitarioVenda.getText().toString();
            }

            public EditText getEditTextQt()
            {
                return editTextQt;
            }

            public EditText getEditTextQtCaixa()
            {
                return editTextQtCaixa;
            }

            // The stock amount is stored as a double right away. The view changes are posted
            // through handler, so they run on the handler's thread regardless of which thread
            // calls this method.
            public void setEstoqueProduto(final String estoqueProduto, final int visibility, BigDecimal qtestoque)
            {
                qtEstoqueProduto = qtestoque.doubleValue();
                handler.post(new Thread()
                {
                    public void run()
                    {
                        try
                        {

                            // The text after the first '/' is coloured blue. For example, in
                            // "10/25" only "25" is coloured; a text without '/' is shown
                            // uncoloured.
                            int indexSeparaValorEstoque = estoqueProduto.indexOf('/');

                            Spannable wordtoSpan = new SpannableString(estoqueProduto);
                            if (indexSeparaValorEstoque != -1)
                            {
                                // Parte do número em azul.
                                wordtoSpan.setSpan(new ForegroundColorSpan(Color.BLUE), indexSeparaValorEstoque + 1, estoqueProduto.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            textViewEstoque.setVisibility(visibility);
                            textViewEstoque.setText(wordtoSpan);

                            // Ativando o botão...
                            if (!userMaster && fgprocerp < 2 && (fgpedimpresso == 2 || fgaltpedimp == 1))
                            {
                                buttonComprar.setEnabled(true);
                            }
                        }
                        catch (Exception erro)
                        {
                            Log.e(PedidoProdutoNovoEditarActivity.TAG, erro.getMessage(), erro);
                        }
                    }
                });
            }

            // Shows the fraction value and applies the same buy button rule as setEstoqueProduto.
            public void setEditTextValorFracao(final String vlFracao)
            {
                handler.post(new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            textViewVlFracao.setVisibility(View.VISIBLE);
                            textViewVlFracao.setText(vlFracao);

                            // Ativando o botão...
                            if (!userMaster && fgprocerp < 2 && (fgpedimpresso == 2 || fgaltpedimp == 1))
                            {
                                buttonComprar.setEnabled(true);
                            }
                        }
                        catch (Exception erro)
                        {
                            Log.e(PedidoProdutoNovoEditarActivity.TAG, erro.getMessage(), erro);
                        }
                    }
                });
            }

            // Only the previous and next buttons follow this flag; the spinner itself stays
            // enabled.
            public void setEnableSpinnerSubTabelaPreco(boolean editEnabledSpinnerSubTabelaPreco)
            {
                buttonVoltar.setEnabled(editEnabledSpinnerSubTabelaPreco);
                buttonAvancar.setEnabled(editEnabledSpinnerSubTabelaPreco);
            }

        });
        // Alerts raised by the helper are routed to the subclass's alert method.
        utilscalc.setAlertNotify(new UtilsCalculo.AlertNotify()
        {
            public void alert(String title, String msg)
            {
                alertMenssagePedidoProdutoCatalagoDialog(title, msg);
            }
        });
        // The tax callbacks fill the tax fields. comprar later parses these same texts with
        // Double.parseDouble, so a value that does not parse is left out of the item Bundle.
        utilscalc.setCalculaImpostosListener(new UtilsCalculo.CalculaImpostosListener()
        {
            public void setEditTextVlTotalComImpostos(String vlTotalComImpostos)
            {
                editTextVlTotalComImpostos.setText(vlTotalComImpostos);
            }

            public void setEditTextVlIPI(String vlIpiUnitario)
            {
                editTextVlIpi.setText(vlIpiUnitario);
            }

            public void setEditTextVlIPITotal(String vlIpiTotal)
            {
                editTextVlIpiTotal.setText(vlIpiTotal);
            }

            public void setEditTextVlICMSSTUnit(String vlIcmsstUnit)
            {
                editTextVlIcmsst.setText(vlIcmsstUnit);
            }

            public void setEditTextPercIPI(String percIpi)
            {
                editTextPercIpi.setText(percIpi);
            }

            public void setEditTextPercICMSST(String percIcmsst)
            {
                editTextPercIcmsst.setText(percIcmsst);
            }

            public void setEditTextVlSubTribMVA(String vlSubstTribMva)
            {
                editTextVlSubTribMVA.setText(vlSubstTribMva);
            }

            public void setEditTextVlICMSSTTotal(String vlIcmsstTotal)
            {
                editTextVlIcmsstTotal.setText(vlIcmsstTotal);
            }
        });

        // Caso o vendedor for do tipo somente vendedor, o botão para compa vai ficar descativado.
        if (fgvendedorfuncao <= Vendedor.FGFUNCAO_VENDEDOR)
        {
            // A user whose function code is at or below FGFUNCAO_VENDEDOR starts with the buy
            // button disabled.
            buttonComprar.setEnabled(false);
        }

        // Caso o produto se encontra no carrinho o valor unitário de vendas é atualizado.
        if (pedidoprod != null && pedidoprod.containsKey(PedidoProd.MNUNITVENDA))
        {

            // The price stored in the cart is restored, rounded up to cents. The helper is then
            // called with false here, whereas a new item passes true; the spinner listener passes
            // atualizarConteudo in that same argument.
            vlUnitarioVendaBase = pedidoprod.getDouble(PedidoProd.MNUNITVENDA, 0d);
            editTextVlUnitarioVenda.setText(BigDecimal.valueOf(vlUnitarioVendaBase).setScale(2, BigDecimal.ROUND_UP).toString());
            utilscalc.obterValorUnitProd(db, cdproduto, false);
        }
        else
        {

            utilscalc.obterValorUnitProd(db, cdproduto, true);
        }
        // Calcula o estoque do produto.
        CalculaEstoque calculaEstoque = new CalculaEstoque();
        // Stock is fetched on an AsyncTask. Until it finishes, qtestoque keeps its previous value,
        // null on first use, and comprar passes whatever value it holds to checkDescontos.
        calculaEstoque.execute();
        spinnerSubTabelaPreco.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                Log.e(br.com.cyrefen.operacional.PedidoProdutoCatalagoDialog.TAG, "Entrou em setOnItemSelectedListener");
                Log.v(br.com.cyrefen.operacional.PedidoProdutoCatalagoDialog.TAG, "Spinner sub tabela de preço na posição " + position + ".");
                // Position 0 means no sub table and reloads the unit price from the helper. Any
                // other position may write the table's minimum into the quantity field.
                if (position == 0)
                {
                    // Obtendo valor do produto
                    if (cdproduto != -1)
                    {
                        utilscalc.obterValorUnitProd(db, cdproduto, atualizarConteudo);
                    }
                }
                else
                {
                    if (fgVincularTabPrecoQuantidade)
                    {
                        // The sub table's minimum is written into the quantity unless the quantity
                        // watcher caused this selection or a cart quantity must be kept. A minimum
                        // of 6.0 writes "6.0", and a minimum of 0 empties the field.
                        if (!forceSetValue.equals("spinnerSubTabelaPreco") && !quantidadeJáCadastrada)
                        {
                            final Double vlMinVol = tabPrecoSubVlMinVol.get(position - 1);
                            forceSetValue = "editTextQt";
                            // Clearing the box quantity drops a stale box count; the box watcher
                            // ignores empty text, so this does not overwrite the quantity.
                            editTextQtCaixa.setText("");
                            String qt = "";
                            if ((vlMinVol > 0))
                            {
                                qt = vlMinVol.toString();
                            }
                            editTextQt.setText(qt);
                        }
                        // Clearing the marker lets the next manual selection write its minimum
                        // again. Otherwise the one-time protection of a restored cart quantity is
                        // used up here.
                        if (forceSetValue.equals("spinnerSubTabelaPreco"))
                        {
                            forceSetValue = "";
                        }
                        else
                        {
                            quantidadeJáCadastrada = false;
                        }
                    }
                }
                // Positions with no matching entry in the list, and position 0, count as not
                // restricted.
                if (!tabPrecoSubRestrito.isEmpty() && position != 0)
                {
                    if (tabPrecoSubRestrito.size() >= position)
                    {
                        tabFgResrito = tabPrecoSubRestrito.get(position - 1) == 1;
                    }
                    else
                    {
                        tabFgResrito = false;
                    }
                }
                else
                {
                    tabFgResrito = false;
                }
                // Calculando validando do valor total
                utilscalc.calcularValorTotal(db, cdproduto, false, true);
            }

            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        // EditText quantidade.
        editTextQt.addTextChangedListener(new TextWatcher()
        {
            // The editando flag is true only while the recalculation runs, so text changes made
            // during it do not start a second recalculation.
            private boolean editando = false;

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            // Each quantity change recomputes the total with flags (false, true); a unit price
            // change uses (true, false).
            public void afterTextChanged(Editable s)
            {
                if (!editando)
                {
                    editando = !editando;

                    // O evento houve mudança na quantidade...
                    utilscalc.calcularValorTotal(db, cdproduto, false, true);


                    editando = !editando;
                }
            }
        });

        // EditText quantidade caixa.
        editTextQtCaixa.addTextChangedListener(new TextWatcher()
        {
            private boolean editando = false;

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            // Box quantity times the product's volume quantity becomes the unit quantity: 3 boxes
            // with a volume of 12 give 36. Text BigDecimal cannot parse is logged and leaves the
            // quantity unchanged.
            public void afterTextChanged(Editable s)
            {
                if (!editando)
                {
                    editando = !editando;
                    try
                    {
                        if (editTextQtCaixa.getText().length() != 0)
                        {
                            BigDecimal qtcaixa = new BigDecimal(editTextQtCaixa.getText().toString());
                            editTextQt.setText(qtcaixa.multiply(utilscalc.getQtvolume()).toString());
                        }
                    }
                    catch (Exception erro)
                    {
                        Log.e(PedidoProdutoNovoEditarActivity.TAG, erro.getMessage(), erro);
                    }
                    editando = !editando;
                }
            }
        });
        // EditText valor unitário de venda.
        editTextVlUnitarioVenda.addTextChangedListener(new TextWatcher()
        {
            private boolean editando = false;

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            // A price change first recomputes the total, then the fraction value. An empty field
            // sends 0.0, and text that does not parse is logged after the total has already been
            // recomputed.
            public void afterTextChanged(Editable s)
            {
                if (!editando)
                {
                    editando = !editando;

                    // O evento houve mudança no valor unitário...
                    utilscalc.calcularValorTotal(db, cdproduto, true, false);

                    try
                    {
                        if (!editTextVlUnitarioVenda.getText().toString().isEmpty())
                        {
                            utilscalc.calcularValorFracaoProduto(db, cdproduto, Double.parseDouble(editTextVlUnitarioVenda.getText().toString()), true);
                        }
                        else
                        {
                            utilscalc.calcularValorFracaoProduto(db, cdproduto, 0.0, true);
                        }
                    }
                    catch (Exception erro)
                    {
                        Log.e(PedidoProdutoNovoEditarActivity.TAG, erro.getMessage(), erro);
                    }

                    editando = !editando;
                }
            }
        });

        // Define a sub tabela de preço de acordo com a origem do preço...
        if (calc.getOrigemPrecoProd(cdproduto) != Calculo.MARGEM_CLIENTE)
        {
            // Não é marcem do cliente... (tabela de preço padrão ou de fabrica)
            // caso o pedido já estiver cadastrado...
            if (pedidoprod != null && pedidoprod.containsKey(PedidoProd.CDTABELASUB))
            {
                // The sub table stored in the cart takes priority over the one chosen earlier in
                // the session. Both apply only when the product's price does not come from the
                // client margin.
                utilscalc.setCdtabelasub(pedidoprod.getInt(PedidoProd.CDTABELASUB));
            }
            // Pegando o valor da sub tabela selecionada anteriormente
            else if (cdtabelasubSelecionado != 0)
            {
                // A previously chosen sub table is applied only when its code is non-zero.
                utilscalc.setCdtabelasub(cdtabelasubSelecionado);
            }
        }
        // Sem atualizar a tabela temporariamente...
        NaoAtualizarContentTemp naoAtualizarContentTemp = new NaoAtualizarContentTemp();
        // For 1.5 s the spinner listener passes atualizarConteudo = false to obterValorUnitProd,
        // so selections fired during setup are treated differently from later ones.
        naoAtualizarContentTemp.start();
        // Calculando o valor da Fração.
        try
        {
            // The initial fraction value is computed from the price field. An empty or non-numeric
            // field is logged and the fraction stays hidden.
            utilscalc.calcularValorFracaoProduto(db, cdproduto, Double.parseDouble(editTextVlUnitarioVenda.getText().toString()), true);
        }
        catch (Exception erro)
        {
            Log.e(PedidoProdutoNovoEditarActivity.TAG, erro.getMessage(), erro);
        }

        // Without a client, code 0, the history and detail buttons are disabled and get no
        // listener.
        if (calc.getCdcliente() == 0)
        {
            imageButtonHistoricoProduto.setEnabled(false);
            imageButtonDetalhaProduto.setEnabled(false);

        }
        else
        {
            imageButtonHistoricoProduto.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.v(TAG, "Clicou no botão histórico de venda do produto para um cliente.");

                    showHistoricoDocliente(produto.getCodigo());
                }
            });

            imageButtonDetalhaProduto.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.v(TAG, "Clicou no botão detalha produto.");
                    detalhaProduto(produto.getCodigo());

                }
            });

            imageButtonHistoricoProduto.setEnabled(true);
            imageButtonDetalhaProduto.setEnabled(true);
        }
        // The flex balance is shown only when getFgusaflex is 1; otherwise the view is removed
        // from the layout.
        if (calc.getFgusaflex() == 1)
        {
            textViewMnFlexSaldo.setText("Flex saldo: " + calc.getFlexSaldo(db).toString());
        }
        else
        {
            textViewMnFlexSaldo.setVisibility(View.GONE);
        }

        editTextObs.clearFocus();
        editTextQt.requestFocus();
        // Selecting all the text is posted so it runs after the focus request has taken effect,
        // letting the user overwrite the quantity directly.
        editTextQt.post(new Runnable()
        {
            public void run()
            {
                // Faz a seleção do conteúdo ao entrar no campo quantidade...
                editTextQt.selectAll();
            }

        });
    }

    /**
     * Back only closes the dialog. Unlike the close button, it neither removes the item nor calls
     * checkProdutoDepois.
     */
    public void onBackPressed()
    {
        Log.v(TAG, "Clicou em voltar.");

        super.onBackPressed();
        dismiss();
    }

    private void showHistoricoDocliente(int cdproduto)
    {
        // Shows the product's sales history for the current client and order.
        final DialogHistoricoProd dialogHistoricoProd = new DialogHistoricoProd(context, cdproduto, utilscalc.getCalc().getCdcliente(), pedidoProdutoCatalogoItens.getCdpedido(), db);

        dialogHistoricoProd.show();
    }

    protected void detalhaProduto(int cdproduto)
    {
        Calculo calc = utilscalc.getCalc();
        // The detail dialog receives the client, company, payment condition and state held by the
        // helper's Calculo.
        DialogProdutoDetalhes dialogProdutoDetalhes = new DialogProdutoDetalhes(context, cdproduto, calc.getCdcliente(), calc.getCdempresa(), calc.getCdcondicaopgto(), calc.getCdestado(), db);
        dialogProdutoDetalhes.show();
    }

    public void onClick(View v)
    {
        // The quantity is read before dispatch for every button. Blank text becomes 0, which
        // comprar rejects with an alert.
        String qtStr = editTextQt.getText().toString();
        if ("".equals(qtStr.trim()))
        {
            qtStr = "0";
        }
        final double qtdProduto = UtilsValues.getDoubleValue(qtStr);


        switch (v.getId())
        {
            // The user picks one of the enabled order types, and its code is passed to comprar
            // together with the quantity read at click time.
            case R.id.buttonComprarSelecionarTpPedido:
                // Dialog
                SelecionaItemComboboxDialog dialog = new SelecionaItemComboboxDialog(context, "Selecione o Tipo de Pedido")
                {
                    public boolean onClickItem(int cditem, int item, String textOption)
                    {
                        comprar(qtdProduto, cditem);

                        return true;
                    }
                };

                Cursor cursorTpPedido = null;
                SQLiteDatabase dbTpPedido = null;

                try
                {
                    dbTpPedido = db.getReadableDatabase();
                    // The query runs inside a transaction on the readable database. The finally
                    // block closes the cursor and ends the transaction even when an exception was
                    // caught.
                    dbTpPedido.beginTransaction();

                    // Cursor com os tipos de pedido habilitados...
                    cursorTpPedido = dbTpPedido.query(TipoPedido.TABELA, new String[]{TipoPedido.CODIGO, TipoPedido.NOME},
                            TipoPedido.FGHABILITADO + "=1",
                            null, null, null, null);

                    if (cursorTpPedido.getCount() != 0)
                    {
                        cursorTpPedido.moveToFirst();

                        Map<String, Integer> listaTipoPedidoNmCompra = new HashMap<String, Integer>();

                        do
                        {
                            // The map is keyed by type name, so two enabled types with the same
                            // name keep only the last code read. Its HashMap order also decides
                            // nothing about the codes.
                            listaTipoPedidoNmCompra.put(cursorTpPedido.getString(1), cursorTpPedido.getInt(0));
                        }
                        while (cursorTpPedido.moveToNext());

                        dialog.setListItens(listaTipoPedidoNmCompra);

                        // Mostando
                        dialog.show();
                    }
                    else
                    {
                        // With no enabled order type the user gets an alert and no purchase
                        // happens.
                        br.com.zenvatec.androidtools.utils.Utils.alert(context, "Não existe nenhum tipo de pedido cadastrado.");
                    }

                    dbTpPedido.setTransactionSuccessful();
                }
                catch (Exception erro)
                {
                    Log.e(TAG, erro.getMessage(), erro);
                }
                finally
                {
                    db.closeCursor(cursorTpPedido);
                    db.endTransaction(dbTpPedido);
                }
                break;
            case R.id.buttonComprar:
                Log.v(TAG, "Clicou no botão comprar.");
                // A direct buy passes order type 0.
                comprar(qtdProduto, 0);
                break;

            case R.id.buttonFechar:
                Log.v(TAG, "Clicou no botão fechar.");
                // Closing removes this product from an existing order, then calls
                // checkProdutoDepois(false). This happens only when fgprocerp is below 1, the
                // order is not printed, fgaltpedimp is 1, the order code is non-zero and the
                // product carries CODIGO.
                if (fgprocerp < 1 && fgpedimpresso == 2 && fgaltpedimp == 1)
                {
                    int cdpedido = pedidoProdutoCatalogoItens.getCdpedido();
                    if (cdpedido != 0 && produto.getAsContentValues().containsKey(Produto.CODIGO))
                    {
                        pedidoProdutoCatalogoItens.removePedidoProd(produto.getCodigo(), cdpedido);
                    }
                    checkProdutoDepois(false);
                }
                // The keyboard is closed 500 ms later through the handler, after dismiss has
                // already run.
                handler.postDelayed(new Thread()
                {
                    public void run()
                    {
                        Utils.closeKeyboard(context);
                    }
                }, 500);
                dismiss();
                break;
            case R.id.buttonVoltar:
                Log.v(TAG, "Clicou no botão voltar.");

                // Previous wraps from position 0 to the last entry.
                int idSpinnerVoltar = spinnerSubTabelaPreco.getSelectedItemPosition();
                int idSpinnerCount = spinnerSubTabelaPreco.getCount();
                if (idSpinnerVoltar != 0)
                {
                    spinnerSubTabelaPreco.setSelection(idSpinnerVoltar - 1);
                }
                else
                {
                    spinnerSubTabelaPreco.setSelection(idSpinnerCount - 1);

                }
                break;
            case R.id.buttonAvancar:
                Log.v(TAG, "Clicou no botão avançar.");
                // Next wraps from the last entry to position 1, skipping position 0. With 4
                // entries, pressing next from 3 goes to 1.
                int idSpinnerAvancar = spinnerSubTabelaPreco.getSelectedItemPosition();
                int idSpinnerCountNext = spinnerSubTabelaPreco.getCount();

                if (idSpinnerCountNext - 1 != idSpinnerAvancar)
                {
                    spinnerSubTabelaPreco.setSelection(idSpinnerAvancar + 1);
                }
                else
                {
                    if (idSpinnerAvancar == idSpinnerCountNext - 1)
                    {
                        spinnerSubTabelaPreco.setSelection(1);
                    }
                }
                break;
        }
    }

    /**
     * Adiciona o produto no carrinho de compras.
     * @param qtdProduto   quantidade para ser adicionado.
     * @param cdtipopedido tipo de pedido.
     */
    @SuppressWarnings("deprecation")
    private void comprar(double qtdProduto, int cdtipopedido)
    {
        // A zero or negative quantity stops the purchase before any hook or database call.
        if (qtdProduto <= 0)
        {
            br.com.zenvatec.androidtools.utils.Utils.alert(context, "Informe uma quantidade de produtos.");
            return;
        }

        try
        {
            Integer cdpedido = pedidoProdutoCatalogoItens.getCdpedido();

            // If the helper rejects the purchase with an exception, its message is shown and the
            // method returns before checkProdutoAntes runs.
            utilscalc.verificaCompraProduto(db, produto.getCodigo(), cdpedido, cdEmpresa);
        }
        catch (Exception erro)
        {
            Log.e(TAG, erro.getMessage(), erro);
            br.com.zenvatec.androidtools.utils.Utils.alert(context, "Erro de verificação da compra do produto:\n" + erro.getMessage());
            return;

        }

        // Código do pedido gerado...
        final int cdpedidoFinal = checkProdutoAntes();

        try
        {
            // Bundle contendo as informações do item do pedido...
            Bundle pedidoProdutoItem = new Bundle();

            PedidoProd pedidoprod = new PedidoProd();

            // The order code is resolved in three steps: the cart's code, then checkProdutoAntes's
            // result, then the seller's next code minus one. For example, a next code of 101 gives
            // 100.
            int cdpedido = pedidoProdutoCatalogoItens.getCdpedido();

            // Pega o código do pedido setado...
            if (cdpedido <= 0)
            {
                cdpedido = cdpedidoFinal;
            }
            // Código do pedido não foi gerado... então é necessário gerar um.
            if (cdpedido <= 0)
            {
                cdpedido = Utils.getNextCdPedido(db, utilscalc.getCalc().getCdvendedor()) - 1;
            }

            // An order code of 0 is not stored on the item.
            if (cdpedido != 0)
            {
                pedidoprod.setCdpedido(cdpedido);
            }

            // Before this call pedidoprod holds only the order code; the getters read below come
            // from the same object. A false result ends the purchase with the dialog still open.
            if (!utilscalc.checkDescontos(db,
                    pedidoprod,
                    produto.getCodigo(),
                    true,
                    utilizaTabPreco,
                    fgprontaentrega,
                    qtestoque,
                    controlaEstoque,
                    bloquearProdutoSemEstoque,
                    fgprocerp))
            {
                return;
            }

            // Código do produto.
            pedidoProdutoItem.putInt(PedidoProd.CDPRODUTO, produto.getCodigo());

            // Quantidade de venda.
            pedidoProdutoItem.putDouble(PedidoProd.QTVENDA, pedidoprod.getQtvenda());

            // Tabela de preço selecionada...
            if (pedidoprod.getAsContentValues().containsKey(PedidoProd.CDTABELASUB))
            {
                // CDTABELASUB goes into the Bundle only when pedidoprod carries it.
                pedidoProdutoItem.putInt(PedidoProd.CDTABELASUB, pedidoprod.getCdtabelasub());
            }
            // Pegar a sub tabela "0".
            if (cdtabelasubSelecionado == 0)
            {
                // The first purchase with no remembered sub table records the helper's current
                // one, mapping -1 to 0, and hands it to the subclass.
                cdtabelasubSelecionado = utilscalc.getCdtabelasub();

                if (cdtabelasubSelecionado == -1)
                {
                    cdtabelasubSelecionado = 0;
                }

                setCdtabelasubSelecionado(cdtabelasubSelecionado);
            }

            // Observação do item...
            String obs = editTextObs.getText().toString();
            pedidoProdutoItem.putString(PedidoProd.DSOBSERVACAO, obs);

            // Valor unitário de venda.
            pedidoProdutoItem.putDouble(PedidoProd.MNUNITVENDA, pedidoprod.getMnunitvenda());
            // Custo do produto.
            pedidoProdutoItem.putDouble(PedidoProd.MNCUSTO, pedidoprod.getMncusto());

            // Desconto.
            pedidoProdutoItem.putDouble(PedidoProd.MNDESCONTO, pedidoprod.getMndesconto());

            // Valor de venda original sem o desconto.
            pedidoProdutoItem.putDouble(PedidoProd.MNUNITVENDAORIG, pedidoprod.getMnunitvendaorig());

            // Valor base do FLEX.
            pedidoProdutoItem.putDouble(PedidoProd.VLBASEFLEX, pedidoprod.getVlBaseFlex());

            // Código da unidade do produto.
            pedidoProdutoItem.putInt(PedidoProd.CDUNIDADE, pedidoprod.getCdunidade());

            // Valor total do ICMS ST
            String vlIcmsstTotal = editTextVlIcmsstTotal.getText().toString();
            // Each tax field is parsed separately. Empty or non-numeric text only logs, and that
            // key is left out of the Bundle.
            try
            {
                pedidoProdutoItem.putDouble(PedidoProd.MNICMSST, Double.parseDouble(vlIcmsstTotal));
            }
            catch (Exception erro)
            {
                Log.e(PedidoProdutoNovoEditarActivity.TAG, erro.getMessage());
            }

            // Textview ipi total.
            String mnipiTotal = editTextVlIpiTotal.getText().toString();
            try
            {
                pedidoProdutoItem.putDouble(PedidoProd.MNIPITOTAL, Double.parseDouble(mnipiTotal));
            }
            catch (Exception erro)
            {
                Log.e(PedidoProdutoNovoEditarActivity.TAG, erro.getMessage());
            }
            String vlIpi = editTextVlIpi.getText().toString();

            try
            {
                pedidoProdutoItem.putDouble(PedidoProd.MNIPI, Double.parseDouble(vlIpi));
            }
            catch (Exception erro)
            {
                Log.e(PedidoProdutoNovoEditarActivity.TAG, erro.getMessage());
            }
            // Edit text alíquota de ipi.
            String percIpi = editTextPercIpi.getText().toString();
            try
            {
                // The IPI percentage goes under VLIPI and the unit IPI value under MNIPI.
                pedidoProdutoItem.putDouble(PedidoProd.VLIPI, Double.parseDouble(percIpi));
            }
            catch (Exception erro)
            {
                Log.e(PedidoProdutoNovoEditarActivity.TAG, erro.getMessage());
            }
            //Substituição tributária MVA.
            String vlSubTriMva = editTextVlSubTribMVA.getText().toString();
            try
            {
                pedidoProdutoItem.putDouble(PedidoProd.VLMVA, Double.parseDouble(vlSubTriMva));
            }
            catch (Exception erro)
            {
                Log.e(PedidoProdutoNovoEditarActivity.TAG, erro.getMessage());
            }

            if (textViewMnValor != null)
            {
                // The caller's price view shows the final unit price, rounded up to cents.
                textViewMnValor.setText(BigDecimal.valueOf(pedidoprod.getMnunitvenda()).setScale(2, BigDecimal.ROUND_UP).toString());
            }


            // Adiciona o produto no carrinho de compras...
            if (!pedidoProdutoCatalogoItens.addPedidoProd(produto.getCodigo(), pedidoProdutoItem, utilscalc.getCalc(), cdpedidoFinal, cdtipopedido))
            {
                // Não foi possível inserir o produto... sai do método.
                return;
            }

            // This runs only after addPedidoProd succeeds. If adding fails, the method returns
            // with the dialog open and checkProdutoDepois is not called.
            checkProdutoDepois(true);

            Utils.setTecladoVisivel(context, getCurrentFocus(), false);

            // De pois de comprado o produto a dialog deverá fechar...
            dismiss();
        }
        catch (Exception erro)
        {
            // Errors after checkProdutoAntes are only logged, and the dialog stays open.
            Log.e(PedidoProdutoNovoEditarActivity.TAG, erro.getMessage(), erro);
        }
    }

    /**
     * Verifica se o pedido ainda não foi concreizado para aproveita-lo ou gerar um novo. Esse método sempre é chamado antes do
     * método checkProdutoDepois(boolean addProduto) ser chamado. Nesse momento como não sabe ainda se o produto será concretizado
     * (compra efetuada) o boolean addProduto não é passado.
     * @return Código do pedido.
     */
    public abstract int checkProdutoAntes();

    /**
     * Verifica se o pedido ainda não foi concreizado após a ação executada pelo pressiionamento de um butão (Comprar ou Fechar.)
     * @param addProduto Indica se o produto foi adicionado no carrinho de compras.
     */
    public abstract void checkProdutoDepois(boolean addProduto);

    /**
     * Guarda o valor do código da sub tabela de preço.
     * @param cdtabelasubSelecionado Código da sub tabela de preço.
     */
    public abstract void setCdtabelasubSelecionado(int cdtabelasubSelecionado);

    /**
     * Define o código da aprovação de desconto.
     */
    public abstract void setCdvendaprovdesc(int cdvendaprovdesc);

    /**
     * Mostra o alert.
     * @param title Título do alerta.
     * @param msg   Mensagem do alerta.
     */
    public abstract void alertMenssagePedidoProdutoCatalagoDialog(String title, String msg);

    /**
     * Obtem a observação do pedido baseado na instância atual das tabelas...
     */
    private String getObservacao(int cdpedido, int cdproduto)
    {
        // Returns the note of the first PedidoProd row for the order and product, or "" when there
        // is no row or the query fails.
        EntityManager em = new EntityManager(db);

        Cursor cursorPedidoProd = null;
        try
        {
            // The where clause is built by concatenating the two integer codes.
            cursorPedidoProd = em.getCursor(PedidoProd.TABELA, new String[]{PedidoProd.DSOBSERVACAO}, PedidoProd.CDPEDIDO + "=" + cdpedido + " AND " + PedidoProd.CDPRODUTO + "=" + cdproduto);

            if (cursorPedidoProd.getCount() != 0)
            {
                cursorPedidoProd.moveToFirst();

                // Observação do produto.
                return cursorPedidoProd.getString(0);
            }
        }
        catch (Throwable erro)
        {
            erro.printStackTrace();
        }

        return "";
    }

    /**
     * Não atualiza o conteúdo temporariamente...
     */
    public class NaoAtualizarContentTemp extends Thread
    {
        /**
         * Holds atualizarConteudo false, then sets it true. It runs on its own thread, so the
         * constructor continues without waiting.
         */
        public void run()
        {
            atualizarConteudo = false;
            // Aguarda um tempo
            try
            {
                // The window lasts 1500 ms. An interruption is logged and the flag is set true
                // right away.
                Thread.sleep(1500);
            }
            catch (InterruptedException erro)
            {
                Log.e(PedidoProdutoNovoEditarActivity.TAG, erro.getMessage(), erro);
            }

            //Após o tempo, algumas operações podem atualizar os spinner com base na última
            // sub tabela selecionado.
            atualizarConteudo = true;
        }
    }

    /**
     * Loads the product's stock in the background into qtestoque, which comprar reads. Errors are
     * logged and leave the previous value in place.
     */
    public class CalculaEstoque extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Obtendo o estoque e validando o produto...
                qtestoque = utilscalc.getEstoqueProduto(db, fgprontaentrega, produto.getCodigo(), true, controlaEstoque);
            }
            catch (Exception erro)
            {
                Log.e(PedidoProdutoNovoEditarActivity.TAG, erro.getMessage(), erro);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
            // Nothing follows completion here; any stock display comes from the helper's
            // setEstoqueProduto callback.
            super.onPostExecute(unused);
        }
    }
}
