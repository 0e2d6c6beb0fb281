/*
 * Holds one document's bibliographic fields and local database state, and converts it to and from
 * the SDK Document and an Android Parcel. Instances come from the nested Builder, either empty or
 * seeded from an existing DocumentX; fromDocument and the parcel Creator both go through it, so
 * anything they do not set keeps the Builder defaults. writeToParcel and CREATOR must list fields
 * in the same order, because the parcel carries no field names. The group and the file list are
 * attached afterwards through setters, and neither the SDK conversions nor the parcel carries
 * them.
 */
package com.evmetor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.Group;
import com.evmetor.sdk.model.Person;
import com.evmetor.sdk.util.ParcelableUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The getters for title, abstract, source, volume, issue and pages return an empty string in place
 * of null, and the three Boolean getters return false in place of null. Type, typeDescription,
 * notes, remoteId, year, the lists and the identifiers are returned exactly as stored.
 */
public class DocumentX implements Parcelable {

    /**
     * Rebuilds a DocumentX by reading fields back in exactly the order writeToParcel wrote them.
     * localId, groupLocalId, notes, trashed, the three flags and typeDescription are not in the
     * parcel, so the result carries the Builder defaults for them: 0, 0, null, false, null and
     * null.
     */
    public static final Parcelable.Creator<DocumentX> CREATOR = new Parcelable.Creator<DocumentX>() {
        @Override
        public DocumentX[] newArray(int size) {
            return new DocumentX[size];
        }

        @Override
        public DocumentX createFromParcel(Parcel source) {
            // An unknown or null state string makes fromValue return null, and passing that null
            // to setMetadataState replaces the Builder's CONFIRMED default.
            return new Builder()
                    .setRemoteId(ParcelableUtils.readOptionalStringFromParcel(source))
                    .setTitle(source.readString())
                    .setAuthors(PersonFactory.parsePersonsListString(source.readString()))
                    .setAbstract(source.readString())
                    .setSource(source.readString())
                    .setYear(source.readInt())
                    .setVolume(source.readString())
                    .setIssue(source.readString())
                    .setPages(source.readString())
                    .setType(source.readString())
                    .setTags(readStringList(source))
                    .setUrls(readStringList(source))
                    .setMetadataState(DocumentX.MetadataState.fromValue(source.readString()))
                    .setIdentifiers(readIdentifiers(source))
                    .build();
        }

    };

    /**
     * Filled from the _document_id column by DocumentXFactory; like the other final fields it
     * changes only by building a new instance, for example through Builder(DocumentX).
     */
    private final long localId;
    /**
     * Filled from fk_group_id; 0 when that column is not projected.
     */
    private final long groupLocalId;
    /**
     * Maps to Document.id in both SDK conversions and is parceled with the optional-string
     * helpers, so null survives the round trip.
     */
    private final String remoteId;
    /**
     * DocumentXFactory falls back to "Journal article" when the description column is missing or
     * empty.
     */
    private final String typeDescription;
    private final boolean trashed;
    /**
     * Not final, but no setter exists, so only the constructor assigns it.
     */
    private MetadataState metadataState;

    private String title;
    private String type;
    /**
     * null means no year; the parcel writes null as 0.
     */
    private Integer year;
    private String source;
    private String volume;
    private String abstractString;
    private String pages;
    private String issue;
    /**
     * Boxed so null can mean unknown; the is-getters read null as false.
     */
    private Boolean starred;
    private Boolean authored;
    private Boolean read;
    /**
     * Stored by reference: the constructor, the setters and the Builder all keep the caller's
     * collection instances.
     */
    private List<Person> authors;
    private List<String> tags;
    private List<String> urls;
    /**
     * Kept sorted by key, so writeIdentifiers emits the keys in ascending order.
     */
    private SortedMap<String, String> identifiers;
    private String notes;

    /**
     * Not a constructor argument, not parceled and not copied by Builder(DocumentX); attach both
     * through setGroup and setFiles after building.
     */
    private Group group;
    private DocumentFileList files;

