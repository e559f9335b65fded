/*
 * Keeps one TTFECHAVENDA row in a ContentValues map and supplies the DDL for the table plus two
 * BEFORE INSERT triggers. The triggers reject rows whose CDVENDEDOR or CDVEICULO has no match in
 * the Vendedor or Veiculo table. Each trigger is its own statement naming this table, so it has to
 * be executed after CRIAR_TABELA. Setters and the stamp methods fill the shared map, and
 * getAsContentValues returns it unchanged.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import java.util.Date;

public class FechaVenda {

	public static String TABELA = "TTFECHAVENDA";
	
	public static String CDFECHAVENDA = "CDFECHAVENDA";
	public static String DTFECHAMENTO = "DTFECHAMENTO";
	public static String CDVENDEDOR = "CDVENDEDOR";
	public static String CDVEICULO = "CDVEICULO";
	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";
	

	/**
	 * INTEGER PRIMARY KEY makes CDFECHAVENDA an alias of the SQLite rowid. DTFECHAMENTO holds
	 * whatever long setDtfechamento receives.
	 */
	public static final String CRIAR_TABELA = 
            "CREATE TABLE IF NOT EXISTS "+ FechaVenda.TABELA + " (" +
            		CDFECHAVENDA + " INTEGER PRIMARY KEY NOT NULL," +
            		DTFECHAMENTO + " DATE,"+
            		CDVENDEDOR + " INTEGER,"+
            		CDVEICULO    + " INTEGER,"+
            		DATA_INSERCAO + " DATE,"+
            		NOME_USER_INSERT + " TEXT,"+
            		DATA_ATUALIZACAO + " DATE,"+
            		"FOREIGN KEY("+CDVENDEDOR+") REFERENCES "+Vendedor.TABELA+"("+CDVENDEDOR+")" +
                    "FOREIGN KEY("+CDVEICULO+") REFERENCES "+Veiculo.TABELA+"("+CDVEICULO+")" +
            		");";
	
	/** Triggers de Verificação de chave extrangeira **/
	public static final String TRIGGER_CDVENDEDOR_FK = "CREATE TRIGGER IF NOT EXISTS " + FechaVenda.TABELA + "_CDVENDEDOR_FK " +
    		"BEFORE INSERT ON " + FechaVenda.TABELA +
    		" BEGIN " +
    		"SELECT CASE WHEN ((SELECT " + Vendedor.TABELA + ".CDVENDEDOR FROM " + Vendedor.TABELA + 
    		" WHERE " + Vendedor.TABELA + ".CDVENDEDOR = NEW.CDVENDEDOR) IS NULL) " +
    		"THEN RAISE(ABORT, 'Chave estrangeira CDVENDEDOR foi violada') END; " +
    		"END;";
	
	/**
	 * Has the same shape as the seller trigger above: the subquery yields NULL when no Veiculo row
	 * has NEW.CDVEICULO, and RAISE(ABORT) then cancels the insert with the message. For example,
	 * inserting CDVEICULO 5 when there is no vehicle 5 aborts. A NULL CDVEICULO also aborts, since
	 * comparing with NULL matches no row. Updates are not checked.
	 */
	public static final String TRIGGER_CDVEICULO_FK = "CREATE TRIGGER IF NOT EXISTS " + FechaVenda.TABELA + "_CDVEICULO_FK " +
    		"BEFORE INSERT ON " + FechaVenda.TABELA +
    		" BEGIN " +
    		"SELECT CASE WHEN ((SELECT " + Veiculo.TABELA + ".CDVEICULO FROM " + Veiculo.TABELA + 
    		" WHERE " + Veiculo.TABELA + ".CDVEICULO = NEW.CDVEICULO) IS NULL) " +
    		"THEN RAISE(ABORT, 'Chave estrangeira CDVEICULO foi violada') END; " +
    		"END;";
    /*Configurações da classe fechavenda  */

    private ContentValues values = null;

    public FechaVenda()
    {
        values = new ContentValues();
    }

    /**
     *Obtem o usuario que inseriu o registro
     */
    public void getUserInsert()
    {
        // Uses the Fabricante column constants, whose values DTINSERT and NMUSERINSERT are the
        // same names as this table's own DATA_INSERCAO and NOME_USER_INSERT columns.
        values.put(Fabricante.DATA_INSERCAO,(new Date()).getTime());
        values.put(Fabricante.NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }

    /**
     *Obtem o usuario que atualizou o registro
     */
    public void getUserUpdate()
    {
        values.put(Fabricante.DATA_ATUALIZACAO,(new Date()).getTime());
        values.put(Fabricante.NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }
    /**
	 *Obtem os dados da FechaVenda em um ContentValues
	 *@return values ContentValues
	 */
	public ContentValues getAsContentValues()
	{
		return values;
	}
	
	public int getCdfechavenda() {
		return values.getAsInteger(CDFECHAVENDA);
	}
	
	public void setCdfechavenda(int cdfechavenda) {
        values.put(CDFECHAVENDA,cdfechavenda);
	}
	
	public long getDtfechamento() {
		// getAsLong returns null for a missing key, so this throws NullPointerException until a
		// closing date has been set.
		return values.getAsLong(DTFECHAMENTO);
	}
	
	public void setDtfechamento(long dtfechamento) {
        values.put(DTFECHAMENTO,dtfechamento);
	}
	
	public int getCdvendedor() {
		return values.getAsInteger(CDVENDEDOR);
	}
	
	public void setCdvendedor(int cdvendedor) {
        values.put(CDVENDEDOR,cdvendedor);
	}
	
	public int getCdveiculo() {
		return values.getAsInteger(CDVEICULO);
	}
	
	public void setCdveiculo(int cdveiculo) {
        values.put(CDVEICULO,cdveiculo);
	}
	
	
}
