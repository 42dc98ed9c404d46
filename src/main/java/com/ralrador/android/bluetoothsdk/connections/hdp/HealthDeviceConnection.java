/*
 * Connects to a Bluetooth health (HDP) source device as a sink for the data type a subclass
 * returns from getDataType(), then exchanges raw bytes over the resulting channel. connect(Device,
 * listener) may first power-cycle the adapter on a ToggleThread, then requests the HEALTH profile
 * proxy; ServiceCallback receives it and registers a sink app configuration, StatusCallback
 * connects the channel on registration success, and the channel-connected callback stores the file
 * descriptor and reports success. startReading and send then run ReaderThread and WriterThread on
 * that descriptor, and disconnect tears everything down in reverse order. Every listener
 * notification is posted to the main looper, so listeners run on the UI thread whichever thread
 * raised the event.
 */
package com.ralrador.android.bluetoothsdk.connections.hdp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothHealthAppConfiguration;
import android.bluetooth.BluetoothHealthCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ralrador.android.bluetoothsdk.Device;
import com.ralrador.android.bluetoothsdk.connections.Connection;
import com.ralrador.android.bluetoothsdk.listeners.ConnectionListener;
import com.ralrador.android.bluetoothsdk.listeners.DataListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

public abstract class HealthDeviceConnection implements Connection {

    private static final String TAG = "HealthDeviceConnection";

    /**
     * Data type codes a subclass can return from getDataType(); the chosen value is passed to
     * registerSinkAppConfiguration and compared with the data type of each registered
     * configuration.
     */
    protected static final int PULSE_OXIMETER_DATA_TYPE = 4100;
    protected static final int BODY_WEIGHT_SCALE_DATA_TYPE = 4111;
    protected static final int BLOOD_PRESSURE_DATA_TYPE = 4103;
    protected static final int GLUCOSE_METER_DATA_TYPE = 4113;

    private Context mAppContext;

    private Device mDevice;

    private ConnectionListener mConnectionListener;

    /**
     * Static, so shared by every instance: the data type of the last connect. A value of 0 makes
     * the next connect on API 17+ toggle Bluetooth, assuming getDataType() is nonzero.
     */
    private static int mLastDataType = 0;
    /**
     * Static, so a connect or disconnect on any instance cancels a toggle started by another.
     */
    private static ToggleThread mToggleThread;
    private boolean mNeedsToggle;
    /**
     * Set on the first matching registration success so repeated success callbacks do not start a
     * second channel connect.
     */
    private boolean mRegistered = false;
    private BluetoothHealth mBluetoothProxy;
    private BluetoothHealthAppConfiguration mAppConfig;
    /**
     * Channel id and state are taken from onHealthChannelStateChange and used by disconnectChannel
     * to close the right channel.
     */
    private int mChannelId;
    private int mChannelState = BluetoothHealth.STATE_CHANNEL_DISCONNECTED;
    /**
     * True only while disconnect runs, so channel callbacks arriving during teardown neither
     * report success nor start a retry.
     */
    private boolean mDisconnecting = false;
    private StatusCallback mStatusCallback;
    private ServiceCallback mServiceCallback;
    private ReaderThread mReaderThread;
    private WriterThread mWriterThread;
    /**
     * Stays null until a channel connects, so startReading, send and MessagingThread need a
     * connected channel first.
     */
    private ParcelFileDescriptor mFileDescriptor;
    /**
     * Counts reconnect attempts after a channel fails while connecting; with mMaxRetries of 3
     * there are at most four attempts in all.
     */
    private int mRetryCount = 0;
    private int mMaxRetries = 3;
    /**
     * Last state handled by the channel callback; used to drop repeated states and to tell a
     * failed connect from a dropped connection.
     */
    private int mPrevChannelState = BluetoothHealth.STATE_CHANNEL_DISCONNECTED;

    public HealthDeviceConnection(Context context) {
        // The application context is kept and later passed to getProfileProxy; both callbacks are
        // built once and reused for every connect on this object.
        mAppContext = context.getApplicationContext();

        mStatusCallback = new StatusCallback();
        mServiceCallback = new ServiceCallback();
    }

    /**
     * Get the currently selected device.
     *
     * @return the device to be used in this connection.
     */
    protected Device getDevice() {
        return mDevice;
    }

