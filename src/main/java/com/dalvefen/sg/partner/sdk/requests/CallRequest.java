package com.dalvefen.sg.partner.sdk.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalvefen.sg.common.ApiRequest;

public class CallRequest extends ApiRequest<MessageResponse> {

	public CallRequest(String messageID, String incomingCallNumber, String incomingCallName, String cmdNumber) {
		this.messageID = messageID;
		// Nulls are written as JSON null, so each value keeps its slot: number, name, command.
		Gson gson = new GsonBuilder().serializeNulls().create();
		String values[] = {incomingCallNumber, incomingCallName, cmdNumber};
		message = gson.toJson(values);
	}

	@Override
	public MessageResponse createResponse(int code) {
		return new MessageResponse(requestId, code);
	}

}
