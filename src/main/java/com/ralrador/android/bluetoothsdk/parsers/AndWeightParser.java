/*
 * Decodes weight-scale messages. For the three listed device types, the body holds an ASCII weight
 * at bytes 4 to 9 and a two-byte ASCII unit at bytes 10 to 11, which parseBody stores for the
 * getters and toGenericMeasurement. isValid depends only on the device type read from the header.
 */
package com.ralrador.android.bluetoothsdk.parsers;

import com.ralrador.android.bluetoothsdk.Device;
import com.ralrador.android.bluetoothsdk.helpers.Measurement;

public class AndWeightParser extends AndParser {

    private static final int WS_WITHOUT_ID = 0x141;
    private static final int WS_WITH_ID2 = 0x142;
    private static final int WS_WITH_ID16 = 0x143;
    
    private static final Field WEIGHT = new Field(4, 6);
    private static final Field UNIT = new Field(10, 2);
    
    private float mWeight;
    private String mUnit;

    private boolean isWeightScale() {
        return (getDeviceType() == WS_WITHOUT_ID) 
                || (getDeviceType() == WS_WITH_ID2)
                || (getDeviceType() == WS_WITH_ID16);
    }

    public float getWeight() {
        return mWeight;
    }

    public String getUnit() {
        return mUnit;
    }

    @Override
    protected void parseHeader(byte[] header) {
        super.parseHeader(header);
    }

    @Override
    protected void parseBody(byte[] body) {
        // Other device types leave weight and unit at their previous values.
        if (isWeightScale()) {
            // round the weight to one decimal place
            mWeight = Math.round((WEIGHT.getFloatFromAscii(body)) * 10f) / 10f; 
            mUnit = UNIT.getStringFromAscii(body);
        }
    }
    
    public Measurement toGenericMeasurement(Device d) {
        Measurement m = new Measurement(d);
        m.put("weightCaptureTime", getMeasurementTime());
        // through its text, so that 72.3f reaches the JSON as 72.3, not as 72.30000305175781
        m.put("weightValue", Double.parseDouble(Float.toString(getWeight())));
        m.put("weightUnit", getUnit());
        return m;
    }
    
    public boolean isValid() {
        // weight scale is valid by definition
        return isWeightScale();
    }

}
