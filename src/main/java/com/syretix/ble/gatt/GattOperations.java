/*
 * Abstracts connecting to one BLE device and reading, writing and subscribing to its
 * characteristics; GattOperationsImpl fulfils it by delegating to the bound BleService. The
 * expected order is to connect, wait for service discovery, look up services and characteristics,
 * and then read, write or set notifications on them.
 */
package com.syretix.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

public interface GattOperations {

    /**
     * 建立蓝牙连接
     */
    public abstract boolean connect(String deviceAddress);

    /**
     * 断开连接
     */
    public abstract void disconnect();

    /**
     * Releases the GATT client; unlike disconnect, a later connect to the same address cannot
     * reuse it and builds a new one.
     */
    public abstract void close();

    /**
     * 读取蓝牙特征值
     */
    public abstract void readCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic);

    /**
     * 订阅蓝牙特征值的通知。当特征值发生变化时，系统会通过通知机制将新值发送至应用
     */
    public abstract void setNotification(BluetoothGattCharacteristic bluetoothGattCharacteristic, boolean enable);

    /**
     * 根据服务 UUID 获取蓝牙服务。蓝牙服务是蓝牙设备中特定功能的集合（如心率服务、血氧服务等）
     */
    public abstract BluetoothGattService getService(UUID serviceUuid);

    /**
     * 获取蓝牙设备的所有服务
     */
    public abstract List getServices();

    /**
     * 根据蓝牙服务和特征值 UUID 获取蓝牙特征值对象，null代表没找到
     */
    public abstract BluetoothGattCharacteristic getCharacteristic(BluetoothGattService service, UUID characteristicUuid);

    /**
     * 写蓝牙特征值数据， 一般指发送数据
     */
    public abstract void writeBytes(BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] bytes);

    /**
     * 根据蓝牙服务获取该服务对应的所有特征值
     */
    public abstract List getCharacteristics(BluetoothGattService service);
}
