/*
 * Shows one status row, chosen by the CDORCAMENTO value passed in the launching intent. onCreate
 * resolves that code, queries the status table once, and fills text views and three icons by
 * column index from the first matching row. Back starts a new StatusPVActivity, and each user
 * interaction restarts the shared TimeOut.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.StatusPv;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.TimeOut;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.utils.Utils;
import br.com.zenvatec.androidtools.utils.UtilsValues;

public class StatusPVItemDetalhadoActivity extends Activity {
	
	private TimeOut timeout = null;//TIMEOUT
	public static final String TAG = "StatusPVItemDetActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status_pv_item_detalhado);
		
		this.timeout = TimeOut.getInstancia(this);
		
		Bundle extras = getIntent().getExtras();
		
		int cdorcamento = 0;
		// The intent extra is read first. savedInstanceState is consulted only when that leaves
		// the code at 0.
		if(extras.containsKey(StatusPv.CDORCAMENTO)){
			cdorcamento = extras.getInt(StatusPv.CDORCAMENTO);
		}
		
		if(cdorcamento == 0){
			if(savedInstanceState != null){
				cdorcamento = savedInstanceState.getInt(StatusPv.CDORCAMENTO, 0);
			}
		}
		
		String campoExibidoNome = StatusPv.IDFANTASIA;
		// Preference "2" shows NMRAZAO instead of IDFANTASIA, the same rule the list screen uses.
		if("2".equals(System.getProperty("usuariofgPrefNmcliente"))){
			campoExibidoNome = StatusPv.NMRAZAO;
		};
		
		DataBaseManager db = DataBaseManager.getDb();
		Cursor cursor = null;
		try {
			// The CASE falls back to NMVENDREF when NMVEND is null and keeps the NMVEND alias. The
			// getter indexes below follow this array order, so adding or moving a column means
			// renumbering them. Only rows whose CDORCAMENTO equals the resolved code match.
			cursor = new EntityManager(db).getCursor(StatusPv.TABELA, 
					new String[]{
							campoExibidoNome, 
							StatusPv.CDEMPRESA,
							"CASE WHEN "+StatusPv.NMVEND+" is null THEN "+StatusPv.NMVENDREF+" ELSE "+StatusPv.NMVEND+" END as "+StatusPv.NMVEND,
							StatusPv.NMTIPOORC,
							StatusPv.IDPEDVDPREF,
							StatusPv.IDCOMPANHIA,
							StatusPv.IDPEDMANUAL,
							StatusPv.IDDOC,
							StatusPv.DTEMISSAO,
							StatusPv.DTPROCESSADO,
							StatusPv.FGROMANEIO,
							StatusPv.FGEXPEDICAO,
							StatusPv.QTVOLUME,
							StatusPv.VLPESOBRUTO,
							StatusPv.VLTOTAL
					}, 
					StatusPv.CDORCAMENTO + "=" +  UtilsValues.getStringValue(cdorcamento));
			
			// With no row, every view keeps its layout defaults. With several rows, only the first
			// is shown.
			if (cursor.getCount() != 0){
				cursor.moveToFirst();
				
				((TextView) findViewById(R.id.textViewIdcompanhiaIdfantasiaOUNmrazao)).setText(cursor.getString(0));
				((TextView) findViewById(R.id.textViewCdempresa)).setText(String.valueOf(cursor.getInt(1)));
				((TextView) findViewById(R.id.textViewNmvend)).setText(cursor.getString(2));
				((TextView) findViewById(R.id.textViewNmtipoorc)).setText(cursor.getString(3));
				((TextView) findViewById(R.id.textViewIdpedvdpref)).setText(cursor.getString(4));
				((TextView) findViewById(R.id.textViewIdcompanhia)).setText(cursor.getString(5));
				((TextView) findViewById(R.id.textViewIdpedmanual)).setText(cursor.getString(6));
				
				ImageView ivNF = (ImageView) findViewById(R.id.imageViewIddoc);
				// Only a null IDDOC hides the icon; otherwise the layout's visibility is left as
				// it is.
				if(cursor.getString(7) == null){
					ivNF.setVisibility(android.view.View.INVISIBLE);
				}
				((TextView) findViewById(R.id.textViewDtemissao)).setText(Utils.formatDate(cursor.getLong(8)));
				((TextView) findViewById(R.id.textViewDtprocessado)).setText(Utils.formatDate(cursor.getLong(9)));
				
				ImageView ivRom = (ImageView) findViewById(R.id.imageViewFgromaneio);
				// Any value other than 1 hides the FGROMANEIO icon.
				if(cursor.getInt(10) != 1){
					ivRom.setVisibility(android.view.View.INVISIBLE);
				}
				
				ImageView ivExp = (ImageView) findViewById(R.id.imageViewFgexpedicao);
				// 1 tints the FGEXPEDICAO icon red and 2 tints it black; anything else hides it.
				switch (cursor.getInt(11)) {
				case 1:
					ivExp.setColorFilter(Color.RED);
					break;
				case 2:
					ivExp.setColorFilter(Color.BLACK);
					break;
				default:
					ivExp.setVisibility(android.view.View.INVISIBLE);
					break;
				}
				
				((TextView) findViewById(R.id.textViewQtvolume)).setText(UtilsValues.getStringValue(cursor.getDouble(12)));
				((TextView) findViewById(R.id.textViewVlpesobruto)).setText(cursor.getString(13));
				((TextView) findViewById(R.id.textViewVltotal)).setText(cursor.getString(14));
			}
		} catch(Throwable t){
			// Failures are only logged, and the cursor is closed in either case.
			Log.e(TAG, t.getMessage(), t);
		} finally {
			db.closeCursor(cursor);
		}
	}
	
	@Override   
	public void onUserInteraction() {
	    super.onUserInteraction();

	    // Renova o TIMEOUT a cada interação do usuário
	    this.timeout.reiniciar(this);
	}
	
	@Override
	public void onBackPressed() {
		// super finishes this screen; a new list screen is then started.
		super.onBackPressed();
		finish();
		startActivity(new Intent(StatusPVItemDetalhadoActivity.this, StatusPVActivity.class));
	}
	
}
