/*
 * Applies a partial edit to one document and pushes it to the server only when something actually
 * changed. onLocalDbOperation loads the stored DocumentX and compares it with the incoming
 * Document. Changed scalar fields go into a single update; identifiers, tags and websites are each
 * replaced wholesale when they differ. The four update helpers each return whether they wrote
 * anything, and onRemoteSyncOperation runs a DocumentPushRequest only when the combined result is
 * true.
 */
package com.evmetor.interactor;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.evmetor.content.DocumentXLoader;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentX;
import com.evmetor.model.PersonFactory;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.Person;
import com.evmetor.sdk.util.NullableList;
import com.evmetor.sdk.util.NullableMap;
import com.evmetor.sync.DocumentPushRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Updates, locally and on the server, any metadata field of a document
 */
public class DocumentUpdateInteractor extends SyncOperationInteractor<DocumentUpdateInteractor.Params, Boolean> {

    /**
     * null in document, trashed or metadataState means leave that part unchanged. uri must end in
     * the numeric document id.
     */
    public static class Params {
        public final Uri uri;
        public final Document document;
        public final Boolean trashed;
        public final DocumentX.MetadataState metadataState;

        public Params(Uri uri, Document document, Boolean trashed, DocumentX.MetadataState metadataState) {
            this.uri = uri;
            this.document = document;
            this.trashed = trashed;
            this.metadataState = metadataState;
        }
    }

