/*
 * Drives the inbox bridge against an inbox filled for a signed-in profile. It covers listing
 * surveys, opening one in SurveyActivity, and accepting, declining or submitting surveys. Each
 * test adds a profile and fills its inbox before start(), so the data is in place when the app
 * starts. List changes are checked both on the Inbox object and as SurveyListUpdate events sent to
 * the page.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylara.maj.view.inbox.InboxBridge;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.model.InboxStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class InboxTest extends AppTest {
    private static final String BRIDGE = "InboxBridgeAPI";

    /**
     * Looks the bridge up by name on each use.
     */
    private InboxBridge inbox() {
        return bridge(BRIDGE);
    }

    @Test
    public void getSurveysAnswersAllOrTheListedOnes() throws Exception {
        fillInbox(addProfile("alice", "secret"));
        start();
        inbox().getSurveys(1);
        // The id list mixes s3, an unknown id and l1. The unknown id is dropped, so two surveys
        // come back in the listed order: one matched by surveyId and one by id.
        inbox().getSurveys(2, "s3,unknown,l1");
        assertEquals(3, JsonParser.parseString(result(BRIDGE, 1)).getAsJsonArray().size());
        JsonArray listed = JsonParser.parseString(result(BRIDGE, 2)).getAsJsonArray();
        assertEquals(2, listed.size());
        assertEquals("s3", listed.get(0).getAsJsonObject().get("surveyId").getAsString());
        assertEquals("l1", listed.get(1).getAsJsonObject().get("id").getAsString());
        // The profile password must not appear anywhere in the survey list.
        assertFalse(result(BRIDGE, 1).contains("secret"));
    }

    @Test
    public void openSurveyShowsTheSurveyAndReportsItsCompletion() throws Exception {
        fillInbox(addProfile("alice", "secret"));
        start();
        // The config sets practice, display mode, swipe navigation and extra params. Display mode
        // and swipe setting end up in the default shared preferences. Practice and params travel
        // as extras of the intent that starts the survey.
        inbox().openSurveyWithConfig(1, "l2", "false",
                "{\"practice\":true,\"displayMode\":\"section\",\"swipeNavigation\":false,\"params\":\"p=1\"}");
        assertNull(result(BRIDGE, 1));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("section", preferences.getString("pref_survey_display", null));
        assertFalse(preferences.getBoolean("pref_swipes", true));

        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra("practice", false));
        assertEquals("p=1", started.intent.getStringExtra("params"));
        // The survey activity is built from the captured intent. Its content root is a layout
        // whose first child is the title text and whose second child, when clicked, finishes the
        // activity.
        Activity survey = Robolectric.buildActivity(SurveyActivity.class, started.intent).setup().get();
        LinearLayout screen = (LinearLayout) ((ViewGroup) survey.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Survey 2", ((TextView) screen.getChildAt(0)).getText().toString());
        screen.getChildAt(1).performClick();
        assertTrue(survey.isFinishing());
        // Handing RESULT_OK for that intent back to the app is what triggers the
        // SurveyCompletionFinish event.
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, null);
        event(BRIDGE, "Inbox.SurveyCompletionFinish");
    }

    @Test
    public void anUnknownDisplayModeCannotBeParsed() throws Exception {
        fillInbox(addProfile("alice", "secret"));
        start();
        // "page" is not an accepted display mode, so parsing fails. The error message sits in
        // element 2 of the answer, and no activity is started.
        inbox().openSurvey(1, "l1", "false", "{\"displayMode\":\"page\"}");
        assertEquals("Could not parse parameters.", answer(BRIDGE, 1).get(2).getAsJsonObject().get("message").getAsString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void acceptDeclineAndSubmitChangeTheSurveysAndTellThePage() throws Exception {
        String id = addProfile("alice", "secret");
        Inbox surveys = fillInbox(id);
        start();
        inbox().setSurveyAccepted(1, "l1");
        // Accepting an unknown id must not undo the earlier acceptance of l1, whose
        // acceptanceRequired becomes "0".
        inbox().setSurveyAccepted(4, "gone");
        assertEquals("0", surveys.getSurveyById("l1").acceptanceRequired);
        event(BRIDGE, "Inbox.SurveyListUpdate");

        // Recorded scripts are cleared between steps, so each event check can only match the
        // update from the step just before it.
        RecordingWebView.scripts.clear();
        inbox().setSurveyDeclined(2, "l2");
        // A declined survey is removed from the inbox altogether.
        assertNull(surveys.getSurveyById("l2"));
        event(BRIDGE, "Inbox.SurveyListUpdate");

        RecordingWebView.scripts.clear();
        // Submitting a list that includes an unknown id still marks the known surveys as submitted
        // and flags the profile as having unsynchronized data.
        inbox().setSurveySubmitted(3, "l1,l3,gone");
        assertTrue(surveys.getSurveyById("l3").submitted);
        assertTrue(InboxStore.getInstance().hasUnsynchronizedData(id));
        event(BRIDGE, "Inbox.SurveyListUpdate");
        // A fresh InboxStore reads back the stored state, showing that both the submission and the
        // unsynchronized flag were persisted.
        InboxStore restarted = new InboxStore();
        assertTrue(restarted.getInbox(id).getSurveyById("l3").submitted);
        assertTrue(restarted.hasUnsynchronizedData(id));
    }
}
