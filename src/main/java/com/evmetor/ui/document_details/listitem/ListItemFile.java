/*
 * Row for one document file: it shows the file name and a human-readable size and, for
 * downloadable files, a download state view plus an overflow menu. Taps on the download view's
 * actions and on the menu's download or delete entries are forwarded to the ListItemFileListener
 * with this row's file, and nothing happens when the listener is null. downloadView holds the view
 * bound last, which onItemClicked uses.
 */
package com.evmetor.ui.document_details.listitem;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evmetor.R;
import com.evmetor.model.DocumentFile;
import com.evmetor.util.UIUtils;
import com.evmetor.widget.FileDownloadView;
import com.evmetor.widget.FileDownloadView$OnDownloadActionsListener;

import unnamed.MenuOpenClickListener;
import com.evmetor.ui.OnDocumentFileDeleteRequestedListener;
import com.evmetor.ui.OnDocumentFileOpenRequestedListener;
import com.evmetor.ui.OnFileDownloadActionsListener;

public class ListItemFile implements PopupMenu.OnMenuItemClickListener, ListItem, FileDownloadView$OnDownloadActionsListener {
    private final DocumentFile file;
    private ListItemFile.ListItemFileListener listener;
    /**
     * Set on each bind; it stays null until getView has run, which onItemClicked checks for.
     */
    private FileDownloadView downloadView;

    // Accessor used by the helper classes in the unnamed package
    public static DocumentFile getFile(ListItemFile item) {
        return item.file;
    }

    public ListItemFile(DocumentFile file, ListItemFile.ListItemFileListener listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_document_details_file, null, false);
        }

        bindView(convertView);

        return convertView;
    }

    @Override
    public ListItem.Type getItemType() {
        return ListItem.Type.FILE;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    private void bindView(View convertView) {
        TextView filenameTextView = (TextView) convertView.findViewById(R.id.file_name);
        TextView filesizeTextView = (TextView) convertView.findViewById(R.id.file_details);
        filenameTextView.setText(file.getPhysicalFileName());
        filesizeTextView.setText(UIUtils.toHumanString(file.getFileSize()));

        downloadView = (FileDownloadView) convertView.findViewById(R.id.file_state);
        // The file is stored as the view's tag, so code holding only the view can find the file it
        // shows.
        downloadView.setTag(file);
        // A non-downloadable file hides the state view with INVISIBLE, so the view still takes its
        // space, and the menu is not wired at all.
        if (file.isDownloadable()) {
            downloadView.setVisibility(View.VISIBLE);

            View menuButton = convertView.findViewById(R.id.overflow_menu_imageview);

            // A new PopupMenu is built on every bind, anchored to the overflow button and opened
            // by the click listener set below; this row handles its item clicks.
            PopupMenu menu = new PopupMenu(convertView.getContext(), convertView.findViewById(R.id.overflow_menu_imageview));
            menuButton.setOnClickListener(new MenuOpenClickListener(this, menu));
            menu.getMenuInflater().inflate(R.menu.menu_pdf_list_item, menu.getMenu());
            menu.setOnMenuItemClickListener(this);

            // The state view is filled from the file's current download state and reports its
            // action taps back to this row.
            downloadView.populateFileDownloadView(file.getDownloadState());
            downloadView.setOnDownloadActionsListener(this);

        } else { // file is not downloadable
            downloadView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Forwards a click on the list item to the download view
     */
    public void onItemClicked() {
        // Does nothing before the first bind; after that it triggers the download view's click
        // listener as if the view were tapped.
        if (downloadView != null) {
            downloadView.callOnClick();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true only when a listener exists and the item is download or delete; any other
        // id, or a missing listener, returns false and leaves the click unhandled.
        boolean result = true;
        if (listener != null) {
            switch (item.getItemId()) {
                // Overflow menu: Download this PDF
                case R.id.action_download_pdf:
                    listener.onDownloadFileRequested(file);
                    break;

                // Overflow menu: Delete PDF
                case R.id.action_delete_pdf:
                    listener.onDeleteFileRequested(file);
                    break;

                default:
                    result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void onDownloadClicked(FileDownloadView fileDownloadView) {
        if (listener != null) {
            listener.onDownloadFileRequested(file);
        }
    }

    @Override
    public void onCancelClicked(FileDownloadView fileDownloadView) {
        if (listener != null) {
            listener.onCancelDownloadRequested(file);
        }
    }

    @Override
    public void onOpenInternallyClicked(FileDownloadView fileDownloadView) {
        if (listener != null) {
            listener.onOpenDocumentPdfInternally(file);
        }
    }

    @Override
    public void onOpenExternallyClicked(FileDownloadView fileDownloadView) {
        if (listener != null) {
            listener.onOpenDocumentPdfExternally(file);
        }
    }

    /**
     * Listener for ListItemFile callback requests
     */
    public interface ListItemFileListener extends OnDocumentFileDeleteRequestedListener, OnDocumentFileOpenRequestedListener, OnFileDownloadActionsListener {


    }
}
