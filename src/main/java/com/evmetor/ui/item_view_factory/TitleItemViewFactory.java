/*
 * Builds title rows that show a string resource in a custom typeface. The typeface is loaded once
 * from an asset path held in a string resource and shared by every row, and createView sets it
 * when a row is inflated. getView reuses convertView when given and then only swaps the text
 * through the holder in the tag.
 */
package com.evmetor.ui.item_view_factory;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmetor.R;

import unnamed.TitleItemViewHolder;

public class TitleItemViewFactory {

    private final LayoutInflater inflater;
    private final Typeface typeface;
    Context context;

    public TitleItemViewFactory(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A missing or bad font asset makes this call fail, so construction fails rather than the
        // first bind.
        typeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_medium_path));
        this.context = context;
    }

    public View getView(View convertView, ViewGroup parent, int titleResId) {
        View rowView;

        if (convertView == null) {
            rowView = createView(parent);
        } else {
            rowView = convertView;
        }

        bindTitle((TitleItemViewHolder) rowView.getTag(), titleResId);

        return rowView;
    }

    private View createView(ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.title_item_list, parent, false);
        TitleItemViewHolder holder = new TitleItemViewHolder(null);
        TitleItemViewHolder.setText(holder, (TextView) rowView.findViewById(R.id.generic_title_text));
        // The typeface is set only when a row is created, since recycled rows keep it.
        TitleItemViewHolder.getText(holder).setTypeface(typeface);

        rowView.setTag(holder);

        return rowView;
    }

    private void bindTitle(TitleItemViewHolder holder, int titleResId) {
        // The int overload makes the TextView resolve the string resource itself.
        TitleItemViewHolder.getText(holder).setText(titleResId);
    }

}
