/*
 * Lists the keyword rows of the PalavrasChave2 table, sorted by name, as checkboxes, and saves
 * each tick or untick to the database at once. The constructor sets the title and shows the
 * dialog, which runs onCreate. onCreate reads every row into PalavraChaveItem objects and gives
 * them to ItemsAdapter. Each row's checkbox listener updates its item in memory and writes the
 * enabled flag for that item's code, so nothing needs saving when the dialog closes. The sql field
 * is shared by the load and by every listener.
 */
package br.com.cyrefen.operacional;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.PalavrasChave2;
import br.com.cyrefen.database.DataBaseManager;

import java.util.ArrayList;
import java.util.List;

public class PalavrasChave2Dialog extends Dialog{
	private ListView listView;
	private SQLiteDatabase sql;

	private class ItemsAdapter extends BaseAdapter{
		public List<PalavraChaveItem> list;
		public Context context;

		ItemsAdapter(Context context, List<PalavraChaveItem> list) {
			this.context = context;
			this.list = list;
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater l= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A new row is inflated on every call and convertView is never reused, so no old
			// listener is carried over to another position.
			View v= l.inflate(R.layout.palavra_chave_2_row, parent, false);

			CheckBox CheckBox	= (CheckBox)v.findViewById(R.id.palavra_chave_2_row_checkbox);
			TextView 	TextView	= (TextView)v.findViewById(R.id.palavra_chave_2_row_text);

			final PalavraChaveItem p = list.get(position);

			if (p!=null) {
				// The checked state is set before the listener is attached, so filling the row
				// does not trigger a database update.
				CheckBox.setChecked(p.checked);
				TextView.setText((p.label));
				CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						PalavraChaveItem p = list.get(position);
						p.checked		 = isChecked;

						// The flag is stored as an integer, 1 when ticked and 0 when not, which is
						// how onCreate reads it back.
						int checked = 0;
						if(p.checked){
							checked = 1;
						}

						try {
							sql = DataBaseManager.getDb().getReadableDatabase();

							sql.beginTransaction();

							// Only the row with the item's code changes; for example, unticking
							// code 7 sets the flag to 0 where the code is 7.
							sql.execSQL(String.format("UPDATE %s SET %s = %d WHERE %s = %d;", PalavrasChave2.TABELA, PalavrasChave2.FGHABILITADO, checked, PalavrasChave2.CDPALAVRACHAVE, p.codigo));

							sql.setTransactionSuccessful();

						} finally {
							sql.endTransaction();
						}
					}
				});
			}

			return v;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.palavras_chave_2_dialog);
		listView = (ListView) findViewById(R.id.palavras_chave_2_listview); 
		List<PalavraChaveItem> list = new ArrayList<PalavraChaveItem>();

		int cod;
		String label;
		boolean checked;

		sql = DataBaseManager.getDb().getReadableDatabase();

		sql.beginTransaction();

		Cursor cursor = null;
		try{
			String columns[] = new String[3];
			columns[0] = PalavrasChave2.CDPALAVRACHAVE;
			columns[1] = PalavrasChave2.NMPALAVRACHAVE;
			columns[2] = PalavrasChave2.FGHABILITADO;

			cursor = sql.query(PalavrasChave2.TABELA, columns, null, null, null, null, PalavrasChave2.NMPALAVRACHAVE);

			// An empty table skips the loop and leaves the list empty, so the dialog shows no
			// rows.
			if (cursor.getCount()!=0) {
				cursor.moveToFirst();
				do{
					cod 		= cursor.getInt(0);
					label = cursor.getString(1);

					// Only the stored value 1 counts as enabled; any other value shows as
					// unticked.
					if(cursor.getInt(2) == 1){
						checked = true;
					}else{
						checked = false;
					}

					list.add(new PalavraChaveItem(cod, checked, label));

				}while(cursor.moveToNext());
			}

			sql.setTransactionSuccessful();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			sql.endTransaction();
		}

		listView.setAdapter(new ItemsAdapter(super.getContext(), list));
	}	

	public PalavrasChave2Dialog(Context context) {
		super(context);
		setTitle("Selecione as Palavras-Chave desejadas");
		// Because the constructor calls show, creating the dialog is enough to display it and load
		// the list.
		this.show();
	}
}
