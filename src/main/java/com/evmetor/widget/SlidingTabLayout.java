/*
 * Builds a row of text tabs inside a horizontal scroller from a ViewPager's adapter and keeps the
 * selection in step with the pager. setViewPager creates the tabs and hooks up the pager.
 * selectTab marks the chosen tab, scrolls to it and asks TabStrip to redraw, and TabStrip's onDraw
 * paints the underline under selectedPosition. Setters that shape the tabs, such as
 * setDistributeEvenly, must be called before setViewPager.
 */
package com.evmetor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip over a ViewPager: one tab per page titled by the adapter's page title, the selected
 * page's tab underlined in the indicator colour. Tapping a tab selects its page and tells the
 * listener; swiping the pager moves the underline.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabsListener {
        void onTabClicked(int position);
    }

    /**
     * Holds the tab views and draws the underline; it is the scroll view's only child.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private TabsListener tabListener;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the scroller's width when the tabs are narrower, so evenly
        // distributed tabs fill the row.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** The underline colour of the selected tab, by position (repeating when fewer colours). */
    public void setSelectedIndicatorColors(int... colors) {
        // The array is kept as given; an empty one hides the underline.
        tabStrip.colors = colors;
        tabStrip.invalidate();
    }

    /** With true the tabs share the strip's width equally. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        // Only read in setViewPager, so changing it afterwards has no effect until the tabs are
        // rebuilt.
        this.distributeEvenly = distributeEvenly;
    }

    public void setTabListener(TabsListener tabListener) {
        this.tabListener = tabListener;
    }

    /** Builds the tabs from the pager's adapter, which must be set first. */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Clears the old tabs so that calling this again rebuilds them from the current adapter.
        tabStrip.removeAllViews();
        // A pager with no adapter makes the loop below throw NullPointerException.
        PagerAdapter adapter = viewPager.getAdapter();
        // 16dp converted to pixels; for example, at a density of 2 this is 32 px on every side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // Copied to a final local so each anonymous listener keeps its own index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                    if (tabListener != null) {
                        tabListener.onTabClicked(position);
                    }
                }
            });
            // Zero width with weight 1 splits the strip's width equally. Otherwise each tab is as
            // wide as its text plus padding.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tabStrip.addView(tab, params);
        }
        // Follows page changes made by swiping or by code. The underline jumps on selection and
        // does not track the drag.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Marks the pager's current page at once, since no page change event fires for it.
        selectTab(viewPager.getCurrentItem());
    }

    /**
     * A position with no tab still stores the position and clears every tab's selected state, but
     * nothing scrolls and no underline is drawn.
     */
    private void selectTab(int position) {
        tabStrip.selectedPosition = position;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Scrolls so the tab's left edge sits at the start of the visible area, as far as the
            // scroll range allows.
            smoothScrollTo(tab.getLeft(), 0);
        }
        tabStrip.invalidate();
    }

    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int thickness;
        /**
         * A single colour by default, so every tab uses it.
         */
        int[] colors = {0xFF33B5E5};
        int selectedPosition;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, so this flag is needed for the underline to be
            // drawn.
            setWillNotDraw(false);
            // The underline height: 3dp converted to pixels.
            thickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(selectedPosition);
            if (tab != null && colors.length > 0) {
                // Colours repeat by position: with two colours, tab 3 uses colors[1].
                paint.setColor(colors[selectedPosition % colors.length]);
                // A band across the selected tab's full width along the strip's bottom edge, drawn
                // after the children so it sits over them.
                canvas.drawRect(tab.getLeft(), getHeight() - thickness, tab.getRight(), getHeight(), paint);
            }
        }
    }
}
