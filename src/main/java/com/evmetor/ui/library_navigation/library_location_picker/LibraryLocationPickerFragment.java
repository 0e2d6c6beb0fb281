/*
 * Shows one level of the location picker: static options, folders, groups and documents for a
 * single BrowserMode, merged into one RecyclerView list. A presenter built from the BrowserMode
 * stored in the arguments loads the data and pushes it back through the view methods (title,
 * loading state, cursors, options). A row click is mapped from its merged position to the
 * sub-adapter that owns it, and the row is forwarded to the presenter, whose listener is the
 * parent fragment. The parent dialog asks this fragment for the current BrowserMode when the user
 * confirms.
 */
package com.evmetor.ui.library_navigation.library_location_picker;

import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.ui.library_navigation.adapter.DocumentsAdapter;
import com.evmetor.ui.library_navigation.adapter.FoldersAdapter;
import com.evmetor.ui.library_navigation.adapter.GroupsAdapter;
import com.evmetor.ui.library_navigation.adapter.StaticOptionsAdapter;
import com.evmetor.ui.library_navigation.browserMode.BrowserMode;
import com.evmetor.ui.library_navigation.browserMode.LibraryContext;
import com.evmetor.widget.ContextMenuRecyclerView;
import com.evmetor.widget.LoadingContentView;

import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter;

public class LibraryLocationPickerFragment extends Fragment implements View.OnClickListener, LibraryLocationPickerPresenter.LibraryLocationPickerView {

    /**
     * Plain class name only; back stack entries use getFragmentTag, which adds the library
     * context.
     */
    public static final String FRAGMENT_TAG = LibraryLocationPickerFragment.class.getSimpleName();

    private LibraryLocationPickerPresenter presenter;

    private TextView titleView;

    //Contents
    private LoadingContentView loadingView;
    private ContextMenuRecyclerView recyclerView;
    private RecyclerViewMergeAdapter<RecyclerView.Adapter> mergeAdapter;
    private StaticOptionsAdapter staticOptionsAdapter;
    private FoldersAdapter foldersAdapter;
    private GroupsAdapter groupsAdapter;
    private DocumentsAdapter documentsAdapter;

    public static LibraryLocationPickerFragment createInstance(BrowserMode browserMode) {
        LibraryLocationPickerFragment fragment = new LibraryLocationPickerFragment();

        Bundle args = new Bundle();
        // Read back under the same "browser_mode" key in onCreate. Because it lives in the
        // arguments, the mode is restored when the fragment is recreated.
        args.putParcelable("browser_mode", browserMode);
        fragment.setArguments(args);

        return fragment;
    }

    public static String getFragmentTag(LibraryContext libraryContext) {
        // For example, the tag is "LibraryLocationPickerFragment_" followed by
        // libraryContext.toString(); the dialog uses it as the back stack entry name.
        return LibraryLocationPickerFragment.class.getSimpleName() + "_" + libraryContext.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BrowserMode browserMode = getArguments().getParcelable("browser_mode");

        // getLoaderManager scopes the presenter's loaders to this fragment.
        presenter = new LibraryLocationPickerPresenterImpl(getActivity(), this, getLoaderManager(), browserMode);
        // The parent fragment is cast to the listener, so this fragment must be added as a child
        // of a fragment that implements it, as the picker dialog does.
        presenter.setListener((LibraryLocationPickerPresenter.DocumentTargetPickerListener) getParentFragment());

        // The order of addAdapter calls fixes the row order: static options first, then folders,
        // groups and documents. handleItemClick relies on the merge adapter to map positions back
        // in that order.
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

        //Documents
        documentsAdapter = new DocumentsAdapter(false, this, null);
        mergeAdapter.addAdapter(documentsAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_library_location_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The back row only informs the presenter. The parent's onBackToParent then decides
        // between popping a level and dismissing.
        view.findViewById(R.id.libraryLocationPickerBackView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onBackToParent();
            }
        });

        this.loadingView = view.findViewById(R.id.loadingContentView);

