/*
 * Abstract dialog that shows a list of text labels and reports the chosen one to a subclass.
 * setListItens fills the list from a label-to-code map and records which code sits at each row. A
 * row click passes that code, the row index and the row text to onClickItem, whose result decides
 * whether the dialog closes. The cancel button runs an optional OnCancel callback and then closes
 * the dialog.
 */
package br.com.cyrefen.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import br.com.cyrefen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public abstract class SelecionaItemComboboxDialog extends Dialog implements View.OnClickListener {

	public static final String TAG = "SelecionaItemComboboxDialog";
	private ListView spinnerDialog;
	private Button buttonCancelar;
	private Context context;
	/**
	 * Maps each row index to its item code and is rebuilt on every setListItens call; row clicks
	 * read it, so setListItens must run before the list is shown.
	 */
	private Map<Integer, Integer> poscditemItem = null;
	private OnCancel onCancel;

	public interface OnCancel {
		void onCancel();
	}

	public SelecionaItemComboboxDialog(Context context, String titulo) {
		super(context);
		init(context, titulo, true);
	}

	public SelecionaItemComboboxDialog(Context context, String titulo,
			boolean cancelar) {
		super(context);
		init(context, titulo, cancelar);
	}

	private void init(Context context, String titulo, boolean cancelar) {
		setContentView(R.layout.pedido_catalogo_subtabelapreco_dialog);
		setTitle(titulo);

		this.context = context;
		spinnerDialog = (ListView) findViewById(R.id.spinnerDialog);
		spinnerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String mensagemLida = null;
				if (view != null && view instanceof TextView) {
					mensagemLida = ((TextView) view).getText().toString();
				}

				// Example: with labels iterated as "A"→7 then "B"→9, clicking row 1 calls
				// onClickItem(9, 1, "B"), and a true result closes the dialog.
				if (onClickItem(poscditemItem.get(position), position,
						mensagemLida)) {
					dismiss();
				}
			}
		});

		buttonCancelar = (Button) findViewById(R.id.buttonCancelar);
		buttonCancelar.setOnClickListener(this);
		// When cancelar is false the button stays visible but disabled, so it cannot be used to
		// close the dialog.
		buttonCancelar.setEnabled(cancelar);
	}

	public void setListItens(Map<String, Integer> cdItemAndItem) {
		setListItens(cdItemAndItem, null);
	}

	public void setListItens(Map<String, Integer> cdItemAndItem,
			AdapterColor posDestacar) {
		List<String> lista = new ArrayList<String>();
		poscditemItem = new HashMap<Integer, Integer>();
		int pos = 0;

		if (cdItemAndItem != null) {
			// Rows follow the map's own key iteration order, and pos keeps each row index aligned
			// with its code.
			for (String cdItem : cdItemAndItem.keySet()) {
				int item = cdItemAndItem.get(cdItem);
				lista.add(cdItem);
				poscditemItem.put(pos, item);
				pos++;
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_spinner_item, lista);
			if (posDestacar != null) {
				posDestacar.setAdapter(adapter);
				spinnerDialog.setAdapter(posDestacar);
			} else {
				spinnerDialog.setAdapter(adapter);
			}
		} else {
			// A null map leaves nothing to choose, so the list is disabled and the dialog is
			// dismissed.
			spinnerDialog.setEnabled(false);
			dismiss();
		}
	}

	public abstract boolean onClickItem(final int cditem, final int index,
			String chave);

	@Override
	public void onClick(View v) {
		if (v == buttonCancelar) {
			if (onCancel != null) {
				onCancel.onCancel();
			}

			dismiss();
		}
	}

	public void setOnCancel(OnCancel onCancel) {
		this.onCancel = onCancel;
	}
}
