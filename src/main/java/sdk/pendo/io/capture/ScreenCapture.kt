package sdk.pendo.io.capture

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import sdk.pendo.io.logging.InsertLogger
import sdk.pendo.io.image.ImageSaver
import sdk.pendo.io.util.BitmapUtils
import sdk.pendo.io.util.ViewRegistry
import sdk.pendo.io.config.AgentConfig

/**
 * Captures a bitmap of a view and saves it together with the JSON description
 * of that view's hierarchy.
 */
class ScreenCapture(
    activity: Activity,
    var listener: CaptureListener,
) : CoroutineScope {
    private var viewsJson: JSONArray? = null
    private var activity = activity
    private var job: Job = Job()

    /**
     * The getter is evaluated on every use, so it reads exceptionHandler, which is initialized
     * further down, only after construction has finished.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job + this.exceptionHandler

    interface CaptureListener {
        fun onCaptured()
    }

    /**
     * Captures and saves the bitmap of the given view, then notifies the listener.
     */
    fun captureView(view: View): Job {
        return launch {
            captureViews(arrayOf(view))
            // This runs on the main dispatcher after the IO work returns, and also when capture
            // failed, because captureViews catches its own exceptions.
            notifyListener()
        }
    }

    /**
     * Captures the bitmap of the first given view on the IO dispatcher and saves it.
     */
    suspend fun captureViews(views: Array<View>) {
        withContext(Dispatchers.IO) {
            try {
                AgentConfig.instance.ensureInit()
                // Only the first view is captured. An empty array throws here and is logged by the
                // catch below.
                if (views[0] is ViewGroup) {
                    ViewRegistry.instance.collectViews(
                        views[0] as ViewGroup,
                    )?.apply {
                        // When collectViews returns null, viewsJson keeps whatever an earlier
                        // capture left in it.
                        viewsJson = first
                    }
                } else {
                    viewsJson = JSONArray()
                }

                // If no bitmap is produced, nothing is saved.
                BitmapUtils.captureBitmap(views[0], getActivity())?.let { saveBitmap(it) }
            } catch (e: Exception) {
                InsertLogger.e(e, e.message)
            }
        }
    }

    private fun saveBitmap(bitmap: Bitmap) {
        ImageSaver.save(viewsJson, bitmap)
    }

    private fun notifyListener() {
        listener.onCaptured()
    }

    fun getActivity(): Activity = activity

    /**
     * Handles errors raised during capture by logging them on the main thread.
     */
    private val exceptionHandler: CoroutineExceptionHandler =
        CaptureExceptionHandler(scope = this)

    class CaptureExceptionHandler internal constructor(private val scope: ScreenCapture) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            scope.launch(Dispatchers.Main) {
                InsertLogger.e(exception)
            }
        }
    }
}
