/*
 * Reads blood pressure and pulse values from a health device on a background thread that answers
 * each incoming message and turns reports into measurements. startReading launches
 * ProcessingThread. The thread loops on waitForResponseWithRetries and passes every raw message to
 * onDataReceived. It then dispatches on the first byte: it answers a new association, parses event
 * 0xD1D reports into mExtra and acknowledges them, caches the clock offset on event 0x921, and
 * stops on a release request. When the loop ends for any reason, the thread calls
 * disconnect(true).
 */
package com.ralrador.android.bluetoothsdk.connections.hdp.continua;

import android.content.Context;
import android.util.Log;

import com.ralrador.android.bluetoothsdk.cache.TimeOffsetCache;
import com.ralrador.android.bluetoothsdk.connections.hdp.HealthDeviceConnection;
import com.ralrador.android.bluetoothsdk.helpers.DataHelper;
import com.ralrador.android.bluetoothsdk.helpers.Measurement;
import com.ralrador.android.bluetoothsdk.listeners.DataListener;

import java.util.Arrays;

public class BloodPressureConnection extends ContinuaDeviceConnection
{
    private static final String TAG = "BloodPressureConnection";

    public BloodPressureConnection(Context context)
    {
        super(context);
    }

    @Override
    protected int getDataType()
    {
        return BLOOD_PRESSURE_DATA_TYPE;
    }

    @Override
    public void startReading(DataListener dataListener)
    {
        // Each call replaces mProcessingThread with a new thread, and disconnect later cancels
        // whatever this field holds.
        mProcessingThread = new ProcessingThread(dataListener);
        mProcessingThread.start();
    }

    @Override
    public void disconnect(boolean notify)
    {
        ProcessingThread thread;
        // The field is read and cleared under the lock, so concurrent callers see a non-null
        // thread at most once; this includes the thread's own final disconnect(true). cancel then
        // runs outside the lock.
        synchronized (this)
        {
            thread = mProcessingThread;
            mProcessingThread = null;
        }
        if (thread != null)
        {
            thread.cancel();
        }
        super.disconnect(notify);
    }

    private static final int MARKER_PULSE = 2;
    private static final int MARKER_SYS_DIA_MAP = 1;
    private static final int MARKER_ERROR_CODE = 3;

    /**
     * True when bytes offset through offset+count-1 lie inside the array. It is checked before
     * indexed reads, so a short message is logged and skipped instead of throwing.
     */
    private static boolean hasBytes(byte[] response, int offset, int count)
    {
        return offset >= 0 && offset + count <= response.length;
    }

    /**
     * Walks the packets after a 30-byte header; each packet has a 4-byte header with its marker at
     * offset+1 and its body length at offset+3. A pulse packet adds heart rate to the current
     * mExtra, creating it if absent. A pressure packet always starts a fresh Measurement, so
     * values put there by earlier packets are dropped. Because mExtra is a field, it survives
     * between reports, and the closing callback fires whenever any measurement exists, even one
     * built by an earlier report.
     */
    private void parseFixedReport(byte[] response, DataListener dataListener)
    {
        if (response.length < 30)
        {
            Log.w(TAG, "Fixed report too short");
            return;
        }
        // The packet count comes from byte 27 of the header. A count of zero sends no packet
        // values, only any mExtra left from before.
        int numberOfPackets = response[27];

        int offset = 30;
        System.currentTimeMillis();
        long timeOffset = TimeOffsetCache.getInstance().get(getDevice());
        for (int i = 0; i < numberOfPackets; i++)
        {
            if (!hasBytes(response, offset, 4))
            {
                Log.w(TAG, "Fixed report truncated");
                break;
            }
            int packetId = response[offset + 1];
            switch (packetId)
            {
            case MARKER_PULSE:
                if (!hasBytes(response, offset, 13))
                {
                    Log.w(TAG, "Pulse packet truncated");
                    break;
                }
                if (mExtra == null)
                {
                    mExtra = new Measurement(getDevice());
                }

                // Seven BCD bytes at offset+6 are converted by bcdToTime, then shifted by the
                // cached manager-minus-agent offset so the time is on the phone's clock.
                long heartRateCaptureTime = DataHelper.bcdToTime(Arrays.copyOfRange(response, offset + 6, offset + 13)) + timeOffset;
                mExtra.put("heartRateCaptureTime", heartRateCaptureTime);

                int heartRateValue = DataHelper.byteToUnsignedInt(response[offset + 5]);
                mExtra.put("heartRateValue", heartRateValue);
                break;
            case MARKER_SYS_DIA_MAP:
                if (!hasBytes(response, offset, 21))
                {
                    Log.w(TAG, "Pressure packet truncated");
                    break;
                }
                mExtra = new Measurement(getDevice());

                // Pressure packets hold their 7-byte BCD time at offset+14 and single unsigned
                // bytes at offsets 9, 11 and 13 for systolic, diastolic and mean pressure.
                long pressureCaptureTime = DataHelper.bcdToTime(Arrays.copyOfRange(response, offset + 14, offset + 21)) + timeOffset;
                mExtra.put("pressureCaptureTime", pressureCaptureTime);

                int pressureSystolic = DataHelper.byteToUnsignedInt(response[offset + 9]);
                mExtra.put("pressureSystolic", pressureSystolic);

                int pressureDiastolic = DataHelper.byteToUnsignedInt(response[offset + 11]);
                mExtra.put("pressureDiastolic", pressureDiastolic);

                int pressureMap = DataHelper.byteToUnsignedInt(response[offset + 13]);
                mExtra.put("pressureMAP", pressureMap);
                break;
            case MARKER_ERROR_CODE:
                // Ignore error codes
                break;
            }

            // The next packet starts after the 4-byte header plus the body length; for example, a
            // length byte of 9 moves offset from 30 to 43. This also runs for unknown markers and
            // for packets skipped as truncated.
            offset += response[offset + 3] + 4;
        }
        if (mExtra != null)
        {
            onExtraData(dataListener, mExtra.toString());
        }
    }

