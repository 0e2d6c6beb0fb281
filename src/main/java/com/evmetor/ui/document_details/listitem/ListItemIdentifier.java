/*
 * Row showing one identifier as a type name and value pair; the id and the value can also be read
 * back from the row.
 */
package com.evmetor.ui.document_details.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetor.R;

public class ListItemIdentifier implements ListItem {
    
    private String name;
    private String value;
    private String identifierId;

    /**
     * The arguments come in the order id, name, value, which is not the field order; swapping name
     * and value would show the value as the label.
     */
    public ListItemIdentifier(String identifierId, String name, String value) {
        this.identifierId = identifierId;
        this.name = name;
        this.value = value;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_document_details_identifier,  null, false);
        }
        bindView(convertView);
        
        return convertView;
    }

    private void bindView(View convertView) {
        TextView identifierTypeTextView = (TextView) convertView.findViewById(R.id.identifier_type_name);
        TextView identifierTextView = (TextView) convertView.findViewById(R.id.identifier_type_value);
        identifierTypeTextView.setText(name);
        identifierTextView.setText(value);
    }

    @Override
    public ListItem.Type getItemType() {
        return ListItem.Type.IDENTIFIER;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public String getIdentifierId() {
        return identifierId;
    }

    public String getValue() {
        return value;
    }
}
