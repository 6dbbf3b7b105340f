/*
 * Checks the notifications bridge for the active profile: registration details, showing a local
 * notification, and starting the app from a tapped notification or a system-tray push. It also
 * covers passing a received push to the running page, and availability and permission answers.
 * Notifications are read back from the shadowed NotificationManager. A tap is simulated by taking
 * the intent saved in a notification's content PendingIntent and passing it to start() or
 * controller.newIntent(). consumeStartedFromNotification answers from the intent the app started
 * with, and a second call answers null.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.cylara.maj.view.notifications.NotificationsBridge;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.fcm.MyFirebaseMessagingService;
import com.cylara.mobiaudit.model.ProfileManager;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class NotificationsTest extends AppTest {
    private static final String BRIDGE = "NotificationsBridgeApi";

    private NotificationsBridge notifications() {
        return bridge(BRIDGE);
    }

    /**
     * Calls register under the given id and parses its answer as a JSON object.
     */
    private JsonObject registered(int id) throws Exception {
        notifications().register(id);
        return JsonParser.parseString(result(BRIDGE, id)).getAsJsonObject();
    }

    @Test
    public void registerDescribesTheActiveProfile() throws Exception {
        String id = addProfile("alice", "secret");
        start();
        // For a password profile, the answer names its id, the SM Shopper profile type and the
        // Firebase project id.
        JsonObject shopper = registered(1);
        assertEquals(id, shopper.get("profileId").getAsString());
        assertEquals("SM Shopper", shopper.get("profileType").getAsString());
        assertEquals("mobiaudit-local", shopper.get("firebaseProjectId").getAsString());

        // Activating a profile built with a UUID changes the type to Velocity and adds that UUID,
        // while the device registration token stays the same across both profiles.
        Profile velocity = new Profile("vera", null, site.getUrl(), true, "uuid-1");
        ProfileManager.getInstance().addProfile(velocity);
        ProfileManager.getInstance().activateProfile(velocity.getId());
        JsonObject oAuth = registered(2);
        assertEquals("Velocity", oAuth.get("profileType").getAsString());
        assertEquals("uuid-1", oAuth.get("velocityUser").getAsString());
        assertEquals(shopper.get("registrationToken"), oAuth.get("registrationToken"));
    }

    @Test
    public void registerFailsWithoutProfileOrToken() throws Exception {
        start();
        // With no profile, register fails on the missing profile. Once a profile exists, clearing
        // the active network makes getting a token fail instead.
        notifications().register(1);
        assertEquals("ERROR_NO_ACTIVE_PROFILE", errorCode(BRIDGE, 1));
        addProfile("alice", "secret");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        notifications().register(2);
        assertEquals("ERROR_REGISTRATION_FAILED", errorCode(BRIDGE, 2));
    }

    @Test
    public void aTappedNotificationStartsTheAppOnItsProfile() throws Exception {
        String bob = addProfile("bob", "secret");
        addProfile("alice", "secret");
        start();
        // A real 2x2 PNG file is written so that the notification can load a picture; the %s in
        // the payload takes its URI.
        File png = File.createTempFile("picture", ".png");
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        String payload = "{\"message\":{\"title\":\"Hello\",\"body\":\"New survey\",\"image\":\"%s\",\"data\":{\"profile_id\":\"" + bob + "\"}}}";
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Request 4 points at a missing file. The notification is still shown and answered with
        // null, but it has no picture. cancelAll clears it, so get(0) below finds the next
        // notification.
        notifications().showNotification(4, String.format(payload, png.toURI() + ".missing"));
        assertNull(result(BRIDGE, 4));
        assertNull(shadowOf(manager).getAllNotifications().get(0).extras.get(Notification.EXTRA_PICTURE));
        manager.cancelAll();
        payload = String.format(payload, png.toURI());
        notifications().showNotification(1, payload);
        assertNull(result(BRIDGE, 1));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New survey", notification.extras.getString(Notification.EXTRA_TEXT));
        // The intent the notification would fire when tapped is taken from its PendingIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

        // Starting with the tap intent activates bob, the profile named in the payload's data,
        // although alice was the active profile.
        start(tap);
        assertEquals(bob, ProfileManager.getInstance().getActiveProfile().getId());
        notifications().consumeStartedFromNotification(2);
        // The first consume returns the original message with profileChanged true. The second gets
        // null, so the start data is handed out only once.
        notifications().consumeStartedFromNotification(3);
        JsonObject started = JsonParser.parseString(result(BRIDGE, 2)).getAsJsonObject();
        assertTrue(started.get("profileChanged").getAsBoolean());
        JsonObject tapped = JsonParser.parseString(payload).getAsJsonObject();
        assertEquals(tapped.get("message"), started.get("message"));
        assertNull(result(BRIDGE, 3));
        // Delivering the same intent to the running activity fires MessageClicked with the whole
        // original payload as JSON text.
        controller.newIntent(tap);
        assertEquals(tapped, JsonParser.parseString(event(BRIDGE, "NotificationApi.MessageClicked").get(2).getAsString()));
    }

    @Test
    public void aPushMessageTappedInTheSystemTrayStartsTheApp() throws Exception {
        addProfile("alice", "secret");
        // These extras stand for a push tapped in the system tray. message_id and the other extras
        // become fields of the message, and since no profile is named, profileChanged stays false.
        start(new Intent().putExtra("google.message_id", "m-1").putExtra("from", "123").putExtra("survey", "s9"));
        notifications().consumeStartedFromNotification(1);
        JsonObject started = JsonParser.parseString(result(BRIDGE, 1)).getAsJsonObject();
        assertFalse(started.get("profileChanged").getAsBoolean());
        assertEquals("m-1", started.getAsJsonObject("message").get("message_id").getAsString());
        assertEquals("s9", started.getAsJsonObject("message").getAsJsonObject("data").get("survey").getAsString());

        // A later tray intent delivered while the app runs fires MessageClicked carrying the new
        // message id.
        controller.newIntent(new Intent().putExtra("google.message_id", "m-2"));
        assertTrue(event(BRIDGE, "NotificationApi.MessageClicked").get(2).getAsString().contains("m-2"));
    }

    @Test
    public void messagesReachTheRunningPage() throws Exception {
        start();
        Bundle push = new Bundle();
        push.putString("gcm.notification.title", "Pushed");
        push.putString("gcm.notification.body", "Body");
        push.putString("survey", "s1");
        // The gcm.notification keys become the title and body, and a plain key such as survey
        // becomes a data entry of the MessageReceived event.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        JsonObject message = JsonParser.parseString(event(BRIDGE, "NotificationApi.MessageReceived").get(2).getAsString())
                .getAsJsonObject().getAsJsonObject("message");
        assertEquals("Pushed", message.get("title").getAsString());
        assertEquals("s1", message.getAsJsonObject("data").get("survey").getAsString());
    }

    @Test
    public void availabilityAndPermission() throws Exception {
        start();
        // In this test environment, notifications are reported as available and the permission as
        // granted.
        notifications().isNotificationsAvailable(1);
        notifications().getPermissionStatus(2);
        assertEquals("true", result(BRIDGE, 1));
        assertEquals("granted", result(BRIDGE, 2));
    }
}
