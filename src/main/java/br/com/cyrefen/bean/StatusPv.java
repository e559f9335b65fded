/*
 * Carries one sales order status record as an Android ContentValues map keyed by the column-name
 * constants, together with the SQL that creates its SQLite table. Each setter puts a value under
 * its column name, and each getter reads it back through the matching typed ContentValues accessor
 * (integer, long, double or string). A record built this way is passed on as a whole through
 * getAsContentValues. This class defines no audit stamping, triggers or indexes.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

/**
 * Status Pedido de Venda
 */
public class StatusPv {

	/**
	 * Static but not final, so any code may reassign these names. CRIAR_TABELA takes their values
	 * when the class initialises and does not follow later changes.
	 */
	public static String TABELA = "TTSTATUSPV";
	public static String CDORCAMENTO = "CDORCAMENTO";
	public static String CDEMPRESA = "CDEMPRESA";
	public static String CDCOMPANHIA = "CDCOMPANHIA";
	public static String CDTIPO = "CDTIPO";
	public static String CDTRANSPORTADORA = "CDTRANSPORTADORA";
	public static String CDVEND = "CDVEND";
	public static String CDVENDREF = "CDVENDREF";
	public static String CDVEND2 = "CDVEND2";
	public static String IDPEDMANUAL = "IDPEDMANUAL";
	public static String IDPEDVDPREF = "IDPEDVDPREF";
	public static String IDCOMPANHIA = "IDCOMPANHIA";
	public static String IDFANTASIA = "IDFANTASIA";
	public static String NMRAZAO = "NMRAZAO";
	public static String IDDOC = "IDDOC";
	/**
	 * DTEMISSAO and DTPROCESSADO are declared NUMBER and accessed as long, so they hold whole
	 * numbers rather than date text.
	 */
	public static String DTEMISSAO = "DTEMISSAO";
	public static String VLTOTAL = "VLTOTAL";
	public static String IDTRANSPORTADORA = "IDTRANSPORTADORA";
	public static String NMTRANSPORTADORA = "NMTRANSPORTADORA";
	public static String IDTIPOORC = "IDTIPOORC";
	public static String NMTIPOORC = "NMTIPOORC";
	public static String IDVEND = "IDVEND";
	public static String NMVEND = "NMVEND";
	public static String IDVENDREF = "IDVENDREF";
	public static String NMVENDREF = "NMVENDREF";
	public static String IDVEND2 = "IDVEND2";
	public static String NMVEND2 = "NMVEND2";
	public static String QTVOLUME = "QTVOLUME";
	public static String VLPESOBRUTO = "VLPESOBRUTO";
	public static String DTPROCESSADO = "DTPROCESSADO";
	public static String FGROMANEIO = "FGROMANEIO";
	public static String FGEXPEDICAO = "FGEXPEDICAO";
	
	
	/**
	 * Every column is nullable and none is a primary key, so inserting the same order twice stores
	 * two rows. NUMBER is not a built-in SQLite type name; by SQLite's affinity rules, those
	 * columns get NUMERIC affinity.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " (" +
            CDORCAMENTO + " INTEGER," +
            CDEMPRESA + " INTEGER," +
            CDCOMPANHIA + " INTEGER," +
            CDTIPO + " INTEGER," +
            CDTRANSPORTADORA + " INTEGER," +
            CDVEND + " INTEGER," +
            CDVENDREF + " INTEGER," +
            CDVEND2 + " INTEGER," +
            IDPEDMANUAL + " TEXT," +
            IDPEDVDPREF + " TEXT," +
            IDCOMPANHIA + " TEXT," +
            IDFANTASIA + " TEXT," +
            NMRAZAO + " TEXT," +
            IDDOC + " TEXT," +
            DTEMISSAO + " NUMBER," +
            VLTOTAL + " NUMBER," +
            IDTRANSPORTADORA + " TEXT," +
            NMTRANSPORTADORA + " TEXT," +
            IDTIPOORC + " TEXT," +
            NMTIPOORC + " TEXT," +
            IDVEND + " TEXT," +
            NMVEND + " TEXT," +
            IDVENDREF + " TEXT," +
            NMVENDREF + " TEXT," +
            IDVEND2 + " TEXT," +
            NMVEND2 + " TEXT," +
            QTVOLUME + " NUMBER," +
            VLPESOBRUTO + " NUMBER," +
            DTPROCESSADO + " NUMBER," +
            FGROMANEIO + " INTEGER," +
            FGEXPEDICAO + " INTEGER" +
			");";
	
	/**
	 * Backing map for all columns. getAsContentValues returns this very object, not a copy, so
	 * edits made through either the bean or the map are seen by both.
	 */
	private ContentValues values = null;
	
	
	public StatusPv() {
		values = new ContentValues();
	}
	
