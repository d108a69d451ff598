package com.dalvefen.sg.partner.sdk.requests;

import com.google.gson.Gson;

import java.io.File;

/**
 * The base response for commands sent to the glasses that will have reponses read from stored files.
 * 
 */
public class SGFileTransferResponse extends MessageResponse {
	/** The file where the response will be stored.. */
	protected File file;
	/** The file name of the file */
	protected String fileName = "";
	/** The current progress of the transfer, -1 if unknown */
	protected float progress = -1.0f;

	/**
	 * Default constructor. The resulting response data will be stored in the given file. Clients should not instantiate this.
	 * 
	 * @param fileLoc The absolute file location where the response will be downloaded to.
	 * @param responseCode The response code to return
	 */
	protected SGFileTransferResponse(File fileLoc, String requestId, int responseCode) {
		// fileLoc may be null; getFileLocation checks for it.
		super(requestId, responseCode);
		file = fileLoc;
	}

	@Override
	public void parseResponse(String message) {
		// Same ["name","progress"] decoding as PartnerFileTransferResponse, e.g. ["a.jpg","42"]
		// gives progress 42.0. Any failure resets to "" and -1, while the superclass keeps the raw
		// text either way.
		super.parseResponse(message);
		try {
			Gson gson = new Gson();
			String[] response = gson.fromJson(message, String[].class);
			fileName = response[0];
			progress = Float.parseFloat(response[1]);
		} catch (Exception ex) {
			fileName = "";
			progress = -1.0f;
		}
	}

	/**
	 * Gets the absolute file location of a file to read the latest response message from the SmartGlasses.
	 * 
	 * @return The absolute file location to read the response message from the SmartGlasses, null if none exists.
	 */
	public String getFileLocation() {
		// Make sure the file location exists in case a null reference or some issue happened beforehand.
		return file != null && file.exists() ? file.getAbsolutePath() : null;
	}

	/**
	 * Returns the the current progress of the file transfer.
	 *
	 * @return
	 */
	public float getProgress() {
		return progress;
	}
}
