/*
 * Downloads, unpacks and switches two kinds of content kept in the app sandbox: per-app H5 offline
 * packs and GMU configuration packs. Server queries go through LightRequestHelper, and each
 * response becomes OfflinePackBean or ConfigPackBean values. These are recorded in a widget map
 * shared with H5OfflinePackManager, mirrored to SharedPreferences, and handed to the full, diff,
 * sync or batch download paths. Each downloaded zip is named "<id>-<version>.zip", unpacked into
 * its own temp folder and moved into a versioned folder; on failure the temp folder, the target
 * folder and the zip are removed. A lock-guarded set of domains marks downloads in flight, and
 * results leave through a local broadcast, a handler feeding IOfflinePackUpdateCallback, or the
 * batch IPkgUpdateCallback.
 */
package com.wellebex.servicegmu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.IOfflineUpdateManager;
import com.wellebex.gmubase.Interface.IPkgUpdateCallback;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.network.LightRequestCallback;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.utils.URLWrapper;
import com.wellebex.h5update.H5DownLoadBean;
import com.wellebex.update.H5OfflinePackManager;
import com.wellebex.update.IOfflinePackUpdateCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached only through getInstance, since the constructor is private. Several maps are copies of
 * SharedPreferences entries and are written back with transMapToString after they change. A new
 * change to one of them needs the same write, or the stored copy lags until the next one.
 */
public class OfflineUpdateManager implements IOfflineUpdateManager {

	private static final String tag= "jyj";
	/**
	 * Held weakly so the manager does not keep a finished Activity alive. syncPackUpdate replaces
	 * it on every call, configPackUpdate sets it only while it is still null, and its get() can
	 * return null once the Activity is collected.
	 */
	private WeakReference<Activity> mActivityRef;
	private AlertDialog alertDialog;
	private ProgressDialog progressDialog;
	private static OfflineUpdateManager mInstance ;
	/**
	 * Refreshed from LightRequestHelper.getLightId() before every server request and sent as
	 * bizAppId.
	 */
	private String BIZAPPID = "";
	/**
	 * Last full-pack version, loaded from the "offline_version" preference. A type "2" entry in
	 * the full-list response is skipped when its version equals this value, and applyFullPack
	 * writes it back only after the full zip has been written completely.
	 */
	private String VERSION = "" ;
	/**
	 * Loaded from the "config_version" preference and only logged with the config request.
	 */
	private String CONFIG_VERSION = "";
	/**
	 * Maps a virtual domain to the OfflinePackBean JSON of the pack served for it. The full-list
	 * and batch handlers reload it from H5OfflinePackManager before changing it, while the sync
	 * paths change the copy held here. Each change is pushed back with setCurrentOfflineWidgetMap
	 * and saved under OFFLINE_WIDGETS_MAP.
	 */
	private Map<String, String> CurrentOfflineWidgetMap = new HashMap<String, String>();
	/**
	 * Maps an h5AppId to the version last recorded for it. Methods reread it from the
	 * OFFLINE_VERSION_MAP preference before writing, so the stored value is the one that counts,
	 * and getOldVersionArray reads it to tell the server which old versions can take a diff.
	 */
	private Map<String, String> OfflineVersionMap = new HashMap<String, String>();
	/**
	 * Domains named by the response being handled; after the loop, any domain in
	 * CurrentOfflineWidgetMap missing from this set is removed.
	 */
	private Set<String> newOfflineWidgetSet = new HashSet<>();
	private IOfflinePackUpdateCallback mPackUpdateCallback;
	private IPkgUpdateCallback mPkgUpdateCallback;
	/**
	 * Preference keys for the widget map and the version map, both stored in the format written by
	 * transMapToString.
	 */
	private static final String OFFLINE_WIDGETS_MAP = "offline_widgets_map";
	private static final String OFFLINE_VERSION_MAP = "offline_version_map";
	public static final String MSG_FINISH = "offline.finish" ;
	/**
	 * Result codes for a finished pack. A broadcast carries one as the value of an extra whose key
	 * is the domain, and the same value goes to IOfflinePackUpdateCallback.
	 */
	public static final int MSG_RESULT_FINISH = 1;
	public static final int MSG_RESULT_FAILED = -1;
	/**
	 * All paths below are computed once, when the class is initialized. Stream packs download to
	 * streamzip, unpack into a sibling folder named streamtemp_<h5AppId>_<version>, and end in
	 * stream/<h5AppId>/<version>. Config packs follow the same pattern with gmuzip,
	 * gmutemp_<type>_<version> and gmucache/<type>/<version>.
	 */
	private static final String OFFLINE_PATH = GmuUtils.getSandBoxPathNoSlash();
    private static final String StreamDirectory = GmuUtils.getSandBoxPathNoSlash() + "/stream";
    private static final String StreamTempDirectory = GmuUtils.getSandBoxPathNoSlash() + "/streamtemp";
    private static final String StreamZipDirectory = OFFLINE_PATH + "/streamzip";
    /**
     * Diff zips go under Constant.LightStreamDirectory instead of the sandbox root, and both diff
     * paths delete the zip once DiffManager has used it.
     */
    private static final String StreamDiffZipDirectory = Constant.LightStreamDirectory + "/streamdiffzip";
    private static final String GMUCacheDirectory = GmuUtils.getSandBoxPathNoSlash() + "/gmucache";
    private static final String ConfigTempDirectory = GmuUtils.getSandBoxPathNoSlash() + "/gmutemp";
    private static final String ConfigZipDirectory = OFFLINE_PATH + "/gmuzip";
    /**
     * Preference keys for the three config maps: cached backups keyed by type followed by version,
     * the newest server bean per type, and the single "usedConfig" entry describing what is in the
     * live GMU folder.
     */
    private static final String LOCAL_CACHED_CONFIG_MAP = "local_cached_config_map";
    private static final String REMOTE_CONFIG_MAP = "remote_config_map";
    private static final String LOCAL_UESD_CONFIG_MAP = "local_uesd_config_map";
    /**
     * Type names serve both as map keys and as folder names under gmucache. Cache keys join type
     * and version with no separator, so "aging" with "2.1.0" becomes "aging2.1.0". Because
     * "nonAging" does not start with "aging", prefix matching on these keys keeps the two types
     * apart.
     */
    private static final String AgingPkg = "aging";
    private static final String NonAgingPkg = "nonAging";
    /**
     * Values of confLifeTimeSwitch. Only 1 selects the aging type; any other value, including the
     * -1 used when the field is missing, is treated as nonAging.
     */
    private static final int IS_AGING_PKG = 1;
    private static final int NON_AGING_PKG = 0;
    private Context mContext;
    private LinkedList LocalCachedPreviewPacklist = new LinkedList();
    private List<String> mStreamFolderDomains;
    /**
     * Names listed under the assets stream folder, filled by the constructor.
     */
    private static List<String> mPresetStreamDomains;
    private static List<String> mMenuStreamDomains;

    /**
     * Bound to the main Looper so dialog code can be posted from the AsyncTask and the plain
     * threads that applyConfigPack starts.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final String TAG = "OfflineUpdateManager";

    /**
     * Message codes for PkgUpdateHandler: one success or failure message per pack, then one
     * SEND_UPDATE_MESSAGE when the batch is complete.
     */
    private static final int DOWNLOAD_PKG_SUCCESS = 1024;
    private static final int DOWNLOAD_PKG_FAIL = 1025;
    private static final int SEND_UPDATE_MESSAGE = 1028;
    /**
     * Codes sent by sendResultWithHandler to a handler supplied by the caller of
     * applyStreamPack4PreView, so that handler must test for these exact values.
     */
    private static final int DOWNLOAD_STREAMPACK_SUCCESS = 1122333;
    private static final int DOWNLOAD_STREAMPACK_ERROR = 1122334;
    /**
     * Returned by getUpdateFinishedWidget; static, so it is shared by every instance.
     */
    private static Map<String, String> mUpdateFinishWidget = new HashMap<>();
    /**
     * UpdatePkgMap and needUpdatePkgCount track one doPkgUpdate batch: doPkgUpdate sets the count
     * and clears the map, and each batch download adds its h5AppId in onPostExecute. Keys are
     * h5AppIds, so two batch entries with the same id add a single key. The batch counts as
     * complete when the map size equals the count.
     */
    private static ConcurrentHashMap<String,String> UpdatePkgMap = new ConcurrentHashMap<String,String>();

    private static int needUpdatePkgCount = 0;

    /**
     * RemoteConfigMap holds the newest server bean per type. LocalUsedConfigMap holds, under
     * "usedConfig", the bean of the config now in the live folder. LocalCachedConfigMap holds the
     * beans of versions unpacked under gmucache. The constructor fills all three from preferences.
     */
    private Map<String, String> RemoteConfigMap = new HashMap<String, String>();
    private Map<String, String> LocalUsedConfigMap = new HashMap<String, String>();
    private Map<String, String> LocalCachedConfigMap = new HashMap<String, String>();
    /**
     * Config packs chosen for download in the current response, keyed by type. The map is cleared
     * when a new non-empty response arrives and emptied by checkAllConfigApplied as each unzip
     * succeeds, which tells applyConfigPack when to show the final dialog.
     */
    private Map<String, ConfigPackBean> needUpdateMap = new HashMap<>();
    /**
     * 标记当前所有正在更新的离线包的domain
     */
    private Set<String> processedUpdatePacks = new HashSet<>();

    /**
     * Guards processedUpdatePacks, which is changed from onPostExecute on the main thread and from
     * callback and worker threads. Stream packs are marked under "<h5AppId>" plus the fixed
     * virtual-domain suffix, or under the bean's virtualDomain. Config packs are marked under
     * type, version and the same suffix.
     */
    private Object lock = new Object();

    /**
     * Returns the static map itself, so callers read, and can change, the shared instance.
     */
    public Map<String, String> getUpdateFinishedWidget() {
        return mUpdateFinishWidget;
    }

    /**
     * True while a download for the domain is marked in flight; syncPackUpdate returns early, and
     * the full-list handler skips queuing, when it is.
     */
    public boolean isProcessedPackUpdate(String domain) {
        synchronized (lock) {
            if (processedUpdatePacks.contains(domain)) {
                return true;
            }
        }
        return false;
    }

    private void addProcessedPackUpdate(String domain) {
        synchronized (lock) {
            processedUpdatePacks.add(domain);
            LogUtils.d(TAG, "离线包" + domain + " 被加入更新列表");
        }
    }

    /**
     * Removing an absent domain does nothing, so completion paths can call this whether or not the
     * mark was set.
     */
    public void deleteProcessedPackUpdate(String domain) {
        synchronized (lock) {
            if (processedUpdatePacks.contains(domain)) {
                processedUpdatePacks.remove(domain);
            }
        }
    }

    /**
     * Only while this is non-null does sentDownloadFinishBroadcast also post the result to
     * mHandler, which passes it to this callback on that handler's thread.
     */
    @Override
    public void setOfflinePackUpdateCallback(IOfflinePackUpdateCallback callback) {
        mPackUpdateCallback = callback;
    }


