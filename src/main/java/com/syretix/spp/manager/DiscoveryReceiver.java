package com.syretix.spp.manager;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收经典蓝牙扫描结果（ACTION_FOUND），把发现的设备交给 SppListener
 */
class DiscoveryReceiver extends BroadcastReceiver {

    DiscoveryReceiver(SppHelper manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            manager.callback.onDeviceFound(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    }
    final SppHelper manager;
}
