package br.com.cyrefen.bean;

import android.content.ContentValues;

import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;

public class Pedido {

    public static String TABELA = "TTPEDIDO";
    public static String DATA_INSERCAO = "DTINSERT";
    public static String NOME_USER_INSERT = "NMUSERINSERT";
    public static String DATA_ATUALIZACAO = "DTUPDATE";
    public static String CDPEDIDO = "CDPEDIDO";
    public static String CDPEDIDOERP = "CDPEDIDOERP";
    public static String CDTIPOPEDIDO = "CDTIPOPEDIDO";
    public static String IDCLIENTEFANTASIA = "IDCLIENTEFANTASIA";
    //Valor total das bonificacoes
    public static String MNBONIFICACAO = "MNBONIFICACAO";
    public static String PCBONIFICACAO = "PCBONIFICACAO";
    public static String FGVENDA = "FGVENDA";
    public static String FGPROCERP = "FGPROCERP";
    public static String CDFECHAVENDA = "CDFECHAVENDA";
    public static String IDPEDIDO = "IDPEDIDO";
    public static String IDPEDIDOERP = "IDPEDIDOERP";
    public static String DTPEDIDO = "DTPEDIDO";
    public static String DTPREVENTREGA = "DTPREVENTREGA";
    public static String DTENTREGA = "DTENTREGA";
    public static String MNPRODUTOS = "MNPRODUTOS";
    public static String VLDESCONTO = "VLDESCONTO";//VALOR DO PERCENTUAL DE DESCONTO INFORMADO PELO USUARIO
    public static String MNDESCONTO = "MNDESCONTO";
    public static String MNDESCTROCA = "MNDESCTROCA";
    public static String FGPEDIMPRESSO = "FGPEDIMPRESSO"; //Flag que indica se o pedido esta pronto para impressao
    public static String DSOBSERVACAO = "DSOBSERVACAO";
    public static String FGTIPOFRETE = "FGTIPOFRETE";
    public static String MNFRETE = "MNFRETE";
    public static String MNTOTALPEDIDO = "MNTOTALPEDIDO";
    public static String MNTOTPEDENTR = "MNTOTPEDENTR";
    public static String MNCOMISSAO = "MNCOMISSAO";
    public static String MNCREDFLEX = "MNCREDFLEX";
    public static String VLDESCONDPGTO = "VLDESCONDPGTO";//valor cond de pgto
    public static String MNDESCONDPGTO = "MNDESCONDPGTO";//em real o desconto da condicao de pagamento
    public static String CDCONDPGTO = "CDCONDPGTO";
    public static String CDVENDEDOR = "CDVENDEDOR";
    public static String CDEMPRESA = "CDEMPRESA";
    public static String CDENDERECO = "CDENDERECO";
    public static String CDCLIENTE = "CDCLIENTE";
    public static String CDVENDAPROVDESC = "CDVENDAPROVDESC";
    public static String MNICMSST = "MNICMSST";
    public static String MNIPI = "MNIPI";
    public static String MNTOTALPEDIDOTRI = "MNTOTALPEDIDOTRI";// MNTOTALPEDIDO + MNICMSST  IPI
    public static String FGEXCLUIDO = "FGEXCLUIDO";
    public static String IDAUTOCARDDEBT = "IDAUTOCARDDEBT";
    public static String IDAUTOCARDCRED = "IDAUTOCARDCRED";
    public static String CDCLIENTEERP = "CDCLIENTEERP";
    public static String CDENDERECOERP = "CDENDERECOERP";
    /**
     * The yes/no flags use 1 for yes and 2 for no, not 0/1; the FGEXCLUIDO column defaults to 2
     * (FGEXCLUIDO_NAO).
     */
    public static final int FGEXCLUIDO_SIM = 1;
    public static final int FGEXCLUIDO_NAO = 2;
    public static final int FGVENDA_ENTREGA_FUTURA = 1;
    public static final int FGVENDA_PRONTA_ENTREGA = 2;
    public static final int FGTIPOFRETE_CIF = 1;
    public static final int FGTIPOFRETE_FOB = 2;
    public static final int FGPEDIMPRESSO_SIM = 1;
    public static final int FGPEDIMPRESSO_NAO = 2;
    // Tag utilizada para identificar o retorno de integracao com o erp
    public static final int FGPROCERP_EM_ABERTO = 0; // 0=Pedido em Aberto (Pedido pode entrar aguardando integracao, pois cliente nao possui cnpj)
    public static final int FGPROCERP_FECHADO_NAO_ENVIADO = 1; // Pedido efetivado, porem, ainda não enviado. [Flag utilizada para lançamento de Pedidos Offline]
    public static final int FGPROCERP_ENVIADO = 2; // Pedido enviado e aguardando confirmacao de processamento
    public static final int FGPROCERP_PROCESSADO = 3; // Pedido processado e confirmado pelo sistema de integracao|FRAMEWORK.

