package br.com.cyrefen.sistema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.ListView;

import br.com.cyrefen.Avisos;
import br.com.cyrefen.Dados;
import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.stubs.ServidorAtualizacao;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.utils.PersistMap;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Update and downgrade (Configurações), against the update-server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMemoryMappedFileDataSource.class)
public class AutoUpdateTest {

    /**
     * Each test gets a fresh root, which the server serves; JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private ServidorAtualizacao servidor;

    @Before
    public void iniciar() throws Exception {
        // The seller's folder sits under the distributor's folder, and each level gets its own
        // info.txt.
        File vendedor = new File(pasta.getRoot(), "distribuidora_vale/ana_souza");
        vendedor.mkdirs();
        escrever(new File(vendedor.getParentFile(), "info.txt"), "137|1.10.16.0");
        // Entries are "code|name", separated by '?'; these three give the three rows the rollback
        // list shows, newest first.
        escrever(new File(vendedor, "info.txt"), "137|1.10.16.0?136|1.10.15.76?135|1.10.15.70");
        // The installed app reports the certificate of the key of 1.10.16.0; 1.10.15.70 has another key.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("br.com.cyrefen")
                .signatures = new Signature[] {new Signature(pacote(137, "1.10.16.0"))};
        // The certificate returned here is ignored; only the signed file left in the root matters.
        pacote(135, "1.10.15.70");
        // Port 0 is passed, and the real address is read back through getUrl below.
        servidor = new ServidorAtualizacao(pasta.getRoot(), 0);
        servidor.iniciar();
        Sessao.carregar();
        PersistMap map = new PersistMap(DataBaseManager.getDb());
        // The server URL is stored through PersistMap and saved, so the update check talks to this
        // server.
        map.put(PersistMapConstant.URL_ATUALIZACAO, servidor.getUrl());
        map.save();
    }

    @After
    public void fechar() {
        // @After runs even when a test fails, so the server is stopped every time.
        servidor.parar();
        Dados.fechar();
    }

    private static void escrever(File f, String texto) throws Exception {
        // Writes the text as UTF-8, replacing any file already there.
        Files.write(f.toPath(), texto.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds with aapt the package CommerceMobile_v{nome}.apk of br.com.cyrefen, signs it (APK
     * Signature Scheme v2, apksig) with a new RSA key made by keytool, and returns that key's certificate.
     */
    private byte[] pacote(int codigo, String nome) throws Exception {
        // The folder is named after the version, and TemporaryFolder.newFolder fails on an
        // existing name, so each name is built once per test.
        File dir = pasta.newFolder(nome), chaves = new File(dir, "chaves.p12"), manifesto = new File(dir, "AndroidManifest.xml");
        File apk = new File(dir, "sem_assinatura.apk");
        // The manifest declares only the package, versionCode and versionName, which is all the
        // update check needs from the file.
        escrever(manifesto, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"br.com.cyrefen\""
                + " android:versionCode=\"" + codigo + "\" android:versionName=\"" + nome + "\"/>");
        // aapt must be on the PATH, and the framework resources must exist at that fixed path, or
        // the exit-code assert fails.
        executar("aapt", "package", "-f", "-M", manifesto.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        // Each call makes a new keystore with a new RSA key, so packages from different calls
        // never share a signature.
        executar(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "app", "-keyalg", "RSA", "-dname", "CN=Cyrefen " + nome,
                "-keystore", chaves.getPath(), "-storetype", "PKCS12", "-storepass", "cyrefen");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(chaves)) {
            ks.load(in, "cyrefen".toCharArray());
        }
        X509Certificate certificado = (X509Certificate) ks.getCertificate("app");
        ApkSigner.SignerConfig chave = new ApkSigner.SignerConfig.Builder("app",
                (PrivateKey) ks.getKey("app", "cyrefen".toCharArray()), Collections.singletonList(certificado)).build();
        // The signed package goes to the folder root under CommerceMobile_v<name>.apk.
        new ApkSigner.Builder(Collections.singletonList(chave)).setInputApk(apk)
                .setOutputApk(new File(pasta.getRoot(), "CommerceMobile_v" + nome + ".apk"))
                .setV1SigningEnabled(false).setV2SigningEnabled(true).setV3SigningEnabled(false).build().sign();
        // The certificate's DER bytes are what the Signature constructor in iniciar takes.
        return certificado.getEncoded();
    }

