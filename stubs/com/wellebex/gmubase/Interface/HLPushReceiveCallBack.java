// Stand-in for the Light container's HLPushReceiveCallBack (com.wellebex.gmubase, not served).
package com.wellebex.gmubase.Interface;

import android.os.Bundle;

public interface HLPushReceiveCallBack {
    /** A received message or notification. */
    void onResult(String action, Bundle bundle);

    /** An opened notification. */
    void onAction(String action, Bundle bundle);
}
