/*
 * Gathers static factory methods for the bean types. Each takes no arguments and returns a new
 * instance from the no-argument constructor. Nothing is cached or shared, so every call yields a
 * distinct object. For Agenda, AliqAnexo and AnexoSimples, that object holds an empty
 * ContentValues that the caller fills through setters and audit helpers before reading it with
 * getAsContentValues.
 */
package br.com.cyrefen.bean;

public class BeanFactory {

	/**
	 * @return Cidade
	 */
	public static Cidade createCidade() {
		return new Cidade();
	}

	/**
	 * @return Cliente
	 */
	public static Cliente createCliente() {
		// Cliente.TABELA and Cliente.CODIGO are the targets of Agenda's foreign key and insert
		// trigger, so Cliente rows must exist before Agenda rows that point to them are inserted.
		return new Cliente();
	}

	/**
	 * @return CondicaoPgto
	 */
	public static CondicaoPgto createCondicaoPgto() {
		return new CondicaoPgto();
	}

	/**
	 * @return Endereco
	 */
	public static Endereco createEndereco() {
		return new Endereco();
	}

	/**
	 * @return Estado
	 */
	public static Estado createEstado() {
		return new Estado();
	}

	/**
	 * @return Fabricante
	 */
	public static Fabricante createFabricante() {
		return new Fabricante();
	}

	/**
	 * @return Unidade
	 */
	public static Unidade createUnidade() {
		return new Unidade();
	}

	/**
	 * @return Veiculo
	 */
	public static Veiculo createVeiculo() {
		return new Veiculo();
	}

	/**
	 * @return Vendedor
	 */
	public static Vendedor createVendedor() {
		return new Vendedor();
	}

	/**
	 * @return Produto
	 */
	public static Produto createProduto() {
		return new Produto();
	}

	/**
	 * @return ProdutoClasse
	 */
	public static ProdutoClasse createProdutoClasse() {
		return new ProdutoClasse();
	}

	/**
	 * @return TipoPedido
	 */
	public static TipoPedido createTipoPedido() {
		return new TipoPedido();
	}

	/**
	 * @return Pedido
	 */
	public static Pedido createPedido() {
		return new Pedido();
	}

	/**
	 * @return PedidoProd
	 */
	public static PedidoProd createPedidoProd() {
		return new PedidoProd();
	}

	/**
	 * @return Usuario
	 */
	public static Usuario createUsuario() {
		return new Usuario();
	}

	/**
	 * @return Empresa
	 */
	public static Empresa createEmpresa() {
		return new Empresa();
	}

	/**
	 * @return MargemCliente
	 */
	public static MargemCliente createMargemCliente() {
		return new MargemCliente();
	}

	/**
	 * @return ProdCustoDesp
	 */
	public static ProdCustoDesp createProdCustoDesp() {
		return new ProdCustoDesp();
	}

	/**
	 * @return ContasReceber
	 */
	public static ContasReceber createContasReceber() {
		return new ContasReceber();
	}

	/**
	 * @return PedidoSequencia
	 */
	public static PedidoSequencia createPedidoSequencia() {
		return new PedidoSequencia();
	}

	/**
	 * @return ProdutoBlob
	 */
	public static ProdutoBlob createProdutoBlob() {
		return new ProdutoBlob();
	}

	/**
	 * @return FechaVenda
	 */
	public static FechaVenda createFechaVenda() {
		return new FechaVenda();
	}

	/**
	 * @return HisCliente
	 */
	public static HisCliente createHisCliente() {
		return new HisCliente();
	}

	/**
	 * @return HisClienteMotivo
	 */
	public static HisClienteMotivo createHisClienteMotivo() {
		return new HisClienteMotivo();
	}

	/**
	 * @return TabPreco
	 */
	public static TabPreco createTabPreco() {
		return new TabPreco();
	}

	/**
	 * @return TabPrecoSub
	 */
	public static TabPrecoSub createTabPrecoSub() {
		return new TabPrecoSub();
	}

	/**
	 * @return TabPrecoProd
	 */
	public static TabPrecoProd createTabPrecoProd() {
		return new TabPrecoProd();
	}

	public static Roteiro createRoteiro(){
		return new Roteiro();
	}

	public static RoteiroCliente createRoteiroCli(){
		return new RoteiroCliente();
	}

	/**
	 * The returned Agenda starts with an empty ContentValues, so its getters throw until the
	 * matching setters have been called.
	 */
	public static Agenda createAgenda(){
		return new Agenda();
	}
	
	public static Ncm createNcm(){
		return new Ncm();
	}
	
	public static NaturezaOp createNaturezaOp(){
		return new NaturezaOp();
	}
	
	public static Ncmaliq createNcmaliq(){
		return new Ncmaliq();
	}
	
	public static TribIcms createTribIcms(){
		return new TribIcms();
	}
	
	public static NatOpcSt createNatOpcSt(){
		return new NatOpcSt();
	}

	public static NcmCfg createNcmCfg(){
		return new NcmCfg();
	}
	
	/**
	 * A new AliqAnexo has no CDANEXO set. It must be given the code of an existing AnexoSimples
	 * row before it is inserted, or the table's trigger aborts the insert.
	 */
	public static AliqAnexo createAliqAnexo(){
		return new AliqAnexo();
	}
	
	/**
	 * The new AnexoSimples has neither CDANEXO nor IDANEXO set, and it has no audit columns until
	 * getUserInsert is called.
	 */
	public static AnexoSimples createAnexoSimples(){
		return new AnexoSimples(); 
	}

	public static NFePedido createNFePedido(){
		return new NFePedido();
	}
	
	public static NFeProduto createNfeProduto(){
		return new NFeProduto();
	}
	
	public static DescFlexProduto createDescFlexProduto(){
		return new DescFlexProduto();
	}
}
