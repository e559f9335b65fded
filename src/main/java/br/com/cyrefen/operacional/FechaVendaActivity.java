/*
 * Drives the sales-closing screen: three tabs list carga pedidos, sale pedidos and per-product
 * totals, and a user who is not a salesperson can attach checked pedidos to a new closing or
 * detach them from an existing one. An HTML report of the same data can be sent by e-mail. The tab
 * tables reach this Activity through the three event interfaces set by the setters, and the
 * include and exclude handlers check each one for null before reloading tables through
 * populateTablePedido and populateTableProdutos. Shared state lives in bundleValores: the user
 * function, the closing that was opened (0 for a new one), the closing created on this screen, the
 * vehicle list and its code map, and the report StringBuilder. Each populate method renders either
 * to the given table or, when passed null, to that builder, so buildSubjectEmailFechaVenda must
 * store the builder before calling them.
 */
package br.com.cyrefen.operacional;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.FechaVenda;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.ProdutoClasse;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.Veiculo;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.SlidingTabLayout;
import br.com.cyrefen.utils.Utils;
import br.com.cyrefen.utils.ViewPagerAdapter;
import br.com.cyrefen.utils.ViewPagerExtra;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Classe principal responsável por fazer o fechamento de venda
 */
public class FechaVendaActivity extends FragmentActivity
{
	/**
	 * Keys into bundleValores, the in-memory state map of this screen; str holds the shared report
	 * StringBuilder and only matters while an e-mail is being built.
	 */
	public static final String cdVeiculo = "cdVeiculo";
	public static final String cdfechavenda = "cdfechavenda";
	public static final String cdfechavendaIncluir = "cdfechavendaIncluir";
	public static final String veiculos = "veiculos";
	public static final String str = "str";
	public static final String fgvendedorfuncao = "fgvendedorfuncao";

	public static final String TAG = "FechaVendaActivity";

	private ViewPagerAdapter adapter;
	private DataBaseManager db;
	private TimeOut senhaTimeout;

	private FechaVendaPedidoCargaFragmentEvent fechaVendaPedidoCargaFragmentEvent;
	private FechaVendaPedidoPedidosFragmentEvent fechaVendaPedidoPedidosFragmentEvent;
	private FechaVendaPedidoProdutosFragmentEvent fechaVendaPedidoProdutosFragmentEvent;
	/**
	 * Read by nearly every method here; it is built fresh in onCreate and nothing of it is written
	 * by onSaveInstanceState, so a recreated screen starts again from the intent extra with no
	 * closing created on it.
	 */
	private Bundle bundleValores = null;
	/**
	 * Created on the UI thread in onCreate, so runnables posted to it run there; the
	 * context-taking alert relies on this.
	 */
	private Handler handler = null;
	private List<String> fragmentos;
	private Context context = null;
	private Spinner spinnerVeiculo;

	private ViewPagerExtra pager;
	private SlidingTabLayout tabs;

	// Títulos das abas
	private CharSequence Titles[] = {"Carga", "Pedidos", "Produtos"};
	/**
	 * Must match the length of Titles and of the fragment class list given to the adapter.
	 */
	private int Numboftabs = 3;
	/**
	 * Initial tab; onCreate only moves the pager to it when it is non-zero.
	 */
	private int fragmentoTab = 0;
	/**
	 * Updated by the page listener on every tab change.
	 */
	private int tabAtual = 0;

	private ImageButton imageButtonIncluir;
	private ImageButton imageButtonExcluir;
	private ImageButton imageButtonEnviaPorEmail;
	private ImageButton imageButtonHome;

	/**
	 * Retorna o evento
	 */
	public FechaVendaPedidoCargaFragmentEvent getFechaVendaPedidoCargaFragmentEvent()
	{
		return fechaVendaPedidoCargaFragmentEvent;
	}

	/**
	 * Define o evento
	 */
	public void setFechaVendaPedidoCargaFragmentEvent(FechaVendaPedidoCargaFragmentEvent fechaVendaPedidoCargaFragmentEvent)
	{
		this.fechaVendaPedidoCargaFragmentEvent = fechaVendaPedidoCargaFragmentEvent;
	}

	/**
	 * Retorna o evento
	 */
	public FechaVendaPedidoPedidosFragmentEvent getFechaVendaPedidoPedidosFragmentEvent()
	{
		return fechaVendaPedidoPedidosFragmentEvent;
	}

	/**
	 * Define o evento
	 */
	public void setFechaVendaPedidoPedidosFragmentEvent(FechaVendaPedidoPedidosFragmentEvent fechaVendaPedidoPedidosFragmentEvent)
	{
		this.fechaVendaPedidoPedidosFragmentEvent = fechaVendaPedidoPedidosFragmentEvent;
	}

	/**
	 * Retorna o evento
	 */
	public FechaVendaPedidoProdutosFragmentEvent getFechaVendaPedidoProdutosFragmentEvent()
	{
		return fechaVendaPedidoProdutosFragmentEvent;
	}

	/**
	 * Define o evento
	 */
	public void setFechaVendaPedidoProdutosFragmentEvent(FechaVendaPedidoProdutosFragmentEvent fechaVendaPedidoProdutosFragmentEvent)
	{
		this.fechaVendaPedidoProdutosFragmentEvent = fechaVendaPedidoProdutosFragmentEvent;
	}

	/**
	 * Evento para associar a tabela do fragmento para esta tela
	 */
	public interface FechaVendaPedidoCargaFragmentEvent
	{
		/**
		 * Retorna a tabela
		 */
		public TableLayout getTableCarga();
	}

	/**
	 * Evento para associar a tabela do fragmento para esta tela
	 */
	public interface FechaVendaPedidoPedidosFragmentEvent
	{
		/**
		 * Retorna a tabela
		 */
		public TableLayout getTableDemaisPedidos();
	}

	/**
	 * Evento para associar a tabela do fragmento para esta tela
	 */
	public interface FechaVendaPedidoProdutosFragmentEvent
	{
		/**
		 * Retorna a tabela
		 */
		public TableLayout getTableProdutos();
	}

