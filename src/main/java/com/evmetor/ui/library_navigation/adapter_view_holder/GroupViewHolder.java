/*
 * Shows a group's name and its network-loaded image in a list row inflated from item_group. The
 * caller supplies the Volley ImageLoader on every bind, and that loader fetches and caches the
 * image for the NetworkImageView.
 */
package com.evmetor.ui.library_navigation.adapter_view_holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.evmetor.R;

public class GroupViewHolder extends RecyclerView.ViewHolder
{
    public final NetworkImageView groupImageView;
    public final TextView titleView;

    public GroupViewHolder(View itemView)
    {
        super(itemView);

        groupImageView = itemView.findViewById(R.id.groupImage);
        titleView = itemView.findViewById(R.id.optionTitle);
    }

    /**
     * Declared to return the base ViewHolder type, so callers cast to GroupViewHolder before
     * calling bind.
     */
    public static RecyclerView.ViewHolder create(ViewGroup parent)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false);

        return new GroupViewHolder(itemView);
    }

    /**
     * Both the image and the title are set on every call, so a recycled row keeps no earlier
     * group's title.
     */
    public void bind(ImageLoader imageLoader, final String title, final String imageUrl)
    {
        // A null URL clears a recycled row's picture to its default.
        groupImageView.setImageUrl(imageUrl, imageLoader);

        titleView.setText(title);
    }
}
