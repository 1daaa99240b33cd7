/*
 * Waits as an RFCOMM server for an incoming connection and hands each accepted socket to
 * ConnectionService.connected. It reads the service's state to decide whether to keep accepting.
 * It locks the service while it checks, so the hand-off cannot interleave with connect, stop or
 * listen. Closing the server socket through cancel makes the blocked accept throw, and the thread
 * then returns.
 */
package com.syretix.spp.connection;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

class AcceptThread extends Thread {
	final ConnectionService service;
	final BluetoothServerSocket serverSocket;

	public AcceptThread(ConnectionService service) {
		this.service = service;
		BluetoothServerSocket tmp = null;

		try {
			// A failure leaves serverSocket null, and listen checks for that and never starts such
			// a thread.
			tmp = service.adapter.listenUsingRfcommWithServiceRecord("BluetoothSPP", ConnectionService.SPP_UUID);
		} catch (Exception e) {
		}

		this.serverSocket = tmp;
	}

	public void run() {
		this.setName("AcceptThread");
		BluetoothSocket socket = null;

		while (service.state != ConnectionService.STATE_CONNECTED) {
			try {
				socket = this.serverSocket.accept();
			} catch (IOException e) {
				return;
			}

			if (socket != null) {
				synchronized (this.service) {
					switch (this.service.state) {
						case ConnectionService.STATE_NONE:
						case ConnectionService.STATE_CONNECTED:
							// Either not ready or already connected. Terminate
							// new socket.
							try {
								socket.close();
							} catch (IOException e) {
							}
							break;

						case ConnectionService.STATE_LISTEN:
						case ConnectionService.STATE_CONNECTING:
							// Situation normal. Start the connected thread.
							this.service.connected(socket, socket.getRemoteDevice());
					}
				}
			}
		}
	}

	public void cancel() {
		try {
			if (this.serverSocket != null) {
				this.serverSocket.close();
			}
		} catch (IOException e) {
		}
	}
}
