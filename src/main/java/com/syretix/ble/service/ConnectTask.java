package com.syretix.ble.service;

import android.bluetooth.BluetoothDevice;

/**
 * 建立GATT连接
 */
class ConnectTask implements Runnable {
    final BleService service;
    private final BluetoothDevice device;

    ConnectTask(BleService service, BluetoothDevice device) {
        this.service = service;
        this.device = device;
    }

    /**
     * autoConnect false makes a direct attempt. service.gatt is set only once this runs on the
     * main thread; a gatt from an earlier connect is closed first, so its client is released.
     */
    public void run() {
        if (this.device != null) {
            if (this.service.gatt != null) {
                this.service.gatt.close();
            }
            // 创建gatt通信，然后绑定回调
            this.service.gatt = this.device.connectGatt(this.service.getApplicationContext(), false, this.service.gattCallback);
        }

    }
}
