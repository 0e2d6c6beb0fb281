/*
 * Panel form of the download status: a divider, one icon, a text label and a progress bar,
 * restyled for each state instead of swapping separate buttons. initViews only inflates the layout
 * and finds the views; no click listeners are registered here. For not downloaded, in progress and
 * downloaded, each callback sets the background, divider, icon, progress visibility, label text
 * and text colour, so moving between those three leaves no styling from the previous state.
 */
package com.evmetor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmetor.R;

/**
 * A view displaying the current file download status
 */
public class FileDownloadPanelView extends FileDownloadView {

    public View divider;
    public ImageView downloadIcon;
    public TextView downloadText;
    public ProgressBar progressBar;

    public FileDownloadPanelView(Context context) {
        super(context);
        initViews(context);
    }

    public FileDownloadPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FileDownloadPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public final void initViews(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.view_file_download_panel, this, true);

        divider = findViewById(R.id.divider);
        // The icon uses the downloadButton id from the panel layout.
        downloadIcon = findViewById(R.id.downloadButton);
        downloadText = findViewById(R.id.downloadText);

        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    public void doPopulateFileDownloadViewsForNotDownloaded() {

        setBackgroundResource(R.color.background_grey_lighter);

        divider.setVisibility(VISIBLE);
        divider.setBackgroundResource(R.color.grey_light);

        downloadIcon.setVisibility(VISIBLE);
        downloadIcon.setImageResource(R.drawable.ic_download);

        progressBar.setVisibility(INVISIBLE);

        downloadText.setText(R.string.download_panel_download);
        downloadText.setTextColor(this.getResources().getColor(R.color.material_primary_dark));
    }

    @Override
    public void doPopulateFileDownloadViewsForInProgress(int percentage) {
        setBackgroundResource(R.color.background_grey_lighter);

        divider.setVisibility(VISIBLE);
        divider.setBackgroundResource(R.color.grey_light);

        downloadIcon.setVisibility(VISIBLE);
        // While a download runs, the same icon spot shows the cancel image, so one view stands for
        // download, cancel or read depending on the state.
        downloadIcon.setImageResource(R.drawable.ic_downloadcancel);

        progressBar.setVisibility(VISIBLE);
        // The value goes straight to the bar, which clamps it to its range.
        progressBar.setProgress(percentage);

        downloadText.setText(R.string.download_panel_downloading);
        downloadText.setTextColor(this.getResources().getColor(R.color.material_primary_dark));
    }

    @Override
    public void doPopulateFileDownloadViewsForDownloaded() {

        // The background and divider are painted the same blue so the divider blends in, and the
        // label turns white to contrast with it.
        setBackgroundResource(R.color.blue);

        divider.setVisibility(VISIBLE);
        divider.setBackgroundResource(R.color.blue);

        downloadIcon.setVisibility(VISIBLE);
        downloadIcon.setImageResource(R.drawable.ic_read);

        progressBar.setVisibility(INVISIBLE);

        downloadText.setText(R.string.download_panel_read);
        downloadText.setTextColor(this.getResources().getColor(android.R.color.white));
    }

    @Override
    public void doPopulateFileDownloadViewsForNoFiles() {

        // Passing null removes the background entirely instead of choosing a colour.
        setBackground(null);

        divider.setVisibility(INVISIBLE);

        downloadIcon.setVisibility(INVISIBLE);

        progressBar.setVisibility(INVISIBLE);

        // Literal text rather than a string resource, and the text colour is not set, so it stays
        // as the previous state left it.
        downloadText.setText("NOT FILES");
    }
}
