package com.evmetor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that supplies a ContextMenuInfo holding the long-pressed item's adapter position
 * and id.
 */
public class ContextMenuRecyclerView extends RecyclerView {
    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
        /**
         * Create a new RecyclerContextMenuInfo.
         *
         * @param position   The position in the adapter for which the context menu
         *                   is being displayed.
         * @param id         The row id of the item for which the context menu is being
         *                   displayed.
         */
        public RecyclerContextMenuInfo(int position, long id) {
            this.position = position;
            this.id = id;
        }

        /**
         * The position in the adapter for which the context menu is being displayed.
         */
        public final int position;

        /**
         * The row id of the item for which the context menu is being displayed.
         */
        public final long id;
    }

    public RecyclerContextMenuInfo contextMenuInfo;

    public ContextMenuRecyclerView(Context context) {
        super(context);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * {@link View#showContextMenuForChild} does not know anything about {@link ContextMenu.ContextMenuInfo}, so
     * here we'll create it.
     */
    @Override
    public boolean showContextMenuForChild(View originalView) {
        // The info must be stored before super runs, because super leads to onCreateContextMenu,
        // which reads getContextMenuInfo. A child no longer bound to a position gives NO_POSITION
        // (-1), and then no menu is shown.
        final int longPressPosition = getChildAdapterPosition(originalView);
        if (longPressPosition >= 0) {
            // Without stable ids the adapter returns NO_ID here.
            final long longPressId = getAdapter().getItemId(longPressPosition);
            contextMenuInfo = new RecyclerContextMenuInfo(longPressPosition, longPressId);

            return super.showContextMenuForChild(originalView);
        }
        return false;
    }

    @Override
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Returns the info from the last long-press that opened a menu, or null before any.
        return contextMenuInfo;
    }

    @Override
    public void onDetachedFromWindow() {
        // After reattaching, the adapter has to be set again.
        super.onDetachedFromWindow();

        // detach the adapter once the view leaves the window

        setAdapter(null);
    }
}
