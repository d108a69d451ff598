package com.dalvefen.sg.common.CommServices.obex;

import android.os.Bundle;

import com.dalvefen.sg.common.CommServices.CommService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * An extension of the {@link ObexClient} that 
 * implements OBEX GET requests.
 * 
 * Use the get() methods to specify data to be retrieved.
 *
 */
public class ObexGet extends ObexClient{


	public static final String SERVICE_NAME = "OPP_Server";
	public static final String OPP_UUID     = "c1d25690-82d1-11e3-baa7-0800200c9a66";

	private static final String TAG = "OBEX_Get";
	/**
	 * This hides ObexClient's instance DEBUG, so setting it does not enable the base class
	 * logging.
	 */
	public static final boolean DEBUG = false;

	/**
	 * Every CONNECT response resets this to 0 and every GET response increments it. A value of 0
	 * makes createGetRequest use opcode 3.
	 */
	private int packetCount;

	/**
	 * This is a FIFO queue: get() appends and setConnectHeader removes the head. Each entry runs
	 * its own CONNECT, GET and DISCONNECT cycle.
	 */
	private final ArrayList<GetRequest> requests = new ArrayList<GetRequest>();
	private GetRequest currentRequest;

	/**
	 * Creates the GetClient and ties it to the provided commService.
	 * 
	 * @param service The {@link CommService} to use.
	 */
	public ObexGet(CommService<?> service )
	{
		super(service);
	}


	/**
	 * Queue a File GET object request from the server.
	 * @param request Object request to get from server.
	 * @param requestName Name given to the request.
	 * @param saveTo The File to save it to.
	 * @throws IllegalArgumentException If saveTo is null.
	 * @throws IOException trying to create or writing to the file.
	 */
	public void get(final String request, final String requestName, final File saveTo) throws IllegalArgumentException, IOException
	{
	    get(request, requestName, saveTo, "");
	}

    /**
     * Queue a File GET object request from the server.
     * @param request Object request to get from server.
     * @param requestName Name given to the request.
     * @param saveTo The File to save it to.
     * @param mimeType The mime-type of the data being requested.
     * @throws IllegalArgumentException If saveTo is null.
     * @throws IOException trying to create or writing to the file.
     */
    public void get(final String request, final String requestName, final File saveTo, final String mimeType) throws IllegalArgumentException, IOException
    {
        if (saveTo == null)
        {
            throw new IllegalArgumentException("Can not write to null file.");
        }

        if (!saveTo.exists())
        {
            if (!saveTo.createNewFile())
            {
                throw new IOException("Can not create file.");
            }
        }

        if (!saveTo.canWrite())
        {
            throw new IOException("Do not have permissions to write to the file.");
        }

        // add the request to the queue
        requests.add(new FileGetRequest(request+":"+requestName, mimeType, saveTo));

        // A transfer starts only when idle and connected. Otherwise onConnected, or the DISCONNECT
        // response of the running transfer, picks the entry up.
        if(currentRequest == null && commService.isConnected())
        {
            sendConnectHeader();
        }
    }

	@Override
	public boolean hasPendingRequests()
	{
		return currentRequest != null || requests.size() > 0;
	}

	@Override
	protected void onConnected()
	{
		// If there are queued requests send them.
		if(currentRequest == null && requests.size() > 0)
		{
			sendConnectHeader();
		}
	}
	
	@Override
	protected void onDisconnected()
	{
		// Only the active request is closed; queued entries stay and start on the next connect.
		if(currentRequest != null)
		{
			try {
				currentRequest.finish();
				currentRequest = null;
			} catch (IOException e) {}
		}
	}

	@Override
	protected void setConnectHeader(ConnectHeaderset connectHeader) {
		// Take the next request from the queue.
		currentRequest = requests.remove(0);
		// requests.remove(0) throws on an empty queue, so every caller of sendConnectHeader here
		// ensures requests is non-empty first.
		onClientRequestStart(currentRequest.request, currentRequest.toBundle());
	}

