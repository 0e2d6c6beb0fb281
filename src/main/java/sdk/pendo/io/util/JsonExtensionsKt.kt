/*
 * Adds chaining helpers to org.json arrays and objects that insert a value and return the
 * receiver. A JSONException is logged rather than thrown, so callers never see the failure.
 */
package sdk.pendo.io.util

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import sdk.pendo.io.logging.InsertLogger

fun JSONArray.add(value: Any): JSONArray {
    try {
        // Each branch smart-casts the value so the matching typed put overload is picked; any
        // other type goes to the Object overload.
        when (value) {
            is Boolean -> this.put(value)
            is Int -> this.put(value)
            is Long -> this.put(value)
            is Double -> this.put(value)
            else -> this.put(value)
        }
    } catch (ex: JSONException) {
        InsertLogger.e(ex)
    }

    return this
}

fun JSONObject.add(name: String, value: Any): JSONObject {
    try {
        when (value) {
            is Boolean -> this.put(name, value)
            is Int -> this.put(name, value)
            is Long -> this.put(name, value)
            is Double -> this.put(name, value)
            else -> this.put(name, value)
        }
    } catch (ex: JSONException) {
        InsertLogger.e(ex)
    }

    return this
}
