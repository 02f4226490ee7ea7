/*
 * Stand-ins for the app runtime's page elements (io.dcloud.uniappxv.runtime): UniElement, and
 * UniNativeViewElement, whose nativeContext is the page's activity and whose bindAndroidView puts
 * a module's view into the element's place on it (here: the activity's content).
 */
package io.dcloud.uniappxv.runtime

import android.app.Activity
import android.view.View
import android.view.ViewGroup

open class UniElement

open class UniNativeViewElement(val nativeContext: Activity?) : UniElement() {
    fun bindAndroidView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        nativeContext?.findViewById<ViewGroup>(android.R.id.content)?.addView(view)
    }
}
