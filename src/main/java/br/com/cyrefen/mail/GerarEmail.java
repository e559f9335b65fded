/*
 * Builds the text of an order e-mail from a layout file, and separately packs an order's product
 * photos together with that layout into a zip for attaching. doPedido runs two queries for one
 * order: a joined query with one row per item, and a totals query. It then reads the layout line
 * by line. Each plain line, and each pass over the accumulated {produtos} block (once per item),
 * goes first through getCampo, which fills {name/} tags from the item cursor, and then through
 * getCampoSoma for the totals tags. doPedidoFotosProdutos reads image paths per item and gives
 * each file a unique entry name. It returns a content URI for the zip, or falls back to a URI
 * built from the layout file's path.
 */
package br.com.cyrefen.mail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import br.com.cyrefen.bean.Cidade;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.CondicaoPgto;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.Estado;
import br.com.cyrefen.bean.NFePedido;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.ProdutoBlob;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.Unidade;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.printer.LayoutDecodeMatricialTermica;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static helpers and no state apart from the log tag, so separate calls share nothing
 * except the database manager passed in.
 */
public class GerarEmail {

	/**
	 * Log tag used for the errors caught in doPedidoFotosProdutos.
	 */
	private static final String TAG = "GerarEmail";
	
	/**
	 * Returns the layout with every known tag replaced, or null when the order query yields no
	 * rows. Because every join is an inner join, an order lacking items, address, city, state,
	 * payment condition, company or order type also yields null. The layout is read with the
	 * platform default charset. readLine drops line terminators and nothing re-adds them, so the
	 * layout's lines come out joined end to end.
	 */
	public static String doPedido(final DataBaseManager dataBaseManager, int cdpedido, File layoutFile) throws Exception {
		SQLiteDatabase db = dataBaseManager.getReadableDatabase();
		Cursor cursor2 = null;
		Cursor cursor = null;
		try {
			// The transaction is begun on the readable handle only to group both reads. It is
			// marked successful on each normal path and always ended in the finally block, so an
			// exception leaves it unmarked.
			db.beginTransaction();
			// One row per order item, sorted by item number, with the order, client, address,
			// company and payment fields repeated on every row so any row can fill header tags.
			// The NCM and NFe subqueries fall back to '-' when nothing matches. The freight label
			// is the CIF text only when the flag equals 1; any other value, null included, gives
			// the FOB text. The summed discount column is NULL if either addend is NULL. The where
			// clause writes P while the join declares p, which SQLite treats as the same alias.
			cursor = db.query(Pedido.TABELA + " p " +
			"inner join " + PedidoProd.TABELA + " pp on p." + Pedido.CDPEDIDO + " = pp." + PedidoProd.CDPEDIDO + " " +
			"inner join " + Produto.TABELA + " prod on pp." + PedidoProd.CDPRODUTO + " = prod." + Produto.CODIGO + " " + 
			"inner join " + Unidade.TABELA + " un on pp." + PedidoProd.CDUNIDADE + " = un." + Unidade.CODIGO + " " +
			"inner join " + Vendedor.TABELA + " ven on p." + Pedido.CDVENDEDOR + " = ven." + Vendedor.CODIGO + " " +
			"inner join " + Cliente.TABELA + " cli on p." + Pedido.CDCLIENTE + " = cli." + Cliente.CODIGO + " " + 
			"inner join " + Endereco.TABELA + " en on p." + Pedido.CDENDERECO + " = en." + Endereco.CODIGO + " " + 
			"inner join " + Cidade.TABELA + " cid on en." + Endereco.CDCIDADE + " = cid." + Cidade.CODIGO +  " " +
			"inner join " + Estado.TABELA + " est on cid." + Cidade.CODIGO_ESTADO + " = est." + Estado.CODIGO + " " +
			"inner join " + CondicaoPgto.TABELA + " cpgto on p." + Pedido.CDCONDPGTO + " = cpgto." + CondicaoPgto.CODIGO + " " +
			"inner join TTEMPRESA emp on p." + Pedido.CDEMPRESA + " = emp.CDEMPRESA " +
			"inner join " + TipoPedido.TABELA + " tpp on p." + Pedido.CDTIPOPEDIDO + " = tpp." + TipoPedido.CODIGO
			, new String[]{
					"p." + Pedido.IDPEDIDO + " as pedcod"
					, "p." + Pedido.DTENTREGA + " as peddtentrega"
					, "p." + Pedido.DTPEDIDO + " as peddt"
					, "p." + Pedido.DTPREVENTREGA + " as peddtpreventrega"
					, "p." + Pedido.MNDESCONTO + " as pedmndesconto"
					, "p." + Pedido.MNFRETE + " as pedmnfrete"
					, "p." + Pedido.MNPRODUTOS + " as pedmnprodutos"
					, "p." + Pedido.MNTOTALPEDIDO + " as pedmntotalprodutos"
					, "p." + Pedido.VLDESCONTO + " as pedpercdesconto"
					, "pp." + PedidoProd.MNDESCONTO + " as prodmndesconto"
					, "pp." + PedidoProd.MNTOTALPROD + " as prodmntotal"
					, "pp." + PedidoProd.MNUNITVENDA + " as prodmnunitvenda"
					, "pp." + PedidoProd.QTVENDA + " as prodqtvenda"
					, "pp." + PedidoProd.NRITEM + " as prodnritem"
					, "prod." + Produto.ID + " as prodid"
					, "prod." + Produto.NOME + " as prodnome"
					, "coalesce(prod." + Produto.NMBARCODE + ", prod." + Produto.NMBARCODE2 + ") as prodbarcode"
					, "un." + Unidade.ID + " as produnidade"
					, "ven." + Vendedor.NOME + " as nmvendedor"
					, "cli." + Cliente.IDCLIENTE + " as cliid"
					, "cli." + Cliente.IDCPFCNPJ + " as clicpfcnpj"
					, "cli." + Cliente.IDFANTASIA + " as clinmfantasia"
					, "cli." + Cliente.IDFAX + " as clifax"
					, "cli." + Cliente.IDFONE + " as clifone"
					, "cli." + Cliente.IDINSCEST + " as cliinscricaoestadual"
					, "cli." + Cliente.NMRAZAO + " as clinmrazaosocial"
					, "cid." + Cidade.NOME + " as clicidade"
					, "est." + Estado.ID + " as cliuf"
					, "en." + Endereco.NMBAIRRO + " as clibairro"
					, "en." + Endereco.NMCOMPLEMENTO + " as clicomplemento"
					, "en." + Endereco.NMENDERECO + " as clilogradouro"
					, "en." + Endereco.NRNUMERO + " as clinumero"
					, "en." + Endereco.IDCEP + " as clicep"
					, "en." + Endereco.NMCONTATO + " as clinmcontato"
					, "cpgto." + CondicaoPgto.NOME + " as clicondpgto"
					, "emp.IDFANTASIA as empnmfantasia"
					, "emp.NMRAZAO as empnmrazao"
					, TipoPedido.NOME + " as tppednome"
					, TipoPedido.IDTIPO + " as tppedid"
					, "p." + Pedido.MNDESCONDPGTO + " as pedmndescondpgto"
					, "p." + Pedido.VLDESCONDPGTO + " as pedvldescondpgto"
					, "(p." + Pedido.MNDESCONTO + " + p." + Pedido.MNDESCONDPGTO + ") as pedmndescontototal"
					, "p." + Pedido.MNDESCTROCA + " as pedmndesctroca"
					, "COALESCE((SELECT ncm.IDNCM FROM TTNCM ncm WHERE ncm.CDNCM=prod.CDNCM), '-') AS prodidncm"
					, "COALESCE((SELECT ncm.NMNCM FROM TTNCM ncm WHERE ncm.CDNCM=prod.CDNCM), '-') AS prodnmncm"
					, "COALESCE((SELECT nfeped." + NFePedido.IDINFNFE + " FROM " + NFePedido.TABELA + " nfeped WHERE nfeped." + NFePedido.CDPEDIDO + "=p." + Pedido.CDPEDIDO + "), '-') AS idinfnfe"
					, "CASE WHEN p." + Pedido.FGTIPOFRETE + " = " + 1 + " THEN 'CIF (Frete Pago)' ELSE 'FOB (Frete à pagar)' END as pedtipofrete"
					, "p." + Pedido.MNICMSST + " as pedmnicmsst"
					, "p." + Pedido.MNIPI + " as pedmnipi"
					, "pp." + PedidoProd.VLIPI + " as prodvlipi"
					, "pp." + PedidoProd.VLMVA + " as prodvlmva"
					, "pp." + PedidoProd.MNIPI + " as prodmnipi"
					, "pp." + PedidoProd.MNICMSST + " as prodmnicmsst"
					, "p." + Pedido.MNTOTALPEDIDOTRI + " as pedmntotalpedidotri"
				}, "P." + Pedido.CDPEDIDO + "=" + String.valueOf(cdpedido), null, null, null, "pp." + PedidoProd.NRITEM);
			// Aggregate query without GROUP BY, so it returns exactly one row even when nothing
			// matches, with null sums. That is why moveToFirst below can position it without a
			// count check.
			cursor2 = db.query(Pedido.TABELA + " p inner join " + PedidoProd.TABELA + " pp on p." + Pedido.CDPEDIDO + " = pp." + PedidoProd.CDPEDIDO
			, new String[]{
					"sum(pp." + PedidoProd.MNDESCONTO + ") as somaprodmndesconto"
					, "sum(pp." + PedidoProd.MNTOTALPROD + ") as somaprodmntotal"
					, "sum(pp." + PedidoProd.MNUNITVENDA + ") as somaprodmnunitvenda"
					, "sum(pp." + PedidoProd.QTVENDA + ") as somaprodqtvenda"
				}, "P." + Pedido.CDPEDIDO + "=" + String.valueOf(cdpedido), null, null, null, null);
			
			// The layout file is opened only when the order has rows; otherwise control falls
			// through to mark the transaction and return null.
			if(cursor.getCount() != 0) {
				// Both cursors start on their first row, so item tags outside the product block
				// take their values from item 1.
				cursor.moveToFirst();
				cursor2.moveToFirst();
				FileInputStream fstream = new FileInputStream(layoutFile);
				InputStreamReader inputStreamReader = new InputStreamReader(fstream);
		  		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		  		StringBuilder retorno = new StringBuilder("");
				
		  		// True while lines between {produtos} and {/produtos} are being collected into the
		  		// block template.
		  		boolean iteracao = false;
		  		
		  		String strLine;
				
				try {
				// marcador de que o bloco {produtos} ainda nao foi iniciado
				String conteudoTmp = "dc.produtos.commerce.mobile";
				
				// Example with two items and the lines 'Cli {clinmrazaosocial/}', 'A{produtos}B',
				// ' {prodnome/}', 'C{/produtos}D'. The first line is rendered once. The second
				// sets iteracao and makes conteudoTmp 'AB'. The third is appended. The fourth
				// closes the block, so 'AB {prodnome/}CD' is rendered for item 1 and then for item
				// 2, and both results are appended.
				while ((strLine = bufferedReader.readLine()) != null) {
					if (!iteracao) {
						// Once set, this stays true until the closing tag is seen, so the check
						// only runs on lines outside a block.
						iteracao = strLine.contains("{produtos}");
					}
					
					if (iteracao) {
						boolean iniciouIteracao = false;
						// Only the first line of a block, while conteudoTmp still holds the
						// marker, starts the template; the text on both sides of {produtos} on
						// that line stays in it.
						if (conteudoTmp.equals("dc.produtos.commerce.mobile")) {
							iniciouIteracao = true;
							conteudoTmp = strLine.replaceAll(Pattern.quote("{produtos}"), "");
						}						
						// Tested on the opening line too, so a block whose opening and closing
						// tags share one line is rendered at once from that line alone.
						boolean finalizouIteracao = strLine.contains("{/produtos}");
						if (finalizouIteracao) {
							// The closing line is added to the template unless it is also the
							// opening line, whose text is already in conteudoTmp. Text around
							// {/produtos} on that line is kept and repeated for each item.
							conteudoTmp = (iniciouIteracao ? conteudoTmp : conteudoTmp + strLine).replaceAll(Pattern.quote("{/produtos}"), "");
							// The do-while renders the template for the current row first, which
							// is item 1 since the cursor sits there, and then for each following
							// item.
							do {
								String tmp = getCampo(cursor, conteudoTmp);
								// Totals tags give the same text on every repetition because
								// cursor2 has a single row.
								tmp = getCampoSoma(cursor2, tmp);
								retorno.append(tmp);
							} while (cursor.moveToNext());
							// Rewinds so that tags after the block read item 1 again instead of
							// reading from a cursor past its last row.
							cursor.moveToFirst();
						} else if (!iniciouIteracao) {
							// Middle lines of a block are appended with no separator between them.
							conteudoTmp += strLine;
						}
						// Leaves block mode on the closing line, so the next line is handled as a
						// plain line.
						iteracao = !finalizouIteracao;
					} else {
						// Outside a block, item tags such as {prodnome/} resolve to the current
						// row, which is item 1.
						String tmp = getCampo(cursor, strLine);
						tmp = getCampoSoma(cursor2, tmp);
						retorno.append(tmp);
					}
				}
				} finally {
					// Closing the BufferedReader also closes the wrapped reader and file stream,
					// even when substitution throws.
					bufferedReader.close();
				}
				// Marked successful before returning the built text; the outer finally still
				// closes both cursors and ends the transaction.
				db.setTransactionSuccessful();
				return retorno.toString();
			}		
			db.setTransactionSuccessful();
		} finally {
			// closeCursor receives these even when they are still null because a query threw.
			dataBaseManager.closeCursor(cursor2);
			dataBaseManager.closeCursor(cursor);
			dataBaseManager.endTransaction(db);
		}
		// Reached only when the order query returned no rows.
		return null;
	}

