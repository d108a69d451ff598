/*
 * Keeps one remote device connected over the Bluetooth A2DP profile through the adapter's A2DP
 * profile proxy. start() registers the bond receiver if needed and requests the proxy, which
 * arrives asynchronously; a connect attempted before the proxy exists sets a pending flag that
 * onServiceConnected replays. Connecting and disconnecting go through the proxy's connect and
 * disconnect methods, looked up by reflection. When bonding with the remembered device completes,
 * the receiver reconnects it. stop() disconnects, releases the proxy and unregisters the receiver,
 * so start() can be called again afterwards.
 */
package com.dalvefen.sg.common;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

public class BluetoothA2dpService
{
    private final String TAG = "BluetoothA2dp";
    
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice;
    
    /**
     * Set when a connect is attempted before the proxy is available; cleared after a connect call
     * returns or after a disconnect.
     */
    private boolean mConnectRequesting;
    private boolean mConnected;
    /**
     * Null until onServiceConnected delivers the proxy, and null again after onServiceDisconnected
     * or stop().
     */
    private BluetoothA2dp mBluetoothA2dp;
    private BroadcastReceiver mBondReceiver;
    /**
     * Lets start() and stop() avoid registering the receiver twice or unregistering it when it is
     * not registered, which Android rejects with an IllegalArgumentException.
     */
    private boolean mBondReceiverRegistered;

    public BluetoothA2dpService(Context context)
    {
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mConnectRequesting = false;
        mConnected = false;
        
        IntentFilter btFilter = new IntentFilter();
        btFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        
        // Once bonding completes for the remembered target device, it is reconnected.
        mBondReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // With ERROR as the default, an intent lacking the state extra never matches
                // BOND_BONDED.
                int currentState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);   
                if( currentState == BluetoothDevice.BOND_BONDED
                        && mBluetoothDevice != null
                        && mBluetoothDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)))
                {
                    reconnect(true);
                }
            }
        };
        // Registering here means start() only re-registers after a stop().
        context.registerReceiver(mBondReceiver, btFilter);
        mBondReceiverRegistered = true;
    }

    public void start()
    {
        if (!mBondReceiverRegistered)
        {
            IntentFilter btFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mContext.registerReceiver(mBondReceiver, btFilter);
            mBondReceiverRegistered = true;
        }

        // The call returns at once; its result only says whether the proxy request was accepted,
        // and the proxy itself comes later through onServiceConnected.
        boolean isa2dp = mBluetoothAdapter.getProfileProxy(mContext,
                                                            new BluetoothProfile.ServiceListener() {

            public void onServiceDisconnected(int profile)
            {
               if(profile == BluetoothProfile.A2DP)
               {
                   mBluetoothA2dp = null;
               }
            }

            public void onServiceConnected(int profile, BluetoothProfile proxy)
            {
                if(profile == BluetoothProfile.A2DP)
                {
                    mBluetoothA2dp = (BluetoothA2dp)proxy;

                    // Replays a connect that was refused earlier because the proxy was not ready,
                    // using the remembered device.
                    if(mConnectRequesting)
                    {
                        connectDeviceInternal(mBluetoothDevice);
                    }
                    
                }
            }
            
        }, BluetoothProfile.A2DP);
        Log.d(TAG, "get a2dp proxy profile result: "+isa2dp);
    }

    public void stop()
    {
        if(mConnected)
        {
            disconnectDevice();
        }
        
        if(mBluetoothA2dp != null)
        {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
            mBluetoothA2dp = null;
        }

        if (mBondReceiverRegistered)
        {
            mContext.unregisterReceiver(mBondReceiver);
            mBondReceiverRegistered = false;
        }
    }
    
    /**
     * Returns true without doing anything when already connected, even if addr names another
     * device; an invalid address makes getRemoteDevice throw.
     */
    public boolean connectDevice(String addr)
    {
        if (mConnected)
        {
            return true;
        }

        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(addr);
        return connectDeviceInternal(mBluetoothDevice);
    }
    
    /**
     * Disconnects first so the already-connected guard in connectDeviceInternal does not reject
     * the attempt; with no remembered device the result is false.
     */
    public boolean reconnect(boolean cached)
    {
        if (mConnected)
        {
            disconnectDevice();
        }

        return connectDeviceInternal(mBluetoothDevice);
    }

    public void disconnectDevice()
    {
        // Without a proxy only the local flags can be reset, which also cancels any pending
        // connect.
        if (mBluetoothA2dp == null)
        {
            mConnectRequesting = false;
            mConnected = false;
            return;
        }

        try
        {
            // Connecting and disconnecting links are included so that partial connections are
            // dropped too.
            List<BluetoothDevice> devList = 
                            mBluetoothA2dp.getDevicesMatchingConnectionStates(
                            new int [] {BluetoothA2dp.STATE_CONNECTED,
                                           BluetoothA2dp.STATE_CONNECTING,
                                           BluetoothA2dp.STATE_DISCONNECTING});
            
            for(BluetoothDevice dev: devList)
            {
                // If the lookup or the call throws, the catch below leaves both flags unchanged.
                Method m = mBluetoothA2dp.getClass().getMethod("disconnect", BluetoothDevice.class);
                Boolean result = (Boolean)m.invoke(mBluetoothA2dp, dev);
                Log.d(TAG, "a2dp disconnect result: "+result.booleanValue());
            }
            
            mConnectRequesting = false;
            mConnected = false;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private boolean connectDeviceInternal(BluetoothDevice device)
    {
        if (mConnected)
        {
            Log.e(TAG, "connectDevice but already connected..."+device);
            return false;
        }

        if (device == null)
        {
            Log.e(TAG, "connectDevice but device is null...");
            return false;
        }

        if (mBluetoothA2dp == null)
        {
            Log.e(TAG, "connectDevice but mBluetoothA2dp is not ready yet...");
            // The false result does not drop the request: onServiceConnected retries it once the
            // proxy arrives.
            mConnectRequesting = true;
            return false;
        }

        try
        {
            /*
             * First disconnect all other connected a2dp devices.
             */
            disconnectDevice();
            
            Log.d(TAG, "a2dp connect start...");
            Method m = mBluetoothA2dp.getClass().getMethod("connect", BluetoothDevice.class);
            Boolean result = (Boolean)m.invoke(mBluetoothA2dp, device);
            // mConnected follows the Boolean result of the call.
            Log.d(TAG, "a2dp connect result: "+result.booleanValue());

            mConnectRequesting = false;
            // A false result leaves the service disconnected, and because the pending flag was
            // just cleared, no retry follows.
            mConnected = result.booleanValue();

            return mConnected;

        }
        catch (Exception e)
        {
            // On failure the method returns false; the flags keep whatever state the preceding
            // disconnect left them in.
            e.printStackTrace();
        }

        return false;
    }
}
