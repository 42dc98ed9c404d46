/*
 * Reads stored glucose records from a meter over a Bluetooth socket on a background thread, and
 * hands each reply to a listener both as raw bytes and as a decoded JSON measurement. startReading
 * stores the listener in a field and starts ProcessingThread. That thread sends a
 * DataRequestMessage, takes the record count from its reply, then sends one RecordRequestMessage
 * per record. Message.send writes a request and polls the input stream until the fixed-size reply
 * is filled, resending up to four times. The connection ends with disconnect(true) after the last
 * record, or with disconnect(false) plus onConnectionFailure when an exchange fails.
 */
package com.ralrador.android.bluetoothsdk.connections.spp;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.ralrador.android.bluetoothsdk.helpers.DataHelper;
import com.ralrador.android.bluetoothsdk.helpers.Measurement;
import com.ralrador.android.bluetoothsdk.helpers.Measurement.Blood;
import com.ralrador.android.bluetoothsdk.listeners.DataListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

public class MyGlucoHealthConnection extends GenericConnection {

	private static final String TAG = "MyGlucoHealthConnection";

	private DataListener mOuterListener;
	
	public MyGlucoHealthConnection(String uuid) {
		super(uuid, 3);
	}

	@Override
	public void startReading(DataListener listener) {
		
		// The field is written before the thread starts, so the thread sees this listener; if it
		// is null the thread closes the connection without sending anything.
		mOuterListener = listener;
			
		new ProcessingThread().start();		
		
	}
		
	/*
	 * Request sent to the meter together with the expected response size.
	 */
	private abstract class Message {
		
		private final byte[] mRequest; 
		/**
		 * Filled in place by send; its length sets how many bytes a reply must reach before send
		 * reports success.
		 */
		private final byte[] mResponse;
		
		public Message(byte[] request, int responseSize) {

			mRequest = request;
			mResponse = new byte[responseSize];
			
		}
	
		/**
		 * WAIT_TIME is slept before each read pass and again before a resend, so four failed tries
		 * take at least eight seconds.
		 */
		private static final int MAX_TRIES = 4;
		private static final int WAIT_TIME = 1000; // milliseconds
		
		public byte[] getResponse() {
			
			return mResponse;
			
		}
		
		/**
		 * Returns true only once mResponse is full. A write error stops the retries and a read
		 * error returns false at once. Failing to open either stream also disconnects and reports
		 * failure before returning false.
		 */
		public boolean send(BluetoothSocket socket) {
			
			boolean ok = false;
			
			// get an output stream
			OutputStream os = null;
			try {
				
				os = getSocket().getOutputStream();
				
			} catch (Exception e) {
				
				Log.e(TAG, "Cannot open output stream", e);
				disconnect(false);
				onConnectionFailure();
				return ok;
				
			}
			
			// get an input stream
			InputStream is = null;
			try {
				
				is = getSocket().getInputStream();
				
			} catch (Exception e) {
				
				Log.e(TAG, "Cannot open input stream", e);
				disconnect(false);
				onConnectionFailure();
				return ok;
				
			}

			// resend until MAX_TRIES is reached
			
			int tries = 0;
			
			// Each try writes the whole request again and refills mResponse from index 0, so a
			// partial reply from an earlier try is overwritten.
			while (tries++ < MAX_TRIES) {
				
				// send the request
				try {					
					
					os.write(mRequest);					
					
				} catch (Exception e) {
					
					Log.e(TAG, "Cannot write message", e);
					break;
					
				}
				
				int pos = 0;
			
				// Each pass sleeps, then drains what is available and repeats after any data, so
				// only a pass that finds nothing while the reply is short leads to a resend.
				while (true) {

					// read the answer
					if (pos < mResponse.length) {

						try {

							Thread.sleep(WAIT_TIME);
							
						} catch (Exception e) {
							
							Log.e(TAG, "Thread sleep failed", e);
							
						}

						try {
							
							int available = is.available();

							if (available != 0) {

								Log.i(TAG, available + " bytes available");

								// Bytes past the reply length are read and counted but dropped:
								// with a 7-byte reply and 9 bytes available, pos ends at 9 and the
								// reply counts as complete.
								for (int i = 0; i < available; i++) {

									int data = is.read();

									// -1 leaves only the for loop; the continue below still runs
									// another wait-and-read pass.
									if (data == -1) {
										
										// connection closed
										break;

									}

									if (pos < mResponse.length) {

										mResponse[pos] = (byte) data;

									}

									pos++;

								}

								// keep reading while the response is incomplete
								continue;

							} else {

								Log.w(TAG, "No data available");

							}

						} catch (Exception e) {

							Log.e(TAG, "Cannot read response", e);
							return ok;

						}

					}
					
					// Reached either when the reply is complete or when a pass found no bytes; in
					// the second case it waits once more and breaks out to resend.
					if (pos < mResponse.length) {
						
						// missed some chars, request will be resent
						Log.w(TAG, "Not enough bytes received, resending request...");

						try {
							
							Thread.sleep(WAIT_TIME);
							
						} catch (Exception e) {
							
							Log.e(TAG, "Thread sleep failed", e);
							
						}
						
						break;
						
					} else {
						
						// got the whole response
						ok = true;
						break;
						
					}
					
				}
				
				if (ok) {
					
					// it worked
					break;
					
				}
							
			}
			
			return ok;
			
		}
		
	}
	
