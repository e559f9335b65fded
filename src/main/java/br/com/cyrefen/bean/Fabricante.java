/*
 * Keeps one TTFABRICANTE row in a ContentValues map keyed by the column-name constants. Setters
 * and the audit stamp methods write into that map, and getAsContentValues hands out the same
 * instance for a database insert or update. CRIAR_TABELA is assembled from the constants when the
 * class loads.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import java.util.Date;

public class Fabricante {

	/*Configurações das tabelas */
	public static String TABELA = "TTFABRICANTE";
	public static String CODIGO = "CDFABRICANTE"; // INTEGER PRIMARY KEY NOT NULL";
	/**
	 * Integer flag column; setAtivo stores any int it is given, with no range check.
	 */
	public static String ATIVO  = "FGATIVO"; // INTEGER";
	public static String NOME   = "NMFABRICANTE"; // TEXT";
	public static String NMEMAIL = "NMEMAIL"; // TEXT";
	public static String DATA_INSERCAO       = "DTINSERT";
    public static String NOME_USER_INSERT    = "NMUSERINSERT";
    public static String DATA_ATUALIZACAO    = "DTUPDATE";

	public static final String CRIAR_TABELA = 
            "CREATE TABLE IF NOT EXISTS "+ Fabricante.TABELA +" (" +
            		CODIGO + " INTEGER PRIMARY KEY NOT NULL," +
            		ATIVO  + " INTEGER,"+
            		NOME    + " TEXT,"+
                    NMEMAIL    + " TEXT,"+
                    DATA_INSERCAO + " DATE,"+
                    NOME_USER_INSERT + " TEXT,"+
                    DATA_ATUALIZACAO + " DATE"+
            		");";
	
	/*Configurações da classe fabricante */

    private ContentValues values = null;

    public Fabricante()
    {
        values = new ContentValues();
    }

    /**
     *Obtem o usuario que inseriu o registro
     */
    public void getUserInsert()
    {
        // The timestamp is epoch milliseconds, and the user name comes from the system property
        // mnVendedorLogado.
        values.put(DATA_INSERCAO,(new Date()).getTime());
        values.put(NOME_USER_INSERT,System.getProperty("mnVendedorLogado"));
    }

    /**
     *Obtem o usuario que atualizou o registro
     */
    public void getUserUpdate()
    {
        // DTUPDATE gets the current time, while the user name is again written to NMUSERINSERT.
        values.put(DATA_ATUALIZACAO,(new Date()).getTime());
        values.put(NOME_USER_INSERT,System.getProperty("mnVendedorLogado"));
    }
	/**
	 *Obtem os dados do fabricante em um ContentValues
	 *@return values ContentValues
	 */
	public ContentValues getAsContentValues()
	{
		// Returns the live map, so later setter calls change what a caller already holds.
		return values;
	}
	
	public int getCodigo() {
		return values.getAsInteger(CODIGO);
	}

	public void setCodigo(int cdfabricante) {
        values.put(CODIGO,cdfabricante);
	}
	
	public int getAtivo() {
		// Throws NullPointerException on unboxing if FGATIVO was never set, as do getCodigo and
		// the other int getters.
		return values.getAsInteger(ATIVO);
	}
	
	public void setAtivo(int fgativo) {
        values.put(ATIVO,fgativo);
	}
	
	public String getNome() {
		return values.getAsString(NOME);
	}
	
	public void setNome(String nmfabricante) {
        values.put(NOME,nmfabricante);
	}
	public String getNmemail() {
		return values.getAsString(NMEMAIL);
	}

	public void setNmemail(String nmemail) {
        values.put(NMEMAIL,nmemail);
	}
}
