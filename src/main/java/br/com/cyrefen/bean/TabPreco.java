/*
 * Holds one price table record as an Android ContentValues map keyed by column-name constants,
 * with the SQL for its SQLite table. Setters and getters read and write that map. getUserInsert or
 * getUserUpdate stamp the audit columns before getAsContentValues hands the map to an insert or
 * update. findById replaces the whole map with what Utils.findEntity loads for a code.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.Date;

public class TabPreco {

	public static String TABELA = "TTTABPRECO";
	public static String CODIGO = "CDTABELA";
	public static String NOME = "NMTABELA";
	public static String FGTABELA = "FGTABELA";
	public static String DTINICIO = "DTINICIO";
	public static String DTFINAL = "DTFINAL";
	public static String FGTIPO = "FGTIPO";
	public static String FGRESTRITOTABELA = "FGRESTRITOTABELA";
	public static String FGPERMITEUSOFLEX = "FGPERMITEUSOFLEX";
	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";
	
	//Constantes do Flag FGTIPO (Tipo de Tabela)
	public static final int FGTIPO_NORMAL = 1;
	/**
	 * These are the values meant for FGTIPO. setFgtipo does not check against them, so any other
	 * int is stored unchanged.
	 */
	public static final int FGTIPO_PROMOCAO = 2;

	/**
	 * CDTABELA is INTEGER PRIMARY KEY NOT NULL, so inserting a code already present violates the
	 * key. FGRESTRITOTABELA and FGPERMITEUSOFLEX become 1 when the inserted map does not carry
	 * them.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " (" +
			CODIGO + " INTEGER PRIMARY KEY NOT NULL," +
			NOME + " TEXT," +
			FGTABELA + " INTEGER," +
			DTINICIO + " DATE," +
			DTFINAL + " DATE," +
			FGTIPO + " INTEGER," +
			FGRESTRITOTABELA + " INTEGER DEFAULT 1," +
			FGPERMITEUSOFLEX + " INTEGER DEFAULT 1," +
			DATA_INSERCAO + " DATE," +
			NOME_USER_INSERT + " TEXT," + 
			DATA_ATUALIZACAO + " DATE" +
			");";

	private ContentValues values = null;

	public TabPreco() {
		values = new ContentValues();
	}

	/**
	 * Grava a data de inserção e o nome do usuário que inseriu
	 */
	public void getUserInsert() {
		// grava a data de inserção
		values.put(DATA_INSERCAO, new Date().getTime());
		// grava o nome do usuário que inseriu
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}

	/**
	 * Grava a data de atualização e o nome do usuário que atualizou
	 */
	public void getUserUpdate() {
		// grava a data de atualização
		values.put(DATA_ATUALIZACAO, new Date().getTime());
		// grava o nome do usuário que atualizou
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}


	public ContentValues getAsContentValues() {
		return values;
	}

	public int getCodigo() {
		return values.getAsInteger(CODIGO);
	}
	public void setCodigo(int codigo) {
		values.put(CODIGO, codigo);
	}

	public String getNmtabela() {
		return values.getAsString(NOME);
	}
	public void setNmtabela(String nmtabela) {
		values.put(NOME, nmtabela);
	}

	public int getFgtipo() {
		return values.getAsInteger(FGTIPO);
	}
	public void setFgtipo(int fgtipo) {
		values.put(FGTIPO, fgtipo);
	}

	public int getFgtabela() {
		return values.getAsInteger(FGTABELA);
	}
	public void setFgtabela(int fgtabela) {
		values.put(FGTABELA, fgtabela);
	}

	/**
	 * Dates are kept as long numbers. As with the int getters, unboxing a value that is missing
	 * from the map throws NullPointerException.
	 */
	public long getDtinicio() {
		return values.getAsLong(DTINICIO);
	}
	public void setDtinicio(long dtinicio) {
		values.put(DTINICIO, dtinicio);
	}

	public long getDtfinal() {
		return values.getAsLong(DTFINAL);
	}
	public void setDtfinal(long dtfinal) {
		values.put(DTFINAL, dtfinal);
	}

	public int getFgrestritotabela() {
		return values.getAsInteger(FGRESTRITOTABELA);
	}
	public void setFgrestritotabela(int fgrestritotabela) {
		values.put(FGRESTRITOTABELA, fgrestritotabela);
	}

	public int getFpermiteusoflex() {
		return values.getAsInteger(FGPERMITEUSOFLEX);
	}
	public void setFgpermiteusoflex(int fgpermiteusoflex) {
		values.put(FGPERMITEUSOFLEX, fgpermiteusoflex);
	}

	/**
	 * Discards the current map, including anything set earlier, in favour of what Utils.findEntity
	 * returns for this code. It reports true only when that map holds at least one column, so an
	 * empty result means no match.
	 */
	public boolean findById(int cdtabela) {
		values = Utils.findEntity(TABELA, CODIGO, cdtabela);
		return (values.size() > 0);
	}


}
