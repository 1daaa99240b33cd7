/*
 * Posted by BleScanner when a scan starts; after the timeout it runs on the handler's thread,
 * stops the scan and clears the flag.
 */
package com.syretix.ble.manager;

import android.annotation.SuppressLint;

class StopScanTask implements Runnable {

    final BleScanner scanner;
    StopScanTask(BleScanner scanner) {
        this.scanner = scanner;
    }

    @SuppressLint("NewApi")
    public void run() {
        this.scanner.scanning = false;   //  设置状态位
        this.scanner.adapter.stopLeScan(this.scanner.leCallback);
    }
}
