package br.com.zenvatec.androidtools.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 
 * Classe com métodos utilitários
 * 
 * 
 */
public class UtilsValues {

	public static String TAG = "UtilsValues";

	/**
	 * 
	 * Método para pegar o valor sendo um inteiro
	 * 
	 */
	public static int getIntegerValue(Object obj) {
		return getIntegerValue(obj, 0);
	}

	/**
	 * 
	 * Método para pegar o valor sendo um inteiro
	 * 
	 */
	public static int getIntegerValue(Object obj, int def) {
		try {
			if (obj != null) {
				// Parses the text form of obj, so Double 1.0 becomes "1.0", fails, and returns
				// def.
				return Integer.parseInt(String.valueOf(obj));
			} else {
				return def;
			}
		} catch (Exception error) {
			Log.w(TAG, error.getMessage(), error);
			return def;
		}
	}

	/**
	 * 
	 * Método para pegar o valor sendo um booleano
	 * 
	 */
	public static boolean getBooleanValue(Object obj) {
		return getBooleanValue(obj, false);
	}

	/**
	 * 
	 * Método para pegar o valor sendo um booleano
	 * 
	 */
	public static boolean getBooleanValue(Object obj, boolean def) {
		try {
			// parseBoolean gives true only for "true", case ignored; anything else gives false.
			// A null value gives def.
			return obj != null ? Boolean.parseBoolean(String.valueOf(obj)) : def;
		} catch (Exception error) {
			Log.w(TAG, error.getMessage(), error);
			return def;
		}
	}

	/**
	 * 
	 * Método para pegar o valor sendo uma string
	 * 
	 */
	public static String getStringValue(Object obj) {
		return getStringValue(obj, null);
	}

	/**
	 * 
	 * Método para pegar o valor sendo uma string
	 * 
	 */
	public static String getStringValue(Object obj, String def) {
		if (obj != null) {
			return String.valueOf(obj);
		} else {
			return def;
		}
	}

	/**
	 * 
	 * Método para pegar o valor sendo um Long
	 * 
	 */
	public static Long getLongValue(Object obj) {
		// Returns a Long object so callers can pass null as the default.
		return getLongValue(obj, new Long(0));
	}

	/**
	 * 
	 * Método para pegar o valor sendo um Long
	 * 
	 */
	public static Long getLongValue(Object obj, Long def) {
		try {
			if (obj != null) {
				return Long.parseLong(String.valueOf(obj));
			} else {
				return def;
			}
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
			return def;
		}
	}

	/**
	 * 
	 * Método para pegar o valor sendo um Double
	 * 
	 */
	public static Double getDoubleValue(Object obj) {
		return getDoubleValue(obj, new Double(0));
	}

	/**
	 * 
	 * Método para pegar o valor sendo um Double
	 * 
	 */
	public static Double getDoubleValue(Object obj, Double def) {
		try {
			if (obj != null) {
				// Uses Java number syntax: "1.5" parses, "1,5" fails and returns def.
				return Double.parseDouble(String.valueOf(obj));
			} else {
				return def;
			}
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
			return def;
		}
	}

	/**
	 * 
	 * Método para conferir se um valor esta sendo inteiro
	 * 
	 */
	public static boolean isInteger(String value) {
		int tamanho = value.length();
		for (int k = 0; k < tamanho; k++) {
			// Any sign or dot fails. Character.isDigit also accepts non-ASCII digits.
			if (!Character.isDigit(value.charAt(k))) {
				return false;
			}
		}
		// An empty string is not an integer.
		return tamanho > 0;
	}

	/**
	 * 
	 * Método para validar uma data
	 * 
	 */
	public static boolean isDate(String date, String formato) {

		DateFormat dateFormat = new SimpleDateFormat(formato);
		Calendar cal = new GregorianCalendar();

		try {

			// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
			// failing.
			cal.setTime(dateFormat.parse(date));

		} catch (ParseException e) {
			return false;
		}

		// Assumes day, month and year in that order, split at any non-digit ("/", "-", "."). Example:
		// "31/02/2021" with dd/MM/yyyy parses as 3 March; day 31 differs from 3, so it fails.
		String dia = date.split("\\D+")[0];
		String mes = date.split("\\D+")[1];
		String ano = date.split("\\D+")[2];
		if (new Integer(dia).intValue() != new Integer(cal
				.get(Calendar.DAY_OF_MONTH)).intValue()) {
			return false;
		}
		// Calendar.MONTH counts from 0, hence the +1.
		if (new Integer(mes).intValue() != new Integer(cal.get(Calendar.MONTH) + 1)
				.intValue()) {
			return false;
		}
		if (new Integer(ano).intValue() != new Integer(cal.get(Calendar.YEAR))
				.intValue()) {
			return false;
		}
		return true;
	}

	/**
	 * 
	 * Método para converter uma string para data no fotmato informado.
	 * 
	 */
	public static Date stringToDate(String data, String formato)
			throws Exception {
		SimpleDateFormat form = new SimpleDateFormat(formato);
		return new Date(form.parse(data).getTime());
	}

	/**
	 * 
	 * Método para converter uma data no fotmato informado.
	 * 
	 */
	public static String dateToString(Long dataLong, String formato) {
		return dateToString(new Date(dataLong), formato);
	}

	/**
	 * 
	 * Método para converter uma data no fotmato informado.
	 * 
	 */
	public static String dateToString(Date data, String formato) {
		SimpleDateFormat dateFormat = null;
		if (formato != null) {
			dateFormat = new SimpleDateFormat(formato);
		} else {
			// A null format uses the locale's default date and time pattern.
			dateFormat = new SimpleDateFormat();
		}
		return dateFormat.format(data);
	}

	/**
	 * 
	 * Método que retorna verdadeiro quando o número não possui parte
	 * fracionária
	 * 
	 */
	public static boolean isDecimal(double value) {
		// True when there is no fractional part: 3.0 gives true, 3.5 gives false.
		if ((value % 1) == 0) {
			return true;
		} else {
			return false;
		}
	}
}
