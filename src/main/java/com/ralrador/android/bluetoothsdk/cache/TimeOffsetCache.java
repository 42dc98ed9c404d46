/*
 * Keeps one lazily created map from a device's address to a time offset. The Device overloads key
 * by getAddress(), and a device with no stored offset reads as 0.
 */
package com.ralrador.android.bluetoothsdk.cache;

import com.ralrador.android.bluetoothsdk.Device;

import java.util.HashMap;

public class TimeOffsetCache extends HashMap<String, Long> 
{
	private static final long serialVersionUID = 6125009667644548680L;

	private static TimeOffsetCache mInstance = null;
	
	private TimeOffsetCache()
	{
	}
	
	public static TimeOffsetCache getInstance()
	{
		if ( mInstance == null )
	    {
			mInstance = new TimeOffsetCache();
	    }
		return mInstance;
	}
	
	public void put(Device device,long timeOffset)
	{
		this.put(device.getAddress(), timeOffset);
	}
	public long get(Device device)
	{
		Long ret = this.get(device.getAddress());
		if ( ret == null )
		{
			// An absent entry yields 0 rather than null.
			ret = 0L;
		}
		return ret;
	}
}
