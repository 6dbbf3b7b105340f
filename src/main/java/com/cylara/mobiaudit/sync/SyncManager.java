/*
 * Runs a sync over the stored profiles and keeps the outcome for callers to read. run clears the
 * last outcome, picks the profiles and calls syncProfile for each one. Every failure becomes one
 * line in errors, so one profile's failure does not stop the others. syncProfile signs in with a
 * stored token or a cookie login, uploads the surveys marked submitted, then downloads the inbox
 * and hands it to InboxStore. Each change is followed by notifyChanged, on which InboxStore saves.
 */
package com.cylara.mobiaudit.sync;

import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyStateHolder;
import com.cylara.mobiaudit.sync.exceptions.AuthRequiredException;
import com.cylara.mobiaudit.sync.exceptions.HttpStatusException;
import com.cylara.mobiaudit.util.RequestBuilder;
import com.cylara.mobiaudit.util.UrlUtils;
import com.google.gson.Gson;

import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The state of the sync: whether it runs, the errors and the conflicts of the last run. A run
 * logs in to each profile's site, sends the surveys that wait as submitted and downloads the
 * inbox.
 */
public class SyncManager {
    private static final SyncManager instance = new SyncManager();

    public volatile boolean running;
    public volatile boolean conflicted;
    /**
     * These are synchronized lists, so another thread can read them while a run adds to them.
     */
    public final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> conflicts = Collections.synchronizedList(new ArrayList<String>());
    private SyncSettings settings = new SyncSettings();

    public static SyncManager getInstance() {
        return instance;
    }

    public void start(SyncSettings settings) {
        this.settings = settings;
    }

    /**
     * Returns true when a site refused a profile's password.
     */
    public boolean run(boolean upload, boolean download) {
        errors.clear();
        conflicts.clear();
        conflicted = false;
        boolean passwordRefused = false;
        ProfileManager profileManager = ProfileManager.getInstance();
        List<Profile> profiles = profileManager.getProfiles();
        if (settings.isActiveProfileOnly()) {
            // Keeps only the profiles equal to the active one, as judged by Profile.equals.
            profiles.retainAll(Collections.singletonList(profileManager.getActiveProfile()));
        }
        for (Profile profile : profiles) {
            try {
                syncProfile(profile, upload, download);
            } catch (AuthRequiredException e) {
                passwordRefused = true;
                errors.add(profile.getUsername() + "@" + profile.getUrlShort() + ": the site refused the password.");
            } catch (Exception e) {
                // An HttpStatusException adds its "Error <code> <text>" message, for example
                // "Error 0 null" when no response arrived.
                errors.add(profile.getUsername() + "@" + profile.getUrlShort() + ": " + e.getMessage());
            }
        }
        return passwordRefused;
    }

    private void syncProfile(Profile profile, boolean upload, boolean download) throws Exception {
        // One cookie store per profile carries the login's session cookies into every data request
        // that follows.
        CookieStore store = new BasicCookieStore();
        String token = null;
        if (profile.isOAuth()) {
            token = AuthTokens.getToken(profile.getId());
        } else {
            SessionLogin.login(profile.getUsername(), profile.getPassword(), profile.getUrl(), store);
        }

        Inbox inbox = InboxStore.getInstance().getInbox(profile.getId());
        // Iterates over a copy so that inbox.removeSurvey can change the inbox's list while the
        // loop runs.
        for (Survey survey : new ArrayList<>(inbox.getSurveys())) {
            if (!upload || !survey.submitted) {
                continue;
            }
            RequestBuilder req = dataRequest(profile, store, token);
            req.setMethod("POST");
            req.addHeader("Content-Type", "application/x-www-form-urlencoded");
            req.setPostBody("submit=" + UrlUtils.encode(survey.surveyId));
            String answer = req.executePost();
            // Runs before the null check; checkSession ignores null, so a failed post still
            // reaches the status checks below.
            checkSession(answer);
            if (answer != null) {
                inbox.removeSurvey(survey);
                SurveyStateHolder.getInstance().notifyChanged();
            } else if (req.getStatusCode() == HttpStatus.SC_CONFLICT) {
                conflicted = true;
                conflicts.add(survey.name);
            } else {
                throw new HttpStatusException(req.getStatusCode(), req.getStatusText());
            }
        }

        if (download) {
            RequestBuilder req = dataRequest(profile, store, token);
            String json = req.execute();
            if (json == null) {
                throw new HttpStatusException(req.getStatusCode(), req.getStatusText());
            }
            checkSession(json);
            // putInbox keeps the local ids and submitted flags of surveys it already knows. The
            // notify that follows saves the inboxes.
            InboxStore.getInstance().putInbox(profile.getId(), new Gson().fromJson(json, Inbox.class));
            SurveyStateHolder.getInstance().notifyChanged();
        }
    }

    /**
     * The site answers {} or [] at /open/data.asp when it did not accept the session.
     */
    private static void checkSession(String json) throws AuthRequiredException {
        if ("{}".equals(json) || "[]".equals(json)) {
            throw new AuthRequiredException();
        }
    }

    private static RequestBuilder dataRequest(Profile profile, CookieStore store, String token) {
        RequestBuilder req = new RequestBuilder();
        req.setUrl(profile.getUrl() + "/open/data.asp");
        req.setCookieStore(store);
        if (token != null) {
            req.addHeader("Authorization", "Bearer " + token);
        }
        return req;
    }
}
