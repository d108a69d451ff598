package com.dalvefen.sg.partner.sdk.requests;

import com.google.gson.Gson;

/**
 * Class that can be used with a Partner Message request which will automatically add the transfer progress
 * information to the current message object.
 *
 */
public class PartnerFileTransferResponse extends MessageResponse {
	/** The file name of the file */
	private String fileName = "";

	/** The current progress of the transfer, -1 if unknown */
	private float progress = -1.0f;

	/**
	 * Default constructor. Clients should not instantiate this.
	 *
	 * @param requestId
	 * @param responseCode
	 */
	public PartnerFileTransferResponse(String requestId, int responseCode) {
		super(requestId, responseCode);
	}

	/**
	 * Unlike parseResponse, this catches nothing: malformed JSON throws JsonSyntaxException, and
	 * null or empty input returns null.
	 */
	public static String[] parseFileMessage(String responseMsg) {
		Gson gson = new Gson();
		return gson.fromJson(responseMsg, String[].class);
	}

	@Override
	public void parseResponse(String message) {
		super.parseResponse(message);

		// Expects ["name","progress"]; for example ["a.jpg","0.5"] gives fileName "a.jpg" and
		// progress 0.5. Bad JSON, fewer than two items or a non-numeric progress resets both to ""
		// and -1.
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
	 * Returns the the name of the file.
	 *
	 * @return
	 */
	public String getFileName() {
		return fileName;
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
