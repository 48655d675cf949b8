/*
 * Bridges JavaScript calls from a hybrid page to the push manager HLJPUSHManager. The instance
 * methods take a JSONObject of arguments, call the manager asynchronously, and report through the
 * static IPluginCallback as a success or as a failure with a string code: 10001 for a missing
 * parameter, 10002 for a bad format, 10003 for no data, 10004 for an internal error.
 * setPluginCallback must be called first; while the callback is null, every report is silently
 * dropped. addEventListener installs one shared receive callback that turns incoming pushes into
 * JSON with bundleToJSON, and it also delivers a single push cached in HybridCore's memory config.
 */
package com.wellebex.pushgmu.JSAPI;

import android.os.Bundle;
import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.Interface.HLPushReceiveCallBack;
import com.wellebex.gmubase.Interface.HLPushRegisterCallBack;
import com.wellebex.gmubase.Interface.ITagAliasResultListener;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.plugin.HSJSCallbackManager;
import com.wellebex.plugin.WellebexJSBridgeCallback;
import com.wellebex.pushgmu.HLJPUSHManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI {
    /**
     * Static, so it is shared by every instance. It is read when each asynchronous listener fires,
     * not when the request is made, so results go to whichever callback is set at that later
     * moment.
     */
    private static IPluginCallback mPluginCallback;
    /**
     * Created lazily, only once, by addEventListener and then reused on every later call.
     */
    private static HLPushReceiveCallBack mPushCallBack;

    /**
     * Replaces the shared reply target for all instances; any call made before this, or while it
     * is null, gets no reply.
     */
    public static void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    /**
     * 设置别名
     */
    public void setAlias(JSONObject obj) {
        // getString throws JSONException when "alias" is absent, which the catch below reports as
        // 10001.
        try {
            String alias = obj.getString("alias");
            // An empty alias is treated as a request to remove the alias, so deleteAlias is called
            // instead of setAlias.
            if (TextUtils.isEmpty(alias)) {
                HLJPUSHManager.getInstance().deleteAlias("", new ITagAliasResultListener() {
                    @Override
                    public void result(int errorCode, String errorMsg, Set<String> tags) {
                        if (errorCode == 0) {
                            try {
                                if (mPluginCallback != null) {
                                    mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (mPluginCallback != null) {
                                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                                }
                            }
                        } else {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:错误码:" + errorCode + ",错误信息:" + errorMsg);
                            }
                        }
                    }
                });
                return;
            } else {
                // Only a string of exactly one space is rejected here; two or more spaces pass
                // through to setAlias.
                if (" ".equals(alias)) {
                    //不能设置空格
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[alias]不能为空格，Android极光推送SDK不支持!");
                    }
                    return;
                }
            }
            // The result arrives later on the listener, so this method returns before JavaScript
            // receives any answer; the error codes come from the manager as passed in.
            HLJPUSHManager.getInstance().setAlias(alias, new ITagAliasResultListener() {
                @Override
                public void result(int errorCode, String errorMsg, Set<String> tags) {
                    if (errorCode == 0) {
                        try {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                            }
                        }
                    } else {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:error code=" + errorCode + ",error message=" + errorMsg);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[alias]");
            }
            e.printStackTrace();
        }
    }

    /**
     * 获取注册唯一ID
     */
    public void getRegistrationID(JSONObject obj) {
        // The obj argument is not read. A null or empty ID is reported as 10003; otherwise the
        // reply is {"registrationID": id}.
        HLJPUSHManager.getInstance().registerPush(new HLPushRegisterCallBack() {

            @Override
            public void onResult(String regID) {
                if (TextUtils.isEmpty(regID)) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10003", "没有找到符合条件的数据:registrationID不存在");
                    }
                } else {
                    try {
                        JSONObject registrationIDObj = new JSONObject();
                        registrationIDObj.put("registrationID", regID);
                        if (mPluginCallback != null) {
                            mPluginCallback.sendSuccessInfoJavascript(registrationIDObj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取标签
     */
    public void getTags(JSONObject obj) {
        // The obj argument is not read; on success the reply is {"tags": [...]}, in the iteration
        // order of the returned set.
        HLJPUSHManager.getInstance().getAllTags(new ITagAliasResultListener() {
            @Override
            public void result(int errorCode, String errorMsg, Set<String> tags) {
                if (errorCode == 0) {
                    // On a success code with a null set, neither success nor failure is sent, so
                    // the JavaScript side gets no answer.
                    if (tags == null) {
                        return;
                    } else {
                        JSONObject tagsObj = new JSONObject();
                        JSONArray tagsArr = new JSONArray();
                        // JSONArray.put of a String cannot fail, so the JSONException handled
                        // below can only come from tagsObj.put.
                        for (String tag : tags) {
                            tagsArr.put(tag);
                        }
                        try {
                            tagsObj.put("tags", tagsArr);
                            if (mPluginCallback != null) {
                                mPluginCallback.sendSuccessInfoJavascript(tagsObj);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                            }
                        }
                    }
                } else {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:error code=" + errorCode + ",error message=" + errorMsg);
                    }
                }
            }
        });
    }

    /**
     * 添加标签
     */
    public void addTags(JSONObject obj) {
        // A missing "tags" key is reported as 10001; a key whose value is not an array makes
        // getJSONArray throw, which is reported as 10002 below.
        if (obj == null || !obj.has("tags")) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[tags]");
            }
            return;
        }
        try {
            // getJSONArray throws when the value is not an array (e.g. {"tags":"a"}), which the
            // catch at the end reports as 10002.
            JSONArray tagArr = obj.getJSONArray("tags");
            // A HashSet drops duplicates: ["a", "", "a", "b"] becomes {"a", "b"}, with the empty
            // entry skipped below.
            Set<String> tags = new HashSet<String>();
            int len = tagArr.length();
            // The length is checked before empty entries are filtered, so ["", ""] passes this
            // check and an empty set is sent to addTags.
            if (len <= 0) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[tags]参数不能为空");
                }
                return;
            }
            for (int i = 0; i < len; i++) {
                String theTag = tagArr.optString(i);
                if (TextUtils.isEmpty(theTag)) {
                    continue;
                }
                tags.add(theTag);
            }
            // The manager's result code decides the reply; only code 0 counts as success.
            HLJPUSHManager.getInstance().addTags(tags, new ITagAliasResultListener() {
                @Override
                public void result(int errorCode, String errorMsg, Set<String> tags) {
                    try {
                        if (errorCode == 0) {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                            }
                        } else {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:error code=" + errorCode + ",error message=" + errorMsg);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[tags]格式不正确");
            }
        }
    }

    /**
     * 删除标签
     */
    public void deleteTags(JSONObject obj) {
        // Same presence check as addTags, though this error message names the parameter [tag].
        if (obj == null || !obj.has("tags")) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[tag]");
            }
            return;
        }
        Set<String> tags = null;
        // optJSONArray returns null instead of throwing when the value is not an array, so a
        // malformed value is not rejected.
        JSONArray tagArr = obj.optJSONArray("tags");
        if (tagArr != null) {
            tags = new HashSet<String>();
            int len = tagArr.length();
            for (int i = 0; i < len; i++) {
                String theTag = tagArr.optString(i);
                if (TextUtils.isEmpty(theTag)) {
                    continue;
                }
                tags.add(theTag);
            }
        }

        // An empty or unusable list clears every tag instead of deleting some. For example,
        // {"tags":[]}, {"tags":"x"} and {"tags":[""]} all reach cleanTags.
        if (tags == null || tags.size() == 0) {
            HLJPUSHManager.getInstance().cleanTags(new ITagAliasResultListener() {
                @Override
                public void result(int errorCode, String errorMsg, Set<String> tags) {
                    try {
                        if (errorCode == 0) {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                            }
                        } else {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:error code=" + errorCode + ",error message=" + errorMsg);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                        }
                    }
                }
            });
        } else {
            // Only the non-empty, de-duplicated entries are deleted here.
            HLJPUSHManager.getInstance().deleteTags(tags, new ITagAliasResultListener() {
                @Override
                public void result(int errorCode, String errorMsg, Set<String> tags) {
                    try {
                        if (errorCode == 0) {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                            }
                        } else {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:error code=" + errorCode + ",error message=" + errorMsg);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * 添加点击消息或接收消息事件监听，并投递已缓存的推送消息
     */
    public void addEventListener(JSONObject obj) {
        // Reads the push cached in memory config (a JSON string and its action) before registering
        // the listener, so it can be replayed below.
        String push_message = HybridCore.getInstance().readMemoryConfig("gmu_push_message");
        String push_action = HybridCore.getInstance().readMemoryConfig("gmu_push_action");

        // Built once and shared through the static field, so repeated calls do not create extra
        // listeners.
        if (mPushCallBack == null) {
            mPushCallBack = new HLPushReceiveCallBack() {
                @Override
                public void onResult(String action, Bundle bundle) {
                    // Looks up the JavaScript callback that the current page registered under its
                    // page ID and the name "addEventListener"; it is resolved on each push, so it
                    // follows page changes.
                    IHybridPage currentPage = (IHybridPage) HybridCore.getInstance().getPageManager().getCurrentPage();

                    WellebexJSBridgeCallback addMessageCallback = HSJSCallbackManager.getInstance().getJSCallback(currentPage.getPageId(), "addEventListener");
                    // Custom messages go to the page's registered callback, while received
                    // notifications go to the plugin callback. Any other action is ignored here.
                    if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(action)) {
                        if (addMessageCallback != null) {
                            JSONObject js = bundleToJSON("message", bundle);
                            addMessageCallback.sendSuccessInfoJavascript(js, true);
                        }
                    } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(action)) {
                        if (mPluginCallback != null) {
                            JSONObject js = bundleToJSON("notification", bundle);
                            mPluginCallback.sendSuccessInfoJavascript(js, true);
                        }
                    }
                }

                @Override
                public void onAction(String action, Bundle bundle) {
                    if (mPluginCallback != null) {
                        JSONObject jsonObject = bundleToJSON("open", bundle);
                        mPluginCallback.sendSuccessInfoJavascript(jsonObject, true);
                    }
                }
            };
        }
        // Registered again on every call, always with the same shared object.
        HLJPUSHManager.getInstance().setReceivePushCallBack(mPushCallBack);

        // If either cached value is empty, there is nothing to replay, and a success with a null
        // payload is sent.
        if (TextUtils.isEmpty(push_message) || TextUtils.isEmpty(push_action)) {
            if (mPluginCallback != null)
                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null, true);
            return;
        } else {
            try {
                // The cached message must be a JSON object string; a parse failure falls to the
                // catch and is reported as 10004 through the two-argument overload.
                JSONObject js = new JSONObject(push_message);
                // The routing mirrors the live listener: opened and received notifications go to
                // the plugin callback, and messages go to the page callback. An unrecognized
                // action gets a null-payload success.
                if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(push_action)) {
                    if (mPluginCallback != null)
                        mPluginCallback.sendSuccessInfoJavascript(js, true);
                } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(push_action)) {
                    IHybridPage currentPage = (IHybridPage) HybridCore.getInstance().getPageManager().getCurrentPage();
                    WellebexJSBridgeCallback addMessageCallback = HSJSCallbackManager.getInstance().getJSCallback(currentPage.getPageId(), "addEventListener");
                    if (addMessageCallback != null)
                        addMessageCallback.sendSuccessInfoJavascript(js, true);
                } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(push_action)) {
                    if (mPluginCallback != null)
                        mPluginCallback.sendSuccessInfoJavascript(js, true);
                } else {
                    if (mPluginCallback != null)
                        mPluginCallback.sendSuccessInfoJavascript((JSONObject) null, true);
                }
            } catch (Exception excep) {
                if (mPluginCallback != null)
                    mPluginCallback.sendFailInfoJavascript("10004", "API内部错误:" + excep.getMessage());
            } finally {
                // Runs whether delivery succeeded or failed, clearing the cached message so that
                // it is delivered only once.
                HybridCore.getInstance().writeMemoryConfig("gmu_push_message", "");
                // Both keys are cleared together so the empty check above skips the replay on the
                // next call.
                HybridCore.getInstance().writeMemoryConfig("gmu_push_action", "");
            }
        }
    }

    /**
     * Builds {"type": type, "title": ..., "alert": ..., "extras": {...}}, where title and alert
     * are present only if the bundle has those keys. It returns null when the bundle is null or
     * the type is empty.
     */
    public static JSONObject bundleToJSON(String type, Bundle bundle) {
        if (bundle == null || TextUtils.isEmpty(type))
            return null;
        JSONObject js = new JSONObject();
        JSONObject extras = new JSONObject();
        try {
            js.put("type", type);
            // The extras object is attached before it is filled; since the parent holds a
            // reference to it, the entries added in the loop appear in the result.
            js.put("extras", extras);
            Set<String> set = bundle.keySet();
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                String k = it.next();
                if ("cn.jpush.android.NOTIFICATION_CONTENT_TITLE".equals(k)) {
                    js.put("title", bundle.getString(k));
                } else if ("cn.jpush.android.ALERT".equals(k)) {
                    js.put("alert", bundle.getString(k));
                } else if ("cn.jpush.android.NOTIFICATION_ID".equals(k)) {
                    // The notification ID is read as an int rather than a string, so it appears in
                    // extras as a number.
                    extras.put(k, bundle.getInt(k));
                } else if ("cn.jpush.android.ALERT_TYPE".equals(k)) {
                    // The alert type can arrive as either an Integer or a String, and its original
                    // type is kept in extras.
                    if (bundle.get(k) instanceof Integer) {
                        extras.put(k, bundle.getInt(k));
                    } else {
                        extras.put(k, bundle.getString(k));
                    }
                } else {
                    // Every other key is read with getString, so a value that is not a String
                    // yields null, and org.json's put with a null value leaves that key out of
                    // extras.
                    extras.put(k, bundle.getString(k));
                }
            }
        } catch (Exception exce) {
            // On an exception, the object filled up to that point is still returned, not null.
            exce.printStackTrace();
        }
        return js;
    }

}