	/**
	 * Expects a 7-byte reply, and getRecordCount returns byte 4 of it as a signed byte.
	 */
	private class DataRequestMessage extends Message {
		
		public DataRequestMessage() {
			
			super(new byte[]{}, 7);
			
		}
		
		public byte getRecordCount() {
			
			byte[] response = getResponse();
			
			return response[4];
			
		}
		
	}
	
	/**
	 * Expects a 13-byte reply for each record.
	 */
	private class RecordRequestMessage extends Message {
		
		public RecordRequestMessage(byte index) {
			super(new byte[]{}, 13);
		}
		
		/*
		 * Decodes the record response into a JSON measurement string.
		 */
		public String decodeResponse() {
			
			Measurement extra = new Measurement(getDevice());
			
			byte[] response = getResponse();
			
            // The value has 10 bits, with the low two bits of byte 7 as the high byte and byte 8
            // as the low byte: 0x01 and 0x2C give 256 + 44 = 300.
            int value =                     
            		DataHelper.byteArrayToBigEndianInt((byte)(response[7] & 0x03), response[8]);

            // TODO: verify correctness
            try {
            	
                extra.put(Blood.SUGAR_VALUE, value);

                extra.put(Blood.SUGAR_UNIT, "");
            
            } catch (Exception e) {
            	
            	Log.e(TAG, e.toString());
            	
            }
			
            Calendar calendar = 
                Calendar.getInstance();		
            
            // Bytes 5 and 6 pack the date: the year offset is in byte 5's top seven bits, the
            // month is byte 5's low bit above byte 6's top three bits, and the day is byte 6's low
            // five bits. For the month, a low bit of 1 and top bits 010 give 8 + 2 - 1 = 9,
            // because Calendar months count from 0.
            calendar.set(Calendar.YEAR, (response[5] >> 1) + 2000);
            calendar.set(Calendar.MONTH, ((response[5] & 0x01) << 3) + ((response[6] & 0xe0) >> 5) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, response[6] & 0x1f);
            // The hour is byte 9's low three bits above byte 10's top two bits, and the minute is
            // byte 10's low six bits: 0x02 and 0x9E give hour 8 + 2 = 10 and minute 30.
            calendar.set(Calendar.HOUR_OF_DAY, ((response[9] & 0x07) << 2) + ((response[10] & 0xc0) >> 6));
            calendar.set(Calendar.MINUTE, response[10] & 0x3f);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Setting a zero offset and the GMT zone makes getTimeInMillis read the fields as UTC
            // rather than in the phone's zone.
            calendar.set(Calendar.ZONE_OFFSET, 0);
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

            // TODO: verify correctness

			extra.put(Blood.SUGAR_CAPTURE_TIME, calendar.getTimeInMillis());
			
            String sugarActivity = "";
            
            // Only the highest set flag among bits 7 to 4 of byte 9 is reported, and if none is
            // set the activity stays empty; bits 0 to 2 of this byte hold the hour.
            if ((response[9] & 0x80) != 0) { // before meal flagged
            
    		    sugarActivity = "before meal";
    		    
            } else if ((response[9] & 0x40) != 0) { // after meal flagged
            	
        		sugarActivity = "after meal";
            
            } else if ((response[9] & 0x20) != 0) { // after medication flagged
            	
        		sugarActivity = "after medication";
            
            } else if ((response[9] & 0x10) != 0) { // after exercise flagged
            	
        		sugarActivity = "after exercise";
            
            } 
            
            extra.put(Blood.SUGAR_ACTIVITY, sugarActivity);
            
			return extra.toString();
			
		}
		
	}
	
	private class ProcessingThread extends Thread {
		
		public ProcessingThread() {
			
			super("ProcessingThread");
			
		}
				
		@Override
		public void run() {

			if (mOuterListener == null) {
				
				disconnect(true);
				
				return;
				
			}
			
			// check connection
			BluetoothSocket socket = getSocket();
			if (socket == null) {

				Log.e(TAG, "Socket unavailable");				
				disconnect(true);
				return;

			}
			
			DataRequestMessage request = new DataRequestMessage();
			boolean ok = request.send(getSocket());
			
			if (ok) {
								
				// The raw reply goes to the listener before the record count is read from it.
				onDataReceived(mOuterListener, request.getResponse());
												
				byte count = request.getRecordCount();
				
				Log.i(TAG, count + " records available");

				// Indexes run from 0 to count - 1, so a count of 0 goes straight to
				// disconnect(true).
				for (byte i = 0; i < count; i++) {
					
					RecordRequestMessage recordRequest = new RecordRequestMessage(i);
					
					ok = recordRequest.send(getSocket());
					
					// One failed record ends the whole read; records already delivered stay
					// delivered.
					if (!ok) {
												
						disconnect(false);
						onConnectionFailure();
						return;
						
					}
							
					// Each record reaches the listener twice: first as raw bytes through
					// onDataReceived, then as JSON from decodeResponse through onExtraData.
					onDataReceived(mOuterListener, recordRequest.getResponse());
					
					onExtraData(mOuterListener, recordRequest.decodeResponse());
					
				}
				
				disconnect(true);				

			} else {
				
				disconnect(false);				
				onConnectionFailure();
				
			}
		
		}
		
	}

}
