package com.syretix.ble.manager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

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
        if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
            String name = intent.getStringExtra("com.example.bluetooth.le.EXTRA_NAME");
            // The name may be null when the device reports none.
            this.scanner.listener.onConnected(data, name);
            /**
             * 断开连接
             */
        } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            this.scanner.listener.onDisconnected();
        } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            Log.i("TAG", "获取服务2");
            // -1 only if the extra is absent. BleService broadcasts this action only with status
            // 0.
            int data = intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA", -1);
            this.scanner.listener.onServicesDiscovered(data);
        } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            // The casts rely on BleService storing java.util.UUID values, which are Serializable.
            UUID characteristicUuid = (UUID) intent.getSerializableExtra("com.example.bluetooth.le.EXTRA_UUID");
            UUID serviceUUID = (UUID) intent.getSerializableExtra("com.example.bluetooth.le.EXTRA_SERVICE_UUID");
            byte[] bytes = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
            this.scanner.listener.onDataAvailable(characteristicUuid, serviceUUID, bytes);
        } else if ("com.example.bluetooth.le.ACTION_DATA_WRITE".equals(action)) {
            UUID characteristicUuid = (UUID)intent.getSerializableExtra("com.example.bluetooth.le.EXTRA_UUID");
            UUID serviceUuid = (UUID)intent.getSerializableExtra("com.example.bluetooth.le.EXTRA_SERVICE_UUID");
            // Service UUID first, matching BleListener.onDataWritten.
            this.scanner.listener.onDataWritten(serviceUuid, characteristicUuid);
        }
    }
}
