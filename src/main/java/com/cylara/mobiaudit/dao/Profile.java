package com.cylara.mobiaudit.dao;

import android.net.Uri;

import com.cylara.maj.view.bridge.session.SessionManager;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

import java.util.UUID;

/**
 * A stored account: a username and password on a site, or an OAuth sign-in to it.
 */
public class Profile {
    private final String id = UUID.randomUUID().toString();
    private final String username;
    private String password;
    private final String url;
    private final boolean oAuth;
    private final String velocityUserUuid;
    private final String storageDBPassword = UUID.randomUUID().toString();

    public Profile(String username, String password, String url, boolean oAuth, String velocityUserUuid) {
        this.username = username;
        this.password = password;
        this.url = url;
        this.oAuth = oAuth;
        this.velocityUserUuid = velocityUserUuid;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlShort() {
        return Uri.parse(url).getHost();
    }

    public boolean isOAuth() {
        return oAuth;
    }

    public String getVelocityUserUuid() {
        return velocityUserUuid;
    }

    public String getStorageDBPassword() {
        return storageDBPassword;
    }

    /**
     * The profile's cookies are those of its session: the session is replaced by one holding
     * the given cookies, or by none.
     */
    public void setCookieStore(CookieStore cookieStore) {
        SessionManager.getInstance().removeSession(id);
        if (cookieStore != null) {
            CookieStore sessionStore = SessionManager.getInstance().getOrCreateSession(id).getCookieStore();
            for (Cookie cookie : cookieStore.getCookies()) {
                sessionStore.addCookie(cookie);
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Profile && id.equals(((Profile) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
