/*
 * A ScrollView that caps its measured width at mLayoutMaxWidth when that cap is positive, at least
 * minimumWidth and below the offered width.
 */
package sdk.pendo.io.views.custom

import android.content.Context
import android.widget.ScrollView

class PendoScrollView(context: Context) : ScrollView(context) {
    @set:JvmName("setLayoutMaxWidth")
    var mLayoutMaxWidth = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        if (mLayoutMaxWidth > 0 && mLayoutMaxWidth >= minimumWidth && mLayoutMaxWidth < widthSize) {
            val widthMode = MeasureSpec.getMode(widthMeasureSpec)
            // Keeps the parent's mode; for example, an offered 800 with a cap of 600 is measured
            // at 600.
            val newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mLayoutMaxWidth, widthMode)
            super.onMeasure(newWidthMeasureSpec, heightMeasureSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
