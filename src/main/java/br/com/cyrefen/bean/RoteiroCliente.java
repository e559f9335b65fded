/*
 * Holds one link row between a route, a customer and an address as an Android ContentValues map,
 * and carries the SQL that builds its SQLite table, a composite index and three insert triggers.
 * Setters put values under the column-name constants, so the map from getAsContentValues can go
 * straight to an insert or update, after getUserInsert or getUserUpdate has stamped the audit
 * columns. The triggers check the three references at insert time, in addition to the declared
 * FOREIGN KEY clauses.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import java.util.Date;

public class RoteiroCliente {

	/**
	 * These names are static but not final, and the SQL strings below are built from their values
	 * once, when the class initialises; reassigning a name later does not change those strings.
	 */
	public static String TABELA = "TTROTEIROCLI";
	public static String CDROTEIRO = "CDROTEIRO";
	public static String CDENDERECO = "CDENDERECO";
	public static String CDCLIENTE = "CDCLIENTE";
	public static String NRSEQ = "NRSEQ";
	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";

	/**
	 * No column is a primary key or unique, so nothing in the schema stops two identical rows from
	 * being stored.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " (" +
					CDROTEIRO + " INTEGER, " +
					CDENDERECO + " INTEGER, " +
					CDCLIENTE + " INTEGER, " +
					NRSEQ + " INTEGER, " +
					DATA_INSERCAO + " DATE," +
					NOME_USER_INSERT + " TEXT," + 
					DATA_ATUALIZACAO + " DATE," +
					//Chaves Estrangeiras
					"FOREIGN KEY(" + CDROTEIRO + ") REFERENCES " + Roteiro.TABELA + "(" + Roteiro.CODIGO + ")," +
					"FOREIGN KEY(" + CDCLIENTE + ") REFERENCES " + Cliente.TABELA + "(" + Cliente.CODIGO + ")," +
					"FOREIGN KEY(" + CDENDERECO + ") REFERENCES " + Endereco.TABELA + "(" + Endereco.CODIGO + ")" +
			");";

	/* DB Performance Index */
	public static final String INDEX_COMPOSITE = "CREATE INDEX IF NOT EXISTS " + TABELA + "_INDEX_COMPOSITE ON " + TABELA + 
			"(" + CDENDERECO + ", " + CDCLIENTE + ");";

	/* Chaves de Integridade Referencial */
	public static final String TRIGGER_CDROTEIRO_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_" + CDROTEIRO + "_FK "
			+ "BEFORE INSERT ON " + TABELA + " " + "BEGIN "
			+ "SELECT CASE WHEN ((SELECT " + Roteiro.TABELA + "." + Roteiro.CODIGO + " FROM " + Roteiro.TABELA + " WHERE "
			+ Roteiro.TABELA + "." + Roteiro.CODIGO + " = NEW." + CDROTEIRO 
			+ ") IS NULL) THEN RAISE(ABORT, 'Chave estrangeira " + CDROTEIRO + " foi violada') END; " + "END;";

	/**
	 * Aborts the insert when no customer row has the given code. A null CDCLIENTE also aborts,
	 * because comparing with NULL matches no row. Like the route trigger, it fires only on INSERT,
	 * so updates are not checked here.
	 */
	public static final String TRIGGER_CDCLIENTE_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_" + CDCLIENTE + "_FK "
			+ "BEFORE INSERT ON " + TABELA + " " + "BEGIN "
			+ "SELECT CASE WHEN ((SELECT " + Cliente.TABELA + "." + Cliente.CODIGO + " FROM " + Cliente.TABELA + " WHERE "
			+ Cliente.TABELA + "." + Cliente.CODIGO + " = NEW." + CDCLIENTE 
			+ ") IS NULL) THEN RAISE(ABORT, 'Chave estrangeira " + CDCLIENTE + " foi violada') END; " + "END;";

	/**
	 * Applies the same check to the address code. RAISE(ABORT) stops the insert with a message
	 * that names the violated column.
	 */
	public static final String TRIGGER_CDENDERECO_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_" + CDENDERECO + "_FK "
			+ "BEFORE INSERT ON " + TABELA + " " + "BEGIN "
			+ "SELECT CASE WHEN ((SELECT " + Endereco.TABELA + "." + Endereco.CODIGO + " FROM " + Endereco.TABELA + " WHERE "
			+ Endereco.TABELA + "." + Endereco.CODIGO + " = NEW." + CDENDERECO 
			+ ") IS NULL) THEN RAISE(ABORT, 'Chave estrangeira " + CDENDERECO + " foi violada') END; " + "END;";

	/**
	 * Backing map for every column. Each setter writes here, and getAsContentValues hands out this
	 * same object, so the caller and this bean share later changes.
	 */
	private ContentValues values = null;

	public RoteiroCliente() {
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

	public int getCdroteiro() {
		// getAsInteger yields null when CDROTEIRO was never set, and unboxing that null to int
		// throws NullPointerException. The other int getters in this class behave the same way.
		return values.getAsInteger(CDROTEIRO);
	}
	public void setCdroteiro(int cdroteiro) {
		values.put(CDROTEIRO, cdroteiro);
	}


	public int getCdendereco() {
		return values.getAsInteger(CDENDERECO);
	}
	public void setCdendereco(int cdendereco) {
		values.put(CDENDERECO, cdendereco);
	}

	public int getCdcliente() {
		return values.getAsInteger(CDCLIENTE);
	}
	public void setCdcliente(int cdcliente) {
		values.put(CDCLIENTE, cdcliente);
	}

	public int getNrseq(){
		return values.getAsInteger(NRSEQ);
	}
	public void setNrseq(int nrseq){
		values.put(NRSEQ, nrseq);
	}

}
