package com.ralrador.android.bluetoothsdk.listeners;

import com.ralrador.android.bluetoothsdk.Device;

/**
 * Progress of Session.startDeviceDiscovery, from the adapter's discovery broadcasts.
 */
public interface DiscoveryListener
{
    public void onDiscoveryStarted();
    public void onDeviceFound(Device device);
    public void onDiscoveryFinished();
}
