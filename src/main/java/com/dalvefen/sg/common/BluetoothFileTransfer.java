/*
 * Moves files and serialized objects between two Bluetooth devices over OBEX: it runs a server
 * that answers requests, and, when isClient is set, a client that pushes and pulls. Outgoing puts
 * and gets are queued in the OBEX put and get helpers. resetClient then opens or stops the
 * matching Bluetooth client link to the last known device address, which is kept in shared
 * preferences. Connection and OBEX events arrive as Handler messages that are folded into one
 * communication state with a single retry. Transfer events become synthetic MESSAGE_READ messages
 * that end in onReceivedMessage, and a 5-second watchdog reruns resetClient.
 */
package com.dalvefen.sg.common;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvefen.sg.common.CommServices.bluetooth.BluetoothClient;
import com.dalvefen.sg.common.CommServices.bluetooth.BluetoothServer;
import com.dalvefen.sg.common.CommServices.obex.ObexGet;
import com.dalvefen.sg.common.CommServices.obex.ObexPut;
import com.dalvefen.sg.common.CommServices.obex.ObexServer;
import com.dalvefen.sg.common.Enums.CommunicationState;
import com.dalvefen.sg.common.Enums.MessageType;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

public class BluetoothFileTransfer extends Communication {

	/**
	 * Delay in milliseconds before the watchdog reruns resetClient, used both after a client
	 * begins and after a client finishes.
	 */
	private static final int WATCHDOG_TIMEOUT = 5000;

	private static final String UUID_FILE_TRANSFER = "49ccfbba-33d2-45a2-878c-c7a059a7a0a0";
	private static final String NAME_FILE_TRANSFER = "FileTransfer";

	/**
	 * Retries allowed after a failed client connection. Because the check is connectionAttempts++
	 * < 1, the first failure retries and the second gives up.
	 */
	private static final int MAX_ATTEMPTS = 1;

	private final BluetoothServer fileServer;
	private final BluetoothClient putClient;
	private final BluetoothClient getClient;
	private final ObexServer obexServer;
	private final ObexPut obexPut;
	private final ObexGet obexGet;
	private final boolean isClient;

	private BTListener btAdapterListener;
	private String deviceAddress = "";

	/**
	 * Counts failed connection tries since the last success or give-up; it is reset to 0 on
	 * CONNECTED, on a final DISCONNECTED and on connection loss.
	 */
	private int connectionAttempts = 0;
	/**
	 * While true, a DISCONNECTED report from a link is shown to listeners as CONNECTING, so a
	 * retry in progress does not look like a final disconnect.
	 */
	private boolean attemptingConnection = false;
	
	private String TAG = "OBEX_COMMON_SDK_FILE";
	
