/*
 * Stand-in for the New Relic Android agent (not served): implemented by instrumented classes so
 * the agent can hand them their trace.
 */
package com.newrelic.agent.android.api.v2;

import com.newrelic.agent.android.tracing.Trace;

public interface TraceFieldInterface {
    // The agent writes this method into each class it instruments; classes whose source has no
    // copy of it get this one, which keeps no trace.
    default void _nr_setTrace(Trace trace) {
    }
}
