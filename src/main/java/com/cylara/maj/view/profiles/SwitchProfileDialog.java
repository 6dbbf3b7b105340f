/*
 * Shows a modal list of stored profiles with the active one first, letting the user switch to a
 * profile, remove one after a confirmation, or ask to add a new one. The fragment reports each
 * choice through a SwitchProfileListener taken in onAttach from the target fragment or the host
 * activity, keeping a no-op listener otherwise. onCreateDialog sizes the window and records the
 * width, then onCreateView inflates the content and builds the list. setupList wires a
 * RecyclerView adapter whose row clicks come back into the dialog, and removal edits a profile
 * list that the dialog and its adapter share.
 */
package com.cylara.maj.view.profiles;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppComponents;
import com.cylara.mobiaudit.common.ConfirmDialog;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.localization.Localizer;

import java.util.ArrayList;

public class SwitchProfileDialog extends DialogFragment {
    /**
     * Default that ignores every event, so the callbacks below can be invoked even when neither
     * the target fragment nor the host implements the interface.
     */
    private SwitchProfileListener listener = new SwitchProfileListener() {
        @Override
        public void onAddProfileClick(SwitchProfileDialog dialog) {

        }

        @Override
        public void onProfileSwitched(SwitchProfileDialog dialog, String profileId) {

        }

        @Override
        public void onProfileRemoved(SwitchProfileDialog dialog, String profileId) {

        }
    };
    /**
     * Pixel width chosen in onCreateDialog and applied to the title view in onCreateView, which
     * relies on the dialog being created before the content view is inflated.
     */
    private int dialogWidth;

