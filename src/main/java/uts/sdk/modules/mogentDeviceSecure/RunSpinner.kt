/*
 * Builds an indeterminate small ProgressBar in the element's native context, attaches it to that
 * element and returns the same view for further adjustment.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.content.res.ColorStateList
import android.view.View
import android.widget.ProgressBar
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSAndroid

/// 原生无限环形进度器 (RunSpinner)：系统 small 样式的环形进度条，并绑定到 UTS 原生视图元素
object RunSpinner {

  @JvmStatic
  fun bind(element: Any): View {
    val uiElement = element as UniNativeViewElement
    // Falls back to the app activity when the element has no context; if neither exists, binding
    // fails with an exception.
    val ctx = uiElement.nativeContext ?: UTSAndroid.uniActivity
      ?: throw IllegalStateException("spinner_context_unavailable")
    val ring = ProgressBar(ctx, null, android.R.attr.progressBarStyleSmall)
    ring.isIndeterminate = true
    val activeColor = 0xFF117C91.toInt()
    ring.indeterminateTintList = ColorStateList.valueOf(activeColor)
    ring.contentDescription = "运行中"
    ring.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
    uiElement.bindAndroidView(ring)
    return ring
  }
}
