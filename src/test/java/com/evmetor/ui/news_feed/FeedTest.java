/*
 * Robolectric tests that drive the app's root screen against an in-process ApiServer, seeding the
 * server's FeedState before signing in and then checking both the server's records and the rows on
 * screen. Before each test a fresh server starts with a second account and the "feed_and_suggest"
 * feature, so the first sync makes the root show the feed and suggestion fragments. A test seeds
 * data, calls showFeed, clicks views or calls listeners, and polls with waitFor until the server
 * and the UI both reflect the action. The row helpers force a layout pass at a fixed size so the
 * RecyclerView binds children, then match rows by the texts of their visible TextViews. The root
 * field set by showFeed is read by list, next and pushed, so those helpers need showFeed to run
 * first.
 */
package com.evmetor.ui.news_feed;

import static com.evmetor.ui.root.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evmetor.R;
import com.evmetor.ShortcutsActivity;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.sdk.EvmetorSettings;
import com.evmetor.ui.library_navigation.LibraryNavigationFragment;
import com.evmetor.ui.news_feed.attachable_details.AttachableDetailsActivity;
import com.evmetor.ui.news_feed.comments.CommentActivity;
import com.evmetor.ui.news_feed.connections.ConnectionsActivity;
import com.evmetor.ui.news_feed.document_recommendations.DocumentRecommendationsActivity;
import com.evmetor.ui.news_feed.post.UserPostActivity;
import com.evmetor.ui.news_feed.sharers_likers.SharersLikersActivity;
import com.evmetor.ui.root.EvmetorRootActivity;
import com.evmetor.ui.root.StartTest;
import com.evmetor.ui.suggest.suggest_details.SuggestDetailsActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;
import apiserver.FeedState;

