/*
 * Decides whether an Android view counts as clickable. Besides the view's own clickable flag, it
 * accepts click handling set up elsewhere, such as an item listener on a parent list, a touch
 * delegate or a spinner selection listener.
 */
package sdk.pendo.io.util

import android.view.View
import android.widget.AbsListView
import android.widget.ScrollView
import android.widget.Spinner

import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

// Scrolling and paging containers and drawers never count as clickable.
fun View.isPendoClickable(): Boolean {
    if (this is ScrollView || this is AbsListView || this is ViewPager || this.isDrawerLayout()) {
        return false
    }
    // Only the direct parent is checked: a row counts when its list has an item click listener.
    val parentAdapter = (this.parent as? AbsListView)?.onItemClickListener != null
    val listenedClickable = parentAdapter
            || this.isBitmapClickable()
            || (this.touchDelegate != null)
            || (this is Spinner && this.onItemSelectedListener != null)

    return listenedClickable || this.isClickable
}

/**
 * The name check matches only that exact class, while subclasses are caught by the type check.
 */
fun View.isDrawerLayout(): Boolean = this is DrawerLayout
        || this.javaClass.canonicalName == "androidx.drawerlayout.widget.DrawerLayout"
