/*
 * Holds raw text lines and sends them over a BluetoothService in batches, each line followed by a
 * newline. Also locates a logo file in the printer config folder.
 */
package br.com.cyrefen.printer.driver;

import android.util.Log;

import br.com.cyrefen.printer.BluetoothService;
import br.com.cyrefen.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class GenericPrinter {

	public static String TAG = "GenericPrinter";
	
	private ArrayList<byte[]> texto = new ArrayList<byte[]>();
	
	public void addLineText(byte[] text) {
		texto.add(text);
	}

	/**
	 * Replaces the list, so lines added earlier are dropped and not sent by the next writeText.
	 */
	public void clean() {
		texto = new ArrayList<byte[]>();
	}
	
	public void writeText(BluetoothService mService) throws Exception {
		try {
			// Envia as linhas em blocos, com pausa entre um bloco e outro
			int totalCaracter = 0;
			int lineInicial = 0;
			int tamanho = texto.size();
			for (int i = 0; i < tamanho; i++) {
				byte[] obj = texto.get(i);
				totalCaracter += obj.length;
				totalCaracter += 1;// quebra linha
				
				// Flushes when a batch reaches 2500 bytes or at the last line, then waits 30
				// seconds. For example, sixty 100-byte lines cost 101 bytes each, so they go out
				// as 25, 25 and 10 lines: three writes and 90 s of pauses.
				if (totalCaracter >= 2500 || i >= tamanho - 1) {
					int lineFinal = i + 1;
					byte[] buffer = getBytesPrint(lineInicial, lineFinal, texto, totalCaracter);
					mService.write(buffer);
					lineInicial = lineFinal;
					totalCaracter = 0;
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {};
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			throw e;
		}
	}

	private static byte[] getBytesPrint(int linhainicial, int linhafinal, ArrayList<byte[]> texto, int totalBuffer) {
		byte[] breakLine = "\n".getBytes();
		
		byte[] buffer = null;
		int inicio = 0;
		for (int i = linhainicial; i < linhafinal; i++) {
			byte[] obj = texto.get(i);

			byte[] line = null;
			line = (byte[]) obj;

			if (buffer == null) {
				buffer = new byte[totalBuffer];
			}
			
					System.arraycopy(line, 0, buffer, inicio, line.length);
					inicio += line.length;
					
					System.arraycopy(breakLine, 0, buffer, inicio, breakLine.length);
					inicio += breakLine.length;
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {};
		}
		return buffer;
	}
	
	/**
	 * Returns null for a null or blank name, or when the file does not exist under
	 * Utils.getLocalFileConfigPrinter().
	 */
	public static File getFileLogo(String nmarqlogo) {
		if (nmarqlogo != null && !"".equals(nmarqlogo.trim())) {
			File fileLogo = new File(Utils.getLocalFileConfigPrinter(), nmarqlogo);
			if (fileLogo.exists()) {
				return fileLogo;
			}
		}
		return null;
	}
}
