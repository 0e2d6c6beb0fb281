/*
 * Pushes one locally changed document, named by the last path segment of `uri`, to the server.
 * `doSync` reads the document's row joined with its group and tests the dirty bits of
 * `doc_sync_state`. It posts a new document, patches changed fields, trashes or restores it, and
 * deletes it, in that order, using the same cursor row throughout. Each step clears its own bits
 * through `updateSyncState` once the server call returns; a step that throws leaves its bit set
 * for a later sync. Server responses are written back through `updater`, and content observers are
 * notified.
 */
package com.evmetor.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evmetor.R;
import com.evmetor.content.IdentifiersToDocumentLoader;
import com.evmetor.content.TagsForDocumentsLoader;
import com.evmetor.content.WebsitesForDocumentsLoader;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.DocumentSyncStateHelper;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentX;
import com.evmetor.model.PersonFactory;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.Person;
import com.evmetor.util.PlatformUtils;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;

public class DocumentPushRequest extends SyncRequest {
    public static final String TAG = "Sync." + DocumentPushRequest.class.getSimpleName();
    /**
     * Supplies both the database and the content resolver used for reads, writes and change
     * notifications.
     */
    public final DatabaseUpdater updater;
    /**
     * The last path segment is the local document id; every query, update and delete in this class
     * selects on it.
     */
    public final Uri uri;
    /**
     * Used only to read the length limits from resources and to pass resources to the loaders.
     */
    public final Context context;

    public DocumentPushRequest(Context context, RequestsFactoryEx requestsFactoryEx, DatabaseUpdater updater, Uri uri) {
        // A null parent marks the request as a top-level sync.
        this(context, requestsFactoryEx, null, updater, uri);
    }

    public DocumentPushRequest(Context context, RequestsFactoryEx requestsFactoryEx, SyncRequest parentRequest, DatabaseUpdater updater, Uri uri) {
        super(requestsFactoryEx, parentRequest);
        this.updater = updater;
        this.uri = uri;
        this.context = context;
    }

    // Clears the bits of the given mask from the document's stored sync state
    public final void updateSyncState(SQLiteDatabase db, long syncStateMask) {
        ContentValues values = new ContentValues();

        // A null state means there is no row for this document, so nothing is written.
        Long syncState = DocumentSyncStateHelper.getSyncState(db, uri);
        if (syncState == null) {
            return;
        }

        // Only the masked bits are cleared and the other pending bits are kept, e.g. stored 0b0110
        // with mask 0b0010 writes 0b0100.
        values.put("doc_sync_state", syncState & ~syncStateMask);

        String selectClause = "_document_id =?";
        String[] selectArgs = {uri.getLastPathSegment()};
        db.update("documents_table", values, selectClause, selectArgs);
    }

    public final void deleteDocumentRow(SQLiteDatabase db) {
        final String selectClause;
        final String[] selectArgs;

        selectClause = "_document_id=?";
        selectArgs = new String[]{uri.getLastPathSegment()};

        db.delete("documents_table", selectClause, selectArgs);

    }

    public final List<Person> readAuthors(Cursor cursor) {
        // The list returned by the factory is modified in place with `set`, so it must be mutable.
        List<Person> authors = PersonFactory.createPersons(cursor);

        //truncate author strings
        for (int i = 0; i < authors.size(); i++) {
            Person p = authors.get(i);
            // Each author is replaced by a new Person whose first and last names are cut to the
            // limits held in resources.
            Person truncatedPerson = new Person(PlatformUtils.limitStringLengthAndClean(
                    p.firstName,
                    context.getResources().getInteger(R.integer.person_max_length_first_name)),
                    PlatformUtils.limitStringLengthAndClean(p.lastName,
                            context.getResources().getInteger(R.integer.person_max_length_last_name)));
            authors.set(i, truncatedPerson);
        }

        return authors;
    }

