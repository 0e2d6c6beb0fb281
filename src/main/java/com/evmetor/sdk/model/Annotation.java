/*
 * An immutable annotation value with two nested enums, each mapping a lowercase string to a
 * constant, and Position, the only part that can travel in a Parcel. Builder collects fields in
 * any order, and build() passes them to the public constructor; any field never set stays null.
 * Position writes four doubles and an optional page, and reads them back in the same order.
 */
package com.evmetor.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.util.ParcelableUtils;

import java.util.Date;
import java.util.List;

/**
 * A highlight, sticky note or document note on a document.
 */
public class Annotation {

    /**
     * name is the string fromName matches; for DOCUMENT_NOTE it is "note", not the constant's own
     * name.
     */
    public enum Type {
        STICKY_NOTE("sticky_note"),
        HIGHLIGHT("highlight"),
        DOCUMENT_NOTE("note");

        public final String name;

        Type(String name) {
            this.name = name;
        }

        /**
         * Null for a name that names no type here.
         */
        public static Type fromName(String name) {
            // A linear scan of the constants. The match is case-sensitive, so "Highlight" returns
            // null, and a null argument also returns null because equals(null) is false.
            for (Type type : values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Same scheme as Type: fromName("group") gives GROUP, and an unknown string gives null.
     */
    public enum PrivacyLevel {
        PRIVATE("private"),
        GROUP("group"),
        PUBLIC("public");

        public final String name;

        PrivacyLevel(String name) {
            this.name = name;
        }

        /**
         * Null for a name that names no privacy level here.
         */
        public static PrivacyLevel fromName(String name) {
            for (PrivacyLevel level : values()) {
                if (level.name.equals(name)) {
                    return level;
                }
            }
            return null;
        }
    }

    /**
     * A rectangle on one page that the annotation covers.
     */
    public static class Position implements Parcelable {
        public final Point topLeft;
        public final Point bottomRight;
        /**
         * An Integer, so a position may have no page; it goes through the optional-integer helpers
         * in ParcelableUtils.
         */
        public final Integer page;

        public Position(Point topLeft, Point bottomRight, Integer page) {
            this.topLeft = topLeft;
            this.bottomRight = bottomRight;
            this.page = page;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This order is the parcel layout: topLeft x and y, bottomRight x and y, then the
            // page. createFromParcel must read in exactly this order, so a new field means
            // changing both sides.
            dest.writeDouble(topLeft.x);
            dest.writeDouble(topLeft.y);
            dest.writeDouble(bottomRight.x);
            dest.writeDouble(bottomRight.y);
            ParcelableUtils.writeOptionalIntegerToParcel(dest, page);
        }

        /**
         * Android looks up this static CREATOR field to rebuild a Position from a Parcel.
         */
        public static final Creator<Position> CREATOR = new Creator<Position>() {
            @Override
            public Position createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so the first double read becomes x and
                // the second y, matching writeToParcel.
                Point topLeft = new Point(in.readDouble(), in.readDouble());
                Point bottomRight = new Point(in.readDouble(), in.readDouble());
                return new Position(topLeft, bottomRight, ParcelableUtils.readOptionalIntegerFromParcel(in));
            }

            @Override
            public Position[] newArray(int size) {
                return new Position[size];
            }
        };
    }

    public final String id;
    public final String previousId;
    public final String documentId;
    public final String profileId;
    public final String text;
    public final Type type;
    /**
     * May be null; the builder leaves it null unless setColor is called.
     */
    public final Integer color;
    public final Date created;
    public final Date lastModified;
    public final PrivacyLevel privacyLevel;
    public final String fileHash;
    /**
     * Stored as passed, so a caller that changes the list afterwards also changes this
     * annotation's positions.
     */
    public final List<Position> positions;

    public Annotation(String id, String previousId, String documentId, String profileId, String text,
                      Type type, Integer color, Date created, Date lastModified,
                      PrivacyLevel privacyLevel, String fileHash, List<Position> positions) {
        this.id = id;
        this.previousId = previousId;
        this.documentId = documentId;
        this.profileId = profileId;
        this.text = text;
        this.type = type;
        this.color = color;
        this.created = created;
        this.lastModified = lastModified;
        this.privacyLevel = privacyLevel;
        this.fileHash = fileHash;
        this.positions = positions;
    }

    /**
     * Each setter returns the builder for chaining. build() can be called again after further
     * setters, and each call makes a new Annotation from the current values.
     */
    public static class Builder {
        private String id;
        private String previousId;
        private String documentId;
        private String profileId;
        private String text;
        private Type type;
        private Integer color;
        private Date created;
        private Date lastModified;
        private PrivacyLevel privacyLevel;
        private String fileHash;
        private List<Position> positions;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setPreviousId(String previousId) {
            this.previousId = previousId;
            return this;
        }

        public Builder setDocumentId(String documentId) {
            this.documentId = documentId;
            return this;
        }

        public Builder setProfileId(String profileId) {
            this.profileId = profileId;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public Builder setColor(Integer color) {
            this.color = color;
            return this;
        }

        public Builder setCreated(Date created) {
            this.created = created;
            return this;
        }

        public Builder setLastModified(Date lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder setPrivacyLevel(PrivacyLevel privacyLevel) {
            this.privacyLevel = privacyLevel;
            return this;
        }

        public Builder setFileHash(String fileHash) {
            this.fileHash = fileHash;
            return this;
        }

        public Builder setPositions(List<Position> positions) {
            this.positions = positions;
            return this;
        }

        /**
         * No checks: an Annotation with a null id, type or document id is built just the same.
         */
        public Annotation build() {
            return new Annotation(id, previousId, documentId, profileId, text, type, color, created,
                    lastModified, privacyLevel, fileHash, positions);
        }
    }
}
