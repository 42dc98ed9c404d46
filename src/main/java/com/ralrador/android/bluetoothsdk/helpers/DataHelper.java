package com.ralrador.android.bluetoothsdk.helpers;

import java.util.Calendar;
import java.util.TimeZone;

/*
 * This class provides number conversions for data read from streams (Bytes[]).
 */
public class DataHelper {
		
	/**
	 * This method converts a set of bytes into a signed integer in big-endian.
	 * @param bytes byte array
	 * @return array value as an int
	 */
	public static int byteArrayToBigEndianInt(byte... bytes) {
		
		int v = 0, len = bytes.length;
		
		for (int i = 0; i < len; i++) {
			
			v += (bytes[i] & 0xff) << (8 * (len - 1 - i));
			
		}
		
		return v;
			
	}

	/**
	 * This method converts a set of bytes into a signed integer in little-endian.
	 * @param bytes byte array
	 * @return array value as an int
	 */
	public static int byteArrayToLittleEndianInt(byte... bytes) {
		
		int v = 0, len = bytes.length;
		
		for (int i = 0; i < len; i++) {
			
			v += (bytes[i] & 0xff) << (8 * i);
			
		}
		
		return v;
			
	}
	
	
	/**
	 * This method outputs 10 bytes per line and separates bytes by spaces.
	 * @param bytes bytes to be displayed
	 * @return the string resulting from the array
	 */
	public static String byteArrayToHex(byte[] bytes) {
		
		StringBuilder sb = new StringBuilder();
		
		int bytesPerLine = 10;
		int i = 1;
		for (byte c : bytes) {
		
			// line break each 10 bytes
			String s;
			if (i > 0 && i % bytesPerLine == 0) { 

				s = "\n";
				
			} else {
				
				s = " ";
				
			}

			sb.append(String.format("", c, s));
			
			i++;
			
		}		
		
		return sb.toString();
			
	}

	/**
	 * This method returns a byte array from a String containing bytes separated by spaces.
	 * @param hex
	 * @return
	 */
	public static byte[] hexToByteArray(String hex) {
		
		// remove spaces
		hex = hex.replace(" ", "");
		
	    int len = hex.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i+1), 16));
	    }
	    
	    return data;
		
	}
	
	
	/**
	 * This method returns the integer value matching the binary value of the byte.
	 * @param b byte to be converted 
	 * @return its int value
	 */
	public static int byteToUnsignedInt(byte b) {
		
		return b & 0xff;
		
	}
	
	
	/**
	 * This method returns the integer value of a binary coded decimal (BCD).
	 * @param b byte to be converted 
	 * @return its BCD int value
	 */
	public static int bcdToUnsignedInt(byte b) {
		
		// two-digit decimal
		int high = b & 0xf0;
		int low = b & 0x0f;
		return ((high >> 4) * 10 + low);
		
	}
	

	/**
	 * This method returns the long value matching the binary coded decimal date and time.
	 * @param bytes bcd to be converted 
	 * @return its time value
	 */
	public static long bcdToTime(byte[] bytes) {
		
        // calculate time and date
        Calendar c = Calendar.getInstance();
    
        // Date
        c.set(Calendar.YEAR, 
        		bcdToUnsignedInt(bytes[0]) * 100 +
        		bcdToUnsignedInt(bytes[1]));
    
        c.set(Calendar.MONTH, bcdToUnsignedInt(bytes[2]) - 1);
        c.set(Calendar.DAY_OF_MONTH, bcdToUnsignedInt(bytes[3]));
        
        // time
        c.set(Calendar.HOUR_OF_DAY, bcdToUnsignedInt(bytes[4]));
        c.set(Calendar.MINUTE,      bcdToUnsignedInt(bytes[5]));
        c.set(Calendar.SECOND,      bcdToUnsignedInt(bytes[6]));

        c.set(Calendar.MILLISECOND, 0);
        
        c.set(Calendar.ZONE_OFFSET, 0);
        c.setTimeZone(TimeZone.getTimeZone("GMT"));
            
        return c.getTimeInMillis();
        
	}
	
	
	/**
	 * This method converts a sequence of bytes into its String equivalent, assuming the array
	 * contains only ASCII characters.
	 * @param bytes a byte array
	 * @return the string representation of that array
	 */
	public static String asciiToString(byte[] bytes) {
        
        StringBuilder string = new StringBuilder(bytes.length);

        for (int i = 0; i < bytes.length; ++i) {

            string.append((char) bytes[i]);

        }

        return string.toString();
        
	}
	
	
	/**
	 * This method converts a sequence of bytes into a string and then converts it to a float.
	 * @param bytes a byte array
	 * @return the float representation of the array
	 */
	public static float asciiToFloat(byte[] bytes) {
		
		return Float.parseFloat(asciiToString(bytes));
		
	}
	
	
	/**
     * This function takes a binary array where the bytes represent an hexadecimal encoded string.
     * @param bytesToDecode bytes to decode as an hexadecimal
     * @return
     */
    public static short[] decodePrintableHex(byte... bytesToDecode) {
        
    	short[] byteArray = new short[bytesToDecode.length/2];
        for (int i = 0; i < byteArray.length; i++) {
            byte MSB = bytesToDecode[2*i];
            byte LSB = bytesToDecode[2*i+1];
            byteArray[i] = (short) ((Character.digit(MSB, 16) << 4) + Character.digit(LSB, 16));
        }

        return byteArray;

    }
    

}
