package br.com.zenvatec.androidtools.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.zenvatec.androidtools.R;
import br.com.zenvatec.androidtools.SystemContext;

/**
 * Componente de entrada de dados genério
 */
public abstract class InputTextDialog extends Dialog implements View.OnClickListener{
    /**
     * Esta interface é executada depois que a janela é fechada, pelo botão OK
     * (quando o resultado da função sobre escrita for true) ou pelo botão cancelar
     *
     */
    public interface OnDismiss {
        /**
         * Runs after the dialog has closed: on OK only when action returned true, and on Cancel
         * always.
         */
        void dismiss();
    }

    private TextView textViewBigText = null;
    private EditText textView = null;
    private Button cancelar = null;
    private Button ok = null;
    private OnDismiss onDismiss = null;

    public void setOnDismiss(OnDismiss onDismiss) {
        this.onDismiss = onDismiss;
    }

    /**
     * Cria um componente para entrada de dados completamente genérico
     * 
     * @param context
     * @param title titulo deste componente
     */
    public InputTextDialog(Context context, String title) {
        super(context);
        init(context, title, null, InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Cria um componente para entrada de dados completamente genérico
     *
     * @param context
     * @param title titulo deste componente
     * @param inputType tipo de entrada de dados estilo android:inputType
     */
    public InputTextDialog(Context context,String title, int inputType) {
        super(context);
        init(context,title, null, inputType);
    }

    /**
     * Cria um componente para entrada de dados completamente genérico e deve
     * ser usado quando se quer exibir o conteudo do sistema por padrão selecionado.
     *
     * @param context
     * @param title titulo deste componente
     */
    public InputTextDialog(Context context, String title, String contentEditText) {
        super(context);
        init(context,title, contentEditText, InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Cria um componente para entrada de dados completamente genérico e deve
     * ser usado quando se quer exibir o conteudo do sistema por padrão selecionado.
     *
     * @param context
     * @param title titulo deste componente
     * @param inputType tipo de entrada de dados estilo android:inputType
     */
    public InputTextDialog(Context context,String title, String contentEditText, int inputType) {
        super(context);
        init(context,title, contentEditText, inputType);
    }

    private void init(Context context,String title, String contentEditText,int inputType) {
        setContentView(R.layout.input_text_dialog);
        setTitle(title);
        textViewBigText = (TextView) findViewById(R.id.textViewBigText);
        // The big text stays hidden until setTopBigText is called.
        textViewBigText.setVisibility(View.GONE);
        textView = (EditText) findViewById(R.id.editTextInput);
        cancelar = (Button) findViewById(R.id.buttonLocalizarClienteCancelar);
        cancelar.setOnClickListener(this);
        ok = (Button) findViewById(R.id.buttonLocalizarClienteOK);
        ok.setOnClickListener(this);
        // The initial text comes preselected, so typing replaces it.
        if (contentEditText != null) {
            textView.setText(contentEditText);
            textView.setSelectAllOnFocus(true);
            textView.selectAll();
        }

        // The field is focused and the keyboard requested as soon as the dialog is built.
        setEditTextFocus(true);
        textView.setInputType(inputType);
    }

    /**
     * Define o texto principal deste controle que ficará acima do campo de edição em um tamanho maior
     * 																	(Opcional)
     *
     * @param resid objeto R do id
     */
    public void setTopBigText(int resid) {
        // The string id is resolved through SystemContext.currentContext(), not through this
        // dialog's context.
        textViewBigText.setText(SystemContext.currentContext().getString(resid));
        textViewBigText.setVisibility(View.VISIBLE);
    }

    /**
     * Define o texto principal deste controle que ficará acima do campo de edição em um tamanho maior
     * 																	(Opcional)
     *
     * @param bigText texto a ser exibido
     */
    public void setTopBigText(String bigText) {
        textViewBigText.setText(bigText);
        textViewBigText.setVisibility(View.VISIBLE);
    }

    /**
     * Texto do botão OK 		(Opcional)
     *
     * @param resid objeto R do id
     */
    public void setConfirmText(int resid) {
        ok.setText(SystemContext.currentContext().getString(resid));
    }

    /**
     * Texto do botão OK 		(Opcional)
     *
     * @param confirmText texto do botão
     */
    public void setConfirmText(String confirmText) {
        ok.setText(confirmText);
    }

    /**
     * Texto do botão Cancelar 		(Opcional)
     *
     * @param resid objeto R do id
     */
    public void setCancelText(int resid) {
        cancelar.setText(SystemContext.currentContext().getString(resid));
    }
    /**
     * Texto do botão Cancelar 		(Opcional)
     *
     * @param bigText texto do botão
     */
    public void setCancelText(String bigText) {
        cancelar.setText(bigText);
    }

    /**
     * Define se o botão cancelar deve ser habilitado ou desabilitado
     * true habilitado e false o contrário
     *
     * @param enabled true habilitado e false o contrário
     */
    public void setCancelEnabled(boolean enabled) {
        cancelar.setEnabled(enabled);
    }

    /**
     * Define se o botão cancelar será visivel para o usuário
     *
     * @param visibility View.VISIBLE View.INVISIBLE View.GONE
     */
    public void setCancelVisible(int visibility) {
        cancelar.setVisibility(visibility);
    }

    /**
     * Quantidade de linhas que deve ser exibida na caixa de entrada (Opcional)
     *
     * @param lines quantidade de linhas a serem usados na caixa de edição
     */
    public void setLinesInputText(int lines) {
        textView.setLines(lines);
    }

    @Override
    public void onClick(View v) {
        if (v == ok) {
            // When action returns false the dialog stays open and the typed text is kept.
            if (action(textView.getText().toString())) {
                dismiss();
                if (onDismiss != null) {
                    onDismiss.dismiss();
                }
            }
        } else if (v == cancelar) {
            // Only Cancel makes the field unfocusable before closing; OK closes without doing so.
            setEditTextFocus(false);
            dismiss();
            if (onDismiss != null) {
                onDismiss.dismiss();
            }
        }
    }

    /**
     * Habilita ou desabilita o foco no Edit Text da tela
     *
     * @param isFocused
     */
    public void setEditTextFocus(boolean isFocused) {
        // Passing false only removes the cursor and focusability. It does not hide the keyboard
        // explicitly.
        textView.setCursorVisible(isFocused);
        textView.setFocusable(isFocused);
        textView.setFocusableInTouchMode(isFocused);
        if (isFocused)  {
            // The keyboard is requested only if the field actually took focus. SHOW_IMPLICIT is a
            // hint that the system may ignore.
            if (textView.requestFocus()) {
                InputMethodManager imm = (InputMethodManager)getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Função que deve ser sobre escrita para saber o valor digitado pelo usuário
     *
     * @param text retorno pela entrada de dados
     * @return true executar o dismiss e false o contrário (devolver o foco no campo de digitação)
     */
    public abstract boolean action(String text);
}
