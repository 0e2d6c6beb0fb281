/*
 * Copies a recommended document into the current user's library, stores the copy locally and
 * returns its local content Uri. It loads the user's own profile from the content provider, asks
 * the server to clone the document record, and then clones the document's files into that copy. It
 * saves the copy marked as confirmed and finally refreshes the local file table with a page of
 * files from the server.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;
import android.net.Uri;

import com.evmetor.content.ProfileLoader;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.request.endpoint.FilesEndpoint;
import com.evmetor.ui.news_feed.model.RecommendedDocument;

import java.util.List;

public class DocumentCloneInteractor extends Interactor<RecommendedDocument, Uri> {

    private final RequestsFactoryEx requestsFactory;
    private final DatabaseUpdater databaseUpdater;

    public DocumentCloneInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
        this.databaseUpdater = new DatabaseUpdater(context);
    }

    @Override
    public Uri doExecuteBlocking(RecommendedDocument param) {
        Profile me = ProfileLoader.loadProfile(getContext().getContentResolver(), EvmetorContentProvider.PROFILE_ME_CONTENT_URI);
        // The clone returned by the server carries the new id. The file-clone request needs that
        // id as its target, so this request must run first.
        Document clone = requestsFactory.newPostCloneDocumentToLibraryRequest(me.id, param.id).run().resource;
        requestsFactory.newPostCloneDocumentFilesToLibraryRequest(param.id, clone.id).run();

        // Rebuilt from the clone with confirmed set to true before it is saved.
        Document document = new Document.Builder(clone).setConfirmed(true).build();
        // The Uri of the inserted or updated row is what this method returns.
        Uri uri = databaseUpdater.insertOrUpdateDocument(document, false, 0L);

        // Update all files
        FilesEndpoint.FileRequestParameters params = new FilesEndpoint.FileRequestParameters();
        params.addedSince = null;
        // Asks for at most 150 files, with addedSince left null.
        params.limit = 150;
        List files = requestsFactory.newGetFilesRequest(params).run().resource;
        databaseUpdater.insertOrUpdateFiles(files);

        return uri;
    }
}
