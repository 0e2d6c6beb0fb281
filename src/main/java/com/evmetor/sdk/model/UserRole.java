/*
 * Immutable pair of a profile id and that member's role, where the role is a plain string, not
 * Group.Role.
 */
package com.evmetor.sdk.model;

/**
 * A member of a group with its role (the element of the group members list).
 */
public class UserRole {
    public final String profileId;
    public final String role;

    public UserRole(String profileId, String role) {
        this.profileId = profileId;
        this.role = role;
    }
}
