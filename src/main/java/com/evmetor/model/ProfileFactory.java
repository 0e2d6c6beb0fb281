/*
 * Builds SDK Profile objects from the row a database Cursor is currently positioned on, using the
 * columns named in PROFILE_PROJECTION. createProfile reads the plain text columns itself and hands
 * the rest to helpers: getPhotos assembles up to three photos from the three URL columns,
 * getInstitution, getEmploymentList and getEducationList each wrap one institution name column,
 * and the me column becomes a boolean. No helper moves the cursor, so the caller must position it
 * on a row before calling any of them.
 */
package com.evmetor.model;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evmetor.sdk.model.Education;
import com.evmetor.sdk.model.Employment;
import com.evmetor.sdk.model.Institution;
import com.evmetor.sdk.model.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ProfileFactory {

    /**
     * Column names a query must select; each one is read by name in createProfile or one of its
     * helpers.
     */
    public static final String[] PROFILE_PROJECTION = new String[] {
            "profile_id",
            "email",
            "first_name",
            "last_name",
            "title",
            "display_name",
            "original_photo_url",
            "standard_photo_url",
            "photo_url",
            "link",
            "academic_status",
            "institution",
            "current_employment_institution_name",
            "current_education_institution_name",
            "me"
    };

    /**
     * A SQL NULL column yields an empty mutable list; any other value yields a one-element
     * immutable list holding an Education whose institution has only its name set. An empty string
     * is not null, so it still produces an entry, unlike the photo helpers, which skip empty URLs.
     */
    public final List<Education> getEducationList(@NonNull Cursor cursor) {
        String institutionName;
        int columnIndex = cursor.getColumnIndex("current_education_institution_name");

        institutionName = cursor.getString(columnIndex);

        if(institutionName == null) {
            return new LinkedList<>();
        } else {
            return Collections.singletonList(
                    new Education.Builder()
                            .setInstitution(new Institution.Builder()
                                    .setName(institutionName)
                                    .build())
                            .build()
            );
        }
    }

    /**
     * Same shape as getEducationList but reads the employment column: null gives an empty list,
     * any other value a single immutable entry.
     */
    public final List<Employment> getEmploymentList(@NonNull Cursor cursor) {
        String institutionName;
        int columnIndex = cursor.getColumnIndex("current_employment_institution_name");

        institutionName = cursor.getString(columnIndex);

        if(institutionName == null) {
            return new LinkedList<>();
        } else {
            return Collections.singletonList(
                    new Employment.Builder()
                            .setInstitution(new Institution.Builder()
                                    .setName(institutionName)
                                    .build())
                            .build()
            );
        }
    }

    /**
     * Returns null rather than an empty Institution, so the profile's institution details stay
     * unset when the column is null.
     */
    public final Institution getInstitution(@NonNull Cursor cursor) {
        String institutionName;
        int columnIndex = cursor.getColumnIndex("institution");

        institutionName = cursor.getString(columnIndex);

        if(institutionName == null) {
            return null;
        } else {
            return new  Institution.Builder()
                    .setName(institutionName)
                    .build();
        }
    }

    /**
     * The three photo columns go through getPhotos and the institution columns through the helpers
     * above. The me column is read as text and parsed as an int, so only the value 1 gives true,
     * and a null or non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    public Profile createProfile(@NonNull Cursor cursor) {
        return new Profile.Builder()
                .setId(cursor.getString(cursor.getColumnIndex("profile_id")))
                .setEmail(cursor.getString(cursor.getColumnIndex("email")))
                .setFirstName(cursor.getString(cursor.getColumnIndex("first_name")))
                .setLastName(cursor.getString(cursor.getColumnIndex("last_name")))
                .setTitle(cursor.getString(cursor.getColumnIndex("title")))
                .setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")))
                .setLink(cursor.getString(cursor.getColumnIndex("link")))
                .setPhotos(getPhotos(cursor))
                .setAcademicStatus(cursor.getString(cursor.getColumnIndex("academic_status")))
                .setInstitutionDetails(getInstitution(cursor))
                .setEmployment(getEmploymentList(cursor))
                .setEducation(getEducationList(cursor))
                .setIsMe(Integer.parseInt(cursor.getString(cursor.getColumnIndex("me"))) == 1)
                .build();
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both give null; the original photo gets only
     * the original flag and its URL, with no width or height.
     */
    public final Profile.Photo getOriginalPhoto(@NonNull Cursor cursor) {
        String url;
        int columnIndex = cursor.getColumnIndex("original_photo_url");

        url = cursor.getString(columnIndex);

        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return new Profile.Photo.Builder()
                .setOriginal(true)
                .setUrl(url)
                .build();
    }

    /**
     * Adds photos in the fixed order original, 256, 48, skipping any whose URL is missing, so the
     * result is never null and holds zero to three items. ProfilePhotoSelector.findPhoto returns
     * the first match, so this order decides which photo wins when two would match.
     */
    @NonNull
    public final List<Profile.Photo> getPhotos(@NonNull Cursor cursor) {

        List<Profile.Photo> photos = new ArrayList<>(3);

        Profile.Photo photo = getOriginalPhoto(cursor);
        if (photo != null) {
            photos.add(photo);
        }
        photo = getSquare256Photo(cursor);
        if (photo != null) {
            photos.add(photo);
        }
        photo = getSquare48Photo(cursor);
        if (photo != null) {
            photos.add(photo);
        }

        return photos;
    }

    /**
     * Tags the standard URL as a 256 by 256 photo using the selector's constants, which is how
     * ProfilePhotoSelector finds it again by size.
     */
    public final Profile.Photo getSquare256Photo(@NonNull Cursor cursor) {
        String url;
        int columnIndex = cursor.getColumnIndex("standard_photo_url");

        url = cursor.getString(columnIndex);

        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return new Profile.Photo.Builder()
                .setOriginal(false)
                .setUrl(url)
                .setWidth(ProfilePhotoSelector.SQUARE_256_SIZE)
                .setHeight(ProfilePhotoSelector.SQUARE_256_SIZE)
                .build();
    }

    /**
     * Tags photo_url as the 48 by 48 photo; as with the others, null or empty yields null.
     */
    public final Profile.Photo getSquare48Photo(@NonNull Cursor cursor) {
        String url;
        int columnIndex = cursor.getColumnIndex("photo_url");

        url = cursor.getString(columnIndex);

        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return new Profile.Photo.Builder()
                .setOriginal(false)
                .setUrl(url)
                .setWidth(ProfilePhotoSelector.SQUARE_48_SIZE)
                .setHeight(ProfilePhotoSelector.SQUARE_48_SIZE)
                .build();
    }
}
