/*
 * Lets the user pick an order issue-date range and export the matching orders while a horizontal
 * progress dialog tracks the work. iniciarExportacao builds a filter clause from the dates, the
 * deleted flag and the logged-in seller. It hands that clause to a progress fragment kept under a
 * fixed tag, and the fragment reports back through onUpdateProgress and finishProgress. A non-null
 * progress dialog marks an export in progress. That flag and the two date strings go into the
 * saved-instance Bundle, so a recreated activity shows the dialog again and finds the same
 * fragment by tag.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.sistema.TimeOut;
import br.com.zenvatec.androidtools.dialogs.CalendarPickerDialog;
import br.com.zenvatec.androidtools.utils.Utils;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.util.Calendar;

public class ExpRelatorioDePedidosActivity extends Activity implements
		ExpRelatorioDePedidosProgressFragment.UpdateTaskProgress {
	public static final String TAG = "ExpRelatorioDePedidos";
	private static final String TAG_TASK_FRAGMENT = "task_fragment";
	private ProgressDialog progress = null;
	private ExpRelatorioDePedidosProgressFragment expRelatorioDePedidosProgressFragment;
	private EditText editTextEmissaoInicial;
	private EditText editTextDataEmissaoFinal;
	/**
	 * Null or blank values make onResume fill in a default period. These fields are copied from
	 * the edit texts only in onSaveInstanceState.
	 */
	private String dataInicial = null;
	private String dataFinal = null;
	private TimeOut timeout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exp_relatorio_de_pedidos_activity);
		timeout = TimeOut.getInstancia(this);
		editTextEmissaoInicial = (EditText) findViewById(R.id.editTextEmissaoInicial);
		((ImageButton) findViewById(R.id.imageButtonDataEmissao))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCalendar("Data emissão inicial:",
						editTextEmissaoInicial);
			}
		});
		editTextDataEmissaoFinal = (EditText) findViewById(R.id.editTextDataEmissaoFinal);
		((ImageButton) findViewById(R.id.imageButtonDataEmissaoFinal))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCalendar("Data emissão final:",
						editTextDataEmissaoFinal);
			}
		});
		((Button)findViewById(R.id.buttonExportar)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				iniciarExportacao();
			}
		});

		// The dialog is rebuilt with its last value. The running fragment is found again below by
		// its tag, so its callbacks keep updating this new dialog.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("progressshowing", false)) {
				showProgress();
				progress.setProgress(savedInstanceState.getInt("progressvalue",
						0));
			}
			dataInicial = savedInstanceState.getString("dataInicial", "");
			dataFinal = savedInstanceState.getString("dataFinal", "");
		}
		// Looking the fragment up by tag first keeps a second fragment from being added when the
		// activity is recreated.
		FragmentManager fm = getFragmentManager();
		expRelatorioDePedidosProgressFragment = (ExpRelatorioDePedidosProgressFragment) fm
		.findFragmentByTag(TAG_TASK_FRAGMENT);
		if (expRelatorioDePedidosProgressFragment == null) {
			expRelatorioDePedidosProgressFragment = new ExpRelatorioDePedidosProgressFragment();
			fm.beginTransaction()
			.add(expRelatorioDePedidosProgressFragment,
					TAG_TASK_FRAGMENT).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Calendar calendario = Calendar.getInstance();
		int dia = calendario.get(Calendar.DAY_OF_MONTH);
		// nos primeiros dias do mes o periodo padrao e o mes anterior
		if (dia < 5) {
			if (dataInicial == null || "".equals(dataInicial.trim())) {
				calendario = Calendar.getInstance();
				calendario.add(Calendar.MONTH, -1);
				calendario.set(Calendar.DAY_OF_MONTH, 1);
				dataInicial = Utils.formatDate(calendario.getTime());
			}
			if (dataFinal == null || "".equals(dataFinal.trim())) {
				calendario = Calendar.getInstance();
				calendario.add(Calendar.MONTH, -1);
				calendario.set(Calendar.DAY_OF_MONTH,
						calendario.getActualMaximum(Calendar.DAY_OF_MONTH));
				dataFinal = Utils.formatDate(calendario.getTime());
			}
		} else {
			if (dataInicial == null || "".equals(dataInicial.trim())) {
				calendario = Calendar.getInstance();
				calendario.set(Calendar.DAY_OF_MONTH, 1);
				dataInicial = Utils.formatDate(calendario.getTime());
			}
			if (dataFinal == null || "".equals(dataFinal.trim())) {
				calendario = Calendar.getInstance();
				dataFinal = Utils.formatDate(calendario.getTime());
			}
		}
		// The edit texts are overwritten from the fields on every resume, so text the user typed
		// comes back only if onSaveInstanceState copied it first.
		editTextEmissaoInicial.setText(dataInicial);
		editTextDataEmissaoFinal.setText(dataFinal);
	}

	/**
	 * The picked date string goes straight into the given edit text, and iniciarExportacao later
	 * reads it from there.
	 */
	private void showCalendar(String titulo, final EditText edit) {
		CalendarPickerDialog dialog = new CalendarPickerDialog(this);
		dialog.setTitle(titulo);
		dialog.setCalendarPickerListener(new CalendarPickerDialog.CalendarPickerListener() {
			@Override
			public void updateDisplay(String data) {
				edit.setText(data);
			}
		});
		dialog.show();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// The dialog's existence, not the fragment's state, decides whether a restored activity
		// shows progress again.
		if (progress != null) {
			outState.putBoolean("progressshowing", true);
			outState.putInt("progressvalue", progress.getProgress());
		}
		dataInicial = editTextEmissaoInicial.getText().toString();
		dataFinal = editTextDataEmissaoFinal.getText().toString();
		outState.putString("dataInicial", dataInicial);
		outState.putString("dataFinal", dataFinal);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The dialog cannot be dismissed by back or by touching outside it. It closes only through
	 * finishProgress, abortarExportacao or onDestroy, and its Cancel button only asks the fragment
	 * to stop.
	 */
	private void showProgress() {
		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage("Exportando os pedidos...");
		progress.setCancelable(false);
		progress.setIndeterminate(false);
		progress.setMax(100);
		progress.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancelar",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (expRelatorioDePedidosProgressFragment != null)
							expRelatorioDePedidosProgressFragment.cancelar();
					}
				});
		progress.show();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from outliving the activity when it is destroyed
		// or recreated.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		super.onDestroy();
	}

	private void abortarExportacao(String msg) {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void iniciarExportacao() {
		// The dialog opens before the dates are checked, so each early return below must dismiss
		// it through abortarExportacao.
		showProgress();
		String whereVendedor = "", codVendedor = "";
		// The seller filter is added only when the logged user code is not "0" and the user's role
		// equals the seller role. The clause starts with " AND " and uses the P alias.
		if (!"0".equals(System.getProperty("codUsuarioLogado"))
				&& Integer.parseInt(System.getProperty("fgVendedorFuncao")) == Vendedor.FGFUNCAO_VENDEDOR) {
			whereVendedor = " AND P." + Pedido.CDVENDEDOR + "="
					+ System.getProperty("codVendedorLogado");
			codVendedor = System.getProperty("codVendedorLogado");
		}
		String where = "";
		// An unparseable date is logged and reported, and the export is not started.
		if (!editTextEmissaoInicial.getText().toString().trim().isEmpty()) {
			try {
				// The typed date is parsed and converted to milliseconds, then to a string, so
				// DTPEDIDO is compared as a number. A parse failure lands in the catch block
				// below.
				String dataEmissaoInicial = UtilsValues
						.getStringValue(Utils.parseDate(editTextEmissaoInicial.getText().toString().trim()).getTime());
				where = Pedido.DTPEDIDO + ">=" + dataEmissaoInicial;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				abortarExportacao("Data emissão inicial inválida.");
				return;
			}
		}
		if (!editTextDataEmissaoFinal.getText().toString().trim().isEmpty()) {
			try {
				String dataEmissaoFinal = UtilsValues
						.getStringValue(Utils.parseDate(editTextDataEmissaoFinal.getText()
								.toString().trim()).getTime());
				if (!"".equals(where.trim()))
					where += " AND " + Pedido.DTPEDIDO + "<="
							+ dataEmissaoFinal;
				else
					where = Pedido.DTPEDIDO + "<=" + dataEmissaoFinal;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				abortarExportacao("Data emissão final inválida.");
				return;
			}
		}
		// Final shape: the not-deleted test, then the date tests, then the seller test. With both
		// dates and seller 7 this gives FGEXCLUIDO!=1 AND DTPEDIDO>=a AND DTPEDIDO<=b AND
		// P.CDVENDEDOR=7. With both dates blank and no seller it is just FGEXCLUIDO!=1.
		String whereExcluido = Pedido.FGEXCLUIDO + "!=1";
		// o filtro de vendedor ja comeca com " AND "
		if (!"".equals(where.trim()))
			whereExcluido += " AND ";
		where = whereExcluido + where + whereVendedor;
		// codVendedor stays empty when no seller filter was added.
		expRelatorioDePedidosProgressFragment.execute(where, codVendedor);
	}

	@Override
	public void onBackPressed() {
		// Going back reopens the main activity with an extra that selects fragment 1, and this
		// activity finishes.
		Intent in = new Intent(ExpRelatorioDePedidosActivity.this,
				CommerceMobileActivity.class);
		in.putExtra("OutrosFragment.fragmento", 1);
		finish();
		startActivity(in);
		super.onBackPressed();
	};

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// indica em qual Activity o app esta
		timeout.reiniciar(this);
	}

	@Override
	public void onUpdateProgress(int progresso) {
		if (progress != null)
			progress.setProgress(progresso);
	}

	@Override
	public void finishProgress(String msg) {
		// On completion the used fragment is removed and a fresh one is added under the same tag
		// in one transaction, so the next export starts with a new fragment. This happens only
		// while a dialog exists, but the message toast is always shown.
		if (progress != null) {
			progress.dismiss();
			progress = null;
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(expRelatorioDePedidosProgressFragment);
			expRelatorioDePedidosProgressFragment = new ExpRelatorioDePedidosProgressFragment();
			ft.add(expRelatorioDePedidosProgressFragment,
					ExpRelatorioDePedidosActivity.TAG_TASK_FRAGMENT);
			ft.commit();
		}
		br.com.cyrefen.utils.Utils.toastDC(getApplication(), msg, Toast.LENGTH_SHORT).show();
	}
}
