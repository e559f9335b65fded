/*
 * Maps a tax-rate row for an NCM, company, state and operation nature to SQLite. Static strings
 * give the DDL and two insert triggers. Each instance holds its columns in one ContentValues map,
 * which setters fill, getters read and getAsContentValues exposes. findById can replace the whole
 * map with a row loaded through Utils.findEntity.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.Date;

public class Ncmaliq {

	public static String TABELA = "TTNCMALIQ";

	public static String CDNCMALIQ = "CDNCMALIQ";
	public static String CDNCM = "CDNCM";
	public static String CDEMPRESA = "CDEMPRESA";
	public static String CDESTADO = "CDESTADO";
	public static String VLALIQREDBASEICMS = "VLALIQREDBASEICMS";
	public static String VLALIQREDICMS = "VLALIQREDICMS";
	public static String VLSUBTRIBMVA = "VLSUBTRIBMVA";
	public static String VLALIQREDBSICMSST = "VLALIQREDBSICMSST";
	public static String VLALIQREDICMSST = "VLALIQREDICMSST";
	public static String CDNATOPER = "CDNATOPER";
	public static String FGREGRAREDMVACLISN = "FGREGRAREDMVACLISN";

	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";

	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS "
			+ TABELA + " (" + CDNCMALIQ + " INTEGER PRIMARY KEY NOT NULL,"
			+ CDNCM + " INTEGER," + CDEMPRESA + " INTEGER," + CDESTADO
			+ " INTEGER," + VLALIQREDBASEICMS + " NUMERIC(18,8),"
			+ VLALIQREDICMS + " NUMERIC(18,8)," + VLSUBTRIBMVA
			+ " NUMERIC(18,8)," + VLALIQREDBSICMSST + " NUMERIC(18,8),"
			+ VLALIQREDICMSST + " NUMERIC(18,8)," + CDNATOPER + " INTEGER,"
			+ FGREGRAREDMVACLISN + " INTEGER,"

			+ DATA_INSERCAO + " DATE,"
			+ NOME_USER_INSERT + " TEXT,"
			+ DATA_ATUALIZACAO + " DATE,"

			+ "FOREIGN KEY(" + CDNCM + ") REFERENCES " + Ncm.TABELA
			+ "(" + Ncm.CDNCM + "),FOREIGN KEY(" + CDEMPRESA + ") REFERENCES "
			+ "TTEMPRESA"
			+ "(" + "CDEMPRESA" + "),FOREIGN KEY(" + CDESTADO + ") REFERENCES "
			+ Estado.TABELA + "(" + Estado.CODIGO + "),FOREIGN KEY("
			+ CDNATOPER + ") REFERENCES " + NaturezaOp.TABELA + "("
			+ NaturezaOp.CDNATUREZA + "));";

	/**
	 * Looks up NEW.CDNCM before each insert and aborts when it is missing. A NULL CDNCM also
	 * aborts, because "= NULL" matches no row and the subquery returns NULL, even though the
	 * column itself allows NULL.
	 */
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
			+ " = NEW." + CDNCM + ") IS NULL) THEN RAISE(ABORT, 'Chave estrangeira " + Ncm.CDNCM + " foi violada') END; END;";

	/**
	 * Same check for CDEMPRESA. CDESTADO and CDNATOPER have no triggers, so they rely only on the
	 * declared FOREIGN KEY clauses.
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
			+ " = NEW."
			+ CDEMPRESA
			+ ") IS NULL) THEN RAISE(ABORT, 'Chave estrangeira CDEMPRESA foi violada') END; END;";

	/**
	 * Each getter and getAsContentValues reads this one map. findById swaps it for a new instance.
	 */
	private ContentValues values = null;

	public Ncmaliq() {
		values = new ContentValues();
	}

	/**
	 * The literal keys equal DATA_INSERCAO and NOME_USER_INSERT. The timestamp is epoch
	 * milliseconds, and an unset mnVendedorLogado property is stored as null.
	 */
	public void getUserInsert() {
		values.put("DTINSERT", (new Date()).getTime());
		values.put("NMUSERINSERT", System.getProperty("mnVendedorLogado"));
	}

	/**
	 * Writes DTUPDATE and overwrites NMUSERINSERT with the current mnVendedorLogado value.
	 */
	public void getUserUpdate() {
		values.put("DTUPDATE", (new Date()).getTime());
		values.put("NMUSERINSERT", System.getProperty("mnVendedorLogado"));
	}

	public ContentValues getAsContentValues() {
		return values;
	}

	/**
	 * Unboxing throws NullPointerException when the key is absent. This applies to every int and
	 * double getter here, including after findById returns false.
	 */
	public int getCdncmaliq() {
		return values.getAsInteger(CDNCMALIQ);
	}

	public void setCdncmaliq(int cdncmaliq) {
		values.put(CDNCMALIQ, cdncmaliq);
	}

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

	public int getCdestado() {
		return values.getAsInteger(CDESTADO);
	}

	public void setCdestado(int cdestado) {
		values.put(CDESTADO, cdestado);
	}

	public double getVlaliqredbaseicms() {
		return values.getAsDouble(VLALIQREDBASEICMS);
	}

	public void setVlaliqredbaseicms(double vlaliqredbaseicms) {
		values.put(VLALIQREDBASEICMS, vlaliqredbaseicms);
	}

	public double getVlaliqredicms() {
		return values.getAsDouble(VLALIQREDICMS);
	}

	public void setVlaliqredicms(double vlaliqredicms) {
		values.put(VLALIQREDICMS, vlaliqredicms);
	}

	public double getVlsubtribmva() {
		return values.getAsDouble(VLSUBTRIBMVA);
	}

	public void setVlsubtribmva(double vlsubtribmva) {
		values.put(VLSUBTRIBMVA, vlsubtribmva);
	}

	public double getVlaliqredbsicmsst() {
		return values.getAsDouble(VLALIQREDBSICMSST);
	}

	public void setVlaliqredbsicmsst(double vlaliqredbsicmsst) {
		values.put(VLALIQREDBSICMSST, vlaliqredbsicmsst);
	}

	public double getVlaliqredicmsst() {
		return values.getAsDouble(VLALIQREDICMSST);
	}

	public void setVlaliqredicmsst(double vlaliqredicmsst) {
		values.put(VLALIQREDICMSST, vlaliqredicmsst);
	}

	public int getCdnatoper() {
		return values.getAsInteger(CDNATOPER);
	}

	public void setCdnatoper(int cdnatoper) {
		values.put(CDNATOPER, cdnatoper);
	}

	public void setFgregraredmvaclisn(int fgregraredmvaclisn) {
		values.put(FGREGRAREDMVACLISN, fgregraredmvaclisn);
	}

	public int getFgregraredmvaclisn() {
		return values.getAsInteger(FGREGRAREDMVACLISN);
	}

	/**
	 * Replaces the current map outright, so any values set before the call are discarded. It
	 * returns true only when the lookup came back with at least one column.
	 */
	public boolean findById(int cdncmaliq) {
		values = Utils.findEntity(TABELA, CDNCMALIQ, cdncmaliq);
		return (values.size() > 0);
	}
}
