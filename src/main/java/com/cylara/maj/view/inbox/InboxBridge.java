/*
 * Lets page script read and change the survey inbox of the active profile, and pushes inbox events
 * back to the page. Lookups go from ProfileManager's active profile to the matching Inbox in
 * InboxStore, so each call works on whichever profile is active at that moment. Query and open
 * calls wrap their work in a BridgeAction passed to respond with the callback id. The accept,
 * decline and submit calls act directly and then call SurveyStateHolder.notifyChanged. Events
 * reach the page through fireEvent, posted via runOnUiThread, for survey list updates and for the
 * completion callback registered with mobiAudit in the constructor.
 */
package com.cylara.maj.view.inbox;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

import com.NEWmobiAudit.R;
import com.cylara.maj.view.bridge.core.BridgeAction;
import com.cylara.maj.view.bridge.core.BridgeBase;
import com.cylara.maj.view.bridge.core.BridgeContext;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyStateHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import com.google.gson.Gson;

public class InboxBridge extends BridgeBase implements SurveyStateHolder.SurveyStateListener {

	private final MobiAudit mobiAudit;
	/**
	 * Registered with mobiAudit in the constructor; when run, it fires
	 * Inbox.SurveyCompletionFinish.
	 */
	private final Runnable completionCallback;

	public InboxBridge(BridgeContext bridgeContext, MobiAudit mobiAudit) {
		super(bridgeContext);
		this.mobiAudit = mobiAudit;
		completionCallback = new Runnable() {
			@Override
			public void run() {
				notifySurveyCompletionFinish();
			}
		};
		this.mobiAudit.addCompletionCallback(completionCallback);
	}

	/**
	 * Resolves a local survey id against the inbox of the profile that is active at call time.
	 */
	private Survey findSurvey(String surveyId) {
		Profile profile = ProfileManager.getInstance().getActiveProfile();
		Inbox inbox = InboxStore.getInstance().getInbox(profile.getId());
		return inbox.getSurveyById(surveyId);
	}

