/*
 * Backs the keyword list: it renders each PalavraChaveItem as a checkbox row and saves each toggle
 * at once as a 0/1 selection flag in the keyword table. The list is shared with the dialog, and
 * each change updates both the item and the stored row, so the dialog's button query sees the
 * current selection.
 */
package br.com.cyrefen.operacional;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.PalavrasChave2;
import br.com.cyrefen.database.DataBaseManager;

import java.util.List;

public class SelecionarPalavrasChaveAdapter extends BaseAdapter {

    public Context context;
    public List<PalavraChaveItem> list;

    SelecionarPalavrasChaveAdapter(Context context, List<PalavraChaveItem> list) {
        this.context = context;
        this.list = list;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * The position doubles as the item id.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call, so each checkbox listener belongs to that row
        // alone.
        View linhaView = inflater.inflate(R.layout.palavra_chave_2_row, parent, false);

        CheckBox checkBox = (CheckBox) linhaView.findViewById(R.id.palavra_chave_2_row_checkbox);

        TextView text = (TextView) linhaView.findViewById(R.id.palavra_chave_2_row_text);
        
        final PalavraChaveItem item = list.get(position);

        if (item != null){
        	// The checked state is set before the listener is attached, so filling the row does
        	// not write to the database.
        	checkBox.setChecked(item.checked);
        	text.setText(item.label);
        	checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					
					// The item is fetched again by position so its checked field matches the
					// checkbox.
					final PalavraChaveItem item2 = list.get(position);
					item2.checked = isChecked;
					final int selecionado = item2.checked ? 1 : 0;
					
					// Both values are ints, so %d formatting is enough; checking the item with
					// code 7 gives "UPDATE <table> SET <flag> = 1 WHERE <code> = 7".
					final String sql = String.format("UPDATE %s SET %s = %d WHERE %s = %d", 
							                         PalavrasChave2.TABELA, 
							                         PalavrasChave2.FGSELECIONADO, 
							                         selecionado, 
							                         PalavrasChave2.CDPALAVRACHAVE, 
							                         item2.codigo);
			        
			        final SQLiteDatabase db = DataBaseManager.getDb().getReadableDatabase();
			        try {
			        	// Each toggle is written in its own transaction, committed only if execSQL
			        	// does not throw.
			        	db.beginTransaction();
			        	db.execSQL(sql);
			        	db.setTransactionSuccessful();
			        } finally {
			        	db.endTransaction();
			        }
					
				}
			});
        }

        return linhaView;
    }
}
