/*
 * Adapts the JPush SDK to the app's AbstractPushManager interface as a lazily created singleton.
 * initPushService must run first: it stores the application context, and while that context is
 * null the other operations do nothing and isStop reports true. Tag and alias requests are
 * asynchronous. Each one takes the next value of a static sequence counter, caches a TagAliasBean
 * with the action and listener under that number, and passes the number to JPush. When a result
 * arrives, onTagAliasCallback finds the bean by sequence, builds a message from the action and
 * passes the response code to the listener.
 */
package com.wellebex.pushgmu;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.wellebex.gmubase.Interface.AbstractPushManager;
import com.wellebex.gmubase.Interface.HLPushReceiveCallBack;
import com.wellebex.gmubase.Interface.HLPushRegisterCallBack;
import com.wellebex.gmubase.Interface.ITagAliasResultListener;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.LogUtils;

import java.util.HashMap;
import java.util.Set;

public class HLJPUSHManager extends AbstractPushManager {
    /**
     * Action codes stored in TagAliasBean.action; getActionStr turns them into the verb used in
     * result messages.
     */
    public static final int ACTION_ADD = 0x01;
    public static final int ACTION_SET = 0x02;
    public static final int ACTION_DELETE = 0x03;
    public static final int ACTION_CLEAN = 0x04;
    public static final int ACTION_GET = 0x05;

    private static final String tag = "JPUSH";

    private Context mContext;
    /**
     * Shared by all instances and incremented before each request, so the first request uses 2; it
     * is the key into tagAliasActionCache.
     */
    private static int sequence = 1;
    private String registrationID;
    /**
     * Pending requests by sequence. A successful result removes its entry; a failed or unknown
     * sequence leaves the map unchanged.
     */
    private static HashMap<Integer, TagAliasBean> tagAliasActionCache = new HashMap<>();
    private static volatile HLJPUSHManager mInstance = null;

    //获取单例
    public static HLJPUSHManager getInstance() {
        // Double-checked locking on the volatile field creates a single instance and registers it
        // with AbstractPushManager once.
        if (mInstance == null) {
            synchronized (HLJPUSHManager.class) {
                if (mInstance == null) {
                    mInstance = new HLJPUSHManager();
                    AbstractPushManager.setPushManager(mInstance);
                }

            }
        }
        return mInstance;
    }

    /**
     * Runs on every construction, not only for the singleton, and each time sets the "push_extra"
     * entry in AppConfig.
     */
    public HLJPUSHManager() {
        // 定义jpush中extra的key
        AppConfig.setConfig("push_extra","cn.jpush.android.EXTRA");
    }

    //初始化方法
    @Override
    public void initPushService(Context context) {
        // Passes color 0; the two-argument form does not use color.
        initPushService(context, 0);
    }

    @Override
    public void initPushService(Context context, int color) {
        if (context != null) {
            // The application context is stored instead of the caller's context, so an Activity
            // passed in is not retained. Debug mode is switched on every time.
            mContext = context.getApplicationContext();
            JPushInterface.setDebugMode(true);
            JPushInterface.init(mContext);
        }
    }


    @Override
    public void setReceivePushCallBack(HLPushReceiveCallBack hlPushReceiveCallBack) {
        MyReceiver.addCallBack(hlPushReceiveCallBack);
    }

    @Override
    public String getRegistrationID() {
        // Null until registerPush has run after initialization.
        return registrationID;
    }

    @Override
    public void stopPushService() {
        if (mContext != null) {
            JPushInterface.stopPush(mContext);
        }
    }

    @Override
    public void startPushService() {
        if (mContext != null) {
            JPushInterface.resumePush(mContext);
        }
    }

    @Override
    public boolean isStop() {
        // Reports stopped when initialization has not happened, as well as when JPush says push is
        // stopped.
        return (mContext == null || JPushInterface.isPushStopped(mContext));
    }

