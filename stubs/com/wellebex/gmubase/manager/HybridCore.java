// Stand-in for the Light container's HybridCore (com.wellebex.gmubase, not served): the application context,
// the current page, the templates, the memory config and whether the app is in the background.
package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class HybridCore {
    private static final HybridCore sInstance = new HybridCore();
    private final PageManager mPageManager = new PageManager();
    private final TemplateParser mTemplateParser = new TemplateParser();
    private final Map<String, String> mMemoryConfig = new HashMap<>();
    private Context mContext;
    private boolean mIsAppBackground;

    public static HybridCore getInstance() {
        return sInstance;
    }

    /** The container's start: the modules read the context from here. */
    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    public PageManager getPageManager() {
        return mPageManager;
    }

    public TemplateParser getTemplateParser() {
        return mTemplateParser;
    }

    public Activity getCurrentActivity() {
        return mPageManager.getCurrentActivity();
    }

    public synchronized String readMemoryConfig(String key) {
        return mMemoryConfig.get(key);
    }

    public synchronized void writeMemoryConfig(String key, String value) {
        mMemoryConfig.put(key, value);
    }

    public boolean isIsAppBackground() {
        return mIsAppBackground;
    }

    public void setIsAppBackground(boolean isAppBackground) {
        mIsAppBackground = isAppBackground;
    }
}
