/*
 * Feeds a list view from a cursor of documents joined with their files, with one title row placed
 * before the document rows. getItem maps position 0 to the title and each later position to cursor
 * row position minus one, building a fresh DocumentX with at most one attached file on every call
 * instead of caching it. getView picks a row factory by item type and, for document rows, wires
 * the row's FileDownloadView back to this adapter so its clicks reach the listener set through
 * setListener, along with the DocumentFile tagged on that view. A cursor must be supplied through
 * setDocumentsWithFileCursor before any rows appear.
 */
package com.evmetor.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evmetor.R;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentFileFactory;
import com.evmetor.model.DocumentFileList;
import com.evmetor.model.DocumentX;
import com.evmetor.model.DocumentXFactory;
import com.evmetor.model.PersonFactory;
import com.evmetor.ui.OnDocumentFileOpenRequestedListener;
import com.evmetor.ui.item_view_factory.DocumentItemViewFactory;
import com.evmetor.ui.item_view_factory.TitleItemViewFactory;
import com.evmetor.widget.FileDownloadView;

import java.util.Arrays;

public class DocumentsAdapter extends BaseAdapter implements FileDownloadView.OnDownloadActionsListener{

    /**
     * Callbacks the host implements; each receives the DocumentFile stored as the tag of the row's
     * download view, which is null for a document whose getPrimaryFile returned null.
     */
    public interface DocumentsAdapterListener extends OnDocumentFileOpenRequestedListener {
        void onDownloadFileRequested(DocumentFile file);
        void onCancelDownloadRequesteded(DocumentFile file);
    }

    private final Context context;
    private final DocumentXFactory documentXFactory;
    private final DocumentFileFactory documentFileFactory;
    private final DocumentItemViewFactory documentItemViewFactory;
    private final TitleItemViewFactory titleItemViewFactory;
    /**
     * Null until setDocumentsWithFileCursor is called; getCount treats null as an empty list.
     */
    private Cursor documentsCursor;
    /**
     * May stay null; each click callback checks it and drops the click when it is unset.
     */
    private DocumentsAdapterListener listener;

    /**
     * Shared type of the title and document rows; its getItemType value doubles as the Android
     * view type, so it must stay within 0 to getViewTypeCount() - 1.
     */
    public static interface ListItem {
        int getItemType();
    }

    public static class TitleItem implements ListItem {
        /**
         * Used directly as the view type, so it must differ from DocumentItem.TYPE and stay below
         * getViewTypeCount().
         */
        public static final int TYPE = 0;

        private final int titleResId;

        public TitleItem(int titleResId){
            this.titleResId = titleResId;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }

        public int getTitleResId(){
            return titleResId;
        }
    }

    public static class DocumentItem implements ListItem {
        public static final int TYPE = 1;

        public final DocumentX docX;

        public DocumentItem(DocumentX document){
            this.docX = document;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }
    }

    /**
     * Columns the query should return; loadDocumentItem looks up _file_id by name before it builds
     * a file, and treats a value of 0 there as no attached file.
     */
    public static final String[] DOCUMENTS_PROJECTION = new String[]{
            "_document_id",
            "title",
            "document_remote_id",
            "year",
            "file_attached",
            "source",
            "authors",
            "starred",
            "trashed",
            // file joined columns:
            "_file_id",
            "file_remote_id",
            "mime_type",
            "download_progress",
            "file_system_name"
    };

    public DocumentsAdapter(Context context){
        this.context = context;
        this.documentXFactory = new DocumentXFactory();
        this.documentFileFactory = new DocumentFileFactory();
        this.documentItemViewFactory = new DocumentItemViewFactory(context);
        this.titleItemViewFactory = new TitleItemViewFactory(context);
    }

    public void setListener(DocumentsAdapterListener listener){
        this.listener = listener;
    }

    /**
     * Swaps the data source and redraws the list; passing null empties it, because getCount then
     * returns 0.
     */
    public void setDocumentsWithFileCursor(Cursor documentsWithFileCursor){
        this.documentsCursor = documentsWithFileCursor;
        notifyDataSetChanged();
    }

