/*
 * Handles a click on a push notification and then finishes at once, with both the enter and exit
 * animations turned off. onResume reads the click payload as JSON, either from the intent's data
 * or from the "JMessageExtra" extra. It then either passes the payload to the push listeners in
 * MyReceiver.mCallBackList or stores it in HybridCore memory config. Last, it calls
 * startMainActivity with the "url" in n_extras. That method decides whether to open the page now,
 * only save it under "jumpto" in the private "gmu" preferences, or relaunch the app. It uses
 * isTopActivity and resumeCurrentActivity to bring a backgrounded app to the front.
 */
package com.wellebex.pushgmu;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.LogUtils;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows no content of its own: every path through onResume ends in finish(), including a JSON
 * parse failure.
 */
public class JpushNotifyActivity extends Activity {

    private String tag = "PUSH.Receiver";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A zero transition hides the hop through this activity; finish() does the same on exit.
        overridePendingTransition(0, 0);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so onResume keeps reading the intent that first created this
        // activity.
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String pushClickData = null;
        // Data takes precedence over extras, and its string form must itself be JSON text, or the
        // parse below throws.
        if (getIntent().getData() != null) {
            pushClickData = getIntent().getData().toString();
        } else if (getIntent().getExtras() != null) {
            // getString yields null when the key is absent, which sends control to the bare
            // finish() at the end.
            pushClickData = getIntent().getExtras().getString("JMessageExtra");
        }
        LogUtils.d(tag, "JPushClickData:" + pushClickData);
        if (pushClickData != null) {

            try {
                // A non-JSON payload throws JSONException; the finally block still closes the
                // activity.
                JSONObject clickData = new JSONObject(pushClickData);
                // Null when n_extras is missing or not an object; the payload is still stored or
                // dispatched, but no navigation happens.
                JSONObject extras = clickData.optJSONObject("n_extras");
                // MyReceiver.postCallback only calls the listener at index 0 when the main
                // activity is current. So with zero or one listener, the click is stored in memory
                // config for later reading rather than dispatched.
                if (MyReceiver.mCallBackList == null || MyReceiver.mCallBackList.size() <= 1) {
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("type", "open");
                    resultJson.put("title", clickData.optString("n_title"));
                    resultJson.put("alert", clickData.optString("n_content"));
                    resultJson.put("extras", extras);
                    HybridCore.getInstance().writeMemoryConfig("gmu_push_message", resultJson.toString());
                    HybridCore.getInstance().writeMemoryConfig("gmu_push_action", "cn.jpush.android.intent.NOTIFICATION_OPENED");
                } else {
                    // Title and content go under JPush's standard bundle keys, and each n_extras
                    // entry is flattened into its own string key.
                    Bundle options = new Bundle();
                    options.putString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", clickData.optString("n_title"));
                    options.putString("cn.jpush.android.ALERT", clickData.optString("n_content"));
                    if (extras != null) {
                        Iterator<String> keys = extras.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // String concatenation turns any value into text, for example the
                            // number 5 becomes "5" and a nested object becomes its JSON text.
                            options.putString(key, "" + extras.get(key));
                        }
                    }
                    // Starts at 1, so every listener except the first receives the click.
                    for (int i = 1, size = MyReceiver.mCallBackList.size(); i < size; i++) {
                        MyReceiver.mCallBackList.get(i).onAction("cn.jpush.android.intent.NOTIFICATION_OPENED", options);
                    }
                    // The listeners already have the click, so both stored keys are emptied.
                    HybridCore.getInstance().writeMemoryConfig("gmu_push_message", "");
                    HybridCore.getInstance().writeMemoryConfig("gmu_push_action", "");
                }
                if (extras != null) {
                    // rom_type decides in startMainActivity whether the startPage part of the URL
                    // gets URL-encoded.
                    startMainActivity(extras.optString("url"), clickData.optString("rom_type"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * 根据推送中的地址跳转到对应页面，必要时拉起app首页
     *
     * @param url 跳转到gmu页的地址
     */
    private void startMainActivity(String url, String romType) {

        try {
            if (!TextUtils.isEmpty(url) && url.contains("startPage=") &&
                    ("1".equals(romType) || "5".equals(romType))) {
                // 对startPage=之后的部分进行Encode
                String encodedPage = URLEncoder.encode(
                        url.substring(url.indexOf("startPage") + "startPage=".length()), "UTF-8");
                url = url.substring(0, url.indexOf("startPage=") + "startPage=".length()) + encodedPage;
            }
            Object currentPage = HybridCore.getInstance().getPageManager().getCurrentPage();
            // While an ad page fragment is showing, the target is only written under "jumpto" and
            // no navigation takes place.
            if (currentPage != null && currentPage.getClass().getSimpleName()
                    .contains("AdWebGmuFragment")) {
                // 当前界面是广告页时，只保存跳转地址
                SharedPreferences.Editor sharedEdit = getSharedPreferences("gmu", Activity
                        .MODE_PRIVATE).edit();
                sharedEdit.putString("jumpto", url);
                // apply() writes the preference asynchronously and does not report failure.
                sharedEdit.apply();
            } else {
                FragmentActivity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                if (!TextUtils.isEmpty(url)) {
                    // With no live activity, the app's launcher activity is restarted in a cleared
                    // task with the URL saved under "jumpto". The return skips the foreground
                    // check below.
                    if (activity == null) {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage
                                (getPackageName());
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                                .FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        SharedPreferences.Editor sharedEdit = getSharedPreferences("gmu", Activity
                                .MODE_PRIVATE).edit();
                        sharedEdit.putString("jumpto", url);
                        sharedEdit.apply();
                        startActivity(launchIntent);
                        return;
                    } else if (url.startsWith("http")) {
                        GmuManager.getInstance().openGmu(activity, url);
                    } else if (url.startsWith("www.")) {
                        LogUtils.e(tag, "[MyReceiver] \u7528\u6237\u8bbe\u7f6e\u4e86\u9519\u8bef\u7684\u534f\u8bae\u5934\uff1awww\uff0c\u7f51\u9875\u5fc5\u987b\u4ee5http\u6216https\u5f00\u5934\uff01");
                    } else if (url.startsWith("gmu")) {
                        if (isTopActivity(activity)) {
                            GmuManager.getInstance().openGmu(activity, url);
                        }
                    }
                }
                // Runs even for an empty URL or right after opening one: a backgrounded app is
                // brought to the front through its running task.
                if (!isTopActivity(activity)) {
                    resumeCurrentActivity(activity, url);
                }
            }
        } catch (Exception e) {
            // Any exception during routing falls back to the same relaunch as the no-activity
            // branch, saving the URL (already encoded if that step ran).
            Intent launchIntent =
                    getPackageManager().getLaunchIntentForPackage(getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                    .FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            SharedPreferences.Editor sharedEdit = getSharedPreferences("gmu", Activity
                    .MODE_PRIVATE).edit();
            sharedEdit.putString("jumpto", url);
            sharedEdit.apply();

            startActivity(launchIntent);

        }
    }

    private boolean isTopActivity(Activity activity) {
        // This activity keeps the process in front, so the container's flag tells a background app.
        if (activity == null || HybridCore.getInstance().isIsAppBackground()) {
            return false;
        }
        String packageName = activity.getPackageName();
        ActivityManager manager = (ActivityManager) activity.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // True only when a running process named exactly like the package has
        // IMPORTANCE_FOREGROUND.
        List<ActivityManager.RunningAppProcessInfo> tasksInfo = manager.getRunningAppProcesses();
        // An empty process list counts as not in front.
        if (tasksInfo.size() == 0) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appInfo : tasksInfo) {
            if (appInfo.importance == ActivityManager.RunningAppProcessInfo
                    .IMPORTANCE_FOREGROUND
                    && appInfo.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将当前Activity唤起至前台，并根据需求决定是否同时唤起MainActivity
     *
     * @param activity       当前Activity
     * @param jumpto         从推送通知传过来的需要跳转的URL地址
     */
    private void resumeCurrentActivity(Activity activity, String jumpto) {
        // 启动app的主activity
        ActivityManager am = (ActivityManager) activity.getSystemService(Context
                .ACTIVITY_SERVICE);
        // Stays empty when no task of this app is found and jumpto is empty, and then nothing is
        // launched.
        String className = "";
        // Looks at up to 30 tasks. Every task whose top activity belongs to this package is moved
        // to the front, and className ends as the top class of the last such task.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(30);
        String packageName = activity.getPackageName();

        for (int i = 0; i < list.size(); i++) {
            if (packageName.equals(list.get(i).topActivity.getPackageName())) {
                am.moveTaskToFront(list.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                className = list.get(i).topActivity.getClassName();
            }
        }
        // A non-empty jumpto replaces that class with the "main" template's class, so the main
        // activity is the one started.
        if (!TextUtils.isEmpty(jumpto)) {
            className = HybridCore.getInstance().getTemplateParser()
                    .getTemplate("main").getClassname();
        }
        if (!TextUtils.isEmpty(className)) {
            // Copies the current activity's own intent, so its extras and data travel with the
            // relaunch.
            Intent launchIntent = new Intent(activity.getIntent());
            Bundle extras = launchIntent.getExtras();
            if (extras != null) {
                // The flag is added only when the copied intent already carries extras; the key
                // spelling is kept as is because readers match it exactly.
                extras.putBoolean("isFromNotifacation", true);
                launchIntent.putExtras(extras);
            }
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            try {
                // If the class cannot be loaded, the stack trace is printed and the copied
                // intent's component is left unchanged.
                launchIntent.setComponent(new ComponentName(activity, Class.forName
                        (className)));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            // REORDER_TO_FRONT brings an existing instance of the class forward instead of
            // stacking a new one.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent
                    .FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

            SharedPreferences.Editor sharedEdit = activity.getSharedPreferences("gmu", Activity
                    .MODE_PRIVATE).edit();
            // Written before starting, even when jumpto is empty, which overwrites any earlier
            // value.
            sharedEdit.putString("jumpto", jumpto);
            sharedEdit.apply();
            activity.startActivity(launchIntent);
        }
    }
}