/**
 * The news feed and the suggestions, shown by the root screen once the sync stores their feature,
 * against the server's feed; and the root's launch actions, which the feature opens.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Replaced in startServer before every test and stopped in stopServer after it, so no server
     * state carries over between tests.
     */
    private ApiServer server;
    /**
     * Seeding happens through this object (follows, posts, comments, catalogue documents), and the
     * tests poll its live lists to see which requests reached the server.
     */
    private FeedState feed;
    /**
     * Profile id of the account that StartTest's server already holds and that showFeed signs in
     * with.
     */
    private String ada;
    /**
     * Profile id of the account added here; most tests have ada follow it so that its posts are in
     * ada's feed.
     */
    private String grace;

    @Before
    public void startServer() throws Exception {
        // Must run before the account lookups below, which read the state of this server.
        server = StartTest.startServerAndHost();
        ada = server.state.accountByEmail("ada@example.org").profileId;
        grace = server.addAccount("grace@example.org", "secret-2", "Grace", "Hopper");
        feed = FeedState.of(server.state);
        // Added before any sign-in because the first sync is what stores the feature; the
        // feature-removal test clears it later to check the reverse path.
        server.library.applicationFeatures.add("feed_and_suggest");
    }

    @After
    public void stopServer() throws InterruptedException {
        // Handed to StartTest to stop the server, so teardown does not pick the moment itself.
        StartTest.stopWhenIdle(server);
    }

    /**
     * Null until showFeed signs in.
     */
    private EvmetorRootActivity root;

    /** The list of the fragment the root shows in the container. */
    private RecyclerView list(int container) {
        // Needs the container to hold a fragment whose view exists, as after
        // waitForFeedAndSuggestions; otherwise the chained calls throw NullPointerException.
        return root.getSupportFragmentManager().findFragmentById(container).getView().findViewById(R.id.recyclerView);
    }

    /** Signs in from the launcher; the first sync stores the feature and the root shows the feed. */
    private RecyclerView showFeed() throws InterruptedException {
        // Signs in with the account the server already holds, so ada's profile id matches the one
        // the tests seeded.
        root = StartTest.signIn("ada@example.org", "secret-1");
        // Waits for both feed fragments, so the list lookup that follows finds a fragment in the
        // container.
        StartTest.waitForFeedAndSuggestions(root);
        return list(R.id.fragment_news_feed);
    }

    /** Every text the list's rows show now. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown is false for a view that is GONE or INVISIBLE, or that has a hidden ancestor, so
        // hidden texts never match a row.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first walk: a row's own text comes first, then its descendants' texts in child
        // order, nested lists included.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Measures and lays out the list at 1080 by 4000 pixels so the RecyclerView binds and attaches
     * rows without a window, then returns the first attached row whose visible texts include the
     * text, or null. Only rows that fit in the 4000 pixels become children, so an item further
     * down is not found unless the list has been scrolled to it.
     */
    private static View rowShowing(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Attached children are walked in order and the first match is returned; rows that are not
        // attached are never checked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether the row's text view shows the string. */
    private static boolean shows(RecyclerView list, String row, int view, String text) {
        View shown = rowShowing(list, row);
        // False when no row matches; when the row matches but lacks the view id, findViewById
        // returns null and this throws instead of returning false.
        return shown != null && text.equals(((TextView) shown.findViewById(view)).getText().toString());
    }

    @Test
    public void theFeedListsTheServersNewsItemsAndALikeReachesTheServer() throws Exception {
        // The follow and the post are added before sign-in, so the first feed load already
        // contains Grace's post.
        feed.follow(ada, grace);
        FeedState.NewsItem post = feed.addUserPost(grace, "Compilers are translators", new JsonArray());

        RecyclerView list = showFeed();
        waitFor(() -> rowShowing(list, "Compilers are translators") != null);
        // Showing the feed must leave the outer container with the library navigation.
        assertTrue(root.getSupportFragmentManager().findFragmentById(R.id.fragment_outer) instanceof LibraryNavigationFragment);
        // the toolbar's menu is the library's alone
        assertNull(root.toolbar.getMenu().findItem(R.id.menu_refresh));

        View row = rowShowing(list, "Compilers are translators");
        row.findViewById(R.id.newsFeedItemLikeTextView).performClick();
        // post.likers is the server's own list, so it gaining ada shows that the like request
        // arrived.
        waitFor(() -> post.likers.contains(ada));
        // the item as the server has it now, shown liked
        waitFor(() -> shows(list, "Compilers are translators", R.id.newsFeedItemLikeTextView, root.getString(R.string.news_feed_liked)));
    }

    /** The screen the root asked for, started as the system would. */
    private <T extends Activity> T next(Class<T> type) {
        // Delegated to StartTest, which takes the activity the root started and builds it as the
        // system would.
        return StartTest.next(root, type);
    }

    @Test
    public void aPostWrittenFromTheFeedReachesTheServerAndShowsInTheFeed() throws Exception {
        RecyclerView list = showFeed();
        // The row with the post_status text holds the button that opens the post editor.
        waitFor(() -> rowShowing(list, root.getString(R.string.post_status)) != null);

        rowShowing(list, root.getString(R.string.post_status)).findViewById(R.id.userPostButton).performClick();
        UserPostActivity post = next(UserPostActivity.class);
        ((EditText) post.findViewById(R.id.userPostEditText)).setText("Notes on the engine");
        post.findViewById(R.id.userPostButton).performClick();
        // The editor finishes itself as soon as the post button is clicked; returnResult then
        // delivers its result to the root, which is what brings the new post into the list.
        assertTrue(post.isFinishing());
        StartTest.returnResult(post, root);

        // Ada's own post is the first item of feedOf(ada); its content keeps the text under "post"
        // and then "text".
        waitFor(() -> !feed.feedOf(ada).isEmpty());
        assertEquals("Notes on the engine", feed.feedOf(ada).get(0).content.getAsJsonObject("post").get("text").getAsString());
        waitFor(() -> rowShowing(list, "Notes on the engine") != null);
    }

    /** The comments screen of the item, opened from its row, once it shows the item's comments. */
    private RecyclerView comments(RecyclerView list, String item, int count) throws InterruptedException {
        // Opens CommentActivity from the row's comment view and waits until that screen shows the
        // item and a nested comment list of count children. With count 0 the wait ends once the
        // item is shown with an empty nested list.
        rowShowing(list, item).findViewById(R.id.newsFeedItemCommentTextView).performClick();
        RecyclerView items = next(CommentActivity.class).findViewById(R.id.commentsNewsItemRecyclerView);
        // getChildCount counts attached views, not adapter items, so a non-zero count also needs
        // the comment rows to be laid out.
        waitFor(() -> rowShowing(items, item) != null && commentsShown(items, item).getChildCount() == count);
        return items;
    }

    private static RecyclerView commentsShown(RecyclerView items, String item) {
        // Throws NullPointerException when the item row is not shown, so callers first wait for it
        // through comments.
        return rowShowing(items, item).findViewById(R.id.commentsRecyclerView);
    }

    @Test
    public void aCommentWrittenOnAnItemReachesTheServer() throws Exception {
        feed.follow(ada, grace);
        FeedState.NewsItem item = feed.addUserPost(grace, "Compilers are translators", new JsonArray());
        RecyclerView list = showFeed();
        waitFor(() -> rowShowing(list, "Compilers are translators") != null);

        RecyclerView items = comments(list, "Compilers are translators", 0);
        // The list's context is the CommentActivity, so this cast gives the screen that holds the
        // comment box and button.
        Activity screen = (Activity) items.getContext();
        ((EditText) screen.findViewById(R.id.commentEditText)).setText("Like a dictionary?");
        screen.findViewById(R.id.userPostCommentButton).performClick();

        // The server must hold exactly one comment, and the next lines check its author and text.
        waitFor(() -> feed.commentsOf(item.id).size() == 1);
        assertEquals(ada, feed.commentsOf(item.id).get(0).profileId);
        assertEquals("Like a dictionary?", feed.commentsOf(item.id).get(0).text);
        // the item reloaded with its comment
        waitFor(() -> commentsShown(items, "Compilers are translators").getAdapter().getItemCount() == 1);
    }

    @Test
    public void theSuggestionsListShowsTheServersRecommendations() throws Exception {
        // Only a catalogue entry is seeded, with no follows or posts, so the suggestion list is
        // the only place that can show it.
        JsonObject document = new JsonObject();
        document.addProperty("title", "On computable numbers");
        document.addProperty("type", "journal");
        document.addProperty("source", "Proceedings of the London Mathematical Society");
        document.addProperty("year", 1937);
        feed.addCatalogueDocument(document);

        showFeed();
        // The suggestion list is a second fragment in the root, next to the feed.
        RecyclerView list = list(R.id.fragment_suggest);
        waitFor(() -> rowShowing(list, "On computable numbers") != null);
        // each listed suggestion is reported back on its trace
        waitFor(() -> feed.feedback.size() >= 1);
        // Matches the first feedback's trace with the first trace key the server handed out, tying
        // the report to a trace the server issued.
        assertEquals(feed.traces.keySet().iterator().next(), feed.feedback.get(0).trace);
    }

    /** Whether the library holds one document of the title, and the push that followed its insert is done. */
    private boolean pushed(String title) {
        // Queries the app's own content provider rather than the server; the title and
        // doc_sync_state 0 are passed as selection arguments, and try-with-resources closes the
        // cursor.
        try (Cursor documents = root.getContentResolver().query(EvmetorContentProvider.DOCUMENTS_CONTENT_URI,
                null, "title = ? AND doc_sync_state = 0", new String[] {title}, null)) {
            // A count of exactly one means the document was inserted once; the server's library
            // must also hold a document with the same title.
            return documents.getCount() == 1 && server.library.documents.values().stream()
                    .anyMatch(document -> title.equals(document.get("title").getAsString()));
        }
    }

    @Test
    public void aSuggestionSavedFromItsDetailsIsAddedToTheLibrary() throws Exception {
        JsonObject document = new JsonObject();
        document.addProperty("title", "A mathematical theory of communication");
        document.addProperty("type", "journal");
        feed.addCatalogueDocument(document);
        showFeed();
        RecyclerView list = list(R.id.fragment_suggest);
        waitFor(() -> rowShowing(list, "A mathematical theory of communication") != null);

        // Clicking the row's details layout makes the root start SuggestDetailsActivity, which
        // next then builds.
        rowShowing(list, "A mathematical theory of communication").findViewById(R.id.itemDetailsPercentRelativeLayout).performClick();
        SuggestDetailsActivity details = next(SuggestDetailsActivity.class);
        TextView save = details.findViewById(R.id.saveToLibraryTextView);
        save.performClick();

        // the button turns into "open" once the document is in the library
        waitFor(() -> details.getString(R.string.open_document).equals(save.getText().toString()));
        // Besides the button's text, the local row and the server's copy must both be there.
        waitFor(() -> pushed("A mathematical theory of communication"));
        // The save must also be reported as feedback whose userAction is "saved".
        waitFor(() -> feed.feedback.stream().anyMatch(f -> f.userAction.equals("saved")));
    }

    /** The follow button of the profile in the list, once the profile's follow state is known. */
    private static View followButton(RecyclerView profiles, String name) {
        // Returns null when the row is missing or when its follow image is not shown, so waiting
        // for non-null also waits for the follow state to load.
        View row = rowShowing(profiles, name);
        return row != null && row.findViewById(R.id.profileFollowImageView).isShown() ? row.findViewById(R.id.profileFollowImageView) : null;
    }

    @Test
    public void followingSomeoneWhoLikedAnItemReachesTheServer() throws Exception {
        // A third account, created so that it can like the post and then be followed.
        String alan = server.addAccount("alan@example.org", "secret-3", "Alan", "Turing");
        feed.follow(ada, grace);
        FeedState.NewsItem item = feed.addUserPost(grace, "Compilers are translators", new JsonArray());
        // Alan is put straight into the server's likers list, with no request from the app.
        item.likers.add(alan);
        RecyclerView list = showFeed();
        waitFor(() -> rowShowing(list, "Compilers are translators") != null);

        // Clicking the likes count makes the root start SharersLikersActivity, which lists the
        // likers.
        rowShowing(list, "Compilers are translators").findViewById(R.id.newsFeedItemLikesCountView).performClick();
        SharersLikersActivity likers = next(SharersLikersActivity.class);
        RecyclerView profiles = likers.findViewById(R.id.content_sub_recyclerView);
        waitFor(() -> followButton(profiles, "Alan Turing") != null);
        followButton(profiles, "Alan Turing").performClick();

        // Waits for a server follow entry with ada as follower and Alan as the followed profile.
        waitFor(() -> feed.follows.stream().anyMatch(f -> f.followerId.equals(ada) && f.followedId.equals(alan)));
        // the button back, once the app has the server's answer
        waitFor(() -> followButton(profiles, "Alan Turing") != null);
    }

    @Test
    public void reSharingAnItemReachesTheServer() throws Exception {
        feed.follow(ada, grace);
        FeedState.NewsItem item = feed.addUserPost(grace, "Compilers are translators", new JsonArray());
        RecyclerView list = showFeed();
        waitFor(() -> rowShowing(list, "Compilers are translators") != null);

        rowShowing(list, "Compilers are translators").findViewById(R.id.newsFeedItemShareTextView).performClick();

        // Like the like test, this watches the server's list for ada first and then waits for the
        // row to show the shared label.
        waitFor(() -> item.sharers.contains(ada));
        waitFor(() -> shows(list, "Compilers are translators", R.id.newsFeedItemShareTextView, root.getString(R.string.news_feed_shared)));
    }

    @Test
    public void deletingOwnPostAfterConfirmingRemovesItFromTheServerAndTheFeed() throws Exception {
        // Ada's own post, so no follow is needed for it to show and she may delete it.
        feed.addUserPost(ada, "A draft to drop", new JsonArray());
        RecyclerView list = showFeed();
        waitFor(() -> rowShowing(list, "A draft to drop") != null);

        // The action view opens a confirmation dialog; clicking its positive button is the
        // confirmation.
        rowShowing(list, "A draft to drop").findViewById(R.id.actionView).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits until the server drops the post, then until the list no longer shows that row.
        waitFor(() -> feed.feedOf(ada).isEmpty());
        waitFor(() -> rowShowing(list, "A draft to drop") == null);
    }

    @Test
    public void showMoreOpensTheItemsDetailsWithAllItsDocuments() throws Exception {
        feed.follow(ada, grace);
        JsonArray documents = new JsonArray();
        // Three documents with server-made ids are attached to one post, so the row shows a
        // show-more control.
        for (String title : new String[] {"First report", "Second report", "Third report"}) {
            JsonObject document = new JsonObject();
            document.addProperty("id", server.state.newId());
            document.addProperty("title", title);
            document.addProperty("type", "report");
            documents.add(document);
        }
        feed.addUserPost(grace, "Three reports", documents);
        RecyclerView list = showFeed();
        waitFor(() -> rowShowing(list, "Three reports") != null);
        // The feed row does not show all three documents, so the third title is not a visible text
        // in the list.
        assertNull(rowShowing(list, "Third report"));

        rowShowing(list, "Three reports").findViewById(R.id.showMoreLayout).performClick();
        AttachableDetailsActivity details = next(AttachableDetailsActivity.class);
        RecyclerView attachables = details.findViewById(R.id.content_sub_recyclerView);
        // The details screen must list all three, checked by the first and the last title.
        waitFor(() -> rowShowing(attachables, "First report") != null && rowShowing(attachables, "Third report") != null);
    }

    @Test
    public void pullingUpAtTheEndLoadsTheServersNextPage() throws Exception {
        feed.follow(ada, grace);
        // 24 posts plus the new-connection item from the follow make 25 items; with the server's
        // 20-item first page, the second page adds 5, which is the firstPage + 5 waited for at the
        // end.
        for (int i = 1; i <= 24; i++) {
            feed.addUserPost(grace, "Post " + i, new JsonArray());
        }
        RecyclerView list = showFeed();
        // the server's first page: 20 of the 25 items (24 posts and the new connection)
        waitFor(() -> rowShowing(list, "Post 24") != null);
        // The item count after the first page, taken as the base for the paging check.
        int firstPage = list.getAdapter().getItemCount();

        // the pull-up gesture at the end of the list, as the pull-to-refresh layout reports it
        java.lang.reflect.Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(list.getParent()))
                .onRefresh(SwipyRefreshLayoutDirection.BOTTOM);

        // Passes only once the adapter has grown by exactly the five remaining items.
        waitFor(() -> list.getAdapter().getItemCount() == firstPage + 5);
    }

    @Test
    public void showMoreOnNewConnectionsListsThemAll() throws Exception {
        feed.follow(ada, grace);
        // With Grace and these three, ada follows four profiles, and the connections row's
        // show-more text is expected to be formatted with 1.
        for (String name : new String[] {"Alan", "Barbara", "Edsger"}) {
            feed.follow(ada, server.addAccount(name + "@example.org", "secret-9", name, "Pioneer"));
        }
        RecyclerView list = showFeed();
        waitFor(() -> rowShowing(list, root.getString(R.string.show_more, 1)) != null);

        rowShowing(list, root.getString(R.string.show_more, 1)).findViewById(R.id.showMoreLayout).performClick();
        ConnectionsActivity connections = next(ConnectionsActivity.class);
        RecyclerView profiles = connections.findViewById(R.id.content_sub_recyclerView);
        // The connections screen must list the whole set, checked by its first and last profiles,
        // each with its follow button shown.
        waitFor(() -> followButton(profiles, "Grace Hopper") != null && followButton(profiles, "Edsger Pioneer") != null);
    }

    @Test
    public void aDocumentOfAPostSavedFromTheFeedIsAddedToTheLibrary() throws Exception {
        feed.follow(ada, grace);
        JsonArray documents = new JsonArray();
        JsonObject document = new JsonObject();
        document.addProperty("id", server.state.newId());
        document.addProperty("title", "Shared paper");
        document.addProperty("type", "journal");
        documents.add(document);
        feed.addUserPost(grace, "Worth a read", documents);
        RecyclerView list = showFeed();
        // The save view must show the save text and be visible before the click, so the row's
        // document is bound.
        waitFor(() -> shows(list, "Shared paper", R.id.saveToLibraryTextView, root.getString(R.string.feed_save_to_library))
                && rowShowing(list, "Shared paper").findViewById(R.id.saveToLibraryTextView).isShown());

        rowShowing(list, "Shared paper").findViewById(R.id.saveToLibraryTextView).performClick();

        // the row offers to open it once it is in the library
        waitFor(() -> shows(list, "Shared paper", R.id.saveToLibraryTextView, root.getString(R.string.open_document)));
        // The document must reach both the local library and the server, as in the suggestion save
        // test.
        waitFor(() -> pushed("Shared paper"));
    }

    @Test
    public void showMoreOnRecommendedDocumentsListsThemAll() throws Exception {
        JsonObject content = new JsonObject();
        // An item of type document-recommendation with the aggregated subtype, one added user
        // document and three recommendations; the row is expected to show a show-more text
        // formatted with 1.
        content.addProperty("type", "document-recommendation");
        content.addProperty("subtype", "aggregated-new-document-added");
        JsonObject added = new JsonObject();
        added.addProperty("id", server.state.newId());
        added.addProperty("title", "Notes on analysis");
        content.add("user_document", added);
        JsonArray recommendations = new JsonArray();
        for (String title : new String[] {"Bernoulli numbers", "Difference engines", "Jacquard looms"}) {
            JsonObject document = new JsonObject();
            document.addProperty("id", server.state.newId());
            document.addProperty("title", title);
            recommendations.add(document);
        }
        content.add("recommendations", recommendations);
        // Added under ada's profile, so no follow is needed for it to reach her feed.
        feed.addNewsItem(ada, content);
        RecyclerView list = showFeed();
        waitFor(() -> rowShowing(list, root.getString(R.string.show_more, 1)) != null);

        rowShowing(list, root.getString(R.string.show_more, 1)).findViewById(R.id.showMoreLayout).performClick();
        DocumentRecommendationsActivity all = next(DocumentRecommendationsActivity.class);
        RecyclerView documents = all.findViewById(R.id.content_sub_recyclerView);
        waitFor(() -> rowShowing(documents, "Bernoulli numbers") != null && rowShowing(documents, "Jacquard looms") != null);
    }

    /**
     * Builds an item content from a type and key-value pairs; content("employment-update",
     * "institution", "Navy", "position", "Rear Admiral") gives type, institution and position
     * properties. An odd number of fields throws ArrayIndexOutOfBoundsException on the missing
     * value, and every value is stored as a string, total_count included.
     */
    private static JsonObject content(String type, String... fields) {
        JsonObject content = new JsonObject();
        content.addProperty("type", type);
        for (int i = 0; i < fields.length; i += 2) {
            content.addProperty(fields[i], fields[i + 1]);
        }
        return content;
    }

    private static JsonArray documents(String title) {
        JsonObject document = new JsonObject();
        // The id comes from the title's hashCode, so calls with one title always give the same id.
        document.addProperty("id", "doc-" + title.hashCode());
        document.addProperty("title", title);
        JsonArray documents = new JsonArray();
        documents.add(document);
        return documents;
    }

    @Test
    public void theFeedShowsEachKindOfItemThatProfilesMake() throws Exception {
        feed.follow(ada, grace);
        // One group object is attached to both the group document item and the group post item.
        JsonObject group = new JsonObject();
        group.addProperty("id", "g1");
        group.addProperty("link", "http://groups.example/g1");
        group.addProperty("access_level", "private");
        group.addProperty("name", "Analysts");
        feed.addNewsItem(grace, content("education-update", "institution", "Yale", "degree", "PhD"));
        feed.addNewsItem(grace, content("employment-update", "institution", "Navy", "position", "Rear Admiral"));
        JsonObject groupDoc = content("group-doc-added", "total_count", "1");
        groupDoc.add("group", group);
        groupDoc.add("documents", documents("Group paper"));
        feed.addNewsItem(grace, groupDoc);
        JsonObject groupPost = content("group-status-posted");
        groupPost.add("group", group);
        JsonObject post = new JsonObject();
        post.addProperty("id", "p1");
        post.addProperty("text", "Meeting at noon");
        groupPost.add("post", post);
        feed.addNewsItem(grace, groupPost);
        // Three item types share one shape: a total count and one document whose title names the
        // type.
        for (String type : new String[] {"new-pub", "posted-pub", "posted-catalogue-pub"}) {
            JsonObject pub = content(type, "total_count", "1");
            pub.add("documents", documents("Paper of " + type));
            feed.addNewsItem(grace, pub);
        }
        RecyclerView list = showFeed();

        // Each expected text is searched for separately, so one missing kind of item makes its own
        // wait fail.
        for (String text : new String[] {"Grace Hopper studied PhD at Yale", "Grace Hopper is Rear Admiral at Navy",
                "Grace Hopper published 1 document", "Grace Hopper\nupdated education", "Group paper", "Meeting at noon", "Paper of new-pub", "Paper of posted-pub", "Paper of posted-catalogue-pub"}) {
            // Scrolls to each adapter position in turn because rowShowing only sees rows attached
            // in the 4000-pixel layout; starting again at position 0 keeps each search independent
            // of the one before.
            list.scrollToPosition(0);
            waitFor(() -> {
                for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                    list.scrollToPosition(i);
                    if (rowShowing(list, text) != null) {
                        return true;
                    }
                }
                return false;
            });
        }
    }

    @Test
    public void deletingOwnCommentAfterConfirmingRemovesItFromTheServer() throws Exception {
        feed.follow(ada, grace);
        FeedState.NewsItem item = feed.addUserPost(grace, "Compilers are translators", new JsonArray());
        // Ada's own comment on Grace's post, so the comment's menu offers deletion.
        feed.addComment(item.id, ada, "Mine to drop");
        RecyclerView list = showFeed();
        waitFor(() -> rowShowing(list, "Compilers are translators") != null);
        RecyclerView items = comments(list, "Compilers are translators", 1);

        // The options view of the first shown comment opens a popup; its click listener is then
        // called directly with the menu's delete item.
        commentsShown(items, "Compilers are translators").getChildAt(0).findViewById(R.id.optionsView).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete_comment));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits until the server has no comments on the item, then until the nested list's adapter
        // is empty.
        waitFor(() -> feed.commentsOf(item.id).isEmpty());
        // the item reloaded without it
        waitFor(() -> commentsShown(items, "Compilers are translators").getAdapter().getItemCount() == 0);
    }

    @Test
    public void anEditOfAnOwnCommentThatFailedIsSentAgainAsTheSameEditWithItsTag() throws Exception {
        feed.follow(ada, grace);
        FeedState.NewsItem item = feed.addUserPost(grace, "Compilers are translators", new JsonArray());
        // The stored comment holds Grace's tag markup and a misspelling, and Grace is also added
        // to its tagged users on the server.
        FeedState.Comment comment = feed.addComment(item.id, ada, "[[tag:" + grace + "]] like a dictonary?");
        comment.taggedUsers.add(grace);
        RecyclerView list = showFeed();
        waitFor(() -> rowShowing(list, "Compilers are translators") != null);
        RecyclerView items = comments(list, "Compilers are translators", 1);
        Activity screen = (Activity) items.getContext();

        commentsShown(items, "Compilers are translators").getChildAt(0).findViewById(R.id.optionsView).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_edit_comment));
        EditText text = screen.findViewById(R.id.commentEditText);
        // The edit box shows the tag as Grace's name, so the markup "[[tag:id]] like a dictonary?"
        // appears as "Grace Hopper like a dictonary?".
        assertEquals("Grace Hopper like a dictonary?", text.getText().toString());
        text.setText("Grace Hopper like a dictionary?");
        // the connection is lost for the first try, and back for the second
        int port = Uri.parse(System.getProperty(EvmetorSettings.API_BASE_PROPERTY)).getPort();
        // With the server stopped the first send fails; the wait for the button to be enabled
        // again marks the failed attempt as done, and the edited text must still be in the box.
        server.stop();
        screen.findViewById(R.id.userPostCommentButton).performClick();
        waitFor(() -> screen.findViewById(R.id.userPostCommentButton).isEnabled());
        assertEquals("Grace Hopper like a dictionary?", text.getText().toString());
        server.start(port);
        screen.findViewById(R.id.userPostCommentButton).performClick();

        // The server's text is back in markup form with Grace's id, so the name was turned back
        // into a tag; one comment remaining shows the retry edited the comment rather than adding
        // one.
        waitFor(() -> ("[[tag:" + grace + "]] like a dictionary?").equals(comment.text));
        assertEquals(1, feed.commentsOf(item.id).size());
        waitFor(() -> screen.findViewById(R.id.userPostCommentButton).isEnabled());
    }

    @Test
    public void aPostWithALibraryReferenceReachesTheServerWithTheDocument() throws Exception {
        JsonObject document = new JsonObject();
        // The document is put straight into the server's library with ada as owner, so the sync
        // brings it into the library list that the post editor offers.
        document.addProperty("id", "doc-engine");
        document.addProperty("title", "Analytical engine notes");
        document.addProperty("owner", ada);
        document.addProperty("created", "2020-01-01T00:00:00.000Z");
        document.addProperty("last_modified", "2020-01-01T00:00:00.000Z");
        server.library.documents.put("doc-engine", document);
        RecyclerView list = showFeed();
        waitFor(() -> rowShowing(list, root.getString(R.string.post_status)) != null);
        rowShowing(list, root.getString(R.string.post_status)).findViewById(R.id.userPostButton).performClick();
        UserPostActivity post = next(UserPostActivity.class);

        post.findViewById(R.id.userPostAddDocument).performClick();
        // Idling the main looper runs the tasks posted by the click, so the document picker is
        // shown before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView library = post.findViewById(R.id.recyclerView);
        waitFor(() -> rowShowing(library, "Analytical engine notes") != null);
        rowShowing(library, "Analytical engine notes").findViewById(R.id.itemRowRelativeLayout).performClick();
        // Selecting the row and then the add-references button attaches the document to the post
        // being written.
        post.findViewById(R.id.userPostAddReferencesButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) post.findViewById(R.id.userPostEditText)).setText("My notes");
        post.findViewById(R.id.userPostButton).performClick();
        StartTest.returnResult(post, root);

        waitFor(() -> !feed.feedOf(ada).isEmpty());
        JsonObject posted = feed.feedOf(ada).get(0).content.getAsJsonObject("post");
        assertEquals("My notes", posted.get("text").getAsString());
        // The server's post must carry the text and the attached document's title as its first
        // document.
        assertEquals("Analytical engine notes", posted.getAsJsonArray("documents").get(0).getAsJsonObject().get("title").getAsString());
        waitFor(() -> rowShowing(list, "My notes") != null);
    }

    @Test
    public void unfollowingANewConnectionReachesTheServer() throws Exception {
        feed.follow(ada, grace);
        RecyclerView list = showFeed();
        waitFor(() -> rowShowing(list, "Grace Hopper") != null);
        // The new-connection item for Grace holds its own nested list of profiles, and the follow
        // button is found there.
        RecyclerView profiles = rowShowing(list, "Grace Hopper").findViewById(R.id.content_sub_recyclerView);
        waitFor(() -> followButton(profiles, "Grace Hopper") != null);

        followButton(profiles, "Grace Hopper").performClick();

        // Ada's only follow was Grace, so the follow list emptying shows the unfollow reached the
        // server.
        waitFor(() -> feed.follows.isEmpty());
        waitFor(() -> followButton(profiles, "Grace Hopper") != null);
    }

    @Test
    public void onceTheServerNoLongerListsTheFeatureTheNextSyncLeavesTheLibraryAlone() throws Exception {
        showFeed();
        // The feature is cleared only after the first sync has shown the feed, so the next sync is
        // the one that sees it gone.
        server.library.applicationFeatures.clear();

        // the sync button in the toolbar
        root.toolbar.getMenu().findItem(R.id.action_sync).getActionView().performClick();

        // Waits until both feed fragments are removed and the sync service has stopped, so the
        // layout checks after it see the final state.
        waitFor(() -> root.getSupportFragmentManager().findFragmentById(R.id.fragment_news_feed) == null
                && root.getSupportFragmentManager().findFragmentById(R.id.fragment_suggest) == null
                && !root.getSyncService().isSyncing());
        assertEquals(View.GONE, root.findViewById(R.id.feedAndSuggestLayout).getVisibility());
        assertTrue(root.getSupportFragmentManager().findFragmentById(R.id.fragment_outer) instanceof LibraryNavigationFragment);
    }

    /** A group with a folder that holds one of its two documents, on the server. */
    private void addGroupWithFolder() {
        // JsonParser.parseString reads these strings leniently, accepting single quotes and
        // unquoted keys; the group names Grace as owner.
        for (String json : new String[] {
                "{id:'g1', name:'Analysts', access_level:'private', role:'member', tags:[], disciplines:[], owning_profile_id:'" + grace + "', created:'2020-01-01T00:00:00.000Z'}",
                "{id:'d1', group_id:'g1', title:'Loom patterns', created:'2020-01-01T00:00:00.000Z', last_modified:'2020-01-01T00:00:00.000Z'}",
                "{id:'d2', group_id:'g1', title:'Engine tables', created:'2020-01-01T00:00:00.000Z', last_modified:'2020-01-01T00:00:00.000Z'}",
                "{id:'f1', group_id:'g1', name:'Looms', added:'2020-01-01T00:00:00.000Z'}"}) {
            JsonObject item = JsonParser.parseString(json).getAsJsonObject();
            String id = item.get("id").getAsString();
            (id.startsWith("g") ? server.library.groups : id.startsWith("d") ? server.library.documents : server.library.folders).put(id, item);
        }
        // Ada is listed as a member, so the group is in the data synced to her library.
        server.library.groupMembers.put("g1", new ArrayList<>(List.of(grace, ada)));
        // Folder f1 holds only d1, so d2 stays outside every folder: the group view shows "Engine
        // tables" and the folder view does not.
        server.library.folderDocuments.put("f1", new ArrayList<>(List.of("d1")));
    }

    /** The library's list in the root started by the intent, once it shows the document. */
    private RecyclerView launched(Intent intent, String shown) throws InterruptedException {
        // Builds a second root activity from the intent and takes it to the resumed state; the
        // root made in showFeed stays as it is.
        EvmetorRootActivity launched = Robolectric.buildActivity(EvmetorRootActivity.class, intent).setup().get();
        StartTest.waitForFeedAndSuggestions(launched);
        // Reads the list in the outer container of the newly launched root, not in root.
        RecyclerView documents = launched.getSupportFragmentManager().findFragmentById(R.id.fragment_outer).getView().findViewById(R.id.recyclerView);
        waitFor(() -> rowShowing(documents, shown) != null);
        return documents;
    }

    @Test
    public void theGroupLaunchActionOpensTheGroup() throws Exception {
        addGroupWithFolder();
        showFeed();

        // the group's documents outside its folders
        launched(new Intent("com.evmetor.GROUP", Uri.withAppendedPath(EvmetorContentProvider.GROUPS_CONTENT_URI, "g1")), "Engine tables");
    }

    @Test
    public void theFolderLaunchActionOfAShortcutOpensTheFolder() throws Exception {
        addGroupWithFolder();
        showFeed();
        // the folder shortcut as the document list makes it: the group's and the folder's ids
        Intent shortcut = new Intent("com.evmetor.FOLDER", EvmetorContentProvider.FOLDERS_CONTENT_URI.buildUpon()
                .appendPath("g1").appendPath("f1").build()).putExtra("com.evmetor.PROFILE.ID", ada);
        // ShortcutsActivity gets the folder intent; the activity it starts is taken from its
        // shadow and passed to launched.
        ShortcutsActivity shortcuts = Robolectric.buildActivity(ShortcutsActivity.class, shortcut).setup().get();

        RecyclerView documents = launched(shadowOf(shortcuts).getNextStartedActivity(), "Loom patterns");
        // "Engine tables" lies outside the folder, so the folder view must not show it.
        assertNull(rowShowing(documents, "Engine tables"));
    }
}
