/*
 * Lists the clients and lets a tap open one for editing. onCreateView inflates the list once, asks
 * the activity to fill it and to load its cursor, and restores a saved cursor position. It then
 * records in the activity bundle whether the next action is an insert or an update, depending on
 * whether any record exists.
 */
package br.com.cyrefen.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;

public class CadastroClientesProcurarFragment extends Fragment {
	
	public static final String TAG = "CadClientesProcFragment";
	
	private Context context;
	private Handler handler;
	private DataBaseManager db;

	private View viewTab;
	private ListView list;

	private CadastroClientesActivity cadastroClientesActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cadastroClientesActivity.setCadastroClientesProcurarFragmentEvent( new CadastroClientesActivity.CadastroClientesProcurarFragmentEvent() {
			
			@Override
			public ListView getList() {
				return list;
			}
			
		});
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (viewTab != null) {
			return viewTab;
		}

		if (db == null) {
			db = DataBaseManager.getDb();
		}
		if (handler == null) {
			handler = new Handler();
		}
		if (context == null) {
			context = container.getContext();
		}

		viewTab = View.inflate(context, R.layout.cadastro_clientes_procurar, null);

		list = (ListView) viewTab.findViewById(R.id.listViewClientes);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Log.v(TAG, "Clicou no item " + position + " da lista.");

				// The tap position doubles as the cursor row, so the list and the cursor must be
				// in the same order. The cursor moves before the tabs are filled so that they read
				// the tapped client.
				cadastroClientesActivity.getCursor().moveToPosition(position);

				// Mudar aba
				cadastroClientesActivity.getPager().setCurrentItem(1);
				
				cadastroClientesActivity.visualizarRegistroTab1();
				cadastroClientesActivity.visualizarRegistroTab2();
				cadastroClientesActivity.populateTableLayout();

				// A tapped client always means an update or delete, overriding whatever the count
				// check below chose earlier.
				cadastroClientesActivity.getBundleValores().putInt("insertUpdateDelete", 2);
				
			}
		});

		cadastroClientesActivity.popularLista(null);
		cadastroClientesActivity.setCursor(cadastroClientesActivity.obterRegistro(null));

		// restaura a posição salva do cursor
		if (cadastroClientesActivity.getBundleValores().getInt("posCursor") != -1) {
			// A value of -1 means there is no saved position. Otherwise the cursor returns to the
			// stored row.
			cadastroClientesActivity.getCursor().moveToPosition(cadastroClientesActivity.getBundleValores().getInt("posCursor"));
		}

		int status;

		// 1 = inclusão, 2 = alteração/exclusão
		if (cadastroClientesActivity.getCursor().getCount() == 0) {
			status = 1;
		} else {
			status = 2;
		}
		
		cadastroClientesActivity.getBundleValores().putInt("insertUpdateDelete", status);

		return viewTab;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		cadastroClientesActivity = (CadastroClientesActivity) activity;

	}

}
