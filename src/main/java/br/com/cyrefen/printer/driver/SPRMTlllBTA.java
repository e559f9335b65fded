/*
 * Queues styled text lines and writes them to a BluetoothService in batches of about 7000 bytes,
 * pausing a second after each write. Entries have the same {style, text, terminator} shape and
 * batching as DPP350BT, but only underline, bold and double width can be set. Lines stay in texto
 * after writing.
 */
package br.com.cyrefen.printer.driver;

import android.util.Log;

import br.com.cyrefen.printer.BluetoothService;

import java.util.ArrayList;

@Deprecated
public class SPRMTlllBTA {

	public static String TAG = "SPRMTlllBTA";

	/**
	 * Each entry is an Object[3]. Slots 0 and 1 are null for a blank line, and slot 2 always holds
	 * the three-byte terminator.
	 */
	private ArrayList<Object[]> texto = new ArrayList<Object[]>();
	

	private static void AddRange(ArrayList<Byte> array, Byte[] newData)
    { 
        for (int i = 0; i < newData.length; i++)
        {
            array.add(newData[i]);
        }
    }
	
	public void writeText(BluetoothService mService) throws Exception {
		try {
			// Envia as linhas em blocos, com pausa entre um bloco e outro
			int totalCaracter = 0;
			int lineInicial = 0;
			int tamanho = texto.size();
			for (int i = 0; i < tamanho; i++) {
				Object[] obj = texto.get(i);
				if (obj[0] != null && obj[1] != null) {
					totalCaracter += ((byte[])obj[0]).length;//cmd
					totalCaracter += ((byte[])obj[1]).length;//text
				}
				totalCaracter += ((byte[])obj[2]).length;//quebra linha
				
				
				// The line that takes the running total to 7000 or more is included in its batch,
				// so a single write can exceed 7000 bytes. With only one line, the first pass
				// flushes it.
				if (totalCaracter >= 7000 || i >= tamanho - 1) {
					int lineFinal = i + 1;
					byte[] buffer = getBytesPrint(lineInicial, lineFinal, texto, totalCaracter);
					mService.write(buffer);
					lineInicial = lineFinal;
					totalCaracter = 0;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {};
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Allocates totalBuffer once, on the first line, and fills it in order. The size must match
	 * what writeText counted for the same range; blank lines contribute only their terminator to
	 * both.
	 */
	private static byte[] getBytesPrint(int linhainicial, int linhafinal, ArrayList<Object[]> texto, int totalBuffer) {
		byte[] buffer = null;
		int inicio = 0;
		for (int i = linhainicial; i < linhafinal; i++) {
			Object[] obj = texto.get(i);

			byte[] bCmd = null;
			byte[] bTextArquivo = null;
			if (obj[0] != null && obj[1] != null) {
				bCmd = (byte[]) obj[0];//cmd
				bTextArquivo = ((byte[]) obj[1]);//arquivo
			}
			byte[] bQuebraLinha = (byte[]) obj[2];//quebra linha
			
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
	
	/**
	 * The prefix is built in underline, bold, double-width order. All three flags set gives 3 + 3
	 * + 3 = 9 bytes. No flags gives an empty prefix, which is still stored beside non-blank text.
	 */
	public void addLineText(boolean underline, boolean bold, boolean doubleWidth, byte[] text) throws Exception {
		ArrayList<Byte> lstCmds = new ArrayList<Byte>();
		
		// Underline --------------------
		Byte[] caracterUnderline = new Byte[] {};
		if (underline == true) {
			caracterUnderline = new Byte[] {0x1b, 0x2d, 0x01};
		}
		AddRange(lstCmds, caracterUnderline);
		// Underline --------------------
		
		
		// Bold ----------------------------
		Byte[] caracterBolt = new Byte[] {};
		if (bold == true) {
			caracterBolt = new Byte[] { 0x1b, 0x45, 0x01 };
		}
		AddRange(lstCmds, caracterBolt);
		// Bold ----------------------------
		
		
		// Double-Width -------------------------------
		Byte[] caracterDw = new Byte[] {};
		if (doubleWidth == true) {
			caracterDw = new Byte[] { 0x1b, 0x21, 0x28 };
		}
		AddRange(lstCmds, caracterDw);
		// Double-Width -------------------------------
		

		int totalBuffer = caracterUnderline.length + caracterBolt.length + caracterDw.length;
		byte[] buffer = new byte[totalBuffer];
		for (int i = 0; i < totalBuffer; i++) {
			buffer[i] = lstCmds.get(i).byteValue();
		}
		
		try {
			Object[] obj = new Object[]{null, null, new byte[] {0x0A, 0x1b, 0x40} };
			// Null, empty or whitespace-only text is kept as a bare terminator, so a blank line
			// still occupies an entry in texto.
			if (text != null && !new String(text).trim().isEmpty()) {
				obj = new Object[]{buffer, text, new byte[] {0x0A, 0x1b, 0x40} };
				Log.d(TAG, new String(text));
			}
			
			texto.add(obj);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			throw e;
		}
	}
}
