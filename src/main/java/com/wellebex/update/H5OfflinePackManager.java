/*
 * Lazily creates one shared instance. On creation it parses the "offline_widgets_map" preference
 * into a map through OfflineUpdateManager.transStringToMap. Later reads and writes touch only that
 * in-memory map, and setCurrentOfflineWidgetMap does not write the preference back.
 */
package com.wellebex.update;

import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.servicegmu.OfflineUpdateManager;

import java.util.Map;

/**
 * Keeps the current offline widget map (virtualDomain to the pack's JSON), restored from the
 * preference that OfflineUpdateManager writes.
 */
public class H5OfflinePackManager {
    private static H5OfflinePackManager sInstance;
    private Map<String, String> mCurrentOfflineWidgetMap;

    @SuppressWarnings("unchecked")
    private H5OfflinePackManager() {
        mCurrentOfflineWidgetMap = OfflineUpdateManager.transStringToMap(
                SharedPreferencesManager.getStringPreferenceSaveValue("offline_widgets_map"));
    }

    /**
     * Synchronized so that two first callers cannot each build an instance.
     */
    public static synchronized H5OfflinePackManager getInstance() {
        if (sInstance == null) {
            sInstance = new H5OfflinePackManager();
        }
        return sInstance;
    }

    public Map<String, String> getCurrentOfflineWidgetMap() {
        return mCurrentOfflineWidgetMap;
    }

    public void setCurrentOfflineWidgetMap(Map<String, String> currentOfflineWidgetMap) {
        mCurrentOfflineWidgetMap = currentOfflineWidgetMap;
    }
}
