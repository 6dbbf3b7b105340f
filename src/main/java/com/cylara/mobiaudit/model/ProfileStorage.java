package com.cylara.mobiaudit.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylara.mobiaudit.AppComponents;

/**
 * Values kept per key and id across restarts. A null value removes the entry.
 */
public class ProfileStorage {

    private static SharedPreferences getPreferences() {
        return AppComponents.getContext().getSharedPreferences("ProfileStorage", Context.MODE_PRIVATE);
    }

    public static String getValue(String key, String id) {
        return getPreferences().getString(key + ":" + id, null);
    }

    public static void putValue(String key, String id, String value) {
        getPreferences().edit().putString(key + ":" + id, value).commit();
    }
}