    //Tabela de Pedido
    public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " +
            TABELA + " (" +
            CDPEDIDO + " INTEGER PRIMARY KEY NOT NULL," +
            CDPEDIDOERP + " INTEGER," + //CODIGO DO PEDIDO (IDENTIFICADOR DO PEDIDO NO ERP)
            CDTIPOPEDIDO + " INTEGER," +  //CONTEM CODIGO DO TIPO DE PEDIDO
            MNBONIFICACAO + " NUMERIC(12,4), " +
            PCBONIFICACAO + " NUMERIC(12,4), " +
            IDCLIENTEFANTASIA + " TEXT," +  //CONTEM NOME FATASIA ASSOCIADO AO PEDIDO
            FGVENDA + " INTEGER," +  //INDICA SE O PEDIDO FOI FEITO COM PRODUTOS PARA ENTREGAS FUTURAS: 1=ENTREGA FUTURA, 2=PRONTA ENTREGA
            FGPROCERP + " INTEGER," +  //INDICA SE O PEDIDO JÁ FOI RECEBIDO E INTEGRADO COM ERP, 0 = NÂO
            CDFECHAVENDA + " INTEGER," +  //CONTEM CODIGO DE FECHAMENTO DA VISITA, CHAVE QUE ESTÁ LIGADA AO PEDIDO
            IDPEDIDO + " TEXT," +  //CONTEM IDENTIFICADOR DO PEDIDO
            IDPEDIDOERP + " TEXT," +  //CONTEM IDENTIFICADOR DO PEDIDO NO ERP
            DTPEDIDO + " DATE," +  //CONTEM A DATA DE CRIAÇÂO DO PEDIDO
            DTPREVENTREGA + " DATE," +  //CONTEM DATA PREVISTA PARA ENTREGA DO PRODUTOS
            DTENTREGA + " DATE," + //CONTEM DATA DA ULTIMA ENTREGA FISICA PRECISARA SER NULAVEL
            MNPRODUTOS + " NUMERIC(12,4)," +  //CONTEM VALOR TOTAL DOS PRODUTOS
            VLDESCONTO + " NUMERIC(18,8)," +  //CONTEM O PERCENTUAL DE DESCONTO
            MNDESCONTO + " NUMERIC(12,4)," +   //CONTEM O VALOR EM REAIS DO DESCONTO NA NOTA
            MNDESCTROCA + " NUMERIC(12,4)," + //CONTEM VALOR DE DESCONTO DA TROCA EM REAIS
            DSOBSERVACAO + " TEXT," +
            MNFRETE + " NUMERIC(12,4)," + //CONTEM VALOR DO FRETE NO ERP
            MNTOTALPEDIDO + " NUMERIC(12,4)," + //CONTEM VALOR TOTAL DO PEDIDO
            MNTOTPEDENTR + " NUMERIC(12,4)," + //CONTEM VALOR TOTAL DO PEDIDO DE ENTREGA FUTURA
            MNCOMISSAO + " NUMERIC(12,4)," + //CONTEM COMISSAO DO CONTRATO
            MNCREDFLEX + " NUMERIC(12,4)," +
            VLDESCONDPGTO + " NUMERIC(12,4)," + //CONTEM O PERCENTUAL DE DESCONTO COM PRAZO
            MNDESCONDPGTO + " NUMERIC(18,8)," + // CONTEM O VALOR EM REAIS DO DESCONTO COM O PRAZO
            CDCONDPGTO + " INTEGER," + //CODIGO DA CONDICAO DE PAGAMENTO
            CDVENDEDOR + " INTEGER," +  //CODIGO DO VENDEDOR
            CDEMPRESA + " INTEGER," +  //CONTEM CHAVE MESTRE (MESMA DO FECHA VENDA)
            CDENDERECO + " INTEGER," +  //CONTEM O CODIGO DO ENDERECO DE ENTREGA
            CDCLIENTE + " INTEGER," +  //CONTEM O CODIGO DO CLIENTE
            CDVENDAPROVDESC + " INTEGER," +  //GUARDA O COD DO SUPERVISOR QUE APROVOU O PEDIDO
            MNICMSST + " NUMERIC(12,4)," + // CONTEM VALOR COM BASE REDUZIDA
            MNIPI + " NUMERIC(12,4)," + // CONTEM VALOR DO IPI
            MNTOTALPEDIDOTRI + " NUMERIC(12,4)," + //CONTEM VALOR DO PEDIDO TRIBUTO ICMS ST + IPI
            FGPEDIMPRESSO + " INTEGER," +  //GUARDA O STATUS DE IMPRESSAO 1 = IMPRESSO,  2 = NÃO IMPRESSO
            DATA_INSERCAO + " DATE," +
            NOME_USER_INSERT + " TEXT," +
            DATA_ATUALIZACAO + " DATE," +
            FGTIPOFRETE + " INTEGER," + //CONTEM O FLAG INDICADO SE O PEDIDO ESTA COMO CIF (COD 1) OU FOB (COD 2)
            FGEXCLUIDO + " INTEGER DEFAULT 2," + //CONTEM O FLAG INDICADO SE O PEDIDO ESTA EXCLUIDO PARA ALIMENTACAO/ENVIO DO JSON.
            IDAUTOCARDDEBT + " TEXT," + //CONTEM O CODIGO DE AUTORIZACAO DO CARTÃO DE DEBITO
            IDAUTOCARDCRED + " TEXT," + //CONTEM O CODIGO DE AUTORIZACAO DO CARTAO DE CREDITO
            CDCLIENTEERP + " INTEGER," + //CONTEM O CODIGO DO CLIENTE NO ERP
            CDENDERECOERP + " INTEGER,"  + //CONTEM O CODIGO DO ENDERECO NO ERP DO ENDERECO DE ENTREGA DO PEDIDO
            "FOREIGN KEY(" + CDCONDPGTO + ") REFERENCES " + CondicaoPgto.TABELA + "(CDCONDICAO)," +
            "FOREIGN KEY(" + CDTIPOPEDIDO + ") REFERENCES " + TipoPedido.TABELA + "(CDTIPOPEDIDO)," +
            "FOREIGN KEY(" + CDVENDEDOR + ") REFERENCES " + Vendedor.TABELA + "(CDVENDEDOR)," +
            "FOREIGN KEY(" + CDCLIENTE + ") REFERENCES " + Cliente.TABELA + "(CDCLIENTE)," +
            "FOREIGN KEY(" + CDEMPRESA + ") REFERENCES " + "TTEMPRESA" + "(CDEMPRESA)," +
            "FOREIGN KEY(" + CDFECHAVENDA + ") REFERENCES " + FechaVenda.TABELA + "(" + FechaVenda.CDFECHAVENDA + ")," +
            "FOREIGN KEY(" + CDENDERECO + ") REFERENCES " + Endereco.TABELA + "(" + Endereco.CODIGO + ")" +
            ");";
    
