/*
 * Gives access to one shared SessionRegistry and counts a session as valid when its last login is
 * under 19 minutes old, so exactly 19 minutes fails.
 */
package com.cylara.maj.view.bridge.session;

import java.util.Date;

public class SessionManager {
    private static final SessionRegistry instance = new SessionRegistry();

    public static SessionRegistry getInstance() {
        return instance;
    }

    public static boolean isSessionValid(SessionCookies session, String url) {
        return session.getLastLoginTime() != null && (new Date().getTime() - session.getLastLoginTime().getTime()) < 19 * 60 * 1000;
    }
}
