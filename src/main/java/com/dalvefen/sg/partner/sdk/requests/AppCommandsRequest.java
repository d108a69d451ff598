package com.dalvefen.sg.partner.sdk.requests;

import com.dalvefen.sg.common.ApiRequest;

public class AppCommandsRequest extends ApiRequest<MessageResponse>{
	
	/**
	 * cmd travels as metaString and message as the payload, both under the app_commands ID.
	 */
	public AppCommandsRequest(String cmd, Object message){
		messageID = "com.dalvefen.message.app_commands";
		this.metaString = cmd;
		this.message = message;
	}

	@Override
	public MessageResponse createResponse(int code) {
		return new MessageResponse(requestId, code);
	}

}
