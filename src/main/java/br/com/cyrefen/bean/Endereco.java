/*
 * Describes the address table of the local SQLite store and wraps one address row in a
 * ContentValues map keyed by the column-name constants. The DDL strings create the table, a
 * trigger rejecting inserts with no matching client row, indexes on the local code, the ERP code
 * and the client-city pair, and a trigger giving ERP codes to rows inserted without one; the
 * caller must execute them. Accessors read and write single keys of the shared map, and
 * getUserInsert and getUserUpdate stamp audit columns. findById replaces the map with the row
 * fetched through Utils.findEntity.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.Date;

/**
 * The column-name constants here are static but not final. The DDL strings capture their values
 * when the class initializes, while the accessors read them on every call.
 */
public class Endereco {

	public static String TABELA = "TTENDERECO";

	public static String CODIGO = "CDENDERECO";

	/**
	 * This is the address code on the ERP side. An insert that leaves it null gets a code from the
	 * descending trigger, and a unique index keeps it distinct.
	 */
	public static String CDENDERECOERP = "CDENDERECOERP";

	/**
	 * The column defaults to 0 in the table, but that default exists only in the database; a map
	 * that never had setCdclienteerp called lacks the key.
	 */
	public static String CDCLIENTEERP = "CDCLIENTEERP";

	public static String ATIVO = "FGATIVO";

	public static String IDCEP = "IDCEP";

	public static String NMENDERECO = "NMENDERECO";

	public static String NRNUMERO = "NRNUMERO";

	public static String NMCOMPLEMENTO = "NMCOMPLEMENTO";

	public static String NMBAIRRO = "NMBAIRRO";

	public static String CDESTADO = "CDESTADO";

	public static String CDCIDADE = "CDCIDADE";

	/**
	 * This column is read and written through getTpendereco and setTpendereco.
	 */
	public static String FGENDERECO = "FGENDERECO";

	public static String NMCONTATO = "NMCONTATO";

	public static String NMMAIL = "NMMAIL";

	public static String IDFONE = "IDFONE";

	public static String IDFAX = "IDFAX";

	public static String IDCELULAR = "IDCELULAR";

	public static String CDCLIENTE = "CDCLIENTE";

	public static String CDVENDEDOR = "CDVENDEDOR";

	public static String FGPRINCIPAL = "FGPRINCIPAL";

	public static String FGCOBRANCA = "FGCOBRANCA";

	public static String FGCORRESPONDENCIA = "FGCORRESPONDENCIA";

	public static String FGENTREGA = "FGENTREGA";

	/**
	 * The column is declared DATE but holds the epoch milliseconds written by getUserInsert.
	 */
	public static String DATA_INSERCAO = "DTINSERT";

	public static String NOME_USER_INSERT = "NMUSERINSERT";

	public static String DATA_ATUALIZACAO = "DTUPDATE";

	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + Endereco.TABELA + " ("
			+ Endereco.CODIGO + " INTEGER PRIMARY KEY NOT NULL,"
			+ Endereco.CDENDERECOERP + " INTEGER,"
			+ Endereco.CDCLIENTEERP + " INTEGER DEFAULT 0,"
			+ Endereco.ATIVO + " INTEGER,"
			+ Endereco.IDCEP + " TEXT,"
			+ Endereco.NMENDERECO + " TEXT,"
			+ Endereco.NRNUMERO + " INTEGER,"
			+ Endereco.NMCOMPLEMENTO + " TEXT,"
			+ Endereco.NMBAIRRO + " TEXT,"
			+ Endereco.FGENDERECO + " INTEGER,"
			+ Endereco.NMCONTATO + " TEXT,"
			+ Endereco.NMMAIL + " TEXT,"
			+ Endereco.IDFONE + " TEXT,"
			+ Endereco.IDFAX + " TEXT,"
			+ Endereco.IDCELULAR + " TEXT,"
			+ Endereco.CDVENDEDOR + " INTEGER,"
			+ Endereco.CDCLIENTE + " INTEGER,"
			+ Endereco.CDCIDADE + " INTEGER,"
			+ Endereco.CDESTADO + " INTEGER,"
			+ Endereco.DATA_INSERCAO + " DATE,"
			+ Endereco.NOME_USER_INSERT + " TEXT,"
			+ Endereco.DATA_ATUALIZACAO + " DATE," + Endereco.FGPRINCIPAL
			+ " INTEGER," + Endereco.FGCOBRANCA
			+ " INTEGER," + Endereco.FGCORRESPONDENCIA
			+ " INTEGER," + Endereco.FGENTREGA + " INTEGER,"
			+ "FOREIGN KEY(" + Endereco.CDCLIENTE + ") REFERENCES " + Cliente.TABELA + "(" + Endereco.CDCLIENTE
			+ "),FOREIGN KEY(" + Endereco.CDCIDADE + ") REFERENCES " + Cidade.TABELA + "(" + Endereco.CDCIDADE
			+ "),FOREIGN KEY(" + Endereco.CDESTADO + ") REFERENCES " + Estado.TABELA + "(" + Endereco.CDESTADO
			+ ")" +
			");";

