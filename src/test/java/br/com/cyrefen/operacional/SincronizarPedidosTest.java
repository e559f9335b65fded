package br.com.cyrefen.operacional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.Tela;
import br.com.cyrefen.Troca;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.stubs.Escritorio;
import br.com.cyrefen.stubs.ServidorArquivosHttp;
import br.com.cyrefen.stubs.ServidorFtp;
import br.com.cyrefen.stubs.ServidorHttpFtp;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SincronizarPedidosTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private ServidorFtp ftp;
    private Escritorio escritorio;

    @Before
    public void iniciar() throws Exception {
        ftp = ServidorFtp.iniciar(pasta.newFolder("escritorio"), 0);
        escritorio = new Escritorio(ftp.getRaiz());
    }

    @After
    public void fechar() {
        ftp.parar();
        TimeOut.getInstancia(null).parar();
        DataBaseManager.getDb().close();
    }

    /** The seller's order list, with the orders of pedidos.sql and the FTP server configured. */
    private Activity abrirLista() throws Exception {
        Dados.carregar("basico.sql");
        Dados.carregar("pedidos.sql");
        Activity principal = Troca.entrar(Dados.LOGIN, Dados.SENHA);
        Troca.configurarFtp(ftp);
        principal.findViewById(R.id.btn_pedidos).performClick();
        return Tela.abrirProxima();
    }

    private static String pedido(int cdpedido) {
        return TelaPedido.consultar("SELECT FGPROCERP, CDPEDIDOERP, IDPEDIDOERP FROM TTPEDIDO WHERE CDPEDIDO=?", String.valueOf(cdpedido));
    }

    private static String sincronizar(Activity lista) throws Exception {
        lista.findViewById(R.id.imageButtonSincronizar).performClick();
        Troca.confirmar();
        return Troca.esperarAlerta();
    }

    @Test
    public void pedidoFechadoVaiAoEscritorioEVoltaProcessado() throws Exception {
        Activity lista = abrirLista();

        assertEquals("Processo terminado com sucesso!", sincronizar(lista));
        assertTrue(new File(ftp.getRaiz(), "export/00001-00034.xml").length() > 0);
        assertEquals("2 null null", pedido(1));

        assertEquals(Arrays.asList("00001-00034.xml"), escritorio.processarEnvios());
        assertEquals("Processo terminado com sucesso!", sincronizar(lista));
        assertEquals("3 1001 PV1001", pedido(1));
        assertFalse(new File(ftp.getRaiz(), "export/Carregados/00001-00034.xml").exists());
        assertEquals("2 null null", pedido(2));
    }

    @Test
    public void pelaApiHttpOPedidoVaiEOEscritorioConfirma() throws Exception {
        ServidorArquivosHttp http = ServidorArquivosHttp.iniciar(pasta.newFolder("http"), 0);
        try {
            Escritorio loja = new Escritorio(http.pastaDoCliente("loja1"));
            Activity lista = abrirLista();
            Troca.configurarHttp(http, "loja1");

            assertEquals("Processo terminado com sucesso!", sincronizar(lista));
            assertEquals(Arrays.asList("00001-00034.xml"), loja.processarEnvios());
            assertEquals("Processo terminado com sucesso!", sincronizar(lista));

            assertEquals("3 1001 PV1001", pedido(1));
            assertFalse(new File(loja.getPasta(), "export/Carregados/00001-00034.xml").exists());
        } finally {
            http.parar();
        }
    }

    @Test
    public void peloServicoHttpFtpOPedidoFicaEnviadoEOEscritorioConfirma() throws Exception {
        ServidorHttpFtp servico = ServidorHttpFtp.iniciar(ftp.getRaiz(), "tk-loja1", 0);
        try {
            Dados.carregar("basico.sql");
            Dados.carregar("pedidos.sql");
            Activity principal = Troca.entrar(Dados.LOGIN, Dados.SENHA);
            Troca.sql("INSERT INTO ATPERSISTMAP (IDKEY, NMVALUE) VALUES ('http_ftp_link_acesso', ?)", servico.getLink());
            Troca.sql("INSERT INTO ATPERSISTMAP (IDKEY, NMVALUE) VALUES ('http_ftp_token', 'tk-loja1')");
            principal.findViewById(R.id.btn_pedidos).performClick();
            Activity lista = Tela.abrirProxima();

            assertEquals("Processo terminado com sucesso!", sincronizar(lista));
            assertEquals("2 null null", pedido(1));
            assertEquals(Arrays.asList("00001-00034.xml"), escritorio.processarEnvios());
            assertEquals("Processo terminado com sucesso!", sincronizar(lista));

            assertEquals("3 1001 PV1001", pedido(1));
            assertFalse(new File(ftp.getRaiz(), "export/Carregados/00001-00034.xml").exists());
        } finally {
            servico.parar();
        }
    }
}
