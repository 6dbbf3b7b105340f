package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.cylara.maj.view.inbox.InboxBridge;
import com.cylara.maj.view.sync.AppSyncBridge;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.sync.SyncManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SyncTest extends AppTest {
    private static final String BRIDGE = "AppSynchronizationBridgeAPI";

    private AppSyncBridge sync() {
        return bridge(BRIDGE);
    }

    /**
     * For status stopped, this waits for the text "AppSynchronizationStatusChanged",
     * "{\"status\":\"stopped\"}"), with the inner quotes escaped as they appear in the script.
     */
    private void awaitStatus(String status) throws Exception {
        await("\"AppSynchronizationStatusChanged\", \"{\\\"status\\\":\\\"" + status + "\\\"}\")");
    }

    /**
     * Reads the text of the most recent dialog; it needs a dialog to have been shown, with a
     * TextView under android.R.id.message.
     */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aSyncFillsTheInboxAndSendsTheSubmittedSurveys() throws Exception {
        site.addUser("dave", "pw");
        site.offerSurvey("dave", "d1", "Store visit");
        site.offerSurvey("dave", "d2", "Phone call");
        String id = addProfile("dave", "pw");
        start();
        sync().start(1);
        // start answers null at once; the outcome only shows later, as the running and then
        // stopped status scripts.
        assertEquals(null, result(BRIDGE, 1));
        awaitStatus("running");
        awaitStatus("stopped");
        event("InboxBridgeAPI", "Inbox.SurveyListUpdate");
        Inbox inbox = InboxStore.getInstance().getInbox(id);
        assertEquals(2, inbox.getSurveys().size());
        assertEquals("dave", inbox.inboxDetails.login);

        InboxBridge inboxBridge = bridge("InboxBridgeAPI");
        // The bridge takes the inbox's own id for the survey, found here through its server survey
        // id d1.
        inboxBridge.setSurveySubmitted(2, inbox.getSurveysByServerSurveyId().get("d1").id);
        sync().hasUnsynchronizedData(3);
        assertEquals("true", result(BRIDGE, 3));
        // Empties RecordingWebView's record, so the stopped status left by the first sync is gone
        // from it before the second sync starts.
        RecordingWebView.scripts.clear();
        sync().start(4);
        awaitStatus("stopped");
        sync().hasUnsynchronizedData(5);
        assertEquals("false", result(BRIDGE, 5));
        assertEquals("d2", InboxStore.getInstance().getInbox(id).getSurveys().get(0).surveyId);
        assertEquals(1, InboxStore.getInstance().getInbox(id).getSurveys().size());
    }

    @Test
    public void aRefusedPasswordReachesThePage() throws Exception {
        // The profile with the wrong password is added first; the last assertion expects it to
        // stay first among the profiles.
        String refused = ProfileManager.getInstance().addProfile("alice", "wrong", site.getUrl());
        addProfile("alice", "secret");
        start();
        // This first sync is limited to the active profile, alice with the right password; the
        // second, started without that setting, is expected to end errored.
        sync().startWithSettings(1, "{\"activeProfileOnly\":true}");
        awaitStatus("stopped");

        RecordingWebView.scripts.clear();
        sync().start(2);
        awaitStatus("errored");
        event(BRIDGE, "AppSynchronization.ForcePasswordChangeError");
        sync().getStatus(3);
        assertEquals("{\"status\":\"errored\"}", result(BRIDGE, 3));
        sync().showErrors(4);
        assertEquals(null, result(BRIDGE, 4));
        assertTrue(shownMessage().contains("refused the password"));
        assertEquals(refused, ProfileManager.getInstance().getProfiles().get(0).getId());
    }

    @Test
    public void anUploadTheSiteDidNotAcceptKeepsTheSurvey() throws Exception {
        Profile velocity = new Profile("vera", null, site.getUrl(), true, "uuid-1");
        ProfileManager.getInstance().addProfile(velocity);
        ProfileManager.getInstance().activateProfile(velocity.getId());
        Inbox inbox = fillInbox(velocity.getId());
        InboxStore.getInstance().markSubmitted(inbox.getSurveys().subList(0, 1));
        start();
        sync().start(1);
        awaitStatus("errored");
        // The survey marked before the sync, l1, must still be marked submitted after the errored
        // sync.
        assertTrue(inbox.getSurveyById("l1").submitted);
    }

    @Test
    public void aSurveyTheSiteNoLongerOffersIsAConflict() throws Exception {
        String id = addProfile("alice", "secret");
        InboxStore.getInstance().markSubmitted(fillInbox(id).getSurveys().subList(0, 1));
        start();
        sync().start(1);
        awaitStatus("conflicted");
        sync().resolveConflicts(2);
        assertEquals(null, result(BRIDGE, 2));
        assertTrue(shownMessage().contains("Survey 1"));
    }

    @Test
    public void progressAndErrorsNeedSomethingToShow() throws Exception {
        SyncManager syncManager = SyncManager.getInstance();
        // SyncManager is a shared singleton, so errors left by another test could otherwise let
        // showErrors succeed.
        syncManager.errors.clear();
        start();
        sync().showProgress(1);
        sync().showErrors(2);
        assertEquals("ERROR_SYNCHRONIZATION_NOT_RUNNING", errorCode(BRIDGE, 1));
        assertEquals("ERROR_NO_ERRORS_TO_SHOW", errorCode(BRIDGE, 2));

        // running is set by hand to fake a sync in progress, then reset at once so the flag does
        // not carry over into later tests.
        syncManager.running = true;
        sync().showProgress(3);
        syncManager.running = false;
        assertEquals(null, result(BRIDGE, 3));
        assertTrue(shownMessage().contains("running"));
    }
}
