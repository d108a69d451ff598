/*
 * Queues outgoing OBEX PUT transfers of byte arrays, files and serialized objects, and sends them
 * one at a time. Each put call wraps its payload in a request holding an open InputStream and
 * appends it to a FIFO queue. If nothing is in flight and the service is connected, it then calls
 * sendConnectHeader. setConnectHeader moves the queue head into currentRequest, and onResponse
 * drives the transfer: a successful CONNECT starts the first PUT packet, CONTINUE sends the next
 * chunk, and DISCONNECT or ABORT moves on to the next queued request or calls onClientFinish.
 * Serializable arrays are turned into bytes on a background thread and then queued as data puts,
 * with shared state guarded by this instance's monitor.
 */
package com.dalvefen.sg.common.CommServices.obex;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalvefen.sg.common.CommServices.CommService;
import com.dalvefen.sg.common.Utils;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * The Class ObexPut.
 */
public class ObexPut extends ObexClient {

	private static final String			TAG				= "OBEX_Put";
	/**
	 * Counts PUT responses for the current request and is reset to 0 on each CONNECT response;
	 * createPutRequest adds the metadata headers only while it is 0, so only the first packet of a
	 * transfer carries them.
	 */
	private int							putPacketCount	= 0;

	/**
	 * The request in flight, or null when idle. Every put path checks it before starting a
	 * connect, so at most one transfer runs at a time.
	 */
	private PutRequest					currentRequest;
	/**
	 * Waiting requests in FIFO order. Each one already holds an open stream, which
	 * cancelAllPending closes.
	 */
	private final List<PutRequest>		requests		= new LinkedList<PutRequest>();
	/**
	 * Serialization threads that have not yet queued their data. They count as pending work until
	 * each removes itself at the end of run.
	 */
	private final List<PutSerializables>	putThreads		= new LinkedList<PutSerializables>();

	/**
	 * The PutRequest.
	 */
	private abstract class PutRequest {

		/** The name. */
		final String		name;

		/** The type. */
		final String		type;

		/** The descrip. */
		final String		descrip;

		/** The save to sd card. */
		final boolean		saveToSdCard;

		/** The length. */
		final long			length;

		/** The is. */
		InputStream			is;

		/** The manual connection id */
		final Long				connectionId;

		/**
		 * Instantiates a new put request.
		 */
		public PutRequest( final String name, final String type, final String descrip, final boolean saveToSdCard, final long length ) {
			// A null connectionId marks a request without a manual connection id; toBundle then
			// stores the text "null" under "connectId".
			this.connectionId = null;
			this.name = name;
			this.type = type;
			this.descrip = descrip;
			this.saveToSdCard = saveToSdCard;
			this.length = length;
		}

		public PutRequest( final String name, final String type, final String descrip, final boolean saveToSdCard, final long length, final long connectionId ) {
			this.connectionId = connectionId;
			this.name = name;
			this.type = type;
			this.descrip = descrip;
			this.saveToSdCard = saveToSdCard;
			this.length = length;
		}

		/**
		 * Gets the perc bytes sent.
		 */
		public double getPercentageSent() {
			try {
				// Derives the fraction sent from the bytes still unread; for example, length 1000
				// with 250 available gives 1 - 0.25 = 0.75. Returns -1 if the stream cannot
				// report.
				return 1 - (double) is.available() / length;
			} catch ( final IOException e ) {
				return -1;
			}
		}

		/**
		 * Gets a bundle of data
		 */
		public Bundle toBundle() {
			Bundle bun = new Bundle();
			bun.putString( "name", name );
			bun.putString( "mimeType", type );
			bun.putString( "descrip", descrip );
			bun.putString( "connectId", String.valueOf( connectionId ) );
			bun.putLong( "length", length );
			bun.putBoolean( "saveToSd", saveToSdCard );
			return bun;
		}

	}

	/**
	 * The Class DataRequest.
	 */
	private class DataRequest extends PutRequest {

		/** The data. */
		final byte[]	data;

		/**
		 * Instantiates a new data request.
		 */
		public DataRequest( final byte[] data, final String name, final String type, final String descrip ) {
			this( data, name, type, descrip, false );
		}

