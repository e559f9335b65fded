/*
 * Maps the activity-branch table (code and name) and loads one row into a ContentValues map
 * through findById.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

public class RamoAtividade {
	
	public static String TABELA = "TTRAMOATIVIDADE";
	public static String CD = "CDRAMOATIVIDADE";
	public static String NMRAMO = "NMRAMO";	
	
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA +" ("
											   + CD + " INTEGER PRIMARY KEY NOT NULL,"											   
											   + NMRAMO + " TEXT"
											   + ");";
	
	private ContentValues values = null;
	
	
	public RamoAtividade(){
		values = new ContentValues();
	}	
	
	public ContentValues getAsContentValues() {
		return values;
	}
		
	public int getCd(){
		return values.getAsInteger(CD);
	}
	
	/**
	 * Returns the same CDRAMOATIVIDADE value as getCd, as a String converted by ContentValues;
	 * null if the key is absent.
	 */
	public String getIdDesc(){
		return values.getAsString(CD);
	}
	
	/**
	 * Replaces the map with the row Utils.findEntity returns and reports whether it has any entry.
	 */
	public boolean findById(int cdRamoAtividade){
		values = Utils.findEntity(TABELA, CD, cdRamoAtividade);
		return values.size()> 0;
	}
}
