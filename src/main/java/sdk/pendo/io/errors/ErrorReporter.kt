/*
 * Reports throwables that LambdaDisposableObserver.isReportable accepts to CrashReporter with a
 * category label; others are ignored.
 */
package sdk.pendo.io.errors

import io.reactivex.functions.Consumer
import sdk.pendo.io.network.HttpFailure
import sdk.pendo.io.observer.LambdaDisposableObserver
import sdk.pendo.io.util.CrashReporter

class ErrorReporter : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        if (LambdaDisposableObserver.isReportable(t)) {
            CrashReporter.report(
                t,
                when (t) {
                    is Exception -> "UnexpectedException"
                    is HttpFailure -> "HttpException"
                    else -> "PossibleCrash"
                },
                null
            )
        }
    }
}
