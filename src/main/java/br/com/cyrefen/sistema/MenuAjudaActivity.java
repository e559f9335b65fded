/*
 * Shows a help menu with three entries: online help, the system release screen and an About
 * dialog. Choosing an entry either opens another activity and finishes this one, or shows a dialog
 * and stays open. Online help opens only on API level 11 or higher and when a network connection
 * is reported. The code of the origin fragment, read from the launching intent, goes back to
 * CommerceMobileActivity when the user presses back. Each user interaction restarts the TimeOut
 * obtained in onCreate.
 */
package br.com.cyrefen.sistema;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.zenvatec.androidtools.SystemContext;

public class MenuAjudaActivity extends ListActivity {
	
	public static final String TAG = "MenuAjudaAcitivity";
	
	/**
	 * The order of these labels matters: abrirItem maps position 0 and position 1 to screens, and
	 * any other position to the About dialog.
	 */
	private String[] itens = null;
    private int fragmento = 0;

    private TimeOut timeout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        timeout = TimeOut.getInstancia(this);

        itens = new String[] {"Ajuda Online", "Release do Sistema", "Sobre o Sistema"};

        //Guarda o fragmento de origem, se informado
        Bundle bundle = getIntent().getExtras();
        // fragmento stays 0 when the launching intent carries no such extra.
        if(bundle != null && bundle.containsKey("CommerceMobileActivity.fragmento")){
	    	fragmento = getIntent().getExtras().getInt("CommerceMobileActivity.fragmento");
	    }
               
        ListView ls = getListView(); 
        ls.setAdapter(new DCArrayAdapter(this, itens));
        ls.setTextFilterEnabled(true);
        ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> av, View v, int chosen, long id) {
        		Log.v(TAG, "Clicou na lista na posição " +  chosen +".");
        		abrirItem(chosen);
         	}
        });
        
        //Permite operações de rede na thread principal
        if(android.os.Build.VERSION.SDK_INT >= 11){
    		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    		StrictMode.setThreadPolicy(policy);
    	}
    }
    
    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        // Each touch or key event restarts the inactivity timeout.
        timeout.reiniciar(this);
    }
    
    /**
     * janela is the clicked list position, which follows the order of itens.
     */
    private void abrirItem(int janela) {
		Intent intent = null;
		switch (janela) {
			case 0:
				// Below API 11 a notice is shown instead and nothing is opened.
				if(Build.VERSION.SDK_INT >= 11){
					NetworkInfo networkInfo = SystemContext.getNetworkInfo();
					// A null NetworkInfo is treated the same as no connection, so the user gets an
					// alert and no screen opens.
					if(networkInfo==null || !networkInfo.isConnectedOrConnecting()){
						alert("Alerta:", "Ajuda online não está disponível no momento ou você não tem acesso a internet.");
						return;
					}
					intent = new Intent(this, AjudaOnline.class);
				}else{
					alert("Aviso:", "Ajuda Online indisponível para esta versão do Android.");
					return;
				}
				break;
			case 1:
				intent = new Intent(this, ReleaseActivity.class);
				break;
			// Position 2 and any other position show About as a dialog; intent stays null, so this
			// activity remains open.
			default:
				new About(this).show();
				break;

		}
		//Verifica se foi direcionado a alguma tela para abrir.
		if(intent!=null){
			// Reached only when an intent was set; the alert branches return before this point.
			startActivity(intent);
			finish();
		}
	}

   
    /**
     * Returns to the main activity, passing the stored fragment code as an extra.
     */
    private void abrirMain(){
    	Intent intent = new Intent(this, CommerceMobileActivity.class);
    	intent.putExtra("MenuAjudaAcitivity.fragmento", fragmento);
    	startActivity(intent);
    	finish();
    }

    @Override
    public void onBackPressed(){
        Log.v(TAG, "Clicou em voltar.");
        abrirMain();
        finish();
    }

    
    /**
     * Builds each row from menu_visualizar_dados_linha_icone and its own copy of the labels; the
     * layout passed to super is not used for drawing.
     */
    public class DCArrayAdapter extends ArrayAdapter<String>{
		private final Context context;
		private final String[] values;
		
		public DCArrayAdapter(Context context, String[] values) {
			super(context, R.layout.escolher_arquivo_list, values);
			this.context = context;
		    this.values = values;
	    }
		
		public int getCount() {
			return values.length;
		}
 
		/**
		 * Inflates a fresh row on every call, ignoring convertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.menu_visualizar_dados_linha_icone, parent, false);
			
		    TextView textView = (TextView) rowView.findViewById(R.id.textViewItenMenuVisualizarDados);
		    
		    textView.setText(values[position]);
		    
		    return rowView;
		}
		
	}
    
    /**
     * The neutral OK button has no listener, so tapping it only closes the alert.
     */
    private void alert(final String title, final String msg){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);  
		alert.setTitle(title);  
		alert.setMessage(msg);
		alert.setNeutralButton("OK", null);
		alert.show();
	}
 
}
