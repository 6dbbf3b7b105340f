/*
 * Base class for Robolectric tests that launch MobiAudit against a local site server and watch the
 * scripts its web page receives. Each test starts the app through start() and sets up profiles,
 * inboxes or an OAuth sign-in with the helpers. It then drives the page's JavaScript bridges.
 * Finally it waits with await, answer, result, errorCode or event for the matching script among
 * those RecordingWebView recorded. The waiting helpers idle the main looper between checks.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cylara.maj.view.profiles.ProfilesBridge;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.SiteServer;

/**
 * Starts MobiAudit as its launcher does, against the stand-in site, and plays the page.
 */
@RunWith(AppTest.Runner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppTest {
    /**
     * android-all holds Android's old org.apache.http, which lacks what HttpClient 4.5 has: the
     * app's HttpClient is taken from its own jar.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http")
                    .build();
        }
    }

    /**
     * Static, so one server with its single user serves every test in the JVM; startSite creates
     * it only on the first test.
     */
    protected static SiteServer site;
    protected ActivityController<MobiAudit> controller;
    protected MobiAudit app;

    @Before
    public void startSite() throws Exception {
        // Emptied before each test so that await sees only this test's scripts.
        RecordingWebView.scripts.clear();
        // Must run before anything reads ProfileStorage or other stores through
        // AppComponents.getContext().
        AppComponents.initialize(RuntimeEnvironment.getApplication());
        // As allowed at an earlier start; StartTest takes it back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        if (site == null) {
            site = new SiteServer(0);
            site.addUser("alice", "secret");
        }
    }

    protected MobiAudit start() {
        return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.NEWmobiAudit"));
    }

    protected MobiAudit start(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // the helpers read its fragment.
        controller = Robolectric.buildActivity(MobiAudit.class, intent).setup();
        app = controller.get();
        return app;
    }

    protected String addProfile(String username, String password) {
        String id = ProfileManager.getInstance().addProfile(username, password, site.getUrl());
        ProfileManager.getInstance().activateProfile(id);
        return id;
    }

    /**
     * A site where nothing listens.
     */
    protected static String closedSite() throws Exception {
        // Binding port 0 gets a free port, and the socket is closed before the URL is used, so
        // connections there are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "https://localhost:" + socket.getLocalPort();
        }
    }

    /**
     * Three surveys in the profile's inbox, local ids l1..l3, server ids s1..s3.
     */
    protected Inbox fillInbox(String profileId) {
        // Adds to the in-memory inbox without calling notifyChanged, so nothing is saved to
        // ProfileStorage until something notifies. The surveys start out unsubmitted.
        Inbox inbox = InboxStore.getInstance().getInbox(profileId);
        for (int i = 1; i <= 3; i++) {
            Survey survey = new Survey();
            survey.id = "l" + i;
            survey.surveyId = "s" + i;
            survey.name = "Survey " + i;
            survey.acceptanceRequired = "1";
            inbox.getSurveys().add(survey);
        }
        return inbox;
    }

    /**
     * Signs alice in through ProfilesBridgeAPI.addWithOAuth. The device's browser is the test's:
     * it logs in on the site, follows the authorization URL and hands the redirect back.
     */
    protected void signInWithOAuth() throws Exception {
        // A browser package plus a resolver entry for browsable http and https views, so the app's
        // OAuth flow finds a browser to start.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.signatures = new Signature[]{new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(browser);
        ResolveInfo resolved = new ResolveInfo();
        resolved.activityInfo = new ActivityInfo();
        resolved.activityInfo.packageName = browser.packageName;
        resolved.activityInfo.name = "Browser";
        resolved.filter = new IntentFilter(Intent.ACTION_VIEW);
        resolved.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        resolved.filter.addDataScheme("http");
        resolved.filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE), resolved);

        ProfilesBridge profiles = bridge("ProfilesBridgeAPI");
        profiles.addWithOAuth(90, "{\"url\":\"" + site.getUrl() + "\"}");
        ShadowActivity.IntentForResult started = null;
        // Polls up to 500 times at 20 ms each, idling the looper so the bridge's work can start
        // the authorization activity.
        for (int i = 0; i < 500 && started == null; i++) {
            idle();
            started = shadowOf(app).getNextStartedActivityForResult();
            Thread.sleep(20);
        }
        assertEquals(MobiAudit.REQUEST_OAUTH, started.requestCode);

        // Logs in directly over HTTP to get a session cookie. Reading a header sends the request,
        // and only the name=value part before the first semicolon is kept.
        HttpURLConnection login = (HttpURLConnection) new URL(site.getUrl() + "/login").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write("username=alice&password=secret".getBytes(StandardCharsets.UTF_8));
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        // authIntent carries the authorization URL the browser would open.
        Intent browse = started.intent.getParcelableExtra("authIntent");
        HttpURLConnection authorize = (HttpURLConnection) new URL(browse.getData().toString()).openConnection();
        // Redirects stay off so that the Location header, the app's redirect URI with the
        // authorization response, can be read instead of followed.
        authorize.setInstanceFollowRedirects(false);
        authorize.setRequestProperty("Cookie", cookie);
        Uri redirect = Uri.parse(authorize.getHeaderField("Location"));

        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));
        // Rebuilds the response from the stored request and the redirect, as the browser's return
        // would deliver it, and hands it to the activity as the OAuth result.
        Intent result = new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent();
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, result);
        // Waits, again up to about ten seconds, until an active profile exists, which shows that
        // the sign-in finished.
        for (int i = 0; i < 500 && ProfileManager.getInstance().getActiveProfile() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    protected WebView webView() {
        return findWebView((ViewGroup) app.getWebFragment().getView());
    }

    /**
     * Looks only at direct children; a WebView nested deeper is not found, and null comes back.
     */
    private static WebView findWebView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView) {
                return (WebView) child;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected <T> T bridge(String name) {
        // Unchecked cast: asking for the wrong type fails with a ClassCastException where the
        // result is assigned.
        return (T) shadowOf(webView()).getJavascriptInterface(name);
    }

    protected static void idle() {
        // Runs the tasks due on the main looper now; delayed ones stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The answer to a call: [bridge, id, error, result].
     */
    protected JsonArray answer(String bridgeName, int id) throws InterruptedException {
        // The trailing ", " pins the id, so waiting for id 9 does not match a callback for id 90.
        return arguments(await("nativeBridgeCallback(\"" + bridgeName + "\", " + id + ", "));
    }

    protected String result(String bridgeName, int id) throws InterruptedException {
        JsonArray answer = answer(bridgeName, id);
        assertTrue(answer.toString(), answer.get(2).isJsonNull());
        // getAsString works only for a primitive result; JSON null maps to Java null.
        return answer.get(3).isJsonNull() ? null : answer.get(3).getAsString();
    }

    protected String errorCode(String bridgeName, int id) throws InterruptedException {
        // Returns the error object's code string; it fails if the call ended without an error.
        return answer(bridgeName, id).get(2).getAsJsonObject().get("code").getAsString();
    }

    /**
     * An event the page got: [bridge, event, data].
     */
    protected JsonArray event(String bridgeName, String name) throws InterruptedException {
        // The closing quote after the name keeps "sync" from matching an event named "syncDone".
        return arguments(await("nativeBridgeEvent(\"" + bridgeName + "\", \"" + name + "\""));
    }

    private static JsonArray arguments(String script) {
        // Takes the text between the first ( and the last ) and parses it as a JSON array, so
        // f("P", 90, null, "x") gives ["P",90,null,"x"].
        return JsonParser.parseString("[" + script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')) + "]").getAsJsonArray();
    }

    /**
     * The first script the page got that holds the text, waiting up to ten seconds for it.
     */
    protected String await(String text) throws InterruptedException {
        // Idles before each scan so queued tasks can post their scripts. Scripts recorded earlier
        // in the same test also match, and the first match in recording order wins.
        for (int i = 0; i < 500; i++) {
            idle();
            for (String script : RecordingWebView.scripts) {
                if (script.contains(text)) {
                    return script;
                }
            }
            Thread.sleep(20);
        }
        fail("The page got no script with " + text + ": " + RecordingWebView.scripts);
        return null;
    }
}
