/*
 * Checks that getPedidoXml reads an order file written in ISO-8859-1 back into objects. Row 0 of
 * the result holds the order at index 0, and row 1 holds the client at index 0 and its address
 * list at index 1. Each test writes the XML bytes into the app cache folder under an order-style
 * file name, parses it, and checks accented text, ERP fields and each address's values.
 */
package br.com.cyrefen.bean.xml;

import static org.junit.Assert.assertEquals;

import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.Pedido;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadWriteXMLObjectTest {

    /**
     * An order returned by the office as writeNewXml writes it (ISO-8859-1, a line break after each
     * start tag), with the ERP codes added.
     */
    @Test
    public void retornoDoPedidoEmIso88591MantemAcentosEOTipoDoEndereco() throws Exception {
        String xml = "<?xml version='1.0' encoding='iso-8859-1' standalone='no' ?>\r\n<pedido idpedido=\"7\">\r\n"
                + "\t<cdpedido>7</cdpedido>\r\n\t<dsobservacao>Entregar após às 14h</dsobservacao>\r\n"
                + "\t<cdorcamento>1001</cdorcamento>\r\n\t<idpedvenda>PV1001</idpedvenda>\r\n"
                + "\t<cliente dml=\"update\">\r\n\t\t<idfantasia>São João</idfantasia>\r\n\t\t<enderecos>\r\n\t\t\t<endereco>\r\n"
                + "\t\t\t\t<nmendereco>Rua Pará</nmendereco>\r\n\t\t\t\t<fgendereco>2</fgendereco>\r\n\t\t\t\t<fgentrega>1</fgentrega>\r\n"
                + "\t\t\t</endereco>\r\n\t\t</enderecos>\r\n\t</cliente>\r\n</pedido>\r\n";
        File arquivo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "00001-00007.xml");
        // Encoded as ISO-8859-1 to match the declaration, so each accented letter is a single byte
        // that the parser must read under that encoding.
        Files.write(arquivo.toPath(), xml.getBytes("ISO-8859-1"));

        Object[][] lido = new ReadWriteXMLObject().getPedidoXml(arquivo);

        Pedido pedido = (Pedido) lido[0][0];
        assertEquals("Entregar após às 14h", pedido.getDsObservacao());
        // The idpedvenda element is read as the ERP order id.
        assertEquals("PV1001", pedido.getIdPedidoErp());
        assertEquals("São João", ((Cliente) lido[1][0]).getIdfantasia());
        // Unchecked cast: the array is typed Object, so the list's element type is not checked at
        // run time.
        Endereco endereco = ((List<Endereco>) lido[1][1]).get(0);
        assertEquals("Rua Pará", endereco.getNmendereco());
        // The fgendereco element sets the address type that getTpendereco returns.
        assertEquals(2, endereco.getTpendereco());
        assertEquals(1, endereco.getFgentrega());
    }

    /** An order written without its app id, whose client has two addresses: both are read back, each with its own values. */
    @Test
    public void pedidoSemIdComDoisEnderecosLeCadaEndereco() throws Exception {
        String xml = "<?xml version='1.0' encoding='iso-8859-1' standalone='no' ?>\r\n<pedido>\r\n"
                + "\t<cdpedido>8</cdpedido>\r\n\t<cliente dml=\"update\">\r\n\t\t<idfantasia>Mercado Bom Preço</idfantasia>\r\n"
                + "\t\t<enderecos>\r\n\t\t\t<endereco>\r\n\t\t\t\t<nmendereco>Rua das Palmeiras</nmendereco>\r\n"
                + "\t\t\t\t<fgendereco>1</fgendereco>\r\n\t\t\t</endereco>\r\n\t\t\t<endereco>\r\n"
                + "\t\t\t\t<nmendereco>Rua XV de Novembro</nmendereco>\r\n\t\t\t\t<fgendereco>2</fgendereco>\r\n"
                + "\t\t\t</endereco>\r\n\t\t</enderecos>\r\n\t</cliente>\r\n</pedido>\r\n";
        File arquivo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "00001-00008.xml");
        Files.write(arquivo.toPath(), xml.getBytes("ISO-8859-1"));

        Object[][] lido = new ReadWriteXMLObject().getPedidoXml(arquivo);

        assertEquals(8, ((Pedido) lido[0][0]).getCdPedido());
        // Without the idpedido attribute, the app id stays null.
        assertEquals(null, ((Pedido) lido[0][0]).getIdPedido());
        List<Endereco> enderecos = (List<Endereco>) lido[1][1];
        // Each endereco element gives its own object, kept in document order.
        assertEquals(2, enderecos.size());
        assertEquals("Rua das Palmeiras", enderecos.get(0).getNmendereco());
        assertEquals(1, enderecos.get(0).getTpendereco());
        assertEquals("Rua XV de Novembro", enderecos.get(1).getNmendereco());
        assertEquals(2, enderecos.get(1).getTpendereco());
    }
}