    public DocumentUpdateInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context, requestsFactory);
    }

    /**
     * This overload receives the local and remote executors and the handler directly, rather than
     * leaving them to the base class.
     */
    public DocumentUpdateInteractor(Context context, RequestsFactoryEx requestsFactory, Executor localExecutor, Executor remoteExecutor,
            Handler handler) {
        super(context, requestsFactory, localExecutor, remoteExecutor, handler);
    }

    /**
     * Order-sensitive element comparison, stopping at the first mismatch. For example, [a, b]
     * against [b, a] is false, lists of different sizes are false, and two empty lists are true. A
     * null list or a null element in a throws NullPointerException.
     */
    public final <T> boolean listsEqual(List<T> a, List<T> b) {
        boolean result = true;

        if (a.size() == b.size()) {
            for (int i = 0; i < a.size(); i++) {
                result = a.get(i).equals(b.get(i));
                if (!result) {
                    break;
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Collects only the fields that are non-null in the input and differ from the stored
     * DocumentX, then issues one update for all of them. Returns whether any column was written,
     * which decides whether a push is needed.
     */
    public final boolean updateDocumentFields(final Uri documentUri, final DocumentX documentX, final Document document, final Boolean trashed, final DocumentX.MetadataState metadataState) {
        ContentValues values = new ContentValues();

        if (document != null) {
            // A null or empty title is never written, so this path cannot clear a title.
            if (!TextUtils.isEmpty(document.title) && !document.title.equals(documentX.getTitle())) {
                Log.d(Interactor.TAG, "Updating document title locally");
                values.put("title", document.title);
            }
            // isNull tells a missing author list apart from a present one. Lists are compared
            // through their formatted strings, so two lists that format the same count as
            // unchanged.
            NullableList<Person> authors = document.authors;
            if (!authors.isNull()) {
                String authorsString = PersonFactory.formatPersonList(authors);
                if (!authorsString.equals(PersonFactory.formatPersonList(documentX.getAuthors()))) {
                    Log.d(Interactor.TAG, "Updating document authors locally");
                    values.put("authors", authorsString);
                }
            }
            if (document.abstractString != null && !document.abstractString.equals(documentX.getAbstract())) {
                Log.d(Interactor.TAG, "Updating document abstract locally");
                values.put("abstract", document.abstractString);
            }

            if (document.type != null && !document.type.equals(documentX.getType())) {
                Log.d(Interactor.TAG, "Updating document type locally");
                values.put("type", document.type);
            }
            if (document.source != null && !document.source.equals(documentX.getSource())) {
                Log.d(Interactor.TAG, "Updating document source locally");
                values.put("source", document.source);
            }
            if (document.volume != null && !document.volume.equals(documentX.getVolume())) {
                Log.d(Interactor.TAG, "Updating document volume locally");
                values.put("volume", document.volume);
            }
            if (document.year != null && !document.year.equals(documentX.getYear())) {
                Log.d(Interactor.TAG, "Updating document year locally");
                values.put("year", document.year);
            }
            if (document.issue != null && !document.issue.equals(documentX.getIssue())) {
                Log.d(Interactor.TAG, "Updating document issue locally");
                values.put("issue", document.issue);
            }

            if (document.pages != null && !document.pages.equals(documentX.getPages())) {
                Log.d(Interactor.TAG, "Updating document pages locally");
                values.put("pages", document.pages);
            }
            if (document.notes != null && !document.notes.equals(documentX.getNotes())) {
                Log.d(Interactor.TAG, "Updating document notes locally");
                values.put("notes", document.notes);
            }

            // The Boolean is unboxed against the primitive from DocumentX, so this compares
            // values, not references.
            if (document.starred != null && document.starred != documentX.isStarred()) {
                Log.d(Interactor.TAG, "Updating document favourited status locally");
                values.put("starred", document.starred);
            }
            if (document.authored != null && document.authored != documentX.isAuthored()) {
                Log.d(Interactor.TAG, "Updating document authored status locally");
                values.put("authored", document.authored);
            }
            if (document.read != null && document.read != documentX.isRead()) {
                Log.d(Interactor.TAG, "Updating document read status locally");
                values.put("read", document.read);
            }
        }
        // trashed and metadataState are checked outside the document block, so they apply even
        // when document is null.
        if (trashed != null && trashed != documentX.isTrashed()) {
            Log.d(Interactor.TAG, "Updating document trash status locally");
            values.put("trashed", trashed);
        }

        if (metadataState != null && metadataState != documentX.getMetadataState()) {
            Log.d(Interactor.TAG, "Updating metadata status locally");
            // The enum is stored as its toValue() form, not its name.
            values.put("metadata_state", metadataState.toValue());
        }

        // With no changed fields the database is not touched; for example, a title equal to the
        // stored one with every other field null returns false.
        if (values.size() == 0) {
            return false;
        } else {
            //there are fields to update in our database
            getContext().getContentResolver().update(documentUri, values, null, null);
            //this change needs to be synced
            return true;
        }
    }

    /**
     * Replaces all identifier rows for the document when the new map differs from the stored one:
     * first a delete by fk_document_id, then one insert per key. A null document or a null
     * identifiers map leaves the rows alone and returns false.
     */
    public final boolean updateIdentifiers(final long documentGlobalId, final DocumentX documentX, final Document document) {
        boolean updateAll = false;
        if (document != null && !document.identifiers.isNull()) {
            final NullableMap<String, String> newIdentifiers = document.identifiers;

            if (!mapEquals(newIdentifiers, documentX.getIdentifiers())) {
                Log.d(Interactor.TAG, "Updating document identifiers locally");

                //delete old data
                getContext().getContentResolver().delete(EvmetorContentProvider.IDENTIFIERS_TO_DOCUMENT_CONTENT_URI,
                    "fk_document_id =?",
                    new String[]{String.valueOf(documentGlobalId)});

                //insert the new ones
                for (String key : newIdentifiers.keySet()) {
                    String value = newIdentifiers.get(key);

                    ContentValues websitesToDocumentValues = new ContentValues(3);

                    websitesToDocumentValues.put("fk_document_id", documentGlobalId);
                    websitesToDocumentValues.put("identifier_key", key);
                    websitesToDocumentValues.put("identifier_value", value);

                    getContext().getContentResolver().insert(EvmetorContentProvider.IDENTIFIERS_TO_DOCUMENT_CONTENT_URI, websitesToDocumentValues);
                }

                //this change needs to be synced
                updateAll = true;
            }
        }
        return updateAll;
    }

    /**
     * Replace-all, like updateIdentifiers. Because listsEqual is order-sensitive, a reordering
     * such as [x, y] to [y, x] also rewrites every row and triggers a push.
     */
    public final boolean updateTags(final long documentGlobalId, final DocumentX documentX, final Document document) {
        boolean updateAll = false;
        if (document != null && !document.tags.isNull()) {
            final List<String> newTags = document.tags;

            if (!listsEqual(documentX.getTags(), newTags)) {
                Log.d(Interactor.TAG, "Updating document tags locally");

                //delete old data
                getContext().getContentResolver().delete(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI,
                    "fk_document_local_id =?",
                    new String[]{Long.toString(documentGlobalId)});

                //add new tags to database, one by one
                for (String tag : newTags) {
                    ContentValues values = new ContentValues(2);
                    values.put("fk_document_local_id", documentGlobalId);
                    values.put("tag", tag);
                    getContext().getContentResolver().insert(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI, values);
                }

                //this change needs to be synced
                updateAll = true;
            }
        }
        return updateAll;
    }

    /**
     * Same replace-all rule for the document's website rows, compared in order against
     * DocumentX.getUrls.
     */
    public final boolean updateWebsites(final long documentGlobalId, final DocumentX documentX, final Document document) {
        boolean updateAll = false;
        if (document != null && !document.websites.isNull()) {
            final List<String> newWebsites = document.websites;

            if (!listsEqual(documentX.getUrls(), newWebsites)) {
                Log.d(Interactor.TAG, "Updating document urls locally");

                //delete old data
                getContext().getContentResolver().delete(EvmetorContentProvider.DOCUMENT_WEBSITES_CONTENT_URI,
                    "fk_document_local_id =?",
                    new String[]{Long.toString(documentGlobalId)});

                //insert the new ones
                for (String website : newWebsites) {
                    ContentValues websitesToDocumentValues = new ContentValues(2);
                    websitesToDocumentValues.put("fk_document_local_id", documentGlobalId);
                    websitesToDocumentValues.put("website", website);
                    getContext().getContentResolver().insert(EvmetorContentProvider.DOCUMENT_WEBSITES_CONTENT_URI, websitesToDocumentValues);
                }

                //this change needs to be synced
                updateAll = true;
            }
        }
        return updateAll;
    }

    /**
     * No-op callbacks; the Boolean result is true when a push was needed.
     */
    public static class CallbackAdapter implements Interactor.Callback<Boolean> {

        @Override
        public void onSuccess(Boolean result) {

        }

        @Override
        public void onFailure(Exception ex) {

        }
    }


    @Override
    public Boolean onLocalDbOperation(Params params) {
        // The uri's last segment is parsed once here; the parsed id becomes the foreign key for
        // identifier, tag and website rows. A non-numeric segment throws before anything is read.
        long documentId = Long.valueOf(params.uri.getLastPathSegment());
        DocumentX documentX = DocumentXLoader.loadDocumentX(getContext(), params.uri);

        // Returning false also prevents the remote push, since onRemoteSyncOperation only acts on
        // true.
        if (documentX == null) {
            //the document to modify does not exist
            return false;
        }

        boolean sync = false;
        // |= is used instead of || so that all four helpers always run. With ||, a title change
        // would skip the identifier, tag and website updates.
        sync |= updateDocumentFields(params.uri, documentX, params.document, params.trashed, params.metadataState);
        sync |= updateIdentifiers(documentId, documentX, params.document);
        sync |= updateTags(documentId, documentX, params.document);
        sync |= updateWebsites(documentId, documentX, params.document);

        return sync;
    }

    @Override
    public void onRemoteSyncOperation(Params params, Boolean result) throws Throwable {
        // result is never null here, because onLocalDbOperation only returns false or the combined
        // boolean.
        if (result) {
            new DocumentPushRequest(getContext(), getRequestFactory(), new DatabaseUpdater(getContext()), params.uri).sync();
        }
    }

    //Utils

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public <K, V> boolean mapEquals(Map<K, V> map1, Map<K, V> map2) {
        // True when both references are the same or every key of map1 has an equal value in map2,
        // with equal sizes. For example, {a: 1} against {a: 2} is false. A null value matches an
        // absent key, so {a: null} against {b: null} is true.
        boolean result = true;
        if (map1 == map2) {
            result = true;
        } else if (map1 == null || map2 == null || map1.size() != map2.size()) {
            result = false;
        } else {
            for (K key : map1.keySet()) {
                V value1 = map1.get(key);
                V value2 = map2.get(key);

                if ((value1 == null && value2 == null) || (value1 != null && value2 != null && value1.equals(value2))) {
                    //key is the same. Continue checking.
                } else {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

}
