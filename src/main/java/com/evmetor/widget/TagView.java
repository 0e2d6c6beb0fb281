/*
 * Shows one tag's text with a remove button and reports a remove click to a listener.
 */
package com.evmetor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evmetor.R;

/**
 * Only a text-taking constructor exists, so the view is built in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class TagView extends FrameLayout implements View.OnClickListener {

    public final String tagText;
    public TagViewOnRemoveListener removeListener;

    public interface TagViewOnRemoveListener {
        public void onTagRemoved(TagView v, String tag);
    }

    public TagView(Context context, final String tagText) {
        super(context);
        this.tagText = tagText;
        initView(context);
    }

    public final void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_tag, this, true);

        ((TextView) findViewById(R.id.tagTextView)).setText(this.tagText);

        findViewById(R.id.tagRemoveButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (this.removeListener != null) {
            this.removeListener.onTagRemoved(this, this.tagText);
        }
    }

    public void setOnTagRemovedListener(TagViewOnRemoveListener l) {
        this.removeListener = l;
    }
}
