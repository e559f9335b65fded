/*
 * Holds one TTTIPOPEDIDO row in a ContentValues map. Setters fill the map for writes, findById
 * swaps in a row read via Utils.findEntity, and getters read from whichever map is current. The
 * class also supplies the column names and the CREATE TABLE statement, whose CDCONDPGTO column
 * references CondicaoPgto's key. Most columns are integer flags and text identifiers copied
 * through unchanged. The audit columns are stamped by getUserInsert or getUserUpdate before a
 * write.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.Date;

public class TipoPedido {

    public static String CODIGO = "CDTIPOPEDIDO";
    public static String FGMOVESTOQUE = "FGMOVESTOQUE";
    public static String NOME = "NMPEDIDO";
    public static String FGCONTAREC = "FGCONTAREC";
    public static String FGGERAFATURAMENTO = "FGGERAFATURAMENTO";
    public static String FGTIPOVENDA = "FGTIPOVENDA";
    public static String FGPADRAO = "FGPADRAO";
    public static String FGHABILITADO = "FGHABILITADO";
    public static String FGUSARATEIO = "FGUSARATEIO";
    public static String IDTIPO = "IDTIPO";
    public static String CDCONDPGTO = "CDCONDPGTO";
    public static String IDCFOPINTERNA = "IDCFOPINTERNA";
    public static String IDCFOPEXTERNA = "IDCFOPEXTERNA";
    public static String DATA_INSERCAO = "DTINSERT";
    public static String NOME_USER_INSERT = "NMUSERINSERT";
    public static String DATA_ATUALIZACAO = "DTUPDATE";
    public static String TABELA = "TTTIPOPEDIDO";

    /**
     * The CDCONDPGTO foreign key clause is enforced only when SQLite foreign key support is
     * switched on for the connection. DATE columns take NUMERIC affinity, so millisecond stamps
     * are kept as integers.
     */
    public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " ("
            + CODIGO + " INTEGER PRIMARY KEY NOT NULL," +
            NOME + " TEXT," +
            FGMOVESTOQUE + " INTEGER," +
            FGCONTAREC + " INTEGER," +
            FGGERAFATURAMENTO + " INTEGER," +
            FGTIPOVENDA + " INTEGER," +
            FGPADRAO + " INTEGER," +
            FGHABILITADO + " INTEGER," +
            FGUSARATEIO + " INTEGER," +
            IDTIPO + " TEXT," +
            CDCONDPGTO + " INTEGER," +
            IDCFOPINTERNA + " TEXT," +
            IDCFOPEXTERNA + " TEXT," +
            DATA_INSERCAO + " DATE," +
            NOME_USER_INSERT + " TEXT," +
            DATA_ATUALIZACAO + " DATE," +
            "FOREIGN KEY(" + CDCONDPGTO + ") REFERENCES " + CondicaoPgto.TABELA + "(" + CondicaoPgto.CODIGO + ")" +
            ");";

    /**
     * Shared by every accessor. findById reassigns this field, so a map obtained earlier from
     * getAsContentValues keeps pointing at the old values and does not see the loaded row.
     */
    private ContentValues values = null;

    public TipoPedido() {
        values = new ContentValues();
    }

    /**
     * Audit stamp before an insert: DTINSERT gets milliseconds since the epoch, and NMUSERINSERT
     * gets the mnVendedorLogado system property (null if unset).
     */
    public void getUserInsert() {
        values.put(DATA_INSERCAO, new Date().getTime());
        values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }

    /**
     * Sets DTUPDATE and rewrites NMUSERINSERT, as this table's schema has no separate column for
     * the updating user.
     */
    public void getUserUpdate() {
        values.put(DATA_ATUALIZACAO, new Date().getTime());
        values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }

    public ContentValues getAsContentValues() {
        return values;
    }

    /**
     * Requires CDTIPOPEDIDO to be present. A missing key yields null from getAsInteger, and
     * unboxing it throws NullPointerException. Every int getter in this class behaves the same
     * way.
     */
    public int getCodigo() {
        return values.getAsInteger(CODIGO);
    }

    public void setCodigo(int codigo) {
        this.values.put(CODIGO, codigo);
    }

    public int getFgmovestoque() {
        return values.getAsInteger(FGMOVESTOQUE);
    }

    public void setFgmovestoque(int fgmovestoque) {
        this.values.put(FGMOVESTOQUE, fgmovestoque);
    }

    /**
     * String getters return null for a missing key instead of throwing, unlike the int getters.
     */
    public String getNome() {
        return values.getAsString(NOME);
    }

    public void setNome(String nome) {
        this.values.put(NOME, nome);
    }

    public int getFgcontarec() {
        return values.getAsInteger(FGCONTAREC);
    }

    public void setFgcontarec(int fgcontarec) {
        this.values.put(FGCONTAREC, fgcontarec);
    }

    public int getFggerafaturamento() {
        return values.getAsInteger(FGGERAFATURAMENTO);
    }

    public void setFggerafaturamento(int fggerafaturamento) {
        this.values.put(FGGERAFATURAMENTO, fggerafaturamento);
    }

    public int getFgtipovenda() {
        return values.getAsInteger(FGTIPOVENDA);
    }

    public void setFgtipovenda(int fgtipovenda) {
        this.values.put(FGTIPOVENDA, fgtipovenda);
    }

    public int getFgpadrao() {
        return values.getAsInteger(FGPADRAO);
    }

    public void setFgpadrao(int fgpadrao) {
        this.values.put(FGPADRAO, fgpadrao);
    }

    public int getFghabilitado() {
        return values.getAsInteger(FGHABILITADO);
    }

    public void setFghabilitado(int fghabilitado) {
        this.values.put(FGHABILITADO, fghabilitado);
    }

    public int getFgusarateio() {
        return values.getAsInteger(FGUSARATEIO);
    }

    public void setFgusarateio(int fgusarateio) {
        this.values.put(FGUSARATEIO, fgusarateio);
    }

    public String getIdtipo() {
        return values.getAsString(IDTIPO);
    }

    public void setIdtipo(String idtipo) {
        this.values.put(IDTIPO, idtipo);
    }

    public int getCdcondpgto() {
        return values.getAsInteger(CDCONDPGTO);
    }

    public void setCdcondpgto(int cdcondpgto) {
        this.values.put(CDCONDPGTO, cdcondpgto);
    }

    public String getIdcfopinterna() {
        return values.getAsString(IDCFOPINTERNA);
    }

    public void setIdcfopinterna(String idcfopinterna) {
        this.values.put(IDCFOPINTERNA, idcfopinterna);
    }

    public String getIdcfopexterna() {
        return values.getAsString(IDCFOPEXTERNA);
    }

    public void setIdcfopexterna(String idcfopexterna) {
        this.values.put(IDCFOPEXTERNA, idcfopexterna);
    }

    /**
     * Loads the row whose CDTIPOPEDIDO equals the argument, replacing every current value. When it
     * returns false the map is empty, so int getters such as getCodigo throw until values are set
     * again. The same holds for getFgpadrao and the other flag getters.
     */
    public boolean findById(int cdtipopedido) {
        values = Utils.findEntity(TipoPedido.TABELA, TipoPedido.CODIGO, cdtipopedido);
        return values.size() > 0;
    }
}
