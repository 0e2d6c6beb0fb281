package com.evmetor.ui.news_feed.feed_item;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evmetor.sdk.util.ParcelableUtils;
import com.evmetor.ui.news_feed.model.RecommendedDocument;

/**
 * A feed attachment that is either a recommended document (DOCUMENT) or plain text (TEXT). It also
 * holds UI state for sharing that document and for whether it sits in the user's library, and that
 * state is parcelled with it.
 */
public class Attachable implements Parcelable {
	
	private DocumentInUserLibraryStatus documentInUserLibraryStatus = DocumentInUserLibraryStatus.UNKNOWN;
	private Uri documentInUserLibraryUri = null;
    private final Type type;
	private final RecommendedDocument document;
	private FeedItem.OperationStatus documentShareStatus;
    private final String text;

    public static enum Type {
        DOCUMENT,
        TEXT,
    }

    public static enum DocumentInUserLibraryStatus {
		/**
		 * We don't know what is the status of the document in the library of the user.
		 * As default value, it might imply that we are in process of resolving it.
		 */
		UNKNOWN,
		/**
		 * We are checking if document is in the library of the user
		 */
		BEING_RESOLVED,
		/**
		 * We are currently changing the status of the document.
		 * Either we delete it from the user library or we add to it.
		 */
		CHANGING,
		/**
		 * Document is not in the user library
		 */
		ABSENT,
		/**
		 * Document is in the user library
		 */
		PRESENT
	}

    public Attachable(RecommendedDocument document) {
        this(document, null, Type.DOCUMENT);
    }

    public Attachable(String text) {
        this(null, text, Type.TEXT);
    }

    private Attachable(RecommendedDocument document, String text, Type type) {
        // New attachables start with sharing NOT_DONE, library status UNKNOWN and no library uri.
        // For TEXT attachables the document is null, and for DOCUMENT attachables the text is
        // null.
        this(type, document, FeedItem.OperationStatus.NOT_DONE, DocumentInUserLibraryStatus.UNKNOWN, null, text);
    }

    private Attachable(Type type,RecommendedDocument document, FeedItem.OperationStatus operationStatus,
                      DocumentInUserLibraryStatus documentInUserLibraryStatus, Uri documentInUserLibraryUri, String text) {
        this.type = type;
        this.document = document;
        this.documentShareStatus = operationStatus;
        this.documentInUserLibraryStatus = documentInUserLibraryStatus;
        this.documentInUserLibraryUri = documentInUserLibraryUri;
        this.text = text;
    }

    private Attachable(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them. Changing one side alone
        // misreads every later field. Enums travel by name, so renaming a constant makes valueOf
        // throw on a parcel written before the rename.
        this(Type.valueOf(in.readString()), (RecommendedDocument) in.readParcelable(RecommendedDocument.class.getClassLoader()),
                FeedItem.OperationStatus.valueOf(in.readString()),
                DocumentInUserLibraryStatus.valueOf(in.readString()),
                (Uri) ParcelableUtils.readOptionalParcelableFromParcel(in, Uri.class.getClassLoader()),
                in.readString());
    }

    public RecommendedDocument getDocument() {
        return document;
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    @NonNull
	public RecommendedDocument getRecommendedDocument() {
		return document;
	}

	/**
	 * @return the uri of the document in the library of the user. It can be null.
	 */
	@Nullable
	public Uri getDocumentInUserLibraryUri() {
		return documentInUserLibraryUri;
	}
	
	/**
	 * @param documentInUserLibraryUri You can set it to null or with a valid uri. It does not change the status of documentInUserLibraryStatus field by itself.
	 */
	public void setDocumentInUserLibraryUri(Uri documentInUserLibraryUri) {
		this.documentInUserLibraryUri = documentInUserLibraryUri;
	}

	@NonNull
	public DocumentInUserLibraryStatus getDocumentInUserLibraryStatus() {
		return documentInUserLibraryStatus;
	}

	public void setDocumentInUserLibraryStatus(DocumentInUserLibraryStatus documentInUserLibraryStatus) {
		this.documentInUserLibraryStatus = documentInUserLibraryStatus;
	}
	
	@NonNull
	public FeedItem.OperationStatus getDocumentShareStatus() {
		return documentShareStatus;
	}

	public void setDocumentShareStatus(FeedItem.OperationStatus documentShareStatus) {
		this.documentShareStatus = documentShareStatus;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor. A null document is carried through
        // by writeParcelable and readParcelable. The uri goes through the optional helper because
        // it may be null.
        dest.writeString(type.name());
		dest.writeParcelable(document, flags);
		dest.writeString(documentShareStatus.name());
		dest.writeString(documentInUserLibraryStatus.name());
		ParcelableUtils.writeOptionalParcelableToParcel(dest, documentInUserLibraryUri, flags);
        dest.writeString(text);
	}

	public static final Creator<Attachable> CREATOR = new Creator<Attachable>() {
		@Override
		public Attachable createFromParcel(Parcel in) {
			return new Attachable(in);
		}

		@Override
		public Attachable[] newArray(int size) {
			return new Attachable[size];
		}
	};
}
