/*
 * Drives the profile edit form. On a fresh start it observes the current profile through a loader
 * and fills the view from it; after recreation it refills the view from fields saved in the
 * bundle. Chosen pictures pass through an EXIF rotation interactor, and the rotated file's URI is
 * shown in the view. Saving reads the form back, builds a Profile, checks the names and title, and
 * sends it through the update interactor. Save and discard both call the listener, which
 * setListener must have set first.
 */
package com.evmetor.ui.profile_me_form;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import android.text.TextUtils;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.interactor.LoaderObserverInteractor;
import com.evmetor.interactor.ProfileMeUpdateInteractor;
import com.evmetor.interactor.ProfileObserverInteractor;
import com.evmetor.interactor.RotateImageExifInteractor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.ProfilePhotoSelector;
import com.evmetor.sdk.model.Education;
import com.evmetor.sdk.model.Employment;
import com.evmetor.sdk.model.Institution;
import com.evmetor.sdk.model.Profile;

import java.io.File;
import java.util.Collections;

public class ProfileMeFormPresenterImpl implements ProfileMeFormPresenter{

    private static final String TAG = ProfileMeFormPresenterImpl.class.getSimpleName();

    private final ProfileMeFormView view;
    private final RotateImageExifInteractor rotateImageInteractor;
    private final ProfileObserverInteractor profileObserver;
    private final ProfileMeUpdateInteractor profileUpdateInteractor;

    private final Activity activity;
    /**
     * Null until setListener runs; onSaveEdits and onDiscardEdits call it without a check.
     */
    private ProfileMeFormListener listener;

