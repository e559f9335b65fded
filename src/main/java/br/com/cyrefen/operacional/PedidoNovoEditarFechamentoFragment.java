/*
 * Drives the closing tab of an order form: it shows product, discount, freight, tax and flex
 * totals, lets the user split payment across eleven payment methods, choose a payment condition,
 * spread a discount over the items, and close the order, generate a boleto or an NF-e. The host
 * PedidoNovoEditarActivity is captured in onAttach and does all pricing and saving; this fragment
 * hands it an event object in onCreate so the activity can read and write the widgets here.
 * onCreateView inflates the layout once, wires text watchers that ask the activity to recalculate,
 * loads the saved order's discounts and freight, and only then sets onCreated so that loading does
 * not trigger recalculation. Every action button except the discount spread first runs
 * clientePossuiContasEmAtraso, and closing goes through fecharConfirma, which chains the
 * activity's stock, credit and minimum-sale checks and may first show the MixProduto suggestion
 * dialog.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.CondicaoPgto;
import br.com.cyrefen.bean.ContasReceber;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.Usuario;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.servicos.RecalculaPelaTabPreco;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.utils.ConfirmDialog;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.dialogs.ListViewSelectableItemDialog;
import br.com.zenvatec.androidtools.utils.ListAdapterValues;
import br.com.zenvatec.androidtools.utils.PersistMap;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * Must be attached to a PedidoNovoEditarActivity: onAttach casts the host to it and onCreate uses
 * that reference right away, so the fragment cannot be created on any other activity.
 */
public class PedidoNovoEditarFechamentoFragment extends Fragment {
	/**
	 * Log tag used by this fragment and by the MixProduto dialog it contains.
	 */
	public final static String TAG = "PedNovEditFechaFragment";
	
	/**
	 * Inflated layout kept for the fragment's lifetime; onCreateView returns it unchanged when it
	 * is already set, so widgets and listeners are built only once.
	 */
	private View view = null;
	private Context context = null;
	private DataBaseManager db = null;
	/**
	 * Settings store over the shared database, read for "mostrarMixDeProdutos" when closing and
	 * for the fixed-sale-table flag when the payment condition changes.
	 */
	private PersistMap map = null;
	/**
	 * Created in onCreateView on the UI thread; used to post alert dialogs and to delay the
	 * initial payment-condition selection.
	 */
	private Handler handler = null;
	/**
	 * Set in onAttach and used for every calculation, validation and save; onCreate dereferences
	 * it, so onAttach has to have run first.
	 */
	private PedidoNovoEditarActivity pedidoNovoEditarActivity = null;
	
	/**
	 * Stays false while onCreateView fills the fields with saved values and becomes true after the
	 * first calcularValoresPedido; the discount, freight and exchange watchers do nothing while it
	 * is false, so loading the screen does not start a chain of recalculations.
	 */
	private boolean onCreated = false;
	
	/* WIDGETS */
	private EditText editTextPedidoProdutos = null;
	private EditText editTextPedidoDesconto = null;
	private EditText editTextPercentualDesconto = null;
	private EditText editTextPedidoTotal = null;
	private ImageButton imageButtonFecharConfirma = null;
	private ImageButton imageButtonFecharCalcular = null;
	private ImageButton imageButtonRateaDesconto = null;
	private RadioGroup radioGroupTipoFrete = null;
	private EditText editTextDuplicataValor = null;
	private EditText editTextChequeValor = null;
	private EditText editTextCarteiraValor = null;
	private EditText editTextCreditoccValor = null;
	private EditText editTextChqTerceirosValor = null;
	private EditText editTextEncdeContasValor = null;
	private EditText editTextDinheiroValor = null;
	private EditText editTextCartaoDebitoValor = null;
	private EditText editTextCartaoCreditoValor = null;
	private EditText editTextValeValor = null;
	private EditText editTextPixValor = null;
	private TextView textViewFormPgtoTotalValor = null;
	private CheckBox checkBoxDuplicata = null;
	private CheckBox checkBoxCheque = null;
	private CheckBox checkBoxCarteira = null;
	private CheckBox checkBoxCreditocc = null;
	private CheckBox checkBoxChqTerceiros = null;
	private CheckBox checkBoxEncdeContas = null;
	private CheckBox checkBoxDinheiro = null;
	private CheckBox checkBoxCartaoDebito = null;
	private CheckBox checkBoxCartaoCredito = null;
	private CheckBox checkBoxVale = null;
	private CheckBox checkBoxPix = null;
	private ImageButton imageButtonFecharConfirmaFragmentar = null;
	private ImageButton imageButtonGerarBoleto = null;
	private ImageButton imageButtonGerarNFe = null;
	private EditText editTextPercDecontoBonificacao = null;
	private EditText editTextDescontoBonificacao = null;
	private EditText editTextPercDescCondPgto = null;
	private EditText editTextDescCondPgto = null;
	private LinearLayout linearLayoutIdautocarddebt = null;
	private LinearLayout linearLayoutIdautocardcred = null;
    private EditText editTextPedidoDescontoTroca = null;
    private EditText editTextPedidoFrete = null;
    private LinearLayout linearLayoutFlex = null;
    private EditText editTextFlexSaldo = null; 
    private EditText editTextFlexDebito = null; 
    private EditText editTextFlexCred = null;
    private EditText editTextIdautocarddebt = null;
    private EditText editTextIdautocardcred = null;
    private EditText editTextMnIPI = null;
    private EditText editTextMnICMSST = null;
    private EditText editTextMnTotalImpostos = null;
    private Spinner spinnerCondPgto = null;
    /* WIDGETS */
    
    /* CONTROLE DE ORDEM DE CALCULOS */
    public static class UltimoCampoEditado {
    	/**
    	 * Name of the discount field the user typed in last, either "editTextPedidoDesconto" or
    	 * "editTextPercentualDesconto", or null when neither has been set; the discount spread
    	 * keeps that field's value and treats the other as a mirror.
    	 */
    	public String campo = null;
    	/**
    	 * True only while code, not the user, writes a discount field through the event setters;
    	 * the discount watchers check it so a programmatic write neither changes campo nor
    	 * recalculates.
    	 */
    	public boolean setText = false;
    	UltimoCampoEditado() { this.campo = null; this.setText = false; }
    	UltimoCampoEditado(String valor, boolean setText) { this.campo = valor; this.setText = setText; }
    }
    /**
     * Shared by the watchers, the discount spread button and the activity (through the event's
     * get/setUltimoCampoEditado), so all of them agree on which discount field is the source.
     */
    private UltimoCampoEditado ultimoCampoEditado = new UltimoCampoEditado();
    /* CONTROLE DE ORDEM DE CALCULOS */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Resets the last-edited-field state so a recreated fragment starts with no discount
    	// source chosen.
    	super.onCreate(savedInstanceState);
    	
    	ultimoCampoEditado = new UltimoCampoEditado();
    	ultimoCampoEditado = new UltimoCampoEditado();
    	