        // LoadingContentView inflates the recycler layout as its content and returns it, so the
        // RecyclerView is looked up inside that returned view.
        View contentView = loadingView.setContentView(R.layout.include_recyclerview);
        this.recyclerView = contentView.findViewById(R.id.recyclerView);
        this.recyclerView.setAdapter(mergeAdapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        titleView = view.findViewById(R.id.libraryLocationPickerTitleCurrentView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started here, after onViewCreated, so every view the presenter's callbacks touch already
        // exists.
        presenter.run();
    }

    @Override
    public void setTitle(String title) {
        // Guarded because the title may arrive from an asynchronous load after the fragment has
        // been detached.
        if (isAdded()) {
            titleView.setText(title);
        }
    }

    @Override
    public void showLoadingListItems() {
        loadingView.showLoadingContent();
    }

    @Override
    public void showAllItemsLoaded() {
        // The merged count is the sum of all four sub-adapters. For example, 0 options, 0 folders,
        // 2 groups and 0 documents give 2, so the list is shown; only a total of 0 shows the empty
        // message.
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
    public void setDocuments(Cursor cursor) {
        documentsAdapter.setDocumentsWithFileCursor(cursor);
    }

    @Override
    public void setFolders(Cursor cursor) {
        foldersAdapter.setCursor(cursor);
    }

    @Override
    public void setGroups(Cursor cursor) {
        groupsAdapter.setGroupsCursor(cursor);
    }

    //OnClickListener
    @Override
    public void onClick(View v) {
        // NO_POSITION is returned for a view that no longer maps to an adapter item, for example
        // while it is being removed, and such clicks are dropped.
        int childAdapterPosition = recyclerView.getChildAdapterPosition(v);
        if (RecyclerView.NO_POSITION != childAdapterPosition) {
            handleItemClick(childAdapterPosition);
        }
    }

    private void handleItemClick(int position) {
        // Item comes from a concrete adapter
        RecyclerViewMergeAdapter.LocalAdapter adapterOffsetForItem = mergeAdapter.getAdapterOffsetForItem(position);
        RecyclerView.Adapter adapter = adapterOffsetForItem.mAdapter;
        int localPosition = adapterOffsetForItem.mLocalPosition;

        // Document rows have no branch here, so tapping them has no effect in the picker.
        if (foldersAdapter == adapter) {
            //Folder items
            FoldersAdapter.ListItem item = foldersAdapter.getItem(localPosition);
            handleFolderItem(item);
        }
        else if (groupsAdapter == adapter) {
            //Group items
            GroupsAdapter.ListItem item = groupsAdapter.getItem(localPosition);
            handleGroupItem(item);
        }
        else if (staticOptionsAdapter == adapter) {
            //Static options items
            StaticOptionsAdapter.ListItem item = staticOptionsAdapter.getItem(localPosition);
            handleStaticOptionItem(item);
        }
    }

    private void handleFolderItem(FoldersAdapter.ListItem item) {
        // Only rows of the folder item type navigate; any other item type from the folders adapter
        // is ignored.
        switch (item.getItemType()) {
            case FoldersAdapter.FolderItem.TYPE:
                FoldersAdapter.FolderItem folderItem = (FoldersAdapter.FolderItem) item;
                // Only the folder id goes to the presenter. The dialog's onFolderClicked takes a
                // parent id as well, which comes from the presenter side.
                presenter.onFolderClicked(folderItem.folderLocalId);
                break;
            default:
                break;
        }
    }

    private void handleGroupItem(GroupsAdapter.ListItem item) {
        switch (item.getItemType()) {
            case GroupsAdapter.GroupItem.TYPE:
                GroupsAdapter.GroupItem groupItem = (GroupsAdapter.GroupItem) item;
                presenter.onGroupClicked(groupItem.groupLocalId);
                break;
            default:
                break;
        }
    }

    private void handleStaticOptionItem(StaticOptionsAdapter.ListItem item) {
        switch (item.getItemType()) {
            case StaticOptionsAdapter.MainOption.TYPE:
                StaticOptionsAdapter.MainOption mainOption = (StaticOptionsAdapter.MainOption) item;
                handleStaticOption(mainOption.option);
                break;
            default:
                break;
        }
    }

    /**
     * Only My Publications leads anywhere here, which is the only static option the dialog's
     * overview offers.
     */
    private void handleStaticOption(int option) {
        switch (option) {
            case StaticOptionsAdapter.OPTION_DOC_LIST_MY_PUBLICATIONS:
                presenter.onMyPublicationsClicked();
                break;
            default:
                break;
        }
    }

    public BrowserMode getCurrentBrowserMode() {
        // The presenter holds the mode this level was opened with; the dialog reads it both for
        // the confirm button and for the result.
        return presenter.getCurrentBrowserMode();
    }
}
