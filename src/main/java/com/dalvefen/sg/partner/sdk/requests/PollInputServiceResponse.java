package com.dalvefen.sg.partner.sdk.requests;

import android.view.inputmethod.EditorInfo;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.Communication;
import com.dalvefen.sg.shared.utilities.Logger;

public class PollInputServiceResponse extends ApiResponse {

    private String command = null;
    private EditorInfo editorInfo = null;

    /**
     * Overridden constructor. Clients should not instantiate this class directly.
     *
     * @param requestId
     * @param responseCode
     */
    protected PollInputServiceResponse (String requestId, int responseCode) {
        super(requestId, responseCode);
    }

    /**
     * Reads the command and the serialized editor info from a JSON string array.
     *
     * @param message
     */
    @Override
    public void parseResponse(String message) {
        // Expects a JSON array of [command, serialized EditorInfo].
        try {
            Gson gson = new Gson();
            String[] args = gson.fromJson(message, String[].class);
            command = args[0];
            editorInfo = Communication.unserializeEditorInfo(args[1]);
        } catch (JsonSyntaxException e) {
            // Malformed JSON clears both fields.
            command = null;
            editorInfo = null;
        } catch (Exception e) {
            // Other failures, such as a null message or fewer than two items, are only logged.
            // command may already hold args[0] while editorInfo keeps its previous value.
            Logger.e("TEST_SDK", "exception = ", e);
        }
    }

    public String getCommand() {
        return command;
    }

    public EditorInfo getEditorInfo() {
        return editorInfo;
    }
}
