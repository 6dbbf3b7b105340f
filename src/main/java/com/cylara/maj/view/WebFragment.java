package com.cylara.maj.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.NEWmobiAudit.R;
import com.cylara.maj.view.bridge.NetworkManagerBridge;
import com.cylara.maj.view.bridge.core.BridgeBase;
import com.cylara.maj.view.bridge.core.BridgeContext;
import com.cylara.maj.view.bridge2.AppWrapperBridge;
import com.cylara.maj.view.capture.MapCaptureBridge;
import com.cylara.maj.view.capture.MapFragment;
import com.cylara.maj.view.environment.EnvironmentBridge;
import com.cylara.maj.view.inbox.InboxBridge;
import com.cylara.maj.view.notifications.NotificationsBridge;
import com.cylara.maj.view.profiles.ProfilesBridge;
import com.cylara.maj.view.screenbridge.ScreenOrientationBridge;
import com.cylara.maj.view.storage.StorageBridge;
import com.cylara.maj.view.storage.StorageBridgeV2;
import com.cylara.maj.view.sync.AppSyncBridge;
import com.cylara.mobiaudit.AppComponents;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyStateHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The page: a WebView with every bridge registered under its name, made for one profile, with
 * the map fragment behind it.
 */
public class WebFragment extends Fragment {
    private final List<BridgeBase> bridges = new ArrayList<>();
    private MobiAudit mobiAudit;
    private Profile profile;
    private InboxBridge inboxBridge;

    public static WebFragment newInstance(String url, Profile profile) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("profileId", profile == null ? null : profile.getId());
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mobiAudit = (MobiAudit) requireActivity();
        profile = ProfileManager.getInstance().getProfile(requireArguments().getString("profileId"));

        FrameLayout root = new FrameLayout(mobiAudit);
        FrameLayout mapHost = new FrameLayout(mobiAudit);
        mapHost.setId(R.id.mapHost);
        root.addView(mapHost);
        MapFragment mapFragment = new MapFragment();
        getChildFragmentManager().beginTransaction().add(R.id.mapHost, mapFragment).commit();

        WebView webView = new WebView(mobiAudit);
        webView.getSettings().setJavaScriptEnabled(true);
        WebView.setWebContentsDebuggingEnabled(AppComponents.isWebDebuggingEnabled());
        root.addView(webView);

        BridgeContext bridgeContext = new BridgeContext(mobiAudit, webView);
        inboxBridge = new InboxBridge(bridgeContext, mobiAudit);
        SurveyStateHolder.getInstance().addListener(inboxBridge);
        bridges.add(new AppWrapperBridge(bridgeContext, mobiAudit));
        bridges.add(new EnvironmentBridge(bridgeContext, mobiAudit, bridges));
        bridges.add(inboxBridge);
        bridges.add(new MapCaptureBridge(bridgeContext, mapFragment));
        bridges.add(new NetworkManagerBridge(bridgeContext, webView, this));
        bridges.add(new NotificationsBridge(bridgeContext, mobiAudit));
        bridges.add(new ProfilesBridge(bridgeContext, ProfileManager.getInstance(), this, mobiAudit));
        bridges.add(new ScreenOrientationBridge(bridgeContext, mobiAudit));
        bridges.add(new StorageBridge(bridgeContext));
        bridges.add(new StorageBridgeV2(bridgeContext));
        bridges.add(new AppSyncBridge(bridgeContext, mobiAudit));
        for (BridgeBase bridge : bridges) {
            webView.addJavascriptInterface(bridge, bridge.getBridgeName());
        }
        webView.loadUrl(requireArguments().getString("url"));
        return root;
    }

    @Override
    public void onDestroyView() {
        SurveyStateHolder.getInstance().removeListener(inboxBridge);
        super.onDestroyView();
    }

    /**
     * The profile the page was made for.
     */
    public Profile getProfile() {
        return profile;
    }

    /**
     * A fresh page for the profile now active.
     */
    public void reload() {
        mobiAudit.reload();
    }

    public <T extends BridgeBase> T getBridge(Class<T> type) {
        for (BridgeBase bridge : bridges) {
            if (type.isInstance(bridge)) {
                return type.cast(bridge);
            }
        }
        return null;
    }
}
