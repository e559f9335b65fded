/*
 * Collects styled text lines and sends them over a BluetoothService in batches. addLineText
 * appends one entry per line to texto. writeText later joins runs of entries into byte buffers
 * through getBytesPrint, writes each buffer and pauses between them. texto is never cleared here,
 * so calling writeText a second time resends every line.
 */
package br.com.cyrefen.printer.driver;

import android.util.Log;

import br.com.cyrefen.printer.BluetoothService;

import java.util.ArrayList;

public class DPP350BT {
	
	public static String TAG = "DPP350BT";

	/**
	 * Each entry is {style bytes, text bytes, terminator}. Blank lines keep only the terminator,
	 * with the first two slots null.
	 */
	private ArrayList<Object[]> texto = new ArrayList<Object[]>();
	

	private static void AddRange(ArrayList<Byte> array, Byte[] newData)
    { 
        for (int i = 0; i < newData.length; i++)
        {
            array.add(newData[i]);
        }
    }
	
	/**
	 * Builds the style prefix in a fixed order (underline, bold, double width, double height,
	 * large) and then copies it into a byte[]. With no flags the prefix is empty, but it is still
	 * stored alongside non-blank text.
	 */
	public void addLineText(boolean underline, boolean bold, boolean doubleWidth, boolean doubleHeigth, boolean large, byte[] text) throws Exception {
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
		
		
		
		// Double-Heigth ----------------------------------
		Byte[] caracterDh = new Byte[] {};
		if (doubleHeigth == true) {
			caracterDh = new Byte[] { 0x1d, 0x21, 0x01 };
		}
		AddRange(lstCmds, caracterDh);
		//Double-Heigth ----------------------------------
		
		
		
		// Large ------------------------------------------
		Byte[] caracterlar = new Byte[] {};
		if (large == true) {
			caracterlar = new Byte[] { 0x1B, 0x4C, 0x10, 0x00 };
		}
		AddRange(lstCmds, caracterlar);
		// Large ------------------------------------------
		

		int totalBuffer = caracterUnderline.length + caracterBolt.length + caracterDw.length + caracterDh.length + caracterlar.length;
		byte[] buffer = new byte[totalBuffer];
		for (int i = 0; i < totalBuffer; i++) {
			buffer[i] = lstCmds.get(i).byteValue();
		}
		
		try {
			Object[] obj = new Object[]{null, null, new byte[] {0x0A, 0x1b, 0x40} };
			// Text that is null, empty, or only whitespace after decoding with the default charset
			// drops the style prefix.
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
				
				
				// A batch is flushed once it reaches 7000 bytes, counting the line that crossed
				// the limit, or at the last line. For example, three 3000-byte lines flush as a
				// single 9000-byte write. An empty texto writes nothing.
				if (totalCaracter >= 7000 || i >= tamanho - 1) {
					int lineFinal = i + 1;
					byte[] buffer = getBytesPrint(lineInicial, lineFinal, texto, totalCaracter);
					mService.write(buffer);
					lineInicial = lineFinal;
					totalCaracter = 0;
					// The one-second pause follows every write, including the last one. An
					// interrupt is swallowed and the loop carries on.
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
	 * totalBuffer must equal the byte count writeText summed for lines from linhainicial up to,
	 * but not including, linhafinal; otherwise the copies overrun the buffer or leave trailing
	 * zeros. Each line also costs a 100 ms sleep.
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
}