    /**
     * Plain field assignment with no copying and no defaults; the Builder supplies the empty lists
     * and the CONFIRMED state.
     */
    public DocumentX(long localId,
                     String remoteId,
                     long groupLocalId,
                     boolean trashed,
                     String title,
                     String type,
                     String typeDescription,
                     Integer year,
                     String source,
                     String volume,
                     String abstractString,
                     String pages,
                     String notes,
                     String issue,
                     Boolean starred,
                     Boolean authored,
                     Boolean read,
                     List<Person> authors,
                     List<String> tags,
                     List<String> urls,
                     SortedMap<String, String> identifiers,
                     MetadataState metadataState) {
        this.localId = localId;
        this.remoteId = remoteId;
        this.groupLocalId = groupLocalId;
        this.trashed = trashed;
        this.title = title;
        this.type = type;
        this.typeDescription = typeDescription;
        this.year = year;
        this.source = source;
        this.volume = volume;
        this.abstractString = abstractString;
        this.pages = pages;
        this.notes = notes;
        this.issue = issue;
        this.starred = starred;
        this.authored = authored;
        this.read = read;
        this.authors = authors;
        this.tags = tags;
        this.urls = urls;
        this.identifiers = identifiers;
        this.metadataState = metadataState;
    }

    /**
     * Carries over only the SDK document's bibliographic fields. Urls, local ids, flags and notes
     * keep the Builder defaults, and the state is CONFIRMED. The identifiers are copied into a new
     * TreeMap, so the result owns its own key-ordered map, while the author and tag lists stay
     * shared with the Document.
     */
    public static DocumentX fromDocument(Document document) {
        return new Builder()
                .setRemoteId(document.id)
                .setTitle(document.title)
                .setAuthors(document.authors)
                .setTags(document.tags)
                .setAbstract(document.abstractString)
                .setSource(document.source)
                .setYear(document.year)
                .setVolume(document.volume)
                .setIssue(document.issue)
                .setPages(document.pages)
                .setType(document.type)
                .setIdentifiers(new TreeMap<>(document.identifiers))
                .build();
    }

    /**
     * Reads through the getters, so a null title, abstract, source, volume, issue or pages becomes
     * an empty string in the Document. Type, year, the lists and the identifiers pass as stored,
     * and the urls become the websites.
     */
    public static Document toDocument(DocumentX document) {
        return new Document.Builder()
                .setId(document.remoteId)
                .setTitle(document.getTitle())
                .setAuthors(document.getAuthors())
                .setAbstractString(document.getAbstract())
                .setType(document.getType())
                .setSource(document.getSource())
                .setVolume(document.getVolume())
                .setYear(document.getYear())
                .setIssue(document.getIssue())
                .setPages(document.getPages())
                .setIdentifiers(document.getIdentifiers())
                .setTags(document.getTags())
                .setWebsites(document.getUrls())
                .build();
    }

    public String getAbstract() {
        return abstractString == null ? "" : abstractString;
    }

    public List<Person> getAuthors() {
        return authors;
    }

    public DocumentFileList getFiles() {
        return files;
    }

    public Group getGroup() {
        return group;
    }

    public long getGroupLocalId() {
        return groupLocalId;
    }

    public SortedMap<String, String> getIdentifiers() {
        return identifiers;
    }

    public String getIssue() {
        return issue == null ? "" : issue;
    }

    public long getLocalId() {
        return localId;
    }

    public MetadataState getMetadataState() {
        return metadataState;
    }

    public String getNotes() {
        return notes;
    }

    public String getPages() {
        return pages == null ? "" : pages;
    }

