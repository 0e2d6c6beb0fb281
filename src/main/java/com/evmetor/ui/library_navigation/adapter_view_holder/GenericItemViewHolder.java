/*
 * Holds an icon, a title and a divider for a generic list row inflated from item_generic. The two
 * bind overloads differ only in taking the title as a literal string or as a string resource id.
 */
package com.evmetor.ui.library_navigation.adapter_view_holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evmetor.R;

public class GenericItemViewHolder extends RecyclerView.ViewHolder
{
    public final ImageView imageView;
    public final TextView title;
    public final View divider;

    public GenericItemViewHolder(View itemView)
    {
        super(itemView);

        imageView = itemView.findViewById(R.id.itemImage);
        title = itemView.findViewById(R.id.optionTitle);
        this.divider = itemView.findViewById(R.id.divider);
    }

    public static GenericItemViewHolder create(ViewGroup parent)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_generic, parent, false);

        return new GenericItemViewHolder(itemView);
    }

    /**
     * INVISIBLE hides the divider but keeps its space, so rows have the same height with or
     * without it.
     */
    public void bind(String title, int imageResId, boolean hideDivider)
    {
        imageView.setImageResource(imageResId);
        this.title.setText(title);
        divider.setVisibility(hideDivider ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The int title is looked up as a string resource, so a number that is not a resource id fails
     * at runtime; text belongs in the String overload.
     */
    public void bind(final int titleResId, int imageResId, boolean hideDivider)
    {
        imageView.setImageResource(imageResId);
        this.title.setText(titleResId);
        divider.setVisibility(hideDivider ? View.INVISIBLE : View.VISIBLE);
    }

}
