/*
 * Keeps one TTHISCLIENTE row in a ContentValues map; the row links a motive, client, company and
 * seller at a date and time. Setters and the stamp methods fill the map, and getAsContentValues
 * returns it as it is. The class also supplies the table DDL and four BEFORE INSERT triggers, one
 * per referenced key, each aborting an insert whose key has no matching row. Run CRIAR_TABELA
 * before the triggers, and have the referenced tables in place, because each trigger names this
 * table and queries another.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import java.util.Date;

public class HisCliente {

	/**
	 * Values for FGENVIADO. setFgenviado accepts any int, so these three (1, 2, 3) are the only
	 * named states, but nothing restricts the column to them.
	 */
	public static int FGENVIADO_NAO_ENVIADO = 1;
	public static int FGENVIADO_ENVIADO     = 2;
    public static int FGENVIADO_PROCESSADO  = 3;

	public static String TABELA = "TTHISCLIENTE";
	public static String CODIGO = "CDHISCLIENTE";
	public static String FGENVIADO = "FGENVIADO";
	public static String CDEMPRESA = "CDEMPRESA";
	public static String CDCLIENTE = "CDCLIENTE";
	public static String CDVENDEDOR = "CDVENDEDOR";
	public static String CDHISMOTIVO = "CDHISMOTIVO";
	public static String DTDATAHORA = "DTDATAHORA";
	public static String DSOBSERVACAO = "DSOBSERVACAO";// text";
	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";
	

	/**
	 * TTEMPRESA is written as a literal, while the other references come from the
	 * HisClienteMotivo, Vendedor and Cliente constants.
	 */
	public static final String CRIAR_TABELA = 
            "CREATE TABLE IF NOT EXISTS "+ HisCliente.TABELA+" (" +
            		CODIGO + " INTEGER PRIMARY KEY NOT NULL," +
            		CDHISMOTIVO + " INTEGER,"+
                    CDCLIENTE   + " INTEGER,"+
                    CDEMPRESA   + " INTEGER,"+
                    CDVENDEDOR  + " INTEGER,"+
            		DTDATAHORA  + " DATE,"+
                    FGENVIADO + " INTEGER,"+
                    DSOBSERVACAO    + " TEXT,"+   	    		
            		DATA_INSERCAO + " DATE,"+
            		NOME_USER_INSERT + " TEXT,"+
            		DATA_ATUALIZACAO + " DATE," +
            		"FOREIGN KEY("+CDHISMOTIVO+") REFERENCES "+HisClienteMotivo.TABELA+"("+HisClienteMotivo.CODIGO+")," +
            		"FOREIGN KEY("+CDVENDEDOR+") REFERENCES "+Vendedor.TABELA+"("+Vendedor.CODIGO+")," +
                    "FOREIGN KEY("+CDCLIENTE+") REFERENCES "+Cliente.TABELA+"("+Cliente.CODIGO+")," +
                    "FOREIGN KEY("+CDEMPRESA+") REFERENCES TTEMPRESA(CDEMPRESA)" +
            		");";
	
	/** Triggers de Verificação de chave extrangeira **/
	public static final String TRIGGER_CDHISMOTIVO_FK = "CREATE TRIGGER IF NOT EXISTS " + HisCliente.TABELA + "_CDHISMOTIVO_FK " +
    		"BEFORE INSERT ON " + HisCliente.TABELA +
    		" BEGIN " +
    		"SELECT CASE WHEN ((SELECT " + HisClienteMotivo.TABELA + "." + HisClienteMotivo.CODIGO + " FROM " + HisClienteMotivo.TABELA + 
    		" WHERE " + HisClienteMotivo.TABELA + "." + HisClienteMotivo.CODIGO + " = NEW." + CDHISMOTIVO + ") IS NULL) " +
    		"THEN RAISE(ABORT, 'Chave estrangeira " + HisClienteMotivo.CODIGO + " foi violada') END; " +
    		"END;";
	
	/**
	 * Runs the same check as the motive trigger: the subquery is NULL when no Vendedor row has
	 * NEW.CDVENDEDOR, and RAISE(ABORT) cancels the insert with the message. For example, a history
	 * row with CDVENDEDOR 12 and no seller 12 is rejected. A NULL CDVENDEDOR is rejected as well,
	 * since comparing with NULL matches nothing.
	 */
	public static final String TRIGGER_CDVENDEDOR_FK = "CREATE TRIGGER IF NOT EXISTS " + HisCliente.TABELA + "_CDVENDEDOR_FK " +
    		"BEFORE INSERT ON " + HisCliente.TABELA +
    		" BEGIN " +
    		"SELECT CASE WHEN ((SELECT " + Vendedor.TABELA + "." + Vendedor.CODIGO + " FROM " + Vendedor.TABELA + 
    		" WHERE " + Vendedor.TABELA + "." + Vendedor.CODIGO + " = NEW." + CDVENDEDOR + ") IS NULL) " +
    		"THEN RAISE(ABORT, 'Chave estrangeira " + Vendedor.CODIGO + " foi violada') END; " +
    		"END;";
	
	/**
	 * Uses literal table and column names rather than class constants.
	 */
	public static final String TRIGGER_CDEMPRESA_FK = "CREATE TRIGGER IF NOT EXISTS " + HisCliente.TABELA + "_CDEMPRESA_FK " +
    		"BEFORE INSERT ON " + HisCliente.TABELA +
    		" BEGIN " +
    		"SELECT CASE WHEN ((SELECT TTEMPRESA.CDEMPRESA FROM TTEMPRESA" +
    		" WHERE TTEMPRESA.CDEMPRESA = NEW.CDEMPRESA) IS NULL) " +
    		"THEN RAISE(ABORT, 'Chave estrangeira CDEMPRESA foi violada') END; " +
    		"END;";
	

    /**
     * Only inserts fire these triggers, so updating a row to an unknown CDCLIENTE passes
     * unchecked.
     */
    public static final String TRIGGER_CDCLIENTE_FK = "CREATE TRIGGER IF NOT EXISTS " + HisCliente.TABELA + "_CDCLIENTE_FK " +
            "BEFORE INSERT ON " + HisCliente.TABELA +
            " BEGIN " +
            "SELECT CASE WHEN ((SELECT " + Cliente.TABELA + ".CDCLIENTE FROM " + Cliente.TABELA +
            " WHERE " + Cliente.TABELA + ".CDCLIENTE = NEW.CDCLIENTE) IS NULL) " +
            "THEN RAISE(ABORT, 'Chave estrangeira CDCLIENTE foi violada') END; " +
            "END;";


	private ContentValues values = null;

    public HisCliente()
    {
        values = new ContentValues();
    }

    /**
     *Obtem o usuario que inseriu o registro
     */
    public void getUserInsert()
    {
        // Stamps DTINSERT with epoch milliseconds and NMUSERINSERT with the system property
        // mnVendedorLogado. Call it before passing the map to an insert so the audit columns go
        // with the row.
        values.put(DATA_INSERCAO,(new Date()).getTime());
        values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }

    /**
     *Obtem o usuario que atualizou o registro
     */
    public void getUserUpdate()
    {
        // Stamps DTUPDATE and writes the current user to NMUSERINSERT, since the table has no
        // separate update-user column.
        values.put(DATA_ATUALIZACAO,(new Date()).getTime());
        values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }
	/**
	 *Obtem os dados do historico do cliente em um ContentValues
	 *@return values ContentValues
	 */
	public ContentValues getAsContentValues()
	{
		return values;
	}
	
	public int getCodigo() {
		// Unboxes getAsInteger, so it throws NullPointerException if CDHISCLIENTE was never set.
		// Every int and long getter here behaves the same way.
		return values.getAsInteger(CODIGO);
	}

	public void setCodigo(int cdhistorico) {
        values.put(CODIGO,cdhistorico);
	}

	public int getFgenviado() {
		return values.getAsInteger(FGENVIADO);
	}

	public void setFgenviado(int fgenviado) {
        values.put(FGENVIADO,fgenviado);
	}
	
	public int getCdempresa() {
		return values.getAsInteger(CDEMPRESA);
	}
	
	public void setCdempresa(int cdempresa) {
        values.put(CDEMPRESA,cdempresa);
	}

	public int getCdcliente() {
		return values.getAsInteger(CDCLIENTE);
	}
	
	public void setCdcliente(int cdcliente) {
        values.put(CDCLIENTE,cdcliente);
	}
	
	public int getCdvendedor() {
		return values.getAsInteger(CDVENDEDOR);
	}

	public void setCdvendedor(int cdvendedor) {
        values.put(CDVENDEDOR,cdvendedor);
	}
	
	public long getDtdatahora() {
		// Returns the long that setDtdatahora stored.
		return values.getAsLong(DTDATAHORA);
	}
	
	public void setDtdatahora(long dtdatahora) {
        values.put(DTDATAHORA,dtdatahora);
	}
	
	public String getDsobservacao() {
		return values.getAsString(DSOBSERVACAO);
	}
	
	public void setDsobservacao(String dsobservacao) {
        values.put(DSOBSERVACAO,dsobservacao);
	}
	
	public int getCdhismotivo() {
		return values.getAsInteger(CDHISMOTIVO);
	}
	
	public void setCdhismotivo(int cdhismotivo) {
        values.put(CDHISMOTIVO,cdhismotivo);
	}
	
}
