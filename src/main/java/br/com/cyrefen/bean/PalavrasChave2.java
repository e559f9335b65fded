/*
 * Declares the SQLite table for keywords, with a name, an enabled flag and a selected flag.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

public class PalavrasChave2 {
	
	public static String TABELA = "TTPALAVRASCHAVE2";

	public static String CDPALAVRACHAVE = "CDPALAVRACHAVE";
	public static String NMPALAVRACHAVE = "NMPALAVRACHAVE";
	public static String FGHABILITADO = "FGHABILITADO";
	public static String FGSELECIONADO = "FGSELECIONADO"; 

	/**
	 * FGSELECIONADO defaults to 0 when an insert omits it. FGHABILITADO has no default.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS "
			+ TABELA + " (" + CDPALAVRACHAVE
			+ " INTEGER PRIMARY KEY NOT NULL, " + NMPALAVRACHAVE + " TEXT, "
			+ FGHABILITADO + " INTEGER, " + FGSELECIONADO + " INTEGER DEFAULT 0);";

	private ContentValues values = null;

}