    private static void executar(String... comando) throws Exception {
        // Stderr is merged into stdout, and the output is read before waitFor, so a full pipe
        // cannot block the child.
        Process p = new ProcessBuilder(comando).redirectErrorStream(true).start();
        String saida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit fails with the command name and its output in the message.
        assertEquals(comando[0] + ": " + saida, 0, p.waitFor());
    }

    /** Waits for AutoUpdate's background work and its answer on screen. */
    private static void esperar(String mensagem) throws Exception {
        // Up to 100 rounds of 50 ms (about 5 s); idling each round runs the results the background
        // work posted to the main thread.
        for (int i = 0; i < 100 && !Sessao.mostrou(mensagem); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("sem: " + mensagem, Sessao.mostrou(mensagem));
    }

    /** Waits for the package's download and check, and returns the install screen asked, if any. */
    private static Intent baixar(Activity tela, String mensagem) throws Exception {
        esperar(mensagem);
        // Once the message shows, the latest alert dialog is taken as the progress dialog.
        AlertDialog progresso = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 100 && progresso.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progresso.isShowing());
        // Null means no activity started, for example when the package was refused.
        return shadowOf(tela).getNextStartedActivity();
    }

    @Test
    public void vendedorVeANovaVersaoBaixaEAbreAInstalacao() throws Exception {
        Activity configuracoes = Sessao.abrirConfiguracoes(Dados.entrar("ana", "1234"));
        configuracoes.findViewById(R.id.layoutAtualizarSistema).performClick();
        // The toast is checked right after the click, before any background result arrives.
        assertEquals("Verificando atualizações...", Avisos.ultimoToast());
        esperar("Existe uma nova versão do sistema. Deseja atualizar agora?");
        // The server's access log records distributor, seller and installed version code and name,
        // separated by tabs.
        assertTrue(new String(Files.readAllBytes(new File(pasta.getRoot(), "acessos.log").toPath()),
                StandardCharsets.UTF_8).contains("distribuidora_vale\tana_souza\t136\t1.10.15.76"));

        // Confirming the prompt starts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent instalar = baixar(configuracoes, "Baixando atualizações...");
        assertEquals(Intent.ACTION_VIEW, instalar.getAction());
        assertEquals("application/vnd.android.package-archive", instalar.getType());
        // The install intent must point at the downloaded file, by name, and that file must exist.
        assertTrue(new File(instalar.getData().getPath()).getName().equals("CommerceMobile_v1.10.16.0.apk")
                && new File(instalar.getData().getPath()).isFile());
    }

    @Test
    public void voltarVersaoListaAsVersoesERecusaOPacoteDeOutraAssinatura() throws Exception {
        Activity configuracoes = Sessao.abrirConfiguracoes(Dados.entrar("ana", "1234"));
        configuracoes.findViewById(R.id.layoutDesatualizarSistema).performClick();
        Dialog versoes = null;
        // The version list is fetched in the background, so the dialog is polled for up to about 5
        // s.
        for (int i = 0; i < 100 && (versoes = ShadowDialog.getLatestDialog()) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView lista = (ListView) versoes.findViewById(R.id.spinnerDialog);
        assertEquals("1.10.16.0", lista.getAdapter().getItem(0));
        // The running version is marked in the list.
        assertEquals("1.10.15.76 (Versão instalada.)", lista.getAdapter().getItem(1));
        assertEquals("1.10.15.70", lista.getAdapter().getItem(2));

        // Row 2 is the version signed with a different key from the installed app.
        lista.performItemClick(null, 2, lista.getAdapter().getItemId(2));
        assertEquals(null, baixar(configuracoes, "Baixando versão selecionada..."));
        // The refused package is not kept in the external temp folder.
        assertFalse(new File(Utils.createExternalTempDirFiles(), "CommerceMobile_v1.10.15.70.apk").exists());
    }

    @Test
    public void masterNaoAtualiza() throws Exception {
        Activity configuracoes = Sessao.abrirConfiguracoes(Dados.entrar("master", "master"));
        configuracoes.findViewById(R.id.layoutAtualizarSistemaAdmin).performClick();
        // Master is refused with a message, even before any server call can show otherwise.
        esperar("Não é possivel atualizar usando o usuário master.");
    }
}