		/**
		 * Instantiates a new data request.
		 */
		public DataRequest( final byte[] data, final String name, final String type, final String descrip, final boolean saveToSdCard ) {
			// Length comes from the array size, and the stream reads the same array from its
			// start.
			super( name, type, descrip, saveToSdCard, data.length );
			this.data = data;
			is = new ByteArrayInputStream( this.data );
		}

		/**
		 * Instantiates a new data request.
		 */
		public DataRequest( final byte[] data, final String name, final String type, final String descrip, final boolean saveToSdCard,
				final long connectionId ) {
			super( name, type, descrip, saveToSdCard, data.length, connectionId );
			this.data = data;
			is = new ByteArrayInputStream( this.data );
		}
	}

	/**
	 * The Class FileRequest.
	 */
	private class FileRequest extends PutRequest {

		/** The file. */
		final File	file;

		/**
		 * Instantiates a new file request.
		 */
		public FileRequest( final File file, final String name, final String type, final String descrip ) throws FileNotFoundException {
			this( file, name, type, descrip, false );
		}

		/**
		 * Instantiates a new file request.
		 */
		public FileRequest( final File file, final String name, final String type, final String descrip, final boolean saveToSdCard )
				throws FileNotFoundException {
			// Length is taken from the file when the request is built. Opening the FileInputStream
			// here means an unreadable file throws before anything is queued.
			super( name, type, descrip, saveToSdCard, file.length() );
			this.file = file;
			is = new FileInputStream( this.file );
		}

		/**
		 * Instantiates a new file request.
		 */
		public FileRequest( final File file, final String name, final String type, final String descrip, final boolean saveToSdCard,
				final long connectionId ) throws FileNotFoundException {
			super( name, type, descrip, saveToSdCard, file.length(), connectionId );
			this.file = file;
			is = new FileInputStream( this.file );
		}
	}

	/**
	 * Instantiates a new OBEX put.
	 *
	 * @param commService the comm service
	 */
	public ObexPut( final CommService commService ) {
		super( commService );
	}

	/**
	 * Put, to the connected receiver, serialized objects.
	 *
	 * @param put the objects
	 */
	public synchronized void put( final Serializable[] put, final String descrip ) {
		// A null array or an empty description is dropped without notice. Serialization runs on
		// its own thread; the thread registers itself in putThreads while this lock is held.
		if ( ( put != null ) && !TextUtils.isEmpty( descrip ) ) {
			new PutSerializables( put, descrip ).start();
		}
	}

	public synchronized void put( final Serializable[] put, final String descrip, final long connectionId ) {
		if ( ( put != null ) && !TextUtils.isEmpty( descrip ) ) {
			new PutSerializables( put, descrip, Long.valueOf( connectionId ) ).start();
		}
	}

	/**
	 * Put text data (default)
	 *
	 * @param data the bytes
	 */
	public void put( final byte[] data, final String name, final String descrip ) {
		// Defaults to MIME type text/plain with no SD-card save.
		put( data, name, descrip, "text/plain", false );
	}

	/**
	 * Put data with the given MIME type.
	 *
	 * @param data the bytes
	 */
	public void put( final byte[] data, final String name, final String descrip, final String type ) {
		put( data, name, descrip, type, false );
	}

	/**
	 * Put data with the given MIME type.
	 *
	 * @param data the bytes
	 */
	public void put( final byte[] data, final String name, final String descrip, final String type, final long connectionId ) {
		put( data, name, descrip, type, false, connectionId );
	}

	/**
	 * Put data to the connected receiver.
	 *
	 * @param data the bytes
	 */
	public synchronized void put( final byte[] data, final String name, final String descrip, final String type, final boolean saveToSdCard ) {
		if ( data != null ) {
			// A null name is replaced by the default "dalvefen/rawData". A null data array is ignored
			// silently.
			requests.add( new DataRequest( data, name == null ? "dalvefen/rawData" : name, type, descrip, saveToSdCard ) );
			// Connects only when idle and connected; otherwise the request waits for onConnected
			// or for the current transfer to end.
			if ( ( currentRequest == null ) && commService.isConnected() ) {
				sendConnectHeader();
			}
		}
	}

	/**
	 * Put data to the connected receiver.
	 *
	 * @param data the bytes
	 */
	public void put( final byte[] data, final String name, final String descrip, final boolean saveToSdCard, final long connectionId ) {
		put( data, name, descrip, "text/plain", saveToSdCard, connectionId );
	}