    	// Registers the bridge the activity uses to reach this screen's widgets; the getters
    	// return the fields as they are at call time, so they give null until onCreateView has
    	// looked the widgets up.
    	pedidoNovoEditarActivity.setOnPedidoNovoEditarFechamentoFragmentEvent(new PedidoNovoEditarActivity.PedidoNovoEditarFechamentoFragmentEvent() {
    		// Raises setText around the write so the watcher on this field skips its work; the
    		// activity can then show a value it computed without the value being taken as a user
    		// edit or recalculated again.
    		@Override public void setEditTextPedidoDesconto(String texto) { ultimoCampoEditado.setText = true; editTextPedidoDesconto.setText(texto); ultimoCampoEditado.setText = false; }
    		// Same guard as the reais setter: the percentage shown by the activity is marked as
    		// programmatic so campo keeps pointing at the field the user really edited.
    		@Override public void setEditTextPercentualDesconto(String texto) { ultimoCampoEditado.setText = true; editTextPercentualDesconto.setText(texto); ultimoCampoEditado.setText = false; }
    		@Override public EditText getEditTextPercDescontoBonificacao() { return editTextPercDecontoBonificacao; }
    		@Override public EditText getEditTextDescontoBonificacao() { return editTextDescontoBonificacao; }
    		@Override public LinearLayout getLinearLayoutIdautocarddebt() { return linearLayoutIdautocarddebt; }
    		@Override public LinearLayout getLinearLayoutIdautocardcred() { return linearLayoutIdautocardcred; }
    		@Override public RadioGroup getRadioGroupTipoFrete() { return radioGroupTipoFrete; }
    		@Override public ImageButton getImageButtonRateaDesconto() { return imageButtonRateaDesconto; }
    		@Override public ImageButton getImageButtonFecharConfirma() { return imageButtonFecharConfirma; }
    		@Override public ImageButton getImageButtonFecharCalcular() { return imageButtonFecharCalcular; }
    		@Override public EditText getEditTextPercentualDesconto() { return editTextPercentualDesconto; }
    		@Override public EditText getEditTextPercDescCondPgto() { return editTextPercDescCondPgto; }
    		@Override public EditText getEditTextPedidoTotal() { return editTextPedidoTotal; }
    		// Lets the activity choose the discount source itself, for example after it applies or
    		// removes a discount.
    		@Override public void setUltimoCampoEditado(String campo) { ultimoCampoEditado.campo = campo; }
    		@Override public String getUltimoCampoEditado() { return ultimoCampoEditado.campo; }
    		@Override public EditText getEditTextPedidoProdutos() { return editTextPedidoProdutos; }
    		@Override public EditText getEditTextPedidoFrete() { return editTextPedidoFrete; }
    		@Override public EditText getEditTextPedidoDescontoTroca() { return editTextPedidoDescontoTroca; }
    		@Override public EditText getEditTextPedidoDesconto() { return editTextPedidoDesconto; }
    		@Override public EditText getEditTextMnTotalImpostos() { return editTextMnTotalImpostos; }
    		@Override public EditText getEditTextFlexDebito() { return editTextFlexDebito; }
    		@Override public EditText getEditTextFlexCred() { return editTextFlexCred; }
    		@Override public EditText getEditTextFlexSaldo() { return editTextFlexSaldo; }
    		@Override public EditText getEditTextMnIPI() { return editTextMnIPI; }
    		@Override public EditText getEditTextMnICMSST() { return editTextMnICMSST; }
    		@Override public EditText getEditTextDescCondPgto() { return editTextDescCondPgto; }
    		@Override public ImageButton getImageButtonFecharConfirmaFragmentar() { return imageButtonFecharConfirmaFragmentar; }
    		@Override public ImageButton getImageButtonGerarBoleto() { return imageButtonGerarBoleto; }
    		@Override public ImageButton getImageButtonGerarNFe() { return imageButtonGerarNFe; }
    		@Override public LinearLayout getLinearLayoutFlex() { return linearLayoutFlex; }
    		@Override public Spinner getSpinnerCondPgto() { return spinnerCondPgto; }
    		@Override public CheckBox getCheckBoxDuplicata() { return checkBoxDuplicata; }
            @Override public CheckBox getCheckBoxCheque() { return checkBoxCheque; }
            @Override public CheckBox getCheckBoxCarteira() { return checkBoxCarteira; }
            @Override public CheckBox getCheckBoxCreditocc() { return checkBoxCreditocc; }
            @Override public CheckBox getCheckBoxChqTerceiros() { return checkBoxChqTerceiros; }
            @Override public CheckBox getCheckBoxEncdeContas() { return checkBoxEncdeContas; }
            @Override public CheckBox getCheckBoxDinheiro() { return checkBoxDinheiro; }
            @Override public CheckBox getCheckBoxCartaoDebito() { return checkBoxCartaoDebito; }
            @Override public CheckBox getCheckBoxCartaoCredito() { return checkBoxCartaoCredito; }
            @Override public CheckBox getCheckBoxVale() { return checkBoxVale; }
            @Override public CheckBox getCheckBoxPix() { return checkBoxPix; }
            @Override public EditText getEditTextDuplicataValor() { return editTextDuplicataValor; }
            @Override public EditText getEditTextChequeValor() { return editTextChequeValor; }
            @Override public EditText getEditTextCarteiraValor() { return editTextCarteiraValor; }
            @Override public EditText getEditTextCreditoccValor() { return editTextCreditoccValor; }
            @Override public EditText getEditTextChqTerceirosValor() { return editTextChqTerceirosValor; }
            @Override public EditText getEditTextEncdeContasValor() { return editTextEncdeContasValor; }
            @Override public EditText getEditTextDinheiroValor() { return editTextDinheiroValor; }
            @Override public EditText getEditTextCartaoDebitoValor() { return editTextCartaoDebitoValor; }
            @Override public EditText getEditTextCartaoCreditoValor() { return editTextCartaoCreditoValor; }
            @Override public EditText getEditTextValeValor() { return editTextValeValor; }
            @Override public EditText getEditTextPixValor() { return editTextPixValor; }
            @Override public EditText getEditTextIdautocarddebt() { return editTextIdautocarddebt; }
            @Override public EditText getEditTextIdautocardcred() { return editTextIdautocardcred; }
        });
    	
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A second call, such as returning to this tab, reuses the existing view so the listeners
        // are not attached twice and the typed values are kept.
        if (view != null) {
            return view; /* RETORN LA ANTIGA, Já está visivel. Não recriaremos novamente. */
        }
        
        /* INICIALIZANDO VARIAVEIS */
        if (db == null) {
            // The database manager, settings map, handler and context are created only when
            // missing, so a fragment instance reuses them.
            db = DataBaseManager.getDb();
        }
        if (map == null) {
        	map = new PersistMap(db);
        }
        if (handler == null) {
            handler = new Handler();
        }
        if (context == null) {
            // The context comes from the container, so this code expects onCreateView to receive a
            // non-null parent view group.
            context = container.getContext();
        }
        /* INICIALIZANDO VARIAVEIS */
        
        /* CRIANDO A VIEW */
        view = View.inflate(context, R.layout.pedido_fechamento, null);

        /* BUSCANDO OS COMPONENTES */
        editTextPedidoProdutos = (EditText)view.findViewById(R.id.editTextPedidoProdutos);
        editTextPedidoFrete = (EditText) view.findViewById(R.id.editTextPedidoFrete);
        editTextPedidoDescontoTroca = (EditText) view.findViewById(R.id.editTextPedidoDescontoTroca);
        editTextPedidoTotal = (EditText)view.findViewById(R.id.editTextPedidoTotal);
        editTextPercentualDesconto = (EditText)view.findViewById(R.id.editTextPercentualDesconto);
        editTextPedidoDesconto = (EditText)view.findViewById(R.id.editTextPedidoDesconto);
        editTextPercDescCondPgto = view.findViewById(R.id.editTextPercDescCondPgto);
        editTextDescCondPgto = view.findViewById(R.id.editTextDescCondPgto);
        
        editTextDescontoBonificacao = view.findViewById(R.id.editTextDescontoBonificacao);
        editTextPercDecontoBonificacao = view.findViewById(R.id.editTextPercDescontoBonificacao);
        // The condition-discount percentage and the two bonification fields are read-only here;
        // they are filled by code, either from the saved order or by the activity's calculation.
        editTextPercDescCondPgto.setEnabled(false);
        editTextPercDecontoBonificacao.setEnabled(false);
        editTextDescontoBonificacao.setEnabled(false);
        /* BUSCANDO OS COMPONENTES */
        
