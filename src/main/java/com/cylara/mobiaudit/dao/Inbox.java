package com.cylara.mobiaudit.dao;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A profile's surveys and details. Local ids are the app's own, server survey ids the site's.
 */
public class Inbox {
    public InboxDetails inboxDetails;
    private ArrayList<Survey> surveys = new ArrayList<>();

    public ArrayList<Survey> getSurveys() {
        return surveys;
    }

    public Survey getSurveyById(String id) {
        return getSurveysById().get(id);
    }

    public HashMap<String, Survey> getSurveysById() {
        HashMap<String, Survey> map = new HashMap<>();
        for (Survey survey : surveys) {
            map.put(survey.id, survey);
        }
        return map;
    }

    public HashMap<String, Survey> getSurveysByServerSurveyId() {
        HashMap<String, Survey> map = new HashMap<>();
        for (Survey survey : surveys) {
            map.put(survey.surveyId, survey);
        }
        return map;
    }

    public void removeSurvey(Survey survey) {
        surveys.remove(survey);
    }
}
