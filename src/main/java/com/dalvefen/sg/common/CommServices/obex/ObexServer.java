package com.dalvefen.sg.common.CommServices.obex;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvefen.sg.common.CommServices.CommService;
import com.dalvefen.sg.common.CommServices.DataReader;
import com.dalvefen.sg.common.Enums;
import com.dalvefen.sg.common.ResourceProvider;
import com.dalvefen.sg.common.Utils;
import com.dalvefen.sg.common.VResource;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Hashtable;

public class ObexServer
{
	private static final String TAG = "OBEX_Server";
	public static final String OPP_UUID = "c1d25690-82d1-11e3-baa7-0800200c9a66";
	public static final String SERVICE_NAME = "OPP_Server";

	public static final String SAVE_TO_SD_BOOL = "saveToSd";
	// Name of the data stream
	public static final String MSG_DATA_NAME_STRING = "requestName";
	// The mime type of the data stream
	public static final String MIME_TYPE_STRING = "mimeType";
	// Length of the data stream
	public static final String LENGTH_LONG = "length";
	// Name of the data stream
	public static final String NAME_STRING = "name";
	// Description of the data stream
	public static final String DESCRIP_STRING = "descrip";
	// The connection id of the message
	public static final String CONNECTIONID_STRING = "connectId";
	public boolean DEBUG = true;

	// Private vars
	private ConnectHeaderset connectRequest;
	protected final CommService<?> commService;
	private PendingRequest currentPending;
	private PutRequest currentPut;
	private GetRequest currentGet;
	private final ResourceProvider provider;
	private boolean started = false;

	private enum DataType
	{
		RAW,
		OBJECT,
		FILE
	}

	/**
	 * Constructor
	 * @param service: The CommService used to create the OBEX server
	 * @param resourceProvider: The resource provider to use to get files
	 */
	public ObexServer(final CommService service, final ResourceProvider resourceProvider)
	{
		commService = service;
		commService.appendNewline(false);
		provider = resourceProvider == null ? new ResourceProvider()
		{
			@Override
			public VResource processCommand(String command, Bundle data)
			{
				return null;
			}
		} : resourceProvider;

		service.setDataReader(dataReader);
		service.registerCallbackHandler(callbackHandler);
	}

	protected void onConnected()
	{
		if(!started)
		{
			onServerStart();
			started = true;
		}
	}

	protected void onDisconnected()
	{
		// Call the request finish methods
		if(currentPending != null)
		{
			currentPending.finish();
		}

		try
		{
			if(currentPut != null)
			{
				// A put cut off by the lost link deletes its partial file, as an abort does.
				currentPut.cancel();
				currentPut.finish();
			}
		}
		catch(IOException ioe)
		{

		}
		try
		{
			if(currentGet != null)
			{
				currentGet.finish();
			}
		}
		catch(IOException ioe)
		{

		}

		// Nullify the current vars
		currentGet = null;
		currentPut = null;
		currentPending = null;
		connectRequest = null;

		// Call the lifecycle method
		if(started)
		{
			onServerFinish();
			started = false;
		}
	}

	/**
	 * Do not call this method. this method will be called by other classes to handle requests
	 * @param request
	 * @throws IOException
	 */
	protected void onRequest(final Headerset request) throws IOException
	{
		switch(request.getOpCode())
		{
			case Headerset.CONNECT:
				onConnectRequest((ConnectHeaderset) request);
				break;
			case Headerset.DISCONNECT:
				onDisconnectRequest(request);
				break;
			case Headerset.FINAL_PUT:
			case Headerset.PUT:
				onPutRequest(request);
				break;
			case Headerset.FINAL_GET:
			case Headerset.GET:
				onGetRequest(request);
				break;
			case Headerset.ABORT:
				onAbortRequest(request);
				break;
			default:
				Headerset badrespheader = createOrderedHeaderResponse(request, Headerset.BAD_REQUEST);
				badrespheader.setHeader(Headerset.DESCRIPTION, "opCode " + (int) request.getOpCode() + " is not supported.");
				respond(request, badrespheader);
				break;
		}
	}

	/**
	 * Do not call this method. Using this method will mess up the the state of the class
	 * @param request
	 * @param opCode
	 * @throws IOException
	 */
	protected void respond(final Headerset request, final byte opCode) throws IOException
	{
		Headerset responseheader = createOrderedHeaderResponse(request, opCode);
		respond(request, responseheader);
	}

