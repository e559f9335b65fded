/*
 * Lets a user browse and edit a client's extra addresses, meaning the rows of the address table
 * whose principal flag is not 1, across a list tab and an edit tab. The addresses sit in one
 * cursor. The navigation buttons and the menu move that cursor, and visualizarRegistroTab2 copies
 * the current row into the edit form. The form's widgets and the list are reached only through the
 * two nested interfaces, whose implementations arrive through the setters. bundleValores carries
 * the shared state across recreation: the client code, the edit permission, the position, the
 * pending action (1 insert, 2 update, 3 delete) and the selecionando flag. A save validates the
 * form, writes to the database, then re-queries, rebuilds the list and refreshes the form, in that
 * order.
 */
package br.com.cyrefen.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Cidade;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.Estado;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.SlidingTabLayout;
import br.com.cyrefen.utils.Utils;
import br.com.cyrefen.utils.ViewPagerAdapter;
import br.com.cyrefen.utils.ViewPagerExtra;
import br.com.zenvatec.androidtools.utils.ListAdapterValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CadastroClientesEnderecoActivity extends FragmentActivity {
	/**
	 * Also used as the prefix of the position key written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	public static String TAG = "CadCliEndActivity";
	/**
	 * Key names inside bundleValores; codcliente, alteraEnderecos, insertUpdateDelete, posCursor
	 * and selecionando are written by this class.
	 */
	public static final String codcliente = "codcliente";
	public static final String alteraEnderecos = "alteraEnderecos";
	public static final String insertUpdateDelete = "insertUpdateDelete";
	public static final String posCursor = "posCursor";
	public static final String selecionando = "selecionando";
	public static final String list = "list";

	private ImageButton imageButtonNovo, imageButtonSalvar,
			imageButtonProcurar, imageButtonExcluir, imageButtonAnterior,
			imageButtonProximo, imageButtonHome;
	private DataBaseManager db = null;
	/**
	 * Addresses of the current client. Its position is the record that update and delete target
	 * and that the edit tab shows. It is closed and replaced on each re-query and closed again on
	 * destroy.
	 */
	private Cursor cursorEndereco = null;
	/**
	 * Mutable screen state, saved whole in onSaveInstanceState so a pending action and the flags
	 * survive recreation.
	 */
	private Bundle bundleValores = null;
	private ViewPagerExtra pager;
	private ViewPagerAdapter adapter;
	private SlidingTabLayout tabs;
	/**
	 * Index order must match fragmentos: 0 is the list tab and 1 is the edit tab, which actionNovo
	 * opens with setCurrentItem(1).
	 */
	private CharSequence titulos[] = { "Endereços", "Editar" };
	private int numTabs = 2;
	/**
	 * Only the initializer assigns it, so it stays 0 and the pager opens on the list tab.
	 */
	private int fragmentoTab = 0;
	/**
	 * Updated by the page listener on every tab change.
	 */
	private int tabAtual = 0;
	private List<String> fragmentos;

	/**
	 * Null until a list implementation is registered; visualizarRegistroTab2 skips filling the
	 * form while it is null.
	 */
	private CadastroClientesEnderecosFragmentEvent cadastroClientesEnderecosFragmentEvent;
	/**
	 * Dereferenced without a null check by salvarRegistro, limparCampos, popularSpinnerCidade and
	 * the form filler, so it must be registered before any of them runs.
	 */
	private CadastroClientesEnderecoEditarFragmentEvent cadastroClientesEnderecoEditarFragmentEvent;
	/**
	 * Built once in onCreate: when any state exists, position 0 is key -1 with empty text,
	 * followed by the states ordered by Estado.ID.
	 */
	private ListAdapterValues ufAdapter = null;
	/**
	 * Rebuilt for each state by popularSpinnerCidade and null before its first call;
	 * salvarRegistro reads keys from it.
	 */
	private ListAdapterValues cidadeAdapter = null;
	/**
	 * Restarted on every user interaction.
	 */
	private TimeOut timeout;

	/**
	 * Returns the live cursor itself, so moving it elsewhere changes which row save and delete act
	 * on.
	 */
	public Cursor getCursorEndereco() {
		return cursorEndereco;
	}

	public ViewPagerExtra getPager() {
		return pager;
	}

	public Bundle getBundleValores() {
		return bundleValores;
	}

	/*Classes de listadapter*/
	public ListAdapterValues getListAdapterValuesUF() {
		return ufAdapter;
	}

	public ListAdapterValues getListAdapterValuesCidades() {
		return cidadeAdapter;
	}
	
	/*Fragments getters and setters*/
	public CadastroClientesEnderecosFragmentEvent getCadastroClientesEnderecosFragmentEvent() {
		return cadastroClientesEnderecosFragmentEvent;
	}

	public void setCadastroClientesEnderecosFragmentEvent(
			CadastroClientesEnderecosFragmentEvent cadastroClientesEnderecosFragmentEvent) {
		this.cadastroClientesEnderecosFragmentEvent = cadastroClientesEnderecosFragmentEvent;
	}

	public CadastroClientesEnderecoEditarFragmentEvent getCadastroClientesEnderecoEditarFragmentEvent() {
		return cadastroClientesEnderecoEditarFragmentEvent;
	}

	public void setCadastroClientesEnderecoEditarFragmentEvent(
			CadastroClientesEnderecoEditarFragmentEvent cadastroClientesEnderecoEditarFragmentEvent) {
		this.cadastroClientesEnderecoEditarFragmentEvent = cadastroClientesEnderecoEditarFragmentEvent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Obtained before anything else so onUserInteraction always finds it set.
		timeout = TimeOut.getInstancia(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cadastro_clientes);
		bundleValores = new Bundle();

		Intent intent = getIntent();
		// Expects the launching intent to carry extras; an absent code key reads as 0.
		int codigo = intent.getExtras().getInt(
				CadastroClientesActivity.TAG + "." + Cliente.CODIGO);
		// This permission gates Save here and New and Delete in ativaDesativaBotoes.
		boolean alteraOutrosEnderecos = intent.getBooleanExtra(
				CadastroClientesActivity.TAG + ".alteraoutrosenderecos", false);
		SQLiteDatabase sqLiteDatabase = null;
		db = DataBaseManager.getDb();
		// Position of the client list: the saved-state key first, then the intent extra, then -1.
		int intPosicao = intent.getIntExtra(CadastroClientesActivity.TAG + "." + posCursor, -1);

		// The saved key wins. Otherwise the same intent value as the default above is read again,
		// falling back to -1.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(TAG + "." + posCursor)) {
				intPosicao = savedInstanceState.getInt(TAG + "." + posCursor);
			} else {
				intPosicao = intent.getIntExtra(CadastroClientesActivity.TAG
						+ "." + posCursor, -1);
			}
			// The restored bundle replaces the fresh empty one, so the defaults below are skipped
			// for it.
			if (savedInstanceState.containsKey("bundleValores")) {
				bundleValores = savedInstanceState.getBundle("bundleValores");
			}
		}

		// Empty only on a fresh start or when the saved state lacked "bundleValores". Only then
		// are the defaults written. The UF list is loaded every time.
		if (bundleValores.isEmpty()) {
			bundleValores.putInt(codcliente, codigo);
			bundleValores.putBoolean(alteraEnderecos, alteraOutrosEnderecos);
			bundleValores.putInt(posCursor, intPosicao);
			// Ação: 1=insert, 2=update, 3=delete
			bundleValores.putInt(insertUpdateDelete, 2);
			bundleValores.putBoolean(selecionando, true);
		}
		{
			// Fills ufAdapter from the state table. getInt(0) and getString(1) follow the
			// projection order (CODIGO, ID). Rows with a null ID are skipped, and the -1
			// placeholder is added only when at least one row exists.
			sqLiteDatabase = db.getReadableDatabase();
			sqLiteDatabase.beginTransaction();
			Cursor cursor = sqLiteDatabase.query(Estado.TABELA, new String[] {
					Estado.CODIGO, Estado.ID }, null, null, null, null,
					Estado.ID);
			ufAdapter = new ListAdapterValues(this);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				String strNome = null;
				ufAdapter.add(-1, "");
				do {
					strNome = cursor.getString(cursor
							.getColumnIndex(Estado.ID));
					if (strNome != null)
						ufAdapter.add(cursor.getInt(0), cursor.getString(1));
				} while (cursor.moveToNext());
			}
			// The cursor is closed before the transaction ends, so nothing later reads it.
			db.closeCursor(cursor);
			sqLiteDatabase.setTransactionSuccessful();
			db.endTransaction(sqLiteDatabase);
		}

		LinearLayout linearlayout = (LinearLayout) findViewById(R.id.linearLayoutImageButton);
		imageButtonNovo = (ImageButton) findViewById(R.id.imageButtonNovo);
		imageButtonNovo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v(TAG, "Clicou no botão novo.");
				actionNovo();
			}
		});
		imageButtonSalvar = (ImageButton) findViewById(R.id.imageButtonSalvar);
		imageButtonSalvar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v(TAG, "Clicou no botão salvar.");
				actionSalvar();
			}
		});
		imageButtonExcluir = (ImageButton) findViewById(R.id.imageButtonExcluir);
		imageButtonExcluir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v(TAG, "Clicou no botão excluir.");
				// Delete passes straight to action 3, skips form validation and leaves the pending
				// action unchanged.
				salvarRegistro(3);
			}
		});
		imageButtonAnterior = (ImageButton) findViewById(R.id.imageButtonAnterior);
		imageButtonAnterior.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v(TAG, "Clicou no botão registro anterior.");
				anterior();
			}
		});
		imageButtonProximo = (ImageButton) findViewById(R.id.imageButtonProximo);
		imageButtonProximo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.v(TAG, "Clicou no botão próximo registro.");
				proximo();
			}
		});

		// Remove imagebuttons
		imageButtonProcurar = (ImageButton) findViewById(R.id.imageButtonProcurar);
		// Search and Home are taken out of the shared layout, so their fields are set but their
		// views are not shown.
		linearlayout.removeView(imageButtonProcurar);
		imageButtonHome = (ImageButton) findViewById(R.id.imageButtonHome);
		linearlayout.removeView(imageButtonHome);

		// Save is enabled once here from the permission; ativaDesativaBotoes never touches it.
		imageButtonSalvar.setEnabled(alteraOutrosEnderecos);
		// Runs after all buttons are bound, so ativaDesativaBotoes inside it sets the initial
		// enabled states.
		obterEnderecosDoClienteAtual();

		// Fragment class names in tab order, matching titulos.
		fragmentos = new ArrayList<String>();
		fragmentos.add(CadastroClientesEnderecoEnderecosFragment.class
				.getName());
		fragmentos.add(CadastroClientesEnderecoEditarFragment.class.getName());
		adapter = new ViewPagerAdapter(this,
				getSupportFragmentManager(), titulos, numTabs,
				fragmentos, null);
		pager = (ViewPagerExtra) findViewById(R.id.viewPager);
		pager.setAdapter(adapter);
		if (fragmentoTab != 0) {
			pager.setCurrentItem(fragmentoTab, false);
		}

		tabs = (SlidingTabLayout) findViewById(R.id.tabs);
		tabs.setDistributeEvenly(true);
		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				// A divider color of 0 is a fully transparent ARGB value, so no divider shows.
				return getResources().getColor(R.color.tabsScrollColor);
			}

			public int getDividerColor(int position) {
				return 0;
			}
		});
		tabs.setViewPager(pager);
		// Clique nas tabs
		ViewPager.SimpleOnPageChangeListener simpleOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				tabAtual = position;
				Log.v(TAG, "Foi para tab " + position + ".");
			}
		};
		// The listener only records tabAtual; the tab strip still drives the pager.
		tabs.setOnPageChangeListener(simpleOnPageChangeListener);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved once under its own key, which onCreate checks first, and again inside
		// bundleValores.
		savedInstanceState.putInt(TAG + "." + posCursor,
				bundleValores.getInt(posCursor));
		savedInstanceState.putBundle("bundleValores", bundleValores);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		timeout.reiniciar(CadastroClientesEnderecoActivity.this);
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		// Back does not pop the stack; it rebuilds the client screen for the same client.
		voltarTelaCadastroClientes();
	}

	@Override
	protected void onDestroy() {
		if (cursorEndereco != null) {
			cursorEndereco.close();
		}
		super.onDestroy();
	}

	/**
	 * Closes the previous cursor, then queries every column of this client's rows with principal
	 * flag not 1, in no set order. The new cursor starts before the first row. With 3 rows,
	 * isFirst and isLast are both false, so ativaDesativaBotoes enables both Previous and Next.
	 */
	private void obterEnderecosDoClienteAtual() {
		if (cursorEndereco != null) {
			cursorEndereco.close();
		}
		SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
		sqLiteDatabase.beginTransaction();
		// The client code is an int turned to text, so the clause holds only digits.
		cursorEndereco = sqLiteDatabase.query(Endereco.TABELA, null,
				Endereco.CDCLIENTE + " = "
						+ String.valueOf(bundleValores.getInt(codcliente))
						+ " and " + Endereco.FGPRINCIPAL + "!=1", null, null,
				null, null);
		sqLiteDatabase.setTransactionSuccessful();
		db.endTransaction(sqLiteDatabase);
		ativaDesativaBotoes();
	}

	/* ANDROID MENU */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_navegacao_clientes_enderecos,
				menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.primeiro:
			Log.v(TAG, "Clicou no menu primeiro registro.");
			primeiro();
			break;
		case R.id.ultimo:
			Log.v(TAG, "Clicou no menu último registro.");
			ultimo();
			break;
		}
		// Handled items still fall through, and the superclass result is returned.
		return super.onOptionsItemSelected(item);
	}

	/* TRATAMENTO DE BOTÕES */

	private void actionNovo()

	{
		// Opens the edit tab and clears it, then marks the next Save as an insert. The cursor
		// position is left as it was.
		pager.setCurrentItem(1);
		limparCampos();
		bundleValores.putInt(insertUpdateDelete, 1);// novo
	}

	private void actionSalvar() {
		// After a successful insert or update the pending action returns to 2. The refresh inside
		// salvarRegistro leaves the cursor on its first row, so a second Save updates that row.
		if (salvarRegistro(bundleValores.getInt(insertUpdateDelete))) {
			bundleValores.putInt(insertUpdateDelete, 2);// update
		}
	}

	/**
	 * Each move is skipped when already at that end, and it also sets the action back to update,
	 * discarding a pending insert from New.
	 */
	private void primeiro() {
		if (!cursorEndereco.isFirst()) {
			cursorEndereco.moveToFirst();
			visualizarRegistroTab2();
			bundleValores.putInt(insertUpdateDelete, 2);// update
		}
	}

	/**
	 * On an empty cursor, isLast is false and moveToNext goes past the end; visualizarRegistroTab2
	 * then changes no field because the count is 0.
	 */
	private void proximo() {
		if (!cursorEndereco.isLast()) {
			cursorEndereco.moveToNext();
			visualizarRegistroTab2();
			bundleValores.putInt(insertUpdateDelete, 2);// update
		}
	}

	private void anterior() {
		if (!cursorEndereco.isFirst()) {
			cursorEndereco.moveToPrevious();
			visualizarRegistroTab2();
			bundleValores.putInt(insertUpdateDelete, 2);// update
		}
	}

	private void ultimo() {
		if (!cursorEndereco.isLast()) {
			cursorEndereco.moveToLast();
			visualizarRegistroTab2();
			bundleValores.putInt(insertUpdateDelete, 2);// update
		}
	}

	/* METODOS DE BANCO */

	private boolean salvarRegistro(final int intAcao) {
		Endereco endereco = BeanFactory.createEndereco();
		// Tratando tab2
		if (intAcao != 3) {
			// Flags use 1 for yes and 2 for no: each starts at 2 and becomes 1 when its widget is
			// checked.
			endereco.setFgativo(2);
			if (cadastroClientesEnderecoEditarFragmentEvent.getCheckBoxAtivo()
					.isChecked()) {
				endereco.setFgativo(1);
			}
			String strCep = cadastroClientesEnderecoEditarFragmentEvent
					.getEditTextCep().getText().toString();
			// getText().toString() gives a String, so only the empty test decides; text of spaces
			// passes.
			if ((strCep == null) || (strCep.length() == 0)) {
				alert("Erro:", "O CEP é obrigatório!");
				return false;
			} else
				endereco.setIdcep(strCep);

			String strEndereco = cadastroClientesEnderecoEditarFragmentEvent
					.getEditTextEndereco().getText().toString();
			if ((strEndereco == null) || (strEndereco.length() == 0)) {
				alert("Erro:", "O Endereço e obrigatório!");
				return false;
			} else
				endereco.setNmendereco(strEndereco);

			String strNumero = cadastroClientesEnderecoEditarFragmentEvent
					.getEditTextNumero().getText().toString();
			// An empty field stores 0. Text such as "12A", or a value above Integer.MAX_VALUE,
			// throws in parseInt and aborts the save.
			int intNumero = 0;
			if ((strNumero != null) && (strNumero.length() != 0)) {
				try {
					intNumero = Integer.parseInt(strNumero);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					alert("Erro:", "Insira apenas números inteiros no campo Número.");
					return false;
				}
			}
			endereco.setNrnumero(intNumero);

			endereco.setNmcomplemento(cadastroClientesEnderecoEditarFragmentEvent
					.getEditTextComplemento().getText().toString());
			String strBairro = cadastroClientesEnderecoEditarFragmentEvent
					.getEditTextBairro().getText().toString();

			endereco.setBairro(strBairro);

			// Position 0 is the -1 placeholder, so leaving UF unselected gives -1 and the
			// "Selecione a UF" alert.
			int intUF = (Integer) ufAdapter
					.getKey(cadastroClientesEnderecoEditarFragmentEvent
							.getSpinnerUF().getSelectedItemPosition());
			if (intUF == -1) {
				alert("Erro:", "Selecione a UF.");
				return false;
			} else
				endereco.setCdestado(intUF);

			int posCidade = cadastroClientesEnderecoEditarFragmentEvent
					.getSpinnerCidade().getSelectedItemPosition();
			// A spinner with no selection reports position -1, which maps to -1 here without
			// touching cidadeAdapter.
			int intCidade = (posCidade < 0) ? -1 : (Integer) cidadeAdapter
					.getKey(posCidade);
			if (intCidade == -1) {
				alert("Erro:", "Selecione a Cidade.");
				return false;
			} else
				endereco.setCdcidade(intCidade);
			endereco.setNmcontato(cadastroClientesEnderecoEditarFragmentEvent
					.getEditTextNomeContato().getText().toString());
			endereco.setNmmail(cadastroClientesEnderecoEditarFragmentEvent
					.getEditTextEmailDoContato().getText().toString());
			endereco.setIdfone(cadastroClientesEnderecoEditarFragmentEvent
					.getEditTextFoneDoContato().getText().toString());
			endereco.setIdfax(cadastroClientesEnderecoEditarFragmentEvent
					.getEditTextFaxDoContato().getText().toString());
			endereco.setIdcelular(cadastroClientesEnderecoEditarFragmentEvent
					.getEditTextCelDoContato().getText().toString());

			// Delivery, billing and mail flags come from three radio buttons, each read on its
			// own.
			endereco.setFgentrega(2);
			if (cadastroClientesEnderecoEditarFragmentEvent
					.getRadioButtonEnderecoOutroEntrega().isChecked()) {
				endereco.setFgentrega(1);
			}

			endereco.setFgcobranca(2);
			if (cadastroClientesEnderecoEditarFragmentEvent
					.getRadioButtonEnderecoOutroCobranca().isChecked()) {
				endereco.setFgcobranca(1);
			}

			endereco.setFgcorrespondencia(2);
			if (cadastroClientesEnderecoEditarFragmentEvent
					.getRadioButtonEnderecoOutroCorrespondencia().isChecked()) {
				endereco.setFgcorrespondencia(1);
			}
		}

		try {
			SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
			// A new row gets this client's code and principal flag 2, so the re-query below
			// includes it. insert returns -1 when the row is not written.
			if (intAcao == 1) {
				endereco.getUserInsert();
				endereco.setCdcliente(bundleValores.getInt(codcliente));
				endereco.setFgprincipal(2);
				sqLiteDatabase.beginTransaction();
				long imovel = sqLiteDatabase.insert(Endereco.TABELA, null,
						endereco.getAsContentValues());
				sqLiteDatabase.setTransactionSuccessful();
				db.endTransaction(sqLiteDatabase);
				if (imovel == -1) {
					alert("Erro:", "Não foi possível salvar o registro.");
					return false;
				}
				Utils.toastDC(CadastroClientesEnderecoActivity.this,
						"Registro inserido com sucesso!", Toast.LENGTH_LONG)
						.show();
			} else if (intAcao == 2) {
				endereco.getUserUpdate();
				// Update targets the row under cursorEndereco's current position, matched by
				// client code and row code; the cursor must be on a row.
				int codigo = cursorEndereco.getInt(cursorEndereco
						.getColumnIndex(Endereco.CODIGO));
				sqLiteDatabase.beginTransaction();
				// update returns the number of rows changed; 0 means no row matched the client and
				// code.
				int imovel = sqLiteDatabase.update(
						Endereco.TABELA, endereco.getAsContentValues(),
						Endereco.CDCLIENTE
								+ "="
								+ String.valueOf(bundleValores
										.getInt(codcliente))
								+ " AND "
								+ Endereco.CODIGO + "="
								+ String.valueOf(codigo), null);
				sqLiteDatabase.setTransactionSuccessful();
				sqLiteDatabase.endTransaction();
				if (imovel == 0) {
					alert("Erro:", "Não foi possível atualizar o registro.");
					return false;
				}
				Utils.toastDC(CadastroClientesEnderecoActivity.this,
						"Registro atualizado com sucesso!", Toast.LENGTH_LONG)
						.show();
			} else if (intAcao == 3) {
				// Delete targets the cursor's current row like update, but the deleted-row count
				// is not checked before the success toast.
				int codigo = cursorEndereco.getInt(cursorEndereco
						.getColumnIndex(Endereco.CODIGO));
				sqLiteDatabase.beginTransaction();
				sqLiteDatabase.delete(Endereco.TABELA, Endereco.CDCLIENTE
						+ "="
						+ String.valueOf(bundleValores.getInt(codcliente))
						+ " AND " + Endereco.CODIGO + "="
						+ String.valueOf(codigo), null);
				sqLiteDatabase.setTransactionSuccessful();
				sqLiteDatabase.endTransaction();
				Utils.toastDC(CadastroClientesEnderecoActivity.this,
						"Dados excluído com sucesso!", Toast.LENGTH_LONG)
						.show();
			}

			// Order matters. The re-query must come first so the list and form read the new
			// cursor, and popularEnderecoLista leaves it on the first row, which the form then
			// shows. An exception in any of these steps lands in the catch and returns false.
			obterEnderecosDoClienteAtual();
			popularEnderecoLista();
			visualizarRegistroTab2();
			return true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			alert("Erro:", "Não foi possível efetuar esta operação.");
			return false;
		}
	}

	/**
	 * Closes the cursor, ends this screen and reopens the client screen with the same client code.
	 */
	private void voltarTelaCadastroClientes() {
		closeALL();
		Intent intent = new Intent(this, CadastroClientesActivity.class);
		intent.putExtra(CadastroClientesActivity.TAG + "." + Cliente.CODIGO, bundleValores.getInt(codcliente));
		finish();
		startActivity(intent);
	}

	/**
	 * Ends the activity and closes the address cursor through the database helper.
	 */
	private void closeALL() {
		finish();
		db.closeCursor(cursorEndereco);
	}

	/* TAB2 */

	public void popularEnderecoLista() {

		try {
			SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
			// Rewinds before reading; when there are no rows, the else branch shows a one-line
			// message instead.
			cursorEndereco.moveToFirst();
			

			List<Map<String, String>> data = new ArrayList<Map<String, String>>();

			if (cursorEndereco.getCount() != 0) {
				do {
					Map<String, String> datum = new HashMap<String, String>(2);
					Cursor cursor = null;
					try {

						sqLiteDatabase.beginTransaction();
						// Looks up the UF id and city name for this row's CDCIDADE through a
						// city-state join, ordered by the first and second columns; only its first
						// row is used.
						cursor = sqLiteDatabase
								.query(Cidade.TABELA + " C INNER JOIN "
										+ Estado.TABELA + " E ON C."
										+ Cidade.CODIGO_ESTADO + "=E."
										+ Estado.CODIGO, new String[] {
										"E." + Estado.ID, "C." + Cidade.NOME },
										"C." + Cidade.CODIGO
												+ "="
												+ String.valueOf(cursorEndereco
														.getInt(cursorEndereco
																.getColumnIndex(Endereco.CDCIDADE))),
										null, null, null, "1, 2");
						sqLiteDatabase.setTransactionSuccessful();

						String linha = "";
						String bairro = cursorEndereco.getString(cursorEndereco
								.getColumnIndex(Endereco.NMBAIRRO));
						if ((bairro != null) && (!bairro.isEmpty())) {
							linha = linha + bairro;
						}
						// When the city code matches nothing, the title is just the bairro, or
						// empty.
						if (cursor.getCount() != 0) {
							cursor.moveToFirst();
							String strCidade = cursor.getString(1);
							String strUF = cursor.getString(0);
							if ((strCidade != null) && (!strCidade.isEmpty())) {
								if ((linha != null) && (!linha.isEmpty())) {
									linha = linha + ", ";
								}
								linha = linha + strCidade;

							}
							if ((strUF != null) && (!strUF.isEmpty())) {
								if ((linha != null) && (!linha.isEmpty())) {
									linha = linha + " - ";
								}
								linha = linha + strUF;

							}
						}
						datum.put("title", linha);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						// Caso erro..
						Log.i(TAG,
								"Exibindo somente bairro no titulo da lista de enderecos do cliente."
										+ "cdcliente: "
										+ String.valueOf(bundleValores
												.getInt(codcliente)));
						datum.put("title", cursorEndereco.getString(cursorEndereco
								.getColumnIndex(Endereco.NMBAIRRO)));
					} finally {
						// Runs for each row, so every lookup cursor is closed and its transaction
						// ended before the next row.
						db.closeCursor(cursor);
						db.endTransaction(sqLiteDatabase);
					}
					// Montando os dados:
					String strLinha2 = "";
					String strEndereco = cursorEndereco
							.getString(cursorEndereco
									.getColumnIndex(Endereco.NMENDERECO));
					// Número is read as int, so a null column shows as "0". The CEP is text
					// ("12.345-678").
					String strNumero = String.valueOf(cursorEndereco
							.getInt(cursorEndereco
									.getColumnIndex(Endereco.NRNUMERO)));
					String strCep = cursorEndereco
							.getString(cursorEndereco
									.getColumnIndex(Endereco.IDCEP));
					if ((strEndereco != null) && (!strEndereco.isEmpty())) {
						strLinha2 = strLinha2 + strEndereco;
					}
					if ((strNumero != null) && (!strNumero.isEmpty())) {
						if ((strLinha2 != null) && (!strLinha2.isEmpty())) {
							strLinha2 = strLinha2 + ", ";
						}
						// The number is never empty, so an address of "Rua A" with no number shows
						// "Rua A, 0".
						strLinha2 = strLinha2 + strNumero;
					}
					if ((strCep != null) && (!strCep.isEmpty())) {
						if ((strLinha2 != null) && (!strLinha2.isEmpty())) {
							strLinha2 = strLinha2 + ", ";
						}
						strLinha2 = strLinha2 + strCep;
					}
					datum.put("dados", strLinha2);
					// fim da montagem dos dados.

					data.add(datum);
				} while (cursorEndereco.moveToNext());

				// Maps "title" to text1 and "dados" to text2 of the two-line platform layout.
				SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
						android.R.layout.simple_list_item_2, new String[] {
								"title", "dados" }, new int[] {
								android.R.id.text1, android.R.id.text2 });
				cadastroClientesEnderecosFragmentEvent.getList().setAdapter(
						simpleAdapter);

			} else {
				// Não possui endereços para exibir.
				String[] strNenhumEnderecoAdicional = new String[] { "Nenhum endereço adicional cadastrado" };
				// A single-row adapter carries the message, so the list never appears blank.
				cadastroClientesEnderecosFragmentEvent.getList().setAdapter(
						new ArrayAdapter<String>(this,
								R.layout.menu_visualizar_dados_linha,
								strNenhumEnderecoAdicional));
			}
			// The final rewind is what salvarRegistro counts on when it shows the first row after
			// saving. Errors are only logged, and the list keeps its previous adapter.
			cursorEndereco.moveToFirst();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Builds a new city adapter for the state, ordered by name. Null names are skipped, and the -1
	 * placeholder is added only when the state has cities. For codigoEstado -1 no rows return, so
	 * the adapter stays empty and the spinner is disabled.
	 */
	public void popularSpinnerCidade(int codigoEstado) {
		cidadeAdapter = new ListAdapterValues(this);
		SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
		sqLiteDatabase.beginTransaction();
		Cursor cursor = sqLiteDatabase.query(Cidade.TABELA, new String[] {
				Cidade.CODIGO, Cidade.NOME }, Cidade.CODIGO_ESTADO + "="
				+ String.valueOf(codigoEstado), null, null, null, Cidade.NOME);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			String strNome = null;
			cidadeAdapter.add(-1, "");
			do {
				strNome = cursor.getString(cursor
						.getColumnIndex(Cidade.NOME));
				if (strNome != null)
					cidadeAdapter.add(cursor.getInt(0),
							cursor.getString(1));
			} while (cursor.moveToNext());
		} else {
			cadastroClientesEnderecoEditarFragmentEvent.getSpinnerCidade()
					.setEnabled(false);
		}
		sqLiteDatabase.setTransactionSuccessful();
		db.endTransaction(sqLiteDatabase);
		// Setting a new adapter drops the previous city selection; selecionaCidadeDoEndereco
		// restores it afterwards.
		cadastroClientesEnderecoEditarFragmentEvent.getSpinnerCidade()
				.setAdapter(cidadeAdapter);
		// The spinner is enabled only when cities were loaded and the UF spinner is not on its
		// placeholder at position 0.
		cadastroClientesEnderecoEditarFragmentEvent.getSpinnerCidade()
				.setEnabled(cidadeAdapter.getCount() != 0
						&& cadastroClientesEnderecoEditarFragmentEvent.getSpinnerUF()
								.getSelectedItemPosition() != 0);
		db.closeCursor(cursor);
	}

	/**
	 * Fills the edit form from the cursor's current row, but only when the list interface is
	 * registered and the cursor has rows. Buttons are refreshed in every case.
	 */
	public void visualizarRegistroTab2() {

		if ((cadastroClientesEnderecosFragmentEvent != null)
				&& (cursorEndereco.getCount() != 0)) {

			int intAtivo = cursorEndereco.getInt(cursorEndereco
					.getColumnIndex(Endereco.ATIVO));
			cadastroClientesEnderecoEditarFragmentEvent.getCheckBoxAtivo()
					.setChecked((intAtivo == 1));

			String strCep = cursorEndereco.getString(cursorEndereco
					.getColumnIndex(Endereco.IDCEP));
			// A null column skips setText, so the field keeps the text it had from the previous
			// record.
			if (strCep != null)
				cadastroClientesEnderecoEditarFragmentEvent.getEditTextCep()
						.setText(strCep);

			String strEndereco = cursorEndereco.getString(cursorEndereco
					.getColumnIndex(Endereco.NMENDERECO));
			if (strEndereco != null)
				cadastroClientesEnderecoEditarFragmentEvent.getEditTextEndereco()
						.setText(strEndereco);

			// Read as text here, while the list reads the same column as an int.
			String strNumero = cursorEndereco.getString(cursorEndereco
					.getColumnIndex(Endereco.NRNUMERO));
			if (strNumero != null)
				cadastroClientesEnderecoEditarFragmentEvent.getEditTextNumero()
						.setText(strNumero);

			String strComplemento = cursorEndereco.getString(cursorEndereco
					.getColumnIndex(Endereco.NMCOMPLEMENTO));
			if (strComplemento != null)
				cadastroClientesEnderecoEditarFragmentEvent.getEditTextComplemento()
						.setText(strComplemento);

			String strBairro = cursorEndereco.getString(cursorEndereco
					.getColumnIndex(Endereco.NMBAIRRO));
			if (strBairro != null)
				cadastroClientesEnderecoEditarFragmentEvent.getEditTextBairro()
						.setText(strBairro);

			int intCdEstado = cursorEndereco.getInt(cursorEndereco
					.getColumnIndex(Endereco.CDESTADO));
			// Selects the UF entry whose key equals the row's state code.
			cadastroClientesEnderecoEditarFragmentEvent.getSpinnerUF()
					.setSelection(
							ufAdapter.findPositionByKey(intCdEstado));
			// With the placeholder selected, the city spinner is disabled; popularSpinnerCidade
			// then applies its own enable rule.
			if (cadastroClientesEnderecoEditarFragmentEvent.getSpinnerUF()
					.getSelectedItemPosition() == 0) {
				cadastroClientesEnderecoEditarFragmentEvent.getSpinnerCidade()
						.setEnabled(false);
			}

			// The city adapter must be rebuilt for this state before the city lookup, which
			// searches cidadeAdapter by key.
			popularSpinnerCidade(intCdEstado);
			selecionaCidadeDoEndereco();

			String strNmContato = cursorEndereco.getString(cursorEndereco
					.getColumnIndex(Endereco.NMCONTATO));
			if (strNmContato != null)
				cadastroClientesEnderecoEditarFragmentEvent
						.getEditTextNomeContato().setText(strNmContato);

			String strNmMail = cursorEndereco.getString(cursorEndereco
					.getColumnIndex(Endereco.NMMAIL));
			if (strNmMail != null)
				cadastroClientesEnderecoEditarFragmentEvent
						.getEditTextEmailDoContato().setText(strNmMail);

			String strIdFone = cursorEndereco.getString(cursorEndereco
					.getColumnIndex(Endereco.IDFONE));
			if (strIdFone != null)
				cadastroClientesEnderecoEditarFragmentEvent
						.getEditTextFoneDoContato().setText(strIdFone);

			String strIdFax = cursorEndereco.getString(cursorEndereco
					.getColumnIndex(Endereco.IDFAX));
			if (strIdFax != null)
				cadastroClientesEnderecoEditarFragmentEvent
						.getEditTextFaxDoContato().setText(strIdFax);

			String strIdCelular = cursorEndereco.getString(cursorEndereco
					.getColumnIndex(Endereco.IDCELULAR));
			if (strIdCelular != null)
				cadastroClientesEnderecoEditarFragmentEvent
						.getEditTextCelDoContato().setText(strIdCelular);

			int intFgEntrega = cursorEndereco.getInt(cursorEndereco
					.getColumnIndex(Endereco.FGENTREGA));
			cadastroClientesEnderecoEditarFragmentEvent
					.getRadioButtonEnderecoOutroEntrega()
					.setChecked((intFgEntrega == 1));
			int intFgCobranca = cursorEndereco.getInt(cursorEndereco
					.getColumnIndex(Endereco.FGCOBRANCA));
			cadastroClientesEnderecoEditarFragmentEvent
					.getRadioButtonEnderecoOutroCobranca()
					.setChecked((intFgCobranca == 1));
			int intFgCorrespondencia = cursorEndereco.getInt(cursorEndereco
					.getColumnIndex(Endereco.FGCORRESPONDENCIA));
			cadastroClientesEnderecoEditarFragmentEvent
					.getRadioButtonEnderecoOutroCorrespondencia()
					.setChecked((intFgCorrespondencia == 1));
		}
		// Runs even when no row was shown, so an empty cursor disables Delete, Previous and Next.
		ativaDesativaBotoes();
	}

	/**
	 * Finds the city name for the row's code in cidadeAdapter, then scans the spinner items for a
	 * case-insensitive match and selects the first one. A null name selects position 0.
	 */
	private void selecionaCidadeDoEndereco() {
		int intCidade = cursorEndereco.getInt(cursorEndereco
				.getColumnIndex(Endereco.CDCIDADE));
		String strNome = cidadeAdapter.getValue(cidadeAdapter.findPositionByKey(intCidade));
		if (strNome != null) {
			for (int count = 0; count < cadastroClientesEnderecoEditarFragmentEvent.getSpinnerCidade()
					.getCount(); count++) {
				String item = cadastroClientesEnderecoEditarFragmentEvent.getSpinnerCidade()
								.getItemAtPosition(count).toString();
				if (strNome.equalsIgnoreCase(item.toString())) {
					cadastroClientesEnderecoEditarFragmentEvent.getSpinnerCidade().setSelection(
							count);
					// selecionando stays false for 1000 ms after this programmatic selection. Then
					// the posted NaoCarregarListaTemp sets it back to true.
					bundleValores.putBoolean(selecionando, false);
					new Handler().postDelayed(new NaoCarregarListaTemp(), 1000);
					break;
				}
			}
		} else {
			cadastroClientesEnderecoEditarFragmentEvent.getSpinnerCidade()
					.setSelection(0);
		}
	}

	private void limparCampos() {
		// Defaults for a new address: active checked, "other" delivery checked, billing and mail
		// unchecked, both spinners at position 0 and the city spinner disabled.
		cadastroClientesEnderecoEditarFragmentEvent.getCheckBoxAtivo().setChecked(true);
		cadastroClientesEnderecoEditarFragmentEvent.getEditTextCep().setText("");
		cadastroClientesEnderecoEditarFragmentEvent.getEditTextEndereco().setText("");
		cadastroClientesEnderecoEditarFragmentEvent.getEditTextNumero().setText("");
		cadastroClientesEnderecoEditarFragmentEvent.getEditTextComplemento().setText("");
		cadastroClientesEnderecoEditarFragmentEvent.getEditTextBairro().setText("");
		cadastroClientesEnderecoEditarFragmentEvent.getSpinnerUF().setSelection(0);
		cadastroClientesEnderecoEditarFragmentEvent.getSpinnerCidade().setSelection(0);
		cadastroClientesEnderecoEditarFragmentEvent.getSpinnerCidade().setEnabled(false);
		cadastroClientesEnderecoEditarFragmentEvent.getEditTextNomeContato().setText("");
		cadastroClientesEnderecoEditarFragmentEvent.getEditTextEmailDoContato().setText("");
		cadastroClientesEnderecoEditarFragmentEvent.getEditTextFoneDoContato().setText("");
		cadastroClientesEnderecoEditarFragmentEvent.getEditTextFaxDoContato().setText("");
		cadastroClientesEnderecoEditarFragmentEvent.getEditTextCelDoContato().setText("");
		cadastroClientesEnderecoEditarFragmentEvent.getRadioButtonEnderecoOutroEntrega().setChecked(
				true);
		cadastroClientesEnderecoEditarFragmentEvent.getRadioButtonEnderecoOutroCobranca()
				.setChecked(false);
		cadastroClientesEnderecoEditarFragmentEvent.getRadioButtonEnderecoOutroCorrespondencia()
				.setChecked(false);
	}

	/**
	 * show() does not block, so callers return false right away while the dialog stays open; OK
	 * only dismisses it.
	 */
	private void alert(String titulo, String msg) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(titulo);
		alert.setMessage(msg);
		alert.setNeutralButton("OK", null);
		alert.show();
	}

	/* Ativando e desativando botões */
	private void ativaDesativaBotoes() {
		// With rows, Delete follows the permission. Previous is off on the first row and Next off
		// on the last; a single row turns both off and no rows turns all three off. A cursor
		// before its first row with 2 or more rows enables both.
		if ((imageButtonExcluir != null) && (imageButtonAnterior != null)
				&& (imageButtonProximo != null)) {
			if ((cursorEndereco != null) && (cursorEndereco.getCount() != 0)) {
				// botão excluir
				imageButtonExcluir.setEnabled(bundleValores
						.getBoolean(alteraEnderecos));
				if (cursorEndereco.getCount() > 1) {
					if (cursorEndereco.isFirst()) {
						imageButtonAnterior.setEnabled(false);
					} else {
						imageButtonAnterior.setEnabled(true);
					}
					if (cursorEndereco.isLast()) {
						imageButtonProximo.setEnabled(false);
					} else {
						imageButtonProximo.setEnabled(true);
					}
				} else {
					// Tem apenas 1 registro para exibir.
					imageButtonAnterior.setEnabled(false);
					imageButtonProximo.setEnabled(false);
				}
			} else {
				imageButtonExcluir.setEnabled(false);
				imageButtonAnterior.setEnabled(false);
				imageButtonProximo.setEnabled(false);
			}
		}
		// New follows the permission whatever the row count.
		imageButtonNovo.setEnabled(bundleValores.getBoolean(alteraEnderecos));
	}

	/* CLASSES */

	// Posted on a main-thread Handler 1 s later: the Bundle is not thread-safe.
	public class NaoCarregarListaTemp extends Thread {
		public void run() {
			// Restores the flag that selecionaCidadeDoEndereco cleared.
			bundleValores.putBoolean(selecionando, true);
		}
	}

	/* Fragments Interfaces */

	public interface CadastroClientesEnderecosFragmentEvent {
		ListView getList();
	}

	/**
	 * Supplies every edit-form widget; this class reads them to build an Endereco and writes them
	 * when showing or clearing a record.
	 */
	public interface CadastroClientesEnderecoEditarFragmentEvent {
		CheckBox getCheckBoxAtivo();

		EditText getEditTextCep();

		EditText getEditTextEndereco();

		EditText getEditTextNumero();

		EditText getEditTextComplemento();

		EditText getEditTextBairro();

		Spinner getSpinnerUF();

		Spinner getSpinnerCidade();

		EditText getEditTextNomeContato();

		EditText getEditTextEmailDoContato();

		EditText getEditTextFoneDoContato();

		EditText getEditTextFaxDoContato();

		EditText getEditTextCelDoContato();

		RadioButton getRadioButtonEnderecoOutroEntrega();

		RadioButton getRadioButtonEnderecoOutroCobranca();

		RadioButton getRadioButtonEnderecoOutroCorrespondencia();
	}
}
