/*
 * Holds the single-row system configuration table: its column names, its CREATE statement, and one
 * record's values. The record lives in a ContentValues map keyed by the same column constants used
 * in the SQL, so the getters and setters and the database rows share one naming. A caller creates
 * an instance, fills it with loadPropertiesSystem from the first table row, then reads the typed
 * getters. getAsContentValues hands the same map to code that writes the row back.
 */
package br.com.cyrefen.sistema;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.cyrefen.database.DataBaseManager;

/**
 * Classe para as configurações do sistema
 */
public class AdmData {


    /**
     * Each constant is both a SQL column name and a ContentValues key, so changing one changes the
     * schema and the map key together. CRIAR_TABELA is built from these values when the class is
     * initialized, so later reassignment of these non-final fields does not change that statement.
     */
    public static String TABELA = "ADMDATA";
    public static String CODIGO = "CDADMDATA";
    public static String LOGINMASTER = "LOGINMASTER";
    public static String SENHAMASTER = "SENHAMASTER";
    public static String FTPENDERECO = "FTPENDERECO";
    public static String FTPPORT = "FTPPORT";
    public static String FTPLOGIN = "FTPLOGIN";
    public static String FTPSENHA = "FTPSENHA";
    public static String FTPCAMINHO = "FTPDIRETORIO";
    public static String FTPMODTRANS = "FTPMODTRANS";
    public static String FTPENDERECO2 = "FTPENDERECO2";
    public static String FTPPORT2 = "FTPPORT2";
    public static String FTPLOGIN2 = "FTPLOGIN2";
    public static String FTPSENHA2 = "FTPSENHA2";
    public static String FTPCAMINHO2 = "FTPDIRETORIO2";
    public static String FTPMODTRANS2 = "FTPMODTRANS2";
    public static String FGPALAVRASCHAVE = "FGPALAVRASCHAVE";
    public static String TIMEOUTLOGOFF = "TIMEOUTLOGOFF";
    public static String IMGPOSICAO = "IMGPOSICAO";
    public static String IMGCAMINHO = "IMGCAMINHO";
    public static String FGUTILIZARTABPRECO = "FGUTILIZARTABPRECO";
    public static String FGCONTROLAESTQ = "FGCONTROLAESTQ";
    public static String NRSEGUNDOSSLIDES = "NRSEGUNDOSSLIDES";
    public static String FGLISTAPRODCAT =  "FGLISTAPRODCAT";
    public static String NRTAMFOTOCAT = "NRTAMFOTOCAT";
    public static String FGCNPJOBRIGATORIO = "FGCNPJOBRIGATORIO";
    public static String FGUTILIZAHTTP = "FGUTILIZAHTTP";
    public static String HTTPDIR = "HTTPDIR";
    public static String HTTPUID = "HTTPUID";
    public static String HTTPURL = "HTTPURL";
    public static String FGFIXARTABELAVENDA = "FGFIXARTABELAVENDA";
    public static String FGBLOQUEARPRODUTOSEMESTOQUE = "fgBloquearProdutoSemEstoque";
    public static String FGOCULTARPRODUTOSEMESTOQUE = "fgOcultarProdutoSemEstoque";
    public static String FGVINCULARTABPRECOQUANTIDADE = "fgVincularTabPrecoQuantidade";
    public static String NRDIASPRAZOENTREGAPADRAO = "nrDiasPrazoEntregaPadrao";

    /**
     * Used only as the column default for HTTPURL in CRIAR_TABELA, so a row inserted without that
     * column gets this value.
     */
    public static String DEFAULT_URL = "https://files.vendor.example";

