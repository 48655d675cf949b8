// Stand-in for the Light container's LightRequestCallback (com.wellebex.gmubase, not served).
package com.wellebex.gmubase.network;

import org.json.JSONObject;

public interface LightRequestCallback {
    void onResult(JSONObject result);
}
