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
        Files.write(arquivo.toPath(), xml.getBytes("ISO-8859-1"));

        Object[][] lido = new ReadWriteXMLObject().getPedidoXml(arquivo);

        Pedido pedido = (Pedido) lido[0][0];
        assertEquals("Entregar após às 14h", pedido.getDsObservacao());
        assertEquals("PV1001", pedido.getIdPedidoErp());
        assertEquals("São João", ((Cliente) lido[1][0]).getIdfantasia());
        Endereco endereco = ((List<Endereco>) lido[1][1]).get(0);
        assertEquals("Rua Pará", endereco.getNmendereco());
        assertEquals(2, endereco.getTpendereco());
        assertEquals(1, endereco.getFgentrega());
    }
}
