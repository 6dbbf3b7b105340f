package com.cylara.maj.view.bridge.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * An error the page receives as {"code": ..., "message": ..., "data": {...}}.
 */
public class BridgeError extends RuntimeException {
    private final String code;
    private final JsonObject data = new JsonObject();

    public BridgeError(String code, String message) {
        super(message);
        this.code = code;
    }

    public void putData(String key, Object value) {
        data.add(key, new Gson().toJsonTree(value));
    }

    public String getCode() {
        return code;
    }

    public JsonObject getData() {
        return data;
    }
}
