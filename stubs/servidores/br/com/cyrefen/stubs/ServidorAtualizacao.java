package br.com.cyrefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the maker's update server that AutoUpdate calls (plain HTTP), serving a folder:
 * <pre>
 *   GET {base}update.php?empresa=E&amp;nmvendedor=V&amp;versaoCod=C&amp;versaoStr=S
 *       "ok" when the folder E exists (a registered company), and the check is appended to
 *       acessos.log; otherwise "empresa nao cadastrada".
 *   GET {base}E/info.txt, {base}E/V/info.txt   "code|name", several separated by "?"
 *   GET {base}CommerceMobile_v&lt;name&gt;.apk          the package, with its Content-Length
 * </pre>
 * where {base} is /commercemobile/update/. Point the app at it with the ATPERSISTMAP key
 * "autoupdate.url" = http://127.0.0.1:PORT/commercemobile/update/.
 * Start by hand: java -cp target/test-classes br.com.cyrefen.stubs.ServidorAtualizacao FOLDER [PORT]
 */
public class ServidorAtualizacao {

    public static final String BASE = "/commercemobile/update/";

    private final File raiz;
    private final HttpServer servidor;

    public ServidorAtualizacao(File raiz, int porta) throws IOException {
        this.raiz = raiz.getCanonicalFile();
        this.servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        this.servidor.createContext(BASE, new HttpHandler() {
            @Override
            public void handle(HttpExchange troca) throws IOException {
                try {
                    atender(troca);
                } finally {
                    troca.close();
                }
            }
        });
    }

    public void iniciar() {
        servidor.start();
    }

    public void parar() {
        servidor.stop(0);
    }

    public int getPorta() {
        return servidor.getAddress().getPort();
    }

    /** The address to put in "autoupdate.url". */
    public String getUrl() {
        return "http://127.0.0.1:" + getPorta() + BASE;
    }

    private void atender(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath().substring(BASE.length());
        if (!"GET".equals(troca.getRequestMethod())) {
            responder(troca, 405, "metodo nao aceito".getBytes(StandardCharsets.UTF_8));
        } else if ("update.php".equals(caminho)) {
            Map<String, String> p = parametros(troca.getRequestURI().getRawQuery());
            String empresa = p.get("empresa");
            if (empresa == null || empresa.isEmpty() || !arquivo(empresa).isDirectory()) {
                responder(troca, 200, "empresa nao cadastrada".getBytes(StandardCharsets.UTF_8));
                return;
            }
            FileWriter log = new FileWriter(new File(raiz, "acessos.log"), true);
            try {
                log.write(new Date() + "\t" + empresa + "\t" + p.get("nmvendedor") + "\t"
                        + p.get("versaoCod") + "\t" + p.get("versaoStr") + "\n");
            } finally {
                log.close();
            }
            responder(troca, 200, "ok".getBytes(StandardCharsets.UTF_8));
        } else {
            File f = arquivo(caminho);
            if (f == null || !f.isFile()) {
                responder(troca, 404, "nao encontrado".getBytes(StandardCharsets.UTF_8));
            } else {
                responder(troca, 200, Files.readAllBytes(f.toPath()));
            }
        }
    }

    /** A file under the folder, or null for a path leaving it. */
    private File arquivo(String caminho) throws IOException {
        File f = new File(raiz, caminho).getCanonicalFile();
        return f.getPath().startsWith(raiz.getPath()) ? f : null;
    }

    private static Map<String, String> parametros(String query) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        if (query != null) {
            for (String par : query.split("&")) {
                int i = par.indexOf('=');
                if (i > 0) {
                    p.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
                }
            }
        }
        return p;
    }

    /** Sends the status and the body (none when empty); the stand-in servers answer through it. */
    static void responder(HttpExchange troca, int status, byte[] corpo) throws IOException {
        troca.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        OutputStream out = troca.getResponseBody();
        out.write(corpo);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("uso: ServidorAtualizacao PASTA [PORTA]");
            System.exit(2);
        }
        ServidorAtualizacao s = new ServidorAtualizacao(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        s.iniciar();
        System.out.println("Servidor de atualizações em " + s.getUrl() + " servindo " + s.raiz);
    }
}
