/*
 * Immutable feed item describing a recommended document: metadata strings, an optional year, a
 * reader count and an author list, all assembled through the nested Builder and the private
 * constructor. The CREATOR reuses that same Builder, so unparcelling and ordinary construction
 * take one path into the object. writeToParcel and createFromParcel must agree on field order and
 * encoding. The layout is nine optional values (strings, plus the year as an optional integer),
 * then the reader count as a plain int, then the authors flattened into one optional string
 * through PersonFactory.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.model.PersonFactory;
import com.evmetor.sdk.model.Person;
import com.evmetor.sdk.util.NullableList;
import com.evmetor.sdk.util.ParcelableUtils;

import java.util.List;

public class RecommendedDocument implements Parcelable {

    public final String id;
    public final String type;
    public final String title;
    /**
     * Boxed so that a missing year can stay null; it is parcelled with the optional-integer
     * helpers rather than as a raw int.
     */
    public final Integer year;
    public final String source;
    public final String link;
    public final String doi;
    public final String trace;
    public final String abstractString;
    /**
     * Primitive, so a Builder that never calls setReaderCount yields 0. It is parcelled as a bare
     * int with no optional marker.
     */
    public final int readerCount;
    public final NullableList<Person> authors;

    private RecommendedDocument(String id, String type, String title, Integer year, String source, String link,
                                String doi, String trace, String abstractString, int readerCount,
                                List<Person> authors) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.year = year;
        this.source = source;
        this.link = link;
        this.doi = doi;
        this.trace = trace;
        this.abstractString = abstractString;
        this.readerCount = readerCount;
        // The Builder's list is wrapped in a new NullableList instead of being stored directly, so
        // this field itself is never null.
        this.authors = new NullableList<Person>(authors);
    }

    /**
     * Each setter stores one value and returns the same Builder for chaining. Fields that are
     * never set reach build() as null, or 0 for readerCount.
     */
    public static class Builder {
        private String id;
        private String type;
        private String title;
        private Integer year;
        private String source;
        private String link;
        private String doi;
        private String trace;
        private String abstractString;
        private int readerCount;
        private List<Person> authors;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setYear(Integer year) {
            this.year = year;
            return this;
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setLink(String link) {
            this.link = link;
            return this;
        }

        public Builder setDoi(String doi) {
            this.doi = doi;
            return this;
        }

        public Builder setTrace(String trace) {
            this.trace = trace;
            return this;
        }

        public Builder setAbstractString(String abstractString) {
            this.abstractString = abstractString;
            return this;
        }

        public Builder setReaderCount(int readerCount) {
            this.readerCount = readerCount;
            return this;
        }

        public Builder setAuthors(List<Person> authors) {
            this.authors = authors;
            return this;
        }

        /**
         * No validation is done, and build() can be called repeatedly. Each call creates a new
         * document from the Builder's current values.
         */
        public RecommendedDocument build() {
            return new RecommendedDocument(id, type, title, year, source, link, doi,
                    trace, abstractString, readerCount, authors);
        }
    }

    // Parcelable implementation --------------------------------------------------------------

    public static final Creator<RecommendedDocument> CREATOR = new Creator<RecommendedDocument>() {
        @Override
        public RecommendedDocument createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order exactly. Reading one step out of place would
            // shift every later value into the wrong field.
            return new Builder()
                    .setId(ParcelableUtils.readOptionalStringFromParcel(in))
                    .setType(ParcelableUtils.readOptionalStringFromParcel(in))
                    .setTitle(ParcelableUtils.readOptionalStringFromParcel(in))
                    .setYear(ParcelableUtils.readOptionalIntegerFromParcel(in))
                    .setSource(ParcelableUtils.readOptionalStringFromParcel(in))
                    .setLink(ParcelableUtils.readOptionalStringFromParcel(in))
                    .setDoi(ParcelableUtils.readOptionalStringFromParcel(in))
                    .setTrace(ParcelableUtils.readOptionalStringFromParcel(in))
                    .setAbstractString(ParcelableUtils.readOptionalStringFromParcel(in))
                    .setReaderCount(in.readInt())
                    .setAuthors(PersonFactory.parsePersonsListString(ParcelableUtils.readOptionalStringFromParcel(in)))
                    .build();
        }

        @Override
        public RecommendedDocument[] newArray(int size) {
            return new RecommendedDocument[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtils.writeOptionalStringToParcel(dest, id);
        ParcelableUtils.writeOptionalStringToParcel(dest, type);
        ParcelableUtils.writeOptionalStringToParcel(dest, title);
        ParcelableUtils.writeOptionalIntegerToParcel(dest, year);
        ParcelableUtils.writeOptionalStringToParcel(dest, source);
        ParcelableUtils.writeOptionalStringToParcel(dest, link);
        ParcelableUtils.writeOptionalStringToParcel(dest, doi);
        ParcelableUtils.writeOptionalStringToParcel(dest, trace);
        ParcelableUtils.writeOptionalStringToParcel(dest, abstractString);
        // Written as a bare int to match in.readInt() on the read side, unlike the optional values
        // around it.
        dest.writeInt(readerCount);
        // Authors are flattened to a single string, so the parcel holds no Person objects.
        // createFromParcel rebuilds the list by passing that string to parsePersonsListString.
        ParcelableUtils.writeOptionalStringToParcel(dest, PersonFactory.formatPersonList(authors));
    }
}
