/*
 * Stand-in for the New Relic Android agent (not served): the trace the agent hands to an
 * instrumented activity or fragment. The app only stores it, so it has no members.
 */
package com.newrelic.agent.android.tracing;

public class Trace {
}
