package br.com.cyrefen.importexportdados;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * Wraps one FTPS session: connect, log in, set the transfer mode, check the folder tree, then move
 * files under the base folder caminho.
 */
public class FTPData {

    /**
     * Values for the mtrasf constructor argument. MODO_EPRT and any value not listed fall to the
     * EPRT branch.
     */
    public static final int MODO_LOCAL_ATIVO = 1;
    public static final int MODO_LOCAL_PASSIVO = 2;
    public static final int MODO_REMOTO_ATIVO = 3;
    public static final int MODO_REMOTO_PASSIVO = 4;
    public static final int MODO_PASV = 5;
    public static final int MODO_EPRT = 6;

    public static final String DIRIMPORT = "import/";
    public static final String DIREXPORT = "export/";
    public static final String DIRPEDIDOPROCE = "Carregados/";
    public static final String DIRNFE = "nfe/";
    public static final String DIREXHISPEDPRO = "exhispedpro/";
    public static final String DIRLOGS = "logs/";
    public static final String DIRSCRIPTS = "script/";

    /**
     * Modo de transfereencia de dados: Padrão EPRT.
     */
    private int modotransferencia = 6;
    private String pathSeparator = "/";
    private static String TAG = "FTPData";
    private FTPSClient ftp = null;
    private String endereco = "";
    private String login = "";
    private String senha = "";
    private String caminho = "";
    private String parentFileSize = "";
    private int porta;
    private Map<String, Long> fileSize = null;

    public FTPData(String endereco, int porta, String login, String senha, int mtrasf) {
        super();
        this.endereco = endereco;
        this.porta = porta;
        this.login = login;
        this.senha = senha;
        modotransferencia = mtrasf;
        ftp = new FTPSClient();
    }

    /**
     * caminhoimport is the base folder that every remote path is built on. With null or with the
     * other constructor it stays "", so paths start at the separator.
     */
    public FTPData(String endereco, int porta, String login, String senha, String caminhoimport, int mtrasf) {
        super();
        this.endereco = endereco;
        this.porta = porta;
        this.login = login;
        this.senha = senha;
        if (caminhoimport != null)
            caminho = caminhoimport.isEmpty() || caminhoimport.startsWith("/") ? caminhoimport : "/" + caminhoimport;
        ftp = new FTPSClient();
        // 120000 ms is two minutes for connecting, data and idle replies.
        ftp.setConnectTimeout(120000);
        ftp.setDataTimeout(120000);
        ftp.setDefaultTimeout(120000);
        ftp.setBufferSize(1048576);
        // Server certificates are checked against the platform trust store, so a self-signed
        // certificate makes the TLS handshake fail.
        ftp.setTrustManager(TrustManagerUtils.getValidateServerCertificateTrustManager());
        modotransferencia = mtrasf;
    }

    /**
     * Runs only after a successful login. The remote-active and EPRT branches send the configured
     * server address and control port.
     */
    private void setModoTransferencia() throws UnknownHostException, IOException {
        switch (modotransferencia) {
            case MODO_LOCAL_ATIVO:
                ftp.enterLocalActiveMode();
                break;
            case MODO_LOCAL_PASSIVO:
                ftp.enterLocalPassiveMode();
                break;
            case MODO_REMOTO_ATIVO:
                ftp.enterRemoteActiveMode(InetAddress.getByName(endereco), porta);
                break;
            case MODO_REMOTO_PASSIVO:
                ftp.enterRemotePassiveMode();
                break;
            case MODO_PASV:
                ftp.pasv();
                break;
            default:
                ftp.eprt(InetAddress.getByName(endereco), porta);
                break;
        }
    }

    /**
     * Retorna o objeto FTPClient.
     *
     * @return FTPClient
     */
    public FTPClient getFtp() {
        return ftp;
    }

    /**
     * Configura o objeto FTPClient.
     *
     * @param ftp Objeto FTPClient.
     */
    public void setFtp(FTPSClient ftp) {
        // A client set here gets 30-second timeouts but not the buffer size or trust manager from
        // the constructor.
        this.ftp = ftp;
        this.ftp.setDefaultTimeout(30000);
        this.ftp.setConnectTimeout(30000);
        this.ftp.setDataTimeout(30000);
    }

