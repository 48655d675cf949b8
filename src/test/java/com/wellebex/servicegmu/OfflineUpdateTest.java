/*
 * Exercises OfflineUpdateManager end to end against a DeployGateway that serves a per-test
 * temporary catalog. Packs are laid out as packs/<id>/<version>/..., configs as
 * configs/<name>/<version>/... and full packs as full/<version>/..., with diff zips fetched from
 * /files/diff/. Each test starts an update, then polls with waitFor on Callables, because
 * downloads finish asynchronously. The Callables read the install tree under
 * Constant.LightStreamDirectory, the saved preference maps or the collected callback results. The
 * manager singleton, the preferences and that install tree are shared across tests, and setup
 * wipes the tree so no installed pack carries over.
 */
package com.wellebex.servicegmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.wellebex.LightTestBase;
import com.wellebex.deploygw.DeployGateway;
import com.wellebex.gmubase.Interface.IPkgUpdateCallback;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.widget.HybridPageActivity;
import com.wellebex.update.H5OfflinePackManager;
import com.wellebex.update.IOfflinePackUpdateCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

public class OfflineUpdateTest extends LightTestBase {

    /**
     * A fresh folder per test is the gateway's catalog root, so files put in one test are never
     * listed in another.
     */
    @Rule
    public TemporaryFolder catalog = new TemporaryFolder();
    /**
     * Serves the catalog over HTTP. Its requests() log lets tests check which paths were fetched
     * and in what order.
     */
    private DeployGateway gateway;
    /**
     * Opened in setup and passed to the manager as the context of every update call.
     */
    private HybridPageActivity page;
    private OfflineUpdateManager manager;

    @Before
    public void startGateway() throws Exception {
        // Wipes the whole install tree, including the stream, data and gmucache folders below it,
        // so version checks start with nothing installed.
        GmuUtils.deleteFile(new File(Constant.LightStreamDirectory));
        gateway = new DeployGateway(catalog.getRoot());
        // start(0) binds a free port and returns the base URL, which is stored as gateway_url. The
        // preview test builds its download URLs from that same value.
        AppConfig.setConfig("gateway_url", gateway.start(0));
        page = openPage("https://app.example/index.html");
        manager = OfflineUpdateManager.getInstance();
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    private static String stream() {
        return Constant.LightStreamDirectory + "/stream/";
    }

    /**
     * Writes one catalog file, creating parent folders. The leading path segments decide what the
     * gateway lists: for example packs/abc/1.0.1/index.html becomes version 1.0.1 of pack abc.
     */
    private void put(String path, String content) throws IOException {
        File file = new File(catalog.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Poll condition that holds only once every listed path exists. With no paths it holds at
     * once.
     */
    private static Callable<Boolean> exists(final String... paths) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String path : paths) {
                    if (!new File(path).exists()) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /**
     * Decodes the offline_version_map preference, which maps each installed pack id to its
     * version. It reads afresh on each call, so polls see new saves.
     */
    private static Map<?, ?> savedVersions() {
        return OfflineUpdateManager.transStringToMap(SharedPreferencesManager.getStringPreferenceSaveValue("offline_version_map"));
    }

    /**
     * Poll condition for one pack's saved version. It calls version.equals, so an id not yet saved
     * reads as false rather than failing.
     */
    private static Callable<Boolean> savedVersion(final String h5AppId, final String version) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return version.equals(savedVersions().get(h5AppId));
            }
        };
    }

    /** Records what a pkg check or update reports. */
    private static class PkgResults implements IPkgUpdateCallback {
        /**
         * Each report appends one array. A null array is kept as an element, which the tests check
         * with assertNull.
         */
        final List<JSONArray> success = new ArrayList<>();
        final List<JSONArray> failure = new ArrayList<>();

        @Override
        public void onPkgSuccess(JSONArray result) {
            success.add(result);
        }

        @Override
        public void onPkgFailure(JSONArray result) {
            failure.add(result);
        }

