/*
 * Tracks a floating overlay view added through WindowManager; hide removes it and clears the
 * shared visible flag.
 */
package app.player

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import app.util.AppLog
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale

/** 悬浮窗：通过 WindowManager 管理悬浮视图。 */
internal class FloatingWindow(
    activity: Activity,
    @JvmField val tag: String
) {
    private val context: Context = activity.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    var overlayView: OverlayView? = null

    companion object {
        @JvmField val logs = Collections.synchronizedList(mutableListOf<String>())
        private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
        /**
         * This lives in the companion, so it is shared by all instances, and hide on any instance
         * unbinds the same overlay.
         */
        private var currentOverlay: VisibilityFrameLayout? = null

        @JvmField var visible = false
    }

    fun hide() {
        AppLog.log("[$tag] hide()")
        currentOverlay?.bind(null)
        val view = overlayView
        if (view != null) {
            // runCatching swallows the exception removeView throws for a view that is not
            // attached, so calling hide twice does not crash.
            runCatching { windowManager.removeView(view) }
        }
        overlayView = null
        visible = false
    }

    /** Adds the overlay holding [content] through the window manager and tracks it for hide. */
    fun show(content: View, params: WindowManager.LayoutParams): OverlayView {
        AppLog.log("[$tag] show()")
        val overlay = OverlayView(this, context)
        overlay.bind(content)
        windowManager.addView(overlay, params)
        overlayView = overlay
        currentOverlay = overlay
        visible = true
        return overlay
    }
}

internal typealias OverlayView = VisibilityFrameLayout

/** Puts [content] in the overlay in place of what it held; null empties it. */
internal fun VisibilityFrameLayout.bind(content: View?) {
    removeAllViews()
    if (content != null) addView(content)
}