	@Override
	protected void onResponse(Headerset request, Headerset response)
	{
		// super runs first so the timer is stopped and the connection id is stored before the
		// first GET is built, because request() adds that id.
		super.onResponse(request, response);
		
		if(request == null || response == null)
		{
			return;
		}

		try
		{
			switch (request.getOpCode()) {
			case Headerset.CONNECT:
			{
				packetCount = 0;

				// Only -96 starts the GET; after any other response no GET is sent.
				if (response.getOpCode() == Headerset.SUCCESS)
				{
					request(createGetRequest(true));
				}
				else
				{
					// failure to connect.
					final GetRequest failed = currentRequest;
					currentRequest = null;
					failed.cancel();
					failed.finish();
					onClientRequestAbort(failed.request, failed.toBundle());

					// If there are queued requests send them.
					if(requests.size() > 0)
						sendConnectHeader();
					else
						onClientFinish();
				}

				break;
			}
			// An ABORT response discards the data through cancel, then falls into the DISCONNECT
			// cleanup below; no DISCONNECT is sent for it.
			case Headerset.ABORT:
			{
				currentRequest.cancel();
				// no break
			}
			case Headerset.DISCONNECT:
			{
				currentRequest.finish();
				// Cleared here so the next sendConnectHeader can take the next entry.
				currentRequest = null;

				// If there are queued requests send them.
				if(requests.size() > 0)
					sendConnectHeader();
				else
					onClientFinish();

				break;
			}
			// The first GET (opcode 3) and later ones (-125) share the same handling.
			case Headerset.GET:
			{
				// no break
			}
			case Headerset.FINAL_GET:
			{
				packetCount++;

				byte[] data = null;
				// Header 72 is used when present, otherwise 73. data stays null if neither is
				// present.
				if(response.hasHeader(Headerset.BODY))
				{
					data = (byte[])response.getHeader(Headerset.BODY);
				}
				else
				{
					data = (byte[])response.getHeader(Headerset.END_OF_BODY);
				}
				
				// Each response carrying header -61 replaces the total length used for progress.
				if(response.hasHeader(Headerset.LENGTH)){
					final Long length = (Long)response.getHeader(Headerset.LENGTH);
					currentRequest.setGetLength(length);
				}

				if(data != null)
				{
					// write data to output stream.
					currentRequest.write(data);				
				}

				if(response.getOpCode() == Headerset.SUCCESS)
				{
					// DISCONNECT is sent first. The file is flushed and closed only when its
					// response arrives, which is after this success callback.
					finishTransfer();
					onClientRequestSuccess(currentRequest.request, currentRequest.toBundle());
				}
				else if(response.getOpCode() == Headerset.CONTINUE)
				{
					// packetCount is now at least 1, so this and later GETs use opcode -125 and
					// carry no name.
					request(createGetRequest(false));
					onClientProgress(currentRequest.request, currentRequest.getPercentageComplete(), currentRequest.toBundle());
				}
				else {
					// failure for some reason.
					abort();
					onClientRequestAbort(currentRequest.request, currentRequest.toBundle());
				}

				break;
			}
			default:
			{
				// If the request is not recognized then do nothing.
			}
			}
		}
		catch(IOException e)
		{
			// IO error writing to file, etc..
			// cancel request completely.
			abort();
		}
	}

	@Override
	protected void onResponseTimeout(Headerset request) {
		super.onResponseTimeout(request);

		// stop the current request
		if(currentRequest != null)
		{
			currentRequest.cancel();
			try {
				currentRequest.finish();
			} catch (IOException e) {}

			onClientRequestAbort(currentRequest.request, currentRequest.toBundle());
		}
	}


	/**
	 * Create a GET request header based on how many packets have
	 * been received.
	 * 
	 * @param initial Whether the name of the request is to be added.
	 * @return The GET request header.
	 */
	private Headerset createGetRequest(boolean initial)
	{
		// For example, after the CONNECT response packetCount is 0, giving opcode 3; after the
		// first GET response it is 1, giving -125.
		final byte op = packetCount == 0 ? Headerset.GET : Headerset.FINAL_GET;
		final Headerset request = Headerset.createHeader(op);

		if(initial)
		{
			request.setHeader(Headerset.NAME, currentRequest.request);
		}

		return request;
	}


	private static abstract class GetRequest
	{
		final protected String request;
		final protected String mimeType;
		final protected long connectionId;
		/**
		 * This is a double so the division in write() is floating point. Integer.MIN_VALUE means
		 * the length is unknown.
		 */
		protected double getLength = Integer.MIN_VALUE;
		private long totalWritten = 0;
		private float percentageComplete = -1;
		String dataType = "dalvefen/rawData";

