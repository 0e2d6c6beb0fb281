/*
 * Presenter for a screen that shows one news item with its comments. It turns user actions (like,
 * share, posting, editing or deleting a comment, following a profile, saving, sharing or opening
 * an attached document, deleting a user post) into interactor calls and reports each outcome to
 * the View. Several write actions follow one pattern: save the current status, set it to CHANGING,
 * tell the view, run the interactor, then on success reload the news item through
 * GetNewsItemWithCommentsInteractor and hand it to pushNewsItemToView, and on failure restore the
 * saved status and show an error. Per-item state lives on the FeedItem, Attachable and
 * FollowableProfile objects passed in, which the presenter mutates before calling the view. All
 * interactors are built once in the constructor from the same activity and RequestsFactoryEx.
 */
package com.evmetor.ui.news_feed.comments;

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
import com.evmetor.ui.news_feed.interactor.DeleteCommentInteractor;
import com.evmetor.ui.news_feed.interactor.DeleteUserPostInteractor;
import com.evmetor.ui.news_feed.interactor.DocumentCloneInteractor;
import com.evmetor.ui.news_feed.interactor.DocumentLocalUriResolverInteractor;
import com.evmetor.ui.news_feed.interactor.DocumentShareInteractor;
import com.evmetor.ui.news_feed.interactor.EditCommentInteractor;
import com.evmetor.ui.news_feed.interactor.FollowRelationshipResolverInteractor;
import com.evmetor.ui.news_feed.interactor.GetCommentsInteractor;
import com.evmetor.ui.news_feed.interactor.GetNewsItemWithCommentsInteractor;
import com.evmetor.ui.news_feed.interactor.NewsItemLikeInteractor;
import com.evmetor.ui.news_feed.interactor.NewsItemShareInteractor;
import com.evmetor.ui.news_feed.interactor.NewsItemsGetInteractor;
import com.evmetor.ui.news_feed.interactor.PostCommentInteractor;
import com.evmetor.ui.news_feed.interactor.ProfileFollowInteractor;
import com.evmetor.ui.news_feed.model.Comment;
import com.evmetor.ui.news_feed.model.CommentWithSocialProfile;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.RecommendedDocument;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps no per-item state of its own. Each like, share, follow or library status is written onto
 * the object passed to the method, so the view must read it back from that object when it is told
 * to redraw.
 */
public class CommentPresenterImpl implements CommentPresenter {

    /**
     * Used both to build the interactors and to start other activities from
     * showMoreProfilesClicked and openUri.
     */
    private final Activity activity;
    private final View view;
    private final DeleteCommentInteractor deleteCommentInteractor;
    private final DeleteUserPostInteractor deleteUserPostInteractor;
    private final DocumentCloneInteractor documentCloneInteractor;
    private final DocumentInsertInteractor documentInsertInteractor;
    private final DocumentLocalUriResolverInteractor documentLocalUriResolverInteractor;
    private final DocumentShareInteractor documentShareInteractor;
    private final EditCommentInteractor editCommentInteractor;
    private final FollowRelationshipResolverInteractor followRelationshipResolverInteractor;
    private final GetCommentsInteractor getCommentsInteractor;
    private final GetNewsItemWithCommentsInteractor getNewsItemWithCommentsInteractor;
    private final CancellableInteractor.Callback<NewsItemsGetInteractor.NewsFeedResult> newsFeedCallback = new NewsFeedCallback();
    private final NewsItemLikeInteractor newsItemLikeInteractor;
    private final NewsItemsGetInteractor newsItemsGetInteractor;
    private final NewsItemShareInteractor newsItemShareInteractor;
    private final PostCommentInteractor postCommentInteractor;
    private final ProfileFollowInteractor profileFollowInteractor;

    /**
     * The fully qualified class name, used only by the warning logged when a document's local URI
     * cannot be resolved.
     */
    private static final String logTag = CommentPresenterImpl.class.getName();

