/*
 * Drives the order create/edit screen. The four tab fragments register event interfaces through
 * the setters and then call back into this activity. It keeps the order state in bundleValores and
 * dadosPedido, fills spinners and tables from SQLite, recomputes totals into valores and saves the
 * order header with its payment forms. onCreate must build the spinner lists in the bundle before
 * the pager creates the tabs that read them. Many actions first call salvarPedido(true) so the
 * order has a code, then finish this screen and start another. While FGPROCERP is not 0 the order
 * counts as closed: edits are refused and controls are disabled.
 */
package br.com.cyrefen.operacional;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CadastroClientesActivity;
import br.com.cyrefen.activity.VendasFragment;
import br.com.cyrefen.bean.Agenda;
import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Boleto;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.CondicaoPgto;
import br.com.cyrefen.bean.ContaBancaria;
import br.com.cyrefen.bean.ContasReceber;
import br.com.cyrefen.bean.DescFlexProduto;
import br.com.cyrefen.bean.Empresa;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.NFeMail;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoFormaPgto;
import br.com.cyrefen.bean.PedidoLog;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.ProdutoClasse;
import br.com.cyrefen.bean.TabPrecoSub;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.Usuario;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.crm.CRMActivity;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.historicoprodutoclientes.HistoricoProdutoClienteActivity;
import br.com.cyrefen.printer.ImprimirVisualizar;
import br.com.cyrefen.servicos.BoletoBackgroundManager;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.sistema.GerarBoletoDialog;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.ConfirmDialog;
import br.com.cyrefen.utils.PedidosAnterioresDialog;
import br.com.cyrefen.utils.SlidingTabLayout;
import br.com.cyrefen.utils.Utils;
import br.com.cyrefen.utils.ViewPagerAdapter;
import br.com.cyrefen.utils.ViewPagerExtra;
import br.com.zenvatec.androidtools.dialogs.CalendarPickerDialog;
import br.com.zenvatec.androidtools.utils.ListAdapterValues;
import br.com.zenvatec.androidtools.utils.PersistMap;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tela de inclusão/edição de pedido. As quatro abas (identificação, produtos, fechamento e
 * financeiro) só possuem os componentes; esta tela guarda o estado em bundleValores, faz os
 * cálculos com Calculo/UtilsCalculo, grava o pedido (TTPEDIDO, TTPEDIDOPROD, TTPEDIDOFORMAPGTO,
 * TTDESCFLEX, TTPEDIDOLOG) e abre as telas auxiliares do pedido.
 */
public class PedidoNovoEditarActivity extends FragmentActivity {

	/**
	 * Also the prefix of intent extra keys such as TAG + ".codpedido" and TAG + ".cdcliente",
	 * which the history, CRM and item screens send back when they reopen this activity.
	 */
	public static final String TAG = "PedidoNovoEditarActivity";

	/**
	 * Valores de ultimoCampoEditado do fechamento: indicam qual campo de desconto manda no cálculo.
	 */
	private static final String CAMPO_DESCONTO = "editTextPedidoDesconto";
	/**
	 * Any other value of the last edited field, including null, makes the R$ discount drive and
	 * the percentage be derived from it.
	 */
	private static final String CAMPO_PERCENTUAL_DESCONTO = "editTextPercentualDesconto";

	/**
	 * Chave do bundle enviado pelo catálogo com o tipo de pedido de cada item (CDPEDIDOPROD ->
	 * CDTIPOPEDIDO).
	 */
	private static final String CDPRODUTOCDTPPEDIDO = PedidoProdutoCatalogoItens.TAG + ".cdprodutocdtppedido";

	/**
	 * Built in onCreate with the fragment class names below; the pager creates the tabs from it.
	 */
	private ViewPagerAdapter adapter;
	private DataBaseManager db;
	private TimeOut timeout;
	private Handler handler;
	private Context context;
	/**
	 * Created in onCreate before any loader runs. It holds the spinner lists and maps, the codes
	 * of the current order (codpedido, cdcliente, cdempresa, cdcondpgto, cdvendedor), its status
	 * (fgprocerp) and the original intent extras under "intencao".
	 */
	private Bundle bundleValores = null;
	/**
	 * Fragment class names; positions must match Titles, because the pager index is used as the
	 * tab number (1 products, 2 closing).
	 */
	private List<String> fragmentos;

	private ViewPagerExtra pager;
	private SlidingTabLayout tabs;

	// Títulos das abas
	private CharSequence Titles[] = {"Identificação", "Produtos", "Fechamento", "Financeiro"};
	/**
	 * Must equal the length of Titles and of fragmentos; it also sets the off-screen page limit to
	 * 3, so all tabs stay alive.
	 */
	private int Numboftabs = 4;

	/**
	 * Calculadora de preços compartilhada, ligada ao cliente, empresa e condição de pagamento do
	 * pedido (obterInfoProdutos). O fechamento a usa para recalcular pela tabela de preço.
	 */
	Calculo calc = null;

	private PedidoNovoEditarIdentificacaoFragmentEvent onPedidoNovoEditarIdentificacaoFragmentEvent;
	private PedidoNovoEditarProdutosFragmentEvent onPedidoNovoEditarProdutosFragmentEvent;
	private PedidoNovoEditarFechamentoFragmentEvent onPedidoNovoEditarFechamentoFragmentEvent;
	private PedidoNovoEditarFinanceiroFragmentEvent onPedidoNovoEditarFinanceiroFragmentEvent;

	/**
	 * Valores do pedido como estão gravados (vazio para um pedido novo).
	 */
	private ContentValues dadosPedido = new ContentValues();

	/**
	 * Spinner labels and a map keyed by position plus label, for example "12 - ACME" at position 1
	 * gives the key "112 - ACME". The position prefix keeps two clients with the same label apart.
	 * Position 0 is a blank entry.
	 */
	private ArrayList<String> clientes = null;
	private HashMap<String, Integer> clientesCod = null;
	/**
	 * SQL fragment set only for non-master users tied to a vendor who may not sell to every
	 * client; carregarClientes ANDs it into the client filter.
	 */
	private String filtroClientePorVendedor = null;
	/**
	 * Client bound into the OR clause of carregarClientes, so it appears in the list even when the
	 * filters would hide it; the order's client, or the one sent by the opening screen.
	 */
	private int cdclienteSelecionar = 0;

	private boolean utilizaTabPreco = false;
	/**
	 * Starts true and is replaced in onCreate by the stored setting, whose default is also "1".
	 * When true, a stock shortage refuses items and closing; when false, it only warns.
	 */
	private boolean bloquearProdutoSemEstoque = true;

	/**
	 * Makes setClientesOnSpinnerCliente post preencherIdentificacao just once, so later client
	 * reloads do not overwrite dates and observations the user has typed.
	 */
	private boolean identificacaoPreenchida = false;
	/**
	 * Set when the stored payment forms have been copied into the closing tab. salvarFormasPgto
	 * writes nothing until then, so saving before that tab exists cannot delete the stored forms.
	 */
	private boolean formasPgtoCarregadas = false;
	/**
	 * Re-entrancy guard: writing result fields fires the closing tab's text watchers, which call
	 * calcularValoresPedido again.
	 */
	private boolean calculando = false;
	/**
	 * Form code (1 to 11) that setTipoPagamento last checked by itself. A form matching it may be
	 * swapped for a newer suggestion; a form the user chose is left alone.
	 */
	private int formaPgtoSugerida = 0;

	/**
	 * Result of the last calcularValoresPedido. The credit check, the minimum check, the form
	 * suggestion and montarPedido read it, so a recalculation must come first.
	 */
	private ValoresPedido valores = new ValoresPedido();

	private PedidoLocalizarClientes loc = null;
	/**
	 * Created on the first mostrarProgresso and reused after; onDestroy dismisses it so no window
	 * outlives the activity.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Valores monetários do pedido calculados por calcularTotais.
	 */
	private static class ValoresPedido {
		/**
		 * Fields named mn hold R$ amounts at two decimals; vldesconto, vldescondpgto and
		 * pcbonificacao hold percentages. mntotal excludes IPI and ICMS-ST; mntotaltri adds them.
		 */
		BigDecimal mnprodutos = BigDecimal.ZERO;
		BigDecimal mnipi = BigDecimal.ZERO;
		BigDecimal mnicmsst = BigDecimal.ZERO;
		BigDecimal mnfrete = BigDecimal.ZERO;
		BigDecimal mndesctroca = BigDecimal.ZERO;
		BigDecimal vldesconto = BigDecimal.ZERO;
		BigDecimal mndesconto = BigDecimal.ZERO;
		BigDecimal vldescondpgto = BigDecimal.ZERO;
		BigDecimal mndescondpgto = BigDecimal.ZERO;
		BigDecimal pcbonificacao = BigDecimal.ZERO;
		BigDecimal mnbonificacao = BigDecimal.ZERO;
		BigDecimal mntotal = BigDecimal.ZERO;
		BigDecimal mntotaltri = BigDecimal.ZERO;
	}

	/**
	 * Tipo de pedido do spinner: o adapter e as chaves de tpPedidoCod usam toString, que aqui é o
	 * nome do tipo.
	 */
	private static class TipoPedidoItem extends TipoPedido {
		/**
		 * A null name becomes an empty string, so toString and the tpPedidoCod keys built from it
		 * are never null.
		 */
		private final String nome;

		TipoPedidoItem(int codigo, String nome) {
			super();
			this.nome = (nome == null) ? "" : nome;
			setCodigo(codigo);
			setNome(this.nome);
		}

		@Override
		public String toString() {
			return nome;
		}
	}

	/**
	 * Evento para acessar os componentes da aba de identificação.
	 */
	public interface PedidoNovoEditarIdentificacaoFragmentEvent {
		/**
		 * The tab fills these getters when its views exist. Until then they can return null, which
		 * is why the methods here check each component before use.
		 */
		public Spinner getSpinnerEmpresa();
		public Spinner getSpinnerVendedor();
		public Spinner getSpinnerCliente();
		public Spinner getSpinnerTpPedido();
		public Spinner getSpinnerEnderecoEntrega();
		public EditText getEditTextContato();
		public EditText getEditTextEmissao();
		public EditText getEditTextEntrega();
		public EditText getEditTextObs();
		public RadioGroup getRadioGroupTpVenda();
		public ImageButton getImageButtonObservacoes();
	}

	/**
	 * Evento para acessar os componentes da aba de produtos.
	 */
	public interface PedidoNovoEditarProdutosFragmentEvent {
		/**
		 * Row 0 of the product table is the header row; item rows start at index 1 and carry
		 * hidden columns checkBoxItem and textViewNumLinha.
		 */
		public TableLayout getTableProdutoList();
		public ImageButton getImageButtonProdutoNovo();
		public ImageButton getImageButtonProdutoExcluir();
		public ImageButton getImageButtonDuplicarProdutosUtilmoPedido();
		public ImageButton getImageButtonCatalogo();
		public ImageButton getImageButtonReporCarga();
		public ImageButton getImageButtonQt();
	}

	/**
	 * Evento para acessar os componentes da aba de fechamento.
	 */
	public interface PedidoNovoEditarFechamentoFragmentEvent {
		/**
		 * The setters write the discount fields directly; setUltimoCampoEditado changes which
		 * discount field calcularValoresPedido treats as the driver.
		 */
		public void setEditTextPedidoDesconto(String texto);
		public void setEditTextPercentualDesconto(String texto);
		public void setUltimoCampoEditado(String campo);
		public String getUltimoCampoEditado();
		public Spinner getSpinnerCondPgto();
		public RadioGroup getRadioGroupTipoFrete();
		public LinearLayout getLinearLayoutIdautocarddebt();
		public LinearLayout getLinearLayoutIdautocardcred();
		public LinearLayout getLinearLayoutFlex();
		public ImageButton getImageButtonRateaDesconto();
		public ImageButton getImageButtonFecharConfirma();
		public ImageButton getImageButtonFecharCalcular();
		public ImageButton getImageButtonFecharConfirmaFragmentar();
		public ImageButton getImageButtonGerarBoleto();
		public ImageButton getImageButtonGerarNFe();
		public EditText getEditTextPercDescontoBonificacao();
		public EditText getEditTextDescontoBonificacao();
		public EditText getEditTextPercentualDesconto();
		public EditText getEditTextPercDescCondPgto();
		public EditText getEditTextDescCondPgto();
		public EditText getEditTextPedidoTotal();
		public EditText getEditTextPedidoProdutos();
		public EditText getEditTextPedidoFrete();
		public EditText getEditTextPedidoDescontoTroca();
		public EditText getEditTextPedidoDesconto();
		public EditText getEditTextMnTotalImpostos();
		public EditText getEditTextMnIPI();
		public EditText getEditTextMnICMSST();
		public EditText getEditTextFlexDebito();
		public EditText getEditTextFlexCred();
		public EditText getEditTextFlexSaldo();
		public EditText getEditTextIdautocarddebt();
		public EditText getEditTextIdautocardcred();
		/**
		 * The eleven checkboxes and the matching value fields are read in this order by
		 * getCheckBoxesFormaPgto and getEditTextsFormaPgto, giving form codes 1 (duplicata) to 11
		 * (Pix).
		 */
		public CheckBox getCheckBoxDuplicata();
		public CheckBox getCheckBoxCheque();
		public CheckBox getCheckBoxCarteira();
		public CheckBox getCheckBoxCreditocc();
		public CheckBox getCheckBoxChqTerceiros();
		public CheckBox getCheckBoxEncdeContas();
		public CheckBox getCheckBoxDinheiro();
		public CheckBox getCheckBoxCartaoDebito();
		public CheckBox getCheckBoxCartaoCredito();
		public CheckBox getCheckBoxVale();
		public CheckBox getCheckBoxPix();
		public EditText getEditTextDuplicataValor();
		public EditText getEditTextChequeValor();
		public EditText getEditTextCarteiraValor();
		public EditText getEditTextCreditoccValor();
		public EditText getEditTextChqTerceirosValor();
		public EditText getEditTextEncdeContasValor();
		public EditText getEditTextDinheiroValor();
		public EditText getEditTextCartaoDebitoValor();
		public EditText getEditTextCartaoCreditoValor();
		public EditText getEditTextValeValor();
		public EditText getEditTextPixValor();
	}

	/**
	 * Evento para acessar a tabela da aba financeiro.
	 */
	public interface PedidoNovoEditarFinanceiroFragmentEvent {
		/**
		 * The table is rebuilt by popularTabFinanceiro with the client's open receivables.
		 */
		public TableLayout getTableFinanceiro();
	}

	public PedidoNovoEditarIdentificacaoFragmentEvent getOnPedidoNovoEditarIdentificacaoFragmentEvent() {
		return onPedidoNovoEditarIdentificacaoFragmentEvent;
	}

	/**
	 * Each tab registers its event when it is created. Until then the field is null, and the
	 * methods that need that tab return early or fall back to bundleValores and dadosPedido.
	 */
	public void setOnPedidoNovoEditarIdentificacaoFragmentEvent(PedidoNovoEditarIdentificacaoFragmentEvent event) {
		this.onPedidoNovoEditarIdentificacaoFragmentEvent = event;
	}

	public PedidoNovoEditarProdutosFragmentEvent getOnPedidoNovoEditarProdutosFragmentEvent() {
		return onPedidoNovoEditarProdutosFragmentEvent;
	}

	public void setOnPedidoNovoEditarProdutosFragmentEvent(PedidoNovoEditarProdutosFragmentEvent event) {
		this.onPedidoNovoEditarProdutosFragmentEvent = event;
	}

	public PedidoNovoEditarFechamentoFragmentEvent getOnPedidoNovoEditarFechamentoFragmentEvent() {
		return onPedidoNovoEditarFechamentoFragmentEvent;
	}

	public void setOnPedidoNovoEditarFechamentoFragmentEvent(PedidoNovoEditarFechamentoFragmentEvent event) {
		this.onPedidoNovoEditarFechamentoFragmentEvent = event;
	}

	public PedidoNovoEditarFinanceiroFragmentEvent getOnPedidoNovoEditarFinanceiroFragmentEvent() {
		return onPedidoNovoEditarFinanceiroFragmentEvent;
	}

	public void setOnPedidoNovoEditarFinanceiroFragmentEvent(PedidoNovoEditarFinanceiroFragmentEvent event) {
		this.onPedidoNovoEditarFinanceiroFragmentEvent = event;
	}

	/**
	 * Estado compartilhado com as abas.
	 */
	public Bundle getBundleValores() {
		// Returns the live bundle, so the tabs read and write the same state this activity uses.
		return bundleValores;
	}

	/**
	 * Monta o estado do pedido (novo ou existente) antes das abas: listas dos spinners, dados do
	 * usuário/vendedor e do pedido gravado. As abas leem tudo pelo bundleValores.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pedido_novo_editar);

		context = this;
		// Shared inactivity timer; onUserInteraction restarts it on every touch.
		timeout = TimeOut.getInstancia(this);
		db = DataBaseManager.getDb();
		handler = new Handler();

		// Created first because every loader below writes its lists and maps into it.
		bundleValores = new Bundle();

		Bundle extras = getIntent().getExtras();
		// An activity started without extras gets an empty bundle, so the lookups below return
		// their defaults instead of failing.
		if (extras == null) {
			extras = new Bundle();
		}
		// The original extras are kept under "intencao". voltar reads the agenda and selection
		// keys from it; the catalog and the fragmentation read the per-item order type map.
		bundleValores.putBundle("intencao", extras);

		// O código do pedido chega por chaves diferentes conforme a tela que abriu esta.
		int codpedido = extras.getInt(PedidoListActivity.TAG + ".codpedido", 0);
		// The first non-zero code wins: the list screen key, then the item screen key, then this
		// screen's own key (used by the history and CRM screens when they return).
		if (codpedido == 0) {
			codpedido = extras.getInt(PedidoProdutoNovoEditarActivity.TAG + ".codpedido", 0);
		}
		if (codpedido == 0) {
			codpedido = extras.getInt(TAG + ".codpedido", 0);
		}

		// An unknown code is treated as a new order. dadosPedido stays empty, so every getInt
		// below reads 0.
		if (codpedido != 0) {
			Pedido pedido = new Pedido();
			if (pedido.findById(codpedido)) {
				dadosPedido = pedido.getAsContentValues();
			} else {
				Log.w(TAG, "Pedido " + codpedido + " não foi encontrado.");
				codpedido = 0;
			}
		}

		bundleValores.putInt("codpedido", codpedido);
		// 1 marks a new order and 2 an existing one; salvarPedido switches it to 2 after the first
		// insert.
		bundleValores.putInt("insertUpdateDelete", (codpedido == 0) ? 1 : 2);

		// Usuário e vendedor logados.
		final String codUsuarioLogado = System.getProperty("codUsuarioLogado");
		// A missing logged-user property counts as master, the same as the user code "0"; masters
		// skip the permission lookup and the vendor filter.
		final boolean userMaster = (codUsuarioLogado == null || "0".equals(codUsuarioLogado.trim()));
		bundleValores.putBoolean("userMaster", userMaster);
		bundleValores.putInt("fgvendedorfuncao", UtilsValues.getIntegerValue(System.getProperty("fgVendedorFuncao"), Vendedor.FGFUNCAO_VENDEDOR));

		final int cdvendedorLogado = UtilsValues.getIntegerValue(System.getProperty("codVendedorLogado"), 0);

		// Masters may always change the condition. Other users need the user flag equal to 1; if
		// the user is not found or the code cannot be parsed, it stays false.
		boolean alterarCondPgto = userMaster;
		int cdempresapadrao = 0;
		if (!userMaster) {
			Usuario usuario = new Usuario();
			try {
				if (usuario.findById(Integer.parseInt(codUsuarioLogado.trim()))) {
					alterarCondPgto = (usuario.getFgalteracondpgto() == 1);
				}
			} catch (Exception e) {
				Log.w(TAG, "Não foi possível ler a permissão de alterar a condição de pagamento.", e);
			}

			cdempresapadrao = UtilsValues.getIntegerValue(System.getProperty("cdempresaPadraoVendedorLogado"), 0);

			String codVendedorLogado = System.getProperty("codVendedorLogado");
			// Example: logged vendor 7 without the sell-to-all setting gives "CLI.<vendor
			// column>=7". With the setting equal to "1", or with no vendor code, there is no
			// filter.
			if (codVendedorLogado != null && !codVendedorLogado.trim().isEmpty()
					&& !"1".equals(System.getProperty("usuarioVendPraTodosClientes"))) {
				filtroClientePorVendedor = "CLI." + Cliente.CDVENDEDOR + "=" + String.valueOf(cdvendedorLogado);
			}
		}
		bundleValores.putBoolean("alterarCondPgto", alterarCondPgto);
		bundleValores.putInt("cdempresapadrao", cdempresapadrao);

		// Vendor sale type of the logged vendor. It drives the default of the delivery radio just
		// below and is also handed to the tabs through the bundle.
		int fgtipovendaVendedor = Utils.getIntColuna(db, cdvendedorLogado, Vendedor.TABELA, Vendedor.FGVENDA, Vendedor.CODIGO);
		bundleValores.putInt("fgtipovendaVendedor", fgtipovendaVendedor);

		// Configurações do sistema.
		AdmData admData = new AdmData();
		admData.loadPropertiesSystem(db);
		Integer fgControlaEstq = admData.getFgControlaEstq();
		Integer fgUtilizarTabPreco = admData.getFgutilizartabpreco();
		utilizaTabPreco = (fgUtilizarTabPreco != null && fgUtilizarTabPreco == 1);
		bundleValores.putBoolean("controlaEstoque", (fgControlaEstq != null && fgControlaEstq == 1));
		bundleValores.putBoolean("popularlistaEndereco", true);

		PersistMap persistMap = new PersistMap(db);
		// Stored setting read with the default "1", so the blocking rule applies unless the
		// setting has been changed to something else.
		bloquearProdutoSemEstoque = "1".equals(persistMap.getValue(AdmData.FGBLOQUEARPRODUTOSEMESTOQUE, "1"));

		// Dados do pedido gravado (ou os iniciais de um pedido novo).
		final int cdclientePedido = getInt(dadosPedido, Pedido.CDCLIENTE);
		// For a new order dadosPedido is empty, so fgprocerp starts at 0 (open).
		bundleValores.putInt("fgprocerp", getInt(dadosPedido, Pedido.FGPROCERP));
		bundleValores.putInt("fgpedimpresso", dadosPedido.containsKey(Pedido.FGPEDIMPRESSO) && dadosPedido.get(Pedido.FGPEDIMPRESSO) != null
				? getInt(dadosPedido, Pedido.FGPEDIMPRESSO) : Pedido.FGPEDIMPRESSO_NAO);
		// An existing order keeps its stored vendor. A new order, or one stored without a vendor,
		// takes the logged vendor.
		bundleValores.putInt("cdvendedor", (codpedido != 0 && getInt(dadosPedido, Pedido.CDVENDEDOR) != 0)
				? getInt(dadosPedido, Pedido.CDVENDEDOR) : cdvendedorLogado);
		bundleValores.putInt("cdcondpgto", getInt(dadosPedido, Pedido.CDCONDPGTO));

		// The stored FGVENDA is used only when it is one of the two known values; a new order
		// reads 0 and falls to the vendor type rule.
		int fgprontaentrega = getInt(dadosPedido, Pedido.FGVENDA);
		if (fgprontaentrega != Pedido.FGVENDA_ENTREGA_FUTURA && fgprontaentrega != Pedido.FGVENDA_PRONTA_ENTREGA) {
			// Mesma regra do rádio da identificação: 2 e 4 começam em entrega futura.
			fgprontaentrega = (fgtipovendaVendedor == 2 || fgtipovendaVendedor == 4)
					? Pedido.FGVENDA_ENTREGA_FUTURA : Pedido.FGVENDA_PRONTA_ENTREGA;
		}
		bundleValores.putInt("fgprontaentrega", fgprontaentrega);

		if (codpedido != 0) {
			bundleValores.putInt("cdempresa", getInt(dadosPedido, Pedido.CDEMPRESA));
			// Freight type goes into the bundle only when stored; otherwise
			// visualizarDadosFechamento uses the company default or CIF.
			if (dadosPedido.get(Pedido.FGTIPOFRETE) != null) {
				bundleValores.putInt("fgtipofretepadrao", getInt(dadosPedido, Pedido.FGTIPOFRETE));
			}
			if (cdclientePedido != 0) {
				// Com o cliente já no bundle, a seleção do spinner não recarrega os padrões do
				// cadastro (condição, tipo de pedido) por cima dos valores do pedido.
				bundleValores.putInt("cdcliente", cdclientePedido);
				carregarDadosCliente(cdclientePedido);
			}
			// The stored client is also bound into the client query, so it stays listed even if
			// now inactive or outside the filter.
			cdclienteSelecionar = cdclientePedido;
		} else {
			// Cliente enviado pelo cadastro, pelo histórico/CRM ou pela agenda (esta a identificação
			// seleciona sozinha; aqui só garante que ele esteja na lista).
			cdclienteSelecionar = extras.getInt(CadastroClientesActivity.TAG + ".cdcliente", 0);
			// New order: the first non-zero client code among the three opening screens' keys is
			// used.
			if (cdclienteSelecionar == 0) {
				cdclienteSelecionar = extras.getInt(TAG + ".cdcliente", 0);
			}
			if (cdclienteSelecionar == 0) {
				cdclienteSelecionar = extras.getInt("AgendaActivity.cdcliente", 0);
			}
		}

		// This order matters. carregarVendedores binds the "cdvendedor" written above, and
		// carregarClientes uses the vendor filter and cdclienteSelecionar set above.
		carregarEmpresas();
		carregarVendedores(getInt(dadosPedido, Pedido.CDVENDEDOR));
		carregarTiposPedido(getInt(dadosPedido, Pedido.CDTIPOPEDIDO));
		// Como na visita: usa o filtro da última localização de clientes; sem resultado, todos.
		carregarClientes(PedidoLocalizarClientes.getFiltroCliente());
		// A stored location filter that matches no one is dropped, and the full list is loaded
		// instead.
		if (clientesCod.size() == 0) {
			carregarClientes(null);
			PedidoLocalizarClientes.cleanFiltro();
		}
		// An empty map stands in until a client is chosen and populateSpinnerEndereco fills it.
		// montarPedido reads its size, so the key must never be missing.
		bundleValores.putSerializable("enderecoCod", new HashMap<String, Integer>());
		// No tab exists yet, so this call only builds the cdCondPgto map in the bundle and returns
		// before touching a spinner.
		populateSpinnerCondPgtoOnSelectClient();

		// Binds the calculator to the codes in the bundle; for a new order all three are 0 until
		// the user picks them.
		obterInfoProdutos();

		fragmentos = new ArrayList<String>();

		// A ordem deve seguir Titles: 0 Identificação, 1 Produtos, 2 Fechamento, 3 Financeiro.
		fragmentos.add(PedidoNovoEditarIdentificacaoFragment.class.getName());
		fragmentos.add(PedidoNovoEditarProdutosFragment.class.getName());
		fragmentos.add(PedidoNovoEditarFechamentoFragment.class.getName());
		fragmentos.add(PedidoNovoEditarFinanceiroFragment.class.getName());

		// The last argument is passed as null; the adapter gets the titles, the tab count and the
		// class names.
		adapter = new ViewPagerAdapter(context, getSupportFragmentManager(), Titles, Numboftabs, fragmentos, null);

		pager = (ViewPagerExtra) findViewById(R.id.viewPager);
		// As abas usam os componentes umas das outras (tipo de pedido -> repor carga, cliente ->
		// condição de pagamento), então todas são criadas juntas.
		pager.setOffscreenPageLimit(Numboftabs - 1);
		pager.setAdapter(adapter);

		tabs = (SlidingTabLayout) findViewById(R.id.tabs);
		tabs.setDistributeEvenly(true);

		// The selected tab indicator uses the theme color; returning 0 for the divider gives a
		// transparent divider.
		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(R.color.tabsScrollColor);
			}

			public int getDividerColor(int position) {
				return 0;
			}
		});

		tabs.setViewPager(pager);

		// Hides the soft keyboard when the user changes tab, so it does not stay over the new
		// page.
		tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				Log.v(TAG, "Foi para tab " + position + ".");
				Utils.closeKeyboard(context);
			}
		});

		// Voltando da tela do item, do catálogo ou do histórico, abre direto nos produtos.
		if (extras.containsKey(PedidoProdutoNovoEditarActivity.TAG + ".codpedido")) {
			// Only the key sent by the item screen is tested. The false argument switches tab
			// without the scroll animation.
			pager.setCurrentItem(1, false);
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so the dialog window is not left attached to a
		// finishing activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Qualquer toque reinicia a contagem do tempo de inatividade.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		timeout.reiniciar(this);
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		// The back key does not simply finish the screen; voltar saves the open order and opens
		// the previous screen explicitly.
		voltar();
	}

	/**
	 * Grava o pedido aberto (sem alertas) e volta para a agenda, quando o pedido veio dela, ou para a
	 * lista de pedidos com o filtro que ela tinha.
	 */
	private void voltar() {
		// Only an existing open order is saved, and silently. A new order that was never saved is
		// not inserted, and a failed save does not stop the user from leaving.
		if (bundleValores.getInt("codpedido") != 0 && bundleValores.getInt("fgprocerp") == 0) {
			salvarPedido(false);
		}

		Bundle intencao = bundleValores.getBundle("intencao");
		Intent intent;
		// The "AgendaActivity.cdagenda" key in the original extras means the order came from the
		// agenda, so it returns there.
		if (intencao != null && intencao.containsKey("AgendaActivity.cdagenda")) {
			intent = new Intent(this, AgendaActivity.class);
		} else {
			intent = new Intent(this, PedidoListActivity.class);
			// Fragment 0 of the sales list; the "selection" string from the original extras
			// restores the list filter it had.
			intent.putExtra(VendasFragment.TAG + ".fragmento", 0);
			if (intencao != null && intencao.getString("selection") != null) {
				intent.putExtra("selection", intencao.getString("selection"));
			}
		}

		// finish comes before startActivity so this screen is not left in the back stack under the
		// screen it opens.
		finish();
		startActivity(intent);
	}

