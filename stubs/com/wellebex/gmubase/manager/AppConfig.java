// Stand-in for the Light container's AppConfig (com.wellebex.gmubase, not served): the app's settings and paths.
// The container sets its settings here (appId, gateway_url, uid, nickname, ...) before the modules run.
package com.wellebex.gmubase.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.wellebex.gmubase.utils.GmuUtils;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {
    /** The live gmu config folder, which config packs replace. */
    public static final String QII_LOCAL_GMU_PATH = GmuUtils.getSandBoxPathNoSlash() + "/gmu";
    /** Root of the LightResource files, with a trailing slash. */
    public static final String QII__LOCAL_FILEPATH_TRANSFER = GmuUtils.getSandBoxPathNoSlash() + "/LightFile/";

    private static final Map<String, String> sConfig = new HashMap<>();

    public static synchronized void setConfig(String key, String value) {
        sConfig.put(key, value);
    }

    public static synchronized String getConfig(String key) {
        return sConfig.get(key);
    }

    public static String getAppId() {
        String appId = getConfig("appId");
        return appId != null ? appId : HybridCore.getInstance().getContext().getPackageName();
    }

    public static String getServiceAppVersion() {
        return getServiceAppVersion(HybridCore.getInstance().getContext());
    }

    public static String getServiceAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getSysVersionInfo() {
        return "Android " + Build.VERSION.RELEASE;
    }
}
