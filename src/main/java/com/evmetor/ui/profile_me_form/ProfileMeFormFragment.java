/*
 * Shows the editable profile form and implements the view side of the presenter contract. The
 * presenter pushes values in through the set methods and reads them back through the get methods
 * when saving edits or instance state. Tapping the photo asks the presenter, which calls back into
 * showProfileImageSelection. The chosen source starts the gallery or camera for a result, and
 * onActivityResult hands the image URI and its EXIF data back to the presenter for rotation. The
 * camera's target file is kept in a field and in saved state, so it survives recreation while the
 * camera app is in front.
 */
package com.evmetor.ui.profile_me_form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.FileProvider;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Education;
import com.evmetor.sdk.model.Employment;
import com.evmetor.util.ExifUtils;
import com.evmetor.widget.EditTextWithClearButton;
import com.evmetor.widget.GenericSchemeImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ProfileMeFormFragment extends Fragment implements ProfileMeFormPresenter.ProfileMeFormView {

    /**
     * Tag under which the activity places this fragment in its container.
     */
    static final String FRAGMENT_TAG = ProfileMeFormFragment.class.getSimpleName();

    private ProfileMeFormPresenter presenter;

    private String logTag = ProfileMeFormFragment.class.getSimpleName();

    private EditTextWithClearButton firstNameEditText;
    private EditTextWithClearButton lastNameEditText;
    private TextView currentEmploymentTextView;
    private TextView currentEducationTextView;
    private EditTextWithClearButton titleEditText;
    private GenericSchemeImageView profileImageView;

    /**
     * Employment and education are kept as the whole objects last given by the presenter, because
     * the text views show only the institution name; the getters return these, so null means none
     * was set.
     */
    private Employment currentEmployment;
    private Education currentEducation;

    /**
     * Target of the camera capture: set in launchCamera before the camera starts, read in
     * onActivityResult, and saved under "profileImageFile" so the path is still known if the
     * fragment is recreated meanwhile.
     */
    private File profileImageFile;

    /**
     * Taken from the application when the fragment is constructed and passed on to the presenter,
     * which uses it for the profile update request.
     */
    private final RequestsFactoryEx requestsFactory = EvmetorApplication.getRequestsFactoryEx();

    public static ProfileMeFormFragment newInstance() {
        return new ProfileMeFormFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate so the presenter exists before the photo click listener from
        // onViewCreated or onActivityCreated can use it; the fragment's loader manager ties the
        // profile loader to this fragment's lifecycle.
        presenter = new ProfileMeFormPresenterImpl(getActivity(), getLoaderManager(), requestsFactory, this);
        // The hosting activity must implement ProfileMeFormListener, otherwise this cast throws
        // ClassCastException.
        presenter.setListener((ProfileMeFormPresenter.ProfileMeFormListener) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_profile_form, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        firstNameEditText = view.findViewById(R.id.profileNameEditText);
        lastNameEditText = view.findViewById(R.id.profileSurnameEditText);
        titleEditText = view.findViewById(R.id.titleEditText);

        profileImageView = view.findViewById(R.id.profileImageView);
        profileImageView.setDefaultImageResId(R.drawable.profile_image_placeholder);
        profileImageView.setErrorImageResId(R.drawable.profile_image_placeholder);
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onProfilePictureChangeRequested();
            }
        });
        currentEmploymentTextView = view.findViewById(R.id.currentEmploymentTextView);
        currentEducationTextView = view.findViewById(R.id.currentEducationTextView);

        // Restores the camera file path written in onSaveInstanceState, so a camera result
        // arriving after recreation can still find the image.
        if (savedInstanceState != null && savedInstanceState.containsKey("profileImageFile")) {
            this.profileImageFile = (File) savedInstanceState.getSerializable("profileImageFile");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables the menu callbacks below, then lets the presenter load or restore the profile;
        // both paths call the set methods, so the views must already be bound in onViewCreated.
        setHasOptionsMenu(true);
        presenter.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_form, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // getActivity would return null once the fragment is detached, so the toolbar is only
        // touched while added.
        if (isAdded()) {
            Toolbar toolbar = getActivity().findViewById(R.id.toolBar);
            toolbar.setTitle(R.string.edit_profile_title);
            // The up arrow becomes a done icon, and pressing it saves through android.R.id.home
            // below.
            toolbar.setNavigationIcon(R.drawable.ab_done);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Done saves and discard leaves without saving; both paths end in a listener call that
            // finishes the activity.
            case android.R.id.home:
                presenter.onSaveEdits();
                break;
            case R.id.discard:
                presenter.onDiscardEdits();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 23141 is the request code started by launchCamera and 23142 the one started by
        // launchImagePicker; results with other codes or a non-OK result are ignored.
        switch (requestCode) {
            case 23141:
                if (resultCode == Activity.RESULT_OK) {
                    // Decode the image so we can rotate it properly
                    final Uri profileImageUri = getImageUri(profileImageFile);
                    // The camera wrote into profileImageFile, passed as EXTRA_OUTPUT, so the URI
                    // and EXIF both come from that file and the returned intent is not read.
                    ExifInterface exifInterface = ExifUtils.getExifFromFile(profileImageFile);
                    presenter.onProfilePictureChosen(profileImageUri, exifInterface);
                }
                break;
            case 23142:
                if (resultCode == Activity.RESULT_OK) {
                    // Decode the image so we can rotate it properly
                    final Uri profileImageUri = data.getData();
                    // The picker returns a content URI in the result intent, so the EXIF is read
                    // through that URI instead of a file path.
                    ExifInterface exifInterface = ExifUtils.getExifFromContentUri(getContext(), profileImageUri);
                    presenter.onProfilePictureChosen(profileImageUri, exifInterface);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The camera path is stored even when null, then the presenter adds the form fields to the
        // same bundle.
        outState.putSerializable("profileImageFile", this.profileImageFile);
        presenter.onSaveInstanceState(outState);
    }

    @Override
    public void setFirstName(String firstName) {
        firstNameEditText.setText(firstName);
    }

    @Override
    public void setLastName(String lastName) {
        lastNameEditText.setText(lastName);
    }

    @Override
    public void setCurrentEmployment(Employment currentEmployment) {
        this.currentEmployment = currentEmployment;
        // A null employment still replaces the stored field but leaves the text view showing
        // whatever it had.
        if (currentEmployment != null) currentEmploymentTextView.setText(currentEmployment.institution.name);
    }

    @Override
    public void setCurrentEducation(Education currentEducation) {
        this.currentEducation = currentEducation;
        if (currentEducation != null) currentEducationTextView.setText(currentEducation.institution.name);
    }

    @Override
    public void setTitle(String title) {
        titleEditText.setText(title);
    }

    @Override
    public void setProfilePhotoUrl(Uri url) {
        // The same URI comes back from getProfileImageUrl, so the photo last set here is the one
        // the presenter saves.
        profileImageView.setGenericSchemeImageUrl(url, EvmetorApplication.volleyImageLoader, null);
    }

    @Override
    public String getFirstName() {
        return firstNameEditText.getText().toString();
    }

    @Override
    public String getLastName() {
        return lastNameEditText.getText().toString();
    }

    @Override
    public String getTitle() {
        return titleEditText.getText().toString();
    }

    @Override
    public Employment getCurrentEmployment() {
        return currentEmployment;
    }

    @Override
    public Education getCurrentEducation() {
        return currentEducation;
    }

    @Override
    public Uri getProfileImageUrl() {
        return profileImageView.getGenericSchemeImageUri();
    }

    @Override
    public void showProfileImageSelection(boolean showAlbumsOption, boolean showCameraOption) {
        if (isAdded()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.edit_profile_select_picture);
            builder.setMessage(R.string.edit_profile_select_source);
            builder.setCancelable(true);

            if (showAlbumsOption) {
                builder.setPositiveButton(R.string.edit_profile_select_image_from_albums, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchImagePicker();
                    }
                });
            }

            if (showCameraOption) {
                builder.setNegativeButton(R.string.edit_profile_take_image_with_camera, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchCamera();
                    }
                });
            }

            builder.show();
        }
    }

    @Override
    public void showFirstOrLastNameAreEmptyError() {
        showError(R.string.error_empty_first_or_last_name);
    }

    @Override
    public void showTitleIsEmptyError() {
        showError(R.string.error_empty_title);
    }

    @Override
    public void showError(int messageResId) {
        if (isAdded()) {
            Toast.makeText(getContext(), messageResId, Toast.LENGTH_SHORT).show();
        }
    }

    private void launchImagePicker() {
        try {
            Intent photoPickerIntent;
            // On KitKat and earlier an openable GET_CONTENT request for any image is used, while
            // later versions pick from the external MediaStore images. Either way the chosen URI
            // arrives in the result data under 23142.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            } else {
                photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }

            startActivityForResult(photoPickerIntent, 23142);

        } catch (final ActivityNotFoundException e) {
            Log.e(logTag, "Could not find application for albums", e);
            showError(R.string.error_no_image_picker_activity);
        }
    }

    private void launchCamera() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The file is created before launching so its path is already stored when the result
            // returns; if creating it throws IOException, a generic error toast appears and the
            // camera is not started.
            profileImageFile = createImageFile();
            Uri profileImage = getImageUri(profileImageFile);

            // On KitKat and earlier, read and write access to the provider URI is granted to every
            // activity that can handle the capture intent, so whichever camera app runs can write
            // the image there.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, profileImage, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, profileImage);
            startActivityForResult(takePictureIntent, 23141);

        } catch (final IOException e) {
            Toast.makeText(getContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        } catch (final ActivityNotFoundException e) {
            Log.e(logTag, "Could not find application for albums", e);
            showError(R.string.error_no_image_picker_activity);
        }
    }

    /**
     * The prefix carries a yyyyMMdd_HHmmss timestamp; createTempFile inserts a unique part before
     * ".jpg", so two captures in the same second still get distinct files in the public
     * DCIM/Camera folder, which is created if missing.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = sdf.format(new Date());
        String imageFileName = "JPEG_" + date + "_";
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    private Uri getImageUri(File profileImageFile) {
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // covers the file's directory.
        return FileProvider.getUriForFile(getContext(), "com.evmetor.provider", profileImageFile);
    }
}
