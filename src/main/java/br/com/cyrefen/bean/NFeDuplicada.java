/*
 * Wraps one row of table TTNFECOBRFAT, a set of dated amounts each linked to an NFePedido row, in
 * a ContentValues map that setters fill and getAsContentValues hands out. An insert trigger
 * rejects rows whose CDNFEPEDIDO has no matching NFePedido. findAllByCdnfepedido fetches all rows
 * for one NFePedido through Utils and gives each its own new instance, leaving the calling
 * instance unchanged.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class NFeDuplicada
{
	private ContentValues values;
	
	public static String TABELA = "TTNFECOBRFAT";
	public static String CDNFEDUP = "CDNFEDUP";
	public static String CDNFEPEDIDO = "CDNFEPEDIDO";
	public static String NMNDUP = "NMNDUP";
	public static String DTDVENC = "DTDVENC";
	/**
	 * The constant's name differs from its column: getMnvdup and setMnvdup read and write the
	 * MNVDESC column.
	 */
	public static String MNVDUP = "MNVDESC";
	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";
	/**
	 * CDNFEDUP is declared INTEGER PRIMARY KEY, which in SQLite makes it the table's rowid. The
	 * foreign-key clause names CDNFEPEDIDO literally rather than through the constant.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + NFeDuplicada.TABELA + " (" +
			CDNFEDUP +			    " INTEGER PRIMARY KEY NOT NULL,"+//PK
                    CDNFEPEDIDO +		" INTEGER,"+//FK
                    NMNDUP + 			" TEXT,"+
                    DTDVENC +	        " DATE,"+
                    MNVDUP + 			" NUMERIC(12,4)," +
                    DATA_INSERCAO + 		" DATE," +
                    NOME_USER_INSERT + 	" TEXT," +
                    DATA_ATUALIZACAO + 	" DATE,"+
		    "FOREIGN KEY(CDNFEPEDIDO) REFERENCES "+NFePedido.TABELA+"("+NFePedido.CDNFEPEDIDO+")"+
			");";
	/**
	 * The trigger is named TTNFECOBRFAT_CDNFEPEDIDO_FK. A NULL NEW.CDNFEPEDIDO also aborts the
	 * insert, because "= NULL" matches no row and the subquery yields NULL.
	 */
	public static final String TRIGGER_CDNFEPEDIDO_FK = "CREATE TRIGGER IF NOT EXISTS " + NFeDuplicada.TABELA + "_" + NFeDuplicada.CDNFEPEDIDO + "_FK BEFORE INSERT ON " + NFeDuplicada.TABELA + " "
			+"BEGIN "
			+"SELECT CASE WHEN ((SELECT " + NFePedido.TABELA + "." + NFePedido.CDNFEPEDIDO +
			    " FROM " + NFePedido.TABELA +
			    " WHERE " + NFePedido.TABELA + "." + NFePedido.CDNFEPEDIDO +
			    " = NEW." + NFeDuplicada.CDNFEPEDIDO + ") IS NULL) THEN " +
			"RAISE(ABORT, 'Chave estrangeira " + NFePedido.CDNFEPEDIDO + " foi violada') " +
			"END; "
			+"END;";
	public NFeDuplicada() {
		super();
        this.values = new ContentValues();
	}
	
	public ContentValues getAsContentValues() {
		return this.values;
	}
	
	/**
	 * Stamps DTINSERT with the current time in milliseconds and NMUSERINSERT with the
	 * mnVendedorLogado system property, which may be null.
	 */
	public void getUserInsert () {
		values.put (DATA_INSERCAO, System.currentTimeMillis ());
		values.put (NOME_USER_INSERT, System.getProperty ("mnVendedorLogado"));
	}

	/**
	 * Stamps DTUPDATE and overwrites NMUSERINSERT with the current user.
	 */
	public void getUserUpdate () {
		values.put (DATA_ATUALIZACAO, System.currentTimeMillis ());
		values.put (NOME_USER_INSERT, System.getProperty ("mnVendedorLogado"));
	}
	
	public int getCdnfedup() {
		return values.getAsInteger(CDNFEDUP);
	}

	public void setCdnfedup(int cdnfedup) {
		this.values.put(CDNFEDUP, cdnfedup);
	}

	public int getCdnfepedido() {
		return values.getAsInteger(CDNFEPEDIDO);
	}
	
	public void setCdnfepedido(int cdnfepedido) {
		this.values.put(CDNFEPEDIDO, cdnfepedido);
	}
	
	public String getNmndup () { return this.values.getAsString (NMNDUP); }
	public void setNmndup (String nmndup) {
		this.values.put (NMNDUP, nmndup);
	}
	
	/**
	 * The due date is held as a long, in the same form as the audit timestamps. Unboxing throws
	 * NullPointerException if the column was never set.
	 */
	public long getDtdvenc () { return values.getAsLong (DTDVENC); }
	public void setDtdvenc (long Dtdvenc) { this.values.put (DTDVENC, Dtdvenc); }
	
	public double getMnvdup () { return this.values.getAsDouble(MNVDUP); }
	public void setMnvdup (double mnvdup) {
		this.values.put (MNVDUP, mnvdup);
	}

	/**
	 * Swaps in a map fetched by a query so the object wraps that row directly; used only by
	 * findAllByCdnfepedido.
	 */
	private void setContentValues(android.content.ContentValues contentValues) {
		this.values = contentValues;
	}

	/**
	 * Creates one new object per map returned by Utils.findAllEntity, in the order returned, and
	 * adopts each map without copying it. Nothing on this instance is read or changed, so any
	 * instance can serve as the entry point.
	 */
	public ArrayList<NFeDuplicada> findAllByCdnfepedido(int cdnfepedido) {
		List<ContentValues> contentValues = Utils.findAllEntity (TABELA, CDNFEPEDIDO, cdnfepedido);
		ArrayList<NFeDuplicada> nfeDuplicadas = new ArrayList<>();
		for (ContentValues values : contentValues) {
			NFeDuplicada nfeDuplicada = new NFeDuplicada();
			nfeDuplicada.setContentValues (values);
			nfeDuplicadas.add (nfeDuplicada);
		}
		return nfeDuplicadas;
	}
}
