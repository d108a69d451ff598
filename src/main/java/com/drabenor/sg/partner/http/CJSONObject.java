/*
 * Wraps an org.json JSONObject and passes lookups straight through, except getString, which trims
 * values and turns the text "null" into an empty string.
 */
package com.drabenor.sg.partner.http;

import org.json.JSONException;
import org.json.JSONObject;

public class CJSONObject {
	private JSONObject mInnerJsonObj;
	
	public CJSONObject(JSONObject jsonObject){
		mInnerJsonObj = jsonObject;
	}
	
	public Object get(String key) throws JSONException{
		return mInnerJsonObj.get(key);
	}
	
	public JSONObject getJSONObject(String key) throws JSONException{
		return mInnerJsonObj.getJSONObject(key);
	}

	public int getInt(String key) throws JSONException{
		return mInnerJsonObj.getInt(key);
	}
	
	/**
	 * A JSON null reads back from org.json as the text "null", so "  null " becomes "" here; a
	 * missing key still throws JSONException.
	 */
	public String getString(String key) throws JSONException{
		String value = mInnerJsonObj.getString(key).trim();
		if(value.equals("null")) value = "";
		return value;
	}
}