	/**
	 * Do not call this method. Using this method will mess up the the state of the class
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	protected void respond(final Headerset request, final Headerset response) throws IOException
	{
		// Pick the connection id and uuid for the response, generating a random id on a new connect
		final Long id;
		final String uuid;
		switch(request.getOpCode())
		{
			case Headerset.CONNECT:
			{
				if(request.hasHeader(Headerset.CONNECTION_ID))
				{
					id = (Long) request.getHeader(Headerset.CONNECTION_ID);
					uuid = null;
				}
				else if(request.hasHeader(Headerset.CONNECTION_UUID))
				{
					id = null;
					uuid = (String) request.getHeader(Headerset.CONNECTION_UUID);
				}
				else
				{
					id = Utils.randomLong();
					uuid = null;
				}
				break;
			}
			default:
				id = (Long) request.getHeader(Headerset.CONNECTION_ID);
				uuid = (String) request.getHeader(Headerset.CONNECTION_UUID);
				break;
		}

		// Ensure that the connection id header and uuid header are set correctly
		response.setHeader(Headerset.CONNECTION_ID, id);
		response.setHeader(Headerset.CONNECTION_UUID, uuid);

		// Echo the request opcode as app parameter 4
		response.setAppParameter(Headerset.BYTE_CODE_PARAM, request.opCode);

		// get the buffer
		final byte[] responsestream = response.getHeaderStream();

		// Send the response
		commService.write(responsestream, responsestream.length);
	}

	private PutRequest createPutRequest(final Headerset request) throws IOException
	{
		// Use the values of the pending request if there is one
		final String name;
		if(currentPending != null)
		{
			name = currentPending.name;
		}
		else
		{
			name = "";
		}
		final String type;
		if(currentPending != null)
		{
			type = currentPending.type;
		}
		else
		{
			type = "";
		}
		final String description;
		if(currentPending != null)
		{
			description = currentPending.description;
		}
		else
		{
			description = "";
		}
		final long length;
		if(currentPending != null)
		{
			length = currentPending.length;
		}
		else
		{
			length = -1;
		}
		final String id;
		if(currentPending != null)
		{
			id = currentPending.connectionId;
		}
		else
		{
			id = "";
		}
		boolean saveToSD = currentPending != null
			&& currentPending.connectRequest.hasAppParam(Headerset.USE_SD_CARD_PARAM)
			&& (Byte) currentPending.connectRequest.getAppParam(Headerset.USE_SD_CARD_PARAM) == 1;

			if(currentPending != null)
			{
				Logger.e(TAG, (currentPending != null) + "\n" + currentPending.connectRequest.hasAppParam(Headerset.USE_SD_CARD_PARAM) + "\n" + currentPending.connectRequest.getAppParam(Headerset.USE_SD_CARD_PARAM));
			}

			// Get the name of the new file
			final String fileName;
			if(request.hasHeader(Headerset.NAME) && name.equals(""))
			{
				fileName = (String) request.getHeader(Headerset.NAME);
			}
			else
			{
				fileName = name;
			}

			// Get the mimetype of the new file
			final String mimetype;
			if(request.hasHeader(Headerset.TYPE) && type.equals(""))
			{
				mimetype = (String) request.getHeader(Headerset.TYPE);
			}
			else
			{
				mimetype = type;
			}

			// Get the description of the object
			final String desc;
			if(request.hasHeader(Headerset.DESCRIPTION) && description.equals(""))
			{
				desc = (String) request.getHeader(Headerset.DESCRIPTION);
			}
			else
			{
				desc = description;
			}

			// Get the length of the new file
			final long totalLength;
			if(request.hasHeader(Headerset.LENGTH) && length == -1)
			{
				totalLength = (Long) request.getHeader(Headerset.LENGTH);
			}
			else
			{
				totalLength = length;
			}

			// Get the uid
			final String connectionId;
			if(request.hasHeader(Headerset.CONNECTION_ID) && id.equals(""))
			{
				connectionId = String.valueOf((Long) request.getHeader(Headerset.CONNECTION_ID));
			}
			else if(request.hasHeader(Headerset.CONNECTION_UUID) && id.equals(""))
			{
				connectionId = (String) request.getHeader(Headerset.CONNECTION_UUID);
			}
			else
			{
				connectionId = id;
			}

			// Get the flag to use the SD or internal storage
			if(currentPending != null && currentPending.connectRequest.hasAppParam(Headerset.USE_SD_CARD_PARAM))
			{
				// The put is using the pending's app params to set this
			}
			else if(request.hasAppParam(Headerset.USE_SD_CARD_PARAM))
			{
				// The put request is setting the app param
				saveToSD = (Byte) request.getAppParam(Headerset.USE_SD_CARD_PARAM) == 1;
			}

			if(DEBUG)
			{
				Logger.d(TAG, "Getting new datastream" //
					+ "\nname = " + fileName //
					+ "\nmimetype = " + mimetype //
					+ "\ntotalLength = " + totalLength);
			}

			final PutRequest put;
			// Check if a dalvefen raw stream
			if("dalvefen/rawData".equals(mimetype))
			{
				// Get a raw byte stream
				throw new IOException("Raw data is currently not supported.");
			}
			else if("dalvefen/objectData".equals(mimetype))
			{
				// Collect the serialized object data in memory
				put = new PutDataRequest(fileName, mimetype, desc, totalLength, connectionId);
			}
			else
			{
				// Assume a regular file is the put type
				// Write all data to a file
				// The data type is unknown
				final File file;
				if(saveToSD)
				{
					file = getExternalFile(fileName);
				}
				else
				{
					file = getInternalFile(fileName, false);
				}

				put = new PutFileRequest(file, fileName, mimetype, desc, totalLength, connectionId);
			}
			return put;
	}

	private void onPutRequest(final Headerset request) throws IOException
	{
		final boolean last = request.getOpCode() == Headerset.FINAL_PUT;
		final boolean islastpacket;

		// Check if currentPut hasn't been instantiated
		if(currentPut == null)
		{
			currentPut = createPutRequest(request);
		}

		// Parse the data and write it to the output stream and find if the operation
		// is a last packet
		final byte[] body;
		if(request.hasHeader(Headerset.BODY))
		{
			body = (byte[]) request.getHeader(Headerset.BODY);
			// Check if last flag has been set
			if(last)
			{
				// Already is the last packet
				islastpacket = true;
			}
			else
			{
				// Check to see if it is the last packet
				islastpacket = currentPut.length != -1 && currentPut.currentLength + body.length >= currentPut.length;
			}
		}
		else if(request.hasHeader(Headerset.END_OF_BODY))
		{
			body = (byte[]) request.getHeader(Headerset.END_OF_BODY);
			// This is the final packet
			islastpacket = true;
		}
		else
		{
			// Something went wrong, set it to empty array here, and finish
			body = new byte[0];
			islastpacket = true;
		}
		// Write to the output stream
		currentPut.write(body);

		if(DEBUG)
		{
			Logger.d(TAG, "New put request:"//
				+ "\nname: " + currentPut.name //
				+ "\nmimeType = " + currentPut.type//
				+ "\ndescription = " + currentPut.description //
				+ "\ncurrentLength + " + currentPut.currentLength //
				+ "\ntotalLength = " + currentPut.length //
				+ "\ndatal.length = " + body.length //
				+ "\n islast: " + islastpacket);
		}

		// Set the response of the request
		final byte responselast;
		// Check the end header
		if(islastpacket)
		{
			responselast = Headerset.SUCCESS;
		}
		else
		{
			responselast = Headerset.CONTINUE;
		}

		// Call the corresponding method depending of if it is the last packet.
		if(islastpacket)
		{
			// Send the result of the request
			sendPutData(currentPut);
			currentPut.finish();
			currentPut = null;
		}
		else
		{
			sendPutProgress(currentPut);
		}

		respond(request, responselast);
	}

	private void onGetRequest(final Headerset request) throws IOException
	{
		if(connectRequest == null)
		{
			Headerset badReq = createOrderedHeaderResponse(request, Headerset.BAD_REQUEST);
			badReq.setHeader(Headerset.DESCRIPTION, "Session has not been initiated.");
			respond(request, badReq);
			return;
		}

		GetRequest nextGet = null;

		// Get the filename requested
		final String filename;
		if(request.hasHeader(Headerset.NAME))
		{
			filename = (String) request.getHeader(Headerset.NAME);
		}
		else
		{
			// No header, default to empty string
			filename = "";
		}
		if(DEBUG)
		{
			Logger.d(TAG, "OnGetRequest: " + filename);
		}
		// Get the colon index in the filename request
		final int colon;
		if(!TextUtils.isEmpty(filename))
		{
			colon = filename.indexOf(':');
		}
		else
		{
			colon = -1;
		}
		// Get the command
		final String command;
		if(colon > 1)
		{
			command = filename.substring(0, colon);
		}
		else
		{
			command = filename;
		}
		// Get the data
		final String data;
		if(colon > 1)
		{
			data = filename.substring(colon + 1);
		}
		else
		{
			data = "";
		}

		if(DEBUG)
		{
			Logger.d(TAG, "Get request: " //
				+ "\ncommand = " + command //
				+ "\nfileName = " + data);
		}

		boolean isfirst = false;

		if(currentGet == null)
		{
			// Pass the request off to be processed if this is the first file request
			isfirst = true;
		}
		if(isfirst)
		{
			final Bundle b = new Bundle();
			b.putString("DATA", data);
			final VResource getInfo = provider.processCommand(command, b);

			if(getInfo == null)
			{
				if(DEBUG)
				{
					Logger.e(TAG, "File resource not found.");
				}
			}
			else if(getInfo.hasByteArray())
			{
				if(DEBUG)
				{
					Logger.e(TAG, "Data resource found of type " + getInfo.getMimeType());
				}
				nextGet = new DataRequest(getInfo.getByteArray(), getInfo.getName(), getInfo
					.getMimeType());
			}
			else if(getInfo.hasFile())
			{
				if(DEBUG)
				{
					Logger.e(TAG, "File resource found of type " + getInfo.getMimeType());
				}
				nextGet = new FileGetRequest(getInfo.getFile(), getInfo.getMimeType());
			}
			else
			{
				if(DEBUG)
				{
					Logger.e(TAG, "Data resource format not supported.");
				}
			}
			if(nextGet != null)
			{
				nextGet.command = command;
				// Perform the onServerRequestStart callback
				onServerRequestStart(nextGet.name, nextGet.toBundle());
			}
		}
		else
		{
			// If it isn't the first time then set nextGet to currentGet
			if(DEBUG)
			{
				Logger.d(TAG, "Reusing last get request");
			}
			nextGet = currentGet;
		}

		// Set the current get to what was found
		currentGet = nextGet;

		if(currentGet == null)
		{
			// If no file was found respond that too
			Headerset response = createOrderedHeaderResponse(request, Headerset.BAD_REQUEST);
			response.setHeader(Headerset.NAME, filename);
			response.setHeader(Headerset.DESCRIPTION, "");
			respond(request, response);
		}
		else
		{
			final Headerset response = makeGetResponse(request, filename, currentGet, isfirst);
			respond(request, response);
			if(response.getOpCode() == Headerset.SUCCESS)
			{
				// The last packet was sent, release the finished get
				currentGet.finish();
				currentGet = null;
			}
		}
	}

	private Headerset makeGetResponse(final Headerset request, final String filename,
		final GetRequest nextGet, final boolean isfirst) throws IOException
	{
		// Count the packets sent for this get
		nextGet.packetCount++;

		// Create a header to measure the size of the headers
		final Headerset beginResponse = createOrderedHeaderResponse(request, Headerset.SUCCESS);
		if(isfirst)
		{
			// Add file name and information to the headers
			beginResponse.setHeader(Headerset.NAME, filename);
			beginResponse.setHeader(Headerset.TYPE, nextGet.type);
			beginResponse.setHeader(Headerset.DESCRIPTION, (nextGet.description != null) && //
				!nextGet.description.equals("") ? nextGet.description : null);

			// Total length of the file
			beginResponse.setHeader(Headerset.LENGTH, nextGet.length);
		}

		// Create the header to print
		final Headerset response;
		byte[] buffer;
		// Get the packet length of the request
		final int packetlength = connectRequest.getMaxPacketLength();
		final long avail = nextGet.is.available();
		// Find how much data we can send per file request
		final long hedslength = beginResponse.getCurrentTotalSize() + 3;
		final long max = packetlength - hedslength;

		// The maximum allowed length for a packet is greater than the available
		// This means it is the last packet
		final boolean islastpacket = avail < max;

		// Find how much of the buffer is left.
		final int bufferLeft;
		if(!islastpacket)
		{
			// Ensure that the buffer size is less than the packet length
			bufferLeft = (int) max;
		}
		else
		{
			// When buffer size is bigger than the available then set buffer length to available
			bufferLeft = (int) avail;
		}

		// Find out what response header we will initialize with
		final byte flag;
		if(islastpacket)
		{
			flag = Headerset.SUCCESS;
		}
		else
		{
			flag = Headerset.CONTINUE;
		}
		response = createOrderedHeaderResponse(request, flag);

		// If it is the first time then set some of the basic info
		if(isfirst)
		{
			// Add file name and information to the headers
			response.setHeader(Headerset.NAME, filename);
			response.setHeader(Headerset.TYPE, nextGet.type);
			response.setHeader(Headerset.DESCRIPTION, (nextGet.description != null) && !nextGet.description.equals("") ? nextGet.description : null);
			// Total length of the file
			response.setHeader(Headerset.LENGTH, nextGet.length);
		}

		// Set app parameter 4 to the get opcode
		response.setAppParameter(Headerset.BYTE_CODE_PARAM, Headerset.GET);

		// Allocate a buffer for this packet's data
		buffer = new byte[bufferLeft];
		// Read from the input stream into the buffer
		final int read = nextGet.is.read(buffer);

		// Report the progress
		onServerProgress(nextGet.name, nextGet.getPercentageSent(), nextGet.toBundle());

		// Set the data for our header
		if(islastpacket)
		{
			response.setHeader(Headerset.END_OF_BODY, buffer);
		}
		else
		{
			response.setHeader(Headerset.BODY, buffer);
		}

		if(DEBUG)
		{
			Logger.d(TAG, "avail = " + avail //
				+ " heds = " + hedslength//
				+ " max = " + max//
				+ " last = " + islastpacket//
				+ " buffSize = " + bufferLeft//
				+ " read = " + read);
		}
		return response;
	}

	private void resetSession()
	{
		// Print debug statement
		if(DEBUG)
		{
			Logger.d(TAG, "Resetting session");
		}

		// Close the file input stream if it has been opened
		try
		{
			if(currentGet != null)
			{
				currentGet.cancel();
				currentGet.finish();
			}
		}
		catch(IOException ioe)
		{

		}
		// Close the file out stream if it has been opened
		try
		{
			if(currentPut != null)
			{
				currentPut.cancel();
				currentPut.finish();
			}
		}
		catch(IOException ioe)
		{

		}
		// Reset class vars
		currentGet = null;
		currentPut = null;
		currentPending = null;
		connectRequest = null;
	}

	private void onConnectRequest(final ConnectHeaderset conRequest) throws IOException
	{
		Logger.d(TAG, "Found connect request");
		// Reset the session
		resetSession();

		// Get the information being sent to this device
		String name;
		String mimetype;
		String description;
		long length;
		// Get the name
		if(conRequest.hasHeader(Headerset.NAME))
		{
			name = (String) conRequest.getHeader(Headerset.NAME);
		}
		else
		{
			name = "";
		}

		// The mimetype of the file
		if(conRequest.hasHeader(Headerset.TYPE))
		{
			mimetype = (String) conRequest.getHeader(Headerset.TYPE);
		}
		else
		{
			mimetype = "";
		}

		// Description about the file
		if((conRequest).hasHeader(Headerset.DESCRIPTION))
		{
			description = (String) conRequest.getHeader(Headerset.DESCRIPTION);
		}
		else
		{
			description = "";
		}

		// Get the length of the file to send
		if(conRequest.hasHeader(Headerset.LENGTH))
		{
			length = (Long) conRequest.getHeader(Headerset.LENGTH);
		}
		else
		{
			length = -1;
		}
		// Get the connection uuid or id
		final String id;
		if(conRequest.hasHeader(Headerset.CONNECTION_UUID))
		{
			id = (String) conRequest.getHeader(Headerset.CONNECTION_UUID);
		}
		else if(conRequest.hasHeader(Headerset.CONNECTION_ID))
		{
			id = String.valueOf((Long) conRequest.getHeader(Headerset.CONNECTION_ID));
		}
		else
		{
			id = "";
		}

		// Print debug info of connection
		if(DEBUG)
		{
			Logger.d(TAG, "Found connect:" //
					+ "\n name = " + name //
					+ "\nmimeType = " + mimetype //
					+ "\ntotalLength = " + length);
		}

		// Create a pending request object
		connectRequest = conRequest;
		currentPending = new PendingRequest(connectRequest, name, mimetype, description, length, id);
		respond(conRequest, Headerset.SUCCESS);
	}

	private void onAbortRequest(Headerset request) throws IOException
	{
		Request current = null;

		// Find the current request
		if(currentGet != null)
		{
			current = currentGet;
		}
		else if(currentPut != null)
		{
			current = currentPut;
		}
		else if(currentPending != null)
		{
			current = currentPending;
		}

		final String name;
		if(connectRequest != null && connectRequest.hasHeader(Headerset.NAME))
		{
			name = (String) connectRequest.getHeader(Headerset.NAME);
		}
		else
		{
			name = "";
		}
		// Call abort callback
		onServerRequestAbort(name, current != null ? current.toBundle() : null);

		// Finish pending request
		if(currentGet != null)
		{
			currentGet.cancel();
			currentGet.finish();
		}
		if(currentPut != null)
		{
			currentPut.cancel();
			currentPut.finish();
		}
		currentGet = null;
		currentPut = null;

		// respond
		respond(request, Headerset.SUCCESS);
	}

	private void onDisconnectRequest(Headerset request) throws IOException
	{
		if(currentGet != null)
		{
			currentGet.finish();
		}
		if(currentPut != null)
		{
			currentPut.finish();
		}
		currentPut = null;
		currentGet = null;

		resetSession();
		respond(request, Headerset.SUCCESS);
	}

	private final DataReader dataReader = new DataReader()
	{
		@Override
		public void read(final InputStream stream) throws IOException
		{
			// Parse the request from the input stream
			final Headerset request = Headerset.parseHeader(stream);
			if(request != null)
			{
				parseRequestOnMainThread(request);
			}
			else if(DEBUG)
			{
				Logger.e(TAG, "Request wasn't properly parsed");
			}
		}
	};

	protected void parseRequestOnMainThread(final Headerset requestHeader)
	{
		CommService.runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					onRequest(requestHeader);
				}
				catch(IOException ioe)
				{
					if(DEBUG)
					{
						Logger.e(TAG, "IOException while parsing request. ", ioe);
					}
					try
					{
						respond(requestHeader, Headerset.BAD_REQUEST);
					}
					catch(IOException ioe2)
					{
						if(DEBUG)
						{
							Logger.e(TAG, "IOException while trying to send error response. Aborting.");
						}
						commService.stop();
					}
				}
			}
		});
	}

	private void sendPutProgress(final PutRequest put)
	{
		// Get the progress
		final float prog = put.getPercentageComplete();
		// Set to -1 for indeterminate
		final float progress;
		if(prog < 0)
		{
			progress = -1;
		}
		else if(prog > 1)
		{
			progress = 1;
		}
		else
		{
			progress = prog;
		}

		// Get the map of the data
		final Hashtable<String, Object> map = new Hashtable<String, Object>();
		map.put("MESSAGE_ID", put.description);
		map.put("MESSAGE", new String[]
		{
			put.name
		}); // single item resource in array
		map.put("REQUEST_ID", put.connectionId);
		map.put("RESPONSE_STATUS", "EBUSY");
		// Get the bundle of the data
		final Bundle b = new Bundle();
		b.putString("MESSAGE_ID", put.description);
		b.putString("MESSAGE", new Gson().toJson(new String[] {put.name})); // single item resource in array
		b.putString("REQUEST_ID", put.connectionId);
		b.putString("DATA_TYPE", put.type);
		b.putFloat("PROGRESS", progress);
		b.putString("RESPONSE_STATUS", "EBUSY");
		final Type type = new TypeToken<Hashtable<String, String>>()
		{
		}.getType();
		commService.sendCallback(Enums.MessageType.MESSAGE_READ, -1, -1, new Gson().toJson(map, type), b);
	}

	private void sendPutData(PutRequest put)
	{
		if(put.getDataType() == DataType.OBJECT)
		{
			sendPutData((PutDataRequest) put);
		}
		else if(put.getDataType() == DataType.FILE)
		{
			sendPutData((PutFileRequest) put);
		}
		else
		{
			throw new UnsupportedOperationException("Raw data is not supported yet.");
		}
	}

	private void sendPutData(final PutDataRequest put)
	{
		// local vars
		final Serializable object = put.getObjects();

		// Get the map of the data
		final Hashtable<String, Object> map = new Hashtable<String, Object>();
		map.put("MESSAGE_ID", put.description);
		map.put("MESSAGE", new String[]
		{
			put.name,
			object != null ? object.getClass().getName() : null
		});
		map.put("REQUEST_ID", put.connectionId);
		map.put("RESPONSE_STATUS", "SUCCESS");

		final Bundle b = new Bundle();
		b.putString("MESSAGE_ID", put.description);
		b.putString("MESSAGE", new Gson().toJson(new String[]
		{
			put.name,
			object != null ? object.getClass().getName() : null
		}));
		b.putString("REQUEST_ID", put.connectionId);
		b.putSerializable("DATA", object);
		b.putString("DATA_TYPE", put.type);
		b.putFloat("PROGRESS", 1);
		b.putString("RESPONSE_STATUS", "SUCCESS");
		final Type type = new TypeToken<Hashtable<String, String>>()
		{
		}.getType();
		commService.sendCallback(Enums.MessageType.MESSAGE_READ, -1, -1, new Gson().toJson(map, type), b);
	}

	private void sendPutData(final PutFileRequest put)
	{
		// Get the map of the data
		final Hashtable<String, Object> map = new Hashtable<String, Object>();
		map.put("MESSAGE_ID", put.description);
		map.put("MESSAGE", new String[]
		{
			put.name,
			put.file.getAbsolutePath()
		});
		map.put("REQUEST_ID", put.connectionId);
		map.put("RESPONSE_STATUS", "SUCCESS");

		final Bundle b = new Bundle();
		b.putString("MESSAGE_ID", put.description);
		b.putString("MESSAGE", new Gson().toJson(new String[]
		{
			put.name,
			put.file.getAbsolutePath()
		}));
		b.putString("REQUEST_ID", put.connectionId);
		b.putStringArray("KEYS", new String[]
		{
			"DATA"
		});
		b.putString("DATA_TYPE", put.type);
		b.putInt("COUNT", 1);
		b.putInt("TOTAL_COUNT", 1);
		b.putFloat("PROGRESS", 1);
		b.putString("RESPONSE_STATUS", "SUCCESS");

		final Type type = new TypeToken<Hashtable<String, String>>()
		{
		}.getType();
		commService.sendCallback(Enums.MessageType.MESSAGE_READ, -1, -1, new Gson().toJson(map, type), b);
	}

	// Server called statuses
	protected void onServerStart()
	{
		if(DEBUG)
		{
			Logger.d(TAG, "onServerStart");
		}
		commService.sendCallback(Enums.MessageType.MESSAGE_SERVER_OBEX_BEGIN);
	}

	protected void onServerFinish()
	{
		if(DEBUG)
		{
			Logger.d(TAG, "onServerfinish");
		}
		commService.sendCallback(Enums.MessageType.MESSAGE_SERVER_OBEX_DONE);
	}

	protected void onServerRequestStart(final String dataString)
	{
		onServerRequestStart(dataString, null);
	}

	protected void onServerRequestStart(final String dataString, Bundle bundle)
	{
		if(DEBUG)
		{
			Logger.d(TAG, "onServerRequestStart");
		}
		if(bundle == null)
		{
			bundle = new Bundle();
		}
		if(dataString != null)
		{
			bundle.putString(MSG_DATA_NAME_STRING, dataString);
		}
		commService.sendCallback(Enums.MessageType.MESSAGE_SERVER_OBEX_GET_REQUEST_START, bundle);
	}

	protected void onServerRequestSuccess(final String dataString)
	{
		onServerRequestSuccess(dataString, null);
	}

	protected void onServerRequestSuccess(final String dataString, Bundle bundle)
	{
		if(DEBUG)
		{
			Logger.d(TAG, "onServerRequestSuccess");
		}
		if(bundle == null)
		{
			bundle = new Bundle();
		}
		if(dataString != null)
		{
			bundle.putString(MSG_DATA_NAME_STRING, dataString);
		}
		commService.sendCallback(Enums.MessageType.MESSAGE_SERVER_OBEX_GET_REQUEST_SUCCESS, bundle);
	}

	protected void onServerRequestAbort(final String dataString)
	{
		onServerRequestAbort(dataString, null);
	}

	protected void onServerRequestAbort(final String dataString, Bundle bundle)
	{
		if(DEBUG)
		{
			Logger.d(TAG, "onServerRequestAbort");
		}
		if(bundle == null)
		{
			bundle = new Bundle();
		}
		if(dataString != null)
		{
			bundle.putString(MSG_DATA_NAME_STRING, dataString);
		}
		commService.sendCallback(Enums.MessageType.MESSAGE_SERVER_OBEX_GET_REQUEST_ABORT, bundle);
	}

	protected void onServerRequestFailed(final String dataString)
	{
		onServerRequestFailed(dataString, null);
	}

	protected void onServerRequestFailed(final String dataString, Bundle bundle)
	{
		if(DEBUG)
		{
			Logger.d(TAG, "onServerRequestFailed");
		}
		if(bundle == null)
		{
			bundle = new Bundle();
		}
		if(dataString != null)
		{
			bundle.putString(MSG_DATA_NAME_STRING, dataString);
		}
		commService.sendCallback(Enums.MessageType.MESSAGE_SERVER_OBEX_GET_REQUEST_FAIL, bundle);
	}


	protected void onServerProgress(final String dataString, final float progress)
	{
		onServerProgress(dataString, progress, null);
	}

	protected void onServerProgress(final String dataString, final float progress, Bundle bundle)
	{
		if(DEBUG)
		{
			Logger.d(TAG, "onServerRequestProgressed");
		}
		if(bundle == null)
		{
			bundle = new Bundle();
		}
		if(dataString != null)
		{
			bundle.putString(MSG_DATA_NAME_STRING, dataString);
		}
		commService.sendCallback(Enums.MessageType.MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_PROGRESS, bundle);
	}


	/** Adds all the correctly identified request headers */
	private Headerset createOrderedHeaderResponse(final Headerset request, final byte opCode) {
		final Headerset returnheader = Headerset.createHeader(opCode);

		// Ensure only the correct headers are set
		returnheader.setAppParameter(Headerset.BYTE_CODE_PARAM, request.opCode);
		returnheader.setHeader(Headerset.CONNECTION_ID, request.getHeader(Headerset.CONNECTION_ID));
		returnheader.setHeader(Headerset.CONNECTION_UUID, request.getHeader(Headerset.CONNECTION_UUID));
		return returnheader;
	}


