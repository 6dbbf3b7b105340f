/*
 * Keeps listeners in the order they were added. On notifyChanged it calls each one's
 * onSurveyListUpdate on the calling thread while holding the holder's lock. A listener added twice
 * is called twice, and removeListener drops one occurrence.
 */
package com.cylara.mobiaudit.model;

import java.util.ArrayList;

/**
 * Tells its listeners when surveys change state.
 */
public class SurveyStateHolder {
    private static final SurveyStateHolder instance = new SurveyStateHolder();
    private final ArrayList<SurveyStateListener> listeners = new ArrayList<>();

    public static SurveyStateHolder getInstance() {
        return instance;
    }

    public synchronized void addListener(SurveyStateListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(SurveyStateListener listener) {
        listeners.remove(listener);
    }

    public synchronized void notifyChanged() {
        for (SurveyStateListener listener : listeners) {
            listener.onSurveyListUpdate();
        }
    }

    public interface SurveyStateListener {
        void onSurveyListUpdate();
    }
}
