/*
 * Idle-session timer kept as one shared instance. startSession launches a background thread that
 * counts seconds, and registerTouchEvent resets the count. When the count passes the duration, the
 * session ends and the app returns to activityTop through SystemContext.finishALLActivity. If kill
 * mode is on, a second thread counts killAppSeconds more, then finishes the monitored activity and
 * the process. Both threads use the activity recorded by setActivityMonitor, so it must be set
 * before a session expires.
 */
package br.com.zenvatec.androidtools;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class SessionManager {
	public static final String TAG = "SessionManager";

	public interface OnKillAppListener {
		public void KillApp();
	}

	private static SessionManager sm;
	private volatile boolean monitorSession;
	private volatile int duration;
	private volatile int killAppSeconds;
	private volatile int killAppSecondsCount;
	private volatile int durationCount;
	/**
	 * Each initSession raises this number, and a monitor thread keeps running only while its
	 * captured value matches, so starting a new session retires the older thread within about a
	 * second.
	 */
	private volatile int sessionId;
	private boolean killApp;
	private Context activityContext;
	private Class activityTop;
	private OnKillAppListener onKillApp;

	private SessionManager() {
		this.monitorSession = false;
		this.duration = 0;
		this.durationCount = 0;
		this.killApp = false;
		this.killAppSeconds = 0;
		this.killAppSecondsCount = 0;
		this.onKillApp = null;
	}

	public static SessionManager getInstance() {
		if (sm == null)
			sm = new SessionManager();

		return sm;
	}

	public void startSession(int duration, Class activityTop) {
		if (duration > 0) {
			if (BuildConfig.DEBUG
					|| SystemContext.getValorAsBoolean("modoDebug")) {
				Log.d(TAG, "Sessão iniciada para: " + duration + " segundos.");
			}
			if (activityTop != null) {
				this.activityTop = activityTop;
			}

			if (duration > 0) {
				this.duration = duration;
			}
			initSession();
		} else {
			if (BuildConfig.DEBUG
					|| SystemContext.getValorAsBoolean("modoDebug")) {
				Log.d(TAG, "Sessão não iniciada.");
			}
		}
	}

	/**
	 * Restarts monitoring with the duration and activityTop kept from an earlier call.
	 */
	public void startSession() {
		initSession();
	}

	public void finishSession() {
		monitorSession = false;
	}

	public void finishKillAppOnFinishSession() {
		killApp = false;
	}

	public void registerTouchEvent() {
		synchronized (this) {
			durationCount = 0;
			killAppSecondsCount = 0;
		}
	}

	private void initSession() {
		final int session;
		synchronized (this) {
			session = ++sessionId;
		}
		monitorSession = true;
		new Thread() {
			@Override
			public void run() {
				durationCount = 0;
				while (monitorSession && session == sessionId) {
					// Example: with duration 300 and no touch events, the count reaches 301 after
					// about 301 one-second sleeps, and then the session ends.
					if (durationCount > duration) {
						finishSession();
						SystemContext.finishALLActivity(activityContext,
								activityTop);
						startContKillApp();

						if (BuildConfig.DEBUG
								|| SystemContext
										.getValorAsBoolean("modoDebug")) {
							Log.d(TAG, "Sessão interrompida.");
						}
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						synchronized (SessionManager.this) {
							if (session == sessionId) {
								durationCount++;
							}
						}
					}
				}
			}
		}.start();
	}

	private void startContKillApp() {
		new Thread() {
			@Override
			public void run() {
				killAppSecondsCount = 0;
				// Keeps counting only while kill mode is on, monitoring is off and the current
				// activity is activityTop (or no activityTop was set); a new session or leaving
				// that activity stops the countdown.
				while (killApp
						&& !monitorSession
						&& (activityTop == null || activityTop
								.equals(activityContext.getClass()))) {
					if (killAppSecondsCount > killAppSeconds) {
						if (onKillApp != null) {
							onKillApp.KillApp();
						}
						if (BuildConfig.DEBUG
								|| SystemContext
										.getValorAsBoolean("modoDebug")) {
							Log.d(TAG, "Encerrando a aplicação.");
						}
						((Activity) activityContext).finish();
						SystemContext.killApp();
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						synchronized (SessionManager.this) {
							killAppSecondsCount++;
						}
					}
				}
			}
		}.start();
	}

	public void setActivityMonitor(Context activity) {
		// While no session is monitored, an activity other than activityTop is finished as soon as
		// it registers.
		if (!monitorSession && activityTop != null
				&& !activityTop.getName().equals(activity.getClass().getName())) {
			((Activity) activity).finish();
		}
		this.activityContext = activity;
	}

	public Context getActivityMonitor() {
		return this.activityContext;
	}

	public void killAppOnFinishSession(int seconds) {
		killApp = true;
		this.killAppSeconds = seconds;
		// Starts the countdown right away; if a session is still being monitored the loop exits at
		// once, and counting starts again when that session expires.
		startContKillApp();
	}

	public void setOnKillApp(OnKillAppListener event) {
		this.onKillApp = event;
	}
}
