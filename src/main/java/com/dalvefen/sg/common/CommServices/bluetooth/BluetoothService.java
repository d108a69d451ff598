/*
 * Holds the Bluetooth parts shared by the client and server services: the default adapter, the
 * connected socket and device, and handing a connected socket's streams to the CommService base.
 * Subclass workers call setConnectedDevice, which sets the socket and device fields inside a
 * Runnable given to runOnMainThread. The connected socket is closed whenever the service starts or
 * disconnects.
 */
package com.dalvefen.sg.common.CommServices.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.dalvefen.sg.common.CommServices.CommService;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.IOException;
import java.util.UUID;

public abstract class BluetoothService extends CommService<BluetoothDevice> {

	private static final String TAG = "Bluetooth_SDK";

	private final BluetoothAdapter adapter;

	private BluetoothSocket connectedSocket;
	private BluetoothDevice connectedDevice;

	public BluetoothService(Context context, Handler handler, String uuID,
			String serviceName, boolean readToFile) {
		// UUID.fromString throws IllegalArgumentException for a malformed string before the base
		// constructor runs.
		this(context, handler, UUID.fromString(uuID), serviceName, readToFile);
	}

	public BluetoothService(Context context, Handler handler, UUID uuID,
			String name, boolean readToFile) {
		super(context, handler, uuID, name, readToFile);

		adapter = BluetoothAdapter.getDefaultAdapter();
		start();
	}

	@Override
	protected void onStart() {
		// Each start closes any socket left from an earlier connection.
		closeSocket();
	}

	@Override
	protected final BluetoothDevice getDevice(String address) {
		return (address == null) ? null : adapter.getRemoteDevice(address);
	}

	public final BluetoothAdapter getAdapter() {
		return adapter;
	}

	/**
	 * While a device is connected, its own name and address are reported; otherwise the base
	 * values are used.
	 */
	@Override
	public final String getName() {
		return (connectedDevice != null) ? connectedDevice.getName()
				: super.getName();
	}

	@Override
	public final String getAddress() {
		return (connectedDevice != null) ? connectedDevice.getAddress()
				: super.getAddress();
	}

	protected final synchronized void setConnectedDevice(
			BluetoothSocket connectedSocket, BluetoothDevice device) {

		// Local copies are captured by the Runnable; the parameter name shadows the field, so the
		// field is set through BluetoothService.this.
		BluetoothSocket socket = connectedSocket;
		BluetoothDevice finalDevice = device;

		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				BluetoothService.this.connectedSocket = socket;
				connectedDevice = finalDevice;

				try {
					// Passes the streams to the base-class overload; if either cannot be obtained,
					// the attempt is reported through connectionFailed instead.
					setConnectedDevice(socket.getInputStream(),
							socket.getOutputStream());
				} catch (IOException e) {
					if (DEBUG) {
						Logger.e(TAG, "Error pulling streams from the socket.",
								e);
					}

					connectionFailed();
				}
			}
		});
	}

	@Override
	protected void onDisconnected() {
		closeSocket();
	}

	private synchronized void closeSocket() {
		if (connectedSocket != null) {
			try {
				connectedSocket.close();
			} catch (IOException e) {
				Logger.e(TAG, e.getMessage());
			}
		}

		// Nulled even when close() throws, so a failed close is not tried again.
		connectedSocket = null;
	}
}
