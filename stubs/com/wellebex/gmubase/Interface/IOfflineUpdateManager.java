// Stand-in for the Light container's IOfflineUpdateManager (com.wellebex.gmubase, not served): what the container
// asks of the offline-package module.
package com.wellebex.gmubase.Interface;

import android.app.Activity;
import android.content.Context;

import com.wellebex.update.IOfflinePackUpdateCallback;

import java.util.List;

public interface IOfflineUpdateManager {
    void setOfflinePackUpdateCallback(IOfflinePackUpdateCallback callback);

    void fullPackUpdate(Context context);

    void syncPackUpdate(Activity activity, String widgetId);

    void configPackUpdate(Activity activity);

    boolean checkOfflinePack(String[] widgets);

    void checkPkgUpdate(Context context, List<String> pkgIDs, IPkgUpdateCallback callback);

    void doPkgUpdate(Context context, List<String> pkgIDs, IPkgUpdateCallback callback);
}
