/*
 * Reads blood-pressure readings from a message that AndParser has already split. parseHeader keeps
 * the shared header handling, and parseBody decodes the body only when the header's device type is
 * one of the three listed values. Results are kept in fields that the getters, isValid and
 * toGenericMeasurement read, so they mean something only after parse has run.
 */
package com.ralrador.android.bluetoothsdk.parsers;

import com.ralrador.android.bluetoothsdk.Device;
import com.ralrador.android.bluetoothsdk.helpers.DataHelper;
import com.ralrador.android.bluetoothsdk.helpers.Measurement;

public class AndBloodPressureParser extends AndParser {

    private static final int BP_WITHOUT_ID = 0x2fe;
    private static final int BP_WITH_ID2 = 0x300;
    private static final int BP_WITH_ID16 = 0x301;
    
    private int mSystolic;
    private int mDiastolic;
    private int mPulse;
    private int mMap;

    private boolean mValid;
    private boolean mIrregularHeartBeat;

    private boolean isBPMeter() {
        return (getDeviceType() == BP_WITHOUT_ID) 
                || (getDeviceType() == BP_WITH_ID2)
                || (getDeviceType() == BP_WITH_ID16);
    }

    public int getSystolic() {
        return mSystolic;
    }

    public int getDiastolic() {
        return mDiastolic;
    }

    public int getPulse() {
        return mPulse;
    }

    public int getMap() {
        return mMap;
    }

    public boolean isIrregularHeartBeat() {
        return mIrregularHeartBeat;
    }

    @Override
    protected void parseHeader(byte[] header) {
        super.parseHeader(header);
    }

    @Override
    protected void parseBody(byte[] body) {
        // For any other device type nothing is written, so every field keeps whatever it held
        // before.
        if (isBPMeter()) {
            short[] decoded = DataHelper.decodePrintableHex(body);
            // A first value other than 0x80 or 0x8f clears mValid but leaves the reading fields
            // untouched.
            mValid = (decoded[0] == 0x80) || (decoded[0] == 0x8f);
            if (mValid) {
                mIrregularHeartBeat = (decoded[0] == 0x8f);
                mDiastolic = decoded[2];
                // decoded[1] is the gap above diastolic: decoded values 40 and 80 give diastolic
                // 80 and systolic 120.
                mSystolic = decoded[1] + mDiastolic;
                mPulse = decoded[3];
                mMap = decoded[4];
            }
        }
    }

    public Measurement toGenericMeasurement(Device d) {
        Measurement m = new Measurement(d);
        // Both capture times come from the same clock-corrected measurement time of AndParser.
        m.put("pressureCaptureTime", getMeasurementTime());
        m.put("pressureSystolic", getSystolic());
        m.put("pressureDiastolic", getDiastolic());
        m.put("heartRateCaptureTime", getMeasurementTime());
        m.put("heartRateValue", getPulse());
        m.put("pressureMAP", getMap());
        return m;
    }

    public boolean isValid() {
        return mValid;
    }

}
