/*
 * Holds the state that every channel's share() reads. init stores the context and config;
 * setParams stores the context again together with the content; setShareCallBack stores the
 * listener. Subclasses implement share() and end it with report, which forwards to the callback
 * when one is set. contentIntent turns the content into an ACTION_SEND intent, first writing an
 * image share's bitmap to a cache file. setParams must come before share, because the content
 * fields start out null.
 */
package com.wellebex.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.wellebex.share.ShareFileUtils;
import com.wellebex.share.manager.ShareManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * What every channel keeps: its name, icon, config, the content to share and the callback.
 */
public abstract class BaseShareWidget implements IShareWidget {
    protected final String mName;
    protected final int mIcon;
    protected JSONObject mConfig;
    protected Context mContext;
    protected String mTitle;
    protected String mUrl;
    protected String mDesc;
    protected Bitmap mBitmap;
    protected String mType;
    protected IShareCallBack mCallBack;

    public BaseShareWidget(String name, int icon) {
        mName = name;
        mIcon = icon;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getIcon() {
        return mIcon;
    }

    @Override
    public void init(Context context, JSONObject config) {
        mContext = context;
        mConfig = config;
    }

    @Override
    public void setParams(Context context, String title, String url, String desc, Bitmap bitmap, String type) {
        mContext = context;
        mTitle = title;
        mUrl = url;
        mDesc = desc;
        mBitmap = bitmap;
        mType = type;
    }

    @Override
    public void setShareCallBack(IShareCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Does nothing when no callback was set, so a share can run without a listener.
     */
    protected void report(boolean success) {
        if (mCallBack != null) {
            if (success) {
                mCallBack.shareSuccess();
            } else {
                mCallBack.shareFailed();
            }
        }
    }

    /** A send intent with the image, for an image share that has one, else with title, text and link. */
    protected Intent contentIntent() throws IOException {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // An image share whose bitmap is missing or recycled falls through to text, since a
        // recycled bitmap cannot be compressed.
        if (ShareManager.SHARE_TYPE_IMAGE.equals(mType) && mBitmap != null && !mBitmap.isRecycled()) {
            // Every image share overwrites this one fixed cache file.
            File file = new File(mContext.getCacheDir(), "share/share.png");
            // Creates the share folder under the cache directory; getUriForFile throws if the
            // provider does not cover this folder.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, ShareFileUtils.getFileUri(mContext, file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            StringBuilder text = new StringBuilder();
            // Joins the non-empty parts with newlines in title, description, link order. For
            // example, title "A", an empty description and link "u" give "A\nu".
            for (String part : new String[]{mTitle, mDesc, mUrl}) {
                if (!TextUtils.isEmpty(part)) {
                    text.append(text.length() > 0 ? "\n" : "").append(part);
                }
            }
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        }
        // Starting an activity from a context that is not an activity needs the new-task flag.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
