/*
 * Row that shows a document's tags as one line of text formatted by UIUtils.formatTagsList, and
 * hands the same list back through getTagsList.
 */
package com.evmetor.ui.document_details.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetor.R;
import com.evmetor.util.UIUtils;

import java.util.List;

public class ListItemTagsPreview implements ListItem {
    /**
     * The list given to the constructor is stored, not copied, so changes the caller makes show up
     * at the next bind and in getTagsList.
     */
    private List tags;

    public ListItemTagsPreview(List tags) {
        this.tags = tags;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_document_details_tags, null, false);
        }
        bindView(convertView);

        return convertView;
    }

    private void bindView(View convertView) {
        TextView textView = (TextView) convertView.findViewById(R.id.tags_text_view);

        textView.setText(UIUtils.formatTagsList(tags));
    }

    public List getTagsList() {
        return tags;
    }

    @Override
    public ListItem.Type getItemType() {
        return ListItem.Type.TAGS;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