    /**
     * Sent after each parsed report. Bytes 6 and 7 echo mInvoke, which is copied from the report,
     * and bytes 18 and 19 carry the same 0x0D1D event code the thread matched.
     */
    private byte[] getDataRequest()
    {
        return new byte[] { (byte) 0xE7, 0x00, 0x00, 0x12, 0x00, 0x10, mInvoke[0], mInvoke[1], 0x02, (byte) 0x01, 0x00, 0x0A, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x0D, 0x1D, 0x00, 0x00, };
    }

    /**
     * Two-byte invoke id that getDataRequest echoes. It is reset to zero on each new association
     * and set from each report before the reply is built.
     */
    private byte[] mInvoke;
    private Measurement mExtra;
    private ProcessingThread mProcessingThread;

    private class ProcessingThread extends HealthDeviceConnection.MessagingThread
    {
        private final DataListener mDataListener;

        public ProcessingThread(DataListener dataListener)
        {
            mDataListener = dataListener;
        }

        @Override
        public void run()
        {
            while (!mCancelled)
            {
                byte[] response = waitForResponseWithRetries();

                if (response == null)
                {
                    break;
                }

                // Every message reaches the listener raw before any parsing, including messages
                // later rejected as too short.
                onDataReceived(mDataListener, response);

                byte choice = response[0];
                if (choice == APDU_CHOICE_NEW)
                {
                    // On a new association the thread resets the invoke id and sends the
                    // association response. It then waits 100 ms and requests the device
                    // attributes; an interrupted sleep is ignored and the second send still
                    // happens.
                    mInvoke = new byte[] { 0x00, 0x00, };
                    Log.i(TAG, "Sending DATA_ASSOCIATION_RESPONSE");
                    sendRequestWithRetry(DATA_ASSOCIATION_RESPONSE);
                    try
                    {
                        sleep(100);
                    }
                    catch (Exception e)
                    {
                    }
                    Log.i(TAG, "Sending DATA_MDS_ATTRIBUTES");
                    sendRequestWithRetry(DATA_MDS_ATTRIBUTES);
                }
                else if (choice == APDU_CHOICE_LEGACY)
                {
                    if (response.length < 20)
                    {
                        Log.w(TAG, "APDU too short");
                        continue;
                    }
                    // The event type is big-endian in bytes 18 and 19, which is why the check
                    // above needs at least 20 bytes.
                    int event = DataHelper.byteArrayToBigEndianInt(response[18], response[19]);
                    Log.d(TAG, String.format("Received event type = %s (%04X)", event, event));

                    if (event == 0xD1D)
                    {
                        Log.i(TAG, "Received fixed report, parsing...");
                        parseFixedReport(response, mDataListener);
                        Log.i(TAG, "Sending getDataRequest()");
                        try
                        {
                            sleep(100);
                        }
                        catch (Exception e)
                        {
                        }
                        // This copy must happen before getDataRequest builds its reply, because
                        // that array reads mInvoke[0] and mInvoke[1].
                        mInvoke = new byte[] { response[6], response[7], };
                        sendRequestWithRetry(getDataRequest());
                    }
                    else if (event == 0x921)
                    {
                        // This message carries the device clock as a BCD date starting at byte 92.
                        readTimeOffset(getDevice(), response, 92);
                    }
                    else
                    {
                        Log.w(TAG, "Unknown event type");
                    }
                }
                else if (choice == ASSOCIATION_RELEASE_REQUEST[0])
                {
                    Log.i(TAG, "Received ASSOCIATION_RELEASE_REQUEST, sending ASSOCIATION_RELEASE_RESPONSE");
                    sendRequestWithRetry(ASSOCIATION_RELEASE_RESPONSE);
                    try
                    {
                        sleep(100);
                    }
                    catch (Exception e)
                    {
                    }
                    break;
                }
                else
                {
                    Log.w(TAG, "Unknown APDU choice: " + DataHelper.byteArrayToHex(new byte[] { choice }));
                }
            }

            // Reached on cancel, on a null response or after a release. disconnect(true) clears
            // mProcessingThread, cancels the thread it held and hands the rest to the base class.
            disconnect(true);
        }
    }
}