        /* DEFININDO A ORDEM DE CALCULOS */
        editTextPedidoDesconto.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence texto, int arg1, int arg2, int arg3) { }
            @Override public void beforeTextChanged(CharSequence texto, int arg1, int arg2, int arg3) { }
            @Override
            public void afterTextChanged(Editable editable) {
            	// Runs only after loading has finished and only for a user edit: the field is
            	// recorded as the discount source and the whole order is recalculated. Example:
            	// typing 15 in the reais field sets campo to "editTextPedidoDesconto", so a later
            	// spread ignores whatever percentage is on screen.
            	if (onCreated && ultimoCampoEditado.setText == false) {
            		ultimoCampoEditado.campo = "editTextPedidoDesconto";
            		pedidoNovoEditarActivity.calcularValoresPedido();
                }
            }
        });
        editTextPercentualDesconto.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence texto, int arg1, int arg2, int arg3) { }
            @Override public void beforeTextChanged(CharSequence texto, int arg1, int arg2, int arg3) { }
            @Override
            public void afterTextChanged(Editable editable) {
            	// Mirror of the reais watcher: a user edit here makes the percentage the discount
            	// source before recalculating.
            	if (onCreated && ultimoCampoEditado.setText == false) {
            		ultimoCampoEditado.campo = "editTextPercentualDesconto";
            		pedidoNovoEditarActivity.calcularValoresPedido();
                }
            }
        });
        editTextPedidoFrete.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence texto, int arg1, int arg2, int arg3) { }
            @Override public void beforeTextChanged(CharSequence texto, int arg1, int arg2, int arg3) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // A freight edit recalculates without touching campo, so the discount source stays
                // whichever field was edited last.
                if (onCreated) {
                    pedidoNovoEditarActivity.calcularValoresPedido();
                }
            }
        });
        editTextPercDescCondPgto.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence texto, int arg1, int arg2, int arg3) { }
            @Override public void beforeTextChanged(CharSequence texto, int arg1, int arg2, int arg3) { }
            @Override
            public void afterTextChanged(Editable editable) {
            	// This field is disabled, so its changes come from code; it still recalculates
            	// once loading is done so a new condition discount reaches the totals.
            	if (onCreated) {
            		pedidoNovoEditarActivity.calcularValoresPedido();
            	}
            }
        });
        editTextPedidoDescontoTroca.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence texto, int arg1, int arg2, int arg3) { }
            @Override public void beforeTextChanged(CharSequence texto, int arg1, int arg2, int arg3) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // Exchange discount edits recalculate like freight and do not change the discount
                // source.
                if (onCreated) {
                    pedidoNovoEditarActivity.calcularValoresPedido();
                }
            }
        });
        /* DEFININDO A ORDEM DE CALCULOS */
        
        /* TIPO DE FRETE */
        radioGroupTipoFrete = (RadioGroup)view.findViewById(R.id.radioGroupTipoFrete);
        /* TIPO DE FRETE */
        
        /* TOTAL DO PEDIDO */
        editTextDuplicataValor = (EditText)view.findViewById(R.id.editTextDuplicataValor);
        editTextChequeValor = (EditText)view.findViewById(R.id.editTextChequeValor);
        editTextCarteiraValor = (EditText)view.findViewById(R.id.editTextCarteiraValor);
        editTextCreditoccValor = (EditText)view.findViewById(R.id.editTextCreditoccValor);
        editTextChqTerceirosValor = (EditText)view.findViewById(R.id.editTextChqTerceirosValor);
        editTextEncdeContasValor = (EditText)view.findViewById(R.id.editTextEncdeContasValor);
        editTextDinheiroValor = (EditText)view.findViewById(R.id.editTextDinheiroValor);
        editTextCartaoDebitoValor = (EditText)view.findViewById(R.id.editTextCartaoDebitoValor);
        editTextCartaoCreditoValor = (EditText)view.findViewById(R.id.editTextCartaoCreditoValor);
        editTextValeValor = (EditText)view.findViewById(R.id.editTextValeValor);
        editTextPixValor = (EditText)view.findViewById(R.id.editTextPixValor);
        textViewFormPgtoTotalValor = (TextView)view.findViewById(R.id.textViewFormPgtoTotalValor);
        // Selecting the whole value on focus lets the user type over the "0.00" placeholder
        // instead of appending to it.
        editTextDuplicataValor.setSelectAllOnFocus(true);
        editTextChequeValor.setSelectAllOnFocus(true);
        editTextCarteiraValor.setSelectAllOnFocus(true);
        editTextCreditoccValor.setSelectAllOnFocus(true);
        editTextChqTerceirosValor.setSelectAllOnFocus(true);
        editTextEncdeContasValor.setSelectAllOnFocus(true);
        editTextDinheiroValor.setSelectAllOnFocus(true);
        editTextCartaoDebitoValor.setSelectAllOnFocus(true);
        editTextCartaoCreditoValor.setSelectAllOnFocus(true);
        editTextValeValor.setSelectAllOnFocus(true);
        editTextPixValor.setSelectAllOnFocus(true);
        // Every payment amount field re-sums the payment total on each change; unlike the discount
        // watchers this one is not gated by onCreated, so values set during loading update the
        // total too.
        addTextWacher(editTextDuplicataValor);
        addTextWacher(editTextChequeValor);
        addTextWacher(editTextCarteiraValor);
        addTextWacher(editTextCreditoccValor);
        addTextWacher(editTextChqTerceirosValor);
        addTextWacher(editTextEncdeContasValor);
        addTextWacher(editTextDinheiroValor);
        addTextWacher(editTextCartaoDebitoValor);
        addTextWacher(editTextCartaoCreditoValor);
        addTextWacher(editTextValeValor);
        addTextWacher(editTextPixValor);
        
        linearLayoutIdautocarddebt = (LinearLayout)view.findViewById(R.id.linearLayoutIdautocarddebt);
        linearLayoutIdautocardcred = (LinearLayout)view.findViewById(R.id.linearLayoutIdautocardcred);
        
        // The card network fields start hidden and are shown only while their debit or credit
        // checkbox is checked.
        linearLayoutIdautocarddebt.setVisibility(View.GONE);
        linearLayoutIdautocardcred.setVisibility(View.GONE);
        
        checkBoxDuplicata = (CheckBox)view.findViewById(R.id.checkBoxDuplicata);
        // Each payment method follows the same rule: checking enables its amount field and keeps
        // the value in it; unchecking disables it and writes "0.00", which fires the sum watcher
        // so that method drops out of the payment total.
        checkBoxDuplicata.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editTextDuplicataValor.setEnabled(isChecked);
                if (!isChecked) {
                    editTextDuplicataValor.setText("0.00");
                }
            }
        });
        checkBoxCheque = (CheckBox)view.findViewById(R.id.checkBoxCheque);
        checkBoxCheque.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editTextChequeValor.setEnabled(isChecked);
                if (!isChecked) {
                    editTextChequeValor.setText("0.00");
                }
            }
        });
        checkBoxCarteira = (CheckBox)view.findViewById(R.id.checkBoxCarteira);
        checkBoxCarteira.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editTextCarteiraValor.setEnabled(isChecked);
                if (!isChecked) {
                    editTextCarteiraValor.setText("0.00");
                }
            }
        });
        checkBoxCreditocc = (CheckBox)view.findViewById(R.id.checkBoxCreditocc);
        checkBoxCreditocc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editTextCreditoccValor.setEnabled(isChecked);
                if (!isChecked) {
                    editTextCreditoccValor.setText("0.00");
                }
            }
        });
        checkBoxChqTerceiros = (CheckBox)view.findViewById(R.id.checkBoxChqTerceiros);
        checkBoxChqTerceiros.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editTextChqTerceirosValor.setEnabled(isChecked);
                if (!isChecked) {
                    editTextChqTerceirosValor.setText("0.00");
                }
            }
        });
        checkBoxEncdeContas = (CheckBox)view.findViewById(R.id.checkBoxEncdeContas);
        checkBoxEncdeContas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editTextEncdeContasValor.setEnabled(isChecked);
                if (!isChecked) {
                    editTextEncdeContasValor.setText("0.00");
                }
            }
        });
        checkBoxDinheiro = (CheckBox)view.findViewById(R.id.checkBoxDinheiro);
        checkBoxDinheiro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editTextDinheiroValor.setEnabled(isChecked);
                if (!isChecked) {
                    editTextDinheiroValor.setText("0.00");
                }
            }
        });
        checkBoxCartaoDebito = (CheckBox)view.findViewById(R.id.checkBoxCartaoDebito);
        checkBoxCartaoDebito.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editTextCartaoDebitoValor.setEnabled(isChecked);
                if (!isChecked) {
                    editTextCartaoDebitoValor.setText("0.00");
                }
                // Besides the amount, the debit card checkbox also shows or hides the debit card
                // network field.
                linearLayoutIdautocarddebt.setVisibility( isChecked ? View.VISIBLE : View.GONE );
            }
        });
        checkBoxCartaoCredito = (CheckBox)view.findViewById(R.id.checkBoxCartaoCredito);
        checkBoxCartaoCredito.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editTextCartaoCreditoValor.setEnabled(isChecked);
                if (!isChecked) {
                    editTextCartaoCreditoValor.setText("0.00");
                }
                // The credit card checkbox likewise shows or hides the credit card network field.
                linearLayoutIdautocardcred.setVisibility( isChecked ? View.VISIBLE : View.GONE );
            }
        });
        checkBoxVale = (CheckBox)view.findViewById(R.id.checkBoxVale);
        checkBoxVale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editTextValeValor.setEnabled(isChecked);
                if (!isChecked) {
                    editTextValeValor.setText("0.00");
                }
            }
        });
        checkBoxPix = (CheckBox)view.findViewById(R.id.checkBoxPix);
        checkBoxPix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editTextPixValor.setEnabled(isChecked);
                if (!isChecked) {
                    editTextPixValor.setText("0.00");
                }
            }
        });
        /* TOTAL DO PEDIDO */
        
        /* IMPOSTOS */
        editTextMnIPI = (EditText)view.findViewById(R.id.editTextMnIPI);
        // Tax fields are only looked up here; their values are written by the activity through the
        // event getters.
        editTextMnICMSST = (EditText)view.findViewById(R.id.editTextMnICMSST);
        editTextMnTotalImpostos = (EditText)view.findViewById(R.id.editTextMnTotalImpostos);
        /* IMPOSTOS */
        
        /* FLEX */
        linearLayoutFlex = (LinearLayout)view.findViewById(R.id.linearLayoutFlex);
        // Flex fields are only looked up here; the activity fills them and can show or hide their
        // container through getLinearLayoutFlex.
        editTextFlexDebito = (EditText)view.findViewById(R.id.editTextFlexDebito);
        editTextFlexCred = (EditText)view.findViewById(R.id.editTextFlexCred);
        editTextFlexSaldo = (EditText)view.findViewById(R.id.editTextFlexSaldo);
        /* FLEX */
        
        /* REDE DE CARTOES */
        editTextIdautocarddebt = (EditText)view.findViewById(R.id.editTextIdautocarddebt);
        // Card network code fields are read by the activity through the event when the order is
        // saved or checked.
        editTextIdautocardcred = (EditText)view.findViewById(R.id.editTextIdautocardcred);
        /* REDE DE CARTOES */
    	
    	/* MONTANDO VALORES */
    	pedidoNovoEditarActivity.visualizarDadosFechamento();
    	
        /* DEFININDO EVENTOS */
    	imageButtonFecharConfirma = (ImageButton)view.findViewById(R.id.imageButtonFecharConfirma);
    	// The buttons are looked up only after visualizarDadosFechamento has run just above, so
    	// during that call the event's button getters still return null.
    	imageButtonFecharConfirma.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An overdue check that returns true has already shown its own alert and blocks
				// closing; otherwise closing starts with tipofragmentacao 0, meaning no split.
				if (!clientePossuiContasEmAtraso()) {
					Log.v(TAG, "Clicou no botão fechar pedido.");
					fecharConfirma(0);
				}
			}
		});
    	
    	imageButtonFecharConfirmaFragmentar = (ImageButton)view.findViewById(R.id.imageButtonFecharConfirmaFragmentar);
    	imageButtonFecharConfirmaFragmentar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!clientePossuiContasEmAtraso()) {
					Log.v(TAG, "Clicou no botão fechar e fragmentar pedido.");
					// The item values 1 to 4 are the split modes fecharConfirma documents: by
					// manufacturer, by order type, by company linked to the product class, and by
					// company.
					ListAdapterValues validValues = new ListAdapterValues(context);
					validValues.add(1, "Fabricante", "Fabricante dos produtos");
					validValues.add(2, "Tipo de pedido", "Você deve no catálogo adicionar os produtos setando o tipo do pedido desejado.");
					validValues.add(3, "Empresa vinculada a classe do produto", "Todas as classes dos produtos escolhidas devem ter uma empresa vinculada");
					validValues.add(4, "Empresa", "Você pode adicionando os produtos no catálogo e altenar a empresa enquanto adiciona.");
					ListViewSelectableItemDialog listViewSelectableItemDialog = new ListViewSelectableItemDialog(context, "Fragmentar itens do pedido por:", null, validValues, false );
					listViewSelectableItemDialog.setOnItemAction(new ListViewSelectableItemDialog.OnItemAction() {
						@Override
						public boolean onItemAction(Object valor, int item, String texto) {
							// The chosen item's value becomes the split mode; picking "Empresa"
							// passes 4 to fecharConfirma.
							fecharConfirma( UtilsValues.getIntegerValue(valor) );
							return true;
						}
					});
					listViewSelectableItemDialog.show();
				}
			}
		});
    	
        imageButtonGerarBoleto = (ImageButton)view.findViewById(R.id.imageButtonGerarBoleto);
        imageButtonGerarBoleto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A boleto is only generated for an order whose fgprocerp flag is nonzero and
                // whose customer passes the overdue check; verificaPedidoFechado alerts the user
                // when the order is not closed.
                if (!clientePossuiContasEmAtraso() && verificaPedidoFechado()) {
                    pedidoNovoEditarActivity.gerarBoleto();
                }
            }
        });

        imageButtonGerarNFe = (ImageButton)view.findViewById(R.id.imageButtonGerarNFe);
        imageButtonGerarNFe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!clientePossuiContasEmAtraso() && verificaPedidoFechado()) {
                    // The invoice path asks for confirmation first and only the Yes answer calls
                    // fecharPedido; No only logs.
                    new ConfirmDialog(context, "Deseja fechar o pedido e gerar/enviar uma Nota Fiscal?", "Sim", "Não") {
                        @Override
                        public void yesOption() {
                            Log.v(PedidoNovoEditarActivity.TAG, "Clicou no botão sim.");
                            pedidoNovoEditarActivity.fecharPedido( 0, false, true );
                        }
                        @Override
                        public void noOption() {
                            Log.v(PedidoNovoEditarActivity.TAG, "Clicou no botão não.");
                        }
                    }.show();
                }
            }
        });
        // A long press takes the text-file NF-e path under the same two checks; returning false
        // when they fail leaves the press unconsumed, so the framework may still deliver a normal
        // click on release.
        imageButtonGerarNFe.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (!clientePossuiContasEmAtraso() && verificaPedidoFechado()) {
                    return pedidoNovoEditarActivity.gerarTXTNFe();
                }
                return false;
            }
        });
        
    	imageButtonFecharCalcular = (ImageButton)view.findViewById(R.id.imageButtonFecharCalcular);
    	// Manual recalculation, blocked like closing when the customer has overdue invoices.
    	imageButtonFecharCalcular.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    if (!clientePossuiContasEmAtraso()) {
                    Log.v(TAG, "Clicou no botão calcular valores.");
                    pedidoNovoEditarActivity.calcularValoresPedido();
                }
			}
		});
    	
    	imageButtonRateaDesconto = (ImageButton)view.findViewById(R.id.imageButtonRateaDesconto);
    	// Spreads the typed discount over the order's items. It opens a read transaction and
    	// aggregates the order's item rows: column 0 is the sum of item discounts already applied,
    	// column 1 the gross product total (item discounts plus the sum of quantity times unit
    	// price), column 2 the sum of the item sub-table codes, and column 3 the item count. With
    	// the requested reais amount it then chooses between replacing, removing or applying a
    	// discount.
    	imageButtonRateaDesconto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão ratea descontos.");
                SQLiteDatabase Db = null;
                Cursor cursor = null;
                boolean transacaoEncerrada = false;
                try {
                    Db = db.getReadableDatabase();
                    Db.beginTransaction();
                    
                    cursor = Db.query(
                        PedidoProd.TABELA,
                        new String[] { "Sum("+PedidoProd.MNDESCONTO+") as "+Pedido.MNDESCONTO,
                                       "Sum("+PedidoProd.MNDESCONTO+") + Sum("+PedidoProd.QTVENDA+"*"+PedidoProd.MNUNITVENDA+") as "+Pedido.MNPRODUTOS,
                                       "Sum("+PedidoProd.CDTABELASUB+") as "+PedidoProd.CDTABELASUB,
                                       "Count(*)"
                        },
                        PedidoProd.CDPEDIDO+"="+String.valueOf( pedidoNovoEditarActivity.getBundleValores().getInt("codpedido") ),
                        null, null, null, null
                    );
                    // Marked successful right after the read, so ending the transaction later, on
                    // any path, does not roll anything back.
                    Db.setTransactionSuccessful();
                    // An empty order returns at once; the finally block still closes the cursor
                    // and ends the transaction.
                    if ( !cursor.moveToFirst() || cursor.getInt(3) == 0 ) {
                    	return; // NÃO TEM PRODUTOS NO PEDIDO
                    }
                    cursor.moveToFirst();
                    
                    /* DESCONTO ATUAL */
                    BigDecimal atualDesconto = BigDecimal.valueOf( cursor.getDouble(0) );
                    // A nonzero sum means at least one item carries a sub-table code, which routes
                    // the flow to removing the current discount instead of spreading a new one.
                    int tabela = cursor.getInt(2);
                    /* DESCONTO ATUAL */
                    
                    /* DESCONTO SOLICITADO - R$ */
                    BigDecimal descontoRS = null;
                    // Blank text counts as zero; text that BigDecimal cannot parse shows an alert
                    // and stops without changing anything.
                    String descontoStr = editTextPedidoDesconto.getText().toString();
            		if ( descontoStr != null && ! descontoStr.trim().isEmpty() ) {
            			try {
            				descontoRS = new BigDecimal(descontoStr);
            			} catch (Exception e) {
            				alert("Alerta:", "Valor de desconto inválido!");
            				return;
            			}
            		} else {
            			descontoRS = BigDecimal.ZERO;
            		}
            		/* DESCONTO SOLICITADO - R$ */
            		
            		/* DESCONTO SOLICITADO - % */
            		BigDecimal descontoPc = null;
                    // The percentage is read with the same rules as the reais amount: blank is
                    // zero, unparsable aborts with an alert.
                    descontoStr = editTextPercentualDesconto.getText().toString();
            		if ( descontoStr != null && ! descontoStr.trim().isEmpty() ) {
            			try {
                            descontoPc = new BigDecimal(descontoStr);
            			} catch (Exception e) {
            				alert("Alerta:", "Percentual de desconto inválido!");
            				return;
            			}
            		} else {
            			descontoPc = BigDecimal.ZERO;
            		}
            		/* DESCONTO SOLICITADO - % */
            		
            		/* VALIDA O DESCONTO INFORMADO */
            		// O campo que não foi digitado só mostra o equivalente do outro.
            		if ("editTextPercentualDesconto".equals(ultimoCampoEditado.campo)) {
            			descontoRS = BigDecimal.ZERO;
            		} else if ("editTextPedidoDesconto".equals(ultimoCampoEditado.campo)) {
            			descontoPc = BigDecimal.ZERO;
            		}
            		if (descontoRS.compareTo(BigDecimal.ZERO) != 0 && descontoPc.compareTo(BigDecimal.ZERO) != 0) {
        				alert("Alerta:", "Informe apenas o desconto em reais ou o percentual.");
        				return;
                    } else if ( descontoRS.compareTo(BigDecimal.ZERO) == 0 && descontoPc.compareTo(BigDecimal.ZERO) != 0 ) {
                    	/* TEMOS O %, VAMOS CONVERTE-LO EM R$ */
                    	BigDecimal totalSemDescontoSomente = BigDecimal.valueOf( cursor.getDouble(1) );
                    	// Converts a percentage into reais over the gross product total. Example:
                    	// gross 123.45 at 7.5% gives 925.875, scaled to 925.8750, divided by 100
                    	// to 9.2587500, then rounded up to 9.26. Dividing by 100 always
                    	// terminates, so the exact divide cannot throw.
                    	descontoRS = totalSemDescontoSomente.multiply(descontoPc).setScale(4, RoundingMode.UP).divide(new BigDecimal(100)).setScale(2, RoundingMode.UP);
                    }
            		/* VALIDA O DESCONTO INFORMADO */
                    
                    Log.d(PedidoNovoEditarActivity.TAG, "Desconto solicitado: "+descontoRS.toString() );
                    
                    /* ENCERRA A TRANSAÇÃO */
                    if (Db != null) { db.endTransaction(Db); transacaoEncerrada = true; }

                    /* VERIFICANDO O QUE DEVERÁ SER FEITO */
                    if ( atualDesconto.compareTo(BigDecimal.ZERO) == 1 && descontoRS.compareTo(BigDecimal.ZERO) != 0 ) {
                        /* CONFIRMA PARA ANULAR O DESCONTO ATUAL */
                        pedidoNovoEditarActivity.confirmaRatearDesconto(descontoRS);
                    } else if ((atualDesconto.compareTo(BigDecimal.ZERO) == 1 && descontoRS.compareTo(BigDecimal.ZERO) == 0) || tabela != 0 ) {
                        /* CONFIRMA PARA ANULAR O DESCONTO ATUAL */
                        pedidoNovoEditarActivity.confirmaRemoverDesconto();
                    } else if ( descontoRS.compareTo(BigDecimal.ZERO) == 1 ) {
                        /* RATEA O DESCONTO DEFINIDO */
                    	pedidoNovoEditarActivity.aplicarDescontoRateadoEntreOsItens(descontoRS);
                    	// Reached only when the items carry no discount yet, no item has a
                    	// sub-table code and the requested amount is positive: the amount is
                    	// spread over the items directly and the totals are recalculated. The
                    	// other branches ask for confirmation first: an existing discount with a
                    	// new nonzero amount goes to confirmaRatearDesconto, and an existing
                    	// discount with zero requested, or any sub-table code, goes to
                    	// confirmaRemoverDesconto. The transaction is ended before these calls, so
                    	// their dialogs do not run inside it.
                    	pedidoNovoEditarActivity.calcularValoresPedido();
                    } else {
                        // Reached when nothing is discounted yet and the requested amount is zero
                        // or negative.
                        alert("Alerta:", "Um valor de desconto deve ser informado");
                        return;
                    }
                    /* VERIFICANDO O QUE DEVERÁ SER FEITO */
                } catch (Exception e) {
                    // Errors are only logged; the user sees no message and the order is left as it
                    // was.
                    Log.e(PedidoNovoEditarActivity.TAG, e.getMessage(), e);
                } finally {
                    // The cursor is always closed, and the transaction is ended here only when the
                    // normal path did not end it already, which covers every early return above.
                    db.closeCursor(cursor);
                    if (!transacaoEncerrada) {
                    	db.endTransaction(Db);
                    }
                }
			}
		});
        /* DEFININDO EVENTOS */
    	
    	/* VERIFICA PEDIDO FECHADO */
    	pedidoNovoEditarActivity.checkPedidoFoiFechado();
    	
    	/* MONTANDO VALORES */
    	Integer cdPedido = pedidoNovoEditarActivity.getBundleValores().getInt("codpedido");
    	Pedido pedido = new Pedido();
    	// Defaults are written while onCreated is still false, so these writes do not recalculate.
    	editTextPedidoDesconto.setText("0.0");
		editTextPercentualDesconto.setText("0.0");
		editTextPedidoDescontoTroca.setText("0.0");
		editTextPedidoFrete.setText("0.0");
		editTextPercDecontoBonificacao.setText("0.0");
    	// When the order exists in the database its saved values replace the defaults; otherwise
    	// the fields keep zero.
    	if (pedido.findById(cdPedido)) {
    	    // Each getter is called only to see whether it throws; when it does, the value is set
    	    // to 0.0 so the String.valueOf reads further down get a number.
    	    try {
    	        pedido.getMnDesconto();
            }catch (Exception e){
    	        pedido.setMnDesconto(0.0);
            }
    	    try {
                pedido.getVlDesconto();
            }catch (Exception e){
                pedido.setVlDesconto(0.0);
            }
            try {
                pedido.getMnDescTroca();
            }catch (Exception e){
                pedido.setMnDescTroca(0.0);
            }
            try {
                pedido.getMnFrete();
            }catch (Exception e){
                pedido.setMnFrete(0.0);
            }
            try {
                // The order's own bonification percentage is shown only when it is above zero; a
                // zero leaves "0.0" and does not fall back to the customer.
                double valor = pedido.getPcBonificacao();
                if (valor > 0){
                    editTextPercDecontoBonificacao.setText(String.valueOf(valor));
                }
            }catch (Exception e){
                try {
                    // The customer's bonification percentage is used only when reading the order's
                    // value threw; any error in this fallback is ignored and the field keeps
                    // "0.0".
                    int cdCliente = pedido.getCdCliente();
                    Cliente cliente = new Cliente();
                    if (cliente.findById(cdCliente)){
                        if (cliente.getPcbonificacao() != null){
                            double bonificacao = cliente.getPcbonificacao();
                            editTextPercDecontoBonificacao.setText(String.valueOf(bonificacao));
                        }
                    }
                }catch (Exception e2){}
            }


    		// The activity refreshes the product totals before the order's discount values are
    		// placed on screen.
    		pedidoNovoEditarActivity.obterInfoProdutos();
            editTextPedidoDescontoTroca.setText( String.valueOf( pedido.getMnDescTroca() ) );
            editTextPedidoFrete.setText( String.valueOf( pedido.getMnFrete() ) );
    		/* JÁ EXISTE DESCONTO INSERIDO */
    		if ( pedido.getAsContentValues().containsKey(Pedido.MNDESCONTO) && pedido.getMnDesconto()>0.0 ) {
    			// A reais discount wins over a percentage when both are above zero, and the field
    			// shown becomes the discount source so the first recalculation and any later
    			// spread start from it.
    			editTextPedidoDesconto.setText( String.valueOf( pedido.getMnDesconto() ) );
    			ultimoCampoEditado.campo = "editTextPedidoDesconto";
    		} else if ( pedido.getAsContentValues().containsKey(Pedido.VLDESCONTO) && pedido.getVlDesconto()>0.0 ) {
    			editTextPercentualDesconto.setText( String.valueOf( pedido.getVlDesconto() ) );
    			ultimoCampoEditado.campo = "editTextPercentualDesconto";
    		}
        }
    	// One recalculation with every saved value in place; only after it does onCreated allow
    	// the watchers to recalculate on edits.
    	pedidoNovoEditarActivity.calcularValoresPedido();
    	onCreated = true; /* Agora a viewn já está criada. O textChangedListener está funcionando */
    	/* MONTANDO VALORES */
    	
    	/* SE NÃO HOUVER PRODUTOS */
    	if (pedidoNovoEditarActivity.pedidoTemProdutos() == false) {
    		// An order without products cannot be closed, recalculated, spread or closed with a
    		// split; the boleto and NF-e buttons stay enabled and rely on their own checks.
    		imageButtonFecharConfirma.setEnabled(false);
    		imageButtonFecharCalcular.setEnabled(false);
    		imageButtonRateaDesconto.setEnabled(false);
    		imageButtonFecharConfirmaFragmentar.setEnabled(false);
    	}
    	/* SE NÃO HOUVER PRODUTOS */
    	
    	/* COMPONENTE: SPINNER */
    	spinnerCondPgto = (Spinner)view.findViewById(R.id.spinnerCondPgto);
        // Handles a new payment condition: it stores the condition code, refreshes product values,
        // for an order without a stored delivery date suggests one from the condition's terms, and
        // may reprice the items from the price table tied to the condition.
        spinnerCondPgto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int selectedItemAdapterIndex, long id) {
                Log.v("PedNovoEditIdFragment", "Spinner condição de pagamento na posição "+String.valueOf(selectedItemAdapterIndex)+".");
                // The lookup key joins the position and the label with no separator. Example:
                // position 2 with label "30/60" gives "230/60"; the map stored under "cdCondPgto"
                // has to be built with the same scheme or no condition code is found.
                String condPagSelecionada = String.valueOf(selectedItemAdapterIndex)+parent.getItemAtPosition(selectedItemAdapterIndex).toString();
                @SuppressWarnings("unchecked")
                Map<String, Integer> cdCondPgto = (Map<String, Integer>)pedidoNovoEditarActivity.getBundleValores().getSerializable("cdCondPgto");
                if ( cdCondPgto != null && cdCondPgto.containsKey( condPagSelecionada ) ) {
                	int cdcondpgto = cdCondPgto.get( condPagSelecionada );
                	// The chosen code is kept in the shared bundle, where
                	// clientePossuiContasEmAtraso and the repricing step read it.
                	pedidoNovoEditarActivity.getBundleValores().putInt("cdcondpgto", cdcondpgto);
                	pedidoNovoEditarActivity.obterInfoProdutos();
                	
                	Cursor cursorPedido = null;
                	Cursor cursorCondPgto = null;
                	try {
                		EntityManager em = new EntityManager(db);
                		long date = 0;
                		// Only an order code above zero is looked up; a stored delivery date above
                		// zero turns off the date suggestions below.
                		if ( pedidoNovoEditarActivity.getBundleValores().getInt("codpedido", 0) > 0 ) {
                			cursorPedido = em.getCursor(Pedido.TABELA, new String[]{Pedido.DTENTREGA}, Pedido.CDPEDIDO+"="+pedidoNovoEditarActivity.getBundleValores().getInt("codpedido", 0));
                			if ( cursorPedido.getCount() != 0 ) {
                        		cursorPedido.moveToFirst();
                        		date = cursorPedido.getLong(0);
                        	}
                		}
                		if ( date <= 0 ) {
                        	// Reads the condition's payment type, interval and average term; when
                        	// the condition row is missing both stay 0 and the order is handled as
                        	// paid at sight.
                        	cursorCondPgto = em.getCursor(CondicaoPgto.TABELA, new String[]{CondicaoPgto.FGTIPOPGTO, CondicaoPgto.NRINTERVALO, CondicaoPgto.NRPRAZOMEDIO}, CondicaoPgto.CODIGO+"="+String.valueOf( cdcondpgto ));
                        	int nrIntervalo = 0;
                        	int nrPrazoMedio = 0;
                        	if ( cursorCondPgto.getCount() != 0 ) {
                        		cursorCondPgto.moveToFirst();
                        		nrIntervalo = cursorCondPgto.getInt(1);
                        		nrPrazoMedio = cursorCondPgto.getInt(2);
                        		// The condition's payment type goes into the bundle before
                        		// setTipoPagamento so the payment methods on screen follow the new
                        		// condition.
                        		pedidoNovoEditarActivity.getBundleValores().putInt("cdTipoPgto", cursorCondPgto.getInt(0));
                        		pedidoNovoEditarActivity.setTipoPagamento(); /* FORÇA ATUALIZAR O FORMAS DE PGTO DEVIDO AO TIPO DA CONDIÇÃO DE PGTO */
                        	}
                        	
                        	EditText editTextEmissao = pedidoNovoEditarActivity.getOnPedidoNovoEditarIdentificacaoFragmentEvent().getEditTextEmissao();
                            EditText editTextEntrega = pedidoNovoEditarActivity.getOnPedidoNovoEditarIdentificacaoFragmentEvent().getEditTextEntrega();
                            RadioGroup radioGroupTpVenda = pedidoNovoEditarActivity.getOnPedidoNovoEditarIdentificacaoFragmentEvent().getRadioGroupTpVenda();
                        	
                        	String emissao = editTextEmissao.getText().toString();
                            String entrega = editTextEntrega.getText().toString();
                            // The suggestions compare the screen text with the strings Utils
                            // returns for today and tomorrow, so they only apply when both use the
                            // same date format.
                            String dtHj = Utils.getDataHoje();
                            String dtAmanha = Utils.somarDataHoje(1, true);
                            
                        	// Zero interval and zero average term mean payment at sight: a
                        	// delivery set for tomorrow on an order issued today moves to today.
                        	if ( nrIntervalo == 0 && nrPrazoMedio == 0 ) {
                            	if ( dtHj.equals( emissao ) && dtAmanha.equals( entrega ) )  {
                                   /* SE FOR À VISTA E A DATA DE ENTREGA ESTIVER IGUAL A DE AMANHA, ALTERAMOS PARA HOJE */
                            		editTextEntrega.setText(dtHj);
                            	}
                            } else {
                            	// For a condition with terms, except on an immediate-delivery
                            	// sale, a delivery set for today on an order issued today moves to
                            	// tomorrow.
                            	if (radioGroupTpVenda.getCheckedRadioButtonId() != R.id.radioProntaEntrega) { /* SO ATUALIZO SE NÃO FOR PRONTA ENTREGA */
                                	/* PRAZO PAGAMENTO A PARTIR DE 1 DIA */
                                   	if ( dtHj.equals( emissao ) && dtHj.equals( entrega ) ) {
                                   		/* SE A DATA DE ENTREGA ESTIVER IGUAL A DATA ATUAL
                                   		 * SUGERE A DATA DE ENTREGA PARA O DIA DE AMANHÃ
                                   		 */
                                   		editTextEntrega.setText(dtAmanha);
                	                } 
                                }
                            }
                		}	
                	} catch (Throwable e) {
                		// Any error in the lookups or in the date suggestions is logged and the
                		// selection stays applied.
                		Log.e("PedNovoEditIdFragment", e.getMessage(), e);
                	} finally {
                		db.closeCursor( cursorPedido );
                		db.closeCursor( cursorCondPgto );
                	}
                }
                /* REALIZANDO A ATUALIZAÇÃO DE TABPRECO PELA CONDPGTO */
                AdmData admData = new AdmData();
                admData.loadPropertiesSystem(db);
                if ("1".equals( map.getValue(AdmData.FGFIXARTABELAVENDA, "2") )){
                    Integer cdcondpgto = pedidoNovoEditarActivity.getBundleValores().getInt("cdcondpgto");
                    // The repricing works on the order code read when the view was built, so it
                    // targets the order that was open at that time.
                    RecalculaPelaTabPreco recalculaPelaTabPreco = new RecalculaPelaTabPreco(pedidoNovoEditarActivity.calc, cdPedido);
                    recalculaPelaTabPreco.recalcula(RecalculaPelaTabPreco.getTabPrecoSub(cdcondpgto));
                    pedidoNovoEditarActivity.calcularValoresPedido();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });
    	// The activity fills the spinner for the order's customer; the key map read by the
    	// listener above comes from the same bundle.
    	pedidoNovoEditarActivity.populateSpinnerCondPgtoOnSelectClient();
    	
    	// Position 0 always lets the user open the list; any other starting position is locked
    	// unless the bundle's "alterarCondPgto" flag allows changes.
    	if ( spinnerCondPgto.getSelectedItemPosition() == 0 ) {
    		spinnerCondPgto.setClickable(true);
    	} else {
    		spinnerCondPgto.setClickable( pedidoNovoEditarActivity.getBundleValores().getBoolean("alterarCondPgto") );
    	}
    	
    	// Waits 500 ms so the spinner adapter is in place before selecting. The Thread only serves
    	// as a Runnable: the handler runs it on the UI thread and it is never started. The
    	// customer's registered condition takes precedence, then the order's condition; a code of
    	// 0 means none and leaves the selection as it is.
    	handler.postDelayed(new Thread() {
			public void run() {
                int cdcondpgtoCadastroCliente = pedidoNovoEditarActivity.getBundleValores().getInt("cdcondpgtoCadastroCliente", 0);
                if ( cdcondpgtoCadastroCliente != 0 ) {
                    Utils.getSetSelectionSpinner(spinnerCondPgto, (Map<String, Integer>)pedidoNovoEditarActivity.getBundleValores().getSerializable("cdCondPgto"), cdcondpgtoCadastroCliente );
    			} else {
                    int cdcondpgto = pedidoNovoEditarActivity.getBundleValores().getInt("cdcondpgto", 0);
                    if ( cdcondpgto != 0 ) {
                        Utils.getSetSelectionSpinner(spinnerCondPgto, (Map<String, Integer>)pedidoNovoEditarActivity.getBundleValores().getSerializable("cdCondPgto"), cdcondpgto );
                    }
                }
			} 
		}, 500);
    	/* COMPONENTE: SPINNER */
    	
    	somarValoresFormPgto();
        // The payment total was computed once just before, so it reflects any amounts present
        // before the first edit.
        return view;
    }


    /**
     * Returns true only when the bundle's fgprocerp flag is nonzero; a missing flag reads as 0,
     * counts as not closed and shows an alert.
     */
    private boolean verificaPedidoFechado(){
        Bundle bundle = pedidoNovoEditarActivity.getBundleValores();
        if (bundle.getInt("fgprocerp") == 0){
            br.com.zenvatec.androidtools.utils.Utils.alert(context, "Operação permitida apenas para pedido fechado");
            return false;
        }
        return true;
    }

    // FUNÇÃO QUE CONFIRMA SE O CLIENTE SELECIONADO NO PEDIDO POSSUI CONTAS EM ATRASO
    private boolean clientePossuiContasEmAtraso() {
        // Returns true to block the caller. The checks stop early and return false when there is
        // no customer, when the chosen condition has no interval (paid at sight), when the logged
        // user code is "0" or not found, or when that user's fgalteracondpgtofat flag is anything
        // other than 2. Only past those checks does it look for overdue receivables.
        int cdcliente = pedidoNovoEditarActivity.getBundleValores().getInt("cdcliente");
        if (cdcliente == 0) {
            return false;
        }
        boolean retornoFunction = false;
        SQLiteDatabase Db = db.getReadableDatabase();
        Cursor cursorParcelas = null; 

        // CONFIRMA SE A CONDIÇÃO DE PAGAMENTO SELECIONADA FOI UMA FATURADA
        int cdcondpgto = pedidoNovoEditarActivity.getBundleValores().getInt("cdcondpgto");
        CondicaoPgto condicaoPgto = new CondicaoPgto();
        condicaoPgto.findById(cdcondpgto);
        // A zero interval is treated as a sale at sight, which never needs the overdue check.
        if (condicaoPgto.getNrintervalo() == 0){
            return false;
        }

        // CONFIRMA SE O USUÁRIO LOGADO TEM PERMISSÃO
        boolean autorizadoAlterarCondPgtoFaturadaEmAtraso;
        // The logged user's code is read from a JVM system property, which is expected to be set
        // somewhere else in the app.
        String codVendedor = System.getProperty("codUsuarioLogado");
        if (codVendedor.equals("0")){
            return false;
        }
        Usuario usuario = new Usuario();
        if (!usuario.findById( Integer.parseInt( codVendedor ))){
            return false;
        }else{
            // Only the value 2 lets the check go on to the database.
            autorizadoAlterarCondPgtoFaturadaEmAtraso = ((usuario.getFgalteracondpgtofat() == 2) ? true : false);
        }
        
        if (!autorizadoAlterarCondPgtoFaturadaEmAtraso){
            return false;
        }
        try {
            Db.beginTransaction();
            EntityManager em = new EntityManager(db);

            // BUSCA SE O CLIENTE POSSUI CONTAS EM ATRASO
            String[] colunas = new String[]{"CR."+ContasReceber.MNPAGAR, "CR."+ContasReceber.DTVENCIMENTO, "CR."+ContasReceber.DTEMISSAO, "EMP.IDFANTASIA"};
            String tabelas = ContasReceber.TABELA + " CR"
                    + " INNER JOIN TTEMPRESA EMP"
                    + " ON CR."+ContasReceber.CDEMPRESA+" = EMP.CDEMPRESA"
            ;
            // The due date is stored in epoch milliseconds, so it is divided by 1000 for SQLite's
            // 'unixepoch'; a row counts when its due day is before today as SQLite's DATE('now')
            // sees it. The join keeps only rows whose company exists in TTEMPRESA, and any such
            // row counts whatever its amount.
            String condicoes = "CR."+ContasReceber.CDCLIENTE+"="+String.valueOf(cdcliente)+" AND DATE(CR."+ContasReceber.DTVENCIMENTO+"/1000, 'unixepoch') < DATE('now')";
            String orderby = "3, 2"; // Emissão, Vencimento
            cursorParcelas = em.getCursor(tabelas, colunas, condicoes, orderby);

            // A single matching row is enough to block, and the alert tells the user to choose a
            // condition paid at sight.
            if (cursorParcelas.getCount() > 0){
                retornoFunction = true;
            }else{
                retornoFunction = false;
            }

            Db.setTransactionSuccessful();

            if (retornoFunction){
                br.com.zenvatec.androidtools.utils.Utils.alert(context, "Cliente com fatura em atraso, selecione condição \"À Vista\"");
            }

        } catch ( Throwable thr ) {
            Log.e("UtilsCalculo", thr.getMessage(), thr);
            br.com.zenvatec.androidtools.utils.Utils.alert(context, "Erro ao verificar se cliente possui contas em atraso\n%s", thr.getMessage());
            // If the check itself fails, the error is shown and the action is still blocked.
            retornoFunction = true;
        }finally {
            db.closeCursor(cursorParcelas); 
            // The cursor is closed and the transaction ended on both the success and the error
            // path.
            Db.endTransaction();
        }

        return retornoFunction;

    }
    // FUNÇÃO QUE CONFIRMA SE O CLIENTE SELECIONADO NO PEDIDO POSSUI CONTAS EM ATRASO
    
    private void addTextWacher(EditText texto) {
    	// Only afterTextChanged is used, so the total is recomputed once per completed edit.
    	texto.addTextChangedListener( new TextWatcher() {
			@Override public void onTextChanged(CharSequence texto, int arg1, int arg2, int arg3) { }
			@Override public void beforeTextChanged(CharSequence texto, int arg1, int arg2, int arg3) { }
			@Override
			public void afterTextChanged(Editable editable) {
				somarValoresFormPgto();
			}
    	});
    }
    
    /**
     * Adds the eleven payment amounts, reading empty or unparsable text as 0.0. The total turns
     * red when it goes over the order total and green when it is equal or lower; for example
     * 100.00 in cash and 60.00 in PIX on an order total of 150.00 shows 160.00 in red.
     */
    private void somarValoresFormPgto() {
    	final double valorTotal = 	UtilsValues.getDoubleValue(editTextDuplicataValor.getText().toString(), 0.0) +
    								UtilsValues.getDoubleValue(editTextChequeValor.getText().toString(), 0.0) +
    								UtilsValues.getDoubleValue(editTextCarteiraValor.getText().toString(), 0.0)+
    								UtilsValues.getDoubleValue(editTextCreditoccValor.getText().toString(), 0.0) +
    								UtilsValues.getDoubleValue(editTextChqTerceirosValor.getText().toString(), 0.0) +
    								UtilsValues.getDoubleValue(editTextEncdeContasValor.getText().toString(), 0.0) +
    								UtilsValues.getDoubleValue(editTextDinheiroValor.getText().toString(), 0.0) +
    								UtilsValues.getDoubleValue(editTextCartaoDebitoValor.getText().toString(), 0.0) +
    								UtilsValues.getDoubleValue(editTextCartaoCreditoValor.getText().toString(), 0.0) +
    								UtilsValues.getDoubleValue(editTextValeValor.getText().toString(), 0.0)+
                                    UtilsValues.getDoubleValue(editTextPixValor.getText().toString(), 0.0);
        if (valorTotal > UtilsValues.getDoubleValue(editTextPedidoTotal.getText().toString(), 0.0)){
            textViewFormPgtoTotalValor.setTextColor(Color.RED);
        }else{
            textViewFormPgtoTotalValor.setTextColor(Color.GREEN);
        }
    	// The label shows the sum formatted by Utils.formatDecimal, while the comparison above
    	// uses the unformatted double.
    	textViewFormPgtoTotalValor.setText( Utils.formatDecimal(valorTotal) );
    }

	@Override
    public void onResume() {
    	super.onResume();
    	// Each time the tab comes back the activity reapplies the payment type, so changes made on
    	// other tabs show up here.
    	pedidoNovoEditarActivity.setTipoPagamento();
    }
    
    /** 
     * Método responsável por tentar fechar o pedido
     * @param tipofragmentacao Tipo de fragmentação.
     * 	
     * 	Tipo de fragmentação
     * 	0 -> Sem fragmentação
     * 	1 -> Fragmentar itens do pedido pelo seu fabricante
     * 	2 -> Fragmentar itens do pedido pelo seu tipo de pedido
     * 	3 -> Fragmentar itens do pedido pela empresa vinculada a classe do produto
     * 	4 -> Fragmentar itens do pedido pela empresa 
     * 
     */
    private void fecharConfirma( int tipofragmentacao ) {
    	// 0 closes without splitting; 1 to 4 come from the split dialog and are passed on
    	// unchanged to the close confirmation or to MixProduto.
    	int fragmentar = tipofragmentacao;
    	
    	/* TIPO DE VENDA */
    	PedidoNovoEditarActivity.PedidoNovoEditarIdentificacaoFragmentEvent event = pedidoNovoEditarActivity.getOnPedidoNovoEditarIdentificacaoFragmentEvent();
    	int tpVenda = 0;
    	// The sale type comes from the identification tab's radio group: future delivery is 1 and
    	// immediate delivery is 2; with no selection or no tab it falls back to the bundle's
    	// "fgprontaentrega", with 1 as the default.
    	if ( event != null && event.getRadioGroupTpVenda() != null ) {
	    	int selectedId = event.getRadioGroupTpVenda().getCheckedRadioButtonId();
	    	if ( R.id.radioEntregaFutura == selectedId ) {
	    		tpVenda = 1;
	    	} else if ( R.id.radioProntaEntrega == selectedId ) {
	    		tpVenda = 2;
	    	}
    	}
    	
    	Bundle bundle = pedidoNovoEditarActivity.getBundleValores();
    	if ( tpVenda == 0 ) {
    		tpVenda = bundle.getInt("fgprontaentrega", 1); 
    	}
    		
    	/* VERIFICA PEDIDO */
    	if (pedidoNovoEditarActivity.validateBeforeSalveOrder() == false) {
    		return;	
    	}
    		
    	// The "intencao" bundle decides whether product suggestions are offered before closing.
    	Bundle bundleIntencao = bundle.getBundle("intencao");
    	
    	// Goes straight to the checks when there is no "intencao" bundle, when it already holds
    	// the mix product codes, or when the "mostrarMixDeProdutos" setting is "1". The close
    	// dialog opens only when verificaEstoque returns true, verificaCreditoDisponivel returns
    	// false and verificaMinimoVendaCondicao returns true; any other result stops without
    	// opening it.
    	if ( bundleIntencao == null || bundleIntencao.containsKey(PedidoNovoEditarActivity.TAG+".mixcdprodutos") || "1".equals( map.getValue("mostrarMixDeProdutos") ) ) {
    		if ( pedidoNovoEditarActivity.verificaEstoque( pedidoNovoEditarActivity.getBundleValores().getInt("codpedido"), pedidoNovoEditarActivity.getBundleValores().getBoolean("controlaEstoque"), tpVenda, pedidoNovoEditarActivity.getBundleValores().getInt("fgprocerp") ) ) {
	    		if ( !pedidoNovoEditarActivity.verificaCreditoDisponivel() ) {
	    			if ( !pedidoNovoEditarActivity.verificaMinimoVendaCondicao() ) {
	    				return;
	    			} else {
	    				pedidoNovoEditarActivity.confirmaFecharPedidoDialog(fragmentar);
	    			}
	    		}
	    	}
    	} else {
    		// Suggested products for this customer and seller; a non-null map opens the suggestion
    		// dialog, which carries the split mode into its own check chain.
    		Map<Integer, String[]> mixprod = pedidoNovoEditarActivity.getMixProdutos(pedidoNovoEditarActivity.getBundleValores().getInt("cdcliente"), pedidoNovoEditarActivity.getBundleValores().getInt("cdvendedor") );
    		if( mixprod != null ) {
    			new MixProduto( context, mixprod, fragmentar ).show();
    	    } else {
    	    	// With no suggestions the same stock, credit and minimum-sale chain runs as on the
    	    	// direct path.
    	    	if ( pedidoNovoEditarActivity.verificaEstoque( pedidoNovoEditarActivity.getBundleValores().getInt("codpedido"), pedidoNovoEditarActivity.getBundleValores().getBoolean("controlaEstoque"), tpVenda, pedidoNovoEditarActivity.getBundleValores().getInt("fgprocerp") ) ) {
    	    		if ( !pedidoNovoEditarActivity.verificaCreditoDisponivel() ) {
    	    			if ( !pedidoNovoEditarActivity.verificaMinimoVendaCondicao() ) {
    	    				return;
    	    			} else {
    	    				pedidoNovoEditarActivity.confirmaFecharPedidoDialog(fragmentar);
    	    			}
    	    		}
    	    	}
    	    }
    	}
    }
    
    /**
     * Shortcut that uses the fragment's context.
     */
    private void alert(final String title, final String text) {
    	alert( context, title, text );
    }
    
    private void alert(final Context context, final String title, final String text) {
    	// The Thread is only a Runnable posted to the handler, so the dialog is built on the
    	// handler's thread, the UI thread here, even when alert is called from a listener.
    	Thread thread = new Thread() {
			public void run() {
				AlertDialog.Builder dialogo = new AlertDialog.Builder(context);
				dialogo.setTitle(title);
				dialogo.setMessage(text);
				dialogo.setNeutralButton("OK", null);
				dialogo.show();
			}
    	};
    	handler.post( thread );
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	pedidoNovoEditarActivity = (PedidoNovoEditarActivity)activity;
    }
    
    /**
     * Offers the products suggested for this customer before closing. Yes hands the codes to the
     * activity to add them; No runs the stock, credit and minimum-sale checks itself and can open
     * the close confirmation with the split mode it received.
     */
    public class MixProduto extends Dialog implements View.OnClickListener {
        /* Widgets */
        private Button sim = null;
        private Button nao = null;
        
        /**
         * Product codes in the map's key order, filled in the constructor and passed to the
         * activity when the user accepts.
         */
        private int[] mixprodcd = null; // Código dos produtos sugeridos
        /**
         * Split mode received from fecharConfirma and passed to the close confirmation when the
         * suggestions are declined.
         */
        private int tipofragmentacao = 0;
        
        public MixProduto(Context context, Map<Integer, String[]> mixprod, int tipofragmentacao) {
            super(context);
            this.tipofragmentacao = tipofragmentacao;
            setContentView(R.layout.pedido_mixprod);
            setTitle("Sugestão de Produtos");

            TableLayout tabela = (TableLayout) findViewById(R.id.tabelaDetalhes);
            /* BUSCA WIDGETS */
            sim = (Button) findViewById(R.id.buttonSim);
            sim.setOnClickListener(this);
            nao = (Button) findViewById(R.id.buttonNao);
            nao.setOnClickListener(this);

            // The entry under key -1 holds the header titles; its length sets the column count, so
            // every product row must have at least that many values.
            String[] valores = (String[]) mixprod.get(new Integer(-1));
            int colunas = valores.length;
            /* DEFINE DADOS DO CABEÇALHO */
            TableRow cabecalho = (TableRow) tabela.findViewById(R.id.linhaCabecalho);
            for (int c = 0; c < colunas; c++) {
                TextView textView = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                textView.setText(valores[c]);
                cabecalho.addView(textView);
            }

            /* RETIRA DADOS DE CABEÇALHO */
            mixprod.remove(new Integer(-1));
            // Sized after the header is removed, so it has exactly one slot per product row.
            mixprodcd = new int[mixprod.size()];
            int linhas = 0;

            Resources res = context.getResources();
            int cor1 = res.getColor(R.color.cor_fundo_lin_tabela1);
            int cor2 = res.getColor(R.color.cor_fundo_lin_tabela2);
            // Rows alternate between the two table background colours, starting with the first.
            boolean par = true;
            // The map's iteration order sets both the row order and the order of codes in
            // mixprodcd.
            for (Integer key : mixprod.keySet()) {
                mixprodcd[linhas] = key;
                String[] valor = (String[]) mixprod.get(key);
                int cor = ((par) ? cor1 : cor2);
                par = !par;

                TableRow linha = (TableRow) View.inflate(context, R.layout.visualizar_dados_tabela_linha, null);
                linha.setBackgroundColor(cor);
                for (int c = 0; c < colunas; c++) {
                    TextView textView = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
                    textView.setText(valor[c]);
                    linha.addView(textView);
                }
                tabela.addView(linha);
                linhas++;
            }
        }

        @Override
        public void onClick(View btn) {
            // Accepting sends the suggested codes to the activity's product screen; this branch
            // does not call dismiss.
            if (btn == sim) {
                Log.v(PedidoNovoEditarFechamentoFragment.TAG, "Clicou no botão sim no dialog de mix de produtos.");
                pedidoNovoEditarActivity.abrirInclusaoEdicaoProdutos(mixprodcd);
            } else {
                Log.v(PedidoNovoEditarFechamentoFragment.TAG, "Clicou no botão não no dialog de mix de produtos.");
                // Future delivery maps to 1, immediate delivery to 2 and anything else to 1;
                // unlike fecharConfirma there is no fallback to the bundle's "fgprontaentrega".
                int tpVenda = pedidoNovoEditarActivity.getOnPedidoNovoEditarIdentificacaoFragmentEvent().getRadioGroupTpVenda().getCheckedRadioButtonId();
            	if ( R.id.radioEntregaFutura != tpVenda ) {
            		
                  	if ( R.id.radioProntaEntrega == tpVenda ) {
                  		tpVenda = 2;
                  	} else {
                  		tpVenda = 1;
                  	}
            	} else {
            		tpVenda = 1;
            	}
            	
            	// Same chain as fecharConfirma: stock has to pass, credit check has to return
            	// false and the minimum sale for the condition has to pass before the close
            	// confirmation opens.
            	if ( pedidoNovoEditarActivity.verificaEstoque( pedidoNovoEditarActivity.getBundleValores().getInt("codpedido"), pedidoNovoEditarActivity.getBundleValores().getBoolean("controlaEstoque"), tpVenda, pedidoNovoEditarActivity.getBundleValores().getInt("fgprocerp") ) ) {
    	    		if ( !pedidoNovoEditarActivity.verificaCreditoDisponivel() ) {
    	    			if ( pedidoNovoEditarActivity.verificaMinimoVendaCondicao() ) {
    	    				pedidoNovoEditarActivity.confirmaFecharPedidoDialog(tipofragmentacao);
    	    			}
    	    		}
    	    	}
            	// The dialog closes after the checks whatever their outcome.
            	dismiss();
            }
        }
    }
    
}
