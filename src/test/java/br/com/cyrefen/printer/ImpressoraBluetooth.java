package br.com.cyrefen.printer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The Bluetooth printer as a device: a paired device in Robolectric's adapter, whose RFCOMM socket
 * keeps what the app writes so the test reads the bytes back. Robolectric hands out one socket for
 * every device, so one printer is paired at a time.
 */
public final class ImpressoraBluetooth {

    private final ByteArrayOutputStream recebido = new ByteArrayOutputStream();

    private final BluetoothSocket socket;

    public ImpressoraBluetooth(String nome, String mac) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(nome);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                synchronized (recebido) {
                    recebido.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (recebido) {
                    recebido.write(b, off, len);
                }
            }
        });
    }

    /** The printer is off: connecting to it fails. */
    public void desligar() throws IOException {
        socket.close();
        shadowOf(socket).setConnectException(new IOException("read failed, socket might closed or timeout"));
    }

    /** Bytes the printer received so far. */
    public byte[] bytes() {
        synchronized (recebido) {
            return recebido.toByteArray();
        }
    }

    /** Waits up to 20 s for the printer to receive at least n bytes. */
    public byte[] aguardar(int n) throws InterruptedException {
        long limite = System.currentTimeMillis() + 20000;
        while (bytes().length < n && System.currentTimeMillis() < limite) {
            Thread.sleep(50);
        }
        return bytes();
    }

    /** Waits up to 20 s for the printer to receive something and then nothing more for a second. */
    public byte[] aguardarFim() throws InterruptedException {
        long limite = System.currentTimeMillis() + 20000;
        int recebidos = -1;
        while (System.currentTimeMillis() < limite && (bytes().length == 0 || bytes().length != recebidos)) {
            recebidos = bytes().length;
            Thread.sleep(1000);
        }
        return bytes();
    }
}
