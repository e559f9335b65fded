/*
 * Asks for a minimum and a maximum price and passes them to the subclass's localizar when OK is
 * pressed. The constructor builds the view, fills each field with its given bound when that bound
 * is above 0, and wires both buttons to onClick. On OK the typed values replace the stored bounds.
 * A minimum above the maximum shows a warning toast and keeps the dialog open; otherwise localizar
 * runs and the dialog closes. The cancel button only closes it.
 */
package br.com.cyrefen.operacional;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.utils.UtilsValues;

public abstract class PedidoCatalogoProdutosLocalizarPorValorMinMaxDialog extends Dialog implements View.OnClickListener{
	public static final String TAG = "PeCaPrLoValMinMaxDialog";
	private Context context;
	private EditText editTextValorMin;
	private EditText editTextValorMax;
	/**
	 * A bound of 0 means no limit. These start at 0, not at the constructor arguments, which only
	 * fill the fields.
	 */
	private double mnmin = 0;
	private double mnmax = 0;

	public PedidoCatalogoProdutosLocalizarPorValorMinMaxDialog(Context context,
			double mnmin, double mnmax) {
		super(context);
		setTitle("Pesquisar por preço:");
		this.context = context;
		setContentView(R.layout.pedido_catalogo_produtos_localizar_por_valor_min_max);
		editTextValorMin = findViewById(R.id.editTextValorMin);
		editTextValorMax = findViewById(R.id.editTextValorMax);

		editTextValorMin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		editTextValorMax.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		Button buttonOkMinMax = findViewById(R.id.buttonOkMinMax);
		buttonOkMinMax.setOnClickListener(this);
		// The same variable is reused for the cancel button; onClick tells the two buttons apart
		// by view id.
		buttonOkMinMax = findViewById(R.id.buttonCancelarMinMax);
		buttonOkMinMax.setOnClickListener(this);
		
		if(mnmax > 0){
			editTextValorMax.setText(String.valueOf(mnmax));
		}

		if(mnmin > 0){
			editTextValorMin.setText(String.valueOf(mnmin));
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.buttonOkMinMax){
			String value = editTextValorMin.getText().toString().trim();

			// A blank field leaves its bound at 0, no bound: the fields open with the given
			// bounds, so a blank one was cleared.
			if(!"".equals(value)){
				mnmin = UtilsValues.getDoubleValue(value);
			}

			value = editTextValorMax.getText().toString().trim();

			if(!"".equals(value)){
				mnmax = UtilsValues.getDoubleValue(value);
			}

			// Example: min 10 with max 5 shows the warning, while min 5 with max 10 calls
			// localizar(5.0, 10.0).
			if(mnmin > mnmax && !"".equals(value) && !"".equals(value)){
				alert();
			}else{
				localizar(mnmin, mnmax);
				dismiss();
			}
		}else{
			dismiss();
		}

	}

	public abstract void localizar(double mnmin, double mnmax);

	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		super.onBackPressed();

		dismiss();
	}

	private void alert(){
		Utils.toastDC(context, "O valor minimo não pode ser maior que o valor máximo", Toast.LENGTH_SHORT).show();
	}
}
