/*
 * A radio button that draws its own circle-style icon next to the text and switches background
 * colour, text colour and text size with the checked state. Callers fill the public style fields
 * through the setters, and renderView applies stroke and corner shape to the shared
 * GradientDrawable. The first onDraw calls setup, which builds the selected and unselected icon
 * drawables from their names, adjusts padding and styles the view for its current state. After
 * that, setChecked restyles the view before the superclass changes the state, and each draw paints
 * the icon for the current state.
 */
package sdk.pendo.io.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;

import sdk.pendo.io.R;
import sdk.pendo.io.actions.InsertContentDescriptionManager;
import sdk.pendo.io.icons.PendoIcons;
import sdk.pendo.io.logging.InsertLogger;
import sdk.pendo.io.util.BitmapUtils;
import sdk.pendo.io.util.IconResolver;

/**
 * Custom class extending AppCompatRadioButton using Iconify.
 */
public final class InsertRadioButton extends AppCompatRadioButton implements InsertCustomView {

    /**
     * Fallback icons for buildIconDrawable when a name can't be resolved: dot-circled for checked,
     * empty circle for unchecked.
     */
    public static final Icon dotCircledIcon = PendoIcons.icon_dot_circled;
    public static final Icon circleEmptyIcon = PendoIcons.icon_circle_empty;

    @ColorInt
    public int defaultBackgroundColor, checkedBackgroundColor;
    @ColorInt
    public int unselectedIconColor = Color.WHITE;
    @ColorInt
    public int selectedIconColor = Color.WHITE;
    @ColorInt
    public int defaultTextColor, checkedTextColor;
    /**
     * Sizes are pixels converted from 16dp text and 32dp icons, and they are applied with
     * COMPLEX_UNIT_PX so they aren't scaled again.
     */
    public float unselectedTextSize = BitmapUtils.dpToPxFloat(16), selectedTextSize = BitmapUtils.dpToPxFloat(16);
    public int iconSize = BitmapUtils.dpToPx(32), selectedIconSize = BitmapUtils.dpToPx(32);
    /**
     * Records the last value passed to setGravity, so adjustPaddingForIcon can compare it with
     * LEFT|CENTER_VERTICAL or RIGHT|CENTER_VERTICAL.
     */
    public int gravity = Gravity.CENTER;
    public GradientDrawable backgroundDrawable;
    /**
     * Set by setup, which onDraw calls only while this is false, so icons are built once and later
     * icon setters don't rebuild them.
     */
    public boolean initialized;

    /**
     * When non-null, these per-corner radii take precedence over cornerRadius in renderView.
     */
    public float[] cornerRadii;

    public float cornerRadius;

    public int strokeWidth;

    @ColorInt
    public int strokeColor;

    public String responseId;

    public String unselectedIcon;

    public String selectedIcon;

    /**
     * Only flips the icon margins in buildIconDrawable; where onDraw places the icon depends on
     * the view's layout direction instead.
     */
    public boolean rtl;

    /**
     * The padding fields are stored by setPadding(int, int) and used only in setup, either as icon
     * margins or as plain view padding.
     */
    public int paddingLeft;

    public int paddingRight;

    public int paddingTop;

    public int paddingBottom;

    public int paddingBetween;

    public MarginDrawable selectedDrawable;

    public MarginDrawable unselectedDrawable;

    public InsertRadioButton(Context context) {
        super(context);
        initialize();
    }

