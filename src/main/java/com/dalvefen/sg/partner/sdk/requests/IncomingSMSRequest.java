package com.dalvefen.sg.partner.sdk.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalvefen.sg.common.ApiRequest;

public class IncomingSMSRequest extends ApiRequest<MessageResponse> {
	
	/**
	 * Order: number, name, id, text.
	 */
	public IncomingSMSRequest(String incomingSmsNumber, String incomingSMSName, String incomingSmsId, String incomingSms) {
		messageID = "com.dalvefen.message.incoming_sms";
		Gson gson = new GsonBuilder().serializeNulls().create();
		String values[] = {incomingSmsNumber,incomingSMSName, incomingSmsId, incomingSms};
		this.message = gson.toJson(values);
	}

	/**
	 * Drops the name and appends the read flag as text, so 1 becomes "1". Both forms send four
	 * strings under one ID.
	 */
	public IncomingSMSRequest(String incomingSmsNumber, String incomingSmsId, String incomingSms, int incomingSmsRead) {
		messageID = "com.dalvefen.message.incoming_sms";
		Gson gson = new GsonBuilder().serializeNulls().create();
		String values[] = {incomingSmsNumber,incomingSmsId, incomingSms,String.valueOf(incomingSmsRead)};
		this.message = gson.toJson(values);
	}

	@Override
	public MessageResponse createResponse(int code) {
		return new MessageResponse(requestId, code);
	}

}
