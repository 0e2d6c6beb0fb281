/*
 * Keeps the current React Native screen name and root tag; newScreenIdentified updates them,
 * tracks the screen and emits RESUME, but only for RN apps.
 */
package sdk.pendo.io.sdk.react

import com.trello.rxlifecycle3.android.ActivityEvent
import sdk.pendo.io.Pendo
import sdk.pendo.io.config.AgentConfig
import sdk.pendo.io.listeners.ActivityTracker

object RNStateManager {
    @Volatile
    var screenName: String? = null
    @Volatile
    var rootTag: Int = -1

    // Resolved once from the Pendo options on first access
    private var cachedIsRnApp: Boolean? = null
    var rnnClickDelayMs: Long = 500L

    val isRNApp: Boolean
        get() {
            // If options are null on the first read, false is cached, so options set later are not
            // seen.
            if (cachedIsRnApp == null) {
                cachedIsRnApp = if (Pendo.getPendoOptions() != null) {
                    Pendo.getPendoOptions()?.isRNApp ?: false
                } else {
                    false
                }
            }
            return cachedIsRnApp!!
        }

    val isRnAppAndRootTagValid: Boolean
        get() = isRNApp && rootTag > 0

    fun newScreenIdentified(rnScreenName: String?, rnRootTag: Int) {
        // A root tag of 0 or -1, or a null name, leaves all state unchanged.
        if (isRNApp && rnRootTag > 0 && rnScreenName != null) {
            rootTag = rnRootTag
            screenName = rnScreenName
            AgentConfig.screenTracker.trackScreen(rnScreenName)
            ActivityTracker.getInstance().emitEvent(ActivityEvent.RESUME)
        }
    }
}
