/*
 * Backs the document details ListView with a flat list of row objects, each of which builds its
 * own view, reports whether it is enabled and supplies a type used for view recycling. Rows are
 * built only once both the document and the identifier id-to-label map have been supplied, in
 * either order. Each setter triggers a full rebuild, and the list refreshes only when the caller
 * then calls notifyDataSetChanged. File rows call back into the adapter, which forwards their
 * download, delete and open requests to the listener set with setListener.
 */
package com.evmetor.ui.document_details;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evmetor.R;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentFileList;
import com.evmetor.model.DocumentX;
import com.evmetor.ui.document_details.listitem.ListItem;
import com.evmetor.ui.document_details.listitem.ListItemAbstractPreview;
import com.evmetor.ui.document_details.listitem.ListItemAddFile;
import com.evmetor.ui.document_details.listitem.ListItemFile;
import com.evmetor.ui.document_details.listitem.ListItemIdentifier;
import com.evmetor.ui.document_details.listitem.ListItemLabel;
import com.evmetor.ui.document_details.listitem.ListItemMain;
import com.evmetor.ui.document_details.listitem.ListItemTagsPreview;
import com.evmetor.ui.document_details.listitem.ListItemTypeItem;
import com.evmetor.ui.document_details.listitem.ListItemUrl;
import com.evmetor.ui.item_view_factory.LabelItemViewFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.evmetor.ui.OnDocumentFileDeleteRequestedListener;
import com.evmetor.ui.OnDocumentFileOpenRequestedListener;
import com.evmetor.ui.OnFileDownloadActionsListener;

public class DocumentDetailsAdapter extends BaseAdapter implements ListItemFile.ListItemFileListener {
    /**
     * Rows in display order. rebuildItems clears and refills them, so positions shift whenever the
     * content changes.
     */
    private final List items;
    private final Context context;
    private final LabelItemViewFactory labelFactory;
    private final LayoutInflater inflater;
    private DocumentX document;
    private Map identifierTypes;
    /**
     * Package-private reference to the latest abstract row, reassigned only when a rebuild finds a
     * non-empty abstract.
     */
    ListItemAbstractPreview abstractPreview;

    private DocumentDetailsAdapter.DocumentDetailsAdapterListener listener;