	/**
	 * Builds the whole screen: it reads the user function and closing code, wires the tabs and the
	 * four buttons, loads the vehicle list, and for an existing closing preselects and locks its
	 * vehicle. Order matters here, because the vehicle list must be in bundleValores before the
	 * spinner adapter reads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fecha_pedido_tabhost);

		context = this;
		// Fetched once; onUserInteraction restarts it on every touch.
		senhaTimeout = TimeOut.getInstancia(context);
		db = DataBaseManager.getDb();
		handler = new Handler();

		bundleValores = new Bundle();

		// A logged user code of "0" skips reading fgVendedorFuncao and falls back to the
		// salesperson function, which leaves the buttons, spinner and checkboxes disabled.
		if (!"0".equals(System.getProperty("codUsuarioLogado")))
		{
			// Integer.parseInt throws if the property is missing or not numeric, and nothing in
			// onCreate catches that.
			final int funcaoVendedor = Integer.parseInt(System.getProperty("fgVendedorFuncao"));
			bundleValores.putInt(fgvendedorfuncao, funcaoVendedor);
		}
		else
		{
			bundleValores.putInt(fgvendedorfuncao, Vendedor.FGFUNCAO_VENDEDOR);
		}

		// The extra key is FechaVendaIncluirPedidoActivity.TAG joined with the column name; a
		// missing key reads as 0, which opens the screen as a new closing.
		final int codigo = getIntent().getExtras().getInt(FechaVendaIncluirPedidoActivity.TAG + FechaVenda.CDFECHAVENDA);

		bundleValores.putInt(cdfechavenda, codigo);

		// Fragment class names in tab order: index 0 carga, 1 pedidos, 2 produtos. The jump to
		// item 2 for salespeople at the end of onCreate relies on this order.
		fragmentos = new ArrayList<String>();

		fragmentos.add(FechaVendaPedidoCargaFragment.class.getName());
		fragmentos.add(FechaVendaPedidoPedidosFragment.class.getName());
		fragmentos.add(FechaVendaPedidoProdutosFragment.class.getName());

		adapter = new ViewPagerAdapter(context, getSupportFragmentManager(), Titles, Numboftabs, fragmentos, null);

		pager = (ViewPagerExtra) findViewById(R.id.viewPager);
		pager.setAdapter(adapter);

		if (fragmentoTab != 0)
		{
			pager.setCurrentItem(fragmentoTab, false);
		}

		tabs = (SlidingTabLayout) findViewById(R.id.tabs);
		tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width

		// Setting Custom Color for the Scroll bar indicator of the Tab View
		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
		{
			@Override
			public int getIndicatorColor(int position)
			{
				return getResources().getColor(R.color.tabsScrollColor);
			}

			// A color value of 0 is fully transparent, so the dividers are not visible.
			public int getDividerColor(int position)
			{
				return 0;
			}
		});

		tabs.setViewPager(pager);

		final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				super.onPageSelected(position);

				tabAtual = position;

				Log.v(TAG, "Foi para tab " + position + ".");
			}
		};

		tabs.setOnPageChangeListener(pageListener);

		imageButtonIncluir = (ImageButton) findViewById(R.id.imageButtonIncluir);
		// Carga pedidos are attached first, and pedidos are only processed when that step returns
		// true, so a click with no carga row checked stops at incluirPedidos's prompt. The
		// products tab is reloaded in every case so its totals follow the new scope.
		imageButtonIncluir.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.v(TAG, "Clicou no botão incluir.");

				if (fechaVendaPedidoCargaFragmentEvent != null)
				{
					if (incluirPedidos(fechaVendaPedidoCargaFragmentEvent.getTableCarga()))
					{
						populateTablePedido(fechaVendaPedidoCargaFragmentEvent.getTableCarga(), true);

						if (fechaVendaPedidoPedidosFragmentEvent != null)
						{
							// With no Pedidos row checked, the carga step alone is reported as success.
							if (!possuiMarcados(fechaVendaPedidoPedidosFragmentEvent.getTableDemaisPedidos()))
							{
								alert("Atenção:", "Pedido(s) adicionado(s) com sucesso.");
							}
							else if (incluirPedidos(fechaVendaPedidoPedidosFragmentEvent.getTableDemaisPedidos()))
							{
								populateTablePedido(fechaVendaPedidoPedidosFragmentEvent.getTableDemaisPedidos(), false);

								alert("Atenção:", "Pedido(s) adicionado(s) com sucesso.");
							}
						}

						// Without the pedidos tab's table, success is reported right after the
						// carga step.
						if (fechaVendaPedidoPedidosFragmentEvent == null)
						{
							alert("Atenção:", "Pedido(s) adicionado(s) com sucesso.");
						}
					}
				}

				if (fechaVendaPedidoProdutosFragmentEvent != null)
				{
					populateTableProdutos(fechaVendaPedidoProdutosFragmentEvent.getTableProdutos());
				}
			}
		});
		// Only functions other than salesperson can use include and exclude.
		imageButtonIncluir.setEnabled(bundleValores.getInt(fgvendedorfuncao) != Vendedor.FGFUNCAO_VENDEDOR);

		imageButtonExcluir = (ImageButton) findViewById(R.id.imageButtonExcluir);
		imageButtonExcluir.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.v(TAG, "Clicou no botão excluir.");

				if (fechaVendaPedidoCargaFragmentEvent != null)
				{
					excluirPedidos(fechaVendaPedidoCargaFragmentEvent.getTableCarga());
					populateTablePedido(fechaVendaPedidoCargaFragmentEvent.getTableCarga(), true);
				}

				if (fechaVendaPedidoPedidosFragmentEvent != null)
				{
					excluirPedidos(fechaVendaPedidoPedidosFragmentEvent.getTableDemaisPedidos());
					populateTablePedido(fechaVendaPedidoPedidosFragmentEvent.getTableDemaisPedidos(), false);
				}

				if (fechaVendaPedidoProdutosFragmentEvent != null)
				{
					populateTableProdutos(fechaVendaPedidoProdutosFragmentEvent.getTableProdutos());
				}
			}
		});
		imageButtonExcluir.setEnabled(bundleValores.getInt(fgvendedorfuncao) != Vendedor.FGFUNCAO_VENDEDOR);

		imageButtonHome = (ImageButton) findViewById(R.id.imageButtonHome);
		imageButtonHome.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.v(TAG, "Clicou no botão home.");

				voltarTelaInicial();
			}
		});

		imageButtonEnviaPorEmail = (ImageButton) findViewById(R.id.imageButtonEnviaPorEmail);
		imageButtonEnviaPorEmail.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.v(TAG, "Clicou no botão enviar por e-mail.");

				// The title carries the seller name from the system properties. The body is the
				// full HTML from buildSubjectEmailFechaVenda, which must be complete before the
				// file is written.
				final String nomeVendedor = System.getProperty("mnVendedorLogado");
				final String title = "Fechamento de Venda: " + nomeVendedor;
				final String body = buildSubjectEmailFechaVenda(nomeVendedor);
				final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

				emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
				emailIntent.putExtra(Intent.EXTRA_TEXT, "Olá, segue o fechamento de carga em anexo no arquivo \"fechamento_de_carga.html\".");

				FileWriter fw = null;

				try
				{
					File root = Utils.createExternalTempDirFiles();
					File anexo = new File(root, "fechamento_de_carga.html");

					// Any report left from an earlier send is replaced, so the attachment holds
					// only the current body.
					if (anexo.exists()) anexo.delete();

					anexo.createNewFile();

					fw = new FileWriter(anexo);

					fw.write(body);
					fw.flush();
					fw.close();

					ArrayList<Uri> uris = new ArrayList<Uri>();
					Uri u = Uri.parse("file://" + anexo);
					uris.add(u);
					emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					emailIntent.setType("message/rfc822");

					if (Build.VERSION.SDK_INT >= 11)
					{
						StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
						StrictMode.setVmPolicy(builder.build());
					}

					startActivity(Intent.createChooser(emailIntent, "Enviar Fechamento de Venda para:"));
				}
				catch (Exception e)
				{
					// On failure, the writer is closed if it was opened and a generic message is
					// shown; the chooser is not started.
					try
					{
						if (fw != null) fw.close();
					}
					catch (Exception ex)
					{
						Log.e(TAG, e.getMessage(), e);
					}

					br.com.zenvatec.androidtools.utils.Utils.alert(context, "Falha ao gerar o e-mail.");
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});

		SQLiteDatabase d = null;
		Cursor cursor = null;

		try
		{
			d = db.getReadableDatabase();
			d.beginTransaction();

			// Reads every vehicle as its code plus a "plate - name" label, ordered by that label
			// (column 2).
			cursor = d.query(//
					Veiculo.TABELA, //
					new String[] { //
					Veiculo.CODIGO, //
							Veiculo.IDPLACA + " || ' - ' || " + Veiculo.NOME + " AS VEICULO" //
					}, //
					null, //
					null, //
					null, //
					null, //
					"2" //
					);

			d.setTransactionSuccessful();

			List<String> lista = new ArrayList<String>();
			Map<String, Integer> codigos = new HashMap<String, Integer>();

			if (cursor.getCount() != 0)
			{
				int ord = 1;
				String nome;

				cursor.moveToFirst();

				// Index 0 is a blank entry with no code in the map, so a fresh spinner starts with
				// no vehicle chosen.
				lista.add(" ");

				do
				{
					nome = cursor.getString(1);

					lista.add(nome);
					// Keys join the 1-based list position and the label: a first vehicle labelled
					// "ABC - Van" is stored under "1ABC - Van". The prefix keeps two vehicles with
					// the same label apart.
					codigos.put(String.valueOf(ord) + nome, cursor.getInt(0));

					ord++;
				}
				while (cursor.moveToNext());
			}

			// Stored only when the query succeeded. With no vehicles at all, the list is empty and
			// does not even hold the blank entry.
			bundleValores.putSerializable(FechaVendaActivity.veiculos, (ArrayList<String>) lista);
			bundleValores.putSerializable(FechaVendaActivity.cdVeiculo, (HashMap) codigos);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
		finally
		{
			db.closeCursor(cursor);
			db.endTransaction(d);
		}

		spinnerVeiculo = (Spinner) findViewById(R.id.spinnerVeiculo);

		final ArrayAdapter<String> adapterSpinnerVeiculo = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, (ArrayList<String>) bundleValores.getSerializable(FechaVendaActivity.veiculos));

		spinnerVeiculo.setAdapter(adapterSpinnerVeiculo);

		// When the key is absent, the default is the salesperson function, which keeps the spinner
		// disabled.
		spinnerVeiculo.setEnabled(bundleValores.getInt(fgvendedorfuncao, Vendedor.FGFUNCAO_VENDEDOR) != Vendedor.FGFUNCAO_VENDEDOR);

		final LinearLayout llBotoes = (LinearLayout) findViewById(R.id.LinearLayoutButton);

		// A new closing (code 0) can only include and an existing one can only exclude; the other
		// button is removed from the layout, not just disabled.
		if (codigo == 0)
		{
			llBotoes.removeView(imageButtonExcluir);
		}
		else
		{
			llBotoes.removeView(imageButtonIncluir);
		}

		// For an existing closing, the spinner is positioned on its stored vehicle through the
		// code map and made non-clickable, so the vehicle cannot change.
		if (codigo != 0)
		{
			d = null;
			cursor = null;
			try
			{
				d = db.getReadableDatabase();
				d.beginTransaction();

				cursor = d.query(//
						FechaVenda.TABELA, //
						new String[] { //
						FechaVenda.CDVEICULO //
						}, //
						FechaVenda.CDFECHAVENDA + "=" + String.valueOf(codigo), //
						null, //
						null, //
						null, //
						null //
						);

				if (cursor.getCount() != 0)
				{
					cursor.moveToFirst();

					Utils.getSetSelectionSpinner(spinnerVeiculo, (HashMap<String, Integer>) bundleValores.getSerializable(FechaVendaActivity.cdVeiculo), cursor.getInt(0));

					spinnerVeiculo.setClickable(false);
				}

				d.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
			finally
			{
				db.closeCursor(cursor);
				db.endTransaction(d);
			}
		}

		// Salespeople open directly on the products tab, index 2 of the fragment list.
		if (bundleValores.getInt(fgvendedorfuncao) == Vendedor.FGFUNCAO_VENDEDOR)
		{
			pager.setCurrentItem(2);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * Detaches each checked pedido of the given table from the closing by setting its cdfechavenda
	 * to 0, using one write transaction per row, and then checks whether the closing still has
	 * live pedidos. Row 0 is the header, so data rows start at index 1. A row whose update throws
	 * is logged, and the loop goes on with the next one.
	 */
	private void excluirPedidos(TableLayout tableLayout)
	{
		SQLiteDatabase d = null;
		Cursor cursor = null;

		final int numRegs = tableLayout.getChildCount();

		for (int i = 1; i < numRegs; i++)
		{
			View row = tableLayout.getChildAt(i);
			CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBoxItem);

			if (checkBox.isChecked())
			{
				// The hidden numeric cell carries the pedido's CDPEDIDO, as written by
				// populateTablePedidos; pedidos already marked FGEXCLUIDO=1 are left untouched.
				TextView textViewNumLinha = (TextView) row.findViewById(R.id.textViewNumLinha);
				try
				{
					d = db.getWritableDatabase();
					d.beginTransaction();

					Pedido pedido = BeanFactory.createPedido();

					pedido.setCdFechaVenda(0);

					d.update(//
							Pedido.TABELA, //
							pedido.getAsContentValues(), //
							Pedido.CDPEDIDO + "=" + textViewNumLinha.getText().toString() + " AND " + Pedido.FGEXCLUIDO + "!=1", //
							null);

					d.setTransactionSuccessful();
				}
				catch (Exception e)
				{
					Log.e(TAG, e.getMessage(), e);
				}
				finally
				{ 
					db.endTransaction(d);
				}
			}
		}

