/*
 * Picks one photo from a profile's photo list by kind (original, 256 square or 48 square) and
 * returns either the photo or its URL. findPhoto scans the list in order and returns the first
 * photo that matches accepts. Each select method tries its own kind first. When useFallbacks is
 * true, it then tries the other two kinds in a fixed order.
 */
package com.evmetor.model;

import com.evmetor.sdk.model.Profile;

import java.util.List;

/**
 * Photo picker with some intelligence
 */
public class ProfilePhotoSelector {

    public static final Integer SQUARE_256_SIZE = 256;
    public static final Integer SQUARE_48_SIZE = 48;

    /**
     * The first match in list order wins, and an empty list gives null. At least one criterion
     * must be non-null, or matches throws IllegalArgumentException.
     */
    public static Profile.Photo findPhoto(List<Profile.Photo> photos, Boolean original, Integer width, Integer height) {
        for (Profile.Photo photo : photos){
            if (matches(photo, original, width, height)) {
                return photo;
            }
        }
        return null;
    }

    public static Profile.Photo selectOriginalPhoto(List<Profile.Photo> photos, boolean useFallbacks) {
        Profile.Photo photo = findPhoto(photos, true, null, null);
        if (photo != null) {
            return photo;
        }
        if (!useFallbacks) {
            return null;
        }
        // Fallback calls pass false, so they never fall back again; this keeps the three select
        // methods from recursing into one another forever.
        photo = selectSquare256Photo(photos, false);
        if (photo != null) {
            return photo;
        }
        return selectSquare48Photo(photos, false);
    }

    public static Profile.Photo selectSquare256Photo(List<Profile.Photo> photos, boolean useFallbacks) {
        // Only size is checked and the original flag is left open. For example, if the list holds
        // only an original photo and useFallbacks is true, the 48 search returns null, and then
        // the original photo is returned.
        Profile.Photo photo = findPhoto(photos, null, SQUARE_256_SIZE, SQUARE_256_SIZE);
        if (photo != null) {
            return photo;
        }
        if (!useFallbacks) {
            return null;
        }
        photo = selectSquare48Photo(photos, false);
        if (photo != null) {
            return photo;
        }
        return selectOriginalPhoto(photos, false);
    }

    /**
     * Falls back to the 256 photo first and then to the original.
     */
    public static Profile.Photo selectSquare48Photo(List<Profile.Photo> photos, boolean useFallbacks) {
        Profile.Photo photo = findPhoto(photos, null, SQUARE_48_SIZE, SQUARE_48_SIZE);
        if (photo != null) {
            return photo;
        }
        if (!useFallbacks) {
            return null;
        }
        photo = selectSquare256Photo(photos, false);
        if (photo != null) {
            return photo;
        }
        return selectOriginalPhoto(photos, false);
    }

    public static String getUrl(Profile.Photo photo) {
        return photo == null ? null : photo.url;
    }

    /**
     * Test if photo matches the given properties
     */
    public static boolean matches(Profile.Photo photo, Boolean original, Integer width, Integer height) {
        // Null criteria are ignored. Each non-null criterion must equal the photo's field under
        // equals, so a photo whose field is null fails any criterion given for that field.
        if (original == null && width == null && height == null) {
            throw new IllegalArgumentException("No criteria was given");
        }

        if (original != null) {
            if (!original.equals(photo.original)) {
                return false;
            }
        }

        if (width != null) {
            if (!width.equals(photo.width)) {
                return false;
            }
        }
        if (height != null) {
            if (!height.equals(photo.height)) {
                return false;
            }
        }
        return true;
    }

    public static String getOriginalPhotoUrl(List<Profile.Photo> photos, boolean useFallbacks) {
        return getUrl(selectOriginalPhoto(photos, useFallbacks));
    }

    public static String getSquare256Url(List<Profile.Photo> photos, boolean useFallbacks) {
        return getUrl(selectSquare256Photo(photos, useFallbacks));
    }

    public static String getSquare48PhotoUrl(List<Profile.Photo> photos, boolean useFallbacks) {
        return getUrl(selectSquare48Photo(photos, useFallbacks));
    }
}
