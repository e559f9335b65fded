/*
 * Builds and wires the main client-registration tab. onAttach keeps the host
 * CadastroClientesActivity, and onCreate hands that activity an event object whose getters expose
 * this tab's widgets. onCreateView inflates the layout once, binds every widget and installs the
 * input-masking listeners. The CNPJ/CPF field is reformatted on each edit with a mask chosen by
 * the person-type radio group. The IE field uses a mask chosen by the UF spinner, which the IE
 * watcher then adjusts while typing for SP, PE, RN, RO and GO. A pause flag, raised by the
 * activity through the event object, suspends IE masking for a given time.
 */
package br.com.cyrefen.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.Mascara;
import br.com.cyrefen.utils.Utils;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Relies on the Android fragment order onAttach, then onCreate, then onCreateView. The activity
 * reference stored in onAttach is used by both later methods.
 */
public class CadastroClientesPrincipalFragment extends Fragment {

    public static final String TAG = "CadClientesPriFrag";

    /**
     * Root view kept after the first inflation. onCreateView returns it as is on later calls, so
     * widget fields and listeners are built only once per fragment instance.
     */
    private View viewTab;
    private Context context;
    private DataBaseManager db;
    private Handler handler;

    private CadastroClientesActivity cadastroClientesActivity;

    private ProgressBar progressBar;
    /**
     * Mask applied to the CNPJ/CPF field on every edit. The radio listener replaces it with a new
     * Mascara whenever the person type changes.
     */
    private Mascara cnpjCpf;
    /**
     * Current IE mask. The UF spinner listener sets it per state, and the IE watcher swaps it for
     * states with more than one format, comparing getMask() strings to decide whether a swap is
     * needed.
     */
    private Mascara ie;
    private final String mascaraCpf = "###.###.###-##";
    private final String mascaraCnpj = "##.###.###/####-##";
    private EditText textNomeFantasia;
    private EditText textRazaoSocial;
    private EditText textCnpj;
    private Spinner spinnerTpSituacao;
    private Spinner tptributacao;
    private EditText editTextIE;
    private EditText textObservacoes;
    private EditText textFone;
    private EditText textFax;
    private EditText textDtCadastro;
    private EditText textPrazoMedio;
    private EditText textVlDesconto;
    private EditText textVlBonus;
    private Spinner textFormaPgto;
    private Spinner condicaoPgto;
    private Spinner ramoAtividade;
    private RadioGroup radioTipoPessoa;
    private Spinner ufMask;
    private TextView textViewCnpjCpf;
    private ImageButton imageButtonConsultarCnpjCpf;
    /**
     * Client code pushed in by the activity through setCdCliente and passed to abrirPedido when
     * the order button is pressed. It stays null until the activity sets it.
     */
    private Integer cdCliente;

    private Button buttonNovoPedido;

    /**
     * variavel usada para saber qual mascara de IE sera usada
     */
    private String ufMaskSelected = null;

