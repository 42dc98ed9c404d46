/*
 * Turns a whole blood pressure packet, framed by the AndConnection base, into a generic
 * measurement with AndBloodPressureParser. If the parser accepts it, the measurement's string form
 * is posted to the listener as extra data.
 */
package com.ralrador.android.bluetoothsdk.connections.spp;

import android.util.Log;

import com.ralrador.android.bluetoothsdk.listeners.DataListener;
import com.ralrador.android.bluetoothsdk.parsers.AndBloodPressureParser;

public class AndBloodPressureMeterConnection extends AndConnection {

    private static final String TAG = "AndBPMeterConnection";

    @Override
    public void parsePacket(DataListener listener, byte[] packet) {
        Log.i(TAG, "Parsing...");
        AndBloodPressureParser parser = new AndBloodPressureParser();
        parser.parse(packet);
        if (parser.isValid()) {
            onExtraData(listener, parser.toGenericMeasurement(getDevice()).toString());
        }
    }
}
