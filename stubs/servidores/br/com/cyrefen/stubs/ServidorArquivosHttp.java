package br.com.cyrefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

/**
 * Substituto da API de arquivos por HTTP do escritório (cliente: importexportdados.HTTPFiles),
 * que ninguém serve aqui. Cada cliente é uma pasta &lt;raiz&gt;/&lt;x-customer&gt; com o mesmo
 * desenho da pasta do FTP (import/, export/, export/Carregados/ ...); x-uid deve ser um UUID.
 * - GET  /v1/command/ping/             200 {"message":"pong"}
 * - GET  /v1/command/ls/&lt;dir&gt;         [{"fileName","isFile","mTime" (ms),"size"}, ...]
 * - GET  /v1/command/get/&lt;dir&gt;/&lt;nome&gt;  os bytes do arquivo
 * - POST /v1/command/put/&lt;dir&gt;        multipart/form-data, campo "file": grava &lt;dir&gt;/&lt;filename&gt;
 * - DELETE /v1/command/rm/&lt;dir&gt;/&lt;nome&gt;
 * Erros: status 4xx com {"message":"..."}.
 *
 * Uso: ServidorArquivosHttp &lt;raiz&gt; [porta] (porta 0 ou ausente: uma livre).
 */
public class ServidorArquivosHttp {

    private final HttpServer servidor;
    private final File raiz;

    private ServidorArquivosHttp(File raiz, int porta) throws IOException {
        this.raiz = raiz;
        raiz.mkdirs();
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        servidor.createContext("/v1/command/", new HttpHandler() {
            @Override
            public void handle(HttpExchange troca) throws IOException {
                try {
                    atender(troca);
                } catch (Exception e) {
                    responder(troca, 500, json(e.toString()));
                } finally {
                    troca.close();
                }
            }
        });
    }

    public static ServidorArquivosHttp iniciar(File raiz, int porta) throws IOException {
        ServidorArquivosHttp s = new ServidorArquivosHttp(raiz, porta);
        s.servidor.start();
        return s;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    /** A pasta de um cliente (o valor do cabeçalho x-customer). */
    public File pastaDoCliente(String cliente) {
        return new File(raiz, cliente);
    }

    public void parar() {
        servidor.stop(0);
    }

    private void atender(HttpExchange troca) throws Exception {
        String cliente = troca.getRequestHeaders().getFirst("x-customer");
        String uid = troca.getRequestHeaders().getFirst("x-uid");
        String resto = URLDecoder.decode(troca.getRequestURI().getRawPath()
                .substring("/v1/command/".length()), "UTF-8");
        String comando = resto.contains("/") ? resto.substring(0, resto.indexOf('/')) : resto;
        String caminho = resto.contains("/") ? resto.substring(resto.indexOf('/') + 1) : "";
        while (caminho.endsWith("/")) {
            caminho = caminho.substring(0, caminho.length() - 1);
        }

        try {
            UUID.fromString(uid == null ? "" : uid);
        } catch (IllegalArgumentException e) {
            responder(troca, 401, json("x-uid inválido"));
            return;
        }
        File base = cliente == null || cliente.isEmpty() || cliente.contains("/") || cliente.contains("..")
                ? null : pastaDoCliente(cliente);
        if (base == null || !base.isDirectory()) {
            responder(troca, 404, json("Cliente " + cliente + " não encontrado"));
            return;
        }
        File alvo = new File(base, caminho).getCanonicalFile();
        if (!alvo.getPath().startsWith(base.getCanonicalPath())) {
            responder(troca, 403, json("Caminho fora da pasta do cliente"));
            return;
        }
        String metodo = troca.getRequestMethod();

        if ("ping".equals(comando) && "GET".equals(metodo)) {
            responder(troca, 200, json("pong"));
        } else if ("ls".equals(comando) && "GET".equals(metodo)) {
            if (!alvo.isDirectory()) {
                responder(troca, 404, json("Pasta " + caminho + " não encontrada"));
                return;
            }
            File[] arquivos = alvo.listFiles();
            Arrays.sort(arquivos);
            StringBuilder sb = new StringBuilder("[");
            for (File f : arquivos) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append("{\"fileName\":\"").append(f.getName().replace("\"", "\\\""))
                        .append("\",\"isFile\":").append(f.isFile())
                        .append(",\"mTime\":").append(f.lastModified())
                        .append(",\"size\":").append(f.isFile() ? f.length() : 0).append('}');
            }
            responder(troca, 200, sb.append(']').toString().getBytes(StandardCharsets.UTF_8));
        } else if ("get".equals(comando) && "GET".equals(metodo)) {
            if (!alvo.isFile()) {
                responder(troca, 404, json("Arquivo " + caminho + " não encontrado"));
                return;
            }
            responder(troca, 200, Files.readAllBytes(alvo.toPath()));
        } else if ("put".equals(comando) && "POST".equals(metodo)) {
            String tipo = troca.getRequestHeaders().getFirst("Content-Type");
            byte[] corpo = troca.getRequestBody().readAllBytes();
            String[] parte = parteArquivo(tipo, corpo);
            if (parte == null) {
                responder(troca, 400, json("Campo file ausente"));
                return;
            }
            alvo.mkdirs();
            File destino = new File(alvo, new File(parte[0]).getName());
            Files.write(destino.toPath(), Arrays.copyOfRange(corpo, Integer.parseInt(parte[1]), Integer.parseInt(parte[2])));
            responder(troca, 200, json("Arquivo " + destino.getName() + " gravado"));
        } else if ("rm".equals(comando) && "DELETE".equals(metodo)) {
            if (!alvo.isFile() || !alvo.delete()) {
                responder(troca, 404, json("Arquivo " + caminho + " não encontrado"));
                return;
            }
            responder(troca, 200, json("Arquivo removido"));
        } else {
            responder(troca, 404, json("Comando " + metodo + " " + comando + " desconhecido"));
        }
    }

