/*
 * Holds the drawable resource ids of the share icons, read from the app's generated R class, so
 * each channel can refer to its icon by one constant.
 */
package com.wellebex.share.consts;

import com.wellebex.gmus.R;

/**
 * The icons of the share channels.
 */
public class WidgetNameConstants {
    public static final int QQ_ICON = R.drawable.share_qq;
    public static final int WEIXIN_ICON = R.drawable.share_weixin;
    public static final int FRIENDS_ICON = R.drawable.share_friends;
    public static final int SINA_WEIBO_ICON = R.drawable.share_weibo;
    public static final int DINGDING_ICON = R.drawable.share_dingding;
    public static final int COPY_ICON = R.drawable.share_copy;
    public static final int MORE_ICON = R.drawable.share_more;
}
