/*
 * Connects to a device as an RFCOMM client and moves data over the socket on background threads,
 * reporting each event to listeners on the main thread. connect records the device and listener,
 * tears down the previous connection and starts a ConnectorThread, which tries each service UUID
 * for up to mMaxTries rounds and keeps the first socket that connects in mSocket. startReading
 * then runs a ReaderThread that posts every received chunk to the DataListener. send starts one
 * WriterThread per call, and each writer waits for the one before it. Subclasses plug in their own
 * threads through createConnectorThread and createReaderThread and share mSocket through getSocket
 * and setSocket.
 */
package com.ralrador.android.bluetoothsdk.connections.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralrador.android.bluetoothsdk.Device;
import com.ralrador.android.bluetoothsdk.connections.Connection;
import com.ralrador.android.bluetoothsdk.helpers.BluetoothHelper;
import com.ralrador.android.bluetoothsdk.listeners.ConnectionListener;
import com.ralrador.android.bluetoothsdk.listeners.DataListener;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class GenericConnection implements Connection {

    private static final String TAG = "GenericConnection";

    private Device mDevice;

    private ConnectionListener mConnectionListener;

    /**
     * Counts calls to connect; onDisconnected compares it to tell whether a new connect came after
     * the disconnect it reports.
     */
    private int mConnectCount;

    /**
     * Service UUID to dial. When null, ConnectorThread takes the UUID list from BluetoothHelper
     * instead.
     */
    private String mUuid;

    /**
     * Number of rounds ConnectorThread makes over the UUID list. It defaults to 1 and is set only
     * through the protected constructor.
     */
    private int mMaxTries = 1;

    private Cancelable mConnectorThread;

    private Cancelable mReaderThread;

    /**
     * Most recently started writer, which each new WriterThread captures so it can wait for it.
     */
    private WriterThread mWriterThread;

    private BluetoothSocket mSocket;

    protected Device getDevice() {
        return mDevice;
    }

    protected int getMaxTries() {
        return mMaxTries;
    }

    protected BluetoothSocket getSocket() {
        return mSocket;
    }

    protected void setSocket(BluetoothSocket socket) {
        mSocket = socket;
    }
    
    public GenericConnection(String uuid) {
        mUuid = uuid;
    }

    protected GenericConnection(String uuid, int maxTries) {
        mUuid = uuid;
        mMaxTries = maxTries;
    }

    @Override
    public void connect(Device device, ConnectionListener listener) {
        mDevice = device;
        mConnectionListener = listener;
        // Raised before disconnect so that an onDisconnected callback still pending from an
        // earlier disconnect keeps this new listener.
        mConnectCount++;
        // Cancels the reader, the connector and the open socket of the previous connection without
        // notifying, before the new connector starts.
        disconnect(false);
        mConnectorThread = createConnectorThread();
        mConnectorThread.start();
    }

    protected Cancelable createConnectorThread() {
        return new ConnectorThread();
    }

    @Override
    public void disconnect(boolean notify) {
        try {
            stopReading();
        } catch (Exception e) {
            Log.e(TAG, "Cannot terminate reader thread");
        }
        try {
            if (mConnectorThread != null) {
                mConnectorThread.cancel();
                mConnectorThread = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot terminate connector thread");
        }
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (Exception e) {
                Log.e(TAG, "Cannot close socket", e);
            }
        }
        if (notify) {
            onDisconnected();
        }
    }

    protected void onConnectionSuccess() {
        // Every callback is posted to the main looper, so it runs later on the UI thread and reads
        // fields such as mConnectionListener as they are at that time.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (mConnectionListener != null) {
                    mConnectionListener.onConnectionSuccess(mDevice);
                }
            }
        });
    }

    protected void onConnectionFailure() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnectionListener != null) {
                    mConnectionListener.onConnectionFailure(mDevice);
                }
            }
        });
    }

    protected void onDisconnected() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Captures the count now: a disconnect at count 2 followed by a connect (count 3) before
        // the post runs leaves the new listener set.
        final int connectCount = mConnectCount;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnectionListener != null) {
                    mConnectionListener.onDisconnected(mDevice);
                }
                if (connectCount == mConnectCount) {
                    mConnectionListener = null;
                }
            }
        });
    }

    protected void reconnect() {
        // Reuses the stored device and listener and goes through any connect override and its
        // checks.
        connect(mDevice, mConnectionListener);
    }

    @Override
    public void startReading(DataListener listener) {
        // Stopping first means a second call replaces the running reader with one for the given
        // listener. The old reader exits after its next read.
        stopReading();
        if (mReaderThread == null) {
            mReaderThread = createReaderThread(listener);
            mReaderThread.start();
        }
    }

    @Override
    public void stopReading() {
        if (mReaderThread != null) {
            mReaderThread.cancel();
            mReaderThread = null;
        }
    }

    protected Cancelable createReaderThread(DataListener listener) {
        return new ReaderThread(listener);
    }

    // This is a callback method used to notify that we received data
    protected void onDataReceived(final DataListener listener, final byte[] data) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onDataReceived(mDevice, data);
                }
            }
        });
    }

    protected void onExtraData(final DataListener listener, final String data) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onExtraData(mDevice, data);
                }
            }
        });
    }

    @Override
    public void send(byte[] data) throws Exception {
        // Throws instead of queueing when there is no connected socket, so callers must handle the
        // failure.
        if ((mSocket != null) && mSocket.isConnected()) {
            mWriterThread = new WriterThread(data);
            mWriterThread.start();
        } else {
            throw new Exception("Not connected");
        }
    }

    /**
     * start is met by Thread.start; cancel only has to make the thread stop at its next check.
     */
    public interface Cancelable {

        void start();

        void cancel();

    }

    // Sends data to the remote peer on a background thread
    private class WriterThread extends Thread {

        private final byte[] mData;

        private Thread mPrevious;

        public WriterThread(byte[] data) {
            super("WriterThread");
            mData = data;
            // Still the writer of the previous send, because send assigns this one afterwards.
            mPrevious = mWriterThread;
        }

        @Override
        public void run() {
            // Waiting for the previous writer keeps the bytes of separate send calls in call order
            // on the stream. An interrupt just ends the wait.
            if (mPrevious != null) {
                try {
                    mPrevious.join();
                } catch (InterruptedException e) {
                }
                mPrevious = null;
            }
            try {
                // Uses mSocket as it is when the writer runs, not as it was when send was called.
                OutputStream stream = mSocket.getOutputStream();
                stream.write(mData);
            } catch (IOException ex) {
                Log.e(TAG, "Cannot send data", ex);
            }
        }
    }

    /**
     * Pauses 100 ms, then reads up to 1024 bytes at a time and posts each non-empty chunk, pausing
     * 100 ms after every read. An IOException after cancel is expected and not logged.
     */
    private class ReaderThread extends Thread implements Cancelable {

        private InputStream mStream = null;

        private volatile boolean mCancelled = false;

        private final DataListener mListener;

        public ReaderThread(DataListener listener) {
            super("ReaderThread");
            mListener = listener;
        }

        @Override
        public void run() {
            if (mSocket == null) {
                return;
            }
            try {
                sleep(100);
            } catch (Exception e) {
            }
            byte[] buffer = new byte[1024];
            int bytes;
            try {
                mStream = mSocket.getInputStream();
                Log.i(TAG, mStream.available() + " bytes available");
                while ((bytes = mStream.read(buffer)) > -1) {
                    // A cancel is seen only once read returns, and the chunk read at that moment
                    // is dropped.
                    if (mCancelled) {
                        break;
                    } else if (bytes > 0) {
                        onDataReceived(mListener, Arrays.copyOf(buffer, bytes));
                    }
                    try {
                        sleep(100);
                        Log.i(TAG, mStream.available() + " bytes available");
                    } catch (Exception e) {
                    }
                }
            } catch (IOException e) {
                if (!mCancelled) {
                    Log.w(TAG, "The input stream was closed by the remote device", e);
                }
            }
        }

        @Override
        public void cancel() {
            mCancelled = true;
        }
    }

    /**
     * With mMaxTries 3 and two UUIDs it makes up to six attempts, in list order within each round,
     * with a 500 ms pause between rounds but none after the last.
     */
    private class ConnectorThread extends Thread implements Cancelable {

        private volatile boolean mCancelled = false;

        public ConnectorThread() {
            super("ConnectorThread");
        }

        public void run() {
            String[] services = null;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if ((adapter == null) || !adapter.isEnabled()) {
                onConnectionFailure();
                return;
            }
            adapter.cancelDiscovery();
            BluetoothDevice device = adapter.getRemoteDevice(getDevice().getAddress());
            if (mUuid == null) {
                services = BluetoothHelper.getUuids(getDevice());
            } else {
                services = new String[]{mUuid};
            }
            // try to connect a number of times
            if (services != null) {
                for (int i = 0; i < mMaxTries; i++) {
                    for (String uuid : services) {
                        // Checked before every attempt, so a cancel stops the loop before the next
                        // UUID is tried.
                        if (mCancelled) {
                            return;
                        }
                        BluetoothSocket socket = BluetoothHelper.connectToDevice(device, uuid);
                        // A socket that connected after cancel is closed rather than stored, so it
                        // cannot replace the socket of a newer connection.
                        if ((socket != null) && mCancelled) {
                            close(socket);
                            return;
                        }
                        mSocket = socket;
                        if (mSocket != null) {
                            Log.i(TAG, "Connected to device " + getDevice().getName()
                                    + ", service " + uuid);
                            onConnectionSuccess();
                            return;
                        }
                    }
                    if ((i + 1) < mMaxTries) {
                        Log.i(TAG, "Retrying...");
                        try {
                            sleep(500);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // Reached when the service list is null or every attempt failed; a cancel returns
            // earlier without a callback.
            onConnectionFailure();
        }

        @Override
        public void cancel() {
            mCancelled = true;
        }
    }

    protected int getWriteMaxRetries() {
        return 0;
    }

    /**
     * Skips null arguments and logs an IOException instead of throwing, so cleanup code can call
     * it without its own try.
     */
    protected void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                    Log.i(TAG, "Closed " + closeable.getClass().getName());
                } catch (IOException e2) {
                    Log.w(TAG, "Cannot close " + closeable.getClass().getName(), e2);
                }
            }
        }
    }

}