	/**
	 * Receives events from both Bluetooth clients. Passing this to sendTransferProgress and
	 * sendTransferResponse makes their synthetic MESSAGE_READ come back to this same handler,
	 * which forwards it to onReceivedMessage.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (MessageType.parse(msg.what)) {
			case MESSAGE_STATE_CHANGE:
				if (msg.arg1 == CommunicationState.DISCONNECTED.getValue()) {

					// A disconnect during a retry is reported as still connecting. Otherwise the
					// attempt counter is cleared and the disconnect is reported.
					if (attemptingConnection) {
						changeState(CommunicationState.CONNECTING);
					} else {
						connectionAttempts = 0;
						changeState(CommunicationState.DISCONNECTED);
					}

				} else if (msg.arg1 == CommunicationState.CONNECTING.getValue()) {
					attemptingConnection = true;
					changeState(CommunicationState.CONNECTING);
				} else if (msg.arg1 == CommunicationState.CONNECTED.getValue()) {
					attemptingConnection = false;
					connectionAttempts = 0;
					changeState(CommunicationState.CONNECTED);
				} else if (msg.arg1 == CommunicationState.LISTENING.getValue()) {
					// Listening for an incoming link counts as an attempt in progress, so a later
					// DISCONNECTED shows as CONNECTING.
					attemptingConnection = true;
					changeState(CommunicationState.LISTENING);
				}
				break;

			case MESSAGE_READ:
				Logger.d(TAG, "message read + " +msg.obj);
				// The sender address passed on is the server's address, whichever client produced
				// the message.
				onReceivedMessage(fileServer.getAddress(),
						(String) msg.obj, msg.getData());
				break;

			case MESSAGE_DEVICE_NAME:
				// The remote address reported by the link replaces the stored one and is persisted
				// at once, so reconnect and resetClient use it from then on.
				deviceAddress = msg.getData().getString("device_address");
				cacheLastAddress();
				break;

			case MESSAGE_UNABLE_TO_CONNECT:
				Logger.d(TAG,"CLIENT CONNECTION FAIL");
				// Example: on the first failure connectionAttempts is 0, 0 < 1 holds, the counter
				// becomes 1 and reconnect(false) retries. On the second failure 1 < 1 fails, so
				// the counter goes back to 0 and DISCONNECTED is reported.
				if (connectionAttempts++ < MAX_ATTEMPTS) {
					attemptingConnection = true;
					reconnect(false);
				} else {
					attemptingConnection = false;

					connectionAttempts = 0;
					changeState(CommunicationState.DISCONNECTED);
				}

				break;

			case MESSAGE_CONNECTION_LOST:
				Logger.d(TAG,"CLIENT CONNECTION LOST");
				// A lost link is reported as DISCONNECTED first, then a fresh retry cycle starts
				// with the counter cleared.
				changeState(CommunicationState.DISCONNECTED);
				attemptingConnection = true;
				connectionAttempts = 0;
				reconnect(false);
				break;
				
			case MESSAGE_CLIENT_OBEX_CLIENT_BEGIN:
				Logger.d("OBEX_SDK", "Client begins");
				// Arms the watchdog so that if no request starts within 5 seconds, resetClient
				// rechecks the queues and links.
				startTimer();
				break;
				
			case MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_START:
				Bundle extra = msg.getData();
				String name = extra != null && extra.containsKey("requestName") ? 
						msg.getData().getString("requestName") : "no name";
				Logger.d("OBEX_SDK", "Client request start: name = " + name);
				// A request has started, so the watchdog is dropped and listeners get a
				// zero-progress update.
				cancelTimer();
				sendTransferProgress(this, msg.getData(), 0);
				break;
				
			case MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_SUCCESS:
				Bundle success = msg.getData();
				name = success != null && success.containsKey("requestName") ? 
						msg.getData().getString("requestName") : "no name";
				Logger.d("OBEX_SDK", "Client request success: name = " + name);
				sendTransferResponse(this, msg.getData(), true);
				break;
				
			case MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_FAIL:
				Bundle fail = msg.getData();
				name = fail != null && fail.containsKey("requestName") ? 
						msg.getData().getString("requestName") : "no name";
				Logger.d("OBEX_SDK", "Client request fail: name = " + name);
				sendTransferResponse(this, msg.getData(), false);
				break;
				
			case MESSAGE_CLIENT_OBEX_CLIENT_DONE:
				Logger.d("OBEX_SDK", "Client done");
				
				// Reset the clients after a delay rather than right away
				removeCallbacks(putDisconnectRunnable);
				// Any earlier pending reset is removed before posting, so only one delayed
				// resetClient is ever queued from here.
				postDelayed(putDisconnectRunnable, WATCHDOG_TIMEOUT);
				break;
				
			case MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_ABORT:
				Bundle abort = msg.getData();
				name = abort != null && abort.containsKey("requestName") ? 
						msg.getData().getString("requestName") : "no name";
				Logger.d("OBEX_SDK", "Client request abort: name = " + name);
				sendTransferResponse(this, msg.getData(), false);
				break;
				
			case MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_PROGRESS:
				Bundle extraBundle = msg.getData();
				String message = "Client request progress: " +
						"name = " + (extraBundle != null && extraBundle.containsKey("requestName") ? 
								extraBundle.getString("requestName") : "no name") + "\n" +
						"progress = " + (extraBundle != null && extraBundle.containsKey("progress") ?
								extraBundle.getFloat("progress") : -1);
				Logger.d("OBEX_SDK", message);
				// A missing bundle or a missing progress key both give -1, which
				// sendTransferProgress keeps as -1.
				float progress;
				if (extraBundle != null) {
					progress = extraBundle.getFloat("progress", -1);
				} else {
					progress = -1;
				}
				sendTransferProgress(this, msg.getData(), progress);
				break;
				
			default:
				break;
			}
		};
	};

	// Server specific handler
	private Handler serverHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Handles events from the server link only. It forwards reads and address updates, and
			// reports zero progress when a GET request starts.
			switch (MessageType.parse(msg.what)) {
			case MESSAGE_SERVER_OBEX_GET_REQUEST_START:
				sendTransferProgress(this, msg.getData(), 0);
				break;
			case MESSAGE_READ:
				if (obexServer.DEBUG) {
					Logger.d(TAG,"SERVER message read + " +msg.obj);
				}
				onReceivedMessage(fileServer.getAddress(),
						(String) msg.obj, msg.getData());
				break;

			case MESSAGE_DEVICE_NAME:
				deviceAddress = msg.getData().getString("device_address");
				cacheLastAddress();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Constructor for the bluetooth file transfer component.
	 * @param callingContext - context used for the bluetooth components and preferences
	 * @param isClient - true if this component only acts as a client
	 * @param resourceProvider - provider handed to the OBEX server
	 */
	public BluetoothFileTransfer(Context callingContext, boolean isClient, ResourceProvider resourceProvider) {
		// All three Bluetooth components share one service UUID and name. The server reports to
		// serverHandler and both clients report to handler. The server is turned off here and only
		// turned on by start or by the adapter-on broadcast.
		super(callingContext);
		this.isClient = isClient;
		broadcastEvents = false;
		fileServer = new BluetoothServer(callingContext, serverHandler,
				"c1d25690-82d1-11e3-baa7-0800200c9a66", "OPP_Server",false);
		putClient = new BluetoothClient(callingContext, handler,
				"c1d25690-82d1-11e3-baa7-0800200c9a66", "OPP_Server",false);
		getClient = new BluetoothClient(callingContext, handler, 
				"c1d25690-82d1-11e3-baa7-0800200c9a66", "OPP_Server", false);
		obexServer = new ObexServer(fileServer, resourceProvider);
		obexPut = new ObexPut(putClient);
		obexGet = new ObexGet(getClient);
		fileServer.turnOff();
		TAG += NAME_FILE_TRANSFER;
		// Starts from the address saved by an earlier run, or from "" when none was saved, in
		// which case hasAddress is false.
		deviceAddress = getCachedAddress();
	}

