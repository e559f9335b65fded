/*
 * Describes the company table of a local SQLite store and wraps one row of it in a ContentValues
 * map keyed by the column-name constants. The DDL strings create the table and a trigger that
 * rejects inserts whose state code has no matching state row, and the caller must execute them.
 * Each accessor reads or writes one key of the shared map, and getUserInsert and getUserUpdate
 * stamp audit columns into it. findEmpresaById replaces the map with the row read through
 * Utils.findEntity, and getAsContentValues hands that same map to whoever inserts or updates the
 * row.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.Date;

/**
 * All state lives in the values map, and the typed accessors convert through ContentValues. The
 * int getters unbox, so they throw NullPointerException when the key is absent or its value cannot
 * convert. The Integer getters return null instead.
 */
public class Empresa {

	public static final String TABELA = "TTEMPRESA";

	public static final String CODIGO = "CDEMPRESA";
	
	public static final String IDEMPRESA = "IDEMPRESA";

	public static final String IDFANTASIA = "IDFANTASIA";

	public static final String NMRAZAO = "NMRAZAO";

	public static final String IDCNPJ = "IDCNPJ";

	public static final String FGSIMPLES = "FGSIMPLES";

	public static final String FGATIVIDADE = "FGATIVIDADE";

	public static final String CDESTADO = "CDESTADO";

	public static final String FGFRETEPADRAO = "FGFRETEPADRAO";

	/**
	 * These are the codes meant for FGFRETEPADRAO; the setter stores any int without checking it
	 * against them.
	 */
	public static final int FGFRETEPADRAO_CIF = 1;

	public static final int FGFRETEPADRAO_FOB = 2;

	public static final String FGALTPEDIMP = "FGALTPEDIMP";

	/**
	 * These are the codes meant for FGALTPEDIMP, and the setter does not enforce them either.
	 */
	public static final int FGALTPEDIMP_SIM = 1;

	public static final int FGALTPEDIMP_NAO = 2;

	public static final String FGUSAFLEX = "FGUSAFLEX";

	/**
	 * The column is declared INTEGER and is read and written as int, so a maximum discount is kept
	 * as a whole number.
	 */
	public static final String VLDESCMAXFLEX = "VLDESCMAXFLEX";

	public static final String CDCIDADE = "CDCIDADE";

	public static final String NMENDERECO = "NMENDERECO";

	public static final String NRNUMERO = "NRNUMERO";

	public static final String DSCOMPLEMENTO = "DSCOMPLEMENTO";

	public static final String NMBAIRRO = "NMBAIRRO";

	public static final String IDCEP = "IDCEP";

	public static final String IDFONE = "IDFONE";

	public static final String IDINSCEST = "IDINSCEST";

	public static final String NMSITE = "NMSITE";

	public static final String NMEMAIL = "NMEMAIL";

	public static final String IDCNAE = "IDCNAE";
	
	/**
	 * SQLite ignores the (5, 2) in the type name and gives the column NUMERIC affinity, so the
	 * precision is not enforced; getPCSimples reads it back as a double.
	 */
	public static final String PCSIMPLES = "PCSIMPLES";

	public static final String CHAVE_API_NFEMAIL = "NMCHAVEAPINFEMAIL";
	
	public static final String TIPO_AMBIENTE = "FGAMBIENTE";
	
	public static final String SERIE = "CDSERIE";
	
	public static final String BOLETOWS_CD = "CDBOLETOWS";
	
	public static final String BOLETOWS_SECRET = "NMBOLETOWSSECRET";

	public static final String BOLETOWS_ACCCESS_TOKEN = "NMBOLETOWSACCESSTOKEN";

	/**
	 * The column is declared DATE, but getUserInsert fills it with milliseconds since the epoch,
	 * so readers get a number rather than a formatted date.
	 */
	public static final String DATA_INSERCAO = "DTINSERT";

	public static final String NOME_USER_INSERT = "NMUSERINSERT";
	
	public static final String DATA_ATUALIZACAO = "DTUPDATE";

