package com.ralrador.android.bluetoothsdk.connections.spp;

import android.util.Log;

import com.ralrador.android.bluetoothsdk.listeners.DataListener;
import com.ralrador.android.bluetoothsdk.parsers.AndWeightParser;

public class AndWeightScaleConnection extends AndConnection {

    private static final String TAG = "AndWghtScaleConnection";

    @Override
    public void parsePacket(DataListener listener, byte[] packet) {
        Log.i(TAG, "Parsing...");
        AndWeightParser parser = new AndWeightParser();
        parser.parse(packet);
        // Only a valid reading reaches the listener, as a string. An invalid one is still
        // acknowledged as accepted by processInput.
        if (parser.isValid()) {
            onExtraData(listener, parser.toGenericMeasurement(getDevice()).toString());
        }
    }

}
