/*
 * Shows and edits one client visit history record stored in the local SQLite database. On creation
 * it fills the company and reason spinners, then loads the clients, filtered by the logged-in
 * seller unless the session allows all clients. When the list screen passes a nonzero record code,
 * it fills the fields from that row and switches to update mode. Saving checks the selections and
 * the date and time, then inserts or updates the row in one transaction; when an agenda code came
 * in, it also updates that agenda row. Each spinner list starts with a blank entry, and its codes
 * are kept in a map keyed by the item's position joined to its label.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.bean.Agenda;
import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.HisCliente;
import br.com.cyrefen.bean.HisClienteMotivo;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HisClienteActivity extends Activity 
{
	public static String TAG = "HisClienteActivity";
	private DataBaseManager db;
	private TimeOut timeout;
	
	private Spinner spinnerEmpresa, spinnerCliente, spinnerMotivo;
	private EditText editTextData, editTextHora, editTextMotivo;
	private ImageButton imageButtonProcurarCliente, imageButtonData, imageButtonHora;
	private ImageButton imageButtonNovo, imageButtonSalvar, imageButtonExcluir;
	private ImageButton imageButtonAnterior, imageButtonProximo, imageButtonProcurar, imageButtonHome;
	
	/**
	 * Date and time last picked, in Calendar terms: month is zero-based, hour is 0–23; they start
	 * at the current moment.
	 */
	protected int mYear, mMonth, mDay, mHour, mMinute;
	/**
	 * insertUpdateDelete selects the save action (1 insert, 2 update); codhiscliente 0 means a new
	 * record; a nonzero cdagenda makes a save also update that agenda row.
	 */
	protected int insertUpdateDelete = 1, cdempresapadrao = 0, cdagenda = 0, cdvendedor = 0, codhiscliente = 0;
	/**
	 * SQL fragment such as CDVENDEDOR=<code>, later prefixed with the CLI alias in
	 * populateSpinnerCliente; empty means no seller restriction.
	 */
	private String filtroClientePorVendedor = "";
	/**
	 * True only when the session user code is "0"; it lets a processed record still be saved and
	 * deleted.
	 */
	private boolean userMaster = false;
	
	/**
	 * Each map is keyed by the adapter position concatenated with the label (e.g. "2Loja" for the
	 * second real item), so equal labels at different positions keep separate codes.
	 */
	private Map<String, Integer> cdEmpresa = null, cdMotivo = null, clientesCod = null;
	private ArrayList<CharSequence> empresas = null, motivos = null;
	private List<CharSequence> clientes = null;
	/**
	 * Kept so that mostrarOcultarTeclado can reach the search dialog's input field.
	 */
	private PedidoLocalizarClientes loc = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hiscliente);
		
		db = DataBaseManager.getDb();
		timeout = TimeOut.getInstancia(this);
		
		// Session values are read from JVM system properties, which other screens are expected to
		// set at login.
		if ("0".equals(System.getProperty("codUsuarioLogado"))) {
			userMaster = true;
		}
		
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// getInt returns 0 when the key is absent, so a missing code opens the screen for a new
		// record.
		codhiscliente = extras.getInt(HisClienteListActivity.TAG + ".codhiscliente");
		
		SQLiteDatabase mDb = null;
		Cursor cursor = null;
		
		try 
		{
			mDb = db.getReadableDatabase();
			mDb.beginTransaction();
			
			String[] campos = {"CDEMPRESA", "IDFANTASIA"};
			String orderBy = "IDFANTASIA";
			cursor = mDb.query("TTEMPRESA", campos, null, null, null, null, orderBy);
			
			empresas = new ArrayList<CharSequence>();
			cdEmpresa = new HashMap<String, Integer>();
			
			// An empty table shows an alert whose OK leaves the screen; the list stays empty so
			// the adapter below still gets a list.
			if (cursor.getCount() != 0) 
			{
				cursor.moveToFirst();
				int codigo;
				String item;
				int cont = 1;
				
				// Blank entry at position 0, so the first real item sits at position 1, matching
				// cont below.
				empresas.add(" ");
				
				do {
					item = cursor.getString(1);
					empresas.add(item);
					
					codigo = cursor.getInt(0);
					// Example: rows "Alfa" then "Beta" give keys "1Alfa" and "2Beta", the
					// positions they take in the spinner.
					cdEmpresa.put(cont++ + item, codigo);
				} while (cursor.moveToNext());
			} else {
				alertVoltar("Alerta:", "Nenhuma empresa está cadastrada.");
			}
			
			mDb.setTransactionSuccessful();
		} 
		catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			alertVoltar("Erro:", "Não foi possível obter as empresas.");
		} 
		finally {
			db.closeCursor(cursor);
			db.endTransaction(mDb);
		}
		
		mDb = null;
		cursor = null;
		try 
		{
			mDb = db.getReadableDatabase();
			mDb.beginTransaction();
			
			String[] campos = {HisClienteMotivo.CODIGO, HisClienteMotivo.NOME};
			String orderBy = HisClienteMotivo.NOME;
			cursor = mDb.query(HisClienteMotivo.TABELA, campos, null, null, null, null, orderBy);
			
			motivos = new ArrayList<CharSequence>();
			cdMotivo = new HashMap<String, Integer>();
			
			if (cursor.getCount() != 0) 
			{
				cursor.moveToFirst();
				int codigo;
				String item;
				int cont = 1;
				
				motivos.add(" ");
				
				do {
					item = cursor.getString(1);
					motivos.add(item);
					
					codigo = cursor.getInt(0);
					cdMotivo.put(cont++ + item, codigo);
				} while (cursor.moveToNext());
			} else {
				alertVoltar("Alerta:", "Nenhum motivo está cadastrado.");
			}
			
			mDb.setTransactionSuccessful();
		} 
		catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			alertVoltar("Erro:", "Não foi possível obter os motivos.");
		} 
		finally {
			db.closeCursor(cursor);
			// mDb stays null when getReadableDatabase itself threw, so ending the transaction is
			// skipped.
			if (mDb != null) {
				mDb.endTransaction();
			}
		}
		
		String isUsuarioVendedorPraTodosClientes = System.getProperty("usuarioVendPraTodosClientes");
		// A master user keeps an empty filter and cdvendedor 0; other users are limited to their
		// own clients unless the session property is "1".
		if (!"0".equals(System.getProperty("codUsuarioLogado"))) {
			String codVendedorLogado = System.getProperty("codVendedorLogado");
			if (codVendedorLogado != null && !codVendedorLogado.trim().isEmpty()) {
				if (!"1".equals(isUsuarioVendedorPraTodosClientes)) {
					filtroClientePorVendedor = Cliente.CDVENDEDOR + "=" + codVendedorLogado;
				}
				cdvendedor = Integer.parseInt(codVendedorLogado);
			} else {
				filtroClientePorVendedor = "";
			}
			
			String cdEmpresaPadraoVendedorLogado = System.getProperty("cdempresaPadraoVendedorLogado");
			if (cdEmpresaPadraoVendedorLogado != null && !cdEmpresaPadraoVendedorLogado.isEmpty()) {
				cdempresapadrao = Integer.parseInt(cdEmpresaPadraoVendedorLogado);
			}
		}
		
		spinnerEmpresa = (Spinner) findViewById(R.id.spinnerEmpresa);
		ArrayAdapter<CharSequence> adapterEmpresa = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, empresas);
		spinnerEmpresa.setAdapter(adapterEmpresa);
		
		spinnerMotivo = (Spinner) findViewById(R.id.spinnerMotivo);
		ArrayAdapter<CharSequence> adapterMotivo = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, motivos);
		spinnerMotivo.setAdapter(adapterMotivo);
		
		// Only a new record gets a preselected company; an existing one takes its company from the
		// stored row further down.
		if (codhiscliente == 0) {
			selecionarEmpresa();
		}
		
		spinnerCliente = (Spinner) findViewById(R.id.spinnerCliente);
		imageButtonProcurarCliente = (ImageButton) findViewById(R.id.imageButtonProcurarCliente);
		imageButtonProcurarCliente.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão procurar cliente.");
				localizarClientes();
			}
		});
		
		editTextData = (EditText) findViewById(R.id.editTextData);
		imageButtonData = (ImageButton) findViewById(R.id.imageButtonData);
		imageButtonData.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão abrir calendário.");
				editTextData.requestFocus();
				onPenCalendar();
			}
		});
		
		editTextHora = (EditText) findViewById(R.id.editTextHora);
		imageButtonHora = (ImageButton) findViewById(R.id.imageButtonHora);
		imageButtonHora.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão seleciona hora.");
				editTextHora.requestFocus();
				onPenCalendarHour();
			}
		});
		
		editTextMotivo = (EditText) findViewById(R.id.editTextMotivo);
		
		final LinearLayout lin = (LinearLayout) findViewById(R.id.linearLayoutImageButton);
		imageButtonNovo = (ImageButton) findViewById(R.id.imageButtonNovo);
		// The new, previous, next and search buttons are removed from the toolbar, leaving save,
		// delete and home on this single-record screen.
		lin.removeView(imageButtonNovo);
		
		imageButtonSalvar = (ImageButton) findViewById(R.id.imageButtonSalvar);
		imageButtonSalvar.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão salvar.");
				// okSalvar also returns false after a validation check has shown its own alert, in
				// which case this message appears as well.
				if (okSalvar(insertUpdateDelete)) {
					voltar();
				}
				else {
					alert("Alerta:", "Ops! Houve uma falha ao salvar esta visita.");
				}
			}
		});
		
		imageButtonExcluir = (ImageButton) findViewById(R.id.imageButtonExcluir);
		imageButtonExcluir.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão excluir.");
				excluirDadosConfirmDialog();
			}
		});
		
		// For a new record nothing can be deleted yet, and the date and time fields start with the
		// current moment.
		if (codhiscliente == 0) 
		{
			imageButtonExcluir.setEnabled(false);
			updateDisplay();
			updateDisplayHour();
		}
		
		imageButtonAnterior = (ImageButton) findViewById(R.id.imageButtonAnterior);
		lin.removeView(imageButtonAnterior);
		imageButtonProximo = (ImageButton) findViewById(R.id.imageButtonProximo);
		lin.removeView(imageButtonProximo);
		imageButtonProcurar = (ImageButton) findViewById(R.id.imageButtonProcurar);
		lin.removeView(imageButtonProcurar);
		
		imageButtonHome = (ImageButton) findViewById(R.id.imageButtonHome);
		imageButtonHome.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão home.");
				telaInicial();
			}
		});
		
		// First tries the filter stored by the client search dialog; if it matches nothing,
		// clients are reloaded without it and the stored filter is cleared.
		populateSpinnerCliente(PedidoLocalizarClientes.getFiltroCliente());
		
		if (clientesCod == null || clientesCod.size() == 0) 
		{
			populateSpinnerCliente(null);
			PedidoLocalizarClientes.cleanFiltro();
		}
		
		// Passing false means an empty client list shows an alert that returns to the list screen.
		setClientesOnSpinnerCliente(false);
		
		// This must run after the client spinner is filled, because selecting the record's client
		// relies on clientesCod.
		if (codhiscliente != 0) 
		{
			mDb = null;
			cursor = null;
			try 
			{
				mDb = db.getReadableDatabase();
				mDb.beginTransaction();
				// The code is concatenated into the selection, so only integer codes reach the
				// SQL.
				cursor = mDb.query(HisCliente.TABELA, null, HisCliente.CODIGO + "=" + String.valueOf(codhiscliente), null, null, null, null);
				
				mDb.setTransactionSuccessful();
				if (cursor.getCount() != 0) 
				{
					cursor.moveToFirst();
					
					Integer cd = cursor.getInt(cursor.getColumnIndex(HisCliente.CDEMPRESA));					
					Utils.getSetSelectionSpinner(spinnerEmpresa, cdEmpresa, cd);
					
					cd = cursor.getInt(cursor.getColumnIndex(HisCliente.CDCLIENTE));
					Utils.getSetSelectionSpinner(spinnerCliente, clientesCod, cd);
					
					// DTDATAHORA is stored as epoch milliseconds and split into the two text
					// fields in the same formats okSalvar parses back.
					long dtdatahora = cursor.getLong(cursor.getColumnIndex(HisCliente.DTDATAHORA));
					Date date = new Date(dtdatahora);
					String formattedData = Utils.dateToString(date, "dd/MM/yyyy");
					String formattedHora = Utils.dateToString(date, "HH:mm");
					editTextData.setText(formattedData);
					editTextHora.setText(formattedHora);
					
					cd = cursor.getInt(cursor.getColumnIndex(HisCliente.CDHISMOTIVO));
					Utils.getSetSelectionSpinner(spinnerMotivo, cdMotivo, cd);
					
					String dsobservacao = cursor.getString(cursor.getColumnIndex(HisCliente.DSOBSERVACAO));
					if (dsobservacao != null) {
						editTextMotivo.setText(dsobservacao);
					}
					
					// Any state other than not sent locks save and delete; a master user can still
					// change a record in the processed state.
					int fgEnviado = cursor.getInt(cursor.getColumnIndex(HisCliente.FGENVIADO));
					if (fgEnviado != HisCliente.FGENVIADO_NAO_ENVIADO) 
					{
						imageButtonSalvar.setEnabled(false);
						imageButtonExcluir.setEnabled(false);
						if (fgEnviado == HisCliente.FGENVIADO_PROCESSADO && userMaster) {
							imageButtonExcluir.setEnabled(true);
							imageButtonSalvar.setEnabled(true);
						}
					}
					
					// Found rows switch to update mode; a missing row or a failed read falls back
					// to insert mode with a preselected company.
					insertUpdateDelete = 2;
				} else {
					selecionarEmpresa();
					insertUpdateDelete = 1;
				}
			} 
			catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				selecionarEmpresa();
				insertUpdateDelete = 1;
			} 
			finally {
				db.closeCursor(cursor);
				db.endTransaction(mDb);
			}
		}
		
		// Opened from the agenda with a client: preselect that client and make the spinner not
		// focusable.
		if (codhiscliente == 0 && extras.containsKey("AgendaActivity.cdcliente")) {
			Integer cd = extras.getInt("AgendaActivity.cdcliente");
			if (cd != 0) {
				Utils.getSetSelectionSpinner(spinnerCliente, clientesCod, cd);
				spinnerCliente.setFocusable(false);
			}
		}
		
		// The extras take precedence; the saved state restores the agenda link when the activity
		// is recreated.
		if (extras.containsKey("AgendaActivity.cdagenda")) {
			cdagenda = extras.getInt("AgendaActivity.cdagenda");
		}
		else if (savedInstanceState != null && savedInstanceState.containsKey("AgendaActivity.cdagenda")) {
			cdagenda = savedInstanceState.getInt("AgendaActivity.cdagenda");
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		// Only a nonzero code is saved, since 0 already means no agenda link.
		if (cdagenda != 0) {
			savedInstanceState.putInt("AgendaActivity.cdagenda", cdagenda);
		}
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	private void selecionarEmpresa() 
	{
		// Size 2 means the blank entry plus a single company, so that company is selected
		// directly; otherwise a new record takes the seller's default company when one is set.
		if (empresas.size() == 2) {
			spinnerEmpresa.setSelection(1);
		}
		else if (insertUpdateDelete == 1 && cdempresapadrao != 0) {
			Utils.getSetSelectionSpinner(spinnerEmpresa, cdEmpresa, cdempresapadrao);
		}
	}
	
	@Override
	public void onUserInteraction() 
	{
		super.onUserInteraction();
		// Every touch or key event restarts the session timeout.
		this.timeout.reiniciar(this);
	}
	
	private void onPenCalendar() 
	{
		// the callback received when the user "sets" the Date in the DatePickerDialog
		DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() 
		{
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
			{
				// monthOfYear is zero-based and is stored as is; appendData adds one only for
				// display.
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				updateDisplay();
			}
		};
		
		DatePickerDialog dlg;
		dlg = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		dlg.setTitle("Data:");
		dlg.show();
	}
	
	private void onPenCalendarHour() 
	{
		// the callback received when the user "sets" the time in the TimePickerDialog
		TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() 
		{
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
			{
				mHour = hourOfDay;
				mMinute = minute;
				updateDisplayHour();
			}
		};
		
		TimePickerDialog dlg;
		// true shows the picker in 24-hour form, matching the HH:mm pattern used when saving.
		dlg = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, true);
		dlg.setTitle("Hora:");
		dlg.show();
	}
	
	// updates the date in the TextView
	private void updateDisplay() 
	{
		editTextData.setText(appendData(mDay, mMonth, mYear));
	}
	
	// generates a well formatted data to be used on the updateDisplay() method.
	private String appendData(int day, int month, int year) 
	{
		// Calendar months start at zero, so index 2 is written as month 3; the result must match
		// the dd/MM/yyyy pattern okSalvar parses.
		month++;
		String data = Utils.fixString(String.valueOf(day), false, "0", 2) + "/" + 
					Utils.fixString(String.valueOf(month), false, "0", 2) + "/" + year;
		return data;
	}
	
	private void updateDisplayHour() 
	{
		editTextHora.setText(appendDataHour(mHour, mMinute));
	}
	
	// generates a well formatted data to be used on the updateDisplayHour() method.
	private String appendDataHour(int hour, int minute) 
	{
		String data = Utils.fixString(String.valueOf(hour), false, "0", 2) + ":" + 
					Utils.fixString(String.valueOf(minute), false, "0", 2);
		return data;
	}
	
	// loads the clients matching the filter into clientes and clientesCod
	private void populateSpinnerCliente(String where) 
	{
		// Only clients with situation 1 or 3 are listed; the seller filter and any search fragment
		// are joined with AND.
		String filtro = "CLI."+Cliente.FGSITUACAO + " IN (1,3)";
		if (filtroClientePorVendedor != null && !filtroClientePorVendedor.isEmpty()) {
			filtro += " AND CLI."+filtroClientePorVendedor;
		}
		if (where != null) {
			filtro += " AND " + where;
		}
		
		SQLiteDatabase mDb = null;
		Cursor cursor = null;
		
		try 
		{
			mDb = db.getReadableDatabase();
			mDb.beginTransaction();
			
			// The left join exposes the main address under the alias END for the where fragment,
			// and still keeps clients that have no main address.
			String tabela = Cliente.TABELA + " CLI LEFT JOIN " + Endereco.TABELA + " END ON CLI." + Cliente.CODIGO + "=END." + Endereco.CDCLIENTE + 
							" AND " + Endereco.FGPRINCIPAL + "=1";
			
			String[] campos = {"CLI." + Cliente.CODIGO, "CLI." + Cliente.IDCLIENTE, "CLI." + Cliente.IDFANTASIA, "CLI." + Cliente.FGSITUACAO};
			String orderBy = Cliente.IDFANTASIA;
			cursor = mDb.query(tabela, campos, filtro, null, null, null, orderBy);
			
			mDb.setTransactionSuccessful();
			
			// The lists are rebuilt only after the query succeeds, so an exception leaves the
			// previous lists in place.
			clientes = new ArrayList<CharSequence>();
			clientesCod = new HashMap<String, Integer>();
			
			if (cursor.getCount() != 0) 
			{
				cursor.moveToFirst();
				String item;
				int codigo;
				int i = 1;
				
				clientes.add(" ");
				
				do {
					// Label is the client identifier and trade name joined by " - "; its
					// position-prefixed form is the map key.
					item = cursor.getString(1) + " - " + cursor.getString(2);
					clientes.add(item);
					
					codigo = cursor.getInt(0);
					clientesCod.put(i++ + item, codigo);
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		finally {
			db.closeCursor(cursor);
			db.endTransaction(mDb);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		Log.v(TAG, "Clicou em voltar.");
		voltar();
	}
	
	/**
	 * Método para salvar o histórico.
	 * A ação é definida por insertUpdateDelete:
	 * 1-inserir;
	 * 2-atualizar.
	 * @return se a operação ocorreu.
	 */
	protected boolean okSalvar(Object acao) 
	{
		// Checks run in order company, reason, client, date and time; the first failure shows its
		// alert and returns false before any database write.
		HisCliente hisCliente = BeanFactory.createHisCliente();
		
		// -1 is taken as no usable selection, which includes the blank first entry.
		int cd = Utils.getCodItemSpinnerSelected(spinnerEmpresa, cdEmpresa);
		if (cd == -1) {
			alert("Alerta:", "Selecione uma empresa.");
			return false;
		}
		hisCliente.setCdempresa(cd);
		hisCliente.setCdvendedor(cdvendedor);
		
		cd = Utils.getCodItemSpinnerSelected(spinnerMotivo, cdMotivo);
		if (cd == -1) {
			alert("Alerta:", "Selecione um motivo.");
			return false;
		}
		hisCliente.setCdhismotivo(cd);
		
		cd = Utils.getCodItemSpinnerSelected(spinnerCliente, clientesCod);
		if (cd == -1) {
			alert("Alerta:", "Selecione um cliente.");
			return false;
		}
		hisCliente.setCdcliente(cd);
		
		String text = editTextMotivo.getText().toString();
		if (text != null && !text.trim().isEmpty()) {
			hisCliente.setDsobservacao(text);
		}
		
		Date date;
		text = editTextData.getText().toString();
		if (text != null && !text.trim().isEmpty()) 
		{
			String hora = editTextHora.getText().toString();
			if (hora != null && !hora.trim().isEmpty()) 
			{
				try {
					// Date and time are joined and parsed together, so either part being malformed
					// makes the parse throw and shows one message.
					date = Utils.stringToDate(text + " " + hora, "dd/MM/yyyy HH:mm");
					hisCliente.setDtdatahora(date.getTime());
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					alert("Alerta:", "Data ou hora inválida!");
					return false;
				}
			}
			else {
				alert("Alerta:", "Preencha a hora.");
				return false;
			}
		} 
		else {
			alert("Alerta:", "Preencha a data.");
			return false;
		}
		
		// Every save marks the record as not sent, including edits of a processed record by a
		// master user.
		hisCliente.setFgenviado(HisCliente.FGENVIADO_NAO_ENVIADO);
		
		SQLiteDatabase mDb = null;
		
		try 
		{
			mDb = db.getWritableDatabase();
			mDb.beginTransaction();
			
			Long id;
			switch(insertUpdateDelete) 
			{
				case 1:
					hisCliente.getUserInsert();
					// insert returns -1 on failure; returning here skips setTransactionSuccessful,
					// so the finally block rolls back.
					id = mDb.insert(HisCliente.TABELA, null, hisCliente.getAsContentValues());
					if(id != -1) {
						Log.i(TAG, "Histórico salvo com sucesso.");
						String str = String.valueOf(id);
						// The new row id becomes the current code, so a later delete or update on
						// this screen targets that row.
						codhiscliente = Integer.parseInt(str);
						Log.i(TAG, "Id do histórico: " + str);
					} else {
						return false;
					}
					break;
				case 2:
					hisCliente.getUserUpdate();
					mDb.update(HisCliente.TABELA, hisCliente.getAsContentValues(), 
								HisCliente.CODIGO + "=" + String.valueOf(codhiscliente), null);
					break;
			}
			
			// The agenda row is updated in the same transaction, so the visit and the agenda
			// change commit or roll back together; its situation is set to 5 with the current time
			// as the visit time.
			if (cdagenda != 0) 
			{
				Agenda agenda = BeanFactory.createAgenda();
				agenda.setFgsitagenda(5);
				agenda.setDthrvisita(System.currentTimeMillis());
				agenda.getUserUpdate();
				mDb.update(Agenda.TABELA, agenda.getAsContentValues(), 
						Agenda.CODIGO + "=" + String.valueOf(cdagenda), null);
				// Clearing the code keeps a second save from updating the agenda again.
				cdagenda = 0;
			}
			
			mDb.setTransactionSuccessful();
			return true;
		} 
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return false;
		} 
		finally {
			db.endTransaction(mDb);
		}
	}
	
	private void telaInicial() 
	{
		// Finishes this screen and then opens the home screen.
		Intent intent = new Intent(this, CommerceMobileActivity.class);
		finish();
		startActivity(intent);
	}
	
	/**
	 * Método para voltar para a tela de histórico de cliente.
	 */
	private void voltar() 
	{
		// Finishes this screen and opens the history list, used after save, delete and the
		// alertVoltar messages.
		finish();
		Intent intent = new Intent(HisClienteActivity.this, HisClienteListActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Método para mostrar uma tela de confirmação para excluir um histórico de cliente.
	 */
	private void excluirDadosConfirmDialog() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Deseja realmente excluir este histórico?")
			.setCancelable(false)
			.setPositiveButton("Sim", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					Log.v(TAG, "Clicou no botão sim.");
					// Deletion runs only after the user confirms; the dialog cannot be dismissed
					// without choosing.
					excluirHistorico();
				}
			})
			.setNegativeButton("Não", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					Log.v(TAG, "Clicou no botão não.");
					dialog.cancel();
				}
			});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Método que faz a exclusão de um histórico.
	 */
	private void excluirHistorico() 
	{
		SQLiteDatabase mDb = null;
		try 
		{
			mDb = db.getWritableDatabase();
			mDb.beginTransaction();
			
			// Deletes by the current code; voltar is called before the finally block commits the
			// transaction.
			mDb.delete(HisCliente.TABELA,
					HisCliente.CODIGO + "=" + String.valueOf(codhiscliente), null);
			mDb.setTransactionSuccessful();
			
			voltar();
		} 
		catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			alert("Erro:", "Não foi possível excluir este histórico.");
		} 
		finally {
			db.endTransaction(mDb);
		}
	}
	
	protected void localizarClientes() 
	{
		// The search dialog is subclassed so its search and cancel callbacks act on this screen's
		// client spinner.
		loc = new PedidoLocalizarClientes(this, db) {
			
			@Override
			public void localizarClientes() {
				Log.v(HisClienteActivity.TAG, "Clicou no botão localizar clientes.");
				// Reloads clients with the filter the dialog just stored, and opens the dropdown
				// only when something matched.
				populateSpinnerCliente(PedidoLocalizarClientes.getFiltroCliente());
				boolean ok = setClientesOnSpinnerCliente(true);
				if (ok) {
					spinnerCliente.performClick();
				}
			}
			
			@Override
			public void cancelar() {
				Log.v(HisClienteActivity.TAG, "Clicou no botão cancela.");
				mostrarOcultarTeclado(false);
			}
		};
		loc.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				mostrarOcultarTeclado(true);
			}
		});
		loc.show();
	}
	
	private boolean setClientesOnSpinnerCliente(boolean alertFiltro) 
	{
		boolean ok = true;
		// Size 0 means the query returned no rows, since any result also adds the blank entry; the
		// unfiltered reload then runs and the stored filter is cleared.
		if (clientes.size() == 0) 
		{
			populateSpinnerCliente(PedidoLocalizarClientes.getFiltroCliente());
			if (clientesCod == null || clientesCod.size() == 0) {
				populateSpinnerCliente(null);
				PedidoLocalizarClientes.cleanFiltro();
			}
			// From the search dialog the user stays on the screen; during onCreate the alert
			// returns to the list.
			if (alertFiltro)
				alert("Atenção:", "Nenhum registro foi encontrado.");
			else
				alertVoltar("Alerta:", "Nenhum cliente foi encontrado.");
			ok = false;
		}
		// The adapter is always rebuilt from the current list, even after the fallback reload.
		ArrayAdapter<CharSequence> adapterCliente = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, clientes);
		spinnerCliente.setAdapter(adapterCliente);
		
		return ok;
	}
	
	private void mostrarOcultarTeclado(boolean mostrar) 
	{
		// The keyboard is tied to the search dialog's street field, so nothing happens before the
		// dialog exists.
		if (loc != null) {
			Utils.setTecladoVisivel(this, loc.findViewById(R.id.editTextLocalizarClienteRua), mostrar);
		}
	}
	
	private void alert(String title, String message) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		// OK only closes the alert, leaving the user on this screen.
		builder.setNeutralButton("OK", null);
		builder.show();
	}
	
	private void alertVoltar(String title, String message) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		// OK closes the screen and returns to the history list.
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				voltar();
			}
		});
		builder.show();
	}
}
