/*
 * Writes the device's platform name, Android API level, brand, manufacturer, model and board into
 * a caller-supplied JSON object; collect simply delegates to addDeviceInfo.
 */
package sdk.pendo.io.device

import android.os.Build
import org.json.JSONException
import org.json.JSONObject
import sdk.pendo.io.information.collectors.InformationCollector
import sdk.pendo.io.logging.InsertLogger

class DeviceInfoCollector internal constructor() :
        InformationCollector() {

    override fun collect(json: JSONObject) {
        addDeviceInfo(json)
    }

    fun addDeviceInfo(json: JSONObject) {
        try {
            with(Keys) {
                json.put(platformKey(), "Android")
                json.put(sdkVersionKey(), Build.VERSION.SDK_INT.toString())
                json.put(brandKey(), Build.BRAND)
                json.put(manufacturerKey(), Build.MANUFACTURER)
                json.put(modelKey(), Build.MODEL)
                json.put(boardKey(), Build.BOARD)
            }
        } catch (e: JSONException) {
            // A JSONException stops the remaining puts, but keys already written stay in the
            // object; the error is logged, not rethrown.
            InsertLogger.e(e, e.message.toString())
        }
    }
}
