package com.evmetor.content;

import com.evmetor.sdk.model.Profile;

/**
 * Mutable builder for ProfileX; every setter returns this, so calls can be chained.
 */
public class ProfileX$Builder {
    private String id;

    private String displayName;

    private String email;

    private String link;

    private String firstName;

    private String lastName;

    private String photoUrl;

    public ProfileX$Builder() {
    }

    /**
     * Copies every field of the Profile except photoUrl, which stays null until setPhotoUrl is
     * called.
     */
    public ProfileX$Builder(Profile profileData) {
        id = profileData.id;
        displayName = profileData.displayName;
        email = profileData.email;
        link = profileData.link;
        firstName = profileData.firstName;
        lastName = profileData.lastName;
    }

    public ProfileX$Builder setId(String id) {
        this.id = id;
        return this;
    }

    public ProfileX$Builder setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public ProfileX$Builder setEmail(String email) {
        this.email = email;
        return this;
    }

    public ProfileX$Builder setLink(String link) {
        this.link = link;
        return this;
    }

    public ProfileX$Builder setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public ProfileX$Builder setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public ProfileX$Builder setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
        return this;
    }

    /**
     * Each call creates a new ProfileX from the current values, so the builder can be reused after
     * build.
     */
    public ProfileX build() {
        return new ProfileX(id, displayName, email, link, firstName, lastName, photoUrl);
    }
}
