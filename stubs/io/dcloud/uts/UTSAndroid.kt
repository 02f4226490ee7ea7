/*
 * Stand-in for the app runtime's Android access (io.dcloud.uts.UTSAndroid): the app context and
 * the current activity, which the host sets, and the runtime's permission request. No dialog can be
 * shown here, so a request answers with what the system already grants.
 */
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager

object UTSAndroid {
    private var app: Application? = null
    private var activity: Activity? = null

    /** Host side: what the runtime sets up before any module runs. */
    fun install(app: Application, activity: Activity?) {
        this.app = app
        this.activity = activity
    }

    fun getAppContext(): Context? = app

    fun getUniActivity(): Activity? = activity

    val uniActivity: Activity?
        @JvmName("uniActivity") get() = activity

    fun requestSystemPermission(context: Activity, permissions: UTSArray<String>, success: (Boolean, UTSArray<String>) -> Unit, fail: (Boolean, UTSArray<String>) -> Unit) {
        val granted = UTSArray(permissions.filter { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
        if (granted.size == permissions.size) success(true, granted) else fail(false, UTSArray(permissions.filter { it !in granted }))
    }
}
