/*
 * Base for the device connections. It holds the fixed messages and first-byte values that the
 * subclasses' reading threads send and compare against. Its readTimeOffset measures how far a
 * device clock is from the phone's and stores the result in TimeOffsetCache, which the subclasses
 * then add to every capture time.
 */
package com.ralrador.android.bluetoothsdk.connections.hdp.continua;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.ralrador.android.bluetoothsdk.Device;
import com.ralrador.android.bluetoothsdk.cache.TimeOffsetCache;
import com.ralrador.android.bluetoothsdk.connections.hdp.HealthDeviceConnection;
import com.ralrador.android.bluetoothsdk.helpers.DataHelper;

import java.util.Arrays;
import java.util.Date;

public abstract class ContinuaDeviceConnection extends HealthDeviceConnection
{
    private static final String TAG = "ContinuaDeviceConnection";

    /**
     * Subclasses dispatch each message on its first byte against these values and against
     * ASSOCIATION_RELEASE_REQUEST[0].
     */
    protected static final byte APDU_CHOICE_NEW = (byte) 0xE2;
    protected static final byte APDU_CHOICE_LEGACY = (byte) 0xE7;
    protected static final byte[] DATA_ASSOCIATION_RESPONSE = new byte[] { (byte) 0xE3, 0x00, 0x00, 0x2C, 0x00, 0x00, 0x50, 0x79, 0x00, 0x26,
            (byte) 0x80, 0x00, 0x00, 0x00, (byte) 0x80, 0x00, (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x80, 0x00, 0x00,
            0x00, 0x00, 0x08, 0x3C, 0x5A, 0x37, (byte) 0xFF, (byte) 0xFE, (byte) 0x95, (byte) 0xEE, (byte) 0xE3, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };

    /**
     * Subclasses send this after the association response; PulseOximeterConnection clones it and
     * overwrites bytes 6 and 7 with its own counter.
     */
    protected static final byte[] DATA_MDS_ATTRIBUTES = new byte[] { (byte) 0xE7, 0x00, 0x00, 0x0E, 0x00, 0x0C, 0x00, 0x24, 0x01, 0x03, 0x00,
            0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };
    protected static final byte[] ASSOCIATION_RELEASE_REQUEST = new byte[] { (byte) 0xE4, 0x00, 0x00, 0x02, 0x00, 0x00, };
    protected static final byte[] ASSOCIATION_RELEASE_RESPONSE = new byte[] { (byte) 0xE5, 0x00, 0x00, 0x02, 0x00, 0x00, };
    protected static final byte[] DATA_ABORT = new byte[] { (byte) 0xE6, 0x00, 0x00, 0x02, 0x00, 0x00, };

    public ContinuaDeviceConnection(Context context)
    {
        super(context);
    }

    /**
     * Converts 7 BCD bytes at offset with bcdToTime and subtracts the result from the current
     * time. For example, a device clock 5 minutes behind gives +300000 ms, which later capture
     * times gain. An offset past the limit is logged but not stored, so any previously cached
     * offset stays in use. Exceptions, such as one raised when offset lies past the end of the
     * array, are logged and swallowed.
     */
    @SuppressLint("LongLogTag")
    protected static void readTimeOffset(Device device, byte[] response, int offset)
    {
        try
        {
            long managerDate = System.currentTimeMillis();
            Log.i(TAG, "Manager date is " + new Date(managerDate));

            long agentDate = DataHelper.bcdToTime(Arrays.copyOfRange(response, offset, offset + 7));
            Log.i(TAG, "Agent date is " + new Date(agentDate));

            long offsetMillis = managerDate - agentDate;
            Log.i(TAG, "Time offset is " + offsetMillis / 1000 / 60 + " minutes");

            // If the offset is too large, probably the agent hasn't set the right date:
            if (Math.abs(offsetMillis) > 1827387392L)
            {
                Log.w(TAG, "Agent doesn't have the right date or the timestampIndex is wrong");
            }
            else
            {
                TimeOffsetCache.getInstance().put(device, offsetMillis);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "readTimeOffset", e);
        }
    }
}
