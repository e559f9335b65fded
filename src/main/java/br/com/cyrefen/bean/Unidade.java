/*
 * Keeps one TTUNIDADE row in a ContentValues map. Setters and getters are keyed by the column
 * constants, and findById replaces the map with a row loaded by Utils.findEntity. The CREATE TABLE
 * statement defines a table with no foreign keys or triggers. Audit columns are filled by
 * getUserInsert and getUserUpdate.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.Date;

public class Unidade {

    public static String CODIGO = "CDUNIDADE";
    public static String ATIVO = "FGATIVO";
    public static String ID = "IDUNIDADE";
    public static String NOME = "NMUNIDADE";
    public static String DATA_INSERCAO = "DTINSERT";
    public static String NOME_USER_INSERT = "NMUSERINSERT";
    public static String DATA_ATUALIZACAO = "DTUPDATE";
    public static String TABELA = "TTUNIDADE";

    public static final String CRIAR_TABELA =
            "CREATE TABLE IF NOT EXISTS " + TABELA + " (" + CODIGO  + " INTEGER PRIMARY KEY NOT NULL, " +
                    ATIVO  + " INTEGER, " + ID + " TEXT, " + NOME + " TEXT," + DATA_INSERCAO  + " DATE," +
                    NOME_USER_INSERT  + " TEXT," + DATA_ATUALIZACAO  + " DATE);";

	private ContentValues values = null;
	public Unidade(){
		values = new ContentValues();
	}
	
	public void getUserInsert() {
		values.put(DATA_INSERCAO,new Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}
	
	/**
	 * DTUPDATE gets epoch milliseconds, and NMUSERINSERT is rewritten with the mnVendedorLogado
	 * system property.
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
		this.values.put(CODIGO,codigo);
	}
    
	/**
	 * Int getters throw NullPointerException on a missing key, because getAsInteger returns null
	 * and that null is unboxed.
	 */
	public int getAtivo() {
		return values.getAsInteger(ATIVO);
	}
	
	public void setAtivo(int ativo) {
		this.values.put(ATIVO,ativo);
	}
	
	public String getId() {
		return values.getAsString(ID);
	}
	
	public void setId(String id) {
		this.values.put(ID,id);
	}
	
	public String getNome() {
		return values.getAsString(NOME);
	}

    public void setNome(String nome) {
		this.values.put(NOME,nome);
	}

    /**
     * Drops any unsaved values and keeps only what Utils.findEntity returns for this CDUNIDADE. A
     * true result means at least one column came back.
     */
    public boolean findById(int cdunidade) {
        values = Utils.findEntity(Unidade.TABELA, Unidade.CODIGO, cdunidade);
        return values.size() > 0;
    }
}
