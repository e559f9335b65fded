/*
 * Defines the TTALIQANEXO table, whose rows are tied by CDANEXO to rows of the AnexoSimples table,
 * and wraps one row in a ContentValues keyed by column names. The CREATE TABLE string and the
 * insert trigger are executed against the database. Instances are then filled through setters and
 * getUserInsert or getUserUpdate, and handed on through getAsContentValues.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

public class AliqAnexo {
	
	public static String TABELA = "TTALIQANEXO";
	public static String CDALIQANEXO = "CDALIQANEXO";
	public static String CDANEXO = "CDANEXO";
	public static String MNINICIAL = "MNINICIAL";
	public static String MNFINAL = "MNFINAL";
	public static String VLALIQICMS = "VLALIQICMS";
	public static String VLALIQSIMPLES = "VLALIQSIMPLES";
	public static String VLALIQIPI = "VLALIQIPI";

	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";

	/**
	 * SQLite gives NUMERIC(p,s) columns NUMERIC affinity and ignores the precision and scale, so
	 * the doubles the setters put are stored as they are.
	 */
	public final static String CRIAR_TABELA =  "CREATE TABLE IF NOT EXISTS "+ TABELA +" ("+
												CDALIQANEXO +" INTEGER PRIMARY KEY NOT NULL,"+
												CDANEXO + " INTEGER NOT NULL," +
												MNINICIAL + " NUMERIC(12,4),"+
												MNFINAL + " NUMERIC(12,4),"+
												VLALIQICMS + " NUMERIC(18,8)," +
												VLALIQSIMPLES + " NUMERIC(18,8)," +
												VLALIQIPI + " NUMERIC(18,8)," +
												DATA_INSERCAO+" DATE,"+
												NOME_USER_INSERT+" TEXT,"+
												DATA_ATUALIZACAO+" DATE,"+
												"FOREIGN KEY("+
												CDANEXO+") REFERENCES "+
												AnexoSimples.TABELA + "("+
												AnexoSimples.CDANEXO + ")"+
												");";
	
	/**
	 * Builds the trigger TTALIQANEXO_CDANEXO_FK. Before each insert, its subquery looks up the new
	 * CDANEXO in the AnexoSimples table, and RAISE(ABORT) cancels the statement when nothing
	 * matches, so the AnexoSimples row must be inserted first.
	 */
	public final static String TRIGGER_CDANEXO_FK = 
	"CREATE TRIGGER IF NOT EXISTS "+
	TABELA+
	"_"+
	CDANEXO+
	"_FK BEFORE INSERT ON "+ 
	TABELA + " "+
	"BEGIN"+
	" SELECT"+ 
	" CASE WHEN (("+
	"SELECT "+ AnexoSimples.TABELA +"."+ AnexoSimples.CDANEXO +
	" FROM "+AnexoSimples.TABELA+" WHERE "+ AnexoSimples.TABELA +"."+ AnexoSimples.CDANEXO +
	" = NEW."+ CDANEXO +") IS NULL)"+									   
	" THEN RAISE(ABORT, 'Chave estrangeira "+AnexoSimples.CDANEXO+" foi violada')"+
	" END;"+
	" END;";



	private ContentValues values;

	public AliqAnexo() {
		values = new ContentValues();
	}

	public void getUserInsert(){
		values.put(DATA_INSERCAO, new java.util.Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}

	/**
	 * Sets DTUPDATE to now but writes the user name into NMUSERINSERT, the same column
	 * getUserInsert fills, and leaves DTINSERT as it is.
	 */
	public void getUserUpdate(){
		values.put(DATA_ATUALIZACAO, new java.util.Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}	
	
	/**
	 * Returns the instance's own map, not a copy, so setter calls made later also change a map
	 * that was already handed out.
	 */
	public ContentValues getAsContentValues() {
		return values;
	}

	public int getCdaliqanexo() {
		return values.getAsInteger(CDALIQANEXO);
	}

	public void setCdaliqanexo(int cdaliqanexo) {
		this.values.put(CDALIQANEXO, cdaliqanexo);
	}

	public int getCdanexo() {
		return values.getAsInteger(CDANEXO);
	}

	public void setCdanexo(int cdanexo) {
		this.values.put(CDANEXO, cdanexo);
	}

	/**
	 * getAsDouble returns null for an unset key, and unboxing that null throws
	 * NullPointerException, as the integer getters do.
	 */
	public double getMninicial() {
		return values.getAsDouble(MNINICIAL);
	}

	public void setMninicial(double mninicial) {
		this.values.put(MNINICIAL, mninicial);
	}

	public double getMnfinal() {
		return values.getAsDouble(MNFINAL);
	}

	public void setMnfinal(double mnfinal) {
		this.values.put(MNFINAL, mnfinal);
	}

	public double getVlaliqicms() {
		return values.getAsDouble(VLALIQICMS);
	}

	public void setVlaliqicms(double vlaliqicms) {
		this.values.put(VLALIQICMS, vlaliqicms);
	}

	public double getVlaliqsimples() {
		return values.getAsDouble(VLALIQSIMPLES);
	}

	public void setVlaliqsimples(double vlaliqsimples) {
		this.values.put(VLALIQSIMPLES, vlaliqsimples);
	}

	public double getVlaliqipi() {
		return values.getAsDouble(VLALIQIPI);
	}

	public void setVlaliqipi(double vlaliqipi) {
		this.values.put(VLALIQIPI, vlaliqipi);
	}
	
	
}
