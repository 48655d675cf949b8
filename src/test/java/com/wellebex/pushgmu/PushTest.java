/*
 * Drives the push module end to end. JS API calls go through LightJSAPI with a real bridge
 * callback and are read back from the page, and pushes arrive as package broadcasts. Each test
 * starts from cleared push memory configs, no current page, the app in the foreground and "main"
 * mapped to HybridPageActivity. Pushes that no listener takes are cached in the gmu_push_message
 * and gmu_push_action memory configs. Opening one, as the asserts expect, stays in the current
 * page, opens a web address, or starts or resumes the main page with the target stored as jumpto.
 */
package com.wellebex.pushgmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.wellebex.LightTestBase;
import com.wellebex.gmubase.Interface.HLPushReceiveCallBack;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.HybridPageActivity;
import com.wellebex.plugin.HSJSCallbackManager;
import com.wellebex.plugin.WellebexJSBridgeCallback;
import com.wellebex.pushgmu.JSAPI.LightJSAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends LightTestBase {
    private Application app;
    private HybridPageActivity page;
    /**
     * One API object serves every call; the callback it answers through is set statically before
     * each call.
     */
    private final LightJSAPI jsApi = new LightJSAPI();

    @Before
    public void startPush() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Resets the static MyReceiver.mCallBackList, which would otherwise carry over between
        // tests in the same process.
        MyReceiver.mCallBackList = null;
        // Maps the "main" template to HybridPageActivity, which the tests then expect as the
        // started main page.
        HybridCore.getInstance().getTemplateParser().addTemplate("main", HybridPageActivity.class.getName());
        HybridCore.getInstance().getPageManager().setCurrentPage(null, null);
        HybridCore.getInstance().setIsAppBackground(false);
        HybridCore.getInstance().writeMemoryConfig("gmu_push_message", "");
        HybridCore.getInstance().writeMemoryConfig("gmu_push_action", "");
        // Idling after init lets anything the push service start posted to the main thread run
        // before the test begins.
        HLJPUSHManager.getInstance().initPushService(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JS API call from the page, as the bridge makes it: a callback registered for the page and the method. */
    private JSONObject call(String method, JSONObject args) throws Exception {
        // The page opens on first use and is reused, so later pushes in a test reach the same web
        // view.
        if (page == null) {
            page = openPage("https://app.example/index.html");
        }
        // A nanoTime suffix keeps each call's callback id distinct.
        WellebexJSBridgeCallback callback = bridge(method + "-" + System.nanoTime(), page.getWebView());
        // Registering under the page id and method name lets the module find this callback later,
        // which is how addEventListener receives live pushes.
        HSJSCallbackManager.getInstance().putJSCallback(page.getPageId(), method, callback);
        LightJSAPI.setPluginCallback(callback);
        // Reflection calls the public method named like the JS API, with the args object as its
        // only parameter.
        LightJSAPI.class.getMethod(method, JSONObject.class).invoke(jsApi, args);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns only the result object and drops the id and hasNext.
        return (JSONObject) lastCallback(page.getWebView())[1];
    }

    private static String code(JSONObject result) throws Exception {
        return result.getJSONObject("info").getString("error_code");
    }

    private void receive(String action, Bundle extras) {
        // setPackage limits the broadcast to the app's own receivers, and idling delivers it
        // before this method returns.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the extras the receiver reads: title, alert text and the raw extra JSON, under
     * JPush's key names.
     */
    private static Bundle push(String title, String alert, String extra) {
        Bundle bundle = new Bundle();
        bundle.putString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", title);
        bundle.putString("cn.jpush.android.ALERT", alert);
        bundle.putString("cn.jpush.android.EXTRA", extra);
        return bundle;
    }

    @Test
    public void pushServiceStopsAndStarts() {
        HLJPUSHManager manager = HLJPUSHManager.getInstance();
        assertFalse(manager.isStop());
        manager.stopPushService();
        assertTrue(manager.isStop());
        manager.startPushService();
        assertFalse(manager.isStop());
        // The service must also be creatable on its own.
        assertNotNull(Robolectric.buildService(PushService.class).create().get());
    }

    @Test
    public void registrationIdReachesThePage() throws Exception {
        JSONObject result = call("getRegistrationID", new JSONObject());
        assertEquals("0", code(result));
        assertEquals(JPushInterface.getRegistrationID(app), result.getJSONObject("data").getString("registrationID"));
        // The registration id is also checked to be non-empty, so an empty match cannot pass.
        assertFalse(JPushInterface.getRegistrationID(app).isEmpty());
    }

    @Test
    public void aliasIsSetAndDeleted() throws Exception {
        assertEquals("0", code(call("setAlias", new JSONObject().put("alias", "user_1"))));
        // An empty alias is accepted as a delete and also answers code 0.
        assertEquals("0", code(call("setAlias", new JSONObject().put("alias", ""))));
    }

    @Test
    public void tagsAreAddedReadAndDeleted() throws Exception {
        // The empty tag is dropped, so reading back gives only a and b.
        assertEquals("0", code(call("addTags", new JSONObject().put("tags", new JSONArray().put("a").put("b").put("")))));
        assertEquals(set("a", "b"), tags(call("getTags", new JSONObject())));

        assertEquals("0", code(call("deleteTags", new JSONObject().put("tags", new JSONArray().put("a")))));
        assertEquals(set("b"), tags(call("getTags", new JSONObject())));

        // An empty tag array on delete clears all tags, whereas addTags rejects an empty array
        // with 10002 below.
        assertEquals("0", code(call("deleteTags", new JSONObject().put("tags", new JSONArray()))));
        assertEquals(set(), tags(call("getTags", new JSONObject())));
    }

    @Test
    public void badCallsGetTheirErrorCodes() throws Exception {
        // Missing keys answer 10001. Present but unusable values, such as a blank alias or an
        // empty tag array, answer 10002.
        assertEquals("10001", code(call("setAlias", new JSONObject())));
        assertEquals("10002", code(call("setAlias", new JSONObject().put("alias", " "))));
        assertEquals("10001", code(call("addTags", new JSONObject())));
        assertEquals("10002", code(call("addTags", new JSONObject().put("tags", new JSONArray()))));
        assertEquals("10001", code(call("deleteTags", new JSONObject())));

        // An alias the push SDK rejects answers 10004, with the SDK's error number 6002 in the
        // extinfo.
        JSONObject sdkError = call("setAlias", new JSONObject().put("alias", "no spaces allowed"));
        assertEquals("10004", code(sdkError));
        assertTrue(sdkError.toString(), sdkError.getJSONObject("info").getString("error_extinfo").contains("6002"));

        JSONArray tooMany = new JSONArray();
        // The loop runs MAX_TAGS + 1 times, one tag over the limit, which answers 10004 with
        // "exceed limit" in the extinfo.
        for (int i = 0; i <= JPushInterface.MAX_TAGS; i++) {
            tooMany.put("t" + i);
        }
        JSONObject limit = call("addTags", new JSONObject().put("tags", tooMany));
        assertEquals("10004", code(limit));
        assertTrue(limit.getJSONObject("info").getString("error_extinfo").contains("exceed limit"));

        // A tag answer with no tags, as for a failure or a clean, still reaches the manager.
        new MyJPushMessageReceiver().onTagOperatorResult(app, new JPushMessage(0, 6001, null, null));

        // commit writes before returning, so the next call already sees the cleared file and
        // getRegistrationID answers 10003.
        app.getSharedPreferences("jpush_stand_in", 0).edit().clear().commit();
        assertEquals("10003", code(call("getRegistrationID", new JSONObject())));
    }

    @Test
    public void receivedPushIsCachedUntilAListenerComes() throws Exception {
        // With no listener registered, the message is cached as JSON with type "message", its
        // alert, and the broadcast's extras under "extras"; the action is cached too.
        receive("cn.jpush.android.intent.MESSAGE_RECEIVED", push("T", "hello", "{\"k\":\"v\"}"));
        JSONObject cached = new JSONObject(HybridCore.getInstance().readMemoryConfig("gmu_push_message"));
        assertEquals("message", cached.getString("type"));
        assertEquals("hello", cached.getString("alert"));
        assertEquals("{\"k\":\"v\"}", cached.getJSONObject("extras").getString("cn.jpush.android.EXTRA"));
        assertEquals("cn.jpush.android.intent.MESSAGE_RECEIVED", HybridCore.getInstance().readMemoryConfig("gmu_push_action"));

        // A connection broadcast is not a push, so it leaves the cached action unchanged.
        receive("cn.jpush.android.intent.CONNECTION", push("", "", ""));
        assertEquals("cn.jpush.android.intent.MESSAGE_RECEIVED", HybridCore.getInstance().readMemoryConfig("gmu_push_action"));
    }

    @Test
    public void eventListenerGetsTheCachedMessageOnceThenLiveOnes() throws Exception {
        final List<String> container = new ArrayList<>();
        // This container-level callback records each action it hears, to compare with what the
        // page receives.
        HLJPUSHManager.getInstance().setReceivePushCallBack(new HLPushReceiveCallBack() {
            @Override
            public void onResult(String action, Bundle bundle) {
                container.add(action);
            }

            @Override
            public void onAction(String action, Bundle bundle) {
                container.add(action);
            }
        });
        receive("cn.jpush.android.intent.MESSAGE_RECEIVED", push("T", "cached", ""));

        // The first listener receives the cached message as data. The cache is then used up, so a
        // second registration gets none.
        JSONObject first = call("addEventListener", new JSONObject());
        assertEquals("cached", first.getJSONObject("data").getString("alert"));
        assertFalse(call("addEventListener", new JSONObject()).has("data"));

        // Once a listener is registered, live messages and opens go straight to the page, and an
        // open carries type "open".
        receive("cn.jpush.android.intent.MESSAGE_RECEIVED", push("T", "live", ""));
        assertEquals("live", ((JSONObject) lastCallback(page.getWebView())[1]).getJSONObject("data").getString("alert"));
        receive("cn.jpush.android.intent.NOTIFICATION_OPENED", push("T", "opened", "{}"));
        JSONObject opened = (JSONObject) lastCallback(page.getWebView())[1];
        assertEquals("open", opened.getJSONObject("data").getString("type"));
        assertEquals("opened", opened.getJSONObject("data").getString("alert"));
        // The container's own listener hears the live message, and the open as its main page is on top.
        assertEquals("[cn.jpush.android.intent.MESSAGE_RECEIVED, cn.jpush.android.intent.NOTIFICATION_OPENED]",
                container.toString());
    }

    @Test
    public void openedNotificationOpensTheGmuOrStartsTheApp() throws Exception {
        ComponentName main = new ComponentName(app, HybridPageActivity.class);
        // With no current page, an open starts the main page and stores the url as jumpto. Without
        // the extra, it still starts the main page.
        receive("cn.jpush.android.intent.NOTIFICATION_OPENED", push("T", "A", "{\"url\":\"gmu://cold\"}"));
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals("gmu://cold", app.getSharedPreferences("gmu", 0).getString("jumpto", null));
        Bundle noExtra = push("T", "A", "");
        // Removing the key, rather than leaving it empty, tests a push with no extra at all.
        noExtra.remove("cn.jpush.android.EXTRA");
        receive("cn.jpush.android.intent.NOTIFICATION_OPENED", noExtra);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());

        // On the main page a gmu address is the page's own; a web address opens.
        HybridPageActivity current = openPage("https://app.example/list.html");
        receive("cn.jpush.android.intent.NOTIFICATION_OPENED", push("T", "A", "{\"url\":\"gmu://news\"}"));
        assertNull(shadowOf(current).getNextStartedActivity());
        receive("cn.jpush.android.intent.NOTIFICATION_OPENED", push("T", "A", "{\"url\":\"https://app.example/n\"}"));
        assertEquals(Uri.parse("https://app.example/n"), shadowOf(current).getNextStartedActivity().getData());
        // Nothing further is queued, so the web address started exactly one activity.
        assertNull(shadowOf(current).getNextStartedActivity());

        // In the background, an open resumes the main page and stores the target as jumpto, and
        // the current page's intent gets no action.
        HybridCore.getInstance().setIsAppBackground(true);
        receive("cn.jpush.android.intent.NOTIFICATION_OPENED", push("T", "A", "{\"url\":\"gmu://back\"}"));
        assertResumed(shadowOf(app).getNextStartedActivity(), "gmu://back");
        assertNull(current.getIntent().getAction());
    }

    /** The app in the background is brought back to its main page, which then opens what jumpto holds. */
    private void assertResumed(Intent started, String jumpto) {
        assertEquals(new ComponentName(app, HybridPageActivity.class), started.getComponent());
        // The flag is tested with a mask, so other flags on the intent do not matter.
        assertTrue(started.toString(), (started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertEquals(jumpto, app.getSharedPreferences("gmu", 0).getString("jumpto", null));
    }

    @Test
    public void notificationClickIsCachedAndOpensTheApp() throws Exception {
        ComponentName main = new ComponentName(app, HybridPageActivity.class);
        String click = "{\"n_title\":\"T\",\"n_content\":\"C\",\"n_extras\":{\"url\":\"gmu://news\"}}";

        // The activity reads the click JSON from the JMessageExtra extra and caches it as an open,
        // with n_content as alert and n_extras as extras. It then starts the main page with jumpto
        // set and finishes itself.
        JpushNotifyActivity activity = Robolectric.buildActivity(JpushNotifyActivity.class,
                new Intent(app, JpushNotifyActivity.class).putExtra("JMessageExtra", click)).setup().get();
        assertTrue(activity.isFinishing());
        JSONObject cached = new JSONObject(HybridCore.getInstance().readMemoryConfig("gmu_push_message"));
        assertEquals("open", cached.getString("type"));
        assertEquals("C", cached.getString("alert"));
        assertEquals("gmu://news", cached.getJSONObject("extras").getString("url"));
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals("gmu://news", activity.getSharedPreferences("gmu", 0).getString("jumpto", null));

        HybridCore.getInstance().writeMemoryConfig("gmu_push_message", "");
        // The same JSON passed as the intent data instead of the extra is read as well.
        Robolectric.buildActivity(JpushNotifyActivity.class,
                new Intent(app, JpushNotifyActivity.class).setData(Uri.parse(click))).setup();
        assertEquals("C", new JSONObject(HybridCore.getInstance().readMemoryConfig("gmu_push_message")).getString("alert"));

        // In the background with a page open, the click resumes the main page, as seen from the
        // current activity.
        HybridPageActivity current = openPage("https://app.example/list.html");
        HybridCore.getInstance().setIsAppBackground(true);
        Robolectric.buildActivity(JpushNotifyActivity.class,
                new Intent(app, JpushNotifyActivity.class).putExtra("JMessageExtra", click)).setup();
        assertResumed(shadowOf(current).getNextStartedActivity(), "gmu://news");
    }

    /**
     * Collects the values into a HashSet, so tag comparisons ignore order and repeats.
     */
    private static Set<String> set(String... values) {
        Set<String> set = new HashSet<>();
        for (String value : values) {
            set.add(value);
        }
        return set;
    }

    /**
     * Reads data.tags into a set, for comparison with set(...) that ignores order.
     */
    private static Set<String> tags(JSONObject result) throws Exception {
        JSONArray array = result.getJSONObject("data").getJSONArray("tags");
        Set<String> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            set.add(array.getString(i));
        }
        return set;
    }
}
