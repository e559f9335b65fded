/*
 * Shows a full-screen dialog with the system date and a version toast. The dialog is built
 * entirely in the constructor. The version text is toasted once as soon as the dialog is built and
 * again each time the logo is tapped. A tap on the outer layout or the back key closes the dialog.
 * Errors while building the version toast are only logged, so neither construction nor the click
 * fails.
 */
package br.com.cyrefen.sistema;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.utils.Utils;

/**
 * Classe que fica individual a sobre do sistema.
 */

public class About extends Dialog {

    /**
     * Tag used for every verbose and error log entry written by this dialog.
     */
    public static final String TAG = "About";

    /**
     * The context is kept by the listeners below, so later logo taps toast through the same
     * context the dialog was built with.
     */
    public About(final Context context) {
        super (context, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        // The layout must be set before any findViewById call, otherwise those lookups find no
        // views.
        setContentView(R.layout.about);
        setTitle(context.getResources().getString(R.string.datacompany));

        ((LinearLayout)findViewById(R.id.linearLayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "Clicou fora da logo.");
                dismiss();
            }
        });

        ((TextView) findViewById(R.id.textViewData)).setText(ConfiguracoesSistemaActivity.getSystemDate(context));

        ((ImageView)findViewById(R.id.imageViewLogo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou na logo.");
                try {
                    Utils.toastDC(context,(context.getString(R.string.versao) + ": " + ConfiguracoesSistemaActivity.getSystemVersion(context)), Toast.LENGTH_LONG).show();
                }catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });

        // This toast runs during construction, before the caller shows the dialog, and repeats
        // exactly what the logo click does.
        try {
            Utils.toastDC(context,(context.getString(R.string.versao) + ": " + ConfiguracoesSistemaActivity.getSystemVersion(context)), Toast.LENGTH_LONG).show();
        }catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "Clicou em voltar.");
        // Default Dialog handling cancels and closes the dialog after the tap is logged.
        super.onBackPressed();
    }


}
