/*
 * Hosts the document screens in two panes: the left pane holds the details-and-notes view or the
 * create/edit form, and the right pane holds the PDF reader fragment. The shared flag
 * rightFragmentExpanded decides which pane shows, either by flipping a ViewFlipper when the layout
 * has one or by resizing both containers. The static factories build intents whose action and
 * extras are read back by handleIntent once onCreate has inflated the layout. Presenters of the
 * hosted fragments call the listener methods, which expand or collapse the reader, swap fragments
 * or finish the activity. The nested DocumentFragment gives hosted fragments a typed link to this
 * activity.
 */
package com.evmetor.ui.document;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.analytics.Analytics;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.ui.BaseActivity;
import com.evmetor.ui.document.document_details.DocumentDetailsPresenter;
import com.evmetor.ui.document.document_details_and_note.DocumentDetailsAndNotesFragment;
import com.evmetor.ui.document.document_details_and_note.DocumentDetailsAndNotesPresenter;
import com.evmetor.ui.document.document_form.DocumentFormFragment;
import com.evmetor.ui.document.document_form.DocumentFormPresenter;
import com.evmetor.ui.document.pdf_reader.PsPdfReaderFragment;
import com.evmetor.ui.document.pdf_reader.ReaderPresenter;
import com.evmetor.ui.root.EvmetorRootActivity;
import com.evmetor.util.PlatformUtils;
import com.evmetor.util.UIUtils;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.io.File;

