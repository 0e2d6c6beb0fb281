/*
 * Hosts caller content inside a view animator that switches between a loading state, a message and
 * that content, all inflated from one layout at construction.
 */
package com.evmetor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evmetor.R;

public class LoadingContentView extends FrameLayout {
    public TextView messageTextView;
    public ViewAnimator viewSwitcher;
    public ViewGroup contentFrame;

    public LoadingContentView(Context context) {
        super(context);
        initViews(context);
    }

    public LoadingContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LoadingContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public final void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_loading_content, this, true);

        this.messageTextView = findViewById(R.id.messageTextView);
        this.viewSwitcher = findViewById(R.id.viewSwitcher);
        this.contentFrame = findViewById(R.id.contentFrame);
    }

    /**
     * With attachToRoot true, inflate returns contentFrame itself, not the new layout's root; the
     * displayed child does not change, so showContentView must follow.
     */
    public View setContentView(int layoutResID) {
        LayoutInflater inflater = (LayoutInflater) contentFrame.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutResID, this.contentFrame, true);
    }

    public final void showContentView() {
        // Child indexes 0, 1 and 2 rely on the order of the animator's children in
        // view_loading_content.
        this.viewSwitcher.setDisplayedChild(2);
    }

    public final void showLoadingContent() {
        this.viewSwitcher.setDisplayedChild(0);
    }

    public final void showMessageView(int strResId) {
        this.messageTextView.setText(strResId);
        this.viewSwitcher.setDisplayedChild(1);
    }
}
