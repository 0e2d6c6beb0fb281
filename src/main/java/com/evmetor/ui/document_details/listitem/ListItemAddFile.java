/*
 * Row showing a fixed add-file layout: it inflates the layout only when no view is passed in, and
 * otherwise returns the given view untouched, since there is no data to bind. It always reports
 * itself as enabled.
 */
package com.evmetor.ui.document_details.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmetor.R;

/**
 * List item displaying an ADD_FILE button
 */
public class ListItemAddFile implements ListItem {
    
    public ListItemAddFile() {
    
    }
    
    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_document_details_add_new_pdf, null, false);
        }

        return convertView;
    }

    @Override
    public ListItem.Type getItemType() {
        return ListItem.Type.ADD_FILE;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