	@Override
	public String getDeviceAddress() {
		String retAddress;
		// Priority order: the connected server, then the put client, then the get client, then the
		// stored address. The result is null only when nothing is connected and no non-blank
		// address is stored.
		if (fileServer.isConnected())
			retAddress = fileServer.getAddress();
		else if (putClient.isConnected()) {
			retAddress = putClient.getAddress();
		} else if (getClient.isConnected()) {
			retAddress = getClient.getAddress();
		} else if (hasAddress()) {
			retAddress = deviceAddress;
		} else {
			retAddress = null;
		}

		return retAddress;
	}

	@Override
	public boolean isActive() {
		// Non-short-circuit OR, so all three links are queried every time.
		return fileServer.isConnected() | putClient.isConnected() | getClient.isConnected();
	}

	@Override
	public void start() {
		// Only a non-client with Bluetooth enabled listens. Otherwise BTListener turns the server
		// on later when the adapter switches on.
		if (!isClient && fileServer.getAdapter().isEnabled()) { 
			fileServer.turnOn();
		}
		// The null check keeps the receiver from being registered twice when start is called
		// again.
		if (btAdapterListener == null) {
			btAdapterListener = new BTListener();
			ctx.registerReceiver(btAdapterListener, new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED));
		}
	}

	@Override
	public void stop() {
		// Unregisters only if start registered a receiver, so calling stop without start does not
		// hit an unregistered-receiver error.
		if (btAdapterListener != null) {
			ctx.unregisterReceiver(btAdapterListener);
			btAdapterListener = null;
		}
		if (fileServer.isConnected() || putClient.isConnected() || getClient.isConnected())
			disconnectDevice();
		fileServer.turnOff();
		
		// stop all files
		obexPut.cancelAllPending();
	}

	@Override
	public void disconnectDevice() {
		// Cleared first so the DISCONNECTED reports that follow from stopping the links are not
		// turned into CONNECTING.
		attemptingConnection = false;
		changeState(CommunicationState.CLOSING);
		fileServer.stop();
		putClient.stop();
		getClient.stop();
	}

	@Override
	public void connectDevice(String address) {
		// The address is stored and persisted before connecting, so later retries and resetClient
		// target this device.
		deviceAddress = address;
		cacheLastAddress();
		fileServer.connect(address);

		if (isClient) {
			// A client opens the link that its pending queue needs and arms the watchdog to
			// recheck after 5 seconds.
			resetClient();
			startTimer();
		}
	}

	@Override
	public boolean sendMessage(String message) {
		// Plain text messages are not supported on this channel, so the call always reports
		// failure.
		return false;
	}
	
	public boolean sendRawObjectData(Serializable[] rawObjectData, String messageId) {
		return sendRawObjectData(rawObjectData, messageId, null);
	}

	public boolean sendRawObjectData(Serializable[] rawObjectData,
			String messageId, Long connectId) {
		// Accepted only in client mode with non-null data. When accepted, the data is queued, and
		// resetClient then opens the put link if needed.
		boolean retVal = isClient && rawObjectData != null;
		if (retVal) {
			if (obexPut.DEBUG) {
				Logger.d(TAG, "Sending data; messageId = " + messageId);
			}
			if (connectId == null) {
				obexPut.put(rawObjectData, messageId);
			} else {
				obexPut.put(rawObjectData, messageId, connectId);
			}
			resetClient();
		}
		return retVal;
	}

	@Override
	public boolean sendFileData(byte[] data, String fileName, boolean onSD, String messageId) {
		return sendFileData(data, fileName, onSD, messageId, null);
	}
	
	public boolean sendFileData(byte[] data, String fileName, boolean onSD, String messageId, Long connectId) {
		// Returns false and queues nothing unless this is a client and the data is non-null.
		// Without a connection ID, the onSD flag is not passed to the put helper.
		boolean retVal = isClient && data != null;
		if (retVal) {
			if (obexPut.DEBUG) {
				Logger.d(TAG, "Sending file data at " + fileName + "; usingSD? " +
						onSD + ";  messageId = " + messageId + " connectionId = " + connectId);
			}
			if (connectId == null) {
				obexPut.put(data, fileName, messageId);
			} else {
				obexPut.put(data, fileName, messageId, onSD, connectId);
			}			
			resetClient();
		}
		return retVal;
	}

	@Override
	public boolean sendFile(String fullPath, String targetLocation, boolean isTargetOnSDCard, String messageId) {
		return sendFile(fullPath, targetLocation, isTargetOnSDCard, messageId, null);
	} 
	
	/**
	 * Sends a file.
	 * @param fullPath - full path of the file to send.
	 * @param targetLocation - full target path to use as the destination of the file on the remote server.
	 * @param isTargetOnSDCard - true if the target location is on the SD card, false if it is on internal storage.
	 * @param messageId - arbitrary ID
	 * @return True if the request is able to start, false otherwise
	 */
	public boolean sendFile(String fullPath, String targetLocation, boolean isTargetOnSDCard, String messageId, Long connectId) {
		boolean ret = false;
		
		// A null path or server mode returns false. A FileNotFoundException from queuing also
		// leaves false and skips resetClient.
		if (isClient && fullPath != null) {
			try {
				if (obexPut.DEBUG) {
					Logger.d(TAG, "Sending file " + fullPath + " at " + targetLocation + "; usingSD? " +
							isTargetOnSDCard + ";  messageId = " + messageId + "; connectionId = " + connectId);
				}
				if (connectId == null) {
					obexPut.put(new File(fullPath), targetLocation, messageId, isTargetOnSDCard);
				} else {
					obexPut.put(new File(fullPath), targetLocation, messageId, isTargetOnSDCard, connectId);
				}
				resetClient();
				ret = true;
			} catch (FileNotFoundException e) {
				if (obexPut.DEBUG) {
					Logger.e(TAG, "File not found exception thrown.", e);
				}
			}
		}
		return ret;
	}

	@Override
	public boolean reconnect(boolean forceReconnect) {
		// With no stored address it returns false. When already CONNECTED, it returns true and
		// does nothing unless forced; forcing disconnects first. Every other case calls
		// connectDevice with the stored address.
		boolean bRet = true;

		if (!hasAddress()) {
			// nothing to do
			bRet = false;
		} else {
			if (mState == CommunicationState.CONNECTED) {
				if (forceReconnect)
					disconnectDevice();
				else
					return bRet;
			}

			connectDevice(deviceAddress);
		}
		return bRet;
	}
	
	/**
	 * Queue up a request to get a file from the BluetoothServer (if we are a client) 
	 * @param destination - the file that you would like to save this to.
	 * @param serverFilePath - the complete path to the file on the server.
	 * @param messageId - identifier used to find your callback.
	 * @param connectId - numeric identifier; currently not used.
	 * @return True if the request can be sent, false otherwise
	 */
	public boolean requestFile(File destination, String messageId, String serverFilePath, Long connectId) {
		// Returns false in server mode, for a null destination, or if queuing the get throws
		// IOException. Otherwise resetClient opens the get link.
		boolean retVal = isClient && destination != null;
		if (retVal) {
			try {
				obexGet.get(messageId, serverFilePath, destination);
				resetClient();
			} catch (IOException e) {
				retVal = false;
			}
		}
		return retVal;
	}

	/**
	 * Matches open client links to pending work. With both kinds pending, the put client connects
	 * only if neither link is up. With one kind pending, the other client is stopped and the
	 * needed one connects if it is down. With no address or nothing pending, both clients stop.
	 */
	private void resetClient() {

		boolean hasGet = obexGet.hasPendingRequests();
		boolean hasPut = obexPut.hasPendingRequests();
		if (obexPut.DEBUG) {
			Logger.e(TAG, "hasGet = " + hasGet + "hasPut = " + hasPut + " hasAdd + " + hasAddress() +
					" putConnected? " + putClient.isConnected() + "getConnected? + " + getClient.isConnected());
		}

		if (hasAddress() && (hasGet || hasPut)) {
			
			if (hasGet && hasPut) {
				
				// we have pending jobs
				if (!(putClient.isConnected() || getClient.isConnected())) {
					// and we're not currently connected
					putClient.connect(deviceAddress);
				}
				
			} else if (hasPut) {
				// Clean up our getClient just in case
				getClient.stop();
				if (!putClient.isConnected()) {
					putClient.connect(deviceAddress);
				}
				
			} else if (hasGet) {
				// Clean up our putClient just in case
				putClient.stop();
				if (!getClient.isConnected()) {
					getClient.connect(deviceAddress);
				}
			}
		} else {
			putClient.stop();
			getClient.stop();
		}
	}

	private void cacheLastAddress() {
		SharedPreferences settings = ctx.getSharedPreferences("BluetoothCache",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		// A null address is saved as "", which hasAddress treats as no address.
		edit.putString("savedAddress", deviceAddress != null ? deviceAddress : "");
		edit.apply();
	}

	private String getCachedAddress() {

		SharedPreferences settings = ctx.getSharedPreferences("BluetoothCache",
				Context.MODE_PRIVATE);
		return settings.getString("savedAddress", "");
	}

	private boolean hasAddress() {
		// A whitespace-only address counts as missing.
		return deviceAddress != null && !deviceAddress.trim().equals("");
	}

	// Timer that resets the clients
	private Runnable putDisconnectRunnable = new Runnable() {
		@Override
		public void run() {
			resetClient();
		}
	};
	
	private void startTimer() {
		// Removing first keeps a single pending watchdog and restarts its 5-second countdown.
		handler.removeCallbacks(putDisconnectRunnable);
		handler.postDelayed(putDisconnectRunnable, WATCHDOG_TIMEOUT);
	}
	
	private void cancelTimer() {
		handler.removeCallbacks(putDisconnectRunnable);
	}
	
	private class BTListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A missing state extra gives 0, which matches neither branch, so nothing changes.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				if (state == BluetoothAdapter.STATE_OFF) {
					fileServer.turnOff();

				} else if (!isClient && state == BluetoothAdapter.STATE_ON) {
					fileServer.turnOn();
				}
			}

		}

	}
	
	private void sendTransferProgress(Handler h, Bundle extra, float progress) {
		// Check progress within the threshold.
		if (progress < 0) {
			progress = -1;
		} else if (progress > 1) {
			progress = 1;
		}
		// Reads the message ID from "descrip", the request name from "name" and the connection ID
		// from "connectId". A missing key gives "".
		String messageId = extra.getString("descrip", "");
		String requestName = extra.getString("name", "");
		String connectId = extra.getString("connectId", "");
		
		// The same fields go out twice: as JSON in the message object and as separate bundle
		// entries. The bundle also carries the numeric progress, and the status is always EBUSY
		// while a transfer runs.
		Hashtable<String, Object> ht = new Hashtable<String, Object>();
		ht.put("MESSAGE_ID", messageId);
		ht.put("MESSAGE", new String[]{requestName, String.valueOf(progress)});
		ht.put("REQUEST_ID", connectId);
		ht.put("RESPONSE_STATUS", "EBUSY");
		
		Bundle data = new Bundle();
		data.putString("MESSAGE_ID", messageId);
		data.putString("MESSAGE", 
				new Gson().toJson(new String[]{requestName, String.valueOf(progress)}));
		data.putString("REQUEST_ID", connectId);
		data.putString("RESPONSE_STATUS", "EBUSY");
		data.putFloat("PROGRESS", progress);
		
		android.os.Message message = h.obtainMessage(MessageType.MESSAGE_READ.getValue(), 						
				new Gson().toJson(ht, new TypeToken<Hashtable<String, String>>(){ }.getType()));
		message.setData(data);
		// Sent to the given handler, so it arrives later as a MESSAGE_READ rather than being
		// handled at once.
		message.sendToTarget();
	}
	
	private void sendTransferResponse(Handler h, Bundle extra, boolean successful) {
		String messageId = extra.getString("descrip", "");
		String requestName = extra.getString("name", "");
		String connectId = extra.getString("connectId", "");
		
		Hashtable<String, Object> ht = new Hashtable<String, Object>();
		ht.put("MESSAGE_ID", messageId);
		// A finished request always reports progress "1.0", whether it succeeded or not. The
		// outcome is carried only by the SUCCESS or FAILURE status.
		ht.put("MESSAGE", new String[]{requestName, "1.0"});
		ht.put("REQUEST_ID", connectId);
		ht.put("RESPONSE_STATUS", successful ? "SUCCESS" : "FAILURE");
		
		Bundle data = new Bundle();
		data.putString("MESSAGE_ID", messageId);
		data.putString("MESSAGE", 
				new Gson().toJson(new String[]{requestName, "1.0"}));
		data.putString("REQUEST_ID", connectId);
		data.putString("RESPONSE_STATUS", successful ? "SUCCESS" : "FAILURE");
		
		// Queued as a MESSAGE_READ on the given handler, which passes it to onReceivedMessage like
		// any incoming data.
		android.os.Message message = h.obtainMessage(MessageType.MESSAGE_READ.getValue(), 						
				new Gson().toJson(ht, new TypeToken<Hashtable<String, String>>(){ }.getType()));
		message.setData(data);
		message.sendToTarget();
	}
}
