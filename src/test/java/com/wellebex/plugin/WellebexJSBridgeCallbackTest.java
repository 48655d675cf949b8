/*
 * Checks what WellebexJSBridgeCallback sends to a real page, reading it back through lastCallback.
 * A success carries error_code "0", the data, and hasNext false by default. A failure carries the
 * code, the message cut before the colon, the full text as extinfo, and the given hasNext.
 */
package com.wellebex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wellebex.LightTestBase;
import com.wellebex.gmubase.widget.HybridPageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class WellebexJSBridgeCallbackTest extends LightTestBase {

    @Test
    public void successAndFailureReachThePage() throws Exception {
        HybridPageActivity page = openPage("https://app.example/index.html");
        // The quote inside the id checks that the id survives escaping into the script.
        WellebexJSBridgeCallback callback = bridge("cb\"1", page.getWebView());
        // The callback reports the page's URL as its bundle URL.
        assertEquals("https://app.example/index.html", callback.getBundleUrl());

        callback.sendSuccessInfoJavascript(new JSONObject().put("a", 1));
        Object[] success = lastCallback(page.getWebView());
        assertEquals("cb\"1", success[0]);
        JSONObject result = (JSONObject) success[1];
        assertEquals("0", result.getJSONObject("info").getString("error_code"));
        assertEquals(1, result.getJSONObject("data").getInt("a"));
        assertEquals(false, success[2]);

        // A null data object is accepted on failure.
        callback.sendFailInfoJavascript((JSONObject) null, "10001", "缺少必要的参数:[alias]", true);
        Object[] failure = lastCallback(page.getWebView());
        JSONObject info = ((JSONObject) failure[1]).getJSONObject("info");
        assertEquals("10001", info.getString("error_no"));
        assertEquals("缺少必要的参数", info.getString("error_message"));
        assertEquals("缺少必要的参数:[alias]", info.getString("error_extinfo"));
        assertEquals(true, failure[2]);
    }

    @Test
    public void emptyDataIsLeftOutButAnEmptyArrayIsSent() throws Exception {
        HybridPageActivity page = openPage("https://app.example/index.html");
        WellebexJSBridgeCallback callback = bridge("cb2", page.getWebView());

        // An empty object leaves out the data key entirely, but an empty array is still sent as
        // data.
        callback.sendSuccessInfoJavascript(new JSONObject());
        assertFalse(((JSONObject) lastCallback(page.getWebView())[1]).has("data"));
        callback.sendSuccessInfoJavascript(new JSONArray(), true);
        assertEquals(0, ((JSONObject) lastCallback(page.getWebView())[1]).getJSONArray("data").length());
    }
}