    /**
     * With IF NOT EXISTS the statement does nothing when the table already exists, so columns
     * added to this string later are not added to an existing table. Only the HTTP columns,
     * FGFIXARTABELAVENDA and FGCNPJOBRIGATORIO have defaults: FGCNPJOBRIGATORIO defaults to 1,
     * FGUTILIZAHTTP and FGFIXARTABELAVENDA to 0. Every other column is NULL when an insert omits
     * it.
     */
    public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + "("
            + CODIGO  + " INTEGER PRIMARY KEY NOT NULL, "
            + LOGINMASTER       + " TEXT, "
            + SENHAMASTER       + " TEXT, "
            + FTPENDERECO       + " TEXT, "
            + FTPPORT           + " INTEGER, "
            + FTPLOGIN          + " TEXT, "
            + FTPSENHA          + " TEXT, "
            + TIMEOUTLOGOFF     + " INTEGER, "
            + FTPCAMINHO        + " TEXT, "
            + FTPMODTRANS       + " INTEGER, "
            + FTPENDERECO2      + " TEXT, "
            + FTPPORT2          + " INTEGER, "
            + FTPLOGIN2         + " TEXT, "
            + FTPSENHA2         + " TEXT, "
            + FTPCAMINHO2       + " TEXT, "
            + FTPMODTRANS2      + " INTEGER, "
            + IMGCAMINHO        + " TEXT, "
            + IMGPOSICAO        + " INTEGER, "
            + FGPALAVRASCHAVE   + " INTEGER, "  // 0 - não / 1 - sim
            + FGUTILIZARTABPRECO   + " INTEGER,"
            + FGCONTROLAESTQ   + " INTEGER,"
            + NRSEGUNDOSSLIDES   + " INTEGER,"
            + FGLISTAPRODCAT + " INTEGER,"
            + NRTAMFOTOCAT   + " INTEGER,"
            + FGUTILIZAHTTP  + " INTEGER DEFAULT 0,"
            + HTTPDIR        + " TEXT DEFAULT \"\","
            + HTTPUID        + " TEXT DEFAULT \"\","
            + FGFIXARTABELAVENDA + " INTEGER DEFAULT 0, "
            + HTTPURL + " TEXT DEFAULT \""+ DEFAULT_URL +"\","
            + FGCNPJOBRIGATORIO + " INTEGER DEFAULT 1);";

    /**
     * Backing store for every value. A key that was never put reads back as null from the Integer
     * and String getters.
     */
    private  ContentValues values = null;

    /**
     * Starts empty, so nothing is readable until setters or loadPropertiesSystem fill the map.
     */
    public AdmData() {
        values = new ContentValues();
    }

    /**
     * Returns the live map itself. Puts or removes made by the caller change this object's getters
     * too.
     */
    public ContentValues getAsContentValues() {
        return values;
    }

    /**
     * Nullable Integer getters like this one return null when the key is absent instead of
     * throwing.
     */
    public Integer getFgCnpjObrigatorio() {
        return values.getAsInteger(FGCNPJOBRIGATORIO);
    }

    public void setFgCnpjObrigatorio(Integer fgCnpjObrigatorio) {
        this.values.put(FGCNPJOBRIGATORIO, fgCnpjObrigatorio);
    }

    public void setFgUtilizaHttp(Integer fgUtilizaHttp) {
        this.values.put(FGUTILIZAHTTP, fgUtilizaHttp);
    }

    public Integer getFgFixarTabelaVenda() {
        return values.getAsInteger(FGFIXARTABELAVENDA);
    }

    public void setFgFixarTabelaVenda(Integer fgFixarTabelaVenda) {
        this.values.put(FGFIXARTABELAVENDA, fgFixarTabelaVenda);
    }

    public Integer getFgUtilizaHttp() {
        return values.getAsInteger(FGUTILIZAHTTP);
    }

    public void setHttpDir(String httpDir) {
        this.values.put(HTTPDIR, httpDir);
    }

    public String getHttpDir() {
        return values.getAsString(HTTPDIR);
    }

    public void setHttpUid(String httpUid) {
        this.values.put(HTTPUID, httpUid);
    }

