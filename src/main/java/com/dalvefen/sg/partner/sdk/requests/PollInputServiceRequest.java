/*
 * Builds a request with a fixed poll-input message ID. Its response is a PollInputServiceResponse
 * carrying the request's ID and response code.
 */
package com.dalvefen.sg.partner.sdk.requests;

import com.dalvefen.sg.common.ApiRequest;

public class PollInputServiceRequest extends ApiRequest<PollInputServiceResponse> {

    public PollInputServiceRequest() {
        messageID = "com.dalvefen.message.poll_input_service";
    }

    @Override
    public PollInputServiceResponse createResponse(int responseCode) {
        return new PollInputServiceResponse(requestId, responseCode);
    }

}
