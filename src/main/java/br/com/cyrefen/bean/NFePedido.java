/*
 * Holds one row of the TTNFEPEDIDO table as an Android ContentValues map, keyed by the column-name
 * constants, and supplies the SQL that creates that table and its triggers. Each setter writes
 * into that map and each getter reads from it, so the object is the row itself. getAsContentValues
 * returns that same map for inserts and updates. Before saving, the audit columns are filled by
 * getUserInsert or getUserUpdate. findNFeByCdpedido swaps the whole map for a row loaded through
 * Utils.findEntity, so anything set earlier on the object is dropped.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.Date;

public class NFePedido {
	/**
	 * Table name. The static DDL strings below are built from these fields when the class is
	 * initialized, and the fields are not final, so reassigning one later does not change the SQL
	 * already built.
	 */
	public static String TABELA = "TTNFEPEDIDO";
	
	/**
	 * Audit columns. getUserInsert and getUserUpdate store them as epoch milliseconds from new
	 * Date().getTime(), not as formatted dates.
	 */
	public static String DATA_INSERCAO = "DTINSERT";
	public static String DATA_ATUALIZACAO = "DTUPDATE";
	public static String NOME_USER_INSERT = "NMUSERINSERT";	
			
	/**
	 * Each constant is both a column name in CRIAR_TABELA and the key used in the ContentValues
	 * map, so renaming one changes the schema and the map key together.
	 */
	public static String CDNFEPEDIDO= "CDNFEPEDIDO";		
	public static String CDPEDIDO= "CDPEDIDO";
	public static String NMEMITXNOME= "NMEMITXNOME";
	public static String IDNNF= "IDNNF";
	public static String IDSERIE= "IDSERIE";
	public static String IDINFNFE= "IDINFNFE";
	public static String NMNATOP= "NMNATOP";				
	public static String NMEMITXLGR= "NMEMITXLGR";
	public static String NREMITNRO= "NREMITNRO";
	public static String NMEMITXCPL= "NMEMITXCPL";
	public static String IDEMITUF= "IDEMITUF";
	public static String NMEMITXBAIRRO= "NMEMITXBAIRRO";
	public static String NMEMITXMUN= "NMEMITXMUN";
	public static String IDEMITCEP= "IDEMITCEP";
	public static String IDEMITFONE= "IDEMITFONE";
	public static String IDEMITCNPJ= "IDEMITCNPJ";
	public static String IDEMITIE= "IDEMITIE";
	public static String NMDESTXNOME= "NMDESTXNOME";						
	/**
	 * Declared DATE in the table, but setDtdhemi stores a long of milliseconds under this key.
	 */
	public static String DTDHEMI= "DTDHEMI";
	public static String NMDESTXLGR= "NMDESTXLGR";
	public static String NRDESTNRO= "NRDESTNRO";
	public static String NMDESTXCPL= "NMDESTXCPL";
	public static String NMDESTXBAIRRO= "NMDESTXBAIRRO";
	public static String NMDESTXMUN= "NMDESTXMUN";
	public static String NMDESTUF= "NMDESTUF";
	public static String DTDHSAIENT= "DTDHSAIENT";			
	public static String IDDESTCEP= "IDDESTCEP";
	public static String IDDESTFONE= "IDDESTFONE";
	public static String IDDESTCNPJ= "IDDESTCNPJ";
	public static String IDDESTCPF= "IDDESTCPF";
	public static String DTDHRECBTO= "DTDHRECBTO";
	public static String IDNPROT= "IDNPROT";
	public static String IDTPNF= "IDTPNF";
	
	/**
	 * Stored as text in IDTPNF. setIdtpnf accepts any string, so nothing in this class limits the
	 * column to these two values.
	 */
	public static final String IDTPNF_ENTRADA = "0";
	public static final String IDTPNF_SAIDA = "1";
	                 
	public static String MNTOTALICMSTOTVPROD= "MNTOTALICMSTOTVPROD";
	public static String DSINFADFISCO= "DSINFADFISCO";				
	public static String NMCOBRFATNFAT= "NMCOBRFATNFAT";
	public static String MNCOBRFATVORIG= "MNCOBRFATVORIG";
	public static String MNCOBRFATVLIQ= "MNCOBRFATVLIQ";
	public static String MNCOBRFATVDESC= "MNCOBRFATVDESC";
	public static String IDDESTIE= "IDDESTIE";
	
	/**
	 * Backing map for every column. The constructor creates it empty, and findNFeByCdpedido
	 * replaces the reference outright.
	 */
	private ContentValues values = null;
	
	/**
	 * Amounts are NUMERIC(12,4) and dates are DATE. The FOREIGN KEY clause ties CDPEDIDO to the
	 * Pedido table, but SQLite checks such clauses only when foreign keys are turned on for the
	 * connection. TRIGGER_CDPEDIDO_FK checks the same link on insert either way.
	 */
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA	+ " (" + 
			CDNFEPEDIDO + " INTEGER PRIMARY KEY NOT NULL," + 
			CDPEDIDO + " INTEGER," +
			NMEMITXNOME + " TEXT," +
			IDNNF + " TEXT," +
			IDSERIE + " TEXT," +
			IDINFNFE + " TEXT," +
			NMNATOP + " TEXT," +
			NMEMITXLGR + " TEXT," +
			NREMITNRO + " TEXT," +
			NMEMITXCPL + " TEXT," +
			IDEMITUF + " TEXT," +
			NMEMITXBAIRRO + " TEXT," +
			NMEMITXMUN + " TEXT," +
			IDEMITCEP + " TEXT," +
			IDEMITFONE + " TEXT," +
			IDEMITCNPJ + " TEXT," +
			IDEMITIE + " TEXT," +
			NMDESTXNOME + " TEXT," +
			DTDHEMI + " DATE," +
			NMDESTXLGR + " TEXT," +
			NRDESTNRO + " TEXT," +
			NMDESTXCPL + " TEXT," +
			NMDESTXBAIRRO + " TEXT," +
			NMDESTXMUN + " TEXT," +
			NMDESTUF+ " TEXT," +
			DTDHSAIENT + " DATE," +
			IDDESTCEP + " TEXT," +
			IDDESTFONE + " TEXT," +
			IDDESTCNPJ + " TEXT," +
			IDDESTCPF + " TEXT," +
			DTDHRECBTO + " DATE," +
			IDNPROT + " TEXT," +
			IDTPNF + " TEXT," +
			MNTOTALICMSTOTVPROD + " NUMERIC(12,4)," +
			DSINFADFISCO + " TEXT," +
			NMCOBRFATNFAT + " TEXT," +
			MNCOBRFATVORIG + " NUMERIC(12,4)," +
			MNCOBRFATVLIQ + " NUMERIC(12,4)," +
			MNCOBRFATVDESC + " NUMERIC(12,4),"+
			IDDESTIE + " TEXT," +
			DATA_INSERCAO + " DATE," + 
			NOME_USER_INSERT + " TEXT," +
			DATA_ATUALIZACAO + " DATE," + 
			"FOREIGN KEY(" +  CDPEDIDO
			+ ") REFERENCES " + Pedido.TABELA + "(" +  Pedido.CDPEDIDO + ")"+
			");";
	
	/**
	 * Runs before each insert. The subquery looks up the Pedido row whose CDPEDIDO equals the new
	 * value, and when it finds none the result is NULL and RAISE(ABORT) cancels the insert with
	 * the message. For example, CDPEDIDO 42 with no Pedido 42 aborts. A NULL CDPEDIDO also aborts,
	 * because "= NULL" matches no row. Updates are not checked.
	 */
	public static final String TRIGGER_CDPEDIDO_FK = "CREATE TRIGGER IF NOT EXISTS " + TABELA+"_"+CDPEDIDO+"_FK" +
	" BEFORE INSERT ON " + TABELA +
	" BEGIN" +
	" SELECT CASE WHEN ((SELECT " + Pedido.TABELA+"."+Pedido.CDPEDIDO + " FROM " + Pedido.TABELA +
	" WHERE " + Pedido.TABELA+"."+Pedido.CDPEDIDO + " = NEW." + CDPEDIDO + ") IS NULL)" +
	" THEN RAISE(ABORT, 'Chave estrangeira " + Pedido.CDPEDIDO + " foi violada') END;" +
	" END;";
	
	/**
	 * Cascading delete. Before a row of this table is removed, every NFeProduto row whose
	 * CDNFEPEDIDO equals the old key is deleted first.
	 */
	public final static String TRIGGER_DELETE_NFEPRODUTO_ON_CDNFEPEDIDO = 
			"CREATE TRIGGER IF NOT EXISTS TRIGGER_DELETE_"+NFeProduto.TABELA+ "_ON_"+NFeProduto.CDNFEPEDIDO+
			" BEFORE DELETE ON "+TABELA+" FOR EACH ROW BEGIN DELETE FROM "+NFeProduto.TABELA+" WHERE "+NFeProduto.CDNFEPEDIDO+
			" = OLD."+CDNFEPEDIDO+"; END";
	
	/**
	 * Same cascade for the NFeDuplicada table. Its rows with the deleted CDNFEPEDIDO are removed
	 * before the parent row.
	 */
	public final static String TRIGGER_DELETE_NFEFATURA_ON_CDNFEPEDIDO = 
			"CREATE TRIGGER IF NOT EXISTS TRIGGER_DELETE_"+NFeDuplicada.TABELA+ "_ON_"+NFeDuplicada.CDNFEPEDIDO+
			" BEFORE DELETE ON "+TABELA+" FOR EACH ROW BEGIN DELETE FROM "+NFeDuplicada.TABELA+" WHERE "+NFeDuplicada.CDNFEPEDIDO+
			" = OLD."+CDNFEPEDIDO+"; END";
	
	public NFePedido() {
		this.values = new ContentValues();
	}
	
	public ContentValues getAsContentValues(){
		return this.values;
	}
	
	/**
	 * Writes rather than reads. It sets DTINSERT to the current time and NMUSERINSERT to the
	 * system property mnVendedorLogado. If that property is unset, System.getProperty returns null
	 * and a null is stored.
	 */
	public void getUserInsert(){
		this.values.put(DATA_INSERCAO, new Date().getTime());
		this.values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));		
	}
	
	/**
	 * Stamps DTUPDATE and writes the current user into NMUSERINSERT as well, the same column
	 * getUserInsert fills. On this map it replaces any insert user already set.
	 */
	public void getUserUpdate(){
		this.values.put(DATA_ATUALIZACAO, new Date().getTime());
		this.values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));		
	}
	
	/**
	 * getAsInteger returns an Integer that is unboxed to int. If the key is absent or null, as on
	 * a new object before setCdnfepedido, the call throws NullPointerException. The same holds for
	 * each int, long and double getter here.
	 */
	public int getCdnfepedido(){
		return this.values.getAsInteger(CDNFEPEDIDO);
	}
	public void setCdnfepedido(int cdnotafiscal){
		this.values.put(CDNFEPEDIDO, cdnotafiscal);
	}
	
	public int getCdpedido(){
		return this.values.getAsInteger(CDPEDIDO);
	}
	public void setCdpedido(int cdpedido){
		this.values.put(CDPEDIDO, cdpedido);
	}

	public String getNmemitxnome() {
		return this.values.getAsString(NMEMITXNOME);		
	}

	public void setNmemitxnome(String nmemitxnome) {
		this.values.put(NMEMITXNOME, nmemitxnome);
	}

	public String getIdnnf() {
		return  this.values.getAsString(IDNNF);
	}

	public void setIdnnf(String idnnf) {
		this.values.put(IDNNF, idnnf);
	}

	public String getIdserie() {
		return this.values.getAsString(IDSERIE);
	}

	public void setIdserie(String idserie) {
		this.values.put(IDSERIE, idserie);
	}

	public String getIdinfnfe() {
		return this.values.getAsString(IDINFNFE);
	}

	public void setIdinfnfe(String idinfnfe) {
		this.values.put(IDINFNFE, idinfnfe);
	}

	public String getNmnatop() {
		return this.values.getAsString(NMNATOP);
	}

	public void setNmnatop(String nmnatop) {
		this.values.put(NMNATOP, nmnatop);
	}

	public String getNmemitxlgr() {
		return this.values.getAsString(NMEMITXLGR);
	}

	public void setNmemitxlgr(String nmemitxlgr) {
		this.values.put(NMEMITXLGR, nmemitxlgr);
	}
	
	public String getNmemitxbairro() {
		return this.values.getAsString(NMEMITXBAIRRO);
	}
	
	public void setNmemitxbairro(String nmemitxbairro) {
		this.values.put(NMEMITXBAIRRO, nmemitxbairro);
	}

	public String getNmemitxmun() {
		return this.values.getAsString(NMEMITXMUN);
	}

	public void setNmemitxmun(String nmemitxmun) {
		this.values.put(NMEMITXMUN, nmemitxmun);
	}

	public String getIdemitcep() {
		return this.values.getAsString(IDEMITCEP);
	}

	public void setIdemitcep(String idemitcep) {
		this.values.put(IDEMITCEP, idemitcep);
	}

	public String getIdemitfone() {
		return this.values.getAsString(IDEMITFONE);
	}

	public void setIdemitfone(String idemitfone) {
		this.values.put(IDEMITFONE, idemitfone);
	}

	public String getIdemitcnpj() {
		return this.values.getAsString(IDEMITCNPJ);
	}
	
	public void setIdemitcnpj(String idemitcnpj) {
		this.values.put(IDEMITCNPJ, idemitcnpj);
	}
	
	public String getIdemitie() {
		return this.values.getAsString(IDEMITIE);
	}

	public void setIdemitie(String idemitie) {
		this.values.put(IDEMITIE, idemitie);
	}

	public String getNmdestxnome() {
		return this.values.getAsString(NMDESTXNOME);
	}

	public void setNmdestxnome(String nmdestxnome) {
		this.values.put(NMDESTXNOME, nmdestxnome);
	}

	/**
	 * Returns the emission time as stored by setDtdhemi, in milliseconds. Unboxing throws if the
	 * key was never set.
	 */
	public long getDtdhemi() {
		return this.values.getAsLong(DTDHEMI);
	}

	public void setDtdhemi(long dtdhemi) {
		this.values.put(DTDHEMI, dtdhemi);
	}

	public String getNmdestxlgr() {
		return this.values.getAsString(NMDESTXLGR);
	}

	public void setNmdestxlgr(String nmdestxlgr) {
		this.values.put(NMDESTXLGR, nmdestxlgr);
	}
	
	/**
	 * NRDESTNRO and NREMITNRO are declared TEXT in the table, yet these accessors put and read
	 * them as int.
	 */
	public int getNrdestnro() {
		return this.values.getAsInteger(NRDESTNRO);
	}

	public void setNrdestnro(int nrdestnro) {
		this.values.put(NRDESTNRO, nrdestnro);
	}

	public int getNremitnro() {
		return this.values.getAsInteger(NREMITNRO);
	}

	public void setNremitnro(int nremitnro) {
		this.values.put(NREMITNRO, nremitnro);
	}

	public String getNmdestxmun() {
		return this.values.getAsString(NMDESTXMUN);
	}

	public void setNmdestxmun(String nmdestxmun) {
		this.values.put(NMDESTXMUN, nmdestxmun);
	}

	public String getNmdestuf() {
		return this.values.getAsString(NMDESTUF);
	}

	public void setNmdestuf(String nmdestuf) {
		this.values.put(NMDESTUF, nmdestuf);
	}

	public long getDtdhsaient() {
		return this.values.getAsLong(DTDHSAIENT);
	}

	public void setDtdhsaient(long dtdhsaient) {
		this.values.put(DTDHSAIENT, dtdhsaient);
	}

	public String getIddestcep() {
		return this.values.getAsString(IDDESTCEP);
	}

	public void setIddestcep(String iddestcep) {
		this.values.put(IDDESTCEP, iddestcep);
	}

	public String getIddestfone() {
		return this.values.getAsString(IDDESTFONE);
	}

	public void setIddestfone(String iddestfone) {
		this.values.put(IDDESTFONE, iddestfone);
	}

	public String getIddestcnpj() {
		return this.values.getAsString(IDDESTCNPJ);
	}

	public void setIddestcnpj(String iddestcnpj) {
		this.values.put(IDDESTCNPJ, iddestcnpj);
	}

	public String getIddestcpf() {
		return this.values.getAsString(IDDESTCPF);
	}

	public void setIddestcpf(String iddestcpf) {
		this.values.put(IDDESTCPF, iddestcpf);
	}

	public String getNmemitxcpl() {
		return this.values.getAsString(NMEMITXCPL);
	}

	public void setNmemitxcpl(String nmemitxcpl) {
		this.values.put(NMEMITXCPL, nmemitxcpl);
	}
	
	public String getIdemituf() {
		return this.values.getAsString(IDEMITUF);
	}

	public void setIdemituf(String idemituf) {
		this.values.put(IDEMITUF, idemituf);
	}

	public String getNmdestxbairro() {
		return this.values.getAsString(NMDESTXBAIRRO);
	}

	public void setNmdestxbairro(String nmdestxbairro) {
		this.values.put(NMDESTXBAIRRO, nmdestxbairro);
	}

	/**
	 * Unlike the other primitive getters, this one checks for a missing value and throws a checked
	 * Exception with a message instead of failing on unboxing. The map is read twice, and the
	 * boxed Long is returned.
	 */
	public Long getDtdhrecbto() throws Exception {
		if(this.values.getAsLong(DTDHRECBTO) == null)
			throw new Exception("Campo \"DTHRRECBTO\" nulo");
		return this.values.getAsLong(DTDHRECBTO); 
	}

	/**
	 * Takes a boxed Long, so null can be passed to store a null receipt time. getDtdhrecbto will
	 * then throw.
	 */
	public void setDtdhrecbto(Long dtdhRECBTO) {
		this.values.put(DTDHRECBTO, dtdhRECBTO);
	}

	public String getIdnprot() {
		return this.values.getAsString(IDNPROT);
	}

	public void setIdnprot(String idnprot) {
		this.values.put(IDNPROT, idnprot);
	}

	public String getIdtpnf() {
		return this.values.getAsString(IDTPNF);
	}

	public void setIdtpnf(String idtpnf) {
		this.values.put(IDTPNF, idtpnf);
	}

	/**
	 * Monetary values are kept as double in the map even though the column is NUMERIC(12,4).
	 * Unboxing throws when the key is missing.
	 */
	public double getMntotalicmstotvprod() {
		return this.values.getAsDouble(MNTOTALICMSTOTVPROD);
	}

	public void setMntotalicmstotvprod(double mntotalicmstotvprod) {
		this.values.put(MNTOTALICMSTOTVPROD, mntotalicmstotvprod);
	}

	public String getDsinfadfisco() {
		return this.values.getAsString(DSINFADFISCO);
	}

	public void setDsinfadfisco(String dsinfadfisco) {
		this.values.put(DSINFADFISCO, dsinfadfisco);
	}

	public String getIddestie() {
		return this.values.getAsString(IDDESTIE);
	}

	public void setIddestie(String iddestie) {
		this.values.put(IDDESTIE, iddestie);
	}

	public String getNmdestxcpl() {
		return this.values.getAsString(NMDESTXCPL);
	}

	public void setNmdestxcpl(String nmdestxcpl) {
		this.values.put(NMDESTXCPL, nmdestxcpl);
	}

	public String getNmcobrfatnfat() {
		return this.values.getAsString(NMCOBRFATNFAT);
	}

	public void setNmcobrfatnfat(String nmcobrfatnfat) {
		this.values.put(NMCOBRFATNFAT, nmcobrfatnfat);
	}

	public double getMncobrfatvorig() {
		return this.values.getAsDouble(MNCOBRFATVORIG);
	}

	public void setMncobrfatvorig(double mncobrfatvorig) {
		this.values.put(MNCOBRFATVORIG, mncobrfatvorig);
	}

	public double getMncobrfatvliq() {
		return this.values.getAsDouble(MNCOBRFATVLIQ);
	}

	public void setMncobrfatvliq(double mncobrfatvliq) {
		this.values.put(MNCOBRFATVLIQ, mncobrfatvliq);
	}

	public double getMncobrfatvdesc() {
		return this.values.getAsDouble(MNCOBRFATVDESC);
	}

	public void setMncobrfatvdesc(double mncobrfatvdesc) {
		this.values.put(MNCOBRFATVDESC, mncobrfatvdesc);
	}
	
	/**
	 * Replaces the whole map with the row that Utils.findEntity returns for the given CDPEDIDO. It
	 * returns true when that map has at least one column. Any values set on this object before the
	 * call are lost. For example, after setIdnnf("10") followed by a lookup, IDNNF holds whatever
	 * the loaded row contains.
	 */
	public boolean findNFeByCdpedido(int cdpedido){
		this.values = Utils.findEntity(TABELA, CDPEDIDO, cdpedido);
		return values.size() > 0; 
	}
	
	
}
