/*
 * Replaces a document's tag rows in the local content provider, then pushes the document to the
 * server. onLocalDbOperation does the replacement through updateTags: it deletes every existing
 * tag row for the document, then inserts one row per given tag. onRemoteSyncOperation sends the
 * document named by the same uri through a DocumentPushRequest.
 */
package com.evmetor.interactor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sync.DocumentPushRequest;

import java.util.List;

/**
 * Edits the tags of a document, locally and on the server
 */
public class DocumentTagsEditInteractor extends SyncOperationInteractor<DocumentTagsEditInteractor.Params, Void> {

    /**
     * The uri's last path segment must be the numeric document id. tags is the complete new list,
     * so an empty list removes all of the document's tags.
     */
    public static class Params {
        public final Uri uri;
        public final List<String> tags;

        public Params(Uri uri, List<String> tags) {
            this.uri = uri;
            this.tags = tags;
        }
    }

    public DocumentTagsEditInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context, requestsFactory);
    }

    /**
     * No-op callbacks, so callers override only the outcome they need.
     */
    public static class CallbackAdapter implements Interactor.Callback<Void> {

        @Override
        public void onSuccess(Void result) {

        }

        @Override
        public void onFailure(Exception ex) {

        }
    }

    @Override
    public Void onLocalDbOperation(Params params) {
        updateTags(getContext(), params.uri, params.tags);
        return null;
    }

    @Override
    public void onRemoteSyncOperation(Params params, Void result) throws Throwable {
        new DocumentPushRequest(getContext(), getRequestFactory(), new DatabaseUpdater(getContext()), params.uri).sync();
    }

    /**
     * The last path segment serves both as the delete selection argument and, parsed by
     * Long.valueOf, as the inserted key. A missing or non-numeric segment throws
     * NumberFormatException after the delete has already run. Each tag in the list, repeats
     * included, becomes its own insert.
     */
    public final void updateTags(Context context, Uri documentUri, List<String> tags) {
        ContentResolver cr = context.getContentResolver();

        //delete current tags
        cr.delete(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI, "fk_document_local_id =?", new String[]{documentUri.getLastPathSegment()});

        //insert new tags
        Long globalId = Long.valueOf(documentUri.getLastPathSegment());

        for (String tag : tags) {
            ContentValues values = new ContentValues(2);
            values.put("fk_document_local_id", globalId);
            values.put("tag", tag);
            cr.insert(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI, values);
        }
    }
}
