/*
 * Passes push messages to the app in two ways. onMessageReceived turns an incoming message into a
 * JSON object with title, body, image and data, and hands it to the page through the
 * NotificationsBridge of the running MobiAudit. When no activity is running, the message is
 * dropped. showNotification posts a system notification; tapping it starts MobiAudit with the
 * payload's message and the profile id as extras, and loadPicture fetches its optional picture.
 */
package com.cylara.mobiaudit.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.NEWmobiAudit.R;
import com.cylara.maj.view.notifications.NotificationsBridge;
import com.cylara.mobiaudit.MobiAudit;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Hands push messages to the running page and posts notifications that open the app.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * showNotification creates this channel before every post; creating a channel whose id already
     * exists makes no second one.
     */
    private static final String CHANNEL_ID = "messages";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        MobiAudit mobiAudit = MobiAudit.getRunning();
        if (mobiAudit == null) {
            return;
        }
        // Notification fields go in only when the message has a notification part. A null title,
        // body or image URL is stored as JSON null, because addProperty turns a null string into
        // JsonNull.
        JsonObject message = new JsonObject();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            message.addProperty("title", notification.getTitle());
            message.addProperty("body", notification.getBody());
            message.addProperty("image", notification.getImageUrl() == null ? null : notification.getImageUrl().toString());
        }
        // The data map of string pairs becomes a JSON object under "data", even when it is empty.
        message.add("data", new Gson().toJsonTree(remoteMessage.getData()));
        mobiAudit.getWebFragment().getBridge(NotificationsBridge.class).onNotificationReceived(message);
    }

    /**
     * Tapping the notification opens the app with the payload's message and the profile id, so
     * the page gets it in the same shape as a received one. A non-empty image is loaded from its
     * URL on the calling thread and shown as a big picture; one that can't be loaded is left out.
     */
    public static void showNotification(Context context, String profileId, String title, String body, String image, String payload) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        // The payload must be a JSON object with a "message" member, or this line throws. The
        // extra holds that member's JSON text.
        Intent intent = new Intent(context, MobiAudit.class)
                .putExtra(MobiAudit.EXTRA_KEY_NOTIFICATION_PAYLOAD, JsonParser.parseString(payload).getAsJsonObject().get("message").toString())
                .putExtra(MobiAudit.EXTRA_KEY_PROFILE_ID, profileId);
        // The truncated clock is used as both the request code and the notification id. Each post
        // therefore gets its own PendingIntent instead of FLAG_UPDATE_CURRENT rewriting an earlier
        // one's extras, and it does not replace an earlier notification.
        int id = (int) System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // image must not be null, since isEmpty is called on it.
        Bitmap picture = image.isEmpty() ? null : loadPicture(image);
        if (picture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
        }
        manager.notify(id, builder.build());
    }

    private static Bitmap loadPicture(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