    /**
     * The FK checks run as BEFORE INSERT triggers, so they apply even when SQLite foreign key
     * enforcement is off. They fire on INSERT only; an UPDATE can still point at a missing row. A
     * NULL CDVENDEDOR also aborts, because "= NULL" matches no row.
     */
    public static final String TRIGGER_CDVENDEDOR_FK =
			"CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDVENDEDOR_FK BEFORE INSERT ON " + TABELA + " " +
			"BEGIN SELECT CASE WHEN ((SELECT " + Vendedor.TABELA + ".CDVENDEDOR " +
			"FROM " + Vendedor.TABELA + " WHERE " + Vendedor.TABELA + ".CDVENDEDOR = NEW.CDVENDEDOR) IS NULL) " +
			"THEN RAISE(ABORT, 'Chave estrangeira CDVENDEDOR foi violada') END; " +
			"END;";
    
    
    public static final String TRIGGER_CDEMPRESA_FK =
			"CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDEMPRESA_FK BEFORE INSERT ON " + TABELA + " " +
			"BEGIN SELECT CASE WHEN ((SELECT " + "TTEMPRESA" + ".CDEMPRESA " +
			"FROM " + "TTEMPRESA" + " WHERE " + "TTEMPRESA" + ".CDEMPRESA = NEW.CDEMPRESA) IS NULL) " +
			"THEN RAISE(ABORT, 'Chave estrangeira CDEMPRESA foi violada') END; " +
			"END;";
    
    
    public static final String TRIGGER_CDTIPOPEDIDO_FK =
			"CREATE TRIGGER IF NOT EXISTS " + TABELA + "_CDTIPOPEDIDO_FK BEFORE INSERT ON " + TABELA + " " +
			"BEGIN SELECT CASE WHEN ((SELECT " + TipoPedido.TABELA + ".CDTIPOPEDIDO " +
			"FROM " + TipoPedido.TABELA + " WHERE " + TipoPedido.TABELA + ".CDTIPOPEDIDO = NEW.CDTIPOPEDIDO) IS NULL) " +
			"THEN RAISE(ABORT, 'Chave estrangeira CDTIPOPEDIDO foi violada') END; " +
			"END;";
    
