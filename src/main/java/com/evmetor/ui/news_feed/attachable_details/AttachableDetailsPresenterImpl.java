/*
 * Presenter that turns screen actions on a feed item and its attached document into asynchronous
 * interactor calls and reports each outcome to the View. Several actions save the item's or
 * attachment's current status, mark it CHANGING and tell the View; the callback then sets a final
 * status or puts the saved one back. After a like or share succeeds, the news item is reloaded and
 * the fresh copy goes to the View through refreshNewsItem instead of local state being patched.
 * Navigation actions start activities directly from the held Activity.
 */
package com.evmetor.ui.news_feed.attachable_details;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.interactor.CancellableInteractor;
import com.evmetor.interactor.DocumentInsertInteractor;
import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.GroupStatusPostedFeedItem;
import com.evmetor.ui.news_feed.interactor.DeleteCommentInteractor;
import com.evmetor.ui.news_feed.interactor.DeleteGroupUserPostInteractor;
import com.evmetor.ui.news_feed.interactor.DeleteUserPostInteractor;
import com.evmetor.ui.news_feed.interactor.DocumentCloneInteractor;
import com.evmetor.ui.news_feed.interactor.DocumentLocalUriResolverInteractor;
import com.evmetor.ui.news_feed.interactor.DocumentShareInteractor;
import com.evmetor.ui.news_feed.interactor.EditCommentInteractor;
import com.evmetor.ui.news_feed.interactor.FollowRelationshipResolverInteractor;
import com.evmetor.ui.news_feed.interactor.GetNewsItemInteractor;
import com.evmetor.ui.news_feed.interactor.NewsItemLikeInteractor;
import com.evmetor.ui.news_feed.interactor.NewsItemShareInteractor;
import com.evmetor.ui.news_feed.interactor.NewsItemsGetInteractor;
import com.evmetor.ui.news_feed.interactor.PostCommentInteractor;
import com.evmetor.ui.news_feed.interactor.PostUserPostInteractor;
import com.evmetor.ui.news_feed.interactor.ProfileFollowInteractor;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.RecommendedDocument;
import com.evmetor.ui.news_feed.sharers_likers.SharersLikersActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AttachableDetailsPresenterImpl implements AttachableDetailsPresenter {
    /**
     * Log tag built from the fully qualified class name, used by the resolve-URI and delete
     * failure paths.
     */
    private static final String logTag = AttachableDetailsPresenterImpl.class.getName();

    private final AttachableDetailsPresenter.View view;
    private final Activity activity;
    private final CancellableInteractor.Callback<NewsItemsGetInteractor.NewsFeedResult> newsFeedCallback;
    private final NewsItemsGetInteractor newsItemsGetInteractor;
    private final NewsItemLikeInteractor newsItemLikeInteractor;
    private final NewsItemShareInteractor newsItemShareInteractor;
    private final DocumentShareInteractor documentShareInteractor;
    private final DocumentCloneInteractor documentCloneInteractor;
    private final DocumentInsertInteractor documentInsertInteractor;
    private final FollowRelationshipResolverInteractor followRelationshipResolverInteractor;
    private final DocumentLocalUriResolverInteractor documentLocalUriResolverInteractor;
    private final ProfileFollowInteractor profileFollowInteractor;
    private final DeleteUserPostInteractor deleteUserPostInteractor;
    private final DeleteGroupUserPostInteractor deleteGroupUserPostInteractor;
    private final PostUserPostInteractor postUserPostInteractor;
    private final PostCommentInteractor postCommentInteractor;
    private final DeleteCommentInteractor deleteCommentInteractor;
    private final EditCommentInteractor editCommentInteractor;
    private final GetNewsItemInteractor getNewsItemInteractor;

    /**
     * Builds every interactor up front from the same Activity and requests factory, so each action
     * below reuses one instance instead of creating one per click.
     */
    public AttachableDetailsPresenterImpl(Activity activity, AttachableDetailsPresenter.View view,
                                          RequestsFactoryEx requestsFactoryEx){

        this.activity = activity;
        this.view = view;

        newsItemsGetInteractor = new NewsItemsGetInteractor(activity, requestsFactoryEx);
        newsFeedCallback = this.new NewsFeedCallback();

        newsItemLikeInteractor = new NewsItemLikeInteractor(activity,requestsFactoryEx);
        newsItemShareInteractor = new NewsItemShareInteractor(activity, requestsFactoryEx);
        documentShareInteractor = new DocumentShareInteractor(activity, requestsFactoryEx);
        documentCloneInteractor = new DocumentCloneInteractor(activity, requestsFactoryEx);
        documentInsertInteractor = new DocumentInsertInteractor(activity, requestsFactoryEx);
        followRelationshipResolverInteractor = new FollowRelationshipResolverInteractor(activity, requestsFactoryEx);
        documentLocalUriResolverInteractor = new DocumentLocalUriResolverInteractor(activity);
        // The follow interactor receives the same resolver instance stored in the field above, so
        // the two share one object.
        profileFollowInteractor = new ProfileFollowInteractor(activity, requestsFactoryEx,
                followRelationshipResolverInteractor
        );
        deleteUserPostInteractor = new DeleteUserPostInteractor(activity, requestsFactoryEx);
        deleteGroupUserPostInteractor = new DeleteGroupUserPostInteractor(activity, requestsFactoryEx);
        postUserPostInteractor = new PostUserPostInteractor(activity, requestsFactoryEx);
        postCommentInteractor = new PostCommentInteractor(activity, requestsFactoryEx);
        deleteCommentInteractor = new DeleteCommentInteractor(activity, requestsFactoryEx);
        editCommentInteractor = new EditCommentInteractor(activity, requestsFactoryEx);
        getNewsItemInteractor = new GetNewsItemInteractor(activity, requestsFactoryEx);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){

    }

    @Override
    public void onProfileClicked(FeedItem item, Profile profile) {
    }

    @Override
    public void onShareDocumentClicked(final FeedItem feedItem, final Attachable attachable) {
        // Saved before anything changes, so a failed share can put the attachment back exactly as
        // it was.
        final FeedItem.OperationStatus previousDocumentShareStatus = attachable.getDocumentShareStatus();

        view.showDocumentBeingShared(feedItem, attachable);

        // The request is keyed only by the recommended document's id; the callback captures
        // feedItem and attachable so it can update and redraw them when the result arrives.
        documentShareInteractor.execute(attachable.getRecommendedDocument().id, new Interactor.Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                handleShareSuccess(aVoid);
            }

            public void handleShareSuccess(Void aVoid) {
                // DONE is recorded on the attachment before the View is told, so a redraw reads
                // the new status.
                attachable.setDocumentShareStatus(FeedItem.OperationStatus.DONE);
                view.showDocumentShareSuccess(feedItem, attachable);
            }

            @Override
            public void onFailure(Exception e) {
                // Failure restores the status captured at click time; for example, an attachment
                // that was already DONE stays DONE.
                attachable.setDocumentShareStatus(previousDocumentShareStatus);
                view.showDocumentShareError(feedItem, attachable);
            }
        });

    }

    @Override
    public void onOpenInLibraryClicked(Attachable attachable) {
        // Uses the library URI held on the attachment, which the add and resolve flows below set.
        Intent intent = DocumentActivity.createIntentForViewingDocument(activity,
                attachable.getDocumentInUserLibraryUri(), false);
        activity.startActivity(intent);

    }

    @Override
    public void onAddToLibraryClicked(final FeedItem feedItem, final Attachable attachable, final int position) {

        // The previous library status is kept so onFailure can undo the CHANGING mark set next.
        final Attachable.DocumentInUserLibraryStatus previousDocumentInUserLibraryStatus = attachable.getDocumentInUserLibraryStatus();
        attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.CHANGING);

        view.showDocumentBeingAddedToLibrary(feedItem, attachable);
        RecommendedDocument recommendedDocument = attachable.getRecommendedDocument();

        // The DOI is added only when it is non-null and non-empty, so a document without one is
        // inserted with an empty map rather than a "doi" entry holding null or "".
        Map<String, String> identifiers = new HashMap<String, String>();
        if (!TextUtils.isEmpty(attachable.getRecommendedDocument().doi))
            identifiers.put("doi", attachable.getRecommendedDocument().doi);

        // Fields the recommended document lacks are passed as null, and the type falls back to
        // "journal" when empty (type "" is inserted as "journal"). The link becomes a one-element
        // list, and the metadata is marked CONFIRMED.
        DocumentInsertInteractor.Params params = new DocumentInsertInteractor.Params(
                0L,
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
                Arrays.asList(recommendedDocument.link),
                DocumentX.MetadataState.CONFIRMED);

        // The callback captures position and the saved status; on success the URI returned by the
        // insert becomes the attachment's library URI.
        Interactor.Callback<Uri> addCallback = new Interactor.Callback<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                handleAddSuccess(uri);
            }

            public void handleAddSuccess(Uri uri) {
                // Logging happens first, then the attachment moves to PRESENT with its URI, and
                // only then is the View told, so the View sees the final state.
                EvmetorApplication.getEventsLogger().logFeedSaveReferenceClicked(feedItem.newsItem, position);
                attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.PRESENT);
                attachable.setDocumentInUserLibraryUri(uri);
                view.showDocumentAddedToLibrarySuccess(feedItem, attachable);
            }

            @Override
            public void onFailure(Exception e) {
                // Any failure reverts to the status saved before the click and shows the error.
                attachable.setDocumentInUserLibraryStatus(previousDocumentInUserLibraryStatus);
                view.showDocumentAddedToLibraryError(feedItem, attachable);
            }
        };

        documentInsertInteractor.execute(params, addCallback);
    }

    @Override
    public void onResolveDocumentUri(final Attachable attachable) {
        // Marks the attachment CHANGING while the local lookup runs; no earlier status is kept,
        // because every outcome below replaces it with PRESENT, ABSENT or UNKNOWN.
        attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.CHANGING);

        documentLocalUriResolverInteractor.execute(attachable.getRecommendedDocument(),
                new Interactor.Callback<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        handleUriResolved(uri);
                    }

                    public void handleUriResolved(Uri uri) {
                        attachable.setDocumentInUserLibraryUri(uri);
                        // A null URI means the document was not found locally: null gives ABSENT
                        // and any URI gives PRESENT, with the URI stored first either way.
                        attachable.setDocumentInUserLibraryStatus(uri != null
                                ? Attachable.DocumentInUserLibraryStatus.PRESENT
                                : Attachable.DocumentInUserLibraryStatus.ABSENT);

                        // The View is notified only on success; the failure branch below changes
                        // the status without any View call.
                        onDocumentLocalUriResolved(attachable);

                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.w(logTag, "Problem getting local url of recommendedDocument " +
                                attachable.getRecommendedDocument().title, e);

                        // Don't bother showing an error, just mark local url as unknown
                        attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.UNKNOWN);
                    }
                });

    }

    /**
     * Single point where a resolved lookup reaches the View; the call carries no arguments.
     */
    private void onDocumentLocalUriResolved(Attachable attachable) {
        view.showDocumentLocalUriResolved();
    }

    @Override
    public void onGetFullTextClicked(FeedItem item, Attachable attachable) {

        // Reads the link from getDocument(); TextUtils.isEmpty is true for both null and "", so
        // either case shows the browser error instead of parsing an empty URI.
        String link = attachable.getDocument().link;
        if (TextUtils.isEmpty(link)) view.showOpenDocumentInBrowserError(item, attachable);
        else openInBrowser(Uri.parse(link));

    }

    private void openInBrowser(Uri uri) {
        // An ACTION_VIEW intent with the parsed link lets the system choose an app that handles
        // that URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);

    }

    @Override
    public void onLikeItemClicked(final FeedItem feedItem, final boolean like) {
        // The like status is saved before being marked CHANGING, so every failure path can restore
        // it through restoreLikeStatus.
        final FeedItem.OperationStatus previousOperationStatus = feedItem.isLikedByMeStatus();
        feedItem.setLikedByMeStatus(FeedItem.OperationStatus.CHANGING);
        view.showItemBeingLiked(feedItem);

        // The like flag sets the direction, true to like and false to unlike, and is sent with the
        // item id.
        NewsItemLikeInteractor.NewsItemLikeInteractorParams params =
                new NewsItemLikeInteractor.NewsItemLikeInteractorParams(
                        feedItem.getId(), like);

        newsItemLikeInteractor.execute(params, new Interactor.Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                handleLikeSuccess(aVoid);
            }

            // After a successful like, the item is reloaded from the server instead of having its
            // counts edited locally, so the View receives the server's current counts and status.
            public void handleLikeSuccess(Void aVoid) {

                GetNewsItemInteractor.GetNewsItemInteractorParams params = new GetNewsItemInteractor.GetNewsItemInteractorParams(
                        feedItem.getId()
                );

                getNewsItemInteractor.execute(params, new Interactor.Callback<NewsItem>() {
                    @Override
                    public void onSuccess(NewsItem newsItem) {
                        handleNewsItemLoaded(newsItem);
                    }

                    public void handleNewsItemLoaded(NewsItem newsItem) {

                        // The event is logged only once the reload succeeds, as a like or an
                        // unlike according to the flag given at click time.
                        if(like){
                            EvmetorApplication.getEventsLogger().logFeedLikeClicked(feedItem.newsItem);
                        } else {
                            EvmetorApplication.getEventsLogger().logFeedUnlikeClicked(feedItem.newsItem);
                        }

                        refreshNewsItem(newsItem);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // If the reload fails, the like is handled as failed too, even though the
                        // like request itself succeeded.
                        restoreLikeStatus(feedItem, previousOperationStatus);
                    }
                });

            }

            @Override
            public void onFailure(Exception e) {
                // Rethrowing e inside try lets the catch clauses dispatch on its runtime type:
                // HttpResponseException gets the status-code check, and any other exception falls
                // to the generic catch.
                try {
                    throw e;
                } catch (HttpResponseException httpResponseException) {
                    // HTTP 409 or 404 takes the success route: the item is reloaded and pushed to
                    // the View. For example, a 409 leads to a reload, while a 500 leads to
                    // restoreLikeStatus.
                    if(httpResponseException.httpReturnCode == 409 || httpResponseException.httpReturnCode == 404){

                        GetNewsItemInteractor.GetNewsItemInteractorParams params = new GetNewsItemInteractor.GetNewsItemInteractorParams(
                                feedItem.getId()
                        );

                        getNewsItemInteractor.execute(params, new Interactor.Callback<NewsItem>() {
                            @Override
                            public void onSuccess(NewsItem newsItem) {
                                handleNewsItemLoaded(newsItem);
                            }

                            // Same steps as the success path: log according to the like flag, then
                            // hand the reloaded item to the View.
                            public void handleNewsItemLoaded(NewsItem newsItem) {
                                if(like){
                                    EvmetorApplication.getEventsLogger().logFeedLikeClicked(feedItem.newsItem);
                                } else {
                                    EvmetorApplication.getEventsLogger().logFeedUnlikeClicked(feedItem.newsItem);
                                }

                                refreshNewsItem(newsItem);

                            }

                            @Override
                            public void onFailure(Exception e) {
                                restoreLikeStatus(feedItem, previousOperationStatus);
                            }
                        });
                    }else {
                        // otherwise restore like status
                        restoreLikeStatus(feedItem, previousOperationStatus);
                    }

                } catch(Exception error){

                    // Any failure that is not an HttpResponseException restores the saved status.
                    restoreLikeStatus(feedItem, previousOperationStatus);
                }



            }
        });
    }

    /**
     * Puts back the saved like status, then calls the View's success callback followed by its
     * error callback, in that order.
     */
    private void restoreLikeStatus(FeedItem feedItem, FeedItem.OperationStatus previousOperationStatus){
        feedItem.setLikedByMeStatus(previousOperationStatus);
        view.showItemLikeSuccess(feedItem);
        view.showItemLikeError(feedItem);
    }

    @Override
    public void onShareItemClicked(final FeedItem feedItem) {
        // Sharing marks the item CHANGING without saving the old status; both failure paths below
        // set NOT_DONE instead.
        feedItem.setSharedByMeStatus(FeedItem.OperationStatus.CHANGING);
        view.showItemBeingShared(feedItem);

        newsItemShareInteractor.execute(feedItem.getId(), new Interactor.Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                handleShareSuccess(aVoid);
            }

            public void handleShareSuccess(Void aVoid) {
                // As with likes, a successful share is followed by a reload, and the share event
                // is logged only after the reload succeeds.
                GetNewsItemInteractor.GetNewsItemInteractorParams params = new GetNewsItemInteractor.GetNewsItemInteractorParams(
                        feedItem.getId()
                );

                getNewsItemInteractor.execute(params, new Interactor.Callback<NewsItem>() {
                    @Override
                    public void onSuccess(NewsItem newsItem) {
                        handleNewsItemLoaded(newsItem);
                    }

                    public void handleNewsItemLoaded(NewsItem newsItem) {
                        EvmetorApplication.getEventsLogger().logFeedShareClicked(feedItem.newsItem);

                        refreshNewsItem(newsItem);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // A failed reload after a successful share is handled like a failed share:
                        // NOT_DONE, then the success and error callbacks in that order.
                        feedItem.setSharedByMeStatus(FeedItem.OperationStatus.NOT_DONE);
                        view.showItemShareSuccess(feedItem);
                        view.showItemShareError(feedItem);

                    }
                });

            }

            @Override
            public void onFailure(Exception e) {
                feedItem.setSharedByMeStatus(FeedItem.OperationStatus.NOT_DONE);
                view.showItemShareSuccess(feedItem);
                view.showItemShareError(feedItem);

            }
        });
    }

    @Override
    public void onLikesCounterClicked(FeedItem feedItem) {

        // Both counter clicks open the same activity with the item under "keyFeedItem", and the
        // "typeType" extra picks the list: "likersType" here, "sharersType" below. putExtra with a
        // FeedItem requires FeedItem to be Parcelable or Serializable.
        Intent intent = new Intent(activity, SharersLikersActivity.class);
        intent.putExtra("keyFeedItem", feedItem);
        intent.putExtra("typeType", "likersType");
        activity.startActivity(intent);
    }

    @Override
    public void onSharesCounterClicked(FeedItem feedItem) {
        Intent intent = new Intent(activity, SharersLikersActivity.class);
        intent.putExtra("keyFeedItem", feedItem);
        intent.putExtra("typeType", "sharersType");
        activity.startActivity(intent);
    }

    @Override
    public void onConfirmedDeleteUserPost(final FeedItem feedItem, String userPostId, Profile author) {
        // One callback serves both delete paths: success logs the deletion and closes the screen
        // through onFinish, and failure only logs the exception with an empty message.
        DeleteUserPostInteractor.DeleteUserPostInteractorParams params = new DeleteUserPostInteractor.DeleteUserPostInteractorParams(userPostId);
        Interactor.Callback<Void> callback = new Interactor.Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                handleDeleteSuccess(aVoid);
            }

            public void handleDeleteSuccess(Void aVoid) {
                EvmetorApplication.getEventsLogger().logFeedDeletedStatusClicked(feedItem.newsItem);
                view.onFinish();
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(logTag, "", e);
            }
        };
        // Items of type GroupStatusPostedFeedItem go through the group delete interactor with the
        // same post id; every other item uses the user-post delete with the params built above.
        if (feedItem instanceof GroupStatusPostedFeedItem) {
            deleteGroupUserPostInteractor.execute(new DeleteGroupUserPostInteractor.DeleteGroupUserPostInteractorParams(userPostId), callback);
        } else {
            deleteUserPostInteractor.execute(params, callback);
        }

    }

    @Override
    public void updateItem(final FeedItem feedItem) {
        // The like status is captured at call time so a failed reload can restore it, although
        // this method never changes it.
        final FeedItem.OperationStatus previousOperationStatus = feedItem.isLikedByMeStatus();
        GetNewsItemInteractor.GetNewsItemInteractorParams params = new GetNewsItemInteractor.GetNewsItemInteractorParams(
                feedItem.getId()
        );

        // A successful reload replaces the View's news item as a whole through refreshNewsItem.
        getNewsItemInteractor.execute(params, new Interactor.Callback<NewsItem>() {
            @Override
            public void onSuccess(NewsItem newsItem) {
                handleNewsItemLoaded(newsItem);
            }

            public void handleNewsItemLoaded(NewsItem newsItem) {
                refreshNewsItem(newsItem);
            }

            @Override
            public void onFailure(Exception e) {
                restoreLikeStatus(feedItem, previousOperationStatus);
            }
        });


    }

    /**
     * Every reload path in this class ends here, so View.updateNewsItem is the single point where
     * reloaded server data reaches the screen.
     */
    private void refreshNewsItem(NewsItem newsItem) {
        view.updateNewsItem(newsItem);

    }

    /**
     * An inner, non-static class, so it belongs to a presenter instance; onSuccess forwards the
     * result to onNewsFeedResult. Its private constructor means only code inside the outer class
     * creates it, as the constructor above does.
     */
    class NewsFeedCallback implements CancellableInteractor.Callback<NewsItemsGetInteractor.NewsFeedResult>{

        private NewsFeedCallback() {
        }

        @Override
        public void onSuccess(NewsItemsGetInteractor.NewsFeedResult newsFeedResult) {
            onNewsFeedResult(newsFeedResult);
        }

        public void onNewsFeedResult(NewsItemsGetInteractor.NewsFeedResult newsFeedResult){

        }

        @Override
        public void onFailure(Exception e) {

        }

        @Override
        public void onCancelled() {

        }
    }
}