    public String getHttpUid() {
        return values.getAsString(HTTPUID);
    }

    public void setHttpUrl(String httpUrl) {
        this.values.put(HTTPURL, httpUrl);
    }

    public String getHttpUrl() {
        return values.getAsString(HTTPURL);
    }

    /**
     * Getters with a primitive int return type, here and for the FTP port, mode and logoff
     * timeout, unbox the stored Integer. They need the key to be set first, which
     * loadPropertiesSystem does, since an absent key gives null.
     */
    public int getCdadmdata() {
        return values.getAsInteger(CODIGO);
    }

    public void setCdadmdata(int cdadmdata) {
        this.values.put(CODIGO, cdadmdata);
    }

    /**
     * Marked deprecated, yet loadPropertiesSystem still copies this column into the map.
     */
    @Deprecated
    public String getLoginMaster() {
        return values.getAsString(LOGINMASTER);
    }

    @Deprecated
    public void setLoginMaster(String loginMaster) {
        this.values.put(LOGINMASTER, loginMaster);
    }

    public String getSenhaMaster() {
        return values.getAsString(SENHAMASTER);
    }

    public void setSenhaMaster(String senhaMaster) {
        this.values.put(SENHAMASTER, senhaMaster);
    }

    public String getFtpEndereco() {
        return values.getAsString(FTPENDERECO);
    }

    public void setFtpEndereco(String ftpEndereco) {
        this.values.put(FTPENDERECO, ftpEndereco);
    }

    public int getFtpPort() {
        return values.getAsInteger(FTPPORT);
    }

    /**
     * Despite the parameter name, the value is stored under FTPPORT.
     */
    public void setFtpPort(int ftpEndereco) {
        this.values.put(FTPPORT, ftpEndereco);
    }

    public String getFtpLogin() {
        return values.getAsString(FTPLOGIN);
    }

    public void setFtpLogin(String ftpLogin) {
        this.values.put(FTPLOGIN, ftpLogin);
    }

    public String getFtpSenha() {
        return values.getAsString(FTPSENHA);
    }

    public void setFtpSenha(String ftpSenha) {
        this.values.put(FTPSENHA, ftpSenha);
    }

    public String getFtpDiretorio() {
        return values.getAsString(FTPCAMINHO);
    }

    public void setFtpDiretorio(String ftpCaminho) {
        this.values.put(FTPCAMINHO, ftpCaminho);
    }

    public int getFtpModTrans() {
        return values.getAsInteger(FTPMODTRANS);
    }

    public void setFtpModTrans(int ftpmodtrans) {
        this.values.put(FTPMODTRANS, ftpmodtrans);
    }

    /**
     * The second FTP group mirrors the first one column for column, with its own keys ending in 2.
     */
    public String getFtpEndereco2() {
        return values.getAsString(FTPENDERECO2);
    }

    public void setFtpEndereco2(String ftpEndereco2) {
        this.values.put(FTPENDERECO2, ftpEndereco2);
    }

    public int getFtpPort2() {
        return values.getAsInteger(FTPPORT2);
    }

    public void setFtpPort2(int ftpEndereco2) {
        this.values.put(FTPPORT2, ftpEndereco2);
    }

    public String getFtpLogin2() {
        return values.getAsString(FTPLOGIN2);
    }

    public void setFtpLogin2(String ftpLogin2) {
        this.values.put(FTPLOGIN2, ftpLogin2);
    }

    public String getFtpSenha2() {
        return values.getAsString(FTPSENHA2);
    }

    public void setFtpSenha2(String ftpSenha2) {
        this.values.put(FTPSENHA2, ftpSenha2);
    }

    public String getFtpDiretorio2() {
        return values.getAsString(FTPCAMINHO2);
    }

    public void setFtpDiretorio2(String ftpCaminho2) {
        this.values.put(FTPCAMINHO2, ftpCaminho2);
    }