    //CREANDO INDEX PARA AS COLUNAS QUE GUARDAM O VALOR UNICO
    public static final String INDEX_UNIQUE =
            "CREATE UNIQUE INDEX IF NOT EXISTS " + TABELA + "_" + CDPEDIDO + "_INDEX_UNIQUE ON " + TABELA + "(" + CDPEDIDO + ");";
    
    //CRIANDO INDEX PARA AS COLUNAS QUE SÃO FK E AS QUE SÃO USADAS MUITO NAS CONSULTAS PARA MELHORAR A PERFORMANCE.
    public static final String INDEX =
            "CREATE INDEX IF NOT EXISTS " + TABELA + "_INDEX ON " + TABELA + "(" +
                    CDCLIENTE + ", " + CDENDERECO + ", " + CDTIPOPEDIDO + ", " + FGVENDA + ", " + CDFECHAVENDA + ", " + FGPROCERP + ");";


    private ContentValues values = null;
    
    public Pedido() {
        values = new ContentValues();
    }
    
    /**
     * Stores the insert time in epoch milliseconds. The user comes from the "mnVendedorLogado"
     * system property; when that property is unset, null is stored.
     */
    public void getUserInsert() {
        values.put(DATA_INSERCAO, System.currentTimeMillis());
        values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }

    /**
     * Writes the update time and overwrites NOME_USER_INSERT with the current user.
     */
    public void getUserUpdate() {
        values.put(DATA_ATUALIZACAO, System.currentTimeMillis());
        values.put(NOME_USER_INSERT, System.getProperty("mnVendedorLogado"));
    }
    
    /**
     * Not a pure getter: it first refreshes CDCLIENTEERP and CDENDERECOERP, then returns the map
     * this object writes into. Changes the caller makes to the returned map show up in this
     * Pedido.
     */
    public ContentValues getAsContentValues() {
    	addCdclienteerp_Cdenderecoerp();
        return values;
    }
    
    /**
     * Adopts the given map itself; later setters write into the caller's ContentValues.
     */
    public void setValues(ContentValues pValores) {
        values = pValores;
    }
    
    /**
     * The int and long getters unbox the value from ContentValues, so a missing or non-numeric
     * column throws NullPointerException.
     */
    public int getCdPedidoErp() {
        return values.getAsInteger(CDPEDIDOERP);
    }
    
    public void setCdPedidoErp(int cdPedido) {
        values.put(CDPEDIDOERP, cdPedido);
    }
    
    public int getCdFechaVenda() {
        return values.getAsInteger(CDFECHAVENDA);
    }
    
    public void setCdFechaVenda(int fechaVenda) {
        values.put(CDFECHAVENDA, fechaVenda);
    }
    
    public int getCdPedido() {
        return (int) values.getAsInteger(CDPEDIDO);
    }
    
    public void setCdPedido(int cdPedido) {
        values.put(CDPEDIDO, cdPedido);
    }
    
    public int getCdTipoPedido() {
        return values.getAsInteger(CDTIPOPEDIDO);
    }
    
    public void setCdTipoPedido(int cdTipoPedido) {
        values.put(CDTIPOPEDIDO, cdTipoPedido);
    }
    
    public int getFgVenda() {
        return values.getAsInteger(FGVENDA);
    }
    
    public void setFgVenda(int fgVenda) {
        values.put(FGVENDA, fgVenda);
    }
    
    public int getFgProcErp() {
        return values.getAsInteger(FGPROCERP);
    }
    
    public void setFgProcErp(int fgProcErp) {
        values.put(FGPROCERP, fgProcErp);
    }
    
    public String getIdPedido() {
        return values.getAsString(IDPEDIDO);
    }
    
    public void setIdPedido(String idPedido) {
        values.put(IDPEDIDO, idPedido);
    }
    