    @Override
    public void setAlias(String alias, ITagAliasResultListener hlPushResultListener) {
        if (mContext != null) {
            // The bean is cached under the new sequence before JPush is called, so a result for
            // that sequence finds this listener.
            sequence++;
            TagAliasBean bean = new TagAliasBean();
            bean.action = ACTION_SET;
            bean.alias = alias;
            bean.isAliasAction = true;
            bean.listener = hlPushResultListener;
            tagAliasActionCache.put(sequence, bean);
            JPushInterface.setAlias(mContext,sequence,alias);
        }
    }

    @Override
    public void deleteAlias(String alias, ITagAliasResultListener hlPushResultListener) {
        if (mContext != null) {
            sequence++;
            TagAliasBean bean = new TagAliasBean();
            bean.action = ACTION_DELETE;
            // JPushInterface.deleteAlias takes only the sequence, so the alias argument is neither
            // cached nor sent.
            bean.alias = null;
            bean.isAliasAction = true;
            bean.listener = hlPushResultListener;
            tagAliasActionCache.put(sequence, bean);
            JPushInterface.deleteAlias(mContext,sequence);
        }
    }

    @Override
    public void setTags(Set<String> tags, ITagAliasResultListener hlPushResultListener) {
        if (mContext != null) {
            sequence++;
            TagAliasBean bean = new TagAliasBean();
            bean.action = ACTION_SET;
            // Setting replaces the device's whole tag set, whereas addTags and deleteTags change
            // only the listed tags.
            bean.tags = tags;
            bean.isAliasAction = false;
            bean.listener = hlPushResultListener;
            tagAliasActionCache.put(sequence, bean);
            JPushInterface.setTags(mContext,sequence,tags);
        }
    }

    @Override
    public void addTags(Set<String> tags, ITagAliasResultListener hlPushResultListener) {
        if (mContext != null) {
            sequence++;
            TagAliasBean bean = new TagAliasBean();
            bean.action = ACTION_ADD;
            bean.tags = tags;
            bean.isAliasAction = false;
            bean.listener = hlPushResultListener;
            tagAliasActionCache.put(sequence, bean);
            JPushInterface.addTags(mContext,sequence,tags);
        }
    }

    @Override
    public void deleteTags(Set<String> tags, ITagAliasResultListener hlPushResultListener) {
        if (mContext != null) {
            sequence++;
            TagAliasBean bean = new TagAliasBean();
            bean.action = ACTION_DELETE;
            bean.tags = tags;
            bean.isAliasAction = false;
            bean.listener = hlPushResultListener;
            tagAliasActionCache.put(sequence, bean);
            JPushInterface.deleteTags(mContext,sequence,tags);
        }
    }

    @Override
    public void cleanTags(ITagAliasResultListener hlPushResultListener) {
        if (mContext != null) {
            sequence++;
            TagAliasBean bean = new TagAliasBean();
            bean.action = ACTION_CLEAN;
            bean.tags = null;
            bean.isAliasAction = false;
            bean.listener = hlPushResultListener;
            tagAliasActionCache.put(sequence, bean);
            JPushInterface.cleanTags(mContext,sequence);
        }
    }

    @Override
    public void cleanAlias(ITagAliasResultListener hlPushResultListener) {
        //JPush没有清理alias接口

    }

    @Override
    public void getAllTags(ITagAliasResultListener hlPushResultListener) {
        if (mContext != null) {
            sequence++;
            TagAliasBean bean = new TagAliasBean();
            // The tags arrive later through onTagAliasCallback, which forwards them to the
            // listener only for ACTION_GET.
            bean.action = ACTION_GET;
            bean.tags = null;
            bean.isAliasAction = false;
            bean.listener = hlPushResultListener;
            tagAliasActionCache.put(sequence, bean);
            JPushInterface.getAllTags(mContext,sequence);
        }
    }

