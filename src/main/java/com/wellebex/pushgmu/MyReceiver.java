/*
 * Receives JPush broadcasts (registration, custom message, notification received or opened, rich
 * push, connection) and routes each through postCallback. postCallback either calls the registered
 * HLPushReceiveCallBack listeners or stores a JSON form in HybridCore memory config under
 * "gmu_push_message" and "gmu_push_action". Notification clicks also reach openGmuPage, which
 * opens the "url" from the EXTRA JSON, stores it under "jumpto" in the "gmu" preferences, or
 * relaunches the app. The static mCallBackList is shared with JpushNotifyActivity, and both gate
 * the listener at index 0 on the main template's activity being current.
 */
package com.wellebex.pushgmu;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.HLPushReceiveCallBack;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.pushgmu.JSAPI.LightJSAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

    /**
     * Null until the first addCallBack call. Readers treat null as "no listeners", which takes a
     * separate branch in postCallback and onReceive.
     */
    public static ArrayList<HLPushReceiveCallBack> mCallBackList;
    private String tag = "PUSH.Receiver";

    public static void addCallBack(HLPushReceiveCallBack callBack) {
        if (mCallBackList == null) {
            mCallBackList = new ArrayList<>();
        }
        // Null and already-present listeners (by equals) are ignored, so registration order fixes
        // each listener's index, and index 0 gets special gating.
        if (callBack != null && !mCallBackList.contains(callBack)) {
            mCallBackList.add(callBack);
        }
    }

    private void postCallback(String action, Bundle bundle) {
        if (mCallBackList != null) {
            // With two or more listeners, every one is called, and for a click the first only when
            // the current activity's class is the main template's. Stored push data is then
            // emptied.
            if (mCallBackList.size() > 1) {
                for (int i = 0, N = mCallBackList.size(); i < N; i++) {
                    if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(action)) {
                        // 只有当前Activity为主Activity时，主Activity所对应的HLPushReceiveCallBack才能执行
                        if (i == 0) {
                            String mainClassName = HybridCore.getInstance().getTemplateParser().getTemplate("main")
                                    .getClassname();
                            Activity activity = HybridCore.getInstance().getPageManager()
                                    .getCurrentActivity();
                            if (activity != null && activity.getClass().getName().equals(mainClassName)) {
                                mCallBackList.get(i).onAction(action, bundle);
                            }
                        } else {
                            mCallBackList.get(i).onAction(action, bundle);
                        }
                    } else {
                        // Non-click actions, including registration, custom messages, received
                        // notifications and rich push, go to onResult, not onAction.
                        mCallBackList.get(i).onResult(action, bundle);
                    }
                }
                // 清空存储的UI监听内容
                HybridCore.getInstance().writeMemoryConfig("gmu_push_message", "");
                HybridCore.getInstance().writeMemoryConfig("gmu_push_action", "");
            } else {
                // With exactly one listener, it gets a click only while the main activity is
                // current. Every action is also stored so it can be read later.
                if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(action)) {
                    String mainClassName = HybridCore.getInstance().getTemplateParser().getTemplate("main")
                            .getClassname();
                    Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                    if (activity != null && activity.getClass().getName().equals(mainClassName)) {
                        mCallBackList.get(0).onAction(action, bundle);
                    }
                }

                // Labels the stored JSON "message" or "notification" for those two actions and
                // "open" for everything else, so a registration broadcast is stored as type
                // "open".
                if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(action)) {
                    HybridCore.getInstance().writeMemoryConfig("gmu_push_message",
                            LightJSAPI.bundleToJSON("message", bundle).toString());
                } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(action)) {
                    HybridCore.getInstance().writeMemoryConfig("gmu_push_message",
                            LightJSAPI.bundleToJSON("notification", bundle).toString());
                } else {
                    HybridCore.getInstance().writeMemoryConfig("gmu_push_message",
                            LightJSAPI.bundleToJSON("open", bundle).toString());
                }
                HybridCore.getInstance().writeMemoryConfig("gmu_push_action", action);
            }
        } else {
            // 没有注册任何UI监听时，存储本次推送数据
            if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(action)) {
                // With no listener list, a click opens its page right away on the current
                // activity; onReceive then skips its own openGmuPage call.
                FragmentActivity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                if (activity != null) {
                    openGmuPage(activity, bundle);
                }
            }

            if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(action)) {
                HybridCore.getInstance().writeMemoryConfig("gmu_push_message",
                        LightJSAPI.bundleToJSON("message", bundle).toString());
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(action)) {
                HybridCore.getInstance().writeMemoryConfig("gmu_push_message",
                        LightJSAPI.bundleToJSON("notification", bundle).toString());
            } else {
                HybridCore.getInstance().writeMemoryConfig("gmu_push_message",
                        LightJSAPI.bundleToJSON("open", bundle).toString());
            }
            HybridCore.getInstance().writeMemoryConfig("gmu_push_action", action);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();

        // Broadcasts without extras are dropped before any handling, including connection changes.
        if (bundle == null) {
            return;
        }
        LogUtils.d(tag, "[MyReceiver] onReceive - " + action + ", extras: " + printBundle(bundle));

        if ("cn.jpush.android.intent.REGISTRATION".equals(action)) {
            String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
            LogUtils.d(tag, "[MyReceiver] \u63a5\u6536Registration Id : " + regId);
            postCallback(action, bundle);
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(action)) {
            LogUtils.d(tag, "[MyReceiver] \u63a5\u6536\u5230\u63a8\u9001\u4e0b\u6765\u7684\u81ea\u5b9a\u4e49\u6d88\u606f: " + bundle.getString("cn.jpush.android.MESSAGE"));
            postCallback(action, bundle);
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(action)) {
            LogUtils.d(tag, "[MyReceiver] \u63a5\u6536\u5230\u63a8\u9001\u4e0b\u6765\u7684\u901a\u77e5");
            // getInt yields 0 when the key is absent.
            int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
            LogUtils.d(tag, "[MyReceiver] \u63a5\u6536\u5230\u63a8\u9001\u4e0b\u6765\u7684\u901a\u77e5\u7684ID: " + notificationId);
            postCallback(action, bundle);
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(action)) {
            LogUtils.d(tag, "[MyReceiver] \u7528\u6237\u70b9\u51fb\u6253\u5f00\u4e86\u901a\u77e5");
            postCallback(action, bundle);

            // With no listener, postCallback has already opened the page on the current activity.
            if (mCallBackList != null || HybridCore.getInstance().getPageManager().getCurrentActivity() == null) {
                // With listeners, a click is both dispatched and routed here. With no listeners
                // and no activity, this call is what relaunches the app.
                openGmuPage(context, bundle);
            }

        } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(action)) {
            LogUtils.d(tag, "[MyReceiver] \u7528\u6237\u6536\u5230\u5230RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
            postCallback(action, bundle);
        } else if ("cn.jpush.android.intent.CONNECTION".equals(action)) {
            // The connection state is only logged, and it is read from the intent, not from the
            // extras bundle.
            boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
            LogUtils.w(tag, "[MyReceiver]" + action + " connected state change to " + connected);
        } else {
            LogUtils.d(tag, "[MyReceiver] Unhandled intent - " + action);
        }
    }

    private void openGmuPage(Context context, Bundle bundle) {
        // Stays empty when EXTRA is missing or not JSON, in which case the catch only logs.
        String gmuUrl = "";
        JSONObject extras = null;
        try {
            extras = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
            // optString gives "" when "url" is absent, which skips navigation below.
            gmuUrl = extras.optString("url");
        } catch (JSONException | NullPointerException e) {
            LogUtils.d(tag, "\u63a8\u9001\u4e2d\u4e0d\u542bgmu\u534f\u8bae\uff01");
        }
        try {
            Object currentPage = HybridCore.getInstance().getPageManager().getCurrentPage();
            // While an ad page fragment is showing, the URL is only stored under "jumpto" and
            // nothing is opened.
            if (currentPage != null && currentPage.getClass().getSimpleName()
                    .contains("AdWebGmuFragment")) {
                // 当前界面是广告页时，只存储跳转地址
                SharedPreferences.Editor sharedEdit = context.getSharedPreferences("gmu", Activity
                        .MODE_PRIVATE).edit();
                sharedEdit.putString("jumpto", gmuUrl);
                sharedEdit.apply();
            } else {
                FragmentActivity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                // No live activity: relaunch the app with the URL saved, and skip the rest.
                if (activity == null) {
                    startMainActivity(context, gmuUrl);
                    return;
                }
                if (extras != null && !TextUtils.isEmpty(gmuUrl)) {
                    if (activity == null) {
                        startMainActivity(context, gmuUrl);
                        return;
                    }
                    if (gmuUrl.startsWith("http")) {
                        GmuManager.getInstance().openGmu(activity, gmuUrl);
                    } else if (gmuUrl.startsWith("www.")) {
                        LogUtils.e(tag, "[MyReceiver] \u7528\u6237\u8bbe\u7f6e\u4e86\u9519\u8bef\u7684\u534f\u8bae\u5934\uff1awww\uff0c\u7f51\u9875\u5fc5\u987b\u4ee5http\u6216https\u5f00\u5934\uff01");
                    } else if (gmuUrl.startsWith("gmu")) {
                        String mainClassName = HybridCore.getInstance().getTemplateParser().getTemplate("main")
                                .getClassname();
                        if (!(activity.getClass().getName()
                                .equals(mainClassName)) && !HybridCore.getInstance().isIsAppBackground()) {
                            GmuManager.getInstance().openGmu(activity, gmuUrl);
                        }
                    }
                }
                // A backgrounded app is brought forward whether or not a URL was found, passing
                // the URL along for "jumpto".
                if (HybridCore.getInstance().isIsAppBackground()) {
                    resumeCurrentActivity(activity, gmuUrl);
                }
            }
        } catch (NullPointerException e) {
            // Any NullPointerException while routing falls back to relaunching the app with the
            // URL saved.
            startMainActivity(context, gmuUrl);
        }
    }

    //打印所有的 intent extra 数据
    private String printBundle(Bundle bundle) {
        // Builds one "\nkey:..., value:..." line per extra for the debug log in onReceive.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            // Non-string extras are read with their typed getters, since getString returns null
            // for them.
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                if (bundle.getString("cn.jpush.android.EXTRA").isEmpty()) {
                    LogUtils.i(tag, "This message has no Extra data");
                    continue;
                }
                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    LogUtils.e(tag, "Get message extra JSON error!");
                }
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    /**
     * 保存跳转地址并拉起app的启动Activity
     *
     * @param context 上下文
     * @param url     需要跳转的地址
     */
    private void startMainActivity(Context context, String url) {
        // NEW_TASK is required because the context here may not be an activity. Together with
        // CLEAR_TASK it starts the launcher activity in a fresh task.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        SharedPreferences.Editor sharedEdit = context.getSharedPreferences("gmu", Activity
                .MODE_PRIVATE).edit();
        // Saved even when empty, overwriting any earlier "jumpto" value.
        sharedEdit.putString("jumpto", url);
        sharedEdit.apply();
        // 拉起主Activity
        context.startActivity(launchIntent);
    }


    /**
     * 将当前Activity唤起至前台，并根据需求决定是否同时唤起MainActivity
     *
     * @param activity       当前Activity
     * @param jumpto         从推送通知传过来的需要跳转的URL地址
     */
    private void resumeCurrentActivity(Activity activity, String jumpto) {
        // 启动app的主activity
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Remains empty, so nothing is started, when no task of this app is found and jumpto is
        // empty.
        String className = "";
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(30);
        String packageName = activity.getPackageName();

        // Moves each task topped by this package to the front; className keeps the top class of
        // the last match.
        for (int i = 0; i < list.size(); i++) {
            if (packageName.equals(list.get(i).topActivity.getPackageName())) {
                am.moveTaskToFront(list.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                className = list.get(i).topActivity.getClassName();
            }
        }
        // A non-empty jumpto switches the target to the main template's activity class.
        if (!TextUtils.isEmpty(jumpto)) {
            className = HybridCore.getInstance().getTemplateParser().getTemplate("main").getClassname();

        }
        if (!TextUtils.isEmpty(className)) {

            Intent launchIntent = new Intent(activity.getIntent());

            Bundle extras = launchIntent.getExtras();
            if (extras != null) {
                // Added only when the copied intent already has extras.
                extras.putBoolean("isFromNotifacation", true);
                launchIntent.putExtras(extras);
            }
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            try {

                // If the class cannot be loaded, the trace is printed and the copied component
                // stays.
                launchIntent.setComponent(new ComponentName(activity, Class.forName(className)));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            SharedPreferences.Editor sharedEdit = activity.getSharedPreferences("gmu", Activity
                    .MODE_PRIVATE).edit();
            // Stored before startActivity, even when empty.
            sharedEdit.putString("jumpto", jumpto);
            sharedEdit.apply();

            activity.startActivity(launchIntent);
        }
    }
}
