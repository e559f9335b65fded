/*
 * Represents one TTCONDPGTO row as a ContentValues map keyed by column-name constants, using the
 * same accessor, audit-stamp and findById pattern as Cliente. gerarDiasVencimento turns the stored
 * settings into an array of day numbers: the slash-separated NMINTERVARIAVEL text when QTPARCELA
 * is above 1, otherwise the single NRINTERVALO value. The failures it checks for surface as the
 * inner GerarDiasVencimentoException.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.utils.Utils;

import java.util.Date;

public class CondicaoPgto {

    public static String TABELA = "TTCONDPGTO";
    public static String CODIGO = "CDCONDICAO";
    public static String ATIVO = "FGATIVO";
    public static String NOME = "NMCONDICAO";
    public static String QTPARCELA = "QTPARCELA";
    public static String NRINTERVALO = "NRINTERVALO";
    public static String FGENTRADA = "FGENTRADA";
    public static String NMINTERVARIAVEL = "NMINTERVARIAVEL";
    public static String FGTIPOPGTO = "FGTIPOPGTO";
    public static String VLDESCONTO = "VLDESCONTO";
    public static String VLJUROS = "VLJUROS";
    public static String NRPRAZOMEDIO = "NRPRAZOMEDIO";
    public static String NRORDEMAPRESENTA = "NRORDEMAPRESENTA";
    public static String MNVALORMIN = "MNVALORMIN";
    public static String CDTABPRECOSUB = "CDTABPRECOSUB";

    public static String DATA_INSERCAO = "DTINSERT";
    public static String NOME_USER_INSERT = "NMUSERINSERT";
    public static String DATA_ATUALIZACAO = "DTUPDATE";

    /**
     * The only foreign key ties CDTABPRECOSUB to TabPrecoSub; NRINTERVALO is NUMERIC(10,5), so its
     * accessors use Double and gerarDiasVencimento truncates it.
     */
    public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " (" +
            CODIGO + " INTEGER PRIMARY KEY NOT NULL, " +
            ATIVO + " INTEGER, "  +
            NOME + " TEXT, " +
            QTPARCELA + " INTEGER, " +
            NRINTERVALO + " NUMERIC(10,5)," +
            FGENTRADA + " INTEGER," +
            NMINTERVARIAVEL + " TEXT," +
            FGTIPOPGTO + " INTEGER," +
            VLDESCONTO + " NUMERIC(18,8)," +
            VLJUROS + " NUMERIC(18,8)," +
            NRPRAZOMEDIO + " INTEGER," +
            NRORDEMAPRESENTA + " INTEGER," +
            MNVALORMIN + " NUMERIC(14,6)," +
            DATA_INSERCAO + " DATE," +
            NOME_USER_INSERT + " TEXT," +
            DATA_ATUALIZACAO + " DATE," +
            CDTABPRECOSUB + " INTEGER," +
            "FOREIGN KEY("+CDTABPRECOSUB+") REFERENCES "+ TabPrecoSub.TABELA +"("+ TabPrecoSub.CODIGO +")" +
            ");";

    private ContentValues values = null;

    public void getUserInsert() {
        values.put(DATA_INSERCAO, new Date().getTime());
        values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }

    public void getUserUpdate() {
        values.put(DATA_ATUALIZACAO, new Date().getTime());
        values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }

    public CondicaoPgto() {
        values = new ContentValues();
    }

    public ContentValues getAsContentValues() {
        return values;
    }

    public int getCodigo() {
        return values.getAsInteger(CODIGO);
    }

    public void setCodigo(int codigo) {
        values.put(CODIGO, codigo);
    }

    public int getAtivo() {
        return values.getAsInteger(ATIVO);
    }

    public void setAtivo(int ativo) {
        values.put(ATIVO, ativo);
    }

    public String getNome() {
        return values.getAsString(NOME);
    }

    public void setNome(String nome) {
        values.put(NOME, nome);
    }

    public int getQtparcela() {
        return values.getAsInteger(QTPARCELA);
    }

    public void setQtparcela(int qtparcela) {
        values.put(QTPARCELA, qtparcela);
    }

    public Double getNrintervalo() {
        return values.getAsDouble(NRINTERVALO);
    }

    public void setNrintervalo(Double nrintervalo) {
        values.put(NRINTERVALO, nrintervalo);
    }

    public int getFgentrada() {
        return values.getAsInteger(FGENTRADA);
    }

    public void setFgentrada(int fgentrada) {
        values.put(FGENTRADA, fgentrada);
    }

    public String getNmintervariavel() {
        return values.getAsString(NMINTERVARIAVEL);
    }

    public void setNmintervariavel(String nmintervariavel) {
        values.put(NMINTERVARIAVEL, nmintervariavel);
    }

    public int getFgtipopgto() {
        return values.getAsInteger(FGTIPOPGTO);
    }

    public void setFgtipopgto(int fgtipopgto) {
        values.put(FGTIPOPGTO, fgtipopgto);
    }

    public Double getVldesconto() {
        return values.getAsDouble(VLDESCONTO);
    }

    public void setVldesconto(Double vldesconto) {
        values.put(VLDESCONTO, vldesconto);
    }

    public Double getVljuros() {
        return values.getAsDouble(VLJUROS);
    }

    public void setVljuros(Double vljuros) {
        values.put(VLJUROS, vljuros);
    }

    public int getNrprazomedio() {
        return values.getAsInteger(NRPRAZOMEDIO);
    }

    public void setNrprazomedio(int nrprazomedio) {
        values.put(NRPRAZOMEDIO, nrprazomedio);
    }

    public int getNrordemapresenta() {
        return values.getAsInteger(NRORDEMAPRESENTA);
    }

    public void setNrordemapresenta(int nrordemapresenta) {
        values.put(NRORDEMAPRESENTA, nrordemapresenta);
    }

    /**
     * Returns a primitive double, so an absent MNVALORMIN throws NullPointerException on unboxing
     * instead of returning null as getNrintervalo, getVldesconto and getVljuros do.
     */
    public double getMnValorMin() {
        return values.getAsDouble(MNVALORMIN);
    }

    public void setMnValorMin(double mnValorMin) {
        values.put(MNVALORMIN , mnValorMin);
    }

    /**
     * Same as Cliente.findById: the map is replaced, so values set before the call are lost.
     */
    public boolean findById(int cdcondicao){
        values = Utils.findEntity(TABELA, CODIGO, cdcondicao);
        return values.size() > 0;
    }
    
    /**
     * getQtparcela unboxes, so a condition without QTPARCELA throws NullPointerException before
     * either branch is chosen.
     */
    public Integer[] gerarDiasVencimento() throws GerarDiasVencimentoException {
        if (this.getQtparcela() > 1) {

            // A null or empty NMINTERVARIAVEL throws GerarDiasVencimentoException.
            if (this.getNmintervariavel() == null || this.getNmintervariavel().isEmpty()) {
                throw new GerarDiasVencimentoException("Condição de pagamento sem intervalo cadastrado");
            }
            // Example: "28/35/42" yields [28, 35, 42]. split drops trailing empty pieces, so
            // "30/60/" gives two entries, while an empty piece elsewhere, as in "30//60", or a
            // non-numeric piece makes Integer.parseInt throw NumberFormatException, which is
            // unchecked and not wrapped.
            String[] intervaloArray = this.getNmintervariavel().split("/");

            // The result length follows the number of pieces, not QTPARCELA, so "30/60" with
            // QTPARCELA 3 returns two days.
            Integer[] diasVencimentos = new Integer[intervaloArray.length];

            // split never returns null; the length check catches text made only of slashes, such
            // as "/", which splits to an empty array.
            if (intervaloArray == null || intervaloArray.length == 0) {
                throw new GerarDiasVencimentoException("Condição de pagamento com intervalo inválido");
            }

            for (int i = 0; i < intervaloArray.length; i++) {
                diasVencimentos[i] = Integer.parseInt(intervaloArray[i]);
            }

            return diasVencimentos;
        } else {
            // Reached when QTPARCELA is 1, 0 or negative: NRINTERVALO must be present and at least
            // 2, and intValue truncates, so 2.9 gives {2} while 1.99 is rejected.
            if (this.getNrintervalo() == null || this.getNrintervalo() < 2) throw new GerarDiasVencimentoException("Selecione uma condição de pagamento com prazo de pagamento maior ou igual a 2 dias");
            return new Integer[]{this.getNrintervalo().intValue()};
        }
    }
    /**
     * A non-static inner class, so it can only be constructed with an enclosing CondicaoPgto
     * instance, which gerarDiasVencimento supplies implicitly through this.
     */
    public class GerarDiasVencimentoException extends Exception {
        public GerarDiasVencimentoException(String errorMessage) {
            super(errorMessage);
        }
    }
    /**
     * Also an inner class that needs an enclosing instance; gerarDiasVencimento never throws it.
     */
    public class VerificaBoletoException extends Exception {
        public VerificaBoletoException(String errorMessage) {
            super(errorMessage);
        }
    }
}
