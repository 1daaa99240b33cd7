package com.syretix.bluetooth.impl;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.syretix.ble.service.BleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The BLE flows and AUTO's choice through SyretixBluetoothManager; the test binds BleService as
 * Android would and plays the remote device through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BleFacadeTest {
    static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID CHAR = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID ABSENT = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String WRITTEN = "written " + SERVICE + " " + CHAR;

    private final RecordingCallback cb = new RecordingCallback();
    private Application app;
    private BluetoothAdapter adapter;
    private BleService service;
    private SyretixBluetoothManager bt;
    private BluetoothDevice device;
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic characteristic;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        service = Robolectric.setupService(BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Meter");
        gattService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHAR, PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_READ | PERMISSION_WRITE);
        gattService.addCharacteristic(characteristic);

        bt = SyretixBluetoothManager.getInstance();
        bt.config(app, cb, SyretixBluetoothManager.BLE_CONNECT_WAY);
        bt.init();
        idle();
    }

    @After
    public void release() {
        bt.onDestroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device offers one service with one characteristic and accepts the connection.
     */
    private BluetoothGatt connect() {
        bt.connect(device);
        idle();
        BluetoothGatt gatt = service.getGatt();
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        return gatt;
    }

    /**
     * The device side: each write that reaches it is kept in the returned list, then acknowledged
     * if acknowledge is true; otherwise it stays in flight until the test acknowledges it.
     */
    private static List<String> deviceKeepsWrites(BluetoothGatt gatt, boolean acknowledge) {
        List<String> sent = new ArrayList<>();
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                sent.add(new String(c.getValue()));
                if (acknowledge) {
                    app.onCharacteristicWrite(g, c, status);
                }
            }
        });
        return sent;
    }

    @Test
    public void initBindsServiceAndStarts() {
        assertEquals(Collections.singletonList("start"), cb.events);
        assertTrue(bt.getIsBle());
    }

    @Test
    public void scanReportsResultsAndEndsAfterTimeoutOrStop() {
        bt.startScan(1000);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[] {2, 1, 6});
        assertEquals("scan " + ADDRESS + " -60 3", cb.events.get(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        bt.startScan(1000);
        bt.stopScan();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectReportsDeviceThenDiscoveredServices() {
        connect();
        assertEquals(Arrays.asList("start", "connected " + ADDRESS + " Meter", "discovered"), cb.events);
    }

    @Test
    public void lookUpsGiveTheDeviceServicesAndNullForAbsentUuids() {
        connect();
        BluetoothGattService found = bt.getService(SERVICE);
        assertSame(gattService, found);
        assertEquals(Collections.singletonList(gattService), bt.getServices());
        assertEquals(Collections.singletonList(characteristic), bt.getGattCharacteristics(found));
        assertSame(characteristic, bt.getCharacteristic(found, CHAR));
        assertSame(characteristic, bt.getCharacteristic(SERVICE, CHAR));
        assertNull(bt.getService(ABSENT));
        assertNull(bt.getCharacteristic(found, ABSENT));
        assertNull(bt.getCharacteristic(ABSENT, CHAR));
    }

    @Test
    public void fourWriteFormsReachTheDeviceAndReportEachWrite() {
        List<String> sent = deviceKeepsWrites(connect(), true);
        cb.events.clear();
        bt.write(characteristic, "a".getBytes(), null);
        bt.write(characteristic, "b", null);
        bt.write(SERVICE, CHAR, "c".getBytes(), null);
        bt.write(SERVICE, CHAR, "d", null);
        idle();
        assertEquals(Arrays.asList("a", "b", "c", "d"), sent);
        assertEquals(Arrays.asList(WRITTEN, WRITTEN, WRITTEN, WRITTEN), cb.events);
    }

    @Test
    public void writeToAbsentUuidPairSendsNothing() {
        List<String> sent = deviceKeepsWrites(connect(), true);
        cb.events.clear();
        bt.write(SERVICE, ABSENT, "a".getBytes(), null);
        bt.write(ABSENT, CHAR, "b", null);
        idle();
        assertTrue(sent.isEmpty());
        assertTrue(cb.events.isEmpty());
    }

    @Test
    public void queuedWritesWaitForTheOneInFlightThenGoInOrder() {
        BluetoothGatt gatt = connect();
        BluetoothGattCallback appCallback = shadowOf(gatt).getGattCallback();
        List<String> sent = deviceKeepsWrites(gatt, false);
        bt.write(characteristic, "a", null);
        bt.write(characteristic, "b", null);
        bt.write(characteristic, "c", null);
        // Only the first has gone out; the rest wait without touching its value.
        assertEquals(Collections.singletonList("a"), sent);
        assertEquals("a", characteristic.getStringValue(0));
        // The device acknowledges each write in turn.
        appCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        appCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        assertEquals(Arrays.asList("a", "b", "c"), sent);
    }

    @Test
    public void status257ResendsTheWriteInFlight() {
        BluetoothGatt gatt = connect();
        BluetoothGattCallback appCallback = shadowOf(gatt).getGattCallback();
        List<String> sent = deviceKeepsWrites(gatt, false);
        bt.write(characteristic, "a", null);
        bt.write(characteristic, "b", null);
        appCallback.onCharacteristicWrite(gatt, characteristic, 257);
        appCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        assertEquals(Arrays.asList("a", "a", "b"), sent);
    }

    @Test
    public void aWriteThatCannotStartDoesNotHoldUpLaterWrites() {
        // Sent before the connection has a GATT, so it gets no write callback.
        bt.write(characteristic, "a", null);
        List<String> sent = deviceKeepsWrites(connect(), true);
        bt.write(characteristic, "b", null);
        assertEquals(Collections.singletonList("b"), sent);
    }

    @Test
    public void connectingAgainClosesTheEarlierGatt() {
        BluetoothGatt first = connect();
        bt.connect(adapter.getRemoteDevice("00:11:22:33:44:77"));
        idle();
        assertTrue(shadowOf(first).isClosed());
    }

    @Test
    public void readReportsServiceThenCharacteristicAndValue() {
        connect();
        characteristic.setValue("42");
        bt.readValue(characteristic);
        idle();
        assertEquals("available " + SERVICE + " " + CHAR + " 42", cb.events.get(3));
    }

    @Test
    public void notifiedValuesAreReported() {
        BluetoothGatt gatt = connect();
        bt.setCharacteristicNotification(characteristic, true);
        characteristic.setValue("7");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, "7".getBytes());
        idle();
        assertEquals("available " + SERVICE + " " + CHAR + " 7", cb.events.get(3));
    }

    @Test
    public void disconnectReportsTheConnectedAddress() {
        connect();
        bt.disConnect();
        idle();
        assertEquals("disconnected " + ADDRESS, cb.events.get(3));
    }

    @Test
    public void destroyUnbindsServiceAndUnregistersScanner() {
        BluetoothGatt gatt = connect();
        bt.onDestroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // Android calls onUnbind once the last client has gone.
        service.onUnbind(new Intent(app, BleService.class));
        assertTrue(shadowOf(gatt).isClosed());
        app.sendBroadcast(new Intent(BleService.ACTION_GATT_DISCONNECTED).setPackage(app.getPackageName()));
        idle();
        assertEquals(3, cb.events.size());
    }

    @Test
    public void autoChoosesBleOnlyWhereThePhoneHasIt() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        bt.config(app, cb, SyretixBluetoothManager.AUTO_CONNECT_WAY);
        assertFalse(bt.getIsBle());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        bt.config(app, cb, SyretixBluetoothManager.AUTO_CONNECT_WAY);
        assertTrue(bt.getIsBle());
    }
}
