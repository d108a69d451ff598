/*
 * Bridges an HID_Device to a CommService. The client registers its Handler for connection-state
 * messages and makes itself the device's event listener. A CONNECTED state registers the device as
 * a local broadcast receiver using the device's own filter, and DISCONNECTED unregisters it, so
 * input broadcasts reach the device only between those two states. Packets the device builds come
 * back through onEvent and are written to the service only while it reports a connection.
 */
package com.dalvefen.sg.common.CommServices.hid;

import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvefen.sg.common.CommServices.CommService;
import com.dalvefen.sg.common.Enums;

public class HID_Client implements HID_Event_Listener{

	private static final String TAG = HID_Client.class.getSimpleName();
	private final CommService commService;
	private final HID_Device hidDevice;

	public HID_Client(CommService<?> commService, HID_Device hidDevice) {
		if (hidDevice == null)
			throw new IllegalArgumentException("HID device can not be null.");
		this.commService = commService;
		// clientListener is already set at this point because field initializers run before the
		// constructor body.
		this.commService.registerCallbackHandler(clientListener);
		this.hidDevice = hidDevice;
		this.hidDevice.setEventListener(this);
	}
	
	

	private Handler clientListener = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (Enums.MessageType.parse(msg.what)) {
			case MESSAGE_STATE_CHANGE:
				if (msg.arg1 == Enums.CommunicationState.DISCONNECTED.getValue())
					onDisconnected();
				else if (msg.arg1 == Enums.CommunicationState.CONNECTING.getValue()) {
				} else if (msg.arg1 == Enums.CommunicationState.LISTENING.getValue()) {
				} else if (msg.arg1 == Enums.CommunicationState.CONNECTED.getValue()) {
					onConnected();
				}
				break;
			case MESSAGE_WRITE:
				break;
			case MESSAGE_READ:
				break;
			default:
				break;
			}
		}
	};

	protected void onConnected() {
		LocalBroadcastManager.getInstance(commService.getContext()).registerReceiver(this.hidDevice, this.hidDevice.getBroadcastFilter());
	}

	public void onDisconnected() {
		LocalBroadcastManager.getInstance(commService.getContext()).unregisterReceiver(this.hidDevice);
	}

	@Override
	public void onEvent(byte[] packet) {
		if (commService.isConnected())
			commService.write(packet, packet.length);
	}

}
