/*
 * Section header row inflated from item_title_bar, whose single text view is set from a string
 * resource id.
 */
package com.evmetor.ui.library_navigation.adapter_view_holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evmetor.R;

public class TitleViewHolder extends RecyclerView.ViewHolder
{
    public final TextView title;

    public TitleViewHolder(View itemView)
    {
        super(itemView);

        title = itemView.findViewById(R.id.optionTitle);
    }

    /**
     * Returns the base ViewHolder type, so a caller casts before calling bind.
     */
    public static RecyclerView.ViewHolder create(ViewGroup parent)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_title_bar, parent, false);

        return new TitleViewHolder(itemView);
    }

    /**
     * titleResId must name a string resource, which TextView.setText(int) resolves through the
     * view's resources.
     */
    public void bind(final int titleResId)
    {
        title.setText(titleResId);
    }
}
