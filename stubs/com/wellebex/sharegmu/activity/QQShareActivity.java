// Stand-in for the QQ share module's activity (com.wellebex.sharegmu, not served): the SDK's own screen is a host,
// so actionStart hands the content straight to the channel.
package com.wellebex.sharegmu.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.wellebex.share.widget.IShareCallBack;
import com.wellebex.share.widget.IShareWidget;

public class QQShareActivity extends Activity {

    public static void actionStart(Context context, String title, String url, String desc, Bitmap bitmap, String type,
                                   IShareCallBack callBack, IShareWidget widget) {
        WBShareActivity.actionStart(context, title, url, desc, bitmap, type, callBack, widget);
    }
}
