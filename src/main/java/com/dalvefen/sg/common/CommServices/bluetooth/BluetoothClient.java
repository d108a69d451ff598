/*
 * Connects to a remote Bluetooth device as the client side of the shared service base. onConnect
 * cancels any pending attempt and starts a ConnectThread. The ConnectThread builds a secure or
 * insecure RFCOMM socket for the service UUID, connects it off the caller's thread and hands it to
 * setConnectedDevice. A failed attempt calls connectionFailed, while an attempt ended by cancel
 * restarts the service instead.
 */
package com.dalvefen.sg.common.CommServices.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalvefen.sg.common.ServiceThread;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothClient extends BluetoothService {

	private static final String TAG = "BluetoothClient_SDK";

	private ConnectThread connectThread;

	/**
	 * Selects the secure or insecure socket call; constructors without a useSecure argument set it
	 * to true.
	 */
	private final boolean secured;

	public BluetoothClient(Context context, Handler handler, String uuID,
			String serviceName) {
		// Every constructor passes readToFile as false to the base.
		super(context, handler, uuID, serviceName, false);
		secured = true;
	}

	public BluetoothClient(Context context, Handler handler, UUID uuID,
			String name) {
		super(context, handler, uuID, name, false);
		secured = true;
	}

	public BluetoothClient(Context context, Handler handler, String uuID,
			String name, boolean useSecure) {
		super(context, handler, uuID, name, false);
		secured = useSecure;
	}

	public BluetoothClient(Context context, Handler handler, UUID uuID,
			String name, boolean useSecure) {
		super(context, handler, uuID, name, false);
		secured = useSecure;
	}

	@Override
	protected void onConnect(BluetoothDevice device) {
		if (DEBUG) {
			Logger.d(TAG, "Connect connecting");
		}

		// A pending attempt is cancelled first, so its worker takes the restart path rather than
		// reporting a failure.
		if (connectThread != null) {
			connectThread.cancel();
		}

		connectThread = new ConnectThread(device);
		connectThread.start();
	}

	@Override
	protected void onConnected(InputStream is, OutputStream os) {
		if (DEBUG) {
			Logger.d(TAG, "Connect connected");
		}
		connectThread = null;
	}

	@Override
	protected void onDisconnected() {
		super.onDisconnected();

		if (DEBUG) {
			Logger.d(TAG, "Connect disconnected");
		}

		if (connectThread != null) {
			connectThread.cancel();
		}
		connectThread = null;
	}

	private class ConnectThread extends ServiceThread {
		private final String NAME = "ClientConnectThread";

		private BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		private volatile boolean closing = false;

		public ConnectThread(BluetoothDevice device) {
			setName("ClientConnectThread_" + serviceName);

			mmDevice = device;
			// If socket creation throws, tmp stays null, so connect() in onExecute throws and is
			// handled as an ordinary failed connection.
			BluetoothSocket tmp = null;

			try {
				Log.d("btdebug", "createRfcommSocketToServiceRecord");

				if (secured) {
					tmp = device.createRfcommSocketToServiceRecord(getUUID());
				} else {
					tmp = device
							.createInsecureRfcommSocketToServiceRecord(getUUID());
				}

				Log.d("btdebug", "device.getAddress()" + device.getAddress());
				Log.d("btdebug", "device.getBondState()" + device.getBondState());
				Log.d("btdebug", "device.getName()" + device.getName());

			} catch (Exception e) {
				Logger.e(TAG, "Socket create() failed", e);
			}
			mmSocket = tmp;
		}

		@Override
		public void onExecute() {
			if (closing) {
				return;
			}

			if (DEBUG) {
				Logger.i(TAG, "ConnectThread: Enter Run");
			}

			setName("ConnectThread");

			// Discovery is cancelled first because an active scan slows RFCOMM connects on
			// Android.
			getAdapter().cancelDiscovery();

			try {
				// The pause gives a cancel issued right after start a chance to land before the
				// blocking connect(), and closing is checked again afterwards.
				Thread.sleep(100);

				if (closing) {
					return;
				}
				Log.d("btdebug", "messagesocket:" + "请稍候，正在连接服务器:"
						+ mmDevice.getAddress());
				mmSocket.connect();
				Log.d("btdebug", "messagesocket:" + "已经连接上服务端！可以发送信息。");

			} catch (Exception e) {
				if (DEBUG) {
					Logger.i(TAG, "ConnectThread: Close " + closing);
				}

				closeSocket();

				// onCancel sets closing before closing the socket, so an exception caused by that
				// close is told apart from a real failure.
				if (!closing) {
					if (DEBUG) {
						Logger.i(TAG, "ConnectThread: connection_failed");
					}
					connectionFailed();
				} else {
					if (DEBUG) {
						Logger.i(TAG, "ConnectThread: restarting");
					}
					// restart the service, not this thread
					BluetoothClient.this.start();
				}
				// onConnect may already have installed a newer worker, so the field is cleared
				// only if it still refers to this one.
				synchronized (BluetoothClient.this) {
					if (connectThread == ConnectThread.this) {
						connectThread = null;
					}
				}
				return;
			}

			synchronized (BluetoothClient.this) {
				connectThread = null;
			}

			setConnectedDevice(mmSocket, mmDevice);
		}

		@Override
		public void onHandleMessage(Message msg) {

		}

		@Override
		public void onCancel() {
			if (DEBUG) {
				Logger.d(TAG, "ConnectThread: Cancel");
			}
			closing = true;
			closeSocket();
		}

		/**
		 * Synchronized on the worker because the failure path and onCancel on another thread may
		 * both close the socket; nulling it turns a second call into a no-op.
		 */
		private synchronized void closeSocket() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}

				mmSocket = null;
			} catch (Exception e) {
				if (DEBUG) {
					Logger.e(TAG,
							"ConnectThread: unable to close() socket during connection failure",
							e);
				}
			}
		}
	}
}
