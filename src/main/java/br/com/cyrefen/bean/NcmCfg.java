/*
 * Maps a per-company NCM configuration row, keyed by CDNCM and CDEMPRESA, to SQLite. Static
 * strings hold the table name, the column names, the table DDL and two insert triggers. Each
 * instance keeps its column values in one ContentValues map. Setters and the audit stamps write
 * into that map, and getAsContentValues hands it to the code that inserts or updates the row.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import java.util.Date;

public class NcmCfg {

	/**
	 * These names are non-final statics, but CRIAR_TABELA and the triggers copy them once, at
	 * class initialisation, so reassigning one later does not change the SQL already built.
	 */
	public static String TABELA = "TTNCMCFG";

	public static String CDNCM = "CDNCM";
	public static String CDEMPRESA = "CDEMPRESA";
	public static String IDCODENQIPI = "IDCODENQIPI";
	public static String FGTIPOCALCIPI = "FGTIPOCALCIPI";
	public static String MNIPICALC = "MNIPICALC";
	public static String VLALIQIPI = "VLALIQIPI";
	public static String MNTRIBPIS = "MNTRIBPIS";
	public static String VLALIQPIS = "VLALIQPIS";
	public static String MNTRIBCOFINS = "MNTRIBCOFINS";
	public static String VLALIQCOFINS = "VLALIQCOFINS";

	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";

	/**
	 * NUMERIC(12,4) and NUMERIC(18,8) only give SQLite numeric affinity; the precision is not
	 * enforced. No primary key or unique constraint is declared on the CDNCM/CDEMPRESA pair.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS "
			+ TABELA + " (" + CDNCM + " INTEGER NOT NULL," + CDEMPRESA
			+ " INTEGER NOT NULL," + IDCODENQIPI + " TEXT,"
			+ FGTIPOCALCIPI + " INTEGER," + MNIPICALC
			+ " NUMERIC(12,4)," + VLALIQIPI + " NUMERIC(18,8),"
			+ MNTRIBPIS + " NUMERIC(12,4)," + VLALIQPIS
			+ " NUMERIC(18,8)," + MNTRIBCOFINS + " NUMERIC(12,4),"
			+ VLALIQCOFINS + " NUMERIC(18,8),"

			+ DATA_INSERCAO + " DATE," + NOME_USER_INSERT
			+ " TEXT," + DATA_ATUALIZACAO + " DATE,"

			+ "FOREIGN KEY(" + CDNCM + ") REFERENCES " + Ncm.TABELA
			+ "(" + Ncm.CDNCM + "),FOREIGN KEY(" + CDEMPRESA + ") REFERENCES "
			+ "TTEMPRESA(CDEMPRESA));";

	public static final String TRIGGER_CDNCM_FK = "CREATE TRIGGER IF NOT EXISTS "
			+ TABELA
			+ "_CDNCM_FK"
			+ " BEFORE INSERT ON "
			+ TABELA
			+ " BEGIN SELECT CASE WHEN ((SELECT "
			+ Ncm.TABELA
			+ "."
			+ Ncm.CDNCM
			+ " FROM "
			+ Ncm.TABELA
			+ " WHERE "
			+ Ncm.TABELA
			+ "."
			+ Ncm.CDNCM
			+ " = NEW." + CDNCM + ") IS NULL) THEN RAISE(ABORT, 'Chave estrangeira " + CDNCM + " foi violada') END; END;";

	/**
	 * Same check against TTEMPRESA. For example, inserting CDEMPRESA 5 when TTEMPRESA has no row 5
	 * aborts.
	 */
	public static final String TRIGGER_CDEMPRESA_FK = "CREATE TRIGGER IF NOT EXISTS "
			+ TABELA
			+ "_CDEMPRESA_FK"
			+ " BEFORE INSERT ON "
			+ TABELA
			+ " BEGIN SELECT CASE WHEN ((SELECT "
			+ "TTEMPRESA"
			+ "."
			+ "CDEMPRESA"
			+ " FROM "
			+ "TTEMPRESA"
			+ " WHERE "
			+ "TTEMPRESA"
			+ "."
			+ "CDEMPRESA"
			+ " = NEW." + CDEMPRESA + ") IS NULL) THEN RAISE(ABORT, 'Chave estrangeira " + CDEMPRESA + " foi violada') END; END;";

	private ContentValues values = null;

	public NcmCfg() {
		values = new ContentValues();
	}

	/**
	 * Despite the get prefix, this writes: DTINSERT as epoch milliseconds, and NMUSERINSERT from
	 * the system property mnVendedorLogado, which is stored as null when the property is unset.
	 */
	public void getUserInsert() {
		values.put(DATA_INSERCAO, (new Date()).getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}

	/**
	 * Stamps DTUPDATE and also overwrites NMUSERINSERT with the current mnVendedorLogado value.
	 */
	public void getUserUpdate() {
		values.put(DATA_ATUALIZACAO, (new Date()).getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}

	/**
	 * Returns the live map, so later setter calls also change what the caller holds.
	 */
	public ContentValues getAsContentValues() {
		return values;
	}

	/**
	 * Unboxes the stored Integer, so it throws NullPointerException if CDNCM was never put. Every
	 * int and double getter here behaves the same way.
	 */
	public int getCdncm() {
		return values.getAsInteger(CDNCM);
	}

	public void setCdncm(int cdncm) {
		values.put(CDNCM, cdncm);
	}

	public int getCdempresa() {
		return values.getAsInteger(CDEMPRESA);
	}

	public void setCdempresa(int cdempresa) {
		values.put(CDEMPRESA, cdempresa);
	}

	public String getIdcodenqipi() {
		return values.getAsString(IDCODENQIPI);
	}

	public void setIdcodenqipi(String idcodenqipi) {
		values.put(IDCODENQIPI, idcodenqipi);
	}

	public int getFgtipocalcipi() {
		return values.getAsInteger(FGTIPOCALCIPI);
	}

	public void setFgtipocalcipi(int fgtipocalcipi) {
		values.put(FGTIPOCALCIPI, fgtipocalcipi);
	}

	public double getMnipicalc() {
		return values.getAsDouble(MNIPICALC);
	}

	public void setMnipicalc(double mnipicalc) {
		values.put(MNIPICALC, mnipicalc);
	}

	public double getVlaliqipi() {
		return values.getAsDouble(VLALIQIPI);
	}

	public void setVlaliqipi(double vlaliqipi) {
		values.put(VLALIQIPI, vlaliqipi);
	}

	public double getMntribpis() {
		return values.getAsDouble(MNTRIBPIS);
	}

	public void setMntribpis(double mntribpis) {
		values.put(MNTRIBPIS, mntribpis);
	}

	public double getVlaliqpis() {
		return values.getAsDouble(VLALIQPIS);
	}

	public void setVlaliqpis(double vlaliqpis) {
		values.put(VLALIQPIS, vlaliqpis);
	}

	public double getMntribcofins() {
		return values.getAsDouble(MNTRIBCOFINS);
	}

	public void setMntribcofins(double mntribcofins) {
		values.put(MNTRIBCOFINS, mntribcofins);
	}

	public double getVlaliqcofins() {
		return values.getAsDouble(VLALIQCOFINS);
	}

	public void setVlaliqcofins(double vlaliqcofins) {
		values.put(VLALIQCOFINS, vlaliqcofins);
	}
}
