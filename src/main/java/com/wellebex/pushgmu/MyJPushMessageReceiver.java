/*
 * Receives JPush tag and alias operation results, logs them and forwards each one's sequence,
 * error code and affected values to HLJPUSHManager.onTagAliasCallback. Alias results are wrapped
 * into a one-element set so both kinds share that callback. Each override still calls its
 * superclass.
 */
package com.wellebex.pushgmu;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.wellebex.gmubase.utils.LogUtils;

import java.util.HashSet;
import java.util.Set;

public class MyJPushMessageReceiver extends JPushMessageReceiver {

    private static final String TAG = "JPUSH";

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        if (jPushMessage != null) {
            int sequence = jPushMessage.getSequence();
            LogUtils.i(TAG, "action - onTagOperatorResult, sequence:" + sequence + ",tags:" + jPushMessage.getTags());
            LogUtils.i(TAG, "tags size:" + (jPushMessage.getTags() == null ? 0 : jPushMessage.getTags().size()));
            // The sequence is passed through unchanged so the callback can match this result to
            // its request.
            HLJPUSHManager.onTagAliasCallback(sequence, jPushMessage.getErrorCode(), jPushMessage.getTags());
        }
        super.onTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        // Check-tag results are not forwarded, only handled by the superclass.
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        if (jPushMessage != null) {
            int sequence = jPushMessage.getSequence();
            LogUtils.i(TAG, "action - onAliasOperatorResult, sequence:" + sequence + ",alias:" + jPushMessage.getAlias());
            Set<String> set = new HashSet<>();
            // A null alias still yields a set of size one holding null.
            set.add(jPushMessage.getAlias());
            HLJPUSHManager.onTagAliasCallback(sequence, jPushMessage.getErrorCode(), set);
        }
        super.onAliasOperatorResult(context, jPushMessage);
    }
}
