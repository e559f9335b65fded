/*
 * Generates, checks and cancels NF-e invoices for sales orders through a remote HTTP service, and
 * keeps a local record of each send. A caller sets an OnResultListener and calls execute with a
 * command name and its arguments. The inner AsyncTask then runs gerarNFe or cancelarNFeAutorizada
 * off the UI thread and hands back either a result object or the text left in the shared error
 * field. gerarNFe reads the order, company, client, address and products from the local database,
 * builds a pipe-delimited text layout, posts it and stores the reply. It then polls through
 * verificarNfeEnviada until the note is authorised, rejected or the attempts run out. On
 * authorisation the XML is downloaded, written to a temp file and parsed by saveXml into local
 * note, item and NFeDuplicada rows.
 */
package br.com.cyrefen.operacional;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import br.com.cyrefen.bean.Boleto;
import br.com.cyrefen.bean.Cidade;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.Empresa;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.Estado;
import br.com.cyrefen.bean.NFeDuplicada;
import br.com.cyrefen.bean.NFeMail;
import br.com.cyrefen.bean.NFePedido;
import br.com.cyrefen.bean.NFeProduto;
import br.com.cyrefen.bean.NaturezaOp;
import br.com.cyrefen.bean.Ncm;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.Unidade;
import br.com.cyrefen.bean.xml.ReadNFEPedido;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.PersistMapConstant;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.utils.PersistMap;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import static br.com.zenvatec.androidtools.utils.Utils.blankIfIsNull;

public class NFeWs {

    public static final String TAG = "NFeWs";
    /**
     * Every request path below starts with a slash and is appended directly to this base, so a
     * stored replacement must not end with a slash.
     */
    private String URL = "https://api.nfemail.com.br/api";
    /**
     * Message for the listener when a run fails. execute clears it, the steps below overwrite it,
     * and onPostExecute passes it on whenever the run's result is null. Every run of this instance
     * shares it.
     */
    private String error = null;
    /**
     * Command names that execute expects as its first argument; Task compares against them with
     * equals.
     */
    public static final String gerarNFe = "gerarNFe";
    public static final String cancelarNFe = "cancelarNFe";

    /**
     * Optional. Every call on it is guarded by a null check, so a run without a listener works but
     * reports nothing.
     */
    private OnResultListener onResult;
    /**
     * Settings store, read once in the constructor for the service address.
     */
    private PersistMap map;

    /**
     * Company whose CNPJ and API key authenticate every request. It is loaded once in the
     * constructor and can differ from the order's emitting company, which gerarNFe loads
     * separately for the note's own data.
     */
    private Empresa empresa = new Empresa();

    /**
     * The company must be found here before any request is made, because request reads its CNPJ
     * and key on every call.
     */
    public NFeWs(int cdEmpresa) {
        empresa.findEmpresaById(cdEmpresa);
        map = new PersistMap(DataBaseManager.getDb());
        // Endereço do serviço: a configuração nfews.url, se houver.
        URL = map.getValue(PersistMapConstant.NFE_URL, URL);
    }

    /**
     * Set this before execute, because the task reads the listener when it starts and again when
     * it finishes.
     */
    public void setOnResultListener(OnResultListener onResult) {
        this.onResult = onResult;
    }

    /**
     * Arguments are a command name followed by its parameters: gerarNFe with a Pedido and an
     * ArrayList<PedidoProd>, or cancelarNFe with the access key and the reason text. Each call
     * clears the previous error and starts a new AsyncTask.
     */
    public void execute(Object... object) {
        error = null;
        new Task().execute(object);
    }

