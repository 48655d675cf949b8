// Stand-in for the Light container's IPkgUpdateCallback (com.wellebex.gmubase, not served).
package com.wellebex.gmubase.Interface;

import org.json.JSONArray;

public interface IPkgUpdateCallback {
    void onPkgSuccess(JSONArray result);

    void onPkgFailure(JSONArray result);
}
