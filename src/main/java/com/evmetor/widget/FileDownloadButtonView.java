/*
 * Shows the download status with three overlapping buttons (download, cancel and read) and a
 * progress bar, switched by the FileDownloadView state callbacks. After the superclass
 * constructor, initViews inflates the layout, tags each button with this view and registers this
 * view for its clicks and long clicks. Each doPopulate method leaves at most one button visible,
 * and the progress bar shows only in the in-progress state. setEnabled passes the enabled flag to
 * the buttons and dims them.
 */
package com.evmetor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.evmetor.R;

/**
 * A view displaying the current file download status
 */
public class FileDownloadButtonView extends FileDownloadView {

    public ImageButton downloadButton;
    public ImageButton cancelButton;
    public ImageButton readButton;
    public ProgressBar progressBar;

    public FileDownloadButtonView(Context context) {
        super(context);
        initViews(context);
    }

    public FileDownloadButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FileDownloadButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public final void initViews(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.view_file_download_button, this, true);

        downloadButton = findViewById(R.id.downloadButton);
        // With the tag, code that receives only the clicked button can reach the owning
        // FileDownloadButtonView through getTag.
        downloadButton.setTag(this);
        downloadButton.setOnClickListener(this);
        downloadButton.setOnLongClickListener(this);

        cancelButton = findViewById(R.id.cancelDownloadButton);
        cancelButton.setTag(this);
        cancelButton.setOnClickListener(this);
        cancelButton.setOnLongClickListener(this);

        readButton = findViewById(R.id.readButton);
        readButton.setTag(this);
        readButton.setOnClickListener(this);
        readButton.setOnLongClickListener(this);

        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // View.setEnabled does not cascade to child views, so each button is enabled or disabled
        // separately.
        downloadButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        readButton.setEnabled(enabled);

        if (!enabled) {
            // The resource holds the amount to remove from full opacity. For example, a value of
            // 128 gives (255 - 128) / 255 ≈ 0.50 alpha.
            float alpha = (255 - getResources().getInteger(R.integer.disabled_images_alpha)) / 255f;
            downloadButton.setAlpha(alpha);
            cancelButton.setAlpha(alpha);
            readButton.setAlpha(alpha);
        } else {
            downloadButton.setAlpha(1f);
            cancelButton.setAlpha(1f);
            readButton.setAlpha(1f);
        }
    }

    @Override
    public void doPopulateFileDownloadViewsForNotDownloaded() {

        downloadButton.setVisibility(VISIBLE);
        // INVISIBLE keeps the space of the hidden buttons reserved, so switching states does not
        // shift the layout.
        cancelButton.setVisibility(INVISIBLE);
        readButton.setVisibility(INVISIBLE);

        progressBar.setVisibility(INVISIBLE);
    }

    @Override
    public void doPopulateFileDownloadViewsForInProgress(int percentage) {
        downloadButton.setVisibility(INVISIBLE);
        cancelButton.setVisibility(VISIBLE);
        readButton.setVisibility(INVISIBLE);

        progressBar.setVisibility(VISIBLE);
        // The percentage is passed on as given, and ProgressBar clamps it to its own 0 to max
        // range.
        progressBar.setProgress(percentage);
    }

    @Override
    public void doPopulateFileDownloadViewsForDownloaded() {
        downloadButton.setVisibility(INVISIBLE);
        cancelButton.setVisibility(INVISIBLE);
        readButton.setVisibility(VISIBLE);

        progressBar.setVisibility(INVISIBLE);
    }

    @Override
    public void doPopulateFileDownloadViewsForNoFiles() {
        // Hides every child, leaving an empty frame when there is nothing to download.
        downloadButton.setVisibility(INVISIBLE);
        cancelButton.setVisibility(INVISIBLE);
        readButton.setVisibility(INVISIBLE);

        progressBar.setVisibility(INVISIBLE);
    }
}
