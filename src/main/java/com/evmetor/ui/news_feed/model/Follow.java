/*
 * Follow relation between a follower id and a followed id, with a status that is either pending or
 * following. It is built directly or through Builder, and Status converts to and from its string
 * form.
 */
package com.evmetor.ui.news_feed.model;

public class Follow {
    public final String id;
    public final String followerId;
    public final String followedId;
    public final Status status;

    public Follow(String id, String followerId, String followedId, Status status) {
        this.id = id;
        this.followerId = followerId;
        this.followedId = followedId;
        this.status = status;
    }

    public static enum Status {
        PENDING("pending"),
        FOLLOWING("following");

        private final String value;
        /**
         * Scans the constants in declaration order and compares each one's string with value; it
         * returns null when nothing matches, including for null input, since equals(null) is
         * false.
         */
        public static Status fromValue(String value) {
            for (Status s : values()) {
                if (s.value.equals(value)) {
                    return s;
                }
            }

            return null;
        }

        /**
         * Gives the string each constant was declared with, so fromValue(s.toValue()) returns s.
         */
        public String toValue() { return value; }

        Status(String value) {
            this.value = value;
        }
    }

    /**
     * Fields that are not set build as null, including the status.
     */
    public static class Builder {
        private String id;
        private String followerId;
        private String followedId;
        private Status status;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setFollowerId(String followerId) {
            this.followerId = followerId;
            return this;
        }

        public Builder setFollowedId(String followedId) {
            this.followedId = followedId;
            return this;
        }

        public Builder setStatus(Status status) {
            this.status = status;
            return this;
        }

        public Follow build() {
            return new Follow(id, followerId, followedId, status);
        }
    }

}
