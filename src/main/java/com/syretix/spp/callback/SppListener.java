/*
 * Callbacks the app implements to hear of connection changes, received bytes, found devices and
 * the bonded-device set.
 */
package com.syretix.spp.callback;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

public interface SppListener {
	void onConnected2(String address, String name);

	void onDisconnected(String address);

	void onServicesDiscovered(BluetoothDevice device);

	void onDataReceived(byte[] data);

	void onDeviceFound(BluetoothDevice device);

	void onBondedDevicesLoaded(Set<BluetoothDevice> bondedDevices);
}
