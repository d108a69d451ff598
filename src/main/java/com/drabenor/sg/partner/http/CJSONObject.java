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

	public int getInt(String key) throws JSONException{
		return mInnerJsonObj.getInt(key);
	}
	
	public String getString(String key) throws JSONException{
		String value = mInnerJsonObj.getString(key).trim();
		if(value.equals("null")) value = "";
		return value;
	}
}
