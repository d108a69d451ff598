/*
 * Wraps a caller-chosen message ID in a request answered by a ScanWifisResponse carrying the
 * request's ID and response code.
 */
package com.dalvefen.sg.partner.sdk.requests;

import com.dalvefen.sg.common.ApiRequest;

public class ScanWifisRequest extends ApiRequest<ScanWifisResponse> {

    public ScanWifisRequest(String messageId) {
        messageID = messageId;
    }

    @Override
    public ScanWifisResponse createResponse(int responseCode) {
        return new ScanWifisResponse(requestId, responseCode);
    }
}
