/*
 * Presents a paged news feed. Pages are fetched through a cancellable interactor, and the loaded
 * items, page sizes, first-page snapshot, saved page URIs and a restore counter live in a
 * DataFragment; the view is then told which ranges changed. The first page gets a shared
 * placeholder item at the top, and the list is trimmed from the top once it grows past 113 items.
 * Scrolling back to the top rebuilds trimmed pages, either from memory or from saved URIs, and
 * drops the bottom page. Item actions such as liking, sharing, following, saving documents and
 * deleting posts mark the item as changing and run an interactor, then apply the new state or put
 * back the old one before the view redraws.
 */
package com.evmetor.ui.news_feed;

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
import com.evmetor.ui.news_feed.connections.ConnectionsActivity;
import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.FollowableProfile;
import com.evmetor.ui.news_feed.feed_item.StatusPostFeedItem;
import com.evmetor.ui.news_feed.interactor.DeleteGroupUserPostInteractor;
import com.evmetor.ui.news_feed.interactor.DeleteUserPostInteractor;
import com.evmetor.ui.news_feed.interactor.DocumentCloneInteractor;
import com.evmetor.ui.news_feed.interactor.DocumentLocalUriResolverInteractor;
import com.evmetor.ui.news_feed.interactor.DocumentShareInteractor;
import com.evmetor.ui.news_feed.interactor.FollowRelationshipResolverInteractor;
import com.evmetor.ui.news_feed.interactor.GetNewsItemInteractor;
import com.evmetor.ui.news_feed.interactor.NewsItemLikeInteractor;
import com.evmetor.ui.news_feed.interactor.NewsItemShareInteractor;
import com.evmetor.ui.news_feed.interactor.NewsItemsGetInteractor;
import com.evmetor.ui.news_feed.interactor.PostUserPostInteractor;
import com.evmetor.ui.news_feed.interactor.ProfileFollowInteractor;
import com.evmetor.ui.news_feed.model.ContentNewStatus;
import com.evmetor.ui.news_feed.model.ContentRss;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.RecommendedDocument;
import com.evmetor.ui.news_feed.model.SourceRss;
import com.evmetor.ui.news_feed.sharers_likers.SharersLikersActivity;
import com.evmetor.util.PlatformUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as presenter, as adapter data source through getItems, and as persistor of the first page
 * and page URIs, all backed by the same DataFragment state.
 */
