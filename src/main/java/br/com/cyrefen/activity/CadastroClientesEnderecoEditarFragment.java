/*
 * Builds the editable form for a single client address inside CadastroClientesEnderecoActivity and
 * gives that activity access to its widgets. onAttach stores the host activity. onCreate registers
 * an event object whose getters return this fragment's widget fields. onCreateView inflates the
 * layout, attaches the input masks and the UF listener, and then asks the activity to fill the
 * form from its current record. The activity reads and writes the form only through those getters,
 * which return null until onCreateView has run.
 */
package br.com.cyrefen.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.utils.ListAdapterValues;
import br.com.cyrefen.utils.Mask;

public class CadastroClientesEnderecoEditarFragment extends Fragment {
	
	/**
	 * The view is inflated once and kept, and later onCreateView calls return this same view. That
	 * keeps the widgets handed out by the event getters identical to the ones on screen.
	 */
	private View viewTabEndereco;
	private Context context;
	private Handler handler;
	private DataBaseManager db;
	private EditText editTextNumero;
	private EditText editTextNomeContato;
	private EditText editTextFoneDoContato;
	private EditText editTextFaxDoContato;
	private EditText editTextEndereco;
	private EditText editTextEmailDoContato;
	private EditText editTextComplemento;
	private EditText editTextCep;
	private EditText editTextCelDoContato;
	private EditText editTextBairro;
	private Spinner spinnerUF;
	private Spinner spinnerCidade;
	private RadioButton radioButtonEnderecoOutroEntrega;
	private RadioButton radioButtonEnderecoOutroCorrespondencia; 
	private RadioButton radioButtonEnderecoOutroCobranca;
	private CheckBox checkBoxAtivo;	
	
