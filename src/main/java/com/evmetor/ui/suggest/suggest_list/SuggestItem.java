/*
 * Pairs a fetched document suggestion with mutable UI state: copy in progress, library uri and
 * feedback already sent. Both are parcelable, so items can be saved in a Bundle or passed to
 * another screen in an Intent. Every getter and setter goes through the inner state object, which
 * the presenter and adapter update while the item sits in the shared list. Writing and reading
 * keep the same order, suggestion first and then state.
 */
package com.evmetor.ui.suggest.suggest_list;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.model.DocumentSuggestion;

public class SuggestItem implements Parcelable {
    private final DocumentSuggestion suggestion;

    /**
     * Each item owns its own state object; the public constructor starts it as not copying, with
     * no library uri and no feedback sent.
     */
    private final DocumentSuggestionState state;

    public SuggestItem(DocumentSuggestion suggestion) {
        this(suggestion, new DocumentSuggestionState());
    }

    private SuggestItem(DocumentSuggestion suggestion, DocumentSuggestionState state) {
        this.suggestion = suggestion;
        this.state = state;
    }

    /**
     * Reads in the same order writeToParcel writes, so changing one requires changing the other.
     */
    public SuggestItem(Parcel parcel) {
        this(
                parcel.<DocumentSuggestion>readParcelable(DocumentSuggestion.class.getClassLoader()),
                parcel.<DocumentSuggestionState>readParcelable(DocumentSuggestionState.class.getClassLoader())
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(suggestion, flags);
        parcel.writeParcelable(state, flags);
    }

    public DocumentSuggestion getSuggestion() {
        return suggestion;
    }

    public boolean isAddedToLibraryChanging() {
        return state.addedToLibraryChanging;
    }

    public void setAddedToLibraryChanging(boolean addedToLibraryChanging) {
        state.addedToLibraryChanging = addedToLibraryChanging;
    }

    public Uri getUserLibraryUri() {
        return state.userLibraryUri;
    }

    public void setUserLibraryUri(Uri userLibraryUri) {
        state.userLibraryUri = userLibraryUri;
    }

    public boolean isFeedbackSent() {
        return state.feedbackSent;
    }

    public void setFeedbackSent(boolean feedbackSent) {
        state.feedbackSent = feedbackSent;
    }

    /**
     * Android looks up this static CREATOR field to rebuild items; both required methods delegate
     * to the named helpers.
     */
    public final static Parcelable.Creator<SuggestItem> CREATOR = new Parcelable.Creator<SuggestItem>() {
        public SuggestItem fromParcel(Parcel parcel) {
            return new SuggestItem(parcel);
        }

        public SuggestItem[] newSuggestItemArray(int size) {
            return new SuggestItem[size];
        }

        @Override public SuggestItem[] newArray(int size) {
            return newSuggestItemArray(size);
        }

        @Override public SuggestItem createFromParcel(Parcel parcel) {
            return fromParcel(parcel);
        }
    };

    /**
     * On the wire the field order is copying flag, library uri, then feedback flag; booleans
     * travel as ints, 1 for true and 0 for false.
     */
    static class DocumentSuggestionState implements Parcelable {
        private boolean addedToLibraryChanging;
        private Uri userLibraryUri;
        private boolean feedbackSent;

        public DocumentSuggestionState(boolean addedToLibraryChanging, Uri userLibraryUri, boolean feedbackSent) {
            this.addedToLibraryChanging = addedToLibraryChanging;
            this.userLibraryUri = userLibraryUri;
            this.feedbackSent = feedbackSent;
        }

        public DocumentSuggestionState() {
            this(false, null, false);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(addedToLibraryChanging ? 1 : 0);
            // A null uri is written too, and readParcelable returns null for it, so items with no
            // library link round-trip.
            parcel.writeParcelable(userLibraryUri, 0);
            parcel.writeInt(feedbackSent ? 1 : 0);
        }

        public final static Parcelable.Creator<SuggestItem.DocumentSuggestionState> CREATOR = new Parcelable.Creator<SuggestItem.DocumentSuggestionState>() {
            public SuggestItem.DocumentSuggestionState fromParcel(Parcel parcel) {
                // Any positive int reads as true, matching the 1 written above.
                boolean addedToLibraryChanging = parcel.readInt() > 0;
                Uri userLibraryUri = parcel.readParcelable(Uri.class.getClassLoader());
                boolean feedbackSent = parcel.readInt() > 0;

                return new SuggestItem.DocumentSuggestionState(addedToLibraryChanging, userLibraryUri, feedbackSent);
            }

            public SuggestItem.DocumentSuggestionState[] newStateArray(int size) {
                return new SuggestItem.DocumentSuggestionState[size];
            }

            @Override public SuggestItem.DocumentSuggestionState[] newArray(int size) {
                return newStateArray(size);
            }

            @Override
            public SuggestItem.DocumentSuggestionState createFromParcel(Parcel parcel) {
                return fromParcel(parcel);
            }
        };
    }

}
