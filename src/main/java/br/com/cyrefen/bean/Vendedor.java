/*
 * Describes the seller table and holds one seller row in a ContentValues map keyed by the
 * column-name constants. Usuario's DDL and trigger reference this table through TABELA and CODIGO,
 * so those constants tie the two schemas together. Accessors and the audit methods work on the one
 * map. findById replaces it with a row loaded by Utils.findEntity, and getAsContentValues returns
 * it for writing back.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.Date;

public class Vendedor {
	public static String TABELA = "TTVENDEDOR";
	public static String CODIGO = "CDVENDEDOR";
	public static String ATIVO = "FGATIVO";
	public static String NOME = "NMVENDEDOR";
	public static String VLCOMISSAO = "VLCOMISSAO";
	public static String VLMAXDESCITEM = "VLMAXDESCITEM";
	public static String VLMAXDESCPED = "VLMAXDESCPED";
	public static String FGVENDA = "FGVENDA";
	public static String FGFUNCAO= "FGFUNCAO";
	public static String IDFONE= "IDFONE";
	public static String MNMINVD= "MNMINVD";
	public static String MNCREDFLEX= "MNFLEX";
	public static String VLDESCMAXFLEX= "VLDESCMAXFLEX";
	public static String CDTABELA= "CDTABELA";
	public static String VLSALDOFLEXMIN= "VLSALDOFLEXMIN";
	public static String DATA_INSERCAO = "DTINSERT";
	public static String	NOME_USER_INSERT= "NMUSERINSERT";
	public static String	DATA_ATUALIZACAO= "DTUPDATE";

	/**
	 * Role codes stored in FGFUNCAO; getFgfuncao and setFgfuncao pass them as plain ints with no
	 * check against this set.
	 */
	public static int FGFUNCAO_VENDEDOR = 1;
	public static int FGFUNCAO_SUPERVISOR = 2;
	public static int FGFUNCAO_DIRETOR = 3;
	public static int FGFUNCAO_GERENTE = 4;
	
	/**
	 * SQLite ignores the NUMERIC precision and scale, so the table neither rounds nor range-checks
	 * these values; VLSALDOFLEXMIN takes 0 on inserts that leave it out.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS "+ TABELA + " ("+
														CODIGO + " INTEGER PRIMARY KEY NOT NULL," + 
														ATIVO + " INTEGER," + 
														NOME+ " TEXT," + 
														VLCOMISSAO+ " NUMERIC(18,8)," + 
														VLMAXDESCITEM+ " NUMERIC(18,8)," + 
														VLMAXDESCPED+ " NUMERIC(18,8)," + 
														FGVENDA+ " INTEGER," +
														FGFUNCAO+ " INTEGER," +
														IDFONE+ " TEXT," +
														MNMINVD+ " NUMERIC(14,6)," +
														MNCREDFLEX+ " NUMERIC(14,6)," +
														VLDESCMAXFLEX+ " INTEGER,"+
														VLSALDOFLEXMIN+ " NUMERIC(14,6) DEFAULT 0,"+
														CDTABELA+ " CDTABELA,"+
														DATA_INSERCAO + " DATE," +
														NOME_USER_INSERT + " TEXT," +
														DATA_ATUALIZACAO + " DATE" +
														");";
														
	/**
	 * Single store for all column values; getAsContentValues exposes it directly and findById
	 * replaces it.
	 */
	private ContentValues values = null;
	
	public Vendedor() {
		values = new ContentValues();
	}
	
	/**
	* Seta a data e o user para o registro atual que será inserido no banco.
	*/
	public void getUserInsert(){
		// Epoch milliseconds go into the DATE column; the user comes from the mnVendedorLogado
		// system property and is null if unset.
		this.values.put(DATA_INSERCAO, new Date().getTime());
		this.values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}
	
	/**
	* Seta a data e o user para o registro que será atualizado no banco.
	*/
	public void getUserUpdate(){
		// Overwrites NMUSERINSERT as well, with the current user.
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
	
	public int getAtivo() {
		return this.values.getAsInteger(ATIVO);
	}
	
	public void setAtivo(int ativo) {
		this.values.put(ATIVO, ativo);
	}
	
	public String getNome() {
		return this.values.getAsString(NOME);
	}
	
	public void setNome(String nome) {
		this.values.put(NOME, nome);
	}
	
	/**
	 * getAsDouble returns null for a missing or unconvertible value, and unboxing that to double
	 * throws NullPointerException; the other double and int getters fail the same way.
	 */
	public double getComissao() {
		return this.values.getAsDouble(VLCOMISSAO);
	}
	
	public void setComissao(double comissao) {
		this.values.put(VLCOMISSAO, comissao);
	}
	
	public double getPercMaxDescItem() {
		return this.values.getAsDouble(VLMAXDESCITEM);
	}
	
	public void setPercMaxDescItem(double perc) {
		this.values.put(VLMAXDESCITEM, perc);
	}
	
	public double getPercMaxDescPed() {
		return this.values.getAsDouble(VLMAXDESCPED);
	}
	
	public void setPercMaxDescPed(double perc) {
		this.values.put(VLMAXDESCPED, perc);
	}
	
	public int getFgvenda() {
		return this.values.getAsInteger(FGVENDA);
	}
	
	public void setFgvenda(int fgvenda) {
		this.values.put(FGVENDA, fgvenda);
	}
	
	public int getFgfuncao() {
		return this.values.getAsInteger(FGFUNCAO);
	}
	
	public void setFgfuncao(int fgfuncao) {
		this.values.put(FGFUNCAO, fgfuncao);
	}

	public String getIdfone() {
		return this.values.getAsString(IDFONE);
	}
	
	public void setIdfone(String idfone) {
		this.values.put(IDFONE, idfone);
	}
	
	public double getMnMinVd(){
		return this.values.getAsDouble(MNMINVD);
	}
	
	public void setMnMinVd(double mnmin){
		this.values.put(MNMINVD, mnmin);
	}
	
	public double getMncredflex(){
		return this.values.getAsDouble(MNCREDFLEX);
	}
	
	public void setMncredflex(double mncred){
		this.values.put(MNCREDFLEX, mncred);
	}
	
	public int getVldescmaxflex(){
		return this.values.getAsInteger(VLDESCMAXFLEX);
	}
	
	public void setVldescmaxflex(int descmax){
		this.values.put(VLDESCMAXFLEX, descmax);
	}
	
	/**
	 * Read as a double, so a whole-number value loaded from the database comes back converted, for
	 * example 3 as 3.0.
	 */
	public double getCdtabela(){
		return this.values.getAsDouble(CDTABELA);
	}
	
	public void setCdtabela(double cdtabela){
		this.values.put(CDTABELA, cdtabela);
	}
	
	public boolean findById(int cdvendedor) {
		// The lookup replaces the whole map, so fields set earlier are discarded; true means a row
		// with this seller code exists.
		values = Utils.findEntity(TABELA, CODIGO, cdvendedor);
		
		if(values.size() > 0) {
			return true;
		} 
		return false;
	}


}