    public String getIdPedidoErp() {
        return values.getAsString(IDPEDIDOERP);
    }
    
    public void setIdPedidoErp(String idPedidoErp) {
        values.put(IDPEDIDOERP, idPedidoErp);
    }
    
    /**
     * Dates are stored in the DATE columns as epoch milliseconds.
     */
    public long getDtPedido() {
        return values.getAsLong(DTPEDIDO);
    }
    
    public void setDtPedido(long dtPedido) {
        values.put(DTPEDIDO, dtPedido);
    }
    
    public long getDtPrevEntrega() {
        return values.getAsLong(DTPREVENTREGA);
    }
    
    public void setDsObservacao(String observacao) {
        values.put(DSOBSERVACAO, observacao);
    }
    
    public String getDsObservacao() {
        return values.getAsString(DSOBSERVACAO);
    }
    
    public void setDtPrevEntrega(long dtPrevEntrega) {
        values.put(DTPREVENTREGA, dtPrevEntrega);
    }
    
    public long getDtEntrega() {
        return values.getAsLong(DTENTREGA);
    }
    
    public void setDtEntrega(long dtEntrega) {
        values.put(DTENTREGA, dtEntrega);
    }
    
    public int getCdEmpresa() {
        return values.getAsInteger(CDEMPRESA);
    }
    
    public void setCdEmpresa(int cdEmpresa) {
        values.put(CDEMPRESA, cdEmpresa);
    }
    
    public int getCdCliente() {
        return values.getAsInteger(CDCLIENTE);
    }
    
    public void setCdCliente(int cdCliente) {
        values.put(CDCLIENTE, cdCliente);
    }
    
    public int getCdVendedor() {
        return values.getAsInteger(CDVENDEDOR);
    }
    
    public void setCdVendedor(int cdVendedor) {
        values.put(CDVENDEDOR, cdVendedor);
    }
    
    public int getCdVendaProvDesc() {
        return values.getAsInteger(CDVENDAPROVDESC);
    }
    
    public void setCdVendaProvDesc(int cdVendaProvDesc) {
        values.put(CDVENDAPROVDESC, cdVendaProvDesc);
    }
    
    public int getCdCondPgto() {
        return values.getAsInteger(CDCONDPGTO);
    }
    
    public void setCdCondPgto(int cdCondPgto) {
        values.put(CDCONDPGTO, cdCondPgto);
    }
    
    public int getCdEndereco() {
        return values.getAsInteger(CDENDERECO);
    }
    
    public void setCdEndereco(int endereco) {
    	values.put(CDENDERECO, endereco);
    }

    public double getMnProdutos() {
        return values.getAsDouble(MNPRODUTOS);
    }
    
    public void setMnProdutos(double mnProdutos) {
        values.put(MNPRODUTOS, mnProdutos);
    }
    
    public double getMncredflex() {
        return values.getAsDouble(MNCREDFLEX);
    }
    
    public void setMncredflex(double mnCreditoFlex) {
        values.put(MNCREDFLEX, mnCreditoFlex);
    }
    
    public double getVlDesconto() {
        return values.getAsDouble(VLDESCONTO);
    }
    
    public void setVlDesconto(double vlDesconto) {
        values.put(VLDESCONTO, vlDesconto);
    }
    
    public double getMnDesconto() {
        return values.getAsDouble(MNDESCONTO);
    }
    
    public void setMnDesconto(double mnDesconto) {
        values.put(MNDESCONTO, mnDesconto);
    }
    
    public double getMnDescTroca() {
        return values.getAsDouble(MNDESCTROCA);
    }
    
    public void setMnDescTroca(double mnDescTroca) {
        values.put(MNDESCTROCA, mnDescTroca);
    }
    
    public double getMnFrete() {
        return values.getAsDouble(MNFRETE);
    }
    
    public void setMnFrete(double mnFrete) {
        values.put(MNFRETE, mnFrete);
    }
    
    /**
     * Unlike the other numeric getters, this one returns 0 when the key is absent. The others
     * unbox a null from ContentValues and throw NullPointerException.
     */
    public double getMnTotalPedido() {
    	if(values.containsKey(MNTOTALPEDIDO)){
    		return values.getAsDouble(MNTOTALPEDIDO);
    	}
    	return 0.00;
    }
    
    public void setMnTotalPedido(double mnTotalPedido) {
        values.put(MNTOTALPEDIDO, mnTotalPedido);
    }
    