    @Override
    public void doSync() throws Throwable {
        SQLiteDatabase db = updater.getDatabase();
        Cursor cursor = null;
        try {
            // The two id columns are aliased because both tables of the join carry remote ids; the
            // other columns are read back by their bare names.
            final String[] projection = new String[]{
                    "groups_table.group_id AS GROUP_REMOTE_ID",
                    "documents_table.document_remote_id AS DOC_REMOTE_ID",
                    "documents_table.fk_group_id",
                    "documents_table.doc_sync_state",
                    "documents_table.title",
                    "documents_table.abstract",
                    "documents_table.type",
                    "documents_table.source",
                    "documents_table.year",
                    "documents_table.volume",
                    "documents_table.issue",
                    "documents_table.pages",
                    "documents_table.notes",
                    "documents_table.created",
                    "documents_table.starred",
                    "documents_table.authored",
                    "documents_table.authors",
                    "documents_table.trashed",
                    "documents_table.read",
                    "documents_table.metadata_state",

            };

            final String selectClause = "_document_id =?";

            String[] args = {uri.getLastPathSegment()};

            cursor = db.query(
                    "documents_table INNER JOIN groups_table ON (documents_table.fk_group_id = groups_table._id)",
                    projection,
                    selectClause,
                    args,
                    null,
                    null,
                    null);


            // With no matching row, for example a document already removed locally, the request
            // does nothing.
            if (cursor.moveToFirst()) {

                // The state is read once, and every check below tests this snapshot, so bits
                // cleared by earlier steps do not change which later steps run.
                int syncState = cursor.getInt(cursor.getColumnIndex("doc_sync_state"));

                Log.i(TAG, "Pushing client changes for document " + uri + ". Sync itemState: " + syncState);

                // Throws NumberFormatException if the last path segment is not numeric.
                long localDocumentId = Long.valueOf(uri.getLastPathSegment());
                long localGroupId = cursor.getLong(cursor.getColumnIndex("fk_group_id"));
                String docRemoteId = cursor.getString(cursor.getColumnIndex("DOC_REMOTE_ID"));
                String groupRemoteId = cursor.getString(cursor.getColumnIndex("GROUP_REMOTE_ID"));
                // Posting runs first so that the id the server assigns can be used by the patch,
                // trash and delete steps in the same pass, e.g. a document both created and
                // trashed offline is posted and then trashed under its new remote id.
                if (DocumentSyncStateHelper.isCreatedDirty(syncState)) {
                    Document remoteDocument = postDocument(db, cursor, localDocumentId, docRemoteId, localGroupId, groupRemoteId);
                    if (remoteDocument != null) {
                        // If the server returns no document or no id, the previously stored remote
                        // id, possibly null, is kept.
                        docRemoteId = remoteDocument.id != null ? remoteDocument.id : docRemoteId;
                    }
                }

                if (DocumentSyncStateHelper.isPendingToBePatchedDirty(syncState)) {
                    pushPatch(db, cursor, syncState, localDocumentId, docRemoteId, localGroupId);
                }

                if (DocumentSyncStateHelper.isTrashedDirty(syncState)) {
                    updateTrashState(db, cursor, docRemoteId);
                }

                if (DocumentSyncStateHelper.isDeletedDirty(syncState)) {
                    deleteDocument(db, cursor, docRemoteId);
                }
            }


        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final String getAbstract(Cursor cursor) {
        // Each text getter below truncates and cleans its column to the resource limit for that
        // field; type, year and metadata state are read without a limit.
        int maxLength = context.getResources().getInteger(R.integer.document_max_length_abstract);
        return PlatformUtils.limitStringLengthAndClean(cursor.getString(cursor.getColumnIndex(
                "abstract")), maxLength);
    }

    public final String getIssue(Cursor cursor) {
        int maxLength = context.getResources().getInteger(R.integer.document_max_length_issue);
        return PlatformUtils.limitStringLengthAndClean(cursor.getString(cursor.getColumnIndex(
                "issue")), maxLength);
    }

    public final String getNotes(Cursor cursor) {
        int maxLength = context.getResources().getInteger(R.integer.document_max_length_notes);
        return PlatformUtils.limitStringLengthAndClean(cursor.getString(cursor.getColumnIndex(
                "notes")), maxLength);
    }

    public final String getPages(Cursor cursor) {
        int maxLength = context.getResources().getInteger(R.integer.document_max_length_pages);
        return PlatformUtils.limitStringLengthAndClean(cursor.getString(cursor.getColumnIndex(
                "pages")), maxLength);
    }

    public final String getSource(Cursor cursor) {
        int maxLength = context.getResources().getInteger(R.integer.document_max_length_source);
        return PlatformUtils.limitStringLengthAndClean(cursor.getString(cursor.getColumnIndex(
                "source")), maxLength);
    }

    @NonNull
    public final String getTitle(Cursor cursor) {
        int maxLength = context.getResources().getInteger(R.integer.document_max_length_title);
        return PlatformUtils.limitStringLengthAndClean(cursor.getString(cursor.getColumnIndex(
                "title")), maxLength);
    }

    public final String getType(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("type"));
    }

    public final String getVolume(Cursor cursor) {
        int maxLength = context.getResources().getInteger(R.integer.document_max_length_volume);
        return PlatformUtils.limitStringLengthAndClean(cursor.getString(cursor.getColumnIndex(
                "volume")), maxLength);
    }

    public final int getYear(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("year"));
    }