	/**
	 * Put data to the connected receiver.
	 *
	 * @param data the bytes
	 */
	public synchronized void put( final byte[] data, final String name, final String descrip, final String type, final boolean saveToSdCard,
			final long connectionId ) {
		// This overload also drops the data silently when the description is empty, which the
		// overload without a connection id accepts.
		if ( ( data != null ) && !TextUtils.isEmpty( descrip ) ) {
			requests.add( new DataRequest( data, name == null ? "dalvefen/rawData" : name, type, descrip, saveToSdCard, connectionId ) );
			if ( ( currentRequest == null ) && commService.isConnected() ) {
				sendConnectHeader();
			}
		}
	}

	/**
	 * Put a file to the connected receiver.
	 *
	 * @param file the file
	 */
	public void put( final File file, final String descrip ) throws FileNotFoundException {
		put( file, null, descrip, false );
	}

	public void put( final File file, final String descrip, final long connectionId ) throws FileNotFoundException {
		put( file, null, descrip, false, connectionId );
	}

	/**
	 * Put file to the connected receiver.
	 *
	 * @param file the file
	 * @param name the new name
	 */
	public void put( final File file, final String name, final String descrip ) throws FileNotFoundException {
		put( file, name, descrip, false );
	}

	public void put( final File file, final String name, final String descrip, final long connectionId ) throws FileNotFoundException {
		put( file, name, descrip, false, connectionId );
	}

	/**
	 * Put file to the connected receiver, optionally saving to the SD card.
	 *
	 * @param file the file
	 * @param name the new name
	 */
	public synchronized void put( final File file, final String name, final String descrip, final boolean saveToSdCard ) throws FileNotFoundException {
		// Rejects null, missing, unreadable or directory inputs up front, with the same exception
		// that opening the stream would raise.
		if ( ( file == null ) || !file.exists() || !file.canRead() || file.isDirectory() ) {
			throw new FileNotFoundException( "File input can not be accessed or is not a file." );
		}
		// A null name falls back to the file's own name, and an empty or null MIME lookup falls
		// back to text/plain.
		final String fileName = name != null ? name : file.getName();
		final String mime = Utils.getMimeType( file );
		requests.add( new FileRequest( file, fileName, TextUtils.isEmpty( mime ) ? "text/plain" : mime, descrip, saveToSdCard ) );
		if ( ( currentRequest == null ) && commService.isConnected() ) {
			sendConnectHeader();
		}
	}

	public synchronized void put( final File file, final String name, final String descrip, final boolean saveToSdCard, final long connectionId ) throws FileNotFoundException {
		// Also rejects an empty description, reported as the same FileNotFoundException.
		if ( ( file == null ) || !file.exists() || !file.canRead() || file.isDirectory() || TextUtils.isEmpty( descrip ) ) {
			throw new FileNotFoundException( "File input can not be accessed or is not a file." );
		}
		final String fileName = name != null ? name : file.getName();
		final String mime = Utils.getMimeType( file );
		requests.add( new FileRequest( file, fileName, TextUtils.isEmpty( mime ) ? "text/plain" : mime, descrip, saveToSdCard, connectionId ) );
		if ( ( currentRequest == null ) && commService.isConnected() ) {
			sendConnectHeader();
		}
	}

	/**
	 * Cancels all currently pending PUT requests.
	 */
	public synchronized void cancelAllPending() {
		// Only queued requests are closed and removed; the transfer in currentRequest keeps
		// running.
		for ( final PutRequest request : requests ) {
			closeStream( request );
		}
		requests.clear();
		// Threads just get a flag and stay in putThreads until run reaches its locked check and
		// removes itself, so hasPendingRequests stays true until then.
		for ( final PutSerializables thread : putThreads ) {
			thread.cancel();
		}
	}

	/**
	 * Null-tolerant; a failed close is only logged.
	 */
	private void closeStream( final PutRequest request ) {
		if ( ( request != null ) && ( request.is != null ) ) {
			try {
				request.is.close();
			} catch ( final IOException e ) {
				if ( DEBUG ) Logger.e( TAG, "Could not close stream.", e );
			}
		}
	}

	@Override
	public synchronized boolean hasPendingRequests() {
		// True while a transfer runs, requests are queued, or objects are still being serialized.
		return ( currentRequest != null ) || ( requests.size() > 0 ) || ( putThreads.size() > 0 );
	}

