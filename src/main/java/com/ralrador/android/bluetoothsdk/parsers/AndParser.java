/*
 * Splits a device message into a fixed 60-byte header and a body, reads the device type and two
 * timestamps from the header, and leaves the body to subclasses through parseBody. parse always
 * runs parseHeader before parseBody, so subclasses can check getDeviceType while decoding the
 * body. Field describes a byte slice by offset and length and turns it into an int, a time, a
 * float or a string.
 */
package com.ralrador.android.bluetoothsdk.parsers;

import com.ralrador.android.bluetoothsdk.helpers.DataHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class AndParser {

    public static final int HEADER_LENGTH = 60;
    
    public static final Field DEVICE_TYPE = new Field(6, 2);
    public static final Field MEASUREMENT_TIME = new Field(9, 7);
    public static final Field TRANSMISSION_TIME = new Field(16, 7);
    
    private int mDeviceType;
    private long mMeasurementTime;
    private long mTransmissionTime;
    
    /**
     * Difference between the phone clock at parse time and the device's transmission time, added
     * to both timestamps to move them onto the phone clock.
     */
    private long mTimeOffset;
    
    public void parse(byte[] buffer) {
        // A buffer shorter than 60 bytes makes the body copy throw, since its start index then
        // lies past the end.
        parseHeader(Arrays.copyOfRange(buffer, 0, HEADER_LENGTH));
        parseBody(Arrays.copyOfRange(buffer, HEADER_LENGTH, buffer.length));
    }
    
    protected void parseHeader(byte[] header) {
        mDeviceType = DEVICE_TYPE.getInt(header);
        mMeasurementTime = MEASUREMENT_TIME.getTime(header);
        mTransmissionTime = TRANSMISSION_TIME.getTime(header);
        // Example: a transmission time of 10:00:00.500 and a phone time of 10:00:05.500 give an
        // offset of 5000 ms, so a measurement taken at 09:58:00.500 is reported as 09:58:05.500.
        // Both times pass through the same getTime conversion, so its time-zone handling cancels
        // out in the offset.
        mTimeOffset = System.currentTimeMillis() - mTransmissionTime;
    }
    
    public int getDeviceType() {
        return mDeviceType;
    }
    
    public long getMeasurementTime() {
        return mMeasurementTime + mTimeOffset;
    }
    
    public long getTransmissionTime() {
        return mTransmissionTime + mTimeOffset;
    }

    protected abstract void parseBody(byte[] body);
    
    public static class Field {

        private final int mOffset;
        private final int mLength;
        
        public Field(int offset, int length) {
            mOffset = offset;
            mLength = length;
        }
        
        public byte[] getBytes(byte[] buffer) {
            return Arrays.copyOfRange(buffer, mOffset, mOffset + mLength);
        }
        
        public int getInt(byte[] buffer) {
            return DataHelper.byteArrayToLittleEndianInt(getBytes(buffer));
        }
        
        public long getTime(byte[] buffer) {
            byte[] bytes = getBytes(buffer);
            // time is delivered as year (2 bytes), month, day, hour, minute and second
            Field year = new Field(0, 2);
            Field month = new Field(2, 1);
            Field day = new Field(3, 1);
            Field hour = new Field(4, 1);
            Field minute = new Field(5, 1);
            Field second = new Field(6, 1);
            
            // set fields Calendar object
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year.getInt(bytes));
            // Calendar months start at 0, so a month byte of 1 becomes JANUARY.
            calendar.set(Calendar.MONTH, month.getInt(bytes) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day.getInt(bytes));
            calendar.set(Calendar.HOUR_OF_DAY, hour.getInt(bytes));
            calendar.set(Calendar.MINUTE, minute.getInt(bytes));
            calendar.set(Calendar.SECOND, second.getInt(bytes));
            calendar.set(Calendar.MILLISECOND, 500);
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            return calendar.getTimeInMillis();
        }
        
        public float getFloatFromAscii(byte[] buffer) {
            byte[] bytes = getBytes(buffer);
            return DataHelper.asciiToFloat(bytes);
        }
        
        public String getStringFromAscii(byte[] buffer) {
            byte[] bytes = getBytes(buffer);
            return DataHelper.asciiToString(bytes);
        }
        
    }
    
}
