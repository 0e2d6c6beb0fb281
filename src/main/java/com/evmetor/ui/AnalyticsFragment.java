package com.evmetor.ui;

import androidx.fragment.app.Fragment;

import com.evmetor.analytics.Analytics;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

/**
 * base class for fragments needing analytics trackings
 */

@Instrumented
public abstract class AnalyticsFragment extends Fragment implements TraceFieldInterface {
    public Trace _nr_trace;

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, even when onResume skipped tracking because the fragment was not
        // added.
        Analytics.getInstance().onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isAdded()) {// only track once the fragment is attached to its activity
            // The concrete subclass's simple name is the reported screen name, so renaming a
            // subclass changes what gets reported.
            Analytics.getInstance().onResumeRegisteredUser(getClass().getSimpleName());
        }
    }

    /**
     * Stores the trace handed over by the New Relic instrumentation.
     * @param trace
     */
    @Override
    public void _nr_setTrace(Trace trace) {
        try {
            this._nr_trace = trace;
        } catch (Exception localException) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
