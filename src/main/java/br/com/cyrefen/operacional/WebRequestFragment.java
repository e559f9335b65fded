/*
 * Downloads the text at a URL on an AsyncTask held by a retained fragment, and reports the start
 * and the result to the host activity through TaskCallbacks. The host must implement
 * TaskCallbacks, because attaching casts it. The callback reference is set on attach and cleared
 * on detach. Because the instance is retained, a running task outlives a configuration change and
 * reports to whichever host is attached when it finishes.
 */
package br.com.cyrefen.operacional;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class WebRequestFragment extends Fragment {
	
	/**
	 * Interface de eventos
	 */
	public interface TaskCallbacks {
		void onPreExecute();
        void onPostExecute(String result);
    }
	
	private TaskCallbacks mCallbacks;
	private boolean isRunning = false;
	
	public boolean isRunning(){
		return isRunning;
	}
	
	@SuppressWarnings("deprecation")
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /**
     * On API 23 and later this overload is also reached through onAttach(Context), so it only
     * forwards on older versions, where it is the only attach call.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    public void onAttachToContext(Context context) {
        if (context instanceof Activity) {
            // Throws ClassCastException if the activity does not implement TaskCallbacks.
            mCallbacks = (TaskCallbacks) context;
        }
    }
	
	/**
	 * Ao criar a instancia do fragment
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Mantem entre as mudanças de tela
        setRetainInstance(true);
		
	}
	
	public void execute(String url){
		// Each call starts its own task, and the URL reaches doInBackground as params[0].
		new WebConsult().execute(url);
	}
	
	/**
	 * AsyncTask que lê o conteúdo da URL e repassa o resultado aos callbacks
	 */
	private class WebConsult extends AsyncTask<String, Void, Void> {

		private String result = null;

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before the host's onPreExecute runs.
			WebRequestFragment.this.isRunning = true;
			super.onPreExecute();
			
			if (mCallbacks != null) {
				mCallbacks.onPreExecute();
			}
		}
		
		@Override
		protected Void doInBackground(String... params) {
			String url = params[0];
			
			try {
				// On any exception the stack trace is printed and result stays null, so the host
				// receives null.
				result = readUrl(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Cleared on the background thread, before onPostExecute delivers the result.
			WebRequestFragment.this.isRunning = false;
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// A result that arrives while no activity is attached is dropped.
			if (mCallbacks != null) {
				mCallbacks.onPostExecute(result);
            }
		}

		/**
		 * read url content
		 * 
		 * @param urlString
		 * @return
		 * @throws Exception
		 */
		private String readUrl(String urlString) throws Exception {
			BufferedReader reader = null;
			try {
				URL url = new URL(urlString);
				reader = new BufferedReader(new InputStreamReader(url.openStream()));
				StringBuffer buffer = new StringBuffer();
				int read;
				char[] chars = new char[1024];
				// Reads 1024-character chunks with the platform default charset until end of
				// stream.
				while ((read = reader.read(chars)) != -1)
					buffer.append(chars, 0, read);

				return buffer.toString();

			} finally {
				// The reader is closed whether reading succeeds or throws.
				if (reader != null)
					reader.close();
			}
		}
	}
	
	/**
	 * Ao destruir a instancia do fragment
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}
	
}
