/*
 * Bridges push notifications between the app and a WebView page. Incoming and clicked
 * notifications become JSON and are pushed to the page as events on the UI thread. When no
 * ready-made payload is attached to an Intent, buildPayload converts its extras. Page calls each
 * carry a requestId and are answered through respond with a BridgeAction. register instead hands
 * RegisterTask to executeDeferred, which asks Firebase Instance ID for a token and answers once
 * that task completes.
 */
package com.cylara.maj.view.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.cylara.maj.view.bridge.core.BridgeAction;
import com.cylara.maj.view.bridge.core.BridgeBase;
import com.cylara.maj.view.bridge.core.BridgeContext;
import com.cylara.maj.view.profiles.NoActiveProfileException;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.fcm.MyFirebaseMessagingService;
import com.cylara.mobiaudit.model.ProfileManager;

/**
 * Exposes notification events and requests to the web page under the API name below. Events go out
 * through fireEvent; requests are answered through respond, or later through respond for
 * register.
 */
public class NotificationsBridge extends BridgeBase {

    /**
     * Supplies the pending notification intent and the availability flag, and is passed as the
     * context when a notification is shown.
     */
    final private MobiAudit mobiAudit;

    public NotificationsBridge(BridgeContext bridgeContext, MobiAudit mobiAudit) {
        super(bridgeContext);
        this.mobiAudit = mobiAudit;
    }

    @Override
    public String getBridgeName() {
        return "NotificationsBridgeApi";
    }

    @Override
    public String getBridgeVersion() {
        return "1.0.0";
    }

    @Override
    public int getBridgeVersionCode() {
        // 1.0.0 gives 1*10000 + 0*100 + 0 = 10000, the same code ProfilesBridge gives.
        return 10 * 1000;
    }


    /**
     * Turns a notification Intent into the message JSON sent to the page. A ready-made string
     * under EXTRA_KEY_NOTIFICATION_PAYLOAD wins and is returned as parsed. Otherwise every extra
     * is copied into data, and a few transport keys are lifted to the top level.
     */
    private JsonObject buildPayload(Intent intent) {
        Bundle bundle = intent.getExtras();

        // The stored string must parse to a JSON object, or getAsJsonObject throws.
        if(bundle.containsKey("EXTRA_KEY_NOTIFICATION_PAYLOAD")) {
            return JsonParser.parseString(bundle.getString("EXTRA_KEY_NOTIFICATION_PAYLOAD")).getAsJsonObject();
        }

        JsonObject payload = new JsonObject();
        JsonObject dataObject = new JsonObject();
        payload.add("data", dataObject);

        // Each extra is read with getString, so a non-string value lands in data as JSON null.
        // Example: extras {from=x, google.message_id=m1, k=v} give data {from:x,
        // google.message_id:m1, k:v}, and below, message_id m1 and from x.
        for(String key : bundle.keySet()) {
            dataObject.addProperty(key, bundle.getString(key));
        }

        // In an extras-only payload, title, body and image are always JSON null; no notification text is
        // recovered from the extras.
        payload.add("title", JsonNull.INSTANCE);
        payload.add("body", JsonNull.INSTANCE);
        payload.add("image", JsonNull.INSTANCE);

        // These keys also stay inside data. The top-level copies are added only when present, and
        // google.delivered_priority is renamed priority.
        if(bundle.containsKey("google.message_id")) {
            payload.addProperty("message_id", bundle.getString("google.message_id"));
        }

        if(bundle.containsKey("from")) {
            payload.addProperty("from", bundle.getString("from"));
        }

        if(bundle.containsKey("collapse_key")) {
            payload.addProperty("collapse_key", bundle.getString("collapse_key"));
        }

        if(bundle.containsKey("google.delivered_priority")) {
            payload.addProperty("priority", bundle.getString("google.delivered_priority"));
        }

        return payload;
    }

