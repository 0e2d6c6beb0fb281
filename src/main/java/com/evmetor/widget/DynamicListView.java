package com.evmetor.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * This {@link android.widget.ListView} subclass lets the user reorder its rows by long pressing
 * a row and dragging it to a new position.
 */
public class DynamicListView extends ListView {

    /**
     * This TypeEvaluator is used to animate the BitmapDrawable back to its
     * final location when the user lifts his finger by modifying the
     * BitmapDrawable's bounds.
     */
    public static final TypeEvaluator<Rect> rectEvaluator = new TypeEvaluator<Rect>() {
        @Override
        public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
            return new Rect(
                    interpolate(startValue.left, endValue.left, fraction),
                    interpolate(startValue.top, endValue.top, fraction),
                    interpolate(startValue.right, endValue.right, fraction),
                    interpolate(startValue.bottom, endValue.bottom, fraction));
        }

        // Cast truncates toward zero, e.g. start 100, end 200, fraction 0.25 gives 125.
        public int interpolate(int start, int end, float fraction) {
            return (int) (start + fraction * (end - start));
        }
    };

    /**
     * {@link android.graphics.drawable.BitmapDrawable} for floating View (represents the cell that
     * the user selected via long press touch).
     */
    public BitmapDrawable hoverDrawable;

    /**
     * {@link android.graphics.Rect} for the current bounds of {@link #hoverDrawable}
     */
    public Rect hoverBounds;
    /**
     * {@link android.graphics.Rect} for the bounds the dragged cell had when the drag started
     */
    public Rect cellBounds;

    /**
     * Last Y value at which the {@link android.view.MotionEvent} occurred.
     */
    public int touchY = -1;

    /**
     * Y value at which the {@link android.view.MotionEvent#ACTION_DOWN} occurred.
     */
    public int downY = -1;

    /**
     * X value at which the {@link android.view.MotionEvent#ACTION_DOWN} occurred.
     */
    public int downX = -1;

    /**
     * Offset added to the hover top: set to 0 on each long press and grown by the pending finger
     * delta after every swap, since downY is then reset to touchY. It keeps the hover under the
     * finger while rows move beneath it.
     */
    public int scrollDelta = 0;

    public boolean dragging = false;
    public boolean scrolling = false;

    public int scrollSpeed = 0;

    /*
     * Item ID of the list row above the current item.
     */
    public long aboveId = -1;
    /**
     * Item ID of the current selected list row.
     */
    public long mobileId = -1;
    /**
     * Item ID of the list row below the current item.
     */
    public long belowId = -1;

    /**
     * -1 means no pointer is tracked, and ACTION_MOVE is then ignored.
     */
    public int activePointerId = -1;

    /**
     * Set when the finger lifts while the list still scrolls; the scroll listener runs the drop
     * once scrolling goes idle.
     */
    public boolean dropPending = false;

    public DynamicListView(Context context) {
        super(context);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        // The hover drawable is drawn after the children so it stays above every row.
        super.dispatchDraw(canvas);

        if (hoverDrawable != null) {
            hoverDrawable.draw(canvas);
        }
    }

    public int getPositionForID(long itemID) {
        View v = getViewForID(itemID);
        if (v == null) {
            return -1;
        } else {
            return getPositionForView(v);
        }
    }

    /**
     * Only visible children are searched, so an item scrolled off screen gives null, and -1 from
     * getPositionForID.
     */
    public View getViewForID(long itemID) {
        int firstVisiblePosition = getFirstVisiblePosition();
        DynamicListViewAdapter adapter = getAdapter();
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            int position = firstVisiblePosition + i;
            long id = adapter.getItemId(position);
            if (id == itemID) {
                return v;
            }
        }
        return null;
    }

    public void init(Context context) {
        setOnItemLongClickListener(longClickListener);
        setOnScrollListener(scrollListener);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels per edge scroll step, e.g. density 2 gives 7 and density 3 gives 5.
        scrollSpeed = (int) (15f / metrics.density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                activePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Index of the pointer that went up, taken from the action bits.
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId(pointerIndex);
                // Only lifting the finger that started the gesture drops the cell; other fingers
                // are ignored.
                if (pointerId == activePointerId) {
                    animateDropCell();
                }
                break;
            case MotionEvent.ACTION_UP:
                animateDropCell();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId != -1) {
                    pointerIndex = event.findPointerIndex(activePointerId);
                    touchY = (int) event.getY(pointerIndex);
                    int deltaY = touchY - downY;
                    if (dragging) {
                        // Hover top is start top + finger delta + scrollDelta, e.g. 300 + 40 + 0 =
                        // 340; left never changes.
                        hoverBounds.offsetTo(cellBounds.left, cellBounds.top + deltaY + scrollDelta);
                        hoverDrawable.setBounds(hoverBounds);
                        invalidate();
                        reorderCells();
                        // Cleared and recomputed on each move so edge scrolling lasts only while
                        // the hover touches an edge.
                        scrolling = false;
                        updateScrolling();
                        // Consumes the move so the ListView does not scroll or select rows under
                        // the drag.
                        return false;
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Rows are tracked by item id across swaps and data refreshes, so ids must stay with their
        // items.
        if (!(adapter instanceof DynamicListViewAdapter)) {
            throw new IllegalArgumentException("This listview needs a " + DynamicListViewAdapter.class.getCanonicalName());
        } else if (!adapter.hasStableIds()) {
            throw new IllegalArgumentException("The adapter needs stable ids");
        } else {
            super.setAdapter(adapter);
        }
    }

    @Override
    public DynamicListViewAdapter getAdapter() {
        return (DynamicListViewAdapter) super.getAdapter();
    }

    /**
     * Creates the hover cell with the appropriate Bitmap and of appropriate size.
     */
    public final BitmapDrawable createHoverDrawable(View v) {

        // Build the bitmap with a border around it
        int bitmapWidth = v.getWidth();
        int bitmapHeight = v.getHeight();
        int top = v.getTop();
        int left = v.getLeft();

        Bitmap hoverBitmap = createBitmapWithBorder(v);

        BitmapDrawable hover = new BitmapDrawable(getResources(), hoverBitmap);

        // Start bounds in list coordinates; hoverBounds is a separate copy that moves during the
        // drag.
        cellBounds = new Rect(left, top, left + bitmapWidth, top + bitmapHeight);
        hoverBounds = new Rect(cellBounds);

        hover.setBounds(hoverBounds);
        return hover;
    }

    /**
     * Creates a bitmap and draws the passed in {@link android.view.View} and a border into it
     */
    public final Bitmap createBitmapWithBorder(View v) {
        Bitmap bitmap = createViewBitmap(v);
        Canvas can = new Canvas(bitmap);

        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the bitmap edge, so about half of the 15 px width is visible.
        paint.setStrokeWidth(15);
        paint.setColor(Color.BLACK);

        can.drawBitmap(bitmap, 0, 0, null);
        can.drawRect(rect, paint);
        return bitmap;
    }

    /**
     * Creates a bitmap and draws the passed in {@link android.view.View}
     */
    public final Bitmap createViewBitmap(View v) {
        // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, so the
        // row must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }

    /**
     * Swaps the dragged cell with its neighbour once the hover cell has moved
     * past the top of that neighbour.
     */
    public final void reorderCells() {

        View mobileView = getViewForID(mobileId);
        View nextView = null;
        View previousView = null;

        final int delta = touchY - downY;

        // The position where the hover cell is drawn. Takes current scroll position into account.
        int hoverViewTop = cellBounds.top + scrollDelta + delta;

        if (belowId != -1) {
            nextView = getViewForID(belowId);
        }
        if (aboveId != -1) {
            previousView = getViewForID(aboveId);
        }
        // A swap happens once the hover top passes a neighbour's top, e.g. hover top 420 against a
        // lower neighbour at 400.
        boolean belowMoved = nextView != null && hoverViewTop > nextView.getTop();
        boolean aboveMoved = previousView != null && hoverViewTop < previousView.getTop();


        if (belowMoved || aboveMoved) {
            final long switchID = belowMoved ? belowId : aboveId;
            View switchView = belowMoved ? nextView : previousView;

            final View finalMobileView = mobileView;

            final int mobilePosition = getPositionForView(finalMobileView);
            if (switchView == null) {
                updateNeighborIds(mobileId);
                return;
            }
            final int switchPosition = getPositionForView(switchView);

            // Data is swapped in the adapter and the list refreshed; the dragged id stays in
            // mobileId while its position changes.
            getAdapter().swapElements(mobilePosition, switchPosition);
            final DynamicListViewAdapter adapter = getAdapter();
            ((BaseAdapter) adapter).notifyDataSetChanged();

            // Restarts the finger delta from here; the delta already applied is moved into
            // scrollDelta before the next draw.
            downY = touchY;

            // Animate the swapped item from its previous spot into its new one
            final int switchViewStartTop = switchView.getTop();

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                mobileView.setVisibility(View.VISIBLE);
                switchView.setVisibility(View.INVISIBLE);
            }

            updateNeighborIds(mobileId);
            ViewTreeObserver switchObserver = getViewTreeObserver();

            final ViewTreeObserver finalSwitchObserver = switchObserver;
            // Runs once, after the list has laid out the swapped rows and before they are drawn.
            switchObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    finalSwitchObserver.removeOnPreDrawListener(this);
                    // Looked up again by id because the relayout may have moved the item to
                    // another child view.
                    View switchView = getViewForID(switchID);
                    scrollDelta += delta;
                    int switchViewNewTop = switchView.getTop();
                    // Starts the row at its old screen top, e.g. old 200 and new 280 give -80,
                    // then animates to 0 over 150 ms.
                    switchView.setTranslationY(switchViewStartTop - switchViewNewTop);
                    ObjectAnimator switchObjectAnimator = ObjectAnimator.ofFloat(switchView, View.TRANSLATION_Y, 0);
                    switchObjectAnimator.setDuration(150);
                    switchObjectAnimator.start();
                    // Returning true lets this frame draw.
                    return true;
                }
            });

        }
    }

    /**
     * Determines the views which are adjacent to the view being dragged and updates them accordingly
     *
     * @param itemID ID of the item for which the neighbours have to be found
     */
    public final void updateNeighborIds(long itemID) {
        // Neighbour ids are -1 at either end of the list or when the row is not draggable, so the
        // dragged row never swaps with or past such a row.
        int currentPosition = getPositionForID(itemID);
        final DynamicListViewAdapter adapter = getAdapter();
        int aboveAdjacentPosition = currentPosition - 1;
        aboveId = aboveAdjacentPosition >= 0 && adapter.isDraggable(aboveAdjacentPosition) ? adapter.getItemId(currentPosition - 1) : -1;

        int belowAdjacentItemID = currentPosition + 1;
        belowId = belowAdjacentItemID < adapter.getCount() && adapter.isDraggable(belowAdjacentItemID) ? adapter.getItemId(currentPosition + 1) : -1;
    }

    /**
     * Animates the hover cell back into the dragged item's slot. While the list is still
     * scrolling the drop is postponed until the scrolling stops.
     */
    public final void animateDropCell() {
        final View mobileView = getViewForID(mobileId);
        // Runs while dragging or when a drop was deferred; otherwise everything falls back to
        // cancelDrag.
        if (dragging || dropPending) {
            dragging = false;
            dropPending = false;
            scrolling = false;
            activePointerId = -1;

            // Drop waits for idle scrolling because the dragged row's top is still moving; the
            // pending flag brings it back here.
            if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                dropPending = true;
                return;
            }

            // Target is the dragged row's current top, keeping the left edge from the start.
            hoverBounds.offsetTo(cellBounds.left, mobileView.getTop());

            // With one value the animator reads the start from the drawable's getBounds, so the
            // hover slides from its last drawn place.
            ObjectAnimator hoverViewAnimator = ObjectAnimator.ofObject(hoverDrawable, "bounds",
                    rectEvaluator,
                    hoverBounds);


            hoverViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // The drawable is not a child view, so the list must be redrawn on every
                    // frame.
                    invalidate();
                }
            });
            hoverViewAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // Touch is blocked while the hover settles so a new drag cannot start
                    // mid-animation.
                    setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    aboveId = -1;
                    mobileId = -1;
                    belowId = -1;
                    mobileView.setVisibility(View.VISIBLE);
                    hoverDrawable = null;
                    setEnabled(true);
                    invalidate();
                }
            });
            hoverViewAnimator.start();
        } else {
            cancelDrag();
        }
    }

    /**
     * Drag state is cleared only when a drag is active; pointer and flags are reset in every case.
     */
    public final void cancelDrag() {
        final View mobileView = getViewForID(mobileId);
        if (dragging) {
            aboveId = -1;
            mobileId = -1;
            belowId = -1;
            mobileView.setVisibility(View.VISIBLE);
            hoverDrawable = null;
            invalidate();
        }
        dragging = false;
        scrolling = false;
        activePointerId = -1;
    }

    /**
     * Scrolls the list when the given bounds touch its upper or lower edge and the list
     * can still scroll in that direction.
     *
     * @return true if a scroll was started
     */
    public boolean handleMobileCellScroll(Rect rect) {
        int offset = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();
        int hoverViewTop = rect.top;
        int hoverHeight = rect.height();

        // Scrolls up only while the hover touches the top edge and the list is not already at its
        // top.
        if (hoverViewTop <= 0 && offset > 0) {
            smoothScrollBy(-scrollSpeed, 0);
            return true;
        }
        // Scrolls down only while the hover touches the bottom edge and content remains below,
        // i.e. offset + extent < range.
        if (hoverViewTop + hoverHeight >= height && (offset + extent) < range) {
            smoothScrollBy(scrollSpeed, 0);
            return true;
        }
        return false;
    }

    /**
     * Scrolls the list while the hover cell touches its upper or lower edge.
     */
    public final void updateScrolling() {
        scrolling = handleMobileCellScroll(hoverBounds);
    }

    /**
     * Mirrors the listener's state so animateDropCell can tell whether the list is still
     * scrolling.
     */
    public int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * This scroll listener is added to the list view in order to handle cell swapping
     * while the list scrolls during a drag.
     */
    public OnScrollListener scrollListener = new OnScrollListener() {

        // -1 marks the first callback; the current values are copied in so nothing is reported as
        // changed.
        public int previousFirstVisibleItem = -1;
        public int previousVisibleItemCount = -1;
        public int currentScrollState;
        public int currentFirstVisibleItem;
        public int currentVisibleItemCount;

        /**
         * Refreshes the neighbours and checks for a swap when the first visible item
         * changed during a drag.
         */
        public void onFirstItemChanged() {
            if (currentFirstVisibleItem == previousFirstVisibleItem)
                return;
            else {
                if (dragging) {
                    if (mobileId != -1) {
                        updateNeighborIds(mobileId);
                        reorderCells();
                    }
                }
            }
        }

        /**
         * Refreshes the neighbours and checks for a swap when the last visible item
         * changed during a drag.
         */
        public void onItemCountChanged() {
            // Compares the index just past the last visible row, e.g. first 3 and count 8 give 11.
            if (currentFirstVisibleItem + currentVisibleItemCount == previousFirstVisibleItem + previousVisibleItemCount)
                return;
            else {
                if (dragging) {
                    if (mobileId != -1) {
                        updateNeighborIds(mobileId);
                        reorderCells();
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            currentFirstVisibleItem = firstVisibleItem;
            currentVisibleItemCount = visibleItemCount;

            previousFirstVisibleItem = previousFirstVisibleItem == -1 ? firstVisibleItem : previousFirstVisibleItem;
            previousVisibleItemCount = previousVisibleItemCount == -1 ? visibleItemCount : previousVisibleItemCount;

            onFirstItemChanged();
            onItemCountChanged();

            previousFirstVisibleItem = currentFirstVisibleItem;
            previousVisibleItemCount = currentVisibleItemCount;
        }

        /**
         * Once scrolling stops, either keeps scrolling while dragging at an edge or
         * performs a postponed drop.
         */
        public final void onScrollSettled() {
            // A scroll started by smoothScrollBy ends idle and lands here, so edge scrolling
            // repeats step by step while the hover stays at an edge.
            if (currentVisibleItemCount > 0 && currentScrollState == SCROLL_STATE_IDLE) {
                if (dragging && scrolling) {
                    updateScrolling();
                } else if (dropPending) {
                    animateDropCell();
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            currentScrollState = i;
            DynamicListView.this.scrollState = i;
            onScrollSettled();
        }
    };

    public AdapterView.OnItemLongClickListener longClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int otherPosition, long id) {
            scrollDelta = 0;
            // Uses the ACTION_DOWN point, not the listener's position argument, to find the
            // pressed row.
            int firstPosition = pointToPosition(downX, downY);
            final DynamicListViewAdapter adapter = getAdapter();

            if (!adapter.isDraggable(firstPosition)) {
                // Returning true consumes the long press even when nothing is picked up.
                return true;
            }

            // Child index is the adapter position minus the first visible position, e.g. 12 - 10 =
            // child 2.
            int viewPosition = firstPosition - getFirstVisiblePosition();
            View selectedView = getChildAt(viewPosition);
            mobileId = adapter.getItemId(firstPosition);
            hoverDrawable = createHoverDrawable(selectedView);
            // The real row is hidden while the hover drawable stands in for it.
            selectedView.setVisibility(View.INVISIBLE);
            dragging = true;
            updateNeighborIds(mobileId);
            return true;
        }
    };

    public interface DynamicListViewAdapter extends ListAdapter {
        /**
         * Called to check whether item in position i can be dragged
         *
         * @param i position
         * @return true if the item in position {@code i} can be dragged
         */
        boolean isDraggable(int i);

        /**
         * Called when indices i and j needs to be swapped
         *
         * @param i position
         * @param j position
         */
        void swapElements(int i, int j);
    }
}
