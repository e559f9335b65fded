/*
 * Shows an HTML string in a titled dialog, rendered by a WebView added at run time, with one
 * button that closes it.
 */
package br.com.cyrefen.printer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import br.com.cyrefen.R;

@Deprecated
public class VisualizarImpressaoDialog extends Dialog implements android.view.View.OnClickListener {
	
	/**
	 * The WebView is built in code and added to linearLayoutVisualizar; menssage is loaded as
	 * HTML, passing the "utf-8" encoding name.
	 */
	public VisualizarImpressaoDialog(Context context, String menssage) {
		super(context);
		setContentView(R.layout.impressoras_visualizar_impressao);
		setTitle("Visualizar Impressão:");
		WebView myWebView = new WebView(context); 
		LinearLayout linearLayoutVisualizar = (LinearLayout) findViewById(R.id.linearLayoutVisualizar);
		linearLayoutVisualizar.addView(myWebView);
		myWebView.loadDataWithBaseURL(null, menssage, "text/html", "utf-8", null);
		Button buttonFechar = (Button) findViewById(R.id.buttonFechar);
		buttonFechar.setOnClickListener(this);
	}

	/**
	 * Only buttonFechar is given this listener, so every call just dismisses the dialog and
	 * nothing is returned to the caller.
	 */
	@Override
	public void onClick(View v) {
		dismiss();
	}
}
