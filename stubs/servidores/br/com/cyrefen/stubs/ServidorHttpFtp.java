package br.com.cyrefen.stubs;

import static br.com.cyrefen.stubs.ServidorAtualizacao.responder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Substituto do serviço web "HTTPFTPData" (cliente: importexportdados.HTTPFTPData), uma porta
 * HTTP para a pasta do escritório, que ninguém serve aqui. O app o usa quando a tabela ATPERSISTMAP
 * tem http_ftp_link_acesso (= {@link #getLink()}) e http_ftp_token (= o token dado na partida).
 * As pastas do serviço são as da pasta do FTP, sem distinguir maiúsculas: Import = import/,
 * Export = export/, Carregados = export/Carregados/; barras repetidas contam como uma.
 * - GET  &lt;link&gt;/registerdev/&lt;token&gt;/&lt;aparelho&gt;  {"ok":"&lt;token do app&gt;"}
 * - GET  &lt;link&gt;/ls/&lt;token&gt;/&lt;pasta&gt;              ["nome", ...] (só arquivos)
 * - GET  &lt;link&gt;/get/&lt;token&gt;/&lt;pasta&gt;/&lt;nome&gt;       {"data":"&lt;base64&gt;"}
 * - GET  &lt;link sem o último trecho&gt;/tablet/&lt;token&gt;/&lt;pasta&gt;/&lt;nome&gt;  os bytes
 * - POST &lt;link&gt;/put/&lt;token&gt;/&lt;pasta&gt;/&lt;nome&gt;       corpo em base64; {"ok":true}
 * - GET  &lt;link&gt;/filemtime|filesize/&lt;token&gt;/&lt;pasta&gt;/&lt;nome&gt;  {"filemtime":ms} / {"filesize":n}
 * - GET  &lt;link&gt;/delete/&lt;token&gt;/&lt;pasta&gt;/&lt;nome&gt;    {"ok":true}
 * Erros: {"error":"..."} (token errado, arquivo ausente).
 *
 * Uso: ServidorHttpFtp &lt;pasta&gt; &lt;token&gt; [porta].
 */
public class ServidorHttpFtp {

    private final HttpServer servidor;
    private final File pasta;
    private final String token;
    private int aparelhos = 0;

    private ServidorHttpFtp(File pasta, String token, int porta) throws IOException {
        this.pasta = pasta;
        this.token = token;
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        servidor.createContext("/ftp/", new HttpHandler() {
            @Override
            public void handle(HttpExchange troca) throws IOException {
                try {
                    atender(troca);
                } catch (Exception e) {
                    responder(troca, 500, ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8));
                } finally {
                    troca.close();
                }
            }
        });
    }

    public static ServidorHttpFtp iniciar(File pasta, String token, int porta) throws IOException {
        ServidorHttpFtp s = new ServidorHttpFtp(pasta, token, porta);
        s.servidor.start();
        return s;
    }

    /** O valor de http_ftp_link_acesso. */
    public String getLink() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/ftp/ws";
    }

    public void parar() {
        servidor.stop(0);
    }

    private File arquivo(String pastaDoServico, String nome) {
        String p = pastaDoServico.toLowerCase();
        String real = p.equals("carregados") ? "export/Carregados" : p;
        return new File(new File(pasta, real), nome);
    }

    private void atender(HttpExchange troca) throws Exception {
        String caminho = URLDecoder.decode(troca.getRequestURI().getRawPath(), "UTF-8").replaceAll("/+", "/");
        boolean tablet = caminho.startsWith("/ftp/tablet/");
        String resto = caminho.substring(tablet ? "/ftp/".length() : "/ftp/ws/".length());
        String[] partes = resto.split("/", 3);
        String comando = partes[0];
        if (partes.length < 2 || !token.equals(partes[1])) {
            erro(troca, "Token inválido");
            return;
        }
        String alvo = partes.length > 2 ? partes[2] : "";
        if ("registerdev".equals(comando)) {
            json(troca, "{\"ok\":\"app-" + (++aparelhos) + "\"}");
            return;
        }
        if ("ls".equals(comando)) {
            File dir = arquivo(alvo.replaceAll("/$", ""), "");
            StringBuilder sb = new StringBuilder("[");
            File[] arquivos = dir.listFiles();
            if (arquivos != null) {
                for (File f : arquivos) {
                    if (f.isFile()) {
                        sb.append(sb.length() > 1 ? "," : "").append('"').append(f.getName()).append('"');
                    }
                }
            }
            json(troca, sb.append(']').toString());
            return;
        }
        int barra = alvo.lastIndexOf('/');
        File f = arquivo(barra < 0 ? "" : alvo.substring(0, barra), alvo.substring(barra + 1));
        if ("put".equals(comando)) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), Base64.getMimeDecoder().decode(troca.getRequestBody().readAllBytes()));
            json(troca, "{\"ok\":true}");
            return;
        }
        if (!f.isFile()) {
            erro(troca, "Arquivo " + alvo + " não encontrado");
        } else if ("tablet".equals(comando)) {
            responder(troca, 200, Files.readAllBytes(f.toPath()));
        } else if ("get".equals(comando)) {
            json(troca, "{\"data\":\"" + Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())) + "\"}");
        } else if ("filemtime".equals(comando)) {
            json(troca, "{\"filemtime\":" + f.lastModified() + "}");
        } else if ("filesize".equals(comando)) {
            json(troca, "{\"filesize\":" + f.length() + "}");
        } else if ("delete".equals(comando) && f.delete()) {
            json(troca, "{\"ok\":true}");
        } else {
            erro(troca, "Comando " + comando + " desconhecido");
        }
    }

    private static void erro(HttpExchange troca, String mensagem) throws IOException {
        json(troca, "{\"error\":\"" + mensagem + "\"}");
    }

    private static void json(HttpExchange troca, String corpo) throws IOException {
        troca.getResponseHeaders().set("Content-Type", "application/json");
        responder(troca, 200, corpo.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("uso: ServidorHttpFtp <pasta> <token> [porta]");
            System.exit(2);
        }
        ServidorHttpFtp s = iniciar(new File(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("HTTPFTPData em " + s.getLink() + " (http_ftp_link_acesso), token " + args[1]
                + " (http_ftp_token), sobre " + new File(args[0]).getAbsolutePath() + ". Ctrl+C para parar.");
    }
}
