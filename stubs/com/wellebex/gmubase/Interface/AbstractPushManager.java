// Stand-in for the Light container's AbstractPushManager (com.wellebex.gmubase, not served): what the container asks
// of a push module, and where it finds the one that registered.
package com.wellebex.gmubase.Interface;

import android.content.Context;

import java.util.Set;

public abstract class AbstractPushManager {
    private static AbstractPushManager sPushManager;

    public static void setPushManager(AbstractPushManager pushManager) {
        sPushManager = pushManager;
    }

    public static AbstractPushManager getPushManager() {
        return sPushManager;
    }

    public abstract void initPushService(Context context);

    public abstract void initPushService(Context context, int color);

    public abstract void setReceivePushCallBack(HLPushReceiveCallBack callBack);

    public abstract String getRegistrationID();

    public abstract void stopPushService();

    public abstract void startPushService();

    public abstract boolean isStop();

    public abstract void setAlias(String alias, ITagAliasResultListener listener);

    public abstract void deleteAlias(String alias, ITagAliasResultListener listener);

    public abstract void setTags(Set<String> tags, ITagAliasResultListener listener);

    public abstract void addTags(Set<String> tags, ITagAliasResultListener listener);

    public abstract void deleteTags(Set<String> tags, ITagAliasResultListener listener);

    public abstract void cleanTags(ITagAliasResultListener listener);

    public abstract void cleanAlias(ITagAliasResultListener listener);

    public abstract void getAllTags(ITagAliasResultListener listener);

    public abstract void registerPush(HLPushRegisterCallBack registerCallBack);
}
