/*
 * Copies the name, address, enabled flag and state from an Android BluetoothAdapter once, in the
 * constructor, so the getters return that snapshot and do not follow later changes of the adapter.
 */
package com.ralrador.android.bluetoothsdk.wrappers;

import android.bluetooth.BluetoothAdapter;

public class Adapter {

    private String mName;
    private String mAddress;
    private boolean mEnabled;
    private int mState;
    
    public Adapter(BluetoothAdapter adapter) {
        mName = adapter.getName();
        mAddress = adapter.getAddress();
        mEnabled = adapter.isEnabled();
        mState = adapter.getState();
    }
    
    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
    
    public int getState() {
        return mState;
    }
    
}
