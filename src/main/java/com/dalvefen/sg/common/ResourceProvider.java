package com.dalvefen.sg.common;

import android.os.Bundle;

/**
 * Implementations turn a requested path, plus optional per-resource params, into a VResource.
 */
public abstract class ResourceProvider {

    /**
     * This method is called to resolve the requested resource
     *
     * @param path   - resource path requested (e.g. file:///sdcard/dalvefen/res.ogg)
     * @param params - optional parameters for this specific resource
     * @return - The resource.
     */
    public abstract VResource processCommand(String path, Bundle params);
}
