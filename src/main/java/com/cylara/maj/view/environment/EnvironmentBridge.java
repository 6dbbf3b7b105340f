/*
 * Answers page-side queries about the app, the device, the WebView and the network for a
 * JavaScript bridge. Each @JavascriptInterface method wraps its work in a BridgeAction whose
 * execute returns JSON text, then passes that action and the caller's callback id to the inherited
 * respond. getBridgeAPIs lists the name and versions of each bridge in the list given to the
 * constructor. getPlatformInformation combines app version data, Build fields, the os.arch
 * property and the WebView package from getWebViewPackageInfo into one JSON object.
 */
package com.cylara.maj.view.environment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.cylara.maj.view.bridge.core.BridgeAction;
import com.cylara.maj.view.bridge.core.BridgeBase;
import com.cylara.maj.view.bridge.core.BridgeContext;
import com.cylara.mobiaudit.AppComponents;

import java.lang.reflect.Method;
import java.util.List;

public class EnvironmentBridge extends BridgeBase {

    /**
     * Supplies the package name and the connectivity service used by isActiveNetworkWifi.
     */
    private final Context context;
    /**
     * The list reference is stored, not copied, so getBridgeAPIs reports whatever the list holds
     * at the moment it is called.
     */
    private final List<BridgeBase> bridges;

    public EnvironmentBridge(BridgeContext bridgeContext, Context context, List<BridgeBase> bridges) {
        super(bridgeContext);

        this.context = context;
        this.bridges = bridges;
    }

    @Override
    public String getBridgeName() {
        return "EnvironmentBridgeAPI";
    }

    @Override
    public String getBridgeVersion() {
        return "1.1.0";
    }

    @Override
    public int getBridgeVersionCode() {
        // Numeric form of the version, reported next to getBridgeVersion in the getBridgeAPIs
        // output.
        return 10100;
    }

    /**
     * Finds the package that supplies WebView. On API 26 and up it uses the public WebView call.
     * On API 21 to 25 it calls the static getLoadedPackageInfo of the hidden WebViewFactory class
     * through reflection, with null as the receiver. Any reflection failure is printed and yields
     * null, and below API 21 the result is also null, so callers must handle null.
     */
    @SuppressLint("PrivateApi")
    public PackageInfo getWebViewPackageInfo() {
        PackageInfo webViewPackage = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // For API level 26+
            webViewPackage = WebView.getCurrentWebViewPackage();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
                Method getLoadedPackageInfoMethod = webViewFactoryClass.getMethod("getLoadedPackageInfo");
                webViewPackage = (PackageInfo) getLoadedPackageInfoMethod.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return webViewPackage;
    }

    @JavascriptInterface
    public void getApplicationBaseURL(int callbackId) {
        final BridgeAction action = new BridgeAction() {
            @Override
            public String execute() {
                String applicationBaseURL = "https://ops.survey-platform.example";
                // JsonPrimitive.toString produces a quoted, escaped JSON string rather than the
                // raw text.
                return new JsonPrimitive(applicationBaseURL).toString();
            }
        };
        respond(callbackId, action);
    }

    @JavascriptInterface
    public void getApplicationInstallID(int callbackId) {
        final BridgeAction action = new BridgeAction() {
            @Override
            public String execute() {
                String applicationInstallID = AppComponents.getInstance().getInstallId();
                return new JsonPrimitive(applicationInstallID).toString();
            }
        };
        respond(callbackId, action);
    }

    @JavascriptInterface
    public void getBridgeAPIs(int callbackId) {
        final BridgeAction action = new BridgeAction() {
            @Override
            public String execute() {
                // Builds one object per bridge with name, version and versionInt, in list order;
                // an empty list gives the text [].
                JsonArray apis = new JsonArray();
                for (BridgeBase nextBridge : bridges) {
                    JsonObject nextApi = new JsonObject();
                    nextApi.addProperty("name", nextBridge.getBridgeName());
                    nextApi.addProperty("version", nextBridge.getBridgeVersion());
                    nextApi.addProperty("versionInt", nextBridge.getBridgeVersionCode());
                    apis.add(nextApi);
                }
                return apis.toString();
            }
        };
        respond(callbackId, action);
    }