	/**
	 * This class has no setter for this column, so rows inserted from a fresh instance take the
	 * column default 0.
	 */
	public static final String FGBASEFLEX = "FGBASEFLEX";

	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA
			+ " ("
			+ CODIGO + " INTEGER PRIMARY KEY NOT NULL,"
			+ IDEMPRESA + " TEXT,"
			+ IDFANTASIA + " TEXT,"
			+ NMRAZAO + " TEXT,"
			+ IDCNPJ + " TEXT,"
			+ FGSIMPLES + " INTEGER,"
			+ FGATIVIDADE + " INTEGER,"
			+ CDESTADO + " INTEGER,"
			+ FGFRETEPADRAO + " INTEGER,"
			+ FGALTPEDIMP + " INTEGER,"
			+ FGUSAFLEX + " INTEGER,"
			+ VLDESCMAXFLEX + " INTEGER,"
			+ CDCIDADE + " INTEGER,"
			+ NMENDERECO + " TEXT,"
			+ NRNUMERO + " INTEGER,"
			+ DSCOMPLEMENTO + " TEXT,"
			+ NMBAIRRO + " TEXT,"
			+ IDCEP + " TEXT,"
			+ IDFONE + " TEXT,"
			+ IDINSCEST + " TEXT,"
			+ NMSITE + " TEXT,"
			+ NMEMAIL + " TEXT,"
			+ IDCNAE + " TEXT,"
			+ PCSIMPLES + " NUMERIC (5, 2),"
			+ TIPO_AMBIENTE + " INTEGER,"
			+ SERIE + " INTEGER,"
			+ CHAVE_API_NFEMAIL + " TEXT,"
			+ BOLETOWS_CD + " INTEGER,"
			+ BOLETOWS_SECRET + " TEXT,"
			+ BOLETOWS_ACCCESS_TOKEN + " TEXT,"
			+ DATA_INSERCAO + " DATE,"
			+ NOME_USER_INSERT + " TEXT,"
			+ DATA_ATUALIZACAO + " DATE,"
			+ FGBASEFLEX + " INTEGER DEFAULT 0,"
			+ "FOREIGN KEY(" + CDESTADO + ") REFERENCES " + Estado.TABELA + "(" + Estado.CODIGO + ")"
			+ ");";

