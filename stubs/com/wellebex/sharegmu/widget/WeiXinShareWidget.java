// Stand-in for the WeChat chats share module (com.wellebex.sharegmu, not served): hands the content to com.tencent.mm.
package com.wellebex.sharegmu.widget;

public class WeiXinShareWidget extends AppShareWidget {

    public WeiXinShareWidget(String name, int icon) {
        super(name, icon, "com.tencent.mm");
    }
}