	public ContentValues getAsContentValues() {
		return values;
	}
	
	/**
	 * Like every int, long and double getter here, this unboxes the ContentValues result. Reading
	 * a column that was never set or loaded therefore throws NullPointerException instead of
	 * returning 0.
	 */
	public int getCdorcamento(){
		return values.getAsInteger(CDORCAMENTO);
	}
	public void setCdorcamento(int cdorcamento){
		values.put(CDORCAMENTO, cdorcamento);
	}
	
	public int getCdempresa(){
		return values.getAsInteger(CDEMPRESA);
	}
	public void setCdempresa(int cdempresa){
		values.put(CDEMPRESA, cdempresa);
	}
	
	public int getCdcompanhia(){
		return values.getAsInteger(CDCOMPANHIA);
	}
	public void setCdcompanhia(int cdcompanhia){
		values.put(CDCOMPANHIA, cdcompanhia);
	}
	
	public int getCdtipo(){
		return values.getAsInteger(CDTIPO);
	}
	public void setCdtipo(int cdtipo){
		values.put(CDTIPO, cdtipo);
	}
	
	public int getCdtransportadora(){
		return values.getAsInteger(CDTRANSPORTADORA);
	}
	public void setCdtransportadora(int cdtransportadora){
		values.put(CDTRANSPORTADORA, cdtransportadora);
	}
	
	public int getCdvend(){
		return values.getAsInteger(CDVEND);
	}
	public void setCdvend(int cdvend){
		values.put(CDVEND, cdvend);
	}
	
	public int getCdvendref(){
		return values.getAsInteger(CDVENDREF);
	}
	public void setCdvendref(int cdvendref){
		values.put(CDVENDREF, cdvendref);
	}
	
	public int getCdvend2(){
		return values.getAsInteger(CDVEND2);
	}
	public void setCdvend2(int cdvend2){
		values.put(CDVEND2, cdvend2);
	}
	
	/**
	 * The String getters return null for an unset column instead of throwing, so callers must
	 * handle null themselves.
	 */
	public String getIdpedmanual(){
		return values.getAsString(IDPEDMANUAL);
	}
	public void setIdpedmanual(String idpedmanual){
		values.put(IDPEDMANUAL, idpedmanual);
	}
	
	public String getIdpedvdpref(){
		return values.getAsString(IDPEDVDPREF);
	}
	public void setIdpedvdpref(String idpedvdpref){
		values.put(IDPEDVDPREF, idpedvdpref);
	}
	
	public String getIdcompanhia(){
		return values.getAsString(IDCOMPANHIA);
	}
	public void setIdcompanhia(String idcompanhia){
		values.put(IDCOMPANHIA, idcompanhia);
	}
	
	public String getIdfantasia(){
		return values.getAsString(IDFANTASIA);
	}
	public void setIdfantasia(String idfantasia){
		values.put(IDFANTASIA, idfantasia);
	}
	
	
	public String getNmrazao(){
		return values.getAsString(NMRAZAO);
	}
	public void setNmrazao(String nmrazao){
		values.put(NMRAZAO, nmrazao);
	}
	
	public String getIddoc(){
		return values.getAsString(IDDOC);
	}
	public void setIddoc(String iddoc){
		values.put(IDDOC, iddoc);
	}
	
