// Stand-in for the Light container's PermissionsHelper (com.wellebex.gmubase, not served): asks for what is
// missing and answers at once with whether every permission is held now.
package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class PermissionsHelper {

    public static void checkPermission(Activity activity, String[] permissions, PermissionCallBack callBack) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        Bundle param = new Bundle();
        param.putStringArray("permissions", permissions);
        if (missing.isEmpty()) {
            callBack.onSucessed(param);
        } else {
            activity.requestPermissions(missing.toArray(new String[0]), 0);
            callBack.onFailed(param);
        }
    }
}