	/**
	 * Empresas do spinner: posição 0 em branco, chaves posição + nome.
	 */
	private void carregarEmpresas() {
		ArrayList<String> empresas = new ArrayList<String>();
		HashMap<String, Integer> cdEmpresa = new HashMap<String, Integer>();
		HashMap<String, Integer> fgTipoFretePadrao = new HashMap<String, Integer>();

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = db.getReadableDatabase();
			// Reads run inside a transaction that is marked successful, then closed through the db
			// helper in finally, even after an exception.
			database.beginTransaction();

			cursor = database.query(Empresa.TABELA,
					new String[] { Empresa.CODIGO, Empresa.IDFANTASIA, Empresa.FGFRETEPADRAO },
					null, null, null, null, Empresa.IDFANTASIA);

			// A blank entry at position 0 makes the real rows start at 1. Example: the second
			// company "Loja Centro" gets the key "2Loja Centro".
			empresas.add(" ");
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				int pos = 1;
				do {
					String item = cursor.getString(1) == null ? "" : cursor.getString(1);
					empresas.add(item);
					cdEmpresa.put(String.valueOf(pos) + item, cursor.getInt(0));
					// A company without a default freight type gets no entry, so a lookup for it
					// finds nothing rather than 0.
					if (!cursor.isNull(2)) {
						fgTipoFretePadrao.put(String.valueOf(pos) + item, cursor.getInt(2));
					}
					pos++;
				} while (cursor.moveToNext());
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			// On an error the lists keep whatever rows were read before it and are still written
			// to the bundle.
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(database);
		}

