/*
 * Lets a WebView page manage login profiles through ProfileManager: adding or re-activating a
 * profile by username, password and site URL, starting an OAuth login, changing the password,
 * logging out and reporting details. Each page call carries a requestId and is answered through
 * respond with a BridgeAction. Most failures are signalled by throwing a BridgeError from execute.
 * addWithOAuth instead hands OAuthLoginTask to executeDeferred. Actions that change the screen
 * post MobiAudit work (reload, profile switcher, openUrl) to the UI thread and answer without
 * waiting for it.
 */
package com.cylara.maj.view.profiles;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.util.HashMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.cylara.maj.view.WebFragment;
import com.cylara.maj.view.bridge.core.BridgeAction;
import com.cylara.maj.view.bridge.core.BridgeBase;
import com.cylara.maj.view.bridge.core.BridgeContext;
import com.cylara.mobiaudit.AppComponents;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxDetails;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

public class ProfilesBridge extends BridgeBase {
    /**
     * Store used for profile lookup, creation, passwords, activation and logout.
     */
    final private ProfileManager profileRepository;
    /**
     * Used for reload, the profile switcher, openUrl and starting the OAuth activity. It is
     * package-visible so OAuthResultListener can reach it through the bridge.
     */
    final MobiAudit mobiAudit;

    public ProfilesBridge(BridgeContext bridgeContext, ProfileManager profileRepository, WebFragment fragment, MobiAudit mobiAudit) {
        super(bridgeContext);
        this.profileRepository = profileRepository;
        this.mobiAudit = mobiAudit;
    }

    @Override
    public String getBridgeName() {
        return "ProfilesBridgeAPI";
    }

    @Override
    public String getBridgeVersion() {
        return "1.0.0";
    }

    @Override
    public int getBridgeVersionCode() {
        // Same 10000 as the notifications bridge.
        return 10 * 1000;
    }

