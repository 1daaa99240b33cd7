package com.syretix.bluetooth.manager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;

import com.syretix.ble.callback.BleListener;
import com.syretix.ble.callback.ServiceListener;
import com.syretix.ble.manager.BleManager;
import com.syretix.ble.manager.GattOperationsImpl;
import com.syretix.bluetooth.callback.OnBluetoothCallback;
import com.syretix.bluetooth.impl.SyretixBluetoothManager;
import com.syretix.spp.callback.SppListener;
import com.syretix.spp.connection.SppClient;
import com.syretix.spp.manager.SppHelper;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Controller behind SyretixBluetoothManager. BLE mode runs through BleManager and the
 * GattOperationsImpl handed over once BleService is bound; SPP mode through SppHelper and its
 * SppClient. Events from both sides arrive here and go on to the OnBluetoothCallback. A BLE-only
 * call in SPP mode does nothing and gives null.
 */
public class BluetoothManager2 implements BleListener, ServiceListener, SppListener {

    private static BluetoothManager2 instance = null;

    private Context context;
    private OnBluetoothCallback callback;
    private boolean isBle;

    private BleManager bleManager;
    private GattOperationsImpl gattOperations;
    /**
     * BleListener.onDisconnected carries no address, so the connected device's is kept here.
     */
    private String connectedAddress;

    private SppHelper sppHelper;
    private SppClient sppClient;

    public static synchronized BluetoothManager2 getInstance() {
        if (instance == null) {
            instance = new BluetoothManager2();
        }
        return instance;
    }

    private BluetoothManager2() {
    }

    /**
     * 保存上下文、回调和连接方式；AUTO 时手机支持 BLE 则用 BLE，否则用 SPP
     */
    public void init(Context context, OnBluetoothCallback callback, int connectWay) {
        this.context = context;
        this.callback = callback;
        if (connectWay == SyretixBluetoothManager.AUTO_CONNECT_WAY) {
            this.isBle = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } else {
            this.isBle = connectWay == SyretixBluetoothManager.BLE_CONNECT_WAY;
        }
    }

    /**
     * BLE: binds BleService, and onServiceConnected reports the start. SPP: creates the helper and
     * its client and reports the start at once.
     */
    public void connect() {
        if (isBle) {
            bleManager = new BleManager(context, this);
        } else {
            sppHelper = new SppHelper(context);
            sppClient = sppHelper.createService(this);
            callback.onStartService();
        }
    }

    public boolean isBle() {
        return isBle;
    }

    public void startScan(long timeout) {
        if (isBle) {
            bleManager.startScan(timeout);
        } else {
            sppHelper.startDiscovery();
        }
    }

    public void stopScan() {
        if (isBle) {
            bleManager.stopScan();
        } else {
            sppHelper.stopDiscovery();
        }
    }

    public void connectDevice(BluetoothDevice device) {
        if (isBle) {
            gattOperations.connect(device.getAddress());
        } else {
            sppClient.connect(device);
        }
    }

    public void resetConnection() {
        if (isBle) {
            gattOperations.disconnect();
        } else {
            sppClient.stop();
        }
    }

    /**
     * 获取已配对的 SPP 设备，结果经 onBondedDevicesLoaded 回调
     */
    public void getBondedDevices() {
        if (sppHelper != null) {
            sppHelper.notifyBondedDevices(sppClient);
        }
    }