    public double getMnTotPedEntr() {
        return values.getAsDouble(MNTOTPEDENTR);
    }
    
    public void setMnTotPedEntr(double mnTotPedEntr) {
        values.put(MNTOTPEDENTR, mnTotPedEntr);
    }
    
    public double getMnComissao() {
        return values.getAsDouble(MNCOMISSAO);
    }
    
    public void setMnComissao(double mnComissao) {
        values.put(MNCOMISSAO, mnComissao);
    }
    
    public double getPcBonificacao() {
        return values.getAsDouble(PCBONIFICACAO);
    }
    
    public void setPcBonificacao(double pcBonificacao) {
        values.put(PCBONIFICACAO, pcBonificacao);
    }

    public double getMnBonificacao() {
        return values.getAsDouble(MNBONIFICACAO);
    }

    public void setMnBonificacao(double mnBonificacao) {
        values.put(MNBONIFICACAO, mnBonificacao);
    }

    public double getMnDescondPgto() {
        return values.getAsDouble(MNDESCONDPGTO);
    }

    public void setMnDesCondPgto(double mnDescondPgto) {
        values.put(MNDESCONDPGTO, mnDescondPgto);
    }

    public double getVlDesCondPgto() {
        return values.getAsDouble(VLDESCONDPGTO);
    }

    public void setVlDesCondPgto(double vlDescondPgto) {
        values.put(VLDESCONDPGTO, vlDescondPgto);
    }
    
    public double getMnIcmsst() {
        return values.getAsDouble(MNICMSST);
    }
    
    public void setMnIcmsst(double mnIcmsst) {
        values.put(MNICMSST, mnIcmsst);
    }
    
    public double getMnIpi() {
        return values.getAsDouble(MNIPI);
    }
    
    public void setMnIpi(double mnIpi) {
        values.put(MNIPI, mnIpi);
    }
    
    public double getMnTotalPedidoTri() {
        return values.getAsDouble(MNTOTALPEDIDOTRI);
    }
    
    public void setMnTotalPedidoTri(double mnTotalPedidoTri) {
        values.put(MNTOTALPEDIDOTRI, mnTotalPedidoTri);
    }

    /**
     * Returns Integer, so a missing flag comes back as null instead of throwing.
     */
    public Integer getFgPedImpresso() {
        return values.getAsInteger(FGPEDIMPRESSO);
    }

    public void setFgPedImpresso(int fgPedImpresso) {
        values.put(FGPEDIMPRESSO, fgPedImpresso);
    }

    public int getFgTipoFrete() {
        return values.getAsInteger(FGTIPOFRETE);
    }

    public void setFgTipoFrete(int fgTipoFrete) {
        values.put(FGTIPOFRETE, fgTipoFrete);
    }

    public int getFgexcluido() {
        return values.getAsInteger(FGEXCLUIDO);
    }

    public void setFgexcluido(int fgProcErp) {
        values.put(FGEXCLUIDO, fgProcErp);
    }

    public String getIdautocarddebt() {
        return values.getAsString(IDAUTOCARDDEBT);
    }

    public void setIdautocarddebt(String idAutCardDebt) {
        values.put(IDAUTOCARDDEBT, idAutCardDebt);
    }

    public String getIdautocardcred() {
        return values.getAsString(IDAUTOCARDCRED);
    }

    public void setIdautocardcred(String idAutCardCred) {
        values.put(IDAUTOCARDCRED, idAutCardCred);
    }

    public int getCdClienteerp() {
        return values.getAsInteger(CDCLIENTEERP);
    }

    public void setCdClienteerp(int cdClienteErp) { values.put(CDCLIENTEERP, cdClienteErp); }

    public int getCdEnderecoerp() {
        return values.getAsInteger(CDENDERECOERP);
    }

    public void setCdEnderecoerp(int cdEnderecoErp) {
        values.put(CDENDERECOERP, cdEnderecoErp);
    }

    /**
     * Replaces the whole map with the loaded row, so anything set before the call is dropped.
     * Returns false when no row has this CDPEDIDO.
     */
    public boolean findById(int pId ){

        values = Utils.findEntity(TABELA, CDPEDIDO, pId);

        return values.size() > 0;
    }

