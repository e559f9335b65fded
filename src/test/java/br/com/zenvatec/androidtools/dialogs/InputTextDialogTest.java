/*
 * Checks that the library's generated R numbers equal the app's for the dialog layout and input
 * id. Then it shows an InputTextDialog with a starting text, edits that text and presses OK. The
 * overridden action must receive the new text, and after it returns true the dialog is no longer
 * showing.
 */
package br.com.zenvatec.androidtools.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import br.com.zenvatec.androidtools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTextDialogTest {

    @Test
    public void abrePelosNumerosDoRDaBiblioteca() {
        // Both R classes must give the same numbers; the dialog is then searched with the
        // library's ids.
        assertEquals(br.com.cyrefen.R.layout.input_text_dialog, R.layout.input_text_dialog);
        assertEquals(br.com.cyrefen.R.id.editTextInput, R.id.editTextInput);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous subclass write the typed text back, since it can
        // only capture final locals.
        final String[] digitado = new String[1];
        InputTextDialog dialog = new InputTextDialog(activity, "Quantidade", "12") {
            @Override
            public boolean action(String text) {
                digitado[0] = text;
                return true;
            }
        };
        dialog.show();
        EditText editText = (EditText) dialog.findViewById(R.id.editTextInput);
        assertEquals("12", editText.getText().toString());
        editText.setText("15");
        dialog.findViewById(R.id.buttonLocalizarClienteOK).performClick();
        assertEquals("15", digitado[0]);
        assertFalse(dialog.isShowing());
        // The library's cancelar string must resolve to a non-empty text in the app.
        assertTrue(activity.getString(R.string.cancelar).length() > 0);
    }
}