		d = null;
		cursor = null;

		try
		{
			d = db.getReadableDatabase();
			d.beginTransaction();

			// Counts the live pedidos that still point at the closing opened on this screen.
			cursor = d.query(//
					Pedido.TABELA, //
					null, //
					Pedido.CDFECHAVENDA + "=" + String.valueOf(bundleValores.getInt(cdfechavenda)) + " AND " + Pedido.FGEXCLUIDO + "!=1", //
					null, //
					null, //
					null, //
					null //
					);

			// A count of 0 means the last pedido of this closing was just detached. The second
			// table's call finds the screen already finishing and leaves it alone.
			if (cursor.getCount() == 0 && !isFinishing())
			{
				// The read cursor is closed before the closing row is deleted in a nested write
				// transaction.
				db.closeCursor(cursor);

				SQLiteDatabase dw = db.getWritableDatabase();
				dw.beginTransaction();
				
				dw.delete(//
						FechaVenda.TABELA,//
						FechaVenda.CDFECHAVENDA + "=" + String.valueOf(bundleValores.getInt(cdfechavenda)), //
						null);

				dw.setTransactionSuccessful();
				db.endTransaction(dw);

				// Returns to the closing list screen once the closing row is gone.
				voltarTelaFechamento();
			}

			// Marked only now: a transaction marked successful cannot hold the nested one above.
			d.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
		finally
		{
			db.closeCursor(cursor);
			db.endTransaction(d);
		}
	}

	/**
	 * Attaches the checked pedidos of one table to the closing created on this screen, creating
	 * that closing on the first call that has a checked row. It returns true only when at least
	 * one row was checked and every write went through; false means an alert was already shown.
	 * Example: a first click with rows 2 and 5 checked inserts a closing, stores its id, updates
	 * both pedidos and returns true, and a later click reuses that id.
	 */
	private boolean incluirPedidos(TableLayout tableLayout)
	{
		SQLiteDatabase d = null;

		int selecionados = 0;
		// The property is trimmed and then parsed; a missing or non-numeric value throws before
		// any row is read.
		final int codVendedor = Integer.parseInt(System.getProperty("codVendedorLogado").trim());
		final int numRegs = tableLayout.getChildCount();

		// The closing row is only written when some pedido is checked, so a click with nothing
		// checked leaves no empty closing behind.
		int marcados = 0;
		for (int i = 1; i < numRegs; i++)
		{
			if (((CheckBox) tableLayout.getChildAt(i).findViewById(R.id.checkBoxItem)).isChecked()) marcados++;
		}

		if (bundleValores.getInt(cdfechavendaIncluir) == 0 && marcados != 0)
		{
			try
			{
				d = db.getWritableDatabase();
				d.beginTransaction();

				FechaVenda fechaVenda = BeanFactory.createFechaVenda();

				final int codVeiculo = Utils.getCodItemSpinnerSelected(spinnerVeiculo, (HashMap<String, Integer>) bundleValores.getSerializable(FechaVendaActivity.cdVeiculo));

				// A value of -1 means the selection matched no vehicle code, as with the blank
				// first entry. The return inside try still ends the transaction in finally without
				// marking it successful, so no closing row is kept.
				if (codVeiculo == -1)
				{
					alert("Atenção:", "Selecione o veículo");

					return false;
				}

				fechaVenda.setCdveiculo(codVeiculo);
				fechaVenda.setCdvendedor(codVendedor);

				final long dataAtual = System.currentTimeMillis();

				fechaVenda.setDtfechamento(dataAtual);

				// insert returns the new rowid as a long, which is narrowed to int for storage in
				// the bundle.
				int codigo = (int) d.insert(//
						FechaVenda.TABELA, //
						null, //
						fechaVenda.getAsContentValues());

				// From now on, every call of this method, for either table, reuses this closing
				// instead of inserting another.
				bundleValores.putInt(cdfechavendaIncluir, codigo);

				// The vehicle is fixed once the closing exists.
				spinnerVeiculo.setClickable(false);

				d.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);

				alert("Erro:", "Erro ao efetuar o fechamento");

				return false;
			}
			finally
			{
				db.endTransaction(d);
			}
		}

		for (int i = 1; i < numRegs; i++)
		{
			final View row = tableLayout.getChildAt(i);
			final CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBoxItem);

