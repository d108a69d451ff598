package com.dalvefen.sg.partner.sdk.requests;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class AudioRecordingRequest extends
		SGFileTransferRequest<AudioRecordingResponse> {
	/**
	 * Passes the public Music directory plus a Dalvefen/Recordings subpath, built with
	 * File.separator, and the recording uri.
	 */
	public AudioRecordingRequest(String uri) throws IOException {
		super("com.dalvefen.message.get_audio_recording", Environment.DIRECTORY_MUSIC, 
				"Dalvefen" + File.separator + "Recordings", uri);
	}

	@Override
	public AudioRecordingResponse createResponse(int code) {
		return new AudioRecordingResponse(rootFile, requestId, code);
	}

}
