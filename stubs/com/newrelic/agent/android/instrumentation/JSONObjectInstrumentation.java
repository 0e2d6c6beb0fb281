/*
 * Stand-in for the New Relic Android agent (not served): the agent's JSONObject wrapper, which
 * returns the object's own JSON text.
 */
package com.newrelic.agent.android.instrumentation;

import org.json.JSONObject;

public final class JSONObjectInstrumentation {
    private JSONObjectInstrumentation() {
    }

    public static String toString(JSONObject jsonObject) {
        return jsonObject.toString();
    }
}
