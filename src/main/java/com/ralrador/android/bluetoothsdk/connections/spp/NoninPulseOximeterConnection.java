/*
 * Streams raw pulse oximeter data from a Bluetooth socket on a background thread and turns
 * fixed-size frames into JSON measurements. startReading starts ProcessingThread with the
 * listener. The thread reads the input stream in chunks of up to 1024 bytes until the stream ends,
 * passing each chunk raw to onDataReceived and then to decode. decode reports an oxygen and pulse
 * reading through onExtraData only for chunks of 22 bytes.
 */
package com.ralrador.android.bluetoothsdk.connections.spp;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.ralrador.android.bluetoothsdk.helpers.DataHelper;
import com.ralrador.android.bluetoothsdk.helpers.Measurement;
import com.ralrador.android.bluetoothsdk.helpers.Measurement.Blood;
import com.ralrador.android.bluetoothsdk.listeners.DataListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/*
 * Support for a pulse oximeter connected over SPP.
 */
public class NoninPulseOximeterConnection extends GenericConnection {

	private final static String TAG = "NoninPOConnection";
	
	public NoninPulseOximeterConnection(String uuid) {
		super(uuid, 5);
	}

	@Override
	public void startReading(DataListener listener) {

		new ProcessingThread(listener).start();
		
	}
	
	/**
	 * Reads the input stream until it ends and decodes every chunk received.
	 */
	private class ProcessingThread extends Thread {

		private DataListener mOuterListener;

		public ProcessingThread(DataListener listener) {
			
			super("ProcessingThread");
			mOuterListener = listener;
			
		}

		@Override
		public void run() { 
			
			// Without a listener the connection is closed and nothing is read.
			if (mOuterListener != null) {
				
				// check connection
				BluetoothSocket socket = getSocket();
				if (socket == null) {
					
					// socket unavailable
					
					Log.e(TAG, "Socket unavailable");
					disconnect(true);
					return;
					
				}

				// get an input stream
				InputStream in;
				try {

					in = getSocket().getInputStream();                            

				} catch (Exception e) {

					Log.e(TAG, "Cannot open input stream", e);
					
					// unrecoverable error
					
					disconnect(false);
					onConnectionFailure();
					return;

				}

				// read incoming information
				byte[] buffer = new byte[1024];
				int count;
				try {

					// A read that returns -1 or throws ends the loop, and both paths then call
					// disconnect(true). Chunks follow what each read returns, so a 22-byte frame
					// split across two reads is never decoded.
					while ((count = in.read(buffer)) > -1) {

						// copyOf trims the chunk to the count read, which lets the buffer be
						// reused on the next read.
						byte[] data = Arrays.copyOf(buffer, count);
						onDataReceived(mOuterListener, data);
						decode(data, mOuterListener);
						
					}

				} catch (IOException e) {
					
					Log.w(TAG, "EOF on input stream");
					
				}
				
				disconnect(true);
				
			} else {
				
				disconnect(true);
				
			}
			
		}
	
	}
	
	/**
	 * This function decodes incoming messages.
	 * @param bytes
	 * @param dataListener
	 */
	private void decode(byte[] bytes, DataListener dataListener) {
		
		Measurement m = new Measurement(getDevice());
		
		long now = System.currentTimeMillis();

		if (bytes.length == 22) {

			// bytes 6 to 12 hold the BCD-coded date and time
			long time = DataHelper.bcdToTime(Arrays.copyOfRange(bytes, 6, 13));

			// One frame time is stored for both readings.
			m.put(Blood.OXYGEN_CAPTURE_TIME, time);
			m.put(Blood.HEART_RATE_CAPTURE_TIME, time);
									
			// Pulse and oxygen are read as unsigned, so a byte of 0xC8 gives 200 rather than -56.
			int pulse = DataHelper.byteToUnsignedInt(bytes[17]);
			m.put(Blood.HEART_RATE_VALUE, pulse);
			
			int spo2 = DataHelper.byteToUnsignedInt(bytes[19]);
			m.put(Blood.OXYGEN_VALUE, spo2);
			
			// send to outer listener
			onExtraData(dataListener, m.toString());
			
		} else if (bytes.length <  10 && bytes.length >= 4) {

		}
		
	}
	
}
