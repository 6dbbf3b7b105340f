package com.cylara.mobiaudit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;

import java.util.HashMap;
import java.util.UUID;

/**
 * Holds the application context, the install id and the state kept between activities.
 */
public class AppComponents {
    public static final String APPLICATION_BASE_URL = "https://ops.survey-platform.example";

    private static final AppComponents instance = new AppComponents();
    private static Context context;
    private final HashMap<String, Object> stateStore = new HashMap<>();

    public static AppComponents getInstance() {
        return instance;
    }

    public static void initialize(Context context) {
        AppComponents.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    private static SharedPreferences getPreferences() {
        return context.getSharedPreferences("AppComponents", Context.MODE_PRIVATE);
    }

    /**
     * Makes the install id at the first start.
     */
    public void init() {
        if (getInstallId() == null) {
            getPreferences().edit().putString("installId", UUID.randomUUID().toString()).commit();
        }
    }

    public String getInstallId() {
        return getPreferences().getString("installId", null);
    }

    public HashMap<String, Object> getStateStore() {
        return stateStore;
    }

    private static PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getAppVersionName() {
        return getPackageInfo().versionName;
    }

    public static int getAppVersionCode() {
        return getPackageInfo().versionCode;
    }

    /**
     * The app's WebView keeps the default user agent.
     */
    public static String getUserAgent() {
        return WebSettings.getDefaultUserAgent(context);
    }

    /**
     * WebView debugging is on in debuggable builds.
     */
    public static boolean isWebDebuggingEnabled() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
