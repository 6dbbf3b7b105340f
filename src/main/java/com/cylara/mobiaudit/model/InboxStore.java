package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Survey;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An inbox per profile id, kept in ProfileStorage across restarts and made empty on first use.
 * Submitted surveys wait in it until a sync sends them. Every change to the surveys is followed
 * by SurveyStateHolder.notifyChanged(), on which the inboxes are saved.
 */
public class InboxStore implements SurveyStateHolder.SurveyStateListener {
    private static final String STORE_KEY = "inbox";
    private static final InboxStore instance = new InboxStore();
    private final HashMap<String, Inbox> inboxes = new HashMap<>();

    static {
        SurveyStateHolder.getInstance().addListener(instance);
    }

    public static InboxStore getInstance() {
        return instance;
    }

    public synchronized Inbox getInbox(String profileId) {
        Inbox inbox = inboxes.get(profileId);
        if (inbox == null) {
            String json = ProfileStorage.getValue(STORE_KEY, profileId);
            inbox = json == null ? new Inbox() : new Gson().fromJson(json, Inbox.class);
            inboxes.put(profileId, inbox);
        }
        return inbox;
    }

    /**
     * Takes a downloaded inbox. A survey already known keeps its local id and submitted state;
     * a new one gets a local id.
     */
    public synchronized void putInbox(String profileId, Inbox inbox) {
        HashMap<String, Survey> known = getInbox(profileId).getSurveysByServerSurveyId();
        for (Survey survey : inbox.getSurveys()) {
            Survey old = known.get(survey.surveyId);
            survey.id = old != null ? old.id : UUID.randomUUID().toString();
            survey.submitted = old != null && old.submitted;
        }
        inboxes.put(profileId, inbox);
    }

    public synchronized void removeInbox(String profileId) {
        inboxes.remove(profileId);
        ProfileStorage.putValue(STORE_KEY, profileId, null);
    }

    @Override
    public synchronized void onSurveyListUpdate() {
        for (Map.Entry<String, Inbox> entry : inboxes.entrySet()) {
            ProfileStorage.putValue(STORE_KEY, entry.getKey(), new Gson().toJson(entry.getValue()));
        }
    }

    public synchronized void markSubmitted(List<Survey> surveys) {
        for (Survey survey : surveys) {
            survey.submitted = true;
        }
    }

    public synchronized boolean hasUnsynchronizedData(String profileId) {
        for (Survey survey : getInbox(profileId).getSurveys()) {
            if (survey.submitted) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasData(String profileId) {
        return !getInbox(profileId).getSurveys().isEmpty();
    }
}
