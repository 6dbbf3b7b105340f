/*
 * Checks that, with notification permission denied, starting the app asks for that permission,
 * loads a page under AppComponents.APPLICATION_BASE_URL into the WebView, and makes every name in
 * BRIDGES reachable through bridge().
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {
    /**
     * Each name is looked up with bridge(); a null lookup fails the assertion, with the name as
     * its message.
     */
    private static final String[] BRIDGES = {"AppWrapperBridgeAPI", "EnvironmentBridgeAPI", "InboxBridgeAPI",
            "MapCaptureBridgeAPI", "NetworkManagerBridgeAPI", "NotificationsBridgeApi", "ProfilesBridgeAPI",
            "ScreenBridgeAPI", "StorageBridgeAPI", "StorageBridgeAPI2", "AppSynchronizationBridgeAPI"};

    @Test
    public void theLauncherStartsThePageWithEveryBridge() throws Exception {
        // The permission is denied before start(); the test then expects it first among the
        // permissions the app last asked for.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith(AppComponents.APPLICATION_BASE_URL));
        for (String name : BRIDGES) {
            assertNotNull(name, bridge(name));
            System.out.println("The page finds " + name);
        }
    }
}
