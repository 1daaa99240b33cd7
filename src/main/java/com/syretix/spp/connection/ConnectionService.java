/*
 * Runs one SPP link at a time as a state machine over STATE_NONE, STATE_LISTEN, STATE_CONNECTING
 * and STATE_CONNECTED. listen starts an AcceptThread and connect starts a ConnectThread; either
 * path ends in connected, which cancels the other workers and starts a ConnectedThread. Failures
 * return through listen, and stop tears everything down. Transitions run in methods synchronized
 * on this instance, the same lock the workers take. Every state change and each received chunk
 * goes out as a broadcast limited to this app's package.
 */
package com.syretix.spp.connection;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.util.Set;
import java.util.UUID;

public class ConnectionService implements BluetoothProfile.ServiceListener {
	private static final String TAG = "BluetoothChatService";
	
    private static final boolean DEBUG = true;
	private static final String NAME = "BluetoothChat";
	/**
	 * AcceptThread's server record and ConnectThread's outgoing sockets both use this UUID, so
	 * both directions reach the same service.
	 */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int STATE_UNKNOWN = 0;
	public static final String EXTRA_DATA = "com.syretix.spp.EXTRA_DATA";
	public static final String EXTRA_ADDRESS = "com.syretix.spp.EXTRA_ADDRESS";
	public static final String EXTRA_NAME = "com.syretix.spp.EXTRA_NAME";
	public static final String ACTION_GATT_CONNECTED = "com.syretix.spp.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.syretix.spp.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.syretix.spp.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.syretix.spp.ACTION_DATA_AVAILABLE";
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	private BluetoothHeadset headsetProfile;
	private BluetoothA2dp a2dpProfile;
    private int broadcastState = STATE_UNKNOWN;
	
	
	 private AcceptThread acceptThread;
	 /**
	  * Package-visible so a worker can check, under this lock, whether it is still the current
	  * thread before reporting anything.
	  */
	 ConnectThread connectThread;
	ConnectedThread connectedThread;
	final BluetoothAdapter adapter;
	private Context context;
    int state;
    private BluetoothDevice connectedDevice;

	public ConnectionService(Context context){
        this.a2dpProfile = null;
        this.headsetProfile = null;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.state = STATE_NONE;
        this.context = context;
		this.adapter.getProfileProxy(context, this, BluetoothProfile.A2DP);
		this.adapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
	}

    /**
     * STATE_CONNECTED sends ACTION_GATT_CONNECTED with connectedDevice's address and name, so
     * connectedDevice must be set first. STATE_NONE and STATE_LISTEN both send
     * ACTION_GATT_DISCONNECTED with an empty address and name, and STATE_CONNECTING sends nothing.
     * So connect(d) stays silent until the socket opens; connected then reports d's address.
     */
    private synchronized void setState(int state) {
        this.state = state;
        if(this.state == STATE_CONNECTED){
            broadcastState = STATE_CONNECTED;
            broadcastConnection(ACTION_GATT_CONNECTED,connectedDevice.getAddress(),connectedDevice.getName());
        }

        if(this.state == STATE_NONE){
            broadcastState = STATE_NONE;
            broadcastConnection(ACTION_GATT_DISCONNECTED,"","");
        }

        if(this.state == STATE_LISTEN){
            broadcastState = STATE_NONE;
            broadcastConnection(ACTION_GATT_DISCONNECTED,"","");
        }
    }

    public synchronized int getState() {
        return this.state;
    }

