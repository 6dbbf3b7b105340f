package com.cylara.maj.view.bridge.core;

/**
 * One bridge call's work. Its result is answered to the page as a JS string, or null.
 */
public abstract class BridgeAction {
    public abstract String execute();
}
