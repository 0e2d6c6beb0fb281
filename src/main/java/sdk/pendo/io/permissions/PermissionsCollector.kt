/*
 * Adds the permissions requested by the package named in the inherited packageName to a JSON
 * object, as an array under "permissions".
 */
package sdk.pendo.io.permissions

import android.content.pm.PackageManager
import org.json.JSONArray
import org.json.JSONObject
import sdk.pendo.io.information.collectors.InformationCollector
import sdk.pendo.io.logging.InsertLogger
import sdk.pendo.io.utils.addToArray
import sdk.pendo.io.utils.addToObject

class PermissionsCollector: InformationCollector() {

    override fun collect(json: JSONObject) {
        addPermissions(json)
    }

    fun addPermissions(json: JSONObject) {
        try {
            // The context must be set before this runs, or the !! throws. If no permissions are
            // requested, the array is null and nothing is added. An unknown package name is only
            // logged.
            context!!.packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.let {
                json.addToObject("permissions", JSONArray().apply {
                    it.forEach { addToArray(it) }
                })
            }
        } catch (e: PackageManager.NameNotFoundException) {
            InsertLogger.e(e, "Failed to get permissions.")
        }
    }
}
