/*
 * Turns each BleService broadcast action into the matching BleListener call, unpacking the extras
 * that BleService attached to the intent. Actions other than the five handled here produce no
 * call.
 */
package com.syretix.ble.manager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syretix.ble.service.BleService;

import java.util.UUID;

/**
 * 接收 BleService 发出的广播并转发给 BleListener
 */
class ScanReceiver extends BroadcastReceiver {
    final BleScanner scanner;

    ScanReceiver(BleScanner scanner) {
        this.scanner = scanner;
    }

    @SuppressLint("NewApi")
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        /**
         * 连接成功
         */
        if (BleService.ACTION_GATT_CONNECTED.equals(action)) {
            // For this action EXTRA_DATA holds the device address as a string, not bytes.
            String data = intent.getStringExtra(BleService.EXTRA_DATA);
            String name = intent.getStringExtra(BleService.EXTRA_NAME);
            this.scanner.listener.onConnected(data, name);
            /**
             * 断开连接
             */
        } else if (BleService.ACTION_GATT_DISCONNECTED.equals(action)) {
            this.scanner.listener.onDisconnected();
        } else if (BleService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            Log.i("TAG", "获取服务2");
            // Falls back to -1 if the extra is missing; GattCallback broadcasts this action only
            // on success, so the value received is GATT_SUCCESS (0).
            int data = intent.getIntExtra(BleService.EXTRA_DATA, -1);
            this.scanner.listener.onServicesDiscovered(data);
        } else if (BleService.ACTION_DATA_AVAILABLE.equals(action)) {
            UUID characteristicUuid = (UUID) intent.getSerializableExtra(BleService.EXTRA_UUID);
            UUID serviceUUID = (UUID) intent.getSerializableExtra(BleService.EXTRA_SERVICE_UUID);
            // Here EXTRA_DATA holds the characteristic's value bytes; the same key carries a
            // string or an int for other actions, which is why the action is matched first.
            byte[] bytes = intent.getByteArrayExtra(BleService.EXTRA_DATA);
            this.scanner.listener.onDataAvailable(characteristicUuid, serviceUUID, bytes);
        } else if (BleService.ACTION_DATA_WRITE.equals(action)) {
            UUID characteristicUuid = (UUID)intent.getSerializableExtra(BleService.EXTRA_UUID);
            UUID serviceUuid = (UUID)intent.getSerializableExtra(BleService.EXTRA_SERVICE_UUID);
            // Arguments are passed service UUID first, following BleListener's onDataWritten.
            this.scanner.listener.onDataWritten(serviceUuid, characteristicUuid);
        }
    }
}
