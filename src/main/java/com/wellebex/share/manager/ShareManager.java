/*
 * Builds a share panel and direct share calls for several messaging channels, plus copy and
 * system-share entries. setShareParams stores the content on the shared singleton. initShareDialog
 * then reads per-channel configs, or a combined share config when the qq, weixin, weibo and
 * dingtalk configs are all absent, and builds an ordered widget list and a config map keyed by
 * widget name. initShareWidget then hands each widget its config. showShareDialog turns the list
 * into action items whose clicks reach startShare, which fills blank content from the channel's
 * input params and hands off to the widget, or for the 微博 and QQ names to a reflectively invoked
 * activity method. share() skips the panel, picks one channel by its via string and applies the
 * same filling and install checks to local copies of the content.
 */
package com.wellebex.share.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.plugin.ClassManager;
import com.wellebex.share.ShareFileUtils;
import com.wellebex.share.SystemShare;
import com.wellebex.share.consts.WidgetNameConstants;
import com.wellebex.share.dialog.ActionSheetDialog;
import com.wellebex.share.utils.CheckClientUtil;
import com.wellebex.share.utils.MessageUtils;
import com.wellebex.share.widget.CopyShareWidget;
import com.wellebex.share.widget.IShareCallBack;
import com.wellebex.share.widget.IShareWidget;
import com.wellebex.share.widget.MoreShareWidget;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享管理类，app调用分享接口直接通过此类实现
 *
 * @see IShareCallBack
 */
public class ShareManager {
    /**
     * Lazily created by getInstance, so every caller shares one object. Share content, widget
     * list, config map and callback persist between calls until setShareParams, share or
     * setiShareCallBack overwrite them.
     */
    private static ShareManager mInstance = null;
    private static final String TAG = "ShareManager";
    //分享文件
    public static final String SHARE_TYPE_FILE = "file";
    //分享图片
    public static final String SHARE_TYPE_IMAGE = "image";
    //分享网页
    public static final String SHARE_TYPE_WEBPAGE = "webpage";
    //分享途径 QQ
    public static final String SHARE_VIA_TYPE_QQ = "qq";
    //分享途径 微信好友
    public static final String SHARE_VIA_TYPE_WEIXIN = "weixin";
    //分享途径 微信朋友圈
    public static final String SHARE_VIA_TYPE_FRIENDS = "weixin_timeline";
    //分享途径 微博
    public static final String SHARE_VIA_TYPE_WEIBO = "weibo";
    //分享途径 钉钉
    public static final String SHARE_VIA_TYPE_DINGDING = "dingtalk";
    //分享途径 系统分享(调起系统分享菜单)
    public static final String SHARE_VIA_TYPE_SYSTEM = "system";

    //分享标题
    private String mTitle;
    //分享内容描述
    private String mDesc;
    //分享链接地址
    private String mUrl;
    //分享图片bitmap
    private Bitmap mBitmap;
    //分享结果回调
    private IShareCallBack iShareCallBack;
    //分享类型
    private String mType = SHARE_TYPE_WEBPAGE;
    /**
     * Ordered widgets shown in the panel. Each entry's position is the index handed to
     * OnSelectShareClickListener and startShare, so changing the order after showShareDialog
     * changes what a tap shares. Each initShareDialog call replaces the list with a new one.
     */
    private ArrayList<IShareWidget> mList;
    /**
     * Kept so shareDialogDismiss can close the panel built by the latest showShareDialog call;
     * null until a panel is first shown.
     */
    private ActionSheetDialog mShareSheetDialog;
    /**
     * Used for install checks, asset loading and widget init. Set by setShareParams, or by share
     * when the config map has not been built yet.
     */
    private Context mContext;
    /**
     * Channel configs keyed by the same name literal each widget is constructed with.
     * initShareWidget, startShare and share all look configs up by that name. The 复制 and 更多 keys
     * can point at the same config object.
     */
    private HashMap<String, GmuConfig> mAppIdConfigs;
    /**
     * Holds the chooser built for a file share; written only in share's system branch.
     */
    private SystemShare mSystemShare;

    /**
     * Synchronized, so concurrent first calls still produce a single instance.
     */
    public static synchronized ShareManager getInstance() {
        if (mInstance == null) {
            mInstance = new ShareManager();
        }
        return mInstance;
    }

    /**
     * 分享参数初始化(默认类型为：webpage)
     *
     * @param context
     * @param title   分享的标题
     * @param url     分享的链接地址
     * @param desc    分享的内容
     * @param bitmap  分享的图片
     */
    public void setShareParams(Context context, String title, String url,
                               String desc, Bitmap bitmap) {
        // Passes webpage explicitly, so this overload always shares as webpage even if an earlier
        // call used another type.
        setShareParams(context, title, url, desc, bitmap, SHARE_TYPE_WEBPAGE);
    }

    /**
     * 分享参数初始化
     *
     * @param context
     * @param title   分享的标题
     * @param url     分享的链接地址
     * @param desc    分享的内容
     * @param bitmap  分享的图片
     * @param type    分享的类型
     */
    public void setShareParams(Context context, String title, String url,
                               String desc, Bitmap bitmap, String type) {
        // The fields are written before initShareDialog runs because its combined-config path
        // reads mTitle, mDesc, mUrl, mType and mBitmap to decide what to fill, and needs mContext
        // for install checks and asset loading.
        this.mContext = context;
        this.mTitle = title;
        this.mUrl = url;
        this.mDesc = desc;
        this.mBitmap = bitmap;
        // An empty or null type resets to webpage rather than keeping the previous call's type.
        // For example, passing "" after an image share gives webpage.
        if (!TextUtils.isEmpty(type)) {
            this.mType = type;
        } else {
            this.mType = SHARE_TYPE_WEBPAGE;
        }

        // Order matters: initShareDialog builds mList and mAppIdConfigs, and initShareWidget then
        // walks them. Widgets passed to addShareWidget later do not go through this init step.
        initShareDialog();
        initShareWidget();
    }

