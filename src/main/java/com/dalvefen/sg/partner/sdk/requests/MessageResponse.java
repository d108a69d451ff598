package com.dalvefen.sg.partner.sdk.requests;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dalvefen.sg.common.ApiResponse;

/**
 * Default Message response.
 *
 */
public class MessageResponse extends ApiResponse {

    /** raw message from service*/
    private String responseMessage;

    /**
     * Overridden constructor. Clients should not instantiate this class directly.
     *
     * @param requestId
     * @param responseCode
     */
    public MessageResponse(String requestId, int responseCode) {
        super(requestId, responseCode);
    }

    /**
     * Stores the raw message from the service.
     *
     * @param message
     */
    @Override
    public void parseResponse(String message) {
        // Stores the text as-is with no decoding. The subclasses shown call this first and then
        // decode their own fields.
        responseMessage = message;
    }

    /**
     * Returns the raw message from the request.
     *
     * @return
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Parses the raw message as JSON into an object of the given type.
     *
     * @param clazz
     * @param <T>
     * @return
     */
    public <T> T getResponseMessage(Class<T> clazz) throws IllegalStateException {
        // Gson returns null rather than throwing for null or empty text, so this can still return
        // null.
        T object = null;
        try {
            Gson gson = new Gson();
            object = gson.fromJson(responseMessage, clazz);
        } catch (JsonSyntaxException ex) {
            // Only JSON syntax errors are converted here. The message includes the raw response
            // text.
            throw new IllegalStateException("Could not create object of type " + clazz + " from response " + responseMessage);
        }
        return object;
    }

}
