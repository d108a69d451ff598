package com.dalvefen.sg.common;

/**
 * Callback interface for developers to get notified of the status
 * of an ApiRequest. Each method is invoked respectively
 * when the request starts, succeeds or fails.
 */
public interface ApiResponseCallbacks<T extends ApiResponse>
{
    /**
     * The method is called once the request has been issued and is in progress.
     */
    public void onStart();

    /**
     * The method is called once the request has been successfully completed. The state of response depends
     * on the API and should be ignored in the case of some API's.
     *
     * @param response {@link ApiResponse}
     */
    public void onSuccess(T response);

    /**
     * The method is called once the request failed.
     *
     * @param errorcode int
     */
    public void onFailure(int errorcode);
}
