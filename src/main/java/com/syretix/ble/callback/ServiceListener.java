/*
 * ManagerServiceConnection calls this when BleService binds or when its binding is lost.
 */
package com.syretix.ble.callback;

import com.syretix.ble.manager.GattOperationsImpl;

public interface ServiceListener {
    void onServiceConnected(GattOperationsImpl gatt);
    void onStateChanged(int state);
}