    /**
     * Drops any outgoing attempt and live link but keeps an existing AcceptThread. If the server
     * socket cannot be opened, no thread runs, yet the state still becomes STATE_LISTEN.
     */
    public synchronized void listen() {
        if(this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if(this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        if(this.acceptThread == null) {
            this.acceptThread = new AcceptThread(this);
            if(this.acceptThread.serverSocket != null) {
                this.acceptThread.start();
            } else {
                this.acceptThread = null;
            }
        }

        this.setState(STATE_LISTEN);
    }

    /**
     * The AcceptThread is left running, so an incoming link can still win. Whichever path reaches
     * connected first closes the other, and the losing thread's run exits silently.
     */
    public synchronized void connect(BluetoothDevice device) {
        if(this.state == STATE_CONNECTING && this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if(this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }
        //this will be used later to provide status information
        connectedDevice = device;
        this.connectThread = new ConnectThread(this, device);
        this.connectThread.start();
        this.setState(STATE_CONNECTING);
    }

    /**
     * Closing every other worker here keeps at most one link. connectedDevice is reset because a
     * socket from AcceptThread comes from a peer that connect never named.
     */
    synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        if(this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if(this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        if(this.acceptThread != null) {
            this.acceptThread.cancel();
            this.acceptThread = null;
        }

        connectedDevice = device;
        this.connectedThread = new ConnectedThread(this, socket);
        this.connectedThread.start();
        this.setState(STATE_CONNECTED);
    }

    /**
     * Each cancelled worker's blocked call then fails and its run ends without calling back, so
     * the app gets a single ACTION_GATT_DISCONNECTED.
     */
    public synchronized void stop() {
        if(this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if(this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        if(this.acceptThread != null) {
            this.acceptThread.cancel();
            this.acceptThread = null;
        }

        this.setState(STATE_NONE);
    }

    /**
     * The inner check is the one that counts. Under the lock, STATE_CONNECTED always pairs with a
     * non-null connectedThread, since each method that changes one changes the other in the same
     * synchronized block. Bytes written while not connected are dropped without notice.
     */
    public void write(byte[] out) {

        if (this.getState() != STATE_CONNECTED)
            return;
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (this.state != STATE_CONNECTED)
                return;
            r = this.connectedThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    final void connectionFailed() {
        this.setState(STATE_LISTEN);
        this.listen();
    }

    final void connectionLost() {
        this.setState(STATE_LISTEN);
        this.listen();
    }

    /**
     * setPackage limits delivery to receivers in this app, such as SppHelper's GattEventReceiver.
     */
    private void broadcastConnection(String action,String address, String name) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_NAME, name);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }


    void broadcastData(String action,final byte[] data) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, data);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Releases any held headset proxy and requests a new one, which arrives later in
     * onServiceConnected.
     */
    public void requestHeadsetProfile() {
        if(this.headsetProfile != null) {
            this.adapter.closeProfileProxy(BluetoothProfile.HEADSET, this.headsetProfile);
        }
        this.adapter.getProfileProxy(this.context, this, BluetoothProfile.HEADSET);
    }

    @Override
    public void onServiceDisconnected(int profile) {
        if(profile == BluetoothProfile.HEADSET) {
            this.headsetProfile = null;
        }
    }

    /**
     * When the A2DP proxy arrives with a device already connected over it, the first such device
     * is broadcast under EXTRA_ADDRESS with ACTION_GATT_SERVICES_DISCOVERED. GattEventReceiver
     * reads it back as a parcelable BluetoothDevice.
     */
    @Override
    public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
        if(profile == BluetoothProfile.HEADSET) {
            this.headsetProfile = (BluetoothHeadset)bluetoothProfile;
        }

        if(profile == BluetoothProfile.A2DP) {
            this.a2dpProfile = (BluetoothA2dp)bluetoothProfile;
            if(bluetoothProfile.getConnectedDevices().size() >= 1) {
                final Intent intentC = new Intent(ACTION_GATT_SERVICES_DISCOVERED);
                intentC.putExtra(EXTRA_ADDRESS, bluetoothProfile.getConnectedDevices().get(0));
                intentC.setPackage(this.context.getPackageName());
                this.context.sendBroadcast(intentC);
            }
        }
    }

    public Set<BluetoothDevice> getBondedDevices() {
        return adapter.getBondedDevices();
    }

    public void startDiscovery() {
        adapter.startDiscovery();
    }

    public void cancelDiscovery() {
        adapter.cancelDiscovery();
    }

	/**
	 * Releases both proxies obtained in the constructor; worker threads are left running, so stop
	 * is a separate call.
	 */
	public void closeProfiles(){
		this.adapter.closeProfileProxy(BluetoothProfile.A2DP, this.a2dpProfile);
		this.adapter.closeProfileProxy(BluetoothProfile.HEADSET, this.headsetProfile);
	}
}
