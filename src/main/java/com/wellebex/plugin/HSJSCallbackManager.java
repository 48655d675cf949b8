package com.wellebex.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The bridge's callbacks, one for each page and JS API method, so that a later event can reach the
 * page that asked for it.
 */
public class HSJSCallbackManager {
    private static final HSJSCallbackManager sInstance = new HSJSCallbackManager();
    private final Map<String, WellebexJSBridgeCallback> mCallbacks = new HashMap<>();

    public static HSJSCallbackManager getInstance() {
        return sInstance;
    }

    /** The bridge registers the callback of each call it hands to a JS API. */
    public synchronized void putJSCallback(String pageId, String methodName, WellebexJSBridgeCallback callback) {
        mCallbacks.put(pageId + "/" + methodName, callback);
    }

    /** null when the page has not called that method. */
    public synchronized WellebexJSBridgeCallback getJSCallback(String pageId, String methodName) {
        return mCallbacks.get(pageId + "/" + methodName);
    }
}
