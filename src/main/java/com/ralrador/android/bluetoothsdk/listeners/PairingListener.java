package com.ralrador.android.bluetoothsdk.listeners;

import com.ralrador.android.bluetoothsdk.Device;

/**
 * Outcome of Session.createBond, from the bond state broadcasts.
 */
public interface PairingListener
{
    public void onPairingSuccess(Device device);
    public void onPairingFailure(Device device);
}