    public DocumentFile getPrimaryFile() {
        // null until a file list has been attached with setFiles.
        return files != null ? files.getPrimaryDocumentFile() : null;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public String getSource() {
        return source == null ? "" : source;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getType() {
        return type;
    }

    public String getTypeDescription() {
        return typeDescription;
    }

    public List<String> getUrls() {
        return urls;
    }

    public String getVolume() {
        return volume == null ? "" : volume;
    }

    public Integer getYear() {
        return year;
    }

    public boolean isAuthored() {
        return authored == null ? false : authored;
    }

    public boolean isRead() {
        return this.read == null ? false : this.read;
    }

    public boolean isStarred() {
        return starred == null ? false : starred;
    }

    public boolean isTrashed() {
        return trashed;
    }

    /**
     * The setters reach only the mutable content fields; the ids, the trashed state,
     * typeDescription and metadataState need a new instance built through the Builder.
     */
    public void setAbstract(String abstractString) {
        this.abstractString = abstractString;
    }

    public void setAuthors(List<Person> authors) {
        this.authors = authors;
    }

    public void setFiles(DocumentFileList files) {
        this.files = files;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public void setIdentifiers(SortedMap<String, String> identifiers) {
        this.identifiers = identifiers;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPages(String pages) {
        this.pages = pages;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * The order of the writes below is the parcel format; CREATOR reads the same sequence, so
     * adding, removing or moving a write needs the same change there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The optional-string helper lets a null remoteId round-trip. Most other strings pass
        // through getters and are written as empty strings instead of null.
        ParcelableUtils.writeOptionalStringToParcel(dest, this.getRemoteId());
        dest.writeString(this.getTitle());
        // Authors are flattened into one string by PersonFactory (last name ",_," first name, with
        // persons joined by ",,_,,") and split apart again on read.
        dest.writeString(PersonFactory.formatPersonList(this.getAuthors()));
        dest.writeString(this.getAbstract());
        dest.writeString(this.getSource());
        // writeInt takes a primitive, so a null year is written as 0.
        dest.writeInt(this.getYear() != null ? this.getYear() : 0);
        dest.writeString(this.getVolume());
        dest.writeString(this.getIssue());
        dest.writeString(this.getPages());
        dest.writeString(this.getType());
        // Each writeArray here is paired with one readStringList call in CREATOR, in the same
        // order.
        dest.writeArray(this.getTags().toArray());
        dest.writeArray(this.getUrls().toArray());
        // Written as its string value, or as null when the state is unset.
        dest.writeString(this.getMetadataState() != null ? this.getMetadataState().toValue() : null);
        writeIdentifiers(dest, this.getIdentifiers());
    }

    /**
     * Processing states of a document's metadata, each paired with the string form used in parcels
     * and in the metadata_state column.
     */
    public enum MetadataState {
        METADATA_EXTRACTION_AND_PDF_DOWNLOAD_PENDING("extractionPending"),
        CONFIRMATION_PENDING("confirmationPending"),
        CONFIRMED("confirmed"),
        EXTRACTION_FAILED("extractionFailed"),
        PDF_DOWNLOAD_FAILED("pdfDownloadFailed");

        private final String value;

        MetadataState(String value) {
            this.value = value;
        }

        /**
         * Linear search by string value; it returns null for a null or unmatched string, because
         * equals on a non-null value never matches null.
         */
        public static MetadataState fromValue(String value) {
            for (MetadataState shareValue : values())
                if (shareValue.toValue().equals(value))
                    return shareValue;
            return null;
        }

        public String toValue() {
            return this.value;
        }
    }

    /**
     * Reads one list written by writeArray back into a new ArrayList of the stored strings.
     */
    private static List<String> readStringList(Parcel parcel) {
        List<String> list = new ArrayList<String>();
        parcel.readList(list, String.class.getClassLoader());
        return list;
    }

    private static SortedMap<String, String> readIdentifiers(Parcel source) {
        return readSortedMap(source);
    }

    /**
     * Rebuilds the map from the two parallel lists written by writeIdentifiers, pairing them by
     * index; for example keys [a, b] with values [x, y] give {a=x, b=y}.
     */
    static SortedMap<String, String> readSortedMap(Parcel source) {
        List<String> keys = readList(source);
        List<String> values = readList(source);

        SortedMap<String, String> map = new TreeMap<String, String>();
        for (int i = 0; i < keys.size(); i++)
            map.put(keys.get(i), values.get(i));
        return map;
    }

    private static List<String> readList(Parcel source) {
        List<String> list = new ArrayList<String>();
        source.readList(list, String.class.getClassLoader());
        return list;
    }

    /**
     * Splits the map into parallel key and value arrays in key-set order, which for a SortedMap is
     * ascending key order. readSortedMap relies on both arrays having the same length and order.
     */
    private static void writeIdentifiers(Parcel dest, Map<String, String> map) {
        List<String> keys = new ArrayList<String>(map.size());
        List<String> values = new ArrayList<String>(map.size());

        for (String key : map.keySet()) {
            keys.add(key);
            values.add(map.get(key));
        }

        dest.writeArray(keys.toArray());
        dest.writeArray(values.toArray());
    }

    /**
     * Starts with empty lists, an empty TreeMap and the state CONFIRMED. Each build hands the same
     * collection instances to the new DocumentX, so documents built from one Builder share them.
     */
    public static class Builder {
        private long localId;
        private String remoteId;
        private String title;
        private String type;
        private String typeDescription;
        private Integer year;
        private String source;
        private String volume;
        private String abstractString;
        private String pages;
        private String notes;
        private String issue;
        private Boolean starred;
        private Boolean authored;
        private Boolean read;
        private boolean trashed;
        private long groupLocalId;
        private MetadataState metadataState = MetadataState.CONFIRMED;

        private List<Person> authors = new ArrayList<Person>();
        private SortedMap<String, String> identifiers = new TreeMap<String, String>();
        private List<String> tags = new ArrayList<String>();
        private List<String> urls = new ArrayList<String>();

        public Builder() {
        }

        /**
         * Lists and the identifiers map are shared with the source document, not copied.
         * groupLocalId and notes are taken over as well.
         */
        public Builder(DocumentX document) {
            this.localId = document.localId;
            this.remoteId = document.remoteId;
            this.groupLocalId = document.groupLocalId;
            this.notes = document.notes;
            this.trashed = document.trashed;
            this.title = document.title;
            this.type = document.type;
            this.year = document.year;
            this.source = document.source;
            this.volume = document.volume;
            this.abstractString = document.abstractString;
            this.pages = document.pages;
            this.issue = document.issue;
            this.starred = document.starred;
            this.authored = document.authored;
            this.read = document.read;
            this.authors = document.authors;
            this.identifiers = document.identifiers;
            this.tags = document.tags;
            this.urls = document.urls;
            this.typeDescription = document.typeDescription;
            // group and files are not copied, so the new document starts without them.
            this.metadataState = document.metadataState;
        }

        /**
         * The arguments follow the constructor's parameter order, which differs from the field
         * declaration order (groupLocalId comes before trashed and title).
         */
        public DocumentX build() {

            return new DocumentX(
                    localId,
                    remoteId,
                    groupLocalId,
                    trashed,
                    title,
                    type,
                    typeDescription,
                    year,
                    source,
                    volume,
                    abstractString,
                    pages,
                    notes,
                    issue,
                    starred,
                    authored,
                    read,
                    authors,
                    tags,
                    urls,
                    identifiers,
                    metadataState);
        }

        public Builder setAbstract(String abstractString) {
            this.abstractString = abstractString;
            return this;
        }

        public Builder setAuthored(Boolean authored) {
            this.authored = authored;
            return this;
        }

        public Builder setAuthors(List<Person> authors) {
            this.authors = authors;
            return this;
        }

        public Builder setGroupLocalId(long groupLocalId) {
            this.groupLocalId = groupLocalId;
            return this;
        }

        public Builder setIdentifiers(SortedMap<String, String> identifiers) {
            this.identifiers = identifiers;
            return this;
        }

        public Builder setIssue(String issue) {
            this.issue = issue;
            return this;
        }

        public Builder setLocalId(long localId) {
            this.localId = localId;
            return this;
        }

        /**
         * Passing null replaces the CONFIRMED default with null.
         */
        public Builder setMetadataState(MetadataState metadataState) {
            this.metadataState = metadataState;
            return this;
        }

        public Builder setNotes(String notes) {
            this.notes = notes;
            return this;
        }

        public Builder setPages(String pages) {
            this.pages = pages;
            return this;
        }

        /**
         * Takes a primitive, so read cannot be set back to null here; the starred and authored
         * setters do accept null.
         */
        public Builder setRead(boolean read) {
            this.read = read;
            return this;
        }

        public Builder setRemoteId(String remoteId) {
            this.remoteId = remoteId;
            return this;
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setStarred(Boolean starred) {
            this.starred = starred;
            return this;
        }

        public Builder setTags(List<String> tags) {
            this.tags = tags;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTrashed(boolean trashed) {
            this.trashed = trashed;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setTypeDescription(String typeDescription) {
            this.typeDescription = typeDescription;
            return this;
        }

        public Builder setUrls(List<String> urls) {
            this.urls = urls;
            return this;
        }

        public Builder setVolume(String volume) {
            this.volume = volume;
            return this;
        }

        public Builder setYear(Integer year) {
            this.year = year;
            return this;
        }
    }
}