    public int getFtpModTrans2() {
        return values.getAsInteger(FTPMODTRANS2);
    }

    public void setFtpModTrans2(int ftpmodtrans2) {
        this.values.put(FTPMODTRANS2, ftpmodtrans2);
    }

    /**
     * Read from TIMEOUTLOGOFF, which CRIAR_TABELA declares as INTEGER.
     */
    public int getTimeOutLogoff() {
        return values.getAsInteger(TIMEOUTLOGOFF);
    }

    public void setTimeOutLogoff(int timeoutlogoff) {
        this.values.put(TIMEOUTLOGOFF, timeoutlogoff);
    }

    public String getImgcaminho() {
        return values.getAsString(IMGCAMINHO);
    }

    public void setImgcaminho(String imgcaminho) {
        this.values.put(IMGCAMINHO, imgcaminho);
    }

    public Integer getImgposicao() {
        return values.getAsInteger(IMGPOSICAO);
    }

    public void setImgposicao(int imgposicao) {
        this.values.put(IMGPOSICAO, imgposicao);
    }

    public Integer getFgutilizartabpreco() {
        return values.getAsInteger(FGUTILIZARTABPRECO);
    }

    public void setFgutilizartabpreco(int fgutilizartabpreco) {
        this.values.put(FGUTILIZARTABPRECO, fgutilizartabpreco);
    }

    public void setFgPalavrasChave(int fgPalavrasChave) {
        values.put(FGPALAVRASCHAVE, fgPalavrasChave);
    }

    public Integer getFgPalavrasChave() {
        return values.getAsInteger(FGPALAVRASCHAVE);
    }

    public Integer getFgControlaEstq() {
        return values.getAsInteger(FGCONTROLAESTQ);
    }

    public void setFgControlaEstq(int fgControlaEstq) {
        this.values.put(FGCONTROLAESTQ, fgControlaEstq);
    }

    public Integer getNrsegundosslides() {
        return values.getAsInteger(NRSEGUNDOSSLIDES);
    }

    public void setNrsegundosslides(int nrsegundosslides) {
        this.values.put(NRSEGUNDOSSLIDES, nrsegundosslides);
    }

    public Integer getFglistaprodcat() {
        return values.getAsInteger(FGLISTAPRODCAT);
    }

    public void setFglistaprodcat(int fglistaprodcat) {
        this.values.put(FGLISTAPRODCAT, fglistaprodcat);
    }

    public Integer getNrtamfotocat() {
        return values.getAsInteger(NRTAMFOTOCAT);
    }

    public void setNrtamfotocat(int nrtamfotocat) {
        this.values.put(NRTAMFOTOCAT, nrtamfotocat);
    }

