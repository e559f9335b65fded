/*
 * Maps one NFe order line item to a row of TTNFEPRODUTO, keeping every column in one ContentValues
 * keyed by the column-name constants. Setters put values into that map, getters read them back,
 * and getAsContentValues hands the same map to whatever performs the insert or update. The static
 * DDL strings create the table and a before-insert trigger that rejects a product whose order row
 * is not already in NFePedido. findAllByCdnfepedido loads all rows for one order through Utils and
 * wraps each one in a new instance.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NFeProduto {

    /**
     * The column and table names are public but not final. CRIAR_TABELA and the trigger text are
     * built once, when the class initializes. Reassigning a name later changes the map keys the
     * accessors use but not the schema already built.
     */
    public static String TABELA = "TTNFEPRODUTO";

    public static String NOME_USER_INSERT = "NMUSERINSERT";

    public static String DATA_INSERCAO = "DTINSERT";

    public static String DATA_ATUALIZACAO = "DTUPDATE";

    public static String CDNFEPRODUTO = "CDNFEPRODUTO";

    public static String CDNFEPEDIDO = "CDNFEPEDIDO";

    public static String IDDETCPROD = "IDDETCPROD";

    public static String NRDETNITEM = "NRDETNITEM";

    public static String IDDETCFOP = "IDDETCFOP";

    public static String IDDETICMSSN101CSOSN = "IDDETICMSSN101CSOSN";

    public static String IDDETICMS00CST = "IDDETICMS00CST";

    public static String NMDETPRODXPROD = "NMDETPRODXPROD";

    public static String IDDETPRODUCOM = "IDDETPRODUCOM";

    public static String QTDETPRODQCOM = "QTDETPRODQCOM";

    public static String MNDETPRODVUNCOM = "MNDETPRODVUNCOM";

    public static String MNDETPRODVPROD = "MNDETPRODVPROD";

    /**
     * SQLite gives NUMERIC(18,8) and NUMERIC(12,4) numeric affinity without enforcing the
     * precision. The DATE columns receive the epoch-millisecond longs written by getUserInsert and
     * getUserUpdate. The FOREIGN KEY clause only acts when foreign keys are enabled on the
     * connection, while the trigger below checks inserts either way.
     */
    public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + NFeProduto.TABELA + " ("
            + NFeProduto.CDNFEPRODUTO 			+ " INTEGER PRIMARY KEY NOT NULL,"
            + NFeProduto.CDNFEPEDIDO 			+ " INTEGER,"
            + NFeProduto.NMDETPRODXPROD			+ " TEXT,"
            + NFeProduto.IDDETCPROD				+ " TEXT,"
            + NFeProduto.NRDETNITEM				+ " INTEGER,"
            + NFeProduto.IDDETCFOP 				+ " TEXT,"
            + NFeProduto.IDDETICMSSN101CSOSN	+ " TEXT,"
            + NFeProduto.IDDETICMS00CST			+ " TEXT,"
            + NFeProduto.IDDETPRODUCOM			+ " TEXT,"
            + NFeProduto.QTDETPRODQCOM			+ " NUMERIC(18,8),"
            + NFeProduto.MNDETPRODVUNCOM        + " NUMERIC(12,4),"
            + NFeProduto.MNDETPRODVPROD         + " NUMERIC(12,4),"
            + NFeProduto.DATA_INSERCAO            + " DATE,"
            + NFeProduto.NOME_USER_INSERT         + " TEXT,"
            + NFeProduto.DATA_ATUALIZACAO         + " DATE,"
            + "FOREIGN KEY(" + NFeProduto.CDNFEPEDIDO + ") REFERENCES " + NFePedido.TABELA + "(" + NFePedido.CDNFEPEDIDO + ")"
            + ");";

    /**
     * Before each insert, looks up NFePedido rows matching NEW.CDNFEPEDIDO and aborts when the
     * subquery gives NULL. For example, a product with CDNFEPEDIDO 7 and no order 7 fails. A NULL
     * CDNFEPEDIDO also fails, because NULL = NULL matches no row. Updates are not checked.
     */
    public static final String TRIGGER_CDNFEPEDIDO_FK =
            "CREATE TRIGGER IF NOT EXISTS " + NFeProduto.TABELA + "_" + NFeProduto.CDNFEPEDIDO + "_FK BEFORE INSERT ON " + NFeProduto.TABELA + " "
                    + "BEGIN "
                    + "SELECT CASE WHEN ((SELECT " + NFePedido.TABELA + "." + NFePedido.CDNFEPEDIDO +  " FROM " + NFePedido.TABELA + " WHERE " + NFePedido.TABELA +  "." + NFePedido.CDNFEPEDIDO + " = NEW." + NFeProduto.CDNFEPEDIDO + ") IS NULL) "
                    + "THEN RAISE(ABORT, 'Chave estrangeira " + NFePedido.CDNFEPEDIDO + " foi violada') "
                    + "END; "
                    + "END;";

    /**
     * Single backing store for all columns. setContentValues replaces it wholesale, so a loaded
     * instance holds only the columns the query returned.
     */
    private ContentValues values = null;

    public NFeProduto() {
        super();
        this.values = new ContentValues();
    }

    public ContentValues getAsContentValues() {
        return this.values;
    }

    /**
     * Stamps DTINSERT with the current epoch milliseconds and NMUSERINSERT with the
     * mnVendedorLogado system property, which is null when that property is unset.
     */
    public void getUserInsert() {
        this.values.put(NFeProduto.DATA_INSERCAO, 		 new Date().getTime());
        this.values.put(NFeProduto.NOME_USER_INSERT, 	 System.getProperty("mnVendedorLogado"));
    }

    /**
     * Stamps DTUPDATE the same way and overwrites NMUSERINSERT with the current property value,
     * leaving DTINSERT as it was.
     */
    public void getUserUpdate() {
        this.values.put(NFeProduto.DATA_ATUALIZACAO,  	 new Date().getTime());
        this.values.put(NFeProduto.NOME_USER_INSERT,	 System.getProperty("mnVendedorLogado"));
    }

    /**
     * getAsInteger returns null for an absent or unconvertible column, and unboxing null to int
     * throws NullPointerException. So this getter, like every int and double getter here, needs
     * its column set or loaded first.
     */
    public int getCdnfeproduto() {
        return this.values.getAsInteger(NFeProduto.CDNFEPRODUTO);
    }

    public void setCdnfeproduto(int cdnfeproduto) {
        this.values.put(NFeProduto.CDNFEPRODUTO, cdnfeproduto);
    }

    public int getCdnfepedido() {
        return this.values.getAsInteger(NFeProduto.CDNFEPEDIDO);
    }

    public void setCdnfepedido(int cdnfepedido) {
        this.values.put(NFeProduto.CDNFEPEDIDO, cdnfepedido);
    }

    public String getIddetcprod() {
        return this.values.getAsString(NFeProduto.IDDETCPROD);
    }

    public void setIddetcprod(String iddetcprod) {
        this.values.put(NFeProduto.IDDETCPROD, iddetcprod);
    }

    public int getNrdetnitem() {
        return this.values.getAsInteger(NFeProduto.NRDETNITEM);
    }

    public void setNrdetnitem(int nrdetnitem) {
        this.values.put(NFeProduto.NRDETNITEM, nrdetnitem);
    }

    public String getIddetcfop() {
        return this.values.getAsString(NFeProduto.IDDETCFOP);
    }

    public void setIddetcfop(String iddetcfop) {
        this.values.put(NFeProduto.IDDETCFOP, iddetcfop);
    }

    public String getIddeticmssn101csosn() {
        return this.values.getAsString(NFeProduto.IDDETICMSSN101CSOSN);
    }

    public void setIddeticmssn101csosn(String iddeticmssn101csosn) {
        this.values.put(NFeProduto.IDDETICMSSN101CSOSN, iddeticmssn101csosn);
    }

    public String getIddeticms00cst() {
        return this.values.getAsString(NFeProduto.IDDETICMS00CST);
    }

    public void setIddeticms00cst(String iddeticms00cst) {
        this.values.put(NFeProduto.IDDETICMS00CST, iddeticms00cst);
    }

    public String getNmdetprodxprod() {
        return this.values.getAsString(NFeProduto.NMDETPRODXPROD);
    }

    public void setNmdetprodxprod(String nmdetprodxprod) {
        this.values.put(NFeProduto.NMDETPRODXPROD, nmdetprodxprod);
    }

    public String getIddetproducom() {
        return this.values.getAsString(NFeProduto.IDDETPRODUCOM);
    }

    public void setIddetproducom(String iddetproducom) {
        this.values.put(NFeProduto.IDDETPRODUCOM, iddetproducom);
    }

    public double getQtdetprodqcom() {
        return this.values.getAsDouble(NFeProduto.QTDETPRODQCOM);
    }

    public void setQtdetprodqcom(double qtdetprodqcom) {
        this.values.put(NFeProduto.QTDETPRODQCOM, qtdetprodqcom);
    }

    public double getMndetprodvuncom() {
        return this.values.getAsDouble(NFeProduto.MNDETPRODVUNCOM);
    }

    public void setMndetprodvuncom(double mndetprodvuncom) {
        this.values.put(NFeProduto.MNDETPRODVUNCOM, mndetprodvuncom);
    }

    public double getMndetprodvprod() {
        return this.values.getAsDouble(NFeProduto.MNDETPRODVPROD);
    }

    public void setMndetprodvprod(double mndetprodvprod) {
        this.values.put(NFeProduto.MNDETPRODVPROD, mndetprodvprod);
    }

    /**
     * Adopts the given map by reference. Later setter calls write into the very map the query
     * returned.
     */
    private void setContentValues(ContentValues contentValues) {
        this.values = contentValues;
    }

    /**
     * Neither reads nor changes this instance's own values. Each ContentValues from
     * Utils.findAllEntity becomes a fresh NFeProduto in the same order, and an empty result gives
     * an empty list.
     */
    public ArrayList<NFeProduto> findAllByCdnfepedido(int cdnfepedido) {
        List<ContentValues> findAllEntity = Utils.findAllEntity(
                NFeProduto.TABELA,
                NFeProduto.CDNFEPEDIDO, cdnfepedido
        );

        ArrayList<NFeProduto> nfeprodutos = new ArrayList<>();
        NFeProduto nfeproduto;
        for (ContentValues cv : findAllEntity) {
            nfeproduto = new NFeProduto();
            nfeproduto.setContentValues(cv);
            nfeprodutos.add(nfeproduto);
        }

        return nfeprodutos;
    }
}
