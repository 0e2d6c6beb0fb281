package com.evmetor.ui.news_feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.backend.SyncService;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.database.EvmetorSQLOpenHelper;
import com.evmetor.sdk.Evmetor;
import com.evmetor.sdk.EvmetorSettings;
import com.evmetor.sdk.request.endpoint.OAuthTokenEndpoint;
import com.evmetor.sync.MeProfileSyncRequest;
import com.evmetor.ui.news_feed.attachable_details.AttachableDetailsActivity;
import com.evmetor.ui.news_feed.comments.CommentActivity;
import com.evmetor.ui.news_feed.connections.ConnectionsActivity;
import com.evmetor.ui.news_feed.document_recommendations.DocumentRecommendationsActivity;
import com.evmetor.ui.news_feed.post.UserPostActivity;
import com.evmetor.ui.news_feed.sharers_likers.SharersLikersActivity;
import com.evmetor.ui.root.EvmetorRootActivity;
import com.evmetor.ui.suggest.suggest_details.SuggestDetailsActivity;
import com.evmetor.ui.suggest.suggest_list.SuggestFragment;
import com.google.gson.JsonArray;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import apiserver.FeedState;

/** The news feed and the suggestions, in the root screen, against the server's feed. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private ApiServer server;
    private FeedState feed;
    private String ada;
    private String grace;

    @Before
    public void signIn() throws Throwable {
        server = new ApiServer("test-client", "test-secret");
        System.setProperty(EvmetorSettings.API_BASE_PROPERTY, server.start(0));
        System.setProperty(EvmetorSettings.CLIENT_ID_PROPERTY, "test-client");
        System.setProperty(EvmetorSettings.CLIENT_SECRET_PROPERTY, "test-secret");
        ada = server.addAccount("ada@example.org", "secret-1", "Ada", "Lovelace");
        grace = server.addAccount("grace@example.org", "secret-2", "Grace", "Hopper");
        feed = FeedState.of(server.state);
        Application app = RuntimeEnvironment.getApplication();
        Evmetor evmetor = Evmetor.getInstance();
        new OAuthTokenEndpoint.AccessTokenWithPasswordRequest(evmetor.getAuthTokenManager(), evmetor.getClientCredentials(),
                "ada@example.org", "secret-1").run();
        new MeProfileSyncRequest(EvmetorApplication.getRequestsFactoryEx(), null, new DatabaseUpdater(app)).sync();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                service.onBind(new Intent(app, SyncService.class)));
    }

    @After
    public void stopServer() {
        server.stop();
        EvmetorSQLOpenHelper.instance.close();
        EvmetorSQLOpenHelper.instance = null;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private EvmetorRootActivity root;

    /** The root screen with the fragment in its outer pane, where the library shows otherwise. */
    private RecyclerView show(Fragment fragment) throws InterruptedException {
        root = Robolectric.buildActivity(EvmetorRootActivity.class).setup().get();
        waitFor(() -> root.getSyncService() != null && !root.getSyncService().isSyncing());
        root.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_outer, fragment).commitNow();
        return fragment.getView().findViewById(R.id.recyclerView);
    }

    /** Every text the list's rows show now. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static View rowShowing(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void theFeedListsTheServersNewsItemsAndALikeReachesTheServer() throws Exception {
        feed.follow(ada, grace);
        FeedState.NewsItem post = feed.addUserPost(grace, "Compilers are translators", new JsonArray());

        RecyclerView list = show(NewsFeedFragment.createInstance());
        waitFor(() -> rowShowing(list, "Compilers are translators") != null);

        View row = rowShowing(list, "Compilers are translators");
        row.findViewById(R.id.newsFeedItemLikeTextView).performClick();
        waitFor(() -> post.likers.contains(ada));
        // the item as the server has it now, shown liked
        String liked = list.getResources().getString(R.string.news_feed_liked);
        waitFor(() -> liked.equals(((TextView) rowShowing(list, "Compilers are translators")
                .findViewById(R.id.newsFeedItemLikeTextView)).getText().toString()));
    }

    /** The screen the root asked for, started as the system would. */
    private <T extends Activity> T next(Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(root).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    @Test
    public void aPostWrittenFromTheFeedReachesTheServerAndShowsInTheFeed() throws Exception {
        RecyclerView list = show(NewsFeedFragment.createInstance());
        waitFor(() -> rowShowing(list, root.getString(R.string.post_status)) != null);

        rowShowing(list, root.getString(R.string.post_status)).findViewById(R.id.userPostButton).performClick();
        UserPostActivity post = next(UserPostActivity.class);
        ((EditText) post.findViewById(R.id.userPostEditText)).setText("Notes on the engine");
        post.findViewById(R.id.userPostButton).performClick();
        assertTrue(post.isFinishing());
        shadowOf(root).receiveResult(post.getIntent(), shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());

        waitFor(() -> !feed.feedOf(ada).isEmpty());
        assertEquals("Notes on the engine", feed.feedOf(ada).get(0).content.getAsJsonObject("post").get("text").getAsString());
        waitFor(() -> rowShowing(list, "Notes on the engine") != null);
    }

    @Test
    public void aCommentWrittenOnAnItemReachesTheServer() throws Exception {
        feed.follow(ada, grace);
        FeedState.NewsItem item = feed.addUserPost(grace, "Compilers are translators", new JsonArray());
        RecyclerView list = show(NewsFeedFragment.createInstance());
        waitFor(() -> rowShowing(list, "Compilers are translators") != null);

        rowShowing(list, "Compilers are translators").findViewById(R.id.newsFeedItemCommentTextView).performClick();
        CommentActivity comments = next(CommentActivity.class);
        ((EditText) comments.findViewById(R.id.commentEditText)).setText("Like a dictionary?");
        comments.findViewById(R.id.userPostCommentButton).performClick();

        waitFor(() -> feed.commentsOf(item.id).size() == 1);
        assertEquals(ada, feed.commentsOf(item.id).get(0).profileId);
        assertEquals("Like a dictionary?", feed.commentsOf(item.id).get(0).text);
    }

    @Test
    public void theSuggestionsListShowsTheServersRecommendations() throws Exception {
        JsonObject document = new JsonObject();
        document.addProperty("title", "On computable numbers");
        document.addProperty("type", "journal");
        document.addProperty("source", "Proceedings of the London Mathematical Society");
        document.addProperty("year", 1937);
        feed.addCatalogueDocument(document);

        RecyclerView list = show(SuggestFragment.createInstance());
        waitFor(() -> rowShowing(list, "On computable numbers") != null);
        // each listed suggestion is reported back on its trace
        waitFor(() -> feed.feedback.size() >= 1);
        assertEquals(feed.traces.keySet().iterator().next(), feed.feedback.get(0).trace);
    }

    @Test
    public void aSuggestionSavedFromItsDetailsIsAddedToTheLibrary() throws Exception {
        JsonObject document = new JsonObject();
        document.addProperty("title", "A mathematical theory of communication");
        document.addProperty("type", "journal");
        feed.addCatalogueDocument(document);
        RecyclerView list = show(SuggestFragment.createInstance());
        waitFor(() -> rowShowing(list, "A mathematical theory of communication") != null);

        rowShowing(list, "A mathematical theory of communication").findViewById(R.id.itemDetailsPercentRelativeLayout).performClick();
        SuggestDetailsActivity details = next(SuggestDetailsActivity.class);
        TextView save = details.findViewById(R.id.saveToLibraryTextView);
        save.performClick();

        // the button turns into "open" once the document is in the library
        waitFor(() -> details.getString(R.string.open_document).equals(save.getText().toString()));
        try (Cursor documents = details.getContentResolver().query(EvmetorContentProvider.DOCUMENTS_CONTENT_URI,
                null, "title = ?", new String[] {"A mathematical theory of communication"}, null)) {
            assertEquals(1, documents.getCount());
        }
        waitFor(() -> feed.feedback.stream().anyMatch(f -> f.userAction.equals("saved")));
    }

    @Test
    public void followingSomeoneWhoLikedAnItemReachesTheServer() throws Exception {
        String alan = server.addAccount("alan@example.org", "secret-3", "Alan", "Turing");
        feed.follow(ada, grace);
        FeedState.NewsItem item = feed.addUserPost(grace, "Compilers are translators", new JsonArray());
        item.likers.add(alan);
        RecyclerView list = show(NewsFeedFragment.createInstance());
        waitFor(() -> rowShowing(list, "Compilers are translators") != null);

        rowShowing(list, "Compilers are translators").findViewById(R.id.newsFeedItemLikesCountView).performClick();
        SharersLikersActivity likers = next(SharersLikersActivity.class);
        RecyclerView profiles = likers.findViewById(R.id.content_sub_recyclerView);
        waitFor(() -> rowShowing(profiles, "Alan Turing") != null
                && rowShowing(profiles, "Alan Turing").findViewById(R.id.profileFollowImageView).isShown());
        rowShowing(profiles, "Alan Turing").findViewById(R.id.profileFollowImageView).performClick();

        waitFor(() -> feed.follows.stream().anyMatch(f -> f.followerId.equals(ada) && f.followedId.equals(alan)));
    }

    @Test
    public void reSharingAnItemReachesTheServer() throws Exception {
        feed.follow(ada, grace);
        FeedState.NewsItem item = feed.addUserPost(grace, "Compilers are translators", new JsonArray());
        RecyclerView list = show(NewsFeedFragment.createInstance());
        waitFor(() -> rowShowing(list, "Compilers are translators") != null);

        rowShowing(list, "Compilers are translators").findViewById(R.id.newsFeedItemShareTextView).performClick();

        waitFor(() -> item.sharers.contains(ada));
    }

    @Test
    public void deletingOwnPostAfterConfirmingRemovesItFromTheServerAndTheFeed() throws Exception {
        feed.addUserPost(ada, "A draft to drop", new JsonArray());
        RecyclerView list = show(NewsFeedFragment.createInstance());
        waitFor(() -> rowShowing(list, "A draft to drop") != null);

        rowShowing(list, "A draft to drop").findViewById(R.id.actionView).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> feed.feedOf(ada).isEmpty());
        waitFor(() -> rowShowing(list, "A draft to drop") == null);
    }

    @Test
    public void showMoreOpensTheItemsDetailsWithAllItsDocuments() throws Exception {
        feed.follow(ada, grace);
        JsonArray documents = new JsonArray();
        for (String title : new String[] {"First report", "Second report", "Third report"}) {
            JsonObject document = new JsonObject();
            document.addProperty("id", server.state.newId());
            document.addProperty("title", title);
            document.addProperty("type", "report");
            documents.add(document);
        }
        feed.addUserPost(grace, "Three reports", documents);
        RecyclerView list = show(NewsFeedFragment.createInstance());
        waitFor(() -> rowShowing(list, "Three reports") != null);
        assertEquals(null, rowShowing(list, "Third report"));

        rowShowing(list, "Three reports").findViewById(R.id.showMoreLayout).performClick();
        AttachableDetailsActivity details = next(AttachableDetailsActivity.class);
        RecyclerView attachables = details.findViewById(R.id.content_sub_recyclerView);
        waitFor(() -> rowShowing(attachables, "First report") != null && rowShowing(attachables, "Third report") != null);
    }

    @Test
    public void pullingUpAtTheEndLoadsTheServersNextPage() throws Exception {
        feed.follow(ada, grace);
        for (int i = 1; i <= 24; i++) {
            feed.addUserPost(grace, "Post " + i, new JsonArray());
        }
        RecyclerView list = show(NewsFeedFragment.createInstance());
        // the server's first page: 20 of the 25 items (24 posts and the new connection)
        waitFor(() -> rowShowing(list, "Post 24") != null);
        int firstPage = list.getAdapter().getItemCount();

        // the pull-up gesture at the end of the list, as the pull-to-refresh layout reports it
        java.lang.reflect.Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(list.getParent()))
                .onRefresh(SwipyRefreshLayoutDirection.BOTTOM);

        waitFor(() -> list.getAdapter().getItemCount() == firstPage + 5);
    }

    @Test
    public void showMoreOnNewConnectionsListsThemAll() throws Exception {
        feed.follow(ada, grace);
        for (String name : new String[] {"Alan", "Barbara", "Edsger"}) {
            feed.follow(ada, server.addAccount(name + "@example.org", "secret-9", name, "Pioneer"));
        }
        RecyclerView list = show(NewsFeedFragment.createInstance());
        waitFor(() -> rowShowing(list, root.getString(R.string.show_more, 1)) != null);

        rowShowing(list, root.getString(R.string.show_more, 1)).findViewById(R.id.showMoreLayout).performClick();
        ConnectionsActivity connections = next(ConnectionsActivity.class);
        RecyclerView profiles = connections.findViewById(R.id.content_sub_recyclerView);
        waitFor(() -> rowShowing(profiles, "Grace Hopper") != null && rowShowing(profiles, "Edsger Pioneer") != null);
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
        RecyclerView list = show(NewsFeedFragment.createInstance());
        String saveText = root.getString(R.string.feed_save_to_library);
        waitFor(() -> rowShowing(list, "Shared paper") != null && rowShowing(list, "Shared paper").findViewById(R.id.saveToLibraryTextView).isShown()
                && saveText.equals(((TextView) rowShowing(list, "Shared paper").findViewById(R.id.saveToLibraryTextView)).getText().toString()));

        rowShowing(list, "Shared paper").findViewById(R.id.saveToLibraryTextView).performClick();

        waitFor(() -> {
            try (Cursor saved = root.getContentResolver().query(EvmetorContentProvider.DOCUMENTS_CONTENT_URI,
                    null, "title = ?", new String[] {"Shared paper"}, null)) {
                return saved.getCount() == 1;
            }
        });
    }

    @Test
    public void showMoreOnRecommendedDocumentsListsThemAll() throws Exception {
        JsonObject content = new JsonObject();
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
        feed.addNewsItem(ada, content);
        RecyclerView list = show(NewsFeedFragment.createInstance());
        waitFor(() -> rowShowing(list, root.getString(R.string.show_more, 1)) != null);

        rowShowing(list, root.getString(R.string.show_more, 1)).findViewById(R.id.showMoreLayout).performClick();
        DocumentRecommendationsActivity all = next(DocumentRecommendationsActivity.class);
        RecyclerView documents = all.findViewById(R.id.content_sub_recyclerView);
        waitFor(() -> rowShowing(documents, "Bernoulli numbers") != null && rowShowing(documents, "Jacquard looms") != null);
    }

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
        document.addProperty("id", "doc-" + title.hashCode());
        document.addProperty("title", title);
        JsonArray documents = new JsonArray();
        documents.add(document);
        return documents;
    }

    @Test
    public void theFeedShowsEachKindOfItemThatProfilesMake() throws Exception {
        feed.follow(ada, grace);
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
        for (String type : new String[] {"new-pub", "posted-pub", "posted-catalogue-pub"}) {
            JsonObject pub = content(type, "total_count", "1");
            pub.add("documents", documents("Paper of " + type));
            feed.addNewsItem(grace, pub);
        }
        RecyclerView list = show(NewsFeedFragment.createInstance());

        for (String text : new String[] {"Grace Hopper studied PhD at Yale", "Grace Hopper is Rear Admiral at Navy",
                "Group paper", "Meeting at noon", "Paper of new-pub", "Paper of posted-pub", "Paper of posted-catalogue-pub"}) {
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
        feed.addComment(item.id, ada, "Mine to drop");
        RecyclerView list = show(NewsFeedFragment.createInstance());
        waitFor(() -> rowShowing(list, "Compilers are translators") != null);
        rowShowing(list, "Compilers are translators").findViewById(R.id.newsFeedItemCommentTextView).performClick();
        CommentActivity screen = next(CommentActivity.class);
        RecyclerView items = screen.findViewById(R.id.commentsNewsItemRecyclerView);
        waitFor(() -> rowShowing(items, "Compilers are translators") != null
                && ((RecyclerView) rowShowing(items, "Compilers are translators").findViewById(R.id.commentsRecyclerView)).getChildCount() == 1);

        RecyclerView comments = rowShowing(items, "Compilers are translators").findViewById(R.id.commentsRecyclerView);
        comments.getChildAt(0).findViewById(R.id.optionsView).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete_comment));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> feed.commentsOf(item.id).isEmpty());
    }

    @Test
    public void aPostWithALibraryReferenceReachesTheServerWithTheDocument() throws Exception {
        JsonObject document = new JsonObject();
        document.addProperty("id", "doc-engine");
        document.addProperty("title", "Analytical engine notes");
        document.addProperty("owner", ada);
        document.addProperty("created", "2020-01-01T00:00:00.000Z");
        document.addProperty("last_modified", "2020-01-01T00:00:00.000Z");
        server.library.documents.put("doc-engine", document);
        RecyclerView list = show(NewsFeedFragment.createInstance());
        waitFor(() -> rowShowing(list, root.getString(R.string.post_status)) != null);
        rowShowing(list, root.getString(R.string.post_status)).findViewById(R.id.userPostButton).performClick();
        UserPostActivity post = next(UserPostActivity.class);

        post.findViewById(R.id.userPostAddDocument).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView library = post.findViewById(R.id.recyclerView);
        waitFor(() -> rowShowing(library, "Analytical engine notes") != null);
        rowShowing(library, "Analytical engine notes").findViewById(R.id.itemRowRelativeLayout).performClick();
        post.findViewById(R.id.userPostAddReferencesButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) post.findViewById(R.id.userPostEditText)).setText("My notes");
        post.findViewById(R.id.userPostButton).performClick();
        shadowOf(root).receiveResult(post.getIntent(), shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());

        waitFor(() -> !feed.feedOf(ada).isEmpty());
        JsonObject posted = feed.feedOf(ada).get(0).content.getAsJsonObject("post");
        assertEquals("My notes", posted.get("text").getAsString());
        assertEquals("Analytical engine notes", posted.getAsJsonArray("documents").get(0).getAsJsonObject().get("title").getAsString());
    }

    @Test
    public void unfollowingANewConnectionReachesTheServer() throws Exception {
        feed.follow(ada, grace);
        RecyclerView list = show(NewsFeedFragment.createInstance());
        waitFor(() -> rowShowing(list, "Grace Hopper") != null);
        RecyclerView profiles = rowShowing(list, "Grace Hopper").findViewById(R.id.content_sub_recyclerView);
        waitFor(() -> rowShowing(profiles, "Grace Hopper") != null
                && rowShowing(profiles, "Grace Hopper").findViewById(R.id.profileFollowImageView).isShown());

        rowShowing(profiles, "Grace Hopper").findViewById(R.id.profileFollowImageView).performClick();

        waitFor(() -> feed.follows.isEmpty());
    }
}
