// Stand-in for the DingTalk share module (com.wellebex.sharegmu, not served): hands the content to com.alibaba.android.rimet.
package com.wellebex.sharegmu.widget;

public class DingDingShareWidget extends AppShareWidget {

    public DingDingShareWidget(String name, int icon) {
        super(name, icon, "com.alibaba.android.rimet");
    }
}
