/*
 * Describes the route table and a bean for one route row, keyed by CDROTEIRO and tied to a vehicle
 * and a seller. Values flow through one ContentValues map: set by the setters, stamped by
 * getUserInsert or getUserUpdate, then handed out by getAsContentValues. The DDL and trigger
 * strings are built from the column constants when the class initializes.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import java.util.Date;

public class Roteiro {

	public static String CDVEICULO = "CDVEICULO";	
	public static String CDVENDEDOR = "CDVENDEDOR";
	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";
	public static String FGDIASEMANA = "FGDIASEMANA";
	public static String TABELA = "TTROTEIRO";
	public static String CODIGO = "CDROTEIRO";
	public static String ID = "IDROTEIRO";
	public static String NOME = "NMROTEIRO";
		
	/**
	 * Declares foreign keys to the vehicle and seller tables. Without SQLite's foreign_keys
	 * setting these clauses are not enforced.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA +" ("
											   + CODIGO + " INTEGER PRIMARY KEY NOT NULL, "
											   + ID + " TEXT, "
											   + NOME + " TEXT, "
											   + FGDIASEMANA + " INTEGER,"
											   + CDVEICULO + " INTEGER, "
											   + CDVENDEDOR + " INTEGER, "											   
											   + DATA_INSERCAO + " DATE,"
											   + NOME_USER_INSERT + " TEXT,"
											   + DATA_ATUALIZACAO + " DATE,"
											   + "FOREIGN KEY(" + CDVEICULO + ") REFERENCES " +  Veiculo.TABELA + "(" + Veiculo.CODIGO + "),"
											   + "FOREIGN KEY(" + CDVENDEDOR + ") REFERENCES " +  Vendedor.TABELA + "(" + Vendedor.CODIGO + ")"
											   + ");";

	/**
	 * Aborts an insert whose CDVENDEDOR matches no seller row. For example, seller 3 absent means
	 * the subquery is NULL and the insert fails. CDVEICULO has no matching trigger, so an unknown
	 * vehicle is checked only by the foreign key clause.
	 */
	public static final String TRIGGER_CDVENDEDOR_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDVENDEDOR_FK " + "BEFORE INSERT ON " + TABELA + " "
														+ "BEGIN " + "SELECT CASE WHEN ((SELECT " + Vendedor.TABELA
														+ "." + Vendedor.CODIGO + " FROM " + Vendedor.TABELA + " "
														+ "WHERE " + Vendedor.TABELA + "." + Vendedor.CODIGO + " = " + "NEW." + CDVENDEDOR + ") IS NULL) "
														+ "THEN RAISE(ABORT, 'Chave estrangeira " + CDVENDEDOR + " foi violada') END; " + "END;";	
	
	private ContentValues values = null;
	
	
	public Roteiro(){
		values = new ContentValues();
	}
	
	/**
	 * Records epoch milliseconds and the mnVendedorLogado system property, which is null when
	 * unset.
	 */
	public void getUserInsert(){
		values.put(DATA_INSERCAO, new Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}
	
	/**
	 * Writes the user into NMUSERINSERT as well, overwriting the inserting user.
	 */
	public void getUserUpdate(){
		values.put(DATA_ATUALIZACAO, new Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}	
	
	/**
	 * Returns the live map rather than a copy.
	 */
	public ContentValues getAsContentValues() {
		return values;
	}
	
	public int getCodigo() {
		return values.getAsInteger(CODIGO);
	}

	public void setCodigo(int codigo) {
		values.put(CODIGO, codigo);
	}	
	
	public String getId() {
		return values.getAsString(ID);
	}

	public void setId(String id) {
		values.put(ID, id);
	}
	
	public String getNome() {
		return values.getAsString(NOME);
	}	

	public void setNome(String nome) {
		values.put(NOME, nome);
	}
	
	public int getFgdiasemana() {
		return values.getAsInteger(FGDIASEMANA);
	}	

	public void setFgdiasemana(int fgdiasemana) {
		values.put(FGDIASEMANA, fgdiasemana);
	}	
	
	/**
	 * Unboxing throws NullPointerException when CDVEICULO is absent; CDVENDEDOR and the other int
	 * getters behave the same way.
	 */
	public int getCdveiculo(){
		return values.getAsInteger(CDVEICULO);
	}
	
	public void setCdveiculo(int cdveiculo) {
		values.put(CDVEICULO, cdveiculo);
	}	
	
	public int getCdvendedor(){
		return values.getAsInteger(CDVENDEDOR);
	}
	
	public void setCdvendedor(int cdvendedor) {
		values.put(CDVENDEDOR, cdvendedor);
	}			
}
