/*
 * Turns a cursor of document rows into a RecyclerView list headed by a single section title.
 * Position 0 is always the title and every later position p is built from cursor row p-1 on
 * demand, so no items are cached and each call to getItem re-reads the cursor and creates a new
 * DocumentX. getItemViewType and onBindViewHolder both go through getItem, so one bind reads a row
 * twice. Click and download listeners are attached once when a holder is created, and
 * setDocumentsWithFileCursor swaps the data source and redraws every row.
 */
package com.evmetor.ui.library_navigation.adapter;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evmetor.R;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentFileFactory;
import com.evmetor.model.DocumentFileList;
import com.evmetor.model.DocumentX;
import com.evmetor.model.DocumentXFactory;
import com.evmetor.model.PersonFactory;
import com.evmetor.ui.library_navigation.adapter_view_holder.DocumentViewHolder;
import com.evmetor.ui.library_navigation.adapter_view_holder.TitleViewHolder;
import com.evmetor.widget.FileDownloadView;

import java.util.Arrays;

public class DocumentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Column names the cursor is expected to carry; the factories and the _file_id test in
     * createDocumentItem read columns by name, so a query built with this projection supplies
     * every column they look up.
     */
    public static final String[] DOCUMENTS_PROJECTION = new String[]{
            "_document_id",
            "title",
            "year",
            "file_attached",
            "source",
            "authors",
            "starred",
            "read",
            "trashed",
            "fk_group_id",
            "metadata_state",
            "_file_id",
            "file_remote_id",
            "mime_type",
            "download_progress",
            "file_system_name"
    };

    public final DocumentXFactory documentXFactory;
    public final DocumentFileFactory documentFileFactory;
    public final View.OnClickListener itemClickListener;
    public final FileDownloadView.OnDownloadActionsListener downloadActionsListener;
    /**
     * Passed unchanged to each document holder's bind call.
     */
    public final boolean showFileDownload;
    /**
     * Null until setDocumentsWithFileCursor runs; getItemCount reports an empty list while it is
     * null.
     */
    public Cursor cursor;

    public DocumentsAdapter(boolean showFileDownload, View.OnClickListener itemClickListener, FileDownloadView.OnDownloadActionsListener downloadActionsListener) {
        this.itemClickListener = itemClickListener;
        this.downloadActionsListener = downloadActionsListener;
        documentXFactory = new DocumentXFactory();
        documentFileFactory = new DocumentFileFactory();
        this.showFileDownload = showFileDownload;
    }

    /**
     * Position 0 maps to the title, any other position p to cursor row p-1, so with 4 rows
     * position 4 reads row 3; there is no range or null check here, so callers must stay below
     * getItemCount.
     */
    public ListItem getItem(int position) {
        if (position == 0) {
            return createTitleItem(R.string.documents_title);
        } else {
            return createDocumentItem(position - 1);
        }
    }

    @Override
    public int getItemCount() {
        if (cursor == null) {
            return 0;
        }
        final int numItems = cursor.getCount();
        // An empty cursor yields 0 rather than 1, so a title with nothing under it is never shown.
        if (numItems == 0) {
            return 0;
        } else {
            return numItems + 1; // Extra item with the section title.
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getItemType();
    }

    /**
     * Moving the shared cursor changes its current row for every later reader, which is why each
     * item is built completely here before returning. The file is attached only when the row
     * carries a nonzero _file_id; otherwise the document's file list is left as the factory made
     * it. Authors come from the same row, passing 3 as it stands.
     */
    public final DocumentItem createDocumentItem(int position) {
        cursor.moveToPosition(position);
        DocumentX documentX = documentXFactory.createDocumentX(cursor);
        // getColumnIndex returns -1 for an absent column, so the first test keeps getLong from
        // being called with an invalid index; a NULL id reads as 0 on SQLite cursors and is
        // treated as no file.
        if (cursor.getColumnIndex("_file_id") > -1 && cursor.getLong(cursor.getColumnIndex("_file_id")) != 0L) {
            DocumentFile documentFile = documentFileFactory.createDocumentFile(cursor);
            // The file and document are linked both ways before the single-element list is set on
            // the document.
            documentFile.setDocumentX(documentX);
            documentX.setFiles(new DocumentFileList(Arrays.asList(documentFile)));
        }
        documentX.setAuthors(PersonFactory.createPersons(cursor, 3));
        return new DocumentItem(documentX);
    }

    public final ListItem createTitleItem(int title) {
        return new TitleItem(title);
    }

    /**
     * The casts hold because onCreateViewHolder created the holder for the same type value that
     * getItem reports for this position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = getItem(position);
        switch (item.getItemType()) {
            case DocumentItem.TYPE:
                DocumentViewHolder documentViewHolder = (DocumentViewHolder) holder;
                documentViewHolder.bind(((DocumentItem)item).docX, showFileDownload);
                break;
            case TitleItem.TYPE:
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                titleViewHolder.bind(TitleItem.resIdOf((TitleItem)item));
                break;
            default:
                throw new IllegalArgumentException("Cannot get view for item of type " + getItem(position));
        }
    }

    /**
     * Only document holders get the click listener, long-click support and the download listener;
     * title holders get no listener, so the header does not respond to taps.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case DocumentItem.TYPE:
                DocumentViewHolder documentViewHolder = DocumentViewHolder.create(parent);
                documentViewHolder.itemView.setOnClickListener(itemClickListener);
                documentViewHolder.itemView.setLongClickable(true);
                documentViewHolder.fileDownloadView.setOnDownloadActionsListener(downloadActionsListener);
                return documentViewHolder;
            case TitleItem.TYPE:
                return TitleViewHolder.create(parent);
            default:
                throw new IllegalArgumentException("Cannot get view for item of type " + viewType);
        }
    }

    /**
     * Replaces the cursor reference without closing the previous one, so the caller owns cursor
     * lifetimes; notifyDataSetChanged makes RecyclerView rebind every position.
     */
    public void setDocumentsWithFileCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public interface ListItem {
        int getItemType();
    }

    /**
     * The TYPE values 0 and 1 are the view type numbers RecyclerView passes back to
     * onCreateViewHolder.
     */
    public static class TitleItem implements ListItem {
        public static final int TYPE = 0;

        public final int titleResId;

        public TitleItem(int titleResId) {
            this.titleResId = titleResId;
        }

        public static int resIdOf(TitleItem titleItem) {
            return titleItem.titleResId;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }

        public int getTitleResId() {
            return titleResId;
        }
    }

    public static class DocumentItem implements ListItem {
        public static final int TYPE = 1;

        public final DocumentX docX;

        public DocumentItem(DocumentX docX) {
            this.docX = docX;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }
    }
}
