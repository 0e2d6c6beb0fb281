/*
 * Row showing a document URL as plain text; getUrl returns the same string for callers that need
 * it.
 */
package com.evmetor.ui.document_details.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetor.R;

public class ListItemUrl implements ListItem {
    private String url;
    /**
     * Package-visible and reassigned at each bind, so it points to the text view of the view this
     * item was last bound to, or is null before the first bind.
     */
    TextView textView;

    public ListItemUrl(String url) {
        this.url = url;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_document_details_url, null, false);
        }

        bindView(convertView);
        
        return convertView;
    }

    private void bindView(View convertView) {
        textView = (TextView) convertView.findViewById(R.id.url_text_view);
        textView.setText(url);
    }

    public String getUrl() {
        return url;
    }

    @Override
    public ListItem.Type getItemType() {
        return ListItem.Type.URL;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
