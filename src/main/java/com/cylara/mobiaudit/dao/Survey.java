package com.cylara.mobiaudit.dao;

/**
 * A survey of an inbox. The profile is kept out of the JSON the page gets.
 */
public class Survey {
    public String id;
    public String surveyId;
    public String name;
    public String acceptanceRequired;
    public boolean submitted;
    private transient Profile profile;

    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
