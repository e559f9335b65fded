/*
 * Wraps an Android AlertDialog that shows a message with a yes and a no button. Each constructor
 * calls init, which builds the dialog once from literal strings or from string resource ids
 * resolved through the context. The button listeners read the yes and no callbacks at click time,
 * so the setters may be called before or after construction.
 */
package br.com.zenvatec.androidtools.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConfirmationDialog {
	public interface OnClickNoOption {
		public void noOption();
	}
	public interface OnClickYesOption {
		public void yesOption();
	}
	
	/**
	 * Set by init; calling init again replaces it with a newly built dialog.
	 */
	public AlertDialog alert;
	private OnClickYesOption yes;
	private OnClickNoOption no;
	
	public ConfirmationDialog(Context context,String msg, String buttonYes, String buttonNo) {
		init(context,msg, buttonYes, buttonNo, false);	
	}
	
	/**
	 * Each id goes through getString, so it must name a string resource.
	 */
	public ConfirmationDialog(Context context,int msg, int buttonYes, int buttonNo) {
		init(context, context.getString(msg), context.getString(buttonYes), context.getString(buttonNo), false);
	}
	
	public ConfirmationDialog(Context context,String msg, String buttonYes, String buttonNo, boolean cancelable) {
		init(context,msg, buttonYes, buttonNo, cancelable);	
	}
	
	public ConfirmationDialog(Context context,int msg, int buttonYes, int buttonNo, boolean cancelable) {
		init(context, context.getString(msg), context.getString(buttonYes), context.getString(buttonNo), cancelable);
	}
	
	public void init(Context context,String msg, String buttonYes, String buttonNo, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg)
				.setCancelable(cancelable)
				.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
					public void onClick(
							@SuppressWarnings("unused") final DialogInterface dialog, 
							@SuppressWarnings("unused") final int id) {
						// With no callback set, the button only closes the dialog.
						if (yes != null) {
							yes.yesOption();
						}
					}
				})
				.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
					public void onClick(
							@SuppressWarnings("unused")final DialogInterface dialog, 
							@SuppressWarnings("unused")final int id) {
						if (no != null) {
							no.noOption();
						}
						
					}
				});
		alert = builder.create();
	}
	
	public void show() {
		this.alert.show();
	}
	
	public void setOnClickYesOption(OnClickYesOption yes) {
		this.yes = yes;
	}
	
	public void setOnClickNoOption(OnClickNoOption no) {
		this.no = no;
	}
}
