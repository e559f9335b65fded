package br.com.zenvatec.androidtools.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;

import br.com.zenvatec.androidtools.SystemContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * 
 * Classe utilitária com métodos comuns
 * 
 * 
 */
public class Utils {

	/**
	 * 
	 * Método para exibir um alerta simples
	 * 
	 */
	public static void alert(Context context, String message) {
		Utils.alert(context, null, message, null);
	}

	/**
	 * 
	 * Método para exibir um alerta com ação de click do OK
	 * 
	 */
	public static void alert(Context context, String message,
			DialogInterface.OnClickListener listener) {
		Utils.alert(context, null, message, listener);
	}

	/**
	 * 
	 * Método para exibir um alerta simples
	 * 
	 */
	public static void alert(Context context, String title, String message) {
		Utils.alert(context, title, message, null);
	}

	/**
	 * 
	 * Método para exibir um alerta com ação de click do OK
	 * 
	 */
	public static void alert(Context context, String title, String message,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		// A null listener still shows the OK button; it just closes the dialog.
		builder.setMessage(message).setNeutralButton("OK", listener).show();
	}

	/**
	 * 
	 * Método para realizar cópia de arquivos semelhante ao comando do linux
	 * "cp"
	 * 
	 */
	public static boolean copy(File origem, File destino, boolean overwrite)
			throws IOException {
		// Returns false without touching an existing destination unless overwrite is set.
		if (destino.exists()) {
			if (!overwrite) {
				return false;
			}
		}
		FileInputStream infile = new FileInputStream(origem);
		try {
			FileOutputStream outfile = new FileOutputStream(destino);
			try {
				FileChannel inChannel = infile.getChannel();
				FileChannel outChannel = outfile.getChannel();
				// Copies from position 0 through the source size straight between the channels.
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} finally {
				outfile.close();
			}
		} finally {
			infile.close();
		}
		return true;
	}

	/**
	 * 
	 * Método para formatar um tamanho
	 * 
	 */
	public static String readableFileSize(long size) {
		// Zero and negative sizes both give "0" with no unit.
		if (size <= 0) {
			return "0";
		}
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// Counts the whole 1024 steps in size. Example: 1536 gives 1, so 1536 / 1024 = 1.5 and the
		// result is "1.5 KB"; 1023 gives 0 and "1,023 B".
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size
				/ Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}

	/**
	 * 
	 * Método para ler um arquivo. O retorno é um array de bytes.
	 * 
	 */
	public static byte[] lerArquivoEmBytes(File arquivo) throws Exception {
		return Utils.lerArquivoEmBytes(new FileInputStream(arquivo));
	}

	/**
	 * 
	 * Método para ler um arquivo. O retorno é um array de bytes.
	 * 
	 */
	public static byte[] lerArquivoEmBytes(InputStream in) throws Exception {
		try {
			return IOUtils.toByteArray(in);
		} finally {
			// Closes the stream even when the read fails; the caller's stream is always closed.
			in.close();
		}
	}

