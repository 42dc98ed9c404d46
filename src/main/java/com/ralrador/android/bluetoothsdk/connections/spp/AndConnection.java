/*
 * Runs the host side of a serial link as a listener: a ConnectorThread opens an RFCOMM server
 * socket and waits for the device to connect in, then hands the accepted socket to the
 * GenericConnection base. ReaderThread passes each received chunk both to the raw data callback
 * and to processInput. processInput gathers bytes in mBuffer until a whole packet is there, lets
 * the subclass parse it and writes back an accept or refuse reply. After the first listen the
 * channel number is kept in mPort, so later listens, including the one reconnect starts after a
 * read failure, reuse that channel.
 */
package com.ralrador.android.bluetoothsdk.connections.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.ralrador.android.bluetoothsdk.Device;
import com.ralrador.android.bluetoothsdk.helpers.DataHelper;
import com.ralrador.android.bluetoothsdk.listeners.ConnectionListener;
import com.ralrador.android.bluetoothsdk.listeners.DataListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

public abstract class AndConnection extends GenericConnection {

    private static final String TAG = "AndConnection";

    private static final String SDP_NAME = "PWAccessP";

    /**
     * Standard Bluetooth Serial Port Profile UUID, published in the SDP record of the first server
     * socket.
     */
    private static final String SDP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    /**
     * Written back after a complete packet has gone through parsePacket, while DATA_REFUSED is
     * written when the header is rejected.
     */
    private static final String DATA_ACCEPTED = "PWA1";

    private static final String DATA_REFUSED = "PWA0";

    /**
     * Collects bytes across reads until a full packet is present. It is cleared after every
     * complete or rejected packet, so it only holds the packet in progress.
     */
    ByteArrayOutputStream mBuffer = new ByteArrayOutputStream(128);

    /**
     * RFCOMM channel of the first server socket, or -1 while unknown; readPortNumber sets it and
     * later ConnectorThreads reuse it.
     */
    private int mPort = -1;

    public AndConnection() {
        // No UUID is passed because createConnectorThread is overridden with a thread that listens
        // instead of dialing a service UUID.
        super(null);
    }

