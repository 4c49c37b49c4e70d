/*
 * Runs one of three commands chosen by kind: 0 and 1 post a PlaybackToggleTask for the current
 * card on the controller's handler, and any other value passes "floatClosed" to floatingPanel.o.
 */
package app.player

import android.app.NotificationManager
import android.content.Context
import com.example.shortplay.MainActivity

/** 供通知栏按钮/停止回调调用的可执行动作。 */
internal class PlaybackAction(private val activity: MainActivity, private val kind: Int) : () -> Unit {
  override fun invoke() {
    when (kind) {
      0 -> activity.playerController?.let { controller ->
        controller.currentCard()?.let { card ->
          controller.handler.post(PlaybackToggleTask(card, 0))
        }
      }
      1 -> {
        activity.playerController?.let { controller ->
          controller.currentCard()?.let { card ->
            controller.handler.post(PlaybackToggleTask(card, 1))
          }
        }
        // Kind 1 also removes notification 2001, but only when PlaybackNotifier has a context; the
        // task is already posted before this return.
        val ctx = PlaybackNotifier.context ?: return
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(2001)
      }
      else -> activity.floatingPanel?.invokeMethod("floatClosed", null, null)
    }
  }
}
