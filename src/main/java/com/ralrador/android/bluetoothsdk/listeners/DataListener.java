package com.ralrador.android.bluetoothsdk.listeners;

import com.ralrador.android.bluetoothsdk.Device;

/**
 * What a connected device sends: each chunk of raw bytes, and each reading the connection parsed
 * from them as Measurement JSON. Called on the main thread.
 */
public interface DataListener
{
    public void onDataReceived(Device device, byte[] data);
    public void onExtraData(Device device, String data);
}