    private boolean isSamsungJbMr1() {
        // True only on API 17 (Android 4.2) when the lower-cased Build.MANUFACTURER matches the
        // one manufacturer string checked here.
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) && (Build.MANUFACTURER
                .toLowerCase(Locale.US).equals("samsung"));
    }

    /**
     * Connect the device. The listener will be called after the connect operation has terminated.
     *
     * @param device   the device to connect.
     * @param listener the listener where to receive connect notifications.
     */
    @Override
    public void connect(Device device, ConnectionListener listener) {
        mDevice = device;
        mConnectionListener = listener;
        // The retry budget is reset for each new connect request.
        mRetryCount = 0;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e(TAG, "No Bluetooth adapter");
            // With no adapter the failure is posted and nothing else happens, so the private
            // connect() is only reached with an adapter present.
            onConnectionFailure();
        } else {
            // Toggle BT when the data type has changed, when BT is off,
            // or on Samsung devices with Android 4.2

            mNeedsToggle = (mLastDataType != getDataType()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);
            // Example on API 17+: connecting with type 4100 after 0 toggles; a second connect with
            // 4100 does not, unless the adapter is off or isSamsungJbMr1 is true; switching to
            // 4111 toggles again.
            mLastDataType = getDataType();

            if (!adapter.isEnabled()) {
                // An adapter that is off is handled by the toggle path, since ToggleThread enables
                // it before connecting.
                mNeedsToggle = true;
            } else if (isSamsungJbMr1()) {
                Log.i(TAG, "Detected Samsung JB MR1");
                mNeedsToggle = true;
            }

            // If we need to toggle BT, stop here.
            // Later we will call back and connect normally.

            if (mNeedsToggle) {
                mNeedsToggle = false;
                // Only one toggle may run at a time; the earlier one stops at its next cancel
                // check.
                if (mToggleThread != null) {
                    mToggleThread.cancel();
                    mToggleThread = null;
                }
                mNeedsToggle = false;
                // ToggleThread calls the private connect() itself once the adapter reports
                // STATE_ON.
                mToggleThread = new ToggleThread();
                mToggleThread.start();
            } else {
                connect();
            }
        }
    }

    /**
     * Asynchronous: getProfileProxy only returns whether the request was accepted; the proxy
     * arrives later in ServiceCallback.onServiceConnected, which continues with registration.
     */
    private void connect() {
        // Start the connection by using the BluetoothHealth through
        // getProfileProxy.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean success = adapter.getProfileProxy(mAppContext, mServiceCallback, BluetoothProfile.HEALTH);
        if (!success) {
            Log.w(TAG, "Failed to get profile proxy");
            onConnectionFailure();
        }
    }

    /**
     * Implement your data type
     *
     * @return the data type value
     */
    protected abstract int getDataType();


    /**
     * Called from onServiceConnected; the registration result arrives later in
     * StatusCallback.onHealthAppConfigurationStatusChange. On immediate rejection it tears down
     * without notifying disconnect, reports failure, and resets mLastDataType to 0 so the next
     * connect toggles Bluetooth on API 17+.
     */
    private void registerSinkConfig() {
        // Register the sink app configuration for this data type.
        Log.i(TAG, "Registering sink config...");
        boolean success = mBluetoothProxy.registerSinkAppConfiguration(mDevice.getName(), getDataType(),
                mStatusCallback);
        if (!success) {
            Log.e(TAG, "Sink app config registration failed");
            disconnect(false);
            onConnectionFailure();
            mLastDataType = 0;
        }
    }

    /**
     * Needs mAppConfig from a successful registration; does nothing if the proxy has already been
     * released, and the outcome arrives later through onHealthChannelStateChange.
     */
    private void connectChannel() {
        // Once you have received the app registration successfully callback,
        // you can initiate the connection to the bluetooth device through
        // connectChannelToSource.
        if (mBluetoothProxy != null) {
            Log.i(TAG, "Connecting channel...");
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice remote = adapter.getRemoteDevice(mDevice.getAddress());
            boolean success = mBluetoothProxy.connectChannelToSource(remote, mAppConfig);
            if (!success) {
                Log.w(TAG, "Failed to connect channel to source");
                disconnect(false);
                onConnectionFailure();
            }
        }
    }

    /**
     * The listener is read when the posted Runnable runs, not when it is posted, so a listener
     * cleared by onDisconnected in between is not called.
     */
    private void onConnectionSuccess() {
        // Call the connect success event on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (mConnectionListener != null) {
                    mConnectionListener.onConnectionSuccess(mDevice);
                }
            }
        });
    }

    private void onConnectionFailure() {
        // Call the connect error event on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (mConnectionListener != null) {
                    mConnectionListener.onConnectionFailure(mDevice);
                }
            }
        });
    }

    /**
     * Called once you want to get the incoming data.
     *
     * @param listener the handler for the device data
     */
    @Override
    public void startReading(DataListener listener) {
        // Stops any previous reader first so at most one ReaderThread consumes the channel per
        // connection.
        stopReading();
        // The reader is bound to the descriptor held at this moment; a later channel does not
        // affect it.
        mReaderThread = new ReaderThread(mFileDescriptor, listener);
        mReaderThread.start();
    }

    /**
     * Called once you want to stop receiving incoming data
     */
    @Override
    public void stopReading() {
        if (mReaderThread != null) {
            mReaderThread.cancel();
            mReaderThread = null;
        }
    }

    /**
     * Called when data has been received from the device.
     *
     * @param listener the handler for the device data message
     * @param message  the actual message received
     */
    protected void onDataReceived(DataListener listener, final byte[] message) {
        // Notify data reception on the main thread
        final DataListener l = listener;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (l != null) {
                    l.onDataReceived(mDevice, message);
                }
            }
        });
    }

    /**
     * Called when there is extra data for this device.
     *
     * @param listener the handler for the extra data
     * @param extra    the extra data as string
     */
    protected void onExtraData(DataListener listener, final String extra) {
        // Notify data reception on the main thread
        final DataListener l = listener;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (l != null) {
                    l.onExtraData(mDevice, extra);
                }
            }
        });
    }

    /**
     * Send the message to the device once connection have been established.
     * @param message the actual message which will be sent to the device.
     */
    @Override
    public void send(byte[] message) {
        // Initialize a writer thread to start the write request
        mWriterThread = new WriterThread(mFileDescriptor, message);
        mWriterThread.start();

    }

    /**
     * Disconnect the device.
     * @param notify true if the listener should be notified of the disconnection.
     */
    @Override
    public void disconnect(boolean notify) {
        // Disconnect channel and unregister sink app configuration
        mDisconnecting = true;

        // The static field is cleared before cancelling so a new connect cannot see a thread that
        // is being stopped.
        ToggleThread toggle = mToggleThread;
        mToggleThread = null;
        if (toggle != null) {
            toggle.cancel();
        }

        try {
            this.stopReading();
        } catch (Exception e) {
            Log.e(TAG, "Cannot unregister app config", e);
        }

        if (mFileDescriptor != null) {
            try {
                mFileDescriptor.close();
            } catch (Exception e) {
                Log.e(TAG, "Cannot close file descriptor parcel", e);
            }
        }

        // Must run while mBluetoothProxy is still open, because it calls disconnectChannel on that
        // proxy before the proxy is closed below.
        this.disconnectChannel();

        if (mBluetoothProxy != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    mBluetoothProxy.unregisterAppConfiguration(mAppConfig);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot unregister app config", e);
                }
            }
            // Cleared here as well as on the unregistration callback so the next registration
            // success is accepted even if that callback never arrives.
            mRegistered = false;

            // Close the profile proxy to clear the application
            // registration from the
            // service
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEALTH, mBluetoothProxy);
            mBluetoothProxy = null;
        }

        mDisconnecting = false;

        // Failure paths pass false and report onConnectionFailure instead, so the listener hears
        // of one outcome.
        if (notify) {
            onDisconnected();
        }
    }

    private void disconnectChannel() {
        // Call disconnectChannel to disconnect an open connection with the
        // remote device.
        if (mBluetoothProxy != null && mChannelState != BluetoothHealth.STATE_CHANNEL_DISCONNECTED) {
            Log.i(TAG, "Disconnecting channel " + mChannelId + "...");

            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = adapter.getRemoteDevice(mDevice.getAddress());
                mBluetoothProxy.disconnectChannel(device, mAppConfig, mChannelId);
            } catch (Exception e) {
                Log.e(TAG, "Failed to disconnect channel", e);
            }
        }
    }

    /**
     * Captures the listener and device now; the posted Runnable notifies only if that listener is
     * still current and then clears it, giving at most one disconnect notice per connect, and it
     * does nothing if a later connect has installed another listener.
     */
    private void onDisconnected() {
        // Notify disconnect on the main thread
        final ConnectionListener listener = mConnectionListener;
        final Device device = mDevice;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (listener != null && mConnectionListener == listener) {
                    listener.onDisconnected(device);
                    mConnectionListener = null;
                }
            }
        });
    }

    /**
     * Base for subclasses that run request and response exchanges on the channel. Its streams are
     * opened from mFileDescriptor when the thread object is constructed, so it must be created
     * after the channel connects; cancel closes both streams and stops the retry loops.
     */
    public abstract class MessagingThread extends Thread {
        protected volatile boolean mCancelled = false;
        protected int mWriteRetries = 3;
        protected int mWriteDelay = 800;
        protected int mReadRetries = 10;
        protected int mReadDelay = 800;

        private FileInputStream mInputStream = new FileInputStream(mFileDescriptor.getFileDescriptor());
        private FileOutputStream mOutputStream = new FileOutputStream(mFileDescriptor.getFileDescriptor());

        public MessagingThread() {
            super("MessagingThread");
        }

        protected boolean sendRequest(byte[] request) {
            // Send the request data on the channel.
            boolean success = false;
            try {
                mOutputStream.write(request);
                success = true;
            } catch (IOException e) {
                Log.e(TAG, "Cannot send data", e);
            }
            return success;
        }

        /**
         * Tries up to mWriteRetries times, sleeping mWriteDelay after each failure; three failures
         * sleep three times, about 2.4 s, before returning false, while a cancel ends the loop
         * early.
         */
        protected boolean sendRequestWithRetry(byte[] request) {
            // Send the request data on the channel.
            boolean success = false;
            for (int retry = 0; retry < mWriteRetries; retry++) {
                Log.i(TAG, "Sending request... " + (retry + 1));
                success = sendRequest(request);
                if (success || mCancelled) {
                    break;
                } else {
                    // There was an an error so wait for a bit on retry again
                    try {
                        Thread.sleep(mWriteDelay);
                    } catch (Exception e) {
                    }
                }
            }
            return success;
        }

        /**
         * One blocking read of up to 4096 bytes, trimmed to the count read; returns null on
         * cancel, EOF, a zero-length read or an IOException.
         */
        protected byte[] waitForResponse() {
            byte[] data = null;
            try {
                if (!mCancelled) {
                    byte[] buffer = new byte[4096];
                    Log.i(TAG, "Waiting for data to become available...");
                    int nbytes = mInputStream.read(buffer);
                    if (nbytes <= 0) {
                        Log.w(TAG, "No data or EOF while reading input stream");
                    } else {
                        data = Arrays.copyOf(buffer, nbytes);
                        Log.i(TAG, "Read " + nbytes + " bytes");
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot read data from remote device", e);
            }
            return data;
        }

        /**
         * Repeats single reads up to mReadRetries times with mReadDelay pauses; with ten reads
         * that return at once with nothing, it sleeps ten times, about 8 s, before returning null.
         */
        protected byte[] waitForResponseWithRetries() {
            byte[] responseBytes = null;
            for (int retry = 0; retry < mReadRetries; retry++) {
                responseBytes = waitForResponse();
                if (responseBytes != null || mCancelled) {
                    break;
                }
                try {
                    sleep(mReadDelay);
                } catch (Exception e) {
                }
            }
            return responseBytes;
        }

        /**
         * Sets the flag before closing so the retry loops see the cancel when a blocked call
         * fails.
         */
        public void cancel() {
            mCancelled = true;
            try {
                mOutputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close output stream", e);
            }

            try {
                mInputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close input stream", e);
            }
        }
    }

    /**
     * Reads the channel until EOF, an error or cancel, passing each non-empty chunk to
     * onDataReceived.
     */
    private class ReaderThread extends Thread {
        private final ParcelFileDescriptor mFd;
        private final DataListener mListener;
        private FileInputStream mStream = null;
        private volatile boolean mCancelled = false;

        public ReaderThread(ParcelFileDescriptor fd, DataListener listener) {
            super("ReaderThread");
            mFd = fd;
            mListener = listener;
        }

        @Override
        public void run() {
            try {
                // Waits 100 ms before the first read.
                sleep(100);
            } catch (Exception e) {
            }

            Log.i(TAG, "Reading...");
            try {
                mStream = new FileInputStream(mFd.getFileDescriptor());
                byte[] buffer = new byte[1024];
                int bytes;
                // The read happens before the cancel check, so a chunk read after cancel is
                // dropped; a read of -1 (EOF) ends the loop.
                while ((bytes = mStream.read(buffer)) > -1 && !mCancelled) {
                    if (bytes > 0) {
                        byte[] message = Arrays.copyOf(buffer, bytes);
                        onDataReceived(mListener, message);
                    }
                    try {
                        // Pauses 100 ms between reads, so arriving data may be split or merged
                        // across chunks of up to 1024 bytes.
                        sleep(100);
                    } catch (Exception e) {
                        // Do nothing...
                    }
                }
            } catch (IOException e) {
                // After cancel an IOException is expected because cancel closed the stream, so it
                // is not logged.
                if (!mCancelled) {
                    Log.w(TAG, "The input stream was closed by the remote device", e);
                }
            } catch (Exception e) {
                Log.w(TAG, "Error closing input stream", e);
            } finally {
                closeStream();
            }
        }

        private void closeStream() {
            if (mStream != null) {
                try {
                    mStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing input mStream", e);
                }
            }
        }

        /**
         * Closes the stream from the calling thread; the read loop also stops after its next read
         * because of the flag.
         */
        public void cancel() {
            mCancelled = true;
            closeStream();
        }
    }

    /**
     * Writes one message on its own thread through a new stream over the channel descriptor and
     * closes that stream when done.
     */
    private class WriterThread extends Thread {
        private final ParcelFileDescriptor mFd;
        private final byte[] mData;

        public WriterThread(ParcelFileDescriptor fd, byte[] data) {
            super("WriterThread");
            mFd = fd;
            mData = data;
        }

        @Override
        public void run() {
            OutputStream stream = null;
            try {
                stream = new FileOutputStream(mFd.getFileDescriptor());
                stream.write(mData);
            } catch (IOException e) {
                Log.e(TAG, "Cannot send data", e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error closing input mStream", e);
                    }
                }
            }
        }

    }

    /**
     * Power-cycles the adapter: disables it if it is on and polls every 100 ms until STATE_OFF,
     * enables it and polls until STATE_ON, then starts the profile connection with connect().
     * cancel only sets a flag checked between steps.
     */
    private class ToggleThread extends Thread {
        private volatile boolean mCancelled = false;

        public ToggleThread() {
            super("ToggleThread");
        }

        public void run() {
            if (!mCancelled) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter.isEnabled()) {
                    // Turn off bluetooth...
                    adapter.disable();
                    Log.i(TAG, "Turning off BT...");
                    // Polls every 100 ms until Bluetooth is off. A cancel stops the wait, and
                    // Bluetooth is still turned back on below.
                    while (adapter.getState() != BluetoothAdapter.STATE_OFF) {
                        // Wait for bluetooth to be turned off
                        if (mCancelled)
                            break;

                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }
                }
                Log.i(TAG, "BT is off.");

                Log.i(TAG, "Turning on BT...");
                adapter.enable();
                // A cancel ends this wait too. Cancelling after it finishes is checked again
                // before connect().
                while (adapter.getState() != BluetoothAdapter.STATE_ON) {
                    // Wait for bluetooth to be turned on
                    if (mCancelled)
                        return;

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }

                Log.i(TAG, "BT is on.");

                // A cancel that arrives after the adapter is on still stops here, before any
                // profile proxy is requested.
                if (mCancelled)
                    return;

                connect();
            }
        }

        public void cancel() {
            mCancelled = true;
        }
    }

    /**
     * Receives the profile proxy requested in connect(); only the HEALTH profile moves on to sink
     * registration.
     */
    private class ServiceCallback implements BluetoothProfile.ServiceListener {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // The Bluetooth Service is available.
            Log.i(TAG, "onServiceConnected");
            if (profile == BluetoothProfile.HEALTH) {
                mBluetoothProxy = (BluetoothHealth) proxy;
                registerSinkConfig();
            } else {
                Log.w(TAG, "Non-health profile " + profile + " detected");
            }
        }

        /**
         * Only logs; mBluetoothProxy keeps its value until disconnect closes it.
         */
        public void onServiceDisconnected(int profile) {
            Log.i(TAG, "onServiceDisconnected");
        }
    }

    /**
     * Drives the rest of the sequence from service events: registration success leads to
     * connectChannel, and channel state changes lead to success, retry, failure or disconnect
     * notifications.
     */
    private class StatusCallback extends BluetoothHealthCallback {
        @Override
        public void onHealthAppConfigurationStatusChange(BluetoothHealthAppConfiguration config, int status) {
            // Registration failure clears the configuration, tears down without a disconnect
            // notice and reports the connect as failed.
            if (status == BluetoothHealth.APP_CONFIG_REGISTRATION_FAILURE) {
                mRegistered = false;
                mAppConfig = null;
                Log.e(TAG, "Registration failure");
                disconnect(false);
                onConnectionFailure();
            } else if (status == BluetoothHealth.APP_CONFIG_REGISTRATION_SUCCESS) {
                // Configurations whose data type differs from getDataType() are ignored, so only
                // the matching registration starts a channel.
                if (config.getDataType() == getDataType()) {
                    if (!mRegistered) {
                        mAppConfig = config;
                        mRegistered = true;
                        Log.i(TAG, "Registration success " + config);
                        connectChannel();
                    } else {
                        Log.i(TAG, "Already registered " + config);
                    }
                } else {
                    Log.w(TAG, "Received wrong app config " + config + ", ignoring...");
                }
            } else if (status == BluetoothHealth.APP_CONFIG_UNREGISTRATION_FAILURE) {
                Log.e(TAG, "Unregistration failure");
            } else if (status == BluetoothHealth.APP_CONFIG_UNREGISTRATION_SUCCESS) {
                // Only clears the flag; mAppConfig is left as is.
                mRegistered = false;
                Log.i(TAG, "Unregistration success");
            }
        }

        @Override
        public void onHealthChannelStateChange(BluetoothHealthAppConfiguration config, BluetoothDevice device,
                                               int prevState, int newState, ParcelFileDescriptor fd, int channelId) {
            // Track the channel state and react only to actual changes
            mChannelState = newState;

            Log.d(TAG, String.format("prevState\t%d ----------> newState\t%d", prevState, newState));

            // Example: CONNECTING reported twice returns early the second time, leaving
            // mPrevChannelState as CONNECTING.
            if (newState == mPrevChannelState) {
                return;
            }

            switch (newState) {
                case BluetoothHealth.STATE_CHANNEL_CONNECTED:
                    // Connections reported during teardown are ignored; a connection for another
                    // configuration is torn down and reported as a failure.
                    if (!mDisconnecting) {
                        if (config.equals(mAppConfig)) {
                            Log.i(TAG, "Channel connected");
                            mChannelId = channelId;
                            mFileDescriptor = fd;
                            onConnectionSuccess();
                        } else {
                            Log.i(TAG, "Cannot connect channel (no matching app config)");
                            disconnect(false);
                            onConnectionFailure();
                        }
                    }
                    break;
                case BluetoothHealth.STATE_CHANNEL_CONNECTING:
                    Log.i(TAG, "Channel connecting...");
                    break;
                case BluetoothHealth.STATE_CHANNEL_DISCONNECTING:
                    Log.i(TAG, "Channel disconnecting...");
                    break;
                case BluetoothHealth.STATE_CHANNEL_DISCONNECTED:
                    Log.i(TAG, "Channel disconnected");
                    // DISCONNECTED straight after CONNECTING means the attempt failed and is
                    // retried; after any other state it is a dropped connection and
                    // disconnect(true) notifies the listener. Example: failures one to three retry
                    // with mRetryCount 1 to 3; the fourth logs four attempts and gives up.
                    if (mPrevChannelState == BluetoothHealth.STATE_CHANNEL_CONNECTING) {
                        if (!mDisconnecting) {
                            if (mRetryCount < mMaxRetries) {
                                mRetryCount++;
                                Log.i(TAG, "Re-attempting connection... (" + mRetryCount + ")");
                                try {
                                    // Wait a bit before re-trying
                                    Thread.sleep(100);
                                } catch (Exception ignored) {
                                }
                                connectChannel();
                            } else {
                                Log.i(TAG, "Giving up after " + (mRetryCount + 1) + " connection attempts");
                                disconnect(false);
                                onConnectionFailure();
                            }
                        }
                    } else {
                        disconnect(true);
                    }
                    break;
            }

            // Updated only after a change is handled, because the duplicate check and the retry
            // decision both compare against it.
            mPrevChannelState = newState;
        }
    }
}
