/*
 * Covers the profiles bridge: adding password and OAuth profiles, changing a password, details and
 * counts, logout, reactivation and the profile switcher dialog. Effects are checked through the
 * ProfileManager and InboxStore singletons, AuthTokens and the web fragment, where a new fragment
 * instance marks a page reload. The switcher steps drive the dialog's RecyclerView directly,
 * laying it out by hand and clicking rows and buttons. idle() runs between steps so that dialogs
 * settle before they are looked up by tag.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.NEWmobiAudit.R;
import com.cylara.maj.view.profiles.ProfilesBridge;
import com.cylara.maj.view.profiles.SwitchProfileDialog;
import com.cylara.mobiaudit.common.ConfirmDialog;
import com.cylara.mobiaudit.dao.InboxDetails;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.sync.AuthTokens;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class ProfilesTest extends AppTest {
    private static final String BRIDGE = "ProfilesBridgeAPI";
    /**
     * Taken once from the singleton; the tests read profiles and the active profile through it.
     */
    private final ProfileManager profileManager = ProfileManager.getInstance();

    private ProfilesBridge profiles() {
        return bridge(BRIDGE);
    }

    @Test
    public void addStoresActivatesAndReloadsOnceAProfile() throws Exception {
        start();
        Fragment page = app.getWebFragment();
        // Adding a profile activates it, binds it to the web fragment and replaces the fragment
        // instance.
        profiles().add(1, "alice", "secret", site.getUrl());
        assertNull(result(BRIDGE, 1));
        Profile added = profileManager.getActiveProfile();
        assertEquals("alice", added.getUsername());
        assertEquals(added, app.getWebFragment().getProfile());
        assertNotSame(page, app.getWebFragment());

        // Adding the same username again updates its password instead of adding a second profile.
        // A blank password is rejected with ERROR_ALL_FIELDS_REQUIRED.
        profiles().add(2, "alice", "changed", site.getUrl());
        profiles().add(3, "alice", " ", site.getUrl());
        assertNull(result(BRIDGE, 2));
        assertEquals(1, profileManager.getProfiles().size());
        assertEquals("changed", profileManager.getActiveProfile().getPassword());
        assertEquals("ERROR_ALL_FIELDS_REQUIRED", errorCode(BRIDGE, 3));
    }

    @Test
    public void addWithOAuthSignsInOnTheSite() throws Exception {
        start();
        Fragment page = app.getWebFragment();
        // The sign-in yields an OAuth profile for the site, with a Velocity user UUID and a stored
        // token.
        signInWithOAuth();
        Profile profile = profileManager.getActiveProfile();
        assertTrue(profile.isOAuth());
        assertEquals("alice", profile.getUsername());
        assertEquals(site.getUrl(), profile.getUrl());
        assertNotNull(profile.getVelocityUserUuid());
        String token = AuthTokens.getToken(profile.getId());
        assertNotNull(token);
        assertNotSame(page, app.getWebFragment());

        // Signing in again after clearing the active profile reuses the same profile but stores a
        // different token.
        profileManager.clearActiveProfile();
        signInWithOAuth();
        assertEquals(1, profileManager.getProfiles().size());
        assertEquals(profile, profileManager.getActiveProfile());
        assertNotEquals(token, AuthTokens.getToken(profile.getId()));
    }

    @Test
    public void addWithOAuthAnswersABlankUrlAndAFailedDiscovery() throws Exception {
        start();
        // A blank URL is rejected as a missing field, and a closed site fails during discovery
        // with a native exception; neither starts a sign-in activity.
        profiles().addWithOAuth(1, "{\"url\":\" \"}");
        profiles().addWithOAuth(2, "{\"url\":\"" + closedSite() + "\"}");
        assertEquals("ERROR_ALL_FIELDS_REQUIRED", errorCode(BRIDGE, 1));
        assertEquals("ERROR_NATIVE_EXCEPTION", errorCode(BRIDGE, 2));
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }

    @Test
    public void changePasswordKeepsTheNewPassword() throws Exception {
        addProfile("alice", "old");
        start();
        // A successful change answers true.
        profiles().changePassword(1, "new");
        assertEquals("true", result(BRIDGE, 1));
        assertEquals("new", profileManager.getActiveProfile().getPassword());
    }

    @Test
    public void activeProfileDetailsIncludeTheInboxDetails() throws Exception {
        start();
        // Without an active profile the details call fails. Once a profile with inbox details
        // exists, the first name and login come from those details.
        profiles().getActiveProfileDetails(1);
        assertEquals("ERROR_NO_ACTIVE_PROFILE", errorCode(BRIDGE, 1));

        String id = addProfile("alice", "secret");
        InboxDetails details = new InboxDetails();
        details.fName = "Alice";
        details.login = "alice";
        InboxStore.getInstance().getInbox(id).inboxDetails = details;
        profiles().getActiveProfileDetails(2);
        JsonObject answer = JsonParser.parseString(result(BRIDGE, 2)).getAsJsonObject();
        assertEquals(id, answer.get("id").getAsString());
        assertEquals("Alice", answer.get("firstName").getAsString());
        assertEquals("alice", answer.get("login").getAsString());
    }

    @Test
    public void allowMultipleAndCount() throws Exception {
        addProfile("alice", "secret");
        addProfile("bob", "secret");
        start();
        profiles().getAllowMultiple(1);
        profiles().getCount(2);
        assertEquals("true", result(BRIDGE, 1));
        assertEquals("2", result(BRIDGE, 2));
    }

    @Test
    public void logoutRemovesTheProfileThenShowsTheSwitcher() throws Exception {
        addProfile("bob", "secret");
        String id = addProfile("alice", "secret");
        fillInbox(id);
        start();
        // With a null argument there is no redirect. The profile and its inbox data are removed,
        // no profile stays active, and the switcher dialog opens.
        profiles().logout(1, null);
        assertNull(result(BRIDGE, 1));
        assertNull(profileManager.getProfile(id));
        assertNull(profileManager.getActiveProfile());
        assertFalse(InboxStore.getInstance().hasData(id));
        assertNotNull(app.getSupportFragmentManager().findFragmentByTag("switchProfile"));
    }

    @Test
    public void logoutOpensTheRedirectWithoutAProfile() throws Exception {
        addProfile("alice", "secret");
        start();
        // With a redirect URL, logout loads that URL in the web view and leaves the page without a
        // profile.
        profiles().logout(1, "{\"url\":\"https://localhost/bye\"}");
        assertNull(result(BRIDGE, 1));
        assertEquals("https://localhost/bye", shadowOf(webView()).getLastLoadedUrl());
        assertNull(app.getWebFragment().getProfile());
    }

    @Test
    public void reactivateReloadsThePage() throws Exception {
        start();
        Fragment page = app.getWebFragment();
        // reactivate answers null and reloads the page, which shows as a new fragment instance.
        profiles().reactivate(1);
        assertNull(result(BRIDGE, 1));
        assertNotSame(page, app.getWebFragment());
    }

    @Test
    public void theSwitcherListsSwitchesRemovesAndAdds() throws Exception {
        String bob = addProfile("bob", "secret");
        String alice = addProfile("alice", "secret");
        start();
        profiles().showSwitcher(1);
        // idle lets the dialog transaction run before the fragment is looked up by its tag.
        idle();
        SwitchProfileDialog switcher = (SwitchProfileDialog) app.getSupportFragmentManager().findFragmentByTag("switchProfile");
        RecyclerView list = switcher.getDialog().findViewById(R.id.profileList);
        // The list is measured and laid out by hand so that its rows exist as children. Row 0
        // shows alice, the active profile, with its active label visible.
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        View first = list.getChildAt(0);
        assertEquals("alice", ((TextView) first.findViewById(R.id.subTitle)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.activeText).getVisibility());

        // Removing row 1, bob, opens a confirm dialog, and its positive button completes the
        // removal.
        list.getChildAt(1).findViewById(R.id.remove).performClick();
        idle();
        ConfirmDialog confirm = (ConfirmDialog) app.getSupportFragmentManager().findFragmentByTag("confirmDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(profileManager.getProfile(bob));

        String carol = addProfile("carol", "secret");
        profileManager.activateProfile(alice);
        profiles().showSwitcher(2);
        idle();
        switcher = (SwitchProfileDialog) app.getSupportFragmentManager().findFragmentByTag("switchProfile");
        list = switcher.getDialog().findViewById(R.id.profileList);
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        // Row 0's view holder is rebound to position 1, a non-active profile, to check that
        // rebinding hides the active label.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(list.getChildAt(0)), 1);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.activeText).getVisibility());
        // Clicking row 1 switches to carol, in both the manager and the web fragment.
        list.getChildAt(1).performClick();
        idle();
        assertEquals(carol, profileManager.getActiveProfile().getId());
        assertEquals(carol, app.getWebFragment().getProfile().getId());

        profiles().showSwitcher(3);
        idle();
        switcher = (SwitchProfileDialog) app.getSupportFragmentManager().findFragmentByTag("switchProfile");
        // The add button clears the active profile and leaves the page without one.
        switcher.getDialog().findViewById(R.id.buttonAddProfile).performClick();
        idle();
        assertNull(profileManager.getActiveProfile());
        assertNull(app.getWebFragment().getProfile());
    }
}
