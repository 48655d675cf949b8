package com.wellebex.share.widget;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * One share channel of the panel: its name and icon, its gmu config, and the share itself.
 */
public interface IShareWidget {
    String getName();

    int getIcon();

    void init(Context context, JSONObject config);

    void setParams(Context context, String title, String url, String desc, Bitmap bitmap, String type);

    void setShareCallBack(IShareCallBack callBack);

    void share();
}
