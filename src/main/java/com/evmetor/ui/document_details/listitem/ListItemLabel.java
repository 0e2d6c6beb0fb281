/*
 * Header row whose view is built entirely by the LabelItemViewFactory from the label text.
 */
package com.evmetor.ui.document_details.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmetor.ui.item_view_factory.LabelItemViewFactory;

public class ListItemLabel implements ListItem {
    private final String label;
    private final LabelItemViewFactory viewFactory;

    public ListItemLabel(String label, LabelItemViewFactory factory) {
        this.label = label;
        this.viewFactory = factory;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        return viewFactory.getView(inflater, convertView, parent, label);
    }

    @Override
    public ListItem.Type getItemType() {
        return ListItem.Type.LABEL;
    }

    @Override
    public boolean isEnabled() {
        // Disabled, unlike most rows in this list, which return true.
        return false;
    }
}