		OutputStream os;

		public GetRequest(String request, String mimeType, long connectionId)
		{
			this.request = request;
			this.mimeType = mimeType == null? "" : mimeType;
			this.connectionId = connectionId;
		}

		public GetRequest(String request, String mimeType)
		{
			this(request, mimeType, Integer.MIN_VALUE);
		}

		public void setGetLength(final long length)
		{
			this.getLength = length;
		}

		public void write(byte[] data) throws IOException
		{
			totalWritten += data.length;

			// The result is a fraction, not a percent: 2048 bytes written of 8192 gives 0.25. It
			// stays -1 until a length header is seen, and exceeds 1 if more bytes arrive than
			// stated.
			this.percentageComplete = (getLength != Integer.MIN_VALUE)
					? (float)(totalWritten/getLength) : -1;

			os.write(data);
		}

		public float getPercentageComplete()
		{
			return this.percentageComplete;
		}

		public abstract void cancel();

		public void finish() throws IOException
		{
			os.flush();
			os.close();
		}

		/**
		 * Create a Bundle that gives information on the request.
		 * This is to be used when notifying the info of the request
		 * over the connection status callback.
		 * 
		 * @return A Bundle with data used to notify about the request.
		 */
		public Bundle toBundle()
		{
			// request is "descrip:name" as built by get(). descrip is the text before the first
			// ':' and name the text between the first and second ':'. split keeps trailing empty
			// strings, so an empty requestName gives an empty arrs[1].
			final String[] arrs = request.split(":", -1);
			final String descrip = arrs[0];
			String name = arrs[1];

			final int index = name.lastIndexOf(File.separator);

			// Only a separator after index 0 strips the path: "dir/a.txt" gives "a.txt", while
			// "/a.txt" is kept whole.
			if(index > 0)
			{
				name = name.substring(index+1);
			}

			// Add information about the data to the message.
			Bundle bundle = new Bundle();
			bundle.putString(NAME_STRING, name);
			bundle.putString(MIME_TYPE_STRING, mimeType);
			bundle.putString(MIME_TYPE_DESCRIP_STRING, descrip);
			// Requests queued by get() carry Integer.MIN_VALUE here, so the string is
			// "-2147483648".
			bundle.putString(CONNECTIONID_STRING, String.valueOf(connectionId));
			// This is -1 until the server has reported a length.
			bundle.putLong(LENGTH_LONG, getLength != Integer.MIN_VALUE ? (long) getLength : -1);
			bundle.putBoolean(SAVE_TO_SD_BOOL, false);

			return bundle;
		}
	}

	private static class DataGetRequest extends GetRequest
	{
		public DataGetRequest(String request, String mimeType)
		{
			this(request, mimeType, Integer.MIN_VALUE);
		}

		public DataGetRequest(String request, String mimeType, long connectionId)
		{
			super(request, mimeType, connectionId);
			this.os = new ByteArrayOutputStream();

			this.dataType = "dalvefen/objectData";
		}

		@Override
		public void cancel()
		{
			// The cast holds because the constructor always assigns a ByteArrayOutputStream.
			ByteArrayOutputStream bos = (ByteArrayOutputStream)os;
			bos.reset();
		}
	}

	private static class FileGetRequest extends GetRequest
	{
		File file;

		public FileGetRequest(String request, File file) throws IOException
		{
			this(request, null, file);

		}

		public FileGetRequest(String request, File file, long connectionId) throws IOException
		{
			this(request, null, file, connectionId);
		}

		public FileGetRequest(String request, String mimeType, File file) throws IOException
		{
			this(request, mimeType, file, Integer.MIN_VALUE);
		}

		public FileGetRequest(String request, String mimeType, File file, long connectionId) throws IOException
		{
			super(request, mimeType, connectionId);
			// FileOutputStream creates or truncates the file now, when the request is queued, not
			// when the transfer starts.
			this.os =  new FileOutputStream(file);
			this.file = file;

			this.dataType = "fileData";
		}

		@Override
		public void cancel()
		{
			// Both callers run cancel before finish(), so the file is deleted while its stream is
			// still open; the result of delete is ignored.
			file.delete();
		}
	}
}
