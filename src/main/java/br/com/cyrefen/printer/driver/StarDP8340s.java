/*
 * Builds styled lines and sends them over a BluetoothService in batches of about 2500 bytes, with
 * a 30-second pause after each write. addLineText stores one Object[3] per line in texto: {style
 * prefix, text, one-byte terminator}. writeText groups the entries and joins each group through
 * getBytesPrint. Every flag emits bytes whether it is on or off, so every styled line carries the
 * full prefix.
 */
package br.com.cyrefen.printer.driver;

import android.util.Log;

import br.com.cyrefen.printer.BluetoothService;

import java.util.ArrayList;

@Deprecated
public class StarDP8340s {

	public static String TAG = "StarDP8340s";

	private static void AddRange(ArrayList<Byte> array, Byte[] newData) {
		for (int i = 0; i < newData.length; i++) {
			array.add(newData[i]);
		}
	}
	
	private ArrayList<Object[]> texto = new ArrayList<Object[]>();
	
	public void writeText(BluetoothService mService) throws Exception {
		try {
			// Envia as linhas em blocos, com pausa entre um bloco e outro
			int totalCaracter = 0;
			int lineInicial = 0;
			int tamanho = texto.size();
			for (int i = 0; i < tamanho; i++) {
				Object[] obj = texto.get(i);
				if(obj[0] != null && obj[1] != null) {
					totalCaracter += ((byte[]) obj[0]).length;// cmd
					totalCaracter += ((byte[]) obj[1]).length;// text
				}
				totalCaracter += ((byte[]) obj[2]).length;// quebra linha
				
				// For example, ten lines of 300 text bytes each cost 10 + 300 + 1 = 311 bytes. The
				// total reaches 2500 on the ninth line (2799), and the tenth line is then flushed
				// alone as the last line.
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

	/**
	 * Fills one array of exactly totalBuffer bytes. Each line adds a 100 ms sleep, so the time per
	 * batch grows with its line count.
	 */
	private static byte[] getBytesPrint(int linhainicial, int linhafinal, ArrayList<Object[]> texto, int totalBuffer) {
		byte[] buffer = null;
		int inicio = 0;
		for (int i = linhainicial; i < linhafinal; i++) {
			Object[] obj = texto.get(i);

			byte[] bCmd = null;
			byte[] bTextArquivo = null;
			if (obj[0] != null && obj[1] != null) {
				bCmd = (byte[]) obj[0];// cmd
				bTextArquivo = ((byte[]) obj[1]);// arquivo
			}
			byte[] bQuebraLinha = (byte[]) obj[2];// quebra linha

			if (buffer == null) {
				buffer = new byte[totalBuffer];
			}

			if (bCmd != null && bTextArquivo != null) {
					System.arraycopy(bCmd, 0, buffer, inicio, bCmd.length);
					inicio += bCmd.length;
					
					System.arraycopy(bTextArquivo, 0, buffer, inicio, bTextArquivo.length);
					inicio += bTextArquivo.length;
			}

			System.arraycopy(bQuebraLinha, 0, buffer, inicio, bQuebraLinha.length);
			inicio += bQuebraLinha.length;
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {};
		}
		return buffer;
	}

	public static enum Alignment {
		Left, Center, Right 
	}

	/**
	 * Each call starts the prefix with the two-byte Inicializadao sequence. It then adds
	 * underline, invert color and bold, each with an on or off value, and finally one upside-down
	 * byte, for a fixed 10-byte prefix.
	 */
	public void addLineText(boolean underline, boolean invertColor, boolean bold, boolean upsideDown, Alignment alignment, byte[] text) throws Exception {
		ArrayList<Byte> lstCmds = new ArrayList<Byte>();

		// Inicializadao --------------------------------
		Byte[] caracterInicializacao = { 0x1B, 0x40 };
		AddRange(lstCmds, caracterInicializacao);
		// Inicializadao --------------------------------

		// Underline --------------------
		Byte[] caracterUnderline = { 0x1b, 0x2d, (byte) 0x00 };
		// Only the last byte of the underline sequence depends on the flag. The array is created
		// with a placeholder that both branches overwrite.
		if (underline == true) {
			caracterUnderline[2] = (byte) 0x31;
		} else {
			caracterUnderline[2] = (byte) 0x30;
		}
		AddRange(lstCmds, caracterUnderline);
		// Underline --------------------

		// InvertColor-----------------------------------------
		Byte[] caracterInvertColor = { 0x1b, (byte) 0x00 };
		if (invertColor == true) {
			caracterInvertColor[1] = (byte) 0x34;
		} else {
			caracterInvertColor[1] = (byte) 0x35;
		}
		AddRange(lstCmds, caracterInvertColor);
		// InvertColor-----------------------------------------

		// Bold -----------------------------------------------
		Byte[] caracterBold = { 0x1b, (byte) 0x00 };
		if (bold == true) {
			caracterBold[1] = (byte) 0x45;
		} else {
			caracterBold[1] = (byte) 0x46;
		}
		AddRange(lstCmds, caracterBold);
		// Bold -----------------------------------------------

		// upsideDown -----------------------------------------
		if (upsideDown == true) {
			lstCmds.add((byte) 0x0F);
		} else {
			lstCmds.add((byte) 0x12);
		}
		// upsideDown -----------------------------------------

		int totalBuffer = lstCmds.size();
		byte[] buffer = new byte[totalBuffer];
		for (int i = 0; i < totalBuffer; i++) {
			buffer[i] = lstCmds.get(i).byteValue();
		}

		try {
			Object[] obj = new Object[]{null, null, new byte[] {0x0A} };
			// Blank or null text stores only the terminator, so the 10-byte prefix is not sent for
			// that line.
			if (text != null && !new String(text).trim().isEmpty()) {
				obj = new Object[]{buffer, text, new byte[] {0x0A} };
				Log.d(TAG, new String(text));
			}
			
			texto.add(obj);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			throw e;
		}
	}
}
