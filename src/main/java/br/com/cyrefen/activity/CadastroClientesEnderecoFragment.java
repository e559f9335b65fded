/*
 * Builds the main address and contact tab of the client form in CadastroClientesActivity. onAttach
 * keeps the host activity and onCreate registers an event object whose getters expose this tab's
 * widgets. onCreateView inflates the layout once, then attaches the CEP and phone masks and the UF
 * listener. It then focuses the CEP field and, unless a new record is being added, asks the
 * activity to fill the tab from its current record. The getters return null until onCreateView has
 * run.
 */
package br.com.cyrefen.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.Mascara;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.utils.ListAdapterValues;

public class CadastroClientesEnderecoFragment extends Fragment {
	
	private Context context;
	private Handler handler;
	private DataBaseManager db;

	private EditText editTextNumero;
	private EditText textNomeContato;
	private EditText textFoneDoContato;
	private EditText textFaxDoContato;
	private EditText editTextEndereco;
	private EditText textEmailDoContato;
	private EditText editTextComplemento;
	private EditText editTextCep;
	private EditText textCelDoContato;
	private EditText editTextBairro;
	private Spinner spinnerCidade;
	private Spinner spinnerUF;

	/**
	 * Kept after the first inflation. Later calls then reuse the same widgets that the getters
	 * hand to the activity.
	 */
	private View viewTab;
	
	/**
	 * Assigned in onAttach, which Android runs before onCreate uses it to register the event
	 * object.
	 */
	private CadastroClientesActivity cadastroClientesActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cadastroClientesActivity.setCadastroClientesEnderecoFragmentEvent( new CadastroClientesActivity.CadastroClientesEnderecoFragmentEvent() {
			
			@Override
			public EditText getTextNomeContato() {
				return textNomeContato;
			}
			
			@Override
			public EditText getTextFoneDoContato() {
				return textFoneDoContato;
			}
			
			@Override
			public EditText getTextFaxDoContato() {
				return textFaxDoContato;
			}
			
			@Override
			public EditText getTextEmailDoContato() {
				return textEmailDoContato;
			}
			
			@Override
			public EditText getTextCelDoContato() {
				return textCelDoContato;
			}
			
			@Override
			public Spinner getSpinnerUF() {
				return spinnerUF;
			}
			
			@Override
			public Spinner getSpinnerCidade() {
				return spinnerCidade;
			}
			
			@Override
			public EditText getEditTextNumero() {
				return editTextNumero;
			}
			
			@Override
			public EditText getEditTextEndereco() {
				return editTextEndereco;
			}
			
			@Override
			public EditText getEditTextComplemento() {
				return editTextComplemento;
			}
			
			@Override
			public EditText getEditTextCep() {
				return editTextCep;
			}
			
			@Override
			public EditText getEditTextBairro() {
				return editTextBairro;
			}
			
		});
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (viewTab != null) {
			return viewTab;
		}

		if (db == null) {
			db = DataBaseManager.getDb();
		}
		if (handler == null) {
			handler = new Handler();
		}
		if (context == null) {
			context = container.getContext();
		}
		viewTab = View.inflate(context, R.layout.cadastro_clientes_endereco_principal, null);

		final Mascara cep = new Mascara("##.###-###");
		editTextCep = (EditText) viewTab.findViewById(R.id.editTextCep);
		// On every change, the whole CEP text is reformatted through Mascara, written back, and
		// the cursor is placed after the last character.
		editTextCep.addTextChangedListener(new TextWatcher() {

			// evita reentrada quando o próprio setText dispara o listener
			private boolean editando = false;

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!editando) {
					editando = true;

					String str = cep.getValueMaskFormat(s);

					editTextCep.setText(str);
					editTextCep.setSelection(str.length());
					
					// Flips the flag back to false once setText has finished, so the next user
					// edit is formatted again.
					editando = !editando;
				}
			}

		});

		editTextEndereco = (EditText) viewTab.findViewById(R.id.editTextEndereco);
		editTextNumero = (EditText) viewTab.findViewById(R.id.editTextNumero);
		editTextComplemento = (EditText) viewTab.findViewById(R.id.editTextComplemento);
		editTextBairro = (EditText) viewTab.findViewById(R.id.editTextBairro);

		spinnerCidade = (Spinner) viewTab.findViewById(R.id.spinnerCidade);
		spinnerCidade.setEnabled(false);
		
		spinnerUF = (Spinner) viewTab.findViewById(R.id.spinnerUF);

		// Declared final so the anonymous listener can read it. The same adapter supplies both the
		// UF items shown and the keys passed on.
		final ListAdapterValues adapterUf = cadastroClientesActivity.getListAdapterValuesUF();
		spinnerUF.setAdapter(adapterUf);
		spinnerUF.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				
				// Acts only while the activity's "selecionando" flag is true. When it is false, a
				// UF change does not reload cities.
				if (cadastroClientesActivity.getBundleValores().getBoolean("selecionando")) {
				
					String item = parent.getItemAtPosition(pos).toString();
					// Blank items are skipped. Otherwise the key at the same position, not the
					// text, is passed to popularSpinnerCidade.
					if (item != null && !item.trim().isEmpty() && adapterUf != null) {
						
						Integer key = (Integer) adapterUf.getKey(pos);
						cadastroClientesActivity.popularSpinnerCidade(key);
						
					}
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		textNomeContato = (EditText) viewTab.findViewById(R.id.editTextNomeContato);
		textEmailDoContato = (EditText) viewTab.findViewById(R.id.editTextEmailDoContato);
		
		textFoneDoContato = (EditText) viewTab.findViewById(R.id.editTextFoneDoContato);
		textFoneDoContato.addTextChangedListener(Utils.getPhoneMask(textFoneDoContato));

		textFaxDoContato = (EditText) viewTab.findViewById(R.id.editTextFaxDoContato);
		textFaxDoContato.addTextChangedListener(Utils.getPhoneMask(textFaxDoContato));
		
		textCelDoContato = (EditText) viewTab.findViewById(R.id.editTextCelDoContato);
		textCelDoContato.addTextChangedListener(Utils.getPhoneMask(textCelDoContato));

		// The soft keyboard is forced open only when the CEP field actually received focus.
		if (editTextCep.requestFocus()) {
			InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.toggleSoftInput(InputMethodManager.SHOW_FORCED , 1);
		}
		
		// 1 = inclusão de novo registro
		if (cadastroClientesActivity.getBundleValores().getInt("insertUpdateDelete") != 1) {
			// For an update or delete, the tab is filled from the activity's current record. For a
			// new record, the fields stay as inflated.
			cadastroClientesActivity.visualizarRegistroTab2();
		}
		
		return viewTab;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast throws ClassCastException if this fragment is hosted by any other activity.
		cadastroClientesActivity = (CadastroClientesActivity) activity;

	}

}
