/*
 * Holds one profile's cookie store, created empty for each instance, plus a last-login time that
 * stays null until code in this package sets it.
 */
package com.cylara.maj.view.bridge.session;

import java.util.Date;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public class SessionCookies {
    private CookieStore cookieStore = new BasicCookieStore();
    Date lastLoginTime;

    public SessionCookies() {

    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public Date getLastLoginTime() {
        return lastLoginTime;
    }
}
