/*
 * Robolectric tests drive SppHelper and the SppClient it creates against shadowed Bluetooth, with
 * an incoming device connecting to the server socket held by the client's accept thread. The
 * listener's callbacks append strings to a shared events list, and the tests wait on that list
 * with await before reading entries by index. Setup grants the connect permission, enables the
 * adapter and sets A2DP and HEADSET profile proxies before building the helper, and teardown
 * releases the helper after every test.
 */
package com.syretix.spp.connection;

import static com.syretix.bluetooth.impl.RecordingCallback.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;

import com.syretix.spp.callback.SppListener;
import com.syretix.spp.manager.SppHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * SppHelper and SppClient without the facade, a device connecting to listen().
 */
@RunWith(RobolectricTestRunner.class)
public class SppClientTest {
    /**
     * Filled by listener callbacks and read by the tests in arrival order, so index 0 is always
     * the first recorded event.
     */
    private final List<String> events = new ArrayList<>();

    private final SppListener listener = new SppListener() {
        // With the device from setup this records "connected 00:11:22:33:44:88 Phone".
        public void onConnected2(String address, String name) {
            events.add("connected " + address + " " + name);
        }

        public void onDisconnected(String address) {
        }

        public void onServicesDiscovered(BluetoothDevice device) {
        }

        // Decodes with the platform default charset, so the bytes of "abc" become "data abc".
        public void onDataReceived(byte[] data) {
            events.add("data " + new String(data));
        }

        public void onDeviceFound(BluetoothDevice device) {
        }

        public void onBondedDevicesLoaded(Set<BluetoothDevice> bondedDevices) {
        }
    };

    private BluetoothDevice incoming;
    private SppHelper helper;
    private SppClient client;

    @Before
    public void create() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        // Its name is set to "Phone" so the connected event carries both address and name.
        incoming = adapter.getRemoteDevice("00:11:22:33:44:88");
        shadowOf(incoming).setName("Phone");
        helper = new SppHelper(app);
        client = helper.createService(listener);
    }

    @After
    public void release() {
        helper.release();
    }

    /**
     * listen() and a device connecting to it; gives the socket the device answers on.
     */
    private BluetoothSocket deviceConnects() throws Exception {
        client.listen();
        // The field is read by reflection and its serverSocket directly, so renaming either one
        // breaks this helper.
        AcceptThread acceptThread = ReflectionHelpers.getField(client, "acceptThread");
        ShadowBluetoothServerSocket server = Shadow.extract(acceptThread.serverSocket);
        BluetoothSocket socket = server.deviceConnected(incoming);
        // Waits for the connected event before returning, so callers can assert on events.get(0)
        // right away.
        await(events, 1);
        return socket;
    }

    @Test
    public void listenReportsTheIncomingDeviceAndCarriesItsData() throws Exception {
        BluetoothSocket socket = deviceConnects();
        assertEquals("connected 00:11:22:33:44:88 Phone", events.get(0));

        shadowOf(socket).getInputStreamFeeder().write("abc".getBytes());
        await(events, 2);
        assertEquals("data abc", events.get(1));
        client.write("xy".getBytes());
        byte[] sent = new byte[2];
        // Reads the two bytes write() put on the device side and expects exactly 2 of them.
        assertEquals(2, shadowOf(socket).getOutputStreamSink().read(sent));
        assertEquals("xy", new String(sent));
    }

    @Test
    public void threadsCancelledByStopLeaveTheClientStopped() throws Exception {
        // An outgoing connect still pending when stop() closes its socket.
        shadowOf(incoming.createRfcommSocketToServiceRecord(ConnectionService.SPP_UUID)).blockConnect();
        client.connect(incoming);
        // Captured before stop() so the test can join that exact thread afterwards.
        ConnectThread pending = client.connectThread;
        client.stop();
        // Bounded join, so a thread that never ends fails the state check instead of stalling the
        // run.
        pending.join(5000);
        assertEquals(ConnectionService.STATE_NONE, client.getState());

        // A connection whose read fails once stop() has closed its socket. Robolectric's close()
        // does not end a blocked read, so the device writes a byte and goes away, which breaks it.
        BluetoothSocket socket = deviceConnects();
        ConnectedThread connected = client.connectedThread;
        client.stop();
        Thread device = new Thread(() -> {
            try {
                shadowOf(socket).getInputStreamFeeder().write(1);
            } catch (IOException e) {
                // Runnable cannot throw checked exceptions, so a failed write is rethrown
                // unchecked.
                throw new UncheckedIOException(e);
            }
        });
        device.start();
        device.join();
        connected.join(5000);
        // Proves the connected thread's read ended within the 5-second join rather than timing
        // out.
        assertFalse(connected.isAlive());
        assertEquals(ConnectionService.STATE_NONE, client.getState());
    }
}
