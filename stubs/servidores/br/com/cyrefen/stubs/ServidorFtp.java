package br.com.cyrefen.stubs;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Não é um substituto: inicia o servidor FTP real (Apache FtpServer, do Maven Central) como as
 * configurações de FTP do app exigem (FTPData): TLS explícito (AUTH TLS depois de conectar, sem
 * PROT P, então os dados passam sem cifra), um usuário com direito de escrita cuja raiz é a pasta
 * do escritório (import/, export/, export/Carregados/ ...) e portas passivas em 127.0.0.1 (modo
 * "Local Passivo" das configurações). O certificado é autoassinado, gerado na primeira vez com o
 * keytool do JDK em &lt;pasta&gt;/../ftp-certificado.p12; o app o aceita quando a JVM confia
 * nele (javax.net.ssl.trustStore apontando para esse arquivo, senha {@link #SENHA_CERTIFICADO}).
 *
 * Uso: ServidorFtp &lt;pasta&gt; [porta] (porta 0 ou ausente: uma livre).
 */
public class ServidorFtp {

    public static final String USUARIO = "vale_ana";
    public static final String SENHA = "vale123";
    public static final String SENHA_CERTIFICADO = "cyrefen";

    private final FtpServer servidor;
    private final ListenerFactory ouvinte;
    private final File raiz;
    private final File certificado;

    private ServidorFtp(File raiz, int porta) throws Exception {
        this.raiz = raiz;
        raiz.mkdirs();
        certificado = new File(raiz.getAbsoluteFile().getParentFile(), "ftp-certificado.p12");
        if (!certificado.exists()) {
            gerarCertificado(certificado);
        }

        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(certificado);
        ssl.setKeystorePassword(SENHA_CERTIFICADO);
        ssl.setKeystoreType("PKCS12");

        DataConnectionConfigurationFactory dados = new DataConnectionConfigurationFactory();
        dados.setPassiveAddress("127.0.0.1");
        dados.setPassiveExternalAddress("127.0.0.1");

        ouvinte = new ListenerFactory();
        ouvinte.setServerAddress("127.0.0.1");
        ouvinte.setPort(porta);
        ouvinte.setSslConfiguration(ssl.createSslConfiguration());
        ouvinte.setImplicitSsl(false);
        ouvinte.setDataConnectionConfiguration(dados.createDataConnectionConfiguration());

        PropertiesUserManagerFactory usuarios = new PropertiesUserManagerFactory();
        File arquivoUsuarios = new File(raiz.getAbsoluteFile().getParentFile(), "ftp-usuarios.properties");
        arquivoUsuarios.createNewFile();
        usuarios.setFile(arquivoUsuarios);
        UserManager um = usuarios.createUserManager();
        BaseUser usuario = new BaseUser();
        usuario.setName(USUARIO);
        usuario.setPassword(SENHA);
        usuario.setHomeDirectory(raiz.getAbsolutePath());
        usuario.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        um.save(usuario);

        FtpServerFactory fabrica = new FtpServerFactory();
        fabrica.addListener("default", ouvinte.createListener());
        fabrica.setUserManager(um);
        servidor = fabrica.createServer();
    }

    /** Inicia o servidor sobre a pasta, em 127.0.0.1 (porta 0: uma livre). */
    public static ServidorFtp iniciar(File raiz, int porta) throws Exception {
        ServidorFtp ftp = new ServidorFtp(raiz, porta);
        ftp.servidor.start();
        return ftp;
    }

    private static void gerarCertificado(File arquivo) throws Exception {
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "ftp", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1, O=Cyrefen teste",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", arquivo.getAbsolutePath(), "-storepass", SENHA_CERTIFICADO,
                "-keypass", SENHA_CERTIFICADO).redirectErrorStream(true).start();
        String saida = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool: " + saida);
        }
    }

    public int getPorta() {
        return servidor.isStopped() ? -1 : ((org.apache.ftpserver.impl.DefaultFtpServer) servidor)
                .getListener("default").getPort();
    }

    public File getRaiz() {
        return raiz;
    }

    /** O arquivo PKCS12 do certificado, para javax.net.ssl.trustStore. */
    public File getCertificado() {
        return certificado;
    }

    public void parar() {
        servidor.stop();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("uso: ServidorFtp <pasta> [porta]");
            System.exit(2);
        }
        ServidorFtp ftp = iniciar(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("FTP com TLS explícito em 127.0.0.1:" + ftp.getPorta()
                + " usuário " + USUARIO + " senha " + SENHA + ", pasta " + ftp.getRaiz().getAbsolutePath());
        System.out.println("Certificado a confiar: -Djavax.net.ssl.trustStore=" + ftp.getCertificado().getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + SENHA_CERTIFICADO + " -Djavax.net.ssl.trustStoreType=PKCS12");
        System.out.println("Modo de transferência: Local Passivo. Ctrl+C para parar.");
        Thread.currentThread().join();
    }
}
