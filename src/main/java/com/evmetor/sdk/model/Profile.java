/*
 * Immutable user profile that can be sent through an Android Parcel. Its three list fields are
 * always NullableLists: the constructor keeps one it is given and wraps any other list, null
 * included, so isNull() tells a missing list from an empty one. writeToParcel flattens the profile
 * into a fixed sequence of values, and CREATOR.createFromParcel reads the same sequence back
 * through the Builder. Both must therefore list the fields in the same order and with the same
 * encodings. Nested objects are sent only in part: an institution or a discipline travels as its
 * name alone.
 */
package com.evmetor.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.util.NullableList;
import com.evmetor.sdk.util.ParcelableUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's profile. Lists that the server left out are empty NullableLists that remember it.
 */
public class Profile implements Parcelable {

    /**
     * One size of the profile picture.
     */
    public static class Photo {
        /**
         * Plain value for one size of the picture; its Builder leaves unset fields null.
         * writeToParcel sends url as a plain string and the other three fields through the
         * optional helpers.
         */
        public final String url;
        public final Boolean original;
        public final Integer width;
        public final Integer height;

        public Photo(String url, Boolean original, Integer width, Integer height) {
            this.url = url;
            this.original = original;
            this.width = width;
            this.height = height;
        }

        public static class Builder {
            private String url;
            private Boolean original;
            private Integer width;
            private Integer height;

            public Builder setUrl(String url) {
                this.url = url;
                return this;
            }

            public Builder setOriginal(Boolean original) {
                this.original = original;
                return this;
            }

            public Builder setWidth(Integer width) {
                this.width = width;
                return this;
            }

            public Builder setHeight(Integer height) {
                this.height = height;
                return this;
            }

            public Photo build() {
                return new Photo(url, original, width, height);
            }
        }
    }

    public final String id;
    public final boolean isMe;
    public final String email;
    public final String firstName;
    public final String lastName;
    public final String displayName;
    public final String title;
    public final String link;
    public final String academicStatus;
    public final String userType;
    public final Boolean verified;
    public final String researchInterests;
    public final NullableList<Photo> photos;
    public final Institution institutionDetails;
    public final NullableList<Employment> employment;
    public final NullableList<Education> education;
    public final Discipline discipline;
    public final Boolean marketing;

    public Profile(String id, boolean isMe, String email, String firstName, String lastName,
                   String displayName, String title, String link, String academicStatus,
                   String userType, Boolean verified, String researchInterests, List<Photo> photos,
                   Institution institutionDetails, List<Employment> employment,
                   List<Education> education, Discipline discipline, Boolean marketing) {
        this.id = id;
        this.isMe = isMe;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.title = title;
        this.link = link;
        this.academicStatus = academicStatus;
        this.userType = userType;
        this.verified = verified;
        this.researchInterests = researchInterests;
        // A NullableList passed in is kept as it is, so its null marker survives. Any other list,
        // including null from a builder whose setter was never called, is wrapped, so this field
        // is never null.
        this.photos = photos instanceof NullableList ? (NullableList<Photo>) photos : new NullableList<>(photos);
        this.institutionDetails = institutionDetails;
        this.employment = employment instanceof NullableList ? (NullableList<Employment>) employment : new NullableList<>(employment);
        this.education = education instanceof NullableList ? (NullableList<Education>) education : new NullableList<>(education);
        this.discipline = discipline;
        this.marketing = marketing;
    }

