/*
 * Lists status rows processed in about the last 90 days and opens a detail screen for the tapped
 * one. onResume queries the status table through EntityManager and copies each row into a Bundle.
 * Each row Bundle goes into the shared itens Bundle under a key derived from its position, and the
 * inner adapter binds row views by the same keys. A tap looks the position up again in itens and
 * passes the row's CDORCAMENTO value to detalhes, which replaces this screen with
 * StatusPVItemDetalhadoActivity. Back and the empty-list alert both finish this screen and start
 * CommerceMobileActivity.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.bean.StatusPv;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.utils.UtilsValues;

public class StatusPVActivity extends Activity
{

	/**
	 * Held so the inner adapter can obtain the LayoutInflater service.
	 */
	private Context context;
	private TimeOut timeout = null;// TIMEOUT
	public static final String TAG = "StatusPVActivity";
	/**
	 * Row store filled by onResume. Each key is the position turned into a string by
	 * UtilsValues.getStringValue, and each value is a Bundle of that row's display fields and
	 * flags. The adapter holds this same instance, so clearing it in onResume also empties what
	 * the list reads until it is refilled.
	 */
	final Bundle itens = new Bundle();
	private ListView listViewStatusPv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status_pv);
		
		this.context = this;
		this.timeout = TimeOut.getInstancia(this);
		
		this.listViewStatusPv = (ListView)findViewById(R.id.listViewStatusPv);
		
		// Resolves the position through the same key derivation used when filling itens. The
		// adapter reports every position disabled, and the per-view listener set in getView runs
		// the same lookup.
		this.listViewStatusPv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id)
			{
				String key = UtilsValues.getStringValue(pos);
				if(!itens.isEmpty()){
					if(itens.containsKey(key)){
						Bundle bundle = itens.getBundle(key);
						detalhes(bundle.getInt(StatusPv.CDORCAMENTO, 0));
					}
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DataBaseManager db = DataBaseManager.getDb();
		EntityManager em = new EntityManager(db);
		
		// A seller code other than "0" limits rows to that seller as main or referenced seller. A
		// missing property defaults to "0", which shows every seller. For seller 15 the suffix is
		// an AND clause comparing both seller columns with 15.
		String vendedor = System.getProperty("codVendedorLogado", "0");
		String filtroVendedor = vendedor.equals("0") ? "" : " AND (S." +StatusPv.CDVEND + " = "+vendedor+" or S." +StatusPv.CDVENDREF + " = "+vendedor+") ";
		
		String campoExibidoNome = StatusPv.IDFANTASIA;
		String aliasExibidoNome = "IDFANTASIA";
		// Preference "2" swaps StatusPv.IDFANTASIA for StatusPv.NMRAZAO and changes the subquery
		// alias to match. Any other value, including an absent property, keeps IDFANTASIA.
		if("2".equals(System.getProperty("usuariofgPrefNmcliente"))){
			campoExibidoNome = StatusPv.NMRAZAO;
			aliasExibidoNome = "NMRAZAO";
		}
		
		Cursor cursor = null;
		try {
			// Column 0 is a subquery that reads the chosen name from TTEMPRESA for the row's
			// CDEMPRESA. The rest are status columns read back by index below, so the array order
			// must match the getters. The filter keeps rows whose DTPROCESSADO is at least the
			// value Utils.somarDataHojeAsLong returns for -90.
			cursor = em.getCursor(StatusPv.TABELA + " S",
					new String[]{"(SELECT E."+aliasExibidoNome+" FROM TTEMPRESA E WHERE E.CDEMPRESA = S."+StatusPv.CDEMPRESA+") as " +aliasExibidoNome, 
							"S."+StatusPv.IDCOMPANHIA, 
							"S."+campoExibidoNome, 
							"S."+StatusPv.DTEMISSAO, 
							"S."+StatusPv.VLTOTAL, 
							"S."+StatusPv.IDPEDMANUAL, 
							"S."+StatusPv.NMVEND,
							"S."+StatusPv.IDDOC,
							"S."+StatusPv.FGROMANEIO,
							"S."+StatusPv.FGEXPEDICAO,
							"S."+StatusPv.CDORCAMENTO,
					}, 
					"S."+StatusPv.DTPROCESSADO+" >= " + Utils.somarDataHojeAsLong(-90, false) + filtroVendedor,
					"S."+StatusPv.DTEMISSAO);
			
			// Cleared first so a repeated onResume replaces the previous rows instead of leaving
			// stale keys beside new ones.
			this.itens.clear();
			if (cursor.getCount() != 0){
			
				cursor.moveToFirst();
				int i = 0;
				do
				{
					Bundle bundle = new Bundle();
					// The TTEMPRESA name from column 0 is stored under the CDEMPRESA key. Column
					// 2, whichever name column was chosen, is stored under IDFANTASIA. getView
					// reads these same keys.
					bundle.putString(StatusPv.CDEMPRESA, cursor.getString(0));
					bundle.putString(StatusPv.IDCOMPANHIA, cursor.getString(1));
					bundle.putString(StatusPv.IDFANTASIA, cursor.getString(2));
					bundle.putString(StatusPv.DTEMISSAO, br.com.zenvatec.androidtools.utils.Utils.formatDate(cursor.getLong(3)));
					bundle.putString(StatusPv.VLTOTAL, Utils.formatDecimal(cursor.getDouble(4)));
					bundle.putString(StatusPv.IDPEDMANUAL, cursor.getString(5));
					bundle.putString(StatusPv.NMVEND, cursor.getString(6));
					bundle.putString(StatusPv.IDDOC, cursor.getString(7));
					bundle.putInt(StatusPv.FGROMANEIO, cursor.getInt(8));
					bundle.putInt(StatusPv.FGEXPEDICAO, cursor.getInt(9));
					bundle.putInt(StatusPv.CDORCAMENTO, cursor.getInt(10));
					
					// Keys follow i from 0 upward, matching the positions the adapter is asked
					// for; the third row read is stored under the key for 2.
					this.itens.putBundle(UtilsValues.getStringValue(i), bundle);
					
					i++;
				} while (cursor.moveToNext());
			} else {
				// With no rows, the alert's button leaves the screen. The adapter is still set
				// below over the empty store.
				br.com.zenvatec.androidtools.utils.Utils.alert(StatusPVActivity.this, "N\u00e3o existem pedidos para acompanhar.", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						voltar();
					}
				});
			}
			
			this.listViewStatusPv.setAdapter(new ListAdapterStatusPv(itens));
			
		} catch(Throwable t){
			// Any failure, including one from the query itself, is only logged, and the cursor is
			// still passed to closeCursor.
			Log.e(TAG, t.getMessage(), t);
		} finally {
			db.closeCursor(cursor);
		}
	}
	
	
	/**
	 * 0 is what bundle.getInt returns for a missing key, so it is treated as having no identifier
	 * and the user stays on the list.
	 */
	private void detalhes(int cdorcamento){
		if(cdorcamento == 0){
			br.com.zenvatec.androidtools.utils.Utils.alert(StatusPVActivity.this, "Infelizmente este item n\u00e3o possui um identificador do or\u00e7amento.");
			return;
		}
		
		// The list finishes before the detail screen starts. The detail screen's back starts a
		// fresh list, which runs onCreate and onResume again.
		finish();
		Intent i = new Intent(StatusPVActivity.this, StatusPVItemDetalhadoActivity.class);
		i.putExtra(StatusPv.CDORCAMENTO, cdorcamento);	
		
		startActivity(i);
	}
	
	@Override
	public void onBackPressed() {
		// super already finishes the activity; voltar then starts the main screen.
		super.onBackPressed();
		voltar();
	}
	
	private void voltar(){
		finish();
		startActivity(new Intent(this, CommerceMobileActivity.class));
	}
	
	/**
	 * Minimal ListAdapter over the shared row store. Observers are ignored, items and ids are not
	 * exposed, and every position reports itself disabled.
	 */
	public class ListAdapterStatusPv implements ListAdapter{
		
		private Bundle itens = null;
		/**
		 * Recomputed from the position on each getView call; it carries nothing from one row to
		 * the next.
		 */
		private boolean corNao = false;
		
		public ListAdapterStatusPv(Bundle itens){
			this.itens = itens;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int pos) {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {	}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) { }

		@Override
		public int getCount() {
			// The count is the number of keys, which equals the rows read because onResume writes
			// keys 0 to n-1 without gaps.
			if(!itens.isEmpty()){
				return this.itens.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public int getItemViewType(int pos) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public View getView(final int i, View view, ViewGroup parent) {
			// A recycled view whose id was set to this same position is returned without
			// rebinding. For example, at position 4 a view last tagged 4 comes back as is.
			if ((view != null) && (view.getId() == i) ) {
				return view;
			}
			
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Only a null view is inflated. A recycled view from another position is reused and
			// rebound below.
			if(view == null){
				view = li.inflate(R.layout.activity_status_pv_item_list, null);
			}
			
			String key = UtilsValues.getStringValue(i);
			if(this.itens.containsKey(key)){
				Bundle bundle = this.itens.getBundle(key);
				
				((TextView) view.findViewById(R.id.textViewCdempresa)).setText(bundle.getString(StatusPv.CDEMPRESA, ""));
				((TextView) view.findViewById(R.id.textViewIdcompanhiaIdfantasiaOUNmrazao)).setText(bundle.getString(StatusPv.IDFANTASIA,""));
				((TextView) view.findViewById(R.id.textViewNmvendedor)).setText(bundle.getString(StatusPv.NMVEND,""));
				((TextView) view.findViewById(R.id.textViewDtemissao)).setText(bundle.getString(StatusPv.DTEMISSAO,"-"));
				((TextView) view.findViewById(R.id.textViewVltotal)).setText(bundle.getString(StatusPv.VLTOTAL,"0,00"));
				((TextView) view.findViewById(R.id.textViewIdpedman)).setText(bundle.getString(StatusPv.IDPEDMANUAL,"-"));
				
				ImageView ivNF = (ImageView) view.findViewById(R.id.imageViewNF);
				String idDoc = bundle.getString(StatusPv.IDDOC);
				// The NF icon shows only when IDDOC holds non-blank text.
				if(idDoc == null || "".equals(idDoc.trim())){
					ivNF.setVisibility(android.view.View.INVISIBLE);
				}else{
					ivNF.setVisibility(android.view.View.VISIBLE);
				}
				
				ImageView ivRom = (ImageView) view.findViewById(R.id.imageViewRom);
				// A missing flag defaults to 2, which hides the icon; only 1 shows it.
				if(bundle.getInt(StatusPv.FGROMANEIO,	2) == 1){
					ivRom.setVisibility(android.view.View.VISIBLE);
				}else{
					ivRom.setVisibility(android.view.View.INVISIBLE);
				}
				
				ImageView ivExp = (ImageView) view.findViewById(R.id.imageViewExp);
				// 1 shows the icon tinted red and 2 tinted black; any other value hides it. A
				// missing key defaults to 2, which gives black.
				switch (bundle.getInt(StatusPv.FGEXPEDICAO,	2)) {
				case 1:
					ivExp.setVisibility(android.view.View.VISIBLE);
					ivExp.setColorFilter(Color.RED);
					break;
				case 2:
					ivExp.setVisibility(android.view.View.VISIBLE);
					ivExp.setColorFilter(Color.BLACK);
					break;
				default:
					ivExp.setVisibility(android.view.View.INVISIBLE);
					break;
					
				}
			}
			
			// The background colour follows the position's parity.
			corNao = (i % 2 == 1);
			// Odd positions use cor_fundo_lin_tabela1 and even ones cor_fundo_lin_tabela2, so
			// position 3 gets tabela1 and position 0 gets tabela2.
			if(corNao){
				view.setBackgroundColor(getResources().getColor(R.color.cor_fundo_lin_tabela1));
			}else{
				view.setBackgroundColor(getResources().getColor(R.color.cor_fundo_lin_tabela2));
			}
			
			// Row taps are handled here, capturing the final position i for the lookup.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String key = UtilsValues.getStringValue(i);
					if(!itens.isEmpty()){
						if(itens.containsKey(key)){
							Bundle bundle = itens.getBundle(key);
							detalhes(bundle.getInt(StatusPv.CDORCAMENTO, 0));
						}
					}
				}
			});
			
			
			// Tags the view with its position, which the early return at the top of getView checks
			// on a later call.
			view.setId(i);
			
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return this.itens.isEmpty();
		}
		
	}
	
	@Override   
	public void onUserInteraction() {
	    super.onUserInteraction();

	    // Renova o TIMEOUT a cada interação do usuário
	    this.timeout.reiniciar(this);
	}
}
