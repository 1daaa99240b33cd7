package com.syretix.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

import java.util.Set;
import java.util.UUID;

/**
 * Single listener handed to SyretixBluetoothManager.config. Events from both the BLE side and the
 * SPP side arrive here, and implementations must supply every method.
 */
public interface OnBluetoothCallback {

    /**
     * 扫描设备回调
     * @param device
     * @param rssi
     * @param scanRecord
     */
    void onBluetoothScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * 蓝牙设备连接事件
     * @param address
     * @param statusChanges
     */
    void onBluetoothConnection(String address, String statusChanges);

    /**
     * 所有服务已经被发现后的回调
     */
    void onServicesDiscovered();

    /**
     * 收到蓝牙数据
     * @param serviceUUID
     * @param character
     * @param value
     */
    void onBluetoothAvailable(UUID serviceUUID, UUID character, byte[] value);

    /**
     * 蓝牙断开回调
     */
    void onBluetoothDisconnection(String address);


    /**
     * 写特征值数据发送给蓝牙
     * @param serviceUUID
     * @param character
     */
    void onSyreTixCharacteristicWrite(UUID serviceUUID, UUID character);
    void onBluetoothConnect(BluetoothDevice dev);

    void onStartService();

    /* SPP */
    void onBluetoothSppBondedDevices (Set pairedDevices);

}
