/*
 * Shows a screen that starts a quick or full data import and follows its progress. A button click
 * sends an "actionImportIn" broadcast, and the ImportOut receiver turns each "actionImportOut"
 * broadcast into progress-bar, stage-label, button-state and log updates. Two "Wi-Fi only"
 * checkboxes are loaded from PersistMap on first creation, linked so that images imply data, and
 * written back only when the user presses Back. Progress, button state, checkboxes and log text
 * are kept in the instance-state Bundle so a recreated activity shows the same state.
 */
package br.com.cyrefen.importexportdados;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.utils.PersistMap;

/**
 * The receiver field is registered in onCreate and unregistered in onDestroy, so progress updates
 * reach the screen only while the activity exists.
 */
public class ImportServiceConfigActivity extends Activity {

	/* Logger */
	public static final String TAG = "ImportServConfActivity";
	private ImportOut importOut;
	private Button buttonFastImport;
	private Button buttonFullImport;
	private LinearLayout linearLayoutProgressBar;
	private TextView textViewEtapa;
	private ProgressBar progressBar;
	private TextView textViewLogger;
	private CheckBox checkBoxShowLog;
	private CheckBox checkBoxData;
	private CheckBox checkBoxImage;
	private TimeOut timeout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_service);

		timeout = TimeOut.getInstancia(ImportServiceConfigActivity.this);

		linearLayoutProgressBar = (LinearLayout) findViewById(R.id.linearLayoutProgressBar);
		textViewEtapa = (TextView) findViewById(R.id.textViewEtapa);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		linearLayoutProgressBar.setVisibility(ProgressBar.INVISIBLE);
		checkBoxData = (CheckBox) findViewById(R.id.checkBoxData);
		checkBoxImage = (CheckBox) findViewById(R.id.checkBoxImage);
		checkBoxShowLog = (CheckBox) findViewById(R.id.checkBoxShowLog);
		// The listener reads textViewLogger when it fires, not when it is created, so it works
		// even though that field is assigned further down.
		checkBoxShowLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					textViewLogger.setVisibility(TextView.VISIBLE);
				} else
					textViewLogger.setVisibility(TextView.INVISIBLE);
			}
		});

		textViewLogger = (TextView) findViewById(R.id.textViewLogger);
		textViewLogger.setMovementMethod(new ScrollingMovementMethod());

		// These logging listeners are active only while onCreate restores or loads the checkbox
		// states. They are replaced further down, because a CompoundButton holds a single change
		// listener.
		checkBoxData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox importar dados com wifi.");
				} else {
					Log.v(TAG, "Desmarcou checkbox importar dados com wifi.");
				}
			}
		});

		checkBoxImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					Log.v(TAG, "Marcou checkbox importar imagens com wifi.");
				} else {
					Log.v(TAG, "Desmarcou checkbox importar imagens com wifi.");
				}
			}
		});

		// The category must match the one the sender adds, or this receiver will not get the
		// progress broadcasts.
		IntentFilter filtroImportOut = new IntentFilter("br.com.cyrefen.actionImportOut");
		filtroImportOut.addCategory(Intent.CATEGORY_DEFAULT);
		importOut = new ImportOut();
		registerReceiver(importOut, filtroImportOut);

		buttonFastImport = (Button) findViewById(R.id.buttonFastImport);
		buttonFastImport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("br.com.cyrefen.actionImportIn");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// A quick import sends quicklyImportManual=true and fullImportManual=false. The
				// full import below sends only fullImportManual=true.
				intent.putExtra("quicklyImportManual", true);
				intent.putExtra("fullImportManual", false);
				intent.putExtra("importacaoEmProgresso", true);
				ImportServiceConfigActivity.this.sendBroadcast(intent);
				// Clearing the log also brings its length back under the receiver's cap, so new
				// entries are shown again.
				textViewLogger.setText("");
			}
		});

		buttonFullImport = (Button) findViewById(R.id.buttonFullImport);
		buttonFullImport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("br.com.cyrefen.actionImportIn");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("fullImportManual", true);
				intent.putExtra("importacaoEmProgresso", true);
				ImportServiceConfigActivity.this.sendBroadcast(intent);
				textViewLogger.setText("");
			}
		});

		if (savedInstanceState != null) {
			// Despite its name, this key holds the saved enabled state of buttonFullImport. It is
			// restored as-is, with true (buttons enabled) as the default.
			boolean importacaoEmProgresso = savedInstanceState.getBoolean("importacaoEmProgresso", true);
			buttonFastImport.setEnabled(importacaoEmProgresso);
			buttonFullImport.setEnabled(importacaoEmProgresso);
			int progress = savedInstanceState.getInt("progress", 0);
			progressBar.setProgress(progress);
			boolean progressIndeterminate = savedInstanceState.getBoolean("progressIndeterminate", true);
			progressBar.setIndeterminate(progressIndeterminate);
			// The saved visibility is a View constant such as VISIBLE or INVISIBLE, applied
			// directly to the progress container.
			int progressBarVisible = savedInstanceState.getInt("progressBarVisible", ProgressBar.INVISIBLE);
			linearLayoutProgressBar.setVisibility(progressBarVisible);
			boolean checkBoxData_Marcado = savedInstanceState.getBoolean("checkBoxData", false);
			checkBoxData.setChecked(checkBoxData_Marcado);
			boolean checkBoxImage_Marcado = savedInstanceState.getBoolean("checkBoxImage", false);
			checkBoxImage.setChecked(checkBoxImage_Marcado);
			if (savedInstanceState.containsKey("logs")) {
				textViewLogger.setText((String) savedInstanceState.getSerializable("logs"));
			}
		} else {
			// On first creation the stored flags are read. Only the exact value "1" checks a box,
			// so a missing value (null) or "0" leaves it unchecked.
			PersistMap persistImportDataImageInWifi = new PersistMap(DataBaseManager.getDb());
			if ("1".equals(persistImportDataImageInWifi.getValue("importDataInWifiOnly"))) {
				checkBoxData.setChecked(true);
			} else {
				checkBoxData.setChecked(false);
			}
			if ("1".equals(persistImportDataImageInWifi.getValue("importImageInWifiOnly"))) {
				checkBoxImage.setChecked(true);
			} else {
				checkBoxImage.setChecked(false);
			}
		}

		// The linked listeners are installed only after the initial setChecked calls, so loading
		// saved values does not trigger the cross-updates. For example, loaded states of
		// data=false and image=true stay that way until the user touches a box.
		checkBoxData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Unchecking data also unchecks images. That in turn fires the image listener with
				// false, which makes the data box focusable again.
				if (!isChecked) {
					checkBoxImage.setChecked(isChecked);
				}
			}
		});
		
		checkBoxImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Checking images forces data to be checked and makes the data box unfocusable
				// until images are unchecked.
				if (isChecked) {
					checkBoxData.setChecked(isChecked);
					checkBoxData.setFocusable(false);
				} else {
					checkBoxData.setFocusable(true);
				}
			}
		});

	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Calls reiniciar on the shared TimeOut instance on every touch or key event on this
		// screen.
		timeout.reiniciar(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("progress", progressBar.getProgress());
		// Stores the button's enabled state, which the receiver sets to false while an import or
		// price calculation is running.
		outState.putBoolean("importacaoEmProgresso", buttonFullImport.isEnabled());
		outState.putBoolean("progressIndeterminate", progressBar.isIndeterminate());
		outState.putInt("progressBarVisible", linearLayoutProgressBar.getVisibility());
		outState.putBoolean("checkBoxData", checkBoxData.isChecked());
		outState.putBoolean("checkBoxImage", checkBoxImage.isChecked());
		// The log is saved as plain text, so any HTML styling from Html.fromHtml is lost after
		// recreation.
		outState.putSerializable("logs", textViewLogger.getText().toString());
	}

	@Override
	protected void onDestroy() {
		if (importOut != null)
			unregisterReceiver(importOut);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// The checkbox choices are persisted only on this path. Leaving the screen any other way
		// does not save them.
		super.onBackPressed();
		PersistMap persistImportDataImageInWifi = new PersistMap(DataBaseManager.getDb());
		if (checkBoxData.isChecked())
			persistImportDataImageInWifi.put("importDataInWifiOnly", "1");
		else
			persistImportDataImageInWifi.put("importDataInWifiOnly", "0");
		
		if (checkBoxImage.isChecked())
			persistImportDataImageInWifi.put("importImageInWifiOnly", "1");
		else
			persistImportDataImageInWifi.put("importImageInWifiOnly", "0");
		
		// Nothing is written to storage until save() is called, after both keys have been put as
		// "1" or "0".
		persistImportDataImageInWifi.save();
		
		Intent it = new Intent(this,CommerceMobileActivity.class);
		// Returns to the main activity with the extra "<TAG>.fragmento" set to 1, after finishing
		// this screen.
		it.putExtra(TAG+".fragmento", 1);
		finish();
		startActivity(it);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private class ImportOut extends BroadcastReceiver {
		
		/**
		 * Makes sure the "more errors omitted" notice is appended only once per overflow. It is
		 * reset as soon as an entry fits again, for example after a button clears the log.
		 */
		private boolean logMaisErros = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("br.com.cyrefen.actionImportOut")) {
				Bundle bundle = intent.getExtras();
				boolean isImportando = bundle.getBoolean("importacaoEmProgresso", false);
				boolean isConotarPrecos = bundle.getBoolean("calculandoPrecos", false);
				boolean progressIndeterminate = bundle.getBoolean("progressIndeterminate", true);
				// The progress container is shown during either phase, importing or price
				// calculation, and hidden when neither flag is set.
				if (isImportando || isConotarPrecos)
					linearLayoutProgressBar.setVisibility(ProgressBar.VISIBLE);
				else
					linearLayoutProgressBar.setVisibility(ProgressBar.INVISIBLE);
				if (isImportando)
					textViewEtapa.setText("Importando dados... 1/2");
				// If both flags are true, the price-calculation label wins because it is set last.
				if (isConotarPrecos)
					textViewEtapa.setText("Calculando produtos... 2/2");
				progressBar.setIndeterminate(progressIndeterminate);
				// The buttons are enabled only when neither phase is running, which prevents
				// starting a second import mid-run.
				buttonFastImport.setEnabled(!isImportando && !isConotarPrecos);
				buttonFullImport.setEnabled(!isImportando && !isConotarPrecos);
				int progress = bundle.getInt("progress", 0);
				progressBar.setProgress(progress);
				
				if (bundle.containsKey("error")){
					String error = bundle.getString("error");
					Utils.toastDC(context, error, Toast.LENGTH_LONG).show();
				}
				
				if (bundle.containsKey("logProgress")){
					String logProgress = bundle.getString("logProgress");
					// The length is checked before appending, so one entry can push the log past
					// 100000 characters. After that, later entries are dropped.
					if (textViewLogger.getText().toString().length() < 100000) {
						textViewLogger.append(Html.fromHtml(logProgress));
						logMaisErros = false;
					} else {
						if (!logMaisErros) {
							logMaisErros = true;
							textViewLogger.append(Html.fromHtml("<p style='color:blue'>Existem mais erros omitidos neste log. Corrija os problemas reportados acima e faça exportação completa pelo integrador e uma nova importação aqui para ver os demais logs.</p>"));
						}
					}
				}
			}
		}
	}
}
