/*
 * Receives scan results from ScanCallback and the connection, discovery, read and write events
 * that ScanReceiver relays from BleService broadcasts.
 */
package com.syretix.ble.callback;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public interface BleListener {
    void onConnected(String deviceAddress, String deviceName);
    void onDisconnected();
    void onServicesDiscovered(int status);
    void onDataAvailable(UUID characteristicUUID, UUID serviceUUID, byte [] values);
    /**
     * The service UUID comes first here, the reverse of the order onDataAvailable uses.
     */
    void onDataWritten(UUID serviceUUID, UUID characteristicUUID);

    // 扫描到设备时的回调
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
}
