package com.evmetor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.evmetor.R;
import com.evmetor.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Image view that draws the chosen colour as a bordered circle with a small arrow to its right.
 * Tapping it opens a palette popup.
 */
public class ColorPickerButton extends ImageView {

    public int color = 0;
    public int borderColor = 0;
    public OnColorSelectedListener colorSelectedListener;

    /**
     * Default constructor.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public ColorPickerButton(Context context) {
        super(context);

        initAttributes(context, null);
    }

    /**
     * Constructor that is called when inflating a view from XML, supplying
     * the attributes that were specified in the XML file.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public ColorPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a
     *                 reference to a style resource that supplies default values for
     *                 the view. Can be 0 to not look for defaults.
     */
    public ColorPickerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public Paint paint;
    public Point startPoint;
    public Point endPoint;
    public Point tipPoint;
    public Path path;

    /**
     * Usual view initialization before View work.
     *
     * @param context
     * @param attrs
     */
    public final void initAttributes(Context context, AttributeSet attrs) {
        // Without attributes, as from the one-argument constructor, borderColor stays 0
        // (transparent). From XML it defaults to opaque white.
        if (attrs != null) {
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerButton);
            try {
                borderColor = styledAttrs.getColor(0, 0xFFFFFFFF);
            } finally {
                styledAttrs.recycle();
            }
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(UIUtils.dpToPx(2.0F));
        startPoint = new Point();
        endPoint = new Point();
        tipPoint = new Point();
        path = new Path();

        // Calls super directly because this class's own setOnClickListener throws.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openColorPickerPopupWindow();
            }
        });
    }

    public ColorPickerPopupWindow popupWindow;

    /**
     * Close color picker choice popup
     */
    public void closeColorPickerPopupWindow() {
        // Dismisses only the most recently opened popup, and does nothing if none was opened.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Get current choice color
     *
     * @return color
     */
    public int getColor() {
        return color;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With width 90 and height 60, the circle has radius 15 and is centred at (45, 30). The
        // margin is 5, the arrow base runs from x=65 to x=80 at y=30, and its tip is at (72, 37).
        final int circleRadius = getWidth() / 6;
        final int arrowMargin = circleRadius / 3;

        // The fill is drawn first and the stroke over it on the same circle, so the 2dp border
        // sits on top of the colour.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, circleRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, circleRadius, paint);

        startPoint.set(getWidth() / 2 + arrowMargin + circleRadius, getHeight() / 2);
        endPoint.set(getWidth() / 2 + arrowMargin + circleRadius + circleRadius, getHeight() / 2);
        tipPoint.set(getWidth() / 2 + arrowMargin + circleRadius + circleRadius / 2, getHeight() / 2 + circleRadius / 2);

        path.reset();
        path.moveTo(startPoint.x, startPoint.y);
        path.lineTo(endPoint.x, endPoint.y);
        path.lineTo(tipPoint.x, tipPoint.y);
        path.close();
        // The arrow is filled in the border colour.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    /**
     * Open color picker choice view
     */
    public void openColorPickerPopupWindow() {
        // A new popup is built on each tap, starting from the current colour. The field keeps only
        // the latest one.
        popupWindow = new ColorPickerPopupWindow(getContext(), color);
        popupWindow.showAsDropDown(this);
    }

    /**
     * Set current color
     *
     * @param color for set
     */
    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    /**
     * Any outside caller gets an exception. Colour choices are reported through
     * setOnColorSelectedListener instead.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        throw new IllegalStateException(getClass().getCanonicalName()
                + " does not allow setting its OnClickListener. Use setOnColorSelectedListener instead");
    }

    /**
     * Callback that will be called when a color was selected.
     */
    public interface OnColorSelectedListener {
        /**
         * This method will be invoked when a color was selected.
         *
         * @param color the color of the selected.
         */
        void onColorSelected(int color);
    }

    /**
     * Set callback that will be called when color was selected
     *
     * @param colorSelectedListener callback
     */
    public void setOnColorSelectedListener(OnColorSelectedListener colorSelectedListener) {
        this.colorSelectedListener = colorSelectedListener;
    }

    /**
     * Grid of the annotation_colors palette. Picking a colour updates the button, notifies the
     * listener and closes the popup.
     */
    public class ColorPickerPopupWindow extends PopupWindow {

        public List<Integer> colors;

        public ColorPickerPopupWindow(final Context context, int currentColor) {
            super(context);

            View popupContentView = LayoutInflater.from(context).inflate(R.layout.color_grid_layout, null);

            GridView colorGridView = popupContentView.findViewById(R.id.colorGridView);
            int[] colorsArray = context.getResources().getIntArray(R.array.annotation_colors);
            colors = new ArrayList<Integer>(colorsArray.length);
            for (int color : colorsArray) {
                colors.add(color);
            }

            //add current color if it is not contained in palette
            boolean currentColorNotInPalette = colors.indexOf(currentColor) == -1;
            // Appending a colour missing from the palette keeps the selection index at 0 or above,
            // so the current colour is always marked.
            if (currentColorNotInPalette) {
                colors.add(currentColor);
            }

            final int selectedItemPosition = colors.indexOf(currentColor);

            final ColorGridAdapter adapter = new ColorGridAdapter(context, colors);
            colorGridView.setAdapter(adapter);

            adapter.setSelection(selectedItemPosition);

            colorGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    adapter.setSelection(position);
                    // colorPosition holds the colour value, not a position.
                    final int colorPosition = colors.get(position);
                    setColor(colorPosition);
                    if (colorSelectedListener != null) {
                        colorSelectedListener.onColorSelected(colorPosition);
                    }

                    // Dismissal runs 30 ms after the selection redraw is requested, on the looper
                    // of the thread creating this Handler.
                    final Handler handler = new Handler();
                    final Runnable r = new Runnable() {
                        public void run() {
                            ColorPickerPopupWindow.this.dismiss();
                        }
                    };
                    handler.postDelayed(r, 30);
                }
            });

            int pWidth = (int) context.getResources().getDimension(R.dimen.popup_width);
            setContentView(popupContentView);
            setWidth(pWidth);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Being outside-touchable and focusable, with a background drawable set, lets a touch
            // outside the popup close it.
            setOutsideTouchable(true);
            setFocusable(true);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        /**
         * Adapter for GridView colors
         */
        public class ColorGridAdapter extends BaseAdapter {

            public LayoutInflater inflater;

            public Context context;
            public List<Integer> colors;

            public ColorGridAdapter(Context context, List<Integer> colors) {
                super();
                this.context = context;
                this.colors = colors;
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public int getCount() {
                return colors.size();
            }

            @Override
            public Object getItem(int arg0) {
                return colors.get(arg0);
            }

            @Override
            public long getItemId(int arg0) {
                // Ids are simply positions; the list has no stable ids.
                return arg0;
            }

            /**
             * -1 means nothing is selected, so no tick shows.
             */
            public int selectedPosition = -1;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View colorItem;
                // Recycled cells are reused as they are. Colour and tick are both reset below, so
                // nothing from a previous position carries over.
                if (convertView == null) {
                    colorItem = inflater.inflate(R.layout.item_color_grid, null);
                } else {
                    colorItem = convertView;
                }

                ColorItemCircleView colorCircle = colorItem.findViewById(R.id.colorItem);
                colorCircle.setColor(colors.get(position));

                View selectedIcon = colorItem.findViewById(R.id.selectedIcon);

                if (position == selectedPosition) {
                    selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps every cell the same size.
                    selectedIcon.setVisibility(View.INVISIBLE);
                }
                return colorItem;
            }

            /**
             * Redraws every cell, so the previous tick is cleared.
             */
            public void setSelection(int position) {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        }
    }
}
