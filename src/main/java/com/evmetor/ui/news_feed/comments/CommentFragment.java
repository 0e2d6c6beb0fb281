/*
 * Shows one feed item with its comments in a RecyclerView, plus a box for writing, editing and
 * posting a comment. Clicks from the adapter and the item controls go to a CommentPresenter, which
 * reports back through the View callbacks. Most callbacks push the given item to the adapter, and
 * error callbacks also show a toast while the fragment is attached. The host activity must
 * implement Listener, which receives each item rebuilt from a NewsItem and the request to finish.
 * Editing turns tag markup into names and keeps the mapping in nameToTagMap; posting turns the
 * names back into tags, and only a successful post clears the edit state.
 */
package com.evmetor.ui.news_feed.comments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.content.ProfileLoader;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.ProfilePhotoSelector;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.news_feed.NewsFeedFragment;
import com.evmetor.ui.news_feed.attachable_details.AttachableDetailsActivity;
import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.FeedItemFactory;
import com.evmetor.ui.news_feed.feed_item.FollowableProfile;
import com.evmetor.ui.news_feed.feed_item.GroupDocAddedFeedItem;
import com.evmetor.ui.news_feed.feed_item_viewholder.CommonControlsBinderWithComments;
import com.evmetor.ui.news_feed.model.CommentWithSocialProfile;
import com.evmetor.ui.news_feed.model.ContentRss;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.SourceRss;
import com.evmetor.ui.news_feed.sharers_likers.SharersLikersActivity;
import com.evmetor.util.PlatformUtils;
import com.evmetor.widget.GenericSchemeImageView;

import java.util.Map;
import java.util.TreeMap;

