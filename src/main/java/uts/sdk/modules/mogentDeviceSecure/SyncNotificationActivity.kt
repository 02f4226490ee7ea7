/*
 * Hands a notification tap to SyncNotifier: the target is stored before the listener is woken, so
 * a listener calling consumeTarget already finds it.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Opened from a reminder notification: stores the tapped target, brings the app's
 * launch activity to the front, wakes the target listener, then finishes itself.
 */
public class SyncNotificationActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Skipped when the activity is recreated from saved state, so the target is not stored
		// again and the app is not relaunched; finish runs either way.
		if (savedInstanceState == null) {
			SyncNotifier.rememberTarget(
				this,
				intent.getStringExtra("host") ?: "",
				intent.getStringExtra("conversation") ?: "",
				intent.getStringExtra("item") ?: ""
			)
			packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
				startActivity(launch)
			}
			SyncNotifier.notifyTarget()
		}
		finish()
	}
}
