/*
 * Drives BluetoothService against Robolectric's Bluetooth shadows. The shadow socket's input
 * feeder plays bytes coming from the printer, and its output sink collects what the service sends.
 * The tests cover connecting, ranged, chunked and paired writes, reads that return 0 when nothing
 * waits, clearing input, stopping, use with no connection, a failed connect, and one connection
 * replacing another. connect() polls until the service's attempt settles, and nextSocket() must
 * run before any later attempt that needs a socket of its own.
 */
package app.barcode.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.barcode.render.BluetoothService.ConnectionState;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with a fresh, unconnected
     * service.
     */
    private final BluetoothService service = new BluetoothService();
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private ShadowBluetoothSocket printer;

    @Before
    public void setUp() throws Exception {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Label printer");
        // Robolectric hands every caller the same socket, so this is the service's printer side.
        socket = device.createRfcommSocketToServiceRecord(BluetoothService.getUuid());
        printer = shadowOf(socket);
    }

    /**
     * Polls every 10 ms for at most 200 rounds, about 2 seconds, while the state is CONNECTING. It
     * returns whatever state the attempt settled on, which may still be CONNECTING if the attempt
     * timed out.
     */
    private ConnectionState connect() throws InterruptedException {
        service.connect(device);
        for (int i = 0; i < 200 && service.getState() == ConnectionState.STATE_CONNECTING; i++) {
            Thread.sleep(10);
        }
        return service.getState();
    }

    private BluetoothSocket nextSocket() throws IOException {
        // Dropping Robolectric's shared socket gives the next attempt a socket of its own.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        return device.createRfcommSocketToServiceRecord(BluetoothService.getUuid());
    }

    /**
     * readFully blocks until exactly count bytes reach the printer side, and throws EOFException
     * if the stream ends first.
     */
    private byte[] received(int count) throws IOException {
        byte[] data = new byte[count];
        new DataInputStream(printer.getOutputStreamSink()).readFully(data);
        return data;
    }

    @Test
    public void connectsSendsReceivesAndStops() throws Exception {
        assertEquals(ConnectionState.STATE_CONNECTED, connect());
        assertTrue(service.isConnected());
        assertEquals("Label printer", service.deviceName);
        assertEquals("00:11:22:33:44:55", service.deviceAddress);

        // The 9s around offsets 1 to 3 show that only the requested range is sent.
        assertTrue(service.writeRange(new byte[] {9, 1, 2, 3, 9}, 1, 3));
        assertArrayEquals(new byte[] {1, 2, 3}, received(3));

        printer.getInputStreamFeeder().write(new byte[] {7, 8});
        byte[] in = new byte[8];
        assertEquals(2, service.read2(in));
        assertEquals(7, in[0]);
        // With nothing fed, read2 must return 0 at once rather than wait.
        assertEquals(0, service.read2(in));

        printer.getInputStreamFeeder().write(5);
        assertTrue(service.write2(in));
        // After write2 the buffer's first slot must hold the byte 5 fed from the printer.
        assertEquals(5, in[0]);
        printer.getInputStreamFeeder().write(6);
        service.clearInput();
        // clearInput must discard the waiting 6, so the next read finds nothing.
        assertEquals(0, service.read2(in));

        service.stop();
        assertEquals(ConnectionState.STATE_DISCONNECTED, service.getState());
        assertFalse(service.isConnected());
    }

    @Test
    public void writeChunkedSendsEveryPieceInOrder() throws Exception {
        connect();
        byte[] data = new byte[1200];
        for (int i = 0; i < data.length; i++) {
            // Multiplying by 7 and truncating to a byte gives a pattern that repeats only every
            // 256 bytes, so a lost or reordered chunk shows up; for example, i = 37 gives 259,
            // stored as 3.
            data[i] = (byte) (i * 7);
        }
        // The socket's pipe holds 1024 bytes, so the printer reads while the service writes.
        FutureTask<byte[]> printerReads = new FutureTask<>(() -> received(1200));
        new Thread(printerReads).start();
        assertTrue(service.writeChunked(data));
        // The 5-second limit ends the test instead of hanging if the printer never gets all 1200
        // bytes.
        assertArrayEquals(data, printerReads.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void ioBeforeConnectingDoesNothing() {
        byte[] buffer = new byte[4];
        assertFalse(service.writeRange(buffer, 0, 4));
        assertFalse(service.writeChunked(buffer));
        assertFalse(service.write2(buffer));
        assertEquals(0, service.read2(buffer));
        assertFalse(service.isConnected());
    }

    @Test
    public void failedConnectionFallsBackToListen() throws Exception {
        // Closing the shared socket first makes the service's connect fail.
        socket.close();
        assertEquals(ConnectionState.STATE_LISTEN, connect());
        assertFalse(service.writeRange(new byte[1], 0, 1));
    }

    @Test
    public void connectingAgainClosesTheEarlierAttemptAndConnection() throws Exception {
        // blockConnect holds the first attempt inside connect, so the service is still CONNECTING
        // when the next attempt begins.
        printer.blockConnect();
        service.connect(device);
        for (int i = 0; i < 200 && !socket.isConnected(); i++) {
            Thread.sleep(10);
        }
        BluetoothSocket second = nextSocket();
        assertEquals(ConnectionState.STATE_CONNECTED, connect());
        // The second connection must have closed the first, still-blocked socket.
        assertFalse(socket.isConnected());

        nextSocket();
        assertEquals(ConnectionState.STATE_CONNECTED, connect());
        assertFalse(second.isConnected());
        // Closing the earlier connection must not pull the state back from CONNECTED.
        assertEquals(ConnectionState.STATE_CONNECTED, service.getState());
    }
}
