/*
 * Looks up a string resource by its name through getIdentifier in the app's package. A name with
 * no such resource yields id 0, and getString then throws Resources.NotFoundException.
 */
package com.cylara.mobiaudit.model.localization;

import android.content.Context;

import com.cylara.mobiaudit.AppComponents;

/**
 * The app's texts by their string resource names.
 */
public class Localizer {
    private static final Localizer instance = new Localizer();

    public static Localizer getInstance() {
        return instance;
    }

    public String getString(String key) {
        Context context = AppComponents.getContext();
        return context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
    }
}
