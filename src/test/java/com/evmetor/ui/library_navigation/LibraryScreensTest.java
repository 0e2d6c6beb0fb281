/*
 * Exercises the library screens against the local content provider and, in some tests, against a
 * local API server. Helpers insert folder and document rows through the ContentResolver and host
 * one fragment in a bare AppCompatActivity with a toolbar. They read back what is on screen by
 * collecting the text of every visible TextView under a view. The server-backed tests start the
 * server and seed its library maps before signing in, so the first sync pulls that data. They then
 * drive the root activity through taps, the sort dialog and long-press menus. Tests that never
 * start a server leave the field null, and the @After hook passes it to stopWhenIdle either way.
 */
package com.evmetor.ui.library_navigation;

import static com.evmetor.ui.root.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.DocumentX;
import com.evmetor.ui.library_navigation.browserMode.FolderBrowserMode;
import com.evmetor.ui.library_navigation.browserMode.OverviewBrowserMode;
import com.evmetor.ui.library_navigation.document_list.DocumentsListFragment;
import com.evmetor.ui.library_navigation.folder_operations.NewFolderNameDialogFragment;
import com.evmetor.ui.library_navigation.overview.OverviewFragment;
import com.evmetor.ui.library_navigation.search.SearchFragment;
import com.evmetor.ui.root.EvmetorRootActivity;
import com.evmetor.ui.root.StartTest;
import com.evmetor.widget.ContextMenuRecyclerView;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;

