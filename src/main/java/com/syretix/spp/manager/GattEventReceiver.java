/*
 * Turns the package-local broadcasts sent by ConnectionService into calls on the SppListener held
 * by SppHelper, one listener method per action; any other action is ignored.
 */
package com.syretix.spp.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syretix.spp.connection.ConnectionService;

class GattEventReceiver extends BroadcastReceiver {

    GattEventReceiver(SppHelper manager) {
        this.manager = manager;
    }

    /**
     * manager.callback is only set by createService, so a broadcast that arrives before that call
     * fails with a NullPointerException. EXTRA_ADDRESS carries a String for connect and disconnect
     * events but a BluetoothDevice parcelable for services discovered.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (ConnectionService.ACTION_GATT_CONNECTED.equals(action)) {
            manager.callback.onConnected2(intent.getStringExtra(ConnectionService.EXTRA_ADDRESS),intent.getStringExtra(ConnectionService.EXTRA_NAME));
        } else if (ConnectionService.ACTION_GATT_DISCONNECTED.equals(action)) {
            manager.callback.onDisconnected(intent.getStringExtra(ConnectionService.EXTRA_ADDRESS));
        } else if (ConnectionService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            manager.callback.onServicesDiscovered(intent.getParcelableExtra(ConnectionService.EXTRA_ADDRESS));
        } else if (ConnectionService.ACTION_DATA_AVAILABLE.equals(action)) {
            manager.callback.onDataReceived(intent.getByteArrayExtra(ConnectionService.EXTRA_DATA));
        }
    }
    final SppHelper manager;
}
