/*
 * Untitled, undimmed slider dialog, moved up from its default spot, that reports the chosen value
 * to the subclass's setProgress only when the finger lifts. Touching outside closes it.
 */
package br.com.cyrefen.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import br.com.cyrefen.R;

@Deprecated
public abstract class SeekBarDialog  extends Dialog {
	private	  SeekBar seekBar=null;
	public abstract void setProgress(int progress);
	public SeekBarDialog(Context context, String title, int progresMax,int progresInicial) {
		super(context);
				
		// Window features must be requested before setContentView, so this call comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setContentView(R.layout.seekbar_dialog);
		setCanceledOnTouchOutside(true);
		//desloca a janela para cima
		WindowManager.LayoutParams attributesParams = getWindow().getAttributes();
		// y is an offset from the window's gravity position, so a negative value moves the window
		// upward.
		attributesParams.y = -200;
		getWindow().setAttributes(attributesParams);
		
		seekBar = (SeekBar)findViewById(R.id.seekBarDialog);
		seekBar.setMax(progresMax);
		seekBar.setProgress(progresInicial);
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				// Returning true consumes the lift, so the bar's own touch handling skips that
				// event. The value reported is the one reached while dragging.
				if(MotionEvent.ACTION_UP== event.getAction()){
					setProgress(seekBar.getProgress());
					return true;
				}else if(MotionEvent.ACTION_OUTSIDE== event.getAction()){
					dismiss();
					return true;
				}
				return false;
			}
		} );
		
		
	}
	
	
}
