/*
 * Shows the list of a client's addresses and turns a tap on one into editing that address.
 * onAttach stores the host activity and onCreate registers a getter for the ListView. onCreateView
 * inflates the list once, asks the activity to fill it, and installs the click handler.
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

public class CadastroClientesEnderecoEnderecosFragment extends Fragment {

	public static final String TAG = "CadCliEndEndFragment";
	
	private View viewTabEndereco;
	private Context context;
	private Handler handler;
	private DataBaseManager db;
	private ListView list;

	private CadastroClientesEnderecoActivity cadastroClientesEnderecoActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cadastroClientesEnderecoActivity.setCadastroClientesEnderecosFragmentEvent(new CadastroClientesEnderecoActivity.CadastroClientesEnderecosFragmentEvent() {
			
			@Override
			public ListView getList() {
				return list;
			}
			
		});
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A cached view is returned unchanged, so the getter keeps exposing the ListView that is
		// on screen.
		if (viewTabEndereco != null) {
			return viewTabEndereco;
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
		
		viewTabEndereco = View.inflate(context, R.layout.cadastro_clientes_endereco_outros_list, null);
		
		list = (ListView) viewTabEndereco.findViewById(R.id.listViewEnderecoCliente);

		// list is assigned before this call. Anything the activity reads through getList while
		// filling the list therefore gets the ListView rather than null.
		cadastroClientesEnderecoActivity.popularEnderecoLista();
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Log.v(TAG, "Clicou no item " + position + " da lista.");

				// The tapped position is used as the row of the activity's address cursor, so the
				// list must show rows in cursor order. Moving the cursor first makes
				// visualizarRegistroTab2 read the tapped address after the pager switches to page
				// 1.
				cadastroClientesEnderecoActivity.getCursorEndereco().moveToPosition(position);
				
				cadastroClientesEnderecoActivity.getPager().setCurrentItem(1);
				
				cadastroClientesEnderecoActivity.visualizarRegistroTab2();
				
			}
		});
		
		return viewTabEndereco;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		cadastroClientesEnderecoActivity = (CadastroClientesEnderecoActivity) activity;
		
	}

}
