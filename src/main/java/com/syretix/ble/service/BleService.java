/*
 * Android service that owns the single BluetoothGatt connection. BleManager binds it in-process
 * through LocalBinder, GattOperationsImpl calls its methods, and GattCallback reports results as
 * package-scoped broadcasts that ScanReceiver turns into listener calls. initialize must succeed
 * before connect, disconnect, read or notification calls have any effect, because those methods
 * check for the adapter. Writes go through a FIFO of WriteRequest objects whose head is the single
 * write in flight; GattCallback advances the queue when a write completes and drops it on
 * disconnect. The gatt, writeQueue and connectionState fields are shared with GattCallback and
 * ConnectTask.
 */
package com.syretix.ble.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * 后台服务，负责 GATT 连接和读写，并以广播通知结果
 */
@SuppressLint("NewApi")
public class BleService extends Service {

    private final static String TAG = BleService.class.getSimpleName();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * 蓝牙地址
     */
    private String deviceAddress;
    /**
     * 蓝牙通信   读写
     */
    BluetoothGatt gatt;
    /**
     * 当前连接状态
     */
    int connectionState = STATE_DISCONNECTED;

    /**
     * These match BluetoothProfile's disconnected, connecting and connected values. GattCallback
     * assigns BluetoothProfile's values directly, so they must stay equal.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * Gatt广播类型
     */

    public final static String ACTION_GATT_CONNECTED =
            "com.example.bluetooth.le.ACTION_GATT_CONNECTED";

    public final static String ACTION_GATT_DISCONNECTED =
            "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";

    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";

    public final static String ACTION_DATA_AVAILABLE =
            "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";

    public final static String ACTION_DATA_WRITE =
            "com.example.bluetooth.le.ACTION_DATA_WRITE";

    /**
     * One shared key: it carries the address string on connection broadcasts, the characteristic
     * bytes on data broadcasts, and the int status on the discovery broadcast.
     */
    public final static String EXTRA_DATA =
            "com.example.bluetooth.le.EXTRA_DATA";
    public final static String EXTRA_NAME =
            "com.example.bluetooth.le.EXTRA_NAME";

    public final static String EXTRA_UUID =
            "com.example.bluetooth.le.EXTRA_UUID";

    public final static String EXTRA_SERVICE_UUID =
            "com.example.bluetooth.le.EXTRA_SERVICE_UUID";

    /**
     * 写入队列
     */
    LinkedList<WriteRequest> writeQueue = null;
    /**
     * gatt回调
     */
    final BluetoothGattCallback gattCallback = new GattCallback(this);
    /**
     * binder
     */
    private final IBinder binder = new LocalBinder(this);

    /**
     * setPackage limits delivery to receivers inside this app, which matches BleScanner's
     * not-exported registration.
     */
    final void broadcastConnection(String action, String address, String name) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, address);
        intent.putExtra(EXTRA_NAME, name);
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
    }
    /**
     * Packs the characteristic's UUID, its current value and its service's UUID, so the receiver
     * can tell which characteristic the value came from.
     */
    final void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UUID, characteristic.getUuid());
        intent.putExtra(EXTRA_DATA, characteristic.getValue());
        intent.putExtra(EXTRA_SERVICE_UUID, characteristic.getService().getUuid());
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
    }

    /**
     * Used only for service discovery, where the int is the GATT status.
     */
    final void broadcastInt(String action, int value) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, value);
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
    }