    /**
     * Whitespace-only counts as blank: "  " trims to "" and gives true. null gives true without
     * calling trim.
     */
    private boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * All three fields are required. A profile whose username and URL both match exactly
     * (case-sensitive String.equals) is reused with the new password; otherwise a new profile is
     * added. Either way it becomes active, a reload is queued on the UI thread, and the answer is
     * null.
     */
    @JavascriptInterface
    public void add(int requestId, final String username, final String password, final String url) {
        respond(requestId, new BridgeAction() {
            @Override
            public String execute() {
                if (isBlank(username) || isBlank(password) || isBlank(url)) {
                    throw new AllFieldsRequiredException();
                }

                for (Profile profile : profileRepository.getProfiles()) {
                    //if profile already exists, update its password
                    if (profile.getUsername().equals(username) && profile.getUrl().equals(url)) {
                        // The stored cookies are dropped along with the password change. The loop
                        // returns on the first match, so a later profile with the same username
                        // and URL is never touched.
                        profile.setCookieStore(null);
                        profileRepository.setPassword(profile.getId(), password);
                        profileRepository.activateProfile(profile.getId());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mobiAudit.reload();
                            }
                        });
                        return null;
                    }
                }

                //Create new account
                String profileId = profileRepository.addProfile(username, password, url);
                // Activation comes before the reload is queued, so the reload only starts once
                // this profile is active.
                profileRepository.activateProfile(profileId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mobiAudit.reload();
                    }
                });
                return null;
            }
        });
    }

    /**
     * options must be a JSON object with a string url. It is parsed here on the calling thread, so
     * malformed options throw from this method before executeDeferred is reached.
     */
    @JavascriptInterface
    public void addWithOAuth(final int requestId, final String options) {
        String url = JsonParser.parseString(options).getAsJsonObject().get("url").getAsString();
        // errors are sent later, from the authorization callback
        executeDeferred(requestId, new OAuthLoginTask(this, url, requestId));
    }

    /**
     * Requires an active profile. It clears that profile's cookies, stores the new password,
     * answers the string true and queues a reload without waiting for it.
     */
    @JavascriptInterface
    public void changePassword(int requestId, final String password){
        respond(requestId, new BridgeAction() {
            @Override
            public String execute() {

                Profile activeProfile = profileRepository.getActiveProfile();

                if (activeProfile == null) {
                    throw new NoActiveProfileException();
                }

                activeProfile.setCookieStore(null);
                profileRepository.setPassword(activeProfile.getId(), password);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mobiAudit.reload();
                    }
                });

                return "true";
            }
        });
    }

    /**
     * Answers {id, url, firstName, lastName, email, language, login}. The last five come from the
     * InboxStore inbox details when both the inbox and its details exist; otherwise they are all
     * JSON null.
     */
    @JavascriptInterface
    public void getActiveProfileDetails(int requestId){
        respond(requestId, new BridgeAction() {
            @Override
            public String execute() {
                Profile activeProfile = profileRepository.getActiveProfile();

                if (activeProfile == null) {
                    throw new NoActiveProfileException();
                }

                JsonObject details = new JsonObject();
                details.addProperty("id", activeProfile.getId());
                details.addProperty("url", activeProfile.getUrl());

                Inbox inbox = InboxStore.getInstance().getInbox(activeProfile.getId());
                InboxDetails inboxDetails = null;
                String loginName = null;

                // The assignment inside the condition runs only when inbox is non-null, so
                // inboxDetails is null whenever the else branch is taken.
                if (inbox != null && (inboxDetails = inbox.inboxDetails) != null) {
                    details.addProperty("firstName", inboxDetails.fName);
                    details.addProperty("lastName", inboxDetails.lName);
                    details.addProperty("email", inboxDetails.email);
                    details.addProperty("language", inboxDetails.language);
                    loginName = inboxDetails.login;
                } else {
                    // The (String) casts select addProperty(String, String), which stores JSON
                    // null; a bare null would be ambiguous among the overloads.
                    details.addProperty("firstName", (String)null);
                    details.addProperty("lastName", (String)null);
                    details.addProperty("email", (String)null);
                    details.addProperty("language", (String)null);
                }

                details.addProperty("login", loginName);

                return details.toString();
            }
        });
    }

    /**
     * Always answers true.
     */
    @JavascriptInterface
    public void getAllowMultiple(int requestId){
        respond(requestId, new BridgeAction() {
            @Override
            public String execute() {
                return "true";
            }
        });
    }
    /**
     * Example: three stored profiles give the string 3.
     */
    @JavascriptInterface
    public void getCount(int requestId){
        respond(requestId, new BridgeAction() {
            @Override
            public String execute() {
                // Counts getProfiles(), the same list logout and showSwitcher test for
                // emptiness.
                return "" + profileRepository.getProfiles().size();
            }
        });
    }

    /**
     * Needs an active profile. The active selection is cleared before logout runs for the saved
     * id. redirectUrlRaw may be null or the literal string undefined for no redirect. Any other
     * value must be a JSON object, whose optional url is opened instead of reloading.
     */
    @JavascriptInterface
    public void logout(int requestId, final String redirectUrlRaw) {
        respond(requestId, new BridgeAction() {
            @Override
            public String execute() {

                Profile activeProfile = profileRepository.getActiveProfile();

                if (activeProfile == null) {
                    throw new NoActiveProfileException();
                }

                profileRepository.clearActiveProfile();
                profileRepository.logout(activeProfile.getId());
                String urlToShow = null;

                if (redirectUrlRaw != null && !"undefined".equals(redirectUrlRaw)) {
                    JsonObject details = JsonParser.parseString(redirectUrlRaw).getAsJsonObject();
                    if (details.has("url")) {
                        urlToShow = details.get("url").getAsString();
                    }
                }

                // Copied to a final local because urlToShow may be assigned twice, and the
                // anonymous Runnable can only capture effectively final variables.
                final String url = urlToShow;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no url and at least one profile left, the switcher is shown and the
                        // page is also reloaded. With no profiles, only the reload runs; with a
                        // url, only openUrl runs. The list is read on the UI thread, after logout.
                        if (url == null && !ProfileManager.getInstance().getProfiles().isEmpty()) {
                            mobiAudit.showProfileSwitcher();
                        }

                        if (url == null) {
                            mobiAudit.reload();
                        } else {
                            mobiAudit.openUrl(url, null);
                        }
                    }
                });

                return null;
            }
        });
    }

    /**
     * Only queues a reload; the null answer is sent without waiting for it.
     */
    @JavascriptInterface
    public void reactivate(int requestId) {
        respond(requestId, new BridgeAction() {
            @Override
            public String execute() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mobiAudit.reload();
                    }
                });
                return null;
            }
        });
    }

    /**
     * The profile list is checked when the Runnable runs on the UI thread. An empty list reloads
     * the page instead of opening the switcher.
     */
    @JavascriptInterface
    public void showSwitcher(int requestId) {
        respond(requestId, new BridgeAction() {
            @Override
            public String execute() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (ProfileManager.getInstance().getProfiles().isEmpty()) {
                            mobiAudit.reload();
                        } else {
                            mobiAudit.showProfileSwitcher();
                        }
                    }
                });

                return null;
            }
        });
    }

    /**
     * execute() rejects a blank url and schedules the OAuth start on the UI thread. The page hears
     * back through respond only when the fetchFromIssuer callback reports an exception.
     */
    class OAuthLoginTask extends BridgeAction {
        /**
         * Held so the nested runnable and listener can reach the bridge, site URL and requestId
         * after execute has returned.
         */
        final ProfilesBridge bridge;
        final String url;
        final int requestId;

        OAuthLoginTask(ProfilesBridge bridge, String url, int requestId) {
            this.bridge = bridge;
            this.url = url;
            this.requestId = requestId;
        }

        @Override
        public String execute() {
            // A blank url throws here, inside the deferred task, not in addWithOAuth.
            if (bridge.isBlank(url)) {
                throw new AllFieldsRequiredException();
            }

            // execute returns null at once, before discovery has begun on the UI thread.
            bridge.runOnUiThread(new OAuthStartRunnable(this));

            return null;
        }

        class OAuthStartRunnable implements Runnable {
            final OAuthLoginTask oAuthLoginTask;

            OAuthStartRunnable(OAuthLoginTask oAuthLoginTask) {
                this.oAuthLoginTask = oAuthLoginTask;
            }

            @Override
            public void run() {
                // The issuer is the site URL plus /OAuth/, so a url of S gives S/OAuth/. AppAuth
                // fetches the OpenID configuration from that issuer and calls back with a
                // configuration or an exception.
                AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(oAuthLoginTask.url + "/OAuth/"), new OAuthResultListener(this));
            }

            class OAuthResultListener implements AuthorizationServiceConfiguration.RetrieveConfigurationCallback {
                final OAuthStartRunnable oAuthStartRunnable;

                OAuthResultListener(OAuthStartRunnable oAuthStartRunnable) {
                    this.oAuthStartRunnable = oAuthStartRunnable;
                }

                @Override
                public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration response, AuthorizationException exception) {
                    // The AuthorizationException is sent as the error with a null result.
                    if (response == null && exception != null) {
                        oAuthStartRunnable.oAuthLoginTask.bridge.respond(
                                oAuthStartRunnable.oAuthLoginTask.requestId, exception, null);
                        return;
                    }

                    // The AuthState built from the discovered configuration is put in the app's
                    // state store under RUNNING_AUTH_PROCESS, so it remains reachable after this
                    // listener returns.
                    AuthState auth = new AuthState(response);
                    AppComponents.getInstance().getStateStore().put("RUNNING_AUTH_PROCESS", auth);

                    // An authorization-code request with a fixed client id and a custom-scheme
                    // redirect. The activity started below returns its result under
                    // MobiAudit.REQUEST_OAUTH.
                    AuthorizationRequest.Builder authRequest = new AuthorizationRequest.Builder(
                            response,
                            "RM.Mobile.Application",
                            "code",
                            Uri.parse("com.researchmetrics.mobiaudit://oauthlogin"));

                    // offline_access asks for a refresh token alongside the sign-in and API
                    // scopes. siteUrl is sent as an additional parameter of the authorization
                    // request.
                    authRequest.setScopes(new String[] { "openid", "RM.API", "offline_access" });
                    HashMap<String, String> extras = new HashMap<>();
                    extras.put("siteUrl", oAuthStartRunnable.oAuthLoginTask.url);
                    authRequest.setAdditionalParameters(extras);

                    AuthorizationRequest request = authRequest.build();
                    AuthorizationService authService = new AuthorizationService(AppComponents.getContext());
                    Intent startAuthIntent = authService.getAuthorizationRequestIntent(request);
                    oAuthStartRunnable.oAuthLoginTask.bridge.mobiAudit.startActivityForResult(startAuthIntent, MobiAudit.REQUEST_OAUTH);
                    // dispose runs only after the intent has been handed to
                    // startActivityForResult, releasing the service's resources.
                    authService.dispose();
                }
            }
        }
    }
}
