/*
 * Application subclass that holds process-wide state in static fields. These are an application
 * Context, set in onCreate or through setApplicationContext, and a key-value parameter map read
 * through typed getters. The other static helpers use the stored context for app directories,
 * version data, keyboard control, device and network services, and shutting down the process. The
 * map exists only after an instance is built or setApplicationContext runs, so the accessors need
 * one of these first.
 */
package br.com.zenvatec.androidtools;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemContext extends Application {

	public static final String TAG = "SystemContext";

	private static Map<String, Object> infParametros;
	private static Context context;

	/**
	 * The framework builds the Application instance before the app's other components, which
	 * creates the shared map early.
	 */
	public SystemContext() {
		init();
	}

	private static void init() {
		if (infParametros == null) {
			infParametros = new HashMap<String, Object>();
		}
	}

	public static void setApplicationContext(Context appContext) {
		SystemContext.context = appContext;
		init();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		context = getApplicationContext();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Starts activityMain from the caller with FLAG_ACTIVITY_CLEAR_TOP, so if that activity is
	 * already in the task, the activities above it are closed; the intent also carries a boolean
	 * EXIT extra set to true.
	 */
	public static void finishALLActivity(Context actigitylCaller,
			Class activityMain) {
		Intent i = new Intent(actigitylCaller, activityMain);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("EXIT", true);
		actigitylCaller.startActivity(i);
	}

	public static synchronized Context currentContext() {
		return context;
	}

	public static void putValor(final String paramK, final Object paramV) {
		infParametros.put(paramK, paramV);
	}

	public static String getValorAsString(final String paramK) {
		// The typed getters fall back to the given default, or to "", false or 0, only when the
		// key is absent, and then let UtilsValues convert the result.
		return UtilsValues.getStringValue(getValor(paramK, ""));
	}

	public static String getValorAsString(final String paramK,
			final String defaultValue) {
		return UtilsValues.getStringValue(getValor(paramK, defaultValue));
	}

	public static boolean getValorAsBoolean(final String paramK) {
		return UtilsValues.getBooleanValue(getValor(paramK, false));
	}

	public static boolean getValorAsBoolean(final String paramK,
			final boolean defaultValue) {
		return UtilsValues.getBooleanValue(getValor(paramK, defaultValue));
	}

	public static double getValorAsDouble(final String paramK) {
		return UtilsValues.getDoubleValue(getValor(paramK, 0));
	}

	public static double getValorAsDouble(final String paramK,
			final double defaultValue) {
		return UtilsValues.getDoubleValue(getValor(paramK, defaultValue));
	}

	public static int getValorAsInteger(final String paramK) {
		return UtilsValues.getIntegerValue(getValor(paramK, 0));
	}

	public static int getValorAsInteger(final String paramK,
			final int defaultValue) {
		return UtilsValues.getIntegerValue(getValor(paramK, defaultValue));
	}

	public static long getValorAsLong(final String paramK) {
		return UtilsValues.getLongValue(getValor(paramK, 0));
	}

	public static long getValorAsLong(final String paramK,
			final long defaultValue) {
		return UtilsValues.getLongValue(getValor(paramK, defaultValue));
	}

	/**
	 * A key stored with a null value returns null rather than defaultValue, because presence is
	 * tested with containsKey.
	 */
	public static Object getValor(String paramK, Object defaultValue) {
		if (infParametros.containsKey(paramK)) {
			return infParametros.get(paramK);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Returns null both for a missing key and for a key stored as null; contemValor tells the two
	 * apart.
	 */
	public static Object getValor(String paramK) {
		return infParametros.get(paramK);
	}

	public static boolean contemValor(String paramK) {
		return infParametros.containsKey(paramK);
	}

	public static void removeTodosValores() {
		// Swaps in a fresh map rather than clearing the existing one.
		infParametros = new HashMap<String, Object>();
	}

	public static void removeValor(String key) {
		if (infParametros.containsKey(key)) {
			infParametros.remove(key);
		}
	}

	public static boolean isValor(String paramK) {
		return infParametros.containsKey(paramK);
	}

	public static File getSystemDir(String dir) {
		// getDir gives a directory private to the app, and mkdirs covers the case where it does
		// not exist yet.
		File systemDir = context.getDir(dir, MODE_PRIVATE);

		if (!systemDir.exists()) {
			systemDir.mkdirs();
		}

		return systemDir;
	}

	@Deprecated
	public static File getSystemTempDir() {
		File f = context.getFilesDir();
		File ft = new File(f.getAbsolutePath() + File.separator + "temp");

		// Permissions are set with a shell chmod only when the folder is first created; a failed
		// command is logged and the folder is still returned.
		if (!ft.exists()) {
			ft.mkdirs();
			try {
				String cmd = "chmod 700 " + ft.getAbsolutePath();
				Runtime.getRuntime().exec(cmd);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		return ft;
	}

	/**
	 * Retorna a versão do sistema
	 * 
	 * @return versionName
	 * @throws PackageManager.NameNotFoundException
	 *             Em caso de uma versão não definida.
	 */
	public static String getVersionName() throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0).versionName;
	}

	/**
	 * Retorna o código da versão do sistema
	 * 
	 * @return versionCode
	 * @throws PackageManager.NameNotFoundException
	 *             Em caso de uma versão não definida.
	 */
	public static int getVersionCode() throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0).versionCode;
	}

	public static void openKeyboard(IBinder iBinder) {
		InputMethodManager imm = (InputMethodManager) currentContext()
				.getSystemService(INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly; because this call
		// toggles, it hides a keyboard that is already shown.
		imm.toggleSoftInputFromWindow(iBinder, InputMethodManager.SHOW_FORCED,
				0);
	}

	public static void closeKeyboard(Context context) {
		// The context must be an Activity; with no focused view there is no window token, so
		// nothing is hidden.
		if (((Activity) context).getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

	public static String getIMEI() {
		return ((TelephonyManager) SystemContext.currentContext()
				.getSystemService(TELEPHONY_SERVICE)).getDeviceId();
	}

	public static void killApp() {
		// Notifications are cancelled first because nothing runs after killProcess ends the
		// current process.
		cancelAllNotifications();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void cancelAllNotifications() {
		Object service = currentContext().getSystemService(
				Context.NOTIFICATION_SERVICE);
		if (service != null) {
			((NotificationManager) service).cancelAll();
		}
	}

	public static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static TimeZone getTimeZone() {
		return android.text.format.DateFormat
				.getDateFormat(SystemContext.currentContext()).getTimeZone();
	}

	public static Locale getLocale() {
		return SystemContext.currentContext().getResources()
				.getConfiguration().locale;
	}

	/**
	 * Retorna o serviço do WifiManager
	 * 
	 * @return WifiManager
	 */
	public static WifiManager getWifiManager() {
		return (WifiManager) context.getSystemService(WIFI_SERVICE);
	}

	/**
	 * Informações do estado atual da rede.
	 * 
	 * @return NetworkInfo
	 */
	public static NetworkInfo getNetworkInfo() {
		// getActiveNetworkInfo returns null when no network is active, so callers must check the
		// result.
		return ((ConnectivityManager) SystemContext.currentContext()
				.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