	private File getExternalFile(final String name) throws IOException {
		final File base = Environment.getExternalStorageDirectory();
		final File file = new File(base, name);

		// Ensure the file stays inside the external storage directory
		final String basePath = base.getCanonicalPath();
		final String filePath = file.getCanonicalPath();
		final String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.startsWith(basePrefix)) {
			throw new IOException("File could not be created.");
		}

		// Check to see if all directories exist
		File dir = new File(file.getParent());
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				// If couldn't create directories then throw error
				throw new IOException("File could not be created.");
			}
		}
		return file;
	}

	private File getInternalFile(final String name, final boolean isCache) throws IOException
	{
		// Only the last path segment is used for internal files
		String nameNew;
		if (name.contains(File.separator)) {
			String[] names = TextUtils.split(name, File.separator);
			nameNew = names[names.length - 1];
		}
		else
		{
			nameNew = name;
		}

		final Context context = commService.getContext();
		//return object file
		return isCache ? new File(context.getCacheDir(), nameNew) : context.getFileStreamPath(nameNew);
	}

	///////////////////////////////////////////////////////////////
	// private / public classes & interfaces //

	private class DataRequest extends GetRequest<ByteArrayInputStream>
	{
		byte[] data;

		public DataRequest(byte[] data, String name, String type)
		{
			super(name, type, data.length);
			this.data = data;
			is = new ByteArrayInputStream(this.data);
		}

		public DataRequest(byte[] data, String name, String type, String connectionId)
		{
			super(name, type, data.length, connectionId);
			this.data = data;
			is = new ByteArrayInputStream(this.data);
		}

		@Override
		public void cancel()
		{

		}
	}

	private class FileGetRequest extends GetRequest<FileInputStream>
	{
		File file;

		public FileGetRequest(File file, String type) throws IOException
		{
			super(file.getName(), type, file.length());
			this.file = file;
			is = new FileInputStream(file);
		}

		public FileGetRequest(File file, String type, String connectionId) throws IOException
		{
			super(file.getName(), type, file.length(), connectionId);
			this.file = file;
			is = new FileInputStream(file);
		}

		@Override
		public void cancel()
		{

		}
	}

	private abstract class GetRequest<T extends InputStream> extends Request
	{
		T is;
		int packetCount = 0;
		String command;

		public GetRequest(String name, String type, long length)
		{
			super(name, type, length);
		}

		public GetRequest(String name, String type, long length, String connectionId)
		{
			super(name, type, length, connectionId);
		}

		@Override
		public Bundle toBundle()
		{
			// Get the standard request bundle
			Bundle b = super.toBundle();

			// Put in the command extra
			b.putString(DESCRIP_STRING, command);
			return b;
		}

		public float getPercentageSent()
		{
			try
			{
				return 1 - (float) (is.available() / (double) length);
			}
			catch(IOException e)
			{
				// Return -1 for an invalid operation
				return -1;
			}
		}

		@Override
		public void finish() throws IOException
		{
			is.close();
		}
	}

	private class PendingRequest extends Request
	{
		ConnectHeaderset connectRequest;

		public PendingRequest(ConnectHeaderset connectRequest, String name, String type, long length)
		{
			super(name, type, length);
			this.connectRequest = connectRequest;
		}

		public PendingRequest(ConnectHeaderset connectRequest, String name, String type, long length, String connectionId)
		{
			super(name, type, length, connectionId);
			this.connectRequest = connectRequest;
		}

		public PendingRequest(ConnectHeaderset connectRequest, String name, String type,
			String description, long length, String connectionId)
		{
			super(name, type, description, length, connectionId);
			this.connectRequest = connectRequest;
		}

		@Override
		public void cancel()
		{

		}

		@Override
		public void finish()
		{

		}
	}

	private class PutDataRequest extends PutRequest<ByteArrayOutputStream>
	{
		public PutDataRequest(String name, String type, long length)
		{
			super(name, type, length);
			os = new ByteArrayOutputStream();
		}

		public PutDataRequest(String name, String type, long length, String connectionId)
		{
			super(name, type, length, connectionId);
			os = new ByteArrayOutputStream();
		}

		public PutDataRequest(String name, String type, String description, long length,
			String connectionId)
		{
			super(name, type, description, length, connectionId);
			os = new ByteArrayOutputStream();
		}

		public Serializable getObjects()
		{
			// Only get objects if the read is complete
			return getPercentageComplete() >= 1 ? Utils.bytesToObject(os.toByteArray()) : null;
		}

		@Override
		public void cancel()
		{

		}

		@Override
		public DataType getDataType()
		{
			return DataType.OBJECT;
		}
	}

	private class PutFileRequest extends PutRequest<FileOutputStream>
	{
		final File file;

		public PutFileRequest(File file, String name, String type, long length)
			throws IOException
		{
			this(file, name, type, length, String.valueOf(Utils.randomLong()));
		}

		public PutFileRequest(File file, String name, String type, long length, String connectionId)
			throws IOException
		{
			this(file, name, type, "", length, connectionId);
		}

		public PutFileRequest(File file, String name, String type, String description, long length,
			String connectionId) throws IOException
		{
			super(name, type, description, length, connectionId);
			this.file = file;
			os = new FileOutputStream(file, false); // false for overwrite
		}

		@Override
		public void cancel()
		{
			// Delete the file
			file.delete();
		}

		@Override
		public DataType getDataType()
		{
			return DataType.FILE;
		}
	}

	private abstract class PutRequest<T extends OutputStream> extends Request
	{
		protected T os;
		private long currentLength = 0;

		public PutRequest(String name, String type, long length)
		{
			super(name, type, length);
		}

		public PutRequest(String name, String type, long length, String connectionId)
		{
			super(name, type, length, connectionId);
		}

		public PutRequest(String name, String type, String description, long length,
			String connectionId)
		{
			super(name, type, description, length, connectionId);
		}

		public void write(byte[] data) throws IOException
		{
			os.write(data);
			currentLength += data.length;
		}

		public float getPercentageComplete()
		{
			return currentLength / (float) length;
		}

		@Override
		public void finish() throws IOException
		{
			// Close the stream
			os.flush();
			os.close();
		}

		@Override
		public void cancel()
		{

		}

		public abstract DataType getDataType();
	}

	private abstract class Request
	{
		final String name;
		final String type;
		final long length;
		final String connectionId;
		final String description;

		public Request(String name, String type, long length)
		{
			this.connectionId = String.valueOf(Utils.randomLong());
			this.name = name;
			this.type = type;
			this.length = length;
			this.description = "";
		}

		public Request(String name, String type, long length, String connectionId)
		{
			this.connectionId = connectionId;
			this.name = name;
			this.type = type;
			this.length = length;
			this.description = "";
		}

		public Request(String name, String type, String description, long length,
			String connectionId)
		{
			this.connectionId = connectionId;
			this.name = name;
			this.type = type;
			this.length = length;
			this.description = description;
		}

		public Bundle toBundle()
		{
			// Get the standard request bundle
			Bundle b = new Bundle();
			b.putString(NAME_STRING, name);
			b.putString(MIME_TYPE_STRING, type);
			b.putString(DESCRIP_STRING, description);
			b.putString(CONNECTIONID_STRING, String.valueOf(connectionId));
			b.putLong(LENGTH_LONG, length);
			return b;
		}

		// Methods to be implemented
		public abstract void finish() throws IOException;

		public abstract void cancel() throws IOException;
	}

	private final Handler callbackHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			final Enums.MessageType mType = Enums.MessageType.parse(msg.what);
			switch(mType)
			{
				case MESSAGE_STATE_CHANGE:
				{
					if(msg.arg1 == Enums.CommunicationState.DISCONNECTED.getValue())
					{
						onDisconnected();
					}
					else if(msg.arg1 == Enums.CommunicationState.CONNECTING.getValue())
					{
						// Nothing to do while connecting
					}
					else if(msg.arg1 == Enums.CommunicationState.CONNECTED.getValue())
					{
						onConnected();
					}
					else if(msg.arg1 == Enums.CommunicationState.LISTENING.getValue())
					{
						// Nothing to do while listening
					}
					break;
				}
				default:
					break;
			}
		}
	};

}
