/*
 * Forwards system and headset media-key callbacks to PlaybackNotifier, setting its playing flag
 * and then running the stored toggle or close action.
 */
package app.player

import android.app.NotificationManager
import android.content.Context
import android.media.session.MediaSession

/** MediaSession 回调：耳机/系统媒体键（播放、暂停、停止）。 */
internal class PlaybackSessionCallback : MediaSession.Callback() {
  override fun onPlay() {
    PlaybackNotifier.playing = true
    PlaybackNotifier.toggleAction?.invoke()
    PlaybackNotifier.refreshNotification()
  }

  override fun onPause() {
    PlaybackNotifier.playing = false
    PlaybackNotifier.toggleAction?.invoke()
    PlaybackNotifier.refreshNotification()
  }

  /**
   * Unlike pause, stop removes notification 2001 instead of rebuilding it; with no stored context
   * it returns right after the close action.
   */
  override fun onStop() {
    PlaybackNotifier.playing = false
    PlaybackNotifier.closeAction?.invoke()
    val ctx = PlaybackNotifier.context ?: return
    (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(2001)
  }
}