public class NewsFeedPresenterImpl implements NewsFeedPresenter, NewsFeedPresenter.NewsFeedAdapterDataSource,
        NewsFeedPresenter.NewsFeedDataPersistor {

    public static String TAG = NewsFeedPresenterImpl.class.getSimpleName();

    /**
     * Gate for onScrolledToTop; it starts false, so no page is restored until enableRestorePage is
     * called.
     */
    private boolean restorePageEnabled = false;

    /**
     * One shared instance used as the first row of the feed. handleFeedResult adds it when the
     * list is empty and removes this same object when trimming, and onScrolledToTop puts it back
     * when restoring the first page from memory.
     */
    private StatusPostFeedItem placeholderItem =
            new StatusPostFeedItem(new NewsItem.Builder().setContent(new ContentNewStatus.Builder().build()).build());

    /**
     * Holds the item list and the paging bookkeeping. onDestroy writes the current state into it,
     * and onActivityCreated reads the next-page URI back from it after recreation.
     */
    private DataFragment dataFragment;

    /**
     * Callback shared by refresh and load-more fetches; a null requestUri in the result marks a
     * first-page fetch.
     */
    class FeedResultCallback implements CancellableInteractor.Callback<NewsItemsGetInteractor.NewsFeedResult> {

        @Override
        public void onSuccess(NewsItemsGetInteractor.NewsFeedResult result) {
            handleFeedResult(result);
        }

        /**
         * Merges one fetched page into the list and records its size and next-page URI. It then
         * either shows the new items or, when the list exceeds 113 entries, trims the oldest page.
         */
        public void handleFeedResult(NewsItemsGetInteractor.NewsFeedResult result) {
            boolean isAddingPlaceholder = false;

            // Only a refresh (null request URI) wipes the list, so load-more pages are appended
            // instead. The new first page is also kept as the snapshot that onScrolledToTop
            // restores from.
            if (result.requestUri == null) {
                //clear list with the first page
                dataFragment.getItems().clear();
                saveFirstPage(result.feedItems);
            }

            // Viewed events are skipped when the DataFragment reports them as already sent for
            // this request URI.
            if (!dataFragment.isEventsSent(result.requestUri)) {
                logItemsViewed(result.feedItems);
            }

            // After a refresh has cleared the list, the placeholder goes in ahead of the fetched
            // items and is counted into that page's recorded size.
            if (dataFragment.getItems().isEmpty()) {
                dataFragment.getItems().add(placeholderItem);
                isAddingPlaceholder = true;
            }
            // A null next page ends paging: onNewsFeedItemsLoadMore then does nothing, and the
            // view is told there is nothing more to load.
            nextPageUri = result.nextPage;
            // Every page pushes its next-page URI onto the DataFragment's previous-page list,
            // which the restore fetch in onScrolledToTop reads from.
            savePreviousPageUri(result.nextPage);
            dataFragment.getItems().addAll(result.feedItems);

            // Page sizes are recorded in arrival order so whole pages can later be removed from
            // either end; e.g. a first page of 20 items is recorded as 21 because of the
            // placeholder.
            int pageSize = result.feedItems.size();
            dataFragment.addPageSize(isAddingPlaceholder ? pageSize + 1 : pageSize);
            // Stores the current list and next-page URI in the DataFragment each time a page
            // arrives.
            dataFragment.setData(getNewsItems(), getNextFeedPage());

            // Keep the in-memory list bounded
            if (dataFragment.getItems().size() > 113) {
                // remove page from top

                int numberOfItemsRemoved = dataFragment.removeTopPageSize();
                // The placeholder is removed by object first, so the subList start is one less.
                // E.g. with a recorded top page of 21 (20 items plus placeholder) and 121 items,
                // removing the placeholder leaves 120, and subList(20, 120) keeps the newest 100.
                boolean placeholderRemoved = dataFragment.getItems().remove(placeholderItem);
                List<FeedItem> reducedList = dataFragment.getItems()
                        .subList(placeholderRemoved ? numberOfItemsRemoved - 1 : numberOfItemsRemoved,
                                dataFragment.getItems().size());

                // The kept range is handed to the DataFragment as a subList view of the previous
                // list.
                dataFragment.setItems(reducedList);
                // The view removes numberOfItemsRemoved rows from the top, a count that includes
                // the placeholder row when there was one; showNewsFeedItems is not called in this
                // branch.
                view.notifyItemsRemoved(0, numberOfItemsRemoved, nextPageUri != null);

                // Each trim raises the restore counter by one. onScrolledToTop reads it to choose
                // between restoring from memory (count 1) and refetching.
                dataFragment.incrementRestorePageCount();
            } else {
                // The second argument is true only for a refresh, so the view can tell a new first
                // page from an appended page.
                view.showNewsFeedItems(nextPageUri != null, result.requestUri == null);
            }
        }

        /**
         * Logs the failure, then picks the message by cause. No list state changes, so a later
         * refresh or load-more starts again from the same nextPageUri.
         */
        @Override
        public void onFailure(Exception e) {
            Log.e(TAG, "Error getting news feed", e);
            if (PlatformUtils.isExceptionCausedByNoInternetConnection(e)) {
                view.showOnGetNewsFeedItemsErrorDueToNoInternet();
            } else {
                view.showOnGetNewsFeedItemsErrorDueToMiscError();
            }
        }

        @Override
        public void onCancelled() {
            // Do nothing
        }
    }

    /**
     * URI of the next page to load; it is null before any page has arrived and whenever a result
     * carries no further page.
     */
    private Uri nextPageUri;

    private final Activity activity;
    private final NewsFeedView view;

    private final NewsItemsGetInteractor newsItemsGetInteractor;
    /**
     * One callback instance serves refresh and load-more, whereas the restore path in
     * onScrolledToTop passes its own.
     */
    private final CancellableInteractor.Callback<NewsItemsGetInteractor.NewsFeedResult> feedResultCallback;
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
    private final GetNewsItemInteractor getNewsItemInteractor;

    /**
     * Every interactor is built from the same activity and request factory. The follow interactor
     * also receives the relationship resolver built just before it, so that resolver must be
     * constructed first.
     */
    public NewsFeedPresenterImpl(Activity activity, NewsFeedView delegate, DataFragment dataFragment,
            RequestsFactoryEx requestsFactoryEx) {
        this.dataFragment = dataFragment;
        this.activity = activity;
        this.view = delegate;

        this.newsItemsGetInteractor = new NewsItemsGetInteractor(activity, requestsFactoryEx);
        this.feedResultCallback = new FeedResultCallback();
        this.newsItemLikeInteractor = new NewsItemLikeInteractor(activity, requestsFactoryEx);
        this.newsItemShareInteractor = new NewsItemShareInteractor(activity, requestsFactoryEx);
        this.documentShareInteractor = new DocumentShareInteractor(activity, requestsFactoryEx);
        this.documentCloneInteractor = new DocumentCloneInteractor(activity, requestsFactoryEx);
        this.documentInsertInteractor = new DocumentInsertInteractor(activity, requestsFactoryEx);
        this.followRelationshipResolverInteractor =
                new FollowRelationshipResolverInteractor(activity, requestsFactoryEx);
        this.documentLocalUriResolverInteractor = new DocumentLocalUriResolverInteractor(activity);
        this.profileFollowInteractor =
                new ProfileFollowInteractor(activity, requestsFactoryEx, followRelationshipResolverInteractor);
        this.deleteUserPostInteractor = new DeleteUserPostInteractor(activity, requestsFactoryEx);
        this.deleteGroupUserPostInteractor = new DeleteGroupUserPostInteractor(activity, requestsFactoryEx);
        this.postUserPostInteractor = new PostUserPostInteractor(activity, requestsFactoryEx);
        this.getNewsItemInteractor = new GetNewsItemInteractor(activity, requestsFactoryEx);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A fresh start fetches the first page. After recreation the list is already in the
        // DataFragment, so only the next-page URI is read back and the view is shown without
        // refetching.
        if (savedInstanceState == null) {
            view.showRefreshingNewsFeed();
            onNewsFeedItemsRefresh();
        } else {
            nextPageUri = dataFragment.getNextFeedPage();
            view.showNewsFeedItems(nextPageUri != null, false);
        }
    }

    @Override
    public void onNewsFeedItemsRefresh() {
        // Ignored while any fetch is running, including a load-more or restore fetch. The null URI
        // asks for the first page, which handleFeedResult recognises by its null requestUri.
        if (!newsItemsGetInteractor.isExecutionOngoing()) {
            view.showRefreshingNewsFeed();
            // Clear all previous pages (for future restore of page)
            dataFragment.resetPages();
            newsItemsGetInteractor.executeCancellable(null, this.feedResultCallback);
        }
    }

    @Override
    public void onNewsFeedItemsLoadMore() {
        // Load-more needs an idle interactor and a known next page; otherwise the call is dropped,
        // not queued.
        if (!newsItemsGetInteractor.isExecutionOngoing() && nextPageUri != null) {
            newsItemsGetInteractor.executeCancellable(nextPageUri, this.feedResultCallback);
        }
    }

    @Override
    public void onLikeItemClicked(final FeedItem feedItem, final boolean liked) {

        // The status from before the click is kept so any failure below can put it back.
        final FeedItem.OperationStatus previousLikeStatus = feedItem.isLikedByMeStatus();

        feedItem.setLikedByMeStatus(FeedItem.OperationStatus.CHANGING);

        view.showItemBeingLiked(feedItem);

        // After the like or unlike call succeeds, the item is fetched again, so counts and status
        // come from the server rather than being set locally.
        newsItemLikeInteractor.execute(
                new NewsItemLikeInteractor.NewsItemLikeInteractorParams(feedItem.getId(), liked),
                new Interactor.Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        handleLikeSuccess(result);
                    }

                    public void handleLikeSuccess(Void result) {
                        getNewsItemInteractor.execute(
                                new GetNewsItemInteractor.GetNewsItemInteractorParams(feedItem.getId()),
                                new Interactor.Callback<NewsItem>() {
                            @Override
                            public void onSuccess(NewsItem result) {
                                handleLikedNewsItem(result);
                            }

                            // The like or unlike event is logged only once the refreshed item
                            // arrives, and then the view updates that item.
                            public void handleLikedNewsItem(NewsItem result) {
                                if (liked) {
                                    EvmetorApplication.getEventsLogger().logFeedLikeClicked(feedItem.newsItem);
                                } else {
                                    EvmetorApplication.getEventsLogger().logFeedUnlikeClicked(feedItem.newsItem);
                                }
                                refreshNewsItem(result);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                // The refetch failed, so the pre-click status is restored even
                                // though the like call itself went through.
                                applyLikeStatus(feedItem, previousLikeStatus);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Rethrowing inside try lets the catch clauses sort the failure by type:
                        // HTTP errors are inspected, and anything else restores the old status.
                        try {
                            throw e;
                        } catch (HttpResponseException e1) {
                            // A 409 or 404 response is handled like success: the item is fetched
                            // again and the view is updated from the server copy.
                            if (e1.httpReturnCode == 409 || e1.httpReturnCode == 404) {
                                getNewsItemInteractor.execute(
                                        new GetNewsItemInteractor.GetNewsItemInteractorParams(feedItem.getId()),
                                        new Interactor.Callback<NewsItem>() {
                                    @Override
                                    public void onSuccess(NewsItem result) {
                                        handleLikedNewsItem(result);
                                    }

                                    public void handleLikedNewsItem(NewsItem result) {
                                        if (liked) {
                                            EvmetorApplication.getEventsLogger()
                                                    .logFeedLikeClicked(feedItem.newsItem);
                                        } else {
                                            EvmetorApplication.getEventsLogger()
                                                    .logFeedUnlikeClicked(feedItem.newsItem);
                                        }
                                        refreshNewsItem(result);
                                    }

                                    @Override
                                    public void onFailure(Exception e) {
                                        applyLikeStatus(feedItem, previousLikeStatus);
                                    }
                                });
                            } else {
                                // Any other HTTP code restores the previous status.
                                applyLikeStatus(feedItem, previousLikeStatus);
                            }
                        } catch (Exception e1) {
                            applyLikeStatus(feedItem, previousLikeStatus);
                        }
                    }
                });
    }

    /**
     * Undo path for likes. It resets the status captured before the click, then passes the item to
     * the view's like-success hook and its like-error hook, in that order.
     */
    private void applyLikeStatus(FeedItem feedItem, FeedItem.OperationStatus previousLikeStatus) {
        feedItem.setLikedByMeStatus(previousLikeStatus);
        view.showItemLikeSuccess(feedItem);
        view.showItemLikeError(feedItem);
    }

    @Override
    public void onShareItemClicked(final FeedItem feedItem) {
        // Unlike likes, the earlier share status is not kept, and every failure path sets
        // NOT_DONE.
        feedItem.setSharedByMeStatus(FeedItem.OperationStatus.CHANGING);
        view.showItemBeingShared(feedItem);

        newsItemShareInteractor.execute(feedItem.getId(), new Interactor.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                handleShareSuccess(result);
            }

            public void handleShareSuccess(Void result) {
                // As with likes, a successful share is followed by a fetch of the item so the view
                // shows server state.
                getNewsItemInteractor.execute(new GetNewsItemInteractor.GetNewsItemInteractorParams(feedItem.getId()),
                        new Interactor.Callback<NewsItem>() {
                    @Override
                    public void onSuccess(NewsItem result) {
                        handleSharedNewsItem(result);
                    }

                    public void handleSharedNewsItem(NewsItem result) {
                        EvmetorApplication.getEventsLogger().logFeedShareClicked(feedItem.newsItem);
                        refreshNewsItem(result);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // The share itself succeeded here but the refetch failed, and the status
                        // still falls back to NOT_DONE.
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
    public void onProfileClicked(FeedItem feedItem, Profile profile) {

    }

    @Override
    public void onOriginalSharerClicked(FeedItem feedItem, Profile profile) {

        String profileLink = profile.link;
        // TextUtils.isEmpty covers both null and empty links; either is ignored without any
        // message.
        if (!TextUtils.isEmpty(profileLink)) {
            openUri(Uri.parse(profileLink));
        }
    }

    @Override
    public void onOpenDocumentInBrowserClicked(FeedItem feedItem, Attachable attachable, int atatchableNumber) {
        String documentLink = attachable.getDocument().link;
        // A missing link shows an error and logs nothing; the click is logged only when the view
        // intent is started.
        if (TextUtils.isEmpty(documentLink)) {
            view.showOpenDocumentInBrowserError(feedItem, attachable);
        } else {
            EvmetorApplication.getEventsLogger().logFeedGetFullTextAtJournalClicked(feedItem.newsItem, atatchableNumber);
            openUri(Uri.parse(documentLink));
        }
    }

    @Override
    public void onDocumentShareClicked(final FeedItem feedItem, final Attachable attachable) {

        // Only the prior share status is captured; this method does not set a CHANGING status
        // before the call.
        final FeedItem.OperationStatus previousShareStatus = attachable.getDocumentShareStatus();

        view.showDocumentBeingShared(feedItem, attachable);

        documentShareInteractor.execute(attachable.getRecommendedDocument().id, new Interactor.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                handleDocumentShareSuccess(result);
            }

            public void handleDocumentShareSuccess(Void result) {
                attachable.setDocumentShareStatus(FeedItem.OperationStatus.DONE);
                view.showDocumentShareSuccess(feedItem, attachable);
            }

            @Override
            public void onFailure(Exception e) {
                // On failure the captured status is put back before the view reports the error.
                attachable.setDocumentShareStatus(previousShareStatus);
                view.showDocumentShareError(feedItem, attachable);
            }
        });
    }

    @Override
    public void onCloneDocumentClicked(final FeedItem feedItem, final Attachable attachable, final int attachableNumber) {
        // Same pattern as likes: remember the library status, show CHANGING, and restore the
        // remembered status on failure.
        final Attachable.DocumentInUserLibraryStatus previousStatus = attachable.getDocumentInUserLibraryStatus();
        attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.CHANGING);
        view.showDocumentBeingAddedToLibrary(feedItem, attachable);

        documentCloneInteractor.execute(attachable.getRecommendedDocument(), new Interactor.Callback<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                handleCloneSuccess(uri);
            }

            public void handleCloneSuccess(Uri uri) {
                // On success the attachable gets both the PRESENT status and the returned URI of
                // the saved copy.
                EvmetorApplication.getEventsLogger().logFeedSaveReferenceClicked(feedItem.newsItem, attachableNumber);
                attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.PRESENT);
                attachable.setDocumentInUserLibraryUri(uri);
                view.showDocumentAddedToLibrarySuccess(feedItem, attachable);
            }

            @Override
            public void onFailure(Exception e) {
                attachable.setDocumentInUserLibraryStatus(previousStatus);
                view.showDocumentAddedToLibraryError(feedItem, attachable);
            }
        });
    }

    @Override
    public void onCreateDocumentCopy(final FeedItem feedItem, final Attachable attachable,
           final int attachableNumber) {
        final Attachable.DocumentInUserLibraryStatus previousStatus = attachable.getDocumentInUserLibraryStatus();
        attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.CHANGING);
        view.showDocumentBeingAddedToLibrary(feedItem, attachable);

        final RecommendedDocument recommendedDoc =
                attachable.getRecommendedDocument();

        Map<String, String> identifiers = new HashMap<>();
        // The identifiers map gets a doi entry only for a non-empty DOI; otherwise an empty map is
        // passed.
        if (!TextUtils.isEmpty(attachable.getRecommendedDocument().doi))  {
            identifiers.put("doi", attachable.getRecommendedDocument().doi);
        }
        // Builds the library record from the recommended document's fields. A missing type
        // defaults to journal, the link is wrapped in a one-element list, and the metadata state
        // is CONFIRMED.
        DocumentInsertInteractor.Params insertParams = new DocumentInsertInteractor.Params(0L, recommendedDoc.id,
                recommendedDoc.title, recommendedDoc.authors, null, recommendedDoc.abstractString,
                !TextUtils.isEmpty(recommendedDoc.type) ? recommendedDoc.type : "journal",
                recommendedDoc.source, null, recommendedDoc.year, null, null, identifiers,
                Arrays.asList(recommendedDoc.link), DocumentX.MetadataState.CONFIRMED);

        // Same success and failure handling as onCloneDocumentClicked, including the same save
        // event.
        Interactor.Callback<Uri> callback = new Interactor.Callback<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                handleCopySuccess(uri);
            }

            public void handleCopySuccess(Uri uri) {
                EvmetorApplication.getEventsLogger().logFeedSaveReferenceClicked(feedItem.newsItem, attachableNumber);
                attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.PRESENT);
                attachable.setDocumentInUserLibraryUri(uri);
                view.showDocumentAddedToLibrarySuccess(feedItem, attachable);
            }

            @Override
            public void onFailure(Exception e) {
                attachable.setDocumentInUserLibraryStatus(previousStatus);
                view.showDocumentAddedToLibraryError(feedItem, attachable);
            }
        };

        documentInsertInteractor.execute(insertParams, callback);
    }

    @Override
    public void onDocumentOpenInLibraryClicked(FeedItem feedItem, Attachable attachable) {
        view.openDocument(feedItem, attachable);
    }

    @Override
    public void onShowMoreProfilesClicked(FeedItem feedItem) {
        Intent listProfilesIntenet = new Intent(activity, ConnectionsActivity.class);
        // The whole feed item is passed as the keyFeedItem extra.
        listProfilesIntenet.putExtra("keyFeedItem", feedItem);
        activity.startActivity(listProfilesIntenet);
    }

    @Override
    public void resolveDocumentLocalUri(final Attachable attachable) {
        // Marked CHANGING while the lookup runs; the result then decides between PRESENT and
        // ABSENT.
        attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.CHANGING);

        documentLocalUriResolverInteractor.execute(attachable.getRecommendedDocument(), new Interactor.Callback<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                handleLocalUri(uri);
            }

            public void handleLocalUri(Uri uri) {
                attachable.setDocumentInUserLibraryUri(uri);
                // A null URI means no local copy was found, giving ABSENT.
                attachable.setDocumentInUserLibraryStatus(uri != null ?
                        Attachable.DocumentInUserLibraryStatus.PRESENT :
                        Attachable.DocumentInUserLibraryStatus.ABSENT);
                view.onDocumentLocalUriResolved(attachable);
            }

            @Override
            public void onFailure(Exception e) {
                Log.w(TAG,"Problem getting local url of recommendedDocument " +
                        attachable.getRecommendedDocument().title, e);
                // A failed lookup leaves the status UNKNOWN and, unlike success, does not notify
                // the view.
                attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.UNKNOWN);
            }
        });
    }

    @Override
    public void onRssPostClicked(NewsItem<SourceRss, ContentRss> item) {
        // The event is logged with a fixed position of 0.
        EvmetorApplication.getEventsLogger().logFeedPublicationTitleClicked(item, 0);
        openUri(item.content.link);
    }

    @Override
    public void onRssChannelClicked(NewsItem<SourceRss, ContentRss> item) {
        // Opens the channel's feed link rather than the post link, and logs nothing.
        openUri(item.source.feed.link);
    }

    @Override
    public void onFollowProfileClicked(final FeedItem feedItem,
           final FollowableProfile followableProfile, final boolean follow, final int figureNumber) {

        // The previous follow state is kept for rollback. On success the new state comes from the
        // requested action, not from a server read.
        final FollowableProfile.FollowState previousFollowState = followableProfile.getIsFollowedByMeStatus();
        followableProfile.setIsFollowedByMeStatus(FollowableProfile.FollowState.CHANGING);
        view.showProfileBeingFollowed(feedItem, followableProfile);

        profileFollowInteractor.execute(new ProfileFollowInteractor.Params(followableProfile.getProfile().id, follow),
                new Interactor.Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        handleFollowSuccess(result);
                    }

                    public void handleFollowSuccess(Void result) {
                        EvmetorApplication.getEventsLogger().logFeedFollowUnfollowClicked(feedItem.newsItem, figureNumber);
                        followableProfile.setIsFollowedByMeStatus(follow ? FollowableProfile.FollowState.FOLLOWING
                                : FollowableProfile.FollowState.NOT_FOLLOWING);
                        view.showProfileFollowSuccess(feedItem, followableProfile);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        followableProfile.setIsFollowedByMeStatus(previousFollowState);
                        view.showProfileFollowError(feedItem, followableProfile);
                    }
                });
    }

    @Override
    public void resolveFollowRelationship(final FollowableProfile followableProfile) {

        // The status stays BEING_RESOLVED until the lookup answers.
        followableProfile.setIsFollowedByMeStatus(FollowableProfile.FollowState.BEING_RESOLVED);
        followRelationshipResolverInteractor.execute(followableProfile.getProfile().id,
                new Interactor.Callback<FollowRelationshipResolverInteractor.Result>() {
                    @Override
                    public void onSuccess(FollowRelationshipResolverInteractor.Result result) {
                        handleRelationshipResult(result);
                    }

                    public void handleRelationshipResult(FollowRelationshipResolverInteractor.Result relationshipResult) {
                        // When the returned follower id equals the profile's own id, the profile
                        // is set NOT_FOLLOWABLE; otherwise any entry in follows means FOLLOWING.
                        if (relationshipResult.follower.id.equals(followableProfile.getProfile().id)) {
                            followableProfile.setIsFollowedByMeStatus(FollowableProfile.FollowState.NOT_FOLLOWABLE);
                        } else {
                            followableProfile.setIsFollowedByMeStatus(!relationshipResult.follows.isEmpty() ?
                                    FollowableProfile.FollowState.FOLLOWING :
                                    FollowableProfile.FollowState.NOT_FOLLOWING);
                        }
                        view.onFollowRelationsShipResolved(followableProfile.getProfile(),
                                followableProfile.getIsFollowedByMeStatus());
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Failure sets UNKNOWN without calling the view.
                        followableProfile.setIsFollowedByMeStatus(FollowableProfile.FollowState.UNKNOWN);
                    }
                });
    }

    @Override
    public void onDeleteUserPost(FeedItem feedItem, String feedItemId, Profile creator) {
        // Deletion is two-step: this method only asks the view to confirm, and
        // onConfirmedDeleteUserPost sends the request.
        view.onDeleteUserPostRequested(feedItem, feedItemId, creator);
    }

    @Override
    public void onConfirmedDeleteUserPost(final FeedItem feedItem, String feedItemId, Profile creator) {

        // Success reloads the whole feed from the first page instead of removing the single row.
        // The reload is skipped if a fetch is already running.
        deleteUserPostInteractor.execute(new DeleteUserPostInteractor.DeleteUserPostInteractorParams(feedItemId),
                new Interactor.Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        handleDeleteSuccess(result);
                    }

                    public void handleDeleteSuccess(Void result) {
                        EvmetorApplication.getEventsLogger().logFeedDeletedStatusClicked(feedItem.newsItem);
                        onNewsFeedItemsRefresh();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        view.showItemMiscError(feedItem);
                    }
                });
    }

    @Override
    public void onDeleteGroupUserPost(FeedItem feedItem, String feedItemId, Profile groupProfile) {
        // Group posts follow the same confirm-then-delete split as personal posts.
        view.onDeleteGroupUserPostRequested(feedItem, feedItemId, groupProfile);
    }

    @Override
    public void onConfirmedDeleteGroupUserPost(final FeedItem feedItem, String feedItemId, Profile groupProfile) {

        deleteGroupUserPostInteractor.execute(
                new DeleteGroupUserPostInteractor.DeleteGroupUserPostInteractorParams(feedItemId),
                new Interactor.Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        handleGroupDeleteSuccess(result);
                    }

                    public void handleGroupDeleteSuccess(Void result) {
                        EvmetorApplication.getEventsLogger().logFeedDeletedStatusClicked(feedItem.newsItem);
                        onNewsFeedItemsRefresh();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        view.showItemMiscError(feedItem);
                    }
                });
    }

    @Override
    public void postUserPost(String text, List<String> groupIds) {
        // A new post shows up through a full refresh after the server accepts it. Failure shows a
        // general error not tied to any item.
        postUserPostInteractor.execute(new PostUserPostInteractor.PostUserPostInteractorParams(text, groupIds),
                new Interactor.Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        handlePostSuccess(result);
                    }

                    public void handlePostSuccess(Void result) {
                        EvmetorApplication.getEventsLogger().logFeedPostClicked();
                        onNewsFeedItemsRefresh();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        view.showItemMiscError();
                    }
                });
    }

    @Override
    public List<FeedItem> getNewsItems() {
        // This and getItems both return whatever the DataFragment's getItems returns.
        return dataFragment.getItems();
    }

    @Override
    public Uri getNextFeedPage() {
        return nextPageUri;
    }

    @Override
    public void onDestroy() {
        // Writes the current list and next-page URI into the DataFragment, which onActivityCreated
        // reads back after recreation.
        dataFragment.setData(getNewsItems(), getNextFeedPage());
    }

    @Override
    public void updateItem(int updatePosition, FeedItem oldNewsItem, FeedItem result) {
        // Replaces the row at updatePosition, then replaces the matching entry in the first-page
        // snapshot, found with indexOf (equals). A restore from memory then shows the updated item
        // rather than the old one.
        List<FeedItem> itemsInMem = dataFragment.getItems();
        itemsInMem.set(updatePosition, result);
        // Check if list of first page items has to be updated
        int firstPagePosition = dataFragment.getFirstPageItems().indexOf(oldNewsItem);
        if (firstPagePosition > -1) {
            dataFragment.getFirstPageItems().set(firstPagePosition, result);
        }
    }

    @Override
    public void onLikesCounterClicked(FeedItem feedItem) {
        Intent likersIntent = new Intent(activity, SharersLikersActivity.class);
        likersIntent.putExtra("keyFeedItem", feedItem);
        // Both counters open SharersLikersActivity with the same extras; only typeType differs,
        // likersType here and sharersType in onSharesCounterClicked.
        likersIntent.putExtra("typeType", "likersType");
        activity.startActivity(likersIntent);
    }

    @Override
    public void onSharesCounterClicked(FeedItem feedItem) {
        Intent likersIntent = new Intent(activity, SharersLikersActivity.class);
        likersIntent.putExtra("keyFeedItem", feedItem);
        likersIntent.putExtra("typeType", "sharersType");
        activity.startActivity(likersIntent);
    }

    /**
     * Rebuilds the topmost trimmed page when the user reaches the top, then drops the bottom page
     * so the list size stays roughly level.
     */
    @Override
    public void onScrolledToTop() {
        // Stop if whole restore list is still in memory
        if (dataFragment.getItems().containsAll(dataFragment.getFirstPageItems()) || !restorePageEnabled) {
            return;
        }
        if (dataFragment.getRestorePageCount() == 1) {
            // previous page is only one step away from the main list: restore it from memory
            // without querying the server

            int firstPageItems = dataFragment.getFirstPageItems().size();

            // The placeholder goes back on top of the snapshot, so the inserted count is the
            // snapshot size plus one. E.g. 20 snapshot items insert 21 rows at position 0,
            // matching the 21 recorded when the first page arrived.
            dataFragment.getItems().addAll(0, dataFragment.getFirstPageItems());
            dataFragment.getItems().add(0, placeholderItem);
            view.notifyItemsInserted(0, firstPageItems + 1, nextPageUri != null);
            dataFragment.addPageSizeToTop(firstPageItems + 1);
            dataFragment.decrementRestorePageCount();
            removeBottomPage();
            return;
        }

        // Any running fetch is cancelled first, since the same interactor is reused for the
        // restore request.
        if (newsItemsGetInteractor.isExecutionOngoing()) {
            newsItemsGetInteractor.cancel();
        }
        view.showRestoreNewsItems();
        // Uses its own callback rather than feedResultCallback, so the result is inserted at the
        // top instead of appended and handleFeedResult is not involved.
        newsItemsGetInteractor.executeCancellable(dataFragment.getPreviousPageUri(), new CancellableInteractor.Callback<NewsItemsGetInteractor.NewsFeedResult>() {
            @Override
            public void onSuccess(NewsItemsGetInteractor.NewsFeedResult result) {
                handleRestoredPage(result);
            }

            public void handleRestoredPage(NewsItemsGetInteractor.NewsFeedResult result) {
                // The URI just used is dropped and the counter lowered, so the next scroll to the
                // top moves one page further back.
                dataFragment.removePreviousPageUri();
                dataFragment.decrementRestorePageCount();
                int pageSize = result.feedItems.size();

                // No placeholder here, because this fetch path runs only when the counter is not
                // 1, and the first page is restored from memory at 1.
                dataFragment.getItems().addAll(0, result.feedItems);

                view.hideRestoreNewsItemsProgressBar();
                view.notifyItemsInserted(0, pageSize, nextPageUri != null);

                dataFragment.addPageSizeToTop(pageSize);

                removeBottomPage();
            }

            @Override
            public void onFailure(Exception e) {
                // Failure only hides the progress bar. The URI list and counter are unchanged, so
                // the next scroll to the top tries the same page again.
                view.hideRestoreNewsItemsProgressBar();
            }

            @Override
            public void onCancelled() {
                // Do nothing
            }
        });
    }

    /**
     * Drops the most recently recorded bottom page. E.g. with 120 items and a bottom page size of
     * 20, subList(0, 100) is kept and the view removes 20 rows starting at index 100.
     */
    private void removeBottomPage() {
        // Remove recently added page at the bottom
        int pageSize = dataFragment.removeBottomPageSize();
        List<FeedItem> reduced = dataFragment.getItems().subList(0, dataFragment.getItems().size() - pageSize);
        dataFragment.setItems(reduced);

        // The position is read after setItems, so it is the index where the removed range used to
        // start.
        view.notifyItemsRemoved(dataFragment.getItems().size(), pageSize, nextPageUri != null);
    }

    @Override
    public void saveFirstPage(List<FeedItem> feedItems) {
        dataFragment.setFirstPageItems(feedItems);
    }

    @Override
    public void savePreviousPageUri(Uri previousPageUri) {
        dataFragment.addPreviousPageUris(previousPageUri);
    }

    @Override
    public void enableRestorePage() {
        restorePageEnabled = true;
    }

    @Override
    public void disableRestorePage() {
        this.restorePageEnabled = false;
    }

    @Override
    public void onDestroyView() {
        // A running fetch is cancelled when the view is torn down; an idle interactor is left
        // alone.
        if (newsItemsGetInteractor != null && newsItemsGetInteractor.isExecutionOngoing()) {
            newsItemsGetInteractor.cancel();
        }
    }

    private void refreshNewsItem(NewsItem result) {
        view.updateNewsItem(result);
    }

    private void openUri(Uri uri) {
        // If no app can handle the URI, startActivity throws ActivityNotFoundException, which this
        // method does not catch.
        Intent openUriIntent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(openUriIntent);
    }

    private void logItemsViewed(List<FeedItem> feedItems) {
        // Index i is the position within this page, not within the whole feed. Items without a
        // news item, content or content type are skipped but still use up an index.
        for (int i = 0; i < feedItems.size(); i++) {
            NewsItem newsItem = feedItems.get(i).newsItem;
            if (newsItem != null && newsItem.content != null && newsItem.content.type != null) {
                EvmetorApplication.getEventsLogger().logFeedItemViewed(newsItem, i);
            }
        }
    }

    @Override
    public List<FeedItem> getItems() {
        return dataFragment.getItems();
    }
}
