package com.dalvefen.sg.partner.sdk.requests;

import com.google.gson.Gson;
import com.dalvefen.sg.common.ApiResponse;

import java.util.HashMap;

public class AudioRecordingSettingsResponse extends ApiResponse {

	private int maxFileSizeMB;
	private int filePrefixIndex;
	private String response;


	public AudioRecordingSettingsResponse(String requestId, int code) {
		super(requestId, code);
	}

	@Override
	public void parseResponse(String response) {
		this.response = response;

		Gson gson = new Gson();
		// An untyped map makes Gson read every JSON number as Double, hence the Double values and
		// later casts.
		HashMap<String, Double> settingsMap = gson.fromJson(response, new HashMap<String, Double>().getClass());
		
		// A missing key returns null and unboxing throws NullPointerException.
		double maxFileSizeMB = settingsMap.get("maxFileSizeMB");
		double formatIndex = settingsMap.get("formatIndex");
		
		// The cast truncates toward zero, so 2.9 becomes 2.
		this.maxFileSizeMB = (int)maxFileSizeMB;
		this.filePrefixIndex = (int)formatIndex;
	}

	public String getResponse() {
		return response;
	}
	
	public int getMaxFileSize(){
		return maxFileSizeMB;
	}
	
	public int getFilePrefixIndex(){
		return filePrefixIndex;
	}

}
