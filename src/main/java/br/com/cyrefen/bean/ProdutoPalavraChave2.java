package br.com.cyrefen.bean;

/**
 * Keywords (TTPALAVRASCHAVE2) of each product. Its rows come as SQL from the import file
 * EXPRODPALAVRACHAVE2.DCT; the catalogue joins it to filter products by the selected keywords.
 */
public class ProdutoPalavraChave2 {

	public static String TABELA = "TTPRODPALAVRACHAVE2";

	public static String CDPRODUTO = "CDPRODUTO";
	public static String CDPALAVRACHAVE = "CDPALAVRACHAVE";

	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS "
			+ TABELA + " (" + CDPRODUTO + " INTEGER NOT NULL, "
			+ CDPALAVRACHAVE + " INTEGER NOT NULL, PRIMARY KEY (" + CDPRODUTO
			+ ", " + CDPALAVRACHAVE + "));";
}
