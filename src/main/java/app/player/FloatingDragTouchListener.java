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

import engine.HideControlsTask;
import runtime.BooleanHolder;
import runtime.FloatHolder;
import runtime.IntHolder;
import runtime.LongHolder;
import runtime.NullChecks;

public final class FloatingDragTouchListener implements View.OnTouchListener {

    /**
     * Finger position in screen coordinates at the down event; moves are measured from this point.
     */
    public final FloatHolder startRawX;

    public final FloatHolder startRawY;

    /**
     * Window position at the down event; the drag offset is added to this, not to the current
     * position.
     */
    public final IntHolder startX;

    public final WindowManager.LayoutParams layoutParams;

    public final IntHolder startY;

    /**
     * Set once a move passes the threshold and cleared on the next down event; a drag is never
     * treated as a tap.
     */
    public final BooleanHolder dragging;

    public final LongHolder downTime;

    public final FloatingPlayerService service;

    public final FrameLayout container;

    public FloatingDragTouchListener(FloatHolder startRawX, FloatHolder startRawY, IntHolder startX, WindowManager.LayoutParams layoutParams, IntHolder startY, BooleanHolder dragging, LongHolder downTime, FloatingPlayerService floatingPlayerService, FrameLayout frameLayout) {
        this.startRawX = startRawX;
        this.startRawY = startRawY;
        this.startX = startX;
        this.layoutParams = layoutParams;
        this.startY = startY;
        this.dragging = dragging;
        this.downTime = downTime;
        this.service = floatingPlayerService;
        this.container = frameLayout;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        WindowManager.LayoutParams layoutParams = this.layoutParams;
        FloatingPlayerService floatingPlayerService = this.service;
        FrameLayout frameLayout = this.container;
        SurfaceSinkFunction listener = FloatingPlayerService.listener;
        int actionMasked = motionEvent.getActionMasked();
        FloatHolder startRawY = this.startRawY;
        FloatHolder startRawX = this.startRawX;
        IntHolder startX = this.startX;
        IntHolder startY = this.startY;
        BooleanHolder dragging = this.dragging;
        LongHolder downTime = this.downTime;
        // Action 0 is ACTION_DOWN, 1 is ACTION_UP and 2 is ACTION_MOVE; every other action, such
        // as a cancel, returns false.
        if (actionMasked == 0) {
            startRawX.value = motionEvent.getRawX();
            startRawY.value = motionEvent.getRawY();
            startX.value = layoutParams.x;
            startY.value = layoutParams.y;
            dragging.value = false;
            downTime.value = System.currentTimeMillis();
        } else if (actionMasked != 1) {
            if (actionMasked != 2) {
                return false;
            }
            float rawX = motionEvent.getRawX() - startRawX.value;
            float rawY = motionEvent.getRawY() - startRawY.value;
            // Movement past 12 px turns the gesture into a drag
            if (Math.abs(rawX) > 12.0f || Math.abs(rawY) > 12.0f) {
                dragging.value = true;
            }
            if (dragging.value) {
                // The offset is cast to int, which drops its fraction; with startX 100 and a move
                // of 30.7 px, x becomes 130.
                layoutParams.x = startX.value + ((int) rawX);
                layoutParams.y = startY.value + ((int) rawY);
                try {
                    ViewManager viewManager = floatingPlayerService.windowManager;
                    if (viewManager == null) {
                        // Throws, so updateViewLayout never runs with a null manager; the catch
                        // below then swallows the error and the event still returns true.
                        NullChecks.throwUninitialized("windowManager");
                        throw null;
                    }
                    viewManager.updateViewLayout(frameLayout, layoutParams);
                    return true;
                } catch (Throwable unused) {
                }
            }
        } else if (!dragging.value) {
            // A tap shows the controls; a press held past 350 ms keeps them up longer
            boolean longPress = System.currentTimeMillis() - downTime.value > 350;
            Handler handler = floatingPlayerService.mainHandler;
            View controls = floatingPlayerService.controlsView;
            // With no controls view, a tap does nothing more.
            if (controls != null) {
                controls.setVisibility(0);
                // Removing the pending hide task first means only the most recent tap's timer can
                // hide the controls.
                HideControlsTask pendingHide = floatingPlayerService.dragHelper;
                if (pendingHide != null) {
                    handler.removeCallbacks(pendingHide);
                }
                // The new task is stored in dragHelper so the next tap can cancel it. A 400 ms
                // press gives a 5000 ms delay; a 200 ms tap gives 3000 ms.
                handler.postDelayed(floatingPlayerService.dragHelper = new HideControlsTask(8, controls), (long) (longPress ? 5000 : 3000));
            }
        }
        return true;
    }
}
