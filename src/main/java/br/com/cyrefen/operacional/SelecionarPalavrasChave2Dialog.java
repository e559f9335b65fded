/*
 * Shows a dialog of enabled catalogue keywords with checkboxes and continues through a callback
 * once at least one keyword is selected. The constructor reads a system flag first: when the flag
 * is not 1 and a callback exists, it calls the callback at once and never shows the dialog.
 * Otherwise show() leads to onCreate, which loads the keywords into a list for
 * SelecionarPalavrasChaveAdapter. The adapter writes each checkbox change straight to the table,
 * so the button checks the stored state rather than the in-memory list.
 */
package br.com.cyrefen.operacional;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.PalavrasChave2;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.servicos.PalavrasChaveService;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SelecionarPalavrasChave2Dialog extends Dialog {

    public SelecionarPalavrasChave2Dialog(Context context, ProceedCallback proceedCallback) {
        super(context);
        
		AdmData adm = new AdmData();
		adm.loadPropertiesSystem(DataBaseManager.getDb());
        // Fast path: the keyword step is skipped entirely. With the flag not 1 but a null
        // callback, the dialog is still shown.
        if (adm.getFgPalavrasChave()!=1 && proceedCallback!=null) {
        	proceedCallback.proceed();
        } else {
    		// The callback is stored only on the path that shows the dialog; the button's click
    		// handler relies on it.
    		this.proceedCallback = proceedCallback;
        	setTitle("Selecione as Palavras-Chave para o Catálogo");
        	// show() triggers onCreate, which builds the list and wires the button.
        	show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selecionar_palavras_chave_2_dialog);

        this.listView = (ListView) findViewById(R.id.selecionar_palavras_chave_2_listview);
        this.button   = (Button) findViewById(R.id.selecionar_palavras_chave_2_button);
        
        final List<PalavraChaveItem> list = new ArrayList<PalavraChaveItem>();
        
        final SQLiteDatabase sql = DataBaseManager.getDb().getReadableDatabase();
        try{
        	sql.beginTransaction();
            // Only enabled keywords are listed, sorted by name; columns 0 code, 1 name, 2 stored
            // selection flag.
            final Cursor cursor = sql.query(PalavrasChave2.TABELA, 
            		                        new String[]{PalavrasChave2.CDPALAVRACHAVE,
            		                                     PalavrasChave2.NMPALAVRACHAVE,
            		                                     PalavrasChave2.FGSELECIONADO},
            		                        PalavrasChave2.FGHABILITADO +" = 1", 
            		                        null, 
            		                        null, 
            		                        null, 
            		                        PalavrasChave2.NMPALAVRACHAVE);
        	
            if (cursor.getCount() != 0){
            	cursor.moveToFirst();
            	do {
                	final int codigo = cursor.getInt(0);
                	final String nmPalavra = cursor.getString(1);
                	// A stored flag of exactly 1 means checked; any other value, including 0,
                	// means unchecked.
                	final boolean checked = cursor.getInt(2) == 1 ? true : false; 
                	
            		list.add(new PalavraChaveItem(codigo, checked, nmPalavra));
	            } while (cursor.moveToNext());
            }
            // The cursor is closed inside the try, so an exception while reading leaves it open
            // while the finally still ends the transaction.
            cursor.close();
            
	    	sql.setTransactionSuccessful();	
        } finally {
        	sql.endTransaction();
        }
        
		listView.setAdapter(new SelecionarPalavrasChaveAdapter(super.getContext(), list));
		
		button.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(android.view.View arg0) {
				
				try{
					// exige ao menos uma palavra-chave selecionada e habilitada
					sql.beginTransaction();
		        	// Reads the database rather than the list, because the adapter has already
		        	// saved every checkbox change.
		        	Cursor cursor = sql.query(PalavrasChave2.TABELA, 
		        			new String[]{PalavrasChave2.CDPALAVRACHAVE},
		        			PalavrasChave2.FGSELECIONADO +" = 1 AND "+PalavrasChave2.FGHABILITADO +" = 1", 
		        			null, 
		        			null, 
		        			null, 
		        			null);
		        	
		            final int count = cursor.getCount();
		            cursor.close();
		            // Returning here runs the finally block without marking the transaction
		            // successful.
		            if (count == 0){
		            	Utils.toastDC(getContext(), "Selecione pelo menos uma Palavra-Chave", Toast.LENGTH_SHORT).show();
		            	return;
		            }
					
					if (proceedCallback!=null){
						// The keyword service's specific code is reset before the caller continues
						// with the new selection.
						PalavrasChaveService.getInstance().resetSpecificCode();
						proceedCallback.proceed();
					}
					
			    	sql.setTransactionSuccessful();
				} finally {
					sql.endTransaction();
				}
			}
		});
    }
    
    public interface ProceedCallback {
    	void proceed();
    }
    
    /**
     * The list and button views are filled in onCreate; proceedCallback is set only in the
     * constructor.
     */
    private ListView  listView;
    private Button    button;
    private ProceedCallback proceedCallback;
    
}
