/*
 * Keeps one TTESTADO row as a ContentValues map keyed by the column-name constants, so one object
 * can be filled by setters, stamped with audit values, loaded from the database and passed to an
 * insert or update. The static fields define the table and its DDL, and the instance methods read
 * and write the shared values map. findById replaces that map wholesale, so values set before it
 * are lost. getAsContentValues hands out the map itself rather than a copy.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.Date;

public class Estado {

        /*Configurações das tabelas */
	public static String TABELA              = "TTESTADO";
	public static String CODIGO              = "CDESTADO"; // INTEGER PRIMARY KEY NOT NULL";
	public static String ID                  = "IDESTADO"; // TEXT";
	public static String ID_IBGE             = "IDIBGE"; // TEXT";
	public static String NOME                = "NMESTADO"; // TEXT";
	public static String VLICMSINT           = "VLICMSINT";
	public static String VLICMSEXT           = "VLICMSEXT";
	public static String VLDESCALIQICMST     = "VLDESCALIQICMST";
    public static String DATA_INSERCAO       = "DTINSERT";
    public static String NOME_USER_INSERT    = "NMUSERINSERT";
    public static String DATA_ATUALIZACAO    = "DTUPDATE";

	/**
	 * Built once when the class is initialized, from the column fields as they are at that moment.
	 * The fields are not final, so reassigning one later leaves this statement unchanged. The
	 * three rate columns are declared NUMERIC(18,8).
	 */
	public static final String CRIAR_TABELA = 
            "CREATE TABLE IF NOT EXISTS "+ Estado.TABELA +" (" +
                    CODIGO + " INTEGER PRIMARY KEY NOT NULL, " +
                    ID + " TEXT, " +
                    ID_IBGE + " TEXT, " +
                    NOME    + " TEXT," +
                    VLICMSINT + " NUMERIC(18,8)," +
                    VLICMSEXT + " NUMERIC(18,8)," +
                    VLDESCALIQICMST + " NUMERIC(18,8)," +
                    DATA_INSERCAO + " DATE," +
                    NOME_USER_INSERT + " TEXT," +
                    DATA_ATUALIZACAO + " DATE" +
                    ");";

/*Configurações da classe estado  */

    private ContentValues values = null;

    public Estado()
    {
        values = new ContentValues();
    }

    /**
     *Obtem o usuario que inseriu o registro
     */
    public void getUserInsert()
    {
        // Stores the current time in the DATE column as milliseconds since the epoch. The user
        // name comes from the JVM system property mnVendedorLogado and is null if that property
        // was never set.
        values.put(DATA_INSERCAO,(new Date()).getTime());
        values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }

    /**
     *Obtem o usuario que atualizou o registro
     */
    public void getUserUpdate()
    {
        // Writes the update time to DTUPDATE, but the user name goes into NMUSERINSERT, the same
        // column getUserInsert writes.
        values.put(DATA_ATUALIZACAO,(new Date()).getTime());
        values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }

	public int getCodigo() {
		// getAsInteger returns null when the key is absent, so unboxing to int throws
		// NullPointerException until setCodigo or findById has supplied a value. The double
		// getters behave the same way.
		return values.getAsInteger(CODIGO);
	}

	public void setCodigo(int cdestado) {
		values.put(CODIGO, cdestado);
	}

	public String getId() {
		return values.getAsString(ID);
	}

	public void setId(String idestado) {
        values.put(ID, idestado);
	}

	public String getIdibge() {
		return values.getAsString(ID_IBGE);
	}

	public void setIdibge(String idibge) {
        values.put(ID_IBGE, idibge);
	}

	public String getNome() {
		return values.getAsString(NOME);
	}

	public void setNome(String nome) {
        values.put(NOME, nome);
	}

	public double getVlicmsint() {
		return values.getAsDouble(VLICMSINT);
	}

	public void setVlicmsint(double vlicmsint) {
        values.put(VLICMSINT, vlicmsint);
	}

	public double getVlicmsext() {
		return values.getAsDouble(VLICMSEXT);
	}

	public void setVlicmsext(double vlicmsext) {
        values.put(VLICMSEXT, vlicmsext);
	}

	public double getVldescaliqicmst() {
		return values.getAsDouble(VLDESCALIQICMST);
	}

	public void setVldescaliqicmst(double vldescaliqicmst) {
        values.put(VLDESCALIQICMST, vldescaliqicmst);
	}

	/**
	 *Obtem os dados do estado em um ContentValues
	 *@return values ContentValues
	 */
	public ContentValues getAsContentValues()
	{
		return values;
	}
	/**
	 * Obtem todas as colunas da tabela estado
	 * @return String[]
	 */
	public String[] getALLColuns()
	{
		// Lists every column of the table, including the ICMS rates and the audit columns.
		return new String[]{Estado.CODIGO, Estado.ID, Estado.ID_IBGE, Estado.NOME,
				Estado.VLICMSINT, Estado.VLICMSEXT, Estado.VLDESCALIQICMST,
				Estado.DATA_INSERCAO, Estado.NOME_USER_INSERT, Estado.DATA_ATUALIZACAO};
	}
	
	public boolean findById(int cdestado) {
		// The map returned by Utils.findEntity replaces the current one, and the method reports
		// true only when that map has at least one entry.
		values = Utils.findEntity(Estado.TABELA, Estado.CODIGO, cdestado);
		return (values.size() > 0);
	}
}