    /**
     * Builds the payload on the calling thread and fires MessageClicked on the UI thread as
     * {message: payload}. eventData is never reassigned, so the Runnable can capture it.
     */
    public void onNotificationClicked(final Intent intent) {
        final JsonObject payload = buildPayload(intent);
        JsonObject eventData = new JsonObject();
        eventData.add("message", payload);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fireEvent("NotificationApi.MessageClicked", eventData.toString());
            }
        });
    }

    /**
     * Sends message as given, without buildPayload, wrapped as {message: ...} in a MessageReceived
     * event built inside the Runnable.
     */
    public void onNotificationReceived(final JsonObject message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsonObject eventData = new JsonObject();
                eventData.add("message", message);
                fireEvent("NotificationApi.MessageReceived", eventData.toString());
            }
        });
    }

    /**
     * Answers null when MobiAudit holds no notification intent, otherwise {message,
     * profileChanged}. Bundle.getBoolean gives false when the profileChanged extra is absent.
     */
    @JavascriptInterface
    public void consumeStartedFromNotification(int requestId) {
        respond(requestId, new BridgeAction() {
            @Override
            public String execute() {
                Intent intent = mobiAudit.getNotificationIntent();

                if(intent == null) {
                    return null;
                }

                JsonObject payload = buildPayload(intent);
                JsonObject result = new JsonObject();
                result.add("message", payload);
                result.add("profileChanged", new JsonPrimitive(intent.getExtras().getBoolean("profileChanged")));

                return result.toString();
            }
        });
    }

    /**
     * Always answers the string granted; no permission is queried.
     */
    @JavascriptInterface
    public void getPermissionStatus(int requestId) {
        respond(requestId, new BridgeAction() {
            @Override
            public String execute() {
                return new JsonPrimitive("granted").getAsString();
            }
        });
    }

    /**
     * Concatenation with an empty string turns the boolean into the text true or false.
     */
    @JavascriptInterface
    public void isNotificationsAvailable(int requestId) {
        respond(requestId, new BridgeAction() {
            @Override
            public String execute() {
                return "" + mobiAudit.areNotificationsAvailable();
            }
        });
    }

    @JavascriptInterface
    public void register(final int requestId) {
        // the result is sent later, once the token request completes
        executeDeferred(requestId, new RegisterTask(this, requestId));
    }

    /**
     * payload must be a JSON object whose message holds a string title and body and a data object
     * with profile_id; a missing one throws inside execute. image is optional and becomes an empty
     * string. The whole original payload string is also passed on, and the answer is null.
     */
    @JavascriptInterface
    public void showNotification(final int requestId, final String payload) {
        respond(requestId, new BridgeAction() {
            @Override
            public String execute() {
                JsonObject jPayload = JsonParser.parseString(payload).getAsJsonObject();
                JsonObject message = jPayload.getAsJsonObject("message");
                String title = message.get("title").getAsString();
                String body = message.get("body").getAsString();
                String image = message.get("image") != null ? message.get("image").getAsString() : "";

                JsonObject data = message.get("data").getAsJsonObject();
                String profileId = data.get("profile_id").getAsString();

                MyFirebaseMessagingService.showNotification(mobiAudit, profileId, title, body, image, payload);
                return null;
            }
        });
    }

    /**
     * execute() only starts the token request and returns null. The answer reaches the page through
     * respond: at once when no profile is active, otherwise from TokenListener.
     */
    class RegisterTask extends BridgeAction {
        /**
         * Kept so the later answer can go through the bridge with the page's requestId after
         * execute has returned.
         */
        final NotificationsBridge bridge;
        final int requestId;

        RegisterTask(NotificationsBridge bridge, int requestId) {
            this.bridge = bridge;
            this.requestId = requestId;
        }

        @Override
        public String execute() {
            Profile activeProfile = ProfileManager.getInstance().getActiveProfile();

            if(activeProfile == null) {
                bridge.respond(requestId, new NoActiveProfileException(), "");
                return null;
            }

            // The listener keeps the profile read above, so switching the active profile before
            // the token arrives does not change which profile is reported.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new TokenListener(this, activeProfile));
            return null;
        }

        class TokenListener implements OnCompleteListener<InstanceIdResult> {

            final RegisterTask registerTask;
            final Profile profile;

            TokenListener(RegisterTask registerTask, Profile profile) {
                this.registerTask = registerTask;
                this.profile = profile;
            }

            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // When task.isSuccessful() is false, task.getException() is attached as the cause and the result is
                // empty.
                if(!task.isSuccessful()) {
                    registerTask.bridge.respond(registerTask.requestId, new RegistrationFailedException(task.getException()), "");
                    return;
                }


                // On success the answer holds registrationToken, profileId, username, profileType
                // and firebaseProjectId, plus velocityUser only for OAuth profiles.
                String token = task.getResult().getToken();
                JsonObject result = new JsonObject();
                result.addProperty("registrationToken", token);
                result.addProperty("profileId", profile.getId());
                result.addProperty("username", profile.getUsername());

                // Non-OAuth profiles keep this default label; OAuth profiles get the other label
                // and their getVelocityUserUuid value.
                String profileType = "SM Shopper";

                if(profile.isOAuth()) {
                    profileType = "Velocity";
                    result.addProperty("profileType", profileType);
                    result.addProperty("velocityUser", profile.getVelocityUserUuid());
                } else {
                    result.addProperty("profileType", profileType);
                }

                result.addProperty("firebaseProjectId", com.google.firebase.FirebaseApp.getInstance().getOptions().getProjectId());

                // A null error with the JSON string is the success form of respond; the failure
                // path passes an error and an empty string.
                registerTask.bridge.respond(registerTask.requestId, null, result.toString());
            }
        }
    }
}