	/**
	 * This applies the same check as the company table's state trigger, but to NEW.CDCLIENTE. A
	 * missing or null client code aborts the insert, and the message names Cliente.CODIGO.
	 */
	public static final String TRIGGER_CDCLIENTE_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_" + CDCLIENTE + "_FK BEFORE INSERT ON " + TABELA + " BEGIN SELECT CASE WHEN ((SELECT "
			+ Cliente.TABELA
			+ "." + CDCLIENTE + " FROM " + Cliente.TABELA + " WHERE " + Cliente.TABELA + "." + CDCLIENTE + " = NEW." + CDCLIENTE
			+ ") IS NULL) THEN RAISE(ABORT, 'Chave estrangeira " + Cliente.CODIGO + " foi violada') END; END;";

	public static final String INDEX_UNIQUE = "CREATE UNIQUE INDEX IF NOT EXISTS " + TABELA + "_INDEX_UNIQUE ON " + TABELA
			+ "(" + CODIGO + ");";

	/**
	 * SQLite lets a unique index hold several nulls, so a row may sit briefly with a null code
	 * until the after-insert trigger fills it. For example, with existing codes 7 and -2 a new row
	 * gets -3, and the first row in an empty table gets 0.
	 */
	public static final String INDEX_UNIQUE_CDENDERECOERP = "CREATE UNIQUE INDEX IF NOT EXISTS " + TABELA + "_"
			+ CDENDERECOERP + "_INDEX_UNIQUE ON "
			+ TABELA + "(" + CDENDERECOERP + ");";

	/**
	 * SQLite can use the leading column alone, so this index serves lookups by client as well as
	 * by client and city together.
	 */
	public static final String INDEX = "CREATE INDEX IF NOT EXISTS " + TABELA + "_INDEX ON "
			+ TABELA + "(" + CDCLIENTE + ", " + CDCIDADE + ");";

	// Rows inserted without an ERP code get one below the current lowest code (or 0 when there is none)
	public static final String AUTOINCREMENT_CDENDERECOERP_DESC = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_AUTOINCREMENT_" + CDENDERECOERP
			+ "_DESC AFTER INSERT ON "
			+ TABELA + " WHEN"
			+ " NEW." + CDENDERECOERP + " IS NULL BEGIN"
			+ " UPDATE " + TABELA + " SET " + CDENDERECOERP + " = IFNULL((SELECT MIN(" + CDENDERECOERP + ") FROM "
			+ TABELA + ") - 1, 0)"
			+ " WHERE " + CODIGO + " = NEW." + CODIGO + "; END;";

	/**
	 * This map backs every column, and findById replaces it as a whole.
	 */
	private ContentValues values = null;

	public Endereco() {
		this.values = new ContentValues();
	}

	/**
	 * This writes despite its name: DTINSERT gets epoch milliseconds and NMUSERINSERT gets the
	 * system property mnVendedorLogado, or null when that property is unset.
	 */
	public void getUserInsert() {
		this.values.put(DATA_INSERCAO, (new Date()).getTime());
		this.values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}
	/**
	 * This stamps DTUPDATE and also overwrites NMUSERINSERT with the current user.
	 */
	public void getUserUpdate() {
		this.values.put(DATA_ATUALIZACAO, (new Date()).getTime());
		this.values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}

	/**
	 * This returns the live map, not a copy.
	 */
	public ContentValues getAsContentValues() {
		return this.values;
	}

	public int getCdendereco() {
		return values.getAsInteger(CODIGO);
	}

	public void setCdendereco(int cdendereco) {
		values.put(CODIGO, cdendereco);
	}

	/**
	 * A code assigned by the database trigger is written only to the table, not to this map. Until
	 * the row is reloaded with findById, this getter throws on an instance inserted without a
	 * code.
	 */
	public int getCdenderecoerp() {
		return values.getAsInteger(CDENDERECOERP);
	}
	public void setCdenderecoerp(int cdenderecoerp) {
		values.put(CDENDERECOERP, cdenderecoerp);
	}

    /**
     * Unboxing throws when the key was never set, even though the table would default it to 0.
     */
    public int getCdclienteerp() {
        return values.getAsInteger(CDCLIENTEERP);
    }
    public void setCdclienteerp(int cdclienteerp) {
        values.put(CDCLIENTEERP, cdclienteerp);
    }

	public int getFgativo() {
		return values.getAsInteger(ATIVO);
	}

	public void setFgativo(int fgativo) {
		values.put(ATIVO, fgativo);
	}

	public String getIdcep() {
		return values.getAsString(IDCEP);
	}

	public void setIdcep(String idcep) {
		values.put(IDCEP, idcep);
	}

	public String getNmendereco() {
		return values.getAsString(NMENDERECO);
	}

	public void setNmendereco(String nmendereco) {
		values.put(NMENDERECO, nmendereco);
	}

	public int getNrnumero() {
		return values.getAsInteger(NRNUMERO);
	}

	public void setNrnumero(int nrnumero) {
		values.put(NRNUMERO, nrnumero);
	}

	public String getNmcomplemento() {
		return values.getAsString(NMCOMPLEMENTO);
	}

	public void setNmcomplemento(String nmcomplemento) {
		values.put(NMCOMPLEMENTO, nmcomplemento);
	}

	public String getBairro() {
		return values.getAsString(NMBAIRRO);
	}

	public void setBairro(String bairro) {
		values.put(NMBAIRRO, bairro);
	}

	public int getCdestado() {
		return values.getAsInteger(CDESTADO);
	}
	public void setCdestado(int cdestado) {
		values.put(CDESTADO, cdestado);
	}

	public int getCdcidade() {
		return values.getAsInteger(CDCIDADE);
	}
	public void setCdcidade(int cdcidade) {
		values.put(CDCIDADE, cdcidade);
	}

	/**
	 * This reads FGENDERECO; the Tp name and the column name refer to the same field.
	 */
	public int getTpendereco() {
		return values.getAsInteger(FGENDERECO);
	}
	public void setTpendereco(int tpendereco) {
		values.put(FGENDERECO, tpendereco);
	}

	public String getNmcontato() {
		return values.getAsString(NMCONTATO);
	}
	public void setNmcontato(String nmcontato) {
		values.put(NMCONTATO, nmcontato);
	}

	public String getNmmail() {
		return values.getAsString(NMMAIL);
	}
	public void setNmmail(String nmmail) {
		values.put(NMMAIL, nmmail);
	}

	public String getIdfone() {
		return values.getAsString(IDFONE);
	}
	public void setIdfone(String idfone) {
		values.put(IDFONE, idfone);
	}

	public String getIdfax() {
		return values.getAsString(IDFAX);
	}
	public void setIdfax(String idfax) {
		values.put(IDFAX, idfax);
	}

	public String getIdcelular() {
		return values.getAsString(IDCELULAR);
	}
	public void setIdcelular(String idcelular) {
		values.put(IDCELULAR, idcelular);
	}

	public int getCdcliente() {
		return values.getAsInteger(CDCLIENTE);
	}
	public void setCdcliente(int cdcliente) {
		values.put(CDCLIENTE, cdcliente);
	}

	public int getCdvendedor() {
		return values.getAsInteger(CDVENDEDOR);
	}
	public void setCdvendedor(int cdvendedor) {
		values.put(CDVENDEDOR, cdvendedor);
	}

	/**
	 * The flag getters unbox like the others and throw when their key is absent.
	 */
	public int getFgprincipal() {
		return values.getAsInteger(FGPRINCIPAL);
	}
	public void setFgprincipal(int fgprincipal) {
		values.put(FGPRINCIPAL, fgprincipal);
	}

	public int getFgcobranca() {
		return values.getAsInteger(FGCOBRANCA);
	}
	public void setFgcobranca(int fgcobranca) {
		values.put(FGCOBRANCA, fgcobranca);
	}

	public int getFgcorrespondencia() {
		return values.getAsInteger(FGCORRESPONDENCIA);
	}
	public void setFgcorrespondencia(int fgcorrespondencia) {
		values.put(FGCORRESPONDENCIA, fgcorrespondencia);
	}

	public int getFgentrega() {
		return values.getAsInteger(FGENTREGA);
	}
	public void setFgentrega(int fgentrega) {
		values.put(FGENTREGA, fgentrega);
	}

	/**
	 * This discards all values set earlier and adopts the map Utils.findEntity returns for
	 * CDENDERECO = cdendereco. It returns true only if that map holds at least one column.
	 */
	public boolean findById(int cdendereco) {
		this.values = Utils.findEntity(Endereco.TABELA, Endereco.CODIGO, cdendereco);
		return this.values.size() > 0;
	}

}
