/*
 * Converts a sales order between its domain objects and an indented XML document, in both
 * directions. writeNewXml streams the order header, payment forms, items, any NF-e key, any bank
 * slips and an optional customer with addresses to an OutputStream in ISO-8859-1. Along the way it
 * adds XML comments holding names looked up through DataBaseManager.getDb(), and it hands each
 * bank-slip column to addXmlTagFromCursor. getPedidoXml reads a file of that shape with a pull
 * parser, tracks its position with boolean section flags, and returns the order, its items, the
 * customer and the addresses in a 2x2 array. Both directions use the one XmlPullParserFactory
 * built by the constructor.
 */
package br.com.cyrefen.bean.xml;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Boleto;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.CondicaoPgto;
import br.com.cyrefen.bean.ContaBancaria;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.NFePedido;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoFormaPgto;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.Unidade;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.operacional.Calculo;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.BuildConfig;
import br.com.zenvatec.androidtools.SystemContext;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.sql.Date;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ReadWriteXMLObject {

	/**
	 * Created once in the constructor and reused for every serializer and parser of this instance.
	 * getPedidoXml turns namespace awareness on for it, and that setting stays for any parser made
	 * later from the same factory.
	 */
	private XmlPullParserFactory factory = null;
	/**
	 * Log tag passed to every Log call in this class.
	 */
	public static String TAG = "ReadWriteXMLObject";

	/**
	 * Because the factory is obtained here, a missing XmlPullParser implementation makes
	 * construction throw XmlPullParserException before any write or read is attempted.
	 */
	public ReadWriteXMLObject() throws XmlPullParserException {

		factory = XmlPullParserFactory.newInstance();

	}

	/**
	 * @param cursor
	 *            Cursor com a posicao no item
	 * @param index
	 *            index da coluna
	 * @param nomeElemento
	 *            Nome do elemento XML
	 * @param tipo
	 *            INTEGER, TEXT, DATE, DOUBLE
	 * @throws IOException
	 */
	private void addXmlTagFromCursor(final XmlSerializer serializer, final Cursor cursor, final Integer index, final String nomeElemento, final String tipo) throws IOException {

		// Writes one boleto column as an element indented by three tabs and followed by CRLF,
		// named by the lowercased nomeElemento. A SQL NULL in the column writes no element at all,
		// unlike the header fields of writeNewXml, which keep an empty element. A tipo other than
		// the exact strings INTEGER, TEXT, DATE or DOUBLE also writes nothing; the comparison is
		// case-sensitive, so "integer" falls into that group.
		if (!cursor.isNull(index)) {
			if (tipo.equals("INTEGER")) {

				serializer.text("\t\t\t");
				serializer.startTag("", nomeElemento.toLowerCase());
				// The column is read with getInt, so a stored 42 is written as the text "42"; the
				// "" + prefix leaves the String unchanged.
				serializer.text("" + String.valueOf(cursor.getInt(index)));
				serializer.endTag("", nomeElemento.toLowerCase());
				serializer.text("\r\n");
			} else 
			if (tipo.equals("TEXT")) {
				serializer.text("\t\t\t");
				serializer.startTag("", nomeElemento.toLowerCase());
				// The stored string is written as is, and the serializer escapes characters such
				// as & and < where XML requires it.
				serializer.text("" + String.valueOf(cursor.getString(index)));
				serializer.endTag("", nomeElemento.toLowerCase());
				serializer.text("\r\n");
			} else 
			if (tipo.equals("DATE")) {
				serializer.text("\t\t\t");
				serializer.startTag("", nomeElemento.toLowerCase());
				// The column is read as a long and handed to UtilsValues.dateToString with the
				// pattern dd/MM/yyyy HH:mm:ss, so boleto dates carry the time of day as well as
				// the date.
				serializer.text("" + UtilsValues.dateToString(cursor.getLong(index),"dd/MM/yyyy HH:mm:ss"));
				serializer.endTag("", nomeElemento.toLowerCase());
				serializer.text("\r\n");
			} else if (tipo.equals("DOUBLE")) {
				serializer.text("\t\t\t");
				serializer.startTag("", nomeElemento.toLowerCase());
				// String.valueOf(double) always keeps a decimal part: a stored 100 becomes "100.0"
				// and 12.5 becomes "12.5", while values of ten million or more switch to exponent
				// form such as "1.0E7".
				serializer.text("" + String.valueOf(cursor.getDouble(index)));
				serializer.endTag("", nomeElemento.toLowerCase());
				serializer.text("\r\n");
			}
		}

	}

	/**
	 * Writes the whole order to out in a fixed element order and ends the document, but never
	 * closes out, so the caller keeps ownership of the stream. pedido, pedidoFormPgtoList and
	 * produtos must be non-null. A null cliente drops the cliente section, and enderecos is read
	 * only when cliente is non-null. Database lookups for the descriptive comments, the NF-e key
	 * and the boletos all go through DataBaseManager.getDb() while the document is being written.
	 */
	public void writeNewXml(final Pedido pedido, final ArrayList<PedidoFormaPgto> pedidoFormPgtoList,
			final ArrayList<PedidoProd> produtos, 
			final Cliente cliente, final ArrayList<Endereco> enderecos, 
			final OutputStream out, final String idFantasia, final String fgtipoops) throws Exception {

		// A fresh serializer per call, so no output state from an earlier document carries over
		// into this one.
		final XmlSerializer serializer = factory.newSerializer();

		// The same encoding is given to the output and to the declaration, so the bytes match what
		// the XML header claims. The false flag is written into the declaration as standalone.
		serializer.setOutput(out, "iso-8859-1");
		serializer.startDocument("iso-8859-1", false);
		// No indentation feature is set on the serializer, so every tab and CRLF in the file is
		// written by hand as a text node before and after each element. getPedidoXml relies on
		// this whitespace sitting between consecutive tags.
		serializer.text("\r\n");
		serializer.startTag("", "pedido");
			
		// Stays null when Calculo.getInstance throws, and then mnoriginalvendaitem is left empty
		// for every item. A null cliente also ends up here: cliente.getCdestado() throws inside
		// the try, and the exception is swallowed.
		Calculo calculo = null;
		
		try {
			calculo = Calculo.getInstance(DataBaseManager.getDb(), 
					pedido.getCdCliente(), 
					pedido.getCdEmpresa(), pedido.getCdCondPgto(), 
					cliente.getCdestado());
		} catch (Exception ignored) {
		}
		
		new Boleto().findLastBoletoByCdpedido(pedido.getCdPedido(), -1);
		
		// The attribute has to be added right after the pedido start tag and before any text,
		// because XmlSerializer accepts attribute() only while the start tag is still open.
		// getPedidoXml reads it back by position as attribute 0, so no other attribute may come
		// before it. A null id writes no attribute.
		String nrPedIdMobile = pedido.getIdPedido();
		
		if (nrPedIdMobile != null) {
			serializer.attribute("", Pedido.IDPEDIDO.toLowerCase(), nrPedIdMobile);			
		}
		
		int version = 0;
		// The version code is fetched first, then the name, and the two tags are written only
		// after both lookups succeed. A NameNotFoundException skips both tags and is only logged,
		// so the order is still written without version information.
		try {
			version = SystemContext.getVersionCode();
			final String versionName = SystemContext.getVersionName();
			
			serializer.text("\r\n");
			serializer.text("\t");
			serializer.startTag("", "appversioncode");
			serializer.text(UtilsValues.getStringValue(version));
			serializer.endTag("", "appversioncode");
			serializer.text("\r\n");
			serializer.text("\t");
			serializer.startTag("", "appversionname");
			serializer.text(versionName);
			serializer.endTag("", "appversionname");
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		serializer.text("\r\n");		
		
		// Codes and flags are written unconditionally with String.valueOf, so these elements
		// always have text, unlike the dates and optional fields further down.
		serializer.text("\t");
		serializer.startTag("", Pedido.CDPEDIDO.toLowerCase());
		serializer.text(String.valueOf(pedido.getCdPedido()));
		serializer.endTag("", Pedido.CDPEDIDO.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.CDEMPRESA.toLowerCase());
		serializer.text(String.valueOf(pedido.getCdEmpresa()));
		serializer.endTag("", Pedido.CDEMPRESA.toLowerCase());
		serializer.text("\r\n");
		final String cdTipoPedidoText = String.valueOf(pedido.getCdTipoPedido());
		serializer.text("\t");
		serializer.startTag("", Pedido.CDTIPOPEDIDO.toLowerCase());
		serializer.text(cdTipoPedidoText);
		serializer.endTag("", Pedido.CDTIPOPEDIDO.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		// The XML comments carry descriptions looked up by code, here the order type. The pull
		// parser's next() does not report comments, so getPedidoXml never sees them and they serve
		// only people reading the file.
		serializer.comment(TipoPedido.IDTIPO.toLowerCase() + " - " + Utils.getStringColuna(DataBaseManager.getDb(), 
				pedido.getCdTipoPedido(), TipoPedido.TABELA, TipoPedido.IDTIPO, TipoPedido.CODIGO));
				
		serializer.text("\r\n");
		
		// Sem tipo de operacao informado, usa 2
		String tipoOps = fgtipoops;
		// For example, null, "" and "   " all become "2". A non-blank value is written untrimmed,
		// so " 3" stays " 3".
		if (tipoOps == null  || tipoOps.trim().isEmpty()) {
			tipoOps = "2";
		} 
		
		serializer.text("\t");
		serializer.startTag("", "fgtipoops");
		serializer.text(tipoOps);
		serializer.endTag("", "fgtipoops");
		
		serializer.text("\r\n");
		
		serializer.text("\t");
		serializer.startTag("", Pedido.FGVENDA.toLowerCase());
		serializer.text(String.valueOf(pedido.getFgVenda()));
		serializer.endTag("", Pedido.FGVENDA.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.FGPROCERP.toLowerCase());
		serializer.text(String.valueOf(pedido.getFgProcErp()));
		serializer.endTag("", Pedido.FGPROCERP.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.DTPEDIDO.toLowerCase());
		// A stored 0 counts as no date and leaves an empty element; any other value is formatted
		// by Utils.dateToString. The two delivery dates below follow the same rule.
		long data = pedido.getDtPedido();
		if (data != 0) {
			serializer.text("" + Utils.dateToString(new Date(data)));
		}
		serializer.endTag("", Pedido.DTPEDIDO.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.DTPREVENTREGA.toLowerCase());
		data = pedido.getDtPrevEntrega();
		if (data != 0) {
			serializer.text("" + Utils.dateToString(new Date(data)));
		}
		serializer.endTag("", Pedido.DTPREVENTREGA.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.DTENTREGA.toLowerCase());
		data =  pedido.getDtEntrega();
		if (data != 0) {
			serializer.text("" + Utils.dateToString(new Date(data)));
		}
		serializer.endTag("", Pedido.DTENTREGA.toLowerCase());
		serializer.text("\r\n");

		serializer.text("\t");
		serializer.startTag("", Pedido.CDCLIENTE.toLowerCase());
		serializer.text(String.valueOf(pedido.getCdCliente()));
		serializer.endTag("", Pedido.CDCLIENTE.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		// Cliente gravado no banco para este pedido
		final int cdcliente = Utils.getIntColuna(DataBaseManager.getDb(), pedido.getCdPedido(), Pedido.TABELA, Pedido.CDCLIENTE, Pedido.CDPEDIDO);
		// This comment and the CPF/CNPJ comment use the customer code read back from the stored
		// order row by cdpedido, not pedido.getCdCliente(), so they describe whichever customer
		// the database holds for this order. The trailing space stops a value ending in "-" from
		// running into the closing "-->" of the comment.
		serializer.comment(Cliente.NMRAZAO.toLowerCase() + " - " + Utils.getStringColuna(DataBaseManager.getDb(), cdcliente, Cliente.TABELA, Cliente.NMRAZAO, Cliente.CODIGO) + " ");
		serializer.text("\r\n");
		
		if (idFantasia != null && !idFantasia.trim().isEmpty()) {
			serializer.text("\t");
			// XML comments may not contain "--", so a space is inserted after every hyphen that is
			// directly followed by another hyphen: "A--B" becomes "A- -B" and "A---B" becomes "A-
			// - -B". The comment is written only for a non-blank idFantasia.
			serializer.comment(Cliente.IDFANTASIA.toLowerCase() + " - " + idFantasia.replaceAll("-(?=-)", "- ") + " ");
			serializer.text("\r\n");
		}
		
		serializer.text("\t");
		serializer.comment(Cliente.IDCPFCNPJ.toLowerCase() + " - " + Utils.getStringColuna(DataBaseManager.getDb(), cdcliente, Cliente.TABELA, Cliente.IDCPFCNPJ, Cliente.CODIGO));
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.CDENDERECO.toLowerCase());
		serializer.text(String.valueOf(pedido.getCdEndereco()));
		serializer.endTag("", Pedido.CDENDERECO.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.CDVENDEDOR.toLowerCase());
		serializer.text(String.valueOf(pedido.getCdVendedor()));
		serializer.endTag("", Pedido.CDVENDEDOR.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.comment(Vendedor.NOME.toLowerCase() + " - " + Utils.getStringColuna(DataBaseManager.getDb(), pedido.getCdVendedor(), Vendedor.TABELA, Vendedor.NOME, Vendedor.CODIGO));
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.CDCONDPGTO.toLowerCase());
		serializer.text(String.valueOf(pedido.getCdCondPgto()));
		serializer.endTag("", Pedido.CDCONDPGTO.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.comment(CondicaoPgto.NOME.toLowerCase() + " - " + Utils.getStringColuna(DataBaseManager.getDb(), pedido.getCdCondPgto(), CondicaoPgto.TABELA, CondicaoPgto.NOME, CondicaoPgto.CODIGO));
		serializer.text("\r\n");

		// Money values go out in Java's default double form, for example 1234.5 as "1234.5", with
		// no locale formatting and no rounding.
		serializer.text("\t");
		serializer.startTag("", Pedido.MNPRODUTOS.toLowerCase());
		serializer.text(String.valueOf(pedido.getMnProdutos()));
		serializer.endTag("", Pedido.MNPRODUTOS.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.VLDESCONTO.toLowerCase());
		serializer.text(String.valueOf(pedido.getVlDesconto()));
		serializer.endTag("", Pedido.VLDESCONTO.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.MNDESCONTO.toLowerCase());
		// Unlike the neighbouring values, mndesconto is recomputed by calcularDescontoPedido at
		// write time instead of being read from a stored field.
		serializer.text(String.valueOf(pedido.calcularDescontoPedido()));
		serializer.endTag("", Pedido.MNDESCONTO.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.MNDESCTROCA.toLowerCase());
		serializer.text(String.valueOf(pedido.getMnDescTroca()));
		serializer.endTag("", Pedido.MNDESCTROCA.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.MNFRETE.toLowerCase());
		serializer.text(String.valueOf(pedido.getMnFrete()));
		serializer.endTag("", Pedido.MNFRETE.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.MNTOTALPEDIDO.toLowerCase());
		serializer.text(String.valueOf(pedido.getMnTotalPedido()));
		serializer.endTag("", Pedido.MNTOTALPEDIDO.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.MNTOTPEDENTR.toLowerCase());
		serializer.text(String.valueOf(pedido.getMnTotPedEntr()));
		serializer.endTag("", Pedido.MNTOTPEDENTR.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.MNCOMISSAO.toLowerCase());
		serializer.text(String.valueOf(pedido.getMnComissao()));
		serializer.endTag("", Pedido.MNCOMISSAO.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.IDAUTOCARDDEBT.toLowerCase());
		// Both null and "" leave the element empty, so the tag is always present; the credit-card
		// id below works the same way.
		if (pedido.getIdautocarddebt() != null && !"".equals(pedido.getIdautocarddebt())) {
			serializer.text(pedido.getIdautocarddebt());	
		}		
		serializer.endTag("", Pedido.IDAUTOCARDDEBT.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.IDAUTOCARDCRED.toLowerCase());
		if (pedido.getIdautocardcred() != null && !"".equals(pedido.getIdautocardcred())) {
			serializer.text(pedido.getIdautocardcred());	
		}
		serializer.endTag("", Pedido.IDAUTOCARDCRED.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.DSOBSERVACAO.toLowerCase());
		// The observation is cleaned by removerCaracterEspecialManterAcentos and wrapped in single
		// quotes. The quotes become part of the element text, and getPedidoXml stores the trimmed
		// text with them. The raw and cleaned strings are logged only when BuildConfig.DEBUG is
		// true, and a null observation leaves the element empty.
		if (pedido.getDsObservacao() != null) {
			final String dsObservacao = pedido.getDsObservacao();
			if (BuildConfig.DEBUG) {
				Log.d(TAG, "Sem ajustes: " + dsObservacao);
				Log.d(TAG, "Com ajustes: " + Utils.removerCaracterEspecialManterAcentos(dsObservacao));
			}
			serializer.text("'" + Utils.removerCaracterEspecialManterAcentos(dsObservacao) + "'");			
		}
		serializer.endTag("", Pedido.DSOBSERVACAO.toLowerCase());
		serializer.text("\r\n");
		serializer.text("\t");
		serializer.startTag("", Pedido.CDVENDAPROVDESC.toLowerCase());
		// Zero means no value: 0 writes an empty element, while 17 writes "17".
		if (pedido.getCdVendaProvDesc() != 0) {
			serializer.text(String.valueOf(pedido.getCdVendaProvDesc()));	
		}
		serializer.endTag("", Pedido.CDVENDAPROVDESC.toLowerCase());
		serializer.text("\r\n");

		// tag to markup all items.
		serializer.text("		");
		// Holds one pedidoformapgto child per payment form, in list order, each with the form flag
		// and its amount. An empty list still writes the empty wrapper.
		serializer.startTag("", "fgformapaglist");
		serializer.text("\r\n");

		for (final PedidoFormaPgto pedForPg : pedidoFormPgtoList) {
			serializer.text("\t\t\t");
			serializer.startTag("", "pedidoformapgto");
			serializer.text("\r\n");
			serializer.text("				");
			serializer.startTag("", PedidoFormaPgto.FGFORMAPAG.toLowerCase());
			serializer.text("" + String.valueOf(pedForPg.getFgformapag()));
			serializer.endTag("", PedidoFormaPgto.FGFORMAPAG.toLowerCase());
			serializer.text("\r\n");
			serializer.text("				");
			serializer.startTag("", PedidoFormaPgto.MNVALOR.toLowerCase());
			serializer.text("" + String.valueOf(pedForPg.getMnvalor()));
			serializer.endTag("", PedidoFormaPgto.MNVALOR.toLowerCase());
			serializer.text("\r\n");
			serializer.text("\t\t\t");
			serializer.endTag("", "pedidoformapgto");
			serializer.text("\r\n");
		}
		serializer.text("		");
		serializer.endTag("", "fgformapaglist");
		serializer.text("\r\n");
		

		serializer.text("\t");
		serializer.startTag("", Pedido.FGTIPOFRETE.toLowerCase());
		serializer.text(String.valueOf(pedido.getFgTipoFrete()));
		serializer.endTag("", Pedido.FGTIPOFRETE.toLowerCase());
		serializer.text("\r\n");
		
		serializer.text("\t");
		// The element named mnacumuladoqdosalvoopedido carries pedido.getMncredflex().
		serializer.startTag("", "mnacumuladoqdosalvoopedido");
		serializer.text(String.valueOf(pedido.getMncredflex()));
		serializer.endTag("", "mnacumuladoqdosalvoopedido");
		serializer.text("\r\n");
		
		serializer.text("\t");
		serializer.startTag("", Pedido.DATA_INSERCAO.toLowerCase());
		
		// The insertion time comes from the order's ContentValues view. If that map has no
		// DATA_INSERCAO entry, getAsLong returns null, unboxing it throws NullPointerException,
		// and the write stops with the document half written. Unlike the other order dates, this
		// one includes the time of day.
		serializer.text("" + Utils.dateToString(new Date(pedido.getAsContentValues().getAsLong(Pedido.DATA_INSERCAO)), "dd/MM/yyyy HH:mm:ss"));
		serializer.endTag("", Pedido.DATA_INSERCAO.toLowerCase());		
		serializer.text("\r\n");		

		// tag to markup Itens
		serializer.text("\t");
		// The produtos wrapper is always written, even when the item list is empty.
		serializer.startTag("", "produtos");
		serializer.text("\r\n");

		// Writes one pedidoprod per item, in list order. The size is read once when the loop
		// starts, so produtos must not change during the write.
		for (int i = 0, length = produtos.size(); i < length; i++) {
			final PedidoProd p = produtos.get(i);
			serializer.text("		");
			serializer.startTag("", "pedidoprod");
			serializer.text("\r\n");
			serializer.text("			");
			serializer.startTag("", PedidoProd.CODIGO.toLowerCase());
			serializer.text("" + String.valueOf(p.getCodigo()));
			serializer.endTag("", PedidoProd.CODIGO.toLowerCase());
			serializer.text("\r\n");
			serializer.text("			");
			serializer.startTag("", PedidoProd.CDTABELASUB.toLowerCase());
			// A cdtabelasub of 0 leaves this element empty, and it also stops mnoriginalvendaitem
			// below from being computed.
			final int cdtabelasub = p.getCdtabelasub();
			if (cdtabelasub != 0) {
				serializer.text("" + String.valueOf(cdtabelasub));
			}
			serializer.endTag("", PedidoProd.CDTABELASUB.toLowerCase());
			serializer.text("\r\n");
			serializer.text("			");
			serializer.startTag("", PedidoProd.NRITEM.toLowerCase());
			serializer.text("" + String.valueOf(p.getNritem()));
			serializer.endTag("", PedidoProd.NRITEM.toLowerCase());
			serializer.text("\r\n");
			serializer.text("			");
			serializer.startTag("", PedidoProd.CDPRODUTO.toLowerCase());
			serializer.text("" + String.valueOf(p.getCdproduto()));
			serializer.endTag("", PedidoProd.CDPRODUTO.toLowerCase());
			serializer.text("\r\n");

			serializer.text("			");
			// Two comments give the product's id and name, looked up by cdproduto; after
			// cdunidade, a third comment gives the unit name looked up by cdunidade.
			serializer.comment(Produto.ID.toLowerCase() + " - " + Utils.getStringColuna(DataBaseManager.getDb(), p.getCdproduto(), Produto.TABELA, Produto.ID, Produto.CODIGO));
			serializer.text("\r\n");
			serializer.text("			");
			serializer.comment(Produto.NOME.toLowerCase() + " - " + Utils.getStringColuna(DataBaseManager.getDb(), p.getCdproduto(), Produto.TABELA, Produto.NOME, Produto.CODIGO));
			serializer.text("\r\n");

			serializer.text("			");
			serializer.startTag("", PedidoProd.CDUNIDADE.toLowerCase());
			serializer.text("" + String.valueOf(p.getCdunidade()));
			serializer.endTag("", PedidoProd.CDUNIDADE.toLowerCase());
			serializer.text("\r\n");

			serializer.text("			");
			serializer.comment(Unidade.NOME.toLowerCase() + " - " + Utils.getStringColuna(DataBaseManager.getDb(), p.getCdunidade(), Unidade.TABELA, Unidade.NOME, Unidade.CODIGO));
			serializer.text("\r\n");

			serializer.text("			");
			serializer.startTag("", PedidoProd.MNCUSTO.toLowerCase());
			serializer.text("" + String.valueOf(p.getMncusto()));
			serializer.endTag("", PedidoProd.MNCUSTO.toLowerCase());
			serializer.text("\r\n");
			serializer.text("			");
			serializer.startTag("", PedidoProd.QTVENDA.toLowerCase());
			serializer.text("" + String.valueOf(p.getQtvenda()));
			serializer.endTag("", PedidoProd.QTVENDA.toLowerCase());
			serializer.text("\r\n");
			serializer.text("			");
			serializer.startTag("", PedidoProd.MNDESCONTO.toLowerCase());
			serializer.text("" + String.valueOf(p.getMndesconto()));
			serializer.endTag("", PedidoProd.MNDESCONTO.toLowerCase());
			serializer.text("\r\n");
			serializer.text("			");
			serializer.startTag("", PedidoProd.MNUNITVENDA.toLowerCase());
			serializer.text("" + String.valueOf(p.getMnunitvenda()));
			serializer.endTag("", PedidoProd.MNUNITVENDA.toLowerCase());
			serializer.text("\r\n");
			serializer.text("			");
			serializer.startTag("", "mnoriginalvendaitem");
			// Stays empty unless a Calculo instance exists and the item has a nonzero cdtabelasub;
			// in that case getMnunitvendaorigXML supplies the value. Any Throwable from that call
			// is rethrown and ends the whole write.
			String mnunitvendaorig = "";
			
			//Obtem o valor original da tabela de utilizada, seja ela master ou subsidiaria. 
			//A existência de da variavel cdtabelasub identifica se e master ou subsidiaria.
			
			if (calculo != null && cdtabelasub != 0) {
				try {
					mnunitvendaorig = String.valueOf(calculo.getMnunitvendaorigXML(DataBaseManager.getDb(), p.getCdproduto(), cdtabelasub));
				} catch (final Throwable e) {
					String.valueOf(p.getMnunitvendaorig());
					throw e;
				}
			}
			serializer.text("" + mnunitvendaorig);
			serializer.endTag("", "mnoriginalvendaitem");
			serializer.text("\r\n");
			serializer.text("			");
			
			serializer.startTag("", "mnunitvdorigflex");
			// The element mnunitvdorigflex carries getVlBaseFlex() for the item.
			serializer.text("" + String.valueOf(p.getVlBaseFlex()));
			serializer.endTag("", "mnunitvdorigflex");
			serializer.text("\r\n");
			serializer.text("			");
			
			serializer.startTag("", PedidoProd.DSOBSERVACAO.toLowerCase());
			final String itemObs = p.getDsObservacao();
			// Follows the header observation rule, except that a blank, whitespace-only value also
			// leaves the element empty.
			if (itemObs != null && !"".equals(itemObs.trim())) {
				if (BuildConfig.DEBUG) {
					Log.d(TAG, "Item obs sem ajustes: " + itemObs);
					Log.d(TAG, "Item obs com ajustes: " + Utils.removerCaracterEspecialManterAcentos(itemObs));
				}
				serializer.text("'" + Utils.removerCaracterEspecialManterAcentos(itemObs) + "'");
			}		
			serializer.endTag("", PedidoProd.DSOBSERVACAO.toLowerCase());
			serializer.text("\r\n");
			serializer.text("		");
			serializer.endTag("", "pedidoprod");
			serializer.text("\r\n");
		}
		serializer.text("	");
		serializer.endTag("", "produtos");
		serializer.text("\r\n");

		//cria tag chavenfe		
		final EntityManager em = new EntityManager(DataBaseManager.getDb());

		try {
			// chavenfe is opened inside the try but closed after it, so a failing query still
			// produces a closed, empty chavenfe. Only the first matching row's key is written, and
			// no matching row writes empty text. The cursor is closed in its own finally before
			// the outer catch swallows the error.
			serializer.text("			");
			serializer.startTag("", "chavenfe");
			final Integer cdPedido = pedido.getCdPedido();
			final Cursor infoCursor =
					em.getCursor(
							NFePedido.TABELA, new String[]{NFePedido.IDINFNFE}, String.format("%s = %d", NFePedido.CDPEDIDO, cdPedido));
			
			try {
			if (infoCursor.getCount() > 0) {
				infoCursor.moveToFirst();				
				serializer.text(infoCursor.getString(0));
			} else {
				serializer.text("");
			}
			} finally {
				infoCursor.close();
			}
		} catch (final Throwable ignored) {
		}
		serializer.endTag("", "chavenfe");
		serializer.text("\r\n");
		
		try {
			// Joins each boleto of this order to its bank account. Because addXmlTagFromCursor
			// reads columns by index, the projection order is fixed: index 0 is written under the
			// CDBOLETO tag, indexes 1 and 2 are selected but never written, and index 18, the
			// account's CDERP, is written under the CDCONTABANCARIA tag.
			final Cursor cur =
					em.getCursor(
							String.format("%s B INNER JOIN %s C on B.%s = C.%s",
									Boleto.TABELA,
									ContaBancaria.TABELA,
									Boleto.CDCONTABANCARIA,
									ContaBancaria.CDCONTABANCARIA
									),
							new String[] {"B."+Boleto.CD, 
											"B."+Boleto.CDCONTABANCARIA,
											"B."+Boleto.NRCONTABANCO, 
											"B."+Boleto.FGSTATUS,
											"B."+ Boleto.CDCONTAREC,
											"B."+Boleto.DTEMISSAO, 
											"B."+Boleto.DTVENCIMENTO,
											"B."+Boleto.MNVALOR,
											"B."+Boleto.MNJURODIA,
											"B."+Boleto.MNMULTA,
											"B."+Boleto.IDNOSSONUMEROSF,			
											"B."+Boleto.IDNOSSONUMERO,
											"B."+Boleto.NRNOSSONUMERO,
											"B."+Boleto.IDCEDENTE,				
											"B."+Boleto.NMBARCODE,
											"B."+Boleto.NMLINHADIGITAVEL,
											"B."+Boleto.NMPAGADOR,
											"B."+Boleto.IDCNPJPAGADOR,
											"C."+ContaBancaria.CDERP
											},									
							Boleto.CDPEDIDO + " = " + pedido.getCdPedido());
			try {
			
			// The boletos wrapper appears only when at least one row exists. In that case
			// moveToFirst followed by the do-while visits each row once. Errors are swallowed
			// after the cursor is closed, and writing continues with the cliente section.
			if (cur.getCount() > 0) {
				
				serializer.text("\t");
				serializer.startTag("", "boletos");				
				serializer.text("\r\n");
				
				cur.moveToFirst();

				do {
					
					serializer.text("		");
					serializer.startTag("", "boleto");
					serializer.text("\r\n");

					// A NULL column just drops its element, so two boletos can carry different
					// sets of child elements.
					addXmlTagFromCursor(serializer, cur, 0, Boleto.CDBOLETO, "INTEGER");
					addXmlTagFromCursor(serializer, cur, 3, Boleto.FGSTATUS, "INTEGER");
					addXmlTagFromCursor(serializer, cur, 4, Boleto.CDCONTAREC, "INTEGER");
					addXmlTagFromCursor(serializer, cur, 5, Boleto.DTEMISSAO, "DATE");
					addXmlTagFromCursor(serializer, cur, 6, Boleto.DTVENCIMENTO, "DATE");
					addXmlTagFromCursor(serializer, cur, 7, Boleto.MNVALOR, "DOUBLE");
					addXmlTagFromCursor(serializer, cur, 8, Boleto.MNJURODIA, "DOUBLE");
					addXmlTagFromCursor(serializer, cur, 9, Boleto.MNMULTA, "DOUBLE");
					addXmlTagFromCursor(serializer, cur, 10, Boleto.IDNOSSONUMEROSF, "TEXT");
					addXmlTagFromCursor(serializer, cur, 11, Boleto.IDNOSSONUMERO, "TEXT");
					addXmlTagFromCursor(serializer, cur, 12, Boleto.NRNOSSONUMERO, "INTEGER");
					addXmlTagFromCursor(serializer, cur, 13, Boleto.IDCEDENTE, "TEXT");
					addXmlTagFromCursor(serializer, cur, 14, Boleto.NMBARCODE, "TEXT");
					addXmlTagFromCursor(serializer, cur, 15, Boleto.NMLINHADIGITAVEL, "TEXT");
					addXmlTagFromCursor(serializer, cur, 16, Boleto.NMPAGADOR, "TEXT");
					addXmlTagFromCursor(serializer, cur, 17, Boleto.IDCNPJPAGADOR, "TEXT");
					addXmlTagFromCursor(serializer, cur, 18, Boleto.CDCONTABANCARIA, "INTEGER");
					
					serializer.text("		");
					serializer.endTag("", "boleto");
					serializer.text("\r\n");
				} while (cur.moveToNext());
				
				serializer.text("	");
				serializer.endTag("", "boletos");				
				serializer.text("\r\n");
			}
			} finally {
				cur.close();
			}
		} catch (final Throwable ignored) {
		}
		
		// Written only for a non-null cliente. fgimport is read once and drives three choices
		// below: the dml attribute, the tag used for the customer id, and the code that identifies
		// each address.
		if (cliente != null) {
			serializer.text("\t");
			serializer.startTag("", "cliente");
			// fgimport 5: cliente enviado como insert, demais como update
			final int fgimport = cliente.getFgimport();
			if (fgimport == 5) {
				serializer.attribute("", "dml", "insert");
			} else {
				serializer.attribute("", "dml", "update");
			}
			serializer.text("\r\n");
			// With fgimport 5 the id goes out under the Cliente.IDCLIENTE tag. Any other value
			// sends the same getIdcliente value as idcompanhia, which getPedidoXml maps back to
			// setIdcliente.
			if (fgimport == 5) {
				serializer.text("		");
				serializer.startTag("", Cliente.IDCLIENTE.toLowerCase());
				serializer.text(cliente.getIdcliente());
				serializer.endTag("", Cliente.IDCLIENTE.toLowerCase());	
				serializer.text("\r\n");
			} else {
				serializer.text("		");
				serializer.startTag("", "idcompanhia");
				serializer.text(cliente.getIdcliente());
				serializer.endTag("", "idcompanhia");	
				serializer.text("\r\n");
			}
			
			serializer.text("		");
			serializer.startTag("", Cliente.CODIGO.toLowerCase());
			
			// Positive ERP codes are written as they are, and anything else becomes "0"; for
			// example, both -1 and 0 give "0".
			final int cdclienteerp = cliente.getCdclienteerp();
			
			if (cdclienteerp > 0) {
				serializer.text("" + String.valueOf(cdclienteerp));	
			} else {
				serializer.text("" + "0");
			}
			
			serializer.endTag("", Cliente.CODIGO.toLowerCase());	
			serializer.text("\r\n");
			serializer.text("		");
			// This tag, Cliente.CODIGO lowercased with "tablet" appended, carries the local code
			// from getCodigo next to the ERP code above.
			serializer.startTag("", Cliente.CODIGO.toLowerCase() + "tablet");
			
			serializer.text("" + String.valueOf(cliente.getCodigo()));
			serializer.endTag("", Cliente.CODIGO.toLowerCase() + "tablet");	
			serializer.text("\r\n");
			serializer.text("		");
			serializer.startTag("", Cliente.CDESTADO.toLowerCase());
			serializer.text("" + String.valueOf(cliente.getCdestado()));
			serializer.endTag("", Cliente.CDESTADO.toLowerCase());
			serializer.text("\r\n");
			serializer.text("		");
			serializer.startTag("", Cliente.IDINSCEST.toLowerCase());
			// A nullable text field keeps its element but leaves it empty when null, so the
			// customer's element list has the same shape from one order to the next.
			final String idinscest = cliente.getIdinscest();
			if (idinscest != null) {
				serializer.text(idinscest);	
			}		
			serializer.endTag("", Cliente.IDINSCEST.toLowerCase());
			serializer.text("\r\n");
			serializer.text("		");
			serializer.startTag("", Cliente.CDVENDEDOR.toLowerCase());
			serializer.text("" + String.valueOf(cliente.getCdvendedor()));
			serializer.endTag("", Cliente.CDVENDEDOR.toLowerCase());
			serializer.text("\r\n");
			
			final Integer cdRamoAtividade = cliente.getCdRamoAtividade();
			// Unlike the nullable text fields, which keep an empty element, cdramoatividade is
			// left out entirely when it is null.
			if (cdRamoAtividade != null) {
				serializer.text("		");
				serializer.startTag("", Cliente.CDRAMOATIVIDADE.toLowerCase());
				serializer.text("" + String.valueOf(cdRamoAtividade));
				serializer.endTag("", Cliente.CDRAMOATIVIDADE.toLowerCase());
				serializer.text("\r\n");
			}
			
			serializer.text("		");
			serializer.startTag("", Cliente.FGFORMAPAG.toLowerCase());
			serializer.text("" + String.valueOf(cliente.getTpformapag()));
			serializer.endTag("", Cliente.FGFORMAPAG.toLowerCase());
			serializer.text("\r\n");
			serializer.text("		");
			serializer.startTag("", Cliente.FGPESSOA.toLowerCase());
			serializer.text("" + String.valueOf(cliente.getTppessoa()));
			serializer.endTag("", Cliente.FGPESSOA.toLowerCase());
			serializer.text("\r\n");
			serializer.text("		");
			serializer.startTag("", Cliente.FGSITUACAO.toLowerCase());
			serializer.text("" + String.valueOf(cliente.getFgsituacao()));
			serializer.endTag("", Cliente.FGSITUACAO.toLowerCase());
			serializer.text("\r\n");
			serializer.text("		");
			serializer.startTag("", Cliente.FGTRIBUTACAO.toLowerCase());
			serializer.text("" + String.valueOf(cliente.getTptributacao()));
			serializer.endTag("", Cliente.FGTRIBUTACAO.toLowerCase());
			serializer.text("\r\n");
			serializer.text("		");
			serializer.startTag("", Cliente.IDCPFCNPJ.toLowerCase());
			String idcpfcnpj = cliente.getIdcpfcnpj();
			if (idcpfcnpj != null) {
				serializer.text(idcpfcnpj);	
			}		
			serializer.endTag("", Cliente.IDCPFCNPJ.toLowerCase());
			serializer.text("\r\n");
			serializer.text("		");
			serializer.startTag("", Cliente.IDFANTASIA.toLowerCase());
			String idfantasia = cliente.getIdfantasia();
			if (idfantasia != null){
				serializer.text(idfantasia);
			}
			serializer.endTag("", Cliente.IDFANTASIA.toLowerCase());
			serializer.text("\r\n");
			serializer.text("		");
			serializer.startTag("", Cliente.NMRAZAO.toLowerCase());
			String nmrazao = cliente.getNmrazao();
			if (nmrazao != null) {
				serializer.text(nmrazao);
			}
			serializer.endTag("", Cliente.NMRAZAO.toLowerCase());
			serializer.text("\r\n");
			serializer.text("		");
			serializer.startTag("", Cliente.IDFONE.toLowerCase());
			String idfone = cliente.getIdfone();
			if (idfone != null) {
				serializer.text(idfone);
			}
			serializer.endTag("", Cliente.IDFONE.toLowerCase());
			serializer.text("\r\n");
			serializer.text("		");
			serializer.startTag("", Cliente.IDFAX.toLowerCase());
			String idfax = cliente.getIdfax();
			if (idfax != null) {
				serializer.text(idfax);
			}
			serializer.endTag("", Cliente.IDFAX.toLowerCase());
			serializer.text("\r\n");
			serializer.text("		");
			serializer.startTag("", Cliente.DTCADASTRO.toLowerCase());
			long dtcadastro = cliente.getDtcadastro();
			// Same rule as the order dates: 0 leaves the element empty.
			if (dtcadastro != 0) {
				serializer.text("" + Utils.dateToString(new Date(dtcadastro)));
			}
			serializer.endTag("", Cliente.DTCADASTRO.toLowerCase());
			serializer.text("\r\n");
			serializer.text("		");
			serializer.startTag("", Cliente.NRPRAZOMEDIO.toLowerCase());
			serializer.text("" + String.valueOf(cliente.getNrprazomedio()));
			serializer.endTag("", Cliente.NRPRAZOMEDIO.toLowerCase());
			serializer.text("\r\n");
			serializer.text("		");
			serializer.startTag("", Cliente.VLBONIFICACAO.toLowerCase());
			// The VLBONIFICACAO and VLDESCONTO tags carry the percentage getters getPcbonificacao
			// and getPcdesconto.
			serializer.text("" + String.valueOf(cliente.getPcbonificacao()));
			serializer.endTag("", Cliente.VLBONIFICACAO.toLowerCase());
			serializer.text("\r\n");
			serializer.text("		");
			serializer.startTag("", Cliente.VLDESCONTO.toLowerCase());
			serializer.text("" + String.valueOf(cliente.getPcdesconto()));
			serializer.endTag("", Cliente.VLDESCONTO.toLowerCase());
			serializer.text("\r\n");
			
			serializer.text("		");
			serializer.startTag("", "enderecos");
			serializer.text("\r\n");
			
			// Writes one endereco per list entry, reusing the customer's fgimport to choose the
			// identifying code: the local cdendereco for 5, otherwise the ERP code as
			// cdendcommerce.
			for (int i = 0, length = enderecos.size(); i < length; i++) {
				final Endereco endereco = enderecos.get(i);
				serializer.text("			");
				serializer.startTag("", "endereco");
				serializer.text("\r\n");
				if (fgimport == 5) {
					serializer.text("				");
					serializer.startTag("", Endereco.CODIGO.toLowerCase());
					serializer.text("" + String.valueOf(endereco.getCdendereco()));	
					serializer.endTag("", Endereco.CODIGO.toLowerCase());	
					serializer.text("\r\n");
				} else {
					serializer.text("				");
					serializer.startTag("", "cdendcommerce");
					serializer.text("" + String.valueOf(endereco.getCdenderecoerp()));	
					serializer.endTag("", "cdendcommerce");	
					serializer.text("\r\n");				
				}
				
				serializer.text("				");
				// Always carries the local cdendereco, so with fgimport 5 the local code appears
				// twice, once under each tag.
				serializer.startTag("", Endereco.CODIGO.toLowerCase() + "tablet");
				serializer.text("" + String.valueOf(endereco.getCdendereco()));	
				serializer.endTag("", Endereco.CODIGO.toLowerCase() + "tablet");	
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.ATIVO.toLowerCase());
				serializer.text("" + String.valueOf(endereco.getFgativo()));
				serializer.endTag("", Endereco.ATIVO.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.CDESTADO.toLowerCase());
				serializer.text("" + String.valueOf(endereco.getCdestado()));
				serializer.endTag("", Endereco.CDESTADO.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.CDCIDADE.toLowerCase());
				serializer.text("" + String.valueOf(endereco.getCdcidade()));
				serializer.endTag("", Endereco.CDCIDADE.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.IDCEP.toLowerCase());
				// Address text fields follow the customer rule: null leaves an empty element.
				String idcep = endereco.getIdcep();
				if (idcep != null) {
					serializer.text(idcep);	
				}		
				serializer.endTag("", Endereco.IDCEP.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.NMENDERECO.toLowerCase());
				String nmendereco = endereco.getNmendereco();
				if (nmendereco != null) {
					serializer.text(nmendereco);	
				}		
				serializer.endTag("", Endereco.NMENDERECO.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.NRNUMERO.toLowerCase());
				serializer.text("" + String.valueOf(endereco.getNrnumero()));
				serializer.endTag("", Endereco.NRNUMERO.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.NMCOMPLEMENTO.toLowerCase());
				String nmcomplemento = endereco.getNmcomplemento();
				if (nmcomplemento != null) {
					serializer.text(nmcomplemento);	
				}		
				serializer.endTag("", Endereco.NMCOMPLEMENTO.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.NMBAIRRO.toLowerCase());
				String nmbairro = endereco.getBairro();
				if (nmbairro != null) {
					serializer.text(nmbairro);	
				}
				serializer.endTag("", Endereco.NMBAIRRO.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.NMCONTATO.toLowerCase());
				String nmcontato = endereco.getNmcontato();
				if (nmcontato != null) {
					serializer.text(nmcontato);	
				}		
				serializer.endTag("", Endereco.NMCONTATO.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.IDFONE.toLowerCase());
				String idfoneEndereco = endereco.getIdfone();
				if (idfoneEndereco != null) {
					serializer.text(idfoneEndereco);
				}
				serializer.endTag("", Endereco.IDFONE.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.IDFAX.toLowerCase());
				String idfaxEndereco = endereco.getIdfax();
				if (idfaxEndereco != null) {
					serializer.text(idfaxEndereco);
				}
				serializer.endTag("", Endereco.IDFAX.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.IDCELULAR.toLowerCase());
				String idcelular = endereco.getIdcelular();
				if (idcelular != null) {
					serializer.text(idcelular);	
				}		
				serializer.endTag("", Endereco.IDCELULAR.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.NMMAIL.toLowerCase());
				String nmmail = endereco.getNmmail();
				if (nmmail != null) {
					serializer.text(nmmail);	
				}		
				serializer.endTag("", Endereco.NMMAIL.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.FGCOBRANCA.toLowerCase());
				serializer.text("" + String.valueOf(endereco.getFgcobranca()));
				serializer.endTag("", Endereco.FGCOBRANCA.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.FGCORRESPONDENCIA.toLowerCase());
				serializer.text("" + String.valueOf(endereco.getFgcorrespondencia()));
				serializer.endTag("", Endereco.FGCORRESPONDENCIA.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.FGENDERECO.toLowerCase());
				serializer.text("" + String.valueOf(endereco.getTpendereco()));
				serializer.endTag("", Endereco.FGENDERECO.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.FGENTREGA.toLowerCase());
				serializer.text("" + String.valueOf(endereco.getFgentrega()));
				serializer.endTag("", Endereco.FGENTREGA.toLowerCase());
				serializer.text("\r\n");
				serializer.text("				");
				serializer.startTag("", Endereco.FGPRINCIPAL.toLowerCase());
				serializer.text("" + String.valueOf(endereco.getFgprincipal()));
				serializer.endTag("", Endereco.FGPRINCIPAL.toLowerCase());
				serializer.text("\r\n");
				serializer.text("			");
				serializer.endTag("", "endereco");
				serializer.text("\r\n");
			}
			serializer.text("		");
			serializer.endTag("", "enderecos");
			serializer.text("\r\n");
			serializer.text("	");
			serializer.endTag("", "cliente");
			serializer.text("\r\n");
		}
		// endDocument closes any tag still open and flushes the serializer; out itself stays open.
		serializer.endTag("", "pedido");
		serializer.text("\r\n");
		serializer.endDocument();
	}

	/**
	 * Parses the file into a 2x2 array: [0][0] is the Pedido, [0][1] the ArrayList of PedidoProd,
	 * [1][0] the Cliente, which is null when the file has no cliente element, and [1][1] the
	 * ArrayList of Endereco. Numbers are parsed strictly, so text such as "12a" makes
	 * Integer.parseInt throw NumberFormatException out of this method after the file has been
	 * closed.
	 */
	public Object[][] getPedidoXml(final File in) throws Exception {

		// Set on the shared factory, so it stays in effect for later parsers made from it.
		// getNamespace then returns "" for elements without a namespace, which is what the logging
		// below tests for.
		factory.setNamespaceAware(true);
		
		final XmlPullParser parser = factory.newPullParser();
		Log.d(TAG, "parser implementation class is " + parser.getClass());

		// Equivalent to new Object[2][2]. The cells are filled only after the whole document has
		// been read.
		final Object[][] os = (Object[][]) Array.newInstance(Object.class, 2, 2);
		// No encoding is passed, so the parser decodes by the document's own declaration (the app
		// writes its orders as ISO-8859-1); without one it reads UTF-8.
		final FileInputStream input = new FileInputStream(in);
		// The finally closes the input stream whether parsing completes or throws.
		try {
		parser.setInput(input, null);

		// The parser starts at START_DOCUMENT, so the first pass of the loop only logs.
		int eventType = parser.getEventType();
		
		//Inicializa objetos do dominio supostamente recebidos do XML.
		//desta forma poderemos usar logica de cima para baixo montando
		//infos no objeto.
		Pedido pedido = BeanFactory.createPedido();
		ArrayList<PedidoProd> pedProdList = new ArrayList<PedidoProd>();
		ArrayList<Endereco> endList = new ArrayList<Endereco>();
		// insidePedido, insideProdutos, insidePedidoProd, insideCliente and insideEndereco are set
		// on a matching start tag and cleared on its end tag. Together they decide which object
		// the next leaf element fills, and pedProd, endereco and cliente hold the objects
		// currently being filled.
		PedidoProd pedProd = null;
		boolean insidePedido = false;
		Endereco endereco = null;
		boolean insideProdutos = false;
		boolean insidePedidoProd = false;
		boolean insideCliente = false;
		boolean insideEndereco = false;
		Cliente cliente = null;
		
		// Each pass handles one event and then advances with next(), which skips comments, so the
		// descriptive comments from writeNewXml never reach this loop. The loop stops as soon as
		// next() returns END_DOCUMENT, so the END_DOCUMENT branch is not reached through the
		// loop's own advance.
		do {

			if (eventType == XmlPullParser.START_DOCUMENT) {
				Log.d(TAG, "Start document");
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				Log.d(TAG, "End document");
			} else if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				final String namespace = parser.getNamespace();

				if (namespace.isEmpty()) {
					Log.d(TAG, "Start element: " + name);
				} else {
					Log.d(TAG, "Start element: {" + namespace + "}" + name);
				}

				//Estas propriedades do tipo insidePedido, insidePedidoProd
				//servem para indicar onde estamos no parse

				if ("pedido".equalsIgnoreCase(name)) {
					// The order id is taken from the first attribute by position, not by name.
					// idpedido therefore has to stay the first attribute of pedido. A pedido tag
					// with no attribute leaves the order id unset.
					if (parser.getAttributeCount() > 0) {
						pedido.setIdPedido(parser.getAttributeValue(0));
					}
					insidePedido = true;
				}
				if ("produtos".equalsIgnoreCase(name)) {
					insideProdutos = true;					
				}
				// Each pedidoprod start tag creates a fresh item, and the matching end tag appends
				// it to the list.
				if ("pedidoprod".equalsIgnoreCase(name)) {
					pedProd = BeanFactory.createPedidoProd();
					insidePedidoProd = true;					
				}
				if ("cliente".equalsIgnoreCase(name)) {
					cliente = BeanFactory.createCliente();
					insideCliente = true;	
				}
				// From here until the enderecos end tag, leaf elements inside the customer are
				// routed to the address branch.
				if ("enderecos".equalsIgnoreCase(name)) {
					insideEndereco = true;
				}
				if ("endereco".equalsIgnoreCase(name)) {
					// One Endereco is created per endereco element, and its children are set on it.
					endereco = BeanFactory.createEndereco();
				}

				// The first matching test picks the target, in the order header, item, customer,
				// address. Each branch calls next() once and takes getText(), so it works only if
				// a start tag is followed directly by its text. Structural tags such as pedido
				// also pass through here, and the call consumes only the whitespace that
				// writeNewXml puts after them. An empty element, or a child start tag with no
				// whitespace before it, is consumed by that next() and never reaches the later
				// branches.
				if (insidePedido && !insideProdutos && !insidePedidoProd
						&& !insideCliente && !insideEndereco) { // try to take
																// values.
					if (eventType != XmlPullParser.TEXT) {
						parser.next();
					}
					String text = parser.getText();
					if (text != null) {
						if ("cdpedido".equalsIgnoreCase(name)) {
							// Values are trimmed before parsing, so " 15 " gives 15; a
							// whitespace-only text trims to "" and makes parseInt throw.
							pedido.setCdPedido(Integer.parseInt(text.trim()));
						}
						if ("cdempresa".equalsIgnoreCase(name)) {
							pedido.setCdEmpresa(Integer.parseInt(text.trim()));
						}
						if ("cdtipopedido".equalsIgnoreCase(name)) {
							pedido.setCdTipoPedido(Integer.parseInt(text.trim()));
						}
						if ("fgvenda".equalsIgnoreCase(name)) {
							pedido.setFgVenda(Integer.parseInt(text.trim()));
						}
						if ("fgprocerp".equalsIgnoreCase(name)) {
							pedido.setFgProcErp(Integer.parseInt(text.trim()));
						}
						if ("dtpedido".equalsIgnoreCase(name)) {
							// Dates are parsed by Utils.stringToDate and stored as getTime(), the
							// same long form that writeNewXml formats.
							pedido.setDtPedido(Utils.stringToDate(text.trim()).getTime());
						}
						if ("dtpreventrega".equalsIgnoreCase(name)) {
							pedido.setDtPrevEntrega(Utils.stringToDate(text.trim()).getTime());
						}	
						if ("dtentrega".equalsIgnoreCase(name)) {
							pedido.setDtEntrega(Utils.stringToDate(text.trim()).getTime());
						}
						if ("cdvendedor".equalsIgnoreCase(name)) {
							pedido.setCdVendedor(Integer.parseInt(text.trim()));
						}
						if ("cdcondpgto".equalsIgnoreCase(name)) {
							pedido.setCdCondPgto(Integer.parseInt(text.trim()));
						}
						if ("mnprodutos".equalsIgnoreCase(name)) {
							pedido.setMnProdutos(Double.parseDouble(text.trim()));
						}
						if ("vldesconto".equalsIgnoreCase(name)) {
							pedido.setVlDesconto(Double.parseDouble(text.trim()));
						}	
						if ("mndesconto".equalsIgnoreCase(name)) {
							pedido.setMnDesconto(Double.parseDouble(text.trim()));
						}
						if ("mndesctroca".equalsIgnoreCase(name)) {
							pedido.setMnDescTroca(Double.parseDouble(text.trim()));
						}
						if ("mnfrete".equalsIgnoreCase(name)) {
							pedido.setMnFrete(Double.parseDouble(text.trim()));
						}
						if ("mntotalpedido".equalsIgnoreCase(name)) {
							pedido.setMnTotalPedido(Double.parseDouble(text.trim()));
						}	
						if ("mntotpedentr".equalsIgnoreCase(name)) {
							pedido.setMnTotPedEntr(Double.parseDouble(text.trim()));
						}
						if ("mncomissao".equalsIgnoreCase(name)) {
							pedido.setMnComissao(Double.parseDouble(text.trim()));
						}
						if ("dsobservacao".equalsIgnoreCase(name)) {
							// Stored as trimmed text, including any single quotes that writeNewXml
							// wrapped around the observation.
							pedido.setDsObservacao(text.trim());
						}
						
						//Tag cdorcamento representa o codigo do pedido no ERP.
						if ("cdorcamento".equalsIgnoreCase(name)) {
							pedido.setCdPedidoErp(Integer.parseInt(text.trim()));
						}						
						if ("idpedvenda".equalsIgnoreCase(name)) {
							pedido.setIdPedidoErp(text.trim());
						}	
						if ("cdvendaprovdesc".equalsIgnoreCase(name)) {
							pedido.setCdVendaProvDesc(Integer.parseInt(text.trim()));
						}						
					}

				} else if (insidePedido && insideProdutos
						&& insidePedidoProd && !insideCliente
						&& !insideEndereco) {
					// Item fields are read only inside both produtos and a pedidoprod that still
					// has a live pedProd. Six item fields are mapped; any other item element, such
					// as mnoriginalvendaitem or mnunitvdorigflex, is read past without effect.
					if (pedProd != null) {
						if (eventType != XmlPullParser.TEXT) {
							parser.next();
						}
						final String text = parser.getText();
						if (text != null) {
							if ("cdpedidoprod".equalsIgnoreCase(name)) {
								pedProd.setCodigo(Integer.parseInt(text.trim()));
							}	
							if ("nritem".equalsIgnoreCase(name)) {
								pedProd.setNritem(Integer.parseInt(text.trim()));
							}								
							if ("cdproduto".equalsIgnoreCase(name)) {
								pedProd.setCdproduto(Integer.parseInt(text.trim()));
							}
							if ("cdunidade".equalsIgnoreCase(name)) {
								pedProd.setCdunidade(Integer.parseInt(text.trim()));
							}
							if ("mncusto".equalsIgnoreCase(name)) {
								pedProd.setMncusto(Double.parseDouble(text.trim()));
							}
							if ("qtvenda".equalsIgnoreCase(name)) {
								pedProd.setQtvenda(Double.parseDouble(text.trim()));
							}
						}
					}
				} else if (insidePedido && !insideProdutos
						&& !insidePedidoProd && insideCliente
						&& !insideEndereco) {
					// cdcondpgto, cdvendedor and vldesconto share names with header tags and are
					// told apart only by insideCliente. cliente was created at the cliente start
					// tag, so it is non-null here.
					if (eventType != XmlPullParser.TEXT) {
						parser.next();
					}
					final String text = parser.getText();
					if (text != null) {
						if ("cdcondpgto".equalsIgnoreCase(name))	{
							cliente.setCdcondpgto(Integer.parseInt(text.trim()));							
						}	
						if ("cdestado".equalsIgnoreCase(name))	{
							cliente.setCdestado(Integer.parseInt(text.trim()));							
						}
						if ("idinscest".equalsIgnoreCase(name))	{
							cliente.setIdinscest(text.trim());							
						}	
						if ("cdvendedor".equalsIgnoreCase(name))	{
							cliente.setCdvendedor(Integer.parseInt(text.trim()));							
						}						
						if ("fgformapag".equalsIgnoreCase(name))	{
							cliente.setTpformapag(Integer.parseInt(text.trim()));							
						}							
						if ("fgpessoa".equalsIgnoreCase(name))	{
							cliente.setTppessoa(Integer.parseInt(text.trim()));							
						}					
						if ("fgsituacao".equalsIgnoreCase(name))	{
							cliente.setFgsituacao(Integer.parseInt(text.trim()));							
						}
						if ("fgtributacao".equalsIgnoreCase(name))	{
							cliente.setTptributacao(Integer.parseInt(text.trim()));							
						}	
						if ("idcpfcnpj".equalsIgnoreCase(name))	{
							cliente.setIdcpfcnpj(text.trim());							
						}	
						if ("idfantasia".equalsIgnoreCase(name))	{
							cliente.setIdfantasia(text.trim());							
						}	
						if ("nmrazao".equalsIgnoreCase(name))	{
							cliente.setNmrazao(text.trim());							
						}	
						if ("idfone".equalsIgnoreCase(name))	{
							cliente.setIdfone(text.trim());							
						}	
						if ("idfax".equalsIgnoreCase(name))	{
							cliente.setIdfax(text.trim());							
						}	
						if ("dtcadastro".equalsIgnoreCase(name))	{
							cliente.setDtcadastro(Utils.stringToDate(text.trim()).getTime());
						}
						if ("nrprazomedio".equalsIgnoreCase(name))	{
							cliente.setNrprazomedio(Integer.parseInt(text.trim()));							
						}
						if ("vlbonificacao".equalsIgnoreCase(name))	{
							cliente.setPcbonificacao(Double.parseDouble(text.trim()));							
						}
						if ("vldesconto".equalsIgnoreCase(name))	{
							cliente.setPcdesconto(Double.parseDouble(text.trim()));							
						}
						if ("cdcompanhia".equalsIgnoreCase(name))	{
							// Both cdcompanhia and cdcliente feed cdclienteerp. A value that
							// getIntegerValue turns into 0 is ignored, so "0" keeps the earlier
							// value; when both carry nonzero codes, the later one wins.
							final int nrCliente = UtilsValues.getIntegerValue(text.trim());
							if (nrCliente != 0) {
								cliente.setCdclienteerp(nrCliente);	
							}							
						}							
						if ("cdcliente".equalsIgnoreCase(name))	{
							final int nrCliente = UtilsValues.getIntegerValue(text.trim());
							if (nrCliente != 0) {
								cliente.setCdclienteerp(nrCliente);	
							}							
						}	
						if ("cdclientetablet".equalsIgnoreCase(name))	{
							cliente.setCodigo(UtilsValues.getIntegerValue(text.trim()));							
						}
						
						// idcompanhia is read back into setIdcliente, matching how writeNewXml
						// sends the id for customers not marked as inserts.
						if ("idcompanhia".equalsIgnoreCase(name))	{
							cliente.setIdcliente(text.trim());							
						}
						
					}

				} else if (insidePedido && !insideProdutos
						&& !insidePedidoProd && insideCliente
						&& insideEndereco) {
					if (eventType != XmlPullParser.TEXT) {
						parser.next();
					}
					final String text = parser.getText();
					if (text != null) {
						// Both tags set the same local code, so when both appear the later one
						// wins. These values go to the Endereco created by the latest endereco
						// start tag.
						if (("cdendereco".equalsIgnoreCase(name)) || ("cdenderecotablet".equalsIgnoreCase(name))){
							endereco.setCdendereco(Integer.parseInt(text.trim()));
						}
						if ("fgativo".equalsIgnoreCase(name))	{
							endereco.setFgativo(Integer.parseInt(text.trim()));							
						}
						if ("cdestado".equalsIgnoreCase(name))	{
							endereco.setCdestado(Integer.parseInt(text.trim()));							
						}	
						if ("cdcidade".equalsIgnoreCase(name))	{
							endereco.setCdcidade(Integer.parseInt(text.trim()));							
						}						
						if ("idcep".equalsIgnoreCase(name))	{
							endereco.setIdcep(text.trim());							
						}							
						if ("nmendereco".equalsIgnoreCase(name))	{
							endereco.setNmendereco(text.trim());							
						}					
						if ("nrnumero".equalsIgnoreCase(name))	{
							endereco.setNrnumero(Integer.parseInt(text.trim()));							
						}
						if ("nmcomplemento".equalsIgnoreCase(name))	{
							endereco.setNmcomplemento(text.trim());							
						}	
						if ("nmbairro".equalsIgnoreCase(name))	{
							endereco.setBairro(text.trim());							
						}	
						if ("nmcontato".equalsIgnoreCase(name))	{
							endereco.setNmcontato(text.trim());							
						}	
						if ("idfone".equalsIgnoreCase(name))	{
							endereco.setIdfone(text.trim());							
						}	
						if ("idfax".equalsIgnoreCase(name))	{
							endereco.setIdfax(text.trim());							
						}
						if ("idcelular".equalsIgnoreCase(name))	{
							endereco.setIdcelular(text.trim());							
						}	
						if ("nmmail".equalsIgnoreCase(name))	{
							endereco.setNmmail(text.trim());							
						}
						if ("fgcobranca".equalsIgnoreCase(name))	{
							endereco.setFgcobranca(Integer.parseInt(text.trim()));							
						}
						if ("fgcorrespondencia".equalsIgnoreCase(name))	{
							endereco.setFgcorrespondencia(Integer.parseInt(text.trim()));							
						}	
						if ("fgendereco".equalsIgnoreCase(name))	{
							endereco.setTpendereco(Integer.parseInt(text.trim()));								
						}	
						if ("fgentrega".equalsIgnoreCase(name))	{
							endereco.setFgentrega(Integer.parseInt(text.trim()));								
						}	
						if ("fgprincipal".equalsIgnoreCase(name))	{
							endereco.setFgprincipal(Integer.parseInt(text.trim()));							
						}
						if ("cdendcommerce".equalsIgnoreCase(name))	{
							// cdendcommerce fills the ERP address code that writeNewXml sends for
							// customers not marked as inserts.
							endereco.setCdenderecoerp(UtilsValues.getIntegerValue(text.trim()));
						}
					} 
				}

			} else if (eventType == XmlPullParser.END_TAG) {

				// End tags clear the matching flag. A pedidoprod end moves the finished item into
				// pedProdList and sets pedProd to null, so later leaf tags no longer reach it; an
				// endereco end appends the current address to endList.
				final String name = parser.getName();
				final String namespace = parser.getNamespace();

				if (namespace.isEmpty()) {
					Log.d(TAG, "End element: " + name);
				} else {
					Log.d(TAG, "End element: {" + namespace + "}" + name);
				}
				
				if ("pedido".equalsIgnoreCase(name)) {
					// With insidePedido cleared, no branch matches any later start tag, so
					// elements after the pedido element set nothing.
					insidePedido = false;
				} else if ("produtos".equalsIgnoreCase(name)) {
					insideProdutos = false;
				} else if ("pedidoprod".equalsIgnoreCase(name)) {
					if (pedProd != null) {
						//Salva na matriz o produto e prepara um novo item a ser recebido
						pedProdList.add(pedProd);
						pedProd = null;
					}
					insidePedidoProd = false;
				} else if ("cliente".equalsIgnoreCase(name)) {
					insideCliente = false;
				} else if ("endereco".equalsIgnoreCase(name)) {
					//Salva na matriz o endereço recebido
					endList.add(endereco);
				} else if ("enderecos".equalsIgnoreCase(name)) {
					// Clearing the flag sends later leaf elements inside the customer back to the
					// customer branch.
					insideEndereco = false;
				}
			}
			//Avanca para o proximo tag.
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

		//Salva pedido
		os[0][0] = pedido;
		//Salva lista de pedidos prod (item do pedido)
		os[0][1] = pedProdList;
		//Salva dados de cliente
		os[1][0] = cliente;
		//Salva lista de endereços
		os[1][1] = endList;
		
		// The array is returned only after a complete pass; any parse or number error throws
		// instead of returning a partial result.
		return os;
		} finally {
			input.close();
		}
    }
}
