/*
 * Holds one printer row of the ADIMPRESSORA table in a ContentValues map. Each getter and setter
 * reads or writes one column by its constant name, and getAsContentValues passes that same map to
 * SQLite insert and update calls. The find methods and list fill or build the map through Utils,
 * while CRIAR_TABELA gives the schema these column names must match.
 */
package br.com.cyrefen.printer;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImpressorasBean {
	
	public static String TABELA = "ADIMPRESSORA";
	public static String CODIGO = "CDIMPRESSORA";
	public static String FGPADRAO = "FGPADRAO";
	/**
	 * Values for FGPADRAO: 1 marks the default printer and 2 any other. findImpressoraDefault
	 * looks only for 1, so a row whose flag was never set is not found as the default.
	 */
	public static int FGPADRAO_SIM = 1;
	public static int FGPADRAO_NAO = 2;
	public static String IDMACADDRESS = "IDMACADDRESS";
	public static String NMDISPOSITIVO = "NMDISPOSITIVO";
	/**
	 * The deprecated columns are still created by CRIAR_TABELA and are still reachable through
	 * their getters and setters.
	 */
	@Deprecated
	public static String NRDRIVER = "NRDRIVER";
	@Deprecated
	public static String NMARQLAYOUT = "NMARQLAYOUT";
	public static String NMARQLOGO = "NMARQLOGO";
	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";
	
	/**
	 * The bean's only state. getAsContentValues returns this same object, so later changes to it
	 * show up in the bean.
	 */
	private ContentValues values;
	
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " ("
			+ CODIGO + " INTEGER PRIMARY KEY NOT NULL, "
			+ FGPADRAO + " INTEGER, "
			+ IDMACADDRESS + " TEXT, "
			+ NMDISPOSITIVO + " TEXT,"
			+ NRDRIVER + " INTEGER,"
			+ NMARQLAYOUT + " TEXT,"
			+ NMARQLOGO + " TEXT,"
			+ DATA_INSERCAO + " DATE,"
			+ NOME_USER_INSERT + " TEXT,"
			+ DATA_ATUALIZACAO + " DATE);";

	public ImpressorasBean() {
		values = new ContentValues();
	}
	
	/**
	 * Stamps the time of insertion as epoch milliseconds and the user name read from the system
	 * property mnVendedorLogado, which is null if that property was never set.
	 */
	public void getUserInsert(){
		values.put(DATA_INSERCAO, new Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}
	
	public void getUserUpdate(){
		values.put(DATA_ATUALIZACAO, new Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}
	
	public ContentValues getAsContentValues(){
		return values;
	}

	/**
	 * The column must be set first: getAsInteger gives null for a missing key, and unboxing that
	 * null into an int throws NullPointerException.
	 */
	public int getCodigo() {
		return values.getAsInteger(CODIGO);
	}

	public void setCodigo(int cdimpressora) {
		values.put(CODIGO, cdimpressora);
	}

	public int getFgpadrao() {
		return values.getAsInteger(FGPADRAO);
	}

	public void setFgpadrao(int fgdefault) {
		values.put(FGPADRAO, fgdefault);
	}

	public String getIdmacaddress() {
		return values.getAsString(IDMACADDRESS);
	}

	public void setIdmacaddress(String idmacaddress) {
		values.put(IDMACADDRESS, idmacaddress);
	}

	public String getNmdispositivo() {
		return values.getAsString(NMDISPOSITIVO);
	}

	public void setNmdispositivo(String nmdispositivo) {
		values.put(NMDISPOSITIVO, nmdispositivo);
	}

	public int getNrdriver() {
		return values.getAsInteger(NRDRIVER);
	}

	public void setNrdriver(int nrdriver) {
		values.put(NRDRIVER, nrdriver);
	}

	public String getNmarqlayout() {
		return values.getAsString(NMARQLAYOUT);
	}

	public void setNmarqlayout(String nmarqlayout) {
		values.put(NMARQLAYOUT, nmarqlayout);
	}

	public String getNmarqlogo() {
		return values.getAsString(NMARQLOGO);
	}

	public void setNmarqlogo(String nmarqlogo) {
		values.put(NMARQLOGO, nmarqlogo);
	}
	
	private void setContentValues(ContentValues values) {
		this.values = values;
	}
	
	/**
	 * Replaces the whole map with the lookup result and discards any values set before. Returns
	 * true when the lookup produced at least one column.
	 */
	public boolean findImpressoraByCdimpressora(int cdimpressora) {
		values = Utils.findEntity(TABELA, CODIGO, cdimpressora);
		return (values.size() > 0);
	}
	
	public boolean findImpressoraDefault() {
		values = Utils.findEntity(TABELA, FGPADRAO, FGPADRAO_SIM);
		return (values.size() > 0);
	}
	
	/**
	 * Leaves this bean's own values untouched. Each row returned by Utils.list gets a fresh bean
	 * that wraps that row's map, in the order Utils returns them.
	 */
	public ArrayList<ImpressorasBean> list() {
		List<ContentValues> contentValuesList = Utils.list(TABELA);
		ArrayList<ImpressorasBean> arrayList = new ArrayList<ImpressorasBean>();
		for (ContentValues cV : contentValuesList) {
			ImpressorasBean impressorasBean = new ImpressorasBean();
			impressorasBean.setContentValues(cV);
			arrayList.add(impressorasBean);
		}
		return arrayList;
	}

}
