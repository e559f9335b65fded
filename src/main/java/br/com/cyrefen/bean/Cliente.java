/*
 * Represents one TTCLIENTE row as an Android ContentValues map whose keys are the column-name
 * constants. Setters put values into that single map and getters read them back, so a bean holds
 * only the keys set on it or loaded by findById. The static strings hold the DDL for the table,
 * its two unique indexes and a trigger that numbers rows inserted without CDCLIENTEERP.
 * getUserInsert and getUserUpdate only change the map, so they have to run before
 * getAsContentValues is handed to the database for their stamps to be stored.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.Date;

public class Cliente {

    /**
     * Column names are non-final, but CRIAR_TABELA and the index and trigger strings below are
     * concatenated once at class initialization, so reassigning a name later changes the
     * accessors' keys but not the stored DDL.
     */
    public static String TABELA = "TTCLIENTE";
    public static String CODIGO = "CDCLIENTE";
    public static String CDCLIENTEERP = "CDCLIENTEERP";
    public static String FGSITUACAO = "FGSITUACAO";
    public static String IDCLIENTE = "IDCLIENTE";
    public static String FGPESSOA = "FGPESSOA";
    public static String FGTRIBUTACAO = "FGTRIBUTACAO";
    public static String FGIMPORT = "FGIMPORT";
    public static String IDCPFCNPJ = "IDCPFCNPJ";
    public static String IDINSCEST = "IDINSCEST";
    public static String IDFANTASIA = "IDFANTASIA";
    public static String NMRAZAO = "NMRAZAO";
    public static String IDFONE = "IDFONE";
    public static String IDFAX = "IDFAX";
    public static String DTCADASTRO = "DTCADASTRO";
    public static String FGFORMAPAG = "FGFORMAPAG";
    public static String NRPRAZOMEDIO = "NRPRAZOMEDIO";
    public static String VLDESCONTO = "VLDESCONTO";
    public static String VLCREDITO = "VLCREDITO";
    public static String VLBONIFICACAO = "VLBONIFICACAO";
    public static String MNLIMITETOTAL = "MNLIMITETOTAL";
    public static String CDCONDPGTO = "CDCONDPGTO";
    public static String CDESTADO = "CDESTADO";
    public static String CDTABELA = "CDTABELA";
    public static String CDTIPOPEDIDO = "CDTIPOPEDIDO";
    public static String CDVENDEDOR = "CDVENDEDOR";
    public static String FGSIMPLESNACIONAL = "FGSIMPLESNACIONAL";
    public static String FGUSARTOLEMATR = "FGUSARTOLEMATR";
    public static String NRDIATOLERCTREC = "NRDIATOLERCTREC";
    public static String DSOBSERVACAO = "DSOBSERVACAO";
    public static String CDRAMOATIVIDADE = "CDRAMOATIVIDADE";

    public static String DATA_INSERCAO = "DTINSERT";
    public static String NOME_USER_INSERT = "NMUSERINSERT";
    public static String DATA_ATUALIZACAO = "DTUPDATE";

    /**
     * Distinct integer codes 1 to 4; setFgsituacao accepts any int and nothing in this class
     * checks a value against them.
     */
    public static final int FGSITUACAO_ATIVO = 1;
    public static final int FGSITUACAO_INATIVO = 2;
    public static final int FGSITUACAO_BLOQUEADO = 3;
    public static final int FGSITUACAO_ANALISANDO = 4;

    /**
     * Likewise 1 and 2, unchecked by setTppessoa.
     */
    public static final int FGPESSOA_FISICA = 1;
    public static final int FGPESSOA_JURIDICA = 2;

    /**
     * VLCREDITO is the only column with a DEFAULT, so a row inserted without it stores 0 rather
     * than NULL; CDCLIENTE is the only NOT NULL column, so every reference column may be left
     * NULL.
     */
    public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " ("  +
            CODIGO + " INTEGER PRIMARY KEY NOT NULL," +
            CDCLIENTEERP + " INTEGER," +
            FGSITUACAO + " INTEGER," +
            IDCLIENTE + " TEXT," +
            FGPESSOA + " INTEGER," +
            FGTRIBUTACAO + " INTEGER," +
            FGIMPORT + " INTEGER," +
            IDCPFCNPJ + " TEXT," +
            IDINSCEST + " TEXT," +
            IDFANTASIA + " TEXT," +
            NMRAZAO + " TEXT," +
            IDFONE + " TEXT," +
            IDFAX + " TEXT," +
            DTCADASTRO + " DATE," +
            FGFORMAPAG + " INTEGER," +
            NRPRAZOMEDIO + " INTEGER," +
            VLDESCONTO + " NUMERIC(18,8)," +
            VLCREDITO + " NUMERIC(18,8) DEFAULT 0," +
            VLBONIFICACAO + " NUMERIC(18,8)," +
            MNLIMITETOTAL + " NUMERIC(12,4)," +
            FGSIMPLESNACIONAL + " INTEGER," +
            CDCONDPGTO + " INTEGER," +
            CDESTADO + " INTEGER," +
            CDVENDEDOR + " INTEGER," +
            FGUSARTOLEMATR + " INTEGER," +
            NRDIATOLERCTREC + " INTEGER," +
            DATA_INSERCAO + " DATE," +
            NOME_USER_INSERT + " TEXT," +
            DATA_ATUALIZACAO + " DATE," +
            CDTABELA + " INTEGER," +
            CDTIPOPEDIDO + " INTEGER," +
            DSOBSERVACAO + " TEXT," +
            CDRAMOATIVIDADE +" INTEGER," +
            "FOREIGN KEY(" + CDCONDPGTO + ") REFERENCES " + CondicaoPgto.TABELA + "(" + CondicaoPgto.CODIGO + ")," +
            "FOREIGN KEY(" + CDVENDEDOR + ") REFERENCES " + Vendedor.TABELA + "(" + Vendedor.CODIGO + ")," +
            "FOREIGN KEY(" + CDESTADO + ") REFERENCES " + Estado.TABELA + "(" + Estado.CODIGO + ")," +
            "FOREIGN KEY(" + CDTABELA + ") REFERENCES " + TabPreco.TABELA + "(" + TabPreco.CODIGO + ")," +
            "FOREIGN KEY(" + CDTIPOPEDIDO + ") REFERENCES " + TipoPedido.TABELA + "(" + TipoPedido.CODIGO + ")" + 
            "FOREIGN KEY(" + CDRAMOATIVIDADE + ") REFERENCES " + RamoAtividade.TABELA + "(" + RamoAtividade.CD + ")" + 
            ");";

    public static final String INDEX_UNIQUE = "CREATE UNIQUE INDEX IF NOT EXISTS "
            + TABELA + "_INDEX_UNIQUE ON "
            + TABELA + "("
            + CODIGO + ");";

    /**
     * SQLite unique indexes let several rows hold NULL, so a row inserted without CDCLIENTEERP
     * passes this index, and the trigger below then gives it a value lower than every existing
     * one, which keeps it unique.
     */
    public static final String INDEX_UNIQUE_CDCLIENTEERP = "CREATE UNIQUE INDEX IF NOT EXISTS "
            + TABELA + "_" + CDCLIENTEERP
            + "_INDEX_UNIQUE ON "
            + TABELA + "("
            + CDCLIENTEERP + ");";

    /**
     * Runs after each insert whose CDCLIENTEERP is NULL and sets it to one less than the current
     * minimum; MIN ignores the new row's own NULL. With existing codes 7, 15 and -2 the new row
     * gets -3. When no row has a code yet, MIN is NULL, NULL - 1 stays NULL and IFNULL yields 0,
     * so successive such inserts get 0, -1, -2.
     */
    public static final String AUTOINCREMENT_CDCLIENTEERP_DESC = "CREATE TRIGGER IF NOT EXISTS "
            + TABELA + "_AUTOINCREMENT_"
            + CDCLIENTEERP + "_DESC AFTER INSERT ON "
            + TABELA + " WHEN NEW."
            + CDCLIENTEERP + " IS NULL BEGIN UPDATE "
            + TABELA + " SET "
            + CDCLIENTEERP + " = IFNULL((SELECT MIN("
            + CDCLIENTEERP + ") FROM "
            + TABELA + ") - 1, 0) WHERE "
            + CODIGO + " = NEW."
            + CODIGO + "; END;";


    /**
     * The only instance state: every accessor reads or writes this map, and findById swaps it for
     * a new one.
     */
    private ContentValues values = null;

    public Cliente() {
        values = new ContentValues();
    }

    /**
     * Puts the current time as epoch milliseconds into DTINSERT and the system property
     * mnVendedorLogado into NMUSERINSERT; System.getProperty returns null when that property is
     * unset, and the null is then stored.
     */
    public void getUserInsert() {
        values.put(DATA_INSERCAO, new Date().getTime());
        values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }

    /**
     * Same as getUserInsert, but the timestamp goes to DTUPDATE; NMUSERINSERT is written again
     * with the property value, replacing whatever user name the map held.
     */
    public void getUserUpdate() {
        values.put(DATA_ATUALIZACAO, new Date().getTime());
        values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }

    /**
     * Returns the live map, not a copy, so changes the caller makes show up in later getter calls
     * and vice versa.
     */
    public ContentValues getAsContentValues() {
        return values;
    }

    /**
     * ContentValues.getAsInteger returns null for a missing or unconvertible key, and unboxing
     * that into the int return throws NullPointerException; the same holds for every int or long
     * getter here, so read only keys that were set or loaded.
     */
    public int getCodigo() {
        return values.getAsInteger(CODIGO);
    }

    public void setCodigo(int cdcliente) {
        values.put(CODIGO, cdcliente);
    }

    public int getCdclienteerp() {
        return values.getAsInteger(CDCLIENTEERP);
    }

    public void setCdclienteerp(int cdclienteerp) {
        values.put(CDCLIENTEERP, cdclienteerp);
    }

    public int getFgsituacao() {
        return values.getAsInteger(FGSITUACAO);
    }

    public void setFgsituacao(int tpsituacao) {
        values.put(FGSITUACAO, tpsituacao);
    }

    public String getIdcliente() {
        return values.getAsString(IDCLIENTE);
    }

    public void setIdcliente(String idcliente) {
        values.put(IDCLIENTE, idcliente);
    }

    public int getTppessoa() {
        return values.getAsInteger(FGPESSOA);
    }

    public void setTppessoa(int tppessoa) {
        values.put(Cliente.FGPESSOA, tppessoa);
    }

    public int getTptributacao() {
        return values.getAsInteger(FGTRIBUTACAO);
    }

    public void setTptributacao(int tptributacao) {
        values.put(FGTRIBUTACAO, tptributacao);
    }

    public int getFgimport() {
        return values.getAsInteger(FGIMPORT);
    }

    public void setFgimport(int fgimport) {
        values.put(FGIMPORT, fgimport);
    }

    public String getIdcpfcnpj() {
        return values.getAsString(IDCPFCNPJ);
    }

    public void setIdcpfcnpj(String idcpfcnpj) {
        values.put(IDCPFCNPJ, idcpfcnpj);
    }

    public String getIdinscest() {
        return values.getAsString(IDINSCEST);
    }

    public void setIdinscest(String idinscest) {
        values.put(IDINSCEST, idinscest);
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

    public String getIdfone() {
        return values.getAsString(IDFONE);
    }

    public void setIdfone(String idfone) {
        values.put(IDFONE, idfone);
    }

    public String getIdfax() {
        return values.getAsString(IDFAX);
    }

    public void setIdfax(String idfax) {
        values.put(IDFAX, idfax);
    }

    /**
     * The DATE column receives the raw long, the same numeric form the audit stamps use.
     */
    public long getDtcadastro() {
        return values.getAsLong(DTCADASTRO);
    }

    public void setDtcadastro(long dtcadastro) {
        values.put(DTCADASTRO, dtcadastro);
    }

    public int getTpformapag() {
        return values.getAsInteger(FGFORMAPAG);
    }

    public void setTpformapag(int tpformapag) {
        values.put(FGFORMAPAG, tpformapag);
    }

    public int getNrprazomedio() {
        return values.getAsInteger(NRPRAZOMEDIO);
    }

    public void setNrprazomedio(int nrprazomedio) {
        values.put(NRPRAZOMEDIO, nrprazomedio);
    }

    /**
     * The boxed Double getters pass null through for an absent key instead of throwing; this pair
     * reads and writes the VLDESCONTO column under the pc prefix.
     */
    public Double getPcdesconto() {
        return values.getAsDouble(VLDESCONTO);
    }

    public void setPcdesconto(Double pcdesconto) {
        values.put(VLDESCONTO, pcdesconto);
    }

    public Double getPcbonificacao() {
        return values.getAsDouble(VLBONIFICACAO);
    }

    public void setPcbonificacao(Double pcbonificacao) {
        values.put(VLBONIFICACAO, pcbonificacao);
    }

    public Double getMnlimitetotal() {
        return values.getAsDouble(MNLIMITETOTAL);
    }

    public void setMnlimitetotal(Double mnlimitetotal) {
        values.put(MNLIMITETOTAL, mnlimitetotal);
    }

    public int getCdcondpgto() {
        return values.getAsInteger(CDCONDPGTO);
    }

    public void setCdcondpgto(int cdcondpgto) {
        values.put(CDCONDPGTO, cdcondpgto);
    }

    public void setCdRamoAtividade(int cdRamoAtividade) {
        values.put(CDRAMOATIVIDADE, cdRamoAtividade);
    }

    /**
     * Unlike the int getters, this returns null instead of throwing when CDRAMOATIVIDADE was never
     * set or loaded, so callers must handle null.
     */
    public Integer getCdRamoAtividade() {
        if(values.containsKey(CDRAMOATIVIDADE)){
            return values.getAsInteger(CDRAMOATIVIDADE);
        } else {
            return null;
        }
    }

    public int getCdestado() {
        return values.getAsInteger(CDESTADO);
    }

    public void setCdestado(int cdestado) {
        values.put(CDESTADO, cdestado);
    }

    public int getCdvendedor() {
        return values.getAsInteger(CDVENDEDOR);
    }

    public void setCdvendedor(int vendedor) {
        values.put(CDVENDEDOR, vendedor);
    }

    public int getFgsimplesnacional() {
        return values.getAsInteger(FGSIMPLESNACIONAL);
    }

    public void setFgsimplesnacional(int fgsimplesnacional) {
        values.put(FGSIMPLESNACIONAL, fgsimplesnacional);
    }

    public int getFgusartolematr() {
        return values.getAsInteger(FGUSARTOLEMATR);
    }

    /**
     * The parameter shadows the static FGUSARTOLEMATR field, which is why the key is qualified
     * with Cliente.
     */
    public void setFgusartolematr(int FGUSARTOLEMATR) {
        values.put(Cliente.FGUSARTOLEMATR, FGUSARTOLEMATR);
    }

    public int getNrdiatolerctrec() {
        return values.getAsInteger(NRDIATOLERCTREC);
    }

    /**
     * Same shadowing as in setFgusartolematr.
     */
    public void setNrdiatolerctrec(int NRDIATOLERCTREC) {
        values.put(Cliente.NRDIATOLERCTREC, NRDIATOLERCTREC);
    }

    public String getDsobservacao() {
        return values.getAsString(DSOBSERVACAO);
    }

    public void setDsobservacao(String dsobservacao) {
        values.put(DSOBSERVACAO, dsobservacao);
    }

    public int getCdtabela() {
        return values.getAsInteger(CDTABELA);
    }

    public void setCdtabela(int cdtabela) {
        values.put(CDTABELA, cdtabela);
    }

    public int getCdtipopedido() {
        return values.getAsInteger(CDTIPOPEDIDO);
    }

    public void setCdtipopedido(int cdtipopedido) {
        values.put(CDTIPOPEDIDO, cdtipopedido);
    }


    /**
     * Replaces the whole map with what Utils.findEntity returns for CDCLIENTE = cdcliente,
     * discarding values set earlier, and reports true when that map has at least one entry. After
     * false the bean holds that empty map, so every int getter throws NullPointerException.
     */
    public boolean findById(int cdcliente){
        values = Utils.findEntity(TABELA, CODIGO, cdcliente);
        return values.size() > 0;
    }
}
