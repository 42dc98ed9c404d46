package standin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

/**
 * Part of the Bluetooth device stand-in ({@link Meter}): Robolectric's adapter, which also lets a
 * paired A&D device connect to the RFCOMM server that the phone opens.
 */
@Implements(BluetoothAdapter.class)
public class ShadowMeterAdapter extends ShadowBluetoothAdapter {
    @Resetter
    public static void reset() {
        ShadowBluetoothAdapter.reset();
    }

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
        BluetoothServerSocket server = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        Meter.serverOpened(server, name, uuid);
        return server;
    }
}
