package com.evmetor.model;

/**
 * Immutable record of one past search: a date held as a long, the query text, and whether it was a
 * plain string search or a tag search.
 */
public class RecentSearch {

    public final long date;
    public final String query;
    public final Type type;

    public RecentSearch(long date, String query, Type type) {
        this.date = date;
        this.query = query;
        this.type = type;
    }

    public enum Type {

        STRING("string"), TAG("tag");
        /**
         * Stored form of the type, separate from Enum.name(): for TAG this field is "tag" while
         * name() returns "TAG".
         */
        public final String name;

        Type(String name) {
            this.name = name;
        }

        /**
         * Compares the stored string exactly, case included; an unknown or null input returns
         * null.
         */
        public static Type fromName(final String name) {
            for (Type t : Type.values()) {
                if (t.name.equals(name)) {
                    return t;
                }
            }
            return null;
        }
    }
}
