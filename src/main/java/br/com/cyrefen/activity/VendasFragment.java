/*
 * Builds the sales dashboard screen: it counts and sums billable orders for the current week, the
 * previous week and the current month, shows flex-credit values, shows the best-selling product's
 * name and photo, and shows the last import dates. progressoVendas fills the shared progresso and
 * progressoTotalVendas arrays, and onCreateView reads them afterwards to size and fill the bars
 * and labels. An ImportOut receiver updates the import progress bar and date labels, and it
 * reloads the flex values once no import or price calculation is running. Each button finishes the
 * host activity and starts another one; the catalog button goes through a keyword dialog first.
 */
package br.com.cyrefen.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.DescFlexProduto;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.ProdutoBlob;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.operacional.AgendaActivity;
import br.com.cyrefen.operacional.Calculo;
import br.com.cyrefen.operacional.FechaVendaIncluirPedidoActivity;
import br.com.cyrefen.operacional.HisClienteListActivity;
import br.com.cyrefen.operacional.PedidoListActivity;
import br.com.cyrefen.operacional.PedidoProdutoCatalogo;
import br.com.cyrefen.operacional.PedidoProdutoNovoEditarActivity;
import br.com.cyrefen.operacional.SelecionarPalavrasChave2Dialog;
import br.com.cyrefen.operacional.StatusPVActivity;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.dialogs.ListViewSelectableItemDialog;
import br.com.zenvatec.androidtools.utils.ListAdapterValues;
import br.com.zenvatec.androidtools.utils.PersistMap;
import br.com.zenvatec.androidtools.utils.Utils;

import java.io.File;
import java.util.Calendar;

public class VendasFragment extends Fragment implements View.OnClickListener {
	public static String TAG = "VendasFragment";

	private Button btnPedidos;
	private Button btnClientes;
	private Button btnFechamento;
	private Button btnCatalogo;
	private Button btnHistorico;
	private Button btnAgenda;
	private TextView btnStatusPv;

	/**
	 * Index 0 is the current week, 1 the previous week and 2 the current month; progresso holds
	 * order counts and progressoTotalVendas the matching sums of order totals, both rebuilt by
	 * progressoVendas.
	 */
	private int[] progresso = {0, 0, 0};
	private double [] progressoTotalVendas = {0,0,0};
	private Handler handler;
	private Handler handlerTextView;
	private DataBaseManager db;
	private View view;
	private ProgressBar progressoVendas;
	private ProgressBar progressoVendas2;
	private ProgressBar progressoVendas3;
	private ProgressBar progressBar;
	private TextView textViewVendasSemanaAtual;
	private TextView textViewVendasUltimaSemana;
	private TextView textViewVendasMesAtual;

	private TextView textViewTotalVendasSemanaAtual;
	private TextView textViewTotalVendasUltimaSemana;
	private TextView textViewTotalVendasMesAtual;

	private TextView textViewDescProduto;
	private TextView textViewImportacaoRapida;
	private TextView textViewImportacaoCompleta;
	private TextView textViewUtilmoArquivoEstoque;

	private TextView textViewCredFlex;
	private TextView textViewCredFlexERP;

	private TextView textViewCredFlexPedidoNaoProcess;

	private ImageView imageViewFotoProduto;
	private Bitmap bmp;
	/**
	 * Kept in a field so the same instance can be unregistered later.
	 */
	private ImportOut importOut;

