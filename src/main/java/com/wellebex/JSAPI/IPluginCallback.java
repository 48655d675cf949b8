/*
 * Declares how a JS API replies to its calling page. Success forms carry a JSONObject or
 * JSONArray. Failure forms carry an error code and text, with or without data. Most forms also
 * have a variant taking hasNext. getBundleUrl is the one member that is not a reply.
 */
package com.wellebex.JSAPI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How a JS API answers the page that called it. hasNext keeps the page's callback for later answers.
 */
public interface IPluginCallback {
    void sendSuccessInfoJavascript(JSONObject data);

    void sendSuccessInfoJavascript(JSONArray data);

    void sendSuccessInfoJavascript(JSONObject data, boolean hasNext);

    void sendSuccessInfoJavascript(JSONArray data, boolean hasNext);

    void sendFailInfoJavascript(JSONObject data, String errorCode, String errorInfo);

    void sendFailInfoJavascript(JSONObject data, String errorCode, String errorInfo, boolean hasNext);

    void sendFailInfoJavascript(String data, String error_no, String error_info, String error_message);

    void sendFailInfoJavascript(String data, String error_no, String error_info, String error_message, boolean hasNext);

    void sendFailInfoJavascript(String errorCode, String errorInfo);

    void sendFailInfoJavascript(String errorCode, String errorInfo, boolean hasNext);

    String getBundleUrl();
}
