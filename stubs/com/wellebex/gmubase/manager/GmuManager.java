// Stand-in for the Light container's GmuManager (com.wellebex.gmubase, not served). A gmu config is the file
// <name>.json, {"config":{...},"inputParams":{...}}, read from the live config folder (AppConfig.QII_LOCAL_GMU_PATH,
// which config packs update) and else from the app's assets under gmu/.
package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GmuManager {
    private static final GmuManager sInstance = new GmuManager();

    public static GmuManager getInstance() {
        return sInstance;
    }

    public static boolean isDisableDiffService() {
        return Boolean.parseBoolean(AppConfig.getConfig("disable_diff_service"));
    }

    /** For a "gmu://name" address. */
    public GmuConfig parseGmuConfig(String gmuUrl) {
        return parseGmuConfig(Uri.parse(gmuUrl).getHost(), null, null);
    }

    /**
     * null when the gmu has no config. Given inputParams stand in for the file's own; startPage is
     * the page the gmu opens on and does not change the config.
     */
    public GmuConfig parseGmuConfig(String gmuName, String startPage, JSONObject inputParams) {
        if (gmuName == null) {
            return null;
        }
        String fileName = gmuName + ".json";
        try {
            File live = new File(AppConfig.QII_LOCAL_GMU_PATH, fileName);
            InputStream in = live.exists() ? new FileInputStream(live)
                    : HybridCore.getInstance().getContext().getAssets().open("gmu/" + fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            return new GmuConfig(json.optJSONObject("config"),
                    inputParams != null ? inputParams : json.optJSONObject("inputParams"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** Opens a gmu or web address as a new page of this app. */
    public void openGmu(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(activity.getPackageName()));
    }

    public String getGMUVersion() {
        String version = AppConfig.getConfig("gmu_version");
        return version != null ? version : "1.0.0";
    }

    /** Reloads the current page so that it reads the new configs. */
    public void restartOfflineGMU() {
        Activity activity = HybridCore.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.recreate();
        }
    }
}
