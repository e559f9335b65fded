/*
 * Shows and edits a seller's visit schedule for one day at a time. The local SQLite agenda is
 * joined with the route, route-client, client, address, city and state tables for the window held
 * in datainicialA/datafinalA. The TableLayout is rebuilt with one row per entry, and each row's
 * view id is the agenda code. Navigation buttons move or reset that window and then refresh the
 * table. Action buttons read the checked rows to open an order or history screen, or to delete,
 * cancel or move entries. A period dialog creates waiting entries from routes whose weekday
 * matches each day, and both listing and generation share the seller filter cdvendedor.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.activity.VendasFragment;
import br.com.cyrefen.bean.Agenda;
import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Cidade;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.Estado;
import br.com.cyrefen.bean.Roteiro;
import br.com.cyrefen.bean.RoteiroCliente;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.ConfirmDialog;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.SystemContext;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Every data change goes straight to the database through db, and the table is then either rebuilt
 * from the same query or edited in place.
 */
public class AgendaActivity extends Activity{
	
	/**
	 * Shared database manager. Each query opens a transaction on the database it returns and
	 * always hands it back to db.endTransaction in a finally block.
	 */
	private DataBaseManager db;
	private ImageButton imageButtonDiaAnterior;
	private ImageButton imageButtonDiaSeguinte;
	private ImageButton imageButtonHoje;
	private ImageButton imageButtonIrPara;
	private ImageButton imageButtonGerarAgendamento;
	private ImageButton imageButtonNovoPedido;
	private ImageButton imageButtonNovoHistorico;
	private ImageButton imageButtonExcluirItemAgenda;
	private ImageButton imageButtonTransferir;
	private ImageButton imageButtonCancelarAgendamento;
	/**
	 * Start of the displayed window, kept at 00:00:00.000. It is replaced, or moved by whole days,
	 * together with datafinalA, and every refresh and onSaveInstanceState read it.
	 */
	private Calendar datainicialA;
	/**
	 * End of the displayed window, kept at 23:59:59.999 of the same day as datainicialA, so the
	 * inclusive range filter covers exactly one day.
	 */
	private Calendar datafinalA;
	private TextView textViewDataFiltro;
	public static final String TAG = "AgendaActivity";
	/**
	 * Child 0 is the header row. The scanning loops skip it with j != 0, and limparTabela never
	 * removes it.
	 */
	private TableLayout table;
	/**
	 * Restarted on every user interaction in onUserInteraction.
	 */
	private TimeOut timeout;
	/**
	 * True only when the logged user code is "0". That login gets disabled action buttons and is
	 * refused by processarProcedimento.
	 */
	private boolean userMaster = false;
	private RadioGroup radioGroupAgenda;
	/**
	 * Client column shown in the listing. It is switched to the legal name when the user
	 * preference property is "2".
	 */
	private String campoidfantasiaourazao = Cliente.IDFANTASIA;
	/**
	 * Value handed in by the caller, kept across recreation and passed back to
	 * CommerceMobileActivity on back.
	 */
	private int fragmento = 0;
	/**
	 * Seller filter. With 0 the listing only shows routes with a null or zero seller, while
	 * generation applies no seller filter at all; any other value restricts both to that seller's
	 * routes.
	 */
	private int cdvendedor = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agenda_visitas);
		
		// The timeout is created before any view is wired, because onUserInteraction calls
		// timeout.reiniciar as soon as the user touches the screen.
		timeout = TimeOut.getInstancia(this);
		
		db = DataBaseManager.getDb();
		
		// Any login other than "0" starts from the logged seller. The value stored under
		// "vendedorSelecionadoNaAgenda" then overrides it, with the logged seller passed as the
		// second argument of getValor.
		if (!"0".equals(System.getProperty("codUsuarioLogado"))){
			cdvendedor = UtilsValues.getIntegerValue(System.getProperty("codVendedorLogado"));
			cdvendedor = UtilsValues.getIntegerValue(SystemContext.getValor("vendedorSelecionadoNaAgenda", cdvendedor));
		
			if ("2".equals(System.getProperty("usuariofgPrefNmcliente"))){
				campoidfantasiaourazao = Cliente.NMRAZAO;
			}
		} else {
			userMaster = true;
		}
		// Each action button passes a code to procedimento: 1 order, 2 history, 3 delete, 4
		// cancel, 5 transfer. The generate button is the only one that opens the period dialog.
		imageButtonGerarAgendamento = (ImageButton) findViewById(R.id.buttonGerarAgendamento);
		imageButtonGerarAgendamento.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão gerar agendamento.");
				gerarAgendamento();
			}
		});
		
		imageButtonNovoPedido = (ImageButton) findViewById(R.id.buttonNovoPedido);
		imageButtonNovoPedido.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão novo pedido.");
				procedimento(1);
			}
		});
		
		imageButtonNovoHistorico = (ImageButton) findViewById(R.id.buttonNovoHistorico);
		imageButtonNovoHistorico.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				procedimento(2);
			}
		});
		
		imageButtonExcluirItemAgenda = (ImageButton) findViewById(R.id.buttonExcluirItemAgenda);
		imageButtonExcluirItemAgenda.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão excluir item da agenda.");
				procedimento(3);
			}
		});
		
		imageButtonCancelarAgendamento = (ImageButton) findViewById(R.id.buttonCancelarAgendamento);
		imageButtonCancelarAgendamento.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão cancelar agendamento.");
				procedimento(4);
			}
		});
		
		imageButtonTransferir = (ImageButton) findViewById(R.id.buttonTransferir);
		imageButtonTransferir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão transferir agenda.");
				procedimento(5);
			}
		});
		
		// Moving back or forward shifts both window ends by a day, then re-queries with the same
		// seller filter.
		imageButtonDiaAnterior = (ImageButton) findViewById(R.id.buttonDiaAnterior);
		imageButtonDiaAnterior.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão dia anterior.");
				// Both ends move by one calendar day, so the window stays one whole day.
				datainicialA.add(Calendar.DAY_OF_MONTH, -1);
				datafinalA.add(Calendar.DAY_OF_MONTH, -1);
				populateTableAgendamentos(datainicialA, datafinalA);
			}
		});
		
		// Resets the window to today through obterDataHojeAgendamento before refreshing.
		imageButtonHoje = (ImageButton) findViewById(R.id.buttonHoje);
		imageButtonHoje.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão hoje.");
				obterDataHojeAgendamento();
				populateTableAgendamentos(datainicialA, datafinalA);
			}
		});
		
		imageButtonDiaSeguinte = (ImageButton) findViewById(R.id.buttonDiaSeguinte);
		imageButtonDiaSeguinte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão dia seguinte.");
				datainicialA.add(Calendar.DAY_OF_MONTH, 1);
				datafinalA.add(Calendar.DAY_OF_MONTH, 1);
				populateTableAgendamentos(datainicialA, datafinalA);
			}
		});
		
		imageButtonIrPara = (ImageButton) findViewById(R.id.buttonIrPara);
		imageButtonIrPara.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão ir para.");
				irPara();
			}
		});
		
		textViewDataFiltro = (TextView) findViewById(R.id.textViewDataFiltro);
		
		// Read-only login: the buttons are disabled once here. The radio group is looked up early
		// only so it can also be disabled; it is looked up again below for every user.
		if (userMaster){
			imageButtonGerarAgendamento.setEnabled(false);
			imageButtonNovoPedido.setEnabled(false);
			imageButtonNovoHistorico.setEnabled(false);
			imageButtonTransferir.setEnabled(false);
			imageButtonCancelarAgendamento.setEnabled(false);
			imageButtonExcluirItemAgenda.setEnabled(false);
			radioGroupAgenda = (RadioGroup) findViewById(R.id.radioGroupAgenda);
			radioGroupAgenda.setEnabled(false);
		}
		
		table = (TableLayout) findViewById(R.id.tableLayoutAgenda);
		
		Bundle extras = getIntent().getExtras();
		
		// Saved state takes precedence over intent extras. When the saved state lacks either date
		// key, the window falls back to today.
		if (savedInstanceState!=null){
			if(savedInstanceState.containsKey("AgendaActivity.datainicial") && savedInstanceState.containsKey("AgendaActivity.datafinal")){
				datainicialA = Calendar.getInstance();
				datainicialA.setTimeInMillis(savedInstanceState.getLong("AgendaActivity.datainicial"));
				
				datafinalA = Calendar.getInstance();
				datafinalA.setTimeInMillis(savedInstanceState.getLong("AgendaActivity.datafinal"));
			}else {
				obterDataHojeAgendamento();
			}
			if(savedInstanceState.containsKey(VendasFragment.TAG+".fragmento")){
				fragmento = savedInstanceState.getInt(VendasFragment.TAG+".fragmento");
			}
		}else if (extras!=null){
			
			if (extras.containsKey(VendasFragment.TAG+".fragmento")){
				fragmento = getIntent().getExtras().getInt(VendasFragment.TAG+".fragmento");
			}
			// The extra holds an epoch-millisecond timestamp. Two separate Calendars are built
			// because obterDataHojeAgendamento stores both objects as they are; one shared object
			// would get the 23:59:59.999 end time on the start field too.
			if (extras.containsKey(VendasFragment.TAG+".agenda")){

				long lvalor = getIntent().getExtras().getLong(VendasFragment.TAG+".agenda");
				
				Calendar c1 = Calendar.getInstance();
				c1.setTimeInMillis(lvalor);
				Calendar c2 = Calendar.getInstance();
				c2.setTimeInMillis(lvalor);
				
				obterDataHojeAgendamento(c1, c2);
				populateTableAgendamentos(datainicialA, datafinalA);
			}else {
				obterDataHojeAgendamento();
			}
		} else {
			obterDataHojeAgendamento();
		}
		// Every branch above leaves both window ends set, so this refresh always has a valid
		// range.
		populateTableAgendamentos(datainicialA, datafinalA);
		
		radioGroupAgenda = (RadioGroup) findViewById(R.id.radioGroupAgenda);
		
		// The initial check is set before the listener is attached at the next step. This keeps it
		// from triggering a reload or overwriting the stored seller choice.
		if (cdvendedor == 0){
			radioGroupAgenda.check(R.id.radioAgendaCompartilhada);
		}else {
			radioGroupAgenda.check(R.id.radioMinhaAgenda);
		}
		
		radioGroupAgenda.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The choice is stored in SystemContext so that the next onCreate reads it back
				// into cdvendedor, then the table is reloaded with the new filter.
				if (checkedId == R.id.radioMinhaAgenda){
					cdvendedor = UtilsValues.getIntegerValue(System.getProperty("codVendedorLogado"));
					SystemContext.putValor("vendedorSelecionadoNaAgenda", cdvendedor);
				}else {
					cdvendedor = 0;
					SystemContext.putValor("vendedorSelecionadoNaAgenda", 0);
				}
				populateTableAgendamentos(datainicialA, datafinalA);
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Opens the single-date dialog preset to the window start plus two days, for example showing
	 * the 12th while the 10th is displayed.
	 */
	private void irPara(){
		
		Calendar data = Calendar.getInstance();
		data.setTime(datainicialA.getTime());
		data.add(Calendar.DAY_OF_MONTH, 2);
		new SelecionarData(this, "Ir Para Data:", data){
			@Override
			public void setData(Calendar dataEscolhida) {
				Log.v(TAG, "Setou a data: " + Utils.dateToString(dataEscolhida.getTime(), "dd/MM/yyyy"));
				
				// New Calendar objects are built for the chosen day's 00:00:00.000 and
				// 23:59:59.999 and replace both fields, so no earlier reference to the old window
				// is mutated.
				Calendar inicio = Calendar.getInstance();
				inicio.setTime(dataEscolhida.getTime());
				
				inicio.set(Calendar.HOUR_OF_DAY, 0);
				inicio.set(Calendar.MINUTE, 0);
				inicio.set(Calendar.SECOND, 0);
				inicio.set(Calendar.MILLISECOND, 0);
				
				datainicialA = inicio;
				
				Calendar fim = Calendar.getInstance();
				fim.setTime(dataEscolhida.getTime());
				
				fim.set(Calendar.HOUR_OF_DAY, 23);
				fim.set(Calendar.MINUTE, 59);
				fim.set(Calendar.SECOND, 59);
				fim.set(Calendar.MILLISECOND, 999);
				datafinalA = fim;
				
				populateTableAgendamentos(datainicialA, datafinalA);
			}
		}.show();

	}
	
	/**
	 * Stores the window as milliseconds under the same keys onCreate checks, plus the caller's
	 * value, so rotation keeps the displayed day.
	 */
	@Override 
	public void onSaveInstanceState(Bundle salvaEstado) { 
		salvaEstado.putLong("AgendaActivity.datainicial", datainicialA.getTimeInMillis());
		salvaEstado.putLong("AgendaActivity.datafinal", datafinalA.getTimeInMillis());
		salvaEstado.putInt(VendasFragment.TAG+".fragmento", fragmento);
		super.onSaveInstanceState(salvaEstado); 
	}
	
	/**
	 * Only the time fields are changed and the given objects themselves become the window, so
	 * callers must pass two distinct Calendars. For example, 14:30 on the 10th gives 10th
	 * 00:00:00.000 to 10th 23:59:59.999.
	 */
	private void obterDataHojeAgendamento(Calendar inicio, Calendar fim){
		inicio.set(Calendar.HOUR_OF_DAY, 0);
		inicio.set(Calendar.MINUTE, 0);
		inicio.set(Calendar.SECOND, 0);
		inicio.set(Calendar.MILLISECOND, 0);
		datainicialA = inicio;
		
		fim.set(Calendar.HOUR_OF_DAY, 23);
		fim.set(Calendar.MINUTE, 59);
		fim.set(Calendar.SECOND, 59);
		fim.set(Calendar.MILLISECOND, 999);
		datafinalA = fim;
	}
	
	/**
	 * Two fresh instances are needed for the reason given on the two-argument overload.
	 */
	private void obterDataHojeAgendamento(){
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		obterDataHojeAgendamento(c1, c2);
	}
	
	/**
	 * Looks up the agenda entry joined to its client's route entry to get the client code, address
	 * code and status. If the client sits on several routes, only the first joined row is used.
	 */
	private void processarProcedimento(int procedimento1ou2, int cdagenda){
		if (!userMaster) {
			Cursor cursorA = null;
			SQLiteDatabase database = null;
			try {
				database = db.getReadableDatabase();
				// The read runs inside a transaction that is marked successful right after the
				// query, before any row is read.
				database.beginTransaction();
				cursorA = database
					.query(Agenda.TABELA
							+ " A INNER JOIN " + RoteiroCliente.TABELA + " RC ON A." + Agenda.CDCLIENTE + "=RC." + RoteiroCliente.CDCLIENTE, 
								new String[] { 
										"A." + Agenda.CDCLIENTE,
										"RC." + RoteiroCliente.CDENDERECO,
										"A." + Agenda.FGSITAGENDA}, 
							"A." + Agenda.CODIGO
									+ "="+String.valueOf(cdagenda), 
							null, null, null, null);
				database.setTransactionSuccessful();
				// Zero rows means the agenda code was not found or its client has no route entry.
				if(cursorA.getCount()!=0){
					cursorA.moveToFirst();
					int situacao = cursorA.getInt(2);
					
					// 1 = aguardando, 4 = transferido, 2 = atendido
					if (situacao != 1 && situacao != 4 && situacao != 2){
						alert("Alerta:", "Só é possível abrir o pedido ou histórico para cliente com situação \"Aguardando\", \"Transferido\" ou \"Atendido\".");
					}else{
						// The current activity is finished before the order or history screen
						// starts, with codes passed under TAG-prefixed extra keys. Any other
						// procedure value does nothing once the status check passes.
						if (procedimento1ou2 == 1){
							Intent it = new Intent(this, PedidoNovoEditarActivity.class);
							it.putExtra(TAG+".cdagenda", cdagenda);
							it.putExtra(TAG+".cdcliente", cursorA.getInt(0));
							it.putExtra(TAG+".cdendereco", cursorA.getInt(1));
							finish();
							startActivity(it);
						}else if (procedimento1ou2 == 2){
							Intent it = new Intent(this, HisClienteActivity.class);
							it.putExtra(TAG+".cdagenda", cdagenda);
							it.putExtra(TAG+".cdcliente", cursorA.getInt(0));
							finish();
							startActivity(it);
						}
					}
				}else {
					alert("Erro:", "O pedido não pode ser aberto pelo agendamento.");
				}
			}catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				alert("Erro:", "O pedido não pode ser aberto pelo agendamento.");
			} finally {
				// Runs on every path, so the cursor is closed and the transaction ended even after
				// an exception.
				db.closeCursor(cursorA);
				db.endTransaction(database);
			}
		}else {
			// The read-only login ("0") never reaches the database.
			alert("Alerta:", "Não foi possível abrir um pedido com este login.");
		}
	}
	
	/**
	 * Scans the table rows from last to first and collects the checked rows for the requested
	 * action. Codes 1 and 2 act at once on each checked row; 3, 4 and 5 are applied later from
	 * dialogs.
	 */
	private void procedimento(final int procedimento){
		
		int childCount = table.getChildCount();
		
		int itensSelecionados = 0;
		int itensHabilitados = 0;
		
		// The lists are captured by the anonymous dialogs below, which run only after the user
		// answers. They must not be reassigned.
		ArrayList<View> linhaAgendaTransferir = new ArrayList<View>();
		ArrayList<View> linhaAgendaExcluir = new ArrayList<View>();
		ArrayList<View> linhaAgendaCancelar = new ArrayList<View>();
		
		// Index 0 is the header row and is excluded from both counters and from every action.
		for (int j = childCount - 1; j > -1; j--){
			View view = table.getChildAt(j);
			CheckBox checkBoxItem = (CheckBox) view.findViewById(R.id.checkBoxItem);
			if (checkBoxItem.isEnabled() && j != 0){
				itensHabilitados++;
			}
			if (checkBoxItem.isChecked() && j != 0){
				itensSelecionados++;
				
				if (procedimento == 1 || procedimento == 2){ // processarProcedimento
					
					// Called once per checked row, in bottom-to-top order, using the row's view id
					// as the agenda code.
					processarProcedimento(procedimento, view.getId());
					
					
				}else if (procedimento == 3){ // linhaAgendaExcluir
					linhaAgendaExcluir.add(view);
				}else if (procedimento == 4){ // linhaAgendaCancelar
					linhaAgendaCancelar.add(view);
				}else if (procedimento == 5){ // linhaAgendaTransferir
					linhaAgendaTransferir.add(view);
				}
			}
		}
		
		// With nothing checked, the message depends on whether any enabled row exists: "select an
		// item" if some do, "no schedules" if none.
		if (itensSelecionados == 0 && itensHabilitados != 0){
			alert("Atenção:", "Selecione um item.");
		}else if (itensSelecionados == 0 && itensHabilitados == 0){
			alert("Atenção:", "Não existe agendamentos.");
		}
		
		// The transfer dialog opens preset to the day after the displayed start.
		if (!linhaAgendaTransferir.isEmpty()){
			Calendar data = Calendar.getInstance();
			data.setTime(datainicialA.getTime());
			data.add(Calendar.DAY_OF_MONTH, 1);
			new SelecionarData(this, "Transferir:", data){
				@Override
				public void setData(Calendar dataEscolhida) {
					Log.v(TAG, "Setou a data: " + Utils.dateToString(dataEscolhida.getTime(), "dd/MM/yyyy"));
					
					// fim is the end of the current day, not of the displayed day. A chosen date
					// is accepted only if it is not before that instant. For example, with today
					// the 10th, the 10th is refused and the 11th at midnight passes.
					Calendar fim = Calendar.getInstance();
					fim.set(Calendar.HOUR_OF_DAY, 23);
					fim.set(Calendar.MINUTE, 59);
					fim.set(Calendar.SECOND, 59);
					fim.set(Calendar.MILLISECOND, 999);
					
					if (dataEscolhida.before(fim)){
						alert("Alerta:", "O item só pode ser transferido para dias seguintes.");
					}else{
						SQLiteDatabase database = null;
						try {
							database = db.getWritableDatabase();
							database.beginTransaction();
							
							// Each selected row gets the transferred status and the chosen
							// timestamp, then its row is removed from the table. Once only the
							// header is left, the "no schedules" message is written instead.
							for (int j = 0, limit = linhaAgendaTransferir.size(); j < limit; j++){
								if (table.getChildCount() != 1) {
									View view = linhaAgendaTransferir.get(j);
									Agenda agenda = BeanFactory.createAgenda();
									// 4 = transferido
									agenda.setFgsitagenda(4);
									agenda.setDthragenda(dataEscolhida.getTimeInMillis());
									agenda.getUserUpdate();
									database.update(Agenda.TABELA, agenda.getAsContentValues(), Agenda.CODIGO
											+ "=" + String.valueOf(view.getId()), null);
									table.removeView(view);
								} else {
									TableRow tableRowCabecalho = (TableRow) table
											.findViewById(R.id.linhaCabecalho);
									tableRowCabecalho.removeAllViews();
									popularTabelaSemAgendamento(tableRowCabecalho);
								}
							}
							
							// One transaction covers every update. It is marked successful only
							// after the loop, so an exception leaves none of the updates
							// committed.
							database.setTransactionSuccessful();
							
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
							alert("Erro:", "Erro ao transferir o agendamento.");
						} finally {
							db.endTransaction(database);
						}
					}
				}
				
			}.show();
		}
		// Deletion asks for confirmation first. Each row is deleted in its own transaction, so
		// rows deleted before a failure stay deleted.
		if (!linhaAgendaExcluir.isEmpty()){
			new ConfirmDialog(this, "Deseja excluir os agendamentos selecionados?", "Sim", "Não"){
				@Override
				public void yesOption() {
					try {
						for (int j = 0, limit = linhaAgendaExcluir.size(); j < limit; j++){
							if (table.getChildCount() != 1) {
								View view = linhaAgendaExcluir.get(j);
								SQLiteDatabase database = null;
								database = db.getWritableDatabase();
								database.beginTransaction();
								database.delete(Agenda.TABELA, Agenda.CODIGO
										+ "=" + String.valueOf(view.getId()), null);
								database.setTransactionSuccessful();
								db.endTransaction(database);
								table.removeView(view);
							} else {
								TableRow tableRowCabecalho = (TableRow) table
										.findViewById(R.id.linhaCabecalho);
								tableRowCabecalho.removeAllViews();
								popularTabelaSemAgendamento(tableRowCabecalho);
								
								// Stops the loop once only the header row remains, after placing
								// the "no schedules" message.
								return;
							}
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						alert("Erro:", "Não foi possível excluir os itens selecionado.");
					}
				}
				@Override
				public void noOption() {}
			}.show();
			
		}
		
		// Cancelling keeps the rows on screen. Rows the update actually changed are recoloured
		// instead of reloaded.
		if (!linhaAgendaCancelar.isEmpty()){
			new ConfirmDialog(this, "Deseja cancelar os agendamentos selecionados?", "Sim", "Não"){
				@Override
				public void yesOption() {
					SQLiteDatabase database = null;
					try {
						database = db.getWritableDatabase();
						database.beginTransaction();
						
						for (int j = 0, limit = linhaAgendaCancelar.size(); j < limit; j++){
							View view = linhaAgendaCancelar.get(j);
							Agenda agenda = BeanFactory.createAgenda();
							// 3 = cancelado
							agenda.setFgsitagenda(3);
							agenda.getUserUpdate();
							int linhas = database.update(Agenda.TABELA, agenda.getAsContentValues(), Agenda.CODIGO
									+ "=" + String.valueOf(view.getId()), null);
							
							if (linhas != 0){
								// Row cells carry Integer tags 1 to 6. Looking up 0 to 6 finds
								// every cell, and the colour used is the one
								// populateTableAgendamentos gives to cancelled entries.
								for (int i = 0; i < 7; i++){
									View vi = view.findViewWithTag(i);
									
									if (vi != null && vi instanceof TextView){
										((TextView) vi).setTextColor(AgendaActivity.this.getResources().getColor(R.color.cor_status1));
									}
								}
							}
						}
						// All cancellations share one transaction, committed only after every row
						// has been handled.
						database.setTransactionSuccessful();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						alert("Erro:", "Não foi possível cancelar os itens selecionado.");
					} finally {
						db.endTransaction(database);
					}
				}
				@Override
				public void noOption() {}
			}.show();
			
		}
		
		
	}
	
	/**
	 * Adds a single white "Sem agendamentos." cell to the given header row. It is used both after
	 * the last row is removed and when a query returns nothing.
	 */
	private void popularTabelaSemAgendamento(TableRow tableRowCabecalho){
		TextView textViewAgendamento = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
		textViewAgendamento.setTextColor(Color.WHITE);
		textViewAgendamento.setText("Sem agendamentos.");
		tableRowCabecalho.addView(textViewAgendamento);
	}
	
	/**
	 * Creates waiting agenda entries for each day from inicio to fim, for every client on a route
	 * whose weekday matches that day. Clients that already have an entry anywhere in the range are
	 * skipped.
	 */
	private void gerarAgendamento(long inicio, long fim) {
		Calendar dataAtual = Calendar.getInstance();
		dataAtual.set(Calendar.HOUR_OF_DAY, 0);
		dataAtual.set(Calendar.MINUTE, 0);
		dataAtual.set(Calendar.SECOND, 0);
		dataAtual.set(Calendar.MILLISECOND, 0);
		
		Calendar dataInicial = new GregorianCalendar();
		dataInicial.setTimeInMillis(inicio);
		Calendar dataFinal = new GregorianCalendar();
		dataFinal.setTimeInMillis(fim);
		
		// A reversed range shows an alert and only redisplays the current window; nothing is
		// written.
		if (dataFinal.before(dataInicial)){
			alert("Alerta:", "Data final deve ser maior que a inicial.");
			populateTableAgendamentos(datainicialA, datafinalA);
			return;
		}
		Cursor cursorA = null;
		Cursor cursor = null;
		Cursor cursorRoteiro = null;
		SQLiteDatabase database = null;
		try {
			database = db.getReadableDatabase();
			database.beginTransaction();
			StringBuilder filtroVendedor = null;
			
			// A seller value of 0 leaves filtroVendedor null, so route lookup and generation cover
			// every route.
			if (cdvendedor != 0){
				filtroVendedor = new StringBuilder(" R." + Roteiro.CDVENDEDOR + "=" + UtilsValues.getStringValue(cdvendedor));
			}
			
			cursorRoteiro = database.query(Roteiro.TABELA + " R ", new String[] { Roteiro.CODIGO }, (filtroVendedor != null?filtroVendedor.toString():null), null, null, null, null);

			// With no matching route, only an alert is shown. The transaction is still marked
			// successful, with nothing written.
			if (cursorRoteiro.getCount() != 0){
				
				String sql = Agenda.TABELA + " A INNER JOIN " + RoteiroCliente.TABELA + " RC" + " ON A." + Agenda.CDCLIENTE + "=RC."
				+ RoteiroCliente.CDCLIENTE + " INNER JOIN " + Roteiro.TABELA + " R ON RC." + RoteiroCliente.CDROTEIRO + "=R." + Roteiro.CODIGO;
				
				String[] columns = new String[] {"A." + Agenda.CODIGO, "A." + Agenda.CDCLIENTE};
				
				// The existing-entry list is built once for the whole range. For example, for a
				// range from the 10th to the 12th, a client with an entry on the 11th gets none on
				// the 10th or the 12th.
				StringBuilder where = new StringBuilder(Agenda.DTHRAGENDA + ">=" + String.valueOf(inicio)
					+ " AND " + Agenda.DTHRAGENDA + "<=" + String.valueOf(fim)
					+ (filtroVendedor != null ? (" AND " + filtroVendedor) : ""));
				
				cursorA = database.query(sql, columns, where.toString(), null, null, null, null);
				
				boolean possuiAgendamentos = ((cursorA.getCount() != 0) ? true : false);
				
				List<Integer> clientes = new ArrayList<Integer>();
				
				if (possuiAgendamentos){
					cursorA.moveToFirst();
					do {
						clientes.add(cursorA.getInt(1));
					} while (cursorA.moveToNext());
				}
				
				// dataInicial starts at midnight and fim is 23:59:59.999, so a range from the 10th
				// to the 12th runs for the 10th, 11th and 12th. It stops when the 13th at midnight
				// is after the end.
				while ((dataInicial.before(dataFinal) || (((dataInicial).compareTo((dataFinal)) == 0)))){

					String sqlC = Roteiro.TABELA + " R INNER JOIN " + RoteiroCliente.TABELA + " RC" + " ON R." + Roteiro.CODIGO + "=RC."
						+ RoteiroCliente.CDROTEIRO;
					
					String[] columnsC = new String[] {"DISTINCT RC." + RoteiroCliente.CDCLIENTE};
					
					// The route weekday column is compared with Calendar.DAY_OF_WEEK, which
					// numbers Sunday as 1 through Saturday as 7.
					StringBuilder whereC = new StringBuilder(Roteiro.FGDIASEMANA + " = " + dataInicial.get(Calendar.DAY_OF_WEEK) 
						+ (filtroVendedor != null ? (" AND " + filtroVendedor) : ""));
					
					cursor = database.query(sqlC, columnsC, whereC.toString(), null, null, null, "RC." + RoteiroCliente.NRSEQ);
					
					if (cursor.getCount() != 0){
						
						cursor.moveToFirst();
						do{
							Integer cdcliente = Integer.valueOf(cursor.getInt(0));
							
							// Newly inserted clients are not added to the list. So in a two-week
							// range, a client on a Monday route gets an entry on both Mondays.
							if (!clientes.contains(cdcliente)){
								Agenda agenda = BeanFactory.createAgenda();
								agenda.setCdcliente(cdcliente.intValue());
								agenda.setDthragenda(dataInicial.getTimeInMillis());
								// 1 = aguardando
								agenda.setFgsitagenda(1);
								agenda.getUserInsert();
								database.insert(Agenda.TABELA, null, agenda.getAsContentValues());
							}
							
						}while (cursor.moveToNext());
						
					}
					
					// Each day's cursor is closed before the next query reuses the variable.
					db.closeCursor(cursor);
					dataInicial.add(Calendar.DAY_OF_MONTH, 1);
				}
			} else {
				alert("Alerta:", "Você não possui roteiros.");
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			// Failures are only logged and the transaction is left uncommitted; no alert is shown
			// here.
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursorRoteiro);
			db.closeCursor(cursor);
			db.closeCursor(cursorA);
			db.endTransaction(database);
			// Whatever range was generated, the window always jumps back to today before the table
			// is rebuilt.
			obterDataHojeAgendamento();
			populateTableAgendamentos(datainicialA, datafinalA);
		}
	}
	
	/**
	 * Removes every row from the end down to index 1, keeping the header row. It also empties the
	 * header cells so the next populate can add them again.
	 */
	private void limparTabela(){
		int childCount = table.getChildCount();
		for (int j = childCount - 1; j > 0; j--){
			table.removeViewAt(j);
		}
		TableRow tableRowCabecalhoAgenda = (TableRow) table.findViewById(R.id.tableRowCabecalhoAgenda);
		tableRowCabecalhoAgenda.removeAllViews();
	}
	
	/**
	 * Builds a Portuguese long date of the form weekday, day number, " de ", month name, " de ",
	 * year, and shows it in the filter label. The day number is not padded.
	 */
	private void displayDataAgendaentos(Calendar data){
		StringBuilder dataformatada = new StringBuilder("");
		
		switch (data.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			dataformatada.append("Domingo, ");
			break;
		case Calendar.MONDAY:
			dataformatada.append("Segunda-feira, ");
			break;
		case Calendar.TUESDAY:
			dataformatada.append("Terça-feira, ");
			break;
		case Calendar.WEDNESDAY:
			dataformatada.append("Quarta-feira, ");
			break;
		case Calendar.THURSDAY:
			dataformatada.append("Quinta-feira, ");
			break;
		case Calendar.FRIDAY:
			dataformatada.append("Sexta-feira, ");
			break;
		case Calendar.SATURDAY:
			dataformatada.append("Sábado, ");
			break;
		}
		
		dataformatada.append(data.get(Calendar.DAY_OF_MONTH)).append(" de ");
		
		switch (data.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			dataformatada.append("Janeiro");
			break;
		case Calendar.FEBRUARY:
			dataformatada.append("Fevereiro");
			break;
		case Calendar.MARCH:
			dataformatada.append("Março");
			break;
		case Calendar.APRIL:
			dataformatada.append("Abril");
			break;
		case Calendar.MAY:
			dataformatada.append("Maio");
			break;
		case Calendar.JUNE:
			dataformatada.append("Junho");
			break;
		case Calendar.JULY:
			dataformatada.append("Julho");
			break;
		case Calendar.AUGUST:
			dataformatada.append("Agosto");
			break;
		case Calendar.SEPTEMBER:
			dataformatada.append("Setembro");
			break;
		case Calendar.OCTOBER:
			dataformatada.append("Outubro");
			break;
		case Calendar.NOVEMBER:
			dataformatada.append("Novembro");
			break;
		case Calendar.DECEMBER:
			dataformatada.append("Dezembro");
			break;
		}
		
		dataformatada.append(" de ").append(data.get(Calendar.YEAR));
		
		textViewDataFiltro.setText(dataformatada.toString());
	}
	
	/**
	 * Lists the entries whose agenda time falls inclusively between the two Calendars. They are
	 * ordered by route sequence and then status, and only clients with an active address are
	 * included.
	 */
	private void populateTableAgendamentos(Calendar datainicioagendamento, Calendar datafimagendamento) {
		displayDataAgendaentos(datainicioagendamento);
		
		
		// A seller value of 0 replaces the equality with a test for routes that have a null or
		// zero seller.
		String filtroVendedorC = " AND R." + Roteiro.CDVENDEDOR + "=" + UtilsValues.getStringValue(cdvendedor);
		
		if (cdvendedor == 0){
			filtroVendedorC = " AND (R." + Roteiro.CDVENDEDOR + " is null or R." + Roteiro.CDVENDEDOR + " = 0)"; 
		}
		
		SQLiteDatabase database = null;
		Cursor cursorAgenda = null;
		try {
			database = db.getReadableDatabase();
			database.beginTransaction();
			cursorAgenda = database
				.query(Agenda.TABELA 
						+ " A INNER JOIN " + RoteiroCliente.TABELA + " RC" + " ON A." + Agenda.CDCLIENTE + "=RC." 
								+ RoteiroCliente.CDCLIENTE + " INNER JOIN " + Roteiro.TABELA + " R" + " ON RC." 
								+ RoteiroCliente.CDROTEIRO + "=R." + Roteiro.CODIGO + " INNER JOIN " + Cliente.TABELA + " C"
								+ " ON A." + Agenda.CDCLIENTE + "=C." + Cliente.CODIGO + " INNER JOIN " + Endereco.TABELA + " E" 
								+ " ON RC." + RoteiroCliente.CDENDERECO + "=E." + Endereco.CODIGO + " AND E." + Endereco.ATIVO + "=1"
								+ " INNER JOIN " + Cidade.TABELA + " CID"
								+ " ON E." + Endereco.CDCIDADE + "=CID." + Cidade.CODIGO + " INNER JOIN " + Estado.TABELA + " EST"
								+ " ON E." + Endereco.CDESTADO + "=EST." + Estado.CODIGO, 
							new String[] { 
										"DISTINCT A." + Agenda.CODIGO, 
										"C." + Cliente.IDCLIENTE, 
										"C." + campoidfantasiaourazao,
										"A." + Agenda.FGSITAGENDA, 
										"E." + Endereco.NMENDERECO, 
										"E." + Endereco.NRNUMERO,
										"E." + Endereco.NMCOMPLEMENTO, 
										"E." + Endereco.NMBAIRRO,
										"CID." + Cidade.NOME,
										"EST." + Estado.ID,
										"A." + Agenda.DTHRVISITA,
										"E." + Endereco.IDFONE,
										"E." + Endereco.IDCELULAR,
										"E." + Endereco.IDFAX }, 
							
									Agenda.DTHRAGENDA + ">=" + String.valueOf(datainicioagendamento.getTimeInMillis()) 
										+ " AND " + Agenda.DTHRAGENDA + "<=" + String.valueOf(datafimagendamento.getTimeInMillis())
										+ filtroVendedorC,
										 null, null, null,  "RC." + RoteiroCliente.NRSEQ + ", A." + Agenda.FGSITAGENDA);

			// The transaction is marked successful right after the query, before the rows are
			// read.
			database.setTransactionSuccessful();
			boolean possuiAgendamentos = ((cursorAgenda.getCount() != 0) ? true : false);
			
			TableRow tableRowCabecalhoAgenda = (TableRow) table.findViewById(R.id.tableRowCabecalhoAgenda);
			
			// The table is cleared only after the query has succeeded. If the query throws, the
			// previous rows stay on screen and an error alert is shown.
			limparTabela();
			
			if (possuiAgendamentos) {
				
				cursorAgenda.moveToFirst();
				
				// Row actions are enabled only when at least one entry exists. ativarBotoes leaves
				// them off for the read-only login.
				ativarBotoes(true);
				
				CheckBox checkBoxCabecalho = (CheckBox) View.inflate(this, R.layout.visualizar_dados_checkbox, null);
				
				// The header checkbox checks or unchecks every enabled data row through
				// checkItens.
				checkBoxCabecalho.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						checkItens(isChecked);
					}
				});
				
				TextView textViewIdCabecalho = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewIdCabecalho.setText("ID");

				TextView textViewClienteCabecalho = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewClienteCabecalho.setText("Cliente");
				
				TextView textViewEnderecoCabecalho = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewEnderecoCabecalho.setText("Endereço");
				
				TextView textViewBairroCabecalho = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewBairroCabecalho.setText("Bairro");
				
				TextView textViewTelefoneCabecalho = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewTelefoneCabecalho.setText("Telefone");
				
				TextView textViewLocalidadeCabecalho = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewLocalidadeCabecalho.setText("Localidade");
				
				tableRowCabecalhoAgenda.addView(checkBoxCabecalho);
				tableRowCabecalhoAgenda.addView(textViewIdCabecalho);
				tableRowCabecalhoAgenda.addView(textViewClienteCabecalho);
				tableRowCabecalhoAgenda.addView(textViewEnderecoCabecalho);
				tableRowCabecalhoAgenda.addView(textViewBairroCabecalho);
				tableRowCabecalhoAgenda.addView(textViewTelefoneCabecalho);
				tableRowCabecalhoAgenda.addView(textViewLocalidadeCabecalho);
				
				int background1 = getResources().getColor(R.color.cor_fundo_lin_tabela1);
				int background2 = getResources().getColor(R.color.cor_fundo_lin_tabela2);
				
				boolean backgroundalternar = true;
				
				// Background colours alternate starting with background1, so the first, third and
				// fifth rows share a colour.
				do {
					int background = (backgroundalternar ? background1 : background2);
					backgroundalternar = (backgroundalternar ? false : true);
					
					TableRow tableRowAgenda = (TableRow) View.inflate(this, R.layout.visualizar_dados_tabela_linha, null);
					tableRowAgenda.setBackgroundColor(background);
					// The agenda code becomes the row's view id. procedimento and
					// processarProcedimento later read it back with getId.
					tableRowAgenda.setId(cursorAgenda.getInt(0)/* CDAGENDA */);
					
					// Status 1, 2, 3 and 5 each get their own colour, and any other value, such as
					// 4, falls to the default colour.
					int situacaoDaLinha = cursorAgenda.getInt(3);

					int cor_status = 0;

					switch (situacaoDaLinha) {
					case 1:
						cor_status = getResources().getColor(R.color.cor_status2);
						break;
					case 2:
						cor_status = getResources().getColor(R.color.cor_status3);
						break;
					case 3:
						cor_status = getResources().getColor(R.color.cor_status1);
						break;
					case 5:
						cor_status = getResources().getColor(R.color.cor_status5);
						break;
					default:
						cor_status = getResources().getColor(R.color.cor_status4);
						break;
					}
					
					CheckBox checkBoxItem = (CheckBox) View.inflate(this, R.layout.visualizar_dados_checkbox, null);

					TextView textViewId = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					// Each text cell gets an Integer tag from 1 to 6, which the cancel action uses
					// to recolour the row.
					textViewId.setTag(Integer.valueOf(1));
					textViewId.setTextColor(cor_status);
					String id = cursorAgenda.getString(1/* IDCLIENTE */);

					if (id == null) {
						id = "";
					}

					textViewId.setText(id);

					TextView textViewCliente = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					textViewCliente.setTag(Integer.valueOf(2));
					textViewCliente.setTextColor(cor_status);
					String cliente = cursorAgenda.getString(2/* FANTASIA OU RAZAO */);

					if (cliente == null) {
						cliente = "";
					}

					textViewCliente.setText(cliente);

					TextView textViewEndereco = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					textViewEndereco.setTag(Integer.valueOf(3));
					textViewEndereco.setTextColor(cor_status);
					
					// The address is built as street, a comma and the number, plus " - " and the
					// complement only when the complement is not blank.
					String enderecoCompleto = (cursorAgenda.getString(4/* RUA */) + ", " + String
							.valueOf(cursorAgenda.getInt(5/* NUMERO */)));

					String complemento = cursorAgenda.getString(6/* COMPLEMENTO */);
					if (complemento != null && !"".equals(complemento.trim())) {
						enderecoCompleto += (" - " + complemento);
					}

					textViewEndereco.setText(enderecoCompleto);

					TextView textViewBairro = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					textViewBairro.setTag(Integer.valueOf(4));
					textViewBairro.setTextColor(cor_status);
					String bairro = cursorAgenda.getString(7/* BAIRRO */);

					if (bairro == null) {
						bairro = "";
					}

					textViewBairro.setText(bairro);

					// The phone falls back to the mobile and then the fax. A blank phone or mobile
					// counts as missing, but only a null fax is turned into an empty string.
					String telefoneCompleto = cursorAgenda.getString(11/* TELEFONE */);

					if (telefoneCompleto == null || telefoneCompleto.trim().isEmpty()) {
						telefoneCompleto = cursorAgenda.getString(12/* CELULAR */);
					}
					
					if (telefoneCompleto == null || telefoneCompleto.trim().isEmpty()) {
						telefoneCompleto = cursorAgenda.getString(13/* FAX */);
					}

					if (telefoneCompleto == null) {
						telefoneCompleto = "";
					}

					TextView textViewTelefone = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					textViewTelefone.setTag(Integer.valueOf(5));
					textViewTelefone.setTextColor(cor_status);
					textViewTelefone.setText(telefoneCompleto);
					
					TextView textViewLocalidade = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					textViewLocalidade.setTag(Integer.valueOf(6));
					textViewLocalidade.setTextColor(cor_status);
					String cidade = cursorAgenda.getString(8/* CIDADE */) + "/" + cursorAgenda.getString(9/* UF */);
					textViewLocalidade.setText(cidade);
					
					// Tapping a row opens an order for that entry directly, whether or not its
					// checkbox is checked.
					tableRowAgenda.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							processarProcedimento(1, v.getId());
						}
					});

					tableRowAgenda.addView(checkBoxItem);
					tableRowAgenda.addView(textViewId);
					tableRowAgenda.addView(textViewCliente);
					tableRowAgenda.addView(textViewEndereco);
					tableRowAgenda.addView(textViewBairro);
					tableRowAgenda.addView(textViewTelefone);
					tableRowAgenda.addView(textViewLocalidade);

					table.addView(tableRowAgenda);
				} while (cursorAgenda.moveToNext());
			}else {
				
				// With no entries, the header row holds only the "no schedules" message and the
				// action buttons are disabled.
				popularTabelaSemAgendamento(tableRowCabecalhoAgenda);
				
				ativarBotoes(false);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			alert("Erro:", "Erro ao obter o agendamento.");
		} finally {
			db.closeCursor(cursorAgenda);
			db.endTransaction(database);
		}
	}
	
	/**
	 * The generate button is not touched here, so it stays enabled for normal logins even when the
	 * day is empty.
	 */
	private void ativarBotoes(boolean bate){
		if (!userMaster) {
			imageButtonNovoPedido.setEnabled(bate);
			imageButtonNovoHistorico.setEnabled(bate);
			imageButtonTransferir.setEnabled(bate);
			imageButtonCancelarAgendamento.setEnabled(bate);
			imageButtonExcluirItemAgenda.setEnabled(bate);
		}
	}
	
	/**
	 * Sets every enabled data checkbox to the given state, skipping the header row at index 0.
	 */
	private void checkItens(boolean teste){
		int childCount = table.getChildCount();
		for (int j = 0; j < childCount; j++){
			View view = table.getChildAt(j);
			CheckBox checkBoxItem = (CheckBox) view.findViewById(R.id.checkBoxItem);
			if (checkBoxItem.isEnabled() && j != 0){
				checkBoxItem.setChecked(teste);
			}
		}
	}
	
	/**
	 * Opens the period dialog preset to the displayed start day. updateALLDisplay is called after
	 * show so that both fields start with that same date.
	 */
	private void gerarAgendamento() {

		CustomizeDialog customizeDialog = new CustomizeDialog(this, datainicialA);
		customizeDialog.show();
		customizeDialog.updateALLDisplay();

	}
	
	/**
	 * Two-field period dialog. The OK button parses both fields and passes them as epoch
	 * milliseconds to the generating overload of gerarAgendamento.
	 */
	public class CustomizeDialog extends Dialog implements
			View.OnClickListener {
		
		private EditText editTextPeriodoDe;
		private EditText editTextPeriodoAte;
		
		private ImageButton imageButtonDe;
		private ImageButton imageButtonAte;
		private Button buttonGerarAgendamentos;
		private Button buttonCancelar;
		private Context context;
		/**
		 * One date is shared by both fields, so the picker opens at the last date chosen for
		 * either field.
		 */
		private int mYear, mMonth, mDay;
		/**
		 * Records which field the picker callback should write to: true for the start field, false
		 * for the end field.
		 */
		private boolean trueEntregaOuFalseEmissao = false;

		public CustomizeDialog(Context context, Calendar c) {
			super(context);
			this.context = context;
			setTitle("Período:");

			setContentView(R.layout.agenda_visitas_dialog_gerar_agendamento);

			// A null date falls back to the current day.
			if (c == null) {
				c = Calendar.getInstance();
			}
			// initialize with the given date
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);

			editTextPeriodoDe = (EditText) findViewById(R.id.editTextPeriodoDe);
			editTextPeriodoAte = (EditText) findViewById(R.id.editTextPeriodoAte);

			imageButtonDe = (ImageButton) findViewById(R.id.imageButtonDe);
			imageButtonDe.setOnClickListener(this);
			imageButtonAte = (ImageButton) findViewById(R.id.imageButtonAte);
			imageButtonAte.setOnClickListener(this);
			buttonGerarAgendamentos = (Button) findViewById(R.id.buttonDataOk);
			buttonGerarAgendamentos.setOnClickListener(this);
			buttonCancelar = (Button) findViewById(R.id.buttonAgendaCancelar);
			buttonCancelar.setOnClickListener(this);

			editTextPeriodoDe.requestFocus();
		}
		
		/**
		 * The target flag is set before the picker is shown, so the asynchronous callback writes
		 * into the field whose button was pressed.
		 */
		private void onPenCalendar(boolean trueDeOuFalseAte) {

			trueEntregaOuFalseEmissao = trueDeOuFalseAte;
			
			DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {

					mYear = year;
					mMonth = monthOfYear;
					mDay = dayOfMonth;
					updateDisplay();
				}
			};

			DatePickerDialog datePickerDialog = new DatePickerDialog(
					this.context, dateListener, mYear, mMonth, mDay);
			datePickerDialog.setTitle("Data:");
			datePickerDialog.show();
		}

		public void updateALLDisplay() {
			editTextPeriodoDe
					.setText(appendData(mDay, mMonth, mYear));
			
			editTextPeriodoAte
			.setText(appendData(mDay, mMonth, mYear));
		}
		
		private void updateDisplay() {
			if(trueEntregaOuFalseEmissao){
				editTextPeriodoDe
				.setText(appendData(mDay, mMonth, mYear));
				
			}else {
				
				editTextPeriodoAte
				.setText(appendData(mDay, mMonth, mYear));
				
			}
		}
		
		/**
		 * Formats as day/month/year. Day and month go through Utils.fixString with fill "0" and
		 * width 2, and the month gets 1 added because Calendar counts January as 0.
		 */
		private String appendData(int dia, int mes, int ano) {
			return (new StringBuilder()
					// Month is 0 based so add 1
					.append(Utils.fixString(String.valueOf(dia), false, "0",2))
					.append("/").append(Utils.fixString(String.valueOf(mes + 1), false, "0",2))
					.append("/").append(ano)).toString();
		}
		
		@Override
		public void onClick(View v) {
			Calendar inicio = null;
			Calendar fim = null;
			switch (v.getId()) {
			case R.id.imageButtonDe:
				
				Log.v(TAG, "Clicou no botão de.");
				
				editTextPeriodoDe.requestFocus();
				onPenCalendar(true);
				
				break;
			case R.id.imageButtonAte:
				
				Log.v(TAG, "Clicou no botão até.");
				
				editTextPeriodoAte.requestFocus();
				onPenCalendar(false);
				
				break;
			// The start is set to 00:00:00.000 and the end to 23:59:59.999 of the parsed days. A
			// parse failure alerts and breaks before dismiss, so the dialog stays open for
			// correction.
			case R.id.buttonDataOk:
				Log.v(TAG, "Clicou no botão ok.");
				
				String dataDeString = editTextPeriodoDe.getText().toString();
				
				if (dataDeString != null && !dataDeString.isEmpty()) {
					
					try {
						
						Date dataDe = Utils.stringToDate(dataDeString);
						
						Calendar day = Calendar.getInstance();
						day.setTime(dataDe);
						
						day.set(Calendar.HOUR_OF_DAY, 0);
						day.set(Calendar.MINUTE, 0);
						day.set(Calendar.SECOND, 0);
						day.set(Calendar.MILLISECOND, 0);
						
						inicio = day;
					} catch (Exception e) {
						alert("Erro:", "Data inválida");
						editTextPeriodoDe.requestFocus();
						break;
					}
				}
				
				String dataAteString = editTextPeriodoAte.getText().toString();
				
				if (dataAteString != null && !dataAteString.isEmpty()) {
					try {
						
						Date dataAte = Utils.stringToDate(dataAteString);
						
						Calendar day = Calendar.getInstance();
						day.setTime(dataAte);
						
						day.set(Calendar.HOUR_OF_DAY, 23);
						day.set(Calendar.MINUTE, 59);
						day.set(Calendar.SECOND, 59);
						day.set(Calendar.MILLISECOND, 999);
						
						fim = day;
					} catch (Exception e) {
						alert("Erro:", "Data inválida");
						editTextPeriodoAte.requestFocus();
						break;
					}
				}
				// If either field is empty, its bound stays null and nothing is generated, but the
				// dialog still closes. The cleared table is rebuilt by gerarAgendamento on both
				// its success and its rejection paths.
				if (inicio != null && fim != null) {
					limparTabela();
					gerarAgendamento(inicio.getTime().getTime(), fim.getTime().getTime());
				}
				
				dismiss();
				break;
			case R.id.buttonAgendaCancelar:
				
				Log.v(TAG, "Clicou no botão cancelar.");
				
				dismiss();
				break;
			}
		}

	}
	
	/**
	 * Every touch or key restarts the inactivity timeout.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		timeout.reiniciar(this);
	}
	
	/**
	 * Back does not pop the stack. It always returns to the main screen with the caller's value.
	 */
	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		voltarTelaInicial();
	}
	
	/**
	 * This activity is finished, and the main screen is started with the value it was opened with.
	 */
	private void voltarTelaInicial() {
		Intent returnIntent = new Intent(this, CommerceMobileActivity.class);
		returnIntent.putExtra(VendasFragment.TAG+".fragmento", fragmento);
		finish();
		startActivity(returnIntent);
	}

	/**
	 * Shows a single-button dialog that does not block, so code after any alert call keeps
	 * running.
	 */
	private void alert(String cTitle, String cText) {
		AlertDialog.Builder dialogo = new AlertDialog.Builder(this);// Abre a caixa de dialogo "AlertDialog"
		dialogo.setTitle(cTitle);
		dialogo.setMessage(cText);
		dialogo.setNeutralButton("OK", null);
		dialogo.show();
	}
	
	/**
	 * Reusable one-date dialog. Subclasses receive the parsed date in setData only when OK is
	 * pressed with non-empty text that parses.
	 */
	public abstract class SelecionarData extends Dialog implements
			View.OnClickListener {
		
		private EditText editTextData;
		
		private Button buttonDataOk;
		private Button buttonAgendaCancelar;
		private ImageButton imageButtonData;
		private Context context;
		private int mYear, mMonth, mDay;

		/**
		 * The date passed in is read without a null check, so callers must pass a non-null
		 * Calendar.
		 */
		public SelecionarData(Context context, String titulo, Calendar c) {
			super(context);
			this.context = context;
			setTitle(titulo);

			setContentView(R.layout.agenda_visitas_dialog_data);

			editTextData = (EditText) findViewById(R.id.editTextData);

			// initialize with the given date
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);

			buttonDataOk = (Button) findViewById(R.id.buttonDataOk);
			buttonDataOk.setOnClickListener(this);
			buttonAgendaCancelar = (Button) findViewById(R.id.buttonAgendaCancelar);
			buttonAgendaCancelar.setOnClickListener(this);
			imageButtonData = (ImageButton) findViewById(R.id.imageButtonData);
			imageButtonData.setOnClickListener(this);
			
			// Fills the text field at once, so the preset date is visible when the dialog opens.
			updateDisplay();
		}
		
		private void onPenCalendar() {
			DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {

					mYear = year;
					mMonth = monthOfYear;
					mDay = dayOfMonth;
					updateDisplay();
				}
			};

			DatePickerDialog datePickerDialog = new DatePickerDialog(
					this.context, dateListener, mYear, mMonth, mDay);
			datePickerDialog.setTitle("Data:");
			datePickerDialog.show();
		}

		private void updateDisplay() {
			editTextData
					.setText(appendData(mDay, mMonth, mYear));
		}

		/**
		 * Same day/month/year layout as the period dialog, with the month shifted from Calendar's
		 * 0-based numbering.
		 */
		private String appendData(int dia, int mes, int ano) {
			return (new StringBuilder()
					// Month is 0 based so add 1
					.append(Utils.fixString(String.valueOf(dia), false, "0",2)).append("/")
					.append(Utils.fixString(String.valueOf(mes + 1), false, "0",2)).append("/")
					.append(ano)).toString();
		}

		/**
		 * Called on the UI thread with the parsed date, before the dialog closes.
		 */
		public abstract void setData(Calendar data);
		
		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.buttonDataOk:
				
				Log.v(TAG, "Clicou no botão ok.");
				
				String dataString = editTextData.getText().toString();
				// Empty text makes OK do nothing and leaves the dialog open.
				if (dataString != null && !dataString.isEmpty()){
					
					// setData runs inside the try, so an exception thrown by a subclass is also
					// reported as "Data inválida" and keeps the dialog open.
					try {
						
						Date datanova = Utils.stringToDate(dataString);
						
						Calendar data = Calendar.getInstance();
						data.setTime(datanova);
						
						setData(data);
					} catch (Exception e) {
						alert("Erro:", "Data inválida");
						editTextData.requestFocus();
						break;
					}
					dismiss();
				}
				
				break;
			case R.id.buttonAgendaCancelar:
				
				Log.v(TAG, "Clicou no botão cancelar.");
				
				dismiss();
				break;
			case R.id.imageButtonData:
				
				Log.v(TAG, "Clicou no botão abrir calendário.");
				
				onPenCalendar();
				break;
			}
		}

	}
}
