/*
 * Only declares the TTHISTCONTCLI column names and the statement that creates the table; the class
 * holds no row data and has no methods.
 */
package br.com.cyrefen.bean;

/**
 * Tabela: TTHISTCONTCLI
 */
public class HistContCli {

	/** COLUNAS **/
	public static final String TABELA               = "TTHISTCONTCLI";
	/**
	 * CDHISTORICO is declared plain INTEGER and becomes the key through the trailing PRIMARY KEY
	 * clause. That clause is built with String.format from the literal name rather than from this
	 * constant.
	 */
	public static final String CDHISTORICO          = "CDHISTORICO";      //  INTEGER
	public static final String CDCLIENTEERP         = "CDCLIENTEERP";     //  INTEGER 
	public static final String DTCONTATO            = "DTCONTATO";        //  DATE    
	public static final String NMCONTATO            = "NMCONTATO";        //  string  
	public static final String DSOBSERVACAO         = "DSOBSERVACAO";     //  string  
	public static final String CDMOTIVO             = "CDMOTIVO";         //  INTEGER 
	public static final String NMUSUARIO            = "NMUSUARIO";        //  string  
	public static final String CDVENDEDOR           = "CDVENDEDOR";       //  INTEGER 
	/**
	 * Referenced in code as FGSITUACOA, while the column that is created and queried is
	 * FGSITUACAO.
	 */
	public static final String FGSITUACOA           = "FGSITUACAO";       //  INTEGER  
	public static final String DTPROXCONTATO        = "DTPROXCONTATO";    //  DATE 
	
	
	/** Criação da tabela **/
	public static final String CRIAR_TABELA = 
			"CREATE TABLE IF NOT EXISTS "+ HistContCli.TABELA +" (" +
			CDHISTORICO         + " INTEGER,"+
			CDCLIENTEERP        + " INTEGER,"+
			DTCONTATO           + " DATE,"+
			NMCONTATO           + " TEXT,"+
			DSOBSERVACAO        + " TEXT,"+
			CDMOTIVO            + " INTEGER,"+
			NMUSUARIO           + " TEXT,"+
			CDVENDEDOR          + " INTEGER,"+
			FGSITUACOA          + " INTEGER,"+
			DTPROXCONTATO       + " DATE,"+
			String.format("PRIMARY KEY (%s));","CDHISTORICO");
}
