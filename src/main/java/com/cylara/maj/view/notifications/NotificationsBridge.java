package com.cylara.maj.view.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import c.b.b.b.j.c_2;
import c.b.b.b.j.h_2;
import c.b.e.n;
import c.b.e.o;
import c.b.e.q;
import c.b.e.r;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.w;
import com.cylara.maj.view.inbox.bridge.BridgeAction;
import com.cylara.maj.view.inbox.bridge.BridgeBase;
import com.cylara.maj.view.inbox.bridge.BridgeContext;
import com.cylara.maj.view.profiles.NoActiveProfileException;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.fcm.MyFirebaseMessagingService;
import com.cylara.mobiaudit.model.ProfileManager;

/**
 * Exposes notification events and requests to the web page under the API name below. Events go out
 * through dispatchEvent; requests are answered through execute, or through sendResult for
 * register.
 */
public class NotificationsBridge extends BridgeBase {

    final private MobiAudit mobiAudit;

    public NotificationsBridge(BridgeContext bridgeContext, MobiAudit mobiAudit) {
        super(bridgeContext);
        this.mobiAudit = mobiAudit;
    }

    @Override
    public String getApiName() {
        return "NotificationsBridgeApi";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public int getTimeout() {
        // 10 * 1000 = 10000, the same timeout ProfilesBridge uses.
        return 10 * 1000;
    }


    /**
     * A ready-made payload string under EXTRA_KEY_NOTIFICATION_PAYLOAD wins. Otherwise every extra
     * is copied into "data", and the top-level keys are filled from the known extras.
     */
    private o buildPayload(Intent intent) {
        Bundle bundle = intent.getExtras();

        if(bundle.containsKey("EXTRA_KEY_NOTIFICATION_PAYLOAD")) {
            String payRaw = bundle.getString("EXTRA_KEY_NOTIFICATION_PAYLOAD");
            return q.b(payRaw).b();
        }

        o payload = new o();
        o dataObject = new o();
        payload.a("data", dataObject);

        // Every extra is copied, including those also lifted to the top level below, so a key like
        // "from" appears both in data and at the top. A non-String extra is read as null.
        for(String key : bundle.keySet()) {
            dataObject.a(key, bundle.getString(key));
        }

        // In an extras-only payload, title, body and image are always n.a; no notification text is
        // recovered from the extras.
        payload.a("title", n.a);
        payload.a("body", n.a);
        payload.a("image", n.a);

        // These keys are added only when the extra exists, so the page must cope with their
        // absence.
        if(bundle.containsKey("google.message_id")) {
            payload.a("message_id", bundle.getString("google.message_id"));
        }

        if(bundle.containsKey("from")) {
            payload.a("from", bundle.getString("from"));
        }

        if(bundle.containsKey("collapse_key")) {
            payload.a("collapse_key", bundle.getString("collapse_key"));
        }

        if(bundle.containsKey("google.delivered_priority")) {
            payload.a("priority", bundle.getString("google.delivered_priority"));
        }

        return payload;
    }

    /**
     * The intent is read on the caller's thread; only the dispatch waits for the UI thread.
     */
    public void onNotificationClicked(final Intent intent) {
        final o payload = buildPayload(intent);
        o eventData = new o();
        eventData.a("message", payload);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchEvent("NotificationApi.MessageClicked", eventData.toString());
            }
        });
    }

    /**
     * Wrapped under "message", the same shape as MessageClicked, so the page handles both alike.
     */
    public void onNotificationReceived(final o message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                o eventData = new o();
                eventData.a("message", message);
                dispatchEvent("NotificationApi.MessageReceived", eventData.toString());
            }
        });
    }

    /**
     * Answers null, not an error, when no start intent is stored. profileChanged is false when the
     * extra is missing.
     */
    @JavascriptInterface
    public void consumeStartedFromNotification(int requestId) {
        execute(requestId, new BridgeAction() {
            @Override
            public String call() {
                Intent intent = mobiAudit.getNotificationIntent();

                if(intent == null) {
                    return null;
                }

                o payload = buildPayload(intent);
                o result = new o();
                result.a("message", payload);
                result.a("profileChanged", new r(intent.getExtras().getBoolean("profileChanged")));

                return result.toString();
            }
        });
    }

    /**
     * The answer is fixed at "granted"; no permission state is read here.
     */
    @JavascriptInterface
    public void getPermissionStatus(int requestId) {
        execute(requestId, new BridgeAction() {
            @Override
            public String call() {
                return new r("granted").d();
            }
        });
    }

    /**
     * Answered as the string "true" or "false".
     */
    @JavascriptInterface
    public void isNotificationsAvailable(int requestId) {
        execute(requestId, new BridgeAction() {
            @Override
            public String call() {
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
     * message.title, message.body and message.data.profile_id are read unconditionally; image is
     * optional and becomes "" when absent. The full payload string is passed on unchanged.
     */
    @JavascriptInterface
    public void showNotification(final int requestId, final String payload) {
        execute(requestId, new BridgeAction() {
            @Override
            public String call() {
                o jPayload = q.b(payload).b();
                o message = jPayload.c("message");
                String title = message.d("title").d();
                String body = message.d("body").d();
                String image = message.d("image") != null ? message.d("image").d() : "";

                o data = message.a("data").b();
                String profileId = data.d("profile_id").d();

                MyFirebaseMessagingService.showNotification(mobiAudit, profileId, title, body, image, payload);
                return null;
            }
        });
    }

    /**
     * call() only starts the token request and returns null. The answer reaches the page through
     * sendResult: at once when no profile is active, otherwise from TokenListener.
     */
    class RegisterTask extends BridgeAction {
        final NotificationsBridge bridge;
        final int requestId;

        RegisterTask(NotificationsBridge bridge, int requestId) {
            this.bridge = bridge;
            this.requestId = requestId;
        }

        @Override
        public String call() {
            Profile activeProfile = ProfileManager.getInstance().getActiveProfile();

            // Without an active profile the request ends here with ERROR_NO_ACTIVE_PROFILE and an
            // empty result.
            if(activeProfile == null) {
                bridge.sendResult(requestId, new NoActiveProfileException(), "");
                return null;
            }

            FirebaseInstanceId.n().g().a(new TokenListener(this, activeProfile));
            return null;
        }

        /**
         * Uses the profile captured when registration started, so the result describes that
         * profile even if the active one changes before the token arrives.
         */
        class TokenListener implements c_2<w> {

            final RegisterTask registerTask;
            final Profile profile;

            TokenListener(RegisterTask registerTask, Profile profile) {
                this.registerTask = registerTask;
                this.profile = profile;
            }

            @Override
            public void a(h_2<w> task) {
                // When task.e() is false, task.a() is attached as the cause and the result is
                // empty.
                if(!task.e()) {
                    registerTask.bridge.sendResult(registerTask.requestId, new RegistrationFailedException(task.a()), "");
                    return;
                }


                String token = task.b().a();
                o result = new o();
                result.a("registrationToken", token);
                result.a("profileId", profile.getId());
                result.a("username", profile.getUsername());

                // OAuth profiles are reported as "Velocity" with a velocityUser key; all others as
                // "SM Shopper" without it.
                String profileType = "SM Shopper";

                if(profile.isOAuth()) {
                    profileType = "Velocity";
                    result.a("profileType", profileType);
                    result.a("velocityUser", profile.getVelocityUserUuid());
                } else {
                    result.a("profileType", profileType);
                }

                result.a("firebaseProjectId", c.b.d.c_2.i().c().d());

                String responseStr = result.toString();

                registerTask.bridge.sendResult(registerTask.requestId, null, responseStr);
            }
        }
    }
}