    public final DocumentX.MetadataState getMetadataState(Cursor cursor) {
        return DocumentX.MetadataState.fromValue(cursor.getString(cursor.getColumnIndex("metadata_state")));
    }

    /**
     * Sends every field of the document, not only the dirty ones, together with the authors, tags,
     * websites and identifiers loaded for `uri`.
     */
    public final Document postDocument(SQLiteDatabase db, Cursor cursor, long localDocumentId, String docRemoteId, long groupId, String groupRemoteId) throws EvmetorException {

        Log.d(TAG, "Posting document... ");

        List<Person> authors = readAuthors(cursor);
        List<String> tags = TagsForDocumentsLoader.loadTagsForDocument(context.getResources(), updater.getContentResolver(), uri);
        List<String> websites = WebsitesForDocumentsLoader.loadWebsitesForDocument(updater.getContentResolver(), uri);
        SortedMap<String, String> identifiers = IdentifiersToDocumentLoader.loadIdentifiersForDocument(updater.getContentResolver(), context.getResources(), uri);

        Document.Builder documentBuilder = new Document.Builder()
                .setId(docRemoteId)
                .setTitle(getTitle(cursor))
                .setAbstractString(getAbstract(cursor))
                .setType(getType(cursor))
                .setSource(getSource(cursor))
                .setYear(getYear(cursor))
                .setVolume(getVolume(cursor))
                .setIssue(getIssue(cursor))
                .setPages(getPages(cursor))
                .setNotes(getNotes(cursor))
                .setCreated(new Date(cursor.getLong(cursor.getColumnIndex("created"))))
                .setStarred(cursor.getInt(cursor.getColumnIndex("starred")) > 0)
                .setAuthored(cursor.getInt(cursor.getColumnIndex("authored")) > 0)
                .setRead(cursor.getInt(cursor.getColumnIndex("read")) > 0)
                .setAuthors(authors)
                .setIdentifiers(identifiers)
                .setTags(tags)
                .setWebsites(websites)
                .setConfirmed(getMetadataState(cursor) == DocumentX.MetadataState.CONFIRMED);

        // A local group id of 0 sends no group id; otherwise the group's remote id is attached.
        if (0 != groupId) {
            documentBuilder.setGroupId(groupRemoteId);
        }

        Document document = documentBuilder.build();
        Document remote = getRequestsFactoryEx().newPostDocumentRequest(document).run().resource;

        // The server's copy replaces the local fields, which stores the remote id for later
        // requests.
        if (remote != null) {
            saveDocumentLocally(localDocumentId, groupId, remote);
        }

        // The created bit is cleared whenever the post returns, even with no resource; if the post
        // throws, the bit stays set and the post is retried on a later sync.
        updateSyncState(db, DocumentSyncStateHelper.SYNC_STATE_MASK_CREATED);


        return remote;
    }

