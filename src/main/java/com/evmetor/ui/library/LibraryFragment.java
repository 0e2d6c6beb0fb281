/*
 * Shows the library's navigation list, built by joining three adapters into one MergeAdapter:
 * fixed library options, then folders, then groups. Two loaders fill the folder and group adapters
 * with cursors. Taps are routed by which sub-adapter owns the tapped position, logged to analytics
 * and handed to the host activity, which must implement LibraryItemSelectedListener. The options
 * menu opens the new-folder dialog, search or manual document creation, and long-pressing a folder
 * offers deletion behind a confirmation. A dismissible "what's new" banner is shown or hidden
 * according to WhatsNewState, which is backed by the default shared preferences.
 */
package com.evmetor.ui.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.content.cursorProvider.CursorProviderLoader;
import com.evmetor.content.cursorProvider.folders.LibraryFoldersCursorProvider;
import com.evmetor.content.cursorProvider.groups.NoLibraryGroupsCursorProvider;
import com.evmetor.sync.DatabaseUpdater;
import com.evmetor.ui.EvmetorFragment;
import com.evmetor.ui.NewFolderNameDialogFragment;
import com.evmetor.ui.adapter.FoldersAdapter;
import com.evmetor.ui.adapter.GroupsAdapter;
import com.evmetor.ui.adapter.LibraryOptionsAdapter;
import com.evmetor.ui.document_list.listMode.GroupListMode;
import com.evmetor.ui.document_list.listMode.LibraryDocsListMode;

import unnamed.CancelDialogListener;
import unnamed.DeleteFolderConfirmListener2;
import unnamed.CreateFolderTask2;
import unnamed.DeleteFolderTask2;
import unnamed.WhatsNewHideAnimationListener;
import unnamed.WhatsNewState;

/**
 * Serves as the loader callbacks for both loaders, as the click listener for the banner and its
 * close button, and as the item click listener for the list.
 */
public class LibraryFragment extends EvmetorFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, AdapterView.OnItemClickListener {
    public final static String FRAGMENT_TAG = "libraryFragmentTag";

    private static final String LOG_TAG = LibraryFragment.class.getSimpleName();

    /**
     * Host activity, set in onAttach; every navigation choice in this fragment ends in a call on
     * it.
     */
    private LibraryItemSelectedListener itemSelectedListener;
    private ListView listView;
    /**
     * Concatenates the three sub-adapters in the order they are added, so each flat list position
     * belongs to exactly one of them.
     */
    private MergeAdapter mergeAdapter;
    private LibraryOptionsAdapter libraryOptionsAdapter;
    private FoldersAdapter foldersAdapter;
    private GroupsAdapter groupsAdapter;
    private RelativeLayout whatsNewLayout;
    /**
     * Created in onCreate, before onCreateView asks it whether the banner should be visible.
     */
    private WhatsNewState whatsNewState;

    /**
     * The host activity must implement this, or the cast in onAttach fails.
     */
    public interface LibraryItemSelectedListener {
        public void onAllMyDocumentsClicked();

        public void onRecentlyAddedDocumentsClicked();

        public void onRecentlyReadDocumentsClicked();

        public void onFavoriteDocumentsClicked();

        public void onMyPublicationsClicked();

        public void onTrashClicked();

        public void onFolderClicked(long folderId, DocumentListMode mode);

        public void onGroupClicked(long groupId);

        public void onSearchClicked(DocumentListMode mode);

        public void onSettingsClicked();

        public void onCreateDocumentManuallyClicked();
    }