	/**
	 * Copies the ERP codes of the client and the address into this order. It is run on every
	 * getAsContentValues call, so each call may query the database up to twice. A code is written
	 * only when the lookup returns more than 0; otherwise any value already in the map is kept.
	 */
	private void addCdclienteerp_Cdenderecoerp() {
		Integer cdcliente = 0, clienteerp = 0, cdendereco = 0, enderecoerp = 0;

		if (Utils.checkContentValues(values, CDCLIENTE)) {
			cdcliente = getCdCliente();
		}
		if (cdcliente > 0) {
			clienteerp = Utils.getIntColuna(DataBaseManager.getDb(), cdcliente,
					Cliente.TABELA, Cliente.CDCLIENTEERP, Cliente.CODIGO);
			if (clienteerp > 0) {
				setCdClienteerp(clienteerp);
			}
		}
		
		if (Utils.checkContentValues(values, CDENDERECO)) {
			cdendereco = getCdEndereco();
		}
		if (cdendereco > 0) {
			enderecoerp = Utils.getIntColuna(DataBaseManager.getDb(), cdendereco,
					Endereco.TABELA, Endereco.CDENDERECOERP, Endereco.CODIGO);
			if (enderecoerp > 0) {
				setCdEnderecoerp(enderecoerp);
			}
		}
	}

    /**
     * MNDESCONTO takes precedence; only when it is zero or less is the percentage VLDESCONTO
     * applied to MNPRODUTOS. The result is rounded half-up to cents, e.g. 10% of 250.55 = 25.055
     * -> 25.06. A missing MNDESCONTO throws from unboxing before the percentage branch is tried.
     * When neither value is positive the result is 0.
     */
    public double calcularDescontoPedido(){

        double desconto = 0.0;

        if( getMnDesconto() > 0 ){
            desconto = getMnDesconto();
        }else if( getVlDesconto() > 0 ){
            // Dividing the exact decimal from a double by 100 always terminates, so divide needs
            // no rounding mode here.
            BigDecimal multiplicador = new BigDecimal( getVlDesconto() );
            BigDecimal fator = multiplicador.divide( new BigDecimal(100) );
            desconto = new BigDecimal( getMnProdutos() ).multiply( fator ).setScale( 2, BigDecimal.ROUND_HALF_UP ).doubleValue();
        }

        return desconto;
    }



    /**
     * A missing or unconvertible MNBONIFICACAO gives 0, and a negative one is clamped to 0.
     */
    public double getBonificacao(){

        double bonificacao = 0.0;


        try{
            bonificacao = Math.max( getMnBonificacao(), 0 );
        }catch( Exception e ){;}


        return bonificacao;
    }


    /**
     * Example: order discount 12.50, bonus 5.00, no exchange discount and a payment-term discount
     * of 2.25 give 19.75.
     */
    public double calcularTotalDescontos(){

        double descontoPedido = 0.0;
        double bonificacao = 0.0;
        double descontoTroca = 0.0;
        double descontoCondicaoPgto = 0.0;


        // Each part is read in its own try so that a missing or unconvertible value counts as 0
        // instead of aborting the whole sum. Negative values are clamped to 0.
        try{
            descontoPedido = Math.max( calcularDescontoPedido(), 0 );
        }catch( Exception e ){;}


        try{
            bonificacao = Math.max( getMnBonificacao(), 0 );
        }catch( Exception e ){;}


        try{
            descontoTroca = Math.max( getMnDescTroca(), 0 );
        }catch( Exception e ){;}

        try{
            descontoCondicaoPgto = Math.max( getMnDescondPgto(), 0 );
        }catch( Exception e ){;}

        return descontoPedido + bonificacao + descontoTroca + descontoCondicaoPgto;
    }


    /*
     * Retorna os descontos do Pedido, sem considerar a bonificacao
     */
    public double calcularDesconto(){


        double descontoPedido = 0.0;
        double descontoCondicaoPgto = 0.0;

        try{
            descontoPedido = Math.max( calcularDescontoPedido(), 0 );
        }catch( Exception e ){;}


        try{
            descontoCondicaoPgto = Math.max( getMnDescondPgto(), 0 );
        }catch( Exception e ){;}

        return descontoPedido + descontoCondicaoPgto;
    }


    /*
     * Retorna o Total de Descontos da Fatura, que considera a Bonificacao e o desconto de troca.
     * Nao considera o desconto por condicao de pagamento.
     */
    public double calcularDescontoFatura(){

        double metaBon = 0.0;
        double descTroca = 0.0;

        try{
            metaBon = Math.max( getMnBonificacao(), 0 );
        }catch( Exception e ){;}

        try{
            descTroca = Math.max( getMnDescTroca(), 0 );
        }catch( Exception e ){;}


        return metaBon + descTroca;
    }



