/*
 * Represents one row of TTCIDADE as a ContentValues map keyed by the column-name constants, with
 * getters and setters over it and a findById that swaps the whole map for a row looked up through
 * Utils.findEntity. The DDL strings create the table, two indexes, and an insert trigger that
 * rejects a state code absent from the Estado table. The audit columns are filled only when
 * getUserInsert or getUserUpdate is called; each stamps the current time and the mnVendedorLogado
 * system property.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.Date;

public class Cidade {

	public  static String TABELA           = "TTCIDADE";

	public  static String CODIGO           = "CDCIDADE";
	public  static String IDCIDADE         = "IDCIDADE";
	public  static String ID_IBGE          = "IDIBGE";
	public  static String NOME             = "NMCIDADE";
	public  static String CODIGO_ESTADO    = "CDESTADO";

	public static String DATA_INSERCAO         = "DTINSERT";
	public static String DATA_ATUALIZACAO      = "DTUPDATE";
	public static String NOME_USER_INSERT      = "NMUSERINSERT";

    
    public static final String CRIAR_TABELA = 
			"CREATE TABLE IF NOT EXISTS "    + TABELA + " ("      +
			CODIGO			+ " INTEGER PRIMARY KEY NOT NULL, " +
			IDCIDADE 		+ " TEXT, "                         +
			ID_IBGE			+ " TEXT, "                         +
			NOME			+ " TEXT, "                         +
			CODIGO_ESTADO 	+ " INTEGER,"                       +
			DATA_INSERCAO    + " DATE,"                         +
			NOME_USER_INSERT + " TEXT,"                         +
			DATA_ATUALIZACAO + " DATE,"                         +
			"FOREIGN KEY("	+ Estado.CODIGO + ") REFERENCES " 	+
			Estado.TABELA + "(" + Estado.CODIGO 				+
			"));";
    
    /**
     * Checks NEW.CDESTADO against the Estado table before each insert and aborts the statement
     * with a message when no matching row exists. This applies whether or not SQLite foreign key
     * enforcement is on, but updates are not checked.
     */
    public static final String TRIGGER_CDESTADO_FK =
			"CREATE TRIGGER IF NOT EXISTS "   +
			TABELA+ "_CDESTADO_FK " 		  +
			"BEFORE INSERT ON " + TABELA      +
			" BEGIN "                         +
			"SELECT CASE "                    +
			"WHEN ((SELECT " + Estado.TABELA +
			".CDESTADO"  					  +
			" FROM " + Estado.TABELA		  +
			" WHERE " + Estado.TABELA 		  +
			".CDESTADO"  					  +
			" = NEW.CDESTADO)"                +
			" IS NULL) THEN RAISE(ABORT" 	  +
			", 'Chave estrangeira "           +
			"CDESTADO foi violada') END; "    +
			"END;";

    public static final String INDEX_UNIQUE =
    		"CREATE UNIQUE INDEX IF NOT EXISTS " +
			TABELA + "_INDEX_UNIQUE ON "  +
			TABELA + "(" + CODIGO            +
			");";

	/**
	 * Composite index led by CDCIDADE, so it serves lookups that filter on the code first.
	 */
	public static final String INDEX =

			"CREATE INDEX IF NOT EXISTS " + TABELA + "_INDEX ON " + TABELA + "(" + CODIGO
					+ ", " + IDCIDADE +  ", " + ID_IBGE + ", " + NOME + ", " + CODIGO_ESTADO + ");";
 
	private ContentValues values = null;

	public Cidade() {
		values = new ContentValues();
	}

	/**
	 * Returns nothing despite its name. It writes the insert time in milliseconds and the
	 * mnVendedorLogado system property, which is stored as null when the property is unset.
	 */
	public void getUserInsert() {
		values.put(DATA_INSERCAO, new Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}

	/**
	 * Writes the update time and overwrites the same user column that getUserInsert fills, so
	 * after an update that column holds the updating user.
	 */
	public void getUserUpdate() {
		values.put(DATA_ATUALIZACAO, new Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}

	public ContentValues getAsContentValues(){
		return values;
	}

	public int getCodigo() {
		return values.getAsInteger(CODIGO);
	}

	public void setCodigo(int codigo) {
		values.put(CODIGO, codigo);
	}

	public String getIdIbge() {
		return values.getAsString(ID_IBGE);
	}

	public void setIdIbge(String idIbge) {
		values.put(ID_IBGE, idIbge);
	}

	public String getNome() {
		return values.getAsString(NOME);
	}

	public void setNome(String nome) {
		values.put(NOME, nome);
	}

	public int getIdEstado() {
		return values.getAsInteger(CODIGO_ESTADO);
	}

	public void setIdEstado(int idEstado) {
		values.put(CODIGO_ESTADO, idEstado);
	}

	/**
	 * Replaces the whole map with the row Utils.findEntity returns for CDCIDADE equal to id,
	 * discarding anything set earlier. Returns true when that map has at least one entry.
	 */
	public boolean findById(int id){
		values = Utils.findEntity(TABELA, CODIGO, id);
		return values.size() > 0;
	}
}
