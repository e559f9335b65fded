/*
 * A text input dialog that subclasses complete by implementing action, which receives the typed
 * text when OK is pressed, after which the dialog closes. Cancel takes focus away from the field
 * and closes without calling action. Given initial text is selected on focus, so typing replaces
 * it.
 */
package br.com.cyrefen.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.cyrefen.R;

@Deprecated
public abstract class PopupInputText extends Dialog implements
		View.OnClickListener {

	private EditText textView;
	private Button cancelar;
	private Button ok;

	public abstract void action(String textoDigitado);

	public abstract void dimiss();

	public PopupInputText(Context context, String title) {
		super(context);
		init(context, title, null);
	}

	public PopupInputText(Context context, String title, String contentEditText) {
		super(context);
		init(context, title, contentEditText);

	}

	public void init(Context context, String title, String contentEditText) {
		setContentView(R.layout.popup_input_text);
		this.setTitle(title);
		textView = (EditText) findViewById(R.id.editTextInput);

		cancelar = (Button) findViewById(R.id.buttonLocalizarClienteCancelar);
		cancelar.setOnClickListener(this);

		ok = (Button) findViewById(R.id.buttonLocalizarClienteOK);
		ok.setOnClickListener(this);

		if (contentEditText != null) {
			textView.setText(contentEditText);
			textView.setSelectAllOnFocus(true);
		}
		// The field takes focus on open so it is ready for typing. Passing false also hides its
		// cursor and stops it from being focused.
		this.setEditTextFocus(true);
	}

	@Override
	public void onClick(View v) {
		if (v == ok) {
			action(textView.getText().toString());
			this.dismiss();
		} else if (v == cancelar) {
			setEditTextFocus(false);
			this.dismiss();
		}
	}

	public void setEditTextFocus(boolean isFocused) {
		textView.setCursorVisible(isFocused);
		textView.setFocusable(isFocused);
		textView.setFocusableInTouchMode(isFocused);
		if (isFocused) {
			textView.requestFocus();
		}

	}

}