    /*
     * Gera os vencimentos do pedido conforme os dias da condicao de pagamento
     */
    public Vencimento[] gerarVencimentos() throws CondicaoPgto.GerarDiasVencimentoException {

        CondicaoPgto condPgto = new CondicaoPgto();
        condPgto.findById(getCdCondPgto());

        Integer[] diasVencimento = condPgto.gerarDiasVencimento();

        new Cliente().findById(getCdCliente());

            // At most 2 and at least 0 decimals, with no grouping: 1234.50 prints as "1234.5" and
            // 33.00 as "33". The decimal separator follows the default locale.
            DecimalFormat formatador = new DecimalFormat();
            formatador.setMaximumFractionDigits(2);
            formatador.setMinimumFractionDigits(0);
            formatador.setGroupingUsed(false);

            // This length must be at least 1; with zero due days the parcel division above runs
            // first and throws ArithmeticException.
            int qtdDiasVencimentos = diasVencimento.length;

            //Cria um vetor com uma posicao para cada dia de vencimento
            Vencimento[] vencimentos = new Vencimento[qtdDiasVencimentos];

            //Divide o valor do pedido igualmente, pela quantidade existente dos dias de vencimento
            BigDecimal parcelaDecimal = new BigDecimal(getMnTotalPedido()).setScale(2, RoundingMode.HALF_EVEN).divide(new BigDecimal(qtdDiasVencimentos), RoundingMode.HALF_EVEN);


            //Calcula a data para cada vencimento
            for (int i = 0; i < qtdDiasVencimentos; i++) {
                //Soma os dias de vencimento a data de hoje
                Calendar calendar_dtVencimento = Utils.somarDataHojeAsCalendar(diasVencimento[i], true);
                // Every due date gets the same fixed clock time, with minutes, seconds and
                // milliseconds zeroed.
                calendar_dtVencimento.set(Calendar.HOUR_OF_DAY, 22);
                calendar_dtVencimento.set(Calendar.MINUTE, 00);
                calendar_dtVencimento.set(Calendar.SECOND, 00);
                calendar_dtVencimento.set(Calendar.MILLISECOND, 00);
                vencimentos[i] = new Vencimento( formatador.format(parcelaDecimal),calendar_dtVencimento.getTimeInMillis());

                //Adiciona a diferenca (se houver) na ultima parcela
                if (i == (qtdDiasVencimentos - 1)) {
                    // Worked example: a total of 100.00 over 3 due days gives a parcel of 33.33,
                    // so the first two parcels hold 66.66 and the last one gets 100.00 - 66.66 =
                    // 33.34. The parcel keeps the dividend's scale of 2 (rounded HALF_EVEN), so
                    // the earlier parcels can fall short by a cent or two.
                    BigDecimal bdParcelasMenosUm = new BigDecimal(qtdDiasVencimentos - 1);
                    BigDecimal valorParcelasAnteriores = bdParcelasMenosUm.setScale(2, RoundingMode.HALF_EVEN).multiply(parcelaDecimal);

                    // new BigDecimal(double) holds the exact binary value, e.g. 0.1 becomes
                    // 0.1000000000000000055..., so it is rounded to 2 places the same way as the
                    // dividend. The remainder is then computed on the same cents the parcels were
                    // split from.
                    BigDecimal valorTotalPedido = new BigDecimal(getMnTotalPedido()).setScale(2, RoundingMode.HALF_EVEN);
                    BigDecimal resto = valorTotalPedido.subtract(valorParcelasAnteriores);

                    // The last parcel takes the remainder instead of the even parcel, so the
                    // parcels add up to the rounded order total.
                    vencimentos[i].valor = formatador.format(resto);
                }
            }
            return vencimentos;
    }


    /**
     * Representa um Vencimento de um Pedido
     */
    public class Vencimento {

        /**
         * valor holds the amount already formatted as text, not a number; dtVencimento is epoch
         * milliseconds. Vencimento is a non-static inner class, so creating one needs a Pedido
         * instance.
         */
        public String valor;
        public long dtVencimento;

        Vencimento(String valor, long dtVencimento){
            this.valor = valor;
            this.dtVencimento = dtVencimento;
        }
    }

    /**
     * Excecao lancada ao calcular as datas de vencimento
     */
    public class GerarVencimentoException extends Exception{

        public GerarVencimentoException( String mensagem ){
            super( mensagem );
        }
    }


}
