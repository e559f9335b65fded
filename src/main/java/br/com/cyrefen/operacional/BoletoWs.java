/*
 * Client for a remote boleto service that keeps its results in the local database. Public work
 * goes through execute, which clears the last error and runs a Task. The Task's first argument
 * picks getContasBancarias or gerarBoleto; that method runs on a worker thread and reports to the
 * OnResultListener either its result or, when the result is null, the error text it stored. Both
 * build on request, which logs in lazily, sends the bearer token saved on the Empresa row, and
 * logs in again on a 401. The error field, the retry counter and the Empresa are shared across
 * calls on one instance.
 */
package br.com.cyrefen.operacional;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import br.com.cyrefen.bean.Boleto;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.ContaBancaria;
import br.com.cyrefen.bean.Empresa;
import br.com.cyrefen.bean.NFePedido;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.PersistMapConstant;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.SystemContext;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.utils.PersistMap;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoletoWs {

    public static final String TAG = "WsBoleto";

    /**
     * Operation names passed as the first execute argument and matched in Task.doInBackground.
     */
    public static final String getContasBancarias = "getContasBancarias";
    public static final String gerarBoleto = "gerarBoleto";

    private OnResultListener onResult;

    private DataBaseManager db = null;
    /**
     * Default base address; the constructor replaces it with the stored setting when one is
     * present.
     */
    private String URL = "https://boletos.example";

    /**
     * Message from the last failed operation; execute clears it, and it is handed to the listener
     * when the operation returns null.
     */
    private String error = null;

    private Empresa empresa;

    /**
     * Count of consecutive 401 retries in request; it is kept across calls and reset only when the
     * limit is exceeded.
     */
    private int tentativas = 0;
    private final int limiteTentativas = 5;

    /**
     * Loads the company whose stored service code, secret and token drive login and request.
     */
    public BoletoWs(Integer cdEmpresa) {
        db = DataBaseManager.getDb();
        // Endereço do serviço: a configuração boletows.url, se houver.
        URL = new PersistMap(db).getValue(PersistMapConstant.BOLETO_URL, URL);
        empresa = new Empresa();
        empresa.findEmpresaById(cdEmpresa);
    }

    public void setOnResultListener(final OnResultListener listener) {
        onResult = listener;
    }

    /**
     * Arguments must follow the order Task expects: the operation name, then for gerarBoleto the
     * account, the order, the value text, the due date in millis and the installment number.
     */
    public void execute(Object... object) {
        error = null;
        new Task().execute(object);
    }

    /**
     * Posts the stored code and secret as JSON to /auth/login. On 200 or 201 with a non-empty
     * access_token, it saves the token on the company row and returns it. It returns null without
     * any request when either credential is missing, and null on any other status or failure; only
     * failures set error.
     */
    private String login() {

        if (empresa.getBoletoWsCd() == null) return null;
        if (empresa.getBoletoWsSecret() == null) return null;

        HttpURLConnection client = null;
        OutputStream os = null;
        DataOutputStream wr = null;
        try {
            URL url = new URL(URL + "/auth/login");

            client = (HttpURLConnection) url.openConnection();
            client.setRequestMethod("POST");
            client.setRequestProperty("Content-Type", "application/json");
            client.setRequestProperty("User-Agent", "Commerce Mobile/" + SystemContext.getVersionName());
            client.setRequestProperty("Content-Language", "pt-BR");
            client.setUseCaches(false);
            client.setDoOutput(true);
            client.setConnectTimeout(15000);
            client.setReadTimeout(15000);

            JSONObject object = new JSONObject();
            object.put("cd", empresa.getBoletoWsCd());
            object.put("secret", empresa.getBoletoWsSecret());

            byte[] outputInBytes = object.toString().getBytes(StandardCharsets.UTF_8);
            client.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
            os = client.getOutputStream();
            wr = new DataOutputStream(os);
            wr.write(outputInBytes);
            wr.flush();

            // Any other status falls through to return null without setting error.
            if (client.getResponseCode() == HttpURLConnection.HTTP_OK || client.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                String json = Utils.readStream(client.getInputStream());
                JSONObject jsonObject = new JSONObject(json);
                String token = jsonObject.getString("access_token");

                if (token != null && !"".equals(token)) {
                    // The token is set on the in-memory Empresa and also persisted, so later
                    // requests and new instances reuse it.
                    empresa.setBoletoWsAcccessToken(token);
                    EntityManager em = new EntityManager(DataBaseManager.getDb());
                    em.update("TTEMPRESA", empresa.getAsContentValues(), "CDEMPRESA" + " = " + empresa.getCodigo());
                    return token;
                }
            }

            // Closed here and again in finally; fechar swallows errors from the repeat close.
            wr.close();
            os.close();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            error = "Não foi possível se autenticar junto ao serviço para gerar o boleto. Por favor, confira o código e a chave secreta de acesso ao serviço para pode gerar os boletos. Para conferir entre com usuário \"master\" > Aba \"OUTROS\" > \"Configuração\" > \"Boletos\".";
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
            error = "Erro ao inserir \"access token\" na tabela \"empresa\"";
        } finally {
            fechar(wr);
            fechar(os);
            if (client != null) client.disconnect();
        }
        return null;
    }

    /**
     * Closes quietly: null is skipped and any exception on close is swallowed, so cleanup in
     * finally never throws.
     */
    private void fechar(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    private String request(String params, String method) throws DCException {
        return request(params, method, null);
    }

    /**
     * Sends a request to URL plus params with the bearer token and returns the body on 200 or 201.
     * Failures other than DCException are only logged and yield null, so callers treat null as
     * failure. DCException is a Throwable, not an Exception, so it escapes the catch below and
     * reaches the caller.
     */
    private String request(String params, String method, String body) throws DCException {

        String response = null;
        HttpURLConnection client = null;
        OutputStream os = null;
        DataOutputStream wr = null;
        try {

            // If login yields no token, String.format writes the header as "Bearer null".
            if (empresa.getBoletoWsAcccessToken() == null) login();

            URL url = new URL(URL + params);
            client = (HttpURLConnection) url.openConnection();
            client.setRequestProperty("Authorization", String.format("Bearer %s", empresa.getBoletoWsAcccessToken()));
            client.setRequestMethod(method);
            client.setRequestProperty("Content-Type", "application/json");
            client.setRequestProperty("User-Agent", "Commerce Mobile/" + SystemContext.getVersionName());
            client.setRequestProperty("Content-Language", "pt-BR");
            client.setConnectTimeout(15000);
            client.setReadTimeout(15000);

            // A body is written only when one is given, so GET calls send no payload.
            if (body != null) {

                byte[] outputInBytes = body.getBytes(StandardCharsets.UTF_8);
                client.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
                client.setDoOutput(true);
                os = client.getOutputStream();
                wr = new DataOutputStream(os);
                wr.write(outputInBytes);
                wr.flush();
            }

            if (client.getResponseCode() == HttpURLConnection.HTTP_OK || client.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                response = Utils.readStream(client.getInputStream());
            } else if (client.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {

                // Token expirado ou inválido: refaz o login e tenta novamente até o limite
                if (tentativas > limiteTentativas) {
                    tentativas = 0;
                    throw new DCException("Não foi possível gerar o boleto. Ocorreu uma falha ao fazer o login para obter o token de acesso. Por favor, verifique se suas configurações de \"Código\" e \"Chave secreta\" de acesso ao serviço se estão corretas.");
                }
                // The counter rises before each retry, and the throw happens once it exceeds
                // limiteTentativas. With 5, six 401s in a row are retried and the seventh throws,
                // which also resets the counter for later calls.
                tentativas++;
                login();
                // The recursive call resends the same body with the new token; its result,
                // including null on failure, becomes this call's result.
                response = request(params, method, body);

            } else {
                throw new DCException("Não foi possível gerar o boleto, serviço para gerar boletos retornou: " + client.getResponseCode() + " [" + client.getResponseMessage() + "]");
            }

            if (wr != null) wr.close();
            if (os != null) os.close();


        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            fechar(wr);
            fechar(os);
            if (client != null) client.disconnect();
        }

        return response;

    }

    /**
     * Fetches the company's bank accounts from the service, mirrors them into the local table and
     * returns the fetched list. When request yields null, the locally stored accounts are returned
     * instead. On a DCException or any other error, the list built so far is returned with error
     * set.
     */
    public ArrayList<ContaBancaria> getContasBancarias() {

        EntityManager em = new EntityManager(DataBaseManager.getDb());
        ArrayList<ContaBancaria> contas = new ArrayList<ContaBancaria>();

        try {

            String response = request("/empresa/conta-banco", "GET");
            if (response == null) {
                return new ContaBancaria().getContaBancarias();
            } else {


                // Inativa todas as contas bancarias,
                // atualiza as existente mantendo as referencias
                // e insere as que ainda não estavam no banco.
                ContaBancaria conta = new ContaBancaria();
                // With a null where clause this update hits every row; accounts absent from the
                // response stay at 2.
                conta.setFgativo(2);
                em.update(ContaBancaria.TABELA, conta.getAsContentValues(), null);

                JSONArray jsAccontBancos = new JSONArray(response);

                for (int i = 0; i < jsAccontBancos.length(); i++) {

                    JSONObject object = jsAccontBancos.getJSONObject(i);

                    boolean isNovo;
                    conta = new ContaBancaria();

                    // Matching is by cdErp. A found row keeps its local cdcontabancaria for the
                    // update below; otherwise a fresh bean is filled and inserted.
                    if ((isNovo = !conta.findContaBancariaBycderp(object.getInt("cdErp")))) {
                        conta = new ContaBancaria();
                    }

                    conta.setCd(object.getInt("cd"));
                    conta.setCderp(object.getInt("cdErp"));
                    conta.setIdcodbanco(object.getString("idCodBanco"));
                    conta.setNmbanco(object.getString("nmBanco"));
                    conta.setIdagencia(object.getString("idAgencia"));
                    conta.setIddigagencia(object.getString("idDigAgencia"));
                    conta.setIdconta(object.getString("idConta"));
                    conta.setIddigconta(object.getString("idDigConta"));
                    conta.setNrnossonumero(object.getInt("nrNossoNumero"));
                    conta.setFgativo(1);

                    contas.add(conta);

                    if (isNovo) {
                        // Insert returns the new row id, which becomes the local key of the
                        // returned bean.
                        String codigo = String.valueOf(em.insert(ContaBancaria.TABELA, conta.getAsContentValues()));
                        conta.setCdcontabancaria(UtilsValues.getIntegerValue(codigo));
                    } else {
                        em.update(ContaBancaria.TABELA, conta.getAsContentValues(), ContaBancaria.CDCONTABANCARIA + "=" + conta.getCdcontabancaria());
                    }

                }
            }

        } catch (DCException e) {
            Log.e(TAG, e.getMessage(), e);
            error = e.getMessage();
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
            error = "Erro ao listar as contas bancárias.";
        }

        return contas;
    }

    /**
     * Creates a boleto for one installment of an order, stores it locally and returns it, or
     * returns null with error set. When a boleto already exists for that order and installment, it
     * is returned without calling the service.
     */
    public Boleto gerarBoleto(ContaBancaria contaBancaria, Pedido pedido, String vlBoleto, long dtvencimento, int parcela) {

        Cursor cursor = null;

        Boleto boleto = null;
        double mnvalor = 0D;
        try {

            boleto = new Boleto();
            if (boleto.findLastBoletoByCdpedido(pedido.getCdPedido(), parcela)) {
                return boleto;
            }

            // Parsed with the default locale's NumberFormat, so under a Brazilian locale
            // "1.234,56" gives 1234.56; a zero or negative value stops here with an error.
            mnvalor = NumberFormat.getInstance().parse(vlBoleto).doubleValue();
            if (mnvalor <= 0) {
                error = String.format("\"%s\" Valor inválido para boleto", vlBoleto);
                return null;
            }

            NFePedido nFePedido = new NFePedido();
            // The invoice number is sent only when the order has an NFe whose content values hold
            // IDNNF.
            boolean contemNota = nFePedido.findNFeByCdpedido(pedido.getCdPedido());

            final String cdvendedor = Utils.fixString(UtilsValues.getStringValue(pedido.getCdVendedor()), false, "0", 5);

            JSONObject object = new JSONObject();
            object.put("cdContaBancoErp", contaBancaria.getCderp());
            // The order identifier joins the formatted vendor code and the order's id with a
            // hyphen.
            object.put("idPedido", cdvendedor + "-" + pedido.getIdPedido());
            object.put("cdPedido", pedido.getCdPedido());
            object.put("cdVendedor", pedido.getCdVendedor());

            if (contemNota) {
                if (Utils.checkContentValues(nFePedido.getAsContentValues(), NFePedido.IDNNF)) {
                    object.put("idNfe", nFePedido.getIdnnf());
                }
            }

            // Dates go out as local-time text with a fixed -03:00 offset appended.
            object.put("dtEmissao", UtilsValues.dateToString(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss") + "-03:00");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dtvencimento);
            object.put("dtVencimento", UtilsValues.dateToString(calendar.getTime(), "yyyy-MM-dd'T'HH:mm:ss") + "-03:00");
            object.put("mnValor", mnvalor);
            object.put("nrParcela", parcela);
            object.put("cdCondPgto", pedido.getCdCondPgto());

            EntityManager em = new EntityManager(DataBaseManager.getDb());

            // The payer's tax id and name come from the order's client row; with no such row the
            // method returns null before calling the service.
            cursor = em.getCursor(Cliente.TABELA, new String[]{Cliente.IDCPFCNPJ, Cliente.NMRAZAO}, Cliente.CODIGO + "=" + pedido.getCdCliente());
            if (cursor.getCount() == 0) return null;
            cursor.moveToFirst();

            object.put("idCnpjPagador", cursor.getString(0));
            object.put("nmPagador", cursor.getString(1));

            // A failed request yields null, and the JSONObject constructor below then throws,
            // which ends in the generic error message.
            String response = request("/banco/boleto/create", "POST", object.toString());

            JSONObject js = new JSONObject(response);

            // Local keys come from the arguments; the other fields are copied only when hasValue
            // finds them in the response.
            boleto.setCdcontabancaria(contaBancaria.getCdcontabancaria());

            if (hasValue(js, "cd")) boleto.setCd(js.getInt("cd"));
            if (hasValue(js, "cdVendedor"))
                boleto.setCdvendedor(js.getInt("cdVendedor"));
            boleto.setCdPedido(pedido.getCdPedido());
            boleto.setNrParcela(parcela);
            if (hasValue(js, "fgStatus")) boleto.setFgstatus(js.getInt("fgStatus"));
            if (hasValue(js, "idPedido"))
                boleto.setIdpedido(js.getString("idPedido"));
            if (hasValue(js, "cdContaRec"))
                boleto.setCdcontarec(js.getInt("cdContaRec"));
            if (hasValue(js, "idContaRec"))
                boleto.setIdcontarec(js.getString("idContaRec"));
            if (hasValue(js, "dtEmissao"))
                boleto.setDtemissao(parseDataUtc(js.getString("dtEmissao")));
            // The due date comes from the argument, not from the response text, whenever the
            // response includes the key.
            if (hasValue(js, "dtVencimento"))
                boleto.setDtvencimento(dtvencimento);
            if (hasValue(js, "mnValor")) boleto.setMnvalor(js.getDouble("mnValor"));
            if (hasValue(js, "mnJuroDia")) boleto.setMnjurodia(js.getDouble("mnJuroDia"));
            if (hasValue(js, "mnMulta")) boleto.setMnmulta(js.getDouble("mnMulta"));
            if (hasValue(js, "idNossoNumero"))
                boleto.setIdnossonumero(js.getString("idNossoNumero"));
            if (hasValue(js, "idNossoNumeroSf"))
                boleto.setIdnossonumerosf(js.getString("idNossoNumeroSf"));
            if (hasValue(js, "nrNossoNumero"))
                boleto.setNrnossonumero(js.getInt("nrNossoNumero"));
            if (hasValue(js, "idCedente"))
                boleto.setIdcedente(js.getString("idCedente"));
            if (hasValue(js, "nmBarCode"))
                boleto.setNmbarcode(js.getString("nmBarCode"));
            if (hasValue(js, "nmLinhaDigitavel"))
                boleto.setNmlinhadigitavel(js.getString("nmLinhaDigitavel"));
            if (hasValue(js, "nmPagador"))
                boleto.setNmpagador(js.getString("nmPagador"));
            if (hasValue(js, "idCnpjPagador"))
                boleto.setIdcnpjpagador(js.getString("idCnpjPagador"));

            // The boleto is saved before the order row is rewritten with its current values.
            em.insert(Boleto.TABELA, boleto.getAsContentValues());

            em.update(Pedido.TABELA, pedido.getAsContentValues(), Pedido.CDPEDIDO + "=" + pedido.getCdPedido());

        } catch (DCException e) {
            Log.e(TAG, e.getMessage(), e);
            error = e.getMessage();
            return null;
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
            error = "Não foi possível gerar o boleto.";
            return null;
        } finally {
            DataBaseManager.getDb().closeCursor(cursor);
        }

        return boleto;
    }

    /**
     * Parses the service's UTC timestamp form, with milliseconds and a literal Z, into epoch
     * millis. Any other form throws ParseException, which gerarBoleto turns into its generic
     * error.
     */
    private long parseDataUtc(String value) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(value).getTime();
    }

    /**
     * True only when the key exists and its text is neither blank nor the word null, which is how
     * a JSON null reads through getString; lookup errors are logged and give false.
     */
    private boolean hasValue(JSONObject js, String key) {
        try {
            if (js.has(key)) {
                String value = js.getString(key);
                return value != null && !"null".equals(value.trim()) && !"".equals(value.trim());
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Runs the named operation off the main thread and delivers its result on the main thread.
     */
    private class Task extends AsyncTask<Object, Void, Object> {

        @Override
        protected Object doInBackground(Object... params) {

            // onStart runs on the worker thread, not the UI thread.
            if (onResult != null) onResult.onStart();

            if (params[0].equals(getContasBancarias)) {
                return getContasBancarias();
            } else if (params[0].equals(gerarBoleto)) {
                // Arguments are cast by position, so execute must pass exactly these types in this
                // order.
                return gerarBoleto((ContaBancaria) params[1], (Pedido) params[2], (String) params[3], (long) params[4], (int) params[5]);
            }
            // An unknown operation name gives null, so the listener receives the cleared error.
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            if (onResult != null) {
                // A null result delivers error instead, so the listener tells outcomes apart by
                // type: a list or a Boleto on success, a String or null on failure.
                if (o != null) onResult.result(o);
                else onResult.result(error);
            }
        }

    }

    /**
     * Callback for Task: onStart before the operation runs, result once it finishes.
     */
    public interface OnResultListener {

        void onStart();

        void result(Object object);
    }
}