    public static Fragment createInstance() {
        LibraryFragment libraryFragment = new LibraryFragment();
        return libraryFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement
        // LibraryItemSelectedListener.
        this.itemSelectedListener = (LibraryItemSelectedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built on the default shared preferences and updated with the activity before any view
        // exists, so shouldShow() in onCreateView sees the current state.
        this.whatsNewState = new WhatsNewState(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        whatsNewState.update(getActivity());

        // loader 0 loads the folders, loader 1 the groups
        getLoaderManager().initLoader(0, null, this);
        // These ids must match the switches in onCreateLoader, onLoadFinished and onLoaderReset,
        // which throw on any other id.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.getSupportActionBar().setTitle(2131099678);
        activity.getSupportActionBar().setHomeAsUpIndicator(2130837635);

        View view = inflater.inflate(2130903086, container, false);

        this.whatsNewLayout = (RelativeLayout) view.findViewById(R.id.whats_new);
        // Tapping the banner opens the what's-new dialog; the close button inside it is told apart
        // by its view id in onClick.
        whatsNewLayout.setOnClickListener(this);

        // Visibility is decided only when the view is created; later dismissal hides it through
        // the animation in hideWhatsNew instead.
        if (whatsNewState.shouldShow()) {
            whatsNewLayout.setVisibility(View.VISIBLE);
        } else {
            whatsNewLayout.setVisibility(View.GONE);
        }

        View btnCloseWhatsNew = view.findViewById(R.id.btnCloseWhatsNew);
        btnCloseWhatsNew.setOnClickListener(this);

        libraryOptionsAdapter = new LibraryOptionsAdapter(activity);
        foldersAdapter = new FoldersAdapter(activity);
        groupsAdapter = new GroupsAdapter(activity);
        // Order sets the position ranges: with 7 option rows and 3 folders, positions 0–6 are
        // options, 7–9 folders and 10 onward groups.
        mergeAdapter = new MergeAdapter();
        mergeAdapter.addAdapter(libraryOptionsAdapter);
        mergeAdapter.addAdapter(foldersAdapter);
        mergeAdapter.addAdapter(groupsAdapter);

        listView = (ListView) view.findViewById(R.id.list_library);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mergeAdapter);

        // Long-pressing a row now calls onCreateContextMenu.
        registerForContextMenu(listView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turns on the options menu callbacks for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // result of the new folder name dialog
            case 15736117:
                // A cancelled dialog creates nothing; only RESULT_OK reads the "folder_name"
                // extra.
                if (Activity.RESULT_OK == resultCode) {
                    String newFolderName = data.getStringExtra("folder_name");
                    createFolder(newFolderName);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateOptionsMenuWhenActive(Menu menu, MenuInflater inflater) {
        inflater.inflate(2131689484, menu);
    }

    @Override
    public boolean onOptionsItemSelectedWhenActive(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_new_folder:
                showNewFolderDialog();
                break;
            // The home item is consumed without any action, so it never reaches the superclass.
            case android.R.id.home:
                break;
            case R.id.action_search:
                onSearchActionClicked();
                break;
            case R.id.action_create_document:
                createDocumentManually();
                break;
            default:
                // Ids not handled here go to the superclass, and its return value is passed
                // through unchanged.
                return super.onOptionsItemSelectedWhenActive(item);
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.list_library) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Maps the flat position to its owning sub-adapter; only folder rows can get a context
            // menu.
            ListAdapter adapter = mergeAdapter.getAdapter(info.position);

            if (foldersAdapter == adapter) {
                inflateFolderMenu(menu, (FoldersAdapter.ListItem) mergeAdapter.getItem(info.position));
            }
        }
    }

    /**
     * Only folder rows of item type 1 get the folder menu; for other types the menu stays empty
     * and nothing is shown.
     */
    private void inflateFolderMenu(ContextMenu menu, FoldersAdapter.ListItem itemAtPosition) {
        switch (itemAtPosition.getItemType()) {
            case 1:
                activity.getMenuInflater().inflate(2131689473, menu);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the same ownership test as onCreateContextMenu; rows of the other adapters return
        // false.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ListAdapter adapter = mergeAdapter.getAdapter(info.position);

        if (foldersAdapter == adapter) {
            return onFolderContextItemSelected(item);
        }

        return false;
    }

    public boolean onFolderContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The cast to FolderItem relies on the menu having been inflated only for type-1 folder
        // rows.
        FoldersAdapter.FolderItem folderItem = (FoldersAdapter.FolderItem) listView.getItemAtPosition(info.position);
        long folderId = folderItem.folderLocalId;
        String folderName = folderItem.folderName;

        switch (item.getItemId()) {
            case R.id.folder_delete:
                confirmDeleteFolder(folderId, folderName);
                return true;
        }

        // Menu ids other than delete fall back to the default Fragment handling.
        return super.onContextItemSelected(item);
    }

    private void confirmDeleteFolder(long folderId, String folderName) {
        final long capturedFolderId = folderId;
        String title = activity.getString(2131099728, folderName);
        String message = activity.getString(2131099727);

        // Not cancelable, so the user must choose OK or Cancel; OK hands this fragment and the
        // folder id to DeleteFolderConfirmListener2.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DeleteFolderConfirmListener2(this,capturedFolderId))
                .setNegativeButton(android.R.string.cancel, new CancelDialogListener(this)).create();

        alertDialog.show();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        CursorProviderLoader cursorProviderLoader;

        switch (id) {
            case 0:
                // The provider uses the adapter's own projection, so the cursor has exactly the
                // columns FoldersAdapter reads.
                CursorProvider foldersCursorProvider = new LibraryFoldersCursorProvider();
                foldersCursorProvider.setProjection(FoldersAdapter.FOLDERS_PROJECTION);
                cursorProviderLoader = new CursorProviderLoader(getActivity(), foldersCursorProvider);
                break;
            case 1:
                CursorProvider groupsCursorProvider = new NoLibraryGroupsCursorProvider();
                groupsCursorProvider.setProjection(GroupsAdapter.GROUPS_PROJECTION);
                cursorProviderLoader = new CursorProviderLoader(getActivity(), groupsCursorProvider);
                break;
            default:
                // Any id other than 0 or 1 is a programming error and fails fast.
                throw new IllegalStateException("Unknown loader id: " + id);
        }

        return cursorProviderLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The untyped callback casts the result to Cursor and hands it to the typed overload
        // below.
        onLoadFinished(loader, (Cursor) data);
    }

    public void onLoadFinished(Loader loader, Cursor cursor) {
        int id = loader.getId();
        switch (id) {
            case 0:
                // Swaps the fresh cursor into the sub-adapter; the merged list shows it through
                // mergeAdapter.
                foldersAdapter.setCursor(cursor);
                break;
            case 1:
                groupsAdapter.setGroupsCursor(cursor);
                break;
            default:
                throw new IllegalStateException("Unknown loader id: " + id);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case 0:
                // Drops each adapter's cursor when its loader resets, so the list no longer reads
                // a cursor that is being released.
                foldersAdapter.setCursor(null);
                break;
            case 1:
                groupsAdapter.setGroupsCursor(null);
                break;
            default:
                throw new IllegalStateException("Unknown loader id: " + loader.getId());
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Compares by identity against each sub-adapter to decide which handler gets the tapped
        // row.
        ListAdapter adapter = mergeAdapter.getAdapter(position);

        if (libraryOptionsAdapter == adapter) {
            onLibraryOptionSelected((LibraryOptionsAdapter.ListItem) mergeAdapter.getItem(position));
        } else if (foldersAdapter == adapter) {
            onFolderItemSelected((FoldersAdapter.ListItem) mergeAdapter.getItem(position));
        } else if (groupsAdapter == adapter) {
            onGroupItemSelected((GroupsAdapter.ListItem) mergeAdapter.getItem(position));
        }
    }

    private void onLibraryOptionSelected(LibraryOptionsAdapter.ListItem item) {
        // Only type-1 rows act; every other item type is ignored.
        switch (item.getItemType()) {
            case 1:
                onMainOptionSelected((LibraryOptionsAdapter.MainOption) item);
                break;
            default:
                break;
        }
    }

    private void onFolderItemSelected(FoldersAdapter.ListItem item) {
        switch (item.getItemType()) {
            case 1:
                openFolder((FoldersAdapter.FolderItem) item);
                break;
            default:
                break;
        }
    }

    private void onGroupItemSelected(GroupsAdapter.ListItem item) {
        switch (item.getItemType()) {
            case 1:
                openGroup((GroupsAdapter.GroupItem) item);
                break;
            default:
                break;
        }
    }

    private void onMainOptionSelected(LibraryOptionsAdapter.MainOption mainOption) {
        // Options not listed here have no effect when tapped.
        switch (mainOption.option) {
            case DOC_LIST_ALL_DOCUMENTS:
                showAllDocuments();
                break;
            case DOC_LIST_FAVORITES:
                showFavorites();
                break;
            case DOC_LIST_ALL_RECENTLY_ADDED:
                showRecentlyAdded();
                break;
            case DOC_LIST_ALL_RECENTLY_READ:
                showRecentlyRead();
                break;
            case DOC_LIST_MY_PUBLICATIONS:
                showMyPublications();
                break;
            case DOC_LIST_TRASH:
                showTrash();
                break;
            case SETTINGS:
                showSettings();
                break;
        }
    }

    private void showAllDocuments() {
        // Each show method logs its analytics event and then forwards to the host; showSettings
        // does these two steps the other way round.
        EvmetorApplication.getAnalyticsManager().trackViewAllDocuments();
        itemSelectedListener.onAllMyDocumentsClicked();
    }

    private void showRecentlyAdded() {
        EvmetorApplication.getAnalyticsManager().trackViewRecentlyAdded();
        itemSelectedListener.onRecentlyAddedDocumentsClicked();
    }

    private void showRecentlyRead() {
        EvmetorApplication.getAnalyticsManager().trackViewRecentlyRead();
        itemSelectedListener.onRecentlyReadDocumentsClicked();
    }

    private void showFavorites() {
        EvmetorApplication.getAnalyticsManager().trackViewFavorites();
        itemSelectedListener.onFavoriteDocumentsClicked();
    }

    private void showMyPublications() {
        EvmetorApplication.getAnalyticsManager().trackViewMyPublications();
        itemSelectedListener.onMyPublicationsClicked();
    }

    private void showTrash() {
        EvmetorApplication.getAnalyticsManager().trackViewTrash();
        itemSelectedListener.onTrashClicked();
    }

    private void openFolder(FoldersAdapter.FolderItem folderItem) {
        EvmetorApplication.getAnalyticsManager().trackViewFolder();
        // Hands the host the folder's local id and a GroupListMode built with 0L.
        itemSelectedListener.onFolderClicked(folderItem.folderLocalId, new GroupListMode(0L));
    }

    private void openGroup(GroupsAdapter.GroupItem groupItem) {
        EvmetorApplication.getAnalyticsManager().trackViewGroup();
        itemSelectedListener.onGroupClicked(groupItem.groupLocalId);
    }

    private void showSettings() {
        itemSelectedListener.onSettingsClicked();
        EvmetorApplication.getAnalyticsManager().trackViewSettings();
    }

    public void onSearchActionClicked() {
        EvmetorApplication.getAnalyticsManager().trackEnterSearchTapped();
        // Search starts in library-documents mode.
        itemSelectedListener.onSearchClicked(new LibraryDocsListMode());
    }

    private void createDocumentManually() {
        itemSelectedListener.onCreateDocumentManuallyClicked();
    }

    private void showNewFolderDialog() {
        // Per the comment in onActivityResult, the chosen name comes back there and is passed to
        // createFolder on RESULT_OK.
        NewFolderNameDialogFragment newFolderNameDialogFragment = NewFolderNameDialogFragment.newInstance(this, 0L, null);
        newFolderNameDialogFragment.show(getFragmentManager(), NewFolderNameDialogFragment.FRAGMENT_TAG);
    }

    private void createFolder(String folderName) {
        // A new DatabaseUpdater is made for each creation and given to the task together with the
        // folder name.
        DatabaseUpdater databaseUpdater = new DatabaseUpdater(activity);
        new CreateFolderTask2(LibraryFragment.this, activity, folderName, databaseUpdater).execute();
    }

    private void deleteFolder(long folderLocalId) {
        // Deletion runs in its own task, keyed by the folder's local id.
        new DeleteFolderTask2(LibraryFragment.this, activity, folderLocalId).execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.whats_new:
                EvmetorApplication.getAnalyticsManager().trackOpenWhatsNew();
                DialogFragment newFragment = WhatsNewDialogFragment.newInstance();
                // Shown through the activity's support fragment manager under
                // WhatsNewDialogFragment's tag.
                newFragment.show(getActivity().getSupportFragmentManager(), WhatsNewDialogFragment.FRAGMENT_TAG);
                break;
            case R.id.btnCloseWhatsNew:
                EvmetorApplication.getAnalyticsManager().trackDismissWhatsNew();
                // The dismissal is recorded in whatsNewState first, then the banner slides out.
                whatsNewState.dismiss();
                hideWhatsNew();
                break;
        }
    }

    private void hideWhatsNew() {
        // Moves only vertically, from 0 down by the banner's current height in pixels; a 120 px
        // banner travels 120 px down over 200 ms.
        TranslateAnimation animate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, whatsNewLayout.getHeight());
        animate.setDuration(200);
        // The listener receives this fragment to handle the end of the slide.
        animate.setAnimationListener(new WhatsNewHideAnimationListener(this));
        whatsNewLayout.startAnimation(animate);
    }
}
