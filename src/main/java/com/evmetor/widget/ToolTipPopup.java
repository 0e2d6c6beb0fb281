/*
 * Focusable popup that shows one string resource from view_tooltip_popup, sized to its content and
 * placed below a given view's screen position.
 */
package com.evmetor.widget;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evmetor.R;

public class ToolTipPopup extends PopupWindow {

    public ToolTipPopup(LayoutInflater layoutInflater, int messageStrId) {
        // The content is inflated with no parent, and the last argument true makes the popup
        // focusable.
        super(layoutInflater.inflate(R.layout.view_tooltip_popup, null, false), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        this.setAnimationStyle(R.style.AnimationTooltipPopup);

        View contentView = getContentView();
        TextView messageTextView = contentView.findViewById(R.id.tooltipMessage);
        messageTextView.setText(messageStrId);
    }

    public void show(View anchorView) {
        // get the anchorView y on the screen
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        float top = location[1] + anchorView.getResources().getDimension(R.dimen.span_larger_larger);

        // a new, detached view is passed as the parent of the popup
        View view = new View(anchorView.getContext());
        // Horizontal centering comes from gravity with x 0; y is the anchor's top plus the
        // span_larger_larger dimension, in pixels.
        showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) top);
    }
}
