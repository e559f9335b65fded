package br.com.cyrefen.sistema;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.utils.Utils;

import java.util.ArrayList;

/*
 * Tela que exibe as mensagens de LOG do CommerceMobile,
 * recebidas por broadcast.
 * */
public class LogViewActivity extends Activity {
	
	public static final String TAG = "LogViewActivity";
	
	private TextView textViewLogger;
    private LogViewReceive logViewReceive;
    private int fragmento = 0;
    private TextView textViewTamanho;
    private Button buttonLimpar;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_log_view);
        
        textViewLogger = (TextView) findViewById(R.id.textViewLogger);
        textViewLogger.setMovementMethod(new ScrollingMovementMethod());
        
        textViewTamanho = (TextView) findViewById(R.id.textViewTamanho);
        buttonLimpar = (Button) findViewById(R.id.buttonLimpar);
        context = this;
        
        //Limpar todo o log
        buttonLimpar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textViewLogger.setText("");
                Utils.toastDC(context, "Todos os logs foram removido.", Toast.LENGTH_SHORT).show();
                // Clearing only empties the view, so the size label is reset to 0MB by hand.
                textViewTamanho.setText("Tamanho do log: " + 0 + "MB");
            }
        });
        /**
         * No OnCreate tento pegar o código do fragmento vindo da main
         */
        Bundle bundle = getIntent().getExtras();
        // A saved instance state takes priority over the intent extra. If neither holds the key,
        // fragmento stays 0.
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey("OutrosFragment.fragmento")){
                fragmento = savedInstanceState.getInt("OutrosFragment.fragmento");
            }
        } else {
            //se não tem o fragmento salvo não sobreescreve
            //o codigo inicializado em 0
            if(bundle != null && bundle.containsKey("OutrosFragment.fragmento")){
                fragmento = getIntent().getExtras().getInt("OutrosFragment.fragmento");
            }

        }
        /**
         * preparo o BroadCastReceiver
         */
        IntentFilter filter = new IntentFilter("br.com.cyrefen.GET_LOGS_OUT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        logViewReceive = new LogViewReceive();
        // The receiver is registered before the request below is sent, so the GET_LOGS_OUT reply
        // cannot arrive unheard. It is unregistered in onDestroy.
        registerReceiver(logViewReceive, filter);
        Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("br.com.cyrefen.GET_LOGS_IN");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed(){
        Log.v(TAG, "Clicou em voltar.");
        super.onBackPressed();
        // super.onBackPressed() already finishes this screen. voltar() then reopens the main
        // activity with the origin fragment.
        voltar();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        unregisterReceiver(logViewReceive);
    }
    
    /**
     * Salva o código do fragmento de origem.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("OutrosFragment.fragmento", fragmento);
    }

    
    private void voltar() {
        Intent intent = new Intent(this, CommerceMobileActivity.class);
        intent.putExtra("OutrosFragment.fragmento", fragmento);
        finish();
        startActivity(intent);
    }
    
    public class LogViewReceive extends BroadcastReceiver {
    	
    	//Essa variavel verifica se ja foi carregado o log alguma vez
    	private boolean receive = false;
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if(intent.getAction().equals("br.com.cyrefen.GET_LOGS_OUT")){
    			Bundle extras = intent.getExtras();
    			if(extras != null){
    				if(extras.containsKey("lastLogs")){
    					//Pego os logs em memória do app.
    					ArrayList<String> lastLogs = (ArrayList<String>) extras.getSerializable("lastLogs");
    					int tamanhoArrayLogs = lastLogs.size();
    					// Each cached line is appended as it is, without a separator, and the view
    					// scrolls to the bottom after each one.
    					for (int i = 0; i < tamanhoArrayLogs; i = i + 1) {
    						textViewLogger.append(lastLogs.get(i));
    						textViewLogger.scrollTo(0, textViewLogger.getBottom());
    			        }
    					//Seto o receive como true para dizer que já carregou o log
    					receive = true;
    				}
    				//Esse IF verifica se eu ja consegui passar o cache de logs,
    				//ou seja, se já foi exibido.
    				//Caso positivo, apenas exibe a mensagem atual
    				if(receive){
    					if(extras.containsKey("sendLog")){
							textViewLogger.append(extras.getString("sendLog"));
							textViewLogger.scrollTo(0, textViewLogger.getBottom());
						}
					}	
    			}
    		}
    	}
    }
    
}
