package com.cylara.mobiaudit.dao;

/**
 * The inbox owner's details, as the site sends them.
 */
public class InboxDetails {
    public String fName;
    public String lName;
    public String email;
    public String language;
    public String login;
}