		bundleValores.putSerializable("empresas", empresas);
		bundleValores.putSerializable("cdEmpresa", cdEmpresa);
		bundleValores.putSerializable("fgTipoFretePadrao", fgTipoFretePadrao);
	}

	/**
	 * Vendedores ativos (e o do pedido, mesmo inativo). Posição 0 em branco.
	 */
	private void carregarVendedores(int cdvendedorPedido) {
		ArrayList<String> vendedores = new ArrayList<String>();
		HashMap<String, Integer> cdvendedores = new HashMap<String, Integer>();

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = db.getReadableDatabase();
			database.beginTransaction();

			// Active vendors plus the stored vendor and the bundle vendor, so an inactive vendor
			// of an existing order still shows. Both placeholders may receive the same code.
			cursor = database.query(Vendedor.TABELA,
					new String[] { Vendedor.CODIGO, Vendedor.NOME },
					Vendedor.ATIVO + "=1 OR " + Vendedor.CODIGO + "=? OR " + Vendedor.CODIGO + "=?",
					new String[] { String.valueOf(cdvendedorPedido), String.valueOf(bundleValores.getInt("cdvendedor")) },
					null, null, Vendedor.NOME);

			vendedores.add(" ");
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				int pos = 1;
				do {
					String item = cursor.getString(1) == null ? "" : cursor.getString(1);
					vendedores.add(item);
					cdvendedores.put(String.valueOf(pos) + item, cursor.getInt(0));
					pos++;
				} while (cursor.moveToNext());
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(database);
		}

		bundleValores.putSerializable("vendedores", vendedores);
		bundleValores.putSerializable("cdvendedores", cdvendedores);
	}

	/**
	 * Tipos de pedido habilitados (e o do pedido). pedidoPadraoPos é a posição do tipo do pedido ou,
	 * num pedido novo, a do tipo padrão.
	 */
	private void carregarTiposPedido(int cdtipopedidoPedido) {
		// Unlike the other spinners this list has no blank entry: positions and keys start at 0,
		// and pedidoPadraoPos 0 means the first type by name.
		ArrayList<TipoPedido> tpPedido = new ArrayList<TipoPedido>();
		HashMap<String, Integer> tpPedidoCod = new HashMap<String, Integer>();
		int pedidoPadraoPos = 0;

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = db.getReadableDatabase();
			database.beginTransaction();

			cursor = database.query(TipoPedido.TABELA,
					new String[] { TipoPedido.CODIGO, TipoPedido.NOME, TipoPedido.FGPADRAO },
					TipoPedido.FGHABILITADO + "=1 OR " + TipoPedido.CODIGO + "=?",
					new String[] { String.valueOf(cdtipopedidoPedido) },
					null, null, TipoPedido.NOME);

			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				int pos = 0;
				int posPadrao = -1;
				do {
					TipoPedidoItem item = new TipoPedidoItem(cursor.getInt(0), cursor.getString(1));
					tpPedido.add(item);
					tpPedidoCod.put(String.valueOf(pos) + item.toString(), cursor.getInt(0));

					// In an existing order the stored type decides the position; the FGPADRAO flag
					// is ignored.
					if (cdtipopedidoPedido != 0 && cursor.getInt(0) == cdtipopedidoPedido) {
						pedidoPadraoPos = pos;
					}
					// Only the first type with FGPADRAO = 1 in name order is taken as the default.
					if (posPadrao == -1 && cursor.getInt(2) == 1) {
						posPadrao = pos;
					}
					pos++;
				} while (cursor.moveToNext());

				// A new order with no default type keeps position 0, the first type by name.
				if (cdtipopedidoPedido == 0 && posPadrao != -1) {
					pedidoPadraoPos = posPadrao;
				}
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(database);
		}

		bundleValores.putSerializable("tpPedido", tpPedido);
		bundleValores.putSerializable("tpPedidoCod", tpPedidoCod);
		bundleValores.putInt("pedidoPadraoPos", pedidoPadraoPos);
	}

	/**
	 * Clientes ativos ou em análise (e o cliente a selecionar), filtrados pelo vendedor e pelo
	 * filtro da localização. Posição 0 em branco; rótulo "IDCLIENTE - fantasia" (ou razão social,
	 * conforme a preferência do usuário).
	 */
	private void carregarClientes(String where) {
		clientes = new ArrayList<String>();
		clientesCod = new HashMap<String, Integer>();

		// The user preference "2" lists clients by company name; any other value uses the trade
		// name. The same column sorts the list.
		String campoNome = "2".equals(System.getProperty("usuariofgPrefNmcliente")) ? Cliente.NMRAZAO : Cliente.IDFANTASIA;

		// Example: "(CLI.situation IN (active,analysing) AND CLI.vendor=7 AND <where>) OR
		// CLI.code=?". The vendor and location parts are added only when present, and the OR keeps
		// the selected client in any case.
		String filtro = "CLI." + Cliente.FGSITUACAO + " IN (" + Cliente.FGSITUACAO_ATIVO + "," + Cliente.FGSITUACAO_ANALISANDO + ")";
		if (filtroClientePorVendedor != null && !filtroClientePorVendedor.isEmpty()) {
			filtro += " AND " + filtroClientePorVendedor;
		}
		if (where != null && !where.trim().isEmpty()) {
			filtro += " AND " + where;
		}
		// O cliente do pedido sempre aparece, mesmo fora do filtro.
		filtro = "(" + filtro + ") OR CLI." + Cliente.CODIGO + "=?";

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = db.getReadableDatabase();
			database.beginTransaction();

			// The left join to the principal address lets the location filter test address
			// columns. Clients without one still match, and the DISTINCT query returns one row per
			// client.
			String tabela = Cliente.TABELA + " CLI LEFT JOIN " + Endereco.TABELA + " END ON CLI." + Cliente.CODIGO + "=END." + Endereco.CDCLIENTE
					+ " AND END." + Endereco.FGPRINCIPAL + "=1";

			cursor = database.query(true, tabela,
					new String[] { "CLI." + Cliente.CODIGO, "CLI." + Cliente.IDCLIENTE, "CLI." + campoNome },
					filtro, new String[] { String.valueOf(cdclienteSelecionar) },
					null, null, "CLI." + campoNome, null);

			// The blank entry is added only when rows exist, so an empty result leaves clientes
			// empty, which setClientesOnSpinnerCliente treats as no client found.
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				int pos = 1;
				clientes.add(" ");
				do {
					String id = cursor.getString(1) == null ? "" : cursor.getString(1);
					String nome = cursor.getString(2) == null ? "" : cursor.getString(2);
					String item = id + " - " + nome;
					clientes.add(item);
					clientesCod.put(String.valueOf(pos) + item, cursor.getInt(0));
					pos++;
				} while (cursor.moveToNext());
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(database);
		}

		// Only the map goes into the bundle; the label list stays in the field and reaches the
		// spinner through setClientesOnSpinnerCliente.
		bundleValores.putSerializable("clientesCod", clientesCod);
	}

	/**
	 * Forma de pagamento e observações do cadastro do cliente de um pedido já gravado (sem o alerta
	 * que a identificação mostra ao trocar de cliente).
	 */
	private void carregarDadosCliente(int cdcliente) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = db.getReadableDatabase();
			database.beginTransaction();

			cursor = database.query(Cliente.TABELA, new String[] { Cliente.FGFORMAPAG, Cliente.DSOBSERVACAO },
					Cliente.CODIGO + "=?", new String[] { String.valueOf(cdcliente) }, null, null, null);

			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				// Client's registered payment form, used by setTipoPagamento as the fallback
				// suggestion when the condition gives no form type.
				bundleValores.putInt("fgformapagCadastroCliente", cursor.getInt(0));
				String dsobservacao = cursor.getString(1);
				if (dsobservacao != null && !dsobservacao.trim().isEmpty()) {
					// The stored text marks line breaks with "/|"; they become real newlines for
					// the observations dialog.
					bundleValores.putString("OBSERVACOES_CLIENTE", dsobservacao.replace("/|", "\n"));
				}
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(database);
		}
	}

	/**
	 * Coloca a lista de clientes no spinner da identificação e seleciona o cliente do pedido (ou o
	 * enviado por quem abriu a tela). Retorna false quando nenhum cliente foi encontrado.
	 */
	public boolean setClientesOnSpinnerCliente(boolean alertFiltro) {
		boolean ok = true;

		// An empty list is reloaded with the location filter, and then without it if that still
		// finds nobody. The method then returns false even when the unfiltered reload found
		// clients.
		if (clientes == null || clientes.size() == 0) {
			carregarClientes(PedidoLocalizarClientes.getFiltroCliente());
			if (clientesCod == null || clientesCod.size() == 0) {
				carregarClientes(null);
				PedidoLocalizarClientes.cleanFiltro();
			}
			// alertFiltro comes from the location dialog: there any empty filter result is
			// reported. Otherwise an alert appears only when no client exists at all.
			if (alertFiltro) {
				alert("Atenção:", "Nenhum registro foi encontrado.");
			} else if (clientesCod == null || clientesCod.size() == 0) {
				alert("Alerta:", "Nenhum cliente foi encontrado.");
			}
			ok = false;
		}

		bundleValores.putSerializable("clientesCod", clientesCod);

		// The spinner cannot be filled before the identification tab registers; the lists stay in
		// the fields for a later call.
		if (onPedidoNovoEditarIdentificacaoFragmentEvent == null) {
			return false;
		}

		Spinner spinnerCliente = onPedidoNovoEditarIdentificacaoFragmentEvent.getSpinnerCliente();
		if (spinnerCliente == null) {
			return false;
		}

		ArrayAdapter<String> adapterCliente = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, clientes);
		adapterCliente.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCliente.setAdapter(adapterCliente);

		// The client in the bundle wins over cdclienteSelecionar; for a new order opened from the
		// client or agenda screens, only the latter is set.
		int cdcliente = bundleValores.getInt("cdcliente", 0);
		if (cdcliente == 0) {
			cdcliente = cdclienteSelecionar;
		}
		if (cdcliente != 0) {
			Utils.getSetSelectionSpinner(spinnerCliente, clientesCod, cdcliente);
		}

		// Na primeira vez (criação da aba) os demais campos da identificação são preenchidos logo
		// depois que a aba terminar de montar a tela.
		if (!identificacaoPreenchida) {
			identificacaoPreenchida = true;
			// Posting defers the fill until the current message finishes, after the tab's own
			// creation code has run, so its listeners do not overwrite the values.
			handler.post(new Runnable() {
				@Override
				public void run() {
					preencherIdentificacao();
				}
			});
		}

		return ok;
	}

	/**
	 * Preenche empresa, vendedor, datas, tipo de venda e observação com os valores do pedido (ou os
	 * padrões de um pedido novo).
	 */
	private void preencherIdentificacao() {
		PedidoNovoEditarIdentificacaoFragmentEvent event = onPedidoNovoEditarIdentificacaoFragmentEvent;
		// The emission field is the marker that the tab's views exist; before that nothing is
		// filled.
		if (event == null || event.getEditTextEmissao() == null) {
			return;
		}

		final int codpedido = bundleValores.getInt("codpedido");

		if (codpedido != 0) {
			if (event.getSpinnerEmpresa() != null && getInt(dadosPedido, Pedido.CDEMPRESA) != 0) {
				Utils.getSetSelectionSpinner(event.getSpinnerEmpresa(),
						(Map<String, Integer>) bundleValores.getSerializable("cdEmpresa"), getInt(dadosPedido, Pedido.CDEMPRESA));
			}
			if (event.getSpinnerVendedor() != null && getInt(dadosPedido, Pedido.CDVENDEDOR) != 0) {
				Utils.getSetSelectionSpinner(event.getSpinnerVendedor(),
						(Map<String, Integer>) bundleValores.getSerializable("cdvendedores"), getInt(dadosPedido, Pedido.CDVENDEDOR));
			}

			// O rádio é marcado antes das datas para que a sugestão de entrega da aba não as mude.
			if (event.getRadioGroupTpVenda() != null) {
				// A stored FGVENDA outside the two known values leaves the radio as the tab set
				// it.
				if (getInt(dadosPedido, Pedido.FGVENDA) == Pedido.FGVENDA_PRONTA_ENTREGA) {
					event.getRadioGroupTpVenda().check(R.id.radioProntaEntrega);
				} else if (getInt(dadosPedido, Pedido.FGVENDA) == Pedido.FGVENDA_ENTREGA_FUTURA) {
					event.getRadioGroupTpVenda().check(R.id.radioEntregaFutura);
				}
			}

			// The delivery field falls back to the forecast date, then to the emission text.
			// Example: no DTENTREGA and no DTPREVENTREGA gives delivery equal to emission.
			long dtpedido = getLong(dadosPedido, Pedido.DTPEDIDO);
			long dtentrega = getLong(dadosPedido, Pedido.DTENTREGA);
			if (dtentrega <= 0) {
				dtentrega = getLong(dadosPedido, Pedido.DTPREVENTREGA);
			}
			event.getEditTextEmissao().setText(dtpedido > 0 ? Utils.dateToString(new Date(dtpedido)) : Utils.getDataHoje());
			if (event.getEditTextEntrega() != null) {
				event.getEditTextEntrega().setText(dtentrega > 0 ? Utils.dateToString(new Date(dtentrega)) : event.getEditTextEmissao().getText().toString());
			}
			if (event.getEditTextObs() != null) {
				String obs = dadosPedido.getAsString(Pedido.DSOBSERVACAO);
				event.getEditTextObs().setText(obs == null ? "" : obs);
			}
		} else {
			// New order: company and client are left to the tab; only the vendor and the dates are
			// set here.
			if (event.getSpinnerVendedor() != null && bundleValores.getInt("cdvendedor") != 0) {
				Utils.getSetSelectionSpinner(event.getSpinnerVendedor(),
						(Map<String, Integer>) bundleValores.getSerializable("cdvendedores"), bundleValores.getInt("cdvendedor"));
			}

			String hoje = Utils.getDataHoje();
			event.getEditTextEmissao().setText(hoje);
			if (event.getEditTextEntrega() != null) {
				if (getFgProntaEntrega() == Pedido.FGVENDA_ENTREGA_FUTURA) {
					// Future delivery gets today plus the configured number of days; an unreadable
					// setting counts as 1 day.
					int dias = UtilsValues.getIntegerValue(new PersistMap(db).getValue(AdmData.NRDIASPRAZOENTREGAPADRAO, "1"), 1);
					event.getEditTextEntrega().setText(Utils.somarDataHoje(dias, true));
				} else {
					event.getEditTextEntrega().setText(hoje);
				}
			}
		}

		// Applies the closed-order lock to the identification views now that they are filled.
		checkPedidoFoiFechado();
	}

	/**
	 * Abre a localização de clientes; o filtro escolhido recarrega o spinner de clientes.
	 */
	public void localizarClientes() {
		// The dialog subclass implements the two callbacks: the search reloads the client list
		// with the filter the dialog saved, and cancel hides the keyboard.
		loc = new PedidoLocalizarClientes(this, db) {

			@Override
			public void localizarClientes() {
				Log.v(TAG, "Clicou no botão localizar clientes.");
				carregarClientes(PedidoLocalizarClientes.getFiltroCliente());
				// With a non-empty result the spinner dropdown opens at once, so the user can pick
				// from the filtered clients.
				boolean ok = setClientesOnSpinnerCliente(true);
				if (ok && onPedidoNovoEditarIdentificacaoFragmentEvent != null
						&& onPedidoNovoEditarIdentificacaoFragmentEvent.getSpinnerCliente() != null) {
					onPedidoNovoEditarIdentificacaoFragmentEvent.getSpinnerCliente().performClick();
				}
			}

			@Override
			public void cancelar() {
				Log.v(TAG, "Clicou no botão cancelar.");
				mostrarOcultarTeclado(false);
			}
		};
		// The keyboard is shown for the street field once the dialog window exists; before onShow
		// the field cannot take focus.
		loc.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				mostrarOcultarTeclado(true);
			}
		});
		loc.show();
	}

	private void mostrarOcultarTeclado(boolean mostrar) {
		if (loc != null) {
			// Toggles the keyboard for the dialog's street field; it does nothing when no dialog
			// was created.
			Utils.setTecladoVisivel(this, loc.findViewById(R.id.editTextLocalizarClienteRua), mostrar);
		}
	}

	/**
	 * Endereços ativos do cliente (o principal primeiro) no spinner de entrega. Seleciona o endereço
	 * do pedido e mostra o contato do endereço escolhido. Também atualiza as observações do cliente.
	 */
	public void populateSpinnerEndereco(int cdcliente) {
		final ArrayList<String> enderecos = new ArrayList<String>();
		final HashMap<String, Integer> enderecoCod = new HashMap<String, Integer>();
		final HashMap<Integer, String> contatos = new HashMap<Integer, String>();

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = db.getReadableDatabase();
			database.beginTransaction();

			cursor = database.query(Endereco.TABELA,
					new String[] { Endereco.CODIGO, Endereco.NMENDERECO, Endereco.NRNUMERO, Endereco.NMBAIRRO, Endereco.NMCONTATO },
					Endereco.CDCLIENTE + "=? AND (" + Endereco.ATIVO + " IS NULL OR " + Endereco.ATIVO + "<>2)",
					new String[] { String.valueOf(cdcliente) },
					null, null, Endereco.FGPRINCIPAL + ", " + Endereco.NMENDERECO);

			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				// No blank entry here: positions start at 0, and with a single address the first
				// row is selected by the spinner's default.
				int pos = 0;
				do {
					// Example label "Rua A, 120 - Centro"; a null number shows "S/N" and a null
					// district drops the " - " part.
					String item = (cursor.getString(1) == null ? "" : cursor.getString(1))
							+ ", " + (cursor.isNull(2) ? "S/N" : cursor.getString(2))
							+ (cursor.getString(3) == null ? "" : " - " + cursor.getString(3));
					enderecos.add(item);
					enderecoCod.put(String.valueOf(pos) + item, cursor.getInt(0));
					// Contact names are keyed by address code, so the selection listener can look
					// up the contact of the chosen address.
					contatos.put(cursor.getInt(0), cursor.getString(4));
					pos++;
				} while (cursor.moveToNext());
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(database);
		}

		// Replaces the placeholder map; montarPedido now requires a selected address when closing,
		// because this map is not empty.
		bundleValores.putSerializable("enderecoCod", enderecoCod);

		// Observações do cadastro do cliente escolhido.
		String dsobservacao = Utils.getStringColuna(db, cdcliente, Cliente.TABELA, Cliente.DSOBSERVACAO, Cliente.CODIGO);
		if (dsobservacao != null && !dsobservacao.trim().isEmpty()) {
			bundleValores.putString("OBSERVACOES_CLIENTE", dsobservacao.replace("/|", "\n"));
		} else {
			// Removing the key when the text is empty disables the observations button just below.
			bundleValores.remove("OBSERVACOES_CLIENTE");
		}

		final PedidoNovoEditarIdentificacaoFragmentEvent event = onPedidoNovoEditarIdentificacaoFragmentEvent;
		if (event == null) {
			return;
		}

		if (event.getImageButtonObservacoes() != null) {
			event.getImageButtonObservacoes().setEnabled(bundleValores.getString("OBSERVACOES_CLIENTE") != null);
		}

		final Spinner spinnerEndereco = event.getSpinnerEnderecoEntrega();
		if (spinnerEndereco == null) {
			return;
		}

		ArrayAdapter<String> adapterEndereco = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, enderecos);
		adapterEndereco.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerEndereco.setAdapter(adapterEndereco);

		// Each selection copies the address's contact into the contact field; the key is rebuilt
		// from the position and label, exactly as the map was built.
		spinnerEndereco.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.v(TAG, "Spinner endereço de entrega na posição " + position + ".");
				String key = String.valueOf(position) + parent.getItemAtPosition(position).toString();
				if (enderecoCod.containsKey(key) && event.getEditTextContato() != null) {
					String contato = contatos.get(enderecoCod.get(key));
					event.getEditTextContato().setText(contato == null ? "" : contato);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The stored address is selected only while the stored client is shown; after a client
		// change the spinner keeps its first row.
		if (cdcliente == getInt(dadosPedido, Pedido.CDCLIENTE) && getInt(dadosPedido, Pedido.CDENDERECO) != 0) {
			Utils.getSetSelectionSpinner(spinnerEndereco, enderecoCod, getInt(dadosPedido, Pedido.CDENDERECO));
		}

		// The spinner can be opened only in an open order with more than one address to choose
		// from.
		spinnerEndereco.setClickable(bundleValores.getInt("fgprocerp") == 0 && enderecos.size() > 1);
		if (enderecos.isEmpty() && event.getEditTextContato() != null) {
			event.getEditTextContato().setText("");
		}
	}

	/**
	 * Grava o contato digitado no endereço de entrega selecionado.
	 */
	public void updateContatoEndereco(String contato) {
		PedidoNovoEditarIdentificacaoFragmentEvent event = onPedidoNovoEditarIdentificacaoFragmentEvent;
		if (event == null || event.getSpinnerEnderecoEntrega() == null) {
			return;
		}

		int cdendereco = Utils.getCodItemSpinnerSelected(event.getSpinnerEnderecoEntrega(),
				(Map<String, Integer>) bundleValores.getSerializable("enderecoCod"));
		// A code of 0 or less means nothing is selected or the selection is not in the map.
		if (cdendereco <= 0) {
			alert("Alerta:", "Selecione um endereço de entrega para gravar o contato.");
			return;
		}

		SQLiteDatabase database = null;
		try {
			database = db.getWritableDatabase();
			database.beginTransaction();

			ContentValues values = new ContentValues();
			values.put(Endereco.NMCONTATO, contato);
			values.put(Endereco.DATA_ATUALIZACAO, System.currentTimeMillis());
			// The insert user column receives the logged vendor name property on every contact
			// update.
			values.put(Endereco.NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
			database.update(Endereco.TABELA, values, Endereco.CODIGO + "=?", new String[] { String.valueOf(cdendereco) });

			database.setTransactionSuccessful();
			// The toast is shown once the transaction is marked successful; endTransaction in
			// finally commits it.
			Utils.toastDC(this, "Contato atualizado.", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			alert("Erro:", "Não foi possível atualizar o contato.");
		} finally {
			db.endTransaction(database);
		}

		Utils.closeKeyboard(this);
	}

	/**
	 * Calendário da data de emissão (false) ou de entrega (true).
	 */
	public void onPenCalendar(final boolean entrega) {
		PedidoNovoEditarIdentificacaoFragmentEvent event = onPedidoNovoEditarIdentificacaoFragmentEvent;
		if (event == null) {
			return;
		}

		final EditText editText = entrega ? event.getEditTextEntrega() : event.getEditTextEmissao();
		if (editText == null) {
			return;
		}

		// The calendar opens on today unless the field holds a date that lerData can parse.
		long dataInicial = System.currentTimeMillis();
		Date data = lerData(editText);
		if (data != null) {
			dataInicial = data.getTime();
		}

		CalendarPickerDialog calendario = new CalendarPickerDialog(this, dataInicial);
		calendario.setTitle(entrega ? "Data de entrega:" : "Data de emissão:");
		calendario.setDateFormat("dd/MM/yyyy");
		calendario.setCalendarPickerListener(new CalendarPickerDialog.CalendarPickerListener() {
			public void updateDisplay(String dataEscolhida) {
				try {
					// The picked date is parsed with the picker's pattern and written back in the
					// system format; if that conversion fails the raw picker text is kept.
					editText.setText(Utils.dateToString(UtilsValues.stringToDate(dataEscolhida, "dd/MM/yyyy")));
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					editText.setText(dataEscolhida);
				}
			}
		});
		calendario.show();
	}

	/**
	 * A condição de pagamento só pode ser trocada em pedido aberto, quando o tipo de pedido gera
	 * contas a receber e o usuário pode alterá-la (ou o cliente não tem condição no cadastro).
	 */
	public void disbledEnabledCondPgto() {
		PedidoNovoEditarFechamentoFragmentEvent event = onPedidoNovoEditarFechamentoFragmentEvent;
		if (event == null || event.getSpinnerCondPgto() == null) {
			return;
		}
		Spinner spinnerCondPgto = event.getSpinnerCondPgto();

		// In a closed order the spinner is disabled outright; the clickable rules below apply only
		// to open orders.
		if (bundleValores.getInt("fgprocerp") != 0) {
			spinnerCondPgto.setEnabled(false);
			return;
		}
		spinnerCondPgto.setEnabled(true);

		int fgcontarec = Utils.getIntColuna(db, getCdTipoPedidoSelecionado(), TipoPedido.TABELA, TipoPedido.FGCONTAREC, TipoPedido.CODIGO);
		// Rules in order: a type whose receivable flag is 2 locks the spinner; a blank selection
		// or a client with no registered condition leaves it free; otherwise the user permission
		// from onCreate decides.
		if (fgcontarec == 2) {
			spinnerCondPgto.setClickable(false);
		} else if (spinnerCondPgto.getSelectedItemPosition() == 0 || bundleValores.getInt("cdcondpgtoCadastroCliente", 0) == 0) {
			spinnerCondPgto.setClickable(true);
		} else {
			spinnerCondPgto.setClickable(bundleValores.getBoolean("alterarCondPgto"));
		}
	}

	/**
	 * Condições de pagamento ativas para o cliente escolhido (as de prazo médio até o prazo do
	 * cliente, quando ele tem um; sempre a do cadastro e a do pedido). Posição 0 em branco.
	 */
	public void populateSpinnerCondPgtoOnSelectClient() {
		// A identificação chama este método antes de guardar o cliente novo no bundle, então vale o
		// cliente selecionado no spinner.
		int cdcliente = bundleValores.getInt("cdcliente", 0);
		// The spinner client overrides the bundle, because the tab calls this before it stores the
		// new client.
		if (onPedidoNovoEditarIdentificacaoFragmentEvent != null && onPedidoNovoEditarIdentificacaoFragmentEvent.getSpinnerCliente() != null) {
			int cdclienteSpinner = Utils.getCodItemSpinnerSelected(onPedidoNovoEditarIdentificacaoFragmentEvent.getSpinnerCliente(), clientesCod);
			if (cdclienteSpinner > 0) {
				cdcliente = cdclienteSpinner;
			}
		}
		// The current condition is kept in the list even when it is inactive or above the client's
		// average term.
		final int cdcondpgtoAtual = bundleValores.getInt("cdcondpgto", 0);

		int nrprazomedioCliente = 0;
		int cdcondpgtoCliente = 0;
		if (cdcliente != 0) {
			nrprazomedioCliente = Utils.getIntColuna(db, cdcliente, Cliente.TABELA, Cliente.NRPRAZOMEDIO, Cliente.CODIGO);
			cdcondpgtoCliente = Utils.getIntColuna(db, cdcliente, Cliente.TABELA, Cliente.CDCONDPGTO, Cliente.CODIGO);
		}

		ArrayList<String> condicoes = new ArrayList<String>();
		HashMap<String, Integer> cdCondPgto = new HashMap<String, Integer>();

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = db.getReadableDatabase();
			database.beginTransaction();

			// Active conditions plus the current one and the client's own, ordered by the display
			// order column and then by name.
			cursor = database.query(CondicaoPgto.TABELA,
					new String[] { CondicaoPgto.CODIGO, CondicaoPgto.NOME, CondicaoPgto.NRPRAZOMEDIO },
					CondicaoPgto.ATIVO + "=1 OR " + CondicaoPgto.CODIGO + "=? OR " + CondicaoPgto.CODIGO + "=?",
					new String[] { String.valueOf(cdcondpgtoAtual), String.valueOf(cdcondpgtoCliente) },
					null, null, CondicaoPgto.NRORDEMAPRESENTA + ", " + CondicaoPgto.NOME);

			condicoes.add(" ");
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				int pos = 1;
				do {
					int codigo = cursor.getInt(0);
					// Example: client average term 30 and condition term 60 skips the condition
					// unless it is the current or the client's. The continue jumps to moveToNext,
					// and pos grows only for added rows, so the keys stay in step with the list.
					if (nrprazomedioCliente > 0 && cursor.getInt(2) > nrprazomedioCliente
							&& codigo != cdcondpgtoAtual && codigo != cdcondpgtoCliente) {
						continue;
					}
					String item = cursor.getString(1) == null ? "" : cursor.getString(1);
					condicoes.add(item);
					cdCondPgto.put(String.valueOf(pos) + item, codigo);
					pos++;
				} while (cursor.moveToNext());
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(database);
		}

		// The map is stored before the tab check, so montarPedido can read it even when the
		// closing tab is not yet built.
		bundleValores.putSerializable("cdCondPgto", cdCondPgto);

		PedidoNovoEditarFechamentoFragmentEvent event = onPedidoNovoEditarFechamentoFragmentEvent;
		if (event == null || event.getSpinnerCondPgto() == null) {
			return;
		}

		ArrayAdapter<String> adapterCondPgto = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, condicoes);
		adapterCondPgto.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		event.getSpinnerCondPgto().setAdapter(adapterCondPgto);

		// The current condition is reselected only if it survived the filter; otherwise the
		// spinner stays on the blank row.
		if (cdcondpgtoAtual != 0 && cdCondPgto.containsValue(cdcondpgtoAtual)) {
			Utils.getSetSelectionSpinner(event.getSpinnerCondPgto(), cdCondPgto, cdcondpgtoAtual);
		}
	}

	/**
	 * Liga a calculadora ao cliente, empresa e condição de pagamento atuais do pedido. Só refaz o
	 * cálculo quando algum deles mudou.
	 */
	public void obterInfoProdutos() {
		final int cdcliente = bundleValores.getInt("cdcliente", 0);
		final int cdempresa = bundleValores.getInt("cdempresa", 0);
		final int cdcondpgto = bundleValores.getInt("cdcondpgto", 0);

		// The calculator is rebuilt only when client, company or condition differ from the ones it
		// was made with.
		if (calc != null && calc.getCdcliente() == cdcliente && calc.getCdempresa() == cdempresa
				&& calc.getCdcondicaopgto() == cdcondpgto) {
			return;
		}

		try {
			// If the build throws, calc keeps its previous value, which is still null on the first
			// call.
			calc = Calculo.getInstance(db, cdcliente, cdempresa, cdcondpgto);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Recalcula os totais do pedido a partir dos itens gravados e dos campos do fechamento e mostra
	 * os valores. Total = produtos + frete - desc. cond. pgto - desc. troca - bonificação -
	 * desconto; total com impostos = total + IPI + ICMS-ST.
	 */
	public void calcularValoresPedido() {
		// Os valores escritos aqui disparam os watchers do fechamento, que chamam este método de
		// novo.
		if (calculando) {
			return;
		}
		calculando = true;

		try {
			final PedidoNovoEditarFechamentoFragmentEvent event = onPedidoNovoEditarFechamentoFragmentEvent;
			final int codpedido = bundleValores.getInt("codpedido");

			// Only saved items count. An item edited on another screen is reflected once that
			// screen has written it.
			BigDecimal[] somaItens = somarItensPedido(codpedido);

			BigDecimal frete;
			BigDecimal troca;
			BigDecimal pcBonificacao;
			BigDecimal desconto;
			BigDecimal pcDesconto;
			String ultimoCampoEditado = null;

			// When the closing tab exists its fields are the source. Before that, the values
			// stored with the order are used, so totals can be computed at any time.
			if (event != null && event.getEditTextPedidoDesconto() != null) {
				frete = lerValor(event.getEditTextPedidoFrete());
				troca = lerValor(event.getEditTextPedidoDescontoTroca());
				pcBonificacao = lerValor(event.getEditTextPercDescontoBonificacao());
				desconto = lerValor(event.getEditTextPedidoDesconto());
				pcDesconto = lerValor(event.getEditTextPercentualDesconto());
				ultimoCampoEditado = event.getUltimoCampoEditado();
			} else {
				frete = getDecimal(dadosPedido, Pedido.MNFRETE);
				troca = getDecimal(dadosPedido, Pedido.MNDESCTROCA);
				pcBonificacao = getDecimal(dadosPedido, Pedido.PCBONIFICACAO);
				desconto = getDecimal(dadosPedido, Pedido.MNDESCONTO);
				pcDesconto = getDecimal(dadosPedido, Pedido.VLDESCONTO);
				// Stored orders keep the R$ discount and the percentage. Example: MNDESCONTO 0 and
				// VLDESCONTO 5 means the percentage drives. Otherwise the R$ amount drives.
				if (desconto.compareTo(BigDecimal.ZERO) <= 0 && pcDesconto.compareTo(BigDecimal.ZERO) > 0) {
					ultimoCampoEditado = CAMPO_PERCENTUAL_DESCONTO;
				}
			}

			// The condition discount uses the bundle condition, not the spinner; the bundle holds
			// the chosen condition once the tab or montarPedido stores it.
			BigDecimal pcCondPgto = getDecimalCondPgto(bundleValores.getInt("cdcondpgto", 0));

			valores = calcularTotais(somaItens[0], somaItens[1], somaItens[2], frete, troca, pcBonificacao,
					desconto, pcDesconto, CAMPO_PERCENTUAL_DESCONTO.equals(ultimoCampoEditado), pcCondPgto);

			if (event == null) {
				return;
			}

			// O campo de desconto que não manda no cálculo recebe o valor equivalente.
			if (event.getEditTextPedidoDesconto() != null) {
				// Only the derived field is rewritten, so the value the user typed in the driving
				// field is never replaced.
				if (CAMPO_PERCENTUAL_DESCONTO.equals(ultimoCampoEditado)) {
					event.setEditTextPedidoDesconto(formatar(valores.mndesconto));
				} else if (event.getEditTextPercentualDesconto() != null) {
					event.setEditTextPercentualDesconto(formatar(valores.vldesconto));
				}
			}

			setTexto(event.getEditTextPedidoProdutos(), formatar(valores.mnprodutos));
			setTexto(event.getEditTextPercDescCondPgto(), formatar(valores.vldescondpgto));
			setTexto(event.getEditTextDescCondPgto(), formatar(valores.mndescondpgto));
			setTexto(event.getEditTextDescontoBonificacao(), formatar(valores.mnbonificacao));
			setTexto(event.getEditTextMnIPI(), formatar(valores.mnipi));
			setTexto(event.getEditTextMnICMSST(), formatar(valores.mnicmsst));
			setTexto(event.getEditTextMnTotalImpostos(), formatar(valores.mntotaltri));
			setTexto(event.getEditTextPedidoTotal(), formatar(valores.mntotal));

			// Com uma única forma de pagamento marcada, ela recebe o total do pedido.
			CheckBox[] checkBoxes = getCheckBoxesFormaPgto(event);
			EditText[] editTexts = getEditTextsFormaPgto(event);
			if (checkBoxes != null && bundleValores.getInt("fgprocerp") == 0) {
				int marcadas = 0;
				int marcada = -1;
				for (int i = 0; i < checkBoxes.length; i++) {
					if (checkBoxes[i] != null && checkBoxes[i].isChecked()) {
						marcadas++;
						marcada = i;
					}
				}
				if (marcadas == 1 && editTexts[marcada] != null) {
					editTexts[marcada].setText(formatar(valores.mntotal));
				}
			}

			// Flex do pedido: débito, crédito e saldo.
			if (event.getLinearLayoutFlex() != null) {
				// Flex shows only when the calculator's vendor uses flex and has a vendor code;
				// debit, credit and balance come from the order's stored flex entries.
				boolean usaFlex = (calc != null && calc.getFgusaflex() == 1 && calc.getCdvendedor() != 0);
				event.getLinearLayoutFlex().setVisibility(usaFlex ? View.VISIBLE : View.GONE);
				if (usaFlex) {
					double[] flex = calc.getFlexDebCredSaldoDoPedido(db, codpedido);
					setTexto(event.getEditTextFlexDebito(), formatar(BigDecimal.valueOf(flex[0])));
					setTexto(event.getEditTextFlexCred(), formatar(BigDecimal.valueOf(flex[1])));
					setTexto(event.getEditTextFlexSaldo(), formatar(BigDecimal.valueOf(flex[2])));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			// Reset in finally, so an exception cannot leave every later recalculation blocked.
			calculando = false;
		}
	}

	/**
	 * Regras de total do pedido. O desconto do pedido vem em R$ ou em percentual sobre os produtos
	 * (arredondado para cima da metade, como em Pedido.calcularDescontoPedido); o desconto da
	 * condição de pagamento usa Calculo.obterMnDescontoCondPgto.
	 */
	private ValoresPedido calcularTotais(BigDecimal produtos, BigDecimal ipi, BigDecimal icmsst, BigDecimal frete, BigDecimal troca,
			BigDecimal pcBonificacao, BigDecimal desconto, BigDecimal pcDesconto, boolean descontoPorPercentual, BigDecimal pcCondPgto) {
		ValoresPedido v = new ValoresPedido();
		BigDecimal cem = new BigDecimal(100);

		v.mnprodutos = produtos.setScale(2, BigDecimal.ROUND_HALF_UP);
		v.mnipi = ipi.setScale(2, BigDecimal.ROUND_HALF_UP);
		v.mnicmsst = icmsst.setScale(2, BigDecimal.ROUND_HALF_UP);
		v.mnfrete = frete.setScale(2, BigDecimal.ROUND_HALF_UP);
		v.mndesctroca = troca.setScale(2, BigDecimal.ROUND_HALF_UP);

		// Percentage path, example: products 200.00 at 5% gives a 10.00 discount, rounded half up
		// to cents.
		if (descontoPorPercentual) {
			v.vldesconto = pcDesconto.setScale(2, BigDecimal.ROUND_HALF_UP);
			v.mndesconto = v.mnprodutos.multiply(pcDesconto).divide(cem, 2, BigDecimal.ROUND_HALF_UP);
		} else {
			v.mndesconto = desconto.setScale(2, BigDecimal.ROUND_HALF_UP);
			if (v.mnprodutos.compareTo(BigDecimal.ZERO) > 0) {
				// R$ path, example: a 15.00 discount on 300.00 of products gives 5.00%.
				v.vldesconto = v.mndesconto.multiply(cem).divide(v.mnprodutos, 2, BigDecimal.ROUND_HALF_UP);
			} else {
				// With no products the percentage is 0.00, which also avoids dividing by zero.
				v.vldesconto = BigDecimal.ZERO.setScale(2);
			}
		}

		v.vldescondpgto = pcCondPgto.setScale(2, BigDecimal.ROUND_HALF_UP);
		// The condition discount amount comes from the calculator; without a calculator, or at 0%,
		// it is 0.00.
		if (pcCondPgto.compareTo(BigDecimal.ZERO) > 0 && calc != null) {
			v.mndescondpgto = calc.obterMnDescontoCondPgto(pcCondPgto, v.mnprodutos);
		} else {
			v.mndescondpgto = BigDecimal.ZERO.setScale(2);
		}

		v.pcbonificacao = pcBonificacao;
		// Example: products 200.00 with 2% bonus gives 4.00.
		v.mnbonificacao = v.mnprodutos.multiply(pcBonificacao).divide(cem, 2, BigDecimal.ROUND_HALF_UP);

		// Example: products 200.00 + freight 10.00 - condition 4.00 - exchange 0 - bonus 0 -
		// discount 10.00 = 196.00. With IPI 5.00 and ICMS-ST 3.00, mntotaltri is 204.00.
		v.mntotal = v.mnprodutos.add(v.mnfrete).subtract(v.mndescondpgto).subtract(v.mndesctroca)
				.subtract(v.mnbonificacao).subtract(v.mndesconto).setScale(2, BigDecimal.ROUND_HALF_UP);
		v.mntotaltri = v.mntotal.add(v.mnipi).add(v.mnicmsst).setScale(2, BigDecimal.ROUND_HALF_UP);

		return v;
	}

	/**
	 * Soma dos itens gravados do pedido: {produtos, IPI, ICMS-ST}.
	 */
	private BigDecimal[] somarItensPedido(int codpedido) {
		BigDecimal[] soma = new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
		// A new order has no rows yet, so its sums are zero without a query.
		if (codpedido == 0) {
			return soma;
		}

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = db.getReadableDatabase();
			database.beginTransaction();

			// COALESCE turns the SUM over no rows into 0, so the cursor always has one non-null
			// row.
			cursor = database.rawQuery("SELECT COALESCE(SUM(" + PedidoProd.MNTOTALPROD + "),0), COALESCE(SUM(" + PedidoProd.MNIPITOTAL
					+ "),0), COALESCE(SUM(" + PedidoProd.MNICMSST + "),0) FROM " + PedidoProd.TABELA + " WHERE " + PedidoProd.CDPEDIDO + "=?",
					new String[] { String.valueOf(codpedido) });

			if (cursor.moveToFirst()) {
				soma[0] = BigDecimal.valueOf(cursor.getDouble(0));
				soma[1] = BigDecimal.valueOf(cursor.getDouble(1));
				soma[2] = BigDecimal.valueOf(cursor.getDouble(2));
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(database);
		}

		return soma;
	}

	/**
	 * Percentual de desconto da condição de pagamento (TTCONDPGTO.VLDESCONTO).
	 */
	private BigDecimal getDecimalCondPgto(int cdcondpgto) {
		// No condition means no condition discount; a missing or null column also reads as 0
		// through consultarDouble.
		if (cdcondpgto == 0) {
			return BigDecimal.ZERO;
		}
		return BigDecimal.valueOf(consultarDouble("SELECT " + CondicaoPgto.VLDESCONTO + " FROM " + CondicaoPgto.TABELA
				+ " WHERE " + CondicaoPgto.CODIGO + "=?", String.valueOf(cdcondpgto)));
	}

	/**
	 * Mostra no fechamento o que está gravado fora dos campos de valores: formas de pagamento,
	 * cartões, tipo de frete, bonificação do cliente e flex. Chamado pela criação da aba e depois
	 * de trocar de cliente.
	 */
	public void visualizarDadosFechamento() {
		final PedidoNovoEditarFechamentoFragmentEvent event = onPedidoNovoEditarFechamentoFragmentEvent;
		if (event == null) {
			return;
		}

		final int codpedido = bundleValores.getInt("codpedido");

		// Formas de pagamento gravadas (uma vez só, para não desfazer o que o usuário marcou).
		CheckBox[] checkBoxes = getCheckBoxesFormaPgto(event);
		EditText[] editTexts = getEditTextsFormaPgto(event);
		// The stored forms are copied only once per load; recarregarPedido clears the flag to
		// force a new copy after closing.
		if (!formasPgtoCarregadas && checkBoxes != null) {
			formasPgtoCarregadas = true;

			// Every form starts unchecked with "0.00" and a disabled value field; only stored
			// forms are checked below.
			for (int i = 0; i < checkBoxes.length; i++) {
				if (checkBoxes[i] != null) {
					checkBoxes[i].setChecked(false);
				}
				if (editTexts[i] != null) {
					editTexts[i].setText("0.00");
					editTexts[i].setEnabled(false);
				}
			}

			if (codpedido != 0) {
				SQLiteDatabase database = null;
				Cursor cursor = null;
				try {
					database = db.getReadableDatabase();
					database.beginTransaction();

					cursor = database.query(PedidoFormaPgto.TABELA,
							new String[] { PedidoFormaPgto.FGFORMAPAG, PedidoFormaPgto.MNVALOR },
							PedidoFormaPgto.CDPEDIDO + "=?", new String[] { String.valueOf(codpedido) },
							null, null, PedidoFormaPgto.CDPEDIDOFORMAPGTO);

					if (cursor.getCount() != 0) {
						cursor.moveToFirst();
						do {
							// Form code minus 1 is the checkbox index. Example: code 11 checks the
							// Pix box. Codes outside 1 to 11 are ignored.
							int indice = cursor.getInt(0) - 1;
							if (indice >= 0 && indice < checkBoxes.length && checkBoxes[indice] != null) {
								checkBoxes[indice].setChecked(true);
								if (editTexts[indice] != null) {
									editTexts[indice].setText(formatar(BigDecimal.valueOf(cursor.getDouble(1))));
								}
							}
						} while (cursor.moveToNext());
					}

					database.setTransactionSuccessful();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					db.closeCursor(cursor);
					db.endTransaction(database);
				}

				// Card authorisation codes are shown only for a saved order; a new order leaves
				// the fields empty.
				setTexto(event.getEditTextIdautocarddebt(), dadosPedido.getAsString(Pedido.IDAUTOCARDDEBT));
				setTexto(event.getEditTextIdautocardcred(), dadosPedido.getAsString(Pedido.IDAUTOCARDCRED));
			}
		}

		// Tipo de frete: o do pedido ou o padrão da empresa (1 CIF, 2 FOB).
		RadioGroup radioGroupTipoFrete = event.getRadioGroupTipoFrete();
		if (radioGroupTipoFrete != null && radioGroupTipoFrete.getChildCount() >= 2) {
			// Default is the company freight type from the bundle, else CIF; a stored type
			// overrides it. Child 1 of the group is FOB, child 0 is CIF.
			int fgtipofrete = bundleValores.getInt("fgtipofretepadrao", Pedido.FGTIPOFRETE_CIF);
			if (codpedido != 0 && dadosPedido.get(Pedido.FGTIPOFRETE) != null) {
				fgtipofrete = getInt(dadosPedido, Pedido.FGTIPOFRETE);
			}
			View radio = radioGroupTipoFrete.getChildAt(fgtipofrete == Pedido.FGTIPOFRETE_FOB ? 1 : 0);
			// The default is applied when nothing is checked or when the order is new. An existing
			// order keeps the user's later choice on repeated calls.
			if (radio instanceof RadioButton && radioGroupTipoFrete.getCheckedRadioButtonId() == -1) {
				((RadioButton) radio).setChecked(true);
			} else if (radio instanceof RadioButton && codpedido == 0) {
				((RadioButton) radio).setChecked(true);
			}
		}

		// Bonificação do cadastro do cliente quando o pedido não tem a sua.
		EditText editTextPercBonificacao = event.getEditTextPercDescontoBonificacao();
		// Only when the order stores no bonus, the client's registered bonus percentage is
		// written, 0.0 without a client. Each call rewrites it, so a client change brings the new
		// client's value.
		if (editTextPercBonificacao != null && getDecimal(dadosPedido, Pedido.PCBONIFICACAO).compareTo(BigDecimal.ZERO) <= 0) {
			int cdcliente = bundleValores.getInt("cdcliente", 0);
			double bonificacao = 0;
			if (cdcliente != 0) {
				bonificacao = consultarDouble("SELECT " + Cliente.VLBONIFICACAO + " FROM " + Cliente.TABELA + " WHERE " + Cliente.CODIGO + "=?",
						String.valueOf(cdcliente));
			}
			editTextPercBonificacao.setText(String.valueOf(bonificacao));
		}

		// The lock is applied before recalculating, and the recalculation then fills the result
		// fields from the restored inputs.
		checkPedidoFoiFechado();
		calcularValoresPedido();
	}

	/**
	 * Habilita as formas de pagamento do pedido aberto e sugere a forma do tipo da condição de
	 * pagamento (cdTipoPgto) ou, sem ela, a do cadastro do cliente (ambas com os códigos 1 a 11 de
	 * PedidoFormaPgto), enquanto o usuário não escolheu outra.
	 */
	public void setTipoPagamento() {
		PedidoNovoEditarFechamentoFragmentEvent event = onPedidoNovoEditarFechamentoFragmentEvent;
		CheckBox[] checkBoxes = getCheckBoxesFormaPgto(event);
		if (checkBoxes == null) {
			return;
		}
		EditText[] editTexts = getEditTextsFormaPgto(event);

		// In an open order every box is enabled, and a value field only when its box is checked.
		// In a closed order all are disabled and no suggestion is made.
		boolean aberto = (bundleValores.getInt("fgprocerp") == 0);
		for (int i = 0; i < checkBoxes.length; i++) {
			if (checkBoxes[i] != null) {
				checkBoxes[i].setEnabled(aberto);
			}
			if (editTexts[i] != null) {
				editTexts[i].setEnabled(aberto && checkBoxes[i] != null && checkBoxes[i].isChecked());
			}
		}

		if (!aberto) {
			return;
		}

		// The condition's payment type wins when it is between 1 and 11; otherwise the client's
		// registered form is used; with neither, nothing is suggested.
		int sugerida = bundleValores.getInt("cdTipoPgto", 0);
		if (sugerida < 1 || sugerida > checkBoxes.length) {
			sugerida = bundleValores.getInt("fgformapagCadastroCliente", 0);
		}
		if (sugerida < 1 || sugerida > checkBoxes.length || checkBoxes[sugerida - 1] == null) {
			return;
		}

		int marcadas = 0;
		int marcada = 0;
		for (int i = 0; i < checkBoxes.length; i++) {
			if (checkBoxes[i] != null && checkBoxes[i].isChecked()) {
				marcadas++;
				marcada = i + 1;
			}
		}

		// Example: nothing checked checks the suggestion. If only the previous suggestion (say 1)
		// is checked and the new one is 7, form 1 is unchecked and 7 checked. A user choice or
		// several checked boxes are kept.
		if (marcadas == 0 || (marcadas == 1 && marcada == formaPgtoSugerida && marcada != sugerida)) {
			if (marcadas == 1) {
				checkBoxes[marcada - 1].setChecked(false);
			}
			checkBoxes[sugerida - 1].setChecked(true);
			formaPgtoSugerida = sugerida;
			if (editTexts[sugerida - 1] != null) {
				// The suggested form receives the total from the last calculation.
				editTexts[sugerida - 1].setText(formatar(valores.mntotal));
			}
		}
	}

	/**
	 * Trava a edição quando o pedido não está aberto (FGPROCERP diferente de 0). No pedido aberto
	 * os botões de fechamento só ficam ativos com produtos no pedido.
	 */
	public void checkPedidoFoiFechado() {
		final boolean aberto = (bundleValores.getInt("fgprocerp") == 0);

		PedidoNovoEditarProdutosFragmentEvent produtos = onPedidoNovoEditarProdutosFragmentEvent;
		if (produtos != null) {
			setEnabled(produtos.getImageButtonProdutoNovo(), aberto);
			setEnabled(produtos.getImageButtonProdutoExcluir(), aberto);
			setEnabled(produtos.getImageButtonDuplicarProdutosUtilmoPedido(), aberto);
			setEnabled(produtos.getImageButtonQt(), aberto);
			if (!aberto) {
				setEnabled(produtos.getImageButtonCatalogo(), false);
				setEnabled(produtos.getImageButtonReporCarga(), false);
			} else {
				// Restocking is enabled only for load orders, flagged by "pedidoTipoCarga" in the
				// bundle.
				setEnabled(produtos.getImageButtonReporCarga(), bundleValores.getBoolean("pedidoTipoCarga", false));
			}
		}

		PedidoNovoEditarFechamentoFragmentEvent fechamento = onPedidoNovoEditarFechamentoFragmentEvent;
		if (fechamento != null) {
			// The closing buttons depend on saved items, so they stay off for an order that has
			// never been saved.
			boolean temProdutos = aberto && pedidoTemProdutos();
			setEnabled(fechamento.getImageButtonFecharConfirma(), temProdutos);
			setEnabled(fechamento.getImageButtonFecharConfirmaFragmentar(), temProdutos);
			setEnabled(fechamento.getImageButtonFecharCalcular(), temProdutos);
			setEnabled(fechamento.getImageButtonRateaDesconto(), temProdutos);

			setEnabled(fechamento.getEditTextPedidoDesconto(), aberto);
			setEnabled(fechamento.getEditTextPercentualDesconto(), aberto);
			setEnabled(fechamento.getEditTextPedidoFrete(), aberto);
			setEnabled(fechamento.getEditTextPedidoDescontoTroca(), aberto);
			setEnabled(fechamento.getEditTextIdautocarddebt(), aberto);
			setEnabled(fechamento.getEditTextIdautocardcred(), aberto);
			// This method only disables the condition spinner; enabling it is left to
			// disbledEnabledCondPgto and its rules.
			if (!aberto) {
				setEnabled(fechamento.getSpinnerCondPgto(), false);
			}

			RadioGroup radioGroupTipoFrete = fechamento.getRadioGroupTipoFrete();
			if (radioGroupTipoFrete != null) {
				for (int i = 0; i < radioGroupTipoFrete.getChildCount(); i++) {
					radioGroupTipoFrete.getChildAt(i).setEnabled(aberto);
				}
			}

			CheckBox[] checkBoxes = getCheckBoxesFormaPgto(fechamento);
			EditText[] editTexts = getEditTextsFormaPgto(fechamento);
			// Payment forms are only disabled here, when closed; in an open order setTipoPagamento
			// decides which are enabled.
			if (checkBoxes != null && !aberto) {
				for (int i = 0; i < checkBoxes.length; i++) {
					setEnabled(checkBoxes[i], false);
					setEnabled(editTexts[i], false);
				}
			}
		}

		PedidoNovoEditarIdentificacaoFragmentEvent identificacao = onPedidoNovoEditarIdentificacaoFragmentEvent;
		// The identification views are only locked here; nothing in this method enables them
		// again.
		if (identificacao != null && !aberto) {
			setEnabled(identificacao.getSpinnerEmpresa(), false);
			setEnabled(identificacao.getSpinnerVendedor(), false);
			setEnabled(identificacao.getSpinnerCliente(), false);
			setEnabled(identificacao.getSpinnerEnderecoEntrega(), false);
			setEnabled(identificacao.getSpinnerTpPedido(), false);
			setEnabled(identificacao.getEditTextObs(), false);
			setEnabled(identificacao.getEditTextEmissao(), false);
			setEnabled(identificacao.getEditTextEntrega(), false);
			RadioGroup radioGroupTpVenda = identificacao.getRadioGroupTpVenda();
			if (radioGroupTpVenda != null) {
				for (int i = 0; i < radioGroupTpVenda.getChildCount(); i++) {
					radioGroupTpVenda.getChildAt(i).setEnabled(false);
				}
			}
		}
	}

	/**
	 * Indica se o pedido gravado tem itens.
	 */
	public boolean pedidoTemProdutos() {
		final int codpedido = bundleValores.getInt("codpedido");
		// Without a saved order there are no item rows to count.
		if (codpedido == 0) {
			return false;
		}
		return consultarInt("SELECT COUNT(*) FROM " + PedidoProd.TABELA + " WHERE " + PedidoProd.CDPEDIDO + "=?",
				String.valueOf(codpedido)) > 0;
	}

	/**
	 * Preenche a tabela de itens do pedido. Um clique na linha abre o item para edição.
	 */
	public void popularTabelaProduto() {
		PedidoNovoEditarProdutosFragmentEvent event = onPedidoNovoEditarProdutosFragmentEvent;
		if (event == null || event.getTableProdutoList() == null) {
			return;
		}

		final TableLayout tableLayout = event.getTableProdutoList();
		// Clears the old rows and header cells; the header row itself is reused.
		final TableRow linhaCabecalho = limparTabela(tableLayout);
		final boolean aberto = (bundleValores.getInt("fgprocerp") == 0);
		final int codpedido = bundleValores.getInt("codpedido");

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = db.getReadableDatabase();
			database.beginTransaction();

			// Left joins keep items whose product or price subtable is missing; the empty columns
			// show as blank cells.
			cursor = database.query(PedidoProd.TABELA + " PP LEFT JOIN " + Produto.TABELA + " P ON P." + Produto.CODIGO + "=PP." + PedidoProd.CDPRODUTO
					+ " LEFT JOIN " + TabPrecoSub.TABELA + " TS ON TS." + TabPrecoSub.CODIGO + "=PP." + PedidoProd.CDTABELASUB,
					new String[] { "PP." + PedidoProd.CODIGO, "PP." + PedidoProd.NRITEM, "P." + Produto.ID, "P." + Produto.NOME,
							"PP." + PedidoProd.QTVENDA, "PP." + PedidoProd.MNUNITVENDA, "PP." + PedidoProd.MNDESCONTO,
							"PP." + PedidoProd.MNTOTALPROD, "TS." + TabPrecoSub.IDTABELA },
					"PP." + PedidoProd.CDPEDIDO + "=?", new String[] { String.valueOf(codpedido) },
					null, null, "PP." + PedidoProd.NRITEM + ", PP." + PedidoProd.CODIGO);

			database.setTransactionSuccessful();

			if (cursor.getCount() != 0) {
				// The header checkbox sets every row's checkbox, starting at child 1 because child
				// 0 is the header.
				CheckBox checkBoxTodos = (CheckBox) View.inflate(context, R.layout.visualizar_dados_checkbox, null);
				checkBoxTodos.setEnabled(aberto);
				checkBoxTodos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Log.v(TAG, isChecked ? "Marcou checkbox todos." : "Desmarcou checkbox todos.");
						for (int i = 1; i < tableLayout.getChildCount(); i++) {
							CheckBox checkBox = (CheckBox) tableLayout.getChildAt(i).findViewById(R.id.checkBoxItem);
							if (checkBox != null) {
								checkBox.setChecked(isChecked);
							}
						}
					}
				});
				linhaCabecalho.addView(checkBoxTodos);

				// An empty zero-width header cell lines up with the hidden code column of each
				// item row.
				TextView textViewOculto = (TextView) View.inflate(context, R.layout.visualizar_dados_textfield_tabconteudo_numlinha, null);
				textViewOculto.setWidth(0);
				textViewOculto.setText(" ");
				linhaCabecalho.addView(textViewOculto);

				adicionarCabecalho(linhaCabecalho, new String[] { "Item", "Código", "Produto", "Qtde.", "Unitário", "Desconto", "Total", "Tabela" });

				Resources r = getResources();
				int corImpar = r.getColor(R.color.cor_fundo_lin_tabela1);
				int corPar = r.getColor(R.color.cor_fundo_lin_tabela2);
				boolean impar = true;

				cursor.moveToFirst();
				do {
					TableRow linha = (TableRow) View.inflate(context, R.layout.visualizar_dados_tabela_linha, null);
					linha.setBackgroundColor(impar ? corImpar : corPar);
					impar = !impar;

					CheckBox checkBox = (CheckBox) View.inflate(context, R.layout.visualizar_dados_checkbox, null);
					checkBox.setEnabled(aberto);
					linha.addView(checkBox);

					// Coluna oculta com o CDPEDIDOPROD, usada pela exclusão e pela edição.
					final int cdpedidoprod = cursor.getInt(0);
					TextView textViewNumLinha = (TextView) View.inflate(context, R.layout.visualizar_dados_textfield_tabconteudo_numlinha, null);
					textViewNumLinha.setWidth(0);
					textViewNumLinha.setText(String.valueOf(cdpedidoprod));
					textViewNumLinha.setVisibility(View.INVISIBLE);
					linha.addView(textViewNumLinha);

					adicionarCelula(linha, String.valueOf(cursor.getInt(1)), Gravity.RIGHT);
					adicionarCelula(linha, cursor.getString(2), Gravity.LEFT);
					adicionarCelula(linha, cursor.getString(3), Gravity.LEFT);
					// Quantities drop trailing zeros, for example 2.500 shows as "2.5"; money
					// columns use two decimals.
					adicionarCelula(linha, BigDecimal.valueOf(cursor.getDouble(4)).stripTrailingZeros().toPlainString(), Gravity.RIGHT);
					adicionarCelula(linha, Utils.formatDecimal(BigDecimal.valueOf(cursor.getDouble(5)).setScale(2, BigDecimal.ROUND_HALF_UP)), Gravity.RIGHT);
					adicionarCelula(linha, Utils.formatDecimal(BigDecimal.valueOf(cursor.getDouble(6)).setScale(2, BigDecimal.ROUND_HALF_UP)), Gravity.RIGHT);
					adicionarCelula(linha, Utils.formatDecimal(BigDecimal.valueOf(cursor.getDouble(7)).setScale(2, BigDecimal.ROUND_HALF_UP)), Gravity.RIGHT);
					adicionarCelula(linha, cursor.getString(8), Gravity.LEFT);

					linha.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.v(TAG, "Clicou no item " + cdpedidoprod + " do pedido.");
							// The status is read again at click time, so rows built before closing
							// do not open the item screen after it.
							if (bundleValores.getInt("fgprocerp") == 0) {
								abrirTelaProduto(cdpedidoprod, null);
							}
						}
					});

					tableLayout.addView(linha);
				} while (cursor.moveToNext());
			} else {
				// An order without items shows only this message in the header row.
				TextView textView = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
				textView.setText("Nenhum produto no pedido.");
				linhaCabecalho.addView(textView);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(database);
		}

		// Run after the rows exist, so the closing buttons see the current item count.
		checkPedidoFoiFechado();
	}

	/**
	 * Títulos da aba financeiro para o cliente do pedido.
	 */
	public void popularTabFinanceiro() {
		// Uses the client in the bundle; 0 shows the prompt to choose one.
		popularTabFinanceiro(bundleValores.getInt("cdcliente", 0));
	}

	/**
	 * Contas a receber do cliente (UtilsCalculo.buscaTitulos); as vencidas aparecem em vermelho.
	 */
	public void popularTabFinanceiro(int cdcliente) {
		PedidoNovoEditarFinanceiroFragmentEvent event = onPedidoNovoEditarFinanceiroFragmentEvent;
		if (event == null || event.getTableFinanceiro() == null) {
			return;
		}

		final TableLayout tableLayout = event.getTableFinanceiro();
		final TableRow linhaCabecalho = limparTabela(tableLayout);

		if (cdcliente == 0) {
			TextView textView = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
			textView.setText("Selecione um cliente.");
			linhaCabecalho.addView(textView);
			return;
		}

		Cursor cursor = null;
		try {
			// Column order from the query: 0 amount, 1 due date, 2 emission date, 3 company.
			cursor = UtilsCalculo.buscaTitulos(db, cdcliente);

			if (cursor != null && cursor.getCount() != 0) {
				adicionarCabecalho(linhaCabecalho, new String[] { "Empresa", "Emissão", "Vencimento", "Valor" });

				Resources r = getResources();
				int corImpar = r.getColor(R.color.cor_fundo_lin_tabela1);
				int corPar = r.getColor(R.color.cor_fundo_lin_tabela2);
				boolean impar = true;
				long hoje = Utils.getDataHojeAsLong();
				BigDecimal total = BigDecimal.ZERO;

				cursor.moveToFirst();
				do {
					TableRow linha = (TableRow) View.inflate(context, R.layout.visualizar_dados_tabela_linha, null);
					linha.setBackgroundColor(impar ? corImpar : corPar);
					impar = !impar;

					BigDecimal valor = BigDecimal.valueOf(cursor.getDouble(0));
					long dtvencimento = cursor.getLong(1);
					long dtemissao = cursor.getLong(2);
					total = total.add(valor);

					TextView empresa = adicionarCelula(linha, cursor.getString(3), Gravity.LEFT);
					TextView emissao = adicionarCelula(linha, dtemissao > 0 ? Utils.dateToString(new Date(dtemissao), "dd/MM/yy") : "", Gravity.LEFT);
					TextView vencimento = adicionarCelula(linha, dtvencimento > 0 ? Utils.dateToString(new Date(dtvencimento), "dd/MM/yy") : "", Gravity.LEFT);
					TextView textValor = adicionarCelula(linha, Utils.formatDecimal(valor.setScale(2, BigDecimal.ROUND_HALF_UP)), Gravity.RIGHT);

					// A title whose due date is before today is shown in red; titles without a due
					// date are never red.
					if (dtvencimento > 0 && dtvencimento < hoje) {
						empresa.setTextColor(Color.RED);
						emissao.setTextColor(Color.RED);
						vencimento.setTextColor(Color.RED);
						textValor.setTextColor(Color.RED);
					}

					tableLayout.addView(linha);
				} while (cursor.moveToNext());

				// A total row follows the titles, with the amount in the fourth column under
				// Valor.
				TableRow linhaTotal = (TableRow) View.inflate(context, R.layout.visualizar_dados_tabela_linha, null);
				adicionarCelula(linhaTotal, "Total", Gravity.LEFT);
				adicionarCelula(linhaTotal, "", Gravity.LEFT);
				adicionarCelula(linhaTotal, "", Gravity.LEFT);
				adicionarCelula(linhaTotal, Utils.formatDecimal(total.setScale(2, BigDecimal.ROUND_HALF_UP)), Gravity.RIGHT);
				tableLayout.addView(linhaTotal);
			} else {
				TextView textView = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
				textView.setText("Nenhum título em aberto para este cliente.");
				linhaCabecalho.addView(textView);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			// Only the cursor is closed here; this query is read without a transaction.
			db.closeCursor(cursor);
		}
	}

	/**
	 * Exclui os itens marcados na tabela de produtos (com o log do item e o flex lançado para ele).
	 */
	public void exluirProduto() {
		if (alertarSePedidoFechado()) {
			return;
		}

		PedidoNovoEditarProdutosFragmentEvent event = onPedidoNovoEditarProdutosFragmentEvent;
		if (event == null || event.getTableProdutoList() == null) {
			return;
		}

		TableLayout tableLayout = event.getTableProdutoList();
		final int codpedido = bundleValores.getInt("codpedido");
		final int cdvendedor = bundleValores.getInt("cdvendedor");
		int excluidos = 0;

		// Starts at 1 to skip the header row.
		for (int i = 1; i < tableLayout.getChildCount(); i++) {
			View linha = tableLayout.getChildAt(i);
			CheckBox checkBox = (CheckBox) linha.findViewById(R.id.checkBoxItem);
			TextView textViewNumLinha = (TextView) linha.findViewById(R.id.textViewNumLinha);

			if (checkBox == null || textViewNumLinha == null || !checkBox.isChecked()) {
				continue;
			}

			// The item code comes from the hidden column; rows whose code reads 0 are skipped.
			final int cdpedidoprod = UtilsValues.getIntegerValue(textViewNumLinha.getText().toString(), 0);
			if (cdpedidoprod == 0) {
				continue;
			}

			PedidoLog pedidoLog = new PedidoLog();
			// The item is loaded before its row is deleted, so the deletion log still has its
			// values.
			PedidoProd pedidoProd = pedidoLog.getPedidoProdById(cdpedidoprod);

			SQLiteDatabase database = null;
			try {
				// The log is written before the delete transaction starts, so a failed delete can
				// still leave a log entry.
				pedidoLog.logPedido(pedidoProd, PedidoLog.FGOPERACAO_EXCLUSAO);

				database = db.getWritableDatabase();
				database.beginTransaction();

				// Flex entries are matched by vendor, order and product and deleted with the item.
				if (pedidoProd.getAsContentValues().containsKey(PedidoProd.CDPRODUTO)) {
					database.delete(DescFlexProduto.TABELA, DescFlexProduto.CDVENDEDOR + "=? AND " + DescFlexProduto.CDPEDIDO + "=? AND "
							+ DescFlexProduto.CDPRODUTO + "=?",
							new String[] { String.valueOf(cdvendedor), String.valueOf(codpedido), String.valueOf(pedidoProd.getCdproduto()) });
				}
				database.delete(PedidoProd.TABELA, PedidoProd.CODIGO + "=? AND " + PedidoProd.CDPEDIDO + "=?",
						new String[] { String.valueOf(cdpedidoprod), String.valueOf(codpedido) });

				database.setTransactionSuccessful();
				// Each item has its own transaction; a failure is logged and the loop continues
				// with the next checked row.
				excluidos++;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				db.endTransaction(database);
			}
		}

		// No checked rows and all deletes failing look the same: the select-products alert.
		if (excluidos == 0) {
			alert("Alerta:", "Selecione os produtos que deseja excluir.");
			return;
		}

		// The table is rebuilt and the order saved, which recalculates the totals without the
		// deleted items.
		popularTabelaProduto();
		salvarPedido(false);
	}

	/**
	 * Editor das quantidades dos itens (todos ou só os de quantidade 1).
	 */
	public void openEditQtProdutos(boolean somenteQtComUmItem) {
		if (alertarSePedidoFechado()) {
			return;
		}
		if (!pedidoTemProdutos()) {
			alert("Alerta:", "O pedido não possui produtos.");
			return;
		}

		// The editor receives the current calculator, so client, company and condition must be
		// bound first.
		obterInfoProdutos();

		new PedidoProdutoSelecQt(this, db, calc, bundleValores.getInt("codpedido"), utilizaTabPreco,
				bundleValores.getBoolean("controlaEstoque"), bloquearProdutoSemEstoque, getFgProntaEntrega(), somenteQtComUmItem) {

			@Override
			public void alertPedidoSelecQt(String titulo, String mensagem) {
				PedidoNovoEditarActivity.this.alert(titulo, mensagem);
			}

			@Override
			public void editarSelecQt(int cdpedidoVenda, int cdproduto) {
				// After each quantity change the table, totals and stored header are refreshed.
				popularTabelaProduto();
				calcularValoresPedido();
				salvarPedido(false);
			}
		}.show();
	}

	/**
	 * Escolha de produtos dos últimos pedidos do cliente; os escolhidos entram neste pedido com os
	 * preços e regras atuais.
	 */
	public void obterProdutosUltimoPedido() {
		final int cdcliente = bundleValores.getInt("cdcliente", 0);
		if (cdcliente == 0) {
			alert("Alerta:", "Selecione um cliente.");
			return;
		}
		if (alertarSePedidoFechado()) {
			return;
		}

		// Only orders with FGPROCERP at least 2 and not excluded count as history.
		int pedidosAnteriores = consultarInt("SELECT COUNT(*) FROM " + Pedido.TABELA + " WHERE " + Pedido.CDCLIENTE + "=? AND "
				+ Pedido.FGPROCERP + ">=2 AND " + Pedido.FGEXCLUIDO + "!=1", String.valueOf(cdcliente));
		if (pedidosAnteriores == 0) {
			alert("Alerta:", "Este cliente não possui histórico de pedidos.");
			return;
		}

		// The order is saved first so the dialog and the added items have an order code.
		if (!salvarPedido(true)) {
			return;
		}

		PedidosAnterioresDialog dialog = new PedidosAnterioresDialog(this, cdcliente, bundleValores.getInt("codpedido"));
		dialog.setPedidosAnterioresDialogAction(new PedidosAnterioresDialog.PedidosAnterioresDialogAction() {
			@Override
			public void onOk(ArrayList<Object[]> produtos) {
				// Cada item: {cdproduto, quantidade, unidade, subtabela, empresa, pedido de origem}.
				ArrayList<Object[]> itens = new ArrayList<Object[]>();
				for (Object[] produto : produtos) {
					// Only product, quantity and subtable are kept; unit, company and source order
					// from the dialog are dropped, because prices are recomputed.
					itens.add(new Object[] { produto[0], produto[1], produto[3] });
				}
				adicionarProdutos(itens);
			}
		});
		dialog.show();
	}

	/**
	 * Acrescenta itens ao pedido ({cdproduto, quantidade, subtabela}) pelo mesmo caminho do catálogo:
	 * preço atual (UtilsCalculo.obterValorUnitProd / subtabela), impostos, estoque e
	 * UtilsCalculo.checkDescontos. Produtos já no pedido são ignorados.
	 */
	private void adicionarProdutos(List<Object[]> itens) {
		if (itens == null || itens.isEmpty()) {
			return;
		}

		// Binds the calculator to the current client, company and condition before pricing any
		// item.
		obterInfoProdutos();

		final int codpedido = bundleValores.getInt("codpedido");
		int adicionados = 0;
		StringBuilder naoAdicionados = new StringBuilder();

		for (Object[] item : itens) {
			int cdproduto = UtilsValues.getIntegerValue(item[0], 0);
			double qt = UtilsValues.getDoubleValue(item[1], 0.0);
			int cdtabelasub = UtilsValues.getIntegerValue(item[2], 0);

			// Rows without a product or with a quantity of zero or less are skipped without a
			// message.
			if (cdproduto == 0 || qt <= 0) {
				continue;
			}

			String nomeProduto = consultarTexto("SELECT " + Produto.NOME + " FROM " + Produto.TABELA + " WHERE " + Produto.CODIGO + "=?",
					String.valueOf(cdproduto));

			// A product already in the order is listed as not added; quantities are not merged.
			if (consultarInt("SELECT COUNT(*) FROM " + PedidoProd.TABELA + " WHERE " + PedidoProd.CDPEDIDO + "=? AND " + PedidoProd.CDPRODUTO + "=?",
					String.valueOf(codpedido), String.valueOf(cdproduto)) > 0) {
				naoAdicionados.append("\n").append(nomeProduto).append(": já está no pedido.");
				continue;
			}

			String erro = adicionarProduto(cdproduto, qt, cdtabelasub);
			if (erro == null) {
				adicionados++;
			} else {
				naoAdicionados.append("\n").append(nomeProduto).append(": ").append(erro);
			}
		}

		// Table, totals and header are refreshed once after the loop, not per item.
		popularTabelaProduto();
		calcularValoresPedido();
		salvarPedido(false);

		// Example: two added and one already present gives "2 produtos adicionados." followed by
		// the not-added list.
		String mensagem = String.valueOf(adicionados) + (adicionados == 1 ? " produto adicionado." : " produtos adicionados.");
		if (naoAdicionados.length() > 0) {
			mensagem += "\n\nNão adicionados:" + naoAdicionados.toString();
		}
		alert("Atenção:", mensagem);
	}

	/**
	 * Grava um item no pedido. Retorna null quando gravou ou o motivo de não ter gravado.
	 */
	private String adicionarProduto(final int cdproduto, double qt, int cdtabelasub) {
		final int codpedido = bundleValores.getInt("codpedido");
		final int fgprontaentrega = getFgProntaEntrega();
		final boolean controlaEstoque = bundleValores.getBoolean("controlaEstoque");

		// An EditText never shown on screen feeds the quantity to UtilsCalculo, which reads it
		// through getEditTextQt like the item screen's field.
		final EditText editTextQt = new EditText(context);
		editTextQt.setText(BigDecimal.valueOf(qt).stripTrailingZeros().toPlainString());

		// Valores que o UtilsCalculo escreveria na tela do item.
		final String[] precoUnitario = new String[] { null };
		final String[] impostos = new String[] { null, null, null, null, null };
		final StringBuilder mensagens = new StringBuilder();

		UtilsCalculo utilsCalculo = new UtilsCalculo(context, db, cdproduto, calc);
		utilsCalculo.setCdPedido(codpedido);
		utilsCalculo.setCalculaItensDoPedidoListener(new UtilsCalculo.CalculaItensDoPedidoListener() {
			@Override public void setTextViewUnidade(String text) { }
			@Override public void setTextViewEmbalagem(String text) { }
			@Override public void setTextViewQtVendaPorEmbalagem(String text) { }
			@Override public void setEditTextValorFracao(String text) { }
			@Override public EditText getEditTextQt() { return editTextQt; }
			@Override public EditText getEditTextQtCaixa() { return null; }
			@Override public String getEditTextVlUnitarioVenda() { return precoUnitario[0]; }
			@Override public void setEditTextVlUnitarioVenda(String text) { precoUnitario[0] = text; }
			@Override public void setTextViewVlVendaPorEmbalagem(String text) { }
			@Override public void setEditTextVlTotal(String text) { }
			@Override public void setEnableSpinnerSubTabelaPreco(boolean enable) { }
			@Override public void setEstoqueProduto(String text, int visibility, BigDecimal qtestoqueProntaEntrega) { }
		});
		utilsCalculo.setCalculaImpostosListener(new UtilsCalculo.CalculaImpostosListener() {
			@Override public void setEditTextVlTotalComImpostos(String strVal) { }
			@Override public void setEditTextPercICMSST(String strVal) { }
			@Override public void setEditTextVlICMSSTUnit(String strVal) { }
			@Override public void setEditTextVlSubTribMVA(String strVal) { impostos[0] = strVal; }
			@Override public void setEditTextVlICMSSTTotal(String strVal) { impostos[1] = strVal; }
			@Override public void setEditTextPercIPI(String strVal) { impostos[2] = strVal; }
			@Override public void setEditTextVlIPI(String strVal) { impostos[3] = strVal; }
			@Override public void setEditTextVlIPITotal(String strVal) { impostos[4] = strVal; }
		});
		// Alerts raised while pricing are collected; they become the reason returned when the item
		// is refused.
		utilsCalculo.setAlertNotify(new UtilsCalculo.AlertNotify() {
			@Override
			public void alert(String titulo, String message) {
				mensagens.append(message).append(" ");
			}
		});

		try {
			// Sem tabela de preço em uso, o item é tratado como sem subtabela (-1).
			int cdsubtab = (utilizaTabPreco && cdtabelasub > 0) ? cdtabelasub : -1;
			// Example: with price tables off, subtable 4 becomes -1 and the base price is used.
			if (cdsubtab > 0) {
				utilsCalculo.setCdtabelasub(cdsubtab);
			}

			utilsCalculo.obterValorUnitProd(db, cdproduto, true);
			if (cdsubtab > 0) {
				// With a subtable its adjusted price replaces the base price, rounded up to cents.
				precoUnitario[0] = calc.aplicarAjusteDaSubTabelaDePreco(db, cdsubtab, cdproduto, true).setScale(2, BigDecimal.ROUND_UP).toString();
			}
			utilsCalculo.calcularValorTotal(db, cdproduto, false, false);

			BigDecimal qtestoque = null;
			// Stock is read only when the system controls stock or the sale is pronta entrega;
			// otherwise null goes to checkDescontos.
			if (controlaEstoque || fgprontaentrega == Pedido.FGVENDA_PRONTA_ENTREGA) {
				qtestoque = utilsCalculo.getEstoqueProduto(db, fgprontaentrega, cdproduto, false, controlaEstoque);
			}

			PedidoProd pedidoProd = BeanFactory.createPedidoProd();
			pedidoProd.setCdpedido(codpedido);

			// A false answer refuses the item; the reason is the collected alerts or a generic
			// text.
			if (!utilsCalculo.checkDescontos(db, pedidoProd, cdproduto, true, utilizaTabPreco, fgprontaentrega, qtestoque, cdsubtab,
					controlaEstoque, bloquearProdutoSemEstoque, bundleValores.getInt("fgprocerp"))) {
				return mensagens.length() > 0 ? mensagens.toString().trim() : "produto não aceito.";
			}

			// Total do item como no catálogo: unitário x quantidade truncado em centavos.
			pedidoProd.setMntotalprod(BigDecimal.valueOf(pedidoProd.getMnunitvenda()).multiply(BigDecimal.valueOf(pedidoProd.getQtvenda()))
					.setScale(2, BigDecimal.ROUND_DOWN).doubleValue());
			pedidoProd.setVlmva(UtilsValues.getDoubleValue(impostos[0], 0.0));
			pedidoProd.setMnicmsst(UtilsValues.getDoubleValue(impostos[1], 0.0));
			pedidoProd.setVlipi(UtilsValues.getDoubleValue(impostos[2], 0.0));
			pedidoProd.setMnipi(UtilsValues.getDoubleValue(impostos[3], 0.0));
			pedidoProd.setMnipitotal(UtilsValues.getDoubleValue(impostos[4], 0.0));
			pedidoProd.setCdEmpresa(bundleValores.getInt("cdempresa", 0));
			// Next item number within this order.
			pedidoProd.setNritem(Utils.getNextSequencia(db, PedidoProd.TABELA, PedidoProd.NRITEM, PedidoProd.CDPEDIDO + "=" + String.valueOf(codpedido)));
			pedidoProd.setDsObservacao("");
			pedidoProd.getUserInsert();

			SQLiteDatabase database = null;
			try {
				database = db.getWritableDatabase();
				database.beginTransaction();

				long cdpedidoprod = database.insert(PedidoProd.TABELA, null, pedidoProd.getAsContentValues());
				// Returning inside try still runs endTransaction, which rolls back because the
				// transaction was not marked successful.
				if (cdpedidoprod == -1) {
					return "não foi possível gravar o item.";
				}
				pedidoProd.setCodigo((int) cdpedidoprod);

				database.setTransactionSuccessful();
			} finally {
				db.endTransaction(database);
			}

			// The insertion log runs after the commit, with the item's new code.
			new PedidoLog().logPedido(pedidoProd, PedidoLog.FGOPERACAO_INSERCAO);
			return null;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return "erro ao calcular o item.";
		}
	}

	/**
	 * Pedido de carga: acrescenta os produtos vendidos em pronta entrega (pedidos fechados que ainda
	 * não entraram num fechamento de venda), na quantidade vendida, para repor a carga.
	 */
	public void reporCarga() {
		if (alertarSePedidoFechado()) {
			return;
		}
		if (!bundleValores.getBoolean("pedidoTipoCarga", false)) {
			alert("Alerta:", "Somente pedidos do tipo carga podem ser repostos.");
			return;
		}

		new ConfirmDialog(this, "Deseja adicionar a esta carga os produtos vendidos em pronta entrega?", "Sim", "Não") {
			@Override
			public void yesOption() {
				Log.v(TAG, "Clicou no botão sim.");
				// Saving first gives the order a code to exclude from the query and to receive the
				// items.
				if (!salvarPedido(true)) {
					return;
				}

				final int codpedido = bundleValores.getInt("codpedido");
				ArrayList<Object[]> itens = new ArrayList<Object[]>();

				SQLiteDatabase database = null;
				Cursor cursor = null;
				try {
					database = db.getReadableDatabase();
					database.beginTransaction();

					// Sums per product the quantities of other orders that are pronta entrega,
					// have FGPROCERP 1 to 3, are not excluded, have no sale closing, and whose
					// type name does not contain CARGA.
					cursor = database.rawQuery("SELECT PP." + PedidoProd.CDPRODUTO + ", SUM(PP." + PedidoProd.QTVENDA + ")"
							+ " FROM " + PedidoProd.TABELA + " PP INNER JOIN " + Pedido.TABELA + " P ON P." + Pedido.CDPEDIDO + "=PP." + PedidoProd.CDPEDIDO
							+ " INNER JOIN " + TipoPedido.TABELA + " TP ON TP." + TipoPedido.CODIGO + "=P." + Pedido.CDTIPOPEDIDO
							+ " WHERE upper(TP." + TipoPedido.NOME + ") NOT LIKE '%CARGA%' AND P." + Pedido.FGVENDA + "=?"
							+ " AND P." + Pedido.FGPROCERP + " IN (1,2,3) AND P." + Pedido.FGEXCLUIDO + "!=1"
							+ " AND (P." + Pedido.CDFECHAVENDA + " IS NULL OR P." + Pedido.CDFECHAVENDA + "=0)"
							+ " AND P." + Pedido.CDPEDIDO + "<>?"
							+ " GROUP BY PP." + PedidoProd.CDPRODUTO,
							new String[] { String.valueOf(Pedido.FGVENDA_PRONTA_ENTREGA), String.valueOf(codpedido) });

					if (cursor.getCount() != 0) {
						cursor.moveToFirst();
						do {
							// Subtable 0 means the items are priced without a subtable.
							itens.add(new Object[] { cursor.getInt(0), cursor.getDouble(1), 0 });
						} while (cursor.moveToNext());
					}

					database.setTransactionSuccessful();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					db.closeCursor(cursor);
					db.endTransaction(database);
				}

				if (itens.isEmpty()) {
					alert("Alerta:", "Não há produtos vendidos em pronta entrega para repor.");
				} else {
					// The items go through adicionarProdutos, so products already in the load are
					// skipped rather than increased.
					adicionarProdutos(itens);
				}
			}

			@Override
			public void noOption() {
				Log.v(TAG, "Clicou no botão não.");
			}
		}.show();
	}

	/**
	 * Abre a tela do item para incluir um produto (ou os produtos do mix sugerido).
	 */
	public void abrirInclusaoEdicaoProdutos(int[] cdprodutos) {
		abrirTelaProduto(0, cdprodutos);
	}

	/**
	 * Grava o pedido e abre a tela do item: cdpedidoprod 0 inclui, outro valor edita o item.
	 */
	private void abrirTelaProduto(int cdpedidoprod, int[] mixcdprodutos) {
		if (alertarSePedidoFechado()) {
			return;
		}
		// The item screen needs a saved order code; a failed save stays here with its alert.
		if (!salvarPedido(true)) {
			return;
		}

		Intent intent = new Intent(this, PedidoProdutoNovoEditarActivity.class);
		// The item screen sends TAG + ".codpedido" back, which onCreate reads when this screen
		// reopens.
		intent.putExtra(TAG + ".codpedido", bundleValores.getInt("codpedido"));
		intent.putExtra(TAG + ".cdpedidoprod", cdpedidoprod);
		if (mixcdprodutos != null) {
			intent.putExtra(TAG + ".mixcdprodutos", mixcdprodutos);
		}

		// finish comes first, so returning from the item screen creates a fresh instance that
		// rereads the order.
		finish();
		startActivity(intent);
	}

	/**
	 * Grava o pedido e abre o catálogo com os dados do pedido (os mesmos extras que a galeria do
	 * catálogo devolve).
	 */
	public void abrirInclusaoEdicaoProdutosNoCatalogo() {
		if (alertarSePedidoFechado()) {
			return;
		}
		if (!salvarPedido(true)) {
			return;
		}

		final int cdcliente = bundleValores.getInt("cdcliente", 0);
		final int cdempresa = bundleValores.getInt("cdempresa", 0);

		Intent intent = new Intent(this, PedidoProdutoCatalogo.class);
		intent.putExtra("cdpedido", bundleValores.getInt("codpedido"));
		intent.putExtra("cdcliente", cdcliente);
		intent.putExtra("cdempresa", cdempresa);
		// State of the client's principal address; 0 when the client has none.
		intent.putExtra("cdestado", consultarInt("SELECT " + Endereco.CDESTADO + " FROM " + Endereco.TABELA + " WHERE " + Endereco.CDCLIENTE
				+ "=? AND " + Endereco.FGPRINCIPAL + "=1", String.valueOf(cdcliente)));
		intent.putExtra("cdcondicaopgto", bundleValores.getInt("cdcondpgto", 0));
		intent.putExtra("fgprocerp", bundleValores.getInt("fgprocerp"));
		intent.putExtra("fgpedimpresso", bundleValores.getInt("fgpedimpresso", Pedido.FGPEDIMPRESSO_NAO));
		int fgaltpedimp = Utils.getIntColuna(db, cdempresa, Empresa.TABELA, Empresa.FGALTPEDIMP, Empresa.CODIGO);
		// An unset company flag is sent as FGALTPEDIMP_NAO.
		intent.putExtra("fgaltpedimp", fgaltpedimp == 0 ? Empresa.FGALTPEDIMP_NAO : fgaltpedimp);
		intent.putExtra("fgprontaentrega", getFgProntaEntrega());
		// -1 tells the catalog that no order type is selected.
		intent.putExtra("pedidoPadraoCod", getCdTipoPedidoSelecionado() > 0 ? getCdTipoPedidoSelecionado() : -1);
		intent.putExtra(Pedido.CDVENDAPROVDESC, getInt(dadosPedido, Pedido.CDVENDAPROVDESC));
		if (bundleValores.getInt("cdagenda", 0) != 0) {
			intent.putExtra("AgendaActivity.cdagenda", bundleValores.getInt("cdagenda"));
		}
		Bundle intencao = bundleValores.getBundle("intencao");
		// The per-item order type map is passed back to the catalog unchanged, so a later
		// fragmentation by type keeps it.
		if (intencao != null && intencao.getBundle(CDPRODUTOCDTPPEDIDO) != null) {
			intent.putExtra("cdprodutocdtipopedido", intencao.getBundle(CDPRODUTOCDTPPEDIDO));
		}

		finish();
		startActivity(intent);
	}

	/**
	 * Histórico do cliente: de vendas (por pedido/produto) ou de contatos (CRM). As duas telas
	 * voltam para este pedido.
	 */
	public void abrirHistoricoCliente() {
		final int cdcliente = bundleValores.getInt("cdcliente", 0);
		if (cdcliente == 0) {
			alert("Alerta:", "Selecione um cliente.");
			return;
		}

		new AlertDialog.Builder(this)
				.setTitle("Histórico do cliente:")
				.setItems(new CharSequence[] { "Histórico de vendas", "Histórico de contatos (CRM)" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.v(TAG, "Escolheu o histórico " + which + ".");
						// Choice 0 opens the sales history; any other choice opens the CRM screen.
						abrirHistoricoCliente(cdcliente, which == 0);
					}
				})
				.setNegativeButton("Cancelar", null)
				.show();
	}

	private void abrirHistoricoCliente(int cdcliente, boolean historicoVendas) {
		// An open order is saved silently before leaving; a closed or unsaved order is not
		// written.
		if (bundleValores.getInt("codpedido") != 0 && bundleValores.getInt("fgprocerp") == 0) {
			salvarPedido(false);
		}

		String campoNome = "2".equals(System.getProperty("usuariofgPrefNmcliente")) ? Cliente.NMRAZAO : Cliente.IDFANTASIA;

		Intent intent = new Intent(this, historicoVendas ? HistoricoProdutoClienteActivity.class : CRMActivity.class);
		intent.putExtra(TAG + ".codpedido", bundleValores.getInt("codpedido"));
		intent.putExtra(TAG + ".cdcliente", cdcliente);
		// Both screens receive the order code under this screen's TAG, which onCreate reads when
		// they return.
		intent.putExtra(TAG + ".cdclienteerp", Utils.getIntColuna(db, cdcliente, Cliente.TABELA, Cliente.CDCLIENTEERP, Cliente.CODIGO));
		intent.putExtra(TAG + ".clientenome", consultarTexto("SELECT " + campoNome + " FROM " + Cliente.TABELA + " WHERE "
				+ Cliente.CODIGO + "=?", String.valueOf(cdcliente)));

		finish();
		startActivity(intent);
	}

	/**
	 * O pedido já tem desconto nos itens: confirma anular o atual e ratear o novo valor.
	 */
	public void confirmaRatearDesconto(final BigDecimal desconto) {
		new ConfirmDialog(this, "Os itens do pedido já possuem desconto. Deseja anular o desconto atual e ratear R$ "
				+ formatar(desconto) + " entre os itens?", "Sim", "Não") {
			@Override
			public void yesOption() {
				Log.v(TAG, "Clicou no botão sim.");
				// The current discounts are removed first, so the new amount is spread over the
				// original prices.
				removerDescontoItens();
				aplicarDescontoRateadoEntreOsItens(desconto);
			}

			@Override
			public void noOption() {
				Log.v(TAG, "Clicou no botão não.");
			}
		}.show();
	}

	/**
	 * Confirma remover os descontos dos itens (volta ao preço original de cada item).
	 */
	public void confirmaRemoverDesconto() {
		new ConfirmDialog(this, "Deseja remover o desconto dos itens do pedido?", "Sim", "Não") {
			@Override
			public void yesOption() {
				Log.v(TAG, "Clicou no botão sim.");
				// The table, totals and header are refreshed, because the item totals now include
				// the removed discounts.
				removerDescontoItens();
				popularTabelaProduto();
				calcularValoresPedido();
				salvarPedido(false);
			}

			@Override
			public void noOption() {
				Log.v(TAG, "Clicou no botão não.");
			}
		}.show();
	}

	/**
	 * Rateia o desconto do pedido entre os itens com Calculo.ratearDescontoNosProdutos; depois o
	 * desconto fica nos preços dos itens e os campos de desconto do pedido voltam a zero.
	 */
	public void aplicarDescontoRateadoEntreOsItens(BigDecimal desconto) {
		if (alertarSePedidoFechado()) {
			return;
		}

		obterInfoProdutos();

		final int codpedido = bundleValores.getInt("codpedido");
		// LinkedHashMap keeps products in item number order when they are passed to the
		// calculator.
		Map<Integer, BigDecimal> cdprodutoQt = new LinkedHashMap<Integer, BigDecimal>();
		Map<Integer, List<Object[]>> cdprodutoItens = new HashMap<Integer, List<Object[]>>();

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = db.getReadableDatabase();
			database.beginTransaction();

			cursor = database.query(PedidoProd.TABELA, new String[] { PedidoProd.CODIGO, PedidoProd.CDPRODUTO, PedidoProd.QTVENDA },
					PedidoProd.CDPEDIDO + "=?", new String[] { String.valueOf(codpedido) }, null, null, PedidoProd.NRITEM);

			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				do {
					int cdproduto = cursor.getInt(1);
					BigDecimal qt = BigDecimal.valueOf(cursor.getDouble(2));
					// Quantities are added per product. Example: product 10 in two items with 2
					// and 3 gives 5, and the item list keeps both codes.
					cdprodutoQt.put(cdproduto, cdprodutoQt.containsKey(cdproduto) ? cdprodutoQt.get(cdproduto).add(qt) : qt);
					if (!cdprodutoItens.containsKey(cdproduto)) {
						cdprodutoItens.put(cdproduto, new ArrayList<Object[]>());
					}
					cdprodutoItens.get(cdproduto).add(new Object[] { cursor.getInt(0), qt });
				} while (cursor.moveToNext());
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(database);
		}

		if (cdprodutoQt.isEmpty()) {
			alert("Alerta:", "O pedido não possui produtos.");
			return;
		}

		Map<Integer, Map<String, BigDecimal>> rateio = null;
		try {
			rateio = calc.ratearDescontoNosProdutos(db, codpedido, desconto, cdprodutoQt, true);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			alert("Erro:", "Não foi possível ratear o desconto.");
			return;
		}

		// A null answer is read as the amount exceeding the discount allowed for the order's
		// products.
		if (rateio == null) {
			alert("Alerta:", "O desconto informado é maior que o desconto permitido para os produtos do pedido.");
			return;
		}

		ArrayList<Integer> alterados = new ArrayList<Integer>();
		database = null;
		try {
			database = db.getWritableDatabase();
			database.beginTransaction();

			for (Integer cdproduto : rateio.keySet()) {
				Map<String, BigDecimal> valoresProduto = rateio.get(cdproduto);
				List<Object[]> itens = cdprodutoItens.get(cdproduto);
				if (itens == null || valoresProduto == null) {
					continue;
				}

				BigDecimal unitario = valoresProduto.get(Calculo.MNVENDAUNIT);
				BigDecimal totalProduto = valoresProduto.get(Calculo.MNVENDATOTALPROD);
				BigDecimal descontoProduto = valoresProduto.get(Calculo.MNDESCONTOTOTALPROD);
				BigDecimal qtProduto = cdprodutoQt.get(cdproduto);

				// Um produto em mais de um item divide total e desconto pela quantidade de cada
				// item; o último fica com a diferença.
				BigDecimal totalRestante = totalProduto;
				BigDecimal descontoRestante = descontoProduto;
				for (int i = 0; i < itens.size(); i++) {
					Object[] item = itens.get(i);
					BigDecimal qtItem = (BigDecimal) item[1];
					BigDecimal totalItem = totalRestante;
					BigDecimal descontoItem = descontoRestante;
					// Example: product total 100.00 over items of 2 and 3 out of 5: the first gets
					// 40.00, and the last takes the remaining 60.00, so the cents always add up.
					if (i < itens.size() - 1 && qtProduto.compareTo(BigDecimal.ZERO) > 0) {
						totalItem = totalProduto.multiply(qtItem).divide(qtProduto, 2, BigDecimal.ROUND_HALF_UP);
						descontoItem = descontoProduto.multiply(qtItem).divide(qtProduto, 2, BigDecimal.ROUND_HALF_UP);
					}
					totalRestante = totalRestante.subtract(totalItem);
					descontoRestante = descontoRestante.subtract(descontoItem);

					ContentValues values = new ContentValues();
					values.put(PedidoProd.MNUNITVENDA, unitario.doubleValue());
					values.put(PedidoProd.MNTOTALPROD, totalItem.doubleValue());
					values.put(PedidoProd.MNDESCONTO, descontoItem.doubleValue());
					values.put(PedidoProd.DATA_ATUALIZACAO, System.currentTimeMillis());
					// Every item of the product gets the same unit price; only its total and
					// discount share differ.
					database.update(PedidoProd.TABELA, values, PedidoProd.CODIGO + "=?", new String[] { String.valueOf(item[0]) });
					alterados.add((Integer) item[0]);
				}
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			alert("Erro:", "Não foi possível gravar o desconto nos itens.");
			// On a write error the whole rateio is rolled back, and the method returns before
			// touching the discount fields.
			return;
		} finally {
			db.endTransaction(database);
		}

		PedidoLog pedidoLog = new PedidoLog();
		// One change log per updated item, written after the commit.
		for (Integer cdpedidoprod : alterados) {
			pedidoLog.logPedido(pedidoLog.getPedidoProdById(cdpedidoprod), PedidoLog.FGOPERACAO_ALTERACAO);
		}

		PedidoNovoEditarFechamentoFragmentEvent event = onPedidoNovoEditarFechamentoFragmentEvent;
		if (event != null && event.getEditTextPedidoDesconto() != null) {
			// Both discount fields go to zero with R$ as the driver, so the discount now held in
			// item prices is not subtracted again.
			event.setUltimoCampoEditado(CAMPO_DESCONTO);
			event.setEditTextPedidoDesconto("0.00");
			event.setEditTextPercentualDesconto("0.00");
		}

		popularTabelaProduto();
		calcularValoresPedido();
		salvarPedido(false);

		Utils.toastDC(this, "Desconto rateado entre os itens.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Volta os itens com desconto ao preço original e apaga o flex lançado para eles.
	 */
	private void removerDescontoItens() {
		final int codpedido = bundleValores.getInt("codpedido");
		final int cdvendedor = bundleValores.getInt("cdvendedor");
		ArrayList<Integer> alterados = new ArrayList<Integer>();

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = db.getWritableDatabase();
			database.beginTransaction();

			cursor = database.query(PedidoProd.TABELA,
					new String[] { PedidoProd.CODIGO, PedidoProd.CDPRODUTO, PedidoProd.QTVENDA, PedidoProd.MNUNITVENDA, PedidoProd.MNDESCONTO,
							PedidoProd.MNUNITVENDAORIG },
					PedidoProd.CDPEDIDO + "=? AND " + PedidoProd.MNDESCONTO + ">0", new String[] { String.valueOf(codpedido) },
					null, null, null);

			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				do {
					BigDecimal qt = BigDecimal.valueOf(cursor.getDouble(2));
					BigDecimal unitario = BigDecimal.valueOf(cursor.getDouble(5));
					// Without a stored original price it is rebuilt. Example: unit 9.50, discount
					// 5.00, quantity 10 gives 9.50 + 0.50 = 10.00.
					if (unitario.compareTo(BigDecimal.ZERO) <= 0 && qt.compareTo(BigDecimal.ZERO) > 0) {
						unitario = BigDecimal.valueOf(cursor.getDouble(3)).add(BigDecimal.valueOf(cursor.getDouble(4)).divide(qt, 2, BigDecimal.ROUND_HALF_UP));
					}

					ContentValues values = new ContentValues();
					values.put(PedidoProd.MNUNITVENDA, unitario.doubleValue());
					values.put(PedidoProd.MNDESCONTO, 0d);
					// The new total is truncated to cents, as when items are added.
					values.put(PedidoProd.MNTOTALPROD, unitario.multiply(qt).setScale(2, BigDecimal.ROUND_DOWN).doubleValue());
					values.put(PedidoProd.DATA_ATUALIZACAO, System.currentTimeMillis());
					database.update(PedidoProd.TABELA, values, PedidoProd.CODIGO + "=?", new String[] { String.valueOf(cursor.getInt(0)) });

					// Flex entries of each product with a discount are deleted with it.
					database.delete(DescFlexProduto.TABELA, DescFlexProduto.CDVENDEDOR + "=? AND " + DescFlexProduto.CDPEDIDO + "=? AND "
							+ DescFlexProduto.CDPRODUTO + "=?",
							new String[] { String.valueOf(cdvendedor), String.valueOf(codpedido), String.valueOf(cursor.getInt(1)) });

					alterados.add(cursor.getInt(0));
				} while (cursor.moveToNext());
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(database);
		}

		PedidoLog pedidoLog = new PedidoLog();
		for (Integer cdpedidoprod : alterados) {
			pedidoLog.logPedido(pedidoLog.getPedidoProdById(cdpedidoprod), PedidoLog.FGOPERACAO_ALTERACAO);
		}
	}

	/**
	 * Confere o estoque dos itens (UtilsCalculo.getEstoqueProduto). Pedidos de carga não são
	 * conferidos. Retorna true quando pode fechar.
	 */
	public boolean verificaEstoque(int codpedido, boolean controlaEstoque, int tpVenda, int fgprocerp) {
		// Load orders skip the check.
		if (bundleValores.getBoolean("pedidoTipoCarga", false)) {
			return true;
		}
		// Without stock control, only pronta entrega orders are checked.
		if (!controlaEstoque && tpVenda != Pedido.FGVENDA_PRONTA_ENTREGA) {
			return true;
		}

		obterInfoProdutos();

		StringBuilder faltas = new StringBuilder();

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = db.getReadableDatabase();
			database.beginTransaction();

			// Quantities are summed per product, so an item repeated in several rows is tested
			// once against its stock.
			cursor = database.rawQuery("SELECT PP." + PedidoProd.CDPRODUTO + ", SUM(PP." + PedidoProd.QTVENDA + "), P." + Produto.NOME
					+ " FROM " + PedidoProd.TABELA + " PP LEFT JOIN " + Produto.TABELA + " P ON P." + Produto.CODIGO + "=PP." + PedidoProd.CDPRODUTO
					+ " WHERE PP." + PedidoProd.CDPEDIDO + "=? GROUP BY PP." + PedidoProd.CDPRODUTO + ", P." + Produto.NOME,
					new String[] { String.valueOf(codpedido) });

			database.setTransactionSuccessful();

			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				do {
					int cdproduto = cursor.getInt(0);
					BigDecimal qt = BigDecimal.valueOf(cursor.getDouble(1));

					UtilsCalculo utilsCalculo = new UtilsCalculo(context, db, cdproduto, calc);
					BigDecimal estoque = utilsCalculo.getEstoqueProduto(db, tpVenda, cdproduto, false, controlaEstoque);
					if (estoque == null) {
						estoque = BigDecimal.ZERO;
					}
					// Na pronta entrega, um pedido já fechado já está descontado do estoque.
					if (tpVenda == Pedido.FGVENDA_PRONTA_ENTREGA && fgprocerp >= 1 && fgprocerp <= 3) {
						// Example: a closed pronta entrega order with 5 units and stock 2 counts 7
						// available, so it passes.
						estoque = estoque.add(qt);
					}

					if (qt.compareTo(estoque) > 0) {
						faltas.append("\n").append(cursor.getString(2)).append(" (pedido: ").append(qt.stripTrailingZeros().toPlainString())
								.append(", estoque: ").append(estoque.stripTrailingZeros().toPlainString()).append(")");
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			alert("Erro:", "Não foi possível verificar o estoque dos produtos.");
			return false;
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(database);
		}

		if (faltas.length() > 0) {
			// With blocking on, a shortage stops closing; with blocking off it only shows a long
			// toast and returns true.
			if (bloquearProdutoSemEstoque) {
				alert("Alerta:", "Não há estoque suficiente para os produtos:" + faltas.toString());
				return false;
			}
			Utils.toastDC(this, "Produtos com estoque insuficiente:" + faltas.toString(), Toast.LENGTH_LONG).show();
		}

		return true;
	}

	/**
	 * Limite de crédito do cliente (TTCLIENTE.MNLIMITETOTAL): títulos em aberto + pedidos fechados
	 * ainda não processados + este pedido. Retorna true quando o limite foi ultrapassado (o
	 * fechamento para).
	 */
	public boolean verificaCreditoDisponivel() {
		final int cdcliente = bundleValores.getInt("cdcliente", 0);
		final int codpedido = bundleValores.getInt("codpedido");
		if (cdcliente == 0) {
			return false;
		}

		int fgcontarec = Utils.getIntColuna(db, getCdTipoPedidoSelecionado(), TipoPedido.TABELA, TipoPedido.FGCONTAREC, TipoPedido.CODIGO);
		// Types whose receivable flag is 2 skip the credit check.
		if (fgcontarec == 2) {
			return false;
		}

		double limite = consultarDouble("SELECT " + Cliente.MNLIMITETOTAL + " FROM " + Cliente.TABELA + " WHERE " + Cliente.CODIGO + "=?",
				String.valueOf(cdcliente));
		// A limit of 0 or less means no limit.
		if (limite <= 0) {
			return false;
		}

		double titulos = consultarDouble("SELECT SUM(" + ContasReceber.MNPAGAR + ") FROM " + ContasReceber.TABELA + " WHERE "
				+ ContasReceber.CDCLIENTE + "=?", String.valueOf(cdcliente));
		// Other orders count only with FGPROCERP 1 or 2 and not excluded; this order is left out,
		// because its current total is added below.
		double pedidos = consultarDouble("SELECT SUM(" + Pedido.MNTOTALPEDIDO + ") FROM " + Pedido.TABELA + " WHERE " + Pedido.CDCLIENTE
				+ "=? AND " + Pedido.CDPEDIDO + "<>? AND " + Pedido.FGPROCERP + " IN (1,2) AND " + Pedido.FGEXCLUIDO + "!=1",
				String.valueOf(cdcliente), String.valueOf(codpedido));

		// Example: limit 1000, titles 600, other orders 300 and this order 150 gives 1050, so the
		// method alerts and returns true.
		BigDecimal utilizado = BigDecimal.valueOf(titulos).add(BigDecimal.valueOf(pedidos)).add(valores.mntotal);
		if (utilizado.compareTo(BigDecimal.valueOf(limite)) > 0) {
			alert("Alerta:", "O cliente não possui crédito disponível para este pedido.\nLimite: "
					+ Utils.formatDecimal(BigDecimal.valueOf(limite).setScale(2, BigDecimal.ROUND_HALF_UP))
					+ "\nUtilizado com este pedido: " + Utils.formatDecimal(utilizado.setScale(2, BigDecimal.ROUND_HALF_UP)));
			return true;
		}

		return false;
	}

	/**
	 * Valor mínimo da condição de pagamento (TTCONDPGTO.MNVALORMIN). Retorna true quando o total
	 * do pedido atende.
	 */
	public boolean verificaMinimoVendaCondicao() {
		final int cdcondpgto = bundleValores.getInt("cdcondpgto", 0);
		if (cdcondpgto == 0) {
			return true;
		}

		double minimo = consultarDouble("SELECT " + CondicaoPgto.MNVALORMIN + " FROM " + CondicaoPgto.TABELA + " WHERE " + CondicaoPgto.CODIGO + "=?",
				String.valueOf(cdcondpgto));
		// Example: minimum 300.00 and total 250.00 fails; a minimum of 0 means none.
		if (minimo > 0 && valores.mntotal.compareTo(BigDecimal.valueOf(minimo)) < 0) {
			String nome = Utils.getStringColuna(db, cdcondpgto, CondicaoPgto.TABELA, CondicaoPgto.NOME, CondicaoPgto.CODIGO);
			alert("Alerta:", "O valor mínimo do pedido para a condição de pagamento " + nome + " é "
					+ Utils.formatDecimal(BigDecimal.valueOf(minimo).setScale(2, BigDecimal.ROUND_HALF_UP)) + ".");
			return false;
		}

		return true;
	}

	/**
	 * Mix sugerido: produtos que o cliente já comprou do vendedor em outros pedidos e que não estão
	 * neste. A chave -1 traz os títulos das colunas; null quando não há sugestão.
	 */
	public Map<Integer, String[]> getMixProdutos(int cdcliente, int cdvendedor) {
		final int codpedido = bundleValores.getInt("codpedido");
		if (cdcliente == 0) {
			return null;
		}

		LinkedHashMap<Integer, String[]> mix = new LinkedHashMap<Integer, String[]>();

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = db.getReadableDatabase();
			database.beginTransaction();

			// Argument order must follow the placeholders: client, order, optional vendor, then
			// order again for the NOT IN subquery.
			String vendedor = "";
			ArrayList<String> args = new ArrayList<String>();
			args.add(String.valueOf(cdcliente));
			args.add(String.valueOf(codpedido));
			if (cdvendedor != 0) {
				vendedor = " AND PD." + Pedido.CDVENDEDOR + "=?";
				args.add(String.valueOf(cdvendedor));
			}
			args.add(String.valueOf(codpedido));

			cursor = database.rawQuery("SELECT P." + Produto.CODIGO + ", P." + Produto.ID + ", P." + Produto.NOME + ", MAX(PD." + Pedido.DTPEDIDO
					+ "), SUM(PP." + PedidoProd.QTVENDA + ")"
					+ " FROM " + PedidoProd.TABELA + " PP INNER JOIN " + Pedido.TABELA + " PD ON PD." + Pedido.CDPEDIDO + "=PP." + PedidoProd.CDPEDIDO
					+ " INNER JOIN " + Produto.TABELA + " P ON P." + Produto.CODIGO + "=PP." + PedidoProd.CDPRODUTO
					+ " WHERE PD." + Pedido.CDCLIENTE + "=? AND PD." + Pedido.CDPEDIDO + "<>? AND PD." + Pedido.FGPROCERP + ">=1"
					+ " AND PD." + Pedido.FGEXCLUIDO + "!=1" + vendedor
					+ " AND PP." + PedidoProd.CDPRODUTO + " NOT IN (SELECT " + PedidoProd.CDPRODUTO + " FROM " + PedidoProd.TABELA
					+ " WHERE " + PedidoProd.CDPEDIDO + "=?)"
					+ " GROUP BY P." + Produto.CODIGO + ", P." + Produto.ID + ", P." + Produto.NOME
					+ " ORDER BY P." + Produto.NOME,
					args.toArray(new String[args.size()]));

			database.setTransactionSuccessful();

			if (cursor.getCount() != 0) {
				// The header row under key -1 is put first; the LinkedHashMap keeps it ahead of
				// the products, which come sorted by name.
				mix.put(-1, new String[] { "Código", "Produto", "Última compra", "Qtde." });
				cursor.moveToFirst();
				do {
					long dtpedido = cursor.getLong(3);
					mix.put(cursor.getInt(0), new String[] {
							cursor.getString(1) == null ? "" : cursor.getString(1),
							cursor.getString(2) == null ? "" : cursor.getString(2),
							dtpedido > 0 ? Utils.dateToString(new Date(dtpedido), "dd/MM/yy") : "",
							BigDecimal.valueOf(cursor.getDouble(4)).stripTrailingZeros().toPlainString() });
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(database);
		}

		// An empty result gives null rather than a map with only the header.
		return mix.isEmpty() ? null : mix;
	}

	/**
	 * Confirmação do fechamento, com a opção de imprimir o pedido em seguida.
	 */
	public void confirmaFecharPedidoDialog(final int tipofragmentacao) {
		String mensagem = "Deseja fechar o pedido? Depois de fechado ele não poderá ser alterado.";
		if (tipofragmentacao != 0) {
			// The index is clamped to 0 to 4, and the text is only added for non-zero types;
			// example: 5 shows "empresa".
			mensagem += "\nOs itens serão separados em pedidos por " + new String[] { "", "fabricante", "tipo de pedido",
					"empresa da classe do produto", "empresa" }[Math.min(Math.max(tipofragmentacao, 0), 4)] + ".";
		}

		new AlertDialog.Builder(this)
				.setTitle("Fechar pedido:")
				.setMessage(mensagem)
				.setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.v(TAG, "Clicou no botão fechar.");
						fecharPedido(tipofragmentacao, false, false);
					}
				})
				.setNeutralButton("Fechar e imprimir", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.v(TAG, "Clicou no botão fechar e imprimir.");
						fecharPedido(tipofragmentacao, true, false);
					}
				})
				.setNegativeButton("Cancelar", null)
				.show();
	}

	/**
	 * Fecha o pedido (FGPROCERP 1), separando os itens em outros pedidos conforme o tipo de
	 * fragmentação (0 nenhuma, 1 fabricante, 2 tipo de pedido, 3 empresa da classe do produto, 4
	 * empresa). A agenda de origem fica como atendida. Em seguida imprime ou gera a NF-e, quando
	 * pedido. Um pedido já fechado vai direto à impressão/NF-e.
	 */
	public void fecharPedido(int tipofragmentacao, boolean imprimir, boolean gerarNFe) {
		// Only an open order is saved, split and closed; a closed one goes straight to NF-e or
		// printing.
		if (bundleValores.getInt("fgprocerp") == 0) {
			// The closing tab's own checks run before this; here the header is saved so
			// dadosPedido holds the values the split divides.
			if (!salvarPedido(true)) {
				return;
			}

			final int codpedido = bundleValores.getInt("codpedido");
			List<Integer> pedidos;
			if (tipofragmentacao != 0) {
				pedidos = fragmentarPedido(codpedido, tipofragmentacao);
				if (pedidos == null) {
					return;
				}
			} else {
				pedidos = new ArrayList<Integer>();
				pedidos.add(codpedido);
			}

			SQLiteDatabase database = null;
			try {
				database = db.getWritableDatabase();
				database.beginTransaction();

				ContentValues values = new ContentValues();
				// All resulting orders and the agenda entry change in one transaction, so on an
				// error none is marked closed.
				values.put(Pedido.FGPROCERP, Pedido.FGPROCERP_FECHADO_NAO_ENVIADO);
				values.put(Pedido.DATA_ATUALIZACAO, System.currentTimeMillis());
				for (Integer cdpedido : pedidos) {
					database.update(Pedido.TABELA, values, Pedido.CDPEDIDO + "=?", new String[] { String.valueOf(cdpedido) });
				}

				int cdagenda = bundleValores.getInt("cdagenda", 0);
				if (cdagenda != 0) {
					ContentValues agenda = new ContentValues();
					// The agenda entry from the bundle gets situation 2.
					agenda.put(Agenda.FGSITAGENDA, 2);
					agenda.put(Agenda.DATA_ATUALIZACAO, System.currentTimeMillis());
					database.update(Agenda.TABELA, agenda, Agenda.CODIGO + "=?", new String[] { String.valueOf(cdagenda) });
				}

				database.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				alert("Erro:", "Não foi possível fechar o pedido.");
				return;
			} finally {
				db.endTransaction(database);
			}

			// The bundle changes only after the commit, so a failed close leaves the screen
			// editable.
			bundleValores.putInt("fgprocerp", Pedido.FGPROCERP_FECHADO_NAO_ENVIADO);
			recarregarPedido();

			String mensagem = (pedidos.size() > 1)
					? "Pedido fechado e separado em " + pedidos.size() + " pedidos."
					: "Pedido fechado com sucesso.";
			// A plain close shows a modal alert; with print or NF-e a toast is used, so the next
			// dialog is not hidden.
			if (!imprimir && !gerarNFe) {
				alert("Atenção:", mensagem);
			} else {
				Utils.toastDC(this, mensagem, Toast.LENGTH_LONG).show();
			}
		}

		// NF-e takes precedence when both flags are set.
		if (gerarNFe) {
			gerarNFe();
		} else if (imprimir) {
			imprimir(ImprimirVisualizar.IMPRIMIR_PEDIDO);
		}
	}

	/**
	 * Separa os itens do pedido em grupos pela chave do tipo de fragmentação. O grupo do próprio
	 * pedido fica nele; cada outro grupo vira um pedido novo com o mesmo cabeçalho. Frete, descontos
	 * e formas de pagamento são divididos na proporção dos produtos. Retorna os códigos dos pedidos
	 * ou null quando não foi possível.
	 */
	private List<Integer> fragmentarPedido(final int codpedido, final int tipofragmentacao) {
		final Bundle intencao = bundleValores.getBundle("intencao");
		// Order type per item as sent by the catalog, keyed by item code; items without an entry
		// use the order's own type.
		final Bundle cdprodutocdtppedido = (intencao != null) ? intencao.getBundle(CDPRODUTOCDTPPEDIDO) : null;
		final int cdtipopedidoPedido = getInt(dadosPedido, Pedido.CDTIPOPEDIDO);
		final int cdempresaPedido = getInt(dadosPedido, Pedido.CDEMPRESA);
		final int cdvendedor = getInt(dadosPedido, Pedido.CDVENDEDOR);

		LinkedHashMap<Integer, List<String>> gruposItens = new LinkedHashMap<Integer, List<String>>();
		LinkedHashMap<Integer, List<String>> gruposProdutos = new LinkedHashMap<Integer, List<String>>();

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = db.getReadableDatabase();
			database.beginTransaction();

			cursor = database.rawQuery("SELECT PP." + PedidoProd.CODIGO + ", PP." + PedidoProd.CDPRODUTO + ", P." + Produto.CDFABRICANTE
					+ ", PC." + ProdutoClasse.CDEMPRESA + ", PP." + PedidoProd.CDEMPRESA
					+ " FROM " + PedidoProd.TABELA + " PP LEFT JOIN " + Produto.TABELA + " P ON P." + Produto.CODIGO + "=PP." + PedidoProd.CDPRODUTO
					+ " LEFT JOIN " + ProdutoClasse.TABELA + " PC ON PC." + ProdutoClasse.CODIGO + "=P." + Produto.CDCLASSE
					+ " WHERE PP." + PedidoProd.CDPEDIDO + "=? ORDER BY PP." + PedidoProd.NRITEM,
					new String[] { String.valueOf(codpedido) });

			database.setTransactionSuccessful();

			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				do {
					String cdpedidoprod = String.valueOf(cursor.getInt(0));
					int chave;
					// Keys: 1 manufacturer (0 when null), 2 item order type, 3 company of the
					// product class, any other value the item company or else the order company.
					switch (tipofragmentacao) {
					case 1:
						chave = cursor.isNull(2) ? 0 : cursor.getInt(2);
						break;
					case 2:
						chave = (cdprodutocdtppedido != null && cdprodutocdtppedido.containsKey(cdpedidoprod))
								? cdprodutocdtppedido.getInt(cdpedidoprod) : cdtipopedidoPedido;
						break;
					case 3:
						chave = cursor.isNull(3) ? 0 : cursor.getInt(3);
						// A class without a company aborts the whole split before anything is
						// written.
						if (chave <= 0) {
							alert("Alerta:", "Todas as classes dos produtos escolhidas devem ter uma empresa vinculada.");
							return null;
						}
						break;
					default:
						chave = (cursor.isNull(4) || cursor.getInt(4) <= 0) ? cdempresaPedido : cursor.getInt(4);
					}

					if (!gruposItens.containsKey(chave)) {
						gruposItens.put(chave, new ArrayList<String>());
						gruposProdutos.put(chave, new ArrayList<String>());
					}
					gruposItens.get(chave).add(cdpedidoprod);
					gruposProdutos.get(chave).add(String.valueOf(cursor.getInt(1)));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			alert("Erro:", "Não foi possível separar os itens do pedido.");
			return null;
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(database);
		}

		ArrayList<Integer> pedidos = new ArrayList<Integer>();
		// An order without items is closed as it is.
		if (gruposItens.isEmpty()) {
			pedidos.add(codpedido);
			return pedidos;
		}

		// O próprio pedido fica com o grupo da sua chave (ou com o primeiro grupo).
		Integer chavePedido = gruposItens.keySet().iterator().next();
		// The original order keeps the group of its own type or company when there is one;
		// otherwise the first group read.
		if (tipofragmentacao == 2 && gruposItens.containsKey(cdtipopedidoPedido)) {
			chavePedido = cdtipopedidoPedido;
		} else if ((tipofragmentacao == 3 || tipofragmentacao == 4) && gruposItens.containsKey(cdempresaPedido)) {
			chavePedido = cdempresaPedido;
		}

		// Formas de pagamento gravadas do pedido: {FGFORMAPAG, MNVALOR}.
		ArrayList<BigDecimal[]> formasPgto = new ArrayList<BigDecimal[]>();
		Cursor cursorFormas = null;
		try {
			// The stored forms are read before the write transaction; their amounts are what is
			// divided.
			cursorFormas = db.getReadableDatabase().query(PedidoFormaPgto.TABELA, new String[] { PedidoFormaPgto.FGFORMAPAG, PedidoFormaPgto.MNVALOR },
					PedidoFormaPgto.CDPEDIDO + "=?", new String[] { String.valueOf(codpedido) }, null, null, PedidoFormaPgto.CDPEDIDOFORMAPGTO);
			while (cursorFormas.moveToNext()) {
				formasPgto.add(new BigDecimal[] { BigDecimal.valueOf(cursorFormas.getInt(0)), BigDecimal.valueOf(cursorFormas.getDouble(1)) });
			}
		} finally {
			db.closeCursor(cursorFormas);
		}

		// These come from dadosPedido, which salvarPedido refreshed just before the split.
		final BigDecimal produtosPedido = getDecimal(dadosPedido, Pedido.MNPRODUTOS);
		final BigDecimal totalPedido = getDecimal(dadosPedido, Pedido.MNTOTALPEDIDO);
		final BigDecimal pcCondPgto = getDecimalCondPgto(getInt(dadosPedido, Pedido.CDCONDPGTO));
		final BigDecimal pcBonificacao = getDecimal(dadosPedido, Pedido.PCBONIFICACAO);

		BigDecimal freteRestante = getDecimal(dadosPedido, Pedido.MNFRETE);
		BigDecimal trocaRestante = getDecimal(dadosPedido, Pedido.MNDESCTROCA);
		BigDecimal descontoRestante = descontoDoPedido(dadosPedido);
		BigDecimal[] formasRestantes = new BigDecimal[formasPgto.size()];
		for (int i = 0; i < formasPgto.size(); i++) {
			formasRestantes[i] = formasPgto.get(i)[1];
		}

		// Os grupos novos primeiro; o próprio pedido por último fica com as sobras dos rateios.
		ArrayList<Integer> chaves = new ArrayList<Integer>(gruposItens.keySet());
		// The order's own key is moved to the end, so it is processed last and keeps the
		// remainders.
		chaves.remove(chavePedido);
		chaves.add(chavePedido);

		database = null;
		try {
			database = db.getWritableDatabase();
			database.beginTransaction();

			for (Integer chave : chaves) {
				boolean proprioPedido = chave.equals(chavePedido);
				List<String> itens = gruposItens.get(chave);
				List<String> produtos = gruposProdutos.get(chave);
				String marcadores = marcadores(itens.size());

				int cdpedidoDestino = codpedido;
				if (!proprioPedido) {
					// A new order copies the stored header, receives the next vendor code and
					// identifier, and has the update date removed.
					ContentValues novo = new ContentValues(dadosPedido);
					novo.put(Pedido.CDPEDIDO, Utils.getNextCdPedido(db, cdvendedor));
					novo.put(Pedido.IDPEDIDO, Utils.nextId(this, db, cdvendedor));
					novo.put(Pedido.DATA_INSERCAO, System.currentTimeMillis());
					novo.put(Pedido.NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
					novo.remove(Pedido.DATA_ATUALIZACAO);
					cdpedidoDestino = (int) database.insert(Pedido.TABELA, null, novo);
					if (cdpedidoDestino == -1) {
						throw new Exception("Falha ao inserir o pedido fragmentado.");
					}

					ArrayList<String> args = new ArrayList<String>();
					args.add(String.valueOf(cdpedidoDestino));
					args.addAll(itens);
					// The group's items are moved to the new order by their codes.
					database.execSQL("UPDATE " + PedidoProd.TABELA + " SET " + PedidoProd.CDPEDIDO + "=? WHERE " + PedidoProd.CODIGO
							+ " IN (" + marcadores + ")", args.toArray());

					args = new ArrayList<String>();
					args.add(String.valueOf(cdpedidoDestino));
					args.add(String.valueOf(codpedido));
					args.addAll(produtos);
					// Flex entries of the moved products follow them to the new order.
					database.execSQL("UPDATE " + DescFlexProduto.TABELA + " SET " + DescFlexProduto.CDPEDIDO + "=? WHERE "
							+ DescFlexProduto.CDPEDIDO + "=? AND " + DescFlexProduto.CDPRODUTO + " IN (" + marcadores(produtos.size()) + ")",
							args.toArray());
				}

				ContentValues cabecalho = new ContentValues();
				if (tipofragmentacao == 2) {
					cabecalho.put(Pedido.CDTIPOPEDIDO, chave);
				} else if (tipofragmentacao == 3 || tipofragmentacao == 4) {
					cabecalho.put(Pedido.CDEMPRESA, chave);
					if (tipofragmentacao == 3) {
						// Splitting by class company also sets the item company, so items and
						// header agree.
						ContentValues empresaItens = new ContentValues();
						empresaItens.put(PedidoProd.CDEMPRESA, chave);
						database.update(PedidoProd.TABELA, empresaItens, PedidoProd.CDPEDIDO + "=?", new String[] { String.valueOf(cdpedidoDestino) });
					}
				}

				// Totais do grupo.
				Cursor soma = null;
				BigDecimal produtosGrupo = BigDecimal.ZERO;
				BigDecimal ipiGrupo = BigDecimal.ZERO;
				BigDecimal icmsstGrupo = BigDecimal.ZERO;
				try {
					// Group totals come from the items now linked to the destination order.
					soma = database.rawQuery("SELECT COALESCE(SUM(" + PedidoProd.MNTOTALPROD + "),0), COALESCE(SUM(" + PedidoProd.MNIPITOTAL
							+ "),0), COALESCE(SUM(" + PedidoProd.MNICMSST + "),0) FROM " + PedidoProd.TABELA + " WHERE " + PedidoProd.CDPEDIDO + "=?",
							new String[] { String.valueOf(cdpedidoDestino) });
					if (soma.moveToFirst()) {
						produtosGrupo = BigDecimal.valueOf(soma.getDouble(0));
						ipiGrupo = BigDecimal.valueOf(soma.getDouble(1));
						icmsstGrupo = BigDecimal.valueOf(soma.getDouble(2));
					}
				} finally {
					db.closeCursor(soma);
				}

				BigDecimal frete = freteRestante;
				BigDecimal troca = trocaRestante;
				BigDecimal desconto = descontoRestante;
				if (!proprioPedido) {
					// Example: freight 30.00 with group products 100.00 of 300.00 gives 10.00; the
					// original order keeps what remains after every new group.
					frete = proporcao(getDecimal(dadosPedido, Pedido.MNFRETE), produtosGrupo, produtosPedido);
					troca = proporcao(getDecimal(dadosPedido, Pedido.MNDESCTROCA), produtosGrupo, produtosPedido);
					desconto = proporcao(descontoDoPedido(dadosPedido), produtosGrupo, produtosPedido);
					freteRestante = freteRestante.subtract(frete);
					trocaRestante = trocaRestante.subtract(troca);
					descontoRestante = descontoRestante.subtract(desconto);
				}

				// The discount is passed as R$ with percentage 0, and each group's percentage is
				// derived from its own products.
				ValoresPedido v = calcularTotais(produtosGrupo, ipiGrupo, icmsstGrupo, frete, troca, pcBonificacao, desconto, BigDecimal.ZERO,
						false, pcCondPgto);
				colocarTotais(cabecalho, v, getInt(dadosPedido, Pedido.FGVENDA));
				cabecalho.put(Pedido.DATA_ATUALIZACAO, System.currentTimeMillis());
				database.update(Pedido.TABELA, cabecalho, Pedido.CDPEDIDO + "=?", new String[] { String.valueOf(cdpedidoDestino) });

				// Formas de pagamento na proporção do total do grupo.
				database.delete(PedidoFormaPgto.TABELA, PedidoFormaPgto.CDPEDIDO + "=?", new String[] { String.valueOf(cdpedidoDestino) });
				for (int i = 0; i < formasPgto.size(); i++) {
					BigDecimal valor = formasRestantes[i];
					if (!proprioPedido) {
						// Forms are divided by the group total against the stored order total, not
						// by products.
						valor = proporcao(formasPgto.get(i)[1], v.mntotal, totalPedido);
						formasRestantes[i] = formasRestantes[i].subtract(valor);
					}
					PedidoFormaPgto formaPgto = new PedidoFormaPgto();
					formaPgto.setCdpedido(cdpedidoDestino);
					formaPgto.setFgformapag(formasPgto.get(i)[0].intValue());
					formaPgto.setMnvalor(valor.doubleValue());
					database.insert(PedidoFormaPgto.TABELA, null, formaPgto.getAsContentValues());
				}

				pedidos.add(cdpedidoDestino);
			}

			// One transaction for all groups: any failure rolls the split back and returns null,
			// so fecharPedido closes nothing.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			alert("Erro:", "Não foi possível separar os itens do pedido.");
			return null;
		} finally {
			db.endTransaction(database);
		}

		return pedidos;
	}

	/**
	 * Parte de valor correspondente a parte/total, em centavos.
	 */
	private BigDecimal proporcao(BigDecimal valor, BigDecimal parte, BigDecimal total) {
		// A zero total gives zero, avoiding a division by zero. Example: 30 x 100 / 300 = 10.00.
		if (total.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		return valor.multiply(parte).divide(total, 2, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * "?, ?, ?" para n parâmetros.
	 */
	private String marcadores(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// Example: n = 3 gives "?, ?, ?"; n = 0 gives an empty string.
			sb.append(i == 0 ? "?" : ", ?");
		}
		return sb.toString();
	}

	/**
	 * Colunas de valores do pedido.
	 */
	private void colocarTotais(ContentValues values, ValoresPedido v, int fgvenda) {
		values.put(Pedido.MNPRODUTOS, v.mnprodutos.doubleValue());
		values.put(Pedido.VLDESCONTO, v.vldesconto.doubleValue());
		values.put(Pedido.MNDESCONTO, v.mndesconto.doubleValue());
		values.put(Pedido.MNDESCTROCA, v.mndesctroca.doubleValue());
		values.put(Pedido.MNFRETE, v.mnfrete.doubleValue());
		values.put(Pedido.VLDESCONDPGTO, v.vldescondpgto.doubleValue());
		values.put(Pedido.MNDESCONDPGTO, v.mndescondpgto.doubleValue());
		values.put(Pedido.PCBONIFICACAO, v.pcbonificacao.doubleValue());
		values.put(Pedido.MNBONIFICACAO, v.mnbonificacao.doubleValue());
		values.put(Pedido.MNIPI, v.mnipi.doubleValue());
		values.put(Pedido.MNICMSST, v.mnicmsst.doubleValue());
		values.put(Pedido.MNTOTALPEDIDO, v.mntotal.doubleValue());
		values.put(Pedido.MNTOTALPEDIDOTRI, v.mntotaltri.doubleValue());
		// The future-delivery total column is the order total only for entrega futura; otherwise
		// it is 0.
		values.put(Pedido.MNTOTPEDENTR, (fgvenda == Pedido.FGVENDA_ENTREGA_FUTURA) ? v.mntotal.doubleValue() : 0d);
	}

	/**
	 * Conferência completa antes de fechar: cabeçalho, itens, total e formas de pagamento.
	 */
	public boolean validateBeforeSalveOrder() {
		// A closed order is rejected before any recalculation.
		if (bundleValores.getInt("fgprocerp") != 0) {
			alert("Alerta:", "Este pedido já foi fechado.");
			return false;
		}

		// Refreshes valores, because the total checks below read it.
		calcularValoresPedido();

		// With fechando true, the delivery address and the payment condition become required.
		if (montarPedido(true, true) == null) {
			return false;
		}

		// Products tab is index 1; closing tab is index 2.
		if (!pedidoTemProdutos()) {
			alert("Alerta:", "Adicione produtos ao pedido antes de fechá-lo.");
			pager.setCurrentItem(1);
			return false;
		}

		// A negative total means the discounts, exchange and bonus exceed products plus freight.
		if (valores.mntotal.compareTo(BigDecimal.ZERO) < 0) {
			alert("Alerta:", "O total do pedido não pode ser negativo. Verifique os descontos, a troca e a bonificação.");
			pager.setCurrentItem(2);
			return false;
		}

		// Tipos de pedido que geram contas a receber precisam das formas de pagamento somando o total.
		int fgcontarec = Utils.getIntColuna(db, getCdTipoPedidoSelecionado(), TipoPedido.TABELA, TipoPedido.FGCONTAREC, TipoPedido.CODIGO);
		PedidoNovoEditarFechamentoFragmentEvent event = onPedidoNovoEditarFechamentoFragmentEvent;
		CheckBox[] checkBoxes = getCheckBoxesFormaPgto(event);
		// Types whose receivable flag is 2 skip the payment form checks.
		if (fgcontarec != 2 && checkBoxes != null) {
			EditText[] editTexts = getEditTextsFormaPgto(event);
			BigDecimal soma = BigDecimal.ZERO;
			int marcadas = 0;
			for (int i = 0; i < checkBoxes.length; i++) {
				if (checkBoxes[i] != null && checkBoxes[i].isChecked()) {
					marcadas++;
					soma = soma.add(lerValor(editTexts[i]));
				}
			}

			if (marcadas == 0) {
				alert("Alerta:", "Informe a forma de pagamento do pedido.");
				pager.setCurrentItem(2);
				return false;
			}

			// Example: forms 100.00 + 50.00 against a total of 150.00 pass; 149.99 fails. The sum
			// is rounded to cents before comparing.
			if (soma.setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(valores.mntotal) != 0) {
				alert("Alerta:", "A soma das formas de pagamento (" + Utils.formatDecimal(soma.setScale(2, BigDecimal.ROUND_HALF_UP))
						+ ") deve ser igual ao total do pedido (" + Utils.formatDecimal(valores.mntotal) + ").");
				pager.setCurrentItem(2);
				return false;
			}
		}

		return true;
	}

	/**
	 * Monta o cabeçalho do pedido com os campos das abas e os totais calculados. Retorna null (com
	 * alerta, quando pedido) se faltar algum dado obrigatório.
	 */
	private Pedido montarPedido(boolean fechando, boolean alertar) {
		PedidoNovoEditarIdentificacaoFragmentEvent identificacao = onPedidoNovoEditarIdentificacaoFragmentEvent;
		// Before the identification views exist, no order can be built.
		if (identificacao == null || identificacao.getSpinnerEmpresa() == null || identificacao.getEditTextEmissao() == null) {
			if (alertar) {
				alert("Alerta:", "Aguarde o carregamento do pedido.");
			}
			return null;
		}

		int cdempresa = Utils.getCodItemSpinnerSelected(identificacao.getSpinnerEmpresa(),
				(Map<String, Integer>) bundleValores.getSerializable("cdEmpresa"));
		int cdvendedor = Utils.getCodItemSpinnerSelected(identificacao.getSpinnerVendedor(),
				(Map<String, Integer>) bundleValores.getSerializable("cdvendedores"));
		int cdcliente = Utils.getCodItemSpinnerSelected(identificacao.getSpinnerCliente(), clientesCod);
		int cdendereco = Utils.getCodItemSpinnerSelected(identificacao.getSpinnerEnderecoEntrega(),
				(Map<String, Integer>) bundleValores.getSerializable("enderecoCod"));
		int cdtipopedido = getCdTipoPedidoSelecionado();

		int cdcondpgto = bundleValores.getInt("cdcondpgto", 0);
		PedidoNovoEditarFechamentoFragmentEvent fechamento = onPedidoNovoEditarFechamentoFragmentEvent;
		// The condition spinner wins once it has an adapter; before that the bundle condition is
		// used.
		if (fechamento != null && fechamento.getSpinnerCondPgto() != null && fechamento.getSpinnerCondPgto().getAdapter() != null) {
			cdcondpgto = Utils.getCodItemSpinnerSelected(fechamento.getSpinnerCondPgto(),
					(Map<String, Integer>) bundleValores.getSerializable("cdCondPgto"));
		}

		String textoEmissao = identificacao.getEditTextEmissao().getText().toString().trim();
		Date emissao = lerData(identificacao.getEditTextEmissao());
		Date entrega = lerData(identificacao.getEditTextEntrega());

		String erro = null;
		int aba = 0;
		// Only the first failing check is reported. It opens tab 0, except the condition, which
		// opens tab 2.
		if (cdempresa <= 0) {
			erro = "Selecione a empresa.";
		} else if (cdvendedor <= 0) {
			erro = "Selecione o vendedor.";
		} else if (cdcliente <= 0) {
			erro = "Selecione o cliente.";
		} else if (cdtipopedido <= 0) {
			erro = "Selecione o tipo de pedido.";
		} else if (emissao == null) {
			erro = "Informe uma data de emissão válida.";
		} else if (entrega == null) {
			erro = "Informe uma data de entrega válida.";
		} else if (entrega.before(emissao)) {
			erro = "A data de entrega não pode ser anterior à data de emissão.";
		} else if (fechando && ((Map<String, Integer>) bundleValores.getSerializable("enderecoCod")).size() > 0 && cdendereco <= 0) {
			erro = "Selecione o endereço de entrega.";
		} else if (fechando && cdcondpgto <= 0) {
			erro = "Selecione a condição de pagamento.";
			aba = 2;
		}

		if (erro != null) {
			if (alertar) {
				alert("Alerta:", erro);
				pager.setCurrentItem(aba);
			}
			return null;
		}

		final int fgvenda = getFgProntaEntrega();
		// The radio value is copied into the bundle so other reads without the tab agree with it.
		bundleValores.putInt("fgprontaentrega", fgvenda);

		Pedido pedido = BeanFactory.createPedido();
		pedido.setCdEmpresa(cdempresa);
		pedido.setCdVendedor(cdvendedor);
		pedido.setCdCliente(cdcliente);
		if (cdendereco > 0) {
			pedido.setCdEndereco(cdendereco);
		}
		pedido.setCdTipoPedido(cdtipopedido);
		if (cdcondpgto > 0) {
			pedido.setCdCondPgto(cdcondpgto);
		}
		pedido.setFgVenda(fgvenda);

		// Mantém a hora gravada quando a data não mudou; um pedido de hoje leva a hora atual.
		long dtpedido = emissao.getTime();
		long dtpedidoGravado = getLong(dadosPedido, Pedido.DTPEDIDO);
		// A stored order whose emission text did not change keeps its stored time. A date changed
		// to today takes the current time. Any other date keeps the parsed date value.
		if (dtpedidoGravado > 0 && Utils.dateToString(new Date(dtpedidoGravado)).equals(textoEmissao)) {
			dtpedido = dtpedidoGravado;
		} else if (textoEmissao.equals(Utils.getDataHoje())) {
			dtpedido = System.currentTimeMillis();
		}
		pedido.setDtPedido(dtpedido);
		pedido.setDtEntrega(entrega.getTime());
		pedido.setDtPrevEntrega(entrega.getTime());

		if (identificacao.getEditTextObs() != null) {
			pedido.setDsObservacao(identificacao.getEditTextObs().getText().toString());
		}

		String nomeCliente = consultarTexto("SELECT " + Cliente.IDFANTASIA + " FROM " + Cliente.TABELA + " WHERE " + Cliente.CODIGO + "=?",
				String.valueOf(cdcliente));
		if (nomeCliente != null) {
			// The client's trade name is written straight into the content values, alongside the
			// fields set through the setters.
			pedido.getAsContentValues().put(Pedido.IDCLIENTEFANTASIA, nomeCliente);
		}

		// Totals come from valores, so calcularValoresPedido must have run before this call.
		colocarTotais(pedido.getAsContentValues(), valores, fgvenda);

		if (calc != null && calc.getFgusaflex() == 1 && calc.getCdvendedor() != 0) {
			pedido.setMncredflex(calc.getFlexSaldo(db).doubleValue());
		}

		if (fechamento != null) {
			RadioGroup radioGroupTipoFrete = fechamento.getRadioGroupTipoFrete();
			if (radioGroupTipoFrete != null && radioGroupTipoFrete.getCheckedRadioButtonId() != -1) {
				// Child index 1 is FOB and any other checked child is CIF; with nothing checked
				// the field stays unset.
				int indice = radioGroupTipoFrete.indexOfChild(radioGroupTipoFrete.findViewById(radioGroupTipoFrete.getCheckedRadioButtonId()));
				pedido.setFgTipoFrete(indice == 1 ? Pedido.FGTIPOFRETE_FOB : Pedido.FGTIPOFRETE_CIF);
			}

			if (fechamento.getCheckBoxCartaoDebito() != null && fechamento.getEditTextIdautocarddebt() != null) {
				// The authorisation code is saved only when its card box is checked; otherwise
				// null is stored.
				pedido.setIdautocarddebt(fechamento.getCheckBoxCartaoDebito().isChecked()
						? fechamento.getEditTextIdautocarddebt().getText().toString() : null);
			}
			if (fechamento.getCheckBoxCartaoCredito() != null && fechamento.getEditTextIdautocardcred() != null) {
				pedido.setIdautocardcred(fechamento.getCheckBoxCartaoCredito().isChecked()
						? fechamento.getEditTextIdautocardcred().getText().toString() : null);
			}
		}

		return pedido;
	}

	/**
	 * Grava o cabeçalho (inserindo o pedido na primeira vez, com o próximo código e identificador do
	 * vendedor) e as formas de pagamento. Pedido fechado não é regravado.
	 */
	private boolean salvarPedido(boolean alertar) {
		int codpedido = bundleValores.getInt("codpedido");
		// A closed order is not written again; it counts as saved when it has a code.
		if (bundleValores.getInt("fgprocerp") != 0) {
			return codpedido != 0;
		}

		// Recalculates so the header receives current totals.
		calcularValoresPedido();

		// With fechando false, the address and the condition are optional for a plain save.
		Pedido pedido = montarPedido(false, alertar);
		if (pedido == null) {
			return false;
		}

		final int cdvendedor = pedido.getCdVendedor();
		if (codpedido == 0) {
			// A new order takes the vendor's next code and identifier and starts open, not
			// excluded and not printed.
			pedido.setCdPedido(Utils.getNextCdPedido(db, cdvendedor));
			pedido.setIdPedido(Utils.nextId(this, db, cdvendedor));
			pedido.setFgProcErp(Pedido.FGPROCERP_EM_ABERTO);
			pedido.setFgexcluido(Pedido.FGEXCLUIDO_NAO);
			pedido.setFgPedImpresso(Pedido.FGPEDIMPRESSO_NAO);
			pedido.getUserInsert();
		} else {
			pedido.getUserUpdate();
		}
		ContentValues values = pedido.getAsContentValues();

		SQLiteDatabase database = null;
		try {
			database = db.getWritableDatabase();
			database.beginTransaction();

			if (codpedido == 0) {
				// The row id returned by the insert becomes the order code used from here on.
				long id = database.insert(Pedido.TABELA, null, values);
				if (id == -1) {
					throw new Exception("Não foi possível inserir o pedido.");
				}
				codpedido = (int) id;
			} else {
				database.update(Pedido.TABELA, values, Pedido.CDPEDIDO + "=?", new String[] { String.valueOf(codpedido) });
			}

			// Forms are written in the same transaction as the header, so both are committed or
			// neither is.
			salvarFormasPgto(database, codpedido);

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			if (alertar) {
				alert("Erro:", "Não foi possível salvar o pedido.");
			}
			return false;
		} finally {
			db.endTransaction(database);
		}

		// The bundle is updated only after the commit; from here on the order counts as existing.
		bundleValores.putInt("codpedido", codpedido);
		bundleValores.putInt("insertUpdateDelete", 2);
		bundleValores.putInt("cdvendedor", cdvendedor);

		// Reread, so dadosPedido holds what the database now stores, including defaults the header
		// did not set.
		Pedido gravado = new Pedido();
		if (gravado.findById(codpedido)) {
			dadosPedido = gravado.getAsContentValues();
		}

		return true;
	}

	/**
	 * Formas de pagamento marcadas no fechamento (TTPEDIDOFORMAPGTO, uma linha por forma).
	 */
	private void salvarFormasPgto(SQLiteDatabase database, int codpedido) {
		PedidoNovoEditarFechamentoFragmentEvent event = onPedidoNovoEditarFechamentoFragmentEvent;
		CheckBox[] checkBoxes = getCheckBoxesFormaPgto(event);
		// Nothing is written before the stored forms were loaded into the tab; otherwise the
		// delete below would erase them.
		if (checkBoxes == null || !formasPgtoCarregadas) {
			return;
		}
		EditText[] editTexts = getEditTextsFormaPgto(event);

		// The rows are replaced: deleted, then one inserted per checked box with code i+1 and the
		// typed value.
		database.delete(PedidoFormaPgto.TABELA, PedidoFormaPgto.CDPEDIDO + "=?", new String[] { String.valueOf(codpedido) });

		for (int i = 0; i < checkBoxes.length; i++) {
			if (checkBoxes[i] != null && checkBoxes[i].isChecked()) {
				PedidoFormaPgto formaPgto = new PedidoFormaPgto();
				formaPgto.setCdpedido(codpedido);
				formaPgto.setFgformapag(i + 1);
				formaPgto.setMnvalor(lerValor(editTexts[i]).doubleValue());
				database.insert(PedidoFormaPgto.TABELA, null, formaPgto.getAsContentValues());
			}
		}
	}

	/**
	 * Relê o pedido gravado e atualiza as abas (depois do fechamento, que pode ter separado itens).
	 */
	private void recarregarPedido() {
		final int codpedido = bundleValores.getInt("codpedido");
		Pedido pedido = new Pedido();
		if (pedido.findById(codpedido)) {
			dadosPedido = pedido.getAsContentValues();
			bundleValores.putInt("fgpedimpresso", dadosPedido.get(Pedido.FGPEDIMPRESSO) != null
					? getInt(dadosPedido, Pedido.FGPEDIMPRESSO) : Pedido.FGPEDIMPRESSO_NAO);
		}

		PedidoNovoEditarFechamentoFragmentEvent event = onPedidoNovoEditarFechamentoFragmentEvent;
		if (event != null && event.getEditTextPedidoDesconto() != null) {
			// The guard stays on while the fields are rewritten, so their watchers do not
			// recompute from half-updated values.
			calculando = true;
			try {
				event.setUltimoCampoEditado(CAMPO_DESCONTO);
				event.setEditTextPedidoDesconto(formatar(getDecimal(dadosPedido, Pedido.MNDESCONTO)));
				setTexto(event.getEditTextPedidoFrete(), formatar(getDecimal(dadosPedido, Pedido.MNFRETE)));
				setTexto(event.getEditTextPedidoDescontoTroca(), formatar(getDecimal(dadosPedido, Pedido.MNDESCTROCA)));
			} finally {
				calculando = false;
			}
		}

		// Clearing the flag makes visualizarDadosFechamento copy the stored forms again, since the
		// split may have changed them.
		formasPgtoCarregadas = false;
		visualizarDadosFechamento();
		popularTabelaProduto();
		checkPedidoFoiFechado();
	}

	/**
	 * Envia o pedido fechado para a emissão da NF-e (NFeWs) e oferece a impressão do DANFE.
	 */
	private void gerarNFe() {
		final int codpedido = bundleValores.getInt("codpedido");

		// An already authorised NF-e is not sent again; the user is only offered printing.
		if (consultarInt("SELECT COUNT(*) FROM " + NFeMail.TABELA + " WHERE " + NFeMail.CDPEDIDO + "=? AND " + NFeMail.FGCODPROCESSO + "=?",
				String.valueOf(codpedido), String.valueOf(NFeMail.FGCODPROCESSO_AUTORIZADA)) > 0) {
			perguntarImprimirNFe("A NF-e deste pedido já foi autorizada. Deseja imprimi-la?");
			return;
		}

		Pedido pedido = new Pedido();
		if (!pedido.findById(codpedido)) {
			alert("Erro:", "O pedido não foi encontrado.");
			return;
		}
		ArrayList<PedidoProd> itens = new PedidoProd().findAllByCdpedido(codpedido);

		NFeWs nFeWs = new NFeWs(pedido.getCdEmpresa());
		nFeWs.setOnResultListener(new NFeWs.OnResultListener() {
			@Override
			public void onEventMsg(final String msg) {
				// The service reports from outside the UI thread, so dialog changes are posted
				// through the handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.setMessage(msg);
						}
					}
				});
			}

			@Override
			public void onStart() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						mostrarProgresso("Gerando a Nota Fiscal...");
					}
				});
			}

			@Override
			public void result(Object result) {
				// result is not posted through the handler before it dismisses the dialog and
				// shows the answer; a null result means success.
				esconderProgresso();
				if (result == null) {
					perguntarImprimirNFe("Nota Fiscal gerada com sucesso. Deseja imprimi-la?");
				} else {
					alert("Nota Fiscal:", result.toString());
				}
			}
		});
		// The order and its items are read here and passed to the service.
		nFeWs.execute(NFeWs.gerarNFe, pedido, itens);
	}

	/**
	 * Pergunta se a NF-e do pedido deve ser impressa e, no sim, imprime.
	 */
	private void perguntarImprimirNFe(String pergunta) {
		new ConfirmDialog(this, pergunta, "Sim", "Não") {
			@Override
			public void yesOption() {
				imprimir(ImprimirVisualizar.IMPRIMIR_NFE);
			}

			@Override
			public void noOption() {
				Log.v(TAG, "Clicou no botão não.");
			}
		}.show();
	}

	/**
	 * Clique longo em "G. NF-e": envia por e-mail o arquivo TXT da última NF-e gerada para o pedido,
	 * para importá-lo manualmente no portal da NF-e.
	 */
	public boolean gerarTXTNFe() {
		final int codpedido = bundleValores.getInt("codpedido");

		// The text of the NF-e stored for the order; empty means none has been generated.
		String conteudo = Utils.getStringColuna(db, codpedido, NFeMail.TABELA, NFeMail.DSNFEBODY, NFeMail.CDPEDIDO);
		if (conteudo == null || conteudo.trim().isEmpty()) {
			alert("Alerta:", "Nenhum arquivo de NF-e foi gerado para este pedido. Gere a NF-e primeiro.");
			return true;
		}

		FileWriter fw = null;
		try {
			String codVendedor = Utils.fixString(String.valueOf(getInt(dadosPedido, Pedido.CDVENDEDOR)), false, "0", 5);
			String idpedido = dadosPedido.getAsString(Pedido.IDPEDIDO);
			// File name: vendor code, a hyphen and the order identifier, or the order code when
			// there is none.
			File arquivo = new File(Utils.createExternalTempDirFiles(), codVendedor + "-" + (idpedido == null ? String.valueOf(codpedido) : idpedido) + ".txt");
			// An existing file with the same name is deleted, so the content is always the current
			// one.
			if (arquivo.exists()) {
				arquivo.delete();
			}

			fw = new FileWriter(arquivo);
			fw.write(conteudo);
			fw.flush();
			fw.close();
			fw = null;

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Arquivo TXT da NF-e do pedido " + (idpedido == null ? "" : idpedido));
			emailIntent.putExtra(Intent.EXTRA_TEXT, "Segue em anexo o arquivo \"" + arquivo.getName()
					+ "\" para importar no portal da NF-e (Emissão NF-e > Importar).");
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + arquivo));

			if (Build.VERSION.SDK_INT >= 11) {
				StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				StrictMode.setVmPolicy(builder.build());
			}

			startActivity(Intent.createChooser(emailIntent, "Enviar arquivo da NF-e para:"));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			alert("Erro:", "Não foi possível gerar o arquivo TXT da NF-e.");
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		// Always true, so the long click is consumed even after an error alert.
		return true;
	}

	/**
	 * Boletos do pedido fechado: busca as contas bancárias da empresa e abre a geração por parcela.
	 */
	public void gerarBoleto() {
		final int codpedido = bundleValores.getInt("codpedido");
		final int cdempresa = getInt(dadosPedido, Pedido.CDEMPRESA);
		// An order without a code has no installments to bill.
		if (codpedido == 0) {
			return;
		}

		mostrarProgresso("Buscando as contas bancárias...");

		BoletoBackgroundManager.GetContasBancarias(cdempresa, new BoletoBackgroundManager.GetContasBancariasCallback() {
			@Override
			public void execute(ArrayList<ContaBancaria> contas) {
				// The callback dismisses the progress dialog before checking the answer, so it
				// closes on errors too.
				esconderProgresso();

				if (contas == null || contas.isEmpty()) {
					alert("Alerta:", "Nenhuma conta bancária está disponível para gerar boletos desta empresa.");
					return;
				}

				ListAdapterValues valuesContas = new ListAdapterValues(context);
				for (ContaBancaria conta : contas) {
					valuesContas.add(conta, UtilsValues.getStringValue(conta.getNmbanco(), "") + " - Ag. "
							+ UtilsValues.getStringValue(conta.getIdagencia(), "") + " C/C " + UtilsValues.getStringValue(conta.getIdconta(), ""));
				}

				Pedido pedido = new Pedido();
				if (!pedido.findById(codpedido)) {
					alert("Erro:", "O pedido não foi encontrado.");
					return;
				}

				Pedido.Vencimento[] vencimentos;
				try {
					// Installments come from the order; a failure shows the exception's message.
					vencimentos = pedido.gerarVencimentos();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					alert("Erro:", "Não foi possível gerar os vencimentos do pedido: " + e.getMessage());
					return;
				}

				new GerarBoletoDialog(context, pedido, vencimentos, valuesContas, new GerarBoletoDialog.BoletoGeradoCallback() {
					@Override
					public void execute(Boleto boleto) {
						Log.v(TAG, "Boleto gerado para o pedido " + codpedido + ".");
					}
				});
			}
		});
	}

	/**
	 * Impressão do pedido ou da NF-e na impressora escolhida.
	 */
	private void imprimir(int tipoImprimir) {
		new ImprimirVisualizar(this, bundleValores.getInt("codpedido"), 0, tipoImprimir) {
			@Override
			public void alertMenssage(final String title, final String message) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						alert(title, message);
					}
				});
			}

			@Override
			public void onStartPrint() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						mostrarProgresso("Imprimindo...");
					}
				});
			}

			@Override
			public void onFinishPrint() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						esconderProgresso();
						// After printing, the printed flag is read again from the database, so the
						// catalog extras send the current value.
						bundleValores.putInt("fgpedimpresso", Utils.getIntColuna(db, bundleValores.getInt("codpedido"), Pedido.TABELA,
								Pedido.FGPEDIMPRESSO, Pedido.CDPEDIDO));
					}
				});
			}
		};
	}

	private void mostrarProgresso(String mensagem) {
		// The dialog is created once, then only its message changes.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(mensagem);
		// It is not shown while the activity is finishing, which would fail with no window to
		// attach to.
		if (!progressDialog.isShowing() && !isFinishing()) {
			progressDialog.show();
		}
	}

	private void esconderProgresso() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Tipo de venda do rádio da identificação: 1 entrega futura, 2 pronta entrega.
	 */
	private int getFgProntaEntrega() {
		PedidoNovoEditarIdentificacaoFragmentEvent event = onPedidoNovoEditarIdentificacaoFragmentEvent;
		if (event != null && event.getRadioGroupTpVenda() != null) {
			int selecionado = event.getRadioGroupTpVenda().getCheckedRadioButtonId();
			if (selecionado == R.id.radioProntaEntrega) {
				return Pedido.FGVENDA_PRONTA_ENTREGA;
			} else if (selecionado == R.id.radioEntregaFutura) {
				return Pedido.FGVENDA_ENTREGA_FUTURA;
			}
		}
		// Without the tab or a checked radio, the bundle value from onCreate is used, and entrega
		// futura when even that is missing.
		return bundleValores.getInt("fgprontaentrega", Pedido.FGVENDA_ENTREGA_FUTURA);
	}

	/**
	 * Código do tipo de pedido escolhido (ou o gravado, sem a aba).
	 */
	private int getCdTipoPedidoSelecionado() {
		PedidoNovoEditarIdentificacaoFragmentEvent event = onPedidoNovoEditarIdentificacaoFragmentEvent;
		// Without the tab the stored type is returned; 0 for a new order.
		if (event != null && event.getSpinnerTpPedido() != null && event.getSpinnerTpPedido().getAdapter() != null) {
			return Utils.getCodItemSpinnerSelected(event.getSpinnerTpPedido(), (Map<String, Integer>) bundleValores.getSerializable("tpPedidoCod"));
		}
		return getInt(dadosPedido, Pedido.CDTIPOPEDIDO);
	}

	/**
	 * As 11 formas de pagamento do fechamento, na ordem dos códigos de PedidoFormaPgto (1 a 11).
	 */
	private CheckBox[] getCheckBoxesFormaPgto(PedidoNovoEditarFechamentoFragmentEvent event) {
		// A missing first checkbox is taken to mean the closing tab is not built; callers treat
		// null as no forms available.
		if (event == null || event.getCheckBoxDuplicata() == null) {
			return null;
		}
		// Array index = form code - 1, the mapping used by the load, save, suggestion and split
		// code.
		return new CheckBox[] { event.getCheckBoxDuplicata(), event.getCheckBoxCheque(), event.getCheckBoxCarteira(),
				event.getCheckBoxCreditocc(), event.getCheckBoxChqTerceiros(), event.getCheckBoxEncdeContas(), event.getCheckBoxDinheiro(),
				event.getCheckBoxCartaoDebito(), event.getCheckBoxCartaoCredito(), event.getCheckBoxVale(), event.getCheckBoxPix() };
	}

	private EditText[] getEditTextsFormaPgto(PedidoNovoEditarFechamentoFragmentEvent event) {
		// Entries may be null for fields the tab lacks; the indices match getCheckBoxesFormaPgto.
		if (event == null) {
			return null;
		}
		return new EditText[] { event.getEditTextDuplicataValor(), event.getEditTextChequeValor(), event.getEditTextCarteiraValor(),
				event.getEditTextCreditoccValor(), event.getEditTextChqTerceirosValor(), event.getEditTextEncdeContasValor(),
				event.getEditTextDinheiroValor(), event.getEditTextCartaoDebitoValor(), event.getEditTextCartaoCreditoValor(),
				event.getEditTextValeValor(), event.getEditTextPixValor() };
	}

	/**
	 * Remove as linhas da tabela e limpa o cabeçalho (linhaCabecalho), que é devolvido.
	 */
	private TableRow limparTabela(TableLayout tableLayout) {
		// The header row is found by id, or created and put at index 0 when the table has none.
		TableRow linhaCabecalho = (TableRow) tableLayout.findViewById(R.id.linhaCabecalho);
		if (linhaCabecalho == null) {
			linhaCabecalho = (TableRow) View.inflate(context, R.layout.visualizar_dados_tabela_linha, null);
			tableLayout.addView(linhaCabecalho, 0);
		}

		// Removes from the end, so earlier indices stay valid while deleting.
		for (int i = tableLayout.getChildCount() - 1; i >= 0; i--) {
			if (tableLayout.getChildAt(i) != linhaCabecalho) {
				tableLayout.removeViewAt(i);
			}
		}
		// The header keeps only its row; callers add the cells and checkboxes for the new content.
		linhaCabecalho.removeAllViews();

		return linhaCabecalho;
	}

	private void adicionarCabecalho(TableRow linhaCabecalho, String[] titulos) {
		for (String titulo : titulos) {
			TextView textView = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
			textView.setText(titulo);
			linhaCabecalho.addView(textView);
		}
	}

	private TextView adicionarCelula(TableRow linha, String texto, int gravidade) {
		TextView textView = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
		// Null text shows as an empty cell.
		textView.setText(texto == null ? "" : texto);
		textView.setGravity(gravidade);
		linha.addView(textView);
		return textView;
	}

	private void setTexto(EditText editText, String texto) {
		if (editText != null) {
			editText.setText(texto == null ? "" : texto);
		}
	}

	private void setEnabled(View view, boolean enabled) {
		if (view != null) {
			view.setEnabled(enabled);
		}
	}

	/**
	 * Valor digitado; vazio ou inválido vale zero. Aceita vírgula como separador decimal.
	 */
	private BigDecimal lerValor(EditText editText) {
		if (editText == null) {
			return BigDecimal.ZERO;
		}
		// Commas become dots: "12,50" reads as 12.50, while "1.234,56" becomes "1.234.56", which
		// fails to parse and reads as zero.
		String texto = editText.getText().toString().trim().replace(',', '.');
		if (texto.isEmpty()) {
			return BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(texto);
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Data digitada no formato do sistema, ou null quando vazia ou inválida.
	 */
	private Date lerData(EditText editText) {
		if (editText == null) {
			return null;
		}
		String texto = editText.getText().toString().trim();
		if (texto.isEmpty()) {
			return null;
		}
		try {
			// Parsing follows the system date format of Utils.stringToDate; a failure is logged
			// and gives null.
			return Utils.stringToDate(texto);
		} catch (Exception e) {
			Log.w(TAG, "Data inválida: " + texto);
			return null;
		}
	}

	private String formatar(BigDecimal valor) {
		// Two decimals rounded half up with a dot separator. Example: 3.456 gives "3.46".
		return valor.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
	}

	// ContentValues answers null for a missing value or one it cannot convert.
	private static int getInt(ContentValues values, String coluna) {
		Integer valor = values.getAsInteger(coluna);
		return valor == null ? 0 : valor;
	}

	private static long getLong(ContentValues values, String coluna) {
		// A missing or non-numeric value reads as 0.
		Long valor = values.getAsLong(coluna);
		return valor == null ? 0 : valor;
	}

	private static BigDecimal getDecimal(ContentValues values, String coluna) {
		Double valor = values.getAsDouble(coluna);
		// A missing value is zero; a double is converted through its text form, so 0.1 stays 0.1.
		return valor == null ? BigDecimal.ZERO : BigDecimal.valueOf(valor);
	}

	/**
	 * Desconto em R$ do pedido gravado (Pedido.calcularDescontoPedido).
	 */
	private BigDecimal descontoDoPedido(ContentValues dados) {
		Pedido pedido = new Pedido();
		// The order works on a copy, so dadosPedido is not changed by the calculation.
		pedido.setValues(new ContentValues(dados));
		try {
			return BigDecimal.valueOf(pedido.calcularDescontoPedido());
		} catch (Exception e) {
			// A failed calculation counts as no discount.
			return BigDecimal.ZERO;
		}
	}

	private int consultarInt(String sql, String... args) {
		return consultar(Integer.class, 0, sql, args);
	}

	private double consultarDouble(String sql, String... args) {
		return consultar(Double.class, 0.0, sql, args);
	}

	private String consultarTexto(String sql, String... args) {
		return consultar(String.class, null, sql, args);
	}

	/**
	 * Primeira coluna da primeira linha da consulta, lida como o tipo pedido (Integer, Double ou
	 * String); o padrão quando não há linha, o valor é nulo ou a consulta falha.
	 */
	private <T> T consultar(Class<T> tipo, T padrao, String sql, String... args) {
		Cursor cursor = null;
		try {
			cursor = db.getReadableDatabase().rawQuery(sql, args);
			// With no row or a null first column, the default is returned.
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				Object valor;
				if (tipo == Integer.class) {
					valor = cursor.getInt(0);
				} else if (tipo == Double.class) {
					valor = cursor.getDouble(0);
				} else {
					valor = cursor.getString(0);
				}
				// The value is read with the getter matching the requested type, so the cast
				// cannot fail.
				return tipo.cast(valor);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor);
		}
		return padrao;
	}

	/**
	 * Verdadeiro, depois de avisar o usuário, quando o pedido já foi fechado e não pode ser alterado.
	 */
	private boolean alertarSePedidoFechado() {
		// FGPROCERP 0 means open; any other value alerts and blocks the change.
		if (bundleValores.getInt("fgprocerp") == 0) {
			return false;
		}
		alert("Alerta:", "O pedido já foi fechado e não pode ser alterado.");
		return true;
	}

	/**
	 * Alerta modal com um botão OK.
	 */
	private void alert(String titulo, String mensagem) {
		// No alert is shown while the activity is finishing, since there would be no window to
		// attach it to.
		if (!isFinishing()) {
			br.com.zenvatec.androidtools.utils.Utils.alert(this, titulo, mensagem);
		}
	}
}
