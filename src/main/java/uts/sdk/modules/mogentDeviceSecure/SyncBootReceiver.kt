/*
 * Handles boot broadcasts off the main thread, rescheduling sync when Hosts are saved and starting
 * keep-alive when bootAction returns start.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** On boot, re-schedules the sync job when Hosts are saved and starts the keep-alive
 * service when the boot action asks for it. */
class SyncBootReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		if (intent.action !in KeepAliveCore.BOOT_ACTIONS) return
		val appContext = context.applicationContext
		// goAsync keeps the broadcast alive past onReceive, and finish runs in finally so it is
		// released even when a step throws.
		val pending = goAsync()
		Thread {
			try {
				val hosts = runCatching { SyncBackgroundSession.savedDevices(appContext).size }.getOrDefault(0)
				if (hosts > 0) runCatching { SyncBackgroundJob.schedule(context, on = true) }
				val action = KeepAliveCore.bootAction(SyncKeepAliveService.enabled(context), hosts)
				val started = action == "start" && SyncKeepAliveService.startFromBoot(context)
				runCatching { Log.i("MoGentKeep", "boot action=$action started=$started hosts=$hosts") }
			} finally {
				pending.finish()
			}
		}.start()
	}
}