	/**
	 * 
	 * Método para deletar um diretório recursivamente
	 * 
	 */
	public static boolean deleteDir(File dir) {
		// Children go first because a directory is only deleted once empty.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0, z = children.length; i < z; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				// Stops at the first failure, so some entries may already be gone.
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * 
	 * Método para concatenar uma String a esquerda ou direita até atingir um
	 * tamanho determinado
	 * 
	 */
	public static String fixString(String value, boolean left, String car,
			int size) {
		if (value != null) {
			StringBuilder newValue = new StringBuilder("");
			// Adds one car for each character missing up to size. A value already at least size
			// long comes back unchanged.
			for (int x = value.length(); x < size; x++) {
				newValue.append(car);
			}
			// With left true the padding goes after value; otherwise before it. Example: ("7",
			// false, "0", 3) gives "007".
			if (left) {
				return (value + newValue.toString());
			} else {
				return newValue.append(value).toString();
			}
		} else {
			return "";
		}
	}

	/**
	 * 
	 * Método para formatar uma data automaticamente de acordo com o sistema
	 * operacional
	 * 
	 */
	public static String formatDate(Object obj) {
		// Uses the date format of the device's current settings.
		return DateFormat.getDateFormat(SystemContext.currentContext()).format(
				obj);
	}

	/**
	 * 
	 * Método para formatar uma data automaticamente de acordo com o sistema
	 * operacional
	 * 
	 */
	public static String formatDate(Date obj) {
		return DateFormat.getDateFormat(SystemContext.currentContext()).format(
				obj);
	}

	/**
	 * 
	 * Método para formatar uma data automaticamente de acordo com o sistema
	 * operacional
	 * 
	 */
	public static String formatDate(long time) {
		return DateFormat.getDateFormat(SystemContext.currentContext()).format(
				new Date(time));
	}

	/**
	 * 
	 * Método para formatar uma hora automaticamente de acordo com o sistema
	 * operacional
	 * 
	 */
	public static String formatTime(Object obj) {
		return DateFormat.getTimeFormat(SystemContext.currentContext()).format(
				obj);
	}

	/**
	 * 
	 * Método para formatar uma hora automaticamente de acordo com o sistema
	 * operacional
	 * 
	 */
	public static String formatTime(Date obj) {
		return DateFormat.getTimeFormat(SystemContext.currentContext()).format(
				obj);
	}

	/**
	 * 
	 * Método para formatar uma hora automaticamente de acordo com o sistema
	 * operacional
	 * 
	 */
	public static String formatTime(long time) {
		return DateFormat.getTimeFormat(SystemContext.currentContext()).format(
				new Date(time));
	}

	/**
	 * 
	 * Método para fazer o parse de uma string para data de acordo com o sistema
	 * operacional
	 * 
	 */
	public static Date parseDate(String value) throws ParseException {
		return DateFormat.getDateFormat(SystemContext.currentContext()).parse(
				value);
	}

	/**
	 * 
	 * Método para capturar o stacktrace de uma exceção
	 * 
	 */
	public static String getStackTrace(final Throwable throwable) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw, true);
		throwable.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

	/**
	 * 
	 * Método para "zipear" um arquivo
	 * 
	 */
	public static void zipFile(File inputFile, File outputFile)
			throws IOException {
		FileInputStream in = null;
		FileOutputStream out = null;
		ZipOutputStream zos = null;
		try {
			in = new FileInputStream(inputFile);
			out = new FileOutputStream(outputFile);
			zos = new ZipOutputStream(out);

			// The entry takes only the file name, with no folders.
			ZipEntry ze = new ZipEntry(inputFile.getName());
			zos.putNextEntry(ze);
			int len = 1000;
			byte[] buffer = new byte[len];
			int read;
			while ((read = in.read(buffer, 0, len)) != -1) {
				zos.write(buffer, 0, read);
			}
			zos.closeEntry();
		} catch (IOException e) {
			// Closing still runs in finally before the exception reaches the caller.
			throw e;
		} finally {
			if (zos != null) {
				try {
					zos.closeEntry();
					zos.close();
				} catch (IOException e) {
					throw e;
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw e;
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					throw e;
				}
			}
		}
	}

	/**
	 * 
	 * Método para "zipar" vários arquivos
	 * 
	 */
	public static void zipFile(File zipFile, Map<String, File> srcFiles)
			throws IOException {

		try {
			// create byte buffer
			byte[] buffer = new byte[1024];

			FileOutputStream fos = new FileOutputStream(zipFile);

			ZipOutputStream zos = new ZipOutputStream(fos);
			try {
				Set<String> keys = srcFiles.keySet();
				// Each map key is the entry name inside the archive, so it may hold a folder path such
				// as "logs/a.txt".
				for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
					String key = iterator.next();
					File srcFile = srcFiles.get(key);
					FileInputStream fis = new FileInputStream(srcFile);
					try {
						// begin writing a new ZIP entry, positions the stream to the
						// start of the entry data
						zos.putNextEntry(new ZipEntry(key));
						int length;

						while ((length = fis.read(buffer)) > 0) {
							zos.write(buffer, 0, length);
						}
						zos.closeEntry();
					} finally {
						// close the InputStream
						fis.close();
					}
				}
			} finally {
				// close the ZipOutputStream
				zos.close();
			}
		} catch (IOException ioe) {
			System.out.println("Error creating zip file: " + ioe);
			throw ioe;
		}

	}

	/**
	 * 
	 * Método para converter um valor nulo para String vazia
	 * 
	 */
	public static String blankIfIsNull(String value) {
		return (value == null ? "" : value);
	}

}
