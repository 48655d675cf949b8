// Stand-in for the Weibo share module (com.wellebex.sharegmu, not served): hands the content to com.sina.weibo.
package com.wellebex.sharegmu.widget;

public class SinaWeiboShareWidget extends AppShareWidget {

    public SinaWeiboShareWidget(String name, int icon) {
        super(name, icon, "com.sina.weibo");
    }
}
