/*
 * Mutable holder pairing a UUID string with a description; the no-argument constructor leaves both
 * fields null until the setters fill them.
 */
package com.ralrador.android.bluetoothsdk.wrappers;

public class ServiceDescriptor {

    private String mUuid;
    private String mDescription;
    
    public ServiceDescriptor() { }
    
    public ServiceDescriptor(String uuid, String description) {
        mUuid = uuid;
        mDescription = description;
    }
    
    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }
    
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
    
}
