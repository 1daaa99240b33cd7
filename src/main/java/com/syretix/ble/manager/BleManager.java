/*
 * Entry point that binds BleService when constructed and, once ManagerServiceConnection has filled
 * in the service field, creates a BleScanner for scanning and event delivery. initScanner must be
 * called only after the listener's onServiceConnected, because it calls straight into the service.
 * Until initScanner succeeds, startScan and stopScan do nothing and isScanning reports false.
 * destroy unbinds the service and unregisters the scanner's receiver.
 */
package com.syretix.ble.manager;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.syretix.ble.callback.BleListener;
import com.syretix.ble.callback.ServiceListener;
import com.syretix.ble.service.BleService;

public class BleManager {

    private Context context;

    public static int STATE_CONNECTED = 1;
    public static int STATE_DISCONNECTED = 2;

    /**
     * Set and cleared by ManagerServiceConnection; null before binding completes and after
     * destroy.
     */
    BleService service;
    ServiceListener listener;
    private BleScanner scanner;
    private final ServiceConnection connection = new ManagerServiceConnection(this);


    public BleManager(Context context, ServiceListener listener) {
        this.context = context;
        this.listener = listener;
        Intent intent = new Intent(context, BleService.class);
        context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public boolean initScanner(BleListener listener) {
        if (!service.initialize()) {
            return false;
        }
        Log.i("TAG","初始化广播");
        if (scanner != null) {
            scanner.release();
        }
        // Any previous scanner is released first, so its receiver is unregistered before a new one
        // is registered.
        scanner = new BleScanner(context, listener);
        return true;
    }

    /**
     * 开始扫描
     * @param timeout 扫描时间（毫秒），到时自动停止
     */
    public void startScan(long timeout) {
        if (scanner != null) {
            scanner.scan(true, timeout);
        }
    }

    public void stopScan() {
        if (scanner != null) {
            scanner.scan(false, 0L);
        }
    }
    public boolean isScanning() {
        if (scanner != null) {
            return scanner.isScanning();
        }
        return false;
    }


    public void destroy() {
        context.getApplicationContext().unbindService(connection);
        if (scanner != null) {
            scanner.release();
        }
        service = null;
    }

}
