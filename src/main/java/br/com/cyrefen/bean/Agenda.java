/*
 * Describes the TTAGENDA SQLite table and wraps one of its rows. The static strings give the
 * column names, the CREATE TABLE statement and a foreign-key trigger. An instance keeps each field
 * in a ContentValues keyed by those same column names. Setters and the two audit helpers fill that
 * map, and getAsContentValues returns it as is, so it can go straight into an insert or update.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

public class Agenda {
	
	/**
	 * Status codes 1 to 5 that setFgsitagenda stores in the FGSITAGENDA column.
	 */
	public final static int FGSITAGENDA_AGUARDANDO = 1;
	public final static int FGSITAGENDA_ATENDIDO = 2;
	public final static int FGSITAGENDA_CANCELADO = 3;
	public final static int FGSITAGENDA_TRANSFERIDO = 4;
	public final static int FGSITAGENDA_SEMVENDA = 5;

	/**
	 * These names are not final, but CRIAR_TABELA and the trigger are built from them once, when
	 * the class initializes, so changing them later leaves the SQL unchanged.
	 */
	public static String TABELA = "TTAGENDA";
	public static String CODIGO = "CDAGENDA";
	public static String CDCLIENTE = "CDCLIENTE";
	public static String DTHRAGENDA = "DTHRAGENDA";
	public static String FGSITAGENDA = "FGSITAGENDA";
	public static String DTHRVISITA = "DTHRVISITA";    

	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";

	public final static String CRIAR_TABELA = 
			"CREATE TABLE IF NOT EXISTS "+ TABELA +" ("+	CODIGO + " INTEGER PRIMARY KEY NOT NULL, "+
					CDCLIENTE +" INTEGER, " +
					DTHRAGENDA+" DATE, "+
					FGSITAGENDA +" INTEGER,"+
					DTHRVISITA+" DATE,"+
					DATA_INSERCAO+" DATE,"+
					NOME_USER_INSERT+" TEXT,"+
					DATA_ATUALIZACAO+" DATE"+
					",FOREIGN KEY("+
					CDCLIENTE +") REFERENCES "+ 
					Cliente.TABELA + "("+
					Cliente.CODIGO + ")"					
					+");";

	/**
	 * Before each insert, the trigger looks up the new CDCLIENTE among the Cliente codes and
	 * aborts the insert when it finds none. The check runs whether or not SQLite's foreign key
	 * enforcement is on, and updates are not checked.
	 */
	public static final String TRIGGER_CDCLIENTE_FK = "CREATE TRIGGER IF NOT EXISTS "+
			TABELA+
			"_CDCLIENTE_FK BEFORE INSERT ON "+ 
			TABELA + " "+
			"BEGIN"+
			" SELECT"+ 
			" CASE WHEN (("+
			"SELECT "+ Cliente.TABELA +"."+ Cliente.CODIGO +
			" FROM "+Cliente.TABELA+" WHERE "+ Cliente.TABELA +"."+ Cliente.CODIGO +
			" = NEW."+ CDCLIENTE +") IS NULL)"+									   
			" THEN RAISE(ABORT, 'Chave estrangeira "+CDCLIENTE+" foi violada')"+
			" END;"+
			" END;";

	private ContentValues values;

	public Agenda() {
		values = new ContentValues();
	}
	
	/**
	 * Stores the current time in epoch milliseconds and the system property mnVendedorLogado; if
	 * that property is unset, null is stored.
	 */
	public void getUserInsert(){
		values.put(DATA_INSERCAO, new java.util.Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}

	public void getUserUpdate(){
		values.put(DATA_ATUALIZACAO, new java.util.Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}

	/**
	 * Getters unbox the stored value, so reading a field that was never set throws
	 * NullPointerException.
	 */
	public int getCodigo() {
		return values.getAsInteger(CODIGO);
	}

	public void setCodigo(int codigo) {
		this.values.put(CODIGO, codigo);
	}

	public int getCdcliente() {
		return values.getAsInteger(CDCLIENTE);
	}

	public void setCdcliente(int cdcliente) {
		this.values.put(CDCLIENTE, cdcliente);
	}

	public long getDthragenda() {
		return values.getAsLong(DTHRAGENDA);
	}

	public void setDthragenda(long dthragenda) {
		this.values.put(DTHRAGENDA, dthragenda);
	}

	public long getDthrvisita() {
		return values.getAsLong(DTHRVISITA);
	}

	public void setDthrvisita(long time) {
		this.values.put(DTHRVISITA, time);
	}

	public int getFgsitagenda() {
		return values.getAsInteger(FGSITAGENDA);
	}

	public void setFgsitagenda(int fgsitagenda) {
		this.values.put(FGSITAGENDA, fgsitagenda);
	}

	public ContentValues getAsContentValues() {
		return values;
	}


}
