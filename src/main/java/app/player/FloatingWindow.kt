/*
 * Tracks a floating overlay view added through WindowManager; hide2 removes it and clears the
 * shared visible flag.
 */
package app.player

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import app.util.AppLog
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale

/** 悬浮窗：通过 WindowManager 管理悬浮视图。 */
internal class FloatingWindow(
    activity: Activity,
    private val tag: String
) {
    private val context: Context = activity.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val w = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    var overlayView: OverlayView? = null

    companion object {
        private val logs = Collections.synchronizedList(mutableListOf<String>())
        private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
        /**
         * This lives in the companion, so it is shared by all instances, and hide2 on any instance
         * unbinds the same overlay.
         */
        private var currentOverlay: VisibilityFrameLayout? = null

        @JvmField var visible = false
    }

    fun hide2() {
        AppLog.log("[$tag] hide()")
        currentOverlay?.bind(null)
        val e = overlayView
        if (e != null) {
            // runCatching swallows the exception removeView throws for a view that is not
            // attached, so calling hide2 twice does not crash.
            runCatching { w.removeView(e) }
        }
        overlayView = null
        visible = false
    }
}
