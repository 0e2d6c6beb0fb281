/*
 * Shows documents from a database cursor as checkable rows and keeps the chosen ones in a map
 * keyed by remote id. Each bind moves the cursor and rebuilds a DocumentX, with an optional
 * attached file and its authors, then marks the row checked when its id is in the map. Check
 * changes from SelectableDocumentViewHolder update the map, and getSelectedDocuments copies its
 * values out, both for saving state and for returning selections to the post screen.
 */
package com.evmetor.ui.news_feed.post;

import android.database.Cursor;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewGroup;

import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentFileFactory;
import com.evmetor.model.DocumentFileList;
import com.evmetor.model.DocumentX;
import com.evmetor.model.DocumentXFactory;
import com.evmetor.model.PersonFactory;
import com.evmetor.sdk.model.Person;
import com.evmetor.ui.news_feed.model.SelectableDocument;
import com.evmetor.util.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserPostDocumentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SelectableDocumentViewHolder.DocumentSelectable {

    /**
     * Lists documents from a cursor and allows selecting them.
     */

    public interface AddDocumentListener {
        void onSelectedDocumentsUpdated(List<SelectableDocument> selectedDocuments);
    }

    //Constant for document Adapter
    public static final String[] DOCUMENTS_PROJECTION = {
            "_document_id",
            "document_remote_id",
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
    };

    private Cursor cursor;

    private final DocumentXFactory documentFactory;
    private final DocumentFileFactory documentFileFactory;

    private final StringBuilder authorsBuilder = new StringBuilder();

    private final AddDocumentListener listener;

    /**
     * Keyed by remote id, so selecting the same document twice keeps one entry and removal needs
     * only the id.
     */
    private final Map<String, SelectableDocument> selectedDocuments = new HashMap<>();

    public UserPostDocumentsAdapter(AddDocumentListener listener, List<SelectableDocument> preSelectedIds) {
        this.listener = listener;
        documentFactory = new DocumentXFactory();
        documentFileFactory = new DocumentFileFactory();
        replaceSelectedDocuments(preSelectedIds);
    }

    private void replaceSelectedDocuments(List<SelectableDocument> preSelectedIds) {
        selectedDocuments.clear();
        // The list must not be null because isEmpty is called on it; an empty list just leaves the
        // map cleared.
        if(!preSelectedIds.isEmpty()){
            for (SelectableDocument selectableDocument : preSelectedIds) {
                selectedDocuments.put(selectableDocument.getRemoteId(), selectableDocument);
            }
        }

    }

    public void setDocumentsWithFileCursor(Cursor cursor) {
        this.cursor = cursor;
        // A new cursor can change every row, so the whole list is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A missing cursor counts as an empty list; a cursor with 12 rows gives 12.
        return cursor == null || cursor.getCount() == 0 ? 0 : cursor.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Every call reads the cursor and builds a full item; loadItem only ever returns a
        // DocumentItem, so this is always 1.
        return getItem(position).getItemType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int inflatedResId) {
        // This parameter holds the view type returned by getItemViewType, not a layout id.
        switch (inflatedResId) {
            case DocumentItem.TYPE:
                return SelectableDocumentViewHolder.create(this, parent);

            default:
                throw new IllegalArgumentException("Cannot get view for item of type "
                        + inflatedResId);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ListItem item = getItem(position);
        switch (item.getItemType()) {
            case DocumentItem.TYPE:
                SelectableDocumentViewHolder documentViewHolder = (SelectableDocumentViewHolder) viewHolder;
                DocumentItem documentItem = (DocumentItem) item ;
                // A row is checked when its remote id is in the map, so selections survive
                // scrolling and cursor swaps.
                boolean selected = selectedDocuments.get(documentItem.docX.getRemoteId()) != null;
                documentViewHolder.bind(documentItem.docX, selected);
                break;

            default:
                throw new IllegalArgumentException("Cannot get view for item of type "
                        + getItem(position));
        }
    }

    public ListItem getItem(int position) {
        return loadItem(position);
    }

    private DocumentItem loadItem(int position) {

        // The factories below read whatever row the cursor is on, so this move must come first.
        cursor.moveToPosition(position);

        DocumentX doc = documentFactory.createDocumentX(cursor);

        int fileIdColumn = cursor.getColumnIndex("_file_id");
        // A file is attached only when the cursor has a _file_id column with a nonzero value; a
        // value of 0 or an absent column leaves the document without files.
        if (fileIdColumn > -1 && cursor.getLong(fileIdColumn) != 0) {
            DocumentFile documentFile = documentFileFactory.createDocumentFile(cursor);
            documentFile.setDocumentX(doc);
            DocumentFileList fileList = new DocumentFileList(Arrays.asList(documentFile));
            doc.setFiles(fileList);
        }

        // Authors come from the same cursor row and supply the text that bindAuthors shows.
        List<Person> persons = PersonFactory.createPersons(cursor, 30);
        doc.setAuthors(persons);

        return new DocumentItem(doc);
    }


    @Override
    public void onDocumentSelected(DocumentX document, boolean selected) {
        // The snapshot keeps the id, the title and the formatted authors, which is enough for the
        // post screen to list the attachment without the cursor.
        SelectableDocument  selectableDocument= toSelectableDocument(document);

        if (selected) {
            selectedDocuments.put(document.getRemoteId(), selectableDocument);
        } else {
            selectedDocuments.remove(document.getRemoteId());
        }
    }

    /**
     * Get the formatted author string representation
     *
     * @param document attached document with author
     * @return SelectableDocument instance
     */
    private SelectableDocument toSelectableDocument(DocumentX document) {
        // This is a shared builder, emptied so that each call formats only this document's
        // authors.
        authorsBuilder.setLength(0);
        String authors = UIUtils.formatAuthorsString(document.getAuthors(), authorsBuilder);
        return new SelectableDocument(document.getRemoteId(), document.getTitle(), authors);
    }

    /**
     * Remove single selected id
     * @param selectedRemoteId remote Id to be removed
     */
    public void removeSelectedDocument(String selectedRemoteId) {
        // Rows are not rebound here, so a visible row keeps its checkbox state until it is next
        // bound.
        selectedDocuments.remove(selectedRemoteId);
    }

    public void setSelectedDocuments(List<SelectableDocument> selectedDocuments) {
        replaceSelectedDocuments(selectedDocuments);
        notifyDataSetChanged();
    }

    public ArrayList<SelectableDocument> getSelectedDocuments() {
        // Returns a fresh list in HashMap iteration order, not selection order; an empty map gives
        // an empty list, never null.
        ArrayList<SelectableDocument> documents = new ArrayList<>();
        if(!selectedDocuments.isEmpty()) {
            for (Map.Entry<String,SelectableDocument > s: selectedDocuments.entrySet()) {
                documents.add(s.getValue());
            }
        }

        return documents;
    }

    public interface ListItem {
        int getItemType();
    }

    public static class DocumentItem implements ListItem {

        public static final int TYPE = 1;
        public final DocumentX docX;

        public DocumentItem(DocumentX doc) {
            this.docX = doc;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }
    }
}
