/*
 * Holds the key names for the user settings stored in PersistMap and the value codes stored under
 * some of those keys. NFeConfigActivity reads and writes the NFe keys and values.
 */
package br.com.cyrefen.sistema;

/*
 * Chaves e valores das configurações do usuário gravadas no PersistMap.
 */
public class PersistMapConstant {
    /**
     * Key whose stored value is one of the int codes 0 to 5 declared below.
     */
    public static final String REMOVER_PEDIDOS = "periodoRemoverPedidos";
    public static final int REMOVER_PEDIDOS_NENHUM = 0;
    public static final int REMOVER_PEDIDOS_MANTER_ULTIMOS_30_DIAS = 1;
    public static final int REMOVER_PEDIDOS_MANTER_ULTIMOS_3_MESES = 2;
    public static final int REMOVER_PEDIDOS_MANTER_ULTIMOS_6_MESES = 3;
    public static final int REMOVER_PEDIDOS_MANTER_ULTIMOS_9_MESES = 4;
    public static final int REMOVER_PEDIDOS_MANTER_ULTIMOS_12_MESES = 5;
    public static final String MOSTRAR_NOME_CATALOGO = "mostrarNomeCatalogo";
    public static final String MOSTRAR_MIX_PRODUTOS = "mostrarMixDeProdutos";
    public static final String MOSTRAR_OCUTA_BOTOES_CATALOGO_DETALHADO_INFO_E_HISTORICO = "mostrarOcultarBotoesDeInfoHistCatalogoDetalhado";
    /**
     * Keys for the boleto web-service settings.
     */
    public static final String BOLETO_CD = "boletows.cd";
    public static final String BOLETO_SECRET = "boletows.secret";
    public static final String BOLETO_ACCESS_TOKEN = "boletows.access_token";
    public static final String NFE_CNPJ = "nfews.cnpj";
    public static final String NFE_CHAVE_EMPRESA = "nfews.chaveEmpresa";
    public static final String NFE_TIPO_AMBIENTE = "nfews.tipoAmbiente";
    /**
     * Environment codes are stored as strings, and NFeConfigActivity compares them with equals
     * against the value read from the map.
     */
    public static final String NFE_TIPO_AMBIENTE_PRODUCAO = "1";
    public static final String NFE_TIPO_AMBIENTE_HOMOLOGACAO = "2";
    /**
     * Series value; NFeConfigActivity shows "1" when it is absent.
     */
    public static final String NFE_SERIE = "nfews.serie";
    public static final String IDEMAILEXPORTPED = "idEmailExportPed"; 
    /**
     * Endereços dos servidores, com o valor do fabricante quando a chave não existe (ver
     * AutoUpdate e TaskSendErrorFragment).
     */
    public static final String URL_ATUALIZACAO = "autoupdate.url";
    /**
     * Keys for the SMTP server, port, user and password settings.
     */
    public static final String SMTP_ERRO_SERVIDOR = "smtperro.servidor";
    public static final String SMTP_ERRO_PORTA = "smtperro.porta";
    public static final String SMTP_ERRO_USUARIO = "smtperro.usuario";
    public static final String SMTP_ERRO_SENHA = "smtperro.senha";
    public static final String NFE_URL = "nfews.url";
    public static final String BOLETO_URL = "boletows.url";
}
