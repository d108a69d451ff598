package com.dalvefen.sg.common;

/**
 * Implementers must provide onBusy in addition to the three base callbacks.
 */
public interface ApiResponseCallbackCompat<T extends ApiResponse> extends ApiResponseCallbacks<T>
{
    /**
     * The method is called when the service is busy, usually due to another request in progress
     *
     * @param response {@link ApiResponse}
     */
    public void onBusy(T response);
}
