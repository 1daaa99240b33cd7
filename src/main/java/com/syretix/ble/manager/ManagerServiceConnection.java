/*
 * Completes the binding that BleManager starts. On connect it stores the service in the manager
 * and hands the listener a GattOperationsImpl built over it. On disconnect it clears that field
 * and reports STATE_DISCONNECTED.
 */
package com.syretix.ble.manager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.syretix.ble.service.LocalBinder;

/**
 * 绑定 BleService 后把服务交给 BleManager，并通知监听器
 */
class ManagerServiceConnection implements ServiceConnection {

    final BleManager manager;

    ManagerServiceConnection(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds because BleService returns its LocalBinder from onBind and runs in the
        // same process.
        manager.service = ((LocalBinder) binder).getService();
        GattOperationsImpl gatt = new GattOperationsImpl(manager.service);
        manager.listener.onServiceConnected(gatt);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        manager.service = null;
        manager.listener.onStateChanged(BleManager.STATE_DISCONNECTED);
    }

}
