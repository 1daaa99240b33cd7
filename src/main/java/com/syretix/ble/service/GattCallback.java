/*
 * Receives the stack's callbacks for the gatt that ConnectTask created and turns them into
 * BleService broadcasts. It also starts service discovery after connecting and moves the write
 * queue along after each write. These callbacks come in on a Binder thread, so the service fields
 * they update are shared across threads.
 */
package com.syretix.ble.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

// gatt回调
class GattCallback extends BluetoothGattCallback {
    final BleService service;

    GattCallback(BleService service) {
        this.service = service;
    }

    /**
     * 连接状态变化
     */
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // status is not checked, so a failed attempt is reported through the disconnected branch.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            this.service.connectionState = BluetoothProfile.STATE_CONNECTED;
            this.service.broadcastConnection(BleService.ACTION_GATT_CONNECTED, gatt.getDevice().getAddress(), gatt.getDevice().getName());
            // The discovery result comes back through onServicesDiscovered below.
            this.service.gatt.discoverServices(); //  开启发现服务
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Dropping the queue discards any pending writes, including the one in flight; the
            // next enqueue call creates a new queue.
            this.service.writeQueue = null;
            this.service.connectionState = BluetoothProfile.STATE_DISCONNECTED;
            // Clears the cached service list so that a reconnect discovers the services again.
            this.service.refreshGattCache();
            // Disconnect broadcasts carry an empty name, and ScanReceiver does not read extras for
            // this action.
            this.service.broadcastConnection(BleService.ACTION_GATT_DISCONNECTED, gatt.getDevice().getAddress(), "");
        }
    }

    /**
     * 服务被发现的回调
     */
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Only success is broadcast; a failed discovery produces no event.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.service.broadcastInt(BleService.ACTION_GATT_SERVICES_DISCOVERED, status);
        }
    }

    /**
     * 数据读的回调
     */
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Failed reads are not broadcast, so the listener never learns of them.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.service.broadcastCharacteristic(BleService.ACTION_DATA_AVAILABLE, characteristic);
        }

    }

    /**
     * Characteristic值发生改变的回调
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications arrive under the same action as reads, so the listener cannot tell the two
        // apart.
        this.service.broadcastCharacteristic(BleService.ACTION_DATA_AVAILABLE, characteristic);
    }

    /**
     * 数据写的回调：成功时发送队列中的下一项，状态 257 时重发当前项
     */
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // On success the head is removed and the next write is sent before the completed write is
        // broadcast; any status other than success or GATT_FAILURE leaves the queue unchanged.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.service.sendNextWrite();

            this.service.broadcastCharacteristic(BleService.ACTION_DATA_WRITE, characteristic);
        } else if (status == BluetoothGatt.GATT_FAILURE) {
            if (this.service.writeQueue != null) {
                // Retries the head with its value re-applied, since the characteristic may
                // meanwhile hold a different value.
                this.service.writeCharacteristic(this.service.writeQueue.get(0).applyValue());
            }

        }

    }
}