    public final void deleteDocument(SQLiteDatabase db, Cursor cursor, String docRemoteId) throws EvmetorException {
        // The trashed flag selects the endpoint for deleting a document that is already in the
        // trash.
        boolean trashed = cursor.getInt(cursor.getColumnIndex("trashed")) > 0;

        Log.d(TAG, "Deleting document: " + docRemoteId);

        try {
            // With no remote id the document never reached the server, so only the local row is
            // removed.
            if (!TextUtils.isEmpty(docRemoteId)) {
                if (trashed) {
                    getRequestsFactoryEx().newDeleteTrashedDocumentRequest(docRemoteId).run();
                } else {
                    getRequestsFactoryEx().newDeleteDocumentRequest(docRemoteId).run();
                }
            }
            // The local row is removed only after the server call succeeds, or on a 404 below;
            // other errors keep the row and its deleted bit.
            deleteDocumentRow(db);
        } catch (HttpResponseException e) {
            // On a 404 the server no longer has it, so the local row is removed as well. Other
            // HTTP errors propagate.
            if (e.httpReturnCode == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.w(TAG, "404 received when trying to delete " + uri);
                deleteDocumentRow(db);
            } else {
                throw e;
            }
        }
    }

    /**
     * Builds a document that holds only the fields whose dirty bits are set in `syncState`, sends
     * it as a patch, and writes the server's answer back locally.
     */
    public void pushPatch(SQLiteDatabase db, Cursor cursor, int syncState, long localDocumentId, String docRemoteId, long localGroupId) throws EvmetorException {
        Log.d(TAG, "Patching document: " + docRemoteId);

        // Positions the cursor on its single row again before the field getters read from it.
        cursor.moveToFirst();

        Document.Builder patchDocumentBuilder = new Document.Builder();

        if (DocumentSyncStateHelper.isTitleDirty(syncState)) {
            patchDocumentBuilder.setTitle(getTitle(cursor));
        }

        if (DocumentSyncStateHelper.isAbstractDirty(syncState)) {
            patchDocumentBuilder.setAbstractString(getAbstract(cursor));
        }

        if (DocumentSyncStateHelper.isTypeDirty(syncState)) {
            patchDocumentBuilder.setType(getType(cursor));
        }

        if (DocumentSyncStateHelper.isStarredDirty(syncState)) {
            patchDocumentBuilder.setStarred(cursor.getInt(cursor.getColumnIndex("starred")) > 0);
        }

        if (DocumentSyncStateHelper.isAuthoredDirty(syncState)) {
            patchDocumentBuilder.setAuthored(cursor.getInt(cursor.getColumnIndex("authored")) > 0);
        }

        if (DocumentSyncStateHelper.isSourceDirty(syncState)) {
            patchDocumentBuilder.setSource(getSource(cursor));
        }

        if (DocumentSyncStateHelper.isYearDirty(syncState)) {
            patchDocumentBuilder.setYear(getYear(cursor));
        }

        if (DocumentSyncStateHelper.isVolumeDirty(syncState)) {
            patchDocumentBuilder.setVolume(getVolume(cursor));
        }

        if (DocumentSyncStateHelper.isIssueDirty(syncState)) {
            patchDocumentBuilder.setIssue(getIssue(cursor));
        }

        if (DocumentSyncStateHelper.isPagesDirty(syncState)) {
            patchDocumentBuilder.setPages(getPages(cursor));
        }

        if (DocumentSyncStateHelper.isNotesDirty(syncState)) {
            patchDocumentBuilder.setNotes(getNotes(cursor));
        }

        // Authors, identifiers, tags and websites are sent as whole lists, reloaded from the
        // database, rather than as single fields.
        if (DocumentSyncStateHelper.isAuthorsDirty(syncState)) {
            patchDocumentBuilder.setAuthors(readAuthors(cursor));
        }

        if (DocumentSyncStateHelper.isIdentifiersDirty(syncState)) {
            patchDocumentBuilder.setIdentifiers(
                    IdentifiersToDocumentLoader.loadIdentifiersForDocument(updater.getContentResolver(), context.getResources(), uri));
        }

        if (DocumentSyncStateHelper.isTagsDirty(syncState)) {
            patchDocumentBuilder.setTags(
                    TagsForDocumentsLoader.loadTagsForDocument(context.getResources(), updater.getContentResolver(), uri));
        }

        if (DocumentSyncStateHelper.isWebsitesDirty(syncState)) {
            patchDocumentBuilder.setWebsites(
                    WebsitesForDocumentsLoader.loadWebsitesForDocument(updater.getContentResolver(), uri));
        }

        if (DocumentSyncStateHelper.isReadDirty(syncState)) {
            patchDocumentBuilder.setRead(cursor.getInt(cursor.getColumnIndex("read")) > 0);
        }

        if (DocumentSyncStateHelper.isMetadataDirty(syncState)) {
            patchDocumentBuilder.setConfirmed(getMetadataState(cursor) == DocumentX.MetadataState.CONFIRMED);
        }

        try {
            Document remote = getRequestsFactoryEx()
                    .newPatchDocumentRequest(docRemoteId, null, patchDocumentBuilder.build()).run().resource;

            if (remote != null) {
                saveDocumentLocally(localDocumentId, localGroupId, remote);
            }

            // Clears the pending-patch bits only after a successful patch.
            updateSyncState(db, DocumentSyncStateHelper.SYNC_STATE_MASK_PENDING_TO_BE_PATCHED);
        } catch (HttpResponseException e) {
            // A 404 is logged and swallowed; the patch bits stay set in the database.
            if (e.httpReturnCode == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.w(TAG, "404 received when trying to patch" + uri);
            } else {
                throw e;
            }
        }
    }