public class CommentFragment  extends Fragment
        implements View.OnClickListener,
        CommentPresenter.View,
        CommentsNewsFeedAdapter.CommentsNewsFeedAdapterListener,
        CommonControlsBinderWithComments.Listener{

    /**
     * The host activity looks up an existing instance by this tag before creating a new one.
     */
    public static final String FRAGMENT_TAG = CommentFragment.class.getName();

    /**
     * Static, so it is shared by every instance. replaceTagsWithNames fills it when an edit
     * starts, replaceNamesWithTags uses it, and a successful post clears it.
     */
    private static final Map<String, String> nameToTagMap = new TreeMap<String, String>();

    private RecyclerView recyclerView;
    private CommentsNewsFeedAdapter adapter;
    private EditText commentEditText;
    private View postCommentButton;
    private Listener listener;
    private GenericSchemeImageView writeCommentSourceImage;
    private ContentResolver contentResolver;
    private FeedItem feedItem;
    private ImageLoader imageLoader;
    private boolean expandedComments;

    private StaggeredGridLayoutManager layoutManager;
    private CommentPresenter presenter;
    private CommentWithSocialProfile editingComment;
    /**
     * Together with a null editingComment, -1 is the not-editing state; both are set by
     * onEditCommentClicked and reset only in showCommentPostSuccessful.
     */
    private int editingPosition = -1;
    private View commentPostText;
    private View commentPostProgress;
    private final RequestsFactoryEx requestsFactory;


    public CommentFragment() {
        // Fragments are recreated through this no-argument constructor, so the factory is fetched
        // here rather than passed in, and all input travels in the arguments bundle.
        requestsFactory = EvmetorApplication.getRequestsFactoryEx();
    }

    /**
     * Stores the item under "keyNewsFeedItem", a key distinct from the activity's "keyFeedItem";
     * onViewCreated reads these arguments only when there is no saved state.
     */
    public static Fragment createInstance( FeedItem feedItem, boolean expandedComments){
        Fragment fragment = new CommentFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("keyNewsFeedItem", feedItem);
        arguments.putBoolean(CommentActivity.KEY_EXPANDED_COMMENTS, expandedComments);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement Listener.
        listener = (Listener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(null);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_back);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageLoader = EvmetorApplication.volleyImageLoader;
        View resultView = inflater.inflate(R.layout.include_news_feed_item_and_comments, container, false);
        // Kept for the background profile query in loadUserImage.
        contentResolver = resultView.getContext().getContentResolver();
        recyclerView = resultView.findViewById(R.id.commentsNewsItemRecyclerView);
        writeCommentSourceImage = resultView.findViewById(R.id.writeCommentSourceImage);
        commentEditText = resultView.findViewById(R.id.commentEditText);
        postCommentButton = resultView.findViewById(R.id.userPostCommentButton);
        commentPostText = resultView.findViewById(R.id.userPostCommentText);
        commentPostProgress = resultView.findViewById(R.id.userPostCommentProgressBar);

        postCommentButton.setOnClickListener(this);

        return resultView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On first creation the item comes from the arguments; after recreation it comes from
        // onSaveInstanceState, which holds the latest item the callbacks stored, not the one
        // originally passed in.
        if(savedInstanceState == null){
            feedItem = getArguments().getParcelable("keyNewsFeedItem");
            expandedComments = getArguments().getBoolean(CommentActivity.KEY_EXPANDED_COMMENTS);
        } else {
            feedItem = savedInstanceState.getParcelable("keyNewsFeedItem");
            expandedComments = savedInstanceState.getBoolean(CommentActivity.KEY_EXPANDED_COMMENTS);
        }

        adapter = new CommentsNewsFeedAdapter(feedItem, this, imageLoader);
        recyclerView.setAdapter(adapter);

        // The column count comes from a resource integer, so it can differ between device
        // configurations.
        int columns = getActivity().getResources().getInteger(R.integer.feed_columns_count);
        layoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        loadUserImage();

        // With expanded comments the box is focused 100 ms later and the keyboard hidden;
        // otherwise the box is focused and the keyboard shown right away.
        if(expandedComments){
            commentEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    commentEditText.requestFocus();
                    PlatformUtils.hideKeyboard(commentEditText);
                }
            }, 100);
        } else {
            PlatformUtils.requestFocusAndShowKeyboard(commentEditText);
        }
    }

    private void loadUserImage() {
        // Uses the photo URI kept in NewsFeedFragment when it is set; otherwise reads the user's
        // own profile from the content provider on a background thread.
        if ( NewsFeedFragment.userImageUri != null) {
            writeCommentSourceImage.setGenericSchemeImageUrl(NewsFeedFragment.userImageUri, EvmetorApplication.volleyImageLoader, null);
        } else {
            new AsyncTask<Void, Void, Profile>() {

                @Override
                protected Profile doInBackground(Void... voids) {
                    return fetchProfile(voids);
                }

                @Override
                protected void onPostExecute(Profile profile) {
                    applyProfilePhoto(profile);
                }

                protected Profile fetchProfile(Void... voids) {
                    Profile profile = null;
                    try {
                        // Any failure in the query is swallowed and yields null, which leaves the
                        // image unset in applyProfilePhoto.
                        profile = ProfileLoader.loadProfile(contentResolver,
                                EvmetorContentProvider.PROFILE_ME_CONTENT_URI);
                    } catch (Exception ignored) {

                    }
                    return profile;
                }

                protected void applyProfilePhoto(Profile profile) {
                    if (profile != null) {
                        // Picks the 256-pixel square photo URL from the profile's photos and
                        // parses it into a Uri for the image view.
                        Uri uri = Uri.parse(
                                ProfilePhotoSelector.getSquare256Url(profile.photos, true));
                        writeCommentSourceImage.setGenericSchemeImageUrl(uri, EvmetorApplication.volleyImageLoader, null);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current item, which may be newer than the argument, so onViewCreated restores
        // the latest state.
        outState.putParcelable("keyNewsFeedItem", feedItem);
        outState.putBoolean(CommentActivity.KEY_EXPANDED_COMMENTS, expandedComments);
    }

    @Override
    public void onActivityCreated( @Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The presenter is created here, after onViewCreated has set feedItem, and receives that
        // item together with the saved state.
        presenter = new CommentPresenterImpl(getActivity(), this, requestsFactory);
        presenter.onActivityCreated(savedInstanceState, feedItem);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.userPostCommentButton:
                String commentText = commentEditText.getText().toString();
                // Text that is empty or only whitespace is rejected with a toast; any other text
                // is sent untrimmed.
                if(TextUtils.isEmpty(commentText.trim())){
                    Toast.makeText(getActivity(), R.string.error_empty_comment, Toast.LENGTH_SHORT).show();
                }else{
                    // Passes the edit target if one is set. Its success clears it, so a failed edit
                    // is sent again as the same edit.
                    presenter.onPostCommentClicked(feedItem, replaceNamesWithTags(commentText),
                            editingComment, editingPosition);
                    // Runs right after handing off the post and does not wait for its outcome.
                    PlatformUtils.hideKeyboard(commentEditText);
                }
                break;
        }
    }

    /**
     * Turns the names shown while editing back into tag markup, for example "Hi Ann Lee" with
     * {"Ann Lee" -> "[[tag:42]]"} becomes "Hi [[tag:42]]". Matching is plain substring
     * replacement. A name the user changed is kept as text, and every occurrence of a name is
     * replaced. The map is cleared once the post succeeds, so the tags apply to one post only.
     */
    private String replaceNamesWithTags(String commentText) {
        // Entries are visited in the TreeMap's ascending name order, and each replacement works on
        // the result of the previous one.
        if (!nameToTagMap.isEmpty()) {
            for(Map.Entry<String, String> entry : nameToTagMap.entrySet()) {
                commentText = commentText.replace(entry.getKey(), entry.getValue());
            }
        }

        return commentText;
    }

    @Override
    public void onFinish() {
        // The activity nulls its item and goes back, so the caller gets no item.
        listener.finishActivity();
    }

    @Override
    public void showItemBeingLiked(FeedItem feedItem) {
        // Besides refreshing the adapter, keeps the item so later saves and refreshes use it;
        // showItemMiscError(NewsItem), updateNewsItem and showProfileFollowSuccess store it too.
        this.feedItem = feedItem;
        adapter.updateNewsItem(feedItem);
    }

    @Override
    public void showItemLikeError(FeedItem itemInError) {
        // The adapter is refreshed even when detached; the toast needs isAdded because getActivity
        // returns null once the fragment is detached.
        adapter.updateNewsItem(itemInError);
        if ( isAdded() ) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showItemMiscError(FeedItem feedItem) {
        adapter.updateNewsItem(feedItem);
        showItemMiscError();
    }

    @Override
    public void showItemMiscError(NewsItem newsItem) {
        FeedItemFactory factory = new FeedItemFactory();
        // The presenter supplies a NewsItem here, so a FeedItem is rebuilt through the factory and
        // stored before the toast.
        feedItem = factory.createListItemFromNewsItem(newsItem);
        adapter.updateNewsItem(feedItem);
        showItemMiscError();
    }

    @Override
    public void showItemMiscError() {
        if ( isAdded() ) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showCommentPostedError(FeedItem feedItem) {
        adapter.updateNewsItem(feedItem);
        if ( isAdded() ) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void updateNewsItem(NewsItem newsItem){
        FeedItemFactory factory = new FeedItemFactory();
        // Rebuilds the item from the presenter's NewsItem, stores it, hands it to the activity for
        // its back result, and then forces a full rebind of the list.
        feedItem = factory.createListItemFromNewsItem(newsItem);
        adapter.updateNewsItem(feedItem);
        listener.updateNewsItem(feedItem);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void showItemBeingShared(FeedItem feedItem){
        adapter.updateNewsItem(feedItem);
    }

    @Override
    public void showItemShareSuccess(FeedItem feedItem){
        adapter.updateNewsItem(feedItem);
    }


    @Override
    public void showItemShareError(FeedItem feedItem){
        adapter.updateNewsItem(feedItem);
        if(isAdded()){
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showDocumentBeingShared(FeedItem feedItem, Attachable attachable){
        adapter.updateNewsItem(feedItem);
    }


    @Override
    public void showDocumentShareSuccess(FeedItem feedItem, Attachable attachable){
        adapter.updateNewsItem(feedItem);
    }


    @Override
    public void showDocumentShareError(FeedItem feedItem, Attachable attachable){
        adapter.updateNewsItem(feedItem);
        if(isAdded()){
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showProfileBeingFollowed(FeedItem feedItem, FollowableProfile profile){
        adapter.updateNewsItem(feedItem);
    }

    @Override
    public void showProfileFollowSuccess(FeedItem feedItem, FollowableProfile profile){
        this.feedItem = feedItem;
        adapter.updateNewsItem(feedItem);
    }

    @Override
    public void showProfileFollowError(FeedItem feedItem, FollowableProfile profile){
        adapter.updateNewsItem(feedItem);
        if(isAdded()){
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFollowRelationsShipResolved(Profile profile, FollowableProfile.FollowState state) {
        // Ignores the arguments and rebinds the adapter with the item already held;
        // onDocumentLocalUriResolved does the same.
        adapter.updateNewsItem(feedItem);
    }

    @Override
    public void showOpenDocumentInBrowserError(FeedItem feedItem, Attachable attachable) {
        if(isAdded()){
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDocumentLocalUriResolved(Attachable attachable) {
        adapter.updateNewsItem(feedItem);
    }

    @Override
    public void showDocumentBeingAddedToLibrary(FeedItem feedItem, Attachable attachable) {
        adapter.updateNewsItem(feedItem);
    }

    @Override
    public void showDocumentAddedToLibrarySuccess(FeedItem feedItem, Attachable attachable) {
        adapter.updateNewsItem(feedItem);
    }

    @Override
    public void showDocumentAddedToLibraryError(FeedItem feedItem, Attachable attachable) {
        adapter.updateNewsItem(feedItem);
        if(isAdded()){
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void openDocument(FeedItem feedItem, Attachable attachable) {
        // Opens the attachment through its URI in the user's library and passes the current item
        // along as the "keyFeedItem" extra.
        Intent docViewIntent = DocumentActivity.createIntentForViewingDocument(
                getActivity(),
                attachable.getDocumentInUserLibraryUri(),
                false);
        docViewIntent.putExtra("keyFeedItem", feedItem);
        startActivityForResult(docViewIntent, DocumentActivity.REQUEST_CODE);
    }

    @Override
    public void showCommentPostSuccessful() {
        // Only success clears the text, the edit target and the tags. On failure they stay so the
        // user can retry.
        commentEditText.setText("");
        editingComment = null;
        editingPosition = -1;
        nameToTagMap.clear();
        // Swaps the progress bar back to the button text and re-enables the button that
        // showCommentBeingPosted disabled.
        commentPostProgress.setVisibility(View.INVISIBLE);
        commentPostText.setVisibility(View.VISIBLE);
        postCommentButton.setEnabled(true);
    }

    @Override
    public void showCommentPostFailed() {
        // Restores the button only; the text, the edit target and nameToTagMap remain for another
        // try.
        commentPostProgress.setVisibility(View.INVISIBLE);
        commentPostText.setVisibility(View.VISIBLE);
        postCommentButton.setEnabled(true);

    }

    @Override
    public void showCommentBeingPosted() {
        commentPostProgress.setVisibility(View.VISIBLE);
        commentPostText.setVisibility(View.INVISIBLE);
        // Keeps the button disabled until the presenter reports success or failure, so a second
        // post cannot start in between.
        postCommentButton.setEnabled(false);
    }

    @Override
    public void onLikeClicked(FeedItem feedItem, boolean isLike) {
        presenter.onLikeItemClicked(feedItem, isLike);
    }

    @Override
    public void onShareClicked(FeedItem feedItem) {
        presenter.onShareItemClicked(feedItem);
    }

    @Override
    public void onOriginalSharerClicked(FeedItem feedItem, Profile originalSharer) {
    }

    @Override
    public void onCommentClicked(FeedItem item) {
        //We are in the comment view
    }

    @Override
    public void onDeleteCommentClicked(final NewsItem newsItem, final CommentWithSocialProfile comment, final int position) {
        // The presenter is called only from the positive button; the negative button has no
        // listener and just closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.delete_comment_title))
                .setMessage(getResources().getString(R.string.delete_comment_message))
                .setPositiveButton(R.string.delete_comment, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.onConfirmedDeleteComment(newsItem, comment, position);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }


    @Override
    public void onEditCommentClicked(NewsItem newsItem, CommentWithSocialProfile comment, int position) {
        // The edit target stays set until the next post succeeds.
        editingComment = comment;
        editingPosition = position;
        // Also refills nameToTagMap, which the next post relies on to restore the tags.
        String commentShownInEditText = replaceTagsWithNames(comment);
        commentEditText.setText(commentShownInEditText);
        commentEditText.setSelection(commentShownInEditText.length()); //Set cursor at the end of text.
        PlatformUtils.requestFocusAndShowKeyboard(commentEditText);

    }

    private String replaceTagsWithNames(CommentWithSocialProfile comment) {
        // Cleared first, so the map holds only the tags of the comment now being edited.
        nameToTagMap.clear();
        String commentShownInEditText = comment.text;
        // taggedUsers must not be null. For example, id " 42 " on a user named Ann Lee gives the
        // tag "[[tag:42]]", and "Hi [[tag:42]]" is shown as "Hi Ann Lee".
        if (!comment.taggedUsers.isEmpty()) {
            for (Profile profile: comment.taggedUsers) {
                String tag = "[[tag:" + profile.id.trim() + "]]";
                String name = profile.firstName + " " + profile.lastName;
                // Two tagged users with the same full name share one key, so the later profile's
                // tag overwrites the earlier one; a user whose tag is not in the text still gets
                // an entry.
                nameToTagMap.put(name, tag);
                commentShownInEditText = commentShownInEditText.replace(tag, name);
            }
        }
        return commentShownInEditText;
    }

    @Override
    public void onExpandedCommentsClicked(FeedItem item) {
        //We are in the comment view
    }

    @Override
    public void onCommentsCounterClicked(FeedItem item) {
        //We are in the comment view
    }

    @Override
    public void onLikesCounterClicked(FeedItem item) {
        // SharersLikersActivity gets the item plus "typeType" set to "likersType"; the sharers
        // counter below sends "sharersType" instead.
        Intent intent = new Intent(getActivity(), SharersLikersActivity.class);
        intent.putExtra("keyFeedItem", item);
        intent.putExtra("typeType", "likersType");
        startActivity(intent);

    }

    @Override
    public void onSharesCounterClicked(FeedItem item) {
        Intent intent = new Intent(getActivity(), SharersLikersActivity.class);
        intent.putExtra("keyFeedItem", item);
        intent.putExtra("typeType", "sharersType");
        startActivity(intent);

    }

    @Override
    public void onNotEnoughFollowsItemClicked() {

    }

    @Override
    public void onUserPostClicked() {
    }

    @Override
    public void onRssPostClicked(NewsItem<SourceRss, ContentRss> newsItemRss) {
    }

    @Override
    public void onRssChannelClicked(NewsItem<SourceRss, ContentRss> newsItemRss) {

    }

    @Override
    public void onGetFullTextClicked(FeedItem item, Attachable attachableDocument, int position) {
        presenter.onOpenDocumentInBrowserClicked(item, attachableDocument, position);
    }

    @Override
    public void onShareDocumentClicked(FeedItem feedItem, Attachable attachableDocument) {
        presenter.onDocumentShareClicked(feedItem, attachableDocument);
    }

    @Override
    public void onCloneDocumentClicked(FeedItem item, Attachable attachableDocument, int position) {
        // Both the clone and create-copy clicks go to the same presenter call.
        presenter.onCreateDocumentCopy(item, attachableDocument, position);
    }

    @Override
    public void onCreateDocumentCopyClicked(FeedItem item, Attachable attachableDocument, int position) {
        presenter.onCreateDocumentCopy(item, attachableDocument, position);
    }

    @Override
    public void onShowMoreClicked(FeedItem feedItem) {
        Intent intent = new Intent(getActivity(), AttachableDetailsActivity.class);
        intent.putExtra("keyFeedItem", feedItem);
        // Started from the activity without a request code, so no result comes back here.
        getActivity().startActivity(intent);
    }

    @Override
    public void onOpenInLibraryClicked(FeedItem feedItem, Attachable attachableDocument) {
        presenter.onDocumentOpenInLibraryClicked(feedItem, attachableDocument);
    }

    @Override
    public void onProfileClicked(FeedItem feedItem, Profile profile) {

    }

    @Override
    public void onDeleteGroupUserPost(FeedItem item, String postId, Profile postUser) {
    }


    @Override
    public void onFollowProfileClicked(FeedItem feedItem, FollowableProfile profile, boolean isFollow, int position) {
        presenter.onFollowProfileClicked(feedItem, profile, isFollow, position);
    }

    @Override
    public void resolveFollowRelationship(FollowableProfile followableProfile) {
        presenter.resolveFollowRelationship(followableProfile);
    }

    @Override
    public void onShowMoreProfilesClicked(FeedItem feedItem) {
        presenter.showMoreProfilesClicked(feedItem);
    }

    @Override
    public void onDeleteUserPost(final FeedItem item, final String postId, final Profile postUser){
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.delete_user_post_title))
                .setMessage(getResources().getString(R.string.delete_user_post_message))
                .setPositiveButton(R.string.delete_post, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // As with comment deletion, the presenter is called only after the user
                        // confirms.
                        presenter.onConfirmedDeleteUserPost(item, postId, postUser);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    public void resolveDocumentUri(Attachable attachable) {
        presenter.resolveDocumentLocalUri(attachable);
    }

    @Override
    public void onShowMoreDocumentRecommendationsClicked(FeedItem feedItem) {
        //We are in the comment view
    }

    /**
     * Java picks overloads by static type, so calls made with a GroupDocAddedFeedItem reference
     * land in this empty method, not in the FeedItem version above.
     */
    @Override
    public void onGetFullTextClicked(GroupDocAddedFeedItem feedItem, Attachable attachableDocument, int position) {
    }


    /**
     * Implemented by the host activity: updateNewsItem keeps the activity's copy current for its
     * result, and finishActivity ends the screen.
     */
    public interface Listener{
        void updateNewsItem(FeedItem feedItem);
        void finishActivity();
    }

}
