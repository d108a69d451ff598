package com.dalvefen.sg.common;

/**
 * Encapsulates a response for a specific {@link ApiRequest}. It has a one-to-one relationship with the request.
 * The request tag may be uses to associate requests with responses.
 */
public abstract class ApiResponse
{
    /**
     * API call was successful
     */
    public static final int SUCCESS = 0;

    /**
     * Generic API call failure which doesn't have its own error code.
     */
    public static final int FAIL = -1;

    /**
     * The API timed out
     */
    public static final int TIMEOUT = -2;

    /**
     * The API failed because another API call was in progress
     */
    public static final int EBUSY = -3;

    /**
     * The API call failed as the client was not authorized to make the call
     */
    public static final int UNAUTHORIZED = -100;

    /**
     * The API call failed as the request could not be parsed
     */
    public static final int PARSING_ERROR = -101;

    /**
     * The API call failed because the endpoint failed to properly execute it
     */
    public static final int DEVICE_COMMAND_ERROR = -102;


    /**
     * Unlike responseId this is not final, so subclasses may reassign it after construction; it
     * may hold the codes above or other codes such as HTTP statuses.
     */
    protected int responseCode;

    /**
     * Identifier used for associating the request and applies to the response
     */
    protected final String responseId;

    /**
     * Protected, so responses exist only as subclass instances; the id and initial code are fixed
     * here.
     */
    protected ApiResponse(final String responseId, final int responseCode)
    {
        this.responseId = responseId;
        this.responseCode = responseCode;
    }


    /**
     * Subclasses fill their own fields from the response text; nothing here changes responseId.
     */
    public abstract void parseResponse(final String responseMsg);

    /**
     * Returns the response code associated with the response. These
     * are usually either API Error codes retuned by the service
     * or HTTP error codes.
     *
     * @return responseCode int
     */
    public int getResponseCode()
    {
        return responseCode;
    }

    /**
     * Returns true if the response was successfully executed. This is only really valid for
     * API calls and not for HTTP responses.
     */
    public boolean isSuccess()
    { return responseCode == SUCCESS; }

    /**
     * Returns true if the API response indicated that it failed because the service was busy due to another API call in progress.
     *
     */
    public boolean isBusy()
    { return responseCode == EBUSY; }

    /**
     * Return true if the request was not authorized and false otherwise.
     */
    public boolean isUnauthorized()
    { return responseCode == UNAUTHORIZED; }

}