    /**
     * Loads the first row of TABELA into this object. Returns false when the table is empty or any
     * exception occurs, and true once every column has been copied. On failure the values set
     * before the error stay in the map.
     */
    public boolean loadPropertiesSystem(DataBaseManager db) {
        // The same helper passed in is used again in the finally block to close the cursor and end
        // the transaction.
        SQLiteDatabase dbMobile = db.getReadableDatabase();
        Cursor cursor = null;
        try {
            dbMobile.beginTransaction();
            // Queries all columns with no filter or ordering, so which row comes first is not
            // fixed when the table holds more than one.
            cursor = dbMobile.query(TABELA, null, null, null, null, null, null);
            // An empty table returns here. The finally block still runs, so the cursor is closed
            // and the transaction ended without being marked successful, and the map is left
            // untouched.
            if (cursor.getCount() == 0)
                return false;
            else {
                //Valores principais
                cursor.moveToFirst();
                // Each value is looked up by column name, so column order in CRIAR_TABELA does not
                // matter. If any read throws, control jumps to the catch and the remaining setters
                // are skipped.
                this.setCdadmdata(cursor.getInt(cursor.getColumnIndex(CODIGO)));
                this.setLoginMaster(cursor.getString(cursor.getColumnIndex(LOGINMASTER)));
                this.setSenhaMaster(cursor.getString(cursor.getColumnIndex(SENHAMASTER)));
                this.setFtpEndereco(cursor.getString(cursor.getColumnIndex(FTPENDERECO)));
                this.setFtpPort(cursor.getInt(cursor.getColumnIndex(FTPPORT)));
                this.setFtpLogin(cursor.getString(cursor.getColumnIndex(FTPLOGIN)));
                this.setFtpSenha(cursor.getString(cursor.getColumnIndex(FTPSENHA)));
                this.setFtpDiretorio(cursor.getString(cursor.getColumnIndex(FTPCAMINHO)));
                this.setFtpModTrans(cursor.getInt(cursor.getColumnIndex(FTPMODTRANS)));
                this.setFgPalavrasChave(cursor.getInt(cursor.getColumnIndex(FGPALAVRASCHAVE)));

                //Valores 2º FTP
                this.setFtpEndereco2(cursor.getString(cursor.getColumnIndex(FTPENDERECO2)));
                this.setFtpPort2(cursor.getInt(cursor.getColumnIndex(FTPPORT2)));
                this.setFtpLogin2(cursor.getString(cursor.getColumnIndex(FTPLOGIN2)));
                this.setFtpSenha2(cursor.getString(cursor.getColumnIndex(FTPSENHA2)));
                this.setFtpDiretorio2(cursor.getString(cursor.getColumnIndex(FTPCAMINHO2)));
                this.setFtpModTrans2(cursor.getInt(cursor.getColumnIndex(FTPMODTRANS2)));

                //Outras
                this.setTimeOutLogoff(cursor.getInt(cursor.getColumnIndex(TIMEOUTLOGOFF)));
                this.setImgcaminho(cursor.getString(cursor.getColumnIndex(IMGCAMINHO)));
                this.setImgposicao(cursor.getInt(cursor.getColumnIndex(IMGPOSICAO)));
                this.setFgutilizartabpreco(cursor.getInt(cursor.getColumnIndex(FGUTILIZARTABPRECO)));
                this.setFgControlaEstq(cursor.getInt(cursor.getColumnIndex(FGCONTROLAESTQ)));
                this.setNrsegundosslides(cursor.getInt(cursor.getColumnIndex(NRSEGUNDOSSLIDES)));
                this.setFglistaprodcat(cursor.getInt(cursor.getColumnIndex(FGLISTAPRODCAT)));
                this.setNrtamfotocat(cursor.getInt(cursor.getColumnIndex(NRTAMFOTOCAT)));
                // The HTTP settings are read last, so an error in an earlier column leaves them
                // unset.
                this.setHttpUrl(cursor.getString(cursor.getColumnIndex(HTTPURL)));
                this.setHttpUid(cursor.getString(cursor.getColumnIndex(HTTPUID)));
                this.setHttpDir(cursor.getString(cursor.getColumnIndex(HTTPDIR)));
                this.setFgUtilizaHttp(cursor.getInt(cursor.getColumnIndex(FGUTILIZAHTTP)));
                this.setFgFixarTabelaVenda(cursor.getInt(cursor.getColumnIndex(FGFIXARTABELAVENDA)));
                this.setFgCnpjObrigatorio(cursor.getInt(cursor.getColumnIndex(FGCNPJOBRIGATORIO)));
            }
            // Reached only after every setter succeeded, so only a complete load marks the
            // transaction successful.
            dbMobile.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("AdmData", "Não foi possível carregar as propriedades do sistema", e);
            return false;
        } finally {
            // Runs on every path, whether the early return, an exception or normal completion, so
            // the cursor is closed before the transaction is ended.
            db.closeCursor(cursor);
            db.endTransaction(dbMobile);
        }
        // Reached only when the row was found and fully copied without an exception.
        return true;
    }
}
