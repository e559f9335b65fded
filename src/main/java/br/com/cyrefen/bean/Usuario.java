/*
 * Describes the user table and holds one user row in a ContentValues map keyed by the column-name
 * constants. CRIAR_TABELA and TRIGGER_CDVENDEDOR_FK are the DDL for the table and its insert check
 * against the seller table. Setters and the audit methods getUserInsert and getUserUpdate write
 * into that one map. findById replaces the map with a row loaded through Utils.findEntity, and
 * getAsContentValues hands the same map out for writing back.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.Date;

public class Usuario {

	public static String TABELA = "TTUSUARIO";
	public static String CODIGO = "CDUSUARIO";
	public static String LOGIN = "IDLOGIN";
	public static String SENHA = "IDSENHA";
	public static String NMUSUARIO = "NMUSUARIO";
	public static String CDVENDEDOR = "CDVENDEDOR";
	public static String	DATA_INSERCAO= "DTINSERT";
	public static String	NOME_USER_INSERT= "NMUSERINSERT";
	public static String	DATA_ATUALIZACAO= "DTUPDATE";
	public static String FGALTERACONDPGTO= "FGALTERACONDPGTO";
	public static String FGALTERACONDPGTOFAT= "FGALTERACONDPGTOFAT";
	public static String FGVENDTODCLI= "FGVENDTODCLI";
	public static String CDEMPRESAPADRAO= "CDEMPRESAPADRAO";
	public static String FGPREFNMCLIENTE= "FGPREFNMCLIENTE";

	/**
	 * CDVENDEDOR points at the seller table through Vendedor's constants, so renaming them there
	 * changes this DDL too; the company table and column are written as literals.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS "+ TABELA + " ("+
														CODIGO + " INTEGER PRIMARY KEY NOT NULL, "+ 
														LOGIN + " TEXT NOT NULL, "+ 
														SENHA + " TEXT, "+
														NMUSUARIO+ " TEXT, "+
														CDVENDEDOR+ " INTEGER, "+ DATA_INSERCAO + " DATE, "+NOME_USER_INSERT + " TEXT, "+ DATA_ATUALIZACAO + " DATE, "+
														FGALTERACONDPGTO + " INTEGER, "+ FGALTERACONDPGTOFAT + " INTEGER, "+ FGVENDTODCLI + " INTEGER, "+
														CDEMPRESAPADRAO+ " INTEGER, "+FGPREFNMCLIENTE+" INTEGER, "+
														"FOREIGN KEY("+CDVENDEDOR+") REFERENCES "+Vendedor.TABELA+"("+Vendedor.CODIGO+")"+
														"FOREIGN KEY("+CDEMPRESAPADRAO+") REFERENCES TTEMPRESA(CDEMPRESA));"; 
													
	/**
	 * Runs before each insert: the subquery looks up NEW.CDVENDEDOR in the seller table and aborts
	 * the insert with the given message when it finds nothing. A row whose CDVENDEDOR is null
	 * aborts as well, since an equality test with null matches no row.
	 */
	public static final String TRIGGER_CDVENDEDOR_FK = "CREATE TRIGGER IF NOT EXISTS "+TABELA+"_CDVENDEDOR_FK BEFORE INSERT ON "+TABELA+" "+
																	"BEGIN "+
																	"SELECT CASE WHEN ((SELECT "+Vendedor.TABELA+".CDVENDEDOR FROM "+Vendedor.TABELA+" WHERE "+Vendedor.TABELA+".CDVENDEDOR = NEW."+CDVENDEDOR+") IS NULL) "+
																	"THEN RAISE(ABORT, 'Chave estrangeira CDVENDEDOR foi violada') END; "+
																	"END;";
	
	
	/**
	 * Holds every column value of this user; all accessors read or write it, and findById swaps in
	 * a new map.
	 */
	private ContentValues values = null;
	
	public Usuario() {
		values = new ContentValues();
	}
	
	/**
	* Seta a data e o user para o registro atual que será inserido no banco.
	*/
	public void getUserInsert(){
		// Stores epoch milliseconds in the DATE column; NMUSERINSERT gets null when the
		// mnVendedorLogado system property is unset.
		this.values.put(DATA_INSERCAO, new Date().getTime());
		this.values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}
	
	/**
	* Seta a data e o user para o registro que será atualizado no banco.
	*/
	public void getUserUpdate(){
		// Also overwrites NMUSERINSERT, the table's only user column, with the current logged
		// user.
		this.values.put(DATA_ATUALIZACAO, new Date().getTime());
		this.values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}

	/**
	 * getAsInteger yields null when the key is missing or not convertible, and unboxing that to
	 * int throws NullPointerException; each int getter here behaves the same.
	 */
	public int getCodigo() {
		return this.values.getAsInteger(CODIGO);
	}

	public void setCodigo(int codigo) {
		this.values.put(CODIGO, codigo);
	}

	public String getLogin() {
		return this.values.getAsString(LOGIN);
	}

	public void setLogin(String login) {
		this.values.put(LOGIN, login);
	}

	public String getSenha() {
		return this.values.getAsString(SENHA);
	}

	public void setSenha(String senha) {
		this.values.put(SENHA, senha);
	}
	
	

	public String getNmusuario() {
		return this.values.getAsString(NMUSUARIO);
	}

	public void setNmusuario(String nmusuario) {
		this.values.put(NMUSUARIO, nmusuario);
	}

	public int getCdvendedor() {
		return this.values.getAsInteger(CDVENDEDOR);
	}

	public void setCdvendedor(int cdvendedor) {
		this.values.put(CDVENDEDOR, cdvendedor);
	}
	
	public int getFgalteracondpgto() {
		return this.values.getAsInteger(FGALTERACONDPGTO);
	}

	public void setFgalteracondpgto(int fgalteracondpgto) {
		this.values.put(FGALTERACONDPGTO, fgalteracondpgto);
	}
	
	public boolean findById(int id) {
		// Replaces the whole map, so values set before the call are lost; a non-empty result means
		// a row with this CODIGO was found.
		values = Utils.findEntity(TABELA, CODIGO, id);
		
		if(values.size() > 0) {
			return true;
		} 
		return false;
	}
	
	public int getFgalteracondpgtofat() {
		return this.values.getAsInteger(FGALTERACONDPGTOFAT);
	}

	public void setFgalteracondpgtofat(int fgalteracondpgtofat) {
		this.values.put(FGALTERACONDPGTOFAT, fgalteracondpgtofat);
	}
	
	public int getFgvendtodcli() {
		return this.values.getAsInteger(FGVENDTODCLI);
	}

	public void setFgvendtodcli(int fgvendtodcli) {
		this.values.put(FGVENDTODCLI, fgvendtodcli);
	}
	
	public int getCdempresapadrao() {
		return this.values.getAsInteger(CDEMPRESAPADRAO);
	}

	public void setCdempresapadrao(int cdempresapadrao) {
		this.values.put(CDEMPRESAPADRAO, cdempresapadrao);
	}
	
	public int getFgprefnmcliente() {
		return this.values.getAsInteger(FGPREFNMCLIENTE);
	}

	public void setFgprefnmcliente(int prefnmcliente) {
		this.values.put(FGPREFNMCLIENTE, prefnmcliente);
	}
	
    /**
     * Returns the live map, not a copy, so the caller's changes show up in this object.
     */
    public ContentValues getAsContentValues() {
        return this.values;
    }
}
