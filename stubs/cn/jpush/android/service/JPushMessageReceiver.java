// Stand-in for the JPush SDK's JPushMessageReceiver (cn.jpush.android, not served): turns the stand-in's answer
// broadcasts into the result callbacks.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<String> tags = intent.getStringArrayListExtra("tags");
        JPushMessage message = new JPushMessage(intent.getIntExtra("sequence", 0), intent.getIntExtra("errorCode", 0),
                intent.getStringExtra("alias"), tags == null ? new HashSet<String>() : new HashSet<>(tags));
        // Non-alias answers all go to onTagOperatorResult; onCheckTagOperatorResult is never
        // called here, unlike JPush, which calls it for tag-bind checks.
        if ("alias".equals(intent.getStringExtra("operation"))) {
            onAliasOperatorResult(context, message);
        } else {
            onTagOperatorResult(context, message);
        }
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
