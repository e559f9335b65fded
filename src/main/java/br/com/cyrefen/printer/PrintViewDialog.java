/*
 * Shows a bitmap full screen with buttons to print it or share it. A tap prints to the default
 * printer when ImpressorasBean finds one; otherwise it falls into the same selection flow that a
 * long press always opens. Printing runs in the inner PrinterExecute task, which still reads the
 * bitmap and recycleBitmap fields after the dialog has been dismissed. Sharing saves the bitmap as
 * a PNG and opens a share chooser.
 */
package br.com.cyrefen.printer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.operacional.DCException;
import br.com.cyrefen.printer.driver.LeopardoA7;
import br.com.zenvatec.androidtools.dialogs.ListViewSelectableItemDialog;
import br.com.zenvatec.androidtools.utils.BitmapManager;
import br.com.zenvatec.androidtools.utils.ListAdapterValues;
import br.com.zenvatec.androidtools.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PrintViewDialog extends Dialog {
	/**
	 * Defaults to true. The bitmap is then passed to BitmapManager for recycling after a print
	 * that returns true, and again after the share chooser starts.
	 */
	private boolean recycleBitmap = true;
	private Bitmap bitmap;
	private Context context;

	public PrintViewDialog(Context context, Bitmap bitmap) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		init(context, bitmap, true);
	}

	public PrintViewDialog(Context context, Bitmap bitmap, boolean showPrinterButton) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		init(context, bitmap, showPrinterButton);
	}
	
	private void init(Context context, Bitmap bitmap, boolean showPrinterButton) {
		setContentView(R.layout.activity_print_view);
		this.context = context;
		this.bitmap = bitmap;
		ImageView image = (ImageView) findViewById(R.id.imageViewPrintView);
		image.setImageBitmap(bitmap);
		
		ImageButton imageButtonPrinter = ((ImageButton) findViewById(R.id.imageButtonPrinter));
		imageButtonPrinter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				printer();
			}
		});
		// A long press skips the default-printer lookup and goes straight to the printer list. The
		// fresh bean is used only for its list() call.
		imageButtonPrinter.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ImpressorasBean impressorasBean = new ImpressorasBean();
				selectSearchPrinter(impressorasBean);
				return true;
			}
		});
		
		if(showPrinterButton) {
			imageButtonPrinter.setVisibility(View.VISIBLE);
		}
		else {
			imageButtonPrinter.setVisibility(View.GONE);
		}
		
		((ImageButton) findViewById(R.id.imageButtonShare)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
	}
	
	public void printer() {
		ImpressorasBean impressorasBean = new ImpressorasBean();
		// When a default is found, that same bean is handed to the task. The dialog closes at once
		// while printing continues in the background.
		if(impressorasBean.findImpressoraDefault()) {
			new PrinterExecute().execute(impressorasBean);
			dismiss();
		}
		else {
			selectSearchPrinter(impressorasBean);
		}
	}
	
	/**
	 * With several printers, a chooser labels each one by getNmdispositivo and getIdmacaddress and
	 * prints the picked one. With exactly one printer it prints directly. With none it only alerts
	 * and leaves this dialog open.
	 */
	@SuppressWarnings("unchecked")
	private void selectSearchPrinter(final ImpressorasBean impressorasBean) {
		ArrayList<?> array = impressorasBean.list();
		if(array.size() > 1) {
			ListAdapterValues listAdapterValues = new ListAdapterValues(context);
			
			for (ImpressorasBean printer : (ArrayList<ImpressorasBean>) array) {
				listAdapterValues.add(printer, printer.getNmdispositivo(), printer.getIdmacaddress());
			}
			
			ListViewSelectableItemDialog listViewSelectableItemDialog = new ListViewSelectableItemDialog(context, "Selecione a impressora:", null, listAdapterValues, false);
			listViewSelectableItemDialog.setOnItemAction(new ListViewSelectableItemDialog.OnItemAction() {
				@Override
				public boolean onItemAction(Object rsultValue, int id, String label) {
					new PrinterExecute().execute(rsultValue);
					return true;
				}
			});
			listViewSelectableItemDialog.show();
			// This dialog closes as soon as the chooser appears. Since only onItemAction starts a
			// print, backing out of the chooser prints nothing.
			dismiss();
		}
		else if(!array.isEmpty()) {
			new PrinterExecute().execute(array.get(0));
			dismiss();
		}
		else {
			Utils.alert(context, "Nenhuma impressora pareada configurada. Para configurar, entre como \"master\", vá em OUTROS, Configuração, Impressoras e adicione uma impressora já pareada.");
		}
	}
	
	/**
	 * Shows a toast before sending and sends on a background thread. If the driver threw a
	 * DCException, its message is shown in an alert on the UI thread. A print that returns false
	 * neither recycles nor alerts.
	 */
	private class PrinterExecute extends AsyncTask<Object, Void, Void> {
		private String error = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			br.com.cyrefen.utils.Utils.toastDC(context, "Enviando...", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(error != null) {
				Utils.alert(context, error);
			}
		}
		
		@Override
		protected Void doInBackground(Object... params) {
			LeopardoA7 operacionalLeopardoA7 = new LeopardoA7();
			try {
				if(operacionalLeopardoA7.print((ImpressorasBean)params[0], bitmap)) {
					if(recycleBitmap) {
						BitmapManager.getInstance().recycleBitmap(bitmap);
					}
				}
			} catch (DCException e) {
				this.error = e.getMessage();
			}
			return null;
		}
	}
	
	private void share() {
		// The subject text comes from the mnVendedorLogado system property. If that property is
		// unset, string concatenation puts "null" into the subject.
		final String MnVendedor=System.getProperty("mnVendedorLogado");
		Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Compartilhado por " + MnVendedor);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, "Segue em anexo.");
		ArrayList<Uri> uris = new ArrayList<Uri>(); 
		
		File path = br.com.cyrefen.utils.Utils.createExternalTempDirFiles();
		File imagem = new File(path, "printview.png");
		// Removes the previous export first. If saving then fails, the stack trace is printed, the
		// user is alerted and nothing is shared.
		if(imagem.exists()) {
			imagem.delete();
		}
		try {
			BitmapManager.getInstance().saveBitmap(bitmap, imagem);
		} catch (IOException e) {
			e.printStackTrace();
			Utils.alert(context, "Não foi possível salvar a imagem para compartilhar.");
			return;
		}
		uris.add(Uri.parse("file://" + imagem));
		sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		sharingIntent.setType("message/rfc822");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
		}
		context.startActivity(Intent.createChooser(sharingIntent, "Compartilhar:"));
		dismiss();
		// Recycling right after startActivity works here because the shared content is the PNG on
		// disk, not the bitmap.
		if(recycleBitmap) {
			BitmapManager.getInstance().recycleBitmap(bitmap);
		}
	}

	public void setRecycleBitmap(boolean recycleBitmap) {
		this.recycleBitmap = recycleBitmap;
	}
}