    /**
     * Envia o arquivo para o servidor FTP.
     *
     * @param arquivoEnviar  Objeto arquivo que será enviado.
     * @param diretorioRemoto O diretorio para onde o arquivo será enviado. Caso seja nulo ou vazio, o arquivo
     *                       será enviado para o diretório raiz configurada para este aplicativo no servidor FTP.
     * @return True se o arquivo foi enviado corretamente, False se o envio foi feito com falha.
     * @throws Exception
     */
    public boolean enviarArquivo(String diretorioRemoto, File arquivoEnviar) throws Exception {
        return enviarArquivo(diretorioRemoto, arquivoEnviar.getName(), arquivoEnviar);
    }

    /**
     * Envia o arquivo para o servidor FTP.
     *
     * @param arquivoEnviar        Objeto arquivo que será enviado.
     * @param nomeArquivoDestino   O nome do arquivo destino.
     * @param diretorioRemoto      O diretorio para onde o arquivo será enviado. Caso seja nulo ou vazio, o arquivo
     *                             será enviado para o diretório raiz configurada para este aplicativo do servidor FTP.
     * @return True se o arquivo foi enviado corretamente, False se o envio foi feito com falha.
     * @throws Exception
     */
    public boolean enviarArquivo(String diretorioRemoto, String nomeArquivoDestino, File arquivoEnviar) throws Exception {
        // The stream is closed in finally, so the local file is released even when storeFile
        // throws.
        FileInputStream fis;
        fis = new FileInputStream(arquivoEnviar);
        boolean stored;
        try {
            ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            if ((diretorioRemoto == null) || (diretorioRemoto.isEmpty()))
                stored = ftp.storeFile(caminho + pathSeparator + nomeArquivoDestino, fis);
            else
                stored = ftp.storeFile(caminho + pathSeparator + diretorioRemoto + pathSeparator + nomeArquivoDestino, fis);
        } finally {
            fis.close();
        }
        return stored;
    }

    /**
     * Conecta ao servidor FTP.
     *
     * @throws Exception
     */
    public void conectar() throws Exception {
        // These are set before the host lookup on the next line so that an IPv4 address is chosen
        // when the name resolves to both.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
        ftp.connect(InetAddress.getByName(endereco), porta);
        ftp.setBufferSize(1024);
    }

    /**
     * Efetuar o login no servidor FTP.
     *
     * @return True se efetuar a operação de login, False caso algum não foi possivel efetuar o login.
     * @throws Exception
     */
    public boolean logar() throws Exception {
        // Reads the reply from conectar(), so conectar() must run first. On either failure the
        // connection is closed and false is returned.
        boolean reply = FTPReply.isPositiveCompletion(ftp.getReplyCode());
        if (reply) {
            boolean logado = ftp.login(login, senha);
            if (logado) {
                setModoTransferencia();
                return true;
            } else {
                ftp.disconnect();
                return false;
            }
        } else {
            ftp.disconnect();
            return reply;
        }
    }

