/*
 * Stand-ins for the app runtime's page elements (io.dcloud.uniappxv.runtime): UniElement, and
 * UniNativeViewElement, whose nativeContext is the page's activity and whose bindAndroidView puts
 * a module's view into the element's place on it. Here the page is a vertical list in the
 * activity's content, and each element takes the next place in it, one below the other.
 */
package io.dcloud.uniappxv.runtime

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

open class UniElement

open class UniNativeViewElement(val nativeContext: Activity?) : UniElement() {
    private var place: FrameLayout? = null

    fun bindAndroidView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        val activity = nativeContext ?: return
        val box = place ?: FrameLayout(activity).also {
            place = it
            page(activity)?.addView(it)
        }
        box.addView(view)
    }

    private fun page(activity: Activity): LinearLayout? {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null
        return content.findViewWithTag(PAGE) ?: LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            tag = PAGE
            content.addView(this)
        }
    }

    private companion object {
        const val PAGE = "uni-page"
    }
}
