/*
 * Concrete service type handed out by SppHelper. Every override delegates straight to
 * ConnectionService with no added behaviour, so behaviour changes belong in the base class.
 */
package com.syretix.spp.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Set;

public class SppClient extends ConnectionService {

	public SppClient(Context context) {
		super(context);
	}

	/**
	 * The synchronized overrides take the same monitor the base methods lock again, which is
	 * harmless because Java monitors are reentrant.
	 */
	@Override
	public synchronized int getState() {
		return super.getState();
	}

	@Override
	public synchronized void listen() {
		super.listen();
	}

	@Override
	public synchronized void connect(BluetoothDevice device) {
		super.connect(device);
	}

	@Override
	public synchronized void stop() {
		super.stop();
	}

	@Override
	public void write(byte[] out) {
		super.write(out);
	}

	@Override
	public Set<BluetoothDevice> getBondedDevices() {
		return super.getBondedDevices();
	}

	@Override
	public void startDiscovery() {
		super.startDiscovery();
	}

	@Override
	public void cancelDiscovery() {
		super.cancelDiscovery();
	}

	@Override
	public void closeProfiles() {
		super.closeProfiles();
	}

	@Override
	public void requestHeadsetProfile() {
		super.requestHeadsetProfile();
	}

}
