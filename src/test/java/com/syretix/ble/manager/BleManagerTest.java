package com.syretix.ble.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.os.Looper;

import com.syretix.ble.callback.BleListener;
import com.syretix.ble.callback.ServiceListener;
import com.syretix.ble.service.BleService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * An app that skips the facade and drives BleManager with its own listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    static final UUID SERVICE = UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb");
    static final UUID CHAR = UUID.fromString("00002a9d-0000-1000-8000-00805f9b34fb");
    static final String ADDRESS = "00:11:22:33:44:77";

    private final List<String> events = new ArrayList<>();
    private GattOperationsImpl gattOperations;
    private BleService service;
    private BleManager manager;
    private BluetoothGattCharacteristic characteristic;

    private final ServiceListener serviceListener = new ServiceListener() {
        public void onServiceConnected(GattOperationsImpl gatt) {
            gattOperations = gatt;
        }

        public void onStateChanged(int state) {
        }
    };

    private final BleListener bleListener = new BleListener() {
        public void onConnected(String deviceAddress, String deviceName) {
            events.add("connected " + deviceAddress);
        }

        public void onDisconnected() {
            events.add("disconnected");
        }

        public void onServicesDiscovered(int status) {
            events.add("discovered " + status);
        }

        public void onDataAvailable(UUID characteristicUUID, UUID serviceUUID, byte[] values) {
        }

        public void onDataWritten(UUID serviceUUID, UUID characteristicUUID) {
            events.add("written");
        }

        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        }
    };

    @Before
    public void bind() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        service = Robolectric.setupService(BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
        manager = new BleManager(app, serviceListener);
        idle();
        assertTrue(manager.initScanner(bleListener));
        BluetoothGattService gattService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        gattService.addCharacteristic(characteristic);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothGatt connect() {
        gattOperations.connect(ADDRESS);
        idle();
        BluetoothGatt gatt = service.getGatt();
        shadowOf(gatt).addDiscoverableService((BluetoothGattService) characteristic.getService());
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        return gatt;
    }

    @Test
    public void managerRunsGattFlowsIntegerWritesAndClose() {
        BluetoothGatt gatt = connect();
        gattOperations.writeInts3(characteristic, 0x1234, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        assertArrayEquals(new byte[] {0x34, 0x12}, shadowOf(gatt).getLatestWrittenBytes());
        gattOperations.writeInts4(characteristic, 15, -1, BluetoothGattCharacteristic.FORMAT_SFLOAT, 0);
        assertArrayEquals(new byte[] {0x0f, (byte) 0xf0}, shadowOf(gatt).getLatestWrittenBytes());
        idle();
        assertEquals(Arrays.asList("connected " + ADDRESS, "discovered 0", "written", "written"), events);

        gattOperations.close();
        assertTrue(shadowOf(gatt).isClosed());
        gattOperations.connect(ADDRESS);
        idle();
        assertNotSame(gatt, service.getGatt());
        manager.destroy();
    }

    @Test
    public void disconnectDropsQueuedWrites() {
        BluetoothGatt gatt = connect();
        BluetoothGattCallback appCallback = shadowOf(gatt).getGattCallback();
        // The device does not acknowledge, so "a" stays in flight and "b" waits behind it.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }
        });
        gattOperations.writeBytes(characteristic, "a".getBytes());
        gattOperations.writeBytes(characteristic, "b".getBytes());
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        shadowOf(gatt).setGattCallback(appCallback);
        gattOperations.writeBytes(characteristic, "c".getBytes());
        assertArrayEquals("c".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        manager.destroy();
    }
}
