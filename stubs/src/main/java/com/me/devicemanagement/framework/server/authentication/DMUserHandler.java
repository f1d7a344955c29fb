// Stand-in for the host server's class: sign-in is not rebuilt, every request runs as user 1, admin.
package com.me.devicemanagement.framework.server.authentication;

public class DMUserHandler {
    private static final Long LOGIN_ID = 1L;

    public static Long getLoginId() {
        return LOGIN_ID;
    }

    public static String getUserName(Long loginId) {
        return LOGIN_ID.equals(loginId) ? "admin" : null;
    }
}
