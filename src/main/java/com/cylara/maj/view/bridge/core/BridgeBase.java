package com.cylara.maj.view.bridge.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * A JavaScript bridge. Answers and events reach the page by evaluating
 * window.nativeBridgeCallback(bridge, id, error, result) and
 * window.nativeBridgeEvent(bridge, event, data) in the WebView on the UI thread.
 */
public abstract class BridgeBase {
    private final BridgeContext context;

    public BridgeBase(BridgeContext context) {
        this.context = context;
    }

    public abstract String getBridgeName();

    public abstract String getBridgeVersion();

    /**
     * major*10000 + minor*100 + patch of getBridgeVersion().
     */
    public abstract int getBridgeVersionCode();

    /**
     * Runs the action and answers with its result, or with its error when it throws.
     */
    public void respond(int id, BridgeAction action) {
        String result;
        try {
            result = action.execute();
        } catch (Exception e) {
            respond(id, e, null);
            return;
        }
        respond(id, null, result);
    }

    /**
     * Runs an action that answers later by itself; answers here only when it throws.
     */
    public void executeDeferred(int id, BridgeAction action) {
        try {
            action.execute();
        } catch (Exception e) {
            respond(id, e, null);
        }
    }

    public void respond(int id, Exception error, String result) {
        String errorJson = "null";
        if (error != null) {
            JsonObject json = new JsonObject();
            boolean bridgeError = error instanceof BridgeError;
            json.addProperty("code", bridgeError ? ((BridgeError) error).getCode() : "ERROR_NATIVE_EXCEPTION");
            json.addProperty("message", error.getMessage());
            json.add("data", bridgeError ? ((BridgeError) error).getData() : new JsonObject());
            errorJson = json.toString();
        }
        evaluate("window.nativeBridgeCallback(" + quote(getBridgeName()) + ", " + id + ", " + errorJson + ", " + quote(result) + ")");
    }

    public void fireEvent(String name, String data) {
        evaluate("window.nativeBridgeEvent(" + quote(getBridgeName()) + ", " + quote(name) + ", " + quote(data) + ")");
    }

    public void runOnUiThread(Runnable runnable) {
        context.getActivity().runOnUiThread(runnable);
    }

    private static String quote(String value) {
        return value == null ? "null" : new JsonPrimitive(value).toString();
    }

    private void evaluate(final String script) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.getWebView().evaluateJavascript(script, null);
            }
        });
    }
}
