/*
 * Reports the activity's window geometry and lets its orientation follow the user's rotation
 * preference. snapshot collects size, insets, keyboard height, orientation and rotation, and
 * returns them as one JSON string. It uses WindowMetrics on API 30 and later, and the deprecated
 * inset getters before that. Any exception becomes
 * IllegalStateException("MOGENT_WINDOW_UNAVAILABLE"), while enableUserRotation returns false
 * instead of throwing.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import org.json.JSONObject

object NativeWindow {
    /**
     * Returns true both when the orientation was already USER and when it was set here.
     */
    @JvmStatic fun enableUserRotation(activity: Activity): Boolean = try {
        // Follow the user's preferred orientation instead of locking the
        // window in one orientation.
        if (activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER)
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        true
    } catch (e: Exception) { false }

    @JvmStatic fun snapshot(activity: Activity): String {
        return try {
            val decor = activity.window.decorView
            val content = activity.findViewById<View>(android.R.id.content)
            val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.windowManager.currentWindowMetrics.bounds
            } else {
                // Before API 30 the decor size is used, which is 0 by 0 until layout has happened.
                Rect(0, 0, decor.width, decor.height)
            }
            val stableTop: Int
            val stableRight: Int
            val stableBottom: Int
            val stableLeft: Int
            val imeBottom: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Insets are read ignoring visibility, so hidden bars and cutouts still count,
                // like the stable insets used on older versions.
                val systemInsets = activity.windowManager.currentWindowMetrics.windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                )
                stableTop = systemInsets.top
                stableRight = systemInsets.right
                stableBottom = systemInsets.bottom
                stableLeft = systemInsets.left
                // The keyboard height comes from the live root insets and is 0 when the decor is
                // not attached.
                imeBottom = decor.rootWindowInsets?.getInsets(WindowInsets.Type.ime())?.bottom ?: 0
            } else {
                val insets = decor.rootWindowInsets
                @Suppress("DEPRECATION") if (insets != null) {
                    stableTop = insets.stableInsetTop
                    stableRight = insets.stableInsetRight
                    stableBottom = insets.stableInsetBottom
                    stableLeft = insets.stableInsetLeft
                    // The keyboard height is estimated as the system-window bottom minus the
                    // stable bottom. For example, 900 - 48 gives 852, and a negative difference is
                    // clamped to 0.
                    imeBottom = (insets.systemWindowInsetBottom - insets.stableInsetBottom).coerceAtLeast(0)
                } else {
                    // When no insets are available yet, every inset and the keyboard height are
                    // reported as 0.
                    stableTop = 0; stableRight = 0; stableBottom = 0; stableLeft = 0; imeBottom = 0
                }
            }
            // On API 30 and later, rotation is -1 when the activity has no display.
            val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display?.rotation ?: -1 else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.rotation
            // Folding features are not queried; they are always reported as unavailable.
            val autoRotateSetting = Settings.System.getInt(activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION, -1)
            // All sizes are in pixels, and a missing content view yields 0 width and height.
            // Density is stored as a double, and foldingFeatureAvailable is always false.
            JSONObject()
                .put("widthPx", bounds.width())
                .put("heightPx", bounds.height())
                .put("contentWidthPx", content?.width ?: 0)
                .put("contentHeightPx", content?.height ?: 0)
                .put("density", activity.resources.displayMetrics.density.toDouble())
                .put("insetTopPx", stableTop)
                .put("insetRightPx", stableRight)
                .put("insetBottomPx", stableBottom)
                .put("insetLeftPx", stableLeft)
                .put("imeBottomPx", imeBottom)
                .put("orientation", activity.resources.configuration.orientation)
                .put("rotation", rotation)
                .put("requestedOrientation", activity.requestedOrientation)
                .put("systemAutoRotate", autoRotateSetting)
                .put("multiWindow", activity.isInMultiWindowMode)
                .put("sdkInt", Build.VERSION.SDK_INT)
                .put("foldingFeatureAvailable", false)
                .toString()
        } catch (e: Exception) { throw IllegalStateException("MOGENT_WINDOW_UNAVAILABLE") }
    }
}