    public final void updateTrashState(SQLiteDatabase db, Cursor cursor, String docRemoteId) throws EvmetorException {
        try {
            // The trashed column holds the wanted end state: nonzero sends a trash request, zero
            // sends a restore request.
            boolean shouldTrash = cursor.getInt(cursor.getColumnIndex("trashed")) > 0;
            if (shouldTrash) {
                Log.d(TAG, "Trashing document: " + docRemoteId);
                getRequestsFactoryEx().newTrashDocumentRequest(docRemoteId).run();
            } else {
                Log.d(TAG, "Restoring document: " + docRemoteId);
                getRequestsFactoryEx().newRestoreTrashedDocumentRequest(docRemoteId).run();
            }
        } catch (HttpResponseException e) {
            // A 404 is logged and ignored, so control reaches the state update below and the trash
            // bit is cleared as if the call had succeeded.
            if (e.httpReturnCode == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.w(TAG, "404 received when trying to trash or restore " + uri);
            } else {
                throw e;
            }
        }

        // Other HTTP errors and other exceptions leave before this line, so the trash bit stays
        // set for a retry.
        updateSyncState(db, DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_TRASHED);
    }

    /**
     * Writes the server's copy into the local row and notifies observers of the document and of
     * the document tags and websites lists, since the update may touch all of them.
     */
    public final void saveDocumentLocally(long localDocumentId, long localGroupId, Document remote) {
        updater.updateDocument(localDocumentId, remote, null, localGroupId);
        updater.getContentResolver().notifyChange(uri, null);
        updater.getContentResolver().notifyChange(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI, null);
        updater.getContentResolver().notifyChange(EvmetorContentProvider.DOCUMENT_WEBSITES_CONTENT_URI, null);
    }
}
