/*
 * Shows the app's version name and, after repeated taps, swaps in a longer text with the version
 * code, a build label and device details. Each constructor runs init, which sets the short text,
 * zeroes the tap counter and registers the view as its own click listener. onClick counts taps
 * until it shows the extended text, then unregisters itself.
 */
package com.evmetor.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evmetor.R;
import com.evmetor.util.PlatformUtils;

public class AppVersionView extends TextView implements View.OnClickListener {

    public int clickCount;

    public AppVersionView(Context context) {
        super(context);
        init();
    }

    public AppVersionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppVersionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private String getVersionString() {
        StringBuilder builder = new StringBuilder();
        appendVersion(builder);
        return builder.toString();
    }

    private String getExtendedInfo() {
        StringBuilder builder = new StringBuilder();
        appendVersion(builder);
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);

            builder.append(" (");
            builder.append(packageInfo.versionCode);
            builder.append(")");
            builder.append("\n");

        } catch (Exception e) {
            // If the package lookup fails, a second version label with a fixed number and a '!'
            // marker is written in place of the version code.
            builder.append(getContext().getString(R.string.version));
            builder.append(" ");
            builder.append(9212);
            builder.append("!");
        }

        builder.append(getContext().getString(R.string.build));
        builder.append(" ");
        builder.append("a7206edb");
        builder.append(" release");
        builder.append("\n");

        PlatformUtils.appendDeviceDetails(getContext(), builder);
        return builder.toString();
    }

    public final void appendVersion(StringBuilder builder)
    {
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            builder.append(getContext().getString(R.string.version));
            builder.append(" ");
            builder.append(packageInfo.versionName);
        } catch (Exception e) {
            builder.append(getContext().getString(R.string.version));
            builder.append(" ");
            builder.append("1.20.5");
            builder.append("!");
        }
    }

    public final void init() {
        setText(getVersionString());
        clickCount = 0;

        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps one to three raise clickCount from 0 to 3. The fourth tap finds 3, shows the
        // extended info and removes the listener, so later taps do nothing.
        if (this.clickCount == 3) {
            setText(getExtendedInfo());
            setOnClickListener(null);
        } else {
            clickCount++;
        }
    }
}
