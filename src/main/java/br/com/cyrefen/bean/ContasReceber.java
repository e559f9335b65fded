/*
 * Models one receivable entry of TTCONTARECEBER as a ContentValues map, with the table's DDL and
 * two triggers kept as SQL strings beside the column names. The triggers check client and company
 * references on insert. The two stamping methods fill the audit columns before the map from
 * getAsContentValues is written.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import java.util.Date;

public class ContasReceber {

	public static String TABELA = "TTCONTARECEBER";

	public static String CDCLIENTE = "CDCLIENTE";
	public static String CDEMPRESA = "CDEMPRESA";
	public static String IDCONTA = "IDCONTA";
	public static String DTEMISSAO = "DTEMISSAO";
	public static String DTVENCIMENTO = "DTVENCIMENTO";
	public static String MNPAGAR = "MNPAGAR";
	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";

	/**
	 * The FOREIGN KEY clauses only take effect when SQLite foreign-key enforcement is switched on.
	 * The insert triggers below perform their checks regardless of that setting.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " ("
			+ CDCLIENTE 			+ " INTEGER NOT NULL,"
			+ CDEMPRESA 			+ " INTEGER NOT NULL,"
			+ IDCONTA				+ " TEXT,"
			+ DTEMISSAO 			+ " DATE,"
			+ DTVENCIMENTO 			
			+ " DATE,"
			+ MNPAGAR 				+ " NUMERIC(12,4)," 
			+ DATA_INSERCAO 		+ " DATE,"
			+ NOME_USER_INSERT 		+ " TEXT,"
			+ DATA_ATUALIZACAO 		+ " DATE,"
			+ "FOREIGN KEY("+ CDCLIENTE + ") REFERENCES " + Cliente.TABELA + "(" + Cliente.CODIGO + ")," 
			+ "FOREIGN KEY("+ CDEMPRESA + ") REFERENCES "
			+ "TTEMPRESA(CDEMPRESA)" 
			+ ");";

	/**
	 * Before each insert, looks up NEW.CDCLIENTE in the client table and aborts the statement with
	 * an error naming the column when no row matches. Updates are not checked.
	 */
	public static final String TRIGGER_CDCLIENTE_FK = "CREATE TRIGGER IF NOT EXISTS "+ TABELA +"_CDPRODUTO_FK"+
	" BEFORE INSERT ON "+ TABELA +
	" BEGIN"+
	" SELECT CASE WHEN ((SELECT "+Cliente.TABELA+"."+Cliente.CODIGO+
	" FROM "+Cliente.TABELA+
	" WHERE "+Cliente.TABELA+"."+Cliente.CODIGO+" = NEW."+CDCLIENTE+") IS NULL)"+
	" THEN RAISE(ABORT, 'Chave estrangeira "+CDCLIENTE+" foi violada') END;"+
	" END;";

	/**
	 * Same check for the company code against TTEMPRESA.
	 */
	public static final String TRIGGER_CDEMPRESA_FK = "CREATE TRIGGER IF NOT EXISTS "+ TABELA +"_CDEMPRESA_FK"+
	" BEFORE INSERT ON "+TABELA+
	" BEGIN"+
	" SELECT CASE WHEN ((SELECT TTEMPRESA.CDEMPRESA"+
	" FROM TTEMPRESA"+
	" WHERE TTEMPRESA.CDEMPRESA = NEW."+CDEMPRESA+") IS NULL)"+
	" THEN RAISE(ABORT, 'Chave estrangeira "+CDEMPRESA+" foi violada') END;"+
	" END;";

	private ContentValues values = null;

	public ContasReceber(){
		values = new ContentValues();
	}

	/**
	 * Writes rather than returns: it stores the insert time in epoch milliseconds and the user
	 * from the system property mnVendedorLogado, which is null if that property was never set.
	 */
	public void getUserInsert(){
		values.put(ContasReceber.DATA_INSERCAO	, new Date().getTime());
		values.put(ContasReceber.NOME_USER_INSERT	, System.getProperty("mnVendedorLogado"));

	}

	/**
	 * Writes the update time and puts the same property value into the insert-user column.
	 */
	public void getUserUpdate(){     		
		values.put(ContasReceber.DATA_ATUALIZACAO, new Date().getTime());
		values.put(ContasReceber.NOME_USER_INSERT	, System.getProperty("mnVendedorLogado"));
	}

	public ContentValues getAsContentValues() {
		return values;
	}

	public int getCdcliente() {
		return values.getAsInteger(CDCLIENTE);
	}

	public void setCdcliente(int cdcliente) {
		values.put(CDCLIENTE, cdcliente);
	}

	public int getCdempresa() {
		return values.getAsInteger(CDEMPRESA);
	}

	public void setCdempresa(int cdempresa) {
		values.put(CDEMPRESA, cdempresa);
	}

	public String getIdconta() {
		return values.getAsString(IDCONTA);
	}

	public void setIdconta(String idconta) {
		values.put(IDCONTA, idconta);
	}

	/**
	 * Dates are kept as epoch-millisecond longs. Like the other getters, this unboxes the stored
	 * value, so the key must be present.
	 */
	public long getDtemissao() {
		return values.getAsLong(DTEMISSAO);
	}

	public void setDtemissao(long demissao) {
		values.put(DTEMISSAO, demissao);
	}

	public long getDtvencimento() {
		return values.getAsLong(DTVENCIMENTO);
	}

	public void setDtvencimento(long dvencimento) {
		values.put(DTVENCIMENTO, dvencimento);
	}

	public double getMnpagar() {
		return values.getAsDouble(MNPAGAR);
	}

	public void setMnpagar(double Mnpagar) {
		values.put(MNPAGAR, Mnpagar);
	}

}
