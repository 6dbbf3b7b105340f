/*
 * Stores AppAuth AuthState objects in ProfileStorage as JSON strings, one per id under the key
 * given at construction.
 */
package com.cylara.maj.view.switchprofile.storage;

import android.content.Context;

import com.cylara.mobiaudit.model.ProfileStorage;

import net.openid.appauth.AuthState;

import org.json.JSONException;

// Keeps serialized auth states per id under a fixed storage key
public class AuthStateStore {
    private final String key;

    public AuthStateStore(String key, Context context) {
        this.key = key;
    }

    public AuthState load(String id) {
        String json = ProfileStorage.getValue(key, id);
        if (json != null) {
            try {
                // Missing and unparseable entries both yield null, so callers cannot tell them
                // apart.
                return AuthState.jsonDeserialize(json);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    public void save(String id, AuthState authState) {
        ProfileStorage.putValue(key, id, authState.jsonSerializeString());
    }
}
