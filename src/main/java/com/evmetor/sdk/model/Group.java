/*
 * Immutable group record, with nested types for the caller's role in the group, the group's access
 * level and its photo sizes. Role and AccessLevel each pair a constant with a string: toValue
 * gives that string, and fromValue searches the constants for a matching one. The chained Builder
 * gathers any of the twelve fields, and build() passes them unchanged to the constructor, so unset
 * fields are null.
 */
package com.evmetor.sdk.model;

import java.util.Date;
import java.util.List;

/**
 * A group: a shared library with members.
 */
public class Group {

    public enum Role {
        OWNER("owner"),
        FOLLOWER("follower");

        private final String value;

        Role(String value) {
            this.value = value;
        }

        public String toValue() {
            return value;
        }

        /**
         * Null for a value that names no role here.
         */
        public static Role fromValue(String value) {
            // This is a linear search over the two constants with a case-sensitive equals. "owner"
            // gives OWNER, while "Owner" or null gives null, because the constant's own non-null
            // string is the receiver of equals.
            for (Role role : values()) {
                if (role.value.equals(value)) {
                    return role;
                }
            }
            return null;
        }
    }

    public enum AccessLevel {
        /**
         * Only one access level is defined. fromValue therefore returns PRIVATE for "private" and
         * null for every other string, and callers must handle that null.
         */
        PRIVATE("private");

        private final String value;

        AccessLevel(String value) {
            this.value = value;
        }

        public String toValue() {
            return value;
        }

        /**
         * Null for a value that names no access level here.
         */
        public static AccessLevel fromValue(String value) {
            // This works like Role.fromValue: the constant's value is the receiver of equals, so a
            // null argument returns null instead of throwing.
            for (AccessLevel accessLevel : values()) {
                if (accessLevel.value.equals(value)) {
                    return accessLevel;
                }
            }
            return null;
        }
    }

    /**
     * The group's picture in its three sizes (URLs).
     */
    public static class Photo {
        /**
         * A plain holder with no builder; each size is kept as the string given, which may be
         * null.
         */
        public final String original;
        public final String standard;
        public final String square;

        public Photo(String original, String standard, String square) {
            this.original = original;
            this.standard = standard;
            this.square = square;
        }
    }

    public final String id;
    public final String name;
    public final String description;
    public final String link;
    public final String webpage;
    public final Date created;
    public final String owningProfileId;
    /**
     * The constructor keeps the list objects it is given rather than copying them. Later changes
     * the caller makes to those lists therefore show through these final fields.
     */
    public final List<String> tags;
    public final List<String> disciplines;
    /**
     * This may be null, for example when the group was built from a string that Role.fromValue did
     * not match.
     */
    public final Role role;
    public final AccessLevel accessLevel;
    public final Photo photo;

    public Group(String id, String name, String description, String link, String webpage, Date created,
                 String owningProfileId, List<String> tags, List<String> disciplines, Role role,
                 AccessLevel accessLevel, Photo photo) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.link = link;
        this.webpage = webpage;
        this.created = created;
        this.owningProfileId = owningProfileId;
        this.tags = tags;
        this.disciplines = disciplines;
        this.role = role;
        this.accessLevel = accessLevel;
        this.photo = photo;
    }

    public static class Builder {
        private String id;
        private String name;
        private String description;
        private String link;
        private String webpage;
        private Date created;
        private String owningProfileId;
        private List<String> tags;
        private List<String> disciplines;
        private Role role;
        private AccessLevel accessLevel;
        private Photo photo;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setLink(String link) {
            this.link = link;
            return this;
        }

        public Builder setWebpage(String webpage) {
            this.webpage = webpage;
            return this;
        }

        public Builder setCreated(Date created) {
            this.created = created;
            return this;
        }

        public Builder setOwningProfileId(String owningProfileId) {
            this.owningProfileId = owningProfileId;
            return this;
        }

        public Builder setTags(List<String> tags) {
            this.tags = tags;
            return this;
        }

        public Builder setDisciplines(List<String> disciplines) {
            this.disciplines = disciplines;
            return this;
        }

        public Builder setRole(Role role) {
            this.role = role;
            return this;
        }

        public Builder setAccessLevel(AccessLevel accessLevel) {
            this.accessLevel = accessLevel;
            return this;
        }

        public Builder setPhoto(Photo photo) {
            this.photo = photo;
            return this;
        }

        /**
         * Every field is passed as set and none is required, so a builder with no setters called
         * gives a group whose fields are all null.
         */
        public Group build() {
            return new Group(id, name, description, link, webpage, created, owningProfileId, tags,
                    disciplines, role, accessLevel, photo);
        }
    }
}
