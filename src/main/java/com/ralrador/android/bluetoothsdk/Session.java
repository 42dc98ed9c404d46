/*
 * Wraps the default Bluetooth adapter for the app: it checks availability, lists bonded devices,
 * and runs discovery and pairing through broadcast receivers registered on the application
 * context. It also holds one active connection. Discovery and pairing report through listener
 * callbacks. Each registers its receiver before starting the adapter operation and unregisters it
 * when the operation fails to start or reaches a final state. connectToDevice must come before
 * send, startReading or stopReading, which throw while no connection is held. The force-HDP flag
 * is read only when a connection is created, so it has to be set before connectToDevice.
 */
package com.ralrador.android.bluetoothsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.ralrador.android.bluetoothsdk.connections.Connection;
import com.ralrador.android.bluetoothsdk.connections.ConnectionFactory;
import com.ralrador.android.bluetoothsdk.helpers.BluetoothHelper;
import com.ralrador.android.bluetoothsdk.listeners.ConnectionListener;
import com.ralrador.android.bluetoothsdk.listeners.DataListener;
import com.ralrador.android.bluetoothsdk.listeners.DiscoveryListener;
import com.ralrador.android.bluetoothsdk.listeners.PairingListener;
import com.ralrador.android.bluetoothsdk.wrappers.ServiceDescriptor;

import java.util.Set;

public class Session
{
    private static final String TAG = "Session";
    private Context mAppContext;
    private Connection mConnection;
    
    /**
     * Passed to ConnectionFactory on each connect; changing it later does not affect a connection
     * that is already open.
     */
    private boolean mForceHdp = false;
    
    public Session(Context context)
    {
        // Keeps the application context rather than the caller's, so receivers registered here are
        // not tied to a short-lived component such as an activity.
        mAppContext = context.getApplicationContext();
    }
    
