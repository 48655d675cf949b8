// Stand-in for the Light container's HLPushRegisterCallBack (com.wellebex.gmubase, not served).
package com.wellebex.gmubase.Interface;

public interface HLPushRegisterCallBack {
    void onResult(String registrationID);
}
