/*
 * Opens a new AuthStateStore under the authState key on each call. getToken reads a profile's
 * access token from its stored AuthState as it is stored, or returns null when the profile has
 * none.
 */
package com.cylara.mobiaudit.sync;

import com.cylara.maj.view.switchprofile.storage.AuthStateStore;
import com.cylara.mobiaudit.AppComponents;

import net.openid.appauth.AuthState;

/**
 * The OAuth profiles' AuthStates, saved under their profile ids.
 */
public class AuthTokens {
    public static final String STORE_KEY = "authState";

    public static AuthStateStore getStore() {
        return new AuthStateStore(STORE_KEY, AppComponents.getContext());
    }

    public static String getToken(String profileId) {
        AuthState authState = getStore().load(profileId);
        return authState == null ? null : authState.getAccessToken();
    }
}
