/*
 * Listens for one TCP client at a time and hands its streams to the CommService base class. Each
 * onStart drops any current socket and accept thread, then, while the server is on, starts an
 * AcceptThread that opens a ServerSocket on the port, accepts a single client and closes the
 * listener again. The accepted socket and its address are stored under the TcpServer lock, which
 * closeSocket also holds, before setConnectedDevice gets the streams. turnOff and turnOn flip isOn
 * so that onStart either listens or stays idle.
 */
package com.dalvefen.sg.common.CommServices.tcp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dalvefen.sg.common.CommServices.CommService;
import com.dalvefen.sg.common.Enums;
import com.dalvefen.sg.common.ServiceThread;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Server side of a TCP link, the counterpart of BluetoothServer: it listens on a port while turned
 * on and takes one connection at a time. The device is the peer's address.
 */
public class TcpServer extends CommService<InetAddress> {

	private static final String TAG = "TcpServer_SDK";

	private final int port;

	/**
	 * Starts true, so the first onStart listens without a turnOn call.
	 */
	private boolean isOn = true;

	private volatile AcceptThread acceptThread;
	private Socket connectedSocket;
	private String connectedAddress;

	public TcpServer(Context context, Handler handler, String uuID, String name, int port, boolean readToFile) {
		super(context, handler, uuID, name, readToFile);
		this.port = port;
	}

	public void turnOff() {
		if (isOn) {
			isOn = false;
			stop();
		}
	}

	public void turnOn() {
		if (!isOn) {
			isOn = true;
			start();
		}
	}

	@Override
	public String getAddress() {
		// The client's numeric address while a socket is held; otherwise the base class's answer.
		return connectedAddress != null ? connectedAddress : super.getAddress();
	}

	@Override
	protected void onStart() {
		// Dropping the old client first means a restart never leaves two sockets open.
		closeSocket();
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
		if (isOn) {
			setState(Enums.CommunicationState.LISTENING);
			acceptThread = new AcceptThread();
			acceptThread.start();
		}
	}

	@Override
	protected void onConnect(InetAddress device) {
		// A server never dials out, so a connect request only keeps it listening.
		setState(Enums.CommunicationState.LISTENING);
	}

	@Override
	protected void onConnected(InputStream inputStream, OutputStream outputStream) {
		// The accept thread has finished with its socket here, so there is nothing left for a
		// later onStart to cancel.
		acceptThread = null;
	}

	@Override
	protected void onDisconnected() {
		closeSocket();
	}

	@Override
	protected InetAddress getDevice(String address) {
		// A null or unresolvable address yields null rather than an exception.
		try {
			return address == null ? null : InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * Synchronized like the hand-over in the accept thread, so a close can't land between storing
	 * a socket and its address.
	 */
	private synchronized void closeSocket() {
		if (connectedSocket != null) {
			try {
				connectedSocket.close();
			} catch (IOException e) {
				Logger.e(TAG, e.getMessage());
			}
		}
		connectedSocket = null;
		connectedAddress = null;
	}

	private class AcceptThread extends ServiceThread {

		private volatile ServerSocket serverSocket;

		@Override
		public void onExecute() {
			Socket socket = null;
			try {
				serverSocket = new ServerSocket(port);
				// A cancel that came before serverSocket was set found nothing to close; this
				// check keeps the thread from blocking in accept anyway.
				if (!isCanceled()) {
					socket = serverSocket.accept();
				}
				// Closing the listener after one accept refuses further clients until the next
				// onStart opens it again.
				serverSocket.close();
			} catch (IOException e) {
				if (DEBUG) {
					Logger.e(TAG, "AcceptThread: Socket accept() failed");
				}
				ServerSocket failedSocket = serverSocket;
				if (failedSocket != null) {
					try {
						failedSocket.close();
					} catch (IOException ignored) {
					}
				}
			}
			serverSocket = null;

			// A cancel closes the listener, making accept throw and leaving socket null; only an
			// uncanceled thread reports that as a failed connection.
			if (socket == null) {
				if (!isCanceled()) {
					connectionFailed();
				}
				return;
			}
			synchronized (TcpServer.this) {
				try {
					connectedSocket = socket;
					connectedAddress = socket.getInetAddress().getHostAddress();
					setConnectedDevice(socket.getInputStream(), socket.getOutputStream());
				} catch (IOException e) {
					connectionFailed();
				}
			}
		}

		@Override
		public void onHandleMessage(Message msg) {
		}

		@Override
		public void onCancel() {
			// Closing the listener is what unblocks a thread waiting in accept.
			try {
				if (serverSocket != null) {
					serverSocket.close();
				}
			} catch (IOException e) {
				Logger.e(TAG, "Close() of server failed");
			}
		}
	}
}
