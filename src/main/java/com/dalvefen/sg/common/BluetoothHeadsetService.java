/*
 * Connects one remote device through the Bluetooth headset profile, whose connect and disconnect
 * calls are reached by reflection. The profile proxy arrives asynchronously after start, so a
 * connect requested earlier is parked in mConnectRequesting and carried out in onServiceConnected.
 * A bond-state receiver, registered in the constructor and registered again by start after a stop,
 * reconnects when the tracked device finishes bonding. mConnected follows only the boolean
 * returned by the reflected connect call.
 */
package com.dalvefen.sg.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

public class BluetoothHeadsetService
{
	private final String TAG = "BluetoothHeadset";
	
	private Context mContext = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothHeadset mBluetoothHeadset = null;
	private BluetoothDevice mBluetoothDevice = null;
	/**
	 * Set when a connect was asked for before the proxy existed; cleared once a connect or
	 * disconnect runs.
	 */
	private boolean mConnectRequesting = false;
	private boolean mConnected = false;
	private BroadcastReceiver mBondReceiver = null;
	private boolean mReceiverRegistered = false;
	
	public BluetoothHeadsetService(Context context)
	{
		mContext = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		mConnectRequesting = false;
		mConnected = false;
		IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mBondReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				// Only a completed bond of the device last given to connectDevice triggers a
				// reconnect; other devices and other bond states are ignored.
				if (bondState == BluetoothDevice.BOND_BONDED && mBluetoothDevice != null && mBluetoothDevice.equals(device))
				{
					reconnect(true);
				}
			}};
        context.registerReceiver(mBondReceiver, filter);
        // Because registration already happens here, the first start skips it; start registers
        // again only after stop has cleared this flag.
        mReceiverRegistered = true;
	}
	
	public void start()
	{
		if (!mReceiverRegistered)
		{
			mContext.registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
			mReceiverRegistered = true;
		}
		// getProfileProxy returns at once. The proxy arrives later through onServiceConnected, and
		// the boolean only says whether the request was accepted.
		boolean retval = mBluetoothAdapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener(){
		      public void onServiceConnected(int profile, BluetoothProfile proxy) {
		         if (profile == BluetoothProfile.HEADSET) {
		        	mBluetoothHeadset = (BluetoothHeadset) proxy;
		        	// Completes a connect that connectDeviceInternal put off because the proxy was
		        	// still null.
		        	if (mConnectRequesting)
		        	{
		        		connectDeviceInternal(mBluetoothDevice);
		        	}
		         }
		      }
		      public void onServiceDisconnected(int profile) {
		         if (profile == BluetoothProfile.HEADSET) {
		        	 mBluetoothHeadset = null;
		         }
		      }
		    }, BluetoothProfile.HEADSET);
		Log.d(TAG, "get headset proxy profile result: "+retval);
	}
	
	public void stop()
	{
		// Teardown order: drop the link, close the proxy, then unregister the receiver.
		if (mConnected)
		{
			disconnectDevice();
		}
		if (mBluetoothHeadset != null)
		{
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
			mBluetoothHeadset = null;
		}
		if (mReceiverRegistered)
		{
			mContext.unregisterReceiver(mBondReceiver);
			mReceiverRegistered = false;
		}
	}
	
	public boolean connectDevice(String deviceAddress)
	{
		if (mConnected)
		{
			return true;
		}
		
		// Stored so that the bond receiver and reconnect can reuse it.
		mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);
		return connectDeviceInternal(mBluetoothDevice);
	}
	
	public boolean reconnect(boolean force)
	{
		if (mConnected)
		{
			disconnectDevice();
		}
		// mBluetoothDevice is null until connectDevice has run; in that case connectDeviceInternal
		// logs and returns false.
		return connectDeviceInternal(mBluetoothDevice);
	}
	
	public void disconnectDevice()
	{
		try
		{
			// Every headset device in a connected, connecting or disconnecting state is
			// disconnected, not only mBluetoothDevice.
			List<BluetoothDevice> deviceList = mBluetoothHeadset.getDevicesMatchingConnectionStates(
					new int[] {BluetoothProfile.STATE_CONNECTED,BluetoothProfile.STATE_CONNECTING,BluetoothProfile.STATE_DISCONNECTING});
			for (BluetoothDevice device : deviceList)
			{
				// disconnect is hidden API, so it is called by reflection
				Method disconnectMethod = mBluetoothHeadset.getClass().getMethod("disconnect", BluetoothDevice.class);  
		
				Boolean retval = (Boolean) disconnectMethod.invoke(mBluetoothHeadset, device);
				
				Log.d(TAG, "headset disconnect result: "+retval);
			}

			mConnectRequesting = false;
			mConnected = false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// With no proxy, the call above throws NullPointerException and the link is treated as
			// down; other failures leave mConnected unchanged.
			if (mBluetoothHeadset == null)
			{
				mConnected = false;
			}
		}
	}
	
	private boolean connectDeviceInternal(BluetoothDevice device)
	{
		boolean success = false;
		
		if (mConnected)
		{
			Log.e(TAG, "connectDevice but already connected..." + device);
		}
		else if (device == null)
		{
			Log.e(TAG, "connectDevice but device is null...");
		}
		else if (mBluetoothHeadset == null)
		{
			Log.e(TAG, "connectDevice but mBluetoothHeadset is not ready yet...");
			mConnectRequesting = true;
		}
		else
		{
			try
			{
	        	// Any existing headset links are dropped before connecting, which also clears
	        	// mConnected.
	        	disconnectDevice();
	        	
	        	Log.d(TAG, "headset connect start...");
	        	
				Method connectMethod = mBluetoothHeadset.getClass().getMethod("connect", BluetoothDevice.class);  
		
				Boolean retval = (Boolean) connectMethod.invoke(mBluetoothHeadset, device);  
				
				Log.d(TAG, "headset connect result: "+retval);
				
				mConnectRequesting = false;
				// A null or false result from the reflected call leaves mConnected false.
				mConnected = Boolean.TRUE.equals(retval);
				
				success = mConnected;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return success;
	}
}
