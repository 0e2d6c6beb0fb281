/*
 * Manages the left-side navigation stack of the library as child fragments inside
 * R.id.fragment_container_left. The overview is placed first without a back-stack entry, so it
 * stays at the base. Document lists and search are pushed on top, each with a back-stack entry
 * named after its fragment tag. Presenter callbacks turn each navigation choice into a
 * BrowserMode, or a search context, and push the matching fragment. Up actions pop entries by tag
 * or pop the top entry. Document and PDF open requests are forwarded to DocumentActivity or to an
 * external PDF viewer.
 */
package com.evmetor.ui.library_navigation;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.DocumentFile;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.library_navigation.browserMode.AllDocsBrowserMode;
import com.evmetor.ui.library_navigation.browserMode.BrowserMode;
import com.evmetor.ui.library_navigation.browserMode.FavoritesBrowserMode;
import com.evmetor.ui.library_navigation.browserMode.FolderBrowserMode;
import com.evmetor.ui.library_navigation.browserMode.GroupBrowserMode;
import com.evmetor.ui.library_navigation.browserMode.LibraryContext;
import com.evmetor.ui.library_navigation.browserMode.MyPublicationsBrowserMode;
import com.evmetor.ui.library_navigation.browserMode.RecentlyAddedBrowserMode;
import com.evmetor.ui.library_navigation.browserMode.RecentlyReadBrowserMode;
import com.evmetor.ui.library_navigation.browserMode.TagBrowserMode;
import com.evmetor.ui.library_navigation.browserMode.TrashBrowserMode;
import com.evmetor.ui.library_navigation.document_list.DocumentListPresenter;
import com.evmetor.ui.library_navigation.document_list.DocumentsListFragment;
import com.evmetor.ui.library_navigation.overview.OverviewFragment;
import com.evmetor.ui.library_navigation.overview.OverviewPresenter;
import com.evmetor.ui.library_navigation.search.SearchFragment;
import com.evmetor.ui.library_navigation.search.SearchPresenter;

import java.io.File;

/**
 * This class takes care of displaying the overview screen on the left view, and having every other library navigation screen added
 * on top of it.
 */
