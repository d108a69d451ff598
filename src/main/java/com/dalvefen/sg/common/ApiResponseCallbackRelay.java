package com.dalvefen.sg.common;

/**
 * This default implementation is typically used by forwarding ApiResponseCallback's from the top-level to an underlying or nested layer.
 */
public abstract class ApiResponseCallbackRelay<T extends ApiResponse> implements ApiResponseCallbackCompat<T>
{
    /**
     * Null when nothing is wrapped; every forwarding method checks this, so an unwrapped relay
     * silently drops callbacks.
     */
    protected final ApiResponseCallbacks<T> callbacks;


    /**
     * Default constructor for implementations which don't need to relay or forward callbacks to another layer.
     */
    public ApiResponseCallbackRelay()
    {
        callbacks = null;
    }
    
    /**
     * Constructor for implementations which are used to relay or forward callbacks to another layer.
     * @param callbacks {@link ApiResponseCallbacks}
     */
    public ApiResponseCallbackRelay(final ApiResponseCallbacks<T> callbacks)
    {
        this.callbacks = callbacks;
    }
    
    @Override
    public void onStart()
    { if (callbacks != null) { callbacks.onStart(); } }        
    
    @Override
    public void onSuccess(final T response)
    { if (callbacks != null) { callbacks.onSuccess(response); } }


    /**
     * onBusy is not forwarded here; concrete subclasses must implement it themselves.
     */
    @Override
    public void onFailure(final int errorCode)
    { if (callbacks != null) { callbacks.onFailure(errorCode); } }

}
