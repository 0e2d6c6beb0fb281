/*
 * Shows the signed-in user's profile in the navigation drawer, with entries to open the profile
 * form, open settings and sign out. In onAttach it builds a profile observer on the fragment's
 * loader manager, and onActivityCreated starts it on the profile-me content URI. Each profile the
 * observer delivers goes to showProfile, which stores it and fills the header views. When the
 * observer reports no result, loadProfile fetches the profile over the network, and that result
 * also lands in showProfile. The profile field gates the profile entries, and signing out stops
 * the observer before the activity signs out.
 */
package com.evmetor.ui.root;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.interactor.CancellableInteractor;
import com.evmetor.interactor.LoaderObserverInteractor;
import com.evmetor.interactor.ProfileMeGetInteractor;
import com.evmetor.interactor.ProfileObserverInteractor;
import com.evmetor.model.ProfilePhotoSelector;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.BaseActivity;
import com.evmetor.ui.profile_me_form.ProfileMeFormActivity;
import com.evmetor.ui.settings.SettingsActivity;
import com.evmetor.widget.GenericSchemeImageView;

public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, used to run the profile request and to sign out; the cast in onAttach throws
     * ClassCastException unless the host is a BaseActivity.
     */
    private BaseActivity baseActivity;
    private ProfileObserverInteractor profileObserver;
    /**
     * Last profile handed to showProfile, or null until one arrives; it enables the profile
     * entries and stops checkProfileIsLoaded from fetching again.
     */
    private Profile profile;
    private GenericSchemeImageView profileImageView;
    private TextView profileNameView;
    private View profileViewGroup;
    private TextView profileItemView;

    public static Fragment createInstance() {
        Fragment fragment = new NavigationDrawerFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        baseActivity = (BaseActivity) activity;

        // The observer is only built here; it is started in onActivityCreated, after the callback
        // is set and the views exist.
        profileObserver = new ProfileObserverInteractor(activity, getLoaderManager(), 678689);
        profileObserver.setCallback(new LoaderObserverInteractor.Callback<Profile>() {
            @Override
            public void onLoadFinished(int loaderId, Profile data) {
                onProfileLoaded(loaderId, data);
            }

            @Override
            public void onLoadReset(int loaderId) {
            }

            @Override
            public void onNoResult() {
                // The observer found no stored profile, so a network fetch is started; its result
                // reaches showProfile through the fetch callback.
                loadProfile();
            }

            public void onProfileLoaded(int loaderId, Profile profile) {
                showProfile(profile);
            }
        });
    }

    /**
     * Each call starts a new request, and nothing tracks one already in flight. Failure and
     * cancellation are ignored, so the profile field and the disabled entries stay as they were.
     */
    private void loadProfile() {
        new ProfileMeGetInteractor(baseActivity, EvmetorApplication.getRequestsFactoryEx())
                .execute(null, new CancellableInteractor.Callback<Profile>() {
            @Override
            public void onSuccess(Profile result) {
                onProfileFetched(result);
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onFailure(Exception ex) {
            }

            public void onProfileFetched(Profile profile) {
                NavigationDrawerFragment.this.showProfile(profile);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        profileImageView = view.findViewById(R.id.profileImageView);
        profileImageView.setDefaultImageResId(R.drawable.profile_image_placeholder);
        profileImageView.setErrorImageResId(R.drawable.profile_image_placeholder);

        profileNameView = view.findViewById(R.id.profileNameTextView);

        profileViewGroup = view.findViewById(R.id.profileViewGroup);
        profileItemView = view.findViewById(R.id.profileItemView);

        // Views are rebuilt on each onCreateView, so the enabled state is taken from the field; a
        // profile that arrived before the rebuild keeps the entries usable.
        profileViewGroup.setEnabled(profile != null);
        profileItemView.setEnabled(profile != null);

        profileViewGroup.setOnClickListener(this);
        profileItemView.setOnClickListener(this);
        TextView settingsView = view.findViewById(R.id.settingsItemView);
        settingsView.setOnClickListener(this);
        TextView signOutView = view.findViewById(R.id.signOutItemView);
        signOutView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // Started only now because its callbacks write into views inflated in onCreateView.
        profileObserver.init(EvmetorContentProvider.PROFILE_ME_CONTENT_URI);
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive after the fragment has been detached are dropped, because getActivity
        // would then return null.
        if (!isAdded()) {
            return;
        }

        switch (v.getId()) {
            case R.id.profileViewGroup:
            case R.id.profileItemView:
                // The profile entries do nothing until a profile is known, even if the view was
                // clicked while enabled.
                if (profile != null) {
                    EvmetorApplication.getEventsLogger().logViewProfile();
                    getActivity().startActivity(new Intent(getActivity(), ProfileMeFormActivity.class));
                }
                break;
            case R.id.settingsItemView:
                openSettings();
                break;
            case R.id.signOutItemView:
                confirmSignOut();
                break;
        }
    }

    private void showProfile(Profile profile) {
        this.profile = profile;

        // The profile is stored even when the views are not updated. For example, a profile with
        // an empty email is kept, so checkProfileIsLoaded will not fetch again, but the name,
        // photo and enabled state stay as they were.
        if (isAdded() && profile != null && ! TextUtils.isEmpty(profile.email)) {
            profileViewGroup.setEnabled(true);
            profileItemView.setEnabled(true);
            profileNameView.setText(profile.displayName);
            // ProfilePhotoSelector picks the 256-pixel square image URL from the profile's photo
            // list, and the image view then loads it through the app's Volley image loader.
            String picUrl = ProfilePhotoSelector.getSquare256Url(profile.photos, true);
            profileImageView.setGenericSchemeImageUrl(Uri.parse(picUrl), EvmetorApplication.volleyImageLoader, null);
        }
    }

    private void openSettings() {
        EvmetorApplication.getEventsLogger().logViewSettings();
        getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
    }

    private void confirmSignOut() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.sign_out_question)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Profile updates stop being observed before the activity's signOut runs,
                        // so none are delivered into this fragment during sign-out.
                        profileObserver.stop();
                        baseActivity.signOut();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /** If no profile has been loaded yet, starts a request to get it.
     */
    public void checkProfileIsLoaded() {
        if (profile == null) {
            loadProfile();
        }
    }
}