    /**
     * Verifica se os diretórios existes no diretório raiz. Se algum diretório não existir, eles serão criados.
     *
     * @throws Exception
     */
    public void checarDiretorios() throws Exception {
        // When caminho already ends with a separator, the separator is dropped so paths do not get
        // a double slash.
        pathSeparator = caminho.endsWith("/") || caminho.endsWith("\\") || caminho.endsWith(File.pathSeparator) ? "" : "/";

        // Names are compared without case, so an existing "Import" folder counts as import/.
        FTPFile[] diretorios = ftp.listDirectories(caminho);
        boolean cimport = true;
        boolean cexport = true;
        boolean cpedidoProce = true;
        boolean cscript = true;
        boolean cnfe = true;
        boolean clogs = true;
        for (int i = 0; i < diretorios.length; i++) {
            FTPFile file = diretorios[i];
            if (file.isDirectory()) {
                if ("import".equalsIgnoreCase(file.getName()))
                    cimport = false;
                if ("export".equalsIgnoreCase(file.getName())) {
                    FTPFile[] files = ftp.listDirectories(caminho + pathSeparator + DIREXPORT);
                    for (int j = 0; j < files.length; j++) {
                        if (files[j].isDirectory())
                            if ("Carregados".equalsIgnoreCase(files[j].getName()))
                                cpedidoProce = false;
                    }
                    cexport = false;

                }
                if ("script".equalsIgnoreCase(file.getName()))
                    cscript = false;
                if ("nfe".equalsIgnoreCase(file.getName())) {
                    cnfe = false;
                }
                if ("logs".equalsIgnoreCase(file.getName())) {
                    clogs = false;
                }
            }
        }

        // Each missing folder is created and then entered. The working directory ends in the last
        // folder entered.
        if (cimport) {
            ftp.makeDirectory(caminho + pathSeparator + DIRIMPORT);
            ftp.changeWorkingDirectory(caminho + pathSeparator + DIRIMPORT);
        }

        if (cexport) {
            ftp.makeDirectory(caminho + pathSeparator + DIREXPORT);
            ftp.changeWorkingDirectory(caminho + pathSeparator + DIREXPORT);
        }

        if (cpedidoProce) {
            ftp.makeDirectory(caminho + pathSeparator + DIREXPORT + DIRPEDIDOPROCE);
            ftp.changeWorkingDirectory(caminho + pathSeparator + DIREXPORT + DIRPEDIDOPROCE);
        }

        if (cscript) {
            ftp.makeDirectory(caminho + pathSeparator + DIRSCRIPTS);
            ftp.changeWorkingDirectory(caminho + pathSeparator + DIRSCRIPTS);
        }

        if (cnfe) {
            ftp.makeDirectory(caminho + pathSeparator + DIRNFE);
            ftp.changeWorkingDirectory(caminho + pathSeparator + DIRNFE);
        }

        if (clogs) {
            ftp.makeDirectory(caminho + pathSeparator + DIRLOGS);
            ftp.changeWorkingDirectory(caminho + pathSeparator + DIRLOGS);
        }

        // exhispedpro/ is always attempted. If it already exists, makeDirectory only returns
        // false.
        ftp.makeDirectory(caminho + pathSeparator + DIREXHISPEDPRO);
        ftp.changeWorkingDirectory(caminho + pathSeparator + DIREXHISPEDPRO);
    }

    /**
     * Obtem um arquivo do servidor FTP.
     *
     * @param arquivoDestino Objeto file para onde o arquivo deve ser armazenado.
     * @param diretorioWebService  Caminho do arquivo remoto.
     * @return  Retorna True se a operação for realizada corretamente, caso contrário retorna False.
     * @throws Exception
     */
    public boolean obterArquivo(File arquivoDestino, String diretorioWebService) throws Exception {
        boolean up = false;
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        OutputStream localFileOS;
        String local = arquivoDestino.getAbsolutePath();
        String remoteFile = null;
        // Ensures a leading separator, so "import/a.txt" with caminho "base" becomes
        // "base/import/a.txt".
        if (!diretorioWebService.startsWith(File.separator))
            diretorioWebService = File.separator + diretorioWebService;

        // The local file is created or truncated before the download, and it is deleted again if
        // the retrieve fails. A failed call leaves no partial file.
        if (!arquivoDestino.exists())
            arquivoDestino.createNewFile();

        localFileOS = new FileOutputStream(local);
        try {
            remoteFile = diretorioWebService;
            if (!remoteFile.startsWith(pathSeparator))
                remoteFile = pathSeparator + remoteFile;

            up = ftp.retrieveFile(caminho + remoteFile, localFileOS);
            localFileOS.flush();
        } finally {
            localFileOS.close();
            if (!up && arquivoDestino.exists())
                arquivoDestino.delete();
        }

        boolean checkload = false;
        if (up == false) {
            if (arquivoDestino.exists())
                arquivoDestino.delete();
            return false;
        } else {
            checkload = true;
        }
        return checkload;
    }

