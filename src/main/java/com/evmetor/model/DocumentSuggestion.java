/*
 * Carries a suggested catalogue document between components as a Parcelable. The document is
 * written as a JSON string made by SyncJsonParser and read back with JsonParser, followed by the
 * trace string and the carousel int. writeToParcel and the parcel constructor must keep this
 * order. A null document survives the round trip as null.
 */
package com.evmetor.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.request.JsonParser;
import com.evmetor.sdk.request.SyncJsonParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;

/**
 * A catalogue document recommended to the user, with the trace and carousel the recommendations
 * service gave it (both are sent back with the feedback on it).
 */
public class DocumentSuggestion implements Parcelable {

    public final Document catalogDocument;
    public final String trace;
    public final int carousel;

    public DocumentSuggestion(Document catalogDocument, String trace, int carousel) {
        this.catalogDocument = catalogDocument;
        this.trace = trace;
        this.carousel = carousel;
    }

    /**
     * The document travels as its API JSON (with its id), read back by the SDK's parser.
     */
    protected DocumentSuggestion(Parcel parcel) {
        // Read order mirrors writeToParcel: document JSON, trace, carousel.
        String documentJson = parcel.readString();
        try {
            catalogDocument = documentJson == null ? null
                    : JsonParser.documentFromJson(new JsonReader(new StringReader(documentJson)));
        } catch (IOException | ParseException e) {
            // Parse failures become unchecked, because CREATOR.createFromParcel, which calls this
            // constructor, cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
        trace = parcel.readString();
        carousel = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (catalogDocument == null) {
            parcel.writeString(null);
        } else {
            try {
                JSONObject json = SyncJsonParser.documentToJson(catalogDocument);
                // putOpt does nothing when the id is null, so a document without an id is written
                // without that key.
                json.putOpt("id", catalogDocument.id);
                parcel.writeString(json.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        parcel.writeString(trace);
        parcel.writeInt(carousel);
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Parcelable needs this public static CREATOR to rebuild instances and arrays of them.
     */
    public static final Parcelable.Creator<DocumentSuggestion> CREATOR = new Parcelable.Creator<DocumentSuggestion>() {
        @Override public DocumentSuggestion createFromParcel(Parcel parcel) {
            return new DocumentSuggestion(parcel);
        }

        @Override public DocumentSuggestion[] newArray(int size) {
            return new DocumentSuggestion[size];
        }
    };
}
