package com.drabenor.sg.partner.http;

import org.json.JSONException;
import org.json.JSONObject;

public class CJSONObject {
	private JSONObject mInnerJsonObj;
	
	public CJSONObject(JSONObject jsonObject){
		mInnerJsonObj = jsonObject;
	}
	
	public Object get(String key) throws JSONException{
		Object value;
		value = mInnerJsonObj.get(key);
		return value;
	}
	
	public JSONObject getJSONObject(String key) throws JSONException{
		JSONObject value;
		value = mInnerJsonObj.getJSONObject(key);
		return value;
	}

	public int getInt(String key){
		int value = 0;
		try {
			value = mInnerJsonObj.getInt(key);
		} catch (JSONException e) {
			value = 0;
			e.printStackTrace();
		}
		return value;
	}
	
	public String getString(String key){
		String value = "";
		try {
			value = mInnerJsonObj.getString(key);
			value = value.trim();
			if(value.equals("null")) value = "";
		} catch (JSONException e) {
			value = "";
			e.printStackTrace();
		}
		return value;
	}
}
