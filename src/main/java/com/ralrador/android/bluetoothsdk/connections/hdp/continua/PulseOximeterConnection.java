/*
 * Reads SpO2 and pulse values from a pulse oximeter on a background thread that answers each
 * incoming message and turns reports into measurements. ProcessingThread loops on
 * waitForResponseWithRetries and passes each raw message to onDataReceived. It answers a new
 * association with the association response and an attribute request numbered by mInvokeId. It
 * parses event 0xD1D reports and confirms them, and caches the clock offset on event 0x98F. A
 * release request ends the loop, which always finishes with disconnect(true).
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

public class PulseOximeterConnection extends ContinuaDeviceConnection
{
    private static final String TAG = "PulseOximeterConnection";

    public PulseOximeterConnection(Context context)
    {
        super(context);
    }

    @Override
    protected int getDataType()
    {
        return PULSE_OXIMETER_DATA_TYPE;
    }

    @Override
    public void startReading(DataListener dataListener)
    {
        // Each call replaces mProcessingThread; disconnect cancels whatever thread this field
        // holds.
        mProcessingThread = new ProcessingThread(dataListener);
        mProcessingThread.start();
    }

    @Override
    public void disconnect(boolean notify)
    {
        // Here cancel runs while the lock is held, and clearing the field means a second
        // disconnect, including the thread's own final one, finds nothing to cancel.
        synchronized (this)
        {
            if (mProcessingThread != null)
            {
                mProcessingThread.cancel();
                mProcessingThread = null;
            }
        }
        super.disconnect(notify);
    }

    private static final int MARKER_SPO2 = 1;
    private static final int MARKER_PULSE = 10;
    private static final int MARKER_ERROR_CODE = 3;

    private static boolean hasBytes(byte[] response, int offset, int count)
    {
        return offset >= 0 && offset + count <= response.length;
    }

    /**
     * Builds a fresh Measurement per report from the packets after a 30-byte header; each packet
     * has a 4-byte header with its marker at offset+1 and its body length at offset+3. SpO2 and
     * pulse packets share one layout: an unsigned value at offset+5 and a 7-byte BCD time at
     * offset+6. Any report of at least 30 bytes reaches onExtraData, even with no matching
     * packets.
     */
    private void parseFixedReport(byte[] response, DataListener dataListener)
    {
        Measurement extra = new Measurement(getDevice());
        System.currentTimeMillis();
        long timeOffset = TimeOffsetCache.getInstance().get(getDevice());

        if (response.length < 30)
        {
            Log.w(TAG, "Fixed report too short");
            return;
        }
        // The packet count is byte 27 of the header.
        int numberOfPackets = response[27];

        int offset = 30;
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
            case MARKER_SPO2:
                if (!hasBytes(response, offset, 13))
                {
                    Log.w(TAG, "SpO2 packet truncated");
                    break;
                }
                int oxygenValue = DataHelper.byteToUnsignedInt(response[offset + 5]);
                extra.put("oxygenValue", oxygenValue);

                // The cached offset moves the device time onto the phone's clock; it is read once
                // per report, before the length check.
                long oxygenCaptureTime = DataHelper.bcdToTime(Arrays.copyOfRange(response, offset + 6, offset + 13)) + timeOffset;
                extra.put("oxygenCaptureTime", oxygenCaptureTime);
                break;
            case MARKER_PULSE:
                if (!hasBytes(response, offset, 13))
                {
                    Log.w(TAG, "Pulse packet truncated");
                    break;
                }
                int heartRateValue = DataHelper.byteToUnsignedInt(response[offset + 5]);
                extra.put("heartRateValue", heartRateValue);

                long heartRateCaptureTime = DataHelper.bcdToTime(Arrays.copyOfRange(response, offset + 6, offset + 13)) + timeOffset;
                extra.put("heartRateCaptureTime", heartRateCaptureTime);
                break;
            case MARKER_ERROR_CODE:
                // Ignore error codes
                break;
            }

            // The next packet starts after the 4-byte header plus the body length; for example, a
            // length byte of 9 moves offset from 30 to 43. This runs for every marker, including
            // unknown ones and packets skipped as truncated.
            offset += response[offset + 3] + 4;
        }
        onExtraData(dataListener, extra.toString());
    }

    /**
     * Counter for attribute requests. It is never reset, so it keeps rising across associations on
     * this object.
     */
    private short mInvokeId = 0;

    /**
     * Increments the counter and writes it big-endian into bytes 6 and 7 of a copy of the shared
     * array, leaving the constant unchanged. For example, the first call writes 0x00, 0x01 and a
     * count of 300 writes 0x01, 0x2C. After 32767 the short wraps to -32768, written as 0x80,
     * 0x00.
     */
    private byte[] getDataMdsAttributes()
    {
        byte[] packet = DATA_MDS_ATTRIBUTES.clone();
        mInvokeId++;
        packet[6] = (byte) ((mInvokeId >> 8) & 0xFF);
        packet[7] = (byte) (mInvokeId & 0xFF);
        return packet;
    }

    /**
     * Sent after each parsed report. Bytes 6 and 7 echo mInvoke, and bytes 18 and 19 carry the
     * same 0x0D1D code the thread matched.
     */
    private byte[] getReportReceiptConfirmation()
    {
        return new byte[] { (byte) 0xE7, 0x00, 0x00, 0x12, 0x00, 0x10, mInvoke[0], mInvoke[1], 0x02, (byte) 0x01, 0x00, 0x0A, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x0D, 0x1D, 0x00, 0x00, };
    }

    /**
     * Invoke id echoed in the confirmation. It is zeroed on association and copied from response
     * bytes 6 and 7 before the reply is built.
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
                    // mInvoke is reset here, while the attribute request takes its id from
                    // mInvokeId instead. An interrupted 100 ms sleep is swallowed and the request
                    // is still sent.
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
                    sendRequestWithRetry(getDataMdsAttributes());
                }
                else if (choice == APDU_CHOICE_LEGACY)
                {
                    if (response.length < 20)
                    {
                        Log.w(TAG, "APDU too short");
                        continue;
                    }
                    // The event code is big-endian in bytes 18 and 19, which the 20-byte check
                    // above guards.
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
                        // This copy must precede getReportReceiptConfirmation, which reads
                        // mInvoke[0] and mInvoke[1].
                        mInvoke = new byte[] { response[6], response[7], };
                        sendRequestWithRetry(getReportReceiptConfirmation());
                    }
                    else if (event == 0x98F)
                    {
                        // For this event the device's BCD date starts at byte 180.
                        readTimeOffset(getDevice(), response, 180);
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
            // Runs after cancel, a null response or a release. disconnect(true) clears
            // mProcessingThread, cancels the thread it held and calls the base disconnect.
            disconnect(true);
        }
    }
}
