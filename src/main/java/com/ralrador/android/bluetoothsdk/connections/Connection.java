/*
 * Declares what every device link offers: connect with a listener, start and stop delivering
 * incoming data to a DataListener, send bytes, and disconnect with a clean flag.
 */
package com.ralrador.android.bluetoothsdk.connections;

import com.ralrador.android.bluetoothsdk.Device;
import com.ralrador.android.bluetoothsdk.listeners.ConnectionListener;
import com.ralrador.android.bluetoothsdk.listeners.DataListener;

public interface Connection
{
	public void connect(Device device, ConnectionListener listener);
	public void startReading(final DataListener dataListener) throws Exception;
	public void stopReading();
	public void disconnect(boolean clean);
	public void send(byte data[]) throws Exception;
}
