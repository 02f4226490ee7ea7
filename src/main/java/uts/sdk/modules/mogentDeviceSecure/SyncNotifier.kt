/*
 * Posts local notifications for desktop Agent status changes and carries a tap on them back into
 * the app. postReason asks SyncBackgroundCore.postFailure whether posting may go ahead. show then
 * creates the channels and posts a notification whose PendingIntent opens
 * SyncNotificationActivity. That activity calls rememberTarget and then notifyTarget, and the app
 * reads the target once through consumeTarget. The two paths share only the preferences file and
 * the listener field. playCue is separate from posting and combines reminder settings with the
 * device's ringer and interruption state.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import kotlin.jvm.JvmStatic

// 桌面端 Agent 状态变化的本机通知：通知渠道、应用内提示音与震动，
// 以及点击通知后打开目标的暂存与领取。
public object SyncNotifier {
	/**
	 * Preferences file and key shared by rememberTarget, which writes the target, and
	 * consumeTarget, which reads and removes it.
	 */
	private const val PREFS = "mogent-sync-notify"
	private const val TARGET = "target"

	/**
	 * Reports the notification permission state: "unknown" when Android 13+ has not
	 * granted POST_NOTIFICATIONS, otherwise "granted" or "denied" depending on whether
	 * notifications are enabled for the app.
	 */
	@JvmStatic fun permission(context: Context): String {
		val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// Below API 33 this check is skipped, so the result depends only on
		// areNotificationsEnabled; postReason passes this string to postFailure before every post.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			return "unknown"
		}
		return if (manager.areNotificationsEnabled()) "granted" else "denied"
	}

	// 删除过期的旧渠道，并在缺失时创建「需要你」与「任务结束」两个渠道。
	@JvmStatic fun ensureChannel(context: Context) {
		val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// Old channel ids picked by the core are removed; failures are ignored.
		try {
			// Deletion runs before the creation checks, so if the core lists a current id, that
			// channel is recreated below in the same call.
			val staleIds = SyncBackgroundCore.channelsToDelete(manager.getNotificationChannels().map { it.id })
			for (id in staleIds) manager.deleteNotificationChannel(id)
		} catch (_: Throwable) {}
		val soundAttributes = AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_NOTIFICATION)
			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.build()
		// Sound, vibration and importance are set only when the channel is absent; an existing
		// channel with this id keeps its own settings.
		if (manager.getNotificationChannel(SyncBackgroundCore.REMINDER_CHANNEL) == null) {
			val needsYou = NotificationChannel(SyncBackgroundCore.REMINDER_CHANNEL, "需要你",
				NotificationManager.IMPORTANCE_HIGH)
			needsYou.description = "电脑上的 Agent 等你回答或确认时提醒（两声提示音、横幅；锁屏只显示「有一项需要你处理」）"
			needsYou.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
			needsYou.enableVibration(true)
			needsYou.setSound(soundUri(context, "mogent_needs_you"), soundAttributes)
			manager.createNotificationChannel(needsYou)
		}
		if (manager.getNotificationChannel(SyncBackgroundCore.FINISHED_CHANNEL) == null) {
			val finished = NotificationChannel(SyncBackgroundCore.FINISHED_CHANNEL, "任务结束",
				NotificationManager.IMPORTANCE_DEFAULT)
			finished.description = "电脑上的一轮任务结束或出错时提醒（一声柔和提示音；锁屏只显示「有一项任务结束了」）"
			finished.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
			finished.enableVibration(false)
			finished.setSound(soundUri(context, "mogent_run_finished"), soundAttributes)
			manager.createNotificationChannel(finished)
		}
	}

	// 优先用应用内同名 raw 资源；找不到时退到系统默认通知音。
	private fun soundUri(context: Context, name: String): Uri {
		// A missing resource yields 0, and so does an exception, so both fall back to the default
		// notification sound.
		val id = try { context.resources.getIdentifier(name, "raw", context.packageName) } catch (_: Throwable) { 0 }
		return if (id != 0) Uri.parse("android.resource://${context.packageName}/$id")
			else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
	}

	/**
	 * Plays the in-app cue for a channel. The core decides from the reminder settings,
	 * the ringer mode and whether an interruption filter is active whether to play the
	 * sound, vibrate, both or neither. Any failure is ignored.
	 */
	@JvmStatic fun playCue(context: Context, channel: String) {
		// One try covers both effects, so a failure while playing the sound also skips the
		// vibration.
		try {
		val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
		val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		val filter = nm.getCurrentInterruptionFilter()
		// Priority-only, alarms-only and none filters count as active; ALL and UNKNOWN do not.
		val dndActive = filter != NotificationManager.INTERRUPTION_FILTER_ALL
				&& filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
		val effects = SyncBackgroundCore.cueEffects(
			ReminderSettings.inAppSound(context),
			ReminderSettings.vibrate(context),
			am.getRingerMode(),
			dndActive
		)
		if (effects.contains("sound")) {
			val toneUri = soundUri(context,
				if (channel == "finished") "mogent_run_finished" else "mogent_needs_you")
			val cue: Ringtone? = RingtoneManager.getRingtone(context, toneUri)
			cue?.setAudioAttributes(AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build())
			cue?.play()
		}
		if (effects.contains("vibrate")) {
			val vib = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
			if (vib != null && vib.hasVibrator()) {
				// The pulse lasts 30 ms for "finished" and 45 ms for any other channel.
				vib.vibrate(
					VibrationEffect.createOneShot(
						if (channel == "finished") 30L else 45L, VibrationEffect.DEFAULT_AMPLITUDE))
			}
		}
		} catch (_: Throwable) {
		}
	}

	private fun kindLabel(kind: String): String = when (kind) {
		"question" -> "有一个提问等你回答"
		"waiting_input" -> "有一项操作等你确认"
		"run_finished" -> "一轮任务已结束"
		"error" -> "任务出错了"
		else -> "有一项需要你处理"
	}

	// 返回通知是否已发出。
	@JvmStatic fun post(context: Context, host: String, itemId: String, conversationId: String,
		kind: String, messageItemId: String): Boolean {
		return postReason(context, host, itemId, conversationId, kind, messageItemId) == "ok"
	}

	// 返回 "ok"、核心给出的失败原因，或发通知时出错的 "notify_failed"。
	@JvmStatic fun postReason(context: Context, host: String, itemId: String, conversationId: String,
		kind: String, messageItemId: String): String {
		// An empty string from the core means posting may go ahead; any other value is returned to
		// the caller unchanged.
		val failure = SyncBackgroundCore.postFailure(host, itemId, conversationId, permission(context))
		if (failure.isNotEmpty()) return failure
		try {
			// Failures inside show, including channel creation, are reported as notify_failed
			// rather than thrown.
			show(context, host, itemId, conversationId, kind, messageItemId)
			return "ok"
		} catch (_: Throwable) {
			return "notify_failed"
		}
	}

	private fun show(context: Context, host: String, itemId: String, conversationId: String,
		kind: String, messageItemId: String) {
		ensureChannel(context)
		// The extra names must match those SyncNotificationActivity reads; "item" carries
		// messageItemId, not itemId.
		val open = Intent(context, SyncNotificationActivity::class.java)
			.putExtra("host", host).putExtra("conversation", conversationId)
			.putExtra("item", messageItemId)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		// Used as both the PendingIntent request code and the notification id, so a repeat for the
		// same host and item replaces the earlier notification, and FLAG_UPDATE_CURRENT refreshes
		// its extras.
		val rc = (host + itemId).hashCode()
		val pi = PendingIntent.getActivity(context, rc, open,
			PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
		// 用宿主应用的图标。
		val iconRes = context.getApplicationInfo().icon
		// Kinds in FINISHED_KINDS get the finished title and lock-screen text; the channel itself
		// comes from channelFor.
		val finished = kind in SyncBackgroundCore.FINISHED_KINDS
		val b = Notification.Builder(context, SyncBackgroundCore.channelFor(kind))
		// 锁屏上显示的公开版本只带固定文案。
		val lockedPublic = Notification.Builder(context, SyncBackgroundCore.channelFor(kind))
			.setSmallIcon(iconRes).setContentTitle("DuoGent")
			.setContentText(if (finished) "有一项任务结束了" else "有一项需要你处理")
			.build()
		// With VISIBILITY_PRIVATE, a secure lock screen shows lockedPublic's fixed text instead of
		// the kind label; auto-cancel removes the notification once it is tapped.
		val note = b.setSmallIcon(iconRes)
			.setContentTitle(if (finished) "DuoGent · 任务结束" else "DuoGent · 需要你")
			.setContentText(kindLabel(kind)).setAutoCancel(true)
			.setContentIntent(pi)
			.setCategory(Notification.CATEGORY_MESSAGE).setVisibility(Notification.VISIBILITY_PRIVATE)
			.setPublicVersion(lockedPublic)
			.build()
		val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		nm.notify(rc, note)
	}

	/** 点击通知后被唤起的监听。 */
	@Volatile private var targetListener: (() -> Unit)? = null

	/**
	 * Passing null removes the listener; the field is volatile, so notifyTarget on another thread
	 * sees the latest value.
	 */
	@JvmStatic fun setTargetListener(listener: (() -> Unit)?) {
		targetListener = listener
	}

	/** 点击路径：把打开目标写入本地偏好。 */
	@JvmStatic fun rememberTarget(context: Context, host: String, conversation: String, item: String) {
		val target = SyncBackgroundCore.reminderTarget(host, conversation, item)
		// When the core returns an empty target nothing is written, and any target stored earlier
		// stays in place.
		if (target.isEmpty()) return
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
			.edit().putString(TARGET, target).apply()
	}

	/** 领取并清空已记下的目标；没有时返回空串。 */
	@JvmStatic @Synchronized fun consumeTarget(context: Context): String {
		val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
		val target = prefs.getString(TARGET, "") ?: ""
		// The method is synchronized and the removal is committed before it returns, so two
		// overlapping calls cannot both receive the same target.
		if (target.isNotEmpty()) prefs.edit().remove(TARGET).commit()
		return target
	}

	@JvmStatic fun notifyTarget() {
		try {
			// Does nothing when no listener is set; exceptions thrown by the listener are
			// swallowed.
			targetListener?.invoke()
		} catch (_: Throwable) {}
	}

}
