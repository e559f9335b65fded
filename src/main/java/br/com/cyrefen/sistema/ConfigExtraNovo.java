/*
 * Shows and edits a set of extra system settings kept in two places: a key/value PersistMap and
 * the first row of the AdmData table. carregarDados fills the switches from both stores. The
 * logoff timeout and the default delivery days are edited through dialogs. Pressing back calls
 * salvarConfiguracoes, which writes the map entries and updates the table, and then reopens
 * ConfiguracoesSistemaActivity with the tab index that came in the intent. The carregandoDados
 * flag stops the stock-control listener from overriding the dependent switches while saved values
 * are being applied.
 */
package br.com.cyrefen.sistema;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.operacional.PalavrasChave2Dialog;
import br.com.cyrefen.utils.SpinnerLogoff;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dialogs.InputTextDialog;
import br.com.zenvatec.androidtools.utils.PersistMap;

public class ConfigExtraNovo extends Activity implements View.OnClickListener, SpinnerLogoff.numLogoffListener {	
	public static String TAG = "ConfigExtra";
	
	public static final int DIALOG_FRAGMENT = 1;
    private LinearLayout layoutLogoffUsuario, layoutDiasEntregaPadrao;
	private FragmentManager fragmentManager;
    private SpinnerLogoff dialogLogoff;
    private Switch checkboxCnpjObrigatorio, checkBoxTabelaPreco, checkBoxControlaEstoque, checkBoxOcultarProdutoSemEstoque, checkBoxBloquearVendaSemEstoque;	
    private Switch checkboxPalavrasChave;
    private Switch checkboxVincularTabPrecoQuantidade;
    private Switch checkboxFixarTabelaVenda;
    private Button buttonMenuPalavrasChave;
    private RelativeLayout layoutControlaEstoque;
    private RelativeLayout layoutTabelaPreco;
    private RelativeLayout layoutOcultarProdutoSemEstoque;
    private RelativeLayout layoutBloquearVendaSemEstoque;
	private DataBaseManager db;
	private PersistMap map;
    /**
     * Tab index read from the "OutrosFragment.fragmento" extra and sent back under the same key
     * when returning; it stays 0 when the extra is absent.
     */
    private int fragmento = 0;
	/**
	 * Position in the logoff spinner (0–10), not minutes; carregarDados and salvarConfiguracoes
	 * translate between the two.
	 */
	private int numLogoff = 0;
	/**
	 * Set only for the length of carregarDados, so programmatic setChecked calls do not trigger
	 * the stock-control cascade.
	 */
	private boolean carregandoDados = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = DataBaseManager.getDb();
		map = new PersistMap(db);
		// Puts the delivery days from the saved state back into the freshly built map, so a value
		// typed in the dialog survives recreation before it is saved; onSaveInstanceState writes
		// this key.
		if (savedInstanceState != null){
			if (savedInstanceState.containsKey(AdmData.NRDIASPRAZOENTREGAPADRAO)){
				map.put(AdmData.NRDIASPRAZOENTREGAPADRAO, savedInstanceState.getString(AdmData.NRDIASPRAZOENTREGAPADRAO));
			}
		}
		setContentView(R.layout.configuracoes_extras_novo);
		checkBoxTabelaPreco = (Switch) findViewById(R.id.checkBoxTabelaPreco);
		checkboxCnpjObrigatorio = (Switch) findViewById(R.id.checkboxCnpjObrigatorio);
		checkBoxControlaEstoque = (Switch) findViewById(R.id.checkBoxControlaEstoque);
		checkBoxOcultarProdutoSemEstoque = (Switch) findViewById(R.id.checkBoxOcultarProdutoSemEstoque);
		checkBoxBloquearVendaSemEstoque = (Switch) findViewById(R.id.checkBoxBloquearVendaSemEstoque);
		checkboxPalavrasChave = (Switch) findViewById(R.id.checkBoxPalavrasChave);
		checkboxVincularTabPrecoQuantidade = (Switch) findViewById(R.id.checkboxVincularTabPrecoQuantidade);
		checkboxFixarTabelaVenda = (Switch) findViewById(R.id.checkboxFixarTabelaVenda);
		buttonMenuPalavrasChave = (Button) findViewById(R.id.buttonMenuPalavrasChave);
		buttonMenuPalavrasChave.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				new PalavrasChave2Dialog(ConfigExtraNovo.this);
			}
		});
		// These clicks reach onClick, which acts only on the two layout ids; switch states are
		// only read when salvarConfiguracoes runs.
		checkboxCnpjObrigatorio.setOnClickListener(this);
		checkBoxTabelaPreco.setOnClickListener(this);
		checkBoxControlaEstoque.setOnClickListener(this);
		checkBoxOcultarProdutoSemEstoque.setOnClickListener(this);
		checkBoxBloquearVendaSemEstoque.setOnClickListener(this);
		checkboxPalavrasChave.setOnClickListener(this);
		checkboxVincularTabPrecoQuantidade.setOnClickListener(this);
		checkboxFixarTabelaVenda.setOnClickListener(this);
		
		checkboxPalavrasChave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Runs on every change, including during loading, so the keyword menu button
				// always follows the switch.
				buttonMenuPalavrasChave.setEnabled(isChecked);				
			}
		});
		
		checkBoxControlaEstoque.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ignores changes triggered while loading the saved value
				if (carregandoDados){
					return;
				}
				// A user toggle forces both dependent switches to the same state and enables them
				// only when stock control is on. For example, turning it off leaves both unchecked
				// and disabled, so they are saved as "2".
				checkBoxBloquearVendaSemEstoque.setChecked(isChecked);
				checkBoxBloquearVendaSemEstoque.setEnabled(isChecked);
				checkBoxOcultarProdutoSemEstoque.setChecked(isChecked);
				checkBoxOcultarProdutoSemEstoque.setEnabled(isChecked);
			}
		});
		layoutLogoffUsuario = (LinearLayout) findViewById(R.id.layoutLogoffUsuario);
		layoutLogoffUsuario.setOnClickListener(this);
		Bundle extras = getIntent().getExtras();
		if ((extras != null) && (extras.containsKey("OutrosFragment.fragmento"))){
			fragmento = extras.getInt("OutrosFragment.fragmento");			
		}
		layoutDiasEntregaPadrao = (LinearLayout) findViewById(R.id.layoutDiasEntregaPadrao);
		layoutDiasEntregaPadrao.setOnClickListener(this);
		
		// Called after all listeners are attached, with the flag guarding the stock-control
		// listener during loading.
		carregarDados();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.layoutLogoffUsuario:
			Log.v(TAG, "Clicou na opção logoff do usuário.");
			// Passes the current position so the dialog opens on it; the chosen value comes back
			// through onFinishSpinnerLogoff.
			fragmentManager = getFragmentManager();
			dialogLogoff = new SpinnerLogoff();
			dialogLogoff.setSpinnerLogoffNum(numLogoff);
			dialogLogoff.show(fragmentManager, "logoffUsuario");
			break;
		case R.id.layoutDiasEntregaPadrao:
			Log.v(TAG, "Clicou na opção dias para prazo de entrega padrão.");
			
			// Opens prefilled with the current map value and with numeric input; action stores the
			// text exactly as entered, so an empty entry is stored as an empty string.
			InputTextDialog dialogDiasEntregaPadrao = new InputTextDialog(this, "Prazo de entrega padrão", map.getValue(AdmData.NRDIASPRAZOENTREGAPADRAO), InputType.TYPE_CLASS_NUMBER){
				@Override
				public boolean action(String text){
					map.put(AdmData.NRDIASPRAZOENTREGAPADRAO, text);
					return true;
				}
			};
			dialogDiasEntregaPadrao.show();
			break;
		}
	}
	
	/**
	 * Works in two independent steps, map flags and then table columns. A failure in either step
	 * logs the error and shows the alert that returns to the previous screen.
	 */
	private void carregarDados(){
		carregandoDados = true;
		try {
			
			// A map value of "1" means on and anything else means off. Defaults apply when a key
			// is missing: "2" (off) for hiding, linking and fixing, but "1" (on) for blocking
			// sales without stock.
			checkBoxOcultarProdutoSemEstoque.setChecked(("1".equals(map.getValue(AdmData.FGOCULTARPRODUTOSEMESTOQUE, "2"))));
			checkBoxBloquearVendaSemEstoque.setChecked(("1".equals(map.getValue(AdmData.FGBLOQUEARPRODUTOSEMESTOQUE, "1"))));
			checkboxVincularTabPrecoQuantidade.setChecked("1".equals(map.getValue(AdmData.FGVINCULARTABPRECOQUANTIDADE, "2")));
			checkboxFixarTabelaVenda.setChecked("1".equals(map.getValue(AdmData.FGFIXARTABELAVENDA, "2")));
			
		} catch (Exception e){
			Log.e(TAG, e.getMessage(), e);
			alertVoltar("Erro:","Erro ao abrir as configurações.");
		}
		SQLiteDatabase sqLiteDatabase = null;
		Cursor c = null;
		try{
			sqLiteDatabase = db.getReadableDatabase();
			// The finally block always closes the cursor, ends the transaction and clears the
			// loading flag, even when the query or a read throws.
			sqLiteDatabase.beginTransaction();
			c = sqLiteDatabase.query(AdmData.TABELA, new String[] {AdmData.TIMEOUTLOGOFF, AdmData.FGUTILIZARTABPRECO, AdmData.FGCONTROLAESTQ, AdmData.FGPALAVRASCHAVE, AdmData.FGCNPJOBRIGATORIO}, null, null, null, null, null);
			// Only the first row is read. On an empty table moveToFirst fails, getInt throws, and
			// the error alert is shown.
			c.moveToFirst();
			// Converts the timeout in minutes to the spinner position
			int timeoutLogoff = c.getInt(0);
			// Example: 5 minutes maps to position 4 and 60 minutes to position 10. A value outside
			// the list, such as 7, leaves numLogoff unchanged (0 on first load).
			if (timeoutLogoff == 0){
				numLogoff = 0;
			} else if (timeoutLogoff == 1){
				numLogoff = 1;
			} else if (timeoutLogoff == 2){
				numLogoff = 2;
			} else if (timeoutLogoff == 3){
				numLogoff = 3;
			} else if (timeoutLogoff == 5){
				numLogoff = 4;
			} else if (timeoutLogoff == 10){
				numLogoff = 5;
			} else if (timeoutLogoff == 15){
				numLogoff = 6;
			} else if (timeoutLogoff == 20){
				numLogoff = 7;
			} else if (timeoutLogoff == 30){
				numLogoff = 8;
			} else if (timeoutLogoff == 45){
				numLogoff = 9;
			} else if (timeoutLogoff == 60){
				numLogoff = 10;
			}
			// The timeout is read by index 0 because it is first in the projection; the other
			// columns are looked up by name.
			int fgcnpjobrigatorio = c.getInt(c.getColumnIndex(AdmData.FGCNPJOBRIGATORIO));
			checkboxCnpjObrigatorio.setChecked((fgcnpjobrigatorio == 1));
			
			int fgutilizartabpreco = c.getInt(c.getColumnIndex(AdmData.FGUTILIZARTABPRECO));
			checkBoxTabelaPreco.setChecked((fgutilizartabpreco == 1));
			
			int fgcontrolaestq = c.getInt(c.getColumnIndex(AdmData.FGCONTROLAESTQ));
			checkBoxControlaEstoque.setChecked((fgcontrolaestq == 1));
			
			// The listener is skipped while loading, so enablement is set here from the stored
			// stock flag. The checked states of these two switches come from the map, so they may
			// differ from that flag.
			checkBoxBloquearVendaSemEstoque.setEnabled(fgcontrolaestq == 1);
			checkBoxOcultarProdutoSemEstoque.setEnabled(fgcontrolaestq == 1);
			int fgPalavrasChave = c.getInt(c.getColumnIndex(AdmData.FGPALAVRASCHAVE));
			checkboxPalavrasChave.setChecked(fgPalavrasChave == 1);
			buttonMenuPalavrasChave.setEnabled(fgPalavrasChave == 1);

			sqLiteDatabase.setTransactionSuccessful();
			
		} catch (Exception e){
			Log.e(TAG, e.getMessage(), e);
			alertVoltar("Erro:","Erro ao abrir as configurações.");
		} finally {
			db.closeCursor(c);
			db.endTransaction(sqLiteDatabase);
			// Cleared in finally so that later user toggles cascade even if loading failed.
			carregandoDados = false;
		}
	}

	/**
	 * The map step and the table step are separate. A failure in the first shows a toast, but the
	 * table update still runs.
	 */
	private void salvarConfiguracoes(){
		try {
			
			// Encodes on as "1" and off as "2", matching the "1" test used when loading.
			String ocultarProdutosSemEstoque = checkBoxOcultarProdutoSemEstoque.isChecked() ? "1" : "2";
			String bloquearVendaSemEstoque = checkBoxBloquearVendaSemEstoque.isChecked() ? "1" : "2";
			String vincularTabPrecoQuantidade = checkboxVincularTabPrecoQuantidade.isChecked() ? "1" : "2";
			String fixarTabelaVenda = checkboxFixarTabelaVenda.isChecked() ? "1" : "2";
			
			map.put(AdmData.FGVINCULARTABPRECOQUANTIDADE, vincularTabPrecoQuantidade);
			map.put(AdmData.FGBLOQUEARPRODUTOSEMESTOQUE, bloquearVendaSemEstoque);
			map.put(AdmData.FGOCULTARPRODUTOSEMESTOQUE, ocultarProdutosSemEstoque);
			map.put(AdmData.FGFIXARTABELAVENDA, fixarTabelaVenda);
			map.save();
			
		} catch (Exception e){
			Log.e(TAG, e.getMessage(), e);
			Utils.toastDC(this, "Não foi possível salvar as configurações.", 1).show();
		}
		SQLiteDatabase sqLiteDatabase = null;
		try{
			AdmData data = new AdmData();
			// Converts the spinner position to the timeout in minutes
			switch (numLogoff) {
			case 0:
				data.setTimeOutLogoff(0);
				break;
			case 1:
				data.setTimeOutLogoff(1);
				break;
			case 2:
				data.setTimeOutLogoff(2);
				break;
			case 3:
				data.setTimeOutLogoff(3);
				break;
			case 4:
				data.setTimeOutLogoff(5);
				break;
			case 5:
				data.setTimeOutLogoff(10);
				break;
			case 6:
				data.setTimeOutLogoff(15);
				break;
			case 7:
				data.setTimeOutLogoff(20);
				break;
			case 8:
				data.setTimeOutLogoff(30);
				break;
			case 9:
				data.setTimeOutLogoff(45);
				break;
			case 10:
				data.setTimeOutLogoff(60);
				break;
			default:
				break;
			}

			// Price table and stock control store off as 2, while CNPJ and keywords store off as
			// 0. Loading tests only for 1, so both off values read back as off.
			data.setFgutilizartabpreco(2);
			data.setFgControlaEstq(2);
			data.setFgCnpjObrigatorio(checkboxCnpjObrigatorio.isChecked() ? 1 : 0);
			if (checkBoxTabelaPreco.isChecked()) {
				data.setFgutilizartabpreco(1);
			}
			if (checkBoxControlaEstoque.isChecked()) {
				data.setFgControlaEstq(1);
			}
			data.setFgPalavrasChave(checkboxPalavrasChave.isChecked() ? 1 : 0);
			sqLiteDatabase = db.getWritableDatabase();
			sqLiteDatabase.beginTransaction();
			// The null where clause updates every row of the table, not only the first row that
			// carregarDados reads.
			sqLiteDatabase.update(AdmData.TABELA, data.getAsContentValues(), null, null);
			sqLiteDatabase.setTransactionSuccessful();
			
		} catch (Exception e){
			Log.e(TAG, e.getMessage(), e);
			Utils.toastDC(this, "Não foi possível salvar as configurações.", 1).show();
		} finally {
			db.endTransaction(sqLiteDatabase);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores an empty string when the key is missing; onCreate puts this value back into the
		// map.
		outState.putString(AdmData.NRDIASPRAZOENTREGAPADRAO, map.getValue(AdmData.NRDIASPRAZOENTREGAPADRAO, ""));
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		// Back is the path that saves here; the OK button of the error alert returns without
		// saving.
		salvarConfiguracoes();
		voltarConfiguracoes();
	}

	private void voltarConfiguracoes() {
		Intent intentConfigSistema = new Intent(ConfigExtraNovo.this, ConfiguracoesSistemaActivity.class);
		intentConfigSistema.putExtra("OutrosFragment.fragmento", fragmento);
		// Finishes this screen before starting the settings activity, so this screen is not left
		// behind it in the back stack.
		finish();
		startActivity(intentConfigSistema);
	}
	
	private void alertVoltar(String title, String message) {
		AlertDialog.Builder alerta = new AlertDialog.Builder(this);
		alerta.setTitle(title);
		alerta.setMessage(message);
		// The only button returns to the settings screen, so a load error always leads the user
		// away from this screen.
		alerta.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				voltarConfiguracoes();
			}
		});
		alerta.show();
	}

	@Override
	public void onFinishSpinnerLogoff(int numLogoff) {
		// Only updates the field; the new timeout is written to the table when back is pressed.
		this.numLogoff = numLogoff;
	}
}
