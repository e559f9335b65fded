package br.com.cyrefen;

import android.widget.TextView;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: what the app last told the user in a toast or an alert.
 */
public final class Avisos {

    private Avisos() {
    }

    /** Text of the last toast (the app's toasts carry their text in a TextView). */
    public static String ultimoToast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** Message of the last alert shown. */
    public static String ultimoAlerta() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
