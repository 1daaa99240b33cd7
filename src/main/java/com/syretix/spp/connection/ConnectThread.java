/*
 * Makes one outgoing RFCOMM connection on a background thread and reports the result to
 * ConnectionService. Success hands the socket to connected, and failure sends the service back to
 * listening. Under the service's lock it first checks that it is still the current connectThread,
 * so an attempt cancelled by stop or a newer connect ends silently.
 */
package com.syretix.spp.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;

class ConnectThread extends Thread {
	final ConnectionService service;
	private final BluetoothDevice device;
	private final BluetoothSocket socket;

	public ConnectThread(ConnectionService service, BluetoothDevice device) {
		this.service = service;
		this.device = device;
		BluetoothSocket tmp = null;

		try {
			// KitKat and older get an insecure socket that skips authentication and encryption;
			// newer releases use the secure variant.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				tmp = device.createInsecureRfcommSocketToServiceRecord(ConnectionService.SPP_UUID);
			} else {
				tmp = device.createRfcommSocketToServiceRecord(ConnectionService.SPP_UUID);
			}
		} catch (Exception e) {
		}

		this.socket = tmp;
	}

	public void run() {
		this.setName("ConnectThread");
		this.service.adapter.cancelDiscovery();

		if (this.socket == null) {
			// The socket could not be created, so the attempt has failed.
			this.service.connectionFailed();
			return;
		}

		try {
			this.socket.connect();
		} catch (IOException connectException) {
			synchronized (this.service) {
				if (this.service.connectThread != this) {
					// stop() or a newer connect cancelled this attempt: nothing failed.
					return;
				}
			}

			this.service.connectionFailed();

			try {
				this.socket.close();
			} catch (IOException e) {
			}

			this.service.listen();
			this.service.connectionFailed();
			return;
		}

		// Clearing the reference first stops connected() from calling cancel on this thread, which
		// would close the socket just opened.
		synchronized (this.service) {
			this.service.connectThread = null;
		}

		this.service.connected(this.socket, this.device);
	}

	public void cancel() {
		try {
			if (this.socket != null) {
				this.socket.close();
			}
		} catch (IOException e) {
		}
	}
}
