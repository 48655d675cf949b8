// Stand-in for the WeChat moments share module (com.wellebex.sharegmu, not served): hands the content to com.tencent.mm.
package com.wellebex.sharegmu.widget;

public class FriendsCircleShareWidget extends AppShareWidget {

    public FriendsCircleShareWidget(String name, int icon) {
        super(name, icon, "com.tencent.mm");
    }
}
