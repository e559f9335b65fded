/*
 * Wraps one row of the NFe mail table, linked to a Pedido, in a ContentValues map that setters
 * fill and getAsContentValues hands out. FGCODPROCESSO records processing state using the status
 * constants, and FGXMLENVIADOERP is a yes/no flag defaulting to no in the DDL. findByCdpedido and
 * findByIdxped replace this instance's map with a row fetched through Utils and report whether
 * anything came back. An insert trigger rejects rows whose CDPEDIDO has no matching Pedido.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

public class NFeMail
{
	private ContentValues values;
	
	public static String TABELA = "TTNFEMAIL";
	public static String CDNFEMAIL = "CDNFEMAIL";
	public static String CDPEDIDO = "CDPEDIDO";
	public static String DSNFEBODY = "DSNFEBODY";
	public static String DSRESPONSE = "DSRESPONSE";
	public static String IDXPED = "IDXPED";
	public static String FGXMLENVIADOERP = "FGXMLENVIADOERP";
	public static String CDCODNFEMAIL = "CDCODNFEMAIL";
	public static String NRNFENUMERO = "NRNFENUMERO";
	public static String DSCPROCESSO = "DSCPROCESSO";
	public static String FGCODPROCESSO = "FGCODPROCESSO";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";

	/**
	 * Status codes written to FGCODPROCESSO. They are all distinct, so a stored code maps back to
	 * exactly one constant; compare against these instead of raw numbers.
	 */
	public static final int FGCODPROCESSO_VALIDADA = -2;
	public static final int FGCODPROCESSO_ASSINANDO = -3;
	public static final int FGCODPROCESSO_EM_DIGITACAO = -1;
	public static final int FGCODPROCESSO_PREPARANDO_ASSINATURA = 0;
    public static final int FGCODPROCESSO_ENVIADA = -99;
    public static final int FGCODPROCESSO_LOTE_EM_PROCESSAMENTO = -105;
    public static final int FGCODPROCESSO_PROCESSANDO_AUTORIZACAO = -13;
	public static final int FGCODPROCESSO_AUTORIZADA = 100;
    public static final int FGCODPROCESSO_CANCELADA = 101;
    public static final int FGCODPROCESSO_REJEITADA = -77;
    public static final int FGCODPROCESSO_DENEGADA_EMITENTE_IRREGULAR = 301;
    public static final int FGCODPROCESSO_DENEGADA_DESTINATARIO_IRREGULAR = 302;

    /**
     * Only 1 and 2 are used for this flag. Because the column defaults to FGXMLENVIADOERP_NAO, a
     * row inserted without this key reads back as 2.
     */
    public static final int FGXMLENVIADOERP_NAO = 2;
    public static final int FGXMLENVIADOERP_SIM = 1;

	/**
	 * The default clause is built by concatenating the int constant, producing "DEFAULT 2". Unlike
	 * the other tables, there is no DTINSERT column here.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + NFeMail.TABELA + " (" +
			CDNFEMAIL +			" INTEGER PRIMARY KEY NOT NULL,"+//PK
                    CDPEDIDO +			" INTEGER,"+//FK
                    DSNFEBODY + 			" TEXT,"+
                    DSRESPONSE +			" TEXT,"+
                    IDXPED + 			" TEXT," +
                    FGCODPROCESSO + 	" INTEGER," +
                    FGXMLENVIADOERP + 	" INTEGER DEFAULT " + FGXMLENVIADOERP_NAO + "," +
                    CDCODNFEMAIL + 		" INTEGER," +
                    NRNFENUMERO + 		" INTEGER," +
                    DSCPROCESSO + 		" TEXT," +
                    NOME_USER_INSERT + 	" TEXT," +
                    DATA_ATUALIZACAO + 	" DATE,"+
                    "FOREIGN KEY("+CDPEDIDO+") REFERENCES "+ Pedido.TABELA+"("+ Pedido.CDPEDIDO+")"+
                    ");";
	/**
	 * The trigger is named TTNFEMAIL_CDPEDIDO_FK. It aborts an insert when no Pedido row has
	 * NEW.CDPEDIDO, including when CDPEDIDO is NULL.
	 */
	public static final String TRIGGER_CDPEDIDO_FK = "CREATE TRIGGER IF NOT EXISTS " + NFeMail.TABELA + "_" + NFeMail.CDPEDIDO + "_FK BEFORE INSERT ON " + NFeMail.TABELA + " "
			+"BEGIN " +"SELECT CASE WHEN ((SELECT " + Pedido.TABELA + "." + Pedido.CDPEDIDO +
			" FROM " + Pedido.TABELA +
			" WHERE " + Pedido.TABELA + "." + Pedido.CDPEDIDO +
			" = NEW." + NFeMail.CDPEDIDO + ") IS NULL) THEN " +
			"RAISE(ABORT, 'Chave estrangeira " + Pedido.CDPEDIDO + " foi violada') " +
			"END; " +
			"END;";

	public NFeMail() {
		super();
        this.values = new ContentValues();
	}
	
	public ContentValues getAsContentValues() {
		return this.values;
	}
	
	/**
	 * Only an update stamp exists because the table has no insert-date column. It writes the
	 * current millis to DTUPDATE and the mnVendedorLogado property to NMUSERINSERT.
	 */
	public void getUserUpdate() {
		values.put (DATA_ATUALIZACAO, System.currentTimeMillis ());
		values.put (NOME_USER_INSERT, System.getProperty ("mnVendedorLogado"));
	}
	
	/**
	 * Unboxing the Integer from getAsInteger throws NullPointerException when FGCODPROCESSO was
	 * never set or fetched; the other int getters behave the same way.
	 */
	public int getFgcodprocesso() {
		return this.values.getAsInteger(FGCODPROCESSO);
	}

	public void setFgcodprocesso(int fgcodprocesso) {
		this.values.put(FGCODPROCESSO, fgcodprocesso);
	}
	
	public int getCdpedido() {
		return this.values.getAsInteger(CDPEDIDO);
	}

	public void setCdpedido(int cdnfepedido) {
		this.values.put(CDPEDIDO, cdnfepedido);
	}
	
	public int getFgxmlenviadoerp() {
		return this.values.getAsInteger(FGXMLENVIADOERP);
	}
	
	public void setFgxmlenviadoerp(int fgxmlenviadoerp) {
		this.values.put(FGXMLENVIADOERP, fgxmlenviadoerp);
	}

	public String getDsnfebody () { return this.values.getAsString( DSNFEBODY ); }
	public void setDsnfebody (String dsnfebody) {
		this.values.put (DSNFEBODY, dsnfebody);
	}
	
	
	public String getDsresponse () { return this.values.getAsString (DSRESPONSE); }
	public void setDsresponse (String dsresponse) {
		this.values.put (DSRESPONSE, dsresponse);
	}
	
	public String getIdxped () {
		return this.values.getAsString (IDXPED);
	}
	public void setIdxped (String idxped) {
		this.values.put (IDXPED, idxped);
	}
	
	
	public int getCdnfemail() {
		return values.getAsInteger(CDNFEMAIL);
	}

	public void setCdnfemail(int cdnfemail) {
		this.values.put(CDNFEMAIL, cdnfemail);
	}
	
	public int getCdcodnfemail() {
		return values.getAsInteger(CDCODNFEMAIL);
	}

	public void setCdcodnfemail(int cdcodnfemail) {
		this.values.put(CDCODNFEMAIL, cdcodnfemail);
	}
	
	public int getNrnfenumero() {
		return values.getAsInteger(NRNFENUMERO);
	}

	public void setNrnfenumero(int nrnfenumero) {
		this.values.put(NRNFENUMERO, nrnfenumero);
	}
	
	public String getDscprocesso() {
		return this.values.getAsString(DSCPROCESSO);
	}
	
	public void setDscprocesso(String dscprocesso) {
		this.values.put(DSCPROCESSO, dscprocesso);
	}

	/**
	 * The lookup result replaces the whole map, so values set before this call are dropped even
	 * when no row is found. It returns true only when the fetched map holds at least one column.
	 */
	public boolean findByCdpedido (int cdpedido) {
		this.values = Utils.findEntity (TABELA, CDPEDIDO, cdpedido);
		return this.values.size () > 0;
	}

	/**
	 * Same replace-and-check as findByCdpedido, but matches the text column IDXPED through
	 * Utils.findEntityByStr.
	 */
	public boolean findByIdxped (String idxped) {
		this.values = Utils.findEntityByStr (TABELA, IDXPED, idxped);
		return this.values.size () > 0;
	}
}
