/*
 * Row showing the document type in upper case with a condensed font loaded from the app assets.
 */
package com.evmetor.ui.document_details.listitem;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetor.R;

public class ListItemTypeItem implements ListItem {
    private final String type;

    public ListItemTypeItem(String type) {
        this.type = type;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_document_details_type, null, false);
        }

        bindView(convertView);

        return convertView;
    }

    private void bindView(View convertView) {
        TextView textView = (TextView) convertView.findViewById(R.id.document_details_type);
        // type must be non-null, since it is upper-cased at every bind.
        textView.setText(type.toUpperCase());
        // The asset path comes from a string resource, and a new Typeface is created from it on
        // every bind.
        textView.setTypeface(Typeface.createFromAsset(convertView.getContext().getAssets(), convertView.getContext().getString(R.string.roboto_condensed_regular)));
    }

    @Override
    public ListItem.Type getItemType() {
        return ListItem.Type.TYPE;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
