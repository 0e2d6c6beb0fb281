/*
 * An immutable document record made only through its Builder, since the constructor is private.
 * Scalars are stored as given, in wrapper types, so null can stand for a value never set. The five
 * collection fields are always wrapped in NullableList or NullableMap, even when the builder held
 * null. Builder(Document) turns wrappers that report isNull() back into null, so a copied and
 * edited document keeps the same set of left-out collections.
 */
package com.evmetor.sdk.model;

import com.evmetor.sdk.util.NullableList;
import com.evmetor.sdk.util.NullableMap;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A document of a library, a group or the catalogue. Lists and maps that the server left out are
 * empty NullableLists/NullableMaps that remember it.
 */
public class Document {

    public final String id;
    public final String title;
    public final String type;
    public final String source;
    public final String profileId;
    public final String groupId;
    /**
     * The date is split into three nullable parts, so a year can be held without a month or a day.
     */
    public final Integer year;
    public final Integer month;
    public final Integer day;
    public final Date created;
    public final Date lastModified;
    /**
     * Boolean wrappers give a third state, null for a flag never set, which must be checked before
     * unboxing or the unboxing throws NullPointerException.
     */
    public final Boolean read;
    public final Boolean starred;
    public final Boolean authored;
    public final Boolean hidden;
    public final Boolean confirmed;
    public final Boolean fileAttached;
    /**
     * A String rather than a number, so any page text is accepted as it is.
     */
    public final String pages;
    public final String volume;
    public final String issue;
    /**
     * Named abstractString because abstract is a reserved word in Java.
     */
    public final String abstractString;
    public final String notes;
    public final String chapter;
    public final String city;
    public final String edition;
    public final String institution;
    public final String publisher;
    public final String revision;
    public final String series;
    /**
     * Never null itself, since the constructor always wraps; test isNull() to tell a left-out list
     * from an empty one. The same holds for editors, identifiers, websites and tags.
     */
    public final NullableList<Person> authors;
    public final NullableList<Person> editors;
    public final NullableMap<String, String> identifiers;
    public final NullableList<String> websites;
    public final NullableList<String> tags;

    /**
     * Private, so build() is the only way to make a Document. Each collection gets a new wrapper
     * around the builder's list or map, or around null.
     */
    private Document(Builder b) {
        this.id = b.id;
        this.title = b.title;
        this.type = b.type;
        this.source = b.source;
        this.profileId = b.profileId;
        this.groupId = b.groupId;
        this.year = b.year;
        this.month = b.month;
        this.day = b.day;
        this.created = b.created;
        this.lastModified = b.lastModified;
        this.read = b.read;
        this.starred = b.starred;
        this.authored = b.authored;
        this.hidden = b.hidden;
        this.confirmed = b.confirmed;
        this.fileAttached = b.fileAttached;
        this.pages = b.pages;
        this.volume = b.volume;
        this.issue = b.issue;
        this.abstractString = b.abstractString;
        this.notes = b.notes;
        this.chapter = b.chapter;
        this.city = b.city;
        this.edition = b.edition;
        this.institution = b.institution;
        this.publisher = b.publisher;
        this.revision = b.revision;
        this.series = b.series;
        this.authors = new NullableList<>(b.authors);
        this.editors = new NullableList<>(b.editors);
        this.identifiers = new NullableMap<>(b.identifiers);
        this.websites = new NullableList<>(b.websites);
        this.tags = new NullableList<>(b.tags);
    }

    /**
     * Setters return the builder for chaining and can be called in any order; setting a field to
     * null puts it back to unset.
     */
    public static class Builder {
        private String id;
        private String title;
        private String type;
        private String source;
        private String profileId;
        private String groupId;
        private Integer year;
        private Integer month;
        private Integer day;
        private Date created;
        private Date lastModified;
        private Boolean read;
        private Boolean starred;
        private Boolean authored;
        private Boolean hidden;
        private Boolean confirmed;
        private Boolean fileAttached;
        private String pages;
        private String volume;
        private String issue;
        private String abstractString;
        private String notes;
        private String chapter;
        private String city;
        private String edition;
        private String institution;
        private String publisher;
        private String revision;
        private String series;
        private List<Person> authors;
        private List<Person> editors;
        private Map<String, String> identifiers;
        private List<String> websites;
        private List<String> tags;

        /**
         * Every field starts null, so an immediate build() gives a Document with all scalars null
         * and every collection wrapper reporting isNull().
         */
        public Builder() {
        }

