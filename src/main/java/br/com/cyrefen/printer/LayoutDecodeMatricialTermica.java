/*
 * Turns one order from a SQLite database into a list of plain-text print lines driven by an XML
 * layout file, then hands those lines to one of several printer drivers or to an HTML preview.
 * getImprimirPedido runs two queries: one row per order item carrying the joined header data, and
 * one row of item sums. It walks the layout with a pull parser and fills each field through
 * appendCampo, which routes to alinhaTexto, getDt or getMn, then pads the result into pages with
 * blank header and footer lines. Text styles travel inside the lines as marker strings. Each
 * addTo* method and toHTML reads the markers it supports, strips all of them with
 * limparParametrosLinha, and outputs the rest, so these consumers take the list that
 * getImprimirPedido returns.
 */
package br.com.cyrefen.printer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import br.com.cyrefen.bean.Cidade;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.CondicaoPgto;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.Estado;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.Unidade;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.bean.xml.ReadWriteXMLObject;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.printer.driver.DPP350BT;
import br.com.cyrefen.printer.driver.GenericPrinter;
import br.com.cyrefen.printer.driver.LeopardoA7;
import br.com.cyrefen.printer.driver.SPRMTlllBTA;
import br.com.cyrefen.printer.driver.StarDP8340s;
import br.com.cyrefen.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A holder of static helpers with no instance state. All parsing state lives in locals of
 * getImprimirPedido, so calls share nothing but the constants.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class LayoutDecodeMatricialTermica {
	
	public static final String TAG = "LayoutDecodeMatricial";
	
	/**
	 * Returns null when the item query yields no rows, and the layout file is then never opened.
	 * The joins are all inner joins, so an order that lacks any joined record, such as its city or
	 * payment condition, also yields no rows. A non-numeric value in an integer attribute or in
	 * quebralinha text makes Integer.parseInt throw out of this method.
	 */
	public static ArrayList<String> getImprimirPedido(DataBaseManager db, int cdpedido, File arquivoLayout) throws Exception {
		ArrayList<String> linhasTexto = null;
		int totalPaginas = 1;
		int linhasPorPagina = 0, linhasCabecalho = 0, linhasRodape = 0;

		SQLiteDatabase database = db.getReadableDatabase();
		Cursor cProutos = null;
		Cursor cTotal = null;
		FileInputStream fisLayout = null;
		try {
			// Both queries run inside one transaction, which the finally block ends through
			// db.endTransaction.
			database.beginTransaction();
			
			// Each row repeats the order, client, company and address columns next to one item's
			// columns, ordered by item number. Header fields are therefore read from the first
			// row. The WHERE clause writes the alias as "P", and SQLite matches it to "p" because
			// identifiers are case-insensitive.
			cProutos = database.query(Pedido.TABELA + " p inner join " + 
						PedidoProd.TABELA + " pp on p." + Pedido.CDPEDIDO + " = pp." + PedidoProd.CDPEDIDO + 
						" inner join " + Produto.TABELA + " prod on pp." + PedidoProd.CDPRODUTO + " = prod." + Produto.CODIGO +
						" inner join " + Unidade.TABELA + " un on pp." + PedidoProd.CDUNIDADE + " = un." + Unidade.CODIGO + 
						" inner join " + Vendedor.TABELA + " ven on p." + Pedido.CDVENDEDOR + " = ven." + Vendedor.CODIGO + 
						" inner join " + Cliente.TABELA + " cli on p." + Pedido.CDCLIENTE +" = cli." + Cliente.CODIGO + 
						" inner join " + Endereco.TABELA + " en on p." + Pedido.CDENDERECO + " = en." + Endereco.CODIGO +
						" inner join " + Cidade.TABELA + " cid on en." + Endereco.CDCIDADE + " = cid." + Cidade.CODIGO +
						" inner join " + Estado.TABELA + " est on cid." + Cidade.CODIGO_ESTADO + " = est." + Estado.CODIGO +
						" inner join " + CondicaoPgto.TABELA + " cpgto on p." + Pedido.CDCONDPGTO + " = cpgto." + CondicaoPgto.CODIGO +
						" inner join TTEMPRESA emp on p." + Pedido.CDEMPRESA + " = emp.CDEMPRESA" +
						" inner join " + TipoPedido.TABELA + " tpp on p." + Pedido.CDTIPOPEDIDO + " = tpp." + TipoPedido.CODIGO,
						new String[]{
							"p." + Pedido.IDPEDIDO + " as pedcod", // 0
							"p." + Pedido.DTENTREGA + " as peddtentrega", // 1
							"p." + Pedido.DTPEDIDO + " as peddt", // 2
							"p." + Pedido.DTPREVENTREGA + " as peddtpreventrega", // 3
							"p." + Pedido.MNDESCONTO + " as pedmndesconto", // 4
							"p." + Pedido.MNFRETE + " as pedmnfrete", // 5
							"p." + Pedido.MNPRODUTOS + " as pedmnprodutos", // 6
							"p." + Pedido.MNTOTALPEDIDO + " as pedmntotalprodutos", // 7
							"p." + Pedido.VLDESCONTO + " as pedpercdesconto", // 8
							"pp." + PedidoProd.MNDESCONTO + " as prodmndesconto", // 9
							"pp." + PedidoProd.MNTOTALPROD + " as prodmntotal", // 10
							"pp." + PedidoProd.MNUNITVENDA + " as prodmnunitvenda", // 11
							"pp." + PedidoProd.QTVENDA + " as prodqtvenda", // 12
							"pp." + PedidoProd.NRITEM + " as prodnritem", // 13
							"prod." + Produto.ID + " as prodid", // 14
							"prod." + Produto.NOME + " as prodnome", // 15
							"un." + Unidade.ID + " as produnidade", // 16
							"ven." + Vendedor.NOME + " as nmvendedor", // 17
							"cli." + Cliente.IDCLIENTE + " as cliid", // 18
							"cli." + Cliente.IDCPFCNPJ + " as clicpfcnpj", // 19
							"cli." + Cliente.IDFANTASIA + " as clinmfantasia", // 20
							"cli." + Cliente.IDFAX + " as clifax", // 21
							"cli." + Cliente.IDFONE + " as clifone", // 22
							"cli." + Cliente.IDINSCEST + " as cliinscricaoestadual", // 23
							"cli." + Cliente.NMRAZAO + " as clinmrazaosocial", // 24
							"cid." + Cidade.NOME + " as clicidade", // 25
							"est." + Estado.ID + " as cliuf", // 26
							"en." + Endereco.NMBAIRRO + " as clibairro", // 27
							"en." + Endereco.NMCOMPLEMENTO + " as clicomplemento", // 28
							"en." + Endereco.NMENDERECO + " as clilogradouro", // 29
							"en." + Endereco.NRNUMERO + " as clinumero", // 30
							"en." + Endereco.IDCEP + " as clicep", // 31
							"en." + Endereco.NMCONTATO + " as clinmcontato", // 32
							"cpgto." + CondicaoPgto.NOME + " as clicondpgto", // 33
							"emp.IDFANTASIA as empnmfantasia", // 34
							"emp.NMRAZAO as empnmrazao", // 35
							TipoPedido.NOME + " as tppednome", // 36
							TipoPedido.IDTIPO + " as tppedid", // 37
							"p." + Pedido.MNDESCONDPGTO + " as pedmndescondpgto", // 38
							"p." + Pedido.VLDESCONDPGTO + " as pedvldescondpgto", // 39
							"(p." + Pedido.MNDESCONTO + " + p." + Pedido.MNDESCONDPGTO + ") as pedmndescontototal", // 40
							"p." + Pedido.MNDESCTROCA + " as pedmndesctroca" }, // 41
						"P." + Pedido.CDPEDIDO + "=" + String.valueOf(cdpedido), null, null, null, "pp." + PedidoProd.NRITEM);
			cTotal = null;
			// An aggregate with no GROUP BY, so it returns exactly one row summed over every item
			// of the order. Its aliases repeat the per-item aliases, so a layout name such as
			// prodmntotal resolves in either cursor; the somacampo element reads from this one.
			cTotal = database.query(Pedido.TABELA + " p inner join " + PedidoProd.TABELA + " pp" +
						" on p." + Pedido.CDPEDIDO + " = pp." + PedidoProd.CDPEDIDO,
					new String[]{
						"sum(pp." + PedidoProd.MNDESCONTO + ") as prodmndesconto",
						"sum(pp." + PedidoProd.MNTOTALPROD + ") as prodmntotal",
						"sum(pp." + PedidoProd.MNUNITVENDA + ") as prodmnunitvenda",
						"sum(pp." + PedidoProd.QTVENDA + ") as prodqtvenda" },
					"P." + Pedido.CDPEDIDO + "=" + String.valueOf(cdpedido), null, null, null, null);
			
			if (cProutos.getCount() != 0) {
				cProutos.moveToFirst();
				// The aggregate cursor always has its single row, so it is positioned without a
				// count check.
				cTotal.moveToFirst();
				
				// parsing do arquivo de layout
				boolean capturandoCampos = false;
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();

				linhasTexto = new ArrayList<String>();
				StringBuilder linha = new StringBuilder("");

				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				Log.d(ReadWriteXMLObject.TAG, "parser implementation class is "
						+ xpp.getClass());

				fisLayout = new FileInputStream(arquivoLayout);
				xpp.setInput(fisLayout, "UTF-8");

				int eventType = xpp.getEventType();

				// Field settings are set by the attributes of whatever tag carries them, and the
				// last value wins. The end of a campo element resets alinha, formato, caixa,
				// etiqueta, tamanho and decimalScala. The end of a linha element resets the style
				// flags. Neither resets ocultaSeNuloOuZero, which keeps its last value for the
				// rest of the document.
				String etiqueta = null, caixa = null;
				int tamanho = 0, decimalScala = 2;
				String alinha = null, formato = null;
				boolean ocultaSeNuloOuZero = false;
				boolean upsideDown = false; // invertido
				boolean invertColor = false, emphasized = false, doubleHeight = false, doubleWidth = false;
				boolean wide = false; // afastado
				boolean underline = false;

				// controle de página
				boolean emPagina = false;

				boolean emLinha = false;

				// Holds the style markers for the current line. At the start of a linha they go in
				// front of its text, and inside produtos in front of each item's entry.
				String aux = "";
				// Maps an item row index, 0 up to the cursor count minus 1, to the text built for
				// that item on the current template line. itensProdutos collects one such map per
				// template line inside produtos.
				Map<Integer, String> linhaTexto = null;
				ArrayList<Map<Integer, String>> itensProdutos = new ArrayList<Map<Integer, String>>();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_DOCUMENT) {
						Log.d(ReadWriteXMLObject.TAG, "Start document");
					} else if (eventType == XmlPullParser.START_TAG) {
						String elem = xpp.getName();
						String namespace = xpp.getNamespace();
						
						int atribCount = xpp.getAttributeCount();

						// getAttributeCount returns -1 when the current event is not a start tag.
						if(atribCount != 0 && atribCount != -1) {
							int pos = 0;

							while (pos < atribCount) {
			
								String name = xpp.getAttributeName(pos);
								String value = xpp.getAttributeValue(pos);
			
								// Attribute names are matched without regard to case and on any
								// element. The page attributes can therefore sit on any tag,
								// though they must be read before pagination runs after the loop.
								if ("linhasimprimir".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										linhasPorPagina = Integer.parseInt(value.trim());
								}
			
								if ("linhascabecalho".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										linhasCabecalho = Integer.parseInt(value.trim());
								}
			
								if ("linhasrodape".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										linhasRodape = Integer.parseInt(value.trim());
								}
								
								if ("colunas".equalsIgnoreCase(name)) {
									// o valor de colunas é apenas validado, não é usado
									if (value != null && !value.trim().isEmpty())
										Integer.parseInt(value.trim());
								}
			
								if ("formato".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										formato = value.trim();
								}
			
								if ("tamanho".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										tamanho = Integer.parseInt(value.trim());
								}
			
								if ("alinha".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										alinha = value.trim();
								}
			
								if ("decimalscala".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										decimalScala = Integer.parseInt(value.trim());
								}
								
								if ("caixa".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										caixa = value.trim();
								}
		
								// Unlike the other attributes, the label is stored untrimmed, so
								// its leading or trailing spaces stay in the printed text.
								if ("etiqueta".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										etiqueta = value;
								}
								
								// Only the exact text "true", after trimming, turns a flag on, so
								// "TRUE" or "1" gives false.
								if ("ocultasenuloouzero".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										ocultaSeNuloOuZero = "true".equals(value.trim());
								}
								
								if ("sublinhado".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										underline = "true".equals(value.trim());
								}
								
								if ("invertecor".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										invertColor = "true".equals(value.trim());
								}
								
								if ("enfatizar".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										emphasized = "true".equals(value.trim());
								}
								
								if ("invertido".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										upsideDown = "true".equals(value.trim());
								}
								
								if ("dobralargura".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										doubleWidth = "true".equals(value.trim());
								}
								
								if ("dobraaltura".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										doubleHeight = "true".equals(value.trim());
								}
								
								if ("afastado".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										wide = "true".equals(value.trim());
								}
								
								if ("newdate".equalsIgnoreCase(name)) {
									if (value != null && !value.trim().isEmpty())
										value.trim().isEmpty();
								}
								
								pos = pos + 1;
							}// end while
						}
						
						if (!namespace.isEmpty()) {
							Log.d(ReadWriteXMLObject.TAG, "Start element: {" + namespace + "}" + elem);
						} else {
							Log.d(ReadWriteXMLObject.TAG, "Start element: " + elem);
						}
						
						// Reserves the header area as blank lines at the start of a page. During
						// pagination each later page receives its own header blanks together with
						// the previous footer.
						if("pagina".equalsIgnoreCase(elem)) {
							emPagina = true;
							for(int i = 0; i < linhasCabecalho; i++) {
								linhasTexto.add("");
							}
						}
						
						// The flags read here come from this same linha tag, because its
						// attributes were parsed above. Markers are appended in a fixed order,
						// e.g. underline then emphasized.
						if ("linha".equalsIgnoreCase(elem)) {
							emLinha = true;
							linha = new StringBuilder("");
							linhaTexto = new HashMap<Integer, String>();
							if(underline)
								aux += "-=%DC.underline%=-";
							if(invertColor)
								aux += "-=%DC.invertColor%=-";
							if(emphasized)
								aux += "-=%DC.emphasized%=-";
							if(upsideDown)
								aux += "-=%DC.upsideDown%=-";
							if(doubleWidth)
								aux += "-=%DC.doubleWidth%=-";
							if(doubleHeight)
								aux += "-=%DC.doubleHeight%=-";
							if(wide)
								aux += "-=%DC.wide%=-";
							// Inside produtos the marker prefix is not put in the shared builder.
							// It goes into the first entry of each item row instead.
							if(!capturandoCampos)
								linha.append(aux);
						}
						
						if ("produtos".equalsIgnoreCase(elem)) {
							capturandoCampos = true;
						}
		
						// The element's text is the next event, so the parser advances to it here.
						if (emPagina && emLinha) {
							if (capturandoCampos) {
								if (eventType != XmlPullParser.TEXT) {
									eventType = xpp.next();
									// The continue skips the next() at the bottom of the loop, so
									// the event just reached is handled on the next pass. For an
									// empty element such as <campo/> this is its END_TAG; skipping
									// it would leave the campo settings un-reset or the line never
									// closed.
									if (eventType != XmlPullParser.TEXT)
										continue;
								}
								
								String texto = xpp.getText();
								if (texto != null) {
									// Literal text is added once per item row, so every item's
									// copy of this template line carries it.
									if ("texto".equalsIgnoreCase(elem)) {
										int qtdCampos = cProutos.getCount();
										for(int pos = 0; pos < qtdCampos; pos++) {
											if(!linhaTexto.containsKey(pos)) {
												linhaTexto.put(pos, aux + texto);
											} else {
												linhaTexto.put(pos, linhaTexto.get(pos) + texto);
											}
										}
									}
									if("campo".equalsIgnoreCase(elem)) {
										// Writes one entry per row, keyed by row index, starting
										// at the first row. For example, with three items, field
										// prodnome fills keys 0, 1 and 2.
										int pos = 0;
										do {
											String campo = appendCampo(cProutos, texto, tamanho, alinha, formato, decimalScala, caixa, etiqueta, ocultaSeNuloOuZero);
											campo = Utils.removerAcentos(campo);
											
											if (!linhaTexto.containsKey(pos)) {
												linhaTexto.put(pos, aux + campo);
											} else {
												linhaTexto.put(pos, linhaTexto.get(pos) + campo);
											}
											pos += 1;
										} while(cProutos.moveToNext());
										// Rewinds the cursor so that later header fields outside
										// produtos still read the first row.
										cProutos.moveToFirst();
									}
									if("obterdata".equalsIgnoreCase(elem)) {
										int qtdCampos = cProutos.getCount();
										for(int pos = 0; pos < qtdCampos; pos++) {
											if(!linhaTexto.containsKey(pos)) {
												linhaTexto.put(pos, aux + Utils.dateToString(new Date(System.currentTimeMillis()), texto));
											} else {
												linhaTexto.put(pos, linhaTexto.get(pos) + Utils.dateToString(new Date(System.currentTimeMillis()), texto));
											}
										}
									}
									if("quebralinha".equalsIgnoreCase(elem)) {
										int qtdQuebras = Integer.parseInt(texto);
										int qtdCampos = cProutos.getCount();
										// Each blank line becomes a whole template line with an
										// empty entry for every item. Every item therefore gets
										// qtdQuebras blank lines at this position.
										for(int i = 0; i < qtdQuebras; i++) {
											Map<Integer, String> mapa = new HashMap<Integer, String>();
											for(int pos = 0; pos < qtdCampos; pos++) {
												mapa.put(pos, "");
											}
											itensProdutos.add(mapa);
										}
									}
								}
							} else {	
								if (eventType != XmlPullParser.TEXT) {
									eventType = xpp.next();
									if (eventType != XmlPullParser.TEXT)
										continue;
								}
								String texto = xpp.getText();
		
								if (texto != null) {
									if ("texto".equalsIgnoreCase(elem))
										linha.append(texto);
		
									// The cursor sits on the first row here, so only one value is
									// printed, taken from the header columns repeated on that row.
									if ("campo".equalsIgnoreCase(elem))
										linha.append(Utils.removerAcentos(appendCampo(cProutos, texto, tamanho, alinha, formato, decimalScala, caixa, etiqueta, ocultaSeNuloOuZero)));
		
									// The blank lines go straight into the output, ahead of the
									// line now being built, which is only added at its end tag.
									if ("quebralinha".equalsIgnoreCase(elem)) {
										int qtdQuebras = Integer.parseInt(texto);
										for(int i = 0; i < qtdQuebras; i++) {
											linhasTexto.add("");
										}
									}
									
									// Sums come from the aggregate cursor, and unlike campo this
									// text does not go through Utils.removerAcentos.
									if ("somacampo".equalsIgnoreCase(elem)) {
										linha.append(appendCampo(cTotal, texto, tamanho, alinha, formato, decimalScala, caixa, etiqueta, ocultaSeNuloOuZero));
									}
									
									// The element text is the date pattern applied to the current
									// time.
									if ("obterdata".equalsIgnoreCase(elem))
										linha.append(Utils.dateToString(new Date(System.currentTimeMillis()), texto));
								}
							}
		
						}
		
					} else if (eventType == XmlPullParser.END_TAG) {
						String elem = xpp.getName();
						String namespace = xpp.getNamespace();
						
						if (namespace.isEmpty()) {
							Log.d(ReadWriteXMLObject.TAG, "End element: " + elem);
						} else {
							Log.d(ReadWriteXMLObject.TAG, "End element: {" + namespace + "}" + elem);
						}
						if ("pagina".equalsIgnoreCase(elem)) {
							emPagina = false;
						}
						if ("linha".equalsIgnoreCase(elem)) {
							// A template line that produced no entries, such as one with only
							// whitespace, is dropped instead of adding an empty map.
							if(capturandoCampos) {
								if(!linhaTexto.isEmpty()) {
									itensProdutos.add(linhaTexto);
								}
							} else {
								linhasTexto.add(linha.toString());
							}
							
							// Clears the styles so they do not carry into the next linha unless
							// that tag sets them again.
							aux = "";
							emLinha = false;
							emphasized = false;
							upsideDown = false;
							doubleWidth = false;
							doubleHeight = false;
							wide = false;
							underline = false;
							invertColor = false;
						}
						if ("produtos".equalsIgnoreCase(elem)) {
							capturandoCampos = false;
							// Transposes the template lines into item order. For template lines A
							// and B and three items the output is A0 B0 A1 B1 A2 B2. The item
							// count is taken from the size of the first template map.
							int len = itensProdutos.size();
							if(len > 0) {
								Map<Integer, String> nodeLista = itensProdutos.get(0);
								int len2 = nodeLista.size();
								for(int i = 0; i < len2; i++) {
									for(int pos = 0; pos < len; pos++) {
										String item = itensProdutos.get(pos).get(i);
										linhasTexto.add(item);
									}
								}
							}
						}
						// Resets the field formatting so each campo starts from no padding, no
						// case change, no label and two decimals.
						if ("campo".equalsIgnoreCase(elem)) {
							alinha = formato = caixa = etiqueta = null;
							tamanho = 0;
							decimalScala = 2;
						}
					}
					else if (eventType == XmlPullParser.END_DOCUMENT) {
						Log.d(ReadWriteXMLObject.TAG, "End document");
					}
					eventType = xpp.next();
				}// end while arquivo
				
				// paginação
				int totalLinhasPagina = linhasPorPagina;
				// Inserts footer and header blanks at each page boundary. Take 10 lines per page,
				// a header of 2, a footer of 3 and 25 lines. At i=10 five blanks are added and the
				// boundary moves to 20; at i=20 five more are added and it moves to 30. The result
				// has 35 lines over 3 pages.
				int len = linhasTexto.size();
				if (len > totalLinhasPagina) {
					totalPaginas = 1;
					ArrayList<String> linhasTexto2 = new ArrayList<String>();
					// repaginar
					for (int i = 0; i < len; i++) {
						// The boundary advances by linhasPorPagina. When that is 0 (no
						// linhasimprimir attribute), every line crosses a boundary, so blanks go
						// before each line and each line counts as a page.
						if (i >= totalLinhasPagina) {
							for (int pos = 0; pos < linhasRodape + linhasCabecalho; pos++) {
								linhasTexto2.add("");
							}
							totalLinhasPagina = totalLinhasPagina + (linhasPorPagina);
							totalPaginas = totalPaginas + 1;
						}
						String linhaPag = linhasTexto.get(i);
						// Accents in the page text are only stripped in this repaginating branch;
						// shorter output keeps its original text.
						linhaPag = Utils.removerAcentos(linhaPag);
						linhasTexto2.add(linhaPag);
					}
					// linhasPorPagina now holds the last boundary, which counts body and header
					// lines across all pages: 30 in the example above.
					linhasPorPagina = totalLinhasPagina;
					linhasTexto = linhasTexto2;
				}
				
				// Adds one footer per page and pads to that total. In the example, 30 + 3×3 = 39,
				// so 4 blanks follow the 35 lines. For a single page of 10 with a footer of 3 and
				// 7 lines, 13 − 7 = 6 blanks. A negative difference adds nothing.
				totalLinhasPagina = linhasPorPagina + (linhasRodape * totalPaginas);

				// completar com linhas em branco até o total de linhas das páginas com rodapé.
				int qtdInc = totalLinhasPagina - linhasTexto.size();
				for (int pos = 0; pos < qtdInc; pos++) {
					linhasTexto.add("");
				}
				
				Log.d(TAG, "Total de páginas: " + String.valueOf(totalPaginas));
				Log.d(TAG, "Total de linhas: " + String.valueOf(linhasTexto.size()));
			}
			// Marked successful even when the order had no rows.
			database.setTransactionSuccessful();
		} finally {
			// Runs on success and on exceptions alike, so both cursors, the transaction and the
			// layout stream are released either way.
			db.closeCursor(cTotal);
			db.closeCursor(cProutos);
			db.endTransaction(database);
			if (fisLayout != null)
				fisLayout.close();
		}
		return linhasTexto;
	}
	
	/**
	 * Marker strings embedded in the line text by getImprimirPedido. The addTo* methods and toHTML
	 * test for them and then strip them before output. They are the same literals used inline in
	 * the parser and in limparParametrosLinha.
	 */
	public static final String upsideDown = "-=%DC.upsideDown%=-";
	public static final String doubleWidth = "-=%DC.doubleWidth%=-";
	public static final String doubleHeight = "-=%DC.doubleHeight%=-";
	public static final String wide = "-=%DC.wide%=-";
	public static final String underline = "-=%DC.underline%=-";
	public static final String emphasized = "-=%DC.emphasized%=-";
	public static final String invertColor = "-=%DC.invertColor%=-";
	
	/**
	 * Resolves a layout field name, matched case-sensitively after trimming, against the cursor's
	 * current row. Text columns go through getString, money and quantity columns through getMn,
	 * and the item number through getInt. Each result is then padded by alinhaTexto. Date columns
	 * go through getDt and skip padding, case, label and hiding.
	 */
	private static String appendCampo(Cursor c, String campo, int tamanho, String alinha, String formato, 
			int decimalScala, String caixa, String etiqueta, boolean ocultaSeNuloOuZero) {
		
		if ("prodid".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("prodnome".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("clicep".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("clinmcontato".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("prodqtvenda".equals(campo.trim())) {
			return alinhaTexto(getMn(c, campo, decimalScala), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("prodmnunitvenda".equals(campo.trim())) {
			return alinhaTexto(getMn(c, campo, decimalScala), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("prodmntotal".equals(campo.trim())) {
			return alinhaTexto(getMn(c, campo, decimalScala), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("prodmndesconto".equals(campo.trim())) {
			return alinhaTexto(getMn(c, campo, decimalScala), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("produnidade".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("pedcod".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("prodnritem".equals(campo.trim())) {
			// Read as an integer and converted back, so the item number prints without any decimal
			// part.
			return alinhaTexto(String.valueOf(c.getInt(c.getColumnIndex(campo))), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("peddtentrega".equals(campo.trim())) {
			// Dates return the getDt result directly: tamanho, alinha, caixa, etiqueta and
			// ocultaSeNuloOuZero have no effect on them.
			return getDt(c, campo, formato);
		}
		if ("peddt".equals(campo.trim())) {
			return getDt(c, campo, formato);
		}
		if ("peddtpreventrega".equals(campo.trim())) {
			return getDt(c, campo, formato);
		}
		if ("pedmndesconto".equals(campo.trim())) {
			return alinhaTexto(getMn(c, campo, decimalScala), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("pedmnfrete".equals(campo.trim())) {
			return alinhaTexto(getMn(c, campo, decimalScala), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("pedmnprodutos".equals(campo.trim())) {
			return alinhaTexto(getMn(c, campo, decimalScala), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("pedmntotalprodutos".equals(campo.trim())) {
			return alinhaTexto(getMn(c, campo, decimalScala), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("pedpercdesconto".equals(campo.trim())) {
			return alinhaTexto(getMn(c, campo, decimalScala), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("nmvendedor".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("cliid".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("clicpfcnpj".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("clinmfantasia".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("clifax".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("clifone".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("cliinscricaoestadual".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("clinmrazaosocial".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("clicidade".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("cliuf".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("clibairro".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("clicomplemento".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("clilogradouro".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("clinumero".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("clicondpgto".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("empnmfantasia".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("empnmrazao".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("tppednome".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("tppedid".equals(campo.trim())) {
			return alinhaTexto(c.getString(c.getColumnIndex(campo)), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("pedmndescondpgto".equals(campo.trim())) {
			return alinhaTexto(getMn(c, campo, decimalScala), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("pedvldescondpgto".equals(campo.trim())) {
			return alinhaTexto(getMn(c, campo, decimalScala), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("pedmndescontototal".equals(campo.trim())) {
			return alinhaTexto(getMn(c, campo, decimalScala), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		if ("pedmndesctroca".equals(campo.trim())) {
			return alinhaTexto(getMn(c, campo, decimalScala), tamanho, alinha, caixa, etiqueta, ocultaSeNuloOuZero);
		}
		// Unknown field names print nothing and raise no error.
		return "";
	}

	/**
	 * Pads a value to tamanho, with the label prepended and case applied. Returns "" when the
	 * value is hidden.
	 */
	private static String alinhaTexto(String vlcampo, int tamanho, String alinha, String caixa, String etiqueta, boolean ocultaSeNuloOuZero) {
		// A value is shown when it is non-null, non-empty and not "0,00", or whenever hiding is
		// off. Only the two-decimal zero text is hidden, so "0,000" at scale 3 still prints.
		if(vlcampo != null && (!vlcampo.isEmpty() && !"0,00".equals(vlcampo)) || !ocultaSeNuloOuZero) {
			String espacosAdd = "", espacosEsq = "", espacosDir = "";
			boolean add = true;
			if(vlcampo == null) {
				vlcampo = "";
			}
			
			// The padding count uses the raw value's length, before the label is added. Left and
			// right alignment therefore pad as if the label were absent. A value longer than
			// tamanho gets no padding and is not truncated.
			int espacos = tamanho - vlcampo.length();
			
			if(etiqueta != null) {
				vlcampo = etiqueta + vlcampo;
			}
			
			// espacosAdd always receives the full count. Centre padding alternates left and right,
			// stopping once the label and value reach tamanho. For "123" with tamanho 6, left gets
			// 2 and right gets 1, and centre returns " 123  ". For label "Qt:" and value "12",
			// centre adds a single space, while esquerda adds four.
			for (int i = 0; i < espacos; i++) {
				espacosAdd += " ";
				if((espacosEsq.length() + espacosDir.length() + vlcampo.length()) < tamanho) {
					if(add) {
						espacosEsq += " ";
					} else {
						espacosDir += " ";
					}
					add = !add;
				}
				
			}
			
			// "baixa" means lower case, and any other non-null value means upper case. The label
			// is included, since it was prepended above.
			if(caixa != null) {
				if("baixa".equalsIgnoreCase(caixa)) {
					vlcampo = vlcampo.toLowerCase();
				} else {
					vlcampo = vlcampo.toUpperCase();
				}
			}
			
			if("esquerda".equalsIgnoreCase(alinha)) {
				return vlcampo + espacosAdd;
			}
			if("direita".equalsIgnoreCase(alinha)) {
				return espacosAdd + vlcampo;
			}
			// espacosDir goes first, so on an odd split the extra space lands after the value.
			if("centro".equalsIgnoreCase(alinha)) {
				return espacosDir + vlcampo + espacosEsq;
			}
		} else {
			return "";
		}
		// Reached when alinha is null or not esquerda, direita or centro. The value is returned
		// without padding.
		return vlcampo;
	}

	/**
	 * Reads the column as epoch milliseconds and formats it with formato, or with the default
	 * pattern from Utils when formato is null.
	 */
	public static String getDt(Cursor c, String vlcampo, String formato) {
		long in = c.getLong(c.getColumnIndex(vlcampo));
		if(in != 0) {
			Date dt = new Date(in);
			if(formato != null) {
				return Utils.dateToString(dt, formato);
			} else {
				return Utils.dateToString(dt);
			}
		} else {
			// A zero timestamp prints as blanks as long as the pattern text, so the columns keep
			// their width. With no pattern it prints an empty string.
			int len = formato != null ? formato.length() : 0;
			String espACuser = "";
			for(int i = 0; i < len; i++) {
				espACuser += " ";
			}
			return espACuser;
		}
	}

	public static String getMn(Cursor c, String vlcampo, int decimalScala) {
		// ROUND_HALF_EVEN rounds to the nearest cent, a tie to the even one: 1.231 at scale 2 gives
		// 1.23, and a sum stored as 0.30000000000000004 gives 0.30; then "1,23" after the point
		// becomes a comma. Quantity goes through Utils.formatDecimal instead of toString, and the
		// sum alias shares the same name.
		BigDecimal bd = BigDecimal.valueOf(c.getDouble(c.getColumnIndex(vlcampo)));
		bd = bd.setScale(decimalScala, BigDecimal.ROUND_HALF_EVEN);
		String strfDecimal;
		// contains matches the alias in both cursors, since the item query and the sum query both
		// name it prodqtvenda.
		if(vlcampo.contains("prodqtvenda")) {
			strfDecimal = Utils.formatDecimal(bd);
		} else {
			strfDecimal = bd.toString();
		}
		
		// Pattern.quote is needed because a bare "." is a regex wildcard and would turn every
		// character into a comma.
		return strfDecimal.replaceAll(Pattern.quote("."), ",");
	}
	
	/**
	 * Each line carries its own style flags, detected from the markers in that line alone. This
	 * driver is given underline, inverted colour, emphasis and upside-down. The double-size and
	 * wide markers are only stripped.
	 */
	public static void addToStarDP8340s(final ArrayList<String> linhasTexto,
			final StarDP8340s starPrinter) throws Exception {
		int len = linhasTexto.size();
		for (int i = 0; i < len; i++) {
			String linhaTexto = linhasTexto.get(i);

			boolean emphasized = false, invertColor = false, underline = false, upsideDown = false;

			if (linhaTexto.contains("-=%DC.emphasized%=-")) {
				linhaTexto = linhaTexto.replaceAll("-=%DC.emphasized%=-", "");
				emphasized = true;
			}
			if (linhaTexto.contains("-=%DC.invertColor%=-")) {
				linhaTexto = linhaTexto.replaceAll("-=%DC.invertColor%=-", "");
				invertColor = true;
			}
			if (linhaTexto.contains("-=%DC.underline%=-")) {
				linhaTexto = linhaTexto.replaceAll("-=%DC.underline%=-", "");
				underline = true;
			}
			if (linhaTexto.contains("-=%DC.upsideDown%=-")) {
				linhaTexto = linhaTexto.replaceAll("-=%DC.upsideDown%=-", "");
				upsideDown = true;
			}

			linhaTexto = limparParametrosLinha(linhaTexto);
			// Alignment is always Right here. getBytes uses the platform default charset.
			starPrinter.addLineText(underline, invertColor, emphasized,
					upsideDown, StarDP8340s.Alignment.Right, linhaTexto.getBytes());
		}
	}

	/**
	 * Supports underline, emphasis, double width, double height and wide. The inverted-colour and
	 * upside-down markers are stripped without effect.
	 */
	public static void addToLeopardoA7(final ArrayList<String> linhasTexto,
			final LeopardoA7 leoPrinter) throws Exception {
		int len = linhasTexto.size();

		for (int i = 0; i < len; i++) {
			String linhaTexto = linhasTexto.get(i);

			boolean underline = false;
			boolean emphasized = false;
			boolean doubleWidth = false;
			boolean doubleHeight = false;
			boolean wide = false;

			if (linhaTexto.contains(LayoutDecodeMatricialTermica.underline))
				underline = true;
			if (linhaTexto.contains(LayoutDecodeMatricialTermica.emphasized))
				emphasized = true;
			if (linhaTexto.contains(LayoutDecodeMatricialTermica.doubleWidth))
				doubleWidth = true;
			if (linhaTexto.contains(LayoutDecodeMatricialTermica.doubleHeight))
				doubleHeight = true;
			if (linhaTexto.contains(LayoutDecodeMatricialTermica.wide))
				wide = true;

			linhaTexto = limparParametrosLinha(linhaTexto);
			leoPrinter.addLineText(underline, emphasized, doubleWidth,
					doubleHeight, wide, linhaTexto.getBytes());
		}
	}
	
	/**
	 * Same marker handling as addToLeopardoA7, with the flags passed in the same order to this
	 * driver.
	 */
	public static void addToDPP350BT(final ArrayList<String> linhasTexto,
			final DPP350BT dpp350bt) throws Exception {
		int len = linhasTexto.size();

		for (int i = 0; i < len; i++) {
			String linhaTexto = linhasTexto.get(i);

			boolean underline = false;
			boolean emphasized = false;
			boolean doubleWidth = false;
			boolean doubleHeight = false;
			boolean wide = false;

			if (linhaTexto.contains(LayoutDecodeMatricialTermica.underline))
				underline = true;
			if (linhaTexto.contains(LayoutDecodeMatricialTermica.emphasized))
				emphasized = true;
			if (linhaTexto.contains(LayoutDecodeMatricialTermica.doubleWidth))
				doubleWidth = true;
			if (linhaTexto.contains(LayoutDecodeMatricialTermica.doubleHeight))
				doubleHeight = true;
			if (linhaTexto.contains(LayoutDecodeMatricialTermica.wide))
				wide = true;

			linhaTexto = limparParametrosLinha(linhaTexto);
			dpp350bt.addLineText(underline, emphasized, doubleWidth,
					doubleHeight, wide, linhaTexto.getBytes());
		}
	}
	
	/**
	 * Only underline, emphasis and double width reach this driver. All other markers are stripped.
	 */
	public static void addToSPRMTlllBTA(final ArrayList<String> linhasTexto,
			final SPRMTlllBTA sprmtlllbta) throws Exception {
		int len = linhasTexto.size();

		for (int i = 0; i < len; i++) {
			String linhaTexto = linhasTexto.get(i);

			boolean underline = false;
			boolean emphasized = false;
			boolean doubleWidth = false;

			if (linhaTexto.contains(LayoutDecodeMatricialTermica.underline))
				underline = true;
			if (linhaTexto.contains(LayoutDecodeMatricialTermica.emphasized))
				emphasized = true;
			if (linhaTexto.contains(LayoutDecodeMatricialTermica.doubleWidth))
				doubleWidth = true;

			linhaTexto = limparParametrosLinha(linhaTexto);
			sprmtlllbta.addLineText(underline, emphasized, doubleWidth,
					linhaTexto.getBytes());
		}
	}
	/**
	 * Returns a new list with every marker removed and leaves the input list unchanged. An empty
	 * input gives an empty list.
	 */
	public static ArrayList<String> limparParametros(final ArrayList<String> linhasTexto) {
		ArrayList<String> lista = new ArrayList<String>();
		int len = linhasTexto.size();
		for(int i = 0; i < len; i++) {
			String linhatexto = linhasTexto.get(i);
			linhatexto = limparParametrosLinha(linhatexto);
			lista.add(linhatexto);
		}
		return lista;
	}
	
	/**
	 * Removes every occurrence of all seven markers. The contains check avoids a regex pass on
	 * lines without markers. A dot in a marker is a regex wildcard, but it also matches the
	 * literal dot.
	 */
	private static String limparParametrosLinha(String linhaTexto) {
		if (linhaTexto.contains(LayoutDecodeMatricialTermica.emphasized)) {
			linhaTexto = linhaTexto.replaceAll("-=%DC.emphasized%=-", "");
		}
		if (linhaTexto.contains(LayoutDecodeMatricialTermica.invertColor)) {
			linhaTexto = linhaTexto.replaceAll("-=%DC.invertColor%=-", "");
		}
		if (linhaTexto.contains(LayoutDecodeMatricialTermica.underline)) {
			linhaTexto = linhaTexto.replaceAll("-=%DC.underline%=-", "");
		}
		if (linhaTexto.contains(LayoutDecodeMatricialTermica.upsideDown)) {
			linhaTexto = linhaTexto.replaceAll("-=%DC.upsideDown%=-", "");
		}
		if (linhaTexto.contains(LayoutDecodeMatricialTermica.doubleWidth)) {
			linhaTexto = linhaTexto.replaceAll("-=%DC.doubleWidth%=-", "");
		}
		if (linhaTexto.contains(LayoutDecodeMatricialTermica.doubleHeight)) {
			linhaTexto = linhaTexto.replaceAll("-=%DC.doubleHeight%=-", "");
		}
		if (linhaTexto.contains(LayoutDecodeMatricialTermica.wide)) {
			linhaTexto = linhaTexto.replaceAll("-=%DC.wide%=-", "");
		}
		return linhaTexto;
	}
	
	/**
	 * Sends each line with all styles dropped, since this driver takes only bytes.
	 */
	public static void addToGenericPrinter(final ArrayList<String> linhasTexto,
			final GenericPrinter genericPrinter) throws Exception {
		int len = linhasTexto.size();

		for (int i = 0; i < len; i++) {
			String linhaTexto = linhasTexto.get(i);
			linhaTexto = limparParametrosLinha(linhaTexto);
			genericPrinter.addLineText(linhaTexto.getBytes());
		}
	}
	
	/**
	 * Renders the lines as preformatted monospaced HTML for preview, one <br> per line.
	 */
	public static String toHTML(final ArrayList<String> linhasTexto) throws Exception {
		int len = linhasTexto.size();
		StringBuilder str = new StringBuilder("");
		str.append("<html><body><font face=\"Lucida Console\"><pre>");
		for(int i = 0; i < len; i++) {
			String linha_j = linhasTexto.get(i);
			// Checked before stripping, because stripping removes the marker that signals a wide
			// line.
			boolean linhaWide = linha_j.contains(LayoutDecodeMatricialTermica.wide);
			linha_j = limparParametrosLinha(linha_j);
			if(linhaWide) {
				// Simulates wide print by putting a space after each character, so "AB" becomes "A
				// B ".
				linha_j = linha_j.replaceAll("(.)", "$1 ");
			}
			// Escapes characters such as < and & so that line text cannot break the markup.
			str.append(TextUtils.htmlEncode(linha_j));
			str.append("<br>");
		}
		str.append("</pre></font></body></html>");
		return str.toString();
	}
	
}