    @JavascriptInterface
    public void getPlatformInformation(int callbackId) {
        final BridgeAction action = new BridgeAction() {
            @Override
            public String execute() {
                String applicationType = "Mobile App";
                String applicationName = "MobiAudit";

                JsonObject platform = new JsonObject();
                platform.addProperty("applicationType", applicationType);
                platform.addProperty("applicationName", applicationName);

                platform.addProperty("mobileAppVerion", AppComponents.getAppVersionName());
                platform.addProperty("mobileAppVerionInt", AppComponents.getAppVersionCode());

                // Reports the package name at run time next to a fixed base package id, so the
                // page receives both.
                platform.addProperty("mobileAppPackageId", context.getPackageName());
                String basePackageId = "com.example.mobiaudit";
                platform.addProperty("mobileAppBasePackageId", basePackageId);

                // Carries the same app version name as the mobileAppVerion key above.
                platform.addProperty("version", AppComponents.getAppVersionName());

                platform.addProperty("manufacturer", android.os.Build.MANUFACTURER);
                platform.addProperty("product", android.os.Build.MODEL);
                platform.addProperty("productCode", android.os.Build.PRODUCT);

                // Falls back to the plain text WebView when no package info is found. Otherwise it
                // joins package name and version name with a space, so package p with version 90.0
                // gives "p 90.0".
                String layoutEngine = "WebView";
                PackageInfo webViewPackage = getWebViewPackageInfo();
                if (webViewPackage != null) {
                    layoutEngine = webViewPackage.packageName + " " + webViewPackage.versionName;
                }
                platform.addProperty("layoutEngine", layoutEngine);

                JsonObject os = new JsonObject();
                // Architecture comes from the JVM os.arch property and the version from
                // Build.VERSION.RELEASE; the nested object goes under the key os.
                os.addProperty("architecture", System.getProperty("os.arch"));
                os.addProperty("family", "Android");
                os.addProperty("version", android.os.Build.VERSION.RELEASE);
                os.addProperty("string", "Android " + android.os.Build.VERSION.RELEASE);
                platform.add("os", os);

                // For app version 2.3 on a device with manufacturer M, model X and release 12, the
                // description is "<name> 2.3 on M X (Android 12)", where <name> is the fixed
                // application name above.
                String description = applicationName + " " + AppComponents.getAppVersionName();
                description += " on " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
                description += " (Android " + android.os.Build.VERSION.RELEASE + ")";
                platform.addProperty("description", description);

                return platform.toString();
            }
        };
        respond(callbackId, action);
    }

    @JavascriptInterface
    public void getUserAgent(int callbackId) {
        final BridgeAction action = new BridgeAction() {
            @Override
            public String execute() {
                String userAgent = AppComponents.getUserAgent();
                return new JsonPrimitive(userAgent).toString();
            }
        };
        respond(callbackId, action);
    }

    @JavascriptInterface
    public void getWebDebuggingEnabled(int callbackId) {
        final BridgeAction action = new BridgeAction() {
            @Override
            public String execute() {
                // Serialized as the bare JSON literal true or false.
                boolean enabled = AppComponents.isWebDebuggingEnabled();
                return new JsonPrimitive(enabled).toString();
            }
        };
        respond(callbackId, action);
    }

    @JavascriptInterface
    public void isActiveNetworkWifi(int callbackId) {
        final BridgeAction action = new BridgeAction() {
            @Override
            public String execute() {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // False both when there is no active network and when the active network is of
                // another type, so a missing connection is not reported as an error.
                boolean isWifi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
                return new JsonPrimitive(isWifi).toString();
            }
        };
        respond(callbackId, action);
    }

}
