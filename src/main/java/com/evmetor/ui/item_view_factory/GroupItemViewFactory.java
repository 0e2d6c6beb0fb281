/*
 * Builds list rows for groups, each holding a picture loaded from a URL and a name. getView reuses
 * convertView when given, or else inflates a row and stores a holder in its tag, and bindItem
 * hands the URL to the NetworkImageView together with the shared ImageLoader.
 */
package com.evmetor.ui.item_view_factory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.evmetor.R;

import unnamed.GroupItemViewHolder;

public class GroupItemViewFactory {

    private final LayoutInflater inflater;
    /**
     * Shared loader passed to every NetworkImageView; the caller supplies it and owns its cache.
     */
    private final ImageLoader imageLoader;

    public GroupItemViewFactory(Context context, ImageLoader imageLoader) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;
    }

    public View getView(View convertView, ViewGroup parent, String name, String pictureUrl) {
        View rowView;

        if (convertView == null) {
            rowView = createView(parent);
        } else {
            rowView = convertView;
        }

        bindItem((GroupItemViewHolder) rowView.getTag(), name, pictureUrl);

        return rowView;
    }

    private View createView(ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.group_item_list, parent, false);
        GroupItemViewHolder holder = new GroupItemViewHolder(null);

        GroupItemViewHolder.setPicture(holder, (NetworkImageView) rowView.findViewById(R.id.group_item_picture));
        // The title is looked up by the generic_item_title id inside the group row layout.
        GroupItemViewHolder.setTitle(holder, (TextView) rowView.findViewById(R.id.generic_item_title));

        rowView.setTag(holder);

        return rowView;
    }

    private void bindItem(GroupItemViewHolder holder, String name, String pictureUrl) {

        // With a null pictureUrl, setImageUrl is given null so the picture view is cleared to
        // its default.
        if (pictureUrl != null) {
            GroupItemViewHolder.getPicture(holder).setImageUrl(pictureUrl, imageLoader);
        } else {
            GroupItemViewHolder.getPicture(holder).setImageUrl(null, imageLoader);
        }
        // The name is set on every bind, so a recycled row always shows the current group's name.
        GroupItemViewHolder.getTitle(holder).setText(name);
    }

}