	/**
	 * Writes pref_swipes only when it differs from the stored value, which defaults to true when
	 * unset, so enabling swipes while the key is unset writes nothing. commit writes
	 * synchronously, so the value is saved before the method returns.
	 */
	private void setSwipesEnabled(boolean enabled) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mobiAudit);
		if (prefs.getBoolean("pref_swipes", true) != enabled) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("pref_swipes", enabled);
			editor.commit();
		}
	}

	/**
	 * Uses the same write-only-on-change rule for pref_survey_display, with the unset default
	 * taken from the app's string resource.
	 */
	private void setSurveyDisplay(String type) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mobiAudit);
		if (!prefs.getString("pref_survey_display", mobiAudit.getString(R.string.pref_survey_display_default)).equals(type)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("pref_survey_display", type);
			editor.commit();
		}
	}

	private void notifySurveyCompletionFinish() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fireEvent("Inbox.SurveyCompletionFinish", "");
			}
		});
	}

	@Override
	public void onSurveyListUpdate() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fireEvent("Inbox.SurveyListUpdate", "");
			}
		});
	}

	@Override
	public String getBridgeName() {
		return "InboxBridgeAPI";
	}

	@Override
	public String getBridgeVersion() {
		return "1.0.0";
	}

	@Override
	public int getBridgeVersionCode() {
		return 10000;
	}

	/**
	 * With no id list, the overload below returns every survey in the inbox.
	 */
	@JavascriptInterface
	public void getSurveys(int callbackId) {
		getSurveys(callbackId, null);
	}

	@JavascriptInterface
	public void getSurveys(int callbackId, final String surveyIds) {
		final BridgeAction action = new BridgeAction() {
			@Override
			public String execute() {
				Profile profile = ProfileManager.getInstance().getActiveProfile();
				Inbox inbox = InboxStore.getInstance().getInbox(profile.getId());
				ArrayList<Survey> surveys = new ArrayList<>();

				// Null, empty and the text undefined all mean no filter, so the whole inbox is
				// returned.
				if (surveyIds != null && !"".equals(surveyIds) && !"undefined".equals(surveyIds)) {
					HashMap<String, Survey> serverIdMap = inbox.getSurveysByServerSurveyId();
					HashMap<String, Survey> idMap = inbox.getSurveysById();

					// Ids are comma separated, and each is tried first as a server survey id, then
					// as a local id. Unmatched ids are dropped and duplicates appear twice. For
					// "a,b", where a is a server id and b matches nothing, the result holds one
					// survey. Spaces are not trimmed, so "a, b" looks up " b".
					String[] ids = surveyIds.split(",");
					for (String nextId : ids) {
						Survey survey = serverIdMap.get(nextId);
						if (survey == null) {
							survey = idMap.get(nextId);
						}
						if (survey != null) {
							surveys.add(survey);
						}
					}
				} else {
					surveys = inbox.getSurveys();
				}

				// Gson turns the survey objects into a JSON array field by field.
				return new Gson().toJson(surveys);
			}
		};
		respond(callbackId, action);
	}

	@JavascriptInterface
	public void openSurvey(int callbackId, final String surveyId, final String practice) {
		openSurvey(callbackId, surveyId, practice, null);
	}

	@JavascriptInterface
	public void openSurvey(int callbackId, final String surveyId, final String practice, final String options) {
		final BridgeAction action = new BridgeAction() {
			@Override
			public String execute() {
				Profile profile = ProfileManager.getInstance().getActiveProfile();
				Inbox inbox = InboxStore.getInstance().getInbox(profile.getId());
				final Survey surveyToOpen = inbox.getSurveyById(surveyId);
				surveyToOpen.setProfile(profile);

				// The display modes allowed; any other value is rejected while the options are
				// parsed.
				Set<String> expectedDisplayModes = new HashSet<String>();
				expectedDisplayModes.add("question");
				expectedDisplayModes.add("section");
				expectedDisplayModes.add("survey");

				// Defaults used when options is null: no params, practice and replicable opening
				// off, question display and swipe navigation on.
				String params = null;
				boolean practiceMode = false;
				boolean openReplicables = false;
				String displayMode = "question";
				boolean swipeNavigation = true;
				if (options != null) {
					try {
						JSONObject nextConfig = new JSONObject(options);
						practiceMode = nextConfig.optBoolean("practice", false);
						openReplicables = nextConfig.optBoolean("openReplicables", false);
						params = nextConfig.optString("params", null);
						displayMode = nextConfig.optString("displayMode", "question");
						if (!expectedDisplayModes.contains(displayMode)) {
							// This is thrown inside the try, so the catch below wraps it as well;
							// the caller sees "Could not parse parameters." with this exception as
							// the cause.
							throw new RuntimeException("Invalid valur for displayMode.");
						}
						swipeNavigation = nextConfig.optBoolean("swipeNavigation", true);
					} catch (Exception e) {
						throw new RuntimeException("Could not parse parameters.", e);
					}
				}
				// Both preferences are saved before the open is posted to the UI thread, so they
				// are already stored when mobiAudit.openSurvey runs.
				setSurveyDisplay(displayMode);
				setSwipesEnabled(swipeNavigation);
				// Final copies are needed because the anonymous Runnable can only capture
				// effectively final locals.
				final boolean finalPractice = practiceMode;
				final boolean finalOpenReplicables = openReplicables;
				final String finalParams = params;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mobiAudit.openSurvey(surveyToOpen, finalPractice, finalOpenReplicables, finalParams);
					}
				});
				return null;
			}
		};
		respond(callbackId, action);
	}

	@JavascriptInterface
	public void openSurveyWithConfig(int callbackId, String surveyId, String practice, String options) {
		// Delegates unchanged to the four-argument openSurvey.
		openSurvey(callbackId, surveyId, practice, options);
	}

	@JavascriptInterface
	public void setSurveyAccepted(int callbackId, String surveyId) {
		Survey survey = findSurvey(surveyId);
		// A survey that is not in the inbox has nothing to accept.
		if (survey != null) {
			survey.acceptanceRequired = "0";
		}
		// Listeners are notified even when the id matched nothing.
		SurveyStateHolder.getInstance().notifyChanged();
	}

	@JavascriptInterface
	public void setSurveyDeclined(int callbackId, String surveyId) {
		Survey declinedSurvey = findSurvey(surveyId);

		Profile profile = ProfileManager.getInstance().getActiveProfile();
		InboxStore.getInstance().getInbox(profile.getId()).removeSurvey(declinedSurvey);
		SurveyStateHolder.getInstance().notifyChanged();
	}

	@JavascriptInterface
	public void setSurveySubmitted(int callbackId, String surveyIdList) {
		Profile profile = ProfileManager.getInstance().getActiveProfile();
		Inbox inbox = InboxStore.getInstance().getInbox(profile.getId());
		HashMap<String, Survey> idMap = inbox.getSurveysById();

		// Only local ids are matched here, unlike getSurveys, which also tries server survey ids.
		// markSubmitted receives the matched surveys in input order, possibly as an empty list.
		String[] ids = surveyIdList.split(",");
		ArrayList<Survey> submittedSurveys = new ArrayList<Survey>();
		for (String nextId : ids) {
			final Survey surveyToSubmit = idMap.get(nextId);
			// Ids that are not in the inbox are passed over.
			if (surveyToSubmit != null) {
				submittedSurveys.add(surveyToSubmit);
			}
		}

		InboxStore.getInstance().markSubmitted(submittedSurveys);
		SurveyStateHolder.getInstance().notifyChanged();
	}

}
