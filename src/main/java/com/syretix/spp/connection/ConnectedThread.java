/*
 * Owns one live RFCOMM socket: run forwards each incoming chunk to
 * ConnectionService.broadcastData, and write pushes bytes out on the caller's thread. When a read
 * fails, run returns quietly if the service has already replaced this thread. Otherwise it goes
 * back to listening, or stops the service if Bluetooth is off.
 */
package com.syretix.spp.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

class ConnectedThread extends Thread {
	final ConnectionService service;
	private final BluetoothSocket socket;
	private final InputStream inputStream;
	private final OutputStream outputStream;

	public ConnectedThread(ConnectionService service, BluetoothSocket socket) {
		this.service = service;
		this.socket = socket;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;

		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {
		}

		this.inputStream = tmpIn;
		this.outputStream = tmpOut;
	}

	public void run() {
		// Each read yields at most 23 bytes and is copied to the exact count read, since the
		// buffer is reused by the next read. A 50-byte message could therefore arrive as 23, 23
		// and 4 bytes in three ACTION_DATA_AVAILABLE broadcasts.
		final byte[] buffer = new byte[23];

		try {
			while (true) {
				int bytes = this.inputStream.read(buffer);
				this.service.broadcastData(ConnectionService.ACTION_DATA_AVAILABLE, Arrays.copyOf(buffer, bytes));
			}
		} catch (IOException e) {
			synchronized (this.service) {
				if (this.service.connectedThread != this) {
					// stop() or a newer connection cancelled this thread: nothing was lost.
					return;
				}
			}

			if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				this.service.connectionLost();
				this.service.listen();
			} else {
				this.service.stop();
			}
		}
	}

	public void write(byte[] buffer) {
		try {
			this.outputStream.write(buffer);
		} catch (IOException e) {
		}
	}

	public void cancel() {
		try {
			this.socket.close();
		} catch (IOException e) {
		}
	}
}
