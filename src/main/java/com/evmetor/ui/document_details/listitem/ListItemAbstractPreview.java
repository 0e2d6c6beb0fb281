/*
 * Shows a document's abstract in a foldable text view and flips its folded state when the text is
 * tapped, then tells the listener the new state.
 */
package com.evmetor.ui.document_details.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmetor.R;
import com.evmetor.widget.FoldableTextView;

public class ListItemAbstractPreview implements View.OnClickListener, ListItem {
    private String abstractText;
    /**
     * Applied at every bind, so a recycled view shows this item's folded state rather than the
     * state of the item it last showed.
     */
    private boolean folded;
    private ListItemAbstractPreview.ListItemAbstractPreviewListener listener;
    private FoldableTextView foldableTextView;

    public ListItemAbstractPreview(String abstractText, boolean folded, ListItemAbstractPreview.ListItemAbstractPreviewListener listener) {
        this.abstractText = abstractText;
        this.folded = folded;
        this.listener = listener;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_document_details_abstract, null, false);
        }
        bindView(convertView, folded);

        return convertView;
    }

    @Override
    public ListItem.Type getItemType() {
        return ListItem.Type.ABSTRACT;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    private void bindView(View convertView, boolean folded) {
        foldableTextView = (FoldableTextView) convertView.findViewById(R.id.abstract_text_view);
        foldableTextView.setOnClickListener(this);
        foldableTextView.setText(abstractText);
        foldableTextView.setFolded(folded);
    }

    @Override
    public void onClick(View v) {
        // Only clicks from the text view bound last count. Both the field and the widget are
        // toggled so that a later rebind keeps the state, and the listener receives the widget's
        // state as it is after toggling.
        if (v == foldableTextView) {
            folded = !folded;
            foldableTextView.toggleFolded();
            listener.onListItemAbstractViewFoldedChanged(foldableTextView.isFolded());
        }
    }

    public interface ListItemAbstractPreviewListener {
        void onListItemAbstractViewFoldedChanged(boolean folded);
    }
}
