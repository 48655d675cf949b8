/*
 * Wraps contentIntent in a system chooser and starts it. Success is reported as soon as the
 * chooser starts, not when a target is picked. Any exception, such as the image file failing to
 * write, shows a failure toast and reports failure.
 */
package com.wellebex.share.widget;

import android.content.Intent;

import com.wellebex.share.utils.MessageUtils;

/**
 * 更多: hands the content to the system chooser.
 */
public class MoreShareWidget extends BaseShareWidget {

    public MoreShareWidget(String name, int icon) {
        super(name, icon);
    }

    @Override
    public void share() {
        try {
            Intent chooser = Intent.createChooser(contentIntent(), "分享到");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(chooser);
            report(true);
        } catch (Exception e) {
            MessageUtils.showToast(mContext, "分享失败");
            report(false);
        }
    }
}