    public ProfileMeFormPresenterImpl(Activity activity, LoaderManager loaderManager, RequestsFactoryEx requestFactory, ProfileMeFormView view) {
        this.activity = activity;
        this.view = view;

        // Only finished loads are handled, with the data cast to Profile and shown; reset and
        // no-result leave the form unchanged.
        profileObserver = new ProfileObserverInteractor(activity, loaderManager, 678689);
        profileObserver.setCallback(new LoaderObserverInteractor.Callback() {
            @Override
            public void onLoadFinished(int loaderId, Object data) {
                onProfileLoaded(loaderId, (Profile) data);
            }

            @Override
            public void onLoadReset(int loaderId) {
            }

            @Override
            public void onNoResult() {
            }

            public void onProfileLoaded(int loaderId, Profile profile) {
                loadProfile(profile);
            }
        });

        this.rotateImageInteractor = new RotateImageExifInteractor(activity);
        this.profileUpdateInteractor = new ProfileMeUpdateInteractor(activity, requestFactory);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "Activity created. savedInstanceState: " + savedInstanceState);
        if (savedInstanceState == null) {
            // The stored profile is loaded only on a fresh start; after recreation the bundle
            // values are shown instead, so typed edits replace the stored ones.
            profileObserver.init(EvmetorContentProvider.PROFILE_ME_CONTENT_URI);
        } else {
            restoreProfile(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match those read in restoreProfile. Only the institution names of
        // employment and education are kept, so a restore rebuilds minimal objects holding just a
        // name.
        outState.putString("first_name", view.getFirstName());
        outState.putString("last_name", view.getLastName());
        outState.putString("title", view.getTitle());

        Employment currentEmployment = view.getCurrentEmployment();
        if (currentEmployment != null) {
            outState.putString("employment_institution_name", currentEmployment.institution.name);
        }
        Education currentEducation = view.getCurrentEducation();
        if (currentEducation != null) {
            outState.putString("education_institution_name", currentEducation.institution.name);
        }

        Uri profileImageUrl = view.getProfileImageUrl();
        if (profileImageUrl != null) {
            outState.putParcelable("photo_original_url", profileImageUrl);
        }
    }

    @Override
    public void setListener(ProfileMeFormListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProfilePictureChosen(Uri profileImageUri, ExifInterface exifInterface) {
        // The rotation reports back through the callback; on success the view shows the rotated
        // output as a file URI, which is then what onSaveEdits sends.
        rotateImageInteractor.execute(profileImageUri, exifInterface, new RotateImageExifInteractor.RotateImageExifInteractorCallback() {
            @Override
            public void onSuccess(File outputFile) {
                view.setProfilePhotoUrl(Uri.fromFile(outputFile));
            }

            @Override
            public void onFailure(Exception e) {
                view.showError(R.string.error_misc);
            }
        });
    }

    @Override
    public void onProfilePictureChangeRequested() {
        // Albums are always offered, while the camera is offered only if the device reports
        // FEATURE_CAMERA.
        final PackageManager packageManager = activity.getPackageManager();
        boolean hasCameraFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        view.showProfileImageSelection(true, hasCameraFeature);
    }

    @Override
    public void onSaveEdits() {
        Uri profileImageUri = view.getProfileImageUrl();
        listener.onProfileEdited();

        Profile.Builder profileBuilder = new Profile.Builder()
                .setFirstName(view.getFirstName())
                .setLastName(view.getLastName())
                .setTitle(view.getTitle());

        // A photo entry is added only when the view holds a URI, marked as original with the URI
        // string as its URL.
        if (profileImageUri != null) {
            Profile.Photo photo = new Profile.Photo.Builder()
                    .setOriginal(true)
                    .setUrl(profileImageUri.toString())
                    .build();
            profileBuilder.setPhotos(Collections.singletonList(photo));
        }
        Profile profile = profileBuilder.build();
        // Trimming makes whitespace-only values count as empty, so a first name of "  " shows the
        // name error and sends no request. Names are checked before the title, so at most one
        // error appears.
        if (TextUtils.isEmpty(profile.firstName.trim()) || TextUtils.isEmpty(profile.lastName.trim())) {
            view.showFirstOrLastNameAreEmptyError();
        } else if (TextUtils.isEmpty(profile.title.trim())) {
            view.showTitleIsEmptyError();
        } else {
            // The upload event is logged only when the URI string contains "file", as with the
            // file URI produced by rotation.
            if (profileImageUri != null && profileImageUri.toString().contains("file")) {
                EvmetorApplication.getEventsLogger().logUploadProfilePhoto();
            }

            profileUpdateInteractor.execute(profile, new ProfileMeUpdateInteractor.CallbackAdapter() {
                @Override
                public void onSuccess(Boolean result) {
                    // A false result logs nothing and shows no error; only onFailure reports a
                    // problem to the user.
                    if (result) {
                        EvmetorApplication.getEventsLogger().logProfileSettingsUpdated();
                        Log.d(TAG, "Me profile updated");
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "Could not update profile", e);
                    view.showError(R.string.error_misc);
                }
            });
        }
    }

    @Override
    public void onDiscardEdits() {
        listener.onProfileNotEdited();
    }

    private void loadProfile(Profile profile) {
        Log.d(TAG, "Profile loaded");
        String firstName = profile.firstName;
        String lastName = profile.lastName;
        // The first entry of each list is taken as current; an empty list gives null, which the
        // view stores without changing its text.
        Employment employment = profile.employment.isEmpty() ? null : profile.employment.get(0);
        Education education = profile.education.isEmpty() ? null : profile.education.get(0);
        String title = profile.title;
        Uri photoUri = Uri.parse(ProfilePhotoSelector.getSquare256Url(profile.photos, true));
        displayProfile(firstName, lastName, employment, education, title, photoUri);
    }

    private void restoreProfile(Bundle savedInstanceState) {
        Log.d(TAG, "Profile restored from bundle");
        String firstName = savedInstanceState.getString("first_name");
        String lastName = savedInstanceState.getString("last_name");

        // If a name was not saved, getString returns null and the objects are still built, holding
        // an institution with a null name.
        Employment employment = new Employment.Builder().setInstitution(new Institution.Builder().setName(savedInstanceState.getString("employment_institution_name")).build()).build();
        Education education = new Education.Builder().setInstitution(new Institution.Builder().setName(savedInstanceState.getString("education_institution_name")).build()).build();
        String title = savedInstanceState.getString("title");
        Uri photoUri = savedInstanceState.getParcelable("photo_original_url");
        displayProfile(firstName, lastName, employment, education, title, photoUri);
    }

    /**
     * Shared by the load and restore paths, so both fill the view in the same order.
     */
    private void displayProfile(String firstName, String lastName, Employment employment, Education education, String title, Uri photoUri) {
        view.setFirstName(firstName);
        view.setLastName(lastName);
        view.setCurrentEmployment(employment);
        view.setCurrentEducation(education);
        view.setProfilePhotoUrl(photoUri);
        view.setTitle(title);
    }
}
