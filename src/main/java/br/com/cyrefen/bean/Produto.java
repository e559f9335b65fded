/*
 * Describes the product record, both as SQL for its SQLite table and as a bean that holds one
 * row's values. The static strings name the table and its columns, and the DDL constants below are
 * built from them when the class initializes. Create the table, its triggers and its indexes with
 * those statements. Each instance keeps a single ContentValues map. The setters fill it,
 * getUserInsert or getUserUpdate stamp it, and getAsContentValues hands the same map to whatever
 * code writes the row. findById swaps the map for a row looked up by CDPRODUTO.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.Date;

public class Produto {
	
	/**
	 * Column names shared by the DDL strings and the bean accessors. The SQL constants copy these
	 * values once, at class initialization, so assigning a field later changes the keys the
	 * accessors use but not the SQL.
	 */
	public static String TABELA = "TTPRODUTO";
	public static String CODIGO = "CDPRODUTO";
	public static String ATIVO = "FGATIVO";
	public static String ID = "IDPRODUTO";
	public static String NOME = "NMPRODUTO";
	public static String CDFABRICANTE = "CDFABRICANTE";
	public static String CDCLASSE = "CDCLASSE";
	public static String CDUNIDADE = "CDUNIDADE";
	public static String VLPESO = "VLPESO";
	public static String CDEMBALAGEM = "CDEMBALAGEM";
	public static String QTUNIDEMB = "QTUNIDEMB";
	public static String FGFRACIONADA = "FGFRACIONADA";
	public static String FGCOMISSAO = "FGCOMISSAO";
	public static String VLCOMISSAO = "VLCOMISSAO";
	public static String NRORDEMAPRESENTA = "NRORDEMAPRESENTA";
	public static String QTVOLUME = "QTVOLUME";
	public static String CDNCM = "CDNCM";
	public static String QTESTOQUE = "QTESTOQUE";
	public static String QTPENDENTE = "QTPENDENTE";
	public static String NMBARCODE = "NMBARCODE";
	public static String NMBARCODE2 = "NMBARCODE2";
	public static String QTVOLVENDA = "QTVOLVENDA";
	public static String DATA_INSERCAO = "DTINSERT";
	public static String NOME_USER_INSERT = "NMUSERINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";
	public static String MNCUSTO = "MNCUSTO";
	public static String VLMARGEM = "VLMARGEM";
	public static String QTMAXVENDA = "QTMAXVENDA";
	public static String VLDESCONTO = "VLDESCONTO";
	public static String DTATIVACAO = "DTATIVACAO";
	public static String FGATUALIZOU = "FGATUALIZOU";
	
	/**
	 * CDPRODUTO is the integer primary key. FGATUALIZOU and QTMAXVENDA default to 0 when an insert
	 * leaves them out. Both CDEMBALAGEM and CDUNIDADE reference the unit table's code. SQLite
	 * enforces these FOREIGN KEY clauses only while its foreign_keys setting is on; the triggers
	 * below check two of the five on insert either way.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA +" ("
											   + CODIGO + " INTEGER PRIMARY KEY NOT NULL,"
											   + ATIVO + " INTEGER,"
											   + ID + " TEXT,"
											   + NOME + " TEXT,"
											   + VLPESO + " NUMERIC(18,8),"
											   + QTUNIDEMB + " NUMERIC(18,8),"
											   + FGFRACIONADA + " INTEGER,"
											   + FGCOMISSAO + " INTEGER,"
											   + MNCUSTO + " NUMERIC(12,4),"
											   + VLMARGEM + " NUMERIC(18,8),"
											   + VLDESCONTO + " NUMERIC(18,8),"
											   + VLCOMISSAO + " NUMERIC(18,8),"
											   + QTVOLUME + " NUMERIC(18,8),"
											   + QTESTOQUE + " NUMERIC(18,8),"
											   + FGATUALIZOU + " INTEGER DEFAULT 0,"
											   + QTPENDENTE + " NUMERIC(18,8),"
											   + NRORDEMAPRESENTA + " INTEGER,"
											   + CDEMBALAGEM + " INTEGER,"
											   + CDUNIDADE + " INTEGER,"
											   + CDCLASSE + " INTEGER,"
											   + CDFABRICANTE + " INTEGER,"
											   + NMBARCODE + " TEXT,"
											   + NMBARCODE2 + " TEXT,"
											   + QTVOLVENDA + " NUMERIC(18,8),"
											   + DATA_INSERCAO + " DATE,"
											   + NOME_USER_INSERT + " TEXT,"
											   + DTATIVACAO + " DATE,"
											   + DATA_ATUALIZACAO + " DATE,"
											   + CDNCM + " INTEGER,"											   
											   + QTMAXVENDA + " INTEGER DEFAULT 0,"
											   + "FOREIGN KEY(" + CDEMBALAGEM + ") REFERENCES " +  Unidade.TABELA + "(" + Unidade.CODIGO + "),"
											   + "FOREIGN KEY(" + CDUNIDADE + ") REFERENCES " +  Unidade.TABELA + "(" + Unidade.CODIGO + "),"
											   + "FOREIGN KEY(" + CDCLASSE + ") REFERENCES " +  ProdutoClasse.TABELA + "(" + ProdutoClasse.CODIGO + "),"
											   + "FOREIGN KEY(" + CDFABRICANTE + ") REFERENCES " +  Fabricante.TABELA + "(" + Fabricante.CODIGO + "),"
											   + "FOREIGN KEY(" + CDNCM + ") REFERENCES " +  Ncm.TABELA + "(" + Ncm.CDNCM + ")"											   											   
											   + ");";

	/**
	 * Runs before each insert and aborts it when no unit row has the new CDUNIDADE. For example,
	 * inserting CDUNIDADE 7 with no unit 7 makes the subquery NULL and raises ABORT. A NULL
	 * CDUNIDADE also matches nothing, so it aborts too. Updates are not checked.
	 */
	public static final String TRIGGER_CDUNIDADE_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDUNIDADE_FK " + "BEFORE INSERT " + "ON " + TABELA + " "
														+ "BEGIN " + "SELECT CASE WHEN ((SELECT " + Unidade.TABELA
														+ "." + "CDUNIDADE FROM " + Unidade.TABELA + " "
														+ "WHERE " + Unidade.TABELA + "." + "CDUNIDADE = " + "NEW.CDUNIDADE) IS NULL) "
														+ "THEN RAISE(ABORT, 'Chave estrangeira CDUNIDADE foi violada') END; " + "END;";
	
	/**
	 * Same check as the unit trigger, against the class table's CDCLASSE. An insert with a missing
	 * or NULL class code is aborted.
	 */
	public static final String TRIGGER_CDCLASSE_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDCLASSE_FK " + "BEFORE INSERT ON " + TABELA + " "
															+ "BEGIN " + "SELECT CASE WHEN ((SELECT " + ProdutoClasse.TABELA
															+ "." + "CDCLASSE FROM " + ProdutoClasse.TABELA + " "
															+ "WHERE " + ProdutoClasse.TABELA + "." + "CDCLASSE = " + "NEW.CDCLASSE) IS NULL) "
															+ "THEN RAISE(ABORT, 'Chave estrangeira CDCLASSE foi violada') END; " + "END;";
	
	public static final String INDEX_UNIQUE = "CREATE UNIQUE INDEX IF NOT EXISTS " + TABELA + "_INDEX_UNIQUE ON " + TABELA + "(" + CODIGO + ");";
	/**
	 * Composite index led by IDPRODUTO, so lookups by IDPRODUTO, or by IDPRODUTO plus CDPRODUTO,
	 * can use it.
	 */
	public static final String INDEX_PRODUTO = "CREATE INDEX IF NOT EXISTS " + TABELA + "_INDEX ON " + TABELA + "(" + ID + ", " + CODIGO + ", " + NOME + ");";
	
	/**
	 * The only state of the bean: every getter reads this map and every setter writes it. findById
	 * replaces it outright, which drops any values set before.
	 */
	private ContentValues values = null;
	
	
	public Produto(){
		values = new ContentValues();
	}
	
	/**
	 * Stamps the current time in epoch milliseconds and the user taken from the JVM system
	 * property mnVendedorLogado. If that property is unset, null is stored.
	 */
	public void getUserInsert(){
		values.put(DATA_INSERCAO, new Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}
	
	/**
	 * Stamps DTUPDATE and writes the same NMUSERINSERT column that getUserInsert uses, replacing
	 * whatever user was there.
	 */
	public void getUserUpdate(){
		values.put(DATA_ATUALIZACAO, new Date().getTime());
		values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
	}
	
	/**
	 * Returns the live map, not a copy, so a caller's changes show up in this bean's getters.
	 */
	public ContentValues getAsContentValues() {
		return values;
	}

	/**
	 * The Integer from the map is unboxed to int, so a key that is absent or cannot be converted
	 * throws NullPointerException. The same holds for every int getter here.
	 */
	public int getCodigo() {
		return values.getAsInteger(CODIGO);
	}

	public void setCodigo(int codigo) {
		values.put(CODIGO, codigo);
	}
	
	public int getAtivo(){
		return values.getAsInteger(ATIVO);
	}
	
	public void setAtivo(int ativo){
		values.put(ATIVO, ativo);
	}

	public String getId() {
		return values.getAsString(ID);
	}

	public void setId(String id) {
		values.put(ID, id);
	}

	public String getNome() {
		return values.getAsString(NOME);
	}

	public void setNome(String nome) {
		values.put(NOME, nome);
	}

	public int getCdfabricante() {
		return values.getAsInteger(CDFABRICANTE);
	}

	public void setCdfabricante(int cdfabricante) {
		values.put(CDFABRICANTE, cdfabricante);
	}

	public int getCdclasse() {
		return values.getAsInteger(CDCLASSE);
	}

	public void setCdclasse(int cdclasse) {
		values.put(CDCLASSE, cdclasse);
	}

	public int getCdunidade() {
		return values.getAsInteger(CDUNIDADE);
	}

	public void setCdunidade(int cdunidade) {
		values.put(CDUNIDADE, cdunidade);
	}

	/**
	 * The Double is unboxed like the int getters, so the key must be present before this is read.
	 */
	public double getVlpeso() {
		return values.getAsDouble(VLPESO);
	}

	public void setVlpeso(double vlpeso) {
		values.put(VLPESO, vlpeso);
	}

	public int getCdembalagem() {
		return values.getAsInteger(CDEMBALAGEM);
	}

	public void setCdembalagem(int cdembalagem) {
		values.put(CDEMBALAGEM, cdembalagem);
	}

	public double getQtunidemb() {
		return values.getAsDouble(QTUNIDEMB);
	}

	public void setQtunidemb(double qtunidemb) {
		values.put(QTUNIDEMB, qtunidemb);
	}

	public int getFgfracionada() {
		return values.getAsInteger(FGFRACIONADA);
	}

	public void setFgfracionada(int fgfracionada) {
		values.put(FGFRACIONADA, fgfracionada);
	}

	public int getFgcomissao() {
		return values.getAsInteger(FGCOMISSAO);
	}

	public void setFgcomissao(int fgcomissao) {
		values.put(FGCOMISSAO, fgcomissao);
	}

	public int getNrordemapresenta() {
		return values.getAsInteger(NRORDEMAPRESENTA);
	}

	public void setNrordemapresenta(int nrordemapresenta) {
		values.put(NRORDEMAPRESENTA, nrordemapresenta);
	}

	public double getVlcomissao() {
		return values.getAsDouble(VLCOMISSAO);
	}

	public void setVlcomissao(double vlcomissao) {
		values.put(VLCOMISSAO, vlcomissao);
	}

	public double getQtvolume() {
		return values.getAsDouble(QTVOLUME);
	}

	public void setQtvolume(double qtvolume) {
		values.put(QTVOLUME, qtvolume);
	}

	public int getCdncm() {
		return values.getAsInteger(CDNCM);
	}

	public void setCdncm(int cdnbm) {
		values.put(CDNCM, cdnbm);
	}

	public double getQtEstoque() {
		return values.getAsDouble(QTESTOQUE);
	}

	public void setQtEstoque(double qtEstoque) {
		values.put(QTESTOQUE, qtEstoque);
	}
	
	public double getQtPendente() {
		return values.getAsDouble(QTPENDENTE);
	}
	
	public void setQtPendente(double qtPendente) {
		values.put(QTPENDENTE, qtPendente);
	}

	public String getNmbarcode() {
		return values.getAsString(NMBARCODE);
	}

	public void setNmbarcode(String nmbarcode) {
		values.put(NMBARCODE, nmbarcode);
	}

	public String getNmbarcode2() {
		return values.getAsString(NMBARCODE2);
	}

	public void setNmbarcode2(String nmbarcode2) {
		values.put(NMBARCODE2, nmbarcode2);
	}

	public double getQtvolvenda() {
		return values.getAsDouble(QTVOLVENDA);
	}

	public void setQtvolvenda(double qtvolvenda) {
		values.put(QTVOLVENDA, qtvolvenda);
	}
	
	/**
	 * No setter exists for this column. The map holds it only after findById's replacement or a
	 * direct put through getAsContentValues.
	 */
	public int getQtMaxVenda() {
		return values.getAsInteger(QTMAXVENDA);
	}
	
	/**
	 * Puts the result of Utils.findEntity for this CDPRODUTO in place of the held map. Returns
	 * true when that result has at least one entry.
	 */
	public boolean findById(int cdproduto){
		values = Utils.findEntity(TABELA, CODIGO, cdproduto);
		return values.size()> 0;
	}
}
