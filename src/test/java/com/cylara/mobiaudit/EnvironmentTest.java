/*
 * Exercises the environment, app-wrapper, screen-orientation and map-capture bridges of a started
 * app. Each bridge method is called with a numbered request id, and the answer filed under that id
 * is read back afterwards. Every test calls start() first, then looks the bridge up by its name.
 * The asserts check the JSON text of answers, started intents, the requested orientation, events
 * sent to the page, or a decoded image. Request ids only need to be distinct within one bridge so
 * that each answer can be read separately.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;

import com.cylara.maj.view.bridge2.AppWrapperBridge;
import com.cylara.maj.view.capture.MapCaptureBridge;
import com.cylara.maj.view.environment.EnvironmentBridge;
import com.cylara.maj.view.screenbridge.ScreenOrientationBridge;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class EnvironmentTest extends AppTest {
    /**
     * Bridge names shared by the bridge lookups and the answer and event reads in each test.
     */
    private static final String ENVIRONMENT = "EnvironmentBridgeAPI";
    private static final String WRAPPER = "AppWrapperBridgeAPI";
    private static final String SCREEN = "ScreenBridgeAPI";

    @Test
    public void environmentDescribesTheApp() throws Exception {
        start();
        EnvironmentBridge environment = bridge(ENVIRONMENT);
        // Seven calls with ids 1 to 7 are issued before any answer is read, and each answer is
        // then fetched by its id, so the asserts below need not follow the call order.
        environment.getApplicationBaseURL(1);
        environment.getApplicationInstallID(2);
        environment.getBridgeAPIs(3);
        environment.getPlatformInformation(4);
        environment.getUserAgent(5);
        environment.getWebDebuggingEnabled(6);
        environment.isActiveNetworkWifi(7);
        // String answers come back as JSON string literals, hence the quotes added around the
        // expected base URL.
        assertEquals("\"" + AppComponents.APPLICATION_BASE_URL + "\"", result(ENVIRONMENT, 1));
        JsonArray bridges = JsonParser.parseString(result(ENVIRONMENT, 3)).getAsJsonArray();
        // Exactly 11 bridges are expected, and the two contains checks pin the name, version and
        // versionInt of two of them as serialized JSON text, so the order of their fields matters.
        assertEquals(11, bridges.size());
        assertTrue(bridges.toString().contains("{\"name\":\"EnvironmentBridgeAPI\",\"version\":\"1.1.0\",\"versionInt\":10100}"));
        assertTrue(bridges.toString().contains("{\"name\":\"StorageBridgeAPI2\",\"version\":\"2.0.0\",\"versionInt\":20000}"));
        JsonObject platform = JsonParser.parseString(result(ENVIRONMENT, 4)).getAsJsonObject();
        // The keys are read with the exact spelling the platform answer uses.
        assertEquals("1.0.0", platform.get("mobileAppVerion").getAsString());
        assertEquals(1, platform.get("mobileAppVerionInt").getAsInt());
        assertEquals("\"" + WebSettings.getDefaultUserAgent(app) + "\"", result(ENVIRONMENT, 5));
        // Boolean answers are bare JSON literals, so they compare as unquoted text.
        assertEquals("false", result(ENVIRONMENT, 6));
        assertEquals("false", result(ENVIRONMENT, 7));

        // The install ID is kept before a second start(), and request 8 on the new start must
        // return the same ID, so the ID survives an app restart.
        String installId = result(ENVIRONMENT, 2);
        start();
        ((EnvironmentBridge) bridge(ENVIRONMENT)).getApplicationInstallID(8);
        assertEquals(installId, result(ENVIRONMENT, 8));
    }

    @Test
    public void theWrapperOpensLinksAndPassesBackTaps() throws Exception {
        start();
        AppWrapperBridge wrapper = bridge(WRAPPER);
        // Request 1 carries a src URL and request 2 an empty object; the missing src is what makes
        // request 2 fail with invalid parameters.
        wrapper.openInBrowser(1, "{\"src\":\"https://localhost/help\"}");
        wrapper.openInBrowser(2, "{}");
        // A successful open answers with null.
        assertEquals(null, result(WRAPPER, 1));
        // The browser launch shows up as the next started activity, a VIEW intent whose data is
        // the given URL.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://localhost/help", opened.getDataString());
        assertEquals("ERROR_INVALID_PARAMETERS", errorCode(WRAPPER, 2));

        // The event check expects the back press to be passed to the page as a NativeBackButtonTap
        // event.
        app.onBackPressed();
        event(WRAPPER, "AppWrapper.NativeBackButtonTap");
    }

    @Test
    public void theScreenLocksUnlocksAndReportsTurns() throws Exception {
        start();
        ScreenOrientationBridge screen = bridge(SCREEN);
        // The orientation is read before any lock, so request 1 reports portrait, the starting
        // configuration of this test.
        screen.orientationGet(1);
        screen.orientationLock(2, "landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
        // "sideways" is not a known orientation, so request 3 fails; the unlock after it resets
        // the requested orientation to SCREEN_ORIENTATION_UNSPECIFIED.
        screen.orientationLock(3, "sideways");
        screen.orientationUnlock(4);
        assertEquals("{\"orientation\":\"portrait\"}", result(SCREEN, 1));
        // A successful lock answers with an empty status string.
        assertEquals("{\"status\":\"\"}", result(SCREEN, 2));
        assertEquals("ERROR_INVALID_PARAMETERS", errorCode(SCREEN, 3));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.getRequestedOrientation());

        // Switching the qualifiers to landscape and delivering a configuration change makes the
        // bridge fire ScreenOrientationChange, whose JSON payload is element 2 of the event.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals("{\"orientation\":\"landscape\"}", event(SCREEN, "ScreenOrientationChange").get(2).getAsString());
    }

    @Test
    public void aCaptureIsAPngOfTheMap() throws Exception {
        start();
        ((MapCaptureBridge) bridge("MapCaptureBridgeAPI")).capture(1);
        String uri = JsonParser.parseString(result("MapCaptureBridgeAPI", 1)).getAsString();
        assertTrue(uri.startsWith("data:image/png;base64,"));
        // The base64 part after the data URI prefix is decoded into PNG bytes, and then into a
        // bitmap.
        byte[] png = Base64.decode(uri.substring("data:image/png;base64,".length()), Base64.DEFAULT);
        Bitmap capture = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The map is the first child fragment of the web fragment, and the capture must match its
        // laid-out size; the nonzero width check rules out comparing two empty sizes.
        View map = app.getWebFragment().getChildFragmentManager().getFragments().get(0).getView();
        assertTrue(map.getWidth() > 0);
        assertEquals(map.getWidth(), capture.getWidth());
        assertEquals(map.getHeight(), capture.getHeight());
    }
}
