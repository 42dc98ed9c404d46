package com.ralrador.android.bluetoothsdk.listeners;

import com.ralrador.android.bluetoothsdk.Device;

/**
 * Outcome of Session.connectToDevice. Connections call it on the main thread.
 */
public interface ConnectionListener
{
    public void onConnectionSuccess(Device device);
    public void onConnectionFailure(Device device);
    public void onDisconnected(Device device);
}
