/*
 * Holds process-wide playback state and builds the media notification posted under id 2001.
 * Nothing is posted until context is set. When session is set, it receives a matching
 * PlaybackState and is linked to the notification's compact view. The receiver and the session
 * callback change playing, run toggleAction or closeAction, and then call refreshNotification so
 * the labels follow the state.
 */
package app.player

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import app.service.ForegroundServiceStarter
import com.example.shortplay.MainActivity

internal object PlaybackNotifier {
  /**
   * Both intents are sent with setPackage, so only receivers in this app's package get them.
   */
  const val ACTION_TOGGLE: String = "com.example.player.PLAYBACK_TOGGLE"
  const val ACTION_CLOSE: String = "com.example.player.PLAYBACK_CLOSE"

  var context: Context? = null
  var session: MediaSession? = null
  /**
   * This starts true, so a notification built before any toggle reads as playing and is ongoing.
   */
  var playing: Boolean = true
  var title: String = ""
  var toggleAction: PlaybackAction? = null
  var closeAction: PlaybackAction? = null

  fun refreshNotification() {
    val ctx = context ?: return
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.notify(2001, buildNotification(ctx))
  }

  fun buildNotification(ctx: Context): Notification {
    // Request codes 0, 1 and 2 keep the three PendingIntents from replacing each other under
    // FLAG_UPDATE_CURRENT.
    val contentIntent =
        PendingIntent.getActivity(
            ctx, 0,
            Intent(ctx, MainActivity::class.java).apply {
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val toggleIntent =
        PendingIntent.getBroadcast(
            ctx, 1, Intent(ACTION_TOGGLE).setPackage(ctx.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val closeIntent =
        PendingIntent.getBroadcast(
            ctx, 2, Intent(ACTION_CLOSE).setPackage(ctx.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    val builder: Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // On API 26 and later, where a notification needs a channel, the builder comes from
            // ForegroundServiceStarter.
            ForegroundServiceStarter.createNotificationBuilder(ctx)
        else Notification.Builder(ctx)
    // Action order matters: toggle is index 0 and close is index 1, the indices used by
    // setShowActionsInCompactView. An empty title falls back to a fixed name, and
    // setOngoing(playing) makes the notification dismissible only while paused.
    builder
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(title.takeIf { it.isNotEmpty() } ?: "示例播放器")
        .setContentText(if (playing) "正在后台播放" else "已暂停")
        .setContentIntent(contentIntent)
        .setOngoing(playing)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .addAction(
            Notification.Action.Builder(
                    null, if (playing) "暂停" else "继续", toggleIntent).build())
        .addAction(
            Notification.Action.Builder(null, "关闭", closeIntent).build())
    // Without a session the notification has no MediaStyle, and no playback state reaches the
    // system.
    session?.let {
      it.setPlaybackState(
          PlaybackState.Builder()
              .setActions(
                  PlaybackState.ACTION_PLAY_PAUSE or
                      PlaybackState.ACTION_PLAY or
                      PlaybackState.ACTION_PAUSE or
                      PlaybackState.ACTION_STOP)
              .setState(
                  if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                  PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
              .build())
      builder.setStyle(
          Notification.MediaStyle().setMediaSession(it.sessionToken).setShowActionsInCompactView(
              0, 1))
    }
    return builder.build()
  }
}
