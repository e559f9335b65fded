/*
 * Stand-in for the boleto service the app calls through operacional.BoletoWs (a third party's
 * server nobody serves here; the code's address is the placeholder https://boletos.example).
 * Written from what BoletoWs sends and reads: POST /auth/login {"cd","secret"} gives an access
 * token; with "Authorization: Bearer <token>", GET /empresa/conta-banco lists the company's bank
 * accounts and POST /banco/boleto/create registers a boleto: the next "nosso número" of the
 * account, the 44-digit barcode (FEBRABAN: bank, currency 9, check digit, due-date factor, amount,
 * free field) and its digitable line. An unknown token gets 401. State lives in memory.
 *
 * Start by hand: java ... br.com.cyrefen.stubs.BoletoServidor <port> <cd> <secret>
 * (one account: 001 Banco do Brasil, agency 1234-5, account 99999-0); then point the app at it
 * with the setting boletows.url=http://127.0.0.1:<port>
 */
package br.com.cyrefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoletoServidor {

    /** A bank account of the company, as the service lists it. */
    public static class Conta {
        public final int cd;
        public final int cdErp;
        public final String banco;
        public final String nomeBanco;
        public final String agencia;
        public final String digitoAgencia;
        public final String conta;
        public final String digitoConta;
        public int nossoNumero;

        public Conta(int cd, int cdErp, String banco, String nomeBanco, String agencia, String digitoAgencia,
                String conta, String digitoConta, int nossoNumero) {
            this.cd = cd;
            this.cdErp = cdErp;
            this.banco = banco;
            this.nomeBanco = nomeBanco;
            this.agencia = agencia;
            this.digitoAgencia = digitoAgencia;
            this.conta = conta;
            this.digitoConta = digitoConta;
            this.nossoNumero = nossoNumero;
        }
    }

    private final int cd;
    private final String segredo;
    private final List<Conta> contas = new ArrayList<Conta>();
    private final Set<String> tokens = new HashSet<String>();
    private final List<JSONObject> boletos = new ArrayList<JSONObject>();
    private HttpServer servidor;

    public BoletoServidor(int cd, String segredo) {
        this.cd = cd;
        this.segredo = segredo;
    }

    public static void main(String[] args) throws IOException {
        BoletoServidor servico = new BoletoServidor(Integer.parseInt(args[1]), args[2]);
        servico.adicionarConta(new Conta(1, 10, "001", "Banco do Brasil", "1234", "5", "99999", "0", 1));
        servico.iniciar(Integer.parseInt(args[0]));
        System.out.println("Serviço de boletos em " + servico.url());
    }

    public synchronized void adicionarConta(Conta conta) {
        contas.add(conta);
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public void iniciar(int porta) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        servidor.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange troca) throws IOException {
                try {
                    atender(troca);
                } catch (JSONException e) {
                    NFeServidor.responder(troca, 400, "{\"message\":\"" + e.getMessage().replace("\"", "'") + "\"}");
                } catch (RuntimeException e) {
                    NFeServidor.responder(troca, 500, "{\"message\":\"" + e + "\"}");
                }
            }
        });
        servidor.start();
    }

    public void parar() {
        servidor.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    public synchronized List<JSONObject> boletos() {
        return new ArrayList<JSONObject>(boletos);
    }

    private synchronized void atender(HttpExchange troca) throws IOException, JSONException {
        String caminho = troca.getRequestURI().getPath();
        String metodo = troca.getRequestMethod();
        if ("POST".equals(metodo) && "/auth/login".equals(caminho)) {
            JSONObject login = new JSONObject(new String(NFeServidor.ler(troca.getRequestBody()), StandardCharsets.UTF_8));
            if (login.optInt("cd") != cd || !segredo.equals(login.optString("secret"))) {
                NFeServidor.responder(troca, 401, "{\"message\":\"Código ou chave secreta inválidos\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            NFeServidor.responder(troca, 200, new JSONObject().put("access_token", token).toString());
            return;
        }
        String autorizacao = troca.getRequestHeaders().getFirst("Authorization");
        if (autorizacao == null || !autorizacao.startsWith("Bearer ") || !tokens.contains(autorizacao.substring(7))) {
            NFeServidor.responder(troca, 401, "{\"message\":\"Unauthorized\"}");
        } else if ("GET".equals(metodo) && "/empresa/conta-banco".equals(caminho)) {
            JSONArray lista = new JSONArray();
            for (Conta conta : contas) {
                lista.put(new JSONObject().put("cd", conta.cd).put("cdErp", conta.cdErp).put("idCodBanco", conta.banco)
                        .put("nmBanco", conta.nomeBanco).put("idAgencia", conta.agencia).put("idDigAgencia", conta.digitoAgencia)
                        .put("idConta", conta.conta).put("idDigConta", conta.digitoConta).put("nrNossoNumero", conta.nossoNumero));
            }
            NFeServidor.responder(troca, 200, lista.toString());
        } else if ("POST".equals(metodo) && "/banco/boleto/create".equals(caminho)) {
            JSONObject pedido = new JSONObject(new String(NFeServidor.ler(troca.getRequestBody()), StandardCharsets.UTF_8));
            criar(troca, pedido);
        } else {
            NFeServidor.responder(troca, 404, "{\"message\":\"Not found\"}");
        }
    }

    private void criar(HttpExchange troca, JSONObject pedido) throws IOException, JSONException {
        Conta conta = null;
        for (Conta c : contas) {
            if (c.cdErp == pedido.getInt("cdContaBancoErp")) {
                conta = c;
            }
        }
        BigDecimal valor = new BigDecimal(pedido.getString("mnValor")).setScale(2, RoundingMode.HALF_UP);
        if (conta == null) {
            NFeServidor.responder(troca, 422, "{\"message\":\"Conta bancária não encontrada\"}");
            return;
        }
        if (valor.signum() <= 0 || valor.compareTo(new BigDecimal("99999999.99")) > 0) {
            NFeServidor.responder(troca, 422, "{\"message\":\"Valor inválido\"}");
            return;
        }
        Date vencimento;
        try {
            vencimento = new SimpleDateFormat("yyyy-MM-dd").parse(pedido.getString("dtVencimento").substring(0, 10));
        } catch (java.text.ParseException e) {
            NFeServidor.responder(troca, 422, "{\"message\":\"Data de vencimento inválida\"}");
            return;
        }

        int nossoNumero = conta.nossoNumero++;
        String nossoNumeroSf = zeros(nossoNumero, 11);
        String campoLivre = zeros(Long.parseLong(conta.agencia), 4) + zeros(Long.parseLong(conta.conta), 8) + nossoNumeroSf + "09";
        String semDv = conta.banco + "9" + fator(vencimento) + zeros(valor.movePointRight(2).longValueExact(), 10) + campoLivre;
        String codigoBarras = semDv.substring(0, 4) + dvCodigoBarras(semDv) + semDv.substring(4);
        String campo1 = codigoBarras.substring(0, 4) + codigoBarras.substring(19, 24);
        String campo2 = codigoBarras.substring(24, 34);
        String campo3 = codigoBarras.substring(34, 44);
        campo1 += modulo10(campo1);
        campo2 += modulo10(campo2);
        campo3 += modulo10(campo3);
        String linha = campo1.substring(0, 5) + "." + campo1.substring(5) + " " + campo2.substring(0, 5) + "." + campo2.substring(5) + " "
                + campo3.substring(0, 5) + "." + campo3.substring(5) + " " + codigoBarras.charAt(4) + " " + codigoBarras.substring(5, 19);

        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject boleto = new JSONObject()
                .put("cd", boletos.size() + 1)
                .put("cdVendedor", pedido.optInt("cdVendedor"))
                .put("fgStatus", 1)
                .put("idPedido", pedido.optString("idPedido"))
                .put("dtEmissao", utc.format(new Date()))
                .put("dtVencimento", pedido.getString("dtVencimento"))
                .put("mnValor", valor.doubleValue())
                .put("mnJuroDia", valor.multiply(new BigDecimal("0.00033")).setScale(2, RoundingMode.HALF_UP).doubleValue())
                .put("mnMulta", valor.multiply(new BigDecimal("0.02")).setScale(2, RoundingMode.HALF_UP).doubleValue())
                .put("nrNossoNumero", nossoNumero)
                .put("idNossoNumero", nossoNumeroSf + "-" + NFeServidor.digitoModulo11(nossoNumeroSf))
                .put("idNossoNumeroSf", nossoNumeroSf)
                .put("idCedente", conta.agencia + "-" + conta.digitoAgencia + "/" + conta.conta + "-" + conta.digitoConta)
                .put("nmBarCode", codigoBarras)
                .put("nmLinhaDigitavel", linha)
                .put("nmPagador", pedido.optString("nmPagador"))
                .put("idCnpjPagador", pedido.optString("idCnpjPagador"));
        boletos.add(boleto);
        NFeServidor.responder(troca, 201, boleto.toString());
    }

    /** Days from 07/10/1997, restarting at 1000 after 9999 (from 22/02/2025). */
    static String fator(Date vencimento) {
        SimpleDateFormat dia = new SimpleDateFormat("yyyy-MM-dd");
        dia.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long dias = TimeUnit.MILLISECONDS.toDays(dia.parse(new SimpleDateFormat("yyyy-MM-dd").format(vencimento)).getTime()
                    - dia.parse("1997-10-07").getTime());
            return String.valueOf((dias - 1000) % 9000 + 1000);
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Barcode check digit: modulo 11, weights 2 to 9 from the right; 0, 10 and 11 give 1. */
    static int dvCodigoBarras(String semDv) {
        int soma = 0;
        int peso = 2;
        for (int i = semDv.length() - 1; i >= 0; i--) {
            soma += (semDv.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int dv = 11 - soma % 11;
        return dv == 0 || dv > 9 ? 1 : dv;
    }

    /** Check digit of a digitable-line field: modulo 10, weights 2 and 1 from the right. */
    static int modulo10(String campo) {
        int soma = 0;
        int peso = 2;
        for (int i = campo.length() - 1; i >= 0; i--) {
            int produto = (campo.charAt(i) - '0') * peso;
            soma += produto / 10 + produto % 10;
            peso = peso == 2 ? 1 : 2;
        }
        return (10 - soma % 10) % 10;
    }

    private static String zeros(long valor, int tamanho) {
        String texto = String.valueOf(valor);
        while (texto.length() < tamanho) {
            texto = "0" + texto;
        }
        return texto;
    }
}
