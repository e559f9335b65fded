/*
 * Singleton that reads keyword records (code, name and selected flag) and manages a stored keyword
 * filter. Both finders build a where clause and share _findAll, which returns matching items
 * ordered by name. The filter is kept in PersistMap under "PalavraChave2Filter": an empty string
 * means all keywords and any other value is a numeric keyword code. getFilter parses that value,
 * getLabel turns a specific code into its keyword name, and setSpecificCode and resetSpecificCode
 * write it.
 */
package br.com.cyrefen.servicos;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.cyrefen.bean.PalavrasChave2;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.operacional.PalavraChaveItem;
import br.com.zenvatec.androidtools.utils.PersistMap;

import java.util.ArrayList;

public class PalavrasChaveService {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static PalavrasChaveService instance = new PalavrasChaveService();
	
	public static PalavrasChaveService getInstance() {
		return instance;
	}
	
	private PalavrasChaveService() {}
	
	public ArrayList<PalavraChaveItem> findAllHabilitado() {
		// Only enabled keywords.
		String where = PalavrasChave2.FGHABILITADO + " = 1";
		
		return _findAll(where);
	}

	public ArrayList<PalavraChaveItem> findAllSelecionado() {
		// Keywords that are both enabled and selected.
		String where = PalavrasChave2.FGHABILITADO + " = 1 AND " +
							PalavrasChave2.FGSELECIONADO + " = 1";
		
		return _findAll(where);
	}
	
	/**
	 * Reads inside a transaction on the readable database and returns a list that is empty when no
	 * row matches; query exceptions propagate after the cursor is closed and the transaction
	 * ended.
	 */
	private ArrayList<PalavraChaveItem> _findAll(String where) {
		ArrayList<PalavraChaveItem> themes = null;
		DataBaseManager db = DataBaseManager.getDb();
		SQLiteDatabase mDb = db.getReadableDatabase();
		String order = PalavrasChave2.NMPALAVRACHAVE;
		String[] campos = { PalavrasChave2.CDPALAVRACHAVE,
				PalavrasChave2.NMPALAVRACHAVE, PalavrasChave2.FGSELECIONADO };
		Cursor c = null;

		try {
			themes = new ArrayList<PalavraChaveItem>();
			mDb.beginTransaction();
			c = mDb.query(PalavrasChave2.TABELA, campos, where, null, null,
					null, order);

			if (c.getCount() != 0) {
				c.moveToFirst();

				do {
					int CdPalavra = c.getInt(0);
					String nmPalavraChave = c.getString(1);
					// A flag of 1 gives true; any other value gives false.
					boolean fgSelecionada = c.getInt(2) == 1;

					themes.add(new PalavraChaveItem(CdPalavra, fgSelecionada,
							nmPalavraChave));

				} while (c.moveToNext());
			}

			mDb.setTransactionSuccessful();

		} finally {
			// The cursor is closed before the transaction ends.
			db.closeCursor(c);
			mDb.endTransaction();
		}
		
		return themes;
	}
	
	public static class GetFilterReturn {
		public static enum Types { ALL, SPECIC_CODE };
		public Types type;
		public Integer palavraChave2Codigo;
		
		GetFilterReturn(Types _type) {
			type = _type;
			palavraChave2Codigo = null;
		}
		
		GetFilterReturn(Types _type, Integer _palavraChave2Codigo) {
			type = _type;
			palavraChave2Codigo = _palavraChave2Codigo;
		}
	}
	
	public GetFilterReturn getFilter() {
		DataBaseManager mDbData = DataBaseManager.getDb();
		
		PersistMap persistMap = new PersistMap(mDbData);
		
		// A missing key yields the default "", so an unset filter means ALL.
		String code = persistMap.getValue("PalavraChave2Filter", "");
		
		if (code.equals("")) {
			return new GetFilterReturn(GetFilterReturn.Types.ALL);
		} else {
			// A stored value that is not an integer makes parseInt throw NumberFormatException.
			return new GetFilterReturn(GetFilterReturn.Types.SPECIC_CODE, Integer.parseInt(code));
		}
	}
	
	public String getLabel() {
		GetFilterReturn filter = getFilter();
		
		// ALL falls to the default branch and yields an empty label.
		switch (filter.type)
		{
			case SPECIC_CODE:
			{
				Integer palavraChaveCodigo = filter.palavraChave2Codigo;
				
				SQLiteDatabase dbReadable = DataBaseManager.getDb().getReadableDatabase();
				
				dbReadable.beginTransaction();
				
				Cursor c = null;
				
				try {
					// The Integer code is appended directly to the where clause.
					c = dbReadable.query(PalavrasChave2.TABELA, new String[] { PalavrasChave2.NMPALAVRACHAVE },
												PalavrasChave2.CDPALAVRACHAVE + " = " + palavraChaveCodigo.toString(),
										  		null, null, null, null);
					
					// A code with no matching row gives "", the same label as ALL; the finally
					// block still runs.
					if (c.getCount() == 0) return "";
					
					c.moveToFirst();
					
					return c.getString(0);
				} finally {
					if (c != null) c.close();
					// No commit is marked before the transaction ends, which does not matter
					// because the query only reads.
					dbReadable.endTransaction();
				}
			}
				
			default:
				return "";
		}
	}
	
	public void setSpecificCode(Integer code) {
		DataBaseManager dbManager = DataBaseManager.getDb();
		
		PersistMap persistMap = new PersistMap(dbManager);
		
		// code must not be null, because toString is called on it.
		persistMap.put("PalavraChave2Filter", code.toString());
		
		// The value is only stored once save is called.
		persistMap.save();
	}
	
	public void resetSpecificCode() {
		DataBaseManager dbManager = DataBaseManager.getDb();
		
		PersistMap persistMap = new PersistMap(dbManager);
		
		// Storing the empty string makes getFilter report ALL again.
		persistMap.put("PalavraChave2Filter", "");
		
		persistMap.save();
	}
	
	public interface findAllCallback {
		void execute(PalavraChaveItem item);
	}
}