    /**
     * Every interactor receives the same activity and request factory, except the local URI
     * resolver, which takes only the activity.
     */
    public CommentPresenterImpl(Activity activity, View view, RequestsFactoryEx requestsFactory) {

        this.activity = activity;
        this.view = view;

        deleteCommentInteractor = new DeleteCommentInteractor(activity, requestsFactory);
        deleteUserPostInteractor = new DeleteUserPostInteractor(activity, requestsFactory);
        documentCloneInteractor = new DocumentCloneInteractor(activity, requestsFactory);
        documentInsertInteractor = new DocumentInsertInteractor(activity, requestsFactory);
        documentLocalUriResolverInteractor = new DocumentLocalUriResolverInteractor(activity);
        documentShareInteractor = new DocumentShareInteractor(activity, requestsFactory);
        editCommentInteractor = new EditCommentInteractor(activity, requestsFactory);
        followRelationshipResolverInteractor = new FollowRelationshipResolverInteractor(activity, requestsFactory);
        getCommentsInteractor = new GetCommentsInteractor(activity, requestsFactory);
        getNewsItemWithCommentsInteractor = new GetNewsItemWithCommentsInteractor(activity, requestsFactory);
        newsItemLikeInteractor = new NewsItemLikeInteractor(activity, requestsFactory);
        newsItemsGetInteractor = new NewsItemsGetInteractor(activity, requestsFactory);
        newsItemShareInteractor = new NewsItemShareInteractor(activity, requestsFactory);
        postCommentInteractor = new PostCommentInteractor(activity, requestsFactory);
        // The follow interactor is given the already built relationship resolver, so that field
        // must be assigned first; Java rejects reading a blank final field before it is assigned.
        profileFollowInteractor = new ProfileFollowInteractor(activity, requestsFactory, followRelationshipResolverInteractor);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState, FeedItem feedItem) {
        // The saved state is not consulted. The item is always fetched again by id, and a failed
        // fetch still ends in an updateNewsItem call with the copy the feed item already holds.
        loadNewsItemWithComments(feedItem);
    }

    @Override
    public void onProfileClicked(FeedItem feedItem, Profile profile) {
    }

    @Override
    public void onLikeItemClicked(final FeedItem feedItem, final boolean liked) {

        // The old status is kept so a failed request can roll it back. CHANGING lets the view draw
        // the item as pending while the request runs.
        FeedItem.OperationStatus previousStatus = feedItem.isLikedByMeStatus();
        feedItem.setLikedByMeStatus(FeedItem.OperationStatus.CHANGING);
        view.showItemBeingLiked(feedItem);

        // The raw Interactor.Callback delivers results as Object. For a like the result is cast to
        // Void, so it carries no data and only signals completion.
        newsItemLikeInteractor.execute(new NewsItemLikeInteractor.NewsItemLikeInteractorParams(feedItem.getId(), liked), new Interactor.Callback() {
            @Override
            public void onSuccess(Object result) {
                handleLikeSuccess((Void) result);
            }

            public void handleLikeSuccess(Void result) {

                // The analytics event is sent only after the server accepts the change, and the
                // requested flag picks between the like and unlike events.
                if (liked) {
                    EvmetorApplication.getEventsLogger().logFeedLikeClicked(feedItem.newsItem);
                } else {
                    EvmetorApplication.getEventsLogger().logFeedUnlikeClicked(feedItem.newsItem);
                }
                // The item is reloaded so that counts and state come from the server rather than
                // being computed locally.
                loadNewsItemWithComments(feedItem);
            }

            @Override
            public void onFailure(Exception e) {
                try {
                    // Rethrowing inside try lets the catch clauses sort the failure by type. For
                    // example, a 404 reloads the item, while a 500 or a non-HTTP exception
                    // restores the old status and shows an error.
                    throw e;
                } catch (HttpResponseException hre) {
                    // On 409 or 404 the item is reloaded instead of reporting an error
                    if (hre.httpReturnCode == 409 || hre.httpReturnCode == 404) {
                        // The status is not rolled back on this branch. The refreshed item from
                        // the server replaces what the view shows, and if that reload also fails,
                        // the local copy is pushed instead.
                        loadNewsItemWithComments(feedItem);
                    } else {
                        // Any other HTTP response error
                        feedItem.setLikedByMeStatus(previousStatus);
                        view.showItemLikeError(feedItem);
                    }
                } catch (Exception e1) {
                    // Non-HTTP failures get the same rollback and error as HTTP codes other than
                    // 409 and 404.
                    feedItem.setLikedByMeStatus(previousStatus);
                    view.showItemLikeError(feedItem);
                }
            }
        });
    }

