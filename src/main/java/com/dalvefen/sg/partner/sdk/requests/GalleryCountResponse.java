package com.dalvefen.sg.partner.sdk.requests;

import com.google.gson.Gson;
import com.dalvefen.sg.common.ApiResponse;

public class GalleryCountResponse extends ApiResponse{
	
	private int photoCount = 0;

	public GalleryCountResponse(String responseId, int code) {
		super(responseId, code);
	}
	
	@Override
	public void parseResponse(String response){
		Gson gson = new Gson();
		// A null result, as from an empty response, throws when unboxed into the int.
		photoCount = gson.fromJson(response, Integer.class);
	}
	public int getPhotoCount(){
		return photoCount;
	}

}