public class DocumentActivity extends BaseActivity implements
        DocumentDetailsAndNotesPresenter.DocumentDetailsAndNotesPresenterListener,
        DocumentDetailsPresenter.DocumentDetailsListener, DocumentFormPresenter.DocumentFormListener,
        ReaderPresenter.ReaderListener {

    /**
     * Both keys are extras on the result intent that onDocumentNotFound sets, so the caller learns
     * that the document was missing and which URI it was.
     */
    public static final String KEY_DOCUMENT_URI = "documentUri";
    public static final String KEY_DOCUMENT_NOT_FOUND = "documentNotFound";

    public static final int REQUEST_CODE = 834;

    public static final String TAG = DocumentActivity.class.getSimpleName();

    /**
     * Four ids in the order enter, exit, pop enter, pop exit, matching the arguments that
     * replaceLeftFragment passes to setCustomAnimations.
     */
    public static final int[] SLIDE_ANIMS = {R.anim.slide_in_right, R.anim.slide_out_left, R.anim
            .slide_in_left, R.anim.slide_out_right};
    /**
     * Same four-slot order as SLIDE_ANIMS; onEditDocumentRequested uses these when it pushes the
     * edit form.
     */
    public static final int[] PUSH_ANIMS = {R.anim.default_open_enter, R.anim.default_open_exit,
            R.anim.default_close_enter, R.anim.default_close_exit};
    /**
     * Null when the inflated layout has no container_flipper view; updatePaneLayout and
     * onBackPressed then fall back to resizing the pane containers.
     */
    public ViewFlipper containerFlipper;
    public View leftFragmentContainer;
    public View rightFragmentContainer;
    public View fragmentsDivider;
    /**
     * True when the reader pane fills the screen. It is saved in onSaveInstanceState and read back
     * in onCreate; elsewhere it changes through setRightFragmentExpanded so that layout and menu
     * follow it.
     */
    public boolean rightFragmentExpanded;
    /**
     * Set only by handleIntent for ACTION_VIEW, and handed back to the caller by
     * onDocumentNotFound.
     */
    public Uri documentUri;

    /**
     * Builds an ACTION_VIEW intent whose "documentId" extra carries the URI; handleIntent reads
     * that extra back to load the details fragment, and onCreate reads "right_fragment_expanded"
     * to open with the reader expanded or collapsed.
     */
    public static Intent createIntentForViewingDocument(Context context, Uri documentUri,
                                                        boolean rightFragmentExpanded) {
        Intent intent = new Intent(context, DocumentActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("right_fragment_expanded", rightFragmentExpanded);
        intent.putExtra("sync_on_start", false);
        // From an activity in multi-window, the screen opens as a separate adjacent task with no
        // history. Notifications pass a non-activity context.
        if (Build.VERSION.SDK_INT >= 24 && context instanceof Activity && ((Activity) context).isInMultiWindowMode()) {
            // The adjacent-task flags apply only when the caller is an Activity in multi-window
            // mode on API 24 or later; other contexts get a plain intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }
        intent.putExtra("documentId", documentUri);
        return intent;
    }

    /**
     * ACTION_INSERT without a "docObject" extra, so handleIntent opens an empty create form.
     */
    public static Intent createIntentForNewDocument(Context context) {
        Intent intent = new Intent(context, DocumentActivity.class);
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra("sync_on_start", false);
        if (Build.VERSION.SDK_INT >= 24 && context instanceof Activity && ((Activity) context).isInMultiWindowMode()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }
        return intent;
    }

    /**
     * The "docObject" extra sends handleIntent down the import branch, where "pdfUri" is opened in
     * the reader and all three values go to the create form.
     */
    public static Intent createIntentForImportDocumentFromPdf(Context context, DocumentX externalDocument, Uri uri, String fileContentTicket) {
        Intent intent = new Intent(context, DocumentActivity.class);
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra("docObject", externalDocument);
        intent.putExtra("pdfUri", uri);
        intent.putExtra("fileContentTicket", fileContentTicket);
        intent.putExtra("sync_on_start", false);
        if (Build.VERSION.SDK_INT >= 24 && context instanceof Activity && ((Activity) context).isInMultiWindowMode()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh launch reads the intent extras; a recreation reads the bundle written by
        // onSaveInstanceState. Both use the "right_fragment_expanded" key, so an expanded reader
        // stays expanded after rotation.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (extras != null) {
            rightFragmentExpanded = extras.getBoolean("right_fragment_expanded");
        }

        // The is_dual_panel resource picks the layout, and this choice is made only at creation
        // time.
        if (isDualPaneUi()) {
            setContentView(R.layout.activity_document_land);
        } else {
            setContentView(R.layout.activity_document);
        }

        containerFlipper = findViewById(R.id.container_flipper);
        leftFragmentContainer = findViewById(R.id.fragment_container_left);
        rightFragmentContainer = findViewById(R.id.fragment_container_right);
        fragmentsDivider = findViewById(R.id.fragments_divider);

        setSupportActionBar((Toolbar) findViewById(R.id.toolBar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must come after the findViewById calls, because updatePaneLayout reads the flipper and
        // the pane containers.
        updatePaneLayout();

        // On recreation the fragment manager restores the fragments itself; running handleIntent
        // again would replace them with new ones.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("right_fragment_expanded", rightFragmentExpanded);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the flipper child or pane widths, reading isDualPaneUi and the left pane width
        // from the current resources.
        updatePaneLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().onResumeRegisteredUser(getClass().getSimpleName());
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        if (menu != null) {
            // Reports the screen to analytics again each time a menu opens.
            Analytics.getInstance().onResumeRegisteredUser(getClass().getSimpleName());
        }

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Multi-window
        if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode() && item.getItemId() == android.R.id.home) {
            // In multi-window mode the home button goes to the form when one is present, and
            // performs a back press otherwise.
            if (getSupportFragmentManager().findFragmentByTag("DocumentFormFragment") != null) {
                // Leave the up action to the document form
                return false;
            } else {
                // selected home button
                onBackPressed();
                return true;
            }
        } else if (!rightFragmentExpanded) {
            // The left fragment is consulted only while it is on screen, that is while the reader
            // is collapsed.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_left);
            if (fragment != null && fragment.onOptionsItemSelected(item)) {
                return true;
            }
        }

        // The right fragment always gets a chance at the item, in any layout.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_right);
        if (fragment != null && fragment.onOptionsItemSelected(item)) {
            return true;
        }

        // Home that no fragment consumed falls back to back navigation, so it collapses the reader
        // or exits full screen before it leaves the activity.
        if (item.getItemId() == android.R.id.home) {
            // selected home button
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // hide edit menu option if document is shown in fullscreen PDF reader
        MenuItem editItem = menu.findItem(R.id.action_edit_doc);
        if (editItem != null) {
            // The edit action is hidden while the reader is expanded; setRightFragmentExpanded
            // calls invalidateOptionsMenu so this runs again after each toggle.
            editItem.setVisible(!rightFragmentExpanded);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // A hidden action bar means full-screen reading, and back first brings the bar back.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !actionBar.isShowing()) {
            exitFullScreen();
            return;
        } else if (containerFlipper == null) {
            // Without a flipper, back collapses an expanded reader before it leaves the activity.
            if (rightFragmentExpanded) {
                setRightFragmentExpanded(false);
                Log.v(TAG, "Exit from expanded reader.");
                return;
            }
        } else {
            // Child 1 is the reader when a flipper is present, as set in updatePaneLayout; back
            // returns to child 0.
            if (containerFlipper.getDisplayedChild() == 1) {
                setRightFragmentExpanded(false);
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onUpFromDocumentDetailsAndNotes() {
        navigateUp();
    }

    @Override
    public void onUpFromReader() {
        // Up from the reader only collapses it and keeps the activity open.
        setRightFragmentExpanded(false);
    }

    @Override
    public void onViewDocumentFromDocumentForm(Uri documentUri) {
        setRightFragmentExpanded(true);
    }

    @Override
    public void onDocCreateFormDiscarded() {
        navigateUp();
    }

    @Override
    public void onDocEditFormDiscarded() {
        navigateUp();
    }

    @Override
    public void onDocumentCreated(Uri docUri) {
        // A newly created document reopens as a viewer in a fresh instance, and this one finishes
        // so that back does not return to the create form.
        startActivity(DocumentActivity.createIntentForViewingDocument(this, docUri, false));
        finish();
    }

    /**
     * The edit form was added to the back stack under the "DocumentFormFragment" tag by
     * onEditDocumentRequested, so an inclusive pop removes it and shows the details fragment
     * below.
     */
    @Override
    public void onDocumentEdited(Uri docUri) {
        // Simulates user clicking back button
        getSupportFragmentManager().popBackStack("DocumentFormFragment",
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onEditDocumentRequested(Uri documentUri) {
        DocumentFormFragment fragment = DocumentFormFragment.newInstanceForEdit(documentUri);
        // Collapses first so that the left pane holding the form is visible.
        setRightFragmentExpanded(false);
        replaceLeftFragment(fragment, "DocumentFormFragment", true, PUSH_ANIMS);
    }

    @Override
    public void onDocumentNotFound() {
        // The launching intent, already carrying its extras, is reused as the result data.
        Intent data = getIntent();
        if (data == null) {
            data = new Intent();
        }
        data.putExtra(KEY_DOCUMENT_NOT_FOUND, true);
        data.putExtra(KEY_DOCUMENT_URI, documentUri);

        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    public void onDocumentFailedToOpen() {
        Toast.makeText(this, R.string.document_does_not_exist, Toast.LENGTH_SHORT).show();
        // Sends the user back to the root screen after the toast; this activity is not finished
        // here.
        startActivity(EvmetorRootActivity.createIntent(this, false, false));
    }

    @Override
    public void onTryingToEditDocumentWhenNotYetSynched() {
        Toast.makeText(this, R.string.need_to_sync_first, Toast.LENGTH_SHORT).show();
        // The third argument passes the current online state to the root screen.
        startActivity(EvmetorRootActivity.createIntent(this, false, PlatformUtils.isOnline(this)));
    }

    @Override
    public void onToolbarVisibilityToggle() {
        // Full screen toggles only while the reader is expanded; otherwise the call does nothing.
        if (rightFragmentExpanded) {
            if (getSupportActionBar().isShowing()) {
                getSupportActionBar().hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getSupportActionBar().show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    public void onExitingReader() {
        exitFullScreen();
    }

    @Override
    public void onFatalErrorOnPdfReader() {
        // After the reader is removed an expanded view has nothing left to show, so the activity
        // finishes.
        closeReaderFragment();
        if (rightFragmentExpanded) {
            finish();
        }
    }

    @Override
    public void onOpenDocumentPdfInternallyIfNothingLoaded(DocumentFile pdfFile) {
        // Opens the PDF only when the right pane has no loaded file, so an open document is not
        // replaced.
        boolean pdfLoaded = getFileUriLoadedInRightFragment() != null;
        if (!pdfLoaded) {
            openDocumentPdf(pdfFile, false);
        }
    }

    @Override
    public void onOpenDocumentPdfInternallyFromDocumentDetails(DocumentFile pdfFile) {
        // In single-pane mode the reader opens expanded, because it cannot sit beside the details.
        openDocumentPdf(pdfFile, !isDualPaneUi());
    }

    @Override
    public void onFullReaderToggle() {
        // Tells the reader about the layout change before the pane is resized.
        PsPdfReaderFragment fragment = findReaderFragment();
        if (fragment != null) {
            fragment.notifyLayoutChanged();
        }

        setRightFragmentExpanded(!rightFragmentExpanded);
    }

    @Override
    public void onFileBinaryCleared(DocumentFile file) {
        Uri uriInReader = getFileUriLoadedInRightFragment();
        // Reader URIs built by openDocumentPdf end with the file local id through withAppendedId,
        // so the last path segment is compared with it. For example, ".../files/42" matches a file
        // whose local id is 42.
        if (uriInReader != null && file.getFileLocalId() == Long.parseLong(uriInReader.getLastPathSegment())) {
            closeReaderFragment();
        }
    }

    @Override
    public void onOpenDocumentPdfExternally(DocumentFile pdfFile) {
        // The path is the configured files folder joined with the physical file name of the
        // document file.
        File pdfExternal = new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), pdfFile.getPhysicalFileName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            Uri pdfUri = FileProvider.getUriForFile(this,
                    "com.evmetor.provider",
                    pdfExternal);
            // On API 19 and below the intent carries a plain file URI; from API 20 on it carries
            // the FileProvider content URI. getUriForFile runs in both cases, so a bad path still
            // ends in the IllegalArgumentException handler.
            if (Build.VERSION.SDK_INT <= 19) {
                intent.setDataAndType(Uri.fromFile(pdfExternal), "application/pdf");
            } else {
                intent.setDataAndType(pdfUri, "application/pdf");
            }

            // The read grant lets the viewing app open the provider URI, and no history keeps the
            // viewer off the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.startActivity(intent);
        } catch (IllegalArgumentException e) {
            // In case pdf path is wrong
            Toast.makeText(this, R.string.external_files_folder_location_toast_message, Toast.LENGTH_SHORT).show();
            NewRelic.recordHandledException(e);
        } catch (ActivityNotFoundException e) {
            // No installed app can view the pdf
            Log.w(TAG, "No activity found to open pdf externally", e);
            NewRelic.recordHandledException(e);
        }
    }

    /**
     * Looks up the reader by the tag that openReaderFragment gives it. Committing with state loss
     * lets the removal happen even after the state has been saved.
     */
    public final void closeReaderFragment() {
        Fragment readerFragment = getSupportFragmentManager().findFragmentByTag("psPdfReaderFragment");
        if (readerFragment != null) {
            Log.d(TAG, "Closing reader");
            getSupportFragmentManager().beginTransaction().remove(readerFragment)
                    .commitAllowingStateLoss();
        }
    }

    public boolean isRightFragmentExpanded() {
        return rightFragmentExpanded;
    }

    /**
     * anim must be empty or hold four ids in setCustomAnimations order; a length from one to three
     * makes the array reads go out of bounds. The tag is used as the back stack name, which
     * popBackStack looks up in onDocumentEdited.
     */
    public void replaceLeftFragment(Fragment f, String tag, boolean addToBackStack, int... anim) {
        Log.d(TAG, "Fragment replace: " + f.getClass().getSimpleName());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (anim.length > 0) {
            transaction.setCustomAnimations(anim[0], anim[1], anim[2], anim[3]);
        }
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.replace(R.id.fragment_container_left, f, tag);
        transaction.commitAllowingStateLoss();

        // Reapplies menu and visibility flags so that the new left fragment matches the current
        // expansion.
        updateFragmentVisibility();
    }

    /**
     * Expands or collapses the reader pane and refreshes the layout and menu.
     */
    public final void setRightFragmentExpanded(boolean expand) {
        // All expansion changes go through here so that the flipper or pane widths, fragment
        // visibility and the edit menu item stay in step with the flag.
        this.rightFragmentExpanded = expand;
        updatePaneLayout();

        invalidateOptionsMenu();
    }

    /**
     * Undoes the full-screen state set by onToolbarVisibilityToggle; it does nothing when there is
     * no action bar.
     */
    public final void exitFullScreen() {
        if (getSupportActionBar() != null) {
            Log.v(TAG, "Exit from full screen.");
            getSupportActionBar().show();
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Without a flipper, the panes are resized. With one, the displayed child is set: 1 when
     * expanded, 0 otherwise.
     */
    public final void updatePaneLayout() {
        if (containerFlipper == null) {
            updateLayoutWidths();
        } else {
            if (rightFragmentExpanded) {
                containerFlipper.setDisplayedChild(1);
            } else {
                containerFlipper.setDisplayedChild(0);
            }
        }

        updateFragmentVisibility();
    }

    /**
     * Enables menus and visibility hints only for the fragments currently on screen.
     */
    public final void updateFragmentVisibility() {
        Fragment leftFragment = getSupportFragmentManager().findFragmentById(R.id
                .fragment_container_left);
        Fragment rightFragment = getSupportFragmentManager().findFragmentById(R.id
                .fragment_container_right);

        if (leftFragment != null) {
            // The left fragment counts as visible whenever the reader is not expanded, in both
            // layouts.
            boolean visible = !rightFragmentExpanded;
            // Trigger onPrepareOptionsMenu on left fragment when visible true (selected)
            leftFragment.setMenuVisibility(visible);
            leftFragment.setUserVisibleHint(visible);
        }
        if (rightFragment != null) {
            // The right fragment counts as visible when expanded, or in dual pane where it sits
            // beside the left one; a collapsed single-pane reader gets no menu.
            boolean visible = rightFragmentExpanded || isDualPaneUi();
            // Trigger onPrepareOptionsMenu on right fragment when visible true (selected)
            rightFragment.setMenuVisibility(visible);
            rightFragment.setUserVisibleHint(visible);
        }
    }

    public final void updateLayoutWidths() {
        // Widths set to 0 hide a pane. Expanded gives left 0 and right MATCH_PARENT; collapsed
        // dual pane gives left the left_fragment_width dimension and right the rest; collapsed
        // single pane gives left MATCH_PARENT and right 0.
        ViewGroup.LayoutParams paramsLeft = leftFragmentContainer.getLayoutParams();
        ViewGroup.LayoutParams paramsRight = rightFragmentContainer.getLayoutParams();

        if (rightFragmentExpanded) {
            paramsLeft.width = 0;
            paramsRight.width = ViewGroup.LayoutParams.MATCH_PARENT;

            leftFragmentContainer.setLayoutParams(paramsLeft);
            rightFragmentContainer.setLayoutParams(paramsRight);

            // The divider separates two visible panes, so it is hidden when only the reader shows.
            fragmentsDivider.setVisibility(View.GONE);
        } else {
            if (isDualPaneUi()) {
                paramsLeft.width = getResources().getDimensionPixelSize(R.dimen.left_fragment_width);
                paramsRight.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                paramsLeft.width = ViewGroup.LayoutParams.MATCH_PARENT;
                paramsRight.width = 0;
            }

            leftFragmentContainer.setLayoutParams(paramsLeft);
            rightFragmentContainer.setLayoutParams(paramsRight);

            fragmentsDivider.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    public Uri getFileUriLoadedInRightFragment() {
        PsPdfReaderFragment readerFragment = findReaderFragment();
        // Null when no reader is open; otherwise the reader reports its loaded file URI, which may
        // itself be null.
        return readerFragment == null ? null : readerFragment.getLoadedFile();
    }

    @Nullable
    public final PsPdfReaderFragment findReaderFragment() {
        Fragment readerFragment = getSupportFragmentManager().findFragmentByTag("psPdfReaderFragment");
        // Only openReaderFragment uses this tag, always with a PsPdfReaderFragment.
        return readerFragment == null ? null : (PsPdfReaderFragment) readerFragment;
    }

    public boolean isDualPaneUi() {
        // Read from resources on each call, so it follows the resource values of the current
        // configuration.
        return getResources().getBoolean(R.bool.is_dual_panel);
    }

    public final void handleIntent(Intent intent) {
        final String action = intent.getAction();

        // For example, an intent from createIntentForViewingDocument carries the URI under
        // "documentId", and the details fragment goes in without a back stack entry, so back
        // leaves the activity.
        if (Intent.ACTION_VIEW.equals(action)) {
            documentUri = intent.getParcelableExtra("documentId");
            if (documentUri != null) {
                replaceLeftFragment(DocumentDetailsAndNotesFragment.createInstance(documentUri),
                        DocumentDetailsAndNotesFragment.FRAGMENT_TAG, false);
            }
        }

        // The branches are separate ifs, but an intent has one action, so at most one of them
        // runs.
        if (Intent.ACTION_INSERT.equals(action)) {
            if (intent.hasExtra("docObject")) {
                DocumentX extDocument = intent.getParcelableExtra("docObject");
                Uri extDocPdfUri = intent.getParcelableExtra("pdfUri");
                String fileContentTicket = intent.getStringExtra("fileContentTicket");

                // The imported PDF opens in the reader first and the pane is collapsed, so the
                // form shows while the PDF sits in the right pane for dual pane.
                if (extDocPdfUri != null) {
                    openReaderFragment(extDocPdfUri);
                    setRightFragmentExpanded(false);
                }

                replaceLeftFragment(DocumentFormFragment.newInstanceForCreate(extDocument, extDocPdfUri, fileContentTicket),
                        "DocumentFormFragment", false);
            } else {
                // A create form with no source document, PDF or ticket opens empty.
                replaceLeftFragment(DocumentFormFragment.newInstanceForCreate(null, null, null),
                        "DocumentFormFragment", false);
            }
        }
    }

    public final void navigateUp() {
        // When up must rebuild the task, or this activity is the task root, as in a separate
        // adjacent task, the parent stack is started fresh and this one finishes; otherwise the
        // activity navigates up within the current task.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent).startActivities();
            finish();
        } else {
            NavUtils.navigateUpTo(this, upIntent);
        }
    }

    public final void openDocumentPdf(DocumentFile pdfFile, boolean fullscreenReader) {

        // isDestroyed exists only from API 17, so older devices skip this guard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isDestroyed()) {
                return;
            }
        }

        // Builds the files content URI from the local id, e.g. id 42 gives FILES_CONTENT_URI with
        // "/42" appended, the same form that onFileBinaryCleared parses.
        Uri requestedUri = ContentUris.withAppendedId(EvmetorContentProvider
                .FILES_CONTENT_URI, pdfFile.getFileLocalId());

        // equals returns false when nothing is loaded and the loaded URI is null, so the reader
        // opens.
        boolean alreadyLoaded = requestedUri.equals(getFileUriLoadedInRightFragment());
        if (!alreadyLoaded) {
            openReaderFragment(requestedUri);
        }
        // Expansion is applied even when the file is already loaded, so a second request can still
        // go full screen.
        if (fullscreenReader) {
            setRightFragmentExpanded(true);
        }
    }

    public final void openReaderFragment(Uri requestedUri) {
        Log.d(TAG, "openReaderFragment() called with: " + "requestedUri = [" + requestedUri + "]");

        // No reader fragment is committed once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        PsPdfReaderFragment readerFragment = PsPdfReaderFragment.createInstance(requestedUri);

        Log.d(TAG, "Opening reader for: " + requestedUri);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The "psPdfReaderFragment" tag is what findReaderFragment and closeReaderFragment search
        // for, and replace drops any earlier reader.
        transaction.replace(R.id.fragment_container_right, readerFragment, "psPdfReaderFragment");
        transaction.commitAllowingStateLoss();

        updateFragmentVisibility();
    }

    /**
     * Base for fragments hosted here: onAttach casts the host to DocumentActivity, so attaching to
     * another activity throws ClassCastException. On configuration changes it resizes the toolbar
     * to the action bar size of the new configuration.
     */
    @Instrumented
    public static abstract class DocumentFragment extends Fragment implements TraceFieldInterface {
        public Trace _nr_trace;
        public DocumentActivity activity;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            this.activity = (DocumentActivity) activity;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // The toolbar minimum height and layout height are both set, so it shrinks or grows
            // with the new action bar size, for example after a rotation.
            Toolbar toolbar = getActivity().findViewById(R.id.toolBar);
            // the current layout may not contain a toolbar
            if (toolbar != null) {
                int actionBarHeight = UIUtils.calculateActionBarSize(getActivity());

                toolbar.setMinimumHeight(actionBarHeight);
                ViewGroup.LayoutParams params = toolbar.getLayoutParams();
                params.height = actionBarHeight;
                toolbar.setLayoutParams(params);
            }
        }

        /**
         * Stores the trace that the New Relic instrumentation hands over in the public field.
         */
        @Override
        public void _nr_setTrace(Trace trace) {
            try {
                this._nr_trace = trace;
            } catch (Exception localException) {

            }
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onStop() {
            super.onStop();
        }
    }

}
