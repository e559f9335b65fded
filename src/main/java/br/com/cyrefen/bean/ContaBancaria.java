/*
 * Represents one row of TTCONTASBANCARIAS as a ContentValues map keyed by the column-name
 * constants, which also build the schema in CRIAR_TABELA. Setters write straight into that map,
 * and getAsContentValues hands the same map out to be passed to database calls elsewhere.
 * getContaBancarias reads every active row into fresh instances. The two find methods instead
 * replace this instance's map with a single row looked up through Utils.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;

import java.util.ArrayList;
import java.util.Date;

public class ContaBancaria {
	private static final String TAG = "ContaBancaria";
	
	public static String TABELA = "TTCONTASBANCARIAS";
	public static String CDCONTABANCARIA = "CDCONTABANCARIA";
	public static String FGATIVO = "FGATIVO";
	public static String CD = "CD";
	public static String CDERP = "CDERP";
	public static String CDEMPRESA = "CDEMPRESA";
	public static String IDCODBANCO = "IDCODBANCO";
	public static String NMBANCO = "NMBANCO";
	public static String IDAGENCIA = "IDAGENCIA";
	public static String IDDIGAGENCIA = "IDDIGAGENCIA";
	public static String IDCONTA = "IDCONTA";
	public static String IDDIGCONTA = "IDDIGCONTA";
	public static String NRNOSSONUMERO = "NRNOSSONUMERO";
	public static String DATA_ATUALIZACAO = "DTUPDATE";

	/**
	 * Date columns are declared DATE, but the code writes millisecond longs from Date.getTime(),
	 * which SQLite keeps as integers. FGATIVO defaults to 1, the value getContaBancarias filters
	 * on, so rows inserted without it count as active.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS "
			+ TABELA + " (" 
			+ CDCONTABANCARIA	+ " INTEGER PRIMARY KEY NOT NULL," 
			+ FGATIVO			+ " INTEGER DEFAULT 1," 
			+ CD				+ " INTEGER," 
			+ CDERP				+ " INTEGER," 
			+ CDEMPRESA			+ " INTEGER," 
			+ IDCODBANCO		+ " TEXT," 
			+ NMBANCO			+ " TEXT," 
			+ IDAGENCIA			+ " TEXT," 
			+ IDDIGAGENCIA		+ " TEXT," 
			+ IDCONTA			+ " TEXT," 
			+ IDDIGCONTA		+ " TEXT," 
			+ NRNOSSONUMERO		+ " INTEGER," 
			+ DATA_ATUALIZACAO	+ " DATE"
			+ ");";

	/**
	 * Holds every field. The find methods replace it wholesale, so any value set before a lookup
	 * is discarded.
	 */
	private ContentValues values = null;
	
	/**
	 * Every new instance starts with an update timestamp, including those built row by row in
	 * getContaBancarias.
	 */
	public ContaBancaria() {
		values = new ContentValues();
		setDtUpdate();
	}
	
	public void setDtUpdate(){
		// Stores the current time as epoch milliseconds under the update-date column name taken
		// from Boleto.
		values.put(Boleto.DATA_ATUALIZACAO, new Date().getTime());
	}

	/**
	 * Returns the map field itself, so changes the caller makes show up in this object's getters.
	 */
	public ContentValues getAsContentValues(){
		return values;
	}
	
	/**
	 * getAsInteger yields null for a missing key, and unboxing that to int throws
	 * NullPointerException. The column must therefore be set or loaded first; the other int
	 * getters share this rule.
	 */
	public int getCdcontabancaria(){
		return values.getAsInteger(CDCONTABANCARIA);
	}
	
	public void setCdcontabancaria(int cdcontabancaria){
		values.put(CDCONTABANCARIA, cdcontabancaria);
	}
	
	public int getFgativo(){
		return values.getAsInteger(FGATIVO);
	}
	
	public void setFgativo(int fgativo){
		values.put(FGATIVO, fgativo);
	}
	
	public int getCd(){
		return values.getAsInteger(CD);
	}
	
	public void setCd(int cd){
		values.put(CD, cd);
	}
	
	public int getCderp(){
		return values.getAsInteger(CDERP);
	}
	
	public void setCderp(int cderp){
		values.put(CDERP, cderp);
	}
	
	public int getCdempresa(){
		return values.getAsInteger(CDEMPRESA);
	}
	
	public void setCdempresa(int cdempresa){
		values.put(CDEMPRESA, cdempresa);
	}
	
	public String getIdcodbanco(){
		return values.getAsString(IDCODBANCO);
	}
	
	public void setIdcodbanco(String idcodbanco){
		values.put(IDCODBANCO, idcodbanco);
	}
	
	public String getNmbanco(){
		return values.getAsString(NMBANCO);
	}
	
	public void setNmbanco(String nmbanco){
		values.put(NMBANCO, nmbanco);
	}
	
	public String getIdagencia(){
		return values.getAsString(IDAGENCIA);
	}
	
	public void setIdagencia(String idagencia){
		values.put(IDAGENCIA, idagencia);
	}
	
	public String getIddigagencia(){
		return values.getAsString(IDDIGAGENCIA);
	}
	
	public void setIddigagencia(String iddigagencia){
		values.put(IDDIGAGENCIA, iddigagencia);
	}
	
	public String getIdconta(){
		return values.getAsString(IDCONTA);
	}
	
	public void setIdconta(String idconta){
		values.put(IDCONTA, idconta);
	}
	
	public String getIddigconta(){
		return values.getAsString(IDDIGCONTA);
	}
	
	public void setIddigconta(String iddigconta){
		values.put(IDDIGCONTA, iddigconta);
	}
	
	public int getNrnossonumero(){
		return values.getAsInteger(NRNOSSONUMERO);
	}
	
	public void setNrnossonumero(int nrnossonumero){
		values.put(NRNOSSONUMERO, nrnossonumero);
	}
	
	/**
	 * Ignores this object's own values and queries every row with FGATIVO=1, building one new
	 * ContaBancaria per row. Any failure is logged and swallowed, so the caller gets whatever rows
	 * were read before the error, possibly an empty list.
	 */
	public ArrayList<ContaBancaria> getContaBancarias(){
		ArrayList<ContaBancaria> lstContaBancaria = new ArrayList<ContaBancaria>();
		ContaBancaria contaBancaria;
		
		EntityManager em = null;
		Cursor cursor = null;
		
		try {
			em = new EntityManager(DataBaseManager.getDb());
			// The cursor indexes used below follow this projection order, 0 for CD through 11 for
			// FGATIVO. Reordering the array means changing every getInt and getString index to
			// match.
			cursor = em.getCursor(TABELA, 
					new String[] { 		CD,
										CDERP,
										CDEMPRESA,
										IDCODBANCO,
										NMBANCO,
										IDAGENCIA,
										IDDIGAGENCIA,
										IDCONTA,
										IDDIGCONTA,
										NRNOSSONUMERO,
										DATA_ATUALIZACAO,
										FGATIVO
									} 
					,FGATIVO+"=1");
			// The count check is needed because the do-while body reads the current row before
			// moveToNext is ever tested. On an empty cursor that read would fail.
			if(cursor.getCount() != 0) {				
				cursor.moveToFirst();
				do {
					contaBancaria = new ContaBancaria();
					
					contaBancaria.setCd(cursor.getInt(0));
					contaBancaria.setCderp(cursor.getInt(1));
					contaBancaria.setCdempresa(cursor.getInt(2));
					contaBancaria.setIdcodbanco(cursor.getString(3));
					contaBancaria.setNmbanco(cursor.getString(4));
					contaBancaria.setIdagencia(cursor.getString(5));
					contaBancaria.setIddigagencia(cursor.getString(6));
					contaBancaria.setIdconta(cursor.getString(7));
					contaBancaria.setIddigconta(cursor.getString(8));
					contaBancaria.setNrnossonumero(cursor.getInt(9));
					// No setter exists for the update date, so the stored long is written into the
					// map directly.
					contaBancaria.values.put(DATA_ATUALIZACAO, cursor.getLong(10));
					contaBancaria.setFgativo(cursor.getInt(11));
					
					lstContaBancaria.add(contaBancaria);
				} while (cursor.moveToNext());
			}
		} catch (Throwable tr) {
			Log.e(TAG, tr.getMessage(), tr);
		} finally {
			// Runs on success and failure alike, so the cursor is handed back even when reading a
			// row threw.
			DataBaseManager.getDb().closeCursor(cursor);
		}
		return lstContaBancaria;
	}
	/**
	 * Replaces this instance's whole map with the row whose primary key matches and reports
	 * whether any column came back. A false result leaves the object holding an empty map rather
	 * than its earlier values.
	 */
	public boolean findContaBancariaBycdcontabancaria(int cdcontabancaria){
		values = Utils.findEntity(ContaBancaria.TABELA, ContaBancaria.CDCONTABANCARIA, cdcontabancaria);
		return values.size() > 0;
	}
	/**
	 * Same replace-and-report lookup, matched on CDERP instead of the primary key.
	 */
	public boolean findContaBancariaBycderp(int cderp){
		values = Utils.findEntity(ContaBancaria.TABELA, ContaBancaria.CDERP , cderp);
		return values.size() > 0;
	}
}
