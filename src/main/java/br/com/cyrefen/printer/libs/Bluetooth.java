package br.com.cyrefen.printer.libs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * Link serial (SPP, RFCOMM) com uma impressora Bluetooth já pareada.
 * Uso: Enable(), Open(mac) e então escrever em {@link #Ostream}.
 */
public class Bluetooth {

    public static String TAG = "Bluetooth";

    // UUID do perfil de porta serial (Serial Port Profile)
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Tempo máximo de espera para o adaptador ligar, em ms
    private static final long TEMPO_LIGAR_ADAPTADOR = 10000;

    // Quem imprime não fecha o link; a impressora SPP aceita uma conexão só, por isso o link
    // anterior é fechado aqui antes de abrir o próximo.
    private static BluetoothSocket ultimoSocket;

    private final BluetoothAdapter adapter;

    /**
     * Saída do socket aberto por {@link #Open(String)}; null enquanto não houver link.
     */
    public OutputStream Ostream;

    public Bluetooth() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Liga o adaptador Bluetooth se estiver desligado e espera ele ficar pronto.
     * Retorna false quando o aparelho não tem Bluetooth ou o adaptador não ligou.
     */
    public boolean Enable() {
        if (adapter == null) {
            Log.e(TAG, "Este aparelho não suporta Bluetooth.");
            return false;
        }
        if (adapter.isEnabled()) {
            return true;
        }
        if (!adapter.enable()) {
            Log.e(TAG, "Não foi possível ligar o Bluetooth.");
            return false;
        }
        long limite = System.currentTimeMillis() + TEMPO_LIGAR_ADAPTADOR;
        while (!adapter.isEnabled() && System.currentTimeMillis() < limite) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return adapter.isEnabled();
    }

    /**
     * Conecta por RFCOMM (SPP) ao aparelho do endereço MAC e prepara {@link #Ostream}.
     * Retorna false quando não foi possível conectar.
     */
    public boolean Open(String macAddress) {
        Ostream = null;
        if (macAddress != null) {
            // O Android só aceita o endereço em maiúsculas (00:11:22:AA:BB:CC)
            macAddress = macAddress.trim().toUpperCase(Locale.US);
        }
        if (adapter == null || macAddress == null || !BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            Log.e(TAG, "Endereço Bluetooth inválido: " + macAddress);
            return false;
        }

        synchronized (Bluetooth.class) {
            BluetoothSocket socket = null;
            try {
                BluetoothDevice device = adapter.getRemoteDevice(macAddress);
                // A busca de aparelhos deixa a conexão lenta
                adapter.cancelDiscovery();
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                if (socket != ultimoSocket) {
                    fecharSocket(ultimoSocket);
                }
                ultimoSocket = null;
                socket.connect();
                Ostream = socket.getOutputStream();
                ultimoSocket = socket;
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Não foi possível conectar a " + macAddress + ": " + e.getMessage(), e);
                fecharSocket(socket);
                Ostream = null;
                return false;
            }
        }
    }

    private static void fecharSocket(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
