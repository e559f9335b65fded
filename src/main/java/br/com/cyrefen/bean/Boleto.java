/*
 * Maps one row of the TTBOLETO table onto an object whose whole state is a single ContentValues
 * map keyed by the column-name constants. That same map is read and written by the getters and
 * setters and handed to database code through getAsContentValues. The constructor stamps DTUPDATE
 * first. Setters then fill columns one by one, or findLastBoletoByCdpedido loads every other
 * column from the newest matching row. CRIAR_TABELA gives the schema, with foreign keys into the
 * Pedido, Vendedor and ContaBancaria tables.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import br.com.cyrefen.database.DataBaseManager;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;

import java.util.Date;

public class Boleto {

    /**
     * Log tag used when findLastBoletoByCdpedido catches an error.
     */
    private static final String TAG                        = "Boleto";

	/**
	 * The table name and column names are mutable statics, but CRIAR_TABELA is built once at class
	 * initialization. Reassigning any of them later changes the keys the accessors use without
	 * changing the DDL already built.
	 */
	public  static        String TABELA                   = "TTBOLETO";

	public  static        String CDBOLETO                 = "CDBOLETO";
	public  static        String CD                       = "CD";
	public  static        String CDVENDEDOR               = "CDVENDEDOR";
	public  static        String CDPEDIDO                 = "CDPEDIDO";
	public  static        String NRCONTABANCO             = "NRCONTABANCO";
	public  static        String FGSTATUS                 = "FGSTATUS";
	public  static        String IDPEDIDO                 = "IDPEDIDO";
	public  static        String CDCONTAREC               = "CDCONTAREC";
	public  static        String IDCONTAREC               = "IDCONTAREC";
	public  static        String DTEMISSAO                = "DTEMISSAO";
	public  static        String DTVENCIMENTO             = "DTVENCIMENTO";
	public  static        String MNVALOR                  = "MNVALOR";
	public  static        String MNJURODIA                = "MNJURODIA";
	public  static        String MNMULTA                  = "MNMULTA";
	public  static        String NRPARCELA                = "NRPARCELA";
	public  static        String IDNOSSONUMERO            = "IDNOSSONUMERO";
	public  static        String IDNOSSONUMEROSF          = "IDNOSSONUMEROSF";
	public  static        String NRNOSSONUMERO            = "NRNOSSONUMERO";
	public  static        String IDCEDENTE                = "IDCEDENTE";
	public  static        String NMBARCODE                = "NMBARCODE";
	public  static        String NMLINHADIGITAVEL         = "NMLINHADIGITAVEL";	
	public  static        String NMPAGADOR                = "NMPAGADOR";
	public  static        String IDCNPJPAGADOR            = "IDCNPJPAGADOR";
	public  static        String CDCONTABANCARIA          = "CDCONTABANCARIA";

	/**
	 * Column for the last-change timestamp, stored as epoch milliseconds from Date.getTime rather
	 * than as a SQL date string.
	 */
	public static         String DATA_ATUALIZACAO         = "DTUPDATE";
	
	/**
	 * DDL for the table. The DATE columns hold the long millisecond values written by the setters,
	 * and the three FOREIGN KEY clauses take their table and key names from Pedido, Vendedor and
	 * ContaBancaria at initialization time. IF NOT EXISTS makes running it against an existing
	 * table a no-op.
	 */
	public static final String CRIAR_TABELA =
			"CREATE TABLE IF NOT EXISTS " + TABELA + " ("			            +
			CDBOLETO				+ " INTEGER PRIMARY KEY NOT NULL,"          +
			CD						+ " INTEGER,"                               +
			CDVENDEDOR				+ " INTEGER,"                               +
			CDPEDIDO				+ " INTEGER,"                               +
			NRCONTABANCO			+ " INTEGER,"                               +
			FGSTATUS				+ " INTEGER,"                               +
			IDPEDIDO				+ " TEXT,"                                  +
			CDCONTAREC				+ " INTEGER,"                               +
			IDCONTAREC				+ " TEXT,"                                  +
			DTEMISSAO				+ " DATE,"                                  +
			DTVENCIMENTO			+ " DATE,"                                  +
			MNVALOR					+ " NUMERIC,"                               +
			MNJURODIA				+ " NUMERIC,"                               +
			MNMULTA					+ " NUMERIC,"                               +
			NRPARCELA				+ " INTEGER,"                               +
			IDNOSSONUMERO			+ " TEXT,"                                  +
			IDNOSSONUMEROSF			+ " TEXT,"                                  +
			NRNOSSONUMERO			+ " INTEGER,"                               +
			IDCEDENTE				+ " TEXT,"                                  +
			NMBARCODE				+ " TEXT,"               			        +
			NMLINHADIGITAVEL		+ " TEXT,"								    +
			NMPAGADOR				+ " TEXT,"               			    	+
			IDCNPJPAGADOR	    	+ " TEXT,"								    +
			CDCONTABANCARIA	    	+ " INTEGER,"								+
    		DATA_ATUALIZACAO        + " DATE," 									+
			"FOREIGN KEY("				+ CDPEDIDO +        ") REFERENCES "     + Pedido.TABELA + "(" + Pedido.CDPEDIDO + ")," +
			"FOREIGN KEY(" 			+ CDVENDEDOR +      ") REFERENCES " 	+ Vendedor.TABELA + "(" + Vendedor.CODIGO +")," +
			"FOREIGN KEY(" 			+ CDCONTABANCARIA + ") REFERENCES "     + ContaBancaria.TABELA+"(" + ContaBancaria.CDCONTABANCARIA + ")" +
			");";
 
	/**
	 * Single backing store for every column; a column not yet put is simply absent. The getters
	 * returning int, long or double unbox the null that ContentValues gives for a missing key,
	 * which throws NullPointerException.
	 */
	private ContentValues values = null;

	/**
	 * Stamping DTUPDATE here means even an otherwise empty instance carries one column.
	 */
	public Boleto() {
		values = new ContentValues();
		setDtUpdate();
	}

	/**
	 * Overwrites DTUPDATE with the current time in milliseconds. No other setter refreshes it, so
	 * it keeps the construction time unless this is called again.
	 */
	public void setDtUpdate() {
		values.put(DATA_ATUALIZACAO, new Date().getTime());
	}

	/**
	 * Returns the live map rather than a copy, so changes made through it by the caller show up in
	 * later getter calls and vice versa.
	 */
	public ContentValues getAsContentValues(){
		return values;
	}

	/**
	 * Like every primitive getter here, this throws NullPointerException when the column has been
	 * neither set nor loaded.
	 */
	public int getCdboleto() {
		return values.getAsInteger(CDBOLETO);
	}

	public void setCdboleto(int cdboleto) {
		values.put(CDBOLETO, cdboleto);
	}

	public int getCd() {
		return values.getAsInteger(CD);
	}

	public void setCd(int cd) {
		values.put(CD, cd);
	}

	public int getCdvendedor() {
		return values.getAsInteger(CDVENDEDOR);
	}

	public void setCdvendedor(int cdvendedor) {
		values.put(CDVENDEDOR, cdvendedor);
	}
	
	public int getCdcontabancaria() {
		return values.getAsInteger(CDCONTABANCARIA);
	}

	public void setCdcontabancaria(int cdcontabancaria) {
		values.put(CDCONTABANCARIA, cdcontabancaria);
	}

	public int getCdPedido() {
		return values.getAsInteger(CDPEDIDO);
	}

	public void setCdPedido(int cdPedido) {
		values.put(CDPEDIDO, cdPedido);
	}

	public int getNrcontabanco() {
		return values.getAsInteger(NRCONTABANCO);
	}

	public void setNrcontabanco(int nrcontabanco) {
		values.put(NRCONTABANCO, nrcontabanco);
	}

	public int getFgstatus() {
		return values.getAsInteger(FGSTATUS);
	}

	public void setFgstatus(int fgstatus) {
		values.put(FGSTATUS, fgstatus);
	}

	public String getIdpedido() {
		return values.getAsString(IDPEDIDO);
	}

	public void setIdpedido(String idpedido) {
		values.put(IDPEDIDO, idpedido);
	}

	public int getCdcontarec() {
		return values.getAsInteger(CDCONTAREC);
	}

	public void setCdcontarec(int cdcontarec) {
		values.put(CDCONTAREC, cdcontarec);
	}

	public String getIdcontarec() {
		return values.getAsString(IDCONTAREC);
	}

	public void setIdcontarec(String idcontarec) {
		values.put(IDCONTAREC, idcontarec);
	}

	/**
	 * Emission date in epoch milliseconds; findLastBoletoByCdpedido orders on this column to pick
	 * the newest row.
	 */
	public long getDtemissao() {
		return values.getAsLong(DTEMISSAO);
	}

	public void setDtemissao(long dtemissao) {
		values.put(DTEMISSAO, dtemissao);
	}

	public long getDtvencimento() {
		return values.getAsLong(DTVENCIMENTO);
	}

	public void setDtvencimento(long dtvencimento) {
		values.put(DTVENCIMENTO, dtvencimento);
	}

	/**
	 * Money values are held as double against a NUMERIC column, so amounts are subject to binary
	 * floating-point rounding.
	 */
	public double getMnvalor() {
		return values.getAsDouble(MNVALOR);
	}

	public void setMnvalor(double mnvalor) {
		values.put(MNVALOR, mnvalor);
	}

	public double getMnjurodia() {
		return values.getAsDouble(MNJURODIA);
	}

	public void setMnjurodia(double mnjurodia) {
		values.put(MNJURODIA, mnjurodia);
	}

	public double getMnmulta() {
		return values.getAsDouble(MNMULTA);
	}

	public void setMnmulta(double mnmulta) {
		values.put(MNMULTA, mnmulta);
	}

	public String getIdnossonumero() {
		return values.getAsString(IDNOSSONUMERO);
	}

	public void setIdnossonumero(String idnossonumero) {
		values.put(IDNOSSONUMERO, idnossonumero);
	}

	public String getIdnossonumerosf() {
		return values.getAsString(IDNOSSONUMEROSF);
	}

	public void setIdnossonumerosf(String idnossonumerosf) {
		values.put(IDNOSSONUMEROSF, idnossonumerosf);
	}

	public int getNrnossonumero() {
		return values.getAsInteger(NRNOSSONUMERO);
	}

	public void setNrnossonumero(int nrnossonumero) {
		values.put(NRNOSSONUMERO, nrnossonumero);
	}

	public String getIdcedente() {
		return values.getAsString(IDCEDENTE);
	}

	public void setIdcedente(String idcedente) {
		values.put(IDCEDENTE, idcedente);
	}

	public String getNmbarcode() {
		return values.getAsString(NMBARCODE);
	}

	public void setNmbarcode(String nmbarcode) {
		values.put(NMBARCODE, nmbarcode);
	}

	public String getNmlinhadigitavel() {
		return values.getAsString(NMLINHADIGITAVEL);
	}

	public void setNmlinhadigitavel(String nmlinhadigitavel) {
		values.put(NMLINHADIGITAVEL, nmlinhadigitavel);
	}
	
	public void setNrParcela(int nrParcela) {
		values.put(NRPARCELA, nrParcela);
	}
	
	public int getNrParcela() {
		return values.getAsInteger(NRPARCELA);
	}
	
	public String getNmpagador() {
		return values.getAsString(NMPAGADOR);
	}

	public void setNmpagador(String nmpagador) {
		values.put(NMPAGADOR, nmpagador);
	}

	public String getIdcnpjpagador() {
		return values.getAsString(IDCNPJPAGADOR);
	}

	public void setIdcnpjpagador(String idcnpjpagador) {
		values.put(IDCNPJPAGADOR, idcnpjpagador);
	}
	
	/**
	 * Loads into this instance the row with the latest DTEMISSAO among rows whose CDPEDIDO equals
	 * cdpedido and, unless nrParcela is -1, whose NRPARCELA equals nrParcela. Returns true only
	 * when a row was copied; returns false when nothing matches or when an error is caught and
	 * logged.
	 */
	public boolean findLastBoletoByCdpedido(int cdpedido, int nrParcela){

		EntityManager 	em 		= new EntityManager(DataBaseManager.getDb());
		Cursor 			cursor 	= null;

		try {

			// For cdpedido 42 and nrParcela 3 the selection becomes "CDPEDIDO=42 AND NRPARCELA =
			// 3". With nrParcela -1 the extra clause is dropped, leaving "CDPEDIDO=42", which
			// matches every installment.
			String extra = String.format(" AND %s = %d", NRPARCELA, nrParcela);
			if (nrParcela == -1) {
				extra = "";
			}

			// Sorting by emission date descending puts the newest row first, which is why only the
			// first row is read below.
			cursor = em.getCursor(TABELA, null, CDPEDIDO + "=" + cdpedido
					+ extra, DTEMISSAO + " DESC");

			// An empty result leaves values untouched, and the finally block still closes the
			// cursor.
			if (cursor.getCount() == 0)
				return false;

			cursor.moveToFirst();

			// Each column is copied through its setter. DTUPDATE is not read, so the constructor's
			// timestamp is kept. If an exception stops this sequence partway, the columns already
			// copied stay in values.
			setCdboleto(cursor.getInt(cursor.getColumnIndex(CDBOLETO)));
			setCd(cursor.getInt(cursor.getColumnIndex(CD)));
			setCdvendedor(cursor.getInt(cursor.getColumnIndex(CDVENDEDOR)));
			setNrcontabanco(cursor.getInt(cursor.getColumnIndex(NRCONTABANCO)));
			setFgstatus(cursor.getInt(cursor.getColumnIndex(FGSTATUS)));
			setIdpedido(cursor.getString(cursor.getColumnIndex(IDPEDIDO)));
			setCdcontarec(cursor.getInt(cursor.getColumnIndex(CDCONTAREC)));
			setIdcontarec(cursor.getString(cursor.getColumnIndex(IDCONTAREC)));
			setDtemissao(cursor.getLong(cursor.getColumnIndex(DTEMISSAO)));
			setDtvencimento(cursor.getLong(cursor.getColumnIndex(DTVENCIMENTO)));
			setMnvalor(cursor.getDouble(cursor.getColumnIndex(MNVALOR)));
			setMnjurodia(cursor.getDouble(cursor.getColumnIndex(MNJURODIA)));
			setMnmulta(cursor.getDouble(cursor.getColumnIndex(MNMULTA)));
			setIdnossonumero(cursor.getString(cursor.getColumnIndex(IDNOSSONUMERO)));
			setIdnossonumerosf(cursor.getString(cursor.getColumnIndex(IDNOSSONUMEROSF)));
			setNrnossonumero(cursor.getInt(cursor.getColumnIndex(NRNOSSONUMERO)));
			setIdcedente(cursor.getString(cursor.getColumnIndex(IDCEDENTE)));
			setNrParcela(cursor.getInt(cursor.getColumnIndex(NRPARCELA)));
			setNmbarcode(cursor.getString(cursor.getColumnIndex(NMBARCODE)));
			setNmlinhadigitavel(cursor.getString(cursor.getColumnIndex(NMLINHADIGITAVEL)));
			setNmpagador(cursor.getString(cursor.getColumnIndex(NMPAGADOR)));
			setIdcnpjpagador(cursor.getString(cursor.getColumnIndex(IDCNPJPAGADOR)));
			setCdcontabancaria(cursor.getInt(cursor.getColumnIndex(CDCONTABANCARIA)));
			// CDPEDIDO is taken from the argument instead of the cursor; the selection guarantees
			// the two are equal.
			setCdPedido(cdpedido);

			return true;

		}catch(Throwable e){
			// Any Throwable is logged with its stack trace, and the method then falls through to
			// return false instead of propagating it.
			Log.e(TAG, e.getMessage(), e);
		}finally {
			// Runs on every path, including both early returns, so the cursor is passed for
			// closing whether or not a row was found.
			DataBaseManager.getDb().closeCursor(cursor);
		}

		return false;
	}
}
