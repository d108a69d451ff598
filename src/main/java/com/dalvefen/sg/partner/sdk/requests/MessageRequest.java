package com.dalvefen.sg.partner.sdk.requests;

import com.dalvefen.sg.common.ApiRequest;

/**
 * Base "message" class for interacting with the SmartGlasses.. Message/Response is a base class
 * upon which communication with the SG is based. The message can be anything, including a json
 * String (for composite messages)
 */
public class MessageRequest extends ApiRequest<MessageResponse> {

    /**
     * Without an ID argument the generic ID is used and no message is set.
     */
    public MessageRequest() {
        messageID = "com.msg.generic";
    }

    /**
     * The payload defaults to an empty string, not null.
     */
    public MessageRequest(String messageID) {
        this.messageID = messageID;
        this.message = "";
    }

    public MessageRequest(String messageID, Object message) {
        this.messageID = messageID;
        this.message = message;
    }

    /**
     * The response carries this request's requestId.
     */
    @Override
    public MessageResponse createResponse(int responseCode) {
        return new MessageResponse(requestId, responseCode);
    }

}
