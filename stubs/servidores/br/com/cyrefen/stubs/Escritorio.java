package br.com.cyrefen.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Substituto do programa do escritório (o integrador do ERP), que ninguém serve aqui. Trabalha
 * sobre a pasta que o app enxerga no servidor: a raiz do usuário do FTP ou a pasta do cliente no
 * substituto da API HTTP.
 * - Publica os arquivos de importação import/*.DCT como o integrador os grava: texto ISO-8859-1,
 *   um comando SQL por linha, entre as linhas {{inicio}} e {{fim}}.
 * - Recebe o que o app enviou para export/: cada pedido &lt;VVVVV&gt;-&lt;PPPPP&gt;.xml é lido e
 *   tirado de export/, e o retorno vai para export/Carregados/ com o mesmo nome, em UTF-8, com o
 *   código do pedido no ERP (cdorcamento, numerado a partir de 1001) e o identificador da venda
 *   (idpedvenda, "PV" + cdorcamento); cada visita h&lt;VVVVV&gt;-&lt;HHHHH&gt;.xml é tirada de
 *   export/ e devolvida em export/Carregados/, o sinal de que o ERP a processou.
 *
 * Uso: Escritorio &lt;pasta&gt; [segundos] [arquivo.sql ...]: publica cada arquivo .sql (UTF-8, um
 * comando por linha) como import/&lt;NOME&gt;.DCT e depois confere export/ a cada tantos segundos
 * (padrão 10).
 */
public class Escritorio {

    private final File pasta;
    private int ultimoOrcamento = 1000;

    public Escritorio(File pasta) {
        this.pasta = pasta;
        for (String p : new String[]{"import", "export/Carregados"}) {
            new File(pasta, p).mkdirs();
        }
    }

    public File getPasta() {
        return pasta;
    }

    /** Grava import/&lt;nome&gt; com os comandos, no formato do integrador. */
    public File publicar(String nome, List<String> comandos) throws Exception {
        File arquivo = new File(pasta, "import/" + nome);
        Writer w = new OutputStreamWriter(new FileOutputStream(arquivo), "ISO-8859-1");
        try {
            w.write("{{inicio}}\r\n");
            for (String c : comandos) {
                w.write(c + "\r\n");
            }
            w.write("{{fim}}\r\n");
        } finally {
            w.close();
        }
        return arquivo;
    }

    public File publicar(String nome, String... comandos) throws Exception {
        return publicar(nome, Arrays.asList(comandos));
    }

    /** Coloca um arquivo qualquer (uma foto de produto, por exemplo) em import/. */
    public File publicar(String nome, byte[] conteudo) throws Exception {
        File arquivo = new File(pasta, "import/" + nome);
        Files.write(arquivo.toPath(), conteudo);
        return arquivo;
    }

    /** Processa os pedidos e visitas enviados; devolve os nomes dos arquivos respondidos. */
    public synchronized List<String> processarEnvios() throws Exception {
        List<String> respondidos = new ArrayList<String>();
        File[] enviados = new File(pasta, "export").listFiles();
        if (enviados == null) {
            return respondidos;
        }
        Arrays.sort(enviados);
        File carregados = new File(pasta, "export/Carregados");
        carregados.mkdirs();
        for (File f : enviados) {
            String nome = f.getName();
            if (!f.isFile() || f.length() == 0 || !nome.toLowerCase().endsWith(".xml")) {
                continue;
            }
            if (nome.matches("h\\d+-\\d+\\.xml")) {
                Files.copy(f.toPath(), new File(carregados, nome).toPath());
            } else if (nome.matches("\\d*-\\d+\\.xml")) {
                Files.write(new File(carregados, nome).toPath(), retornoDoPedido(f).getBytes(StandardCharsets.UTF_8));
            } else {
                continue;
            }
            f.delete();
            respondidos.add(nome);
        }
        return respondidos;
    }

    /** O retorno do ERP para um pedido: o id do app, o código local e os códigos do ERP. */
    private String retornoDoPedido(File pedidoXml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pedidoXml);
        Element pedido = doc.getDocumentElement();
        NodeList cdpedido = pedido.getElementsByTagName("cdpedido");
        int orcamento = ++ultimoOrcamento;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<pedido idpedido=\"" + pedido.getAttribute("idpedido") + "\">\r\n"
                + "\t<cdpedido>" + cdpedido.item(0).getTextContent().trim() + "</cdpedido>\r\n"
                + "\t<cdorcamento>" + orcamento + "</cdorcamento>\r\n"
                + "\t<idpedvenda>PV" + orcamento + "</idpedvenda>\r\n"
                + "</pedido>\r\n";
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("uso: Escritorio <pasta> [segundos] [arquivo.sql ...]");
            System.exit(2);
        }
        Escritorio escritorio = new Escritorio(new File(args[0]));
        int segundos = args.length > 1 ? Integer.parseInt(args[1]) : 10;
        for (int i = 2; i < args.length; i++) {
            File sql = new File(args[i]);
            List<String> comandos = new ArrayList<String>();
            for (String linha : Files.readAllLines(sql.toPath(), StandardCharsets.UTF_8)) {
                if (!linha.trim().isEmpty()) {
                    comandos.add(linha);
                }
            }
            String nome = sql.getName().replaceAll("\\.[^.]*$", "").toUpperCase() + ".DCT";
            escritorio.publicar(nome, comandos);
            System.out.println("Publicado import/" + nome + " (" + comandos.size() + " comandos)");
        }
        System.out.println("Conferindo " + new File(escritorio.getPasta(), "export").getAbsolutePath()
                + " a cada " + segundos + " s. Ctrl+C para parar.");
        while (true) {
            for (String nome : escritorio.processarEnvios()) {
                System.out.println("Respondido em export/Carregados/: " + nome);
            }
            Thread.sleep(segundos * 1000L);
        }
    }
}