    /**
     * Retorna o tamanho do arquivo do servidor FTP. Se o arquivo não for encontrado ou ocorrer alguma exception,
     * o valor de retorno é -1.
     *
     * @param diretorio Diretório remoto onde está localizado o arquivo.
     * @param nomearq Nome do arquivo que se deseja saber o tamanho.
     * @return Retorna o tamanho do arquivo, ou -1 se o arquivo não for encontrado ou o tamanho é desconhecido.
     */
    public long tamanhoArquivo(String diretorio, String nomearq) {
        try {

            // The cache holds one folder at a time. A repeat query for the same folder and a known
            // name skips the LIST.
            if (parentFileSize.equals(diretorio) && fileSize != null && fileSize.containsKey(nomearq.trim()))
                return fileSize.get(nomearq.trim());

            String remote = caminho + pathSeparator + diretorio;
            // Re-encodes the path so the client, which writes characters as ISO-8859-1, sends the
            // UTF-8 bytes. "ç" becomes two characters here and two bytes on the wire.
            remote = new String(remote.getBytes("UTF-8"), "ISO-8859-1");
            FTPFile[] arquivos = ftp.listFiles(remote);
            int quantidade = arquivos.length;
            // The map is replaced on every listing, and only regular files are kept, keyed by
            // trimmed name.
            fileSize = new HashMap<String, Long>();
            for (int i = 0; i < quantidade; i++) {
                if (arquivos[i].isFile()) {
                    String name = arquivos[i].getName().trim();
                    long nsize = arquivos[i].getSize();
                    fileSize.put(name, nsize);
                }
            }

            // An empty listing is not marked as cached, so the next call lists again.
            if (quantidade != 0)
                parentFileSize = diretorio;

            if (fileSize != null && nomearq != null && fileSize.containsKey(nomearq.trim()))
                return fileSize.get(nomearq.trim());
        } catch (Exception e) {
            // Any failure is logged and reported as -1, the same as an unknown name.
            Log.e(TAG, e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Lista os arquivos do diretório remoto do servidor FTP.
     *
     * @param diretorio nome do diretório.
     * @return Mapa com o nome de cada arquivo e o respectivo FTPFile.
     * @throws IOException
     */
    public Map<String, FTPFile> listarArquivos(String diretorio) throws IOException {
        String remote; // remoto
        Map<String, FTPFile> map = new HashMap<String, FTPFile>();
        remote = caminho + pathSeparator + diretorio;
        // Same UTF-8 to ISO-8859-1 re-encoding as in tamanhoArquivo.
        remote = new String(remote.getBytes("UTF-8"), "ISO-8859-1");
        FTPFile[] arquivos = ftp.listFiles(remote);
        int quantidade = arquivos.length;
        for (int i = 0; i < quantidade; i++) {
            FTPFile arquivo = arquivos[i];
            // Folders are left out. Names are trimmed, so a later trim of the key finds them.
            if (arquivos[i].isFile()) {
                String name = arquivo.getName().trim();
                map.put(name, arquivo);
            }
        }
        return map;
    }

    /**
     * Exclui o arquivo remoto do servidor FTP.
     *
     * @param arq O arquivo remoto
     * @return True se o arquivo foi excluído, False caso contrário.
     * @throws IOException
     */
    public boolean deletarArquivo(String arq) throws IOException {
        String remote;
        remote = caminho + pathSeparator + arq;
        // Same path re-encoding as the listing methods. Returns false when the server refuses,
        // without throwing.
        remote = new String(remote.getBytes("UTF-8"), "ISO-8859-1");
        return ftp.deleteFile(remote);
    }

    /**
     * Desconecta do servidor FTP.
     *
     * @throws Exception
     */
    public void desconectar() throws Exception {
        if (ftp.isConnected())
            ftp.disconnect();
    }

    /**
     * Faz logout do servidor FTP.
     *
     * @throws Exception
     */
    public void logout() throws Exception {
        if (ftp.isConnected())
            ftp.logout();
    }

    /**
     * Retorna se o objeto se ele está conectado.
     *
     * @return True se estiver conectado, False caso contrário.
     */
    public boolean isConectado() {
        return ftp.isConnected();
    }
}
