/*
 * Builds one JSON document per reading. The constructor stores the device's name, its class and a
 * version number at the top level and nests an empty measurements object. Each put overload adds a
 * key to that nested object, and toString serializes the whole document.
 */
package com.ralrador.android.bluetoothsdk.helpers;

import com.ralrador.android.bluetoothsdk.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class Measurement {
	
	// keys
	public static final String VERSION_ATTRIBUTE = "version";
	public static final String SOURCE = "source";
	public static final String DEVICE_CLASS = "deviceClass";
	public static final String MEASUREMENTS = "measurements";
		
	// values
	public static final int VERSION_VALUE = 1;
	
	/**
	 * The top-level document holds mMeasurements by reference, so values put after construction
	 * still appear in toString.
	 */
	private JSONObject mData;
	private JSONObject mMeasurements;
	
	public Measurement(Device device) {

		mData = new JSONObject();
		
		try {
			
			mData.put(SOURCE, device.getName());
			mData.put(DEVICE_CLASS, device.getDeviceClass());
			mData.put(VERSION_ATTRIBUTE, VERSION_VALUE);
			
			mMeasurements = new JSONObject();
			mData.put(MEASUREMENTS, mMeasurements);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			
		}
		
	}
	
	/**
	 * A repeated key replaces the earlier value. A JSONException is printed rather than thrown, so
	 * a caller never learns that a put failed.
	 */
	public void put(String key, String value) {
		
		try {
			
			mMeasurements.put(key, value);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			
		}
		
	}

	public void put(String key, int value) {
		
		try {
			
			mMeasurements.put(key, value);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			
		}
		
	}
	
	public void put(String key, long value) {
		
		try {
			
			mMeasurements.put(key, value);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			
		}
		
	}

	/**
	 * org.json rejects NaN and infinite doubles with a JSONException, which is only printed here,
	 * so the key stays unset.
	 */
	public void put(String key, double value) {
		
		try {
			
			mMeasurements.put(key, value);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			
		}
		
	}
	
	@Override
	public String toString() {
		
		return mData.toString();
		
	}
	
	public static class Body {
		
		public static final String WEIGHT_VALUE = "weightValue";
		public static final String WEIGHT_CAPTURE_TIME = "weightCaptureTime";
		public static final String WEIGHT_UNIT = "weightUnit";
		
		public static final String WEIGHT_UNIT_KG = "";
		public static final String WEIGHT_UNIT_LB = "";
		
	}
	
	/**
	 * Key names for blood readings inside the measurements object; in the connections shown, the
	 * capture-time keys hold epoch milliseconds in UTC.
	 */
	public static class Blood {
		
		// blood glucose
		
		public static final String SUGAR_VALUE = "sugarValue";
		public static final String SUGAR_CAPTURE_TIME = "sugarCaptureTime";
		public static final String SUGAR_ACTIVITY = "sugarActivity";
		public static final String SUGAR_UNIT = "sugarUnit";
		
		public static final String HEART_RATE_VALUE = "heartRateValue";
		public static final String HEART_RATE_CAPTURE_TIME = "heartRateCaptureTime";
		
		public static final String PRESSURE_SYSTOLIC = "pressureSystolic";
		public static final String PRESSURE_DIASTOLIC = "pressureDiastolic";
		public static final String PRESSURE_MAP = "pressureMAP";
		public static final String PRESSURE_CAPTURE_TIME = "pressureCaptureTime";
		
		public static final String OXYGEN_CAPTURE_TIME = "oxygenCaptureTime";
		public static final String OXYGEN_VALUE = "oxygenValue";
		
	}

}
