package br.com.zenvatec.androidtools.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import br.com.zenvatec.androidtools.R;

/**
 * Subclasses receive the chosen value through setProgress when the user lifts the finger.
 */
public abstract class SeekBarDialog extends Dialog {

	private SeekBar seekBar = null;
	
	/**
	 * Cria um componente com uma seek bar, sem titulo
	 * 
	 * @param context 
	 * @param maxValue valor maximo desta seek bar
	 * @param progress inicia na posição informada
	 */
	public SeekBarDialog(Context context, int maxValue, int progress) {
		super(context);
		init(null, maxValue, progress);
	}

	/**
	 * Cria um componente com uma seek bar e titulo
	 * 
	 * @param context
	 * @param title objeto R do id do titulo deste componente
	 * @param maxValue valor maximo desta seek bar
	 * @param progress inicia na posição informada
	 */
	public SeekBarDialog(Context context, int title, int maxValue, int progress) {
		super(context);
		init(context.getString(title), maxValue, progress);
	}
	
	/**
	 * Cria um componente com uma seek bar e titulo
	 * 
	 * @param context
	 * @param title titulo deste componente
	 * @param maxValue valor maximo desta seek bar
	 * @param progress inicia na posição informada
	 */
	public SeekBarDialog(Context context, String title, int maxValue, int progress) {
		super(context);
		init(title, maxValue, progress);
	}
	
	private void init(String title, int maxValue, int progress) {
		if (title != null) {
			setTitle(title);
		} else {
			// Window features must be requested before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// The content behind the dialog is not dimmed.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setContentView(R.layout.seekbar_dialog);
		setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams params = getWindow().getAttributes();
	    // Moves the window 200 pixels up from its gravity position.
	    params.y = - 200;
	    getWindow().setAttributes(params);
		seekBar = (SeekBar) findViewById(R.id.seekBarDialog);
		// The max is set before the progress so the progress is not clamped to the default max of
		// 100. For example, progress 150 with max 200 stays 150.
		seekBar.setMax(maxValue);
		seekBar.setProgress(progress);
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_UP == event.getAction()) {
					// Consuming the up event keeps it from the SeekBar, so the value reported is
					// the one from the last move.
					setProgress(seekBar.getProgress());
					return true;
				} else if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
					dismiss();
					return true;
				}
				
				// Any other event is passed to the SeekBar, which moves the thumb.
				return false;
			}
		});
		
	}
	
	/**
	 * Valor da seek bar quando o usuário solta o toque
	 * 
	 * @param progress
	 */
	public abstract void setProgress(int progress);
}
