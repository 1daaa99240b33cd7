/*
 * Entry point for the app. The constructor registers receivers for the service's broadcasts and
 * for found devices, and createService builds the SppClient and stores the listener those
 * broadcasts reach. release unregisters both receivers and closes the profile proxies.
 * createService must come before any connection activity, and release must run exactly once, since
 * unregistering a receiver twice throws.
 */
package com.syretix.spp.manager;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.syretix.spp.callback.SppListener;
import com.syretix.spp.connection.ConnectionService;
import com.syretix.spp.connection.SppClient;

import java.util.Set;

public class SppHelper {
	private Context context;
	private SppClient service;
	SppListener callback;

	public SppHelper(Context context) {
		super();
		this.context = context;
		// From API 33 the receiver can be marked not exported, so only broadcasts from this app
		// reach it, and those are all that ConnectionService sends.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this.gattReceiver, createGattFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this.gattReceiver, createGattFilter());
		}
		IntentFilter discoveryIntent = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		context.registerReceiver(this.discoveryReceiver, discoveryIntent);
	}

	/**
	 * Uses the client passed in, not the stored service, and needs the listener set by
	 * createService.
	 */
	public void notifyBondedDevices(SppClient client) {
		if (client != null) {
			Set<BluetoothDevice> bondedDevices = client.getBondedDevices();
			this.callback.onBondedDevicesLoaded(bondedDevices);
		}
	}

	public void startDiscovery() {
		if (this.service != null)
			this.service.startDiscovery();
	}

	public void stopDiscovery() {
		if (this.service != null)
			this.service.cancelDiscovery();
	}

	public SppClient createService(SppListener listener) {
		this.callback = listener;
		this.service = new SppClient(this.context);
		return this.service;
	}

	private static IntentFilter createGattFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectionService.ACTION_GATT_CONNECTED);
		filter.addAction(ConnectionService.ACTION_GATT_DISCONNECTED);
		filter.addAction(ConnectionService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(ConnectionService.ACTION_DATA_AVAILABLE);
		return filter;
	}

	public void release() {
		this.context.unregisterReceiver(this.gattReceiver);
		this.context.unregisterReceiver(this.discoveryReceiver);
		if (this.service != null)
			this.service.closeProfiles();
		// With service cleared, startDiscovery and stopDiscovery become no-ops.
		this.service = null;
	}

	/**
	 * Field initializers run before the constructor body even though they appear after it, so both
	 * receivers exist when the constructor registers them.
	 */
	private final BroadcastReceiver gattReceiver =new GattEventReceiver(this); 
			

	private final BroadcastReceiver discoveryReceiver = new DiscoveryReceiver(this);
			

}
