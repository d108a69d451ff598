/*
 * Exposes a TCP server on a fixed port through the Communication interface, and ObexServer is
 * layered on top of it for file exchange. The constructor builds the server, hands it to
 * ObexServer and turns it off, so nothing listens until start(). start() turns the server on and
 * registers a Wi-Fi receiver, which then turns the server on or off as Wi-Fi changes. Server
 * events arrive on serverHandler: reads go to onReceivedMessage, and device-name events replace
 * the peer address. That address is saved to shared preferences and reloaded by the constructor,
 * so getDeviceAddress() and reconnect() can use the last peer after a restart.
 */
package com.dalvefen.sg.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.dalvefen.sg.common.CommServices.obex.ObexServer;
import com.dalvefen.sg.common.CommServices.tcp.TcpServer;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.IOException;
import java.io.Serializable;

public class TcpFileTransfer extends Communication {

	public static final int PORT_NUM = 1961;

	private final TcpServer fileServer;
	private final ObexServer obexServer;

	private String deviceAddress = "";
	private static final String NAME_FILE_TRANSFER = "FileTransfer";

	private final WifiReceiver wifiStateListener = new WifiReceiver();

	private String TAG = "OBEX_TCP_SDK_FILE";

	/**
	 * The TAG suffix is added only after the server is built, so the first log line uses the bare
	 * tag.
	 */
	public TcpFileTransfer(final Context context, final ResourceProvider provider) throws IOException {
		super(context);
		broadcastEvents = false;

		final String uuid = "c1d25690-82d1-11e3-baa7-0800200c9a66";
		Logger.d(TAG, "creating tcp server");
		fileServer=new TcpServer(context, serverHandler, uuid, "OPP_Server", PORT_NUM, false);

		obexServer = new ObexServer(fileServer, provider);

		fileServer.turnOff();

		TAG += NAME_FILE_TRANSFER;
		deviceAddress = getCachedAddress();
	}

	@Override
	public String getDeviceAddress() {
		// Uses the live connection's address first, then the remembered address if it is not
		// blank, else null; for example, when not connected and deviceAddress is "  ", the result
		// is null.
		return fileServer.isConnected() ? fileServer.getAddress() : hasAddress() ? deviceAddress : null;
	}

	@Override
	public boolean isActive() {
		return fileServer.isConnected();
	}

	@Override
	public void start() {
		Logger.d(TAG, "turning on tcp server");

		fileServer.turnOn();

		wifiStateListener.registerReceiver(ctx);
	}

	@Override
	public void stop() {
		Logger.d(TAG, "stopping tcp server");

		// The disconnect comes first, so the state passes through CLOSING before the server is
		// turned off.
		if (fileServer.isConnected())
			disconnectDevice();

		fileServer.turnOff();

		// Does nothing if start() never registered the receiver.
		wifiStateListener.unregisterReceiver(ctx);
	}

	@Override
	public void disconnectDevice() {
		changeState(Enums.CommunicationState.CLOSING);
		fileServer.stop();
	}

	@Override
	public void connectDevice(final String address) {
		deviceAddress = address;
		// The address is saved before connecting, so reconnect() can still use it if this attempt
		// fails.
		cacheLastAddress();
		fileServer.connect(address);
	}

	@Override
	public boolean sendMessage(String str) {
		return false;
	}

	public boolean sendRawObjectData(Serializable[] data, String destinationFileName)
	{
		return false;
	}

	@Override
	public boolean sendFileData(byte[] fileBytes, String destinationFileName, boolean overwrite, String fileType_OptionsJSON)
	{
		return false;
	}

	@Override
	public boolean sendFile(String fileName, String destinationFileName, boolean overwrite, String fileType_OptionsJSON) {
		return false;
	}

	@Override
	public boolean reconnect(boolean forceNoActiveCheck)
	{
		// Returns true only when there is no usable address; false means a connect was started or
		// one already exists. If the state is CONNECTED and forceNoActiveCheck is false, it
		// returns false at once; if forceNoActiveCheck is true, it disconnects and then connects
		// again.
		boolean cannotConnect = !hasAddress();

		if (!cannotConnect) {
			if (mState == Enums.CommunicationState.CONNECTED) {
				if (forceNoActiveCheck)
					disconnectDevice();
				else
					return cannotConnect;//already connected >> success
			}
			connectDevice(deviceAddress);
		}

		return cannotConnect;
	}

	private void cacheLastAddress() {
		SharedPreferences mPreferences = ctx.getSharedPreferences("BluetoothCache", Context.MODE_PRIVATE);
		// A null address is saved as an empty string, which hasAddress() treats as no address.
		mPreferences.edit().putString("savedAddress", deviceAddress != null ? deviceAddress : "").apply();
	}

	private String getCachedAddress() {
		SharedPreferences mPreferences = ctx.getSharedPreferences("BluetoothCache", Context.MODE_PRIVATE);
		// Gives an empty string when nothing was saved, which hasAddress() rejects.
		return mPreferences.getString("savedAddress", "");
	}

	private boolean hasAddress() {
		return deviceAddress != null && !deviceAddress.trim().equals("");
	}

	private final Handler serverHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// Message types with no case here are ignored.
			switch (Enums.MessageType.parse(msg.what)) {

				case MESSAGE_READ:
					if(obexServer.DEBUG)
						Logger.d(TAG, "SERVER message read + " + msg.obj);

					// msg.obj is cast to String, so the server must post MESSAGE_READ payloads as
					// strings.
					onReceivedMessage(fileServer.getAddress(), (String)msg.obj, msg.getData());
					break;

				case MESSAGE_UNABLE_TO_CONNECT:
					if(obexServer.DEBUG)
						Logger.d(TAG, "Unable to connect");
					break;

				case MESSAGE_CONNECTION_LOST:
					if(obexServer.DEBUG)
						Logger.d(TAG, "connection lost");
					break;

				case MESSAGE_DEVICE_NAME:
					if(obexServer.DEBUG)
						Logger.d(TAG, "Message device name + " + msg.obj);

					// If the bundle lacks the key this sets null, and cacheLastAddress() then
					// saves an empty string.
					deviceAddress = msg.getData().getString("device_address");
					cacheLastAddress();
					break;
			}
		}
	};

	public class WifiReceiver extends BroadcastReceiver {
		/**
		 * Tracks registration so repeated start() or stop() calls never register twice or
		 * unregister a receiver Android does not hold.
		 */
		boolean registered = false;

		public IntentFilter getFilter() {
			return new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		}

		public void registerReceiver(Context ctx) {
			if (!registered) {
				ctx.registerReceiver(this, getFilter());
				registered = true;
			}
		}

		public void unregisterReceiver(Context ctx) {
			if (registered) {
				ctx.unregisterReceiver(this);
				registered = false;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				// A missing extra reads as 0 and falls to the default branch, which turns the
				// server off.
				switch(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
					// ENABLING is ignored so the server waits for ENABLED; every other state turns
					// it off.
					case WifiManager.WIFI_STATE_ENABLING:
						break;
					case WifiManager.WIFI_STATE_ENABLED:
						fileServer.turnOn();
						break;
					default:
						fileServer.turnOff();
						break;
				}
			}
		}
	}
}