    /**
     * Returns null when the asset folder cannot be listed, and the bare entry names without the
     * path when it can.
     */
    private static String[] getfilesFromAssets(Context context, String path) {
        AssetManager am = context.getAssets();
        String[] files = null;
        try {
            files = am.list(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return files;
    }

    /**
     * Loads the persisted full-pack and config versions, the preset stream names from assets, and
     * the three config maps, so the config checks work right after a process restart. A map that
     * comes back null is replaced by an empty one.
     */
    private OfflineUpdateManager(){
		VERSION = SharedPreferencesManager.getStringPreferenceSaveValue("offline_version");
		CONFIG_VERSION = SharedPreferencesManager.getStringPreferenceSaveValue("config_version");
        mPresetStreamDomains = Arrays.asList(getfilesFromAssets(HybridCore.getInstance().getContext(), GmuUtils.constructAssetName("stream")));
        LocalCachedConfigMap = transStringToMap(SharedPreferencesManager.getStringPreferenceSaveValue(LOCAL_CACHED_CONFIG_MAP));
        if (LocalCachedConfigMap == null) {
            LocalCachedConfigMap = new HashMap<>();
        }
        RemoteConfigMap = transStringToMap(SharedPreferencesManager.getStringPreferenceSaveValue(REMOTE_CONFIG_MAP));
        if (RemoteConfigMap == null) {
            RemoteConfigMap = new HashMap<>();
        }
        LocalUsedConfigMap = transStringToMap(SharedPreferencesManager.getStringPreferenceSaveValue(LOCAL_UESD_CONFIG_MAP));
        if (LocalUsedConfigMap == null) {
            LocalUsedConfigMap = new HashMap<>();
        }

	}

    /**
     * Created on first use. The first call must come from a thread that has a Looper, because the
     * mHandler field initializer builds a Handler bound to the calling thread's Looper.
     */
    public static OfflineUpdateManager getInstance() {
		if (mInstance == null) {
			mInstance = new OfflineUpdateManager();
		}
	  return mInstance;
	}

	 /**
	  * Handles the full-list response from fullPackUpdate, whose "data" is an array of pack
	  * entries. Each entry updates the stored JSAPI permissions and, for type "1", the widget map
	  * and version map. Entries that need a download are collected and started only after stale
	  * domains are pruned and the map is saved.
	  */
	 private LightRequestCallback mRequestCallback = new LightRequestCallback() {

			@Override
			public void onResult(JSONObject result) {
				try {
					if (result == null) {
						LogUtils.e("HSLight",
								"fullPackUpdate:offline,response param= null");
					} else {
						// A nonzero err_no is only logged; if the result still has "data", the
						// processing below runs anyway.
						if (result.optInt("err_no", -1) != 0) {
							LogUtils.e("HSLight",
									"fullPackUpdate:offline,response param="
											+ result.toString());
						} else {
							LogUtils.d("HSLight",
									"fullPackUpdate:offline,response param="
											+ result.toString());
						}
					}
					if (result != null && result.has("data")) {

						JSONArray widgetInfos = result.optJSONArray("data");
						// An empty or missing list means the server now serves no pack, so the
						// shared widget map is emptied and saved before returning, and nothing is
						// downloaded.
						if (widgetInfos == null || widgetInfos.length() == 0) {
							// 返回data为空，将缓存的CurrentOffLineWidgetMap置空
							CurrentOfflineWidgetMap = H5OfflinePackManager.getInstance().getCurrentOfflineWidgetMap();
							if(CurrentOfflineWidgetMap == null){
								CurrentOfflineWidgetMap = new HashMap<String, String>();
							}
							CurrentOfflineWidgetMap.clear();
							H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
							SharedPreferencesManager.setPreferenceValue(
									OFFLINE_WIDGETS_MAP,
									transMapToString(CurrentOfflineWidgetMap));

							return;
						}
						List<OfflinePackBean> needDownLoadPackList = new ArrayList<OfflinePackBean>();
						// Cleared for each response so the pruning below reflects only the domains
						// in this response.
						if (newOfflineWidgetSet != null) {
							newOfflineWidgetSet.clear();
						}
						for (int i = 0, len = widgetInfos.length(); i < len; i++) {
							JSONObject widgetInfo = widgetInfos.getJSONObject(i);
							String diffUrl = widgetInfo.optString("diffUrl");
							String url = widgetInfo.optString("url");
							String version = widgetInfo.optString("version");
							String source_url = widgetInfo.optString("source_url");
							String network = widgetInfo.optString("network");
							String type = widgetInfo.optString("type");
							String virtualDomain = widgetInfo.optString("virtualDomain");
							String failbackUrl = widgetInfo.optString("failbackUrl");
							String h5AppId = widgetInfo.optString("h5AppId");
							// update_strategy "1" marks a pack as sync (immediate); any other
							// value, including a missing field, leaves it asynchronous.
							String update_strategy = widgetInfo.optString("update_strategy", "0");
							if (newOfflineWidgetSet != null) {
								newOfflineWidgetSet.add(virtualDomain);
							}
							String[] jsApiPermission;
							// A missing or non-array permission field becomes an empty array; if
							// reading an element throws, the slots after it stay null.
							if (widgetInfo.has("jsapi_permission")) {
								JSONArray json_ar = widgetInfo.optJSONArray("jsapi_permission");
								if (json_ar != null) {
									jsApiPermission = new String[json_ar.length()];
									try {
										for (int j = 0; j < json_ar.length(); j++) {
											jsApiPermission[j] = json_ar.getString(j);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									jsApiPermission = new String[]{};
								}
							} else {
								jsApiPermission = new String[]{};
							}

							// The permission map is reread from preferences, updated and saved
							// again for each entry, keyed by domain and version joined with "_". A
							// domain "abc.x" at version "1.2.0" is stored under "abc.x_1.2.0", so
							// permissions for every listed version stay available.
							SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(HybridCore.getInstance().getContext());
							JSAPIManager.offlineVersionJsApiMap = sharedPreferencesManager.getListMapDataFromSharePreference("light_jsapiPermission_map");
							JSAPIManager.offlineVersionJsApiMap.put(virtualDomain + "_" + version, Arrays.asList(jsApiPermission));
							sharedPreferencesManager.saveListMapDataToSharePreference("light_jsapiPermission_map", JSAPIManager.offlineVersionJsApiMap);

							OfflinePackBean offlineBean = new OfflinePackBean();
							offlineBean.setVirtualDomain(virtualDomain);
							offlineBean.setSync("1".equals(update_strategy));
							offlineBean.setType(type);
							offlineBean.setUrl(url);
							offlineBean.setVersion(version);
							offlineBean.setNetwork(network);
							offlineBean.setFailbackUrl(failbackUrl);
							offlineBean.setH5AppId(h5AppId);
							offlineBean.setSource_Url(source_url);
							offlineBean.setDiffUrl(diffUrl);
							// 替换掉所有磁盘缓存
							if ("1".equals(type)) {
								// Reloading the map from H5OfflinePackManager for each type "1"
								// entry picks up changes made by other holders of that map before
								// this entry is merged in.
								CurrentOfflineWidgetMap = H5OfflinePackManager
										.getInstance()
										.getCurrentOfflineWidgetMap();

								if (CurrentOfflineWidgetMap == null) {
									CurrentOfflineWidgetMap = new HashMap<String, String>();
								}
								OfflineVersionMap = transStringToMap(SharedPreferencesManager.getStringPreferenceSaveValue(OFFLINE_VERSION_MAP));
								if (OfflineVersionMap == null) {
									OfflineVersionMap = new HashMap<String, String>();
								}


								// For a known domain, only a changed version rewrites the entry.
								// Stored "1.0.0" with response "1.1.0" replaces it and sets
								// recentVer to "1.0.0"; an equal version leaves the stored entry,
								// and its recentVer, untouched. Stored JSON that cannot be parsed
								// is overwritten with the new bean.
								if (CurrentOfflineWidgetMap.containsKey(virtualDomain)) {
									try {
										JSONObject widgetOnline = new JSONObject(
												CurrentOfflineWidgetMap.get(virtualDomain));
										String oldVersion = widgetOnline
												.optString("version", "");
										if (!oldVersion.equals(version)) {
											CurrentOfflineWidgetMap.remove(virtualDomain);
											offlineBean.setRecentVer(oldVersion);
											CurrentOfflineWidgetMap.put(
													virtualDomain,
													offlineBean.toJSON().toString());
											H5OfflinePackManager.getInstance()
													.setCurrentOfflineWidgetMap(
															CurrentOfflineWidgetMap);
											SharedPreferencesManager
													.setPreferenceValue(
															OFFLINE_WIDGETS_MAP,
															transMapToString(CurrentOfflineWidgetMap));
										}
									} catch (JSONException e) {
										CurrentOfflineWidgetMap.remove(virtualDomain);
										CurrentOfflineWidgetMap.put(virtualDomain, offlineBean.toJSON().toString());
										H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
										SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
										LogUtils.e("HSLight", e.getMessage());
									}
								}
								else {
									CurrentOfflineWidgetMap.put(virtualDomain, offlineBean.toJSON().toString());
									H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
									SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
								}
								LogUtils.d("HSLight", "fullPackUpdate:offline,response version=" + version + ",widgetID =" + h5AppId);
								// A folder stream/<h5AppId>/<version> means that version is
								// already unpacked, so only its version is recorded. Otherwise
								// only non-sync packs are queued here; sync packs wait for
								// syncPackUpdate. Network "wifi,wwan" allows any network, and any
								// other value downloads only on Wi-Fi.
								File offlinePkg = new File(StreamDirectory + "/"
										+ h5AppId + "/" + version);
								if (offlinePkg.exists()) {
									OfflineVersionMap.put(offlineBean.getH5AppId(), offlineBean.getVersion());
									SharedPreferencesManager.setPreferenceValue(OFFLINE_VERSION_MAP, transMapToString(OfflineVersionMap));
								}else if (!offlineBean.isSync() && !offlinePkg.exists()) {
									// 非立即更新、本地不存在压缩包
									if ("wifi,wwan".equals(network) || NetworkManager.getInstance().isWifi(HybridCore.getInstance().getContext())) {
										// 策略匹配，wifi与流量都下载，wifi时下载
										// 正在更新,不需要再次加入更新列表
										if (!isProcessedPackUpdate(offlineBean.getVirtualDomain())) {
										    // Reached only when no download for this domain is
										    // marked in flight, so a running download is not
										    // started a second time.
										    needDownLoadPackList.add(offlineBean);
                                        }
									}
								}
							} else if ("2".equals(type)) {
								LogUtils.d("HSLight", "offline,response version=" + version);
								// For type "2", an unchanged VERSION only skips this entry. Later
								// entries, the pruning below and the queued downloads still run.
								if (VERSION.equals(version)) {
									SharedPreferencesManager.setPreferenceValue("offline_url", "");
									continue;
								}
								// The new full-pack version is kept in memory and its URL saved
								// under "offline_url". The version reaches the "offline_version"
								// preference only when applyFullPack finishes writing the zip.
								VERSION = version;
								SharedPreferencesManager.setPreferenceValue("offline_url", url);
								if (!"wifi,wwan".equals(network)) {
									NetworkManager.getInstance().isWifi(HybridCore.getInstance().getContext());
								}
							}

						}

						// Domains the response no longer lists are removed, so a pack withdrawn on
						// the server stops being served even though its files stay on disk.
						Iterator iterator = CurrentOfflineWidgetMap.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry entry = (Map.Entry) iterator.next();
							if (newOfflineWidgetSet != null &&
									!newOfflineWidgetSet.contains(entry.getKey())) {
								iterator.remove();

							}
						}
						H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
						// 保存最新的离线包访问列表信息
						SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
						// Downloads start only after the map is saved. A pack with a diffUrl goes
						// to the diff path, which falls back to the full pack on failure; other
						// packs go to packDownload.
						for (int j = 0;j < needDownLoadPackList.size(); j++){
							OfflinePackBean offlineBean =  needDownLoadPackList.get(j);
							LogUtils.d("HSLight", "离线包:"+offlineBean.getH5AppId()+",版本:"+offlineBean.getVersion() +"需要下载");
							if (!TextUtils.isEmpty(offlineBean.getDiffUrl())) {
								diffPackDownload(offlineBean);
							} else {
								packDownload(offlineBean);
							}

						}
					} else {
						if (result != null) {
							result.optInt("err_no");
							result.optString("err_info");
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();

				} catch (IOException e) {

					e.printStackTrace();
				} catch (ClassNotFoundException e) {

					e.printStackTrace();
				}
			}
		};

	/**
	 * 离线包
	 */
	@Override
	public void fullPackUpdate(Context mContext) {

		// Builds the device and app description shared by every request. Unless the diff service
		// is disabled, oldVList lists each locally present (h5AppId, version) pair so the server
		// can offer diffs. The response is handled by mRequestCallback.
		JSONObject object = new JSONObject();
		BIZAPPID = LightRequestHelper.getInstance().getLightId();
		try {
			object.put("appId", AppConfig.getAppId());
			object.put("platform", "android");
			object.put("bizAppId", BIZAPPID);
			object.put("appVersion", AppConfig.getServiceAppVersion());
			object.put("breakout", BaseTool.isDeviceRoot());
			object.put("network", NetworkManager.getInstance().isWifi(mContext) ? "wifi"
					: "wwan");
			object.put("model", BaseTool.getDeviceBrand());
			object.put("sysInfo", AppConfig.getSysVersionInfo());
			object.put("userId", UserManager.getUid());
			object.put("userName", UserManager.getNickname());
			object.put("fwVersion", GmuManager.getInstance().getGMUVersion());
			object.put("deviceId", LightRequestHelper.getInstance().getDeviceUUID());
			object.put("udid", LightRequestHelper.getInstance().getDeviceUUID());
			if (!GmuManager.isDisableDiffService()) {
                object.put("oldVList", getOldVersionArray("app_offline", null));
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtils.d("HSLight", "fullPackUpdate: offline,request param="
				+ object.toString() + ",version=" + VERSION);

		LightRequestHelper.getInstance().request(
				"deploygw", LightRequestHelper.getFuctionApppkg(), object,
				mRequestCallback);

	}

    /**
     * 传递更新离线包消息
     *
     * @param domain
     * @param code
     */
    private void sentDownloadFinishBroadcast(String domain, int code) {
        // Receivers of the "OFFLINE_PACK_UPDATE" broadcast must look the code up by the domain,
        // because the extra's key is the domain itself: a failed domain "abc.x" gives an extra
        // "abc.x" with value -1.
        Intent intent = new Intent("OFFLINE_PACK_UPDATE");
        intent.putExtra(domain, code);
        LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext())
                .sendBroadcast(intent);
        // The JSONObject form is posted to mHandler so the callback runs on that handler's thread
        // rather than on the download thread.
        if (mPackUpdateCallback != null) {
            Map<String, Object> finish = new HashMap<>();
            finish.put("domain", domain);
            finish.put("result", code);
            mHandler.obtainMessage(0, new JSONObject(finish)).sendToTarget();
        }
    }

    /**
	 * 立即更新离线包
     * @param activity
     * @param widgetId
     */
    @Override
    public void syncPackUpdate(final Activity activity, final String widgetId) {
        // widgetId is a virtual domain whose text before the first dot is the h5AppId, so "abc.x"
        // asks the server about "abc" only. The response is matched back by that prefix. The
        // outcome is reported with sentDownloadFinishBroadcast, either here or by the download
        // path started here.
        mActivityRef = new WeakReference<Activity>(activity);
        // Returns without a broadcast when the pack is already in flight; the running download
        // reports its own result.
        if (isProcessedPackUpdate(widgetId)) {
            return;
        }

        JSONObject object = new JSONObject();
        String fun = LightRequestHelper.getFuctionApppkgList();
        BIZAPPID = LightRequestHelper.getInstance().getLightId();
        try {
            object.put("appId", AppConfig.getAppId());
            object.put("platform", "android");
            object.put("bizAppId", BIZAPPID);
            object.put("appVersion", AppConfig.getServiceAppVersion(mActivityRef.get()));
            object.put("breakout", BaseTool.isDeviceRoot());
            object.put("network", NetworkManager.getInstance().isWifi(mActivityRef.get()) ? "wifi"
                    : "wwan");
            object.put("model", BaseTool.getDeviceBrand());
            object.put("sysInfo", AppConfig.getSysVersionInfo());
            object.put("userId", UserManager.getUid());
            object.put("userName", UserManager.getNickname());
            object.put("fwVersion", GmuManager.getInstance().getGMUVersion());
            object.put("deviceId", LightRequestHelper.getInstance().getDeviceUUID());
            object.put("udid", LightRequestHelper.getInstance().getDeviceUUID());
            if (!GmuManager.isDisableDiffService())
                object.put("oldVList", getOldVersionArray("app_offline", widgetId.substring(0, widgetId.indexOf("."))));
            JSONArray jsonArray = new JSONArray();
            if (!TextUtils.isEmpty(widgetId)) {
                jsonArray.put(widgetId.substring(0, widgetId.indexOf(".")));
            }
            object.put("h5AppIds", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.d("HSLight", "syncPackUpdate: offline,request param="
                + object.toString() + ",version=" + VERSION);

        LightRequestHelper.getInstance().request(
                "deploygw", fun, object,
                new LightRequestCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        // Set only when a sync download starts. That download path then sends the
                        // final broadcast, so the FINISH below is skipped and the result is
                        // reported once.
                        boolean pkgDownloading = false;
                        try {
                            if (result == null) {
                                LogUtils.e("HSLight",
                                        "syncPackUpdate:offline,response param= null");
                            } else {
                                if (result.optInt("err_no", -1) != 0) {
                                    LogUtils.e("HSLight",
                                            "syncPackUpdate:offline,response param="
                                                    + result.toString());
                                } else {
                                    LogUtils.d("HSLight",
                                            "syncPackUpdate:offline,response param="
                                                    + result.toString());
                                }
                            }

                            if (result != null && result.has("data")) {

                                JSONObject data = result.optJSONObject("data");
                                String domainPrefix = "";
                                if (!TextUtils.isEmpty(widgetId)) {
                                    domainPrefix = widgetId.substring(0, widgetId.indexOf("."));
                                }
                                // A missing entry for the requested h5AppId is reported as FAILED,
                                // while a response without "data" falls through to the FINISH
                                // branch at the end.
                                if (TextUtils.isEmpty(domainPrefix) || data == null || !data.has(domainPrefix)) {
                                    sentDownloadFinishBroadcast(widgetId, MSG_RESULT_FAILED);
                                    return;
                                }

                                JSONObject widgetInfo = data.optJSONObject(domainPrefix);
                                if (widgetInfo != null) {
                                    OfflinePackBean offlineBean = new OfflinePackBean();
                                    offlineBean.setVirtualDomain(widgetInfo.optString("virtualDomain"));
                                    offlineBean.setSync("1".equals(widgetInfo.optString("update_strategy", "0")));
                                    offlineBean.setType(widgetInfo.optString("type"));
                                    offlineBean.setUrl(widgetInfo.optString("url"));
                                    offlineBean.setVersion(widgetInfo.optString("version"));
                                    offlineBean.setNetwork(widgetInfo.optString("network"));
                                    offlineBean.setFailbackUrl(widgetInfo.optString("failbackUrl"));
                                    offlineBean.setH5AppId(widgetInfo.optString("h5AppId"));
                                    offlineBean.setSource_Url(widgetInfo.optString("source_url"));
                                    offlineBean.setDiffUrl(widgetInfo.optString("diffUrl"));
                                    String[] jsApiPermission;
                                    if (widgetInfo.has("jsapi_permission")) {
                                        JSONArray json_ar = widgetInfo.optJSONArray("jsapi_permission");
                                        if (json_ar != null) {
                                            jsApiPermission = new String[json_ar.length()];
                                            try {
                                                for (int j = 0; j < json_ar.length(); j++) {
                                                    jsApiPermission[j] = json_ar.getString(j);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            jsApiPermission = new String[]{};
                                        }
                                    } else {
                                        jsApiPermission = new String[]{};
                                    }

                                    SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(HybridCore.getInstance().getContext());
                                    JSAPIManager.offlineVersionJsApiMap = sharedPreferencesManager.getListMapDataFromSharePreference("light_jsapiPermission_map");
                                    JSAPIManager.offlineVersionJsApiMap.put(offlineBean.getVirtualDomain() + "_" + offlineBean.getVersion(), Arrays.asList(jsApiPermission));
                                    sharedPreferencesManager.saveListMapDataToSharePreference("light_jsapiPermission_map", JSAPIManager.offlineVersionJsApiMap);

                                    // Only an entry whose virtualDomain equals the requested
                                    // widgetId changes anything; any other entry still ends in
                                    // FINISH without touching the maps.
                                    if (widgetId.equals(offlineBean.getVirtualDomain())) {
                                        if ("1".equals(offlineBean.getType())) {
                                            // 替换掉所有磁盘缓存
                                            LogUtils.d("HSLight", "syncPackUpdate:offline,response version=" + offlineBean.getVersion() + ",WidgetID = " + offlineBean.getH5AppId());
                                            OfflineVersionMap = transStringToMap(SharedPreferencesManager.getStringPreferenceSaveValue(OFFLINE_VERSION_MAP));
                                            if (OfflineVersionMap == null) {
                                                OfflineVersionMap = new HashMap<String, String>();
                                            }
                                            File offlinePkg = new File(StreamDirectory + "/" + offlineBean.getH5AppId() + "/" + offlineBean.getVersion());
                                            // A version already unpacked and a non-sync version
                                            // are both registered in the widget and version maps
                                            // at once, without downloading. Only a sync version
                                            // whose folder is missing is downloaded before it is
                                            // registered.
                                            if (offlinePkg.exists()) {
                                                // 新离线包已在本地,无需更新
                                                CurrentOfflineWidgetMap.remove(offlineBean.getVirtualDomain());
                                                CurrentOfflineWidgetMap.put(offlineBean.getVirtualDomain(), offlineBean.toJSON().toString());
                                                H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(
                                                        CurrentOfflineWidgetMap);
                                                // 保存最新的离线包访问列表信息
                                                SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
                                                // 保存离线包版本信息
                                                OfflineVersionMap.put(offlineBean.getH5AppId(), offlineBean.getVersion());
                                                SharedPreferencesManager.setPreferenceValue(OFFLINE_VERSION_MAP, transMapToString(OfflineVersionMap));
                                            } else if (!offlineBean.isSync()) {
                                                // 非立即更新、本地不存在压缩包
                                                CurrentOfflineWidgetMap.remove(offlineBean.getVirtualDomain());
                                                CurrentOfflineWidgetMap.put(offlineBean.getVirtualDomain(), offlineBean.toJSON().toString());
                                                H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(
                                                        CurrentOfflineWidgetMap);
                                                // 保存最新的离线包访问列表信息
                                                SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
                                                // 保存离线包版本信息
                                                OfflineVersionMap.put(offlineBean.getH5AppId(), offlineBean.getVersion());
                                                SharedPreferencesManager.setPreferenceValue(OFFLINE_VERSION_MAP, transMapToString(OfflineVersionMap));
                                            } else if (offlineBean.isSync()) {
                                                pkgDownloading = true;
                                                if (!TextUtils.isEmpty(offlineBean.getDiffUrl())) {
                                                    diffPackDownload(offlineBean);
                                                } else {
                                                    applyStreamPackSync(offlineBean);
                                                }
                                            }
                                        } else if ("2".equals(offlineBean.getType())) {

                                        }
                                    }
                                }
                                if (!pkgDownloading) {
                                    sentDownloadFinishBroadcast(widgetId, MSG_RESULT_FINISH);
                                }
                            } else {
                                sentDownloadFinishBroadcast(widgetId, MSG_RESULT_FINISH);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sentDownloadFinishBroadcast(widgetId, MSG_RESULT_FAILED);
                        }
                    }

                });
    }

    /**
     * The sync variant reports through sentDownloadFinishBroadcast and falls back to
     * applyStreamPackSync; the async variant falls back to packDownload.
     */
    private void diffPackDownload(OfflinePackBean bean) {
        if (bean.isSync()) {
            httpDiffZipDownloadSync(bean);
        } else {
            httpDiffZipDownload(bean);
        }
    }

    /**
     * A source_url goes through LightRequestHelper.httpDownload; otherwise applyStreamPack reads
     * the pack URL directly. Both end with the zip unpacked into the stream folder.
     */
    private void packDownload(OfflinePackBean bean) {
        if (!TextUtils.isEmpty(bean.getSource_Url())) {
            httpDownload(bean.getSource_Url(), bean.getVersion(), bean.getH5AppId());
        } else {
            applyStreamPack(bean.getUrl(), bean.getVersion(), bean.getH5AppId());
        }
    }

    /**
	 * 判断是否存在离线包
	 * 
	 * @return
	 */
	public boolean checkOfflinePack() {

		// fullpack.zip exists only between a completed applyFullPack and a successful unzip(),
		// which deletes it, so true means a full pack is waiting to be applied.
		File zipFile = new File(OFFLINE_PATH + "/fullpack.zip");
		if (zipFile.exists()) {
			return true;
		} else {
			return false;
		}
	};

	/**
	 * 应用离线包
	 * @param url
	 */
	public void applyFullPack(final String url) {
		if (TextUtils.isEmpty(url)) {

			return;
		}
		// The download runs on an AsyncTask whose onPostExecute does nothing beyond the
		// superclass, so callers learn of completion only through checkOfflinePack.
		new AsyncTask<Object, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Object... params) {
				String requestURL = (String) params[0];
				JSONObject mObject = new JSONObject();
				InputStream in = null;
				FileOutputStream mFileOutputStream = null;
				URLWrapper urlWrapper;
                BufferedInputStream bufferedInputStream=null;
				try {
					urlWrapper = new URLWrapper(requestURL);
					in = urlWrapper.openConnection(null, 5000, null, null, null, true, null, null, null)
							.getInputStream();
					// 下载并存储离线资源
					File file;
					File dir = new File(OFFLINE_PATH);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					file = new File(dir, "fullpack.zip");
					mFileOutputStream = new FileOutputStream(file);

                    bufferedInputStream = new BufferedInputStream(in);
                    byte [] temp = new byte[1024];
                    int len = 0;
                    while ((len = bufferedInputStream.read(temp)) !=-1 ){
                        mFileOutputStream.write(temp,0,len);
                    }
					// "filepath" is set only after the copy loop ends, which lets the finally
					// block tell a complete download from a broken one.
					mObject.put("filepath", file.getAbsolutePath());
					// Persists the version that the full-list response set in memory, so the next
					// type "2" entry with the same version is skipped.
					SharedPreferencesManager.setPreferenceValue("offline_version", VERSION);
					LogUtils.d(tag, "filepath=" + mObject.optString("filepath") + ",VERSION=" + VERSION);
				} catch (IOException io) {
                    io.printStackTrace();
				} catch (Exception e) {
                    e.printStackTrace();
				} finally {
					try {
                        if (mFileOutputStream!=null) {
                            mFileOutputStream.close();
                        }
                        if (bufferedInputStream!=null) {
                            bufferedInputStream.close();
                        }
                        if(in!=null){
                            in.close();
                        }
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A download broken midway leaves a truncated zip, which unzip() must not take.
					if (mFileOutputStream != null && !mObject.has("filepath")) {
						new File(OFFLINE_PATH, "fullpack.zip").delete();
					}
				}

				return mObject;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
			}
		}.execute(url);
	};

	/**
	 * 解压离线包
	 * @return
	 */
	public boolean unzip() {

		// Clears the gmu and data folders before extracting, so old content does not mix with the
		// new. The zip is deleted only on success, which leaves it for another attempt after a
		// failure.
		boolean success = false;
		File zipFile = new File(OFFLINE_PATH + "/fullpack.zip");
		if (zipFile.exists()) {
			// 删除离线gmu包和data原始离线包的内容

			deleteFile(new File(OFFLINE_PATH + "/gmu/"));
			deleteFile(new File(OFFLINE_PATH + "/data/"));
			success = unzip(OFFLINE_PATH + "/fullpack.zip");
			if (success) {
				zipFile.delete();
			}
		}
		return success;
	}
	
	/**
	 * 解压全量离线包到离线包目录
	 * 
	 * @param zipFile
	 * @return
	 */
	private boolean unzip(String zipFile) {

        // Entries under "www/" go to OFFLINE_PATH/data, entries under "stream/" to
        // OFFLINE_PATH/stream, and the rest to OFFLINE_PATH, so "www/index.html" becomes
        // data/index.html. resolveEntry rejects names that leave the target folder, and any
        // exception makes the whole call return false.
        InputStream in = null;
        ZipInputStream zis = null;
        FileOutputStream out = null;
		try {
			in = new FileInputStream(zipFile);
			zis = new ZipInputStream(new BufferedInputStream(in));
			ZipEntry entry;
			byte[] temp = new byte[1024];
			int len = 0;
			while ((entry = zis.getNextEntry()) != null) {
				String name = entry.getName();
				if (entry.isDirectory()) {
					File dir = null;
					if (name.startsWith("www/")) {
						dir = resolveEntry(OFFLINE_PATH + "/data/", name.substring(4));
					} else if (name.startsWith("stream/")) {
						dir = resolveEntry(OFFLINE_PATH + "/stream/", name.substring(7));
					} else {
						dir = resolveEntry(OFFLINE_PATH + "/", name);
					}
					if (!dir.exists()) {

						dir.mkdirs();
					}
				} else {
					// Parent folders come only from directory entries met earlier, so a file whose
					// folder has no earlier entry makes FileOutputStream throw and the call return
					// false.
					if (name.startsWith("www/")) {
						out = new FileOutputStream(resolveEntry(OFFLINE_PATH + "/data/", name.substring(4)));
					} else if (name.startsWith("stream/")) {
						LogUtils.d(tag, "get resource:" + OFFLINE_PATH + "/stream/" + name.substring(7));
						out = new FileOutputStream(resolveEntry(OFFLINE_PATH + "/stream/", name.substring(7)));
					} else {
						out = new FileOutputStream(resolveEntry(OFFLINE_PATH + "/", name));
					}

					len = 0;
					while ((len = zis.read(temp)) != -1) {
						out.write(temp, 0, len);
					}
					out.close();
					zis.closeEntry();
				}
			}

            zis.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 解压文件夹下的所有离线包
	 */
	public void unzipStream() {

		// Unpacks each zip found in streamzip; every file name there must follow the
		// "<h5AppId>-<version>.zip" form that unzipStream(String) parses.
		File file = new File(StreamZipDirectory);
		if(file.exists() && file.isDirectory()){
			File[] files = file.listFiles();
			for (File tempFile : files) {
				unzipStream(tempFile.getAbsolutePath());
			}
		}
	}

	/**
	 * 将单个离线包解压到离线包目录
	 * 
	 * @param zipFile
	 * @return
	 */
	public boolean unzipStream(String zipFile) {
        // The target is derived from the zip name: "abc-1.2.0.zip" gives h5AppId "abc" and version
        // "1.2.0", so the pack lands in stream/abc/1.2.0. Only the first two parts split on "-"
        // are used, so "a-b-1.0.zip" gives id "a" and version "b". A name without "-" throws here
        // and the call returns false.
        try {
            boolean success = false;
            File zip = new File(zipFile);
            if (zip.exists()) {
				LogUtils.d("HSLight", "unzipStream: 开始解压缩 " + zipFile);
                String fileName = zip.getName();
                String tempName = fileName.substring(0, fileName.lastIndexOf("."));
                String h5AppId = tempName.split("-")[0];
                String version = tempName.split("-")[1];

                String targetFolder  = StreamDirectory + "/" + h5AppId + "/" + version;
                String tempFolder = StreamTempDirectory  + "_" + h5AppId + "_" + version;

                // Cleared first so files left by an earlier failed attempt are not moved in with
                // the new ones.
                File folder = new File(tempFolder);
				LogUtils.d("HSLight", "离线包 unzipStream: 清空缓存文件夹 " + tempFolder);
                GmuUtils.deleteFile(folder);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                try {
                    LogUtils.d("HSLight", "离线包 " + zip.getAbsolutePath() + "开始解压缩到缓存目录 " + tempFolder);
                    unzipFiles(zip, tempFolder);
                    LogUtils.d("HSLight", "离线包 " + zip.getAbsolutePath() + "解压缩到缓存目录 "+ tempFolder + " 成功");

                    LogUtils.d("HSLight", "离线包 从缓存目录 " + tempFolder + "移动到正式目录 " + targetFolder);
                    // moveDirectory merges into the target if it already exists, and reports false
                    // when anything is left in the temp folder.
                    success = moveDirectory(tempFolder, targetFolder);
					LogUtils.d("HSLight", "离线包 从缓存目录 " + tempFolder + "移动到正式目录 " + targetFolder + (success ? " 成功" : " 失败"));
                    // On failure the target, the temp folder and the zip are all removed, so the
                    // next round downloads the pack again rather than using a partial folder.
                    if (!success){
						LogUtils.d("HSLight", "离线包 清空正式目录 " + targetFolder);
                        GmuUtils.deleteFile(new File(targetFolder));
                        GmuUtils.deleteFile(folder);
                        zip.delete();
                    }
                } catch (Exception ie) {

					LogUtils.e("HSLight", "解压缩zip文件：" + tempFolder + "失败！ err:" + ie.getMessage());
					LogUtils.d("HSLight", "离线包 清空正式目录 " + targetFolder);
                    GmuUtils.deleteFile(folder);
                    GmuUtils.deleteFile(new File(targetFolder));
                    zip.delete();
                    success = false;
                }
                if (success) {
					LogUtils.d("HSLight", "离线包 " + h5AppId + "更新完成...");
                    zip.delete();
                }
            }
			return success;
        } catch (Exception e) {
            e.printStackTrace();
		}
		return false;
	}

    /**
     * Deletes depth-first, since a folder can only be deleted once it is empty; a missing path is
     * ignored.
     */
    public void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
            file.delete();
        } else if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Resolves a zip entry name against baseDir and throws if its canonical path lies outside it:
     * base "/s/tmp/" with "../x" resolves to "/s/x" and is rejected. The separator appended to the
     * base keeps a sibling such as "/s/tmp2/x" from passing the prefix test.
     */
    private static File resolveEntry(String baseDir, String entryName) throws IOException {
        File target = new File(baseDir + entryName);
        String basePath = new File(baseDir).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("zip entry outside of target dir: " + entryName);
        }
        return target;
    }

    /**
     * Creates each entry's parent folders itself, so archives without directory entries unpack
     * correctly. The first entry that resolves outside extractPath closes the stream and rethrows,
     * so callers see an IOException and clean up.
     */
    public static void unzipFiles(File zip, String extractPath) throws IOException {
        if (!extractPath.endsWith("/")) {
            extractPath += "/";
        }
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zip));
        ZipEntry zipEntry;
        String szName;

        while ((zipEntry = inZip.getNextEntry()) != null) {
            szName = zipEntry.getName();
            File f;
            try {
                f = resolveEntry(extractPath, szName);
            } catch (IOException e) {
                inZip.close();
                throw e;
            }
            // 判断文件路径是否存在
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            if (zipEntry.isDirectory()) {
                //获取部件的文件夹名
                if (!f.exists()) {
                    f.mkdirs();
                }
                continue;
            } else {
                //获取文件的名字
                if (!f.exists()) {
                    f.createNewFile();
                }
            }

            FileOutputStream out = new FileOutputStream(f);
            final int BUFFER = 1024;
            byte[] buffer = new byte[BUFFER];
            int count = 0;
            while ((count = inZip.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            out.flush();
            out.close();
        }
        inZip.close();
    }

	/**
	 * Batch variant used by doPkgUpdate. Unpacking runs inside doInBackground, so the success or
	 * failure message carrying the bean is sent to handler before onPostExecute. Every pack,
	 * failed or not, is then counted there toward the batch total.
	 */
	public void applyStreamPack(final String url, final String version, final String h5AppId, final Handler handler, final OfflinePackBean bean) {

		if (TextUtils.isEmpty(url)) {
			return;
		}

		// Marked in flight under the h5AppId plus the virtual-domain suffix, matching the removal
		// in onPostExecute.
		addProcessedPackUpdate(h5AppId + ".vhost.light.com");

		new AsyncTask<Object, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Object... params) {
				try {
					// A zip left by an earlier attempt is removed before the download so a stale
					// file cannot be unpacked in its place.
					File zipFile = new File(StreamZipDirectory + "/" + h5AppId + "-" + version + ".zip");
					if (zipFile.exists()) {
						deleteFile(zipFile);
					}
					String requestURL = (String) params[0];
					JSONObject mObject = new JSONObject();
					InputStream in = null;
					FileOutputStream mFileOutputStream = null;
					BufferedInputStream bufferedInputStream = null;
					URLWrapper urlWrapper;
					try {
						urlWrapper = new URLWrapper(requestURL);
						in = urlWrapper.openConnection(null, 5000, null, null, null, true, null, null, null).getInputStream();

						File file;
						// 下载并存储离线资源
						File dir = new File(StreamZipDirectory);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						file = new File(dir, h5AppId + "-" + version + ".zip");
						if (file.exists()) {
							deleteFile(file);
						}
						LogUtils.d("HSLight", "applyStreamPack: 开始下载zip到 " + file.getAbsolutePath());
						mFileOutputStream = new FileOutputStream(file);

						bufferedInputStream = new BufferedInputStream(in);
						byte[] temp = new byte[1024];
						int len = 0;
						while ((len = bufferedInputStream.read(temp)) != -1) {
							mFileOutputStream.write(temp, 0, len);
						}
						mFileOutputStream.close();
						LogUtils.d("HSLight", "applyStreamPack: zip下载成功! " + file.getAbsolutePath());

						String filePath = StreamZipDirectory + "/" + h5AppId + "-" + version + ".zip";
						boolean unzipped = unzipStream(filePath);
						if (handler != null) {
							if (unzipped) {
								// The bean travels in the bundle through putSerializable, which is
								// how PkgUpdateHandler's getJSONObj gets it back.
								Message message = handler.obtainMessage();
								Bundle bundle = new Bundle();
								bundle.putSerializable("data", bean);
								message.setData(bundle);
								message.what = DOWNLOAD_PKG_SUCCESS;
								handler.sendMessage(message);
							} else {
								Message message = handler.obtainMessage();
								Bundle bundle = new Bundle();
								bundle.putSerializable("data", bean);
								message.setData(bundle);
								message.what = DOWNLOAD_PKG_FAIL;
								handler.sendMessage(message);
							}
						}
					} catch (Exception ioexe) {
						LogUtils.e("HSLight", "下载zip异常:" + ioexe.toString());
						if (handler != null) {
							Message message = handler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putSerializable("data", bean);
							message.setData(bundle);
							message.what = DOWNLOAD_PKG_FAIL;
							handler.sendMessage(message);
						}
						ioexe.printStackTrace();
					} finally {
						try {
							if (mFileOutputStream != null) {
								mFileOutputStream.close();
							}
							if (bufferedInputStream != null) {
								bufferedInputStream.close();
							}
							if (in != null) {
								in.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					return mObject;

				} catch (Exception e) {
					e.printStackTrace();

				}
				return null;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				// The per-pack message and this completion message go to the same main-Looper
				// handler, and the per-pack one is sent first, from doInBackground.
				// PkgUpdateHandler has therefore collected every result before it sees
				// SEND_UPDATE_MESSAGE. With a count of 3, the third onPostExecute sends it.
				UpdatePkgMap.put(h5AppId, h5AppId);
				if (UpdatePkgMap.size() == needUpdatePkgCount) {
					if (handler != null) {
						Message message = handler.obtainMessage();
						message.what = SEND_UPDATE_MESSAGE;
						handler.sendMessage(message);
					}
				}
                deleteProcessedPackUpdate(h5AppId + ".vhost.light.com");
				LogUtils.d("HSLight", "离线包 " + h5AppId + ".vhost.light.com" + "移出正在更新的列表...");
			}
		}.execute(url);
	}

    /**
     * Variant used by packDownload for background updates. The zip is downloaded here and unpacked
     * on a separate thread so the AsyncTask can finish, and onPostExecute removes the in-flight
     * mark.
     */
    public void applyStreamPack(final String url,final String version,final String h5AppId) {

        if (TextUtils.isEmpty(url)) {
            return;
        }

        addProcessedPackUpdate(h5AppId + ".vhost.light.com");

        new AsyncTask<Object, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Object... params) {
                try {
					File zipFile = new File(StreamZipDirectory + "/" + h5AppId + "-" + version + ".zip");
					if (zipFile.exists()) {
						deleteFile(zipFile);
					}
                    String requestURL = (String) params[0];
                    JSONObject mObject = new JSONObject();
                    InputStream in = null;
                    FileOutputStream mFileOutputStream = null;
                    BufferedInputStream bufferedInputStream=null;
                    URLWrapper urlWrapper;
                    try {
                        urlWrapper = new URLWrapper(requestURL);
                        in = urlWrapper.openConnection(null, 5000, null, null, null, true, null, null, null)
                                .getInputStream();

                        File file;
                        // 下载并存储离线资源
                        File dir = new File(StreamZipDirectory);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        file = new File(dir, h5AppId + "-" + version + ".zip");
						if (file.exists()) {
							deleteFile(file);
						}
						LogUtils.d("HSLight", "applyStreamPack: 开始下载zip到 " + file.getAbsolutePath());
                        mFileOutputStream = new FileOutputStream(file);

                        bufferedInputStream = new BufferedInputStream(in);
                        byte [] temp = new byte[1024];
                        int len = 0;
                        while ((len = bufferedInputStream.read(temp)) !=-1 ){
                            mFileOutputStream.write(temp,0,len);
                        }
                        mFileOutputStream.close();
						LogUtils.d("HSLight", "applyStreamPack: zip下载成功! " + file.getAbsolutePath());

						final String filePath = StreamZipDirectory + "/" + h5AppId + "-" + version + ".zip";
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								unzipStream(filePath);
							}
						});
						thread.start();
					} catch (Exception ioexe) {
						LogUtils.e("HSLight", "下载zip异常:" + ioexe.toString());
						ioexe.printStackTrace();
					} finally {
						try {
							if(mFileOutputStream!=null){
								mFileOutputStream.close();
							}
							if(bufferedInputStream!=null){
								bufferedInputStream.close();
							}
							if(in!=null){
								in.close();
							}
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    return mObject;

                } catch (Exception e) {
                    e.printStackTrace();

                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                saveOfflinePackVersion(h5AppId, version);
                deleteProcessedPackUpdate(h5AppId + ".vhost.light.com");
				LogUtils.d("HSLight", "离线包 " + h5AppId + ".vhost.light.com" + "移出正在更新的列表...");
            }
        }.execute(url);
    }

    /**
     * 异步下载差量包
     * @param bean
     */
    public void httpDiffZipDownload(final OfflinePackBean bean) {
		// Downloads a diff zip with LightRequestHelper. When err_no is 0 and an "info" object
		// carries contentCRC32 and fileId, DiffManager.diffAction applies the diff on the executor
		// and the diff files are deleted either way; success records the version, failure starts
		// packDownload. A nonzero code or missing info goes straight to packDownload, and a result
		// without err_no does nothing further.
		final String diffurl = bean.getDiffUrl();
		if (TextUtils.isEmpty(diffurl)) {
			return;
		}
		final String temZipPath;
		final String version =  bean.getVersion();
		final String h5AppId =  bean.getH5AppId();

		addProcessedPackUpdate(h5AppId + ".vhost.light.com");

		final H5DownLoadBean h5DownLoadBean = new H5DownLoadBean();
		h5DownLoadBean.setRealUrl(diffurl);
		temZipPath = StreamDiffZipDirectory + "/" + h5AppId + "-" + version + ".zip";

        LightRequestHelper.getInstance().httpDownload("deploygw", h5DownLoadBean, temZipPath, new JSONObject(), new LightRequestCallback() {
				@Override
				public void onResult(JSONObject result) {
					LogUtils.d("HSLight", "异步下载差量zip包" + h5AppId + "结果:" + result.toString());
					if (result != null && result.has("err_no")) {
						int error = result.optInt("err_no", -1);
						JSONObject info = result.optJSONObject("info");
                        if (info != null && error == 0) {
                            final String contentCRC32 = info.optString("contentCRC32");
                            final String fileId = info.optString("fileId");
							executeRunnable(new Runnable() {
								@Override
                                public void run() {
                                    boolean diffResult = DiffManager.getInstance().diffAction(h5AppId, version, contentCRC32, fileId, temZipPath);

									//差量之后删除差量包和差量zip包
									GmuUtils.deleteFile(new File(temZipPath));
									String folder = Constant.StreamDiffTempDirectory + "_" + h5AppId + "_" + version;
									GmuUtils.deleteFile(new File(folder));
									GmuUtils.deleteFile(new File(Constant.StreamDiffDirectory + "/"));

									if (diffResult) {
                                        saveOfflinePackVersion(h5AppId, version);
									} else {
                                        //差量更新失败,下载全量包
                                        packDownload(bean);
                                    }
                                }
                            });

                        } else {
                            //差量下载不成功,下载全量包
                            packDownload(bean);
                        }
                    }
                    // The mark is removed when the download callback returns, while any diff or
                    // full download it started may still be running; packDownload sets its own
                    // mark.
                    deleteProcessedPackUpdate(h5AppId + ".vhost.light.com");
					LogUtils.d("HSLight", "差量包 " + h5AppId + ".vhost.light.com" + "移出正在更新的列表...");
                }
            });
    }

    /**
     * 异步下载离线包
     *
     * @param url
     * @param version
     * @param h5AppId
     */
    public void httpDownload(String url, final String version, final String h5AppId) {

        // Downloads the zip through LightRequestHelper to the streamzip path, then unpacks it on
        // the executor. The version is recorded only when unzipStream succeeds, so a failed
        // download leaves the version map unchanged.
        if (TextUtils.isEmpty(url)) {
            return;
        }

		addProcessedPackUpdate(h5AppId + ".vhost.light.com");

		final H5DownLoadBean h5DownLoadBean = new H5DownLoadBean();
        h5DownLoadBean.setRealUrl(url);
		final String temZipPath = StreamZipDirectory + "/" + h5AppId + "-" + version + ".zip";
		LightRequestHelper.getInstance().httpDownload("deploygw" ,h5DownLoadBean, temZipPath, new JSONObject(), new LightRequestCallback() {

            @Override
            public void onResult(JSONObject result) {

				LogUtils.d("HSLight", "异步下载离线zip包" + h5AppId + "结果:" + result.toString());
				if (result != null && result.has("err_no")) {
					int error = result.optInt("err_no", -1);
					if (error == 0) {
						executeRunnable(new Runnable() {
							@Override
							public void run() {
								if (unzipStream(temZipPath)) {
                                    saveOfflinePackVersion(h5AppId, version);
                                }
                            }
                        });

                    }
                }

                deleteProcessedPackUpdate(h5AppId + ".vhost.light.com");
				LogUtils.d("HSLight", "离线包 " + h5AppId + ".vhost.light.com" + "移出正在更新的列表...");
            }
        });
    }

    /**
     * Sync full download through source_url, started by applyStreamPackSync after it marked the
     * virtualDomain. On success, onPostExecute updates the widget map and the version on the main
     * thread, then broadcasts FINISH. A failed unzip or a nonzero err_no broadcasts FAILED, and
     * each of these outcomes removes the mark.
     */
    public void httpDownloadSync(final OfflinePackBean vBean) {

        final H5DownLoadBean h5DownLoadBean = new H5DownLoadBean();
        h5DownLoadBean.setRealUrl(vBean.getSource_Url());
        final String temZipPath = StreamZipDirectory + "/" + vBean.getH5AppId() + "-" + vBean.getVersion() + ".zip";
        LightRequestHelper.getInstance().httpDownload("deploygw", h5DownLoadBean, temZipPath, new JSONObject(), new LightRequestCallback() {

            @Override
            public void onResult(JSONObject result) {

				LogUtils.d("HSLight", "下载同步离线zip包:" + vBean.getH5AppId() + "结果:" + result.toString());
				if (result != null && result.has("err_no")) {
					int error = result.optInt("err_no", -1);
					if (error == 0) {
						new AsyncTask<Void, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Void... voids) {
								Boolean bSuccess = false;
								LogUtils.d("HSLight", "同步离线包 " + vBean.getH5AppId() + "下载完成...");
								String filePath = StreamZipDirectory + "/" + vBean.getH5AppId() + "-" + vBean.getVersion() + ".zip";
								bSuccess = unzipStream(filePath);
								return bSuccess;
							}

                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                super.onPostExecute(aBoolean);
                                if (aBoolean) {
                                    try {
                                        // A domain not yet in the map gets its own version as
                                        // recentVer. An existing entry passes its stored version
                                        // on as recentVer before being replaced, so "1.0" replaced
                                        // by "1.1" records recentVer "1.0".
                                        if (CurrentOfflineWidgetMap.get(vBean.getVirtualDomain()) == null) {
                                            vBean.setRecentVer(vBean.getVersion());
                                            CurrentOfflineWidgetMap.put(vBean.getVirtualDomain(), vBean.toJSON().toString());
                                        } else {
                                            JSONObject widgetTemp = new JSONObject(CurrentOfflineWidgetMap.get(vBean.getVirtualDomain()));
                                            vBean.setRecentVer(widgetTemp.optString("version"));
                                            CurrentOfflineWidgetMap.remove(vBean.getVirtualDomain());
                                            CurrentOfflineWidgetMap.put(vBean.getVirtualDomain(), vBean.toJSON().toString());

                                        }
                                        H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
                                        // 保存最新的离线包访问列表信息
                                        SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
                                    } catch (JSONException e) {
                                        CurrentOfflineWidgetMap.remove(vBean.getVirtualDomain());
                                        CurrentOfflineWidgetMap.put(vBean.getVirtualDomain(), vBean.toJSON().toString());
                                        H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
                                        SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
                                    }
                                    saveOfflinePackVersion(vBean.getH5AppId(), vBean.getVersion());
                                    sentDownloadFinishBroadcast(vBean.getVirtualDomain(), MSG_RESULT_FINISH);

                                } else {
                                    sentDownloadFinishBroadcast(vBean.getVirtualDomain(), MSG_RESULT_FAILED);
                                }
                                deleteProcessedPackUpdate(vBean.getVirtualDomain());
								LogUtils.d("HSLight", "离线包 " + vBean.getVirtualDomain() + "移出正在更新的列表...");
							}
						}.execute();

                    } else {
                        sentDownloadFinishBroadcast(vBean.getVirtualDomain(), MSG_RESULT_FAILED);
                        deleteProcessedPackUpdate(vBean.getVirtualDomain());
						LogUtils.d("HSLight", "离线包 " + vBean.getVirtualDomain() + "移出正在更新的列表...");
                    }
                }
            }
        });

    }

	/**
	 * 移动文件到目标目录
	 * 
	 * @param sourceFile
	 * @param desDirectory
	 * @return
	 */
	public static boolean moveFile(String sourceFile, String desDirectory){
		File file = new File(sourceFile);
		if (file.exists() && file.isFile()) {
			File desDir = new File(desDirectory);
			if (!desDir.exists()) {
				desDir.mkdirs();
			}
			return file.renameTo(new File(desDirectory + File.separator + file.getName()));
		}
		return false;
	}

	/**
	 * 将目录下的内容移动到新目录,并删除原目录
	 * @param oldDir
	 * @param newDir
	 * @return
	 */
	public static boolean moveDirectory(String oldDir, String newDir) {
		File oldFile = new File(oldDir);
		if (!oldFile.exists() || !oldFile.isDirectory())
			return false;
		File newFile = new File(newDir);
		if (!newFile.exists()) {
			newFile.mkdirs();
		}
		File[] files = oldFile.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				moveFile(file.getAbsolutePath(), newFile.getAbsolutePath());
			} else if (file.isDirectory()) {
				moveDirectory(file.getAbsolutePath(), newFile.getAbsolutePath()
						+ File.separator + file.getName());
			}
		}
		return oldFile.delete();
	}

    /**
     * 后台下载离线包
     *
     * @param vBean
     */
    public void applyStreamPackSync(final OfflinePackBean vBean) {

        if (vBean == null) {
            sentDownloadFinishBroadcast("", MSG_RESULT_FINISH);
            return;
        }
        if (TextUtils.isEmpty(vBean.getUrl()) || TextUtils.isEmpty(vBean.getVersion()) || TextUtils.isEmpty(vBean.getH5AppId())) {
            sentDownloadFinishBroadcast(vBean.getVirtualDomain(), MSG_RESULT_FINISH);
            return;
        }
        String filePath =  GmuUtils.getSandBoxPathNoSlash() + "/streamTemp" + vBean.getH5AppId();
        File temp = new File(filePath);
        // File.delete removes only a file or an empty folder at this path.
        if (temp.exists()) {
            temp.delete();
        }

        addProcessedPackUpdate(vBean.getVirtualDomain());
		LogUtils.d("HSLight", "同步离线包 " + vBean.getH5AppId() + " 开始后台下载...");

		if (!TextUtils.isEmpty(vBean.getSource_Url())) {
            httpDownloadSync(vBean);
        } else {
            new AsyncTask<Object, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Object... params) {
                    Boolean bSuccess = false;
                    String resourceName = (String) params[0];
                    InputStream in = null;
                    File zipFile;
                    FileOutputStream mFileOutputStream = null;
                    BufferedInputStream bufferedInputStream = null;
                    URLWrapper urlWrapper;
                    zipFile = new File(StreamZipDirectory + "/" + vBean.getH5AppId() + "-" + vBean.getVersion() + ".zip");
                    if (zipFile.exists()) {
                        zipFile.delete();
                    }
                    try {
                        urlWrapper = new URLWrapper(resourceName);
                        in = urlWrapper.openConnection(null, 5000, null, null, null, true, null, null, null)
                                .getInputStream();

						File file;

                        File dir = new File(StreamZipDirectory);
                        if (!dir.exists()) {

                            dir.mkdirs();
                        }
                        file = new File(dir, vBean.getH5AppId() + "-" + vBean.getVersion() + ".zip");
                        mFileOutputStream = new FileOutputStream(file);

                        bufferedInputStream = new BufferedInputStream(in);
                        byte[] temp = new byte[1024];
                        int len;
                        while ((len = bufferedInputStream.read(temp)) != -1) {
                            mFileOutputStream.write(temp, 0, len);
                        }
                    } catch (Exception e) {
						LogUtils.e("HSLight", "同步离线包" + vBean.getH5AppId() + "下载异常，exception:" + e.toString());
                        e.printStackTrace();
                    } finally {
                        if (mFileOutputStream != null) {
                            try {
                                mFileOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (bufferedInputStream != null) {
                            try {
                                bufferedInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
						LogUtils.d("HSLight", "同步离线包 " + vBean.getH5AppId() + "下载完成...");
                    }
                    // Runs even when the download threw; unzipStream then reports false when no
                    // zip exists, which leads to FAILED in onPostExecute.
                    boolean unzipped = unzipStream(StreamZipDirectory + "/" + vBean.getH5AppId() + "-" + vBean.getVersion() + ".zip");
                    if (unzipped) {
                        bSuccess = true;
                    }
                    return bSuccess;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    if (aBoolean) {
                        try {
                            if (CurrentOfflineWidgetMap.get(vBean.getVirtualDomain()) == null) {
                                vBean.setRecentVer(vBean.getVersion());
                                CurrentOfflineWidgetMap.put(vBean.getVirtualDomain(), vBean.toJSON().toString());
                            } else {
                                JSONObject widgetTemp = new JSONObject(CurrentOfflineWidgetMap.get(vBean.getVirtualDomain()));
                                vBean.setRecentVer(widgetTemp.optString("version"));
                                CurrentOfflineWidgetMap.remove(vBean.getVirtualDomain());
                                CurrentOfflineWidgetMap.put(vBean.getVirtualDomain(), vBean.toJSON().toString());

                            }
                            H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
                            // 保存最新的离线包访问列表信息
                            SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
                        } catch (JSONException e) {
                            CurrentOfflineWidgetMap.remove(vBean.getVirtualDomain());
                            CurrentOfflineWidgetMap.put(vBean.getVirtualDomain(), vBean.toJSON().toString());
                            H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
                            SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
                        }
                        saveOfflinePackVersion(vBean.getH5AppId(), vBean.getVersion());
                        sentDownloadFinishBroadcast(vBean.getVirtualDomain(), MSG_RESULT_FINISH);
                    } else {
                        sentDownloadFinishBroadcast(vBean.getVirtualDomain(), MSG_RESULT_FAILED);
                    }
                    deleteProcessedPackUpdate(vBean.getVirtualDomain());
					LogUtils.d("HSLight", "离线包 " + vBean.getVirtualDomain() + "移出正在更新的列表...");
                }
            }.execute(vBean.getUrl());
        }


    }

    /**
     * Serializes a map as key'value entries joined by ^, writing null values as empty: {a=1, b=2}
     * becomes "a'1^b'2", in the map's iteration order. Keys or values that contain ' or ^ cannot
     * be read back intact by transStringToMap.
     */
    public static String transMapToString(Map map) {

        StringBuffer sb = new StringBuffer();
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry en = (Map.Entry) it.next();
            sb.append(en.getKey().toString());
            sb.append("'");
            sb.append((en.getValue() == null) ? "" : en.getValue().toString());
            sb.append(it.hasNext() ? "^" : "");

        }
        return sb.toString();
    }

    /**
     * Reverses transMapToString by splitting on ^ and then on ': "a'1^b'2" gives {a=1, b=2}.
     * StringTokenizer skips empty tokens, so an entry written as "a'" comes back as a=null. An
     * empty string gives an empty map, and a value containing ' keeps only its part before the
     * first '.
     */
    public static Map transStringToMap(String mapString) {
        Map map = new HashMap();
        StringTokenizer items;
        for (StringTokenizer entrys = new StringTokenizer(mapString, "^"); entrys.hasMoreTokens();
             map.put(items.nextToken(), items.hasMoreTokens() ? items.nextToken() : null))
            items = new StringTokenizer(entrys.nextToken(), "'");

        return map;
    }

    @Override
    public void configPackUpdate(Activity activity) {
        // Keeps the application context rather than the Activity; the response is handled by
        // mConfigPkgInfoRequestCallback.
        mContext = activity.getApplication().getApplicationContext();
        if (mActivityRef == null) {
            mActivityRef = new WeakReference<>(activity);
        }

        JSONObject object = new JSONObject();
        BIZAPPID = LightRequestHelper.getInstance().getLightId();
        try {
            object.put("appId", AppConfig.getAppId());
            object.put("platform", "android");
            object.put("bizAppId", BIZAPPID);
            object.put("appVersion", AppConfig.getServiceAppVersion(mActivityRef.get()));
            object.put("breakout", BaseTool.isDeviceRoot());
            object.put("network", NetworkManager.getInstance().isWifi(mActivityRef.get()) ? "wifi" : "wwan");
            object.put("model", BaseTool.getDeviceBrand());
            object.put("sysInfo", AppConfig.getSysVersionInfo());
            object.put("userId", UserManager.getUid());
            object.put("userName", UserManager.getNickname());
            object.put("deviceId", LightRequestHelper.getInstance().getDeviceUUID());
            object.put("udid", LightRequestHelper.getInstance().getDeviceUUID());
            object.put("fwVersion", GmuManager.getInstance().getGMUVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.d("OfflineUpdateManager", "configPackUpdate: offline,request param=" + object.toString() + ",CONFIG_VERSION=" + CONFIG_VERSION);

        LightRequestHelper.getInstance().request(
                "gmuconfgw", LightRequestHelper.getFuctionAppconfig(), object, mConfigPkgInfoRequestCallback);
    }

    /**
     * Handles the config list. Entries without url or gmuConfVersion are skipped, and each
     * remaining entry is stored in RemoteConfigMap under its type. An entry is queued in
     * needUpdateMap when its version differs from the used config, is not yet unpacked in
     * gmucache, and the network rule allows it. A later entry of the same type replaces an earlier
     * one in both maps.
     */
    private LightRequestCallback mConfigPkgInfoRequestCallback = new LightRequestCallback() {

        @Override
        public void onResult(JSONObject result) {
            try {
                if (result != null && result.has("err_no")) {
                    if (result.optInt("err_no", -1) != 0) {
                        // Any nonzero err_no ends handling, leaving the previous remote map and
                        // pending packs as they were.
                        return;
                    }
                    if (result.has("data")) {
                        LogUtils.d(tag, "offline,response param=" + result.toString());
                        final JSONArray widgetInfos = result.optJSONArray("data");
                        if (widgetInfos == null || widgetInfos.length() == 0) {
                            return;
                        }

                        // Cleared only once the response has a non-empty list, so an empty reply
                        // keeps the previous round's data.
                        needUpdateMap.clear();
                        RemoteConfigMap.clear();
                        for (int i = 0, len = widgetInfos.length(); i < len; i++) {

                            JSONObject widgetInfo = widgetInfos.getJSONObject(i);
                            String url = widgetInfo.optString("url");
                            if (TextUtils.isEmpty(url)) {
                                continue;
                            }
                            String gmuConfVersion = widgetInfo.optString("gmuConfVersion");
                            if (TextUtils.isEmpty(gmuConfVersion)) {
                                continue;
                            }

                            String network = widgetInfo.optString("network");

                            int updateStrategy = widgetInfo.optInt("updateStrategy", -1);

                            int confLifeTimeSwitch = widgetInfo.optInt("confLifeTimeSwitch", -1);

                            String startTime = widgetInfo.optString("startTime");
                            String endTime = widgetInfo.optString("endTime");

                            ConfigPackBean bean = new ConfigPackBean();
                            bean.setUrl(url);
                            bean.setGmuConfVersion(gmuConfVersion);
                            bean.setNetwork(network);
                            bean.setUpdateStrategy(updateStrategy);
                            bean.setConfLifeTimeSwitch(confLifeTimeSwitch);
                            bean.setStartTime(startTime);
                            bean.setEndTime(endTime);

                            String pkgType;
                            // confLifeTimeSwitch 1 selects "aging", so an entry with version "3.0"
                            // and switch 1 is keyed "aging" in RemoteConfigMap and checked against
                            // gmucache/aging/3.0.
                            if (confLifeTimeSwitch == IS_AGING_PKG) {
                                pkgType = AgingPkg;
                            } else {
                                pkgType = NonAgingPkg;
                            }

                            RemoteConfigMap.put(pkgType, bean.toJSON().toString());

                            File oldConfig = getOldFile(pkgType, gmuConfVersion);
                            LogUtils.d(tag, "offline,response version=" + gmuConfVersion);
                            if (needUpdate(gmuConfVersion) && !oldConfig.exists()) {
                                if ("wifi,wwan".equals(network)
                                        || NetworkManager
                                        .getInstance().isWifi(HybridCore.getInstance().getContext())) {
                                    if (confLifeTimeSwitch == IS_AGING_PKG) {
                                        needUpdateMap.put(AgingPkg, bean);
                                    } else {
                                        needUpdateMap.put(NonAgingPkg, bean);
                                    }
                                }
                            }
                        }
                        SharedPreferencesManager.setPreferenceValue(REMOTE_CONFIG_MAP, transMapToString(RemoteConfigMap));
                        //对于所有需更新的包进行更新，提示机制为：即时更新无需提示，强制更新弹出unCancelable对话框，非强制更新弹出cancelable对话框。
                        ConfigPackBean agingBean = needUpdateMap.get(AgingPkg);
                        ConfigPackBean nonAgingBean = needUpdateMap.get(NonAgingPkg);
                        // changeUpdateStrategy may lower a bean's strategy to 1 before
                        // ensuredStrategy combines both. The combined value is passed to both
                        // downloads so a single dialog covers the round.
                        changeUpdateStrategy(agingBean, nonAgingBean);
                        int strategy = ensuredStrategy(agingBean,nonAgingBean);
                        applyConfigPack(agingBean, AgingPkg, strategy);
                        applyConfigPack(nonAgingBean, NonAgingPkg, strategy);
                    }

                } else {
                    if (result != null) {
                        result.optInt("err_no");
                        result.optString("err_info");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Folder where unzipConfig leaves an unpacked config, e.g. gmucache/aging/3.0; its existence
     * means that version is cached.
     */
    private File getOldFile(String pkgType,String gmuConfVersion) {
        return new File(GMUCacheDirectory + "/" + pkgType + "/" + gmuConfVersion);
    }

    /**
     * Downloads one config zip in doInBackground and unpacks it on a new thread, after a
     * non-cancelable spinner if the bean's strategy is 3. When the unzip succeeds and
     * checkAllConfigApplied finds no other type pending, the spinner is dismissed and the combined
     * strategy decides the dialog. A failed unzip only dismisses the spinner.
     */
    public void applyConfigPack(ConfigPackBean vBean,final String pkgType,final int strategy) {
        if (vBean == null) {
            return;
        }
        final int updateStrategy = vBean.getUpdateStrategy();
        final String url = vBean.getUrl();
        final String gmuConfVersion = vBean.getGmuConfVersion();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // The mark joins type, version and the virtual-domain suffix. onPostExecute removes it
        // after the download, which can happen while the unzip thread is still running.
        addProcessedPackUpdate(pkgType + gmuConfVersion + ".vhost.light.com");

        new AsyncTask<Object, Void, JSONObject>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected JSONObject doInBackground(Object... params) {
                try {
                    if (updateStrategy == 3) { //强制更新
                        showProgressDialog("配置文件下载中");
                    }

					File zipFile = new File(ConfigZipDirectory + "/" + pkgType + "-" + gmuConfVersion + ".zip");
					if (zipFile.exists()) {
						deleteFile(zipFile);
					}

                    String requestURL = (String) params[0];
                    JSONObject mObject = new JSONObject();
                    InputStream in = null;
                    FileOutputStream mFileOutputStream = null;
                    BufferedInputStream bufferedInputStream = null;
                    URLWrapper urlWrapper;
                    try {
                        urlWrapper = new URLWrapper(requestURL);
                        in = urlWrapper.openConnection(null, 5000, null, null, null, true, null, null, null)
                                .getInputStream();

                        File file;
                        // 下载并存储离线资源
                        File dir = new File(ConfigZipDirectory);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        file = new File(dir, pkgType + "-" + gmuConfVersion + ".zip");
						if (file.exists()) {
							deleteFile(file);
						}
						LogUtils.d(TAG, "applyConfigPack: 开始zip下载到 " + file.getAbsolutePath());
						mFileOutputStream = new FileOutputStream(file);

                        bufferedInputStream = new BufferedInputStream(in);
                        byte[] temp = new byte[1024];
                        int len = 0;
                        while ((len = bufferedInputStream.read(temp)) != -1) {
                            mFileOutputStream.write(temp, 0, len);
                        }
                        mFileOutputStream.close();
						LogUtils.d(TAG, "applyConfigPack: zip下载成功! " + file.getAbsolutePath());

						final String filePath = ConfigZipDirectory + "/" + pkgType + "-" + gmuConfVersion + ".zip";
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								boolean unzipped = unzipConfig(filePath, vBean);
								if (!unzipped) {
									//解压失败，取消进度条
									cancelProgressDialog();
								} else {
									if (checkAllConfigApplied(pkgType)) {
										cancelProgressDialog();
										applyUpdateStrategy(strategy);
									}
								}
							}
						});
						thread.start();
					} catch (Exception ioexe) {
						cancelProgressDialog();
						ioexe.printStackTrace();
					} finally {
						try {
							if(mFileOutputStream!=null){
								mFileOutputStream.close();
							}
							if(bufferedInputStream!=null){
								bufferedInputStream.close();
							}
							if(in!=null){
								in.close();
							}
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    return mObject;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                deleteProcessedPackUpdate(pkgType + gmuConfVersion + ".vhost.light.com");
				LogUtils.d(TAG, "配置包 " + pkgType + gmuConfVersion + ".vhost.light.com" + "移出正在更新的列表...");
            }
        }.execute(url);
    }

    /**
     * The zip name gives type and version, so "aging-3.0.zip" unpacks to gmucache/aging/3.0. On
     * success, resizeLocalCachedMap first drops the oldest cached version of that type when two or
     * more are cached, then the bean is recorded under "aging3.0" and the zip is deleted. On
     * failure the target and the zip are removed.
     */
    public boolean unzipConfig(String zipFile, ConfigPackBean bean) {
        try {
            boolean success = false;
            File zip = new File(zipFile);
            if (zip.exists()) {
				LogUtils.d(TAG, "unzipConfig: 开始解压缩 " + zipFile);
                String fileName = zip.getName();
                String tempName = fileName.substring(0, fileName.lastIndexOf("."));
                String gmuType = tempName.split("-")[0];
                String version = tempName.split("-")[1];

                String targetFolder = GMUCacheDirectory + "/" + gmuType + "/" + version;
                String tempFolder = ConfigTempDirectory + "_" + gmuType + "_" + version;
                File folder = new File(tempFolder);
				LogUtils.d(TAG, "配置包 unzipConfig: 清空缓存文件夹 " + tempFolder);
                GmuUtils.deleteFile(folder);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                try {
					LogUtils.d(TAG, "配置包 " + zip.getAbsolutePath() + "开始解压缩到缓存目录 " + tempFolder);
                    unzipFiles(zip, tempFolder);
					LogUtils.d(TAG, "配置包 " + zip.getAbsolutePath() + "解压缩到缓存目录 " + tempFolder + " 成功");
					LogUtils.d(TAG, "配置包 从缓存目录 " + tempFolder + "移动到正式目录 " + targetFolder);
                    // Archives that wrap their files in a top-level gmu folder are moved from that
                    // folder, so both layouts end with the files directly in the target.
                    String sourceFolder = new File(tempFolder + "/gmu").exists() ? tempFolder + "/gmu" : tempFolder;
                    success = moveDirectory(sourceFolder, targetFolder);
					LogUtils.d(TAG, "配置包 从缓存目录 " + sourceFolder + "移动到正式目录 " + targetFolder + (success ? " 成功" : " 失败"));
                    // The temp folder is deleted here whether or not the move worked, since moving
                    // from its gmu subfolder leaves the outer folder behind.
                    if (folder.exists()) {
                        deleteFile(folder);
                    }
                    if (!success) {
						LogUtils.d(TAG, "配置包 清空正式目录 " + targetFolder);
                        GmuUtils.deleteFile(new File(targetFolder));
                        zip.delete();
                    }
                } catch (IOException e) {
					LogUtils.e("OfflineUpdateManager", "解压缩zip文件：" + tempFolder + "失败！ err:" + e.getMessage());
					LogUtils.d(TAG, "配置包 清空正式目录 " + targetFolder);
                    GmuUtils.deleteFile(new File(targetFolder));
                    zip.delete();
                    success = false;
                }
                if (success) {
					LogUtils.d(TAG, "配置包 " + gmuType + version + "更新完成...");
                    resizeLocalCachedMap(gmuType, null);
                    LocalCachedConfigMap.put(gmuType + version, bean.toJSON().toString());
                    SharedPreferencesManager.setPreferenceValue(LOCAL_CACHED_CONFIG_MAP, transMapToString(LocalCachedConfigMap));
                    zip.delete();
                }
            }
            return success;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Chooses which config type should be live: aging when its remote bean exists and is inside
     * its period, otherwise nonAging when its remote bean exists and parses, otherwise null.
     * Parsing the nonAging bean serves only as that check.
     */
    private String getPkgPriority() {

        String key = null;
        if (RemoteConfigMap == null || RemoteConfigMap.isEmpty()) {
            return key;
        }
        String agingBean = RemoteConfigMap.get(AgingPkg);
        String nonAgingBean = RemoteConfigMap.get(NonAgingPkg);
        JSONObject jsonObj;
        if (!TextUtils.isEmpty(agingBean)) {
            try {
                jsonObj = new JSONObject(agingBean);
                String startTime = jsonObj.optString("startTime");
                String endTime = jsonObj.optString("endTime");
                if (inValidPeriod(startTime, endTime)) {
                    key = AgingPkg;
                    return key;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(nonAgingBean)) {
            try {
                jsonObj = new JSONObject(nonAgingBean);
                key = NonAgingPkg;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return key;
    }

    /**
     * Times are millisecond timestamps stored as strings. An empty start gives false. An empty end
     * means open-ended, true once now is after start; otherwise now must be strictly after start
     * and before end. Unparsable numbers give false, so start "1000" with an empty end is true
     * today and start "abc" is false.
     */
    private boolean inValidPeriod(String startTime, String endTime) {
        if (TextUtils.isEmpty(startTime)) {
            return false;
        }
        Calendar now = null;
        Calendar startCal = null;
        Calendar endCal = null;
        try {
            long start = Long.parseLong(startTime);
            now = Calendar.getInstance();
            Date startDate = new Date(start);
            startCal = Calendar.getInstance();
            startCal.setTime(startDate);
            if (TextUtils.isEmpty(endTime)) {
                if (now.after(startCal)) {
                    return true;
                } else {
                    return false;
                }
            }
            long end = Long.parseLong(endTime);
            Date endDate = new Date(end);
            endCal = Calendar.getInstance();
            endCal.setTime(endDate);
            if (now.after(startCal) && now.before(endCal)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lowers strategies to 1, which shows no prompt. With an in-period aging bean, the nonAging
     * bean is lowered so only the aging one can prompt; an aging bean outside its period is
     * lowered itself. With no aging bean, the nonAging bean is lowered while the used config is an
     * aging one still in its period, because checkLocalConfigUpdate will not switch to nonAging
     * then.
     */
    private void changeUpdateStrategy(ConfigPackBean agingBean, ConfigPackBean nonAgingBean) {
        if(agingBean != null && inValidPeriod(agingBean.getStartTime(), agingBean.getEndTime())){
            //全量及增量下载合并，只提示下载完成
            if (nonAgingBean != null) {
                nonAgingBean.setUpdateStrategy(1);
            }

        } else {
            if (agingBean != null) {
                agingBean.setUpdateStrategy(1);
            } else {
                JSONObject jobj = null;
                try {
                    jobj = new JSONObject(LocalUsedConfigMap.get("usedConfig"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (nonAgingBean != null && jobj!=null && IS_AGING_PKG == jobj.optInt("confLifeTimeSwitch")) {
                    String startTime = jobj.optString("startTime");
                    String endTime = jobj.optString("endTime");
                    if (inValidPeriod(startTime, endTime)) {
                        nonAgingBean.setUpdateStrategy(1);
                    }
                }
            }
        }
    }

    /**
     * Combines both beans' strategies, with 3 winning over 2 and 2 over anything else: aging 1
     * with nonAging 2 gives 2, and both 1 gives 1. A single bean keeps its own value, and no bean
     * gives -1, which applyUpdateStrategy ignores.
     */
    private int ensuredStrategy(ConfigPackBean agingBean, ConfigPackBean nonAgingBean) {
        if (agingBean == null && nonAgingBean == null) {
            return -1;
        }
        if (agingBean != null && nonAgingBean != null) {
            int agingStrategy = agingBean.getUpdateStrategy();
            int nonAgingStrategy = nonAgingBean.getUpdateStrategy();
            if (agingStrategy == 3 || nonAgingStrategy == 3) {
                //任何一个是强制更新，提示需强制
                return 3;
            }
            if (agingStrategy == 2 || nonAgingStrategy == 2) {
                //任何一个是非强制更新，提示需非强制
                return 2;
            }
            //全是即时更新，提示成功
            return 1;

        } else if (agingBean != null) {
            return agingBean.getUpdateStrategy();
        } else {
            return nonAgingBean.getUpdateStrategy();
        }
    }

    /**
     * Swaps a cached config into AppConfig.QII_LOCAL_GMU_PATH when the preferred type's remote
     * version differs from the used one and is already unpacked; true means a move into the live
     * folder succeeded. If no switch happens and the used config is an aging one past its period,
     * it falls back to the newest cached nonAging version.
     */
    public boolean checkLocalConfigUpdate() {
        String pkgType = getPkgPriority();

        JSONObject agingBean = null;
        try {
            agingBean = new JSONObject(RemoteConfigMap.get(AgingPkg));
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject nonAgingBean = null;
        try {
            nonAgingBean = new JSONObject(RemoteConfigMap.get(NonAgingPkg));
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject usedBean = null;
        try {
            usedBean = new JSONObject(LocalUsedConfigMap.get("usedConfig"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (AgingPkg.equals(pkgType)) {
            // Switches when nothing is in use yet, or when the used version is non-empty and
            // differs from the remote aging version; an empty used version never triggers a switch
            // here.
            if (usedBean == null || (usedBean != null && !TextUtils.isEmpty(usedBean.optString("gmuConfVersion")) && !usedBean.optString("gmuConfVersion").equals(agingBean.optString("gmuConfVersion")))) {

                return updateLocalConfig(usedBean, agingBean);

            }

        } else if (NonAgingPkg.equals(pkgType)) {
            // An aging config still inside its period is kept even though a nonAging update
            // exists.
            if (usedBean != null && IS_AGING_PKG == usedBean.optInt("confLifeTimeSwitch")) {
                String startTime = usedBean.optString("startTime");
                String endTime = usedBean.optString("endTime");
                if (inValidPeriod(startTime, endTime)) {
                    return false;
                }
            }
            if (usedBean == null || (usedBean != null && !TextUtils.isEmpty(usedBean.optString("gmuConfVersion")) && !usedBean.optString("gmuConfVersion").equals(nonAgingBean.optString("gmuConfVersion")))) {
                return updateLocalConfig(usedBean, nonAgingBean);
            }

        }

        if (usedBean != null && IS_AGING_PKG == usedBean.optInt("confLifeTimeSwitch")) {
            String startTime = usedBean.optString("startTime");
            String endTime = usedBean.optString("endTime");
            if (!inValidPeriod(startTime, endTime)) {
                //恢复原始的短期包过期使用本地离线非有效期的数据,如果非有效期内无非短期包版本则走第一次初始化流程
                return backToLocalNonAgingConfig();
            }
        }

        return false;
    }

    /**默认第一次没有usedConfig
     * 更新本地包列表并且如果本地列表超过两个则删除当前最低版本包
     * @param usedBean
     * @param configBean
     * @return
     */
    private boolean updateLocalConfig(JSONObject usedBean, JSONObject configBean) {

        String usedGmuConfVersion = "0.0.0";
        int confLifeTimeSwitch = NON_AGING_PKG;
        if (usedBean == null) {
            usedBean = new JSONObject();
            try {
                usedBean.put("gmuConfVersion", usedGmuConfVersion);
                usedBean.put("confLifeTimeSwitch", confLifeTimeSwitch);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String usedVersion = usedBean.optString("gmuConfVersion");

        String usedType;
        if (IS_AGING_PKG == usedBean.optInt("confLifeTimeSwitch")) {
            usedType = AgingPkg;
        } else {
            usedType = NonAgingPkg;
        }
        String remoteVersion = configBean.optString("gmuConfVersion");
        String type;
        if (IS_AGING_PKG == configBean.optInt("confLifeTimeSwitch")) {
            type = AgingPkg;
        } else {
            type = NonAgingPkg;
        }

        String newFolder = GMUCacheDirectory + "/" + type + "/" + remoteVersion;
        File old = getOldFile(type, remoteVersion);
        if (!old.exists()) {
            return false;
        }

        String usedFolder = GMUCacheDirectory + "/" + usedType + "/" + usedVersion;
        // Pruning takes effect only when the used type differs from the new type, because
        // resizeLocalCachedMap returns early when both names are equal. The old live config is
        // recorded as cached only when the move out worked.
        if (moveDirectory(AppConfig.QII_LOCAL_GMU_PATH, usedFolder)) {
            //同类型缓存达到两个时将版本小的删掉
            resizeLocalCachedMap(usedType, type);
            LocalCachedConfigMap.put(usedType + usedVersion, usedBean.toString());
        }

        boolean moved = moveDirectory(newFolder, AppConfig.QII_LOCAL_GMU_PATH);
        if (moved) {
            LocalCachedConfigMap.remove(type + remoteVersion);
            LocalUsedConfigMap.put("usedConfig", configBean.toString());
        }
        // Both maps are saved even when the move in failed, so the cached copy of the old live
        // config stays recorded.
        SharedPreferencesManager.setPreferenceValue(LOCAL_CACHED_CONFIG_MAP, transMapToString(LocalCachedConfigMap));
        SharedPreferencesManager.setPreferenceValue(LOCAL_UESD_CONFIG_MAP, transMapToString(LocalUsedConfigMap));
        return moved;

    }

    /**
     * Returns to the newest cached nonAging version. Among keys starting with "nonAging", a
     * version replaces the current pick when BaseTool.compareVersion reports it greater, so
     * "nonAging1.0" and "nonAging1.2" pick "1.2". With no such key it returns false and nothing
     * moves.
     */
    private boolean backToLocalNonAgingConfig() {

        String targetVersion = null;
        for(String key : LocalCachedConfigMap.keySet()){
            if(key.startsWith(NonAgingPkg)){
                String version = key.substring(key.indexOf(NonAgingPkg) + NonAgingPkg.length());
                if(BaseTool.compareVersion(version,targetVersion) == 1){
                    targetVersion = version;
                }
            }
        }

        if(TextUtils.isEmpty(targetVersion)){
            return false;
        }

        String newFolder = GMUCacheDirectory + "/" + NonAgingPkg + "/" + targetVersion;
        File oldFile = getOldFile(NonAgingPkg, targetVersion);
        if (oldFile == null) {
            return false;
        }

        if (!oldFile.exists()) {
            return false;
        }

        String oldFolder = AppConfig.QII_LOCAL_GMU_PATH;
        // The expired aging config in use is first moved out to its cache, as updateLocalConfig
        // does, so the nonAging files are not merged into it.
        try {
            JSONObject usedBean = new JSONObject(LocalUsedConfigMap.get("usedConfig"));
            String usedVersion = usedBean.optString("gmuConfVersion");
            if (moveDirectory(oldFolder, GMUCacheDirectory + "/" + AgingPkg + "/" + usedVersion)) {
                resizeLocalCachedMap(AgingPkg, NonAgingPkg);
                LocalCachedConfigMap.put(AgingPkg + usedVersion, usedBean.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean moved = moveDirectory(newFolder, oldFolder);
        if (moved) {
            try {
                // The used entry becomes the cached bean of that version. If that bean is missing
                // or unparsable, the used entry is left as it was, while the cache key is removed
                // either way because the folder has moved.
                JSONObject nonAgingBean = new JSONObject(LocalCachedConfigMap.get(NonAgingPkg + targetVersion));
                LocalUsedConfigMap.put("usedConfig", nonAgingBean.toString());
            } catch (Exception e) {
            } finally {
                LocalCachedConfigMap.remove(NonAgingPkg + targetVersion);
            }

        }
        SharedPreferencesManager.setPreferenceValue(LOCAL_CACHED_CONFIG_MAP, transMapToString(LocalCachedConfigMap));
        SharedPreferencesManager.setPreferenceValue(LOCAL_UESD_CONFIG_MAP, transMapToString(LocalUsedConfigMap));
        return moved;
    }

    /**
     * Posts to the main thread because callers run on background threads. The dialog is created
     * once, for the Activity current at the first call, and later calls reuse it with a new
     * message. Exceptions, such as those from a missing Activity, are only printed.
     */
    public void showProgressDialog(final String msg) {
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = HybridCore.getInstance().getCurrentActivity();
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    }

                    progressDialog.setMessage(msg);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void cancelProgressDialog() {
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Built once: the message, the cancel setting and the Activity come from the first call, and
     * later calls show that same dialog again. The install button calls
     * GmuManager.restartOfflineGMU so the newly switched config is loaded.
     */
    public void showAlertDialog(final String msg, final boolean cancelable) {
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = HybridCore.getInstance().getCurrentActivity();
                    if (alertDialog == null) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(activity)
                                        .setMessage(msg)
                                        .setCancelable(cancelable)
                                        .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (GmuManager.getInstance() != null) {
                                                    GmuManager.getInstance().restartOfflineGMU();
                                                }
                                                dialog.dismiss();
                                            }
                                        });
                        if (cancelable) {
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        alertDialog = builder.create();
                    }
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void cancelAlertDialog() {
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Removes the finished type and reports true once no type is pending, so with both types
     * queued only the second successful unzip returns true.
     */
    private boolean checkAllConfigApplied(String pkgType) {
        if (needUpdateMap == null) {
            return false;
        }
        needUpdateMap.remove(pkgType);
        if (needUpdateMap.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Strategy 3 shows a dialog with no cancel button that back cannot dismiss, and 2 shows a
     * cancelable one with a cancel button; 1, -1 and any other value show nothing.
     */
    private void applyUpdateStrategy(int strategy) {
        if (strategy == 3) {
            //强制更新,弹出unCancelable对话框
            showAlertDialog("配置文件下载完成", false);
        } else if (strategy == 2) {
            //非强制更新,弹出cancelable对话框
            showAlertDialog("配置文件下载完成", true);
        }
    }

    /**
     * Compares with the used config only; with no parseable usedConfig, as on first run, every
     * version counts as needing an update.
     */
    private boolean needUpdate(String gmuConfVersion) {

        JSONObject usedBean;
        try {
            usedBean = new JSONObject(LocalUsedConfigMap.get("usedConfig"));
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return !gmuConfVersion.equals(usedBean.optString("gmuConfVersion"));
    }

    /**
     * 删除个数超出的本地备份包
     * @param type
     * @param remoteType
     */
    private void resizeLocalCachedMap(String type, String remoteType) {
        if (LocalCachedConfigMap == null || LocalCachedConfigMap.size() < 2 || type.equals(remoteType)) {
            return;
        }
        int sameTypeCount = 0;
        String resizedVersion = null;
        for (String key : LocalCachedConfigMap.keySet()) {
            if (key.startsWith(type)) {
                sameTypeCount++;
                String version = key.substring(key.indexOf(type) + type.length());
                if (TextUtils.isEmpty(resizedVersion) || BaseTool.compareVersion(version, resizedVersion) == -1) {
                    resizedVersion = version;
                }
            }
        }
        if (!TextUtils.isEmpty(resizedVersion) && sameTypeCount >= 2) {
            File oldFolder = getOldFile(type, resizedVersion);
            if (oldFolder.exists()) {
                deleteFile(oldFolder);
                if (!oldFolder.exists()) {
                    LocalCachedConfigMap.remove(type + resizedVersion);
                    SharedPreferencesManager.setPreferenceValue(LOCAL_CACHED_CONFIG_MAP, transMapToString(LocalCachedConfigMap));
                }
            }
        }
    }

    /**
     * Preview download that reports to the caller's handler. An already unpacked version reports
     * success at once, without a mark. Otherwise the zip is downloaded and unpacked on a new
     * thread, and the outcome is sent with the caller's type and inputParams. onPostExecute
     * removes the mark, which can happen while that thread is still unpacking.
     */
    public void applyStreamPack4PreView(final String url, final String version, final String h5AppId, final Handler mHandler, final String type, final String inputParams) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File offlinePkg = new File(StreamDirectory + "/" + h5AppId + "/" + version);
        if (offlinePkg.exists()) {
            //本地已存在该版本,直接返回
            sendResultWithHandler(h5AppId, mHandler, type, inputParams, true);
            return;
        }
        addProcessedPackUpdate(h5AppId + ".vhost.light.com");

        new AsyncTask<Object, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Object... params) {
                try {
					File zipFile = new File(StreamZipDirectory + "/" + h5AppId + "-" + version + ".zip");
					if (zipFile.exists()) {
						deleteFile(zipFile);
					}
                    String requestURL = (String) params[0];
                    JSONObject mObject = new JSONObject();
                    InputStream in = null;
                    FileOutputStream mFileOutputStream = null;
                    BufferedInputStream bufferedInputStream = null;
                    URLWrapper urlWrapper;
                    try {
                        urlWrapper = new URLWrapper(requestURL);
                        in = urlWrapper.openConnection(null, 5000, null, null, null, true, null, null, null)
                                .getInputStream();

                        File file;
                        // 下载并存储离线资源
                        File dir = new File(StreamZipDirectory);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        file = new File(dir, h5AppId + "-" + version + ".zip");
						if (file.exists()) {
							deleteFile(file);
						}
						LogUtils.d(TAG, "applyStreamPack: 开始zip下载到 " + file.getAbsolutePath());
						mFileOutputStream = new FileOutputStream(file);

                        bufferedInputStream = new BufferedInputStream(in);
                        byte[] temp = new byte[1024];
                        int len = 0;
                        while ((len = bufferedInputStream.read(temp)) != -1) {
                            mFileOutputStream.write(temp, 0, len);
                        }
                        mFileOutputStream.close();
						LogUtils.d(TAG, "applyStreamPack: zip下载成功! " + file.getAbsolutePath());

						final String filePath = StreamZipDirectory + "/" + h5AppId + "-" + version + ".zip";
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								boolean unzipped = unzipStream(filePath);
								//状态传递
								sendResultWithHandler(h5AppId, mHandler, type, inputParams, unzipped);
							}
						});
						thread.start();
					} catch (Exception ioexe) {
						//状态传递
						sendResultWithHandler(h5AppId, mHandler, type, inputParams, false);
						ioexe.printStackTrace();
					} finally {
						try {
							if(mFileOutputStream!=null){
								mFileOutputStream.close();
							}
							if(bufferedInputStream!=null){
								bufferedInputStream.close();
							}
							if(in!=null){
								in.close();
							}
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return mObject;
                } catch (Exception e) {
                    e.printStackTrace();

                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                deleteProcessedPackUpdate(h5AppId + ".vhost.light.com");
				LogUtils.d(TAG, "离线包 " + h5AppId + ".vhost.light.com" + "移出正在更新的列表...");
            }
        }.execute(url);
    }

    /**
     * A success message carries appId, type and inputParams in its bundle, and an error message
     * carries only its code; nothing is sent for a null handler.
     */
    private void sendResultWithHandler(String h5AppId, Handler mHandler, String type, String inputParams, boolean success){
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            Bundle bundle = new Bundle();
            if (success) {
                bundle.putString("appId", h5AppId);
                bundle.putString("type", type);
                bundle.putString("inputParams", inputParams);
                message.setData(bundle);
                message.what = DOWNLOAD_STREAMPACK_SUCCESS;
                mHandler.sendMessage(message);
            } else {
                message.what = DOWNLOAD_STREAMPACK_ERROR;
                mHandler.sendMessage(message);
            }
        }
    }

	/**
	 * Reports false for any list of widgets.
	 */
	@Override
	public boolean checkOfflinePack(String[] widgets) {
		return false;
	}

	/**
	 * Runs on the Looper of the thread that created the manager. It turns each posted JSONObject
	 * into an onOfflinePackUpdateResult call with that object's domain and result code, and
	 * reports any other payload as a failure with an empty domain. The weak reference lets the
	 * manager be collected while messages are queued.
	 */
	static class OfflineUpdateHandler extends Handler {
        WeakReference<OfflineUpdateManager> mWeakReference ;
        private OfflineUpdateHandler (OfflineUpdateManager manager){
            mWeakReference = new WeakReference<OfflineUpdateManager>(manager);
        }
        @Override
        public void handleMessage(Message msg) {
            OfflineUpdateManager manager = mWeakReference.get();
            if (manager != null) {
				LogUtils.d(TAG,"OfflineUpdateHandler handleMessage resp");
                if(msg.obj!=null && msg.obj instanceof JSONObject){
                    JSONObject result = (JSONObject) msg.obj ;
                    if(result == null){
                        if(manager != null){
                            manager.mPackUpdateCallback.onOfflinePackUpdateResult("", MSG_RESULT_FAILED);
                        }
						LogUtils.e(TAG,"OfflineUpdateHandler handleMessage error");
                        return;
                    }
                    String domain = result.optString("domain");
                    int code = result.optInt("result");
                    manager.mPackUpdateCallback.onOfflinePackUpdateResult(domain,code);
					LogUtils.i(TAG,"OfflineUpdateHandler onOfflinePackUpdateResult domain:" + domain + "result:" + code);
                }else{
					LogUtils.e(TAG,"OfflineUpdateHandler handleMessage error");
                    manager.mPackUpdateCallback.onOfflinePackUpdateResult("", MSG_RESULT_FAILED);
                }
            }
        }
    }

    /**
     * Bound to the main Looper and reused across batches. init() resets both arrays at the start
     * of each doPkgUpdate batch, and per-pack messages fill them. On SEND_UPDATE_MESSAGE the batch
     * count is checked again, then onPkgSuccess and onPkgFailure are called in that order, with
     * null for an empty array. Exceptions from the callbacks are discarded.
     */
    static class PkgUpdateHandler extends Handler {
        WeakReference<OfflineUpdateManager> mWeakReference ;
        JSONArray successUpdatePkgArray = null;
        JSONArray failUpdatePkgArray = null;
        private PkgUpdateHandler (OfflineUpdateManager manager){
            super(Looper.getMainLooper());
            mWeakReference = new WeakReference<OfflineUpdateManager>(manager);
            init();
        }
        public void init(){
            successUpdatePkgArray = new JSONArray();
            failUpdatePkgArray = new JSONArray();
        }
        @Override
        public void handleMessage(Message msg) {
            OfflineUpdateManager manager = mWeakReference.get();
            if (manager != null) {
                try {
                    switch (msg.what) {
                        case DOWNLOAD_PKG_SUCCESS:
                            successUpdatePkgArray.put(getJSONObj(msg));
                            break;
                        case DOWNLOAD_PKG_FAIL:
                            JSONObject errorMsgObj = new JSONObject();
                            JSONObject selfErrorMsgObj = getJSONObj(msg);
                            // A failure is wrapped as {"errorMsg": {bean fields}}, while a success
                            // is the bare bean object.
                            errorMsgObj.put("errorMsg", selfErrorMsgObj);
                            failUpdatePkgArray.put(errorMsgObj);
                            break;
                        case SEND_UPDATE_MESSAGE:
                            if(UpdatePkgMap.size() == needUpdatePkgCount){
                                if(successUpdatePkgArray.length()>0){
                                    manager.mPkgUpdateCallback.onPkgSuccess(successUpdatePkgArray);
                                }else {
                                    manager.mPkgUpdateCallback.onPkgSuccess(null);
                                }

                                if(failUpdatePkgArray.length()>0){
                                    manager.mPkgUpdateCallback.onPkgFailure(failUpdatePkgArray);
                                }else {
                                    manager.mPkgUpdateCallback.onPkgFailure(null);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }catch (Exception e){
                }
            }
        }

        /**
         * Rebuilds the pack description from the serialized bean, including its JSAPI permission
         * list; a JSONException leaves only the fields added so far.
         */
        private JSONObject getJSONObj(Message msg){
            JSONObject successObj = new JSONObject();
            try {
                OfflinePackBean bean = (OfflinePackBean) msg.getData().getSerializable("data");
                successObj.put("update_strategy", bean.isSync() ? "1" : "0");
                successObj.put("h5pkg_type",bean.getH5pkg_Type());
                successObj.put("failbackUrl",bean.getFailbackUrl());
                successObj.put("type",bean.getType());
                successObj.put("virtualDomain",bean.getVirtualDomain());
                successObj.put("version",bean.getVersion());
                successObj.put("url",bean.getUrl());
                successObj.put("h5AppId",bean.getH5AppId());
                String [] jsapi_per = bean.getJsApiPermission().toArray(new String[bean.getJsApiPermission().size()]);
                JSONArray jsonAr = new JSONArray();
                for (String temp : jsapi_per) {
                    jsonAr.put(temp);
                }
                successObj.put("jsapi_permission",jsonAr);
            } catch (JSONException e) {

            }
            return successObj;
        }
    }

    /**
     * Two request forms: with no ids the full list is fetched and "data" is an array; with ids the
     * list endpoint is asked for those h5AppIds and "data" is an object keyed by id. In both forms
     * only type "1" packs whose version folder is missing under stream/<h5AppId> are reported,
     * through onPkgSuccess followed by onPkgFailure.
     */
    @Override
    public void checkPkgUpdate(Context context, List<String> pkgIDs, IPkgUpdateCallback callback) {
        JSONObject object = new JSONObject();
        BIZAPPID = LightRequestHelper.getInstance().getLightId();
        try {
            object.put("appId", AppConfig.getAppId());
            object.put("platform", "android");
            object.put("bizAppId", BIZAPPID);
            object.put("appVersion", AppConfig.getServiceAppVersion());
            object.put("breakout", BaseTool.isDeviceRoot());
            object.put("network", NetworkManager.getInstance().isWifi(context) ? "wifi"
                    : "wwan");
            object.put("model", BaseTool.getDeviceBrand());
            object.put("sysInfo", AppConfig.getSysVersionInfo());
            object.put("userId", UserManager.getUid());
            object.put("userName", UserManager.getNickname());
            object.put("fwVersion", GmuManager.getInstance().getGMUVersion());
            object.put("deviceId", LightRequestHelper.getInstance().getDeviceUUID());
            object.put("udid", LightRequestHelper.getInstance().getDeviceUUID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (pkgIDs == null || pkgIDs.size() == 0) {
			LogUtils.d("HSLight", "checkPkgUpdate:request param="
					+ object.toString());

			LightRequestHelper.getInstance().request(
					"deploygw", LightRequestHelper.getFuctionApppkg(), object,
					new LightRequestCallback() {
						@Override
						public void onResult(JSONObject result) {
							JSONArray updatePkgs = new JSONArray();
							JSONArray failInfo = new JSONArray();
							try {
								if (result != null && result.has("data")) {
									LogUtils.d("HSLight", "checkPkgUpdate:response param=" + result.toString());
									final JSONArray widgetInfos = result.optJSONArray("data");
									if (widgetInfos == null || widgetInfos.length() == 0) {
										if (callback != null) {
											callback.onPkgSuccess(updatePkgs);
											callback.onPkgFailure(null);
										}
										return;
									}
									int length = widgetInfos.length();
									for (int i = 0; i < length; i++) {

										JSONObject widgetInfo = widgetInfos.getJSONObject(i);
										String version = widgetInfo.optString("version");
										String type = widgetInfo.optString("type");
										String h5AppId = widgetInfo.optString("h5AppId");
										if ("1".equals(type)) {
											//判断本地是不是已有该版本
											File file = new File(StreamDirectory + File.separator + h5AppId);
											// If stream/abc holds folders 1.0 and 1.1, server
											// version 1.2 is reported but 1.1 is not. A missing or
											// empty stream/abc folder reports the pack.
											if (file.exists() && file.isDirectory() && file.listFiles() != null && file.listFiles().length > 0) {
												File[] listFiles = file.listFiles(new FileFilter() {
													@Override
													public boolean accept(File pathname) {
														if (pathname.isDirectory()) {
															return true;
														} else {
															return false;
														}
													}
												});
												ArrayList<String> versionList = new ArrayList<>();
												for (File temp : listFiles) {
													versionList.add(temp.getName());
												}
												if (!versionList.contains(version)) {
													updatePkgs.put(widgetInfo);
												}
											} else {
												updatePkgs.put(widgetInfo);
											}
										}
									}
									if (callback != null) {
										callback.onPkgSuccess(updatePkgs);
										callback.onPkgFailure(null);
									}
								} else {
									if (callback != null) {
										callback.onPkgSuccess(null);
										JSONObject errorMsg = new JSONObject();
										errorMsg.put("errorinfo", "获取服务器离线包信息出错");
										failInfo.put(errorMsg);
										callback.onPkgFailure(failInfo);
									}
								}
							}catch (JSONException e) {
								e.printStackTrace();
								if (callback != null) {
									callback.onPkgSuccess(null);
									JSONObject errorMsg = new JSONObject();
									try {
										errorMsg.put("errorinfo","获取服务器离线包信息出错");
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
									failInfo.put(errorMsg);
									callback.onPkgFailure(failInfo);
								}
							}
						}
					});
        } else {

            try {
                JSONArray jsonArray = new JSONArray();
                for (String pkgID : pkgIDs) {
                    jsonArray.put(pkgID);
                }
                object.put("h5AppIds", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtils.d("HSLight", "checkPkgUpdate:request param="
                    + object.toString());
            LightRequestHelper.getInstance().request(
                    "deploygw", LightRequestHelper.getFuctionApppkgList(), object,
                    new LightRequestCallback() {
                        @Override
                        public void onResult(JSONObject result) {
                            try {
								JSONArray updatePkgs = new JSONArray();
                                JSONArray failInfo = null;
                                if (result != null && result.has("data")) {
                                    LogUtils.d("HSLight", "checkPkgUpdate:response param=" + result.toString());
                                    JSONObject data = result.optJSONObject("data");
                                    if (data == null) {
                                        if (callback != null) {
                                            JSONArray array = new JSONArray();
                                            JSONObject error = new JSONObject();
                                            error.put("errorMsg", "获取服务器离线包信息出错");
                                            array.put(error);

                                            callback.onPkgSuccess(null);
                                            callback.onPkgFailure(array);
                                        }
                                        return;
                                    }
                                    // Each requested id absent from "data" adds a {pkgID,
                                    // errorinfo} entry to failInfo. When every id is found,
                                    // failInfo stays null and onPkgFailure receives null.
                                    for (String pkgID : pkgIDs) {
                                        if (data.optJSONObject(pkgID) == null) {
                                            if (failInfo == null) {
                                                failInfo = new JSONArray();
                                            }
                                            JSONObject errorMsg = new JSONObject();
                                            errorMsg.put("pkgID", pkgID);
                                            errorMsg.put("errorinfo", "检查更新失败");
                                            failInfo.put(errorMsg);
                                            continue;
                                        }
                                        JSONObject widgetInfo = data.optJSONObject(pkgID);
                                        String version = widgetInfo.optString("version");
                                        String type = widgetInfo.optString("type");
										String h5AppId = widgetInfo.optString("h5AppId");
										// In the list form an entry must also carry virtualDomain
										// to be reported.
										if (widgetInfo.has("virtualDomain") && "1".equals(type)) {
                                            //判断本地是不是已有该版本
											final File file = new File(StreamDirectory + File.separator + h5AppId);
                                            if (file.exists() && file.isDirectory() && file.listFiles() != null && file.listFiles().length > 0) {
                                                File[] listFiles = file.listFiles(new FileFilter() {
                                                    @Override
                                                    public boolean accept(File pathname) {
                                                        if (pathname.isDirectory()) {
                                                            return true;
                                                        } else {
                                                            return false;
                                                        }
                                                    }
                                                });
                                                ArrayList<String> versionList = new ArrayList<>();
                                                for (File temp : listFiles) {
                                                    versionList.add(temp.getName());
                                                }
												if (!versionList.contains(version)) {
                                                    updatePkgs.put(widgetInfo);
                                                }
                                                continue;
                                            }
                                            updatePkgs.put(widgetInfo);
                                        }
                                    }
                                    if (callback != null) {
                                        callback.onPkgSuccess(updatePkgs);
                                        callback.onPkgFailure(failInfo);
                                    }
                                }else {
                                    if (callback != null) {
                                        JSONArray array = new JSONArray();
                                        JSONObject error = new JSONObject();
                                        error.put("errorinfo", "获取服务器离线包信息出错");
                                        array.put(error);

                                        callback.onPkgSuccess(null);
                                        callback.onPkgFailure(array);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }

    }

	/**
	 * Chains checkPkgUpdate with batch downloads. The packs it reports are registered in the
	 * widget map and downloaded with the handler variant of applyStreamPack, and
	 * mPkgUpdateCallback then receives the batch result from PkgUpdateHandler. When nothing needs
	 * a download, callback gets an empty success array and a null failure at once.
	 */
	@Override
	public void doPkgUpdate(Context context, List<String> pkgIDs, final IPkgUpdateCallback callback) {
        mPkgUpdateCallback = callback;
        final JSONArray successUpdatePkgArray = new JSONArray();
        final JSONArray failUpdatePkgArray = new JSONArray();
        checkPkgUpdate(context, pkgIDs, new IPkgUpdateCallback() {
            @Override
            public void onPkgSuccess(JSONArray result) {
                try {
					LogUtils.d("HSLight", "doPkgUpdate,onPkgSuccess = " + result);
                    if (result != null) {
                        List<OfflinePackBean> needDownLoadPackList = new ArrayList<OfflinePackBean>();
                        if (newOfflineWidgetSet != null) {
                            newOfflineWidgetSet.clear();
                            // The check lists only what needs an update, so the widgets already in
                            // the map are kept.
                            Map<String, String> installedWidgets = H5OfflinePackManager.getInstance().getCurrentOfflineWidgetMap();
                            if (installedWidgets != null) {
                                newOfflineWidgetSet.addAll(installedWidgets.keySet());
                            }
                        }
                        for (int i = 0, len = result.length(); i < len; i++) {
                            JSONObject widgetInfo = result.getJSONObject(i);
                            String url = widgetInfo.optString("url");
                            String version = widgetInfo.optString("version");
                            String h5pkg_type = widgetInfo.optString("h5pkg_type");
                            String network = widgetInfo.optString("network");
                            String type = widgetInfo.optString("type");
                            String virtualDomain = widgetInfo.optString("virtualDomain");
                            String failbackUrl = widgetInfo.optString("failbackUrl");
                            String h5AppId = widgetInfo.optString("h5AppId");
                            String update_strategy = widgetInfo.optString("update_strategy", "0");
                            if (newOfflineWidgetSet != null) {
                                newOfflineWidgetSet.add(virtualDomain);
                            }
                            String[] jsApiPermission;
                            if (widgetInfo.has("jsapi_permission")) {
                                JSONArray json_ar = widgetInfo.optJSONArray("jsapi_permission");
                                if (json_ar != null) {
                                    jsApiPermission = new String[json_ar.length()];
                                    try {
                                        for (int j = 0; j < json_ar.length(); j++) {
                                            jsApiPermission[j] = json_ar.getString(j);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    jsApiPermission = new String[]{};
                                }
                            } else {
                                jsApiPermission = new String[]{};
                            }

                            SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(HybridCore.getInstance().getContext());
							JSAPIManager.offlineVersionJsApiMap = sharedPreferencesManager.getListMapDataFromSharePreference("light_jsapiPermission_map");
							JSAPIManager.offlineVersionJsApiMap.put(virtualDomain + "_" + version, Arrays.asList(jsApiPermission));
							sharedPreferencesManager.saveListMapDataToSharePreference("light_jsapiPermission_map", JSAPIManager.offlineVersionJsApiMap);

                            OfflinePackBean offlineBean = new OfflinePackBean();
                            offlineBean.setVirtualDomain(virtualDomain);
                            offlineBean.setSync("1".equals(update_strategy));
                            offlineBean.setType(type);
                            offlineBean.setUrl(url);
                            offlineBean.setVersion(version);
                            offlineBean.setNetwork(network);
                            offlineBean.setFailbackUrl(failbackUrl);
                            offlineBean.setH5AppId(h5AppId);
                            offlineBean.setH5pkg_Type(h5pkg_type);
                            offlineBean.setJsApiPermission(Arrays.asList(jsApiPermission));
                            // 替换掉所有磁盘缓存
                            if ("1".equals(type)) {
								CurrentOfflineWidgetMap = H5OfflinePackManager.getInstance().getCurrentOfflineWidgetMap();
								if (CurrentOfflineWidgetMap == null) {
									CurrentOfflineWidgetMap = new HashMap<String, String>();
								}
								CurrentOfflineWidgetMap.put(virtualDomain, offlineBean.toJSON().toString());
								H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
								SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
                                LogUtils.d("HSLight", "fullPackUpdate:offline,response version=" + version + ",widgetID =" + h5AppId);
                                File offlinePkg = new File(StreamDirectory + "/" + h5AppId + "/" + version);
                                if (!offlinePkg.exists()) {
                                    if ("wifi,wwan".equals(network) || NetworkManager.getInstance().isWifi(HybridCore.getInstance().getContext())) {
                                        needDownLoadPackList.add(offlineBean);
                                    }
                                }
                            }
                        }
						if (CurrentOfflineWidgetMap != null) {
							Iterator iterator = CurrentOfflineWidgetMap.entrySet().iterator();
							while (iterator.hasNext()) {
								Map.Entry entry = (Map.Entry) iterator.next();
								if (newOfflineWidgetSet != null &&
										!newOfflineWidgetSet.contains(entry.getKey())) {
									iterator.remove();
								}
							}
							H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
							SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
						}

						// The count is set and the map cleared before the first download starts,
						// so results from an earlier batch are not counted; with three packs,
						// SEND_UPDATE_MESSAGE follows the third completion.
						needUpdatePkgCount = needDownLoadPackList.size();
						UpdatePkgMap.clear();
						if (needUpdatePkgCount > 0) {
                            // init() empties the handler's arrays so the callback receives only
                            // this batch's packs.
                            updateHandler.init();
							for (int j = 0; j < needUpdatePkgCount; j++) {
								OfflinePackBean offlineBean = needDownLoadPackList.get(j);
								LogUtils.d("HSLight", "离线包:" + offlineBean.getH5AppId() + ",版本:" + offlineBean.getVersion() + "需要下载");
								// The bean carries the JSAPI permissions and h5pkg_type so
								// getJSONObj can report them, and each pack is read from its
								// direct url.
								applyStreamPack(offlineBean.getUrl(), offlineBean.getVersion(), offlineBean.getH5AppId(), updateHandler, offlineBean);
							}
                        } else {
                            if (callback != null) {
                                callback.onPkgSuccess(successUpdatePkgArray);
                                callback.onPkgFailure(null);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onPkgSuccess(result);
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onPkgSuccess(successUpdatePkgArray);
                        callback.onPkgFailure(failUpdatePkgArray);
                    }
                }
            }

            // Only non-empty failures are forwarded. The null that checkPkgUpdate sends after a
            // success is dropped, and batch failures arrive later from PkgUpdateHandler.
            @Override
            public void onPkgFailure(JSONArray result) {
				LogUtils.d("HSLight", "doPkgUpdate,onPkgFailure = " + result);
                if (result != null && result.length() > 0) {
                    if (callback != null) {
                        callback.onPkgFailure(result);
                    }
                }
            }
        });
    }

    /**
     * Instance field initializers run before the constructor body, and each handler keeps only a
     * weak reference to this. mHandler uses the Looper of the constructing thread, while
     * updateHandler is fixed to the main Looper.
     */
    private final PkgUpdateHandler updateHandler = new PkgUpdateHandler(this);
    private final OfflineUpdateHandler mHandler = new OfflineUpdateHandler(this);

    /**
    * 保存下载成功的离线包信息
    * @param h5AppId
    * @param version
    */
    private void saveOfflinePackVersion(String h5AppId, String version) {
        OfflineVersionMap = transStringToMap(SharedPreferencesManager.getStringPreferenceSaveValue(OFFLINE_VERSION_MAP));
        if (OfflineVersionMap == null) {
            OfflineVersionMap = new HashMap<String, String>();
        }
        OfflineVersionMap.put(h5AppId, version);
        SharedPreferencesManager.setPreferenceValue(OFFLINE_VERSION_MAP, transMapToString(OfflineVersionMap));
    }

    /**
     * Builds the oldVList of {businessType, businessIdentity, oldV} entries for recorded versions
     * whose folder still exists: a map {abc=1.0} with stream/abc/1.0 present gives one entry for
     * abc at 1.0. With a domain, only that h5AppId is checked and the loop stops at its match. Any
     * businessType other than "app_offline" gives an empty array.
     */
    private JSONArray getOldVersionArray(String businessType, String domain){
        JSONArray array = new JSONArray();
        if ("app_offline".equals(businessType)) {
            Map<String, String> offlineVersionMap = transStringToMap(SharedPreferencesManager.getStringPreferenceSaveValue(OFFLINE_VERSION_MAP));
            if (offlineVersionMap != null) {
                try {
                    for (Map.Entry<String, String> entry : offlineVersionMap.entrySet()){
                        JSONObject temp = new JSONObject();
                        if (!TextUtils.isEmpty(domain)) {
                            // 存储的老版本在本地存在才加入
							if (domain.equals(entry.getKey()) && GmuUtils.fileIsExists(StreamDirectory + "/" + entry.getKey() + "/" + entry.getValue())) {
                                temp.put("businessType", businessType);
                                temp.put("businessIdentity", entry.getKey());
                                temp.put("oldV", entry.getValue());
                                array.put(temp);
                                break;
                            }
                        } else {
							if (GmuUtils.fileIsExists(StreamDirectory + "/" + entry.getKey() + "/" + entry.getValue())) {
                                temp.put("businessType", businessType);
                                temp.put("businessIdentity", entry.getKey());
                                temp.put("oldV", entry.getValue());
                                array.put(temp);
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        return array;
    }

    /**
     * 同步差量
     * @param vBean
     */
    public void httpDiffZipDownloadSync(final OfflinePackBean vBean) {
        final H5DownLoadBean h5DownLoadBean = new H5DownLoadBean();

        h5DownLoadBean.setRealUrl(vBean.getDiffUrl());
		final String temZipPath = StreamDiffZipDirectory + "/" + vBean.getH5AppId() + "-" + vBean.getVersion() + ".zip";
        LightRequestHelper.getInstance().httpDownload("deploygw" , h5DownLoadBean, temZipPath, new JSONObject(), new LightRequestCallback() {

            @Override
            public void onResult(JSONObject result) {

				LogUtils.d("HSLight", "下载同步离线差量zip包:" + vBean.getH5AppId() + "结果:" + result.toString());
				if (result != null && result.has("err_no")) {
					int error = result.optInt("err_no", -1);
					JSONObject info = result.optJSONObject("info");
                    if (info != null && error == 0) {
                        final String contentCRC32 = info.optString("contentCRC32");
                        final String fileId = info.optString("fileId");
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... voids) {
                                Boolean bSuccess = false;
								LogUtils.d("HSLight", "同步离线差量包 " + vBean.getH5AppId() + "下载完成...");
                                bSuccess = DiffManager.getInstance().diffAction(vBean.getH5AppId(), vBean.getVersion(), contentCRC32, fileId, temZipPath);

								GmuUtils.deleteFile(new File(temZipPath));
								String folder = Constant.StreamDiffTempDirectory + "_" + vBean.getH5AppId() + "_" + vBean.getVersion();
								GmuUtils.deleteFile(new File(folder));
								GmuUtils.deleteFile(new File(Constant.StreamDiffDirectory + "/"));
								return bSuccess;
                            }

                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                super.onPostExecute(aBoolean);
                                if (aBoolean) {
                                    try {
                                        if (CurrentOfflineWidgetMap.get(vBean.getVirtualDomain()) == null) {
                                            vBean.setRecentVer(vBean.getVersion());
                                            CurrentOfflineWidgetMap.put(vBean.getVirtualDomain(), vBean.toJSON().toString());
                                        } else {
                                            JSONObject widgetTemp = new JSONObject(CurrentOfflineWidgetMap.get(vBean.getVirtualDomain()));
                                            vBean.setRecentVer(widgetTemp.optString("version"));
											CurrentOfflineWidgetMap.remove(vBean.getVirtualDomain());
											CurrentOfflineWidgetMap.put(vBean.getVirtualDomain(), vBean.toJSON().toString());
										}
										H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
										// 保存最新的离线包访问列表信息
										SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
                                    } catch (JSONException e) {
										CurrentOfflineWidgetMap.remove(vBean.getVirtualDomain());
										CurrentOfflineWidgetMap.put(vBean.getVirtualDomain(), vBean.toJSON().toString());
										H5OfflinePackManager.getInstance().setCurrentOfflineWidgetMap(CurrentOfflineWidgetMap);
										SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, transMapToString(CurrentOfflineWidgetMap));
									}
									sentDownloadFinishBroadcast(vBean.getVirtualDomain(), MSG_RESULT_FINISH);
                                    saveOfflinePackVersion(vBean.getH5AppId(), vBean.getVersion());
                                    deleteProcessedPackUpdate(vBean.getVirtualDomain());
									LogUtils.d(TAG, "同步离线包 " + vBean.getVirtualDomain() + "移出正在更新的列表...");
                                } else {
                                    applyStreamPackSync(vBean);
                                }
                            }
                        }.execute();
                    } else {
                        applyStreamPackSync(vBean);
                    }
                }
            }
        });
    }

	private ExecutorService mExecutorService;

	/**
	 * Creates the pool on first use with 5 core and 10 maximum threads, keeps idle threads above
	 * the core for 60 seconds, and uses a queue of 20. With 10 tasks running and 20 queued,
	 * execute throws RejectedExecutionException into the caller's onResult. Nothing runs once the
	 * pool has been shut down.
	 */
	private void executeRunnable(Runnable runnable) {

		if (mExecutorService == null) {
			mExecutorService =  new ThreadPoolExecutor(5,10,60, TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(20));
		}
		if (runnable != null && !mExecutorService.isShutdown()
				&& !mExecutorService.isTerminated()) {
			mExecutorService.execute(runnable);
		}
	}

    private class TaskResult {
        public IApplyCallback callback;
        public JSONObject result;
    }

    public interface IApplyCallback {
        public void onFinish(String domain);
    }
}