	/**
	 * Receives import-status broadcasts for the action "br.com.cyrefen.actionImportOut". It is
	 * registered in onCreateView and unregistered in onDestroy.
	 */
	public class ImportOut extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("br.com.cyrefen.actionImportOut")) {
				Bundle xb = intent.getExtras();

				// A flag missing from the extras counts as false, so the bar shows only when a
				// broadcast says work is active; progressIndeterminate defaults to true, so a
				// broadcast without it shows a spinner.
				boolean importacaoEmProgresso = xb.getBoolean("importacaoEmProgresso", false);
				boolean calculandoPrecos = xb.getBoolean("calculandoPrecos", false);
				boolean progressIndeterminate = xb.getBoolean("progressIndeterminate", true);

				if(importacaoEmProgresso || calculandoPrecos) {
					progressBar.setVisibility(View.VISIBLE);
				}
				else {
					progressBar.setVisibility(View.INVISIBLE);
					// When work has ended the flex labels are read again, so they pick up values
					// the import may have changed.
					obterDadosFinanceiro();
				}

				progressBar.setIndeterminate(progressIndeterminate);

				int progress = xb.getInt("progress",0);
				// Each label's current text is the fallback, so a broadcast without a date key
				// leaves that label unchanged.
				textViewImportacaoRapida.setText(xb.getString("dataTimeLastFastImport", textViewImportacaoRapida.getText().toString()));
				textViewImportacaoCompleta.setText(xb.getString("dataTimeLastAllImport", textViewImportacaoCompleta.getText().toString()));
				textViewUtilmoArquivoEstoque.setText(xb.getString("dataAtualizacaoIntegradorArquivoEstoque", textViewUtilmoArquivoEstoque.getText().toString()));
				progressBar.setProgress(progress);

				// Only broadcasts carrying an "error" key raise a long toast with its text.
				if(xb.containsKey("error")) {
					br.com.cyrefen.utils.Utils.toastDC(context, xb.getString("error"), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both handlers bind to the thread running onCreate, so runnables posted to them run on
		// that thread.
		handler = new Handler();
		handlerTextView = new Handler();
		db = DataBaseManager.getDb();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.vendas_fragment, container, false);

		imageViewFotoProduto = (ImageView) view.findViewById(R.id.imageViewProduto);
		textViewDescProduto = (TextView) view.findViewById(R.id.textDescProduto);
		progressoVendas = (ProgressBar) view.findViewById(R.id.progressoVendas);
		progressoVendas2 = (ProgressBar) view.findViewById(R.id.progressoVendas2);
		progressoVendas3 = (ProgressBar) view.findViewById(R.id.progressoVendas3);

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// Stays hidden until a broadcast reports an import or price calculation in progress.
		progressBar.setVisibility(View.INVISIBLE);

		textViewVendasSemanaAtual = (TextView) view.findViewById(R.id.textVendasSemanaAtual);
		textViewVendasUltimaSemana = (TextView) view.findViewById(R.id.textVendasUltimaSemana);
		textViewVendasMesAtual = (TextView) view.findViewById(R.id.textVendasMesAtual);

		textViewTotalVendasSemanaAtual = (TextView) view.findViewById(R.id.textTotalVendasSemanaAtual);
		textViewTotalVendasUltimaSemana = (TextView) view.findViewById(R.id.textTotalVendasUltimaSemana);
		textViewTotalVendasMesAtual = (TextView) view.findViewById(R.id.textTotalVendasMesAtual);

		textViewImportacaoRapida = (TextView) view.findViewById(R.id.textViewImportacaoRapida);
		textViewImportacaoCompleta = (TextView) view.findViewById(R.id.textViewImportacaoCompleta);
		textViewUtilmoArquivoEstoque = (TextView) view.findViewById(R.id.textViewUtilmoArquivoEstoque);

		LinearLayout linearLayoutFlex = (LinearLayout) view.findViewById(R.id.linearLayoutFlex);
		linearLayoutFlex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPedidosComFlexNaoProcessados();
			}
		});
		textViewCredFlex = (TextView) view.findViewById(R.id.textViewCredFlex);
		textViewCredFlexERP = (TextView) view.findViewById(R.id.textViewCredFlexERP);
		textViewCredFlexPedidoNaoProcess = (TextView) view.findViewById(R.id.textViewCredFlexPedidoNaoProcess);

		btnPedidos = (Button) view.findViewById(R.id.btn_pedidos);
		btnClientes = (Button) view.findViewById(R.id.btn_clientes);
		btnFechamento  = (Button) view.findViewById(R.id.btn_fechamento);
		btnCatalogo  = (Button) view.findViewById(R.id.btn_catalogo);
		btnHistorico  = (Button) view.findViewById(R.id.btn_historico);
		btnAgenda = (Button) view.findViewById(R.id.btn_agenda);
		btnStatusPv = (Button) view.findViewById(R.id.btn_statuspv);

		// progressoVendas must run before maiorNroPedidos, which reads the array it fills; counts
		// {3, 5, 8} give a maximum of 8, so the month bar is full and the current-week bar shows 3
		// of 8.
		progressoVendas();
		obterDadosFinanceiro();
		int nrocols = maiorNroPedidos(progresso);

		produtoMaisVendido();

		// Posted so it runs after the current setup code. Each pass reads the line count before
		// shrinking the text by 2 px, so the text always shrinks at least once, and the loop ends
		// on the first pass whose count was 1 or less.
		handlerTextView.post(new Runnable(){
			@Override
			public void run() {
				do {
					int count = textViewDescProduto.getLineCount();
					float f = textViewDescProduto.getTextSize(); //em px
					textViewDescProduto.setTextSize(TypedValue.COMPLEX_UNIT_PX, f-2);
					if(count > 1)
						continue;
					break;
				} while(true);
			}
		});

		// All three bars share the largest count as their maximum so their lengths compare
		// directly; the counts go into the secondary progress.
		progressoVendas.setMax(nrocols);
		progressoVendas2.setMax(nrocols);
		progressoVendas3.setMax(nrocols);
		progressoVendas.setSecondaryProgress(progresso[0]);
		progressoVendas2.setSecondaryProgress(progresso[1]);
		progressoVendas3.setSecondaryProgress(progresso[2]);

		textViewVendasSemanaAtual.setText(String.valueOf(progresso[0]));
		textViewVendasUltimaSemana.setText(String.valueOf(progresso[1]));
		textViewVendasMesAtual.setText(String.valueOf(progresso[2]));

		// "%,.2f" groups thousands and keeps two decimals in the default locale, e.g. 1234.5
		// becomes "1,234.50" under an English locale.
		textViewTotalVendasSemanaAtual.setText("R$ " + String.format("%,.2f", progressoTotalVendas[0]));
		textViewTotalVendasUltimaSemana.setText("R$ " + String.format("%,.2f", progressoTotalVendas[1]));
		textViewTotalVendasMesAtual.setText("R$ " + String.format("%,.2f", progressoTotalVendas[2]));

		btnPedidos.setOnClickListener(this);
		btnClientes.setOnClickListener(this);
		btnFechamento.setOnClickListener(this);
		btnCatalogo.setOnClickListener(this);
		btnHistorico.setOnClickListener(this);
		btnAgenda.setOnClickListener(this);
		btnStatusPv.setOnClickListener(this);

		IntentFilter filter = new IntentFilter("br.com.cyrefen.actionImportOut");
		// An intent matches a filter only if every category it carries is in the filter, so adding
		// DEFAULT lets broadcasts that carry that category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// If the view is built again while the fragment lives, the earlier receiver is dropped
		// first so that only the newest one stays registered.
		if(importOut != null) {
			view.getContext().unregisterReceiver(importOut);
		}
		importOut = new ImportOut();
		view.getContext().registerReceiver(importOut, filter);

		return view;
	}

	private void obterDadosFinanceiro() {
		// Fills the three flex labels; this runs at view creation and again after each broadcast
		// that reports no work running.
		Calculo calculo = Calculo.getInstance(db, 0, 0, 0);
		textViewCredFlex.setText("R$ " + String.format("%,.2f", calculo.getFlexSaldo(db)));
		textViewCredFlexERP.setText("R$ " + String.format("%,.2f", calculo.getMncredflex()));

		textViewCredFlexPedidoNaoProcess.setText("R$ " + String.format("%,.2f", calculo.getCredFlexUsado(db)));
	}

	private void showPedidosComFlexNaoProcessados() {
		// With a logged seller code, e.g. "12", the filter becomes "P.<seller> = 12 AND
		// P.<excluded> != 1"; with an empty property only the excluded-flag test remains.
		String condition = System.getProperty("codVendedorLogado", "");
		if(!"".equals(condition)) {
			condition = "P." + Pedido.CDVENDEDOR + " = " + condition;
		}
		String conditionExcl = "P." + Pedido.FGEXCLUIDO + " != 1";

		if(!"".equals(condition)) {
			condition += " AND ";
		}

		condition += conditionExcl;

		ListAdapterValues values = new ListAdapterValues(getContext());

		// Only the value "2" selects the company-name column; any other value, including an unset
		// property, keeps IDFANTASIA.
		String nmprefcliente = System.getProperty("usuariofgPrefNmcliente");
		String id = Cliente.IDFANTASIA;
		if("2".equals(nmprefcliente)) {
			id = Cliente.NMRAZAO;
		}

		EntityManager em = new EntityManager(db);
		Cursor cur = null;
		try {
			// The join matches each order to flex rows on both order code and seller code, so an
			// order with several flex rows is listed once per row. A subquery fetches the client
			// name, and orders with client code 0 get a fixed text instead.
			cur = em.getCursor(Pedido.TABELA + " P" +
							" INNER JOIN " + DescFlexProduto.TABELA + " FLEX" +
							" ON (P." + Pedido.CDPEDIDO + " = FLEX." + DescFlexProduto.CDPEDIDO +
							" AND P." + Pedido.CDVENDEDOR + " = FLEX." + DescFlexProduto.CDVENDEDOR + ")",
					new String[] {
						"P." + Pedido.CDPEDIDO,
						"P." + Pedido.IDPEDIDO,
						"CASE WHEN P." + Pedido.CDCLIENTE + "!=0 THEN (SELECT C." + id + " FROM " + Cliente.TABELA + " C WHERE C." + Cliente.CODIGO + "=P." + Pedido.CDCLIENTE + ")" +
						" ELSE 'Cliente não selecionado'" +
						" END AS " + id,
						"FLEX." + DescFlexProduto.MNFLEXUSADO,
						"P." + Pedido.DTPEDIDO
					}, condition, null, null, null);

			if (cur.getCount() != 0) {
				cur.moveToFirst();
				do {
					// Column 4 is the order date, following the projection order; a zero date
					// leaves the date suffix off the label.
					long dtpedido = cur.getLong(4);
					String dateStr = "";
					if(dtpedido != 0) {
						dateStr = " - " + Utils.formatDate(dtpedido);
					}
					// Each entry is keyed by the order code and labelled as "order id - client -
					// R$ amount", plus the date when present.
					values.add(cur.getInt(0), cur.getString(1) + " - " + cur.getString(2) + " - R$" + String.format("%,.2f", cur.getDouble(3)) + dateStr);
				} while (cur.moveToNext());
			}
		} catch (Throwable e) {
			// A failed query is only logged; the dialog still opens with whatever rows were added
			// before the failure.
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cur);
		}

		// Opened even when no rows matched, in which case the list is empty.
		ListViewSelectableItemDialog selPedidoFlexNaoProcDlg = new ListViewSelectableItemDialog(getContext(), "Pedidos com flex", null, values, false);
		selPedidoFlexNaoProcDlg.show();
	}

	private void produtoMaisVendido() {
		Cursor curPedidoProd = null;
		// Two phases, each inside its own transaction: first the product with the largest summed
		// sale quantity among non-excluded orders of type 1 (one row via the limit), then its name
		// and stored photo path.
		SQLiteDatabase dbase = db.getReadableDatabase();
		Cursor curProduto = null;

		int cdproduto = 0;

		try {
			dbase.beginTransaction();
			curPedidoProd = dbase.query(Pedido.TABELA + " P" +
							" INNER JOIN " + PedidoProd.TABELA + " PP" +
							" ON P." + Pedido.CDPEDIDO + " = PP." + PedidoProd.CDPEDIDO,
							new String[] {
									"PP." +	PedidoProd.CDPRODUTO,
									"SUM(PP." + PedidoProd.QTVENDA + ") AS " + PedidoProd.QTVENDA
							},
							"P." + Pedido.CDTIPOPEDIDO + " = 1 AND " +
							"P." + Pedido.FGEXCLUIDO + " != 1",
							null,
							"PP." +	PedidoProd.CDPRODUTO,
							null,
							PedidoProd.QTVENDA + " DESC",
							"1"
							);

			if(curPedidoProd.getCount() != 0) {
				curPedidoProd.moveToFirst();

				cdproduto = curPedidoProd.getInt(0);
			}

			// cdproduto stays 0 when no order rows exist, so the name lookup is skipped and the
			// label keeps its layout text.
			if(cdproduto != 0) {
				curProduto = dbase.query(Produto.TABELA,
							new String[] { Produto.NOME },
							Produto.CODIGO + "=" + String.valueOf(cdproduto),
							null, null, null, null);
				if(curProduto.getCount() != 0) {
					curProduto.moveToFirst();

					String novoNome = curProduto.getString(0);
					textViewDescProduto.setText(novoNome);
				}
			}

			dbase.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(curPedidoProd);
			db.closeCursor(curProduto);
			db.endTransaction(dbase);
		}

		// The photo phase runs even when cdproduto is 0; if no blob row matches, the camera
		// placeholder is shown.
		dbase = null;
		Cursor cursor = null;
		try {
			dbase = db.getReadableDatabase();
			dbase.beginTransaction();

			try {
				cursor = dbase.query(ProdutoBlob.TABELA,
						new String[] { ProdutoBlob.MNCAMINHO },
						ProdutoBlob.CDPRODUTO + "=" + String.valueOf(cdproduto),
						null, null, null, null);

				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					String path = cursor.getString(0);
					// A null, blank or missing-file path shows the camera placeholder; a readable
					// file is decoded with a 150 by 150 size bound, and a decode failure shows the
					// warning icon instead.
					if(path == null || path.trim().isEmpty() || (!(new File(path).exists()))) {
						imageViewFotoProduto.setScaleType(ImageView.ScaleType.FIT_CENTER);
						imageViewFotoProduto.setImageResource(R.drawable.ic_image_photo_camera_big);
					} else {
						File imgFile = new File(path);
						try {
							// Kept in a field so onDestroy can recycle it.
							bmp = br.com.cyrefen.utils.Utils.decodeBitmapFromFile(imgFile, 150, 150);
							imageViewFotoProduto.setScaleType(ImageView.ScaleType.FIT_CENTER);
							imageViewFotoProduto.setImageBitmap(bmp);
						}
						catch(Exception e) {
							Log.e(PedidoProdutoNovoEditarActivity.TAG, e.getMessage(), e);

							imageViewFotoProduto.setScaleType(ImageView.ScaleType.FIT_CENTER);
							imageViewFotoProduto.setImageResource(R.drawable.ic_alert_warning_big);
						}
					}
				} else {
					imageViewFotoProduto.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageViewFotoProduto.setImageResource(R.drawable.ic_image_photo_camera_big);
				}
			} catch (Exception e) {
				// A failed blob query shows the warning icon and also opens an alert dialog.
				Log.e(PedidoProdutoNovoEditarActivity.TAG, e.getMessage(), e);
				imageViewFotoProduto.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageViewFotoProduto.setImageResource(R.drawable.ic_alert_warning_big);

				alert("Erro:", "Não foi possível abrir a imagem.");
			} finally {
				db.closeCursor(cursor);
			}

			dbase.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(PedidoProdutoNovoEditarActivity.TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(dbase);
		}
	}

	// Destroy previously used bitmap
	private void recicleBitMap() {
		// Recycles only a bitmap that exists and is not yet recycled, so repeated calls do
		// nothing.
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}

	private void progressoVendas() {
		// Fresh arrays replace the old ones, so each call counts from zero.
		progresso = new int[] {0, 0, 0};
		progressoTotalVendas = new double[] {0, 0, 0};
		// Configurando as datas
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);

		// Primeiro dia da semana atual
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		// Midnight at the start of the current week, where the first weekday comes from the
		// default locale's calendar.
		long ultimaSegunda = c.getTimeInMillis();
		// If the week starts on day N, the current week runs N..N+6 and the previous week runs
		// N-7..N-1. Each end bound is 1 ms before the next week starts, so the whole last day counts.
		c.add(Calendar.DAY_OF_YEAR, 7);
		long ultimoDomingo = c.getTimeInMillis() - 1;

		// Ultima semana (penultima semana para o dia de hoje)
		c.add(Calendar.DAY_OF_YEAR, -7);
		// One millisecond before the current week begins, which closes the previous week's range.
		long ultimoDomingoDaPenultimaSemana = c.getTimeInMillis() - 1;
		c.add(Calendar.DAY_OF_YEAR, -7);
		// Midnight at the start of the previous week, seven days before the current week starts.
		long segundaDaUltimaSemana = c.getTimeInMillis();

		// Primeiro dia do mes atual
		c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);
		c.set(Calendar.DAY_OF_MONTH, 1);
		// Despite its name, this holds midnight on the first day of the current month.
		long ultimoDiaDoMes = c.getTimeInMillis();

		// Ultimo dia do mes
		// primeiroDiaDoMes holds the last millisecond of the month's last day.
		c.add(Calendar.MONTH, 1);
		long primeiroDiaDoMes = c.getTimeInMillis() - 1;

		SQLiteDatabase dbase = db.getReadableDatabase();
		Cursor cursor = null;
		try {
			dbase.beginTransaction();
			// Only orders whose type is both billing-enabled and enabled, and that are not flagged
			// excluded, are read.
			cursor =  dbase.query(Pedido.TABELA,
					new String[] { Pedido.DTPEDIDO, Pedido.FGPROCERP, Pedido.MNTOTALPEDIDO },
					Pedido.CDTIPOPEDIDO + " in (select TP." + TipoPedido.CODIGO + " from " + TipoPedido.TABELA + " TP where TP." +
					TipoPedido.FGGERAFATURAMENTO + " = 1 and " + "TP." + TipoPedido.FGHABILITADO + " = 1) AND " + Pedido.FGEXCLUIDO + " != 1",
					null, null, null, null);

			if(cursor.getCount() != 0) {
				cursor.moveToFirst();
				do {
					// Rows whose FGPROCERP is not 1, 2 or 3 are skipped and count in no range.
					if(cursor.getInt(1) == 1 || cursor.getInt(1) == 2 || cursor.getInt(1) == 3) {
						// Bounds are inclusive, and the ranges are tested independently: the two
						// week ranges never overlap, but an order can count in a week and in the
						// month.
						if(cursor.getLong(0) >= ultimaSegunda && cursor.getLong(0) <= ultimoDomingo) {
							progresso[0]++;
							progressoTotalVendas[0]+=cursor.getDouble(2);
						}
						if(cursor.getLong(0) >= segundaDaUltimaSemana && cursor.getLong(0) <= ultimoDomingoDaPenultimaSemana) {
							progresso[1]++;
							progressoTotalVendas[1]+=cursor.getDouble(2);
						}
						if(cursor.getLong(0) >= ultimoDiaDoMes && cursor.getLong(0) <= primeiroDiaDoMes) {
							progresso[2]++;
							progressoTotalVendas[2]+=cursor.getDouble(2);
						}
					}
				} while(cursor.moveToNext());
			}
			dbase.setTransactionSuccessful();
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		finally {
			db.closeCursor(cursor);
			db.endTransaction(dbase);
		}
	}

	/**
	 * Returns the largest entry, or 0 when the array is empty or no entry is above 0; with 0 every
	 * bar gets a maximum of 0.
	 */
	private int maiorNroPedidos(int[] progresso) {
		int maiorResultado = 0;
		for (int i=0; i < progresso.length; i++ ) {
			if (maiorResultado < progresso[i]) {
				maiorResultado = progresso[i];
			}
		}
		return maiorResultado;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Each navigation case puts 0 under the key TAG + ".fragmento" and finishes the host
		// activity before starting the target activity.
		switch (v.getId()) {
			case R.id.btn_pedidos:
				Log.v(TAG, "Clicou no botão pedidos.");
				intent = new Intent(getActivity(), PedidoListActivity.class);
				intent.putExtra(TAG + ".fragmento", 0);
				getActivity().finish();
				startActivity(intent);
				break;
			case R.id.btn_clientes:
				Log.v(TAG, "Clicou no botão clientes.");
				intent = new Intent(getActivity(), CadastroClientesActivity.class);
				intent.putExtra(TAG + ".fragmento", 0);
				getActivity().finish();
				startActivity(intent);
				break;
			case R.id.btn_fechamento:
				Log.v(TAG, "Clicou no botão fecha venda.");
				intent = new Intent(getActivity(), FechaVendaIncluirPedidoActivity.class);
				intent.putExtra(TAG + ".fragmento", 0);
				getActivity().finish();
				startActivity(intent);
				break;
			case R.id.btn_historico:
				Log.v(TAG, "Clicou no botão histórico de clientes.");
				intent = new Intent(getActivity(), HisClienteListActivity.class);
				intent.putExtra(TAG + ".fragmento", 0);
				getActivity().finish();
				startActivity(intent);
				break;
			case R.id.btn_catalogo:
				Log.v(TAG, "Clicou no botão catalogo.");
				// The catalog needs API level 11 or later; older devices get a warning alert and a
				// log entry instead.
				if (Build.VERSION.SDK_INT >= 11) {

                    SelecionarPalavrasChave2Dialog selPalavrasChaveDialog = new SelecionarPalavrasChave2Dialog(getContext(), new SelecionarPalavrasChave2Dialog.ProceedCallback() {
						@Override
						public void proceed() {
							// Runs only when the keyword dialog calls proceed, and then opens the
							// catalog in the same way as the other buttons.
							Intent intent = new Intent(getActivity(), PedidoProdutoCatalogo.class);
							intent.putExtra(TAG + ".fragmento", 0);
							getActivity().finish();
							startActivity(intent);
						}
					});
				} else {
					alert("Aviso:", "Catálogo de Produtos indisponível para esta versão do Android.");
					Log.w(TAG, "Catálogo de Produtos indisponível para esta versão do Android.");
				}
				break;
			case R.id.btn_agenda:
				Log.v(TAG, "Clicou no botão agenda.");
				intent = new Intent(getActivity(), AgendaActivity.class);
				intent.putExtra(TAG + ".fragmento", 0);
				getActivity().finish();
				startActivity(intent);
				break;
			case R.id.btn_statuspv:
				Log.v(TAG, "Clicou no botão Status do Pedido.");
				intent = new Intent(getActivity(), StatusPVActivity.class);
				intent.putExtra(TAG + ".fragmento", 0);
				getActivity().finish();
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	private void alert(String title, String msg) {
		// The neutral OK button has a null listener, so pressing it just dismisses the dialog.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setNeutralButton("OK", null);
		alertDialog.show();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		recicleBitMap();

		// view is null only when onCreateView never ran, in which case no receiver was registered.
		if(view != null) {
			view.getContext().unregisterReceiver(importOut);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		PersistMap pm = new PersistMap(db);
		// A stored value that is empty is shown as "Ainda desconhecido".
		String dataFastImportStr = pm.getValue("dataTimeLastFastImport");
		if("".equals(dataFastImportStr))
			dataFastImportStr = "Ainda desconhecido";

		String dataAllImportStr = pm.getValue("dataTimeLastAllImport");
		if("".equals(dataAllImportStr))
			dataAllImportStr = "Ainda desconhecido";

		String dataUltimoIntegradorArquivoEstoque = pm.getValue("dataAtualizacaoIntegradorArquivoEstoque");
		if("".equals(dataUltimoIntegradorArquivoEstoque))
			dataUltimoIntegradorArquivoEstoque = "Ainda desconhecido";

		// onResume runs after onCreateView, so these stored dates replace the layout text, and
		// later broadcasts update the labels again.
		textViewImportacaoRapida.setText(dataFastImportStr);
		textViewImportacaoCompleta.setText(dataAllImportStr);
		textViewUtilmoArquivoEstoque.setText(dataUltimoIntegradorArquivoEstoque);
	}

}
