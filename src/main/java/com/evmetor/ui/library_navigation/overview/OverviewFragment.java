/*
 * Shows the library overview screen: static options, folders and groups merged into one
 * RecyclerView, with data and actions handled by an OverviewPresenter. The fragment sets up the
 * action bar, an options menu (search, add document, new folder) and a context menu on folder rows
 * for edit and delete. Clicks and menu choices become presenter calls, and the presenter reports
 * navigation to the parent fragment, which is cast to OverviewListener. Folder names come back
 * from NewFolderNameDialogFragment through onActivityResult and are passed to the presenter.
 * Deletion first goes through a confirmation dialog.
 */
package com.evmetor.ui.library_navigation.overview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.ui.library_navigation.adapter.FoldersAdapter;
import com.evmetor.ui.library_navigation.adapter.GroupsAdapter;
import com.evmetor.ui.library_navigation.adapter.StaticOptionsAdapter;
import com.evmetor.ui.library_navigation.folder_operations.NewFolderNameDialogFragment;
import com.evmetor.widget.ContextMenuRecyclerView;
import com.evmetor.widget.LoadingContentView;

import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter;

public class OverviewFragment extends Fragment implements View.OnClickListener,
        OverviewPresenter.OverviewView {

    public static final String FRAGMENT_TAG = "overviewFragmentTag";

    private OverviewPresenter presenter;

    //Contents
    private LoadingContentView loadingView;
    private ContextMenuRecyclerView recyclerView;
    private RecyclerViewMergeAdapter<RecyclerView.Adapter> mergeAdapter;
    private StaticOptionsAdapter staticOptionsAdapter;
    private FoldersAdapter foldersAdapter;
    private GroupsAdapter groupsAdapter;

    /**
     * Fetched once in the constructor, which also runs when the framework recreates the fragment,
     * and passed to the presenter in onCreate.
     */
    private final RequestsFactoryEx requestsFactory;

    public OverviewFragment() {
        requestsFactory = EvmetorApplication.getRequestsFactoryEx();
    }

    /**
     * No arguments are stored; the presenter loads all content.
     */
    public static OverviewFragment createInstance() {
        return new OverviewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new OverviewPresenterImpl(getActivity(), this, getLoaderManager(), requestsFactory);
        // This requires the fragment to be a child of a fragment implementing OverviewListener,
        // the receiver of the presenter's navigation calls.
        OverviewPresenter.OverviewListener listener = (OverviewPresenter.OverviewListener) getParentFragment();
        presenter.setListener(listener);

        // The order of addAdapter calls sets the row order (options, folders, groups). The click
        // and context menu handlers map merged positions back through this adapter.
        mergeAdapter = new RecyclerViewMergeAdapter<>();

        //Static options
        staticOptionsAdapter = new StaticOptionsAdapter(this);
        mergeAdapter.addAdapter(staticOptionsAdapter);

        //Folders
        foldersAdapter = new FoldersAdapter(this);
        mergeAdapter.addAdapter(foldersAdapter);

        //Groups
        groupsAdapter = new GroupsAdapter(EvmetorApplication.volleyImageLoader, this);
        mergeAdapter.addAdapter(groupsAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be an AppCompatActivity with a support action bar. The
        // title and menu-style home indicator are set again each time the view is created.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.app_name);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);

        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.loadingView = view.findViewById(R.id.loadingContentView);

        View contentView = loadingView.setContentView(R.layout.include_recyclerview);
        this.recyclerView = contentView.findViewById(R.id.recyclerView);
        this.recyclerView.setAdapter(mergeAdapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
        // for this fragment.
        setHasOptionsMenu(true);

        // Long-presses on rows now build a context menu. ContextMenuRecyclerView supplies the
        // merged position in the menu info that the context handlers cast and read.
        registerForContextMenu(recyclerView);

        // Started only after the RecyclerView and LoadingContentView are wired up in
        // onViewCreated, since the presenter's callbacks use them.
        presenter.run();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // New folder dialog result
            case NewFolderNameDialogFragment.REQUEST_CODE_NEW: {
                if (Activity.RESULT_OK == resultCode) {
                    // Only a RESULT_OK result carries the name; a cancelled dialog leaves the
                    // folders unchanged.
                    String folderName = data.getStringExtra("folder_name");

                    presenter.createNewFolder(folderName, 0L);
                }
                break;
            }
            // Edit folder dialog result
            case NewFolderNameDialogFragment.REQUEST_CODE_EDIT: {
                if (Activity.RESULT_OK == resultCode) {
                    String folderName = data.getStringExtra("folder_name");
                    // If the id extra is absent, -1 is passed to the presenter as it is.
                    long keyFolderLocalId = data.getLongExtra("keyFolderLocalId", -1);

                    presenter.updatedFolder(folderName, keyFolderLocalId);
                }
                break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_overview, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to true, so only the default branch reports what the superclass returns.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_search:
                onSearchActionClicked();
                break;
            case R.id.action_add_document:
                createDocumentManually();
                break;
            case R.id.action_new_folder:
                showNewFolderDialog();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    //View.OnClickListener
    @Override
    public void onClick(View v) {
        int childAdapterPosition = recyclerView.getChildAdapterPosition(v);
        if (RecyclerView.NO_POSITION != childAdapterPosition) {
            handleItemClick(childAdapterPosition);
        }
    }

    //View.OnCreateContextMenuListener
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast depends on ContextMenuRecyclerView providing a RecyclerContextMenuInfo that
        // holds the merged adapter position.
        ContextMenuRecyclerView.RecyclerContextMenuInfo recyclerViewContextMenuInfo = (ContextMenuRecyclerView.RecyclerContextMenuInfo) menuInfo;

        // Item comes from a concrete adapter
        RecyclerViewMergeAdapter.LocalAdapter adapterOffsetForItem = mergeAdapter.getAdapterOffsetForItem(recyclerViewContextMenuInfo.position);
        RecyclerView.Adapter adapter = adapterOffsetForItem.mAdapter;
        int localPosition = adapterOffsetForItem.mLocalPosition;

        // Only folder rows get a menu. For static options and groups nothing is inflated, so no
        // context menu appears.
        if (foldersAdapter == adapter) {
            FoldersAdapter.ListItem item = foldersAdapter.getItem(localPosition);
            inflateFolderContextMenu(menu, item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The selected menu item carries only the merged position, so the owning adapter and row
        // are looked up again here.
        ContextMenuRecyclerView.RecyclerContextMenuInfo contextMenuInfo = (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();

        boolean handled;
        // Item comes from a concrete adapter
        RecyclerViewMergeAdapter.LocalAdapter adapterOffsetForItem = mergeAdapter.getAdapterOffsetForItem(contextMenuInfo.position);
        RecyclerView.Adapter adapter = adapterOffsetForItem.mAdapter;
        if (foldersAdapter == adapter) {
            FoldersAdapter.ListItem listItem = foldersAdapter.getItem(adapterOffsetForItem.mLocalPosition);
            handled = onFolderContextItem(item, listItem);
        }
        else {
            // Items outside the folders adapter are left to the superclass.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
    }

    /**
     * Same merged-to-local mapping as the context menu handlers. For example, with 6 static
     * options, position 7 is folders adapter position 1.
     */
    private void handleItemClick(int position) {
        // Item comes from a concrete adapter
        RecyclerViewMergeAdapter.LocalAdapter adapterOffsetForItem = mergeAdapter.getAdapterOffsetForItem(position);
        RecyclerView.Adapter adapter = adapterOffsetForItem.mAdapter;
        int localPosition = adapterOffsetForItem.mLocalPosition;

        if (staticOptionsAdapter == adapter) {
            //Static options items
            StaticOptionsAdapter.ListItem item = staticOptionsAdapter.getItem(localPosition);
            handleStaticItem(item);
        }
        else if (foldersAdapter == adapter) {
            //Folder items
            FoldersAdapter.ListItem item = foldersAdapter.getItem(localPosition);
            handleFolderItem(item);
        }
        else if (groupsAdapter == adapter) {
            //Groups items
            GroupsAdapter.ListItem item = groupsAdapter.getItem(localPosition);
            handleGroupItem(item);
        }
    }

    private void handleStaticItem(StaticOptionsAdapter.ListItem item) {
        switch (item.getItemType()) {
            case StaticOptionsAdapter.MainOption.TYPE:
                StaticOptionsAdapter.MainOption mainOption = (StaticOptionsAdapter.MainOption) item;
                handleStaticOption(mainOption.option);
                break;
            default:
                break;
        }
    }

    private void handleFolderItem(FoldersAdapter.ListItem item) {
        switch (item.getItemType()) {
            case FoldersAdapter.FolderItem.TYPE:
                FoldersAdapter.FolderItem folderItem = (FoldersAdapter.FolderItem) item;
                openFolder(folderItem.folderLocalId);
                break;
            default:
                break;
        }
    }

    private void handleGroupItem(GroupsAdapter.ListItem item) {
        switch (item.getItemType()) {
            case GroupsAdapter.GroupItem.TYPE:
                GroupsAdapter.GroupItem groupItem = (GroupsAdapter.GroupItem) item;
                openGroup(groupItem);
                break;
            default:
                break;
        }
    }

    /**
     * Only folder rows get the folder menu with edit and delete.
     */
    private void inflateFolderContextMenu(ContextMenu menu, FoldersAdapter.ListItem item) {
        switch (item.getItemType()) {
            case FoldersAdapter.FolderItem.TYPE:
                // Inflated with the activity's menu inflater, into the menu passed to
                // onCreateContextMenu.
                getActivity().getMenuInflater().inflate(R.menu.context_folder_item, menu);
                break;
            default:
                break;
        }
    }

    private boolean onFolderContextItem(MenuItem item, FoldersAdapter.ListItem listItem) {
        boolean handled;

        switch (listItem.getItemType()) {
            case FoldersAdapter.FolderItem.TYPE:
                FoldersAdapter.FolderItem folderItem = (FoldersAdapter.FolderItem) listItem;
                handled = handleFolderMenuItem(item, folderItem);
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    private boolean handleFolderMenuItem(MenuItem item, FoldersAdapter.FolderItem folderItem) {
        // Any menu id other than edit or delete returns false, so the event can be handled
        // elsewhere.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_edit_folder:
                long folderLocalId = folderItem.folderLocalId;
                showEditFolderDialog(folderItem.folderName, folderLocalId);
                break;
            case R.id.action_delete_folder:
                confirmDeleteFolder(folderItem.folderLocalId, folderItem.folderName);
                break;
            default:
                handled = false;
        }

        return handled;
    }

    private void confirmDeleteFolder(final long folderLocalId, String folderName) {
        // getActivity would be null once the fragment is detached, so no dialog is built then.
        if (isAdded()) {
            String title = getActivity().getString(R.string.delete_folder_confirmation_title, folderName);
            String message = getActivity().getString(R.string.delete_folder_confirmation_message);

            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The id is captured as a final parameter, so the presenter deletes
                            // the folder whose menu was opened.
                            presenter.deletedFolder(folderLocalId);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling only closes the dialog and makes no presenter call.
                            dialog.cancel();
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Each of the six static options maps to one presenter call. Any other value is ignored.
     */
    private void handleStaticOption(int option) {
        switch (option) {
            case StaticOptionsAdapter.OPTION_DOC_LIST_ALL_DOCUMENTS:
                openAllMyDocuments();
                break;
            case StaticOptionsAdapter.OPTION_DOC_LIST_ALL_RECENTLY_ADDED:
                openRecentlyAdded();
                break;
            case StaticOptionsAdapter.OPTION_DOC_LIST_ALL_RECENTLY_READ:
                openRecentlyRead();
                break;
            case StaticOptionsAdapter.OPTION_DOC_LIST_FAVORITES:
                openFavorites();
                break;
            case StaticOptionsAdapter.OPTION_DOC_LIST_MY_PUBLICATIONS:
                openMyPublications();
                break;
            case StaticOptionsAdapter.OPTION_DOC_LIST_TRASH:
                openTrash();
                break;
        }
    }

    private void openAllMyDocuments() {
        presenter.onAllMyDocumentsClicked();
    }

    private void openRecentlyAdded() {
        presenter.onRecentlyAddedDocumentsClicked();
    }

    private void openRecentlyRead() {
        presenter.onRecentlyReadDocumentsClicked();
    }

    private void openFavorites() {
        presenter.onFavoriteDocumentsClicked();
    }

    private void openMyPublications() {
        presenter.onMyPublicationsClicked();
    }

    private void openTrash() {
        presenter.onTrashClicked();
    }

    private void openFolder(long folderLocalId) {
        presenter.onFolderClicked(folderLocalId);
    }

    private void openGroup(GroupsAdapter.GroupItem groupListItem) {
        presenter.onGroupClicked(groupListItem.groupLocalId);
    }

    public void onSearchActionClicked() {
        presenter.onSearchClicked();
    }

    private void createDocumentManually() {
        presenter.onCreateDocumentManuallyClicked();
    }

    private void showNewFolderDialog() {
        // This fragment is passed as the first argument, and onActivityResult handles the new and
        // edit request codes. The null id and name here differ from showEditFolderDialog, which
        // passes the folder's id and current name.
        NewFolderNameDialogFragment newFolderNameDialogFragment =
                NewFolderNameDialogFragment.newInstance(this, 0L, null, null);
        // Shown through this fragment's own fragment manager, not the child manager.
        newFolderNameDialogFragment.show(getFragmentManager(), NewFolderNameDialogFragment.FRAGMENT_TAG);
    }

    private void showEditFolderDialog(String folderName, Long keyFolderLocalId) {
        NewFolderNameDialogFragment newFolderNameDialogFragment =
                NewFolderNameDialogFragment.newInstance(this, 0L, keyFolderLocalId, folderName);
        newFolderNameDialogFragment.show(getFragmentManager(), NewFolderNameDialogFragment.FRAGMENT_TAG);
    }

    //OverviewView
    @Override
    public void showLoadingListItems() {
        loadingView.showLoadingContent();
    }

    @Override
    public void showAllItemsLoaded() {
        // The item count is the total over all three sub-adapters, so the empty message shows only
        // when options, folders and groups are all empty.
        if (mergeAdapter.getItemCount() > 0) {
            loadingView.showContentView();
        }
        else {
            loadingView.showMessageView(R.string.empty);
        }
    }

    @Override
    public void setStaticOptions(int... staticOptions) {
        staticOptionsAdapter.setOptionItems(staticOptions);
    }

    @Override
    public void setFolders(Cursor cursor) {
        foldersAdapter.setCursor(cursor);
    }

    @Override
    public void setGroups(Cursor cursor) {
        groupsAdapter.setGroupsCursor(cursor);
    }

    @Override
    public void showCannotCreateFolder() {
        // Guarded because this failure report can arrive after the fragment is detached, when
        // getActivity would be null.
        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showFolderCreated() {
    }

    @Override
    public void showFolderUpdated() {
    }

    @Override
    public void showFolderDeleted() {
    }
}
