// Stand-in for the Light container's GmuConfig (com.wellebex.gmubase, not served): a gmu's config and input params.
package com.wellebex.gmubase.manager;

import org.json.JSONObject;

public class GmuConfig {
    private final JSONObject mConfig;
    private final JSONObject mInputParams;

    public GmuConfig(JSONObject config) {
        this(config, null);
    }

    public GmuConfig(JSONObject config, JSONObject inputParams) {
        mConfig = config;
        mInputParams = inputParams;
    }

    public JSONObject getConfig() {
        return mConfig;
    }

    public JSONObject getInputParams() {
        return mInputParams;
    }
}
