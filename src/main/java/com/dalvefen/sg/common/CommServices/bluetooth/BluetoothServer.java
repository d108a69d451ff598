/*
 * Listens for one incoming Bluetooth RFCOMM connection at a time, as the server side of the shared
 * service base. onStart starts an AcceptThread when the server is on, the adapter is enabled and
 * the state is not already LISTENING. Otherwise it marks the server off and DISCONNECTED. The
 * worker opens a secure or insecure server socket and blocks in accept under a watchdog that
 * cancels it and restarts the service. An accepted socket is handed to setConnectedDevice only
 * while the state is LISTENING or CONNECTING; otherwise it is closed.
 */
package com.dalvefen.sg.common.CommServices.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalvefen.sg.common.Enums;
import com.dalvefen.sg.common.ServiceThread;
import com.dalvefen.sg.common.Watchdog;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothServer extends BluetoothService {

	private static final String TAG = "BluetoothServer_SDK";

	private final boolean secured;

	/**
	 * Manual on/off switch; onStart also clears it when the adapter is disabled, after which only
	 * turnOn makes the server listen again.
	 */
	private boolean isOn = true;

	private volatile AcceptThread acceptThread;

	public BluetoothServer(Context context, Handler handler, String uuID,
			String serviceName) {
		super(context, handler, uuID, serviceName, false);
		secured = true;

		// A disabled adapter at construction switches the server off.
		if (!getAdapter().isEnabled()) {
			turnOff();
		}
	}

	public BluetoothServer(Context context, Handler handler, String uuID,
			String name, boolean useSecure) {
		super(context, handler, uuID, name, false);
		secured = useSecure;

		if (!getAdapter().isEnabled()) {
			turnOff();
		}
	}

	public BluetoothServer(Context context, Handler handler, UUID uuID,
			String name) {
		super(context, handler, uuID, name, false);
		secured = true;

		if (!getAdapter().isEnabled()) {
			turnOff();
		}
	}

	public BluetoothServer(Context context, Handler handler, UUID uuID,
			String name, boolean useSecure) {
		super(context, handler, uuID, name, false);
		secured = useSecure;

		if (!getAdapter().isEnabled()) {
			turnOff();
		}
	}

	/**
	 * turn off the server temp
	 */
	public void turnOff() {
		// The flag check makes repeated calls no-ops, so stop runs only on the on-to-off change;
		// turnOn mirrors this with start.
		if (isOn) {
			isOn = false;
			stop();
		}
	}

	/**
	 * turn on the server
	 */
	public void turnOn() {
		if (!isOn) {
			isOn = true;
			start();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isOn && getAdapter().isEnabled()) {
			// Skipping when already LISTENING keeps a repeated start from replacing a worker that
			// is waiting in accept.
			if (getState() != Enums.CommunicationState.LISTENING) {
				// The old worker is cancelled so its server socket is closed before a new one is
				// opened.
				if (acceptThread != null) {
					acceptThread.cancel();
				}

				setState(Enums.CommunicationState.LISTENING);
				acceptThread = new AcceptThread();
				acceptThread.start();
			}
		} else {
			isOn = false;
			setState(Enums.CommunicationState.DISCONNECTED);
			if (acceptThread != null) {
				acceptThread.cancel();
			}
		}
	}

	@Override
	protected void onConnect(BluetoothDevice device) {
		// No outgoing connection is made; a connect request only puts the state back to LISTENING.
		setState(Enums.CommunicationState.LISTENING);
	}

	@Override
	protected void onConnected(InputStream is, OutputStream os) {
		acceptThread = null;
	}

	private class AcceptThread extends ServiceThread {
		private final String NAME = "BtServerAccept";

		private volatile BluetoothServerSocket mmServerSocket;

		/**
		 * Public and written only by the worker: true while the server socket is open or being
		 * waited on, false after.
		 */
		public boolean isListening = true;
		private volatile boolean isCanceled = false;

		private final Watchdog timer;

		public AcceptThread() {
			setName("BtServerAccept_" + serviceName);

			// restarts the server if no connection is accepted in time
			timer = new Watchdog(new Runnable() {
				@Override
				public void run() {
					cancel();
					BluetoothServer.this.start();
				}
			}, DEFAULT_WATCHDOG_TIMEOUT, false);
		}

		@Override
		public void onExecute() {
			if (isCanceled) {
				return;
			}
			setName("AcceptThread " + Thread.currentThread().getId());

			BluetoothSocket socket = null;

			// The watchdog covers both opening the server socket and the blocking accept, and is
			// stopped once either finishes or fails.
			timer.start();
			try {
				mmServerSocket = secured ? getAdapter()
						.listenUsingRfcommWithServiceRecord(getName(), getUUID())
						: getAdapter()
								.listenUsingInsecureRfcommWithServiceRecord(
										getName(), getUUID());
				isListening = true;
				Log.d("btdebug", "mmServerSocket:请稍候，正在等待连接");
				if (!isCanceled()) {
					socket = mmServerSocket.accept();
				}
				// One connection per worker: the listening socket is closed as soon as accept
				// returns.
				mmServerSocket.close();
			} catch (Exception e) {
				if (DEBUG) {
					Logger.e(TAG, "AcceptThread: Socket accept() failed");
				}
				// Copied to a local because onCancel may null the volatile field at the same
				// moment.
				BluetoothServerSocket serverSocket = mmServerSocket;
				if (serverSocket != null) {
					try {
						serverSocket.close();
					} catch (Exception ignored) {
					}
				}
			}
			timer.stop();
			mmServerSocket = null;
			isListening = false;

			if (socket != null) {
				// State is read and acted on under the service lock, the same one
				// setConnectedDevice takes, so the decision matches the state at handoff.
				synchronized (BluetoothServer.this) {
					switch (BluetoothServer.this.getState()) {
					// A socket accepted after the service stopped or already holds a connection is
					// not wanted and is closed.
					case DISCONNECTED:
					case CONNECTED:
						try {
							if (DEBUG) {
								Logger.d(TAG, "Closing socket after connect.");
							}
							socket.close();
						} catch (Exception e) {
							if (DEBUG) {
								Logger.e(TAG, "Could not close unwanted socket");
							}
						}

						break;
					case CONNECTING:
					case LISTENING:
						if (DEBUG) {
							Logger.d(TAG, "Setting devices");
						}

						setConnectedDevice(socket, socket.getRemoteDevice());
						break;
					default:
						break;
					}
				}
			} else {
				// A null socket after a cancel is expected and stays silent; without a cancel, for
				// example when accept throws, it counts as a failed connection.
				if (!isCanceled()) {
					connectionFailed();
				}
			}
		}

		@Override
		public void onHandleMessage(Message msg) {

		}

		@Override
		public void onCancel() {
			// Closing the server socket makes a blocked accept() throw, which ends onExecute
			// through its catch.
			isCanceled = true;

			try {
				if (mmServerSocket != null) {
					mmServerSocket.close();
					mmServerSocket = null;
				}
			} catch (Exception e) {
				if (DEBUG) {
					Logger.e(TAG, "Close() of server failed");
				}
			}
		}
	}
}