/** The library screens on the local database, each in a plain AppCompatActivity. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    ApiServer server;

    @After
    public void closeDatabase() throws InterruptedException {
        StartTest.stopWhenIdle(server);
    }

    /**
     * The folder goes into group 0, and the returned Uri ends in the row id that insertDocument
     * parses when it links a document.
     */
    Uri insertFolder(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("group_local_id", 0L);
        return resolver.insert(EvmetorContentProvider.FOLDERS_CONTENT_URI, values);
    }

    /**
     * Adds a group-0 document with metadata CONFIRMED. When a folder Uri is given, it also adds a
     * folder-to-document row pairing the two ids parsed from the Uris. A null folder leaves the
     * document in no folder.
     */
    Uri insertDocument(String title, Uri folder) {
        ContentValues values = new ContentValues();
        values.put("fk_group_id", 0L);
        values.put("title", title);
        values.put("created", System.currentTimeMillis());
        values.put("metadata_state", DocumentX.MetadataState.CONFIRMED.toValue());
        Uri document = resolver.insert(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, values);
        if (folder != null) {
            ContentValues link = new ContentValues();
            link.put("fk_folder_local_id", ContentUris.parseId(folder));
            link.put("fk_document_local_id", ContentUris.parseId(document));
            resolver.insert(EvmetorContentProvider.FOLDER_TO_DOCUMENT_CONTENT_URI, link);
        }
        return document;
    }

    /**
     * The layout is a vertical stack of a toolbar above a container with a generated id. Making
     * the toolbar the support action bar gives the fragment's options menu a place to go.
     * commitNow makes sure the fragment's view exists when this returns.
     */
    AppCompatActivity show(Fragment fragment) {
        // a plain host with an action bar, as the root screen gives the library fragments
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        android.widget.LinearLayout content = new android.widget.LinearLayout(activity);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(activity);
        content.addView(toolbar);
        android.widget.FrameLayout container = new android.widget.FrameLayout(activity);
        container.setId(android.view.View.generateViewId());
        content.addView(container);
        activity.setContentView(content);
        activity.setSupportActionBar(toolbar);
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        return activity;
    }

    /**
     * Walks the view tree depth-first and parent-first. Each TextView is checked only for its own
     * visibility, so a visible TextView inside a hidden parent is still collected. Buttons and
     * EditTexts are TextViews, so their text is collected too.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    List<String> folderNames() {
        List<String> names = new ArrayList<>();
        // Reads the name column of every folder row in the order the provider returns them. The
        // try block closes the cursor.
        try (Cursor cursor = resolver.query(EvmetorContentProvider.FOLDERS_CONTENT_URI, new String[]{"name"}, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    @Test
    public void theOverviewListsTheLibraryEntriesAndItsFolders() throws Exception {
        insertFolder("Papers");
        Fragment overview = OverviewFragment.createInstance();
        show(overview);

        // The list loads asynchronously, so the test waits for the folder row first. The fixed
        // entries are then checked on one snapshot.
        waitFor(() -> texts(overview.getView()).contains("Papers"));
        List<String> texts = texts(overview.getView());
        assertTrue(texts.toString(), texts.containsAll(List.of("All documents", "Recently added",
                "Recently read", "Favorites", "My publications", "Trash", "Folders")));
    }

    @Test
    public void anOpenedFolderListsItsDocuments() throws Exception {
        Uri folder = insertFolder("Papers");
        insertDocument("Algae blooms in lakes", folder);
        insertDocument("Coral reefs", null);
        // The mode gets the inserted folder's id and group 0, which match the inserted rows.
        // "Coral reefs" was never linked to the folder, so it must not show.
        Fragment list = DocumentsListFragment.createInstance(new FolderBrowserMode(ContentUris.parseId(folder), 0L));
        show(list);

        waitFor(() -> texts(list.getView()).contains("Algae blooms in lakes"));
        assertFalse(texts(list.getView()).contains("Coral reefs"));
    }

    @Test
    public void theSearchFindsADocumentByAWordOfItsTitle() throws Exception {
        insertDocument("Algae blooms in lakes", null);
        insertDocument("Coral reefs", null);
        SearchFragment search = SearchFragment.createInstance(new OverviewBrowserMode().getLibraryContext());
        show(search);
        // Moves the main looper's clock ahead one second, so work posted with delays up to that
        // long runs before the query is typed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // false only changes the query text without submitting it. The lower-case word still has
        // to match the capitalised title.
        search.searchView.setQuery("algae", false);

        waitFor(() -> texts(search.getView()).contains("Algae blooms in lakes"));
        assertFalse(texts(search.getView()).contains("Coral reefs"));
    }

    /** The folder dialog of the overview with the name typed in and OK pressed. */
    void typeInFolderDialog(Fragment overview, String name) {
        // The dialog is looked up by tag in the overview's parent fragment manager, so the caller
        // must already have let the looper show it.
        DialogFragment dialog = (DialogFragment) overview.getParentFragmentManager()
                .findFragmentByTag(NewFolderNameDialogFragment.FRAGMENT_TAG);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.folderNameEditText)).setText(name);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void foldersAreCreatedRenamedAndDeletedFromTheOverviewDialogs() throws Exception {
        OverviewFragment overview = OverviewFragment.createInstance();
        show(overview);

        // The item is handed straight to the fragment's handler rather than through the toolbar
        // menu.
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_folder));
        shadowOf(Looper.getMainLooper()).idle();
        typeInFolderDialog(overview, "Papers");
        waitFor(() -> texts(overview.getView()).contains("Papers"));
        assertEquals(List.of("Papers"), folderNames());

        // The rename goes through the same name dialog as creation, reached from the folder row's
        // context menu.
        overview.onContextItemSelected(folderMenuItem(overview, R.id.action_edit_folder, "Papers"));
        shadowOf(Looper.getMainLooper()).idle();
        typeInFolderDialog(overview, "Articles");
        waitFor(() -> texts(overview.getView()).contains("Articles"));
        assertEquals(List.of("Articles"), folderNames());

        overview.onContextItemSelected(folderMenuItem(overview, R.id.action_delete_folder, "Articles"));
        // Delete asks for confirmation in a plain alert, which Robolectric records as the latest
        // alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !texts(overview.getView()).contains("Articles"));
        assertEquals(List.of(), folderNames());
    }

    /** A context-menu item on the overview row showing the folder name, as a long press gives it. */
    static MenuItem folderMenuItem(Fragment overview, int itemId, String folderName) {
        // Only rows currently attached to the RecyclerView are searched, so the folder's row must
        // be on screen. If several rows match, the last one wins. If none match, the position
        // stays NO_POSITION (-1).
        RecyclerView recyclerView = overview.getView().findViewById(R.id.recyclerView);
        int position = RecyclerView.NO_POSITION;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            if (texts(recyclerView.getChildAt(i)).contains(folderName)) {
                position = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i));
            }
        }
        // The found position is passed as both constructor arguments.
        final ContextMenuRecyclerView.RecyclerContextMenuInfo info =
                new ContextMenuRecyclerView.RecyclerContextMenuInfo(position, position);
        // The fragment's context-item handler reads the menu info, so this item returns the
        // prepared info the way a long press would supply it.
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** A document of the year in Ada's library on the server stand-in. */
    public static JsonObject addServerDocument(ApiServer server, String title, int year) {
        JsonObject document = new JsonObject();
        document.addProperty("id", "doc-" + title);
        document.addProperty("title", title);
        document.addProperty("year", year);
        document.addProperty("owner", server.state.accountByEmail("ada@example.org").profileId);
        document.addProperty("created", "2020-01-01T00:00:00.000Z");
        document.addProperty("last_modified", "2020-01-01T00:00:00.000Z");
        server.library.documents.put("doc-" + title, document);
        return document;
    }

    /** The root screen from the launcher, signed in to the server and done with the first sync. */
    public static EvmetorRootActivity signedIn() throws InterruptedException {
        // Waiting for background work after sign-in lets the first sync finish, so seeded server
        // data is already local.
        EvmetorRootActivity root = StartTest.signIn("ada@example.org", "secret-1");
        StartTest.waitForBackgroundWork();
        return root;
    }

    /** The library screen the root shows now. */
    static Fragment libraryScreen(EvmetorRootActivity root) {
        // The root puts its navigation fragment in fragment_outer, and the library screen is that
        // fragment's child in the left container.
        Fragment navigation = root.getSupportFragmentManager().findFragmentById(R.id.fragment_outer);
        return navigation.getChildFragmentManager().findFragmentById(R.id.fragment_container_left);
    }

    /** The row of the screen's list that shows the text, or null. */
    static View row(View screen, String text) {
        // Only attached rows are searched, and the first match is returned.
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the row showing the text on the root's library screen, once it shows. */
    public static void tap(EvmetorRootActivity root, String text) throws InterruptedException {
        // The screen can be replaced while the app is loading, so both the screen's view and the
        // row are looked up again on each poll. Idling after the click runs the navigation it
        // starts.
        StartTest.waitFor(() -> libraryScreen(root).getView() != null && row(libraryScreen(root).getView(), text) != null);
        row(libraryScreen(root).getView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the documents the list shows, top to bottom. */
    static List<String> documentTitles(Fragment list) {
        // Rows without a docTitle view are skipped, and only attached rows count.
        List<String> titles = new ArrayList<>();
        RecyclerView recyclerView = list.getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            TextView title = recyclerView.getChildAt(i).findViewById(R.id.docTitle);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** Sort in the toolbar, then the order's row in the sort dialog. */
    static void sortBy(EvmetorRootActivity root, int order) {
        // The sort action is run on the toolbar menu, then the looper is idled so the dialog
        // shows. The row whose text equals the given string resource is clicked, with i passed as
        // both its position and its id.
        Toolbar toolbar = root.findViewById(R.id.toolBar);
        toolbar.getMenu().performIdentifierAction(R.id.action_sort, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView orders = ShadowDialog.getLatestDialog().findViewById(R.id.sortOrderListView);
        for (int i = 0; i < orders.getChildCount(); i++) {
            if (texts(orders.getChildAt(i)).contains(root.getString(order))) {
                orders.performItemClick(orders.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSortDialogChangesTheOrderOfAList() throws Exception {
        // The server has to be seeded before sign-in, because the first sync is what brings these
        // documents into the local database.
        server = StartTest.startServerAndHost();
        addServerDocument(server, "Coral reefs", 2010);
        addServerDocument(server, "Algae blooms in lakes", 2001);
        addServerDocument(server, "Basalt columns", 1990);
        EvmetorRootActivity root = signedIn();
        tap(root, "All documents");
        StartTest.waitFor(() -> libraryScreen(root) instanceof DocumentsListFragment
                && documentTitles(libraryScreen(root)).size() == 3);
        // The same fragment is polled after each sort, so sorting has to reorder this list in
        // place rather than replace the screen.
        Fragment list = libraryScreen(root);

        // By title in ascending order: Algae, Basalt, Coral.
        sortBy(root, R.string.title);
        StartTest.waitFor(() -> documentTitles(list).equals(List.of("Algae blooms in lakes", "Basalt columns", "Coral reefs")));
        // The years 2010, 2001 and 1990 come out in that order, which is newest first.
        sortBy(root, R.string.year);
        StartTest.waitFor(() -> documentTitles(list).equals(List.of("Coral reefs", "Algae blooms in lakes", "Basalt columns")));
    }

    @Test
    @Config(qualifiers = "h1000dp") // tall enough for the overview's folders
    public void addToMovesADocumentIntoAFolderLocallyAndOnTheServer() throws Exception {
        server = StartTest.startServerAndHost();
        addServerDocument(server, "Algae blooms in lakes", 2001);
        JsonObject folder = new JsonObject();
        folder.addProperty("id", "folder-papers");
        folder.addProperty("name", "Papers");
        folder.addProperty("owner", server.state.accountByEmail("ada@example.org").profileId);
        folder.addProperty("added", "2020-01-01T00:00:00.000Z");
        server.library.folders.put("folder-papers", folder);
        // An empty member list is put in for the folder, because the later wait calls contains on
        // this entry and a missing entry would give null.
        server.library.folderDocuments.put("folder-papers", new ArrayList<>());
        EvmetorRootActivity root = signedIn();
        tap(root, "All documents");
        StartTest.waitFor(() -> libraryScreen(root) instanceof DocumentsListFragment
                && documentTitles(libraryScreen(root)).size() == 1);

        longPressMenu(row(libraryScreen(root).getView(), "Algae blooms in lakes"), R.string.action_add_to);
        // The picker's decor view is searched with row(), so the picker must hold a view with id
        // recyclerView.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        StartTest.waitFor(() -> row(picker, "Papers") != null);
        row(picker, "Papers").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.positiveButton).performClick();

        // First waits until the server-side folder list holds the document's id, then goes back to
        // the overview and opens the folder to see the same link locally.
        StartTest.waitFor(() -> server.library.folderDocuments.get("folder-papers").contains("doc-Algae blooms in lakes"));
        root.onBackPressed();
        tap(root, "Papers");
        StartTest.waitFor(() -> libraryScreen(root) instanceof DocumentsListFragment
                && documentTitles(libraryScreen(root)).equals(List.of("Algae blooms in lakes")));
        // an opened folder gets its launcher shortcut a second later
        StartTest.waitFor(() -> !root.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
    }

    /** Long-presses the row and picks the item with that title from the context menu it opens. */
    static void longPressMenu(View row, int title) {
        // The long press opens an alert whose list holds the menu entries. The entry whose text
        // equals the given string resource is clicked, with i as both its position and its id. The
        // looper is then idled so the chosen action runs.
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (texts(items.getChildAt(i)).contains(row.getResources().getString(title))) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
