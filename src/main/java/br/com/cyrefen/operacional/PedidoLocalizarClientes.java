/*
 * Collects client search criteria (state, city, district, street, name or tax number, client id)
 * in a dialog, keeps them in a static map and turns them into an SQL WHERE fragment. The
 * constructor loads the states into the UF spinner, then restores any criteria an earlier dialog
 * left in the map. Picking a state fills the city spinner from the database. OK copies the fields
 * into the map and calls the subclass's localizarClientes, and Cancel calls cancelar.
 * getFiltroCliente is static and builds the condition from the map; cleanFiltro drops the stored
 * criteria.
 */
package br.com.cyrefen.operacional;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.Cidade;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.Estado;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.Utils;
import br.com.cyrefen.utils.Mask;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PedidoLocalizarClientes extends Dialog implements View.OnClickListener{
	public static final String TAG = "PedidoLocalizarClientes";
	private Button buttonLocalizarClienteOK;
	private Button buttonLocalizarClienteCancelar;
	private Button buttonLocalizarClienteLimparCampos;
	private Spinner spinnerLocalizarClienteUf;
	private Spinner spinnerLocalizarClienteCidade;
	private EditText editTextLocalizarClienteBairro;
	private EditText editTextLocalizarClienteRua;
	private EditText editTextLocalizarClienteRazaoSocialFantasia;
	private EditText editTextIdCliente;
	/**
	 * False while saved criteria are being restored, so the UF listener does not reload the cities
	 * and lose the restored city choice.
	 */
	private boolean selecionando = true;
	/**
	 * Static, so the criteria outlive this dialog and are shown again the next time one opens,
	 * until cleanFiltro clears them.
	 */
	private static Map<String, Object> filtro;
	private DataBaseManager db;
	private Handler handler = new Handler();
	private Context context;

	private ArrayList<CharSequence> uf;

	/**
	 * Maps the spinner position followed by the state label to the state code; for example, a
	 * state listed second with label X gets the key "2X". Position 0 is the blank entry and has no
	 * key.
	 */
	private HashMap<String, Integer> ufCodigo;

	/**
	 * Uses the same keys as ufCodigo, but for cities. popularSpinnerCidade rebuilds it, and it
	 * stays null until a state has been chosen or restored.
	 */
	private HashMap<String, Integer> cidadeCodigo;


	public PedidoLocalizarClientes(final Context context, DataBaseManager db) {
		super(context);
		this.setContentView(R.layout.pedido_localizar_cliente); 
		this.setTitle("Localizar Clientes");
		this.context = context;
		this.db = db;

		uf = new ArrayList<CharSequence>();
		SQLiteDatabase sql = null;
		Cursor cursor = null;

		ufCodigo = new HashMap<String, Integer>();

		// Starts at 1 because the blank entry takes position 0, so each key's number matches the
		// position the listener later receives.
		int forAuxiliarUf = 1;

		sql = this.db.getReadableDatabase();
		sql.beginTransaction();
		cursor = sql.query(Estado.TABELA, new String[] { Estado.CODIGO, Estado.ID}, null, null, null, null, Estado.ID);

		if (cursor.getCount()!=0) {
			cursor.moveToFirst();
			// The blank entry is added only when some state exists, and it lets the user search
			// without a state.
			uf.add("  ");
			do{
				String label = cursor.getString(1);
				// A null label is skipped without advancing the counter, which keeps the counter
				// and the spinner position aligned.
				if(label != null){
					uf.add(label);
					ufCodigo.put(forAuxiliarUf+label, cursor.getInt(0));
					forAuxiliarUf++;
				}
			}while(cursor.moveToNext());

		}
		this.db.closeCursor(cursor);
		sql.setTransactionSuccessful();
		this.db.endTransaction(sql);

		spinnerLocalizarClienteUf = (Spinner) findViewById(R.id.spinnerLocalizarClienteUf); 
		spinnerLocalizarClienteUf.setAdapter(new ArrayAdapter<CharSequence>(this.context, android.R.layout.simple_spinner_item, uf));
		spinnerLocalizarClienteUf.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Log.v(TAG, "Clicou spinner uf na posição "+pos+".");

				if(selecionando){
					String str = parent.getItemAtPosition(pos).toString();
					// The blank entry has no code and is ignored, so the city list stays as it
					// was.
					if(!"  ".equals(str) && str != null){
						// Builds the same position-plus-label key that was used when the list was
						// filled.
						int codEstado = ufCodigo.get(pos+""+str);
						popularSpinnerCidade(codEstado);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spinnerLocalizarClienteCidade = (Spinner) findViewById(R.id.spinnerLocalizarClienteCidade);

		editTextLocalizarClienteBairro = (EditText) findViewById(R.id.editTextLocalizarClienteBairro);

		editTextLocalizarClienteRua = (EditText) findViewById(R.id.editTextLocalizarClienteRua);

		editTextLocalizarClienteRazaoSocialFantasia = (EditText) findViewById(R.id.editTextLocalizarClienteRazaoSocialFantasia);

		editTextIdCliente = (EditText) findViewById(R.id.editTextIdCliente);

		buttonLocalizarClienteOK = (Button) findViewById(R.id.buttonLocalizarClienteOK);
		buttonLocalizarClienteOK.setOnClickListener(this);

		buttonLocalizarClienteCancelar = (Button) findViewById(R.id.buttonLocalizarClienteCancelar);
		buttonLocalizarClienteCancelar.setOnClickListener(this);

		buttonLocalizarClienteLimparCampos = (Button) findViewById(R.id.buttonLocalizarClienteLimparCampos);
		buttonLocalizarClienteLimparCampos.setOnClickListener(this);

		// The first dialog, or the first one after cleanFiltro, starts with an empty map;
		// otherwise each stored value is written back into its field.
		if(filtro == null){
			filtro = new HashMap<String, Object>();
		}else{
			if(filtro.containsKey(Endereco.CDESTADO)){
				int codEstado = (Integer)filtro.get(Endereco.CDESTADO);
				// With this flag false, the UF listener ignores the programmatic selection, and
				// the cities are filled directly here so that the saved city can be selected
				// below.
				selecionando = false;
				Utils.getSetSelectionSpinner(spinnerLocalizarClienteUf, ufCodigo, codEstado);
				popularSpinnerCidade(codEstado);
				// Sets the flag back on a background thread after one second, so that later state
				// picks by the user reload the cities again.
				new NaoCarregarListaTemp().start();
			}

			if(filtro.containsKey(Endereco.CDCIDADE)){
				int codCidade= (Integer)filtro.get(Endereco.CDCIDADE);
				Utils.getSetSelectionSpinner(spinnerLocalizarClienteCidade, cidadeCodigo, codCidade);
			}
			
			if(filtro.containsKey(Endereco.NMENDERECO)){
				String nomeRua = (String)filtro.get(Endereco.NMENDERECO);
				editTextLocalizarClienteRua.setText(nomeRua);
			}

			if(filtro.containsKey(Endereco.NMBAIRRO)){
				String nomeBairro = (String)filtro.get(Endereco.NMBAIRRO);
				editTextLocalizarClienteBairro.setText(nomeBairro);
			}

			if(filtro.containsKey(Cliente.NMRAZAO)){
				String razaoSocial = (String)filtro.get(Cliente.NMRAZAO);
				editTextLocalizarClienteRazaoSocialFantasia.setText(razaoSocial);
			}

			if(filtro.containsKey(Cliente.IDCLIENTE)){
				String clienteId = (String)filtro.get(Cliente.IDCLIENTE);
				editTextIdCliente.setText(clienteId);
			}
		}

		// Runs after 300 ms so the dialog is on screen before focus and the keyboard are
		// requested.
		handler.postDelayed(new Thread() {
			@Override
			public void run() {
				editTextLocalizarClienteRazaoSocialFantasia.requestFocus();
				Utils.openKeyboard(context);
			}
		}, 300);
	}

	/**
	 * Creates the map on demand, so callers never get null and can add criteria before any dialog
	 * opens.
	 */
	public static Map<String, Object> getFiltro(){
		if(filtro == null){
			filtro = new HashMap<String, Object>();
		}

		return filtro;
	}

	public static void cleanFiltro(){
		filtro = null;
	}

	@Override
	public void onClick(final View v) {
		if(v == buttonLocalizarClienteOK){

			// -1 is taken as no selection, which removes the criterion instead of keeping an old
			// value.
			int codUf = Utils.getCodItemSpinnerSelected(spinnerLocalizarClienteUf, ufCodigo);
			if(codUf != -1){
				filtro.put(Endereco.CDESTADO, codUf);
			}else{
				filtro.remove(Endereco.CDESTADO);
			}

			final int codCidade = Utils.getCodItemSpinnerSelected(spinnerLocalizarClienteCidade, cidadeCodigo);
			if(codCidade != -1){
				filtro.put(Endereco.CDCIDADE, codCidade);
			}else{
				filtro.remove(Endereco.CDCIDADE);
			}

			// Empty text removes the key, so getFiltroCliente adds no clause for that field.
			String value = editTextLocalizarClienteBairro.getText().toString();
			if(value != null && !value.isEmpty()){
				filtro.put(Endereco.NMBAIRRO, value);
			}else{
				filtro.remove(Endereco.NMBAIRRO);
			}

			value = editTextLocalizarClienteRua.getText().toString();
			if(value != null && !value.isEmpty()){
				filtro.put(Endereco.NMENDERECO, value);
			}else{
				filtro.remove(Endereco.NMENDERECO);
			}

			value = editTextLocalizarClienteRazaoSocialFantasia.getText().toString();
			if(value != null && !value.isEmpty()){
				filtro.put(Cliente.NMRAZAO, value);
			}else{
				filtro.remove(Cliente.NMRAZAO);
			}

			value = editTextIdCliente.getText().toString();
			if(value != null && !value.isEmpty()){
				filtro.put(Cliente.IDCLIENTE, value);
			}else{
				filtro.remove(Cliente.IDCLIENTE);
			}

			// The map is filled before localizarClientes runs, so the subclass can read it through
			// getFiltroCliente.
			localizarClientes();
			dismiss();

			handler.postDelayed(new Thread() {
				@Override
				public void run() {
					Utils.closeKeyboard(context);
				}
			}, 300);
		}else if(v == buttonLocalizarClienteLimparCampos){
			Log.v(HisClienteActivity.TAG, "Clicou no botão limpar campos.");
			// This only resets the widgets; the stored map keeps its values until OK is pressed.
			spinnerLocalizarClienteUf.setSelection(0);
			spinnerLocalizarClienteCidade.setSelection(0);
			editTextLocalizarClienteRazaoSocialFantasia.setText("");
			editTextIdCliente.setText("");
			editTextLocalizarClienteRua.setText("");
			editTextLocalizarClienteBairro.setText("");
		}else{
			cancelar();
			dismiss();

			handler.postDelayed(new Thread() {
				@Override
				public void run() {
					Utils.closeKeyboard(context);
				}
			}, 300);
		}
	}

	/**
	 * Waits one second, then lets the UF listener reload the cities again.
	 */
	public class NaoCarregarListaTemp extends Thread{
		@Override
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			selecionando = true;
		}
	}

	private void popularSpinnerCidade(int codEstado){
		cidadeCodigo = new HashMap<String, Integer>();

		List<CharSequence> cidade = new ArrayList<CharSequence>();
		SQLiteDatabase sql = null;
		Cursor cursor = null;

		int forAuxiliarCidade = 1;

		try {
			sql = this.db.getReadableDatabase();

			sql.beginTransaction();
			// ORDER BY "2" sorts by the second selected column, the city name.
			cursor = sql.query(Cidade.TABELA, new String[] { Cidade.CODIGO, Cidade.NOME}, Cidade.CODIGO_ESTADO+"="+String.valueOf(codEstado), null, null, null, "2");
			sql.setTransactionSuccessful();
			if (cursor.getCount()!=0) {
				cursor.moveToFirst();
				cidade.add(" ");
				do{
					String label = cursor.getString(1);
					if(label != null){
						cidade.add(label);
						cidadeCodigo.put(forAuxiliarCidade+label, cursor.getInt(0));
						forAuxiliarCidade++;
					}
				}while(cursor.moveToNext());
			}else{
				spinnerLocalizarClienteCidade.setEnabled(false);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally{
			this.db.closeCursor(cursor);
			this.db.endTransaction(sql);
		}
		ArrayAdapter<CharSequence> arr = new ArrayAdapter<CharSequence>(this.context, android.R.layout.simple_spinner_item, cidade);
		spinnerLocalizarClienteCidade.setAdapter(arr);
		// An empty result or a failed query leaves the list empty and the spinner disabled.
		spinnerLocalizarClienteCidade.setEnabled(!cidade.isEmpty());

	}

	/**
	 * Returns null when there is no map or the map holds no criteria. Otherwise it joins the
	 * clauses with AND, and they refer to the aliases END and CLI, which the caller's query must
	 * define. Example: state 35 plus district "Centro" gives " END.<state col>=35 AND
	 * Upper(END.<district col>) like Upper('%Centro%')".
	 */
	public static String getFiltroCliente(){
		String where = null;

		if(filtro != null){
			int codEstado = 0;
			int codCidade = 0;
			String nomeBairro = "";
			String nomeRua = "";
			String razaoSocial = "";
			String clienteId = "";

			if(filtro.containsKey(Endereco.CDESTADO)){
				codEstado = (Integer)filtro.get(Endereco.CDESTADO);
				where = " END." + Endereco.CDESTADO + "="+String.valueOf(codEstado);
			}

			if(filtro.containsKey(Endereco.CDCIDADE)){
				codCidade = (Integer)filtro.get(Endereco.CDCIDADE);
				where = (where != null ? where + " AND" : ""); 
				where += " END." + Endereco.CDCIDADE + "="+String.valueOf(codCidade);
			}

			if(filtro.containsKey(Endereco.NMBAIRRO)){
				// Single quotes are doubled so that text such as "D'Ávila" stays inside the SQL
				// string literal.
				nomeBairro = ((String)filtro.get(Endereco.NMBAIRRO)).replace("'", "''");
				where = (where != null ? where + " AND" : ""); 
				where += " Upper(END." + Endereco.NMBAIRRO + ") like Upper('%"+nomeBairro+"%')";
			}

			if(filtro.containsKey(Endereco.NMENDERECO)){
				nomeRua = ((String)filtro.get(Endereco.NMENDERECO)).replace("'", "''");
				where = (where != null ? where + " AND" : "");
				where += " Upper(END." + Endereco.NMENDERECO + ") like Upper('%"+nomeRua+"%')";
			}

			if(filtro.containsKey(Cliente.NMRAZAO)){
				razaoSocial = (String)filtro.get(Cliente.NMRAZAO);
				where = (where != null ? where + " AND" : "");
				//Verificação para ver se é cpf ou cnpj!!!
				if (UtilsValues.isInteger(razaoSocial)) {
					// An entry of digits only gets the CPF mask when it has 11 characters and the
					// CNPJ mask when it has 12 to 14, so the LIKE compares against the formatted
					// number. Other lengths are searched as typed.
					int x = razaoSocial.length();
					if ((x > 11) && (x<15)){
						Mask cnpj = new Mask("##.###.###/####-##");
						razaoSocial = cnpj.getValueMaskFormat(razaoSocial);
					}
					if (x == 11){
						Mask cpf = new Mask("###.###.###-##");
						razaoSocial = cpf.getValueMaskFormat(razaoSocial);
					}
				}
				// The same text is then matched against the company name, the trade name and the
				// tax number. The ORs are wrapped in parentheses so they do not break the AND
				// chain.
				razaoSocial = razaoSocial.replace("'", "''");
				where += " (Upper(CLI." + Cliente.NMRAZAO + ") like Upper('%"+razaoSocial+"%')";
				where += " OR Upper(CLI." + Cliente.IDFANTASIA + ") like Upper('%"+razaoSocial+"%')";
				where += " OR Upper(CLI." + Cliente.IDCPFCNPJ + ") like Upper('%"+razaoSocial+"%'))";
			}

			if(filtro.containsKey(Cliente.IDCLIENTE)){
				clienteId = ((String)filtro.get(Cliente.IDCLIENTE)).replace("'", "''");
				where = (where != null ? where + " AND" : "");
				where += " Upper(CLI." + Cliente.IDCLIENTE + ") like Upper('%"+clienteId+"%')";
			}
		}

		return where;
	}

	/**
	 * Called after OK has stored the criteria in the map.
	 */
	public abstract void localizarClientes();

	/**
	 * Called when the cancel button closes the dialog; the map is left unchanged.
	 */
	public abstract void cancelar();
}