    @Override
    public void connect(Device device, ConnectionListener listener) {
        // Returns after onConnectionFailure when there is no adapter or it is off, before
        // super.connect stores the new device and listener or tears down the old connection.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if ((adapter == null) || !adapter.isEnabled()) {
            onConnectionFailure();
            return;
        }
        // Discovery is cancelled here because this class's ConnectorThread, unlike the generic
        // one, does not do it itself.
        adapter.cancelDiscovery();
        super.connect(device, listener);
    }

    @Override
    protected Cancelable createConnectorThread() {
        return new ConnectorThread();
    }

    @Override
    protected GenericConnection.Cancelable createReaderThread(DataListener listener) {
        return new ReaderThread(listener);
    }

    /**
     * Called on the reader thread once per complete packet, with the whole buffer including the 6
     * header bytes. It runs before the accept reply is sent.
     */
    public abstract void parsePacket(DataListener listener, byte[] packet);

    /**
     * Appends the new bytes and re-checks the whole buffer on each call, so a packet split over
     * several reads is handled once its last piece arrives.
     */
    public void processInput(DataListener listener, byte[] input) {
        mBuffer.write(input, 0, input.length);
        byte[] packet = mBuffer.toByteArray();
        Log.i(TAG, "Received " + packet.length + " bytes");
        // The header (type and body length) is not complete yet
        if (packet.length < 6) {
            return;
        }
        boolean valid = true;
        boolean complete = true;
        // Bytes 0 and 1 give the packet type and bytes 2 to 5 the body length. Any type other than
        // 2 is refused and the buffer dropped.
        int type = DataHelper.byteArrayToLittleEndianInt(packet[0], packet[1]);
        if (type != 2) {
            Log.e(TAG, String.format("Incorrect packet type: %s", type));
            valid = false;
        } else {
            int len = DataHelper.byteArrayToLittleEndianInt(packet[2],
                    packet[3], packet[4], packet[5]);
            // The expected total is 6 header bytes, len body bytes and 54 more. For len 10 the
            // packet must be exactly 70 bytes: 60 waits for more, 70 is parsed and 75 is refused.
            if (packet.length > (len + 6 + 54)) {
                Log.e(TAG, String.format("Packet too big, expected %s, got %s",
                        (len + 6 + 54), packet.length));
                valid = false;
            } else if (packet.length < (len + 6 + 54)) {
                Log.i(TAG, String.format(
                                "Packet too small, expected %s, got %s, waiting for more data",
                                (len + 6 + 54), packet.length));
                complete = false;
            }
        }
        if (valid) {
            if (complete) {
                parsePacket(listener, packet);
                // The reply is best effort, since send throws when there is no connected socket.
                // The finally clears the buffer either way, so the next packet starts empty.
                try {
                    send(DATA_ACCEPTED.getBytes());
                    Log.d(TAG, "DATA_ACCEPTED sent");
                } catch (Exception ex) {
                    Log.e(TAG, "Cannot send DATA_ACCEPTED", ex);
                } finally {
                    mBuffer.reset();
                }
            }
        } else {
            // Clearing first drops the rejected bytes even when the refusal cannot be sent.
            mBuffer.reset();
            Log.w(TAG, "Invalid PDU");
            try {
                send(DATA_REFUSED.getBytes());
                Log.d(TAG, "DATA_REFUSED sent");
            } catch (Exception ex) {
                Log.e(TAG, "Cannot send DATA_REFUSED", ex);
            }
        }
    }

    /**
     * Reads from the socket that ConnectorThread set. An IOException that cancel did not cause
     * starts reconnect, which listens again, while end of stream just ends the thread.
     */
    private class ReaderThread extends Thread implements GenericConnection.Cancelable {

        private InputStream mStream = null;

        private volatile boolean mCancelled = false;

        private final DataListener mListener;


        public ReaderThread(DataListener listener) {
            super("ReaderThread");
            mListener = listener;
        }

        @Override
        public void run() {
            if (getSocket() == null) {
                return;
            }
            byte[] buffer = new byte[1024];
            int bytes;
            try {
                mStream = getSocket().getInputStream();
                Log.i(TAG, mStream.available() + " bytes available");
                while ((bytes = mStream.read(buffer)) > -1) {
                    // The flag is checked only after read returns, so a chunk arriving after
                    // cancel is dropped instead of processed.
                    if (mCancelled) {
                        break;
                    } else if (bytes > 0) {
                        // The copy is needed because onDataReceived uses the bytes later on the
                        // main thread, while the next read overwrites this buffer.
                        byte[] data = Arrays.copyOf(buffer, bytes);
                        onDataReceived(mListener, data);
                        processInput(mListener, data);
                    }
                    Log.i(TAG, mStream.available() + " bytes available");
                }
            } catch (IOException e) {
                Log.i(TAG, "Disconnected");
                if (!mCancelled) {
                    reconnect();
                }
            }
        }

        @Override
        public void cancel() {
            mCancelled = true;
        }
    }

    /**
     * Accepts one incoming socket, closes the server socket and reports success or failure. cancel
     * closes the server socket, so a blocked accept throws and run ends.
     */
    private class ConnectorThread extends Thread implements GenericConnection.Cancelable {

        private volatile boolean mCancelled = false;

        private final BluetoothServerSocket mServerSocket;

        public ConnectorThread() {
            super("ConnectorThread");
            // The server socket is opened in the constructor, on the thread that calls connect, so
            // it is already listening before start is called.
            mServerSocket = getServerSocket();
        }

        private BluetoothServerSocket getServerSocket() {
            BluetoothServerSocket serverSocket = null;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return null;
            }
            // The first listen registers an SDP record under SDP_NAME and SDP_UUID. Once mPort is
            // known, listenUsingInsecureRfcommOn is found by reflection and called for that same
            // channel. Any failure leaves null, which run reports as a failure.
            if (mPort == -1) {
                try {
                    serverSocket = adapter
                            .listenUsingInsecureRfcommWithServiceRecord(
                                    SDP_NAME, UUID.fromString(SDP_UUID));
                } catch (IOException e) {
                    Log.e(TAG, "Failed to connect using " +
                            "listenUsingInsecureRfcommWithServiceRecord", e);
                }
            } else {
                try {
                    Method m = adapter.getClass().getMethod(
                            "listenUsingInsecureRfcommOn",
                            new Class[]{int.class});
                    serverSocket = (BluetoothServerSocket) m.invoke(adapter, mPort);
                } catch (NoSuchMethodException | IllegalArgumentException |
                        IllegalAccessException | InvocationTargetException e) {
                    Log.e(TAG, "Cannot connect on port " + mPort, e);
                }
            }
            return serverSocket;
        }

        public void run() {
            if (mServerSocket != null) {
                // The channel is read only once, so every later listen uses the same number.
                if (mPort == -1) {
                    readPortNumber(mServerSocket);
                }
                BluetoothSocket socket = null;
                try {

                    Log.i(TAG, "Waiting for socket...");
                    socket = mServerSocket.accept();
                } catch (IOException e) {
                    // Thrown when the server socket is closed
                } finally {
                    // Only one client is accepted: the server socket is closed whether accept
                    // succeeded, failed, or was broken off by cancel.
                    close(mServerSocket);
                }
                if (socket != null) {
                    Log.i(TAG, "Got BT socket");
                    setSocket(socket);
                    onConnectionSuccess();
                    return;
                }
            }
            Log.w(TAG, "Could not connect or connection cancelled, notifying listeners");
            // A cancel ends in a disconnect with no callback. Any other outcome, including a null
            // server socket, goes to onConnectionFailure.
            if (mCancelled) {
                disconnect(false);
            } else {
                onConnectionFailure();
            }
        }

        public void cancel() {
            Log.i(TAG, "Cancelling ConnectorThread...");
            mCancelled = true;
            close(mServerSocket);
        }
    }

    /**
     * Reads the private mSocket field of the server socket, then that socket's mPort field, by
     * reflection. Any failure leaves mPort at -1, so the next listen registers an SDP record
     * again.
     */
    private void readPortNumber(BluetoothServerSocket serverSocket) {
        try {
            Field field = BluetoothServerSocket.class.getDeclaredField("mSocket");
            field.setAccessible(true);
            BluetoothSocket socket = (BluetoothSocket) field.get(serverSocket);
            field.setAccessible(false);
            field = BluetoothSocket.class.getDeclaredField("mPort");
            field.setAccessible(true);
            mPort = (Integer) field.get(socket);
            field.setAccessible(false);
            Log.d(TAG, "Listening on port " + mPort);
        } catch (Exception ex) {
            Log.e(TAG, "Can't retrieve port number", ex);
            mPort = -1;
        }
    }
}