    @Override
    public void registerPush(HLPushRegisterCallBack registerCallBack) {
        if(mContext != null){
            // An empty ID is reported to the callback as ""; otherwise the ID itself is passed.
            // The callback is not called when initialization has not happened.
            registrationID = JPushInterface.getRegistrationID(mContext);
            if(registrationID.isEmpty()){
                if(registerCallBack != null){
                    registerCallBack.onResult("");
                }
            }
            else {
                if(registerCallBack != null){
                    registerCallBack.onResult(registrationID);
                }
            }
        }
    }

    /**
     * 接口调用结果callback
     * @param sequence
     * @param responseCode
     * @param tags
     */
    public static void onTagAliasCallback(int sequence, int responseCode, Set<String> tags){
        // Any exception, including one thrown by a listener, is caught and printed, so it does not
        // reach the caller.
        try {
            if(tagAliasActionCache == null){
                return;
            }
            // Sequences with no cached bean, such as ones already completed, are ignored.
            if(tagAliasActionCache.get(sequence) == null){
                return;
            }
            TagAliasBean bean = tagAliasActionCache.get(sequence);
            if (!bean.isAliasAction) {
                //TagAliasAction
                if (responseCode == 0) {
                    // The entry is removed only on success.
                    tagAliasActionCache.remove(sequence);
                    // For example, a successful addTags gives the listener code 0 and "add tags
                    // success".
                    String resultStr = getActionStr(bean.action) + " tags success";
                    if (bean.listener != null){
                        if(bean.action != ACTION_GET) {
                            bean.listener.result(0, resultStr, null);
                        }else {
                            bean.listener.result(0, resultStr, tags);
                        }
                    }
                    LogUtils.i(tag, resultStr);
                } else {
                    String logs = "Failed to " + getActionStr(bean.action)+ " tags";
                    // For example, a failed deleteTags with code 6018 gives "Failed to delete
                    // tags, tags is exceed limit need to clean, errorCode:6018".
                    if (responseCode == 6018) {
                        logs += ", tags is exceed limit need to clean";
                    }
                    logs += ", errorCode:" + responseCode;
                    if(bean.listener != null) {
                        bean.listener.result(responseCode, logs, null);
                    }
                    LogUtils.e(tag, logs);
                }
            } else {
                //TagAliasAction (alias)
                if (responseCode == 0) {
                    tagAliasActionCache.remove(sequence);
                    String resultStr = getActionStr(bean.action) + " alias success";
                    if (bean.listener != null){
                        if(bean.action != ACTION_GET) {
                            bean.listener.result(0, resultStr, null);
                        }else {
                            bean.listener.result(0, resultStr, tags);
                        }
                    }
                    LogUtils.i(tag, resultStr);
                } else {
                    // Alias failures get no code-specific text; a failed set gives "Failed to set
                    // alias, errorCode:" followed by the code.
                    String logs = "Failed to " + getActionStr(bean.action) + " alias, errorCode:" + responseCode;
                    if (bean.listener != null) {
                        bean.listener.result(responseCode, logs, null);
                    }
                    LogUtils.e(tag, logs);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * A code outside the five action constants falls through to the fallback text.
     */
    private static String getActionStr(int action) {
        switch (action) {
            case ACTION_ADD:
                return "add";
            case ACTION_SET:
                return "set";
            case ACTION_DELETE:
                return "delete";
            case ACTION_CLEAN:
                return "clean";
            case ACTION_GET:
                return "get";
        }
        return "unkonw operation";
    }

    /**
     * Holds one pending request. isAliasAction chooses between the tag branch and the alias branch
     * of onTagAliasCallback; tags and alias are not read there.
     */
    public static class TagAliasBean {
        int action;
        Set<String> tags;
        String alias;
        boolean isAliasAction;
        ITagAliasResultListener listener;

        @Override
        public String toString() {
            return "TagAliasBean{" +
                    "action=" + action +
                    ", tags=" + tags +
                    ", alias='" + alias + '\'' +
                    ", isAliasAction=" + isAliasAction +
                    '}';
        }
    }
}
