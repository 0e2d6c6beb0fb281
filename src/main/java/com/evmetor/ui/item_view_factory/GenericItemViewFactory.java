/*
 * Builds list rows that show an icon, a title and a disclosure indicator, reusing recycled rows
 * through a holder stored in the row's tag. Both getView overloads end in the String version: it
 * inflates a row only when there is no convertView, then bindItem sets the icon, the text and the
 * indicator's visibility. Subclasses supply a fixed icon and pass through to these methods.
 */
package com.evmetor.ui.item_view_factory;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmetor.R;

import unnamed.GenericItemViewHolder;

public class GenericItemViewFactory {

    private final LayoutInflater  inflater;
    private final Resources resources;

    public GenericItemViewFactory(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resources = context.getResources();
    }

    public View getView(View convertView, ViewGroup parent, int textResId, int iconResId,
                        boolean hideDisclosureIndicator) {
        // Resolves the string resource with the Resources captured at construction, then binds it
        // like any other name.
        return getView(convertView, parent, resources.getString(textResId), iconResId,
                hideDisclosureIndicator);
    }

    public View getView(View convertView, ViewGroup parent, String name, int iconResId,
                        boolean hideDisclosureIndicator) {
        View rowView;

        if (convertView == null) {
            rowView = createView(parent);
        } else {
            rowView = convertView;
        }

        // The tag cast requires a convertView that was made by createView.
        bindItem((GenericItemViewHolder) rowView.getTag(), name, iconResId, hideDisclosureIndicator);

        return rowView;
    }

    private View createView(ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.generic_item_list, parent, false);
        GenericItemViewHolder holder = new GenericItemViewHolder(null);
        GenericItemViewHolder.setIcon(holder, (ImageView)rowView.findViewById(R.id.generic_item_icon));
        GenericItemViewHolder.setTitle(holder, (TextView)rowView.findViewById(R.id.generic_item_title));
        GenericItemViewHolder.setDisclosureIndicator(holder, rowView.findViewById(R.id.generic_disclosure_indicator));

        rowView.setTag(holder);

        return rowView;
    }

    private void bindItem(GenericItemViewHolder holder, String name, int iconResId,
                          boolean hideDisclosureIndicator) {
        GenericItemViewHolder.getIcon(holder).setImageResource(iconResId);
        GenericItemViewHolder.getTitle(holder).setText(name);
        // INVISIBLE keeps the indicator's space, so titles stay aligned whether or not the
        // indicator shows.
        GenericItemViewHolder.getDisclosureIndicator(holder).setVisibility(hideDisclosureIndicator ? View.INVISIBLE : View.VISIBLE);
    }
    
}
