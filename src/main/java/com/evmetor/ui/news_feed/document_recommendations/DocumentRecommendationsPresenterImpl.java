/*
 * Implements the recommendations presenter by turning attachable actions into interactor calls or
 * activity launches. Share, add-to-library and local-URI lookup run through interactors whose
 * callbacks write a new status onto the Attachable and then notify the view. Open-in-library and
 * get-full-text start activities directly from the held Activity. Share and add-to-library capture
 * the previous status first so that a failed call can restore it. All state lives on the
 * Attachable objects passed in, and the view redraws from them.
 */
package com.evmetor.ui.news_feed.document_recommendations;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.interactor.DocumentInsertInteractor;
import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentX;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.interactor.DocumentLocalUriResolverInteractor;
import com.evmetor.ui.news_feed.interactor.DocumentShareInteractor;
import com.evmetor.ui.news_feed.model.RecommendedDocument;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DocumentRecommendationsPresenterImpl implements DocumentRecommendationsPresenter {
    private final static String TAG = DocumentRecommendationsPresenterImpl.class.getName();

    /**
     * Used both to build the interactors and to launch the document viewer and ACTION_VIEW
     * intents.
     */
    private final Activity activity;
    private final DocumentShareInteractor shareInteractor;
    private final DocumentInsertInteractor insertInteractor;
    private final DocumentLocalUriResolverInteractor localUriResolverInteractor;

    private final View view;

    public DocumentRecommendationsPresenterImpl(Activity activity, View view, RequestsFactoryEx requestsFactoryEx) {
        this.activity = activity;
        this.view = view;

        this.shareInteractor = new DocumentShareInteractor(activity, requestsFactoryEx);
        this.insertInteractor = new DocumentInsertInteractor(activity, requestsFactoryEx);
        this.localUriResolverInteractor = new DocumentLocalUriResolverInteractor(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    }

    @Override
    public void onShareDocumentClicked(final FeedItem feedItem, final Attachable attachable) {
        // Unlike add-to-library, no pending status is written before the request. onFailure puts
        // back the value captured here.
        final FeedItem.OperationStatus previousStatus = attachable.getDocumentShareStatus();
        view.showDocumentBeingShared(feedItem, attachable);

        shareInteractor.execute(attachable.getRecommendedDocument().id, new Interactor.Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                // DONE is set only on success. The view then refreshes from the changed
                // attachable.
                attachable.setDocumentShareStatus(FeedItem.OperationStatus.DONE);
                view.showDocumentShareSuccess(feedItem, attachable);
            }

            @Override
            public void onFailure(Exception e) {
                attachable.setDocumentShareStatus(previousStatus);
                view.showDocumentShareError(feedItem, attachable);
            }
        });
    }

    @Override
    public void onOpenInLibraryClicked(Attachable attachable) {
        // Uses the URI stored by a successful add-to-library or local-URI lookup on the same
        // attachable.
        Intent intent = DocumentActivity.createIntentForViewingDocument(activity, attachable.getDocumentInUserLibraryUri(), false);
        activity.startActivity(intent);
    }

    /**
     * Optimistic insert: the attachable is marked CHANGING and the view is told, then the
     * recommended document's metadata is sent to the insert interactor. On success the status is
     * PRESENT with the new URI. On failure the captured status is restored.
     */
    @Override
    public void onAddToLibraryClicked(final FeedItem feedItem, final Attachable attachable, final int position) {
        final Attachable.DocumentInUserLibraryStatus previousStatus = attachable.getDocumentInUserLibraryStatus();

        attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.CHANGING);
        view.showDocumentBeingAddedToLibrary(feedItem, attachable);

        final RecommendedDocument recommendedDocument = attachable.getRecommendedDocument();

        Map<String, String> identifiers = new HashMap<>();

        // The DOI is added only when it is non-null and non-empty, so a document without one sends
        // an empty identifier map.
        if (!TextUtils.isEmpty(attachable.getRecommendedDocument().doi)) {
            identifiers.put("doi", attachable.getRecommendedDocument().doi);
        }


        // Positional parameters. When type is null or empty it defaults to "journal", so a type of
        // "" is sent as "journal" while "book" is kept. The link becomes a one-element list, which
        // holds null if the link is null.
        DocumentInsertInteractor.Params params = new DocumentInsertInteractor.Params(0L,
                                                                                     recommendedDocument.id,
                                                                                     recommendedDocument.title,
                                                                                     recommendedDocument.authors,
                                                                                     null,
                                                                                     recommendedDocument.abstractString,
                                                                                     !TextUtils.isEmpty(recommendedDocument.type) ? recommendedDocument.type : "journal",
                                                                                     recommendedDocument.source,
                                                                                     null,
                                                                                     recommendedDocument.year,
                                                                                     null,
                                                                                     null,
                                                                                     identifiers,
                                                                                     Arrays.asList(new String[]{recommendedDocument.link}),
                                                                                     DocumentX.MetadataState.CONFIRMED);

        Interactor.Callback<Uri> callback = new Interactor.Callback<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                // Logged only after a successful insert, with the list position the adapter passed
                // in.
                EvmetorApplication.getEventsLogger().logFeedSaveReferenceClicked(feedItem.newsItem, position);

                attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.PRESENT);
                // Stored so onOpenInLibraryClicked can later open this exact entry.
                attachable.setDocumentInUserLibraryUri(uri);
                view.showDocumentAddedToLibrarySuccess(feedItem, attachable);
            }

            @Override
            public void onFailure(Exception e) {
                attachable.setDocumentInUserLibraryStatus(previousStatus);
                view.showDocumentAddedToLibraryError(feedItem, attachable);
            }
        };

        insertInteractor.execute(params, callback);
    }

    /**
     * Marks the attachable CHANGING without notifying the view, then sets PRESENT or ABSENT from
     * the lookup result and redraws the list.
     */
    @Override
    public void onResolveDocumentUri(final Attachable attachable) {
        attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.CHANGING);

        localUriResolverInteractor.execute(attachable.getRecommendedDocument(), new Interactor.Callback<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                attachable.setDocumentInUserLibraryUri(uri);
                // A null URI means no local copy was found, so the status is ABSENT. A non-null
                // URI gives PRESENT, and the URI is stored alongside it.
                attachable.setDocumentInUserLibraryStatus(uri != null ? Attachable.DocumentInUserLibraryStatus.PRESENT : Attachable.DocumentInUserLibraryStatus.ABSENT);
                notifyLocalUriResolved(attachable);
            }

            @Override
            public void onFailure(Exception e) {
                Log.w(TAG, "Problem getting local url of recommendedDocument " + attachable.getRecommendedDocument().title, e);
                // Failure logs the document title and sets UNKNOWN. No view callback is made in
                // this branch.
                attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.UNKNOWN);
            }
        });
    }

    /**
     * Notifies the view to redraw. The attachable itself already holds the new URI and status.
     */
    private void notifyLocalUriResolved(Attachable attachable) {
        view.showDocumentLocalUriResolved();
    }

    @Override
    public void onGetFullTextClicked(FeedItem feedItem, Attachable attachable) {
        String uri = attachable.getDocument().link;

        // TextUtils.isEmpty is true for both null and "", so a missing link takes the error path
        // and never reaches Uri.parse.
        if (TextUtils.isEmpty(uri)) {
            view.showOpenDocumentInBrowserError(feedItem, attachable);
        } else {
            openUri(Uri.parse(uri));
        }
    }

    private void openUri(Uri uri) {
        // ACTION_VIEW with no target lets the system choose an app that can show the URI, such as
        // a browser for an http link.
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }
}
