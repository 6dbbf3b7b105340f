/*
 * Maps profile ids to session cookies in an unsynchronized HashMap. Removal stores null instead of
 * deleting the key, and getOrCreateSession treats null like a missing entry and installs a fresh
 * empty session.
 */
package com.cylara.maj.view.bridge.session;

import java.util.HashMap;

public class SessionRegistry {
    private HashMap<String, SessionCookies> sessions = new HashMap<String, SessionCookies>();

    private void storeSession(String profileId, SessionCookies session) {
        sessions.put(profileId, session);
    }

    public void removeSession(String profileId) {
        storeSession(profileId, null);
    }

    public SessionCookies getOrCreateSession(String profileId) {
        SessionCookies session = sessions.get(profileId);

        if (session == null) {
            session = new SessionCookies();
            storeSession(profileId, session);
        }

        return session;
    }
}
