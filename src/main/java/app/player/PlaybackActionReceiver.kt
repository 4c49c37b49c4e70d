/*
 * Handles the broadcasts sent by the notification's toggle and close buttons, in the same way as
 * the media-session callbacks.
 */
package app.player

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 通知栏按钮的点击广播。 */
internal class PlaybackActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    when (intent?.action) {
      PlaybackNotifier.ACTION_TOGGLE -> {
        // This flips the flag rather than setting it, so one button alternates between pause and
        // resume, and the rebuilt notification shows the opposite label.
        PlaybackNotifier.playing = !PlaybackNotifier.playing
        PlaybackNotifier.toggleAction?.invoke()
        PlaybackNotifier.refreshNotification()
      }
      PlaybackNotifier.ACTION_CLOSE -> {
        PlaybackNotifier.playing = false
        PlaybackNotifier.closeAction?.invoke()
        val ctx = PlaybackNotifier.context
        if (ctx != null) {
          (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(2001)
        }
      }
    }
  }
}
