/*
 * Immutable profile value with public final fields, built either through the constructor or step
 * by step through the nested Builder, which can start empty or from an SDK Profile. A shared
 * DELETED_PROFILEX instance stands in wherever ProfileXLoader finds no profile.
 */
package com.evmetor.content;

import com.evmetor.sdk.model.Profile;

public class ProfileX {

    /**
     * Only displayName is set and every other field is null, so callers must not rely on id or
     * email being present.
     */
    public static final ProfileX DELETED_PROFILEX = new ProfileX.Builder().setDisplayName("User Deleted").build();

    public final String id;

    public final String displayName;

    public final String email;

    public final String link;

    public final String firstName;

    public final String lastName;

    public final String photoUrl;

    public ProfileX(String id, String displayName, String email, String link, String firstName, String lastName, String photoUrl) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.link = link;
        this.firstName = firstName;
        this.lastName = lastName;
        this.photoUrl = photoUrl;
    }

    /**
     * Each setter returns the builder for chaining, and build() copies the builder's current
     * values into a new ProfileX, so one builder can produce several instances.
     */
    public static class Builder {
        private String id;

        private String displayName;

        private String email;

        private String link;

        private String firstName;

        private String lastName;

        private String photoUrl;

        public Builder() {
        }

        /**
         * Copies every field from the Profile except photoUrl, which stays null until setPhotoUrl
         * is called.
         */
        public Builder(Profile profileData) {
            id = profileData.id;
            displayName = profileData.displayName;
            email = profileData.email;
            link = profileData.link;
            firstName = profileData.firstName;
            lastName = profileData.lastName;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setLink(String link) {
            this.link = link;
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

        public Builder setPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
            return this;
        }

        public ProfileX build() {
            return new ProfileX(id, displayName, email, link, firstName, lastName, photoUrl);
        }
    }
}
