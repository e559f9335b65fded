/*
 * Drives Robolectric screens the way the app and a person would: abrirProxima drains the main
 * looper, takes the intent the last screen started and builds that activity through its lifecycle;
 * textos walks the visible view tree depth-first, collecting texts, hints and spinner selections;
 * salvarPng draws the window into a bitmap and writes it under target/telas. Callers chain them: a
 * click, then abrirProxima for the screen it opened, then textos or salvarPng on that screen.
 */
package br.com.cyrefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts screens as the app starts them and reads what they show.
 */
public final class Tela {

    private Tela() {
    }

    /** Starts the next screen the app asked for, as Android would. */
    public static Activity abrirProxima() {
        // Runs pending main-thread work first, so an intent posted by the preceding click has
        // reached startActivity before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Null when nothing was started; getNextStartedActivity removes the intent it returns, so
        // a second call with no new start also gives null.
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> classe;
        try {
            classe = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // setup runs create, start, postCreate, resume and visible, so the views are attached and
        // laid out before textos or salvarPng read them.
        Activity activity = Robolectric.buildActivity(classe, intent).setup().get();
        // Drains the work the new screen posted during its lifecycle, so lists it fills that way
        // are ready for the caller.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts a person sees on the screen, top to bottom. */
    public static List<String> textos(Activity activity) {
        List<String> textos = new ArrayList<String>();
        if (activity.getTitle() != null) {
            textos.add("[" + activity.getTitle() + "]");
        }
        coletar(activity.getWindow().getDecorView(), textos);
        return textos;
    }

    private static void coletar(View view, List<String> textos) {
        // isShown is false when this view or any ancestor is hidden or detached, so such a view
        // and its whole subtree are left out.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field contributes its hint instead, so a blank EditText still shows up as
            // the text a person would read in it.
            CharSequence texto = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (texto != null && texto.length() > 0) {
                textos.add(texto.toString());
            }
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            textos.add("<" + ((Spinner) view).getSelectedItem() + ">");
        }
        // A Spinner's children are not walked: its selection is already recorded once in angle
        // brackets, and its displayed item would otherwise be listed again.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup grupo = (ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                coletar(grupo.getChildAt(i), textos);
            }
        }
    }

    /** Saves a PNG of the screen (native graphics) and returns its file. */
    public static File salvarPng(Activity activity, String nome) throws Exception {
        View raiz = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a screen not yet measured has width or height 0,
        // and createBitmap throws on that.
        Bitmap bitmap = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(bitmap));
        File arquivo = new File("target/telas/" + nome + ".png");
        // The path is relative to the test process's working directory; mkdirs does nothing when
        // the folder already exists.
        arquivo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(arquivo);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return arquivo;
    }
}