			if (checkBox.isChecked())
			{
				final TextView textViewNumLinha = (TextView) row.findViewById(R.id.textViewNumLinha);
				final int cdPedido = Integer.parseInt(textViewNumLinha.getText().toString());

				// Rows are only linked while a closing id is known in cdfechavendaIncluir.
				if (bundleValores.getInt(cdfechavendaIncluir) != 0)
				{
					try
					{
						d = db.getWritableDatabase();
						d.beginTransaction();

						Pedido pedido = BeanFactory.createPedido();

						pedido.setCdFechaVenda(bundleValores.getInt(cdfechavendaIncluir));

						// Each pedido gets its own transaction. A failure stops the loop and
						// returns false, and rows already updated stay attached.
						d.update(//
								Pedido.TABELA, //
								pedido.getAsContentValues(), //
								Pedido.CDPEDIDO + "=" + String.valueOf(cdPedido), //
								null);

						d.setTransactionSuccessful();
					}
					catch (Exception e)
					{
						Log.e(TAG, e.getMessage(), e);

						alert("Erro:", "Erro ao adicionar um pedido.");

						return false;
					}
					finally
					{
						db.endTransaction(d);
					}
				}

				// Counted for every checked row, whether or not it was linked.
				selecionados++;
			}
		}

		if (selecionados == 0)
		{
			alert("Atenção:", "Selecione um do(s) pedido(s) para fechamento de venda.");

			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Returns true when some data row (after header row 0) of the table is checked.
	 */
	private boolean possuiMarcados(TableLayout tableLayout)
	{
		for (int i = 1; i < tableLayout.getChildCount(); i++)
		{
			if (((CheckBox) tableLayout.getChildAt(i).findViewById(R.id.checkBoxItem)).isChecked()) return true;
		}

		return false;
	}

	/**
	 * Shows a modal dialog whose single neutral OK button just closes it; it must run on the UI
	 * thread.
	 */
	private void alert(String titulo, String mensagem)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(titulo);
		alert.setMessage(mensagem);
		alert.setNeutralButton("OK", null);
		alert.show();
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		// Restarts the password timeout on every touch, key or trackball event that reaches this
		// Activity.
		senhaTimeout.reiniciar(this);
	}

	@Override
	public void onBackPressed()
	{
		// Back finishes this screen and opens the closing list screen rather than returning to the
		// previous stack entry.
		voltarTelaFechamento();

		Log.v(TAG, "Clicou em voltar.");
	}
	
	private void voltarTelaInicial()
	{
		Intent intent = new Intent(this, CommerceMobileActivity.class);

		// finish only marks the Activity to close after this call returns, so startActivity still
		// runs.
		finish();
		startActivity(intent);
	}

	private void voltarTelaFechamento()
	{
		finish();
		
		Intent intent = new Intent(this, FechaVendaIncluirPedidoActivity.class);

		startActivity(intent);
	}

	/**
	 * Loads carga pedidos (isCarga) or sale pedidos (a non-carga type with FGVENDA=2) that are
	 * still open or, when a closing code is known, attached to that closing, and renders them to
	 * tableLayout or, when it is null, to the report builder. Only pedidos with FGPROCERP 1, 2 or
	 * 3 that are not deleted qualify. It returns false when any step threw, and the error is
	 * logged when it has a message.
	 */
	public boolean populateTablePedido(final TableLayout tableLayout, boolean isCarga)
	{
		Cursor cursor = null;
		SQLiteDatabase d = null;
		Exception exception = null;

		try
		{
			String somenteCarga = null;
			String title = null;
			String where0 = null;

			if (isCarga)
			{
				somenteCarga = "upper(TP." + TipoPedido.NOME + ") = 'CARGA'";

				title = "Carga";
			}
			else
			{
				somenteCarga = "upper(TP." + TipoPedido.NOME + ") != 'CARGA' AND P." + Pedido.FGVENDA + "=2";

				title = "Pedidos";
			}

			// Default scope: pedidos not yet in any closing, where the column is null or 0.
			where0 = " WHERE (" + Pedido.CDFECHAVENDA + " IS NULL OR " + Pedido.CDFECHAVENDA + "=0)";

			// On screen only cdfechavenda is read. On a new closing it stays 0, so pedidos just
			// included no longer match the open filter and leave the list on reload. The e-mail
			// report, like its header, prefers the closing created on this screen.
			int codigoFechaVenda = bundleValores.getInt(cdfechavenda);

			if (tableLayout == null && bundleValores.getInt(cdfechavendaIncluir) != 0) codigoFechaVenda = bundleValores.getInt(cdfechavendaIncluir);

			if (codigoFechaVenda != 0)
			{
				// For closing 7 the scope becomes " WHERE CDFECHAVENDA=7", and the next line wraps
				// it into " AND P.CDPEDIDO IN (SELECT CDPEDIDO FROM <pedido table> WHERE
				// CDFECHAVENDA=7)".
				where0 = " WHERE " + Pedido.CDFECHAVENDA + "=" + String.valueOf(codigoFechaVenda);
			}

			where0 = " AND P." + Pedido.CDPEDIDO + " IN (SELECT " + Pedido.CDPEDIDO + " FROM " + Pedido.TABELA + where0 + ")";

			d = db.getReadableDatabase();
			d.beginTransaction();

			// The client is left-joined, so a pedido without a client still appears with an empty
			// name; the type is inner-joined, so a pedido without a matching type is dropped. "1
			// DESC" orders by the first column, putting the highest pedido code first.
			cursor = d.query(//
					Pedido.TABELA + " P LEFT JOIN " + Cliente.TABELA + " C ON P." + Pedido.CDCLIENTE + "=C." + Cliente.CODIGO + " INNER JOIN " + TipoPedido.TABELA + " TP ON P." + Pedido.CDTIPOPEDIDO + "=TP." + TipoPedido.CODIGO, //
					new String[] { //
							"P." + Pedido.CDPEDIDO, //
							"P." + Pedido.IDPEDIDO, //
							"TP." + TipoPedido.IDTIPO, //
							"C." + Cliente.IDFANTASIA, //
							"P." + Pedido.DTPEDIDO, //
							"P." + Pedido.MNTOTALPEDIDO, //
							"P." + Pedido.FGPROCERP //
					}, //
					Pedido.FGPROCERP + " IN(1,2,3) AND " + somenteCarga + where0 + " AND " + Pedido.FGEXCLUIDO + "!=1", //
					null, //
					null, //
					null, //
					"1 DESC" //
					);

			d.setTransactionSuccessful();

			if (tableLayout != null)
			{
				populateTablePedidos(tableLayout, cursor);
			}
			else
			{
				populateTablePedidosEmail(cursor, title);
			}
		}
		catch (Exception e)
		{
			exception = e;
		}
		finally
		{
			db.closeCursor(cursor);
			db.endTransaction(d);
		}

		if (exception != null)
		{
			if (exception.getMessage() != null) Log.e(TAG, exception.getMessage(), exception);

			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Removes every child after index 0, walking backwards so that removeViewAt never shifts an
	 * index still to be visited. It then empties the header row, found by its id, so the next
	 * populate call can rebuild it.
	 */
	private void limparTabela(final TableLayout tableLayout)
	{
		for (int i = tableLayout.getChildCount() - 1; i > 0; i--)
		{
			tableLayout.removeViewAt(i);
		}

		final TableRow linhaCabecalho = (TableRow) tableLayout.findViewById(R.id.linhaCabecalho);

		for (int i = linhaCabecalho.getChildCount() - 1; i > -1; i--)
		{
			linhaCabecalho.removeViewAt(i);
		}
	}

	/**
	 * Builds one row per product that appears in any in-scope pedido, with its carga quantity,
	 * sold quantity and their difference, and renders it to the table or to the report builder.
	 * The scope rule follows populateTablePedido: open pedidos, or those of the known closing. It
	 * returns false when any step threw.
	 */
	public boolean populateTableProdutos(final TableLayout tableLayout)
	{
		Cursor cursor = null;
		SQLiteDatabase d = null;
		Exception exception = null;

		// where0 scopes the outer product list, while where1 scopes the correlated sums over
		// pedidos aliased P2.
		String where0 = " WHERE (" + Pedido.CDFECHAVENDA + " IS NULL OR " + Pedido.CDFECHAVENDA + "=0) AND " + Pedido.FGEXCLUIDO + "!=1";
		String where1 = "AND (P2." + Pedido.CDFECHAVENDA + " IS NULL OR P2." + Pedido.CDFECHAVENDA + "=0)";

		// The e-mail report, like the pedidos sections, prefers the closing created on this screen.
		int codigoFechaVenda = bundleValores.getInt(cdfechavenda);

		if (tableLayout == null && bundleValores.getInt(cdfechavendaIncluir) != 0) codigoFechaVenda = bundleValores.getInt(cdfechavendaIncluir);

		if (codigoFechaVenda != 0)
		{
			where0 = " WHERE " + Pedido.CDFECHAVENDA + "=" + String.valueOf(codigoFechaVenda);
			where1 = "AND P2." + Pedido.CDFECHAVENDA + "=" + String.valueOf(codigoFechaVenda);
		}

		// A product qualifies when it appears in a sale pedido (FGVENDA=2) or a carga pedido whose
		// ERP flag is 1 to 3.
		where0 += " AND " + Pedido.FGPROCERP + " IN(1,2,3) AND (" + Pedido.FGVENDA + "=2 OR upper(TP." + TipoPedido.NOME + ") = 'CARGA')";
		where1 += " AND P2." + Pedido.FGPROCERP + " IN(1,2,3) AND P2." + Pedido.FGEXCLUIDO + "!=1";

		// The outer WHERE keeps only product items whose code is in this set; the subselect joins
		// items to pedidos and types so that the type name can be tested.
		where0 = " PP." + PedidoProd.CDPRODUTO + " IN (SELECT DISTINCT PPS." + PedidoProd.CDPRODUTO + " FROM " + PedidoProd.TABELA + " PPS INNER JOIN " + Pedido.TABELA + " PS ON PPS." + PedidoProd.CDPEDIDO + "=PS." + Pedido.CDPEDIDO + " INNER JOIN " + TipoPedido.TABELA + " TP ON TP." + TipoPedido.CODIGO + "=PS." + Pedido.CDTIPOPEDIDO + where0 + ")";

		try
		{
			d = db.getReadableDatabase();
			d.beginTransaction();

			// DISTINCT leads the first column and so applies to the whole row, and since every
			// column depends only on PP.CDPRODUTO, each product yields one row however many items
			// carry it. SALDO is CARGA minus PEDIDO, each a SUM of QTVENDA wrapped in COALESCE so
			// that no match counts as 0. A product loaded 10 in carga pedidos and sold 3 and 4 in
			// sale pedidos shows CARGA 10, PEDIDO 7, SALDO 3.
			cursor = d.query(//
					PedidoProd.TABELA + " PP", //
					new String[] { //
							"DISTINCT (SELECT COALESCE(PRO." + Produto.NOME + ", '-') FROM " + Produto.TABELA + " PRO WHERE PRO." + Produto.CODIGO + "=PP." + PedidoProd.CDPRODUTO + ") AS NMPRODUTO", //
							"(COALESCE((SELECT SUM(PP2." + PedidoProd.QTVENDA + ") FROM " + PedidoProd.TABELA + " PP2 WHERE PP2." + PedidoProd.CDPEDIDO + " IN (SELECT P2." + Pedido.CDPEDIDO + " FROM " + Pedido.TABELA + " P2 INNER JOIN " + TipoPedido.TABELA + " TP2 ON P2." + Pedido.CDTIPOPEDIDO + "=TP2." + TipoPedido.CODIGO + " WHERE upper(TP2." + TipoPedido.NOME + ") = 'CARGA' " + where1 + ") AND PP2." + PedidoProd.CDPRODUTO + "=PP." + PedidoProd.CDPRODUTO + "),0)) AS CARGA", //
							"(COALESCE((SELECT SUM(PP2." + PedidoProd.QTVENDA + ") FROM " + PedidoProd.TABELA + " PP2 WHERE PP2." + PedidoProd.CDPEDIDO + " IN (SELECT P2." + Pedido.CDPEDIDO + " FROM " + Pedido.TABELA + " P2 INNER JOIN " + TipoPedido.TABELA + " TP2 ON P2." + Pedido.CDTIPOPEDIDO + "=TP2." + TipoPedido.CODIGO + " WHERE upper(TP2." + TipoPedido.NOME + ") != 'CARGA' AND P2." + Pedido.FGVENDA + "=2 " + where1 + ") AND PP2." + PedidoProd.CDPRODUTO + "=PP." + PedidoProd.CDPRODUTO + "),0)) AS PEDIDO", //
							"(COALESCE((SELECT SUM(PP2." + PedidoProd.QTVENDA + ") FROM " + PedidoProd.TABELA + " PP2 WHERE PP2." + PedidoProd.CDPEDIDO + " IN (SELECT P2." + Pedido.CDPEDIDO + " FROM " + Pedido.TABELA + " P2 INNER JOIN " + TipoPedido.TABELA + " TP2 ON P2." + Pedido.CDTIPOPEDIDO + "=TP2." + TipoPedido.CODIGO + " WHERE upper(TP2." + TipoPedido.NOME + ") = 'CARGA' " + where1 + ") AND PP2." + PedidoProd.CDPRODUTO + "=PP." + PedidoProd.CDPRODUTO + "),0) - (COALESCE((SELECT SUM(PP2." + PedidoProd.QTVENDA + ") FROM " + PedidoProd.TABELA + " PP2 WHERE PP2." + PedidoProd.CDPEDIDO + " IN (SELECT P2." + Pedido.CDPEDIDO + " FROM " + Pedido.TABELA + " P2 INNER JOIN " + TipoPedido.TABELA + " TP2 ON P2." + Pedido.CDTIPOPEDIDO + "=TP2." + TipoPedido.CODIGO + " WHERE upper(TP2." + TipoPedido.NOME + ") != 'CARGA' AND P2." + Pedido.FGVENDA + "=2 " + where1 + ") AND PP2." + PedidoProd.CDPRODUTO + "=PP." + PedidoProd.CDPRODUTO + "),0))) AS SALDO", //
							"(SELECT COALESCE(PRO." + Produto.ID + ", '-') FROM " + Produto.TABELA + " PRO WHERE PRO." + Produto.CODIGO + "=PP." + PedidoProd.CDPRODUTO + ") AS IDPRODUTO", //
							"PP." + PedidoProd.CDPRODUTO, //
							"(SELECT COALESCE(PRODCLASS." + ProdutoClasse.CDCLASSOWNER + ", -1) FROM " + Produto.TABELA + " PRO JOIN " + ProdutoClasse.TABELA + " PRODCLASS ON PRODCLASS." + ProdutoClasse.CODIGO + " = PRO." + Produto.CDCLASSE + " WHERE PRO." + Produto.CODIGO + " = PP." + PedidoProd.CDPRODUTO + ") AS CDCLASSOWNER", //
							"(SELECT COALESCE(PRODCLASS." + ProdutoClasse.CODIGO + ", -1) FROM " + Produto.TABELA + " PRO JOIN " + ProdutoClasse.TABELA + " PRODCLASS ON PRODCLASS." + ProdutoClasse.CODIGO + " = PRO." + Produto.CDCLASSE + " WHERE PRO." + Produto.CODIGO + " = PP." + PedidoProd.CDPRODUTO + ") AS CDCLASSE", //
							"(SELECT COALESCE(PRODCLASS." + ProdutoClasse.NOME + ", '-') FROM " + Produto.TABELA + " PRO JOIN " + ProdutoClasse.TABELA + " PRODCLASS ON PRODCLASS." + ProdutoClasse.CODIGO + " = PRO." + Produto.CDCLASSE + " WHERE PRO." + Produto.CODIGO + " = PP." + PedidoProd.CDPRODUTO + ") AS NMCLASSE", //
					}, //
					where0, //
					null, //
					null, //
					null, //
					"CDCLASSOWNER" + ", " + "CDCLASSE" + ", " + "NMCLASSE" + ", " + "NMPRODUTO" //
					);

			d.setTransactionSuccessful();

			// Rows arrive ordered by class owner, class, class name and product name, so all
			// products of one class are adjacent; populateTableProdutoEmail's rowspan relies on
			// that.
			if (tableLayout != null)
			{
				populateTableProduto(tableLayout, cursor);
			}
			else
			{
				populateTableProdutoEmail(cursor);
			}
		}
		catch (Exception e)
		{
			exception = e;
		}
		finally
		{
			db.closeCursor(cursor);
			db.endTransaction(d);
		}

		if (exception != null)
		{
			if (exception.getMessage() != null) Log.e(TAG, exception.getMessage(), exception);

			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Builds the full HTML report: a title, then either the closing's vehicle, salesperson, date
	 * and time or a pending-items warning, then the carga, pedidos and products sections. Each of
	 * the three populate calls, given a null table, fetches the builder by key and appends its
	 * section, so the returned string holds everything appended in between.
	 */
	private String buildSubjectEmailFechaVenda(String nome)
	{
		StringBuilder str = new StringBuilder("");
		// Stored before anything else is appended, so the populate calls below receive this same
		// object by key.
		bundleValores.putSerializable(FechaVendaActivity.str, str);

		str.append("<html>\n");
		str.append("<body>\n");

		int codigo = 0;

		// The closing created on this screen wins over the one that was opened, which matches the
		// scope the populate methods use for the report. Example: a screen opened as new (0) that
		// then included pedidos into closing 12 uses 12 for both the header and the sections.
		if (bundleValores.getInt(cdfechavenda) != 0) codigo = bundleValores.getInt(cdfechavenda);
		if (bundleValores.getInt(cdfechavendaIncluir) != 0) codigo = bundleValores.getInt(cdfechavendaIncluir);

		str.append("<span style='font-size:20.0pt;color:black'>\n");
		str.append("Relatório");//
		str.append(" de ");//
		str.append("Fechamento de Venda");

		str.append("</span>\n");
		str.append("<br>\n");

		if (codigo != 0)
		{
			SQLiteDatabase d = null;
			Cursor cursor = null;

			try
			{
				d = db.getReadableDatabase();
				d.beginTransaction();

				// The vehicle and salesperson are inner-joined, so a closing whose vehicle or
				// salesperson row is missing yields no row and the header details are skipped.
				cursor = d.query(//
						FechaVenda.TABELA + " FV INNER JOIN " + Veiculo.TABELA + " VEI ON FV." + FechaVenda.CDVEICULO + "=VEI." + Veiculo.CODIGO + " INNER JOIN " + Vendedor.TABELA + " VEN ON FV." + FechaVenda.CDVENDEDOR + "=VEN." + Vendedor.CODIGO, //
						new String[] { //
								"VEI." + Veiculo.NOME + " || ' - ' || VEI." + Veiculo.IDPLACA + " AS VEICULO", //
								"VEN." + Vendedor.NOME, //
								"FV." + FechaVenda.DTFECHAMENTO //
						}, //
						"FV." + FechaVenda.CDFECHAVENDA + "=" + String.valueOf(codigo), //
						null, //
						null, //
						null, //
						null //
						);

				if (cursor.getCount() != 0)
				{
					cursor.moveToFirst();

					str.append("<br>\n");
					str.append("<span style='font-size:16.0pt;color:black'>\n");
					str.append("<b>");
					str.append("Veículo/Placa: ");
					str.append("</b>");
					str.append(cursor.getString(0));
					str.append("<b>");
					str.append("<br>");
					str.append("Vendedor: ");
					str.append("</b>");
					str.append(cursor.getString(1));
					str.append("</span>");
					str.append("<br>");

					str.append("<b>");
					str.append("Data: ");
					str.append("</b>");

					// DTFECHAMENTO holds epoch milliseconds, as written by incluirPedidos from
					// System.currentTimeMillis, and is formatted twice: once for the date and once
					// for the time.
					final long ldata = cursor.getLong(2);

					str.append(Utils.dateToString(new Date(ldata), "dd/MM/yyyy"));
					str.append("<br>");

					str.append("<b>");
					str.append("Hora: ");
					str.append("</b>");
					str.append(Utils.dateToString(new Date(ldata), "HH:mm:ss"));
					str.append("<br>");
				}

				d.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
			finally
			{
				db.closeCursor(cursor);
				db.endTransaction(d);
			}
		}
		else
		{
			// Without any closing, the sections cover the open pedidos, hence the warning.
			str.append("<br>\n");
			str.append("<span style='font-size:10.0pt;color:red'>\n");
			str.append("<b>ATENÇÂO:</b> Estes itens estão pendentes no fechamento de venda. Isto é apenas um relatório da carga atual.");
			str.append("</span>\n");
			str.append("<br>\n");
		}

		str.append("<br>\n");

		// Sections appear in the order carga, pedidos, products, and their boolean results are not
		// checked.
		populateTablePedido(null, true);

		str.append("<br>\n");

		populateTablePedido(null, false);

		str.append("<br>\n");

		populateTableProdutos(null);

		str.append("<br>\n");
		str.append("<br>\n");
		str.append("</body>\n");
		str.append("</html>");

		bundleValores.putSerializable(FechaVendaActivity.str, str);

		return str.toString();
	}

	/**
	 * Appends one HTML table for a pedido section to the report builder taken from bundleValores,
	 * so buildSubjectEmailFechaVenda must have stored it first. Columns are read by position from
	 * populateTablePedido's query: 1 IDPEDIDO, 2 type id, 3 client name, 4 date, 5 total; column 0
	 * (CDPEDIDO) is not shown. An empty cursor still yields the titled table with a single
	 * "nothing found" row.
	 */
	private void populateTablePedidosEmail(final Cursor cursor, String title)
	{
		StringBuilder str = (StringBuilder) bundleValores.getSerializable(FechaVendaActivity.str);

		boolean impar = true;
		String corLinha = null;
		String tempValor = null;

		if (cursor.getCount() != 0)
		{
			cursor.moveToFirst();

			str.append("<table style='width:100.0%'>\n");
			str.append("<tr style='background:#FF8C00'>\n");
			str.append("<td colspan=5 align=center>\n");
			str.append("<b>\n");
			str.append("<span style='font-size:16.0pt;color:white'>\n");
			str.append(title + "\n");
			str.append("</span>\n");
			str.append("</b>\n");
			str.append("</td>\n");
			str.append("</tr>\n");
			str.append("<tr style='background:#FFA500;color:white;'>\n");
			str.append("<td>\n");
			str.append("<b>\n");
			str.append("ID");
			str.append("</b>\n");
			str.append("</td>\n");

			str.append("<td>\n");
			str.append("<b>\n");
			str.append("TP");
			str.append("</b>\n");
			str.append("</td>\n");

			str.append("<td>\n");
			str.append("<b>\n");
			str.append("Cliente");
			str.append("</b>\n");
			str.append("</td>\n");

			str.append("<td>\n");
			str.append("<b>\n");
			str.append("Emissão");
			str.append("</b>\n");
			str.append("</td>\n");

			str.append("<td>\n");
			str.append("<b>\n");
			str.append("Valor");
			str.append("</b>\n");
			str.append("</td>\n");
			str.append("</tr>\n");

			do
			{
				// Rows alternate colors, starting with FFF8DC on the first data row.
				if (impar)
				{
					corLinha = "FFF8DC";
				}
				else
				{
					corLinha = "FFDEAD";
				}
				impar = !impar;

				tempValor = cursor.getString(1);
				tempValor = tempValor == null ? "" : tempValor;

				final String tempValor1 = cursor.getString(2) == null ? "" : cursor.getString(2);
				final String tempValor2 = cursor.getString(3) == null ? "" : cursor.getString(3);
				final long milis = cursor.getLong(4);
				final String tempValor3;

				// A date of 0 prints as blank.
				if (milis != 0)
				{
					tempValor3 = Utils.dateToString(new Date(milis), "dd/MM/yy");
				}
				else
				{
					tempValor3 = "";
				}

				// Totals are cut rather than rounded to two decimals, so 12.349 becomes 12.34 and
				// -1.005 becomes -1.00, before Utils.formatDecimal formats them.
				final String tempValor4 = Utils.formatDecimal(BigDecimal.valueOf(cursor.getDouble(5)).setScale(2, BigDecimal.ROUND_DOWN));

				str.append("<tr style='background:#" + corLinha + ";color:black;'>\n");
				str.append("<td>\n");
				str.append(tempValor);
				str.append("</td>\n");

				str.append("<td>\n");
				str.append(tempValor1);
				str.append("</td>\n");

				str.append("<td>\n");
				str.append(tempValor2);
				str.append("</td>\n");

				str.append("<td>\n");
				str.append(tempValor3);
				str.append("</td>\n");

				str.append("<td align=right>\n");
				str.append(tempValor4);
				str.append("</td>\n");
				str.append("</tr>\n");
			}
			while (cursor.moveToNext());
		}
		else
		{
			str.append("<table style='width:100.0%'>\n<tr style='background:#FF8C00'>\n<td colspan=5 align=center>\n<b>\n<span style='font-size:16.0pt;color:white'>\n" + title + "\n</span>\n</b>\n</td>\n</tr>\n");
			str.append("<tr style='background:#" + "FFF8DC" + ";color:black;'>\n");
			str.append("<td colspan=5>\n");
			str.append("Nenhum item encontrado.");
			str.append("</td>\n");
			str.append("</tr>\n");
		}

		str.append("</table>\n");
	}

	/**
	 * Writes the products section in two passes. The first copies every cursor row into a list and
	 * counts products per class code; the second emits the table, opening a class cell with
	 * rowspan equal to that count on the first row of each class and omitting it on the rest.
	 * Example: class 4 with three products yields one class cell with rowspan=3 beside three
	 * product rows, which only lines up because the query returns a class's products next to each
	 * other.
	 */
	private void populateTableProdutoEmail(final Cursor cursor)
	{
		// Linha do relatório de produtos agrupada por classe
		class TableRow
		{
			/**
			 * Inside this method, TableRow names this local class, which shadows the
			 * android.widget.TableRow import.
			 */
			public String nmproduto;
			public int carga;
			public int pedido;
			public int saldo;
			public String idproduto;
			public int cdproduto;
			public int cdclassowner;
			public int cdclasse;
			public String nmclasse;

			public TableRow(String nmproduto, int carga, int pedido, int saldo, String idproduto, int cdproduto, int cdclassowner, int cdclasse, String nmclasse)
			{
				this.nmproduto = nmproduto;
				this.carga = carga;
				this.pedido = pedido;
				this.saldo = saldo;
				this.idproduto = idproduto;
				this.cdproduto = cdproduto;
				this.cdclassowner = cdclassowner;
				this.cdclasse = cdclasse;
				this.nmclasse = nmclasse;
			}
		}

		ArrayList<TableRow> tableRows = new ArrayList<TableRow>();

		// Quantidade de produtos por classe, usada no rowspan
		Map<Integer, Integer> classes = new HashMap<Integer, Integer>();

		if (cursor.getCount() != 0)
		{
			cursor.moveToFirst();

			do
			{
				// Column 7 is CDCLASSE from the products query, and these counts feed the rowspan.
				final int cdclasse = cursor.getInt(7);

				// A missing key starts at 0, so the increment below gives 1 for the first product
				// of a class.
				if (!classes.containsKey(cdclasse))
				{
					classes.put(cdclasse, 0);
				}

				classes.put(cdclasse, classes.get(cdclasse) + 1);

				// Column positions follow the products query: 0 name, 1 carga, 2 pedido, 3 saldo,
				// 4 product id, 5 product code, 6 class owner, 8 class name.
				tableRows.add(new TableRow(//
						cursor.getString(0), //
						cursor.getInt(1), //
						cursor.getInt(2), //
						cursor.getInt(3), //
						cursor.getString(4), //
						cursor.getInt(5),//
						cursor.getInt(6), //
						cdclasse,//
						cursor.getString(8)
						));
			}
			while (cursor.moveToNext());
		}

		StringBuilder str = (StringBuilder) bundleValores.getSerializable(FechaVendaActivity.str);

		if (cursor.getCount() != 0)
		{
			cursor.moveToFirst();

			str.append("<table style='width:100.0%;'>\n");
			str.append("<tr style='background:#FF8C00'>\n");
			str.append("<td colspan=6 align=center>\n");
			str.append("<b>\n");
			str.append("<span style='font-size:16.0pt;color:white'>\n");
			str.append("Produtos");
			str.append("</span>\n");
			str.append("</b>\n");
			str.append("</td>\n");
			str.append("</tr>\n");
			str.append("<tr style='background:#FFA500;color:white;'>\n");
			str.append("<td>\n");
			str.append("<b>\n");
			str.append("Classe");
			str.append("</b>\n");
			str.append("</td>\n");

			str.append("<td>\n");
			str.append("<b>\n");
			str.append("Cód.");
			str.append("</b>\n");
			str.append("</td>\n");

			str.append("<td>\n");
			str.append("<b>\n");
			str.append("Produto");
			str.append("</b>\n");
			str.append("</td>\n");

			str.append("<td>\n");
			str.append("<b>\n");
			str.append("Carga");
			str.append("</b>\n");
			str.append("</td>\n");

			str.append("<td>\n");
			str.append("<b>\n");
			str.append("Pedido");
			str.append("</b>\n");
			str.append("</td>\n");

			str.append("<td>\n");
			str.append("<b>\n");
			str.append("Saldo\n");
			str.append("</b>\n");
			str.append("</td>\n");
			str.append("</tr>\n");

			// cordacelula alternates per product row and flips before use, so the first row gets
			// FFDEAD. cordalinha alternates per class for the class cell, and a classeAnterior of
			// -1 makes the first row start a class.
			String cordacelula = "FFF8DC";
			String cordalinha = "FFF8DC";
			int classeAnterior = -1;

			for (TableRow row : tableRows)
			{
				if (cordacelula.equals("FFDEAD"))
				{
					cordacelula = "FFF8DC";
				}
				else
				{
					cordacelula = "FFDEAD";
				}

				// A new class also draws a thin dark line above its first row through box-shadow.
				str.append(String.format("<tr style='background:#%s; color: black;%s'>", //
						cordacelula, //
						classeAnterior != row.cdclasse ? "box-shadow: 0 -1px #000;" : "" //
						));

				if (classeAnterior != row.cdclasse)
				{
					classeAnterior = row.cdclasse;

					if (cordalinha.equals("FFDEAD"))
					{
						cordalinha = "FFF8DC";
					}
					else
					{
						cordalinha = "FFDEAD";
					}

					// The rowspan is the total counted in the first pass, for example 3 for a
					// class with three products.
					str.append(String.format("<td align=center rowspan=%d bgcolor=\"#%s\"' style='vertical-align: top;'>\n", classes.get(classeAnterior), cordalinha));
					str.append(row.nmclasse);
					str.append("</td>\n");
				}

				str.append("<td style='vertical-align: top;'>\n");
				str.append(row.idproduto);
				str.append("</td>\n");

				str.append("<td>\n");
				str.append(row.nmproduto);
				str.append("</td>\n");

				str.append("<td align=right style='vertical-align: top;'>\n");
				str.append(String.valueOf(row.carga));
				str.append("</td>\n");

				str.append("<td align=right style='vertical-align: top;'>\n");
				str.append(String.valueOf(row.pedido));
				str.append("</td>\n");

				str.append("<td align=right style='vertical-align: top;'>\n");
				str.append(String.valueOf(row.saldo));
				str.append("</td>\n");
				str.append("</tr>\n");
			}
		}
		else
		{
			str.append("<tr style='background:#" + "FFF8DC" + ";color:black;'>\n");
			str.append("<td colspan=5>\n");
			str.append("Nenhum produto encontrado.");
			str.append("</td>\n");
			str.append("</tr>\n");
		}

		str.append("</table>\n");
	}

	/**
	 * Popula a tabela com o conteúdo
	 */
	private void populateTablePedidos(final TableLayout tableLayout, final Cursor cursor)
	{
		TextView textView;
		CheckBox checkBox;

		limparTabela(tableLayout);

		final TableRow linhaCabecalho = (TableRow) tableLayout.findViewById(R.id.linhaCabecalho);

		if (cursor.getCount() != 0)
		{
			cursor.moveToFirst();

			// The select-all box is inflated from the same layout as the row boxes, so the header
			// also carries the checkBoxItem id; that is why every loop over the rows skips index
			// 0.
			checkBox = (CheckBox) View.inflate(context, R.layout.visualizar_dados_checkbox, null);

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						Log.v(TAG, "Marcou checkbox todos.");
					}
					else
					{
						Log.v(TAG, "Desmarcou checkbox todos.");
					}

					checkItens(tableLayout, isChecked);
				}
			});

			// Disabled for salespeople, and checkItens only changes enabled boxes.
			checkBox.setEnabled(bundleValores.getInt(fgvendedorfuncao) != Vendedor.FGFUNCAO_VENDEDOR);

			linhaCabecalho.addView(checkBox);

			textView = (TextView) View.inflate(context, R.layout.visualizar_dados_textfield_tabconteudo_numlinha, null);
			// The blank zero-width header cell lines up with the hidden number cell in each row,
			// keeping the header titles over their columns.
			textView.setWidth(0);
			textView.setText(" ");

			TextView textView2 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
			textView2.setText("ID");

			TextView textView22 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
			textView22.setText("TP");

			TextView textView3 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
			textView3.setText("Cliente");

			TextView textView4 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
			textView4.setText("Emissão");

			linhaCabecalho.addView(textView);
			linhaCabecalho.addView(textView2);
			linhaCabecalho.addView(textView22);
			linhaCabecalho.addView(textView3);
			linhaCabecalho.addView(textView4);

			TextView textView5 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
			textView5.setText("Valor");
			linhaCabecalho.addView(textView5);

			BigDecimal valorTotal = BigDecimal.ZERO;
			boolean impar = true;

			Resources r = getResources();
			int corImpar = r.getColor(R.color.cor_fundo_lin_tabela1);
			int corPar = r.getColor(R.color.cor_fundo_lin_tabela2);

			do
			{
				int cor = corPar;

				if (impar)
				{
					cor = corImpar;
				}

				impar = !impar;

				TableRow row2 = (TableRow) View.inflate(context, R.layout.visualizar_dados_tabela_linha, null);

				row2.setBackgroundColor(cor);

				checkBox = (CheckBox) View.inflate(context, R.layout.visualizar_dados_checkbox, null);

				row2.addView(checkBox);

				checkBox.setEnabled(bundleValores.getInt(fgvendedorfuncao) != Vendedor.FGFUNCAO_VENDEDOR);

				textView = (TextView) View.inflate(context, R.layout.visualizar_dados_textfield_tabconteudo_numlinha, null);
				textView.setWidth(0);
				textView.setText(String.valueOf(cursor.getInt(0)));

				// INVISIBLE keeps the cell in the row, so the column positions still match the
				// header's spacer.
				textView.setVisibility(View.INVISIBLE);

				TextView textView6 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
				String tempValor = cursor.getString(1);
				tempValor = tempValor == null ? "" : tempValor;
				textView6.setText(tempValor);

				TextView textView66 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
				tempValor = cursor.getString(2);
				tempValor = tempValor == null ? "" : tempValor;
				textView66.setText(tempValor);

				TextView textView7 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
				tempValor = cursor.getString(3);
				tempValor = tempValor == null ? "" : tempValor;
				textView7.setText(tempValor);

				TextView textView8 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
				final long milis = cursor.getLong(4);
				if (milis != 0)
					tempValor = Utils.dateToString(new Date(milis), "dd/MM/yy");
				else
					tempValor = "";
				textView8.setText(tempValor);

				row2.addView(textView);
				row2.addView(textView6);
				row2.addView(textView66);
				row2.addView(textView7);
				row2.addView(textView8);

				TextView textView9 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
				textView9.setGravity(Gravity.RIGHT);

				// The same cut to two decimals as in the report, but shown with
				// BigDecimal.toString instead of the report's formatter.
				BigDecimal valorTotalPedido = BigDecimal.valueOf(cursor.getDouble(5));

				valorTotal = valorTotal.add(valorTotalPedido);

				tempValor = valorTotalPedido.setScale(2, BigDecimal.ROUND_DOWN).toString();

				textView9.setText(tempValor);
				row2.addView(textView9);

				tableLayout.addView(row2);
			}
			while (cursor.moveToNext());
		}
		else
		{
			textView = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
			textView.setTextColor(Color.WHITE);
			textView.setText("Nenhum item encontrado.");

			linhaCabecalho.addView(textView);
		}
	}

	/**
	 * Popula a tabela com o conteúdo
	 */
	private void populateTableProduto(final TableLayout tableLayout, final Cursor cursor)
	{
		limparTabela(tableLayout);

		final TableRow linhaCabecalho = (TableRow) tableLayout.findViewById(R.id.linhaCabecalho);

		if (cursor.getCount() != 0)
		{
			cursor.moveToFirst();

			TextView textView2 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
			textView2.setText("Cód.");

			TextView textView3 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
			textView3.setText("Produto");

			TextView textView6 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
			textView6.setText("Saldo");

			TextView textView9 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
			textView9.setText("Carga");

			TextView textView7 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
			textView7.setText("Pedido");

			// The header views are created in one order but added as Cód., Produto, Carga, Pedido,
			// Saldo, which must match the order of the row's addView calls below.
			linhaCabecalho.addView(textView2);
			linhaCabecalho.addView(textView3);

			linhaCabecalho.addView(textView9);
			linhaCabecalho.addView(textView7);

			linhaCabecalho.addView(textView6);

			boolean impar = true;

			Resources r = getResources();
			int corImpar = r.getColor(R.color.cor_fundo_lin_tabela1);
			int corPar = r.getColor(R.color.cor_fundo_lin_tabela2);

			do
			{
				int cor = corPar;

				if (impar)
				{
					cor = corImpar;
				}

				impar = !impar;

				final TableRow row2 = (TableRow) View.inflate(context, R.layout.visualizar_dados_tabela_linha, null);

				row2.setBackgroundColor(cor);

				TextView textView6_2 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
				String tempValor = cursor.getString(0);
				tempValor = tempValor == null ? "" : tempValor;
				textView6_2.setText(tempValor);

				// These final copies let the click listeners below title the dialog with the
				// product name and query it by the product code.
				final String nmprodutof = tempValor;

				TextView textView7_2 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
				// IDPRODUTO is shown as read; a null id leaves the cell empty.
				tempValor = cursor.getString(4);
				textView7_2.setText(tempValor);

				TextView textView8 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
				tempValor = String.valueOf(cursor.getInt(1));
				textView8.setText(tempValor);
				textView8.setGravity(Gravity.RIGHT);

				TextView textView9_2 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
				tempValor = String.valueOf(cursor.getInt(2));
				textView9_2.setText(tempValor);
				textView9_2.setGravity(Gravity.RIGHT);

				TextView textView10 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
				tempValor = String.valueOf(cursor.getInt(3));
				textView10.setText(tempValor);
				textView10.setGravity(Gravity.RIGHT);

				final int cdproduto = cursor.getInt(5);

				textView8.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Log.v(TAG, "Clicou no item da tabela textViewCarga " + nmprodutof + " com código " + String.valueOf(cdproduto) + ".");

						new FechaVendaListPedidosDialog(context, true, cdproduto, nmprodutof).show();
					}
				});

				textView9_2.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Log.v(TAG, "Clicou no item da tabela textViewPedidoC " + nmprodutof + " com código " + String.valueOf(cdproduto) + ".");

						new FechaVendaListPedidosDialog(context, false, cdproduto, nmprodutof).show();
					}
				});

				row2.addView(textView7_2);
				row2.addView(textView6_2);

				row2.addView(textView8);
				row2.addView(textView9_2);

				row2.addView(textView10);

				tableLayout.addView(row2);
			}
			while (cursor.moveToNext());
		}
		else
		{
			TextView textView = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
			textView.setTextColor(Color.WHITE);
			textView.setText("Nenhum produto encontrado.");

			linhaCabecalho.addView(textView);
		}
	}

	/**
	 * Sets every enabled row checkbox to isMarcar and is called by the select-all box of
	 * populateTablePedidos. Index 0 is skipped because that header row holds the select-all box
	 * itself, which shares the checkBoxItem id.
	 */
	private void checkItens(TableLayout tableLayout, boolean isMarcar)
	{
		final int numRegs = tableLayout.getChildCount();

		View row;
		CheckBox checkBox;

		for (int i = 0; i < numRegs; i++)
		{
			row = tableLayout.getChildAt(i);
			checkBox = (CheckBox) row.findViewById(R.id.checkBoxItem);

			if (checkBox.isEnabled() && i != 0)
			{
				checkBox.setChecked(isMarcar);
			}
		}
	}

	/**
	 * Posts the dialog to handler, which belongs to the UI thread because onCreate created it, so
	 * this overload can be called from any thread. The Thread object only serves as a Runnable:
	 * its run executes on the UI thread, and it is never started.
	 */
	private void alert(final Context context, final String titulo, final String mensagem)
	{

		final Thread thread = new Thread()
		{
			public void run()
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(context);

				alert.setTitle(titulo);
				alert.setMessage(mensagem);
				alert.setNeutralButton("OK", null);
				alert.show();
			}
		};

		handler.post(thread);
	}

	/**
	 * Tela para ser utilizada nos acumulados por produto
	 */
	public class FechaVendaListPedidosDialog extends Dialog implements android.view.View.OnClickListener
	{
		/**
		 * The dialog's own context, used to inflate views and read colors. Outer fields such as
		 * bundleValores and db come from the enclosing Activity, since this is an inner class.
		 */
		private Context context;

		/**
		 * Tela para ser utilizada nos acumulados por produto
		 */
		public FechaVendaListPedidosDialog(Context context, boolean isCarga, int cdproduto, String titulo)
		{
			// The layout and title are set before findViewById, and the table is filled before the
			// caller shows the dialog.
			super(context);

			setContentView(R.layout.fecha_pedido_lista_pedidos_dialog);
			setTitle("Produto: " + titulo);

			this.context = context;

			final TableLayout tabelaDetalhes = (TableLayout) FechaVendaListPedidosDialog.this.findViewById(R.id.tabelaDetalhes);

			populateTablePedidoDialog(tabelaDetalhes, isCarga, cdproduto);

			((Button) findViewById(R.id.buttonFechar)).setOnClickListener(this);
		}

		@Override
		public void onClick(View v)
		{
			Log.v(TAG, "Clicou no botão fechar.");

			dismiss();
		}

		/**
		 * Popula a tabela com o conteúdo
		 */
		private void populateTablePedidoDialog(final TableLayout tableLayout, final boolean isCarga, final int cdproduto)
		{
			// Lists the in-scope pedidos that contain the product cdproduto, one row per matching
			// item, with that item's QTVENDA. isCarga chooses carga pedidos or sale pedidos
			// (non-carga with FGVENDA=2), as in populateTablePedido.
			Cursor cursor = null;
			SQLiteDatabase d = null;

			String somenteCarga = null;
			String where0 = null;

			if (isCarga)
			{
				somenteCarga = "upper(TP." + TipoPedido.NOME + ") = 'CARGA'";
			}
			else
			{
				somenteCarga = "upper(TP." + TipoPedido.NOME + ") != 'CARGA' AND P." + Pedido.FGVENDA + "=2";
			}

			somenteCarga += " AND PP." + PedidoProd.CDPRODUTO + " = " + String.valueOf(cdproduto);

			where0 = " WHERE (" + Pedido.CDFECHAVENDA + " IS NULL OR " + Pedido.CDFECHAVENDA + "=0)";

			// The scope follows the on-screen tables: open pedidos, or those of the closing that
			// was opened.
			if (bundleValores.getInt(cdfechavenda) != 0)
			{
				where0 = " WHERE " + Pedido.CDFECHAVENDA + "=" + String.valueOf(bundleValores.getInt(cdfechavenda));
			}

			// With closing 7 this becomes " AND P.CDPEDIDO IN (SELECT P2.CDPEDIDO FROM <pedido
			// table> P2 INNER JOIN <item table> PP2 ... WHERE CDFECHAVENDA=7)", so only pedidos
			// that have items qualify.
			where0 = " AND P." + Pedido.CDPEDIDO + " IN (SELECT P2." + Pedido.CDPEDIDO + " FROM " + Pedido.TABELA + " P2 INNER JOIN " + PedidoProd.TABELA + " PP2 ON P2." + Pedido.CDPEDIDO + "=PP2." + PedidoProd.CDPEDIDO + where0 + ")";

			try
			{
				d = db.getReadableDatabase();
				d.beginTransaction();

				// Joining the items table yields one row per item line of the product, so a pedido
				// that holds it on two lines appears twice.
				cursor = d.query(//
						Pedido.TABELA + " P LEFT JOIN " + Cliente.TABELA + " C ON P." + Pedido.CDCLIENTE + "=C." + Cliente.CODIGO + " INNER JOIN " + TipoPedido.TABELA + " TP ON P." + Pedido.CDTIPOPEDIDO + "=TP." + TipoPedido.CODIGO + " INNER JOIN " + PedidoProd.TABELA + " PP ON PP." + PedidoProd.CDPEDIDO + "=P." + Pedido.CDPEDIDO, //
						new String[] { //
								"P." + Pedido.CDPEDIDO, //
								"P." + Pedido.IDPEDIDO, //
								"TP." + TipoPedido.IDTIPO, //
								"C." + Cliente.IDFANTASIA, //
								"P." + Pedido.DTPEDIDO, //
								"P." + Pedido.MNTOTALPEDIDO, //
								"P." + Pedido.FGPROCERP, //
								"PP." + PedidoProd.QTVENDA //
						}, //
						Pedido.FGPROCERP + " IN(1,2,3) AND " + somenteCarga + where0 + " AND " + Pedido.FGEXCLUIDO + "!=1", //
						null, //
						null, //
						null, //
						"1 DESC" //
						);

				d.setTransactionSuccessful();

				final TableRow linhaCabecalho = (TableRow) tableLayout.findViewById(R.id.linhaCabecalho);

				if (cursor.getCount() != 0)
				{
					cursor.moveToFirst();

					TextView textView3 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
					textView3.setText("ID");

					TextView textView3_2 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
					textView3_2.setText("Cliente");

					TextView textView4 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
					textView4.setText("Emissão");

					linhaCabecalho.addView(textView3);
					linhaCabecalho.addView(textView3_2);
					linhaCabecalho.addView(textView4);

					TextView textView5 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
					textView5.setText("Qt.");
					linhaCabecalho.addView(textView5);

					boolean impar = true;

					Resources r = context.getResources();
					int corImpar = r.getColor(R.color.cor_fundo_lin_tabela1);
					int corPar = r.getColor(R.color.cor_fundo_lin_tabela2);

					do
					{
						int cor = corPar;

						if (impar)
						{
							cor = corImpar;
						}

						impar = !impar;

						final TableRow row2 = (TableRow) View.inflate(context, R.layout.visualizar_dados_tabela_linha, null);

						row2.setBackgroundColor(cor);

						// Row checkboxes are only added for product code 0, and the header never
						// gets a checkbox column.
						if (cdproduto == 0)
						{
							CheckBox checkBox = (CheckBox) View.inflate(context, R.layout.visualizar_dados_checkbox, null);

							row2.addView(checkBox);

							checkBox.setEnabled(bundleValores.getInt(fgvendedorfuncao) != Vendedor.FGFUNCAO_VENDEDOR);
						}

						TextView textView6 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
						String tempValor = cursor.getString(1);
						tempValor = tempValor == null ? "" : tempValor;
						textView6.setText(tempValor);

						TextView textView6_2 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
						tempValor = cursor.getString(3);
						tempValor = tempValor == null ? "" : tempValor;
						textView6_2.setText(tempValor);

						TextView textView7 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
						final long milis = cursor.getLong(4);
						if (milis != 0)
							tempValor = Utils.dateToString(new Date(milis), "dd/MM/yy");
						else
							tempValor = "";
						textView7.setText(tempValor);

						TextView textView8 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
						// Column 7 is the item's QTVENDA, shown as the string the cursor returns.
						tempValor = cursor.getString(7);
						tempValor = tempValor == null ? "" : tempValor;
						textView8.setText(tempValor);

						row2.addView(textView6);
						row2.addView(textView6_2);
						row2.addView(textView7);
						row2.addView(textView8);

						tableLayout.addView(row2);
					}
					while (cursor.moveToNext());
				}
				else
				{
					TextView textView = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					textView.setTextColor(Color.WHITE);
					textView.setText("Nenhum item encontrado.");

					linhaCabecalho.addView(textView);
				}
			}
			catch (Exception e)
			{
				// Errors are only logged by their message, and the dialog then shows whatever rows
				// were added before the failure.
				if (e != null)
				{
					if (e.getMessage() != null) Log.e(TAG, e.getMessage());
				}
			}
			finally
			{
				db.closeCursor(cursor);
				db.endTransaction(d);
			}
		}
	}
}
