/*
 * Shows a dialog that asks for a discount percentage and passes the parsed number to a callback
 * supplied by the caller. The constructor shows the dialog itself, so creating it is enough to
 * display it. The layout and button listener are set up in onCreate when the dialog is first
 * shown. Pressing Aplicar parses the field and then dismisses the dialog.
 */
package br.com.cyrefen.sistema;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.cyrefen.R;

public class DescontoPercentualDialog extends Dialog {
    private Button buttonAplicar;
    private EditText editTextPercentual;
    private DescontoPercentualCallback descontoPercentualCallback = null;

    public DescontoPercentualDialog(Context context, DescontoPercentualCallback descontoPercentualCallback) {
        super(context);
        this.setTitle("Percentual de desconto");
        this.descontoPercentualCallback = descontoPercentualCallback;
        // The callback is stored before show(), so it is already set when onCreate wires the
        // button.
        this.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.desconto_percentual_dialog);

        buttonAplicar = (Button) findViewById(R.id.buttonAplicar);
        editTextPercentual = (EditText) findViewById(R.id.editTextPercentual);

        buttonAplicar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aplicarDesconto();
                // The dialog is dismissed even when parsing failed and no callback ran.
                DescontoPercentualDialog.this.dismiss();
            }
        });
    }

    public interface DescontoPercentualCallback {
        public void execute(Double percentual);
    }

    void aplicarDesconto() {
        String percentualString = editTextPercentual.getText().toString();

        if (percentualString.isEmpty()) {
            // An empty field counts as 0, so the callback still fires with 0.0.
            percentualString = "0";
        }
        double percentual;
        try {
            // Commas become dots, so "12,5" yields 12.5. No range check follows, so negative
            // values or values above 100 reach the callback unchanged.
            percentual = Double.parseDouble(percentualString.replace(',', '.'));
        } catch (NumberFormatException e) {
            // Text that cannot be parsed, such as "abc", returns without calling the callback.
            return;
        }
        // The callback given to the constructor must be non-null when this line runs.
        descontoPercentualCallback.execute(percentual);
    }

}
