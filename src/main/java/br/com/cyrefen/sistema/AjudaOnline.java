/*
 * Shows the online help in a WebView with JavaScript off and zoom on, loading a fixed help page on
 * first creation. When the activity is recreated it reloads the URL that onSaveInstanceState
 * stored under the same string key. Every user interaction restarts the shared TimeOut. The back
 * key replaces this screen with MenuAjudaActivity.
 */
package br.com.cyrefen.sistema;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.cyrefen.R;

public class AjudaOnline extends Activity {

    public static final String TAG = "AjudaOnline";
    private WebView webView ;
    private TimeOut timeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ajudaonline_activity);
        // Stored once here so that onUserInteraction can restart the same timeout instance on each
        // touch or key.
        timeout = TimeOut.getInstancia(this);

        webView = (WebView)findViewById(R.id.webViewRelease);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setSupportZoom(true);

        // Cache and history are cleared only on a fresh start, so a recreated activity keeps what
        // the page had already loaded.
        if (savedInstanceState == null) {
            webView.clearCache(true);
            webView.clearHistory();
        }

        // Returning false makes the WebView load clicked links itself rather than passing them to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        String url = "http://www.vendor.example/commercemobile/ajuda/sumario.htm";
        // On recreation the saved page replaces the fixed help URL, so the user stays on the page
        // they last viewed.
        if (savedInstanceState != null)
            url = savedInstanceState.getString("www.datacompany.ind.br");
        webView.loadUrl(url);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)  {
        super.onSaveInstanceState(outState);
        // This key must match the one read in onCreate, otherwise recreation reloads a null URL.
        outState.putString("www.datacompany.ind.br", webView.getUrl());
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        timeout.reiniciar(this);
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "Clicou em voltar.");
        voltar();
    }

    /**
     * Starts the help menu and finishes this activity, so the help page is not left on the back
     * stack behind the menu.
     */
    private void voltar() {
        Intent intent = new Intent(this, MenuAjudaActivity.class);
        finish();
        startActivity(intent);
	}
}