    public DocumentDetailsAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList();
        this.inflater = LayoutInflater.from(context);
        this.labelFactory = new LabelItemViewFactory();
    }

    public void setListener(DocumentDetailsAdapter.DocumentDetailsAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ListItem getItem(int position) {
        return (ListItem)items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a slot rather than a stable row.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per ListItem.Type constant, so a recycled convertView always comes from a
        // row of the same type. ordinal() stays within 0 to count - 1.
        return ListItem.Type.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        ListItem listItem = getItem(position);
        return listItem.getItemType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem listItem = getItem(position);
        // Each row builds its own view with the shared inflater.
        return listItem.getView(inflater, convertView, parent);
    }

    @Override
    public boolean isEnabled(int position) {
        ListItem listItem = getItem(position);
        // ListView ignores clicks on disabled rows, so only enabled rows reach the fragment's item
        // click handler.
        return listItem.isEnabled();
    }

    public void setDocument(DocumentX document,
        boolean abstractViewFolded, ListItemAbstractPreview.ListItemAbstractPreviewListener orientationChangeListener) {
        // The fold state and its listener are handed to a new abstract row on every rebuild.
        this.document = document;
        rebuildItems(abstractViewFolded, orientationChangeListener);
    }

    public void setIdentifierTypes(Map identifierIdsToLabelsMap,
        boolean folded, ListItemAbstractPreview.ListItemAbstractPreviewListener orientationChangeListener) {
        this.identifierTypes = identifierIdsToLabelsMap;
        rebuildItems(folded, orientationChangeListener);
    }

    private void rebuildItems(boolean abstractViewFolded,
        ListItemAbstractPreview.ListItemAbstractPreviewListener orientationChangeListener) {
        // Nothing is built until both the document and the identifier labels are known, and until
        // then the previous rows stay in place. Worked example: with no abstract, two identifiers,
        // no websites and one file, the list holds type, main, tags label, tags preview,
        // identifiers label, two identifier rows, files label, one file row and the add-file row,
        // ten rows in all.
        if (document != null && identifierTypes != null) {
            items.clear();
            // Section labels read their strings from the inflater's context.
            Context contextThemeWrapper = inflater.getContext();
            addTypeItem();
            addMainItem();
            addAbstractItem(abstractViewFolded, orientationChangeListener, contextThemeWrapper);
            addTagsItem(contextThemeWrapper);
            addIdentifierItems(contextThemeWrapper);
            addWebsiteItems(contextThemeWrapper);
            addFileItems();
        }
    }

    private void addTypeItem() {
        items.add(new ListItemTypeItem(document.getContentDescription()));
    }

    private void addMainItem() {
        items.add(new ListItemMain(document.getRemoteId(), document.getTitle(),
            document.getAuthors(), document.getYear(), document.getSource(),
            document.getVolume(), document.getPages(), document.getIssue(), document.isStarred()));
    }

    private void addAbstractItem(boolean folded,
        ListItemAbstractPreview.ListItemAbstractPreviewListener orientationChangeListener, Context context) {
        String abstractText = document.getAbstract();
        // An empty or null abstract adds neither the label nor the preview.
        if (!TextUtils.isEmpty(abstractText)) {
            abstractPreview = new ListItemAbstractPreview(abstractText, folded, orientationChangeListener);
            items.add(new ListItemLabel(context.getString(R.string.abstr), labelFactory));
            items.add(abstractPreview);
        }
    }

    private void addTagsItem(Context context) {
        List tagsList = document.getTags();
        // The tags section is always added, even for an empty list, so the fragment's tag editor
        // can always be opened from its row.
        items.add(new ListItemLabel(context.getString(R.string.tags), labelFactory));
        items.add(new ListItemTagsPreview(tagsList));
    }

    private void addIdentifierItems(Context context) {
        Map identifiers = document.getIdentifiers();
        if (!identifiers.isEmpty()) {
            items.add(new ListItemLabel(context.getString(R.string.identifiers), labelFactory));
            for (Object identifierId : identifiers.keySet()) {
                // An id missing from identifierTypes gives a null label, which is passed to the
                // row as is. Rows follow the iteration order of the identifiers map.
                String typeLabel = (String)identifierTypes.get(identifierId);
                items.add(new ListItemIdentifier((String)identifierId, typeLabel,
                    (String)identifiers.get(identifierId)));
            }
        }
    }

    private void addWebsiteItems(Context context) {
        List urls = document.getWebsites();
        // Like identifiers, websites add a label only when at least one entry exists.
        if (!urls.isEmpty()) {
            items.add(new ListItemLabel(context.getString(R.string.websites), labelFactory));
            for (Object url : urls) {
                items.add(new ListItemUrl((String)url));
            }
        }
    }

    private void addFileItems() {
        DocumentFileList fileList = document.getFiles();
        // The files label and the add-file row are always present, so a document without files
        // still offers a way to attach one. This label uses the constructor context rather than
        // the inflater's.
        items.add(new ListItemLabel(context.getString(R.string.files), labelFactory));
        for (Object aFileList : fileList) {
            // Each file row gets this adapter as its callback target.
            items.add(new ListItemFile((DocumentFile)aFileList, this));
        }
        items.add(new ListItemAddFile());
    }

    @Override
    public void onDownloadFileRequested(DocumentFile documentFile) {
        // Requests from file rows are dropped while no listener is set. The other forwarding
        // methods below behave the same way.
        if (listener != null) listener.onDownloadFileRequested(documentFile);
    }

    @Override
    public void onCancelDownloadRequested(DocumentFile documentFile) {
        if (listener != null) listener.onCancelDownloadRequested(documentFile);
    }

    @Override
    public void onDeleteFileRequested(DocumentFile documentFile) {
        if (listener != null) listener.onDeleteFileRequested(documentFile);
    }

    @Override
    public void onOpenDocumentPdfInternally(DocumentFile documentFile) {
        if (listener != null) listener.onOpenDocumentPdfInternally(documentFile);
    }

    @Override
    public void onOpenDocumentPdfExternally(DocumentFile documentFile) {
        if (listener != null) listener.onOpenDocumentPdfExternally(documentFile);
    }

    /**
     * Joins the delete, open and download-action callbacks into one type, which
     * DocumentDetailsFragment implements.
     */
    public interface DocumentDetailsAdapterListener extends OnDocumentFileDeleteRequestedListener,
        OnDocumentFileOpenRequestedListener,
        OnFileDownloadActionsListener {

    }
}
