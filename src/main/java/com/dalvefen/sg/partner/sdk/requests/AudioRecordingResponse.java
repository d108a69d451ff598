package com.dalvefen.sg.partner.sdk.requests;

import java.io.File;

public class AudioRecordingResponse extends SGFileTransferResponse {
	private String title;

	public AudioRecordingResponse(File root, String requestId, int code) {
		super(root, requestId, code);
	}

	@Override
	public void parseResponse(String response) {
		// Must run first: the superclass sets file, whose name becomes the title.
		super.parseResponse(response);
		title = file.getName();
	}

	public String getTitle() {
		return title;
	}
}
