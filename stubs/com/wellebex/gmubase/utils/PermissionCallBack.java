// Stand-in for the Light container's PermissionCallBack (com.wellebex.gmubase, not served).
package com.wellebex.gmubase.utils;

import android.os.Bundle;

public interface PermissionCallBack {
    void onSucessed(Bundle param);

    void onFailed(Bundle param);
}
