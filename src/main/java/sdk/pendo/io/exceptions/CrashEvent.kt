/*
 * Constructing a CrashEvent installs a process-wide uncaught-exception handler that logs and
 * reports each crash, then passes it to the handler installed before. The companion reads and
 * writes a crash log file through Context helpers.
 */
package sdk.pendo.io.exceptions

import android.content.Context
import android.util.Log
import sdk.pendo.io.util.CrashReporter
import sdk.pendo.io.utils.readFile
import sdk.pendo.io.utils.writeFile

class CrashEvent {

    private val previousHandler: Thread.UncaughtExceptionHandler

    init {
        // This must be read before the replacement below; read afterwards, it would be the new
        // handler itself, and the chained call would recurse.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Report the crash, then hand it on to the handler that was installed before.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            Log.e("Pendo", "PossibleCrash " + e.message)
            CrashReporter.logCrash(e, "PossibleCrash", null)
            previousHandler.uncaughtException(t, e)
        }
    }

    companion object CrashLogFile {
        @JvmStatic
        fun readCrashLog(context: Context): String? {
            return context.readFile("CrashLog.txt")
        }

        @JvmStatic
        fun writeCrashLog(context: Context, msg: String) {
            context.writeFile(msg,  "CrashLog.txt")
        }
    }
}
