/*
 * Describes the vehicle table and holds one vehicle row in a ContentValues map keyed by the
 * column-name constants; setters and the audit methods fill the map, and getAsContentValues
 * returns that same map for inserting or updating.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import java.util.Date;

public class Veiculo {
	
	public static String TABELA = "TTVEICULO";
	public static String CODIGO = "CDVEICULO";
	public static String ATIVO = "FGATIVO";
	public static String IDPLACA= "IDPLACA";
	public static String NOME= "NMVEICULO";
    
	public static String DATA_INSERCAO = "DTINSERT";
	public static String	NOME_USER_INSERT= "NMUSERINSERT";
	public static String	DATA_ATUALIZACAO= "DTUPDATE";

	/**
	 * The date columns are declared DATE, but getUserInsert and getUserUpdate store epoch
	 * milliseconds in them.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS "+ TABELA + " ("+
														 CODIGO + " INTEGER PRIMARY KEY NOT NULL," + 
														 ATIVO + " INTEGER," + 
														 IDPLACA+ " TEXT," + 
														 NOME+ " TEXT," + 
														 DATA_INSERCAO + " DATE," +
														 NOME_USER_INSERT + " TEXT," +
														 DATA_ATUALIZACAO + " DATE" +
														 ");";
	

	private ContentValues values = null;
	
	public Veiculo() {
		values = new ContentValues();
	}
	
	/**
	* Seta a data e o user para o registro atual que será inserido no banco.
	*/
	public void getUserInsert(){
		// The timestamp comes from the device clock; the user name is null if the mnVendedorLogado
		// system property was never set.
		this.values.put(DATA_INSERCAO, new Date().getTime());
		this.values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}
	
	/**
	* Seta a data e o user para o registro que será atualizado no banco.
	*/
	public void getUserUpdate(){
		// Writes the update time and also overwrites NMUSERINSERT with the current user.
		this.values.put(DATA_ATUALIZACAO, new Date().getTime());
		this.values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}
    
	public ContentValues getAsContentValues() {
        return this.values;
    }

	public int getCodigo() {
		return this.values.getAsInteger(CODIGO);
	}
	
	public void setCodigo(int codigo) {
		this.values.put(CODIGO, codigo);
	}

	/**
	 * Unboxing throws NullPointerException when FGATIVO was never set or loaded, as with
	 * getCodigo.
	 */
	public int getAtivo() {
		return this.values.getAsInteger(ATIVO);
	}
	
	public void setAtivo(int ativo) {
		this.values.put(ATIVO, ativo);
	}

	public String getPlaca() {
		return this.values.getAsString(IDPLACA);
	}
	
	public void setPlaca(String placa) {
		this.values.put(IDPLACA, placa);
	}
	
	public String getNome() {
		return this.values.getAsString(NOME);
	}
	
	public void setNome(String nome) {
		this.values.put(NOME, nome);
	}
	


}