	public static final String TRIGGER_CDESTADO_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_" + CDESTADO + "_FK BEFORE INSERT ON " + TABELA + " BEGIN" + " SELECT CASE WHEN ((SELECT "
			+ Estado.TABELA
			+ "."
			+ Estado.CODIGO
			+ " FROM "
			+ Estado.TABELA
			+ " WHERE "
			+ Estado.TABELA
			+ "."
			+ Estado.CODIGO
			+ " = NEW." + CDESTADO + ") IS NULL) THEN RAISE(ABORT, 'Chave estrangeira " + CDESTADO + " foi violada') END; END;";
	
	/**
	 * These are the codes meant for FGSIMPLES, as read by getFgsimples.
	 */
	public static final int FGSIMPLES_SIMPLES = 1;
	public static final int FGSIMPLES_PRESUMIDO = 2;
	public static final int FGSIMPLES_REAL = 3;
	
	/**
	 * This map backs every column. findEmpresaById replaces it as a whole, so a reference taken
	 * earlier from getAsContentValues stops reflecting this object.
	 */
	private ContentValues values = null;

	public Empresa() {
		this.values = new ContentValues();
	}

	/**
	 * Despite the get prefix, this writes. It stores the current time as epoch milliseconds in
	 * DTINSERT and the system property mnVendedorLogado in NMUSERINSERT. That property must be set
	 * elsewhere beforehand, and if it is unset a null is stored.
	 */
	public void getUserInsert() {
		this.values.put(DATA_INSERCAO, (new Date()).getTime());
		this.values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}

	/**
	 * This stamps DTUPDATE the same way and also overwrites NMUSERINSERT, so after an update that
	 * column names the last user who changed the row.
	 */
	public void getUserUpdate() {
		this.values.put(DATA_ATUALIZACAO, (new Date()).getTime());
		this.values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}

	/**
	 * This returns the live map, not a copy, so changes the caller makes show through this
	 * object's getters and go into any insert built from it.
	 */
	public ContentValues getAsContentValues() {
		return this.values;
	}

	public int getCodigo() {
		return values.getAsInteger(CODIGO);
	}

	public void setCodigo(int codigo) {
		values.put(CODIGO, codigo);
	}

	public int getCdestado() {
		return values.getAsInteger(CDESTADO);
	}

	public void setCdestado(int cdestado) {
		values.put(CDESTADO, cdestado);
	}

	public int getCdcidade() {
		return values.getAsInteger(CDCIDADE);
	}

	public void setCdcidade(int cdcidade) {
		values.put(CDCIDADE, cdcidade);
	}

	public String getIdempresa() {
		return values.getAsString(IDEMPRESA);
	}

	public void setIdempresa(String idempresa) {
		values.put(IDEMPRESA, idempresa);
	}

	public String getIdfantasia() {
		return values.getAsString(IDFANTASIA);
	}

	public void setIdfantasia(String idfantasia) {
		values.put(IDFANTASIA, idfantasia);
	}

	public String getNmrazao() {
		return values.getAsString(NMRAZAO);
	}

	public void setNmrazao(String nmrazao) {
		values.put(NMRAZAO, nmrazao);
	}

	public int getFgsimples() {
		return values.getAsInteger(FGSIMPLES);
	}

	public void setFgsimples(int fgsimples) {
		values.put(FGSIMPLES, fgsimples);
	}

	public int getFgatividade() {
		return values.getAsInteger(FGATIVIDADE);
	}

	public void setFgatividade(int fgatividade) {
		values.put(FGATIVIDADE, fgatividade);
	}

	public int getFgfretepadrao() {
		return values.getAsInteger(FGFRETEPADRAO);
	}

	public void setFgfretepadrao(int fgfretepadrao) {
		values.put(FGFRETEPADRAO, fgfretepadrao);
	}

	public int getFgaltpedimp() {
		return values.getAsInteger(FGALTPEDIMP);
	}

	public void setFgaltpedimp(int fgaltpedimp) {
		values.put(FGALTPEDIMP, fgaltpedimp);
	}
	
	public int getFgBaseFlex() {
	    return this.values.getAsInteger(FGBASEFLEX);
	}
	
	/**
	 * This reads FGUSAFLEX, the value written by setFgusaflex.
	 */
	public int getFusaflex () {
		return values.getAsInteger(FGUSAFLEX);
	}
	
	public void setFgusaflex(int flusaflex) {
		values.put(FGUSAFLEX, flusaflex);
	}
	
	public int getVldescmaxflex() {
		return values.getAsInteger(VLDESCMAXFLEX);
	}
	
	public void setVldescmaxflex(int descontomaximo) {
		values.put(VLDESCMAXFLEX, descontomaximo);
	}

	public String getIdcnpj() {
		return values.getAsString(IDCNPJ);
	}

	public void setIdcnpj(String cnpj) {
		values.put(IDCNPJ, cnpj);
	}

	public String getIdcep() {
		return values.getAsString(IDCEP);
	}

	public void setIdcep(String idcep) {
		values.put(IDCEP, idcep);
	}

	public String getNmendereco() {
		return values.getAsString(NMENDERECO);
	}

	public void setNmendereco(String nmendereco) {
		values.put(NMENDERECO, nmendereco);
	}

	public int getNrnumero() {
		return values.getAsInteger(NRNUMERO);
	}
	
	/**
	 * ContentValues converts a stored string or number to Double; for example, "12.5" comes back
	 * as 12.5. Unboxing throws when the column is absent.
	 */
	public double getPCSimples () {
		return values.getAsDouble(PCSIMPLES);
	}

	public void setNrnumero(int nrnumero) {
		values.put(NRNUMERO, nrnumero);
	}

	public String getNmcomplemento() {
		return values.getAsString(DSCOMPLEMENTO);
	}

	public void setNmcomplemento(String dscomplemento) {
		values.put(DSCOMPLEMENTO, dscomplemento);
	}

	public String getNmbairro() {
		return values.getAsString(NMBAIRRO);
	}

	public void setNmbairro(String nmbairro) {
		values.put(NMBAIRRO, nmbairro);
	}

	public String getIdfone() {
		return values.getAsString(IDFONE);
	}

	public void setIdfone(String idfone) {
		values.put(IDFONE, idfone);
	}

	public String getIdinscest() {
		return values.getAsString(IDINSCEST);
	}

	public void setIdinscest(String idinscest) {
		values.put(IDINSCEST, idinscest);
	}

	public String getNmsite() {
		return values.getAsString(NMSITE);
	}

	public void setNmsite(String nmsite) {
		values.put(NMSITE, nmsite);
	}

	public String getNmemail() {
		return values.getAsString(NMEMAIL);
	}

	public void setNmemail(String nmemail) {
		values.put(NMEMAIL, nmemail);
	}

	public String getIdcnae() {
		return values.getAsString(IDCNAE);
	}

	public void setIdcnae(String idcnae) {
		values.put(IDCNAE, idcnae);
	}
	
	public String getChaveApiNfemail() {
		return values.getAsString(CHAVE_API_NFEMAIL);
	}
	
	/**
	 * This returns Integer rather than int, so a missing or null column gives null instead of
	 * throwing; the same holds for getSerie and getBoletoWsCd.
	 */
	public Integer getTipoAmbiente() {
		return values.getAsInteger(TIPO_AMBIENTE);
	}
	
	public Integer getSerie() {
		return values.getAsInteger(SERIE);
	}
	
	public Integer getBoletoWsCd() {
		return values.getAsInteger(BOLETOWS_CD);
	}
	
	public String getBoletoWsSecret() {
		return values.getAsString(BOLETOWS_SECRET);
	}
	
	public String getBoletoWsAcccessToken() {
		return values.getAsString(BOLETOWS_ACCCESS_TOKEN);
	}

	public void setBoletoWsAcccessToken(String access_token) {
		values.put(BOLETOWS_ACCCESS_TOKEN, access_token);
	}

	/**
	 * This discards everything set so far and adopts the map Utils.findEntity returns for
	 * CDEMPRESA = cdempresa. It returns true only if that map holds at least one column. For
	 * example, a name set with setIdfantasia before findEmpresaById(3) is lost unless row 3
	 * supplies one.
	 */
	public boolean findEmpresaById(int cdempresa) {
		this.values = Utils.findEntity(TABELA, CODIGO, cdempresa);
		return this.values.size() > 0;
	}
}