	public long getDtemissao(){
		return values.getAsLong(DTEMISSAO);
	}
	public void setDtemissao(long dtemissao){
		values.put(DTEMISSAO, dtemissao);
	}
	
	/**
	 * The total travels as a double, so decimal amounts carry binary rounding. For example, a
	 * total computed as 0.1 + 0.2 is stored as 0.30000000000000004.
	 */
	public double getVltotal(){
		return values.getAsDouble(VLTOTAL);
	}
	public void setVltotal(double vltotal){
		values.put(VLTOTAL, vltotal);
	}
	
	public String getIdtransportadora(){
		return values.getAsString(IDTRANSPORTADORA);
	}
	public void setIdtransportadora(String idtransportadora){
		values.put(IDTRANSPORTADORA, idtransportadora);
	}
	
	public String getNmtransportadora(){
		return values.getAsString(NMTRANSPORTADORA);
	}
	public void setNmtransportadora(String nmtransportadora){
		values.put(NMTRANSPORTADORA, nmtransportadora);
	}
	
	public String getIdtipoorc(){
		return values.getAsString(IDTIPOORC);
	}
	public void setIdtipoorc(String idtipoorc){
		values.put(IDTIPOORC, idtipoorc);
	}
	
	public String getNmtipoorc(){
		return values.getAsString(NMTIPOORC);
	}
	public void setNmtipoorc(String nmtipoorc){
		values.put(NMTIPOORC, nmtipoorc);
	}
	
	public String getIdvend(){
		return values.getAsString(IDVEND);
	}
	public void setIdvend(String idvend){
		values.put(IDVEND, idvend);
	}
	
	public String getNmvend(){
		return values.getAsString(NMVEND);
	}
	public void setNmvend(String nmvend){
		values.put(NMVEND, nmvend);
	}
	
	public String getIdvendref(){
		return values.getAsString(IDVENDREF);
	}
	public void setIdvendref(String idvendref){
		values.put(IDVENDREF, idvendref);
	}
	
	public String getNmvendref(){
		return values.getAsString(NMVENDREF);
	}
	public void setNmvendref(String nmvendref){
		values.put(NMVENDREF, nmvendref);
	}
	
	public String getIdvend2(){
		return values.getAsString(IDVEND2);
	}
	public void setIdvend2(String idvend2){
		values.put(IDVEND2, idvend2);
	}
	
	public String getNmvend2(){
		return values.getAsString(NMVEND2);
	}
	public void setNmvend2(String nmvend2){
		values.put(NMVEND2, nmvend2);
	}
	
	/**
	 * Volume is handled as a double in Java, so a whole count such as 3 is put into the map as
	 * 3.0.
	 */
	public double getQtvolume(){
		return values.getAsDouble(QTVOLUME);
	}
	public void setQtvolume(double qtvolume){
		values.put(QTVOLUME, qtvolume);
	}
	
	public double getVlpesobruto(){
		return values.getAsDouble(VLPESOBRUTO);
	}
	public void setVlpesobruto(double vlpesobruto){
		values.put(VLPESOBRUTO, vlpesobruto);
	}
	
	public long getDtprocessado(){
		return values.getAsLong(DTPROCESSADO);
	}
	public void setDtprocessado(long dtprocessado){
		values.put(DTPROCESSADO, dtprocessado);
	}
	
	/**
	 * The FG flags are plain ints. No allowed values are defined in this class, so the setters
	 * accept any int.
	 */
	public int getFgromaneio(){
		return values.getAsInteger(FGROMANEIO);
	}
	public void setFgromaneio(int fgromaneio){
		values.put(FGROMANEIO, fgromaneio);
	}
	
	public int getFgexpedicao(){
		return values.getAsInteger(FGEXPEDICAO);
	}
	public void setFgexpedicao(int fgexpedicao){
		// ContentValues.put replaces by key, so calling a setter again overwrites the earlier
		// value for that column rather than adding a second one.
		values.put(FGEXPEDICAO, fgexpedicao);
	}
	
	

}