        /**
         * Completion is judged by the failure report alone, since the tests expect onPkgFailure to
         * be called even with null when nothing failed. The tests read success.get(0) right after,
         * so they rely on the success report having arrived first.
         */
        Callable<Boolean> done() {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !failure.isEmpty();
                }
            };
        }
    }

    @Test
    public void fullUpdateInstallsNewPacksAndPrunesUnlistedOnes() throws Exception {
        // abc lists two versions. Only the higher one, 1.0.1, is expected to be installed, and no
        // 1.0.0 folder may remain.
        put("packs/abc/1.0.0/index.html", "old");
        put("packs/abc/1.0.1/index.html", "new");
        // pack.json sits beside the version folders. Its jsapi_permission list is expected to be
        // saved under the key domain_version, here abc.vhost.light.com_1.0.1.
        put("packs/abc/pack.json", "{\"jsapi_permission\":[\"getLocation\"]}");
        put("packs/gone/1.0/index.html", "gone");

        manager.fullPackUpdate(page);
        waitFor(exists(stream() + "abc/1.0.1/index.html", stream() + "gone/1.0/index.html"));
        waitFor(savedVersion("abc", "1.0.1"));
        waitFor(savedVersion("gone", "1.0"));
        assertEquals("new", read(stream() + "abc/1.0.1/index.html"));
        assertFalse(new File(stream() + "abc/1.0.0").exists());
        // Installed packs are keyed by id plus .vhost.light.com in the widget map. Each value is a
        // JSON string holding at least the version.
        JSONObject widget = new JSONObject(H5OfflinePackManager.getInstance().getCurrentOfflineWidgetMap().get("abc.vhost.light.com"));
        assertEquals("1.0.1", widget.getString("version"));
        Map<String, List<String>> permissions = new SharedPreferencesManager(page)
                .getListMapDataFromSharePreference("light_jsapiPermission_map");
        assertEquals(Collections.singletonList("getLocation"), permissions.get("abc.vhost.light.com_1.0.1"));

        // Once gone is removed from the catalog, a second update must drop its widget entry while
        // abc stays.
        GmuUtils.deleteFile(new File(catalog.getRoot(), "packs/gone"));
        manager.fullPackUpdate(page);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !H5OfflinePackManager.getInstance().getCurrentOfflineWidgetMap().containsKey("gone.vhost.light.com");
            }
        });
        assertTrue(H5OfflinePackManager.getInstance().getCurrentOfflineWidgetMap().containsKey("abc.vhost.light.com"));
        // Two list calls bracket the two zip downloads, and 1.0.0 of abc is never fetched. The
        // middle is sorted because the downloads may complete in either order.
        assertEquals(Arrays.asList("/deploygw/apppkg", "/files/packs/abc/1.0.1.zip", "/files/packs/gone/1.0.zip",
                "/deploygw/apppkg"), sorted(gateway.requests()));
    }

    /**
     * Sorts only the requests between the first and the last, keeping those two in place. For
     * example [apppkg, gone zip, abc zip, apppkg] becomes [apppkg, abc zip, gone zip, apppkg]. It
     * needs at least two requests, since subList(1, 0) throws.
     */
    private static List<String> sorted(List<String> requests) {
        List<String> downloads = new ArrayList<>(requests.subList(1, requests.size() - 1));
        Collections.sort(downloads);
        downloads.add(0, requests.get(0));
        downloads.add(requests.get(requests.size() - 1));
        return downloads;
    }

    @Test
    public void syncUpdateAnnouncesItsFinishToBroadcastAndCallback() throws Exception {
        put("packs/sync/2.0/index.html", "sync");
        // The pack carries update_strategy 1, and syncPackUpdate of its domain is expected to
        // install it.
        put("packs/sync/pack.json", "{\"update_strategy\":\"1\"}");
        final List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(page).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast holds one int extra per domain, keyed by that domain.
                // getIntExtra's default of 0 would show if the key held no int.
                for (String domain : intent.getExtras().keySet()) {
                    broadcasts.add(domain + "=" + intent.getIntExtra(domain, 0));
                }
            }
        }, new IntentFilter("OFFLINE_PACK_UPDATE"));
        final List<String> results = new ArrayList<>();
        manager.setOfflinePackUpdateCallback(new IOfflinePackUpdateCallback() {
            @Override
            public void onOfflinePackUpdateResult(String domain, int result) {
                results.add(domain + "=" + result);
            }
        });

        // A success is reported as 1, both to the broadcast receiver and to the callback.
        manager.syncPackUpdate(page, "sync.vhost.light.com");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() == 1;
            }
        });
        assertEquals("sync", read(stream() + "sync/2.0/index.html"));
        assertEquals("[sync.vhost.light.com=1]", broadcasts.toString());
        assertEquals("[sync.vhost.light.com=1]", results.toString());

        // A domain with no listed pack reports -1 on both channels, appended after the earlier
        // success.
        manager.syncPackUpdate(page, "nope.vhost.light.com");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() == 2;
            }
        });
        assertEquals("[sync.vhost.light.com=1, nope.vhost.light.com=-1]", broadcasts.toString());
        assertEquals("nope.vhost.light.com=-1", results.get(1));
    }

    @Test
    public void checkListsWhatNeedsAnUpdate() throws Exception {
        put("packs/abc/1.0.1/index.html", "new");
        put("packs/done/1.0/index.html", "installed");
        // done 1.0 is listed and its folder already exists locally, so the check should leave it
        // out. abc 1.0.1 is listed but has no folder yet.
        new File(stream() + "done/1.0").mkdirs();

        PkgResults all = new PkgResults();
        // A null id list checks every listed pack. Nothing fails, so the failure report is null.
        manager.checkPkgUpdate(page, null, all);
        waitFor(all.done());
        assertEquals(1, all.success.get(0).length());
        assertEquals("abc", all.success.get(0).getJSONObject(0).getString("h5AppId"));
        assertNull(all.failure.get(0));

        PkgResults byId = new PkgResults();
        // With explicit ids, an installed id is skipped, and an id the gateway does not list comes
        // back in the failure array under pkgID.
        manager.checkPkgUpdate(page, Arrays.asList("abc", "done", "missing"), byId);
        waitFor(byId.done());
        assertEquals(1, byId.success.get(0).length());
        assertEquals("1.0.1", byId.success.get(0).getJSONObject(0).getString("version"));
        assertEquals("missing", byId.failure.get(0).getJSONObject(0).getString("pkgID"));
    }

    @Test
    public void doUpdateDownloadsAndReportsEachPack() throws Exception {
        put("packs/one/1.0/index.html", "one");
        put("packs/two/3.1/index.html", "two");

        PkgResults results = new PkgResults();
        // Both ids are fetched in one call and reported as a two-element success array with a null
        // failure.
        manager.doPkgUpdate(page, Arrays.asList("one", "two"), results);
        waitFor(results.done());
        JSONArray success = results.success.get(0);
        assertEquals(2, success.length());
        assertNull(results.failure.get(0));
        assertEquals("one", read(stream() + "one/1.0/index.html"));
        assertEquals("two", read(stream() + "two/3.1/index.html"));

        // A later update of one pack keeps the packs already installed in the widget map.
        put("packs/three/1.0/index.html", "three");
        PkgResults more = new PkgResults();
        manager.doPkgUpdate(page, Collections.singletonList("three"), more);
        waitFor(more.done());
        assertTrue(H5OfflinePackManager.getInstance().getCurrentOfflineWidgetMap().keySet().containsAll(
                Arrays.asList("one.vhost.light.com", "two.vhost.light.com", "three.vhost.light.com")));
    }

    @Test
    public void configPacksSwitchByTheirWindow() throws Exception {
        long now = new Date().getTime();
        final long end = now + 10000;
        put("configs/nonAging/1.0.0/gmu/share.json", "{\"config\":{\"from\":\"nonAging\"}}");
        put("configs/aging/2.0.0/gmu/share.json", "{\"config\":{\"from\":\"aging\"}}");
        // The aging window runs from an hour ago to ten seconds from now, as epoch-millisecond
        // strings, with updateStrategy 2. nonAging has no config.json.
        put("configs/aging/config.json", "{\"updateStrategy\":2,\"startTime\":\"" + (now - 3600000) + "\",\"endTime\":\"" + end + "\"}");

        manager.configPackUpdate(page);
        // Waits for a dialog to show after the update, then expects nonAging cached under
        // gmucache/<name>/<version>.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        assertTrue(new File(Constant.LightStreamDirectory + "/gmucache/nonAging/1.0.0/share.json").exists());

        // Inside the window the first check makes aging the live config and returns true. A second
        // check finds nothing to change and returns false.
        assertTrue(manager.checkLocalConfigUpdate());
        assertEquals("aging", GmuManager.getInstance().parseGmuConfig("share", null, null).getConfig().getString("from"));
        assertFalse(manager.checkLocalConfigUpdate());

        // Polls wall-clock time until the window ends, which means about ten seconds of real
        // waiting.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new Date().getTime() > end;
            }
        });
        // Past the window the check switches back to nonAging and keeps the aging files in the
        // cache under their version.
        assertTrue(manager.checkLocalConfigUpdate());
        assertEquals("nonAging", GmuManager.getInstance().parseGmuConfig("share", null, null).getConfig().getString("from"));
        assertTrue(new File(Constant.LightStreamDirectory + "/gmucache/aging/2.0.0/share.json").exists());

        // With no nonAging config listed, an expired aging one gives way to the cached nonAging one, files and all.
        GmuUtils.deleteFile(new File(catalog.getRoot(), "configs/nonAging"));
        // A second window, starting now, for aging 3.0.0, which also ships an extra file.
        final long end2 = new Date().getTime() + 10000;
        put("configs/aging/3.0.0/gmu/share.json", "{\"config\":{\"from\":\"aging3\"}}");
        put("configs/aging/3.0.0/gmu/extra.json", "{}");
        put("configs/aging/config.json", "{\"updateStrategy\":2,\"startTime\":\"" + now + "\",\"endTime\":\"" + end2 + "\"}");
        manager.configPackUpdate(page);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The cached-config map key joins name and version, so aging and 3.0.0 give
                // aging3.0.0.
                return OfflineUpdateManager.transStringToMap(SharedPreferencesManager
                        .getStringPreferenceSaveValue("local_cached_config_map")).containsKey("aging3.0.0");
            }
        });
        assertTrue(manager.checkLocalConfigUpdate());
        // While aging 3.0.0 is live, its extra file sits in the live gmu folder.
        assertTrue(new File(AppConfig.QII_LOCAL_GMU_PATH, "extra.json").exists());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new Date().getTime() > end2;
            }
        });
        assertTrue(manager.checkLocalConfigUpdate());
        assertEquals("nonAging", GmuManager.getInstance().parseGmuConfig("share", null, null).getConfig().getString("from"));
        // After the window, the extra file leaves the live folder but stays in the aging 3.0.0
        // cache.
        assertFalse(new File(AppConfig.QII_LOCAL_GMU_PATH, "extra.json").exists());
        assertTrue(new File(Constant.LightStreamDirectory + "/gmucache/aging/3.0.0/extra.json").exists());
    }

    @Test
    public void fullOfflinePackIsDownloadedThenUnzipped() throws Exception {
        // A full pack version holds www, expected to be unpacked into data, and stream, expected
        // to be unpacked into the stream folder.
        put("full/5.0/www/index.html", "home");
        put("full/5.0/stream/xyz/1.0/a.js", "js");

        manager.fullPackUpdate(page);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // fullPackUpdate only records the full pack's download URL in offline_url.
                // applyFullPack then downloads it and records offline_version.
                return !SharedPreferencesManager.getStringPreferenceSaveValue("offline_url").isEmpty();
            }
        });
        manager.applyFullPack(SharedPreferencesManager.getStringPreferenceSaveValue("offline_url"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "5.0".equals(SharedPreferencesManager.getStringPreferenceSaveValue("offline_version"));
            }
        });
        // checkOfflinePack reports a downloaded full pack waiting to be unzipped. After unzip() it
        // reports none.
        assertTrue(manager.checkOfflinePack());
        assertTrue(manager.unzip());
        assertFalse(manager.checkOfflinePack());
        assertEquals("home", read(Constant.LightStreamDirectory + "/data/index.html"));
        assertEquals("js", read(stream() + "xyz/1.0/a.js"));

        // The unchanged full pack skips only its own entry: a pack listed with it is still downloaded.
        put("packs/later/1.0/index.html", "later");
        manager.fullPackUpdate(page);
        waitFor(exists(stream() + "later/1.0/index.html"));

        // A download broken midway leaves no zip for unzip() to take over the installed pack.
        manager.applyFullPack(brokenDownload());
        // AsyncTask.execute runs tasks one at a time in submission order. This empty task
        // finishing therefore shows that any download queued before it on that executor has ended.
        final boolean[] downloadsDone = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                downloadsDone[0] = true;
                return null;
            }
        }.execute();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return downloadsDone[0];
            }
        });
        // The broken download must leave no pending full pack, and the installed home page must be
        // untouched.
        assertFalse(manager.checkOfflinePack());
        assertEquals("home", read(Constant.LightStreamDirectory + "/data/index.html"));
    }

    /** A server on loopback that starts a chunked answer and drops the connection in the first chunk. */
    private static String brokenDownload() throws IOException {
        // Port 0 takes a free port. A backlog of 1 is enough, since one request is served.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Closing the server socket along with the accepted one means exactly one
                // connection is served.
                try (ServerSocket closing = server; Socket socket = closing.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // Skips the request line and headers, up to the blank line that ends them.
                    while (!request.readLine().isEmpty()) {
                        continue;
                    }
                    // The chunk size 400 is hexadecimal, announcing 1024 bytes, but only two bytes
                    // follow before the socket closes, so the client's body ends early.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nPK"
                            .getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // Points at this loopback server rather than the gateway, so the download receives the
        // truncated answer.
        return "http://127.0.0.1:" + server.getLocalPort() + "/files/full/-/6.0.zip";
    }

    @Test
    public void previewPackResultGoesToTheCallersHandler() throws Exception {
        put("packs/pre/0.1/index.html", "preview");
        final List<String> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Records each message as what:appId:inputParams, reading both values from the
                // message's data bundle.
                messages.add(msg.what + ":" + msg.getData().getString("appId") + ":" + msg.getData().getString("inputParams"));
            }
        };
        String url = AppConfig.getConfig("gateway_url") + "/files/packs/pre/0.1.zip";

        // A good preview download installs the pack and posts code 1122333 carrying the given
        // appId and input params.
        manager.applyStreamPack4PreView(url, "0.1", "pre", handler, "1", "{\"a\":1}");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages.size() == 1;
            }
        });
        assertEquals("1122333:pre:{\"a\":1}", messages.get(0));
        assertEquals("preview", read(stream() + "pre/0.1/index.html"));

        // A version the gateway does not have posts 1122334, with neither value in the bundle.
        manager.applyStreamPack4PreView(url.replace("0.1.zip", "9.9.zip"), "9.9", "pre", handler, "1", "{}");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages.size() == 2;
            }
        });
        assertEquals("1122334:null:null", messages.get(1));
    }

    /** Installs 1.0 of pack "dif", then lists 1.1 whose diff changes, adds and deletes a file. */
    private void updateThroughDiff(boolean corruptInstalledVersion) throws Exception {
        put("packs/dif/1.0/index.html", "v1");
        put("packs/dif/1.0/keep.css", "keep");
        put("packs/dif/1.0/old.js", "old");
        manager.fullPackUpdate(page);
        waitFor(savedVersion("dif", "1.0"));
        waitFor(exists(stream() + "dif/1.0/index.html", stream() + "dif/1.0/keep.css", stream() + "dif/1.0/old.js"));
        if (corruptInstalledVersion) {
            // Alters keep.css after install, so the local 1.0 no longer matches the catalog's 1.0.
            Files.write(new File(stream() + "dif/1.0/keep.css").toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        }

        put("packs/dif/1.1/index.html", "v2");
        put("packs/dif/1.1/keep.css", "keep");
        put("packs/dif/1.1/new.js", "new");
        // Listing 1.1 beside the installed 1.0 is expected to fetch the diff from 1.0 to 1.1
        // first.
        manager.fullPackUpdate(page);
        waitFor(savedVersion("dif", "1.1"));
        waitFor(exists(stream() + "dif/1.1/new.js"));
    }

    @Test
    public void diffUpdateBuildsTheNewVersionFromTheOldOne() throws Exception {
        updateThroughDiff(false);
        assertEquals("v2", read(stream() + "dif/1.1/index.html"));
        assertEquals("keep", read(stream() + "dif/1.1/keep.css"));
        assertFalse(new File(stream() + "dif/1.1/old.js").exists());
        assertTrue(gateway.requests().contains("/files/diff/dif/1.0/1.1.zip"));
        // When the diff applies, the 1.1 pack zip must not be fetched, and the diff working folder
        // must be gone afterwards.
        assertFalse(gateway.requests().contains("/files/packs/dif/1.1.zip"));
        assertFalse(new File(Constant.StreamDiffDirectory).exists());
    }

    @Test
    public void diffWithAWrongChecksumFallsBackToTheFullPack() throws Exception {
        updateThroughDiff(true);
        // The full 1.1 zip brings keep.css back to the catalog content despite the local change.
        assertEquals("keep", read(stream() + "dif/1.1/keep.css"));
        assertFalse(new File(stream() + "dif/1.1/old.js").exists());
        assertTrue(gateway.requests().contains("/files/diff/dif/1.0/1.1.zip"));
        assertTrue(gateway.requests().contains("/files/packs/dif/1.1.zip"));
    }

    @Test
    public void zipEntryThatClimbsOutIsRefused() throws Exception {
        File zip = catalog.newFile("evil-1.0.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ok.txt"));
            // Relative to the target a/b, two parent steps land in the catalog root, outside the
            // target.
            out.putNextEntry(new ZipEntry("../../evil.txt"));
            out.write(1);
        }
        File target = new File(catalog.getRoot(), "a/b");
        try {
            OfflineUpdateManager.unzipFiles(zip, target.getPath());
            // Reached only if unzipFiles returns normally, which fails the test.
            assertTrue("no exception", false);
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("outside"));
        }
        assertFalse(new File(catalog.getRoot(), "evil.txt").exists());
        // unzipStream reports the same zip as a failure and writes nothing into the stream folder.
        assertFalse(manager.unzipStream(zip.getPath()));
        assertFalse(new File(stream() + "evil").exists());
    }

    @Test
    public void preferenceMapFormatRoundTrips() {
        Map<String, String> map = new HashMap<>();
        // The value holds quotes, colons, slashes, ? and =, which the string format must carry
        // through intact.
        map.put("abc.vhost.light.com", "{\"version\":\"1.0.1\",\"url\":\"http://127.0.0.1/x.zip?a=1\"}");
        map.put("k", "v");
        assertEquals(map, OfflineUpdateManager.transStringToMap(OfflineUpdateManager.transMapToString(map)));
        // An empty value comes back as a present key mapped to null, so the round trip is not
        // exact for it.
        map.put("empty", "");
        Map<?, ?> read = OfflineUpdateManager.transStringToMap(OfflineUpdateManager.transMapToString(map));
        assertTrue(read.containsKey("empty"));
        assertNull(read.get("empty"));
        // An empty stored string decodes to an empty map.
        assertTrue(OfflineUpdateManager.transStringToMap("").isEmpty());
    }

    @Test
    public void strategiesMergeToTheStrongestPrompt() throws Exception {
        // ensuredStrategy is private, so it is reached by reflection.
        Method ensured = OfflineUpdateManager.class.getDeclaredMethod("ensuredStrategy", ConfigPackBean.class, ConfigPackBean.class);
        ensured.setAccessible(true);
        // invoke returns a boxed value, so assertEquals compares Integer objects. The cases show
        // that the larger strategy wins, a null side is ignored and two nulls give -1.
        assertEquals(3, ensured.invoke(manager, strategy(1), strategy(3)));
        assertEquals(2, ensured.invoke(manager, strategy(2), strategy(1)));
        assertEquals(1, ensured.invoke(manager, strategy(1), strategy(1)));
        assertEquals(2, ensured.invoke(manager, null, strategy(2)));
        assertEquals(-1, ensured.invoke(manager, null, null));
    }

    /**
     * Builds a bean that carries only an update strategy.
     */
    private static ConfigPackBean strategy(int updateStrategy) {
        ConfigPackBean bean = new ConfigPackBean();
        bean.setUpdateStrategy(updateStrategy);
        return bean;
    }
}
