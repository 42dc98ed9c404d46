package standin.bluetooth;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.UUID;

/**
 * Part of the Bluetooth device stand-in ({@link Meter}): Robolectric's remote device, whose
 * insecure RFCOMM socket (Android's own, on Robolectric's socket shadow) is answered by the paired
 * stand-in at that address.
 */
@Implements(BluetoothDevice.class)
public class ShadowMeterDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Resetter
    public static void reset() {
        ShadowBluetoothDevice.reset();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = reflector(DeviceReflector.class, device).createInsecureRfcommSocketToServiceRecord(uuid);
        Meter.socketCreated(device, socket);
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
    }
}
