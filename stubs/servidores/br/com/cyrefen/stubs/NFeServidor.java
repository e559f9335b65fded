/*
 * Stand-in for the NF-e service the app calls through operacional.NFeWs (https://api.nfemail.com.br/api,
 * a third party's server nobody serves here). Written from what NFeWs sends and reads: HTTP Basic
 * auth "<CNPJ digits>:<API key>", the NF-e TXT layout posted to /ArquivoTXT, the JSON list of
 * /NotasFiscais, the authorised NF-e XML of /ArquivoXML, DELETE of an unauthorised note and the
 * cancellation of /NFeCanceladas. A note is authorised (or rejected) when its status is first
 * asked; it keeps the access key, number and protocol it got. Notes live in memory.
 *
 * Start by hand: java ... br.com.cyrefen.stubs.NFeServidor <port> <CNPJ> <API key>
 * then point the app at it with the setting nfews.url=http://127.0.0.1:<port>/api
 */
package br.com.cyrefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NFeServidor {

    /** One note as the service keeps it. */
    public static class Nota {
        public int codigo;
        public String xPed;
        public String txt;
        public int numero;
        public int serie;
        public String chave = "";
        public int status;
        public String descricao;
        public String protocolo;
        public Date recebimento;
        public String motivoCancelamento;
        final Map<String, List<String[]>> registros;

        Nota(Map<String, List<String[]>> registros) {
            this.registros = registros;
        }

        String campo(String registro, int indice) {
            List<String[]> linhas = registros.get(registro);
            if (linhas == null || linhas.isEmpty()) {
                return "";
            }
            String[] campos = linhas.get(0);
            return indice < campos.length ? campos[indice] : "";
        }
    }

    private final String cnpj;
    private final String chaveApi;
    private final List<Nota> notas = new ArrayList<Nota>();
    private int proximoCodigo = 1;
    private int proximoNumero = 1;
    private HttpServer servidor;

    public NFeServidor(String cnpj, String chaveApi) {
        this.cnpj = cnpj;
        this.chaveApi = chaveApi;
    }

    public static void main(String[] args) throws IOException {
        NFeServidor nfe = new NFeServidor(args[1], args[2]);
        nfe.iniciar(Integer.parseInt(args[0]));
        System.out.println("Serviço de NF-e em " + nfe.url());
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public void iniciar(int porta) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        servidor.createContext("/api/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange troca) throws IOException {
                try {
                    atender(troca);
                } catch (RuntimeException e) {
                    responder(troca, 500, e.toString());
                }
            }
        });
        servidor.start();
    }

    public void parar() {
        servidor.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/api";
    }

    public synchronized List<Nota> notas() {
        return new ArrayList<Nota>(notas);
    }

    private synchronized void atender(HttpExchange troca) throws IOException {
        String autorizacao = troca.getRequestHeaders().getFirst("Authorization");
        String esperado = "Basic " + Base64.getEncoder().encodeToString((cnpj + ":" + chaveApi).getBytes(StandardCharsets.UTF_8));
        if (!esperado.equals(autorizacao)) {
            responder(troca, 401, "Unauthorized");
            return;
        }
        String caminho = troca.getRequestURI().getPath();
        String metodo = troca.getRequestMethod();
        Map<String, String> parametros = parametros(troca.getRequestURI().getRawQuery());

        if ("POST".equals(metodo) && caminho.equals("/api/ArquivoTXT")) {
            responder(troca, 200, receberTxt(new String(ler(troca.getRequestBody()), StandardCharsets.UTF_8)));
        } else if ("GET".equals(metodo) && caminho.equals("/api/NotasFiscais") && parametros.containsKey("pedido")) {
            responder(troca, 200, listar(parametros.get("pedido")));
        } else if ("GET".equals(metodo) && caminho.equals("/api/ArquivoXML") && parametros.containsKey("chave")) {
            Nota nota = porChave(parametros.get("chave"));
            if (nota == null || nota.status != 100) {
                responder(troca, 404, "NF-e não encontrada ou não autorizada");
            } else {
                responder(troca, 200, xml(nota));
            }
        } else if ("DELETE".equals(metodo) && caminho.equals("/api/NotasFiscais") && parametros.containsKey("id")) {
            Nota nota = null;
            for (Nota n : notas) {
                if (String.valueOf(n.codigo).equals(parametros.get("id"))) {
                    nota = n;
                }
            }
            if (nota == null) {
                responder(troca, 404, "0");
            } else if (nota.status == 100 || nota.status == 101) {
                responder(troca, 200, "0");
            } else {
                notas.remove(nota);
                responder(troca, 200, "1");
            }
        } else if ("POST".equals(metodo) && caminho.equals("/api/NFeCanceladas")) {
            cancelar(troca, parametros.get("chave"), parametros.get("motivo"));
        } else {
            responder(troca, 404, "Not found");
        }
    }

    /** Checks the layout and queues the note; "1" means accepted, anything else lists the errors. */
    private String receberTxt(String txt) {
        Map<String, List<String[]>> registros = new LinkedHashMap<String, List<String[]>>();
        String[] linhas = txt.split("\n");
        if (!linhas[0].startsWith("=NOTAFISCAL|")) {
            return "Arquivo não é do layout TXT da NF-e";
        }
        for (String linha : linhas) {
            String[] campos = linha.split("\\|", -1);
            List<String[]> lista = registros.get(campos[0]);
            if (lista == null) {
                lista = new ArrayList<String[]>();
                registros.put(campos[0], lista);
            }
            lista.add(campos);
        }
        Nota nota = new Nota(registros);
        StringBuilder erros = new StringBuilder();
        for (String obrigatorio : new String[] {"A", "B", "C", "C02", "C05", "E", "E05", "I", "W02", "X", "Y02"}) {
            if (!registros.containsKey(obrigatorio)) {
                erros.append("Registro ").append(obrigatorio).append(" ausente. ");
            }
        }
        if (!registros.containsKey("E02") && !registros.containsKey("E03")) {
            erros.append("Documento do destinatário ausente. ");
        }
        if (erros.length() == 0 && !cnpj.equals(nota.campo("C02", 1))) {
            erros.append("CNPJ do emitente difere do CNPJ da conta. ");
        }
        if (erros.length() > 0) {
            return erros.toString().trim();
        }
        nota.txt = txt;
        nota.xPed = nota.campo("I", 21);
        nota.codigo = proximoCodigo++;
        nota.serie = Integer.parseInt(nota.campo("B", 5));
        String numero = nota.campo("B", 6);
        nota.numero = numero.isEmpty() ? proximoNumero++ : Integer.parseInt(numero);
        // The access key is the note's from the start: cUF, AAMM of emission, CNPJ, model, series,
        // number, emission type, a code and the check digit.
        String aamm = nota.campo("B", 7).substring(2, 4) + nota.campo("B", 7).substring(5, 7);
        String semDv = nota.campo("B", 1) + aamm + cnpj + "55" + zeros(nota.serie, 3) + zeros(nota.numero, 9)
                + "1" + zeros(10000000 + nota.codigo * 7919 % 90000000, 8);
        nota.chave = semDv + digitoModulo11(semDv);
        nota.status = 0;
        nota.descricao = "Preparando assinatura";
        notas.add(nota);
        return "1";
    }

    private String listar(String pedido) {
        StringBuilder json = new StringBuilder("{\"ListaNotaFiscal\":[");
        boolean primeira = true;
        for (Nota nota : notas) {
            if (!nota.xPed.equals(pedido)) {
                continue;
            }
            if (nota.status == 0) {
                autorizar(nota);
            }
            json.append(primeira ? "" : ",").append("{\"nfe_chave\":\"").append(nota.chave)
                    .append("\",\"cod_processo\":").append(nota.status)
                    .append(",\"cod_nfemail\":").append(nota.codigo)
                    .append(",\"nfe_numero\":").append(nota.numero)
                    .append(",\"dsc_processo\":\"").append(nota.descricao.replace("\"", "'")).append("\"}");
            primeira = false;
        }
        return json.append("]}").toString();
    }

    /** The checks SEFAZ makes that matter here; the note gets its protocol or a rejection. */
    private void autorizar(Nota nota) {
        String rejeicao = null;
        if (nota.registros.containsKey("E02") && !documentoValido(nota.campo("E02", 1), 14)) {
            rejeicao = "Rejeição: CNPJ do destinatário inválido";
        } else if (nota.registros.containsKey("E03") && !documentoValido(nota.campo("E03", 1), 11)) {
            rejeicao = "Rejeição: CPF do destinatário inválido";
        } else {
            BigDecimal soma = BigDecimal.ZERO;
            for (String[] item : nota.registros.get("I")) {
                soma = soma.add(new BigDecimal(item[11]));
            }
            if (soma.compareTo(new BigDecimal(nota.campo("W02", 9))) != 0) {
                rejeicao = "Rejeição: Total dos produtos difere do somatório dos itens";
            }
        }
        if (rejeicao != null) {
            nota.status = -77;
            nota.descricao = rejeicao;
            return;
        }
        nota.recebimento = new Date();
        nota.protocolo = "1" + nota.campo("B", 1) + nota.campo("B", 7).substring(2, 4) + zeros(nota.codigo, 10);
        nota.status = 100;
        nota.descricao = "Autorizado o uso da NF-e";
    }

    private void cancelar(HttpExchange troca, String chave, String motivo) throws IOException {
        Nota nota = chave == null ? null : porChave(chave);
        if (nota == null) {
            responder(troca, 404, "NF-e não encontrada");
        } else if (nota.status != 100) {
            responder(troca, 409, "Rejeição: NF-e não está autorizada");
        } else if (motivo == null || motivo.trim().length() < 15 || motivo.length() > 255) {
            responder(troca, 400, "Rejeição: a justificativa deve ter de 15 a 255 caracteres");
        } else if (System.currentTimeMillis() - nota.recebimento.getTime() > 24L * 3600 * 1000) {
            responder(troca, 400, "Rejeição: Prazo de Cancelamento superior ao previsto na Legislação");
        } else {
            nota.status = 101;
            nota.descricao = "Cancelamento de NF-e homologado";
            nota.motivoCancelamento = motivo;
            responder(troca, 200, "1");
        }
    }

    private Nota porChave(String chave) {
        for (Nota nota : notas) {
            if (nota.chave.equals(chave)) {
                return nota;
            }
        }
        return null;
    }

    /** The authorised NF-e (nfeProc), compact, with infNFe's versao before its Id. */
    private String xml(Nota nota) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        x.append("<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><NFe><infNFe versao=\"4.00\" Id=\"NFe")
                .append(nota.chave).append("\"><ide>");
        tag(x, "cUF", nota.campo("B", 1));
        tag(x, "natOp", nota.campo("B", 3));
        tag(x, "mod", "55");
        tag(x, "serie", String.valueOf(nota.serie));
        tag(x, "nNF", String.valueOf(nota.numero));
        tag(x, "dhEmi", nota.campo("B", 7));
        tag(x, "dhSaiEnt", nota.campo("B", 8));
        tag(x, "tpNF", nota.campo("B", 9));
        tag(x, "tpAmb", nota.campo("B", 15));
        x.append("</ide><emit>");
        tag(x, "CNPJ", nota.campo("C02", 1));
        tag(x, "xNome", nota.campo("C", 1));
        tag(x, "xFant", nota.campo("C", 2));
        endereco(x, "enderEmit", nota, "C05");
        tag(x, "IE", nota.campo("C", 3));
        tag(x, "CRT", nota.campo("C", 7));
        x.append("</emit><dest>");
        if (nota.registros.containsKey("E02")) {
            tag(x, "CNPJ", nota.campo("E02", 1));
        } else {
            tag(x, "CPF", nota.campo("E03", 1));
        }
        tag(x, "xNome", nota.campo("E", 1));
        endereco(x, "enderDest", nota, "E05");
        tag(x, "indIEDest", nota.campo("E", 2));
        if (!nota.campo("E", 3).isEmpty()) {
            tag(x, "IE", nota.campo("E", 3));
        }
        x.append("</dest>");
        List<String[]> itens = nota.registros.get("I");
        List<String[]> icms = new ArrayList<String[]>();
        for (String registro : new String[] {"N02", "N10c", "N10d"}) {
            if (nota.registros.containsKey(registro)) {
                icms.addAll(nota.registros.get(registro));
            }
        }
        for (int i = 0; i < itens.size(); i++) {
            String[] item = itens.get(i);
            x.append("<det nItem=\"").append(i + 1).append("\"><prod>");
            tag(x, "cProd", item[1]);
            tag(x, "xProd", item[3]);
            tag(x, "NCM", item[4]);
            tag(x, "CFOP", item[7]);
            tag(x, "uCom", item[8]);
            tag(x, "qCom", item[9]);
            tag(x, "vUnCom", item[10]);
            tag(x, "vProd", item[11]);
            x.append("</prod><imposto><ICMS>");
            String[] imposto = i < icms.size() ? icms.get(i) : new String[] {"N02", "0", "00"};
            if ("N02".equals(imposto[0])) {
                x.append("<ICMS00>");
                tag(x, "orig", imposto[1]);
                tag(x, "CST", imposto[2]);
                x.append("</ICMS00>");
            } else {
                x.append("<ICMSSN101>");
                tag(x, "orig", imposto[1]);
                tag(x, "CSOSN", imposto[2]);
                x.append("</ICMSSN101>");
            }
            x.append("</ICMS></imposto></det>");
        }
        x.append("<total><ICMSTot>");
        tag(x, "vBC", nota.campo("W02", 1));
        tag(x, "vICMS", nota.campo("W02", 2));
        tag(x, "vProd", nota.campo("W02", 9));
        tag(x, "vFrete", nota.campo("W02", 10));
        tag(x, "vDesc", nota.campo("W02", 12));
        tag(x, "vNF", nota.campo("W02", 19));
        x.append("</ICMSTot></total><cobr><fat>");
        tag(x, "nFat", nota.campo("Y02", 1));
        tag(x, "vOrig", nota.campo("Y02", 2));
        tag(x, "vDesc", nota.campo("Y02", 3));
        tag(x, "vLiq", nota.campo("Y02", 4));
        x.append("</fat></cobr><infAdic>");
        tag(x, "infAdFisco", nota.campo("Z", 1));
        x.append("</infAdic></infNFe></NFe><protNFe versao=\"4.00\"><infProt>");
        tag(x, "tpAmb", nota.campo("B", 15));
        tag(x, "chNFe", nota.chave);
        tag(x, "dhRecbto", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(nota.recebimento) + "-03:00");
        tag(x, "nProt", nota.protocolo);
        tag(x, "cStat", "100");
        tag(x, "xMotivo", nota.descricao);
        return x.append("</infProt></protNFe></nfeProc>").toString();
    }

    private static void endereco(StringBuilder x, String nome, Nota nota, String registro) {
        x.append('<').append(nome).append('>');
        tag(x, "xLgr", nota.campo(registro, 1));
        tag(x, "nro", nota.campo(registro, 2));
        if (!nota.campo(registro, 3).isEmpty()) {
            tag(x, "xCpl", nota.campo(registro, 3));
        }
        tag(x, "xBairro", nota.campo(registro, 4));
        tag(x, "cMun", nota.campo(registro, 5));
        tag(x, "xMun", nota.campo(registro, 6));
        tag(x, "UF", nota.campo(registro, 7));
        tag(x, "CEP", nota.campo(registro, 8));
        if (!nota.campo(registro, 11).isEmpty()) {
            tag(x, "fone", nota.campo(registro, 11));
        }
        x.append("</").append(nome).append('>');
    }

    private static void tag(StringBuilder x, String nome, String valor) {
        x.append('<').append(nome).append('>')
                .append(valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(nome).append('>');
    }

    /** CNPJ (14) or CPF (11) check digits. */
    static boolean documentoValido(String documento, int tamanho) {
        if (documento == null || !documento.matches("\\d{" + tamanho + "}")) {
            return false;
        }
        String base = documento.substring(0, tamanho - 2);
        for (int i = 0; i < 2; i++) {
            int soma = 0;
            for (int j = 0; j < base.length(); j++) {
                int peso = tamanho == 14 ? (base.length() - 1 - j) % 8 + 2 : base.length() + 1 - j;
                soma += (base.charAt(j) - '0') * peso;
            }
            int resto = soma % 11;
            base += resto < 2 ? 0 : 11 - resto;
        }
        return base.equals(documento);
    }

    /** Check digit of the access key: weights 2 to 9 from the right, modulo 11. */
    static int digitoModulo11(String numero) {
        int soma = 0;
        int peso = 2;
        for (int i = numero.length() - 1; i >= 0; i--) {
            soma += (numero.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    private static String zeros(long valor, int tamanho) {
        String texto = String.valueOf(valor);
        while (texto.length() < tamanho) {
            texto = "0" + texto;
        }
        return texto;
    }

    private static Map<String, String> parametros(String query) throws UnsupportedEncodingException {
        Map<String, String> parametros = new HashMap<String, String>();
        if (query != null) {
            for (String par : query.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    parametros.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
                }
            }
        }
        return parametros;
    }

    static byte[] ler(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int lidos;
        while ((lidos = in.read(buffer)) != -1) {
            out.write(buffer, 0, lidos);
        }
        return out.toByteArray();
    }

    static void responder(HttpExchange troca, int status, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ServidorAtualizacao.responder(troca, status, bytes);
    }
}
