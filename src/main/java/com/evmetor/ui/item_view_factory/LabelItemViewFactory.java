/*
 * Fills a single-text label row, showing the given text in upper case and reusing convertView when
 * one is passed.
 */
package com.evmetor.ui.item_view_factory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetor.R;

public class LabelItemViewFactory {

    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, String text) {
        View rowView;
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.label_item_list, parent, false);
        } else {
            rowView = convertView;
        }

        // No holder is used here, so the view lookup runs on every bind.
        TextView textView = (TextView)rowView.findViewById(R.id.label_item_text);
        // A null text throws here; the upper-casing uses the default locale.
        textView.setText(text.toUpperCase());

        return rowView;
    }

}
