// Stand-in for the social share modules (com.wellebex.sharegmu, not served): their SDKs and apps are hosts, so a
// channel hands the content to the named app with a plain send intent and reports whether the app took it.
package com.wellebex.sharegmu.widget;

import android.content.Intent;

import com.wellebex.share.utils.MessageUtils;
import com.wellebex.share.widget.BaseShareWidget;

public abstract class AppShareWidget extends BaseShareWidget {
    private final String mPackageName;

    protected AppShareWidget(String name, int icon, String packageName) {
        super(name, icon);
        mPackageName = packageName;
    }

    @Override
    public void share() {
        try {
            Intent intent = contentIntent().setPackage(mPackageName);
            if (intent.resolveActivity(mContext.getPackageManager()) == null) {
                MessageUtils.showToast(mContext, "应用未安装!");
                report(false);
                return;
            }
            mContext.startActivity(intent);
            report(true);
        } catch (Exception e) {
            report(false);
        }
    }
}