	@Override
	protected synchronized void onConnected() {
		// Resumes a queue that built up while the service was disconnected.
		if ( ( currentRequest == null ) && ( requests.size() > 0 ) ) {
			sendConnectHeader();
		}
	}

	@Override
	protected synchronized void setConnectHeader( final ConnectHeaderset connect ) {
		// Requires a non-empty queue, since remove(0) on an empty LinkedList throws. Callers add a
		// request or check the size first.
		currentRequest = requests.remove( 0 );
		// OBEX headers: name, type, description, length
		connect.setHeader( Headerset.NAME, currentRequest.name );
		connect.setHeader( Headerset.TYPE, currentRequest.type );
		connect.setHeader( Headerset.DESCRIPTION, currentRequest.descrip );
		connect.setHeader( Headerset.LENGTH, currentRequest.length );
		// The SD-card flag travels as a single byte, 1 for save and 0 otherwise.
		connect.setAppParameter( Headerset.USE_SD_CARD_PARAM, (byte) ( currentRequest.saveToSdCard ? 1 : 0 ) );
		if ( DEBUG ) Logger.d( TAG, "Sending connect header" );
		onClientRequestStart( currentRequest.name, currentRequest.toBundle() );
	}

	@Override
	protected synchronized void onDisconnected() {
		// Drops the in-flight transfer but does not start the next one; the queue resumes through
		// onConnected.
		closeStream( currentRequest );
		currentRequest = null;
		if ( DEBUG ) Logger.d( TAG, "_____________________ PUT DISCONNECTED" );
	}

	@Override
	protected synchronized void onResponse( final Headerset head, final Headerset response ) {
		super.onResponse( head, response );
		if ( ( head != null ) && ( response != null ) ) {
			try {
				switch ( head.getOpCode() ) {
					case Headerset.CONNECT: {
						// Reset before the first PUT so that packet carries name, type,
						// description, length and SD flag.
						putPacketCount = 0;
						if ( response.getOpCode() == Headerset.SUCCESS ) {
							// Any CONNECT response other than SUCCESS or BAD_REQUEST leaves the
							// request waiting with no further action here.
							request( createPutRequest( currentRequest ) );
						}
						else if ( response.getOpCode() == Headerset.BAD_REQUEST ) {
							// A refused connect reports an abort and starts the next queued one.
							final PutRequest failed = currentRequest;
							// The failed request is kept in a local so its name and bundle can
							// still be reported after currentRequest is cleared.
							closeStream( failed );
							currentRequest = null;
							onClientRequestAbort( failed.name, failed.toBundle() );
							if ( requests.size() > 0 ) {
								sendConnectHeader();
							}
							else {
								onClientFinish();
							}
						}
						break;
					}
					case Headerset.DISCONNECT:
					case Headerset.ABORT:
						// After a disconnect or abort response, the next queued request is
						// started, or the client reports it has finished.
						closeStream( currentRequest );
						currentRequest = null;
						if ( requests.size() > 0 ) {
							sendConnectHeader();
						}
						else {
							onClientFinish();
						}
						break;
					case Headerset.FINAL_PUT:
					case Headerset.PUT:
						// Incremented before the next packet is built, so continuation packets
						// carry only body data.
						++putPacketCount;
						if ( response.getOpCode() == Headerset.SUCCESS ) {
							finishTransfer();
							// currentRequest still refers to the finished transfer here; the
							// DISCONNECT or ABORT branch is what clears it.
							onClientRequestSuccess( currentRequest.name, currentRequest.toBundle() );
						}
						else if ( response.getOpCode() == Headerset.CONTINUE ) {
							request( createPutRequest( currentRequest ) );
							// Progress is read after the next chunk is taken from the stream, so
							// it includes the bytes just packed.
							onClientProgress( currentRequest.name, (float) currentRequest.getPercentageSent(), currentRequest.toBundle() );
						}
						else if ( response.getOpCode() == Headerset.BAD_REQUEST ) {
							abort();
							// The ABORT response branch later closes the stream and moves to the
							// next request.
							onClientRequestAbort( currentRequest.name, currentRequest.toBundle() );
						}
						break;
				}
			}
			catch ( final IOException c ) {
				// Only logged with both opcodes; queue and current request are left as they were.
				if ( DEBUG ) Logger.e( TAG, "IOException with " + (int) head.getOpCode() + " and " + (int) response.getOpCode() );
			}
		}
	}

