/*
 * Serializes one customer-history record as a standalone XML document onto a caller-supplied
 * stream, using a pull-parser factory created once per instance. writeNewXml writes a root element
 * named after the lowercased table constant, then one child per field in a fixed order, with line
 * breaks and tabs written explicitly as indentation. The client code comes from a separate
 * argument, and the contact instant is split into a date element and an HH:mm time element.
 */
package br.com.cyrefen.bean.xml;

import br.com.cyrefen.bean.HisCliente;
import br.com.cyrefen.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class HisClienteXMLObject {
	public static String TAG = "HisClienteXMLObject";
	
	private XmlPullParserFactory factory = null;

   public HisClienteXMLObject() throws XmlPullParserException {
        factory = XmlPullParserFactory.newInstance();
    }

	/**
	 * Writes one complete document per call and does not close the stream, which stays with the
	 * caller. The cdcliente element takes cdClienteErp rather than a value read from hiscliente,
	 * and idFantasia only adds an XML comment after that element.
	 */
	public void writeNewXml(int cdClienteErp, final HisCliente hiscliente, final String idFantasia, OutputStream out) throws XmlPullParserException, IllegalArgumentException, IllegalStateException, IOException {

		XmlSerializer serializer = factory.newSerializer();
		// Output will be written to the given stream.
		serializer.setOutput(out, "UTF-8");
		
		// XmlSerializer allows you to specify the encoding type.
		// The document is declared as standalone.
		serializer.startDocument("UTF-8", true);
		
		// The serializer is given no indentation, so each line break and tab in the output comes
		// from these explicit text calls.
		serializer.text("\r\n");
		serializer.startTag("", HisCliente.TABELA.toLowerCase());
			serializer.text("\r\n");
			serializer.text("\t");
			serializer.startTag("", HisCliente.CODIGO.toLowerCase()); //00 Código
			serializer.text(String.valueOf(hiscliente.getCodigo()));
			serializer.endTag("", HisCliente.CODIGO.toLowerCase());

			serializer.text("\r\n");
			serializer.text("\t");
			serializer.startTag("", HisCliente.CDHISMOTIVO.toLowerCase()); //01 Código motivo interno
			serializer.text(String.valueOf(hiscliente.getCdhismotivo()));
			serializer.endTag("", HisCliente.CDHISMOTIVO.toLowerCase());
			
			serializer.text("\r\n");
			serializer.text("\t");
			serializer.startTag("", HisCliente.CDEMPRESA.toLowerCase()); //02 Código da empresa
			serializer.text(String.valueOf(hiscliente.getCdempresa()));
			serializer.endTag("", HisCliente.CDEMPRESA.toLowerCase());

			serializer.text("\r\n");
			serializer.text("\t");
			serializer.startTag("", HisCliente.CDCLIENTE.toLowerCase()); //03 Código cliente ERP
			serializer.text(String.valueOf(cdClienteErp));
			serializer.endTag("", HisCliente.CDCLIENTE.toLowerCase());
			// Null or blank names add nothing. Otherwise a space goes after any hyphen that is
			// followed by another, since XML comments may not contain "--": "A--B" becomes "A-
			// -B", and the trailing space keeps a final hyphen away from the closing "-->".
			if (idFantasia != null && !idFantasia.trim().isEmpty()) {
				serializer.text("\r\n");
				serializer.text("\t\t");
				serializer.comment(" Nome fantasia do cliente: "+idFantasia.replaceAll("-(?=-)", "- ")+" ");
			}

			serializer.text("\r\n");
			serializer.text("\t");
			serializer.startTag("", HisCliente.CDVENDEDOR.toLowerCase()); //04 Código vendedor ERP
			serializer.text(String.valueOf(hiscliente.getCdvendedor()));
			serializer.endTag("", HisCliente.CDVENDEDOR.toLowerCase());

			serializer.text("\r\n");
			// The date and the HH:mm time are both formatted from this one millisecond value, so
			// together they describe a single moment.
			long dtdatahora = hiscliente.getDtdatahora();
			String dtcontato = Utils.dateToString(new Date(dtdatahora));
			String hrcontato = Utils.dateToString(new Date(dtdatahora), "HH:mm");
			
			serializer.text("\t");
			serializer.startTag("", "dtcontato"); //05 Data do contato
			serializer.text(dtcontato);
			serializer.endTag("", "dtcontato");

			serializer.text("\r\n");
			serializer.text("\t");
			serializer.startTag("", "hrcontato"); //06 Hora do contato
			serializer.text(hrcontato);
			serializer.endTag("", "hrcontato");
            
			serializer.text("\r\n");
			serializer.text("\t");
			serializer.startTag("", HisCliente.DSOBSERVACAO.toLowerCase()); //07 Descrição do contato
			String dsobservacao = hiscliente.getDsobservacao();
			// A null or blank observation still produces the tag, as an empty element, so the set
			// of child elements stays the same.
			if (dsobservacao != null && !dsobservacao.trim().isEmpty()) {
				serializer.text(dsobservacao);
			}
			serializer.endTag("", HisCliente.DSOBSERVACAO.toLowerCase());
			
		serializer.text("\r\n");
		serializer.endTag("", HisCliente.TABELA.toLowerCase());
		
		serializer.text("\r\n");
		serializer.endDocument();
	}
	
}
