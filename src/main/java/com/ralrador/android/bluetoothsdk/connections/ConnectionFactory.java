/*
 * Picks a Connection implementation from a device's Bluetooth class, its lowercased name, a UUID
 * and a forceHdp flag. With no UUID, the three health classes get HDP Continua connections. The
 * exceptions are A&D CI-named blood pressure monitors and scales, which get their A&D connections
 * unless forceHdp is set. Otherwise the name picks a specific device connection, falling back to
 * GenericConnection with the UUID.
 */
package com.ralrador.android.bluetoothsdk.connections;

import android.bluetooth.BluetoothClass;
import android.content.Context;

import com.ralrador.android.bluetoothsdk.Device;
import com.ralrador.android.bluetoothsdk.connections.hdp.continua.BloodPressureConnection;
import com.ralrador.android.bluetoothsdk.connections.hdp.continua.BodyWeightScaleConnection;
import com.ralrador.android.bluetoothsdk.connections.hdp.continua.PulseOximeterConnection;
import com.ralrador.android.bluetoothsdk.connections.spp.AndBloodPressureMeterConnection;
import com.ralrador.android.bluetoothsdk.connections.spp.AndWeightScaleConnection;
import com.ralrador.android.bluetoothsdk.connections.spp.GenericConnection;
import com.ralrador.android.bluetoothsdk.connections.spp.MyGlucoHealthConnection;
import com.ralrador.android.bluetoothsdk.connections.spp.NoninPulseOximeterConnection;

import java.util.Locale;

public class ConnectionFactory
{
	public static Connection createConnection(Context context, Device device, String uuid, boolean forceHdp)
	{
		// Lowercasing with Locale.US keeps the "a&d", "pbt-ci" and "nonin_" matches independent of
		// the device's default locale.
		String name = device.getName().toLowerCase(Locale.US);
		
		// A non-null UUID skips class-based selection. With no UUID, a class outside these three
		// cases falls through to the name checks below.
		if ( uuid == null )
		{
			switch ( device.getDeviceClass() )
			{
				// health: blood pressure monitor
				case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
					// HDP is used unless the name is an A&D CI model, and forceHdp forces HDP
					// even for those.
					if ( forceHdp || !isAndCi(name) )
					{
						return new BloodPressureConnection(context);
					}
					else
					{
						return new AndBloodPressureMeterConnection();
					}
				// health: pulse oximeter
				case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
					return new PulseOximeterConnection(context);
				// health: weighing scale
				case BluetoothClass.Device.HEALTH_WEIGHING:
					if ( forceHdp || !isAndCi(name) )
					{
						return new BodyWeightScaleConnection(context);
					}
					else
					{
						return new AndWeightScaleConnection();
					}
			}
		}

		if ( name != null )
		{
			if ( name.equals("myglucohealth") )
			{
				return new MyGlucoHealthConnection(uuid);
			}
			else if ( device.getDeviceClass() == BluetoothClass.Device.HEALTH_PULSE_OXIMETER && name.startsWith("nonin_") )
			{
				// Reached only with a non-null UUID, since a pulse oximeter with no UUID has
				// already returned PulseOximeterConnection above.
				return new NoninPulseOximeterConnection(uuid);
			}
		}
		
		return new GenericConnection(uuid);
	}

	private static boolean isAndCi( String name )
	{		
		// For example, "a&d ua-651pbt-ci" matches, while "a&d ua-651" lacks "pbt-ci" and does not.
		return name != null && name.startsWith("a&d") && name.contains("pbt-ci");
	}
}