	/**
	 * Creates and sets up the PUT request.
	 *
	 * @return the PUT headerset, or null if the stream could not be read
	 */
	private Headerset createPutRequest( final PutRequest currentRequest ) {
		Headerset put = null;
		try {
			put = Headerset.createHeader( Headerset.PUT );
			// Metadata headers go only on the first packet of a transfer.
			if ( putPacketCount == 0 ) {
				put.setHeader( Headerset.NAME, currentRequest.name );
				put.setHeader( Headerset.TYPE, currentRequest.type );
				put.setHeader( Headerset.DESCRIPTION, currentRequest.descrip );
				put.setHeader( Headerset.LENGTH, currentRequest.length );
				// The SD flag is sent as a two-byte application parameter: the parameter id
				// followed by 1 or 0.
				put.setHeader( Headerset.APPLICATION_PARAMETER, new byte[] { Headerset.USE_SD_CARD_PARAM, (byte) ( currentRequest.saveToSdCard ? 1 : 0 ) } );
			}
			// Chunk size is the packet limit minus the headers so far plus 12 bytes. If MAX_PACKET
			// were 1000 with 88 header bytes, max is 900: 2000 bytes left sends a 900-byte BODY,
			// and 500 left sends all 500 as END_OF_BODY.
			final long avail = currentRequest.is.available();
			final long heds = put.getCurrentTotalSize() + 12;
			final long max = Headerset.MAX_PACKET - heds;
			// When avail equals max exactly, the packet is a full BODY and the next packet is an
			// empty END_OF_BODY.
			final boolean last = avail < max;
			final int buffSize = (int) ( !last ? max : avail );
			final byte[] buf = new byte[buffSize];
			// The read count is only logged; the whole buffer is sent as the body.
			final int read = currentRequest.is.read( buf );
			put.setHeader( last ? Headerset.END_OF_BODY : Headerset.BODY, buf );
			if ( DEBUG )
				Logger.d( TAG, "avail = " + avail + " heds = " + heds + " max = " + max + " last = " + last + " buffSize = " + buffSize + " read = " + read );
		}
		catch ( final IOException c ) {
			// A read failure aborts the transfer and returns null, which the caller then passes to
			// request.
			abort();
			if ( DEBUG ) Logger.e( TAG, "File IOException while reading stream.", c );
			return null;
		}
		return put;
	}

	/**
	 * Serializes one value off the calling thread, then queues the bytes as an object-data put
	 * under the outer lock.
	 */
	private class PutSerializables extends Thread {

		/**
		 * Receives the whole Serializable array from put, so the request name is the array's
		 * simple class name, such as "String[]" for a String array.
		 */
		Serializable	obj;
		String		descrip;
		Long			connectionId;
		boolean		cancel;

		public PutSerializables( final Serializable obj, final String descrip ) {
			this.obj = obj;
			this.descrip = descrip;
			connectionId = null;
			// Registered during construction, which runs inside the synchronized put, so
			// hasPendingRequests counts the thread before it starts.
			putThreads.add( this );
		}

		public PutSerializables( final Serializable obj, final String descrip, final Long connId ) {
			this.obj = obj;
			this.descrip = descrip;
			connectionId = connId;
			putThreads.add( this );
		}

		public void cancel() {
			// Checked only once, after serialization, so a cancel set before that check keeps the
			// data out of the queue.
			cancel = true;
		}

		@Override
		public void run() {
			// Serialization happens outside the lock so other puts and callbacks are not held up
			// by large objects.
			final byte[] buf = Utils.objectToBytes( obj );
			// Holding the outer lock makes the cancel check and the queuing atomic with respect to
			// cancelAllPending.
			synchronized ( ObexPut.this ) {
			if ( cancel ) {
				putThreads.remove( this );
			}
			else {
				// The nested put re-enters the same monitor; the connection-id variant's
				// description check already holds, because the outer put required a non-empty
				// description.
				if ( connectionId == null ) put( buf, obj.getClass().getSimpleName(), descrip, "dalvefen/objectData" );
				else put( buf, obj.getClass().getSimpleName(), descrip, "dalvefen/objectData", connectionId.longValue() );
				putThreads.remove( this );
			}
			}
		}
	}
}
