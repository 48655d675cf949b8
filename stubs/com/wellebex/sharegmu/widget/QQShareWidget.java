// Stand-in for the QQ share module (com.wellebex.sharegmu, not served): hands the content to com.tencent.mobileqq.
package com.wellebex.sharegmu.widget;

public class QQShareWidget extends AppShareWidget {

    public QQShareWidget(String name, int icon) {
        super(name, icon, "com.tencent.mobileqq");
    }
}