        /** Starts from a copy of every field of the given document. */
        public Builder(Document document) {
            // The usual edit is new Builder(doc).setTitle(newTitle).build(), which gives a
            // Document equal to doc except for its title, with left-out collections still left
            // out.
            this.id = document.id;
            this.title = document.title;
            this.type = document.type;
            this.source = document.source;
            this.profileId = document.profileId;
            this.groupId = document.groupId;
            this.year = document.year;
            this.month = document.month;
            this.day = document.day;
            this.created = document.created;
            this.lastModified = document.lastModified;
            this.read = document.read;
            this.starred = document.starred;
            this.authored = document.authored;
            this.hidden = document.hidden;
            this.confirmed = document.confirmed;
            this.fileAttached = document.fileAttached;
            this.pages = document.pages;
            this.volume = document.volume;
            this.issue = document.issue;
            this.abstractString = document.abstractString;
            this.notes = document.notes;
            this.chapter = document.chapter;
            this.city = document.city;
            this.edition = document.edition;
            this.institution = document.institution;
            this.publisher = document.publisher;
            this.revision = document.revision;
            this.series = document.series;
            // When isNull() is true, null is passed back, so build() wraps null again; otherwise
            // the wrapper object itself becomes the builder's list.
            this.authors = document.authors.isNull() ? null : document.authors;
            this.editors = document.editors.isNull() ? null : document.editors;
            this.identifiers = document.identifiers.isNull() ? null : document.identifiers;
            this.websites = document.websites.isNull() ? null : document.websites;
            this.tags = document.tags.isNull() ? null : document.tags;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setProfileId(String profileId) {
            this.profileId = profileId;
            return this;
        }

        public Builder setGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder setYear(Integer year) {
            this.year = year;
            return this;
        }

        public Builder setMonth(Integer month) {
            this.month = month;
            return this;
        }

        public Builder setDay(Integer day) {
            this.day = day;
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

        public Builder setRead(Boolean read) {
            this.read = read;
            return this;
        }

        public Builder setStarred(Boolean starred) {
            this.starred = starred;
            return this;
        }

        public Builder setAuthored(Boolean authored) {
            this.authored = authored;
            return this;
        }

        public Builder setHidden(Boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder setConfirmed(Boolean confirmed) {
            this.confirmed = confirmed;
            return this;
        }

        public Builder setFileAttached(Boolean fileAttached) {
            this.fileAttached = fileAttached;
            return this;
        }

        public Builder setPages(String pages) {
            this.pages = pages;
            return this;
        }

        public Builder setVolume(String volume) {
            this.volume = volume;
            return this;
        }

        public Builder setIssue(String issue) {
            this.issue = issue;
            return this;
        }

        public Builder setAbstractString(String abstractString) {
            this.abstractString = abstractString;
            return this;
        }

        public Builder setNotes(String notes) {
            this.notes = notes;
            return this;
        }

        public Builder setChapter(String chapter) {
            this.chapter = chapter;
            return this;
        }

        public Builder setCity(String city) {
            this.city = city;
            return this;
        }

        public Builder setEdition(String edition) {
            this.edition = edition;
            return this;
        }

        public Builder setInstitution(String institution) {
            this.institution = institution;
            return this;
        }

        public Builder setPublisher(String publisher) {
            this.publisher = publisher;
            return this;
        }

        public Builder setRevision(String revision) {
            this.revision = revision;
            return this;
        }

        public Builder setSeries(String series) {
            this.series = series;
            return this;
        }

        /**
         * Kept as given until build() wraps it, so changes made to the list before build() show up
         * in the built Document.
         */
        public Builder setAuthors(List<Person> authors) {
            this.authors = authors;
            return this;
        }

        public Builder setEditors(List<Person> editors) {
            this.editors = editors;
            return this;
        }

        /**
         * An empty map and null differ: with null the built Document's identifiers report
         * isNull(), with an empty map they do not.
         */
        public Builder setIdentifiers(Map<String, String> identifiers) {
            this.identifiers = identifiers;
            return this;
        }

        public Builder setWebsites(List<String> websites) {
            this.websites = websites;
            return this;
        }

        public Builder setTags(List<String> tags) {
            this.tags = tags;
            return this;
        }

        public Document build() {
            // Each call makes a new Document from the current values, so one builder can yield
            // several variants.
            return new Document(this);
        }
    }
}
