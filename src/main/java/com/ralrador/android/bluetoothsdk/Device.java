package com.ralrador.android.bluetoothsdk;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * A remote device as the SDK hands it out. Gson turns it into the page's JSON and back, so it
 * keeps only plain values: neither the Context nor the BluetoothDevice is held. A connection finds
 * the remote device again through its address.
 */
public class Device
{
    private String mName;
    private String mAddress;
    /** BluetoothClass.getDeviceClass(), e.g. 2308 for a blood pressure monitor; 0 when unknown. */
    private int mDeviceClass;
    private boolean mPaired;
    private boolean mInRange;

    public Device(Context context, BluetoothDevice device)
    {
        mName = device.getName();
        mAddress = device.getAddress();
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        mDeviceClass = bluetoothClass == null ? 0 : bluetoothClass.getDeviceClass();
        mPaired = device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public String getName()
    {
        return mName;
    }

    public String getAddress()
    {
        return mAddress;
    }

    public int getDeviceClass()
    {
        return mDeviceClass;
    }

    public void setPaired(boolean paired)
    {
        mPaired = paired;
    }

    public void setInRange(boolean inRange)
    {
        mInRange = inRange;
    }
}