    /**
     * Downloads a note's XML by its access key. A null result stands both for a non-2xx reply and
     * for any exception caught here, which is only logged; verificarNfeEnviada treats null as a
     * failed download.
     */
    public String getNFeXML(String chaveNfe) throws DCException {
        try {
            return this.request("/ArquivoXML?chave="+chaveNfe, "GET", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Deletes a note on the server by the service's own id. gerarNFe counts only the reply "1" as
     * a successful removal, and null covers both a non-2xx reply and a logged exception.
     */
    public String removerNFeNaoAutorizada(int Id) throws DCException {
        try {
            return this.request("/NotasFiscais?id="+Id, "DELETE", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Always returns null, so through Task the listener receives the error field. That field is
     * null after a 2xx reply, or holds the portal message set in the catch when the request fails
     * or throws. The reason is URL-encoded as UTF-8; the key is appended as given.
     */
    public String cancelarNFeAutorizada(String chave, String motivo) throws DCException {
        try {
            if (this.onResult != null)
                onResult.onEventMsg("Cancelando NF-e...");
            // Sem resposta de sucesso (2xx) a nota não foi cancelada.
            if (this.request("/NFeCanceladas?chave="+chave+"&motivo="+ URLEncoder.encode(motivo,"utf-8"), "POST", null) == null)
                throw new IllegalStateException("NF-e não cancelada: " + chave);
        } catch (Exception e) {
            error = "O serviço reportou um erro que impede que esta NF-e seja cancelada. Para obter mais informações, por favor, acesse o site https://app.nfemail.com.br/ e entre na opção \"Emissão NF-e\" e procure a NF-e com a chave " + chave;
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Refreshes an existing local row for the order from the server and returns the note's access
     * key. The lookup key is the vendor code followed by the order id as text: vendor 12 and order
     * "345" give "12345". With no local row for that key, it returns null without any request. A
     * DCException from request is rethrown; anything else is logged and gives null.
     */
    public String getNFeChave(int cdvendedor, String idpedido) throws DCException {
        try {
            String idxPed = cdvendedor + idpedido;
            NFeMail nf = new NFeMail();
            if(!nf.findByIdxped(idxPed))
                return null;
            String response = this.request("/NotasFiscais?pedido=" + idxPed, "GET", null);
            if(response != null) {
                JSONObject json = new JSONObject(response);
                JSONArray notasfiscais = json.getJSONArray("ListaNotaFiscal");
                String nfe_chave;
                int cod_processo;
                int cod_nfemail;
                int nfe_numero;
                String dsc_processo;
                // Only the first entry of ListaNotaFiscal is used. An empty list, like a null
                // reply, leaves the row untouched and returns null.
                if(notasfiscais.length() != 0) {
                    JSONObject info = notasfiscais.getJSONObject(0);
                    nfe_chave = info.getString("nfe_chave");
                    cod_processo = info.getInt("cod_processo");
                    cod_nfemail = info.getInt("cod_nfemail");
                    nfe_numero = info.getInt("nfe_numero");
                    dsc_processo = info.getString("dsc_processo");

                    nf.setFgcodprocesso(cod_processo);
                    nf.setDscprocesso(dsc_processo);
                    nf.setCdcodnfemail(cod_nfemail);
                    nf.setNrnfenumero(nfe_numero);
                    // verificarNfeEnviada reloads the row right after calling this method and acts
                    // on the status written here. The row is matched by its own id, not by the
                    // order.
                    new EntityManager(DataBaseManager.getDb()).update(NFeMail.TABELA, nf.getAsContentValues(), NFeMail.CDNFEMAIL + "=" + nf.getCdnfemail());

                    return nfe_chave;
                }
            }
        }catch (DCException e){
            throw e;
        }catch (Throwable e){
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Counterpart of getNFeChave for an order with no local row. It asks the server whether a note
     * already exists for the order and, if so, creates the local row and returns the key. If a
     * local row is already present, it returns null without a request.
     */
    public String getNFeChaveCreate(Pedido pedido) throws DCException {
        try {
            String idxPed = pedido.getCdVendedor() + pedido.getIdPedido();
            NFeMail nf = new NFeMail();
            if(nf.findByIdxped(idxPed))
                return null;
            String response = this.request("/NotasFiscais?pedido=" + idxPed, "GET", null);
            if(response != null) {
                JSONObject json = new JSONObject(response);
                JSONArray notasfiscais = json.getJSONArray("ListaNotaFiscal");
                String nfe_chave;
                int cod_processo;
                int cod_nfemail;
                int nfe_numero;
                String dsc_processo;
                if(notasfiscais.length() != 0) {
                    JSONObject info = notasfiscais.getJSONObject(0);
                    nfe_chave = info.getString("nfe_chave");
                    cod_processo = info.getInt("cod_processo");
                    cod_nfemail = info.getInt("cod_nfemail");
                    nfe_numero = info.getInt("nfe_numero");
                    dsc_processo = info.getString("dsc_processo");

                    nf.setCdpedido(pedido.getCdPedido()); //Controle do aplicativo
                    // This placeholder body marks the row as recovered. gerarNFe compares against
                    // the same text to send the order to verification instead of a fresh send.
                    nf.setDsnfebody("Não consta - NFE RECUPERADA"); //Controle do aplicativo
                    nf.setDsresponse(response); //Controle do aplicativo
                    nf.setIdxped(idxPed);
                    nf.setFgcodprocesso(cod_processo);
                    nf.setDscprocesso(dsc_processo);
                    nf.setCdcodnfemail(cod_nfemail);
                    nf.setNrnfenumero(nfe_numero);
                    EntityManager manager = new EntityManager(DataBaseManager.getDb());
                    // The row is updated by order id first and inserted only when no row matched,
                    // so a repeated recovery rewrites the existing row instead of adding another.
                    if(manager.update(NFeMail.TABELA, nf.getAsContentValues(), NFeMail.CDPEDIDO + "=" + pedido.getCdPedido()) <= 0)
                        manager.insert(NFeMail.TABELA, nf.getAsContentValues());

                    return nfe_chave;
                }
            }
        }catch (DCException e){
            throw e;
        }catch (Throwable e){
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Sends one HTTP call to the base URL plus the path and returns the body of a 200, 201 or 202
     * reply. Any other status returns null, and 401 raises a DCException. Exceptions inside are
     * logged and reported as a DCException with a connectivity message. The headers are set before
     * any body is written, because they cannot change once the output stream is opened.
     */
    private String request(String url, String requestMethod, String body) throws DCException {
        HttpURLConnection conn = null;
        DataOutputStream out = null;
        OutputStream os = null;
        try {
            URL url_ = new URL(this.URL + url);
            conn = (HttpURLConnection) url_.openConnection();

            // The Basic credentials are the company's CNPJ with every non-digit removed, a colon
            // and its API key, Base64-encoded. Base64.DEFAULT inserts line breaks, so they are
            // stripped to keep the header on one line.
            conn.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(String.format("%s:%s", empresa.getIdcnpj().replaceAll("\\D+",""), empresa.getChaveApiNfemail()).getBytes(), Base64.DEFAULT).replace("\n", ""));
            conn.setRequestMethod(requestMethod);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Both limits are in milliseconds, so a silent server fails the call after 15 seconds
            // of connecting or of waiting for data.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            byte[] outputInBytes = null;
            // A null body, as in every GET and DELETE here, sends no output and leaves the
            // connection without output enabled.
            if(body != null) {
                outputInBytes = body.getBytes(StandardCharsets.UTF_8);
                // Content-Length is the UTF-8 byte count, not the character count, so accented
                // text in the layout is sized correctly: "ç" counts as two bytes.
                conn.setRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
                conn.setDoOutput(true);
                os = conn.getOutputStream();
                out = new DataOutputStream(os);
                out.write(outputInBytes);
                out.flush();
            }

            String response = null;

            // The body is read only for these three codes. For any other status no stream is read
            // and response stays null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_CREATED || conn.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED)
                response = Utils.readStream(conn.getInputStream());
            if(conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
                throw new DCException("Falha com a autenticação. Por favor, reveja as configurações entrando com usuário \"master\" > Aba \"OUTROS\" > \"Configuração\" > \"NF-e\".");

            if(out != null)
                out.close();
            if(os != null)
                os.close();

            return response;
        }catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            throw new DCException("Uma falha ocorreu ao tentar acessar o portal da NF-e. Por favor, verifique se você tem acesso a internet");
        } finally {
            try {
                if(out != null)
                    out.close();
                if(os != null)
                    os.close();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // The connection is dropped after every call, whether it succeeded or not.
            if(conn != null)
                conn.disconnect();
        }
    }

    // Reduz a natureza mascarada (ex.: 5.101-000) aos quatro dígitos do CFOP
    private String extractCFOP(String cfop) {
        // Only values longer than eight characters are reduced, so a bare code such as "5101"
        // passes through unchanged and null becomes an empty field.
        if(cfop != null && cfop.length() > 8)
            cfop = Utils.removerMascara(cfop).substring(0,4);
        return cfop == null ? "" : cfop;
    }

    /**
     * Builds and sends the note for one order. It returns a non-null value only when the order
     * already has a stored NFePedido; in every other case it returns null and leaves the outcome
     * in error, which is null after a successful verification. A DCException keeps its own message
     * for the listener, and any other throwable becomes the generic message.
     */
    private NFePedido gerarNFe(Pedido pedido, ArrayList<PedidoProd> pedidoProds) {
        try {
            NFeMail nf = new NFeMail();

            // The loop runs at most twice. A first pass with no local row tries to recover a note
            // from the server; if one is found, the row now exists and the second pass checks it
            // like any earlier send.
            boolean execute = true;
            while (execute) {
                execute = false;
                if (nf.findByCdpedido(pedido.getCdPedido())) {
                    if (Utils.checkContentValues(nf.getAsContentValues(), NFeMail.FGCODPROCESSO)) {
                        // 100 is the authorised status (see getDsprocessNfe). If the XML is
                        // already stored locally the order stops here; otherwise the flow
                        // continues to the check below, so verification can download it.
                        if (nf.getFgcodprocesso() == 100) {
                            NFePedido nfe = new NFePedido();
                            if (nfe.findNFeByCdpedido(pedido.getCdPedido())) {
                                error = "Esta Nota já foi autorizada";
                                return null;
                            }
                            if(this.onResult != null) {
                                onResult.onEventMsg("NF-e já autorizada, baixando NF-e...");
                                Thread.sleep(3000);
                            }
                        } else if (nf.getFgcodprocesso() == 101) {
                            error = "Esta Nota foi cancelada";
                            return null;
                        }
                    }
                    // A stored reply of "1" means an earlier send was accepted, and so does a note
                    // recovered from the server. If verification does not finish the job, the
                    // unauthorised note is deleted on the server before it is resent.
                    if ((nf.getDsresponse() != null && "1".equals(nf.getDsresponse().trim()))
                            || "Não consta - NFE RECUPERADA".equals(nf.getDsnfebody())) {
                        // A successful verification has already saved the XML and cleared error,
                        // so the run ends. A failed one leaves its message, which is cleared later
                        // if the resend goes ahead.
                        if(verificarNfeEnviada(pedido))
                            return null;
                        if(this.onResult != null)
                            onResult.onEventMsg("Tentando novamente... ");
                        // Deletion is tried only when the row holds the service's id for the note.
                        // A reply other than "1" stops the order, keeping any message set earlier
                        // and otherwise using its own.
                        if (Utils.checkContentValues(nf.getAsContentValues(), NFeMail.CDCODNFEMAIL) && !"1".equals(this.removerNFeNaoAutorizada(nf.getCdcodnfemail()))) {
                            if (this.error == null || "".equals(this.error.trim())) {
                                error = "Não foi possível excluir a Nota Fiscal";
                            }
                            return null;
                        }
                    }
                } else {
                    // A recovered key means a local row was just created, so the loop repeats to
                    // apply the checks above to it.
                    String nfeChaveCreate = this.getNFeChaveCreate(pedido);
                    if(nfeChaveCreate != null)
                        execute = true;
                }
            }
            // Messages left by the checks above, such as a failed verification before a resend,
            // are cleared so that only problems from here on reach the listener.
            this.error = null;

            NFePedido nfePed = new NFePedido();

            // This is the one non-null return, and the listener's result receives the NFePedido
            // object itself.
            if (nfePed.findNFeByCdpedido(pedido.getCdPedido())) {
                return nfePed;
            }

            Empresa empEmitente = new Empresa();
            if (!empEmitente.findEmpresaById(pedido.getCdEmpresa())) {
                this.error = "Falha ao obter a empresa emitente";
                return null;
            }

            Estado estadoEmitente = new Estado();
            // checkContentValues guards against a missing column before the getter is read. A
            // missing or unknown state ends the run with its own message, and each lookup below
            // follows the same pattern.
            if(!Utils.checkContentValues(empEmitente.getAsContentValues(), "CDESTADO") || !estadoEmitente.findById(empEmitente.getCdestado())) {
                this.error = "Falha ao obter a UF do emitente";
                return null;
            }

            Cidade cidadeEmitente = new Cidade();
            if(!Utils.checkContentValues(empEmitente.getAsContentValues(), "CDCIDADE") || !cidadeEmitente.findById(empEmitente.getCdcidade())) {
                this.error = "Falha ao obter a cidade do emitente";
                return null;
            }

            Cliente cliente = new Cliente();
            if(!cliente.findById(pedido.getCdCliente())) {
                this.error = "Falha ao obter o cliente";
                return null;
            }

            Endereco endereco = new Endereco();
            if(!endereco.findById(pedido.getCdEndereco())) {
                this.error = "Falha ao obter o endereço do cliente";
                return null;
            }

            Cidade cidade = new Cidade();
            if(!cidade.findById(endereco.getCdcidade())) {
                this.error = "Falha ao obter a cidade do cliente";
                return null;
            }

            Estado estadoCliente = new Estado();
            if(!estadoCliente.findById(endereco.getCdestado())) {
                this.error = "Falha ao obter a UF do cliente";
                return null;
            }

            // Escolher a natureza de operação
            TipoPedido tipoPedido = new TipoPedido();
            boolean findTipoPedido = tipoPedido.findById(pedido.getCdTipoPedido());
            NaturezaOp natureza = new NaturezaOp();
            // A client in SC uses the order type's internal CFOP, and a client in any other state
            // uses its external CFOP. When the type lacks one, 5.101-000 or 6.101-000 is used. A
            // short code is padded, so "5.102" becomes "5.102-000"; a code longer than five
            // characters is looked up as given.
            if("SC".equalsIgnoreCase(estadoCliente.getId())) {
                if(findTipoPedido && Utils.checkContentValues(tipoPedido.getAsContentValues(), TipoPedido.IDCFOPINTERNA) && tipoPedido.getIdcfopinterna() != null && !"".equals(tipoPedido.getIdcfopinterna())) {
                    String idnatureza;
                    if(tipoPedido.getIdcfopinterna().length() > 5)
                        idnatureza = tipoPedido.getIdcfopinterna();
                    else
                        idnatureza = tipoPedido.getIdcfopinterna() + "-000";
                    if(!natureza.findByIdnatureza(idnatureza)) {
                        error = "Natureza de operação " + idnatureza + " não foi encontrada. Verifique se esta natureza esta sendo exportada pelo integrador.";
                        return null;
                    }
                } else {
                    if(!natureza.findByIdnatureza("5.101-000")) {
                        error = "Natureza de operação 5.101-000 [Venda de mercadoria / ST] não foi encontrada. Verifique se esta natureza esta sendo exportada pelo integrador.";
                        return null;
                    }
                }
            } else {
                if(findTipoPedido && Utils.checkContentValues(tipoPedido.getAsContentValues(), TipoPedido.IDCFOPEXTERNA) && tipoPedido.getIdcfopexterna() != null && !"".equals(tipoPedido.getIdcfopexterna())) {
                    String idnatureza;
                    if(tipoPedido.getIdcfopexterna().length() > 5)
                        idnatureza = tipoPedido.getIdcfopexterna();
                    else
                        idnatureza = tipoPedido.getIdcfopexterna() + "-000";
                    if(!natureza.findByIdnatureza(idnatureza)) {
                        error = "Natureza de operação " + idnatureza + " não foi encontrada. Verifique se esta natureza esta sendo exportada pelo integrador.";
                        return null;
                    }
                } else {
                    if(!natureza.findByIdnatureza("6.101-000")) {
                        error = "Natureza de operação 6.101-000 [Venda de produção do estabelecimento] não foi encontrada. Verifique se esta natureza esta sendo exportada pelo integrador.";
                        return null;
                    }
                }
            }

            new Boleto();

            // O vendedor do pedido, com o qual a nota é procurada depois (getNFeChave).
            String codVendedorLogado = String.valueOf(pedido.getCdVendedor());
            // Padded to five characters with "0" by fixString. verificarNfeEnviada uses the same
            // padding to name the XML file, so the Z04 reference below and the saved file agree.
            String codVendedor = Utils.fixString(codVendedorLogado, false, "0", 5);
            String cliIE = Utils.removerMascara(blankIfIsNull(cliente.getIdinscest()));

            String cOrgao = blankIfIsNull(estadoEmitente.getIdibge());
            // The order type "BN" changes three things: the operation text here, the item CFOP and
            // the paid amount below.
            boolean checkContentValues = Utils.checkContentValues(tipoPedido.getAsContentValues(), TipoPedido.IDTIPO);
            String nfe_naturezaOperacao;
            if(checkContentValues && tipoPedido.getIdtipo().equals("BN"))
                nfe_naturezaOperacao = "REMESSA EM BONIFICAÇÃO";
            else
                nfe_naturezaOperacao = "VENDA DA PROCUCAO DO ESTABELECIMENTO";
            String serie = empEmitente.getSerie().toString();

            String cnf;
            // cnf takes the number stored on the local row when there is one, so a resend after a
            // recovery reuses it; otherwise the field is left empty.
            if (!Utils.checkContentValues(nf.getAsContentValues(), NFeMail.NRNFENUMERO))
                cnf = "";
            else
                cnf = UtilsValues.getStringValue(Integer.valueOf(nf.getNrnfenumero()), "");
            // The current time is formatted and a fixed -03:00 offset is appended, whatever the
            // device's time zone. The same value fills both date fields of the B record.
            String dhEmi = UtilsValues.dateToString(Long.valueOf(System.currentTimeMillis()), "yyyy-MM-dd'T'HH:mm:ss") + "-03:00";

            String cMunEmi = blankIfIsNull(cidadeEmitente.getIdIbge());
            String tpAmb = empEmitente.getTipoAmbiente().toString();
            String indIEDest;
            // An IE of "ISENTO" in any case, or a blank one, gives "1"; any other IE gives "0".
            if(!"ISENTO".equalsIgnoreCase(cliIE)) {
                if(!"".equals(cliIE.trim()))
                    indIEDest = "0";
                else
                    indIEDest = "1";
            } else
                indIEDest = "1";

            // Dados do empEmitente
            String xNomeEmit = blankIfIsNull(empEmitente.getNmrazao());
            String xFantEmit = blankIfIsNull(empEmitente.getIdfantasia());
            String ieEmit = Utils.removerMascara(blankIfIsNull(empEmitente.getIdinscest()));
            String iMEmitCnae = Utils.removerMascara(blankIfIsNull(empEmitente.getIdcnae()));
            // Only FGSIMPLES 1 gives "1"; 2 and 3 both give "3".
            String cRTEmit = empEmitente.getFgsimples() == 1 ? "1" : "3";
            String empCnpj = Utils.removerMascara(blankIfIsNull(empEmitente.getIdcnpj()));

            String logradouroEmitente = blankIfIsNull(empEmitente.getNmendereco());

            String numeroEmitente = blankIfIsNull(UtilsValues.getStringValue(Integer.valueOf(empEmitente.getNrnumero())));

            String complementoEmitente = blankIfIsNull(empEmitente.getNmcomplemento());
            String nmbairro = blankIfIsNull(empEmitente.getNmbairro());

            String cidadeEmitenteCodigo = blankIfIsNull(cidadeEmitente.getIdIbge());
            String munEmitenteNota = blankIfIsNull(cidadeEmitente.getNome());

            String ufEmitenteNota = blankIfIsNull(estadoEmitente.getId());
            String cidadeEmitenteCEP = Utils.removerMascara(blankIfIsNull(empEmitente.getIdcep()));
            String foneEmitente = checkTelefone(empEmitente.getIdfone());

            // Dados do Destinatário
            String xNomeDest = blankIfIsNull(cliente.getNmrazao());

            // Indicador da IE do destinatário: 1 contribuinte, 2 isento, 9 não contribuinte
            String indIEDestCodigo;
            String ufDest = estadoCliente.getId();
            if (cliente.getTppessoa() == 2 && ("".equals(cliIE) || "ISENTO".equalsIgnoreCase(cliIE))) {
                if ("AM".equalsIgnoreCase(ufDest)
                        || "BA".equalsIgnoreCase(ufDest)
                        || "CE".equalsIgnoreCase(ufDest)
                        || "GO".equalsIgnoreCase(ufDest)
                        || "MG".equalsIgnoreCase(ufDest)
                        || "MS".equalsIgnoreCase(ufDest)
                        || "MT".equalsIgnoreCase(ufDest)
                        || "PE".equalsIgnoreCase(ufDest)
                        || "RN".equalsIgnoreCase(ufDest)
                        || "SE".equalsIgnoreCase(ufDest)
                        || "SP".equalsIgnoreCase(ufDest)
                        || "PB".equalsIgnoreCase(ufDest))
                    indIEDestCodigo = "9";
                else
                    indIEDestCodigo = "2";
            } else if (cliente.getTppessoa() == 1) {
                indIEDestCodigo = "9";
                // Clearing the IE keeps it out of the E record for these clients, whatever was
                // registered.
                cliIE = "";
            } else
                indIEDestCodigo = "1";

            // Apenas o primeiro e-mail cadastrado, separado por ";" ou ","
            String emaildest = blankIfIsNull(endereco.getNmmail());
            String[] emails = emaildest.split(";");
            if (emails.length == 1)
                emails = emaildest.split(",");
            String emailDest = emails[0];

            String idcpfcnpj = Utils.removerMascara(blankIfIsNull(cliente.getIdcpfcnpj()));
            // A tppessoa of 2 sends the document under E02; any other value sends it under E03.
            String tagDocDest = cliente.getTppessoa() == 2 ? "E02" : "E03";

            String xLgrCli = blankIfIsNull(endereco.getNmendereco());

            String nroCli = UtilsValues.getStringValue(Integer.valueOf(endereco.getNrnumero()), "");

            String xCplCli = blankIfIsNull(endereco.getNmcomplemento());
            String xBairroCli = blankIfIsNull(endereco.getBairro());
            String cMunCli = blankIfIsNull(cidade.getIdIbge());
            String xMunCli = blankIfIsNull(cidade.getNome());
            String ufCli = blankIfIsNull(estadoCliente.getId());
            String cepDest = Utils.removerMascara(blankIfIsNull(endereco.getIdcep()));
            String checkTelefone1 = checkTelefone(cliente.getIdfone());

            // Ajusta o campo DDD + FONE do destinatário para não enviar um valor quebrando a nota
            String destHumanOrBlank;
            // checkTelefone has already blanked numbers under six characters, so this test gives
            // the same result as that rule.
            if(checkTelefone1.length() < 6)
                destHumanOrBlank = "";
            else
                destHumanOrBlank = checkTelefone1;

            // These checks run after every value is collected and before anything is sent. The
            // first blank required field stops the order with a message that names the missing
            // data.
            if("".equals(empCnpj.trim())) {
                this.error = "Empresa emitente não possui um CNPJ cadastrado. Por favor, verifique o cadastro no sistema e se o mesmo esta sendo corretamente exportado pelo integrador";
                return null;
            }
            if("".equals(cOrgao.trim())) {
                this.error = "Falta o código do IBGE do estado de " + estadoEmitente.getNome();
                return null;
            }
            if("".equals(cMunEmi.trim())) {
                this.error = "Falta o código do IBGE da cidade " + cidadeEmitente.getNome();
                return null;
            }
            if("".equals(logradouroEmitente.trim())
                    || "".equals(nmbairro.trim())
                    || "".equals(cidadeEmitenteCodigo.trim())
                    || "".equals(munEmitenteNota.trim())
                    || "".equals(ufEmitenteNota.trim())
                    || "".equals(cidadeEmitenteCEP.trim())) {
                this.error = "Empresa emitente não possui endereço ou falta algum campo obrigatório";
                return null;
            }
            if("".equals(xLgrCli.trim())
                    || "".equals(xBairroCli.trim())
                    || "".equals(cMunCli.trim())
                    || "".equals(xMunCli.trim())
                    || "".equals(ufCli.trim())
                    || "".equals(cepDest.trim())) {
                this.error = "Cliente não possui endereço ou falta algum campo obrigatório. Por favor, verifique se todos os campos estão devidamente preenchidos";
                return null;
            }

            // A pipe-delimited layout with one record per line and fixed field positions, so an
            // empty value must still keep its pipes. Values are inserted as they are, so a pipe or
            // line break inside a name would shift the fields.
            String cabecalho = "=NOTAFISCAL|\nA|4.00||\nB|" + cOrgao + "||" + nfe_naturezaOperacao + "|55|" + serie + "|" + cnf
                    + "|" + dhEmi + "|" + dhEmi + "|1|1|" + cMunEmi + "|1|1||" + tpAmb + "|1|" + indIEDest + "|0|3|4.00_b012|||\n"
                    + "C|" + xNomeEmit + "|" + xFantEmit + "|" + ieEmit + "|||" + iMEmitCnae + "|" + cRTEmit + "|\n"
                    + "C02|" + empCnpj + "|\n"
                    + "C05|" + logradouroEmitente + "|" + numeroEmitente + "|" + complementoEmitente + "|" + nmbairro + "|"
                    + cidadeEmitenteCodigo + "|" + munEmitenteNota + "|" + ufEmitenteNota + "|" + cidadeEmitenteCEP + "|1058|Brasil|" + foneEmitente + "|\n"
                    + "E|" + xNomeDest + "|" + indIEDestCodigo + "|" + cliIE + "|||" + emailDest + "|\n"
                    + tagDocDest + "|" + idcpfcnpj + "|\n"
                    + "E05|" + xLgrCli + "|" + nroCli + "|" + xCplCli + "|" + xBairroCli + "|" + cMunCli + "|" + xMunCli + "|"
                    + ufCli + "|" + cepDest + "|1058|Brasil|" + destHumanOrBlank + "|\n";

            StringBuilder txtItens = new StringBuilder();

            BigDecimal pcRateio;
            if (pedido.getMnFrete() > 0) {
                Double valueOf = pedido.getMnFrete();
                int qtdProduto = pedidoProds.size();
                Double aDouble = valueOf / qtdProduto;
                pcRateio = new BigDecimal(aDouble).setScale(2, RoundingMode.UP);
            } else
                pcRateio = BigDecimal.ZERO;

            // Running totals for the W02 record, each added to once per item in the loop.
            BigDecimal vBcIcms = BigDecimal.ZERO;
            BigDecimal vIcms = BigDecimal.ZERO;
            BigDecimal vProdItens = BigDecimal.ZERO;
            BigDecimal vDescItens = BigDecimal.ZERO;
            BigDecimal vIPI = BigDecimal.ZERO;
            BigDecimal vPIS = BigDecimal.ZERO;
            BigDecimal vCOFINS = BigDecimal.ZERO;
            BigDecimal vTotTrib = BigDecimal.ZERO;

            String id_pedido = codVendedorLogado + UtilsValues.getStringValue(pedido.getIdPedido(), "");
            int fgsimples = empEmitente.getFgsimples();

            // The order's discount, bonus, invoice discount and freight are fixed to cents once,
            // so the per-item shares below are split from exact two-decimal amounts.
            BigDecimal vDescTotalRateio = new BigDecimal(pedido.calcularDesconto()).setScale(2, RoundingMode.HALF_UP);
            BigDecimal vBonificacaoTotal = new BigDecimal(pedido.getBonificacao()).setScale(2, RoundingMode.HALF_UP);
            BigDecimal desconto_fatura = new BigDecimal(pedido.calcularDescontoFatura()).setScale(2, RoundingMode.HALF_UP);
            BigDecimal mnFrete = new BigDecimal(pedido.getMnFrete()).setScale(2, RoundingMode.HALF_UP);
            BigDecimal vProdTotal = BigDecimal.ZERO;
            BigDecimal vRateioDesconto = BigDecimal.ZERO;
            BigDecimal rateioVFrete = BigDecimal.ZERO;

            // Total do total de todos os produtos
            for (PedidoProd prodUp : pedidoProds) {
                // Each item is rounded before it is summed, so vProd and the item shares use the
                // same cents as each item line.
                vProdTotal = vProdTotal.add(new BigDecimal(prodUp.getMntotalprod()).setScale(2, RoundingMode.HALF_UP));
            }

            int nItem = 1;
            // O número do pedido (xPed) vai apenas no primeiro item
            String xPed = id_pedido;
            // Only the final index takes the remainder of the discount and freight, so the item
            // shares add up exactly to the order totals.
            boolean isUltimoItem = false;

            for (int i = 0; i < pedidoProds.size(); i++) {
                if (i == pedidoProds.size() - 1)
                    isUltimoItem = true;

                PedidoProd prod = pedidoProds.get(i);

                Produto produto = new Produto();
                // A missing product, NCM or unit stops the whole order and names the item number.
                // Nothing has been sent at this point.
                if (!produto.findById(prod.getCdproduto())) {
                    error = "Produto do item " + prod.getNritem() + " não foi encontrado.";
                    return null;
                }

                Ncm ncm = new Ncm();
                if(!ncm.findById(produto.getCdncm())) {
                    error = "Ncm do produto do item " + prod.getNritem() + " não foi encontrado.";
                    return null;
                }

                Unidade unidade = new Unidade();
                if(!unidade.findById(produto.getCdunidade())) {
                    error = "Unidade do produto do item " + prod.getNritem() + " não foi encontrado.";
                    return null;
                }

                BigDecimal vDescontoItem;
                BigDecimal mnFreteItem;

                // O último item recebe o restante do rateio para fechar os totais
                if(isUltimoItem) {
                    // For example, a discount of 3.00 over items of 20.00 and 5.50 gives the first
                    // item 2.35, and this item gets the remaining 0.65.
                    vDescontoItem = vDescTotalRateio.subtract(vRateioDesconto);
                    mnFreteItem = mnFrete.subtract(rateioVFrete);
                } else {
                    // The item's share of the products total, to 10 decimals, and its part in
                    // cents. For example, a freight of 10.00 over items of 20.00 and 5.50 gives the
                    // first item 7.84, and the last item takes the remaining 2.16. If every item
                    // totals zero, this division throws and the order ends with the generic failure
                    // message.
                    BigDecimal itemPorc = new BigDecimal(prod.getMntotalprod()).divide(vProdTotal, 10, RoundingMode.HALF_UP);
                    vDescontoItem = vDescTotalRateio.multiply(itemPorc).setScale(2, RoundingMode.HALF_UP);
                    mnFreteItem = mnFrete.multiply(itemPorc).setScale(2, RoundingMode.HALF_UP);
                    rateioVFrete = rateioVFrete.add(mnFreteItem);
                    vRateioDesconto = vRateioDesconto.add(vDescontoItem);
                }

                String nItemCodigo = UtilsValues.getStringValue(Integer.valueOf(nItem));
                String infNFcProdCprod = blankIfIsNull(produto.getId());
                String infNFcProdCean;
                if(produto.getNmbarcode() != null && !"".equals(produto.getNmbarcode().trim()))
                    infNFcProdCean = produto.getNmbarcode();
                else
                    infNFcProdCean = "";
                String infNFcProdXprod = blankIfIsNull(produto.getNome());
                String infNFcProdNcm = blankIfIsNull(ncm.getIdncm());
                // The CFOP comes from the chosen operation nature, cut to four digits by
                // extractCFOP. For the "BN" order type, the next statement overrides it with a
                // fixed code.
                String infNFcProdCfop = extractCFOP(natureza.getIdnatureza());

                if (Utils.checkContentValues(tipoPedido.getAsContentValues(), TipoPedido.IDTIPO) && tipoPedido.getIdtipo().equals("BN"))
                    infNFcProdCfop = "5910";

                String infNFcProdUCom = blankIfIsNull(unidade.getId());
                String infNFcProdQCom = UtilsValues.getStringValue(Double.valueOf(prod.getQtvenda()), "");
                String infNFcProdVUnCom = UtilsValues.getStringValue(Double.valueOf(prod.getMnunitvenda()), "");
                double mntotalprod = prod.getMntotalprod();
                String infNFcProdVProd = UtilsValues.getStringValue(Double.valueOf(mntotalprod), "0");
                String infNFvAdUnProd = blankIfIsNull(unidade.getId());
                String infNFvFrete = mnFreteItem.setScale(2,RoundingMode.HALF_UP).toString();
                String infNFvDesc = vDescontoItem.setScale(2,RoundingMode.HALF_UP).toString();
                String infNFacressoriais = UtilsValues.getStringValue(Double.valueOf(prod.getMndesconto()));
                String indtot = prod.getMntotalprod() == 0d ? "0" : "1";
                String nritem_ = UtilsValues.getStringValue(Integer.valueOf(prod.getNritem()));
                String basecalculoICMS = UtilsValues.getStringValue(Double.valueOf(prod.getMntotalprod()), "0");
                String basecalculoPIS = UtilsValues.getStringValue(Double.valueOf(prod.getMntotalprod()), "0");

                String aliquotaPIS;
                String aliquotaCOFINS;
                String aliquotaICMS;
                // FGSIMPLES 3 and 2 carry fixed PIS, COFINS and ICMS rates. Value 1 carries zeros
                // and uses the simplified ICMS records below, and any other value stops the order.
                // For example, rate set 3 on an item of 100.00 gives ICMS 12.00, PIS 1.65 and
                // COFINS 7.60.
                if (fgsimples == 3) {
                    aliquotaPIS = "1.65";
                    aliquotaCOFINS = "7.60";
                    aliquotaICMS = "12";
                } else if (fgsimples == 2) {
                    aliquotaPIS = "0.65";
                    aliquotaCOFINS = "3.00";
                    aliquotaICMS = "12";
                } else if (fgsimples == 1) {
                    aliquotaPIS = "0.00";
                    aliquotaCOFINS = "0.00";
                    aliquotaICMS = "0.00";
                } else {
                    this.error = String.format("campo FGSIMPLES = \"%s\", vinculado à empresa \"%s\", inválido", fgsimples, empEmitente.getIdfantasia());
                    return null;
                }

                // Dividing by 100 always gives a finite decimal, so this divide without a scale
                // never throws; the result is then rounded half-even to cents.
                BigDecimal valorICMS = new BigDecimal(prod.getMntotalprod())
                        .multiply(new BigDecimal(aliquotaICMS))
                        .divide(new BigDecimal(100))
                        .setScale(2, RoundingMode.HALF_EVEN);
                String priceICMS = valorICMS.toString();

                BigDecimal valorPIS = new BigDecimal(prod.getMntotalprod())
                        .multiply(new BigDecimal(aliquotaPIS))
                        .divide(new BigDecimal(100))
                        .setScale(2, RoundingMode.HALF_EVEN);
                String priceP = valorPIS.toString();

                String pis;
                // Under FGSIMPLES 1, PIS and COFINS go out as fixed short records with no base,
                // rate or value.
                if (fgsimples == 1)
                    pis = "Q04|08|\n";
                else
                    pis = "Q02|01|" + basecalculoPIS + "|" + aliquotaPIS + "|" + priceP + "|\n";

                String basecalculoCOFINS = UtilsValues.getStringValue(Double.valueOf(prod.getMntotalprod()), "0");
                BigDecimal valorCOFINS = new BigDecimal(prod.getMntotalprod())
                        .multiply(new BigDecimal(aliquotaCOFINS))
                        .divide(new BigDecimal(100))
                        .setScale(2, RoundingMode.HALF_EVEN);
                String priceCOFINS = valorCOFINS.toString();

                String cofins;
                if (fgsimples == 1)
                    cofins = "S04|08|\n";
                else
                    cofins = "S02|01|" + basecalculoCOFINS + "|" + aliquotaCOFINS + "|" + priceCOFINS + "|\n";

                // Valor aproximado dos tributos (IBPT)
                BigDecimal calculoAliquota = new BigDecimal(prod.getMntotalprod())
                        .multiply(new BigDecimal(16.2))
                        .divide(new BigDecimal(100))
                        .setScale(2, RoundingMode.HALF_EVEN);
                // An item of 100.00 gives 16.20 here. The same 16.2 percent is printed in the Z
                // record text, so both must change together.
                String vTotTrib_14 = calculoAliquota.toString();

                String infNFi13;
                if (fgsimples == 1) {
                    // The rate comes from the company. For example, 4.00 on an item of 250.00
                    // gives 10.00.
                    BigDecimal pcSimples = new BigDecimal(empEmitente.getPCSimples()).setScale(2, RoundingMode.HALF_EVEN);
                    BigDecimal valorSimples = pcSimples.multiply(new BigDecimal(prod.getMntotalprod()))
                            .divide(new BigDecimal(100))
                            .setScale(2, RoundingMode.HALF_EVEN);

                    // A null, empty or exactly "ISENTO" IE gives N10d with 102. Any other
                    // registered IE gives N10c with the company's rate and the computed value.
                    if (cliente.getIdinscest() != null && (cliente.getIdinscest().equals("ISENTO") || cliente.getIdinscest().equals("")) || cliente.getIdinscest() == null) {
                        infNFi13 = String.format("N10d|%s|102|\n", "0");
                    } else {
                        infNFi13 = String.format("N10c|%s|101|%s|%s|\n", "0", pcSimples.toString(), valorSimples.toString());
                    }
                } else {
                    infNFi13 = "N02|0|00|3|" + basecalculoICMS + "|" + aliquotaICMS + "|" + priceICMS + "|0|0|\n";
                }

                // Item records follow the header in this fixed order. nItem counts items from 1 in
                // list order, while nritem_ repeats the order's own item number.
                String item = "H|" + nItemCodigo + "||\n"
                        + "I|" + infNFcProdCprod + "|" + infNFcProdCean + "|" + infNFcProdXprod + "|" + infNFcProdNcm + "|||"
                        + infNFcProdCfop + "|" + infNFcProdUCom + "|" + infNFcProdQCom + "|" + infNFcProdVUnCom + "|"
                        + infNFcProdVProd + "|" + infNFcProdCean + "|" + infNFvAdUnProd + "|" + infNFcProdQCom + "|"
                        + infNFcProdVUnCom + "|" + infNFvFrete + "||" + infNFvDesc + "||" + indtot + "|" + xPed + "|"
                        + nritem_ + "||\n"
                        + "M|" + vTotTrib_14 + "|\n"
                        + "N|\n" + infNFi13
                        + "Q|\n" + pis
                        + "S|\n" + cofins;

                // Each item's figures feed the W02 totals. Discount and IPI come from the item's
                // stored columns and are read as "0" when absent.
                vBcIcms = vBcIcms.add(new BigDecimal(prod.getMntotalprod()).setScale(2, RoundingMode.HALF_EVEN));
                vIcms = vIcms.add(valorICMS);
                vProdItens = vProdItens.add(new BigDecimal(infNFcProdVProd));
                vDescItens = vDescItens.add(new BigDecimal(Utils.getValueFromContentValueAsString(PedidoProd.MNDESCONTO, prod.getAsContentValues(), "0")).setScale(2, RoundingMode.HALF_EVEN));
                vIPI = vIPI.add(new BigDecimal(Utils.getValueFromContentValueAsString(PedidoProd.MNIPITOTAL, prod.getAsContentValues(), "0")).setScale(2, RoundingMode.HALF_EVEN));
                vPIS = vPIS.add(valorPIS);
                vCOFINS = vCOFINS.add(valorCOFINS);
                vTotTrib = vTotTrib.add(calculoAliquota);

                txtItens.append(item);
                nItem++;
                xPed = "";
            }

            txtItens.append("W|\n");

            // Companies with FGSIMPLES 1 report an ICMS base of "0", matching the zero rate on
            // each of their items.
            String vBC = fgsimples == 1 ? "0" : vBcIcms.toString();
            String vProd = vProdTotal.setScale(2, RoundingMode.HALF_UP).toString();
            String vFrete = mnFrete.setScale(2, RoundingMode.HALF_UP).toString();
            String vDesc = vDescTotalRateio.setScale(2, RoundingMode.HALF_UP).toString();
            // For example, products of 25.50, a discount of 3.00 and freight of 10.00 give a vNF
            // of 32.50. An invoice discount of 1.50 then leaves a vLiq of 31.00.
            BigDecimal total_nota = vProdTotal.subtract(vDescTotalRateio).add(mnFrete).setScale(2, RoundingMode.HALF_UP);
            String vNF = total_nota.toString();
            // A freight type of 1 gives "0"; any other value gives "1".
            String modFrete = pedido.getFgTipoFrete() == 1 ? "0" : "1";
            String valueOf6 = UtilsValues.getStringValue(pedido.getIdPedido(), "");
            String format1 = desconto_fatura.toString();
            String vLiq = total_nota.subtract(desconto_fatura).toString();

            String vPag;
            if (Utils.checkContentValues(tipoPedido.getAsContentValues(), TipoPedido.IDTIPO) && tipoPedido.getIdtipo().equals("BN"))
                vPag = "0";
            else
                vPag = vLiq;

            // The Z04 Pedido entry repeats the padded vendor code and order id that
            // verificarNfeEnviada uses for the XML file name.
            String str = "W02|" + vBC + "|" + vIcms.toString() + "|0|0|0|0|0|0|" + vProd + "|" + vFrete + "|0|" + vDesc
                    + "|0|" + vIPI.toString() + "|0|" + vPIS.toString() + "|" + vCOFINS.toString() + "|0|" + vNF + "|"
                    + vTotTrib.toString() + "|\n"
                    + "W04c|0.00|\n" + "W04e|0.00|\n" + "W04g|0.00|\n"
                    + "X|" + modFrete + "|\n"
                    + "Y|\n"
                    + "Y02|" + valueOf6 + "|" + vNF + "|" + format1 + "|" + vLiq + "|\n"
                    + "YA|0|\n"
                    + "YA01a|1|15|" + vPag + "|\n"
                    + "Z|Val Aprox Tributos: R$ " + vTotTrib.toString() + " (" + 16.2 + "%) Fonte: IBPT||\n"
                    + "Z04|Pedido|" + codVendedor + "-" + valueOf6 + ".xml|\n"
                    + "Z04|Bonificacao|" + vBonificacaoTotal.toString() + "|\n";

            // Every "&" is removed from the whole text before it is sent, and the stored body is
            // this same cleaned text.
            String conteudoTxt = (cabecalho + txtItens.toString() + str).replaceAll("&", "");

            // A DCException here ends in the catch below, and its message reaches the listener.
            String conteudoTxtReturn = this.request("/ArquivoTXT", "POST", conteudoTxt);

            NFeMail nfEnviada = new NFeMail();
            nfEnviada.setCdpedido(pedido.getCdPedido()); //Controle do aplicativo
            nfEnviada.setDsnfebody(conteudoTxt); //Controle do aplicativo
            nfEnviada.setIdxped(id_pedido);
            nfEnviada.setDsresponse(conteudoTxtReturn);
            nfEnviada.getUserUpdate();
            EntityManager manager = new EntityManager(DataBaseManager.getDb());

            // The reply is stored before it is checked, so a later run finds "1" on this row and
            // verifies the note instead of sending a duplicate.
            if(manager.update(NFeMail.TABELA, nfEnviada.getAsContentValues(), NFeMail.CDPEDIDO + "=" + pedido.getCdPedido()) <= 0)
                manager.insert(NFeMail.TABELA, nfEnviada.getAsContentValues());

            // Only a trimmed reply of exactly "1" counts as accepted. A null reply, from a non-2xx
            // status, also ends here with the import instructions.
            if(conteudoTxtReturn == null || !"1".equals(conteudoTxtReturn.trim())) {
                this.error = "O serviço reportou um ou mais erros nesta NF-e. Para solucionar pressione e segure o botão \"G. NF-e\" para gerar o arquivo TXT desta NF-e, acesse o site https://app.nfemail.com.br/ e entre na opção \"Emissão NF-e\" > \"Importar\". Todos erros contidos na NF-e serão exibidos nesta página ou contate o suporte para maiores informações.";
                return null;
            }

            // Verification sets or clears error itself, so null is returned whatever it reports.
            verificarNfeEnviada(pedido);
            return null;
        } catch (DCException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            this.error = ex.getMessage();
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
            this.error = "Não foi possível gerar a Nota Fiscal.";
        } finally {
            DataBaseManager.getDb().closeCursor(null);
        }
        return null;
    }

    /**
     * Removes the mask from a phone number and blanks any result shorter than six characters, so
     * short numbers are sent as empty fields.
     */
    private String checkTelefone(String telefone) {
        String str = blankIfIsNull(Utils.removerMascara(telefone));
        if(str.length() < 6)
            str = "";
        return str;
    }

    /**
     * Polls the server for the order's note: five attempts apart by five seconds each, up to
     * twenty, after a first five-second wait, so it can sleep about 105 seconds in all. Each
     * attempt calls getNFeChave, which updates the local row, and then acts on that row's status.
     * It returns true only when an authorised note's XML is saved. Rejection, the in-typing
     * status, a missing key or a timeout return false with error set.
     */
    private boolean verificarNfeEnviada(Pedido pedido) throws Throwable {

        if(this.onResult != null)
            onResult.onEventMsg("Verificando o status do envio...");

        Thread.sleep(5000);
        int tentativa = 1;

        NFeMail nf = new NFeMail();
        boolean execute = true;
        while (execute) {
            execute = false;
            if (nf.findByCdpedido(pedido.getCdPedido())) {
                String nfeChave = this.getNFeChave(pedido.getCdVendedor(), pedido.getIdPedido());
                // A note with no key yet ends verification at once, without further polling.
                if (nfeChave == null || "".equals(nfeChave.trim())) {
                    error = "Parece que a Nota Fiscal não foi emitida";
                    return false;
                }
                // Reloaded because getNFeChave wrote the new status to the database, not to this
                // object.
                nf.findByCdpedido(pedido.getCdPedido());
                if (Utils.checkContentValues(nf.getAsContentValues(), NFeMail.FGCODPROCESSO)) {
                    if (nf.getFgcodprocesso() == 100) {
                        String nfeXML = this.getNFeXML(nfeChave);
                        if (nfeXML == null) {
                            throw new DCException("A NF-e foi autorizada, mas não foi possível baixar o XML. Por favor, tente novamente.");
                        }

                        // Cria um arquivo espelho da nota fiscal de acordo com o formato do vendedor e número do pedido
                        String codVendedor = String.valueOf(pedido.getCdVendedor());
                        codVendedor = Utils.fixString(codVendedor, false, "0", 5);
                        // The file name uses the same five-character vendor code and order id as
                        // the Z04 reference in the sent layout.
                        File nfeFile = new File(Utils.getTempDir(), codVendedor + "-" + pedido.getIdPedido() + ".xml");

                        // Copia para nfeFile a mesma coisa contida em nfeXML
                        BufferedWriter writer = new BufferedWriter(new FileWriter(nfeFile));
                        try {
                            writer.write(nfeXML);
                        } finally {
                            writer.close();
                        }

                        // If saving fails, the flow falls through to the status checks below and
                        // keeps polling.
                        boolean saved = saveXml(nfeFile, pedido.getCdPedido());
                        if (saved) {
                            error = null;
                            return true;
                        }
                    }
                    // -77 is the rejected status. A description starting with REJEICAO or
                    // REJEITADA, in any case, is treated the same way.
                    if (nf.getFgcodprocesso() == -77 || nf.getDscprocesso().toUpperCase().startsWith("REJEICAO") || nf.getDscprocesso().toUpperCase().startsWith("REJEITADA")) {
                        error = "Nota rejeitada. Motivo: " + nf.getDscprocesso();
                        return false;
                    }
                }
                // -1 is the in-typing status. It stops polling, because the sent data needs manual
                // correction on the portal.
                if (nf.getFgcodprocesso() == -1) {
                    error = "Esta Nota Fiscal entrou no status \"Em digitação\", isto significa que existe algum problema com os dados enviados nesta NF-e. Por favor, acesso o portal da NF-e e conclua o procedimento manualmente ou pressione e segure o botão \"G. NF-e\" para enviar o arquivo da NF-e para um e-mail, depois acesse o portal da NF-e e tente fazer o envio manualmente deste arquivo selecionando a opção \"Emissão NF-e\" > \"Importar\"";
                    return false;
                } else if(this.onResult != null
                        && Utils.checkContentValues(nf.getAsContentValues(), NFeMail.DSCPROCESSO))
                        onResult.onEventMsg("["+tentativa+"/20] Status da NF-e: "+getDsprocessNfe(nf.getFgcodprocesso(), nf.getDscprocesso()));
            }
            Thread.sleep(5000);
            // tentativa starts at 1 and is checked after each wait, so the twentieth attempt is
            // the last.
            if(tentativa > 19) {
                error = "O processo de transmissão da nota está levando mais tempo que o habitual. Por favor, aguarde um instante e tente enviá-la novamente.";
                execute = false;
                return false;
            }
            execute = true;
            tentativa++;
        }
        return false;
    }

    private String request(String url, String requestMethod) throws DCException {
        return this.request(url, requestMethod, null);
    }

    /**
     * Parses the saved XML file into an array holding the NFePedido, its NFeProduto list and its
     * NFeDuplicada list. It replaces any stored NFePedido for the order and links the items and
     * NFeDuplicada rows to the new row id. Being static, it can run without an instance. It
     * returns whether the header insert succeeded.
     */
    public static boolean saveXml(File nfeFile, int cdPedido) throws Throwable {
        boolean isInserted = false;
        EntityManager manager = new EntityManager(DataBaseManager.getDb());
        ReadNFEPedido readNFEPedido = new ReadNFEPedido();
        Object[] pedidoNFeFromNfeXml = readNFEPedido.getPedidoNFeFromNfeXml(nfeFile);
        NFePedido nfePedido = (NFePedido) pedidoNFeFromNfeXml[0];
        nfePedido.setCdpedido(cdPedido);

        // Deleting before inserting keeps at most one stored note per order, even when
        // verification runs again for the same order.
        manager.delete(NFePedido.TABELA, NFePedido.CDPEDIDO + "=" + String.valueOf(cdPedido));
        nfePedido.getUserInsert();

        // An id of -1 counts as a failed insert; the child rows are then skipped and the method
        // returns false.
        long idInserted = manager.insert(NFePedido.TABELA, nfePedido.getAsContentValues());
        isInserted = idInserted != -1;
        if(isInserted) {
            ArrayList<NFeProduto> nfeProdutos = (ArrayList<NFeProduto>) pedidoNFeFromNfeXml[1];
            int length = nfeProdutos.size();

            // With no items, the header inserted just above is deleted again, while the
            // NFeDuplicada rows are still processed.
            if(length != 0) {
                NFeProduto nfeProduto;
                for (int u = 0; u < length; u++) {
                    nfeProduto = nfeProdutos.get(u);

                    // The row id is narrowed to int through parseInt, which throws if the id
                    // exceeds the int range.
                    nfeProduto.setCdnfepedido(Integer.parseInt(String.valueOf(idInserted)));
                    nfeProduto.getUserInsert();

                    manager.insert(NFeProduto.TABELA, nfeProduto.getAsContentValues());
                }
            } else
                manager.delete(NFePedido.TABELA, NFePedido.CDPEDIDO + "=" + String.valueOf(cdPedido));

            ArrayList<NFeDuplicada> nfeDuplicadas = (ArrayList<NFeDuplicada>) pedidoNFeFromNfeXml[2];
            length = nfeDuplicadas.size();

            if(length != 0) {
                NFeDuplicada duplicada;
                for (int u = 0; u < length; u++) {
                    duplicada = nfeDuplicadas.get(u);

                    duplicada.setCdnfepedido(Integer.parseInt(String.valueOf(idInserted)));
                    duplicada.getUserInsert();

                    manager.insert(NFeDuplicada.TABELA, duplicada.getAsContentValues());
                }
            }
        }

        return isInserted;
    }

    /**
     * Maps the service's status codes to labels for the progress messages. Any other code shows
     * the description the server sent.
     */
    private String getDsprocessNfe(int fgCodProcesso, String msgDefault) {
        switch (fgCodProcesso) {
            case 0:
                return "Preparando assinatura";
            case -1:
                return "Em digitação";
            case -2:
                return "Validada";
            case -3:
                return "Assinando";
            case -99:
                return "Enviada";
            case -105:
                return "Lote em processamento";
            case -13:
                return "Processando autorização";
            case -77:
                return "Rejeitada";
            case 100:
                return "Autorizada";
            case 101:
                return "Cancelada";
            case 301:
                return "Denegada emitente";
            case 302:
                return "Denegada destinatário";
            default:
                return msgDefault;
        }
    }

    /**
     * Runs one command off the UI thread. onStart and every onEventMsg are called from the
     * background thread, while result is called on the UI thread from onPostExecute.
     */
    private class Task extends AsyncTask<Object, Void, Object> {
        @Override
        protected Object doInBackground(Object... objects) {
            if(onResult != null)
                onResult.onStart();
            // objects[0] must be one of the command constants. Any other value ends with a null
            // result, so the listener receives the current error text.
            if(objects[0].equals(gerarNFe))
                return gerarNFe((Pedido)objects[1], (ArrayList<PedidoProd>) objects[2]);
            if(objects[0].equals(cancelarNFe)) {
                try {
                    return cancelarNFeAutorizada((String)objects[1], (String)objects[2]);
                } catch (DCException e) {
                    // Kept for the listener, because onPostExecute reports error whenever the
                    // result is null.
                    error = e.getMessage();
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if(onResult != null) {
                // A non-null result is passed on as it is. Otherwise the listener gets the error
                // text, which is null after a successful generation or cancellation.
                if (o != null)
                    onResult.result(o);
                else
                    onResult.result(error);
            }
        }
    }

    /**
     * Callbacks for a run: onStart first, any number of progress texts, then result once with
     * either an object or the error text.
     */
    public interface OnResultListener {
        void onEventMsg(String msg);
        void onStart();
        void result(Object result);
    }
}
