/*
 * Reads weight values from a body weight scale on a background thread that answers each incoming
 * message and turns reports into measurements. ProcessingThread, started by startReading, waits
 * for a message, forwards it raw to onDataReceived and dispatches on its first byte. Event 0xD1E
 * reports are parsed into one Measurement each and acknowledged with an echo of their invoke id.
 * Event 0x921 sets the clock offset that later reports add to capture times, and a release request
 * ends the loop, which always finishes with disconnect(true).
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

public class BodyWeightScaleConnection extends ContinuaDeviceConnection
{
    private static final String TAG = "BodyWeightScaleConnection";

    public BodyWeightScaleConnection(Context context)
    {
        super(context);
    }

    @Override
    protected int getDataType()
    {
        return BODY_WEIGHT_SCALE_DATA_TYPE;
    }

    @Override
    public void startReading(DataListener dataListener)
    {
        // Each call replaces mProcessingThread, and that field is what disconnect cancels.
        mProcessingThread = new ProcessingThread(dataListener);
        mProcessingThread.start();
    }

    @Override
    public void disconnect(boolean notify)
    {
        ProcessingThread thread;
        // Taking and clearing the field under the lock means only one caller, possibly the
        // thread's own final disconnect(true), gets to cancel it.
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

    private static final int MARKER_WEIGHT = 1;
    private static final int MARKER_ERROR_CODE = 3;

    private static boolean hasBytes(byte[] response, int offset, int count)
    {
        return offset >= 0 && offset + count <= response.length;
    }

    /**
     * Builds a fresh Measurement per report from the packets after a 30-byte header; each packet
     * here has a 6-byte header with its marker at offset+1 and its body length at offset+5. Any
     * report of at least 30 bytes reaches onExtraData, even one with no weight packet, which then
     * carries no values. A shorter report returns before the callback.
     */
    private void parseFixedReport(byte[] response, DataListener dataListener)
    {
        Measurement extra = new Measurement(getDevice());

        long timeOffset = TimeOffsetCache.getInstance().get(getDevice());

        if (response.length < 30)
        {
            Log.w(TAG, "Variable report too short");
            return;
        }
        // The packet count is byte 27 of the header.
        int numberOfPackets = response[27];

        int offset = 30;
        for (int i = 0; i < numberOfPackets; i++)
        {
            if (!hasBytes(response, offset, 6))
            {
                Log.w(TAG, "Variable report truncated");
                break;
            }
            int packetId = response[offset + 1];
            switch (packetId)
            {
            case MARKER_WEIGHT:
                if (!hasBytes(response, offset, 25))
                {
                    Log.w(TAG, "Weight packet truncated");
                    break;
                }
                // The capture time is the 7 BCD bytes starting at offset+18, moved onto the
                // phone's clock by the cached offset.
                long weightCaptureTime = DataHelper.bcdToTime(Arrays.copyOfRange(response, offset + 18, offset + 25)) + timeOffset;
                extra.put("weightCaptureTime", weightCaptureTime);

                // The raw weight is a big-endian 16-bit value from offset+12 and offset+13. For
                // example, 0x1D, 0x4C gives 29*256+76 = 7500, which becomes 75.00 kg or 750.0 lb
                // depending on the exponent byte below.
                double weightValue = DataHelper.byteToUnsignedInt(response[offset + 12]) * 256 + DataHelper.byteToUnsignedInt(response[offset + 13]);

                // 0xFE exponent means two decimals (kg), otherwise one decimal (lb)
                boolean isKg = (response[offset + 10] == (byte) 0xfe);

                if (isKg)
                {
                    weightValue = weightValue / 100.0;
                }
                else
                {
                    weightValue = weightValue / 10.0;
                }

                extra.put("weightValue", weightValue);

                String weightUnit = isKg ? "kg" : "lb";
                extra.put("weightUnit", weightUnit);
                break;
            case MARKER_ERROR_CODE:
                // Ignore error codes
                break;
            }

            // Skips the 6-byte header plus the body length; for example, a length byte of 19 moves
            // offset from 30 to 55. This runs for every marker, including unknown ones and packets
            // skipped as truncated.
            offset += response[offset + 5] + 6;
        }

        onExtraData(dataListener, extra.toString());
    }

    /**
     * Acknowledgement for a parsed report. Bytes 6 and 7 echo mInvoke, and bytes 18 and 19 carry
     * the same 0x0D1E code the thread matched.
     */
    private byte[] getDataRequest()
    {
        return new byte[] { (byte) 0xE7, 0x00, 0x00, 0x12, 0x00, 0x10, mInvoke[0], mInvoke[1], 0x02, (byte) 0x01, 0x00, 0x0A, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x0D, 0x1E, 0x00, 0x00, };
    }

    /**
     * Invoke id echoed in the acknowledgement. It is zeroed on each new association and copied
     * from response bytes 6 and 7 before getDataRequest runs.
     */
    private byte[] mInvoke;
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

                onDataReceived(mDataListener, response);

                byte choice = response[0];
                if (choice == APDU_CHOICE_NEW)
                {
                    // New association: reset the invoke id, send the association response, pause
                    // 100 ms, then request attributes. An interrupted sleep is swallowed and the
                    // sequence continues.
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
                    // The event code is big-endian in bytes 18 and 19, so the 20-byte minimum
                    // above guards this read.
                    int event = DataHelper.byteArrayToBigEndianInt(response[18], response[19]);

                    Log.d(TAG, String.format("Received event type = %s (%04X)", event, event));

                    if (event == 0xD1E)
                    {
                        Log.i(TAG, "Received variable report, parsing...");
                        parseFixedReport(response, mDataListener);

                        Log.i(TAG, "Sending getDataRequest()");
                        try
                        {
                            sleep(100);
                        }
                        catch (Exception e)
                        {
                        }
                        mInvoke = new byte[] { response[6], response[7], };
                        sendRequestWithRetry(getDataRequest());
                    }
                    else if (event == 0x921)
                    {
                        // The device clock in this message starts at byte 130.
                        readTimeOffset(getDevice(), response, 130);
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
            // Runs after cancel, a null response or a release. disconnect(true) clears the field,
            // cancels the thread it held and calls the base disconnect.
            disconnect(true);
        }
    }
}