    /**
     * Rebuilds the list and config map from scratch. Each channel with a parsed config is
     * registered in the map under its widget name. Its widget is added only when the config
     * carries a non-empty app key and, if judgeAppIsInstalled is true, the client app is
     * installed. Widgets are appended in the order of the blocks below, and that is the order the
     * panel shows them.
     */
    private void initShareDialog() {
        mList = new ArrayList<IShareWidget>();
        mAppIdConfigs = new HashMap<String, GmuConfig>();
        // A null result means that channel has no config of its own, so the matching block below
        // is skipped and the channel contributes neither a widget nor a map entry.
        GmuConfig gmuConfigQQ = GmuManager.getInstance().parseGmuConfig("gmu://socialqq");
        GmuConfig gmuConfigWeiXin = GmuManager.getInstance().parseGmuConfig("gmu://socialwechat");
        GmuConfig gmuConfigWeibo = GmuManager.getInstance().parseGmuConfig("gmu://socialweibo");
        GmuConfig gmuConfigDingTalk = GmuManager.getInstance().parseGmuConfig("gmu://socialdingtalk");
        GmuConfig gmuConfigSystem = GmuManager.getInstance().parseGmuConfig("gmu://socialsystem");

        //如果qq配置不为空，则按配置初始化appId
        if (gmuConfigQQ != null) {
            JSONObject objQQ = gmuConfigQQ.getConfig();
            gmuConfigQQ.getInputParams();
            // The config goes into the map before the app-key check. So share with via qq still
            // finds this entry and proceeds even when qq_appId is empty and no QQ widget appears
            // in the panel.
            mAppIdConfigs.put("QQ", gmuConfigQQ);
            // A widget is offered only when qq_appId is present and non-empty. If
            // judgeAppIsInstalled is true, isQQInstall must also pass; if it is false or absent,
            // the widget is added with no client check.
            if (objQQ != null && objQQ.has("qq_appId") && objQQ.optString("qq_appId").length() > 0) {
                if (objQQ.has("judgeAppIsInstalled") && objQQ.optBoolean("judgeAppIsInstalled")) {
                    if (CheckClientUtil.isQQInstall(mContext)) {
                        // The widget class is loaded by name through ClassManager and built with
                        // its (String, int) constructor. If loading or construction throws, the
                        // stack trace is printed and this channel is left out of the panel.
                        Class<?> classQQ = ClassManager.getClass("com.wellebex.sharegmu.widget.QQShareWidget");
                        try {
                            Constructor constructorQQ = classQQ.getConstructor(String.class, int.class);
                            IShareWidget widget = (IShareWidget) constructorQQ.newInstance("QQ", WidgetNameConstants.QQ_ICON);
                            mList.add(widget);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                } else {
                    // No install check was requested, so the widget is built and added
                    // unconditionally.
                    Class<?> classQQ = ClassManager.getClass("com.wellebex.sharegmu.widget.QQShareWidget");
                    try {
                        Constructor constructorQQ = classQQ.getConstructor(String.class, int.class);
                        IShareWidget widget = (IShareWidget) constructorQQ.newInstance("QQ", WidgetNameConstants.QQ_ICON);
                        mList.add(widget);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        //如果微信配置不为空，则按配置初始化appKey
        if (gmuConfigWeiXin != null) {
            JSONObject objWeiXin = gmuConfigWeiXin.getConfig();
            // Same register-before-check rule as QQ: the 微信 entry exists whenever this config
            // parses, even if wechat_appKey is empty.
            mAppIdConfigs.put("微信", gmuConfigWeiXin);
            if (objWeiXin.has("wechat_appKey") && objWeiXin.optString("wechat_appKey").length() > 0) {
                // The chat entry is shown unless shareWeixinSession is present and reads "false".
                // optString turns a JSON boolean false into "false" as well, so both the string
                // and the boolean hide it, while values such as "no" or 0 leave it shown.
                if (!objWeiXin.has("shareWeixinSession") || !objWeiXin.optString("shareWeixinSession").equals("false")) {
                    if (objWeiXin.has("judgeAppIsInstalled") && objWeiXin.optBoolean("judgeAppIsInstalled")) {
                        if (CheckClientUtil.isWxInstall(mContext)) {
                            Class<?> classWe = ClassManager.getClass("com.wellebex.sharegmu.widget.WeiXinShareWidget");
                            try {
                                Constructor constructorWe = classWe.getConstructor(String.class, int.class);
                                IShareWidget widget = (IShareWidget) constructorWe.newInstance("微信", WidgetNameConstants.WEIXIN_ICON);
                                mList.add(widget);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        Class<?> classWe = ClassManager.getClass("com.wellebex.sharegmu.widget.WeiXinShareWidget");
                        try {
                            Constructor constructorWe = classWe.getConstructor(String.class, int.class);
                            IShareWidget widget = (IShareWidget) constructorWe.newInstance("微信", WidgetNameConstants.WEIXIN_ICON);
                            mList.add(widget);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Checked independently of shareWeixinSession, so a config can show the timeline
                // entry alone, the chat entry alone, both, or neither.
                if (!objWeiXin.has("shareWeixinFriend") || !objWeiXin.optString("shareWeixinFriend").equals("false")) {
                    // Unlike 微信, the 朋友圈 key is registered only when the timeline entry is
                    // enabled. With shareWeixinFriend "false", share with via weixin_timeline
                    // therefore falls through to the wrong-channel error.
                    mAppIdConfigs.put("朋友圈", gmuConfigWeiXin);
                    if (objWeiXin.has("judgeAppIsInstalled") && objWeiXin.optBoolean("judgeAppIsInstalled")) {
                        if (CheckClientUtil.isWxInstall(mContext)) {
                            Class<?> classFriend = ClassManager.getClass("com.wellebex.sharegmu.widget.FriendsCircleShareWidget");
                            try {
                                Constructor constructorFir = classFriend.getConstructor(String.class, int.class);
                                IShareWidget widget = (IShareWidget) constructorFir.newInstance("朋友圈", WidgetNameConstants.FRIENDS_ICON);
                                mList.add(widget);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Class<?> classFriend = ClassManager.getClass("com.wellebex.sharegmu.widget.FriendsCircleShareWidget");
                        try {
                            Constructor constructorFir = classFriend.getConstructor(String.class, int.class);
                            IShareWidget widget = (IShareWidget) constructorFir.newInstance("朋友圈", WidgetNameConstants.FRIENDS_ICON);
                            mList.add(widget);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }
            }
        }

        //如果微博配置不为空，则按配置初始化appKey
        if (gmuConfigWeibo != null) {
            JSONObject objWeibo = gmuConfigWeibo.getConfig();
            mAppIdConfigs.put("微博", gmuConfigWeibo);
            // Weibo follows the QQ pattern, keyed on weibo_appKey and checked with isWeiboInstall.
            // startShare and share later route this widget through an activity instead of calling
            // its share method.
            if (objWeibo.has("weibo_appKey") && objWeibo.optString("weibo_appKey").length() > 0) {
                if (objWeibo.has("judgeAppIsInstalled") && objWeibo.optBoolean("judgeAppIsInstalled")) {
                    if (CheckClientUtil.isWeiboInstall(mContext)) {
                        Class<?> classBo = ClassManager.getClass("com.wellebex.sharegmu.widget.SinaWeiboShareWidget");
                        try {
                            Constructor constructorBo = classBo.getConstructor(String.class, int.class);
                            IShareWidget widget = (IShareWidget) constructorBo.newInstance("微博", WidgetNameConstants.SINA_WEIBO_ICON);
                            mList.add(widget);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    Class<?> classBo = ClassManager.getClass("com.wellebex.sharegmu.widget.SinaWeiboShareWidget");
                    try {
                        Constructor constructorBo = classBo.getConstructor(String.class, int.class);
                        IShareWidget widget = (IShareWidget) constructorBo.newInstance("微博", WidgetNameConstants.SINA_WEIBO_ICON);
                        mList.add(widget);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        //如果钉钉配置不为空，则按配置初始化appKey
        if (gmuConfigDingTalk != null) {
            JSONObject objDingTalk = gmuConfigDingTalk.getConfig();
            mAppIdConfigs.put("钉钉", gmuConfigDingTalk);
            // DingTalk follows the same pattern, keyed on dingtalk_appKey and checked with
            // isDingdingInstall.
            if (objDingTalk.has("dingtalk_appKey") && objDingTalk.optString("dingtalk_appKey").length() > 0) {
                if (objDingTalk.has("judgeAppIsInstalled") && objDingTalk.optBoolean("judgeAppIsInstalled")) {
                    if (CheckClientUtil.isDingdingInstall(mContext)) {
                        Class<?> classDTalk = ClassManager.getClass("com.wellebex.sharegmu.widget.DingDingShareWidget");
                        try {
                            Constructor constructorDTalk = classDTalk.getConstructor(String.class, int.class);
                            IShareWidget widget = (IShareWidget) constructorDTalk.newInstance("钉钉", WidgetNameConstants.DINGDING_ICON);
                            mList.add(widget);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Class<?> classDTalk = ClassManager.getClass("com.wellebex.sharegmu.widget.DingDingShareWidget");
                    try {
                        Constructor constructorDTalk = classDTalk.getConstructor(String.class, int.class);
                        IShareWidget widget = (IShareWidget) constructorDTalk.newInstance("钉钉", WidgetNameConstants.DINGDING_ICON);
                        mList.add(widget);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // One system config backs both the copy and more entries. Both names map to this same
        // object, so both widgets receive identical config in initShareWidget and share's system
        // branch reads it too.
        if (gmuConfigSystem != null) {
            JSONObject objSystem = gmuConfigSystem.getConfig();
            mAppIdConfigs.put("复制", gmuConfigSystem);
            mAppIdConfigs.put("更多", gmuConfigSystem);
            //是否显示复制链接
            if (objSystem.has("showCopyUrl") && objSystem.optBoolean("showCopyUrl", false)) {
                // Reached only when showCopyUrl is present and true. A missing key, or a value
                // optBoolean cannot read, gives the default false, so no copy entry is shown.
                CopyShareWidget widget = new CopyShareWidget("复制", WidgetNameConstants.COPY_ICON);
                mList.add(widget);
            }

            //是否关闭更多分享
            if (!objSystem.has("disableSystemShare") || !objSystem.optBoolean("disableSystemShare", true)) {
                // Reached unless disableSystemShare is present and true. Worked cases: key absent
                // shows the entry, true hides it, false shows it. A value optBoolean cannot read,
                // such as "maybe", takes the default true and hides it.
                MoreShareWidget widget = new MoreShareWidget("更多", WidgetNameConstants.MORE_ICON);
                mList.add(widget);
            }
        }

        // The combined share config is consulted only when none of the qq, weixin, weibo and
        // dingtalk configs parsed. A socialsystem config on its own does not block this path.
        if (gmuConfigQQ == null && gmuConfigWeiXin == null && gmuConfigWeibo == null && gmuConfigDingTalk == null) {
            //各渠道都未单独配置时，使用share配置
            if (GmuManager.getInstance().parseGmuConfig("share", null, null) != null) {
                // The config part supplies app keys and switches; the input params supply default
                // title, content, url, type and image.
                JSONObject objShare = GmuManager.getInstance().parseGmuConfig("share", null, null).getConfig();
                JSONObject objShareInput = GmuManager.getInstance().parseGmuConfig("share", null, null).getInputParams();
                // Missing sections become empty objects, so the has checks below just fail instead
                // of dereferencing null.
                if (objShareInput == null) {
                    objShareInput = new JSONObject();
                }
                if (objShare == null) {
                    objShare = new JSONObject();
                }
                // getBoolean throws JSONException when a present judgeAppIsInstalled, showCopyUrl
                // or disableSystemShare value is neither a boolean nor the text true or false. The
                // catch at the end then abandons every remaining step, so later channels, copy,
                // more and the content defaults are skipped.
                try {
                    if (objShare.has("wechat_appKey") && objShare.getString("wechat_appKey").length() > 0) {
                        // New configs holding only wechat_appKey are built for 微信 and 朋友圈, so
                        // those widgets get just the key in initShareWidget. Unlike the
                        // socialwechat path, both keys are registered whenever the key is
                        // non-empty, regardless of the chat and timeline switches.
                        JSONObject configObj = new JSONObject();
                        configObj.put("wechat_appKey", objShare.optString("wechat_appKey"));
                        GmuConfig weiXinConfig = new GmuConfig(configObj);
                        mAppIdConfigs.put("微信", weiXinConfig);
                        configObj = new JSONObject();
                        configObj.put("wechat_appKey", objShare.optString("wechat_appKey"));
                        GmuConfig friendConfig = new GmuConfig(configObj);
                        mAppIdConfigs.put("朋友圈", friendConfig);
                        // getString compares the value's text, so a string or boolean false
                        // disables the entry here, as in the socialwechat path.
                        if (!objShare.has("shareWeixinSession") || !objShare.getString("shareWeixinSession").equals("false")) {
                            if (objShare.has("judgeAppIsInstalled") && objShare.getBoolean("judgeAppIsInstalled")) {
                                if (CheckClientUtil.isWxInstall(mContext)) {
                                    Class<?> classWe = ClassManager.getClass("com.wellebex.sharegmu.widget.WeiXinShareWidget");
                                    try {
                                        Constructor constructorWe = classWe.getConstructor(String.class, int.class);
                                        IShareWidget widget = (IShareWidget) constructorWe.newInstance("微信", WidgetNameConstants.WEIXIN_ICON);
                                        mList.add(widget);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                Class<?> classWe = ClassManager.getClass("com.wellebex.sharegmu.widget.WeiXinShareWidget");
                                try {
                                    Constructor constructorWe = classWe.getConstructor(String.class, int.class);
                                    IShareWidget widget = (IShareWidget) constructorWe.newInstance("微信", WidgetNameConstants.WEIXIN_ICON);
                                    mList.add(widget);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (!objShare.has("shareWeixinFriend") || !objShare.getString("shareWeixinFriend").equals("false")) {
                            if (objShare.has("judgeAppIsInstalled") && objShare.getBoolean("judgeAppIsInstalled")) {
                                if (CheckClientUtil.isWxInstall(mContext)) {
                                    Class<?> classFriend = ClassManager.getClass("com.wellebex.sharegmu.widget.FriendsCircleShareWidget");
                                    try {
                                        Constructor constructorFir = classFriend.getConstructor(String.class, int.class);
                                        IShareWidget widget = (IShareWidget) constructorFir.newInstance("朋友圈", WidgetNameConstants.FRIENDS_ICON);
                                        mList.add(widget);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                Class<?> classFriend = ClassManager.getClass("com.wellebex.sharegmu.widget.FriendsCircleShareWidget");
                                try {
                                    Constructor constructorFir = classFriend.getConstructor(String.class, int.class);
                                    IShareWidget widget = (IShareWidget) constructorFir.newInstance("朋友圈", WidgetNameConstants.FRIENDS_ICON);
                                    mList.add(widget);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                    }

                    // QQ from the combined config works the same way: a one-key config is
                    // registered, and the widget is added subject to judgeAppIsInstalled.
                    if (objShare.has("qq_appId") && objShare.getString("qq_appId").length() > 0) {
                        JSONObject configObjQQ = new JSONObject();
                        configObjQQ.put("qq_appId", objShare.optString("qq_appId"));
                        GmuConfig qqConfig = new GmuConfig(configObjQQ);
                        mAppIdConfigs.put("QQ", qqConfig);

                        if (objShare.has("judgeAppIsInstalled") && objShare.getBoolean("judgeAppIsInstalled")) {
                            if (CheckClientUtil.isQQInstall(mContext)) {
                                Class<?> classQQ = ClassManager.getClass("com.wellebex.sharegmu.widget.QQShareWidget");
                                try {
                                    Constructor constructorQQ = classQQ.getConstructor(String.class, int.class);
                                    IShareWidget widget = (IShareWidget) constructorQQ.newInstance("QQ", WidgetNameConstants.QQ_ICON);
                                    mList.add(widget);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                        } else {
                            Class<?> classQQ = ClassManager.getClass("com.wellebex.sharegmu.widget.QQShareWidget");
                            try {
                                Constructor constructorQQ = classQQ.getConstructor(String.class, int.class);
                                IShareWidget widget = (IShareWidget) constructorQQ.newInstance("QQ", WidgetNameConstants.QQ_ICON);
                                mList.add(widget);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (objShare.has("weibo_appKey") && objShare.getString("weibo_appKey").length() > 0) {
                        JSONObject configObjWeb = new JSONObject();
                        configObjWeb.put("weibo_appKey", objShare.optString("weibo_appKey"));
                        GmuConfig weiboConfig = new GmuConfig(configObjWeb);
                        mAppIdConfigs.put("微博", weiboConfig);

                        if (objShare.has("judgeAppIsInstalled") && objShare.getBoolean("judgeAppIsInstalled")) {
                            if (CheckClientUtil.isWeiboInstall(mContext)) {
                                Class<?> classBo = ClassManager.getClass("com.wellebex.sharegmu.widget.SinaWeiboShareWidget");
                                try {
                                    Constructor constructorBo = classBo.getConstructor(String.class, int.class);
                                    IShareWidget widget = (IShareWidget) constructorBo.newInstance("微博", WidgetNameConstants.SINA_WEIBO_ICON);
                                    mList.add(widget);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                        } else {
                            Class<?> classBo = ClassManager.getClass("com.wellebex.sharegmu.widget.SinaWeiboShareWidget");
                            try {
                                Constructor constructorBo = classBo.getConstructor(String.class, int.class);
                                IShareWidget widget = (IShareWidget) constructorBo.newInstance("微博", WidgetNameConstants.SINA_WEIBO_ICON);
                                mList.add(widget);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (objShare.has("dingtalk_appKey") && objShare.getString("dingtalk_appKey").length() > 0) {
                        JSONObject configObjDt = new JSONObject();
                        configObjDt.put("dingtalk_appKey", objShare.optString("dingtalk_appKey"));
                        GmuConfig dingtalkConfig = new GmuConfig(configObjDt);
                        mAppIdConfigs.put("钉钉", dingtalkConfig);

                        if (objShare.has("judgeAppIsInstalled") && objShare.getBoolean("judgeAppIsInstalled")) {
                            if (CheckClientUtil.isDingdingInstall(mContext)) {
                                Class<?> classDTalk = ClassManager.getClass("com.wellebex.sharegmu.widget.DingDingShareWidget");
                                try {
                                    Constructor constructorDTalk = classDTalk.getConstructor(String.class, int.class);
                                    IShareWidget widget = (IShareWidget) constructorDTalk.newInstance("钉钉", WidgetNameConstants.DINGDING_ICON);
                                    mList.add(widget);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                        } else {
                            Class<?> classDTalk = ClassManager.getClass("com.wellebex.sharegmu.widget.DingDingShareWidget");
                            try {
                                Constructor constructorDTalk = classDTalk.getConstructor(String.class, int.class);
                                IShareWidget widget = (IShareWidget) constructorDTalk.newInstance("钉钉", WidgetNameConstants.DINGDING_ICON);
                                mList.add(widget);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Copy and more find their config by name; without a socialsystem config they use
                    // this one.
                    if (!mAppIdConfigs.containsKey("复制")) {
                        mAppIdConfigs.put("复制", new GmuConfig(objShare, objShareInput));
                        mAppIdConfigs.put("更多", new GmuConfig(objShare, objShareInput));
                    }
                    // Copy needs a true showCopyUrl, and more is added unless disableSystemShare
                    // is true. These match the socialsystem rules, except that an unreadable value
                    // throws here instead of falling back to a default.
                    if (objShare.has("showCopyUrl") && objShare.getBoolean("showCopyUrl")) {
                        CopyShareWidget widget = new CopyShareWidget("复制", WidgetNameConstants.COPY_ICON);
                        mList.add(widget);
                    }

                    if (!objShare.has("disableSystemShare") || !objShare.getBoolean("disableSystemShare")) {
                        MoreShareWidget widget = new MoreShareWidget("更多", WidgetNameConstants.MORE_ICON);
                        mList.add(widget);
                    }
                    // For webpage shares, a blank title, content or url from setShareParams is
                    // filled from the share input params, and a caller-supplied value is kept. For
                    // example, title "" with input title "Hello" becomes "Hello", while title "Hi"
                    // stays "Hi".
                    if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                        if (TextUtils.isEmpty(mTitle) && objShareInput.has("title") && objShareInput.getString("title").length() > 0) {
                            mTitle = objShareInput.getString("title");
                        }
                    }

                    if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                        if (TextUtils.isEmpty(mDesc) && objShareInput.has("content") && objShareInput.getString("content").length() > 0) {
                            mDesc = objShareInput.getString("content");
                        }
                    }

                    if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                        if (TextUtils.isEmpty(mUrl) && objShareInput.has("url") && objShareInput.getString("url").length() > 0) {
                            mUrl = objShareInput.getString("url");
                        }
                    }
                    if (TextUtils.isEmpty(mType)) {
                        if (objShareInput.has("type") && objShareInput.getString("type").length() > 0) {
                            mType = objShareInput.getString("type");
                        }
                    }

                    // A missing or recycled bitmap is replaced by a bundled asset named by the
                    // image input param. An IOException, such as a missing asset, is printed and
                    // leaves mBitmap as it was.
                    if (mBitmap == null || mBitmap.isRecycled()) {
                        if (objShareInput.has("image") && objShareInput.getString("image").length() > 0) {
                            try {
                                // The asset path is the constructAssetName result for gmu/gmu_icon
                                // followed by "/<image>.png", so image "logo" opens "<that
                                // base>/logo.png".
                                String imageIcon = String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png",objShareInput.getString("image"));
                                InputStream inputStream = mContext.getAssets().open(imageIcon);
                                mBitmap = BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Hands each widget the config stored under its name. Each widget initShareDialog adds is
     * constructed with a name that the same block also puts as a map key, which is what lets this
     * lookup find a config.
     */
    private void initShareWidget() {
        if (mList == null) {
            return;
        }
        for (IShareWidget shareWidget : mList) {
            GmuConfig gmuConfig = mAppIdConfigs.get(shareWidget.getName());
            JSONObject obj = gmuConfig.getConfig();
            shareWidget.init(mContext, obj);
        }

    }

    /**
     * 添加自定义的分享渠道
     *
     * @param widget
     */
    public void addShareWidget(IShareWidget widget) {
        // Inserts a custom channel into the current panel. It does nothing until setShareParams
        // has built a non-empty list, and it ignores a widget the list already contains. It does
        // not call init on the added widget.
        if (mList == null || mList.size() <= 0) {
            return;
        } else if (mList.contains(widget)) {
            return;
        } else {
            // Keeps the more entry last: if the last item is a MoreShareWidget named 更多, it is
            // removed, the new widget is appended, and more is put back. For example, [微信, 朋友圈,
            // 更多] plus X becomes [微信, 朋友圈, X, 更多], while [微信, QQ] plus X becomes [微信, QQ, X].
            boolean isShareMoreDialog = mList.get(mList.size() - 1) instanceof MoreShareWidget;
            boolean isShareMore = "更多".equals(mList.get(mList.size() - 1).getName());
            if (isShareMoreDialog && isShareMore) {
                IShareWidget shareWidget = mList.remove(mList.size() - 1);
                mList.add(widget);
                mList.add(shareWidget);
            } else {
                mList.add(widget);
            }
        }
    }

    /**
     * 显示分享面板
     */
    public void showShareDialog() {
        // Does nothing before setShareParams, or when no channel qualified. Each call creates a
        // new ActionSheetDialog and replaces the field, so shareDialogDismiss only closes the
        // latest one.
        if (mList == null) {
            return;
        }
        if (mList.size() > 0) {
            mShareSheetDialog = new ActionSheetDialog(mContext);
            mShareSheetDialog.setTitle("分享到");
            for (IShareWidget widget : mList) {
                // Each item is tagged with the widget's position in mList, and its listener
                // captures that same position. startShare reads mList by that index, so if the
                // list changes while the panel is open, a tap uses whichever widget now sits at
                // that position.
                mShareSheetDialog.addActionItem(mShareSheetDialog.new ActionItem(widget.getName(),
                        widget.getIcon(), mList.indexOf(widget), new OnSelectShareClickListener(mList.indexOf(widget))));
            }
            mShareSheetDialog.show();
        }
    }

    /**
     * 设置自定义实现分享结果的回调类
     *
     * @param iShareCallBack
     */
    public void setiShareCallBack(IShareCallBack iShareCallBack) {
        // One callback serves both panel and direct shares. share's failure paths clear it after
        // calling shareFailed, so it has to be set again for a later share to report.
        this.iShareCallBack = iShareCallBack;
    }

    /**
     * Click handler for one panel item; it stores the item's index in mList rather than the widget
     * itself.
     */
    private class OnSelectShareClickListener implements View.OnClickListener {
        private int index;

        @Override
        public void onClick(View v) {
            // The panel is closed before sharing starts, so it is gone by the time a widget or
            // share activity takes over.
            shareDialogDismiss();
            startShare(index);
        }

        public OnSelectShareClickListener(int index) {
            this.index = index;
        }
    }

    /**
     * Shares through the widget at the given panel position. Content comes from the fields set by
     * setShareParams, with blanks filled from the selected channel's input params. The filled
     * values stay in the fields, so a later tap on another channel keeps them instead of using
     * that channel's defaults.
     */
    private void startShare(int index) {
        if (mList == null) {
            return;
        }
        // Only an index past the end is rejected. With three widgets, index 3 shows the failure
        // toast and does not call the callback.
        if (mList.size() <= index) {
            MessageUtils.showToast(mContext, "分享失败");
            return;
        }

        //用渠道配置中的输入参数补全未设置的分享参数
        if (mAppIdConfigs != null) {
            // A blank webpage title, content or url takes the channel's input param value. mType
            // is taken from input only when empty, so the caller's type wins here, unlike share,
            // where the input type overrides it.
            GmuConfig config = mAppIdConfigs.get(mList.get(index).getName());
            if (config != null) {
                JSONObject obj = config.getInputParams();
                if (obj != null) {
                    if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                        if (TextUtils.isEmpty(mTitle) && obj.has("title") && obj.optString("title").length() > 0) {
                            mTitle = obj.optString("title");
                        }
                    }

                    if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                        if (TextUtils.isEmpty(mDesc) && obj.has("content") && obj.optString("content").length() > 0) {
                            mDesc = obj.optString("content");
                        }
                    }

                    if (mType.equals(SHARE_TYPE_WEBPAGE)) {
                        if (TextUtils.isEmpty(mUrl) && obj.has("url") && obj.optString("url").length() > 0) {
                            mUrl = obj.optString("url");
                        }
                    }
                    if (TextUtils.isEmpty(mType)) {
                        if (obj.has("type") && obj.optString("type").length() > 0) {
                            mType = obj.optString("type");
                        }
                    }

                    // Same asset fallback as in initShareDialog: a missing or recycled bitmap is
                    // replaced by "<asset base>/<image>.png", and a failed open leaves the bitmap
                    // unchanged.
                    if (mBitmap == null || mBitmap.isRecycled()) {
                        if (obj.has("image") && obj.optString("image").length() > 0) {
                            String imageIcon = String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", obj.optString("image"));
                            InputStream inputStream = null;
                            try {
                                inputStream = mContext.getAssets().open(imageIcon);
                                mBitmap = BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // 微博 and QQ widgets are not shared directly. A static actionStart method is looked up on
        // an activity class and invoked with the content, type, callback and widget. A reflection
        // error is printed and nothing further happens, so the callback is not told.
        if (mList.get(index).getName() == "微博") {
            Class<?> classWeiBo = ClassManager.getClass("com.wellebex.sharegmu.activity.WBShareActivity");
            try {
                Method methodWeiBo = classWeiBo.getDeclaredMethod("actionStart", Context.class, String.class, String.class,
                        String.class, Bitmap.class, String.class, IShareCallBack.class, IShareWidget.class);
                methodWeiBo.invoke(null, mContext, mTitle, mUrl, mDesc, mBitmap, mType, iShareCallBack, mList.get(index));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mList.get(index).getName() == "QQ") {
            Class<?> classQQ = ClassManager.getClass("com.wellebex.sharegmu.activity.QQShareActivity");
            try {
                Method methodQQ = classQQ.getDeclaredMethod("actionStart", Context.class, String.class, String.class,
                        String.class, Bitmap.class, String.class, IShareCallBack.class, IShareWidget.class);
                methodQQ.invoke(null, mContext, mTitle, mUrl, mDesc, mBitmap, mType, iShareCallBack, mList.get(index));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Other widgets receive the content and type first, then the callback, and only then
            // is share triggered, so the widget acts on the current values.
            mList.get(index).setParams(mContext, mTitle, mUrl, mDesc, mBitmap, mType);
            mList.get(index).setShareCallBack(iShareCallBack);
            mList.get(index).share();
        }
    }

    /**
     * 关闭分享dialog
     */
    public void shareDialogDismiss() {
        // Does nothing when no panel has been built or it is already closed.
        if (mShareSheetDialog != null && mShareSheetDialog.isShowing()) {
            mShareSheetDialog.dismiss();
        }
    }

    /**
     * 分享调用接口,分享方式及参数
     *
     * @param via          分享途径
     * @param title        分享的标题
     * @param url          分享的链接
     * @param desc         分享的内容
     * @param bitmap       分享的图片
     * @param type         分享的类型
     */
    public void share(final String via, Context context, String title, String url, String desc,
                      Bitmap bitmap, String type) {
        //接口调用参数不完整，提示错误并返回
        if (context == null || TextUtils.isEmpty(via)) {
            // share sends through one channel directly, without the panel. A null context or empty
            // via fails at once: a toast, then shareFailed, then the callback is cleared so it
            // fires only once.
            MessageUtils.showToast(context, "内部错误，分享失败");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }
        // The map is built here only when share is the first entry point. After a setShareParams
        // call, the existing map and its install-check results are reused, even if that call used
        // a different context.
        if(mAppIdConfigs == null){
            // initShareDialog reads mContext, which only setShareParams sets otherwise.
            mContext = context;
            initShareDialog();
        }
        JSONObject obj;
        JSONObject objInput;
        //分享类型，默认为webpage
        String szSrcType = (TextUtils.isEmpty(type) ? SHARE_TYPE_WEBPAGE : type);


        // Set by one of the via branches below, then initialized, given content and triggered
        // after the branch chain.
        IShareWidget shareWidget = null;

        if (mAppIdConfigs != null) {
            try {
                //如果为钉钉分享
                if (via.equals(SHARE_VIA_TYPE_DINGDING) && mAppIdConfigs.get("钉钉") != null) {
                    // Each via branch runs only when its constant matches and the map holds a
                    // config under that channel's name; otherwise the chain ends in the
                    // wrong-channel error. This one handles via dingtalk with the 钉钉 config.
                    GmuConfig value = mAppIdConfigs.get("钉钉");
                    obj = value.getConfig();
                    objInput = value.getInputParams();

                    if (objInput != null) {
                        // A non-empty input type overrides the caller's type. For example, a
                        // caller type of image with input type webpage becomes webpage, and the
                        // webpage fills below then apply.
                        if (objInput.has("type")) {
                            String strType = objInput.optString("type");
                            if (!TextUtils.isEmpty(strType)) {
                                szSrcType = strType;
                            }
                        }

                        // Only for webpage shares, a blank title, content or url takes the input
                        // value, and caller-supplied values are kept. These fills change the
                        // method's locals, not the singleton's fields.
                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(title)) {
                            String strTitle = objInput.optString("title");
                            if (!TextUtils.isEmpty(strTitle)) {
                                title = strTitle;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(desc)) {
                            String strDesc = objInput.optString("content");
                            if (!TextUtils.isEmpty(strDesc)) {
                                desc = strDesc;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(url)) {
                            String strUrl = objInput.optString("url");
                            if (!TextUtils.isEmpty(strUrl)) {
                                url = strUrl;
                            }
                        }

                        // A missing or recycled bitmap is replaced by the bundled asset named by
                        // the image input. With an empty image name nothing is opened, and an
                        // IOException leaves bitmap unchanged.
                        if ((bitmap == null || bitmap.isRecycled())) {
                            try {
                                String imageName = objInput.optString("image");
                                if (!TextUtils.isEmpty(imageName)) {
                                    String imageIcon = String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", imageName);
                                    InputStream inputStream = context.getAssets().open(imageIcon);
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                    inputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // When judgeAppIsInstalled is true and the client is absent, the share stops
                    // with a toast and a one-time shareFailed. A value getBoolean cannot read
                    // throws, and the outer catch turns that into the generic failure.
                    if (obj.has("judgeAppIsInstalled") && obj.getBoolean("judgeAppIsInstalled")) {
                        if (!CheckClientUtil.isDingdingInstall(context)) {
                            MessageUtils.showToast(context, "应用未安装!");
                            if (iShareCallBack != null) {
                                iShareCallBack.shareFailed();
                                iShareCallBack = null;
                            }
                            return;
                        }
                    }
                    // A new widget is constructed for every direct share rather than reusing one
                    // from mList. If construction throws, shareWidget stays null.
                    Class<?> classDTalk = ClassManager.getClass("com.wellebex.sharegmu.widget.DingDingShareWidget");
                    try {
                        Constructor constructorDTalk = classDTalk.getConstructor(String.class, int.class);
                        shareWidget = (IShareWidget) constructorDTalk.newInstance("钉钉", WidgetNameConstants.DINGDING_ICON);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (via.equals(SHARE_VIA_TYPE_FRIENDS) && mAppIdConfigs.get("朋友圈") != null) { //如果为微信朋友圈分享
                    // Same steps for the timeline, checked with isWxInstall. The 朋友圈 entry exists
                    // only if the timeline was enabled when the map was built.
                    GmuConfig valueFriend = mAppIdConfigs.get("朋友圈");
                    obj = valueFriend.getConfig();
                    objInput = valueFriend.getInputParams();

                    if (objInput != null) {
                        if (objInput.has("type")) {
                            String strType = objInput.optString("type");
                            if (!TextUtils.isEmpty(strType)) {
                                szSrcType = strType;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(title)) {
                            String strTitle = objInput.optString("title");
                            if (!TextUtils.isEmpty(strTitle)) {
                                title = strTitle;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(desc)) {
                            String strDesc = objInput.optString("content");
                            if (!TextUtils.isEmpty(strDesc)) {
                                desc = strDesc;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(url)) {
                            String strUrl = objInput.optString("url");
                            if (!TextUtils.isEmpty(strUrl)) {
                                url = strUrl;
                            }
                        }

                        if ((bitmap == null || bitmap.isRecycled())) {
                            try {
                                String imageName = objInput.optString("image");
                                if (!TextUtils.isEmpty(imageName)) {
                                    String imageIcon = String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", imageName);
                                    InputStream inputStream = context.getAssets().open(imageIcon);
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                    inputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (obj.has("judgeAppIsInstalled") && obj.getBoolean("judgeAppIsInstalled")) {
                        if (!CheckClientUtil.isWxInstall(context)) {
                            MessageUtils.showToast(context, "应用未安装!");
                            if (iShareCallBack != null) {
                                iShareCallBack.shareFailed();
                                iShareCallBack = null;
                            }
                            return;
                        }
                    }

                    Class<?> classFriend = ClassManager.getClass("com.wellebex.sharegmu.widget.FriendsCircleShareWidget");
                    try {
                        Constructor constructorFir = classFriend.getConstructor(String.class, int.class);
                        shareWidget = (IShareWidget) constructorFir.newInstance("朋友圈", WidgetNameConstants.FRIENDS_ICON);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (via.equals(SHARE_VIA_TYPE_QQ) && mAppIdConfigs.get("QQ") != null) {     //如果为QQ分享
                    // QQ branch. After init, the widget built here is dispatched by its name to
                    // the QQ activity rather than shared directly.
                    GmuConfig value = mAppIdConfigs.get("QQ");
                    obj = value.getConfig();
                    objInput = value.getInputParams();

                    if (objInput != null) {
                        if (objInput.has("type")) {
                            String strType = objInput.optString("type");
                            if (!TextUtils.isEmpty(strType)) {
                                szSrcType = strType;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(title)) {
                            String strTitle = objInput.optString("title");
                            if (!TextUtils.isEmpty(strTitle)) {
                                title = strTitle;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(desc)) {
                            String strDesc = objInput.optString("content");
                            if (!TextUtils.isEmpty(strDesc)) {
                                desc = strDesc;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(url)) {
                            String strUrl = objInput.optString("url");
                            if (!TextUtils.isEmpty(strUrl)) {
                                url = strUrl;
                            }
                        }

                        if ((bitmap == null || bitmap.isRecycled())) {
                            try {
                                String imageName = objInput.optString("image");
                                if (!TextUtils.isEmpty(imageName)) {
                                    String imageIcon = String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", imageName);
                                    InputStream inputStream = context.getAssets().open(imageIcon);
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                    inputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (obj.has("judgeAppIsInstalled") && obj.getBoolean("judgeAppIsInstalled")) {
                        if (!CheckClientUtil.isQQInstall(context)) {
                            MessageUtils.showToast(context, "应用未安装!");
                            if (iShareCallBack != null) {
                                iShareCallBack.shareFailed();
                                iShareCallBack = null;
                            }
                            return;
                        }
                    }
                    Class<?> classQQ = ClassManager.getClass("com.wellebex.sharegmu.widget.QQShareWidget");
                    try {
                        Constructor constructorQQ = classQQ.getConstructor(String.class, int.class);
                        shareWidget = (IShareWidget) constructorQQ.newInstance("QQ", WidgetNameConstants.QQ_ICON);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (via.equals(SHARE_VIA_TYPE_WEIBO) && mAppIdConfigs.get("微博") != null) {  //如果为微博分享
                    // Weibo branch, mirroring the others with the 微博 config and isWeiboInstall.
                    GmuConfig value = mAppIdConfigs.get("微博");
                    obj = value.getConfig();
                    objInput = value.getInputParams();

                    if (objInput != null) {
                        if (objInput.has("type")) {
                            String strType = objInput.optString("type");
                            if (!TextUtils.isEmpty(strType)) {
                                szSrcType = strType;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(title)) {
                            String strTitle = objInput.optString("title");
                            if (!TextUtils.isEmpty(strTitle)) {
                                title = strTitle;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(desc)) {
                            String strDesc = objInput.optString("content");
                            if (!TextUtils.isEmpty(strDesc)) {
                                desc = strDesc;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(url)) {
                            String strUrl = objInput.optString("url");
                            if (!TextUtils.isEmpty(strUrl)) {
                                url = strUrl;
                            }
                        }

                        if ((bitmap == null || bitmap.isRecycled())) {
                            try {
                                String imageName = objInput.optString("image");
                                if (!TextUtils.isEmpty(imageName)) {
                                    String imageIcon = String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", imageName);
                                    InputStream inputStream = context.getAssets().open(imageIcon);
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                    inputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    if (obj.has("judgeAppIsInstalled") && obj.getBoolean("judgeAppIsInstalled")) {
                        if (!CheckClientUtil.isWeiboInstall(context)) {
                            MessageUtils.showToast(context, "应用未安装!");
                            if (iShareCallBack != null) {
                                iShareCallBack.shareFailed();
                                iShareCallBack = null;
                            }
                            return;
                        }
                    }

                    Class<?> classWeiBo = ClassManager.getClass("com.wellebex.sharegmu.widget.SinaWeiboShareWidget");
                    try {
                        Constructor constructorWeiBo = classWeiBo.getConstructor(String.class, int.class);
                        shareWidget = (IShareWidget) constructorWeiBo.newInstance("微博", WidgetNameConstants.SINA_WEIBO_ICON);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (via.equals(SHARE_VIA_TYPE_WEIXIN) && mAppIdConfigs.get("微信") != null) {   //如果为微信分享
                    // weixin branch, using the 微信 config and isWxInstall.
                    GmuConfig value = mAppIdConfigs.get("微信");
                    obj = value.getConfig();
                    objInput = value.getInputParams();

                    if (objInput != null) {
                        if (objInput.has("type")) {
                            String strType = objInput.optString("type");
                            if (!TextUtils.isEmpty(strType)) {
                                szSrcType = strType;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(title)) {
                            String strTitle = objInput.optString("title");
                            if (!TextUtils.isEmpty(strTitle)) {
                                title = strTitle;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(desc)) {
                            String strDesc = objInput.optString("content");
                            if (!TextUtils.isEmpty(strDesc)) {
                                desc = strDesc;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(url)) {
                            String strUrl = objInput.optString("url");
                            if (!TextUtils.isEmpty(strUrl)) {
                                url = strUrl;
                            }
                        }

                        if ((bitmap == null || bitmap.isRecycled())) {
                            try {
                                String imageName = objInput.optString("image");
                                if (!TextUtils.isEmpty(imageName)) {
                                    String imageIcon = String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", imageName);
                                    InputStream inputStream = context.getAssets().open(imageIcon);
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                    inputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    if (obj.has("judgeAppIsInstalled") && obj.getBoolean("judgeAppIsInstalled")) {
                        if (!CheckClientUtil.isWxInstall(context)) {
                            MessageUtils.showToast(context, "应用未安装!");
                            if (iShareCallBack != null) {
                                iShareCallBack.shareFailed();
                                iShareCallBack = null;
                            }
                            return;
                        }
                    }
                    Class<?> classWe = ClassManager.getClass("com.wellebex.sharegmu.widget.WeiXinShareWidget");
                    try {
                        Constructor constructorWe = classWe.getConstructor(String.class, int.class);
                        shareWidget = (IShareWidget) constructorWe.newInstance("微信", WidgetNameConstants.WEIXIN_ICON);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (via.equals(SHARE_VIA_TYPE_SYSTEM) && mAppIdConfigs.get("更多") != null) {
                    // The system via looks up 更多, which exists when a socialsystem config parsed
                    // or the combined share config path ran. Unlike the other branches there is no
                    // install check; disableSystemShare and the file type decide what happens.
                    GmuConfig value = mAppIdConfigs.get("更多");
                    obj = value.getConfig();
                    objInput = value.getInputParams();

                    if (objInput != null) {
                        if (objInput.has("type")) {
                            String strType = objInput.optString("type");
                            if (!TextUtils.isEmpty(strType)) {
                                szSrcType = strType;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(title)) {
                            String strTitle = objInput.optString("title");
                            if (!TextUtils.isEmpty(strTitle)) {
                                title = strTitle;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(desc)) {
                            String strDesc = objInput.optString("content");
                            if (!TextUtils.isEmpty(strDesc)) {
                                desc = strDesc;
                            }
                        }

                        if (szSrcType.equals(SHARE_TYPE_WEBPAGE) && TextUtils.isEmpty(url)) {
                            String strUrl = objInput.optString("url");
                            if (!TextUtils.isEmpty(strUrl)) {
                                url = strUrl;
                            }
                        }

                        if ((bitmap == null || bitmap.isRecycled())) {
                            try {
                                String imageName = objInput.optString("image");
                                if (!TextUtils.isEmpty(imageName)) {
                                    String imageIcon = String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", imageName);
                                    InputStream inputStream = context.getAssets().open(imageIcon);
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                    inputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    // A null config, or a disableSystemShare that is absent or false, allows
                    // system sharing. Only a true value reaches the error toast in the else
                    // branch, and that path leaves the callback untouched.
                    if (obj == null || (!obj.has("disableSystemShare") || !obj.getBoolean("disableSystemShare"))) {
                        // File shares bypass the widget and open the system chooser for a local
                        // file; a blank url falls back to the input url.
                        if (szSrcType.equals(SHARE_TYPE_FILE)) {
                            if (TextUtils.isEmpty(url)) {
                                String strUrl = objInput.optString("url");
                                url = strUrl;
                            }

                            // Remote files are refused: any url starting with http, an https
                            // address included, shows an error toast and returns without calling
                            // the callback.
                            if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                                MessageUtils.showToast(context, "打开系统分享有误，原因:暂不支持远程地址的文件");
                                return;
                            }

                            // The url is used as a local path. Both the chooser and the file URI
                            // are tied to HybridCore's current activity rather than the context
                            // argument, and this path also returns without calling the callback.
                            File file = new File(url);
                            mSystemShare = new SystemShare.Builder(HybridCore.getInstance().getCurrentActivity())
                                    .setShareFileUri(ShareFileUtils.getFileUri(HybridCore.getInstance().getCurrentActivity(), file))
                                    .setTitle("分享到")
                                    .build();
                            mSystemShare.shareBySystem();
                            return;
                        }
                        // Any non-file type goes through a new MoreShareWidget.
                        shareWidget = new MoreShareWidget("更多", WidgetNameConstants.MORE_ICON);
                    } else {
                        MessageUtils.showToast(context, "打开系统分享有误，原因:配置了disableSystemShare或使用分享文件");
                        return;
                    }
                } else {
                    // Reached when via matches no constant, or when its channel has no config in
                    // the map, for example via weibo when no weibo config parsed.
                    MessageUtils.showToast(context, "错误的分享渠道名");
                    if (iShareCallBack != null) {
                        iShareCallBack.shareFailed();
                        iShareCallBack = null;
                    }
                    return;
                }

                // The chosen widget gets its channel config through init first, then is dispatched
                // as in startShare. 微博 and QQ go by reflection to an activity's static
                // actionStart; all others go through setParams, setShareCallBack and share. Every
                // route uses the locally filled content and the possibly overridden szSrcType.
                shareWidget.init(context, obj);
                if (shareWidget.getName() == "微博") {
                    Class<?> classWeiBo = ClassManager.getClass("com.wellebex.sharegmu.activity.WBShareActivity");
                    try {
                        Method methodWeiBo = classWeiBo.getDeclaredMethod("actionStart", Context.class, String.class, String.class,
                                String.class, Bitmap.class, String.class, IShareCallBack.class, IShareWidget.class);
                        methodWeiBo.invoke(null, context, title, url, desc, bitmap, szSrcType, iShareCallBack, shareWidget);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (shareWidget.getName() == "QQ") {
                    Class<?> classQQ = ClassManager.getClass("com.wellebex.sharegmu.activity.QQShareActivity");
                    try {
                        Method methodQQ = classQQ.getDeclaredMethod("actionStart", Context.class, String.class, String.class,
                                String.class, Bitmap.class, String.class, IShareCallBack.class, IShareWidget.class);
                        methodQQ.invoke(null, context, title, url, desc, bitmap, szSrcType, iShareCallBack, shareWidget);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    shareWidget.setParams(context, title, url, desc, bitmap, szSrcType);
                    shareWidget.setShareCallBack(iShareCallBack);
                    shareWidget.share();
                }
                // The normal path ends here. The catch below handles anything thrown above,
                // including JSONException from getBoolean.
                return;

            }catch (Exception e){
                // Any exception during selection or dispatch shows the generic failure toast and
                // fires shareFailed once, then clears the callback.
                e.printStackTrace();
                MessageUtils.showToast(context, "内部错误，分享失败");
                if (iShareCallBack != null) {
                    iShareCallBack.shareFailed();
                    iShareCallBack = null;
                }
            }

        }
    }
}
