/*
 * Intent service that tails logcat output filtered through grep and keeps the last 100 timestamped
 * lines in memory. It broadcasts each new line with ACTION_LOG_OUT under the "sendLog" extra. A
 * receiver registered in onCreate answers ACTION_LOG_IN broadcasts by sending a copy of the
 * buffered lines under "lastLogs". onHandleIntent never returns: it restarts the logcat process
 * one second after it ends or fails.
 */
package br.com.cyrefen.servicos;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import br.com.cyrefen.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
@Deprecated
public class LogService extends IntentService {
	
    public static final String ACTION_LOG_IN = "br.com.cyrefen.GET_LOGS_IN"; 
    public static final String ACTION_LOG_OUT = "br.com.cyrefen.GET_LOGS_OUT";
    public static final String LOG ="log";
    /**
     * Extra key for the full buffer sent in reply to ACTION_LOG_IN.
     */
    public static final String GETLASTLOGS="lastLogs";
    /**
     * Extra key for a single new line broadcast as it is read.
     */
    public static final String GETLOGS="sendLog";
    /**
     * Shared between the handler thread that fills it and the receiver that copies it; every
     * access synchronizes on the list itself.
     */
    private LinkedList<String> strList = null; 
    private LogReceive logReceive = null;
    
    
    public LogService() {
        super("LogService");
    }
	
    @Override
	public void onCreate() {
		super.onCreate();
		// Created before the receiver is registered, so onReceive never sees it unset.
		this.strList = new LinkedList<String>();
		IntentFilter filter = new IntentFilter(ACTION_LOG_IN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        logReceive = new LogReceive();
        registerReceiver(logReceive, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration made in onCreate.
		unregisterReceiver(logReceive);
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		while(true) {
			
			Process process = null;
			try {
				// Runs through "sh -c" so the pipe into grep is handled by the shell.
				process = Runtime.getRuntime().exec(new String[] {"sh", "-c", "logcat | grep br.com.cyrefen*"});
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));
				String line = "";
				while ((line = bufferedReader.readLine()) != null) {
					synchronized (strList) {
						strList.add(Utils.getDataHoje("dd/MM/yyyy HH:mm:ss") + ": " + line + "\n");
                    
						// Trims from the front, so only the 100 newest lines are kept.
						while(strList.size() > 100)
							strList.remove(0);
					}
					
					// The broadcast takes its own timestamp, which can differ from the stored one
					// by the time between the two calls.
					sendLog(Utils.getDataHoje("dd/MM/yyyy HH:mm:ss") + ": " + line);
					// A 10 ms pause per line limits how fast broadcasts are sent.
					Thread.sleep(10);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (process != null) {
					// Stops the logcat process whenever reading ends, normally or by exception,
					// before the restart delay.
					process.destroy();
				}
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void sendLog(String log) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOG_OUT);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(GETLOGS, log +"\n" );
		sendBroadcast(intent);
	}
	
	public class LogReceive extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent service) {
			if (service.getAction().equals(ACTION_LOG_IN)) {
				// Nothing is sent while the buffer is empty.
				if(strList != null && !strList.isEmpty()){
					Intent intent = new Intent();
        			intent.setAction(ACTION_LOG_OUT);
        			intent.addCategory(Intent.CATEGORY_DEFAULT);
        			ArrayList<String> copy;
        			synchronized (strList) {
        				// Copies under the lock so the broadcast carries a snapshot that later
        				// reads cannot change.
        				copy = new ArrayList<String>(strList);
        			}
        			intent.putExtra(GETLASTLOGS, copy);
        			sendBroadcast(intent);
				}
			}
		}
	}
}
