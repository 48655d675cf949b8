/*
 * Runs the hybrid container under Robolectric from a script of calls. run starts the container,
 * copies configs into its gmu folder and starts a local deploy gateway, whose address becomes the
 * gateway_url config. It then sends push, offline, broadcast and share callbacks to console output
 * and opens one page. Each non-comment line of the calls file goes through call, then settle lets
 * the main looper finish the work, and report prints what changed. app, page and gateway are set
 * once in run and shared by every helper, so run must set them before the first call. lastJs,
 * lastMessage and toasts remember what report already printed, so report prints only changes.
 */
package com.wellebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellebex.deploygw.DeployGateway;
import com.wellebex.filegmu.FilePathUtils;
import com.wellebex.filegmu.FileSaveManager;
import com.wellebex.gmubase.Interface.HLPushReceiveCallBack;
import com.wellebex.gmubase.Interface.IPkgUpdateCallback;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.widget.HybridPageActivity;
import com.wellebex.plugin.HSJSCallbackManager;
import com.wellebex.plugin.WellebexJSBridgeCallback;
import com.wellebex.pushgmu.HLJPUSHManager;
import com.wellebex.pushgmu.JSAPI.LightJSAPI;
import com.wellebex.pushgmu.JpushNotifyActivity;
import com.wellebex.servicegmu.Constant;
import com.wellebex.servicegmu.OfflineUpdateManager;
import com.wellebex.share.manager.ShareManager;
import com.wellebex.share.widget.IShareCallBack;
import com.wellebex.update.IOfflinePackUpdateCallback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Light container's part, and no more: starts the container with the application, inits push,
 * opens a page, starts the gateway replacement on the catalog, then runs each line of the calls file
 * (-Dcalls) and prints what comes back. -Dcatalog names the catalog, -Dgmu the app's gmu configs.
 */
@RunWith(RobolectricTestRunner.class)
public class LightExample {
    private Application app;
    private HybridPageActivity page;
    private DeployGateway gateway;
    /**
     * Last JavaScript that report printed. Each js call resets it to null, so an answer equal to
     * the previous one still prints.
     */
    private String lastJs;
    /**
     * Push action and message pair last printed. It starts as null, so the first report always
     * prints the pair, even when both parts are null.
     */
    private String lastMessage;
    /**
     * Number of toasts already reported. report prints the latest toast only when Robolectric's
     * shown-toast count differs from this.
     */
    private int toasts;

