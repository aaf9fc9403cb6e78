package ru.zenmerel.cardashboard.io;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens the serial-port (SPP) RFCOMM connection to an OBD adapter.
 */
public class BluetoothManager {
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Returns a connected socket; throws IOException when it cannot be opened or connected.
     */
    public static BluetoothSocket connect(BluetoothDevice dev) throws IOException {
        BluetoothSocket sock = dev.createRfcommSocketToServiceRecord(MY_UUID);
        sock.connect();
        return sock;
    }
}
