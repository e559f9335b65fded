/*
 * Keeps one TTHISMOTIVO row in a ContentValues map. The DDL constant creates the table that
 * HisCliente's foreign key and insert trigger look up by CDHISMOTIVO. Setters and the audit stamps
 * write into the map, and getAsContentValues returns that same instance.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import java.util.Date;

public class HisClienteMotivo {

	public static String TABELA = "TTHISMOTIVO";
	public static String CODIGO = "CDHISMOTIVO"; // INTEGER PRIMARY KEY NOT NULL";
	public static String ID = "IDHISMOTIVO"; // TEXT";
	public static String NOME = "NMMOTIVO"; // TEXT";
	/**
	 * Integer flag column; setFgmotivo stores any int without checking it.
	 */
	public static String FGMOTIVO = "FGMOTIVO"; // integer";
	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";
	
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS "+ HisClienteMotivo.TABELA +" (" +
            CODIGO + " INTEGER PRIMARY KEY NOT NULL, " +
            ID + " TEXT, " +
            NOME + " TEXT, " +
            FGMOTIVO + " INTEGER," +
            DATA_INSERCAO + " DATE," +
            NOME_USER_INSERT + " TEXT," +
            DATA_ATUALIZACAO + " DATE" +
            ");";
	

    private ContentValues values = null;

    public HisClienteMotivo()
    {
        values = new ContentValues();
    }

    /**
     *Obtem o usuario que inseriu o registro
     */
    public void getUserInsert()
    {
        // Puts epoch milliseconds into DTINSERT and the mnVendedorLogado system property, which
        // may be null, into NMUSERINSERT.
        values.put(DATA_INSERCAO,(new Date()).getTime());
        values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }

    /**
     *Obtem o usuario que atualizou o registro
     */
    public void getUserUpdate()
    {
        // The update stamp goes to DTUPDATE, and the user name again lands in NMUSERINSERT.
        values.put(DATA_ATUALIZACAO,(new Date()).getTime());
        values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }
	public int getCodigo() {
		// Throws NullPointerException on unboxing when CDHISMOTIVO is absent, and getFgmotivo does
		// the same for FGMOTIVO.
		return values.getAsInteger(CODIGO);
	}

    public void setCodigo(int cdhismotivo) {values.put(CODIGO, cdhismotivo);}

	public String getId() {
		return values.getAsString(ID);
	}

    public void setId(String idhismotivo) {values.put(ID, idhismotivo);}

	public String getNome() {
		return values.getAsString(NOME);
	}
	
	public void setNome(String nmmotivo) {
        values.put(NOME,nmmotivo);
	}
	
	public int getFgmotivo() {
		return values.getAsInteger(FGMOTIVO);
	}
	
	public void setFgmotivo(int fgmotivo) {
        values.put(FGMOTIVO,fgmotivo);
	}

    /**
     *Obtem os dados do motivo em um ContentValues
     *@return values ContentValues
     */
    public ContentValues getAsContentValues()
    {
        // Returns the live map, not a copy, so setter calls made after this one reach the caller.
        return values;
    }
}
