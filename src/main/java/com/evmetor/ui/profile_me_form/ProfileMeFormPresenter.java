/*
 * Defines the contract between the parts of the profile edit screen. The view interface lets the
 * presenter write profile fields into the form, read them back, and show the image source chooser
 * and errors. The listener interface tells the host when editing ends with or without a save. The
 * presenter methods are the events the view forwards: lifecycle and state saving, picture requests
 * and choices, and save or discard.
 */
package com.evmetor.ui.profile_me_form;

import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import com.evmetor.sdk.model.Education;
import com.evmetor.sdk.model.Employment;

public interface ProfileMeFormPresenter {

    interface ProfileMeFormView {
        void setFirstName(String firstName);
        void setLastName(String lastName);
        void setCurrentEmployment(Employment employment);
        void setCurrentEducation(Education education);
        void setTitle(String title);
        void setProfilePhotoUrl(Uri uri);

        String getFirstName();
        String getLastName();
        String getTitle();
        Employment getCurrentEmployment();
        Education getCurrentEducation();
        Uri getProfileImageUrl();

        /**
         * Each flag decides whether that image source is offered in the chooser.
         */
        void showProfileImageSelection(boolean showAlbumsOption, boolean showCameraOption);
        void showFirstOrLastNameAreEmptyError();
        void showTitleIsEmptyError();
        void showError(int messageResId);
    }

    interface ProfileMeFormListener {
        void onProfileEdited();
        void onProfileNotEdited();
    }

    void setListener(ProfileMeFormListener listener);

    void onActivityCreated(Bundle savedInstanceState);

    void onProfilePictureChosen(Uri profileImageUri, ExifInterface exifInterface);

    void onProfilePictureChangeRequested();

    void onSaveEdits();

    void onDiscardEdits();

    void onSaveInstanceState(Bundle outState);

}