    public boolean isAvailable()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The default adapter is null on hardware without Bluetooth support, which is the only
        // case reported as unavailable.
        return adapter != null;
    }
    
    public boolean isEnabled()
    {
        boolean isBluetoothAvailable = isAvailable();
        
        if (isBluetoothAvailable)
        {
            return BluetoothAdapter.getDefaultAdapter().isEnabled();
        }
        
        return false;
    }
    
    public Device[] listPairedDevices()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        
        // Stays null, not an empty array, when the adapter is missing or switched off; an enabled
        // adapter with no bonds yields an empty array.
        Device[] paired = null;
        if (adapter != null && adapter.isEnabled())
        {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            paired = new Device[bonded.size()];
            int index = 0;
            for (BluetoothDevice device : bonded)
            {
                Device obj = new Device(mAppContext, device);
                paired[index++] = obj;
            }
        }
        
        return paired;
    }
    
    public void startDeviceDiscovery(final DiscoveryListener listener)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        
        if (adapter != null && adapter.isEnabled())
        {
            // Stops any discovery already running so that the new receiver follows a fresh start;
            // a finished broadcast caused by this cancel is ignored through mStarted.
            adapter.cancelDiscovery();
            
            BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
            {
                // Per-receiver flag: a finished broadcast that arrives before this receiver has
                // seen a started one does not end the session early.
                private boolean mStarted = false;
                
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    
                    if (BluetoothDevice.ACTION_FOUND.equals(action))
                    {
                        BluetoothDevice bdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        Device device = new Device(mAppContext, bdevice);
                        // Every device reported by discovery is marked in range, since it was just
                        // seen by the scan.
                        device.setInRange(true);
                        if (listener != null)
                        {
                            listener.onDeviceFound(device);
                        }
                    }
                    else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
                    {
                        mStarted = true;
                        if (listener != null)
                        {
                            listener.onDiscoveryStarted();
                        }
                    }
                    else if (mStarted && BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                    {
                        try
                        {
                            // Removing the receiver here ends the discovery session; a failure is
                            // only logged, so the listener still gets onDiscoveryFinished.
                            mAppContext.unregisterReceiver(this);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Failed to unregister receiver", e);
                        }
                        
                        if (listener != null)
                        {
                            listener.onDiscoveryFinished();
                        }
                    }
                }
            };
            
            IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Registered before startDiscovery so the started broadcast cannot be missed.
            mAppContext.registerReceiver(discoveryReceiver, discoveryFilter);
            
            // If the adapter refuses to start, the receiver is removed and the listener gets no
            // callback at all.
            if (!adapter.startDiscovery())
            {
                mAppContext.unregisterReceiver(discoveryReceiver);
            }
        }
    }
    
    public ServiceDescriptor[] getServices(Device device)
    {
        // Each UUID becomes one descriptor. Its description is the label at the same index as the
        // first equal key and stays unset when no key matches. For example, if services[0] equals
        // serviceKeys[3], the description is serviceLabels[3], so both resource arrays must be
        // kept in the same order.
        String[] services = BluetoothHelper.getUuids(device);
        ServiceDescriptor descriptors[] = new ServiceDescriptor[services.length];
        String[] serviceKeys = mAppContext.getResources().getStringArray(R.array.bluetooth_service_key);
        String[] serviceLabels = mAppContext.getResources().getStringArray(R.array.bluetooth_service_label);
        
        for (int i = 0; i < services.length; i++)
        {
            ServiceDescriptor descriptor = new ServiceDescriptor();
            descriptor.setUuid(services[i]);
            
            for (int j = 0; j < serviceKeys.length; j++)
            {
                if (services[i].equals(serviceKeys[j]))
                {
                    descriptor.setDescription(serviceLabels[j]);
                    break;
                }
            }
            
            descriptors[i] = descriptor;
        }
        
        return descriptors;
    }
    
    public boolean createBond(final Device device, final PairingListener listener)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        
        boolean success = false;
        if (adapter != null && adapter.isEnabled())
        {
            adapter.cancelDiscovery();
            // Looks up the platform device object for the wrapper's address, which is what the
            // bond request needs.
            BluetoothDevice bdevice = adapter.getRemoteDevice(device.getAddress());
            
            BroadcastReceiver pairingReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    
                    BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The receiver gets bond changes for every device, so only broadcasts for the
                    // address being paired are handled.
                    if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) && changed != null
                            && device.getAddress().equals(changed.getAddress()))
                    {
                        // The default 0 is none of the bond-state constants, so a missing extra,
                        // like the intermediate bonding state, leaves the receiver registered.
                        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                        
                        if (bondState == BluetoothDevice.BOND_BONDED)
                        {
                            // Unregisters before calling back, so each pairing attempt reports at
                            // most one final state; the listener is called without a null check,
                            // so callers must pass one.
                            mAppContext.unregisterReceiver(this);
                            device.setPaired(true);
                            listener.onPairingSuccess(device);
                        }
                        else if (bondState == BluetoothDevice.BOND_NONE)
                        {
                            mAppContext.unregisterReceiver(this);
                            listener.onPairingFailure(device);
                        }
                    }
                }
            };
            
            IntentFilter pairingFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mAppContext.registerReceiver(pairingReceiver, pairingFilter);
            
            // False means the bond request was not started: the receiver is removed and the
            // listener is never called.
            success = BluetoothHelper.createBond(bdevice);
            if (!success)
            {
                mAppContext.unregisterReceiver(pairingReceiver);
            }
        }
        
        // Also false when the adapter is missing or switched off.
        return success;
    }
    
    public void connectToDevice(final Device device, final ConnectionListener listener)
    {
        connectToDevice(device, null, listener);
    }
    
    public void connectToDevice(final Device device, final String serviceUuid, final ConnectionListener listener)
    {
        // Only one connection is kept; the previous one is closed with a false flag, unlike
        // disconnectFromDevice, which passes true.
        if (mConnection != null)
        {
            mConnection.disconnect(false);
            mConnection = null;
        }
        // serviceUuid is null when the two-argument overload is used, and mForceHdp is read at
        // this point.
        mConnection = ConnectionFactory.createConnection(mAppContext, device, serviceUuid, mForceHdp);
        mConnection.connect(device, listener);
    }
    
    public void send(byte[] data) throws Exception
    {
        if (mConnection == null)
        {
            // Thrown when connectToDevice was never called, or after disconnectFromDevice or
            // release cleared the connection.
            throw new Exception("Not connected");
        }
        
        mConnection.send(data);
    }
    
    public void startReading(DataListener listener) throws Exception
    {
        if (mConnection == null)
        {
            throw new Exception("Not connected");
        }
        
        mConnection.startReading(listener);
    }
    
    public void stopReading() throws Exception
    {
        if (mConnection == null)
        {
            throw new Exception("Not connected");
        }
        
        mConnection.stopReading();
    }
    
    public void disconnectFromDevice()
    {
        if (mConnection != null)
        {
            mConnection.disconnect(true);
            mConnection = null;
        }
    }
    
    public void release()
    {
        // Only the connection is closed; receivers from a pending discovery or pairing stay
        // registered until their own final broadcast arrives.
        disconnectFromDevice();
    }
    
    public boolean isForceHdp()
    {
        return mForceHdp;
    }
    
    public void setForceHdp(boolean forceHdp)
    {
        this.mForceHdp = forceHdp;
    }
}
