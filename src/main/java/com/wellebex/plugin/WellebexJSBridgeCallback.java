/*
 * Delivers the result of a native plugin call back to the JavaScript side of a WebView, matched by
 * a callback ID. The constructor reads the page URL on the main thread. Each send method builds a
 * JSON envelope with an "info" object, plus "data" for successes, and wraps it in a Message whose
 * what is 6001 when more results follow and 6002 otherwise. doInUIThread receives that Message on
 * the main looper and calls LightJSBridge.callbackFromNative with the quoted ID, the envelope and
 * a flag that is true for 6001. The WebView is held weakly, so once it has been collected, results
 * are dropped without error.
 */
package com.wellebex.plugin;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.JSAPI.JSErrors;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WellebexJSBridgeCallback implements IPluginCallback {
	private String callbackId;
	/**
	 * Held weakly so this callback does not keep the WebView alive; every use checks get() for
	 * null first.
	 */
	WeakReference<WebView> mWeakRefWebView;
	private String bundleUrl = null;
	/**
	 * Guards bundleUrl and pairs the constructor's wait with the notify in the posted task.
	 */
	private Object lockObject = new Object();
	
	public WellebexJSBridgeCallback(String callbackId, WebView webView) {
		this.callbackId = callbackId;
		this.mWeakRefWebView = new WeakReference<WebView>(webView);
		// A freshly built WeakReference is never null, so this only skips reading the URL when a
		// null WebView was passed; bundleUrl then stays null.
		if (mWeakRefWebView == null || mWeakRefWebView.get() == null){
			return;
		}
		try {
			// getUrl is read in a task posted to the main looper while this thread waits. Taking
			// the lock before posting means the task's notify cannot run before wait() starts. The
			// constructor blocks until the main looper runs the task, so it must not be called on
			// the main thread.
			synchronized (lockObject) {
				Handler doInUI = new Handler(Looper.getMainLooper());
				doInUI.post(new Runnable() {
					@Override
					public void run() {
						synchronized (lockObject) {
							bundleUrl = mWeakRefWebView.get().getUrl();
							lockObject.notify();
						}
					}
				});
				lockObject.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void sendSuccessInfoJavascript (JSONObject data){
		// The overloads without hasNext pass false, so the JavaScript side receives false as the
		// final argument.
		sendSuccessInfoJavascript(data, false);
	}
	
	@Override
	public void sendSuccessInfoJavascript (JSONArray data){
		sendSuccessInfoJavascript(data, false);
	}

	@Override
	public void sendFailInfoJavascript (JSONObject data, String errorCode, String errorInfo){
		sendFailInfoJavascript(data, errorCode, errorInfo, false);
	}

	@Override
	public void sendFailInfoJavascript (String data, String error_no, String error_info, String error_message){
		sendFailInfoJavascript(data, error_no, error_info, error_message, false);
	}

	@Override
	public void sendFailInfoJavascript (String errorCode, String errorInfo){
		sendFailInfoJavascript( errorCode, errorInfo, false);
	}

	@Override
	public void sendSuccessInfoJavascript(JSONObject data, boolean hasNext) {
		JSONObject jsonRet = new JSONObject();
		try {
			JSONObject info = new JSONObject();
			info.put("error_code", "0");//兼容处理 0
			info.put("error_message", "success");//兼容处理 success
			jsonRet.put("info", info);
			// An empty object, which serializes to "{}", is left out just like null, so data {}
			// yields {"info":{"error_code":"0","error_message":"success"}}.
			if (data != null && !data.toString().equals("{}")) {
				jsonRet.put("data", data);
			}
			// The envelope is built before this check, but with an empty or null callback ID
			// nothing is sent.
			if (TextUtils.isEmpty(callbackId)) {
				return;
			}
			Message message = Message.obtain();
			// 6001 makes handleMessage pass true as the third argument to callbackFromNative; 6002
			// passes false.
			if (hasNext) {
				message.what = 6001;
			} else {
				message.what = 6002;
			}
			message.obj = jsonRet;
			doInUIThread.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void sendSuccessInfoJavascript(JSONArray data, boolean hasNext) {
		JSONObject jsonRet = new JSONObject();
		try {
			JSONObject info = new JSONObject();
			info.put("error_code", "0");//兼容处理 0
			info.put("error_message", "success");//兼容处理 success
			jsonRet.put("info", info);
			// Unlike the JSONObject variant, an empty array is still attached, as "data":[].
			if (data != null ) {
				jsonRet.put("data", data);
			}
			if (TextUtils.isEmpty(callbackId)) {
				return;
			}
			Message message = Message.obtain();
			if (hasNext) {
				message.what = 6001;
			} else {
				message.what = 6002;
			}
			message.obj = jsonRet;
			doInUIThread.sendMessage(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void sendFailInfoJavascript(JSONObject data, String errorCode, String errorInfo, boolean hasNext){
		JSONObject jsonRet = new JSONObject();
		try {
			JSONObject info = new JSONObject();
			info.put("error_code", errorCode);
			info.put("error_no", errorCode);
			// Both text fields come from looking up errorCode in JSErrors.ERROR_MAP; errorInfo
			// goes only into error_extinfo.
			info.put("error_message", JSErrors.ERROR_MAP.get(errorCode));
			info.put("error_info", JSErrors.ERROR_MAP.get(errorCode));
			info.put("error_extinfo", errorInfo);
			jsonRet.put("info", info);
			if (TextUtils.isEmpty(callbackId)) {
				return;
			}
			Message message = Message.obtain();
			if (hasNext) {
				message.what = 6001;
			} else {
				message.what = 6002;
			}
			message.obj = jsonRet;
			doInUIThread.sendMessage(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void sendFailInfoJavascript(String data, String error_no, String error_info, String error_message, boolean hasNext){
		JSONObject jsonRet = new JSONObject();
		try {
			JSONObject info = new JSONObject();
			// Fields are copied from the arguments as given: error_no takes error_info, and both
			// error_info and error_message take data.
			info.put("error_code", error_no);
			info.put("error_no", error_info);
			info.put("error_info", data);
			info.put("error_message", data);
			info.put("error_extinfo", error_message);
			jsonRet.put("info", info);
			if (TextUtils.isEmpty(callbackId)) {
				return;
			}
			Message message = Message.obtain();
			if (hasNext) {
				message.what = 6001;
			} else {
				message.what = 6002;
			}
			message.obj = jsonRet;
			doInUIThread.sendMessage(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void sendFailInfoJavascript(String errorCode, String errorInfo, boolean hasNext){
		JSONObject jsonRet = new JSONObject();
		try {
			JSONObject info = new JSONObject();
			// The code fills both code fields and errorInfo fills all three text fields, so
			// ("1001","timeout") gives error_no "1001" and error_message "timeout".
			info.put("error_code", errorCode);
			info.put("error_no", errorCode);
			info.put("error_info", errorInfo);
			info.put("error_message", errorInfo);
			info.put("error_extinfo", errorInfo);
			jsonRet.put("info", info);
			if (TextUtils.isEmpty(callbackId)) {
				return;
			}
			Message message = Message.obtain();
			if (hasNext) {
				message.what = 6001;
			} else {
				message.what = 6002;
			}
			message.obj = jsonRet;
			doInUIThread.sendMessage(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null until the constructor's posted task has run, and stays null if the WebView was null.
	 */
	@Override
	public String getBundleUrl() {
		return this.bundleUrl;
	}

	public WebView getmWebView() {
		if (mWeakRefWebView != null) {
			return mWeakRefWebView.get();
		}
		return null;
	}

	/**
	 * Bound to the main looper, so WebView calls run on the UI thread whichever thread sent the
	 * result.
	 */
	Handler doInUIThread = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg == null) {
				return;
			}
			if (msg.what == 6001) {
				try {
					JSONObject jsonRet = (JSONObject) msg.obj;
					// evaluateJavascript exists from API 19; older versions run the same script by
					// loading a javascript: URL. For example, callbackId cb1 with 6002 runs
					// LightJSBridge.callbackFromNative("cb1",{"info":{...}},false).
					// JSONObject.quote turns the ID into an escaped string literal.
					if (Build.VERSION.SDK_INT >= 19) {
						if (mWeakRefWebView != null && mWeakRefWebView.get() != null) {
							mWeakRefWebView.get().evaluateJavascript("LightJSBridge.callbackFromNative(" + JSONObject.quote(callbackId) + ","+jsonRet.toString()+",true)", null);
						}
					} else {
						if (mWeakRefWebView != null && mWeakRefWebView.get() != null) {
							mWeakRefWebView.get().loadUrl("javascript:LightJSBridge.callbackFromNative("+JSONObject.quote(callbackId)+","+jsonRet.toString()+",true)");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == 6002) {
				try {
					JSONObject jsonRet = (JSONObject) msg.obj;
					if (Build.VERSION.SDK_INT >= 19) {
						if (mWeakRefWebView != null && mWeakRefWebView.get() != null) {
							mWeakRefWebView.get().evaluateJavascript("LightJSBridge.callbackFromNative(" + JSONObject.quote(callbackId) + ","+jsonRet.toString()+",false)", null);
						}
					} else {
						if (mWeakRefWebView != null && mWeakRefWebView.get() != null) {
							mWeakRefWebView.get().loadUrl("javascript:LightJSBridge.callbackFromNative("+JSONObject.quote(callbackId)+","+jsonRet.toString()+",false)");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
}
