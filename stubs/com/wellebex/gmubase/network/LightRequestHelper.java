// Stand-in for the Light container's LightRequestHelper (com.wellebex.gmubase, not served). Requests are real HTTP to
// the gateway whose address is the "gateway_url" setting (AppConfig): a JSON POST to <gateway_url>/<service>/<function>.
// Results arrive on the main looper.
package com.wellebex.gmubase.network;

import android.os.Handler;
import android.os.Looper;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.utils.URLWrapper;
import com.wellebex.h5update.H5DownLoadBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LightRequestHelper {
    private static final LightRequestHelper sInstance = new LightRequestHelper();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static LightRequestHelper getInstance() {
        return sInstance;
    }

    public static String getFuctionApppkg() {
        return "apppkg";
    }

    public static String getFuctionApppkgList() {
        return "apppkgList";
    }

    public static String getFuctionAppconfig() {
        return "appconfig";
    }

    public String getLightId() {
        String lightId = AppConfig.getConfig("lightId");
        return lightId != null ? lightId : AppConfig.getAppId();
    }

    /** Made once and kept in the preferences. */
    public synchronized String getDeviceUUID() {
        String uuid = SharedPreferencesManager.getStringPreferenceSaveValue("device_uuid");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            SharedPreferencesManager.setPreferenceValue("device_uuid", uuid);
        }
        return uuid;
    }

    /** The callback gets the gateway's JSON answer, or null when there is none. */
    public void request(final String service, final String function, final JSONObject params, final LightRequestCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                try {
                    HttpURLConnection connection = new URLWrapper(AppConfig.getConfig("gateway_url") + "/" + service + "/" + function)
                            .openConnection(null, 10000, "POST", Collections.singletonMap("Content-Type", "application/json"),
                                    params.toString().getBytes(StandardCharsets.UTF_8), true, null, null, null);
                    result = new JSONObject(new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deliver(callback, result);
            }
        });
    }

    /**
     * Saves bean's address to savePath. The callback gets {"err_no":0}, with "info" holding the JSON of the
     * answer's X-Light-Info header where it has one, or {"err_no":-1,"err_info":...}.
     */
    public void httpDownload(String service, final H5DownLoadBean bean, final String savePath, JSONObject params, final LightRequestCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result = new JSONObject();
                try {
                    HttpURLConnection connection = new URLWrapper(bean.getRealUrl())
                            .openConnection(null, 10000, "GET", null, null, true, null, null, null);
                    File file = new File(savePath);
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(connection.getInputStream(), out);
                    }
                    String info = connection.getHeaderField("X-Light-Info");
                    result.put("err_no", 0);
                    if (info != null) {
                        result.put("info", new JSONObject(info));
                    }
                } catch (Exception e) {
                    try {
                        result.put("err_no", -1);
                        result.put("err_info", String.valueOf(e));
                    } catch (Exception ignored) {
                    }
                }
                deliver(callback, result);
            }
        });
    }

    private void deliver(final LightRequestCallback callback, final JSONObject result) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes);
        return bytes.toByteArray();
    }

    /** Copies in to out and closes in. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
