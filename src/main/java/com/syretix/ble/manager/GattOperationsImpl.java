/*
 * Implements GattOperations on top of a BleService reference, forwarding connection, read,
 * notification and lookup calls. Every write goes through the service's enqueue methods, so writes
 * are sent one at a time. Characteristic lookups inside a given service are done directly on the
 * BluetoothGattService.
 */
package com.syretix.ble.manager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

import com.syretix.ble.gatt.GattOperations;
import com.syretix.ble.service.BleService;

/**
 * GattOperations 的实现，把操作转交给 BleService
 */
public class GattOperationsImpl implements GattOperations {
    private BleService service;

    public GattOperationsImpl(BleService service) {
        this.service = service;
    }

    @Override
    public boolean connect(String deviceAddress) {
        return this.service.connect(deviceAddress);
    }

    @Override
    public void disconnect() {
        this.service.disconnect();
    }

    @Override
    public void close() {
        this.service.close();
    }

    /**
     * 设置对应特征值的通知
     */
    @Override
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // A null characteristic is ignored rather than passed on.
        if (characteristic != null) {
            this.service.setCharacteristicNotification(characteristic, enable);
        }

    }

    @Override
    public BluetoothGattService getService(UUID serviceUuid) {
        return this.service.getService(serviceUuid);
    }

    @Override
    public List getServices() {
        return this.service.getServices();
    }

    @SuppressLint("NewApi")
    @Override
    public BluetoothGattCharacteristic getCharacteristic(BluetoothGattService gattService, UUID characteristicUuid) {
        // A null service gives null, the same result as a characteristic that is not found.
        return gattService == null ? null : gattService.getCharacteristic(characteristicUuid);
    }

    @Override
    public void writeBytes(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        // Queued rather than written directly: the bytes go out at once only if the queue was
        // empty, and otherwise after the earlier writes complete.
        this.service.enqueueBytes(characteristic, bytes);
    }

    public void writeString(BluetoothGattCharacteristic characteristic, String value) {
        this.service.enqueueString(characteristic, value);
    }

    /**
     * 把写入请求交给 service 排队发送
     */
    public void writeInts3(BluetoothGattCharacteristic characteristic, int value, int formatType, int offset) {
        // setValue encodes value according to formatType and places it at byte offset within the
        // characteristic's value.
        this.service.enqueueInts3(characteristic, value, formatType, offset);
    }

    public void writeInts4(BluetoothGattCharacteristic characteristic, int mantissa, int exponent, int formatType, int offset) {
        // The mantissa and exponent are encoded as a float-style value according to formatType, at
        // byte offset.
        this.service.enqueueInts4(characteristic, mantissa, exponent, formatType, offset);
    }

    @Override
    public List getCharacteristics(BluetoothGattService gattService) {
        // Requires a non-null service, unlike getCharacteristic.
        return gattService.getCharacteristics();
    }

    public BluetoothGattCharacteristic findCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        // Looks the characteristic up through the connected gatt; returns null when there is no
        // gatt or either UUID is absent.
        return this.service.getCharacteristic(serviceUuid, characteristicUuid);
    }

    @Override
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.service.readCharacteristic(characteristic);
    }
}
