/*
 * Converts between the web API's JSON and the sdk's builder-made models. Each reader takes an
 * android.util.JsonReader positioned at the value it reads and consumes exactly that value, so
 * nested readers (persons, photos, employment, institutions) can call one another and the outer
 * loop goes on with the next member. Every object loop drops members whose value is JSON null,
 * leaving the builder's default, and skips unknown members whole. profileToJson goes the other
 * way, building an org.json object from a profile for sending.
 */
package com.evmetor.sdk.request;

import android.util.JsonReader;
import android.util.JsonToken;

import com.evmetor.sdk.model.Discipline;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.Education;
import com.evmetor.sdk.model.Employment;
import com.evmetor.sdk.model.File;
import com.evmetor.sdk.model.Institution;
import com.evmetor.sdk.model.Person;
import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the web API's JSON resources into the sdk models and writes the ones the app sends.
 * Names are snake_case; dates are DateUtils timestamps; unknown members are skipped.
 */
public class JsonParser {

    public static Document documentFromJson(JsonReader reader) throws IOException, ParseException {
        Document.Builder builder = new Document.Builder();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // nextString and the other typed reads throw IllegalStateException on a null token, so
            // nulls are consumed here and the field stays unset.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name) {
                // nextString also accepts a number and returns its text, so a numeric id still
                // reads as a string.
                case "id": builder.setId(reader.nextString()); break;
                case "title": builder.setTitle(reader.nextString()); break;
                case "type": builder.setType(reader.nextString()); break;
                case "source": builder.setSource(reader.nextString()); break;
                case "profile_id": builder.setProfileId(reader.nextString()); break;
                case "group_id": builder.setGroupId(reader.nextString()); break;
                // nextInt throws NumberFormatException on a non-integral number such as 2019.5.
                case "year": builder.setYear(reader.nextInt()); break;
                case "month": builder.setMonth(reader.nextInt()); break;
                case "day": builder.setDay(reader.nextInt()); break;
                // A timestamp DateUtils cannot parse ends the whole read with ParseException;
                // nothing else in this method throws it.
                case "created": builder.setCreated(DateUtils.parseEvmetorApiTimestamp(reader.nextString())); break;
                case "last_modified": builder.setLastModified(DateUtils.parseEvmetorApiTimestamp(reader.nextString())); break;
                case "read": builder.setRead(reader.nextBoolean()); break;
                case "starred": builder.setStarred(reader.nextBoolean()); break;
                case "authored": builder.setAuthored(reader.nextBoolean()); break;
                case "hidden": builder.setHidden(reader.nextBoolean()); break;
                case "confirmed": builder.setConfirmed(reader.nextBoolean()); break;
                case "file_attached": builder.setFileAttached(reader.nextBoolean()); break;
                case "pages": builder.setPages(reader.nextString()); break;
                case "volume": builder.setVolume(reader.nextString()); break;
                case "issue": builder.setIssue(reader.nextString()); break;
                case "abstract": builder.setAbstractString(reader.nextString()); break;
                case "notes": builder.setNotes(reader.nextString()); break;
                case "chapter": builder.setChapter(reader.nextString()); break;
                case "city": builder.setCity(reader.nextString()); break;
                case "edition": builder.setEdition(reader.nextString()); break;
                case "institution": builder.setInstitution(reader.nextString()); break;
                case "publisher": builder.setPublisher(reader.nextString()); break;
                case "revision": builder.setRevision(reader.nextString()); break;
                case "series": builder.setSeries(reader.nextString()); break;
                // authors and editors are arrays of person objects, identifiers an object of
                // string values, websites and tags arrays of strings.
                case "authors": builder.setAuthors(personsFromJson(reader)); break;
                case "editors": builder.setEditors(personsFromJson(reader)); break;
                case "identifiers": builder.setIdentifiers(stringMapFromJson(reader)); break;
                case "websites": builder.setWebsites(stringsFromJson(reader)); break;
                case "tags": builder.setTags(stringsFromJson(reader)); break;
                // skipValue consumes a whole nested object or array, so members the API adds later
                // do not break parsing.
                default: reader.skipValue();
            }
        }
        // endObject needs every member consumed; the reader is then left just after this object.
        reader.endObject();
        return builder.build();
    }

    /**
     * Same loop as documentFromJson; no dates are read, so only IOException can escape.
     */
    public static File fileFromJson(JsonReader reader) throws IOException {
        File.Builder builder = new File.Builder();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name) {
                case "id": builder.setId(reader.nextString()); break;
                case "document_id": builder.setDocumentId(reader.nextString()); break;
                case "file_name": builder.setFileName(reader.nextString()); break;
                case "filehash": builder.setFileHash(reader.nextString()); break;
                // Read as a long, so a size above 2147483647 bytes is kept exactly.
                case "size": builder.setFileSize(reader.nextLong()); break;
                case "mime_type": builder.setMimeType(reader.nextString()); break;
                default: reader.skipValue();
            }
        }
        reader.endObject();
        return builder.build();
    }

    /**
     * Reads an array of photo objects; each element yields a photo even if all its members were
     * null or unknown, and an empty array gives an empty list.
     */
    public static List<Profile.Photo> profilePhotosFromJson(JsonReader reader) throws IOException {
        List<Profile.Photo> photos = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Profile.Photo.Builder builder = new Profile.Photo.Builder();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                switch (name) {
                    case "url": builder.setUrl(reader.nextString()); break;
                    case "original": builder.setOriginal(reader.nextBoolean()); break;
                    case "width": builder.setWidth(reader.nextInt()); break;
                    case "height": builder.setHeight(reader.nextInt()); break;
                    default: reader.skipValue();
                }
            }
            reader.endObject();
            photos.add(builder.build());
        }
        reader.endArray();
        return photos;
    }

    public static Profile profileFromJson(JsonReader reader, boolean isMe) throws IOException, ParseException {
        // isMe comes from the caller, not from the JSON, and is set before any member is read.
        Profile.Builder builder = new Profile.Builder().setIsMe(isMe);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name) {
                case "id": builder.setId(reader.nextString()); break;
                case "email": builder.setEmail(reader.nextString()); break;
                case "first_name": builder.setFirstName(reader.nextString()); break;
                case "last_name": builder.setLastName(reader.nextString()); break;
                case "display_name": builder.setDisplayName(reader.nextString()); break;
                case "title": builder.setTitle(reader.nextString()); break;
                case "link": builder.setLink(reader.nextString()); break;
                case "academic_status": builder.setAcademicStatus(reader.nextString()); break;
                case "user_type": builder.setUserType(reader.nextString()); break;
                case "verified": builder.setVerified(reader.nextBoolean()); break;
                case "research_interests": builder.setResearchInterests(reader.nextString()); break;
                // photos, employment and education are arrays; institution_details and discipline
                // are objects of which only name is kept.
                case "photos": builder.setPhotos(profilePhotosFromJson(reader)); break;
                case "institution_details": builder.setInstitutionDetails(institutionFromJson(reader)); break;
                case "employment": builder.setEmployment(employmentFromJson(reader)); break;
                case "education": builder.setEducation(educationFromJson(reader)); break;
                // A discipline object without a name gives a Discipline with a null name.
                case "discipline": builder.setDiscipline(new Discipline(nameFromJson(reader))); break;
                case "marketing": builder.setMarketing(reader.nextBoolean()); break;
                default: reader.skipValue();
            }
        }
        reader.endObject();
        return builder.build();
    }

    /**
     * The members of a profile the app sends (sign-up and profile update); null fields are left out.
     */
    public static JSONObject profileToJson(Profile profile) throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt leaves a member out when its value is null, so only the fields that are set are
        // sent.
        json.putOpt("email", profile.email);
        json.putOpt("first_name", profile.firstName);
        json.putOpt("last_name", profile.lastName);
        json.putOpt("display_name", profile.displayName);
        json.putOpt("title", profile.title);
        json.putOpt("academic_status", profile.academicStatus);
        json.putOpt("research_interests", profile.researchInterests);
        if (profile.institutionDetails != null) {
            // Only the institution's name is sent; a null name gives an empty object.
            json.put("institution_details", new JSONObject().putOpt("name", profile.institutionDetails.name));
        }
        // Employment is sent as a whole array rebuilt from every entry, unless isNull() on the
        // list is true.
        if (!profile.employment.isNull()) {
            JSONArray array = new JSONArray();
            for (Employment employment : profile.employment) {
                JSONObject item = new JSONObject();
                if (employment.institution != null) {
                    item.put("institution", new JSONObject().putOpt("name", employment.institution.name));
                }
                item.putOpt("is_main_employment", employment.isMainEmployment);
                if (employment.startDate != null) {
                    // Dates go out in the DateUtils form that parseEvmetorApiTimestamp reads back.
                    item.put("start_date", DateUtils.formatEvmetorApiTimestamp(employment.startDate));
                }
                if (employment.endDate != null) {
                    item.put("end_date", DateUtils.formatEvmetorApiTimestamp(employment.endDate));
                }
                array.put(item);
            }
            json.put("employment", array);
        }
        if (!profile.education.isNull()) {
            JSONArray array = new JSONArray();
            // Each education entry carries only its institution name; an entry without an
            // institution is sent as an empty object.
            for (Education education : profile.education) {
                JSONObject item = new JSONObject();
                if (education.institution != null) {
                    item.put("institution", new JSONObject().putOpt("name", education.institution.name));
                }
                array.put(item);
            }
            json.put("education", array);
        }
        if (profile.discipline != null) {
            json.put("discipline", new JSONObject().putOpt("name", profile.discipline.name));
        }
        json.putOpt("marketing", profile.marketing);
        return json;
    }

    /**
     * Only the name member of an institution is kept.
     */
    private static Institution institutionFromJson(JsonReader reader) throws IOException {
        return new Institution.Builder().setName(nameFromJson(reader)).build();
    }

    /** Reads {"name": s, ...} and returns s. */
    private static String nameFromJson(JsonReader reader) throws IOException {
        // Stays null when name is absent or null; a repeated name keeps the last value.
        String value = null;
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals("name") && reader.peek() != JsonToken.NULL) {
                value = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return value;
    }

    /**
     * Reads an array of employment objects; the ParseException comes from the start and end dates.
     */
    private static List<Employment> employmentFromJson(JsonReader reader) throws IOException, ParseException {
        List<Employment> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Employment.Builder builder = new Employment.Builder();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                switch (name) {
                    case "institution": builder.setInstitution(institutionFromJson(reader)); break;
                    case "is_main_employment": builder.setIsMainEmployment(reader.nextBoolean()); break;
                    case "start_date": builder.setStartDate(DateUtils.parseEvmetorApiTimestamp(reader.nextString())); break;
                    case "end_date": builder.setEndDate(DateUtils.parseEvmetorApiTimestamp(reader.nextString())); break;
                    default: reader.skipValue();
                }
            }
            reader.endObject();
            list.add(builder.build());
        }
        reader.endArray();
        return list;
    }

    /**
     * Only the institution member is read; everything else, including a null institution, is
     * skipped.
     */
    private static List<Education> educationFromJson(JsonReader reader) throws IOException {
        List<Education> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Education.Builder builder = new Education.Builder();
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("institution") && reader.peek() != JsonToken.NULL) {
                    builder.setInstitution(institutionFromJson(reader));
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            list.add(builder.build());
        }
        reader.endArray();
        return list;
    }

    /**
     * Each element gives a Person, with null for a missing or null first or last name, so an empty
     * object gives Person(null, null).
     */
    private static List<Person> personsFromJson(JsonReader reader) throws IOException {
        List<Person> persons = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            String firstName = null;
            String lastName = null;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else if (name.equals("first_name")) {
                    firstName = reader.nextString();
                } else if (name.equals("last_name")) {
                    lastName = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            persons.add(new Person(firstName, lastName));
        }
        reader.endArray();
        return persons;
    }

    /**
     * Each element must be a string or number, a number being turned into its text by nextString;
     * public so SyncJsonParser reuses it.
     */
    public static List<String> stringsFromJson(JsonReader reader) throws IOException {
        List<String> strings = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            strings.add(reader.nextString());
        }
        reader.endArray();
        return strings;
    }

    private static Map<String, String> stringMapFromJson(JsonReader reader) throws IOException {
        // LinkedHashMap keeps the JSON order; a repeated key keeps its last value, and a null
        // value is dropped, leaving the key absent.
        Map<String, String> map = new LinkedHashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else {
                map.put(name, reader.nextString());
            }
        }
        reader.endObject();
        return map;
    }
}
