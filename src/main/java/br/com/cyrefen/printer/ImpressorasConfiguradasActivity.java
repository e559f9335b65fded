/*
 * Shows the configured printers from the ADIMPRESSORA table as radio-button rows and lets the user
 * add a printer, or delete, set as default or pick a logo for the checked one. Each row's view id
 * is the printer's CDIMPRESSORA, which the delete, default and logo actions read back to find the
 * database row. After every change, populateTable rebuilds the rows and the macaddressConfigurado
 * map from the database. That map is handed to ImpressorasLocalizarDialog so that addresses
 * already configured are not offered again. Database work is wrapped in a transaction that
 * db.endTransaction closes in each finally block.
 */
package br.com.cyrefen.printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.ConfiguracoesSistemaActivity;
import br.com.cyrefen.sistema.TimeOut;

import java.util.HashMap;
import java.util.Map;

public class ImpressorasConfiguradasActivity extends Activity implements View.OnClickListener {
	public static final String TAG = "ImpConfigActivity";
	private ImageButton buttonAdicionar, 
						buttonDefinirPadrao, 
						buttonExcluir, 
						buttonDefinirLogo;
	private TimeOut timeout;
	private DataBaseManager db;
	private TableLayout table;
	/**
	 * Maps each shown printer's CDIMPRESSORA to its MAC address. populateTable replaces it
	 * wholesale, and excluirRegistros removes deleted entries.
	 */
	private Map<Integer,String> macaddressConfigurado = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.impressoras_configuradas);
		db = DataBaseManager.getDb();
		timeout = TimeOut.getInstancia(this);
		buttonAdicionar = (ImageButton) findViewById(R.id.buttonAdicionar);
		buttonAdicionar.setOnClickListener(this);
		buttonDefinirPadrao = (ImageButton) findViewById(R.id.buttonDefinirPadrao);
		buttonDefinirPadrao.setOnClickListener(this);
		buttonExcluir = (ImageButton) findViewById(R.id.buttonExcluir);
		buttonExcluir.setOnClickListener(this);
		buttonDefinirLogo = (ImageButton) findViewById(R.id.buttonDefinirLogo);
		buttonDefinirLogo.setOnClickListener(this);
		table = (TableLayout) findViewById(R.id.tabelaDetalhes);
		macaddressConfigurado = new HashMap<Integer,String>();
		populateTable();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		timeout.reiniciar(this);
	}
	
	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		voltar();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Back goes explicitly to ConfiguracoesSistemaActivity rather than returning through the task
	 * stack, and finish runs first so this screen is not kept.
	 */
	private void voltar(){
		Intent intent = new Intent(this,ConfiguracoesSistemaActivity.class);
		finish();
		startActivity(intent);
	}

	private void abrirActivityLocalizarImpressoras() {
		// The dialog builds its list and shows itself in its constructor, so no show call is
		// needed here. The overrides send the picked device to addDispositivos and the dialog's
		// messages to alert.
		new ImpressorasLocalizarDialog(this,macaddressConfigurado){
			@Override
			public void addDispositivo(String nome, String macAdress) {
				Log.v(TAG, "Selecionou o dispositivo " + nome + " com MACADDRESS "
						+ macAdress + ".");
				addDispositivos(nome, macAdress);
			}
			@Override
			public void alertMenssage(String title, String menssage) {
				alert(title,menssage);
			}
		};
	}
	
	private void limparTabela(){
		int count = table.getChildCount();
		// Removes from the last child down so that each remaining index stays valid while views
		// are removed.
		for (int i=count-1;i>-1;i--)
	          table.removeViewAt(i);
	}
	
	private void excluirRegistros() {
		int count = table.getChildCount();
		
		SQLiteDatabase dbs = null;
		try {
			dbs = db.getWritableDatabase(); 
			dbs.beginTransaction();
			// Walks backwards so that removeViewAt(i) only shifts rows already visited. Every
			// checked row is deleted, though the radio listener keeps at most one row checked.
			for (int i=count-1;i>-1;i--){
				TableRow row = (TableRow) table.getChildAt(i);
				RadioButton rb = (RadioButton) row.findViewById(R.id.radioButtonImpressora);
				if (rb.isChecked()){
					if (macaddressConfigurado.containsKey(row.getId()))
						macaddressConfigurado.remove(row.getId());
					long ret = dbs.delete(ImpressorasBean.TABELA, ImpressorasBean.CODIGO + "="
							+ String.valueOf(row.getId()), null);
					// The row view is dropped only when the delete actually removed a database
					// row.
					if (ret > 0L){
						table.removeViewAt(i);
					}
				}
			}
			dbs.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
			alert( "Erro:","Erro ao excluir a impressora.");
			// Returning here skips the button update below, but the finally block still runs
			// db.endTransaction.
			return;
		}finally {
			db.endTransaction(dbs);
		}
		
		// With no rows left, the delete, default and logo buttons are disabled, since each of them
		// needs a checked row.
		if (table.getChildCount() == 0){
			enableDisableMenu(false);
		}
	}
	
	private void definirPadrao(){
		// A result of -1 means no row is checked, so nothing is changed.
		if (getCdimpressoraSelecionada() == -1)
			return;
		int count = table.getChildCount();
		
		SQLiteDatabase dbs = null;
		try {
			dbs = db.getWritableDatabase(); 
			dbs.beginTransaction();
			// Desmarca todas antes de marcar a selecionada como padrão
			ImpressorasBean impressorasBeanAll = new ImpressorasBean();
			impressorasBeanAll.setFgpadrao(ImpressorasBean.FGPADRAO_NAO);
			
			// The null where clause clears every row, so at most one can end up as default. Both
			// updates share one transaction, so a failure keeps the previous default. If no row is
			// checked, the method returns earlier and the current default stays.
			dbs.update(ImpressorasBean.TABELA, impressorasBeanAll.getAsContentValues(), null, null);
			
			// Only the first checked row found from the bottom is marked, because the break ends
			// the loop there.
			for (int i=count-1;i>-1;i--){
				TableRow row = (TableRow) table.getChildAt(i);
				RadioButton rb = (RadioButton) row.findViewById(R.id.radioButtonImpressora);
				if (rb.isChecked()){
					ImpressorasBean impressorasBeanTarget = new ImpressorasBean();
					impressorasBeanTarget.setFgpadrao(ImpressorasBean.FGPADRAO_SIM);
					dbs.update(ImpressorasBean.TABELA, impressorasBeanTarget.getAsContentValues(), ImpressorasBean.CODIGO + "="
							+ String.valueOf(row.getId()), null);
					break;
				}
			}
			
			dbs.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
			alert( "Erro:","Não foi possível definir a impressora desejada como padrão.");
		}finally {
			db.endTransaction(dbs);
		}
		
		// Rebuilds the rows so the (Padrão) label moves to the new default. This runs even when
		// the update threw.
		populateTable();
	}
	
	private void addDispositivos( String nome, String macAdress ) {
		boolean success = true;
		// CDIMPRESSORA is left unset, so SQLite assigns it as an INTEGER PRIMARY KEY. FGPADRAO
		// also stays null, so a newly added printer is not the default.
		ImpressorasBean bean = new ImpressorasBean();
		bean.setIdmacaddress(macAdress);
		bean.setNmdispositivo(nome);
		
		SQLiteDatabase dbs = null;
		try {
			dbs = db.getWritableDatabase();
			dbs.beginTransaction();
			dbs.insert(ImpressorasBean.TABELA, null, bean.getAsContentValues());
			dbs.setTransactionSuccessful();
		} catch (Exception e) {
			success = false;
			Log.e(TAG, e.getMessage(),e);
			alert( "Erro:","Erro ao adicionar a impressora " + nome + ".");
		}finally {
			db.endTransaction(dbs);
		}

		// The rows are rebuilt only when no exception was thrown; the new printer then appears and
		// its address enters macaddressConfigurado.
		if (success) {
			populateTable();
		} 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonAdicionar:
				Log.v(TAG, "Clicou no botão adicionar.");
				abrirActivityLocalizarImpressoras();
				break;
			case R.id.buttonDefinirPadrao:
				Log.v(TAG, "Clicou no botão definir padrão.");
				definirPadrao();
				break;
			case R.id.buttonExcluir:
				Log.v(TAG, "Clicou no botão excluir.");
				excluirRegistros();
				break;
			case R.id.buttonDefinirLogo:
				Log.v(TAG, "Clicou no botão selecionar logo.");
				definirLogo();
				break;
	
			default:
				break;
		}
	}
	
	/**
	 * Returns the view id of the checked row, which is its CDIMPRESSORA, or -1 when no row is
	 * checked.
	 */
	private int getCdimpressoraSelecionada(){
		int count = table.getChildCount();
		
		int cdImpressa = -1;
		for (int i=count-1;i>-1;i--){
			TableRow row = (TableRow) table.getChildAt(i);
			RadioButton rb = (RadioButton) row.findViewById(R.id.radioButtonImpressora);
			if (rb.isChecked()){
				cdImpressa = row.getId();
				break;
			}
		}
		
		return cdImpressa;
	}
	
	private void definirLogo(){
		int cdimpressora = getCdimpressoraSelecionada();
		
		if (cdimpressora != -1){
			// LogoLayoutActivity receives the printer code under the extra key CDIMPRESSORA, and
			// this screen then finishes.
			Intent intent = new Intent (this,LogoLayoutActivity.class);
			intent.putExtra(ImpressorasBean.CODIGO, cdimpressora);
			startActivity(intent);
			finish();
		}
	}

	private void alert(String title, String menssage) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setTitle(title);
		alt_bld.setMessage(menssage);
		alt_bld.setNeutralButton("OK", null);
		alt_bld.show();
	}
	
	/**
	 * Passing true enables and false disables the three buttons that act on a checked row;
	 * buttonAdicionar is never changed.
	 */
	private void enableDisableMenu(boolean status){
		buttonExcluir.setEnabled(status);
		buttonDefinirPadrao.setEnabled(status);
		buttonDefinirLogo.setEnabled(status);
	}
	
	private void populateTable(){
		Cursor cursor = null;
		SQLiteDatabase dbs = null;
		try {
			dbs = db.getReadableDatabase(); 
			dbs.beginTransaction();
			
			// The column order fixes the cursor indexes read below: 0 is the code, 1 the flag, 2
			// the name and 3 the address. ORDER BY 1 DESC sorts on the first column, so the
			// highest code is listed first.
			cursor = dbs.query(ImpressorasBean.TABELA, 
							   new String[]{ImpressorasBean.CODIGO, 
											ImpressorasBean.FGPADRAO, 
											ImpressorasBean.NMDISPOSITIVO,
											ImpressorasBean.IDMACADDRESS}, 
							   null, 
							   null, 
							   null, 
							   null, 
							   "1 DESC");
			// When there are rows, the table and the map are rebuilt from scratch; when there are
			// none, the buttons are disabled.
			if (cursor.getCount() != 0){
				cursor.moveToFirst();
				
				limparTabela();
				
				enableDisableMenu(true);
				
				macaddressConfigurado = new HashMap<Integer, String>();
				
				Resources resources = getResources();
				int corLinha1 = resources.getColor(R.color.cor_fundo_lin_tabela1);
				int corLinha2 = resources.getColor(R.color.cor_fundo_lin_tabela2);
				// Alterna a cor de fundo entre as linhas
				boolean corLinha = true;
				do {
					// The flag flips on every row, so the first row uses cor_fundo_lin_tabela1,
					// the second cor_fundo_lin_tabela2, and the third the first color again.
					int corFundoAtual = (corLinha) ? corLinha1 : corLinha2; 
					corLinha = !corLinha;
					TableRow linhaContent = (TableRow) View.inflate(this, R.layout.impressoras_configuradas_linha, null);
					linhaContent.setBackgroundColor(corFundoAtual);
					int cdimpressora = cursor.getInt(0);
					// The code becomes the view id that getCdimpressoraSelecionada,
					// excluirRegistros and definirPadrao read back.
					linhaContent.setId(cdimpressora);
					// Mantém apenas uma impressora marcada por vez
					((RadioButton) linhaContent.findViewById(R.id.radioButtonImpressora) ).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked){
								int count = table.getChildCount();
								for (int i=count-1;i>-1;i--){
									TableRow row = (TableRow) table.getChildAt(i);
									// Rows are compared by view id, which is the printer code, so
									// checking one row unchecks every other row.
									if (row.getId() != linhaContent.getId()){
										((RadioButton) row.findViewById(R.id.radioButtonImpressora)).setChecked(false);
									}
								}
							}
						}
					});
					String observacao = "";
					// Example: a row named X with FGPADRAO 1 shows as X (Padrão), while a row with
					// flag 2 shows just X.
					if (cursor.getInt(1) == ImpressorasBean.FGPADRAO_SIM){
						observacao = " (Padrão)";
					}
					((TextView) linhaContent.findViewById(R.id.textViewImpressoraNome) ).setText(cursor.getString(2) + observacao );
					String macadress = cursor.getString(3);
					((TextView) linhaContent.findViewById(R.id.textViewImpressoraMacAdress) ).setText( macadress );
					macaddressConfigurado.put(cdimpressora, macadress);
					table.addView(linhaContent);
				} while (cursor.moveToNext());
			}else{
				enableDisableMenu(false);
			}
			dbs.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
		}finally {
			db.closeCursor(cursor);
			db.endTransaction(dbs);
		}
	}

}