    /**
     * Packs the texts into the fragment arguments under the keys read back in onCreateView, so
     * they are restored along with the fragment; a null title or message hides that view there.
     */
    public static SwitchProfileDialog newInstance(String title, String message, String addProfileButtonText) {
        Bundle args = new Bundle();
        args.putString("ARG_TITLE", title);
        args.putString("ARG_MESSAGE", message);
        args.putString("ARG_ADD_PROFILE_BUTTON_TEXT", addProfileButtonText);
        SwitchProfileDialog fragment = new SwitchProfileDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Binds one row per profile, with the short URL as title, the username as subtitle and an
     * extra label on the active profile. Clicks are forwarded through ProfileClickListener, which
     * only setupList sets.
     */
    private static class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {

        private ArrayList<Profile> profiles = new ArrayList<>();
        private ProfileClickListener clickListener;

        public ProfileAdapter() {

        }

        public void setClickListener(ProfileClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        public int getItemCount() {
            return profiles.size();
        }

        /**
         * Stores the reference it is given, so later edits the caller makes to that list are what
         * the adapter displays; no change notification is sent here.
         */
        public void setProfiles(ArrayList<Profile> profiles) {
            this.profiles = profiles;
        }

        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.switch_profile_dialog_list_item, parent, false);

            return new ProfileViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ProfileViewHolder holder, final int position) {
            Profile profile = profiles.get(position);
            ProfileManager profileManager = ProfileManager.getInstance();

            holder.titleView.setText(profile.getUrlShort());
            holder.subTitleView.setText(profile.getUsername());
            if (profileManager.isActive(profile)) {
                holder.activeView.setText(Localizer.getInstance().getString("active_account"));
                holder.activeView.setVisibility(View.VISIBLE);


                // Heights are only known after layout, so the check runs in a global layout
                // listener. When the label is taller than the subtitle, for example because it
                // wrapped to two lines, the subtitle row switches to a vertical stack and the
                // label's margins are cleared.
                final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        if (holder.activeView.getHeight() >  holder.subTitleView.getHeight()) {
                            holder.subTitleLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0,0,0,0);
                            holder.activeView.setLayoutParams(params);
                        }
                        // The listener unregisters itself after its first callback, so it runs
                        // once per bind; removeOnGlobalLayoutListener exists from API 16 and older
                        // versions only have the deprecated name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            holder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        } else {
                            //noinspection deprecation
                            holder.itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        }
                    }
                };
                holder.itemView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

            } else {
                // A recycled row may have shown the active profile before.
                holder.activeView.setVisibility(View.GONE);
                // Reverts the vertical stacking the layout listener may have applied while this
                // holder showed the active profile.
                holder.subTitleLayout.setOrientation(LinearLayout.HORIZONTAL);
            }

            // The profile id travels in the view tag, so the click handler reads it from the
            // clicked view.
            holder.itemView.setTag(profile.getId());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String profileId = (String) v.getTag();

                    // Without a listener the click does nothing. The position passed on is the one
                    // captured at bind time, which is why removeItem rebinds the rows after a
                    // removal.
                    if (clickListener != null && position != RecyclerView.NO_POSITION) {
                        clickListener.onProfileClick(profileId);
                    }
                }
            });

            // The remove icon carries the same id and also passes the bound position, which the
            // removal callback uses as the list index.
            holder.removeView.setTag(profile.getId());
            holder.removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String profileId = (String) v.getTag();

                    if (clickListener != null && position != RecyclerView.NO_POSITION) {
                        clickListener.onProfileRemoveClick(profileId, position);
                    }
                }
            });
        }

        // the backing list is shared with the caller, which removes the entry itself
        public void removeItem(int idx) {
            // Rebinds every row from idx to the end so their click handlers capture the shifted
            // positions. Example: with five profiles and index 1 removed, the list now holds four,
            // so rows 1 to 3 are rebound.
            notifyItemRemoved(idx);
            notifyItemRangeChanged(idx, profiles.size() - idx);
        }

        public class ProfileViewHolder extends RecyclerView.ViewHolder {
            public final TextView titleView;
            public final LinearLayout subTitleLayout;
            public final TextView subTitleView;
            public final TextView activeView;
            public final ImageView removeView;
            public final View itemView;

            public ProfileViewHolder(View v) {
                super(v);
                itemView = v;
                titleView = v.findViewById(R.id.title);
                subTitleLayout = v.findViewById(R.id.subTitleLayout);
                subTitleView = v.findViewById(R.id.subTitle);
                activeView = v.findViewById(R.id.activeText);
                removeView = v.findViewById(R.id.remove);
            }
        }

        public interface ProfileClickListener {
            void onProfileClick(String profileId);
            void onProfileRemoveClick(String profileId, int position);
        }
    }


    /**
     * Attaches the shared list and adapter to the view. A profile click reports a switch only when
     * that profile is not already active, and it always closes the dialog. A remove click opens a
     * confirmation and acts only on confirm.
     */
    private void setupList(RecyclerView v, final ArrayList<Profile> profiles, final ProfileAdapter adapter) {

        v.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter.setProfiles(profiles);
        adapter.setClickListener(new ProfileAdapter.ProfileClickListener() {
            @Override
            public void onProfileClick(String profileId) {
                ProfileManager profileManager = ProfileManager.getInstance();
                Profile profile = profileManager.getProfile(profileId);
                if (!profileManager.isActive(profile)) {
                    listener.onProfileSwitched(SwitchProfileDialog.this, profileId);
                }
                dismiss();
            }

            @Override
            public void onProfileRemoveClick(final String profileId, final int position) {
                ProfileManager profileManager = ProfileManager.getInstance();
                Profile profile = profileManager.getProfile(profileId);
                Localizer localizer = Localizer.getInstance();

                ConfirmDialog confirmDialog = ConfirmDialog.newInstance();
                confirmDialog.setTitle(localizer.getString("log_out"));

                InboxStore inboxStore = InboxStore.getInstance();
                // When the inbox store holds data for the profile, a data-loss warning is shown.
                // Otherwise the delete alert has its %profile% placeholder replaced by the
                // username; the replace applies only to that second branch.
                String message = inboxStore.hasData(profileId) ?
                        localizer.getString("warning_logout_lose_data") :
                        localizer.getString("alert_delete_profile")
                                .replace("%profile%", profile.getUsername());

                confirmDialog.setMessage(message);
                confirmDialog.setPositiveText(localizer.getString("discard"));
                confirmDialog.setNegativeText(localizer.getString("button_cancel"));

                // The confirm listener is set through a static method on ConfirmDialog, not on
                // this instance. On confirm, the listener hears of the removal first. Then the
                // entry at the captured position leaves the shared list, and only after that is
                // the adapter told, since removeItem relies on the list already being shorter.
                ConfirmDialog.setConfirmListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        listener.onProfileRemoved(SwitchProfileDialog.this, profileId);
                        profiles.remove(position);
                        adapter.removeItem(position);
                    }
                });
                confirmDialog.show(getFragmentManager(), "confirmDialog");
            }

        });
        v.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment target = getTargetFragment();
        // A target fragment implementing the interface takes precedence over the host context; if
        // neither implements it, the no-op default stays.
        if (target != null && target instanceof SwitchProfileListener) {
            listener = (SwitchProfileListener)target;
        }
        else if (context instanceof SwitchProfileListener) {
            listener = (SwitchProfileListener)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AppComponents appComponents = AppComponents.getInstance();
        appComponents.init();

        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);
        int width = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_confirm);
        // Width is the smaller of the dimension resource and 90% of the activity's decor view
        // width. Example: a 400 px resource on a 1000 px decor gives min(400, 900) = 400, while a
        // 300 px decor gives 270.
        width = (int)(getActivity().getWindow().getDecorView().getWidth() * 0.9) > width ? width : (int)(getActivity().getWindow().getDecorView().getWidth() * 0.9);
        // Set the dialog size
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWidth = width;
        // The dialog theme's title view, if present, is hidden; the layout inflated in
        // onCreateView supplies its own title.
        View titleV = dialog.findViewById(R.id.title);
        if ( titleV != null ) {
            titleV.setVisibility(View.GONE);
        }
        // The dialog is made non-cancelable here, but onCreateView later calls
        // setCanceledOnTouchOutside(true) on the same dialog.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);

        String title = getArguments().getString("ARG_TITLE");
        String message = getArguments().getString("ARG_MESSAGE");
        String addProfileButtonText = getArguments().getString("ARG_ADD_PROFILE_BUTTON_TEXT");
        View v = inflater.inflate(R.layout.switch_profile_dialog, container, false);
        Button btn = v.findViewById(R.id.buttonAddProfile);
        TextView titleView = v.findViewById(R.id.dialog_title);
        TextView messageView = v.findViewById(R.id.message);
        if ( title != null ) {
            titleView.setText(title);
        }
        else {
            titleView.setVisibility(View.GONE);
        }
        if ( message != null ) {
            // The message is parsed as HTML, so any markup in it is rendered rather than shown as
            // text.
            messageView.setText(Html.fromHtml(message));
        }
        else {
            messageView.setVisibility(View.GONE);
        }


        btn.setText(Localizer.getInstance().getString("ma_add_account"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before the dialog closes.
                listener.onAddProfileClick(SwitchProfileDialog.this);
                dismiss();
            }
        });

        ProfileManager profileManager = ProfileManager.getInstance();
        // The active profile is moved to index 0; remove depends on the list finding an equal
        // element, and with no active profile the stored order is kept.
        final ArrayList<Profile> profiles = profileManager.getProfiles();
        // put active profile at top of the list
        Profile activeProfile = profileManager.getActiveProfile();
        if (activeProfile != null) {
            profiles.remove(activeProfile);
            profiles.add(0, activeProfile);
        }

        RecyclerView profileListV = v.findViewById(R.id.profileList);
        final ProfileAdapter adapter = new ProfileAdapter();
        setupList(profileListV, profiles, adapter);

        titleView.setWidth(dialogWidth);
        return v;
    }

    public interface SwitchProfileListener {
        void onAddProfileClick(SwitchProfileDialog dialog);
        void onProfileSwitched(SwitchProfileDialog dialog, String profileId);
        void onProfileRemoved(SwitchProfileDialog dialog, String profileId);
    }
}
