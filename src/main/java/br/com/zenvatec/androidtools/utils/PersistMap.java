/*
 * Caches string key/value pairs in memory and writes them to a two-column SQLite table only when
 * save is called. put and remove change just the in-memory map and a list of keys waiting for
 * deletion. getValue checks the map, then that list, then the table, and caches any row it finds.
 * save updates or inserts every cached pair, deletes the waiting keys, and then clears both
 * collections.
 */
package br.com.zenvatec.androidtools.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import br.com.zenvatec.androidtools.dbhelper.DataBaseManager;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Classe para persistir um mapa de chave/valor gravando no <code>SQLite</code>
 * 
 * 
 */
public class PersistMap {
	public static final String TAG = "PersistMap";

	public static final String IDKEY = "IDKEY";
	public static final String NMVALUE = "NMVALUE";

	private final DataBaseManager db;

	public static final String TABELA = "ATPERSISTMAP";
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS "
			+ TABELA + "(" + IDKEY + " TEXT," + NMVALUE + " TEXT);";
	/**
	 * The unique index on IDKEY keeps the table at one row per key, matching the
	 * update-then-insert step in save.
	 */
	public static final String INDEX_UNIQUE = "CREATE UNIQUE INDEX IF NOT EXISTS "
			+ TABELA + "_INDEX_UNIQUE" + " ON " + TABELA + "(" + IDKEY + ");";

	/**
	 * Keys removed since the last successful save; their rows are deleted from the table in save.
	 */
	private ArrayList<String> removeKeys = null;
	/**
	 * Holds both pending puts and values cached by reads, so save writes loaded values back as
	 * well.
	 */
	private Map<String, String> mapValues = null;

	public PersistMap(DataBaseManager db) {
		this.db = db;
		this.init();
	}

	/**
	 * Called by the constructor and after a successful save to drop all pending changes.
	 */
	private void init() {
		this.mapValues = new HashMap<String, String>();
		this.removeKeys = new ArrayList<String>();
	}

	/**
	 * Escapa aspas simples para uso da chave dentro de um literal SQL
	 */
	private static String escape(String value) {
		// Doubles single quotes so the key stays inside the SQL literal, e.g. d'x becomes d''x; a
		// null key becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}

	public void put(String key, String value) {
		// Cancels a pending removal so save does not delete the key it has just written.
		if (this.removeKeys.contains(key)) {
			this.removeKeys.remove(key);
		}
		this.mapValues.put(key, value);
	}

	public void remove(String key) {
		// The row stays in the table until save runs the delete.
		this.mapValues.remove(key);
		if (!this.removeKeys.contains(key)) {
			this.removeKeys.add(key);
		}
	}

	public boolean containsKey(String key) {
		// Any stored row is loaded and cached, so a key present only in the table also returns
		// true; a removed key returns false.
		this.getValue(key); // <-- CARREGA O VALOR DO BANCO PARA O MAPA
		return this.mapValues.containsKey(key);
	}

	public String getValue(String key) {
		return this.getValue(key, "");
	}

	public String getValue(String key, String defValue) {
		Cursor cursor = null;
		String result = "";
		try {
			if (this.mapValues.containsKey(key)) {
				// OK .. JÁ ESTÁ NO MAPA ... PEGA DIRETO DESTE
				result = this.mapValues.get(key);
			} else if (this.removeKeys.contains(key)) {
				// Removed since the last save(); the row is still in the table until then.
				result = defValue;
			} else {
				cursor = new EntityManager(db).getCursor(TABELA, new String[] {
						IDKEY, NMVALUE }, IDKEY + "='" + escape(key) + "'", null, null,
						null);
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					result = cursor.getString(1);
					// Caching the row makes later lookups skip the query, and save will write it
					// back unchanged.
					this.mapValues.put(cursor.getString(0), result); // PARA ENCONTRAR MAIS RAPIDO DA PROXIMA VEZ
				} else {
					result = defValue;
				}
			}
		} catch (Throwable e) {
			Log.e(TABELA, e.getMessage(), e);
			// Any failure during the query returns the default instead of propagating.
			result = defValue;
		} finally {
			db.closeCursor(cursor);
		}
		return result;
	}

	public boolean save() {

		try {

			EntityManager em = new EntityManager(db);
			Set<String> keys = this.mapValues.keySet();
			ContentValues values = null;
			for (String key : keys) {
				values = new ContentValues();
				values.put(IDKEY, key);
				values.put(NMVALUE, this.mapValues.get(key));

				// update returns the number of rows changed; zero means the key has no row yet, so
				// it is inserted.
				if (em.update(TABELA, values, IDKEY + "='" + escape(key) + "'") == 0) { // Tentou dar um update e não deu? Cria!
					em.insert(TABELA, values);
				}

			}
			// Deletes run after the writes; put takes a key off this list, so no key is both
			// written and deleted.
			if (!this.removeKeys.isEmpty()) {
				int size = this.removeKeys.size();
				for (int x = 0; x < size; x++) {
					em.delete(TABELA, IDKEY + "='"
							+ escape(this.removeKeys.get(x)) + "'");
				}
			}

			this.init();

			return true;
		} catch (Throwable t) {
			Log.e(TABELA, t.getMessage(), t);
			// On failure both collections are kept, so a later save retries the same changes.
			return false;
		}
	}

}
