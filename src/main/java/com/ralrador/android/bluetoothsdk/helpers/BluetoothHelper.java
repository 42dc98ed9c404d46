package com.ralrador.android.bluetoothsdk.helpers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.ralrador.android.bluetoothsdk.Device;

import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothHelper {

	private final static String TAG = "BluetoothHelper";

	public static String BASE_UUID = "";
	
	/**
	 * This method returns an array with the device's UUIDs.
	 * @param device
	 * @return uuid array or null if failure
	 */
	public static String[] getUuids(Device device) {
		
		String[] result = null;
		
		// get bluetooth adapter from this device
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (adapter != null && adapter.isEnabled()) {

			// get the actual remote device
			BluetoothDevice rd = adapter.getRemoteDevice(device.getAddress());

			// load device uuids and put them in an array
			ParcelUuid[] uuids = getUuids(rd);
			if (uuids != null) {
				
				int p = 0;
				result = new String[uuids.length];
				
				for (ParcelUuid uuid : uuids) {
					
					result[p] = uuid.getUuid().toString();
					p++;
					
				}
								
			} 
					
		}
		
		return result;
		
	}
	
	/**
	 * This function reads the list of UUIDs from the given remote device. On API level 15 and above the public
	 * method is used, below that it is invoked through reflection.
	 * @param rd
	 * @return ParcelUuid array or null if failure
	 */
	private static ParcelUuid[] getUuids(BluetoothDevice rd) {
		
		if (Build.VERSION.SDK_INT >= 15) {
			
			return getUuidsIcsMr1(rd);
						
		} else {
			
			return getUuidsIcs(rd);
									
		}
		
	}

	@TargetApi(15)
	private static ParcelUuid[] getUuidsIcsMr1(BluetoothDevice rd) {
		return rd.getUuids();
	}
	
	private static ParcelUuid[] getUuidsIcs(BluetoothDevice rd) {
		
		ParcelUuid[] retval = null;
		
		try {
			
			Method getUuidsMethod = rd.getClass().getMethod("");
			retval = (ParcelUuid[]) getUuidsMethod.invoke(rd);

		} catch (Exception e) {
			
			Log.e(TAG, "Failed to retrieve device UUIDs", e);
			
		}
		
		return retval;
		
	}	
	
	/**
	 * Perform a service discovery on the remote device.
	 * @param rd
	 * @return
	 */
	public static boolean fetchUuidsWithSdp(BluetoothDevice rd) {

		if (Build.VERSION.SDK_INT >= 15) {

			return fetchUuidsWithSdpIcsMr1(rd);

		} else {
			
			return fetchUuidsWithSdpIcs(rd);
			
		}
		
	}

	/**
	 * Perform a service discovery on the remote device. API level 15 and above.
	 */	
	@TargetApi(15)
	private static boolean fetchUuidsWithSdpIcsMr1(BluetoothDevice rd) {
		
		return rd.fetchUuidsWithSdp();
		
	}
	
	/**
	 * Perform a service discovery on the remote device through reflection.
	 * @param device 
	 */
	private static boolean fetchUuidsWithSdpIcs(BluetoothDevice device) {
		
		boolean retval = false;
		
		try {
			
			Method fetchUuidsWithSdpMthod = device.getClass().getMethod("");
			retval = (Boolean) fetchUuidsWithSdpMthod.invoke(device);

		} catch (Exception e) {
			
			Log.e(TAG, "Failed to retrieve device UUIDs", e);
			
		}
		
		return retval;
		
	}
	
	
	/*
	 * Starts bonding with the remote device through reflection.
	 */
	public static boolean createBond(BluetoothDevice device) {
		
		boolean retval = false;
		
		try {
			
			Method createBondMethod = device.getClass().getMethod("createBond");
			retval = (Boolean) createBondMethod.invoke(device);

		} catch (Exception e) {
			
			Log.e(TAG, "Failed to retrieve device UUIDs", e);
			
		}
		
		return retval;
		
	}
	
	/**
	 * This utility method creates and connects a BluetoothSocket to a given BluetoothDevice and the given uuid.
	 * @param device
	 * @return socket or null if error occurs
	 */
	public static BluetoothSocket connectToDevice(BluetoothDevice device, String uuid) {
    	    
		BluetoothSocket socket = null;
		
        // Get a BluetoothSocket
		
        try {
            
        	socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(uuid));
            
            // Connect the device through the socket. This will block
            // until it succeeds or throws an exception
            socket.connect();

        } catch (Exception connectException) {
        	
            // fail-safe to close the socket
            
        	Log.e(TAG, "Cannot connect to " + uuid);
        	
    		if (socket != null) {

	            try {
	            	
	                socket.close();
	                
	            } catch (Exception closeException) {
	            	
	            	Log.e(TAG, "Cannot close socket");
	            	
	            }

	            socket = null;

    		}
            
        }
        
        return socket;
    	
	}
        
}
