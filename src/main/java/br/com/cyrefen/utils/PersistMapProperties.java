package br.com.cyrefen.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Classe que prove um mecanismo de persistencia para ser usado entre activities ou recuperar configurações.
 *	Ao nome do arquivo sera concatenado <b>.properties</b>
 */
@Deprecated
public class PersistMapProperties {

	private java.util.Properties defaultProps = null;
	public static final String TAG = "PersistMapProperties";
	private File file;

	public PersistMapProperties() {
		init(null);
	}

	public PersistMapProperties(String nameFile) {
		init(nameFile);
	}

	/**
	 * A null name becomes "androidtools". ".properties" is always appended, so "config" reads
	 * "config.properties" from Utils.getSystemDir(), created empty if missing. Failures are only
	 * logged, leaving an empty property set.
	 */
	private void init(String nameFile) {
		FileInputStream in;
		try {
			if(nameFile==null){
				nameFile = "androidtools";
			}
			nameFile += ".properties";
			defaultProps = new Properties();
			
			file  = new File(	Utils.getSystemDir().getAbsolutePath(), nameFile);
			if (!file.exists()) {
				file.createNewFile();
			}
			in = new FileInputStream(	file);
			try {
				defaultProps.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),	e);
		}
	}

	/**
	 * put and remove act only in memory until this runs. It rewrites the whole file and returns
	 * false on any failure.
	 */
	public boolean save() {
		FileOutputStream out = null;
		boolean ret = true;
		try {
			out = new FileOutputStream(file);
			defaultProps.store(out,	"===>>> Acme - AndroidTools <<<===");
			out.close();
		} catch (Exception e) {
			ret = false;
			Log.e(TAG, e.getMessage(),e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
		return ret;
	}
	/**
	 * Adiciona uma propriedade ao File
	 * @param key - chave a ser add
	 * @param value
	 */
	public void put(String key, String value) {
		defaultProps.setProperty(key, value);
	}
	/**
	 * Recupera o valor de uma propriedade
	 * @param key
	 * @return "" - If key not found
	 */
	public String getValue(String key) {
		return getValue(key, "");
	}
	/**
	 * Remove uma propriedade
	 * @param key - valor a ser removido
	 */
	public void remove(String key) {
		if (defaultProps.containsKey(key)) {
			defaultProps.remove(key);
		}
	}

	public boolean containsKey(String key){
		return defaultProps.containsKey(key);
	}

	/**
	 * Recupera o valor da propriedade
	 * @param key - nome da propriedade
	 * @param defaultValue - valor retornado se a chave nao existir
	 * @return
	 */
	public String getValue(String key, String defaultValue) {
		String val = defaultValue;
		if (defaultProps.containsKey(key)) {
			val = defaultProps.getProperty(key);
		}
		return val;
	}
}