// 后台服务处理绑定
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, and it hands out this service object directly, so
        // binding works only within this process.
        return this.binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Android calls onUnbind once all clients have unbound, so closing here keeps the GATT
        // client from outliving the last client.
        this.close();
        return super.onUnbind(intent);
    }

    /**
     * Caches the manager but reads the adapter again on every call; returns false when the device
     * has no Bluetooth manager or adapter.
     */
    public boolean initialize() {
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager)this.getSystemService(Context.BLUETOOTH_SERVICE); //返回该服务的句柄。
            if (this.bluetoothManager == null) {
                return false;
            }
        }

        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        return this.bluetoothAdapter != null;
    }


    /**
     * Returns true when an attempt has started, not when the device is connected; the outcome
     * arrives later as a broadcast from GattCallback.
     */
    public boolean connect(String address) {
        if (this.bluetoothAdapter != null && address != null) {
            // 同一地址且已有 gatt，直接重连
            if (this.deviceAddress != null && address.equals(this.deviceAddress) && this.gatt != null) {
                // gatt.connect() reconnects the existing client; false means the stack could not
                // start the attempt.
                if (this.gatt.connect()) {
                    this.connectionState = STATE_CONNECTING;
                    return true;
                } else {
                    return false;
                }
            } else {

                // 否则获取远程设备，在主线程发起连接
                BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
                if (device == null) {
                    return false;
                } else {
                    // ConnectTask runs later on the main thread, so the gatt field has not yet
                    // been replaced when this method returns.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new ConnectTask(this, device));
                    // Recording the address lets the next connect to the same address reuse the
                    // gatt that ConnectTask creates.
                    this.deviceAddress = address;
                    this.connectionState = STATE_CONNECTING;
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Only requests disconnection: GattCallback then clears the write queue, and the gatt stays
     * open for a reconnect until close is called.
     */
    public void disconnect() {
        if (this.bluetoothAdapter != null && this.gatt != null) {
            this.gatt.disconnect();
        }

    }

    /**
     * An exception from closing is printed and swallowed, and in that case gatt keeps its value;
     * after a normal close it is null, so the next connect builds a new one.
     */
    public void close() {
        try {
            if (this.gatt == null) {
                return;
            }

            this.gatt.close();
            this.gatt = null;
            this.connectionState = STATE_DISCONNECTED;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A successful read comes back through GattCallback.onCharacteristicRead as
     * ACTION_DATA_AVAILABLE; a failed read produces no broadcast.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (this.bluetoothAdapter != null && this.gatt != null) {
            this.gatt.readCharacteristic(characteristic);
        }

    }

    /**
     * Once enabled, changed values arrive through GattCallback.onCharacteristicChanged as
     * ACTION_DATA_AVAILABLE.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (this.bluetoothAdapter != null && this.gatt != null) {
            this.gatt.setCharacteristicNotification(characteristic, enable);
        }

    }

    /**
     * Does nothing before a gatt exists. Writes should go through the enqueue methods, which keep
     * only one write outstanding. A queued write that does not start gets no write callback, so it
     * leaves the queue and the next one is sent.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || gatt == null) {
            this.sendNextWrite();
            return;
        }
        Log.i("TAG","ble写入数据"+characteristic.getUuid()+"值："+characteristic.getValue());
        if (!gatt.writeCharacteristic(characteristic)) {
            this.sendNextWrite();
        }
    }

    /**
     * Removes the head of the queue, whose write has ended or could not start, and sends the next.
     */
    void sendNextWrite() {
        // Example: a queue [A, B] becomes [B] after A's callback, and B's value is applied and
        // written; a queue [A] becomes empty and nothing is sent. With no gatt, each failed start
        // calls back into this method, so one call drains the whole queue.
        if (this.writeQueue != null && this.writeQueue.size() > 0) {
            this.writeQueue.remove(0);
            if (this.writeQueue.size() > 0) {
                // A queued request's value was not set on the characteristic when it was enqueued,
                // so applyValue sets it before the write.
                this.writeCharacteristic(this.writeQueue.get(0).applyValue());
            }
        }
    }

    public void enqueueBytes(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (this.writeQueue == null) {
            this.writeQueue = new LinkedList<>();
        }

        // The head of the queue is the write in flight and stays there until its write callback
        // removes it, or leaves at once if it does not start. A queue dropped on disconnect is
        // recreated here.
        this.writeQueue.add(new WriteRequest(this, characteristic, value));
        // 队列中只有这一项时立即写入，其余在写入回调中依次发送
        if (this.writeQueue.size() == 1) {
            // Only the first item in the queue has its value set now; later items get theirs from
            // applyValue when they reach the head.
            characteristic.setValue(value);
            this.writeCharacteristic(characteristic);
        }

    }

    /**
     * Same pattern as enqueueBytes, for a value built from mantissa and exponent.
     */
    public void enqueueInts4(BluetoothGattCharacteristic characteristic, int mantissa, int exponent, int formatType, int offset) {
        if (this.writeQueue == null) {
            this.writeQueue = new LinkedList<>();
        }

        this.writeQueue.add(new WriteRequest(this, characteristic, mantissa, exponent, formatType, offset));
        if (this.writeQueue.size() == 1) {
            characteristic.setValue(mantissa, exponent, formatType, offset);
            this.writeCharacteristic(characteristic);
        }

    }

    /**
     * Same pattern as enqueueBytes, for an integer encoded by formatType at offset.
     */
    public void enqueueInts3(BluetoothGattCharacteristic characteristic, int value, int formatType, int offset) {
        if (this.writeQueue == null) {
            this.writeQueue = new LinkedList<>();
        }

        this.writeQueue.add(new WriteRequest(this, characteristic, value, formatType, offset));
        if (this.writeQueue.size() == 1) {
            characteristic.setValue(value, formatType, offset);
            this.writeCharacteristic(characteristic);
        }

    }

    /**
     * Same pattern as enqueueBytes, for a string value.
     */
    public void enqueueString(BluetoothGattCharacteristic characteristic, String value) {
        if (this.writeQueue == null) {
            this.writeQueue = new LinkedList<>();
        }

        this.writeQueue.add(new WriteRequest(this, characteristic, value));
        if (this.writeQueue.size() == 1) {
            characteristic.setValue(value);
            this.writeCharacteristic(characteristic);
        }

    }

    /**
     * Null until ConnectTask has run, and again after close.
     */
    public BluetoothGatt getGatt() {
        return this.gatt;
    }

    public BluetoothGattService getService(UUID serviceUuid) {
        return this.gatt == null ? null : this.gatt.getService(serviceUuid);
    }

    public List getServices() {
        return this.gatt == null ? null : this.gatt.getServices();
    }

    /**
     * Calls getService twice; returns null when there is no gatt, the service is missing or the
     * service lacks the characteristic.
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        return this.getService(serviceUuid) != null ? this.getService(serviceUuid).getCharacteristic(characteristicUuid) : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base implementation chooses the start mode that is returned; the flags passed here
        // are only what it receives as input.
        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }

    @Override
    public void onDestroy() {
        // Starts the service again while it is being destroyed, so it comes back as a started
        // service.
        this.startService(new Intent(this, BleService.class));
        super.onDestroy();
    }

    public boolean refreshGattCache() {
        if (this.gatt != null) {
            try {
                // Calls BluetoothGatt's non-public refresh method by reflection to clear its
                // cached services; any reflection failure, including the method not existing, ends
                // as false through the catch.
                Method method = this.gatt.getClass().getMethod("refresh", new Class[0]);
                if (method == null) {
                    return false;
                } else {
                    Boolean result = (Boolean)method.invoke(this.gatt, new Object[0]);
                    return result.booleanValue();
                }
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