    /**
     * JUnit runs this as the only test. An exception from any call line ends the run before
     * gateway.stop is reached.
     */
    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HybridCore.getInstance().init(app);
        HybridCore.getInstance().getTemplateParser().addTemplate("main", HybridPageActivity.class.getName());
        // copy takes only the top-level entries of the -Dgmu folder (default example/gmu). It does
        // nothing if that path is not a folder.
        copy(new File(System.getProperty("gmu", "example/gmu")).toPath(), new File(AppConfig.QII_LOCAL_GMU_PATH).toPath());
        gateway = new DeployGateway(new File(System.getProperty("catalog", "example/catalog")));
        // The value that gateway.start(0) returns is stored as gateway_url. offline-preview later
        // builds its pack addresses from it.
        AppConfig.setConfig("gateway_url", gateway.start(0));
        HLJPUSHManager.getInstance().initPushService(app);
        // Every callback registered here and below only prints, so the console shows which
        // callbacks each call line reached.
        HLJPUSHManager.getInstance().setReceivePushCallBack(new HLPushReceiveCallBack() {
            @Override
            public void onResult(String action, Bundle bundle) {
                print("container heard " + action);
            }

            @Override
            public void onAction(String action, Bundle bundle) {
                print("container heard " + action);
            }
        });
        // setup drives the activity through its lifecycle up to visible, so the page and its
        // WebView exist before the first call.
        page = Robolectric.buildActivity(HybridPageActivity.class, new Intent(app, HybridPageActivity.class)
                .setData(Uri.parse("https://app.example/index.html"))).setup().get();
        OfflineUpdateManager.getInstance().setOfflinePackUpdateCallback(new IOfflinePackUpdateCallback() {
            @Override
            public void onOfflinePackUpdateResult(String domain, int result) {
                print("offline callback: " + domain + " " + result);
            }
        });
        // Only local broadcasts with the action OFFLINE_PACK_UPDATE reach this receiver. Other
        // broadcasts are not printed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                print("broadcast " + intent.getAction() + " " + intent.getExtras());
            }
        }, new IntentFilter("OFFLINE_PACK_UPDATE"));
        ShareManager.getInstance().setiShareCallBack(new IShareCallBack() {
            @Override
            public void shareSuccess() {
                print("share callback: success");
            }

            @Override
            public void shareFailed() {
                print("share callback: failed");
            }
        });
        // Lets startup work finish first, so its effects are not mixed into the output of the
        // first call line.
        settle();
        for (String line : Files.readAllLines(new File(System.getProperty("calls", "example/calls.txt")).toPath())) {
            String call = line.trim();
            // Blank lines and lines starting with # are skipped without output.
            if (!call.isEmpty() && !call.startsWith("#")) {
                System.out.println("> " + call);
                // The split keeps at most three words: the command, the first argument, and the
                // rest of the line as one string. rest is everything after the first space. For
                // example, "offline-do a b c" gives w = [offline-do, a, "b c"] and rest = "a b c".
                // A line with no space gives indexOf -1, so rest is the whole line.
                call(call.split(" ", 3), call.substring(call.indexOf(' ') + 1));
                settle();
                // Only commands starting with "offline" also get the installed-pack listing.
                report(call.startsWith("offline"));
            }
        }
        gateway.stop();
    }

    /**
     * arg is the third word, or "" when the line has fewer than three words. Commands that read
     * w[1] need at least two words, or the array access throws.
     */
    private void call(String[] w, String rest) throws Exception {
        String arg = w.length > 2 ? w[2] : "";
        OfflineUpdateManager offline = OfflineUpdateManager.getInstance();
        switch (w[0]) {
            case "js": {
                lastJs = null;
                // The callback is registered under the page id and method name, and the same
                // object is also given to LightJSAPI, so both routes hold one object built around
                // this page's WebView.
                final WellebexJSBridgeCallback callback = onBridgeThread(w[1]);
                HSJSCallbackManager.getInstance().putJSCallback(page.getPageId(), w[1], callback);
                LightJSAPI.setPluginCallback(callback);
                // Reflection finds a public LightJSAPI method named w[1] that takes one
                // JSONObject. For example, "js foo {"k":1}" calls foo with {"k":1}, and an empty
                // arg becomes {}. getMethod throws if no such method exists.
                LightJSAPI.class.getMethod(w[1], JSONObject.class).invoke(new LightJSAPI(), new JSONObject(arg.isEmpty() ? "{}" : arg));
                break;
            }
            case "push": {
                // setPackage limits delivery to receivers in this app.
                Intent intent = new Intent(w[1]).setPackage(app.getPackageName());
                // arg must be a JSON object, so a push line needs a third word; new JSONObject("")
                // throws. Each value is put into the intent as a string extra.
                JSONObject extras = new JSONObject(arg);
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, extras.getString(key));
                }
                app.sendBroadcast(intent);
                break;
            }
            case "background":
                // Any second word other than "on" marks the app as foreground.
                HybridCore.getInstance().setIsAppBackground("on".equals(w[1]));
                break;
            case "close":
                page.finish();
                // The page field still points at the finished activity, so later calls keep using
                // it.
                HybridCore.getInstance().getPageManager().setCurrentPage(null, null);
                break;
            case "click":
                Robolectric.buildActivity(JpushNotifyActivity.class,
                        new Intent(app, JpushNotifyActivity.class).putExtra("JMessageExtra", rest)).setup();
                break;
            case "file-generate": {
                String resource = FilePathUtils.generateGmuLightResourcePath(w[1]);
                print(resource + " -> " + FilePathUtils.lightResourceToGmuCommonPath(resource));
                break;
            }
            case "file-temp": {
                // w[1] may contain subfolders, for example "a/b.txt", which is why the parent
                // folders are created first.
                File temp = new File(FilePathUtils.generateGmuCustomFilePath("commonTempFile"), w[1]);
                temp.getParentFile().mkdirs();
                // Files.write replaces any earlier content. An empty arg leaves an empty file.
                Files.write(temp.toPath(), arg.getBytes(StandardCharsets.UTF_8));
                break;
            }
            case "file-save":
                new FileSaveManager(new JSONObject(arg.isEmpty() ? "{}" : arg), new FileSaveManager.SaveCallBack() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        // optString gives "" when savedFilePath is missing, and that "" is what
                        // gets converted.
                        print("save callback: " + obj + " -> " + FilePathUtils.lightResourceToGmuCommonPath(obj.optString("savedFilePath")));
                    }

                    @Override
                    public void onFail(String message, String code) {
                        print("save callback: " + code + " " + message);
                    }
                }).saveFile(w[1]);
                break;
            case "share": {
                JSONObject p = new JSONObject(arg);
                // The share parameters are reset to this page with null texts. The texts go in the
                // share call itself.
                ShareManager.getInstance().setShareParams(page, null, null, null, null);
                // optString with a null fallback passes null for any key that arg leaves out.
                ShareManager.getInstance().share(w[1], page, p.optString("title", null), p.optString("url", null),
                        p.optString("desc", null), null, p.optString("type", null));
                break;
            }
            case "panel": {
                JSONObject p = new JSONObject(arg);
                // Here optString without a fallback passes "" for missing keys, unlike the share
                // case.
                ShareManager.getInstance().setShareParams(page, p.optString("title"), p.optString("url"), p.optString("desc"), null);
                ShareManager.getInstance().showShareDialog();
                List<TextView> entries = new ArrayList<>();
                entries(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), entries);
                for (TextView entry : entries) {
                    print("panel entry: " + entry.getText());
                    // Entries are printed and clicked in layout order. Every entry whose text
                    // equals w[1] is clicked, not only the first.
                    if (entry.getText().toString().equals(w[1])) {
                        entry.performClick();
                    }
                }
                break;
            }
            case "offline-full":
                offline.fullPackUpdate(page);
                break;
            case "offline-sync":
                offline.syncPackUpdate(page, w[1]);
                break;
            case "offline-check":
            case "offline-do": {
                // rest still includes w[1], so "offline-check a b" gives ids [a, b]. A bare
                // command passes null.
                List<String> ids = w.length > 1 ? Arrays.asList(rest.split(" ")) : null;
                IPkgUpdateCallback callback = new IPkgUpdateCallback() {
                    @Override
                    public void onPkgSuccess(JSONArray result) {
                        print(w[0] + " success: " + result);
                    }

                    @Override
                    public void onPkgFailure(JSONArray result) {
                        print(w[0] + " failure: " + result);
                    }
                };
                // Both commands share one callback, and the printed w[0] tells their results
                // apart.
                if (w[0].equals("offline-check")) {
                    offline.checkPkgUpdate(page, ids, callback);
                } else {
                    offline.doPkgUpdate(page, ids, callback);
                }
                break;
            }
            case "offline-config":
                offline.configPackUpdate(page);
                // Settling here, inside the call, makes the two prints below reflect the finished
                // config work.
                settle();
                print("checkLocalConfigUpdate: " + offline.checkLocalConfigUpdate());
                print("live configs: " + listing(new File(AppConfig.QII_LOCAL_GMU_PATH)));
                break;
            case "offline-fullpack":
                // Uses whatever URL the offline_url preference holds at this moment.
                offline.applyFullPack(SharedPreferencesManager.getStringPreferenceSaveValue("offline_url"));
                settle();
                print("checkOfflinePack: " + offline.checkOfflinePack() + ", unzip: " + offline.unzip());
                print("data: " + listing(new File(Constant.LightStreamDirectory + "/data")));
                break;
            case "offline-preview":
                // For example, "offline-preview abc 1.0.2" asks for
                // <gateway_url>/files/packs/abc/1.0.2.zip. It also passes 1.0.2 and abc as
                // separate arguments.
                offline.applyStreamPack4PreView(AppConfig.getConfig("gateway_url") + "/files/packs/" + w[1] + "/" + arg + ".zip",
                        arg, w[1], new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                print("preview handler: " + msg.what + " " + msg.getData());
                            }
                        }, "1", "{}");
                break;
            default:
                print("unknown call");
        }
    }

    /** The bridge builds its callbacks on its own thread while the main thread runs. */
    private WellebexJSBridgeCallback onBridgeThread(final String method) throws Exception {
        // The callback is constructed on a new thread while this thread keeps running main-looper
        // tasks. There is no timeout, so a construction that never ends hangs the run. task.get
        // returns the callback, or rethrows a construction failure wrapped in ExecutionException.
        FutureTask<WellebexJSBridgeCallback> task = new FutureTask<>(() -> new WellebexJSBridgeCallback(method, page.getWebView()));
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return task.get();
    }

    /** Runs the main looper until the app has been quiet for a second (at most half a minute). */
    private void settle() throws Exception {
        String before = null;
        // quiet counts consecutive unchanged rounds. Twenty rounds of 50 ms is about one second of
        // quiet, and the cap of 600 rounds is about thirty seconds.
        for (int quiet = 0, i = 0; quiet < 20 && i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // The snapshot joins the gateway's request count with the sorted file listing, for
            // example "3[a.zip]". A new request or any file change resets quiet.
            String now = gateway.requests().size() + listing(new File(Constant.LightStreamDirectory));
            // before starts as null, so the first round never counts as quiet.
            quiet = now.equals(before) ? quiet + 1 : 0;
            before = now;
        }
    }

    private void report(boolean offline) throws Exception {
        // The latest script the WebView evaluated is printed only when it differs from lastJs.
        String js = shadowOf(page.getWebView()).getLastEvaluatedJavascript();
        if (js != null && !js.equals(lastJs)) {
            print("page received: " + js);
            lastJs = js;
        }
        // Drains every activity started since the last report, so each one is printed once.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            // When an activity was started with a wrapped intent, the inner intent and its extras
            // are printed instead of the outer extras.
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            print("started: " + started + (inner != null ? " with " + inner + " " + inner.getExtras() : " " + started.getExtras()));
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            print("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
            // Clearing the clip stops the same text being printed again by the next report.
            clipboard.clearPrimaryClip();
        }
        // The two memory configs are joined with a space. A missing value shows as "null" in the
        // string.
        String message = HybridCore.getInstance().readMemoryConfig("gmu_push_action") + " "
                + HybridCore.getInstance().readMemoryConfig("gmu_push_message");
        if (!message.equals(lastMessage)) {
            print("cached push: " + message);
            lastMessage = message;
        }
        // Prints the files under stream together with the offline_version_map preference string.
        if (offline) {
            print("installed: " + listing(new File(Constant.LightStreamDirectory + "/stream")) + " versions "
                    + SharedPreferencesManager.getStringPreferenceSaveValue("offline_version_map"));
        }
    }

    /**
     * Walks the view tree depth-first and collects each TextView that has a click listener.
     * Buttons count, since they are TextViews. The list keeps layout order.
     */
    private static void entries(View view, List<TextView> entries) {
        if (view instanceof TextView && view.hasOnClickListeners()) {
            entries.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                entries(((ViewGroup) view).getChildAt(i), entries);
            }
        }
    }

    private static String listing(File folder) throws Exception {
        // A missing path or a plain file gives "[]", so callers can list folders that do not exist
        // yet.
        if (!folder.isDirectory()) {
            return "[]";
        }
        // Paths are made relative to the folder and sorted, for example "[a/b.js, index.html]".
        // This keeps snapshots in settle independent of walk order.
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            return files.filter(Files::isRegularFile).map(p -> folder.toPath().relativize(p).toString()).sorted()
                    .collect(Collectors.toList()).toString();
        }
    }

    private static void copy(Path from, Path to) throws Exception {
        // A source that is not a folder copies nothing. REPLACE_EXISTING overwrites targets of the
        // same name. Copying a subfolder this way creates only an empty folder, not its contents.
        if (Files.isDirectory(from)) {
            Files.createDirectories(to);
            try (Stream<Path> files = Files.list(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, to.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * The two-space indent sets results apart from the "> " echo of each call line.
     */
    private static void print(String text) {
        System.out.println("  " + text);
    }
}
