/*
 * Keeps every profile as one JSON list in ProfileStorage under key "profiles" and id "all", and
 * keeps the active profile's id under id "active". Each read deserializes a fresh list, so a
 * change to a returned Profile lasts only when a method here saves the whole list again. The
 * synchronized methods do their read, change and save under the manager's lock. logout ties
 * removing a profile to clearing its session, its inbox, its stored auth state and its page
 * database.
 */
package com.cylara.mobiaudit.model;

import com.cylara.maj.view.bridge.session.SessionManager;
import com.cylara.mobiaudit.AppComponents;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.sync.AuthTokens;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The stored profiles and the active one, kept in ProfileStorage across restarts.
 */
public class ProfileManager {
    private static final ProfileManager instance = new ProfileManager();

    public static ProfileManager getInstance() {
        return instance;
    }

    public synchronized ArrayList<Profile> getProfiles() {
        String json = ProfileStorage.getValue("profiles", "all");
        if (json == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<Profile>>() {}.getType());
    }

    private void saveProfiles(ArrayList<Profile> profiles) {
        ProfileStorage.putValue("profiles", "all", new Gson().toJson(profiles));
    }

    /**
     * Matches by id, so a null or unknown id finds nothing and returns null.
     */
    public Profile getProfile(String profileId) {
        for (Profile profile : getProfiles()) {
            if (profile.getId().equals(profileId)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * With no active id stored, getProfile(null) returns null.
     */
    public Profile getActiveProfile() {
        return getProfile(ProfileStorage.getValue("profiles", "active"));
    }

    public boolean isActive(Profile profile) {
        return profile.equals(getActiveProfile());
    }

    public void activateProfile(String profileId) {
        ProfileStorage.putValue("profiles", "active", profileId);
    }

    public void clearActiveProfile() {
        activateProfile(null);
    }

    public synchronized String addProfile(String username, String password, String url) {
        return addProfile(new Profile(username, password, url, false, null));
    }

    public synchronized String addProfile(Profile profile) {
        ArrayList<Profile> profiles = getProfiles();
        profiles.add(profile);
        saveProfiles(profiles);
        return profile.getId();
    }

    public synchronized void setPassword(String profileId, String password) {
        ArrayList<Profile> profiles = getProfiles();
        // getProfile returns a copy from a separate read, so indexOf finds this list's entry
        // through Profile.equals. An unknown id gives index -1, and get then throws.
        profiles.get(profiles.indexOf(getProfile(profileId))).setPassword(password);
        saveProfiles(profiles);
    }

    /**
     * Removes the profile with its session, inbox, sign-in state and page storage.
     */
    public synchronized void logout(String profileId) {
        ArrayList<Profile> profiles = getProfiles();
        profiles.remove(getProfile(profileId));
        saveProfiles(profiles);
        // The active id is cleared only when it belongs to this profile; another active profile
        // stays active.
        if (profileId.equals(ProfileStorage.getValue("profiles", "active"))) {
            clearActiveProfile();
        }
        SessionManager.getInstance().removeSession(profileId);
        InboxStore.getInstance().removeInbox(profileId);
        ProfileStorage.putValue(AuthTokens.STORE_KEY, profileId, null);
        AppComponents.getContext().deleteDatabase(profileId + "StorageApi");
    }
}