public class LibraryNavigationFragment extends Fragment
        implements DocumentListPresenter.DocumentListPresenterListener, OverviewPresenter.OverviewListener,
        SearchPresenter.SearchPresenterListener {

    public final static String FRAGMENT_TAG = LibraryNavigationFragment.class.getSimpleName();

    private static final String TAG = LibraryNavigationFragment.class.getSimpleName();

    /**
     * Each array holds four animation resources in setCustomAnimations order: enter, exit,
     * pop-enter, pop-exit. replaceFragment reads indices 0 to 3, so any non-empty array passed to
     * it needs at least four entries.
     */
    private static final int[] slideAnimations = new int[]{R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right};
    private static final int[] defaultAnimations = new int[]{R.anim.default_open_enter, R.anim.default_open_exit, R.anim.default_close_enter, R.anim.default_close_exit};

    /**
     * Creates a new instance of this fragment.
     *
     * @return an instance of this fragment.
     */
    public static Fragment createInstance() {
        Fragment fragment = new LibraryNavigationFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The overview is added only on first creation. After recreation the child fragment
        // manager restores its fragments and back stack itself, and adding the overview again
        // would duplicate it.
        if (savedInstanceState == null) {
            initBackStackWithOverview();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // replaceFragment puts children into R.id.fragment_container_left, so this layout must
        // contain that container.
        return inflater.inflate(R.layout.fragment_library_navigation, container, false);
    }

    /* #region DocumentListPresenter listener */

    @Override
    public void onAllDocumentsClicked() {
        // Each click builds a fresh BrowserMode and pushes a new list fragment. For example, All
        // Documents creates an AllDocsBrowserMode, and the list is tagged through
        // DocumentsListFragment.getFragmentTag of that mode's library context.
        showDocumentList(new AllDocsBrowserMode(), slideAnimations);
    }

    @Override
    public void onFavoriteDocumentsClicked() {
        showDocumentList(new FavoritesBrowserMode(), slideAnimations);
    }

    @Override
    public void onRecentlyAddedDocumentsClicked() {
        showDocumentList(new RecentlyAddedBrowserMode(), slideAnimations);
    }

    @Override
    public void onRecentlyReadDocumentsClicked() {
        showDocumentList(new RecentlyReadBrowserMode(), slideAnimations);
    }

    @Override
    public void onMyPublicationsClicked() {
        showDocumentList(new MyPublicationsBrowserMode(), slideAnimations);
    }

    @Override
    public void onFolderClicked(long localId, LibraryContext libraryContext) {
        // The folder mode receives only the group id from the library context. TagBrowserMode,
        // below, receives the whole context.
        showDocumentList(new FolderBrowserMode(localId, libraryContext.localGroupId), slideAnimations);
    }

    @Override
    public void onTagClicked(String tag, LibraryContext libraryContext) {
        showDocumentList(new TagBrowserMode(tag, libraryContext), slideAnimations);
    }

    @Override
    public void onGroupClicked(long localId) {
        showDocumentList(new GroupBrowserMode(localId), slideAnimations);
    }

    @Override
    public void onTrashClicked() {
        showDocumentList(new TrashBrowserMode(), slideAnimations);
    }

    @Override
    public void onSearchClicked(LibraryContext libraryContext) {
        // Search uses the default animations instead of the sideways slide that document lists
        // use.
        showSearch(libraryContext, defaultAnimations);
    }

    @Override
    public void onCreateDocumentManuallyClicked() {
        Context context = getActivity();
        Intent intent = DocumentActivity.createIntentForNewDocument(context);
        startActivity(intent);
    }

    /* #endregion */

    @Override
    public void onUp(String fragmentTag) {
        // List fragments are pushed with their tag as the back-stack name, so popping that name
        // inclusively removes the list and every entry above it. A name that matches no entry pops
        // nothing. Because the overview has no back-stack entry, this never removes it.
        getChildFragmentManager().popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void openDocument(Uri documentUri) {
        Intent intent = DocumentActivity.createIntentForViewingDocument(getActivity(), documentUri, false);
        startActivity(intent);
    }

    @Override
    public void onUpFromSearch() {
        // Only the top entry is popped; this assumes the search fragment is on top when its up
        // action fires.
        getChildFragmentManager().popBackStack();
    }

    @Override
    public void openDocumentFromSearch(Uri documentUri) {
        Intent intent = DocumentActivity.createIntentForViewingDocument(getActivity(), documentUri, false);
        startActivity(intent);
    }

    @Override
    public void onOpenDocumentPdfInternallyFromDocumentList(DocumentFile documentFile) {
        // The document's content URI is built from the local id of its DocumentX. Unlike
        // openDocument, this passes true as the last argument to createIntentForViewingDocument.
        Uri uri = ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, documentFile.getDocumentX().getLocalId());
        Context context = getActivity();
        Intent intent = DocumentActivity.createIntentForViewingDocument(context, uri, true);
        startActivity(intent);
    }

    @Override
    public void onOpenDocumentPdfExternally(DocumentFile documentFile) {
        // The PDF is expected at the current files folder plus the file's physical name.
        File file = new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), documentFile.getPhysicalFileName());
        Intent target = new Intent(Intent.ACTION_VIEW);


        try {
            // FileProvider throws IllegalArgumentException when the file lies outside the paths
            // configured for the authority. The URI is requested before the version check, so that
            // exception can occur on any Android version.
            Uri uri = FileProvider.getUriForFile(getContext(), "com.evmetor.provider", file);
            // KitKat and older get a plain file URI. Newer versions get the content URI, which the
            // read-permission flag below makes readable by the viewer.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                target.setDataAndType(Uri.fromFile(file), "application/pdf");
            } else {
                target.setDataAndType(uri, "application/pdf");
            }
            // setFlags replaces any earlier flags. NO_HISTORY keeps the viewer out of the back
            // history once the user leaves it.
            target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(target);
        } catch (IllegalArgumentException e) {
            Toast.makeText(getActivity(), R.string.external_files_folder_location_toast_message, Toast.LENGTH_SHORT).show();
            Crashlytics.logException(e);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity available to view PDF", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Initializes the fragment with the Overview Fragment.
     *
     * @param optionalParameters Custom animations for the fragment.
     */
    public void initBackStackWithOverview(int... optionalParameters) {
        // The overview is added without a back-stack entry, so back navigation can never pop it.
        // onCreate calls this with no animations; other callers may pass four animation ids.
        Fragment fragment = OverviewFragment.createInstance();
        replaceFragment(fragment, "overviewFragmentTag", false, optionalParameters);
    }

    /**
     * Shows a Document List Fragment.
     *
     * @param browserMode        Mode of the Document List.
     * @param optionalParameters Custom animations for the fragment.
     */
    private void showDocumentList(BrowserMode browserMode, int... optionalParameters) {
        Fragment fragment = DocumentsListFragment.createInstance(browserMode);
        // The back-stack name equals the fragment tag, which depends on the library context; this
        // is what lets onUp pop back to a specific list.
        replaceFragment(fragment, DocumentsListFragment.getFragmentTag(browserMode.getLibraryContext()), true, optionalParameters);
    }

    /**
     * Shows a Search Fragment.
     *
     * @param libraryContext     Library context where the search is going to be done.
     * @param optionalParameters Custom animations for the fragment.
     */
    private void showSearch(LibraryContext libraryContext, int... optionalParameters) {
        Fragment fragment = SearchFragment.createInstance(libraryContext);
        // The search tag combines the class tag with the context's string form, so searches in
        // different contexts get different tags.
        replaceFragment(fragment, SearchFragment.FRAGMENT_TAG + libraryContext.toString(), true, optionalParameters);
    }

    /**
     * Replaces the current fragment by a new one.
     *
     * @param fragment         New fragment to be added.
     * @param addFragmentToBS  Whether or not the fragment should be added into the Back Stack.
     * @param fragmentAnims    Custom animations for the fragment addition.
     * @param fragmentTag      Identifier of the fragment to be added.
     */
    private void replaceFragment(Fragment fragment, String fragmentTag, boolean addFragmentToBS, int... fragmentAnims) {
        Log.d(TAG, "Fragment replace: " + fragment.getClass().getSimpleName());

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // An empty animation array means the transaction runs without custom animations.
        if (fragmentAnims.length > 0) {
            fragmentTransaction.setCustomAnimations(fragmentAnims[0], fragmentAnims[1], fragmentAnims[2], fragmentAnims[3]);
        }
        if (addFragmentToBS) {
            fragmentTransaction.addToBackStack(fragmentTag);
        }
        fragmentTransaction.replace(R.id.fragment_container_left, fragment, fragmentTag);
        // commitAllowingStateLoss lets navigation succeed after the state has been saved instead
        // of throwing IllegalStateException, at the cost that such a transaction may be missing
        // after restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

}