    /**
     * Read on the UI thread by the IE watcher without locking, hence volatile. It is written only
     * while holding the fragment's monitor.
     */
    private volatile boolean pauseMask = false;
    /**
     * Number of pauses still sleeping. The flag is cleared only when the last one ends, so pauses
     * of 1000 ms and 3000 ms started together keep masking off for the full 3000 ms.
     */
    private int pauseMaskCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers getters that let the activity read and fill this tab's widgets. They return
        // null until onCreateView has run, because the fields are assigned there.
        cadastroClientesActivity.setCadastroClientesPrincipalFragmentEvent(new CadastroClientesActivity.CadastroClientesPrincipalFragmentEvent() {
            @Override
            public Spinner getUfMask() {
                return ufMask;
            }

            @Override
            public Spinner getTptributacao() {
                return tptributacao;
            }

            @Override
            public EditText getTextVlDesconto() {
                return textVlDesconto;
            }

            @Override
            public EditText getTextVlBonus() {
                return textVlBonus;
            }

            @Override
            public ImageButton getImageButtonConsultarCnpjCpf() {
                return imageButtonConsultarCnpjCpf;
            }

            @Override
            public ProgressBar getProgressBar() {
                return progressBar;
            }

            @Override
            public void pauseMask(final long time) {
                // Sets the flag at once and clears it on a background thread after the given
                // milliseconds, once no other pause is still pending.
                // An interrupted sleep is only logged, and the flag is still cleared.
                synchronized (CadastroClientesPrincipalFragment.this) {
                    pauseMaskCount++;
                    pauseMask = true;
                }
                // Each pause sleeps on its own thread, so the UI thread and concurrent pause calls
                // never wait on one another.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(time);
                        } catch (Exception e) {
                            Log.e(TAG, "Erro ao pausar fun\u00e7o de mascara da IE.");
                        }

                        // The decrement and test share the lock with the increment above, so a
                        // pause started while an older one sleeps is not cut short when the older
                        // one ends.
                        synchronized (CadastroClientesPrincipalFragment.this) {
                            if (--pauseMaskCount == 0) {
                                pauseMask = false;
                            }
                        }
                    }
                }.start();
            }

            @Override
            public TextView getTextViewCnpjCpf() {
                return textViewCnpjCpf ;
            }

            @Override
            public EditText getTextRazaoSocial() {
                return textRazaoSocial;
            }

            @Override
            public EditText getTextPrazoMedio() {
                return textPrazoMedio;
            }

            @Override
            public EditText getTextNomeFantasia() {
                return textNomeFantasia;
            }

            @Override
            public Spinner getTextFormaPgto() {
                return textFormaPgto;
            }

            @Override
            public EditText getTextFone() {
                return textFone;
            }

            @Override
            public EditText getTextFax() {
                return textFax;
            }

            @Override
            public EditText getTextDtCadastro() {
                return textDtCadastro;
            }

            @Override
            public EditText getTextCnpj() {
                return textCnpj;
            }

            @Override
            public Spinner getSpinnerTpSituacao() {
                return spinnerTpSituacao;
            }

            @Override
            public RadioGroup getRadioTipoPessoa() {
                return radioTipoPessoa;
            }

            @Override
            public EditText getEditTextIE() {
                return editTextIE;
            }

            @Override
            public Spinner getCondicaoPgto() {
                return condicaoPgto;
            }

            @Override
            public Spinner getRamoAtividade() {
                return ramoAtividade;
            }

            @Override
            public EditText getTextObservacoes() {
                return textObservacoes;
            }

            @Override
            public Button getButtonPedido() {
                return buttonNovoPedido;
            }

            @Override
            public void setCdCliente(Integer cdCliente) {
                CadastroClientesPrincipalFragment.this.cdCliente = cdCliente;
            }
        });

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached-view path. Building again would replace the widgets that the activity already
        // holds through the event getters, and would attach a second set of listeners.
        if (viewTab != null) {
            return viewTab;
        }

        if (db == null) {
            // The database manager, handler and context are fetched only when still null, so later
            // builds reuse them.
            db = DataBaseManager.getDb();
        }

        if (handler == null) {
            handler = new Handler();
        }

        if (context == null) {
            // Context is taken from the container on the first build and reused afterwards.
            context = container.getContext();
        }

        viewTab = View.inflate(context, R.layout.cadastro_clientes_principal, null);

        // Starts in CNPJ mode, matching the branch the radio listener uses for any checked id
        // other than radioFisica.
        cnpjCpf = new Mascara(mascaraCnpj);
        // Generic IE mask, used until the UF spinner selects a state-specific one.
        ie = new Mascara("###.###.###.###.###");

        textViewCnpjCpf = viewTab.findViewById(R.id.textViewCnpjCpf);

        progressBar = viewTab.findViewById(R.id.progressBar);

        textObservacoes = viewTab.findViewById(R.id.editTextObservacoes);
        // The observations field and the situation spinner start read-only; nothing in this class
        // enables them again.
        textObservacoes.setEnabled(false);

        buttonNovoPedido = viewTab.findViewById(R.id.btn_pedidos);
        // Starts disabled. The activity can reach it through getButtonPedido.
        buttonNovoPedido.setEnabled(false);
        buttonNovoPedido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes whatever cdCliente the activity last set, which may still be null.
                cadastroClientesActivity.abrirPedido(cdCliente);
            }
        });

        radioTipoPessoa = viewTab.findViewById(R.id.radioGroupTipoPessoa);
        // The listener uses textCnpj and imageButtonConsultarCnpjCpf, which are assigned further
        // down. That works because the callback only fires on a later checked change, after this
        // method has finished wiring.
        radioTipoPessoa.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // radioFisica switches to the CPF mask (11 digit slots against 14 for CNPJ),
                // 14-size text and a disabled lookup button. Every other id restores CNPJ mode
                // with 18-size text and the lookup enabled.
                if (checkedId == R.id.radioFisica) {
                    cnpjCpf = new Mascara(mascaraCpf);
                    textViewCnpjCpf.setText("CPF:");
                    textCnpj.setTextSize(14);
                    imageButtonConsultarCnpjCpf.setEnabled(false);
                } else {
                    cnpjCpf = new Mascara(mascaraCnpj);
                    textViewCnpjCpf.setText("CNPJ:");
                    textCnpj.setTextSize(18);
                    imageButtonConsultarCnpjCpf.setEnabled(true);
                }
                // The field is cleared after the mask swap so no text formatted for the other mask
                // is left. The resulting edit runs through the watcher below with the new mask.
                textCnpj.setText("");
                textCnpj.requestFocus();
            }
        });

        textCnpj = viewTab.findViewById(R.id.editTextCnpj);
        textCnpj.addTextChangedListener(new TextWatcher() {

            // Re-entry guard. setText below fires onTextChanged again synchronously, and without
            // the flag the watcher would call itself endlessly.
            private boolean editando = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!editando) {
                    editando = !editando;

                    if (cnpjCpf != null) {

                        // Formats the whole current text, not only the inserted characters, then
                        // puts the cursor at the end, even after an edit in the middle.
                        String cnpjComMascara = cnpjCpf.getValueMaskFormat(s);

                        textCnpj.setText(cnpjComMascara);
                        textCnpj.setSelection(cnpjComMascara.length());
                    }

                    editando = !editando;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Do not implement.
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Do not implement.
            }
        });

        imageButtonConsultarCnpjCpf = viewTab.findViewById(R.id.imageButtonConsultarCnpjCpf);
        imageButtonConsultarCnpjCpf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the text exactly as shown, mask punctuation included, to the activity's
                // lookup.
                cadastroClientesActivity.consultarCPFCNPJ(textCnpj.getText().toString());
            }
        });

        // Spinner Situacao.
        {
            spinnerTpSituacao = viewTab.findViewById(R.id.spinnerTpSituacao);
            // Situation options come from the tpsituacao string array; tax-regime options come
            // from tptributacaoarray below.
            ArrayAdapter<CharSequence> adapterTpSituacao = ArrayAdapter.createFromResource(context, R.array.tpsituacao,
                    android.R.layout.simple_spinner_item);

            spinnerTpSituacao.setAdapter(adapterTpSituacao);

            spinnerTpSituacao.setEnabled(false);
        }

        // Tributacao.
        {
            tptributacao = viewTab.findViewById(R.id.spinnerTpTributacao);
            ArrayAdapter<CharSequence> adapterTributacao = ArrayAdapter.createFromResource(context, R.array.tptributacaoarray,
                    android.R.layout.simple_spinner_item);

            tptributacao.setAdapter(adapterTributacao);
        }

        editTextIE = viewTab.findViewById(R.id.editTextIE);
        // On any editor action, an empty field under SP goes back to text input so a letter can be
        // typed as the first character again. Returning true consumes the action.
        editTextIE.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ("SP".equalsIgnoreCase(ufMaskSelected) && editTextIE.getText().length() == 0) {
                    editTextIE.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                return true;
            }
        });
        editTextIE.addTextChangedListener(new TextWatcher() {

            // Same re-entry guard as in the CNPJ watcher. Every early return taken after it is set
            // must flip it back, or all later edits would be skipped.
            private boolean editando = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While a pause requested through pauseMask is active, edits pass through
                // unformatted.
                if (pauseMask) {
                    return;

                } else {
                    // Masking runs only when the activity's bundle has
                    // naoAtualizarInscricaoAoAbrirTela set to true. Otherwise the field keeps
                    // whatever is typed or loaded.
                    if (!editando && cadastroClientesActivity.getBundleValores().getBoolean("naoAtualizarInscricaoAoAbrirTela")) {

                        // A complete ISENTO is accepted as is. This check comes before the guard
                        // is set, so this return needs no reset.
                        if ("ISENTO".equalsIgnoreCase(String.valueOf(s))) {
                            return;
                        }

                        editando = !editando;

                        if (s.length() == 0) {
                            editTextIE.setInputType(InputType.TYPE_CLASS_TEXT);
                        }

                        // Deleting one letter from ISENTO leaves ISENT, which clears the whole
                        // field in a single step.
                        if ("ISENT".equalsIgnoreCase(String.valueOf(s))) {
                            editTextIE.setText("");
                            editando = !editando;
                            return;
                        }

                        if (ie != null) {
                            // Aplicando o teclado numerico ao ser digitado o
                            // primeiro numero ou a letra P.
                            if (s.length() == 1) {
                                if ("i".equalsIgnoreCase(String.valueOf(s))) {
                                    editTextIE.setText("ISENTO");
                                    editTextIE.setSelection(6);
                                    editando = !editando;
                                    return;
                                } else {
                                    editTextIE.setInputType(InputType.TYPE_CLASS_NUMBER);
                                }
                            }

                            // SP - Aplicando casos especiais para:
                            // SP para Produtor Rural, e
                            // Outros.
                            if ("SP".equalsIgnoreCase(ufMaskSelected)) {
                                // SP decides the IE type from the first character. P picks the
                                // producer mask, a digit picks the plain numeric mask, and
                                // anything else clears the field and shows an alert.
                                if (s.length() == 1) {
                                    // Verificando se o usuario digitou P
                                    if (String.valueOf(s).toUpperCase().startsWith("P")) {
                                        //Tipo P, PR
                                        ie = new Mascara("P-########.#/###");
                                        editTextIE.setInputType(InputType.TYPE_CLASS_NUMBER);
                                        Utils.toastDC(
                                                context
                                                , "Selecionado Produtor Rural"
                                                , Toast.LENGTH_SHORT
                                        ).show();

                                        // s becomes "P- " and is formatted with the new producer
                                        // mask at the end of this method.
                                        s = "P- ";

                                    } else {

                                        // With s one character long, contains is true only for a
                                        // single digit.
                                        if ("0123456789".contains(String.valueOf(s))) {
                                            ie = new Mascara("###.###.###.###");
                                            editTextIE.setInputType(InputType.TYPE_CLASS_NUMBER);
                                        } else {
                                            // Verificando se o usuario digitou outro caracter diferente de Numeros e P
                                            if (!String.valueOf(s).toUpperCase().startsWith("P")) {
                                                editTextIE.setInputType(InputType.TYPE_CLASS_TEXT);
                                                // This clear runs while the guard is set, so its own
                                                // callback is skipped; the guard is then released
                                                // before returning.
                                                editTextIE.setText("");

                                                br.com.zenvatec.androidtools.utils.Utils.alert(
                                                        inflater.getContext()
                                                        , "Atenção:"
                                                        , "Insira apenas números ou a letra P para selecionar o tipo de inscrição estadual"
                                                        , null
                                                );
                                                editando = !editando;
                                                return;
                                            }
                                        }
                                    }
                                }
                            }

                            // PE - Aplicando casos especiais para:
                            // Inscrição Estadual antiga e
                            // Inscrição Estadual Nova
                            if ("PE".equalsIgnoreCase(ufMaskSelected)) {
                                // PE picks its format by length. Up to 10 characters, as in
                                // 12345678-9, keeps ########-#. An 11th character strips the dash
                                // and moves to the long mask, and dropping back to 10 strips dots
                                // and dash for the short mask. s is stripped only when the mask
                                // actually changes.
                                String sValue = String.valueOf(s);
                                if (s.length() > 10) {
                                    if (!ie.getMask().equals("##.#.###.#######-#")) {
                                        s = sValue.replaceAll("-", "");
                                        ie = new Mascara("##.#.###.#######-#");
                                    }

                                } else {
                                    if (!ie.getMask().equals("########-#")) {
                                        s = sValue.replaceAll(Pattern.quote("."), "").replaceAll("-", "");
                                        ie = new Mascara("########-#");
                                    }
                                }
                            }

                            // RN - Aplicando casos especiais para:
                            // Inscrição Estadual antiga e
                            // Inscrição Estadual
                            if ("RN".equalsIgnoreCase(ufMaskSelected)) {
                                String sValue = String.valueOf(s);

                                // A trailing dash is removed together with the character before
                                // it. For example, 20.123.45- (10 characters) is cut from index 8,
                                // leaving 20.123.4.
                                if (sValue.endsWith("-")) {
                                    StringBuilder sb = new StringBuilder(sValue);
                                    sb.delete(Math.max(sb.length() - 2, 0), sb.length());
                                    sValue = sb.toString();
                                    s = sValue;
                                }

                                // Above 12 characters RN moves to the long mask; at 12 or fewer it
                                // uses the short one. The short branch removes dots and only the
                                // sequence -9, and as with PE, s is stripped only on an actual
                                // mask change.
                                if (s.length() > 12) {
                                    if (!ie.getMask().equals("20.#.###.###-9")) {
                                        s = sValue.replaceAll(Pattern.quote("."), "").replaceAll("-", "");
                                        ie = new Mascara("20.#.###.###-9");
                                    }

                                } else {
                                    if (!ie.getMask().equals("20.###.###-#")) {
                                        s = sValue.replaceAll(Pattern.quote("."), "").replaceAll("-9", "");
                                        ie = new Mascara("20.###.###-#");
                                    }
                                }
                            }

                            // RO - Aplicando casos especiais para:
                            // Inscrição Estadual antiga e
                            // Inscrição Estadual
                            if ("RO".equalsIgnoreCase(ufMaskSelected)) {
                                String sValue = String.valueOf(s);

                                // RO has three bands. Above 11 characters the long mask is forced
                                // on every edit, below 9 the short mask is forced, and 9 to 11
                                // keep whichever mask is current.
                                if (s.length() > 11) {
                                    s = sValue.replaceAll(Pattern.quote("."), "").replaceAll("-", "");
                                    ie = new Mascara("#############-#");

                                } else if (s.length() < 9) {
                                    s = sValue.replaceAll("-", "");
                                    ie = new Mascara("###.####-##");
                                }
                            }

                            // GO - Aplicando casos especiais para 10 ou 11
                            if ("GO".equalsIgnoreCase(ufMaskSelected) && s.length() < 3) {
                                editTextIE.setInputType(InputType.TYPE_CLASS_NUMBER);
                                String sValue = String.valueOf(s);

                                if (sValue.startsWith("10")) {
                                    ie = new Mascara("10.###.###-#");
                                    editando = !editando;
                                    return;

                                } else if (sValue.startsWith("11")) {
                                    ie = new Mascara("11.###.###-#");
                                    editando = !editando;
                                    return;

                                } else {
                                    if (s.length() < 2) {
                                        ie = new Mascara("1#.###.###-#");
                                        editando = !editando;
                                        return;
                                    } else {
                                        ie = new Mascara("10.###.###-#");
                                        editando = !editando;
                                        return;
                                    }
                                }
                            }

                            // Formats with whatever mask the branches above left in ie, trims the
                            // result and moves the cursor to its end. The setText re-enters this
                            // watcher but is skipped by the guard.
                            String valorFormatado = ie.getValueMaskFormat(s).trim();
                            editTextIE.setText(valorFormatado);
                            editTextIE.setSelection(valorFormatado.length());
                        }

                        editando = !editando;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // After each change, an empty field under SP returns to text input, undoing the
                // numeric keyboard set for the first character.
                if ("SP".equalsIgnoreCase(ufMaskSelected) && editTextIE.getText().length() == 0) {
                    editTextIE.setInputType(InputType.TYPE_CLASS_TEXT);
                }
            }
        });

        ufMask = viewTab.findViewById(R.id.spinnerUFMask);
        // The UF list comes from the activity. The listener below maps each entry's toString value
        // to an IE mask.
        ufMask.setAdapter(cadastroClientesActivity.getListAdapterValuesUF());

        // Define a mascara de IE conforme a UF selecionada.
        ufMask.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long id) {
                // Every selection resets the field to text input and enables it. An entry that
                // matches none of the states below leaves it disabled, with the generic mask.
                editTextIE.setInputType(InputType.TYPE_CLASS_TEXT);
                editTextIE.setEnabled(true);
                ufMaskSelected = parent.getItemAtPosition(pos).toString();

                if ("AC".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("01.###.###/###-##");

                } else if ("AL".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("24#######");

                } else if ("AP".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("03#######");

                } else if ("AM".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("##.###.###-#");

                } else if ("BA".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("#######-##");

                } else if ("CE".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("########-#");

                } else if ("DF".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("07#########-##");

                } else if ("ES".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("#########");

                } else if ("GO".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("1#.###.###-#");

                } else if ("MA".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("12#######");

                } else if ("MT".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("##########-#");

                } else if ("MS".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("28#######");

                } else if ("MG".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("###.###.###/####");

                } else if ("PA".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("15-######-#");

                } else if ("PB".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("########-#");

                } else if ("PE".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("########-#");

                } else if ("PI".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("#########");

                } else if ("RJ".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("##.###.##-#");

                } else if ("RN".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("20.###.###-1");

                } else if ("RS".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("###/#######");

                } else if ("RO".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("###.####-##");

                } else if ("RR".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("24#######");

                } else if ("SC".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("###.###.###");

                } else if ("SP".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("###.###.###.###");

                } else if ("SE".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("########-#");

                } else if ("TO".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("###########");

                } else if ("PR".equalsIgnoreCase(ufMaskSelected)) {
                    ie = new Mascara("########-##");

                } else {
                    ie = new Mascara("###.###.###.###.###");
                    editTextIE.setEnabled(false);
                }

                // The field is cleared on a UF change only under the same bundle flag that enables
                // masking, so values loaded with the flag off are kept.
                if (cadastroClientesActivity.getBundleValores().getBoolean("naoAtualizarInscricaoAoAbrirTela")) {
                    editTextIE.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        textNomeFantasia = viewTab.findViewById(R.id.editTextNomeFantasia);

        textRazaoSocial = viewTab.findViewById(R.id.editTextRazaoSocial);

        {
            textFone = viewTab.findViewById(R.id.editTextTelefone);
            // Each phone field gets its own watcher from Utils.getPhoneMask, bound to that field.
            textFone.addTextChangedListener(Utils.getPhoneMask(textFone));
        }

        {
            textFax = viewTab.findViewById(R.id.editTextFax);
            textFax.addTextChangedListener(Utils.getPhoneMask(textFax));
        }

        textDtCadastro = viewTab.findViewById(R.id.editTextDataCadastro);
        textPrazoMedio = viewTab.findViewById(R.id.editTextPrazoMedioDias);
        textVlDesconto = viewTab.findViewById(R.id.editTextPcDesconto);
        textVlBonus = viewTab.findViewById(R.id.editTextPcBonificacao);
        textFormaPgto = viewTab.findViewById(R.id.spinnerFormaPgto);

        condicaoPgto = viewTab.findViewById(R.id.spinnerCondicaoPgto);
        ramoAtividade = viewTab.findViewById(R.id.spinnerRamoAtividade);

        // Spinner entries come from ArrayLists stored in the activity's bundle under nmCondPgto
        // and nmRamoAtividade. The raw casts take whatever list is stored there.
        ArrayAdapter<String> adapterCondicaoPgto = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                (ArrayList) cadastroClientesActivity.getBundleValores().getSerializable("nmCondPgto"));
        condicaoPgto.setAdapter(adapterCondicaoPgto);

        ArrayAdapter<String> adapterRamoAtividade = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                (ArrayList) cadastroClientesActivity.getBundleValores().getSerializable("nmRamoAtividade"));
        ramoAtividade.setAdapter(adapterRamoAtividade);

        // Any mode other than 1 asks the activity to show the record. This call comes after every
        // widget is bound, because the activity reaches them through the event getters.
        if (cadastroClientesActivity.getBundleValores().getInt("insertUpdateDelete") != 1) {
            cadastroClientesActivity.visualizarRegistroTab1();
        }

        // Reflects a CNPJ lookup already running when the view is built: the lookup button is
        // hidden and the progress bar shown in its place.
        if (cadastroClientesActivity.isConsultaCNPJProcessando()) {
            imageButtonConsultarCnpjCpf.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

        } else {
            imageButtonConsultarCnpjCpf.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }

        return viewTab;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a
        // CadastroClientesActivity.
        cadastroClientesActivity = (CadastroClientesActivity) activity;
    }
}
