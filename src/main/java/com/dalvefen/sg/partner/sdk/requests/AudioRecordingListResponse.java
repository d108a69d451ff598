package com.dalvefen.sg.partner.sdk.requests;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.shared.models.AudioRecordInfo;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class AudioRecordingListResponse extends ApiResponse {

	private List<AudioRecordInfo> audioRecordInfoList;
	private String response;

	public AudioRecordingListResponse(String requestId, int code) {
		super(requestId, code);
	}

	@Override
	public void parseResponse(String response) {
		// TypeToken keeps the element type, so Gson builds AudioRecordInfo objects rather than
		// maps.
		Type type = new TypeToken<List<AudioRecordInfo>>() {
		}.getType();

		Gson gson = new Gson();
		audioRecordInfoList = gson.fromJson(response, type);
		// Reversed in place, so the list order is opposite to the JSON. An empty response gives
		// null and reverse then throws.
		Collections.reverse(audioRecordInfoList);
		this.response = response;
	}

	public List<AudioRecordInfo> getAudioRecordingsList() {
		return audioRecordInfoList;
	}

	public String getResponse() {
		return response;
	}

}
