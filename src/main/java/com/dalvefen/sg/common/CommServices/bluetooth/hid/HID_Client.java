package com.dalvefen.sg.common.CommServices.bluetooth.hid;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvefen.sg.common.CommServices.bluetooth.BluetoothClient;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Client class to handle connections to HID servers and send events from a
 * specific instance of {@link HID_Device} to a connected Bluetooth host.
 * 
 * <p>
 * A single {@link HID_Device} instance is associated with a paired instance of
 * this class, and sends events received from HIDDevice to the host.
 * 
 */
@Deprecated
public class HID_Client extends BluetoothClient implements HID_Event_Listener {

	private static final String TAG = "HID_Client";

	private static final String SERVICE_NAME = "HID";
	private final HID_Device hidDevice;

	/**
	 * Creates a connections handler using the default HID UUID and the
	 * default service name.
	 * 
	 * <p>
	 * Default service name is "HID".
	 * 
	 * @param ctx
	 *            the Android context to use when setting up this object.
	 * @param hid_dev
	 *            a hid device, whose events are sent to the host; must not be
	 *            null.
	 */
	public HID_Client(Context ctx, HID_Device hid_dev) {
		super(ctx, null, HID.HID_UUID, SERVICE_NAME, false);

		if (hid_dev == null) {
			throw new IllegalArgumentException("HID device can not be null.");
		}
		hidDevice = hid_dev;

		// A device holds one listener, so a second client built on the same device takes over its
		// events from this one.
		hidDevice.setEventListener(this);

	}

	/**
	 * serviceUuid takes the place that HID.HID_UUID fills in the other constructor. The same null
	 * rule and listener hookup apply.
	 */
	public HID_Client(Context ctx, Handler handler, String serviceUuid, String serviceName, HID_Device hid_dev) {
		super(ctx, handler, serviceUuid, serviceName, false);
		if (hid_dev == null) {
			throw new IllegalArgumentException("HID device can not be null.");
		} else {
			hidDevice = hid_dev;
			hidDevice.setEventListener(this);
		}
	}

	@Override
	protected void onConnected(final InputStream in, final OutputStream out) {
		super.onConnected(in, out);
		// The device receives broadcasts only while connected, and only those sent through
		// LocalBroadcastManager in this process.
		LocalBroadcastManager mgr = LocalBroadcastManager
				.getInstance(getContext());
		mgr.registerReceiver(hidDevice, hidDevice.getBroadcastFilter());

	}

	@Override
	public void onDisconnected() {
		super.onDisconnected();
		LocalBroadcastManager mgr = LocalBroadcastManager
				.getInstance(getContext());
		// Pairs with the registration in onConnected; after this, no broadcasts reach the device.
		mgr.unregisterReceiver(hidDevice);
	}

	/**
	 * Implement HID_Event_Listener so this client can subscribe to
	 * HID_Device.sendEvent(byte[]).
	 */
	@Override
	public void onEvent(byte[] hidevent) {
		// Packets produced while not connected are dropped, not queued.
		if (isConnected()) {
			this.write(hidevent, hidevent.length);
		}
	}

}
