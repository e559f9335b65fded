/*
 * Shows the release screen, restarts the shared inactivity timeout on each user interaction, and
 * on back replaces itself with the help menu.
 */
package br.com.cyrefen.sistema;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import br.com.cyrefen.R;

public class ReleaseActivity extends Activity{

    public static final String TAG = "ReleaseActivity";
    private TimeOut timeout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.release_activity);
        timeout = TimeOut.getInstancia(this);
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

    private void voltar() {
        final Intent is = new Intent(this, MenuAjudaActivity.class);
        // Finishing before starting the menu takes this screen off the back stack, so back from
        // the menu doesn't return here.
        finish();
        startActivity(is);
    }
}
