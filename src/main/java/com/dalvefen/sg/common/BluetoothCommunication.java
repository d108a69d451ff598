/*
 * Adapts a BluetoothService, a client or a server chosen at construction, to the Communication
 * base class. Text, raw file bytes and whole files go out through the service's write calls. The
 * service reports back through a Handler whose messages drive state changes, incoming messages and
 * retries. The handler and the public methods share lastDevice, attemptingConnection and
 * connectionAttempts. A failed connect is retried after one second until the attempt budget runs
 * out, and cancelRetry spends that budget so the next failure gives up at once. start registers
 * the pairing-cancel receiver and must come before stop, which unregisters it.
 */
package com.dalvefen.sg.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalvefen.sg.common.CommServices.bluetooth.BluetoothClient;
import com.dalvefen.sg.common.CommServices.bluetooth.BluetoothServer;
import com.dalvefen.sg.common.CommServices.bluetooth.BluetoothService;
import com.dalvefen.sg.common.CommServices.hid.HID_Client;
import com.dalvefen.sg.common.CommServices.hid.Mouse_Keyboard;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BluetoothCommunication extends Communication
{
	/**
	 * Retry budget: with the post-increment check in MESSAGE_UNABLE_TO_CONNECT, a value of 1
	 * allows one retry after the first failure, and the second failure gives up.
	 */
	private static final int MAX_ATTEMPTS = 1;
	private static final String ACTION_PAIRING_CANCEL = "android.bluetooth.device.action.PAIRING_CANCEL";
	private BluetoothService chatService = null;
	private BluetoothDevice lastDevice = null;
	/**
	 * Counts failed connects since the last success or give-up; cancelRetry pushes it past
	 * MAX_ATTEMPTS.
	 */
	private int connectionAttempts = 0;
	/**
	 * True while a connect is in progress or a retry is pending; it decides whether a DISCONNECTED
	 * report from the service is passed on as CONNECTING or as DISCONNECTED.
	 */
	private boolean attemptingConnection = false;
	private String TAG = "Common_SDK_";
	private BluetoothEventReceiver btEventReceiver = new BluetoothEventReceiver();
	private HID_Client hidClient;
	// Service names of the connection types
	private static final String NAME_CHAT = "Chat";
	private static final String NAME_FILE_TRANSFER = "FileTransfer";
	// Unique UUIDs of the connection types
	private static final String UUID_CHAT = "596BDABC-C867-4F69-BC73-0729011FAB1B";
	private static final String UUID_FILE_TRANSFER = "49ccfbba-33d2-45a2-878c-c7a059a7a0a0";

	public BluetoothCommunication(Context context, boolean clientOnly, boolean fileTransfer)
	{
		super(context);
		broadcastEvents = !fileTransfer;
		// Created without a Looper argument, so it binds to the constructing thread's Looper and
		// every service callback below runs on that thread; the constructor must run on a thread
		// that has a Looper.
		Handler h = new Handler()
		{
			public void handleMessage(Message msg)
			{
				Enums.MessageType type = Enums.MessageType.parse(msg.what);
				switch (type)
				{
				case MESSAGE_STATE_CHANGE:
					if (msg.arg1 == Enums.CommunicationState.DISCONNECTED.getValue())
					{
						// Between attempts the service drops to DISCONNECTED; while a retry is
						// pending this is reported as CONNECTING instead.
						if (attemptingConnection)
						{
							changeState(Enums.CommunicationState.CONNECTING);
						}
						else
						{
							connectionAttempts = 0;
							changeState(Enums.CommunicationState.DISCONNECTED);
						}
					}
					else if (msg.arg1 == Enums.CommunicationState.CONNECTING.getValue())
					{
						attemptingConnection = true;
						changeState(Enums.CommunicationState.CONNECTING);
					}
					else if (msg.arg1 == Enums.CommunicationState.CONNECTED.getValue())
					{
						attemptingConnection = false;
						connectionAttempts = 0;
						changeState(Enums.CommunicationState.CONNECTED);
					}
					else if (msg.arg1 == Enums.CommunicationState.LISTENING.getValue())
					{
						attemptingConnection = true;
						changeState(Enums.CommunicationState.LISTENING);
					}
					break;

				case MESSAGE_READ:
					String message = (String)msg.obj;
					if (message != null)
					{
						// The sender address comes from lastDevice, which MESSAGE_DEVICE_NAME or
						// connectDevice sets.
						onReceivedMessage(lastDevice.getAddress(), message, msg.getData());
					}
					break;
				case MESSAGE_DEVICE_NAME:
					BluetoothAdapter btAdapter = chatService.getAdapter();
					lastDevice = btAdapter.getRemoteDevice(msg.getData()
							.getString("device_address"));
					break;
				case MESSAGE_UNABLE_TO_CONNECT:
					Logger.d(TAG, "CONNECTION FAIL");
					btAdapter = chatService.getAdapter();
					// If the adapter is off, it gives up without touching the counter. Otherwise,
					// on the first failure 0 >= 1 is false, the counter becomes 1 and a retry is
					// posted 1000 ms later. On the second failure 1 >= 1 is true, so it gives up
					// and resets. After cancelRetry the counter is 2, so the next failure gives up
					// at once.
					if (!btAdapter.isEnabled() || connectionAttempts++ >= MAX_ATTEMPTS)
					{
						Logger.d(TAG, "giving up");
						attemptingConnection = false;
						connectionAttempts = 0;
						changeState(Enums.CommunicationState.DISCONNECTED);
					}
					else
					{
						Logger.d(TAG, "retrying " + connectionAttempts);
						attemptingConnection = true;
						this.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								reconnect(false);
							}
						}, 1000);
					}
					break;
				case MESSAGE_CONNECTION_LOST:
					Logger.d(TAG, "CONNECTION LOST");
					// A dropped link is announced as DISCONNECTED first. The counter is then
					// reset, so the reconnect posted a second later gets the full retry budget.
					changeState(Enums.CommunicationState.DISCONNECTED);
					attemptingConnection = true;
					connectionAttempts = 0;
					this.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							reconnect(false);
						}
					}, 1000);
					break;
				}
				return;
			}
		};

		// The flag picks the service name and UUID passed to the service, and the same choice
		// picks the TAG suffix below.
		String connectionType = fileTransfer ? NAME_FILE_TRANSFER : NAME_CHAT;
		String uuid = fileTransfer ? UUID_FILE_TRANSFER : UUID_CHAT;

		// Client mode also builds an HID_Client over the same service; server mode has none.
		if (clientOnly)
		{
			chatService = new BluetoothClient(context, h, uuid, connectionType, true);
			hidClient = new HID_Client(chatService,new Mouse_Keyboard());
		}
		else
		{
			chatService = new BluetoothServer(context, h, uuid, connectionType, true);
		}

		TAG += fileTransfer ? NAME_FILE_TRANSFER : NAME_CHAT;
	}

	private void cancelRetry()
	{
		attemptingConnection = false;
		connectionAttempts = MAX_ATTEMPTS + 1;
	}

	@Override
	protected void changeState(Enums.CommunicationState state)
	{
		Enums.CommunicationState last = this.mState;
		// A CONNECTING report while CONNECTED only broadcasts EVENT_CONNECTING. mState stays
		// CONNECTED, so isActive keeps returning true.
		if (state == Enums.CommunicationState.CONNECTING &&
				last == Enums.CommunicationState.CONNECTED)
		{
			sendEventBroadcast(Enums.CommunicationEvent.EVENT_CONNECTING);
		}
		else
		{
			super.changeState(state);
		}
	}

	public String getDeviceAddress()
	{
		return (lastDevice != null) ? lastDevice.getAddress() : null;
	}

	public boolean isActive()
	{
		return this.mState == Enums.CommunicationState.CONNECTED;
	}

	public void start()
	{
		IntentFilter filter = new IntentFilter(ACTION_PAIRING_CANCEL);
		// Only pairing-cancel broadcasts are caught. Each stop needs a prior start, or
		// unregisterReceiver throws IllegalArgumentException.
		ctx.registerReceiver(btEventReceiver, filter);
	}

	public void stop()
	{
		// Retries are cancelled first so that the disconnect does not lead to a new connect
		// attempt.
		cancelRetry();
		if (chatService.isConnected())
		{
			disconnectDevice();
		}
		ctx.unregisterReceiver(btEventReceiver);
	}

	public void disconnectDevice()
	{
		cancelRetry();
		// CLOSING is set before the service stops. Because cancelRetry cleared
		// attemptingConnection, any later DISCONNECTED report from the service maps to
		// DISCONNECTED.
		changeState(Enums.CommunicationState.CLOSING);
		chatService.stop();
	}

	public void connectDevice(String address)
	{
		Logger.d(this.TAG, "BluetoothCommunication Connecting to device at " + address);

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null address is ignored and nothing connects; otherwise lastDevice is stored for
		// reconnect and for naming the sender of reads.
		if (address != null)
		{

			lastDevice = btAdapter.getRemoteDevice(address);
			chatService.connect(lastDevice);
		}
	}

	public boolean sendMessage(String message)
	{
		boolean retVal = true;
		// Check that we're actually connected before trying anything
		if (!chatService.isConnected())
		{
			Logger.e(TAG, "Message could not be sent. Not connected.");
			retVal = false;
		}
		else
		{

			// Check that there's actually something to send
			if (message.length() > 0)
			{
				// Get the message bytes and tell the BluetoothService to write
				byte[] send = message.getBytes();
				Log.i("xing","发送消息："+"===="+message);
				// The bytes come from getBytes() with the platform default charset. An empty
				// message is not written yet still returns true; only a missing connection returns
				// false.
				chatService.write(send, send.length);
			}
			else
			{
				Logger.e(TAG, "Message not sent. Size 0");
			}
		}
		return retVal;
	}

	@Override
	public boolean sendFileData(byte[] bytes,String fileName, boolean toSDCard,String handlerClass)
	{
		boolean retVal = false;
		Logger.d(TAG,"Sending file data" + mState.name());
		// The check uses the service's own state, not mState.
		if (chatService.getState() == Enums.CommunicationState.CONNECTED)
		{
			byte[] handlerBytes = handlerClass.getBytes();
			byte[] nameBytes = fileName.getBytes();
			// Header layout: byte 0 holds the handler length, byte 1 the name length, byte 2 the
			// SD-card flag, bytes 3-10 the data size, then the handler and name bytes. For handler
			// "abc" and name "f.txt" the header is 11 + 3 + 5 = 19 bytes, and the name starts at
			// offset 14.
			byte[] header = new byte[11 + handlerBytes.length + nameBytes.length];
			// Lengths are cast to one byte, so only their low 8 bits are stored.
			header[0] = (byte)handlerBytes.length;
			header[1] = (byte)nameBytes.length;
			header[2] = (byte) (toSDCard ? 1 : 0);
			byte[] size = Utils.longToByteArray((long) bytes.length);
			// Exactly 8 bytes are copied, so Utils.longToByteArray must return at least 8.
			System.arraycopy(size, 0, header, 3, 8);
			System.arraycopy(handlerBytes, 0, header, 11, handlerBytes.length);
			System.arraycopy(nameBytes, 0, header, handlerBytes.length + 11, nameBytes.length);
			chatService.write(header, header.length);
			// The payload follows the header as a second write with no separator; the size field
			// in bytes 3-10 gives its length.
			chatService.write(bytes, bytes.length);
			retVal = true;
		}
		return retVal;
	}

	public boolean sendFile(String filepath,String path, boolean toSDCard, String handler)
	{
		boolean retVal = false;
		Logger.d(TAG,"Sending file " + filepath + ": state = " + mState.name());
		if (chatService.getState() == Enums.CommunicationState.CONNECTED)
		{
			File f = new File(filepath);
			if (f.exists())
			{

				FileInputStream fin = null;
				try
				{
					fin = new FileInputStream(f);
					byte[] handlerBytes = handler.getBytes();
					byte[] pathBytes = path.getBytes();
					// Same header layout as sendFileData, with the path in place of the file name
					// and the size taken from f.length() before any read.
					byte b[] = new byte[11 + handlerBytes.length + pathBytes.length];
					b[0] = (byte)handlerBytes.length;
					b[1] = (byte)pathBytes.length;
					b[2] = (byte) (toSDCard ? 1 : 0);
					byte[] fSize = Utils.longToByteArray(f.length());
					System.arraycopy(fSize, 0, b, 3, 8);
					System.arraycopy(handlerBytes, 0, b, 11, handlerBytes.length);
					System.arraycopy(pathBytes, 0, b, handlerBytes.length + 11, pathBytes.length);

					chatService.write(b, b.length);
					byte buffer[] = new byte[1024];

					int readBytes = 0;

					do
					{
						// Reads in 1024-byte chunks and writes only the count actually read; the
						// loop ends when read returns -1 at end of file.
						readBytes = fin.read(buffer, 0, 1024);
						Log.d("DATA", "Writing " + buffer[0] + " " + buffer[1]);
						if (readBytes > 0)
						{
							chatService.write(buffer, readBytes);
						}
					}
					while (readBytes != -1);

					Logger.d(TAG,"file sent");
					// True means the whole file was read and handed to write. An IOException
					// partway through leaves retVal false, though part of the file may already
					// have been written.
					retVal = true;
				}
				catch (IOException ex)
				{
					Logger.e(TAG, String.format(
							"file transfer failed for file %1$s, Error: %2$s",
							filepath, ex.getMessage()));
				}
				finally
				{
					if (fin != null)
					{
						try
						{
							fin.close();
						}
						catch (IOException ignored)
						{
						}
					}
				}
			}
		}
		return retVal;
	}

	public boolean reconnect(boolean force)
	{
		boolean retVal = true;
		if (lastDevice == null)
		{
			Logger.d(TAG,"Can't reconnect.  No device");
			retVal = false;
		}
		else if (mState == Enums.CommunicationState.CONNECTED)
		{
			if (force)
			{
				// A forced reconnect first tears the link down, which also cancels pending
				// retries, then falls through to connectDevice.
				disconnectDevice();
			}
			else
			{
				// Already connected: nothing to do, reported as success
				Logger.d(TAG,"Reconnect failed. Already connected.");
				return retVal;
			}
		}

		// Reached when not connected, or after a forced disconnect; it reuses the stored device
		// address.
		if (retVal)
		{
			connectDevice(lastDevice.getAddress());
		}

		return retVal;
	}

	private class BluetoothEventReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context ctx, final Intent intent)
		{
			final String action = intent.getAction();
			// A cancelled pairing stops automatic retries.
			if (ACTION_PAIRING_CANCEL.equals(action))
			{
				cancelRetry();
			}
		}
	}
}