    public static class Builder {
        private String id;
        /**
         * This is a primitive, so a builder that never sets it gives isMe false rather than null.
         */
        private boolean isMe;
        private String email;
        private String firstName;
        private String lastName;
        private String displayName;
        private String title;
        private String link;
        private String academicStatus;
        private String userType;
        private Boolean verified;
        private String researchInterests;
        private List<Photo> photos;
        private Institution institutionDetails;
        private List<Employment> employment;
        private List<Education> education;
        private Discipline discipline;
        private Boolean marketing;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setIsMe(boolean isMe) {
            this.isMe = isMe;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder setLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setLink(String link) {
            this.link = link;
            return this;
        }

        public Builder setAcademicStatus(String academicStatus) {
            this.academicStatus = academicStatus;
            return this;
        }

        public Builder setUserType(String userType) {
            this.userType = userType;
            return this;
        }

        public Builder setVerified(Boolean verified) {
            this.verified = verified;
            return this;
        }

        public Builder setResearchInterests(String researchInterests) {
            this.researchInterests = researchInterests;
            return this;
        }

        public Builder setPhotos(List<Photo> photos) {
            this.photos = photos;
            return this;
        }

        public Builder setInstitutionDetails(Institution institutionDetails) {
            this.institutionDetails = institutionDetails;
            return this;
        }

        public Builder setEmployment(List<Employment> employment) {
            this.employment = employment;
            return this;
        }

        public Builder setEducation(List<Education> education) {
            this.education = education;
            return this;
        }

        public Builder setDiscipline(Discipline discipline) {
            this.discipline = discipline;
            return this;
        }

        public Builder setMarketing(Boolean marketing) {
            this.marketing = marketing;
            return this;
        }

        /**
         * No field is required. An empty builder gives a profile with isMe false, null scalar
         * fields and three empty, null-marked lists.
         */
        public Profile build() {
            return new Profile(id, isMe, email, firstName, lastName, displayName, title, link,
                    academicStatus, userType, verified, researchInterests, photos,
                    institutionDetails, employment, education, discipline, marketing);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // The boolean is written as an int, 1 or 0, and is read back by comparing with 1.
        dest.writeInt(isMe ? 1 : 0);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(displayName);
        dest.writeString(title);
        dest.writeString(link);
        dest.writeString(academicStatus);
        dest.writeString(userType);
        // Optional values go through ParcelableUtils helpers, and the matching read helpers are
        // called at the same position in createFromParcel. Pairing a plain write with an optional
        // read, or the other way round, would misalign every later field.
        ParcelableUtils.writeOptionalBooleanToParcel(dest, verified);
        dest.writeString(researchInterests);
        // Each list is written as a count, or -1 when it is null-marked, followed by its elements,
        // each as a fixed run of fields. For example, a profile with two photos writes 2, then
        // url, original, width and height for the first photo, then the same four for the second.
        writeList(dest, photos);
        // A null-marked list is empty, so this loop writes nothing after its -1.
        for (Photo photo : photos) {
            dest.writeString(photo.url);
            ParcelableUtils.writeOptionalBooleanToParcel(dest, photo.original);
            ParcelableUtils.writeOptionalIntegerToParcel(dest, photo.width);
            ParcelableUtils.writeOptionalIntegerToParcel(dest, photo.height);
        }
        // Only the institution's name is written, and readInstitution rebuilds a new Institution
        // from it. As a result, an institution whose name is null comes back as null rather than
        // as an object.
        dest.writeString(institutionDetails == null ? null : institutionDetails.name);
        writeList(dest, employment);
        for (Employment e : employment) {
            // The order here matches the reader's Employment constructor arguments: institution
            // name, main flag, start date, end date.
            dest.writeString(e.institution == null ? null : e.institution.name);
            ParcelableUtils.writeOptionalBooleanToParcel(dest, e.isMainEmployment);
            ParcelableUtils.writeOptionalDateToParcel(dest, e.startDate);
            ParcelableUtils.writeOptionalDateToParcel(dest, e.endDate);
        }
        writeList(dest, education);
        for (Education e : education) {
            dest.writeString(e.institution == null ? null : e.institution.name);
        }
        // The discipline travels as its name alone, and the reader builds a new Discipline from
        // that name.
        dest.writeString(discipline == null ? null : discipline.name);
        ParcelableUtils.writeOptionalBooleanToParcel(dest, marketing);
    }

    /** Writes -1 for a list that was null, else its size. */
    private static void writeList(Parcel dest, NullableList<?> list) {
        // This relies on the list not being null, which the constructor guarantees for all three
        // list fields.
        dest.writeInt(list.isNull() ? -1 : list.size());
    }

    private static Institution readInstitution(Parcel in) {
        String name = in.readString();
        // This mirrors how institutions are written: a null name stands for a null institution.
        return name == null ? null : new Institution(name);
    }

    /**
     * Required by the Parcelable contract; Android looks this field up by this exact name to
     * rebuild profiles.
     */
    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            // Values are read in exactly the order writeToParcel wrote them: the scalar fields
            // first, then photos, institution, employment, education, discipline and marketing.
            Builder builder = new Builder()
                    .setId(in.readString())
                    .setIsMe(in.readInt() == 1)
                    .setEmail(in.readString())
                    .setFirstName(in.readString())
                    .setLastName(in.readString())
                    .setDisplayName(in.readString())
                    .setTitle(in.readString())
                    .setLink(in.readString())
                    .setAcademicStatus(in.readString())
                    .setUserType(in.readString())
                    .setVerified(ParcelableUtils.readOptionalBooleanFromParcel(in))
                    .setResearchInterests(in.readString());
            int count = in.readInt();
            // A count of -1 gives a null list and a loop that never runs, so the null is never
            // dereferenced; the Profile constructor then wraps it back into a null-marked
            // NullableList. A count of 0 gives an empty list that is not null.
            List<Photo> photos = count < 0 ? null : new ArrayList<Photo>(count);
            for (int i = 0; i < count; i++) {
                // Java evaluates the arguments left to right, which matches the write order: url,
                // original, width, height.
                photos.add(new Photo(in.readString(), ParcelableUtils.readOptionalBooleanFromParcel(in),
                        ParcelableUtils.readOptionalIntegerFromParcel(in), ParcelableUtils.readOptionalIntegerFromParcel(in)));
            }
            // The institution is read here, between photos and employment, because that is where
            // writeToParcel put it.
            builder.setPhotos(photos).setInstitutionDetails(readInstitution(in));
            count = in.readInt();
            List<Employment> employment = count < 0 ? null : new ArrayList<Employment>(count);
            for (int i = 0; i < count; i++) {
                employment.add(new Employment(readInstitution(in), ParcelableUtils.readOptionalBooleanFromParcel(in),
                        ParcelableUtils.readOptionalDateFromParcel(in), ParcelableUtils.readOptionalDateFromParcel(in)));
            }
            builder.setEmployment(employment);
            count = in.readInt();
            List<Education> education = count < 0 ? null : new ArrayList<Education>(count);
            for (int i = 0; i < count; i++) {
                // On the parcel, an education entry carries only its institution name.
                education.add(new Education(readInstitution(in)));
            }
            builder.setEducation(education);
            String discipline = in.readString();
            // Marketing is the last value read, just as it was the last value written.
            return builder.setDiscipline(discipline == null ? null : new Discipline(discipline))
                    .setMarketing(ParcelableUtils.readOptionalBooleanFromParcel(in))
                    .build();
        }

        @Override
        public Profile[] newArray(int size) {
            // Array factory required by Creator; its elements start as null.
            return new Profile[size];
        }
    };
}
