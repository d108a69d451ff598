package com.dalvefen.sg.partner.sdk.requests;

import com.dalvefen.sg.common.ApiRequest;

public class AudioRecordingSettingsRequest extends
		ApiRequest<AudioRecordingSettingsResponse> {

	/**
	 * Sends no payload; the reply carries maxFileSizeMB and formatIndex as JSON numbers.
	 */
	public AudioRecordingSettingsRequest() {
		messageID = "com.dalvefen.message.get_audio_settings";
	}

	@Override
	public AudioRecordingSettingsResponse createResponse(int code) {
		return new AudioRecordingSettingsResponse(requestId, code);
	}

}
