/*
 * Adapter scan callback that forwards each advertisement it receives to the scanner's BleListener.
 */
package com.syretix.ble.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * LeScanCallback，把扫描结果交给 BleListener
 */
class ScanCallback implements BluetoothAdapter.LeScanCallback {
    final BleScanner scanner;

    ScanCallback(BleScanner scanner) {
        this.scanner = scanner;
    }

    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Reads scanner.listener on every call, so results go to whichever listener the scanner
        // currently holds.
        this.scanner.listener.onDeviceFound(device, rssi, scanRecord);
    }
}
