/*
 * Tests extend this class to get a container started on the test application before each test,
 * plus helpers that open pages, build bridge callbacks and read back what a page was sent.
 * Robolectric's main looper only moves when it is idled, so the helpers idle it themselves. They
 * do this either while polling work on other threads or just before reading the web view.
 */
package com.wellebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.HybridPageActivity;
import com.wellebex.plugin.WellebexJSBridgeCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the container as the app does, and joins pages and bridge callbacks the way it does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LightTestBase {

    @Before
    public void startContainer() {
        HybridCore.getInstance().init(RuntimeEnvironment.getApplication());
    }

    protected static HybridPageActivity openPage(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HybridPageActivity.class).setData(Uri.parse(url));
        return Robolectric.buildActivity(HybridPageActivity.class, intent).setup().get();
    }

    /** Built off the main thread while the main looper runs, as the container's bridge thread does. */
    protected static WellebexJSBridgeCallback bridge(final String callbackId, final WebView webView) throws Exception {
        FutureTask<WellebexJSBridgeCallback> task = new FutureTask<>(new Callable<WellebexJSBridgeCallback>() {
            @Override
            public WellebexJSBridgeCallback call() {
                return new WellebexJSBridgeCallback(callbackId, webView);
            }
        });
        new Thread(task).start();
        // This thread keeps idling the main looper while the task runs, so any main-thread work
        // the constructor waits on can finish. The 1 ms sleep stops the loop from spinning.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        return task.get();
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 6000 tries with a 5 ms sleep each allow roughly half a minute before the final assert
        // fails.
        for (int i = 0; i < 6000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        assertTrue("condition never held", condition.call());
    }

    /** What the page last received: [callbackId, result, hasNext]. */
    protected static Object[] lastCallback(WebView webView) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "LightJSBridge.callbackFromNative(";
        assertTrue(js, js != null && js.startsWith(prefix) && js.endsWith(")"));
        // Strips the call wrapper and splits on the first and last commas: the id comes before the
        // first, the result JSON sits between them, and hasNext comes after the last. For example,
        // "\"cb2\",{\"info\":{}},false" gives cb2, {info:{}} and false.
        String args = js.substring(prefix.length(), js.length() - 1);
        int firstComma = args.indexOf(',');
        int lastComma = args.lastIndexOf(',');
        // The id arrives as a JSON literal, so wrapping it in an object unquotes and unescapes it;
        // for example, cb\"1 comes back with its quote.
        return new Object[]{new JSONObject("{\"id\":" + args.substring(0, firstComma) + "}").getString("id"),
                new JSONObject(args.substring(firstComma + 1, lastComma)),
                Boolean.parseBoolean(args.substring(lastComma + 1))};
    }
}
