package com.syretix.bluetooth.impl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.syretix.bluetooth.callback.OnBluetoothCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The app's side in the tests: each callback becomes one line in events, in the order it came.
 */
public class RecordingCallback implements OnBluetoothCallback {
    public final List<String> events = new ArrayList<>();
    Set bondedDevices;

    /**
     * Runs the main looper until events holds size lines; the SPP side reports from its own
     * threads.
     */
    public static void await(List<String> events, int size) throws InterruptedException {
        for (int i = 0; i < 500 && events.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("waited for " + size + " events, got " + events, events.size() >= size);
    }

    @Override
    public void onBluetoothScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        events.add("scan " + device.getAddress() + " " + rssi + " " + (scanRecord == null ? null : scanRecord.length));
    }

    @Override
    public void onBluetoothConnection(String address, String name) {
        events.add("connected " + address + " " + name);
    }

    @Override
    public void onServicesDiscovered() {
        events.add("discovered");
    }

    @Override
    public void onBluetoothAvailable(UUID serviceUUID, UUID character, byte[] value) {
        events.add("available " + serviceUUID + " " + character + " " + new String(value));
    }

    @Override
    public void onBluetoothDisconnection(String address) {
        events.add("disconnected " + address);
    }

    @Override
    public void onSyreTixCharacteristicWrite(UUID serviceUUID, UUID character) {
        events.add("written " + serviceUUID + " " + character);
    }

    @Override
    public void onBluetoothConnect(BluetoothDevice dev) {
        events.add("current " + dev.getAddress());
    }

    @Override
    public void onStartService() {
        events.add("start");
    }

    @Override
    public void onBluetoothSppBondedDevices(Set pairedDevices) {
        bondedDevices = pairedDevices;
        events.add("bonded " + pairedDevices.size());
    }
}