	/**
	 * Set in onAttach. Android calls onAttach before onCreate, so the event registration in
	 * onCreate can already use it.
	 */
	private CadastroClientesEnderecoActivity cadastroClientesEnderecoActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Getters are registered instead of widget references because the widgets do not exist
		// yet. Each getter reads its field when it is called, so it returns null before
		// onCreateView and the real widget afterwards.
		cadastroClientesEnderecoActivity.setCadastroClientesEnderecoEditarFragmentEvent(new CadastroClientesEnderecoActivity.CadastroClientesEnderecoEditarFragmentEvent() {
			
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
			public EditText getEditTextNomeContato() {
				return editTextNomeContato;
			}
			
			@Override
			public EditText getEditTextFoneDoContato() {
				return editTextFoneDoContato;
			}
			
			@Override
			public EditText getEditTextFaxDoContato() {
				return editTextFaxDoContato;
			}
			
			@Override
			public EditText getEditTextEndereco() {
				return editTextEndereco;
			}

			@Override
			public EditText getEditTextEmailDoContato() {
				return editTextEmailDoContato;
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
			public EditText getEditTextCelDoContato() {
				return editTextCelDoContato;
			}
			
			@Override
			public EditText getEditTextBairro() {
				return editTextBairro;
			}
			
			@Override
			public RadioButton getRadioButtonEnderecoOutroEntrega() {
				return radioButtonEnderecoOutroEntrega;
			}
			
			@Override
			public RadioButton getRadioButtonEnderecoOutroCorrespondencia() {
				return radioButtonEnderecoOutroCorrespondencia;
			}
			
			@Override
			public RadioButton getRadioButtonEnderecoOutroCobranca() {
				return radioButtonEnderecoOutroCobranca;
			}
			
			@Override
			public CheckBox getCheckBoxAtivo() {
				return checkBoxAtivo;
			}
			
		});
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (viewTabEndereco != null) {
			return viewTabEndereco;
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
		
		// Inflated with a null parent, so the view is attached only by the caller that receives
		// the return value.
		viewTabEndereco = View.inflate(context, R.layout.cadastro_clientes_endereco_outros, null);
		
		checkBoxAtivo = (CheckBox) viewTabEndereco.findViewById(R.id.checkBoxAtivo);
		
        // The pattern string goes to Mask. insertMask returns the TextWatcher bound to this CEP
        // field, which then reformats the text as it changes.
        Mask insertCep = new Mask("##.###-###");
		editTextCep = (EditText) viewTabEndereco.findViewById(R.id.editTextCep);
		editTextCep.addTextChangedListener(insertCep.insertMask(editTextCep));
		
		editTextEndereco = (EditText) viewTabEndereco.findViewById(R.id.editTextEndereco);
		editTextNumero = (EditText) viewTabEndereco.findViewById(R.id.editTextNumero);
		editTextComplemento = (EditText) viewTabEndereco.findViewById(R.id.editTextComplemento);
		editTextBairro = (EditText) viewTabEndereco.findViewById(R.id.editTextBairro);

		spinnerCidade = (Spinner) viewTabEndereco.findViewById(R.id.spinnerCidade);
		// The city spinner starts disabled, and no code in this fragment enables it again.
		spinnerCidade.setEnabled(false);
		
		spinnerUF = (Spinner) viewTabEndereco.findViewById(R.id.spinnerUF);
		ListAdapterValues adapterUf = cadastroClientesEnderecoActivity.getListAdapterValuesUF();
		spinnerUF.setAdapter(adapterUf);
		spinnerUF.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				
				// Reacts only while the activity's bundle flag "selecionando" is true. Otherwise a
				// UF change leaves the city spinner as it is.
				if (cadastroClientesEnderecoActivity.getBundleValores().getBoolean("selecionando")) {
					String item = parent.getItemAtPosition(pos).toString();
					ListAdapterValues adapterUf = cadastroClientesEnderecoActivity.getListAdapterValuesUF();
					if (!"".equals(item.trim()) && item != null && adapterUf != null) {
						
						// What reaches popularSpinnerCidade is the adapter key at the selected
						// position, not the text shown. For example, picking position 3 passes
						// getKey(3).
						Integer key = (Integer) adapterUf.getKey(pos);
						
						cadastroClientesEnderecoActivity.popularSpinnerCidade(key);
						
					}
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});

		editTextNomeContato = (EditText) viewTabEndereco.findViewById(R.id.editTextNomeContato);
		editTextEmailDoContato = (EditText) viewTabEndereco.findViewById(R.id.editTextEmailDoContato);
		editTextFoneDoContato = (EditText) viewTabEndereco.findViewById(R.id.editTextFoneDoContato);
		editTextFoneDoContato.addTextChangedListener(Utils.getPhoneMask(editTextFoneDoContato));
		editTextFaxDoContato = (EditText) viewTabEndereco.findViewById(R.id.editTextFaxDoContato);
		editTextFaxDoContato.addTextChangedListener(Utils.getPhoneMask(editTextFaxDoContato));
		editTextCelDoContato = (EditText) viewTabEndereco.findViewById(R.id.editTextCelDoContato);
		editTextCelDoContato.addTextChangedListener(Utils.getPhoneMask(editTextCelDoContato));
		
		radioButtonEnderecoOutroEntrega = (RadioButton) viewTabEndereco.findViewById(R.id.radioButtonEnderecoOutroEntrega);
		radioButtonEnderecoOutroCobranca = (RadioButton) viewTabEndereco.findViewById(R.id.radioButtonEnderecoOutroCobranca);
		radioButtonEnderecoOutroCorrespondencia = (RadioButton) viewTabEndereco.findViewById(R.id.radioButtonEnderecoOutroCorrespondencia);
		
		// Runs last so that every widget field above is assigned before the activity fills them
		// through the getters from its current record.
		cadastroClientesEnderecoActivity.visualizarRegistroTab2();
		
		return viewTabEndereco;
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		cadastroClientesEnderecoActivity = (CadastroClientesEnderecoActivity) activity;
		
	}
	
	
	
}
