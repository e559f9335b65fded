package br.com.zenvatec.androidtools.dbhelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.zenvatec.androidtools.SystemContext;

/**
 * Base SQLiteOpenHelper of the app's database. Its Context comes from SystemContext, so the
 * subclass names only the file, the factory and the version.
 */
public abstract class DataBaseManager extends SQLiteOpenHelper {

	public DataBaseManager(String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(SystemContext.currentContext(), name, factory, version);
	}

	/**
	 * Safe on null and on a cursor already closed, as callers pass null after a failed open.
	 */
	public void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Ends the transaction begun on db, if any. The database stays open, because it is shared.
	 */
	public void endTransaction(SQLiteDatabase db) {
		if (db != null && db.isOpen() && db.inTransaction()) {
			db.endTransaction();
		}
	}
}
