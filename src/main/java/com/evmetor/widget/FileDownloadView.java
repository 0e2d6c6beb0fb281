package com.evmetor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.evmetor.database.FilesTable;
import com.evmetor.model.DocumentFile;

/**
 * View which contains the logic for entering the download progress, available download states and download actions:
 * - none (download)
 * - downloading (cancel)
 * - downloaded (internal open, external open)
 */
public abstract class FileDownloadView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {

    public DocumentFile docFile;
    public OnDownloadActionsListener listener;
    /**
     * Encodes the state: null means no files, -1 not downloaded, 101 downloaded, and any other
     * value is the download percentage. It stays null until populateFileDownloadView is called.
     */
    public Integer downloadState = null;

    public interface OnDownloadActionsListener {
        public void onOpenInternallyClicked(DocumentFile docFile);
        public void onOpenExternallyClicked(DocumentFile docFile);
        public void onDownloadStartClicked(DocumentFile docFile);
        public void onDownloadCancelClicked(DocumentFile docFile);
    }

    public FileDownloadView(Context context) {
        super(context);
    }

    public FileDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileDownloadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("unused")
    public final OnDownloadActionsListener getListener() {
        return this.listener;
    }

    /**
     * Subclasses must populate the view with a download status of no-file.
     */
    public abstract void doPopulateFileDownloadViewsForNoFiles();

    /**
     * Subclasses must populate the view with a download status of not-downloaded.
     */
    public abstract void doPopulateFileDownloadViewsForNotDownloaded();

    /**
     * Subclasses must populate the view with a download status of downloading.
     *
     * @param percentDownloaded the current download state
     */
    public abstract void doPopulateFileDownloadViewsForInProgress(int percentDownloaded);

    /**
     * Subclasses must populate the view with a download status of downloaded.
     */
    public abstract void doPopulateFileDownloadViewsForDownloaded();

    @Override
    public final void onClick(View view) {
        // Clicks are ignored until both a state and a listener have been set.
        if (this.downloadState != null && this.listener != null) {
            switch (this.downloadState) {
                case FilesTable.PROGRESS_NOT_DOWNLOADED:
                    this.listener.onDownloadStartClicked(this.docFile);
                    break;
                case FilesTable.PROGRESS_DOWNLOADED:
                    this.listener.onOpenInternallyClicked(this.docFile);
                    break;
                // Any state other than -1 and 101 counts as in progress, so a click cancels the
                // download.
                default:
                    this.listener.onDownloadCancelClicked(this.docFile);
                    break;
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (this.downloadState != null && this.listener != null) {
            // Only a downloaded file has a long-press action. The event is still consumed in every
            // state, so a long press never also fires a click.
            if (downloadState == FilesTable.PROGRESS_DOWNLOADED) {
                this.listener.onOpenExternallyClicked(this.docFile);
            }
        }
        return true;
    }

    /**
     * Populates and enables (or disables if necessary) the views which show the progress of a document's file download.
     *
     * @param downloadState -1 if not downloaded, 101 if downloaded, any other value while downloading,
     *                      or null if there are no files
     */
    public final void populateFileDownloadView(Integer downloadState) {
        this.downloadState = downloadState;
        // With no files the view is not clickable. Every non-null state makes it clickable.
        this.setClickable(downloadState != null);

        if (downloadState == null) {
            doPopulateFileDownloadViewsForNoFiles();
        } else {
            switch (downloadState) {
                case FilesTable.PROGRESS_NOT_DOWNLOADED:
                    doPopulateFileDownloadViewsForNotDownloaded();
                    break;
                case FilesTable.PROGRESS_DOWNLOADED:
                    doPopulateFileDownloadViewsForDownloaded();
                    break;
                default:
                    // The state value itself is passed as the percentage, so 42 means 42%
                    // downloaded.
                    doPopulateFileDownloadViewsForInProgress(downloadState);
            }
        }
    }

    public final void setDocFile(DocumentFile docFile) {
        this.docFile = docFile;
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void setOnClickListener(View.OnClickListener l) {
        // Throws because clicks must go through onClick, which routes them by download state.
        throw new RuntimeException("This view handles the onClick event by itself. " +
                "Use #setOnDownloadActionsListener(OnDownloadActionsListener) instead.");
    }

    public final void setOnDownloadActionsListener(OnDownloadActionsListener l) {
        this.listener = l;
        // Calls super because this class's own overrides throw. The view registers itself as the
        // handler for both clicks and long clicks.
        super.setOnClickListener(this);
        super.setOnLongClickListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void setOnLongClickListener(View.OnLongClickListener l) {
        throw new RuntimeException("This view handles the onLongClick event by itself. " +
                "Use #setOnDownloadActionsListener(OnDownloadActionsListener) instead.");
    }
}
