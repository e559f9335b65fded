/*
 * Application class that sets up multidex and the shared application context, then replaces the
 * default handler for uncaught exceptions. The handler logs the error, writes a user message and a
 * developer report (subject and HTML body) into the "erros" property store, saves it, and ends the
 * app.
 */
package br.com.cyrefen.sistema;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import br.com.zenvatec.androidtools.SystemContext;
import br.com.zenvatec.androidtools.utils.PersistMapProperties;
import br.com.zenvatec.androidtools.utils.Utils;

public class CommerceApplication extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex is installed before anything else runs so classes outside the main dex file can
        // load; the base context is then stored for SystemContext.
        super.attachBaseContext(base);

        MultiDex.install(this);

        SystemContext.setApplicationContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Applies to every thread without its own handler, so any crash not caught elsewhere ends
        // here.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e("CommerceApplication", throwable.getMessage(), throwable);

                PersistMapProperties prop = new PersistMapProperties("erros");
                prop.put("errorMsgUser", "Um erro fez com que o aplicativo fosse fechado. Um relatório contendo os dados do erro será enviado.");

                // Missing properties fall back to empty strings, so the subject below never
                // contains the text null from them.
                String mnVendedorLogado = System.getProperty("mnVendedorLogado", "");
                String usuarioLogado = System.getProperty("usuarioLogado", "");

                String msgException = throwable.toString();

                // If the version lookup throws NameNotFoundException the version stays empty and
                // no trailing space is added.
                String versionApp = "";
                try{

                    versionApp += SystemContext.getVersionName();
                    versionApp += " ";//separar da linha abaixo.
                }catch (PackageManager.NameNotFoundException e){
                    //Não faz nada..
                }

                // The separator is added only when both are set: "u1" and "v1" give "u1 - v1",
                // while only "v1" gives "v1".
                String mn = usuarioLogado+mnVendedorLogado;
                if(!"".equals(mnVendedorLogado) && !"".equals(usuarioLogado)){
                    mn = usuarioLogado+" - "+mnVendedorLogado;
                }

                // The subject is version, user part and throwable.toString() in brackets, e.g. an
                // IllegalStateException with no message and no version gives "u1 - v1
                // [java.lang.IllegalStateException]".
                prop.put("errorMsgToDeveloperSub", versionApp + mn + " [" + msgException + "]");

                StringBuilder msg = new StringBuilder();
                msg.append("<h2>Android model detail:</h2>");
                msg.append("<br />");
                msg.append("<b>BOARD:</b> ").append(android.os.Build.BOARD).append("<br />");
                msg.append("<b>BRAND:</b> ").append(android.os.Build.BRAND).append("<br />");
                msg.append("<b>DEVICE:</b> ").append(android.os.Build.DEVICE).append("<br />");
                msg.append("<b>DISPLAY:</b> ").append(android.os.Build.DISPLAY).append("<br />");
                msg.append("<b>HOST:</b> ").append(android.os.Build.HOST).append("<br />");
                msg.append("<b>ID:</b> ").append(android.os.Build.ID).append("<br />");
                msg.append("<b>MANUFACTURER:</b> ").append(android.os.Build.MANUFACTURER).append("<br />");
                msg.append("<b>MODEL:</b> ").append(android.os.Build.MODEL).append("<br />");
                msg.append("<b>PRODUCT:</b> ").append(android.os.Build.PRODUCT).append("<br />");
                msg.append("<b>TAGS:</b> ").append(android.os.Build.TAGS).append("<br />");
                msg.append("<b>TYPE:</b> ").append(android.os.Build.TYPE).append("<br />");
                msg.append("<b>BOOTLOADER:</b> ").append(android.os.Build.BOOTLOADER).append("<br />");
                msg.append("<b>HARDWARE:</b> ").append(android.os.Build.HARDWARE).append("<br />");
                msg.append("<b>SERIAL:</b> ").append(android.os.Build.SERIAL).append("<br />");
                msg.append("<b>VERSION.SDK_INT:</b> ").append(android.os.Build.VERSION.SDK_INT).append("<br />");
                msg.append("<b>VERSION.RELEASE:</b> ").append(android.os.Build.VERSION.RELEASE).append("<br />");
                msg.append("<b>USER:</b> ").append(android.os.Build.USER).append("<br />");

                msg.append("<br />");
                msg.append("<h3>Error detail:</h3>");
                msg.append("<br />");

                // The message line is skipped when the throwable has none; the stack trace is
                // always appended.
                if (throwable.getMessage() != null) {
                    msg.append("<b>Menssage:</b> ").append(throwable.getMessage()).append("<br />");
                }

                msg.append("<b>Detail:</b> ").append(Utils.getStackTrace(throwable)).append("<br />");
                prop.put("errorMsgToDeveloper", msg.toString());
                // Saved before killApp so the report outlives the process.
                prop.save();

                SystemContext.killApp();
            }
        });
    }
}