    public InsertRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public InsertRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Does nothing while backgroundDrawable is null, and logs any exception from restyling instead
     * of throwing it, so a state change isn't interrupted by styling.
     */
    private void setButtonViewAppearance(final boolean isChecked) {
        if (backgroundDrawable != null) {
            try {
                if (isChecked) {
                    backgroundDrawable.setColor(checkedBackgroundColor);
                    setTextColor(checkedTextColor);
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedTextSize);
                } else {
                    backgroundDrawable.setColor(defaultBackgroundColor);
                    setTextColor(defaultTextColor);
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, unselectedTextSize);
                }

                setBackground(backgroundDrawable);
            } catch (Exception e) {
                InsertLogger.e(e, e.getMessage());
            }
        }
    }

    /**
     * The name is resolved with fallbackIcon used both inside resolveIcon and again if it still
     * yields null. The drawable is then wrapped in margins. In RTL, paddingBetween goes on the
     * left and paddingLeft on the right: paddingLeft 8 and paddingBetween 4 give left 4, right 8.
     */
    public final MarginDrawable buildIconDrawable(final String icon, @ColorInt final int color, final int size, final Icon fallbackIcon) {
        IconDrawable drawable;

        Icon mappedIcon = IconResolver.resolveIcon(IconResolver.findIcon(icon), fallbackIcon);
        if (mappedIcon == null) {
            mappedIcon = fallbackIcon;
        }

        drawable = IconResolver.createIconDrawable(getContext(), size, color, mappedIcon);

        return new MarginDrawable.Builder(drawable)
                .setTopMargin(paddingTop)
                .setBottomMargin(paddingBottom)
                .setLeftMargin(rtl ? paddingBetween : paddingLeft)
                .setRightMargin(rtl ? paddingLeft : paddingBetween)
                .build();
    }

    /**
     * Runs after the field initializers, so this setGravity call leaves the gravity field at
     * CENTER_VERTICAL rather than CENTER. It also creates the background drawable that
     * setButtonViewAppearance and renderView require.
     */
    public final void initialize() {
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        backgroundDrawable = new GradientDrawable();
    }

    public final boolean isLayoutRtl() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Clears the horizontal padding, then reserves the icon's full width only when the text
     * gravity hugs the same edge as the icon. The selected icon's width is used for both states.
     * selectedDrawable must already be built, so this only runs from setup.
     */
    public final void adjustPaddingForIcon() {
        setPaddingRelative(0, paddingTop, 0, paddingBottom);
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            if (gravity == (Gravity.LEFT | Gravity.CENTER_VERTICAL)) {
                setPadding(selectedDrawable.getIntrinsicWidth(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
            }
        } else {
            if (gravity == (Gravity.RIGHT | Gravity.CENTER_VERTICAL)) {
                setPadding(getPaddingLeft(), getPaddingTop(), selectedDrawable.getIntrinsicWidth(), getPaddingBottom());
            }
        }
    }

    public String getResponseId() {
        return responseId;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean isChecked = isChecked();

        // Setup is deferred to the first draw because style fields are set after construction.
        if (!initialized) {
            setup();
        }

        MarginDrawable drawable = unselectedDrawable;
        if (isChecked) {
            drawable = selectedDrawable;
        }

        if (drawable != null) {
            int drawableHeight = drawable.getIntrinsicHeight();
            int drawableWidth = drawable.getIntrinsicWidth();

            // Centres the icon vertically: a 48px-tall view with a 32px icon gives top (48-32)/2 =
            // 8.
            int top = (getHeight() - drawableHeight) / 2;

            // The icon is placed flush with the left edge in LTR and flush with the right edge in
            // RTL.
            drawable.setBounds(isLayoutRtl() ? getWidth() - drawableWidth : 0,
                    top,
                    isLayoutRtl() ? getWidth() : (0 + drawableWidth),
                    top + drawableHeight);

            final int scrollX = getScrollX();
            final int scrollY = getScrollY();
            // Offsetting by the scroll position keeps the icon fixed in the visible area while the
            // text scrolls. Translating back restores the canvas for any later drawing.
            if (scrollX == 0 && scrollY == 0) {
                drawable.draw(canvas);
            } else {
                canvas.translate(scrollX, scrollY);
                drawable.draw(canvas);
                canvas.translate(-scrollX, -scrollY);
            }
        }
    }

    @Override
    public void renderView() {
        // Only stroke and corner shape are set here; the fill colour is chosen per state in
        // setButtonViewAppearance.
        if (backgroundDrawable != null) {
            backgroundDrawable.setStroke(strokeWidth, strokeColor);
            if (cornerRadii != null) {
                backgroundDrawable.setCornerRadii(cornerRadii);
            } else {
                backgroundDrawable.setCornerRadius(cornerRadius);
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Restyling happens before the superclass updates the state and notifies listeners, so
        // they already see the new appearance.
        setButtonViewAppearance(checked);
        super.setChecked(checked);
    }

    public void setCheckedBackgroundColor(@ColorInt int checkedBackgroundColor) {
        this.checkedBackgroundColor = checkedBackgroundColor;
    }

    public void setCheckedTextColor(@ColorInt int checkedTextColor) {
        this.checkedTextColor = checkedTextColor;
    }

    @Override
    public void setCornerRadii(float[] cornerRadii) {
        this.cornerRadii = cornerRadii;
    }

    @Override
    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setDefaultBackgroundColor(@ColorInt int defaultBackgroundColor) {
        this.defaultBackgroundColor = defaultBackgroundColor;
    }

    public void setDefaultTextColor(@ColorInt int defaultTextColor) {
        this.defaultTextColor = defaultTextColor;
    }

    @Override
    public void setGravity(int gravity) {
        this.gravity = gravity;
        super.setGravity(gravity);
    }

    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
    }

    public void setIsRtl(boolean rtl) {
        this.rtl = rtl;
    }

    // side: 0 = left, 1 = top, 2 = right, 3 = bottom
    public void setPadding(int padding, int side) {
        // Side values outside 0–3 are silently ignored. Stored values take effect only in setup.
        switch (side) {
            case 0:
                paddingLeft = padding;
                break;
            case 1:
                paddingTop = padding;
                break;
            case 2:
                paddingRight = padding;
                break;
            case 3:
                paddingBottom = padding;
                break;
        }
    }

    public void setPaddingBetween(int paddingBetween) {
        this.paddingBetween = paddingBetween;
    }


    public void setResponseId(String id) {
        this.responseId = id;
    }


    public void setSelectedIcon(String selectedIcon) {
        this.selectedIcon = selectedIcon;
    }

    public void setSelectedIconColor(@ColorInt int selectedIconColor) {
        this.selectedIconColor = selectedIconColor;
    }

    public void setSelectedIconSize(int selectedIconSize) {
        this.selectedIconSize = selectedIconSize;
    }

    public void setSelectedTextSize(float selectedTextSize) {
        this.selectedTextSize = selectedTextSize;
    }

    @Override
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    @Override
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void setTextSize(float textSize) {
        // Stores the unselected size only, without resizing the text now. setButtonViewAppearance
        // uses the two-argument setTextSize, so it doesn't loop back into this override.
        this.unselectedTextSize = textSize;
    }

    public void setUnselectedIcon(String unselectedIcon) {
        this.unselectedIcon = unselectedIcon;
    }

    public void setUnselectedIconColor(@ColorInt int unselectedIconColor) {
        this.unselectedIconColor = unselectedIconColor;
    }

    /**
     * Sets the accessibility description first. The literal "none" for either icon skips both
     * icons and applies the stored padding as plain relative padding. Otherwise both icons are
     * built with their fallbacks and the padding is adjusted around the icon.
     */
    public void setup() {
        InsertContentDescriptionManager.getInstance().setContentDescription(this, getContext().getString(R.string.insert_radio_button_accessibility_description), null);
        if ("none".equals(unselectedIcon) || "none".equals(selectedIcon)) {
            setPaddingRelative(paddingLeft, paddingTop, paddingRight, paddingBottom);
        } else {
            selectedDrawable = buildIconDrawable(selectedIcon, selectedIconColor, selectedIconSize, dotCircledIcon);
            unselectedDrawable = buildIconDrawable(unselectedIcon, unselectedIconColor, iconSize, circleEmptyIcon);
            adjustPaddingForIcon();
        }

        // Applies the colours and text size for whatever state the button had before its first
        // draw, since setChecked may have run before the icons existed.
        setButtonViewAppearance(isChecked());
        initialized = true;
    }

}
