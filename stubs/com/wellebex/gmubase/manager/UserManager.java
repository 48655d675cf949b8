// Stand-in for the Light container's UserManager (com.wellebex.gmubase, not served): sign-in is a host service, so the
// user is whatever the container set as the "uid" and "nickname" settings ("" for none).
package com.wellebex.gmubase.manager;

public class UserManager {

    public static String getUid() {
        String uid = AppConfig.getConfig("uid");
        return uid != null ? uid : "";
    }

    public static String getNickname() {
        String nickname = AppConfig.getConfig("nickname");
        return nickname != null ? nickname : "";
    }
}