    /**
     * Replaces the SPP client with a new one, whose profile requests report the device that A2DP
     * has connected.
     */
    public void reconnectSpp() {
        if (sppHelper != null) {
            sppClient.stop();
            sppClient = sppHelper.createService(this);
        }
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (gattOperations != null) {
            gattOperations.readCharacteristic(characteristic);
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (gattOperations != null) {
            gattOperations.setNotification(characteristic, enabled);
        }
    }

    /**
     * In SPP mode the characteristic is not used and the bytes go out on the socket.
     */
    public void write(BluetoothGattCharacteristic characteristic, byte[] value, String showColor) {
        if (isBle) {
            gattOperations.writeBytes(characteristic, value);
        } else {
            sppClient.write(value);
        }
    }

    public void write(BluetoothGattCharacteristic characteristic, String value, String showColor) {
        if (isBle) {
            gattOperations.writeString(characteristic, value);
        } else {
            sppClient.write(value.getBytes());
        }
    }

    /**
     * A UUID pair the device lacks writes nothing.
     */
    public void write(UUID serviceUuid, UUID characteristicUuid, byte[] value, String showColor) {
        if (isBle) {
            BluetoothGattCharacteristic characteristic = gattOperations.findCharacteristic(serviceUuid, characteristicUuid);
            if (characteristic != null) {
                gattOperations.writeBytes(characteristic, value);
            }
        } else {
            sppClient.write(value);
        }
    }

    public void write(UUID serviceUuid, UUID characteristicUuid, String value, String showColor) {
        if (isBle) {
            BluetoothGattCharacteristic characteristic = gattOperations.findCharacteristic(serviceUuid, characteristicUuid);
            if (characteristic != null) {
                gattOperations.writeString(characteristic, value);
            }
        } else {
            sppClient.write(value.getBytes());
        }
    }

    public List getServices() {
        return gattOperations == null ? null : gattOperations.getServices();
    }

    public List getCharacteristics(BluetoothGattService service) {
        return gattOperations == null ? null : gattOperations.getCharacteristics(service);
    }

    public BluetoothGattService getService(UUID uuid) {
        return gattOperations == null ? null : gattOperations.getService(uuid);
    }

    public BluetoothGattCharacteristic getCharacteristic(BluetoothGattService service, UUID uuid) {
        return gattOperations == null ? null : gattOperations.getCharacteristic(service, uuid);
    }

    public BluetoothGattCharacteristic getCharacteristicByUuid(UUID serviceUuid, UUID characteristicUuid) {
        return gattOperations == null ? null : gattOperations.findCharacteristic(serviceUuid, characteristicUuid);
    }

    /**
     * 释放连接和资源，之后可重新 init
     */
    public void close() {
        if (bleManager != null) {
            bleManager.destroy();
        }
        if (sppHelper != null) {
            sppClient.stop();
            sppHelper.release();
        }
        bleManager = null;
        gattOperations = null;
        connectedAddress = null;
        sppHelper = null;
        sppClient = null;
    }

    /* ServiceListener */

    @Override
    public void onServiceConnected(GattOperationsImpl gatt) {
        gattOperations = gatt;
        bleManager.initScanner(this);
        callback.onStartService();
    }

    @Override
    public void onStateChanged(int state) {
        if (state == BleManager.STATE_DISCONNECTED) {
            gattOperations = null;
        }
    }

    /* BleListener */

    @Override
    public void onConnected(String deviceAddress, String deviceName) {
        connectedAddress = deviceAddress;
        callback.onBluetoothConnection(deviceAddress, deviceName);
    }

    @Override
    public void onDisconnected() {
        callback.onBluetoothDisconnection(connectedAddress);
    }

    @Override
    public void onServicesDiscovered(int status) {
        callback.onServicesDiscovered();
    }

    @Override
    public void onDataAvailable(UUID characteristicUUID, UUID serviceUUID, byte[] values) {
        callback.onBluetoothAvailable(serviceUUID, characteristicUUID, values);
    }

    @Override
    public void onDataWritten(UUID serviceUUID, UUID characteristicUUID) {
        callback.onSyreTixCharacteristicWrite(serviceUUID, characteristicUUID);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        callback.onBluetoothScanDevice(device, rssi, scanRecord);
    }

    /* SppListener */

    @Override
    public void onConnected2(String address, String name) {
        callback.onBluetoothConnection(address, name);
    }

    @Override
    public void onDisconnected(String address) {
        callback.onBluetoothDisconnection(address);
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device) {
        callback.onBluetoothConnect(device);
    }

    @Override
    public void onDataReceived(byte[] data) {
        callback.onBluetoothAvailable(null, null, data);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        callback.onBluetoothScanDevice(device, 0, null);
    }

    @Override
    public void onBondedDevicesLoaded(Set<BluetoothDevice> bondedDevices) {
        callback.onBluetoothSppBondedDevices(bondedDevices);
    }
}
