package com.cylara.mobiaudit.sync;

/**
 * What a sync run covers: every profile, or only the active one.
 */
public class SyncSettings {
    private boolean activeProfileOnly;

    public boolean isActiveProfileOnly() {
        return activeProfileOnly;
    }

    public void setActiveProfileOnly(boolean activeProfileOnly) {
        this.activeProfileOnly = activeProfileOnly;
    }
}
