/*
 * Drags the floating player window and shows its controls on a tap. The mutable holders keep one
 * gesture's state across touch events. A down event records the start point, window position and
 * time. Move events reposition the window through the service's window manager once the finger has
 * moved far enough. An up event that never became a drag shows the controls and schedules a task
 * that will hide them.
 */
package app.player;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.example.shortplay.FloatingPlayerService;

import ui.HideControlsTask;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;

public final class FloatingDragTouchListener implements View.OnTouchListener {

    /**
     * Finger position in screen coordinates at the down event; moves are measured from this point.
     */
    public final Ref.FloatRef startRawX;

    public final Ref.FloatRef startRawY;

    /**
     * Window position at the down event; the drag offset is added to this, not to the current
     * position.
     */
    public final Ref.IntRef startX;

    public final WindowManager.LayoutParams layoutParams;

    public final Ref.IntRef startY;

    /**
     * Set once a move passes the threshold and cleared on the next down event; a drag is never
     * treated as a tap.
     */
    public final Ref.BooleanRef dragging;

    public final Ref.LongRef downTime;

    public final FloatingPlayerService service;

    public final FrameLayout container;

    public FloatingDragTouchListener(Ref.FloatRef startRawX, Ref.FloatRef startRawY, Ref.IntRef startX, WindowManager.LayoutParams layoutParams, Ref.IntRef startY, Ref.BooleanRef dragging, Ref.LongRef downTime, FloatingPlayerService service, FrameLayout container) {
        this.startRawX = startRawX;
        this.startRawY = startRawY;
        this.startX = startX;
        this.layoutParams = layoutParams;
        this.startY = startY;
        this.dragging = dragging;
        this.downTime = downTime;
        this.service = service;
        this.container = container;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        // Every action other than down, up and move, such as a cancel, returns false.
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            startRawX.element = motionEvent.getRawX();
            startRawY.element = motionEvent.getRawY();
            startX.element = layoutParams.x;
            startY.element = layoutParams.y;
            dragging.element = false;
            downTime.element = System.currentTimeMillis();
        } else if (actionMasked != MotionEvent.ACTION_UP) {
            if (actionMasked != MotionEvent.ACTION_MOVE) {
                return false;
            }
            float dx = motionEvent.getRawX() - startRawX.element;
            float dy = motionEvent.getRawY() - startRawY.element;
            // Movement past 12 px turns the gesture into a drag
            if (Math.abs(dx) > 12.0f || Math.abs(dy) > 12.0f) {
                dragging.element = true;
            }
            if (dragging.element) {
                // The offset is cast to int, which drops its fraction; with startX 100 and a move
                // of 30.7 px, x becomes 130.
                layoutParams.x = startX.element + ((int) dx);
                layoutParams.y = startY.element + ((int) dy);
                try {
                    ViewManager viewManager = service.windowManager;
                    if (viewManager == null) {
                        // Throws, so updateViewLayout never runs with a null manager; the catch
                        // below then swallows the error and the event still returns true.
                        Intrinsics.throwUninitializedPropertyAccessException("windowManager");
                        throw null;
                    }
                    viewManager.updateViewLayout(container, layoutParams);
                    return true;
                } catch (Throwable unused) {
                }
            }
        } else if (!dragging.element) {
            // A tap shows the controls; a press held past 350 ms keeps them up longer
            boolean longPress = System.currentTimeMillis() - downTime.element > 350;
            Handler handler = service.mainHandler;
            View controls = service.controlsView;
            // With no controls view, a tap does nothing more.
            if (controls != null) {
                controls.setVisibility(View.VISIBLE);
                // Removing the pending hide task first means only the most recent tap's timer can
                // hide the controls.
                HideControlsTask pendingHide = service.pendingHide;
                if (pendingHide != null) {
                    handler.removeCallbacks(pendingHide);
                }
                // The new task is stored in pendingHide so the next tap can cancel it. A 400 ms
                // press gives a 5000 ms delay; a 200 ms tap gives 3000 ms.
                handler.postDelayed(service.pendingHide = new HideControlsTask(8, controls), longPress ? 5000 : 3000);
            }
        }
        return true;
    }
}
