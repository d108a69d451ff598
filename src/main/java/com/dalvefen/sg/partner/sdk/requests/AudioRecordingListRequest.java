package com.dalvefen.sg.partner.sdk.requests;

import com.dalvefen.sg.common.ApiRequest;

public class AudioRecordingListRequest extends ApiRequest<AudioRecordingListResponse> {

	/**
	 * Sends no payload; the reply is parsed as a JSON list of recordings.
	 */
	public AudioRecordingListRequest() {
		messageID = "com.dalvefen.message.audio_recordings_count";
	}

	@Override
	public AudioRecordingListResponse createResponse(int code) {
		return new AudioRecordingListResponse(requestId, code);
	}

}