    /**
     * A shared refresh step used by the initial load and by the like flow. Success pushes the
     * server copy, and failure pushes the feed item's stored copy, so the view gets an update
     * either way.
     */
    private final void loadNewsItemWithComments(final FeedItem feedItem) {
        getNewsItemWithCommentsInteractor.execute(
                new GetNewsItemWithCommentsInteractor.GetNewsItemWithCommentsInteractorParams(feedItem.getId()),
                new Interactor.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        handleNewsItemLoaded((NewsItem) result);
                    }

                    public void handleNewsItemLoaded(NewsItem newsItem) {
                        pushNewsItemToView(newsItem);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Fall back to the news item already held by the feed item
                        pushNewsItemToView(feedItem.newsItem);
                    }
                });
    }

    /**
     * Every reload path reaches view.updateNewsItem through this method.
     */
    private final void pushNewsItemToView(NewsItem newsItem) {
        view.updateNewsItem(newsItem);
    }

    @Override
    public void onShareItemClicked(final FeedItem feedItem) {

        feedItem.setSharedByMeStatus(FeedItem.OperationStatus.CHANGING);
        view.showItemBeingShared(feedItem);

        newsItemShareInteractor.execute(feedItem.getId(), new Interactor.Callback() {
            @Override
            public void onSuccess(Object result) {
                handleShareSuccess((Void) result);
            }

            public void handleShareSuccess(Void result) {

                // After the share succeeds, the item is reloaded to pick up its new state. The
                // share event is logged only when that reload also succeeds.
                getNewsItemWithCommentsInteractor.execute(
                        new GetNewsItemWithCommentsInteractor.GetNewsItemWithCommentsInteractorParams(feedItem.getId()),
                        new Interactor.Callback() {
                            @Override
                            public void onSuccess(Object result) {
                                handleShareNewsItemLoaded((NewsItem) result);
                            }

                            public void handleShareNewsItemLoaded(NewsItem newsItem) {
                                // The event is logged with the feed item's existing news item, not
                                // with the reloaded one.
                                EvmetorApplication.getEventsLogger().logFeedShareClicked(feedItem.newsItem);
                                pushNewsItemToView(newsItem);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                // At this point the share itself has succeeded, so even though the
                                // reload failed the status is set to DONE and the view is updated
                                // from the local feed item.
                                feedItem.setSharedByMeStatus(FeedItem.OperationStatus.DONE);
                                view.showItemShareSuccess(feedItem);
                            }
                        });
            }

            @Override
            public void onFailure(Exception e) {
                // The share request failed, so the status becomes NOT_DONE. The view then gets the
                // item through showItemShareSuccess, followed by the error call.
                feedItem.setSharedByMeStatus(FeedItem.OperationStatus.NOT_DONE);
                view.showItemShareSuccess(feedItem);
                view.showItemShareError(feedItem);
            }
        });

    }

    @Override
    public void onPostCommentClicked(final FeedItem feedItem, String commentContent, CommentWithSocialProfile referenceComment, final int position) {
        // Progress is shown before branching, so both paths start the same way, and each path ends
        // in either showCommentPostSuccessful or showCommentPostFailed.
        view.showCommentBeingPosted();
        if (referenceComment == null) {
            EvmetorApplication.getEventsLogger().logFeedEventCommentAdded(feedItem.newsItem);
            postComment(feedItem, commentContent);
        } else {
            editComment(feedItem, commentContent, referenceComment, position);
        }
    }

    @Override
    public void onConfirmedDeleteComment(final NewsItem newsItem, CommentWithSocialProfile comment, final int position) {
        deleteCommentInteractor.execute(new DeleteCommentInteractor.DeleteCommentInteractorParams(comment.id), new Interactor.Callback() {
            @Override
            public void onSuccess(Object result) {
                handleDeleteSuccess((Void) result);
            }

            public void handleDeleteSuccess(Void result) {

                getNewsItemWithCommentsInteractor.execute(
                        new GetNewsItemWithCommentsInteractor.GetNewsItemWithCommentsInteractorParams(newsItem.id),
                        new Interactor.Callback() {
                            @Override
                            public void onSuccess(Object result) {
                                handleDeletedNewsItemLoaded((NewsItem) result);
                            }

                            public void handleDeletedNewsItemLoaded(NewsItem loadedNewsItem) {
                                EvmetorApplication.getEventsLogger().logFeedEventCommentDeleted(newsItem, position);
                                pushNewsItemToView(loadedNewsItem);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                // The delete succeeded but the reload failed, so the overload
                                // taking the news item is used. A failed delete uses the
                                // no-argument overload instead.
                                view.showItemMiscError(newsItem);
                            }
                        });
            }

            @Override
            public void onFailure(Exception e) {
                view.showItemMiscError();
            }
        });
    }

    @Override
    public void onFollowProfileClicked(final FeedItem feedItem, final FollowableProfile followableProfile, final boolean follow, final int position) {

        final FollowableProfile.FollowState previousState = followableProfile.getIsFollowedByMeStatus();
        followableProfile.setIsFollowedByMeStatus(FollowableProfile.FollowState.CHANGING);
        view.showProfileBeingFollowed(feedItem, followableProfile);

        profileFollowInteractor.execute(
                new ProfileFollowInteractor.Params(followableProfile.getProfile().id, follow),
                new Interactor.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        handleFollowSuccess((Void) result);
                    }

                    public void handleFollowSuccess(Void result) {
                        EvmetorApplication.getEventsLogger().logFeedFollowUnfollowClicked(feedItem.newsItem, position);
                        // For example, follow set to true gives FOLLOWING and follow set to false
                        // gives NOT_FOLLOWING, whatever the state was before the click.
                        followableProfile.setIsFollowedByMeStatus(follow ? FollowableProfile.FollowState.FOLLOWING : FollowableProfile.FollowState.NOT_FOLLOWING);
                        view.showProfileFollowSuccess(feedItem, followableProfile);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        followableProfile.setIsFollowedByMeStatus(previousState);
                        view.showProfileFollowError(feedItem, followableProfile);
                    }
                });
    }

    @Override
    public void resolveFollowRelationship(final FollowableProfile followableProfile) {

        followableProfile.setIsFollowedByMeStatus(FollowableProfile.FollowState.BEING_RESOLVED);
        followRelationshipResolverInteractor.execute(followableProfile.getProfile().id, new Interactor.Callback() {

            @Override
            public void onSuccess(Object result) {
                handleRelationshipResolved((FollowRelationshipResolverInteractor.Result) result);
            }

            public void handleRelationshipResolved(FollowRelationshipResolverInteractor.Result follows) {

                // The own profile cannot be followed
                if (follows.follower.id.equals(followableProfile.getProfile().id)) {
                    followableProfile.setIsFollowedByMeStatus(FollowableProfile.FollowState.NOT_FOLLOWABLE);
                } else {
                    // Any non-empty follows list counts as following, and its size is not used.
                    // For example, one entry gives FOLLOWING and an empty list gives
                    // NOT_FOLLOWING.
                    followableProfile.setIsFollowedByMeStatus(!follows.follows.isEmpty() ? FollowableProfile.FollowState.FOLLOWING : FollowableProfile.FollowState.NOT_FOLLOWING);
                }

                view.onFollowRelationsShipResolved(followableProfile.getProfile(), followableProfile.getIsFollowedByMeStatus());
            }

            @Override
            public void onFailure(Exception e) {
                // On failure only the state changes, to UNKNOWN. The view is not called.
                followableProfile.setIsFollowedByMeStatus(FollowableProfile.FollowState.UNKNOWN);
            }
        });
    }

    @Override
    public void onConfirmedDeleteUserPost(final FeedItem feedItem, String userPostId, Profile profile) {
        deleteUserPostInteractor.execute(
                new DeleteUserPostInteractor.DeleteUserPostInteractorParams(userPostId),
                new Interactor.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        handleDeleteUserPostSuccess((Void) result);
                    }

                    public void handleDeleteUserPostSuccess(Void result) {
                        EvmetorApplication.getEventsLogger().logFeedDeletedStatusClicked(feedItem.newsItem);
                        view.onFinish();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        view.showItemMiscError(feedItem);
                    }
                });
    }

    @Override
    public void onOpenDocumentInBrowserClicked(final FeedItem feedItem, final Attachable attachable, final int position) {

        String documentLink = attachable.getDocument().link;
        if (TextUtils.isEmpty(documentLink)) {
            view.showOpenDocumentInBrowserError(feedItem, attachable);
        } else {
            EvmetorApplication.getEventsLogger().logFeedGetFullTextAtJournalClicked(feedItem.newsItem, position);
            openUri(Uri.parse(documentLink));
        }
    }

    @Override
    public void onCreateDocumentCopy(final FeedItem feedItem, final Attachable attachable, final int position) {

        final Attachable.DocumentInUserLibraryStatus previousStatus = attachable.getDocumentInUserLibraryStatus();
        attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.CHANGING);
        view.showDocumentBeingAddedToLibrary(feedItem, attachable);

        final RecommendedDocument recommendedDocument = attachable.getRecommendedDocument();

        // The identifier map gets a "doi" entry only when a DOI is present, and is otherwise
        // passed empty.
        Map<String, String> ids = new HashMap<>();

        if (!TextUtils.isEmpty(attachable.getRecommendedDocument().doi)) {
            ids.put("doi", attachable.getRecommendedDocument().doi);
        }

        // The type falls back to "journal" when the recommended type is empty. The link is wrapped
        // in a one-element list, so a null link becomes a list holding one null. The new document
        // is marked with CONFIRMED metadata.
        DocumentInsertInteractor.Params insertParams = new DocumentInsertInteractor.Params(0L, recommendedDocument.id,
                recommendedDocument.title, recommendedDocument.authors, null, recommendedDocument.abstractString,
                !TextUtils.isEmpty(recommendedDocument.type) ? recommendedDocument.type : "journal",
                recommendedDocument.source, null,
                recommendedDocument.year, null,
                null, ids, Arrays.asList(recommendedDocument.link), DocumentX.MetadataState.CONFIRMED);

        Interactor.Callback insertCallback = new Interactor.Callback() {
            @Override
            public void onSuccess(Object result) {
                handleDocumentInserted((Uri) result);
            }

            // The insert returns the new document's Uri. Storing it with status PRESENT lets a
            // later open-in-library request reach the inserted copy.
            public void handleDocumentInserted(Uri documentUri) {
                EvmetorApplication.getEventsLogger().logFeedSaveReferenceClicked(feedItem.newsItem, position);
                attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.PRESENT);
                attachable.setDocumentInUserLibraryUri(documentUri);
                view.showDocumentAddedToLibrarySuccess(feedItem, attachable);
            }

            @Override
            public void onFailure(Exception e) {
                // The status saved before CHANGING is restored, so a failed save leaves the
                // attachable as it was.
                attachable.setDocumentInUserLibraryStatus(previousStatus);
                view.showDocumentAddedToLibraryError(feedItem, attachable);
            }
        };
        documentInsertInteractor.execute(insertParams, insertCallback);
    }

    @Override
    public void onDocumentOpenInLibraryClicked(final FeedItem feedItem, final Attachable attachable) {
        view.openDocument(feedItem, attachable);
    }

    @Override
    public void onDocumentShareClicked(final FeedItem feedItem, final Attachable attachable) {
        final FeedItem.OperationStatus previousStatus = attachable.getDocumentShareStatus();
        view.showDocumentBeingShared(feedItem, attachable);
        documentShareInteractor.execute(attachable.getRecommendedDocument().id, new Interactor.Callback() {
            @Override
            public void onSuccess(Object result) {
                handleShareDocumentSuccess((Void) result);
            }

            public void handleShareDocumentSuccess(Void result) {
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
    public void resolveDocumentLocalUri(final Attachable attachable) {
        attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.CHANGING);
        documentLocalUriResolverInteractor.execute(attachable.getRecommendedDocument(), new Interactor.Callback() {
            @Override
            public void onSuccess(Object result) {
                handleLocalUriResolved((Uri) result);
            }

            public void handleLocalUriResolved(Uri documentLocalUri) {
                attachable.setDocumentInUserLibraryUri(documentLocalUri);
                attachable.setDocumentInUserLibraryStatus(documentLocalUri != null ? Attachable.DocumentInUserLibraryStatus.PRESENT : Attachable.DocumentInUserLibraryStatus.ABSENT);
                view.onDocumentLocalUriResolved(attachable);
            }

            @Override
            public void onFailure(Exception e) {
                Log.w(logTag, "Problem getting local url of recommendedDocument " + attachable.getRecommendedDocument().title, e);
                attachable.setDocumentInUserLibraryStatus(Attachable.DocumentInUserLibraryStatus.UNKNOWN);
            }
        });
    }

    @Override
    public void showMoreProfilesClicked(FeedItem feedItem) {
        Intent intent = new Intent(activity, ConnectionsActivity.class);
        intent.putExtra("keyFeedItem", feedItem);
        activity.startActivity(intent);
    }

    /**
     * Uses an implicit ACTION_VIEW intent. Android's startActivity throws
     * ActivityNotFoundException when no installed app can handle the URI.
     */
    private void openUri(Uri documentInBrowserUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, documentInBrowserUri);
        activity.startActivity(intent);
    }

    /**
     * The reference comment's tagged users are sent unchanged along with the new text. A failed
     * edit and a failed reload produce the same two error calls on the view.
     */
    private void editComment(final FeedItem feedItem, String commentContent, CommentWithSocialProfile referenceComment, final int position) {

        // Both ids are copied into final locals so the nested callbacks can use them.
        final String commentId = referenceComment.id;
        final String newsItemId = feedItem.newsItem.id;

        editCommentInteractor.execute(
                new EditCommentInteractor.EditCommentInteractorParams(commentId, commentContent, referenceComment.taggedUsers),
                new Interactor.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        handleEditSuccess((Comment) result);
                    }

                    public void handleEditSuccess(Comment comment) {
                        EvmetorApplication.getEventsLogger().logFeedEventCommentEdited(feedItem.newsItem, position);
                        getNewsItemWithCommentsInteractor.execute(
                                new GetNewsItemWithCommentsInteractor.GetNewsItemWithCommentsInteractorParams(newsItemId),
                                new Interactor.Callback() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        handleEditedNewsItemLoaded((NewsItem) result);
                                    }

                                    public void handleEditedNewsItemLoaded(NewsItem newsItem) {
                                        pushNewsItemToView(newsItem);
                                        view.showCommentPostSuccessful();
                                    }

                                    @Override
                                    public void onFailure(Exception e) {
                                        view.showCommentPostedError(feedItem);
                                        view.showCommentPostFailed();
                                    }
                                });
                    }

                    @Override
                    public void onFailure(Exception e) {
                        view.showCommentPostedError(feedItem);
                        view.showCommentPostFailed();
                    }
                });
    }

    /**
     * A failed post reports a general item error, while a failed reload after a successful post
     * reports a comment-posted error. Every failure path ends with showCommentPostFailed.
     */
    private void postComment(final FeedItem feedItem, String commentContent) {
        final String newsItemId = feedItem.newsItem.id;
        postCommentInteractor.execute(
                new PostCommentInteractor.PostCommentInteractorParams(newsItemId, commentContent),
                new Interactor.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        handlePostSuccess((Comment) result);
                    }

                    public void handlePostSuccess(Comment comment) {
                        getNewsItemWithCommentsInteractor.execute(
                                new GetNewsItemWithCommentsInteractor.GetNewsItemWithCommentsInteractorParams(newsItemId),
                                new Interactor.Callback() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        handlePostedNewsItemLoaded((NewsItem) result);
                                    }

                                    public void handlePostedNewsItemLoaded(NewsItem newsItem) {
                                        pushNewsItemToView(newsItem);
                                        view.showCommentPostSuccessful();
                                    }

                                    @Override
                                    public void onFailure(Exception e) {
                                        view.showCommentPostedError(feedItem);
                                        view.showCommentPostFailed();
                                    }
                                });
                    }

                    @Override
                    public void onFailure(Exception e) {
                        view.showItemMiscError(feedItem);
                        view.showCommentPostFailed();
                    }
                });
    }

    /**
     * Callback type for news feed results from NewsItemsGetInteractor. onSuccess forwards to
     * onNewsFeedResult, and the result, failure and cancel handlers all have empty bodies, so none
     * of them has any effect.
     */
    class NewsFeedCallback implements CancellableInteractor.Callback<NewsItemsGetInteractor.NewsFeedResult> {

        /**
         * The private constructor limits creation to the enclosing class, as done in the
         * newsFeedCallback field initializer.
         */
        private NewsFeedCallback() {
        }

        @Override
        public void onSuccess(NewsItemsGetInteractor.NewsFeedResult result) {
            onNewsFeedResult(result);
        }

        public void onNewsFeedResult(NewsItemsGetInteractor.NewsFeedResult result) {

        }

        @Override
        public void onFailure(Exception e) {

        }

        @Override
        public void onCancelled() {

        }
    }
}
