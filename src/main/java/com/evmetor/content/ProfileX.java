package com.evmetor.content;

/**
 * Immutable profile value: every field is final and set only by the constructor.
 */
public class ProfileX {

    /**
     * Shared placeholder for absent authors; only displayName is set, all other fields stay null.
     */
    public static final ProfileX DELETED_PROFILEX = new ProfileX$Builder().setDisplayName("User Deleted").build();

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
}
