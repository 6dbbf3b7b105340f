package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Survey;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * An inbox per profile id, made empty on first use. Submitted surveys wait in it until a sync
 * sends them.
 */
public class InboxStore {
    private static final InboxStore instance = new InboxStore();
    private final HashMap<String, Inbox> inboxes = new HashMap<>();

    public static InboxStore getInstance() {
        return instance;
    }

    public synchronized Inbox getInbox(String profileId) {
        Inbox inbox = inboxes.get(profileId);
        if (inbox == null) {
            inbox = new Inbox();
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
