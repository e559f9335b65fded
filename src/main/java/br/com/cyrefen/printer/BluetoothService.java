package br.com.cyrefen.printer;

import android.util.Log;

import br.com.cyrefen.printer.libs.Bluetooth;

import java.io.IOException;

/**
 * Link com a impressora Bluetooth usado pelos drivers de texto (writeText): conecta ao criar,
 * write envia os bytes e stop fecha o link.
 */
public class BluetoothService {

	public static String TAG = "BluetoothService";

	private Bluetooth bluetooth;

	/**
	 * Liga o Bluetooth se preciso e conecta (SPP) à impressora pareada do endereço MAC.
	 */
	public BluetoothService(String macAddress) throws IOException {
		bluetooth = new Bluetooth();
		bluetooth.Enable();
		if (!bluetooth.Open(macAddress)) {
			throw new IOException("Não foi possível conectar com a impressora " + macAddress + ". Verifique se ela está ligada e pareada.");
		}
	}

	/**
	 * Envia os bytes à impressora.
	 */
	public void write(byte[] buffer) throws IOException {
		if (bluetooth == null || bluetooth.Ostream == null) {
			throw new IOException("Impressora não conectada.");
		}
		bluetooth.Ostream.write(buffer);
		bluetooth.Ostream.flush();
	}

	/**
	 * Fecha o link (fechar a saída do socket Bluetooth fecha o socket).
	 */
	public void stop() {
		if (bluetooth == null || bluetooth.Ostream == null) {
			return;
		}
		try {
			bluetooth.Ostream.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		bluetooth = null;
	}
}
