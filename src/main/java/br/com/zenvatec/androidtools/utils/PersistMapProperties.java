/*
 * Keeps string key/value pairs in a properties file in the app's system directory. The file is
 * loaded once when the object is built and rewritten in full on save. put, remove and the lookups
 * touch only the in-memory Properties until save is called, and a different key name gives a
 * different file.
 */
package br.com.zenvatec.androidtools.utils;

import android.util.Log;

import br.com.zenvatec.androidtools.BuildConfig;
import br.com.zenvatec.androidtools.SystemContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * 
 * Classe para persistir um mapa de propriedade usando o {@link Properties}
 * 
 * 
 */
public class PersistMapProperties {
	public static final String TAG = "PersistMapProperties";
	private Properties defaultProps = null;
	private File pro = null;

	public PersistMapProperties(String packageApp) {
		this.init(packageApp, null);
	}

	public PersistMapProperties(String packageApp, String key) {
		this.init(packageApp, key);
	}

	/**
	 * The file name is the key plus ".properties", e.g. "config" gives config.properties, or
	 * androidtools.properties when the key is null.
	 */
	private void init(String packageApp, String chave) {
		try {
			if (chave == null) {
				chave = "androidtools";
			}

			chave += ".properties";
			this.defaultProps = new Properties();
			this.pro = new File(SystemContext.getSystemDir(packageApp)
					.getAbsolutePath(), chave);
			if (BuildConfig.DEBUG) {
				Log.d(TAG,
						"Local do arquivo de propriedades: "
								+ this.pro.getAbsolutePath());
			}

			if (!this.pro.exists()) {
				// Creating a missing file first lets the load below read it as empty instead of
				// failing.
				this.pro.createNewFile();
			}

			FileInputStream in = new FileInputStream(this.pro);
			try {
				this.defaultProps.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Errors are only logged, so the instance may start with no loaded values.
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public boolean save() {
		return this.save(null);
	}

	/**
	 * store rewrites the whole file with nmLabel as its header comment, so removed keys disappear
	 * from it; returns false if writing fails.
	 */
	public boolean save(String nmLabel) {
		try {
			if (nmLabel == null) {
				nmLabel = "===>>> Zenvatec - AndroidTools <<<===";
			}
			FileOutputStream outStream = new FileOutputStream(this.pro);
			try {
				this.defaultProps.store(outStream, nmLabel);
			} finally {
				outStream.close();
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		}
	}

	public void put(String key, String value) {
		this.defaultProps.setProperty(key, value);
	}

	public String getValue(String key) {
		// Missing keys read as an empty string.
		return this.getValue(key, "");
	}

	public void remove(String key) {
		if (this.defaultProps.containsKey(key)) {
			this.defaultProps.remove(key);
		}
	}

	public boolean containsKey(String key) {
		return this.defaultProps.containsKey(key);
	}

	public String getValue(String key, String defValue) {
		if (this.defaultProps.containsKey(key)) {
			return this.defaultProps.getProperty(key);
		}
		return defValue;
	}
}
