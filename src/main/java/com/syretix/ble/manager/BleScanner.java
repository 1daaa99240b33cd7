/*
 * Wraps the adapter's legacy LE scan with a timeout, and registers ScanReceiver so that
 * BleService's broadcasts reach the same BleListener that ScanCallback feeds scan results to. The
 * receiver is registered in the constructor and is unregistered only through release. A started
 * scan ends either through scan(false, ...) or when StopScanTask runs after the timeout; both
 * paths clear the scanning flag.
 */
package com.syretix.ble.manager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.syretix.ble.callback.BleListener;
import com.syretix.ble.service.BleService;

/**
 * 扫描 BLE 设备，并把 BleService 发出的广播转发给 BleListener
 */
public class BleScanner {
    BluetoothAdapter adapter;
    BleListener listener;
    private Context context;
    /**
     * Read by isScanning; set by applyScan and cleared either by applyScan or by StopScanTask.
     */
    boolean scanning;
    private Handler handler;
    /**
     * 接收 BleService 广播的接收器
     */
    private final BroadcastReceiver receiver = new ScanReceiver(this);
    BluetoothAdapter.LeScanCallback leCallback = new ScanCallback(this);

    /**
     * 初始化扫描器
     * @param context    上下文
     * @param listener   监听器
     */
    @SuppressLint("NewApi")
    public BleScanner(Context context, BleListener listener) {
        this.context = context;
        // 注册接收器，接收 BleService 发出的广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the receiver is registered as not exported, so only broadcasts
            // from this app reach it; BleService sets its own package on every intent it sends.
            context.registerReceiver(this.receiver, createFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this.receiver, createFilter());
        }

        this.listener = listener;
        // BleManager builds a scanner only after BleService.initialize has found an adapter, so
        // this adapter is expected to be non-null.
        this.adapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();// 蓝牙适配器
        // 用于扫描超时后停止扫描
        this.handler = new Handler();
    }

    /**
     * 需要接收的广播动作
     */
    private static IntentFilter createFilter() {
        // Lists all five actions BleService broadcasts; an action left out here would never reach
        // ScanReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BleService.ACTION_GATT_CONNECTED);
        filter.addAction(BleService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BleService.ACTION_DATA_WRITE);
        filter.addAction(BleService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BleService.ACTION_DATA_AVAILABLE);
        return filter;
    }

    public void scan(boolean enable, long timeout) {
        this.applyScan(enable, timeout);
    }

    /**
     * Only unregisters the receiver; a scan that is running keeps going until it is stopped or
     * times out.
     */
    public void release() {
        this.context.unregisterReceiver(this.receiver);
    }

    /**
     * 开始或停止扫描
     * @param enable  是否扫描
     * @param timeout 扫描时间（毫秒），不大于0时用10毫秒
     */
    @SuppressLint("NewApi")
    private void applyScan(boolean enable, long timeout) {
        if (enable) {
            // The stop task is posted before scanning starts and runs on the looper of the thread
            // that built this scanner; a timeout of 0 or less becomes 10 ms, so scan(true, 0)
            // stops after 10 ms.
            handler.postDelayed(new StopScanTask(this), timeout <= 0 ? 10 : timeout);
            this.scanning = true;
            adapter.startLeScan(this.leCallback);
        } else {
            this.scanning = false;
            adapter.stopLeScan(this.leCallback);
        }

    }

    public boolean isScanning() {
        return this.scanning;
    }

}