	/**
	 * Replaces the four totals tags with values from the single aggregate row, each formatted by
	 * LayoutDecodeMatricialTermica.getMn with argument 2; all other text passes through unchanged.
	 * It runs after getCampo, so a column value substituted there that itself contains a totals
	 * tag would also be replaced.
	 */
	private static String getCampoSoma(Cursor cursor2, String campoContent) {
		if (campoContent.contains("{somaprodqtvenda/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor2, "somaprodqtvenda", 2);
			// Pattern.quote makes the braces and slash literal, so replaceAll matches the exact
			// tag text and replaces every occurrence.
			campoContent = campoContent.replaceAll(Pattern.quote("{somaprodqtvenda/}"), content);
		}
		if (campoContent.contains("{somaprodmnunitvenda/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor2, "somaprodmnunitvenda", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{somaprodmnunitvenda/}"), content);
		}
		if (campoContent.contains("{somaprodmntotal/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor2, "somaprodmntotal", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{somaprodmntotal/}"), content);
		}
		if (campoContent.contains("{somaprodmndesconto/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor2, "somaprodmndesconto", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{somaprodmndesconto/}"), content);
		}
		return campoContent;
	}

	/**Metodo que substitui os campos do layout pelos valores recuperados na tupla do cursor
	 */
	private static String getCampo(Cursor cursor, String campoContent) {
		// Each tag is tested with contains before replaceAll, so absent tags skip the regex work.
		// Every tag name ends in '/}', so one tag never matches inside another: for example,
		// {pedmndesconto/} does not match inside {pedmndescontototal/}. Tags not listed here are
		// left in the text as written.
		if (campoContent.contains("{prodid/}")) {
			String content = cursor.getString(cursor.getColumnIndex("prodid"));
			if (content == null) {
				content = "";
			}
			// Null text columns become empty strings before substitution, since replaceAll throws
			// on a null replacement.
			campoContent = campoContent.replaceAll(Pattern.quote("{prodid/}"), content);
		}
		if (campoContent.contains("{prodnritem/}")) {
			// The item number is read as an int, so it prints as a plain integer without the
			// amount formatting used elsewhere.
			String content = String.valueOf(cursor.getInt(cursor.getColumnIndex("prodnritem")));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{prodnritem/}"), content);
		}
		if (campoContent.contains("{prodnome/}")) {
			String content = cursor.getString(cursor.getColumnIndex("prodnome"));
			if (content == null) {
				content = "";
			}
			// quoteReplacement keeps any $ or backslash in the name literal instead of having it
			// read as a group reference.
			campoContent = campoContent.replaceAll(Pattern.quote("{prodnome/}"), Matcher.quoteReplacement(content));
		}
		if (campoContent.contains("{prodqtvenda/}")) {
			// Amount columns are formatted through getMn with argument 2 and are not null-checked
			// here.
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "prodqtvenda", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{prodqtvenda/}"), content);
		}
		if (campoContent.contains("{prodmnunitvenda/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "prodmnunitvenda", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{prodmnunitvenda/}"), content);
		}
		if (campoContent.contains("{prodmntotal/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "prodmntotal", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{prodmntotal/}"), content);
		}
		if (campoContent.contains("{prodmndesconto/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "prodmndesconto", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{prodmndesconto/}"), content);
		}
		if (campoContent.contains("{prodvlipi/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "prodvlipi", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{prodvlipi/}"), content);
		}
		if (campoContent.contains("{prodvlmva/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "prodvlmva", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{prodvlmva/}"), content);
		}
		if (campoContent.contains("{prodmnipi/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "prodmnipi", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{prodmnipi/}"), content);
		}
		if (campoContent.contains("{prodmnicmsst/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "prodmnicmsst", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{prodmnicmsst/}"), content);
		}
		if (campoContent.contains("{produnidade/}")) {
			String content = cursor.getString(cursor.getColumnIndex("produnidade"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{produnidade/}"), content);
		}
		if (campoContent.contains("{prodbarcode/}")) {
			String content = cursor.getString(cursor.getColumnIndex("prodbarcode"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{prodbarcode/}"), content);
		}
		if (campoContent.contains("{pedcod/}")) {
			String content = cursor.getString(cursor.getColumnIndex("pedcod"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{pedcod/}"), content);
		}
		if (campoContent.contains("{peddtentrega/}")) {
			// Dates are formatted through getDt with the pattern dd/MM/yyyy.
			String content = LayoutDecodeMatricialTermica.getDt(cursor, "peddtentrega", "dd/MM/yyyy");
			campoContent = campoContent.replaceAll(Pattern.quote("{peddtentrega/}"), content);
		}
		if (campoContent.contains("{peddt/}")) {
			String content = LayoutDecodeMatricialTermica.getDt(cursor, "peddt", "dd/MM/yyyy");
			campoContent = campoContent.replaceAll(Pattern.quote("{peddt/}"), content);
		}
		if (campoContent.contains("{peddtpreventrega/}")) {
			String content = LayoutDecodeMatricialTermica.getDt(cursor, "peddtpreventrega", "dd/MM/yyyy");
			campoContent = campoContent.replaceAll(Pattern.quote("{peddtpreventrega/}"), content);
		}
		if (campoContent.contains("{pedmndesconto/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "pedmndesconto", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{pedmndesconto/}"), content);
		}
		if (campoContent.contains("{pedmnfrete/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "pedmnfrete", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{pedmnfrete/}"), content);
		}
		if (campoContent.contains("{pedmnprodutos/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "pedmnprodutos", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{pedmnprodutos/}"), content);
		}
		if (campoContent.contains("{pedmntotalprodutos/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "pedmntotalprodutos", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{pedmntotalprodutos/}"), content);
		}
		if (campoContent.contains("{pedpercdesconto/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "pedpercdesconto", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{pedpercdesconto/}"), content);
		}
		if (campoContent.contains("{pedmndescondpgto/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "pedmndescondpgto", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{pedmndescondpgto/}"), content);
		}
		if (campoContent.contains("{pedvldescondpgto/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "pedvldescondpgto", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{pedvldescondpgto/}"), content);
		}
		if (campoContent.contains("{pedmndescontototal/}")) {
			// Sum of the order discount and the payment-condition discount, computed in the query.
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "pedmndescontototal", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{pedmndescontototal/}"), content);
		}
		if (campoContent.contains("{pedmndesctroca/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "pedmndesctroca", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{pedmndesctroca/}"), content);
		}
		if (campoContent.contains("{pedmnicmsst/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "pedmnicmsst", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{pedmnicmsst/}"), content);
		}
		if (campoContent.contains("{pedmnipi/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "pedmnipi", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{pedmnipi/}"), content);
		}
		if (campoContent.contains("{pedmntotalpedidotri/}")) {
			String content = LayoutDecodeMatricialTermica.getMn(cursor, "pedmntotalpedidotri", 2);
			campoContent = campoContent.replaceAll(Pattern.quote("{pedmntotalpedidotri/}"), content);
		}
		if (campoContent.contains("{pedtipofrete/}")) {
			// Holds the CIF or FOB label chosen by the CASE expression in the query.
			String content = cursor.getString(cursor.getColumnIndex("pedtipofrete"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{pedtipofrete/}"), content);
		}
		if (campoContent.contains("{prodidncm/}")) {
			// Holds '-' when the product has no NCM row, because of the COALESCE in the query.
			String content = cursor.getString(cursor.getColumnIndex("prodidncm"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{prodidncm/}"), content);
		}
		if (campoContent.contains("{prodnmncm/}")) {
			String content = cursor.getString(cursor.getColumnIndex("prodnmncm"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{prodnmncm/}"), content);
		}
		if (campoContent.contains("{nmvendedor/}")) {
			String content = cursor.getString(cursor.getColumnIndex("nmvendedor"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{nmvendedor/}"), content);
		}
		if (campoContent.contains("{idinfnfe/}")) {
			// Holds '-' when no NFe row exists for the order, because of the COALESCE in the
			// query.
			String content = cursor.getString(cursor.getColumnIndex("idinfnfe"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{idinfnfe/}"), content);
		}
		
		if (campoContent.contains("{cliid/}")) {
			String content = cursor.getString(cursor.getColumnIndex("cliid"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{cliid/}"), content);
		}
		if (campoContent.contains("{clicpfcnpj/}")) {
			String content = cursor.getString(cursor.getColumnIndex("clicpfcnpj"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{clicpfcnpj/}"), content);
		}
		if (campoContent.contains("{clinmfantasia/}")) {
			String content = cursor.getString(cursor.getColumnIndex("clinmfantasia"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{clinmfantasia/}"), Matcher.quoteReplacement(content));
		}
		if (campoContent.contains("{clifax/}")) {
			String content = cursor.getString(cursor.getColumnIndex("clifax"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{clifax/}"), Matcher.quoteReplacement(content));
		}
		if (campoContent.contains("{clifone/}")) {
			String content = cursor.getString(cursor.getColumnIndex("clifone"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{clifone/}"), content);
		}
		if (campoContent.contains("{cliinscricaoestadual/}")) {
			String content = cursor.getString(cursor.getColumnIndex("cliinscricaoestadual"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{cliinscricaoestadual/}"), content);
		}
		if (campoContent.contains("{clinmrazaosocial/}")) {
			String content = cursor.getString(cursor.getColumnIndex("clinmrazaosocial"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{clinmrazaosocial/}"), Matcher.quoteReplacement(content));
		}
		if (campoContent.contains("{clicidade/}")) {
			String content = cursor.getString(cursor.getColumnIndex("clicidade"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{clicidade/}"), Matcher.quoteReplacement(content));
		}
		if (campoContent.contains("{cliuf/}")) {
			String content = cursor.getString(cursor.getColumnIndex("cliuf"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{cliuf/}"), Matcher.quoteReplacement(content));
		}
		if (campoContent.contains("{clibairro/}")) {
			String content = cursor.getString(cursor.getColumnIndex("clibairro"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{clibairro/}"), Matcher.quoteReplacement(content));
		}
		if (campoContent.contains("{clicomplemento/}")) {
			String content = cursor.getString(cursor.getColumnIndex("clicomplemento"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{clicomplemento/}"), Matcher.quoteReplacement(content));
		}
		if (campoContent.contains("{clilogradouro/}")) {
			String content = cursor.getString(cursor.getColumnIndex("clilogradouro"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{clilogradouro/}"), Matcher.quoteReplacement(content));
		}
		if (campoContent.contains("{clinumero/}")) {
			String content = cursor.getString(cursor.getColumnIndex("clinumero"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{clinumero/}"), Matcher.quoteReplacement(content));
		}
		if (campoContent.contains("{clicondpgto/}")) {
			String content = cursor.getString(cursor.getColumnIndex("clicondpgto"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{clicondpgto/}"), content);
		}
		if (campoContent.contains("{empnmfantasia/}")) {
			String content = cursor.getString(cursor.getColumnIndex("empnmfantasia"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{empnmfantasia/}"), content);
		}
		if (campoContent.contains("{empnmrazao/}")) {
			String content = cursor.getString(cursor.getColumnIndex("empnmrazao"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{empnmrazao/}"), content);
		}
		if (campoContent.contains("{tppednome/}")) {
			String content = cursor.getString(cursor.getColumnIndex("tppednome"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{tppednome/}"), content);
		}
		if (campoContent.contains("{tppedid/}")) {
			String content = cursor.getString(cursor.getColumnIndex("tppedid"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{tppedid/}"), content);
		}
		if (campoContent.contains("{clicep/}")) {
			String content = cursor.getString(cursor.getColumnIndex("clicep"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{clicep/}"), Matcher.quoteReplacement(content));
		}
		if (campoContent.contains("{clinmcontato/}")) {
			String content = cursor.getString(cursor.getColumnIndex("clinmcontato"));
			if (content == null) {
				content = "";
			}
			campoContent = campoContent.replaceAll(Pattern.quote("{clinmcontato/}"), Matcher.quoteReplacement(content));
		}
		return campoContent;
	}

	/**
	 * Returns a content URI for a zip named pedido_<cdpedido>.zip that holds the order's product
	 * image files plus the layout file under nomeLayoutPedido. When no image file is found, or any
	 * error occurs, the URI instead names the layout file's path. Errors are logged, not thrown.
	 */
	public static Uri doPedidoFotosProdutos(final Context context, final DataBaseManager dataBaseManager, int cdpedido, String nomeLayoutPedido, File layoutPedido) {
		EntityManager entityManager = new EntityManager(dataBaseManager);
		File externalTempDirFiles = Utils.createExternalTempDirFiles();
		Cursor cursor = null;
		Uri retorno = null;
		try {
			// One row per stored image of each ordered product; products without an image row are
			// dropped by the inner join. Column 0 is the file path and column 1 the product id.
			cursor = entityManager.getCursor(PedidoProd.TABELA + " PP INNER JOIN " + ProdutoBlob.TABELA + " PB ON PP." + PedidoProd.CDPRODUTO + "=PB." + ProdutoBlob.CDPRODUTO 
					+ " INNER JOIN " + Produto.TABELA + " P ON PP." + PedidoProd.CDPRODUTO + "=P." + Produto.CODIGO
					, new String[]{"PB." + ProdutoBlob.MNCAMINHO, "P." + Produto.ID}
					, "PP." + PedidoProd.CDPEDIDO + "=" + String.valueOf(cdpedido));
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				// A zip left from an earlier call for the same order is deleted first, so the new
				// one is written from scratch.
				File pedido_zip = new File(externalTempDirFiles + File.separator + "pedido_" + cdpedido + ".zip");
				if(pedido_zip.exists()){
					pedido_zip.delete();
				}
				// Maps each zip entry name to its source file; the keys are also what the
				// uniqueness loop below checks.
				Map<String, File> imgs = new HashMap<String, File>();
				do {
					String caminho = cursor.getString(0);
					String id = cursor.getString(1);
					// Blank paths and paths to files that no longer exist are skipped silently.
					if (caminho != null && !"".equals(caminho.trim())) {
						File f = new File(caminho);
						if (f.exists()) {
							String nome = f.getName();
							// Default used when the file name has no dot; otherwise the text after
							// the last dot is used, so 'a.b.png' gives 'png'.
							String extensao = "jpg";
							if (nome.contains(".")) {
								extensao = nome.substring(nome.lastIndexOf(".") + 1, nome.length());
							}
							String name = id + "." + extensao;
							int i = 1;
							// Keeps entry names unique: product id 'X1' with three png images
							// yields 'X1.png', 'X1(1).png' and 'X1(2).png'.
							while (imgs.containsKey(name)) {
								name = id + "(" + String.valueOf(i) + ")." + extensao;
								i++;
							}
							imgs.put(name, f);
						}
					}
				} while (cursor.moveToNext());
				
				// The zip is built only if at least one image file was found. The layout entry is
				// added last, so it replaces any image entry that happens to share its name.
				if (!imgs.isEmpty()) {
					imgs.put(nomeLayoutPedido, layoutPedido);
					br.com.zenvatec.androidtools.utils.Utils.zipFile(pedido_zip, imgs);
					// The URI carries only the zip's file name after the provider authority.
					retorno = Uri.parse("content://br.com.cyrefen.servicos.EmailFileProvider/" + pedido_zip.getName());
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// Closed after the catch, which takes any Throwable, so this line runs on both the normal
		// and the error path.
		dataBaseManager.closeCursor(cursor);
		if(retorno == null){
			// The fallback appends the File's string form, which is its path, so this URI carries
			// the whole path rather than just a file name.
			retorno = Uri.parse("content://br.com.cyrefen.servicos.EmailFileProvider/" + layoutPedido);
		}
		return retorno;
	}
}