    @Override
    public ListItem getItem(int position){
        ListItem result;
        if(position == 0)
            result = createTitleItem(R.string.folder_title_file);
        else
            result = loadDocumentItem(position - 1);
        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // With zero documents there are zero rows, not a lone title, so the header appears only
        // above real content; 5 documents give 6 rows.
        int count = 0;
        if(documentsCursor != null){
            int docsCount = documentsCursor.getCount();
            if(docsCount != 0)
                count = docsCount + 1; // + 1 because of the title item
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Builds the whole item only to read its type; the values 0 and 1 match the two types from
        // getViewTypeCount, so the list recycles title rows and document rows separately.
        return getItem(position).getItemType();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = getItem(position);
        View view;
        switch (item.getItemType()) {
            case TitleItem.TYPE:
                view = getTitleView(convertView, parent, (TitleItem) item);
                break;
            case DocumentItem.TYPE:
                view = getDocumentView(convertView, parent, (DocumentItem) item);
                break;
            default:
                // The message calls getItem a second time just to describe the item.
                throw new IllegalArgumentException("Cannot get view for item of type " + getItem(position));
        }
        return view;
    }

    private ListItem createTitleItem(int titleResId){
        return new TitleItem(titleResId);
    }

    private DocumentItem loadDocumentItem(int position){
        // The cursor position is shared state, so this move must come before every read below,
        // including the factory calls that read the current row.
        documentsCursor.moveToPosition(position);
        DocumentX docX = documentXFactory.createDocumentX(documentsCursor);
        // getColumnIndex returns -1 for a missing column, so a cursor without the file join yields
        // a document with no files instead of failing.
        if(documentsCursor.getColumnIndex("_file_id") > -1){
            long fileId = documentsCursor.getLong(documentsCursor.getColumnIndex("_file_id"));
            // A file id of 0 is treated as no attached file; only a nonzero id builds a
            // DocumentFile from the same cursor row.
            if(fileId != 0){
                DocumentFile primaryFile = documentFileFactory.createDocumentFile(documentsCursor);
                // Links both ways: the file points to its document, and the document holds a
                // one-element list that getDocumentView later reads back through getPrimaryFile.
                primaryFile.setDocumentX(docX);
                docX.setFiles(new DocumentFileList(Arrays.asList(primaryFile)));
            }
        }
        // Authors are parsed from the current row as well, so this also depends on the
        // moveToPosition above.
        docX.setAuthors(PersonFactory.parsePersonColumn(documentsCursor));
        return new DocumentItem(docX);
    }

    private View getTitleView(View convertView, ViewGroup parent, TitleItem item){
        return titleItemViewFactory.getView(convertView, parent, item.getTitleResId());
    }

    private View getDocumentView(View convertView, ViewGroup parent, DocumentItem item){
        DocumentX docX = item.docX;
        View docView = documentItemViewFactory.getView(convertView, parent, docX);
        // The row layout must contain a FileDownloadView with id download_container; otherwise the
        // calls below fail on a null view.
        FileDownloadView fileDownloadView = (FileDownloadView) docView.findViewById(R.id.download_container);
        DocumentFile primaryFile = docX.getPrimaryFile();
        // The tag carries the file to the click callbacks, since this one adapter listens to every
        // row; it is reset on each bind, so a recycled view never keeps an earlier row's file.
        fileDownloadView.setTag(primaryFile);
        // A document without a file passes a null download state to the view.
        fileDownloadView.populateFileDownloadView(primaryFile != null ? primaryFile.getDownloadState() : null);
        fileDownloadView.setOnDownloadActionsListener(this);
        return docView;
    }

    /**
     * The four click callbacks all forward the tagged DocumentFile and silently drop the click
     * when no listener is set.
     */
    @Override
    public void onDownloadClicked(FileDownloadView view) {
        if(listener != null){
            listener.onDownloadFileRequested((DocumentFile) view.getTag());
        }
    }

    @Override
    public void onCancelClicked(FileDownloadView view) {
        if(listener != null){
            listener.onCancelDownloadRequesteded((DocumentFile) view.getTag());
        }
    }

    @Override
    public void onOpenInternallyClicked(FileDownloadView view) {
        if(listener != null){
            // The open actions go to the PDF callbacks inherited from
            // OnDocumentFileOpenRequestedListener.
            listener.onOpenDocumentPdfInternally((DocumentFile) view.getTag());
        }
    }

    @Override
    public void onOpenExternallyClicked(FileDownloadView view) {
        if(listener != null){
            listener.onOpenDocumentPdfExternally((DocumentFile) view.getTag());
        }
    }
}
