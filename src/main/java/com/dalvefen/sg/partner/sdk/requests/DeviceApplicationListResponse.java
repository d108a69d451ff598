package com.dalvefen.sg.partner.sdk.requests;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.AppInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DeviceApplicationListResponse extends ApiResponse{
	
	/**
	 * Starts empty, so getApps returns this empty list before parsing or if parsing throws.
	 */
	private List<AppInfo> apps = new ArrayList<AppInfo>();
	
	public DeviceApplicationListResponse(String responseId, int code) {
		super(responseId, code);
	}
	
	@Override
	public void parseResponse(String response){
		Log.d("PARTNER_SDK", getClass().getSimpleName() + ":\nAttempting to parse:\nresponse = " + response);
		// The beconnected reply is not parsed; it sets response code -3 instead.
		if("com.dalvefen.message.beconnected".equals(response)){
			this.responseCode = EBUSY;
		}else{
			try{
				Gson gson = new Gson();
				Type type = new TypeToken<List<AppInfo>>() {}.getType();
				apps = gson.fromJson(response, type);
				Log.d("PARTNER_SDK", getClass().getSimpleName()+ ": Parsing succeeded");
			}catch(Exception e){
				// Any parse failure sets code -101 and leaves apps as it was.
				this.responseCode = PARSING_ERROR;
				Log.e("PARTNER_SDK", DeviceApplicationListResponse.class.getSimpleName()+ ":\nException thrown:\n"+e.getMessage());
			}
		}
	}
	
	public List<AppInfo> getApps(){
		return apps;
	}

}
