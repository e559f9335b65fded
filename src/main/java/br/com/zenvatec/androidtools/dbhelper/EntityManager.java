package br.com.zenvatec.androidtools.dbhelper;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Reads and writes rows of the database through a bean's ContentValues. The selections are
 * SQL text built by the callers; cursors are returned open, for the caller to close.
 */
public class EntityManager {

	private final DataBaseManager db;

	public EntityManager(DataBaseManager db) {
		this.db = db;
	}

	public Cursor getCursor(String table, String[] columns, String selection) {
		return getCursor(false, table, columns, selection, null, null, null, null);
	}

	public Cursor getCursor(String table, String[] columns, String selection, String orderBy) {
		return getCursor(false, table, columns, selection, null, null, orderBy, null);
	}

	public Cursor getCursor(boolean distinct, String table, String[] columns, String selection) {
		return getCursor(distinct, table, columns, selection, null, null, null, null);
	}

	public Cursor getCursor(String table, String[] columns, String selection, String groupBy, String having, String orderBy) {
		return getCursor(false, table, columns, selection, groupBy, having, orderBy, null);
	}

	public Cursor getCursor(String table, String[] columns, String selection, String groupBy, String having, String orderBy, String limit) {
		return getCursor(false, table, columns, selection, groupBy, having, orderBy, limit);
	}

	private Cursor getCursor(boolean distinct, String table, String[] columns, String selection, String groupBy, String having, String orderBy, String limit) {
		return db.getReadableDatabase().query(distinct, table, columns, selection, null, groupBy, having, orderBy, limit);
	}

	/**
	 * @return the new row's id, or -1 on failure
	 */
	public long insert(String table, ContentValues values) {
		return db.getWritableDatabase().insert(table, null, values);
	}

	/**
	 * @return the number of rows changed; a null where changes every row
	 */
	public int update(String table, ContentValues values, String where) {
		return db.getWritableDatabase().update(table, values, where, null);
	}

	public int delete(String table, String where) {
		return db.getWritableDatabase().delete(table, where, null);
	}
}
