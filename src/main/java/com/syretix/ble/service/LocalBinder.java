/*
 * Binder returned by BleService.onBind; in-process clients cast to it and call getService to reach
 * the service.
 */
package com.syretix.ble.service;

import android.os.Binder;

public class LocalBinder extends Binder {
    final BleService service;

    public LocalBinder(BleService service) {
        this.service = service;
    }

    public BleService getService() {
        return this.service;
    }
}
