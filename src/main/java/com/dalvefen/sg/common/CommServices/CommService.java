/*
 * Runs a byte-stream connection to a device of type E for subclasses, which supply the transport
 * through onStart, onConnect and getDevice and then report the outcome through setConnectedDevice,
 * connectionFailed or connectionLost. Lifecycle steps are posted to the main looper, and every
 * state change is reported to all registered callback Handlers as a Message carrying the device
 * address, name and service UUID. Once connected, an inner worker thread loops over the input
 * stream. It hands the stream to a weakly held DataReader if one is set, and otherwise splits it
 * into newline-terminated text messages or saves a framed file. Writes go to the output stream on
 * the caller's thread, and stop, failure and loss all end by calling start again.
 */
package com.dalvefen.sg.common.CommServices;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvefen.sg.common.Utils;
import com.dalvefen.sg.common.Enums.CommunicationState;
import com.dalvefen.sg.common.Enums.MessageType;
import com.dalvefen.sg.common.ServiceThread;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public abstract class CommService<E> {

	/**
	 * Ten seconds, expressed in milliseconds.
	 */
	protected static final long DEFAULT_WATCHDOG_TIMEOUT = 1000 * 10;

	/**
	 * Bundle keys that sendCallback adds to every outgoing Message, so receivers can tell which
	 * service and device it came from.
	 */
	public static final String HEADER_DEVICE_ADDRESS="device_address";
	public static final String HEADER_DEVICE_NAME="device_name";
	public static final String HEADER_SERVICE_UUID="service_uuid";
		
	private static final String TAG = "socket";

	/**
	 * Builds a main-looper Handler on each call and queues r, so r runs later on the main thread
	 * even when the caller is already on it; the lock is the class object, not an instance.
	 */
	public static synchronized void runOnMainThread(Runnable r) {
		Handler h = new Handler(Looper.getMainLooper());
		h.post(r);
	}
	
	/**
	 * Same as runOnMainThread, but r waits at least delay milliseconds before running.
	 */
	public static synchronized void delayOnMainThread(Runnable r, long delay) {
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(r, delay);
	}
	
	/**
	 * When true, writeThreaded adds a '\n' after each payload; set through appendNewline(boolean).
	 */
	private boolean appendNewline = true;


	private final Context ctx; 
	private final UUID serviceUUID;
	protected final String serviceName;
	/**
	 * Held weakly, so the reader is dropped once nothing else references it, and the worker falls
	 * back to its built-in readers when get() returns null; volatile so the worker sees a reader
	 * set from another thread.
	 */
	private volatile WeakReference<DataReader> dataReader;

	/**
	 * Volatile so write and isConnected can read it without the lock; it is only assigned inside
	 * synchronized setState.
	 */
	private volatile CommunicationState currentState;

	/**
	 * A LinkedHashSet keeps registration order and ignores a handler added twice; access is
	 * guarded by the instance lock.
	 */
	private final Set<Handler> callbackHandlers;
	protected final boolean serializeToFile;
	protected boolean DEBUG = true;
	protected String debugTag = TAG;

	public CommService(Context ctx, Handler callbackHandler, UUID serviceUUID, String serviceName, boolean readToFile) {
		// Keeping the application context rather than ctx avoids holding on to a shorter-lived
		// context such as an Activity.
		this.ctx = ctx.getApplicationContext();
		this.dataReader = new WeakReference<DataReader>(null);
		this.serviceUUID = serviceUUID;
		this.serviceName = serviceName;
		this.currentState = CommunicationState.DISCONNECTED;
		this.callbackHandlers = new LinkedHashSet<Handler>();
		if (callbackHandler != null) {
			this.callbackHandlers.add(callbackHandler);
		}
		this.serializeToFile = readToFile;
		// start only queues its work, so onStart runs after this constructor and any subclass
		// constructor have returned.
		start();
	}

	public CommService(Context ctx, Handler callbackHandler, String serviceUUID, String serviceName, boolean readToFile) {
		// UUID.fromString throws IllegalArgumentException if the string is not in UUID form.
		this(ctx, callbackHandler, UUID.fromString(serviceUUID), serviceName, readToFile);
	}

	public boolean isConnected() {
		return this.currentState == CommunicationState.CONNECTED;
	}

	/**
	 * Subclasses may override this; the value is copied into every callback Bundle under
	 * HEADER_DEVICE_NAME.
	 */
	public String getName() {
		return "N/A";
	}

	public String getAddress() {
		return "N/A";
	}

	public final Context getContext() {
		return this.ctx;
	}

	public final UUID getUUID() {
		return this.serviceUUID;
	}

	public final CommunicationState getState() {
		return this.currentState;
	}

	public void registerCallbackHandler(Handler handler) {
		if (handler != null) {
			synchronized (this) {
				this.callbackHandlers.add(handler);
			}
		}
	}

	public void unregisterCallbackHandler(Handler handler) {
		if (handler != null) {
			synchronized (this) {
				this.callbackHandlers.remove(handler);
			}
		}
	}

	protected abstract void onStart();
	
	protected abstract void onConnect(E device);
	
	protected abstract void onConnected(InputStream inputStream, OutputStream outputStream);
	
	protected abstract void onDisconnected();
	
	protected abstract E getDevice(String address);
	
	/**
	 * The worker picks up the new reader on its next pass; a pass already inside reader.read keeps
	 * the old one until it returns.
	 */
	public final void setDataReader(DataReader dataReader) {
		this.dataReader = new WeakReference<DataReader>(dataReader);
	}

	protected final synchronized void start() {
		// On the main thread: cancel and drop any worker, force DISCONNECTED (which sends a state
		// callback only if the state changed), then let the subclass begin listening.
		runOnMainThread(new Runnable(){
			@Override
			public void run() {
				if (DEBUG) Logger.d(debugTag, debugTag + ": start");

				// Cancel any thread currently running a connection
				if (socketThread != null) {
					socketThread.cancel();
					socketThread = null;
				}

				setState(CommunicationState.DISCONNECTED);
				onStart();
			}});
	}

	public final synchronized void connect(String address) {
		// getDevice runs on the caller's thread while holding the lock; only the connect itself is
		// deferred to the main thread.
		E device = getDevice(address);
		this.connect(device);
	}

	public final synchronized void connect(E device) {
		if (DEBUG) Logger.d(debugTag, debugTag + ": eventually connecting to " + device);

		final E finalDevice = device;
		
		runOnMainThread(new Runnable(){
			@Override
			public void run() {
				// Checked when the runnable runs, so a second connect queued while an attempt is
				// in progress is ignored rather than calling onConnect twice.
				if (getState() != CommunicationState.CONNECTING) {
					if (DEBUG) Logger.d(debugTag, debugTag + ": connect to: " + finalDevice);
					setState(CommunicationState.CONNECTING);
					onConnect(finalDevice);
				}
			}});
	}

	/**
	 * Called by a subclass once streams are open; on the main thread it replaces any worker, sends
	 * MESSAGE_DEVICE_NAME, moves to CONNECTED, and only then calls onConnected.
	 */
	protected synchronized void setConnectedDevice(final InputStream inputStream, final OutputStream outputStream ) {
		final InputStream finalIn = inputStream;
		final OutputStream finalOut = outputStream;
		
		runOnMainThread(new Runnable(){
			@Override
			public void run() {
				// Cancel any thread currently running a connection
				if (socketThread != null) {
					// The old worker is cancelled, and the field is overwritten just below, so
					// only the new thread stays referenced here.
					socketThread.cancel();
				}
				
				// Start the thread to manage the connection and perform transmissions
				socketThread = new SocketThread(finalIn, finalOut);
				socketThread.start();
		
				sendCallback(MessageType.MESSAGE_DEVICE_NAME);
		
				// Initialization is complete, set connected state.
				setState(CommunicationState.CONNECTED);
				
				onConnected(finalIn, finalOut);
			}});
	}

	/**
	 * Setting DISCONNECTED first makes write return early while the worker is torn down; the final
	 * start queues another runnable, so the service goes back to listening instead of staying
	 * idle.
	 */
	public final synchronized void stop() {
		runOnMainThread(new Runnable(){
			@Override
			public void run() {
				if (DEBUG) Logger.d(debugTag, "Stop called.");
				setState(CommunicationState.DISCONNECTED);
						
				if (socketThread != null) {
					socketThread.cancel();
					socketThread = null;
				}
				
				onDisconnected();
				
				// restart the background socket
				start();
			}});
	}

	/**
	 * Write to the SocketThread in an unsynchronized manner
	 *
	 * @param out The bytes to write
	 * @param len The number of bytes to write
	 */
	public void write(byte[] out, int len) {
		// Create temporary object
		SocketThread r;
		// Synchronize a copy of the SocketThread
		if (this.currentState != CommunicationState.CONNECTED) {
			// Fast path that reads the volatile state without taking the lock.
			Log.d(debugTag, "not connected");
			return;
		}

		// Only the field read is locked; the write itself runs outside the lock so a slow stream
		// does not block synchronized methods such as sendCallback.
		synchronized (this) {
			r = this.socketThread;
		}

		if (r == null) {
			Log.d(debugTag, "not connected");
			return;
		}

		// Perform the write unsynchronized
		r.write(out, len);
	}

	/**
	 * Indicate that the connection attempt failed.
	 */
	protected final void connectionFailed() {
		// Order matters: DISCONNECTED is set (one MESSAGE_STATE_CHANGE if it changed), the
		// subclass tears down, MESSAGE_UNABLE_TO_CONNECT is sent, then start queues the restart,
		// whose own setState sends nothing because the state is already DISCONNECTED.
		runOnMainThread(new Runnable(){
			@Override
			public void run() {
				if (DEBUG) Logger.d(debugTag, debugTag + ": connection failed");
				setState(CommunicationState.DISCONNECTED);
		
				onDisconnected();
				
				// Send a failure message back to the Activity
				Log.i("bt", "connectionFailed:MESSAGE_UNABLE_TO_CONNECT");
				sendCallback(MessageType.MESSAGE_UNABLE_TO_CONNECT);
		
				// Start the service over to restart listening mode
				start();
			}});
	}

	/**
	 * Indicate that the connection was lost and notify the UI Activity.
	 */
	protected final void connectionLost() {
		// Same sequence as connectionFailed but reports MESSAGE_CONNECTION_LOST; the worker calls
		// it when a read or write throws while the worker has not been cancelled.
		runOnMainThread(new Runnable(){
			@Override
			public void run() {
				if (DEBUG) Logger.d(debugTag, debugTag + ": connection lost");
				setState(CommunicationState.DISCONNECTED);
				
				onDisconnected();

				// Send a failure message back to the Activity
				sendCallback(MessageType.MESSAGE_CONNECTION_LOST);
		
				// Start the service over to restart listening mode
				start();
			}});
	}

	/**
	 * Only a real change is reported, with arg1 of MESSAGE_STATE_CHANGE set to state.getValue();
	 * setting the current state again sends nothing.
	 */
	protected final synchronized void setState(CommunicationState state) {
		if (this.currentState != state) {
			if (DEBUG) Logger.d(debugTag, "setState() " + this.currentState + " -> " + state);
			this.currentState = state;
			sendCallback(MessageType.MESSAGE_STATE_CHANGE, this.currentState.getValue());
		}
	}


	/**
	 * Convenience overloads: -1 marks an unused arg1 or arg2, and null marks an absent obj or
	 * Bundle.
	 */
	public final synchronized void sendCallback(MessageType type) {
		sendCallback(type, -1, -1, null, null);
	}

	public final synchronized void sendCallback(MessageType type, Bundle metaData) {
		sendCallback(type, -1, -1, null, metaData);
	}

	public final synchronized void sendCallback(MessageType type, int arg1) {
		sendCallback(type, arg1, -1, null, null);
	}

	public final synchronized void sendCallback(MessageType type, int arg1, Bundle metaData) {
		sendCallback(type, arg1, -1, null, metaData);
	}

	public final synchronized void sendCallback(MessageType type, int arg1, int arg2) {
		sendCallback(type, arg1, arg2, null, null);
	}

	public final synchronized void sendCallback(MessageType type, int arg1, int arg2, Bundle metaData) {
		sendCallback(type, arg1, arg2, null, metaData);
	}

	public final synchronized void sendCallback(MessageType type, int arg1, int arg2, Object obj) {
		sendCallback(type, arg1, arg2, obj, null);
	}

	/**
	 * Sends one Message per registered handler, each with its own copy of metaData, so the three
	 * header keys set here override same-named keys without changing the caller's Bundle; the lock
	 * keeps registration changes out during iteration, and with no handlers nothing is sent.
	 */
	public final synchronized void sendCallback(MessageType msgType, int arg1, int arg2, Object obj, Bundle metaData) {
		for (Handler handler : this.callbackHandlers) {
			Message msg = handler.obtainMessage(msgType.getValue(), arg1, arg2, obj);
			Bundle data = metaData != null ? new Bundle(metaData) : new Bundle();
			data.putString(HEADER_DEVICE_ADDRESS, this.getAddress());
			data.putString(HEADER_DEVICE_NAME, this.getName());
			data.putString(HEADER_SERVICE_UUID, this.serviceUUID.toString());
			msg.setData(data);
			msg.sendToTarget();
		}
	}

	/**
	 * The current worker; replaced on the main thread and read under the lock by write.
	 */
	private SocketThread socketThread;

	/**
	 * Worker bound to one pair of streams; it extends ServiceThread and relies on that class's
	 * isCanceled flag and cancel().
	 */
	private class SocketThread extends ServiceThread {

		private final String NAME = "SocketThread";
		/**
		 * Message code for a write request; arg1 carries the length and obj the byte array.
		 */
		private final int WHAT_WRITE = 2;

		private final InputStream inStream;
		private final OutputStream outStream;

		public SocketThread(InputStream in, OutputStream out) {
			if (DEBUG) Logger.d(debugTag, "ConnectedThread: Create");

			// Set the name for the Thread
			setName(NAME + "_" + serviceName);

			// Get the input stream from the Socket
			inStream = in;

			// Get the output stream from the Socket
			outStream = out;
		}

		@Override
		public void onExecute() {
			if (DEBUG) Logger.i(debugTag, "ConnectedThread: Run " + serializeToFile);

			// Keep listening to the InputStream while connected
			while (true && !isCanceled) {
				try {
					DataReader reader = CommService.this.dataReader.get();
					if (reader != null) {
						reader.read(inStream);
					} else {
						if (serializeToFile) {
							readToFile();
						} else {
							readToString();
						}
					}
				} catch (Exception e) {
					if (DEBUG) Logger.e(debugTag, "ConnectedThread: " + (isCanceled ? "closed. " : "died."));
					if (!isCanceled) {
						
						connectionLost();
					}
					break;
				}
			}
		}

		@Deprecated
		private void closeSockets() {
			try {
				if (outStream != null) {
					outStream.close();
				}
			} catch (Exception e) {
				if (DEBUG) Logger.e(debugTag, "ConnectedThread: close() of output stream failed", e);
			}

			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (Exception e) {
				if (DEBUG) Logger.e(debugTag, "ConnectedThread: close() of input stream failed", e);
			}
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onHandleMessage(Message msg) {
			switch (msg.what) {
				case WHAT_WRITE:
					writeThreaded((byte[]) msg.obj, msg.arg1);
					break;
				}
		}

		/**
		 * Holds the bytes of a line not yet ended by '\n' across calls to readToString; it is
		 * reset after each line is sent.
		 */
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();

		/**
		 * Reads a chunk of up to 1024 bytes and sends each '\n'-terminated line in it as one
		 * message, decoded whole; bytes after the last newline wait for the next read.
		 */
		private void readToString() throws IOException {
			byte[] buffer = new byte[1024];
			int bytesRead = inStream.read(buffer);
			// At end of stream read returns -1; the throw is handled by onExecute as a lost
			// connection.
			if (bytesRead < 0) {
				throw new IOException("End of stream");
			}
			// For example, a read of "ab\ncd" sends "ab" and keeps "cd"; a later "e\n" sends
			// "cde". The '\n' itself is never included, a lone '\n' sends an empty string, and
			// decoding waits for the newline, so a UTF-8 character split across reads is still
			// decoded intact.
			for (int i = 0; i < bytesRead; i++) {
				if (buffer[i] != '\n') {
					line.write(buffer[i]);
				} else {
					sendCallback(MessageType.MESSAGE_READ, -1, -1, line.toString("UTF-8"));
					line.reset();
				}
			}
		}

		/**
		 * Canonical paths resolve ".." and symbolic links; the trailing separator stops a sibling
		 * such as /base2 from matching /base, and the folder itself does not count as inside.
		 */
		private boolean isInsideFolder(File folder, File file) throws IOException {
			String basePath = folder.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		}

		/**
		 * Receives one file framed by the header described below, reading until the announced
		 * length has arrived, then sends MESSAGE_READ with the id and a JSON array of the name and
		 * storage flag.
		 */
		private void readToFile() throws Exception {

			FileOutputStream fos = null;

			int bytesRead;
			byte[] buffer = new byte[1024];

			String messageID = null;
			String messageName = null;
			boolean messageOnSDCard = false;

			long totalBytesRead = 0;
			long receivedFileLength = 0;
			try {
				while (true) {
					bytesRead = inStream.read(buffer);
					if (bytesRead < 0) {
						throw new IOException("End of stream");
					}

					if (fos == null) {
						// Header: id length, name length, SD card flag, 8-byte file length, id, name
						int messageIDLength = buffer[0] & 0xff;
						int fileNameLength = buffer[1] & 0xff;

						if (messageIDLength < 0 || messageIDLength > 255 ||
							fileNameLength < 0 || fileNameLength > 255) {
							// A break returns normally without a callback; onExecute then starts a
							// fresh pass that reads the next chunk as a new header.
							break;
						} else {
							messageOnSDCard = buffer[2] == 0x01;
							// The eight length bytes start at offset 3, right after the storage
							// flag.
							receivedFileLength = Utils.longFromByteArray(buffer, 3);
	
							messageID = new String(buffer, 3 + 8, messageIDLength, "UTF-8");
							messageName = new String(buffer, 3 + 8 + messageIDLength, fileNameLength, "UTF-8");
	
							// An empty id or name stops this file before any output is opened.
							if (TextUtils.isEmpty(messageName) || TextUtils.isEmpty(messageID)) {
								break;
							}
	
							if (messageOnSDCard) {
								File baseFolder = Environment.getExternalStorageDirectory();
								File file = new File(baseFolder, messageName);
								// Rejects names, such as ones using "..", that resolve outside
								// external storage.
								if (!isInsideFolder(baseFolder, file)) {
									break;
								}
								File folder = new File(file.getParent());
								if(!folder.exists()) folder.mkdirs();
								fos = new FileOutputStream(file, false);
							} else {
								// openFileOutput creates or truncates a file in the app's private
								// files directory and throws for a name containing a path
								// separator, which leads to the catch below.
								fos = ctx.openFileOutput(messageName, Context.MODE_PRIVATE);
							}
	
							// With an id length of 4 and a name length of 8, content starts at 3 +
							// 8 + 4 + 8 = 23.
							int byteStartOffset = 3 + 8 + messageIDLength + fileNameLength;
	
							if (bytesRead > byteStartOffset) {
								fos.write(buffer, byteStartOffset, bytesRead - byteStartOffset);
								totalBytesRead += (bytesRead - byteStartOffset);
							}
	
							// If the header chunk did not complete the file, the next chunk is
							// read here for the shared write below; otherwise bytesRead is 0 and
							// that write adds nothing.
							if (totalBytesRead < receivedFileLength) {
								bytesRead = inStream.read(buffer);
							} else {
								bytesRead = 0;
							}
						}
					}

					// Chunks after the header carry only content, so each one is written whole.
					fos.write(buffer, 0, bytesRead);
					totalBytesRead += bytesRead;

					if (totalBytesRead < receivedFileLength) {
						continue;
					} else {
						fos.flush();
						fos.close();
		
						// The same id and JSON [name, onSDCard] pair is sent twice: as a JSON
						// object string in obj and as entries in the Bundle.
						Hashtable<String, String> data = new Hashtable<String, String>();
						data.put("MESSAGE_ID", messageID);
						String messageString = new Gson().toJson(new String[] {messageName, String.valueOf(messageOnSDCard)});
						data.put("MESSAGE", messageString);		
		
						Bundle bundle = new Bundle();
						bundle.putString("MESSAGE_ID", messageID);
						bundle.putString("MESSAGE", messageString);
		
						sendCallback(MessageType.MESSAGE_READ, -1, -1, new Gson().toJson(data, new TypeToken<Hashtable<String, String>>() {}.getType()), bundle);
						
						break;
					}
				}
			} catch (Exception e) {
				// Once the header has supplied an id, any failure sends a MESSAGE_READ whose
				// MESSAGE is FAILURE unless the thread was cancelled; the file is then closed and
				// the exception rethrown so that onExecute ends the worker.
				if (!isCanceled && messageID != null) {
					Hashtable<String, String> data = new Hashtable<String, String>();
					data.put("MESSAGE_ID", messageID);
					data.put("MESSAGE", "FAILURE");

					Bundle bundle = new Bundle();
					bundle.putString("MESSAGE_ID", messageID);
					bundle.putString("MESSAGE", "FAILURE");

					sendCallback(MessageType.MESSAGE_READ, -1, -1, new Gson().toJson(data, new TypeToken<Hashtable<String, String>>() {}.getType()), bundle);
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException closeException) {
						if (DEBUG) Logger.e(debugTag, "ConnectedThread: close() of file stream failed", closeException);
					}
				}
				throw e;
			}
		}

		/**
		 * Write to the connected OutStream.
		 *
		 * @param buffer The bytes to write
		 */
		public void write(byte[] buffer, int len) {
			// Writes on the calling thread; the WHAT_WRITE path in onHandleMessage reaches the
			// same code.
			writeThreaded(buffer, len);
		}

		public void writeThreaded(byte[] buffer, int len) {
			// The payload and optional newline are collected first so they reach the stream in one
			// writeTo call; any exception, including a len beyond the array, cancels this worker
			// and then calls connectionLost.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				bos.write(buffer, 0, len);

				if (appendNewline ) { 
					bos.write('\n');  // Appending a newline to the output.
				}
				bos.writeTo(outStream);
			} catch (Exception e) {
				Log.e(debugTag, "Exception during write", e);
				this.cancel();
				connectionLost();
			}
		}
	}

	public void addToDebugTag(String extraTag) {
		// Replaces rather than appends: the result is always TAG plus extraTag, so two calls with
		// "A" give "socketA", not "socketAA".
		debugTag = TAG + extraTag;
	}

	public void setDebugging(boolean isDebug) {
		// Controls only Logger output; the Log.d, Log.i and Log.e calls in write, connectionFailed
		// and writeThreaded log regardless.
		this.DEBUG = isDebug;
	}

	public void appendNewline(boolean append) {
		// Takes effect on the next write.
		this.appendNewline = append;
	}
}