    /**
     * Acha no corpo multipart a parte name="file": devolve {filename, início, fim} do conteúdo.
     */
    private static String[] parteArquivo(String tipo, byte[] corpo) {
        if (tipo == null || !tipo.contains("boundary=")) {
            return null;
        }
        String fronteira = "--" + tipo.substring(tipo.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] marca = fronteira.getBytes(StandardCharsets.ISO_8859_1);
        int pos = indice(corpo, marca, 0);
        while (pos >= 0) {
            int inicioCabecalho = pos + marca.length + 2;
            int fimCabecalho = indice(corpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), inicioCabecalho);
            if (fimCabecalho < 0) {
                return null;
            }
            String cabecalho = new String(corpo, inicioCabecalho, fimCabecalho - inicioCabecalho, StandardCharsets.UTF_8);
            int proxima = indice(corpo, ("\r\n" + fronteira).getBytes(StandardCharsets.ISO_8859_1), fimCabecalho + 4);
            if (proxima < 0) {
                return null;
            }
            if (cabecalho.contains("name=\"file\"") && cabecalho.contains("filename=\"")) {
                int i = cabecalho.indexOf("filename=\"") + 10;
                String nome = cabecalho.substring(i, cabecalho.indexOf('"', i));
                return new String[]{nome, String.valueOf(fimCabecalho + 4), String.valueOf(proxima)};
            }
            pos = proxima + 2;
        }
        return null;
    }

    private static int indice(byte[] dados, byte[] alvo, int de) {
        for (int i = de; i <= dados.length - alvo.length; i++) {
            int j = 0;
            while (j < alvo.length && dados[i + j] == alvo[j]) {
                j++;
            }
            if (j == alvo.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] json(String mensagem) {
        return ("{\"message\":\"" + mensagem.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void responder(HttpExchange troca, int status, byte[] corpo) throws IOException {
        troca.getResponseHeaders().set("Content-Type",
                corpo.length > 0 && (corpo[0] == '{' || corpo[0] == '[') ? "application/json" : "application/octet-stream");
        ServidorAtualizacao.responder(troca, status, corpo);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("uso: ServidorArquivosHttp <raiz> [porta]");
            System.exit(2);
        }
        ServidorArquivosHttp s = iniciar(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("API de arquivos em " + s.getUrl() + " sobre " + new File(args[0]).getAbsolutePath()
                + " (uma subpasta por cliente, o diretório das configurações HTTP). Ctrl+C para parar.");
    }
}
