package com.evmetor.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Options-menu callbacks are final here and are forwarded to the WhenActive hooks only while the
 * host activity reports this fragment as shown. Hidden fragments add no items.
 */
public abstract class EvmetorFragment extends Fragment {
    public EvmetorActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a EvmetorActivity.
        this.activity = (EvmetorActivity) activity;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (activity.isFragmentShown(this)) {
            onCreateOptionsMenuWhenActive(menu, inflater);
        }
    }

    // meant to replace onCreateOptionsMenu for Active fragments
    public void onCreateOptionsMenuWhenActive(Menu menu, MenuInflater inflater) {}

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        if(activity.isFragmentShown(this)) {
            onPrepareOptionsMenuWhenActive(menu);
        }
    }

    // meant to replace onPrepareOptionsMenu for Active fragments
    public void onPrepareOptionsMenuWhenActive(Menu menu) {}

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if(activity.isFragmentShown(this)) {
            return onOptionsItemSelectedWhenActive(item);
        } else {
            // False lets the item go on to other handlers.
            return false;
        }
    }

    // meant to replace onOptionsItemSelected for Active fragments
    public boolean onOptionsItemSelectedWhenActive(MenuItem item) {
        return false;
    }
}
